package com.rallevex.esh.medibilgi;

/**
 * The archive could not be read.
 */
final class ArchiveReadException extends Exception {
    ArchiveReadException(Throwable cause) {
        super(cause);
    }
}
