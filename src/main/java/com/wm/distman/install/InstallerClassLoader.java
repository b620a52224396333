package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The class loader of the product jars (custom panels, product code, resource bundles),
 * keyed by the jar's node name.
 */
public class InstallerClassLoader extends ClassLoader {

	public void addJar2(File jar, String nodeName, int index, boolean replace) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public int jarTimeStamp(String nodeName) { throw new UnsupportedOperationException(Issues.WALK); }

	public File loadJarFile(File tmpJar, String nodeName) { throw new UnsupportedOperationException(Issues.WALK); }

	public byte[] getJar2(String nodeName) throws IOException { throw new UnsupportedOperationException(Issues.IMAGES); }

	public Hashtable getJarFileTable() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public File getDummyJarFile() { throw new UnsupportedOperationException(Issues.WINDOWS); }
}
