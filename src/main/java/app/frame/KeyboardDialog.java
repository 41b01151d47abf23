/*
 * Wraps a keyboard panel in a fixed-size dialog titled Keyboard, centred by a FlowLayout with the
 * given horizontal margin and an 8-pixel vertical gap over the panel's own background colour. Key
 * events go to the owner frame, and closing only hides the dialog and calls owner.closeKeyboard.
 */
package app.frame;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

public final class KeyboardDialog
    extends JDialog {

    private EmulatorFrame owner;

    public KeyboardDialog(EmulatorFrame owner, JPanel keyboard, int hmargin) {
        super(owner, "Keyboard");
        this.owner = owner;

        enableInputMethods(false);
        addKeyListener(owner);

        Container container = getContentPane();
        FlowLayout flow = new FlowLayout(FlowLayout.CENTER, hmargin, 8);
        container.setLayout(flow);
        container.setBackground(keyboard.getBackground());
        container.add(keyboard);

        setResizable(false);
        pack();
    }

    protected final void processWindowEvent(WindowEvent e) {
        switch (e.getID()) {

            case WindowEvent.WINDOW_CLOSING:
                setVisible(false);
                owner.closeKeyboard();
		break;
        }
    }
}
