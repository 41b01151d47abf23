/*
 * Reads a tab-separated settings file, one line at a time, into public fields used by a device,
 * with subclass hooks for device-specific keys, options, slots and commands. The constructor sets
 * default file locations under the user.dir working directory. A subclass must fill slotPaths and
 * patchTables (at least four tables) before calling loadConfig. loadConfig first records the
 * current values as per-line defaults and resets the patch tables. It then dispatches each line on
 * its first token, and patch rows can also come from other files through loadFilePatches. close()
 * runs once reading ends or stops on an I/O or number error.
 */
package hal8999.device;

import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Base class for device-specific configuration loaders.
 *
 * <p>Parses tab-separated setting files and populates the public fields
 * used by the device. Concrete subclasses implement device-specific
 * behaviour.
 */
public abstract class AbstractConfig
{
	/** Immutable working-directory path string (user.dir). */
	protected final String          workDir;

	/** Immutable working-directory File. */
	protected final File            workDirFile;

	/** Config name (may be null). */
	public String  configName = null;

	/** File set by the -CMD line. */
	public File            cmdFile;

	// ── Slot arrays ───────────────────────────────────────────────────────

	/**
	 * Resolved file path for each slot ({@code slotPaths[n]}).
	 */
	public String[]  slotPaths;

	/**
	 * Offset for each slot, parsed from the extra tokens of a slot line.
	 */
	public long[]  slotOffsets;

	public int          clockFrequency;

	public int          scale;

	public String         systemName;
	public OptionList     switches;

	// ── Control-slot instance fields ─────────────────────────────────────────

	private String   slotFlags[];

	// ── Global control-slot fields ───────────────────────────────────────────

	private     int           bootValues[] = new int[2];
	/**
	 * Set by -power in an OPTION line; each OPTION line first resets it to false.
	 */
	public     boolean       powerOn = false;
	/**
	 * Set by -clear in an OPTION line; each OPTION line first resets it to false.
	 */
	public     boolean       clearOnReset = false;
	public     OptionList    debugFlags;
	/**
	 * Starts null; an OPTION token starting with -trace= calls validate on it, so a subclass must
	 * assign it before loadConfig reads such a line.
	 */
	public     OptionList    traceLevel;
	/**
	 * Starts null; an OPTION token starting with -doubler calls validate on it, so a subclass must
	 * assign it first.
	 */
	public OptionList doublerLevel;
	
	public int     addressMask         = 0x000fffff;
	public int     enhance             = 0;
	
	
	// sys
	public OptionList    patchLevels = Pacer.levelLabel( 0 );
	/**
	 * Target of the -smooth option; patchLevels above supplies the reset value for every patch
	 * table entry and validates each parsed table value.
	 */
	public OptionList    smoothing = Pacer.levelLabel( 1 );
	/**
	 * Replaced in order by the up to three values of a SOUND line; a missing value restores the
	 * one held when loadConfig began.
	 */
	public int[]   soundParams = {100, 48000, 1};
	
	// others
	public int          smoothMsec = 2;
	/**
	 * Set by Patch.SILENT; a value of 0 or less, or no value, becomes 1.
	 */
	public int          silentMsec = 1;

	// ── Patch metadata ────────────────────────────────────────────────────────

	public String               primaryPrefix;
	/**
	 * Both prefixes are stored by loadConfig; loadFilePatches uses them to route keys read from a
	 * patch file to tables 1 and 2.
	 */
	public String               secondaryPrefix;
	public OptionList ppiBoard;
	public OptionList optBoard;
	public OptionList prnBoard;
	/**
	 * Table 0 takes the SYS line (row 0 only), table 1 the primary-prefix rows, table 2 the
	 * secondary-prefix rows and table 3 the PRN rows; the subclass allocates all of them before
	 * loadConfig.
	 */
	public int[][][]            patchTables;
	public int                  displayWidth;
	public int                  displayHeight;

	// ── Peripheral device fields (shared) ────────────────────────────────────

	/** Colour files for CRT:1 and CRT:2. */
	public File         crtFiles[];
	/** Output directory for PNG files. */
	public File         pngDir;
	
