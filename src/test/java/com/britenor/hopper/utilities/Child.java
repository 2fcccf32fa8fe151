package com.britenor.hopper.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Test helper: runs a call that ends the JVM with System.exit in a child JVM on the test class path.
 */
public class Child
{
    record Result(int status, String errors) { }

    /** Runs this class's main with these JVM options and arguments, SERVER_HOME from the map if it holds one. */
    static Result run(Map<String, String> environment, List<String> options, String... arguments) throws Exception
    {
        List<String> command = new ArrayList<String>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(options);
        command.add(Child.class.getName());
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        Process process = builder.start();
        String errors = new String(process.getErrorStream().readAllBytes());
        return new Result(process.waitFor(), errors);
    }

    public static void main(String[] args)
    {
        if (args[0].equals("validateUser"))
            LDAPLogin.validateUser(null, "PAM", "pam");
        else
            HopperLib.readDBConfiguration(args[1]);
        System.exit(0);
    }
}
