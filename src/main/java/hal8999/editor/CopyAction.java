package hal8999.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * Key action of the hex view. Ctrl-C, Copy, Ctrl-Insert: copies the selection, as hex digits, or as
 * characters in the character column.
 */
final class CopyAction
    extends AbstractAction {

    private HexEditor editor;

    CopyAction(HexEditor editor) {
	this.editor = editor;
    }

    public final void actionPerformed(ActionEvent e) {
	editor.copy();
    }
}