	/**
	 * Set by a FLIP line and kept at 1 or more.
	 */
	public int   flipInterval= 1;

	// ── Video config ──────────────────────────────────────────────────────────


	public OptionList colorMode    = VideoConfig.createSetting( 1 );
	/**
	 * Target of -mix options; tokens starting with -mixer are excluded from it in parseOption.
	 */
	public OptionList mixerLevel   = VideoConfig.createSetting( 2 );
	/**
	 * Set by -noise in an OPTION line and reset to false at the start of each OPTION line.
	 */
	public boolean      noiseEnabled  = false;
	public OptionList    skipLevel     = VideoConfig.createSetting( 0 );
	
	public OptionList screenShotBurst;
	public OptionList screenShotMixer;
	
	// other
	/** Keyboard, panel and input files. */
	public File              keyboardFiles[];
	public OptionList              lockKeys;
	/**
	 * Starts null; an OPTION token starting with -typer calls validate on it, so a subclass must
	 * assign it first.
	 */
	public OptionList    typerLevel;
	public OptionList           blasterRate;



	/** Files for CMT:1 to CMT:4. */
	public File         cmtPaths[];
	/** Title numbers that CMT:1 and CMT:3 start at. */
	public int[]        cmtPages      = {1, 1};
	/** Pause flags for CMT:1 and CMT:3. */
	public boolean[]    cmtPauseFlags  = {false, false};

	/** File set by the -PRN line. */
	public File         printerFile;
	/** Output directory for dump files. */
	public File         dumpDir;

	// ── Test slot ─────────────────────────────────────────────────────────────
	/** Values parsed from -test=. */
	public int[]  testValues = {-1, -1};

	
	// ── Debug fields ──────────────────────────────────────────────────────────
	public File         debugFile;

	// ── Lifecycle ─────────────────────────────────────────────────────────────

	/**
	 * Initialises common fields and the default file locations.
	 */
	public AbstractConfig( File configFile, String tag )
	{
		// Every relative path in the settings is resolved against this directory.
		workDir     = System.getProperty( "user.dir" );
		workDirFile = new File( workDir );
		AppUtil.logEntry( tag, configFile.getPath() );
		AppUtil.logEntry( tag, "appPath = " + workDir );
		// If an ordinary file named _png exists here, its parent is used instead, so pngDir points
		// at a directory rather than that file.
		pngDir       = new File(workDir, "./_png");
		
		if ( pngDir.isFile() )
		{
			pngDir    = pngDir.getParentFile();
		}
		// A null second entry means no second colour file; loadConfig canonicalises only non-null
		// entries.
		crtFiles    = new File[]{
								new File (workDir, "./display/default.rgb"),
								null
								};
								
		// Only entries 0 to 2 are read by buildFileList and set by the -KEY, -PNL and -INP lines;
		// entries 3 and 4 start null.
		keyboardFiles    = new File[]{
								new File (workDir, "./keyboard/default.key"),
								workDirFile,
								workDirFile,
								null,
								null
								};
								
		// All four tape entries start as the working directory itself until a -CMT line names a
		// file.
		cmtPaths  = new File[]{
								workDirFile,
								workDirFile,
								workDirFile,
								workDirFile };
		printerFile       = workDirFile;

		// Same rule as pngDir: an existing plain file named _dmp is replaced by its parent
		// directory.
		dumpDir       = new File(workDir, "./_dmp");
		
		if ( dumpDir.isFile() )
		{
			dumpDir    = dumpDir.getParentFile();
		}

		debugFile  = workDirFile;
	}

