/*
 * Tests HopperLib's schema-validated XML parsing, construction by class name, server-home lookup,
 * layout and dialog-position helpers and remembered file-chooser folders, plus URLMessageDialog.
 * The window tests show real windows. A call that blocks on a modal window runs on a background
 * thread through Gui, while the test finds the window by title and answers it on the event thread.
 */
package com.britenor.hopper.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class HopperLibTest
{
    /**
     * One element, job, whose required id attribute must be an int; there is no target namespace,
     * so documents in no namespace validate against it.
     */
    private static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='job'><xs:complexType><xs:attribute name='id' type='xs:int' use='required'/></xs:complexType></xs:element>"
            + "</xs:schema>";

    @Test
    void parsesAndValidatesXml()
    {
        assertEquals("job", parse("<job id='7'/>").getDocumentElement().getTagName());

        // A non-integer id is well-formed but fails validation: parseXML returns null and
        // getErrors holds a message naming the bad value.
        assertNull(parse("<job id='seven'/>"));
        assertTrue(HopperLib.getErrors().contains("seven"), HopperLib.getErrors());

        // An unclosed tag is not well-formed and is reported as a fatal error instead.
        assertNull(parse("<job id='7'>"));
        assertTrue(HopperLib.getErrors().startsWith("Fatal error"), HopperLib.getErrors());

        String schema = SCHEMA.replace("<xs:schema ", "<xs:schema targetNamespace='urn:hopper' ");
        // With a targetNamespace added to the schema, a document in that namespace must still
        // parse and validate.
        assertNotNull(HopperLib.parseXML(new InputSource(new StringReader("<job xmlns='urn:hopper' id='7'/>")),
                new ByteArrayInputStream(schema.getBytes()), null), HopperLib.getErrors());
    }

    @Test
    void constructsObjectsByClassName()
    {
        assertInstanceOf(ArrayList.class, HopperLib.constructObject("java.util.ArrayList"));
        // An unknown class name throws IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> HopperLib.constructObject("no.such.Job"));
    }

    @Test
    void findsTheServerHomeInItsProperty()
    {
        System.setProperty("server_home", "/srv/hopper");
        // With no arguments and a null second argument, the server_home system property supplies
        // the path.
        assertEquals("/srv/hopper", HopperLib.getServerHome(new String[0], null));
    }

    @Test
    void urlMessageDialogShowsItsMessageAndUrlAndCloses() throws Exception
    {
        URLMessageDialog dialog = new URLMessageDialog("Help", "Read this", "http://help.example/", new JFrame());
        // Shown through invokeLater so the test thread is free to wait for it by title.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        Gui.window("Help");
        assertNotNull(Gui.find(dialog, JLabel.class, l -> l.getText().equals("Read this")));
        assertNotNull(Gui.find(dialog, JLabel.class, l -> l.getText().equals("http://help.example/")));
        Gui.click(dialog, "Close");
        // The click is queued on the event thread, so the test polls up to five seconds for
        // dispose to make the dialog undisplayable.
        for (int i = 0; i < 50 && dialog.isDisplayable(); i++) Thread.sleep(100);
        assertFalse(dialog.isDisplayable());
    }

    @Test
    void centersComponentsAndPositionsDialogs()
    {
        JButton button = new JButton("Close");
        Box box = HopperLib.createCenteredComponent(button);
        // The component sits between two fillers: three children, with the given component in the
        // middle.
        assertEquals(3, box.getComponentCount());
        assertSame(button, box.getComponent(1));

        JFrame frame = new JFrame();
        frame.setBounds(100, 100, 400, 300);
        JDialog dialog = new JDialog(frame);
        dialog.setSize(100, 80);
        dialog.setLocationRelativeTo(frame);
        Point centered = dialog.getLocation();
        HopperLib.positionDialog(dialog, frame);
        // positionDialog puts the dialog 40 pixels right and 40 down from where centring would
        // place it; centred at (250, 210), it ends at (290, 250).
        assertEquals(new Point(centered.x + 40, centered.y + 40), dialog.getLocation());
    }

    @Test
    void fileChoosersGiveThePathAndRememberItsFolder(@TempDir Path folder) throws Exception
    {
        // A key unique to this run, so no remembered folder comes from earlier runs; it is removed
        // in finally.
        String key = "hopper-utilities-test-" + System.nanoTime();
        File chosen = Files.createFile(folder.resolve("input.txt")).toFile();
        try
        {
            FutureTask<String> input = Gui.inBackground(() -> HopperLib.searchForInputFile(key, "Pick Input", null));
            JFileChooser chooser = Gui.find(Gui.window("Pick Input"), JFileChooser.class, c -> true);
            // The chooser is found inside the modal window and answered on the event thread;
            // approving returns the file's absolute path.
            SwingUtilities.invokeLater(() -> { chooser.setSelectedFile(chosen); chooser.approveSelection(); });
            assertEquals(chosen.getAbsolutePath(), input.get(10, TimeUnit.SECONDS));

            FutureTask<String> output = Gui.inBackground(() -> HopperLib.searchForOutputFile(key, "Pick Output", null));
            JFileChooser next = Gui.find(Gui.window("Pick Output"), JFileChooser.class, c -> true);
            // Under the same key, the output chooser opens in the folder of the file picked
            // before; both sides are made canonical because the temporary path may pass through
            // links.
            assertEquals(folder.toFile().getCanonicalFile(), next.getCurrentDirectory().getCanonicalFile());
            SwingUtilities.invokeLater(next::cancelSelection);
            // Cancelling the chooser gives null.
            assertNull(output.get(10, TimeUnit.SECONDS));
        }
        finally
        {
            Preferences.userRoot().remove(key);
        }
    }

    private static org.w3c.dom.Document parse(String xml)
    {
        // Every parse here validates against SCHEMA.
        return HopperLib.parseXML(new InputSource(new StringReader(xml)), new ByteArrayInputStream(SCHEMA.getBytes()), null);
    }
}
