/*
 * Emulates a 64K memory map in which a flat int array holds ROM images, RAM and the last values
 * read from I/O, and each CPU access is routed by its 1K page number (addr >>> 10). Accesses to
 * 0x7C00-0x7DFF go to four Ppi8255 instances and the tape link, and 0x7E00-0x7FFF goes to the
 * display's own store. The constructor loads the images and fills the I/O block before calling
 * backupMemory. setBasicLevel later switches 0xE000-0xEFFF between a separate second BASIC image
 * and initialMemory. getTables, getNames, readAt and matches expose numbered areas that callers
 * can copy out and write back.
 */
package hal8999.u80.memory;

import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;
import hal8999.device.ppi.Ppi8255;

import cpu.peripheral.KeyMatrix;
import cpu.peripheral.SerialLink;
import hal8999.u80.display.BasicStationDisplay;
import hal8999.u80.display.Tk80Screen;
import hal8999.u80.audio.OptionBase;
import hal8999.panel.Machine2;
import hal8999.z80.Buffers;

import java.util.Arrays;

public final class CompoBsMemory extends TkMemory
{
  private BasicStationDisplay extMem;
  private SerialLink tapeDrive;
  /**
   * Each PPI wraps one of the port handlers below and is reached at fixed addresses: ioPortA at
   * 0x7C00-0x7C03, ioPortB at 0x7C04-0x7C07, ioPortC at 0x7DF0-0x7DF3 and ioPortD at
   * 0x7DFC-0x7DFF.
   */
  private Ppi8255 ioPortA, ioPortB, ioPortC, ioPortD;
  private KeyPort pioPortA;
  private SoundPort pioPortB;
  private VideoPort pioPortC;
  private ControlPort controlPort;
  /**
   * Holds the last value written to each I/O address, indexed by the full address, so only
   * 0x7C00-0x7DFF is used; memory[] keeps the last value read there instead, because write() never
   * stores into memory[] for that block.
   */
  private int[] ioShadow;

  /**
   * True when 0xE000-0xEFFF holds the second BASIC; without basicRom2 it is fixed at construction.
   */
  private boolean basicL2Active;
  /**
   * A 4K image kept outside memory[] and copied in by setBasicLevel; it is null when slot 6 has no
   * path, and then the level cannot be switched.
   */
  private int[] basicRom2;

  public CompoBsMemory (Machine2 config, int waitRead,
      int[] memory, KeyMatrix kbd,
      SerialLink tape, BasicStationDisplay extMem,
      Tk80Screen virtScrn)
  {
    super (memory);

    // One flag per 1K page, 64 pages for 64K; write() drops stores to a flagged page, but only in
    // the two user areas.
    this.protectedPages = new boolean[64];

    initRom (config);

    loadImage ("BIOS[R_85]", memory, 0x0000, 0x0800, config.slotPaths[10], config.slotOffsets[10]);
    loadImage ("BIOS[USR0]", memory, 0x0800, 0x1800, config.slotPaths[1],  config.slotOffsets[1]);
    loadImage ("BIOS[USR1]", memory, 0xD000, 0x1000, config.slotPaths[4],  config.slotOffsets[4]);
    loadImage ("BIOS[BAS1]", memory, 0xE000, 0x1000, config.slotPaths[5],  config.slotOffsets[5]);

    if (config.slotPaths[6] != null)
    {
      basicRom2 = new int[0x1000];
      loadImage ("BIOS[BAS2]", basicRom2, 0x0000, 0x1000, config.slotPaths[6], config.slotOffsets[6]);
      // Switch bit 3 (value 8) clear selects the second BASIC; e.g. switches 0x08 give level 1 and
      // 0x00 give level 2.
      basicL2Active = (config.switches.value & 8) == 0;
    }
    else
    {
      // Without a second image the level cannot change, so the switch item is disabled and the
      // level follows whether slot 4 has a path. Bit 3 is then forced to match (cleared for level
      // 2, set for level 1) so that the switch shows the fixed state.
      config.switches.disableItem (3);
      basicL2Active = (config.slotPaths[4] != null);
      int flags = config.switches.value;
      if (basicL2Active)
        flags &= ~8;
      else
        flags |= 8;
      config.switches.applyMask (flags);
      AppUtil.logEntry ("BasicStation", (basicL2Active ? "L2 BASIC" : "L1 BASIC") + " (FIX)");
    }

    loadImage ("BIOS[R_BS]", memory, 0xF000, 0x1000, config.slotPaths[7], config.slotOffsets[7]);

    this.ioShadow = new int[0x10000];
    // 0x7C00-0x7DFF starts as 0xFF, so an I/O address that no device decodes reads as 0xFF; this
    // fill is done before backupMemory is called.
    for (int i = 0x7C00; i < 0x7E00; ++i)
    {
      this.memory[i] = 0xFF;
    }
    backupMemory ();

    tapeDrive = tape;
    this.extMem = extMem;
    pioPortA = new KeyPort (virtScrn);
    ioPortA = new Ppi8255 (pioPortA, null);
    pioPortB = new SoundPort ();
    ioPortB = new Ppi8255 (pioPortB, null);
    pioPortC = new VideoPort ();
    ioPortC = new Ppi8255 (pioPortC, null);
    controlPort = new ControlPort (kbd, extMem, virtScrn);
    ioPortD = new Ppi8255 (controlPort, null);

    setWaitStates (waitRead);

    // This calls TkMemory's reset directly, so the PPI resets and shadow clearing in this class's
    // reset are skipped here; setBasicLevel then copies in the chosen BASIC.
    super.reset (true);

    setBasicLevel (basicL2Active);
  }

