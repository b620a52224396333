package com.wm.distman.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The installer's debug log.
 * <P>
 * Every message goes to the log file once one is set (setDebugLogFile, or the
 * writer the installer core hands over). Messages logged before that are kept
 * in memory and written out when the file is set or updateLogs is called.
 * Messages whose severity is at or under the debug level are also printed
 * to System.out.
 * <P>
 * Severities are those of BuildModuleDeployer.DebugLog (10 critical .. 19 internal).
 * Calls with an old style level (0..9) are mapped onto them.
 */
public class DebugLog {

	public static final int SEVERITY_NONE = -1;
	public static final int SEVERITY_CRITICAL = 10;
	public static final int SEVERITY_ALERT = 11;
	public static final int SEVERITY_ERROR = 12;
	public static final int SEVERITY_WARNING = 13;
	public static final int SEVERITY_NOTICE = 14;
	public static final int SEVERITY_INFO = 15;
	public static final int SEVERITY_DEBUG = 16;
	public static final int SEVERITY_RESERVE1 = 17;
	public static final int SEVERITY_RESERVE2 = 18;
	public static final int SEVERITY_INTERNAL = 19;
	public static final int DEFAULT_SEVERITY = SEVERITY_INFO;

	private static final String[] SEVERITY_NAMES = {
		"critical", "alert", "error", "warning", "notice",
		"info", "debug", "reserve1", "reserve2", "internal" };

	/** at most this many characters are kept while no log file is set */
	private static final int MAX_PENDING_CHARS = 4 * 1024 * 1024;

	private static final String LS = System.getProperty("line.separator", "\n");

	private static int debugLevel = DEFAULT_SEVERITY;

	private static File debugLogFile = null;
	private static Writer logWriter = null;
	private static boolean ownWriter = false;		// the writer was opened here (and is closed here)
	private static boolean logAtLineStart = true;

	private static StringBuilder pending = new StringBuilder();
	private static boolean pendingOverflow = false;

	private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private DebugLog() {
	}

	// ---------------------------------------------------------------- logging

	public static void println(String s) {
		write(SEVERITY_DEBUG, s, true);
	}

	public static void println(int level, String s) {
		write(toSeverity(level), s, true);
	}

	public static void print(String s) {
		write(SEVERITY_DEBUG, s, false);
	}

	public static void print(int level, String s) {
		write(toSeverity(level), s, false);
	}

	public static void debug(String s) {
		write(SEVERITY_DEBUG, s, true);
	}

	public static void debug(int severity, String s) {
		write(toSeverity(severity), s, true);
	}

	public static void debug(int severity, String s, boolean newline) {
		write(toSeverity(severity), s, newline);
	}

	/** Logs the stack trace at debug severity (into the log file, not onto the console by default). */
	public static void printStackTrace(Throwable t) {
		printStackTrace(SEVERITY_DEBUG, t, null);
	}

	public static void printStackTrace(int severity, Throwable t) {
		printStackTrace(severity, t, null);
	}

