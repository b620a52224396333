package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Records a script while installing (console, -writeScript), replays it through the real start
 * (-readScript, silent) into another directory and compares the two installations; then a script
 * whose licence is not accepted and one that names a product the server does not have. Then a
 * script for an image (-writeImageScript), which installs nothing, replayed into an image.
 */
class ScriptTest {

	private static final String EDITOR = "e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor";
	private static final String PLUGINS = "e2ei/11/SMP_10.7.0.0.12/Tools/samplePlugins";

	private File work;

	@AfterEach
	void cleanUp() {
		ConsoleDriver.delete(work);
	}

	@Test
	void recordThenReplayThenErrorExits() throws Exception {
		work = Files.createTempDirectory("script").toFile();
		File recorded = new File(work, "recorded");
		File script = new File(work, "install.script");
		try (ConsoleDriver d = new ConsoleDriver()) {
			String url = d.startServer();

			// record while installing
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"),
				"-writeScript", script.getPath());
			// The editor is selected together with the plug-ins.
			d.tick(d.walkToTree(recorded), "Sample Editor Plug-ins");
			d.send("C");
			d.continueToReady();
			d.send("C");
			assertEquals(0, d.waitFor(120), d.text());
			// The script is read as a properties file.
			Properties p = load(script);
			assertEquals(recorded.getAbsolutePath(), p.getProperty("InstallDir"));
			assertEquals("Accept", p.getProperty("LicenseAgree"));
			List<String> products = Arrays.asList(p.getProperty("InstallProducts").split(","));
			assertTrue(products.contains(EDITOR) && products.contains(PLUGINS), products.toString());

			// replay silently into another directory: the same products, no question
			File replayed = new File(work, "replayed");
			// Only InstallDir differs, so both listings must match apart from logs.
			assertEquals(0, replay(d, url, p, replayed, "replay.script"), d.text());
			assertFalse(d.text().contains("Enter your choice"), d.text());
			assertTrue(new File(replayed, "install/products/samplePlugins.prop").isFile(), d.text());
			assertEquals(listing(recorded), listing(replayed));

			// the licence is not accepted: nothing is installed
			Properties rejected = (Properties) p.clone();
			rejected.setProperty("LicenseAgree", "Reject");
			File notInstalled = new File(work, "rejected");
			assertNotEquals(0, replay(d, url, rejected, notInstalled, "rejected.script"), d.text());
			assertTrue(d.text().contains("The license agreements are not accepted"), d.text());
			assertFalse(new File(notInstalled, "editor").exists());

			// a product the server does not have
			Properties unknown = (Properties) p.clone();
			// One unknown product fails the whole run, and the log names it.
			unknown.setProperty("InstallProducts", p.getProperty("InstallProducts") + ",e2ei/11/SMP_10.7.0.0.12/Tools/noSuchProduct");
			assertNotEquals(0, replay(d, url, unknown, new File(work, "unknown"), "unknown.script"), d.text());
			assertTrue(d.text().contains("selects products that are not available"), d.text());
			assertTrue(d.text().contains("noSuchProduct"), d.text());

			// a script written without -dockerCreateImage: the Docker image run ends at once and says why
			d.startInstaller("-serverURL", url, "-readScript", script.getPath(), "-dockerCreateImage", "sample");
			// The exit code is exactly 1, not just nonzero.
			assertEquals(1, d.waitFor(120), d.text());
			assertTrue(d.text().contains("are not docker containerized"), d.text());
		}
	}

	@Test
	void imageScriptThenImageFromIt() throws Exception {
		work = Files.createTempDirectory("imageScript").toFile();
		File script = new File(work, "image.script");
		File image = new File(work, "image.zip");
		try (ConsoleDriver d = new ConsoleDriver()) {
			String url = d.startServer();

			// the panels are walked (no install directory) and the script written; nothing is installed
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"),
				"-writeImageScript", script.getPath());
			// No install directory is asked, so the first page is the product tree.
			d.tick(d.await("Enter your choice"), "Sample Root Agent");
			d.send("C");
			assertTrue(d.continueToReady().contains("A script that creates an image"), d.text());
			d.send("C");
			assertEquals(0, d.waitFor(120), d.text());
			assertFalse(d.text().contains("Installation directory"), d.text());
			// Only the script exists in work, so nothing was installed there.
			assertEquals(Arrays.asList("image.script"), Arrays.asList(work.list()));
			assertTrue(load(script).getProperty("InstallProducts").contains("/Servers/sampleRootAgent"), d.text());

			// replayed silently, the script writes the image
			d.startInstaller("-serverURL", url, "-readScript", script.getPath(), "-writeImage", image.getPath());
			assertEquals(0, d.waitFor(120), d.text());
			try (ZipFile zip = new ZipFile(image)) {
				// Entry names join the path segments with commas.
				assertTrue(zip.getEntry("install.prop") != null && zip.getEntry("e2ei,11,SMP_10.7.0.0.12,SampleRootAgentUnix.zip") != null);
			}
		}
	}

	/** Writes script with InstallDir = dir under name and installs from it; returns the exit code. */
	private int replay(ConsoleDriver d, String url, Properties script, File dir, String name) throws Exception {
		// The caller's properties stay unchanged. The file goes under work, so cleanUp deletes it.
		Properties p = (Properties) script.clone();
		p.setProperty("InstallDir", dir.getAbsolutePath());
		File file = new File(work, name);
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
		d.startInstaller("-serverURL", url, "-readScript", file.getPath());
		return d.waitFor(120);
	}

	private static Properties load(File f) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	/** The paths under dir, without the logs. */
	private static TreeSet<String> listing(File dir) throws Exception {
		Path root = dir.toPath();
		try (Stream<Path> s = Files.walk(root)) {
			// Separators are normalized to '/' so listings compare on every platform.
			return s.map(x -> root.relativize(x).toString().replace(File.separatorChar, '/'))
				.filter(x -> !x.endsWith("Log.txt") && !x.contains("logs"))
				.collect(Collectors.toCollection(TreeSet::new));
		}
	}
}
