package com.wm.distman.install;

import com.wm.distman.helpers.IFileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The connection to the source of the products: the distribution server, an install image,
 * or the revert archive of the install directory. It serves the catalogue, the product jars
 * and the build module zips, and extracts those zips into the install directories.
 * <P>
 * The server's URL base has the form http://host:port/cgi-bin/&lt;sandbox&gt;.cgi; below it are
 * install.prop (the catalogue), &lt;p0&gt;/&lt;p1&gt;/&lt;p2&gt;/&lt;node&gt;.jar and .zip (the jars and build modules
 * of the products of build &lt;p0&gt;/&lt;p1&gt;/&lt;p2&gt;) and the client jar. Bulk jar downloads go to
 * http://host:port/&lt;sandbox&gt;/repository/jarsDownload.
 */
public class DSConnect {

	private final String urlBase;

	// revert: the dir of the archived build module zips (install/revert/bms), null = none
	private File revertDir = null;

	// the plain file stream being read (jars)
	private CommonConnect fileConnect = null;
	private InputStream fileStream = null;
	private MessageDigest sha256 = null;
	private String sha256Checksum = null;
	private long currentItemSize = -1;
	private long itemBytesRead = 0;
	private String currentItemName = null;

	// bulk jar download: openFileStream only records the jars
	private boolean bulkDownload = false;
	private final Map<String, String> bulkJarsMap = new LinkedHashMap<String, String>();
	private final Map<String, String> bulkJarIdsMap = new LinkedHashMap<String, String>();

	// the build module zip being read (openZipStreams): downloaded into downloadOut when no
	// install dirs are given, else extracted by zipManager
	private File downloadTargetFile = null;
	private IFileHelper fileHelper = null;
	private CommonConnect zipConnect = null;
	private InputStream zipSource = null;
	private DigestInputStream zipDigestIn = null;
	private ZipInputStream zipIn = null;
	private OutputStream downloadOut = null;
	private ZipManager zipManager = null;
	private boolean zipComplete = false;
	private final byte[] zipBuffer = new byte[65536];
	private final DSConnectStreamInfo streamInfo = new DSConnectStreamInfo();

	// the install image read instead of the server (-readImage), or written with the build
	// modules (-writeImage); null otherwise
	private InstallImageReader imageReader = null;
	private InstallImageWriter imageWriter = null;
	// -writeImage: the bytes of the build module just put into the image; -1 once readZipStream
	// told them (its next call is the end), -2 when no build module went into the image
	private long imageBytes = -2;

	// 0 = nothing asked yet, 1 = the last request was answered, -1 = the last request failed
	private int connectState = 0;
	private Exception lastError = null;
	private File lastErrorFile = null;

	/**
	 * @param urlBase the server's URL base, http://host:port/cgi-bin/&lt;sandbox&gt;.cgi
	 */
	public DSConnect(String urlBase) {
		this.urlBase = urlBase;
		DebugLog.println("DSC> server " + urlBase);
	}

	/**
	 * Reads everything from the install image (-readImage): the catalogue is its install.prop,
	 * a jar its entry &lt;jarNode&gt;.jar, a build module its entry &lt;p0&gt;,&lt;p1&gt;,&lt;p2&gt;,&lt;bmNode&gt;.zip.
	 * The URL base is the image's file URL.
	 */
	public DSConnect(InstallImageReader imageReader) {
		this.urlBase = imageReader.getImageFile().toURI().toString();
		this.imageReader = imageReader;
		DebugLog.println("DSC> image " + imageReader.getImageFile());
	}

	/** -writeImage: openZipStreams with install dirs puts the build module into this image instead. */
	void setInstallImageWriter(InstallImageWriter imageWriter) {
		this.imageWriter = imageWriter;
	}

	/** A revert reads the build module zips named without a path from dir (install/revert/bms). */
	void setRevertDir(File dir) {
		revertDir = dir;
		DebugLog.println("DSC> revert archive " + dir);
	}

	// --- server ---

	/** @return the URL base as given, http://host:port/cgi-bin/&lt;sandbox&gt;.cgi */
	public String getURLBase() {
		return urlBase;
	}

	/** @return urlBase without its query, ending in '/', so that a relative path can be appended */
	public String formatURLBase(String urlBase) {
		String base = urlBase;
		int query = base.indexOf('?');
		if (query != -1) {
			base = base.substring(0, query);
		}
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		return base;
	}

