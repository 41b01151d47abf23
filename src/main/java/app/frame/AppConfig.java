/*
 * Holds display geometry, look-and-feel, key labels and colours, mount colours and CPU labels read
 * from configuration lines, plus flags set by command-line switches. handleLine matches the key
 * token of one line and returns true for every key it recognises. Window, Screen, Menu and Console
 * name a side file, which loadFilePatches scans for lines whose first tab-separated field starts
 * with a prefix; WINDOW, SCREEN, Menu.* and Console.* lines are parsed in place. Call resetOptions
 * before handleOption for each switch. Parsing must end before close, which clears the default
 * arrays that readInts falls back on.
 */
package app.frame;

import hal8999.device.AbstractConfig;
import hal8999.editor.AppUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

public abstract class AppConfig extends AbstractConfig
{
	public static final int WINDOW_SCALE = 0;

	public static final String OPT_VKEY = "-vkey";

	public static final String OPT_FULL = "-full";

	public static final String OPT_BURST = "-burst";

	public static final String OPT_MIXER = "-mixer";

	public static final String OPT_CURSOR = "-cursor";

	public static final String OPT_ESCAPE = "-escape";

	public static final String CPU1_KEY = "CPU#1";

	public static final String CPU2_KEY = "CPU#2";

	public static final String MOUNT_FG = "MOUNT_FG";

	public static final String MOUNT_BG = "MOUNT_BG";

	public int mountFg;

	public int mountBg;

	public String[] cpu1Labels;

	public String[] cpu2Labels;

	public String[] keyLabels;

	public int[] keyColors;

	/**
	 * Five window values; the element at WINDOW_SCALE is passed to ScreenPanel.setScale2 as a
	 * percentage, and the constructor copies these initial contents into windowDefaults.
	 */
	public int[] windowBounds = { -100, 0, 0, 0, 0 };

	private int[] windowDefaults;

	public int[] screenBounds;

	private int[] screenDefaults;

	public boolean fullScreen;

	public boolean showCursor;

	public boolean escapeEnabled;

	public int virtualKey;

	public String lookAndFeel;

	public long stamp;


