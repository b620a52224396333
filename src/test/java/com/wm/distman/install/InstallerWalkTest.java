package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the distribution server's stand-in and the installer in console mode (both as
 * processes), answers the installer's questions and checks that the walk reaches the Ready
 * summary with exactly the ticked products.
 */
class InstallerWalkTest {

	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	private Process server;
	private Process installer;

	private File installDir;

	@AfterEach
	void stop() {
		delete(installDir);
		if (installer != null) {
			installer.destroyForcibly();
		}
		if (server != null) {
			server.destroyForcibly();
		}
	}

	@Test
	void consoleWalkReachesReadySummary() throws Exception {
		server = new ProcessBuilder(JAVA, "stubs/DistServer.java", "-port", "0")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		String line = serverOut.readLine();
		assertTrue(line != null && line.contains("listening on "), "server: " + line);
		String url = line.substring(line.indexOf("listening on ") + 13).trim();

		installDir = Files.createTempDirectory("walk").toFile();
		installer = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
			"com.wm.distman.install.DistManInstallMain", "-serverURL", url, "-console",
			"-jdkHome", System.getProperty("java.home"))
			.redirectErrorStream(true).start();
		Output out = new Output(installer.getInputStream());
		OutputStream in = installer.getOutputStream();

		out.await("Installation directory");
		send(in, new File(installDir, "products").getAbsolutePath());
		String next = out.awaitAny("Host name", "(Y/N)");
		if (next.equals("(Y/N)")) {
			send(in, "N"); // running as root: go on anyway
			out.await("Host name");
		}
		send(in, "");

		// tick the plug-ins (they require the editor, which is selected with them)
		String page = out.await("Enter your choice");
		send(in, row(page, "Sample Editor Plug-ins", in, out));
		if (out.awaitAny("Enter your choice", "Select them?").equals("Select them?")) {
			send(in, "Y");
			out.await("Enter your choice");
		}
		page = out.lastChunk;
		// the ticked products of all pages of the tree
		while (Pattern.compile("(?m)^  -  ").matcher(page).find()) {
			send(in, "-");
			page = out.await("Enter your choice");
		}
		TreeSet<String> ticked = tickedProducts(page);
		while (Pattern.compile("(?m)^  \\+  ").matcher(page).find()) {
			send(in, "+");
			page = out.await("Enter your choice");
			ticked.addAll(tickedProducts(page));
		}
		send(in, "C");

		// on to the Ready summary: page and accept the licences, go on where a panel asks
		for (int answers = 0; ; answers++) {
			next = out.awaitAny("Press Enter to continue", "(Y/N)", "Enter your choice", "Continue (B = back, X = exit) [C]");
			if (next.startsWith("Continue")) {
				break;
			}
			if (answers == 30) {
				fail("no Ready summary:\n" + out.text());
			}
			send(in, next.equals("(Y/N)") ? "Y" : next.equals("Enter your choice") ? "C" : "");
		}
		String text = out.text();
		String summary = text.substring(text.lastIndexOf("will be installed"));
		send(in, "X");
		assertTrue(installer.waitFor(60, TimeUnit.SECONDS), "installer did not end");
		assertEquals(0, installer.exitValue(), out.text());

		assertEquals(ticked, summaryProducts(summary), out.text());
		assertTrue(summaryProducts(summary).contains("Sample Editor"));
		assertTrue(summaryProducts(summary).contains("Sample Editor Plug-ins"));
		assertTrue(!summaryProducts(summary).contains("Sample Server"));
	}

	/**
	 * The row number of product in the console tree, paging with + until it shows (the first
	 * display shows 7 rows and may offer no + for the rest: T, which switches the size/version
	 * column, shows the page again with all its 10 rows).
	 */
	private static String row(String tree, String product, OutputStream in, Output out) throws IOException {
		Pattern p = Pattern.compile("(?m)^\\s*(\\d+)\\s+\\[.\\]\\s+" + Pattern.quote(product) + "\\s*(\\s\\s|$)");
		for (int i = 0; i < 5; i++) {
			Matcher m = p.matcher(tree);
			if (m.find()) {
				return m.group(1);
			}
			send(in, Pattern.compile("(?m)^  \\+  ").matcher(tree).find() ? "+" : "T");
			tree = out.await("Enter your choice");
		}
		fail("no row " + product + " in\n" + tree);
		return null;
	}

	/** The products (indented rows) marked [X] in a page of the tree. */
	private static TreeSet<String> tickedProducts(String tree) {
		TreeSet<String> result = new TreeSet<String>();
		Matcher m = Pattern.compile("(?m)^\\s*\\d+\\s+\\[X\\]\\s{3}(\\S.*?)(\\s{2,}.*)?$").matcher(tree);
		while (m.find()) {
			result.add(m.group(1).trim());
		}
		return result;
	}

	/** The products (indented lines) of the Ready summary. */
	private static TreeSet<String> summaryProducts(String summary) {
		TreeSet<String> result = new TreeSet<String>();
		for (String l : summary.split("\\r?\\n")) {
			if (l.startsWith("  ") && l.trim().length() > 0 && !l.trim().startsWith("Continue")) {
				result.add(l.trim());
			}
		}
		return result;
	}

	private static void delete(File f) {
		File[] children = (f == null) ? null : f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		if (f != null) {
			f.delete();
		}
	}

	private static void send(OutputStream in, String answer) throws IOException {
		in.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	/** Collects the installer's output; await returns the text since the last await once a text shows. */
	private static class Output extends Thread {
		private final InputStream stream;
		private final StringBuilder all = new StringBuilder();
		private int consumed = 0;

		Output(InputStream stream) {
			this.stream = stream;
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			byte[] buf = new byte[4096];
			try {
				int n;
				while ((n = stream.read(buf)) != -1) {
					synchronized (this) {
						all.append(new String(buf, 0, n, StandardCharsets.UTF_8));
						notifyAll();
					}
				}
			} catch (IOException ioe) {
				// the process ended
			}
		}

		synchronized String text() {
			return all.toString();
		}

		String await(String text) {
			awaitAny(text);
			return lastChunk;
		}

		/** the text up to what the last await found */
		String lastChunk;

		synchronized String awaitAny(String... texts) {
			long end = System.currentTimeMillis() + 60000;
			while (true) {
				int best = -1;
				String found = null;
				for (String t : texts) {
					int i = all.indexOf(t, consumed);
					if (i != -1 && (best == -1 || i < best)) {
						best = i;
						found = t;
					}
				}
				if (found != null) {
					lastChunk = all.substring(consumed, best + found.length());
					consumed = best + found.length();
					return found;
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) {
					fail("none of " + java.util.Arrays.toString(texts) + " in the output:\n" + all);
				}
				try {
					wait(wait);
				} catch (InterruptedException ie) {
					fail("interrupted");
				}
			}
		}
	}
}
