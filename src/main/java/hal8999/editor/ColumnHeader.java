package hal8999.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/*
 * Column header of the hex view: "+0" to "+F" over the hex columns and "0" to "F" over the
 * character columns.
 */
final class ColumnHeader
    extends JComponent {

    private Color colors[];

    ColumnHeader(Color colors[]) {
	this.colors = colors;
	setFont(HexEditor.dialogFont);
	setPreferredSize(new Dimension(436, 14));
    }

    protected final void paintComponent(Graphics g) {
	g.setColor(colors[8]);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(colors[12]);
	for (int n = 0; n < 16; n++) {
	    g.drawChars(HexEditor.hexDigits, 16, 1, HexEditor.colX[n] + 2, 11);
	    g.drawChars(HexEditor.hexDigits, n, 1, HexEditor.colX[n] + 2 + 7, 11);
	    g.drawChars(HexEditor.hexDigits, n, 1, HexEditor.colX[16 | n] + 1, 11);
	}
    }
}
