package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The temporary files of an installer run, kept in the run's own temp directory, and the
 * reuse of files downloaded earlier (found by size and MD5).
 */
public class TempFilesUtils {

	public File createTempFile(String prefix, String suffix) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public File createFile(String name) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public File nameFile(String name) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public File findTempFile(String size, String md5) { throw new UnsupportedOperationException(Issues.WALK); }

	public File moveFile(File file) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public File moveFile(File file, String newName) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public void populateFileDirs(File installDir) { throw new UnsupportedOperationException(Issues.WALK); }

	public List<File> getTempDirList() { throw new UnsupportedOperationException(Issues.WALK); }

	public File getTempFilesDir() { throw new UnsupportedOperationException(Issues.WALK); }

	public static void cleanupAllTempDirs() { throw new UnsupportedOperationException(Issues.WALK); }
}
