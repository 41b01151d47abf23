package hal8999.u80.display;

import hal8999.panel.Machine2;

/**
 * Basic Station character screen: VRAM 0x7E00-0x7FFF, 32x16 characters of 8x8 pixels (256x128).
 * Each raster line fetches its 32 character rows while the line is shown. With HOLD the CPU
 * waits for the fetch; without it a CPU write during the fetch shows the written byte in the
 * cell being fetched (noise), when noise is on.
 */
public class BasicStationDisplay extends Display {
   /** Frame length in 1/64 cycle units (60.26 Hz at 2.048 MHz). */
   static final int FRAME = 2175059;
   private static final int LINE = FRAME / 262;
   /** Fetch time of one character. */
   private static final int CHAR = LINE * 5 / 8 / 32;
   /** Time between the writes of one instruction. */
   private static final int WRITE = 3 << 6;

   int bufferFill;
   int pendingWrites;
   int noise;
   int lastByte;
   int cycleAcc;
   int nextBreak;
   int lineNumber;
   boolean holdActive;
   int[] lineOffset;
   int[] lineBuffer;
   int vramBase;
   int[] fontData;
   int bankBase;
   int rowIndex;
   int xorMask;
   int[] chunkStart;
   int[] chunkEnd;
   int writeStep;
   int[] timingTable;

   public BasicStationDisplay(Machine2 config, int[] memory) {
      super(config, memory);
   }

   void setupDisplay(Machine2 config) {
      lineCache = new int[128 * 32];
      lineBuffer = new int[32];
      // the character generator comes from the FONT slot, 8 bytes per character, 2 banks
      fontData = new int[4096];
      readBytesAt("FONT", fontData, config.slotPaths[3], config.slotOffsets[3]);
      lineOffset = new int[33];
      for (int i = 0; i <= 32; i++) {
         lineOffset[i] = (32 - i) * CHAR;
      }
      chunkStart = new int[LINE * 2];
      chunkEnd = new int[LINE * 2];
      for (int t = 0; t < chunkStart.length; t++) {
         // characters whose fetch has begun by time t, and the one being fetched at t
         chunkStart[t] = Math.min(32, t / CHAR + 1);
         chunkEnd[t] = Math.min(32, t / CHAR);
      }
      timingTable = new int[129];
      for (int i = 0; i <= 128; i++) {
         timingTable[i] = i * LINE;
      }
      writeStep = WRITE;
      noise = config.noiseEnabled ? 1 : 0;
      holdActive = config.hold;
      setModeBits(0x02);
      bufferFill = 32;
      vramBase = 0x7e00;
   }

   public final int read(int address) {
      return videoRam[address];
   }

   public void write(int address, int data) {
      if (bufferFill < 32) {
         pendingWrites += noise;
      }
      videoRam[address] = data;
      lastByte = data;
   }

   /** Bit 0 selects the font bank, bit 1 clear shows the screen reversed. */
   public final void setModeBits(int bits) {
      bankBase = (bits & 1) << 11;
      xorMask = (bits & 2) == 0 ? 0xff : 0;
   }

   public void refresh(boolean reset) {
      cycleAcc = nextBreak = lineNumber = 0;
      bufferFill = 32;
      pendingWrites = 0;
      rowIndex = 0;
      vramBase = 0x7e00;
   }

   public final void setStride(int level) {
      writeStep = level < 0 ? WRITE << -level : WRITE >>> level;
   }

   public int advance(int duration) {
      if ((cycleAcc += duration) < nextBreak) {
         return duration;
      }
      if (lineNumber < 128) {
         if (bufferFill == 32) {
            bufferFill = 0;
         }
         if (holdActive) {
            pendingWrites = 0;
            cycleAcc += lineOffset[bufferFill];
            duration += lineOffset[bufferFill];
            while (bufferFill < 32) {
               lineBuffer[bufferFill++] = fontData[bankBase | (videoRam[vramBase++] << 3) | rowIndex] ^ xorMask;
            }
         }
         else {
            int cycleEnd = chunkStart[cycleAcc - nextBreak];
            while (bufferFill < cycleEnd) {
               lineBuffer[bufferFill++] = fontData[bankBase | (videoRam[vramBase++] << 3) | rowIndex] ^ xorMask;
            }
            int writeTime = cycleAcc - nextBreak - duration;
            while (pendingWrites > 0) {
               int cell = chunkEnd[writeTime];
               if (cell < bufferFill) {
                  lineBuffer[cell] = fontData[bankBase | (lastByte << 3) | rowIndex] ^ xorMask;
               }
               writeTime += writeStep;
               pendingWrites--;
            }
            if (bufferFill < 32) {
               return duration;
            }
         }
         if (lineNumber == 0) {
            outputSink.setPixel(8, 1);
         }
         int pixelOffset = lineNumber << 8;
         for (int idx = 0; idx < 32; idx++, pixelOffset += 8) {
            int bits = lineBuffer[idx];
            if (bits != lineCache[pixelOffset >>> 3]) {
               for (int x = 0; x < 8; x++) {
                  frameBuffer[pixelOffset + x] = (bits & (128 >>> x)) == 0 ? colorLow : colorHigh;
               }
               outputSink.markDirty(idx << 3, lineNumber);
               lineCache[pixelOffset >>> 3] = bits;
            }
         }
         nextBreak = timingTable[++lineNumber];
         rowIndex = lineNumber & 7;
         vramBase = ((lineNumber & 0x78) << 2) | 0x7e00;
         return duration;
      }
      // all lines drawn: finish the frame and start over
      outputSink.setMode(blankColor);
      nextBreak = lineNumber = 0;
      cycleAcc -= FRAME;
      rowIndex = 0;
      vramBase = 0x7e00;
      return duration;
   }

   /** Turns the VRAM-access noise on or off and returns the new state. */
   public final boolean toggleNoise() {
      return (noise ^= 1) != 0;
   }

   public final boolean toggleHold() {
      return holdActive = !holdActive;
   }

   public String getLabel() {
      return "Basic Station";
   }
}
