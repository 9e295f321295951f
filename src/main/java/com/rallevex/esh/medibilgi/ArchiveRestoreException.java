package com.rallevex.esh.medibilgi;

/**
 * The archived records could not be stored; nothing of them was kept.
 */
final class ArchiveRestoreException extends Exception {
    ArchiveRestoreException(Throwable cause) {
        super(cause);
    }
}
