/*
 * The keyboard device. KeyMatrix(config) is the hex keypad of the kits: its keys sit in a matrix
 * whose rows are selected through the upper half of PPI port C (PC4 to PC6, active low), and port
 * A reads back the keys held in the selected rows (active low); port B reads high and port C low,
 * so the lines other devices drive there (tape, paddles) show through. KeyMatrix(config, (byte)0)
 * is the ASCII keyboard of the BS boards: port A reads the code of the last key, and PC7 is high
 * while that code is presented. Keys come from the window (isEnabledAt press, isActive release),
 * from the virtual keyboard (setTime press, setCounter release, with the matrix position or the
 * code itself), and from the typer text and the touch panel, which pass through the KeymapLoader
 * buffer and are played back by tick(), run every 1/600 s: each stroke is held for the typer level
 * in ticks, then released as long; a 0 in the buffer is a pause of one stroke.
 *
 * Key map lines: "code row data map" (bindCode) puts key code into the keypad row with the column
 * bits of data; on the ASCII keyboard the four bytes of data are the codes sent plain, with SHIFT,
 * with KANA and with GRAPH, and map is the romaji row used by the kana conversion (isValid).
 * "-1 code role" (bindKey) makes key code a modifier on the ASCII keyboard (role 1 SHIFT, 2 KANA,
 * 4 GRAPH), and on the keypad an auto-fire key, which the auto-blaster presses and releases while
 * it is held.
 */
package cpu.peripheral;

import hal8999.device.EmulatorControl;
import hal8999.device.KeymapLoader;
import hal8999.editor.OptionList;
import hal8999.panel.Machine2;

import java.util.Arrays;

