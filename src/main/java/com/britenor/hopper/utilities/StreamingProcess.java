package com.britenor.hopper.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The class runs external system commands as a new process, and processes the
 * output streams in real-time.
 */

public class StreamingProcess {

	// The command to be executed.
	private String[] commands;
	
	// The object which processes the standard output.
	private StreamingProcessOutput standardOut;
	
	// The object which processes the standard error.
	private StreamingProcessOutput standardError;
	
	// The process being run
	private Process process = null;
	
	// Gobbler for the standard output
	private StreamGobbler inputGobbler = null;
	
	// Gobbler for the standard error
	private StreamGobbler errorGobbler = null;
	
	// Messages describing the error.
	private String message = null;
	/**
	 * If null, the child runs in this process's current working directory.
	 */
	private File workingDirectory;
	
	/**
	 * Constructor for the process
	 * 
	 * @param commands
	 *            The command and commands to be run. In other words, what
	 *            one would normally type in at the command line.
	 * @param standardOut
	 *            The object which processes the standard out for the process
	 * @param standardError
	 *            The object which processes the standard error for the process
	 */
	public StreamingProcess(String[] commands,
			StreamingProcessOutput standardOut,
			StreamingProcessOutput standardError) {
		this(commands, standardOut, standardError, null);
	}
	
	/**
	 * Constructor for the process
	 * 
	 * @param commands
	 *            The command and commands to be run. In other words, what
	 *            one would normally type in at the command line.
	 * @param standardOut
	 *            The object which processes the standard out for the process
	 * @param standardError
	 *            The object which processes the standard error for the process
	 * @param workingDirectory
	 *            The enclosing directory when running the process
	 */
	public StreamingProcess(String[] commands,
			StreamingProcessOutput standardOut,
			StreamingProcessOutput standardError,
			File workingDirectory) {
		this.commands = commands;
		this.standardOut = standardOut;
		this.standardError = standardError;
		this.workingDirectory = workingDirectory;
		
		// If we are on Windows, we prepend the command "cmd /c" to the
		// beginning of the command. We don't do it elsewhere as it may
		// just confuse matters.
		if (System.getProperty("os.name").startsWith("Windows")) {
			String[] newCommands = new String[commands.length + 2];
			for (int i = 0; i < commands.length; i++) {
				newCommands[i + 2] = commands[i];
			}
			newCommands[0] = "cmd";
			newCommands[1] = "/c";
			this.commands = newCommands;
		}
	}
	
	/**
	 * Start the process executing.
	 * 
	 * @return the Process object of the process running, or null if an
	 * error occurred. If the latter is the case, the cause of the
	 * error is given in <code>message</code>.
	 */
	public Process start() {
	    try {
			// A null environment means the child inherits this process's environment.
			process = Runtime.getRuntime().exec(commands, null, workingDirectory);
		} catch (IOException e) {
			System.out.println("Invalid command: " + e); 
			message = e.toString();
			return null;
		}

	    try {
			// The child's standard input is closed at once, so a child that reads input sees end
			// of input instead of waiting.
			process.getOutputStream().close();
		} catch (IOException e) {
			message = e.getMessage();
			return null;
		}

		
		// Both streams are drained on their own threads, so a child cannot stall on a full, unread
		// pipe. A missing handler gets a no-op sink, so its output is still consumed.
		inputGobbler = new StreamGobbler(
				process.getInputStream(),
				standardOut != null ?
						standardOut :
							new StreamingProcessOutput() {
								public void addOutput(String line) {
									// No operation
								}
							}
				);
		errorGobbler = new StreamGobbler(
				process.getErrorStream(),
				standardError != null ? 
					standardError :
						new StreamingProcessOutput() {
							public void addOutput(String line) {
								// No operation
							}
						}
				);

        // kick them off
        inputGobbler.start();
        errorGobbler.start();

        return process;
	}
	
	/**
	 * Wait for the process to terminate - or to react to the interrupt() method
	 * 
	 * @return The result code of the running process.
	 */
	public int waitFor() {
        // The readers are joined first, so all output has reached the handlers before the exit
        // code is returned. They finish when the child closes its streams.
        try {
        	if (inputGobbler != null) {
        		inputGobbler.join();
        	}
        	if (errorGobbler != null) {
        		errorGobbler.join();
        	}
		} catch (InterruptedException e) {
			message = e.getMessage();
			// -999 signals interruption, or that start() was never called or failed; getMessage()
			// gives the reason when one was recorded.
			return -999;
		}

        try {
        	if (process == null) return -999;
			return process.waitFor();
		} catch (InterruptedException e) {
			message = e.getMessage();
			return -999;
		}
	}
	
	/**
	 * Interrupt the running process.
	 */
	public void interrupt() {
		process.destroy();
	}
	
	/**
	 * Returns the reason for any error given by start or waitFor.
	 * 
	 * @return the error message, or null if no error occurred.
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Class to process the streams in real-time
	 */
    private class StreamGobbler extends Thread
    {
        InputStream is;
        StreamingProcessOutput out;
        
        StreamGobbler(InputStream is, StreamingProcessOutput out)
        {
            this.is = is;
            this.out = out;
        }
        
        public void run()
        {
            try
            {
                // Decodes with the platform default charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line=br.readLine();
                
                while ( line != null) {
                    // Runs on this reader thread. The stdout and stderr readers may call a shared
                    // handler at the same time.
                    out.addOutput(line);
                	line = br.readLine();
                }
                br.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();  
            }
        }
    }

}
