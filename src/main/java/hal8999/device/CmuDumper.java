/*
 * Converts a byte range of a CMU file into cassette records on a CassetteStream, and also keeps a
 * clocked stepper over eight table entries. dumpCmu checks the file, turns the name into a
 * 16-value key and builds a label. writeCmu then writes a leader, a header block holding the key,
 * data blocks framed by writeCmuBlock, an end marker and a trailer. The stepper needs out assigned
 * and reset called first. Each advance that fires ORs one table value into bits and leaves it
 * pending; scramble may return that value once, and reset or setStopped(true) drops it.
 */
package hal8999.device;

import hal8999.bas.CassetteStream;
import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class CmuDumper
{
    public EmulatorControl out;

    private int   tableBase;
    private int   interval;
    private int[] table;
    private int   index;
    private boolean stopped;
    private int pad;
    private int countdown;
    public boolean ready;
    /**
     * With blockLimit 2, blockCount runs 0, 1, 2 and the mode switch comes on every third firing
     * step; with 0 it comes on every one.
     */
    public int     blockLimit;
    private int blockCount;
    private int blockNo;
    public int bits[];

    private int pendingValue;
    private int seed;
    private int seedCount;

    public CmuDumper()
    {}

    public CmuDumper( int[] table, int clock )
    {
        this( table, 0x83F8, clock, (clock << 6) * 15 / 2000000 );
    }

    public CmuDumper( int[] table, int address, int clock, int pad )
    {
        this();
        bits = new int[8];
        seed = 19661106;
        seedCount = seed & 0x7F;
        this.table = table;
        Arrays.fill( bits, 0 );
        interval = (clock << 6) / 2560;
        countdown = 0;
        this.pad = pad;
        tableBase = address;
    }

    /**
     * Reloads bits from table[tableBase] to table[tableBase + 7], so the table needs at least
     * tableBase + 8 entries, and out must already be set for the suspend call; index, countdown
     * and the block counters keep their values.
     */
    public final void reset()
    {
        stopped = false;

        for( int i = 0; i < 8; i++ ) {
            bits[ i ] = table[ tableBase + i ];
        }
        out.suspend();
        pendingValue = -1;
    }

    public final void setStopped( boolean value )
    {
        stopped = value;
        if( stopped ) {
            pendingValue = -1;
        }
    }

    /**
     * Returns elapsed, plus pad when a value is taken. Nothing else happens while countdown stays
     * above zero. Once it reaches zero, the timer rearms by adding interval, which keeps the
     * overshoot: -5 with interval 50000 becomes 49995. A value is then taken unless stopped, and
     * the block counter moves on either way, so a stopped stepper still switches modes on
     * schedule.
     */
    public final int advance( int elapsed )
    {
        if( (countdown -= elapsed) > 0 ) {
            return elapsed;
        }
        countdown += interval;
        if( !stopped ) {
            bits[ index & 7 ] |= (pendingValue = table[ index ]);
            index = tableBase | ((index + 1) & 7);
            elapsed += pad;
        }

        if( blockCount == blockLimit ) {
            out.setMode( blockNo );
            Arrays.fill( bits, 0 );
            blockCount = 0;
            blockNo = (blockNo + 1) & 7;
        } else {
            blockCount++;
        }
        return elapsed;
    }

    /**
     * Returns value unchanged unless a step left a pending value. Each call that finds one counts
     * seedCount down. When it drops below zero, the seed takes one xorshift step, seedCount is
     * reloaded from its low seven bits (0 to 127) and the pending table value replaces value.
     * Either way the pending value is used up, so each step affects at most one call.
     */
    public final int scramble( int value )
    {
        if( pendingValue == -1 ) {
            return value;
        }
        if( --seedCount < 0 ) {
            final int temp1 = seed ^ (seed << 13);
            final int temp3 = temp1 ^ (temp1 >> 17);

            seed = temp3 ^ (temp3 << 15);
            seedCount = seed & 0x7F;
            value = pendingValue;
        }
        pendingValue = -1;
        return value;
    }

    private static void fail( String message ) throws AppException
    {
        throw new AppException( "CmuUtil", message );
    }

    /*
     * Dump CMU file to BAS document
     */
    public static String dumpCmu(
        CassetteStream output,
        File file,
        long startOffset,
        long endOffset,
        String name ) throws AppException
    {
        long length;

        if( ( length = file.length() ) == 0 ) {
            throw new AppException( "CmuUtil", "No Data / File Not Found", file );
        }

        int[] key;
        boolean noComment = (name == null) || name.equals( "" );

        if( noComment ) {
            name = "j80";
        }
        try {
            if( name.length() >= 16 ) {
                name = name.substring( 0, 15 );
            }
            name = name.toUpperCase();
            key = AppUtil.parseEscapedInts( name + '\r', 16, 0 );
        } catch( NumberFormatException ex ) {
            throw new AppException( "CmuUtil", ex );
        }
        if( startOffset == -1 ) {
            startOffset = 0;
        }
        if( endOffset == -1 ) {
            endOffset = length;
        }
        if( endOffset > length ) {
            endOffset = length;
        }
        String folder = file.getParent();
        // The start appears only when the range is not the whole file, and the inclusive last
        // offset only when the end falls short: length 0x200, start 0x10 and end 0x100 add 0x10
        // and 0xFF.
        String comment = "*CMU\t" + file.getName()
            + ((startOffset == 0) && (endOffset == length) ? "" : "\t0x" + Long.toHexString( startOffset ).toUpperCase())
            + ((endOffset == length) ? "" : "\t0x" + Long.toHexString( endOffset - 1 ).toUpperCase())
            + (noComment ? "" : "\tname=" + name);
        BufferedInputStream instream = null;

        try {
            instream = new BufferedInputStream( new FileInputStream( file ) );
            return (writeCmu( output, instream, startOffset, endOffset, key, comment, folder ));
        } catch( IOException ex ) {
            throw new AppException( "CmuUtil", ex, file );
        } catch( AppException e ) {
            throw new AppException( e, file );
        } finally {
            output.close();
            if( instream != null ) {
                try {
                    instream.close();
                } catch( IOException e ) {
                    AppUtil.exitOnException( "CmuUtil", e );
                }
            }
        }
    }

    /**
     * Returns the bracketed title. Data are read in groups of three and packed into blocks of up
     * to 255 bytes. Reading ends after the tenth group whose first byte is 254, not necessarily
     * consecutive, plus one more byte, rather than at endOffset. A read past the end of the file
     * fails with Bad CMU File.
     */
    private static String writeCmu(
        CassetteStream output,
        BufferedInputStream instream,
        long startOffset,
        long endOffset,
        int[] key,
        String comment,
        String folder ) throws AppException, IOException
    {
        // Startup
        for( long k = 0; k < startOffset; k++ ) {
            instream.read();
        }

        // Write: leader
        output.addMidPulse( -1 );
        output.addShortPulse( -1 );
        output.setModeFlag( 0x02 );
        output.startWrite( comment, folder, -1 );
        String title = AppUtil.decodeInts( key );
        title = title.substring( 0, title.length() - 1 );
        for( int k = 0; k < 10; k++ ) {
            output.write( 170 );
        }

        // Write: record header
        for( int k = 0; k < 16; k++ ) {
            output.write( key[ k ] );
        }
        output.commitBlock( CassetteStream.describeWithModeAndSuffix( "AMDEK:COMPU-MUSIC", 2, CassetteStream.bracketed( title ) ) );
        output.addShortPulse( 1928 );
        output.startWrite( "//\t" + comment, folder, -1 );

        int total = (int) (endOffset - startOffset);
        int[] record = new int[ 255 ];
        int[] header = new int[ 3 ];
        int index = 0;
        int checksum = 0;

        // Read data
        int recordLen = total <= 255 ? total : 255;
        int headCount = 0;
        // Running byte count for the closing description, starting at 3; each block adds its
        // length plus 3 for its 58, length and checksum bytes, and the end marker adds another 3.
        int blockCount = 3;
        int rackCount;
        int _data;

        do {
            for( rackCount = 0; rackCount < 3; rackCount++ ) {
                if( ( _data = instream.read() ) == -1 ) {
                    fail( "Bad CMU File" );
                }
                record[ index++ ] = header[ rackCount ] = _data;
                checksum -= _data;
                if( index == recordLen ) {

                    // Write: record header
                    blockCount += writeCmuBlock( output, record, recordLen, checksum );
                    if( (total -= recordLen) > 255 ) {
                        recordLen = 255;
                    } else {
                        recordLen = total;
                    }
                    checksum = 0;
                    index = 0;
                }
            }
        } while( (header[ 0 ] != 254) || (++headCount < 10) );

        if( ( _data = instream.read() ) == -1 ) {
            fail( "Bad CMU File" );
        }
        record[ index++ ] = _data;
        blockCount += writeCmuBlock( output, record, index, checksum - _data );

        // Write: end of file
        output.write( 58 );
        output.write( 0 );
        output.write( 0 );
        blockCount += 3;
        output.commitBlock( CassetteStream.describeWithModeAndSuffix( "COMPU-MUSIC", 2, CassetteStream.byteCountText( blockCount ) ) );

        // Write: trailer
        output.addShortPulse( -1 );
        output.addMidPulse( -1 );
        output.addLongPulse( -1 );

        return "[" + title + "]";
    }

    /**
     * Writes 58, length, the data and a checksum byte, and returns length + 3. The checksum
     * arrives as the negated data sum and the length is subtracted, so length, data and checksum
     * add to a multiple of 256: data 1 and 2 give -5, written as 0xFB, and 2 + 1 + 2 + 251 = 256.
     */
    private static int writeCmuBlock(
        CassetteStream output,
        int[] buffer,
        int length,
        int checksum )
    {
        output.write( 58 );
        output.write( length );
        checksum = checksum - length;
        for( int k = 0; k < length; k++ ) {
            output.write( buffer[ k ] );
        }
        output.write( checksum & 0xFF );    // checksum
        return length + 3;
    }
}
