package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Installs the Sample Daemon (start and stop commands) and, as root, the Sample Root Agent (root
 * steps) through the real start in console mode; then installs their next build over them from a
 * copy of the sample repository: the running daemon is stopped before the copy and started after,
 * and the root scripts run (as root directly: the path this machine allows; sudo needs a password).
 */
class UnixExtrasTest {

	private File top;
	private Process newerServer;

	@AfterEach
	void cleanUp() {
		if (newerServer != null) {
			// The newer server is a separate JVM. Without this it would outlive a failed test.
			newerServer.destroyForcibly();
		}
		// the daemon ends by itself once its pid file is gone
		ConsoleDriver.delete(top);
	}

	@Test
	void reinstallStopsAndStartsTheDaemonAndRunsTheRootScripts() throws Exception {
		top = Files.createTempDirectory("unix").toFile();
		File installDir = new File(top, "products");
		Path dir = installDir.toPath();
		// The root agent is installed and checked only when the test runs as root.
		boolean root = DistManUtils.isRoot(true, true);

		try (ConsoleDriver d = new ConsoleDriver()) {
			// An empty suffix: on the first install the rows carry only the product names.
			assertEquals(0, install(d, d.startServer(), installDir, "", root), d.text());
		}
		List<String> events = lines(dir.resolve("daemon/logs/events.log"));
		assertEquals(1, events.size(), events.toString());
		// Each line is "start " or "stop " followed by the pid.
		assertTrue(events.get(0).startsWith("start "), events.toString());
		String prop = new String(Files.readAllBytes(dir.resolve("install/products/sampleDaemon.prop")), StandardCharsets.ISO_8859_1);
		String script = dir.resolve("daemon/bin/sampleDaemon.sh").toString();
		// The .prop lines end in a bare "\n", so the expected text includes it.
		assertTrue(prop.contains("sampleDaemon/props/commands/startup/arg.0=" + script + "\n"), prop);
		assertTrue(prop.contains("sampleDaemon/props/commands/shutdown/arg.1=stop\n"), prop);
		if (root) {
			assertEquals(Arrays.asList("post-install script, user root", "post-install action, user root"), lines(dir.resolve("rootagent/logs/root.log")));
			assertTrue(Files.isRegularFile(dir.resolve("bin/afterInstallAsRoot.sh")));
			assertTrue(Files.isRegularFile(dir.resolve("bin/beforeUninstallAsRoot.sh")));
			int mode = ((Integer) Files.getAttribute(dir.resolve("rootagent/bin/rootHelper.sh"), "unix:mode")).intValue();
			// 04000 is the set-user-ID bit of the "unix:mode" attribute.
			assertEquals(04000, mode & 04000, "set-user-ID by setupAsRoot.sh");
		}

		// the next build of both, from a copy of the repository
		Path repo = top.toPath().resolve("repository");
		// The repository is changed only in the copy; the stub repository under stubs/ stays as it
		// is.
		copy(Paths.get("stubs/repository/sample"), repo.resolve("sample"));
		Path catalogue = repo.resolve("sample/install.prop");
		// Only the daemon's and the root agent's lines are moved from build 12 to 13, in keys and
		// in values that start with "=". The other products keep their lines.
		String text = Files.readAllLines(catalogue, StandardCharsets.ISO_8859_1).stream()
			.map(l -> l.matches("e2ei/11/SMP_10.7.0.0.12/Servers/(sampleDaemon|sampleRootAgent)/.*")
				? l.replace("SMP_10.7.0.0.12", "SMP_10.7.0.0.13").replace("=10.7.0.0.12", "=10.7.0.0.13") : l)
			.collect(Collectors.joining("\n", "", "\n"));
		Files.write(catalogue, text.getBytes(StandardCharsets.ISO_8859_1));
		// Port 0 lets the server take any free port. Its first output line names the URL after
		// "listening on ".
		newerServer = new ProcessBuilder(ConsoleDriver.JAVA, "stubs/DistServer.java", "-port", "0", "-repository", repo.toString())
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(newerServer.getInputStream(), StandardCharsets.UTF_8)).readLine();
		// 13 is the length of "listening on ".
		String url = line.substring(line.indexOf("listening on ") + 13).trim();

