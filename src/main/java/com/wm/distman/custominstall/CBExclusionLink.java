package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**Represents a link from a source node to a target node.*/
public class CBExclusionLink extends CBLink
{
	/*vector hash used for dynamic grouping*/
	protected static Hashtable checkVectorHash;		//vector hash used to toggle the node when all the links on this node should be checked
	protected static Hashtable uncheckVectorHash;	//vector hash used to toggle the node when all links on this node should be unchecked
	protected static int greatestGroupNo;				//used to generate the next group number

	/*end vector hash*/

	protected boolean checkDependency;	//flag dependency over check/uncheck action
	protected int groupNo;					//group number
	protected CBTreeNode targetNode;		//the target treenode

	public CBExclusionLink(){}

	/**Public constructor*/
	public CBExclusionLink(CBTreeNode myNode, boolean checkDependency, int groupNo, CBTreeNode targetNode)
	{
		super(myNode);
		this.checkDependency = checkDependency;
		this.groupNo = groupNo;
		this.targetNode = targetNode;
		initVectorHash();
		if(groupNo != -1)
			addToVectorHash();
		if(groupNo > greatestGroupNo)
			greatestGroupNo = groupNo;
	}

	/**Public constructor*/
	public CBExclusionLink(CBTreeNode myNode, String myNodeCanon, boolean checkDependency,
	                       int groupNo, CBTreeNode targetNode, String targetNodeCanon)
	{
		super(myNode);
		this.checkDependency = checkDependency;
		this.groupNo = groupNo;
		this.targetNode = targetNode;
		this.myNodeCanon = myNodeCanon;
		this.targetNodeCanon = targetNodeCanon;
		initVectorHash();
		if(groupNo != -1)
			addToVectorHash();
		if(groupNo > greatestGroupNo)
			greatestGroupNo = groupNo;
	}

	/**This should be called to clear out your dependency vector hash when unloading your dependency rules.<br>
	 * A new empty vector hash is created right away by <CODE>initVectorHash</CODE>.*/
	public void clearVectorHashes()
	{
		if(checkVectorHash != null)
			checkVectorHash.clear();
		if(uncheckVectorHash != null)
			uncheckVectorHash.clear();
		checkVectorHash = null;
		uncheckVectorHash = null;
		greatestGroupNo = -1;
		initVectorHash();
	}

	/**Initializes the vector hash.*/
	protected void initVectorHash()
	{
		if(checkVectorHash == null)
		{
			checkVectorHash = new Hashtable();
			uncheckVectorHash = new Hashtable();
		}
	}

	/**Fetches the correct vector based on the dependent action.<br>
	 * Act dependent: either uses checkVectorHash or uncheckVectorHash.
	 * @return the found vector associated with this link's groupNo, or null if the link has no group
	 */
	protected Vector fetchVectorHashVector()
	{
		Vector v = null;
		if(groupNo == -1) //no group
			return null;
		if(checkDependency)
		{
			v = (Vector)checkVectorHash.get(groupNo);
			if(v == null)
			{
				v = new Vector();
				checkVectorHash.put(groupNo, v);
			}
		}
		else
		{
			v = (Vector)uncheckVectorHash.get(groupNo);
			if(v == null)
			{
				v = new Vector();
				uncheckVectorHash.put(groupNo, v);
			}
		}
		return v;
	}

	/**@return the next group number*/
	public int nextGroupNo()
	{
		return greatestGroupNo + 1;
	}

	/**Adds this link to the vector of its group.*/
	public void addToVectorHash()
	{
		Vector v = fetchVectorHashVector();
		if(v == null)
			return;
		if(v.contains(this))
			return;
		v.add(this);
	}

	/**Removes this rule from the vector hash map.*/
	public void removeFromVectorHash()
	{
		Vector v = fetchVectorHashVector();
		if(v == null)
			return;
		if(!v.contains(this))
			return;
		v.remove(this);
	}

	/**Sorts the vector that represents the group number for this rule using the passed in comparator.*/
	public void sortVectorHashVector(Comparator c)
	{
		Vector v = fetchVectorHashVector();
		if(v == null)
			return;
		Collections.sort(v,c);
	}

	/**@return 	true if the link is a check dependency otherwise unchecking the source node
	 *          will cause the destination node to be unchecked
	 */
	public boolean isCheckDependency()
	{
		return checkDependency;
	}
	/**Sets the check dependency flag*/
	public void setCheckDependency(boolean checkDependency)
	{
		this.checkDependency = checkDependency;
	}

