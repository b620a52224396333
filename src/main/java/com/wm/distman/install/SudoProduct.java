package com.wm.distman.install;

/**
 * A product that carries root actions (flag UsesSudo): its pre/post install and pre uninstall actions and scripts.
 */
public class SudoProduct {

	/** The product's canonical name. */
	public String getId() { throw new UnsupportedOperationException(Issues.UNIX); }

	/** The product's node name (equal for a local product and the remote one that upgrades it). */
	public String getName() { throw new UnsupportedOperationException(Issues.UNIX); }

	public boolean isUpgrade() { throw new UnsupportedOperationException(Issues.UNIX); }

	public boolean isRequiredBy(String product) { throw new UnsupportedOperationException(Issues.UNIX); }

	public boolean dependsOn(SudoProduct product) { throw new UnsupportedOperationException(Issues.UNIX); }

	public SudoProduct getLocalToUpgrade() { throw new UnsupportedOperationException(Issues.UNIX); }

	public void setLocalToUpgrade(SudoProduct local) { throw new UnsupportedOperationException(Issues.UNIX); }

	public void enablePreInstallAction() { throw new UnsupportedOperationException(Issues.UNIX); }

	public void enablePostInstallAction() { throw new UnsupportedOperationException(Issues.UNIX); }

	public void enablePostInstallScript() { throw new UnsupportedOperationException(Issues.UNIX); }

	public void enablePreUninstallAction() { throw new UnsupportedOperationException(Issues.UNIX); }

	public void enablePreUninstallScript() { throw new UnsupportedOperationException(Issues.UNIX); }

	public SudoAction getPostUpdateAction() { throw new UnsupportedOperationException(Issues.UNIX); }

	public SudoAction getPostInstallAction() { throw new UnsupportedOperationException(Issues.UNIX); }

	public SudoAction getPostInstallScript() { throw new UnsupportedOperationException(Issues.UNIX); }

	public SudoAction getPreUninstallAction() { throw new UnsupportedOperationException(Issues.UNIX); }

	public SudoAction getPreUninstallScript() { throw new UnsupportedOperationException(Issues.UNIX); }
}
