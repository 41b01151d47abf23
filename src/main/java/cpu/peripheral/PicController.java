/*
 * A priority interrupt controller built on Clock, with its own state packed into requestFlags. Bit
 * 0x01 comes from interrupt(), and bit 0x02 is raised when the step delay counts down. Bit 0x10
 * comes from trap() and overrides the enable mask. checkInterrupt decides whether to interrupt, and
 * acknowledgeInterrupt then serves the highest request, returning 0x400, 0x300, 0x200, 0x100 or 0xff and
 * clearing the bit served. getPendingVector reports the same value without clearing anything.
 */
package cpu.peripheral;

import hal8999.editor.AppUtil;

public final class PicController
extends Clock{

  public PicController( int flags ){
    setStepMode( flags );
    reset();
  }

  public final void setStepMode( int flags ){
    boolean newVal = (flags & 0x01) == 0x00 ? true : false;
    AppUtil.logToggle( "StepMode", newVal );
    // In step mode the delay countdown raises bit 0x02 when it expires; leaving step mode stops
    // the countdown and drops any such request.
    if( newVal ){
      wakeFlag = 2;
      delayCounter = defaultCount;
    }else{
      wakeFlag = 0;
      delayCounter = 0;
      requestFlags &= ~2;
    }
  }

  public final void setWait( boolean delayed ){
    if( delayed ){
      delayCounter = defaultCount = 2;
    }else{
      delayCounter = defaultCount = 0;
      requestFlags &= ~2;
    }
  }

  public final void reset(){
    delayCounter = 0;
    enableMask = 1;
    requestFlags = 0;
  }

  public final void interrupt(){
    requestFlags |= 1;
  }

  public final void trap(){
    requestFlags |= 0x10;
  }

  /**
   * Bit 0x10 clears the delay request. With bit 0x08 the low three bits, inverted and shifted up
   * one, form the enable mask, and bit 0 is always enabled. For example, 0x0A gives 0x0B, enabling
   * 0x01, 0x02 and 0x08.
   */
  public final void setMask( int mask ){
    if( (mask & 0x10) == 0x10 )
      requestFlags &= ~2;
    if( (mask & 0x08) == 0x08 )
      enableMask = ((mask & 0x07) ^ 0x07) << 1 | 1;
  }

  public final int getMask(){
    // Reverses setMask: pending bits 0x02 to 0x08 move to bits 4 to 6, and the low three bits hold
    // the inverted enable mask, so enableMask 0x0B reads back as 2.
    return ((requestFlags & 0x0e) << 3) | ((enableMask >>> 1) ^ 0x07);
  }

  public final boolean checkInterrupt( boolean disabled ){
    // A trap request always interrupts; when disabled is true the method returns false without
    // advancing the delay.
    if( (requestFlags & 0x10) == 0x10 )
      return true;
    else
    if( disabled )
      return false;
    // The delay ticks once per call and is not reloaded, so with a count of 2 the wake request
    // appears on the second call and stays until served.
    if( delayCounter > 0 && --delayCounter  == 0 )
      requestFlags |= wakeFlag;
    if( (requestFlags & enableMask) != 0 )
      return true;
    else
      return false;
  }

  public final int acknowledgeInterrupt(){
    if( (requestFlags & 0x10) == 0x10 ){
      requestFlags &= ~0x10;
      return 0x400;
    }
    int value;
    if( ((value = requestFlags & enableMask) & 0x08) == 0x08 ){
      requestFlags &= ~0x08;
      return 0x300;
    }
    if( (value & 0x04) == 0x04 ){
      requestFlags &= ~0x04;
      return 0x200;
    }
    if( (value & 0x02) == 0x02 ){
      requestFlags &= ~0x02;
      return 0x100;
    }
    // With nothing higher pending, bit 0x01 is cleared and served, even when it is not set.
    requestFlags &= ~0x01;
    return 0xff;
  }

  public final int getPendingVector(){
    if( (requestFlags & 0x10) == 0x10 )
      return 0x400;
    int value;
    if( ((value = requestFlags & enableMask) & 0x08) == 0x08 )
      return 0x300;
    if( (value & 0x04) == 0x04 )
      return 0x200;
    if( (value & 0x02) == 0x02 )
      return 0x100;
    return 0xff;
  }

  private int delayCounter, requestFlags;
  private int defaultCount, wakeFlag, enableMask;

}
