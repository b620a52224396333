package com.wm.distman.install;

import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;

/**
 * Writes an install image: the catalogue of the chosen products, the installer, the product
 * jars and the build module zips, in one zip file (zip64 entries, so an image may pass 4 GB).
 * <p>
 * Entries: install.prop (the props of the enabled remote products), &lt;jarNode&gt;.jar,
 * &lt;p0&gt;,&lt;p1&gt;,&lt;p2&gt;,&lt;bmNode&gt;.zip (see InstallImageReader.imageEntryName), DistMan.jar,
 * saglicense.txt and ImageContents.html.
 * <p>
 * Delay files (addDelayFile: the licence text, the installer jar) are known before the image is
 * opened; they are read when they are written (writeDelayEntries, or at the latest closeImage),
 * so the last content of the file goes in. The image is opened by openImage or by the first entry
 * written, and a new image replaces an existing file.
 */
public class InstallImageWriter {

	private static final int BUFFER_SIZE = 65536;

	private final File imageFile;

	private Zip64File zip = null;
	private boolean closed = false;

	/** entry names written so far */
	private final Set<String> written = new HashSet<String>();

	/** entry names of the delay files not written yet, in the order they were added, and their files */
	private final Vector delayEntries = new Vector();
	private final Hashtable delayFiles = new Hashtable();

	/**
	 * @param imageFile the image to write (replaced when it exists)
	 */
	public InstallImageWriter(File imageFile) {
		this.imageFile = imageFile.getAbsoluteFile();
		DebugLog.println("IIW> image " + this.imageFile);
	}

	public File getImageFile() {
		return imageFile;
	}

