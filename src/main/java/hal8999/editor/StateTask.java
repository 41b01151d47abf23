package hal8999.editor;

import hal8999.device.PlaybackListener;

import javax.swing.SwingUtilities;

public final class StateTask implements Runnable
{
  private PlaybackListener target;
  private int state;

  public static void postLater(PlaybackListener target, int state)
  {
    SwingUtilities.invokeLater(new StateTask(target, state));
  }

  public static void postAndWait(PlaybackListener target, int state)
  {
    try
    {
      SwingUtilities.invokeAndWait(new StateTask(target, state));
    }
    catch (Exception e) { }
  }

  private StateTask(PlaybackListener target, int state)
  {
    this.target = target;
    this.state = state;
  }

  public final void run()
  {
    target.setRepeat(state);
  }
}
