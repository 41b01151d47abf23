package hal8999.u80.display;

import hal8999.device.EmulatorControl;
import hal8999.device.VideoConfig;
import hal8999.panel.Machine2;

import java.io.File;
import java.util.Arrays;

/**
 * Base of the video boards. It owns the frame buffer handed to the screen, the two colour banks
 * (CRT:1, CRT:2) and the colours taken from the selected bank; the boards draw the frame from
 * videoRam while advance is told the elapsed time (1/64 CPU cycle units).
 */
public abstract class Display extends VideoConfig {
   /** ARGB pixels of the screen size (displayWidth x displayHeight), one row after another. */
   int[] frameBuffer;
   /** The selected colour bank. */
   int[] activePalette;
   /** The last value drawn per cell; -1 makes the cell redraw. */
   int[] lineCache;
   /** The bus memory. */
   int[] videoRam;
   int colorLow;
   int colorHigh;
   /** Screen colour while the machine is stopped. */
   int colorInverse;
   /** Border colour passed at the end of a frame. */
   int blankColor;
   EmulatorControl outputSink;
   private int[][] palettes;

   Display(Machine2 config, int[] memory) {
      videoRam = memory;
      frameBuffer = new int[config.displayWidth * config.displayHeight];
      palettes = new int[2][16];
      setupDisplay(config);
      resolveFile(0, config.crtFiles[0]);
   }

   void setupDisplay(Machine2 config) {
   }

   public File resolveFile(int slot, File file) {
      return loadFileInto(slot, file, PacPalette);
   }

   /** Loads colour file slot (CRT:1 = 0, CRT:2 = 1) into its bank and selects that bank. */
   protected final File loadFileInto(int slot, File file, int[] defaults) {
      loadColorTable("CRT:" + (slot + 1), slot, file, defaults);
      setPaletteIndex(slot);
      return file;
   }

   protected final void setColor(int bank, int pi, int rgba) {
      palettes[bank][pi] = rgba;
   }

   public final void setPaletteIndex(int bank) {
      updatePalette(bank);
      blankColor = getBlankColor();
   }

   void updatePalette(int bank) {
      activePalette = palettes[bank];
      colorLow = activePalette[0];
      colorHigh = activePalette[7];
      colorInverse = activePalette[8];
      if (lineCache != null) {
         Arrays.fill(lineCache, -1);
      }
   }

   int getBlankColor() {
      return colorLow;
   }

   public int selectIndex(boolean running) {
      return running ? blankColor : colorInverse;
   }

   public final void takeScreenShot(File dir) {
      outputSink.loadFile(dir);
   }

   public final void takeScreenShots(File dir, int burst, int mixer) {
      outputSink.saveFile(dir, burst, mixer);
   }

   public abstract int advance(int cycles);

   public void refresh(boolean reset) {
   }

   public void setStride(int level) {
   }

   /** Binds the frame buffer to a new screen; every cell is drawn again. */
   public final void setOutputSink(EmulatorControl sink) {
      if (sink == outputSink) {
         return;
      }
      outputSink = sink;
      if (sink != null) {
         sink.setPalette(frameBuffer, blankColor);
         Arrays.fill(lineCache, -1);
      }
   }

   public final void exit() {
      outputSink = null;
   }

   public int selectColor(int index) {
      return index;
   }

   public int selectVram(int index) {
      return index;
   }

   public boolean toggleHold() {
      return false;
   }
}
