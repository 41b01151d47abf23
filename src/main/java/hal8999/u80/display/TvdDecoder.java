/*
 * Turns bytes of machine memory into blocks of pixels in an inherited frame buffer, so
 * memory-mapped display memory can be shown on screen. setupDisplay allocates the palette and the
 * cell cache, then calls selectVram. selectVram uses a variant index to choose the memory window,
 * the layout flags and the label. setMode decodes a mode value into one-plane or two-plane drawing
 * and a palette group. advance is the timed entry point: it counts pendingCycles down, redraws
 * only the cells whose value differs from lineCache, marks them dirty on outputSink and charges
 * the drawing time back to its caller. resolveFile loads a color file through the base class and
 * rebuilds the sixteen-entry palette that the two-plane paths index.
 */
package hal8999.u80.display;

import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import hal8999.panel.Machine2;

import java.io.File;

/**
 * Every drawn frame is 256 pixels wide, with a stride of 256 between pixel rows in frameBuffer. It
 * has 32 cell rows of 6 pixel rows each, 192 pixel rows in all. Narrow layouts put 8 cells of 32
 * pixels in a row and wide layouts put 4 cells of 64 pixels, so both fill exactly 256 pixels.
 */
public final class TvdDecoder extends Display {
    /**
     * Nine ARGB values that resolveFile hands to the base class's loadFileInto; nothing in this
     * class reads them directly.
     */
    private static final int[] colorTable = {0xff000000, 0xff0000ff, 0xff00ff00, 0xffff0000, 0xff808040, 0xff804080, 0xff408080, 0xffffffff, 0xff404040};
    /**
     * True only for variant 12, the layout with two memory planes. selectVram sets it, and advance
     * tests it before isNarrow, so it takes precedence over that flag.
     */
    private boolean isTvd03;
    /**
     * True for variants 0 to 3 (256 bytes, 8 per row). It is only assigned when isTvd03 is false,
     * so it keeps its previous value while variant 12 is selected; advance does not consult it in
     * that case.
     */
    private boolean isNarrow;
    /**
     * First machine address of the window, taken from BANK_BASES. Cells are read as
     * videoRam[baseAddress + addr], so videoRam is indexed by machine address. The second plane of
     * the two-plane layouts sits 256 addresses higher.
     */
    private int baseAddress;
    /**
     * Holds (mode | 1) << 16 and is OR'd into every two-plane cell value, so cached values change
     * whenever the mode changes. Bit 16 is always set, so a two-plane value never equals a byte
     * cached by the one-plane paths. For example, mode 8 gives 9 << 16 = 0x90000.
     */
    private int attrBits;
    /**
     * Base index of a four-entry palette group: mode bits 3 and 4 shifted down by one place,
     * giving 0, 4, 8 or 12.
     */
    private int paletteShift;
    /**
     * The mode value with only bits 1 to 4 kept. Bit 1 selects one-plane drawing, bit 2 clears
     * narrowMode, and bits 3 and 4 feed paletteShift.
     */
    private int mode;
    /**
     * True when mode bit 2 is clear. It stays false until setMode first runs. It decides how
     * advance draws variant 12 and which ranges selectVram logs for that variant.
     */
    private boolean narrowMode;
    /**
     * Countdown to the next redraw, in the same units as the elapsed argument of advance. It
     * starts at zero, so the first advance call draws at once. Each draw adds cyclesBlank to it
     * instead of resetting it, so any overshoot below zero shortens the following wait.
     */
    private int pendingCycles;
    /**
     * Sixteen colors that resolveFile fills as four groups of four. Two-plane cells index it with
     * paletteShift plus two bits taken one from each plane.
     */
    private int[] palette;
    /**
     * Cost charged to the caller for each 256 bytes read: clockFrequency << 6, times 340 /
     * 1000000, rounded.
     */
    private final int cyclesLong;
    /**
     * Cost charged for each 128 bytes read, made by the same formula with 170, so it is half of
     * cyclesLong.
     */
    private final int cyclesShort;
    /**
     * Wait between redraws: clockFrequency << 6, divided by 15750, times 262 (524 × 0.5), rounded.
     */
    private final int cyclesBlank;
    private String label;
    /**
     * Start address for each variant index, in the same order as the names in createVariant: four
     * 256-byte windows, then eight 128-byte windows, then 0x8000 for the two-plane variant, which
     * also reads 256 bytes higher. The two arrays must keep the same order and length.
     */
    private static final int[] BANK_BASES = { 0x8000, 0x8100, 0x8200, 0x8300, 0x8000, 0x8080, 0x8100, 0x8180, 0x8200, 0x8280, 0x8300, 0x8380, 0x8000 };

