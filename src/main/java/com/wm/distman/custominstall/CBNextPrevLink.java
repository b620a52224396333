package com.wm.distman.custominstall;

import java.util.Vector;

public abstract class CBNextPrevLink extends CBLink {
    protected CBTreeNode prevNode = null; // the previous node in the group
    protected CBTreeNode nextNode = null; // the next node in the group
    
    public CBNextPrevLink(CBTreeNode myNode, CBTreeNode prevNode, CBTreeNode nextNode) {
        super(myNode);
        this.prevNode = prevNode;
        this.nextNode = nextNode;
    }

    public void setPrevNode(CBTreeNode node) {
        this.prevNode = node;
    }
    
    public CBTreeNode getPrevNode() {
        return this.prevNode;
    }
    
    public void setNextNode(CBTreeNode node) {
        this.nextNode = node;
    }
    
    public CBTreeNode getNextNode() {
        return this.nextNode;
    }

    public abstract void checkNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode);
    
    public abstract void uncheckNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode);
    
    /**
     * Gets a vector containing all the nodes or links of the same class (including or excluding myNode depending on the includeMyself parameter).
     *
     * @param linkClass a class, e.g. CBSyncLink.class
     * @param includeMyself If false the node connected to me via linkClass will not be returned
     * @param doNodes if true, return the CBTreeNodes, otherwise return the links
     * @return a vector containing CBTreeNode or CBLink objects of the same class as linkClass
     */
    protected Vector fellowLinksNodes(Class linkClass, boolean includeMyself, boolean doNodes) {
        Vector v = new Vector();
        /**
         * rewind the lookup to first node (going backwards)
         */
        CBTreeNode node = this.myNode;
      	CBNextPrevLink link = this;

		while (link.prevNode != null) {
        	node = link.getPrevNode();
            link = (CBNextPrevLink)node.getLink(linkClass, 0);
        }
        /**
         * now go forward and add the nodes to the vector
         */
        while(node != null) {
            /**
             * Skip myself if requested.
             */
            if(node.equals(this.myNode) && !includeMyself) {
                node = link.getNextNode();
                if(node != null) {
                    link = (CBNextPrevLink)node.getLink(linkClass, 0);
                }
                continue;
            }
            /**
             * link to next node
             */
            link = (CBNextPrevLink)node.getLink(linkClass, 0);
            /**
             * return if we didn't find any more links
             */
            if(link == null) {
                break;
            }
            /**
             * store either node or link (depending on doNodes)
             */
            if(doNodes) {
                v.add(node);
            }
            if(!doNodes) {
                v.add(link);
            }
            /**
             * go to next node in the group
             */
            node = link.getNextNode();
		}

        return v;
    }

} // base class for links forming a chain of nodes
