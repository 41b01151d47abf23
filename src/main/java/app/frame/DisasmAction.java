package app.frame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * Key action that prints a dump of the current selection
 */
final class DisasmAction
    extends AbstractAction {

    private MemoryEditorPanel owner;

    private int mode;
    private boolean ever;

    DisasmAction(MemoryEditorPanel memory) {
	owner  = memory;
	mode   = 1;
	ever   = false;
    }

    public final void actionPerformed(ActionEvent e) {
	owner.copyOrDump(mode, false);
    }
}