    /**
     * Builds the base display and fixes the three timing constants. palette, lineCache and the
     * window stay unset until setupDisplay runs, so advance and resolveFile must not be called
     * before it.
     */
    public TvdDecoder(Machine2 config, int[] memory) {
        super(config, memory);
        // With clockFrequency 2000000: 2000000 << 6 = 128000000, times 340 / 1000000 = 43520.
        // Adding 0.5 before the int cast rounds to the nearest count.
        cyclesLong =  (int)((config.clockFrequency << 6) * 340.0 / 1000000.0 + 0.5);
        // The same example gives 128000000 × 170 / 1000000 = 21760, half of cyclesLong.
        cyclesShort = (int)((config.clockFrequency << 6) * 170.0 / 1000000.0 + 0.5);
        // The same example gives 128000000 / 15750 ≈ 8126.98, times 524 and 0.5 ≈ 2129269.8, which
        // rounds to 2129270. The division and the first product are done in float, so large clock
        // values carry float rounding.
        cyclesBlank = (int)((config.clockFrequency << 6) / 15750.0F * 524.0F * 0.5 + 0.5);
    }

    /**
     * Builds the chooser for the thirteen display variants. Name i describes the window that
     * BANK_BASES[i] starts, and selectVram accepts the same index.
     */
    public static final OptionList createVariant(int variant) {
        OptionList list = new OptionList(new String[] {
            "TVD-01 : 8000-80FF",
            "TVD-01 : 8100-81FF",
            "TVD-01 : 8200-82FF",
            "TVD-01 : 8300-83FF",
            "TVD-01 : 8000-807F (32x32)",
            "TVD-01 : 8080-80FF (32x32)",
            "TVD-01 : 8100-817F (32x32)",
            "TVD-01 : 8180-81FF (32x32)",
            "TVD-01 : 8200-827F (32x32)",
            "TVD-01 : 8280-82FF (32x32)",
            "TVD-01 : 8300-837F (32x32)",
            "TVD-01 : 8380-83FF (32x32)",
            "TVD-03 : 8000-81FF"
        }, 0);
        // The caller's variant is applied after the list is built. How an index outside 0 to 12 is
        // handled is up to OptionList.
        list.setSelectedIndex(variant);
        return list;
    }

    /**
     * Public entry that forwards straight to setMode with no extra work.
     */
    public final void selectMode(int mode) {
        setMode(mode);
    }

    /**
     * Decodes a mode value into the four fields used by drawing. The new settings show up on the
     * next redraw. A cell is only repainted if its packed value differs from the cached one, which
     * attrBits ensures for two-plane cells.
     */
    public final void setMode(int mode) {
        // Masks with 30 (binary 11110), dropping bit 0 and every bit above bit 4. For example,
        // 0x1F becomes 30 and 0x21 becomes 0. The masked value is both stored and used for the
        // lines below.
        this.mode = mode &= 30;
        // Bit 0 of the masked mode is always clear, so OR'ing in 1 makes attrBits nonzero and
        // different for every distinct mode. Two-plane cells drawn after a mode change therefore
        // differ from every cached value and all get repainted.
        attrBits = (mode | 1) << 16;
        // Modes 0 and 2 leave bit 2 clear and give true; modes 4 and 6 give false.
        narrowMode = (mode & 4) == 0;
        // Mode 24 gives 24 >>> 1 = 12, so two-plane pixels use palette[12] to palette[15]. Mode 8
        // gives 4, so they use palette[4] to palette[7].
        paletteShift = (mode & 24) >>> 1;
    }

    /**
     * Order matters. palette must exist before resolveFile writes into it. selectVram sets the
     * window, flags and label from config.vramList.value, which must lie in 0 to 12. lineCache is
     * sized for the largest layout of 256 cells, and the wide paths use only entries 0 to 127.
     */
    final void setupDisplay(Machine2 config) {
        palette = new int[16];
        selectVram(config.vramList.value);
        lineCache = new int[256];
    }

