package com.britenor.hopper.example;

import javax.swing.JFrame;

import com.britenor.hopper.utilities.LDAPLogin;
import com.britenor.hopper.utilities.ShowText;
import com.britenor.hopper.utilities.StreamingProcess;
import com.britenor.hopper.utilities.StringStreamingProcessOutput;

/**
 * A short example of the library: signs the user in against the directory, runs the command given on
 * the command line and shows what it printed. Closing that dialog ends the program.
 * Usage: Example COMMAND [ARGUMENT...]
 */
public class Example
{
    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            System.err.println("Usage: Example COMMAND [ARGUMENT...]");
            System.exit(2);
        }
        JFrame frame = new JFrame("Hopper example");
        frame.setSize(400, 100);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        LDAPLogin.validateUser(frame, "PAM", "pam"); //Exits unless the user signs in and is in group pam.

        StringStreamingProcessOutput output = new StringStreamingProcessOutput();
        StreamingProcess process = new StreamingProcess(args, output, output);
        String text = process.start() == null ? process.getMessage()
                : output.getOutput() + "Exit code: " + process.waitFor();

        new ShowText.Builder().setFrame(frame).setTitle(LDAPLogin.getUserName() + ": " + String.join(" ", args))
                .setStringArray(text.split(System.lineSeparator())).build().setVisible(true);
        System.exit(0);
    }
}
