package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

import java.util.Enumeration;
import java.util.Vector;

/**Link between exclusive nodes: only one node of the group is left checked.*/
public class CBExclusiveLink extends CBNextPrevLink
{
	protected Vector checkCandidates;	/*temp vectors*/
	protected Vector uncheckCandidates;

	public CBExclusiveLink(CBTreeNode myNode, CBTreeNode prevNode, CBTreeNode nextNode)
	{
		super(myNode,prevNode,nextNode);
	}

	public void toggleNode(CBTreeModel model, CBTreeNode rNode, CBTreeNode tNode, boolean check, CBTreeNode root)
	{
		// The node toggled directly, which is the root node itself, is checked even if it is
		// default-off.
		toggleNode(tNode, check, rNode.equals(tNode), root);
	}

	public void toggleNode(CBTreeNode node, boolean check)
	{
		toggleNode(node, check, false, null);
	}

	public void toggleNode(CBTreeNode node, boolean check, boolean ignoreDefaultOff, CBTreeNode root)
	{
		DebugLog.println("CBEL> CBExclusiveLink.toggleNode: "+node+" to "+check+" root node?: "+ignoreDefaultOff);
		if(node.isUnsupported())
			return;
		if(check)
		{
			// Already checked or partial nodes return without being marked.
			if(node.isChecked() || node.isPartial())
				return;
			if(node.isDefaultOff() && ignoreDefaultOff == false)
				DebugLog.println("CBEL> do not check, defaultOff");
			else
			{
				// Only a direct toggle marks the node as preferred.
				if(ignoreDefaultOff)
				{
					DebugLog.println("CBEL> setPreferred true for "+node);
					node.setPreferred(true);
				}
				node.setChecked(true);		//node not unsupported
				checkVector.add(node);		//add it to the check vector
			}
			// A default-off node is marked even though it was not checked, so it is not revisited
			// in this pass.
			node.setMark(true);
		}
		else
		{	//uncheck
			// A node that is neither checked nor partial returns without being marked.
			if(!node.isChecked() && !node.isPartial())
				return;
			node.setChecked(false);
			uncheckVector.add(node);
			node.setMark(true);
		}
	}

	/**Checks the greatest candidate below rootNode and unchecks all other fellow exclusive nodes.*/
	public void checkNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode)
	{
		if(getMark())
			return;
		Vector v = fellowExclusiveNodes(true);	//get all the fellow exclusive nodes
		clearCheckVector();
		clearUncheckVector();
		boolean checkedOne = false;

		// Created once and reused, so their contents are only valid during a single call.
		if(checkCandidates == null)		//temp vectors, created once and cleared on each call
		{
			checkCandidates = new Vector();
			uncheckCandidates = new Vector();
		}
		checkCandidates.clear();
		uncheckCandidates.clear();
		/*
		  We loop over all nodes in this exclusive link.  If any are descendents of rootNode, then make them checkCandidates,
		  otherwise make them uncheckCandidates.  Put the greatest node in checkCandidates first.  The idea is that the only one
		  allowed to be checked in this group is the one at the top of this vector.
		*/
		for(Enumeration e = v.elements(); e.hasMoreElements() != false;)
		{
			CBTreeNode linkNode = (CBTreeNode)e.nextElement();
			if(linkNode.getMark())
				continue;
			linkNode.getExclusiveLink(0);
			DebugLog.println("CBEL> checkedOne: "+checkedOne+" Is "+linkNode+" a descendant of "+rootNode+" ?: "+rootNode.isNodeDescendant(linkNode));
			/* the linkNode is in the tree hierarchy, and it is enabled, or it is the root of this link)
			   note: if we do not have this root test the root node for this link may not be in checkCandidates */
			if(rootNode.isNodeDescendant(linkNode) && (linkNode.isEnabled() || rootNode.equals(linkNode)))
			{
				// Each greatest node is inserted at slot 0, so if several are greatest, the last
				// one found ends up checked.
				if(linkNode.getExclusiveLink(0).isGreatest())
					checkCandidates.insertElementAt(linkNode, 0);	//put the greatest in slot 0
				else
					/* non greatests get unchecked (only the greatest gets checked)*/
					checkCandidates.add(linkNode);
				continue;
			}
			uncheckCandidates.add(linkNode);
		}
		// With no candidates nothing is checked, but the uncheck candidates are still unchecked
		// below.
		if(checkCandidates.size() > 0)
		{
			CBTreeNode node = (CBTreeNode)checkCandidates.elementAt(0);	//check the greatest candidate
			toggleLink(node.getExclusiveLink(0), true);
			node.getExclusiveLink(0).setMark(true);
			// Removed so that the loop below unchecks every remaining candidate, leaving only one
			// checked.
			checkCandidates.remove(0);
		}
		/* uncheck all of the other candidates in the group. One is all that is allowed */
		for(Enumeration e = checkCandidates.elements(); e.hasMoreElements() != false;)
		{
			CBTreeNode node = (CBTreeNode)e.nextElement();
			toggleLink(node.getExclusiveLink(0), false);
			node.getExclusiveLink(0).setMark(true);
		}
		/* uncheck all the other subordinates */
		for(Enumeration e = uncheckCandidates.elements(); e.hasMoreElements() != false;)
		{
			CBTreeNode node = (CBTreeNode)e.nextElement();
			toggleLink(node.getExclusiveLink(0), false);
			node.getExclusiveLink(0).setMark(true);
		}
		/*update checks and unchecks */
		model.toggleNode(rootNode, getCheckElements(), true);
		model.toggleNode(rootNode, getUncheckElements(), false);
	}

	/**Unchecks the node of the first exclusive link on toggleNode. */
	public void uncheckNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode)
	{
		// Only the node's first exclusive link is toggled; nothing is marked and the model is not
		// updated here.
		toggleLink(toggleNode.getExclusiveLink(0), false);
	}

	/**Returns a vector of fellow exclusive nodes. */
	public Vector fellowExclusiveNodes(boolean includeMyself)
	{
		// Fellows are matched on the runtime class, so links of a subclass group only with that
		// subclass.
		return fellowLinksNodes(getClass(),includeMyself,true);
	}

	/**Returns a vector of fellow exclusive links. */
	public Vector fellowExclusiveLinks(boolean includeMyself)
	{
		return fellowLinksNodes(getClass(),includeMyself,false);
	}
}
