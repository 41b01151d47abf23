/*
 * Default listener that does nothing: its hooks and setters are empty, and its getters return 0 or
 * false. The constructor that takes a T88Dumper stores the new listener in that dumper's listener
 * field.
 */
package hal8999.device;

public class T88Listener
{
    @SuppressWarnings( "LeakingThisInConstructor" )
    public T88Listener( T88Dumper dumper )
    {
        dumper.listener = this;
    }

    public T88Listener()
    {}

    public void reset()
    {}

    public void interrupt()
    {}

    public void trap()
    {}

    public void setMask( int mask )
    {}

    public int getMask()
    {
        return 0;
    }

    public boolean checkInterrupt()
    {
        return false;
    }

    public boolean checkInterrupt( boolean disabled )
    {
        return false;
    }

    public int acknowledgeInterrupt()
    {
        return 0;
    }

    public int getPendingVector()
    {
        return 0;
    }
}
