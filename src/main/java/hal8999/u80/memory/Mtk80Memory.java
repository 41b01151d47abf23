/*
 * Models a map with two 1K blocks, at 0x0000 and at 0x8000, each mirrored through its 32K half by
 * masking addresses with 0x83FF. The CPU can only read the lower half, which is charged romWait;
 * the upper half is writable and charged ramWait. Each CPU access also notifies the Clock: onFetch
 * for readRaw and onAccess otherwise. For editing, writeAt marks mirror slots with -1, and
 * writeAll skips negative entries before refreshing the buffer with copyAll.
 */
package hal8999.u80.memory;

import hal8999.device.CmuDumper;
import hal8999.panel.Machine2;

import cpu.peripheral.Clock;
import hal8999.z80.Buffers;

import java.util.Arrays;

public final class Mtk80Memory extends TkMemory
{
  /**
   * 0x83FF keeps bit 15 and the low 10 bits; e.g. 0x1234 becomes 0x0234 and 0xC567 becomes 0x8167.
   */
  private int addrMask;

  public Mtk80Memory (Machine2 config, int waitRead, int[] memory, CmuDumper dumper, Clock cpuClock)
  {
    super (memory);

    initRom (config);

    this.bus = dumper;
    clock = cpuClock;

    loadImage ("BIOS[R_8M]", memory,    0, 0x0400, config.slotPaths[11], config.slotOffsets[11]);
    backupMemory ();

    // 1K at 0x0000 and 1K at 0x8000, mirrored through each half
    addrMask = 0x83FF;
    setWaitStates (waitRead);
    reset (true);
  }

  @Override
  protected final int readRaw (int addr)
  {
    // An instruction fetch is reported to the clock, and the value read is also kept in lastData.
    clock.onFetch ();
    int idx;
    if (addr < 32768)
    {
      waitCycles += romWait;
      idx = addr & addrMask;
    }
    else
    {
      waitCycles += ramWait;
      idx = addr & addrMask;
    }
    return lastData = memory[idx];
  }

  @Override
  protected final int read (int addr)
  {
    clock.onAccess ();
    if (addr < 32768)
    {
      waitCycles += romWait;
      int idx = addr & addrMask;
      return memory[idx];
    }
    else {
      waitCycles += ramWait;
      return memory[addr & addrMask];
    }
  }

  @Override
  protected final void write (int addr, int value)
  {
    clock.onAccess ();
    waitCycles += ramWait;
    // A CPU write below 0x8000 is dropped, although its wait is still charged.
    if (addr < 32768)
      return;
    else
      memory[addr & addrMask] = value;
  }

  @Override
  public final int[] getRange (int addr, int count)
  {
    // Fills buf.length words rather than count, each through the mask, so an address in a mirror
    // returns its base block's value.
    int[] buf = Buffers.allocate (addr, count);
    int top = addr + buf.length;
    int p = 0;
    if (addr < 32768)
    {
      int maxAddr = (top > 32768) ? 32768 : top;
      for ( ; addr < maxAddr; ++addr)
        buf[p++] = this.memory[addr & addrMask];
      if (top <= 32768)
        return buf;
    }
    for ( ; addr < top; ++addr)
      buf[p++] = this.memory[addr & addrMask];
    return buf;
  }

  @Override
  public final int[][] getTables ()
  {
    // area number, size
    return new int[][] {
        { 0, 0x10000,  1 },
        { 2, 0x0400,   1 },
        { 3, 0x0400,   1 },
    };
  }

  @Override
  public final String[] getNames ()
  {
    return new String[] {
        "MTK-80 : Current Map",
        "MTK-80 : ROM",
        "MTK-80 : RAM",
    };
  }

  @Override
  public final int readAt (int[] buf, int n)
  {
    switch (n) {
    case 0:
      return copyAll (buf, n == 1);
    case 2:
      System.arraycopy (this.memory, 0x0000, buf, 0, buf.length);
      return 0x0000;
    case 3:
      System.arraycopy (this.memory, 0x8000, buf, 0, buf.length);
      return 0x8000;
    default:
      Arrays.fill (buf, 0xA5);
      return 0x0000;
    }
  }

  /**
   * Rebuilds the full 64K view by copying each 1K block into all 32 slots of its half; buf must
   * hold 0x10000 words.
   */
  protected final int copyAll (int[] buf, boolean writeShadow)
  {
    for (int ptr = 0x0000; ptr < 0x8000; ptr += 0x0400)
      System.arraycopy (this.memory, 0x0000, buf, ptr, 0x0400);
    for (int ptr = 0x8000; ptr < 0x10000; ptr += 0x0400)
      System.arraycopy (this.memory, 0x8000, buf, ptr, 0x0400);
    return 0x0000;
  }

  @Override
  public final void writeAt (int[] buf, int n)
  {
    // Shows only the two real blocks and marks every mirror slot -1, so that writeAll later
    // ignores those slots.
    switch (n) {
    case 0:
      System.arraycopy (memory, 0x0000, buf, 0x0000, 0x0400);
      Arrays.fill (buf, 0x0400, 0x8000, -1);
      System.arraycopy (memory, 0x8000, buf, 0x8000, 0x0400);
      Arrays.fill (buf, 0x8400, 0x10000, -1);
      break;
    default:
      break;
    }
  }

  @Override
  public final boolean matches (int n, int[] buf, int idx, int len)
  {
    switch (n) {
    case 0:
      return writeAll (buf, idx, len, n == 1);
    case 2:
      System.arraycopy (buf, idx, this.memory, idx, len);
      return false;
    case 3:
      System.arraycopy (buf, idx, this.memory, idx + 0x8000, len);
      return false;
    default:
      return false;
    }
  }

  /**
   * Stores the non-negative entries of buf[idx..idx+len) through the mask, so edits reach the ROM
   * block too. When several mirrors of one cell are set, the highest address wins; e.g.
   * buf[0x0005]=1 and buf[0x0405]=2 leave memory[5]=2. copyAll then rewrites buf so that all
   * mirrors agree.
   */
  final boolean writeAll (int[] buf, int idx, int len, boolean writeShadow)
  {
    int top = idx + len;
    if (idx < 32768)
    {
      int maxBlock = (top > 32768) ? 32768 : top;
      for ( ; idx < maxBlock; ++idx)
      {
        if (buf[idx] >= 0)
          memory[idx & addrMask] = buf[idx];
      }
    }
    if (top > 32768)
    {
      for ( ; idx < top; ++idx)
      {
        if (buf[idx] >= 0)
          memory[idx & addrMask] = buf[idx];
      }
    }
    copyAll (buf, writeShadow);
    return true;
  }
}
