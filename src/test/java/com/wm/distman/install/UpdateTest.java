/*
 * End-to-end and unit tests of the installer's update path, all working in a fresh temporary
 * directory per test. The first two tests drive the console installer through one ConsoleDriver,
 * so their runs happen in order and each run's assertions depend on the files the run before it
 * left behind. The remaining tests build an InstallerProductProps model with model(): the remote
 * catalogue comes from a Properties object, and the installed products come from .prop files that
 * write() puts under work/install/products. They then call MultiRootHelper, UpgradeHelper,
 * FileSaveManager or ArchiveHelper directly. model() sets a static installer access, and cleanUp
 * clears it after every test.
 */
package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.distman.custominstall.ArchiveHelper;
import com.wm.distman.custominstall.FileSaveManager;
import com.wm.distman.custominstall.MultiRootHelper;
import com.wm.distman.custominstall.MultiRootUtils;
import com.wm.distman.custominstall.UpgradeHelper;

/**
 * Updates an installation through the real start (console): Sample Editor build 12 of the
 * sandbox "sample", then from the sandbox "sample2" its build 15 (an upgrade), then the
 * service pack of build 15, which archives the build module it replaces; -revert puts the
 * archive back. An installation of another suite or version, or one too old, is refused.
 * Then the rules: upgraded, obsolete and orphaned build modules, files kept, service packs.
 */
class UpdateTest {

	/**
	 * Passed as -jdkHome so that each installer run uses the same Java runtime as the tests.
	 */
	private static final String JAVA_HOME = System.getProperty("java.home");

	/**
	 * A new empty directory for each test; the installs, the written product records and the model
	 * all point here.
	 */
	@TempDir
	Path work;

	@AfterEach
	void cleanUp() {
		// model() stores its access statically; clearing it keeps the next test from inheriting an
		// access rooted in a deleted temp directory.
		InstallerProductProps.setInstallerAccess(null);
	}

