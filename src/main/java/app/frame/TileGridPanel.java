/*
 * Draws a set of cells, each showing a tile from one of two sheets, over a background with
 * coloured fill rectangles, into an off-screen buffer. A cell's value picks its tile: the low
 * nibble gives the column and the high nibble the row, shifted right by normalOffset or
 * selectedOffset. The public image, size, cell and colour fields must be filled before configure,
 * which creates the buffer; until then paintComponent draws the base straight to the screen.
 * restart, setMode and isRunning draw into the buffer and repaint at once, and shownValues records
 * what each cell shows.
 */
package app.frame;

import hal8999.device.EmulatorControl;
import hal8999.editor.OptionList;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public abstract class TileGridPanel
    extends JPanel
    implements EmulatorControl {

    public static final OptionList createDriveModel() {
        return new OptionList( new String[] {
            "Static Drive",
            "Dynamic Drive (A)",
            "Dynamic Drive (B)"
        }, 0);
    }

    /**
     * Two tile sheets, chosen by the flipped state
     */
    public BufferedImage[] frames;
    public BufferedImage frame;
    public int tileWidth, tileHeight;

    public BufferedImage background;
    public int width, height ;
    /**
     * destX1 through destY2 give each cell's target rectangle and are indexed like cellValues;
     * each fillRects entry is x, y, width and height, painted in the colour for the current flip
     * state.
     */
    public int[] destX1, destY1, destX2, destY2, fillRects[];
    public Color colors[];

    /**
     * difference between normal and selected cell
     */
    public int shiftOffset;
    private int normalOffset, selectedOffset;
    private int normalShift, selectedShift;

    public boolean flipped;
    public int cellCount;
    private int[] cellValues;
    /**
     * Records what each cell last showed, as its value shifted by the normal or selected shift, so
     * that setMode can skip cells that already match.
     */
    public int[] shownValues;

    /**
     * Off-screen buffer
     */
    private BufferedImage buffer;

    /**
     * Builds the 16x16 tile pattern, a plain copy on the left half
     * and a copy using the second row of bit overlays on the right half.
     */
    public final void fillPattern(BufferedImage background, Image pattern, int shiftY) {
        Graphics g = background.getGraphics();

        int bx = 0, by = 0;
        int gy = tileHeight;
        int w = tileWidth << 4;
        int h = tileHeight << 4;

        int count = 0;
        for (int y=0; y<h; y+=tileHeight) {
            for (int x=0; x<w; x+=tileWidth) {

                int dx = w + x;
                // Both halves start from the base tile in column 0 of the pattern at row shiftY;
                // the right half begins 16 tiles to the right, and tile number count equals row *
                // 16 + column.
                g.drawImage(pattern, x,  y, x  + tileWidth, y + tileHeight, bx, shiftY, bx + tileWidth, shiftY + tileHeight, null);
                g.drawImage(pattern, dx, y, dx + tileWidth, y + tileHeight, bx, shiftY, bx + tileWidth, shiftY + tileHeight, null);

                for (int bit=0; bit<8; bit++) {
                    // Each set bit of the tile number overlays pattern column bit + 1, taken from
                    // row 0 on the left and row 1 on the right; for example, tile 5 (bits 0 and 2)
                    // gets columns 1 and 3.
                    if (((count >>> bit) & 1) != 0) {
                        int cx = tileWidth * (bit + 1);
                        g.drawImage(pattern, x,  y, x  + tileWidth, y + tileHeight, cx, by, cx + tileWidth, by + tileHeight, null);
                        g.drawImage(pattern, dx, y, dx + tileWidth, y + tileHeight, cx, gy, cx + tileWidth, gy + tileHeight, null);
                    }
                }
                count++;
            }
        }
        g.dispose();
    }

    /**
     * Draws from the off-screen buffer once one exists.
     */
    protected void paintComponent(Graphics g) {
        if (buffer == null) {
            drawBase(g);
        }
        else {
            g.drawImage(buffer, 0, 0, width, height, 0, 0, width, height, null);
        }
    }

    public final boolean isRunning() {
        // Each call flips between the two sheets and fill colours, redraws the base and every cell
        // in its normal look into the buffer, and returns the new state; before configure, only
        // the flag, the sheet and the screen change.
        flipped = !flipped;
        frame = frames[flipped ? 1 : 0];
        if (buffer != null) {
            Graphics g = buffer.getGraphics();
            g.drawImage(background, 0, 0, null);
            g.setColor(colors[flipped ? 1 : 0]);
            for (int i=0; i<fillRects.length; i++) {
                int[] rect = fillRects[i];
                g.fillRect(rect[0], rect[1], rect[2], rect[3]);
            }
            for (int i=0; i<cellCount; i++) {
                int value = cellValues[i];
                int sx = normalOffset + (value & 0xf) * tileWidth;
                int sy = (value >>> 4) * tileHeight;
                g.drawImage(frame, destX1[i], destY1[i], destX2[i], destY2[i], sx, sy, sx + tileWidth, sy + tileHeight, null);
                shownValues[i] = value << normalShift;
            }
            g.dispose();
        }
        paintImmediately(0, 0, width, height);
        return flipped;
    }

    /**
     * Sets how normal and selected cells are drawn: mode 1 draws the selected cell from
     * shiftOffset with shift 3, mode 2 swaps the roles, and any other mode makes both the same.
     * The mode is returned unchanged.
     */
    public final int getRegister(int mode) {
        switch (mode) {
            case 1:
                normalOffset = 0;
                selectedOffset = shiftOffset;
                normalShift = 0;
                // Different shifts record the same value differently; for example, 0x12 is 0x12
                // when normal and 0x90 when selected, so a change of selection shows up as a
                // mismatch in shownValues.
                selectedShift = 3;
                break;
            case 2:
                normalOffset = shiftOffset;
                selectedOffset = 0;
                normalShift = 3;
                selectedShift = 0;
                break;
            default:
                normalOffset = 0;
                selectedOffset = 0;
                normalShift = 0;
                selectedShift = 0;
                break;
        }
        return mode;
    }

    public final int configure(int[] cellValues) {
        this.cellValues = cellValues;
        // A plain RGB image is used while the panel has no graphics configuration, otherwise one
        // compatible with its screen; restart, setMode and exit need this buffer to exist.
        buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        if (getGraphicsConfiguration() != null) buffer = getGraphicsConfiguration().createCompatibleImage(width, height);
        Graphics g = buffer.getGraphics();
        drawBase(g);
        g.dispose();
        return 320;
    }

    public final void exit() {
        frames[0].flush();
        frames[1].flush();
        background.flush();
        buffer.flush();
    }

    public final void restart() {
        Graphics g = buffer.getGraphics();
        for (int i=0; i<cellCount; i++) {
            int value = cellValues[i];
            int sx = normalOffset + (value & 0xf) * tileWidth;
            int sy = (value >>> 4) * tileHeight;
            g.drawImage(frame, destX1[i], destY1[i], destX2[i], destY2[i], sx, sy, sx + tileWidth, sy + tileHeight, null);
            shownValues[i] = value << normalShift;
        }
        g.dispose();
        paintImmediately(0, 0, width, height);
    }

    /**
     * Redraws only the cells whose shown state differs,
     * the cell at index drawn as selected.
     */
    public final void setMode(int index) {
        int last = cellCount - 1;
        // Returns at once when every cell already matches the shownValues entry for its role, with
        // the cell at index counting as selected.
        for (int i=0; i<cellCount && cellValues[i] << (i == index ? selectedShift : normalShift) == shownValues[i]; i++) {
            if (i == last) {
                return;
            }
        }
        Graphics g = buffer.getGraphics();
        for (int i=0; i<cellCount; i++) {
            int value = cellValues[i];
            int sx;
            if (i == index) {
                if (value << selectedShift == shownValues[i]) {
                    continue;
                }
                sx = selectedOffset + (value & 0xf) * tileWidth;
                shownValues[i] = value << selectedShift;
            }
            else {
                if (value << normalShift == shownValues[i]) {
                    continue;
                }
                sx = normalOffset + (value & 0xf) * tileWidth;
                shownValues[i] = value << normalShift;
            }
            int sy = (value >>> 4) * tileHeight;
            g.drawImage(frame, destX1[i], destY1[i], destX2[i], destY2[i], sx, sy, sx + tileWidth, sy + tileHeight, null);
        }
        g.dispose();
        paintImmediately(0, 0, width, height);
    }

    private void drawBase(Graphics g) {
        g.drawImage(background, 0, 0, null);
        g.setColor(colors[flipped ? 1 : 0]);
        for (int i=0; i<fillRects.length; i++) {
            int[] rect = fillRects[i];
            g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        }
        for (int i=0; i<cellCount; i++) {
            // Every cell starts as the tile at the sheet's top-left corner and is recorded as 0,
            // which is the shown value of a zero cell in either role.
            g.drawImage(frame, destX1[i], destY1[i], destX2[i], destY2[i], 0, 0, tileWidth, tileHeight, null);
            shownValues[i] = 0;
        }
    }

    public final void suspend() {
        restart();
    }

    public final void repaintNow() {
        paintImmediately(0, 0, width, height);
    }
}