	/**@return the target node*/
	public CBTreeNode getTargetNode()
	{
		return targetNode;
	}
	/**Sets the target node*/
	public void setTargetNode(CBTreeNode targetNode)
	{
		this.targetNode = targetNode;
	}

	/**@return the group number*/
	public int getGroupNo()
	{
		return groupNo;
	}

	/**Sets the groupNo*/
	public void setGroupNo(int groupNo)
	{
		removeFromVectorHash();			//remove old from the vector hash
		this.groupNo = groupNo;
		addToVectorHash();				//add new to the vector hash
	}

	/**Checks the links of the toggled node.
	 * @param model the tree model
	 * @param rootNode the root node
	 * @param toggleNode the node whose links are processed
	 */
	public void checkNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode)
	{
		toggleNode(model, rootNode, toggleNode, true, rootNode);
	}
	/**Unchecks the links of the toggled node.*/
	public void uncheckNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode)
	{
		toggleNode(model, rootNode, toggleNode, false, rootNode);
	}

	/**Checks or unchecks the linked nodes.
	 * It can work with links of many types, and should be sub-classed if the subclasses don't want the
	 * logic of <CODE>whichToggleNode</CODE> to apply.<br>
	 * Another call for subclassing is to override <CODE>toggleNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode, boolean check, CBTreeNode root)</CODE>
	 * and not modify the node at this level.  Additionally, the subclass can call <CODE>super.toggleNode</CODE>.
	 * To specify a specific link to toggle use the <CODE>toggleLink(CBLink link, boolean check)</CODE> method.
	 * @see CBExclusionLink#toggleLink(CBLink, boolean)
	 */
	public void toggleNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode, boolean check, CBTreeNode root)
	{
		Vector v = toggleNode.getLinks();
		DebugLog.println("CBDL> "+v.size()+" Links on: "+toggleNode);
		for(Enumeration e = toggleNode.getDependencyLinkEnumeration(); //Loop over node's direct dependencies.
		   e.hasMoreElements() != false;)
		{
			CBExclusionLink l = (CBExclusionLink)e.nextElement();
			/* Check for link marked: meaning this link may already have been acted on */
			if(l.getMark())
				continue;
			/* Check for link direction. i.e. If our node is a check dependent, and is being checked then
			   we need to find out how this check will affect things */
			DebugLog.println("CBDL> Dependency: checkD? "+l.isCheckDependency()+" ... are we checking? "+check);
			if(check != l.isCheckDependency())
				continue;
			DebugLog.println("CBDL> source node: "+l.getMyNode()+" to targetNode: "+l.getTargetNode());
			/* At this point we need to figure out what node to toggle the check status on */
			DebugLog.println("CBDL> Dependency: find the target toggle node");
			CBTreeNode tNode = l.whichToggleNode(check);
			if(tNode == null)
				DebugLog.println("CBDL> Toggle node is NULL ("+groupNo+")");
			else
				DebugLog.println("Toggle node is: "+tNode);
			/* If toggle is null we don't need to do anything, otherwise toggle the node correctly */
			if(tNode == null)
				continue;
			/* Clear the vectors so we can find which nodes were actually acted upon */
			l.clearUncheckVector();
			l.clearCheckVector();
			/* Toggle the node */
			if(tNode.isEnabled())
			{
				if(check)	//Mark the target node as preferred
				{
					DebugLog.println("CBDL> Set preferred status TRUE on node: "+tNode);
					tNode.setPreferred(true);
				}
				l.toggleNode(tNode, check);	//Toggles the link
			}
			/* Mark the link so we don't process it again */
			l.setMark(true);
			/* Update the model with the nodes that were unchecked and checked */
			model.toggleNode(rootNode, l.getUncheckElements(), false, true, root);
			model.toggleNode(rootNode, l.getCheckElements(), true, true, root);
		}
	}

	/**Simply toggles the target node of the passed in link.*/
	public void toggleLink(CBLink link, boolean check)
	{
		toggleNode(((CBExclusionLink)link).getTargetNode(), check);
	}


	/**Checks the target node and adds it to the <CODE>checkVector</CODE>.<br>
	 * Enforces:
	 * <OL>
	 * <LI>The node isn't unsupported.</LI>
	 * <LI>The link is a check dependency.</LI>
	 * </OL>
	 * @return true if the node was checked
	 */
	public boolean checkNode(boolean parentChecked, boolean directCheck)
	{
		DebugLog.println("CBDL EXL checkNode");
		if(mark)
			return false;
		mark = true;
		DebugLog.println("CBDL> checkNode: directCheck? "+directCheck);
		if(!targetNode.isUnsupported() && checkDependency)
		{
			CBTreeNode toggleNode = targetNode;
			toggleNode.setChecked(true);
			checkVector.add(toggleNode);
			toggleNode.setMark(true);
			return true;
		}
		return false;
	}

	/**Unchecks the target node and adds it to the <CODE>uncheckVector</CODE>.<br>
	 * Enforces:
	 * <OL>
	 * <LI>The node isn't unsupported.</LI>
	 * <LI>The link is not a check dependency.</LI>
	 * </OL>
	 * @return true if the node was unchecked
	 */
	public boolean uncheckNode(boolean parentUnchecked, boolean directUncheck)
	{
		if(mark)
			return false;
		mark = true;
		DebugLog.println("uncheckNode: directCheck? "+directUncheck);
		if(!targetNode.isUnsupported() && !checkDependency)
		{
			CBTreeNode toggleNode = targetNode;
			toggleNode.setChecked(false);
			uncheckVector.add(toggleNode);
			toggleNode.setMark(true);
			return true;
		}
		return false;
	}

	/**Determines which node should be the real toggle node, checking or unchecking. This is the heart of GROUPing.
	 * Checks groupNo, if = -1 then we just check or uncheck <CODE>targetNode</CODE>.
	 * Unchecking: if any other supported source node in the group is checked or disabled, nothing needs unchecking,
	 * otherwise <CODE>targetNode</CODE> is returned.
	 * Checking: if any supported target node in the group is checked or disabled, nothing needs checking,
	 * otherwise the target node of the first link in the group is returned.
	 * @return CBTreeNode null if no need to auto check or uncheck, or the node that needs to be checked/unchecked to
	 * keep the links consistent.
	 */
	public CBTreeNode whichToggleNode(boolean check)
	{
DebugLog.println("CBDL> whichToggleNode");
		if(groupNo == -1)
			return targetNode;
DebugLog.println("CBDL> groupNo != -1");
		Vector v = fetchVectorHashVector();
		CBExclusionLink link = null;
		if(v == null)
		{
			return null;
		}
		if(!check)
		{	//unchecking
DebugLog.println("... uncheck");
			for(Enumeration e = v.elements(); e.hasMoreElements() != false;)
			{
				link = (CBExclusionLink)e.nextElement();
				CBTreeNode mNode = link.getMyNode();
				boolean enabled = mNode.isEnabled();
				if(link.equals(this) && enabled)		//don't worry if this is unchecking
					continue;
				if(!mNode.isUnsupported() &&		//node isn't unsupported
					(mNode.isChecked() || !enabled))	//.. and (is checked .. OR is disabled)
				{
					DebugLog.println("CBDL> ... uncheck ... no need to uncheck");
					return null;
				}
			}
DebugLog.println("CBDL> ... uncheck ... return " + targetNode);


			return targetNode;
		}
		else
		{	//checking
			for(Enumeration e = v.elements(); e.hasMoreElements() != false;)
			{
				link = (CBExclusionLink)e.nextElement();
				CBTreeNode tNode = link.getTargetNode();
				boolean enabled = tNode.isEnabled();
				DebugLog.println("CBDL> checkGroupNode for group "+groupNo+" node: "+tNode+" enabled? "+enabled);
				DebugLog.println("CBDL> pass check 1");
				if(tNode.isUnsupported())
					continue;
				DebugLog.println("CBDL> pass check 2");
				if(tNode.isChecked() || !enabled) //in the end ... something is already checked .. so lets leave it
				{
					DebugLog.println("CBDL> ... check ... return no need to check");

					return null;
				}
			}
			link = (CBExclusionLink)v.elementAt(0);
			DebugLog.println("CBDL> ... check ... return "+link.getTargetNode());

			return link.getTargetNode();
		}
	}

	private String myNodeCanon;
	private String targetNodeCanon;

	public String getMyNodeCanon() { return myNodeCanon; }
	public String getTargetNodeCanon() { return targetNodeCanon; }
}
