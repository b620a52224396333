/*
 * Tree node for language-pack selection. It adds to ComponentSelectTreeNode a type code (root,
 * locale, product or group), force and forceOnly flags, a reconfig flag, an installed version, a
 * size, and an untyped data slot that holds the Locale of locale nodes. getProductChecked walks
 * the subtree to collect the canonical names of checked product nodes.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class LPSelectTreeNode extends ComponentSelectTreeNode {
	// node type values
	public static final int ROOT_TYPE = 1;
	public static final int LOCALE_TYPE = 2;
	public static final int PRODUCT_TYPE = 3;
	public static final int GROUP_TYPE = 4;
	/**
	 * Stays 0 until setType is called, and then neither isProduct nor isLocale is true.
	 */
	protected int type = 0;
	/**
	 * setForce only ever sets this; nothing in this class clears it.
	 */
	protected boolean force = false;
	protected boolean reconfig = false;
	protected String installedVersionString = null;
	protected long componentSize = 0;
	protected Object data = null;
	/**
	 * Set by LPSelectTreeModel.adjustCheckBox from the forced count of the node's descendants.
	 */
	protected boolean forceOnly = false;
	
	public LPSelectTreeNode(IInstallerAccess installerAccess, String canonName, String nodeString, String versionString) {
		super(installerAccess, canonName, nodeString, versionString);
	}
	
	/**
	 * The recursion stops at product nodes, so a product's children are never visited. Non-product
	 * nodes add nothing themselves. Names are appended to the caller's vector.
	 */
	public void getProductChecked(Vector productList) {
		if (isProduct()) {
			if (isChecked()) {
				productList.add(getCanonName());
			}
		} else {
			Enumeration e = children();
			while (e.hasMoreElements()) {
				LPSelectTreeNode node = (LPSelectTreeNode)e.nextElement();
				node.getProductChecked(productList);
			}
		}
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
	public void setReconfig() {
		this.reconfig = true;
	}
	
	public void setForce() {
		this.force = true;
	}
	
	public void setForceOnly(boolean f) {
		this.forceOnly = f;
	}

	public void setSize(long s) {
		this.componentSize = s;
	}

	public long getSize() {
		return componentSize;
	}	
	
	public boolean isForceMode() {
		return force;
	}
	
	public boolean isForceOnly() {
		return forceOnly;
	}
	
	public String getInstalledVersionString() {
		return installedVersionString;
	}
	
	public void setInstalledVersionString(String version) {
		installedVersionString = version;
	}

	public boolean isProduct() {
		return type == PRODUCT_TYPE;

	}

	public boolean isLocale() {
		return type == LOCALE_TYPE;
	}

	public void setLocale(Locale l) {
		data = l;
	}

	public Locale getLocale() {
		// setLocale does not set the type, so a node needs setType(LOCALE_TYPE) as well before
		// getLocale returns anything but null.
		return (type == LOCALE_TYPE) ? (Locale) data : null;
	}
}
