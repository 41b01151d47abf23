/*
 * Builds a two-row grid, with search on row 0 and replace on row 1. Each row has a caption, a
 * monospaced text field and previous/next buttons, and the replace row also gets an "All" button.
 * Buttons send their action commands to the MemoryEditorPanel passed in, and Enter or Shift+Enter
 * in a field runs a SearchAction made for that row. getSearchText and getReplaceText read fields 0
 * and 1, so the row order must not change.
 */
package app.frame;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public final class FindReplacePanel extends JPanel {
    
    /**
     * Each row holds the label text, the previous and next button captions, and the caption of a
     * third button; null means the row gets no third button.
     */
    private static final String[][] captions = {
            { "Search", " \u25c4 ", " \u25ba ", null },
            { "Replace", " \u25c4 ", " \u25ba ", "All" },
    };

    /**
     * Column k matches captions column k+1; the null in row 0 is never read because that row makes
     * no third button.
     */
    private static final String[][] actionCommands = {
            { "searchPrev", "searchNext", null },
            { "replacePrev", "replaceNext", "replaceAll" },
    };

    private JTextField[] inputFields;
    private JButton[] prevButtons;
    private JButton[] nextButtons;
    /**
     * A slot stays null for a row without a third button, and the layout step checks for that.
     */
    private JButton[] allButtons;

    public FindReplacePanel(MemoryEditorPanel editor) {
        GridBagConstraints constraints;
        Border labelBorder;
        JLabel[] labels;
        String execKey;
        Font editFont = null;
        Font buttonFont = null;

        setLayout(new GridBagLayout());
        constraints = new GridBagConstraints();
        labelBorder = BorderFactory.createEmptyBorder(0, 2, 0, 4);
        labels = new JLabel[captions.length];
        inputFields = new JTextField[captions.length];
        prevButtons = new JButton[captions.length];
        nextButtons = new JButton[captions.length];
        allButtons = new JButton[captions.length];

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1.0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;

        for (int i = 0; i < captions.length; i++) {
            labels[i] = new JLabel(captions[i][0]);
            labels[i].setBorder(labelBorder);
            inputFields[i] = new JTextField();
            // The monospaced font is made once, from the first field's default style and size, and
            // both fields share it.
            if (editFont == null) {
                Font f = inputFields[i].getFont();
                editFont = new Font(Font.MONOSPACED, f.getStyle(), f.getSize());
            }
            inputFields[i].setFont(editFont);
            
            ActionMap am = inputFields[i].getActionMap();
            InputMap im = inputFields[i].getInputMap(JComponent.WHEN_FOCUSED);
            // Each row gets its own action key, "exec=0" or "exec=1", so the two fields bind to
            // separate SearchAction instances, with the flag true only for the replace row; plain
            // and shifted Enter share that key.
            execKey = new StringBuffer("exec=").append(i).toString();
            am.put(execKey, new SearchAction(editor, i == 1));
            im.put(KeyStroke.getKeyStroke("ENTER"), execKey);
            im.put(KeyStroke.getKeyStroke("shift ENTER"), execKey);

            prevButtons[i] = new JButton(captions[i][1]);
            if (buttonFont == null) {
                Font f = inputFields[i].getFont();
                buttonFont = new Font("SansSerif", f.getStyle(), f.getSize());
            }
            prevButtons[i].setFont(buttonFont);
            prevButtons[i].setActionCommand(actionCommands[i][0]);
            prevButtons[i].addActionListener(editor);

            nextButtons[i] = new JButton(captions[i][2]);
            nextButtons[i].setFont(buttonFont);
            nextButtons[i].setActionCommand(actionCommands[i][1]);
            nextButtons[i].addActionListener(editor);

            if (captions[i][3] != null) {
                allButtons[i] = new JButton(captions[i][3]);
                allButtons[i].setFont(buttonFont);
                allButtons[i].setActionCommand(actionCommands[i][2]);
                allButtons[i].addActionListener(editor);
            }

            // Columns run label, field, previous, next and the optional third button. Only the
            // field has horizontal weight, so it takes all extra width when the panel grows.
            constraints.gridy = i;

            constraints.gridx = 0;
            constraints.weightx = 0.0;
            add(labels[i], constraints);

            constraints.gridx++;
            constraints.weightx = 1.0;
            add(inputFields[i], constraints);

            constraints.gridx++;
            constraints.weightx = 0.0;
            add(prevButtons[i], constraints);

            constraints.gridx++;
            add(nextButtons[i], constraints);

            if (allButtons[i] != null) {
                constraints.gridx++;
                add(allButtons[i], constraints);
            }
        }

        setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));

        // Tab order is search field, replace field, then the search row's buttons; the search next
        // button leads on to the replace row's previous button.
        inputFields[0].setNextFocusableComponent(inputFields[1]);
        inputFields[1].setNextFocusableComponent(prevButtons[0]);
        nextButtons[0].setNextFocusableComponent(prevButtons[1]);
    }

    /**
     * Returns the search field's text as typed, which is an empty string when nothing was entered.
     */
    public final String getSearchText() {
        return (inputFields[0].getText());
    }

    public final String getReplaceText() {
        return (inputFields[1].getText());
    }
}
