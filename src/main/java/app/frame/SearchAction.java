package app.frame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * Used for both the search and the replace action
 */
final class SearchAction
    extends AbstractAction {

    private MemoryEditorPanel owner;

    private boolean isReplace;

    SearchAction(MemoryEditorPanel memory, boolean isReplace) {
	owner = memory;
	this.isReplace = isReplace;
    }

    /**
     * If shift is held the action goes backwards
     */
    public final void actionPerformed(ActionEvent e) {
	boolean isShiftHeld = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
	if (isReplace) {
	    owner.replace(isShiftHeld ? 1 : 2);
	}
	else {
	    owner.search(isShiftHeld ? 1 : 2);
	}
    }
}
