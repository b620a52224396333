package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class creates the tree structure for the Ready panel<BR>
 * In this panel we only want to see a tree which has the enabled products as
 * nodes.<BR>
 * Nodes of products that are not enabled are removed from the tree after it
 * has been built.<BR>
 *  
 */

public class ReadyFinishTreeBuilder extends ComponentSelectTreeBuilder {

	// -----------
	// Constructor
	// -----------

	public ReadyFinishTreeBuilder(IInstallerAccess installerAccess) {
		super(installerAccess);
	}

	// -------
	// methods
	// -------

	/**
	 * Will be called for top level node generation.<BR>
	 * Accepts a product patched by an enabled service pack, otherwise only an
	 * enabled product that is not hidden, service pack or language pack type.
	 * 
	 * @param product
	 *            product to examine
	 * @return true if the node is rejected
	 */
	protected boolean rejectUpperNode(String product) {
		String[] products;

		if (installerAccess.isInstaller()) {
			products = remoteProducts;
		} else {
			products = localProducts;
		}
		if (products == null) {
			return true;
		}
		for (int i = 0; i < products.length; i++) {
			if (ipp.productIsServicePackType(products[i]) && ipp.productIsEnabled(products[i])) {
				DebugLog.println("RFTB> Examine service pack " + products[i]);
				String[] targetProducts = ipp.getTargetDependProducts(new String[] { product }, products[i], "attachRegexp",
						"attachVersionRegexp");
				if (targetProducts != null) {
					DebugLog.println("RFTB> Accept upper node " + product + " because it is patched by service pack "
							+ products[i]);
					return false;
				}
			}
		}
		if (!ipp.productIsEnabled(product)) {
			return true;
		}

		// if the product has at least one hidden, service pack or language pack category, then we reject it
		if (ipp.productIsHiddenType(product) || ipp.productIsServicePackType(product)
				|| ipp.productIsLanguagePackType(product)) {
			return true;
		}

		// else we accept it
		return false;
	}

	/**
	 * Accept only middle nodes that are enabled, not hidden and of service
	 * pack type
	 * 
	 * @param product
	 *            product to examine
	 * @return true if the node is rejected
	 */
	protected boolean rejectMiddleNode(String product) {
		if (ipp.productIsEnabled(product) && !ipp.productIsHiddenType(product) && ipp.productIsServicePackType(product)) {
			return false;
		} else {
			return true;
		}
	}

	/*
	 * Remove nodes that are not "enabled" from the tree
	 */
	protected void removeUpperNodes() {

		@SuppressWarnings("unchecked")
		Vector<ComponentSelectTreeNode> nodesToRemove = new Vector<ComponentSelectTreeNode>();
		Enumeration e = root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
			DebugLog.println("RFTB> remove upper nodes, look at: " + cNode);
			// only nodes with a canonical name are candidates for removal
			if ((cNode.getCanonName() != null) && !ipp.productIsEnabled(cNode.getCanonName())) {
				DebugLog.println("RFTB> plan to remove node " + cNode + " from tree, it is not being installed");
				nodesToRemove.add(cNode);
			}
		}
		e = nodesToRemove.elements();
		while (e.hasMoreElements()) {
			ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
			DebugLog.println("RFTB> remove node " + cNode + " from tree, it is not being installed");
			cNode.removeFromParent();
		}
	}

	public ComponentSelectTreeModel buildTree() {

		ComponentSelectTreeModel model = new ComponentSelectTreeModel(installerAccess, generateRootNode());
		DebugLog.println("RFTB> start generateNodes ()");
		generateNodes();
		DebugLog.println("RFTB> start sortNodes ()");
		model.sortNodes();
		DebugLog.println("RFTB> start simplifyVersionStrings ()");
		simplifyVersionStrings();
		DebugLog.println("RFTB> remove upper nodes");
		removeUpperNodes();
		return model;
	}
}
