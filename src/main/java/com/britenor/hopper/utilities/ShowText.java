package com.britenor.hopper.utilities;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Shows text in a window
 */

public class ShowText extends JDialog {
	/**
	 * Assigned only in process(String, boolean), so it is null if reading the source throws first.
	 */
	private JButton doneButton; // the done button
	
	/*
	 * The hidden default constructor
	 */
	private ShowText() {
	}
	
	/**
	 * Shows the text contained in input.
	 * 
	 * @param frame
	 *            the parent frame, or null if no such frame
	 * @param file
	 *            a file to display
	 * @param br
	 *            a buffered reader to display
	 * @param c
	 *            a class from which an input stream extracted via the
	 *            name <code>filename</code>
	 * @param filename
	 *            a file gotten using c.getResourceAsStream
	 * @param stringCollection
	 *            a collection of strings to display
	 * @param stringArray
	 *            an array of strings to display
	 * @param title
	 *            a title for the window
	 * @param modal
	 *            whether this should be modal or not
	 * @param browseButton
	 *            a button should be put up allowing the user to display this text
	 *            in a browser
	 */
	public ShowText(Frame frame,
			File file,
			BufferedReader br,
			Class c,
			String filename,
			Collection<String> stringCollection,
			String[] stringArray,
			String title, boolean modal,
			boolean browseButton) {
		super(frame, title, modal);
		construct(file, br, c, filename, stringCollection, stringArray, title, modal, browseButton);
	}

	/**
	 * Shows the text contained in input.
	 * 
	 * @param window
	 *            the parent window, or null if no such frame
	 * @param file
	 *            a file to display
	 * @param br
	 *            a buffered reader to display
	 * @param c
	 *            a class from which an input stream extracted via the
	 *            name <code>filename</code>
	 * @param filename
	 *            a file gotten using c.getResourceAsStream
	 * @param stringCollection
	 *            a collection of strings to display
	 * @param stringArray
	 *            an array of strings to display
	 * @param title
	 *            a title for the window
	 * @param modal
	 *            whether this should be modal or not
	 * @param browseButton
	 *            a button should be put up allowing the user to display this text
	 *            in a browser
	 */
	public ShowText(Window window,
			File file,
			BufferedReader br,
			Class c,
			String filename,
			Collection<String> stringCollection,
			String[] stringArray,
			String title, boolean modal,
			boolean browseButton) {
		// Document-modal blocks only the windows of the parent's own top-level document, not the
		// whole application as the Frame and Dialog forms do.
		super(window, title, modal ? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS);
		construct(file, br, c, filename, stringCollection, stringArray, title, modal, browseButton);
	}

	/**
	 * Shows the text contained in input.
	 * 
	 * @param dialog
	 *            the parent dialog, or null if no such frame
	 * @param file
	 *            a file to display
	 * @param br
	 *            a buffered reader to display
	 * @param c
	 *            a class from which an input stream extracted via the
	 *            name <code>filename</code>
	 * @param filename
	 *            a file gotten using c.getResourceAsStream
	 * @param stringCollection
	 *            a collection of strings to display
	 * @param stringArray
	 *            an array of strings to display
	 * @param title
	 *            a title for the window
	 * @param modal
	 *            whether this should be modal or not
	 * @param browseButton
	 *            a button should be put up allowing the user to display this text
	 *            in a browser
	 */
	public ShowText(Dialog dialog,
			File file,
			BufferedReader br,
			Class c,
			String filename,
			Collection<String> stringCollection,
			String[] stringArray,
			String title, boolean modal,
			boolean browseButton) {
		super(dialog, title, modal);
		construct(file, br, c, filename, stringCollection, stringArray, title, modal, browseButton);
	}

