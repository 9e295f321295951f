/*
 * Receives one file over a plain TCP socket on a background thread. It installs a fresh Transfer
 * on the owner with the owner as observer, listens on the service port and accepts a single
 * sender. It then reports onConnected and copies the stream into the target file until end of
 * stream. The outcome goes to owner.notifyReceived: the URI on success, or a null URI with a
 * cancel or failure message. Cancellation is detected through the canceled flag checked per block,
 * and a SocketException from accept is also turned into a cancel.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

final class ReceiveFileTask implements Runnable {
    final ReceiveFragment owner;
    private final File file;
    private final Uri uri;

    ReceiveFileTask(ReceiveFragment owner, File file, Uri uri) {
        this.owner = owner;
        this.file = file;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            // Stored on the owner before any blocking call so ReceiveFragment.onCancel can find it
            // and cancel it rather than finishing directly.
            owner.transfer = new Transfer();
            owner.transfer.observer = owner;
            Transfer transfer = owner.transfer;
            File target = this.file;
            if (!transfer.canceled) {
                InputStream input = null;
                OutputStream output = null;
                Socket socket = null;
                try {
                    // Any earlier file at the target path is deleted first so the received bytes
                    // start a new file.
                    target.delete();
                    transfer.serverSocket = new ServerSocket(ReceiveFragment.getServicePort());
                    try {
                        socket = transfer.serverSocket.accept();
                    } catch (SocketException e) {
                        // the server socket was closed while waiting
                        throw new InterruptedIOException();
                    }
                    if (transfer.observer != null) {
                        transfer.observer.onConnected();
                    }
                    input = new BufferedInputStream(socket.getInputStream());
                    output = new BufferedOutputStream(new FileOutputStream(target));
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = input.read(buffer);
                        // read returns -1 only at end of stream, when the sender has closed its
                        // side; buffered bytes are flushed before leaving the loop.
                        if (read < 0) {
                            output.flush();
                            break;
                        }
                        // Checked after each read, so a cancel during a blocked read takes effect
                        // only when the next block arrives.
                        if (transfer.canceled) {
                            throw new InterruptedIOException();
                        }
                        output.write(buffer, 0, read);
                    }
                } catch (Throwable e) {
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                        if (transfer.serverSocket != null) {
                            transfer.serverSocket.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e1) {
                    }
                    // Rethrown after best-effort closing so the outer handlers choose the message;
                    // InterruptedIOException is caught before IOException because it is a
                    // subclass.
                    throw e;
                }
                try {
                    input.close();
                    output.close();
                    if (transfer.serverSocket != null) {
                        transfer.serverSocket.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                }
            }
            owner.notifyReceived(uri, 0);
        }
        catch (InterruptedIOException e) {
            owner.notifyReceived(null, R.string.transfer_canceled);
        }
        catch (IOException e) {
            owner.notifyReceived(null, R.string.data_not_received_successfully);
        } finally {
            // cancel is called on every exit path, success included.
            owner.transfer.cancel();
        }
    }
}
