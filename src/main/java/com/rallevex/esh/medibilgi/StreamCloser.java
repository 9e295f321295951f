/*
 * Closes the stream held by its owner when run, ignoring any IOException the close throws.
 */
package com.rallevex.esh.medibilgi;

import java.io.IOException;

final class StreamCloser implements Runnable {
	
	final StreamHolder owner;
	
	StreamCloser(StreamHolder owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		try { owner.stream.close(); } catch (IOException e) {}
	}
}
