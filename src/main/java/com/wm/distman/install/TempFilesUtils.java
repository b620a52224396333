package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The temporary files of an installer run, kept in the run's own temp directory, and the
 * reuse of files downloaded earlier (found by size and MD5).
 * <P>
 * The directory (distman*, in java.io.tmpdir) is made when the first file is asked for.
 * Earlier downloads are looked for in it and in the directories added by populateFileDirs
 * (install/jars and install/downloads of earlier installations).
 */
public class TempFilesUtils {

	// every temp dir made in this JVM
	private static final List<File> allTempDirs = new ArrayList<File>();

	private File tempDir = null;
	private final List<File> reuseDirs = new ArrayList<File>();

	public File createTempFile(String prefix, String suffix) throws IOException {
		String p = prefix == null ? "tmp" : prefix;
		while (p.length() < 3) {
			p = p + "_";
		}
		File f = File.createTempFile(p, suffix, tempDir());
		DebugLog.println("TFU> temp file " + f);
		return f;
	}

	/** Creates the (empty) file name in the temp dir; an existing one is kept. */
	public File createFile(String name) throws IOException {
		File f = new File(tempDir(), name);
		if (!f.exists() && !f.createNewFile()) {
			throw new IOException("cannot create " + f);
		}
		DebugLog.println("TFU> file " + f);
		return f;
	}

	/** @return the file name in the temp dir (not created) */
	public File nameFile(String name) throws IOException {
		return new File(tempDir(), name);
	}

	/**
	 * @param size the length in bytes (text)
	 * @param md5 the MD5 (hex)
	 * @return a file of the temp dir or of the dirs of earlier installs with that size and MD5, null if none
	 */
	public File findTempFile(String size, String md5) {
		if (size == null || md5 == null) {
			return null;
		}
		long length;
		try {
			length = Long.parseLong(size.trim());
		} catch (NumberFormatException nfe) {
			return null;
		}
		List<File> dirs = new ArrayList<File>();
		if (tempDir != null) {
			dirs.add(tempDir);
		}
		dirs.addAll(reuseDirs);
		for (int i = 0; i < dirs.size(); i++) {
			File[] files = dirs.get(i).listFiles();
			if (files == null) {
				continue;
			}
			for (int j = 0; j < files.length; j++) {
				if (files[j].isFile() && files[j].length() == length
					&& md5.trim().equalsIgnoreCase(DistManUtils.calcMD5(files[j], false))) {
					DebugLog.println("TFU> found " + files[j] + " with size " + size + " and MD5 " + md5);
					return files[j];
				}
			}
		}
		return null;
	}

	/** Moves file into the temp dir under its own name. */
	public File moveFile(File file) throws IOException {
		return moveFile(file, file.getName());
	}

	/**
	 * Moves file into the temp dir under newName. A file of another directory (an earlier
	 * installation's) is copied, not taken away.
	 */
	public File moveFile(File file, String newName) throws IOException {
		File target = new File(tempDir(), newName);
		if (target.getAbsoluteFile().equals(file.getAbsoluteFile())) {
			return target;
		}
		if (tempDir.equals(file.getAbsoluteFile().getParentFile())) {
			Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		DebugLog.println("TFU> " + file + " -> " + target);
		return target;
	}

	/** Adds the download dirs of an earlier installation as places to reuse files from. */
	public void populateFileDirs(File installDir) {
		String[] subDirs = { "jars", "downloads" };
		for (int i = 0; i < subDirs.length; i++) {
			File dir = new File(new File(installDir, "install"), subDirs[i]);
			if (dir.isDirectory() && !reuseDirs.contains(dir)) {
				DebugLog.println("TFU> reuse files of " + dir);
				reuseDirs.add(dir);
			}
		}
	}

	/** @return the temp dirs made by this run */
	public List<File> getTempDirList() {
		synchronized (allTempDirs) {
			return new ArrayList<File>(allTempDirs);
		}
	}

	/** @return the temp dir of this run, null while none has been made */
	public File getTempFilesDir() {
		return tempDir;
	}

	/** Deletes every temp dir this run made, with its files. */
	public static void cleanupAllTempDirs() {
		synchronized (allTempDirs) {
			for (int i = 0; i < allTempDirs.size(); i++) {
				File dir = allTempDirs.get(i);
				DebugLog.println("TFU> delete " + dir);
				delete(dir);
			}
			allTempDirs.clear();
		}
	}

	// --- helpers ---

	private synchronized File tempDir() throws IOException {
		if (tempDir == null || !tempDir.isDirectory()) {
			tempDir = Files.createTempDirectory("distman").toFile().getAbsoluteFile();
			synchronized (allTempDirs) {
				allTempDirs.add(tempDir);
			}
			DebugLog.println("TFU> temp dir " + tempDir);
		}
		return tempDir;
	}

	private static void delete(File f) {
		File[] files = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
		}
		if (!f.delete() && f.exists()) {
			DebugLog.println("TFU> cannot delete " + f);
		}
	}
}
