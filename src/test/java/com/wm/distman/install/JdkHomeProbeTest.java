package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * -jdkHome: ServerSideUtils.getAltJDKHome checks DIR/bin/java and DIR/bin/javac, starts that
 * java with the installer and -javaProperties to read its version, and the installer uses it:
 * the tree needs no Java product, and JVMSetupUtils sets the JVM paths (keys version_bits and
 * version) to it. A directory without a JDK is refused with checkPath's error, and leaving the
 * tree then says that the Java runtime is missing.
 */
class JdkHomeProbeTest extends WithConsoleDriver {

	@Test
	void jdkHomeIsProbedAndUsedAndAPathWithoutJdkIsRefused() throws Exception {
		File other = otherJdk();
		// Skips rather than fails on a machine with one JDK.
		assumeTrue(other != null, "no second JDK in /usr/lib/jvm");
		// The version the JDK reports itself is the one the installer's probe must log.
		String version = specVersion(other);

		String url = d.startServer();
		d.startInstaller("-serverURL", url, "-console", "-jdkHome", other.getPath(), "-debugLevel", "debug");
		d.walkToTree(tmp.resolve("products").toFile());
		d.send("C");
		String text = d.continueToReady();
		d.send("X");
		assertEquals(0, d.waitFor(60), text);
		// The setup logs canonical paths, while execCommand logs the path as given.
		String bin = other.getCanonicalPath() + File.separator + "bin";
		assertTrue(text.contains("DMU> execCommand " + new File(other, "bin/java").getPath() + " -classpath "), text);
		Matcher m = Pattern.compile("SSU> jdkHome points to java with version (\\S+) and dataModel (\\d+)").matcher(text);
		assertTrue(m.find(), text);
		assertEquals(version, m.group(1));
		// Keys have the form version_dataModel, for example "11_64".
		String key = version + "_" + m.group(2);
		// The trailing "\n" stops a longer path from matching.
		assertTrue(text.contains("JVMSU> set JVMDir for " + key + " to " + other.getCanonicalPath() + "\n"), text);
		assertTrue(text.contains("JVMSU> set JVMBin for " + key + " to " + bin + File.separator + "java\n"), text);
		assertTrue(text.contains("JVMSU> set JVMBin for " + version + " to " + bin + File.separator + "java\n"), text);
		// With a usable jdkHome the Java runtime is not reported missing.
		assertFalse(text.contains("The Java runtime and license products"), text);

		// a directory without a JDK
		d.close();
		File noJdk = tmp.resolve("nojdk").toFile();
		noJdk.mkdirs();
		url = d.startServer();
		d.startInstaller("-serverURL", url, "-console", "-jdkHome", noJdk.getPath(), "-debugLevel", "debug");
		d.walkToTree(tmp.resolve("products2").toFile());
		d.send("C");
		// (what the licence requires, the installer's own product, is chosen from the start)
		d.await("The Java runtime and license products that the selected products require are missing.");
		// the error that checkPath registers, in the log
		assertTrue(d.text().contains("SSU> path " + new File(noJdk, "bin").getCanonicalPath()
			+ " doesn't exist, must install a JDK from the product tree"), d.text());
	}

	/** A JDK of /usr/lib/jvm that is not the one running (by canonical path), null if none. */
	private static File otherJdk() throws Exception {
		String mine = new File(System.getProperty("java.home")).getCanonicalPath();
		File[] dirs = new File("/usr/lib/jvm").listFiles();
		// listFiles gives null when /usr/lib/jvm does not exist.
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			// Canonical paths, so a link to the running JDK is skipped too.
			if (!dirs[i].getCanonicalPath().equals(mine) && new File(dirs[i], "bin/java").canExecute()
					&& new File(dirs[i], "bin/javac").canExecute()) {
				return dirs[i];
			}
		}
		return null;
	}

	/** java.specification.version of the JDK in home. */
	private static String specVersion(File home) throws Exception {
		// -XshowSettings writes to stderr, hence redirectErrorStream.
		Process p = new ProcessBuilder(new File(home, "bin/java").getPath(), "-XshowSettings:properties", "-version")
			.redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads to the end before waitFor so a full pipe cannot block the child.
		while ((n = p.getInputStream().read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		p.waitFor();
		Matcher m = Pattern.compile("java\\.specification\\.version = (\\S+)").matcher(out.toString("UTF-8"));
		assertTrue(m.find(), out.toString("UTF-8"));
		return m.group(1);
	}
}
