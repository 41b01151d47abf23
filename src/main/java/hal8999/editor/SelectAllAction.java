package hal8999.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * Key action of the hex view. Ctrl-A, Ctrl-/: selects the whole page
 */
final class SelectAllAction
    extends AbstractAction {

    private HexEditor editor;

    SelectAllAction(HexEditor editor) {
	this.editor = editor;
    }

    public final void actionPerformed(ActionEvent e) {
	editor.selectAll();
    }
}
