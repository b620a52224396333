package com.wm.distman.install;

import com.wm.distman.helpers.IFileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The connection to the source of the products: the distribution server, an install image,
 * or the revert archive of the install directory. It serves the catalogue, the product jars
 * and the build module zips, and extracts those zips into the install directories.
 */
public class DSConnect {

	// --- server ---

	public String getURLBase() { throw new UnsupportedOperationException(Issues.WALK); }

	public String formatURLBase(String urlBase) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public String getUsername() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public InputStream getURLStream(String url) throws IOException { throw new UnsupportedOperationException(Issues.INSTALL); }

	public String getAquariusServerURL() { throw new UnsupportedOperationException(Issues.WALK); }

	public String getAquariusDataserveSandbox() { throw new UnsupportedOperationException(Issues.WALK); }

	public NetworkProxy getHttpProxy() { throw new UnsupportedOperationException(Issues.WALK); }

	public NetworkProxy getSocksProxy() { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean isProtocolGSupported() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public int getConnectState() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void logSession(Object[] downloadList) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void closeOpenConnects() { throw new UnsupportedOperationException(Issues.WALK); }

	// --- plain file streams (jars, archive copies of build modules) ---

	public void setCurrentItemSize(String size) { throw new UnsupportedOperationException(Issues.WALK); }

	public void openFileStream(String name) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public void openFileStream(String name, boolean textFile) throws IOException { throw new UnsupportedOperationException(Issues.INSTALL); }

	public int readFileStream(byte[] b, int off, int len) throws IOException { throw new UnsupportedOperationException(Issues.WALK); }

	public String getSHA256Checksum() { throw new UnsupportedOperationException(Issues.INSTALL); }

	// --- bulk jar download ---

	public void setBulkDownload(boolean bulk) { throw new UnsupportedOperationException(Issues.WALK); }

	public void clearBulkMaps() { throw new UnsupportedOperationException(Issues.WALK); }

	public Map<String, String> getBulkJarsMap() { throw new UnsupportedOperationException(Issues.WALK); }

	public Map<String, String> getBulkJarIdsMap() { throw new UnsupportedOperationException(Issues.WALK); }

	// --- build module zips ---

	public void setFileHelper(IFileHelper fileHelper) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void setDownloadTargetFile(File file) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void openZipStreams(String[] installDirs, String zipName) throws IOException { throw new UnsupportedOperationException(Issues.INSTALL); }

	public int readZipStream() throws IOException { throw new UnsupportedOperationException(Issues.INSTALL); }

	public DSConnectStreamInfo getDSConnectStreamInfo() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public ZipManager getZipManager() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public boolean finishZipStream(boolean cancel) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public Map<String, String> createSymLinks() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public Exception getLastError() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public File getLastErrorFile() { throw new UnsupportedOperationException(Issues.INSTALL); }
}
