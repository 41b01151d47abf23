package hal8999.u80.display;

import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import hal8999.panel.Machine2;

import java.io.File;

public final class TvdDecoder extends Display {
    private static final int[] colorTable = {0xff000000, 0xff0000ff, 0xff00ff00, 0xffff0000, 0xff808040, 0xff804080, 0xff408080, 0xffffffff, 0xff404040};
    private boolean isTvd03;
    private boolean isNarrow;
    private int baseAddress;
    private int attrBits;
    private int paletteShift;
    private int mode;
    private boolean narrowMode;
    private int pendingCycles;
    private int[] palette;
    private final int cyclesLong;
    private final int cyclesShort;
    private final int cyclesBlank;
    private String label;
    private static final int[] BANK_BASES = { 0x8000, 0x8100, 0x8200, 0x8300, 0x8000, 0x8080, 0x8100, 0x8180, 0x8200, 0x8280, 0x8300, 0x8380, 0x8000 };

    public TvdDecoder(Machine2 config, int[] memory) {
        super(config, memory);
        cyclesLong =  (int)((config.clockFrequency << 6) * 340.0 / 1000000.0 + 0.5);
        cyclesShort = (int)((config.clockFrequency << 6) * 170.0 / 1000000.0 + 0.5);
        cyclesBlank = (int)((config.clockFrequency << 6) / 15750.0F * 524.0F * 0.5 + 0.5);
    }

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
        list.setSelectedIndex(variant);
        return list;
    }

    public final void selectMode(int mode) {
        setMode(mode);
    }

    public final void setMode(int mode) {
        this.mode = mode &= 30;
        attrBits = (mode | 1) << 16;
        narrowMode = (mode & 4) == 0;
        paletteShift = (mode & 24) >>> 1;
    }

    final void setupDisplay(Machine2 config) {
        palette = new int[16];
        selectVram(config.vramList.value);
        lineCache = new int[256];
    }

    public final int advance(int elapsed) {
        if ((pendingCycles -= elapsed) <= 0) {
            if (isTvd03) {
                if (!narrowMode) {
                    elapsed += renderMixedFrame();
                } else {
                    int curBit, hiBit, loBit;
                    int lineBytes;
                    if ((mode & 2) != 2) {
                        lineBytes = 256;
                        outputSink.setPixel(32, 6);
                        int cacheIdx = 0;
                        for (int addr = 0; addr < lineBytes; ++addr) {
                            loBit = videoRam[baseAddress + addr];
                            hiBit = videoRam[(baseAddress + addr) + 256];
                            curBit = loBit | attrBits | (hiBit << 8);
                            if (curBit == lineCache[addr])
                                cacheIdx += ((addr & 7) != 7) ? 32 : (32 + 1280);
                            else {
                                // each bit fills a 4x6 pixel block
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 128) >>> 6) | ((hiBit & 128) >>> 7)];
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 64) >>> 5) | ((hiBit & 64) >>> 6)];
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 32) >>> 4) | ((hiBit & 32) >>> 5)];
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 16) >>> 3) | ((hiBit & 16) >>> 4)];
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 8) >>> 2) | ((hiBit & 8) >>> 3)];
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 4) >>> 1) | ((hiBit & 4) >>> 2)];
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 2)) | ((hiBit & 2) >>> 1)];
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 1) << 1) | (hiBit & 1)];
                                // mark the cell's screen area for redraw
                                outputSink.markDirty((addr & 7) << 5, (addr >>> 3) * 6);
                                // remember the cell so it is skipped while unchanged
                                lineCache[addr] = curBit;
                                // next cell; after the last one in a row, move to the next cell row
                                cacheIdx += ((addr & 7) != 7) ? 4 : (4 + 1280);
                            }
                        }
                        outputSink.setMode(blankColor);
                        pendingCycles += cyclesBlank;
                        elapsed += cyclesLong + cyclesLong;
                    } else
                    {
                        outputSink.setPixel(32, 6);
                        int cacheIdx = 0;
                        for (int addr = 0; addr < 256; ++addr) {
                            int cellVal = videoRam[baseAddress + addr];
                            if (cellVal == lineCache[addr])
                                cacheIdx += ((addr & 7) != 7) ? 32 : (32 + 1280);
                            else {
                                // each bit fills a 4x6 pixel block
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (cellVal & 128) == 0 ? colorLow : colorHigh;
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (cellVal & 64) == 0 ? colorLow : colorHigh;
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (cellVal & 32) == 0 ? colorLow : colorHigh;
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (cellVal & 16) == 0 ? colorLow : colorHigh;
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (cellVal & 8) == 0 ? colorLow : colorHigh;
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (cellVal & 4) == 0 ? colorLow : colorHigh;
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (cellVal & 2) == 0 ? colorLow : colorHigh;
                                cacheIdx += 4;
                                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (cellVal & 1) == 0 ? colorLow : colorHigh;
                                // mark the cell's screen area for redraw
                                outputSink.markDirty((addr & 7) << 5, (addr >>> 3) * 6);
                                // remember the cell so it is skipped while unchanged
                                lineCache[addr] = cellVal;
                                // next cell; after the last one in a row, move to the next cell row
                                cacheIdx += ((addr & 7) != 7) ? 4 : (4 + 1280);
                            }
                        }
                        outputSink.setMode(blankColor);
                        pendingCycles += cyclesBlank;
                        elapsed += cyclesLong;
                    }
                }
            } else if (isNarrow) {
                elapsed += renderNarrowFrame();
            } else
                elapsed += renderWideFrame();
        }
        return elapsed;
    }

    private int renderNarrowFrame() {
        int colorHigh = this.colorHigh;
        int colorLow = this.colorLow;
        outputSink.setPixel(256 >>> 3, 6);
        int cacheIdx = 0;
        for (int addr = 0; addr < 256; ++addr) {
            int curByte = videoRam[baseAddress + addr];
            if (curByte == lineCache[addr])
                cacheIdx += ((addr & 7) != 7) ? 32 : (32 + 1280);
            else {
                // each bit fills a 4x6 pixel block
                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 128) == 0 ? colorLow : colorHigh;
                cacheIdx += 4;
                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 64) == 0 ? colorLow : colorHigh;
                cacheIdx += 4;
                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 32) == 0 ? colorLow : colorHigh;
                cacheIdx += 4;
                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 16) == 0 ? colorLow : colorHigh;
                cacheIdx += 4;
                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 8) == 0 ? colorLow : colorHigh;
                cacheIdx += 4;
                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 4) == 0 ? colorLow : colorHigh;
                cacheIdx += 4;
                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 2) == 0 ? colorLow : colorHigh;
                cacheIdx += 4;
                frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 1) == 0 ? colorLow : colorHigh;
                // mark the cell's screen area for redraw
                outputSink.markDirty((addr & 7) << 5, (addr >>> 3) * 6);
                // remember the cell so it is skipped while unchanged
                lineCache[addr] = curByte;
                // next cell; after the last one in a row, move to the next cell row
                cacheIdx += ((addr & 7) != 7) ? 4 : (4 + 1280);
            }
        }
        outputSink.setMode(blankColor);
        pendingCycles += cyclesBlank;
        return cyclesLong;
    }

    private int renderWideFrame() {
        int colorHigh = this.colorHigh;
        int colorLow = this.colorLow;
        outputSink.setPixel(64, 6);
        int cacheIdx = 0;
        for (int addr = 0; addr < 128; ++addr) {
            int curByte = videoRam[baseAddress + addr];
            if (curByte == lineCache[addr])
                cacheIdx += ((addr & 3) != 3) ? 64 : (64 + 1280);
            else {
                // each bit fills an 8x6 pixel block
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 128) == 0 ? colorLow : colorHigh;
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 64) == 0 ? colorLow : colorHigh;
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 32) == 0 ? colorLow : colorHigh;
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 16) == 0 ? colorLow : colorHigh;
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 8) == 0 ? colorLow : colorHigh;
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 4) == 0 ? colorLow : colorHigh;
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 2) == 0 ? colorLow : colorHigh;
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = (curByte & 1) == 0 ? colorLow : colorHigh;
                // mark the cell's screen area for redraw
                outputSink.markDirty((addr & 3) << 6, (addr >>> 2) * 6);
                // remember the cell so it is skipped while unchanged
                lineCache[addr] = curByte;
                // next cell; after the last one in a row, move to the next cell row
                cacheIdx += ((addr & 3) != 3) ? 8 : (8 + 1280);
            }
        }
        outputSink.setMode(blankColor);
        pendingCycles += cyclesBlank;
        return cyclesShort;
    }

    private int renderMixedFrame() {
        if ((mode & 2) == 2)
            return renderWideFrame();
        outputSink.setPixel(64, 6);
        int cacheIdx = 0;
        for (int addr = 0; addr < 128; ++addr) {
            int loBit = videoRam[baseAddress + addr];
            int hiBit = videoRam[(baseAddress + addr) + 256];
            int curBit = loBit | attrBits | (hiBit << 8);
            if (curBit == lineCache[addr])
                cacheIdx += ((addr & 3) != 3) ? 64 : (64 + 1280);
            else {
                // each bit pair fills an 8x6 pixel block
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 128) >>> 6) | ((hiBit & 128) >>> 7)];
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 64) >>> 5) | ((hiBit & 64) >>> 6)];
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 32) >>> 4) | ((hiBit & 32) >>> 5)];
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 16) >>> 3) | ((hiBit & 16) >>> 4)];
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 8) >>> 2) | ((hiBit & 8) >>> 3)];
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 4) >>> 1) | ((hiBit & 4) >>> 2)];
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 2)) | ((hiBit & 2) >>> 1)];
                cacheIdx += 8;
                frameBuffer[cacheIdx + 1287] = frameBuffer[cacheIdx + 1286] = frameBuffer[cacheIdx + 1285] = frameBuffer[cacheIdx + 1284] = frameBuffer[cacheIdx + 1283] = frameBuffer[cacheIdx + 1282] = frameBuffer[cacheIdx + 1281] = frameBuffer[cacheIdx + 1280] = frameBuffer[cacheIdx + 1031] = frameBuffer[cacheIdx + 1030] = frameBuffer[cacheIdx + 1029] = frameBuffer[cacheIdx + 1028] = frameBuffer[cacheIdx + 1027] = frameBuffer[cacheIdx + 1026] = frameBuffer[cacheIdx + 1025] = frameBuffer[cacheIdx + 1024] = frameBuffer[cacheIdx + 775] = frameBuffer[cacheIdx + 774] = frameBuffer[cacheIdx + 773] = frameBuffer[cacheIdx + 772] = frameBuffer[cacheIdx + 771] = frameBuffer[cacheIdx + 770] = frameBuffer[cacheIdx + 769] = frameBuffer[cacheIdx + 768] = frameBuffer[cacheIdx + 519] = frameBuffer[cacheIdx + 518] = frameBuffer[cacheIdx + 517] = frameBuffer[cacheIdx + 516] = frameBuffer[cacheIdx + 515] = frameBuffer[cacheIdx + 514] = frameBuffer[cacheIdx + 513] = frameBuffer[cacheIdx + 512] = frameBuffer[cacheIdx + 263] = frameBuffer[cacheIdx + 262] = frameBuffer[cacheIdx + 261] = frameBuffer[cacheIdx + 260] = frameBuffer[cacheIdx + 259] = frameBuffer[cacheIdx + 258] = frameBuffer[cacheIdx + 257] = frameBuffer[cacheIdx + 256] = frameBuffer[cacheIdx + 7] = frameBuffer[cacheIdx + 6] = frameBuffer[cacheIdx + 5] = frameBuffer[cacheIdx + 4] = frameBuffer[cacheIdx + 3] = frameBuffer[cacheIdx + 2] = frameBuffer[cacheIdx + 1] = frameBuffer[cacheIdx] = palette[paletteShift | ((loBit & 1) << 1) | (hiBit & 1)];
                // mark the cell's screen area for redraw
                outputSink.markDirty((addr & 3) << 6, (addr >>> 2) * 6);
                // remember the cell so it is skipped while unchanged
                lineCache[addr] = curBit;
                // next cell; after the last one in a row, move to the next cell row
                cacheIdx += ((addr & 3) != 3) ? 8 : (8 + 1280);
            }
        }
        outputSink.setMode(blankColor);
        pendingCycles += cyclesBlank;
        return cyclesShort + cyclesShort;
    }

    public final File resolveFile(int slot, File path) {
        File file = super.loadFileInto(slot, path, colorTable);
        palette[4] = palette[0] = activePalette[1];
        palette[5] = palette[1] = activePalette[2];
        palette[6] = palette[2] = activePalette[3];
        palette[3] = colorLow;
        palette[7] = colorHigh;
        palette[8] = (activePalette[1] & ~0xff) | (activePalette[4] & ~0xffff00);
        palette[9] = (activePalette[2] & ~0xff00) | (activePalette[5] & ~0xff00ff);
        palette[10] = (activePalette[3] & ~0xff0000) | (activePalette[6] & ~0xffff);
        palette[11] = colorLow;
        palette[12] = (activePalette[4] & ~0xff) | (activePalette[1] & ~0xffff00);
        palette[13] = (activePalette[5] & ~0xff00) | (activePalette[2] & ~0xff00ff);
        palette[14] = (activePalette[6] & ~0xff0000) | (activePalette[3] & ~0xffff);
        palette[15] = colorHigh;
        return file;
    }

    public final int selectVram(int variant) {
        baseAddress = BANK_BASES[variant];
        if(isTvd03 = (variant >= 0xc)) {
            if (narrowMode)
                AppUtil.logEntry("VRAM", new StringBuffer("0x").append(AppUtil.toHexBytes(baseAddress, 2)).append("-0x").append(AppUtil.toHexBytes(baseAddress + 511, 2)).toString());
            else {
                int high = baseAddress + 256;
                AppUtil.logEntry("VRAM", new StringBuffer("0x").append(AppUtil.toHexBytes(baseAddress, 2)).append("-0x").append(AppUtil.toHexBytes(baseAddress + 127, 2)).append(" + 0x").append(AppUtil.toHexBytes(high, 2)).append("-0x").append(AppUtil.toHexBytes(high + 127, 2)).toString());
            }
            label = new StringBuffer("TVD-03[").append(AppUtil.toHexBytes(baseAddress, 2)).append("]").toString();
        }
        else if(isNarrow = variant < 4) {
            AppUtil.logEntry("VRAM", new StringBuffer("0x").append(AppUtil.toHexBytes(baseAddress, 2)).append("-0x").append(AppUtil.toHexBytes(baseAddress + 255, 2)).toString());
            label = new StringBuffer("TVD-01[").append(AppUtil.toHexBytes(baseAddress, 2)).append("]").toString();
        } else {
            AppUtil.logEntry("VRAM", new StringBuffer("0x").append(AppUtil.toHexBytes(baseAddress, 2)).append("-0x").append(AppUtil.toHexBytes(baseAddress + 128 - 1, 2)).toString());
            label = new StringBuffer("TVD-01[").append(AppUtil.toHexBytes(baseAddress, 2)).append(":32x32]").toString();
        }
        
        return variant;
    } 
    
    public final String getLabel() {
        return label;
    }
}
