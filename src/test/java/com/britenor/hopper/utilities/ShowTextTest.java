/*
 * Tests ShowText, the dialog built by ShowText.Builder. It checks that each source (file, file
 * name, class resource, collection, array, reader) reaches the text component, and that the dialog
 * is owned by the window given. It also checks which HTML gets a browse button, that in-page links
 * scroll, and that a missing source or parent fails. Text is read from the component found inside
 * the built dialog, so most tests never show it. builder() gives the shared frame and title.
 */
package com.britenor.hopper.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog.ModalityType;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShowTextTest
{
    /**
     * Owner for every dialog built by builder(); it is never shown.
     */
    private final JFrame frame = new JFrame();
    @TempDir
    Path folder;

    @Test
    void eachSourceReachesTheTextComponent() throws Exception
    {
        Path file = Files.write(folder.resolve("plain.txt"), List.of("one", "two"));
        // The lines come back joined by "\n" with a trailing newline: "one", "two" gives
        // "one\ntwo\n".
        assertEquals("one\ntwo\n", text(builder().setFile(file.toFile()).build()));
        assertEquals("one\ntwo\n", text(builder().setFileName(file.toString()).build()));
        assertEquals("a\nb\n", text(builder().setStringCollection(List.of("a", "b")).build()));
        assertEquals("x\ny\n", text(builder().setStringArray(new String[] { "x", "y" }).build()));
        // With setClass, the file name is looked up as a resource of that class, here the
        // persistence.xml on the test class path that declares the hopper-test unit.
        assertTrue(text(builder().setClass(ShowTextTest.class).setFileName("/META-INF/persistence.xml").build())
                .contains("<persistence-unit name=\"hopper-test\""));

        // This text begins with <html>, so it is shown as HTML in a JEditorPane: the tags vanish
        // and the line breaks collapse to spaces.
        ShowText html = builder().setBufferedReader(new BufferedReader(new StringReader("<html>\n<b>Hello</b>\nthere"))).build();
        assertInstanceOf(JEditorPane.class, textComponent(html));
        assertEquals("Hello there", text(html).trim());
    }

    @Test
    void dialogHasTheParentItWasGiven()
    {
        assertSame(frame, builder().setStringArray(new String[] { "x" }).build().getOwner());
        JDialog dialog = new JDialog(frame);
        assertSame(dialog, new ShowText.Builder().setDialog(dialog).setStringArray(new String[] { "x" }).build().getOwner());
        Window window = new JFrame();
        ShowText shown = new ShowText.Builder().setWindow(window).setStringArray(new String[] { "x" }).build();
        assertSame(window, shown.getOwner());
        // A plain Window owner also makes the dialog document-modal.
        assertEquals(ModalityType.DOCUMENT_MODAL, shown.getModalityType());
    }

    @Test
    void browseButtonOnlyForHtmlFromAFile() throws Exception
    {
        Path page = Files.write(folder.resolve("page.html"), List.of("<html>", "<p>page</p>", "</html>"));
        // Only HTML read from a file gets the "Display in Browser" button; the same HTML from
        // strings gets none, even with setBrowseButton(true).
        ShowText fromFile = builder().setFile(page.toFile()).setBrowseButton(true).build();
        assertNotNull(Gui.find(fromFile, JButton.class, b -> b.getText().equals("Display in Browser")));
        ShowText fromStrings = builder().setStringArray(new String[] { "<html>", "<p>page</p>" }).setBrowseButton(true).build();
        assertNull(Gui.find(fromStrings, JButton.class, b -> b.getText().equals("Display in Browser")));
    }

    @Test
    void inPageLinkScrollsToItsAnchor() throws Exception
    {
        StringBuilder page = new StringBuilder("<html><body><a href=\"#end\">go to the end</a>");
        // Two hundred paragraphs push the end anchor well below the first screen, so jumping to it
        // must scroll.
        for (int i = 0; i < 200; i++) page.append("<p>line ").append(i).append("</p>");
        page.append("<a name=\"end\">the end</a></body></html>");
        // Non-modal, so setVisible returns at once; it is shown on the event thread so layout
        // gives the viewport a real size.
        ShowText shown = builder().setStringArray(new String[] { page.toString() }).setModal(false).build();
        SwingUtilities.invokeAndWait(() -> shown.setVisible(true));
        JEditorPane pane = (JEditorPane) textComponent(shown);
        JScrollPane scroller = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, pane);
        assertEquals(0, scroller.getViewport().getViewPosition().y);

        // An ACTIVATED event with description "#end" and no URL, as a click on an in-page link
        // produces; the element at offset 2 lies inside the link text.
        SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED,
                null, "#end", ((HTMLDocument) pane.getDocument()).getCharacterElement(2))));
        assertTrue(scroller.getViewport().getViewPosition().y > 0);
        SwingUtilities.invokeAndWait(shown::dispose);
    }

    @Test
    void builderNeedsASourceAndAParent()
    {
        // With no source, and then with no parent, build throws NullPointerException.
        assertThrows(NullPointerException.class, () -> builder().build());
        assertThrows(NullPointerException.class, () -> new ShowText.Builder().setStringArray(new String[] { "x" }).build());
    }

    @Test
    void missingFileShowsTheErrorMessage() throws Exception
    {
        // A missing file raises a modal error box during build, so build runs in the background
        // while the test clicks OK; the dialog it returns has no Done button.
        FutureTask<ShowText> showing = Gui.inBackground(() -> builder().setFile(new File(folder.toFile(), "missing.txt")).build());
        Gui.click(Gui.window("Error With Information To Display"), "OK");
        assertNull(showing.get(10, TimeUnit.SECONDS).getDoneButton());
    }

    private ShowText.Builder builder()
    {
        return new ShowText.Builder().setFrame(frame).setTitle("Shown");
    }

    private static JTextComponent textComponent(ShowText shown)
    {
        return Gui.find(shown, JTextComponent.class, t -> true);
    }

    private static String text(ShowText shown) throws Exception
    {
        JTextComponent component = textComponent(shown);
        // A JTextArea gives its plain text directly; for a JEditorPane the document's text is
        // read, since getText would return the HTML markup.
        return component instanceof JTextArea ? component.getText()
                : component.getDocument().getText(0, component.getDocument().getLength());
    }
}
