package app.frame;

import javax.swing.JMenuBar;

/*
 * Forwards menu selection changes to the owner frame
 */
public final class EditorMenuBar
    extends JMenuBar {

    private EmulatorFrame frame;

    public EditorMenuBar(EmulatorFrame frame) {
        super();
        this.frame = frame;
    }

    public final void menuSelectionChanged(boolean selected) {
        frame.menuSelectionChanged(selected);
    }
}
