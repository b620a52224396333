package com.wm.distman.install;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The class loader of the product jars (custom panels, product code, resource bundles),
 * keyed by the jar's node name.
 * <P>
 * Classes and resources come from the installer's own loader first (the parent), then from
 * the added jars in their order (addJar2 with index 0 puts a jar first). A jar's entries are
 * read into memory when it is added, so that its file can be replaced or deleted afterwards.
 */
public class InstallerClassLoader extends ClassLoader {

	// one added jar
	private static class LoadedJar {
		String nodeName;
		File file;
		int timeStamp;
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ProtectionDomain domain;
		URLStreamHandler handler;
		/** added by the start only for the texts of the catalogue (not a jar of the products installed) */
		boolean catalogueOnly;
	}

	// the added jars, in search order
	private final List<LoadedJar> jars = new ArrayList<LoadedJar>();

	public InstallerClassLoader() {
		super(InstallerClassLoader.class.getClassLoader());
	}

	/**
	 * Adds a jar.
	 * @param jar the jar file
	 * @param nodeName the jar's node name (its key)
	 * @param index the place of the jar in the search order (0 = searched first)
	 * @param replace whether a jar already added under nodeName is replaced; if false, it stays
	 */
	public synchronized void addJar2(File jar, String nodeName, int index, boolean replace) throws IOException {
		add(jar, nodeName, index, replace, false);
	}

	/**
	 * Adds a resource jar of the catalogue, for the texts of the product tree (searched first).
	 * It is not one of the jars that the install writes (getJarFileTable) unless it is added
	 * again with addJar2, as the jar download does for the products selected.
	 */
	synchronized void addCatalogueJar(File jar, String nodeName) throws IOException {
		add(jar, nodeName, 0, true, true);
	}

	private void add(File jar, String nodeName, int index, boolean replace, boolean catalogueOnly) throws IOException {
		LoadedJar old = findJar(nodeName);
		if (old != null && !replace) {
			DebugLog.println("ICL> " + nodeName + " is already loaded from " + old.file + ", keep it");
			return;
		}
		LoadedJar lj = readJar(jar, nodeName);
		lj.catalogueOnly = catalogueOnly;
		if (old != null) {
			jars.remove(old);
		}
		jars.add(Math.max(0, Math.min(index, jars.size())), lj);
		// bundles that were missing before may be in the new jar
		ResourceBundle.clearCache(this);
		DebugLog.println("ICL> added " + nodeName + " from " + jar.getAbsolutePath()
			+ " (" + lj.entries.size() + " entries" + (old != null ? ", replaces " + old.file : "") + ")");
	}

	/**
	 * @return the time stamp (seconds since 1970) of the jar added under nodeName, -1 if there is none
	 */
	public synchronized int jarTimeStamp(String nodeName) {
		LoadedJar lj = findJar(nodeName);
		return lj == null || lj.catalogueOnly ? -1 : lj.timeStamp;
	}

	/**
	 * The file the jar of nodeName was already added from, so that the caller needs not fetch
	 * it again into tmpJar. The jar download asks so for the jars of the products selected: a
	 * resource jar of the catalogue that it finds here is from then on one of theirs.
	 * @return that file if it still exists, else null
	 */
	public synchronized File loadJarFile(File tmpJar, String nodeName) {
		LoadedJar lj = findJar(nodeName);
		if (lj == null || !lj.file.isFile()) {
			return null;
		}
		lj.catalogueOnly = false;
		DebugLog.println("ICL> " + nodeName + " is loaded from " + lj.file + (lj.file.equals(tmpJar) ? " (the same file)" : ""));
		return lj.file;
	}

	/**
	 * The bytes of the jar added under nodeName (ImageWriterActionPanel puts them into the image).
	 * @return null if no jar is added under nodeName, or its file is gone
	 */
	public synchronized byte[] getJar2(String nodeName) throws IOException {
		LoadedJar lj = findJar(nodeName);
		if (lj == null || !lj.file.isFile()) {
			return null;
		}
		return java.nio.file.Files.readAllBytes(lj.file.toPath());
	}

