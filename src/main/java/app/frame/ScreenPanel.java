/*
 * Shows an emulator frame buffer scaled to the window. The pixel array passed to setPalette or
 * setPaletteWithFlag backs an animated MemoryImageSource. Callers set a cell size with setPixel,
 * report changed cells with markDirty, then call setMode, which uploads and repaints only that
 * rectangle. setMode also writes the PNG frames of a burst armed by saveFile and can merge them
 * into one extra image. Mouse presses and tooltip positions are scaled back to source pixels and
 * passed to the EmulatorControl given to attach.
 */
package app.frame;

import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import hal8999.editor.PngWriter;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

public class ScreenPanel extends JPanel implements EmulatorControl, MouseListener, MouseMotionListener
{

	/**
	 * Select 0 builds the burst-count list with values 1 to 10; select 1 builds the four-entry
	 * mixer list. Any other value returns null.
	 */
	public static final OptionList createOption(final int select)
	{
		OptionList list = null;
		switch(select)
		{
		case 0:
			// burst
			final int[] values = new int[10];
			for(int i=0; i<10; i++)
			{
				values[i] = i + 1;
			}
			list = new OptionList(values, "", "F", 1);
			break;

		case 1:
			// mixer
			final String[] texts = new String[4];
			texts[0] = "No Mix";
			texts[1] = "Type #0";
			texts[2] = "Type #1";
			texts[3] = "Type #2";
			list = new OptionList(texts, 0);
			break;
		}
		return list;
	}

	private Container frame;
	private Image image;
	private MemoryImageSource imageSource;
	private boolean solidFill;
	private File screenshotBase;
	private int screenshotsLeft;
	private int mixerType;
	private boolean screenshotBusy;
	private int fillColor;
	protected int width;
	protected int height;
	private int backgroundColor = -1;
	private int[] pixels;
	private int[] prevPixels;
	private Image overlay;
	private float scale;
	private int sourceWidth;
	private int sourceHeight;
	private int cellWidth;
	private int cellHeight;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private Robot robot;
	private int mouseMask;
	private EmulatorControl tooltipSource;
	protected int originX;
	protected int originY;


	/**
	 * The source size must be stored before setScale2, which derives the panel size from it. If
	 * the Robot cannot be made, the error is printed and robot stays null.
	 */
	public ScreenPanel(final EmulatorFrame frame, final AppConfig config)
	{
		this.frame = frame.getContentPane();
		sourceWidth = config.displayWidth;
		sourceHeight = config.displayHeight;
		setScale2(config.windowBounds[AppConfig.WINDOW_SCALE]);
		setOpaque(true);
		setDoubleBuffered(false);
		enableInputMethods(false);
		addKeyListener(frame);
		try
		{
			robot = new Robot();
		}
		catch(final AWTException e)
		{
			e.printStackTrace();
		}
	}

	public final void setFrame(final Container frame)
	{
		this.frame = frame;
	}

	/**
	 * per is a percentage, and integer division truncates the size. Example: a 320x200 source at
	 * 150 gives 480x300 and a scale of 1.5.
	 */
	public final void setScale2(final int per)
	{
		scale = per / 100.0f;
		width = sourceWidth * per / 100;
		height = sourceHeight * per / 100;
		setPreferredSize(new Dimension(width, height));
	}

	public final void setOverlay(final Image image)
	{
		overlay = image;
		// paintImmediately repaints on the calling thread, so the overlay is visible when this
		// returns.
		paintImmediately(0, 0, width, height);
	}

	@Override
	protected final void paintComponent(final Graphics g)
	{
		if(image == null)
		{
			super.paintComponent(g);
			if(overlay == null) return;
		}
		else if(solidFill)
		{
			g.setColor(new Color(fillColor));
			g.fillRect(0, 0, width, height);
			if(overlay == null) return;
		}
		else
		{
			g.drawImage(image, 0, 0, width, height, 0, 0, sourceWidth, sourceHeight, null);
			if(overlay == null) return;
		}
		g.drawImage(overlay, 0, 0, width, height, 0, 0, sourceWidth, sourceHeight, null);
	}

