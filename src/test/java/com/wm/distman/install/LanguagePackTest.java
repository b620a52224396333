package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.wm.distman.helpers.LPUtilHelper;

/**
 * Language packs: the language panel of a console walk through the real start offers the
 * languages of the packs of the ticked products, and ticking German puts the German pack of
 * each of them on the Ready summary and installs it; then the rule by which a pack attaches
 * to a product.
 */
class LanguagePackTest {

	private File installDir;

	@AfterEach
	void cleanUp() {
		ConsoleDriver.delete(installDir);
		InstallerProductProps.setInstallerAccess(null);
	}

	@Test
	void germanPacksOfTheTickedProductsAreOfferedAndInstalled() throws Exception {
		installDir = Files.createTempDirectory("langpacks").toFile();
		try (ConsoleDriver d = new ConsoleDriver()) {
			String url = d.startServer();
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"));
			String tree = d.walkToTree(new File(installDir, "products"));
			tree = d.tick(tree, "Sample Server");
			d.tick(tree, "Sample Editor");
			d.send("C");
			// on to the language panel, selecting what the product tree asks for
			String next;
			// Answers Y to yes/no questions and C to other pages until the language panel appears.
			while (!(next = d.awaitAny("(Y/N)", "Select the language packs to install. Type", "Enter your choice"))
					.startsWith("Select")) {
				d.send(next.equals("(Y/N)") ? "Y" : "C");
			}
			String page = d.await("Enter your choice");
			Map<String, TreeSet<String>> offered = new TreeMap<String, TreeSet<String>>();
			String germanRow = null;
			String language = null;
			// Group 2 is the indentation after the box, which gives the row's level in the tree.
			Matcher m = Pattern.compile("(?m)^\\s*(\\d+)\\s+\\[.\\]( +)(\\S.*?)\\s*$").matcher(page);
			while (m.find()) {
				if (m.group(2).length() == 4) { // a language (root 2, language 4, group 6, product 8)
					language = m.group(3);
					offered.put(language, new TreeSet<String>());
					if (language.equals("German")) {
						germanRow = m.group(1);
					}
				} else if (m.group(2).length() == 8) {
					// A product row comes after its language row, so language is set here.
					offered.get(language).add(m.group(3));
				}
			}
			assertEquals("{French=[Sample Editor], German=[Sample Editor, Sample Server]}", offered.toString(), page);

			d.send(germanRow);
			String text = d.continueToReady();
			// The last Ready summary. Products lie between its two headings.
			String products = text.substring(text.lastIndexOf("Products:"), text.lastIndexOf("Language Packs:"));
			String packs = text.substring(text.lastIndexOf("Language Packs:"));
			assertTrue(products.contains("Sample Server") && products.contains("Sample Editor"), text);
			// Each pack is listed under its language, grouped like the products with the group's
			// version.
			assertEquals(Arrays.asList("German", "Sample Servers 10.7", "Sample Server", "Sample Tools 10.7", "Sample Editor"),
				Arrays.asList(packs.substring(packs.indexOf('\n') + 1, packs.lastIndexOf("Continue")).trim().split("\\s*\\n\\s*")),
				text);

			// installed with their products: the German packs, not the French one
			d.send("C");
			assertEquals(0, d.waitFor(120), d.text());
			File dir = new File(installDir, "products");
			for (String f : new String[] {"editor/lang/messages_de.properties", "server/lang/messages_de.properties",
					"install/products/sampleEditorDE.prop", "install/products/sampleServerDE.prop"}) {
				assertTrue(new File(dir, f).isFile(), f + "\n" + d.text());
			}
			// French was offered but not ticked, so neither its files nor its prop file exist.
			assertTrue(!new File(dir, "editor/lang/messages_fr.properties").exists()
				&& !new File(dir, "install/products/sampleEditorFR.prop").exists());
		}
	}

	private static final String EDITOR = "e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor";
	private static final String EDITOR_OLD = "e2ei/11/SMP_10.5.0.0.3/Tools/sampleEditor";
	private static final String SERVER = "e2ei/11/SMP_10.7.0.0.12/Servers/sampleServer";
	/**
	 * The pack's own version, 10.7.0.0.20, differs from the editor's 10.7.0.0.12 only after the
	 * third part.
	 */
	private static final String DE = "e2ei/11/SMP_10.7.0.0.20/LanguagePacks/sampleEditorDE";
	private static final String FR = "e2ei/11/SMP_10.7.0.0.12/LanguagePacks/sampleEditorFR";
	private static final String NONE = "e2ei/11/SMP_10.7.0.0.12/LanguagePacks/orphanDE";

	@Test
	void packAttachesByRegexpAndVersion() {
		Properties p = new Properties();
		for (String product : new String[] {EDITOR, EDITOR_OLD, SERVER}) {
			p.setProperty(product + "/ALL/Files/props/expanded_size", "100");
		}
		p.setProperty(DE + "/props/flags", "LanguagePackType,locale=de");
		p.setProperty(DE + "/props/attachedToRegexp", ".*/.*/.*/.*/sampleEditor");
		p.setProperty(DE + "/ALL/Files/props/expanded_size", "7");
		p.setProperty(FR + "/props/flags", "LanguagePackType,locale=fr");
		p.setProperty(FR + "/props/attachedToRegexp", ".*/sampleEditor,.*/sampleServer");
		// The i-th version regexp applies to the i-th product regexp, which leaves out the 10.7
		// editor and the 10.5 server.
		p.setProperty(FR + "/props/attachedToVersionRegexp", "10\\.5\\..*,10\\.7\\..*");
		p.setProperty(NONE + "/props/flags", "LanguagePackType,locale=de");
		final InstallerProductProps ipp = new InstallerProductProps();
		ipp.initInstallerProductProps(p, false);
		// Only these three methods are answered, and any other call fails the test.
		IInstallerAccess ia = (IInstallerAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {IInstallerAccess.class}, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getInstallerProductProps": return ipp;
				case "isInstaller": return Boolean.TRUE;
				case "getEncryptionLevel": return "Any";
				default: throw new UnsupportedOperationException(method.getName());
				}
			});
		LPUtilHelper lp = new LPUtilHelper(ia);
		String[] all = {EDITOR, EDITOR_OLD, SERVER};

		// no attachedToVersionRegexp: the regexp, and the first three version parts (10.7.0) equal
		assertArrayEquals(new String[] {EDITOR}, lp.matchLP(all, DE));
		// The old editor is 10.5.0, not 10.7.0, and the server is not named, so null rather than
		// an empty array.
		assertNull(lp.matchLP(new String[] {EDITOR_OLD, SERVER}, DE));
		// with it: the regexps and their versions, whatever the pack's own version
		assertArrayEquals(new String[] {EDITOR_OLD, SERVER}, lp.matchLP(all, FR));
		// no attachedToRegexp, or no products
		assertNull(lp.matchLP(all, NONE));
		assertNull(lp.matchLP(null, DE));

		assertTrue(ipp.productIsLanguagePackType(DE) && !ipp.productIsLanguagePackType(EDITOR));
		// the size of the selected products, without the language packs
		ipp.setProductIsEnabled(EDITOR, true);
		ipp.setProductIsEnabled(DE, true);
		// Only the editor's 100; the enabled pack's 7 is not counted.
		assertEquals(100, ipp.remoteProductsInstallSize("Any"));
	}
}