	/**
	 * Loads configuration from {@code configFile}.
	 *
	 * @param configFile    file to parse
	 * @param primaryPrefix  first file-patch prefix  (without trailing ':')
	 * @param secondaryPrefix second file-patch prefix (without trailing ':')
	 */
	protected final void loadConfig( File configFile, String primaryPrefix, String secondaryPrefix )
	{
		// Stored so loadFilePatches, which only receives a prefix string, can still tell primary
		// and secondary keys apart.
		this.primaryPrefix = primaryPrefix;
		this.secondaryPrefix    = secondaryPrefix;
		// The colon forms separate a bare prefix line, which names a patch file, from a "prefix:n"
		// line, which sets row n of a table.
		String primaryPrefixColon   = primaryPrefix   + ":";
		String secondaryPrefixColon = secondaryPrefix + ":";
		
		// The lengths follow slotPaths, so the subclass must set it first; offsets and flags are
		// reallocated on each call, which drops values from a previous load.
		slotOffsets  = new long[  slotPaths.length ];
		slotFlags    = new String[ slotPaths.length ];

		BufferedReader reader = null;
		try
		{
			// getCanonicalFile can throw IOException; that skips reading the file entirely (caught
			// below), but close() still runs.
			this.crtFiles[0] = this.crtFiles[0].getCanonicalFile();
			
			if ( this.crtFiles[1] != null )
			{
				this.crtFiles[1] = this.crtFiles[1].getCanonicalFile();
			}

			// Reset patch tables
			int resetValue = patchLevels.defaultValue;
			// Every entry is set to the patch default, so rows that no line mentions start from
			// the same value on each load.
			for ( int t = 0; t < patchTables.length; t++ )
			{
				for ( int i = 0; i < patchTables[t].length; i++ )
				{
					for ( int j = 0; j < patchTables[t][i].length; j++ )
					{
						patchTables[t][i][j] = resetValue;
					}
				}
			}

			// Keep the current values as defaults for lines without a value
			String defaultPaths[] = new String[ slotPaths.length ];
			// Defaults are snapshots taken before any line is applied, so a line without a value
			// restores the value held before loading, not one set by an earlier line of the same
			// file.
			for ( int i = 0; i < slotPaths.length; i++ ) defaultPaths[i] = slotPaths[i];
			// Indices follow buildFileList: 0 is cmdFile, 1 to 3 keyboardFiles, 4 to 7 cmtPaths, 8
			// and 9 crtFiles, 10 printerFile, 11 pngDir, 12 dumpDir, 13 debugFile.
			File[] defaultFilesArr = defaultFiles();
			String[] defaultString = {
				this.configName,
				this.systemName
			};
			int[] defaultValues = {
				this.soundParams[0],
				this.soundParams[1],
				this.soundParams[2]
			};

			// Determine the file encoding
			String enc   = AppUtil.readEncodingOrDefault( configFile );
			reader = new BufferedReader( new InputStreamReader( new FileInputStream( configFile ), enc ) );

			String key;
			StringTokenizer tok;
			String option;
			// The loop sits inside the try, so one IOException or NumberFormatException stops all
			// remaining lines; lines applied before it keep their effect.
			while ( (key = reader.readLine()) != null )
			{
				if ( key.length() != 0 )
				{
					// StringTokenizer merges runs of tabs, so an empty field between two tabs is
					// never seen as a token.
					tok = new StringTokenizer( key, "\t" );
					if ( tok.hasMoreTokens() )
					{
						key = tok.nextToken(); 
					}
					else
					{
						continue;
					}
					
					if ( key.startsWith("//") )
					{
						continue;
					}

					// Control lines accept "*flags path repeat", "path *flags" or "path repeat
					// *flags"; a token starting with // ends the values, e.g. "-CMT:1, t.cmt, 3,
					// *pause" (tab-separated) gives path t.cmt, repeat 3 and the pause flag.
					if ( key.startsWith( "-" ) )
					{
						// ── Control-slot file lines ───────────────────────────
						File   path = null;
						String flags = null;
						int    repeat   = 1;
						
						if ( tok.hasMoreTokens() )
						{
							option = tok.nextToken();
							if ( option.startsWith("//") )
							{
								// comment
							}
							else if( option.startsWith("*"))
							{
								// flags first
								flags = option;
								if ( tok.hasMoreTokens() )
								{
									option = tok.nextToken();
									if ( option.startsWith("//") )
									{
										// comment
									}
									else
									{
										path = AppUtil.resolveFile( this.workDir, option );
										
										if ( tok.hasMoreTokens() )
										{
											option = tok.nextToken();
											if ( option.startsWith("//") )
											{
												// comment
											}
											else
											{
												// A non-numeric repeat throws NumberFormatException,
												// which ends the whole load through the catch below.
												repeat = Integer.parseInt( option );
											}
										}
									}
								}
							}
							else
							{
								path = AppUtil.resolveFile( this.workDir, option );
								if ( tok.hasMoreTokens() )
								{
									option = tok.nextToken();
									if ( option.startsWith("//") )
									{
										// comment
									}
									else if( option.startsWith("*"))
									{
										flags = option;
									}
									else
									{
										repeat = Integer.parseInt( option );
										
										if ( tok.hasMoreTokens() )
										{
											option = tok.nextToken();
											if ( option.startsWith("//") )
											{
												// comment
											}
											else if( option.startsWith("*"))
											{
												flags = option;
											}
										}
									}
								}
							}
						}
						
						// In each branch a missing path restores the snapshot entry at the
						// matching buildFileList index.
						if ( key.equals("-CMD") )
						{
							this.cmdFile    = ( path==null ? defaultFilesArr[0] : path );
						}
						else if ( key.equals("-CRT:1") )
						{
							this.crtFiles[0]  = ( path==null ? defaultFilesArr[8] : path );
						}
						else if ( key.equals("-CRT:2") )
						{
							this.crtFiles[1]  = ( path==null ? defaultFilesArr[9] : path );
						}
						else if ( key.equals("-PRN") )
						{
							this.printerFile       = ( path==null ? defaultFilesArr[10] : path );
						}
						else if ( key.equals("-KEY") )
						{
							this.keyboardFiles[0]   = ( path==null ? defaultFilesArr[1] : path );
						}
						else if ( key.equals("-PNL") )
						{
							this.keyboardFiles[1]   = ( path==null ? defaultFilesArr[2] : path );
						}
						else if ( key.equals("-INP") )
						{
							this.keyboardFiles[2]   = ( path==null ? defaultFilesArr[3] : path );
						}
						else if ( key.equals("-CMT:2") )
						{
							this.cmtPaths[1]    = ( path==null ? defaultFilesArr[5] : path );
						}
						else if ( key.equals("-CMT:4") )
						{
							this.cmtPaths[3]    = ( path==null ? defaultFilesArr[7] : path );
						}
						else if ( key.equals("-CMT:1") )
						{
							this.cmtPaths[0]    = ( path==null ? defaultFilesArr[4] : path );
							// A repeat of 0 or less becomes 1; a line without a number keeps the
							// initial repeat of 1.
							this.cmtPages[0]   = (repeat <= 0) ? 1 : repeat;
							
							if ( flags != null )
							{
								// The pause flag is only ever set to true in this class; a later
								// line without "pause" does not clear it.
								if ( flags.indexOf("pause") != -1 )
								{
									this.cmtPauseFlags[0] = true;
								}
							}
						}
						else if ( key.equals("-CMT:3") )
						{
							this.cmtPaths[2]        = ( path==null ? defaultFilesArr[6] : path );
							this.cmtPages[1]        = (repeat <= 0) ? 1 : repeat;
							
							if ( flags != null )
							{
								if ( flags.indexOf("pause") != -1 )
								{
									this.cmtPauseFlags[1] = true;
								}
							}
						}
						else if ( key.equals("-PNG") )
						{
							// An existing plain file selects its parent directory; any other path,
							// existing or not, is kept as given.
							if ( path == null )
							{
								this.pngDir     = defaultFilesArr[11];
							}
							else if ( path.isFile() )
							{
								this.pngDir     = path.getParentFile();
							}
							else
							{
								this.pngDir     = path;
							}
						}
						else if ( key.equals("-DMP") )
						{
							if ( path == null )
							{
								this.dumpDir     = defaultFilesArr[12];
							}
							else if ( path.isFile() )
							{
								this.dumpDir     = path.getParentFile();
							}
							else
							{
								this.dumpDir     = path;
							}
						}
						else if ( key.equals("-DBG") )
						{
							this.debugFile = ( path==null ? defaultFilesArr[13] : path );
						}

						else
						{
							// other command
							this.onCommand( key, repeat, flags, path, defaultFilesArr );
						}
					}
					else if ( key.equals("OPTION") )
					{
						// OPTION lines replace the option flags from scratch; see parseOption.
						parseOption( tok );
					}
					else if ( key.equals("CONFIG") )
					{
						// A name token sets the value and continue skips the fallback below; a
						// missing value or a // token restores the name held before loading.
						if ( tok.hasMoreTokens() )
						{
							option = tok.nextToken();
							if ( option.startsWith("//") )
							{
								// comment
							}
							else
							{
								this.configName = option;
								continue;
							}
						}
						this.configName = defaultString[0];
					}
					else if ( key.equals("SYSTEM") )
					{
						if ( tok.hasMoreTokens() )
						{
							option = tok.nextToken();
							if ( option.startsWith("//") )
							{
								// comment
							}
							else
							{
								this.systemName = option;
								continue;
							}
						}
						this.systemName = defaultString[1];
					}
					else if ( key.equals("SOUND") )
					{
						// Each of the three values is taken in order; a missing or // token
						// restores that value from defaultValues.
						for ( int i = 0; i < this.soundParams.length; i++)
						{
							if ( tok.hasMoreTokens() )
							{
								option = tok.nextToken();
								if ( option.startsWith("//") )
								{
									// comment
								}
								else
								{
									soundParams[i] = Integer.parseInt( option );
									continue;
								}
							}
							this.soundParams   [i]  = defaultValues[i];
						}
					}
					else if ( key.equals("Patch") )
					{
						// readToken returns null for a missing value, and loadFilePatches then
						// does nothing; from the named file only keys starting with "Patch." are
						// applied.
						loadFilePatches( readToken( tok ), "Patch." );
					}
					else if ( key.startsWith("Patch.") )
					{
						applyPatchLine( key, tok );
					}
					else if ( key.equals("SYS") )
					{
						// No value, or a // token, becomes "-1", so parseValues fills row 0 of
						// table 0 with the validated value of -1.
						if ( tok.hasMoreTokens() )
						{
							option = tok.nextToken();
							if ( option.startsWith("//") )
							{
								// comment
								option = "-1";
							}
						}
						else
						{
							option = "-1";
						}
						parseValues( patchTables[0][0], option );
					}
					else if ( key.equals(this.primaryPrefix) )
					{
						// For a primary prefix P, a line "P" loads rows from a file, while "P:3"
						// sets row 3 of table 1 directly.
						loadFilePatches( readToken( tok ), primaryPrefixColon );
					}
					else if ( key.startsWith(primaryPrefixColon) )
					{
						applyTableLine( key, tok, patchTables[1] );
					}
					else if ( key.equals(this.secondaryPrefix) )
					{
						loadFilePatches( readToken( tok ), secondaryPrefixColon );
					}
					else if ( key.startsWith(secondaryPrefixColon) )
					{
						applyTableLine( key, tok, patchTables[2] );
					}
					else if ( key.equals("PRN") )
					{
						loadFilePatches( readToken( tok ), "PRN:" );
					}
					else if ( key.startsWith("PRN:") )
					{
						applyTableLine( key, tok, patchTables[3] );
					}
					else if ( key.equals("FLIP") )
					{
						option = null;
						if ( tok.hasMoreTokens() )
						{
							option = tok.nextToken();
							if ( option.startsWith("//") )
							{
								// comment
								option = null;
							}
						}
						if ( option != null )
						{
							this.flipInterval = Integer.parseInt( option );
						}
						else
						{
							this.flipInterval = 1;
						}
						if ( this.flipInterval <= 0 )
						{
							this.flipInterval = 1;
						}
					}
					else if ( handleLine( key, tok ) )
					{
						// device-specific line
					}
					else
					{
						// Reached only when no built-in key matched and handleLine did not claim
						// the line, so a subclass cannot take over built-in keys; keys that are
						// not slots either are ignored.
						int sl = slotIndex( key );
						if ( sl != -1 )
						{
							if ( tok.hasMoreTokens() )
							{
								option = tok.nextToken();
								if ( option.startsWith("//") )
								{
									// comment
								}
								else
								{
									// After the path, each token starting with "-" becomes the
									// slot flag and any other token is read by Long.decode as the
									// offset, with the last one winning; e.g. "x.bin, 0x4000, -r"
									// gives offset 16384 and flag "-r".
									this.slotPaths [sl]   = AppUtil.resolvePath( this.workDir, option );
									this.slotOffsets[sl]   = 0;
									this.slotFlags [sl]  = null;
									while ( tok.hasMoreTokens() )
									{
										option = tok.nextToken();
										if ( option.startsWith("//") )
										{
											// comment
											break;
										}
										else if( option.startsWith("-"))
										{
											// option
											this.slotFlags[sl] = option;
											continue;
										}
										this.slotOffsets[sl]  = Long.decode( option );
									}
									continue;
								}
							}
							// No value, or only a comment, restores the pre-load path and clears
							// the offset and flag.
							this.slotPaths [sl]   = defaultPaths[sl];
							this.slotOffsets[sl]   = 0;
							this.slotFlags [sl]  = null;
						}
					}
				}
			}
		}
		catch( IOException e )
		{
			// Both handlers only warn, so close() below still runs with whatever was parsed before
			// the error.
			AppUtil.warnException( null, e );
		}
		catch( NumberFormatException e )
		{
			AppUtil.warnException( null, e );
		}
		finally
		{
			if ( reader != null )
			{
				try
				{
					reader.close();
				}
				catch( IOException e ){
					// A failure to close the reader goes to AppUtil.exitOnException rather than to
					// a warning.
					AppUtil.exitOnException( null, e );
				}
			}
		}

		// The subclass hook runs once reading has finished or stopped on a caught error.
		close();
	}

