package com.wm.distman.install;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

/**
 * Opens URLs (log files, documentation) in the user's web browser.
 * The browser is the one given to the installer (setBrowserPath), else the
 * desktop's default browser, else a launcher command found in the PATH
 * (rundll32 on Windows, open on Mac OS, xdg-open and the like elsewhere).
 */
public class BrowserLauncher {

	private static final String[] UNIX_LAUNCHERS = {
		"xdg-open", "gnome-open", "kde-open", "sensible-browser", "x-www-browser", "firefox" };

	private static String browserPath = null;

	private BrowserLauncher() {
	}

	/** Set by the installer core: the browser command given on the command line (null = none). */
	static synchronized void setBrowserPath(String path) {
		browserPath = (path == null || path.trim().length() == 0) ? null : path.trim();
	}

	/** @return true if a browser can be started */
	public static boolean isBrowserInPath() {
		return isBrowserInPath(false);
	}

	/**
	 * @param useBrowserPathArg true: only the browser given to the installer counts
	 * @return true if a browser can be started
	 */
	public static boolean isBrowserInPath(boolean useBrowserPathArg) {
		boolean result;
		if (givenBrowser() != null) {
			result = true;
		} else if (useBrowserPathArg) {
			result = false;
		} else {
			result = desktopBrowse() || launcherCommand() != null;
		}
		DebugLog.println("BL> isBrowserInPath(" + useBrowserPathArg + "): " + result);
		return result;
	}

	/**
	 * Open url in the browser.
	 *
	 * @throws IOException if no browser can be started or the browser command fails
	 * @throws InterruptedException if interrupted while waiting for the browser command
	 */
	public static void displayURL(String url) throws IOException, InterruptedException {
		DebugLog.println("BL> displayURL " + url);
		if (url == null) {
			throw new IOException("no URL to display");
		}
		String given = givenBrowser();
		if (given != null) {
			run(new String[] { given, url });
			return;
		}
		if (desktopBrowse()) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return;
			} catch (URISyntaxException use) {
				throw new IOException("bad URL " + url + ": " + use.getMessage());
			} catch (UnsupportedOperationException uoe) {
				DebugLog.println("BL> desktop browse failed: " + uoe);
			}
		}
		String[] launcher = launcherCommand();
		if (launcher == null) {
			throw new IOException("no web browser found to display " + url);
		}
		String[] cmd = new String[launcher.length + 1];
		System.arraycopy(launcher, 0, cmd, 0, launcher.length);
		cmd[launcher.length] = url;
		run(cmd);
	}

	private static synchronized String givenBrowser() {
		return browserPath;
	}

	private static boolean desktopBrowse() {
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		try {
			return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
		} catch (RuntimeException re) {
			return false;
		}
	}

	/** @return the launcher command of this platform, null if there is none */
	private static String[] launcherCommand() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows")) {
			return new String[] { "rundll32", "url.dll,FileProtocolHandler" };
		}
		if (os.startsWith("mac")) {
			return new String[] { "open" };
		}
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		for (int i = 0; i < UNIX_LAUNCHERS.length; i++) {
			File f = findInPath(UNIX_LAUNCHERS[i]);
			if (f != null) {
				return new String[] { f.getAbsolutePath() };
			}
		}
		return null;
	}

	private static File findInPath(String name) {
		String path = System.getenv("PATH");
		if (path == null) {
			return null;
		}
		String[] dirs = path.split(File.pathSeparator);
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].length() == 0) {
				continue;
			}
			File f = new File(dirs[i], name);
			if (f.isFile() && f.canExecute()) {
				return f;
			}
		}
		return null;
	}

	/** Start cmd; fail if it ends with an error within a few seconds. */
	private static void run(String[] cmd) throws IOException, InterruptedException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cmd.length; i++) {
			sb.append(i == 0 ? "" : " ").append(cmd[i]);
		}
		DebugLog.println("BL> run " + sb);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(nullFile()));
		Process p = pb.start();
		if (p.waitFor(3, TimeUnit.SECONDS)) {
			int rc = p.exitValue();
			DebugLog.println("BL> browser command ended with " + rc);
			if (rc != 0) {
				throw new IOException("browser command failed (exit code " + rc + "): " + sb);
			}
		}
	}

	private static File nullFile() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return new File(os.startsWith("windows") ? "NUL" : "/dev/null");
	}
}
