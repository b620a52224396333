/*
 * Stops running products before files are copied or removed, for both install and uninstall runs.
 * Each init method returns false when the "stopStartProducts" feature is off; otherwise it sets
 * one work unit and defers to the inherited init(). execute consumes that unit, loads commands for
 * the current direction, and hands each name in productsToShutdown to shutdownProduct. setupGUI
 * stacks a message label above a progress label.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Stop running products before the files are copied or removed.
 *
 */
@CustomPanel(
	name 			= "ProductsShutdownPanel",
	type			= PanelTypes.PROGRESSGROUP_PANEL,
	stage			= Stages.PREFILECOPY_STAGE,
	before			= "com.wm.distman.custominstall.ConfigUninstallProgressPanel",
	rankBias		= "-1",
	flags			= "CoreInstallerType",
	resourceBundle 	= "com.wm.distman.custominstall.CustomInstallMessages"
)
public class ProductsShutdownPanel extends ProductsExecutorPGPanel {

	protected boolean installInit() {
		if (!installerAccess.isFeatureEnabled("stopStartProducts")) {
			return false;
		}
		// One unit per run, consumed when execute starts.
		installWorkUnits = 1;
		return init();
	}

	protected boolean uninstallInit() {
		if (!installerAccess.isFeatureEnabled("stopStartProducts")) {
			return false;
		}
		uninstallWorkUnits = 1;
		return init();
	}

	protected boolean execute(boolean install) {

		if (install) {
			installWorkUnits--;
		} else {
			uninstallWorkUnits--;
		}

		// Runs before the list is read; a null or empty productsToShutdown skips every shutdown
		// and execute still returns true.
		loadCommandsFromProps(install);
		if ((productsToShutdown != null) && (productsToShutdown.size() > 0)) {
			for (int i = 0 ; i < productsToShutdown.size() ; i++) {
				// The heading prints at most once, before the first product, and only on console
				// runs: always on uninstall, and on install only when getLocalProducts() is
				// non-null.
				if (i == 0) {
					// display at beginning what is happening, on install only
					// if there are installed products
					if ((installerAccess.isConsoleInstall()) && 
						((!install) || 
							(install && (installerAccess.getInstallerProductProps().getLocalProducts() != null))))
					{
						System.out.println( "" );
						System.out.println( msg("ProductsShutdownPanel.displayText") );
						System.out.println( "" );
					}
				}
				// Elements are cast to String, and shutdownProduct also receives the install flag.
				String product = (String) productsToShutdown.get(i);
				shutdownProduct(product, install);
			}
		}
		return true;
	}

	public boolean installExecute() {
		return execute(true);
	}

	public boolean uninstallExecute() {
		return execute(false);
	}

	public boolean setupGUI(boolean install) {

		// Row 0 holds the message with weighty 0, so the progress label in row 1 (weighty 1, fill
		// BOTH) takes all extra vertical space.
		GridBagLayout Gbl = new GridBagLayout();
		GridBagConstraints Gbc = new GridBagConstraints();
		Gbc.fill = GridBagConstraints.HORIZONTAL;
		Gbc.gridx = 0;
		Gbc.gridy = 0;
		Gbc.gridwidth = 1;
		Gbc.gridheight = 1;
		Gbc.ipadx = 0;
		Gbc.ipady = 0;
		Gbc.insets = new Insets(6, 6, 6, 6);
		Gbc.anchor = GridBagConstraints.NORTH;
		Gbc.weightx = 1;
		Gbc.weighty = 0;
		
		installerAccess.getPanel().setLayout(Gbl);
		informativeLabel = new DMLabel( msg("ProductsShutdownPanel.displayText") );
	    informativeLabel.setRequestFocusEnabled(false);
	    Gbl.setConstraints(informativeLabel, Gbc);
	    installerAccess.getPanel().add(informativeLabel, Gbc);

	    // progress label
		Gbc.anchor = GridBagConstraints.WEST;
		// The same constraints object is reused, so each field that differs is reassigned before
		// the second label is added.
		Gbc.fill = GridBagConstraints.BOTH;
		Gbc.gridx = 0;
		Gbc.gridy = 1;
		Gbc.weightx = 1;
		Gbc.weighty = 1;
		Gbc.gridwidth = 1;
		Gbc.gridheight = 1;
		Gbc.insets = new Insets(10, 6, 10, 10);
		progressLabel = new DMLabel();
		Gbl.setConstraints(progressLabel, Gbc);
	    installerAccess.getPanel().add(progressLabel, Gbc);
		
		return true;
	}

	/**
	 * Install and uninstall build the same layout.
	 */
	public boolean installSetupGUI() {
		return setupGUI(true);
	}

	public boolean uninstallSetupGUI() {
		return setupGUI(false);
	}

}
