package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.distman.custominstall.MultiRootUtils;

class InstallerProductPropsTest {

	/**
	 * The third path segment carries the version after "_", and the last segment is the product
	 * name. The tests below read both from these paths.
	 */
	private static final String CORE = "dist/11/DMI_10.7.0.0.12/core/CustomInstall";
	private static final String IS = "dist/11/IS_10.7.0.0.40/server/integrationServer";
	private static final String IS_OLD = "dist/11/IS_10.5.0.0.3/server/integrationServer";
	private static final String ADAPTER = "dist/11/ADP_10.7.0.0.2/adapters/sapAdapter";
	private static final String OTHER = "dist/11/OTH_1.0.0.0.1/tools/otherTool";
	private static final String NEEDS_OTHER = "dist/11/NO_1.0.0.0.1/tools/needsOther";

	/** A platform code that is not this machine's. */
	private static final String FOREIGN = DistManUtils.isAnyWindows() ? "LNXAMD64" : "W64";

	private InstallerProductProps ipp;
	private Properties catalogue;

	@TempDir
	Path tmp;

	/**
	 * keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static void put(Properties p, String node, String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(node + "/props/" + keyValues[i], keyValues[i + 1]);
		}
	}

	@BeforeEach
	void setUp() {
		// The installer access is static; it is cleared here and in tearDown so tests do not see
		// each other's install directory.
		InstallerProductProps.setInstallerAccess(null);
		Properties p = new Properties();
		put(p, CORE, "flags", "UninstallType,HiddenType", "displayName", "Core");
		put(p, CORE + "/ALL/BM_core", "expanded_size", "100", "compressed_size", "40");
		put(p, CORE + "/ALL/jars/coreMsgs", "size", "10", "resource", "true", "version", "1.2");
		// extraSpace "1k" adds 1024 to the install size: 1000 + 1024 = 2024.
		put(p, IS, "displayName", "Integration Server", "displayGroup", "Servers/Runtime",
				"requiresRegexp", ".*/CustomInstall", "optionalRegexp", ".*/otherTool", "extraSpace", "1k");
		put(p, IS + "/ALL/BM_is", "expanded_size", "1000", "compressed_size", "400");
		put(p, IS + "/ALL/jars/isPanels", "size", "5", "timestamp", "200");
		put(p, IS + "/" + FOREIGN + "/BM_is_native", "expanded_size", "7");
		// Modules under ALL-strong count only at encryption level "strong".
		put(p, IS + "/ALL-strong/BM_is_crypto", "expanded_size", "3");
		put(p, IS + "/panels/isConfig", "class", "x.IsConfigPanel", "stage", "PostFileCopy", "flags", "AlwaysExecuteType");
		put(p, IS + "/panels/isOther", "class", "x.IsOtherPanel");
		put(p, IS_OLD, "displayName", "Integration Server");
		put(p, IS_OLD + "/ALL/BM_is", "expanded_size", "900");
		put(p, ADAPTER, "requiresRegexp", ".*/integrationServer,.*/CustomInstall",
				"requiresVersionRegexp", "10\\.7\\..*", "flags", "AlwaysSelectedType");
		// Exactly one of UNIX and W32 is supported on the running machine, as asserted below.
		put(p, ADAPTER + "/UNIX/BM_adp", "expanded_size", "5");
		put(p, ADAPTER + "/W32/BM_adp", "expanded_size", "5");
		put(p, OTHER, "displayName", "Other");
		put(p, OTHER + "/" + FOREIGN + "/BM_other", "expanded_size", "1");
		put(p, NEEDS_OTHER, "requiresRegexp", ".*/otherTool");
		put(p, NEEDS_OTHER + "/ALL/BM_needs", "expanded_size", "1");
		catalogue = p;
		ipp = new InstallerProductProps();
		ipp.initInstallerProductProps(p, false);
	}

	@Test
	void parsesCatalogue() {
		// All six catalogue products are remote. Local ones stay null until read from disk.
		assertEquals(6, ipp.getRemoteProducts().length);
		assertNull(ipp.getLocalProducts());
		assertEquals("10.7.0.0.40", ipp.productVersionString(IS, "Any"));
		assertEquals("Integration Server", ipp.getProductDisplayName(IS));
		assertEquals("Servers/Runtime", ipp.getProductDisplayGroupUS(IS));
		// A missing displayGroup gives "", while a missing displayName falls back to the last path
		// segment.
		assertEquals("", ipp.getProductDisplayGroup(CORE));
		// Display name plus the first two version parts.
		assertEquals("Integration Server 10.7", ipp.getPrettyName(IS));
		assertEquals("needsOther", ipp.getProductDisplayName(NEEDS_OTHER));
		assertTrue(ipp.productIsUninstallType(CORE) && ipp.productIsHiddenType(CORE));
		// getChildren lists every platform child; only supportedBuildModules filters them.
		assertArrayEquals(new String[] {"ALL", "ALL-strong", FOREIGN}, sorted(ipp.getChildren(IS)));
		assertArrayEquals(new String[] {CORE + "/ALL/BM_core"}, ipp.supportedBuildModules(CORE, "Any"));
		assertArrayEquals(new String[] {CORE + "/ALL/jars/coreMsgs"}, ipp.productJars(CORE, "Any"));
		// Only jars flagged resource=true.
		assertArrayEquals(new String[] {CORE + "/ALL/jars/coreMsgs"}, ipp.getResourceJars("Any", true));
		assertEquals("1.2", ipp.jarVersion(CORE + "/ALL/jars/coreMsgs"));
		assertEquals(400, ipp.buildModuleCompressedSize(IS + "/ALL/BM_is"));
		// Under "Any", neither the foreign native module (7) nor the ALL-strong one (3) counts:
		// 1000 + 1024.
		assertEquals(1000 + 1024, ipp.productInstallSize(IS, "Any"));
		assertEquals("10.7.0.0.40", ipp.buildModuleVersion(IS + "/ALL/BM_is"));
		assertNull(ipp.buildModuleVersion(null));
		assertArrayEquals(new String[] {"isConfig", "isOther"}, ipp.getInstallerPanels(IS));
		assertArrayEquals(new String[] {IS + "/panels/isConfig"}, ipp.getAlwaysExecutePanels(IS));
		// With 2, 2 the result is the third path segment alone.
		assertEquals("IS_10.7.0.0.40", ipp.subPath(IS, 2, 2));
		assertNull(ipp.subPath(null, 2, 2));
		assertEquals("BM_x#2", ipp.getNodeName("BM_x#2"));
		// Keeps the first three segments of the seven-segment path.
		assertEquals("dist/11/IS_10.7.0.0.40", ipp.getParent(IS + "/ALL/BM_is", 3));
	}

	@Test
	void filtersPlatformAndEncryption() {
		assertArrayEquals(new String[] {IS + "/ALL/BM_is"}, ipp.supportedBuildModules(IS, "weak"));
		assertArrayEquals(new String[] {IS + "/ALL-strong/BM_is_crypto", IS + "/ALL/BM_is"},
				sorted(ipp.supportedBuildModules(IS, "strong")));
		assertEquals(2, ipp.buildModules(IS, "weak").length);
		assertEquals(1, ipp.supportedBuildModules(ADAPTER, "Any").length);
		// A product with only foreign modules gives null, not an empty array.
		assertNull(ipp.supportedBuildModules(OTHER, "Any"));

		// Drops OTHER (no supported module), then NEEDS_OTHER, which requires it. IS stays because
		// its link to OTHER is only optional.
		ipp.processPlatformExclude("requiresRegexp", "requiresVersionRegexp", true);
		Set<String> remote = new HashSet<String>(Arrays.asList(ipp.getRemoteProducts()));
		assertFalse(remote.contains(OTHER));
		assertFalse(remote.contains(NEEDS_OTHER));
		assertTrue(remote.contains(IS));

		ipp.processOptionalPlatformExclude("optionalRegexp", "optionalVersionRegexp", true);
		// IS's optional reference to the dropped product is removed from its props.
		assertNull(ipp.getProp(IS, "optionalRegexp"));
	}

	@Test
	void matchesDependenciesWithVersions() {
		String[] all = ipp.getRemoteProducts();
		// Without an index, every entry of the comma list counts. Index 0 and 1 pick the first or
		// second entry.
		assertArrayEquals(new String[] {IS, CORE}, ipp.getTargetDependProducts(all, ADAPTER));
		assertArrayEquals(new String[] {IS}, ipp.getTargetDependProducts(all, ADAPTER, "requiresRegexp", "requiresVersionRegexp", 0));
		assertArrayEquals(new String[] {CORE}, ipp.getTargetDependProducts(all, ADAPTER, "requiresRegexp", "requiresVersionRegexp", 1));
		// IS_OLD is 10.5 and fails requiresVersionRegexp, and no CORE is offered, so null.
		assertNull(ipp.getTargetDependProducts(new String[] {IS_OLD}, ADAPTER));
		assertNull(ipp.getTargetDependProducts(all, CORE));

		Set<String> deps = new HashSet<String>();
		// The empty set is the visited set, and deps collects the result.
		ipp.getTransitiveDependencies(all, ADAPTER, new HashSet<String>(), deps);
		assertEquals(new HashSet<String>(Arrays.asList(IS, CORE)), deps);

		// Keyed by the last path segment.
		assertEquals(IS, ipp.getProductHash(false, true, false).get("integrationServer"));
	}

	@Test
	void filtersProductsAndJars() {
		ipp.setProductIsEnabled(ADAPTER, true);
		ipp.setProductIsEnabled(IS, true);
		// Terms are joined by "&&", and "!" negates one.
		assertEquals(Arrays.asList(ADAPTER), ipp.filterProducts("remoteProducts&&flag==AlwaysSelectedType&&enabled"));
		assertEquals(Arrays.asList(IS), ipp.filterProducts("remoteProducts&&enabled&&!flag==AlwaysSelectedType&&productName==integrationServer"));
		assertTrue(ipp.filterProducts("localProducts&&enabled").isEmpty());
		assertEquals(2, ipp.getEnabledRemoteProducts().length);

		String jar = IS + "/ALL/jars/isPanels";
		assertArrayEquals(new String[] {jar}, ipp.filterJarsByTimestamp(new String[] {jar}));
		ipp.setProp(IS, "checkpoint", "100");
		// With checkpoint 100 set on the product, the jar with timestamp 200 is filtered out.
		assertEquals(0, ipp.filterJarsByTimestamp(new String[] {jar}).length);

		ipp.setChildren(IS + "/ALL", "");
		// Emptying the ALL children hides BM_is from supportedBuildModules, but productJars still
		// finds the jar.
		assertNull(ipp.supportedBuildModules(IS, "weak"));
		assertArrayEquals(new String[] {jar}, ipp.productJars(IS, "weak"));
	}

	@AfterEach
	void tearDown() {
		InstallerProductProps.setInstallerAccess(null);
	}

	private InstallerAccess access(String installDir) throws Exception {
		InstallerAccess ia = new InstallerAccess();
		ia.setInstallDir(installDir);
		InstallerProductProps.setInstallerAccess(ia);
		return ia;
	}

	@Test
	void writtenPropFileIsReadBackAsLocalProduct() throws Exception {
		String dir = tmp.toString();
		access(dir);
		ipp.setProp(IS, "installDate", "123");
		ipp.setProp(IS, "installDirMultiRootNo", "2");
		// Writes install/products/<product name>.prop in ISO-8859-1 with only this product's keys.
		ipp.writeProductPropFile(dir, IS);
		File prop = new File(dir, "install/products/integrationServer.prop");
		List<String> lines = Files.readAllLines(prop.toPath(), Charset.forName("ISO-8859-1"));
		assertTrue(lines.contains(IS + "/props/installDirMultiRootNo=2"), lines.toString());
		assertFalse(lines.toString().contains(CORE));

		InstallerProductProps second = new InstallerProductProps();
		second.populateLocalInstallerProductProps(dir);
		assertArrayEquals(new String[] {IS}, second.getLocalProducts());
		assertEquals("Servers/Runtime", second.getProductDisplayGroupUS(IS));
		assertEquals("123", second.getProp(IS, "installDate"));
		// The size read back from disk is the same 2024 as from the catalogue.
		assertEquals(1000 + 1024, second.productInstallSize(IS, "weak"));

		// catalogue + installed: the rewritten file keeps the local-only keys
		second.initInstallerProductProps(catalogue, false);
		// Local props laid over the catalogue: the rewritten file keeps keys that only the
		// installed file had.
		second.populateLocalInstallerProductProps(dir);
		second.writeProductPropFile(dir, IS, ".newprop");
		String text = new String(Files.readAllBytes(new File(dir, "install/products/integrationServer.newprop").toPath()), "ISO-8859-1");
		assertTrue(text.contains(IS + "/props/installDate=123"));
	}

	@Test
	void contentsFileReadsAsTheReadersParseIt() throws Exception {
		String dir = tmp.toString();
		InstallerAccess ia = access(dir);
		String bm = IS + "/ALL/BM_is";
		// A mode or "null" before a path is a prefix; the parsed paths below come without it.
		ipp.writeBuildModulePropFile(dir, bm, "BM_is", new String[] {"0755 bin/run.sh", "bin/", "lib/a.jar", "null lib/b.txt"});
		List<String> lines = Files.readAllLines(new File(dir, "install/bms/BM_is.contents").toPath());
		assertEquals("name=" + bm, lines.get(0));

		// parsed[0] holds the header key and value, and parsed[1] holds the paths.
		String[][] parsed = new MultiRootUtils(ia).extractBMFiles(new MultiRootUtils(ia).contentsFile("BM_is", null));
		assertArrayEquals(new String[] {"bin/run.sh", "bin/", "lib/a.jar", "lib/b.txt"}, parsed[1]);
		assertEquals("name", parsed[0][0]);
		assertEquals(bm, parsed[0][1]);

		ipp.writeProductPropFile(dir, IS);
		ipp.populateLocalInstallerProductProps(dir);
		// The path is normalized before lookup. A directory entry such as "bin" has no owner.
		assertArrayEquals(new String[] {IS}, ipp.getFileProductOwner(new File(dir, "bin/../lib/a.jar")));
		assertNull(ipp.getFileProductOwner(new File(dir, "bin")));
		assertNull(ipp.getFileProductOwner(new File(dir, "lib/other.jar")));
	}

	@Test
	void numbersMultiRootDirectories() throws Exception {
		String dir = tmp.toString();
		access(dir);
		// Without installDir there is no multi-root number, and the install dir itself is
		// returned.
		assertNull(ipp.getMultiRootNo(IS));
		assertEquals(dir, ipp.productInstallDir(IS, false, true));

		ipp.setProp(IS, "installDir", "isHome");
		assertEquals("isHome", ipp.productInstallDir(IS, false, false));
		// A relative installDir is resolved against the install dir when the second argument is
		// true.
		assertEquals(new File(dir, "isHome").getPath(), ipp.productInstallDir(IS, true, true));
		assertEquals("2", ipp.getMultiRootNo(IS));

		ipp.setProp(IS, "installDirMultiRootNo", "2");
		ipp.setProp(ADAPTER, "installDir", "isHome");
		// A product with an already numbered installDir reuses that number.
		assertEquals("2", ipp.getMultiRootNo(ADAPTER));
		ipp.setProp(OTHER, "installDir", "otherHome");
		ipp.setProp(CORE, "installDirMultiRootNo", "3");
		// A new directory gets one more than the highest number in use: 3 + 1 = 4.
		assertEquals("4", ipp.getMultiRootNo(OTHER));
	}

	@Test
	void partialRequirementsSplitTheBuildModules() {
		ipp.setProductIsEnabled(ADAPTER, true);
		// While IS is disabled, ADAPTER's partial requirement selects only BM_is of it.
		// BM_is_extra goes to the off set.
		ipp.setProp(ADAPTER, "partialRequiresBM", ".*/BM_is");
		ipp.setProp(IS + "/ALL/BM_is_extra", "expanded_size", "1");
		String bm = IS + "/ALL/BM_is";
		assertEquals(Arrays.asList(bm), ipp.getPartialHashArray().get(ADAPTER));
		assertEquals(new HashSet<String>(Arrays.asList(bm)), ipp.getPartialOnBMSet());
		assertEquals(new HashSet<String>(Arrays.asList(IS)), ipp.getPartialProductsSet());
		assertEquals(new HashSet<String>(Arrays.asList(IS + "/ALL/BM_is_extra")), ipp.getPartialOffBMSet());

		ipp.setProductIsEnabled(IS, true);
		// Once IS is enabled it is no longer partial.
		assertTrue(ipp.getPartialProductsSet().isEmpty());
	}

	private static String[] sorted(String[] a) {
		String[] copy = a.clone();
		Arrays.sort(copy);
		return copy;
	}
}
