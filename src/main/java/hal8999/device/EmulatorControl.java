package hal8999.device;

import hal8999.editor.Code;

import java.io.File;

/**
 * Common interface implemented by the device controllers.
 */
public interface EmulatorControl
{
	void
setPalette( int rgba[], int idx );

	void
setPaletteWithFlag( int rgba[], int idx, boolean preemptive );

	public int
getState();

	void setScale( int zoom );

	public void
setPixel( int addr, int value );

void 	setSize( int width, int height);

	void setMode(int idx );

	void setVolume( int vol );

	public void
flush2();

	public void
setSpeed( int arg );

	void loadFile(File file );

	void saveFile(File file, int start, int end);

	void pause();

	void setPaused( boolean paused );

	void step();

	void rewind();

	void start2();

	void
attach( EmulatorControl other );

	boolean isRunning();

	int getRegister( int i);

	public int execute( int mm[] );

	public void exit();

	public void suspend();

	public void resume2();

	public int getCycles();

	public int getFrame();

	public int getTimer();

	void setRange( int u, int v );

	String describe( int mode );

	String getTitle();

	boolean isEnabledAt( int pi );

	boolean isActive( int pi );

	public void setTime( long n );

	void setCounter( long n );

	void notifyChange();

boolean hasFlag( int f );

	boolean isValid();

	String getPath();

boolean isDirty();

	String getName2();

	void setBlock( int inc, int index );

	String
formatRange( int n, int size );

	public int
getDeviceType();

	int getId();

	void setLabels( String[] labels );

	void setEnabled2( boolean enabled );

	public String getInfo();

void setDebug( boolean enabled );

	boolean isBusy();

int lookup( String key, int deflt );

	void setBounds( int x, int y, int width, int height );

void
setLabelsAt( int start, int end, int step, String labels[] );

void commit();

	void setLevel( int idx );

	int getSize();

	public boolean toggle( boolean debugMode );

	public int getCommand();

public int getPosition();

	public boolean hasNext();

	public boolean canUndo2();

	int getValueAt( int offset );

	public int combine( int addr, int nibble );

	public int appendValues( StringBuffer sb, int src[], int end, int width );

	public int findName( String name );

	public int[] getRange( int from, int size );

	int[][]
getTables();

	public String[] getNames();

	public int readAt(int a[], int a2);

	public void writeAt(int a[], int a2);

	public boolean matches( int position, int pattern[], int origin, int length );

	public int saveState( String label, int src[], int end, File dst, int offset );

	public String
formatValues( int values[], int start, int length, int bits, int diff );

	public int
parseValues( int sl[], String line, int def );

	int read();

	void write(int value);

void finish();

	void setSlot( int v );

	void setRepeat( int repeat );

	void setRegion( int a, int b);

	int getIndex();

	int getChecksum();

	public int getCount();

	public int getOffset(int semantinc);

	public void setListener( Code code );

	public void setBank( int bank, int byteIndex );

void clearBuffer();

	void setProperty( int key, Object value);

	public void sync();

	void setStep( int rows );

	void begin();

	void end();

	public void setLimit( int max );

	public void invalidate();

	void refresh();
}
