/*
 * Styled editor kit that hands Swing an EditorViewFactory, so documents render with this package's
 * custom views.
 */
package hal8999.editor;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

final class CustomEditorKit extends StyledEditorKit {
	private ViewFactory viewFactory = new EditorViewFactory();

	public final ViewFactory getViewFactory() {
		return this.viewFactory;
	}
}
