/*
 * Shows one CPU's registers as hex text fields and its flag byte as check boxes, with a run-status
 * label and a DI/EI label, all read from an EmulatorControl. Subclasses pass register indexes,
 * byte sizes, grid positions and names. The constructor reads the first values, and refreshValues
 * rereads them as a new baseline. Edits are committed by Enter, Escape or focus loss, written back
 * through control.combine, and highlighted while they differ from the baseline. The flag register
 * field and the check boxes keep each other in step, and a double-click on the status label
 * applies adjustValue to the first field.
 */
package app.frame;

import hal8999.device.EmulatorControl;
import hal8999.device.Peripheral;
import hal8999.editor.AppUtil;
import hal8999.editor.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public abstract class RegisterEditor extends JPanel 
                                     implements ActionListener, FocusListener, MouseListener {

    /**
     * Texts are indexed by status 0 to 3. The colours use a separate row 0 to 2, derived from the
     * control's position and hasNext.
     */
    private static final String[] statusTexts = { "---", "RUN", "BREAK", "pause" };
    private static final Color[] statusBackgrounds = { Color.darkGray, Color.red, Color.magenta };
    private static final Color[] statusForegrounds = { Color.white, Color.white, Color.white };

    private static final String[] interruptTexts = { "DI", "EI" };
    private static final Color[] interruptForegrounds = { Color.white, Color.white };
    private static final Color[] interruptBackgrounds = { Color.darkGray, Color.magenta };

    private static final Border labelBorder = BorderFactory.createCompoundBorder(
                                              BorderFactory.createLoweredBevelBorder(),
                                              BorderFactory.createEmptyBorder(-2, 8, -2, 8));

    private EmulatorControl control;

    /**
     * Parallel arrays: entry i holds the register index read with getOffset and that register's
     * width in bytes.
     */
    private int[] regIndexes;
    private int[] regSizes;

    /**
     * Fixed at 10. A field whose register index equals it also drives the flag check boxes.
     */
    private int flagRegIndex;
    private String[] flagNames;

    private JLabel statusLabel;
    private JLabel interruptLabel;
    private JTextField[] valueFields;
    private JCheckBox[] flagBoxes;

    private Font valueFont;
    private Font valueEditFont;

    private Color normalBackground;
    private Color changedBackground;

    /**
     * lastValues is the baseline from construction or the latest refreshValues, and it decides the
     * highlight. currentValues holds the value last stored through combine, or the baseline read.
     */
    private int[] lastValues;
    private int[] currentValues;

    public RegisterEditor(EmulatorControl regs,
                          int[] regIndexes, int[] regSizes,
                          int[] regPositions, String[] labelNames,
                          String[] flagNames,
                          String flagSetName) {
        Insets savedInsets;
        GridBagConstraints constraints;
        JLabel label;
        Box flagLabelBox;
        Border emptyBorder;
        Font editFont;
        CompoundBorder rNameBorder;
        CompoundBorder lrNameBorder;
        KeyStroke keyStroke;
        Dimension preferredSize;
        int p;
        int interruptIndex;
        int status;
        int row;
        int value;
        int gridx;
        int gridy;

        control = regs;
        this.regIndexes = regIndexes;
        this.regSizes = regSizes;
        flagRegIndex = 10; // PSW register index
        this.flagNames = flagNames;
        lastValues = new int[regIndexes.length];
        currentValues = new int[regIndexes.length];

        changedBackground = SwingUtil.highlightColor;

        // Position -2 gives status 0 (---) with the row 0 colours. Position -1 gives status 3
        // (pause) and any other position gives status 2 (BREAK); both use row 1 when hasNext is
        // true and row 2 otherwise.
        status = (p = regs.getPosition()) == -2
                 ? 0 : (p == -1 ? 3 : 2);
        row = (p == -2) ? 0 : (regs.hasNext() ? 1 : 2);

        setLayout(new GridBagLayout());

        constraints = new GridBagConstraints();

        // Make status label.

        statusLabel = new JLabel(statusTexts[status]);
        editFont = statusLabel.getFont();
        editFont = new Font("DialogInput", editFont.getStyle(), editFont.getSize());
        statusLabel.setFont(editFont);
        statusLabel.setHorizontalAlignment(JLabel.CENTER);
        statusLabel.setOpaque(true);
        statusLabel.setBorder(labelBorder);
        statusLabel.setForeground(statusForegrounds[row]);
        statusLabel.setBackground(statusBackgrounds[row]);

        (preferredSize = statusLabel.getPreferredSize()).width += SwingUtil.maxStringWidth(statusLabel, statusTexts)
                                                                - SwingUtil.maxStringWidth(statusLabel, new String[] { statusTexts[status] });
        // The width was raised by the gap between the widest status text and the current one.
        // Pinning min, max and preferred to it keeps the label the same size when setStatus
        // changes its text.
        statusLabel.setMinimumSize(preferredSize);
        statusLabel.setMaximumSize(preferredSize);
        statusLabel.setPreferredSize(preferredSize);

        statusLabel.addMouseListener(this);

        // The default insets are kept so the flag box and register cells can return to them after
        // the two labels use wider ones.
        savedInsets = constraints.insets;

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 4, 2, 1);
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        
        constraints.gridx = constraints.gridy = 0;
        constraints.gridwidth = 2;

        add(statusLabel, constraints);

        // Make interrupt label "DI" or "EI".

        interruptIndex = regs.canUndo2() ? 1 : 0;

        // A true canUndo2 shows EI on magenta; false shows DI on dark grey.
        interruptLabel = new JLabel(interruptTexts[interruptIndex]);
        interruptLabel.setFont(editFont);
        interruptLabel.setHorizontalAlignment(JLabel.CENTER);
        interruptLabel.setOpaque(true);
        interruptLabel.setBorder(labelBorder);
        interruptLabel.setForeground(interruptForegrounds[interruptIndex]);
        interruptLabel.setBackground(interruptBackgrounds[interruptIndex]);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx += constraints.gridwidth;
        constraints.gridwidth = 2;

        add(interruptLabel, constraints);

        // Prepare flag check boxes.

        constraints.gridx += 1;

        constraints.insets = new Insets(savedInsets.top, savedInsets.left, 
                                        savedInsets.bottom, savedInsets.right);

        (flagLabelBox = new Box(BoxLayout.X_AXIS)).setBorder(BorderFactory.createEtchedBorder());

        // Slots for null flag names stay null, which is why the loops over flagBoxes test
        // flagNames first.
        flagBoxes = new JCheckBox[flagNames.length];

        emptyBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);
        
        // Only the flag register's low byte is shown. Index 0 maps to bit 0x80 and index 7 to
        // 0x01, so 0x41 ticks the boxes at indexes 1 and 7 where they exist.
        value = control.getOffset(flagRegIndex) & 0xff;
        p = 0;

        for (int i = 0, b = 0x80; i < flagBoxes.length; i++, b >>>= 1) {
            if (flagNames[i] != null) {
                flagBoxes[i] = new JCheckBox(flagNames[i], (value & b) != 0);
                flagBoxes[i].setFont(editFont);
                flagBoxes[i].setBorder(emptyBorder);
                flagBoxes[i].setActionCommand(new StringBuffer("flagIdx=").append(i).toString());
                flagBoxes[i].addActionListener(this);
                // Glue is added only between boxes, never before the first.
                if (p++ > 0) {
                    flagLabelBox.add(Box.createGlue());
                }
                flagLabelBox.add(flagBoxes[i]);
            }
        }

        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx += constraints.gridwidth;
        constraints.gridwidth = 7;

        add(flagLabelBox, constraints);

        // Prepare register name and value boxes.

        rNameBorder = lrNameBorder = null;
        valueEditFont = valueFont = null;

        valueFields = new JTextField[regIndexes.length];

        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.gridwidth = 1;
        
        keyStroke = KeyStroke.getKeyStroke("ESCAPE");

        for (int i = 0, j; i < valueFields.length; i++) {
            // regPositions holds (gridx, gridy) pairs. The label goes at gridx and the field at
            // gridx | 1, so an even gridx such as 4 puts the field in column 5.
            gridx = regPositions[j = (i << 1)];
            gridy = regPositions[j | 1];
            constraints.weightx = 1.0;
            constraints.gridx = gridx;
            constraints.gridy = gridy;
            (label = new JLabel(labelNames[i], SwingConstants.RIGHT)).setFont(editFont);
            add(label, constraints);

            constraints.weightx = 2.0;
            constraints.gridx = gridx | 1;
            constraints.gridy = gridy;
            // Both arrays start equal to the live value, so a new field is not highlighted.
            currentValues[i] = lastValues[i] = value = control.getOffset(regIndexes[i]);
            // The column count is two hex digits per byte, so 4 for a 2-byte register.
            valueFields[i] = new JTextField(AppUtil.toHexBytes(value, regSizes[i]), regSizes[i] << 1);
            // This runs for the first field only. It builds borders padded by the width of an
            // apostrophe, the DialogInput font and the default background once, and all fields
            // share them. valueFont ends up as the same font as valueEditFont.
            if (valueEditFont == null) {
                p = SwingUtil.stringWidth(label, "'");
                rNameBorder = BorderFactory.createCompoundBorder(label.getBorder(),
                                                                 BorderFactory.createEmptyBorder(0, p, 0, 0));
                lrNameBorder = BorderFactory.createCompoundBorder(label.getBorder(),
                                                                  BorderFactory.createEmptyBorder(0, p, 0, p));
                valueFont = valueFields[i].getFont();
                valueEditFont = new Font("DialogInput", valueFont.getStyle(), valueFont.getSize());
                valueFont = valueEditFont;
                normalBackground = valueFields[i].getBackground();
            }

            // Names ending in an apostrophe get padding on the left only; all other names get it
            // on both sides.
            label.setBorder(labelNames[i].endsWith("'") ? rNameBorder : lrNameBorder);

            valueFields[i].setFont(valueEditFont);

            // ESCAPE commits an out-of-range value, which restores the current one.
            valueFields[i].registerKeyboardAction(this, "65536", keyStroke, JComponent.WHEN_FOCUSED);

            valueFields[i].addActionListener(this);
            valueFields[i].addFocusListener(this);

            add(valueFields[i], constraints);
        }

        setBorder(BorderFactory.createEtchedBorder());
    }

    public final void setStatus(int status) {
        int row;

        // A control at position -2 forces status 0 whatever was passed. Otherwise the argument
        // picks the text, so setStatus(3) with hasNext false shows pause with the row 2 colours.
        row = (control.getPosition() == -2) ? (status = 0)
              : (control.hasNext() ? 1 : 2);
        statusLabel.setText(statusTexts[status]);
        statusLabel.setForeground(statusForegrounds[row]);
        statusLabel.setBackground(statusBackgrounds[row]);
    }

    public final void refreshValues() {
        int col;
        int p;
        int regVal;

        if (interruptLabel != null) {
            p = control.canUndo2() ? 1 : 0;
            interruptLabel.setText(interruptTexts[p]);
            interruptLabel.setForeground(interruptForegrounds[p]);
            interruptLabel.setBackground(interruptBackgrounds[p]);
        }

        for (int i = 0; i < valueFields.length; i++) {
            col = regIndexes[i];
            // Rereads each register, sets both arrays to it and clears the highlight, so the live
            // values become the baseline for later edits.
            regVal = currentValues[i] = lastValues[i] = control.getOffset(col);
            valueFields[i].setText(AppUtil.toHexBytes(regVal, regSizes[i]));
            valueFields[i].setBackground(normalBackground);
            if (col == flagRegIndex) {
                updateFlagBoxes(regVal & 0xff);
            }
        }
    }

    private void commitEdit(int editIndex, String s) {
        int value = -1;

        try {
            // An empty field reverts to the baseline. Text that is not hex leaves value at -1,
            // which setValue rejects as out of range and so redisplays currentValues. Escape's
            // "65536" parses to 0x65536, which is past 0xFFFF for a 2-byte register and has the
            // same result.
            if (s.length() == 0) {
                value = lastValues[editIndex];
            } else {
                value = Integer.parseInt(s, 16);
            }
        } catch (NumberFormatException e) {
            AppUtil.warnException("RegEditor", e);
        }

        setValue(editIndex, value, true);
    }

    private void setValue(int editIndex, int value, boolean updateFlags) {
        // Accepts 0 up to 2^(8*size) - 1, that is below 0x10000 for 2 bytes. An unchanged value
        // writes nothing; a changed one goes through combine, and combine's return is what gets
        // stored and shown.
        if (value >= 0 && value < (1 << (regSizes[editIndex] << 3))) {
            if (value != currentValues[editIndex]) {
                currentValues[editIndex] = value = control.combine(regIndexes[editIndex], value);
                // Any write at a position above -2 turns the status label to the row 2 colours. At
                // position 0 or more it also calls Peripheral.logState.
                if (control.getPosition() > -2) {
                    statusLabel.setForeground(statusForegrounds[2]);
                    statusLabel.setBackground(statusBackgrounds[2]);
                }
                if (control.getPosition() >= 0) {
                    Peripheral.logState(control);
                }
            }
        } else {
            value = currentValues[editIndex];
        }

        if (!valueFields[editIndex].hasFocus()) {
            valueFields[editIndex].setFont(valueEditFont);
        }

        valueFields[editIndex].setText(AppUtil.toHexBytes(value, regSizes[editIndex]));
        // The highlight compares with lastValues, so typing the baseline value back clears it.
        valueFields[editIndex].setBackground(value == lastValues[editIndex] ? normalBackground
                                                                            : changedBackground);

        // Check-box clicks pass false because the boxes already show the new bit.
        if (updateFlags && regIndexes[editIndex] == flagRegIndex) {
            updateFlagBoxes(value & 0xff);
        }
    }

    private void updateFlagBoxes(int value) {
        for (int i = 0, b = 0x80; i < flagBoxes.length; i++, b >>>= 1) {
            if (flagNames[i] != null) {
                flagBoxes[i].setSelected((value & b) != 0);
            }
        }
    }

    // Implementation of ActionListener.

    public final void actionPerformed(ActionEvent e) {
        Object source;
        String s;
        int value;
        int b;

        if ((s = e.getActionCommand()).startsWith("flagIdx=")) {
            // The box index becomes a mask counted from the top bit, so index 1 gives 0x40. That
            // bit is set or cleared in the value of the first field holding the flag register.
            b = AppUtil.getInt(s);
            value = 0x80 >>> b;
            for (int j = 0; j < regIndexes.length; j++) {
                if (regIndexes[j] == flagRegIndex) {
                    if (flagBoxes[b].isSelected()) {
                        setValue(j, currentValues[j] | value, false);
                    } else {
                        setValue(j, currentValues[j] & ~value, false);
                    }
                    return;
                }
            }
        }

        // For a text field the command is its text, or "65536" from the Escape binding, and it is
        // committed for the matching field.
        source = e.getSource();
        for (int j = 0; j < regIndexes.length; j++) {
            if (source.equals(valueFields[j])) {
                commitEdit(j, s);
                break;
            }
        }
    }

    // Implementation of MouseListener.

    public final void mouseClicked(MouseEvent e) {
        int value;

        // Acts only on a double-click while hasNext is true. The first field must still show its
        // baseline, so an edit blocks the step, while text that does not parse counts as
        // unchanged. The base adjustValue returns early with nothing changed, whereas PswEditor
        // turns 0x1234 into 0x1235.
        if (e.getClickCount() == 2 && control.hasNext()) {

            value = lastValues[0];
            try {
                value = Integer.parseInt(valueFields[0].getText(), 16);
            } catch (NumberFormatException ex) {
                AppUtil.warnException("RegEditor", ex);
            }
            if (value != lastValues[0]) {
                return;
            }

            if ((value = adjustValue(lastValues[0])) == lastValues[0]) {
                return;
            }

            setValue(0, value, false);

            if (control.getPosition() == -2) {
                return;
            }

            statusLabel.setForeground(statusForegrounds[2]);
            statusLabel.setBackground(statusBackgrounds[2]);
        }
    }

    /**
     * Hook for the double-click step. Returning the input unchanged makes the click do nothing.
     */
    protected int adjustValue(int value) {
        return (value);
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }

    public final void mousePressed(MouseEvent e) {
    }

    public final void mouseReleased(MouseEvent e) {
    }

    // Implementation of FocusListener.

    public final void focusGained(FocusEvent e) {
        e.getComponent().setFont(valueFont);
    }

    public final void focusLost(FocusEvent e) {
        // Leaving a field commits its text, so an edit takes effect without pressing Enter.
        for (int i = 0; i < regIndexes.length; i++) {
            if (e.getComponent().equals(valueFields[i])) {
                commitEdit(i, valueFields[i].getText());
                break;
            }
        }
    }
}
