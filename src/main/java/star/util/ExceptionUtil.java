package star.util;

import com.google.common.base.Throwables;

public class ExceptionUtil {

	/**
	 * The exception with its stack trace, as text for a log line.
	 */
	public static String getMessage(Exception e) {
		return Throwables.getStackTraceAsString(e);
	}
}
