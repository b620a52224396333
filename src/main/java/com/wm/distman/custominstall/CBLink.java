package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

import java.util.Enumeration;
import java.util.Vector;

/**Abstract class for linking a source node to a target node.*/
public abstract class CBLink
{
	protected boolean mark;		/*set once the link has been processed*/

	protected CBTreeNode myNode;

	protected Vector checkVector;
	protected Vector uncheckVector;

	protected boolean greatestNode;		//Linked node is the greatest node (at the start of the exclusive vector)

	public CBLink(){}

	public CBLink(CBTreeNode myNode)
	{
		this.myNode = myNode;
		mark = false;
		greatestNode = false;
		checkVector = new Vector();			//nodes toggled by this link
		uncheckVector = new Vector();
	}

	public abstract void checkNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode);
	public abstract void uncheckNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode);

	public void toggleLink(CBLink link, boolean check)
	{
		toggleNode(link.getMyNode(), check);
	}

	public void toggleNode(CBTreeNode node, boolean check, boolean ignoreDefaultOff)
	{
		toggleNode(node, check);
	}

	public void toggleNode(CBTreeNode node, boolean check)
	{
		DebugLog.println("CBL> toggleNode: "+node+" to "+check);
		if(node.isUnsupported())
			return;
		if(check)
		{
			if(node.isChecked() || node.isPartial())
				return;
			node.setChecked(true);		//node not unsupported
			checkVector.add(node);		//add it to the check vector
			node.setMark(true);
		}
		else
		{	//uncheck
			if(!node.isChecked() && !node.isPartial())
				return;
			node.setChecked(false);
			uncheckVector.add(node);
			node.setMark(true);
		}
	}

	public boolean getMark()
	{
		return mark;
	}
	public void setMark(boolean mark)
	{
		this.mark = mark;
	}

	public CBTreeNode getMyNode()
	{
		return myNode;
	}
	public void setMyNode(CBTreeNode myNode)
	{
		this.myNode = myNode;
	}

	public void setGreatest(boolean greatestNode)
	{
		this.greatestNode = greatestNode;
	}
	public boolean getGreatest()
	{
		return greatestNode;
	}

	public boolean isGreatest()
	{
		return greatestNode;
	}

	public void clearCheckVector()
	{
		checkVector.clear();
	}
	public void clearUncheckVector()
	{
		uncheckVector.clear();
	}
	public boolean checkVectorIsEmpty()
	{
		return checkVector.isEmpty();
	}
	public boolean uncheckVectorItems()
	{
		return uncheckVector.isEmpty();
	}
	public Enumeration getCheckElements()
	{
		return checkVector.elements();
	}
	public Enumeration getUncheckElements()
	{
		return uncheckVector.elements();
	}
}
