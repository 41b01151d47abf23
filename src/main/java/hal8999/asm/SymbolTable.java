/*
 * Keeps an assembler's symbols, user-defined functions and label scopes, and evaluates formulas
 * that refer to them. Symbols live in parallel arrays filled from index 0 without gaps; each value
 * holds 16 bits plus a 0x10000 flag that marks labels and the location counter "$". parseFormula
 * turns a formula into operand values and operator codes on the intstk and strstk stacks,
 * expanding function calls recursively in the slots above its own. evaluateLevel then reduces
 * those tokens by precedence into one result slot. Name expansion for local ".name" labels and the
 * '#' scope placeholder reads currentLabel, level and scopeId; add, getSymbolValue with isLabel
 * true, enterScope and exitScope change that state, so calls must follow the source order. init
 * resets this per-pass state but keeps the names, while clear also drops symbols and functions.
 */
package hal8999.asm;

import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

final class SymbolTable {
	// operator tokens and their codes; the high word of a code is its precedence level
	private static final String[] OPERATORS = new String[] {
		"==", "!=", ")", "(", "~", "!", "*", "/", "%"
		, "+", "-", "<<", ">>", "<=", "<", ">=", ">"
		, "&&", "||", "&", "^", "|", "?", ":"
	};
	/**
	 * Paired by index with OPERATORS. The high word is the level used by evaluateLevel: 1
	 * parentheses, 2 unary, 3 * / %, 4 + -, 5 shifts, 6 relational, 7 equality, 8 &, 9 ^, 10 |, 11
	 * &&, 12 ||, 13 ?:. The low word tells apart the operators of one level. Every code is at
	 * least 0x10000, above any literal or symbol value, and that is how operators are told from
	 * operands. parseFormula takes the first entry that prefixes the input, so "<<" and "<=" must
	 * stay before "<", "&&" before "&" and "!=" before "!".
	 */
	private static final int[] OPERATOR_CODES = new int[] {
		458752, 458753, 65536, 65537, 131072, 131073, 196608,
        196609, 196610, 262144, 262145, 327680, 327681, 393216,
        393217, 393218, 393219, 720896, 786432, 524288, 589824,
        655360, 851968, 851969
	};
	/**
	 * Filled from index 0 without gaps and emptied only by clear, so every lookup stops at the
	 * first null. Slot 0 always holds "$".
	 */
	private String symbolNames[];
	/**
	 * The low 16 bits are the value, and bit 16 (0x10000) marks a label or the location counter.
	 * For example, a label at 0x0123 is stored as 0x10123, while a constant 0x0123 is stored
	 * unflagged. The flag decides whether resolveSymbol makes the value relative and whether
	 * writeSymbols appends ':'.
	 */
	private int value[];
	/**
	 * Set when a symbol is first stored or read through getSymbolValue. init clears it, so
	 * isSymbolDefined reports false for names not read again since then.
	 */
	private boolean symbolValid[];
	/**
	 * Filled from index 0 like symbolNames; the first null ends every search.
	 */
	private MacroBody functions[];
	/**
	 * Scratch space for call arguments in expandFunction, with 16 entries.
	 */
	private String argBuffer[];
	private int pc;
    private String currentLabel;
    /**
     * Nesting depth of enterScope calls; while it is above zero, a '#' in a name gets scopeId
     * inserted after it.
     */
    private int level;
    private int scopeId = -1;
    /**
     * Ids are handed out in increasing order and not reused until init, so each scope gets its own
     * set of names.
     */
    private int nextScopeId = 0;
    /**
     * Saves the enclosing scopeId for each level so exitScope can restore it.
     */
    private int scopeStack[];
    /**
     * Parallel evaluation stacks: a slot holds a string when its strstk entry is non-null,
     * otherwise the number or operator code in the same intstk slot.
     */
    private String strstk[];
    private int intstk[];

	/**
	 * Rejects names that parseFormula could not read back as one symbol. s must be non-empty,
	 * since charAt(0) is read first.
	 */
	static boolean isInvalidName(String s) {
    	int i = 0;
    	int j = s.length();
    	if("0123456789".indexOf(s.charAt(0)) >= 0) {
    		return true;
    	}
    	// A sigil followed by a digit of its radix would be read as a number literal: "$A0" as
    	// hex, "@7" as octal, "%10" as binary. The sigil alone, such as "$", stays valid.
    	if(j > 1) {
        	char second = s.charAt(1);
    		switch(s.charAt(0)) {
    		case 64: // '@'
    			if("01234567".indexOf(second) >= 0) {
    				return true;
    			}
    			break;

    		case 37: // '%'
    			if("01".indexOf(second) >= 0) {
    				return true;
    			}
    			break;

    		case 36: // '$'
    			if("0123456789ABCDEFabcdef".indexOf(second) >= 0) {
    				return true;
    			}
    			break;
    		}
    	}
        // Any operator or parenthesis character would end the token in parseFormula and split the
        // name.
        while(i < s.length()) {
        	if("()~!*/%+-&^|<>=?:".indexOf(s.charAt(i)) != -1) {
        		return true;
        	}
        	i++;
        }
        return false;
    }

	/**
	 * The default capacity is 0x10000 symbols and 256 functions.
	 */
	SymbolTable() {
		this(0x10000);
	}