	@Test
	void upgradeServicePackAndRevert() throws Exception {
		// The File form is what walkToTree types at the directory prompt; the Path form is used
		// for the file assertions.
		File dir = work.resolve("products").toFile();
		Path p = dir.toPath();
		try (ConsoleDriver d = new ConsoleDriver()) {
			String url = d.startServer();
			// The second sandbox is reached by swapping the script name in the served URL; if the
			// URL lacked "/sample.cgi", both runs would use the same catalogue.
			String url2 = url.replace("/sample.cgi", "/sample2.cgi");
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", JAVA_HOME);
			d.tick(d.walkToTree(dir), "Sample Editor");
			d.send("C");
			d.continueToReady();
			d.send("C");
			finish(d);
			// User settings written after build 12, which the later upgrade and service pack must
			// leave untouched (checked after each run).
			Files.write(p.resolve("editor/editor.conf"), "tabSize=2\n".getBytes(StandardCharsets.UTF_8)); // the user's settings

			// build 15 over build 12: the tree shows both, the service pack only comes with build 15
			d.startInstaller("-serverURL", url2, "-console", "-jdkHome", JAVA_HOME);
			String tree = d.walkToTree(dir);
			assertTrue(tree.contains("Sample Editor 10.7.0.0.12 (Installed)") && tree.contains("Sample Editor 10.7.0.0.15"), tree);
			// Ticking the service pack alone asks "Select them?" and marks build 15 too, so a
			// service pack pulls in its target product.
			tree = d.tick(tree, "Sample Editor Service Pack 1");
			assertTrue(d.text().contains("Select them?") && row(tree, "X", "Sample Editor 10.7.0.0.15"), tree);
			// Ticking again clears the service pack but leaves build 15 marked, so this run
			// upgrades to build 15 only.
			tree = d.tick(tree, "Sample Editor Service Pack 1");
			assertTrue(row(tree, "X", "Sample Editor 10.7.0.0.15") && row(tree, " ", "Sample Editor Service Pack 1"), tree);
			d.send("C");
			assertTrue(d.continueToReady().contains("Some selected products are already installed and will be upgraded."));
			d.send("C");
			finish(d);
			assertTrue(read(p.resolve("editor/README.txt")).contains("build 15"));
			assertTrue(read(p.resolve("editor/bin/sample-editor.sh")).contains("build 15") && Files.isExecutable(p.resolve("editor/bin/sample-editor.sh")));
			assertTrue(Files.isRegularFile(p.resolve("editor/lib/hooks.txt")));
			assertEquals("tabSize=2\n", read(p.resolve("editor/editor.conf")), "kept: saveFiles of build 15");
			// The build module record must now name the build-15 module.
			assertTrue(read(p.resolve("install/bms/SampleEditorFiles.contents")).startsWith("name=e2ei/11/SMP_10.7.0.0.15/Tools/sampleEditor/ALL/SampleEditorFiles"));
			String prop = read(p.resolve("install/products/sampleEditor.prop"));
			assertTrue(prop.contains("SMP_10.7.0.0.15") && !prop.contains("SMP_10.7.0.0.12"), prop);
			// A plain upgrade leaves no archive; only the service pack run creates
			// install/archive.
			assertFalse(Files.exists(p.resolve("install/archive")), "a new build is not archived, what a service pack replaces is");
			// Taken before the service pack and compared with the state after the revert.
			TreeMap<String, String> beforeServicePack = snapshot(p);

			// the service pack on the installed build 15: the build module it replaces is archived
			d.startInstaller("-serverURL", url2, "-console", "-jdkHome", JAVA_HOME);
			tree = d.walkToTree(dir);
			// An installed product shows without a build number in this tree.
			assertTrue(tree.contains("Sample Editor (Installed)"), tree);
			d.tick(tree, "Sample Editor Service Pack 1");
			d.send("C");
			d.continueToReady();
			d.send("C");
			finish(d);
			assertTrue(read(p.resolve("editor/README.txt")).contains("Service Pack 1"));
			assertTrue(Files.isRegularFile(p.resolve("editor/lib/fix1.txt")));
			assertEquals("tabSize=2\n", read(p.resolve("editor/editor.conf")), "kept: doNotUpdate of the service pack");
			assertTrue(Files.isRegularFile(p.resolve("install/products/sampleEditorSP1.prop")));
			// The archived record must equal, byte for byte, the build-15 record read before the
			// service pack.
			assertEquals(prop, read(p.resolve("install/archive/products/sampleEditor.prop")));
			try (ZipFile zip = new ZipFile(p.resolve("install/archive/bms/SampleEditorFiles.zip").toFile())) {
				assertTrue(text(zip, "editor/README.txt").contains("build 15"));
				// Symbolic links are kept in the archive as a ___symlinks entry of "link=target"
				// lines rather than as links.
				assertEquals("editor/bin/edit=sample-editor.sh\n", text(zip, "___symlinks"));
			}

			// the revert (as the README runs it): the directory is as it was before the service pack;
			// no server is asked, and the installation keeps its record of the server
			String config = read(p.resolve("install/installconfig.prop"));
			// The revert run gets -installDir instead of -serverURL; the config read just before
			// lets the test prove that the revert leaves installconfig.prop unchanged.
			d.startInstaller("-revert", "-installDir", dir.getPath(), "-jdkHome", JAVA_HOME, "-console");
			d.await("will be installed");
			d.continueToReady();
			d.send("C");
			finish(d);
			// Checks the whole transcript of all runs, not only the last chunk.
			assertFalse(d.text().contains("Couldn't request server") || d.text().contains("ERROR"), d.text());
			assertEquals(config, read(p.resolve("install/installconfig.prop")));
			// The equality holds only because snapshot skips files that every run rewrites.
			assertEquals(beforeServicePack, snapshot(p));
			// The revert must remove both its working directory and the archive it consumed.
			assertFalse(Files.exists(p.resolve("install/archive")) || Files.exists(p.resolve("install/revert")));
			assertTrue(read(p.resolve("install/history/history.txt")).contains("revert: true"));
		}
	}

	@Test
	void otherSuiteVersionOrTooOldIsRefused() throws Exception {
		// write() returns its dir, so other is work/other, with one product of a different suite
		// and version tree.
		Path other = write(work.resolve("other"), "tool", "other/9/OT_9.0.0.0.1/Tools/tool");
		// A custom-install record at version 8.1, used as the too-old case.
		Path old = write(work.resolve("old"), "CustomInstall", "e2ei/11/DMI_8.1.0.0.1/Infrastructure/CustomInstall",
			"flags=UninstallType,HiddenType", "UNIX/CustomInstallUnix/props/version=8.1.0.0.1");
		try (ConsoleDriver d = new ConsoleDriver()) {
			d.startInstaller("-serverURL", d.startServer(), "-console", "-jdkHome", JAVA_HOME);
			d.await("Installation directory");
			d.send(other.toString());
			assertTrue(d.await("Installation directory").contains("The directory " + other
				+ " contains an installation that this installer cannot update."), d.lastChunk);
			d.send(old.toString());
			// An extra Y/N prompt appears only in some environments (the answer comments on
			// running as root); either way the flow continues at the host name prompt.
			if (d.awaitAny("Host name", "(Y/N)").equals("(Y/N)")) {
				d.send("N"); // running as root: go on anyway
				d.await("Host name");
			}
			// After the empty host name answer the directory is checked, and the too-old message
			// comes back with the next directory prompt.
			d.send("");
			assertTrue(d.await("Installation directory").contains(
				"The installation directory contains products that are too old to be updated by this installer."), d.lastChunk);
		}
	}

