/*
 * Two-pass assembler core building a 64K image of int cells from source files; subclasses supply
 * the instruction set through findDirective, findOperandCode and encodeOpcode. assembleFile runs
 * runPasses, which feeds files to processFile and lines to processLine; that handles labels, EQU,
 * conditionals, macros, inclusion and data directives and hands mnemonics to the subclass.
 * Emitters write at the symbol table's location counter; -1 marks unused cells and bits 16-23 tag
 * non-byte cells. Pass one defines symbols and refuses overlapping writes; pass two rereads the
 * files and looks symbols up. Token methods share the currentLine/pos cursor set by beginLine.
 */
package hal8999.asm;

import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class Assembler {

    /**
     * Listing headers picked by index in writePassBanner: 0 is the separator written above and
     * below each banner, 1 and 2 mark the runs, 3 the symbol table and 4 the abend notice, which
     * runPasses also prints to standard output.
     */
    private static final String[] listingBanners = new String[] {
            "------------------------\n",
            "####     PASS:1     ####\n",
            "####     PASS:2     ####\n",
            "####  SYMBOL TABLE  ####\n",
            "####     ABEND!     ####\n"
    };

    /**
     * Encodes the instruction whose index findDirective returned; processLine and assemble get
     * this result through assembleMnemonic, and true ends handling of the line. Implementations
     * can read operands from the shared line cursor through the protected helpers encodeByPattern,
     * emitBytes and emitBytesListed.
     */
    protected abstract boolean encodeOpcode(int code) throws AppException, IOException;

    /**
     * Receives the word in upper case and returns an index, or -1 when it is not a mnemonic;
     * processLine relies on -1 to fall through to EQU and label handling, and also calls it for
     * lines inside skipped conditional blocks.
     */
    protected abstract int findDirective(String directive);

    /**
     * Maps one operand's text to a code that encodeByPattern compares with pattern entries: bits
     * 16-23 give the operand kind, the low 16 bits a value, and bit 24 is a flag the matchers
     * test. The text is null for an absent operand, and a result of exactly 0xff0000 is what
     * encodeByPattern takes as no further operand.
     */
    protected abstract int findOperandCode(String srcOperand);


    /**
     * Text and codes of the operands of the instruction being matched by encodeByPattern, up to
     * five, overwritten for each instruction.
     */
    private String[] operandText;
    private int[] operandCodes;
    /**
     * Operand-derived cells gathered while one pattern is tried; ofs restarts at zero for every
     * pattern, and the emission loop consumes them in order for the zero bytes of the opcode.
     */
    private int[] value;

    /**
     * Checks whether src[begin,end) is one quoted literal: whichever quote kind appears first must
     * sit at begin and the next quote of that kind must be exactly at end-1, otherwise a format
     * error is thrown. Example: "'AB'" with begin 0 and end 4 finds apostrophes at 0 and 3 and
     * returns true; "X'AB'" throws because its quote is not at begin. Returns false when no quote
     * lies before end.
     */
    static final boolean checkStringLiteral(String src, int begin, int end) throws AppException {
        int quot1, quot2;

        quot1 = src.indexOf( '\'', begin );
        quot2 = src.indexOf( '\"', begin );

        // The searches are not bounded by end; a quote that is missing or found at or beyond end
        // is moved to end so the comparisons below treat it as absent.
        if( quot1 == -1 ) {
            quot1 = end;
        }
        if( quot2 == -1 ) {
            quot2 = end;
        }

        if( quot1 < end && quot1 < quot2 ) {
            if( quot1 != begin ) {
                throw new AppException( "Bad String Format" );
            }

            // An inner apostrophe fails this test, since the first apostrophe after the opening
            // one must be the last character of the range.
            quot2 = src.indexOf( '\'', quot1+1 );
            if( quot2 == -1 || quot2 != end-1 ) {
                throw new AppException( "Bad String Format" );
            }

            return true;
        }

        if( quot2 < end ) {
            if( quot2 != begin ) {
                throw new AppException( "Bad String Format" );
            }
            quot1 = src.indexOf( '\"', quot2+1 );
            if( quot1 == -1 || quot1 != end-1 ) {
                throw new AppException( "Bad String Format" );
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the index of the first character in [begin,end) that is not in chars, or end when
     * all are; callers use it to step over blanks and commas before a token.
     */
    static final int skipChars(final String string, int begin, final int end, final String chars) {
        while( begin < end ) {
            if( chars.indexOf(string.charAt(begin)) == -1 ) {
                break;
            }
            begin++;
        }
        return begin;
    }

    /**
     * Returns the index of the first stop character outside quotes and outside parentheses, or
     * end; a semicolon in stops ends the scan even inside parentheses, so a comment still cuts off
     * an unbalanced operand. Example: "(1,2),3" from 0 with stops "," skips the comma at 2 inside
     * the parentheses and returns 5.
     */
    static final int scanToChar(final String line, int begin, final int end, final String stops) {
        // state follows the first non-blank characters: 0 before any, 1 after a leading A, 2 once
        // an F follows, -1 when the token began with anything else; only state 2 lets an
        // apostrophe end the token.
        int state = 0;
        int paren = 0;
        // Non-zero while inside a quoted section; holds the character that closes it.
        char quote = 0;

        while( begin < end ) {
            char chr = line.charAt(begin);

            // Inside quotes no character stops the scan and parentheses are not counted, so a
            // comma in 'a,b' stays part of the operand.
            if( quote>0 ) {
                if( chr == quote ) {
                    quote = 0;
                }
                begin++;
                continue;
            }

            // The stop character is not consumed: the returned index points at it, and callers
            // such as processLine read colons or commas from there.
            if( (paren==0 || chr == ';') && stops.indexOf(chr) != -1 ) {
                break;
            }

            begin++;
            switch( chr ) {
                case '\"':
                    quote = chr;
                    break;

                case '\'':
                    quote = chr;
                    // after "AF" the apostrophe marks the shadow register and ends the token
                    if( state == 2 ) {
                        return begin;
                    }
                    break;

                // Unmatched closing parentheses are ignored rather than driving the count
                // negative, so stops after a stray ')' still take effect.
                case '(':
                    paren++;
                    break;

                case ')':
                    if( paren > 0 ) {
                        paren--;
                    }
                    break;

                default:
                    if( state == 0 ) {
                        if( chr == 'A' || chr == 'a' ) {
                            state = 1;
                        }
                        else
                        if( chr != ' ' && chr != '\t' ) {
                            state = -1;
                        }
                    }
                    else
                    if( state == 1 && (chr == 'F' || chr == 'f') ) {
                        state = 2;
                    }
                    break;
            }
        }

        return begin;
    }

    /**
     * Stack of conditional-assembly states with level as its top; it also carries the closed flag
     * set by END and the matched flag set by CHAIN, both read by processFile.
     */
    private IfState conditions;
    /**
     * Holds symbols, functions, scopes and the location counter that every emitter reads and
     * advances.
     */
    private SymbolTable symbols;
    private MacroTable macros;
    /**
     * True while symbols are being defined; definitions and overlap checks that belong to pass one
     * test it.
     */
    private boolean inPassOne;
    /**
     * The 64K image: -1 unused, -2 reserved by DEFS without fill, otherwise a byte or a tagged
     * cell whose bits 16-23 give the tag.
     */
    private int[] code;

    private BufferedWriter listing;
    /**
     * "\t" normally and "+\t" while an expanded line runs; END compares it to tell the two apart.
     */
    private String linePrefix;

    /**
     * When set, line errors are recorded and listed instead of ending the run.
     */
    private boolean debug;
    private boolean hasError;
    /**
     * Set by the first error that ends processFile, so enclosing files rethrow it without wrapping
     * it again.
     */
    private boolean fatalError;
    /**
     * Text from an END operand inside an expansion, printed when runPasses fails.
     */
    private String userErrorMessage;

    /**
     * The line being parsed and the cursor into it, shared by all token methods; beginLine resets
     * both.
     */
    private String currentLine;
    private int pos;

    /**
     * Sizes the operand arrays for five operands and three operand cells, the most encodeByPattern
     * fills; the code image is allocated later, in reset.
     */
    public Assembler() {
        operandText = new String[5];
        operandCodes = new int[5];
        value = new int[3];

        conditions = new IfState();
        symbols = new SymbolTable(5000);
        macros = new MacroTable();
    }


    /**
     * Prepares a run: allocates the 65536-cell image on first use and marks every cell -1, drops
     * the listing writer, resets the line prefix and the conditional stack; clean also empties
     * symbols and macros, which assemble leaves intact.
     */
    private void reset(BufferedWriter stderr, boolean clean) {
        if( code == null ) {
            code = new int[0xffff+1];
        }
        Arrays.fill( code, -1 );

        listing = null;
        linePrefix = "\t";

        conditions.clear();
        if( clean ) {
            symbols.clear();
            macros.clear();
        }
    }

    /**
     * Each returned element becomes one header line of the listing in runPasses.
     */
    public String[] getVersion() {
        String version = "Asm2Obj : Version 1.0.0";
        return new String[]{version};
    }

    /**
     * Placeholder for the low cell of a two-cell value, tag 0x070000: " m" in instruction rows
     * written by writeBytes, " l" in data rows written by writeBytesRow.
     */
    private static String lowSuffix(boolean end) {
        if( end ) {
            return " l";
        }
        return " m";
    }

    /**
     * Placeholder for the high cell, tag 0x060000: " l" in instruction rows, " h" in data rows.
     */
    private static String highSuffix(boolean end) {
        if( end ) {
            return " h";
        }
        return " l";
    }

    /**
     * Bits 8-15 of value; emitted after the low byte it gives the little-endian order used by
     * defineWords and encodeByPattern. Example: 0x1234 gives 0x12.
     */
    private static int highByte(final int value) {
        return (value >>> 8)&0xff;
    }

    /**
     * Assembles one line at address 0 in pass-two mode and copies the cells into buffer, returning
     * how many were produced. Only data directives and mnemonics are recognised, anything else is
     * a syntax error, and DEFS fills with 0 when no value is given. Errors are shown through
     * AppUtil.error and whatever was emitted before the error is still copied.
     */
    public final int assemble(int[] buffer, String line) {
        int address;

        // clean is false, so expressions on the line can use symbols already in the table, such as
        // those left by the last assembleFile.
        reset( null, false );

        // Pass-two mode: overlap checks in emitByte and allocate are off and expressions go
        // through evaluateFormula.
        inPassOne = false;
        try {

            // Starting at location 0 makes the final location equal to the number of cells
            // emitted.
            this.allocate( 0 );

            if( this.beginLine( line ) ) {
                String token;

                token = this.nextOperand(" \t,;" ).toUpperCase();

                if( token.equals("DEFS") || token.equals("DS") || token.equals("RMB") ) {
                    this.defineStorage( 0 );
                }
                else
                if( token.equals("DEFB") || token.equals("DB") || token.equals("FCB") || token.equals("DEFM") || token.equals("DM") || token.equals("FCC") ) {
                    this.defineBytes();
                }
                else
                if( token.equals("DEFW") || token.equals("DW") || token.equals("FDB") ) {
                    this.defineWords();
                }

                else
                if( this.assembleMnemonic(token) == false ) {
                    AppUtil.error(null, "Syntax Error");
                }
            }

        } catch( IOException e ) {
            AppUtil.error(null, e.getMessage());
        } catch( AppException e ) {
            AppUtil.error(null, e.getMessage());
        }

        address = symbols.getLocation();

        // Too many cells for the caller: buffer.length + 1 signals overflow and nothing is copied.
        // A count equal to buffer.length still fits.
        if( address > buffer.length ) {
            return buffer.length + 1;
        }

        System.arraycopy(code, 0, buffer, 0, address);
        return address;
    }

    /**
     * Assembles file and copies every used cell into buffer at index address minus bias, returning
     * AppUtil.encodeRange of the lowest and highest index written. Cells that land outside buffer
     * are not copied; runs of copied and of skipped cells are each passed to AppUtil.reportRange.
     * After an AppException the range is 0 to 0; with nothing copied, min stays 0xFFFF and max 0.
     * Example: bias 0x8000 puts cell 0x8010 at index 0x10.
     */
    public final int assembleFile(final String label, int[] buffer, int bias, final File file) {
        final int SIZE = 0xFFFF+1;
        int bufferIndex;

        AppUtil.logInputFile( label, file );

        int min = SIZE-1;
        int max = 0;

        try {
            // begin records the open run: -1 none, i itself for a run of cells outside buffer
            // starting at i, and -2-i for a run of copied cells starting at i; the value
            // reportRange returns replaces it when a run closes. Example: a first copied cell at 5
            // sets begin to -7.
            int begin = -1;
            int i;

            this.runPasses( file );

            bufferIndex = -bias;

            for( i = 0; i < code.length; i++, bufferIndex++ ) {

                // An unused cell ends whichever run is open.
                if( code[i] < 0 ) {
                    if( begin != -1 ) {
                        begin = AppUtil.reportRange( label, begin, i );
                    }

                    continue;
                }
                else {
                    // Outside buffer: a run of copied cells ends here and a skipped run starts, or
                    // continues if one is already open.
                    if( bufferIndex < 0 || bufferIndex >= buffer.length ) {
                        if( begin < -1 ) {
                            begin = AppUtil.reportRange( label, begin, i );
                        }

                        if( begin == -1 ) {
                            begin = i;
                        }
                        continue;
                    }


                    // Inside buffer: a skipped run ends here and a copied run starts unless one is
                    // already open.
                    if( begin >= 0 ) {
                        begin = AppUtil.reportRange( label, begin, i );
                    }
                    if( begin == -1 ) {
                        begin = -2-i;
                    }
                }

                buffer[bufferIndex] = code[i];

                if( min > bufferIndex ) {
                    min = bufferIndex;
                }
                if( max < bufferIndex ) {
                    max = bufferIndex;
                }

            }

            // Closes the run still open at the end of the image, where i is 65536.
            if( begin != -1 ) {
                begin = AppUtil.reportRange( label, begin, i );
            }

        } catch( AppException e ) {
            AppUtil.warnException(label, e);
            min = 0;
            max = 0;
        }

        return AppUtil.encodeRange(label, min, max);
    }


    /**
     * Runs both passes over root and returns an empty string, or null when the second run still
     * reports errors, after printing the abend notice and any message set by END. If pass one
     * recorded errors, image, conditions, symbols and macros are cleared and the second run
     * repeats pass one with inPassOne still true; otherwise the second run is pass two.
     * IOExceptions come back wrapped in an AppException.
     */
    private String runPasses(File root) throws AppException {
        String result = "";


        this.reset(null, true);

        try {
            debug = listing != null;

            hasError = false;
            fatalError = false;

            if( listing != null ) {
                String[] version = this.getVersion();

                listing.write("------------------------------------------------\n");

                for( int i = 0; i < version.length; i++ ) {
                    listing.write(version[i] + "\n");
                }

                listing.write("------------------------------------------------\n");
            }
            listing = null;

            // Pass one: labels and EQU symbols are added, overlapping writes are refused and
            // expressions go through evaluateOrDefault.
            inPassOne = true;
            processFile(root, -1);

            listing = null;
            currentLine = null;

            if( hasError ) {
                Arrays.fill( this.code, -1 );
                this.conditions.clear();
                this.symbols.clear();
                this.macros.clear();
                hasError = false;

                writePassBanner(1);
            }
            else {
                // Pass two resolves labels with getSymbolValue, so the table is re-initialised
                // with init() instead of cleared, and the image is kept for the length checks in
                // encodeByPattern; conditions and macros restart empty because the MACRO lines are
                // read again.
                this.conditions.clear();
                this.symbols.init();
                this.macros.clear();
                inPassOne = false;
                debug = false;

                writePassBanner(2);
            }

            processFile(root, -1);

            // hasError here comes from lines recovered in processFile or runExpandedLines, or from
            // END inside expanded lines.
            if( hasError ) {

                writePassBanner(4);
                System.out.print("\n");

                if( this.userErrorMessage != null ) {
                    AppUtil.warn( "User-Defined Error", userErrorMessage );
                }

                System.out.print(listingBanners[4]);

                return null;
            }

            // Success: the symbol table goes to the listing, then flushSymbols is called with no
            // writer.
            writePassBanner(3);
            symbols.writeSymbols(listing);

            if( listing != null ) {
                listing.write(listingBanners[0]);
            }

            symbols.flushSymbols(null);

            result = "";

        } catch( IOException e ) {
            throw new AppException("Asm2Obj", e);
        } catch( AppException e ) {
            throw e;
        }

        return result;
    }

    /**
     * Reads topfile line by line in the Windows-31J charset and hands each non-empty line to
     * processLine with the file's directory for relative paths. With debug on, a line's
     * AppException or FileNotFoundException only sets hasError and is listed, unless the message
     * is Fatal Error or fatalError is already set; otherwise the first failure sets fatalError and
     * is rethrown with line number and text. Enclosing calls see fatalError and rethrow unchanged,
     * so the message names the innermost file and line.
     */
    private void processFile(File topfile, int hint_addr) throws AppException, IOException {
        BufferedReader reader = null;
        // count is the 1-based number of the last line read, used in error messages.
        int count = 0;

        String dirName = topfile.getParent();

        String source = "";

        try {
            reader = new BufferedReader( new InputStreamReader( new FileInputStream(topfile), "Windows-31J") );
            // For a nested file the directive line that opened it is listed first, at the address
            // in hint_addr.
            if( currentLine != null ) {
                writeAddressLine(hint_addr, currentLine);
            }

            while ((source = reader.readLine()) != null) {
                count++;

                // Empty lines bypass processLine, whose cursor needs a token; they are only
                // listed.
                if (source.length() == 0) {
                    if (conditions.isSkipped()) {
                        trace(";;                   -", source);
                    } else {
                        trace(source);
                    }

                    continue;
                }

                if (debug) {
                    try {
                        this.processLine(source, dirName);
                    } catch (FileNotFoundException e) {
                        hasError = true;

                        if (fatalError) {
                            throw e;
                        }
                        trace("! ", "File Not Found", source);
                    } catch (AppException e) {
                        hasError = true;

                        if (fatalError) {
                            throw e;
                        }
                        String message = e.getMessage();

                        if (message == "Fatal Error") {
                            throw e;
                        } else {
                            trace("! ", message, source);
                        }
                    }
                } else {
                    processLine(source, dirName);
                }

                // closed is not reset here, so an END in an included file also stops each
                // enclosing file once control returns to it.
                if (conditions.closed) {
                    break;
                }

                // CHAIN sets matched after the chained file finishes: the remaining lines of this
                // file are listed but not assembled, and matched is cleared so enclosing files
                // carry on.
                if (conditions.matched) {
                    conditions.matched = false;

                    while ((source = reader.readLine()) != null) {
                        count++;
                        trace(";;                    ", source);
                    }
                    break;
                }
            }

            if (listing != null) {
                listing.write("[EOF:" + topfile.getName() + "]\n");
            }

        } catch (FileNotFoundException e) {
            // source is still empty when topfile itself could not be opened; that failure goes up
            // unwrapped.
            if (source.equals("")) {
                throw e;
            }


            // Only the innermost failing file wraps the error; outer files see fatalError and
            // rethrow it.
            if (fatalError) {
                throw e;
            }
            fatalError = true;

            trace("! ", "Fatal Error", source);
            throw new AppException("Asm2Obj", e.getMessage(),
                    "Line(" + count + ") : " + source, topfile);
        } catch (IOException e) {
            if (fatalError) {
                throw e;
            }
            fatalError = true;

            trace("! ", "Fatal Error", source);
            throw new AppException("Asm2Obj", e.getMessage(),
                    "Line(" + count + ") : " + source, topfile);
        } catch (AppException e) {
            if (fatalError) {
                throw e;
            }
            fatalError = true;

            final String message = e.getMessage();
            trace("! ", message, source);
            throw new AppException("Asm2Obj", message,
                    "Line(" + count + ") : " + source, topfile);
        } finally {
            // A failure to close the reader is handed to AppUtil.exitOnException instead of being
            // thrown.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppUtil.exitOnException("Asm2Obj", e);
                }
            }
        }
    }

    /**
     * Assembles one source line by taking words from the front in a loop: a word nothing else
     * claims and that is followed by more text becomes a label, added in pass one and looked up in
     * pass two, and the loop takes the next word; every other outcome ends with break. Directive
     * words are tested before macro names, and those before mnemonics, EQU and bare labels; MACRO,
     * FUNCTION and EQU are found in second place after a name. label stays -1 until a label is
     * read.
     */
    private void processLine(String source, String dirName) throws AppException, IOException {
        int ofs;
        int label;
        int begin;
        int len;
        String token;
        String upper;

        // No statement: nothing stands before the first , ; / or *. Lines starting with * go to
        // the listing verbatim.
        if( !beginLine( source) ) {
            if( this.conditions.isSkipped() ) {
                this.trace(";;                   -", source);
                return;
            }

            if( source.startsWith("*") ) {
                if( listing != null ) {
                    listing.write(source);
                    listing.write("\n");
                }
                return;
            }

            this.trace(source);
            return;
        }

        label = -1;
        while( true ) {
            len = currentLine.length();
            begin = skipChars(currentLine, pos, len, " \t,");
            // A colon also stops the scan, so a word like LOOP: ends there and the colons are then
            // added to the token.
            pos = scanToChar(currentLine, begin, len, " \t,:;");
            if( pos == begin ) {
                throw new AppException( "Missing Operand" );
            }

            while( pos < len ) {
                if( currentLine.charAt(pos) != ':' ) {
                    break;
                }
                pos += 1;
            }

            // token keeps its original case for symbol and macro names; upper is used for keyword
            // tests.
            token = trimmedSubstring( currentLine, begin, pos );
            upper = token.toUpperCase();


            if( upper.equals("IF") || upper.equals("IFDEF") || upper.equals("IFNDEF") ) {
                if( this.isCollectingMacro() ) {
                    break;
                }

                // The state stack doubles when the new level reaches its length, e.g. from 8 to 16
                // entries with the first 8 copied.
                if( ++this.conditions.level == this.conditions.states.length ) {
                    final int[] old = this.conditions.states;

                    this.conditions.states = new int[old.length<<1];

                    System.arraycopy(old, 0, this.conditions.states, 0, old.length);
                }

                // A new level starts at 3 when the enclosing level's state is 2 or more, otherwise
                // at 0; when that start makes the line skipped, no condition is evaluated.
                this.conditions.states[this.conditions.level] = this.conditions.states[this.conditions.level-1] < 2?0:3;

                if( this.conditions.isSkipped() ) {
                    this.trace(";;                   -", currentLine);
                    break;
                }

                if( upper.equals("IF") ) {
                    try {
                        // On an evaluation error the level is set to 3 before rethrowing, so it
                        // still has a definite state and later ELSE or ENDIF lines pair with it.
                        this.conditions.setActive( this.nextValue() != 0 );
                    } catch( AppException e ) {
                        this.conditions.setState( 3 );
                        throw e;
                    }
                }
                else {
                    boolean result;

                    // IFDEF and IFNDEF take one name, which nextToken may return as null; IFNDEF
                    // inverts the lookup.
                    result = this.symbols.isSymbolDefined( this.nextToken() );

                    if( upper.equals("IFNDEF") ) {
                        result = !result;
                    }

                    this.conditions.setActive( result );
                }

                this.writeAddressLine(label, currentLine);
                break;
            }

            if( upper.equals("ELSEIF") ) {
                if( this.isCollectingMacro() ) {
                    break;
                }

                // When isDoneBranch reports the level finished, ELSEIF is only listed and nothing
                // is evaluated.
                if( this.conditions.isDoneBranch() ) {
                    this.trace(";;                   -", currentLine);
                    break;
                }

                // At the outer level there is no IF to belong to; state 2 is set before the error
                // is thrown.
                if( this.conditions.isTop() ) {
                    this.conditions.setState( 2 );
                    throw new AppException("ELSEIF without IF");
                }

                if( this.conditions.isTrueBranch() ) {
                    this.conditions.setState( 3 );
                    throw new AppException("Syntax Error");
                }

                // An active level moves to state 3 without evaluating this condition; an inactive
                // level evaluates it.
                if( this.conditions.isActive() ) {
                    this.conditions.setState( 3 );
                }
                else {
                    try {
                        this.conditions.setActive( this.nextValue() != 0 );
                    } catch( AppException e ) {
                        this.conditions.setState( 3 );
                        throw e;
                    }
                }

                this.writeAddressLine(label, currentLine);

                break;
            }

            if( upper.equals("ELSE") ) {
                if( this.isCollectingMacro() ) {
                    break;
                }

                if( this.conditions.isDoneBranch() ) {
                    this.trace(";;                   -", currentLine);
                    break;
                }

                if( this.conditions.isTop() ) {
                    this.conditions.setState( 2 );
                    throw new AppException("ELSE without IF");
                }

                if( this.conditions.isTrueBranch() ) {
                    this.conditions.setState( 3 );
                    throw new AppException("Syntax Error");
                }

                // ELSE moves an active level to 3 and an inactive one to 1.
                if( this.conditions.isActive() ) {
                    this.conditions.setState( 3 );
                }
                else {
                    this.conditions.setState( 1 );
                }

                this.writeAddressLine(label, currentLine);

                break;
            }

            if( upper.equals("ENDIF") ) {
                if( this.isCollectingMacro() ) {
                    break;
                }

                if( this.conditions.isTop() ) {
                    throw new AppException("ENDIF without IF");
                }

                // Popping before the skip test lists ENDIF as skipped only when the enclosing
                // level is itself skipped.
                this.conditions.level--;

                if( this.conditions.isSkipped() ) {
                    this.trace(";;                   -", currentLine);
                    break;
                }

                this.writeAddressLine(label, currentLine);
                break;
            }

            // defs[macros.count] is the block being collected, with finished named macros below
            // it, and macros.level counts open blocks above count; level equal to count means no
            // block is open.
            if( upper.equals("ENDM") ) {
                boolean permit;

                if( this.skipIfInactive() ) {
                    break;
                }

                if( this.macros.count == this.macros.level ) {
                    throw new AppException( "Syntax Error" );
                }

                if( --this.macros.level > this.macros.count ) {
                    // nested block: the ENDM belongs to the body being collected
                    if( this.macros.defs[this.macros.count] != null ) {
                        this.macros.defs[this.macros.count].add(currentLine);
                    }
                    permit = false;
                }
                else
                if( this.macros.defs[this.macros.count] != null && this.macros.defs[this.macros.count].name == null ) {
                    // unnamed block (REPT/IRP/IRPC) is expanded right away
                    permit = true;
                }
                else {
                    // A finished named macro is kept by moving count past its slot and level with
                    // it, so no block is open and nothing is expanded; unnamed blocks leave count
                    // alone and their slot is reused.
                    this.macros.level = ++this.macros.count;
                    permit = false;
                }

                this.trace(currentLine);

                if( !permit ) {
                    break;
                }

                final MacroDef def = this.macros.defs[this.macros.count];
                // Each repetition is bracketed by LOOP_ENTER and LOOP_EXIT, so the array holds
                // (lineCount + 2) * repeatCount entries; 3 lines repeated twice need 10.
                final String[] text = new String[(def.lineCount + 2) * def.repeatCount];
                int n = 0;

                // REPT blocks have no values and repeat the body as stored; IRP and IRPC put one
                // value per repetition in place of the parameter named in params[0].
                if( def.values == null ) {
                    for( int r = 0; r < def.repeatCount; r++ ) {
                        // runExpandedLines compares the markers by reference, so only these
                        // constants act as markers, not source text with the same characters.
                        text[n++] = "\0LOOP_ENTER";
                        for( int k = 0; k < def.lineCount; k++ ) {
                            text[n++] = def.lines[k];
                        }
                        text[n++] = "\0LOOP_EXIT";
                    }
                }
                else {
                    final int paramLength = def.params[0].length();

                    for( int r = 0; r < def.repeatCount; r++ ) {
                        text[n++] = "\0LOOP_ENTER";
                        final String argument = def.values[r];

                        for( int k = 0; k < def.lineCount; k++ ) {
                            def.buffer.delete(0, def.buffer.length());
                            def.buffer.append(def.lines[k]);

                            final int[] marks = def.lineRefs[k];
                            // Replacing from the last mark to the first keeps earlier positions
                            // valid when the value and the name differ in length. Example: DB X,X
                            // with marks at 3 and 5 and value 10 becomes DB X,10 and then DB
                            // 10,10.
                            for( int m = marks.length-1; m >= 0; m-- ) {
                                // Each mark holds the position of a reference in bits 8 and up.
                                final int at = marks[m] >>> 8;
                                def.buffer.replace(at, at+paramLength, argument);
                            }
                            text[n++] = def.buffer.toString();
                        }
                        text[n++] = "\0LOOP_EXIT";
                    }
                }

                this.runExpandedLines(text, dirName);
                break;
            }

            if( upper.equals("REPT") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                // Inside an open block the REPT line becomes part of that body; only at the outer
                // level does it start a block of its own.
                if( this.macros.isBusy() ) {

                    this.macros.addLine(currentLine);
                }
                else {
                    final String[] params;

                    params = this.collectOperands();
                    if( params.length <= 0 ) {
                        throw new AppException( "Syntax Error" );
                    }

                    // The count is evaluated now and must lie in 0..0xFFFF; 0 stores the body but
                    // expands it zero times.
                    int reptCount = this.symbols.evaluateFormula( params[0], -1, -1 );

                    if( reptCount < 0 || reptCount > 0xFFFF ) {
                        throw new AppException( "Illegal Operation" );
                    }

                    // level is raised so the matching ENDM closes this block.
                    this.macros.level++;
                    this.macros.push( new MacroDef(reptCount) );
                }

                this.writeAddressLine(label, currentLine);

                break;
            }

            if( upper.equals("IRP") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                if( this.macros.isBusy() ) {

                    this.macros.addLine(currentLine);
                }
                else {
                    final String[] params;

                    params = this.collectOperands();
                    // IRP needs the parameter name and at least one value.
                    if( params.length < 2 ) {
                        throw new AppException( "Syntax Error" );
                    }

                    this.macros.level++;
                    this.macros.push( new MacroDef(params) );
                }

                this.writeAddressLine(label, currentLine);

                break;
            }

            if( upper.equals("IRPC") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                if( this.macros.isBusy() ) {

                    this.macros.addLine(currentLine);
                }
                else {
                    final String[] params;

                    params = this.collectOperands();
                    if( params.length < 2 ) {
                        throw new AppException( "Syntax Error" );
                    }

                    // The second operand is evaluated as a string and each character becomes one
                    // value: printable ASCII as a quoted character, anything else as the decimal
                    // value of its low byte. Example: AB gives 'A' and 'B'; a tab gives 9.
                    String param = this.symbols.getString( params[1] );
                    final String[] treated;
                    int l = param.length();

                    int i;
                    treated = new String[1+l];
                    treated[0] = params[0];
                    for( i = 0; i < l; i++ ) {
                        final char c = param.charAt(i);

                        if( c < 0x20 || c >= 0x7F ) {
                            treated[i+1] = new StringBuffer().append(c & 0xFF).toString();
                        }
                        else {
                            treated[i+1] = "'" + c + "'";
                        }
                    }

                    this.macros.level++;
                    this.macros.push( new MacroDef(treated) );
                }

                this.writeAddressLine(label, currentLine);

                break;
            }

            // MACRO is the word after the name, as in NAME MACRO P1,P2; the operands become the
            // parameter names.
            if( this.matchKeyword("MACRO") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                macros.define( token, this.collectOperands() );

                this.writeAddressLine(label, currentLine);
                break;
            }

            // Any other line while a block is open goes into its body unprocessed.
            if( this.isCollectingMacro() ) {
                break;
            }

            // A macro name followed by EQU or = is treated as a symbol assignment, not as a call.
            if( this.macros.matches(token, this.currentLine, this.pos) && !peekKeyword( "EQU" ) && !peekKeyword( "=") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                final String[] params = this.collectOperands();
                final String[] text = macros.defs[macros.foundIndex].expandLines(params);

                this.writeAddressLine(label, currentLine);

                this.runExpandedLines(text, dirName);
                break;
            }
            else
            if( this.matchKeyword("FUNCTION") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                // Functions are defined in pass one only; pass two just lists the line.
                if( this.inPassOne ) {
                    this.symbols.defineFunction( token, this.collectOperands() );
                }

                this.writeAddressLine(label, currentLine);
                break;
            }

            // Literal strings are interned, so the reference test below matches the prefix
            // runExpandedLines sets: only inside expanded lines is the END operand evaluated,
            // while a plain END just lists the line. Either way closed stops the remaining lines.
            if( upper.equals("END") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                if( this.linePrefix != "+\t" ) {
                    this.writeAddressLine(this.symbols.getLocation(), this.currentLine);

                    this.conditions.closed = true;
                    break;
                }

                String exprs = this.nextToken();
                if( exprs != null ) {

                    // A quoted string becomes the user error message and a non-zero number becomes
                    // ErrorCode=n; both set hasError, which runPasses reports after its second
                    // run.
                    if( hasUnbalancedQuote(exprs) ) {
                        this.userErrorMessage = this.symbols.evaluateString( exprs, true );
                        this.hasError = true;
                    }
                    else {
                        int exitCode = this.symbols.evaluateFormula( exprs, -1, -1 );

                        if( exitCode != 0 ) {
                            this.userErrorMessage = "ErrorCode=" + exitCode;
                            this.hasError = true;
                        }
                    }
                }

                this.writeAddressLine(this.symbols.getLocation(), this.currentLine);

                this.conditions.closed = true;
                break;
            }


            if( upper.equals("ORG") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                if( label >= 0 ) {
                    throw new AppException( "Syntax Error" );
                }

                // The new location is listed as the line's address; allocate rejects negative
                // values and, in pass one, a start on a cell already holding data.
                this.writeAddressLine(this.allocate(this.nextValue()), currentLine);
                break;
            }

            if( upper.equals("CHAIN") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                // Relative names are resolved against the directory of the current file.
                File chain = AppUtil.resolveFile(dirName, this.symbols.getString( this.nextOperand(",;") ));

                try {
                    this.processFile(chain, label);
                }
                finally {
                    // Set even when the chained file fails, so nothing after a CHAIN line in this
                    // file is assembled.
                    this.conditions.matched = true;
                }
                break;
            }

            if( upper.equals("INCLUDE") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                File include = AppUtil.resolveFile( dirName, this.symbols.getString( this.nextOperand(",;") ));

                this.processFile( include, label );
                break;
            }

            if( upper.equals("BINCLUDE") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                File binfile = AppUtil.resolveFile( dirName, this.symbols.getString( this.nextOperand(",;") ));

                this.includeBinary(binfile);
                break;
            }

            if( upper.equals("SYMBOL") ) {
                // Symbol files are loaded in pass one only; in pass two the line is not even
                // listed.
                if( this.skipIfInactive() || !this.inPassOne ) {
                    break;
                }

                File sym = AppUtil.resolveFile( dirName, this.symbols.getString( this.nextOperand(",;") ));

                this.symbols.loadSymbols(sym);
                break;
            }


            if( upper.equals("DEFS") || upper.equals("DS") || upper.equals("RMB") ) {
                if( this.skipIfInactive() ) {
                    break;
                }
                // Without a fill value the cells get -2: assembleFile treats them as unused and
                // does not copy them, while emitByte and defineStorage in pass one still refuse to
                // write over them.
                this.defineStorage( -2 );
                break;
            }

            if(upper.equals("DEFB") || upper.equals("DB") || upper.equals("FCB") || upper.equals("DEFM") || upper.equals("DM") || upper.equals("FCC") ) {
                if( this.skipIfInactive() ) {
                    break;
                }
                this.defineBytes();
                break;
            }

            if( upper.equals("DEFW") || upper.equals("DW") || upper.equals("FDB") ) {
                if( this.skipIfInactive() ) {
                    break;
                }
                this.defineWords();
                break;
            }

            // RELAXED and SKIP are accepted and only listed with a ;;;; marker; they change no
            // state.
            if( upper.equals("RELAXED") ) {
                if( this.skipIfInactive() ) {
                    break;
                }
                this.trace(";;;;                  ", currentLine);
                break;
            }

            if( upper.equals("SKIP") ) {
                if( this.skipIfInactive() ) {
                    break;
                }
                this.trace(";;;;                  ", currentLine);
                break;
            }

            // In a skipped block a mnemonic is only listed; other words fall through so a label or
            // EQU inside the block is handled below.
            if( this.conditions.isSkipped() ) {
                if( this.findDirective(upper) != -1 ) {
                    this.skipIfInactive();
                    break;
                }
            }
            else
            if( this.assembleMnemonic(upper) ) {
                break;
            }

            if( this.matchKeyword("EQU") || this.matchKeyword("=") ) {
                if( this.skipIfInactive() ) {
                    break;
                }

                if( label >= 0 ) {
                    throw new AppException( "Syntax Error" );
                }

                // Pass one defines the symbol from the operand text; pass two reads the stored
                // value, and the listing shows that value in the address column.
                if( this.inPassOne ) {
                    ofs = this.symbols.defineSymbol( token, this.nextOperand(",;") );
                }
                else {
                    ofs = this.symbols.getSymbolValue( token, false );
                }
                this.writeAddressLine(ofs, currentLine);
                break;
            }

            // More text follows, so the word is a label; a second label on the same line is a
            // syntax error. Inside a skipped block the label gets Integer.MIN_VALUE and is neither
            // added nor looked up.
            if( this.hasToken(",;/*") ) {
                if( label >= 0 ) {
                    throw new AppException( "Syntax Error" );
                }

                label = this.conditions.isSkipped() ? Integer.MIN_VALUE: this.inPassOne ? this.symbols.add( token ): this.symbols.getSymbolValue( token, true );
                continue;
            }

            // A lone word is a label for the current location.
            if( this.skipIfInactive() ) {
                break;
            }


            if( label >= 0 ) {
                throw new AppException( "Syntax Error" );
            }

            if( this.inPassOne ) {
                ofs = this.symbols.add( token );
            }
            else {
                ofs = this.symbols.getSymbolValue( token, true );
            }

            this.writeAddressLine(ofs, currentLine);
            break;
        }
    }

    /**
     * Runs generated lines through processLine with linePrefix +\t, which END checks; the LOOP
     * markers open and close a symbol scope per repetition, and the level enterScope returns is
     * listed as # and hex. Without debug the first error is rethrown; with it hasError is set and
     * the next line runs unless the message is Fatal Error. closed stops the remaining lines.
     */
    private void runExpandedLines(final String[] lines, final String dirName) throws AppException, IOException {
        int i, lineCount = lines.length;

        for(i = 0; i < lineCount; i++) {
            String string = lines[i];

            this.linePrefix = "+\t";

            if (string == "\0LOOP_ENTER") {
                int level = this.symbols.enterScope();
                this.trace("#" + AppUtil.toHexBytes(level, 2));
                this.linePrefix = "\t";
            } else if (string == "\0LOOP_EXIT") {
                this.symbols.exitScope();
                this.linePrefix = "\t";
            } else {
                try {
                    this.processLine(string, dirName);
                } catch (AppException e) {
                    final String message = e.getMessage();
                    this.trace("! ", message, this.currentLine);
                    this.linePrefix = "\t";

                    if( !debug ) {
                        throw e;
                    }
                    hasError = true;

                    if (message == "Fatal Error") {
                        throw e;
                    }
                }

                // Restored after each line so listing rows outside the expansion get the plain tab
                // prefix.
                this.linePrefix = "\t";

                if (this.conditions.closed) {
                    break;
                }
            }

        }
    }

    /**
     * Returns true when a macro or repeat block is open, after storing the current line in the
     * body being collected; lines in a skipped conditional block are listed but not stored, so the
     * conditions in force while collecting shape the body.
     */
    private boolean isCollectingMacro() throws IOException {
        if( this.macros.isBusy() ) {
            if( this.skipIfInactive() ) {
                return true;
            }

            if( this.macros.defs[this.macros.count] != null ) {

                this.macros.defs[this.macros.count].add(this.currentLine);
            }

            this.trace(this.currentLine);
            return true;
        }
        return false;
    }

    /**
     * Lists the current line as skipped and returns true when the conditional stack says so;
     * callers then stop processing the line.
     */
    private boolean skipIfInactive() throws IOException {
        if( this.conditions.isSkipped() ) {
            this.trace(";;                   -", currentLine);
            return true;
        }
        return false;
    }

    /**
     * Writes the banner at index between two separator lines; nothing happens without a listing
     * writer.
     */
    private void writePassBanner(int index) throws IOException {
        if( listing == null ) {
            return;
        }

        listing.write(listingBanners[0]);
        listing.write(listingBanners[index]);
        listing.write(listingBanners[0]);
    }

    /**
     * Writes message after 22 blank columns, the width the address or marker field takes in other
     * listing rows.
     */
    private void trace(String message) throws IOException {
        if( listing == null ) {
            return;
        }

        listing.write("                      ");
        listing.write(linePrefix);
        listing.write(message);
        listing.write("\n");
    }

    /**
     * message fills the address field itself, e.g. the 22-character ;; ... - marker of skipped
     * lines.
     */
    private void trace(String message, String src) throws IOException {
        if( listing == null ) {
            return;
        }

        listing.write(message);
        listing.write(linePrefix);
        listing.write(src);
        listing.write("\n");
    }

    /**
     * mark plus message padded to 20 characters, e.g. "! " and an error text, take the same 22
     * columns as an address field.
     */
    private void trace(String mark, String message, String src) throws IOException {
        if( listing == null ) {
            return;
        }

        listing.write(mark);
        listing.write(AppUtil.padRight(message, 20));
        listing.write(linePrefix);
        listing.write(src);
        listing.write("\n");
    }

    /**
     * Negative addresses, including -1 for no label and Integer.MIN_VALUE in skipped blocks, leave
     * the address field blank.
     */
    private void writeAddressLine(int address, String line) throws IOException {
        if( listing == null ) {
            return;
        }

        if( address < 0 ) {
            listing.write("                      ");
        }
        else {
            listing.write("  " + AppUtil.toHexBytes(address, 2));
            listing.write("                ");
        }

        listing.write(this.linePrefix);
        listing.write(line);
        listing.write("\n");
    }

    /**
     * Used for size summaries: the 14-wide label column carries texts like " <   16byte >" in
     * place of data bytes.
     */
    private void writeLabeledLine(int address, final String label, String message) throws IOException {
        if( listing == null ) {
            return;
        }

        if( address < 0 ) {
            listing.write("        ");
        }
        else {
            listing.write("  " + AppUtil.toHexBytes(address, 2));
            listing.write("  ");
        }

        listing.write(AppUtil.padRight(label, 14));
        listing.write(linePrefix);
        listing.write(message);
        listing.write("\n");
    }

    /**
     * Lists one instruction: address, one two-character column per cell and, after padding to
     * seven cells, the source. A cell with tag 0 prints as hex; tagged cells print a placeholder
     * by tag, and unknown tags, including unused -1 cells, print **. marked prefixes the row with
     * "* ".
     */
    private void writeBytes(final int[] code, int address, final int length, boolean marked, String message) throws IOException {
        if( listing == null ) {
            return;
        }

        listing.write(marked?"* ":"  ");
        listing.write(AppUtil.toHexBytes(address, 2));
        listing.write("  ");

        final int start = address;
        final int stop = address + length;

        for( ; address < stop; address++ ) {
            final int data = code[address&0xffff];

            switch( data & 0xff0000 ) {
                case 0x000000:
                    listing.write(AppUtil.toHexBytes(data, 1));
                    break;

                case 0x030000:
                case 0x040000:
                    listing.write(" d");
                    break;

                case 0x050000:
                    listing.write(" n");
                    break;

                case 0x060000:
                    listing.write(highSuffix(false));
                    break;

                case 0x070000:
                    listing.write(lowSuffix(false));
                    break;

                case 0x080000:
                case 0x100000:
                case 0x110000:
                case 0x120000:
                case 0x130000:
                case 0x150000:
                case 0x160000:
                case 0x170000:
                    listing.write(" e");
                    break;

                default:
                    listing.write("**");
                    break;
            }
        }

        // Rows shorter than seven cells are padded so the source column lines up; longer ones are
        // not wrapped.
        final int padEnd = start + 7;
        for( ; address < padEnd; address++ ) {
            listing.write("  ");
        }

        listing.write(linePrefix);
        listing.write(message);
        listing.write("\n");
    }

    /**
     * Lists a DEFS or BINCLUDE result: zero cells as a 0byte note, DEFS without fill as a byte
     * count only, fewer than 22 cells in full rows, and anything longer as the first seven cells,
     * a count of the hidden middle and the last seven. Example: 30 cells show cells 0-6, a 16byte
     * line, then cells 23-29.
     */
    private void writeBytesWrapped(final int[] code, final int offset, final int length, final int fill, final String line) throws IOException {
        if( listing == null ) {
            return;
        }

        if( length == 0 ) {
            this.writeLabeledLine(offset, "!<    0byte >", line);
            return;
        }

        if( fill == -2 ) {
            // The reserved size comes from the location counter, which the caller has already
            // moved past the block.
            this.writeLabeledLine(offset, " <" + AppUtil.padLeftSpaces(this.symbols.getLocation()-offset, 5) + "byte >", line);
            return;
        }

        if( length < 22 ) {
            this.writeBytesRow(code, offset, length, line);
            return;
        }

        this.writeBytesRow( code, offset, 7, line );

        this.writeLabeledLine( -1, " <" + AppUtil.padLeftSpaces(length-14, 5) + "byte >", "" );

        this.writeBytesRow(code, offset+length-7, 7, "");
    }

    /**
     * Lists cells seven per row; only the first row shows the address and the source line, later
     * rows start with eight blanks. Tags 05, 06 and 07 print placeholders, anything else goes
     * through AppUtil.toHexBytes. Example: 10 cells give a row of 7 and a row of 3 padded by four
     * blank columns.
     */
    private void writeBytesRow(final int[] code, int offset, int length, String line) throws IOException {
        if( listing == null ) {
            return;
        }

        listing.write("  ");
        listing.write(AppUtil.toHexBytes(offset, 2));
        listing.write("  ");

        final int start = offset;
        int row = offset;

        while( length > 0 ) {
            if( row != start ) {
                listing.write("        ");
            }

            final int rowEnd = row + (length > 7 ? 7 : length);

            for( ; offset < rowEnd; offset++ ) {
                final int data = code[offset&0xffff];

                switch( data & 0xff0000 ) {
                    case 0x050000:
                        listing.write(" n");
                        break;

                    case 0x060000:
                        listing.write(highSuffix(true));
                        break;

                    case 0x070000:
                        listing.write(lowSuffix(true));
                        break;

                    default:
                        listing.write(AppUtil.toHexBytes(data, 1));
                        break;
                }
            }

            final int padEnd = row + 7;
            for( ; offset < padEnd; offset++ ) {
                listing.write("  ");
            }

            listing.write(this.linePrefix);

            if( row == start ) {
                listing.write(line);
            }
            listing.write("\n");

            // length may go negative on the last row, which ends the loop.
            length -= 7;
            row += 7;
        }
    }




    /**
     * Tries each pattern in order and emits the first that fits the operands. An entry holds the
     * opcode bytes in pattern[0], low byte first, then in pattern[1] bits 0-2 the minimum byte
     * count and bit 3 the listing mark, and from pattern[2] on one matcher per operand. Matchers
     * compare operand kinds and store operand cells in value; when all pass and the next operand
     * code is 0xff0000, the bytes are emitted and true returned. If no pattern fits, Missing
     * Operand is thrown.
     */
    protected final boolean encodeByPattern(final int[][] patterns) throws AppException, IOException {
        int address = this.symbols.getLocation();

        // All five slots are filled even for short operand lists; nextToken gives null once the
        // line is exhausted.
        operandText[0] = this.nextToken();
        operandCodes[0] = this.findOperandCode( operandText[0] );
        operandText[1] = this.nextToken();
        operandCodes[1] = this.findOperandCode( operandText[1] );
        operandText[2] = this.nextToken();
        operandCodes[2] = this.findOperandCode( operandText[2] );
        operandText[3] = this.nextToken();
        operandCodes[3] = this.findOperandCode( operandText[3] );
        operandText[4] = this.nextToken();
        operandCodes[4] = this.findOperandCode( operandText[4] );

        for( int index = 0; index < patterns.length; index++ ) {
            int[] pattern = patterns[ index ];
            int ofs = 0;
            int id = 2;

            // Each matcher that fits advances id; break match drops this pattern and moves to the
            // next.
            match:
            while( true ) {
                if( id < pattern.length ) {
                    int opCode = operandCodes[ id-2 ];
                    int opType = opCode & 0xff0000;
                    int resolved;

                    switch( pattern[ id ] & 0xff0000 ) {
                        case 0x020000:
                            if( opType == 0x020000 ) {
                                // A flagged word becomes two tagged cells, 0x070000 and 0x060000
                                // with the 16-bit value, instead of two bytes.
                                if( (opCode & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = 0x070000;
                                    value[ofs++] = 0x060000 | (opCode & 0xffff);
                                    break;
                                }
                                value[ofs++] = opCode & 0xff;
                                value[ofs++] = highByte(opCode);
                                break;
                            }
                            break match;

                        case 0x030000:
                        case 0x040000:
                        case 0xf00000:
                        case 0xf10000:
                        case 0xf20000:
                        case 0xf30000:
                        case 0xf40000:
                        case 0xf50000:
                        case 0xf60000:
                        case 0xf70000:
                        case 0xf80000:
                        case 0xf90000:
                        case 0xfa0000:
                        case 0xfb0000:
                        case 0xfc0000:
                        case 0xfd0000:
                        case 0xfe0000:
                        case 0xff0000:
                            // These kinds must equal the pattern entry exactly, so the entry's low
                            // 16 bits are zero; a flagged operand keeps its tag in the stored
                            // cell.
                            if( opType == pattern[ id ] ) {
                                if( (opCode & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = opCode ^ 0x1000000;
                                    break;
                                }
                                value[ofs++] = opCode & 0xff;
                                break;
                            }
                            break match;

                        case 0x050000:
                            if( opType == 0x010000 ) {
                                // An expression operand is resolved with tag 0x050000; a flagged
                                // result is stored as a tagged cell, otherwise as its low byte.
                                resolved = this.resolveSymbol( this.operandText[ id-2 ], 0x050000 );

                                if( (resolved & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = resolved ^ 0x1000000;
                                    break;
                                }
                                value[ofs++] = resolved & 0xff;
                                break;
                            }
                            break match;

                        case 0x060000:
                            if( opType == 0x010000 ) {
                                resolved = this.resolveSymbol( this.operandText[ id-2 ], 0x060000 );

                                if( (resolved & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = 0x070000;
                                    value[ofs++] = resolved ^ 0x1000000;
                                    break;
                                }
                                value[ofs++] = resolved & 0xff;
                                value[ofs++] = highByte(resolved);
                                break;
                            }
                            break match;

                        case 0x080000:
                            if( opType == 0x010000 ) {
                                // Relative operand: address+2 goes to resolveOperand as the
                                // reference position, and the result is range-checked there.
                                resolved = this.resolveOperand( this.operandText[ id-2 ], address+2, 0x080000 );

                                if( (resolved & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = resolved ^ 0x1000000;
                                    break;
                                }
                                value[ofs++] = resolved & 0xff;
                                break;
                            }
                            break match;

                        case 0x090000:
                            // The operand's value must equal the low 16 bits of the pattern entry
                            // and no cell is produced; a flagged value cannot be compared and is
                            // an error.
                            if( opType == 0x010000 ) {
                                resolved = this.resolveSymbol( this.operandText[ id-2 ], 0x060000 );

                                if( (resolved & 0x1000000) == 0x1000000 ) {
                                    throw new AppException( "Missing Operand" );
                                }

                                if( (resolved & 0xffff) == (pattern[ id ] & 0xffff) ) {
                                    break;
                                }
                            }
                            break match;

                        case 0x0a0000:
                            // Single cell from a kind-0x020000 operand, tagged 0x0a0000 when
                            // flagged.
                            if( opType == 0x020000 ) {
                                if( (opCode & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = 0x0a0000 | (opCode & 0xffff);
                                    break;
                                }
                                value[ofs++] = opCode & 0xff;
                                break;
                            }
                            break match;

                        case 0x0b0000:
                            // Kinds 0x0b and 0x0c fit only an operand whose low 16 bits equal the
                            // pattern's; again no cell is produced.
                            if( opType == 0x0b0000 ) {
                                if( (opCode & 0x1000000) == 0x1000000 ) {
                                    throw new AppException( "Missing Operand" );
                                }

                                if( (opCode & 0xffff) == (pattern[ id ] & 0xffff) ) {
                                    break;
                                }
                            }
                            break match;

                        case 0x0c0000:
                            if( opType == 0x0c0000 ) {
                                if( (opCode & 0x1000000) == 0x1000000 ) {
                                    throw new AppException( "Missing Operand" );
                                }

                                if( (opCode & 0xffff) == (pattern[ id ] & 0xffff) ) {
                                    break;
                                }
                            }
                            break match;

                        case 0x100000:
                            if( opType == 0x010000 ) {
                                resolved = this.resolveOperand( this.operandText[ id-2 ], address+2, 0x100000 );

                                if( (resolved & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = resolved ^ 0x1000000;
                                    break;
                                }
                                value[ofs++] = resolved & 0xff;
                                break;
                            }
                            break match;

                        case 0x110000:
                        case 0x120000:
                        case 0x130000:
                        case 0x150000:
                        case 0x160000:
                        case 0x170000:
                            if( opType == pattern[ id ] ) {
                                if( (opCode & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = opCode ^ 0x1000000;
                                    break;
                                }
                                value[ofs++] = opCode & 0xff;
                                break;
                            }
                            break match;

                        case 0x210000:
                            // Operand kind 0x200000 feeds a one-cell matcher (0x210000) or a
                            // two-cell one (0x220000), with tagged cells when flagged.
                            if( opType == 0x200000 ) {
                                if( (opCode & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = 0x210000 | (opCode & 0xffff);
                                    break;
                                }
                                value[ofs++] = opCode & 0xff;
                                break;
                            }
                            break match;

                        case 0x220000:
                            if( opType == 0x200000 ) {
                                if( (opCode & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = 0x070000;
                                    value[ofs++] = 0x220000 | (opCode & 0xffff);
                                    break;
                                }
                                value[ofs++] = opCode & 0xff;
                                value[ofs++] = highByte(opCode);
                                break;
                            }
                            break match;

                        case 0x230000:
                            // Short form: a known value up to 0xFF. In pass two it is taken only
                            // if the cell at location+1 held a plain byte after pass one, so the
                            // instruction keeps the length pass one gave it.
                            if( opType == 0x010000
                                    && ((resolved = this.resolveSymbol( this.operandText[ id-2 ], 0x050000 )) & 0x1000000) != 0x1000000
                                    && (resolved & 0xffff) <= 0xff
                                    && (this.inPassOne || (this.code[this.symbols.getLocation()+1] & 0xff0000) <= 0xffff) ) {
                                value[ofs++] = resolved & 0xff;
                                break;
                            }
                            break match;

                        case 0x240000:
                            if( opType == 0x010000 ) {
                                resolved = this.resolveSymbol( this.operandText[ id-2 ], 0x060000 );

                                if( (resolved & 0x1000000) == 0x1000000 ) {
                                    value[ofs++] = 0x070000;
                                    value[ofs++] = resolved ^ 0x1000000;
                                    break;
                                }

                                // Long form: taken for values above 0xFF, for flagged values as
                                // two tagged cells, and in pass two whenever the cell at
                                // location+2 carries a tag from pass one; a small known value in
                                // pass one fails here so a short pattern can fit.
                                if( (resolved & 0xffff) > 0xff || !this.inPassOne && (this.code[this.symbols.getLocation()+2] & 0xff0000) > 0xffff ) {
                                    final int word = resolved & 0xffff;

                                    value[ofs++] = word & 0xff;
                                    value[ofs++] = highByte(word);
                                    break;
                                }
                            }
                            break match;

                        default:
                            // Any other tag needs an exact match of the whole operand code, value
                            // bits included.
                            if( opCode == pattern[ id ] ) {
                                break;
                            }
                            break match;
                    }
                    id++;
                    continue;
                }

                // All matchers passed; the pattern fits only if the operand after the last matched
                // one is absent.
                if( operandCodes[ id-2 ] == 0xff0000 ) {
                    int i, m, n, k;

                    // -1 in pattern[0] marks an entry that fits but has no encoding.
                    if( pattern[0] == -1 ) {
                        throw new AppException( "Missing Operand" );
                    }

                    m = pattern[0];
                    n = pattern[1]&7;
                    i = 0;
                    k = 0;

                    // opcode bytes come from the pattern; a zero byte takes the next operand value
                    while( true ) {
                        int data = m&0xff;

                        // A zero byte ends the instruction once all values are used and at least n
                        // bytes are out; until then it emits 0. Example: pattern[0] 0x3E with one
                        // value 0x12 and n 2 emits 3E, 12, then stops.
                        if( data == 0x00 ) {
                            if( k == ofs ) {
                                if( i >= n ) {
                                    this.writeBytes(code, address, i, (pattern[1]&8) == 8, currentLine);
                                    return true;
                                }
                            }
                            else {
                                data = value[k++];
                            }
                        }

                        // The whole int is stored, so tagged value cells stay tagged in the image
                        // for the listing and the pass-two length checks.
                        this.emitByte( data );
                        i++;
                        m >>>= 8;
                    }
                }

                break;
            }
        }

        throw new AppException( "Missing Operand" );
    }

    /**
     * Emits the bytes of an instruction without operands, low byte first, and lists the row with
     * the * mark; any operand on the line is an error. Zero high bytes are not emitted: 0x44ED
     * gives ED 44, 0xED gives only ED, and 0 gives a single 00.
     */
    protected final boolean emitBytesListed(int bytes) throws AppException, IOException {
        int address;

        if( this.hasToken(",;") ) {
            throw new AppException( "Missing Operand" );
        }

        address = this.symbols.getLocation();

        int i = 0;
        do {
            this.emitByte( bytes & 0xff );
            bytes >>>= 8;
            i++;
        } while( bytes > 0 );

        this.writeBytes(code, address, i, true, currentLine);
        return true;
    }

    /**
     * Reserves length cells from the location counter, filling each with the given value or
     * defaultFill, and moves the location past them. Negative lengths are rejected and cell
     * offsets wrap at 0x10000.
     */
    private void defineStorage(final int defaultFill) throws AppException, IOException {
        final int length = this.nextValue();

        // A second operand replaces defaultFill; assemble passes 0 and processLine passes -2.
        int value = this.hasToken(",;")?this.nextValue():defaultFill;

        if( length < 0 ) {
            throw new AppException( "Illegal Operation" );
        }

        final int address = this.symbols.getLocation();

        int i = address;

        final int end = i+length;

        while( i < end ) {
            int offset = i&0xffff;
            // Pass one refuses cells already used or reserved; pass two rewrites the same cells.
            if( this.inPassOne && code[offset] != -1 ) {
                throw new AppException( "Illegal Operation" );
            }
            code[offset] = value;
            i++;
        }
        this.symbols.setLocation(i);

        this.writeBytesWrapped(this.code, address, i-address, value, currentLine);
    }



    /**
     * Emits one cell per expression operand and one per encoded byte of each string operand, then
     * lists them. hasUnbalancedQuote decides: text with a quoted run of other than one character
     * is a string, while 'A' stays a character expression. Strings are encoded in Windows-31J; if
     * that charset is unavailable, each char's low 8 bits are used.
     */
    private void defineBytes() throws AppException, IOException {

        final int address = this.symbols.getLocation();

        int i = 0;

        while( this.hasToken(",;") ) {
            final String token = this.nextOperand(",;");

            if( hasUnbalancedQuote(token) ) {
                String string = this.symbols.evaluateString( token, true );

                byte[] buffer= null;

                try {
                    buffer = string.getBytes("Windows-31J");

                    int k;
                    for( k = 0; k < buffer.length; k++, i++ ) {
                        this.emitByte( buffer[k]&0xff );
                    }
                }
                catch( UnsupportedEncodingException e ) {
                    int k, len = string.length();
                    for( k = 0; k < len; k++, i++ ) {
                        this.emitByte( string.charAt(k)&0xff );
                    }
                }
            }
            else {
                // A flagged result is stored as a cell tagged 0x050000 holding its 16-bit value
                // instead of a byte.
                int exprCode = this.resolveSymbol( token, 0x050000 );

                if( ((exprCode & 0x1000000) == 0x1000000) ) {
                    emitByte(0x050000 | (exprCode & 0xffff));
                }
                else {
                    emitByte(exprCode&0xff);
                }
                i++;
            }
        }

        // i counts the cells for the listing row; a line with no operand at all is rejected.
        if( i == 0 ) {
            throw new AppException( "Missing Operand" );
        }

        this.writeBytesRow(this.code, address, i, currentLine);
    }

    /**
     * Like defineBytes but two cells per item, low byte first: an expression gives its 16-bit
     * value, and each character of a string gives one 16-bit code.
     */
    private void defineWords() throws AppException, IOException {

        final int address = this.symbols.getLocation();

        int i = 0;

        while( this.hasToken(",;") ) {
            final String token = this.nextOperand(",;");

            if( hasUnbalancedQuote(token) ) {
                String string = this.symbols.evaluateString( token, true );

                byte[] buffer= null;

                try {
                    buffer = string.getBytes("Windows-31J");

                    int k = 0;

                    while( k < buffer.length ) {
                        int charCode = buffer[k++]&0xff;

                        // Shift_JIS lead byte: the next byte belongs to the same character
                        if( charCode >= 0x80 && (charCode < 0xA0 || charCode >= 0xE0) ) {
                            charCode |= (buffer[k++]&0xff)<<8;
                        }

                        // Example: 'A' emits 41 00; the double-byte character 0x82 0xA0 gives
                        // charCode 0xA082 and emits 82 A0, its bytes in encoded order.
                        this.emitByte( charCode&0xff );
                        this.emitByte( highByte(charCode) );
                        i += 2;
                    }
                }
                catch( UnsupportedEncodingException e ) {

                    int k, charCode, len = string.length();

                    for( k = 0; k < len; k++, i+=2 ) {
                        charCode = string.charAt(k);

                        this.emitByte( charCode&0xff );
                        this.emitByte( highByte(charCode) );
                    }
                }
            }
            else {
                int exprCode = this.resolveSymbol( token, 0x060000 );

                // A flagged value becomes the pair 0x070000 and 0x060000 with the value, the same
                // tagged pair encodeByPattern writes for word operands.
                if( (exprCode & 0x1000000) == 0x1000000 ) {
                    emitByte(0x070000);
                    emitByte(0x060000 | (exprCode & 0xffff));
                }
                else {
                    emitByte(exprCode&0xff);
                    emitByte(highByte(exprCode));
                }

                i += 2;
            }
        }

        if( i == 0 ) {
            throw new AppException( "Missing Operand" );
        }

        this.writeBytesRow(this.code, address, i, currentLine);
    }

    /**
     * Copies bytes of binfile into the image at the location counter. Optional operands give a
     * non-negative start position and a length; a length of 0 or less counts back from the file's
     * end, e.g. a 100-byte file with position 10 and length -5 gives 85 bytes, and no length means
     * everything after position.
     */
    private void includeBinary(File binfile) throws AppException, IOException {

        int position;
        int length;
        if( this.hasToken(",;") ) {
            if( (position = this.nextValue()) < 0 ) {
                throw new AppException( "Syntax Error" );
            }
        }
        else {
            position = 0;
        }

        if( this.hasToken(",;") ) {
            if( (length = this.nextValue()) <= 0 && (length += (int)binfile.length() - position) < 0 ) {
                throw new AppException( "Syntax Error" );
            }
        }
        else {
            if( (length = (int)binfile.length() - position) < 0 ) {
                throw new AppException( "Syntax Error" );
            }
        }

        int address = this.symbols.getLocation();

        int codeCount = address;
        BufferedInputStream input = null;

        try {
            input = new BufferedInputStream( new FileInputStream(binfile) );

            int i;

            // Skips position bytes by reading them one at a time.
            for( i = 0; i < position; i++ ) {
                input.read();
            }

            // Pass one refuses cells holding data; reserved -2 cells may be overwritten here.
            if( this.inPassOne ) {
                for( i = 0; i < length; i++, codeCount++ ) {

                    if( this.code[codeCount&0xffff] >= 0 ) {
                        throw new AppException( "Illegal Operation" );
                    }

                    this.code[codeCount&0xffff] = input.read()&0xff;
                }
            }
            else {
                for( i = 0; i < length; i++, codeCount++ ) {
                    this.code[codeCount&0xffff] = input.read()&0xff;
                }
            }

        } catch( IOException e ) {
            throw e;
        } catch( AppException e ) {
            throw e;
        } finally {
            if( input != null ) {
                try {
                    input.close();
                }
                catch( IOException e ) {
                    AppUtil.exitOnException("Asm2Obj", e);
                }
            }
        }

        // Listed before the location moves, with the count of cells written.
        this.writeBytesWrapped(this.code, address, codeCount-address, 0, currentLine);

        this.symbols.setLocation(codeCount);
    }


    /**
     * Sets the location counter for ORG and returns what setLocation returns, which processLine
     * lists. Negative values are rejected and others masked to 16 bits; in pass one a start on a
     * cell holding data fails, though a reserved -2 cell is allowed.
     */
    private int allocate(int offset) throws AppException {
        if( offset < 0 ) {
            throw new AppException( "Illegal Operation" );
        }

        offset &= 0xffff;

        if( this.inPassOne && code[offset] >= 0 ) {
            throw new AppException( "Illegal Operation" );
        }

        return this.symbols.setLocation(offset);
    }

    /**
     * Stores one cell at the location counter and advances it by one; every emitter goes through
     * here. In pass one any cell other than -1, including reserved ones, makes the write fail as
     * an overlap.
     */
    private void emitByte(int value) throws AppException {

        int offset = this.symbols.getLocation();

        if( this.inPassOne && code[offset] != -1 ) {
            throw new AppException( "Illegal Operation" );
        }


        this.code[offset] = value;

        this.symbols.setLocation(offset+1);
    }


    /**
     * Same as emitBytesListed except that the listing row is not marked.
     */
    protected final boolean emitBytes(int bytes ) throws AppException, IOException {
        int address;

        if( this.hasToken(",;") ) {
            throw new AppException( "Missing Operand" );
        }

        address = this.symbols.getLocation();

        int i = 0;
        do {
            this.emitByte( bytes & 0xff );
            bytes >>>= 8;
            i++;
        } while( bytes > 0 );

        this.writeBytes(code, address, i, false, currentLine);

        return true;
    }

    /**
     * Evaluates an operand expression and ORs the kind tag into the result. Pass one uses
     * evaluateOrDefault with -1 as second argument; pass two uses evaluateFormula with 0xffff as
     * its last argument.
     */
    protected final int resolveSymbol(final String expression, int bits) {
        if( this.inPassOne ) {
            return this.symbols.evaluateOrDefault(expression, -1) | bits;
        }
        return this.symbols.evaluateFormula(expression, -1, 0xffff) | bits;
    }

    /**
     * Resolves a relative operand with ofs as reference position and accepts only 0..0x7F or
     * 0xFF80 and up, the 16-bit form of -128..127, unless SymbolTable.isHighByteLiteral accepts
     * the text. In pass one a flagged result skips the check. Example: 0xFFFB (-5) passes, 0xC8
     * (200) is Offset Out of Range.
     */
    private int resolveOperand(final String expression, int ofs, int bits) throws AppException {
        int resolved;

        if( this.inPassOne ) {
            resolved = this.symbols.evaluateOrDefault( expression, ofs );

            if( (resolved & 0x1000000) == 0x1000000 ) {
                return (resolved) | bits;
            }
        }
        else {
            resolved = this.symbols.evaluateFormula( expression, ofs, 0xffff );
        }

        if( (resolved > 0x7f && resolved < 0x00FF80) && !SymbolTable.isHighByteLiteral(expression) ) {
            throw new AppException( "Offset Out of Range" );
        }

        return (resolved) | bits;
    }

    /**
     * -1 from findDirective means the word is no mnemonic; false lets the caller try other
     * meanings.
     */
    private boolean assembleMnemonic(final String directive) throws AppException, IOException {
        final int command = findDirective(directive);
        if( command == -1 ) {
            return false;
        }
        return this.encodeOpcode(command);
    }



    /**
     * Starts a new line for all cursor methods and reports whether it holds a statement, i.e.
     * anything before the first , ; / or * after leading blanks and commas.
     */
    private boolean beginLine(final String source) {
        this.currentLine = source;
        this.pos = 0;

        return this.hasToken(",;/*");
    }

    /**
     * Consumes the next token only when it equals keyword, ignoring case; otherwise pos is
     * unchanged.
     */
    private boolean matchKeyword(final String keyword) {
        int len = currentLine.length();
        int end = 0;
        int begin = this.pos;

        if( (begin = skipChars(currentLine, begin, len, " \t,")) < (end = scanToChar(currentLine, begin, len, " \t,;")) ) {

            if( currentLine.substring(begin, end).toUpperCase().equals(keyword) ) {
                this.pos = end;
                return true;
            }

        }
        return false;
    }

    /**
     * The same test as matchKeyword without moving pos.
     */
    private boolean peekKeyword(final String keyword) {
        int len = currentLine.length();
        int end = 0;
        int begin = this.pos;

        if( (begin = skipChars(currentLine, begin, len, " \t,")) < (end = scanToChar(currentLine, begin, len, " \t,;")) ) {

            if( currentLine.substring(begin, end).toUpperCase().equals(keyword) ) {
                return true;
            }

        }
        return false;
    }

    /**
     * True when a non-empty token lies between pos and the first stop character; pos is not moved.
     */
    private boolean hasToken(final String stop) {
        int len = currentLine.length();
        int end = 0;
        int begin = this.pos;

        if( (begin = skipChars(currentLine, begin, len, " \t,")) < (end = scanToChar(currentLine, begin, len, stop)) ) {
            return true;
        }

        return false;
    }

    /**
     * Returns the next operand up to a stop character with trailing blanks removed and moves pos
     * to that stop; an empty operand throws Missing Operand after pos has moved.
     */
    private String nextOperand(final String stop) throws AppException {
        int len = currentLine.length();
        int end;
        int begin = this.pos;

        begin = skipChars(currentLine, begin, len, " \t,");
        end = scanToChar(currentLine, begin, len, stop);

        this.pos = end;
        if( end == begin ) {
            throw new AppException("Missing Operand");
        }

        return trimmedSubstring( currentLine, begin, end );
    }

    /**
     * Evaluates the next operand up to , or ; with -1 in both extra arguments of evaluateFormula.
     */
    private int nextValue() throws AppException {
        return this.symbols.evaluateFormula( this.nextOperand(",;"), -1, -1 );
    }

    /**
     * Like nextOperand with stops , and ; but returns null for an empty operand, which
     * encodeByPattern, IFDEF and END rely on.
     */
    private String nextToken() {
        int len = currentLine.length();
        int end;
        int begin = this.pos;

        begin = skipChars(currentLine, begin, len, " \t,");
        end = scanToChar(currentLine, begin, len, ",;");

        this.pos = end;
        if( end == begin ) {
            return null;
        }

        return trimmedSubstring( currentLine, begin, end );
    }

    /**
     * Counts the operands first with the same scanning rules, then takes exactly that many with
     * nextToken, so the array holds no null.
     */
    private String[] collectOperands() {
        final String[] params = new String[ countOperands( this.currentLine, this.pos ) ];

        for( int index = 0; index < params.length; index++ ) {
            params[index] = this.nextToken();
        }

        return params;
    }

    /**
     * Removes trailing colons but always keeps the first character: LOOP:: gives LOOP and : stays
     * :.
     */
    static final String stripTrailingColons(final String source) {
        int last = source.length()-1;

        while( last > 0 && source.charAt(last) == ':' ) {
            last--;
        }

        return source.substring(0, last+1);
    }

    /**
     * Returns true when the text holds a quoted run whose length is not exactly one character,
     * i.e. a string rather than a character constant. X'..' hex forms are first rewritten to 0x..
     * so their quotes are not counted. Examples: 'A'+1 gives false, 'AB' and '' give true, and an
     * unterminated 'ABC gives false.
     */
    private static boolean hasUnbalancedQuote(String source) {

        int i, from = 0;

        // X'..' hex literals are rewritten to 0x.. before the quotes are examined
        while( true ) {

            if( (from = source.indexOf("X'", from)) == -1 ) {
                if( (from = source.indexOf("x'", from)) == -1 ) {
                    break;
                }
            }

            int to = source.indexOf("'", from+2);
            if( to == -1 ) {
                break;
            }

            // Example: X'1F'+1 becomes 0x1F+1.
            source = source.substring(0, from)+"0x"+source.substring(from+2, to)+source.substring(to+1);
            from = to;
        }

        char quote = 0;
        int sequence = 0;

        for( i = 0; i < source.length(); i++ ) {
            char checker = source.charAt(i);

            if( quote > 0 ) {

                if( checker == quote ) {
                    if( sequence == 1 ) {
                        quote = 0;
                    }
                    else {
                        break;
                    }
                }
                else {
                    sequence++;
                }
            }
            else
            {
                if( checker == '\'' || checker == '\"' ) {
                    quote = checker;
                    sequence = 0;
                }
            }

        }

        // The loop breaks early only at a closing quote after zero characters or two or more.
        return i < source.length();
    }


    /**
     * Called with begin just after an opening parenthesis; returns the index past its matching
     * ')', the index of a ';' outside quotes, or begin itself when the text ends first. Example:
     * (1+(2)),X from 1 returns 7.
     */
    static final int skipExpression(final String line, int begin, final int end) {
        final int origin = begin;
        int parenNest = 1;
        char quote = 0;
        char checker = 0;

        while( begin < end ) {
            checker = line.charAt(begin);

            if( quote > 0 ) {

                if( checker == quote ) {
                    quote = 0;
                }

                begin++;
                continue;
            }

            if( checker == ';' ) {
                return begin;
            }

            begin++;
            switch( checker ) {

                case '\"':
                    quote = checker;
                    break;

                case '\'':
                    quote = checker;
                    break;

                case '(':
                    parenNest++;
                    break;

                case ')':
                    if( --parenNest <= 0 ) {
                        return begin;
                    }
                    break;
            }
        }

        return origin;
    }

    /**
     * Counts comma-separated operands from offset up to a ';' or the end; empty items between
     * commas are skipped, so A,,B ;x counts 2.
     */
    static final int countOperands(final String operands, int offset) {
        int begin;
        int length = operands.length();
        int count = 0;

        while( (offset) < length ) {
            begin = skipChars(operands, offset, length, " \t,");
            offset = scanToChar(operands, begin, length, ",;");

            if( begin == offset ) {
                break;
            }

            count++;
        }
        return count;
    }

    /**
     * Trims trailing blanks and tabs only; callers skip the leading ones with skipChars. Example:
     * "LD A  " from 0 to 6 gives "LD A".
     */
    static final String trimmedSubstring(final String source, final int begin, int end) {
        int last;

        for( last = end-1; last > 0; last-- ) {
            char checker = source.charAt(last);

            if( checker != ' ' && checker != '\t' ) {
                break;
            }
        }

        return source.substring(begin, last+1);
    }
}
