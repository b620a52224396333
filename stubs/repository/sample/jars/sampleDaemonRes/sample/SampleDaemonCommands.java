package sample;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.GenericInstallerActionPanel;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;

/**
 * The Sample Daemon's own panel (install.prop names it; the server
 * stand-in compiles it into this jar): before the
 * files are copied it sets the daemon's start and stop commands, which name the script in the
 * directory that the daemon is installed in. The installer stores them in the daemon's .prop,
 * stops the daemon with them before it installs over it and starts it after.
 */
public class SampleDaemonCommands extends GenericInstallerActionPanel {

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
			if (!"sampleDaemon".equals(ipp.getNodeName(products[i]))) {
				continue;
			}
			String script = new File(ipp.productInstallDir(products[i], false, true), "daemon/bin/sampleDaemon.sh").getPath();
			String[] kinds = { "startup", "shutdown" };
			String[] args = { "start", "stop" };
			for (int k = 0; k < kinds.length; k++) {
				ipp.setProp(products[i], "commands/" + kinds[k] + "/args", "2");
				ipp.setProp(products[i], "commands/" + kinds[k] + "/arg.0", script);
				ipp.setProp(products[i], "commands/" + kinds[k] + "/arg.1", args[k]);
			}
			DebugLog.println("SDC> start and stop commands of " + products[i] + ": " + script + " start|stop");
		}
		return true;
	}
}
