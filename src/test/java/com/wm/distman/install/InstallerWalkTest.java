package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the distribution server's stand-in and the installer in console mode (both as
 * processes), answers the installer's questions and checks that the walk reaches the Ready
 * summary with exactly the ticked products.
 */
class InstallerWalkTest {

	private File installDir;

	@AfterEach
	void stop() {
		ConsoleDriver.delete(installDir);
	}

	@Test
	void consoleWalkReachesReadySummary() throws Exception {
		try (ConsoleDriver d = new ConsoleDriver()) {
			String url = d.startServer();

			installDir = Files.createTempDirectory("walk").toFile();
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", System.getProperty("java.home"));

			// tick the plug-ins (they require the editor, which is selected with them)
			String page = d.tick(d.walkToTree(new File(installDir, "products")), "Sample Editor Plug-ins");
			// the ticked products of all pages of the tree
			page = d.firstPage(page);
			TreeSet<String> ticked = tickedProducts(page);
			// The tree is paged. A "  +  " row means a further page, whose ticked rows are added
			// too.
			while (Pattern.compile("(?m)^  \\+  ").matcher(page).find()) {
				d.send("+");
				page = d.await("Enter your choice");
				ticked.addAll(tickedProducts(page));
			}
			// Leaves the tree after the last page.
			d.send("C");

			// on to the Ready summary: page and accept the licences, go on where a panel asks
			String text = d.continueToReady();
			// The last occurrence, since earlier output can repeat the heading.
			String summary = text.substring(text.lastIndexOf("will be installed"));
			d.send("X");
			// The log is the failure message, so a failed walk shows where it stopped.
			assertEquals(0, d.waitFor(60), d.text());

			assertEquals(ticked, summaryProducts(summary), d.text());
			assertTrue(summaryProducts(summary).contains("Sample Editor"));
			assertTrue(summaryProducts(summary).contains("Sample Editor Plug-ins"));
			assertTrue(!summaryProducts(summary).contains("Sample Server"));
		}
	}

	/** The products (indented rows) marked [X] in a page of the tree. */
	private static TreeSet<String> tickedProducts(String tree) {
		TreeSet<String> result = new TreeSet<String>();
		// Exactly three spaces after [X] mark a product row. Text after two or more spaces is a
		// trailing column and is dropped.
		Matcher m = Pattern.compile("(?m)^\\s*\\d+\\s+\\[X\\]\\s{3}(\\S.*?)(\\s{2,}.*)?$").matcher(tree);
		while (m.find()) {
			result.add(m.group(1).trim());
		}
		return result;
	}

	/** The products (indented lines) of the Ready summary. */
	private static TreeSet<String> summaryProducts(String summary) {
		TreeSet<String> result = new TreeSet<String>();
		for (String l : summary.split("\\r?\\n")) {
			// Products are indented by two spaces; the Continue prompt is indented too and is
			// skipped.
			if (l.startsWith("  ") && l.trim().length() > 0 && !l.trim().startsWith("Continue")) {
				result.add(l.trim());
			}
		}
		return result;
	}
}
