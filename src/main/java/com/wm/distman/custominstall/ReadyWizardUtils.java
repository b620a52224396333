package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 *   Utility class that builds the summary list of selected components for the ready panel.
 */


public class ReadyWizardUtils {


    protected InstallerProductProps ipp = null;
    protected ComponentSelectTreeModel treeModel;

    protected IInstallerAccess installerAccess = null;

    /**
     * The tree is built and marked at construction, so getList reflects the product state at that
     * time.
     */
    ReadyWizardUtils(IInstallerAccess installerAccess) {
		super();
		this.installerAccess = installerAccess;
        init();
	}

    protected boolean isRevertInstall() {
		// A revert counts only when the archiving feature is enabled.
		if( FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving") && installerAccess.isRevertInstall()) {
			return true;
		}
		return false;
    }

	private void init () {

	    makeModel();

	    ipp = installerAccess.getInstallerProductProps();

        //
	    // build a lookup hashtable for quick product ID
	    //
	    Hashtable localHash = new Hashtable();
	    String[] localProducts = ipp.getLocalProducts();
		if (localProducts != null) {
			// Locally installed products are excluded only for a normal install. For an uninstall
			// or a revert, every enabled product leaf is marked.
			if ( (installerAccess.isInstaller()) && (!isRevertInstall()) ) {
				for(int i=0; i<localProducts.length; i++) {
					localHash.put( localProducts[i], localProducts[i] );
				}
			}
		}

	    //
	    // Loop thru all nodes
	    // Traverse nodes in post order
	    //  Why? Because we can accurately set and test
	    //  the state of a given group node based on it's
	    //  children.
	    //
	    // the root node of the tree
	    ComponentSelectTreeNode node = (ComponentSelectTreeNode)treeModel.getRoot();

	    DebugLog.println("RWPTREE POSTORDER:");

	    // Post order visits every child before its parent, so a group's children are already
	    // marked when the group is evaluated.
	    Enumeration e = node.postorderEnumeration();
	    while(e.hasMoreElements()) {

	        // get a node
	        ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)e.nextElement();

	        // if the node is a leaf, simply determine if the node needs to be selected
	        if(cNode.isLeaf()) {
	            if (cNode.getCanonName() != null) {
	                if(ipp.productIsEnabled(cNode.getCanonName())
							&& localHash.get(cNode.getCanonName()) == null
	                  ) {
	                    DebugLog.println("RWPTREE: LEAF " + indent(cNode.getLevel()) + cNode.toString() + "[" + cNode.getCanonName() + "] ON, set true");
	                    setNodeTrue(   cNode );
	                } else {
	                    DebugLog.println("RWPTREE: LEAF " + indent(cNode.getLevel()) + cNode.toString() + "[" + cNode.getCanonName() + "] OFF, set false");
	                    setNodeFalse(  cNode );
	                }
	            } else {
	                // A leaf with no canonical name is always marked false.
	                DebugLog.println("RWPTREE: LEAF GROUP??? " + indent(cNode.getLevel()) + cNode.toString() + " set false");
	                setNodeFalse(  cNode );
	            }
	        } else {

	            // if a group node, first set to false
	            setNodeFalse( cNode );

	            // loop thru all the children of the node
	            // and if you find a single child node that is true, set the group node to true as well

	            Enumeration children = cNode.children();
	            // The group becomes true if any child is true, and a childless group stays false.
	            // The loop runs over every child only so that each one is logged.
	            while(children.hasMoreElements()) {

	                // get the child node
	                ComponentSelectTreeNode child = (ComponentSelectTreeNode)children.nextElement();
	                // if child is true, set the group parent to true as well
	                if(isNodeTrue(child)) {
	                    setNodeTrue(cNode);
	                    DebugLog.println("RWPTREE: GROUP CHILD " + indent(cNode.getLevel()) + cNode.toString() + " was true");
	                }  else {
	                    DebugLog.println("RWPTREE: GROUP CHILD " + indent(cNode.getLevel()) + cNode.toString() + " was false");
	                }
	            }

	            if(isNodeTrue(cNode)) {
	                DebugLog.println("RWPTREE: GROUP " + indent(cNode.getLevel()) + cNode.toString() + " set true");
	            } else {
	                DebugLog.println("RWPTREE: GROUP " + indent(cNode.getLevel()) + cNode.toString() + " set false");
	            }

	        }
	    }
	}

	/**
	 * Pre order puts each group before its members. Each line is indented four spaces per tree
	 * level.
	 */
	public Vector getList () {

	    // our vector to return
	    Vector v = new Vector();

	    //
	    // Loop thru all nodes
	    // Traverse nodes in pre-order
	    //
	    // the root node of the tree
	    ComponentSelectTreeNode node = (ComponentSelectTreeNode)treeModel.getRoot();

	    DebugLog.println("RWPTREE PREORDER:");

	    Enumeration e = node.preorderEnumeration();
	    while(e.hasMoreElements()) {

	        // get the next node
	        ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)e.nextElement();

	        // is the node set to 'install' ?
	        if(isNodeTrue(cNode)) {
	            // Debug
	            DebugLog.println("RWPTREE: " + indent(cNode.getLevel()) + cNode.toString());
	            // stuff the node contents into the vector
	            v.add(indent(cNode.getLevel()) + cNode.getNodeString());
	        }
	    }

	    // append the enabled language packs under their group heading
        ipp = installerAccess.getInstallerProductProps();
        String[] products;
        // An install lists the remote products; otherwise the local ones are listed.
        if (installerAccess.isInstaller()) {
            products = ipp.getRemoteProducts();
        } else {
            products = ipp.getLocalProducts();
        }
        String lpGroup = null;
        Vector lp = new Vector();
        for (int i = 0; products != null && i < products.length; i++) {
            if (ipp.productIsEnabled(products[i]) &&
                ipp.productIsLanguagePackType(products[i])) {
                  lp.add("    " + ipp.getProductDisplayName(products[i]));

                if (lpGroup == null) {
                  // All language packs are shown under the group of the first enabled one.
                  lpGroup = products[i];
                }
            }
        }
        if (lp.size() > 0) {
          // A blank entry separates the language pack section from the component list.
          v.add(" ");
          v.add(ipp.getProductDisplayGroup(lpGroup));
          v.addAll(lp);
        }
        
        return v;
	}

    protected void makeModel() {
		treeModel = new ComponentSelectTreeBuilder(installerAccess).buildTree();
    }

	private String indent(int n) {
	    StringBuffer s = new StringBuffer("");
	    // For example, indent(2) gives 8 spaces.
	    for(int i=0; i<n; i++) { s.append("    "); }
	    return s.toString();
	}

	private void setNodeTrue(ComponentSelectTreeNode n) {
	    if(n == null) { return; }
	    // The user object holds the selection flag. isNodeTrue casts it to Boolean, so init must
	    // mark every node before getList runs.
	    Boolean bool = new Boolean(true);
	    n.setUserObject(bool);
	}

	private void setNodeFalse(ComponentSelectTreeNode n) {
	    if(n == null) { return; }
	    Boolean bool = new Boolean(false);
	    n.setUserObject(bool);
	}

	private boolean isNodeTrue(ComponentSelectTreeNode n) {
	    // A null node counts as not selected.
	    if(n == null) { return false; }
	    return ((Boolean)n.getUserObject()).booleanValue();
	}

}
