/*
 * Paints a run of document text as a normal label view, first drawing two extras underneath. Each
 * non-tab character gets a shadow one pixel to the right, unless the foreground is the editor's
 * green. Each tab gets a small arrow head. Positions come from modelToView, so both extras follow
 * the base text layout.
 */
package hal8999.editor;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Position;

final class ContentLabelView extends LabelView {
	ContentLabelView(Element element) {
		super(element);
	}

	public final void paint(Graphics graphics, Shape allocation) {
		try {
			int startOffset = this.getStartOffset();
			char[] chars = this.getText(startOffset, this.getEndOffset()).toString().toCharArray();

			for (int index = 0; index < chars.length; ++index) {
				if (chars[index] != '\t') {
					if (!this.getForeground().equals(EditorPane.greenColor)) {
						FontMetrics fontMetrics = this.getFontMetrics();
						Rectangle charBounds = this.modelToView(startOffset + index, allocation, Position.Bias.Backward).getBounds();
						graphics.setColor(EditorPane.textShadowColor);
						graphics.drawChars(chars, index, 1, charBounds.x + 1, charBounds.y + fontMetrics.getAscent());
					}
				} else {
					// Tabs are shown as a small arrow head
					Rectangle tabBounds = this.modelToView(startOffset + index, allocation, Position.Bias.Forward).getBounds();
					graphics.setColor(EditorPane.tabMarkColor);
					int midY;
					int tabX = tabBounds.x + 2;
					midY = tabBounds.y + (tabBounds.height >>> 1);
					graphics.drawLine(tabX, midY - 2, tabX + 2, midY);
					graphics.drawLine(tabX + 2, midY, tabX, midY + 2);
				}
			}
		} catch (BadLocationException e) {
			AppUtil.warnException("TxtEditor", e);
		}

		// The normal text is painted last, so it lands on top of the shadows and tab marks.
		super.paint(graphics, allocation);
	}
}
