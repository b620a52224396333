/*
 * Stores product commands to the installer props and then starts the products listed for startup,
 * at the end of the install stage. Each init method returns false when the "stopStartProducts"
 * feature is off; otherwise it sets one work unit and returns true without calling init(). execute
 * consumes that unit, stores commands, then passes each name in productsToStartup to
 * startupProduct. installSetupGUI stacks a message label above a progress label.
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
 * Store the product commands to the installer props file and start the
 * products that are to be started.
 *  
 */
@CustomPanel(
	name 			= "ProductsStartupPanel",
	type			= PanelTypes.PROGRESSGROUP_PANEL,
	stage			= Stages.INSTALLEND_STAGE,
	rankBias		= "-1",
	flags			= "CoreInstallerType",
	resourceBundle 	= "com.wm.distman.custominstall.CustomInstallMessages"
)
public class ProductsStartupPanel extends ProductsExecutorPGPanel {

	protected boolean installInit() {
		if (!installerAccess.isFeatureEnabled("stopStartProducts")) {
			return false;
		}
		installWorkUnits = 1;
		return true;
	}

	protected boolean uninstallInit() {
		if (!installerAccess.isFeatureEnabled("stopStartProducts")) {
			return false;
		}
		uninstallWorkUnits = 1;
		return true;
	}

	public boolean execute(boolean install) {
		if (install) {
			installWorkUnits--;
		} else {
			uninstallWorkUnits--;
		}

		// Commands are stored on every run, before any product starts; a null or empty
		// productsToStartup stores them but starts nothing, and execute returns true.
		storeCommandsToProps();
		// start products
		if ((productsToStartup != null) && (productsToStartup.size() > 0)) {
			for (int i = 0 ; i < productsToStartup.size() ; i++) {
				// Prints the heading at most once, on console runs only, with no check on local
				// products, unlike the shutdown panel.
				if ((i == 0) && installerAccess.isConsoleInstall()) {
					System.out.println( "" );
					System.out.println( msg("ProductsStartupPanel.displayText") );
					System.out.println( "" );
				}
				// Elements are cast to String; unlike shutdownProduct, startupProduct gets no
				// install flag.
				String product = (String) productsToStartup.get(i);
				startupProduct(product);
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

	public boolean installSetupGUI() {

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
		informativeLabel = new DMLabel( msg("ProductsStartupPanel.displayText") );
	    informativeLabel.setRequestFocusEnabled(false);
	    Gbl.setConstraints(informativeLabel, Gbc);
	    installerAccess.getPanel().add(informativeLabel, Gbc);

	    // progress label
		Gbc.anchor = GridBagConstraints.WEST;
		// The constraints object is reused, so each differing field is reset before the progress
		// label is added.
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

}
