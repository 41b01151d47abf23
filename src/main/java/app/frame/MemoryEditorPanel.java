/*
 * Edits memory pages from a PageCursor in a hex view, with a group combo box and a value spinner
 * to choose the page, a Backup button above and a find/replace panel below. Every control sends a
 * command to actionPerformed. Group and value map to a flat page index through the model, and each
 * page keeps its own scroll and cursor position. Find and replace text becomes byte arrays through
 * parseInput, and the model formats selections for the clipboard or for printing.
 */
package app.frame;

import hal8999.device.EmulatorControl;
import hal8999.z80.Buffers;
import hal8999.z80.PageCursor;
import hal8999.editor.AppUtil;
import hal8999.editor.Code;
import hal8999.editor.HexEditor;
import hal8999.editor.HexSpinner;
import hal8999.editor.StateTask;
import hal8999.editor.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public final class MemoryEditorPanel
    extends JPanel
    implements EmulatorControl, ActionListener {

    private static final String[] noDataLabels = {
	"No Data <Search>", 
	"No Data <Replace>"
    };

    private HexEditor hexView;

    private FindReplacePanel searchInput;

    private JComboBox   blockCombo;
    private HexSpinner  spinner;
    private JButton     backupButton;

    private PageCursor model;
    /**
     * selectedIndex is the group shown in the combo box, selectedValue is the spinner value within
     * it, and currentMode is the flat page index those two map to.
     */
    private int selectedIndex, selectedValue, currentMode;
    /**
     * Holds the last spinner value chosen for each group, so coming back to a group brings back
     * its value; indexed like the combo box entries.
     */
    private int[] values;

    private JScrollBar scrollBar;
    private int[] scrollPositions;
    private int[] cursorPositions;

    /**
     * Search/replace input cache
     */
    private String charTable;
    /**
     * A scratch buffer of 256 entries, allocated on the first parse and reused after that;
     * lastSearch and lastResult cache the most recent successful parse.
     */
    private int[]  searchBuffer;
    private String lastSearch;
    private int[]  lastResult;

    public MemoryEditorPanel(PageCursor source, DropTargetListener dropListener, char[] charMapping, String charTable) {
        super(new BorderLayout());
        model = source;
        this.charTable = charTable;
        String blockName = null;
        JScrollPane scrollPane;

        values = new int[source.groupRows.length];
        scrollPositions = new int[source.pages.length];
        cursorPositions = new int[source.pages.length];

        selectedIndex   = source.group;
        selectedValue   = source.offset;
        currentMode     = source.index;

        values[selectedIndex] = selectedValue;

	/*
	 * hex view inside a scroll pane
	 */
	scrollPane = HexEditor.createPane(source.page, source.original, source.baseAddress, charMapping, charTable, this);
	scrollBar  = scrollPane.getVerticalScrollBar();
	hexView    = (HexEditor) scrollPane.getViewport().getView();

	/*
	 * backup button
	 */
	backupButton = new JButton("Backup");
	backupButton.setActionCommand("backup");
	backupButton.addActionListener(this);

	/*
	 * block menu
	 */
        blockCombo = new JComboBox();
	Font blockFont = blockCombo.getFont();
	blockFont = new Font("DialogInput", Font.BOLD, blockFont.getSize());
	blockCombo.setFont(blockFont);
	// Adds names[groupRows[i]] for each group in order and stops early at the first null name, so
	// combo box indices match group indices.
	for (int i=0; ((blockName = i >= source.groupRows.length ? null : source.names[source.groupRows[i]]) != null); i++) {
            blockCombo.addItem(blockName);
        }
        blockCombo.setSelectedIndex(selectedIndex);
	blockCombo.addActionListener(this);

	/*
	 * page spinner
	 */
	spinner = new HexSpinner(this);
	spinner.setRange(source.count(selectedIndex), selectedValue);

	/*
	 * search/replace input
	 */
	searchInput = new FindReplacePanel(this);

	JPanel countPane;
	JPanel pane;

	countPane = new JPanel(new BorderLayout());
	countPane.add(blockCombo, BorderLayout.CENTER);
	countPane.add(spinner,    BorderLayout.EAST);
	pane = new JPanel(new BorderLayout());
	pane.add(countPane,    BorderLayout.CENTER);
	pane.add(backupButton, BorderLayout.EAST);
	add(pane,           BorderLayout.NORTH);
        add(scrollPane,     BorderLayout.CENTER);
	add(searchInput,    BorderLayout.SOUTH);

	/*
	 * event interceptors
	 */
	ActionMap actionMap = hexView.getActionMap();
	InputMap  inputMap  = hexView.getInputMap(JComponent.WHEN_FOCUSED);
	String    action    = "disasm";
	actionMap.put(action, new DisasmAction(this));
	// Ctrl+D in the hex view prints the selection through copyOrDump with type 1.
	inputMap.put(KeyStroke.getKeyStroke("control D"), action);

	/*
	 * context menu
	 */
        new Code(hexView, this);

	/*
	 * drop target
	 */
        new DropTarget(hexView, dropListener);

	/*
	 * focus order
	 */
        blockCombo.setNextFocusableComponent(spinner.getTextField());
        spinner.getTextField().setNextFocusableComponent(hexView);
    }

    public final void focusView() {
        hexView.requestFocus();
    }

    /**
     * mode setting shared from both combo box and spinner...
     */
    private void switchMode(int index) {
        // The outgoing page's positions must be saved before currentMode is overwritten; otherwise
        // they would be stored under the new page.
        scrollPositions[currentMode] = scrollBar.getValue();
        cursorPositions[currentMode] = hexView.getPosition();
        currentMode = index;
        // The model switches using selectedIndex and selectedValue, so callers must update those
        // first; the view then takes the model's new page, original and base address.
        model.select(selectedIndex, selectedValue);

	hexView.setData(model.page, model.original, model.baseAddress);
	// The scroll value goes to StateTask.postLater instead of being set on the scroll bar here,
	// while the cursor position is restored at once.
	StateTask.postLater(this, scrollPositions[index]);
	hexView.setPosition(cursorPositions[currentMode]);
    }

    public final void reloadIfModified() {
        boolean changed = false;

        // Nothing happens unless the model is flagged stale; the flag is cleared after reload, so
        // later calls do nothing until it is set again.
        if (model.stale) {
            model.reload();
            model.stale = false;
            changed = true;
        }

	if (!changed) return;

	hexView.init();
    }

    public final void loadFile(File file, int fileType) {
        int val;

        model.device.writeAt(model.page, model.tableId);
	switch (fileType) {
        case 0:
            val = Buffers.loadBin("MemoryEditor", model.page, model.baseAddress, file);
            break;
        case 1:
            val = Buffers.loadIntelHex("MemoryEditor", model.page, model.baseAddress, file);
            break;
        case 2:
            val = Buffers.loadMotorolaS("MemoryEditor", model.page, model.baseAddress, file);
            break;
        case 3:
            val = Buffers.loadDump("MemoryEditor", model.page, model.baseAddress, file);
	    break;
	default:
            val = model.device.saveState("MemoryEditor", model.page, model.baseAddress, file, fileType);
	    break;
	}
        // The loader's result packs two values, the low 16 bits and the bits above them; for
        // example 0x00020010 becomes tryWrite(0x0010, 2).
        model.tryWrite(val & 0xFFFF, val >>> 16);
	hexView.init();
    }

    /**
     * Copies the selection to the clipboard or prints it
     */
    final void copyOrDump(int type, boolean copy) {
	// Only the first selection range is used: element 0 is the start and element 1 is the length.
	int[][] sel = hexView.getSelectionRange();
	int from = sel[0][0];
	int length = sel[0][1];

	String dump = null;

	switch (type) {
        case 0:
            dump = model.formatValue(from, length, 0x06);
            break;
        // Type 1 and any type without its own case use this format; placing default between cases
        // does not change which case matches.
        default:
            dump = model.formatValue(from, length, 0x00);
            break;
        case 2:
            dump = model.formatValue(from, length, 0x04, 0x10);
            break;

        case 3:
            dump = model.formatValue(from, length, 0x05, 0x10);
            break;
        case 4:
            dump = model.formatValue(from, length, 0x03, 0x08);
            break;
        case 5:
            dump = model.formatValue(from, length, 0x03, 0x10);
            break;

        case 6:
            dump = model.formatValue(from, length, 0x01);
            break;
        case 7:
            dump = model.formatValue(from, length, 0x02);
            break;
	}

	if (copy) {
            SwingUtil.setClipboardText(dump);
	} else {
            AppUtil.print(dump);
	}
    }

    public final void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();

	if (cmd.equals("backup")) {
	    hexView.backup();
	    return;
	}

	// On a combo box change, the group's remembered value picks the flat page and the view
	// switches only if that page differs. The spinner is then reset from selectedIndex and
	// selectedValue either way.
	if (cmd.equals("comboBoxChanged")) {
	    int groupIdx = blockCombo.getSelectedIndex();
	    int mode = model.flatIndex(groupIdx, values[groupIdx]);
	    if (mode != currentMode) {
		selectedIndex = groupIdx;
		selectedValue = values[groupIdx];
		switchMode(mode);
	    }
	    spinner.setRange(model.count(selectedIndex), selectedValue);
	    return;
	}

	// On a spinner change, the new value is remembered for the current group and applied only when
	// it maps to a different flat page.
	if (cmd.equals("spinnerChanged")) {
	    int valIdx = spinner.getValue();
	    int mode = model.flatIndex(selectedIndex, valIdx);
	    if (mode != currentMode) {
		values[selectedIndex] = valIdx;
		selectedValue = valIdx;
		switchMode(mode);
	    }
	    return;
	}

	/*
	 * popup menu
	 */
	if (cmd.startsWith("copy=")) {
            // The number that AppUtil.getInt reads from the command, as built in setListener,
            // becomes the copyOrDump type.
            copyOrDump(AppUtil.getInt(cmd), true);
	    return;
	}
	if (cmd.startsWith("dump=")) {
            copyOrDump(AppUtil.getInt(cmd), false);
	    return;
	}

	int action = -1;
	if      (cmd.equals("searchPrev"))  action = 1;
	else if (cmd.equals("searchNext"))  action = 2;
	if (action >= 0) {
	    search(action);
	    return;
	}

	if      (cmd.equals("replaceAll"))  action = 0;
	else if (cmd.equals("replacePrev")) action = 1;
	else if (cmd.equals("replaceNext")) action = 2;
	if (action >= 0) {
	    replace(action);
	    return;
	}

	System.out.println(e);
    }

    final void search(int action) {
	int[] data = parseInput(searchInput.getSearchText(), false);
	if (data == null) return;
	hexView.findMatch(data, action == 1);
    }

    final void replace(int action) {
	int[] data = parseInput(searchInput.getSearchText(), false);
	if (data == null) return;
	int[] repl = parseInput(searchInput.getReplaceText(), true);
	if (repl == null) return;
	if (action == 0) {
	    hexView.replaceAll(data, repl);
	}
	else {
	    hexView.replace(data, repl, action == 1);
	}
    }

    private int[] parseInput(String input, boolean isReplace) {
	if (searchBuffer == null) {
	    searchBuffer = new int[256];
	}

	// Text equal to the last successfully parsed input returns the cached array without parsing or
	// warnings, whether it came from the search field or the replace field.
	if (input.equals(lastSearch)) {
	    return lastResult;
	}

	int length = 0;

	String upper = input.toUpperCase();
	if      (upper.startsWith("HEX:")) {
	    length = parseBytes(searchBuffer, input.substring(0x04), false);
	}
	else if (upper.startsWith("ASC:")) {
	    length = parseBytes(searchBuffer, input.substring(0x04), true);
	}
	else if (upper.startsWith("ASM:")) {
	    length = model.lookup(searchBuffer, input.substring(0x04), 0x06);
	}
	else if (upper.startsWith("ASZ:")) {
	    length = model.lookup(searchBuffer, input.substring(0x04), 0x07);
	}
	else {
	    length = parseBytes(searchBuffer, input, false);
	}

	// parseBytes signals a full buffer by returning one more than its capacity, for example 257
	// for the 256-entry buffer.
	if (length > searchBuffer.length) {
	    AppUtil.error("MemEditor", "Buffer Overflow");
	    return null;
	}

	// Zero covers both empty input and a parse error, so an error message is followed by the No
	// Data warning.
	if (length == 0) {
	    AppUtil.warn("MemEditor", noDataLabels[isReplace ? 1 : 0]);
	    return null;
	}

	lastSearch = input;
	lastResult = new int[length];
	System.arraycopy(searchBuffer, 0, lastResult, 0, length);

	return lastResult;
    }

    /**
     * Parses hex digits, or text with \x hex and \ char escapes,
     * into data; returns the byte count, data.length + 1 on overflow
     * and 0 on error.
     */
    private int parseBytes(int[] data, String enc, boolean ascii) {

	int index = 0;
	int ln = enc.length();
	int rc = 0;
	if (!ascii) {

	    boolean hi = false;

	    while (index < ln) {
		char ch = enc.charAt(index++);
		if (ch == ' ' || ch == '\r' || ch == '\n') {
		    continue;
		}

		int k = "0123456789abcdef0123456789ABCDEF".indexOf(ch);
		if (k < 0) {
		    AppUtil.error(null, "Bad Number Format");
		    return 0;
		}

		if (!hi) {
		    if (rc == data.length) return rc + 1;
		    data[rc] = (k & 0x0F) << 4;
		} else {
		    data[rc] = (data[rc] & 0xF0) | (k & 0x0F);
		    rc++;
		}
		hi = !hi;
	    }
	    // An odd digit count is read as if it had a leading zero. The bytes shift right by one
	    // nibble, so ABC gives 0A BC rather than AB C0.
	    if (hi) {
		for (int i=rc; i>0; i--) {
		    data[i] = ((data[i - 1] & 0x0F) << 4) | (data[i] >>> 4);
		}
		data[0] = data[0] >>> 4;
		rc++;
	    }
	    return rc;
	}

	// In text mode, state is 0 for a plain character and -1 right after a backslash; positive
	// values count the bits still to fill, 8 after \x and 4 for a single escaped character, which
	// is replaced by its position in charTable.
	int state = 0;

	boolean isHex = false;

	int value = 0;
	while (index < ln) {
	    char ch = enc.charAt(index++);
	    if (state == -1) {
		if (ch == 'x') {
		    isHex = true;
		    state = 8;
		    value = 0;
		    continue;
		}
		isHex = false;
		state = 4;
	    }
	    if (state > 0) {
		state   -= 4;
		if (!isHex) {
		    int i = charTable.indexOf(ch);
		    if (i <= 0) {
			    AppUtil.error(null, "Bad Character");
			    return 0;
		    }
		    value = i & 0xff;

		} else if (isHex) {
		    int i = "0123456789abcdef0123456789ABCDEF".indexOf(ch);
		    if (i < 0) {
			AppUtil.error(null, "Bad Hex Character");
			return 0;
		    }
		    // The first hex digit goes into bits 4 to 7 and the second into bits 0 to 3, so \x41
		    // stores 0x41; text that ends inside an escape adds no byte for it.
		    value |= (i & 0xf) << state;
		}
		if (state > 0) continue;

	    } else {
		if (ch == '\\') {
		    state = -1;
		    continue;
		}
		value = ch;
		// Characters below 0x100 are stored as their own code. Wider ones must appear in charTable
		// at a position above 0 and are stored as that position.
		if (ch >= 0x100) {
		    int i = charTable.indexOf(ch);
		    if (i <= 0) {
			AppUtil.error(null, "Bad Character");
			return 0;
		    }
		    value = i & 0xff;
		}
	    }
	    if (rc == data.length) return rc + 1;
	    data[rc++] = value;
	}

	return rc;
    }

    public final void setRegion(int index, int value) {
        if (model.tryWrite(index, value)) hexView.init();
    }

    /**
     * Fills the popup menu with the copy and dump entries
     */
    public final void setListener(Code menu) {
	String command = "copy=";
	// Each entry sends copy= or dump= followed by a decimal number, which actionPerformed passes
	// on as the copyOrDump type. Copy (disasm) and Disassemble both use type 0, and Copy (dump)
	// and Memory Dump both use type 1.
	SwingUtil.addPopupItem(this, menu, "Copy (disasm)", command + 0x00);
	SwingUtil.addPopupItem(this, menu, "Copy (dump)",   command + 0x01);
	menu.addSeparator();
	SwingUtil.addPopupItem(this, menu, "Copy (BAS:DATA)", command + 0x02);
	SwingUtil.addPopupItem(this, menu, "Copy (ASM:DB)",   command + 0x03);
	SwingUtil.addPopupItem(this, menu, "Copy (DMP:ASCII)",   command + 0x04);
	SwingUtil.addPopupItem(this, menu, "Copy (DMP:I/O)",   command + 0x05);
	SwingUtil.addPopupItem(this, menu, "Copy (HEX)",   command + 0x06);
	SwingUtil.addPopupItem(this, menu, "Copy (MOT)",   command + 0x07);
	menu.addSeparator();
	command = "dump=";
	SwingUtil.addPopupItem(this, menu, "Disassemble", command + 0x00);
	SwingUtil.addPopupItem(this, menu, "Memory Dump", command + 0x01);
	menu.addSeparator();
    }

    public final void setRepeat(int position) {
	scrollBar.setValue(position);
    }
}
