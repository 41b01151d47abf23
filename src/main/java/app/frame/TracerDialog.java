/*
 * Shows a debugger configuration text file in an editor pane, lets the user edit it, saves it back
 * and has the owning EmulatorFrame load it. Emulator notifications and file changes are posted
 * through StateTask.postLater with a code from 0 to 4, and setRepeat handles those same codes.
 * Codes 0 to 2 cover the first load, a new file and a cleared file; 3 and 4 mark the DebugPanel as
 * running or not. begin marks the text dirty, and update writes the pane to the file in the
 * charset found when it was read, then reloads it into the owner. A .dbg file dropped on the
 * editor replaces the current one.
 */
package app.frame;

import hal8999.device.EmulatorControl;
import hal8999.z80.Buffers;
import hal8999.editor.AppUtil;
import hal8999.editor.EditorPane;
import hal8999.editor.EditorPopupMenu;
import hal8999.editor.StateTask;
import hal8999.editor.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public final class TracerDialog extends JDialog implements EmulatorControl, DropTargetListener, ActionListener
{
    private EmulatorFrame owner;
    /**
     * Encoding found when the file was last read; update writes with the same one.
     */
    private String charsetName;

    private JCheckBox enabledBox;
    private JButton updateButton;
    private EditorPane traceView;
    private DebugPanel debugPanel;

    /**
     * File shown in the editor, set at construction only when it exists, or later by setTraceFile.
     */
    private File traceFile;
    /**
     * True once begin reports a change that update has not yet written.
     */
    private boolean dirty;


    public TracerDialog(EmulatorFrame owner, Buffers buffers, File file, boolean enabled)
    {
        super(owner, "Tracer");

        JPanel panel;
        JScrollPane scrollPane;
        Container c;

        this.owner = owner;
        // Registers this dialog for Buffers notifications; notifyChange, setLevel and release only
        // post codes for later handling.
        buffers.addListener(this);

        enabledBox = new JCheckBox();
        enabledBox.setActionCommand("enabled");
        // The check box and Update stay disabled until a file has been loaded or saved.
        enabledBox.setEnabled(false);
        enabledBox.setSelected(enabled);
        enabledBox.addActionListener(this);

        updateButton = new JButton("Update");
        updateButton.setEnabled(false);
        updateButton.setActionCommand("update");
        updateButton.addActionListener(this);

        panel = new JPanel(new BorderLayout());
        panel.add(enabledBox, BorderLayout.CENTER);
        panel.add(updateButton, BorderLayout.EAST);

        scrollPane = EditorPane.createScrollPane(this);
        traceView = (EditorPane)scrollPane.getViewport().getView();
        // Only an existing regular file is loaded, with code 0, so it is shown without being
        // ticked or handed to the owner; otherwise the editor stays disabled.
        if (file.isFile()) {
            traceFile = file;
            StateTask.postLater(this, 0);
        }
        else {
            traceView.setEnabled(false);
        }

        // Step and run commands go to owner, not to this dialog. If getCpu(1) returns null,
        // DebugPanel shows a single CPU.
        debugPanel = new DebugPanel(owner, buffers.getCpu(0), buffers.getCpu(1));

        c = getContentPane();
        c.add(panel, BorderLayout.NORTH);
        c.add(scrollPane, BorderLayout.CENTER);
        c.add(debugPanel, BorderLayout.SOUTH);

        new EditorPopupMenu(traceView);  /*<-- registration only*/
        new DropTarget(traceView, this);  /*<-- registration only*/

        pack();
        owner.placeWindow(this, 4);
        setVisible(true);
        traceView.requestFocus();
    }

    public final void setTraceFile(File file)
    {
        // Null clears the tracer with code 2; otherwise code 1 reloads the new file and enables
        // it.
        if (file == null) {
            StateTask.postLater(this, 2);
            return;
        }

        traceFile = file;
        StateTask.postLater(this, 1);
    }

    public final void syncDebugger()
    {
        debugPanel.refresh();
    }

    protected final void processWindowEvent(WindowEvent e)
    {
        switch (e.getID()) {
        case WindowEvent.WINDOW_CLOSING:
            // Closing only hides the dialog so it can be shown again, and lets the owner clear its
            // debugger item.
            setVisible(false);
            owner.clearDebuggerItem();
            break;
        case WindowEvent.WINDOW_ACTIVATED:
            owner.setPaused2(false);
            break;
        }
    }

    public final void dragEnter(DropTargetDragEvent e) { }
    public final void dragOver(DropTargetDragEvent e) { }
    public final void dropActionChanged(DropTargetDragEvent e) { }
    public final void dragExit(DropTargetEvent e) { }

    private static final FileFilter dbgFilter = SwingUtil.suffixFilter("dbg - Debugger Configuration File", ".dbg");

    public final void drop(DropTargetDropEvent e)
    {
        // The drop is accepted and completed even when no usable file is found.
        e.acceptDrop(DnDConstants.ACTION_COPY);

        Transferable t;
        List files;
        Iterator it;
        File file;

    drop_file:
        try {
            t = e.getTransferable();
            if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                break drop_file;

            files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
            // The first regular file that passes the .dbg filter is taken, and the rest are
            // ignored.
            for (it = files.iterator(); it.hasNext(); ) {
                file = (File)it.next();
                if (file.isFile() && dbgFilter.accept(file)) {
                    setTraceFile(file);
                    break drop_file;
                }
            }
        } catch (UnsupportedFlavorException ex) {
            AppUtil.exitOnException("Tracer", ex);
        } catch (IOException ex) {
            AppUtil.exitOnException("Tracer", ex);
        }

        e.dropComplete(true);
        toFront();
    }

    public final void actionPerformed(ActionEvent e)
    {
        String cmd;

        if ( (cmd = e.getActionCommand()).equals("update"))
            update();
        else if (cmd.equals("enabled")) {
            // Ticking the box with unsaved edits saves first, which also loads the file; unticking
            // has the owner load no debug file.
            if (enabledBox.isSelected()) {
                if (dirty)
                    update();
                else
                    owner.loadDebugFile(traceFile);
            }
            else
                owner.loadDebugFile(null);
        }

        owner.setPaused2(false);
    }

    private void update()
    {
        BufferedWriter bw = null;

        try {
            // Overwrites the file rather than appending.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(traceFile, false), charsetName));
            traceView.write(bw);
        } catch (IOException ex2) {
            AppUtil.exitOnException("Tracer", ex2);
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException ex2) {
                    AppUtil.exitOnException("Tracer", ex2);
                }
            }
        }

        // Loading comes after the finally block has closed the stream, so the owner reads the
        // complete file.
        owner.loadDebugFile(traceFile);

        dirty = false;

        updateButton.setEnabled(false);
        // A save makes the check box usable even if the file was never enabled, but does not tick
        // it.
        enabledBox.setEnabled(true);
    }

    public final void notifyChange()
    {
        StateTask.postLater(this, 3);
    }

    /**
     * Posts code 4, the same as release, which shows the not-running state.
     */
    public final void setLevel(int flip)
    {
        StateTask.postLater(this, 4);
    }

    public final void release()
    {
        StateTask.postLater(this, 4);
    }

    public final void finish()
    {

    }

    public final void setRepeat(int state)
    {
        BufferedReader br;

        // Codes 3 and 4 come from notifyChange and from setLevel or release.
        switch (state) {
        case 3:
        case 4:
            debugPanel.setRunning(state == 3);
            break;
        case 0:
        case 1:
        case 2:
            // Code 2 unticks and unloads but leaves the editor text and traceFile as they were.
            if (state == 2) {
                enabledBox.setSelected(false);
                owner.loadDebugFile(null);
                owner.setPaused2(false);
                break;
            }

            enabledBox.setText(traceFile.getName());
            enabledBox.setEnabled(true);
            // Code 0 shows the file without ticking the box or loading it into the owner, while
            // code 1 does both.
            if (state != 0)
                enabledBox.setSelected(true);
            updateButton.setEnabled(false);

            br = null;
            try {
                // The encoding is detected before reading and kept in charsetName for update.
                charsetName = AppUtil.readEncodingOrDefault(traceFile);
                br = new BufferedReader(new InputStreamReader(new FileInputStream(traceFile), charsetName));
                traceView.read(br, traceView.getDocument());
            } catch (IOException ex) {
                AppUtil.exitOnException("Tracer", ex);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                        AppUtil.exitOnException("Tracer", ex);
                    }
                }
            }

            traceView.prepare();

            // Freshly read text has nothing unsaved.
            dirty = false;
            updateButton.setEnabled(false);

            if (state != 0)
                owner.loadDebugFile(traceFile);

            owner.setPaused2(false);
            traceView.setEnabled(true);
            break;
        }
    }

    public final void begin()
    {
        // Marks unsaved edits; Update stays enabled until update writes them.
        dirty = true;
        updateButton.setEnabled(true);
    }

    public final void end()
    {
        // Saves and reloads at once, without waiting for the Update button.
        update();
    }
}
