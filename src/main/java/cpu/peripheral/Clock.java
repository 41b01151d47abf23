/*
 * A basic interrupt source. interrupt() raises a pending flag, and checkInterrupt reports it only while
 * enabled. After each check pending is reloaded from stepMode, so in step mode every check reports
 * an interrupt. acknowledgeInterrupt clears the pending flag and returns 0xff.
 */
package cpu.peripheral;

import hal8999.device.T88Listener;
import hal8999.editor.AppUtil;

public class Clock
extends T88Listener{

  /**
   * Lets a subclass skip this class's setup; PicController relies on it and calls its own
   * overrides instead.
   */
  protected Clock(){ }

  public Clock( int flags ){
    setStepMode( flags );
    reset();
  }

  public void setStepMode( int flags ){
    // Step mode is on when bit 0 of flags is clear; turning it off also drops any pending
    // interrupt.
    boolean newVal = (flags & 0x01) == 0x00 ? true : false;
    AppUtil.logToggle( "StepMode", newVal );
    stepMode = newVal;
    if( !newVal )
      pending = false;
  }

  public void setWait( boolean delayed ){ }

  /** Marks an opcode fetch (M1) cycle; this source keeps no count of them. */
  public void onFetch(){ }

  /** Marks a memory or I/O cycle other than a fetch; this source keeps no count of them. */
  public void onAccess(){ }

  public void reset(){
    pending = false;
    enabled = true;
  }

  public void maskInterrupts(){
    enabled = false;
  }

  public void unmaskInterrupts(){
    enabled = true;
  }

  public void interrupt(){
    pending = true;
  }

  public boolean checkInterrupt(){
    boolean signal = pending & enabled;
    pending = stepMode;
    return signal;
  }

  public int acknowledgeInterrupt(){
    pending = false;
    return 0xff;
  }

  public int getPendingVector(){
    return 0xff;
  }

  private boolean stepMode, pending, enabled;

}
