package hal8999.editor;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Rectangles of keys or touch-panel areas, each with its key code and label; the virtual keyboard
 * and the touch panel find the one under a point.
 */
public final class KeyMap
{
  private final ArrayList<Rectangle> bounds = new ArrayList<Rectangle>();
  private final ArrayList<Long> codes = new ArrayList<Long>();
  private final ArrayList<String> labels = new ArrayList<String>();

  public KeyMap(int width, int height)
  {
    bounds.ensureCapacity(width);
  }

  public void clear()
  {
    bounds.clear();
    codes.clear();
    labels.clear();
  }

  /** Adds a key and returns its index. */
  public int addKey(int x, int y, int w, int h, long code, String label)
  {
    bounds.add(new Rectangle(x, y, w, h));
    codes.add(code);
    labels.add(label);
    return bounds.size() - 1;
  }

  public int length()
  {
    return bounds.size();
  }

  public long getKeyCode(int index)
  {
    return codes.get(index);
  }

  public Rectangle getBounds(int index)
  {
    return bounds.get(index);
  }

  /** Index of the last key added that holds the point, or -1. */
  public int findIndex(int x, int y)
  {
    for (int i = bounds.size() - 1; i >= 0; i--)
      if (bounds.get(i).contains(x, y))
        return i;
    return -1;
  }

  public String labelAt(int x, int y)
  {
    int i = findIndex(x, y);
    return i < 0 ? null : labels.get(i);
  }
}
