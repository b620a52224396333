/*
 * Temporarily clears the defaultOff and noDirectSelect flags on named nodes of a component
 * selection tree and later sets them again, and clears checked and partial marks on every node.
 * The turn-off pass records each flag it clears in a HashSet. The restore pass sets a flag again
 * only when its key is in that set, so callers must keep the returned set and pass it back.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.util.Enumeration;
import java.util.HashSet;

/** Tree model operations on component selection trees. */
public class TreeUtils extends GenericServerSide {

    public TreeUtils(IInstallerAccess installerAccess) {
	super(installerAccess);
    }

    /** Temporarily override the selectAll setting, preserving configuration
     * data in the form of a HashSet */
    public HashSet selectAllTurnOff(CBTreeModel cbtm) {
	return selectAllChange(cbtm, null, false);
    }

    /** Restore the tree state saved by selectAllTurnOff */
    public void selectAllRestore(CBTreeModel cbtm, HashSet changedSet) {
	selectAllChange(cbtm, changedSet, true);
    }

    /** implement the selectAllTurnOff/Restore functionality.
     * The restore argument distinguishes the two */
    private HashSet selectAllChange(CBTreeModel cbTreeModel,
				    HashSet changedSet,
				    boolean restore) {
	// A null set on restore becomes empty, so nothing is restored.
	if (changedSet == null) changedSet = new HashSet();
	ComponentSelectTreeNode cNode;
	ComponentSelectTreeModel cbtm = null;

	if (cbTreeModel instanceof ComponentSelectTreeModel) {
	    cbtm = (ComponentSelectTreeModel)cbTreeModel;
	}

	// Trees that are not a ComponentSelectTreeModel are left untouched, and the set is returned as
	// it was.
	if (cbtm == null) return changedSet;

	ComponentSelectTreeNode rootNode =
	    (ComponentSelectTreeNode)cbtm.getRoot();
	Enumeration e = rootNode.depthFirstEnumeration();
	while (e.hasMoreElements()) {
	    cNode = (ComponentSelectTreeNode)e.nextElement();
	    String canonName = cNode.getCanonName();
	    // Nodes without a canonical name, such as groups, are skipped. Nodes sharing a canonical
	    // name share the same keys.
	    if (canonName == null) continue;
	    StringBuffer oneBuf = new StringBuffer();
	    // The "1" and "2" prefixes keep the two flags apart within one set, one key per flag per
	    // canonical name.
	    oneBuf.append("1").append(canonName);
	    StringBuffer twoBuf = new StringBuffer();
	    twoBuf.append("2").append(canonName);
	    if (!restore) {
		if (cNode.isDefaultOff()) {
		    ServerLog.println("selectAllChange: turn off isDefaultOff for " + cNode.toString());
		    cNode.setDefaultOff(false);
		    changedSet.add(oneBuf.toString());
		}
		if (cNode.getNoDirectSelect()) {
		    ServerLog.println("selectAllChange: turn off noDirectSelect for " + cNode.toString());
		    cNode.setNoDirectSelect(false);
		    changedSet.add(twoBuf.toString());
		}
	    } else {
		if (changedSet.contains(oneBuf.toString())) {
		    ServerLog.println("selectAllChange: restore isDefaultOff for " + cNode.toString());
		    cNode.setDefaultOff(true);
		}
		if (changedSet.contains(twoBuf.toString())) {
		    ServerLog.println("selectAllChange: restore noDirectSelect for " + cNode.toString());
		    cNode.setNoDirectSelect(true);
		}
	    }
	}
	return changedSet;
    }

    /**
     * Walks every node, root included, and clears both marks; this works on any CBTreeModel.
     */
    public void uncheckAllNodes(CBTreeModel cbtm) {
	CBTreeNode rootNode = (CBTreeNode)cbtm.getRoot();
	Enumeration e = rootNode.depthFirstEnumeration();
	while (e.hasMoreElements()) {
	    CBTreeNode cNode = (CBTreeNode)e.nextElement();
	    cNode.setPartial(false);
	    cNode.setChecked(false);
	}
    }
}