	/*
	 * Common method used by constructors - just to avoid duplication
	 */
	private void construct(File file,
			BufferedReader br,
			Class c,
			String filename,
			Collection<String> stringCollection,
			String[] stringArray,
			String title,
			boolean modal,
			boolean browseButton) {
		// Exactly one source is used, checked in this order: file, reader, class resource, file
		// name, collection, array. Any later source that is also set is ignored.
		try {
			if (file != null) {
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					process(reader, browseButton);
				}
			} else if (br != null) {
				process(br, browseButton);
			} else if (c != null) {
				// Here fileName is a resource name resolved through c, relative to c's package
				// unless it starts with '/'; without c it is read as a file path.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getResourceAsStream(filename)))) {
					process(reader, browseButton);
				}
			} else if (filename != null) {
				try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
					process(reader, browseButton);
				}
			} else if (stringCollection != null) {
				// String sources never get a browser button, whatever browseButton says.
				process(accumulateStrings(stringCollection), false);
			} else {
				process(accumulateStrings(Arrays.asList(stringArray)), false);
			}
		} catch (Exception e) {
			HopperLib.showErrorMessage("Error With Information To Display",
					"There was an error trying to display information:" + "\n" + e, doneButton);
		}
	}
	
	private String accumulateStrings(Collection<String> stringCollection) {
		// The capacity assumes about 80 characters per line and affects allocation only. Every
		// entry, including the last, is followed by '\n'.
		StringBuilder text = new StringBuilder(stringCollection.size() * 80);
		
		for (String string : stringCollection) {
			text.append(string);
			text.append('\n');
		}
		
		return text.toString();
	}
	
	/*
	 * Processes the buffered reader - a common operation used by several
	 * constructors.
	 */
	private void process(BufferedReader br, boolean browseButton) throws IOException {
		StringBuilder text = new StringBuilder(100);
		String line = br.readLine();
		// HTML is recognised only when the first line starts exactly with "<html>"
		// (case-sensitive, no leading space). HTML lines are joined with spaces so words do not
		// run together, while plain text keeps its line breaks. Example: "<html>", "Hi", "there"
		// gives "<html> Hi there ".
		boolean html = line != null && line.startsWith("<html>");
		while (line != null) {
			text.append(line).append(html ? " " : "\n");
			line = br.readLine();
		}
		
		process(text.toString(), browseButton);
	}

	/*
	 * Processes the text - a common operation used by several
	 * constructors.
	 */
	private void process(String text, boolean browseButton) {
		Box box = Box.createVerticalBox();
		getContentPane().add(box);

		JTextComponent tc;
		// Strings starting with "<html>" are rendered as HTML here too, even when they come from a
		// collection or array.
		boolean html = text.startsWith("<html>");
		if (html) {
			JEditorPane editorPane = new AAEditorPane();
			editorPane.setContentType("text/html");
			editorPane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					JEditorPane pane = (JEditorPane)e.getSource();
					// Shows a hand cursor over links. Activating a link restores the cursor and
					// scrolls to the link's target.
					if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
						setHTMLCursor(Cursor.HAND_CURSOR);
					} else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
						setHTMLCursor(Cursor.DEFAULT_CURSOR);
					} else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						setHTMLCursor(Cursor.DEFAULT_CURSOR);
						hyperlinkAction(e, pane);
					}
				}
			});
			HTMLEditorKit kit = new HTMLEditorKit();
			// The kit must be set before setText, because changing the kit replaces the document
			// and would discard text that was already set.
			editorPane.setEditorKit(kit);
			editorPane.setText(text);
			kit.install(editorPane);
			tc = editorPane;
		} else {
			tc = new JTextArea(text);
		}
		// Read-only is also required for links to work, because JEditorPane fires hyperlink events
		// only when it is not editable.
		tc.setEditable(false);
		JScrollPane scroller = new JScrollPane(tc);
		// The preferred size is capped before the scroller is added and the dialog is packed.
		adjustSize(scroller);
		box.add(scroller);
		box.add(Box.createVerticalStrut(5));
		
		doneButton = new JButton("Done");
		doneButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dispose();
			}
		});
		getRootPane().setDefaultButton(doneButton);
		
		// The browser button appears only for HTML text when it was requested.
		if (html && browseButton) {
			JButton button = new JButton("Display in Browser");
			button.addActionListener(new LocalActionListener(text));
			
			Box smallBox = Box.createHorizontalBox();
			smallBox.add(Box.createHorizontalGlue());
			smallBox.add(doneButton);
			smallBox.add(Box.createHorizontalGlue());
			smallBox.add(button);
			smallBox.add(Box.createHorizontalGlue());
			box.add(smallBox);
		} else {
			box.add(doneButton);
		}
		getRootPane().setDefaultButton(doneButton);
		// Starts the view at the top of the text.
		tc.setCaretPosition(0);
		
		pack();
		// Called after pack() so the Done button has focus when the dialog opens.
		doneButton.requestFocusInWindow();
	}
	
	/**
	 * Adjust the size of the window dependent on its size. It should only be
	 * that big if it needs to be. 
	 * 
	 * @param scroller the scroller containing the window
	 */
	protected void adjustSize(JScrollPane scroller) {
		// The limit is 75% of the usable screen in each dimension. If both dimensions fit, the
		// preferred size is left unchanged.
		Dimension screenDimension = getScreenDimension();
		Dimension d = scroller.getPreferredSize();
		if ((d.getHeight() < 0.75 * screenDimension.getHeight()) &&
			(d.getWidth() < 0.75 * screenDimension.getWidth())) return;
		
		// Otherwise each dimension is clamped separately, and then 20 pixels are added to both.
		// Example: usable screen 1920x1040 and preferred size 800x2000 give 820x800 (width kept,
		// height clamped to 780).
		int height =  d.getHeight() < 0.75 * screenDimension.getHeight() ? (int)d.getHeight() :
			(int)(0.75 * screenDimension.getHeight());
		int width = d.getWidth() < 0.75 * screenDimension.getWidth() ? (int)d.getWidth() :
			(int)(0.75 * screenDimension.getWidth());

		scroller.setPreferredSize(new Dimension(width + 20, height + 20));			
	}
	
	/*
	 * Position the text to make the link visible.
	 */
	void hyperlinkAction(HyperlinkEvent e, JEditorPane pane) {
		// Only in-page links are followed. The href minus its first character is compared with the
		// NAME of each <a> tag, so "#intro" matches <a name="intro">. The first match wins, and an
		// href with no matching name does nothing.
		Element element = e.getSourceElement();
		AttributeSet a = element.getAttributes();
		AttributeSet anchor = (AttributeSet) a.getAttribute(HTML.Tag.A);
		String href = anchor != null ?
			(String) anchor.getAttribute(HTML.Attribute.HREF) : null;
				if (href == null)
					return;
		
			HTMLDocument htmlDoc = (HTMLDocument) element.getDocument();
			HTMLDocument.Iterator iter = htmlDoc.getIterator(HTML.Tag.A);
			while (iter.isValid()) {
				a = iter.getAttributes();
				Object o = a.getAttribute(HTML.Attribute.NAME);
				if (o != null && o instanceof String) {
					String name = (String)o;
					if (name.equals(href.substring(1))) {
						try {
							Rectangle r = pane.modelToView(iter.getStartOffset());
							JScrollPane scrollPane = (JScrollPane) SwingUtilities
									.getAncestorOfClass(JScrollPane.class, pane);
							Dimension d = scrollPane.getSize();
							// Moves the rectangle down by the viewport height minus its own
							// height, so scrollRectToVisible brings the anchor near the top.
							// Example: anchor y=500, height 15, pane height 400 gives y=885, so
							// the view spans about 500 to 900.
							r.y = Math.max(r.y + d.height - r.height, 0);
							pane.scrollRectToVisible(r);
						} catch (BadLocationException ble) {
						}
						break;
					}
				}
				iter.next();
			}
	}

	// Class which uses anti-aliasing for better font display
	private class AAEditorPane extends JEditorPane {
		public void paint(Graphics g) {
			// The hint must be set before super.paint for the pane's text to be drawn
			// anti-aliased.
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			super.paint(g2);
		}
	}

	// Listener for events from the browse button. This is separated out to avoid
	// name conflicts.
	private class LocalActionListener implements ActionListener {
		private String text;
		
		LocalActionListener(String text) {
			this.text = text;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Writes the full text to a new temporary file with an .html suffix, then asks the
				// desktop's default browser to open it.
				File file = File.createTempFile("html_display_", ".html");
				PrintWriter pw = new PrintWriter(new FileWriter(file));
				pw.println(text);
				pw.close();
				URI uri = file.toURI();
				Desktop.getDesktop().browse(uri);
			} catch (Exception ee) {
				// Any failure, such as missing desktop support or an I/O error, is reported with
				// the Done button as the parent.
				HopperLib.showErrorMessage("Failure To Launch Browser",
						ee.toString(), doneButton);
				ee.printStackTrace();
			}
		}
	}
	
	/**
	 * Gets the doneButton
	 * 
	 * @return the doneButton
	 */
	public JButton getDoneButton() {
		return doneButton;
	}

	/**
	 * Get the dimension of the screen minus the dimensions of the border.
	 * 
	 * @return the screen dimensions
	 */
	public static Dimension getScreenDimension() {
		// Determine the size of the screen. The maximum size of the window is
		// the size minus the insets given by the user's environment.
		GraphicsConfiguration config =
				GraphicsEnvironment
				.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice()
				.getDefaultConfiguration();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenDimension = toolkit.getScreenSize();
		Insets insets = toolkit.getScreenInsets(config);
		// Subtracts taskbars and docks on the default screen only. Example: 1920x1080 with a
		// 40-pixel bottom inset gives 1920x1040.
		screenDimension.height = screenDimension.height - insets.bottom - insets.top;
		screenDimension.width = screenDimension.width - insets.left - insets.right;

		return screenDimension;
	}

	/*
	 * Sets the cursor of the dialog to the given cursor type.
	 */
	void setHTMLCursor(int cursorType) {
		setCursor(new Cursor(cursorType));
	}

	/**
	 * Class to construct the ShowText dialog
	 */
	public static class Builder {
		private boolean browseButton = false;
		private boolean modal = true;
		private BufferedReader br = null;
		private File file = null;
		/**
		 * Defaults: an empty title, a modal dialog and no browser button.
		 */
		private String title = "";
		private Class c = null;
		private String fileName = null;
		private Collection<String> stringCollection = null;
		private String[] stringArray = null;
		private Dialog dialog = null;
		private Frame frame = null;
		private Window window = null;
		
		/**
		 * Set whether a browse button will be added to the text
		 * 
		 * @param browseButton <code>true</code> if a browse button is desired;
		 * <code>false</code> otherwise
		 * 
		 * @return the builder
		 */
		public Builder setBrowseButton(boolean browseButton) {
			this.browseButton = browseButton;
			
			return this;
		}

		/**
		 * Set whether the dialog will be modal or not
		 * 
		 * @param modal <code>true</code> for a modal dialog; <code>false</code> otherwise
		 * 
		 * @return the builder
		 */
		public Builder setModal(boolean modal) {
			this.modal = modal;
			
			return this;
		}

		/**
		 * Sets the BufferedReader used to obtain the text
		 * 
		 * @param br the BufferedReader to be used
		 * 
		 * @return the builder
		 */
		public Builder setBufferedReader(BufferedReader br) {
			this.br = br;
			
			return this;
		}

		/**
		 * Sets the File used to obtain the text
		 *
		 * @param file the File to be used
		 * 
		 * @return the builder
		 */
		public Builder setFile(File file) {
			this.file = file;
			
			return this;
		}

		/**
		 * Sets the title of the dialog
		 * 
		 * @param title of the dialog
		 * 
		 * @return the builder
		 */
		public Builder setTitle(String title) {
			this.title = title;
			
			return this;
		}

		/**
		 * Sets the class used to obtain an input stream for text
		 * 
		 * @param c the class used to get the resource
		 * 
		 * @return the builder
		 */
		public Builder setClass(Class c) {
			this.c = c;
			
			return this;
		}

		/**
		 * Sets the filename used to obtain the input stream from the class
		 * 
		 * @param fileName the name of the resource or file
		 * 
		 * @return the builder
		 */
		public Builder setFileName(String fileName) {
			this.fileName = fileName;
			
			return this;
		}

		/**
		 * Sets the collection of strings from which text is given - one
		 * string per line.
		 * 
		 * @param stringCollection collection of strings used for the text
		 * 
		 * @return the builder
		 */
		public Builder setStringCollection(Collection<String> stringCollection) {
			this.stringCollection = stringCollection;
			
			return this;
		}

		/**
		 * Sets the array of strings from which text is given - one
		 * string per line.
		 * 
		 * @param stringArray array of strings used for the text
		 * 
		 * @return the builder
		 */
		public Builder setStringArray(String[] stringArray) {
			this.stringArray = stringArray;
			
			return this;
		}

		/**
		 * Sets the frame used as the parent window
		 * 
		 * @param frame the parent frame
		 * 
		 * @return the builder
		 */
		public Builder setFrame(Frame frame) {
			this.frame = frame;
			
			return this;
		}

		/**
		 * Sets the dialog used as the parent window
		 * 
		 * @param dialog the parent dialog
		 * 
		 * @return the builder
		 */
		public Builder setDialog(Dialog dialog) {
			this.dialog = dialog;
			
			return this;
		}

		/**
		 * Sets the window used as the parent window
		 * 
		 * @param window the parent window
		 * 
		 * @return the builder
		 */
		public Builder setWindow(Window window) {
			this.window = window;
			
			return this;
		}
		
		/**
		 * Builds and returns a ShowText object with the desired
		 * characteristics
		 * 
		 * @return ShowText built
		 */
		public ShowText build() {
			// At least one text source is required.
			if ((file == null) && (br == null) && (c  == null) &&
				(fileName == null) && (stringCollection  == null) &&
				(stringArray  == null)) {
				throw new NullPointerException("ShowText.Builder.build:" +
						" No source to show specified.");
			}
			
			// A parent is required. When more than one is set, the frame takes precedence over the
			// dialog, and the dialog over the window.
			if ((frame == null) && (dialog == null) && (window == null)) {
				throw new NullPointerException("ShowText.Builder.build:" +
						" No frame/dialog/window specified.");
			}

			if (frame != null) {
				return new ShowText(frame, file, br, c, fileName,
						stringCollection, stringArray,
						title, modal, browseButton);
			} else if (dialog != null) {
				return new ShowText(dialog, file, br, c, fileName,
						stringCollection, stringArray,
						title, modal, browseButton);
			} else {
				return new ShowText(window, file, br, c, fileName,
						stringCollection, stringArray,
						title, modal, browseButton);
			}
		}
	}
}
