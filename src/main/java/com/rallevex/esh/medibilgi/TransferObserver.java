package com.rallevex.esh.medibilgi;

/**
 * Told by the transfer tasks, on their own threads, how a transfer goes.
 */
public interface TransferObserver {
    void onProgress(double progress);
    void onConnected();
}
