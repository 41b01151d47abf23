package hal8999.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/*
 * Key action of the hex view. F5: takes the current contents as the new baseline
 */
final class BackupAction
    extends AbstractAction {

    private HexEditor editor;

    BackupAction(HexEditor editor) {
	this.editor = editor;
    }

    public final void actionPerformed(ActionEvent e) {
	editor.backup();
    }
}
