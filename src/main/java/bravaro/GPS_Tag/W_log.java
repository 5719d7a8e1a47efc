/*
 * Debug logger that, only while W_main.debug_mode is set, writes each message to logcat and
 * appends it, with a timestamp, to a text file on external storage. getLocation tags every line
 * with the class, method and line of the code that called into this class.
 */
package bravaro.GPS_Tag;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class W_log {

	/**
	 * The output starts with the time zone offset, and the location tag follows the timestamp with
	 * no separator.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"Z dd/MM/yyyy HH:mm:ss:SSS");

	public static void d(Throwable e) {
		if (W_main.debug_mode) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();
			printWriter.close();
			d("Expr by W_log Trowable ", stacktrace);
		}
	}

	public static void d(String msg) {
		if (W_main.debug_mode) {
			Log.d(getLocation(), msg);
			WriteToLog(formatter.format(new Date(System.currentTimeMillis()))
					+ getLocation() + msg);
		}
	}

	public static void d(String msg, String msg2) {
		if (W_main.debug_mode) {
			Log.d(getLocation(), msg + " " + msg2);
			WriteToLog(formatter.format(new Date(System.currentTimeMillis()))
					+ getLocation() + msg + " " + msg2);
		}
	}

	public static void WriteToLog(String line) {
		try {
			File saveDir = new File("/sdcard/.GPS Tag/logs");

			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
			File fil = new File("/sdcard/.GPS Tag/logs/log.txt");

			if (fil.exists()) {
				fil.createNewFile();
			}
			// The file is opened in append mode, so earlier lines are kept, and each line ends
			// with CRLF.
			FileWriter sw = new FileWriter(fil, true);
			sw.write(line + "\r\n");
			sw.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Only to logcat: logging this through d would write to the failing file again.
			Log.d(getLocation(), "Cannot write the log file", e);
		}
	}

	// Returns "[Class:method:line]: " of the first caller outside this class
	private static String getLocation() {
		final String className = W_log.class.getName();
		final StackTraceElement[] traces = Thread.currentThread()
				.getStackTrace();
		boolean found = false;

		// Frames before the first W_log frame come from the stack capture itself; after it, the
		// first frame of another class is the caller.
		for (int i = 0; i < traces.length; i++) {
			StackTraceElement trace = traces[i];

			try {
				if (found) {
					// startsWith also skips inner classes of W_log, whose names begin with W_log's
					// name followed by $.
					if (!trace.getClassName().startsWith(className)) {
						Class<?> clazz = Class.forName(trace.getClassName());
						return "[" + getClassName(clazz) + ":"
								+ trace.getMethodName() + ":"
								+ trace.getLineNumber() + "]: ";
					}
				} else if (trace.getClassName().startsWith(className)) {
					found = true;
					continue;
				}
			} catch (ClassNotFoundException e) {
				d(e);
			}
		}

		return "[]: ";
	}

	private static String getClassName(Class<?> clazz) {
		if (clazz != null) {
			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			}
			// Anonymous classes have an empty simple name, so the nearest named enclosing class is
			// used: an anonymous listener inside W_camera reports W_camera.
			return getClassName(clazz.getEnclosingClass());
		}

		return "";
	}
}
