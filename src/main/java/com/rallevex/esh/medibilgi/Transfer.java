package com.rallevex.esh.medibilgi;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * State shared between a transfer task and the UI that may cancel it.
 */
final class Transfer {
    volatile boolean canceled;
    volatile TransferObserver observer;
    volatile ServerSocket serverSocket;

    /**
     * Marks the transfer canceled and closes the server socket, so a waiting accept ends.
     */
    final void cancel() {
        canceled = true;
        final ServerSocket socket = serverSocket;
        if (socket != null) {
            try { socket.close(); } catch (IOException e) {}
        }
    }
}