	/**
	 * Reads the next token from {@code tok}, converts it to a path, and returns it.
	 *
	 * @return resolved path, or {@code null} if none is provided
	 */
	protected final String readToken( StringTokenizer tok ) throws IOException
	{
		// Resolves the value against workDir; a missing value or one starting with // yields null.
		String option;
		if ( tok.hasMoreTokens() )
		{
			option = tok.nextToken();
			if ( option.startsWith("//") )
			{
				// comment
			}
			else
			{
				return AppUtil.resolvePath( this.workDir, option );
				
			}
		}
		return null;
	}

	/** Loads patch lines starting with {@code prefix} from a tab-separated file; none without a file name. */
	private void loadFilePatches( String fileName, String prefix )
	{
		// A null name comes from readToken when the line had no usable value.
		if ( fileName == null ) return;
		BufferedReader reader = null;
		try
		{
			File    file  = new File( fileName );
			String  enc   = AppUtil.readEncodingOrDefault( file );
			reader = new BufferedReader( new InputStreamReader( new FileInputStream( file ), enc ) );

			String key;
			StringTokenizer tok;
			while ( (key = reader.readLine()) != null )
			{
				if ( key.length() == 0 ) continue;
				tok = new StringTokenizer( key, "\t" );
				if ( ! tok.hasMoreTokens() ) continue;
				key = tok.nextToken(); 
				if ( key.startsWith("//") ) continue;

				// Only keys with the caller's prefix are applied, so a "PRN" file contributes only
				// PRN: rows; errors inside this file stop only this file, and loadConfig continues
				// with its own next line.
				if ( key.startsWith(prefix) )
				{
					if ( key.startsWith("Patch.") )
					{
						applyPatchLine( key, tok );
					}
					else if ( key.startsWith(primaryPrefix) )
					{
						applyTableLine( key, tok, patchTables[1] );
					}
					else if ( key.startsWith(secondaryPrefix) )
					{
						applyTableLine( key, tok, patchTables[2] );
					}
					else if ( key.startsWith("PRN:") )
					{
						applyTableLine( key, tok, patchTables[3] );
					}
				}
			}
		}
		catch( IOException e )
		{
			AppUtil.warnException( null, e );
		}
		catch( NumberFormatException e )
		{
			AppUtil.warnException( null, e );
		}
		finally
		{
			if ( reader != null )
			{
				try
				{
					reader.close();
				}
				catch( IOException e ){
					AppUtil.exitOnException( null, e );
				}
			}
		}
	}

