/*
 * Tests StreamingProcess by running real Unix commands and checking the exit code and the text
 * each string receiver gathers. Each test builds a process from a command array and two receivers,
 * calls start, which gives null on failure with the reason in getMessage, and then calls waitFor
 * for the exit code.
 */
package com.britenor.hopper.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class StreamingProcessTest
{
    /**
     * JUnit makes a new test instance per method, so each test starts with empty receivers.
     */
    private final StringStreamingProcessOutput out = new StringStreamingProcessOutput();
    private final StringStreamingProcessOutput err = new StringStreamingProcessOutput();

    @Test
    void streamsBothOutputsAndGivesTheExitCode()
    {
        StreamingProcess process = new StreamingProcess(new String[] { "sh", "-c", "echo one; echo two; echo oops >&2; exit 3" }, out, err);
        assertNotNull(process.start());
        assertEquals(3, process.waitFor());
        assertEquals("one\ntwo\n", out.getOutput());
        assertEquals("oops\n", err.getOutput());
    }

    @Test
    void runsTheCommandItselfOnOtherUnixSystems()
    {
        String osName = System.getProperty("os.name");
        // The property is changed only around the constructor and restored before start, so the
        // test expects the system choice to be made at construction.
        System.setProperty("os.name", "Mac OS X");
        StreamingProcess process = new StreamingProcess(new String[] { "echo", "mac" }, out, err);
        System.setProperty("os.name", osName);
        assertNotNull(process.start());
        assertEquals(0, process.waitFor());
        assertEquals("mac\n", out.getOutput());
    }

    @Test
    void unknownCommandGivesNullAndTheReason()
    {
        StreamingProcess process = new StreamingProcess(new String[] { "no-such-command-here" }, out, err);
        assertNull(process.start());
        assertTrue(process.getMessage().contains("no-such-command-here"), process.getMessage());
    }

    @Test
    void interruptEndsALongCommand()
    {
        StreamingProcess process = new StreamingProcess(new String[] { "sleep", "60" }, out, null);
        assertNotNull(process.start());
        process.interrupt();
        // waitFor runs under a ten-second preemptive limit, so an interrupt that fails to stop
        // sleep fails quickly rather than hanging.
        assertNotEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10), process::waitFor));
    }
}
