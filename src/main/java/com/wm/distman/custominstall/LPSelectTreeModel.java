/*
 * Checkbox tree model for language-pack selection that adds partial and force-only states to
 * CBTreeModel. descendantStatus counts a node's descendants and returns {counted, enabled,
 * checked, forced}. It leaves out the node itself, unsupported nodes and pure containers.
 * adjustCheckBox turns counts laid out this way into the node's checked, partial and forceOnly
 * flags and stores the counts on the node. The toggle overrides refuse unsupported and force-mode
 * nodes before passing the work to the base class.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Comparator;
import java.util.Enumeration;

public class LPSelectTreeModel extends CBTreeModel {
	protected IInstallerAccess installerAccess;
	protected InstallerProductProps ipp;
	
	public LPSelectTreeModel(IInstallerAccess installerAccess, LPSelectTreeNode root) {
		super(root, installerAccess);
		
		this.installerAccess = installerAccess;
		this.ipp = installerAccess.getInstallerProductProps();
	}
	
	@Override
	protected void adjustCheckBox(CBTreeNode cbnode, int [] childrenStatus, boolean check) {
		LPSelectTreeNode node = (LPSelectTreeNode)cbnode;
		node.setPartial(false);
		node.setForceOnly(false);
		
		if (childrenStatus[0] == 0) {
			node.setChecked(check);
		} else if (childrenStatus[2] == 0) {
			node.setChecked(false);
		} else if (childrenStatus[2] == childrenStatus[0]) {
			node.setChecked(true);
			if (childrenStatus[2] == childrenStatus[3]) {
				node.setForceOnly(true);
			}
		} else if (childrenStatus[2] == childrenStatus[3]) {
			node.setPartial(true);
			node.setForceOnly(true);
		} else {
			node.setPartial(true);
		}
		
		node.setNumLeafNodes(childrenStatus[0]);
		node.setNumEnabledLeafNodes(childrenStatus[1]);
		node.setNumCheckedLeafNodes(childrenStatus[2]);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int[] descendantStatus(CBTreeNode node) {
		int nodeCount = 0;
		int enabledCount = 0;
		int checkedCount = 0;
		int forceEnableCount = 0;
		Enumeration e = node.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			LPSelectTreeNode cNode = (LPSelectTreeNode) e.nextElement();
			if (!cNode.equals(node) && !cNode.isUnsupported() && !cNode.isOnlyContainer()) {
				if (cNode.isForceMode() || cNode.isForceOnly()) {
					forceEnableCount++;
				}
			
				if (cNode.isEnabled()) {
					enabledCount++;
				}
			
				// A member of an exclusive group counts as checked by its group's state relative
				// to node, not by its own flag.
				if (cNode.isInExclusiveGroup()) {
					if (cNode.isExclusiveGroupChecked(false, node)) {
						checkedCount++;
					}
				} else if (cNode.isChecked() || cNode.isPartial()) {
					checkedCount++;
				}
				nodeCount++;
			}
		}
		return new int[] { nodeCount, enabledCount, checkedCount, forceEnableCount };
	}
	
	@Override
	public Comparator nodeComparator() {
		return new LPSelectTreeComparator(installerAccess);
	}

	@Override
	public void toggleNode(CBTreeNode cbtNode, boolean init) {
		LPSelectTreeNode tNode = (LPSelectTreeNode)cbtNode;
		
		if (tNode.isUnsupported()) {
			return;
		}

		if (init) {
			clearCBMarks(true, true);
		}

		if (tNode.getMark()) {
			return;
		}

		boolean checked = (tNode.isChecked() || tNode.isPartial()) && !tNode.isForceOnly();

		if (tNode.isIndependent()) {
			tNode.setChecked(!checked);
			return;
		}

		toggleNode(tNode, tNode.depthFirstEnumeration(), !checked);
	}
	
	@Override
	public void toggleNode(CBTreeNode tNode) {
		// Force-mode nodes cannot be toggled through this entry point or the three-argument one
		// below.
		if (((LPSelectTreeNode)tNode).isForceMode()) {
			return;
		}
		super.toggleNode(tNode);
	}
	
	public void toggleNode(CBTreeNode rNode, CBTreeNode tNode, boolean check) {
		if (((LPSelectTreeNode)tNode).isForceMode()) {
			return;
		}
		super.toggleNode(rNode, tNode, check, rNode);
	}
}
