package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For tests: the distribution server's stand-in and the installer in console mode, both as
 * processes (the installer with the test's class path). await/awaitAny wait for a text in the
 * installer's output, send types an answer. close ends both.
 */
public class ConsoleDriver implements AutoCloseable {

	public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	private Process server;
	private Process installer;
	private Output out;
	private OutputStream in;

	/** Starts the stand-in on a free port; returns the URL to give the installer (-serverURL). */
	public String startServer() throws IOException {
		server = new ProcessBuilder(JAVA, "stubs/DistServer.java", "-port", "0")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		String line = serverOut.readLine();
		assertTrue(line != null && line.contains("listening on "), "server: " + line);
		return line.substring(line.indexOf("listening on ") + 13).trim();
	}

	/** Starts DistManInstallMain with args (stdout and stderr together). */
	public void startInstaller(String... args) throws IOException {
		start("com.wm.distman.install.DistManInstallMain", args);
	}

	/** Starts DistManUninstallMain with args, like startInstaller. */
	public void startUninstaller(String... args) throws IOException {
		start("com.wm.distman.install.DistManUninstallMain", args);
	}

	/** Stops the stand-in started by startServer. */
	public void stopServer() throws InterruptedException {
		server.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
	}

	private void start(String main, String... args) throws IOException {
		// The test's own class path, so the installer run is the one built with the tests.
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so a prompt on either stream is seen by await. One reader
		// thread also drains both, so the child never blocks on a full pipe.
		installer = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		out = new Output(installer.getInputStream());
		in = installer.getOutputStream();
	}

	/**
	 * Answers the install directory panel (installDir, going on as root when asked) and the host
	 * name; returns the first page of the product tree.
	 */
	public String walkToTree(File installDir) throws IOException {
		await("Installation directory");
		send(installDir.getAbsolutePath());
		// The Y/N question comes only when running as root, so whichever prompt appears first
		// decides the path.
		if (awaitAny("Host name", "(Y/N)").equals("(Y/N)")) {
			send("N"); // running as root: go on anyway
			await("Host name");
		}
		// An empty answer takes the host name the installer offers.
		send("");
		return await("Enter your choice");
	}

	/**
	 * Ticks product in the console tree (paging with + or T until its row shows) and selects
	 * what it requires when asked; returns the page shown then.
	 */
	public String tick(String tree, String product) throws IOException {
		// A row is a number, a one-character box and the name, followed by two spaces or the line
		// end. So "sjp" does not match "sjp32", and "Sample" does not match "Sample Editor".
		Pattern p = Pattern.compile("(?m)^\\s*(\\d+)\\s+\\[.\\]\\s+" + Pattern.quote(product) + "\\s*(\\s\\s|$)");
		// At most 5 pages are searched before failing.
		for (int i = 0; i < 5; i++) {
			Matcher m = p.matcher(tree);
			if (m.find()) {
				send(m.group(1));
				if (awaitAny("Enter your choice", "Select them?").equals("Select them?")) {
					send("Y");
					await("Enter your choice");
				}
				// The page shown after the tick, or after answering Y to the requirements
				// question.
				return lastChunk;
			}
			// Sends "+" when the page has a "  +  " line at the start, otherwise "T".
			send(Pattern.compile("(?m)^  \\+  ").matcher(tree).find() ? "+" : "T");
			tree = await("Enter your choice");
		}
		// fail throws, so the return below is never reached.
		fail("no row " + product + " in\n" + tree);
		return null;
	}

	/** Pages the console tree back (with -) to its first page; returns that page. */
	public String firstPage(String tree) throws IOException {
		// A "  -  " line at the start means an earlier page exists.
		while (Pattern.compile("(?m)^  -  ").matcher(tree).find()) {
			send("-");
			tree = await("Enter your choice");
		}
		return tree;
	}

	/**
	 * From the tree (after C) on to the Ready summary: pages and accepts licences, selects what
	 * a panel asks for, goes on where a panel asks. Returns the output up to the summary's prompt.
	 */
	public String continueToReady() throws IOException {
		for (int answers = 0; ; answers++) {
			// The first of these texts to appear wins, whatever its place in the list.
			String next = awaitAny("Press Enter to continue", "(Y/N)", "Enter your choice", "Continue (B = back, X = exit) [C]");
			if (next.startsWith("Continue")) {
				return text();
			}
			// At most 30 prompts are answered before the summary must appear. The loop is left
			// only by return or fail.
			if (answers == 30) {
				fail("no Ready summary:\n" + text());
			}
			send(next.equals("(Y/N)") ? "Y" : next.equals("Enter your choice") ? "C" : "");
		}
	}

	public void send(String answer) throws IOException {
		// The newline ends the console line. Without flush the child might not see the answer
		// until the buffer fills.
		in.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	/** The installer's exit code; fails when it does not end in seconds. */
	public int waitFor(int seconds) throws InterruptedException {
		if (!installer.waitFor(seconds, TimeUnit.SECONDS)) {
			fail("the installer did not end:\n" + text());
		}
		return installer.exitValue();
	}

	/** Lets the installer run to its end (Enter or Y where it asks); fails unless it ends with 0. */
	public void end() throws InterruptedException, IOException {
		// Up to 20 rounds of 2 s while the installer runs. A prompt is answered only when
		// unconsumed output already holds one, so awaitAny never waits its 60 s here.
		for (int i = 0; i < 20 && !installer.waitFor(2, TimeUnit.SECONDS); i++) {
			String rest = out.rest();
			if (rest.contains("(Y/N)") || rest.contains("Press Enter to continue")) {
				send(awaitAny("(Y/N)", "Press Enter to continue").equals("(Y/N)") ? "Y" : "");
			}
		}
		// Up to 60 s more for the exit. The failure message is all the output.
		assertEquals(0, waitFor(60), text());
	}

	/** The output up to what the last await found, from the one before. */
	public String lastChunk;

	public String await(String text) {
		awaitAny(text);
		return lastChunk;
	}

	/** Waits (60 s at most) for the first of texts after what the last await found; returns it. */
	public String awaitAny(String... texts) {
		return out.awaitAny(this, texts);
	}

	/** All the installer's output so far. */
	public String text() {
		return out.text();
	}

	@Override
	public void close() {
		// Either process may never have been started. Neither is waited for.
		if (installer != null) {
			installer.destroyForcibly();
		}
		if (server != null) {
			server.destroyForcibly();
		}
	}

	/** Deletes f and what is in it (not following links). */
	public static void delete(File f) {
		if (f == null) {
			return;
		}
		// A symbolic link is deleted itself. The contents of what it points to are left alone.
		if (!java.nio.file.Files.isSymbolicLink(f.toPath())) {
			File[] children = f.listFiles();
			// listFiles returns null for a plain file or on an I/O error, so those skip the loop.
			for (int i = 0; children != null && i < children.length; i++) {
				delete(children[i]);
			}
		}
		// The result of delete is not checked.
		f.delete();
	}

	/** The properties of file f. */
	public static Properties load(File f) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(f);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	/** Collects the installer's output. */
	private static class Output extends Thread {
		private final InputStream stream;
		/**
		 * All output ever read. consumed is the index up to which awaits have matched.
		 */
		private final StringBuilder all = new StringBuilder();
		private int consumed = 0;

		Output(InputStream stream) {
			this.stream = stream;
			// Daemon, so a read blocked on a live child does not keep the test JVM running.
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
						// Wakes awaitAny, which waits on this same monitor.
						notifyAll();
					}
				}
			} catch (IOException ioe) {
				// the process ended
			}
			synchronized (this) {
				// Set after end of stream or a read error, so a waiting awaitAny stops at once.
				ended = true;
				notifyAll();
			}
		}

		private boolean ended = false;

		synchronized String text() {
			return all.toString();
		}

		synchronized String rest() {
			return all.substring(consumed);
		}

		synchronized String awaitAny(ConsoleDriver d, String... texts) {
			// One 60 s deadline for the whole call, not per wake-up.
			long end = System.currentTimeMillis() + 60000;
			while (true) {
				int best = -1;
				String found = null;
				for (String t : texts) {
					int i = all.indexOf(t, consumed);
					// The earliest position wins. On a tie the text listed first is kept, because
					// of the strict less-than.
					if (i != -1 && (best == -1 || i < best)) {
						best = i;
						found = t;
					}
				}
				if (found != null) {
					d.lastChunk = all.substring(consumed, best + found.length());
					// Moving past the match keeps the same prompt from being found twice.
					consumed = best + found.length();
					return found;
				}
				long wait = end - System.currentTimeMillis();
				// Searched before this check, so text that arrived just before the end still
				// matches.
				if (wait <= 0 || ended) {
					fail("none of " + Arrays.toString(texts) + " in the output" + (ended ? " (the installer ended)" : "") + ":\n" + all);
				}
				try {
					// Releases the monitor so the reader can append. wait is above 0 here, since 0
					// would mean waiting forever.
					wait(wait);
				} catch (InterruptedException ie) {
					fail("interrupted");
				}
			}
		}
	}
}
