/*
 * Appends each line given to addOutput, followed by the platform line separator, and getOutput
 * returns everything gathered so far as one string.
 */
package com.britenor.hopper.utilities;

/**
 * An implementation of StreamingProcessOutput that accumulates strings
 */

public class StringStreamingProcessOutput implements StreamingProcessOutput {

	StringBuilder sb = new StringBuilder(500);
	
	/**
	 * Synchronized with getOutput, so one instance may take lines from both StreamGobbler threads
	 * of a StreamingProcess.
	 */
	@Override
	public synchronized void addOutput(String line) {
		sb.append(line);
		sb.append(System.getProperty("line.separator"));
	}

	public synchronized String getOutput() {
		return sb.toString();
	}	
}
