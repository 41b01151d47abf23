/*
 * Picks a view for each element by its name. The names content, paragraph and section get this
 * package's custom views, while component and icon get the standard Swing views.
 */
package hal8999.editor;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

final class EditorViewFactory implements ViewFactory {
	public final View create(Element element) {
		String name;
		if ((name = element.getName()) != null) {
			if (name.equals("content")) {
				return new ContentLabelView(element);
			}

			if (name.equals("paragraph")) {
				return new UnwrappedParagraphView(element);
			}

			if (name.equals("section")) {
				return new EofSectionView(element);
			}

			if (name.equals("component")) {
				return new ComponentView(element);
			}

			if (name.equals("icon")) {
				return new IconView(element);
			}
		}

		// Unnamed or unrecognised elements fall back to a content label view.
		return new ContentLabelView(element);
	}
}