	/**
	 * Handles Patch.SMOOTH and Patch.SILENT and ignores any other Patch. key.
	 */
	private void applyPatchLine( String key, StringTokenizer tok )
	{
		String option;
		// The offset 6 is the length of "Patch.".
		String patchKey = key.substring( 6 /* skip "Patch." */ );
		if ( patchKey.equals("SMOOTH") )
		{
			if ( tok.hasMoreTokens() )
			{
				option = tok.nextToken();
				
				if ( !option.startsWith("//") )
				{
					this.smoothMsec = Integer.parseInt( option );
					// Values below 2, a comment or no value all end with 2, e.g. "Patch.SMOOTH, 1"
					// gives 2.
					if ( this.smoothMsec >= 2 ) return;
				}
			}
			this.smoothMsec = 2;
		}
		else if ( patchKey.equals("SILENT") )
		{
			if ( tok.hasMoreTokens() )
			{
				option = tok.nextToken();
				if ( !option.startsWith("//") )
				{
					this.silentMsec = Integer.parseInt( option );
					if ( this.silentMsec > 0 ) return;
				}
			}
			this.silentMsec = 1;
		}
	}

	protected File[] defaultFiles()
	{
		return buildFileList( 0 );
	}

	protected final File[] buildFileList( int localCount )
	{
		// The first 14 entries have the fixed order loadConfig indexes into; the localCount extra
		// entries stay null for a subclass to fill. An override of defaultFiles must keep that
		// order.
		File[] dst = new File[ localCount + 14 ];
		int i = 0;
		dst[i++] = this.cmdFile;
		dst[i++] = this.keyboardFiles[0];
		dst[i++] = this.keyboardFiles[1];
		dst[i++] = this.keyboardFiles[2];
		dst[i++] = this.cmtPaths[0];
		dst[i++] = this.cmtPaths[1];
		dst[i++] = this.cmtPaths[2];
		dst[i++] = this.cmtPaths[3];
		dst[i++] = this.crtFiles[0];
		dst[i++] = this.crtFiles[1];
		dst[i++] = this.printerFile;
		dst[i++] = this.pngDir;
		dst[i++] = this.dumpDir;
		dst[i++] = this.debugFile;
		return dst;
	}

