package com.wm.distman.install;

import java.util.Vector;

/**
 * Orderly end of the installer: the registered exit listeners are told
 * (argument "exit"), the log is flushed, then the JVM exits.
 */
public class Cleanup {

	private static final Vector exitListeners = new Vector();

	private static final Object EXIT_LOCK = new Object();

	private static volatile Thread exitThread = null;

	private Cleanup() {
	}

	/** Register a listener that is told when the installer exits (IInstallerAccess.addExitListener). */
	static void addExitListener(InstallerExitListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (exitListeners) {
			if (!exitListeners.contains(listener)) {
				exitListeners.add(listener);
			}
		}
	}

	public static void exit() {
		exit(0);
	}

	/**
	 * Tell the exit listeners, flush the log and exit with code.
	 * A call made by an exit listener while exiting is ignored; calls from
	 * other threads wait for the exit in progress.
	 */
	public static void exit(int code) {
		if (Thread.currentThread() == exitThread) {
			DebugLog.println("CU> exit(" + code + ") called while exiting, ignored");
			return;
		}
		synchronized (EXIT_LOCK) {
			exitThread = Thread.currentThread();
			DebugLog.println("CU> exit(" + code + ")");

			Object[] listeners;
			synchronized (exitListeners) {
				listeners = exitListeners.toArray();
			}
			for (int i = 0; i < listeners.length; i++) {
				try {
					((InstallerExitListener) listeners[i]).installerExiting("exit");
				} catch (Throwable t) {
					DebugLog.printStackTrace(DebugLog.SEVERITY_ERROR, t,
						"CU> exit listener " + listeners[i].getClass().getName() + " failed");
				}
			}

			DebugLog.println("CU> exiting with code " + code);
			DebugLog.updateLogs();
			System.out.flush();
			System.err.flush();
			System.exit(code);
		}
	}

	/** Log the stack trace of t at debug severity, with prefix as the message. */
	public static void printStackTrace(Throwable t, String prefix) {
		DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, t, message(t, prefix));
	}

	/** Log the stack trace of t at level (a severity or an old style level). */
	public static void printStackTrace(Throwable t, int level, String prefix) {
		DebugLog.printStackTrace(level, t, message(t, prefix));
	}

	/** Log the current thread's stack. */
	public static void printStackTrace(String prefix) {
		Throwable here = new Throwable("stack of thread " + Thread.currentThread().getName());
		StackTraceElement[] ste = here.getStackTrace();
		if (ste.length > 1) {
			StackTraceElement[] callers = new StackTraceElement[ste.length - 1];
			System.arraycopy(ste, 1, callers, 0, callers.length);
			here.setStackTrace(callers);
		}
		DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, here, prefix);
	}

	private static String message(Throwable t, String prefix) {
		String p = (prefix == null) ? "" : prefix;
		return p + (t == null ? "exception: null" : "exception:");
	}
}
