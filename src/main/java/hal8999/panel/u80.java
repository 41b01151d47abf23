/*
 * Command-line entry point. It scans the arguments for -version, -help and a config path, then
 * prints a banner and optional usage text. Next it settles on a config file, builds Machine2
 * (which loads it), checks the expiry stamp, opens a Machine window and starts emulation.
 */
package hal8999.panel;

import hal8999.editor.AppUtil;

import java.io.File;
import java.io.IOException;

public final class u80{

  public static final String VERSION = AppUtil.padRight( AppUtil.keyBeforeColon( "Release 1.4:20220331" ), 13 )
                             + AppUtil.padRight( "(Ver. 1.0.33)", 13 );

  public static void main( String[] args ){
    File cfgFile;
    cfgFile = null;
    boolean ver, hlp;
    ver = hlp = false;
    int ix;
    // Error output is sent to standard output so that messages from AppUtil.error and exceptions
    // appear in the same stream.
    System.setErr( System.out );
    // Any argument starting with "-" must be -version or -help; every other argument is taken as a
    // config path made canonical, and the last one given wins.
    for( ix = 0; ix < args.length; ix++ ){
      if( args[ ix ].startsWith( "-" ) ){
        if( args[ ix ].equals( "-version" ) )
          ver = true;
        else
        if( args[ ix ].equals( "-help" ) )
          hlp = true;
        else
          AppUtil.error( args[ ix ], "Unknown Option" );
      }else
        try{
          cfgFile = new File( args[ ix ] ).getCanonicalFile();
        }catch( IOException ie ){ AppUtil.exitOnException( null, ie ); }
    }
    AppUtil.printSystemInfo();
    AppUtil.println( "+----------------------------------------------+" );
    AppUtil.println( "|     u80 - uCOM-80 Training Kit Emulator      |" );
    AppUtil.println( "|          "+VERSION+"          |" );
    AppUtil.println( "|    Copyright (c)2014-2022 Takumi NAKAMURA    |" );
    AppUtil.println( "+----------------------------------------------+" );
    if( hlp ){
      AppUtil.println( "" );
      AppUtil.println( "usage : java -jar [-java options] u80.jar [cfg] [-options]" );
      AppUtil.println( "" );
      AppUtil.println( "\tcfg\t\tcfg FileName (default : u80.cfg)" );
      AppUtil.println( "\t-version\tShow Version" );
      AppUtil.println( "\t-help\t\tShow This Document" );
    }
    // Exits with status 1 after the banner for both flags, so the emulator never starts when
    // either is present.
    if( ver || hlp )
      System.exit( 1 );
    try{
      if( cfgFile == null ){
        // _u80.cfg is preferred when readable; otherwise u80.cfg is used without checking that it
        // can be read.
        if( !(cfgFile = new File( "_u80.cfg" ).getCanonicalFile()).canRead() )
          cfgFile = new File( "u80.cfg" ).getCanonicalFile();
      }
    }catch( IOException ie ){ AppUtil.exitOnException( null, ie ); }
    Machine2 config;
    // The stamp is computed by the Machine2 constructor, so the config is fully loaded before the
    // expiry check, and no window exists yet if it fails.
    if( AppUtil.reportRemainingTime( (config = new Machine2( cfgFile )).stamp ) )
      System.exit( 1 );
    Machine panel;
    (panel = new Machine( config )).setVisible( true );
    panel.startEmulation();
  }

  private u80(){ }

}
