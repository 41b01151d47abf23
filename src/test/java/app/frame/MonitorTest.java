/*
 * Builds a TK-80 kit on a NOP monitor ROM, opens a MemoryEditorPanel on its memory with the RAM
 * block chosen, and drives that editor through file drops, clipboard copies, paste,
 * search-and-replace and the register editor. The kit, its memory and the editor are rebuilt
 * before each test and the kit is stopped after it, so no test sees another's RAM. Results are
 * checked by reading kit memory from 8000h through ram(). The find and collect helpers walk the
 * Swing component tree to reach the editor's inner widgets by type.
 */
package app.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cpu.peripheral.KitFixture;
import hal8999.asm.DumpConverter;
import hal8999.device.EmulatorControl;
import hal8999.editor.HexEditor;
import hal8999.editor.SwingUtil;
import hal8999.z80.PageCursor;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Monitor's memory editor on a TK-80: sources dropped on it are assembled into the kit's RAM,
 * the selection copied in the HEX, S and dump formats loads back through the matching drops, and
 * its register editor writes the CPU's registers and flags.
 */
public class MonitorTest {
    /**
     * Each test gets its own root for the ROM image, the dropped sources and the copied text, all
     * removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KitFixture kit;
    private PageCursor memory;
    private MemoryEditorPanel editor;

    @Before
    public void setUp() throws IOException {
        kit = new KitFixture(tmp.getRoot());
        // a TK-80 monitor ROM of NOPs: no ROM image of the kit is used
        kit.build("R_80\t" + kit.file("rom.bin", new int[0x300]));
        memory = kit.machine.getEngine().getMemory();
        // Byte value i maps to the char with code i, and the same 256 chars are passed again as a
        // string.
        char[] chars = new char[256];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) i;
        editor = new MemoryEditorPanel(memory, null, chars, new String(chars));
        // choose "TK-80 : RAM" in the block menu: 1K at 8000h
        JComboBox<?> blocks = find(editor, JComboBox.class);
        // Every item ending in RAM is selected in turn, so the last one wins; the assertion below
        // pins the page at 8000h, which ram() and the offsets in later tests rely on.
        for (int i = 0; i < blocks.getItemCount(); i++)
            if (blocks.getItemAt(i).toString().endsWith("RAM"))
                blocks.setSelectedIndex(i);
        assertEquals(0x8000, memory.baseAddress);
    }

    /** Sources are read as Windows-31J. */
    private File source(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // The text is written with this charset, so a double-byte character becomes two bytes of
        // the file.
        Files.write(f.toPath(), text.getBytes("Windows-31J"));
        return f;
    }

    /** Kit memory from 8000h. */
    private int[] ram(int length) {
        return kit.memory().getRange(0x8000, length);
    }

    @Test
    public void intelAndZilogSourcesAssembleIntoKitMemory() throws IOException {
        // loadFile's second argument selects the drop type: this test uses 6 for the 8080-mnemonic
        // source and 7 for the Z80-mnemonic one.
        editor.loadFile(source("a.asm",
            "\tORG\t8000H\nSTART:\tMVI\tA,12H\n\tLXI\tH,1234H\n\tJMP\tSTART\n"
            + "\tDW\t\"A\u6f22\"\n"), 6);
        editor.loadFile(source("b.asz",
            "\tORG\t800CH\nNEXT:\tLD\tA,12H\n\tLD\tHL,1234H\n\tJP\tNEXT\n"), 7);
        // The first source takes 2 + 3 + 3 = 8 bytes, so its DW lands at 8008h and ends at 800Bh;
        // the second source's ORG 800CH continues right after it.
        assertArrayEquals(new int[] {
            0x3E, 0x12, 0x21, 0x34, 0x12, 0xC3, 0x00, 0x80,
            // DW keeps a double-byte character's two bytes in their order
            0x41, 0x00, 0x8A, 0xBF,
            0x3E, 0x12, 0x21, 0x34, 0x12, 0xC3, 0x0C, 0x80}, ram(20));
    }

