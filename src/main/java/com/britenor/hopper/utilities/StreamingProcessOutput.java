package com.britenor.hopper.utilities;

/**
 * An interface by which output of a streaming process is sent in chunks.
 */

public interface StreamingProcessOutput {
	/**
	 * Called once per line, without the line terminator, from a background reader thread.
	 */
	public void addOutput(String line);
}