  @Override
  public final void reset (boolean powerOn)
  {
    // Every reset returns the PPIs to their reset state; only a power-on clears the write shadow
    // and re-copies the selected BASIC into 0xE000-0xEFFF.
    super.reset (powerOn);
    ioPortA.reset ();
    ioPortB.reset ();
    ioPortC.reset ();
    ioPortD.reset ();
    if (powerOn)
    {
      Arrays.fill (ioShadow, 0);
      setBasicLevel (basicL2Active);
    }
  }

  @Override
  public final void tick ()
  {
    waitCycles += ramWait;
  }

  @Override
  public final boolean hasSnapshot ()
  {
    // Flips the BASIC level and returns the level that results; without basicRom2 nothing changes
    // and the fixed level is returned.
    return setBasicLevel (! basicL2Active);
  }

  /**
   * Copies the 4K image for the requested level into 0xE000-0xEFFF and returns the level now
   * active.
   */
  private boolean setBasicLevel (boolean activeLevel2)
  {
    if (basicRom2 == null)
      return basicL2Active;
    this.basicL2Active = activeLevel2;
    if (basicL2Active)
    {
      // i & 0x0FFF maps the window onto basicRom2; e.g. 0xE123 takes basicRom2[0x123].
      for (int i = 0xE000; i < 0xF000; ++i)
        this.memory[i] = basicRom2[i & 0x0FFF];
    }
    else
    {
      // Level 1 takes back the words that initialMemory holds at the same addresses.
      for (int i = 0xE000; i < 0xF000; ++i)
        this.memory[i] = initialMemory[i];
    }
    AppUtil.logEntry ("BasicStation", (basicL2Active ? "L2 BASIC" : "L1 BASIC"));
    return basicL2Active;
  }

  @Override
  public final EmulatorControl asPeripheral (OptionBase option)
  {
    // The same option object is handed to all four port handlers and then returned as the emulator
    // control.
    pioPortA.attach (option);
    pioPortB.attach (option);
    pioPortC.attach (option);
    controlPort.attach (option);
    return option;
  }