	/** MultiRootHelper: build modules installed, upgraded, obsoleted and orphaned by an update. */
	@Test
	void upgradedObsoleteAndOrphanedBuildModules() throws Exception {
		String ed12 = "e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor";
		String ed15 = "e2ei/11/SMP_10.7.0.0.15/Tools/sampleEditor";
		String oldTool = "e2ei/11/SMP_10.7.0.0.12/Tools/oldTool";
		String newTool = "e2ei/11/SMP_10.7.0.0.15/Tools/newTool";
		String agent12 = "e2ei/11/SMP_10.7.0.0.12/Servers/agent";
		String agent15 = "e2ei/11/SMP_10.7.0.0.15/Servers/agent";
		// Installed build 12 has three build modules, all at version 1.
		write(work, "sampleEditor", ed12, "ALL/SampleEditorFiles/props/version=1", "ALL/EditorDocs/props/version=1",
			"ALL/EditorHelp/props/version=1");
		write(work, "oldTool", oldTool, "ALL/OldToolFiles/props/version=1");
		write(work, "shared", "e2ei/11/SMP_10.7.0.0.12/Tools/shared", "ALL/SharedLegacy/props/version=1");
		write(work, "agent", agent12, "installDir=agent", "ALL/AgentFiles/props/version=1");
		// Build 15 upgrades SampleEditorFiles to 2, keeps EditorDocs at 1 and drops EditorHelp.
		Properties remote = props(ed15, "ALL/SampleEditorFiles/props/version=2", "ALL/EditorDocs/props/version=1");
		remote.putAll(props(newTool, "obsoletesProductRegexp=.*/oldTool", "obsoletesBM=SharedLegacy",
			"ALL/NewToolFiles/props/version=2"));
		// Same AgentFiles module, but the product now installs into agent2 instead of agent.
		remote.putAll(props(agent15, "installDir=agent2", "ALL/AgentFiles/props/version=2"));
		InstallerProductProps ipp = model(remote, ed15, newTool, agent15);
		String root = work.toString();

		MultiRootHelper mrh = new MultiRootHelper(access(ipp));
		// Node to comma-separated build modules to install; EditorDocs is absent because version 1
		// is already installed.
		Hashtable install = mrh.buildInstallBMHash();
		assertEquals("[" + ed15 + "/ALL/SampleEditorFiles]", new TreeSet<String>(java.util.Arrays.asList(
			((String) install.get("sampleEditor")).split(","))).toString(), "EditorDocs is there in its version");
		// Build module to the directory it is removed from: AgentFiles from its old "agent"
		// directory, EditorHelp from the root.
		Hashtable remove = mrh.buildOrphanedBMHash(null);
		assertEquals("agent", remove.get("AgentFiles"), "orphaned: the agent goes into another directory now");
		assertEquals(root, remove.get("EditorHelp"), "orphaned: build 15 has no EditorHelp");
		assertEquals(2, remove.size());
		remove = mrh.buildUpgradedBMHash(remove);
		assertEquals(root, remove.get("SampleEditorFiles"));
		// Obsoleting also deletes the obsoleted product's record (checked below), not just its
		// modules.
		remove = mrh.buildObsoletedBMHash(remove, install);
		assertEquals(root, remove.get("OldToolFiles"));
		assertEquals(root, remove.get("SharedLegacy"));
		assertFalse(Files.exists(work.resolve("install/products/oldTool.prop")), "the obsoleted product is gone");
		// Five keys: two orphaned, SampleEditorFiles upgraded, OldToolFiles and SharedLegacy
		// obsoleted; AgentFiles' version change adds no second key.
		assertEquals(5, remove.size());
		// The count equals the number of entries in the removal table, so all five are explored.
		assertEquals(5, new UpgradeHelper(access(ipp), mrh, new MultiRootUtils(access(ipp))).exploreUpgradedBM(remove));
	}

