/*
 * Builds the debugger control strip: a check box per CPU, four step buttons and a run button, each
 * of which only forwards its action command to the listener passed in. The check boxes sit in
 * column 0, stacked when there is a second CPU, or as one box spanning both rows when cpu2 is
 * null. Each button spans both rows in the columns that follow. setRunning and refresh read the
 * current state from the EmulatorControl objects and update selection, enabled state, focus and
 * the run button text.
 */
package app.frame;

import hal8999.device.EmulatorControl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

final class DebugPanel extends JPanel
{
    /**
     * Labels pair by index with stepCommands, and the number of step buttons comes from this
     * array's length.
     */
    private static final String[] stepLabels = {
        "\u25BA\u220E", "\u25BA\u25BA\u25AF", "\u25BA\u25BA.\u25AF", "\u25BA\u25BA..\u25AF"

    };

    private static final String[] stepCommands = {
        "Debug.step=0", "Debug.step=1", "Debug.step=2", "Debug.step=3"
    };

    /**
     * Indexed by getId(), so each CPU's id must be 0 or 1.
     */
    private static final String[] cpuNames = { "CPU #1", "CPU #2" };

    private JCheckBox cpu1Box;
    private JCheckBox cpu2Box;
    private JButton[] stepButtons;
    private JButton runButton;

    /**
     * Index of the step button (1 to 3) that had focus when those buttons were last disabled, or
     * -1, so focus can be given back when they are enabled again.
     */
    private int focusIndex = -1;

    private EmulatorControl cpu1;
    private EmulatorControl cpu2;


    DebugPanel(ActionListener listener, EmulatorControl cpu1, EmulatorControl cpu2)
    {
        // Step buttons start enabled only if some CPU is busy with a position above -2; && binds
        // tighter than ||, so each CPU is tested on its own.
        boolean stopped = cpu1.isBusy() && cpu1.getPosition() > -2 || cpu2 != null && cpu2.isBusy() && cpu2.getPosition() > -2;

        this.cpu1 = cpu1;
        this.cpu2 = cpu2;

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        Border padding = BorderFactory.createEmptyBorder(1, 2, 1, 2);

        cpu1Box = new JCheckBox(cpuNames[cpu1.getId()], cpu1.isBusy());
        cpu1Box.setBorder(padding);
        cpu1Box.setActionCommand("Debug:0");
        cpu1Box.addActionListener(listener);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;

        if (cpu2 == null) {
            c.gridheight = 2;
            add(cpu1Box, c);
        }
        else {
            c.gridheight = 1;
            add(cpu1Box, c);
            c.gridx = 0;
            c.gridy = 1;
            cpu2Box = new JCheckBox(cpuNames[cpu2.getId()], cpu2.isBusy());
            cpu2Box.setBorder(padding);
            cpu2Box.setActionCommand("Debug:1");
            cpu2Box.addActionListener(listener);
            add(cpu2Box, c);
        }

        Font font = new Font("SansSerif", Font.PLAIN, 15);
        stepButtons = new JButton[stepLabels.length];
        c.gridy = 0;
        c.gridheight = 2;
        for (int i = 0; i < stepButtons.length; i++) {
            stepButtons[i] = new JButton(stepLabels[i]);
            stepButtons[i].setPreferredSize(new Dimension(64, 32));
            stepButtons[i].setFont(font);
            stepButtons[i].setEnabled(stopped);
            stepButtons[i].setActionCommand(stepCommands[i]);
            stepButtons[i].addActionListener(listener);
            // gridwidth is 1, so the step buttons land in columns 1 to 4 and the run button in
            // column 5.
            c.gridx += c.gridwidth;
            add(stepButtons[i], c);
        }

        runButton = new JButton("Run");
        runButton.setPreferredSize(new Dimension(64, 32));
        font = runButton.getFont();
        runButton.setFont(new Font(font.getFontName(), font.getStyle() | Font.BOLD, font.getSize()));
        runButton.setForeground(Color.red);
        // The command stays Pause whatever text setRunning puts on the button.
        runButton.setActionCommand("Pause");
        runButton.addActionListener(listener);
        c.gridx += c.gridwidth;
        add(runButton, c);

        setBorder(BorderFactory.createEtchedBorder());
    }

    final void setRunning(boolean running)
    {
        boolean idle1 = cpu1.isBusy(), idle2 = (cpu2 != null && cpu2.isBusy());
        // Unlike the constructor, a position of 0 or more is what counts as stopped here.
        boolean stopped = cpu1.getPosition() >= 0 || cpu2 != null && cpu2.getPosition() >= 0;
        boolean idle = idle1 || idle2;

        // Running with a busy CPU shows Break, running otherwise shows Pause, and not running
        // shows Run.
        runButton.setText(running ? idle ? "Break" : "Pause" : "Run");
        // The first step button follows the busy state alone, while buttons 1 to 3 follow stopped.
        stepButtons[0].setEnabled(idle);

        if (stopped) {
           for (int i = 1; i < stepButtons.length; i++)
                stepButtons[i].setEnabled(true);

            if (focusIndex >= 0)
                stepButtons[focusIndex].grabFocus();
        }
        else {
            focusIndex = -1;
            // Before disabling, remember which of buttons 1 to 3 holds focus so the stopped branch
            // can give it back.
            for (int i = 1; i < stepButtons.length; i++) {
                if (stepButtons[i].hasFocus())
                    focusIndex = i;
                stepButtons[i].setEnabled(false);
            }
        }

        cpu1Box.setSelected(idle1);

        if (cpu2Box == null)
            return;

        cpu2Box.setSelected(idle2);
    }

    /**
     * Syncs only the check boxes, leaving buttons, focus and run text untouched.
     */
    final void refresh()
    {
        cpu1Box.setSelected(cpu1.isBusy());
        if (cpu2Box == null)
            return;
        cpu2Box.setSelected(cpu2.isBusy());
    }
}
