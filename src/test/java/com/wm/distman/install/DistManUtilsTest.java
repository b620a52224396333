package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.distman.custominstall.InstallerVersion;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The DistManUtils rules the installer's jobs rest on. The expected values
 * come from the way the custominstall callers use the results (named in
 * each test), not from the implementation.
 */
class DistManUtilsTest {

	/* Canonical product names: five parts, the last one is the node name. */
	private static final String SJP = "e2ei/11/WIR_10.7.0.0.391/jvm/sjp";
	/**
	 * Its node name starts with "sjp", to show that matching takes whole names and entries.
	 */
	private static final String SJP32 = "e2ei/11/WIR_10.7.0.0.391/jvm/sjp32";
	private static final String LICENSE = "e2ei/11/WIR_10.7.0.0.391/base/license";
	private static final String IS = "e2ei/11/WIR_10.7.0.0.391/server/integrationServer";

	/**
	 * Versions are compared part by part as numbers, and the answer is exactly
	 * -1, 0 or 1: callers test "== 1" / "== -1" (MultiRootHelper, ComponentDependencyBuilder,
	 * ComponentSelectWizardPanel, InstallDirWizardPanel) and ComponentSelectTreeSort /
	 * ComponentSelectTreeComparator use it as a Comparator.
	 */
	@Test
	void compareVersionsComparesNumericParts() {
		// lexically "10.10" < "10.9" and "9.12" > "10.7"; numerically the other way round
		assertEquals(1, DistManUtils.compareVersions("10.10", "10.9"));
		assertEquals(-1, DistManUtils.compareVersions("9.12", "10.7"));
		// exactly 1, not a difference of parts (callers test == 1)
		assertEquals(1, DistManUtils.compareVersions("10.20", "10.3"));
		assertEquals(-1, DistManUtils.compareVersions("10.3", "10.20"));
		assertEquals(0, DistManUtils.compareVersions("10.7.0.0.391", "10.7.0.0.391"));
		// the build number decides between two builds of one release (DLJarsProgressPanel local vs remote)
		assertEquals(1, DistManUtils.compareVersions("10.7.0.0.391", "10.7.0.0.390"));
		// ComponentSelectWizardPanel:782, a JVM build below 1.8.0.0.0 is refused, 1.8.0.0.49 is not
		assertEquals(1, DistManUtils.compareVersions("1.8.0.0.49", "1.8.0.0.0"));
		assertEquals(-1, DistManUtils.compareVersions("1.7.0.0.80", "1.8.0.0.0"));
		// InstallDirWizardPanel:1753, a product of 8.2 or later is not "older than 8.2"
		assertEquals(1, DistManUtils.compareVersions("8.2.0.0.100", "8.2"));
		assertEquals(-1, DistManUtils.compareVersions("8.1.5", "8.2"));
		// InstallDirWizardPanel:1589, os.version "5.1" is older than "6.0", "10.0" is not
		assertEquals(-1, DistManUtils.compareVersions("5.1", "6.0"));
		assertEquals(1, DistManUtils.compareVersions("10.0", "6.0"));
		// usable as a Comparator: antisymmetric
		String[] vs = { "10.7.0.0.391", "10.10", "9.12", "1.8.0.0.49", "8.2" };
		for (int i = 0; i < vs.length; i++) {
			for (int j = 0; j < vs.length; j++) {
				// compare(a, b) must equal -compare(b, a). With i == j this also requires 0 for a
				// version against itself.
				assertEquals(-DistManUtils.compareVersions(vs[j], vs[i]), DistManUtils.compareVersions(vs[i], vs[j]),
						vs[i] + " vs " + vs[j]);
			}
		}
	}

	/**
	 * Null is the smallest version: ComponentSelectWizardPanel:1270 starts with
	 * maxVersion == null and takes the first version because
	 * compareVersions(version, null) == 1.
	 */
	@Test
	void compareVersionsTreatsNullAsSmallest() {
		assertEquals(1, DistManUtils.compareVersions("10.7.0.0.391", null));
		// Even "0" is above null.
		assertEquals(1, DistManUtils.compareVersions("0", null));
		assertEquals(-1, DistManUtils.compareVersions(null, "1.0"));
		// Two nulls are equal, which a Comparator needs.
		assertEquals(0, DistManUtils.compareVersions(null, null));
	}

