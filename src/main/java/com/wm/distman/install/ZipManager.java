package com.wm.distman.install;

import com.wm.distman.helpers.FileHelper;
import com.wm.distman.helpers.IFileHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;

/**
 * Extracts the build module zips for DSConnect and keeps the symbolic links read from their
 * "___symlinks" entry.
 * <P>
 * Every entry goes into each of the install directories. A file is written under a temporary
 * name beside its place (&lt;name&gt;.dsctmp) and renamed into place by finish(false), which then
 * sets the Unix modes of the entries; finish(true) deletes the temporary files, and the
 * directories and links made for the build module. The entry "___symlinks" holds lines
 * &lt;link&gt;=&lt;target&gt;, the link relative to the install directory; createSymLinks makes them.
 */
public class ZipManager {

	/** The entry of a build module zip that lists its symbolic links. */
	static final String SYMLINKS_ENTRY = "___symlinks";

	private static final String TEMP_SUFFIX = ".dsctmp";

	private final String[] installDirs;
	private final File[] roots;
	private final IFileHelper fileHelper;

	// link as the caller records it -> target (see getSymLinkHash)
	private final Map<String, String> symLinkHash = new LinkedHashMap<String, String>();
	// link relative to the install dir -> target
	private final Map<String, String> symLinks = new LinkedHashMap<String, String>();
	/** Whether the caller made the links itself (createSymLinks); if not, finish makes them. */
	private boolean linksAsked = false;

	// files written under temporary names: {temp, final}
	private final List<File[]> pending = new ArrayList<File[]>();
	// the modes to set by finish: mode -> files and directories
	private final Map<Integer, List<File>> modes = new TreeMap<Integer, List<File>>();
	// directories and links made for this build module, removed again by a cancel
	private final List<File> createdDirs = new ArrayList<File>();
	private final List<File> createdLinks = new ArrayList<File>();

	private Exception lastError = null;
	private File lastErrorFile = null;

	/**
	 * @param installDirs the directories the build module goes into (relative ones are taken
	 *        relative to the current directory, as the callers do)
	 * @param fileHelper sets the modes when given, null = pure Java
	 */
	ZipManager(String[] installDirs, IFileHelper fileHelper) {
		this.installDirs = installDirs;
		this.fileHelper = fileHelper;
		roots = new File[installDirs.length];
		for (int i = 0; i < installDirs.length; i++) {
			roots[i] = new File(DistManUtils.absolutePath(installDirs[i], null));
		}
	}

	/**
	 * @return the links of the build module's "___symlinks" entry, link -&gt; target; the link is
	 *         relative to the install directory, prefixed by the first install directory and '/'
	 *         when that directory is given as a relative path
	 */
	public Map<String, String> getSymLinkHash() {
		return symLinkHash;
	}

	/**
	 * Writes the entry, read from in, under its temporary name into every install directory
	 * (a directory entry is made at once).
	 * @param perm the entry's Unix mode, 4 octal digits, null if none
	 * @return the bytes of the entry
	 */
	long extract(ZipEntry entry, String perm, InputStream in) throws IOException {
		String name = checkedName(entry.getName());
		Integer mode = null;
		if (perm != null) {
			mode = Integer.valueOf(Integer.parseInt(perm, 8));
		}
		if (entry.isDirectory()) {
			for (int i = 0; i < roots.length; i++) {
				File dir = new File(roots[i], name);
				makeDirs(dir);
				addMode(mode, dir);
			}
			return 0;
		}
		File[] finals = new File[roots.length];
		File[] temps = new File[roots.length];
		OutputStream[] outs = new OutputStream[roots.length];
		long bytes = 0;
		int current = 0;
		try {
			for (current = 0; current < roots.length; current++) {
				finals[current] = new File(roots[current], name);
				temps[current] = new File(finals[current].getPath() + TEMP_SUFFIX);
				makeDirs(finals[current].getParentFile());
				outs[current] = new FileOutputStream(temps[current]);
			}
			byte[] buf = new byte[65536];
			int n;
			while (true) {
				current = -1;
				n = in.read(buf);
				if (n < 0) {
					break;
				}
				for (current = 0; current < outs.length; current++) {
					outs[current].write(buf, 0, n);
				}
				bytes += n;
			}
			for (current = 0; current < outs.length; current++) {
				OutputStream out = outs[current];
				outs[current] = null;
				out.close();
				if (entry.getTime() != -1) {
					temps[current].setLastModified(entry.getTime());
				}
			}
		} catch (IOException ioe) {
			lastError = ioe;
			lastErrorFile = (current >= 0 && current < finals.length) ? finals[current] : null;
			for (int i = 0; i < outs.length; i++) {
				DistManUtils.safeClose(outs[i]);
				if (temps[i] != null) {
					temps[i].delete();
				}
			}
			DebugLog.println("ZM> writing " + name + " failed: " + ioe);
			throw ioe;
		}
		for (int i = 0; i < roots.length; i++) {
			pending.add(new File[] { temps[i], finals[i] });
			addMode(mode, finals[i]);
		}
		return bytes;
	}

