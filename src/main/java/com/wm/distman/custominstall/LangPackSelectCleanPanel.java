/*
 * Clears the enabled flag of every language-pack product when the framework asks whether the panel
 * should show: remote products on install, local products on uninstall. It then answers false, so
 * the panel never shows and its work happens only as a side effect of the enable check.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.GenericInstallerConditionPanel;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

@CustomPanel(name = "LangPackSelectCleanPanel", type = PanelTypes.WIZARD_PANEL, stage = Stages.PRODSELECT_STAGE, 
	before = "com.wm.distman.custominstall.LangPackSelectWizardPanel", 
	after ="com.wm.distman.custominstall.DLJarsProgressPanel",
	rankBias = "50", flags = "CoreInstallerType", resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages")

public class LangPackSelectCleanPanel extends GenericInstallerConditionPanel {
	/**
	 * Assigned in each enable check before cleanLanguagePackSelection reads it.
	 */
	protected InstallerProductProps ipp = null;
	
	public boolean isConsoleEnabled() {
		return true;
	}
	
	public boolean isSilentEnabled() {
		return true;
	}
	
	public boolean isInstallPanelEnabled() {
		ipp = this.installerAccess.getInstallerProductProps();
		cleanLanguagePackSelection(ipp.getRemoteProducts());
		
		return false;
	}
	
	public boolean isUninstallPanelEnabled() {
		ipp = this.installerAccess.getInstallerProductProps();
		cleanLanguagePackSelection(ipp.getLocalProducts());
		return false;
	}
	
	/**
	 * A null list means nothing to do; only language-pack products are disabled, and all others
	 * keep their state.
	 */
	private void cleanLanguagePackSelection(String [] productsToScan) {
		if (productsToScan == null) {
			return;
		}

		for (int i = 0; i < productsToScan.length; i++) {
			String product = productsToScan[i];

			if (ipp.productIsLanguagePackType(product)) {
				ipp.setProductIsEnabled(product, false);
			}
		}
	}
}
