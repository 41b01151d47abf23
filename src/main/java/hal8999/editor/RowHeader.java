package hal8999.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/*
 * Row header of the hex view: the address of each row of 16 bytes.
 */
final class RowHeader
    extends JComponent {

    Color colors[];

    private int rowCount;
    private int offset;

    RowHeader(int rows, int offset, Color colors[]) {
	this.colors = colors;
	setFont(HexEditor.dialogFont);
	setRowCount(rows, offset);
    }

    /*
     * The first row starts at the 16-byte boundary at or below offset.
     */
    final void setRowCount(int rows, int offset) {
	rowCount = rows;
	this.offset = offset & ~15;
	setPreferredSize(new Dimension(36, 16 * rows));
	revalidate();
	repaint();
    }

    protected final void paintComponent(Graphics g) {
	Rectangle clip = g.getClipBounds();
	g.setColor(colors[8]);
	g.fillRect(clip.x, clip.y, clip.width, clip.height);
	g.setColor(colors[12]);
	int first = clip.y / 16;
	int last = Math.min((clip.y + clip.height) / 16 + 1, rowCount);
	for (int row = first; row < last; row++) {
	    g.drawString(AppUtil.toHexBytes(offset + (row << 4) & 0xffff, 2), 2, (row << 4) + 11);
	}
    }
}
