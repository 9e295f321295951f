package com.rallevex.esh.medibilgi;

import java.io.Closeable;

/**
 * Holds a stream for StreamCloser to close.
 */
final class StreamHolder {
    Closeable stream;
}
