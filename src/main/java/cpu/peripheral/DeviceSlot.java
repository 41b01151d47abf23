/*
 * A tape channel (track suffix "80") that plays back samples from trackState and decodes level
 * samples into bytes it appends to a record file. decodeBit drives a state machine: leader (STB),
 * start bit (ST), then low (D0) and high (D1) runs. Each full period of a run counts as one bit,
 * and pushBit packs the bits LSB first. setLevel rebuilds the six waveform tables in waveTables,
 * which decodeBit also reads, one entry per call, to produce its output sample. Period lengths are
 * derived from config.soundParams[1], so they scale with that rate.
 */
package cpu.peripheral;

import hal8999.device.BaseChannel;
import hal8999.bas.CassetteStream;
import hal8999.editor.AppUtil;
import hal8999.panel.Machine2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class DeviceSlot
extends BaseChannel{

  /**
   * Fills the table with freq square cycles; low entries get inc and high entries base|inc. With
   * length 8 and freq 1, entries 0 to 3 come out low and entries 4 to 7 high, because at k=4 the
   * sine is near zero but the cosine is positive. freq 0 gives all zeros.
   */
  private static void fillWave( int[] table, int base, int inc, boolean allowUnder
                              , int freq ){
    int target = base | inc;
    if( freq == 0 ){
      Arrays.fill( table, 0 );
      return;
    }else{
      int k;
      double d0 = 2.0 * Math.PI * freq / table.length;
      double s;
      for( k = 0; k < table.length; k++ ){
        s = Math.sin( d0 * k + Math.PI );
        // near a zero crossing the sign of the slope decides the level
        if( s < -0.01 )
          table[ k ] = inc;
        else
        if( s > 0.01 || Math.cos( d0 * k + Math.PI ) > 0.0 )
          table[ k ] = target;
        else
          table[ k ] = inc;
      }
    }
  }

  public DeviceSlot( Machine2 config ){
    super( config, 5 );
    toneCount = 0;
    state = PHASE_STB;
    byteValue = 0;
    // Table sizes and timing all derive from this value; maxGap is four times it, counted in
    // samples.
    int rate = config.soundParams[ 1 ];
    waveTables = CassetteStream.newWaveTables(
                     (int)Math.round( rate / 1210.0 )
                   , (int)Math.round( rate / 2420.0 )
                   , (int)Math.round( rate / 4840.0 )
                 );
    tableLength = waveTables[ 0 ].length;
    // period is the number of samples that make up one bit, and halfPeriod is the smallest
    // leftover run still counted as a bit.
    period = CassetteStream.bitsForSpeed( 5 ) * tableLength;
    halfPeriod = period / 2;
    maxGap = rate << 2;
  }

  public final boolean isReady(){
    return trackState != null && !stopped;
  }

  public final int read(){
    int sample;
    if( trackState != null && !stopped ){
      sample = trackState.read();
      // counter wraps at 0x4000, so the progress line is printed once per 16384 reads, cycling
      // through four playerFrames.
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

  public final int decodeBit( int bit ){
    int sample;
    // A sample is produced only while recording; it keeps just the high byte of the table entry,
    // dropping the inc bit. phase advances on every call and wraps at tableLength.
    sample = recordedPath == null ? 0 : waveTables[ bit ][ phase ] & 0xff00;
    phase = (phase + 1) % tableLength;
    switch( state ){
      case PHASE_STB:
        if( bit == 0x00 )
          toneCount++;
        else{
          state = PHASE_ST;
          toneCount = 0;
          pulseCount = 1;
        }
      break;
      case PHASE_ST: // START BIT
        if( bit != 0x00 ){
          pulseCount++;
          // A high run of maxGap samples after at least one byte ends the block: the decoder
          // returns to leader and the file is closed.
          if( byteCount > 0x00 && pulseCount >= maxGap ){
            state = PHASE_STB;
            toneCount = 0;
            pulseCount = 0;
            byteCount = 0;
            close();
          }
        }else{
          state = PHASE_D0;
          toneCount = 1;
          pulseCount = 0;
          // bitIndex -1 makes the next pushBit only arm the byte rather than store a bit.
          bitIndex = -1;
        }
      break;
      case PHASE_D0:
        if( bit == 0x00 ){
          // With period 10 and 25 zero samples before a rise, bits are pushed at counts 10 and 20.
          // The leftover 5 then reaches halfPeriod 5 on the rising edge, so a third zero is
          // pushed.
          if( ++toneCount >= period ){
            toneCount -= period;
            pushBit( 0x00 );
          }
        }else
        if( toneCount >= halfPeriod ){
          pushBit( 0x00 );
          state = PHASE_D1;
          toneCount = 0;
          pulseCount = 1;
        }else{
          state = PHASE_D1;
          toneCount = 0;
          pulseCount = 1;
        }
      break;
      case PHASE_D1: // HIGH
        if( bit != 0x00 ){
          if( ++pulseCount >= period ){
            pulseCount -= period;
            pushBit( 0x01 );
            // Once the byte has completed, so that bitIndex is back to -1, a high run returns the
            // decoder to start-bit detection.
            if( bitIndex < 0x00 ){
              state = PHASE_ST;
              toneCount = 0;
            }
          }
        }else
        if( pulseCount >= halfPeriod ){
          pushBit( 0x01 );
          if( bitIndex <0x00 ){
            state = PHASE_ST;
            toneCount = 1;
            pulseCount = 0;
          }else{
            state = PHASE_D0;
            toneCount = 1;
            pulseCount = 0;
          }
        }else{
          state = PHASE_D0;
          toneCount = 1;
          pulseCount = 0;
        }
      break;
    }
    return sample;
  }

  /**
   * The first call after a start bit only clears the byte. The next eight calls set bits LSB
   * first, so 1,0,1,0,0,0,0,0 gives 0x05. The ninth call completes the byte, and its bit value is
   * ignored.
   */
  private void pushBit( int bit ){
    if( bitIndex < 0x00 ){
      bitIndex = 0x00;
      byteValue = 0x00;
      return;
    }
    if( bitIndex < 0x08 ){
      byteValue |= bit << bitIndex;
      bitIndex++;
      return;
    }
    bitIndex = -1;
    byteCount++;
    if( recordedPath == null )
      return;
    try{
      // The file is opened lazily and positioned at its end, so successive recordings append.
      if( recordFile == null ){
        recordFile = new RandomAccessFile( recordedPath, "rw" );
        recordFile.seek( recordFile.length() );
        logRecording();
      }
      recordFile.write( byteValue );
      if( counter == 0 ){
        AppUtil.printStatus( 0, recorderFrames[ elapsed ], false );
        elapsed = ++elapsed & 3;
      }
      counter = ++counter & 0x0f;
    }catch( IOException ie ){ AppUtil.exitOnException( recorderTitle, ie ); }
  }

  /**
   * Levels 1 to 5 become 0x4000 shifted right by 5 minus the level (5 gives 0x4000, 1 gives
   * 0x0400); subtraction binds before >>>. Zero or negative levels are used as given.
   */
  public final int setLevel( int level, int freq ){
    int resolution = 5;
    if( level > 0 )
      level = 0x4000 >>> resolution - level;
    fillWave( waveTables[ 0 ], level, 0x0000, false, freq );
    fillWave( waveTables[ 1 ], level, 0x0001, false, 2 );
    fillWave( waveTables[ 2 ], level, 0x0001, false, 1 );
    fillWave( waveTables[ 3 ], level, 0x0000, false, freq );
    fillWave( waveTables[ 4 ], level, 0x0001, false, 2 );
    fillWave( waveTables[ 5 ], level, 0x0001, false, 1 );
    return level;
  }

  /**
   * Returns to leader detection and clears the counters without closing the record file.
   */
  public final void drain(){
    state = PHASE_STB;
    toneCount = 0;
    pulseCount = 0;
    byteCount = 0;
  }

  public final void reset(){
    super.reset();
    setActive( false );
  }

  protected final String getTrackSuffix(){
    return "80";
  }

  // decoder states
  private static final int PHASE_STB = -2, PHASE_ST = -1, PHASE_D0 = 0, PHASE_D1 = 1;

  private int toneCount = 0, pulseCount = 0, period, halfPeriod
            , maxGap;

  private int state = PHASE_STB;
  private int byteValue = 0;
  private int bitIndex;
  private int phase, tableLength, byteCount;

}