	/** MultiRootHelper: two products in two new directories get two multi-root numbers, through the core's lookup and its workaround. */
	@Test
	void newDirectoriesGetTheirOwnMultiRootNumbers() throws Exception {
		String agent = "e2ei/11/SMP_10.7.0.0.15/Servers/agent";
		String daemon = "e2ei/11/SMP_10.7.0.0.15/Servers/daemon";
		Properties remote = props(agent, "installDir=agentHome");
		remote.putAll(props(daemon, "installDir=daemonHome"));
		// Runs once with the fixedGetMultiRootNo feature left to the superclass and once with it
		// forced off.
		for (boolean fixed : new boolean[] { true, false }) {
			InstallerAccess ia = new InstallerAccess() {
				@Override
				public boolean isFeatureEnabled(Object feature) {
					// Forced off only for that one feature name when fixed is false; every other
					// feature still follows the superclass.
					return (fixed || !"fixedGetMultiRootNo".equals(feature)) && super.isFeatureEnabled(feature);
				}
			};
			ia.setInstallDir(work.toString());
			ia.setInstallerProductPropsInternal(model(remote, agent, daemon));
			Hashtable numbers = new MultiRootHelper(ia).buildInstallDirToMultiRootNoHash(new String[] { agent, daemon }, false);
			// A TreeSet ignores table order; if both directories got the same number the set would
			// shrink to one element and the check would fail.
			assertEquals("[2, 3]", new TreeSet<Object>(numbers.values()).toString(), "fixedGetMultiRootNo " + fixed);
		}
	}

	/** FileSaveManager: the saveFiles rules of the products installed; ArchiveHelper: a service pack needs its product. */
	@Test
	void filesKeptAndServicePackTargets() throws Exception {
		Properties sample2 = new Properties();
		// The path is relative, so the test must run from the project directory that holds stubs/.
		try (InputStream in = Files.newInputStream(Paths.get("stubs/repository/sample2/install.prop"))) {
			sample2.load(in);
		}
		String ed15 = "e2ei/11/SMP_10.7.0.0.15/Tools/sampleEditor";
		String sp = "e2ei/11/SMP_10.7.0.0.16/ServicePacks/sampleEditorSP1";
		// Three rule shapes: a file in a directory, a regex over both directory and name, and a
		// top-level file.
		sample2.setProperty(ed15 + "/props/saveFiles", "editor/editor.conf,conf/.*\\.d/local.*,notes.txt");
		FileSaveManager fsm = new FileSaveManager(access(model(sample2, ed15)));
		// Rules are fetched by directory and matched against the bare file name, e.g.
		// "conf/.*\\.d/local.*" yields a rule for conf/server.d that matches local.cfg.
		assertTrue(matches(fsm.getSaveRules("editor"), "editor.conf"));
		assertFalse(matches(fsm.getSaveRules("editor"), "README.txt"));
		assertTrue(matches(fsm.getSaveRules("conf/server.d"), "local.cfg"));
		assertTrue(matches(fsm.getSaveRules(null), "notes.txt"));
		assertTrue(fsm.getSaveRules("other").isEmpty());

		// the service pack attaches to build 15 only
		write(work, "sampleEditor", "e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor", "ALL/SampleEditorFiles/props/version=10.7.0.0.12");
		// With build 12 installed, the service pack of build 15 is reported as having no installed
		// target product.
		assertEquals("no installed target product", new ArchiveHelper(access(model(sample2))).servicePackNoUpgradeComps().get(sp));
		// Overwrites the same sampleEditor.prop, so build 15 replaces build 12 rather than being
		// added next to it.
		write(work, "sampleEditor", ed15, "ALL/SampleEditorFiles/props/version=10.7.0.0.15");
		assertTrue(new ArchiveHelper(access(model(sample2))).servicePackNoUpgradeComps().isEmpty());
	}

	// ---- helpers

	/** Lets the install end; fails if it does not end with 0. */
	private static void finish(ConsoleDriver d) throws Exception {
		// "Products:" is treated as the end-of-install summary; only then is the exit code
		// awaited.
		d.await("Products:");
		assertEquals(0, d.waitFor(60), d.text());
	}

	/** Whether the console tree shows product with the box [mark]. */
	private static boolean row(String tree, String mark, String product) {
		// "(?m)" anchors each row; the trailing "\s\s or end" stops "Sample Editor" from matching
		// the row "Sample Editor Service Pack 1", where a single space follows.
		return Pattern.compile("(?m)^\\s*\\d+\\s+\\[" + Pattern.quote(mark) + "\\]\\s+" + Pattern.quote(product) + "\\s*(\\s\\s|$)").matcher(tree).find();
	}