  @Override
  protected final int readRaw (int addr)
  {
    // 0x0000-0x1FFF ROM (TK-85, USR0)
    // 0x2000-0x7BFF user area
    // 0x7C00-0x7DFF I/O
    // 0x7E00-0x7FFF VRAM (display)
    // 0x8000-0x83FF user area
    // 0x8400-0x9FFF RAM
    // 0xA000-0xCFFF user area
    // 0xD000-0xFFFF ROM
    switch (addr >>> 10)
    {
    // 0x0000 - 0x1FFF ROM
    case 0x00:
    case 0x01:
    case 0x02:
    case 0x03:
    case 0x04:
    case 0x05:
    case 0x06:
    case 0x07:
      // Pages 0-7 and pages 8-30 both charge romWait, so the user area 0x2000-0x7BFF is timed like
      // ROM.
      this.waitCycles += romWait;
      break;

    // 0x2000 - 0x7BFF
    case 0x08:
    case 0x09:
    case 0x0A:
    case 0x0B:
    case 0x0C:
    case 0x0D:
    case 0x0E:
    case 0x0F:
    case 0x10:
    case 0x11:
    case 0x12:
    case 0x13:
    case 0x14:
    case 0x15:
    case 0x16:
    case 0x17:
    case 0x18:
    case 0x19:
    case 0x1A:
    case 0x1B:
    case 0x1C:
    case 0x1D:
    case 0x1E:
      this.waitCycles += romWait;
      break;

    // 0x7C00 - 0x7FFF I/O and VRAM
    case 0x1F:
      this.waitCycles += romWait;
      // 0x7E00-0x7FFF is served by the display rather than memory[]; the lower half of this page
      // falls through to the I/O switch.
      if (addr >= 0x7E00)
      {
        return extMem.read (addr);
      }
      switch (addr) {
      // 0x7C00-0x7C02 PPI1 A B C
      // 0x7C04-0x7C06 PPI2 A B C
      // 0x7DF0-0x7DF2 PPI3 A B C
      // 0x7DF8 0x7DF9 tape data, status
      // 0x7DFC-0x7DFE PPI4 A B C
      case 0x7C00:
        // Each decoded read is also stored into memory[addr], which is what readAt area 7 reports
        // as the last value read.
        return this.memory[addr] = ioPortA.readPortA ();
      case 0x7C01:
        return this.memory[addr] = ioPortA.readPortB ();
      case 0x7C02:
        return this.memory[addr] = ioPortA.readPortC ();
      case 0x7C04:
        return this.memory[addr] = ioPortB.readPortA ();
      case 0x7C05:
        return this.memory[addr] = ioPortB.readPortB ();
      case 0x7C06:
        return this.memory[addr] = ioPortB.readPortC ();
      case 0x7DF0:
        return this.memory[addr] = ioPortC.readPortA ();
      case 0x7DF1:
        return this.memory[addr] = ioPortC.readPortB ();
      case 0x7DF2:
        return this.memory[addr] = ioPortC.readPortC ();
      case 0x7DF8:
        return this.memory[addr] = tapeDrive.readData ();
      case 0x7DF9:
        return this.memory[addr] = tapeDrive.getStatus ();
      case 0x7DFC:
        return this.memory[addr] = ioPortD.readPortA ();
      case 0x7DFD:
        return this.memory[addr] = ioPortD.readPortB ();
      case 0x7DFE:
        return this.memory[addr] = ioPortD.readPortC ();
      default:
        // Undecoded I/O addresses, including PPI control addresses such as 0x7C03, return memory[]
        // as it stands, which the constructor filled with 0xFF.
        return this.memory[addr];
      }

    // 0x8000 - 0x9FFF
    case 0x20:
    case 0x21:
    case 0x22:
    case 0x23:
    case 0x24:
    case 0x25:
    case 0x26:
    case 0x27:
      // Pages 0x20-0x3F (0x8000-0xFFFF) charge ramWait, and this includes the ROM at
      // 0xD000-0xFFFF.
      waitCycles += ramWait;
      break;

    // 0xA000 - 0xFFFF
    case 0x28:
    case 0x29:
    case 0x2A:
    case 0x2B:
    case 0x2C:
    case 0x2D:
    case 0x2E:
    case 0x2F:
    case 0x30:
    case 0x31:
    case 0x32:
    case 0x33:
    case 0x34:
    case 0x35:
    case 0x36:
    case 0x37:
    case 0x38:
    case 0x39:
    case 0x3A:
    case 0x3B:
    case 0x3C:
    case 0x3D:
    case 0x3E:
    case 0x3F:
      waitCycles += ramWait;
      break;
    default:
    }
    return this.memory[addr];
  }