    /**
     * Takes the time passed since the last call and returns it, plus the cost of a redraw if one
     * was due, so the caller's clock counts drawing as elapsed time. Variant 12 goes to
     * renderMixedFrame when narrowMode is false and is drawn inline here when it is true. Other
     * variants go to renderNarrowFrame or renderWideFrame, chosen by isNarrow.
     */
    public final int advance(int elapsed) {
        // Example: pendingCycles 100 and elapsed 150 leave -50, so a frame is drawn and
        // cyclesBlank is added, leaving cyclesBlank - 50 before the next frame. The test is <= 0,
        // so a call with elapsed 0 while pendingCycles is 0 also draws.
        if ((pendingCycles -= elapsed) <= 0) {
            if (isTvd03) {
                if (!narrowMode) {
                    // renderMixedFrame hands off to renderWideFrame when mode bit 1 is set.
                    elapsed += renderMixedFrame();
                } else {
                    int cell, highByte, lowByte;
                    int lineBytes;
                    // Mode bit 1 clear: two planes of 256 bytes, the low plane at baseAddress and
                    // the high plane 256 above, drawn as 8 cells per row over 32 rows.
                    if ((mode & 2) != 2) {
                        lineBytes = 256;
                        // Passes the cell size, 32 pixels wide (8 bits × 4) and 6 tall, which the
                        // markDirty positions below step by.
                        outputSink.setPixel(32, 6);
                        // Index in frameBuffer of the current cell's top-left pixel. It moves 32
                        // pixels per cell and jumps 5 more pixel rows after the eighth cell of a
                        // row.
                        int pixelOffset = 0;
                        for (int addr = 0; addr < lineBytes; ++addr) {
                            lowByte = videoRam[baseAddress + addr];
                            highByte = videoRam[(baseAddress + addr) + 256];
                            // Packs both plane bytes and the mode bits into one int, so one
                            // comparison with lineCache catches a change in either plane or in the
                            // mode. For example, low 0x0F and high 0xF0 with mode 0 give 0x0F |
                            // 0x10000 | 0xF000 = 0x1F00F.
                            cell = lowByte | attrBits | (highByte << 8);
                            // Unchanged cell: skip its 32 pixels. After the eighth cell of a row,
                            // also skip the other 5 pixel rows (5 × 256 = 1280) so the offset
                            // lands on the next cell row, e.g. from 0 to 8 × 32 + 1280 = 1536.
                            if (cell == lineCache[addr])
                                pixelOffset += ((addr & 7) != 7) ? 32 : (32 + 1280);
                            else {
                                // each bit fills a 4x6 pixel block
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 128) >>> 6) | ((highByte & 128) >>> 7)];
                                // Moves to the next 4-pixel column. Seven such steps plus the
                                // final step after the eighth block make up the 32-pixel cell
                                // width.
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 64) >>> 5) | ((highByte & 64) >>> 6)];
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 32) >>> 4) | ((highByte & 32) >>> 5)];
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 16) >>> 3) | ((highByte & 16) >>> 4)];
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 8) >>> 2) | ((highByte & 8) >>> 3)];
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 4) >>> 1) | ((highByte & 4) >>> 2)];
                                pixelOffset += 4;
                                // Bit 1 of lowByte already sits in the value-2 position, so it
                                // needs no shift, while the high-plane bit is shifted down to 1.
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 2)) | ((highByte & 2) >>> 1)];
                                pixelOffset += 4;
                                // Bit 0 of lowByte is shifted up to become the value-2 term, and
                                // the high-plane bit 0 is used as it stands.
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 1) << 1) | (highByte & 1)];
                                // mark the cell's screen area for redraw
                                outputSink.markDirty((addr & 7) << 5, (addr >>> 3) * 6);
                                // remember the cell so it is skipped while unchanged
                                lineCache[addr] = cell;
                                // next cell; after the last one in a row, move to the next cell row
                                pixelOffset += ((addr & 7) != 7) ? 4 : (4 + 1280);
                            }
                        }
                        outputSink.setMode(blankColor);
                        // Added rather than assigned, so time by which the countdown overshot zero
                        // is taken off the next wait.
                        pendingCycles += cyclesBlank;
                        // Two cyclesLong are charged, one for each 256-byte plane read; in the
                        // 2000000 example that is 87040.
                        elapsed += cyclesLong + cyclesLong;
                    } else
                    {
                        // Mode bit 1 set: one plane of 256 bytes on the same 8-by-32 cell grid. A
                        // clear bit draws colorLow and a set bit draws colorHigh, and the palette
                        // is not used.
                        outputSink.setPixel(32, 6);
                        int pixelOffset = 0;
                        for (int addr = 0; addr < 256; ++addr) {
                            // Cached values in this branch are raw bytes without attrBits. They
                            // never match the values stored by the two-plane branch, so switching
                            // from that branch repaints every cell.
                            int cellVal = videoRam[baseAddress + addr];
                            if (cellVal == lineCache[addr])
                                pixelOffset += ((addr & 7) != 7) ? 32 : (32 + 1280);
                            else {
                                // each bit fills a 4x6 pixel block
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (cellVal & 128) == 0 ? colorLow : colorHigh;
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (cellVal & 64) == 0 ? colorLow : colorHigh;
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (cellVal & 32) == 0 ? colorLow : colorHigh;
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (cellVal & 16) == 0 ? colorLow : colorHigh;
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (cellVal & 8) == 0 ? colorLow : colorHigh;
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (cellVal & 4) == 0 ? colorLow : colorHigh;
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (cellVal & 2) == 0 ? colorLow : colorHigh;
                                pixelOffset += 4;
                                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (cellVal & 1) == 0 ? colorLow : colorHigh;
                                // mark the cell's screen area for redraw
                                outputSink.markDirty((addr & 7) << 5, (addr >>> 3) * 6);
                                // remember the cell so it is skipped while unchanged
                                lineCache[addr] = cellVal;
                                // next cell; after the last one in a row, move to the next cell row
                                pixelOffset += ((addr & 7) != 7) ? 4 : (4 + 1280);
                            }
                        }
                        outputSink.setMode(blankColor);
                        pendingCycles += cyclesBlank;
                        // Only one 256-byte plane was read, so one cyclesLong is charged.
                        elapsed += cyclesLong;
                    }
                }
            } else if (isNarrow) {
                // Variants 0 to 3 use the 256-byte narrow layout; variants 4 to 11 fall to the
                // 128-byte wide layout on the next line.
                elapsed += renderNarrowFrame();
            } else
                elapsed += renderWideFrame();
        }
        // When no frame was due, elapsed comes back unchanged.
        return elapsed;
    }

    /**
     * Draws variants 0 to 3: 256 bytes from baseAddress as 64 by 32 dots of 4 by 6 pixels,
     * colorLow for clear bits and colorHigh for set ones. It adds cyclesBlank to pendingCycles and
     * returns cyclesLong, which advance adds to elapsed.
     */
    private int renderNarrowFrame() {
        // Both colors are copied into locals once, so the 2048 color choices in the loop (256
        // bytes × 8 bits) read locals.
        int colorHigh = this.colorHigh;
        int colorLow = this.colorLow;
        // 256 >>> 3 is 32, the cell width in pixels (8 bits × 4), and 6 is the cell height.
        outputSink.setPixel(256 >>> 3, 6);
        int pixelOffset = 0;
        // Cell addr sits at column addr & 7 and row addr >>> 3. For example, addr 19 is column 3,
        // row 2, with its top-left pixel at 2 × 1536 + 3 × 32 = 3168.
        for (int addr = 0; addr < 256; ++addr) {
            int curByte = videoRam[baseAddress + addr];
            // Equal to the cached byte: nothing is drawn and pixelOffset just moves past the cell,
            // plus 5 pixel rows after column 7.
            if (curByte == lineCache[addr])
                pixelOffset += ((addr & 7) != 7) ? 32 : (32 + 1280);
            else {
                // each bit fills a 4x6 pixel block
                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 128) == 0 ? colorLow : colorHigh;
                pixelOffset += 4;
                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 64) == 0 ? colorLow : colorHigh;
                pixelOffset += 4;
                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 32) == 0 ? colorLow : colorHigh;
                pixelOffset += 4;
                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 16) == 0 ? colorLow : colorHigh;
                pixelOffset += 4;
                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 8) == 0 ? colorLow : colorHigh;
                pixelOffset += 4;
                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 4) == 0 ? colorLow : colorHigh;
                pixelOffset += 4;
                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 2) == 0 ? colorLow : colorHigh;
                pixelOffset += 4;
                frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 1) == 0 ? colorLow : colorHigh;
                // mark the cell's screen area for redraw
                outputSink.markDirty((addr & 7) << 5, (addr >>> 3) * 6);
                // remember the cell so it is skipped while unchanged
                lineCache[addr] = curByte;
                // next cell; after the last one in a row, move to the next cell row
                pixelOffset += ((addr & 7) != 7) ? 4 : (4 + 1280);
            }
        }
        outputSink.setMode(blankColor);
        // Schedules the next redraw one cyclesBlank after the current point of the countdown.
        pendingCycles += cyclesBlank;
        // 256 bytes were read, so the cost is cyclesLong.
        return cyclesLong;
    }

    /**
     * Draws 128 bytes from baseAddress as 32 by 32 dots of 8 by 6 pixels, 4 bytes per row. It
     * serves variants 4 to 11, and variant 12 in wide one-plane mode through renderMixedFrame. It
     * adds cyclesBlank and returns cyclesShort.
     */
    private int renderWideFrame() {
        int colorHigh = this.colorHigh;
        int colorLow = this.colorLow;
        // 64 is the cell width (8 bits × 8 pixels) and 6 the height.
        outputSink.setPixel(64, 6);
        int pixelOffset = 0;
        // Only lineCache[0] to lineCache[127] are touched. Cell addr sits at column addr & 3 and
        // row addr >>> 2; for example, addr 6 is column 2, row 1, starting at offset 1536 + 128 =
        // 1664.
        for (int addr = 0; addr < 128; ++addr) {
            int curByte = videoRam[baseAddress + addr];
            // Unchanged: skip 64 pixels, plus 1280 more after the fourth cell, so the next cell
            // row starts 6 pixel rows down (4 × 64 + 1280 = 1536).
            if (curByte == lineCache[addr])
                pixelOffset += ((addr & 3) != 3) ? 64 : (64 + 1280);
            else {
                // each bit fills an 8x6 pixel block
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 128) == 0 ? colorLow : colorHigh;
                // Seven steps of 8 plus the final step after the eighth block make up the 64-pixel
                // cell width.
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 64) == 0 ? colorLow : colorHigh;
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 32) == 0 ? colorLow : colorHigh;
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 16) == 0 ? colorLow : colorHigh;
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 8) == 0 ? colorLow : colorHigh;
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 4) == 0 ? colorLow : colorHigh;
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 2) == 0 ? colorLow : colorHigh;
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = (curByte & 1) == 0 ? colorLow : colorHigh;
                // mark the cell's screen area for redraw
                outputSink.markDirty((addr & 3) << 6, (addr >>> 2) * 6);
                // remember the cell so it is skipped while unchanged
                lineCache[addr] = curByte;
                // next cell; after the last one in a row, move to the next cell row
                pixelOffset += ((addr & 3) != 3) ? 8 : (8 + 1280);
            }
        }
        outputSink.setMode(blankColor);
        pendingCycles += cyclesBlank;
        // Half the bytes of the narrow layout are read, so half its cost is charged.
        return cyclesShort;
    }

    /**
     * Draws variant 12 when narrowMode is false. With mode bit 1 set it defers to renderWideFrame
     * and reads only the low plane. Otherwise it reads 128 bytes from each plane and draws them on
     * the wide 4-by-32 grid, coloring each 8-by-6 dot from the palette group.
     */
    private int renderMixedFrame() {
        // renderWideFrame already adds cyclesBlank and returns cyclesShort, so this path returns
        // at once without adding anything.
        if ((mode & 2) == 2)
            return renderWideFrame();
        outputSink.setPixel(64, 6);
        int pixelOffset = 0;
        for (int addr = 0; addr < 128; ++addr) {
            int lowByte = videoRam[baseAddress + addr];
            // The high plane is 256 addresses up, so for baseAddress 0x8000 the cells come from
            // 0x8000–0x807F and 0x8100–0x817F, the ranges selectVram logs.
            int highByte = videoRam[(baseAddress + addr) + 256];
            // Same packing as the narrow two-plane branch in advance. These values share
            // lineCache[0..127] with the other paths, and attrBits keeps them apart from one-plane
            // bytes.
            int cell = lowByte | attrBits | (highByte << 8);
            if (cell == lineCache[addr])
                pixelOffset += ((addr & 3) != 3) ? 64 : (64 + 1280);
            else {
                // each bit pair fills an 8x6 pixel block
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 128) >>> 6) | ((highByte & 128) >>> 7)];
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 64) >>> 5) | ((highByte & 64) >>> 6)];
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 32) >>> 4) | ((highByte & 32) >>> 5)];
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 16) >>> 3) | ((highByte & 16) >>> 4)];
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 8) >>> 2) | ((highByte & 8) >>> 3)];
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 4) >>> 1) | ((highByte & 4) >>> 2)];
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 2)) | ((highByte & 2) >>> 1)];
                pixelOffset += 8;
                frameBuffer[pixelOffset + 1287] = frameBuffer[pixelOffset + 1286] = frameBuffer[pixelOffset + 1285] = frameBuffer[pixelOffset + 1284] = frameBuffer[pixelOffset + 1283] = frameBuffer[pixelOffset + 1282] = frameBuffer[pixelOffset + 1281] = frameBuffer[pixelOffset + 1280] = frameBuffer[pixelOffset + 1031] = frameBuffer[pixelOffset + 1030] = frameBuffer[pixelOffset + 1029] = frameBuffer[pixelOffset + 1028] = frameBuffer[pixelOffset + 1027] = frameBuffer[pixelOffset + 1026] = frameBuffer[pixelOffset + 1025] = frameBuffer[pixelOffset + 1024] = frameBuffer[pixelOffset + 775] = frameBuffer[pixelOffset + 774] = frameBuffer[pixelOffset + 773] = frameBuffer[pixelOffset + 772] = frameBuffer[pixelOffset + 771] = frameBuffer[pixelOffset + 770] = frameBuffer[pixelOffset + 769] = frameBuffer[pixelOffset + 768] = frameBuffer[pixelOffset + 519] = frameBuffer[pixelOffset + 518] = frameBuffer[pixelOffset + 517] = frameBuffer[pixelOffset + 516] = frameBuffer[pixelOffset + 515] = frameBuffer[pixelOffset + 514] = frameBuffer[pixelOffset + 513] = frameBuffer[pixelOffset + 512] = frameBuffer[pixelOffset + 263] = frameBuffer[pixelOffset + 262] = frameBuffer[pixelOffset + 261] = frameBuffer[pixelOffset + 260] = frameBuffer[pixelOffset + 259] = frameBuffer[pixelOffset + 258] = frameBuffer[pixelOffset + 257] = frameBuffer[pixelOffset + 256] = frameBuffer[pixelOffset + 7] = frameBuffer[pixelOffset + 6] = frameBuffer[pixelOffset + 5] = frameBuffer[pixelOffset + 4] = frameBuffer[pixelOffset + 3] = frameBuffer[pixelOffset + 2] = frameBuffer[pixelOffset + 1] = frameBuffer[pixelOffset] = palette[paletteShift | ((lowByte & 1) << 1) | (highByte & 1)];
                // mark the cell's screen area for redraw
                outputSink.markDirty((addr & 3) << 6, (addr >>> 2) * 6);
                // remember the cell so it is skipped while unchanged
                lineCache[addr] = cell;
                // next cell; after the last one in a row, move to the next cell row
                pixelOffset += ((addr & 3) != 3) ? 8 : (8 + 1280);
            }
        }
        outputSink.setMode(blankColor);
        pendingCycles += cyclesBlank;
        // Two 128-byte planes cost two cyclesShort, which equals one cyclesLong except for
        // rounding.
        return cyclesShort + cyclesShort;
    }

    /**
     * Loads a file through the base class with colorTable and returns its File. It then rebuilds
     * palette from activePalette entries 1 to 6 and from colorLow and colorHigh as they stand
     * after the load. palette must already exist, so setupDisplay has to run first or the first
     * write throws NullPointerException.
     */
    public final File resolveFile(int slot, File path) {
        File file = super.loadFileInto(slot, path, colorTable);
        // The groups for paletteShift 0 and 4 share their first three colors, activePalette[1] to
        // activePalette[3], and differ only in the fourth entry, colorLow versus colorHigh.
        palette[4] = palette[0] = activePalette[1];
        palette[5] = palette[1] = activePalette[2];
        palette[6] = palette[2] = activePalette[3];
        palette[3] = colorLow;
        palette[7] = colorHigh;
        // Colors are 0xAARRGGBB. ~0xff keeps alpha, red and green of activePalette[1], and
        // ~0xffff00 keeps alpha and blue of activePalette[4]. The OR gives red and green from
        // entry 1 and blue from entry 4.
        palette[8] = (activePalette[1] & ~0xff) | (activePalette[4] & ~0xffff00);
        // ~0xff00 keeps red and blue of activePalette[2], and ~0xff00ff keeps green of
        // activePalette[5].
        palette[9] = (activePalette[2] & ~0xff00) | (activePalette[5] & ~0xff00ff);
        // ~0xff0000 keeps green and blue of activePalette[3], and ~0xffff keeps red of
        // activePalette[6].
        palette[10] = (activePalette[3] & ~0xff0000) | (activePalette[6] & ~0xffff);
        // Fourth entry of the paletteShift 8 group. The paletteShift 12 group ends with colorHigh
        // instead.
        palette[11] = colorLow;
        // Mirror of palette[8] with the sources swapped: red and green from activePalette[4], blue
        // from activePalette[1].
        palette[12] = (activePalette[4] & ~0xff) | (activePalette[1] & ~0xffff00);
        // Red and blue come from activePalette[5], green from activePalette[2].
        palette[13] = (activePalette[5] & ~0xff00) | (activePalette[2] & ~0xff00ff);
        // Green and blue come from activePalette[6], red from activePalette[3].
        palette[14] = (activePalette[6] & ~0xff0000) | (activePalette[3] & ~0xffff);
        palette[15] = colorHigh;
        return file;
    }

    /**
     * Applies a variant index from 0 to 12: sets baseAddress and the layout flags, logs the memory
     * range that will be read, builds the label and returns the index unchanged. lineCache is not
     * touched here, so later draws compare against values cached from the earlier window.
     */
    public final int selectVram(int variant) {
        // An index outside 0 to 12 throws ArrayIndexOutOfBoundsException here, before any flag or
        // the label changes.
        baseAddress = BANK_BASES[variant];
        // The assignment sits inside the condition; only index 12 sets isTvd03, and isNarrow is
        // then left as it was.
        if(isTvd03 = (variant >= 0xc)) {
            // The logged range follows narrowMode at the time of the call. The narrow two-plane
            // layout spans 512 bytes, base to base + 511. Because narrowMode is false until
            // setMode runs, calling this before setMode logs the wide split ranges.
            if (narrowMode)
                AppUtil.logEntry("VRAM", new StringBuffer("0x").append(AppUtil.toHexBytes(baseAddress, 2)).append("-0x").append(AppUtil.toHexBytes(baseAddress + 511, 2)).toString());
            else {
                // The wide two-plane layout reads 128 bytes from each plane; for 0x8000 that is
                // 0x8000–0x807F plus 0x8100–0x817F.
                int high = baseAddress + 256;
                AppUtil.logEntry("VRAM", new StringBuffer("0x").append(AppUtil.toHexBytes(baseAddress, 2)).append("-0x").append(AppUtil.toHexBytes(baseAddress + 127, 2)).append(" + 0x").append(AppUtil.toHexBytes(high, 2)).append("-0x").append(AppUtil.toHexBytes(high + 127, 2)).toString());
            }
            label = new StringBuffer("TVD-03[").append(AppUtil.toHexBytes(baseAddress, 2)).append("]").toString();
        }
        else if(isNarrow = variant < 4) {
            // Indexes 0 to 3 read 256 bytes, base to base + 255; for example, index 1 gives
            // 0x8100–0x81FF.
            AppUtil.logEntry("VRAM", new StringBuffer("0x").append(AppUtil.toHexBytes(baseAddress, 2)).append("-0x").append(AppUtil.toHexBytes(baseAddress + 255, 2)).toString());
            label = new StringBuffer("TVD-01[").append(AppUtil.toHexBytes(baseAddress, 2)).append("]").toString();
        } else {
            // Indexes 4 to 11 read 128 bytes; for example, index 5 gives 0x8080 to 0x8080 + 128 -
            // 1 = 0x80FF.
            AppUtil.logEntry("VRAM", new StringBuffer("0x").append(AppUtil.toHexBytes(baseAddress, 2)).append("-0x").append(AppUtil.toHexBytes(baseAddress + 128 - 1, 2)).toString());
            // The ":32x32" suffix marks the 128-byte layouts in the text getLabel returns.
            label = new StringBuffer("TVD-01[").append(AppUtil.toHexBytes(baseAddress, 2)).append(":32x32]").toString();
        }
        
        return variant;
    } 
    
    /**
     * Returns the text built by the latest selectVram call, or null if selectVram has not run yet.
     */
    public final String getLabel() {
        return label;
    }
}
