/*
 * Opens a monitor window that pairs a MemoryEditorPanel over the buffers' memory with a register
 * editor for CPU 0, and a second one for CPU 1 when the buffers supply it. The dialog registers
 * itself as a buffers listener. notifyChange, setLevel and release post to StateTask.postAndWait
 * with a fixed code, while finish and setRepeat refresh the register fields and call
 * reloadIfModified on the memory view. Activating the window pauses the owner frame, closing it
 * hands back through resumeAndDeselectMonitor, and dropping files loads the first recognised one.
 */
package app.frame;

import hal8999.device.EmulatorControl;
import hal8999.z80.Buffers;
import hal8999.editor.AppUtil;
import hal8999.editor.StateTask;
import hal8999.editor.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public final class MonitorDialog extends JDialog implements EmulatorControl, DropTargetListener {

    private static final String[] motSuffixes = { ".mot", ".s" };
    private static final String[] asmSuffixes = { ".asz", ".z80" };

    private static final FileFilter binFilter = SwingUtil.suffixFilter("bin - Binary File", ".bin");
    private static final FileFilter hexFilter = SwingUtil.suffixFilter("hex - Intel HEX File", ".hex");

    private static final FileFilter motFilter = SwingUtil.extensionFilter("mot,s - MOTOROLA S File", motSuffixes);
    private static final FileFilter dumpFilter = SwingUtil.suffixFilter("dmp - HEX DUMP File", ".dmp");

    private static final FileFilter asmFilter = SwingUtil.suffixFilter("asm - Assemble Source File", ".asm");
    private static final FileFilter asmzFilter = SwingUtil.extensionFilter("asz,z80 - Assemble Source File", asmSuffixes);

    private MemoryEditorPanel monitorPanel;
    private RegisterEditor primaryEditor;
    private RegisterEditor secondaryEditor;

    private EmulatorFrame owner;
    private EmulatorControl primaryRegs;
    /**
     * Null when the buffers give no second CPU. The methods below test this field, not
     * secondaryEditor, before touching the second editor.
     */
    private EmulatorControl secondaryRegs;

    public MonitorDialog(EmulatorFrame owner, Buffers buffers, char[] charMapping, String charTable) {
        // The byte argument only selects the private constructor and is never read.
        this(owner, buffers, charMapping, charTable, (byte) 0);
    }

    private MonitorDialog(EmulatorFrame owner, Buffers buffers, char[] charMapping, String charTable, byte ign) {
        super(owner, "Monitor");

        Container c;
        JPanel panel;

        this.owner = owner;
        primaryRegs = buffers.getCpu(0);
        secondaryRegs = buffers.getCpu(1);
        buffers.addListener(this);

        setBackground(Color.green);

        monitorPanel = new MemoryEditorPanel(buffers.getMemory(), this, charMapping, charTable);

        panel = new JPanel(new BorderLayout());

        primaryEditor = owner.createRegisterEditor(primaryRegs);
        panel.add(primaryEditor, BorderLayout.NORTH);

        if (secondaryRegs != null) {
            secondaryEditor = owner.createRegisterEditor(secondaryRegs);
            panel.add(secondaryEditor, BorderLayout.SOUTH);
        }

        (c = getContentPane()).add(monitorPanel, BorderLayout.CENTER);
        c.add(panel, BorderLayout.SOUTH);

        pack();

        owner.placeWindow(this, 1);

        setVisible(true);

        monitorPanel.focusView();
    }

    private void refreshEditors() {
        primaryEditor.refreshValues();

        if (secondaryRegs != null) {
            secondaryEditor.refreshValues();
        }
    }

    /**
     * set0 and set1 are status indexes for RegisterEditor.setStatus, where 0 to 3 pick ---, RUN,
     * BREAK and pause. set1 is dropped when there is no second CPU.
     */
    private void setEditorStatuses(int set0, int set1) {
        primaryEditor.setStatus(set0);

        if (secondaryRegs != null) {
            secondaryEditor.setStatus(set1);
        }
    }

    protected final void processWindowEvent(WindowEvent e) {
        switch (e.getID()) {
        // Activation always pauses the owner, but the fields and memory are refreshed only when a
        // CPU reports position -1. With one CPU at position 5 the case breaks early; with CPU 0 at
        // -1 both editors are refreshed and CPU 0 shows pause.
        case WindowEvent.WINDOW_ACTIVATED:
            owner.setPaused2(true);

            if (primaryRegs.getPosition() != -1
               && (secondaryRegs == null || secondaryRegs.getPosition() != -1)) {
                break;
            }
            refreshEditors();
            monitorPanel.reloadIfModified();
            setEditorStatuses(3, 3);
            break;
        // Closing only hides the dialog without disposing it, and the owner resumes through
        // resumeAndDeselectMonitor.
        case WindowEvent.WINDOW_CLOSING:
            setVisible(false);
            owner.resumeAndDeselectMonitor();
            break;
        }
    }

    // Implementation of DropTargetListener

    public final void dragEnter(DropTargetDragEvent e) {
    }

    public final void dragOver(DropTargetDragEvent e) {
    }

    public final void dropActionChanged(DropTargetDragEvent e) {
    }

    public final void dragExit(DropTargetEvent e) {
    }

    public final void drop(DropTargetDropEvent e) {
        Transferable tr;

        // The drop is accepted as a copy before the flavor is checked, and dropComplete(true) is
        // reported even when nothing was loaded.
        e.acceptDrop(DnDConstants.ACTION_COPY);

        try {
            if ((tr = e.getTransferable()).isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // Files are tried in list order and entries that are not plain files are skipped.
                // The first name a filter accepts is loaded with its format code (bin 0, hex 1,
                // mot or s 2, dmp 3, asm 6, asz or z80 7) after pausing the owner, and the loop
                // then ends, so later files are ignored.
                for (Object obj : (List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor)) {
                    File file;

                    if ((file = (File) obj).isFile()) {
                        if (binFilter.accept(file)) {
                            owner.setPaused2(true);
                            monitorPanel.loadFile(file, 0);
                            break;
                        } else if (hexFilter.accept(file)) {
                            owner.setPaused2(true);
                            monitorPanel.loadFile(file, 1);
                            break;
                        } else if (motFilter.accept(file)) {
                            owner.setPaused2(true);
                            monitorPanel.loadFile(file, 2);
                            break;
                        } else if (dumpFilter.accept(file)) {
                            owner.setPaused2(true);
                            monitorPanel.loadFile(file, 3);
                            break;
                        } else if (asmFilter.accept(file)) {
                            owner.setPaused2(true);
                            monitorPanel.loadFile(file, 6);
                            break;
                        } else if (asmzFilter.accept(file)) {
                            owner.setPaused2(true);
                            monitorPanel.loadFile(file, 7);
                            break;
                        }
                    }
                }
            }
        } catch (UnsupportedFlavorException ex) {
            // Either failure while reading the transfer data goes to AppUtil.exitOnException.
            AppUtil.exitOnException("Monitor", ex);
        } catch (IOException ex) {
            AppUtil.exitOnException("Monitor", ex);
        }

        e.dropComplete(true);

        toFront();
    }

    // Implementation of EmulatorControl

    public final void notifyChange() {
        // Each of these callbacks posts this dialog with a fixed code to StateTask.postAndWait.
        // setLevel ignores its level argument.
        StateTask.postAndWait(this, 17);
    }

    public final void setLevel(int level) {
        StateTask.postAndWait(this, 50);
    }

    public final void release() {
        StateTask.postAndWait(this, 51);
    }

    /**
     * Refreshes every register field and calls reloadIfModified on the memory view, leaving the
     * status labels as they were.
     */
    public final void finish() {
        refreshEditors();
        monitorPanel.reloadIfModified();
    }

    /**
     * Unlike finish, this also sets the status labels from two 4-bit indexes in position: for
     * example 0x23 gives CPU 0 status 3 and CPU 1 status 2.
     */
    public final void setRepeat(int position) {
        refreshEditors();
        monitorPanel.reloadIfModified();
        // Low nibble: primary status, next nibble: secondary status.
        setEditorStatuses(position & 0xf,
                          (position >>> 4) & 0xf);
    }
}