  @Override
  protected final int read (int addr)
  {
    switch (addr >>> 10)
    {
    // 0x0000 - 0x1FFF ROM
    case 0x00:
    case 0x01:
    case 0x02:
    case 0x03:
    case 0x04:
    case 0x05:
    case 0x06:
    case 0x07:
      this.waitCycles += romWait;
      break;

    // 0x2000 - 0x7BFF
    case 0x08:
    case 0x09:
    case 0x0A:
    case 0x0B:
    case 0x0C:
    case 0x0D:
    case 0x0E:
    case 0x0F:
    case 0x10:
    case 0x11:
    case 0x12:
    case 0x13:
    case 0x14:
    case 0x15:
    case 0x16:
    case 0x17:
    case 0x18:
    case 0x19:
    case 0x1A:
    case 0x1B:
    case 0x1C:
    case 0x1D:
    case 0x1E:
      this.waitCycles += romWait;
      break;

    // 0x7C00 - 0x7FFF I/O and VRAM
    case 0x1F:
      this.waitCycles += romWait;
      if (addr >= 0x7E00)
      {
        return extMem.read (addr);
      }
      switch (addr) {
      // 0x7C00-0x7C02 PPI1 A B C
      // 0x7C04-0x7C06 PPI2 A B C
      // 0x7DF0-0x7DF2 PPI3 A B C
      // 0x7DF8 0x7DF9 tape data, status
      // 0x7DFC-0x7DFE PPI4 A B C
      case 0x7C00:
        return this.memory[addr] = ioPortA.readPortA ();
      case 0x7C01:
        return this.memory[addr] = ioPortA.readPortB ();
      case 0x7C02:
        return this.memory[addr] = ioPortA.readPortC ();
      case 0x7C04:
        return this.memory[addr] = ioPortB.readPortA ();
      case 0x7C05:
        return this.memory[addr] = ioPortB.readPortB ();
      case 0x7C06:
        return this.memory[addr] = ioPortB.readPortC ();
      case 0x7DF0:
        return this.memory[addr] = ioPortC.readPortA ();
      case 0x7DF1:
        return this.memory[addr] = ioPortC.readPortB ();
      case 0x7DF2:
        return this.memory[addr] = ioPortC.readPortC ();
      case 0x7DF8:
        return this.memory[addr] = tapeDrive.readData ();
      case 0x7DF9:
        return this.memory[addr] = tapeDrive.getStatus ();
      case 0x7DFC:
        return this.memory[addr] = ioPortD.readPortA ();
      case 0x7DFD:
        return this.memory[addr] = ioPortD.readPortB ();
      case 0x7DFE:
        return this.memory[addr] = ioPortD.readPortC ();
      default:
        return this.memory[addr];
      }

    // 0x8000 - 0x9FFF
    case 0x20:
    case 0x21:
    case 0x22:
    case 0x23:
    case 0x24:
    case 0x25:
    case 0x26:
    case 0x27:
      waitCycles += ramWait;
      break;

    // 0xA000 - 0xFFFF
    case 0x28:
    case 0x29:
    case 0x2A:
    case 0x2B:
    case 0x2C:
    case 0x2D:
    case 0x2E:
    case 0x2F:
    case 0x30:
    case 0x31:
    case 0x32:
    case 0x33:
    case 0x34:
    case 0x35:
    case 0x36:
    case 0x37:
    case 0x38:
    case 0x39:
    case 0x3A:
    case 0x3B:
    case 0x3C:
    case 0x3D:
    case 0x3E:
    case 0x3F:
      waitCycles += ramWait;
      break;
    default:
    }
    return this.memory[addr];
  }

