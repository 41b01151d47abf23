package hal8999.editor;

/**
 * A labelled list of options behind a menu group or a config option. An exclusive list holds one
 * selected item (a radio group); a check list holds a mask in which a cleared bit marks a checked
 * item (a group of check boxes). Null labels are items that are not shown.
 */
public final class OptionList
{
  public String[] labels;
  /** Value sent by each item, appended to the menu command. */
  public int[] values;
  public boolean[] enabled;
  /** Value of the selected item, or the mask of a check list. */
  public int value;
  public int defaultValue;
  public int selectedIndex;
  public int checkMask;
  private boolean exclusive;
  private int initialIndex;

  public OptionList()
  {
    this(new String[0], 0);
  }

  public OptionList(String[] labels)
  {
    this(labels, 0);
    // levels listed from the highest down, e.g. "5 : #####" to "0 :"
    for (int i = 0; i < labels.length; i++)
      values[i] = labels.length - 1 - i;
    value = defaultValue = values.length > 0 ? values[0] : 0;
  }

  public OptionList(String[] labels, int selected)
  {
    this(labels, null, 0);
    exclusive = true;
    setSelectedIndex(initialIndex = selected);
    defaultValue = value;
  }

  /** Speed factors such as "x1/4", "x1", "x64", valued by their binary exponent (-2, 0, 6). */
  public OptionList(String[] labels, byte selectedValue)
  {
    this(labels, 0);
    for (int i = 0; i < labels.length; i++)
    {
      int k = labels[i].indexOf('/');
      int e = Integer.numberOfTrailingZeros(Integer.parseInt(labels[i].substring(k < 0 ? 1 : k + 1)));
      values[i] = k < 0 ? e : -e;
    }
    setSelectedIndex(initialIndex = indexOf(selectedValue));
    defaultValue = value;
  }

  public OptionList(int[] values)
  {
    this(values, "", "", 0);
  }

  public OptionList(int[] values, String prefix, String suffix, int selected)
  {
    this(new String[values.length], 0);
    for (int i = 0; i < values.length; i++)
    {
      labels[i] = prefix + values[i] + suffix;
      enabled[i] = true;
    }
    this.values = values.clone();
    setSelectedIndex(initialIndex = selected);
    defaultValue = value;
  }

  /** A check list; without values each item's value is its index. */
  public OptionList(String[] labels, int[] values, int checkMask)
  {
    this.labels = labels;
    this.values = new int[labels.length];
    enabled = new boolean[labels.length];
    for (int i = 0; i < labels.length; i++)
    {
      this.values[i] = values == null ? i : values[i];
      enabled[i] = labels[i] != null;
    }
    this.checkMask = value = defaultValue = checkMask;
  }

  public boolean isExclusive()
  {
    return exclusive;
  }

  public void setSelectedIndex(int index)
  {
    if (index >= 0 && index < values.length)
    {
      selectedIndex = index;
      value = values[index];
    }
  }

  private int indexOf(int v)
  {
    for (int i = 0; i < values.length; i++)
      if (values[i] == v && enabled[i])
        return i;
    return -1;
  }

  /**
   * Chooses the item that has value v as the one a run starts with; any other value, -1 among
   * them, goes back to the item first selected.
   */
  public void select(int v)
  {
    int i = indexOf(v);
    setSelectedIndex(i >= 0 ? i : initialIndex);
    defaultValue = value;
  }

  /**
   * Takes v when an item has it, or on a check list checks item v, and returns the value that
   * stands; any other value leaves it as it was.
   */
  public int validate(int v)
  {
    int i = indexOf(v);
    if (!exclusive && v >= 0 && v < 32)
      value = checkMask &= ~(1 << v);
    else if (exclusive && i >= 0)
      setSelectedIndex(i);
    return value;
  }

  /** Marks the item that has value v as the one shown selected; none when no item has it. */
  public void markSelected(int v)
  {
    selectedIndex = indexOf(v);
  }

  /** Sets the check mask from an option word, in which a cleared bit checks an item, and returns it. */
  public int applyMask(int mask)
  {
    return value = checkMask = mask;
  }

  /** Holds back item i: it stays in the list but cannot be chosen. */
  public void disableItem(int i)
  {
    enabled[i] = false;
  }

  /**
   * Reads "Name=n". As the other command handlers do, returns true when n is not a value of an
   * item that can be chosen, and false for a command that this list serves.
   */
  public boolean parse(String command)
  {
    return indexOf(AppUtil.getInt(command)) < 0;
  }

  /** Reads "Name:n" and returns true unless n names an item of this list. */
  public boolean parseFlag(String command)
  {
    int i = AppUtil.intAfterColon(command);
    return i < 0 || i >= labels.length || labels[i] == null;
  }
}
