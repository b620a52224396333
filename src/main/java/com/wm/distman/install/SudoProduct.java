package com.wm.distman.install;

import java.io.File;

/**
 * A product that carries root actions (flag UsesSudo): its pre/post install and pre uninstall actions and scripts.
 * <p>
 * The actions come from the product's props:
 * <ul>
 * <li>sudo/postInstallAction: a command line run as root after the install;</li>
 * <li>sudo/postUpdateAction: run instead of it when the product replaces an installed one;</li>
 * <li>sudo/postInstallScript: a script of the product (path relative to its directory) run as root after the install;</li>
 * <li>sudo/preUninstallAction: a command line run as root before the product is removed; the pre-install
 * script also runs it before the product is installed over;</li>
 * <li>sudo/preUninstallScript: a script of the product run as root before the product is removed.</li>
 * </ul>
 * Each runs in a subshell in the product's directory. The sudo scripts run only the enabled actions.
 */
public class SudoProduct {

	static final String POST_INSTALL_ACTION = "sudo/postInstallAction";
	static final String POST_UPDATE_ACTION = "sudo/postUpdateAction";
	static final String POST_INSTALL_SCRIPT = "sudo/postInstallScript";
	static final String PRE_UNINSTALL_ACTION = "sudo/preUninstallAction";
	static final String PRE_UNINSTALL_SCRIPT = "sudo/preUninstallScript";

	private InstallerProductProps ipp;
	private String id;
	private boolean local;
	private SudoProduct localToUpgrade = null;

	private SudoAction postInstallAction;
	private SudoAction postUpdateAction;
	private SudoAction postInstallScript;
	private SudoAction preUninstallAction;
	private SudoAction preUninstallScript;

	/** id: the canonical name; local: an installed product (its directory is its localInstallDir). */
	SudoProduct(InstallerProductProps ipp, String id, boolean local) {
		this.ipp = ipp;
		this.id = id;
		this.local = local;
		String dir = ipp.productInstallDir(id, local, true);
		postInstallAction = action(dir, POST_INSTALL_ACTION, false);
		postUpdateAction = action(dir, POST_UPDATE_ACTION, false);
		postInstallScript = action(dir, POST_INSTALL_SCRIPT, true);
		preUninstallAction = action(dir, PRE_UNINSTALL_ACTION, false);
		preUninstallScript = action(dir, PRE_UNINSTALL_SCRIPT, true);
	}

	/** The action of prop key, null if the product has none. A script is run with /bin/sh. */
	private SudoAction action(String dir, String key, boolean script) {
		String value = ipp.getProp(id, key);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		value = value.trim();
		String cmd;
		if (script) {
			String path = new File(value).isAbsolute() || dir == null ? value : new File(dir, value).getPath();
			cmd = "/bin/sh " + quote(path);
		} else {
			cmd = value;
		}
		if (dir != null) {
			cmd = "( cd " + quote(dir) + " && " + cmd + " )";
		}
		DebugLog.println("SP> " + id + " " + key + ": " + cmd);
		return new SudoAction(cmd);
	}

	/** The text in single quotes for the shell. */
	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/** The product's canonical name. */
	public String getId() {
		return id;
	}

	/** The product's node name (equal for a local product and the remote one that upgrades it). */
	public String getName() {
		return ipp.getNodeName(id);
	}

	boolean isLocal() {
		return local;
	}

	/** True if this (remote) product replaces an installed one. */
	public boolean isUpgrade() {
		return localToUpgrade != null;
	}

	/** True if product requires this one. */
	public boolean isRequiredBy(String product) {
		return ipp.getTargetDependProducts(new String[] { id }, product) != null;
	}

	/** True if this product requires product directly, or its sudoAfterRegexp names it. */
	public boolean dependsOn(SudoProduct product) {
		if (product == null || product == this) {
			return false;
		}
		String[] other = new String[] { product.getId() };
		if (ipp.getTargetDependProducts(other, id) != null) {
			return true;
		}
		String after = ipp.getProp(id, "sudoAfterRegexp");
		if (after == null) {
			return false;
		}
		String[] regexps = DistManUtils.scalarToArray2(after);
		for (int i = 0; regexps != null && i < regexps.length; i++) {
			if (DistManUtils.productsMatch(regexps[i], other) != null) {
				return true;
			}
		}
		return false;
	}

	public SudoProduct getLocalToUpgrade() {
		return localToUpgrade;
	}

	public void setLocalToUpgrade(SudoProduct local) {
		this.localToUpgrade = local;
	}

	/** The pre-install script runs the pre-uninstall action of a product that is installed over. */
	public void enablePreInstallAction() {
		enable(preUninstallAction);
	}

	/** Enables the post-install action and the post-update action. */
	public void enablePostInstallAction() {
		enable(postInstallAction);
		enable(postUpdateAction);
	}

	public void enablePostInstallScript() {
		enable(postInstallScript);
	}

	public void enablePreUninstallAction() {
		enable(preUninstallAction);
	}

	public void enablePreUninstallScript() {
		enable(preUninstallScript);
	}

	private static void enable(SudoAction action) {
		if (action != null) {
			action.enable();
		}
	}

	/** Null if the product has none. */
	public SudoAction getPostUpdateAction() {
		return postUpdateAction;
	}

	/** Null if the product has none. */
	public SudoAction getPostInstallAction() {
		return postInstallAction;
	}

	/** Null if the product has none. */
	public SudoAction getPostInstallScript() {
		return postInstallScript;
	}

	/** Null if the product has none. */
	public SudoAction getPreUninstallAction() {
		return preUninstallAction;
	}

	/** Null if the product has none. */
	public SudoAction getPreUninstallScript() {
		return preUninstallScript;
	}

	/** The actions the product has (not null). */
	SudoAction[] getActions() {
		SudoAction[] all = new SudoAction[] { postInstallAction, postUpdateAction, postInstallScript, preUninstallAction, preUninstallScript };
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i] != null) {
				all[n++] = all[i];
			}
		}
		SudoAction[] result = new SudoAction[n];
		System.arraycopy(all, 0, result, 0, n);
		return result;
	}

	public String toString() {
		return id;
	}
}
