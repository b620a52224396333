package com.wm.distman.install;

/**
 * Short hand for DebugLog: the message is the concatenation of the parts,
 * prefixed by the simple class name of the source ("ClassName> ").
 * The levels are those of custominstall.ServerLog: debug 16, info 15,
 * warning 13, error 12, alert 11.
 */
public class DMLog {

	private DMLog() {
	}

	public static void debug(Object source, String... parts) {
		log(DebugLog.SEVERITY_DEBUG, source, parts);
	}

	public static void info(Object source, String... parts) {
		log(DebugLog.SEVERITY_INFO, source, parts);
	}

	public static void info(String... parts) {
		log(DebugLog.SEVERITY_INFO, null, parts);
	}

	public static void warning(Object source, String... parts) {
		log(DebugLog.SEVERITY_WARNING, source, parts);
	}

	public static void error(Object source, String... parts) {
		log(DebugLog.SEVERITY_ERROR, source, parts);
	}

	public static void alert(Object source, String... parts) {
		log(DebugLog.SEVERITY_ALERT, source, parts);
	}

	private static void log(int severity, Object source, String[] parts) {
		StringBuilder sb = new StringBuilder();
		if (source != null) {
			Class c = (source instanceof Class) ? (Class) source : source.getClass();
			String name = c.getSimpleName();
			if (name.length() == 0) {
				name = c.getName();
			}
			sb.append(name).append("> ");
		}
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				sb.append(parts[i]);
			}
		}
		DebugLog.debug(severity, sb.toString());
	}
}
