package com.wm.distman.install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The script of a silent install: the script that is read (its properties), and the script
 * that is recorded.
 * <p>
 * A script is a java.util.Properties file. A key X goes to each panel's setSilentX(..) before
 * the panel is reached ({@link #applyTo}); recording stores each panel's getSilentX() under X
 * ({@link #record}). The same properties hold the rest of the script (InstallProducts,
 * InstallLocProducts, jdkHome, sagInstallerLogFile ...): {@link #getSilentProperties()}.
 * Values are text; String[] values are comma separated lists, booleans "true"/"false".
 */
public class SilentInstallManager {

	/** Key of a script that combines the choices of several installations (missing products are no error). */
	static final String COMBINED_SCRIPT_KEY = "combinedScript";

	private static final String SETTER_PREFIX = "setSilent";
	private static final String GETTER_PREFIX = "getSilent";

	private final IInstallerAccess installerAccess;

	/** The script read (-readScript), "" when none. */
	private String readFilename = "";

	/** The values of the script: those read, then those recorded. */
	private final Properties silentProperties = new Properties();

	/** The panel instances the script's values were handed to (once each). */
	private final Map appliedPanels = Collections.synchronizedMap(new IdentityHashMap());

	/**
	 * @param installerAccess gives the name of the script to record (getRecordFilename) and
	 *        takes the errors
	 */
	SilentInstallManager(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	// ---------------------------------------------------------------------------------------
	// called by the panels
	// ---------------------------------------------------------------------------------------

	/**
	 * @return true if the script read combines the choices of several installations (then
	 *         products it names that are not here are no error)
	 */
	public boolean getCombinedScript() {
		return Boolean.valueOf(silentProperties.getProperty(COMBINED_SCRIPT_KEY, "false").trim()).booleanValue();
	}

	/** @return the name of the script read (-readScript), "" when no script is read */
	public String getReadFilename() {
		return readFilename;
	}

	/** @return the values of the script (never null); changes go into the recorded script */
	public Properties getSilentProperties() {
		return silentProperties;
	}

	/**
	 * Writes the script to installerAccess.getRecordFilename(). A failure is registered as an
	 * error of the run.
	 */
	public void writeScript() {
		String filename = installerAccess.getRecordFilename();
		if (filename == null || filename.length() == 0) {
			DebugLog.println(DebugLog.SEVERITY_WARNING, "SIM> writeScript: no script to record");
			return;
		}
		File file = new File(filename);
		OutputStream out = null;
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create the directory " + dir);
			}
			out = new FileOutputStream(file);
			out.write(scriptText(silentProperties));
			out.close();
			out = null;
			DebugLog.println("SIM> script written to " + file.getAbsolutePath() + ": " + silentProperties.size() + " values");
		} catch (IOException ioe) {
			String text = "The script " + filename + " cannot be written: " + ioe.getMessage();
			DebugLog.println(DebugLog.SEVERITY_ERROR, "SIM> " + text);
			installerAccess.registerError(new InstallerError("Installer", 0, text));
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// called by the start and the driver
	// ---------------------------------------------------------------------------------------

	/**
	 * Reads the script of a silent run (-readScript FILE): its values are handed to the panels,
	 * and getReadFilename() names it.
	 */
	void readScript(String filename) throws IOException {
		load(new File(filename));
		readFilename = filename;
		DebugLog.println("SIM> read script " + filename + ": " + keysText());
	}

	/**
	 * Reads the script that an edit-script run edits (its record file), if it exists: its
	 * values are the starting values of the panels.
	 *
	 * @return false when the script does not exist yet (the run starts from nothing)
	 */
	boolean readEditScript(String filename) throws IOException {
		File file = new File(filename);
		if (!file.exists()) {
			DebugLog.println("SIM> the script " + filename + " does not exist yet, it will be created");
			return false;
		}
		load(file);
		DebugLog.println("SIM> edit script " + filename + ": " + keysText());
		return true;
	}

	private void load(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			Properties p = new Properties();
			p.load(in);
			silentProperties.putAll(p);
		} finally {
			in.close();
		}
	}

	/**
	 * Hands the script's values to the panel: for each public setSilentX(..) of the panel whose
	 * key X the script has, the value converted to the parameter's type. Once per panel
	 * instance (a panel reached again keeps what the user changed since).
	 * The panel's fields (installerAccess ...) must be filled in first.
	 *
	 * @return the number of values handed over
	 */
	int applyTo(GenericInstallerPanel panel) {
		if (panel == null || appliedPanels.put(panel, Boolean.TRUE) != null) {
			return 0;
		}
		int n = 0;
		Method[] methods = silentMethods(panel.getClass(), SETTER_PREFIX, 1);
		for (int i = 0; i < methods.length; i++) {
			String key = methods[i].getName().substring(SETTER_PREFIX.length());
			String text = silentProperties.getProperty(key);
			if (text == null) {
				continue;
			}
			Class type = methods[i].getParameterTypes()[0];
			Object value;
			try {
				value = fromText(text, type);
			} catch (IllegalArgumentException iae) {
				DebugLog.println(DebugLog.SEVERITY_WARNING, "SIM> " + key + "=" + shown(key, text)
					+ " does not fit " + methods[i] + ": " + iae.getMessage());
				continue;
			}
			DebugLog.println("SIM> " + panel.getClass().getName() + "." + methods[i].getName() + "(" + shown(key, text) + ")");
			invoke(panel, methods[i], new Object[] { value });
			n++;
		}
		return n;
	}

	/**
	 * Stores the panel's values: each public getSilentX() of the panel under X (null takes X
	 * out of the script).
	 *
	 * @return the number of values stored
	 */
	int record(GenericInstallerPanel panel) {
		if (panel == null) {
			return 0;
		}
		int n = 0;
		Method[] methods = silentMethods(panel.getClass(), GETTER_PREFIX, 0);
		for (int i = 0; i < methods.length; i++) {
			String key = methods[i].getName().substring(GETTER_PREFIX.length());
			Object value = invoke(panel, methods[i], new Object[0]);
			String text = toText(value);
			if (text == null) {
				silentProperties.remove(key);
			} else {
				silentProperties.setProperty(key, text);
			}
			DebugLog.println("SIM> record " + key + "=" + shown(key, text));
			n++;
		}
		return n;
	}

	// ---------------------------------------------------------------------------------------
	// helpers
	// ---------------------------------------------------------------------------------------

	/** The public methods prefixX of c with params parameters and a key X, by name. */
	private static Method[] silentMethods(Class c, String prefix, int params) {
		List<Method> found = new ArrayList<Method>();
		Method[] all = c.getMethods();
		for (int i = 0; i < all.length; i++) {
			Method m = all[i];
			if (m.getName().startsWith(prefix) && m.getName().length() > prefix.length()
					&& m.getParameterTypes().length == params && !m.isBridge()
					&& !java.lang.reflect.Modifier.isStatic(m.getModifiers())
					&& (params == 1 || m.getReturnType() != Void.TYPE)) {
				found.add(m);
			}
		}
		Collections.sort(found, new Comparator<Method>() {
			public int compare(Method a, Method b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return found.toArray(new Method[found.size()]);
	}

	private static Object invoke(Object target, Method m, Object[] args) {
		try {
			if (!m.isAccessible()) {
				// a public method of a class that is not public (product panels)
				m.setAccessible(true);
			}
			return m.invoke(target, args);
		} catch (IllegalAccessException iae) {
			throw new IllegalStateException("SIM> cannot call " + m + ": " + iae.getMessage(), iae);
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			DebugLog.printStackTrace(DebugLog.SEVERITY_ERROR, cause, "SIM> " + m + " failed");
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(m + " failed: " + cause, cause);
		}
	}

	/** The value of a script entry as type (String, String[], boolean, int, long, their wrappers). */
	static Object fromText(String text, Class type) {
		String t = text.trim();
		if (type == String.class || type == Object.class) {
			return t;
		}
		if (type == String[].class) {
			return split(t);
		}
		if (type == Boolean.TYPE || type == Boolean.class) {
			if (t.equalsIgnoreCase("true")) {
				return Boolean.TRUE;
			}
			if (t.equalsIgnoreCase("false")) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("not true or false");
		}
		if (type == Integer.TYPE || type == Integer.class) {
			return Integer.valueOf(t);
		}
		if (type == Long.TYPE || type == Long.class) {
			return Long.valueOf(t);
		}
		throw new IllegalArgumentException("no script values of type " + type.getName());
	}

	/** The text of a panel's value for the script; null for null. */
	static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			return join((String[]) value);
		}
		if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			String[] s = new String[a.length];
			for (int i = 0; i < a.length; i++) {
				s[i] = (a[i] == null) ? null : a[i].toString();
			}
			return join(s);
		}
		return value.toString();
	}

	/** "a, b,,c" -> {"a", "b", "c"}; "" -> {} */
	static String[] split(String list) {
		List<String> items = new ArrayList<String>();
		String[] parts = list.split(",");
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.length() > 0) {
				items.add(p);
			}
		}
		return items.toArray(new String[items.size()]);
	}

	/** {"a", null, "b"} -> "a,b" */
	static String join(String[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null || items[i].trim().length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(items[i].trim());
		}
		return sb.toString();
	}

	/** The script as java.util.Properties text (ISO 8859-1 with \\u escapes), the entries sorted by key. */
	static byte[] scriptText(Properties p) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		Properties copy = new Properties();
		copy.putAll(p);
		copy.store(raw, "Installer script");
		// Properties.store writes one line per entry (line breaks in values are escaped)
		String[] lines = new String(raw.toByteArray(), "ISO-8859-1").split("\r?\n");
		List<String> comments = new ArrayList<String>();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("#")) {
				comments.add(lines[i]);
			} else if (lines[i].length() > 0) {
				entries.add(lines[i]);
			}
		}
		Collections.sort(entries);
		StringBuilder sb = new StringBuilder();
		String nl = System.getProperty("line.separator");
		for (int i = 0; i < comments.size(); i++) {
			sb.append(comments.get(i)).append(nl);
		}
		for (int i = 0; i < entries.size(); i++) {
			sb.append(entries.get(i)).append(nl);
		}
		return sb.toString().getBytes("ISO-8859-1");
	}

	private String keysText() {
		List<String> keys = new ArrayList<String>(silentProperties.stringPropertyNames());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(keys.get(i)).append('=').append(shown(keys.get(i), silentProperties.getProperty(keys.get(i))));
		}
		return sb.toString();
	}

	/** The value for the log: secrets are not logged. */
	private static String shown(String key, String value) {
		if (value != null && key.toLowerCase().indexOf("password") != -1) {
			return "(secret)";
		}
		return value;
	}
}
