package com.wm.distman.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.distman.install.ConsoleDriver;
import com.wm.distman.install.DSConnect;
import com.wm.distman.install.InstallerAccess;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.ProgressUpdater;
import com.wm.distman.install.WithConsoleDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * BuildModuleDeployer run by other code: Caller (a process of its own, as such code would be)
 * deploys the build modules of two sample products into two new directories in turn, through
 * the public API alone, without any window. Each result is compared with the wizard's console
 * install of the same products. A build module that the server does not have comes back as the
 * deployer's last error.
 */
class BuildModuleDeployerTest extends WithConsoleDriver {

	/**
	 * Product keys in the catalogue. Caller enables both of them, and the missing: option adds a
	 * build module under EDITOR's ALL section.
	 */
	private static final String EDITOR = "e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor";
	private static final String PLUGINS = "e2ei/11/SMP_10.7.0.0.12/Tools/samplePlugins";

	@Test
	void deploysLikeTheWizardAndReportsAMissingBuildModule() throws Exception {
		// The wizard and every Caller process use this one server, so they all read the same
		// catalogue.
		String url = d.startServer();

		// the wizard's install of the editor and its plug-ins
		File wizardDir = tmp.resolve("wizard").toFile();
		d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"));
		d.tick(d.walkToTree(wizardDir), "Sample Editor Plug-ins");
		d.send("C");
		d.continueToReady();
		d.send("C");
		// The install must exit with 0. The console text is the failure message.
		assertEquals(0, d.waitFor(120), d.text());

		// the deployer's, into two new directories, one after the other in the same program
		File deployDir = tmp.resolve("deployed").toFile();
		File secondDir = tmp.resolve("second").toFile();
		// One Caller process deploys both directories in turn. The second run shows that a fresh
		// access and cleared lastError carry nothing over from the first. Each directory yields
		// one "deployed" and one "cleared" line.
		assertEquals("deployed\ncleared\ndeployed\ncleared\n", caller(url, "deploy", deployDir, secondDir));
		for (File dir : new File[] { deployDir, secondDir }) {
			for (String files : new String[] { "editor", "plugins" }) {
				// tree() compares file modes and contents as well as names, so the deployer must
				// set the same permissions the wizard does.
				assertEquals(tree(new File(wizardDir, files)), tree(new File(dir, files)), files);
			}
			for (String bm : new String[] { "SampleEditorFiles", "SamplePluginsFiles" }) {
				String contents = "install/bms/" + bm + ".contents";
				// The wizard's contents file is first reduced to what the deployer writes; see
				// deployerContents.
				assertEquals(deployerContents(wizardDir, contents), lines(new File(dir, contents)), contents);
			}
			for (String product : new String[] { "sampleEditor", "samplePlugins" }) {
				String prop = "install/products/" + product + ".prop";
				// lines() drops the installDate line, which differs between the two installs.
				assertEquals(lines(new File(wizardDir, prop)), lines(new File(dir, prop)), prop);
			}
		}

		// a build module that the server does not have; no contents dir
		String error = caller(url, "missing:SampleEditorExtras", tmp.resolve("missing").toFile());
		// The message is matched as a pattern because it carries the server's URL and port. 404 is
		// the HTTP status for a zip the server does not have. "cleared" shows that clearLastError
		// still resets the error.
		assertTrue(error.matches("lastError: java.io.IOException: .*404.*/SampleEditorExtras.zip\ncleared\n"), error);
		File noBms = tmp.resolve("noContentsDir").toFile();
		// Without DIR/bms the deployer fails on its contents dir, and the message names that exact
		// path.
		assertEquals("lastError: com.wm.distman.install.ProvisioningException: Contents dir does not exist: "
			+ new File(noBms, "bms") + "\ncleared\n", caller(url, "noContentsDir", noBms));
	}