	/** @return the user the installer runs as; the server takes any user */
	public String getUsername() {
		return System.getProperty("user.name");
	}

	/**
	 * GET of a full URL (the client jar). Closing the stream ends the request.
	 */
	public InputStream getURLStream(String url) throws IOException {
		final CommonConnect cc = get(url);
		return new FilterInputStream(body(cc)) {
			@Override
			public void close() throws IOException {
				cc.close();
			}
		};
	}

	/** @return the root of the server (http://host:port/), where the repository services are */
	public String getAquariusServerURL() {
		try {
			URL u = new URL(formatURLBase(urlBase));
			return u.getProtocol() + "://" + u.getAuthority() + "/";
		} catch (MalformedURLException mue) {
			DebugLog.println("DSC> bad URL base " + urlBase + ": " + mue);
			return null;
		}
	}

	/** @return the sandbox, the name of the cgi in the URL base without ".cgi" */
	public String getAquariusDataserveSandbox() {
		String base = formatURLBase(urlBase);
		base = base.substring(0, base.length() - 1);
		String name = base.substring(base.lastIndexOf('/') + 1);
		if (name.endsWith(".cgi")) {
			name = name.substring(0, name.length() - ".cgi".length());
		}
		return name;
	}

	/** @return the HTTP proxy the JVM is set up with, null if none */
	public NetworkProxy getHttpProxy() {
		NetworkProxy np = NetworkProxy.getActive();
		return (np.getType() == NetworkProxy.HTTP) ? np : null;
	}

	/** @return the SOCKS proxy the JVM is set up with, null if none */
	public NetworkProxy getSocksProxy() {
		NetworkProxy np = NetworkProxy.getActive();
		return (np.getType() == NetworkProxy.SOCKS) ? np : null;
	}

	/**
	 * The G protocol (a server that takes the session log) is not spoken by this client:
	 * it talks plain HTTP GET/POST to the server.
	 */
	public boolean isProtocolGSupported() {
		return false;
	}

	/** @return 0 before the first request, 1 when the last request was answered, -1 when it failed */
	public int getConnectState() {
		return connectState;
	}

