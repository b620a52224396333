package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The archive of an installation: copies of build modules (and the product
 * definitions they belong to) as they were before a service pack replaced
 * them, so that the installation can be reverted.
 * <P>
 * Layout under the install dir: install/archive/bms/&lt;BM&gt;[#multiRootNo].zip
 * (the installed files of the BM, paths relative to the product's install dir,
 * as in a BM zip) and install/archive/products/&lt;product&gt;.prop.
 * Archives of products that were uninstalled are renamed to
 * &lt;name&gt;.uninstalled and no longer count.
 * <P>
 * A revert (-revert) makes the archive the revert set, install/revert/bms and
 * install/revert/products (startRevert); the copy panel installs its zips and
 * then deletes install/revert and install/archive.
 */
public class ArchiveHelper {

	protected static final String UNINSTALLED_SUFFIX = ".uninstalled";

	/** The entry of a build module zip that lists its links (lines link=target). */
	protected static final String SYMLINKS_ENTRY = "___symlinks";

	protected IInstallerAccess installerAccess;
	protected InstallerProductProps ipp;
	protected MultiRootUtils mru;

	public ArchiveHelper(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
		this.ipp = installerAccess.getInstallerProductProps();
		this.mru = new MultiRootUtils(installerAccess);
	}

	/**
	 * @return the archive directory (install/archive in the install dir), null if
	 *         the install dir is not known yet
	 */
	public String archiveSubdir() {
		String installDir = installerAccess.getInstallDir();
		if (installDir == null) {
			return null;
		}
		return installDir + File.separator + "install" + File.separator + "archive";
	}

	/**
	 * @return the archived products: product node name -> its archived .prop file
	 */
	public Hashtable archivedComps() {
		Hashtable archived = new Hashtable();
		String archiveDir = archiveSubdir();
		if (archiveDir == null) {
			return archived;
		}
		File[] props = new File(archiveDir, "products").listFiles();
		if (props == null) {
			return archived;
		}
		for (int i = 0; i < props.length; i++) {
			String name = props[i].getName();
			if (props[i].isFile() && name.endsWith(".prop")) {
				String node = name.substring(0, name.length() - ".prop".length());
				DebugLog.println("AH> archived product: " + node);
				archived.put(node, props[i]);
			}
		}
		return archived;
	}

	/**
	 * @return the service packs of the catalogue that cannot upgrade anything
	 *         here: service pack canonical name -> reason. A service pack upgrades
	 *         nothing if no installed product matches its attachRegexp, or if none
	 *         of its build modules is newer than the installed build module of the
	 *         same name in those products.
	 */
	public Hashtable servicePackNoUpgradeComps() {
		Hashtable noUpgrade = new Hashtable();
		String[] remoteProducts = ipp.getRemoteProducts();
		if (remoteProducts == null) {
			return noUpgrade;
		}
		String[] localProducts = ipp.getLocalProducts();
		String encryption = installerAccess.getEncryptionLevel();

		// installed version of every build module (the greatest of all local products)
		Hashtable installedVersions = new Hashtable();
		if (localProducts != null) {
			for (int i = 0; i < localProducts.length; i++) {
				String[] bms = ipp.supportedBuildModules(localProducts[i], encryption);
				if (bms == null) {
					continue;
				}
				for (int j = 0; j < bms.length; j++) {
					String bmName = ipp.getNodeName(bms[j]);
					String version = ipp.buildModuleVersion(bms[j]);
					String known = (String) installedVersions.get(bmName);
					// A null version never counts. When several local products hold the same build
					// module, the greatest version wins.
					if (version != null && (known == null || DistManUtils.compareVersions(version, known) > 0)) {
						installedVersions.put(bmName, version);
					}
				}
			}
		}

		for (int i = 0; i < remoteProducts.length; i++) {
			String sp = remoteProducts[i];
			if (!ipp.productIsServicePackType(sp)) {
				continue;
			}
			// With no local products, every service pack is listed.
			String[] targets = (localProducts == null) ? null
				: ipp.getTargetDependProducts(localProducts, sp, "attachRegexp", "attachVersionRegexp");
			if (targets == null) {
				DebugLog.println("AH> service pack " + sp + " has no installed product to upgrade");
				noUpgrade.put(sp, "no installed target product");
				continue;
			}

			Set targetBMs = new HashSet();
			for (int j = 0; j < targets.length; j++) {
				String[] bms = ipp.supportedBuildModules(targets[j], encryption);
				for (int k = 0; bms != null && k < bms.length; k++) {
					targetBMs.add(ipp.getNodeName(bms[k]));
				}
			}

			boolean upgrades = false;
			String[] spBMs = ipp.supportedBuildModules(sp, encryption);
			for (int j = 0; spBMs != null && j < spBMs.length && !upgrades; j++) {
				String bmName = ipp.getNodeName(spBMs[j]);
				// Only build modules that the target products hold count, though installedVersions
				// spans all local products.
				if (!targetBMs.contains(bmName)) {
					continue;
				}
				String installed = (String) installedVersions.get(bmName);
				String version = ipp.buildModuleVersion(spBMs[j]);
				// A build module with a version of its own and no installed version counts as an
				// upgrade.
				if (version != null && (installed == null || DistManUtils.compareVersions(version, installed) > 0)) {
					upgrades = true;
				}
			}
			if (!upgrades) {
				DebugLog.println("AH> service pack " + sp + " has no build module newer than the installed ones");
				noUpgrade.put(sp, "no newer build module");
			}
		}
		return noUpgrade;
	}

	/**
	 * Archive the installed files of build modules: for every product (canonical
	 * name, key of the hash) the build modules of its comma separated value are
	 * zipped from the product's install dir into install/archive/bms, and the
	 * product's definition is stored in install/archive/products.
	 * Existing archives of the same build modules are replaced.
	 *
	 * @throws IOException if an archive could not be written (the others are still written)
	 */
	public void archiveExistingBMs(Hashtable productToBMScalar) throws IOException {
		if (productToBMScalar == null || productToBMScalar.isEmpty()) {
			DebugLog.println("AH> archiveExistingBMs: nothing to archive");
			return;
		}
		String archiveDir = archiveSubdir();
		if (archiveDir == null) {
			throw new IOException("install directory not set, cannot archive build modules");
		}
		File bmsDir = new File(archiveDir, "bms");
		if (!bmsDir.isDirectory() && !bmsDir.mkdirs()) {
			throw new IOException("cannot create archive directory " + bmsDir.getAbsolutePath());
		}

		// Only the first failure is kept, and it is thrown after every product was tried, so one
		// unwritable zip does not stop the others.
		IOException failure = null;
		Enumeration e = productToBMScalar.keys();
		while (e.hasMoreElements()) {
			String product = (String) e.nextElement();
			// Products of type NoArchive are never archived, neither their zips nor their
			// definition.
			if (ipp.productIsOfType(product, "NoArchive")) {
				DebugLog.println("AH> " + product + " is NoArchive, skip");
				continue;
			}
			String[] bms = DistManUtils.scalarToArray((String) productToBMScalar.get(product));
			if (bms == null) {
				continue;
			}
			boolean local = isLocalProduct(product);
			String productDir = ipp.productInstallDir(product, local, true);
			// Falls back to the install dir when the model gives no directory for the product.
			if (productDir == null) {
				productDir = installerAccess.getInstallDir();
			}
			String no = ipp.getMultiRootNo(product);
			DebugLog.println("AH> archive " + bms.length + " build modules of " + product
				+ " (local " + local + ", dir " + productDir + ", multiRootNo " + no + ")");

			int archived = 0;
			for (int i = 0; i < bms.length; i++) {
				try {
					if (archiveBM(ipp.getNodeName(bms[i]), no, productDir, bmsDir)) {
						archived++;
					}
				} catch (IOException ioe) {
					DebugLog.println(DebugLog.SEVERITY_WARNING, "AH> cannot archive " + bms[i] + ": " + ioe);
					if (failure == null) {
						failure = ioe;
					}
				}
			}

			// The definition is stored only when at least one of its build modules was zipped. A
			// product none of whose build modules is installed gets no .prop.
			if (archived > 0) {
				try {
					archiveProductProps(product, local, new File(archiveDir, "products"));
				} catch (IOException ioe) {
					DebugLog.println(DebugLog.SEVERITY_WARNING, "AH> cannot archive the props of " + product + ": " + ioe);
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
	 * After products were uninstalled: the archives of products and build
	 * modules that are no longer installed are renamed to *.uninstalled, so
	 * they no longer count as archived.
	 */
	public void renameArchivedComps() {
		String archiveDir = archiveSubdir();
		if (archiveDir == null) {
			return;
		}
		String installDir = installerAccess.getInstallDir();

		File[] props = new File(archiveDir, "products").listFiles();
		for (int i = 0; props != null && i < props.length; i++) {
			String name = props[i].getName();
			if (!props[i].isFile() || !name.endsWith(".prop")) {
				continue;
			}
			// A product counts as installed while its .prop is in install/products.
			File installed = new File(installDir + File.separator + InstallerServerGlobals.INSTALL_PRODUCTS_DIR, name);
			if (!installed.exists()) {
				renameUninstalled(props[i]);
			}
		}

		File[] zips = new File(archiveDir, "bms").listFiles();
		for (int i = 0; zips != null && i < zips.length; i++) {
			String name = zips[i].getName();
			if (!zips[i].isFile() || !name.endsWith(".zip")) {
				continue;
			}
			String bmNameNo = name.substring(0, name.length() - ".zip".length());
			String bmName = bmNameNo;
			String no = "0";
			// "X#2.zip" gives X and 2. "X.zip" gives X and "0", which also finds X#0.contents.
			// hash > 0 keeps a name starting with '#' whole.
			int hash = bmNameNo.lastIndexOf('#');
			if (hash > 0) {
				bmName = bmNameNo.substring(0, hash);
				no = bmNameNo.substring(hash + 1);
			}
			// A build module counts as installed while its .contents file is found.
			if (findContentsFile(bmName, no) == null) {
				renameUninstalled(zips[i]);
			}
		}
	}

	/**
	 * @return the revert set (install/revert in the install dir), null if the install
	 *         dir is not known yet
	 */
	public String revertSubdir() {
		String installDir = installerAccess.getInstallDir();
		if (installDir == null) {
			return null;
		}
		return installDir + File.separator + "install" + File.separator + "revert";
	}

	/**
	 * The start of a revert (-revert): the archive becomes the revert set
	 * (install/archive/bms/*.zip and products/*.prop move to install/revert),
	 * unless a revert that was stopped left one. The installed service packs
	 * attached to the archived products are taken out of the installation
	 * (their .prop files and jars) and the archived definitions of the products
	 * are put back into install/products. The copy panel then puts the archived
	 * build modules back and deletes install/revert and install/archive.
	 *
	 * @return true if this run launched the revert (moved the archive), false if
	 *         it goes on with a revert set that was there
	 * @throws IOException if there is nothing to revert, or a file cannot be moved or written
	 */
	public boolean startRevert() throws IOException {
		String archiveDir = archiveSubdir();
		String revertDir = revertSubdir();
		if (archiveDir == null) {
			throw new IOException("install directory not set, nothing to revert");
		}
		File revertProducts = new File(revertDir, "products");
		// install/revert/products is made only by the second move, after the zips. When it exists,
		// a revert was launched before and the archive is not touched again.
		boolean launch = !revertProducts.isDirectory();
		if (launch) {
			File[] zips = listFiles(new File(archiveDir, "bms"), ".zip");
			File[] props = listFiles(new File(archiveDir, "products"), ".prop");
			// There must be archived definitions; zips alone are not enough to revert.
			if (props.length == 0) {
				throw new IOException("there is no archive to revert to in " + archiveDir);
			}
			moveFiles(zips, new File(revertDir, "bms"));
			moveFiles(props, revertProducts);
		}

		File[] reverted = listFiles(revertProducts, ".prop");
		Set revertedNodes = new HashSet();
		for (int i = 0; i < reverted.length; i++) {
			String name = reverted[i].getName();
			revertedNodes.add(name.substring(0, name.length() - ".prop".length()));
		}
		DebugLog.println("AH> revert " + (launch ? "launched" : "goes on") + ", products " + revertedNodes);

		File productsDir = new File(installerAccess.getInstallDir(), InstallerServerGlobals.INSTALL_PRODUCTS_DIR);
		String[] localProducts = ipp.getLocalProducts();
		for (int i = 0; localProducts != null && i < localProducts.length; i++) {
			String sp = localProducts[i];
			if (!ipp.productIsServicePackType(sp)) {
				continue;
			}
			String[] targets = ipp.getTargetDependProducts(localProducts, sp, "attachRegexp", "attachVersionRegexp");
			boolean attached = false;
			for (int j = 0; targets != null && j < targets.length; j++) {
				// A service pack is taken out if any one of its target products is being reverted.
				attached |= revertedNodes.contains(ipp.getNodeName(targets[j]));
			}
			if (attached) {
				removeServicePack(sp, localProducts, productsDir);
			}
		}
		// The archived definitions go into install/products after the service packs were taken
		// out, replacing installed files of the same name.
		for (int i = 0; i < reverted.length; i++) {
			copyFile(reverted[i], new File(productsDir, reverted[i].getName()));
		}
		return launch;
	}

	/**
	 * @return the catalogue of a revert: the props of the archived products
	 *         (install/revert/products/*.prop)
	 */
	public Properties revertProductProps() throws IOException {
		Properties catalogue = new Properties();
		String revertDir = revertSubdir();
		// Without an install dir this reads ./products, relative to the working directory.
		File[] props = listFiles(new File(revertDir == null ? "." : revertDir, "products"), ".prop");
		// All files load into one Properties. With the files sorted by name, a key set twice keeps
		// the value of the later file.
		for (int i = 0; i < props.length; i++) {
			InputStream is = new FileInputStream(props[i]);
			try {
				catalogue.load(is);
			} finally {
				is.close();
			}
		}
		DebugLog.println("AH> revert catalogue: " + props.length + " products, " + catalogue.size() + " props");
		return catalogue;
	}

	// ------------------------------------------------------------------ internals

	/** Take a service pack out of the installation: its .prop file, and its jars that no other product has. */
	protected void removeServicePack(String sp, String[] localProducts, File productsDir) {
		DebugLog.println("AH> revert: remove the service pack " + sp);
		String[] jars = ipp.productJars(sp, installerAccess.getEncryptionLevel());
		for (int i = 0; jars != null && i < jars.length; i++) {
			String jarNode = ipp.getNodeName(jars[i]);
			boolean shared = false;
			// A jar stays when any other local product has a jar of the same node name.
			for (int j = 0; j < localProducts.length && !shared; j++) {
				String[] others = localProducts[j].equals(sp) ? null : ipp.productJars(localProducts[j], installerAccess.getEncryptionLevel());
				for (int k = 0; others != null && k < others.length; k++) {
					shared |= ipp.getNodeName(others[k]).equals(jarNode);
				}
			}
			File jar = new File(installerAccess.getInstallDir() + File.separator + "install" + File.separator + "jars", jarNode + ".jar");
			if (!shared && jar.isFile() && !jar.delete()) {
				DebugLog.println("AH> Warning: cannot delete " + jar.getAbsolutePath());
			}
		}
		File prop = new File(productsDir, ipp.getNodeName(sp) + ".prop");
		if (prop.isFile() && !prop.delete()) {
			DebugLog.println("AH> Warning: cannot delete " + prop.getAbsolutePath());
		}
	}

	/** @return the files of dir whose names end in suffix, sorted; none if dir is missing */
	protected static File[] listFiles(File dir, final String suffix) {
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(suffix);
			}
		});
		if (files == null) {
			return new File[0];
		}
		// Sorted so that moves, loads and copies run in the same order on each run.
		Arrays.sort(files);
		return files;
	}

	/** Move files into dir (made if missing). */
	protected static void moveFiles(File[] files, File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir.getAbsolutePath());
		}
		for (int i = 0; i < files.length; i++) {
			File target = new File(dir, files[i].getName());
			if (!files[i].renameTo(target)) {
				throw new IOException("cannot move " + files[i].getAbsolutePath() + " to " + dir.getAbsolutePath());
			}
			DebugLog.println("AH> moved " + files[i].getAbsolutePath() + " to " + dir.getAbsolutePath());
		}
	}

	/** Copy a file (replacing target). */
	protected static void copyFile(File source, File target) throws IOException {
		DebugLog.println("AH> copy " + source.getAbsolutePath() + " -> " + target.getAbsolutePath());
		InputStream is = new FileInputStream(source);
		try {
			OutputStream os = new FileOutputStream(target);
			try {
				DistManUtils.copyStreamToStream(is, os);
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}


	/** @return true if product is one of the installed products */
	protected boolean isLocalProduct(String product) {
		String[] localProducts = ipp.getLocalProducts();
		for (int i = 0; localProducts != null && i < localProducts.length; i++) {
			if (localProducts[i].equals(product)) {
				return true;
			}
		}
		return false;
	}

	/** @return the name of the archive zip of a build module */
	protected String zipName(String bmName, String multiRootNo) {
		// Root "0" and no root share the plain name; renameArchivedComps splits a name back at its
		// last '#'.
		if (multiRootNo != null && !multiRootNo.equals("0")) {
			return bmName + "#" + multiRootNo + ".zip";
		}
		return bmName + ".zip";
	}

	/**
	 * @return the .contents file recording the installed files of a build module
	 *         (install/bms, or bms for build modules deployed by BuildModuleDeployer), null if none
	 */
	protected File findContentsFile(String bmName, String multiRootNo) {
		String installDir = installerAccess.getInstallDir();
		String[] names;
		// No root number finds only the plain name; root "0" also finds the name with "#0".
		if (multiRootNo == null || multiRootNo.equals("0")) {
			names = (multiRootNo == null) ? new String[] { bmName } : new String[] { bmName, bmName + "#0" };
		} else {
			names = new String[] { bmName + "#" + multiRootNo };
		}
		// The contents dir of MultiRootUtils is searched first, then bms in the install dir.
		String[] dirs = { mru.contentsDirBase(), installDir + File.separator + "bms" };
		for (int d = 0; d < dirs.length; d++) {
			for (int n = 0; n < names.length; n++) {
				File f = new File(dirs[d], names[n] + ".contents");
				if (f.isFile()) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Zip the installed files of a build module, in the form of a build module zip
	 * (as the copy panel extracts one): the entries sorted by path, each with its Unix
	 * mode as 4 octal digits in its comment, the links as lines link=target of an
	 * entry "___symlinks" (the first).
	 *
	 * @return false if the build module is not installed (no .contents file)
	 */
	protected boolean archiveBM(String bmName, String multiRootNo, String productDir, File bmsDir) throws IOException {
		File contentsFile = findContentsFile(bmName, multiRootNo);
		if (contentsFile == null) {
			DebugLog.println("AH> " + bmName + " (" + multiRootNo + ") is not installed, nothing to archive");
			return false;
		}
		String[] files = mru.extractBMFiles(contentsFile)[1];

		// entry name (directories end in '/') -> the installed file; the links apart
		TreeMap entries = new TreeMap(new Comparator() {
			public int compare(Object a, Object b) {
				return stripSlash((String) a).compareTo(stripSlash((String) b));
			}
		});
		TreeMap links = new TreeMap();
		for (int i = 0; files != null && i < files.length; i++) {
			// Entry names are made relative to productDir with '/' only, whatever separator or
			// leading '/' the .contents line has.
			String entryName = files[i].trim().replace('\\', '/');
			while (entryName.startsWith("/")) {
				entryName = entryName.substring(1);
			}
			if (entryName.length() == 0 || entries.containsKey(entryName)) {
				continue;
			}
			File source = new File(productDir, entryName);
			// Checked before isDirectory and isFile, which follow links. A link to a directory
			// becomes a line of ___symlinks instead of being zipped as the directory it points to.
			if (Files.isSymbolicLink(source.toPath())) {
				// The target is stored as the link holds it, relative or absolute, not resolved.
				links.put(stripSlash(entryName), Files.readSymbolicLink(source.toPath()).toString());
			} else if (entryName.endsWith("/") || source.isDirectory()) {
				entries.put(entryName.endsWith("/") ? entryName : entryName + "/", source);
			} else if (source.isFile()) {
				entries.put(entryName, source);
			} else {
				// A listed file that is gone is skipped, not an error; the archive then holds what
				// is still there.
				DebugLog.println("AH> " + source.getAbsolutePath() + " is missing, not archived");
			}
		}

		File zipFile = new File(bmsDir, zipName(bmName, multiRootNo));
		// The zip is written to a .tmp file and replaces the old archive only when complete. A
		// failed write leaves the previous archive of this build module in place.
		File tmpFile = new File(bmsDir, zipFile.getName() + ".tmp");
		DebugLog.println("AH> archive " + contentsFile.getAbsolutePath() + " -> " + zipFile.getAbsolutePath());

		int count = 0;
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
		boolean ok = false;
		try {
			// The links entry, when there is one, is written before every other entry.
			if (!links.isEmpty()) {
				StringBuilder lines = new StringBuilder();
				Iterator l = links.entrySet().iterator();
				while (l.hasNext()) {
					Map.Entry e = (Map.Entry) l.next();
					lines.append(e.getKey()).append('=').append(e.getValue()).append('\n');
				}
				ZipEntry linksEntry = new ZipEntry(SYMLINKS_ENTRY);
				// 0100644: a regular file with mode 0644.
				linksEntry.setExtra(unixExtra(0100644));
				linksEntry.setComment("0644");
				zos.putNextEntry(linksEntry);
				zos.write(lines.toString().getBytes("UTF-8"));
				zos.closeEntry();
			}
			Iterator it = entries.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				String entryName = (String) e.getKey();
				File source = (File) e.getValue();
				ZipEntry entry = new ZipEntry(entryName);
				String mode = mode(source);
				// The file type bits go in front of the permission bits: a directory with "0755"
				// gives 040755, a file with "0644" gives 0100644.
				entry.setExtra(unixExtra((entryName.endsWith("/") ? 040000 : 0100000) | Integer.parseInt(mode, 8)));
				entry.setComment(mode);
				if (source.exists()) {
					entry.setTime(source.lastModified());
				}
				zos.putNextEntry(entry);
				if (!entryName.endsWith("/")) {
					InputStream is = new FileInputStream(source);
					try {
						DistManUtils.copyStreamToStream(is, zos);
					} finally {
						is.close();
					}
					// Counts files only, for the log; directories add nothing.
					count++;
				}
				zos.closeEntry();
			}
			zos.finish();
			ok = true;
		} finally {
			// When the writing failed, an exception from close is dropped so that the first
			// exception is the one thrown.
			try {
				zos.close();
			} catch (IOException ioe) {
				if (ok) {
					throw ioe;
				}
			}
			if (!ok) {
				// A failed write removes the partial .tmp file.
				tmpFile.delete();
			}
		}

		// The old archive is deleted before the rename, since renameTo need not replace an
		// existing file.
		if (zipFile.exists() && !zipFile.delete()) {
			tmpFile.delete();
			throw new IOException("cannot replace " + zipFile.getAbsolutePath());
		}
		if (!tmpFile.renameTo(zipFile)) {
			tmpFile.delete();
			throw new IOException("cannot rename " + tmpFile.getAbsolutePath() + " to " + zipFile.getName());
		}
		DebugLog.println("AH> archived " + count + " files of " + bmName + " in " + zipFile.getAbsolutePath());
		return true;
	}

	/**
	 * The ASi Unix extra field (id 0x756e) of a zip entry with mode (file type bits
	 * included): CRC-32 of the rest, mode, sizdev, uid, gid, little endian. The copy
	 * reads the mode from it (a zip stream has no entry comments).
	 */
	protected static byte[] unixExtra(int mode) {
		// Only the low 16 bits of mode are stored, low byte first; sizdev, uid and gid stay zero.
		// For 0100644 (0x81A4) the bytes are 0xA4, 0x81.
		byte[] data = { (byte) mode, (byte) (mode >> 8), 0, 0, 0, 0, 0, 0, 0, 0 };
		CRC32 crc = new CRC32();
		crc.update(data);
		long c = crc.getValue();
		// 18 bytes: the 2-byte id 0x756e little endian (0x6e, 0x75), a 2-byte data size of 14 (4
		// CRC bytes plus the 10 data bytes), then the CRC and the data.
		byte[] field = new byte[18];
		field[0] = 0x6e;
		field[1] = 0x75;
		field[2] = 14;
		field[3] = 0;
		for (int i = 0; i < 4; i++) {
			field[4 + i] = (byte) (c >> (8 * i));
		}
		System.arraycopy(data, 0, field, 8, data.length);
		return field;
	}

	private static String stripSlash(String name) {
		return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
	}

	/** The Unix mode of f as 4 octal digits (0755 for directories and executables, else 0644 where there are none). */
	protected static String mode(File f) {
		int mode;
		try {
			Set perms = Files.getPosixFilePermissions(f.toPath());
			mode = 0;
			PosixFilePermission[] bits = {
				PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
				PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
				PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
			// Bit i of mode is bits[i]: OTHERS_EXECUTE is 01, OWNER_READ is 0400. rwxr-xr-x gives
			// 0755.
			for (int i = 0; i < bits.length; i++) {
				if (perms.contains(bits[i])) {
					mode |= 1 << i;
				}
			}
		} catch (UnsupportedOperationException uoe) {
			mode = (f.isDirectory() || f.canExecute()) ? 0755 : 0644;
		} catch (IOException ioe) {
			mode = (f.isDirectory() || f.canExecute()) ? 0755 : 0644;
		}
		// Padded to 4 digits: 0644 gives "644", returned as "0644". The entry comment and the
		// parse in archiveBM both read it in base 8.
		String s = Integer.toOctalString(mode);
		while (s.length() < 4) {
			s = "0" + s;
		}
		return s;
	}

	/** Store the definition of product in install/archive/products/&lt;node&gt;.prop. */
	protected void archiveProductProps(String product, boolean local, File productsDir) throws IOException {
		if (!productsDir.isDirectory() && !productsDir.mkdirs()) {
			throw new IOException("cannot create archive directory " + productsDir.getAbsolutePath());
		}
		String node = ipp.getNodeName(product);
		File target = new File(productsDir, node + ".prop");
		File installed = new File(installerAccess.getInstallDir() + File.separator
			+ InstallerServerGlobals.INSTALL_PRODUCTS_DIR, node + ".prop");

		OutputStream os = new FileOutputStream(target);
		try {
			// An installed product's .prop is copied as it is; otherwise the definition is written
			// from the product model.
			if (local && installed.isFile()) {
				DebugLog.println("AH> archive " + installed.getAbsolutePath() + " -> " + target.getAbsolutePath());
				InputStream is = new FileInputStream(installed);
				try {
					DistManUtils.copyStreamToStream(is, os);
				} finally {
					is.close();
				}
			} else {
				DebugLog.println("AH> archive props of " + product + " -> " + target.getAbsolutePath());
				ipp.writeProductPropFile(os, product);
			}
		} finally {
			os.close();
		}
	}

	/** Rename an archive file to &lt;name&gt;.uninstalled (replacing an older one). */
	protected void renameUninstalled(File f) {
		File renamed = new File(f.getParentFile(), f.getName() + UNINSTALLED_SUFFIX);
		// An older archive of the same name is deleted first, because renameTo may fail where the
		// target exists.
		if (renamed.exists() && !renamed.delete()) {
			DebugLog.println("AH> Warning: cannot delete " + renamed.getAbsolutePath());
		}
		if (f.renameTo(renamed)) {
			DebugLog.println("AH> no longer installed, renamed archive " + f.getName() + " to " + renamed.getName());
		} else {
			DebugLog.println("AH> Warning: cannot rename " + f.getAbsolutePath() + " to " + renamed.getName());
		}
	}
}
