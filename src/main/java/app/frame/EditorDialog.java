/*
 * Builds the dialog that shows a ScreenPanel and hands its work to the owning EmulatorFrame, which
 * gets key events from both the dialog and its content pane. Every validate calls the owner's
 * stretchToFit before Swing's layout pass. Window events also go to the owner: opening and
 * activation request focus, activation also calls setPaused2(false), and closing hides the dialog,
 * calls quit and then exits through AppUtil.
 */
package app.frame;

import hal8999.editor.AppUtil;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.RepaintManager;

public final class EditorDialog
    extends JDialog {

    private EmulatorFrame owner;

    private boolean noSwingFocus;

    public EditorDialog(EmulatorFrame owner, ScreenPanel panel, GridBagLayout gridbag, boolean resizable, String title) {
        super(owner, title);
        this.owner = owner;

        // Runtimes without MouseEvent.getMouseModifiersText(int) fall back
        // to disabling the Swing focus manager
        boolean noSwingFocus = false;
        try {
            // Called only to probe the runtime; the returned text is thrown away, and a
            // NoSuchMethodError is the signal.
            MouseEvent.getMouseModifiersText(MouseEvent.ALT_MASK);
        }
        catch (NoSuchMethodError e) {
            noSwingFocus = true;
        }
        this.noSwingFocus = noSwingFocus;

        enableInputMethods(false);
        addKeyListener(owner);

        if (this.noSwingFocus) {
            FocusManager.disableSwingFocusManager();
        }
        else {
            // With the Swing focus manager in use, traversal keys are switched off so that Tab and
            // Shift+Tab reach the owner's key listener instead of moving focus.
            setFocusTraversalKeysEnabled(false);
        }

        Container contentPane = getContentPane();
        contentPane.addKeyListener(owner);
        contentPane.setLayout(gridbag);
        contentPane.add(panel);
        panel.setFrame(contentPane);

        RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
        getRootPane().setDoubleBuffered(false);
        ((JComponent) getContentPane()).setDoubleBuffered(false);

        setResizable(resizable);
        pack();
    }

    public final void validate() {
        owner.stretchToFit(this);
        super.validate();
    }

    protected final void processWindowEvent(WindowEvent e) {
        switch (e.getID()) {

            case WindowEvent.WINDOW_OPENED:
                getContentPane().requestFocus();
                requestFocus();
                break;

            case WindowEvent.WINDOW_CLOSING:
                setVisible(false);
                owner.quit();
                AppUtil.exitWithMessage("*** bye ***\n");
		break;

            case WindowEvent.WINDOW_ACTIVATED:
                owner.setPaused2(false);
                requestFocus();
		break;
        }
    }
}
