package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Through the real start in console mode: installs the Sample Editor Plug-ins (with the Sample
 * Editor they require) from the server's stand-in, writes an install image of the same products,
 * stops the server and installs from the image into a new directory, which must be the same as
 * the one installed from the server; its uninstaller removes the products. Then images that do
 * not exist or are not images.
 */
class ImageTest {

	private static final String JDK = System.getProperty("java.home");

	private Path work;

	@AfterEach
	void cleanUp() {
		ConsoleDriver.delete(work == null ? null : work.toFile());
	}

	@Test
	void writeAnImageAndInstallFromIt() throws Exception {
		work = Files.createTempDirectory("image");
		File image = work.resolve("images/plugins.zip").toFile();
		Path fromServer = work.resolve("fromServer");
		Path fromImage = work.resolve("fromImage");
		try (ConsoleDriver d = new ConsoleDriver()) {
			String url = d.startServer();

			d.startInstaller("-serverURL", url, "-console", "-jdkHome", JDK);
			install(d, d.walkToTree(fromServer.toFile()));

			// the image: no install directory is asked, the required editor is added when asked
			d.startInstaller("-serverURL", url, "-console", "-jdkHome", JDK, "-writeImage", image.getPath());
			install(d, d.await("Enter your choice"));
			assertFalse(d.text().contains("Installation directory"), d.text());
			assertTrue(d.text().contains("will be added to the image plugins.zip"), d.text());
			try (ZipFile zip = new ZipFile(image)) {
				for (String entry : new String[] { "install.prop", "DistMan.jar", "ImageContents.html",
						"customInstallRes.jar", "licenseRes.jar", "sampleEditorRes.jar", "samplePluginsRes.jar",
						"e2ei,11,DMI_10.7.0.0.12,CustomInstallUnix.zip", "e2ei,11,DMI_10.7.0.0.12,LicenseFiles.zip",
						"e2ei,11,SMP_10.7.0.0.12,SampleEditorFiles.zip", "e2ei,11,SMP_10.7.0.0.12,SamplePluginsFiles.zip" }) {
					assertTrue(zip.getEntry(entry) != null, entry);
				}
				assertTrue(zip.getEntry("e2ei,11,SMP_10.7.0.0.12,SampleServerUnix.zip") == null);
				String toc = new Scanner(zip.getInputStream(zip.getEntry("ImageContents.html")), "UTF-8").useDelimiter("\\A").next();
				assertTrue(toc.contains(image.getPath()) && toc.contains(">License<") && toc.contains(">Sample Editor<")
					&& toc.contains(">Sample Editor Plug-ins<") && !toc.contains("Sample Server"), toc);
			}

			d.stopServer();
			d.startInstaller("-readImage", image.getPath(), "-console", "-jdkHome", JDK);
			install(d, d.walkToTree(fromImage.toFile()));
			assertTrue(d.text().contains("Loading the installer files from the image"), d.text());
		}

		// the same installation, but for the resource jars of the language packs not chosen:
		// the server install fetches those of all language packs, the image has only those chosen
		Map<String, String> server = listing(fromServer);
		Map<String, String> fromImg = listing(fromImage);
		TreeSet<String> onlyServer = new TreeSet<String>(server.keySet());
		onlyServer.removeAll(fromImg.keySet());
		assertEquals(new TreeSet<String>(Arrays.asList("install/jars/sampleEditorDERes.jar", "install/jars/sampleEditorFRRes.jar",
			"install/jars/sampleServerDERes.jar")), onlyServer);
		server.keySet().removeAll(onlyServer);
		assertEquals(server, fromImg);
		assertTrue(read(fromImage.resolve("install/history/history.txt")).contains("image read: true"));

		// its uninstaller
		try (ConsoleDriver d = new ConsoleDriver()) {
			d.startUninstaller("-installDir", fromImage.toString(), "-console");
			String tree = d.await("Enter your choice");
			assertTrue(tree.contains("1    [ ] Select all"), tree);
			d.send("1");
			d.await("Enter your choice");
			d.send("C");
			d.await("Continue (B = back, X = exit) [C]");
			d.send("C");
			d.await("are uninstalled");
			assertEquals(0, d.waitFor(60), d.text());
		}
		assertFalse(Files.exists(fromImage.resolve("editor")));
		assertFalse(Files.exists(fromImage.resolve("plugins")));
		assertEquals(0, fromImage.resolve("install/products").toFile().list().length);
	}

	@Test
	void badImages() throws Exception {
		work = Files.createTempDirectory("badImage");
		Path text = Files.write(work.resolve("text.zip"), "not an image".getBytes(StandardCharsets.UTF_8));
		Path plainZip = work.resolve("plain.zip");
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(Files.newOutputStream(plainZip))) {
			z.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
			z.write('x');
		}
		String[][] cases = {
			{ work.resolve("missing.zip").toString(), "does not exist" },
			{ text.toString(), "is not an install image" },
			{ plainZip.toString(), "is not an install image: it has no install.prop" },
		};
		for (String[] c : cases) {
			try (ConsoleDriver d = new ConsoleDriver()) {
				d.startInstaller("-readImage", c[0], "-console");
				assertEquals(1, d.waitFor(60), d.text());
				assertTrue(d.text().contains("The installer files could not be read from the image " + c[0] + ": ")
					&& d.text().contains(c[1]), d.text());
			}
		}
	}

	/** Walks from the product tree to the end of an install (or an image written). */
	private static void install(ConsoleDriver d, String tree) throws Exception {
		d.tick(tree, "Sample Editor Plug-ins");
		d.send("C");
		d.continueToReady();
		d.send("C");
		d.await("Products:");
		assertEquals(0, d.waitFor(60), d.text());
	}

	/**
	 * path -&gt; type, mode, link target and content of what is in dir, with what differs from one
	 * install to the next left out: the directory's own path, times, the server or image read
	 * from, the log; the uninstaller jar by its entries.
	 */
	private static Map<String, String> listing(Path dir) throws Exception {
		Map<String, String> m = new TreeMap<String, String>();
		try (Stream<Path> s = Files.walk(dir)) {
			for (Path f : s.filter(f -> !f.equals(dir)).collect(Collectors.toList())) {
				String rel = dir.relativize(f).toString();
				String desc;
				if (Files.isSymbolicLink(f)) {
					desc = "link " + Files.readSymbolicLink(f);
				} else if (Files.isDirectory(f)) {
					desc = "dir";
				} else if (rel.equals("installLog.txt") || rel.startsWith("install/history/") || rel.equals("install/installconfig.prop")) {
					desc = "file";
				} else if (rel.equals("install/jars/DistMan.jar")) {
					try (ZipFile z = new ZipFile(f.toFile())) {
						desc = "jar " + Collections.list(z.entries()).stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
					}
				} else {
					String content = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1)
						.replace(dir.toString(), "<dir>").replaceAll("(?m)^(.*/props/installDate)=\\d+$", "$1");
					desc = "file " + content;
				}
				m.put(rel, desc + " " + PosixFilePermissions.toString(Files.getPosixFilePermissions(f, LinkOption.NOFOLLOW_LINKS)));
			}
		}
		return m;
	}

	private static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}
}
