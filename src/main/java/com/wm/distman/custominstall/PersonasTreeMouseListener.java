package com.wm.distman.custominstall;

/**
 * Listen for mouse events on the PersonasTree; clicks on disabled nodes
 * are ignored.
 */
public class PersonasTreeMouseListener extends CBTreeMouseListener {
    protected boolean clickNode(CBTreeNode node) {
        if (!node.isEnabled()) {
            return false;
        }
        return true;
    }
}