	public String getToolTipText(final MouseEvent e)
	{
		if(tooltipSource == null) return null;
		if(scale == 1.0f) return tooltipSource.formatRange(e.getX(), e.getY());
		// Screen positions are divided by the scale and truncated; at 1.5, x 100 maps to source x
		// 66.
		return tooltipSource.formatRange((int)(e.getX() / scale), (int)(e.getY() / scale));
	}

	/**
	 * Each caller owns one bit of mouseMask. The mouse listener stays registered while any bit is
	 * set, and the motion listener while any bit other than bit 0 is set. The early return when
	 * the bit is unchanged keeps a listener from being added twice. Example: from mask 0, turning
	 * on index 0 adds only the mouse listener.
	 */
	protected final void setMouseListening(final int index, final boolean value)
	{
		final int mask = 1 << index;
		final int newMask = (value) ? mouseMask | mask : mouseMask & ~mask;
		if((newMask & mask) == (mouseMask & mask)) return;
		if(newMask == 0)
		{
			removeMouseListener(this);
		}
		else if(mouseMask == 0)
		{
			addMouseListener(this);
		}
		if((newMask & ~0x0001) == 0 && (mouseMask & ~0x0001) > 0)
		{
			removeMouseMotionListener(this);
		}
		else if((newMask & ~0x0001) > 0 && (mouseMask & ~0x0001) == 0)
		{
			addMouseMotionListener(this);
		}
		mouseMask = newMask;
	}

	public void mouseExited(final MouseEvent e)
	{}

	public void mouseEntered(final MouseEvent e)
	{}

	public void mouseReleased(final MouseEvent e)
	{}

	public void mousePressed(final MouseEvent e)
	{
		if(tooltipSource == null) return;
		if(scale == 1.0f)
		{
			tooltipSource.setRange(e.getX(), e.getY());
		}
		else
		{
			tooltipSource.setRange((int)(e.getX() / scale), (int)(e.getY() / scale));
		}
	}

	public void mouseClicked(final MouseEvent e)
	{}

	public void mouseMoved(final MouseEvent e)
	{}

	public void mouseDragged(final MouseEvent e)
	{}

	/**
	 * Paints the whole buffer with color and switches to flat fill until the next dirty upload.
	 */
	public final void setPalette(final int[] pix, final int color)
	{
		fillColor = color;
		bindPixels(pix, true);
		setScale(color);
	}

	/**
	 * Binds the buffer without filling it and shows its contents straight away; flag is not read.
	 */
	public final void setPaletteWithFlag(final int[] pix, final int color, final boolean flag)
	{
		fillColor = color;
		solidFill = false;
		bindPixels(pix, false);
	}

	/**
	 * pix must hold sourceWidth times sourceHeight pixels for the image source. prevPixels gets
	 * the same size so burst frames can be merged into it. setAnimated lets newPixels push later
	 * changes into the image.
	 */
	private void bindPixels(final int[] pix, final boolean paint)
	{
		pixels = pix;
		prevPixels = new int[pix.length];
		if(paint) Arrays.fill(pix, fillColor);
		imageSource = new MemoryImageSource(sourceWidth, sourceHeight, pix, 0, sourceWidth);
		imageSource.setAnimated(true);
		image = createImage(imageSource);
	}

	/**
	 * Returns -1 while the flat fill is shown and 0 while the image is.
	 */
	public final int getState()
	{
		image.flush();
		return (solidFill) ? -1 : 0;
	}

	public final void setScale(final int color)
	{
		backgroundColor = color;
		frame.setBackground(new Color(color));
		fillColor = color;
		solidFill = true;
		paintImmediately(0, 0, width, height);
	}

	/**
	 * Sets the cell size used to widen the dirty box and resets its bounds to empty (min above
	 * max), so setMode uploads nothing until markDirty is called.
	 */
	public final void setPixel(final int x, final int y)
	{
		cellWidth = x;
		cellHeight = y;
		minX = sourceWidth;
		maxX = 0;
		minY = sourceHeight;
		maxY = 0;
	}

	/**
	 * Widens the dirty box in x and at the top; the bottom takes the y of the latest call.
	 */
	public final void markDirty(final int x, final int y)
	{
		if(x < minX) minX = x;
		if(x > maxX) maxX = x;
		if(y < minY) minY = y;
		maxY = y;
	}