	/**
	 * Sends the session's download list (lines canonical,"version","name") to the server:
	 * POST &lt;URL base&gt;?logSession, one element a line. A failure is only logged.
	 */
	public void logSession(Object[] downloadList) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; downloadList != null && i < downloadList.length; i++) {
			body.append(downloadList[i]).append('\n');
		}
		String base = formatURLBase(urlBase);
		String url = base.substring(0, base.length() - 1) + "?logSession";
		DebugLog.println("DSC> POST " + url + ": " + (downloadList == null ? 0 : downloadList.length) + " lines");
		CommonConnect cc = null;
		try {
			cc = new CommonConnect(url, NetworkProxy.getActive());
			cc.setHeader("Content-Type", "text/plain; charset=UTF-8");
			cc.setHeader("X-DistMan-User", getUsername());
			cc.doPOST(body.toString());
			int code = cc.getResponseCode();
			DebugLog.println("DSC> logSession: the server answered " + code);
		} catch (IOException ioe) {
			DebugLog.println("DSC> logSession failed: " + ioe);
		} finally {
			close(cc, "logSession close");
		}
	}

	/** Closes the streams being read, if any (files extracted but not yet finished stay). */
	public synchronized void closeOpenConnects() {
		if (fileStream != null || fileConnect != null || zipSource != null) {
			DebugLog.println("DSC> close the stream of " + currentItemName);
		}
		closeZipStreams();
		if (fileConnect == null) {
			// an entry of the image
			DistManUtils.safeClose(fileStream);
		}
		fileStream = null;
		close(fileConnect, "close");
		fileConnect = null;
	}

	/**
	 * Reads the catalogue (GET install.prop): the props of every product of the server.
	 */
	Properties readCatalogue() throws IOException {
		if (imageReader != null) {
			InputStream in = null;
			try {
				in = imageReader.readEntry(InstallImageReader.CATALOGUE_ENTRY);
				Properties props = new Properties();
				props.load(in);
				connectState = 1;
				DebugLog.println("DSC> catalogue of the image read: " + props.size() + " props");
				return props;
			} catch (IOException ioe) {
				throw failed(ioe);
			} finally {
				DistManUtils.safeClose(in);
			}
		}
		CommonConnect cc = open("install.prop");
		try {
			Properties props = new Properties();
			props.load(cc.getInputStream());
			connectState = 1;
			DebugLog.println("DSC> catalogue read: " + props.size() + " props");
			return props;
		} catch (DSConnectException dse) {
			throw failed(new IOException(dse.getMessage(), dse));
		} catch (IOException ioe) {
			throw failed(ioe);
		} finally {
			cc.close();
		}
	}

	// --- plain file streams (jars, archive copies of build modules) ---

	/** The size (bytes, as text) of the next item opened; checked when it has been read. */
	public void setCurrentItemSize(String size) {
		currentItemSize = -1;
		if (size != null) {
			try {
				currentItemSize = Long.parseLong(size.trim());
			} catch (NumberFormatException nfe) {
				DebugLog.println("DSC> item size is not a number: " + size);
			}
		}
	}

	/**
	 * Opens the stream of a product file, name = canonical + ".jar" (or ".zip"); it is served as
	 * &lt;p0&gt;/&lt;p1&gt;/&lt;p2&gt;/&lt;node&gt;.jar. In bulk mode the jar is only recorded for the bulk download.
	 */
	public void openFileStream(String name) throws IOException {
		String relPath = serverPath(name);
		if (bulkDownload) {
			String canonical = name.substring(0, name.lastIndexOf('.'));
			String node = canonical.substring(canonical.lastIndexOf('/') + 1);
			DebugLog.println("DSC> bulk: record " + node + " = " + relPath);
			bulkJarsMap.put(node, relPath);
			bulkJarIdsMap.put(node, canonical);
			currentItemSize = -1;
			return;
		}
		closeOpenConnects();
		sha256Checksum = null;
		itemBytesRead = 0;
		currentItemName = relPath;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException nsae) {
			DebugLog.println("DSC> no SHA-256: " + nsae);
			sha256 = null;
		}
		if (imageReader != null) {
			try {
				fileStream = imageReader.readEntry(InstallImageReader.imageEntryName(name));
			} catch (IOException ioe) {
				throw failed(ioe);
			}
			connectState = 1;
			return;
		}
		CommonConnect cc = open(relPath);
		fileStream = body(cc);
		fileConnect = cc;
	}

	/**
	 * Opens the stream of a build module zip (name = canonical + ".zip") to copy it as it is
	 * (archive copies); never recorded for a bulk download. The file is served as it is stored,
	 * textFile or not.
	 */
	public void openFileStream(String name, boolean textFile) throws IOException {
		boolean bulk = bulkDownload;
		bulkDownload = false;
		try {
			DebugLog.println("DSC> open " + name + (textFile ? " (text)" : " (binary)"));
			openFileStream(name);
		} finally {
			bulkDownload = bulk;
		}
	}

	/**
	 * Reads from the stream opened by openFileStream.
	 * @return the bytes read, -1 at the end (then the SHA-256 checksum is ready and the stream is closed)
	 */
	public int readFileStream(byte[] b, int off, int len) throws IOException {
		if (fileStream == null) {
			throw failed(new IOException("no file stream is open"));
		}
		int n;
		try {
			n = fileStream.read(b, off, len);
		} catch (IOException ioe) {
			closeOpenConnects();
			throw failed(ioe);
		}
		if (n > 0) {
			itemBytesRead += n;
			if (sha256 != null) {
				sha256.update(b, off, n);
			}
			return n;
		}
		if (n == 0) {
			return 0;
		}
		closeOpenConnects();
		long expected = currentItemSize;
		currentItemSize = -1;
		if (expected >= 0 && expected != itemBytesRead) {
			throw failed(new IOException(currentItemName + ": read " + itemBytesRead
				+ " bytes, the server announced " + expected));
		}
		if (sha256 != null) {
			sha256Checksum = toHex(sha256.digest());
			sha256 = null;
		}
		DebugLog.println("DSC> read " + currentItemName + ": " + itemBytesRead + " bytes, sha256 " + sha256Checksum);
		return -1;
	}

	/** @return the SHA-256 (hex) of the stream read last, null while it is being read */
	public String getSHA256Checksum() {
		return sha256Checksum;
	}

	// --- bulk jar download ---

	/** In bulk mode openFileStream only records the jars; they are downloaded in one request. */
	public void setBulkDownload(boolean bulk) {
		bulkDownload = bulk;
	}

	public void clearBulkMaps() {
		bulkJarsMap.clear();
		bulkJarIdsMap.clear();
	}

	/** @return the request of the bulk download: jar node name = its path on the server */
	public Map<String, String> getBulkJarsMap() {
		return bulkJarsMap;
	}

	/** @return jar node name (the entry of the bulk zip without ".jar") = jar canonical */
	public Map<String, String> getBulkJarIdsMap() {
		return bulkJarIdsMap;
	}

	// --- build module zips ---

	/** The file helper (rooted at the install dir or the file system root) that sets modes. */
	public synchronized void setFileHelper(IFileHelper fileHelper) {
		this.fileHelper = fileHelper;
	}

	/**
	 * The local copy of the next build module zip, null = none. openZipStreams without install
	 * dirs saves the zip into it; with install dirs it reads the zip from it when it exists.
	 */
	public synchronized void setDownloadTargetFile(File file) {
		downloadTargetFile = file;
		DebugLog.println("DSC> download target file " + file);
	}

	/**
	 * Opens a build module zip, zipName = canonical + ".zip" (served as &lt;p0&gt;/&lt;p1&gt;/&lt;p2&gt;/&lt;bmNode&gt;.zip).
	 * installDirs null: readZipStream downloads it into the download target file. Else
	 * readZipStream extracts it into every install dir, from the download target file when it
	 * exists. Files left of an earlier zip are cancelled first (or put in place when that zip
	 * had been read to its end).
	 */
	public synchronized void openZipStreams(String[] installDirs, String zipName) throws IOException {
		File revertZip = null;
		if (zipName.indexOf('/') == -1) {
			// a zip of the revert archive (install/revert/bms/<bm>[#n].zip)
			if (revertDir == null) {
				throw failed(new IOException("no revert archive for " + zipName));
			}
			revertZip = new File(revertDir, zipName);
		}
		closeOpenConnects();
		if (zipManager != null && zipManager.hasPending()) {
			DebugLog.println("DSC> files of the last zip are left: " + (zipComplete ? "finish" : "cancel") + " them");
			zipManager.finish(!zipComplete);
		}
		zipManager = null;
		zipComplete = false;
		streamInfo.zipEntry = null;
		streamInfo.perm = null;
		sha256Checksum = null;
		itemBytesRead = 0;
		String relPath = (revertZip != null) ? revertZip.getPath() : serverPath(zipName);
		currentItemName = relPath;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException nsae) {
			throw failed(new IOException("no SHA-256: " + nsae, nsae));
		}

		imageBytes = -2;
		boolean fromFile = installDirs != null && downloadTargetFile != null && downloadTargetFile.isFile();
		if (revertZip != null) {
			DebugLog.println("DSC> read " + revertZip);
			try {
				zipSource = new FileInputStream(revertZip);
			} catch (IOException ioe) {
				throw failed(ioe, revertZip);
			}
		} else if (!fromFile && imageReader != null) {
			DebugLog.println("DSC> read " + zipName + " from the image");
			try {
				zipSource = imageReader.readEntry(InstallImageReader.imageEntryName(zipName));
			} catch (IOException ioe) {
				throw failed(ioe);
			}
			connectState = 1;
		} else if (fromFile) {
			DebugLog.println("DSC> read " + relPath + " from " + downloadTargetFile);
			try {
				zipSource = new FileInputStream(downloadTargetFile);
			} catch (IOException ioe) {
				throw failed(ioe, downloadTargetFile);
			}
		} else {
			CommonConnect cc = open(relPath);
			zipSource = body(cc);
			zipConnect = cc;
		}
		zipDigestIn = new DigestInputStream(zipSource, sha256);

		if (installDirs != null && imageWriter != null) {
			// -writeImage: the zip goes into the image as it is
			String entry = InstallImageReader.imageEntryName(zipName);
			try {
				imageBytes = Math.max(imageWriter.addToImage(zipDigestIn, entry), 0);
				itemBytesRead = imageBytes;
				endOfZip();
			} catch (IOException ioe) {
				closeZipStreams();
				throw failed(ioe, imageWriter.getImageFile());
			}
			DebugLog.println("DSC> " + relPath + " is in the image as " + entry);
			return;
		}
		if (installDirs == null) {
			if (downloadTargetFile != null) {
				DebugLog.println("DSC> download " + relPath + " into " + downloadTargetFile);
				File parent = downloadTargetFile.getAbsoluteFile().getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				try {
					downloadOut = new FileOutputStream(downloadTargetFile);
				} catch (IOException ioe) {
					closeZipStreams();
					throw failed(ioe, downloadTargetFile);
				}
			} else {
				DebugLog.println("DSC> read " + relPath + " (no download target file)");
			}
		} else {
			zipManager = new ZipManager(installDirs, fileHelper);
			zipIn = new ZipInputStream(zipDigestIn);
		}
	}

	/**
	 * Goes on with the zip opened by openZipStreams. Download: copies the next block into the
	 * download target file. Extract: writes the next entry (under temporary names) into every
	 * install dir; getDSConnectStreamInfo tells which, the entry "___symlinks" goes into the
	 * ZipManager's symlink hash.
	 * @return the bytes of the block or entry (0 for directories), -1 at the end, when the
	 *         SHA-256 of the zip is ready
	 */
	public synchronized int readZipStream() throws IOException {
		if (imageBytes != -2) {
			// -writeImage: the build module written by openZipStreams: its bytes, then the end
			if (imageBytes == -1) {
				imageBytes = -2;
				return -1;
			}
			int n = (int) Math.min(imageBytes, Integer.MAX_VALUE);
			imageBytes = -1;
			return n;
		}
		if (zipDigestIn == null) {
			throw failed(new IOException("no zip stream is open"));
		}
		try {
			if (zipIn == null) {
				return readDownload();
			}
			ZipEntry entry = zipIn.getNextEntry();
			if (entry == null) {
				endOfZip();
				streamInfo.zipEntry = null;
				streamInfo.perm = null;
				return -1;
			}
			streamInfo.zipEntry = entry;
			streamInfo.perm = permOf(entry);
			long bytes;
			if (entry.getName().equals(ZipManager.SYMLINKS_ENTRY)) {
				zipManager.readSymLinks(zipIn);
				bytes = Math.max(entry.getSize(), 0);
			} else {
				bytes = zipManager.extract(entry, streamInfo.perm, zipIn);
			}
			zipIn.closeEntry();
			return (int) Math.min(bytes, Integer.MAX_VALUE);
		} catch (IOException ioe) {
			DebugLog.println("DSC> reading " + currentItemName + " failed at "
				+ (streamInfo.zipEntry == null ? "its start" : streamInfo.zipEntry.getName()) + ": " + ioe);
			File errorFile = (zipManager != null) ? zipManager.getLastErrorFile() : downloadTargetFile;
			closeZipStreams();
			if (zipManager != null) {
				zipManager.finish(true);
			}
			throw failed(ioe, errorFile);
		}
	}

	// download mode: the next block
	private int readDownload() throws IOException {
		int n = zipDigestIn.read(zipBuffer);
		if (n > 0) {
			itemBytesRead += n;
			if (downloadOut != null) {
				downloadOut.write(zipBuffer, 0, n);
			}
			return n;
		}
		if (n == 0) {
			return 0;
		}
		if (downloadOut != null) {
			OutputStream out = downloadOut;
			downloadOut = null;
			out.close();
		}
		endOfZip();
		return -1;
	}

	// the zip is read: the rest of the stream (after the entries) goes into the checksum
	private void endOfZip() throws IOException {
		int n;
		while ((n = zipDigestIn.read(zipBuffer)) != -1) {
			itemBytesRead += n;
		}
		sha256Checksum = toHex(sha256.digest());
		zipComplete = true;
		DebugLog.println("DSC> read " + currentItemName + ": sha256 " + sha256Checksum);
		closeZipStreams();
	}

	/** @return the entry readZipStream handled last (zipEntry null at the end), with its Unix mode */
	public synchronized DSConnectStreamInfo getDSConnectStreamInfo() {
		return streamInfo;
	}

	/** @return the extraction of the last zip opened with install dirs, null before the first */
	public synchronized ZipManager getZipManager() {
		return zipManager;
	}

	/**
	 * cancel = false: renames the files of the zip into place and sets their modes (false if
	 * that fails; getLastError/getLastErrorFile tell why; call again to go on).
	 * cancel = true: deletes the files written for the zip.
	 */
	public synchronized boolean finishZipStream(boolean cancel) {
		if (cancel) {
			closeZipStreams();
		}
		if (zipManager == null) {
			return true;
		}
		boolean ok = zipManager.finish(cancel);
		if (!ok) {
			lastError = zipManager.getLastError();
			lastErrorFile = zipManager.getLastErrorFile();
		}
		DebugLog.println("DSC> finish " + currentItemName + (cancel ? " (cancel)" : "") + ": " + (ok ? "ok" : "failed: " + lastError));
		return ok;
	}

	/**
	 * Makes the links of the "___symlinks" entry of the last zip in its install dirs.
	 * @return link (relative to the install dir) -&gt; target of the links made
	 */
	public synchronized Map<String, String> createSymLinks() {
		if (zipManager == null) {
			return new LinkedHashMap<String, String>();
		}
		return zipManager.createSymLinks();
	}

	/** @return the last failure of this connection, null if none */
	public Exception getLastError() {
		return lastError;
	}

	/** @return the file being written when the last failure happened, null if none */
	public File getLastErrorFile() {
		return lastErrorFile;
	}

	// --- helpers ---

	// a GET of relPath below the URL base
	private CommonConnect open(String relPath) throws IOException {
		return get(formatURLBase(urlBase) + relPath);
	}

	// a GET of url
	private CommonConnect get(String url) throws IOException {
		DebugLog.println("DSC> GET " + url);
		try {
			return new CommonConnect(url, NetworkProxy.getActive());
		} catch (IOException ioe) {
			throw failed(ioe);
		}
	}

	// the body of cc's answer; a failure closes cc
	private InputStream body(CommonConnect cc) throws IOException {
		try {
			InputStream in = cc.getInputStream();
			connectState = 1;
			return in;
		} catch (DSConnectException dse) {
			cc.close();
			throw failed(new IOException(dse.getMessage(), dse));
		} catch (IOException ioe) {
			cc.close();
			throw failed(ioe);
		}
	}

	// closes cc (if any); a failure is logged as "DSC> what: ..."
	private static void close(CommonConnect cc, String what) {
		if (cc != null) {
			try {
				cc.close();
			} catch (IOException ioe) {
				DebugLog.println("DSC> " + what + ": " + ioe);
			}
		}
	}

	// records a failure
	private IOException failed(IOException ioe) {
		return failed(ioe, null);
	}

	// records a failure at a file
	private IOException failed(IOException ioe, File file) {
		DebugLog.println("DSC> failed: " + ioe + (file == null ? "" : " (" + file + ")"));
		connectState = -1;
		lastError = ioe;
		lastErrorFile = file;
		return ioe;
	}

	// closes the zip streams (download file included)
	private void closeZipStreams() {
		DistManUtils.safeClose(zipIn);
		DistManUtils.safeClose(zipDigestIn);
		DistManUtils.safeClose(zipSource);
		DistManUtils.safeClose(downloadOut);
		zipIn = null;
		zipDigestIn = null;
		zipSource = null;
		downloadOut = null;
		close(zipConnect, "close");
		zipConnect = null;
	}

	// the Unix mode of an entry, 4 octal digits: from its ASi extra field (0x756e), else its
	// comment; null if it has none
	static String permOf(ZipEntry entry) {
		byte[] extra = entry.getExtra();
		int i = 0;
		while (extra != null && i + 4 <= extra.length) {
			int id = (extra[i] & 0xff) | ((extra[i + 1] & 0xff) << 8);
			int size = (extra[i + 2] & 0xff) | ((extra[i + 3] & 0xff) << 8);
			if (id == 0x756e && size >= 6 && i + 4 + size <= extra.length) {
				// CRC (4), mode (2), ...
				int mode = (extra[i + 8] & 0xff) | ((extra[i + 9] & 0xff) << 8);
				return octal4(mode & 07777);
			}
			i += 4 + size;
		}
		String comment = entry.getComment();
		if (comment != null && comment.trim().matches("[0-7]{3,4}")) {
			return octal4(Integer.parseInt(comment.trim(), 8));
		}
		return null;
	}

	private static String octal4(int mode) {
		String s = Integer.toOctalString(mode);
		while (s.length() < 4) {
			s = "0" + s;
		}
		return s;
	}

	// canonical + ".jar"/".zip" -> <p0>/<p1>/<p2>/<node>.jar/.zip, the file's path on the server
	private static String serverPath(String name) {
		int dot = name.lastIndexOf('.');
		String ext = (dot > name.lastIndexOf('/')) ? name.substring(dot) : "";
		String canonical = name.substring(0, name.length() - ext.length());
		String[] parts = canonical.split("/");
		if (parts.length < 4) {
			return name;
		}
		return parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[parts.length - 1] + ext;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(0xff & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
}
