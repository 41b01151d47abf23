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

    public void onBlock()
    {}

    public void setMask( int mask )
    {}

    public int getMask()
    {
        return 0;
    }

    public boolean isPaused()
    {
        return false;
    }

    public boolean checkBreak( boolean defer )
    {
        return false;
    }

    public int getPosition()
    {
        return 0;
    }

    public int getLength()
    {
        return 0;
    }
}