	public final void setMode(final int color)
	{
		// Each call while a burst is armed writes the current frame to its own file.
		if(screenshotsLeft > 0)
		{
			final File file = AppUtil.uniqueFileName(screenshotBase, ".png");
			AppUtil.logOpened("ScreenShot", file);
			PngWriter.write(file, pixels, sourceWidth, sourceHeight);
			screenshotsLeft--;
			if(mixerType >= 0)
			{
				// keep the first frame of a series and merge the following ones into it
				if(prevPixels[0] == 0)
				{
					// The first frame of a burst is copied, because saveFile sets prevPixels[0] to
					// 0 as a marker; each later frame is merged into that copy, and the merged
					// image is written after the last frame.
					System.arraycopy(pixels, 0, prevPixels, 0, prevPixels.length);
				}
				else
				{
					PngWriter.mergeFrame(prevPixels, sourceWidth, sourceHeight, pixels, mixerType, false);
					if(screenshotsLeft == 0)
					{
						final File mergedFile = AppUtil.uniqueFileName(screenshotBase, ".png");
						AppUtil.logOpened("ScreenShot", mergedFile);
						PngWriter.write(mergedFile, prevPixels, sourceWidth, sourceHeight);
					}
				}
			}
		}
		// The frame background changes only when the colour differs, which avoids needless
		// repaints.
		if(color != backgroundColor)
		{
			backgroundColor = color;
			frame.setBackground(new Color(color));
		}
		if(maxX >= minX)
		{
			final int x = minX;
			final int y = minY;
			// Cells are cellWidth by cellHeight, so the far edge adds one cell. Example: 8x8 cells
			// with x 16 to 40 and y 8 to 24 upload a 32x24 area at (16, 8).
			final int w = maxX + cellWidth - minX;
			final int h = maxY + cellHeight - minY;
			imageSource.newPixels(x, y, w, h);
			solidFill = false;
			if(scale == 1.0f)
			{
				paintImmediately(x, y, w, h);
			}
			else
			{
				paintImmediately((int)(x * scale), (int)(y * scale), (int)(w * scale), (int)(h * scale));
			}
		}
	}

	public final void setVolume(final int color)
	{
		backgroundColor = color;
		final Color bg = new Color(color);
		frame.setBackground(bg);
		setBackground(bg);
	}

	public final void flush2()
	{}

	public final void setSpeed(final int color)
	{
		backgroundColor = color;
		// The alpha bits are forced on so the colour is fully opaque whatever the top byte of
		// color holds.
		final Color bg = new Color(0xff000000 | color);
		frame.setBackground(bg);
		setBackground(bg);
	}

	/**
	 * Writes one PNG of the current pixels at once, unless a burst is still running.
	 */
	public final void loadFile(final File file)
	{
		if(screenshotsLeft > 0)
		{
			AppUtil.error("ScreenShot", "busy");
		}
		else
		{
			final File newFile = AppUtil.uniqueFileName(file, ".png");
			AppUtil.logOpened("ScreenShot", newFile);
			PngWriter.write(newFile, pixels, sourceWidth, sourceHeight);
		}
	}

	/**
	 * Only arms the burst; later setMode calls write the frames. A burst of 1 turns merging off.
	 * Pixels must already be bound so that prevPixels exists.
	 */
	public final void saveFile(final File file, final int burst, final int mixer)
	{
		if(screenshotsLeft > 0)
		{
			AppUtil.error("ScreenShot", "busy");
		}
		else
		{
			screenshotBase = file;
			prevPixels[0] = 0;
			screenshotsLeft = burst;
			mixerType = (burst == 1) ? -1 : mixer;
			screenshotBusy = false;
		}
	}

	public final void setCursorShape(final Cursor cursor)
	{
		setCursor(cursor);
	}

	/**
	 * A null source clears mouse bit 0 and the tooltip. Otherwise an empty tooltip text registers
	 * the panel with the Swing tooltip manager, so getToolTipText is called with mouse positions.
	 */
	public final void attach(final EmulatorControl source)
	{
		if(source == null)
		{
			setMouseListening(0, false);
			setToolTipText(null);
			tooltipSource = null;
		}
		else
		{
			tooltipSource = source;
			setMouseListening(0, true);
			setToolTipText("");
		}
	}

}
