/*
 * Shows a byte array as a scrollable hex dump and lets the user edit, select, copy, paste, search,
 * replace and revert bytes. Each row holds sixteen bytes, once as hex columns and once as
 * character columns. Every byte sits in a grid cell numbered byte index plus startCol, the low
 * nibble of the base address. The caret (position) and the moving selection end (anchor) are kept
 * as such cell numbers, with bit 0x10000 marking the character column. Edits write into the shared
 * data array and report the changed span through editListener.setRegion. The original array is the
 * baseline that painting compares against to highlight changes, and that restore copies back.
 */
package hal8999.editor;

import hal8999.device.EmulatorControl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.UIManager;

/**
 * 16進ダンプエディタ
 */
public final class HexEditor extends JPanel
        implements ActionListener, FocusListener, KeyListener,
        MouseListener, MouseMotionListener, Scrollable {
    /**
     * Glyph table for painting: a value from 0 to 15 indexes its hex digit, so a byte is drawn as
     * hexDigits[code >>> 4] then hexDigits[code & 15].
     */
    static final char hexDigits[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', '+'};
    /**
     * Left pixel edge of each column. Indexes 0–15 are the hex columns and 16–31 the character
     * columns; the static block fills both.
     */
    static final int colX[] = new int[32];
    private static final int colWidth[] = new int[32];
    static final Font dialogFont;
    static final Font dialogFontAlias;
    private static Font paintFont;
    /**
     * Current byte values, one int per byte in 0–255, shared with the caller and edited in place.
     */
    private int data[];
    /**
     * Baseline of the same length as data. A byte that differs from it is painted as changed and
     * shown in the tooltip, restore copies it back, and backup overwrites it with data.
     */
    private int original[];
    /**
     * Address of data[0]; only its low nibble affects layout, the rest is used for displayed
     * addresses and Alt-digit jumps.
     */
    private int offset;
    /**
     * Grid column of data[0]. Example: offset 0x1234 gives startCol 4, so data[0] is drawn under
     * column 4 of row 0 and cells 0–3 stay empty.
     */
    private int startCol;
    private int rowCount;
    private Color colors[];
    private char asciiChars[];
    private ColumnHeader columnHeader;
    private RowHeader rowHeader;
    /**
     * Byte index being edited. The code keeps it at one end of the inclusive range
     * selStart..selEnd, and equal to both when nothing is selected.
     */
    private int cursor;
    private int selStart;
    private int selEnd;
    // cell index of the caret; bit 0x10000 is set while the caret is in the character column
    private int position;
    /**
     * Cell number, with the same column bit as position, of the selection end that shift-moves and
     * drags extend. markDirty and the repaint helpers read it together with position.
     */
    private int anchor;
    private String charSet;
    /**
     * True when the next hex digit goes into the low four bits of data[cursor]; any byte-wise move
     * resets it.
     */
    private boolean lowNibble;
    private EmulatorControl editListener;
    /**
     * Row span covered by position..anchor just before a move, recorded by markDirty so that
     * repaintRow can also clear the old highlight.
     */
    private int dirtyStartRow;
    private int dirtyEndRow;

    /**
     * Wraps a new editor in a scroll pane with its row header, column header and two filler
     * corners, and returns the pane. The caller reaches the editor only through the pane.
     */
    public final static JScrollPane createPane(int data[], int original[], int offset, char asciiChars[], String set, EmulatorControl editListener) {
        HexEditor editor = new HexEditor(data, original, offset, asciiChars, set, editListener);
        RowHeader rh = editor.rowHeader;
        JScrollPane pane = new JScrollPane(editor, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setRowHeaderView(rh);
        pane.setColumnHeaderView(editor.columnHeader);
        JLabel corner = new JLabel(

                "addr",

                JLabel.CENTER);
        corner.setFont(HexEditor.dialogFont);
        // The corner label takes header foreground (index 12) and header background (index 8) from
        // the row header's colors.
        corner.setForeground(rh.colors[12]);
        corner.setBackground(rh.colors[8]);
        corner.setPreferredSize(new Dimension(36, 14));
        corner.setSize(rh.getPreferredSize());
        pane.setCorner("UPPER_LEFT_CORNER", corner);
        JPanel corner2 = new JPanel();
        corner2.setBackground(editor.colors[8]);
        pane.setCorner("UPPER_RIGHT_CORNER", corner2);
        return pane;
    }

    /**
     * Sizes the panel from the data, builds the 14-entry color table and the two header
     * components, and binds clipboard, selection, backup, restore and search actions to keys. The
     * caret starts on the first data cell in the hex column.
     */
    private HexEditor(int data[], int original[], int offset, char asciiChars[], String set, EmulatorControl editListener) {
        this.data = data;
        this.original = original;
        this.offset = offset;
        this.startCol = offset & 15;
        this.asciiChars = asciiChars;
        this.editListener = editListener;
        // >>> binds looser than +, so this is (length + 15 + startCol) / 16 rounded down. Example:
        // 20 bytes with startCol 4 give 39 >>> 4 = 2 rows.
        rowCount = data.length + 15 + startCol >>> 4;
        // Width 436 is the right edge of the last character column (292 + 15 * 9 + 9); each row is
        // 16 pixels high.
        setPreferredSize(new Dimension(436, 16 * rowCount));
        setSize(getPreferredSize());
        selStart = selEnd = cursor = 0;
        selEnd = 0;
        selStart = 0;
        position = anchor = startCol;
        // Color slots come in pairs: even entries serve one 256-byte block and the odd entry, a
        // brightness-shifted copy, serves the next. 0/1 are normal background, 2/3 changed bytes,
        // 4/5 selection, 6/7 changed bytes inside the selection, 8/9 header background. 10 is
        // text, 11 selected text, 12 header text and 13 the caret.
        colors = new Color[14];
        colors[0] = UIManager.getColor("TextField.background");
        if (colors[0] == null) {
            System.out.println("TextField.background");
        }
        if (colors[0] == null) {
            colors[0] = getBackground();
        }

        colors[1] = SwingUtil.shiftBrightness(colors[0]);

        colors[4] = UIManager.getColor("TextField.selectionBackground");
        if (colors[4] == null) {
            colors[4] = UIManager.getColor("Tree.selectionBackground");
        }
        if (colors[4] == null) {
            colors[4] = getForeground();
        }

        colors[5] = SwingUtil.shiftBrightness(colors[4]);

        colors[2] = SwingUtil.highlightColor;
        colors[3] = SwingUtil.shiftBrightness(colors[2]);

        colors[6] = SwingUtil.shiftBrightness(colors[5]);

        colors[7] = SwingUtil.shiftBrightness(colors[6]);

        colors[8] = UIManager.getColor("TableHeader.background");
        if (colors[8] == null) {
            colors[8] = getBackground();
        }

        colors[9] = SwingUtil.shiftBrightness(colors[8]);

        colors[10] = UIManager.getColor("TextField.foreground");
        if (colors[10] == null) {
            colors[10] = getForeground();
        }

        colors[11] = UIManager.getColor("TextField.selectionForeground");
        if (colors[11] == null) {
            colors[11] = UIManager.getColor("Tree.selectionForeground");
        }
        if (colors[11] == null) {
            colors[11] = getBackground();
        }

        colors[12] = UIManager.getColor("TableHeader.foreground");
        if (colors[12] == null) {
            colors[12] = getForeground();
        }

        colors[13] = Color.red;
        // Picks the caret color: the first of text (10) or selected text (11) that is not similar
        // to any of the background slots 0–7. If both clash, colors[13] stays red.
        for (int j = 10; j <= 11; j++) {
            boolean safeFlag = true;
            for (int i = 0; i < 8; i++) {
                if (!SwingUtil.isSimilarColor(colors[j], colors[i])) {
                    continue;
                }
                safeFlag = false;
                break;
            }

            if (!safeFlag) {
                continue;
            }
            colors[13] = colors[j];
            break;
        }

        columnHeader = new ColumnHeader(colors);
        rowHeader = new RowHeader(rowCount, offset, colors);
        charSet = set;
        // Copy, paste and select-all are bound only while this panel has focus.
        ActionMap am = getActionMap();
        InputMap im = getInputMap(WHEN_FOCUSED);
        String key = "copy";
        Action a = new CopyAction(this);
        a.putValue("Name", "Copy");
        am.put(key, a);
        im.put(KeyStroke.getKeyStroke("control C"), key);
        im.put(KeyStroke.getKeyStroke("COPY"), key);
        im.put(KeyStroke.getKeyStroke("control INSERT"), key);
        key = "paste";
        a = new PasteAction(this);
        a.putValue("Name", "Paste");
        am.put(key, a);
        im.put(KeyStroke.getKeyStroke("control V"), key);
        im.put(KeyStroke.getKeyStroke("PASTE"), key);
        im.put(KeyStroke.getKeyStroke("shift INSERT"), key);
        key = "selectAll";
        a = new SelectAllAction(this);
        a.putValue("Name", "Select All");
        am.put(key, a);
        im.put(KeyStroke.getKeyStroke("control A"), key);
        im.put(KeyStroke.getKeyStroke("control SLASH"), key);
        // Backup, restore and search use the window-wide input map, so F5, Delete, Backspace and
        // F3 act even when another component in the window holds focus.
        im = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        key = "backup";
        a = new BackupAction(this);
        a.putValue("Name", "Backup");
        am.put(key, a);
        im.put(KeyStroke.getKeyStroke("F5"), key);
        key = "restore";
        a = new RestoreAction(this, false);
        a.putValue("Name", "Restore");
        am.put(key, a);
        im.put(KeyStroke.getKeyStroke("DELETE"), key);
        im.put(KeyStroke.getKeyStroke("shift DELETE"), key);
        // Backspace uses a second restore action constructed with true, which makes restore step
        // the caret back instead of forward.
        key = "restore_bs";
        am.put(key, new RestoreAction(this, true));
        im.put(KeyStroke.getKeyStroke("BACK_SPACE"), key);
        im.put(KeyStroke.getKeyStroke("shift BACK_SPACE"), key);
        key = "search";
        am.put(key, new SearchAction(this));
        im.put(KeyStroke.getKeyStroke("F3"), key);
        im.put(KeyStroke.getKeyStroke("shift F3"), key);
        setAutoscrolls(true);
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        addFocusListener(this);
        setToolTipText("");
    }

    /**
     * Points the editor at new arrays and recomputes row count, size and row-header addresses.
     * Cursor, selection and position keep their old values, so they must still index inside the
     * new data before the next paint or edit.
     */
    public final void setData(int data[], int original[], int offset) {
        this.data = data;
        this.original = original;
        this.offset = offset;
        startCol = offset & 15;
        rowCount = data.length + 15 + startCol >>> 4;
        setPreferredSize(new Dimension(436, 16 * rowCount));
        setSize(getPreferredSize());
        rowHeader.setRowCount(rowCount, offset);
    }

    public final void init() {
        repaint();
    }

    /**
     * Makes the current bytes the new baseline. After the copy no byte differs from original, so
     * the repaint drops every changed-byte highlight.
     */
    public final void backup() {
        System.arraycopy(data, 0, original, 0, data.length);
        repaint();
    }

    /**
     * Reverts bytes to their baseline and reports each byte that actually changed. With no
     * selection it reverts only the cursor byte and then steps one byte back (Backspace) or
     * forward (Delete). With a selection it reverts every byte in selStart..selEnd, then collapses
     * onto the cursor in the hex column.
     */
    public final void restore(boolean backspace) {
        if (selEnd == selStart) {
            if (data[cursor] != original[cursor]) {
                data[cursor] = original[cursor];
                editListener.setRegion(cursor, 1);
            }
            if (backspace) {
                movePrev(true);
            } else {
                moveNext(true);
            }
        } else {
            for (int i = selStart; i <= selEnd; i++) {
                if (data[i] != original[i]) {
                    data[i] = original[i];
                    editListener.setRegion(i, 1);
                }
            }

            setPosition(cursor + startCol);
        }
    }

    /**
     * Takes a cell number that may carry the 0x10000 bit and maps it back to a byte index.
     * Example: pos 0x10005 with startCol 4 selects byte 1 in the character column. The selection
     * collapses to that byte.
     */
    public final void setPosition(int pos) {
        cursor = selEnd = selStart = (pos & 65535) - startCol;
        position = anchor = pos;
        repaint();
    }

    public final int getPosition() {
        return position;
    }

    public final Object getValue() {
        // Current byte formatted by AppUtil.toHexBytes with a width of 1.
        return AppUtil.toHexBytes(data[cursor], 1);
    }

    /**
     * Returns {{start, length}, null} for the inclusive selection. Example: selStart 4 and selEnd
     * 7 give {{4, 4}, null}.
     */
    public final int[][] getSelectionRange() {
        return (new int[][] {
                {
                        selStart, selEnd - selStart + 1
                }, null
        });
    }

    /**
     * Output depends on the column the caret is in. In hex the selected bytes are joined as hex
     * with no separators; in characters each byte value becomes the char with that code.
     */
    final void copy() {
        int start = selStart;
        int end = selEnd;
        StringBuffer work = new StringBuffer();
        if (position < 0x10000) {
            for (int n = start; n <= end; n++) {
                work.append(AppUtil.toHexBytes(data[n], 1));
            }

        } else {
            for (int n = start; n <= end; n++) {
                work.append((char) data[n]);
            }
        }
        SwingUtil.setClipboardText(work.toString());
    }

    /**
     * Writes clipboard text over the data starting at the cursor, never growing the array. In hex
     * mode separator characters are skipped, parsing stops at the first non-hex character, and
     * digits fill nibbles starting from the current lowNibble state. In character mode chars below
     * 256 are stored as their code, and higher chars as their index in charSet. Only bytes the
     * cursor has moved past count as changed.
     */
    final void paste() {
        String str = SwingUtil.getClipboardText();
        if (str == null) {
            return;
        }
        int n = 0;
        int len = str.length();
        int start = cursor;
        if (position < 0x10000) {
            for (; n < len; n++) {
                char ch = str.charAt(n);
                // The set includes the full-width ideographic space as well as ASCII blanks,
                // commas, tabs and line breaks.
                if (" ,\t\r\n　".indexOf(ch) >= 0) {
                    continue;
                }
                int v;
                // Both letter cases match, and v & 15 folds them together. Example: 'B' is found
                // at index 27, and 27 & 15 = 11.
                if ((v = "0123456789abcdef0123456789ABCDEF".indexOf(ch)) < 0) {
                    break;
                }
                // A digit on the high nibble only flips the flag; the cursor advances after the
                // low nibble. The loop stops once the last byte is complete.
                if (lowNibble) {
                    data[cursor] = data[cursor] & 240 | v & 15;
                    cursor++;
                    if (cursor >= data.length) {
                        break;
                    }
                } else {
                    data[cursor] = data[cursor] & 15 | (v & 15) << 4;
                }
                lowNibble = !lowNibble;
            }

        } else {
            for (; n < len; n++) {
                char ch = str.charAt(n);
                int v = ch;
                // Chars below 256 skip the charSet lookup, so the char code itself is stored.
                if (ch >= 256 && (v = charSet.indexOf(ch)) <= 0) {
                    break;
                }
                data[cursor] = v & 255;
                cursor++;
                if (cursor >= data.length) {
                    break;
                }
            }

        }
        int count;
        // count is the number of bytes the cursor advanced past, which is also the span reported
        // to setRegion.
        if ((count = cursor - start) == 0) {
            return;
        }
        // Records the old selection rows before they change, so repaintRow also clears them.
        markDirty();
        // a paste that fills the last byte leaves the caret on it
        cursor = selEnd = selStart = Math.min(cursor, data.length - 1);
        // Moves the caret cell by the same number of bytes the cursor moved, keeping the column
        // bit. The anchor is then collapsed onto it.
        position += cursor - start;
        anchor = position;
        editListener.setRegion(start, count);
        repaintRow(position);
    }

    /**
     * Selects every byte. The caret moves to the first data cell in the hex column, and the anchor
     * goes to the last byte's cell, startCol + length - 1.
     */
    final void selectAll() {
        selStart = 0;
        selEnd = data.length - 1;
        anchor = (position = startCol) + selEnd;
        repaint();
    }

    /**
     * Extends the selection from the cursor to the byte under a mouse point, for shift-clicks and
     * drags. Points over empty cells before the first or after the last byte are ignored. The
     * anchor is the caret cell shifted by the same byte distance, so it keeps the caret's column
     * bit.
     */
    private void selectAt(int x, int y) {
        int p = anchor;
        int row = y / 16;
        int col;
        // Finds the rightmost column whose left edge lies left of x, falling back to 0. Example: x
        // = 40 stops at column 2 (edge 36); x = 300 stops at column 16, the first character
        // column. col & 15 then gives the byte column for either block.
        for (col = colX.length - 1; col > 0 && colX[col] >= x; col--) ;
        int pos = (row << 4 | col & 15) - startCol;
        if (pos < 0 || pos >= data.length) {
            return;
        }
        int cell = pos + startCol;
        int s;
        // s is the scroll step: none if the pointer is on the anchor's own cell, one row up if it
        // is before it, one row down if after.
        if (cell == (anchor & 65535)) {
            s = 0;
        } else {
            s = cell <= (anchor & 65535) ? -16 : 16;
        }
        if (pos >= cursor) {
            selStart = cursor;
            selEnd = pos;
        } else {
            selStart = pos;
            selEnd = cursor;
        }
        anchor = position + (pos - cursor);
        repaintRange(p, anchor);
        if (s == 0) {
            return;
        }
        scrollToCursor(anchor, s);
    }

    /**
     * Moves the anchor by dir bytes and re-derives selStart..selEnd from position and anchor.
     * Moves past the start land on row 0 in the anchor's column; 0x1000F keeps the column bit and
     * low nibble. Moves past the end land on the last row in the old column, or on the last byte
     * if that column is empty. Example with startCol 0 and 100 bytes: old byte 90, dir 16 gives
     * (99 & 0xFFF0) | 10 = 106, capped to 99.
     */
    private void extendSelection(int dir) {
        int p = anchor;
        int pos;
        if ((pos = (anchor & 65535) - startCol + dir) < 0) {
            anchor &= 65551;
        } else if (pos >= data.length) {
            anchor = Math.min(data.length - 1 & 65520 | (pos - dir) & 15, data.length - 1) + startCol;
        } else {
            anchor += dir;
        }
        if (position <= anchor) {
            selStart = (position & 65535) - startCol;
            selEnd = (anchor & 65535) - startCol;
        } else {
            selStart = (anchor & 65535) - startCol;
            selEnd = (position & 65535) - startCol;
        }
        repaintRange(p, anchor);
        scrollToCursor(anchor, dir >= 0 ? 16 : -16);
    }

    /**
     * Moves the cursor by dir bytes and collapses the selection onto it; used for arrows, paging,
     * Home, End and Alt jumps. Out-of-range targets stay in the same column on the first or last
     * row. Example: cursor 3, dir -16 gives -13, and -13 & 15 = 3. With 100 bytes, cursor 80 and
     * dir 32 give 112, then (99 & 0xFFF0) | 0 = 96. The method does nothing when the clamped move
     * is zero.
     */
    private void moveCursor(int dir, boolean scroll) {
        lowNibble = false;
        int pos;
        if ((pos = cursor + dir) < 0) {
            pos &= 15;
        } else if (pos >= data.length) {
            pos = Math.min(data.length - 1 & 65520 | pos & 15, data.length - 1);
        }
        int moved;
        if ((moved = pos - cursor) == 0) {
            return;
        }
        // Must run before position changes, so the dirty rows still describe the old selection
        // that repaintRow has to clear.
        markDirty();
        cursor = selStart = selEnd = pos;
        position += moved;
        anchor = position;
        repaintRow(position);
        // Used by Alt jumps: the rectangle starts one row above the caret and is as tall as the
        // view, which scrolls that row to the top instead of just to the edge.
        if (scroll) {
            int pos2;
            if ((pos2 = position) > 16) {
                pos2 -= 16;
            }
            // >>> binds before & and & before |. This is (cell & 15) | ((cell >>> 12) & 16): bit
            // 0x10000 shifted right 12 becomes 16, selecting the character column index.
            int col = pos2 & 15 | pos2 >>> 12 & 16;
            scrollRectToVisible(new Rectangle(colX[col], (pos2 >>> 4 & 4095) << 4, colWidth[col], getVisibleRect().height));
        } else {
            scrollToCursor(position, moved >= 0 ? 16 : -16);
        }
    }

    /**
     * Steps back one byte, or one nibble when selFlag is false and the caret is in the hex column.
     * Going back from the high nibble lands on the previous byte's low nibble. On byte 0 the
     * method returns without any change or repaint.
     */
    private void movePrev(boolean selFlag) {
        if (selFlag || position >= 0x10000) {
            if ((cursor -= 1) < 0) {
                cursor = 0;
                return;
            }
            lowNibble = false;
            position--;
        } else if (lowNibble) {
            lowNibble = false;
        } else {
            if ((cursor -= 1) < 0) {
                cursor = 0;
                return;
            }
            lowNibble = true;
            position--;
        }
        markDirty();
        selEnd = selStart = cursor;
        anchor = position;
        repaintRow(position);
        scrollToCursor(position, -16);
    }

    /**
     * Steps forward one byte, or one nibble when selFlag is false in the hex column. From the high
     * nibble only the flag flips; from the low nibble the cursor moves to the next byte's high
     * nibble. On the last byte a byte step returns without change.
     */
    private void moveNext(boolean selFlag) {
        if (!selFlag && position < 0x10000) {
            if (lowNibble) {
                if ((cursor += 1) >= data.length) {
                    cursor = data.length - 1;
                    return;
                }
                lowNibble = false;
                position++;
            } else {
                lowNibble = true;
            }
        } else {
            if ((cursor += 1) >= data.length) {
                cursor = data.length - 1;
                return;
            }
            lowNibble = false;
            position++;
        }
        markDirty();
        selEnd = selStart = cursor;
        anchor = position;
        repaintRow(position);
        scrollToCursor(position, 16);
    }

    /**
     * Uses a copy of the selected bytes as the search pattern.
     */
    final void findSelection(boolean reverse) {
        int data[] = new int[selEnd - selStart + 1];
        System.arraycopy(this.data, selStart, data, 0, data.length);
        findMatch(data, reverse);
    }

    /**
     * Searches for the pattern, moves the selection to the match if there is one, and logs when
     * there is none.
     */
    public final void findMatch(int data[], boolean rev) {
        int pos;
        pos = rev ? searchBackward(data, null) : searchForward(data, null);
        if (pos == -1) {
            AppUtil.logEntry("BinEditor", "Match Data Not Found");
        }
    }

    /**
     * Finds src at or after the selection. When dest is given (replace), a selection that already
     * holds dest is skipped past, so repeated replaces move on. For a plain find, a selection that
     * already is a match starts one byte later, so repeating the find moves to the next match. On
     * success the match becomes the selection, keeping the column bit, and the union of old and
     * new selection rows is repainted.
     */
    private int searchForward(int src[], int dest[]) {
        int end = src.length - 1;
        int pos;
        if (dest != null) {
            pos = indexOfForward(dest, selStart, selEnd) == -1 ? 0 : end + 1;
            pos = indexOfForward(src, selStart + pos, data.length - 1);
        } else if (selEnd - selStart == end && indexOfForward(src, selStart, selEnd) != -1) {
            pos = indexOfForward(src, selStart + 1, data.length - 1);
        } else {
            pos = indexOfForward(src, selStart, data.length - 1);
        }
        if (pos != -1) {
            int start = selStart;
            int stop = selEnd;
            cursor = selStart = pos;
            selEnd = cursor + end;
            position = position & 65536 | selStart + startCol;
            anchor = anchor & 65536 | selEnd + startCol;
            if (selStart < start) {
                start = selStart;
            }
            if (selEnd > stop) {
                stop = selEnd;
            }
            repaintRange(start + startCol, stop + startCol);
        }
        scrollToCursor(position, 16);
        return pos;
    }

    /**
     * Returns the first index from fp at which all of src matches, with the match ending no later
     * than ep (capped to the last byte), or -1. The last allowed start is ep - (src.length - 1).
     * Example: a 3-byte pattern with fp 0 and ep 9 tries starts 0 through 7. It checks the first
     * byte first, then compares the rest.
     */
    private int indexOfForward(int src[], int fp, int ep) {
        int end = src.length - 1;
        if (ep >= data.length) {
            ep = data.length - 1;
        }
        if ((ep -= end) < fp) {
            return -1;
        }
        int ch;
        ch = src[0];
        label0: for (; fp <= ep;) {
            if (data[fp++] != ch) {
                continue;
            }
            // fp has already moved past the first byte, so pos2 begins at the second byte of the
            // candidate and the match start is fp - 1.
            int pos2 = fp;
            for (int i = 1; i <= end; i++) {
                if (data[pos2++] != src[i]) {
                    continue label0;
                }
            }

            return fp - 1;
        }

        return -1;
    }

    /**
     * Mirror of searchForward, scanning downward from selEnd for the last match ending at or
     * before it. If the selection already holds dest, or already is the match, the scan starts
     * below it so that repeats walk backwards.
     */
    private int searchBackward(int src[], int dest[]) {
        int end = src.length - 1;
        int result;
        if (dest != null) {
            result = indexOfBackward(dest, selEnd, selStart) == -1 ? 0 : end + 1;
            result = indexOfBackward(src, selEnd - result, 0);
        } else if (selEnd - selStart == end && indexOfBackward(src, selEnd, selStart) != -1) {
            result = indexOfBackward(src, selEnd - 1, 0);
        } else {
            result = indexOfBackward(src, selEnd, 0);
        }
        if (result != -1) {
            int start = selStart;
            int stop = selEnd;
            cursor = selStart = result;
            selEnd = cursor + end;
            position = position & 65536 | selStart + startCol;
            anchor = anchor & 65536 | selEnd + startCol;
            if (selStart < start) {
                start = selStart;
            }
            if (selEnd > stop) {
                stop = selEnd;
            }
            repaintRange(start + startCol, stop + startCol);
        }
        scrollToCursor(position, -16);
        return result;
    }

    /**
     * fp is the highest index the match may end at, and ep the lowest start, turned into the
     * lowest end by adding src.length - 1. The scan looks for the pattern's last byte, then
     * compares the rest backwards. Example: a 3-byte match ending at 10 leaves fp at 9 after the
     * post-decrement and returns 9 + 1 - 2 = 8.
     */
    private int indexOfBackward(int src[], int fp, int ep) {
        int end = src.length - 1;
        if (fp < (ep += end)) {
            return -1;
        }
        int ch;
        ch = src[end];
label0:
        for (; fp >= ep;) {
            if (data[fp--] != ch) {
                continue;
            }
            int pos2 = fp;
            for (int i = end - 1; i >= 0; i--) {
                if (data[pos2--] != src[i]) {
                    continue label0;
                }
            }

            return fp + 1 - end;
        }

        return -1;
    }

    /**
     * Finds the next or previous occurrence of src, starting from the selection, and overwrites it
     * with dest, which must have the same length. Each byte is logged with its address and its old
     * and new value. The found match stays selected.
     */
    public final void replace(int src[], int dest[], boolean rev) {
        if (src.length != dest.length) {
            AppUtil.warn("BinEditor", "Data length Mismatch");
            return;
        }
        int pos;
        pos = rev ? searchBackward(src, dest) : searchForward(src, dest);
        if (pos == -1) {
            AppUtil.logEntry("BinEditor", "Match Data Not Found");
            return;
        }
        int len = dest.length;
        for (int n = 0; n < len; n++) {
            AppUtil.logEntry("BinEditor", (new StringBuffer()).append("0x").append(AppUtil.toHexBytes(offset + pos + n, 2)).append("[0x").append(AppUtil.toHexBytes(data[pos + n], 1)).append("] <- 0x").append(AppUtil.toHexBytes(dest[n], 1)).toString());
            data[pos + n] = dest[n];
        }

        repaintRange(pos, pos + len);
        editListener.setRegion(pos, len);
    }

    /**
     * Replaces every non-overlapping occurrence of src from the start of the data. After each hit
     * the scan resumes just past it, so replaced bytes are never matched again. Each hit is
     * reported separately to setRegion, then the whole panel is repainted.
     */
    public final void replaceAll(int src[], int dest[]) {
        if (src.length != dest.length) {
            AppUtil.warn("BinEditor", "Data length Mismatch");
            return;
        }
        int pos = 0;
        int count = 0;
        for (; (pos = indexOfForward(src, pos, data.length - 1)) != -1; pos += src.length, count++) {
            System.arraycopy(dest, 0, data, pos, dest.length);
            editListener.setRegion(pos, dest.length);
        }
        if (count == 0) {
            AppUtil.logEntry("BinEditor", "Match Data Not Found");
        }
        repaint();
    }

    /**
     * One page is the number of whole visible rows times 16 bytes, signed by direction. Views
     * shorter than 4 rows page one row at a time.
     */
    private int pageSize(boolean up) {
        int rows = getVisibleRect().height / 16;
        if (rows < 4) {
            rows = 1;
        }
        return rows * (up ? -16 : 16);
    }

    private final static int bigStep(boolean up) {
        return up ? -4096 : 4096;
    }

    /**
     * Turns an absolute address into a byte delta for the moves. The address is clamped into
     * offset..offset+length-1, then measured from the selection end opposite the cursor, which is
     * the cursor itself when one byte is selected. Example: offset 0x2000 with Alt+3 gives 0x3000,
     * that is byte 0x1000. Alt+1 gives 0x1000 and is clamped to byte 0.
     */
    private int relativeOffset(int pos) {
        if (pos < offset) {
            pos = offset;
        } else {
            int end = (offset + data.length) - 1;
            if (pos > end) {
                pos = end;
            }
        }
        return pos - (offset + (cursor == selStart ? selEnd : selStart));
    }

    /**
     * Scrolls so the row one step beyond the caret is visible, giving a row of context in the
     * direction of travel. If both the caret row and that row lie wholly above or below the view,
     * the step is turned toward the view. If the step would leave the data, the caret cell itself
     * is used.
     */
    private void scrollToCursor(int position, int step) {
        int p = (position & 65535) - startCol;
        // pos >>> 4 & 4095 drops the column nibble and the 0x10000 flag, and << 4 turns the row
        // into its pixel y.
        int s1 = (position >>> 4 & 4095) << 4;
        int s2 = (position + step >>> 4 & 4095) << 4;
        Rectangle view = getVisibleRect();
        int end = view.y + view.height;
        if (s1 < view.y && s2 < view.y) {
            step = -16;
        } else if (s1 > end && s2 > end) {
            step = 16;
        }
        int pos;
        if ((pos = p + step) < 0 || pos >= data.length) {
            pos = position;
        } else {
            pos = position + step;
        }
        int col;
        col = pos & 15 | pos >>> 12 & 16;
        scrollRectToVisible(new Rectangle(colX[col], (pos >>> 4 & 4095) << 4, colWidth[col], 16));
    }

    public final Dimension getPreferredScrollableViewportSize() {
        return new Dimension(436, 320);
    }

    public final int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Block scrolling moves 4096 pixels, the same 256 rows that Ctrl+PageUp and Ctrl+PageDown
        // move.
        return 4096;
    }

    public final int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    public final boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public final boolean getScrollableTracksViewportWidth() {
        return false;
    }

    /**
     * Navigation keys move the caret and collapse the selection, and with Shift they extend it
     * instead. Ctrl with a page key jumps 4096 bytes. Handled keys are consumed so the scroll pane
     * does not act on them too.
     */
    public final void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        int pos = 0;
        switch (key) {
        case KeyEvent.VK_PAGE_UP:
            if (e.isShiftDown()) {
                if (e.isControlDown()) {
                    extendSelection(bigStep(true));
                } else {
                    extendSelection(pageSize(true));
                }
            } else if (e.isControlDown()) {
                moveCursor(bigStep(true), false);
            } else {
                moveCursor(pageSize(true), false);
            }
            e.consume();
            break;

        case KeyEvent.VK_PAGE_DOWN:
            if (e.isShiftDown()) {
                if (e.isControlDown()) {
                    extendSelection(bigStep(false));
                } else {
                    extendSelection(pageSize(false));
                }
            } else if (e.isControlDown()) {
                moveCursor(bigStep(false), false);
            } else {
                moveCursor(pageSize(false), false);
            }
            e.consume();
            break;

        case KeyEvent.VK_END:
            if (e.isShiftDown()) {
                // Aims the anchor at the last cell of the grid; extendSelection then clamps it
                // onto the last byte.
                extendSelection((rowCount << 4) - (anchor & 65535) - 1);
            } else {
                moveCursor(data.length - cursor - 1, false);
            }
            e.consume();
            break;

        case KeyEvent.VK_HOME:
            if (e.isShiftDown()) {
                // Aims the anchor at cell 0. When startCol is above 0 that is before data[0], so
                // extendSelection clamps it to row 0.
                extendSelection(-(anchor & 65535));
            } else {
                moveCursor(-cursor, false);
            }
            e.consume();
            break;

        case KeyEvent.VK_DOWN:
        case KeyEvent.VK_KP_DOWN:
            if (e.isShiftDown()) {
                extendSelection(16);
            } else {
                moveCursor(16, false);
            }
            e.consume();
            break;

        case KeyEvent.VK_UP:
        case KeyEvent.VK_KP_UP:
            if (e.isShiftDown()) {
                extendSelection(-16);
            } else {
                moveCursor(-16, false);
            }
            e.consume();
            break;

        case KeyEvent.VK_KP_RIGHT:
        case KeyEvent.VK_RIGHT:
            if (e.isShiftDown()) {
                extendSelection(1);
            } else {
                moveNext(true);
            }
            e.consume();
            break;

        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_KP_LEFT:
            if (e.isShiftDown()) {
                extendSelection(-1);
            } else {
                movePrev(true);
            }
            e.consume();
            break;

        // Alt + hex digit jumps to (digit * 0x1000) within the data
        case KeyEvent.VK_F:
            pos = 4096;
            // fall through

        case KeyEvent.VK_E:
            pos += 4096;
            // fall through

        case KeyEvent.VK_D:
            pos += 4096;
            // fall through

        case KeyEvent.VK_C:
            pos += 4096;
            // fall through

        case KeyEvent.VK_B:
            pos += 4096;
            // fall through

        case KeyEvent.VK_A:
            pos += 4096;
            // fall through

        case KeyEvent.VK_9:
        case KeyEvent.VK_NUMPAD9:
            pos += 4096;
            // fall through

        case KeyEvent.VK_8:
        case KeyEvent.VK_NUMPAD8:
            pos += 4096;
            // fall through

        case KeyEvent.VK_7:
        case KeyEvent.VK_NUMPAD7:
            pos += 4096;
            // fall through

        case KeyEvent.VK_6:
        case KeyEvent.VK_NUMPAD6:
            pos += 4096;
            // fall through

        case KeyEvent.VK_5:
        case KeyEvent.VK_NUMPAD5:
            pos += 4096;
            // fall through

        case KeyEvent.VK_4:
        case KeyEvent.VK_NUMPAD4:
            pos += 4096;
            // fall through

        case KeyEvent.VK_3:
        case KeyEvent.VK_NUMPAD3:
            pos += 4096;
            // fall through

        case KeyEvent.VK_2:
        case KeyEvent.VK_NUMPAD2:
            pos += 4096;
            // fall through

        case KeyEvent.VK_1:
        case KeyEvent.VK_NUMPAD1:
            pos += 4096;
            // fall through

        case KeyEvent.VK_0:
        case KeyEvent.VK_NUMPAD0:
            // Without Alt the digit keys fall to break unconsumed, so keyTyped still receives them
            // for hex entry.
            if (e.isAltDown()) {
                if (e.isShiftDown()) {
                    extendSelection(relativeOffset(pos));
                } else {
                    moveCursor(relativeOffset(pos), true);
                }
                e.consume();
            }
            break;

        default:
            break;
        }
    }

    public final void keyReleased(KeyEvent e) {
    }

    /**
     * Hex column: space steps one nibble forward, or back with Shift, and a hex digit writes the
     * current nibble, then steps forward. Two digits therefore fill one byte and move to the next.
     * Character column: the char's index in charSet becomes the byte value. Alt or Ctrl chords are
     * ignored here.
     */
    public final void keyTyped(KeyEvent e) {
        char ch = e.getKeyChar();
        int v;
        if (e.isAltDown() || e.isControlDown()) {
            return;
        }
        if (position < 0x10000) {
            if (ch == ' ') {
                if (e.isShiftDown()) {
                    movePrev(false);
                } else {
                    moveNext(false);
                }
                return;
            }
            if ((v = "0123456789abcdef0123456789ABCDEF".indexOf(ch)) == -1) {
                return;
            }
            if (lowNibble) {
                data[cursor] = data[cursor] & 240 | v & 15;
            } else {
                data[cursor] = data[cursor] & 15 | (v & 15) << 4;
            }
            editListener.setRegion(cursor, 1);
        } else {
            if ((v = charSet.indexOf(ch)) == -1) {
                return;
            }
            data[cursor] = v & 255;
            editListener.setRegion(cursor, 1);
        }
        moveNext(false);
    }

    /**
     * The "fill" command copies the cursor's byte over every selected byte and reports the whole
     * range.
     */
    public final void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("fill")) {
            int ch = data[cursor];
            int start = selStart;
            int stop = selEnd;
            int n;
            for (n = start; n <= stop; n++) {
                data[n] = ch;
            }

            editListener.setRegion(start, n - start);
            repaintRange(position, anchor);
        }
    }

    public final void mouseExited(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseReleased(MouseEvent e) {
    }

    /**
     * A plain left press puts the caret on the clicked byte and collapses the selection; Shift
     * extends it instead. Clicks on empty cells are clamped to the first or last byte. Clicking in
     * columns 16–31 sets the 0x10000 bit so typing and copying switch to characters.
     */
    public final void mousePressed(MouseEvent e) {
        int modifiers;
        requestFocus();
        if (((modifiers = e.getModifiers()) & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        if ((modifiers & InputEvent.SHIFT_MASK) > 0) {
            selectAt(e.getX(), e.getY());
            return;
        }
        int x = e.getX();
        int y = e.getY();
        lowNibble = false;
        int row = y / 16;
        int col;
        for (col = colX.length - 1; col > 0 && colX[col] >= x; col--) ;
        // Recorded before the caret moves, so repaintRow clears rows of the previous selection.
        markDirty();
        int pos = (row << 4 | col & 15) - startCol;
        if (pos >= data.length) {
            pos = data.length - 1;
        }
        if (pos < 0) {
            pos = 0;
        }
        cursor = pos;
        selStart = pos;
        selEnd = pos;
        int cell;
        if (col < 16) {
            cell = pos + startCol;
        } else {
            cell = pos + startCol | 65536;
        }
        anchor = cell;
        position = cell;
        repaintRow(anchor);
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mouseMoved(MouseEvent e) {
    }

    /**
     * Dragging with the left button extends the selection from the cursor to the byte under the
     * pointer.
     */
    public final void mouseDragged(MouseEvent e) {
        requestFocus();
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
            return;
        } else {
            selectAt(e.getX(), e.getY());
            return;
        }
    }

    /**
     * Repaints the caret row so the caret switches between full box and corner marks as focus
     * changes.
     */
    public final void focusGained(FocusEvent e) {
        repaintRange(position, position);
    }

    public final void focusLost(FocusEvent e) {
        repaintRange(position, position);
    }

    /**
     * Stores the row span from position to anchor, ignoring the column bit, as the area to repaint
     * after the next move.
     */
    private void markDirty() {
        if (position < anchor) {
            dirtyStartRow = (position & 65535) >>> 4;
            dirtyEndRow = (anchor & 65535) >>> 4;
        } else {
            dirtyStartRow = (anchor & 65535) >>> 4;
            dirtyEndRow = (position & 65535) >>> 4;
        }
    }

    /**
     * Repaints the span from the dirty rows to the caret's new row. Example: dirty rows 3–5 and a
     * new row 8 repaint rows 3–8; a new row 1 repaints rows 1–5.
     */
    private void repaintRow(int position) {
        int startRow;
        int endRow = (position & 65535) >>> 4;
        if (endRow <= dirtyStartRow) {
            startRow = endRow;
            endRow = dirtyEndRow;
        } else if (endRow >= dirtyEndRow) {
            startRow = dirtyStartRow;
        } else {
            startRow = dirtyStartRow;
            endRow = dirtyEndRow;
        }
        repaint(new Rectangle(0, startRow << 4, 436, (endRow - startRow + 1) << 4));
    }

    /**
     * Repaints whole rows from the row of caret to the row of anchor, in either order. Both
     * arguments are cell numbers, whose column bit is stripped first.
     */
    private void repaintRange(int caret, int anchor) {
        int x = caret;
        caret = x & 0xffff;
        x = caret >>> 4;
        int startRow = (x << 4);
        int x2 = anchor;
        anchor = x2 & 0xffff;
        x2 = anchor >>> 4;
        int endRow = (x2 << 4);
        if (startRow < endRow) {
            repaint(new Rectangle(0, startRow, 436, endRow - startRow + 16));
        } else {
            repaint(new Rectangle(0, endRow, 436, startRow - endRow + 16));
        }
    }

    /**
     * Tooltip for the byte under the pointer: its address, plus the original value and character
     * if the byte was changed. If the byte lies inside a selection of more than one byte, the
     * selection's address range is added.
     */
    public final String getToolTipText(MouseEvent e) {
        Point point = e.getPoint();
        int row = point.y / 16;
        int col;
        for (col = colX.length - 1; col > 0 && colX[col] >= point.x; col--) ;
        int pointer;
        if ((pointer = (row << 4 | col & 15) - (offset & 15)) < 0
                || pointer >= data.length) {
            return null;
        }
        String tip = AppUtil.toHexBytes(pointer + offset, 2);
        if (data[pointer] != original[pointer]) {
            tip = (new StringBuffer()).append(tip).append(":").append(AppUtil.toHexBytes(original[pointer], 1)).append("\"").append(asciiChars[original[pointer]]).append("\"").toString();
        }
        if (selStart == selEnd || pointer < selStart || pointer > selEnd) {
            return tip;
        } else {
            return (new StringBuffer()).append(tip).append(" [").append(AppUtil.toHexBytes(selStart + offset, 2)).append("-").append(AppUtil.toHexBytes(selEnd + offset, 2)).append("]").toString();
        }
    }

    /**
     * Draws only rows that meet the clip. Each row is first filled with its block background, then
     * each byte cell on top. Cells before data[0] or past the end are skipped, so they keep the
     * plain row color.
     */
    protected final void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int firstRow = clip.y / 16;
        int lastRow;
        // One extra row covers a clip that ends partway into a row; the bound keeps the loop
        // inside the grid.
        if ((lastRow = (clip.y + clip.height) / 16 + 1) >= rowCount) {
            lastRow = rowCount - 1;
        }
        Insets insets = getInsets();
        int insetLeft = insets.left;
        int insetTop = insets.top;
        int y2 = insetTop + (firstRow << 4);
        int pos = (firstRow << 4) - startCol;
        int address = pos + offset;
        int altFlag;
        g.setFont(paintFont);
        for (int y = firstRow; y <= lastRow; y++) {
            int code = 0;
            // rows alternate background every 256 bytes
            altFlag = address >>> 8 & 1;
            g.setColor(colors[altFlag]);
            g.fillRect(insetLeft, y2, 436, 16);
            for (int n = 0; n < 16; n++) {
                if (pos < 0 || pos >= data.length) {
                    pos++;
                    continue;
                }
                code = data[pos];
                int x;
                int x2;
                if (pos >= selStart && pos <= selEnd) {
                    x = insetLeft + colX[n];
                    x2 = insetLeft + colX[16 | n];
                    // Selected cells use slot 4/5, or 6/7 when the byte differs from the baseline;
                    // or-ing with altFlag picks the member of the pair for this 256-byte block.
                    g.setColor(colors[altFlag | (code != original[pos] ? 6 : 4)]);
                    g.fillRect(x, y2, 18, 15);
                    g.fillRect(x2, y2, 9, 15);
                    g.setColor(colors[11]);
                    g.drawChars(hexDigits, code >>> 4, 1, x + 2, y2 + 11);
                    g.drawChars(hexDigits, code & 15, 1, x + 2 + 7, y2 + 11);

                    g.drawChars(asciiChars, code, 1, x2 + 1, y2 + 11);
                    // The caret is drawn only here, inside the selected branch, since the cursor
                    // is one end of the selection. With focus it is a box around the active
                    // column, and in hex it also underlines the nibble the next digit writes.
                    // Without focus only the box corners are drawn.
                    if (pos == cursor) {
                        g.setColor(colors[13]);
                        if (position < 0x10000) {
                            if (hasFocus()) {
                                g.drawRect(x, y2 + 0, 17, 14);
                                if (lowNibble) {
                                    g.drawLine(x + 2 + 7, y2 + 12, (x + 2 + 7 + 7) - 1, y2 + 12);
                                } else {
                                    g.drawLine(x + 2, y2 + 12, (x + 2 + 7) - 1, y2 + 12);
                                }
                            } else {

                                int left = x;
                                int right = (left + 18) - 1;
                                int top = y2 + 0;
                                int bottom = y2 + 16 - 2;
                                g.drawLine(left, top, left + 3, top);
                                g.drawLine(left, top, left, top + 3);
                                g.drawLine(right - 3, top, right, top);
                                g.drawLine(right, top, right, top + 3);
                                g.drawLine(left, bottom, left + 3, bottom);
                                g.drawLine(left, bottom - 3, left, bottom);
                                g.drawLine(right - 3, bottom, right, bottom);
                                g.drawLine(right, bottom - 3, right, bottom);
                            }
                        } else if (hasFocus()) {
                            g.drawRect(x2 + 0, y2 + 0, 8, 14);
                        } else {

                            int left = x2 + 0;
                            int right = (left + 9) - 1;
                            int top = y2 + 0;
                            int bottom = y2 + 16 - 2;
                            g.drawLine(left, top, left + 2, top);
                            g.drawLine(left, top, left, top + 3);
                            g.drawLine(right - 2, top, right, top);
                            g.drawLine(right, top, right, top + 3);
                            g.drawLine(left, bottom, left + 2, bottom);
                            g.drawLine(left, bottom - 3, left, bottom);
                            g.drawLine(right - 2, bottom, right, bottom);
                            g.drawLine(right, bottom - 3, right, bottom);
                        }
                    }
                } else {
                    x = insetLeft + colX[n];
                    x2 = insetLeft + colX[16 | n];
                    // Changed bytes get the highlight on both cells. Unchanged bytes only refill
                    // the character cell, since the row fill already painted the hex area.
                    if (code != original[pos]) {
                        g.setColor(colors[altFlag | 2]);
                        g.fillRect(x, y2, 18, 15);
                        g.fillRect(x2, y2, 9, 15);
                    } else {
                        g.setColor(colors[altFlag]);
                        g.fillRect(x2, y2, 9, 15);
                    }
                    g.setColor(colors[10]);
                    g.drawChars(hexDigits, code >>> 4, 1, x + 2, y2 + 11);
                    g.drawChars(hexDigits, code & 15, 1, x + 2 + 7, y2 + 11);

                    g.drawChars(asciiChars, code, 1, x2 + 1, y2 + 11);
                }
                pos++;
            }

            y2 += 16;
            address += 16;
        }

    }

    static {
        // Hex columns are 18 pixels wide from x = 0. Character columns are 9 pixels wide from x =
        // 292, which leaves a 4-pixel gap after the hex block's right edge at 288.
        for (int i = 0; i < 16; i++) {
            colWidth[i] = 18;
            colX[i] = i * 18;
        }

        for (int i = 16; i < 32; i++) {
            colWidth[i] = 9;
            colX[i] = 292 + 9 * (i & 15);
        }

        // Both font fields refer to one monospaced 12-point font, which is also used for painting.
        dialogFontAlias = dialogFont = new Font("DialogInput", Font.PLAIN, 12);
        paintFont = dialogFont;
    }
}
