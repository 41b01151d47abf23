/*
 * Runs target.setRepeat(state) on the Swing event thread, either queued for later or waiting until
 * it has finished.
 */
package hal8999.editor;

import hal8999.device.EmulatorControl;

import javax.swing.SwingUtilities;

public final class StateTask implements Runnable
{
  private EmulatorControl target;
  private int state;

  public static void postLater(EmulatorControl target, int state)
  {
    SwingUtilities.invokeLater(new StateTask(target, state));
  }

  /**
   * Must not be called on the event thread, where invokeAndWait throws an Error that is not caught
   * here; interruption and task failures are ignored.
   */
  public static void postAndWait(EmulatorControl target, int state)
  {
    try
    {
      SwingUtilities.invokeAndWait(new StateTask(target, state));
    }
    catch (Exception e) { }
  }

  private StateTask(EmulatorControl target, int state)
  {
    this.target = target;
    this.state = state;
  }

  public final void run()
  {
    target.setRepeat(state);
  }
}
