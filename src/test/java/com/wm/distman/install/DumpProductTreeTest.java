package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * -dumpProductTree OPTIONS FILE: the installer walks to the product tree as usual; leaving it
 * (ComponentSelectWizardPanel) writes one line per product of the tree with the columns asked
 * for (ServerSideUtils.dumpProductTree) and ends with 0.
 */
class DumpProductTreeTest extends WithConsoleDriver {

	@Test
	void dumpWritesTheSampleProductsWithTheColumnsAndExits() throws Exception {
		String url = d.startServer();
		File dump = tmp.resolve("tree.csv").toFile();
		d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"),
			"-dumpProductTree", "displayName,version,dependencies", dump.getPath());
		d.walkToTree(tmp.resolve("products").toFile());
		d.send("C");
		assertEquals(0, d.waitFor(60), d.text());

		List<String> lines = Files.readAllLines(dump.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.contains("License,10.7.0.0.12,e2ei/11/DMI_10.7.0.0.12/Infrastructure/CustomInstall"), lines.toString());
		assertTrue(lines.contains("Sample Editor,10.7.0.0.12,"), lines.toString());
		assertTrue(lines.contains("Sample Editor Plug-ins,10.7.0.0.12,e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor"), lines.toString());
		assertTrue(lines.contains("Sample Server,10.7.0.0.12,"), lines.toString());
		for (String line : lines) {
			assertEquals(3, line.split(",", -1).length, line);
			assertFalse(line.startsWith("Sample Windows Agent"), line); // not for this platform
			assertFalse(line.startsWith("Sample Products Installer"), line); // hidden
		}
	}
}
