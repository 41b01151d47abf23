/*
 * Lists the operations a device controller can offer, each with a default body that does nothing
 * or returns 0, false or null. An implementing class overrides only the calls it supports, and
 * callers get these neutral values from the rest. Callers that read a String, array or object
 * result must therefore allow for null.
 */
package hal8999.device;

import hal8999.editor.Code;

import java.io.File;

/**
 * Common interface implemented by the device controllers.
 */
public interface EmulatorControl
{
	default void
setPalette( int rgba[], int idx ) { }

	default void
setPaletteWithFlag( int rgba[], int idx, boolean preemptive ) { }

	default public int
getState() { return 0; }

	default void setScale( int zoom ) { }

	default public void
setPixel( int addr, int value ) { }

default void 	setSize( int width, int height) { }

	default void setMode(int idx ) { }

	default void setVolume( int vol ) { }

	default public void
flush2() { }

	default public void
setSpeed( int arg ) { }

	default void loadFile(File file ) { }

	default void saveFile(File file, int start, int end) { }

	default void pause() { }

	default void setPaused( boolean paused ) { }

	default void step() { }

	default void rewind() { }

	default void start2() { }

	/**
	 * The default keeps no reference to the other controller, so nothing is linked unless an
	 * implementation overrides it.
	 */
	default void
attach( EmulatorControl other ) { }

	/**
	 * An implementation that does not override this is always reported as not running.
	 */
	default boolean isRunning() { return false; }

	default int getRegister( int i) { return 0; }

	/**
	 * The default ignores mm and returns 0.
	 */
	default public int execute( int mm[] ) { return 0; }

	default public void exit() { }

	default public void suspend() { }

	default public void resume2() { }

	default public int getCycles() { return 0; }

	default public int getFrame() { return 0; }

	default public int getTimer() { return 0; }

	default void setRange( int u, int v ) { }

	default String describe( int mode ) { return null; }

	default String getTitle() { return null; }

	default boolean isEnabledAt( int pi ) { return false; }

	default boolean isActive( int pi ) { return false; }

	default public void setTime( long n ) { }

	default void setCounter( long n ) { }

	default void notifyChange() { }

default boolean hasFlag( int f ) { return false; }

	/**
	 * Without an override every implementation reports itself as not valid.
	 */
	default boolean isValid() { return false; }

	default String getPath() { return null; }

default boolean isDirty() { return false; }

	default String getName2() { return null; }

	default void setBlock( int inc, int index ) { }

	default String
formatRange( int n, int size ) { return null; }

	default public int
getCpuType() { return 0; }

	default int getId() { return 0; }

	default void setLabels( String[] labels ) { }

	default void setEnabled2( boolean enabled ) { }

	default public String getInfo() { return null; }

default void setDebug( boolean enabled ) { }

	default boolean isBusy() { return false; }

/**
 * The default returns 0, not deflt, so callers relying on the fallback need an override.
 */
default int lookup( String key, int deflt ) { return 0; }

	default void setBounds( int x, int y, int width, int height ) { }

default void
setLabelsAt( int start, int end, int step, String labels[] ) { }

default void commit() { }

	default void setLevel( int idx ) { }

	default int getSize2() { return 0; }

	default public boolean toggle( boolean debugMode ) { return false; }

	default public int getCommand() { return 0; }

default public int getPosition() { return 0; }

	default public boolean hasNext() { return false; }

	default public boolean canUndo2() { return false; }

	default int getValueAt( int offset ) { return 0; }

	default public int combine( int addr, int nibble ) { return 0; }

	/**
	 * The default leaves sb untouched and reports 0.
	 */
	default public int appendValues( StringBuffer sb, int src[], int end, int width ) { return 0; }

	default public int findName( String name ) { return 0; }

	default public int[] getRange( int from, int size ) { return null; }

	default int[][]
getTables() { return null; }

	default public String[] getNames() { return null; }

	/**
	 * The default leaves out unchanged and returns 0.
	 */
	default public int readAt(int out[], int tableId) { return 0; }

	default public void writeAt(int in[], int tableId) { }

	default public boolean matches( int position, int pattern[], int origin, int length ) { return false; }

	/**
	 * The default writes nothing to dst and returns 0.
	 */
	default public int saveState( String label, int src[], int end, File dst, int offset ) { return 0; }

	default public String
formatValues( int values[], int start, int length, int bits, int diff ) { return null; }

	default public int
parseValues( int sl[], String line, int def ) { return 0; }

	default int read() { return 0; }

	default void write(int value) { }

default void finish() { }

	default void setSlot( int v ) { }

	default void setRepeat( int repeat ) { }

	default void setRegion( int a, int b) { }

	default int getIndex() { return 0; }

	default int getChecksum() { return 0; }

	default public int getCount() { return 0; }

	default public int getOffset(int index) { return 0; }

	default public void setListener( Code code ) { }

	default public void setBank( int bank, int byteIndex ) { }

default void clearBuffer() { }

	default void setProperty( int key, Object value) { }

	default public void sync() { }

	default void setStep( int rows ) { }

	default void begin() { }

	default void end() { }

	default public void setLimit( int max ) { }

	default public void invalidate() { }

	default void refresh() { }

	default void onClose() { }

	default void bind( EmulatorControl link ) { }

	/**
	 * The default reports false even though it holds no data.
	 */
	default boolean isEmpty() { return false; }

	default int configure( int cells[] ) { return 0; }

	default void restart() { }

	default void release() { }

	default boolean toggleModifier() { return false; }

	default void markDirty( int x, int y ) { }
}
