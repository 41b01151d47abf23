/*
 * Keeps one status line at the bottom of the console while other output is written above it.
 * Before writing, each method erases a shown status with a carriage return, spaces and another
 * carriage return, or ends a partial line, though print and println leave a partial line open.
 * Line-writing methods then reprint buffer.
 */
package hal8999.editor;

public final class ConsoleOutput {
	/**
	 * -3 at a fresh line, -2 after text without a line end, -1 while the status line shows.
	 */
	private static int lineState = -3;
	/**
	 * Type of the stored status; a non-status call of the same type clears buffer.
	 */
	private static int status = -1;
	private static String buffer = null;

	static void print(String s) {
		if (lineState > -2) {
			System.out.print(lineState == -1
					? "\r                                                                               \r"
					: "\n");
		}

		System.out.print(s);

		lineState = s.endsWith("\n")
				|| s.endsWith("\r")
				? -3
				: -2;
	}

	static void println(String s) {
		if (lineState > -2) {
			System.out.print(lineState == -1
					? "\r                                                                               \r"
					: "\n");
		}
		System.out.println(s);
		if (buffer == null) {
			lineState = -3;
		} else {
			System.out.print(buffer);
			lineState = -1;
		}
	}

	static void printLineStatus(String s) {
		if (lineState > -3) {
			System.out.print(lineState == -1
					? "\r                                                                               \r"
					: "\n");
		}
		System.out.println(s);
		if (buffer == null) {
			lineState = -3;
		} else {
			System.out.print(buffer);
			lineState = -1;
		}
	}

	static void printLineBuffered(String s) {
		if (lineState > -3) {
			System.out.print(lineState == -1
					? "\r                                                                               \r"
					: "\n");
		}
		System.out.println(s);
		if (buffer == null) {
			lineState = -3;
		} else {
			System.out.print(buffer);
			lineState = -1;
		}
	}

	static void printLineFlushed(String s) {
		if (lineState > -3) {
			System.out.print(lineState == -1
					? "\r                                                                               \r"
					: "\n");
		}
		System.out.println(s);
		if (buffer == null) {
			lineState = -3;
		} else {
			System.out.print(buffer);
			lineState = -1;
		}
	}

	/**
	 * lineState ends at -1 even for non-status text, so the next output erases it.
	 */
	static void setStatusBuffer(int type, String s, boolean is_status) {
		if (lineState > -3) {
			System.out.print(lineState == -1
					? "\r                                                                               \r"
					: "\n");
		}
		System.out.print(s);
		if (is_status) {
			status = type;
			buffer = s;
		} else {
			if (type == status) {
				status = -1;
				buffer = null;
			}
		}
		lineState = -1;
	}
}
