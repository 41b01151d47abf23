package hal8999.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * Key action of the hex view. Ctrl-V, Paste, Shift-Insert: pastes the clipboard at the cursor
 */
final class PasteAction
    extends AbstractAction {

    private HexEditor editor;

    PasteAction(HexEditor editor) {
	this.editor = editor;
    }

    public final void actionPerformed(ActionEvent e) {
	editor.paste();
    }
}
