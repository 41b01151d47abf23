/*
 * Draws a small triangle button for HexSpinner, pointing up for NORTH and down for any other
 * direction.
 */
package hal8999.editor;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;

final class SpinButton extends JButton
{
  SpinButton(int dir)
  {
    super();

    switch (dir)
    {
      case NORTH:
        setText("\u25B2");
        break;

      default:
        setText("\u25BC");
        break;
    }

    setFont(new Font("Serif", Font.PLAIN, 7));
    setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
    setFocusPainted(false);
  }

  /**
   * Keeps the button out of focus traversal.
   */
  public final boolean isFocusTraversable()
  {
    return false;
  }
}
