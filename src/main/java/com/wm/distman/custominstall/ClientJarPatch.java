/*
 * Decides whether an entry of the client jar gets replaced and, if so, streams a bundled classpath
 * resource in its place. Only the Cleanup class entry qualifies, and not when the installer
 * feature "revertFreezeFix" is enabled.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
Replaces selected files of the client jar with bundled patch resources
<p>
*/

public class ClientJarPatch
{
	protected IInstallerAccess installerAccess;

	public ClientJarPatch(IInstallerAccess installerAccess)
	{
		this.installerAccess = installerAccess;
	}

	public boolean isFilePatched(String file)
	{
		DebugLog.println("CJP> Check if " + file + " needs to be patched");
		if (file.equals("com/wm/distman/install/Cleanup.class"))
		{
			if (installerAccess.isFeatureEnabled("revertFreezeFix"))
				return false;
			DebugLog.println("CJP> " + file + " needs to be patched");
			return true;
		}
		return false;
	}

	/**
	 * Copies the resource in 16 KB chunks until read returns -1. An IOException is logged and not
	 * rethrown. The output stream is left open for the caller. When the file is not patched, or
	 * the resource is absent, nothing is written.
	 */
	public void patchFile(String file, OutputStream os)
	{
		// Nothing is written for files that aren't patched
		if (!isFilePatched(file))
			return;

		ClassLoader classLoader = getClass().getClassLoader();
		String patchFile = null;
		if (file.equals("com/wm/distman/install/Cleanup.class"))
			patchFile = "com/wm/distman/custominstall/Cleanup.patch";
		DebugLog.println("CJP> Patching " + file + " WITH " + patchFile);
		InputStream iS = classLoader.getResourceAsStream(patchFile);
		if (iS == null)
		{
			DebugLog.println("CJP> Can't find the patch file, abort");
			return;
		}
		try
		{
			byte[] bin = new byte[16384];
			int bytesRead = 0;
			while ((bytesRead = iS.read(bin, 0, bin.length)) > -1)
			{
				os.write(bin, 0, bytesRead);
			}
			iS.close();
		}
		catch (IOException io)
		{
			DebugLog.println("CJP> IO exception while patching: " + io);
		}
	}
}
