/*
 * Checks the editor pane on the Swing event thread. setUp wraps an EditorPane in the scroll pane
 * the factory builds, loads the fixed text, calls prepare and shows it in a frame. Each test
 * drives edits, action commands or a mouse press through invokeAndWait, then checks the text, the
 * redo state or the menu, and tearDown disposes the frame.
 */
package hal8999.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hal8999.device.EmulatorControl;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Tracer's text editor: a .dbg text shown, recolored on each change, with undo, redo and a
 * context menu.
 */
public class EditorPaneTest {
    /**
     * Two lines ending in a newline; the tests type at its end and compare whole texts against it.
     */
    private static final String TEXT = "CMD:1\n;;note\n";

    private JFrame frame;
    private EditorPane pane;

    @Before
    public void setUp() throws Exception {
        EventQueue.invokeAndWait(() -> {
            JScrollPane scroll = EditorPane.createScrollPane(new EmulatorControl() { });
            // The factory hands back only the scroll pane, so the pane is taken back out as the
            // viewport's view.
            pane = (EditorPane) scroll.getViewport().getView();
            pane.setText(TEXT);
            pane.prepare();
            frame = new JFrame();
            frame.add(scroll);
            frame.pack();
            frame.setVisible(true);
        });
    }

    @After
    public void tearDown() throws Exception {
        EventQueue.invokeAndWait(() -> frame.dispose());
    }

    /** Runs on the event thread, then lets the recoloring queued by the change run. */
    private void run(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
        // The empty task waits behind anything r's change queued, since the event queue runs tasks
        // in order.
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void undoAndRedoActOnTheTypedText() throws Exception {
        run(() -> {
            // With the caret at the end the typed "X" is appended, so the redo result is TEXT +
            // "X".
            pane.setCaretPosition(TEXT.length());
            pane.replaceSelection("X");
        });
        run(() -> pane.actionPerformed(new ActionEvent(pane, 0, "undo")));
        assertEquals(TEXT, pane.getText());
        assertTrue(pane.canRedo());
        run(() -> pane.actionPerformed(new ActionEvent(pane, 0, "redo")));
        assertEquals(TEXT + "X", pane.getText());
    }

    @Test
    public void contextMenuOpensOnAPressThatIsThePopupTrigger() throws Exception {
        EditorPopupMenu menu = new EditorPopupMenu(pane);
        // The press carries popupTrigger true, so opening the menu on a press is what is tested.
        run(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3)));
        assertTrue(menu.isVisible());
    }
}
