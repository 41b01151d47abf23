/*
 * Right-click menu for an EditorPane with the text pane's own select-all, copy, cut and paste
 * actions, the pane's Update action, and Undo and Redo. The constructor finds the actions by name
 * and registers the menu as the pane's mouse listener. On each popup trigger it enables items from
 * the pane's current selection, modified flag and undo state before showing itself.
 */
package hal8999.editor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class EditorPopupMenu
  extends JPopupMenu
  implements MouseListener
{
  private EditorPane editor;
  private JMenuItem copyItem, cutItem, pasteItem, updateItem, undoItem,
 		    redoItem;

  public EditorPopupMenu(EditorPane editor)
  {
    this(editor, (byte) 0);
  }

  private EditorPopupMenu(EditorPane editor, byte ignored)
  {
    super();

    this.editor = editor;

    Action action;
    String actionName;
    JMenuItem selectAllItem = null;
    // Matched by the standard DefaultEditorKit action names, with the menu text replaced by short
    // labels.
    Action actions[] = editor.getActions();
    for (int ii = 0; ii < actions.length; ii++)
    {
      action = actions[ii];
      actionName = (String) action.getValue("Name");
      if (actionName.equals("select-all"))
      {
	selectAllItem = new JMenuItem(action);
	selectAllItem.setText("Select All");
      }
      else if (actionName.equals("copy-to-clipboard"))
      {
	copyItem = new JMenuItem(action);
	copyItem.setText("Copy");
      }
      else if (actionName.equals("cut-to-clipboard"))
      {
	cutItem = new JMenuItem(action);
	cutItem.setText("Cut");
      }
      else if (actionName.equals("paste-from-clipboard"))
      {
	pasteItem = new JMenuItem(action);
	pasteItem.setText("Paste");
      }
    }

    // Update is not among getActions, so it is found by its Name value in the action map, where
    // EditorPane stored it.
    ActionMap actionMap = editor.getActionMap();
    Object keys[] = actionMap.keys();
    for (int ii = 0; ii < keys.length; ii++)
    {
      action = actionMap.get(keys[ii]);
      actionName = (String) action.getValue(Action.NAME);
      // Action map entries without a name are passed over.
      if (actionName == null)
	;
      else if (actionName.equals("Update"))
	updateItem = new JMenuItem(action);
    }

    add(selectAllItem);
    add(copyItem);
    add(cutItem);
    add(pasteItem);

    addSeparator();

    add(updateItem);

    addSeparator();

    undoItem
      = SwingUtil.addPopupItem(editor, this, "Undo", "undo");
    redoItem
      = SwingUtil.addPopupItem(editor, this, "Redo", "redo");

    editor.addMouseListener(this);
  }


  // MouseListener implementation

  public final void mouseClicked(MouseEvent event)
  {
  }

  /**
   * Popups are triggered on press on some platforms and on release on others, so both events run
   * the same check.
   */
  public final void mousePressed(MouseEvent event)
  {
    mouseReleased(event);
  }

  public final void mouseReleased(MouseEvent event)
  {
    if (!isEnabled())
      return;

    if (event.isPopupTrigger())
    {
      // Copy and Cut make sense only with selected text; Update is enabled only when there are
      // unsaved changes.
      boolean selection = editor.hasSelection();
      copyItem.setEnabled(selection);
      cutItem.setEnabled(selection);

      updateItem.setEnabled(editor.isModified());

      undoItem.setEnabled(editor.canUndo());
      redoItem.setEnabled(editor.canRedo());

      show((JComponent) event.getSource(), event.getX(), event.getY());
      event.consume();
    }
  }

  public final void mouseEntered(MouseEvent event)
  {
  }

  public final void mouseExited(MouseEvent event)
  {
  }
}