	public static void printStackTrace(int severity, Throwable t, String message) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (message != null) {
			pw.println(message);
		}
		if (t == null) {
			pw.print("(no exception)");
		} else {
			t.printStackTrace(pw);
		}
		pw.flush();
		String text = sw.toString();
		while (text.endsWith("\n") || text.endsWith("\r")) {
			text = text.substring(0, text.length() - 1);
		}
		write(toSeverity(severity), text, true);
	}

	// ---------------------------------------------------------------- log file

	/** @return the log file, null while none is set */
	public static synchronized File getDebugLogFile() {
		return debugLogFile;
	}

	/**
	 * Write the log into file f from now on (the file is created, with its
	 * directory, and replaced if it exists). The messages logged so far are
	 * written into it first.
	 */
	public static synchronized void setDebugLogFile(File f) {
		if (f == null) {
			closeWriter();
			debugLogFile = null;
			return;
		}
		if (f.equals(debugLogFile) && logWriter != null) {
			return;
		}
		closeWriter();
		debugLogFile = f;
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			System.err.println("DebugLog: cannot create directory " + dir);
		}
		try {
			logWriter = new FileWriter(f, false);
			ownWriter = true;
			logAtLineStart = true;
		} catch (IOException ioe) {
			System.err.println("DebugLog: cannot open log file " + f + ": " + ioe);
			logWriter = null;
		}
		writePending();
	}

	/**
	 * Hand over a writer opened by the installer core (IInstallerAccess.setDebugLogFileWriter)
	 * together with the file it writes; null w stops writing to a file.
	 */
	static synchronized void setDebugLogWriter(Writer w, File f) {
		closeWriter();
		logWriter = w;
		ownWriter = false;
		logAtLineStart = true;
		if (f != null || w == null) {
			debugLogFile = f;
		}
		writePending();
	}

	/**
	 * Bring the log file up to date: write the messages kept so far into it,
	 * reopen it if it was set but could not be written, and flush it.
	 */
	public static synchronized void updateLogs() {
		if (logWriter == null && debugLogFile != null) {
			try {
				logWriter = new FileWriter(debugLogFile, true);
				ownWriter = true;
				logAtLineStart = true;
			} catch (IOException ioe) {
				System.err.println("DebugLog: cannot open log file " + debugLogFile + ": " + ioe);
			}
		}
		writePending();
		if (logWriter != null) {
			try {
				logWriter.flush();
			} catch (IOException ioe) {
				dropWriter(ioe);
			}
		}
		System.out.flush();
	}

	/**
	 * @return where the log goes: 0 nowhere, 1 System.out only,
	 *         2 the log file only, 3 the log file and System.out
	 */
	public static synchronized int debugLogLocationType() {
		int type = 0;
		if (debugLevel >= SEVERITY_CRITICAL) {
			type += 1;
		}
		if (debugLogFile != null) {
			type += 2;
		}
		return type;
	}

	/** @return the level up to which messages are printed to System.out */
	public static synchronized int getDebugLevel() {
		return debugLevel;
	}

	/** Messages at or under severity level are printed to System.out (SEVERITY_NONE: none). */
	static synchronized void setDebugLevel(int level) {
		debugLevel = (level < SEVERITY_CRITICAL) ? SEVERITY_NONE : Math.min(level, SEVERITY_INTERNAL);
	}

	/**
	 * @param severity a severity
	 * @param upperCase true for the upper case form ("INFO"), false for the lower case form ("info")
	 * @return the name of the severity ("none", "critical" ... "internal")
	 */
	public static String getStringFromSeverity(int severity, boolean upperCase) {
		String name;
		if (severity < SEVERITY_CRITICAL) {
			name = "none";
		} else if (severity > SEVERITY_INTERNAL) {
			name = SEVERITY_NAMES[SEVERITY_NAMES.length - 1];
		} else {
			name = SEVERITY_NAMES[severity - SEVERITY_CRITICAL];
		}
		return upperCase ? name.toUpperCase() : name;
	}

	/** @return the severity named s (a name of getStringFromSeverity, "verbose" or a number), -2 if unknown */
	static int getSeverityFromString(String s) {
		if (s == null) {
			return -2;
		}
		String n = s.trim().toLowerCase();
		if (n.equals("none")) {
			return SEVERITY_NONE;
		}
		if (n.equals("verbose")) {
			return SEVERITY_DEBUG;
		}
		for (int i = 0; i < SEVERITY_NAMES.length; i++) {
			if (SEVERITY_NAMES[i].equals(n)) {
				return SEVERITY_CRITICAL + i;
			}
		}
		try {
			return toSeverity(Integer.parseInt(n));
		} catch (NumberFormatException nfe) {
			return -2;
		}
	}

	// ---------------------------------------------------------------- internals

	/** Map an old style level (0..9) onto a severity; severities pass unchanged. */
	private static int toSeverity(int level) {
		if (level >= SEVERITY_CRITICAL) {
			return Math.min(level, SEVERITY_INTERNAL);
		}
		if (level < 0) {
			return SEVERITY_CRITICAL;
		}
		if (level <= 1) {
			return SEVERITY_ERROR;
		}
		if (level <= 5) {
			return SEVERITY_WARNING;
		}
		if (level == 6) {
			return SEVERITY_NOTICE;
		}
		return SEVERITY_DEBUG;
	}

	private static synchronized void write(int severity, String s, boolean newline) {
		String text = (s == null) ? "null" : s;

		StringBuilder sb = new StringBuilder(text.length() + 40);
		if (logAtLineStart) {
			synchronized (STAMP) {
				sb.append(STAMP.format(new Date()));
			}
			sb.append(' ');
			String name = getStringFromSeverity(severity, true);
			sb.append(name);
			for (int i = name.length(); i < 9; i++) {
				sb.append(' ');
			}
		}
		sb.append(text);
		if (newline) {
			sb.append(LS);
		}
		logAtLineStart = newline;

		if (logWriter != null) {
			try {
				logWriter.write(sb.toString());
				if (newline) {
					logWriter.flush();
				}
			} catch (IOException ioe) {
				dropWriter(ioe);
				keep(sb);
			}
		} else {
			keep(sb);
		}

		if (debugLevel >= SEVERITY_CRITICAL && severity <= debugLevel) {
			if (newline) {
				System.out.println(text);
			} else {
				System.out.print(text);
				System.out.flush();
			}
		}
	}

	private static void keep(CharSequence cs) {
		if (pendingOverflow) {
			return;
		}
		if (pending.length() + cs.length() > MAX_PENDING_CHARS) {
			pending.append("... (earlier messages dropped, log buffer full)").append(LS);
			pendingOverflow = true;
			return;
		}
		pending.append(cs);
	}

	private static void writePending() {
		if (logWriter == null || pending.length() == 0) {
			return;
		}
		try {
			logWriter.write(pending.toString());
			logWriter.flush();
			pending.setLength(0);
			pendingOverflow = false;
		} catch (IOException ioe) {
			dropWriter(ioe);
		}
	}

	private static void dropWriter(IOException ioe) {
		System.err.println("DebugLog: cannot write log file " + debugLogFile + ": " + ioe);
		if (ownWriter) {
			try {
				logWriter.close();
			} catch (IOException e) {
			}
		}
		logWriter = null;
		ownWriter = false;
	}

	private static void closeWriter() {
		if (logWriter == null) {
			return;
		}
		try {
			logWriter.flush();
			if (ownWriter) {
				logWriter.close();
			}
		} catch (IOException ioe) {
		}
		logWriter = null;
		ownWriter = false;
	}
}
