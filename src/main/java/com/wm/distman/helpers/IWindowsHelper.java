package com.wm.distman.helpers;

/**
 * Native Windows queries.
 */
public interface IWindowsHelper {

	/** Loads the native helper library; null means nothing is loaded. */
	void init(String libraryPath);

	String getWindowsDirectory();

	String getShortPathName(String aPath);

	boolean isUserAnAdmin();
}
