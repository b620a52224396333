package com.wm.distman.install;

import java.util.zip.ZipEntry;

/**
 * The entry of a build module zip that DSConnect is extracting: the zip entry, and its
 * Unix mode as 4-digit octal text (null when the entry carries none).
 */
public class DSConnectStreamInfo {

	public ZipEntry zipEntry;

	public String perm;
}
