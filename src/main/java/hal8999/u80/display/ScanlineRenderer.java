/*
 * Draws the 1024 bytes at 0x8000 into the frame buffer once per half frame. advance counts
 * pendingCycles down; when it reaches zero or below, it redraws only the bytes that differ from
 * lineCache and adds cyclesBlank back. Each byte becomes 8 dots, and each dot is a column 6 pixels
 * tall. The dot and background palette indexes come from the config lists or from selectVram and
 * selectColor, which reselect the bank so the colours are recomputed and the cache is cleared.
 */
package hal8999.u80.display;

import hal8999.editor.OptionList;
import hal8999.panel.Machine2;

/**
 * TV interface of the TK-80: draws RAM 0x8000-0x83FF as 32 rows of 256 dots, each dot 1x6
 * pixels (256x192). The left list picks the dot colour, the right list the background.
 */
public final class ScanlineRenderer extends Display {
   public static final OptionList createColorList(int which, int selected) {
      OptionList list = new OptionList(new String[]{"Black", "Green", "Blue", "Cyan",
            "Red", "Yellow", "Magenta", "White"}, which == 0 ? 7 : 0);
      list.setSelectedIndex(selected);
      return list;
   }
   private int foreground;
   private int background;
   private int bank;
   private int pendingCycles;
   private final int cyclesBlank;

   public ScanlineRenderer(Machine2 config, int[] memory) {
      super(config, memory);
      // This is half of 524 lines at 15750 Hz, in 1/64-cycle units: at 2000000 Hz, 128000000 /
      // 15750 * 262 gives about 2129270.
      cyclesBlank = (int)((config.clockFrequency << 6) / 15750.0F * 524.0F * 0.5 + 0.5);
   }

   final void setupDisplay(Machine2 config) {
      lineCache = new int[1024];
      foreground = config.vramList.value;
      background = config.colorList.value;
   }

   final void updatePalette(int bank) {
      // Storing the bank first lets selectVram and selectColor reapply the same bank; the colours
      // from indexes 0 and 7 set by super are then replaced by the chosen entries.
      super.updatePalette(this.bank = bank);
      colorHigh = activePalette[foreground];
      colorLow = activePalette[background];
   }

   public final int selectVram(int index) {
      foreground = index;
      setPaletteIndex(bank);
      return index;
   }

   public final int selectColor(int index) {
      background = index;
      setPaletteIndex(bank);
      return index;
   }

   public final int advance(int elapsed) {
      // The overshoot carries over: pendingCycles can go negative, and adding cyclesBlank keeps
      // the remainder, so redraw times do not drift.
      if ((pendingCycles -= elapsed) > 0) {
         return elapsed;
      }
      outputSink.setPixel(8, 6);
      for (int addr = 0; addr < 1024; addr++) {
         int bits = videoRam[0x8000 + addr];
         if (bits == lineCache[addr]) {
            continue;
         }
         // Row addr >>> 5 starts at pixel row row * 6 of the 256-wide buffer, and column (addr &
         // 31) * 8; for example, addr 33 gives 6 * 256 + 8 = 1544.
         int pixelOffset = ((addr >>> 5) * 6 << 8) + ((addr & 31) << 3);
         for (int x = 0; x < 8; x++) {
            int color = (bits & (128 >>> x)) == 0 ? colorLow : colorHigh;
            // y steps down one 256-pixel row at a time, six times, filling the dot's column.
            for (int y = 0; y < 6 * 256; y += 256) {
               frameBuffer[pixelOffset + x + y] = color;
            }
         }
         outputSink.markDirty((addr & 31) << 3, (addr >>> 5) * 6);
         lineCache[addr] = bits;
      }
      outputSink.setMode(blankColor);
      // The next redraw falls one half frame after this one was due, not after now.
      pendingCycles += cyclesBlank;
      return elapsed;
   }

   public final String getLabel() {
      return "TV-Interface";
   }
}
