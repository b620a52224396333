package com.wm.distman.custominstall;

/**
 * Link from a node to one of its alternate targets ("alternateRegexp" /
 * "alternateVersionRegexp": the product may run on target A or on target B).
 * <P>
 * The link itself toggles nothing: CBTreeModel.toggleNode looks at the
 * alternate links of the nodes being checked and, if none of the targets is
 * checked yet, checks the only target or lets the user choose one.
 * It extends CBLink directly so that it is never taken for a dependency,
 * exclusive or sync link.
 */
public class CBAlternateLink extends CBLink
{
	protected boolean checkDependency;	//flag dependency over check/uncheck action
	protected int groupNo;					//group number, -1 = no group
	protected CBTreeNode targetNode;		//the alternate target treenode

	public CBAlternateLink(){}

	/**Public constructor*/
	public CBAlternateLink(CBTreeNode myNode, boolean checkDependency, int groupNo, CBTreeNode targetNode)
	{
		super(myNode);
		this.checkDependency = checkDependency;
		this.groupNo = groupNo;
		this.targetNode = targetNode;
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

	/**@return true if the link applies when its node is checked*/
	public boolean isCheckDependency()
	{
		return checkDependency;
	}

	/**@return the group number*/
	public int getGroupNo()
	{
		return groupNo;
	}

	/**Alternate targets are chosen by CBTreeModel.toggleNode, nothing to do here.*/
	public void checkNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode)
	{
	}

	/**Unchecking a node does not uncheck its alternate targets.*/
	public void uncheckNode(CBTreeModel model, CBTreeNode rootNode, CBTreeNode toggleNode)
	{
	}
}
