package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Installs the Sample Editor Plug-ins, which require the Sample Editor, through the real start in
 * console mode into a new directory and looks at what the install wrote there; a second run finds
 * them installed. Then the rules the install rests on: a build module whose zip does not match its
 * checksum stops the install, unless -skipSHA256Check is given.
 */
class InstallTest {

	private File installDir;
	private Process corruptServer;

	@AfterEach
	void cleanUp() {
		if (installDir != null) {
			ConsoleDriver.delete(installDir.getParentFile());
		}
		if (corruptServer != null) {
			corruptServer.destroyForcibly();
		}
	}

	@Test
	void consoleInstallOfTwoDependentProducts() throws Exception {
		installDir = new File(Files.createTempDirectory("install").toFile(), "products");
		try (ConsoleDriver d = new ConsoleDriver()) {
			String url = d.startServer();
			assertEquals(0, install(d, url, false), d.text());
			Path dir = installDir.toPath();

			// the files of both products with their modes and links; the ones not ticked are not there
			assertTrue(Files.getPosixFilePermissions(dir.resolve("editor/bin/sample-editor.sh")).contains(PosixFilePermission.OWNER_EXECUTE));
			assertFalse(Files.getPosixFilePermissions(dir.resolve("editor/editor.conf")).contains(PosixFilePermission.OWNER_EXECUTE));
			assertEquals(Paths.get("sample-editor.sh"), Files.readSymbolicLink(dir.resolve("editor/bin/edit")));
			assertEquals(Paths.get("spell.sh"), Files.readSymbolicLink(dir.resolve("plugins/bin/spell")));
			assertFalse(Files.exists(dir.resolve("server")));
			assertFalse(Files.exists(dir.resolve("install/products/sampleServer.prop")));

			// what the install knows of them
			String contents = read(dir.resolve("install/bms/SamplePluginsFiles.contents"));
			assertTrue(contents.startsWith("name=e2ei/11/SMP_10.7.0.0.12/Tools/samplePlugins/ALL/SamplePluginsFiles\n"), contents);
			assertTrue(contents.contains("0755 plugins/bin/spell.sh"), contents);
			assertTrue(read(dir.resolve("install/products/sampleEditor.prop"))
				.contains("e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor/props/"));
			String history = read(dir.resolve("install/history/history.txt"));
			assertTrue(history.contains("server: " + url), history);
			assertTrue(history.contains("canonical: e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor\n"), history);
			assertTrue(history.contains("canonical: e2ei/11/SMP_10.7.0.0.12/Tools/samplePlugins\n"), history);
			assertTrue(read(dir.resolve("install/history/audit.log")).startsWith("Installation finished at: "));

			// the uninstaller
			try (JarFile jar = new JarFile(dir.resolve("install/jars/DistMan.jar").toFile())) {
				assertEquals("com.wm.distman.install.DistManUninstallMain", jar.getManifest().getMainAttributes().getValue("Main-Class"));
			}
			assertTrue(Files.isExecutable(dir.resolve("bin/uninstall")));
			assertTrue(read(dir.resolve("bin/uninstall")).contains("install/jars/DistMan.jar -installDir \"" + installDir + "\""));

			// a second run finds them installed
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"));
			String tree = d.walkToTree(installDir);
			for (int page = 0; page < 3 && !tree.contains("Sample Editor Plug-ins (Installed)") && tree.contains("\n  +  "); page++) {
				d.send("+");
				tree = tree + d.await("Enter your choice");
			}
			assertTrue(tree.contains("Sample Editor (Installed)") && tree.contains("Sample Editor Plug-ins (Installed)"), tree);
		}
	}

	@Test
	void checksumMismatchStopsTheInstallUnlessSkipped() throws Exception {
		corruptServer = new ProcessBuilder(ConsoleDriver.JAVA, "stubs/DistServer.java", "-port", "0", "-corrupt", "SampleEditorFiles")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(corruptServer.getInputStream(), StandardCharsets.UTF_8)).readLine();
		String url = line.substring(line.indexOf("listening on ") + 13).trim();

		installDir = new File(Files.createTempDirectory("corrupt").toFile(), "products");
		try (ConsoleDriver d = new ConsoleDriver()) {
			assertNotEquals(0, install(d, url, false), d.text());
			assertTrue(d.text().contains("The SHA-256 checksum of the downloaded file is "), d.text());
			assertFalse(new File(installDir, "editor").exists());
		}
		ConsoleDriver.delete(installDir);
		// silent: the run asks nothing, it shows the error and ends with 1
		File script = new File(installDir.getParentFile(), "editor.script");
		Files.write(script.toPath(), ("InstallProducts=e2ei/11/SMP_10.7.0.0.LATEST/Tools/sampleEditor\nLicenseAgree=Accept\nInstallDir="
			+ installDir.getAbsolutePath() + "\njdkHome=" + System.getProperty("java.home") + "\n").getBytes(StandardCharsets.ISO_8859_1));
		try (ConsoleDriver d = new ConsoleDriver()) {
			d.startInstaller("-serverURL", url, "-readScript", script.getPath());
			assertEquals(1, d.waitFor(60), d.text());
			assertTrue(d.text().contains("ERROR: The file ") && !d.text().contains("Response [r]"), d.text());
		}
		ConsoleDriver.delete(installDir);
		try (ConsoleDriver d = new ConsoleDriver()) {
			assertEquals(0, install(d, url, true), d.text());
			assertTrue(new File(installDir, "editor/README.txt").isFile());
		}
	}

	/**
	 * Installs the plug-ins (with the editor) into installDir from url; a download that fails is
	 * cancelled. Returns the installer's exit code.
	 */
	private int install(ConsoleDriver d, String url, boolean skipSHA256Check) throws Exception {
		if (skipSHA256Check) {
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"), "-skipSHA256Check");
		} else {
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"));
		}
		d.tick(d.walkToTree(installDir), "Sample Editor Plug-ins");
		d.send("C");
		d.continueToReady();
		d.send("C");
		if (d.awaitAny("r  Retry", "Products:").equals("Products:")) {
			return d.waitFor(60);
		}
		d.await("Response [r]:");
		d.send("c");
		return d.waitFor(60);
	}

	private static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}
}
