package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProvisioningBMDisabler extends GenericServerSide {

	// -----------
	// Constructor
	// -----------

	public ProvisioningBMDisabler(IInstallerAccess installerAccess) {
		super(installerAccess);
		this.installerAccess = installerAccess;
	}

	// -------
	// methods
	// -------

	/**
	 * During a provisioning install, disable the build modules of all enabled
	 * remote products with the "ProvisioningDownload" flag, provided there is
	 * at least one product with the flag "ProvisioningCoreType": a local one,
	 * or else an enabled remote one.
	 */
	public void disableProvisioningBM() {
		if (!ServerSideUtils.isProvisioningInstall(this.installerAccess)) {
			ServerLog.println("PBMD> not a provisioning install, do not disable BM");
			return;
		}

		Set<String> productsSet = ipp.getRemoteEnabledProductsSet();
		Iterator<String> i = productsSet.iterator();
		while (i.hasNext()) {
			String product = i.next();
			if (!ipp.productIsOfType(product, "ProvisioningDownload")) {
				continue;
			}
			// prepare a set of ProvisioningCoreType products
			Set<String> provisioningCoreTypeProducts = new HashSet<String>();
			provisioningCoreTypeProducts.addAll(ipp.filterProducts("localProducts&&flag==ProvisioningCoreType"));
			if (provisioningCoreTypeProducts.isEmpty()) {
				provisioningCoreTypeProducts.addAll(ipp
						.filterProducts("remoteProducts&&enabled&&flag==ProvisioningCoreType"));
			}
			if (provisioningCoreTypeProducts.isEmpty()) {
				continue;
			}

			// get list of full qualified build modules for that product
			String[] bms = ipp.supportedBuildModules(product, installerAccess.getEncryptionLevel());
			if (bms == null) {
				continue;
			}
			// disable all of the build modules
			for (int j = 0; j < bms.length; j++) {
				ServerLog.println("PDMD> disable buildmodule ", bms[j], " because product ", product,
						" has the ProvisioningDownload flag set");
				ipp.setBuildModuleEnabled(bms[j], false);
			}
		}
	}
}
