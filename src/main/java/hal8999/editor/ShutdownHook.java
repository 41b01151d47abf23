package hal8999.editor;

import app.frame.EmulatorFrame;

/**
 * Quits the frame when the program ends without passing through its own exit.
 */
public final class ShutdownHook extends Thread
{
  private final EmulatorFrame frame;

  public ShutdownHook(EmulatorFrame frame)
  {
    this.frame = frame;
  }

  public void run()
  {
    frame.quit();
  }
}
