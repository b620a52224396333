package com.wm.distman.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds the native helper library (dmhelp) that the JNI helpers of com.wm.distman.helpers are
 * initialised with. It ships as a resource of the installer's class path beside the helpers
 * (com/wm/distman/helpers/ plus the platform's library name, libdmhelp.so on Linux) and is
 * extracted once into the temp dir, because System.load needs a file.
 */
final class NativeHelperLibrary {
	static final String LIBRARY = "dmhelp";

	private static boolean searched = false;
	private static String path = null;

	private NativeHelperLibrary() {
	}

	/**
	 * Returns the absolute path of the extracted library, or null where the class path has none
	 * for this platform (or it could not be extracted).
	 */
	static synchronized String path() {
		if (searched) {
			return path;
		}
		searched = true;
		String name = System.mapLibraryName(LIBRARY);
		String resource = "com/wm/distman/helpers/" + name;
		ClassLoader loader = NativeHelperLibrary.class.getClassLoader();
		InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(resource) : loader.getResourceAsStream(resource);
		if (in == null) {
			DebugLog.println("NHL> no native helper library " + resource + " on the class path");
			return null;
		}
		OutputStream out = null;
		File file = null;
		try {
			int dot = name.lastIndexOf('.');
			file = File.createTempFile(name.substring(0, dot) + "-", name.substring(dot));
			file.deleteOnExit();
			out = new FileOutputStream(file);
			DistManUtils.copyStreamToStream(in, out);
			out.close();
			out = null;
			path = file.getAbsolutePath();
			DebugLog.println("NHL> native helper library extracted to " + path);
		} catch (IOException e) {
			DebugLog.println("NHL> cannot extract " + resource + ": " + e);
			if (file != null) {
				file.delete();
			}
		} finally {
			DistManUtils.safeClose(out);
			DistManUtils.safeClose(in);
		}
		return path;
	}
}
