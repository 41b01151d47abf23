/*
 * Queues target.setProperty(state, payload) to run later on the Swing event thread and returns at
 * once; the payload object is passed by reference, so changes the caller makes to it before the
 * task runs are seen by the target.
 */
package hal8999.editor;

import hal8999.device.EmulatorControl;

import javax.swing.SwingUtilities;

public final class ValueTask implements Runnable
{
  private EmulatorControl target;
  private int state;
  private Object payload;

  public static void postLater(EmulatorControl target, int state, Object payload)
  {
    SwingUtilities.invokeLater(new ValueTask(target, state, payload));
  }

  private ValueTask(EmulatorControl target, int state, Object payload)
  {
    this.target = target;
    this.state = state;
    this.payload = payload;
  }

  public final void run()
  {
    target.setProperty(state, payload);
  }
}
