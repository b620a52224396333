package com.wm.distman.install;

import ch.enterag.utils.zip.FileEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads an install image (a zip with install.prop, DistMan.jar, the product jars and the
 * build module zips) when installing from it.
 */
public class InstallImageReader {

	public File getImageFile() { throw new UnsupportedOperationException(Issues.IMAGES); }

	public FileEntry getImageEntry(String name) throws IOException { throw new UnsupportedOperationException(Issues.IMAGES); }

	public InputStream readEntry(String name) throws IOException { throw new UnsupportedOperationException(Issues.IMAGES); }

	public Vector getOrderedContents() { throw new UnsupportedOperationException(Issues.IMAGES); }

	public String getLastRequestedEntry() { throw new UnsupportedOperationException(Issues.IMAGES); }
}
