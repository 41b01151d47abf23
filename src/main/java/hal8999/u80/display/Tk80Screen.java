/*
 * Emulates a Basic Station screen whose 512 character cells can each carry their own foreground
 * and background color. Each write to video RAM copies the currently latched attribute into a
 * per-cell buffer. advance() moves the raster forward by elapsed cycles, builds a 32-cell line
 * from attribute plus font-row bits, and repaints only the cells that changed. updatePalette()
 * chooses between the per-cell buffer and a fixed default, and that choice also drives the blank
 * color, selectIndex and the label; setupDisplay allocates every buffer, so it must run before
 * write or advance.
 */
package hal8999.u80.display;

import hal8999.editor.OptionList;
import hal8999.panel.Machine2;

/**
 * Basic Station display variant with the BS-CA01 color attribute extension. While the extension is active,
 * every character cell carries its own foreground and background color.
 */
public final class Tk80Screen extends BasicStationDisplay {
   /**
    * Entries 0-7 are the eight plain colors and 8-9 are two further sources, which is why
    * paletteMap has ten slots, with slots 8 and 9 left at 0 until setPaletteEntry sets them.
    */
   public static final OptionList createColorList(int id) {
      OptionList colorList = new OptionList(new String[]{"Black", "Green", "Blue", "Cyan",
            "Red", "Yellow", "Magenta", "White", "TK-80/E[PPI:PC0-2]", "TK-M02K[PPI-1:PC0-2]"}, 0);
      colorList.setSelectedIndex(id);
      return colorList;
   }
   /**
    * Color attributes of the 512 character cells. Bits 8-10 hold the foreground color index,
    * bits 12-14 the background color index.
    */
   private int[] buffer;
   private int[] defaultBuffer;
   private int[] activeBuffer;
   private int[] initialBuffer;
   private int attributeBits;
   private boolean useBuffer;
   private int selectedIndex;
   private int[] paletteMap;
   public Tk80Screen(Machine2 config, int[] memory) {
      super(config, memory);
      resolveFile(1, config.crtFiles[1]);
   }
   public final int setAttributeBits(int attributeBits) {
      // The shift moves both color fields into place, so 0x47 is stored as 0x4700, with foreground
      // 7 in bits 8-10 and background 4 in bits 12-14; the unshifted argument is returned.
      this.attributeBits = attributeBits << 0x8;
      return attributeBits;
   }
   public final void setPaletteEntry(int entry, int color) {
      // Masking to three bits keeps the index inside the eight activePalette colors.
      paletteMap[entry] = color & 0x7;
      if (selectedIndex == entry) {
         blankColor = getBlankColor();
      }
   }
   public final void write(int position, int value) {
      // Writes made before the current line is fully buffered are counted so advance() can replay
      // them into cells it has already fetched.
      if (bufferFill < 32) {
         pendingWrites+=noise;
      }
      videoRam[position] = value;
      lastByte = value;
      // the cell takes the attribute that is currently latched
      buffer[position&0x1ff] = attributeBits;
   }
   final void setupDisplay(Machine2 config) {
      super.setupDisplay(config);
      selectedIndex = config.colorList.value;
      paletteMap = new int[10];
      for (int i = 0; i < 8; i++) {
         paletteMap[i] = i;
      }
      buffer = new int[512];
      initialBuffer = new int[512];
      defaultBuffer = new int[512];
      for (int i = 0; i < 512; i++) {
         // Masking with 0x77 keeps two 3-bit color fields, giving random attributes at power-on.
         initialBuffer[i] = ((int)(Math.random() * 256.0)&0x77)<<0x8;
         // 0x700 means foreground index 7 on background index 0.
         defaultBuffer[i] = 0x700;
      }
   }
   public final void refresh(boolean reset) {
      super.refresh(reset);
      if (reset) {
         System.arraycopy(initialBuffer, 0, buffer, 0, 512);
      }
   }
   public final int advance(int duration) {
      if ((cycleAcc+=duration) < nextBreak) {
         return duration;
      }
      if (lineNumber < 128) {
         if (bufferFill == 32) {
            bufferFill = 0;
         }
         // In hold mode the whole line is fetched at once, pending writes are dropped and the
         // lineOffset cycles are charged.
         if (holdActive) {
            pendingWrites = 0;
            cycleAcc+=lineOffset[bufferFill];
            duration += lineOffset[bufferFill];
            while (bufferFill < 32) {
               lineBuffer[bufferFill++] = activeBuffer[vramBase&0x1ff] | (fontData[bankBase | (videoRam[vramBase++] << 3) | rowIndex] ^ xorMask);
            }
         }
         else {
            // Only the cells the beam has reached, looked up from the cycles past the break, are
            // fetched now.
            int cycleEnd = chunkStart[cycleAcc - nextBreak];
            while (bufferFill < cycleEnd) {
               lineBuffer[bufferFill++] = activeBuffer[vramBase&0x1ff] | (fontData[bankBase | (videoRam[vramBase++] << 3) | rowIndex] ^ xorMask);
            }
            int writeTime = cycleAcc - nextBreak - duration;
            while (pendingWrites > 0) {
               int cell = chunkEnd[writeTime];
               if (cell < bufferFill) {
                  // A late write replaces only the glyph bits and keeps the cell's attribute
                  // (0xff00); cells not fetched yet will read video RAM later.
                  lineBuffer[cell] = (lineBuffer[cell]&0xff00) | (fontData[bankBase | (lastByte << 3) | rowIndex] ^ xorMask);
               }
               writeTime += writeStep;
               pendingWrites--;
            }
            // The line is not finished yet, so the next call carries on filling it.
            if (bufferFill < 32) {
               return duration;
            }
         }
         if (lineNumber == 0) {
            outputSink.setPixel(8, 1);
         }
         int pixelOffset = lineNumber << 8;
         for (int idx = 0; idx < 32; idx++) {
            int bufferContent = lineBuffer[idx];
            // lineCache is indexed by lineNumber*32+idx and skips cells whose pixels are
            // unchanged.
            if (bufferContent != lineCache[pixelOffset >>> 3]) {
               int argb0 = activePalette[bufferContent >>> 8 & 7];
               int argb1 = activePalette[bufferContent >>> 12 & 7];
               // Bit 7 is the leftmost pixel; set bits take the foreground color from bits 8-10
               // and clear bits the background from bits 12-14.
               frameBuffer[pixelOffset] = ((bufferContent & 128) == 0 ? argb1 : argb0);
               frameBuffer[pixelOffset + 1] = ((bufferContent & 64) == 0 ? argb1 : argb0);
               frameBuffer[pixelOffset + 2] = ((bufferContent & 32) == 0 ? argb1 : argb0);
               frameBuffer[pixelOffset + 3] = ((bufferContent & 16) == 0 ? argb1 : argb0);
               frameBuffer[pixelOffset + 4] = ((bufferContent & 8) == 0 ? argb1 : argb0);
               frameBuffer[pixelOffset + 5] = ((bufferContent & 4) == 0 ? argb1 : argb0);
               frameBuffer[pixelOffset + 6] = ((bufferContent & 2) == 0 ? argb1 : argb0);
               frameBuffer[pixelOffset + 7] = ((bufferContent & 1) == 0 ? argb1 : argb0);
               outputSink.markDirty(idx << 3, lineNumber);
               lineCache[pixelOffset >>> 3] = bufferContent;
            }
            pixelOffset+=8;
         }
         nextBreak = timingTable[++lineNumber];
         rowIndex = lineNumber&7;
         vramBase = ((lineNumber&0x78) << 2) | 0x7e00;
         return duration;
      }
      // all lines drawn: finish the frame and start over
      outputSink.setMode(blankColor);
      nextBreak = lineNumber = 0;
      // Subtracting FRAME rather than zeroing keeps the overshoot cycles for the next frame.
      cycleAcc-=FRAME;
      rowIndex = 0;
      vramBase = 0x7e00;
      return duration;
   }
   final void updatePalette(int bank) {
      super.updatePalette(bank);
      // Only bank 1 enables per-cell colors; otherwise every cell uses the fixed 0x700 attribute.
      activeBuffer = (useBuffer = bank == 1) ? buffer : defaultBuffer;
   }
   public final int selectColor(int index) {
      selectedIndex = index;
      blankColor = getBlankColor();
      return index;
   }
   public final int selectIndex(boolean running) {
      if (useBuffer) {
         // When not running, the inverse color is returned instead of the mapped palette entry.
         return running ? activePalette[paletteMap[selectedIndex]] : colorInverse;
      }
      return super.selectIndex(running);
   }
   final int getBlankColor() {
      return useBuffer ? activePalette[paletteMap[selectedIndex]]: super.getBlankColor();
   }
   public final String getLabel() {
      return useBuffer ? "Basic Station + BS-CA01" : super.getLabel();
   }
}
