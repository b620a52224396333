package sample;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.GenericInstallerActionPanel;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;

/**
 * The Sample Update Manager's own panel (install.prop names it; the server
 * stand-in compiles it into this jar):
 * before the files are copied it sets the launch command that the Finished panel offers to
 * run, the script in the directory that the update manager is installed in.
 */
public class SampleUpdateManagerCommand extends GenericInstallerActionPanel {

	public boolean isConsoleEnabled() {
		return true;
	}

	public boolean isSilentEnabled() {
		return true;
	}

	public boolean installExecute() {
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		String[] products = ipp.getEnabledRemoteProducts();
		for (int i = 0; products != null && i < products.length; i++) {
			if (!"sampleUpdateManager".equals(ipp.getNodeName(products[i]))) {
				continue;
			}
			String script = new File(ipp.productInstallDir(products[i], false, true), "updatemanager/bin/UpdateManager.sh").getPath();
			// the Finished panel gives the command to a shell
			ipp.setProp(products[i], "updateManagerLaunchCommand", "'" + script.replace("'", "'\\''") + "'");
			DebugLog.println("SUMC> launch command of " + products[i] + ": " + script);
		}
		return true;
	}
}