  @Override
  protected final void write (int addr, int value)
  {
    // Every write charges ramWait, whatever the page, even when the store is dropped.
    waitCycles += ramWait;

    switch (addr >>> 10)
    {
    // 0x0000-0x1FFF ROM
    case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
      return;

    // 0x2000-0x7BFF, write-protectable pages
    case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15:
    case 16: case 17: case 18: case 19: case 20: case 21: case 22: case 23:
    case 24: case 25: case 26: case 27: case 28: case 29: case 30:
      // The index is the 1K page; e.g. 0x2C10 >>> 10 = 11, so protectedPages[11] guards
      // 0x2C00-0x2FFF.
      if (protectedPages[addr >>> 10])
        return;
      memory[addr] = value;
      return;

    // 0x7C00 - 0x7FFF I/O and VRAM
    case 31:
      if (addr >= 0x7E00)
      {
        // VRAM writes go only to the display, and memory[] in 0x7E00-0x7FFF is not updated here.
        extMem.write (addr, value);
        return;
      }
      switch (addr) {
      // written values are kept in ioShadow
      case 0x7C00: this.ioShadow[addr] = value; ioPortA.writePortA (value); return;
      case 0x7C01: this.ioShadow[addr] = value; ioPortA.writePortB (value); return;
      case 0x7C02: this.ioShadow[addr] = value; ioPortA.writePortC (value); return;
      // Base+3 of each PPI block (0x7C03, 0x7C07, 0x7DF3, 0x7DFF) is that PPI's control register.
      case 0x7C03: this.ioShadow[addr] = value; ioPortA.writeControl (value); return;
      case 0x7C04: this.ioShadow[addr] = value; ioPortB.writePortA (value); return;
      case 0x7C05: this.ioShadow[addr] = value; ioPortB.writePortB (value); return;
      case 0x7C06: this.ioShadow[addr] = value; ioPortB.writePortC (value); return;
      case 0x7C07: this.ioShadow[addr] = value; ioPortB.writeControl (value); return;
      case 0x7DF0: this.ioShadow[addr] = value; ioPortC.writePortA (value); return;
      case 0x7DF1: this.ioShadow[addr] = value; ioPortC.writePortB (value); return;
      case 0x7DF2: this.ioShadow[addr] = value; ioPortC.writePortC (value); return;
      case 0x7DF3: this.ioShadow[addr] = value; ioPortC.writeControl (value); return;
      // 0x7DF8 carries tape data, and 0x7DF9 goes to the tape's control input, which also reads
      // back as its status.
      case 0x7DF8: this.ioShadow[addr] = value; this.tapeDrive.writeData (value); return;
      case 0x7DF9: this.ioShadow[addr] = value; this.tapeDrive.writeControl (value); return;
      case 0x7DFC: this.ioShadow[addr] = value; ioPortD.writePortA (value); return;
      case 0x7DFD: this.ioShadow[addr] = value; ioPortD.writePortB (value); return;
      case 0x7DFE: this.ioShadow[addr] = value; ioPortD.writePortC (value); return;
      case 0x7DFF: this.ioShadow[addr] = value; ioPortD.writeControl (value); return;
      default:
        // An undecoded I/O write is only recorded, so it still shows in readAt area 8.
        this.ioShadow[addr] = value;
        return;
      }

    // 0x8000-0x9FFF
    case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39:
      // 0x8000-0x9FFF is always writable, and protectedPages is not consulted here.
      memory[addr] = value;
      return;

    // 0xA000-0xCFFF, write-protectable pages
    case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47:
    case 48: case 49: case 50: case 51:
      if (protectedPages[addr >>> 10])
        return;
      memory[addr] = value;
      return;

    // 0xD000-0xFFFF ROM
    case 52: case 53: case 54: case 55:
    case 56: case 57: case 58: case 59: case 60: case 61: case 62: case 63:
    default:
      return;
    }
  }

  @Override
  protected final void beginBatch ()
  {
    // Charges one RAM wait per batch; endBatch adds nothing.
    waitCycles += ramWait;
  }

  @Override
  protected final void endBatch ()
  {
  }

  @Override
  public final int[] getRange (int addr, int count)
  {
    // Copies count words from addr with no page decoding, so I/O addresses give the latched read
    // values and no device is touched.
    int[] tempMem = Buffers.allocate (addr, count);
    System.arraycopy (this.memory, addr, tempMem, 0, count);
    return tempMem;
  }

  /**
   * Rows are listed in the order of getNames; the first column is the selector that readAt and
   * matches switch on, and the second is the area's word count. E.g. the fourth row pairs (user)
   * 0x2000-0x7BFF with selector 4 and size 0x5C00 = 0x7C00 - 0x2000.
   */
  @Override
  public final int[][] getTables ()
  {
    // area number, size
    return new int[][] {
        {  0, 0x10000,  1 },
        {  1, 0x10000,  1 },
        {  2, 0x2000,   1 },
        {  4, 0x5C00,   1 },
        {  7,  0x200,   1 },
        {  8,  0x200,   1 },
        {  6,  0x200,   1 },
        {  3, 0x0400,   1 },
        {  9, 0x1C00,   1 },
        {  5, 0x3000,   1 },
        { 10, 0x3000,   1 },
    };
  }

  @Override
  public final String[] getNames ()
  {
    return new String[] {
      "COMPO BS: Current Map (Read)",
      "COMPO BS: Current Map (Write)",
      "TK-85   : ROM (0x0000-0x1FFF)",
      "(user)  : *** (0x2000-0x7BFF)",
      "TK-80BS : I/O (Read)",
      "TK-80BS : I/O (Write)",
      "TK-80BS : VRAM",
      "(user)  : *** (0x8000-0x83FF)",
      "TK-80BS : RAM (0x8400-0x9FFF)",
      "(user)  : *** (0xA000-0xCFFF)",
      "TK-80BS : ROM (0xD000-0xFFFF)",
    };
  }

