package com.wm.distman.install;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipException;

/**
 * Reads an install image (a zip with install.prop, DistMan.jar, the product jars and the
 * build module zips) when installing from it. See InstallImageWriter for its entries.
 * <p>
 * The image is opened, and checked to be an install image (a zip holding install.prop), when
 * the reader is made; a missing file or one that is not an image is an IOException then, whose
 * message names the file.
 */
public class InstallImageReader {

	/** the entry every image has: the props of its products */
	static final String CATALOGUE_ENTRY = "install.prop";

	private final File imageFile;
	private final Zip64File zip;

	/** entry names in the order of the image */
	private final Vector contents = new Vector();

	private String lastRequestedEntry = null;

	/**
	 * Opens the image.
	 * @throws FileNotFoundException if the file does not exist or is not a plain file
	 * @throws ZipException if the file is not a zip, or a zip without install.prop
	 */
	public InstallImageReader(File imageFile) throws IOException {
		this.imageFile = imageFile.getAbsoluteFile();
		DebugLog.println("IIR> image " + this.imageFile);
		if (!this.imageFile.exists()) {
			throw new FileNotFoundException("The image " + this.imageFile + " does not exist");
		}
		if (!this.imageFile.isFile()) {
			throw new FileNotFoundException("The image " + this.imageFile + " is not a file");
		}
		Zip64File z;
		try {
			z = new Zip64File(this.imageFile, true);
		} catch (FileNotFoundException fnfe) {
			throw fnfe;
		} catch (IOException ioe) {
			// not a zip (ZipException), or its end is missing
			throw new ZipException("The file " + this.imageFile + " is not an install image: " + ioe.getMessage());
		}
		for (Iterator it = z.getListFileEntries().iterator(); it.hasNext(); ) {
			contents.add(((FileEntry) it.next()).getName());
		}
		if (!contents.contains(CATALOGUE_ENTRY)) {
			z.close();
			throw new ZipException("The file " + this.imageFile + " is not an install image: it has no " + CATALOGUE_ENTRY);
		}
		zip = z;
		DebugLog.println("IIR> " + contents.size() + " entries");
	}

	public File getImageFile() {
		return imageFile;
	}

	/**
	 * @return the entry name, null if the image does not have it (then getLastRequestedEntry is name)
	 */
	public synchronized FileEntry getImageEntry(String name) throws IOException {
		lastRequestedEntry = name;
		FileEntry entry = zip.getFileEntry(name);
		DebugLog.println("IIR> entry " + name + (entry == null ? ": not in the image" : ": " + entry.getSize() + " bytes"));
		return entry;
	}

	/**
	 * @return the content of the entry name; the caller closes it
	 * @throws ZipException if the image does not have the entry, or it cannot be read
	 */
	public synchronized InputStream readEntry(String name) throws IOException {
		lastRequestedEntry = name;
		if (zip.getFileEntry(name) == null) {
			DebugLog.println("IIR> read " + name + ": not in the image");
			throw new ZipException("The image " + imageFile + " has no entry " + name);
		}
		DebugLog.println("IIR> read " + name);
		return zip.openEntryInputStream(name);
	}

	/** @return the entry names (String) in the order of the image */
	public Vector getOrderedContents() {
		return new Vector(contents);
	}

	/** @return the entry asked for last (getImageEntry, readEntry), null before the first */
	public synchronized String getLastRequestedEntry() {
		return lastRequestedEntry;
	}

	/**
	 * The entry of the image for a product file: canonical + ".jar" is &lt;jarNode&gt;.jar, canonical +
	 * ".zip" (a build module) is &lt;p0&gt;,&lt;p1&gt;,&lt;p2&gt;,&lt;bmNode&gt;.zip; other names (install.prop,
	 * DistMan.jar ...) are entry names already.
	 */
	static String imageEntryName(String name) {
		int dot = name.lastIndexOf('.');
		if (dot <= name.lastIndexOf('/')) {
			return name;
		}
		String ext = name.substring(dot);
		String[] parts = name.substring(0, dot).split("/");
		if (parts.length < 4) {
			return name;
		}
		String node = parts[parts.length - 1];
		if (ext.equals(".zip")) {
			return parts[0] + "," + parts[1] + "," + parts[2] + "," + node + ext;
		}
		return node + ext;
	}
}