	/**
	 * Device-specific hook for unknown control-slot lines.
	 */
	public void onCommand( String key, int repeat, String flag, File path, File defaults[] )
	{
	}
	
	// ── OPTION line parser ────────────────────────────────────────────────────

	private void parseOption( StringTokenizer tok )
	{
		// Reset per-instance flags for this OPTION line
		this.powerOn       = false;
		// Each OPTION line starts from cleared flags, zero boot values and -1 test values, so a
		// later OPTION line replaces earlier ones rather than adding to them.
		this.clearOnReset      = false;
		this.noiseEnabled  = false;
		Arrays.fill( bootValues, 0 );
		Arrays.fill( testValues, -1 );
		
		// Lets the subclass clear its own option fields at the same point, before any token is
		// read.
		resetOptions();

		String option;
		while ( tok.hasMoreTokens() )
		{
			// Tokens are handled until one starts with //; the remaining tokens of the line are
			// then skipped.
			option = tok.nextToken();
			if ( option.startsWith("//") )
			{
				// comment
				return;
			}
			
			if     ( option.equals("-power") )
			{
				this.powerOn = true;
			}
			else if ( option.equals("-clear") )
			{
				this.clearOnReset = true;
			}
			else if ( option.equals("-debug") )
			{
				// ignored
			}
			else if ( option.startsWith( "-smooth" ) )
			{
				this.smoothing.validate( AppUtil.getInt( option ) );
			}
			else if ( option.startsWith( "-boot=" ) )
			{
				AppUtil.parseIntList( option, bootValues );
			}
			else if ( option.startsWith( "-test=" ) )
			{
				AppUtil.parseIntList( option, testValues );
			}
			else if ( option.startsWith( "-doubler" ) )
			{
				this.doublerLevel.validate( AppUtil.getInt( option ) );
			}
			else if ( option.equals("-noise") )
			{
				this.noiseEnabled = true;
			}
			else if ( option.startsWith( "-mix" ) && !option.startsWith( "-mixer" ) )
			{
				// Tokens starting with -mixer fall through to the later tests and, if none match,
				// reach handleOption.
				this.mixerLevel.validate( AppUtil.getInt( option ) );
			}
			else if ( option.startsWith( "-skip" ) )
			{
				this.skipLevel.validate( AppUtil.getInt( option ) );
			}
			else if ( option.startsWith( "-typer" ) )
			{
				this.typerLevel.validate( AppUtil.getInt( option ) );
			}
			else if ( option.startsWith( "-trace=" ) )
			{
				this.traceLevel.validate( AppUtil.getInt( option ) );
			}
			else
			{
				// Any token not matched above goes to the subclass, including unknown ones.
				handleOption( option);
			}
		}
	}

