/*
 * The plainest tape channel (track suffix "BS"): read passes trackState samples through unchanged,
 * and write appends each byte as-is to the record file. Both print a progress or activity frame
 * once every 256 calls. It is the serial channel behind the BS USART (SerialLink), which binds
 * itself here to hear the deck's play and record state.
 */
package cpu.peripheral;

import hal8999.device.BaseChannel;
import hal8999.device.EmulatorControl;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class TapeBs
extends BaseChannel implements EmulatorControl{

  public TapeBs( Machine2 config ){
    super( config );
  }

  public final void bind( EmulatorControl link ){
    setListener( link );
  }

  /**
   * trackState is dereferenced without a check, so this must only run while a track is loaded.
   */
  public final int read(){
    int sample;
    sample = trackState.read();
    if( counter == 0 ){
      AppUtil.printStatus( 0, playerFrames[ elapsed ]
                           + AppUtil.padLeftSpaces( trackState.getProgress(), 3 )
                           + "%", false );
      elapsed = ++elapsed & 3;
    }
    counter = ++counter & 0xff;
    refreshStatus();
    return sample;
  }

  public final void write( int data ){
    if( recordedPath == null )
      return;
    try{
      if( recordFile == null ){
        recordFile = new RandomAccessFile( recordedPath, "rw" );
        recordFile.seek( recordFile.length() );
        logRecording();
      }
      recordFile.write( data );
      if( counter == 0 ){
        AppUtil.printStatus( 0, recorderFrames[ elapsed ], false );
        elapsed = ++elapsed & 3;
      }
      counter = ++counter & 0xff;
    }catch( IOException ie ){ AppUtil.exitOnException( recorderTitle, ie ); }
  }

  protected final String getTrackSuffix(){
    return "BS";
  }

}
