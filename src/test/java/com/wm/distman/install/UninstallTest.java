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
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Installs the editor, its plug-ins (which require it) and the server with the real installer
 * (console, against the server's stand-in), then runs the uninstaller through its real start
 * (DistManUninstallMain, console) on copies of that installation.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UninstallTest {

	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	private Process server;
	private Path work;
	private Path installed;

	@BeforeAll
	void install() throws Exception {
		server = new ProcessBuilder(JAVA, "stubs/DistServer.java", "-port", "0")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(line != null && line.contains("listening on "), "server: " + line);
		String url = line.substring(line.indexOf("listening on ") + 13).trim();

		work = Files.createTempDirectory("uninstall");
		installed = work.resolve("installed");
		Process p = start("com.wm.distman.install.DistManInstallMain", "-serverURL", url, "-console",
			"-jdkHome", System.getProperty("java.home"));
		Output out = new Output(p);
		out.await("Installation directory");
		out.send(installed.toString());
		if (out.awaitAny("Host name", "(Y/N)").equals("(Y/N)")) {
			out.send("N"); // running as root: go on anyway
			out.await("Host name");
		}
		out.send("");
		String page = out.await("Enter your choice");
		for (String product : new String[] { "Sample Editor Plug-ins", "Sample Server" }) {
			out.send(row(page, product, out));
			if (out.awaitAny("Enter your choice", "Select them?").equals("Select them?")) {
				out.send("Y");
				out.await("Enter your choice");
			}
			page = out.lastChunk;
		}
		out.send("C");
		for (int answers = 0; !out.awaitAny("Press Enter to continue", "(Y/N)", "Enter your choice",
				"Continue (B = back, X = exit) [C]").startsWith("Continue"); answers++) {
			assertTrue(answers < 30, "no Ready summary:\n" + out.text());
			out.send(out.found.equals("(Y/N)") ? "Y" : out.found.equals("Enter your choice") ? "C" : "");
		}
		out.send("C");
		out.end(p);
		assertTrue(Files.isRegularFile(installed.resolve("install/products/sampleServer.prop")), out.text());
	}

	@AfterAll
	void stop() throws IOException {
		if (server != null) {
			server.destroyForcibly();
		}
		delete(work);
	}

	@Test
	void removesOneProduct() throws Exception {
		Path dir = copy("one");
		TreeSet<String> before = listing(dir);
		TreeSet<String> expectedGone = new TreeSet<String>(contentsEntries(dir.resolve("install/bms/SampleServerUnix.contents")));
		expectedGone.add("install/bms/SampleServerUnix.contents");
		expectedGone.add("install/products/sampleServer.prop");
		expectedGone.add("install/jars/sampleServerRes.jar");

		Process p = start("com.wm.distman.install.DistManUninstallMain", "-installDir", dir.toString(), "-console");
		Output out = new Output(p);
		out.send(row(out.await("Enter your choice"), "Sample Server", out));
		out.await("Enter your choice");
		out.send("C");
		out.await("will be uninstalled");
		out.await("Continue (B = back, X = exit) [C]");
		out.send("C");
		out.end(p);

		String finished = out.text().substring(out.text().lastIndexOf("are uninstalled"));
		assertTrue(finished.contains("Sample Server") && !finished.contains("Sample Editor"), finished);
		TreeSet<String> after = listing(dir);
		TreeSet<String> gone = new TreeSet<String>(before);
		gone.removeAll(after);
		TreeSet<String> added = new TreeSet<String>(after);
		added.removeAll(before);
		assertEquals(expectedGone, gone);
		assertEquals(new TreeSet<String>(Arrays.asList("install/logs", "install/logs/uninstallLog.txt")), added);
		String history = new String(Files.readAllBytes(dir.resolve("install/history/history.txt")), StandardCharsets.UTF_8);
		assertTrue(history.contains("UNINSTALL") && history.contains("Sample Server (uninstall)"), history);
	}

	@Test
	void requiredProductCannotGoAlone() throws Exception {
		Path dir = copy("rule");
		TreeSet<String> before = listing(dir);
		Process p = start("com.wm.distman.install.DistManUninstallMain", "-installDir", dir.toString(), "-console");
		Output out = new Output(p);
		out.send(row(out.await("Enter your choice"), "Sample Editor", out));
		out.await("Enter your choice");
		out.send("C");
		String message = out.await("(Y/N)");
		assertTrue(message.contains("Sample Editor Plug-ins requires Sample Editor, which is selected for uninstallation.")
			&& message.contains("The products above depend on the products you selected."), message);
		out.send("N");
		out.await("Select the products to uninstall");
		out.await("Enter your choice");
		out.send("X");
		out.end(p);
		TreeSet<String> after = listing(dir);
		after.removeAll(Arrays.asList("install/logs", "install/logs/uninstallLog.txt"));
		assertEquals(before, after);

		Path empty = Files.createDirectory(work.resolve("empty"));
		p = start("com.wm.distman.install.DistManUninstallMain", "-installDir", empty.toString(), "-console");
		out = new Output(p);
		out.await("The uninstaller cannot continue.");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
	}

	// ---- helpers

	private static Process start(String main, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** The row number of product in the console tree, paging back to the top first, then forward. */
	private static String row(String tree, String product, Output out) throws IOException {
		while (Pattern.compile("(?m)^  -  ").matcher(tree).find()) {
			out.send("-");
			tree = out.await("Enter your choice");
		}
		Pattern p = Pattern.compile("(?m)^\\s*(\\d+)\\s+\\[.\\]\\s+" + Pattern.quote(product) + "\\s*(\\s\\s|$)");
		for (int i = 0; i < 5; i++) {
			Matcher m = p.matcher(tree);
			if (m.find()) {
				return m.group(1);
			}
			out.send(Pattern.compile("(?m)^  \\+  ").matcher(tree).find() ? "+" : "T");
			tree = out.await("Enter your choice");
		}
		fail("no row " + product + " in\n" + tree);
		return null;
	}

	/** A copy of the installation (links as links). */
	private Path copy(String name) throws IOException {
		Path target = work.resolve(name);
		try (Stream<Path> s = Files.walk(installed)) {
			for (Path f : s.collect(Collectors.toList())) {
				Path t = target.resolve(installed.relativize(f).toString());
				if (Files.isDirectory(f, LinkOption.NOFOLLOW_LINKS)) {
					Files.createDirectories(t);
				} else {
					Files.copy(f, t, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
		return target;
	}

	private static TreeSet<String> listing(Path dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir)) {
			return s.filter(f -> !f.equals(dir)).map(f -> dir.relativize(f).toString().replace(File.separatorChar, '/'))
				.collect(Collectors.toCollection(TreeSet::new));
		}
	}

	/** The paths of a .contents file (lines "NNNN path" or "path"; directories end in '/'). */
	private static List<String> contentsEntries(Path contents) throws IOException {
		return Files.readAllLines(contents).stream().filter(l -> l.trim().length() > 0 && l.indexOf('=') == -1)
			.map(l -> l.trim().replaceFirst("^[0-9]{4}\\s+", "").replaceFirst("/$", "")).collect(Collectors.toList());
	}

	private static void delete(Path p) throws IOException {
		if (p == null || !Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
			try (Stream<Path> s = Files.list(p)) {
				for (Path c : s.collect(Collectors.toList())) {
					delete(c);
				}
			}
		}
		Files.delete(p);
	}

	/** Collects a process's output; await returns the text since the last await once a text shows. */
	private static class Output extends Thread {
		private final InputStream stream;
		private final OutputStream in;
		private final StringBuilder all = new StringBuilder();
		private int consumed = 0;
		String lastChunk;
		String found;

		Output(Process p) {
			this.stream = p.getInputStream();
			this.in = p.getOutputStream();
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

		void send(String answer) throws IOException {
			in.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
		}

		String await(String text) {
			awaitAny(text);
			return lastChunk;
		}

		synchronized String awaitAny(String... texts) {
			long end = System.currentTimeMillis() + 120000;
			while (true) {
				int best = -1;
				found = null;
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
					fail("none of " + Arrays.toString(texts) + " in the output:\n" + all);
				}
				try {
					wait(wait);
				} catch (InterruptedException ie) {
					fail("interrupted");
				}
			}
		}

		/** Lets the process run to its end (Enter or Y where it asks) and checks that it ends with 0. */
		void end(Process p) throws Exception {
			for (int i = 0; i < 20 && !p.waitFor(2, TimeUnit.SECONDS); i++) {
				String rest;
				synchronized (this) {
					rest = all.substring(consumed);
				}
				if (rest.contains("(Y/N)") || rest.contains("Press Enter to continue")) {
					awaitAny("(Y/N)", "Press Enter to continue");
					send(found.equals("(Y/N)") ? "Y" : "");
				}
			}
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "did not end:\n" + text());
			assertEquals(0, p.exitValue(), text());
		}
	}
}