	/** Resets device-specific option fields before parsing an OPTION line. */
	protected abstract void resetOptions();

	/** Handles a device-specific option token. */
	protected abstract void handleOption( String key );

	/** Handles a device-specific config key.  Returns true if recognised. */
	protected abstract boolean handleLine( String key, StringTokenizer tok ) throws IOException;

	/** Returns the slot index for {@code key}, or -1 if it names no slot. */
	public int slotIndex( String key )
	{
		// Default: no slot lines
		return -1;
	}

	/**
	 * Called at the end of {@link #loadConfig}.
	 */
	protected abstract void close();

	private void applyTableLine( String key, StringTokenizer tok, int table[][] )
	{
		// A row index outside the table ends the line silently; a missing value or a // token
		// becomes "-1".
		int idx = AppUtil.intAfterColon( key );
		if ( idx < 0 || idx >= table.length ) return;
		String p;
		if ( tok.hasMoreTokens() )
		{
			p = tok.nextToken();
			if ( p.startsWith("//") )
			{
				p = "-1";
			}
		}
		else
		{
			 p = "-1";
		}
		parseValues( table[idx], p );
	}

	/** Fills {@code dst} from a comma-separated list; the first value is also the default for all entries. */
	private void parseValues( int dst[], String line )
	{
		int k;
		// Commas are returned as tokens so empty fields can be detected. The first value is the
		// default for every entry, and later values fill entries from index 0, e.g. "5,1,2" sets
		// entries 0 and 1 to 1 and 2 and the rest to 5.
		StringTokenizer tok = new StringTokenizer( line, ",", true );
		String  tmp = "-1";
		
		if ( tok.hasMoreTokens() )
		{
			tmp = tok.nextToken();
			if ( tmp.startsWith("//") ) tmp="-1";
		}
		// A leading comma means no default is given, so -1 is validated instead and the comma is
		// not consumed again.
		if ( tmp.equals(",") )
		{
			tmp = "-1";
		}
		else
		{
			tmp = tmp.trim();
			if ( tmp.equals("") )
			{
				tmp="-1";
			}
			if ( tok.hasMoreTokens() )
			{
				tok.nextToken();
			}
		}
		// A non-numeric field throws NumberFormatException, which is caught by the caller's
		// handler and stops that caller's read.
		k = this.patchLevels.validate( Integer.parseInt( tmp ) );

		for ( int i=0; i < dst.length; i++ )
		{
			dst[i] = k;
		}
		
		int i = 0;
		while ( tok.hasMoreTokens() )
		{
			tmp = tok.nextToken();
			if ( tmp.startsWith("//") ) break;
			// A comma seen here means an empty field, so entry i keeps the default and only the
			// index moves on, e.g. "5,,7" sets entry 1 to 7.
			if ( !tmp.equals(",") )
			{
				tmp = tmp.trim();
				if ( tmp.equals("") )
				{
					tmp = "-1";
				}
				dst[i] = this.patchLevels.validate( Integer.parseInt( tmp ) );
				if ( tok.hasMoreTokens() )
				{
					tok.nextToken();
				}
			}
			i++;
			// Extra values beyond dst.length are ignored.
			if ( i == dst.length )
			{
				break;
			}
		}
	}
}
