package hal8999.device;

import hal8999.editor.AppUtil;
import hal8999.editor.OptionList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Base class for video configuration shared across machine models.
 */
public abstract class VideoConfig
{
	protected static final int PacPalette[];

	static
	{
		int defaultPalette[] = {
			0xFF000000,
			0xFF0000FF,
			0xFF00FF00,
			0xFF00FFFF,
			0xFFFF0000,
			0xFFFF00FF,
			0xFFFFFF00,
			0xFFFFFFFF,
			0xFF404040
		};
		PacPalette = new int[] {
			0xFF000000,
			0xFF00FF00,
			0xFF0000FF,
			0xFF00FFFF,
			0xFFFF0000,
			0xFFFFFF00,
			0xFFFF00FF,
			0xFFFFFFFF,
			0xFF404040
		};
		int pkmPalette[] = {
			0xFF000000,
			0xFF0000FF,
			0xFFFF0000,
			0xFFFF00FF,
			0xFF00FF00,
			0xFF00FFFF,
			0xFFFFFF00,
			0xFFFFFFFF,
			0xFF404040
		};
	}

	public  static final OptionList
createSetting( int id )
	{
		OptionList
		dst = null;
		switch ( id )
		{
		case 0: // frame skip
			dst = new OptionList( new String[]
			{
				"Frame Skip : 0 (60FPS)"
				,"Frame Skip : 1 (30FPS)"
				,"Frame Skip : 2 (20FPS)"
				,null
				,null
				,"Frame Skip : 5 (10FPS)"
			}, 0 );
			break;
		case 1:
			dst = new OptionList(  new int[]
			{
				0, 1, 2, 3, 4, 5, 6, 7
			} );
			break;
		case 2: // image mixer
			dst = new OptionList(  new String[]
			{
				"Image Mixer : #0"
				,"Image Mixer : #1"
				,"Image Mixer : #2"
			}, 1 );
			break;
		}
		return dst;
	}

	/**
	 * Reads {@code target.length} bytes from {@code path} starting at {@code offset}; a file that
	 * ends sooner is reported and leaves the rest of {@code target} as it was.
	 *
	 * @param TAG    log tag
	 * @param target destination array to fill
	 * @param path   file path
	 * @param offset number of bytes to skip before reading
	 */
	protected static final void readBytesAt( String TAG, int target[], String path, long offset )
	{
		BufferedInputStream bis    = null;
		try
		{
			bis = new BufferedInputStream( new FileInputStream( path ) );
			for ( long skip=0; skip < offset; skip++ )
			{
				bis.read();
			}
			for ( int i = 0; i < target.length ; i++ )
			{
				int data = bis.read();
				if ( data < 0 )
					throw new EOFException( path );
				target[i] = data;
			}
		}
		catch( IOException e )
		{
			AppUtil.warnException( ("CRTC[" + TAG + "]"), e );
		}
		finally
		{
			if ( bis != null )
			{
				try
				{
					bis.close();
				}
				catch( IOException e ){
					AppUtil.exitOnException( ("CRTC[" + TAG + "]"), e );
				}
			}
		}
	}

	/**
	 * Returns the {@link File} for index {@code pi}.
	 *
	 * @param pi    index
	 * @param deflt fallback value
	 */
	public abstract File
resolveFile( int pi, File deflt );


	/**
	 * Loads colour entries for {@code bank} from a tab-separated file;
	 * entries that were not read are taken from {@code fallbacks}.
	 *
	 * @param tag       log tag
	 * @param bank      palette bank
	 * @param file      colour file
	 * @param fallbacks fallback colours
	 * @return {@code file}
	 */
	protected final File
loadColorTable( String tag, int bank, File file, int fallbacks[] )
	{
		AppUtil.logRemovedFile( tag, file );
		int
		k = 0, count = fallbacks.length;
		BufferedReader
		reader = null;
		try
		{
			String enc = AppUtil.readEncodingOrDefault( file );
			reader = new BufferedReader( new InputStreamReader( new FileInputStream( file ), enc ) );

			String
			key;
			StringTokenizer
			tok;

			for ( k = 0; (key = reader.readLine()) != null; )
			{
				if ( key.length() == 0 ) continue;
				tok = new StringTokenizer( key, "\t" );
				if ( ! tok.hasMoreTokens() ) continue;
				key = tok.nextToken(); 
				if ( key.startsWith("//") ) continue;
				
				if ( key.startsWith("##") )
				{
					if ( tok.hasMoreTokens() )
					{
						AppUtil.print( tok.nextToken() );
					}
					AppUtil.print( "\n" );
					continue;
				}
				setColor
				( bank, k
				, 0xFF000000
				| Integer.decode( key ).intValue() << 16
				| Integer.decode( tok.nextToken() ).intValue() << 8
				| Integer.decode( tok.nextToken() ).intValue()
				);
				if ( ++k == count ) break;
			}
		}
		catch( IOException e ){
			AppUtil.warnException( tag, e );
		}
		catch( NoSuchElementException e )
		{
			AppUtil.warnException( tag, e );
		}
		catch( NumberFormatException e ){
			AppUtil.warnException( tag, e );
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
					AppUtil.exitOnException( tag, e );
				}
			}
			for ( ; k < count ; k++ )
			{
				setColor( bank, k, fallbacks[k] );
			}
		}
		return file;
	}

	/**
	 * Sets a colour in the palette.
	 *
	 * @param bank palette bank
	 * @param pi   colour index
	 * @param rgba 0xAARRGGBB colour value
	 */
	protected abstract void
setColor( int bank, int pi, int rgba );

	/**
	 * Selects a colour palette.
	 *
	 * @param bank palette bank
	 */
	public abstract void
setPaletteIndex( int bank );

	public abstract int
selectIndex( boolean running );

	/** Returns {@code false} unless overridden. */
	public  boolean
toggleNoise(){ return false; }

	public static void onStart(){}
	public static void onStop (){}

	/** Returns {@code false}. */
	public static boolean isReady(){ return false; }

	// ── VideoConfig instance methods ─────────────────────────────────────────

	/**
	 * @param dir folder for the screen shot
	 */
	public abstract void
takeScreenShot( File dir );


	/**
	 * @param dir   folder for the screen shots
	 * @param burst number of screen shots
	 * @param mixer mixer type
	 */
	public abstract void
takeScreenShots( File dir, int burst, int mixer );

	/** Returns {@code null} unless overridden. */
	public String getLabel()
	{
		return null;
	}
}
