package com.wm.distman.install;

import com.wm.distman.custominstall.SAGEnvironmentManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Records the installation on this machine: the environments of the SAGEnvironmentManager
 * (the registry on Windows, /etc/sagconf.xml on Unix), and from them the last install
 * directory per distribution server ("sagpref").
 */
public class SAGEnv {

	private IInstallerAccess installerAccess;

	public SAGEnv(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	private ISAGEnvironmentManager manager() {
		ISAGEnvironmentManager sem = installerAccess.getSAGEnvironmentManager();
		return (sem != null) ? sem : SAGEnvironmentManager.getManager();
	}

	/**
	 * Server URL base (DSConnect.getURLBase()) -> last install directory used with it: of the
	 * installations known on this machine, the one whose installconfig.prop (InstallConfigInfo)
	 * names the server and was written last. Installations that are gone are left out.
	 */
	public Map<String, String> getLastInstallDirs() {
		Map<String, String> dirs = new HashMap<String, String>();
		Map<String, Long> times = new HashMap<String, Long>();
		ISAGEnvironment[] envs = manager().getEnvironments();
		for (int i = 0; envs != null && i < envs.length; i++) {
			String path = envs[i].getPath();
			if (path == null) {
				continue;
			}
			Properties props;
			try {
				props = InstallConfigInfo.read(new File(path));
			} catch (IOException ioe) {
				DebugLog.println("SAGE> cannot read the install config of " + path + ": " + ioe);
				continue;
			}
			if (props == null) {
				continue;
			}
			String server = props.getProperty(InstallConfigInfo.SERVER);
			if (server == null) {
				continue;
			}
			long time;
			try {
				time = Long.parseLong(props.getProperty(InstallConfigInfo.TIMESTAMP, "0"));
			} catch (NumberFormatException nfe) {
				time = 0;
			}
			Long known = times.get(server);
			if (known == null || known.longValue() < time) {
				times.put(server, Long.valueOf(time));
				dirs.put(server, path);
			}
		}
		DebugLog.println("SAGE> last install dirs " + dirs);
		return dirs;
	}

	/**
	 * Windows: the install directory becomes an environment under the registry key
	 * SOFTWARE\Software AG\Installer\Environments (and its WOW6432Node copy). The manager
	 * gives a directory that it does not know yet a new id and writes the registry at once
	 * (SAGEnvironmentManagerWindows.writeConfig). From these environments getLastInstallDirs
	 * finds the last install directory per server. The uninstall keeps the environment.
	 */
	public void writeRegistryEntries() {
		recordEnvironment();
	}

	/**
	 * Unix: the install directory becomes an environment of /etc/sagconf.xml. The manager
	 * gives a directory that it does not know yet a new id and writes the file at once (when
	 * it may: as root; else the sudo scripts write it). The uninstall keeps the environment:
	 * its id stays the directory's for a later install.
	 */
	public void writeXML() {
		recordEnvironment();
	}

	private void recordEnvironment() {
		String dir = installerAccess.getInstallDir();
		if (dir == null || !installerAccess.isInstaller()) {
			DebugLog.println("SAGE> the environment of " + dir + " stays as it is");
			return;
		}
		if (installerAccess.isImageWriterInstall() || installerAccess.isRevertInstall()) {
			return;
		}
		ISAGEnvironment se = manager().getEnvironment(dir);
		DebugLog.println("SAGE> environment of " + dir + ": " + (se == null ? "none" : se.getID() + (se.isPersistent() ? "" : " (not written)")));
	}
}