	/**
	 * Path -> mode and contents (jars: their entries) or link target, of everything below dir but
	 * what each run writes anew: the logs, the history, installconfig.prop and the uninstaller jar.
	 */
	private static TreeMap<String, String> snapshot(Path dir) throws Exception {
		TreeMap<String, String> result = new TreeMap<String, String>();
		try (Stream<Path> s = Files.walk(dir)) {
			for (Path f : s.collect(Collectors.toList())) {
				String name = dir.relativize(f).toString();
				// These paths are rewritten by every run, so including them would make the
				// before/after comparison always differ.
				if (name.startsWith("install/history") || name.startsWith("install/logs") || name.equals("installLog.txt")
						|| name.equals("install/installconfig.prop") || name.equals("install/jars/DistMan.jar")) {
					continue;
				}
				// Links are tested first and recorded by target, so a link is never followed into
				// the file it points to.
				if (Files.isSymbolicLink(f)) {
					result.put(name, "-> " + Files.readSymbolicLink(f));
				} else {
					String mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(f, LinkOption.NOFOLLOW_LINKS));
					// Jars are compared by entry names and CRCs; other files by mode plus UTF-8
					// text, directories by mode alone.
					result.put(name, mode + (Files.isDirectory(f) ? " dir" : name.endsWith(".jar") ? " " + entries(f) : " " + read(f)));
				}
			}
		}
		return result;
	}

	/** dir/install/products/&lt;node&gt;.prop as the install writes it, of product with the props "key=value" (keys below the product). */
	private static Path write(Path dir, String node, String product, String... props) throws Exception {
		Files.createDirectories(dir.resolve("install/products"));
		// Every record starts with the canonical id and a displayName equal to the node name.
		StringBuilder sb = new StringBuilder("canonical=" + product + "\n" + product + "/props/displayName=" + node + "\n");
		for (String kv : props) {
			// A key already holding "/props/" (such as "ALL/X/props/version=1") hangs directly
			// below the product; a plain key like "installDir=agent" goes below product/props/.
			sb.append(product).append(kv.contains("/props/") ? "/" : "/props/").append(kv).append('\n');
		}
		// ISO-8859-1 is the encoding Properties.load assumes for streams.
		Files.write(dir.resolve("install/products/" + node + ".prop"), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		return dir;
	}

	private static Properties props(String product, String... props) throws Exception {
		Properties p = new Properties();
		for (String kv : props) {
			// Splits at the first '=', so values may contain '='; a pair without '=' makes
			// substring throw.
			int eq = kv.indexOf('=');
			String key = kv.substring(0, eq);
			p.setProperty(product + (key.contains("/props/") ? "/" : "/props/") + key, kv.substring(eq + 1));
		}
		return p;
	}

	/** The model of the catalogue remote (enabled: the products given) and the products installed in work. */
	private InstallerProductProps model(Properties remote, String... enabled) throws Exception {
		InstallerProductProps ipp = new InstallerProductProps();
		// The static access is set to this model before the catalogue and installed records are
		// loaded.
		InstallerProductProps.setInstallerAccess(access(ipp));
		ipp.initInstallerProductProps(remote, false);
		ipp.populateLocalInstallerProductProps(work.toString());
		for (String product : enabled) {
			// Only the products named are enabled; with none given, as for ArchiveHelper, nothing
			// is selected.
			ipp.setProductIsEnabled(product, true);
		}
		return ipp;
	}

	private InstallerAccess access(InstallerProductProps ipp) throws Exception {
		// A fresh access for each call, always rooted in work.
		InstallerAccess ia = new InstallerAccess();
		ia.setInstallDir(work.toString());
		ia.setInstallerProductPropsInternal(ipp);
		return ia;
	}

	private static boolean matches(java.util.Vector rules, String name) {
		for (Object rule : rules) {
			// Each rule is a Pattern that must match the whole name; one match is enough.
			if (((Pattern) rule).matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	private static String entries(Path jar) throws Exception {
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			// Rendered as a list of "name crc" strings in zip order.
			return zip.stream().map(e -> e.getName() + " " + e.getCrc()).collect(Collectors.toList()).toString();
		}
	}

	private static String text(ZipFile zip, String entry) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = zip.getInputStream(zip.getEntry(entry))) {
			byte[] buf = new byte[4096];
			// Copies in 4 KB chunks until read returns -1.
			for (int n; (n = in.read(buf)) != -1; ) {
				bytes.write(buf, 0, n);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String read(Path f) throws Exception {
		// Reads whole files as UTF-8, which the assertions and snapshot compare as text.
		return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
	}
}
