/*
 * Checked exception whose message is built once in the constructor, by an AppUtil formatting
 * helper chosen by which of source, message, cause, detail and file are given. A cause only
 * contributes text: it is never passed to super, so getCause returns null.
 */
package hal8999.editor;

import java.io.File;

public final class AppException extends Exception {
	public AppException(Exception cause, File file) { super(AppUtil.formatExceptionFileDetail(cause, file)); }
	/**
	 * The message is used exactly as given, with no formatting helper.
	 */
	public AppException(String message) { super(message); }
	public AppException(String source, Exception cause) { super(AppUtil.formatException(0, source, cause)); }
	public AppException(String source, Exception cause, File file) { super(AppUtil.formatExceptionFile(0, source, cause, file)); }
	public AppException(String source, Exception cause, String detail) { super(AppUtil.formatExceptionMessage(0, source, cause, detail)); }
	public AppException(String source, String message) { super(AppUtil.formatSimpleMessage(0, source, message)); }
	public AppException(String source, String message, File file) { super(AppUtil.formatFileMessage(0, source, message, file)); }
	public AppException(String source, String message, String detail) { super(AppUtil.formatMessage(0, source, message, detail)); }
	/**
	 * Unlike the overloads above that pass a leading 0, this helper takes no such argument.
	 */
	public AppException(String source, String message, String detail, File file) { super(AppUtil.formatFileMessageDetail(source, message, detail, file)); }
}
