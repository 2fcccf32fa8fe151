package com.britenor.hopper.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds windows and components on the screen and runs calls that block on a modal dialog.
 */
final class Gui
{
    /** Runs a call on a thread of its own, so that the test can answer the dialog it shows. */
    static <T> FutureTask<T> inBackground(Callable<T> call)
    {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        return task;
    }

    /** Waits up to ten seconds for a showing window with this title. */
    static Window window(String title) throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            for (Window window : Window.getWindows())
            {
                String shown = window instanceof Dialog ? ((Dialog) window).getTitle()
                        : window instanceof Frame ? ((Frame) window).getTitle() : null;
                if (window.isShowing() && title.equals(shown)) return window;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window titled " + title);
    }

    /** The first component of this type inside the container that passes the test, or null. */
    static <T> T find(Container container, Class<T> type, Predicate<T> test)
    {
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component) && test.test(type.cast(component))) return type.cast(component);
            if (component instanceof Container)
            {
                T found = find((Container) component, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button with this text, later on the event thread. */
    static void click(Container container, String text)
    {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
        SwingUtilities.invokeLater(button::doClick);
    }
}
