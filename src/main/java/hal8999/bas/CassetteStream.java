package hal8999.bas;

import hal8999.editor.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * In-memory tape image. The converters write it (pulses, gaps, titles and data blocks) and a tape
 * channel plays it back, either as level samples built from the channel's waveform tables
 * (startRead) or, without tables, as the plain data bytes (selectTitle).<br>
 * Pulse and gap lengths are in ticks, 4800 per second. A short pulse is mark tone (continuous 1),
 * a mid pulse the channel's third tone (tables 2 and 5, which no decoder takes for data), a long
 * pulse and a gap are no signal; a gap is also an index point. A data block is played as serial
 * frames: a 0 start bit, the data bits LSB first, an optional parity bit and two 1 stop bits, each
 * bit lasting bitsForSpeed(speed) periods of the channel's 0 or 1 table.<br>
 * Mode word (setModeFlag, setFlags, the *USART codes): bits 0-2 the speed (1 = 1200, 2 = 600,
 * 3 = 300, 4 = 150, 5 = 110 bps, 0 = the channel's own), 0x08 double frequency, 0x30 / 0x20 /
 * 0x10 five / six / seven data bits (0 = eight), 0x100 odd and 0x200 even parity.<br>
 * Status bits (getStatus): 0x01 a block starts, 0x04 an index point, 0x20 a title starts, 0x80
 * the end of the tape.
 */
public final class CassetteStream {
    private static final int BLOCK = 0x01, INDEX = 0x04, TITLE = 0x20, END = 0x80;
    // entry kinds; a pulse or gap plays its table index: 1 mark, 2 mid tone, -1 no signal
    private static final int TEXT = 0, TITLE_START = 1, PULSE = 2, DATA = 3;
    // default lengths in ticks for -1: short, mid, long pulse and gap
    // (a trailer's mark outlasts the four seconds after which a channel's recorder closes the file)
    private static final int SHORT_TICKS = 24000, MID_TICKS = 2400, LONG_TICKS = 4800,
        GAP_TICKS = 4800;
    // periods of the 1200/2400 Hz tables per bit, by speed code
    private static final int[] periodsPerBit = {1, 1, 2, 4, 8, 11, 1, 1};
    private static final int[] bitRates = {0, 1200, 600, 300, 150, 110, 0, 0};

    private static final class Title {
        String name;
        String keyMap;
        String panel;
        StringBuffer label = new StringBuffer();
    }

    private static final class Entry {
        int kind;
        String text;        // TEXT: the line; DATA: the line that recreates the block
        Title title;
        int wave;           // PULSE: table index, -1 = no signal
        int ticks;
        int status;         // status raised when the entry is reached
        int mode;
        String folder;
        long pos;
        int[] data;
        int length;
        String description; // DATA: what commitBlock was given
    }

    private final ArrayList<Entry> entries = new ArrayList<Entry>();
    private final ArrayList<Title> titles = new ArrayList<Title>();
    private final int blockStatus;
    private int mode;
    private Entry open;

    // playback
    private int[][] tables;
    private int defaultSpeed;
    private int index = -1;
    private int mark;
    private int status;
    private Title title;
    private Entry block;
    private int blockCount;
    private int[] wave;
    private int phase;
    private int left;
    private int runLength;
    private int byteIndex;
    private int frame;
    private int frameBits;
    private int bitSamples;
    private int[] zeroBit, oneBit;
    private static final int[] silence = new int[1];

    /**
     * @param flags a tape made from one file passes the index bit (0x04), so that each of its
     *              blocks is an index point for the search and the pause mode; a .cas tape passes
     *              0 and has its index points where the script puts them
     */
    public CassetteStream(int flags) {
        blockStatus = BLOCK | (flags & INDEX);
    }

    // ---------------------------------------------------------------- writing

    public void addText(String s) {
        Entry e = new Entry();
        e.kind = TEXT;
        e.text = s;
        entries.add(e);
    }

    public void addTitle(String name) {
        Title t = new Title();
        t.name = name;
        titles.add(t);
        Entry e = new Entry();
        e.kind = TITLE_START;
        e.title = t;
        e.status = TITLE;
        entries.add(e);
    }

    public void appendTitleLabel(String s) {
        lastTitle().label.append(s);
    }

    /** Key map file (*KEY) of the title being written. */
    public void setTitleKeyMap(String path) {
        lastTitle().keyMap = path;
    }

    /** Panel file (*PNL) of the title being written. */
    public void setTitlePanel(String path) {
        lastTitle().panel = path;
    }

    private Title lastTitle() {
        return titles.get(titles.size() - 1);
    }

    public void addShortPulse(int ticks) {
        addPulse(1, ticks < 0 ? SHORT_TICKS : ticks, 0);
    }

    public void addMidPulse(int ticks) {
        addPulse(2, ticks < 0 ? MID_TICKS : ticks, 0);
    }

    public void addLongPulse(int ticks) {
        addPulse(-1, ticks < 0 ? LONG_TICKS : ticks, 0);
    }

    /** Silence that is also an index point (*INDEX). */
    public void addGap(int ticks) {
        addPulse(-1, ticks < 0 ? GAP_TICKS : ticks, INDEX);
    }

    private void addPulse(int wave, int ticks, int status) {
        Entry e = new Entry();
        e.kind = PULSE;
        e.wave = wave;
        e.ticks = ticks;
        e.status = status;
        e.mode = mode;
        entries.add(e);
    }

    /** -1 selects the channel's own format. */
    public void setModeFlag(int flag) {
        mode = flag < 0 ? 0 : flag;
    }

    public int getModeFlag() {
        return mode;
    }

    /** The *USART codes: speed (with 0x08), data bits and parity; -1 leaves a part at default. */
    public void setFlags(int speed, int bits, int parity) {
        mode = (speed < 0 ? 0 : speed) | (bits < 0 ? 0 : bits) | (parity < 0 ? 0 : parity);
    }

    /**
     * Opens a data block.
     * @param comment the script line that recreates the block ("//" starts a continuation)
     * @param folder the folder of its file, or null
     * @param pos its offset in the file, or -1 when the line needs none
     */
    public void startWrite(String comment, String folder, long pos) {
        open = new Entry();
        open.kind = DATA;
        open.text = comment;
        open.folder = folder;
        open.pos = pos;
        open.mode = mode;
        open.data = new int[256];
    }

    public void write(int value) {
        if (open.length == open.data.length)
            open.data = Arrays.copyOf(open.data, open.length << 1);
        open.data[open.length++] = value & 0xff;
    }

    public void commitBlock(String description) {
        open.description = description;
        open.status = blockStatus;
        entries.add(open);
        open = null;
    }

    /**
     * Drops a block that was opened and not committed. Every converter calls it when it ends, so
     * it is called again on a stream that other converters go on writing.
     */
    public void close() {
        open = null;
    }

    // ---------------------------------------------------------------- text

    public static String describeWithModeAndSuffix(String name, int mode, String suffix) {
        StringBuffer sb = new StringBuffer(name);
        if (mode > 0) {
            int rate = bitRates[mode & 7];
            String format = "";
            if ((mode & 0x330) != 0)
                format = (8 - (mode >> 4 & 3))
                    + ((mode & 0x100) != 0 ? "O" : (mode & 0x200) != 0 ? "E" : "N");
            StringBuffer m = new StringBuffer();
            if (rate != 0)
                m.append((mode & 0x08) != 0 ? rate << 1 : rate).append("bps");
            else if ((mode & 0x08) != 0)
                m.append("x2");
            if (format.length() > 0)
                m.append(m.length() > 0 ? "," : "").append(format);
            if (m.length() > 0)
                sb.append("(").append(m).append(")");
        }
        return sb.append(" ").append(suffix).toString();
    }

    public static String bracketed(String s) {
        return new StringBuffer("[").append(s).append("]").toString();
    }

    public static String byteCountText(int n) {
        return new StringBuffer("[").append(n).append(" bytes]").toString();
    }

    /** Inclusive range of addresses. */
    public static String rangeText(int from, int to) {
        return bracketed(AppUtil.toHexBytes(from, 2) + "-" + AppUtil.toHexBytes(to, 2));
    }

    /** The name held in key[from...] up to a 0. */
    public static String describeBlockAt(int[] key, int from) {
        return bracketed(AppUtil.decodeIntsFrom(key, from));
    }

    public static String nameText(String name) {
        return new StringBuffer("\"").append(name).append("\"").toString();
    }

    // ---------------------------------------------------------------- waveform tables

    /**
     * Tables for a channel: 0 and 1 hold one period of the 0 and 1 bit tone (a samples, one 1200
     * Hz period), 3 and 4 the same at double frequency (b samples); 2 and 5, c samples long, one
     * tick (1/4800 s), hold the mid pulse tone and set the length of every pulse.
     */
    public static int[][] newWaveTables(int a, int b, int c) {
        return new int[][] {new int[a], new int[a], new int[c], new int[b], new int[b], new int[c]};
    }

    /** Periods of the bit table that make one bit at a speed code. */
    public static int bitsForSpeed(int code) {
        return periodsPerBit[code & 7];
    }

    // ---------------------------------------------------------------- playback

    /** Plays the data bytes themselves, from title n (1 = first). */
    public void selectTitle(int n) {
        seekTitle(n);
    }

    /**
     * Plays level samples through the channel's tables.
     * @param n the title to start at (1 = first)
     * @param mask the status bits the channel stops at; blocks are index points only when it holds
     *             the index bit too
     * @param speed the channel's own speed code, for blocks whose mode leaves it at 0
     * @param tables the channel's tables from newWaveTables
     * @param from 0 from the one caller (BaseChannel, through FormatLoader.loadFileWithOptions)
     */
    public void startRead(int n, int mask, int speed, int[][] tables, int from) {
        this.tables = tables;
        defaultSpeed = speed;
        for (Entry e : entries)
            if (e.kind == DATA)
                e.status &= BLOCK | mask;
        seekTitle(n);
    }

    /** The next sample, or with no tables the next data byte; 0 past the end. */
    public int read() {
        if (tables == null) {
            while (block == null || byteIndex >= block.length) {
                if (!enter(index + 1))
                    return 0;
            }
            return block.data[byteIndex++];
        }
        while (left == 0) {
            if (!nextRun())
                return 0;
        }
        left--;
        int v = wave[phase];
        if (++phase == wave.length)
            phase = 0;
        return v;
    }

    /** Sets up the next run of samples: the next bit of the block, or the next entry. */
    private boolean nextRun() {
        if (block != null && index < entries.size() && entries.get(index) == block) {
            if (frameBits == 0 && byteIndex < block.length)
                loadFrame(block.data[byteIndex++]);
            if (frameBits > 0) {
                wave = (frame & 1) == 0 ? zeroBit : oneBit;
                frame >>>= 1;
                frameBits--;
                left = runLength = bitSamples;
                phase = 0;
                return true;
            }
        }
        return enter(index + 1);
    }

    /** Start bit, data bits, parity, two stop bits, to be sent from bit 0 up. */
    private void loadFrame(int value) {
        int bits = 8 - (block.mode >> 4 & 3);
        value &= (1 << bits) - 1;
        frame = value << 1;
        frameBits = bits + 1;
        if ((block.mode & 0x300) != 0) {
            int parity = Integer.bitCount(value) & 1;
            if ((block.mode & 0x100) != 0)
                parity ^= 1;
            frame |= parity << frameBits++;
        }
        frame |= 3 << frameBits;
        frameBits += 2;
    }

    /** Enters entry i and raises its status; false at the end of the tape. */
    private boolean enter(int i) {
        index = i;
        left = runLength = 0;
        if (i >= entries.size()) {
            if (i == entries.size())
                status |= END;
            index = entries.size() + 1;
            return false;
        }
        Entry e = entries.get(i);
        status |= e.status;
        int set = (e.mode & 0x08) != 0 ? 3 : 0;
        if (e.kind == TITLE_START) {
            title = e.title;
            block = null;
            blockCount = 0;
        } else if (e.kind == DATA) {
            block = e;
            blockCount++;
            byteIndex = 0;
            frameBits = 0;
            if (tables != null) {
                zeroBit = tables[set];
                oneBit = tables[set + 1];
                bitSamples = bitsForSpeed((e.mode & 7) == 0 ? defaultSpeed : e.mode)
                    * zeroBit.length;
            }
        } else if (e.kind == PULSE && tables != null) {
            wave = e.wave < 0 ? silence : tables[set + e.wave];
            left = runLength = e.ticks * tables[set + 2].length;
            phase = 0;
        }
        return true;
    }

    /** Goes to entry i, to be played from its start; its status is raised again. */
    private void moveTo(int i) {
        if (i > entries.size())
            i = entries.size();
        title = null;
        block = null;
        blockCount = 0;
        for (int k = 0; k < i; k++) {
            Entry e = entries.get(k);
            if (e.kind == TITLE_START) {
                title = e.title;
                blockCount = 0;
                block = null;
            } else if (e.kind == DATA) {
                block = e;
                blockCount++;
            }
        }
        byteIndex = block == null ? 0 : block.length;
        status = 0;
        enter(i);
        mark = i;
    }

    /** Goes to the start of title n (1 = first), the nearest one when n is out of range. */
    public void seekTitle(int n) {
        if (n > titles.size())
            n = titles.size();
        if (n < 1) {
            moveTo(0);
            return;
        }
        Title t = titles.get(n - 1);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).title == t) {
                moveTo(i);
                return;
            }
        }
    }

    /** Goes back to the point set by resetBlockPos (the start of the selected title at first). */
    public void rewindTitle() {
        moveTo(mark);
    }

    /** Makes the entry now playing the point rewindTitle goes back to. */
    public void resetBlockPos() {
        mark = index < 0 ? 0 : Math.min(index, entries.size());
    }

    /** Goes forward to the next entry that raises one of the mask's status bits, or to the end. */
    public void skipUntilStatus(int mask) {
        int i = index + 1;
        while (i < entries.size() && (entries.get(i).status & mask) == 0)
            i++;
        moveTo(i);
    }

    /**
     * When the tape stops: a block left part way is passed over.
     * @return the bytes passed over, 0 when nothing was left part way, or minus the percent played
     *         of a pulse left part way
     */
    public int skipBytes() {
        if (index < 0 || index >= entries.size())
            return 0;
        Entry e = entries.get(index);
        if (e.kind == DATA && (byteIndex > 0 || frameBits > 0) && byteIndex < block.length) {
            int n = block.length - byteIndex;
            byteIndex = block.length;
            frameBits = 0;
            return n;
        }
        return -getProgress();
    }

    /** Percent played of the entry now playing. */
    public int getProgress() {
        if (index < 0 || index >= entries.size())
            return 0;
        Entry e = entries.get(index);
        if (e.kind == DATA && block.length > 0)
            return byteIndex * 100 / block.length;
        if (e.kind == PULSE && tables != null && runLength > 0)
            return (runLength - left) * 100 / runLength;
        return 0;
    }

    /** The status bits raised since the last call. */
    public int getStatus() {
        int s = status;
        status = 0;
        return s;
    }

    public int getTitleNumber() {
        return titles.indexOf(title) + 1;
    }

    public String getTitleName() {
        return title == null ? null : title.name;
    }

    public String getTitleKeyMap() {
        return title == null ? null : title.keyMap;
    }

    public String getTitlePanel() {
        return title == null ? null : title.panel;
    }

    /** The %% lines of the title, or null. */
    public String getTitleDescription() {
        if (title == null || title.label.length() == 0)
            return null;
        return title.label.toString();
    }

    /** Number of the block now playing within its title (0 before the first). */
    public int getTitleBlockCount() {
        return blockCount;
    }

    public String getBlockName() {
        return block == null ? null : block.description;
    }

    /** One line per title for the search menu, or null for a tape without titles. */
    public String[] getTitleNames() {
        if (titles.isEmpty())
            return null;
        String[] names = new String[titles.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = new StringBuffer("#").append(AppUtil.padLeftSpaces(i + 1, 3)).append(" ")
                .append(titles.get(i).name).toString();
        return names;
    }

    /**
     * The tape's index: its text lines, and per title the script lines that would recreate it,
     * each block followed by its description.
     */
    public String buildText() {
        StringBuffer sb = new StringBuffer();
        String folder = null;
        for (Entry e : entries) {
            switch (e.kind) {
                case TEXT:
                    sb.append(e.text).append("\n");
                    break;
                case TITLE_START:
                    sb.append("*TITLE\t").append(e.title.name).append("\n");
                    if (e.title.label.length() > 0)
                        sb.append(AppUtil.prefixLines(e.title.label.toString(), "%%\t"))
                            .append("\n");
                    if (e.title.keyMap != null)
                        sb.append("*KEY\t").append(e.title.keyMap).append("\n");
                    if (e.title.panel != null)
                        sb.append("*PNL\t").append(e.title.panel).append("\n");
                    break;
                case DATA:
                    if (e.folder != null && !e.folder.equals(folder))
                        sb.append("*SRC\t").append(folder = e.folder).append("\n");
                    sb.append(e.text);
                    if (e.pos >= 0)
                        sb.append("\t0x").append(Long.toHexString(e.pos).toUpperCase())
                            .append("\t0x")
                            .append(Long.toHexString(e.pos + e.length - 1).toUpperCase());
                    sb.append("\t// ").append(e.description).append("\n");
                    break;
            }
        }
        return sb.toString();
    }
}
