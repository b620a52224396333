/*
 * Installs the editor plug-ins and the server once for the whole class with the console installer,
 * then has each test run the uninstaller on its own copy of that installation and compare
 * directory listings from before and after. The per-class lifecycle lets the setup and teardown
 * methods be instance methods, so they share the driver d and the work and installed paths with
 * the tests. The tests read from installed but never write to it. Everything lives under work, and
 * stop deletes work.
 */
package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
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

	private final ConsoleDriver d = new ConsoleDriver();
	private Path work;
	private Path installed;

	@BeforeAll
	void install() throws Exception {
		String url = d.startServer();

		// The test copies "one" and "rule" and the empty directory are all created under work, so
		// the single delete in stop removes them too.
		work = Files.createTempDirectory("uninstall");
		installed = work.resolve("installed");
		d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"));
		String page = d.walkToTree(installed.toFile());
		// Only the plug-ins and the server are ticked; the uninstall tests then expect Sample
		// Editor to be present as well. Each tick starts from the first page of the text that the
		// previous tick returned.
		for (String product : new String[] { "Sample Editor Plug-ins", "Sample Server" }) {
			page = d.tick(d.firstPage(page), product);
		}
		// The first C leaves the product tree, continueToReady walks the remaining pages, and the
		// second C starts the copy.
		d.send("C");
		d.continueToReady();
		d.send("C");
		d.end();
		assertTrue(Files.isRegularFile(installed.resolve("install/products/sampleServer.prop")), d.text());
	}

	@AfterAll
	void stop() {
		d.close();
		// work is null if the temp directory was never created, so the delete also receives null
		// in that case.
		ConsoleDriver.delete(work == null ? null : work.toFile());
	}

	@Test
	void removesOneProduct() throws Exception {
		Path dir = copy("one");
		TreeSet<String> before = listing(dir);
		// What must disappear is every path listed in the server's contents file, plus the
		// contents file itself, the product prop and the resource jar.
		TreeSet<String> expectedGone = new TreeSet<String>(contentsEntries(dir.resolve("install/bms/SampleServerUnix.contents")));
		expectedGone.add("install/bms/SampleServerUnix.contents");
		expectedGone.add("install/products/sampleServer.prop");
		expectedGone.add("install/jars/sampleServerRes.jar");

		d.startUninstaller("-installDir", dir.toString(), "-console");
		d.tick(d.firstPage(d.await("Enter your choice")), "Sample Server");
		d.send("C");
		d.await("will be uninstalled");
		d.await("Continue (B = back, X = exit) [C]");
		d.send("C");
		d.end();

		// Starting at the last "are uninstalled" keeps earlier pages, which list every product,
		// out of the check.
		String finished = d.text().substring(d.text().lastIndexOf("are uninstalled"));
		assertTrue(finished.contains("Sample Server") && !finished.contains("Sample Editor"), finished);
		TreeSet<String> after = listing(dir);
		TreeSet<String> gone = new TreeSet<String>(before);
		gone.removeAll(after);
		TreeSet<String> added = new TreeSet<String>(after);
		added.removeAll(before);
		assertEquals(expectedGone, gone);
		// The only new paths allowed are the uninstall log and its directory.
		assertEquals(new TreeSet<String>(Arrays.asList("install/logs", "install/logs/uninstallLog.txt")), added);
		String history = new String(Files.readAllBytes(dir.resolve("install/history/history.txt")), StandardCharsets.UTF_8);
		assertTrue(history.contains("UNINSTALL") && history.contains("Sample Server (uninstall)"), history);
	}

	@Test
	void requiredProductCannotGoAlone() throws Exception {
		Path dir = copy("rule");
		TreeSet<String> before = listing(dir);
		d.startUninstaller("-installDir", dir.toString(), "-console");
		d.tick(d.firstPage(d.await("Enter your choice")), "Sample Editor");
		d.send("C");
		String message = d.await("(Y/N)");
		assertTrue(message.contains("Sample Editor Plug-ins requires Sample Editor, which is selected for uninstallation.")
			&& message.contains("The products above depend on the products you selected."), message);
		// N rejects the dependency warning and goes back to product selection, and X exits without
		// removing anything.
		d.send("N");
		d.await("Select the products to uninstall");
		d.await("Enter your choice");
		d.send("X");
		d.end();
		TreeSet<String> after = listing(dir);
		// The uninstaller writes its log even when it exits, so the log is removed from the
		// listing before the comparison.
		after.removeAll(Arrays.asList("install/logs", "install/logs/uninstallLog.txt"));
		assertEquals(before, after);

		// A directory with no installation in it must make the uninstaller stop with exit code 1.
		Path empty = Files.createDirectory(work.resolve("empty"));
		d.startUninstaller("-installDir", empty.toString(), "-console");
		d.await("The uninstaller cannot continue.");
		assertEquals(1, d.waitFor(60));
	}

	// ---- helpers

	/** A copy of the installation (links as links). */
	private Path copy(String name) throws IOException {
		Path target = work.resolve(name);
		try (Stream<Path> s = Files.walk(installed)) {
			// Files.walk lists each directory before its contents, so createDirectories runs
			// before the files inside it are copied.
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
			// Leaves out dir itself and writes separators as '/', so entries match the literal
			// paths used in the tests.
			return s.filter(f -> !f.equals(dir)).map(f -> dir.relativize(f).toString().replace(File.separatorChar, '/'))
				.collect(Collectors.toCollection(TreeSet::new));
		}
	}

	/** The paths of a .contents file (lines "NNNN path" or "path"; directories end in '/'). */
	private static List<String> contentsEntries(Path contents) throws IOException {
		// Lines that contain '=' are header properties and are skipped. A leading four-digit field
		// and a trailing '/' are removed, so "0644 bin/run.sh" becomes "bin/run.sh" and "lib/"
		// becomes "lib".
		return Files.readAllLines(contents).stream().filter(l -> l.trim().length() > 0 && l.indexOf('=') == -1)
			.map(l -> l.trim().replaceFirst("^[0-9]{4}\\s+", "").replaceFirst("/$", "")).collect(Collectors.toList());
	}
}