		try (ConsoleDriver d = new ConsoleDriver()) {
			assertEquals(0, install(d, url, installDir, " 10.7.0.0.13", root), d.text());
			String out = d.text();
			int stop = out.indexOf("Shutting down the products");
			int copy = out.indexOf("Installing ", stop);
			int start = out.indexOf("Starting the products", copy);
			// The stop has to come before the copy and the start after it. Each indexOf searches
			// from the previous position.
			assertTrue(stop > 0 && copy > stop && start > copy, out);
		}
		events = lines(dir.resolve("daemon/logs/events.log"));
		assertEquals(3, events.size(), events.toString());
		// substring(6) removes "start ", leaving the pid. The stop has to name the old pid, and
		// the new start a different one.
		String firstPid = events.get(0).substring(6);
		assertEquals("stop " + firstPid, events.get(1));
		assertTrue(events.get(2).startsWith("start "), events.toString());
		assertNotEquals(firstPid, events.get(2).substring(6));
		prop = new String(Files.readAllBytes(dir.resolve("install/products/sampleDaemon.prop")), StandardCharsets.ISO_8859_1);
		assertTrue(prop.contains("SMP_10.7.0.0.13/Servers/sampleDaemon/props/commands/shutdown/arg.0=" + script + "\n"), prop);
		if (root) {
			// the pre-install script undoes the old build's root steps before the copy
			assertEquals(Arrays.asList("post-install script, user root", "post-install action, user root", "pre-uninstall action, user root",
				"post-install script, user root", "post-install action, user root"), lines(dir.resolve("rootagent/logs/root.log")));
			assertTrue(new String(Files.readAllBytes(dir.resolve("bin/afterInstallAsRoot.sh")), StandardCharsets.UTF_8)
				.contains("PROD_1=e2ei/11/SMP_10.7.0.0.13/Servers/sampleRootAgent\n"));
		}
	}

	/**
	 * The rules: a root action runs in a subshell in the product's directory, a script with /bin/sh,
	 * only when enabled; the local product lists keep the numbers of the scripts in bin/ (PROD_n).
	 */
	@Test
	void sudoActionsAndScriptProductLists() throws Exception {
		top = Files.createTempDirectory("sudo").toFile();
		String a = "e2ei/11/SMP_1.0.0.0.1/Servers/agent", x = "e2ei/11/SMP_1.0.0.0.1/Servers/x", y = "e2ei/11/SMP_1.0.0.0.1/Servers/y";
		java.util.Properties cat = new java.util.Properties();
		cat.setProperty(a + "/props/sudo/postInstallAction", "touch done");
		cat.setProperty(a + "/props/sudo/preUninstallScript", "bin/undo.sh");
		InstallerAccess ia = new InstallerAccess();
		ia.setInstallDir(top.getPath());
		InstallerProductProps.setInstallerAccess(ia);
		InstallerProductProps ipp = new InstallerProductProps();
		ipp.initInstallerProductProps(cat, false);
		ia.setInstallerProductProps(ipp);
		Files.createDirectories(top.toPath().resolve("bin"));
		// The PROD_1_action line is not a product, so the lists below hold x and y only.
		Files.write(top.toPath().resolve("bin/beforeUninstallAsRoot.sh"), ("PROD_1=" + x + "\nPROD_2=" + y + "\nPROD_1_action=yes\n").getBytes());
		Files.write(top.toPath().resolve("bin/afterInstallAsRoot.sh"), ("PROD_1=" + x + "\nPROD_2=" + y + "\n").getBytes());
		try {
			SudoActionsManager sam = new SudoActionsManager(ia, new java.util.ArrayList(Arrays.asList(a)), new java.util.ArrayList(Arrays.asList(a)));
			SudoProduct remote = (SudoProduct) sam.getRemoteSudoProducts().get(0);
			// The install directory is single-quoted for the shell.
			String q = "'" + top.getPath() + "'";
			assertEquals("( cd " + q + " && touch done )", remote.getPostInstallAction().getExecCmdString());
			assertEquals("( cd " + q + " && /bin/sh '" + top.getPath() + "/bin/undo.sh' )", remote.getPreUninstallScript().getExecCmdString());
			assertEquals(null, remote.getPostInstallScript());
			// A root action is disabled until it is enabled explicitly.
			assertTrue(!remote.getPostInstallAction().isEnabled());
			remote.enablePostInstallAction();
			assertTrue(remote.getPostInstallAction().isEnabled());
			assertEquals(4, sam.getSudoActions().length);
			assertEquals(new File(top, "bin/afterInstallAsRoot.sh"), sam.getPostInstallScriptFile());

			// pre-uninstall: index i is PROD_(size-i), the local product missing from the script comes first
			assertEquals(Arrays.asList(a, y, x), ids(sam.getLocalPreUninstallProducts()));
			// post-install: index i is PROD_(i+1), the missing one last
			assertEquals(Arrays.asList(x, y, a), ids(sam.getLocalPostInstallProducts()));
			// The list holds the same object, not a copy, so enabling one affects the other.
			assertTrue(sam.getLocalSudoProducts().get(0) == sam.getLocalPostInstallProducts().get(2));
			assertEquals(Arrays.asList(a), ids(sam.getLocalPreInstallProducts()));
		} finally {
			// The static installer access is cleared so later tests do not see this one.
			InstallerProductProps.setInstallerAccess(null);
		}
	}

	private static List<String> ids(List products) {
		return ((List<SudoProduct>) products).stream().map(SudoProduct::getId).collect(Collectors.toList());
	}

	/** Installs the daemon, and as root the root agent (rows named with suffix); returns the exit code. */
	private static int install(ConsoleDriver d, String url, File installDir, String suffix, boolean root) throws Exception {
		d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"));
		// The suffix names the rows of the next build, e.g. "Sample Daemon 10.7.0.0.13".
		String tree = d.tick(d.walkToTree(installDir), "Sample Daemon" + suffix);
		if (root) {
			d.tick(tree, "Sample Root Agent" + suffix);
		}
		d.send("C");
		d.continueToReady();
		d.send("C");
		// The exit code, waited for up to 120 seconds.
		return d.waitFor(120);
	}

	private static List<String> lines(Path p) throws Exception {
		return Files.readAllLines(p, StandardCharsets.UTF_8);
	}

	private static void copy(Path from, Path to) throws Exception {
		// Only the parent is created; the first walked path is from itself, and copying it creates
		// to.
		Files.createDirectories(to.getParent());
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}
}
