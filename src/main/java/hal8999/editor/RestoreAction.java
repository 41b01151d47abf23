package hal8999.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * Key action of the hex view. Delete and BackSpace put the baseline bytes back under the cursor or
 * the selection; BackSpace then moves the cursor back, Delete forward.
 */
final class RestoreAction
    extends AbstractAction {

    private HexEditor editor;

    private boolean backspace;

    RestoreAction(HexEditor editor, boolean backspace) {
	this.editor = editor;
	this.backspace = backspace;
    }

    public final void actionPerformed(ActionEvent e) {
	editor.restore(backspace);
    }
}
