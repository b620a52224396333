package com.wm.distman.install;

import com.wm.distman.custominstall.InstallerVersion;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Static helpers of the installer core: messages, comma "scalars", versions,
 * platform codes, processes, files and streams, reflection and a few GUI bits.
 */
public final class DistManUtils {

	/** Platform code of this machine, see {@link #pkgString()}. */
	private static final String PKG_STRING = calcPkgString();

	/** Digit groups of a version string ("Version 10.7.0.0.391 071321" -> 10,7,0,0,391,071321). */
	private static final Pattern VERSION_PART = Pattern.compile("[0-9]+");

	private static Object[] downloadList = null;

	private DistManUtils() {
	}

	// ------------------------------------------------------------------
	// Messages and strings

	/**
	 * Looks up key in rb and fills in {0},{1}.. with MessageFormat. Without
	 * arguments the text is returned as it is. A missing key gives the key.
	 */
	public static String msg(ResourceBundle rb, String key, Object... args) {
		String text;
		try {
			text = rb.getString(key);
		} catch (MissingResourceException e) {
			DebugLog.println("DMU> missing resource key " + key);
			return key;
		}
		if (args == null || args.length == 0) {
			return text;
		}
		return MessageFormat.format(text, args);
	}

	/** Splits a comma list; entries are trimmed, empty entries kept (parallel lists). Null or "" gives null. */
	public static String[] scalarToArray(String scalar) {
		if (scalar == null || scalar.trim().length() == 0) {
			return null;
		}
		String[] parts = scalar.split(",", -1);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/** Splits on commas and white space, drops empty entries; never null. */
	public static String[] scalarToArray2(String scalar) {
		List<String> list = new ArrayList<String>();
		if (scalar != null) {
			StringTokenizer st = new StringTokenizer(scalar, ", \t\r\n");
			while (st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public static String arrayToScalar(String[] a) {
		if (a == null) {
			return null;
		}
		return String.join(",", a);
	}

	public static String addToScalar(String scalar, String value) {
		return addToScalar(scalar, value, false);
	}

	/** Appends value to the comma list; with noDuplicates an entry already present is not added again. */
	public static String addToScalar(String scalar, String value, boolean noDuplicates) {
		if (scalar == null || scalar.length() == 0) {
			return value;
		}
		if (noDuplicates) {
			String[] entries = scalarToArray(scalar);
			for (int i = 0; i < entries.length; i++) {
				if (entries[i].equals(value)) {
					return scalar;
				}
			}
		}
		return scalar + "," + value;
	}

	/** Vector of Strings to String[]; an empty or null Vector gives null. */
	public static String[] vectorToArray(Vector v) {
		if (v == null || v.isEmpty()) {
			return null;
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** Collection to an array whose runtime component type is componentType. */
	public static Object[] toArray(Collection c, Class componentType) {
		if (c == null) {
			return null;
		}
		return c.toArray((Object[]) Array.newInstance(componentType, c.size()));
	}

	public static String concat(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/** Splits s at every sep, keeping empty fields; null gives null. */
	public static String[] split(String s, char sep) {
		if (s == null) {
			return null;
		}
		return s.split(Pattern.quote(String.valueOf(sep)), -1);
	}

	public static boolean safeEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/** Error dialog (standard error when there is no display). */
	public static void showError(Component parent, String title, String message) {
		DebugLog.println("DMU> error: " + title + " : " + message);
		String text = message == null ? title : title + getLineSeparator() + message;
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(text);
			return;
		}
		JOptionPane.showMessageDialog(parent, text, title, JOptionPane.ERROR_MESSAGE);
	}

	// ------------------------------------------------------------------
	// Versions

	/** Compares dotted versions numerically: -1, 0 or 1. Null is the smallest version. */
	public static int compareVersions(String v1, String v2) {
		return compareVersions(v1, v2, Integer.MAX_VALUE);
	}

	/** Like compareVersions(v1, v2) but only the first n parts count (n <= 0: equal). */
	public static int compareVersions(String v1, String v2, int n) {
		if (v1 == null || v2 == null) {
			return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
		}
		List<String> a = versionParts(v1);
		List<String> b = versionParts(v2);
		int len = Math.min(n, Math.max(a.size(), b.size()));
		for (int i = 0; i < len; i++) {
			int cmp = comparePart(i < a.size() ? a.get(i) : "0", i < b.size() ? b.get(i) : "0");
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/** True if version matches the (whole) regexp; an empty or null regexp matches any version. */
	public static boolean versionMatch(String versionRegexp, String version) {
		if (versionRegexp == null || versionRegexp.length() == 0) {
			return true;
		}
		if (version == null) {
			return false;
		}
		try {
			return version.matches(versionRegexp);
		} catch (PatternSyntaxException e) {
			DebugLog.println("DMU> bad version regexp " + versionRegexp);
			return versionRegexp.equals(version);
		}
	}

	/** The number parts of a version, padded with "0" to at least 8 entries; null if there are none. */
	public static String[] extractVersionStrings(String version) {
		if (version == null) {
			return null;
		}
		List<String> parts = versionParts(version);
		if (parts.isEmpty()) {
			return null;
		}
		while (parts.size() < 8) {
			parts.add("0");
		}
		return parts.toArray(new String[parts.size()]);
	}

	/** The number parts of a version as ints, at least 8 entries (zeros for null). */
	public static int[] extractVersionInfo(String version) {
		String[] parts = extractVersionStrings(version);
		if (parts == null) {
			return new int[8];
		}
		int[] info = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				info[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				info[i] = Integer.MAX_VALUE;
			}
		}
		return info;
	}

	/**
	 * Shortest display form of version that still tells it apart from the
	 * sibling versions given: at least 3 parts, trailing ".0" dropped down to 2.
	 */
	public static String simplifiedDisplayVersion(String version, String[] versionFormat) {
		String[] v = extractVersionStrings(version);
		if (v == null) {
			return version;
		}
		int need = 3;
		for (int i = 0; versionFormat != null && i < versionFormat.length; i++) {
			String[] o = extractVersionStrings(versionFormat[i]);
			int d = 0;
			while (o != null && d < v.length && d < o.length && comparePart(v[d], o[d]) == 0) {
				d++;
			}
			if (o != null && d < v.length && d < o.length) {
				need = Math.max(need, d + 1);
			}
		}
		int k = need;
		while (k > 2 && need <= 3 && v[k - 1].equals("0")) {
			k--;
		}
		StringBuilder sb = new StringBuilder(v[0]);
		for (int i = 1; i < k; i++) {
			sb.append('.').append(v[i]);
		}
		return sb.toString();
	}

	/** Installer version for display: client = this core, server = custominstall. "Version " is dropped. */
	public static String calcDisplayVersionString(boolean client) {
		String version = null;
		if (client) {
			version = DistManUtils.class.getPackage().getImplementationVersion();
		}
		if (version == null) {
			version = new InstallerVersion().getInstallerVersion();
		}
		version = version.trim();
		if (version.startsWith("Version ")) {
			version = version.substring(8).trim();
		}
		int space = version.indexOf(' ');
		return space == -1 ? version : version.substring(0, space);
	}

	/** True if a JVM of this java.version / java.specification.version can run the installer (Java 8 or later). */
	public static boolean checkJavaVersion(String javaSpecVersion) {
		List<String> parts = javaSpecVersion == null ? new ArrayList<String>() : versionParts(javaSpecVersion);
		if (parts.isEmpty()) {
			return false;
		}
		String major = parts.get(0).equals("1") && parts.size() > 1 ? parts.get(1) : parts.get(0);
		return comparePart(major, "8") >= 0;
	}

	/** The products whose canonical name matches regexp (whole match); null if none. */
	public static String[] productsMatch(String regexp, String[] products) {
		if (regexp == null || products == null) {
			return null;
		}
		Pattern p;
		try {
			p = Pattern.compile(regexp);
		} catch (PatternSyntaxException e) {
			DebugLog.println("DMU> bad product regexp " + regexp);
			p = Pattern.compile(Pattern.quote(regexp));
		}
		List<String> matches = new ArrayList<String>();
		for (int i = 0; i < products.length; i++) {
			if (products[i] != null && p.matcher(products[i]).matches()) {
				matches.add(products[i]);
			}
		}
		return matches.isEmpty() ? null : matches.toArray(new String[matches.size()]);
	}

	private static List<String> versionParts(String version) {
		List<String> parts = new ArrayList<String>();
		Matcher m = VERSION_PART.matcher(version);
		while (m.find()) {
			parts.add(m.group());
		}
		return parts;
	}

	/** Numeric compare of two digit strings of any length. */
	private static int comparePart(String a, String b) {
		int cmp = new BigInteger(a).compareTo(new BigInteger(b));
		return cmp < 0 ? -1 : (cmp > 0 ? 1 : 0);
	}

	// ------------------------------------------------------------------
	// Platform

	/**
	 * Platform code of this machine: WNT, W64, LNX, LNXAMD64, LNXS390, LNXS390X, LNXARM64,
	 * LNXPPC64, LNXPPC64LE, SOL, SOLAMD64, HP11, HP11IT, AIX, OSX, AS400, DEC (Tru64).
	 */
	public static String pkgString() {
		return PKG_STRING;
	}

	private static String calcPkgString() {
		String os = System.getProperty("os.name", "");
		String arch = System.getProperty("os.arch", "").toLowerCase();
		boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
		if (os.startsWith("Windows")) {
			return x64 || arch.contains("64") || System.getenv("PROCESSOR_ARCHITEW6432") != null ? "W64" : "WNT";
		}
		if (os.startsWith("Linux")) {
			if (x64) return "LNXAMD64";
			if (arch.equals("s390x")) return "LNXS390X";
			if (arch.equals("s390")) return "LNXS390";
			if (arch.equals("aarch64") || arch.equals("arm64")) return "LNXARM64";
			if (arch.equals("ppc64le")) return "LNXPPC64LE";
			if (arch.equals("ppc64")) return "LNXPPC64";
			return "LNX";
		}
		if (os.startsWith("SunOS") || os.startsWith("Solaris")) {
			return x64 || arch.startsWith("x86") || arch.equals("i386") ? "SOLAMD64" : "SOL";
		}
		if (os.startsWith("HP-UX")) {
			return arch.startsWith("ia64") ? "HP11IT" : "HP11";
		}
		if (os.startsWith("AIX")) return "AIX";
		if (os.startsWith("OS/400")) return "AS400";
		if (os.startsWith("Mac") || os.startsWith("Darwin")) return "OSX";
		if (os.startsWith("OSF1") || os.startsWith("Digital")) return "DEC";
		return os.toUpperCase().replaceAll("[^A-Z0-9]", "");
	}

	/**
	 * OS part of a platform component node name "os[-encryption]", e.g. "ALL",
	 * "UNIX", "W32", "LNXAMD64" (null gives "ALL").
	 */
	public static String pkgOS(String compNodeName) {
		if (compNodeName == null || compNodeName.length() == 0) {
			return "ALL";
		}
		int dash = compNodeName.indexOf('-');
		return dash == -1 ? compNodeName : compNodeName.substring(0, dash);
	}

	/** Encryption part of a component node name "os[-encryption]"; "Any" when there is none. */
	public static String pkgEncryption(String compNodeName) {
		if (compNodeName == null) {
			return "Any";
		}
		int dash = compNodeName.lastIndexOf('-');
		if (dash == -1 || dash == compNodeName.length() - 1) {
			return "Any";
		}
		return compNodeName.substring(dash + 1);
	}

	/** Human name of a platform code, or null if unknown. */
	public static String getPlatformDescription(String platformCode) {
		if (platformCode == null) return null;
		if (platformCode.equals("WNT") || platformCode.equals("W32")) return "Windows (32 bit)";
		if (platformCode.equals("W64")) return "Windows (64 bit)";
		if (platformCode.equals("LNX")) return "Linux x86";
		if (platformCode.equals("LNXAMD64")) return "Linux x86-64";
		if (platformCode.equals("LNXS390")) return "Linux on IBM System z (31 bit)";
		if (platformCode.equals("LNXS390X")) return "Linux on IBM System z";
		if (platformCode.equals("LNXARM64")) return "Linux ARM64";
		if (platformCode.equals("LNXPPC64")) return "Linux on POWER";
		if (platformCode.equals("LNXPPC64LE")) return "Linux on POWER (little endian)";
		if (platformCode.equals("SOL")) return "Solaris SPARC";
		if (platformCode.equals("SOLAMD64")) return "Solaris x86-64";
		if (platformCode.equals("HP11")) return "HP-UX PA-RISC";
		if (platformCode.equals("HP11IT")) return "HP-UX Itanium";
		if (platformCode.equals("AIX")) return "IBM AIX";
		if (platformCode.equals("OSX")) return "Mac OS X";
		if (platformCode.equals("AS400")) return "IBM i (OS/400)";
		if (platformCode.equals("DEC")) return "Tru64 UNIX";
		return null;
	}

	/** "32" or "64": the data model of this JVM (null if unknown). */
	public static String platformBits() {
		String bits = System.getProperty("sun.arch.data.model");
		if (bits == null || !(bits.equals("32") || bits.equals("64"))) {
			String arch = System.getProperty("os.arch");
			bits = arch == null ? null : (arch.contains("64") ? "64" : "32");
		}
		return bits;
	}

	/** Linux distribution family: "SuSE", "RedHat", "Debian" or "Linux"; null when not on Linux. */
	public static String getLinuxType() {
		if (!isLinux()) {
			return null;
		}
		String osRelease = "";
		try {
			osRelease = new String(Files.readAllBytes(new File("/etc/os-release").toPath()), "UTF-8").toLowerCase();
		} catch (IOException e) {
			DebugLog.println("DMU> no /etc/os-release: " + e);
		}
		if (new File("/etc/SuSE-release").exists() || osRelease.contains("suse") || osRelease.contains("sles")) {
			return "SuSE";
		}
		if (new File("/etc/redhat-release").exists()) {
			return "RedHat";
		}
		if (new File("/etc/debian_version").exists()) {
			return "Debian";
		}
		return "Linux";
	}

	public static boolean isAnyWindows() {
		return PKG_STRING.equals("WNT") || PKG_STRING.equals("W64");
	}

	public static boolean isWindows64() {
		return PKG_STRING.equals("W64");
	}

	/** Any Unix-like system (Linux, Solaris, HP-UX, AIX, Mac OS X, Tru64); not Windows and not AS/400. */
	public static boolean isUNIX() {
		return !isAnyWindows() && !isAS400();
	}

	public static boolean isLinux() {
		return PKG_STRING.startsWith("LNX");
	}

	public static boolean isLinuxS390X() {
		return PKG_STRING.equals("LNXS390X");
	}

	public static boolean isAIX() {
		return PKG_STRING.equals("AIX");
	}

	public static boolean isHPUX() {
		return PKG_STRING.startsWith("HP11");
	}

	public static boolean isSolaris() {
		return PKG_STRING.startsWith("SOL");
	}

	public static boolean isTru64() {
		return PKG_STRING.equals("DEC");
	}

	public static boolean isAS400() {
		return PKG_STRING.equals("AS400");
	}

	/** On Unix: true if the real uid (checkUid) or the effective uid (checkEuid) is 0. */
	public static boolean isRoot(boolean checkUid, boolean checkEuid) {
		if (!isUNIX()) {
			return false;
		}
		String id = new File("/usr/bin/id").exists() ? "/usr/bin/id" : "id";
		return (checkUid && "0".equals(runForOutput(new String[] { id, "-ru" })))
			|| (checkEuid && "0".equals(runForOutput(new String[] { id, "-u" })));
	}

	private static String runForOutput(String[] cmd) {
		try {
			Object[] result = execCommand(cmd, null, true);
			if (((Integer) result[2]).intValue() == 0) {
				return ((String) result[0]).trim();
			}
		} catch (IOException e) {
			DebugLog.println("DMU> cannot run " + cmd[0] + ": " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/** Value of a Windows environment variable (e.g. SystemRoot, WINDIR), null if not set. */
	public static String getWindowsEnvVarVal(String name) {
		return System.getenv(name);
	}

	// ------------------------------------------------------------------
	// Processes

	/**
	 * Runs cmd (env: "NAME=value" entries replacing the environment, null = inherit).
	 * With wait returns {String stdout, String stderr, Integer exitCode}; without wait
	 * the output is drained in the background and null is returned.
	 */
	public static Object[] execCommand(String[] cmd, String[] env, boolean wait) throws IOException, InterruptedException {
		DebugLog.println("DMU> execCommand " + String.join(" ", cmd));
		Process p = processBuilder(cmd, env, null).start();
		p.getOutputStream().close();
		StreamReader err = new StreamReader(p.getErrorStream());
		if (!wait) {
			new StreamReader(p.getInputStream());
			return null;
		}
		String out = readAll(p.getInputStream());
		int exit = p.waitFor();
		return new Object[] { out, err.text(), Integer.valueOf(exit) };
	}

	/** Runs a command line that is split at white space. */
	public static Object[] execCommand(String cmd, String[] env, boolean wait) throws IOException, InterruptedException {
		StringTokenizer st = new StringTokenizer(cmd);
		String[] cmdArray = new String[st.countTokens()];
		for (int i = 0; i < cmdArray.length; i++) {
			cmdArray[i] = st.nextToken();
		}
		return execCommand(cmdArray, env, wait);
	}

	/**
	 * Runs cmd in workDir (null = current dir) with standard output going to outputFile;
	 * mergeErrors also sends standard error there. The file is cut to maxBytes and the
	 * process is killed after maxMillis. Returns {null, stderr, Integer exitCode}
	 * (exit code -1 when killed); null without wait.
	 */
	public static Object[] execCommand(String[] cmd, String[] env, boolean wait, File workDir, boolean mergeErrors,
			File outputFile, long maxBytes, long maxMillis) throws IOException, InterruptedException {
		DebugLog.println("DMU> execCommand " + String.join(" ", cmd) + " > " + outputFile);
		ProcessBuilder pb = processBuilder(cmd, env, workDir);
		pb.redirectOutput(outputFile).redirectErrorStream(mergeErrors);
		Process p = pb.start();
		p.getOutputStream().close();
		StreamReader err = new StreamReader(p.getErrorStream());
		if (!wait) {
			return null;
		}
		int exit = -1;
		if (p.waitFor(maxMillis, TimeUnit.MILLISECONDS)) {
			exit = p.exitValue();
		} else {
			DebugLog.println("DMU> " + cmd[0] + " did not finish in " + maxMillis + " ms, killed");
			p.destroy();
		}
		if (outputFile.length() > maxBytes) {
			RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
			try {
				raf.setLength(maxBytes);
			} finally {
				raf.close();
			}
		}
		return new Object[] { null, err.text(), Integer.valueOf(exit) };
	}

	public static Object[] execCommand(String[] cmd, String[] env, boolean wait, boolean mergeErrors,
			File outputFile, long maxBytes, long maxMillis) throws IOException, InterruptedException {
		return execCommand(cmd, env, wait, null, mergeErrors, outputFile, maxBytes, maxMillis);
	}

	/** Runs cmd, logging failures instead of throwing them. */
	public static void executeCommand(String[] cmd, String[] env, boolean wait) {
		try {
			Object[] result = execCommand(cmd, env, wait);
			if (result != null && ((Integer) result[2]).intValue() != 0) {
				DebugLog.println("DMU> " + cmd[0] + " exit code " + result[2] + ": " + result[1]);
			}
		} catch (IOException e) {
			DebugLog.println("DMU> cannot run " + cmd[0] + ": " + e);
		} catch (InterruptedException e) {
			DebugLog.println("DMU> interrupted running " + cmd[0]);
			Thread.currentThread().interrupt();
		}
	}

	private static ProcessBuilder processBuilder(String[] cmd, String[] env, File workDir) {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		if (workDir != null) {
			pb.directory(workDir);
		}
		if (env != null) {
			Map<String, String> environment = pb.environment();
			environment.clear();
			for (int i = 0; i < env.length; i++) {
				int eq = env[i].indexOf('=');
				if (eq > 0) {
					environment.put(env[i].substring(0, eq), env[i].substring(eq + 1));
				}
			}
		}
		return pb;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			copyStreamToStream(in, bytes);
		} finally {
			in.close();
		}
		return bytes.toString();
	}

	/** Reads a process stream to its end in a daemon thread. */
	private static class StreamReader extends Thread {
		private final InputStream in;
		private String text = "";

		StreamReader(InputStream in) {
			this.in = in;
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				text = readAll(in);
			} catch (IOException e) {
				DebugLog.println("DMU> reading process output: " + e);
			}
		}

		String text() throws InterruptedException {
			join();
			return text;
		}
	}

	// ------------------------------------------------------------------
	// Files and streams

	/** parts[0] / parts[1] / ... with the platform separator. */
	public static File buildFile(String... parts) {
		File f = new File(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			f = new File(f, parts[i]);
		}
		return f;
	}

	/** Absolute path of file in dir (of dir itself when file is null). */
	public static String absolutePath(String dir, String file) {
		File f = file == null ? new File(dir) : new File(dir, file);
		return f.getAbsolutePath();
	}

	/**
	 * Parent of a '/' separated path, n + 1 levels up ("a/b/c",0 -> "a/b"; "/a" -> "/");
	 * null when there is no parent.
	 */
	public static String getParent(String slashPath, int n) {
		String path = slashPath;
		for (int i = 0; i <= n && path != null; i++) {
			int slash = path.lastIndexOf('/');
			path = slash < 0 ? null : (slash == 0 ? "/" : path.substring(0, slash));
		}
		return path;
	}

	/** f itself or its nearest existing ancestor; null if none exists. */
	public static File firstExistingParent(File f) {
		File dir = f == null ? null : f.getAbsoluteFile();
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		return dir;
	}

	/** Reader on f, or null if it can't be opened. */
	public static BufferedReader openBufferStream(File f) {
		try {
			return new BufferedReader(new FileReader(f));
		} catch (IOException e) {
			DebugLog.println("DMU> cannot open " + f + ": " + e);
			return null;
		}
	}

	/** Copies text file src to dest replacing every key by its value (pairs k1,v1,k2,v2..). */
	public static void processFile(File src, File dest, String[] keyValuePairs) {
		try {
			String text = new String(Files.readAllBytes(src.toPath()), Charset.defaultCharset());
			for (int i = 0; keyValuePairs != null && i + 1 < keyValuePairs.length; i += 2) {
				text = text.replace(keyValuePairs[i], keyValuePairs[i + 1]);
			}
			Files.write(dest.toPath(), text.getBytes(Charset.defaultCharset()));
		} catch (IOException e) {
			DebugLog.println("DMU> processFile " + src + " -> " + dest + " failed: " + e);
		}
	}

	/** Copies src to dest (creating its directory); an existing dest is kept unless overwrite. */
	public static void copyFile(File src, File dest, boolean overwrite) throws IOException {
		if (dest.exists() && !overwrite) {
			return;
		}
		File dir = dest.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyStreamToStream(InputStream in, OutputStream out) throws IOException {
		copyStreamToStream(in, out, null);
	}

	/** Copies in to out; progress (if not null) gets the number of bytes of each chunk. */
	public static void copyStreamToStream(InputStream in, OutputStream out, LongConsumer progress) throws IOException {
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			if (progress != null) {
				progress.accept(n);
			}
		}
		out.flush();
	}

	/** Re-encodes the characters of in (inEnc) to out (outEnc). */
	public static void filterCharStream(InputStream in, OutputStream out, String inEnc, String outEnc) throws IOException {
		Reader reader = new InputStreamReader(in, inEnc);
		Writer writer = new OutputStreamWriter(out, outEnc);
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) != -1) {
			writer.write(buf, 0, n);
		}
		writer.flush();
	}

	/** Main attribute attrName of the jar's manifest, null if absent or unreadable. */
	public static String extractManifestValue(File jar, String attrName) {
		try {
			JarFile jf = new JarFile(jar);
			try {
				Manifest mf = jf.getManifest();
				return mf == null ? null : mf.getMainAttributes().getValue(attrName);
			} finally {
				jf.close();
			}
		} catch (IOException e) {
			DebugLog.println("DMU> cannot read manifest of " + jar + ": " + e);
			return null;
		}
	}

	/** Lower-case hex MD5 of f, null on failure. fast maps the file into memory (fails on files over 2 GB). */
	public static String calcMD5(File f, boolean fast) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (fast) {
				RandomAccessFile raf = new RandomAccessFile(f, "r");
				try {
					FileChannel ch = raf.getChannel();
					md.update(ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()));
				} finally {
					raf.close();
				}
			} else {
				DigestInputStream in = new DigestInputStream(new FileInputStream(f), md);
				try {
					byte[] buf = new byte[65536];
					while (in.read(buf) != -1) {
						// digest is updated while reading
					}
				} finally {
					in.close();
				}
			}
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (Exception e) {
			DebugLog.println("DMU> calcMD5(" + f + ", " + fast + ") failed: " + e);
			return null;
		}
	}

	public static boolean isSymLink(File f) throws IOException {
		try {
			return Files.isSymbolicLink(f.toPath());
		} catch (InvalidPathException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Checks f; the result is a bit mask of failures: 0x1 missing or not of the expected
	 * type (isFile/isDir), 0x2 not readable, 0x4 not writable, 0x8 not executable.
	 */
	public static int fileTest(File f, boolean isFile, boolean isDir, boolean read, boolean write, boolean exec) {
		int result = 0;
		if (!f.exists() || (isFile && !f.isFile()) || (isDir && !f.isDirectory())) {
			result |= 0x1;
		}
		if (read && !f.canRead()) {
			result |= 0x2;
		}
		if (write && !f.canWrite()) {
			result |= 0x4;
		}
		if (exec && !f.canExecute()) {
			result |= 0x8;
		}
		return result;
	}

	/** True if a file can be created in dir (or, when dir does not exist yet, in its first existing parent). */
	public static boolean writePermDir(File dir) {
		File existing = firstExistingParent(dir);
		if (existing == null || !existing.isDirectory()) {
			return false;
		}
		try {
			File test = File.createTempFile("dmwrite", ".tmp", existing);
			if (!test.delete()) {
				test.deleteOnExit();
			}
			return true;
		} catch (IOException e) {
			DebugLog.println("DMU> cannot write in " + existing + ": " + e);
			return false;
		}
	}

	public static boolean isRelativePath(String path) {
		return !new File(path).isAbsolute();
	}

	/** True if f is in use so that it can't be opened for writing (a loaded DLL on Windows). */
	public static boolean isFileLocked(File f) {
		if (!f.exists()) {
			return false;
		}
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			try {
				FileLock lock = raf.getChannel().tryLock();
				if (lock == null) {
					return true;
				}
				lock.release();
				return false;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Writes, reads back (readFile) and deletes the test file f; parent creates its
	 * directory first. True if all of it worked.
	 */
	public static boolean testWrite(File f, boolean readFile, boolean parent) {
		String probe = "distman write test";
		try {
			if (parent && f.getAbsoluteFile().getParentFile() != null) {
				f.getAbsoluteFile().getParentFile().mkdirs();
			}
			Files.write(f.toPath(), probe.getBytes("UTF-8"));
			boolean ok = !readFile || probe.equals(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			if (!f.delete()) {
				DebugLog.println("DMU> testWrite could not delete " + f);
			}
			return ok;
		} catch (IOException e) {
			DebugLog.println("DMU> testWrite on " + f + " failed: " + e);
			return false;
		}
	}

	/** Directory where the image writer keeps its downloads: f, or a folder in the temp dir when f is null. */
	public static File imageDownloadDir(File f) {
		if (f != null) {
			return f;
		}
		return new File(System.getProperty("java.io.tmpdir"), "distmanImageDownloads");
	}

	/** Copies class-path resource to a new temp file in dir (null = temp dir); null on failure. */
	public static File writeResourceFile(File dir, String prefix, String suffix, ClassLoader cl, String resource,
			boolean deleteOnExit) {
		ClassLoader loader = cl != null ? cl : DistManUtils.class.getClassLoader();
		InputStream in = loader.getResourceAsStream(resource);
		if (in == null) {
			DebugLog.println("DMU> resource " + resource + " not found");
			return null;
		}
		try {
			File f = File.createTempFile(prefix, suffix, dir);
			if (deleteOnExit) {
				f.deleteOnExit();
			}
			OutputStream out = new FileOutputStream(f);
			try {
				copyStreamToStream(in, out);
			} finally {
				out.close();
			}
			return f;
		} catch (IOException e) {
			DebugLog.println("DMU> cannot write resource " + resource + ": " + e);
			return null;
		} finally {
			safeClose(in);
		}
	}

	/** A leading "~" (alone or followed by a separator) becomes the user's home directory. */
	public static String replaceTilde(String path) {
		if (path == null || !path.startsWith("~")) {
			return path;
		}
		if (path.length() == 1 || path.charAt(1) == '/' || path.charAt(1) == '\\') {
			return System.getProperty("user.home") + path.substring(1);
		}
		return path;
	}

	/** Usable bytes on the partition of dir (or its first existing parent); -1 if unknown. */
	public static long diskSpaceFree(File dir) {
		File existing = firstExistingParent(dir);
		return existing == null ? -1 : existing.getUsableSpace();
	}

	/** Runs chmod octalMode f; returns {stdout, stderr, Integer exitCode} (exit code -1 if it could not run). */
	public static Object[] chmod(File f, String octalMode) {
		String chmod = isAS400() ? "/usr/bin/chmod" : "/bin/chmod";
		try {
			return execCommand(new String[] { chmod, octalMode, f.getAbsolutePath() }, null, true);
		} catch (IOException e) {
			return new Object[] { "", e.toString(), Integer.valueOf(-1) };
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new Object[] { "", e.toString(), Integer.valueOf(-1) };
		}
	}

	/** Sets permission bits mode (0777 range) on all files in pure Java; false if that can't be done. */
	public static boolean chmod(int mode, File[] files) {
		if ((mode & ~0777) != 0) {
			return false;
		}
		PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
		for (int i = 0; i < 9; i++) {
			if ((mode & (0400 >> i)) != 0) {
				perms.add(all[i]);
			}
		}
		try {
			for (int i = 0; files != null && i < files.length; i++) {
				Files.setPosixFilePermissions(files[i].toPath(), perms);
			}
			return true;
		} catch (Exception e) {
			DebugLog.println("DMU> chmod " + Integer.toOctalString(mode) + " failed: " + e);
			return false;
		}
	}

	public static void safeClose(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			DebugLog.println("DMU> close failed: " + e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------
	// Misc, reflection, GUI

	public static String byteDisplayString(long bytes) {
		return byteDisplayString(bytes, false, false, false);
	}

	/** Size with unit; kb, mb or gb force that unit, none of them picks the largest unit that fits. */
	public static String byteDisplayString(long bytes, boolean kb, boolean mb, boolean gb) {
		long k = 1024L;
		if (!kb && !mb && !gb) {
			gb = bytes >= k * k * k;
			mb = !gb && bytes >= k * k;
			kb = !gb && !mb && bytes >= k;
		}
		DecimalFormat df = new DecimalFormat("#,##0.0");
		if (gb) {
			return df.format(bytes / (double) (k * k * k)) + " GB";
		}
		if (mb) {
			return df.format(bytes / (double) (k * k)) + " MB";
		}
		if (kb) {
			return df.format(bytes / (double) k) + " KB";
		}
		return bytes + " bytes";
	}

	/** new className(args) loaded through cl; null on failure (quiet: no stack trace). */
	public static Object constructObject(ClassLoader cl, String className, Class[] argTypes, Object[] args,
			boolean quiet) {
		try {
			ClassLoader loader = cl != null ? cl : DistManUtils.class.getClassLoader();
			Constructor c = Class.forName(className, true, loader).getConstructor(argTypes == null ? new Class[0] : argTypes);
			return c.newInstance(args == null ? new Object[0] : args);
		} catch (Throwable t) {
			DebugLog.println("DMU> cannot construct " + className + ": " + t);
			if (!quiet) {
				t.printStackTrace();
			}
			return null;
		}
	}

	/** target.method(args); null on failure. */
	public static Object invokeMethod(String method, Class[] argTypes, Object target, Object[] args) {
		if (target == null) {
			return null;
		}
		try {
			Method m = target.getClass().getMethod(method, argTypes == null ? new Class[0] : argTypes);
			m.setAccessible(true);
			return m.invoke(target, args == null ? new Object[0] : args);
		} catch (Throwable t) {
			DebugLog.println("DMU> cannot invoke " + method + " on " + target.getClass().getName() + ": " + t);
			return null;
		}
	}

	/** Icon from a class-path resource, null if it is missing. */
	public static ImageIcon loadImage(ClassLoader cl, String resourcePath) {
		ClassLoader loader = cl != null ? cl : DistManUtils.class.getClassLoader();
		URL url = loader.getResource(resourcePath);
		if (url == null) {
			DebugLog.println("DMU> image " + resourcePath + " not found");
			return null;
		}
		return new ImageIcon(url);
	}

	/** Puts the installer's default (label) font, bold or plain, on c and returns it. */
	public static Font setDefaultFont(boolean bold, Component c) {
		Font base = UIManager.getFont("Label.font");
		if (base == null) {
			base = new Font("Dialog", Font.PLAIN, 12);
		}
		Font font = base.deriveFont(bold ? Font.BOLD : Font.PLAIN);
		if (c != null) {
			c.setFont(font);
		}
		return font;
	}

	/** Lines "canonical,\"version\",\"name\"" of the installed products, for DSConnect.logSession. */
	public static Object[] getDownloadList() {
		return downloadList;
	}

	public static void setDownloadList(Object[] list) {
		downloadList = list;
	}
}
