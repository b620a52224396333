/*
 * Handles a select-all or unselect-all command by toggling the root node of the tree's
 * LPSelectTreeModel and repainting the tree.
 */
package com.wm.distman.custominstall;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTree;

/**
 * This class listens to the command to select/unselect all nodes in the tree.
 */
public class LPSelectTreeActionListener implements ActionListener {
    protected JTree tree;
    protected boolean selectAll;

    /**
     * Creates a new instance of LPSelectTreeActionListener
     */
    public LPSelectTreeActionListener(JTree tree, boolean selectAll) {
        this.tree = tree;
        this.selectAll = selectAll;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LPSelectTreeModel model = (LPSelectTreeModel) tree.getModel();
        LPSelectTreeNode root = (LPSelectTreeNode) model.getRoot();
        // The root counts as selected when it is checked or partial, unless it is force-only.
        boolean checked = (root.isChecked() || root.isPartial()) && (!root.isForceOnly());

        if (selectAll) {
            if (!checked) {
                model.toggleNode(root);
                tree.repaint();
            } else {
                // A root that is already checked or partial is toggled twice, so the final toggle
                // starts from whatever state the first one leaves.
                model.toggleNode(root);
                tree.repaint();
                model.toggleNode(root);
                tree.repaint();
            }
        } else {
            // Unselecting an unselected root does nothing.
            if (!checked)
                return;
            model.toggleNode(root);
            tree.repaint();
        }
    }
}
