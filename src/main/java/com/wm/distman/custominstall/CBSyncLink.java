package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Defines a synchronization group.
 * The rule is that all components that belong to the same group
 * can only be selected or deselected all at once. So if one is
 * selected, all of them must be selected as well. If one is
 * deselected, all of them must be deselected as well.
 */
public class CBSyncLink extends CBNextPrevLink {

    public CBSyncLink(CBTreeNode myNode, CBTreeNode prevNode, CBTreeNode nextNode) {
        super(myNode, prevNode, nextNode);
    }
    
    /**
     * Toggles the groups of all sync links attached to the node of this link.
     */
    public void toggleNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode, boolean check, CBTreeNode root) {
        DebugLog.println("CBSL> enter main synclink toggleNode, check: "+check);
        DebugLog.println("CBSL> me: "+myNode+" prev: "+prevNode+" next: "+nextNode);
        CBSyncLink nodeLink = this;
        int index = 0;
        // get the node this sync link belongs to
        CBTreeNode n = nodeLink.getMyNode();
	    while(nodeLink != null) {
	        // get the next link from the list as my links may have multiple syncLinks attached
		    nodeLink = n.getSyncLink(index);
		    DebugLog.println("CBSL> nodeLink: "+nodeLink);
		    DebugLog.println("CBSL> index: "+index);
		    if(index == 0) {
			    // start with clean vectors
			    nodeLink.clearCheckVector();
			    nodeLink.clearUncheckVector();
			    DebugLog.println("CBSL> CLEARED VECTORS on: "+this);
		    }
		    DebugLog.println("CBSL> toggleNode on "+toggleNode);
		    model.debugTreePrintSubtree(toggleNode);
		    toggleNode(model, rootNode, toggleNode, check, nodeLink, root);
		    index++;
		     // get the next link from the list
		    CBSyncLink nextNodeLink = n.getSyncLink(index);
	        if(nextNodeLink != null && nodeLink.equals(nextNodeLink)) {
			    // exit the loop if the next link is the same as the current one
	            DebugLog.println("CBSL> Skip link, it's the same");
		        break;
	        }
	        nodeLink = nextNodeLink;
	    }
	    DebugLog.println("CBSL> exit main synclink toggleNode, check: "+check);
    }
    
    // call toggleLink for me and all my fellow group members
    // every node in my group will have link.mark set to true when touched.
    public void toggleNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode, boolean check, CBSyncLink mainLink, CBTreeNode root) {
        Vector v = mainLink.fellowSyncNodes(true);
        DebugLog.println("CBSL> synclink toggle "+mainLink.getMyNode()+" to "+check);

        for(Enumeration e = v.elements();e.hasMoreElements();) {
            CBTreeNode n = (CBTreeNode)e.nextElement();
            CBSyncLink link = n.getSyncLink(0);
            // toggle my subtree
            link.toggleLink(link, check);
            // mark me as touched through this group
            link.setMark(true);
            // add all new nodes to the rootNode
            model.toggleNode(rootNode, link.getCheckElements(), true);
            // remove all outdated nodes from the rootNode
            model.toggleNode(rootNode, link.getUncheckElements(), false);
        }
    }
    
    public void checkNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode) {
        // if the 'mark' is already set, then we have been here before
        if(getMark()) {
            return;
        }
        toggleNode(model, rootNode, toggleNode, true, rootNode);
    }
   
    public void uncheckNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode) {
        // if the 'mark' is already set, then we have been here before
        if(getMark()) {
            return;
        }
        toggleNode(model, rootNode, toggleNode, false, rootNode);
    }
    
    /**
     * @return a vector of CBTreeNodes that this node belongs to together
     */
    public Vector fellowSyncNodes(boolean includeMyself) {
        return fellowLinksNodes(this.getClass(), includeMyself, true);
    }
    
    /**
     * @return a vector of CBNextPrevLinks that this node belongs to together (returns only the links of this class, won't follow dependencyLinks)
     */
    public Vector fellowSyncLinks(boolean includeMyself) {
        return fellowLinksNodes(this.getClass(), includeMyself, false);
    }

} // class CBSyncLink
