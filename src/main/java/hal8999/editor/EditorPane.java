/*
 * Styled text editor for line-oriented text, where each line is colored by its leading marker and
 * any "//" tail, and a ruler beside it shows line numbers and kind marks. createScrollPane builds
 * the pane and its LineNumberRuler, and it must run before prepare, which needs the ruler. prepare
 * colors the loaded text and only then attaches the document and undo listeners. Each later insert
 * or remove is handed to ValueTask and comes back through setProperty. setProperty recolors the
 * touched lines, resizes the ruler and sets the modified flag, which write clears.
 */
package hal8999.editor;

import hal8999.device.EmulatorControl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Writer;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.undo.UndoManager;

public final class EditorPane
  extends JTextPane
  implements EmulatorControl, ActionListener, DocumentListener,
	     UndoableEditListener
  /*
    A text pane with line coloring, a line number ruler and undo support.
  */
{
  static final Font editorFont;
  static final Color tabMarkColor = Color.lightGray;
  static final Color lineColor = Color.lightGray;
  static final Color textShadowColor = Color.gray;
  static final Color greenColor = new Color(0, 128, 0);

  /**
   * Foreground-only styles used by colorize; they are applied with replace set to false, so other
   * character attributes already on the text are kept.
   */
  private static final SimpleAttributeSet errorStyle
    = new SimpleAttributeSet();
  private static final SimpleAttributeSet commentStyle
    = new SimpleAttributeSet();
  private static final SimpleAttributeSet directiveStyle
    = new SimpleAttributeSet();
  private static final SimpleAttributeSet normalStyle
    = new SimpleAttributeSet();
  private static final SimpleAttributeSet slashCommentStyle
    = new SimpleAttributeSet();

  /**
   * Indexed by lineKind's result; each row holds a fill color, an outline color and a number
   * color. A null row or null number color falls back to defaultMarkColor, and a null fill or
   * outline is simply not drawn.
   */
  static final Color lineMarkColors[][];
  static final Color defaultMarkColor;

  /**
   * Receives the Ctrl+S update action and a begin() call after every edit that setProperty
   * applies.
   */
  private EmulatorControl listener;
  private CustomEditorKit editorKit;
  private LineNumberRuler lineRuler;
  private int lineHeight;
  /**
   * True while the last insert or remove carried input-method composed text; only the document
   * listener methods set and clear it.
   */
  private boolean composing;
  private boolean modified;
  private UndoManager undoManager;

  static
  {
    editorFont = new Font(Font.MONOSPACED, Font.PLAIN, 14);

    StyleConstants.setForeground(errorStyle, Color.red);
    StyleConstants.setForeground(commentStyle, Color.lightGray);
    StyleConstants.setForeground(directiveStyle, Color.magenta);
    StyleConstants.setForeground(normalStyle, Color.black);
    StyleConstants.setForeground(slashCommentStyle, greenColor);

    // For example kind 2 gives a green box with a white number, while kind 1 gives only a light
    // gray outline around a dark gray number.
    lineMarkColors = new Color[][]
    {
      null,
      { null, lineColor, null },
      { greenColor, null, Color.white },
      { Color.magenta, null, Color.white },
      { Color.red, null, Color.white }
    };
    defaultMarkColor = Color.darkGray;
  }

  /**
   * The ruler is built after the pane exists because it reads the pane's insets and line count and
   * the line height measured in the constructor. As the row header it scrolls vertically together
   * with the text.
   */
  public static final JScrollPane createScrollPane(EmulatorControl listener)
  {
    EditorPane editor = new EditorPane(listener);

    if (editor.lineRuler == null)
      editor.lineRuler
	= new LineNumberRuler
	  (editor, lineCount(editor.getDocument()), editor.lineHeight);

    LineNumberRuler ruler = editor.lineRuler;
    JScrollPane scrollPane
      = new JScrollPane
	(editor, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
	 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setRowHeaderView(ruler);
    return scrollPane;
  }

  /**
   * Sets twenty tab stops, each four widths of 'w' apart, on all paragraphs and returns that tab
   * width with the font's line height. If 'w' is 8 pixels wide, stops fall at 32, 64, up to 640.
   * Length + 1 reaches the last paragraph, which ends one past the text.
   */
  private static final Dimension createTabDimension(JTextPane pane)
  {
    FontMetrics fontMetrics = pane.getFontMetrics(pane.getFont());
    int x = fontMetrics.charWidth('w') << 2;
    TabStop tabStops[] = new TabStop[20];

    int pos = 0;
    for (int ii = 0; ii < tabStops.length; ii++)
      tabStops[ii] = new TabStop(pos += x);
    TabSet tabSet = new TabSet(tabStops);
    SimpleAttributeSet tabSetStyle = new SimpleAttributeSet();
    StyleConstants.setTabSet(tabSetStyle, tabSet);
    StyledDocument styledDoc = pane.getStyledDocument();
    styledDoc.setParagraphAttributes
      (0, styledDoc.getLength() + 1, tabSetStyle, false);

    return new Dimension(x, fontMetrics.getHeight());
  }

  /**
   * Recolors every paragraph that overlaps offset to offset+length. Each paragraph gets one style
   * up to any "//", and the slash-comment style from there to its end, newline included.
   */
  private static final void colorize
    (StyledDocument document, int offset, int length, boolean insert)
  {
    int startPos, endPos;

    endPos = offset + length;

    try
    {
      // An inserted text that ends in a line break also pulls the following line into range, so
      // that line is recolored too.
      if (insert && document.getText(offset, length).endsWith("\n"))
	++endPos;

      int lineStart, comPos, offsetToCom;
      String lineString;
      Element element;
      while (offset < endPos)
      {
	element = document.getParagraphElement(offset);
	startPos = element.getStartOffset();
	// At the document's end the paragraph lookup no longer moves offset forward, and this exit
	// keeps the loop from spinning.
	if (offset == element.getEndOffset())
	  break;
	offset = element.getEndOffset();
	lineStart = startPos;
	length = offset - lineStart;

	// The paragraph that starts at offset 0 takes the error style, whatever it holds.
	if (startPos == 0)
	  document.setCharacterAttributes(lineStart, length, errorStyle, false);
	else
	{
	  lineString = document.getText(lineStart, length);
	  // For "MOV A //x\n" (length 10), comPos is 6 and offsetToCom is 4, so six characters get the
	  // line style and the last four get the slash-comment style.
	  comPos = lineString.indexOf("//");
	  // A line opening with "//" is all slash comment: offsetToCom spans the whole line, and the
	  // final step starts at comPos 0.
	  if (comPos == 0)
	    offsetToCom = length;
	  else
	  {
	    if (comPos < 0)
	      offsetToCom = 0;
	    else
	      offsetToCom = length - comPos;

	    if (lineString.startsWith(";;"))
	    {
	      document.setCharacterAttributes
		(lineStart, length - offsetToCom, commentStyle, false);
	      // With no "//" in the line there is no tail to color, so the slash-comment step is
	      // skipped.
	      if (offsetToCom == 0)
		continue;
	    }
	    else if (lineString.startsWith("##"))
	    {
	      document.setCharacterAttributes
		(lineStart, length - offsetToCom, directiveStyle, false);
	      if (offsetToCom == 0)
		continue;
	    }
	    else
	    {
	      document.setCharacterAttributes
		(lineStart, length - offsetToCom, normalStyle, false);
	      if (offsetToCom == 0)
		continue;
	    }
	  }

	  document.setCharacterAttributes
	    (lineStart + comPos, offsetToCom, slashCommentStyle, false);
	}
      }
    }
    catch (BadLocationException ex)
    {
      AppUtil.warnException("TxtEditor", ex);
    }
  }

  /**
   * Adds or removes a leading ";;" at offset, which callers take from a view point at x 0. Returns
   * offset when the text changed and -1 when it did not. Blank, "//" and "##" lines are left
   * alone, and a ";;" line loses its first two characters.
   */
  private static final int toggleComment(StyledDocument document, int offset)
  {
    int caretPos = offset;
    String lineString;
    Element element;
    element = document.getParagraphElement(offset);
    int lineEnd = element.getEndOffset();

    try
    {
      lineString = document.getText(offset, lineEnd - offset);
      if (lineString.startsWith("\n"))
	caretPos = -1;
      else if (lineString.startsWith("//"))
	caretPos = -1;
      else if (lineString.startsWith("##"))
	caretPos = -1;
      else if (lineString.startsWith(";;"))
	document.remove(offset, 2);
      else
      {
	// only lines starting (after tabs) with '#' or "CMD:" get commented
	char[] chars = lineString.toCharArray();
	// Leading tabs are skipped, and the ";;" goes in at offset, before them. A line holding only
	// tabs keeps caretPos and so also gets ";;".
	for (int ii = 0; ii < chars.length; ii++)
	  if (chars[ii] == '\t')
	    ;
	  else
	  {
	    if (chars[ii] != '#'
		&& lineString.indexOf("CMD:", ii) != ii)
	      caretPos = -1;
	    break;
	  }
	if (caretPos != -1)
	  document.insertString(offset, ";;", commentStyle);
      }
    }
    catch (BadLocationException ex)
    {
      AppUtil.warnException("TxtEditor", ex);
    }
    return caretPos;
  }

  /**
   * Classifies a line for the ruler as an index into lineMarkColors. The result is 1 for ";;", 3
   * for "##" at the very start, 4 for '#' after any tabs, 2 for "CMD:" after any tabs, and 0
   * otherwise. Because "##" is tested first, only an indented "##" counts as 4.
   */
  private static int lineKind(StyledDocument document, int offset)
  {
    String lineString;
    Element element;
    element = document.getParagraphElement(offset);
    int lineEnd = element.getEndOffset();
    int kind = 0;

    try
    {
      lineString = document.getText(offset, lineEnd - offset);
      if (lineString.startsWith("\n"))
	;
      else if (lineString.startsWith("//"))
	;
      else if (lineString.startsWith("##"))
	kind = 3;
      else if (lineString.startsWith(";;"))
	kind = 1;
      else
      {
	char[] chars = lineString.toCharArray();
	for (int ii = 0; ii < chars.length; ii++)
	  if (chars[ii] == '\t')
	    ;
	  else if (chars[ii] == '#')
	  {
	    kind = 4;
	    break;
	  }
	  else if (lineString.indexOf("CMD:", ii) == ii)
	  {
	    kind = 2;
	    break;
	  }
	  else
	    break;
      }
    }
    catch (BadLocationException ex)
    {
      AppUtil.warnException("TxtEditor", ex);
    }
    return kind;
  }

  /**
   * There is one root element per paragraph, so an empty document still counts as one line.
   */
  private static final int lineCount(Document document)
  {
    Element element = document.getDefaultRootElement();
    return element.getElementCount();
  }

  /**
   * True when the character at the change offset carries input-method composed text that is not
   * yet committed.
   */
  private static final boolean isComposing(DocumentEvent event)
  {
    StyledDocument document = (StyledDocument) event.getDocument();
    AttributeSet attributes
      = document.getCharacterElement(event.getOffset()).getAttributes();
    return attributes.isDefined(StyleConstants.ComposedTextAttribute);
  }

  /**
   * Private, so panes are made only through createScrollPane, which adds the ruler that prepare
   * relies on.
   */
  private EditorPane(EmulatorControl listener)
  {
    super();

    setFont(editorFont);
    Dimension tabDimension = createTabDimension(this);

    lineHeight = tabDimension.height;
    // Preferred size is twenty tab widths, which is eighty 'w' widths, by twenty lines.
    setPreferredSize(new Dimension(tabDimension.width * 20, lineHeight * 20));

    this.listener = listener;

    ActionMap actionMap = getActionMap();
    InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
    DelegatingAction updateAction;

    // EditorPopupMenu finds this action in the action map by its Name value "Update". Ctrl+S and
    // that menu item both run the DelegatingAction built around the listener.
    String update = "update";
    updateAction = new DelegatingAction(listener);
    updateAction.putValue("Name", "Update");
    actionMap.put(update, updateAction);
    inputMap.put(KeyStroke.getKeyStroke("control S"), update);

    undoManager = new UndoManager();
    // registerKeyboardAction routes these keys back to actionPerformed, with "undo" or "redo" as
    // the action command.
    registerKeyboardAction
      (this, "undo", KeyStroke.getKeyStroke("control Z"),
       JComponent.WHEN_FOCUSED);
    registerKeyboardAction
      (this, "redo", KeyStroke.getKeyStroke("control Y"),
       JComponent.WHEN_FOCUSED);
  }


  // EmulatorControl implementation

  public final void prepare()
  {
    // Tab stops are set again here so that text loaded after construction also gets them.
    createTabDimension(this);
    StyledDocument document = getStyledDocument();

    // Colors the whole text as an insert, so a final newline extends the range. The listeners are
    // attached only afterwards, so the loaded text neither enters the undo history nor counts as a
    // modification.
    colorize(document, 0, document.getLength(), true);
    Document rawDoc = getDocument();
    rawDoc.addDocumentListener(this);
    rawDoc.addUndoableEditListener(this);
    // Only createScrollPane sets lineRuler, so prepare needs a pane made there.
    lineRuler.init(lineCount(rawDoc));
  }

  final int lineKindAtY(int y)
  {
    StyledDocument styledDoc = getStyledDocument();
    // x 0 maps to the start of the line at that height.
    int offset = viewToModel(new Point(0, y));
    return lineKind(styledDoc, offset);
  }

  public final boolean hasSelection()
  {
    int length = getSelectionEnd() - getSelectionStart();
    if (length > 0)
      return true;
    else
      return false;
  }

  public final boolean isModified()
  {
    return modified;
  }

  public final boolean canUndo()
  {
    return undoManager.canUndo();
  }

  public final boolean canRedo()
  {
    return undoManager.canRedo();
  }

  final void toggleCommentAtY(int y)
  {
    int caretPos;

    caretPos
      = toggleComment(getStyledDocument(), viewToModel(new Point(0, y)));

    // A negative result means toggleComment left the text unchanged, so the caret stays where it
    // is.
    if (caretPos >= 0)
      setCaretPosition(caretPos);
  }

  protected final EditorKit createDefaultEditorKit()
  {
    // JTextPane's constructor calls this before the subclass constructor body runs, while
    // editorKit is still null, so the kit is made lazily on the first call.
    if (editorKit == null)
      editorKit = new CustomEditorKit();
    return editorKit;
  }

  public final void write(Writer writer)
    throws IOException
  {
    // Saving clears modified, which disables the popup's Update item until the next edit.
    super.write(writer);
    modified = false;
  }


  // ActionListener implementation

  public final void actionPerformed(ActionEvent event)
  {
    String actionName = event.getActionCommand();

    if (actionName.equals("undo"))
    {
      if (undoManager.canUndo())
	undoManager.undo();
    }
    else
      if (actionName.equals("redo"))
      {
	if (undoManager.canRedo())
	  undoManager.redo();
      }
  }


  // DocumentListener implementation

  public final void insertUpdate(DocumentEvent event)
  {
    // An edit made while text is being composed is skipped. The first insert after composing ends
    // clears the flag and is handled normally.
    if (isComposing(event))
    {
      composing = true;
      return;
    }
    else
      if (composing)
	composing = false;

    // colorize changes attributes, which a document does not allow from inside its own listener
    // call. The change therefore goes to ValueTask, with property 0 marking an insert, and returns
    // through setProperty.
    ValueTask.postLater(this, 0, event);
  }

  public final void removeUpdate(DocumentEvent event)
  {
    if (isComposing(event))
    {
      composing = true;
      return;
    }
    else
      if (composing)
      {
	composing = false;
	return;
      }

    ValueTask.postLater(this, 1, event);
  }

  public final void changedUpdate(DocumentEvent event)
  {
  }


  // UndoableEditListener implementation

  public final void undoableEditHappened(UndoableEditEvent event)
  {
    // recoloring is no edit of the text: undo and redo pass over it
    if (!(event.getEdit() instanceof DocumentEvent)
	|| ((DocumentEvent) event.getEdit()).getType() != DocumentEvent.EventType.CHANGE)
      undoManager.addEdit(event.getEdit());
  }


  // Applies a queued document change (0 = insert, 1 = remove)

  public final void setProperty(int property, Object value)
  {
    DocumentEvent event = (DocumentEvent) value;
    boolean isInsert = (property == 0);
    // The event's offset and length give the range to recolor; isInsert lets colorize widen that
    // range past a trailing newline.
    colorize
      ((StyledDocument) event.getDocument(), event.getOffset(),
       event.getLength(), isInsert);
    listener.begin();
    // The ruler is resized on every change, since lines may have been added or removed.
    lineRuler.init(lineCount(getDocument()));
    modified = true;
  }
}