  @Override
  public final int readAt (int[] buf, int n)
  {
    switch (n)
    {
    // current map (read / write)
    case 0:
    case 1:
      // Selector 1 is the write view: the same copy as selector 0, with the I/O block replaced by
      // the write shadow.
      return copyAll (buf, n == 1);

    // ROM 0x0000-0x1FFF
    case 2:
      System.arraycopy (this.memory, 0x0000, buf, 0, buf.length);
      return 0x0000;

    // user area 0x8000-0x83FF
    case 3:
      System.arraycopy (this.memory, 0x8000, buf, 0, buf.length);
      return 0x8000;

    // user area 0x2000-0x7BFF
    case 4:
      System.arraycopy (this.memory, 0x2000, buf, 0, buf.length);
      return 0x2000;

    // user area 0xA000-0xCFFF
    case 5:
      System.arraycopy (this.memory, 0xA000, buf, 0, buf.length);
      return 0xA000;

    // VRAM 0x7E00-0x7FFF
    case 6:
      System.arraycopy (this.memory, 0x7E00, buf, 0, buf.length);
      return 0x7E00;

    // I/O, last values read
    case 7:
      // Areas 7 and 8 share base 0x7C00, but they come from memory[] (latched reads) and ioShadow
      // (writes) respectively.
      System.arraycopy (this.memory, 0x7C00, buf, 0, buf.length);
      return 0x7C00;

    // I/O, last values written
    case 8:
      System.arraycopy (this.ioShadow, 0x7C00, buf, 0, buf.length);
      return 0x7C00;

    // RAM 0x8400-0x9FFF
    case 9:
      System.arraycopy (this.memory, 0x8400, buf, 0, buf.length);
      return 0x8400;

    // ROM 0xD000-0xFFFF
    case 10:
      System.arraycopy (this.memory, 0xD000, buf, 0, buf.length);
      return 0xD000;

    default:
      // An unknown selector gets a 0xA5 fill and base 0.
      Arrays.fill (buf, 0xA5);
      return 0;
    }
  }

  /**
   * Copies buf.length words of memory[] from 0x0000; with writeShadow, the 0x200 words at 0x7C00
   * are overwritten from ioShadow, so in that case buf must reach at least 0x7E00.
   */
  protected final int copyAll (int[] buf, boolean writeShadow)
  {
    System.arraycopy (this.memory, 0x0000, buf, 0, buf.length);
    if (writeShadow)
      System.arraycopy (this.ioShadow, 0x7C00, buf, 0x7C00, 0x0200);
    return 0x0000;
  }

  @Override
  public final void writeAt (int[] buf, int n)
  {
  }

  @Override
  public final boolean matches (int n, int[] buf, int idx, int len)
  {
    switch (n)
    {
    case 0:
    case 1:
      return writeAll (buf, idx, len, n == 1);
    case 2:
      System.arraycopy (buf, idx, this.memory, idx, len);
      return false;
    case 3:
      System.arraycopy (buf, idx, this.memory, idx + 0x8000, len);
      return false;
    case 4:
      System.arraycopy (buf, idx, this.memory, idx + 0x2000, len);
      return false;
    case 5:
      System.arraycopy (buf, idx, this.memory, idx + 0xA000, len);
      return false;
    case 6:
      System.arraycopy (buf, idx, this.memory, idx + 0x7E00, len);
      return false;
    case 7:
    // Both I/O views are left alone: nothing is stored and no device sees the values.
    case 8:
      return false;
    case 9:
      System.arraycopy (buf, idx, this.memory, idx + 0x8400, len);
      return false;
    case 10:
      System.arraycopy (buf, idx, this.memory, idx + 0xD000, len);
      return false;
    default:
      return false;
    }
  }

  /**
   * Stores a slice of a full-map buffer at the same addresses in three spans: below 0x7C00, the
   * I/O block 0x7C00-0x7DFF, and the rest. Each span's copied count moves idx forward and shrinks
   * len, and the method returns false as soon as len reaches 0.
   */
  protected final boolean writeAll (int[] buf, int idx, int len,
      boolean writeShadow)
  {
    if (idx < 0x7C00)
    {
      int copied = copyRange (buf, idx, 0x7C00, memory, idx, len);
      if ((len -= copied) == 0)
        return false;
      idx += copied;
    }
    // nothing is copied into the I/O area 0x7C00-0x7DFF
    if (idx < 0x7E00)
    {
      int copied = copyRange (null, idx, 0x7E00, null, idx, len);
      if ((len -= copied) == 0)
        return false;
      idx += copied;
    }
    // The remainder, from 0x7E00 up, is copied straight into memory[] at the same addresses.
    System.arraycopy (buf, idx, memory, idx, len);
    return false;
  }
}
