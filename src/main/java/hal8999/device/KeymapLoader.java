/*
 * Turns host key events, text or raw files, strings and touch-panel taps into codes for the
 * emulated keyboard, pushing them through the subclass's encode into a DumpFormats buffer.
 * processKey is a three-state machine: a first key either emits at once or starts a sequence, a
 * second key picks an entry from codeTable, and an optional third key ORs in a modifier before
 * flushPending emits the result. loadKeymap reads tab-separated files, either binding keys through
 * the abstract bind methods or filling a touch-panel KeyMap that setRange and formatRange later
 * query. loadKeyboard and loadFromString replace the buffer's source with a whole encoded text.
 * Each loader calls reset first, so any pending sequence and buffered codes are dropped.
 */
package hal8999.device;

import java.io.File;

public abstract class KeymapLoader
		implements hal8999.device.EmulatorControl {
	/**
	 * Indexed by row (the event's upper 16 bits, 0 to 31). The low nibble is a column, bits 4 to
	 * 11 are a group index, and any bit in 0xF000 makes the row emit its group byte directly.
	 */
	private final static int[] rowLookup = {
		64272, 15, 31, 47, 64323, 63, 79, 86,
		64289, 111, 127, 143, 159, 175, 64340, 191,
		207, 223, 232, 249, 64306, 271, 279, 303,
		309, 335, 64031, 64047, 64063, 64079, 64095, 64271
	};
	/**
	 * Ten entries per group, indexed group * 10 + column; -1 marks no entry. Entries whose top
	 * byte is 0xFF are flushed at once, others keep a modifier group index in their top byte.
	 */
	private final static int[] codeTable = {
		-16720182, -16720181, -16720180, -16720179, -16720178, 33611467, -1, -1, -1, -1,
		-16777034, -16777028, -16777032, -16777026, -16777030, 33554625, 50331841, -1, -1, -1,
		-16720192, -16720191, -16720190, -16720189, -16720188, 33611457, 33611459, 57028, -1, -1,
		-16734260, -16734004, -16777012, -16733492, -16733236, 33554636, -1, -1, -1, -1,
		-16720202, -16720201, -16720200, -16720199, -16720198, 33611447, -1, -1, -1, -1,
		-16777014, -16777013, -16777012, -16777011, -16777010, 33554635, -1, -1, -1, -1,
		-5448004, -16720196, -5382468, -5579076, -5316932, 33611452, -1, -1, -1, -1,
		-16777034, -16777033, -16777032, -16777031, -16777030, 33554615, -1, -1, -1, -1,
		-16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1, -1,
		-16777009, -16777008, -16777007, -16777006, -16777005, 33554640, -1, -1, -1, -1,
		-16777019, -16777018, -16777017, -16777016, -16777015, 33554630, -1, -1, -1, -1,
		-16719926, -16719925, -16719924, -16719923, -16719922, 33611723, -1, -1, -1, -1,
		-16734280, -16734024, -16777032, -16733512, -16733256, 33554616, -1, 184, -1, -1,
		-16777001, -16777000, -16776999, -16776998, -16776997, 33554648, -1, -1, -1, -1,
		-16777029, -16777028, -16777027, -16777026, -16777025, 33554620, 50331836, -1, -1, -1,
		-16777024, -16777023, -16777022, -16777021, -16777020, 33554625, 33554627, 196, 16777410, -1,
		-5775693, -5710157, -16720205, -5579085, -5513549, 33611443, -1, -1, -1, -1,
		-16776996, -16734029, -16777037, -16733517, -16777050, 16777395, -1, -1, -1, -1,
		-16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1, 83886080,
		-16777004, -16777038, -16777003, -16733518, -16777002, -1, -1, -1, -1, -1,
		-16720197, -16720196, -16720195, -16720194, -16720193, 33611452, -1, -1, -1, -1
	};
	/**
	 * Six groups of five modifier masks, indexed by the pending entry's top byte * 5 + column,
	 * ORed into the pending code.
	 */
	private final static int[] modifierTable = {
		10944512, 11010048, 11075584, 11141120, 11206656, 10944512, 11010048, 0, 11141120, 11206656,
		11272192, 11010048, 11337728, 11141120, 11403264, 11272192, 0, 11337728, 11141120, 11403264,
		11272192, 0, 11337728, 0, 11403264, 0, 0, 11468800, 0, 0
	};
	/**
	 * Filled with -1 by each keymap load before bindCode/bindKey run.
	 */
	protected int[] keyCodes = new int[1024];
	/**
	 * 0 waits for a first key, 1 for the second key of a sequence, 2 for a modifier key.
	 */
	protected int state;
	private int pendingCodes, lastrow;
	private hal8999.device.EmulatorControl listener;
	/**
	 * Non-null only while a touch-panel file is loaded; setListener and loadKeymap attach this
	 * object only then.
	 */
	private String fileName;
	private hal8999.editor.KeyMap keyTable;
	private int lineBreakCode;
	protected hal8999.device.DumpFormats buffer;
	private String keyMap;
	protected boolean autoMode;
	protected int blasterDelay;
	private boolean trace;
	/**
	 * Maps a character to a one-byte code. Values below 256 pass through. Halfwidth Katakana take
	 * their low byte plus 0x40, so 0xFF61 gives 0x61 + 0x40 = 0xA1. Listed CP1252 characters get
	 * their byte, and any other character gets its position in keyMap or, failing that, its own
	 * low byte.
	 */
	private static int toCharCode(int value, String keyMap) {
		if (value < 256) { //Base Latin + Latin-1 Sup
			return value;
		}
		if (value > 0xFF60 && value < 0xFFA0) { //Halfwidth Katakana
			return (char)(value & 0x00FF) + 0x40;
		}
//CP1252
		if (value == '\u20AC') {//Euro
			return (char)0x80;
		}
		if (value == '\u201A') {//Single Low-9 Quotation Mark
			return (char)0x82;
		}
		if (value == '\u0192') {//Latin Small Letter F with Hook
			return (char)0x83;
		}
		if (value == '\u201E') {//Double Low-9 Quotation Mark
			return (char)0x84;
		}
		if (value == '\u2026') {//Horizontal Ellipsis
			return (char)0x85;
		}
		if (value == '\u2020') {//Dagger
			return (char)0x86;
		}
		if (value == '\u2021') {//Double Dagger
			return (char)0x87;
		}
		if (value == '\u02C6') {//Modifier Letter Circumflex Accent
			return (char)0x88;
		}
		if (value == '\u2030') {//Per Mille Sign
			return (char)0x89;
		}
		if (value == '\u0160') {//Latin Capital Letter S with Caron
			return (char)0x8A;
		}
		if (value == '\u2039') {//Single Left-pointing Angle Quotation
			return (char)0x8B;
		}
		if (value == '\u0152') {//Latin Capital Ligature OE
			return (char)0x8C;
		}
		if (value == '\u017D') {//Latin Capital Letter Z with Caron
			return (char)0x8E;
		}
		if (value == '\u2018') {//Left Single Quotation Mark
			return (char)0x91;
		}
		if (value == '\u2019') {//Right Single Quotation Mark
			return (char)0x92;
		}
		if (value == '\u201C') {//Left Double Quotation Mark
			return (char)0x93;
		}
		if (value == '\u201D') {//Right Double Quotation Mark
			return (char)0x94;
		}
		if (value == '\u2022') {//Bullet
			return (char)0x95;
		}
		if (value == '\u2013') {//En Dash
			return (char)0x96;
		}
		if (value == '\u2014') {//Em Dash
			return (char)0x97;
		}
		if (value == '\u02DC') {//Small Tilde
			return (char)0x98;
		}
		if (value == '\u2122') {//Trade Mark Sign
			return (char)0x99;
		}
		if (value == '\u0161') {//Latin Small Letter S with Caron
			return (char)0x9A;
		}
		if (value == '\u203A') {//Single Right-pointing Angle Quotation
			return (char)0x9B;
		}
		if (value == '\u0153') {//Latin Small Ligature OE
			return (char)0x9C;
		}
		if (value == '\u017E') {//Latin Small Letter Z with Caron
			return (char)0x9E;
		}
		if (value == '\u0178') {//Latin Capital Letter Y with Diaeresis
			return (char)0x9F;
		}
//Keymap
		int index;
		// Only the low byte of the position is kept, so positions of 256 and above wrap.
		if ((index = keyMap.indexOf((char)value)) >= 0) {
			return index & 0x00FF;
		}
		return value & 0x00FF;
	}
	/**
	 * A negative blasterRate sets the delay from its absolute value but leaves auto mode off. When
	 * lockKeys is null, the method returns before buffer and keyTable are created, so members that
	 * use them need a non-null config.lockKeys.
	 */
	public KeymapLoader(AbstractConfig config, int height, String keyMap, int newline) {
		if (config.blasterRate != null) {
			int delay;
			setAutoBlaster(Math.abs(delay = config.blasterRate.value), delay > 0);
		}
		this.keyMap = keyMap;
		if (config.lockKeys == null) {
			return;
		}
		buffer = new hal8999.device.DumpFormats();
		lineBreakCode = newline;
		keyTable = new hal8999.editor.KeyMap(256, height);
		initBuffer(config.typerLevel.value);
	}
	public void reset(boolean enable) {
		if (buffer == null) {
			return;
		}
		state = 0;
		buffer.clear();
	}
	public final void exit() {
		listener = null;
	}
	/**
	 * A null argument keeps the current listener. The listener receives this object only when a
	 * touch-panel file is loaded, and null otherwise.
	 */
	public final void setListener(hal8999.device.EmulatorControl obj) {
		if (obj == null) {
			return;
		}
		if ((listener = obj) != null) {
			listener.attach(fileName == null ? null : this);
		}
	}
	/**
	 * value carries the row in its upper 16 bits, and event is the code emitted whenever the key
	 * does not fit the current sequence.
	 */
	protected final void processKey(int value, int event) {
		int r;
		int mask;
		switch (state) {
			default:
				break;
			case 0:
				lastrow = r = value >>> 16;
				// Rows above 31 lie outside rowLookup and are passed on unchanged.
				if (r > 31) {
					emit(event);
				}
				else if (((mask = rowLookup[r]) & 0xF000) != 0) {
					emit((mask >>> 4) & 0x00FF);
				}
				else {
					state =  1;
				}
				break;
			case 1:
				// Repeating the first key emits a fixed code: row 13 also ends the sequence, and
				// other rows stay in state 1 so further repeats emit again.
				if (lastrow == (r = value >>> 16)) {
					if (r == 13) {
						emit(0x00DD);
						state = 0;
					}
					else {
						emit(0x00AF);
					}
					break;
				}
				// The group comes from the first key's row and the column from the second key's
				// row. A column above 9 or a -1 entry aborts the sequence with the raw event.
				r = (rowLookup[lastrow] >>> 4) & 0x00FF;
				if ((value = value >>> 16) <= 31 && (value = (rowLookup[value] & 0x0F)) <= 9
				&& (pendingCodes = codeTable[r * 10 + value]) != ~0) {
					if ((pendingCodes & 0xFF000000) == 0xFF000000) {
						flushPending();
					}
					else {
						state = 2;
					}
				}
				else {
					emit(event);
					state = 0;
				}
				break;
			case 2:
				// a column 0 to 4 picks one of the group's five modifiers
				if ((value >>> 16) <= 31 && (value = rowLookup[value >>> 16] & 0x0F) <= 4) {
					pendingCodes |= modifierTable[(pendingCodes >>> 24) * 5 + value];
					flushPending();
				}
				else {
					emit(event);
					state = 0;
				}
				break;
		}
	}
	/**
	 * Needs buffer to be set; push returning true means the buffer was full, which is only logged,
	 * and the code is not retried.
	 */
	protected final void emit(int value) {
		if (buffer.push(encode(value))) {
			hal8999.editor.AppUtil.error("Keyboard[Util]", "InternalBuffer FULL");
		}
	}
	/**
	 * Emits the low three bytes, lowest first, skipping zero bytes and ignoring the top byte;
	 * 0x00123456 emits 0x56, 0x34, 0x12.
	 */
	private void flushPending() {
		int value;
		for (int i = 0; i < 3; i++) {
			if ((value = pendingCodes & 0xFF) != 0) {
				emit(value);
			}
			pendingCodes >>>= 8;
		}
		state = 0;
	}
	/**
	 * Hook applied to every loaded character other than CR and LF before encode; the default
	 * leaves it unchanged.
	 */
	protected int transform(int value) {
		return value;
	}
	protected abstract int encode(int value);
	/**
	 * kind 0 loads a keymap and any other kind a touch panel. For the touch panel, a null file
	 * unloads the current one, detaches the listener and returns null. A directory is returned
	 * without reading, so the caller can use it as a location.
	 */
	public final java.io.File loadKeymap(int kind, java.io.File file) {
		reset(true);
		String tag;
		{
			if (kind == 0) {
				tag = "Keymap";
				resetKeymap();
				java.util.Arrays.fill(keyCodes, -1);
			}
			else {
				tag = "TouchPanel";
				keyTable.clear();
				if (file == null) {
					if (fileName != null) {
						hal8999.editor.AppUtil.logRemoved(tag, null);
						fileName = null;
					}
					if (listener != null) {
						listener.attach(null);
					}
					return null;
				}
			}
		}
		if ((file = hal8999.editor.AppUtil.checkExistingFile(tag, file)).isDirectory()) {
			return file;
		}
		hal8999.editor.AppUtil.logRemovedFile(tag, file);
		java.io.BufferedReader br = null;
		int code, REG, ADDR, DATA;
		String text, token, strCode, strRegister, strAddr, strChar;
		java.util.StringTokenizer st;
		try {
			text = hal8999.editor.AppUtil.readEncodingOrDefault(file);
			br = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(file), text));
			while ((text = br.readLine()) != null) {
				// Empty lines, lines starting with "//" and lines with no tokens are ignored; "##"
				// prints its next token as a message.
				if (text.length() == 0) {
					//Skip
				}
				else if (!(st = new java.util.StringTokenizer(text, "\t")).hasMoreTokens()
						|| (token = st.nextToken()).startsWith("//")) {
					//Skip
				}
				else if (token.startsWith("##")) {
					if (st.hasMoreTokens()) {
						hal8999.editor.AppUtil.print(st.nextToken());
					}
					hal8999.editor.AppUtil.print("\n");
				}
				else if (kind == 0) {
					// A code of -1 takes two integers for bindKey. Other codes below 1024 take a
					// row, a data value read with Long.decode (so hex and octal prefixes work, cut
					// to int) and a map index, where a map index outside 0 to 31 becomes 0xFF.
					if ((code = Integer.parseInt(token)) == -1) {
						strRegister = st.nextToken();
						ADDR = Integer.parseInt(strRegister);
						strCode = st.nextToken();
						bindKey(ADDR, Integer.parseInt(strCode));
					}
					else if (code < keyCodes.length) {
						strRegister = st.nextToken();
						ADDR = Integer.parseInt(strRegister);
						strCode = st.nextToken();
						DATA = (int)(java.lang.Long.decode(strCode).longValue());
						strAddr = st.nextToken();
						if ((REG = java.lang.Integer.parseInt(strAddr)) < 0 || REG >= rowLookup.length) {
							REG = 0x00FF;
						}
						bindCode(code, ADDR, DATA, REG);
					}
					else {
						hal8999.editor.AppUtil.logEntry(tag, new StringBuffer("unknown code = ").append(text).toString());
					}
				}
				else {
					// Touch-panel lines give code, x, y, data, a key string and an optional label,
					// which defaults to the key string itself.
					code = Integer.parseInt(token);
					ADDR = Integer.parseInt(st.nextToken());
					REG = Integer.parseInt(st.nextToken());
					DATA = Integer.parseInt(st.nextToken());
					strChar = st.nextToken();
					long keys = 0L;
					long key;
					char c;
					int pos = 0;
					// up to four 16-bit key codes are packed into one long
					for (int i = 0; pos < strChar.length(); i += 0x0010) {
						if ((c = strChar.charAt(pos++)) == '\\') {
							switch (c = strChar.charAt(pos++)) {
								case 'X':
									key = encode(Integer.parseInt(strChar.substring(pos, pos + 2), 0x10));
									pos += 2;
									break;
								case 'p':
									key = 0L;
									pos += 3;
									break;
								case 'x':
									key = encode(Integer.parseInt(strChar.substring(pos, pos + 2), 0x10));
									pos += 2;
									break;
								default:
									key = encode(c);
									break;
							}
						}
						else {
							key = encode(toCharCode(c, keyMap));
						}
						keys |= key << i;
						if (i == 0x0030) {
							break;
						}
					}
					if (st.hasMoreTokens()) {
						strChar = st.nextToken();
					}
					keyTable.addKey(code, ADDR, REG, DATA, keys, strChar);
				}
			}
		}
		catch(java.io.IOException ex) {
			hal8999.editor.AppUtil.warnException(tag, ex);
		}
		catch(java.util.NoSuchElementException ex) {
			hal8999.editor.AppUtil.warnException(tag, ex);
		}
		catch (IndexOutOfBoundsException ex) {
			hal8999.editor.AppUtil.warnException(tag, ex);
		}
		catch (NumberFormatException ex) {
			hal8999.editor.AppUtil.warnException(tag, ex);
		}
		finally {
			if (br != null) {
				try {
					br.close();
				}
				catch (java.io.IOException ex) {
					hal8999.editor.AppUtil.exitOnException(tag, ex);
				}
			}
		}
		if (kind == 1) {
			fileName = file.getName();
			if (listener != null) {
				listener.attach(this);
			}
		}
		return file;
	}
	protected abstract void resetKeymap();
	protected abstract void bindKey(int code, int assigned);
	protected abstract void bindCode(int code, int row, int data, int map);
	public final String getFileName() {
		return fileName;
	}
	/**
	 * Returns null for a null file and the directory for a directory. An empty file is accepted
	 * but leaves the buffer source untouched, and a read error on the encoding returns the nearest
	 * directory. A null encoding selects byte-wise raw loading; otherwise the file is read as text
	 * in that charset.
	 */
	public final java.io.File loadKeyboard(java.io.File file) {
		reset(true);
		if (file == null) {
			return null;
		}
		if ((file = hal8999.editor.AppUtil.checkExistingFile("Keyboard", file)).isDirectory()) {
			return file;
		}
		hal8999.editor.AppUtil.logInputFile("Keyboard", file);
		if (file.length() == 0) {
			return file;
		}
		String text;
		try {
			text = hal8999.editor.AppUtil.readEncoding(file);
		}
		catch (java.io.IOException ex) {
			hal8999.editor.AppUtil.warnExceptionFile(ex, file);
			return hal8999.editor.AppUtil.nearestDirectory(file);
		}
		if (text == null) {
			hal8999.editor.AppUtil.logInput("Keyboard", "RAW mode");
			return loadRaw(file);
		}
		else {
			hal8999.editor.AppUtil.logInput("Keyboard", new StringBuffer("TXT mode (").append(text).append(")").toString());
			return loadText(file, text);
		}
	}
	/**
	 * One code per byte, so the array sized to the file length is filled exactly. CR gives
	 * lineBreakCode and an LF right after it gives 0, so "A\r\nB" becomes A, newline, 0, B after
	 * encoding. A lone LF also gives lineBreakCode.
	 */
	private File loadRaw(File file) {
		java.io.BufferedInputStream input = null;
		int oldCode = 0;
		int value;
		try {
			int[] source;
			int i;
			input = new java.io.BufferedInputStream(new java.io.FileInputStream(file));
			source = new int[(int)(file.length())];
			for (i = 0; (value = input.read()) != -1; ) {
				if (value == '\n') {
					value = oldCode == 0 ? lineBreakCode : 0;
					oldCode = 0;
				}
				else if (value == '\r') {
					value = lineBreakCode;
					oldCode = 1;
				}
				else {
					value = transform(value);
					oldCode = 0;
				}
				source[i++] = encode(value);
			}
			buffer.setSource(source);
		}
		catch (java.io.IOException ex) {
			hal8999.editor.AppUtil.warnException(null, ex);
			return hal8999.editor.AppUtil.nearestDirectory(file);
		}
		finally {
			if(input != null){
				try {
					input.close();
				} catch (java.io.IOException ex) {
					hal8999.editor.AppUtil.exitOnException("Keyboard[Util]", ex);
				}
			}
		}
		return file;
	}
	private File loadText(File file, String charset) {
		java.io.BufferedReader reader = null;
		try {
			int d;
			java.lang.StringBuffer buf;
			(reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(file), charset))).readLine();
			buf = new java.lang.StringBuffer();
			while ((d = reader.read()) != -1) {
				buf.append((char)d);
			}
			parseText(buf.toString());
		}
		catch (java.io.IOException ex) {
			hal8999.editor.AppUtil.warnException(null, ex);
			return hal8999.editor.AppUtil.nearestDirectory(file);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (java.io.IOException ex) {
					hal8999.editor.AppUtil.exitOnException("Keyboard[Util]", ex);
				}
			}
		}
		return file;
	}
	/**
	 * Same CR/LF rule as loadRaw, applied after normalizeNewlines and toCharCode; null or empty
	 * input leaves the buffer as reset left it.
	 */
	private void parseText(String inputString) {
		if (inputString == null || inputString.length() == 0) {
			return;
		}
		inputString = hal8999.editor.AppUtil.normalizeNewlines(inputString);
		int[] source = new int[inputString.length()];
		int c, sourceCode, oldCode = 0;
		for (int i = 0; i < source.length; i++) {

			if ((c = toCharCode(inputString.charAt(i), keyMap)) == '\n') {
				sourceCode = oldCode == 0 ? lineBreakCode : 0;
				oldCode = 0;
			}
			else if(c == '\r'){
				sourceCode = lineBreakCode;
				oldCode = 1;
			}
			else {
				sourceCode = transform(c);
				oldCode = 0;
			}
			source[i] = encode(sourceCode);
		}
		buffer.setSource(source);
	}
	public final void loadFromString(String inputString) {
		reset(true);
		parseText(inputString);
	}
	public abstract void initBuffer(int capacity);
	public final boolean toggleAutoBlaster() {
		return setAutoMode(!autoMode);
	}
	/**
	 * Logs the new setting and returns it.
	 */
	private boolean setAutoMode(boolean value) {
		hal8999.editor.AppUtil.logToggle("AutoBlaster", value);
		return autoMode = value;
	}
	public final boolean enableAutoBlaster(int interval) {
		return setAutoBlaster(interval, true);
	}
	/**
	 * The delay is 300 divided by interval, so 10 gives 30 and 7 gives 42. An interval of 0 throws
	 * ArithmeticException. When enabled is false, the current mode is kept and returned.
	 */
	private boolean setAutoBlaster(int interval, boolean enabled) {
		blasterDelay = 0x012C / interval;
		if (enabled) {
			return setAutoMode(true);
		}
		return autoMode;
	}
	public final void setTrace(boolean enable) {
		hal8999.editor.AppUtil.logToggle("Keyboard[TRACE]", enable);
		trace = enable;
	}
	public final String getTitle() {
		return keyMap;
	}
	/**
	 * Ignored while earlier codes are still buffered or when no key covers the point. Otherwise it
	 * pushes the key's four 16-bit codes, lowest first, including zero ones, and does not check
	 * push's full result.
	 */
	public final void setRange(int pointX, int pointY) {
		if (!buffer.isEmpty()) {
			return;
		}
		if ((pointX = keyTable.findIndex(pointX, pointY)) == -1) {
			return;
		}
		long code = keyTable.getKeyCode(pointX);
		for(pointX = 0; pointX < 4; pointX++) {
			buffer.push((int)(code & 0xFFFF));
			code >>>= 16;
		}
	}
	/**
	 * The coordinates go to the status line only while trace is on; the label comes from the
	 * touch-panel table.
	 */
	public final String formatRange(int pointX, int pointY) {
		if (trace) {
			hal8999.editor.AppUtil.logStatusLine(1, "TouchPanel", new StringBuffer("X=").append(pointX).append(" Y=").append(pointY).append("    ").toString(), false);
		}
		return keyTable.labelAt(pointX, pointY);
	}
}
