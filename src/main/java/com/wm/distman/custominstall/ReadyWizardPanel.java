package com.wm.distman.custominstall;

import com.wm.distman.helpers.StartMenuHelperException;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallConfigInfo;
import com.wm.distman.install.SilentInstallManager;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Vector;

/**
 *   Ready portion of the ready/finish wizard panel. The Finish portion is implemented in
 *  ReadyFinishWizardPanel.
 *
 */


@CustomPanel(
		name = "ReadyWizardPanel",
		type = PanelTypes.WIZARD_PANEL,
		stage = Stages.POSTPRODSELECT_STAGE,
		rankBias = "100",
		flags = "CoreInstallerType",
		resourceBundle="com.wm.distman.custominstall.CustomInstallMessages")

public class ReadyWizardPanel extends ReadyFinishWizardPanel

{
	/**
	 * Uses the same "ReadyWizardPanel." key prefix as addLPHeaderText; the two calls differ only
	 * in the boolean passed to the base class.
	 */
	protected String genHeaderText() {
		return super.genHeaderText("ReadyWizardPanel.", false);
	}

	/**
	 * Overrides the base footer with an empty body, so nothing is added to topPanel here.
	 */
	protected void addFooter(DMPanel topPanel, GridBagLayout gBL, GridBagConstraints gBC) {

	}
	
	/**
	 * Display products.
	 * @param headerText Display header text.
	 * @param isReady Display as the ready panel.
	 */
	void displayProductsConsole(boolean headerText, boolean isReady) {
		super.displayProductsConsole(headerText, isReady);
	}

	/**
	 * Add header text (Please review...)
	 *
	 */
	protected void addLPHeaderText(DMPanel topPanel, GridBagLayout gBL, GridBagConstraints gBC) {
		String msg = genHeaderText("ReadyWizardPanel.", true);
		if (consoleInstall) {
			// An empty message prints nothing at all, including the two separating blank lines.
			if (!"".equals(msg)) {
				System.out.println(""); 
				System.out.println(""); 
				System.out.println(msg);
			}
		} else {
			DMLabel label = new DMLabel(msg);
			// Moves to the next grid row, below whatever was added before, with 10 pixel margins
			// on the left and right.
			gBC.gridy++;
			gBC.fill = GridBagConstraints.HORIZONTAL;
			gBC.weighty = 0;
			gBC.insets = new Insets(0, 10, 0, 10);
			gBL.setConstraints(label, gBC);
			topPanel.add(label);
		}		
	}

	public boolean setupGUI() {

	    // If the base setup fails, return before the buttons are touched.
	    if (!super.setupGUI(true))
	    	return false;

		// Each button is linked to the other two, so the three form a closed focus group; Next
		// gets the initial focus.
		prevButton.setFocusControl(nextButton, cancelButton);
	    nextButton.setFocusControl(cancelButton, prevButton);
	    cancelButton.setFocusControl(prevButton, nextButton);
	    nextButton.requestFocusInWindow();

	    return true;
	}

	/**
	 *   Method that is invoked by the install step to execute an install action
	 *   @return boolean indicating success ( true ) or failure ( false )
	 */
	public boolean installExecute() {

		// get installerproductprops for later use
		ipp = installerAccess.getInstallerProductProps();
		// ipp must be assigned before these calls, because debugProducts reads it when filtering
		// the remote list.
		debugProducts(ipp.getLocalProducts(), true);
		debugProducts(ipp.getRemoteProducts(), false);

        // display product info if consoleInstall
        if (consoleInstall) {
			// The GUI shows the product list in the panel, so only a console install prints it
			// here.
			displayProductsConsole(true, true);
        }

        return super.installExecute();
    }

	public boolean uninstallExecute() {
		if (consoleInstall) {
			// Both printing and the required-products check happen here for console mode;
			// returning false skips the base uninstall step.
			displayProductsConsole(true, true);
			// The gui version does this check in uninstallOkToContinue.
			if(!ServerSideUtils.checkRequiredProducts(installerAccess))
				return false;
		}
        return super.uninstallExecute(); // execute the default base class functionality
    }
	
	
	/**
	   Method that provides a hint to the execution engine as to whether it is ok to continue executing the
	   installation step. Writes out the install config info and the recorded script where applicable,
	   then defers to the base class.
	*/
	public boolean installOkToContinue() {
		// The start menu relocation runs before the config info and the script are written.
		handleMovedStartMenuFolder();
		// write out the install config info
		if (installerAccess.isFeatureEnabled("installConfigInfo")){
			InstallConfigInfo ici = new InstallConfigInfo(installerAccess);

			try {
				ici.writeConfigInfo(true);
			} catch (IOException ioe) {
				// A write failure is only logged, and the install still continues.
				ServerLog.warning("RWP> unable to write out installconfig.prop file: ", ioe.getMessage());
			}
		}
		
        // Empty branch: the script is written only for a script install that is not being edited,
        // and only when a record filename is set.
        if (!installerAccess.isScriptInstall() || installerAccess.isEditScriptInstall()) {
        } else {

            String script = installerAccess.getRecordFilename();

            if (script != null) {
                SilentInstallManager silentInstallManager = installerAccess.getSilentInstallManager();
                if (silentInstallManager != null) {
                    silentInstallManager.writeScript();
                } else {
                    // A missing manager is only logged; the base result is still returned.
                    ServerLog.warning("RWP> Unable to write installer script. Silent install manager is null.");
                }
            }
        }
        return super.installOkToContinue();
        
	}