	/**
	 * Capacity is capped at 0x10000 symbols. Slot 0 is reserved for "$", whose value setLocation
	 * keeps equal to the location counter.
	 */
	SymbolTable(int def_max) {
		if(def_max > 0x10000) {
			def_max = 0x10000;
		}
		symbolNames = new String[def_max];
		value = new int[def_max];
		symbolValid = new boolean[def_max];
    	symbolNames[0] = "$";
    	setLocation(0);
    	// Function capacity is the symbol capacity divided by 256, with a floor of 16. The default
    	// 0x10000 gives 256, while 1000 gives 3 and is raised to 16.
    	if((def_max = def_max >>> 8) < 16) {
    		def_max = 16;
    	}
		functions = new MacroBody[def_max];
    	argBuffer = new String[16];
    	scopeStack = new int[256];
    	strstk = new String[100];
    	intstk = new int[100];
	}

	/**
	 * Forgets every symbol except "$" and every function, then resets the per-pass state through
	 * init.
	 */
	final void clear() {
    	Arrays.fill(symbolNames, null);
    	symbolNames[0] = "$";
    	Arrays.fill(symbolValid, false);
    	symbolValid[0] = true;
    	Arrays.fill(functions, null);
    	init();
	}

	/**
	 * Keeps names, values and functions but marks every symbol except "$" as unseen. It also
	 * restarts the location, the current label and scope numbering, so scope ids repeat from 0 in
	 * the same order on a new pass.
	 */
	final void init() {
    	Arrays.fill(symbolValid, false);
    	symbolValid[0] = true;
    	setLocation(0);
    	currentLabel = null;
    	level = 0;
    	scopeId = -1;
    	nextScopeId = 0;
	}

	/**
	 * Keeps only the low 16 bits and stores them flagged in slot 0. For example, 0x20010 sets pc
	 * to 0x0010 and returns 0x10010.
	 */
	final int setLocation(int loc) {
		return value[0] = (pc = loc & 0xffff) | 0x10000;
	}

	final int getLocation() {
		return pc;
	}

	// expands local labels (".name") and, inside a scope, the '#' placeholder
	private String resolveLabel(String s, boolean isLabel) {
    	int i;
    	// A name with no '.' becomes the new current label when it is being defined as a label.
    	if((i = s.indexOf('.')) < 0) {
    		if(isLabel) {
    			currentLabel = s;
    		}
    	} else if(i == 0) {
    		// A leading '.' makes a local name: with current label "LOOP", ".1" becomes "LOOP.1".
    		// Without a current label the name is kept as it is.
    		if(currentLabel != null) {
    			s = currentLabel + s;
    		}
    	} else if(isLabel) {
    		// Defining "MAIN.X" makes "MAIN" the current label, so a later ".Y" resolves to
    		// "MAIN.Y".
    		currentLabel = s.substring(0, i);
    	}
    	// Inside a scope, the hex text of scopeId from AppUtil.toHexBytes is inserted right after
    	// the first '#', so "L#" names a different symbol in each scope. At level 0 the '#' is
    	// left alone.
    	if(level > 0) {
    		if((i = s.indexOf('#')) >= 0) {
    			s = s.substring(0, i + 1) + AppUtil.toHexBytes(scopeId, 2) + s.substring(i + 1);
    		}
    	}
    	return s;
	}

	/**
	 * Pushes the enclosing id, then gives the new scope the next unused id and returns it. The
	 * stack holds 256 levels, and ids above 0xffff are rejected.
	 */
	final int enterScope() throws AppException {
		scopeStack[level] = scopeId;
		level++;
		scopeId = nextScopeId++;
		if(scopeId > 0xffff) {
			throw new AppException("Too Many Symbols");
		} else {
			return scopeId;
		}
	}

	/**
	 * Must pair with an earlier enterScope call, whose saved id it restores.
	 */
	final void exitScope() {
		level--;
		scopeId = scopeStack[level];
	}

	/**
	 * Defines name as the value of expression: with a trailing colon it is flagged like a label,
	 * without one it is a constant. Redefining with the same value and flag is accepted quietly,
	 * so the same definition can be repeated; any difference raises "Redefined Symbol".
	 */
	final int defineSymbol(String name, String expression) throws AppException {
		boolean constant = true;
    	if(name.endsWith(":")) {
    		name = Assembler.stripTrailingColons(name);
    		constant = false;
    	}
    	if(isInvalidName(name)) {
    		throw new AppException("Invalid Symbol Name");
    	}
    	name = resolveLabel(name, false);
    	// Origin -1 makes every label in the expression absolute, and only the low 16 bits are
    	// kept.
    	int i = evaluateFormula(expression, -1, 0xffff);
    	int j = 0;
    	do {
    		if(j >= symbolNames.length) {
    			break;
    		}
        	if(symbolNames[j] == null) {
        		symbolNames[j] = name;
        		symbolValid[j] = true;
        		value[j] = i | (constant ? 0 : 0x10000);
        		break;
        	}
        	if(name.equals(symbolNames[j])) {
        		// Both the value and the flag must match. For example, "N" = 5 followed by "N:" =
        		// 5 fails, since 0x10005 differs from 5.
        		if((i | (constant ? 0 : 0x10000)) == value[j])
        		{
        			break;
        		} else {
        			throw new AppException("Redefined Symbol");
        		}
        	}
        	j++;
    	} while(true);
    	// j reaches the array length only when every slot is taken and no entry matched.
    	if(j >= symbolNames.length) {
    		throw new AppException("Too Many Symbols");
    	} else {
    		return i;
    	}
	}