	/**
	 * workDir and cmdFile come from the base class. The default arrays are copied right after the
	 * bound arrays are set up, so missing or commented fields in a later WINDOW or SCREEN line
	 * fall back to these first values; every screen default is zero.
	 */
	public AppConfig(final File configFile, final String tag, final String optName)
	{
		super(configFile, tag);
		cmdFile = new File(workDir, optName);
		screenBounds = new int[5];
		windowDefaults = new int[] { windowBounds[0], windowBounds[1], windowBounds[2], windowBounds[3], windowBounds[4] };
		screenDefaults = new int[] { screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3], screenBounds[4] };
		fullScreen = false;
		showCursor = true;
		escapeEnabled = false;
		mountFg = -1;
		mountBg = -1;
		screenShotBurst = ScreenPanel.createOption(0);
		screenShotMixer = ScreenPanel.createOption(1);
	}

	/**
	 * line is the key token and tokens holds the fields after it. Unknown keys return false and
	 * leave every field unchanged; a NumberFormatException from readInts or parseMount is not
	 * caught here.
	 */
	public boolean handleLine(final String line, final StringTokenizer tokens) throws IOException
	{
		boolean deprecated = false;
		if(line.equals("Window"))
		{
			loadFilePatches(readToken(tokens), "WINDOW");
			deprecated = true;
		}
		else if(line.equals("WINDOW"))
		{
			readInts(tokens, windowBounds, windowDefaults);
			deprecated = true;
		}
		else if(line.equals("Screen"))
		{
			loadFilePatches(readToken(tokens), "SCREEN");
			deprecated = true;
		}
		else if(line.equals("SCREEN"))
		{
			readInts(tokens, screenBounds, screenDefaults);
			deprecated = true;
		}
		else if(line.equals("LookAndFeel"))
		{
			if(tokens.hasMoreTokens())
			{
				String s = tokens.nextToken();
				// A value starting with // is a trailing comment, so it clears the setting, as a
				// missing value does.
				if(s.startsWith("//")) s = "";
				lookAndFeel = s;
			}
			else
			{
				lookAndFeel = "";
			}
			deprecated = true;
		}
		else if(line.equals("Menu"))
		{
			loadFilePatches(readToken(tokens), "Menu.");
			deprecated = true;
		}
		else if(line.startsWith("Menu."))
		{
			parseMount(line, tokens);
			deprecated = true;
		}
		else if(line.equals("Console"))
		{
			loadFilePatches(readToken(tokens), "Console.");
			deprecated = true;
		}
		else if(line.startsWith("Console."))
		{
			parseCpu(line, tokens);
			deprecated = true;
		}
		else if(line.startsWith("KEY:"))
		{
			// An index outside keyLabels is ignored, but the line still counts as recognised.
			final int n = AppUtil.intAfterColon(line);
			if(0 <= n && n < keyLabels.length)
			{
				// The entry is cleared first, so each KEY line fully replaces it; the last plain
				// token becomes the label.
				keyLabels[n] = null;
				keyColors[n] = -1;
				while(tokens.hasMoreTokens())
				{
					final String s = tokens.nextToken();
					if(s.startsWith("//")) break;
					if(s.startsWith("-bg="))
					{
						keyColors[n] = AppUtil.getInt(s);
						// A colour above 0xffffff or below -1 falls back to -1.
						if(keyColors[n] > 0x00ffffff || keyColors[n] < -1) keyColors[n] = -1;
					}
					else
					{
						keyLabels[n] = s;
					}
				}
			}
			deprecated = true;
		}
		return deprecated;
	}

	/**
	 * Reads fileName in the encoding chosen by AppUtil, one tab-separated line at a time, and
	 * skips blank lines, // comments and lines whose first field lacks the command prefix. Only
	 * exact WINDOW and SCREEN fields are applied, so a prefix match such as WINDOW2 is skipped. An
	 * IO or number error is reported through AppUtil.warnException and the rest of the file is
	 * dropped.
	 */
	private void loadFilePatches(final String fileName, final String command)
	{
		BufferedReader reader = null;
		try
		{
			final File file = new File(fileName);
			final String encoding = AppUtil.readEncodingOrDefault(file);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
			String line;
			while((line = reader.readLine()) != null)
			{
				if(line.length() == 0) continue;
				final StringTokenizer tokens = new StringTokenizer(line, "\t");
				if(!tokens.hasMoreTokens()) continue;
				final String docName = tokens.nextToken();
				if(docName.startsWith("//")) continue;
				if(!docName.startsWith(command)) continue;
				if(docName.equals("WINDOW"))
				{
					readInts(tokens, windowBounds, windowDefaults);
				}
				else if(docName.equals("SCREEN"))
				{
					readInts(tokens, screenBounds, screenDefaults);
				}
				else if(docName.startsWith("Menu."))
				{
					parseMount(docName, tokens);
				}
				else if(docName.startsWith("Console."))
				{
					parseCpu(docName, tokens);
				}
			}
		}
		catch(final IOException e)
		{
			AppUtil.warnException(null, e);
		}
		catch(final NumberFormatException e)
		{
			AppUtil.warnException(null, e);
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(final IOException e)
				{
					AppUtil.exitOnException(null, e);
				}
			}
		}
	}

	/**
	 * Fills each slot from the next token in order; a missing token or one starting with // takes
	 * the matching default. Example: five slots and tokens 150 10 20 give {150, 10, 20, d3, d4}. A
	 * non-numeric token throws NumberFormatException.
	 */
	private static void readInts(final StringTokenizer tokens, final int[] values, final int[] defaults)
	{
		for(int i=0; i<values.length; i++)
		{
			if(tokens.hasMoreTokens())
			{
				final String token = tokens.nextToken();
				if(token.startsWith("//")) values[i] = defaults[i];
				else values[i] = Integer.parseInt(token);
			}
			else
			{
				values[i] = defaults[i];
			}
		}
	}

	private void parseMount(final String line, final StringTokenizer tokens)
	{
		final String name = line.substring("Menu.".length());
		if(name.equals(AppConfig.MOUNT_FG))
		{
			if(tokens.hasMoreTokens())
			{
				final String token = tokens.nextToken();
				// Integer.decode also accepts 0x, # and leading-zero octal forms, so colours can
				// be written in hex; a missing or comment value means -1.
				if(token.startsWith("//")) mountFg = -1;
				else mountFg = Integer.decode(token).intValue();
			}
			else
			{
				mountFg = -1;
			}
		}
		else if(name.equals(AppConfig.MOUNT_BG))
		{
			if(tokens.hasMoreTokens())
			{
				final String token = tokens.nextToken();
				if(token.startsWith("//")) mountBg = -1;
				else mountBg = Integer.decode(token).intValue();
			}
			else
			{
				mountBg = -1;
			}
		}
	}

	/**
	 * Only CPU#1 and CPU#2 are handled; any other name returns without touching either array. The
	 * three-slot array is created on first use and cleared on every call. It then takes escaped
	 * tokens until a // comment or the third label, so extra labels are ignored and unset slots
	 * stay null.
	 */
	private void parseCpu(final String line, final StringTokenizer tokens)
	{
		final String name = line.substring("Console.".length());
		String[] labels = null;
		if(name.equals(AppConfig.CPU1_KEY))
		{
			if(cpu1Labels == null) cpu1Labels = new String[3];
			labels = cpu1Labels;
		}
		else if(name.equals(AppConfig.CPU2_KEY))
		{
			if(cpu2Labels == null) cpu2Labels = new String[3];
			labels = cpu2Labels;
		}
		if(labels == null) return;
		int index = 0;
		Arrays.fill(labels, null);
		while(tokens.hasMoreTokens())
		{
			final String token = tokens.nextToken();
			if(token.startsWith("//")) break;
			labels[index++] = AppUtil.escape(token);
			if(index == labels.length) break;
		}
	}

	/**
	 * Puts every switch flag back to its default, so a new option list starts clean.
	 */
	public void resetOptions()
	{
		virtualKey = 0;
		fullScreen = false;
		showCursor = true;
		escapeEnabled = false;
	}

	/**
	 * Switches with a value carry it in the same token, read by AppUtil.getInt; -cursor hides the
	 * cursor and unknown switches are ignored.
	 */
	public void handleOption(final String opt)
	{
		if(opt.startsWith(AppConfig.OPT_VKEY))
		{
			virtualKey = AppUtil.getInt(opt);
		}
		else if(opt.equals(AppConfig.OPT_FULL))
		{
			fullScreen = true;
		}
		else if(opt.startsWith(AppConfig.OPT_BURST))
		{
			screenShotBurst.select(AppUtil.getInt(opt));
		}
		else if(opt.startsWith(AppConfig.OPT_MIXER))
		{
			screenShotMixer.select(AppUtil.getInt(opt));
		}
		else if(opt.equals(AppConfig.OPT_CURSOR))
		{
			showCursor = false;
		}
		else if(opt.equals(AppConfig.OPT_ESCAPE))
		{
			escapeEnabled = true;
		}
	}

	/**
	 * Mount colours above 0xffffff become -1; negative values are kept. Nulling the defaults makes
	 * any later WINDOW or SCREEN parse fail.
	 */
	protected final void close()
	{
		if(mountFg > 0xffffff) mountFg = -1;
		if(mountBg > 0xffffff) mountBg = -1;
		windowDefaults = null;
		screenDefaults = null;
	}

}