	/**
	 * The 3-argument form compares only the first n parts: ComponentSelectWizardPanel
	 * resolves a silent script build "WIR_10.7.latest" (buildVer "10.7", 2 parts) by
	 * looking for versions equal in the first 2, then the first 1 part.
	 */
	@Test
	void compareVersionsWithPartCountComparesOnlyLeadingParts() {
		assertEquals(0, DistManUtils.compareVersions("10.7.0.0.391", "10.7", 2));
		assertEquals(0, DistManUtils.compareVersions("10.7.1.0.12", "10.7", 2));
		assertEquals(-1, DistManUtils.compareVersions("10.5.0.0.391", "10.7", 2));
		// With 1 part only the first number counts: 10 against 10.
		assertEquals(0, DistManUtils.compareVersions("10.5.0.0.391", "10.7", 1));
		assertEquals(1, DistManUtils.compareVersions("11.1.0.0.1", "10.7", 1));
		// builds of one release: equal in 4 parts, different in all of them
		assertEquals(0, DistManUtils.compareVersions("10.7.0.0.391", "10.7.0.0.390", 4));
		assertEquals(1, DistManUtils.compareVersions("10.7.0.0.391", "10.7.0.0.390", 5));
		// numeric, as in the 2-argument form
		assertEquals(1, DistManUtils.compareVersions("10.10.0", "10.9", 2));
	}

	/**
	 * versionMatch(regexp, version): requiresVersionRegexp & co. are regular
	 * expressions over the whole version (ComponentDependencyBuilder.checkVersionMatch,
	 * ComponentSelectTreeBuilder.getTargetDependProducts); an empty entry of the
	 * parallel version list means "any version" (the entry at index j of
	 * "requiresVersionRegexp" = ",10\\..*" is ""); LPSelectUtils.matchLP passes two plain
	 * 3-part versions, where "1.0.0" must not attach to "11.0.0".
	 */
	@Test
	void versionMatchIsAWholeRegexpMatchAndEmptyMatchesAny() {
		// Dots are escaped. An unescaped "." matches any character.
		assertTrue(DistManUtils.versionMatch("10\\.7\\..*", "10.7.0.0.391"));
		assertFalse(DistManUtils.versionMatch("10\\.7\\..*", "10.5.0.0.391"));
		assertTrue(DistManUtils.versionMatch("(10\\.5|10\\.7)\\..*", "10.5.0.0.12"));
		assertTrue(DistManUtils.versionMatch("9\\.[0-9]+.*", "9.12.0.0.7"));
		// the whole version must match, not a piece of it
		assertFalse(DistManUtils.versionMatch("10\\.7", "10.7.0.0.391"));
		// A search would find "0.7..." inside "10.7.0.0.391". The whole match fails on the leading
		// "1".
		assertFalse(DistManUtils.versionMatch("0\\.7.*", "10.7.0.0.391"));
		// LPSelectUtils: plain 3-part versions
		assertTrue(DistManUtils.versionMatch("10.7.0", "10.7.0"));
		assertFalse(DistManUtils.versionMatch("10.5.0", "10.7.0"));
		// "1.0.0" occurs inside "11.0.0" from its second character, so only a whole match tells
		// them apart.
		assertFalse(DistManUtils.versionMatch("1.0.0", "11.0.0"));
		// an empty entry of the version list puts no condition on the version
		assertTrue(DistManUtils.versionMatch("", "10.7.0.0.391"));
		assertTrue(DistManUtils.versionMatch("", "1.0"));
	}