	/**
	 * Defines s as a label at the current location counter. Trailing colons are dropped and local
	 * and '#' names are expanded. Unless s starts with '.', its part before any '.' becomes the
	 * current label. Unlike defineSymbol, any existing entry with that name fails, even with the
	 * same value. Returns pc.
	 */
	final int add(String s) throws AppException {
    	s = Assembler.stripTrailingColons(s);
    	if(isInvalidName(s)) {
    		throw new AppException("Invalid Symbol Name");
    	}
    	s = resolveLabel(s, true);
    	int i = 0;
    	do {
    		if(i >= symbolNames.length) {
    			break;
    		}
    		if(symbolNames[i] == null) {
    			symbolNames[i] = s;
    			symbolValid[i] = true;
    			// Labels always carry the 0x10000 flag on top of pc.
    			value[i] = pc | 0x10000;
    			break;
    		}
    		if(s.equals(symbolNames[i])) {
    			throw new AppException("Redefined Symbol");
    		}
    		i++;
    	} while(true);
    	if(i >= symbolNames.length) {
    		throw new AppException("Too Many Symbols");
    	} else {
    		return pc;
    	}
	}

	/**
	 * Returns the 16-bit value of s without the label flag and marks the entry as seen. With
	 * isLabel true, s also updates the current label as in add. Throws "Undefined Symbol" when no
	 * entry matches.
	 */
	final int getSymbolValue(String s, boolean isLabel) throws AppException {
    	s = Assembler.stripTrailingColons(s);
    	s = resolveLabel(s, isLabel);
    	for(int i = 0; i < symbolNames.length; i++) {
    		if(symbolNames[i] == null) {
    			break;
    		}
    		if(symbolNames[i].equals(s)) {
    			symbolValid[i] = true;
    			return value[i] & 0xffff;
    		}
    	}

    	throw new AppException("Undefined Symbol");
	}

	/**
	 * Answers from symbolValid, so a name kept across init counts as undefined until
	 * getSymbolValue reads it again. The current label is not changed.
	 */
	final boolean isSymbolDefined(String s) {
    	s = Assembler.stripTrailingColons(s);
    	s = resolveLabel(s, false);
   		for(int i = 0; i < symbolNames.length; i++) {
   			if(symbolNames[i] == null) {
   				break;
   			}
   			if(symbolNames[i].equals(s)) {
   				return symbolValid[i];
   			}
   		}

   		return false;
	}

	// looks up a symbol; labels are returned relative to origin when origin is positive
	private int resolveSymbol(String s, int origin) throws AppException {
    	// Name expansion works like resolveLabel with isLabel false, but the current label and
    	// symbolValid are left untouched.
    	if(currentLabel != null && s.startsWith(".")) {
    		s = currentLabel + s;
    	}
    	if(level > 0) {
    		int i;
    		if((i = s.indexOf('#')) >= 0) {
    			s = s.substring(0, i + 1) + AppUtil.toHexBytes(scopeId, 2) + s.substring(i + 1);
    		}
    	}
    	for(int j = 0; j < symbolNames.length; j++) {
    		if(symbolNames[j] == null) {
    			break;
    		}
    		if(symbolNames[j].equals(s)) {
    			// Origin -1 asks for absolute values.
    			if(origin == -1) {
    				return value[j] & 0xffff;
    			}
    			// With a positive origin, flagged entries become offsets from it, wrapped to 16
    			// bits. With origin 0x0100, a label at 0x0105 gives 5 and one at 0x00F0 gives
    			// 0xFFF0. Constants, and every entry under origin 0, stay absolute.
    			if(value[j] > 0xffff && origin > 0) {
    				return (value[j] & 0xffff) - origin & 0xffff;
    			}
    			return value[j] & 0xffff;
    		}
    	}

    	throw new AppException("Undefined Symbol");
	}

	/**
	 * Writes one line per symbol in table order, and a null writer writes nothing. Labels get ':'
	 * after the name, and tabs pad the name to column 24. The value follows as '0', the text from
	 * AppUtil.toHexBytes, then 'H'.
	 */
	final void writeSymbols(BufferedWriter output) throws IOException {
    	if(output == null) {
    		return;
    	}
    	int i = 0;
    	do {
    		if(i >= symbolNames.length) {
    			break;
    		}
    		int j;
    		if(symbolNames[i] == null) {
    			break;
    		}
    		if(value[i] > 0xffff) {
    			output.write(symbolNames[i] + ":");
    			// The tab count assumes 8-column stops, plus one more tab in the value string.
    			// "START:" is 6 wide, so (24 - 5 - 2) / 8 = 2 tabs reach column 16 and the extra
    			// tab reaches column 24. Names 16 or more columns wide, colon included, get only
    			// the extra tab.
    			j = (24 - symbolNames[i].length() - 2) / 8;
    		} else {
    			output.write(symbolNames[i]);
    			j = (24 - symbolNames[i].length() - 1) / 8;
    		}
    		for(int k = 0; k < j; k++) {
    			output.write("\t");
    		}

    		output.write("\t0" + AppUtil.toHexBytes(value[i], 2) + "H\n");
    		i++;
    	} while(true);
	}

	final void flushSymbols(BufferedWriter output)
	{
	}

