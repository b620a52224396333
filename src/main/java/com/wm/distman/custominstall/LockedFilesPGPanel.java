/*
 * Progress-group panel that runs a two-step locked-files scan through LockedFilesUtils, but only
 * for regular Windows installs and uninstalls that have local products. Step one initialises file
 * owners for the scan products, and step two scans for locked files. init builds the helper once
 * and sets 2 work units, or 0 without scan products. Each execute call picks its step from the
 * units left, reports progress, then decrements the count. Progress goes to the console or to the
 * label that installSetupGUI places on the panel.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerProgressGroupPanel;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

@CustomPanel(name = "SudoScriptsUninstallProgressPanel", type = PanelTypes.PROGRESSGROUP_PANEL, stage = Stages.FILECOPY_STAGE, 
		rightBefore = "com.wm.distman.custominstall.LockedFilesWizardPanel", rankBias = "-1", flags = "CoreInstallerType", 
		resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages")
public class LockedFilesPGPanel extends GenericInstallerProgressGroupPanel {

	private DMLabel progressLabel = null;
	/**
	 * Created on the first init call and reused, together with scanProducts, by every later call.
	 */
	private LockedFilesUtils lfu = null;
	private String [] scanProducts = null;
	/**
	 * Keeps the console heading to one print across both steps.
	 */
	private boolean consoleMsgDisplayed = false;
	/**
	 * Set in isInstallPanelEnabled, which the uninstall check calls too; setDisplay uses it to
	 * pick the message key and the counter.
	 */
	private boolean isInstaller;
	private boolean done; 
	
	public boolean isSilentEnabled() {
		return true;
	}

	public boolean isConsoleEnabled() {
		return true;
	}
	
	public int getInstallInitialWorkUnits() {
		return init();
	}
	
	public int getUninstallInitialWorkUnits() {
		return init();
	}

	public boolean installInit() {
		installWorkUnits = init();
		return true;
	}

	public int init() {
		if (lfu == null) {
			lfu = new LockedFilesUtils(installerAccess);
			scanProducts = lfu.getScanProducts();
		}
		return (scanProducts == null) ? 0 : 2;	
	}
	
	@Override
	public boolean uninstallInit() {
		uninstallWorkUnits = init();
		return true;
	}
	
	public boolean isInstallPanelEnabled() {
		isInstaller = installerAccess.isInstaller();
		// only a regular install on Windows needs the locked files check
		if (!DistManUtils.isAnyWindows() || installerAccess.isImageWriterInstall() || installerAccess.isEditScriptInstall()) {
			ServerLog.println("LFPGP> no locked files to worry about, skip panel (1)");
			return false;
		}
		
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		String [] localProducts = ipp.getLocalProducts();

		if (localProducts == null || localProducts.length == 0) {
			ServerLog.println("LFPGP> no locked files to worry about, skip panel (2)");
			return false;
		}
		
		String cmdLineSwitch = installerAccess.getCommandLineSwitch("skipLockedFilesCheck");
		ServerLog.println("LFPGP> skipLockedFilesCheck returns: ", cmdLineSwitch);
		
		// Only the exact value "true" skips the check; any other value keeps the panel.
		if (cmdLineSwitch != null && "true".equals(cmdLineSwitch)) {
			ServerLog.println("LFPGP> -skipLockedFilesCheck used, skip panel (3)");
			return false;
		}
		
		return true;
	}

	public boolean isUninstallPanelEnabled() {
		return isInstallPanelEnabled();
	}
	
	@SuppressWarnings("static-access")
	public boolean installSetupGUI() {
		GridBagLayout gBL = new GridBagLayout();
		GridBagConstraints gBC = new GridBagConstraints();
		gBC.fill = gBC.BOTH;
		gBC.gridx = 0;
		gBC.gridy = 0;
		gBC.gridwidth = gBC.REMAINDER;
		gBC.gridheight = gBC.REMAINDER;
		gBC.ipadx = 0;
		gBC.ipady = 0;
		gBC.insets = new Insets(6, 6, 6, 6);
		gBC.anchor = gBC.NORTHWEST;
		gBC.weightx = 1.0;
		gBC.weighty = 1.0;
		installerAccess.getPanel().removeAll();
		installerAccess.getPanel().setLayout(gBL);
		progressLabel = new DMLabel("");
		gBL.setConstraints(progressLabel, gBC);
		installerAccess.getPanel().add(progressLabel);
		return true;
	}

	public boolean uninstallExecute() {
		return execute(false);
	}
	
	public boolean installExecute() {
		return execute(true);
	}
	
	private boolean execute(boolean install) {
		int workUnits = (install ? installWorkUnits : uninstallWorkUnits); 

		DMLog.debug(this, new String [] { "workUnits: ", Integer.toString(workUnits) });
		
		// 2 units left runs the owner initialisation; any other count runs the scan. Example:
		// starting at 2, the first call initialises owners and leaves 1, and the second call scans
		// and leaves 0.
		switch (workUnits) {
		case 2:
			lfu.initFileOwners(scanProducts);
			break;
		default:
			lfu.scanForLockedFiles();
			break;
		}
		
		setDisplay();

		if (install) {
			installWorkUnits--;
		} else {
			uninstallWorkUnits--;
		}

		return true;
	}
	
	private void setDisplay() {
	    // The step number is worked out before execute decrements the counter: 3 - 2 = 1 on the
	    // first call and 3 - 1 = 2 on the second, shown against a maximum of 2.
	    setDisplay(isInstaller ? "LockedFilesPGPanel.scanMsg" : "LockedFilesPGPanel.uninstallScanMsg", "LockedFilesPGPanel.scanMsg2", (3 - (isInstaller ? installWorkUnits : uninstallWorkUnits)), 2);
	}
	
	private void setDisplay(String msgKey) {
		setDisplay(msgKey, null, -1, -1);
	}
	
	private void setDisplay(String msgKey, String msgKey2, int step, int maxSteps) {
		String msgTxt  = msg(msgKey);
		String msgTxt2 = null;
	
		if (msgKey2 != null) {
			msgTxt2 = msg(msgKey2, Integer.toString(step), Integer.toString(maxSteps));	
		}
		
		// On the console the main message prints only the first time, then each step line follows;
		// otherwise both texts go to the progress label on every call.
		if (consoleInstall) {
			System.out.println("");

			if (!consoleMsgDisplayed) {
				System.out.println(msgTxt);
				System.out.println("");
				consoleMsgDisplayed = true;
			}

			if (msgTxt2 != null) {
				System.out.println(msgTxt2);
			}

			System.out.println("");
		} else {
			ServerSideUtils.setTextProgress(installerAccess, progressLabel, msgTxt, msgTxt2, -1);
		}
	}
}
