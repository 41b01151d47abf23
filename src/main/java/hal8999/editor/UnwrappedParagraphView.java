/*
 * Paragraph view that keeps every line at its full width instead of wrapping it.
 */
package hal8999.editor;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;

final class UnwrappedParagraphView extends ParagraphView {
	UnwrappedParagraphView(Element element) {
		super(element);
	}

	protected final SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements requirements) {
		SizeRequirements result = super.calculateMinorAxisRequirements(axis, requirements);
		// Raising the minimum to the preferred width stops layout from narrowing the paragraph
		// below its longest line.
		result.minimum = result.preferred;
		return result;
	}

	// Lines are never wrapped
	public final int getFlowSpan(int index) {
		return Integer.MAX_VALUE;
	}
}
