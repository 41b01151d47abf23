/*
 * Registers itself with the owner through setListener, then shows itself at the mouse position
 * over the given view whenever a mouse press or release is the platform's popup trigger.
 */
package hal8999.editor;

import hal8999.device.EmulatorControl;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Context menu of the hex view; its owner fills in the items.
 */
public final class Code extends JPopupMenu
{
  public Code(JComponent view, EmulatorControl owner)
  {
    owner.setListener(this);
    view.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent event)
      {
        // Platforms differ on whether press or release is the popup trigger, so both events go
        // through the same check.
        mouseReleased(event);
      }

      public void mouseReleased(MouseEvent event)
      {
        if (event.isPopupTrigger())
        {
          show(event.getComponent(), event.getX(), event.getY());
          event.consume();
        }
      }
    });
  }
}
