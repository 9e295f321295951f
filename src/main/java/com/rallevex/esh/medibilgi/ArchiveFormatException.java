package com.rallevex.esh.medibilgi;

/**
 * The file is not a medical archive.
 */
final class ArchiveFormatException extends Exception {
    ArchiveFormatException(String message) {
        super(message);
    }
}
