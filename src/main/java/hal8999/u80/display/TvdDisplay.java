/*
 * Draws the 512 character codes at 0xFE00 through FONT glyphs on a half-frame schedule. advance
 * subtracts the elapsed time from pendingCycles; once that runs out, it redraws only the cells
 * whose code changed since lineCache and adds cyclesBlank back. Rows 8 to 11 of each 12-row cell
 * are always drawn in the background colour.
 */
package hal8999.u80.display;

import hal8999.panel.Machine2;

/**
 * TVD-02 character board: VRAM 0xFE00-0xFFFF, 32x16 characters in cells of 8x12 pixels
 * (256x192). The character generator comes from the FONT slot, 8 bytes per character shown in
 * the top 8 rows of a cell.
 */
public final class TvdDisplay extends Display {
   private int[] fontData;
   private int pendingCycles;
   private final int cyclesBlank;

   public TvdDisplay(Machine2 config, int[] memory) {
      super(config, memory);
      // Half of 524 lines at 15750 Hz, in 1/64-cycle units, rounded to the nearest unit.
      cyclesBlank = (int)((config.clockFrequency << 6) / 15750.0F * 524.0F * 0.5 + 0.5);
   }

   final void setupDisplay(Machine2 config) {
      lineCache = new int[512];
      // 2048 entries hold 256 codes of 8 bytes each, indexed as code << 3 | row.
      fontData = new int[2048];
      readBytesAt("FONT", fontData, config.slotPaths[3], config.slotOffsets[3]);
   }

   public final int read(int address) {
      return videoRam[address];
   }

   public final void write(int address, int data) {
      videoRam[address] = data;
   }

   public final int advance(int elapsed) {
      if ((pendingCycles -= elapsed) > 0) {
         return elapsed;
      }
      outputSink.setPixel(8, 12);
      for (int cell = 0; cell < 512; cell++) {
         int code = videoRam[0xfe00 + cell];
         if (code == lineCache[cell]) {
            continue;
         }
         // Text row cell >>> 5 starts 12 pixel rows down per row: cell 33 gives (1 * 12 << 8) + 8
         // = 3080.
         int pixelOffset = ((cell >>> 5) * 12 << 8) + ((cell & 31) << 3);
         for (int row = 0; row < 12; row++, pixelOffset += 256) {
            // Below the 8 glyph rows the bits are 0, so the gap between text rows shows colorLow.
            int bits = row < 8 ? fontData[code << 3 | row] : 0;
            for (int x = 0; x < 8; x++) {
               frameBuffer[pixelOffset + x] = (bits & (128 >>> x)) == 0 ? colorLow : colorHigh;
            }
         }
         outputSink.markDirty((cell & 31) << 3, (cell >>> 5) * 12);
         lineCache[cell] = code;
      }
      outputSink.setMode(blankColor);
      // Adding rather than assigning keeps any overshoot, so redraws stay one half frame apart.
      pendingCycles += cyclesBlank;
      return elapsed;
   }

   public final String getLabel() {
      return "TVD-02";
   }
}