	/**
	 * The jars of the products (those added with addJar2, not the catalogue's resource jars
	 * that only the product tree needed): node name -> the file it was added from. A new table
	 * each call (the caller takes entries out of it).
	 */
	public synchronized Hashtable getJarFileTable() {
		Hashtable table = new Hashtable();
		for (int i = 0; i < jars.size(); i++) {
			LoadedJar lj = jars.get(i);
			if (!lj.catalogueOnly) {
				table.put(lj.nodeName, lj.file);
			}
		}
		return table;
	}

	/**
	 * The jar file that this loader keeps open until the JVM ends, which only the Windows cleanup
	 * script (WindowsCleanup) can delete after the uninstaller has ended.
	 * @return null: this loader reads its jars into memory and holds no file open
	 */
	public File getDummyJarFile() {
		return null;
	}

	// --- the ClassLoader side ---

	protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
		String entryName = name.replace('.', '/') + ".class";
		for (int i = 0; i < jars.size(); i++) {
			LoadedJar lj = jars.get(i);
			byte[] bytes = lj.entries.get(entryName);
			if (bytes == null) {
				continue;
			}
			int dot = name.lastIndexOf('.');
			if (dot != -1) {
				String pkg = name.substring(0, dot);
				if (getPackage(pkg) == null) {
					try {
						definePackage(pkg, null, null, null, null, null, null, null);
					} catch (IllegalArgumentException iae) {
						// defined meanwhile
					}
				}
			}
			return defineClass(name, bytes, 0, bytes.length, lj.domain);
		}
		throw new ClassNotFoundException(name);
	}

	protected synchronized URL findResource(String name) {
		for (int i = 0; i < jars.size(); i++) {
			URL url = resourceURL(jars.get(i), name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	protected synchronized Enumeration<URL> findResources(String name) throws IOException {
		Vector<URL> urls = new Vector<URL>();
		for (int i = 0; i < jars.size(); i++) {
			URL url = resourceURL(jars.get(i), name);
			if (url != null) {
				urls.add(url);
			}
		}
		return urls.elements();
	}

	public InputStream getResourceAsStream(String name) {
		InputStream in = (getParent() == null) ? null : getParent().getResourceAsStream(name);
		if (in != null) {
			return in;
		}
		byte[] bytes = findEntry(name);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	// --- helpers ---

	private LoadedJar findJar(String nodeName) {
		for (int i = 0; i < jars.size(); i++) {
			if (jars.get(i).nodeName.equals(nodeName)) {
				return jars.get(i);
			}
		}
		return null;
	}

	private synchronized byte[] findEntry(String name) {
		for (int i = 0; i < jars.size(); i++) {
			byte[] bytes = jars.get(i).entries.get(name);
			if (bytes != null) {
				return bytes;
			}
		}
		return null;
	}

	private static LoadedJar readJar(File file, String nodeName) throws IOException {
		final LoadedJar lj = new LoadedJar();
		lj.nodeName = nodeName;
		lj.file = file.getAbsoluteFile();
		lj.timeStamp = (int) (file.lastModified() / 1000);
		JarFile jarFile = new JarFile(file);
		try {
			byte[] buf = new byte[16384];
			for (JarEntry entry : Collections.list(jarFile.entries())) {
				if (entry.isDirectory()) {
					continue;
				}
				InputStream in = jarFile.getInputStream(entry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				lj.entries.put(entry.getName(), out.toByteArray());
			}
		} finally {
			jarFile.close();
		}
		lj.domain = new ProtectionDomain(new CodeSource(lj.file.toURI().toURL(), (Certificate[]) null), null);
		lj.handler = new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				String file = u.getFile();
				final byte[] bytes = lj.entries.get(file.substring(file.indexOf("!/") + 2));
				if (bytes == null) {
					throw new IOException("no entry " + u);
				}
				return new URLConnection(u) {
					public void connect() {
						connected = true;
					}

					public InputStream getInputStream() {
						return new ByteArrayInputStream(bytes);
					}

					public int getContentLength() {
						return bytes.length;
					}
				};
			}
		};
		return lj;
	}

	// a jar: URL of the entry (read from memory), null if the jar has no such entry
	private static URL resourceURL(LoadedJar lj, String name) {
		if (!lj.entries.containsKey(name)) {
			return null;
		}
		try {
			return new URL("jar", "", -1, lj.file.toURI().toURL() + "!/" + name, lj.handler);
		} catch (MalformedURLException mue) {
			DebugLog.println("ICL> no URL for " + name + " in " + lj.file + ": " + mue);
			return null;
		}
	}
}