	/**
	 *   Method that provides a hint to the execution engine as to whether it is ok to continue executing the
	 *   uninstallation step. For the gui version the required products are checked first; the recorded
	 *   script is written where applicable.
	 *   @return boolean indicating whether it is ok to proceed
	 */
	public boolean uninstallOkToContinue() {

		// GUI mode only; a console uninstall already ran this check in uninstallExecute.
		if(!consoleInstall) {
			if(!ServerSideUtils.checkRequiredProducts(installerAccess))
			    return false;
		}

        if (!installerAccess.isScriptInstall() || installerAccess.isEditScriptInstall()) {
        } else {
            String script = installerAccess.getRecordFilename();

            if (script != null) {
                SilentInstallManager silentInstallManager = installerAccess.getSilentInstallManager();
                if (silentInstallManager != null) {
                    silentInstallManager.writeScript();
                } else {
                    ServerLog.warning("RWP> Unable to write uninstaller script. Silent install manager is null.");
                }
            }
        }
        return super.uninstallOkToContinue();
	}

	/**
	 * Logs the local list in full, but only the enabled entries of the other list. A null array
	 * logs NONE; an empty array logs just the heading.
	 */
	private void debugProducts (String[] products, boolean localProducts) {
		StringBuffer sb = null;

		debugInfo("RWP> ");

		if (localProducts) {
			debugInfo("RWP> locally installed products:");
		}
		else {
			debugInfo("RWP> products to be installed or added to image:");
		}

		debugInfo("RWP> ");

		if (products == null) {
			debugInfo("RWP> NONE");
			return;
		}

		sb = new StringBuffer();
		for (int i=0; i<products.length; i++) {
			if ( (localProducts) || (ipp.productIsEnabled(products[i])) ) {
				sb.append("RWP> ");
				sb.append(products[i]);
				sb.append(" : ");
				sb.append(ipp.getPrettyName(products[i]));
				debugInfo(sb.toString());
				// Clears the buffer so each product gets its own log line.
				sb.delete(0,sb.length());
			}
		}
	}


	private void debugInfo(String line) {
        DebugLog.println(15, line);
	}


	/**
	 * If this is an installation, the image may already exist.
	 * If that is the case, its possible that the start-menu folder
	 *  has changed. If it has, then relocate the start menu
	 *  shortcuts to the new location.
	 */
	private void handleMovedStartMenuFolder() {
        // Image writer runs and non-Windows platforms never relocate start menu shortcuts.
        if (ServerSideUtils.isImageWriterBehavior(installerAccess)) {
            return;
        } else {
            // only applies to windows
            if (!DistManUtils.isAnyWindows()) {
                return;
            }
        }

        // don't process if editing recording
        if (installerAccess.isEditScriptInstall()) {
            // While a recording is edited, an install dir of "/" marks a message type install,
            // which is skipped.
            if (installerAccess.getInstallDir().equals("/")) {
                // message type install
                return;
            }
        }

        // skip message type installs
        if (!installerAccess.isInstaller())
            return;

        DebugLog.println("RWP> checking to see if user changed the start menu folder on an existing installation");

        StartMenuUtils smu = new StartMenuUtils(installerAccess);
        try {
            Vector matchVec;
            smu.scanRegistry();

            // use current install-dir, look for a match
            // in the same uninstall section the folders live.
            matchVec = smu.findInstallLocationRegs(installerAccess.getInstallDir());

            // If no registry entry matches the install dir, there is nothing to move.
            if (matchVec.size() == 0) {
                DebugLog.println("RWP> didn't find existing installation for " + installerAccess.getInstallDir());
                return;
            }
            // Only the first matching key is used.
            DebugLog.println("RWP> found existing installation at key " + (String)matchVec.elementAt(0));

            // get start menu folder
            String oldStartMenuFolder = smu.getStartMenuFolder((String)matchVec.elementAt(0));
            // A null old folder is only logged; processing goes on.
            if (oldStartMenuFolder == null) {
                DebugLog.println("RWP> can't find StartMenuFolder for installation at " +
                    installerAccess.getInstallDir());
            }

            // not all installs have a previous folder
            String newStartMenuFolder = installerAccess.getStartMenuFolder();
            DebugLog.println("RWP> new start menu folder: " + newStartMenuFolder);
            DebugLog.println("RWP> old start menu folder: " + oldStartMenuFolder);
            if (newStartMenuFolder.equals(oldStartMenuFolder)) {
                DebugLog.println("RWP> names are the same, no need to do anything");
                return;
            }
            DebugLog.println("RWP> rename folders");
            smu.mergeShortcuts(23, oldStartMenuFolder, newStartMenuFolder);
        }
        catch (StartMenuHelperException smhe) {
            // Start menu failures are logged and not propagated, so the install continues.
            DebugLog.println("RWP> start menu exception: " + smhe);
        }
	}
    
}