	/**
	 * extractVersionStrings splits a version into its number parts padded with "0"
	 * to at least 8: ServerSideUtils.overrideVersionString replaces %1..%8 with
	 * parts [0..7], ComponentSelectTreeConsole reads [0..4], ComponentSelectTreeBuilder
	 * parses [0..3] with Integer.parseInt; InstallDirWizardPanel reads [0..2] of the
	 * installer version "Version 10.7.0.0.391 071321"; TreeBuilderUtils null-checks
	 * the result of a null version.
	 */
	@Test
	void extractVersionStringsPadsToEightParts() {
		String[] v = DistManUtils.extractVersionStrings("10.7");
		assertNotNull(v);
		// More than 8 parts are allowed, fewer are not.
		assertTrue(v.length >= 8, "at least 8 parts, got " + v.length);
		assertEquals("10", v[0]);
		assertEquals("7", v[1]);
		for (int i = 2; i < 8; i++) {
			assertEquals("0", v[i], "part " + i);
		}

		v = DistManUtils.extractVersionStrings("10.7.0.0.391");
		assertTrue(v.length >= 8);
		assertArrayEquals(new String[] { "10", "7", "0", "0", "391", "0", "0", "0" },
				Arrays.copyOf(v, 8));
		for (int i = 0; i < 8; i++) {
			// Throws NumberFormatException, and so fails the test, if a part is not a plain
			// number.
			Integer.parseInt(v[i]);
		}

		// the installer's own version string: words are not parts
		v = DistManUtils.extractVersionStrings(new InstallerVersion().getInstallerVersion());
		assertTrue(v.length >= 8);
		assertEquals("10.7.0", v[0] + "." + v[1] + "." + v[2]);
		assertEquals("391", v[4]);

		// Null in, null out, not an array of zeros.
		assertNull(DistManUtils.extractVersionStrings(null));
	}

	/**
	 * scalarToArray splits a comma "scalar". Callers null-check the result for a
	 * missing or empty property (ComponentSelectTreeBuilder.createAlternateLinks,
	 * CopyFilesProgressPanel:1063); entries are trimmed; empty entries keep their
	 * place because the version list is read in parallel with the regexp list
	 * (ComponentDependencyBuilder.scanDependency: versions[j] belongs to dependencies[j]).
	 */
	@Test
	void scalarToArraySplitsTrimsAndKeepsPositions() {
		assertNull(DistManUtils.scalarToArray(null));
		// Empty or blank gives null, not an empty array.
		assertNull(DistManUtils.scalarToArray(""));
		assertNull(DistManUtils.scalarToArray("   "));
		assertArrayEquals(new String[] { "a" }, DistManUtils.scalarToArray("a"));
		assertArrayEquals(new String[] { SJP, LICENSE }, DistManUtils.scalarToArray(SJP + "," + LICENSE));
		// Spaces and the tab around entries are removed.
		assertArrayEquals(new String[] { SJP, LICENSE, IS },
				DistManUtils.scalarToArray(" " + SJP + " , " + LICENSE + ",\t" + IS + " "));

		// requiresRegexp / requiresVersionRegexp read in parallel
		String[] deps = DistManUtils.scalarToArray(".*/.*/.*/.*/sjp,.*/.*/.*/.*/license,.*/.*/.*/.*/integrationServer");
		// Three entries, including the trailing empty one. Dropping it would leave 2 versions for
		// 3 dependencies.
		String[] versions = DistManUtils.scalarToArray(",10\\..*,");
		assertEquals(3, deps.length);
		assertEquals(3, versions.length, "empty version entries keep their position");
		assertEquals("", versions[0]);
		assertEquals("10\\..*", versions[1]);
		assertEquals("", versions[2]);
	}

	/**
	 * arrayToScalar joins with ',' and is read back by scalarToArray
	 * (LicenseAgreeWizardPanel set/getLicenseAgreeState, WindowsShortcutManager,
	 * MultiRootHelper retHash).
	 */
	@Test
	void arrayToScalarJoinsAndRoundTrips() {
		assertEquals("a", DistManUtils.arrayToScalar(new String[] { "a" }));
		assertEquals(SJP + "," + LICENSE, DistManUtils.arrayToScalar(new String[] { SJP, LICENSE }));
		String[] comps = { SJP, LICENSE, IS };
		// The round trip gives the same entries in the same order.
		assertArrayEquals(comps, DistManUtils.scalarToArray(DistManUtils.arrayToScalar(comps)));
	}

