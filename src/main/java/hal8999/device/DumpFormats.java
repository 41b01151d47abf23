/*
 * Holds a 256-slot ring buffer of non-negative ints fed from an array, plus static converters that
 * write BIN, raw DAT and TK8 files to a CassetteStream, and two helpers that step a level toward a
 * target. In the buffer a slot holding -1 is free. push and fill write at tail, and a taken slot
 * at tail means the buffer is full, while the slot at head tells isEmpty whether anything is
 * queued. Each dump method checks the file and range, opens the input, delegates to its write
 * method, and closes output and input in finally. initTable builds the step table that interpolate
 * reads.
 */
package hal8999.device;

import hal8999.bas.CassetteStream;
import hal8999.bas.FormatLoader;
import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class DumpFormats
{
    public int[] buffer = new int[256];
    public int   head;
    private int   tail;

    private int[] pending;        // pending data source
    private int   pendingIndex;    // position in pending array

    public DumpFormats()
    {
        clear();
    }

    public final void clear()
    {
        head = tail = 0;
        Arrays.fill( buffer, -1 );
        pending = null;
    }

    public final void setSource( int[] data )
    {
        pending = data;
        pendingIndex = 0;
    }

    public final boolean isEmpty()
    {
        fill();
        return buffer[ head ] == -1;
    }

    /**
     * Returns true when the value is refused because the tail slot is taken, false when it is
     * stored; a value of -1 would leave its slot looking free.
     */
    public final boolean push( int value )
    {
        if( buffer[ tail ] != -1 ) {
            return true;
        }
        buffer[ tail ] = value;
        tail = ( tail + 1 ) & 255;
        return false;
    }

    /**
     * Copies from the pending array into free slots until the buffer is full or the array is used
     * up, then drops the array. Negative entries are skipped, so with source {5, -1, 7} only 5 and
     * 7 are stored.
     */
    public final void fill()
    {
        int value;

        if( pending == null )
            return;
        while( buffer[ tail ] == -1 ) {
            if( ( value = pending[ pendingIndex++ ] ) >= 0 ) {
                buffer[ tail ] = value;
                tail = ( tail + 1 ) & 255;
            }
            if( pendingIndex == pending.length ) {
                pending = null;
                break;
            }
        }
    }

    // BinUtil  START here
    private static void fail( String message ) throws AppException
    {
        throw new AppException( "BinUtil", message );
    }

    /*
     * Dump BIN file to BAS document
     */
    public static String dumpBin(
        CassetteStream output,
        File file,
        long startOffset,
        long endOffset,
        int startAddr,
        String name ) throws AppException
    {
        long length;

        if( ( length = file.length() ) == 0 ) {
            throw new AppException( "BinUtil", "No Data / File Not Found", file );
        }

        int key[] = null;
        boolean noComment = ( (name == null) || name.equals( "" ) );

        // Only a given name yields a six-value key, and only then is the MONITOR name block
        // written.
        if( !noComment ) {    // MONITOR comment
            try {
                key = AppUtil.parseEscapedInts( name, 6, 32 );
            } catch( NumberFormatException ex ) {
                throw new AppException( "BinUtil", ex );
            }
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
        String comment = "*BIN\t" + file.getName()
            + ((startOffset == 0) && (endOffset == length) ? "" : "\t0x" + Long.toHexString( startOffset ).toUpperCase())
            + ((endOffset == length) ? "" : "\t0x" + Long.toHexString( endOffset - 1 ).toUpperCase())
            + ((startAddr == -1) ? "" : "\taddress=0x" + AppUtil.toHexBytes( startAddr, 2 ))
            + (noComment ? "" : "\tname=" + name);
        BufferedInputStream instream = null;

        try {
            instream = new BufferedInputStream( new FileInputStream( file ) );
            return (writeBin( output, instream, startOffset, endOffset, startAddr, key, comment, folder ));
        } catch( IOException ex ) {
            throw new AppException( "BinUtil", ex, file );
        } catch( AppException e ) {
            throw new AppException( e, file );
        } finally {
            output.close();
            if( instream != null ) {
                try {
                    instream.close();
                } catch( IOException e ) {
                    AppUtil.exitOnException( "BinUtil", e );
                }
            }
        }
    }

    /**
     * Returns the bracketed address range. Data cover startAddr up to total, an exclusive end, in
     * records of up to 255 bytes. Any byte missing from the input fails with Bad BIN File.
     */
    private static String writeBin(
        CassetteStream output,
        BufferedInputStream instream,
        long startOffset,
        long endOffset,
        int startAddr,
        int[] key,
        String comment,
        String folder ) throws AppException, IOException
    {
        for( long k = 0; k < startOffset; k++ ) {
            instream.read();
        }

        int total;
        int _word;
        int _data;
        int i;

        if( startAddr == -1 ) {
            if( ( _data = instream.read() ) == -1 ) {
                fail( "Bad BIN File" );
            }
            if( ( _word = instream.read() ) == -1 ) {
                fail( "Bad BIN File" );
            }
            startAddr = _data | (_word << 8);
            if( ( _word = instream.read() ) == -1 ) {
                fail( "Bad BIN File" );
            }
            if( ( _data = instream.read() ) == -1 ) {
                fail( "Bad BIN File" );
            }
            total = (_word | (_data << 8));
            // i is the byte count after the four-byte header and _data the count beyond the
            // header's span, so total becomes startAddr + ((end - 1 - start) & 0xFFFF) + 1 and the
            // file length cancels out. Start 0x8000 with end 0x8100 gives total 0x8100; end 0x0000
            // wraps to total 0x10000.
            i = (int) (endOffset - startOffset - 4L);
            _data = i - (((total - 1 - startAddr) & 0xFFFF) + 1);
            total = startAddr + i - _data;
        } else {
            total = startAddr + (int) (endOffset - startOffset);
        }

        int checksum;

        // Write: leader
        output.addMidPulse( -1 );
        output.addShortPulse( -1 );
        output.setModeFlag( -1 );
        output.startWrite( comment, folder, -1 );

        if( key != null ) {    // MONITOR comment
            for( int j = 0; j < 3; j++ ) {
                output.write( 36 );
            }
            for( int j = 0; j < 6; j++ ) {
                output.write( key[ j ] );
            }
            output.commitBlock( CassetteStream.describeWithModeAndSuffix( "MONITOR", -1, CassetteStream.bracketed( AppUtil.decodeInts( key ) ) ) );
            output.addShortPulse( 480 );
            output.startWrite( "//\t" + comment, folder, -1 );
        }
        output.write( 58 );

        // Write: high address
        output.write( startAddr >>> 8 );

        // Write: low address, checksum
        _data = startAddr & 0xFF;
        // Makes high byte, low byte and checksum sum to a multiple of 256: start 0x8000 writes
        // 0x80, 0x00 and 0x80.
        checksum = (-(startAddr >>> 8)) - _data;
        output.write( _data );
        output.write( checksum & 0xFF );

        // Write data
        int datalen;

        // Total 0x8100 from 0x8000 gives a record of 255 bytes and then one of 1; a total not
        // above startAddr gives none.
        for( int k = startAddr; k < total; k += datalen ) {
            if( ( datalen = total - k ) > 255 ) {
                datalen = 255;
            }

            // Write: record header
            output.write( 58 );

            // Write: data length
            output.write( datalen );
            checksum = 0;

            // Write: data
            for( i = 0; i < datalen; i++ ) {
                if( ( _data = instream.read() ) == -1 ) {
                    fail( "Bad BIN File" );
                }
                output.write( _data );
                // Adding each byte's complement makes the checksum, modulo 256, the negative of
                // length plus data sum: data 1 and 2 give 254 + 253 = 507, written as 0xFB, and 2
                // + 1 + 2 + 251 = 256.
                checksum = (checksum + (_data ^ 0xFF));
            }
            output.write( checksum & 0xFF );    // Write checksum
        }

        // Write: end of file
        output.write( 58 );
        output.write( 0 );
        output.write( 0 );

        comment = AppUtil.toHexBytes( startAddr, 2 ) + "-" + AppUtil.toHexBytes( total - 1, 2 );

        // Ranges ending past 0xFFFF add the last address in three-byte form after the two-byte
        // one.
        if( total > 0xFFFF ) {
            comment += "(" + AppUtil.toHexBytes( total - 1, 3 ) + ")";
        }
        output.commitBlock( CassetteStream.describeWithModeAndSuffix( "MONITOR", -1, CassetteStream.bracketed( comment ) ) );

        // Write: trailer
        output.addShortPulse( -1 );
        output.addMidPulse( -1 );
        output.addLongPulse( -1 );
        return "[" + comment + "]";
    }

    // DatUtil  START here
    public static String dumpDat(
        CassetteStream output,
        File file,
        long startOffset,
        long endOffset ) throws AppException
    {
        long length;

        if( ( length = file.length() ) == 0 ) {
            throw new AppException( "DatUtil", "No Data / File Not Found", file );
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
        // An empty or reversed range is rejected here, with the inclusive end in the message.
        if( endOffset <= startOffset ) {
            throw new AppException( "DatUtil", "Illegal Parameter",
                "Start : " + startOffset + "\nEnd : " + (endOffset - 1), file );
        }
        String folder = file.getParent();
        String comment = file.getName();
        BufferedInputStream instream = null;

        try {
            instream = new BufferedInputStream( new FileInputStream( file ) );
            return (writeDat( output, instream, startOffset, endOffset, comment, folder ));
        } catch( IOException ex ) {
            throw new AppException( "DatUtil", ex, file );
        } finally {
            output.close();
            if( instream != null ) {
                try {
                    instream.close();
                } catch( IOException e ) {
                    AppUtil.exitOnException( "DatUtil", e );
                }
            }
        }
    }

    private static String writeDat(
        CassetteStream output,
        BufferedInputStream instream,
        long startOffset,
        long endOffset,
        String comment,
        String folder ) throws IOException
    {
        int mode = output.getModeFlag();

        // A file name already ending in .cmt, in any case, is the label as it stands; other names
        // get the *CMT prefix. Here the start offset, not -1, is passed as the segment position.
        output.startWrite( comment.toLowerCase().endsWith( ".cmt" ) ? comment : "*CMT\t" + comment, folder, startOffset );
        for( long k = 0; k < startOffset; k++ ) {
            instream.read();
        }

        int[] cache, caches[] = FormatLoader.newBuffers();

        cache = caches[ 0 ];

        int cacheLen = 0;

        // Bytes are copied unchanged; only the first cache.length are kept for detectFormat, which
        // also receives the full byte count.
        for( long k = startOffset; k < endOffset; k++ ) {
            int value = instream.read();

            output.write( value );
            if( cacheLen < cache.length ) {
                cache[ cacheLen++ ] = value;
            }
        }
        output.commitBlock( FormatLoader.detectFormat( caches, cacheLen, (int) (endOffset - startOffset), mode, comment ) );
        return "";
    }

    // Tk8Util  START here
    public static String dumpTk8(
        CassetteStream output,
        File file ) throws AppException
    {
        if( file.length() != 1024 ) {
            throw new AppException( "Tk8Util", "Bad TK8 File", file );
        }
        String folder = file.getParent();
        String comment = "*TK8\t" + file.getName();
        BufferedInputStream instream = null;

        try {
            instream = new BufferedInputStream( new FileInputStream( file ) );
            return (writeTk8( output, instream, comment, folder ));
        } catch( IOException ex ) {
            throw new AppException( "Tk8Util", ex, file );
        } catch( AppException e ) {
            throw new AppException( e, file );
        } finally {
            output.close();
            if( instream != null ) {
                try {
                    instream.close();
                } catch( IOException e ) {
                    AppUtil.exitOnException( "Tk8Util", e );
                }
            }
        }
    }

    private static String writeTk8(
        CassetteStream output,
        BufferedInputStream instream,
        String comment,
        String folder ) throws AppException, IOException
    {
        output.addShortPulse( 0x4B00 );
        output.setModeFlag( 0x05 );
        output.startWrite( comment, folder, -1 );
        output.write( 128 );
        output.write( 0 );
        output.write( 131 );
        output.write( 255 );

        // -514 is the negated sum of the four bytes above (128 + 0 + 131 + 255). Since the
        // complements of 1024 bytes add, modulo 256, to minus their sum, the header bytes, data
        // and checksum together sum to a multiple of 256.
        int checksum = -514;

        for( int k = 0x8000; k < 0x8400; k++ ) {
            int value = instream.read();

            checksum = (checksum + (value ^ 0xFF));
            output.write( value );
        }
        output.write( checksum & 0xFF );    // checksum
        output.commitBlock( CassetteStream.describeWithModeAndSuffix( "TK-80:MONITOR", 0x05, CassetteStream.bracketed( "8000-83FF" ) ) );
        output.addShortPulse( -1 );

        return "[TK-80:MONITOR]";
    }

    /*
     * Fill step table for a given rate and time constant
     */
    public static void initTable(
        int[] table,
        int sampFreq,
        double secTime )
    {
        // valVol is the step per table index: 128 when secTime is 0, else 128 * (1 - exp(-1 /
        // (secTime * sampFreq))). With secTime * sampFreq = 1 it is about 80.9, giving table[1] =
        // 80 and table[2] = 161.
        double valVol;

        if( secTime == 0 ) {    // Flat
            valVol = 128;
        } else {                // Level off
            valVol = 128 * (1 - Math.exp( -1 / (secTime * sampFreq) ));
        }
        for( int k = 0; k < table.length; k++ ) {
            table[ k ] = (int) (valVol * k);
        }
    }

    /*
     * Step lastData toward pilot by a table amount, without passing it
     */
    public static int interpolate(
        int[] table,
        int lastData,
        int pilot )
    {
        // term is the gap divided by 128, rounded up by checking whether shifting back restores
        // it, and the step table[term] is capped so the result never passes pilot. With a flat
        // table, lastData 0 and pilot 300, 300 >>> 7 is 2 and 256 differs from 300, so term is 3
        // and the step 384 is cut to 300. Equal inputs give term 0 and return lastData. The table
        // needs more than ceil(|pilot - lastData| / 128) entries.
        int value, diff, term;

        if( ( diff = pilot - lastData ) < 0 ) {
            if( ( (term = (-diff) >>> 7) << 7 ) != (-diff) ) {
                term++;
            }
            if( ( value = lastData - table[ term ] ) < pilot ) {
                value = pilot;
            }
        } else {
            if( ( (term = diff >>> 7) << 7 ) != diff ) {
                term++;
            }
            if( ( value = lastData + table[ term ] ) > pilot ) {
                value = pilot;
            }
        }
        return value;
    }
}