	/**
	 * What the deployer writes where the wizard wrote contents: the lines of the zip's entries
	 * ("mode path", the entry ___symlinks among them). The wizard's install also lists the
	 * links it made and every parent directory (path lines without a mode), which
	 * BuildModuleDeployer does not.
	 */
	private static List<String> deployerContents(File dir, String contents) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String line : lines(new File(dir, contents))) {
			// && binds tighter than ||, so a property line (with "=") is always kept. A "mode
			// path" line is kept only when the wizard's file is not a symlink. substring(5) skips
			// the four mode digits and the space, e.g. "0755 bin/x.sh" gives "bin/x.sh".
			if (line.contains("=") || line.matches("\\d{4} .*") && !Files.isSymbolicLink(new File(dir, line.substring(5)).toPath())) {
				result.add(line);
			}
		}
		// The deployer also lists the zip's ___symlinks entry. The result is sorted like lines(),
		// so the two lists compare regardless of order.
		result.add("0644 ___symlinks");
		java.util.Collections.sort(result);
		return result;
	}

	/** Runs Caller; returns its output after the line #####. */
	private static String caller(String url, String option, File... dirs) throws Exception {
		// The child gets this JVM's class path, so it loads the same Caller and deployer classes
		// as the test.
		List<String> command = new ArrayList<String>(Arrays.asList(ConsoleDriver.JAVA, "-cp", System.getProperty("java.class.path"),
			Caller.class.getName(), url, option));
		for (File dir : dirs) {
			command.add(dir.getPath());
		}
		// Stderr is merged into stdout, so one stream holds both the log and the results. It is
		// read to its end before waitFor, so the child cannot block on a full pipe.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String text = out.toString("UTF-8");
		assertEquals(0, p.exitValue(), text);
		// Everything up to the end of the last ##### line is the deployer's own output. Only the
		// result lines follow it.
		return text.substring(text.indexOf("\n", text.lastIndexOf("#####")) + 1);
	}

	/** Relative path -> file mode and content, link target or "dir" of everything below root. */
	private static TreeMap<String, String> tree(File root) throws IOException {
		TreeMap<String, String> result = new TreeMap<String, String>();
		List<Path> paths = new ArrayList<Path>();
		// The walk's stream holds directories open and is closed before any file is read. The walk
		// includes root itself, under the name "".
		try (java.util.stream.Stream<Path> all = Files.walk(root.toPath())) {
			all.forEach(paths::add);
		}
		for (Path f : paths) {
			String name = root.toPath().relativize(f).toString();
			if (Files.isSymbolicLink(f)) {
				result.put(name, "-> " + Files.readSymbolicLink(f));
			} else {
				String mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(f, LinkOption.NOFOLLOW_LINKS));
				result.put(name, mode + (Files.isDirectory(f) ? " dir" : " " + new String(Files.readAllBytes(f), StandardCharsets.UTF_8)));
			}
		}
		// The root alone counts as one entry. Requiring more than 3 keeps two empty or near-empty
		// trees from matching trivially.
		assertTrue(result.size() > 3, root + ": " + result);
		return result;
	}

	/** The lines of a .contents or .prop file, sorted, without the install date. */
	private static List<String> lines(File f) throws IOException {
		List<String> result = new ArrayList<String>();
		// ISO-8859-1 maps every byte to a char, so reading a properties file never fails on its
		// bytes.
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
			if (!line.contains("/props/installDate=")) {
				result.add(line);
			}
		}
		java.util.Collections.sort(result);
		return result;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * The caller: java Caller URL deploy|missing:BM|noContentsDir DIR... Reads the catalogue;
	 * for each DIR in turn, with an access and product props of its own, enables the editor and
	 * its plug-ins (missing:BM adds a build module BM to the editor, which the server does not
	 * have), creates the deployer's contents dir DIR/bms (not with noContentsDir) and runs a
	 * deployer into DIR (with deploy a plain BuildModuleDeployer). Prints a line #####, then for
	 * each DIR "deployed" or "lastError: " and the error, then "cleared" when clearLastError cleared it.
	 */
	public static class Caller extends BuildModuleDeployer {

		/** A failed build module is not retried: it becomes the last error. */
		@Override
		protected boolean bmFailedAskUser(Exception e, ProgressUpdater p, long bytesRead, String entryName) {
			// Only the first failure is kept. A failure without an exception still becomes an
			// IOException naming the entry.
			if (lastError == null) {
				lastError = (e != null) ? e : new IOException("cannot install " + entryName);
			}
			// false means no retry.
			return false;
		}

		public static void main(String[] args) throws Exception {
			String url = args[0];
			Properties catalogue = new Properties();
			InputStream in = new URL(url + "/install.prop").openStream();
			try {
				catalogue.load(in);
			} finally {
				in.close();
			}
			if (args[1].startsWith("missing:")) {
				// A version property under the editor's ALL section is enough to make the
				// catalogue list the build module. The server has no zip for it, hence the 404.
				catalogue.setProperty(EDITOR + "/ALL/" + args[1].substring(8) + "/props/version", "10.7.0.0.12");
			}

			StringBuilder results = new StringBuilder();
			for (int i = 2; i < args.length; i++) {
				File dir = new File(args[i]);
				// Each directory gets a new access and new product props, so nothing from the
				// previous directory's run is reused.
				InstallerAccess ia = new InstallerAccess();
				ia.setInstallDir(dir.getPath());
				if (!args[1].equals("noContentsDir")) {
					new File(dir, "bms").mkdirs(); // the deployer's contents dir
				}
				InstallerProductProps ipp = new InstallerProductProps();
				ipp.initInstallerProductProps(ia, false);
				ipp.initInstallerProductProps(catalogue, true);
				for (String product : Arrays.asList(EDITOR, PLUGINS)) {
					ipp.setProductIsEnabled(product, true);
				}
				ia.setInstallerProductProps(ipp);

				// Only deploy runs the deployer unchanged. The failure options need Caller's
				// override so that a failure ends as lastError.
				BuildModuleDeployer bmd = args[1].equals("deploy") ? new BuildModuleDeployer() : new Caller();
				bmd.setInstallerAccess(ia);
				bmd.setDSConnect(new DSConnect(url));
				bmd.setInstallerProductProps(ipp);
				bmd.run();
				results.append(bmd.getLastError() == null ? "deployed" : "lastError: " + bmd.getLastError()).append("\n");
				bmd.clearLastError();
				// clearLastError must leave getLastError null whether or not the run failed.
				results.append(bmd.getLastError() == null ? "cleared" : "not cleared").append("\n");
			}
			// This marker separates the results from anything the deployer printed before them.
			System.out.println("#####");
			System.out.print(results);
			System.out.flush();
			// The exit code is 0 even after a failure; failures are reported in the printed text,
			// and caller() asserts the 0. exit also ends the process if non-daemon threads remain.
			System.exit(0);
		}
	}
}