	/**
	 * addToScalar appends to a possibly missing scalar (MultiRootHelper.addToScalarHash
	 * starts from hash.get(key) == null). The 2-argument form keeps repeats: the
	 * install-dir list and the multi-root-number list of a build module are built
	 * with it in parallel (MultiRootHelper.buildServerBMToInstallDirHash /
	 * buildServerBMToBuildNoHash, read side by side by CopyFilesProgressPanel), so two
	 * products in root "0" must give "0,0". With noDuplicates (ComponentDependencyBuilder
	 * at-risk hash) an entry already present is not added again, comparing whole
	 * entries: sjp is not already in a list holding sjp32.
	 */
	@Test
	void addToScalarAppendsAndNoDuplicatesComparesWholeEntries() {
		assertEquals("0", DistManUtils.addToScalar(null, "0"));
		// An empty scalar counts as none, so there is no leading comma.
		assertEquals("0", DistManUtils.addToScalar("", "0"));
		assertEquals("0,1", DistManUtils.addToScalar("0", "1"));
		assertEquals("0,0", DistManUtils.addToScalar("0", "0"));
		assertArrayEquals(new String[] { "/opt/a", "/opt/b" },
				DistManUtils.scalarToArray(DistManUtils.addToScalar(DistManUtils.addToScalar(null, "/opt/a"), "/opt/b")));

		String atRisk = DistManUtils.addToScalar(null, SJP, true);
		assertEquals(SJP, atRisk);
		atRisk = DistManUtils.addToScalar(atRisk, LICENSE, true);
		assertEquals(SJP + "," + LICENSE, atRisk);
		// An entry already present returns the scalar unchanged.
		assertEquals(atRisk, DistManUtils.addToScalar(atRisk, SJP, true));
		assertEquals(atRisk, DistManUtils.addToScalar(atRisk, LICENSE, true));
		// sjp32 starts with "sjp", yet sjp is still added.
		assertEquals(SJP32 + "," + SJP, DistManUtils.addToScalar(SJP32, SJP, true));
		// false keeps repeats, like the 2-argument form.
		assertEquals(SJP + "," + SJP, DistManUtils.addToScalar(SJP, SJP, false));
	}

	/**
	 * productsMatch returns the products whose canonical name matches the regexp
	 * as a whole, in the order given, or null when none does (ComponentDependencyBuilder
	 * tests "== null", SudoScriptsProgressPanel "!= null"). ServerSideUtils.oldDependencyStyle
	 * turns a product id X into ".*&#47;.*&#47;.*&#47;.*&#47;X", which must name node X only, not X32.
	 */
	@Test
	void productsMatchSelectsWholeCanonicalMatchesOrNull() {
		String[] products = { SJP32, SJP, LICENSE, IS };

		// sjp32 is left out, since the whole name must match.
		assertArrayEquals(new String[] { SJP }, DistManUtils.productsMatch(".*/.*/.*/.*/sjp", products));
		// Results keep the order of the input array.
		assertArrayEquals(new String[] { SJP32, SJP }, DistManUtils.productsMatch(".*/.*/.*/.*/sjp.*", products));
		assertArrayEquals(new String[] { SJP, LICENSE },
				DistManUtils.productsMatch("e2ei/11/.*/.*/(license|sjp)", products));
		assertArrayEquals(products, DistManUtils.productsMatch(".*", products));
		// a piece of the name is not a match
		assertNull(DistManUtils.productsMatch("sjp", products));
		assertNull(DistManUtils.productsMatch("e2ei/11", products));
		// nothing matches: null, not an empty array
		assertNull(DistManUtils.productsMatch(".*/.*/.*/.*/broker", products));
		// SudoScriptsProgressPanel: one target product
		assertNotNull(DistManUtils.productsMatch(".*/integrationServer", new String[] { IS }));
		// No product matches, so the result is null.
		assertNull(DistManUtils.productsMatch(".*/integrationServer", new String[] { LICENSE }));
	}
}
