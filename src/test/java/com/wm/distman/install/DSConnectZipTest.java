package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import com.wm.distman.helpers.FileHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Build module zips from the server stand-in (started with SamplePluginsFiles served corrupt):
 * extracted with their modes and symlink, a cancel leaves nothing, and a download whose
 * SHA-256 does not match the catalogue is told apart.
 */
class DSConnectZipTest {

	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	private static final String EDITOR_BM = "e2ei/11/SMP_10.7.0.0.12/Tools/sampleEditor/ALL/SampleEditorFiles";
	private static final String PLUGINS_BM = "e2ei/11/SMP_10.7.0.0.12/Tools/samplePlugins/ALL/SamplePluginsFiles";

	private static Process server;
	private static DSConnect dsc;
	private static Properties catalogue;
	private static Path tmp;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the server choose a free port, and its stderr goes to the test's own.
		server = new ProcessBuilder(JAVA, "stubs/DistServer.java", "-port", "0", "-corrupt", "SamplePluginsFiles")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(line != null && line.contains("listening on "), "server: " + line);
		// The URL is what follows "listening on ", which is 13 characters long.
		dsc = new DSConnect(line.substring(line.indexOf("listening on ") + 13).trim());
		catalogue = dsc.readCatalogue();
		tmp = Files.createTempDirectory("dsczip");
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.destroyForcibly();
		}
		if (tmp != null) {
			try (Stream<Path> s = Files.walk(tmp)) {
				// Reverse order puts each path ahead of its parent, so each directory is already
				// empty when it is deleted.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@Test
	void extractsFilesModesAndSymlink() throws Exception {
		// Modes and symlinks are checked through POSIX attributes, so the test is skipped on other
		// systems.
		assumeTrue(DistManUtils.isUNIX());
		Path dir = tmp.resolve("install");
		// as CopyFilesProgressPanel: modes set through a file helper rooted at the install dir
		dsc.setFileHelper(new FileHelper(dir.toFile()));
		// dsc is shared, and a target file left over from a download would make this run a
		// download instead of an extraction.
		dsc.setDownloadTargetFile(null);
		dsc.openZipStreams(new String[] { dir.toString() }, EDITOR_BM + ".zip");
		List<String> entries = new ArrayList<String>();
		while (dsc.readZipStream() >= 0) {
			DSConnectStreamInfo si = dsc.getDSConnectStreamInfo();
			// perm holds the octal mode as text, giving entries such as "0755
			// editor/bin/sample-editor.sh".
			entries.add(si.perm + " " + si.zipEntry.getName());
		}
		assertTrue(entries.contains("0755 editor/bin/sample-editor.sh"), entries.toString());
		assertTrue(entries.contains("0644 editor/README.txt"), entries.toString());
		// The symlink table maps a link's path in the zip to its target.
		assertEquals("sample-editor.sh", dsc.getZipManager().getSymLinkHash().get("editor/bin/edit"));
		assertEquals(catalogue.getProperty(EDITOR_BM + "/props/sha256"), dsc.getSHA256Checksum());
		// under temporary names until finished
		assertFalse(Files.exists(dir.resolve("editor/README.txt")));

		// The links are made before finishZipStream, which moves the files from their temporary
		// names to their final ones.
		Map<String, String> links = dsc.createSymLinks();
		assertEquals("sample-editor.sh", links.get("editor/bin/edit"));
		assertTrue(dsc.finishZipStream(false));
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("editor/bin/sample-editor.sh"))));
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("editor/README.txt"))));
		assertTrue(Files.isSymbolicLink(dir.resolve("editor/bin/edit")));
		assertEquals("sample-editor.sh", Files.readSymbolicLink(dir.resolve("editor/bin/edit")).toString());
		assertTrue(Files.isExecutable(dir.resolve("editor/bin/edit")));
		try (Stream<Path> s = Files.walk(dir)) {
			assertFalse(s.anyMatch(p -> p.toString().endsWith(".dsctmp")));
		}
	}

	@Test
	void cancelLeavesNothing() throws Exception {
		Path dir = tmp.resolve("cancelled");
		dsc.setDownloadTargetFile(null);
		dsc.openZipStreams(new String[] { dir.toString() }, EDITOR_BM + ".zip");
		while (dsc.readZipStream() >= 0) {
			// all entries
		}
		dsc.createSymLinks();
		// true cancels the stream: it still reports success, but the install directory must be
		// gone.
		assertTrue(dsc.finishZipStream(true));
		assertFalse(Files.exists(dir), "left: " + dir);
	}

	@Test
	void checksumMismatchIsSeen() throws Exception {
		File good = tmp.resolve("good.zip").toFile();
		assertEquals(catalogue.getProperty(EDITOR_BM + "/props/sha256"), download(EDITOR_BM, good));
		assertEquals(catalogue.getProperty(EDITOR_BM + "/props/sha256"), sha256(good));

		File bad = tmp.resolve("bad.zip").toFile();
		String sha = download(PLUGINS_BM, bad);
		// The served plugins zip is corrupt, so its digest differs from the catalogue's but equals
		// the digest of the bytes written, showing the mismatch comes from the content.
		assertNotEquals(catalogue.getProperty(PLUGINS_BM + "/props/sha256"), sha);
		assertEquals(sha256(bad), sha);
	}

	// download mode, as CopyFilesProgressPanel.downloadBuildModule does it
	private static String download(String bm, File target) throws Exception {
		dsc.setDownloadTargetFile(target);
		// A null directory list with a target file set makes readZipStream return the byte counts
		// written to the file; their sum must equal the file's length.
		dsc.openZipStreams(null, bm + ".zip");
		long bytes = 0;
		int n;
		while ((n = dsc.readZipStream()) >= 0) {
			bytes += n;
		}
		dsc.closeOpenConnects();
		// The target is reset so that a later test extracts rather than downloads.
		dsc.setDownloadTargetFile(null);
		assertEquals(target.length(), bytes);
		return dsc.getSHA256Checksum();
	}

	private static String sha256(File f) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			// Masking with 0xff keeps each byte between 0 and 255, so %02x always writes exactly
			// two lowercase hex digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