	/**
	 * Defines every tab-separated entry of a symbol file through defineSymbol, so clashes with
	 * existing symbols follow its rules. An entry is four hex digits, one separator character that
	 * is skipped, then the name; a trailing ':' on the name marks a label. Empty lines are
	 * skipped.
	 */
	final void loadSymbols(File symbolFile) throws AppException {
    	String inputStr = "";
    	String encoding = "Windows-31J";
    	int lineCount = 0;
    	try (BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(symbolFile), encoding))) {
    		StringTokenizer tokenizer;
    		String token;
    		while((inputStr = input.readLine()) != null) {
        		lineCount++;
    			if(inputStr.length() == 0) {
    				continue;
    			}
    			tokenizer = new StringTokenizer(inputStr, "\t");
    			while(tokenizer.hasMoreTokens()) {
    				token = tokenizer.nextToken();
    				// each entry is a four digit hex value, a separator and the symbol name
    				defineSymbol(token.substring(5), "0x" + token.substring(0, 4));
    			}
    		}
    	} catch(IOException e) {
    		// Both kinds of failure are rethrown with the 1-based number and text of the line
    		// being read.
    		throw new AppException("Asm2Obj", e, "Line(" + lineCount + ") : " + inputStr );
    	} catch(AppException e) {
    		throw new AppException("Asm2Obj", e, "Error : " + e.getMessage() + "\nLine(" + lineCount + ") : " + inputStr);
    	}
	}

	/**
	 * Registers a function. parts holds the parameter names followed by one last element that is
	 * not checked, so the parameter count is parts.length - 1, at most 15. The same name may be
	 * defined again with another parameter count; MacroBody.match decides what counts as a repeat.
	 */
	final void defineFunction(String name, String parts[]) throws AppException {
    	if(name.startsWith(".")) {
    		throw new AppException("Invalid Function");
    	}
    	if(isInvalidName(name)) {
    		throw new AppException("Invalid Function");
    	}
		int i;
		int j;
		if(parts.length == 0) {
    		throw new AppException("Syntax Error");
    	}
    	if(parts.length > 16) {
    		throw new AppException("Too Many Parameters");
    	}
    	j = parts.length - 1;
    	// {"a", "b", "a+b"} gives two parameters, "a" and "b".
    	for(i = 0; i < j; i++) {
    		if(isInvalidName(parts[i])) {
    			throw new AppException("Invalid Parameter");
    		}
    		// Each pair of parameters is compared once, so a repeat anywhere in the list is
    		// caught.
    		for(int k = i + 1; k < j; k++) {
    			if(parts[k].equals(parts[i])) {
    				throw new AppException("Duplicate Parameter");
    			}
    		}
    	}
    	// Existing entries are checked for a clash up to the first free slot, which then takes the
    	// new function.
    	for(i = 0; i < functions.length; i++) {
    		if(functions[i] == null) {
    			functions[i] = new MacroBody(name, parts);
    			return;
    		}
    		if(functions[i].match(name, parts.length - 1)) {
    			throw new AppException("Redefined Function");
    		}
    	}
    	throw new AppException("Too Many Functions");
	}

	/**
	 * Evaluates like evaluateFormula but returns 0x1000000 when a symbol is undefined. That value
	 * lies above any 16-bit result, so callers can tell the case apart. Other failures are
	 * rethrown.
	 */
	final int evaluateOrDefault(String formula, int origin) {
    	try {
    		return evaluateFormula(formula, origin, 0xffff);
    	} catch(Throwable e) {
    		if(e instanceof AppException && e.getMessage() == "Undefined Symbol") {
    			return 0x1000000;
    		}
    		throw sneakyThrow(e);
    	}
	}

	/**
	 * Parses s into stack slot 0 and returns its number ANDed with mask; a string result raises
	 * "Type Mismatch". Origin -1 yields absolute labels, while a positive origin makes labels
	 * offsets from it, as in resolveSymbol. Checked AppExceptions leave through sneakyThrow even
	 * though the method does not declare them.
	 */
	final int evaluateFormula(String s, int origin, int mask) {
		try {
			parseFormula(s, 0, origin);
	    	if(strstk[0] != null) {
	    		throw new AppException("Type Mismatch");
	    	} else {
	    		return intstk[0] & mask;
	    	}
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	final String getString(String param) throws AppException {
		return evaluateString(param, false);
	}

	/**
	 * Evaluates s with absolute labels and expects a string result. A number is accepted only when
	 * allow_non_string is true; it becomes a one-character string from its low byte, so 0x141
	 * gives "A". An empty string raises "Null String".
	 */
	final String evaluateString(String s, boolean allow_non_string) throws AppException {
    	parseFormula(s, 0, -1);
    	if(strstk[0] == null) {
			if(allow_non_string) {
				return (new StringBuilder()).append((char)(intstk[0] & 0xff)).toString();
			} else {
				throw new AppException("Type Mismatch");
			}
    	}
		if(strstk[0].length() == 0) {
    		throw new AppException("Null String");
		} else {
			return strstk[0];
		}
	}

	// expands a user function call "name(args)"; returns nameEnd when the text is no known call
	private int expandFunction(String s, int nameStart, int nameEnd, int base,
			int origin) throws AppException {
		// Applies only when the text after nameEnd is a parenthesized argument list and a function
		// with that name and argument count exists. It evaluates each argument, substitutes the
		// results into the body through MacroBody.expand, evaluates that text into slot base and
		// returns the index after ')'. base must be the caller's next free slot, so the nested
		// parses write only above the tokens already pushed.
		int length = s.length();
		if(nameEnd == length) {
			return nameEnd;
		}
		// Blanks, tabs and commas between the name and '(' are skipped.
		int open = Assembler.skipChars(s, nameEnd, length, " \t,");
		if(s.charAt(open) != '(') {
			return nameEnd;
		}
		int close;
		// A result of open from Assembler.skipExpression means no usable expression follows.
		// Otherwise, the character before the returned index must be ')' for this to be a call.
		if((close = Assembler.skipExpression(s, open + 1, length)) == open) {
			return nameEnd;
		}
		if(s.charAt(close - 1) != ')') {
			return nameEnd;
		}
		String name = Assembler.trimmedSubstring(s, nameStart, nameEnd);
		int pos = open + 1;
		// close now points at the ')', so argument scanning stops before it.
		close--;
		int argCount = 0;
		while(pos < close)
		{
			int argStart = Assembler.skipChars(s, pos, close, " \t,");
			// Each argument ends at ',' or ';', and an empty argument ends the list.
			if((pos = Assembler.scanToChar(s, argStart, close, ",;")) == argStart) {
				break;
			}
			argBuffer[argCount++] = Assembler.trimmedSubstring(s, argStart, pos);
		}

		MacroBody function = null;
		// Functions are matched on name and argument count, so "f(1)" and "f(1,2)" can call
		// different functions. With no match, parseFormula falls back to a symbol lookup of the
		// name.
		for(int l = 0; l < functions.length && functions[l] != null; l++) {
			if(functions[l].match(name, argCount)) {
				function = functions[l];
				break;
			}
		}
		if(function == null) {
			return nameEnd;
		}
		// a call in an argument fills argBuffer with its own arguments
		String args[] = Arrays.copyOf(argBuffer, argCount);
		String values[] = new String[argCount];
		for(int n = 0; n < values.length; n++)
		{
			// Each argument is evaluated into slot base and written back as formula text, numbers
			// in decimal.
			parseFormula(args[n], base, origin);
			if(strstk[base] == null) {
				values[n] = (new StringBuilder()).append(intstk[base]).toString();
			} else if(strstk[base].length() == 1) {
				char c = strstk[base].charAt(0);
				// parseFormula reads a three-character literal as a number, so a one-character
				// string is written as (""&code) instead. The '&' then concatenates the code back
				// onto the empty string; for example, "AB" would stay quoted, while a string "A"
				// becomes (""&65).
				values[n] = (new StringBuilder()).append("(\"\"&").append(c & 0xff).append(")").toString();
			} else {
				values[n] = (new StringBuilder()).append("\"").append(strstk[base]).append("\"").toString();
			}
		}

		// The expanded body is evaluated with the same base, so its result replaces the arguments'
		// scratch values in slot base.
		parseFormula(function.expand(values), base, origin);
		// pos normally rests on the closing ')', so the caller resumes just after the call.
		return pos + 1;
	}

	// tokenizes a formula onto the stacks above base and evaluates it into slot base
	private void parseFormula(String s, int base, int origin) throws AppException {
    	// Tokens go into slots base + 1 upward, and the final value lands in slot base, leaving
    	// slots below base untouched for an enclosing parse. For example, "1+2*3" pushes 1, '+',
    	// 2, '*', 3 and the end marker, and evaluateLevel leaves 7 in slot base.
    	int top = base + 1;
    	int pos = 0;
    	int length = s.length();
    	scan:
    	while(pos < length) {
    		char c = s.charAt(pos);
    		if(" \t".indexOf(c) != -1) {
    			pos++;
    			continue;
    		}
    		// Operators are tried before operands, in OPERATORS order. A '+' or '-' before an
    		// operand gets the same code as the binary one; evaluateLevel treats it as unary by
    		// its position.
    		for(int op = 0; op < OPERATORS.length; op++) {
	    		if(s.startsWith(OPERATORS[op], pos)) {
	    			intstk[top] = OPERATOR_CODES[op];
	    			strstk[top++] = null;
	    			pos += OPERATORS[op].length();
	    			continue scan;
    			}
    		}
    		int start = pos;
   			// The operand runs up to the next operator character or blank, as found by
   			// Assembler.scanToChar. An empty run raises "Invalid Formula".
   			if((pos = Assembler.scanToChar(s, start, length, "()~!*/%+-&^|<>=?: \t")) == start) {
   				throw new AppException("Invalid Formula");
   			}
   			// "X'1F'" becomes "0X1F" and so 31. At least one digit must sit between the quotes.
   			if(pos - start > 3 && (s.charAt(start) == 88 || s.charAt(start) == 120) && s.charAt(start + 1) == 39 && s.charAt(pos - 1) == 39) {
    			// X'..' hexadecimal literal
    			intstk[top] = parseNumber((new StringBuilder()).append("0X").append(s.substring(start + 2, pos - 1).
    					toUpperCase()).toString());
    			strstk[top++] = null;
   			} else if(Assembler.checkStringLiteral(s, start, pos)) {
   				// A literal with exactly one character between its delimiters is pushed as that
   				// character's code, so 'A' gives 65. Literals of any other length stay strings,
   				// the empty one included.
   				if(pos - start == 3) {
   					intstk[top] = s.charAt(start + 1) & 0xff;
   					strstk[top++] = null;
   				} else {
   					intstk[top] = 0;
   					strstk[top++] = s.substring(start + 1, pos - 1);
   				}
    		} else if(top > base + 1 && intstk[top - 1] == 0x30002 && (top == base + 2 || intstk[top - 2] > 0x10000) && "01".indexOf(c) >= 0) {
    			// a '%' where an operand is expected starts a binary literal
    			intstk[top - 1] = parseNumber(s.substring(start - 1, pos).toUpperCase());
    		} else if("0123456789".indexOf(c) >= 0) {
    			// Also reached when the '%' test above fails; that test rewrites the pushed '%'
    			// slot in place instead of pushing. "%101" at the start gives 5. In "A %101", the
    			// token before '%' is an operand, and in "(B) %10" it is ')' (0x10000, not above
    			// it), so both stay remainders.
    			intstk[top] = parseNumber(s.substring(start, pos).toUpperCase());
    			strstk[top++] = null;
    		} else if(pos - start > 1 && s.charAt(start) == 36 && "0123456789ABCDEFabcdef".indexOf(s.charAt(start + 1)) >= 0) {
    			intstk[top] = parseNumber(s.substring(start, pos).toUpperCase());
    			strstk[top++] = null;
    		} else if(pos - start > 1 && s.charAt(start) == 64 && "01234567".indexOf(s.charAt(start + 1)) >= 0) {
    			intstk[top] = parseNumber(s.substring(start, pos).toUpperCase());
    			strstk[top++] = null;
    		} else {
    			int end;
    			// A call consumes its whole argument list and leaves its result in slot top, so
    			// only top advances here.
    			if((end = expandFunction(s, start, pos, top, origin)) > pos) {
    				pos = end;
    				top++;
    			} else {
    				// Anything else is a symbol; an unknown name aborts with "Undefined Symbol".
    				intstk[top] = resolveSymbol(s.substring(start, pos), origin);
    				strstk[top++] = null;
    			}
    		}
    	}
    	// end of formula marker
    	intstk[top] = 16711680;
    	// The marker's high word, 0xFF, matches no precedence, so evaluateLevel stops on it. Any
    	// other stopping point means tokens were left over, as in "1 2".
    	if(intstk[evaluateLevel(intstk, strstk, base, base + 1, 13)] != 16711680) {
    		throw new AppException("Invalid Formula");
    	}
	}

	// recursive descent over the token stacks; precedence 1 is an operand, 13 the conditional operator
	private static final int evaluateLevel(int values[], String strings[], int dest, int pos, int precedence) throws AppException {
    	// Level 1 reads one operand, or a parenthesized sub-formula, into dest and returns the
    	// index after it.
    	if(precedence == 1) {
    		int token;
    		// A '(' (odd code) evaluates its inside at level 13 and needs the matching ')' code,
    		// which is one less. A ')' where an operand belongs fails.
    		if(((token = values[pos]) & 0xf0000) == 0x10000) {
    			if((token & 1) == 1) {
    				int next = evaluateLevel(values, strings, dest, pos + 1, 13);
    				if(values[next] == token - 1) {
    					return next + 1;
    				}
    				throw new AppException("Invalid Formula: ')'");
    			}
    			throw new AppException("Invalid Formula: '('");
    		}
    		// An operand is copied into dest together with its string, if any.
    		if(token < 0x10000) {
    			values[dest] = token;
    			strings[dest] = strings[pos];
    			return pos + 1;
    		}
    		throw new AppException("Invalid Formula");
    	}
    	if(precedence == 2) {
    		int token;
    		// A leading '+' or '-' is unary here. The operand after it is evaluated at level 2 as
    		// well, so "--5" is 5.
    		if(((token = values[pos]) & 0xf0000) == 0x40000) {
    			int next = evaluateLevel(values, strings, dest, pos + 1, precedence);
    			if(strings[dest] != null) {
    				throw new AppException("Type Mismatch");
    			}
    			if(token == 0x40001) {
    				values[dest] = -values[dest];
    			}
    			return next;
    		}
    		if(token == 0x20000) {
    			int next = evaluateLevel(values, strings, dest, pos + 1, precedence);
    			if(strings[dest] != null) {
    				throw new AppException("Type Mismatch");
    			}
    			// XOR with all ones is the bitwise complement, so ~0 is -1.
    			values[dest] ^= 0xffffffff;
    			return next;
    		}
    		if(token == 0x20001) {
    			int next = evaluateLevel(values, strings, dest, pos + 1, precedence);
    			if(strings[dest] != null) {
    				throw new AppException("Type Mismatch");
    			}
    			// Logical not uses 255 for true, the same value that comparisons produce.
    			values[dest] = values[dest] == 0 ? 255 : 0;
    			return next;
    		}
    	}
    	// Every level above 2 first evaluates its left operand one level down into dest. It then
    	// saves it in acc and s, because each right operand is evaluated into the same dest slot.
    	int next = evaluateLevel(values, strings, dest, pos, precedence - 1);
    	int acc = values[dest];
    	String s = strings[dest];
    	if(precedence == 13) {
    		int token;
    		// The condition must be a number, and any nonzero value picks the true branch. Both
    		// branches are always evaluated, so an error in the untaken branch still aborts. The
    		// false branch is evaluated last, so its value is already in dest when the condition
    		// is zero.
    		if((token = values[next]) == 0xd0000) {
    			if(s != null) {
    				throw new AppException("Type Mismatch");
    			}
        		int condition = acc;
        		// The true branch is parsed at level 13 as well, so it may hold a nested
        		// conditional; that parse returns at the ':' through the check below.
        		int colon = evaluateLevel(values, strings, dest, next + 1, 13);
        		if(values[colon] != 0xd0001) {
        			throw new AppException("Invalid Formula: ':'");
        		}
        		int trueValue = values[dest];
        		String trueString = strings[dest];
        		// Parsing the false branch at level 13 makes the operator right-associative: "a ?
        		// b : c ? d : e" groups as a ? b : (c ? d : e).
        		int end = evaluateLevel(values, strings, dest, colon + 1, 13);
        		if(trueString == null && strings[dest] == null) {
        			if(condition != 0) {
        				values[dest] = trueValue;
        			}
	    			return end;
	    		}
	    		// With a string in either branch, the result is a string; a number from the chosen
	    		// branch becomes a one-character string from its low byte.
	    		if(condition == 0) {
	    			if(strings[dest] != null) {
	    				return end;
	    			}
	    			strings[dest] = (new StringBuilder()).append((char)(values[dest] & 0xff)).toString();
	    		} else {
	    			strings[dest] = trueString == null ? (new StringBuilder()).append((char)(trueValue & 0xff)).toString() : trueString;
	    		}
	    		return end;
	    	}
	    	// A ':' ends a true branch; returning its index lets the caller check it.
	    	if(token == 0xd0001) {
	    		return next;
	    	}
	    }
	    // a '!' between operands stands for '|'
	    if(values[next] == 0x20001) {
	    	// The rewrite happens in the token array, so higher levels then see an ordinary '|':
	    	// "1 ! 2" gives 1 | 2 = 3.
	    	values[next] = 0xa0000;
	    }
	    int token;
	    // The loop makes operators of one level left-associative: "8-2-1" is (8-2)-1 = 5.
	    while((token = values[next]) >>> 16 == precedence) {
		    next = evaluateLevel(values, strings, dest, next + 1, precedence - 1);
		    // A string on either side changes the meaning of '==', '!=', '+' and '&', and makes
		    // every other binary operator fail with "Type Mismatch".
		    boolean hasString = s != null || strings[dest] != null;
		    switch(token) {
		    // Against a string, a number is compared as the one-character string of its low byte.
		    // The result is always a number, 255 or 0.
		    case 458752: 
			    if(hasString) {
			    	if(s == null) {
		    			acc = strings[dest].equals((new StringBuilder()).append((char)(acc & 0xff)).toString()) ? 255 : 0;
			    	}
			    	else
			    	if(strings[dest] == null) {
			    		acc = (s.equals((new StringBuilder()).append((char)(values[dest] & 0xff)).toString()) ? 255 : 0);
	    			}
	    			else
	    			{
	    				acc = strings[dest].equals(s) ? 255 : 0;
	    			}
		    		s = null;
		    	} else {
		    		acc = acc == values[dest] ? 255 : 0;
		    	}
		    	continue;

	    	case 458753: 
		        if(hasString) {
		    		if(s == null) {
	    				acc = strings[dest].equals((new StringBuilder()).append((char)(acc & 0xff)).toString()) ? 0 : 255;
		    		}
		    		else
		    		if(strings[dest] == null) {
		    			acc = (s.equals((new StringBuilder()).append((char)(values[dest] & 0xff)).toString()) ? 0 : 255);
					}
					else
					{
						acc = strings[dest].equals(s) ? 0 : 255;
					}
		    		s = null;
		    	} else {
		    		acc = acc != values[dest] ? 255 : 0;
		    	}
		    	continue;

	    	case 393218: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc = acc >= values[dest] ? 255 : 0;
				}
		    	continue;

	    	case 393219: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc = acc > values[dest] ? 255 : 0;
				}
		    	continue;

	    	case 393216: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc = acc <= values[dest] ? 255 : 0;
				}
		    	continue;

	    	case 393217: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc = acc < values[dest] ? 255 : 0;
				}
		    	continue;

	    	// With a string on either side, '+' concatenates, turning a number into one character:
	    	// "AB" + 67 gives "ABC". Otherwise it adds.
	    	case 262144: 
		        if(hasString) {
		    		if(s == null)
		    			s = strings[dest] = (new StringBuilder()).append((char)(acc & 0xff)).append(strings[dest]).toString();
		    		else
				    if(strings[dest] == null)
				    	s = strings[dest] = (new StringBuilder()).append(s).append((char)(values[dest] & 0xff)).toString();
					else {
						s = strings[dest] = (new StringBuilder()).append(s).append(strings[dest]).toString();
					}
		    	} else {
		    		acc += values[dest];
		    	}
		    	continue;

	    	case 262145: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc -= values[dest];
				}
		    	continue;

	    	// '&' concatenates strings the same way, which lets (""&65) from expandFunction
	    	// rebuild a one-character string.
	    	case 524288: 
		        if(hasString) {
		    		if(s == null)
		    			s = (new StringBuilder()).append((char)(acc & 0xff)).append(strings[dest]).toString();
		    		else
				    if(strings[dest] == null)
		    			s = (new StringBuilder()).append(s).append((char)(values[dest] & 0xff)).toString();
		    		else
		    			s = (new StringBuilder()).append(s).append(strings[dest]).toString();
		    	} else {
		    		acc &= values[dest];
		    	}
		    	continue;

	    	case 589824: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc ^= values[dest];
				}
		    	continue;

	    	case 655360: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc |= values[dest];
				}
		    	continue;

	    	case 720896: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					// '&&' and '||' give 255 or 0 and always evaluate both sides.
					acc = acc != 0 && values[dest] != 0 ? 255 : 0;
				}
		    	continue;

	    	case 786432: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc = acc == 0 && values[dest] == 0 ? 0 : 255;
				}
		    	continue;

	    	case 327680: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					// Java shifts use only the low five bits of the count, and '>>' keeps the
					// sign.
					acc <<= values[dest];
				}
		    	continue;

	    	case 327681: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc >>= values[dest];
				}
		    	continue;

	    	case 196608: 
		        if(hasString) {
					throw new AppException("Type Mismatch");
				} else {
					acc *= values[dest];
				}
		    	continue;

	    	case 196609: 
	    		if(hasString) {
					throw new AppException("Type Mismatch");
				}
	    		// Division and remainder truncate toward zero; a zero right operand fails before
	    		// any division.
	    		if(values[dest] == 0) {
	    			throw new AppException("Division by Zero");
	    		} else {
	    			acc /= values[dest];
		    	}
		    	continue;

	    	case 196610: 
	    		if(hasString) {
		        	throw new AppException("Type Mismatch");
	    		}
	    		if(values[dest] == 0) {
	    			throw new AppException("Division by Zero");
	    		} else {
	    			acc %= values[dest];
		        }
		        continue;

	    	default:
	    	    throw new AppException("Invalid Formula");
		    }
	    }
    	// '==' and '!=' cleared s, so their result is stored as a number even when strings were
    	// compared.
    	values[dest] = acc;
    	strings[dest] = s;
    	return next;
	}

	// parses a numeric literal with radix prefix or suffix; '_' is a digit separator
	private static final int parseNumber(String code) throws AppException {
    	// code must be upper case, as every caller passes it. A '_' anywhere among the digits is
    	// skipped, so "1_000" is 1000.
    	int length = code.length();
    	char first = code.charAt(0);
    	int i;
    	int radix;
    	String digits;
    	if("0123456789".indexOf(first) >= 0) {
    		// Suffixes and prefixes are tested in this order, so an 'H' suffix wins and "0X" is
    		// checked before a 'B' or 'D' suffix. "0X1B" is hex 27, "0B1H" is hex 177, and "10B"
    		// is binary 2.
    		if(code.endsWith("H")) {
    			i = 0;
    			length--;
    			radix = 16;
    			digits = "_0123456789ABCDEF";
    		} else
    		if(code.startsWith("0X")) {
    			i = 2;
    			radix = 16;
    			digits = "_0123456789ABCDEF";
    		} else
    		if(code.endsWith("O") || code.endsWith("Q")) {
    			i = 0;
    			length--;
    			radix = 8;
    			digits = "_01234567";
    		} else
    		if(code.startsWith("0O")) {
    			i = 2;
    			radix = 8;
    			digits = "_01234567";
    		} else
    		if(code.endsWith("B")) {
    			i = 0;
    			length--;
    			radix = 2;
    			digits = "_01";
    		} else
    		if(code.startsWith("0B")) {
    			i = 2;
    			radix = 2;
    			digits = "_01";
    		} else
    		if(code.endsWith("D")) {
    			i = 0;
    			length--;
    			radix = 10;
    			digits = "_0123456789";
    		} else {
    			i = 0;
    			radix = 10;
    			digits = "_0123456789";
    		}
    	} else
    	if(first == '$') {
    		i = 1;
    		radix = 16;
    		digits = "_0123456789ABCDEF";
    	} else
    	if(first == '@') {
    		i = 1;
    		radix = 8;
    		digits = "_01234567";
    	} else
    	if(first == '%') {
    		i = 1;
    		radix = 2;
    		digits = "_01";
    	} else {
    		throw new AppException("Bad Number Format");
    	}
    	int result = 0;
    	// Each digit's value is its index in digits minus one, and index 0 is the '_' separator. A
    	// character outside the set, such as a digit too large for the radix, raises "Bad Number
    	// Format". A prefix with no digits, such as "0X", gives 0.
    	for(; i < length; i++) {
    		int digit;
    		if((digit = digits.indexOf(code.charAt(i))) == -1) {
    			throw new AppException("Bad Number Format");
    		}
    		if(digit != 0) {
    			result = result * radix + (digit - 1);
    		}
    	}
    	// Long numbers wrap in int arithmetic, but the low 16 bits stay exact, so "$12345" gives
    	// 0x2345.
    	return result & 0xffff;
	}

	/**
	 * True when code reads as a number from 128 to 255, such as "$80" or "0FFH". Text that is not
	 * a number keeps the starting value 127 and gives false, as does "$100" (256).
	 */
	static final boolean isHighByteLiteral(String code) {
		int n = 127;
    	try {
    		n = parseNumber(code.toUpperCase());
    	} catch(AppException e) {
    		// not a number: treated as an ordinary value
    	}
    	if(n < 128 || n > 255) {
    		return false;
    	} else {
    		return true;
    	}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At each call, T is inferred as RuntimeException, and the cast is erased, so the original
		// checked exception propagates unchanged. The return type lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}
}