    @Test
    public void functionCallInAnArgumentKeepsTheOuterArguments() throws IOException {
        editor.loadFile(source("f.asm", "SUB2\tFUNCTION\tX,Y,X-Y\n\tORG\t8000H\n"
            + "\tDB\tSUB2(SUB2(10,3),1),SUB2(SUB2(10,3),SUB2(3,1))\n"), 6);
        // Traced: SUB2(10,3) = 7 and SUB2(7,1) = 6; SUB2(3,1) = 2 and SUB2(7,2) = 5, so the inner
        // call must not overwrite the outer X and Y.
        assertArrayEquals(new int[] {6, 5}, ram(2));
    }

    @Test
    public void dumpConverterReturnsItsListingAndSums() throws Exception {
        int[] codes = new int[0x10000];
        // Row sums 1+2 = 03 and 3+4 = 07, column sums 1+3 = 04 and 2+4 = 06, and 03+07 = 0A, so
        // both the H and the V check pass over 8010-8013.
        String report = DumpConverter.convertDump(codes, new BufferedReader(new StringReader(
            "ADRS : +0 +1 : SUM\n8010 : 01 02 : 03\n8012 : 03 04 : 07\nSUM  : 04 06 : 0A\n")));
        assertTrue(report, report.startsWith("Addr : +0 +1 :Sum\n8010 : 01 02 : 03\n"));
        assertTrue(report, report.endsWith("\n//\tADDRESS   : 8010-8013\n//\tCHECK SUM : I/O"
            + "\n//\t    H SUM : OK\n//\t    V SUM : OK\n"));
        // rows after the last sum row, with no sum kind settled: the missing row is an error
        report = DumpConverter.convertDump(codes, new BufferedReader(new StringReader(
            "ADRS : +0 +1 : SUM\n8010 : 01 02 : FF\nSUM  : 01 02 : 03\n8012 : 03 04 : FF\n")));
        // The rows claim FF where their bytes add to 03 and 07, and the 8012 row follows the sum
        // row, so the report marks a missing row and ends with an H SUM error.
        assertTrue(report, report.contains(" // Missing\n") && report.endsWith("H SUM : ERROR\n"));
    }

    @Test
    public void selectionDisassemblesToItsSource() throws IOException {
        editor.loadFile(source("a.asm", "\tORG\t8000H\n\tMVI\tA,12H\n\tJMP\t8000H\n"), 6);
        HexEditor view = find(editor, HexEditor.class);
        view.getActionMap().get("selectAll").actionPerformed(new ActionEvent(view, 0, "selectAll"));
        // The expected lines use four byte columns with blanks for unused ones and the mnemonic
        // padded to five characters.
        editor.copyOrDump(0, true);
        String text = SwingUtil.getClipboardText();
        assertTrue(text, text.contains("\n8000 : 3E 12       : MVI  A,12H\n"
            + "8002 : C3 00 80    : JMP  8000H\n"));
    }

    @Test
    public void assemblerErrorIsReportedWithItsLineAndLeavesMemory() throws IOException {
        int[] before = ram(4);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The assembler's message goes to System.out; it is captured here and restored in finally
        // so a failing load cannot leave later output in the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            editor.loadFile(source("e.asm", "\tORG\t8000H\n\tMVI\tA,1\n\tMOV\tQ,A\n"), 6);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("Line(3)"));
        assertArrayEquals(before, ram(4));
    }

    @Test
    public void registerFieldAndFlagBoxEditTheCpu() {
        EmulatorControl cpu = kit.machine.getEngine().getCpu(0);
        PswEditor regs = new PswEditor(cpu);
        List<Component> fields = new ArrayList<>(), boxes = new ArrayList<>();
        collect(regs, JTextField.class, fields);
        collect(regs, JCheckBox.class, boxes);
        // fields PC, SP, PSW, BC, DE, HL
        JTextField hl = (JTextField) fields.get(5);
        hl.setText("1234");
        hl.postActionEvent();
        // After the action event the CPU reports 1234h at index 13, while index 3, which the C box
        // changes, is still 0.
        assertEquals(0x1234, cpu.getOffset(13));
        assertEquals(0, cpu.getOffset(3));
        ((JCheckBox) boxes.get(boxes.size() - 1)).doClick(); // C
        assertEquals(0x03, cpu.getOffset(3)); // C and bit 1, which the 8080 core always sets
    }

