/*
 * Holds the emulator's configuration, built on AppConfig, and fills in the machine-specific tables
 * before any settings are read. The constructor first builds the ROM name table, the board option
 * lists, the per-board parameter arrays and the key tables. Only then does it call loadConfig,
 * because parsed keys and options write into those structures. The overriding hooks fit into
 * AppConfig's parsing: handleLine takes one config key with its remaining tokens and returns true
 * when it consumed it. handleOption and onCommand take command-style options, and defaultFiles
 * reports ROM slots, with slot 14 reserved for ramImageFile. Every key or option it does not recognise
 * is passed to the superclass.
 */
package hal8999.panel;

import app.frame.AppConfig;
import app.frame.TileGridPanel;
import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;
import cpu.peripheral.JoystickPort;
import cpu.peripheral.KeyMatrix;
import cpu.peripheral.Tk80Machine;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class Machine2
extends AppConfig{

  /**
   * Path per page, allocated only when the first INIT: or R_EX: key carries a file, so both arrays
   * stay null until then; INIT uses 0x40 slots, R_EX 0x20, and each offsets array runs parallel to
   * its files array.
   */
  public String[] initFiles, extFiles;
  public long[] initOffsets, extOffsets;
  public boolean fastLoad, fullScreen2,
                 soundOn, colorMode, greenScreen,
                 showFps, pauseOnLoss, autoSave;
  public boolean scanlines, smoothing, ledFlip = false;
  public File ramImageFile;
  public OptionList ledBoard = TileGridPanel.createDriveModel();
  public OptionList vramList, colorList;
  /** The kit model and its CPU, filled in by Tk80Machine as it builds the machine. */
  public int machineType;
  public boolean standardSet, extendedSet, is8085,
                 isTk80Kb02, isTk80bs, isCompoBs80, isTk80a, isTk85Kb02, isTk85bs, isMtk80;
  public String ledImage, hexImage = null;
  public boolean hold = false;
  /**
   * Negative values mean no value was given; hexFull is set back to -2 at the start of every HEX:
   * line.
   */
  public int vram = -1, border = -1, hexFull = -2;
  public OptionList delay = new OptionList(new int[]{ 0, 1, 2, 3, 4 }, "", "", 2)
                    , joy1 = JoystickPort.createMenu()
                    , joy2 = Machine.createJoystickMenu();

  public Machine2( File cfgFile ){
    super( cfgFile, "u80cfg", "./u80.cmd" );
    // Positions match the indices returned by slotIndex, for example R_80 to slot 0 and FONT to
    // slot 3; slots 1 and 4 to 11 start without a default name.
    slotPaths = new String[]{ "TK-80.ROM", null, "u80.jar", "TVD-02.FON"
                             , null, null, null, null, null, null, null, null };
    doublerLevel = Tk80Machine.createOption( 13 );
    debugFlags = Tk80Machine.createOption( 14 );
    traceLevel = Tk80Machine.createOption( 15 );
    ppiBoard = new OptionList( new String[]{
      "== Null Board ==", "CMT IF (PB0 / PC0) - ToneBurst"
    , "CMT IF (PB0 / PC0) - [ IC-0006 ]", "1bit-1ch PCM (PC0)"
    , "1bit-1ch PCM (PC1)", "1bit-1ch PCM (PC2)", "1bit-1ch PCM (PC3)"
    , "1bit-1ch PCM (PC4)", "1bit-2ch PCM (PC1,2)", "1bit-2ch PCM (PC1:L / PC2:R)"
    , "1bit-8ch PCM (PB0-7)"
    }, 0 );
    optBoard = new OptionList( new String[]{
      "== Null Board ==", "Sound BASIC (PPI@TKBS:PB6,7)"
    , "Sound Effector (PPI@TKBS:PB0-5)", "Sound Generator (PPI#2@M20K:GrA)"
    , "Space Invaders (PPI@TKBS:7DF0-3)"
    }, 0 );
    prnBoard = new OptionList( new String[]{
      "== Null Board ==",
    }, 0 );
    // One row per board item, sized from the option lists just built, so those lists must exist
    // first; rows hold 4 ints except optBoard rows, which hold 12.
    patchTables = new int[][][]{
      new int[1][4], new int[ ppiBoard.labels.length ][4]
    , new int[ optBoard.labels.length ][12]
    , new int[ prnBoard.labels.length ][4]
    };
    crtFiles[1] = new File( workDir, "./display/default.rgb" );
    blasterRate  = KeyMatrix.create( 3 );
    keyLabels  = new String[ 5 ];
    keyColors  = new int[ keyLabels.length ];
    Arrays.fill( keyColors, -1 );
    // Starts as the inherited workDirFile until a -TK8 option replaces it through onCommand.
    ramImageFile    = workDirFile;
    // Runs last, since handleLine and handleOption store into the arrays and option lists set up
    // above.
    loadConfig( cfgFile, "PPI", "OPT" );
    stamp = AppUtil.millisUntilExpiry( "Release 1.4:20220331" );
  }

  /**
   * Maps a ROM key to its slotPaths slot; slot 2 is never returned here, and unknown keys fall
   * through to the superclass.
   */
  public final int slotIndex( String key ){
    if( key.equals( "R_80" ) ) return 0;
    if( key.equals( "USR0" ) ) return 1;
    if( key.equals( "FONT" ) ) return 3;
    if( key.equals( "USR1" ) ) return 4;
    if( key.equals( "BAS1" ) ) return 5;
    if( key.equals( "BAS2" ) ) return 6;
    if( key.equals( "R_BS" ) ) return 7;
    if( key.equals( "R_B8" ) ) return 8;
    if( key.equals( "R_8A" ) ) return 9;
    if( key.equals( "R_85" ) ) return 10;
    if( key.equals( "R_8M" ) ) return 11;
    return super.slotIndex( key );
  }

  public final boolean handleLine( String key, StringTokenizer st )
                                   throws IOException {
    // The value goes through Integer.decode, so hex such as 0x1FFFFF is accepted and masked to 20
    // bits, giving 0x0FFFFF; a missing value, or one starting with "//", also yields 0x0fffff.
    if( key.equals( "MODE" ) ){
      String afld;
      if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) )
        addressMask = Integer.decode( afld ).intValue() & 0x0fffff;
      else
        addressMask = 0x0fffff;
    }else
    if( key.equals( "ENHANCE" ) ){
      String afld;
      if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) )
        enhance = Integer.decode( afld ).intValue();
      else
        enhance = 0;
    }else
    if( key.startsWith( "R_EX:" ) ){
      int page;
      // The page number after the colon must lie in 0 to 0x1f; keys outside that range are dropped
      // without a message.
      if( (page = AppUtil.intAfterColon( key )) >= 0x00 && page < 0x20 ){
        String afld;
        // A file token may be followed by an optional numeric value, which defaults to 0; a key
        // with no file clears that page, but only when the arrays already exist.
        if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) ){
          if( extFiles == null ){
            extFiles  = new String[ 0x20 ];
            extOffsets = new long[ 0x20 ];
          }
          extFiles[ page ] = AppUtil.resolvePath( workDir, afld );
          if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) )
            extOffsets[ page ] = Long.decode( afld ).longValue();
          else
            extOffsets[ page ] = 0L;
        }else
        if( extFiles != null ){
          extFiles[ page ] = null;
          extOffsets[ page ] = 0L;
        }
      }
    }else
    if( key.startsWith( "INIT:" ) ){
      int page;
      // Same scheme as R_EX:, but with 64 pages (0 to 0x3f).
      if( (page = AppUtil.intAfterColon( key )) >= 0x00 && page < 0x40 ){
        String afld;
        if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) ){
          if( initFiles == null ){
            initFiles  = new String[ 0x40 ];
            initOffsets = new long[ 0x40 ];
          }
          initFiles[ page ] = AppUtil.resolvePath( workDir, afld );
          if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) )
            initOffsets[ page ] = Long.decode( afld ).longValue();
          else
            initOffsets[ page ] = 0L;
        }else
        if( initFiles != null ){
          initFiles[ page ] = null;
          initOffsets[ page ] = 0L;
        }
      }
    }else
    if( key.startsWith( "LED:" ) ){
      String afld;
      if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) )
        ledImage = afld;
      else
        ledImage = null;
    }else
    if( key.startsWith( "HEX:" ) ){
      String afld;
      // Both fields are cleared before scanning, so a line giving only an image also drops an
      // earlier -full value; among several plain tokens the last one wins.
      hexImage = null;
      hexFull = -2;
      while( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) ){
        if( afld.startsWith( "-full" ) )
          hexFull = AppUtil.getInt( afld );
        else
          hexImage = afld;
      }
    }else
      return super.handleLine( key, st );
    return true;
  }

  /**
   * Slot 14 of the listed files always carries ramImageFile, which is where onCommand reads its
   * fallback.
   */
  protected final File[] defaultFiles(){
    File[] fx;
    fx = buildFileList( 1 );
    fx[ 14 ] = ramImageFile;
    return fx;
  }

  public final void onCommand( String cmd, int repeat, String flags,
                           File file, File[] defaults ){
    if( cmd.equals( "-TK8" ) ){
      // With no file given, -TK8 keeps whatever already sits in slot 14 of the passed array.
      ramImageFile = file == null ? defaults[ 14 ] : file;
    }else
      super.onCommand( cmd, repeat, flags, file, defaults );
  }

  public final void resetOptions(){
    super.resetOptions();
    // ledFlip is this class's own flag, so it is cleared here after the inherited reset.
    ledFlip = false;
  }

  public final void handleOption( String opt ){
    if( opt.equals( "-filter" ) )
      ledFlip = true;
    else
    if( opt.startsWith( "-led" ) )
      ledBoard.select( AppUtil.getInt( opt ) );
    else
    if( opt.equals( "-hold" ) )
      hold = true;
    else
    if( opt.startsWith( "-vram" ) )
      vram = AppUtil.getInt( opt );
    else
    if( opt.startsWith( "-border" ) )
      border = AppUtil.getInt( opt );
    else
    if( opt.startsWith( "-joy" ) ){
      // the first number selects joy2, an optional second one joy1
      StringTokenizer st = new StringTokenizer( opt, "," );
      String afld;
      // Both selections are cleared first, so "-joy2" alone leaves joy1 unselected. The first
      // token still carries the option name and goes through AppUtil.getInt. The second is bare,
      // so Integer.parseInt throws on anything that is not a number.
      joy2.select( -1 );
      joy1.select( -1 );
      if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) ){
        joy2.select( AppUtil.getInt( afld ) );
        if( st.hasMoreTokens() && !(afld = st.nextToken()).startsWith( "//" ) )
          joy1.select( Integer.parseInt( afld ) );
      }
    }else
    if( opt.startsWith( "-delay" ) ){
      delay.select( AppUtil.getInt( opt ) );
    }else
    if( opt.startsWith( "-ppi" ) ){
      ppiBoard.select( AppUtil.getInt( opt ) );
    }else
    if( opt.startsWith( "-opt" ) ){
      optBoard.select( AppUtil.getInt( opt ) );
    }else
    if( opt.startsWith( "-prn" ) ){
      prnBoard.select( AppUtil.getInt( opt ) );
    }else
      super.handleOption( opt );
  }

}
