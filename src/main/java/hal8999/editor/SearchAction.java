package hal8999.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * Key action of the hex view. F3 finds the next occurrence of the selected bytes, Shift-F3 the
 * previous one.
 */
final class SearchAction
    extends AbstractAction {

    private HexEditor editor;

    SearchAction(HexEditor editor) {
	this.editor = editor;
    }

    public final void actionPerformed(ActionEvent e) {
	editor.findSelection((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
    }
}
