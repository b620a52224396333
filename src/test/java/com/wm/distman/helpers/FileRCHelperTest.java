package com.wm.distman.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerAccess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file helper as the core hands it out (IInstallerAccess.createFileHelper: pure Java on Unix,
 * df, ln and chmod) and the rc helper writing a boot script with its run-level links into
 * directories the test names (RCHelper takes any files; the system's own are only its defaults).
 */
class FileRCHelperTest {

	@TempDir
	Path tmp;

	@Test
	void fileHelperAndRCHelperDoTheirJobOnLinux() throws Exception {
		IInstallerAccess ia = new InstallerAccess();

		// free space of the first existing parent, as df -k tells it
		long free = ia.createFileHelper(tmp.resolve("not/there/yet").toFile()).diskSpaceFree();
		long usable = tmp.toFile().getUsableSpace();
		// df -k rounds to KiB, and free space changes between the two readings. The tolerance is
		// 5% plus 16 MiB: with 100 GiB usable, about 5 GiB + 16 MiB of difference passes.
		assertTrue(free > 0 && Math.abs(free - usable) <= usable / 20 + 16 * 1024 * 1024, free + " vs " + usable);

		// links and modes
		File target = Files.write(tmp.resolve("target.sh"), "echo hi\n".getBytes(StandardCharsets.UTF_8)).toFile();
		File soft = tmp.resolve("soft").toFile();
		File hard = tmp.resolve("hard").toFile();
		IFileHelper fh = ia.createFileHelper(target);
		// The link is made from the helper's file (target) to the given path (soft).
		assertTrue(fh.symLink(soft));
		assertEquals(target.toPath(), Files.readSymbolicLink(soft.toPath()));
		assertTrue(ia.createFileHelper(soft).isSymLink());
		assertFalse(fh.isSymLink());
		// An existing link is not replaced; symLink returns false.
		assertFalse(fh.symLink(soft)); // exists already
		assertTrue(fh.link(hard));
		assertFalse(Files.isSymbolicLink(hard.toPath()));
		// Two names, target and hard, for one inode.
		assertEquals(2, ((Number) Files.getAttribute(target.toPath(), "unix:nlink")).intValue());
		// 0750 is octal: rwx for owner, r-x for group, nothing for others.
		assertTrue(fh.chmod(0750));
		assertEquals("rwxr-x---", mode(target));
		// several files at once (the constructor, as ZipManager uses it)
		File other = Files.write(tmp.resolve("other.txt"), new byte[] { 1 }).toFile();
		// The constructor's file may be null when setFiles supplies the files; chmod then applies
		// to every one of them.
		FileHelper several = new FileHelper(null);
		several.setFiles(new File[] { target, other });
		assertTrue(several.chmod(0604));
		assertEquals("rw----r--", mode(target));
		assertEquals("rw----r--", mode(other));

		// the rc helper: the defaults on Linux, and a boot script in the test's own directories
		RCHelper rc = new RCHelper(new String[] { "@WM_HOME@", "/opt/sample", "@USER@", "sampleuser" });
		rc.init(null);
		rc.setInstallerAccess(ia);
		assertEquals("/etc/init.d", rc.getDefaultInitRCDir());
		assertEquals("/etc/rc3.d", rc.getDefaultStartRCDir());
		assertEquals("/etc/rc2.d", rc.getDefaultStopRCDir());
		File source = Files.write(tmp.resolve("sample.rc.template"),
			"#!/bin/sh\ncd @WM_HOME@ && su @USER@ -c \"bin/sample.sh $1\"\n".getBytes(StandardCharsets.UTF_8)).toFile();
		File init = new File(Files.createDirectories(tmp.resolve("etc/init.d")).toFile(), "sample");
		File start = new File(Files.createDirectories(tmp.resolve("etc/rc3.d")).toFile(), "S99sample");
		File stop = new File(Files.createDirectories(tmp.resolve("etc/rc2.d")).toFile(), "K01sample");
		rc.createRCScript(source, init, start, stop);
		assertEquals("#!/bin/sh\ncd /opt/sample && su sampleuser -c \"bin/sample.sh $1\"\n",
			new String(Files.readAllBytes(init.toPath()), StandardCharsets.UTF_8));
		// Both run-level links are symlinks to the init script itself.
		assertEquals(init.toPath(), Files.readSymbolicLink(start.toPath()));
		assertEquals(init.toPath(), Files.readSymbolicLink(stop.toPath()));
		rc.removeRCScript(init, start, stop);
		// NOFOLLOW_LINKS makes a dangling link count as present, so these checks prove the links
		// themselves were removed.
		assertFalse(Files.exists(init.toPath(), LinkOption.NOFOLLOW_LINKS));
		assertFalse(Files.exists(start.toPath(), LinkOption.NOFOLLOW_LINKS));
		assertFalse(Files.exists(stop.toPath(), LinkOption.NOFOLLOW_LINKS));
	}

	private static String mode(File f) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}
}
