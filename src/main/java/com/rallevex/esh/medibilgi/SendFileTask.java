/*
 * Copies one local file to a receiving device over TCP on a background thread. It connects to the
 * first address and the port the found service reports and streams the file in 4096-byte blocks.
 * After each block it reports the fraction sent to the Transfer's observer. The outcome goes to
 * owner.notifySent: the URI on success, a cancel message once the shared Transfer is canceled, and
 * otherwise a failure message.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.jmdns.ServiceInfo;

final class SendFileTask implements Runnable {
    final SendFragment owner;
    private final Transfer transfer;
    private final File file;
    private final ServiceInfo device;
    private final Uri uri;

    SendFileTask(SendFragment owner, Transfer transfer, File file, ServiceInfo device,
                 Uri uri) {
        this.owner = owner;
        this.transfer = transfer;
        this.file = file;
        this.device = device;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            OutputStream output = null;
            // Only the first address the service lists is used.
            String hostAddress = device.getInetAddresses()[0].getHostAddress();
            int port = device.getPort();
            InputStream input = null;
            Socket socket = null;
            try {
                socket = new Socket(hostAddress, port);
                output = new BufferedOutputStream(socket.getOutputStream());
                input = new BufferedInputStream(new FileInputStream(file));
                double sent = 0.0;
                // Doubles keep the ratio fractional: for a 10,000-byte file, progress after the
                // first 4096-byte block is 0.4096.
                double total = file.length();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        output.flush();
                        break;
                    }
                    // Checked after each read, so a cancel stops the copy before the next write
                    // and leads to the sockets being closed in the catch below.
                    if (transfer.canceled) {
                        throw new InterruptedIOException();
                    }
                    output.write(buffer, 0, read);
                    sent += read;
                    if (transfer.observer != null) {
                        transfer.observer.onProgress(sent / total);
                    }
                }
            } catch (Throwable e) {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e1) {
                }
                // Rethrown after best-effort closing so the outer catch clauses choose the
                // message; InterruptedIOException comes first because it is a subclass of
                // IOException.
                throw e;
            }
            try {
                input.close();
                output.close();
                socket.close();
            } catch (IOException e) {
            }
            owner.notifySent(uri, 0);
        }
        catch (InterruptedIOException e) {
            owner.notifySent(null, R.string.transfer_canceled);
        }
        catch (IOException e) {
            owner.notifySent(null, R.string.data_not_sent_successfully);
        } finally {
            // cancel is called on every exit path, success included.
            transfer.cancel();
        }
    }
}
