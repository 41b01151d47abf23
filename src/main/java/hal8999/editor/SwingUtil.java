/*
 * Collects static Swing helpers for clipboard text, color tweaks, building menus from an
 * OptionList, image and cursor loading, look-and-feel switching, text measurement, messages and
 * file choosers. Menu groups put each option's value at the end of its action command, and
 * selectByCommand and selectValue read it back with AppUtil.getInt to find the matching button.
 * Both file dialogs follow one flow: set up the chooser, start at the current file or directory,
 * show it, then drop or repair a choice that is a directory or fails the filter.
 */
package hal8999.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public final class SwingUtil
{
  /**
   * Returns null when the clipboard holds no text or reading it fails.
   */
  public static final String getClipboardText()
  {
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

    String data = null;
    try
    {
      data = (String)cb.getContents(null).getTransferData(DataFlavor.stringFlavor);
    }
    catch (UnsupportedFlavorException ex) { }
    catch (IOException ex) { }

    return data;
  }

  public static final void setClipboardText(String data)
  {
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection selection = new StringSelection(data);
    // The selection acts as its own clipboard owner.
    cb.setContents(selection, selection);
  }

  /**
   * Dark colors (channel sum under 64) are lightened by 10% of their distance to 255, and others
   * are darkened by 10%; for example (20,20,20) becomes (43,43,43) and (200,100,50) becomes
   * (180,90,45).
   */
  public static final Color shiftBrightness(Color color)
  {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();
    double fade = 0.10;

    if ((r + g + b) < 64)
    {
      r += (int)((255 - r) * fade);
      g += (int)((255 - g) * fade);
      b += (int)((255 - b) * fade);
    }
    else
    {
      r -= (int)(r * fade);
      g -= (int)(g * fade);
      b -= (int)(b * fade);
    }

    return new Color(r, g, b);
  }

  /**
   * Sums the absolute channel differences; (255,0,0) and (200,100,0) differ by 155 and count as
   * similar, while black and (128,128,128) differ by 384 and do not.
   */
  public static final boolean isSimilarColor(Color a, Color b)
  {
    int delta = 0;

    delta += Math.abs(a.getRed() - b.getRed());
    delta += Math.abs(a.getGreen() - b.getGreen());
    delta += Math.abs(a.getBlue() - b.getBlue());

    return (delta < 256);
  }

  public static JMenuItem addMenuItem(ActionListener listener, JMenu parent, String text, String command, Color color)
  {
    JMenuItem item = new JMenuItem(text);
    if (color != null)
    {
      item.setForeground(color);
    }
    item.setActionCommand(command);
    item.addActionListener(listener);
    parent.add(item);
    return item;
  }

  public static JCheckBoxMenuItem addCheckBoxMenuItem(ActionListener listener, JMenu parent, String text, String command, boolean initialState)
  {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, initialState);
    item.setActionCommand(command);
    item.addActionListener(listener);
    parent.add(item);
    return item;
  }

  public static JMenuItem addPopupItem(ActionListener listener, JPopupMenu parent, String text, String command)
  {
    JMenuItem item = new JMenuItem(text);
    item.setActionCommand(command);
    item.addActionListener(listener);
    parent.add(item);
    return item;
  }

  public static JCheckBoxMenuItem[] addCheckBoxGroup(ActionListener listener, JMenu parent, OptionList optionList, String action)
  {
    return addCheckBoxGroup(listener, parent, optionList, action, false);
  }

  /**
   * Builds check boxes only for non-exclusive lists and returns null otherwise. The result is
   * indexed by option value, not position, so values must be below the label count, and slots for
   * skipped entries stay null.
   */
  public static JCheckBoxMenuItem[] addCheckBoxGroup(ActionListener listener, JMenu parent, OptionList optionList, String action, boolean autohide)
  {
    if (optionList.isExclusive())
    {
      return null;
    }

    int count = optionList.labels.length;
    // Bit n of checkMask belongs to value n; with mask 5 (binary 101), values 0 and 2 start
    // unchecked and value 1 starts checked.
    int state = optionList.checkMask;
    JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[count];
    for (int i = 0; i < count; i++)
    {
      String label = optionList.labels[i];
      int value = optionList.values[i];
      // A null label adds no item, except that value -2 inserts a separator.
      if (label == null)
      {
        if (value == -2)
        {
          parent.addSeparator();
        }
        continue;
      }

      // a cleared bit in the mask means the item is checked
      items[value] = addCheckBoxMenuItem(listener, parent, label, action + value, ((state >>> value) & 1) == 0);
			    
      // Disabled items stay visible unless autohide is set.
      if (optionList.enabled[i])
      {
        items[value].setEnabled(true);
      }
      else
      {
        items[value].setEnabled(false);
        items[value].setVisible(!autohide);
      }
    }
    
    return items;
  }

  /**
   * Builds radio items only for exclusive lists and returns null otherwise; the initial selection
   * is matched against the entry's position, while the action command carries its value.
   */
  public static ButtonGroup addRadioGroup(ActionListener listener, JMenu parent, OptionList optionList, String action)
  {
    if (!optionList.isExclusive())
    {
      return null;
    }

    int count = optionList.labels.length;
    int state = optionList.selectedIndex;
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < count; i++)
    {
      String label = optionList.labels[i];
      // Null labels are skipped without a separator, unlike in the check-box group.
      if (label == null)
        continue;

      JRadioButtonMenuItem item = new JRadioButtonMenuItem(label, i == state);
      item.setActionCommand(action + optionList.values[i]);
      item.addActionListener(listener);
      item.setEnabled(optionList.enabled[i]);
      group.add(item);
      parent.add(item);
    }

    return group;
  }

  public static int selectByCommand(ButtonGroup group, String command)
  {
    return selectValue(group, AppUtil.getInt(command));
  }

  /**
   * Selects the first enabled button whose command number equals state and returns that number, or
   * returns -1 and leaves the selection alone; disabled buttons are never selected this way.
   */
  public static int selectValue(ButtonGroup group, int state)
  {
    Enumeration e = group.getElements();
    while (e.hasMoreElements())
    {
      AbstractButton b = (AbstractButton)e.nextElement();
      if (!b.isEnabled())
        continue;

			int value = AppUtil.getInt(b.getActionCommand());
			if (value == state)
      {
        b.setSelected(true);
				return value;
      }
		}

		return -1;
  }

  /**
   * The image is looked up as a resource relative to c's class, and the method blocks until it has
   * loaded so the cursor is built from complete pixels; an interrupt ends the wait early.
   */
  public static Cursor loadCursor(Component c, String file, Point hotSpot, String name)
  {
    Toolkit tk = Toolkit.getDefaultToolkit();

    Image img = tk.getImage(c.getClass().getResource(file));
    MediaTracker mt = new MediaTracker(c);
    mt.addImage(img, 0);
    try
    {
      mt.waitForID(0);
    }
    catch (InterruptedException ex) { }

    return tk.createCustomCursor(img, hotSpot, name);
  }

  /**
   * A null name does nothing and "System" means the platform look-and-feel; existing components
   * are refreshed, and on failure the error is logged along with each installed look-and-feel.
   */
  public static void setLookAndFeel(Component target, String className)
  {
    if (className == null)
    {
      return;
    }

    try
    {
      if (className.equals("System"))
      {
        className = UIManager.getSystemLookAndFeelClassName();
      }
      UIManager.setLookAndFeel(className);
      SwingUtilities.updateComponentTreeUI(target);
    }
    catch (Exception ex)
    {
      AppUtil.errorException("LookAndFeel", ex);

      UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
      for (int i = 0; i < info.length; i++)
      {
        AppUtil.logEntry(null, info[i].toString());
      }
    }
  }

  /**
   * Both components end up using the same window-scope input map and action map objects, so later
   * changes made through either apply to both.
   */
  public static void shareKeyBindings(JComponent target, JComponent source)
  {
    target.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, source.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
    target.setActionMap(source.getActionMap());
  }

  public static int stringWidth(JComponent c, String s)
  {
    Font f = c.getFont();
    return c.getFontMetrics(f).stringWidth(s);
  }

  /**
   * Returns the widest label in pixels in the component's current font, or 0 for an empty array.
   */
  public static int maxStringWidth(JComponent c, String[] label)
  {
    Font f = c.getFont();
    FontMetrics fm = c.getFontMetrics(f);

    int j, maxLen = 0;
    for (int i = 0; i < label.length; i++)
    {
      if ((j = fm.stringWidth(label[i])) > maxLen)
      {
        maxLen = j;
      }
    }

    return maxLen;
  }

  /**
   * The title is repeated as the first line of the message, and the icon comes from the owner
   * frame, so owner must not be null.
   */
  public static void showMessage(JFrame owner, String line1, String line2, String title)
  {
    StringBuffer msg = new StringBuffer();
    msg.append(title);
    msg.append("\n");
    msg.append(line1);
    msg.append("\n");
    msg.append(line2);
    JOptionPane.showMessageDialog(owner, msg.toString(), title, JOptionPane.PLAIN_MESSAGE, new ImageIcon(owner.getIconImage()));
  }

  /**
   * Blocks until the image has loaded or failed, then returns the same image; an interrupt ends
   * the wait early.
   */
  public static Image waitForImage(Image image, Component parent)
  {
    MediaTracker mt = new MediaTracker(parent);
    mt.addImage(image, 0);
    try
    {
      mt.waitForID(0);
    }
    catch (InterruptedException e) { }
    return image;
  }

  public static Image loadImage(String name, Component parent)
  {
    Toolkit tk = Toolkit.getDefaultToolkit();
    return waitForImage(tk.getImage(name), parent);
  }

  public static FileFilter suffixFilter(String description, String extension)
  {
    return new SuffixFileFilter(description, extension);
  }

  public static FileFilter extensionFilter(String description, String[] extensions)
  {
    return new ExtensionFileFilter(description, extensions);
  }

  /**
   * f must come from extensionFilter or the cast fails; only fields that are still null are
   * filled.
   */
  public static void applyExtensions(FileFilter f, String description, String[] extensions)
  {
    ((ExtensionFileFilter)f).applyDefaults(description, extensions);
  }

  public static File chooseOpenFile(Component parent, String title, File current)
  {
    return openFileDialog(parent, title, null, current);
  }

  public static File chooseOpenFile(Component parent, String title, FileFilter filter, File current)
  {
    return openFileDialog(parent, title, filter, current);
  }

  /**
   * current must not be null. Returns null on cancel, when a directory is chosen, or when a filter
   * is set and the file neither matches it nor exists; the check uses the given filter even if the
   * user switched to showing all files.
   */
  private static File openFileDialog(Component parent, String title, FileFilter filter, File current)
  {
    JFileChooser jfc = new JFileChooser();
    jfc.setDialogTitle(title);
    jfc.setMultiSelectionEnabled(false);
    if (filter != null)
    {
      jfc.addChoosableFileFilter(filter);
      jfc.setAcceptAllFileFilterUsed(true);
      jfc.setFileFilter(filter);
    }
    else
    {
      jfc.setAcceptAllFileFilterUsed(true);
    }

    if (current.isDirectory())
    {
      jfc.setCurrentDirectory(current);
    }
    else
    {
      jfc.setSelectedFile(current);
    }

    File f = null;
    if (jfc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
    {
      f = jfc.getSelectedFile();
    }

    if (f != null)
    {
      if (f.isDirectory())
      {
        f = null;
      }
      else if (filter != null && !filter.accept(f) && !f.exists())
      {
        f = null;
      }
    }

    return f;
  }

  public static File chooseSaveFile(Component parent, String title, File current)
  {
    return saveFileDialog(parent, title, null, current, null);
  }

  public static File chooseSaveFile(Component parent, String title, FileFilter filter, File current, String defaultExtension)
  {
    return saveFileDialog(parent, title, filter, current, defaultExtension);
  }

  private static File saveFileDialog(Component parent, String title, FileFilter filter, File current, String defaultExtension)
  {
    JFileChooser jfc = new JFileChooser();
    jfc.setDialogTitle(title);
    jfc.setMultiSelectionEnabled(false);
    if (filter != null)
    {
      jfc.addChoosableFileFilter(filter);
      jfc.setAcceptAllFileFilterUsed(true);
      jfc.setFileFilter(filter);
    }
    else
    {
      jfc.setAcceptAllFileFilterUsed(true);
    }

    if (current.isDirectory())
    {
      jfc.setCurrentDirectory(current);
    }
    else
    {
      jfc.setSelectedFile(current);
    }

    File f = null;
    if (jfc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
    {
      f = jfc.getSelectedFile();
    }

    if (f != null)
    {
      if (f.isDirectory())
      {
        f = null;
      }
      else if (filter != null && !filter.accept(f) && !f.exists())
      {
        // A new name that misses the filter gets defaultExtension appended; with a filter for .bin
        // and defaultExtension ".bin", typing dump yields dump.bin in the same folder.
        f = new File(f.getParent(), f.getName() + defaultExtension);
      }
    }

    return f;
  }



  /**
   * Shared highlight color, read directly as a public constant.
   */
  public static final Color highlightColor = Color.orange;
}