public final class KeyMatrix
extends KeymapLoader{

  /**
   * 0: typer speed in ticks per stroke half (typerLevel), 1: lock keys of the ASCII keyboard, 2:
   * no lock keys (lockKeys), 3: auto-blaster rate in strokes per second (blasterRate).
   */
  public static final OptionList create( int type ){
    OptionList result = null;
    switch( type ){
      case 0:
        result = new OptionList( new int[]{ 15, 30, 60, 120 }, "Typer : ", "/600s", 1 );
        break;
      case 1:
        result = new OptionList( new String[]{ "LOCK : SHIFT", "LOCK : KANA", "LOCK : GRAPH" }
                               , null, 0xff );
        break;
      case 2:
        result = new OptionList();
        break;
      case 3:
        result = new OptionList( new int[]{ 5, 10, 15, 20, 30 }, "Blaster : ", "/s", 1 );
        break;
      default:
        break;
    }
    return result;
  }

  /** Machine code to character; codes 0xA1 to 0xDF are the half-width katakana. */
  private static String charset(){
    StringBuffer sb = new StringBuffer( 256 );
    for( int c = 0; c < 256; c++ )
      sb.append( (char)(c >= 0xa1 && c <= 0xdf ? c - 0xa1 + 0xff61 : c) );
    return sb.toString();
  }

  public KeyMatrix( Machine2 config ){
    super( config, 0, charset(), 10 );
    ascii = false;
    Arrays.fill( keyCodes, -1 );
  }

  public KeyMatrix( Machine2 config, byte kind ){
    super( config, 0, charset(), 13 );
    ascii = true;
    Arrays.fill( keyCodes, -1 );
  }

  /** Called from the KeymapLoader constructor, before this class's fields are set up. */
  public final void initBuffer( int capacity ){
    strokeTicks = capacity;
  }

  protected final int encode( int value ){
    if( ascii )
      return value & 0xff;
    int key = keyCodes[ value & 0x3ff ];
    return key < 0 ? -1 : key & 0xffff;
  }

  protected final int transform( int value ){
    return upper && value >= 'a' && value <= 'z' ? value - 0x20 : value;
  }

  protected final void resetKeymap(){
    Arrays.fill( keyData, 0 );
    Arrays.fill( keyRoles, 0 );
    Arrays.fill( rows, 0 );
    Arrays.fill( autoRows, 0 );
    modifiers = 0;
  }

  protected final void bindKey( int code, int assigned ){
    if( code >= 0 && code < keyRoles.length )
      keyRoles[ code ] = assigned;
  }

  protected final void bindCode( int code, int row, int data, int map ){
    keyCodes[ code ] = map << 16 | (row & 0xff) << 8 | data & 0xff;
    keyData[ code ] = data;
  }

  public final void reset( boolean enable ){
    super.reset( enable );
    // Release All Keys and hiding the virtual keyboard (true) release the keys; a RESET leaves them
    if( enable ){
      Arrays.fill( rows, 0 );
      Arrays.fill( autoRows, 0 );
      modifiers = 0;
    }
    typeCount = 0;
    holding = false;
  }

  /**
   * The window passes itself as the keyboard channel when the machine starts running; its keys
   * reach this device through isEnabledAt and isActive, so nothing more is kept.
   */
  public final void attachChannel( EmulatorControl channel ){ }

  public final void clear(){
    holding = false;
  }

  public final void tick(){
    if( autoMode && --blastCount < 0 ){
      blastCount = blasterDelay;
      blastOff = !blastOff;
    }
    if( buffer == null )
      return;
    if( typeCount > 0 ){
      if( --typeCount <= strokeTicks )
        holding = false;
      return;
    }
    if( buffer.isEmpty() )
      return;
    int value = buffer.buffer[ buffer.head ];
    buffer.buffer[ buffer.head ] = -1;
    buffer.head = (buffer.head + 1) & 0xff;
    typeCount = strokeTicks << 1;
    if( value == 0 )
      return;
    typed = value;
    holding = true;
    if( ascii )
      latch = value;
  }

  public final void writePortC( int value ){
    select = value;
  }

  public final int readPortA(){
    if( ascii )
      return latch;
    int bits = 0;
    for( int r = 0; r < 3; r++ ){
      if( (select & 0x10 << r) != 0 )
        continue;
      bits |= rows[ r ];
      if( !autoMode || !blastOff )
        bits |= autoRows[ r ];
      if( holding && (typed >>> 8) == r )
        bits |= typed & 0xff;
    }
    return ~bits & 0xff;
  }

  public final int readPortB(){
    return 0xff;
  }

  public final int readPortC(){
    return ascii && holding ? 0x80 : 0x00;
  }

  public final boolean isEnabledAt( int code ){
    int key = keyCodes[ code ];
    if( ascii ){
      if( keyRoles[ code ] != 0 ){
        modifiers |= keyRoles[ code ];
        return true;
      }
      if( key < 0 )
        return false;
      int c = codeFor( keyData[ code ] );
      if( kana )
        processKey( key, c );
      else
        emit( c );
      return true;
    }
    if( key < 0 )
      return false;
    if( keyRoles[ code ] != 0 )
      autoRows[ key >>> 8 & 7 ] |= key & 0xff;
    else
      rows[ key >>> 8 & 7 ] |= key & 0xff;
    return true;
  }

  public final boolean isActive( int code ){
    int key = keyCodes[ code ];
    if( ascii ){
      modifiers &= ~keyRoles[ code ];
      return true;
    }
    if( key < 0 )
      return false;
    rows[ key >>> 8 & 7 ] &= ~key;
    autoRows[ key >>> 8 & 7 ] &= ~key;
    return true;
  }

  public final void setTime( long n ){
    int key = (int)n;
    if( ascii )
      emit( key & 0xff );
    else
      rows[ key >>> 8 & 7 ] |= key & 0xff;
  }

  public final void setCounter( long n ){
    int key = (int)n;
    if( !ascii )
      rows[ key >>> 8 & 7 ] &= ~key;
  }

  public final void clearBuffer(){
    if( buffer != null )
      buffer.clear();
    state = 0;
  }

  /** Toggles the romaji to kana conversion of the ASCII keyboard. */
  public final boolean isValid(){
    return kana = !kana;
  }

  /** Toggles lock n (SHIFT, KANA, GRAPH) of the ASCII keyboard. */
  public final boolean hasFlag( int n ){
    return ((locks ^= 1 << n) & 1 << n) != 0;
  }

  /** Toggles the typer's conversion of small letters to capitals. */
  public final boolean toggleModifier(){
    return upper = !upper;
  }

  /** The code of data under the modifiers and locks now active: GRAPH, then KANA, then SHIFT. */
  private int codeFor( int data ){
    int active = modifiers | locks;
    for( int b = 2; b >= 0; b-- )
      if( (active & 1 << b) != 0 && (data >>> 8 * (b + 1) & 0xff) != 0 )
        return data >>> 8 * (b + 1) & 0xff;
    return data & 0xff;
  }

  private final boolean ascii;
  private final int[] rows = new int[ 8 ], autoRows = new int[ 8 ];
  private final int[] keyData = new int[ 1024 ], keyRoles = new int[ 1024 ];
  private int select = 0xff, latch, typed, typeCount, blastCount;
  // set by initBuffer from the superclass constructor, so it takes no initialiser here
  private int strokeTicks;
  private int modifiers, locks;
  private boolean holding, blastOff, kana, upper;

}
