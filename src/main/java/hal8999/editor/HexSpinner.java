/*
 * Provides a hex number field with up and down buttons for choosing an index from 0 to len-1. The
 * buttons, the arrow and page keys, the mouse wheel and text typed then confirmed with Enter all
 * go through actionPerformed or mouseWheelMoved into commitValue. commitValue bounds the number,
 * redraws it and notifies the listener only when the committed value changes. displayedValue is
 * what the field shows and the base for each step. Bold text marks a committed display; any edit
 * switches to the plain font until Enter, Escape or a loss of focus redraws it.
 */
package hal8999.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class HexSpinner extends JPanel implements ActionListener, FocusListener, MouseWheelListener, DocumentListener
{
  private JTextField textField;
  private JButton decButton, incButton;

  private Font normalFont, boldFont;

  private ActionListener listener;

  private int min, max, displayedValue, value;

  public HexSpinner(ActionListener listener)
  {
    super(new BorderLayout());
    this.listener = listener;

    textField = new JTextField(5);
    textField.enableInputMethods(false);
    textField.registerKeyboardAction(this, "dec",
      KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
    textField.registerKeyboardAction(this, "inc",
      KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
    textField.registerKeyboardAction(this, "sub",
      KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_FOCUSED);
    textField.registerKeyboardAction(this, "add",
      KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_FOCUSED);
    textField.registerKeyboardAction(this, "cancel",
      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);

    Font f = textField.getFont();
    normalFont = new Font("Monospaced", Font.PLAIN, f.getSize());
    boldFont = new Font("DialogInput", Font.BOLD, f.getSize());

    textField.setFont(boldFont);
    textField.addActionListener(this);
    textField.getDocument().addDocumentListener(this);

    decButton = new SpinButton(SwingConstants.NORTH);
    decButton.setActionCommand("dec");
    decButton.addActionListener(this);

    incButton = new SpinButton(SwingConstants.SOUTH);
    incButton.setActionCommand("inc");
    incButton.addActionListener(this);

    Box box = new Box(BoxLayout.Y_AXIS);
    box.add(Box.createGlue());
    box.add(decButton);
    box.add(Box.createGlue());
    box.add(new JSeparator(SwingConstants.HORIZONTAL));
    box.add(Box.createGlue());
    box.add(incButton);
    box.add(Box.createGlue());

    add(textField, BorderLayout.CENTER);
    add(box, BorderLayout.EAST);
    setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

    textField.addFocusListener(this);
    addMouseWheelListener(this);
  }

  public final JTextField getTextField()
  {
    return textField;
  }

  /**
   * len is the count of choices, so the valid range is 0 to len-1; with len 0 or 1 the controls
   * are disabled, the field is blank and the listener is not notified.
   */
  public final void setRange(int len, int value)
  {
    min = 0;
    this.max = len;
    this.displayedValue = value;
    this.value = value;

    boolean enabled = (len > 1);
    textField.setEnabled(enabled);
    decButton.setEnabled(enabled);
    incButton.setEnabled(enabled);

    updateText(this.value);
  }

  public final int getValue()
  {
    return value;
  }

  // Wheel input outside the range is discarded; other input is clamped to the range.
  private void commitValue(int value, boolean wheel)
  {
    // With max 16 and displayedValue 10, Page Down asks for 26, which is clamped to 15, while a
    // wheel scroll of 3 from 14 asks for 17, which is dropped and restores the shown value.
    if (wheel)
    {
      if ((value < 0) || (value >= max))
      {
        cancel();
        return;
      }
    }
    else if (value < 0)
    {
      value = 0;
    }
    else if (value >= max)
    {
      value = max - 1;
    }

    // Redraws even when unchanged, so clamped or retyped text is reset to the hex form without
    // notifying the listener.
    if (value == this.value)
    {
      updateText(value);
    }
    else
    {
      this.value = value;
      updateText(value);
      listener.actionPerformed(new ActionEvent(this, 1002, "spinnerChanged"));
    }
  }

  private void updateText(int value)
  {
    if (textField.isEnabled())
    {
      displayedValue = value;
      textField.setText(new StringBuffer("0x").append(AppUtil.toHexBytes(displayedValue, 1)).toString());
      // The font is set after setText because setText fires the document listeners, which switch
      // to the plain font.
      textField.setFont((displayedValue == this.value) ? boldFont : normalFont);
    }
    else
    {
      textField.setText("");
    }
  }

  private void cancel()
  {
    updateText(value);
  }

  public final void mouseWheelMoved(MouseWheelEvent e)
  {
    if (!textField.isEnabled())
    {
      return;
    }

    // Units to scroll are negative when the wheel rolls up, so rolling up lowers the value.
    int n = e.getUnitsToScroll();
    commitValue(displayedValue + n, true);
  }

  public final void actionPerformed(ActionEvent e)
  {
    String cmd = e.getActionCommand();
    // The up arrow decreases and the down arrow increases the value; the page keys move it by 16.
    if (cmd.equals("dec"))
    {
      commitValue(displayedValue - 1, false);
    }
    else if (cmd.equals("inc"))
    {
      commitValue(displayedValue + 1, false);
    }
    else if (cmd.equals("sub"))
    {
      commitValue(displayedValue - 16, false);
    }
    else if (cmd.equals("add"))
    {
      commitValue(displayedValue + 16, false);
    }
    else if (cmd.equals("cancel"))
    {
      cancel();
    }
    else
    {
      // Any other command comes from Enter in the text field, where the command is the typed text;
      // Integer.decode accepts 0x, # and leading-zero octal forms as well as decimal, and text it
      // cannot parse just restores the display.
      int value = -1;
      try
      {
        value = Integer.decode(cmd).intValue();
      }
      catch (NumberFormatException ex)
      {
        cancel();
        return;
      }

      commitValue(value, false);
    }
  }

  public final void changedUpdate(DocumentEvent e) { }

  public final void insertUpdate(DocumentEvent e)
  {
    textField.setFont(normalFont);
  }

  public final void removeUpdate(DocumentEvent e)
  {
    textField.setFont(normalFont);
  }

  public final void focusGained(FocusEvent e) { }

  /**
   * Leaving the field discards any typed text that was not committed.
   */
  public final void focusLost(FocusEvent e)
  {
    cancel();
  }
}
