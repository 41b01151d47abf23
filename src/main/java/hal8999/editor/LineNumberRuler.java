/*
 * Row header beside an EditorPane that prints 1-based line numbers and marks each one by the kind
 * of line it faces. init runs on creation and after every edit, and it sets the ruler's height
 * from the line count and the pane's insets. paintComponent draws only the rows inside the clip,
 * asking the pane for each row's kind. A mouse press toggles the ";;" comment of the line at that
 * height.
 */
package hal8999.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

final class LineNumberRuler
  extends JPanel
  implements MouseListener
{
  private EditorPane editor;
  private int lineHeight, topInset, bottomInset, leftInset, rightInset,
	      descent, charWidth;

  LineNumberRuler(EditorPane editor, int lineCount, int lineHeight)
  {
    super();
    this.editor = editor;
    this.lineHeight = lineHeight;
    addMouseListener(this);
    init(lineCount);
  }

  /**
   * Width is four 'w' widths plus the pane's left and right insets, room for four-digit numbers.
   * Height is lineCount rows plus the top and bottom insets; for example 100 lines of 17 pixels
   * with 3-pixel insets give 3 + 1700 + 3.
   */
  final void init(int lineCount)
  {
    Insets insets = editor.getInsets();
    getInsets();
    topInset = insets.top;
    bottomInset = insets.bottom;
    leftInset = insets.left;
    rightInset = insets.right;
    FontMetrics fontMetrics = getFontMetrics(EditorPane.editorFont);
    descent = fontMetrics.getDescent();
    charWidth = fontMetrics.charWidth('w');
    setPreferredSize
      (new Dimension
	 (leftInset + (charWidth << 2) + rightInset,
	  topInset + lineCount * lineHeight + bottomInset));
    setSize(getPreferredSize());
    repaint();
  }

  // MouseListener implementation

  public final void mouseClicked(MouseEvent event)
  {
  }

  public final void mousePressed(MouseEvent event)
  {
    editor.toggleCommentAtY(event.getY());
  }

  public final void mouseReleased(MouseEvent event)
  {
  }

  public final void mouseEntered(MouseEvent event)
  {
  }

  public final void mouseExited(MouseEvent event)
  {
  }

  // JPanel implementation

  protected final void paintComponent(Graphics graphics)
  {
    super.paintComponent(graphics);

    Rectangle clipBounds = graphics.getClipBounds();
    int topLine = clipBounds.y / lineHeight;
    if (topLine == 0)
      topLine = 1;
    int bottomLine = (clipBounds.y + clipBounds.height) / lineHeight + 2;
    graphics.setFont(EditorPane.editorFont);
    Insets insets = getInsets();
    int x = leftInset - insets.left;
    // y is the baseline of line topLine: line n sits in the row ending at n times lineHeight,
    // raised by the descent. rectY is the top of that row's mark box.
    int y = topInset - insets.top + topLine * lineHeight - descent;
    int rectY = y - lineHeight + descent + 1;
    int kind;
    Color colors[];
    String numString;
    for (int ii = topLine; ii <= bottomLine; ii++)
    {
      // As row header and view, the ruler and the text share vertical coordinates, so the same y
      // finds the line in the pane.
      kind = editor.lineKindAtY(y);
      colors = EditorPane.lineMarkColors[kind];
      if (colors != null)
      {
	if (colors[0] != null)
	{
	  graphics.setColor(colors[0]);
	  graphics.fillRect
	    (x, rectY, (charWidth << 2) + 1, lineHeight - 3);
	}
	if (colors[1] != null)
	{
	  graphics.setColor(colors[1]);
	  graphics.drawRect(x, rectY, charWidth << 2, lineHeight - 4);
	}
	if (colors[2] != null)
	  graphics.setColor(colors[2]);
	else
	  graphics.setColor(EditorPane.defaultMarkColor);
      }
      else
	graphics.setColor(EditorPane.defaultMarkColor);
      numString = new StringBuffer().append(ii).toString();
      graphics.drawString
	(numString, x + (4 - numString.length()) * charWidth, y);
      y += lineHeight;
      rectY += lineHeight;
    }
  }
}
