package hal8999.editor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Screen shots: writes the screen's pixels as a PNG file and merges burst frames.
 */
public final class PngWriter
{
  private PngWriter()
  {
  }

  /** Writes w x h ARGB pixels (stride w) to file as PNG. */
  public static void write(File file, int[] argb, int w, int h)
  {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, w, h, argb, 0, w);
    try
    {
      ImageIO.write(image, "png", file);
    }
    catch (IOException e)
    {
      AppUtil.warnException("ScreenShot", e);
    }
  }

  /**
   * Merges frame into acc, colour channel by channel: type 0 takes the mean, type 1 the brighter
   * and type 2 the darker of the two. flag is not used by these types.
   */
  public static void mergeFrame(int[] acc, int w, int h, int[] frame, int type, boolean flag)
  {
    for (int i = w * h; --i >= 0; )
    {
      int a = acc[i], b = frame[i], c = 0xff000000;
      for (int shift = 0; shift < 24; shift += 8)
      {
        int x = a >>> shift & 0xff, y = b >>> shift & 0xff;
        c |= (type == 0 ? (x + y) >>> 1 : type == 1 ? Math.max(x, y) : Math.min(x, y)) << shift;
      }
      acc[i] = c;
    }
  }
}