	/**
	 * Creates the image file (an existing file is replaced, a missing folder made); nothing
	 * happens when it is open.
	 * @throws IOException if the image cannot be created, or was closed already
	 */
	public synchronized void openImage() throws IOException {
		if (closed) {
			throw new IOException("The image " + imageFile + " is closed");
		}
		if (zip != null) {
			return;
		}
		if (imageFile.isDirectory()) {
			throw new FileNotFoundException("The image " + imageFile + " is a directory");
		}
		if (imageFile.exists() && !imageFile.delete()) {
			throw new IOException("The image " + imageFile + " exists and cannot be replaced");
		}
		File dir = imageFile.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("The folder of the image " + imageFile + " cannot be created");
		}
		DebugLog.println("IIW> open image " + imageFile);
		zip = new Zip64File(imageFile, false);
	}

	/**
	 * Writes the next delay file into the image (opening it if need be).
	 * @param first true for the first call of a pass (logs the delay files waiting)
	 * @return what is still waiting: the bytes of the delay files not written yet, each one
	 *         counted as at least 1; 0 when all are written. Call again while it is &gt; 0.
	 */
	public synchronized long writeDelayEntries(boolean first) throws IOException {
		openImage();
		if (first) {
			DebugLog.println("IIW> delay files waiting: " + delayEntries);
		}
		if (!delayEntries.isEmpty()) {
			String entryName = (String) delayEntries.remove(0);
			File file = (File) delayFiles.remove(entryName);
			DebugLog.println("IIW> write delay file " + file + " as " + entryName);
			putNextEntry(new JarEntry(entryName), file);
		}
		long left = 0;
		for (int i = 0; i < delayEntries.size(); i++) {
			File file = (File) delayFiles.get(delayEntries.elementAt(i));
			left += Math.max(file.length(), 1);
		}
		return left;
	}

	/** Writes data as the entry entryName (opening the image if need be). */
	public synchronized void addToImage(byte[] data, String entryName) throws IOException {
		addToImage(new ByteArrayInputStream(data), entryName, new Date());
	}

	/** Writes the content of the file source as the entry entry.getName() (its time, else the file's). */
	public synchronized void putNextEntry(JarEntry entry, File source) throws IOException {
		if (source == null || !source.isFile()) {
			throw new FileNotFoundException("The file " + source + " for the image entry " + entry.getName() + " does not exist");
		}
		long time = entry.getTime() != -1 ? entry.getTime() : source.lastModified();
		InputStream in = new FileInputStream(source);
		try {
			addToImage(in, entry.getName(), new Date(time));
		} finally {
			in.close();
		}
	}

	/**
	 * The file goes into the image as entryName with the delay entries; the file is read then.
	 * A later call for the same entryName replaces the file.
	 */
	public synchronized void addDelayFile(String entryName, File file) {
		DebugLog.println("IIW> delay file " + entryName + " = " + file);
		if (!delayEntries.contains(entryName)) {
			delayEntries.add(entryName);
		}
		delayFiles.put(entryName, file);
	}

	/**
	 * Writes the delay files still waiting and closes the image; nothing happens when it is
	 * closed already. An image to which nothing was written is created now.
	 * @throws IOException the first failure (the image is closed all the same)
	 */
	public synchronized void closeImage() throws IOException {
		if (closed) {
			return;
		}
		IOException failure = null;
		try {
			openImage();
			while (!delayEntries.isEmpty()) {
				try {
					writeDelayEntries(false);
				} catch (IOException ioe) {
					DebugLog.println("IIW> a delay file cannot be written: " + ioe);
					if (failure == null) {
						failure = ioe;
					}
				}
			}
		} finally {
			closed = true;
			if (zip != null) {
				DebugLog.println("IIW> close image " + imageFile + ", " + written.size() + " entries");
				Zip64File z = zip;
				zip = null;
				z.close();
				try {
					completeLocalHeaders();
				} catch (IOException ioe) {
					DebugLog.println("IIW> the local headers cannot be completed: " + ioe);
					if (failure == null) {
						failure = ioe;
					}
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Zip64File writes each local header with a CRC and zip64 sizes of 0 (they follow in the data
	 * descriptor). Readers that go by the central directory (Java, Zip64File) do not mind, but
	 * Info-ZIP unzip extracts such entries as empty files; so the CRC and the sizes of the central
	 * directory are written into the local headers too.
	 */
	private void completeLocalHeaders() throws IOException {
		Zip64File z = new Zip64File(imageFile, true);
		List entries;
		try {
			entries = z.getListFileEntries();
		} finally {
			z.close();
		}
		RandomAccessFile raf = new RandomAccessFile(imageFile, "rw");
		try {
			for (int i = 0; i < entries.size(); i++) {
				FileEntry fe = (FileEntry) entries.get(i);
				long off = fe.getOffset();
				raf.seek(off);
				if (Integer.reverseBytes(raf.readInt()) != 0x04034b50) {
					throw new IOException("no local header of " + fe.getName() + " at " + off);
				}
				raf.seek(off + 26);
				int nameLen = Short.reverseBytes(raf.readShort()) & 0xffff;
				int extraLen = Short.reverseBytes(raf.readShort()) & 0xffff;
				raf.seek(off + 14);
				raf.writeInt(Integer.reverseBytes((int) fe.getCrc()));
				long extra = off + 30 + nameLen;
				raf.seek(extra);
				// the zip64 extra field (id 1) comes first: size, then compressed size
				if (extraLen >= 20 && Short.reverseBytes(raf.readShort()) == 1) {
					raf.seek(extra + 4);
					raf.writeLong(Long.reverseBytes(fe.getSize()));
					raf.writeLong(Long.reverseBytes(fe.getCompressedSize()));
				}
			}
		} finally {
			raf.close();
		}
		DebugLog.println("IIW> completed the local headers of " + entries.size() + " entries");
	}

	/**
	 * Writes the stream (read to its end, not closed) as the entry entryName. An entry written
	 * already is not written again.
	 * @return the bytes written, -1 if the entry was there already
	 */
	synchronized long addToImage(InputStream in, String entryName) throws IOException {
		return addToImage(in, entryName, new Date());
	}

	private long addToImage(InputStream in, String entryName, Date date) throws IOException {
		openImage();
		if (written.contains(entryName)) {
			DebugLog.println("IIW> " + entryName + " is in the image already, skip it");
			return -1;
		}
		written.add(entryName);
		long total = 0;
		// stored: the jars and zips are compressed already, and the deflated entries of
		// Zip64File are not read by every zip tool (Info-ZIP unzip)
		OutputStream out = zip.openEntryOutputStream(entryName, FileEntry.iMETHOD_STORED, date);
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
		} finally {
			out.close();
		}
		DebugLog.println("IIW> wrote " + entryName + ": " + total + " bytes");
		return total;
	}
}