    @Test
    public void replaceAllReplacesEveryMatchOfTheSearchData() throws IOException {
        editor.loadFile(source("a.asm", "\tORG\t8000H\n\tDB\t1,2,3,1,2,1,2\n"), 6);
        List<Component> fields = new ArrayList<>();
        collect(find(editor, FindReplacePanel.class), JTextField.class, fields);
        ((JTextField) fields.get(0)).setText("0102");
        ((JTextField) fields.get(1)).setText("0A0B");
        editor.actionPerformed(new ActionEvent(editor, 0, "replaceAll"));
        // The search bytes match at offsets 0, 3 and 5; the 3 at offset 2 breaks a run, so it is
        // the only byte left unchanged.
        assertArrayEquals(new int[] {10, 11, 3, 10, 11, 10, 11}, ram(7));
    }

    @Test
    public void caretStaysOnTheDataAtItsEnd() {
        HexEditor view = find(editor, HexEditor.class);
        // a paste that fills the page's last two bytes leaves the caret on the last one
        view.setPosition(0x3FE);
        SwingUtil.setClipboardText("1234");
        view.getActionMap().get("paste").actionPerformed(new ActionEvent(view, 0, "paste"));
        assertArrayEquals(new int[] {0x12, 0x34}, kit.memory().getRange(0x83FE, 2));
        assertEquals("34", view.getValue());
        // 20 bytes: down from byte 10 goes to the last byte of the short last row
        HexEditor shortView = (HexEditor) HexEditor.createPane(new int[20], new int[20], 0,
            new char[256], "", editor).getViewport().getView();
        shortView.setPosition(10);
        shortView.keyPressed(new KeyEvent(shortView, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN,
            KeyEvent.CHAR_UNDEFINED));
        assertEquals(19, shortView.getPosition());
        shortView.setPosition(10);
        // With shift held, the same key from byte 10 leaves the first selection range at 10 to 10.
        shortView.keyPressed(new KeyEvent(shortView, KeyEvent.KEY_PRESSED, 0,
            InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
        assertArrayEquals(new int[] {10, 10}, shortView.getSelectionRange()[0]);
    }

    @After
    public void tearDown() {
        // Stops the kit built in setUp so no test leaves it running.
        kit.stop();
    }

    private static void collect(Container c, Class<?> type, List<Component> found) {
        // Depth-first in component order, without descending into a component that already
        // matches; that order gives the field and box indices used in the register test.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(child);
            else if (child instanceof Container)
                collect((Container) child, type, found);
        }
    }

    private static <T> T find(Container c, Class<T> type) {
        // Returns the first match in depth-first order, or null when none is found.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void copiedHexSDumpAndDbTextLoadBack() throws IOException {
        editor.loadFile(source("a.asm", "\tORG\t8000H\n\tDB\t1,2,3,4,5,6,7,8,9,10\n"
            + "\tORG\t83F0H\n\tDB\t0FFH,0FEH,'TK-80'\n"), 6);
        // Snapshot of the whole 1K page, holding the bytes at 8000h and at 83F0h, to compare after
        // each round trip.
        int[] kept = ram(0x400);
        HexEditor view = find(editor, HexEditor.class);
        view.getActionMap().get("selectAll").actionPerformed(new ActionEvent(view, 0, "selectAll"));
        // copy type (HEX, MOT, DMP:I/O, DMP:ASCII, ASM:DB), drop type of the same format
        int[][] formats = {{6, 1}, {7, 2}, {5, 3}, {4, 3}, {3, 6}};
        String[] names = {"ram.hex", "ram.mot", "io.dmp", "ascii.dmp", "db.asm"};
        // Loading this all-zero 1K file with drop type 0 clears the page between rounds; the check
        // on byte 5, which was 6, proves the clear took effect.
        File zeros = tmp.newFile("zeros.bin");
        Files.write(zeros.toPath(), new byte[0x400]);
        for (int i = 0; i < formats.length; i++) {
            editor.copyOrDump(formats[i][0], true);
            File copy = source(names[i], SwingUtil.getClipboardText());
            editor.loadFile(zeros, 0);
            assertEquals(0, ram(0x400)[5]);
            // The copied text is loaded back with the drop type paired with its copy type, and the
            // whole page must match the snapshot.
            editor.loadFile(copy, formats[i][1]);
            assertArrayEquals(names[i], kept, ram(0x400));
        }
    }
}
