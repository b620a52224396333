package com.wm.distman.helpers;

import java.io.File;

/**
 * File operations on the file the helper was created for (native where a helper library is loaded, pure Java otherwise).
 * Obtained through IInstallerAccess.createFileHelper(File).
 */
public interface IFileHelper {

	/** Loads the native helper library; null means pure Java. */
	void init(String library);

	/** Free bytes on the file system of the file, negative if unknown. */
	long diskSpaceFree();

	boolean isSymLink();

	/** Creates pointer as a symbolic link to the file. */
	boolean symLink(File pointer);

	/** Creates pointer as a hard link to the file. */
	boolean link(File pointer);

	/** Sets the Unix permission bits of the file(s). */
	boolean chmod(int mode);
}
