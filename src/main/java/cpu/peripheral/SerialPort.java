/*
 * A tape channel (track suffix "85") that decodes bytes from a stream of samples passed to
 * write(). A value of 0x80 counts as a high sample; any other value counts as low. Each
 * high-to-low change closes one cycle whose low run is measured. Long runs are low-frequency
 * cycles, and markLength of them make a 0 bit. Short runs are high-frequency cycles, and
 * spaceLength of them make a 1 bit. A frame is a 0 start bit, eight data bits LSB first and a 1
 * stop bit. setLevel rebuilds the waveform tables; read plays back from trackState.
 */
package cpu.peripheral;

import hal8999.device.BaseChannel;
import hal8999.bas.CassetteStream;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class SerialPort
extends BaseChannel{

  /**
   * Unlike DeviceSlot's version, low entries are 0 and high entries carry the whole level.
   */
  private static void fillWave( int[] table, int level, boolean allowUnder
                              , int freq ){
    int k;
    double d0 = 2.0 * Math.PI * freq / table.length;
    double s;
    for( k = 0; k < table.length; k++ ){
      s = Math.sin( d0 * k + Math.PI );
      // near a zero crossing the sign of the slope decides the level
      if( s < -0.01 )
        table[ k ] = 0x00;
      else
      if( s > 0.01 || Math.cos( d0 * k + Math.PI ) > 0.0 )
        table[ k ] = level;
      else
        table[ k ] = 0x00;
    }
  }

  public SerialPort( Machine2 config ){
    super( config, 1 );
    longCount = 0;
    bitCount = -1;
    byteValue = 0;
    int rate = config.soundParams[ 1 ];
    waveTables = CassetteStream.newWaveTables(
                     (int)Math.round( rate / 1200.0 )
                   , (int)Math.round( rate / 2400.0 )
                   , (int)Math.round( rate / 4800.0 )
                 );
    // The long/short cut-off is a quarter of the summed lengths of tables 0 and 2; for example,
    // lengths 40 and 10 give 12.
    threshold = (waveTables[ 0 ].length + waveTables[ 2 ].length) / 4;
    markLength = CassetteStream.bitsForSpeed( 1 );
    spaceLength = markLength << 1;
  }

  public final int read(){
    int sample;
    if( trackState != null && !stopped ){
      sample = trackState.read();
      if( counter == 0 ){
        AppUtil.printStatus( 0, playerFrames[ elapsed ]
                             + AppUtil.padLeftSpaces( trackState.getProgress(), 3 )
                             + "%", false );
        elapsed = ++elapsed & 3;
      }
      counter = ++counter & 0x3fff;
      refreshStatus();
      return sample;
    }
    return 0;
  }

  public final void write( int data ){
    // High samples are counted only after some low ones, so leading highs are ignored.
    if( data == 0x80 ){
      if( lowRun > 0 )
        highRun++;
      return;
    }
    if( highRun == 0 ){
      lowRun++;
      return;
    }
    // runLength is the low run of the cycle just finished; lowRun restarts at 1 for the sample now
    // being handled.
    int runLength = lowRun;
    highRun = 0;
    lowRun = 1;
    if( runLength > threshold ){
      // A long cycle right after short ones only clears the short count and is itself consumed.
      if( shortCount > 0 ){
        shortCount = 0;
        return;
      }
      if( ++longCount == markLength ){
        bitCount++;
        longCount = 0;
      }
    }else{
      if( longCount > 0x00 ){
        longCount = 0;
        return;
      }
      // Short cycles are ignored until a start bit has moved bitCount from -1 to 0.
      if( bitCount == -1 )
        return;
      if( ++shortCount == spaceLength ){
        byteValue |= 0x0001 << bitCount;
        bitCount++;
        shortCount = 0;
      }
    }
    // Output waits until 9 bits (8 data plus stop) are in and the stop bit at 0x100 is set; a frame
    // whose stop bit is 0 is dropped, and the next start bit begins a new one.
    if( bitCount < 9 )
      return;
    int byteOut;
    byteOut = byteValue & 0x01ff;
    byteValue = 0;
    bitCount = -1;
    shortCount = 0;
    longCount = 0;
    if( (byteOut & 0x0100) == 0x0000 || recordedPath == null )
      return;
    try{
      // The file is opened lazily and positioned at its end, so recordings append; progress prints
      // once every 16 bytes.
      if( recordFile == null ){
        recordFile = new RandomAccessFile( recordedPath, "rw" );
        recordFile.seek( recordFile.length() );
        logRecording();
      }
      recordFile.write( byteOut );
      if( counter == 0 ){
        AppUtil.printStatus( 0, recorderFrames[ elapsed ], false );
        elapsed = ++elapsed & 3;
      }
      counter = ++counter & 0x0f;
    }catch( IOException ie ){ AppUtil.exitOnException( recorderTitle, ie ); }
  }

  public final int setLevel( int level ){
    if( level > 0 )
      level = 0x4000 >>> 5 - level;
    // Setting 0x0080 keeps high entries non-zero even when the level is 0.
    level |= 0x0080;
    fillWave( waveTables[ 0 ], level, false, 1 );
    fillWave( waveTables[ 1 ], level, false, 2 );
    fillWave( waveTables[ 2 ], level, false, 1 );
    fillWave( waveTables[ 3 ], level, false, 1 );
    fillWave( waveTables[ 4 ], level, false, 2 );
    fillWave( waveTables[ 5 ], level, false, 1 );
    return level;
  }

  public final void reset(){
    super.reset();
    setActive( false );
  }

  /**
   * Clears all decoder state so the next byte starts by waiting for a start bit.
   */
  public final void drain(){
    highRun = 0;
    lowRun  = 0;
    shortCount = 0;
    longCount = 0;
    bitCount = -1;
    byteValue = 0;
    super.drain();
  }

  protected final String getTrackSuffix(){
    return "85";
  }

  private int threshold, highRun = 0, lowRun = 0
            , longCount, markLength, shortCount = 0, bitCount, byteValue, spaceLength;

}
