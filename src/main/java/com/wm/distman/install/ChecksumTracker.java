package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tracks the checksums of the jars fetched in this run (for an install image or the
 * installation), so that the props written afterwards (the image's install.prop, the products'
 * prop files) carry the checksums of the jars that were actually fetched.
 */
public class ChecksumTracker {

	private final IInstallerAccess ia;

	/** jar canonicals recorded by addChecksum */
	private final Set<String> jars = new LinkedHashSet<String>();

	public ChecksumTracker(IInstallerAccess ia) {
		this.ia = ia;
	}

	/** Records the jar (canonical) being fetched; normalizeChecksums handles it. */
	public synchronized void addChecksum(String jar) {
		if (jar != null && jars.add(jar)) {
			DebugLog.println("CT> track " + jar);
		}
	}

	/**
	 * Brings the recorded checksums into their final form before the image is closed: the
	 * props sha256 and md5 of every recorded jar become trimmed lower case hex, and a missing
	 * sha256 is taken from the jar fetched (the jar loaded by the class loader, else the temp
	 * file &lt;jarNode&gt;.jar). A sha256 that differs from the jar fetched (taken with
	 * -skipSHA256Check) stays as it is and is logged.
	 */
	public synchronized void normalizeChecksums() {
		InstallerProductProps ipp = ia.getInstallerProductProps();
		if (ipp == null) {
			DebugLog.println("CT> no products, nothing to normalize");
			return;
		}
		for (Iterator<String> it = jars.iterator(); it.hasNext(); ) {
			String jar = it.next();
			String sha256 = normal(ipp.getProp(jar, "sha256"));
			File file = fetchedJar(ipp.getNodeName(jar));
			String actual = (file == null) ? null : sha256Of(file);
			if (actual != null) {
				if (sha256 == null) {
					DebugLog.println("CT> " + jar + ": sha256 of " + file + " is " + actual);
					sha256 = actual;
				} else if (!sha256.equals(actual)) {
					DebugLog.println(DebugLog.SEVERITY_WARNING, "CT> " + jar + ": sha256 " + sha256 + ", but " + file + " has " + actual + "; keep " + sha256);
				}
			}
			if (sha256 != null) {
				ipp.setProp(jar, "sha256", sha256);
			}
			String md5 = normal(ipp.getProp(jar, "md5"));
			if (md5 != null) {
				ipp.setProp(jar, "md5", md5);
			}
		}
		DebugLog.println("CT> normalized the checksums of " + jars.size() + " jars");
	}

	// trimmed lower case, null for null or ""
	private static String normal(String checksum) {
		if (checksum == null || checksum.trim().length() == 0) {
			return null;
		}
		return checksum.trim().toLowerCase(Locale.ENGLISH);
	}

	// the file of the jar fetched in this run, null if none is found
	private File fetchedJar(String node) {
		InstallerClassLoader icl = ia.getInstallerClassLoader();
		File f = (icl == null) ? null : icl.loadJarFile(null, node);
		if (f != null && f.isFile()) {
			return f;
		}
		TempFilesUtils tfu = ia.getTempFilesUtils();
		if (tfu == null) {
			return null;
		}
		try {
			f = tfu.nameFile(node + ".jar");
		} catch (IOException ioe) {
			DebugLog.println("CT> no temp file for " + node + ": " + ioe);
			return null;
		}
		return f.isFile() ? f : null;
	}

	// lower case hex, null if the file cannot be read
	private static String sha256Of(File f) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			in = new FileInputStream(f);
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
				sb.append(Character.forDigit(digest[i] & 0xf, 16));
			}
			return sb.toString();
		} catch (IOException ioe) {
			DebugLog.println("CT> cannot read " + f + ": " + ioe);
			return null;
		} catch (NoSuchAlgorithmException nsae) {
			DebugLog.println("CT> no SHA-256: " + nsae);
			return null;
		} finally {
			DistManUtils.safeClose(in);
		}
	}
}