	/** Reads the "___symlinks" entry: lines &lt;link&gt;=&lt;target&gt;. */
	void readSymLinks(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		BufferedReader r = new BufferedReader(new StringReader(bytes.toString("UTF-8")));
		String first = installDirs.length > 0 ? installDirs[0] : null;
		// as the caller strips it: not "/..." and not "C:..."
		boolean relative = first != null && !first.startsWith("/") && !(first.length() > 1 && first.charAt(1) == ':');
		String line;
		while ((line = r.readLine()) != null) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.length() == 0 || line.startsWith("#") || eq <= 0) {
				continue;
			}
			String link = checkedName(line.substring(0, eq).trim());
			String target = line.substring(eq + 1).trim();
			symLinks.put(link, target);
			symLinkHash.put(relative ? first + "/" + link : link, target);
			DebugLog.println("ZM> symlink " + link + " -> " + target);
		}
	}

	/**
	 * Makes the links of the "___symlinks" entry in every install directory; an existing file
	 * or link in a link's place is replaced. The target is written as given (relative to the
	 * link's directory unless absolute).
	 * @return link (relative to the install directory) -&gt; target, of the links made
	 */
	Map<String, String> createSymLinks() {
		linksAsked = true;
		Map<String, String> made = new LinkedHashMap<String, String>();
		for (Iterator<Map.Entry<String, String>> it = symLinks.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			boolean ok = true;
			for (int i = 0; i < roots.length; i++) {
				File link = new File(roots[i], e.getKey());
				if (createSymLink(link, e.getValue())) {
					createdLinks.add(link);
				} else {
					ok = false;
				}
			}
			if (ok) {
				made.put(e.getKey(), e.getValue());
			}
		}
		return made;
	}

	private boolean createSymLink(File link, String target) {
		try {
			makeDirs(link.getParentFile());
			if (Files.exists(link.toPath(), LinkOption.NOFOLLOW_LINKS)) {
				if (Files.isDirectory(link.toPath(), LinkOption.NOFOLLOW_LINKS)) {
					DebugLog.println("ZM> cannot link " + link + ": a directory is in its place");
					return false;
				}
				Files.delete(link.toPath());
			}
			Files.createSymbolicLink(link.toPath(), Paths.get(target));
			DebugLog.println("ZM> linked " + link + " -> " + target);
			return true;
		} catch (Exception e) {
			DebugLog.println("ZM> symlink " + link + " -> " + target + ": " + e);
		}
		// the file helper links to the target's absolute path
		if (fileHelper instanceof FileHelper) {
			FileHelper fh = (FileHelper) fileHelper;
			File oldFile = fh.getFile();
			try {
				File existing = new File(target);
				if (!existing.isAbsolute()) {
					existing = new File(link.getParentFile(), target);
				}
				fh.setFile(existing);
				if (fh.symLink(link)) {
					DebugLog.println("ZM> linked " + link + " -> " + existing + " by the file helper");
					return true;
				}
			} finally {
				fh.setFile(oldFile);
			}
		}
		return false;
	}

	/**
	 * cancel = false: renames the files into place and sets the modes; a file that cannot be
	 * renamed makes it return false, and a next call goes on from there.
	 * cancel = true: deletes the files written and the directories and links made.
	 */
	boolean finish(boolean cancel) {
		if (cancel) {
			int deleted = 0;
			for (int i = 0; i < pending.size(); i++) {
				File temp = pending.get(i)[0];
				if (temp.delete()) {
					deleted++;
				}
			}
			pending.clear();
			for (int i = createdLinks.size() - 1; i >= 0; i--) {
				createdLinks.get(i).delete();
			}
			createdLinks.clear();
			for (int i = createdDirs.size() - 1; i >= 0; i--) {
				// only if empty
				createdDirs.get(i).delete();
			}
			createdDirs.clear();
			modes.clear();
			DebugLog.println("ZM> cancelled: " + deleted + " temporary files deleted");
			return true;
		}
		if (!linksAsked && !symLinks.isEmpty()) {
			// a caller that does not make the links itself (BuildModuleDeployer) gets them here
			createSymLinks();
		}
		while (!pending.isEmpty()) {
			File[] tf = pending.get(0);
			try {
				try {
					Files.move(tf[0].toPath(), tf[1].toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException amnse) {
					Files.move(tf[0].toPath(), tf[1].toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (Exception e) {
				DebugLog.println("ZM> cannot rename " + tf[0] + " to " + tf[1] + ": " + e);
				lastError = e;
				lastErrorFile = tf[1];
				return false;
			}
			pending.remove(0);
		}
		boolean ok = setModes();
		createdDirs.clear();
		createdLinks.clear();
		return ok;
	}

	/** @return whether files are written and not yet renamed into place */
	boolean hasPending() {
		return !pending.isEmpty();
	}

	Exception getLastError() {
		return lastError;
	}

	File getLastErrorFile() {
		return lastErrorFile;
	}

	// sets the modes collected, through the file helper when it can
	private boolean setModes() {
		if (!DistManUtils.isUNIX() || modes.isEmpty()) {
			modes.clear();
			return true;
		}
		boolean ok = true;
		for (Iterator<Map.Entry<Integer, List<File>>> it = modes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, List<File>> e = it.next();
			int mode = e.getKey().intValue();
			File[] files = e.getValue().toArray(new File[0]);
			boolean done = false;
			if (fileHelper instanceof FileHelper) {
				FileHelper fh = (FileHelper) fileHelper;
				File oldFile = fh.getFile();
				File[] oldFiles = fh.getFiles();
				try {
					fh.setFile(null);
					fh.setFiles(files);
					done = fh.chmod(mode);
				} catch (Throwable t) {
					DebugLog.println("ZM> file helper chmod " + Integer.toOctalString(mode) + ": " + t);
				} finally {
					fh.setFile(oldFile);
					fh.setFiles(oldFiles);
				}
			}
			if (!done) {
				done = DistManUtils.chmod(mode, files);
			}
			if (!done) {
				DebugLog.println("ZM> cannot set mode " + Integer.toOctalString(mode) + " of " + files.length + " files");
				ok = false;
				lastError = new IOException("cannot set mode " + Integer.toOctalString(mode) + " of " + files[0]);
				lastErrorFile = files[0];
			}
		}
		modes.clear();
		return ok;
	}

	private void addMode(Integer mode, File f) {
		if (mode == null) {
			return;
		}
		List<File> files = modes.get(mode);
		if (files == null) {
			files = new ArrayList<File>();
			modes.put(mode, files);
		}
		files.add(f);
	}

	// makes dir and its missing parents, remembering them for a cancel
	private void makeDirs(File dir) throws IOException {
		if (dir == null || dir.isDirectory()) {
			return;
		}
		List<File> missing = new ArrayList<File>();
		for (File d = dir; d != null && !d.exists(); d = d.getParentFile()) {
			missing.add(0, d);
		}
		if (!dir.mkdirs() && !dir.isDirectory()) {
			lastErrorFile = dir;
			throw new IOException("cannot create the directory " + dir);
		}
		createdDirs.addAll(missing);
	}

	// an entry name must stay inside the install directory
	private static String checkedName(String name) throws IOException {
		String n = name.replace('\\', '/');
		if (n.startsWith("/") || (n.length() > 1 && n.charAt(1) == ':') || ("/" + n + "/").contains("/../")) {
			throw new IOException("zip entry outside the install directory: " + name);
		}
		return n;
	}
}
