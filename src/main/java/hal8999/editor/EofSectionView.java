/*
 * Stacks the document's paragraphs vertically and, after the standard painting, draws an [EOF]
 * marker in the editor line color at the screen position of the section's end offset.
 */
package hal8999.editor;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;

final class EofSectionView extends BoxView {
	EofSectionView(Element element) {
		super(element, Y_AXIS);
	}

	public final void paint(Graphics graphics, Shape allocation) {
		super.paint(graphics, allocation);
		// Draws an end-of-file marker after the last character of the document
		try {
			Rectangle bounds = this.modelToView(this.getEndOffset(), allocation, Position.Bias.Backward).getBounds();
			FontMetrics fontMetrics = graphics.getFontMetrics();
			graphics.setColor(EditorPane.lineColor);
			// The baseline is the bottom of the end position's box minus the font descent, so the
			// marker sits on that text line.
			graphics.drawString("[EOF]", bounds.x, bounds.y + bounds.height - fontMetrics.getDescent());
		} catch (BadLocationException e) {
			AppUtil.warnException("TxtEditor", e);
		}

	}
}
