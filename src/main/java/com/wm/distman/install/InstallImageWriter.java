package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarEntry;

/**
 * Writes an install image: the catalogue of the chosen products, the installer, the product
 * jars and the build module zips, in one zip file.
 */
public class InstallImageWriter {

	public File getImageFile() { throw new UnsupportedOperationException(Issues.IMAGES); }

	public void openImage() throws IOException { throw new UnsupportedOperationException(Issues.IMAGES); }

	public long writeDelayEntries(boolean first) throws IOException { throw new UnsupportedOperationException(Issues.IMAGES); }

	public void addToImage(byte[] data, String entryName) throws IOException { throw new UnsupportedOperationException(Issues.IMAGES); }

	public void putNextEntry(JarEntry entry, File source) throws IOException { throw new UnsupportedOperationException(Issues.IMAGES); }

	public void addDelayFile(String entryName, File file) { throw new UnsupportedOperationException(Issues.IMAGES); }

	public void closeImage() throws IOException { throw new UnsupportedOperationException(Issues.IMAGES); }
}
