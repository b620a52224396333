package com.wm.distman.custominstall;

import com.wm.distman.install.DMButton;
import com.wm.distman.install.DebugLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JTree;

/**
 * Class CBTreeActionListener is the action listener used to process user events
 * such as clicks. For example, if the root node is clicked depending on whether
 * it is checked or not it selects or clear all nodes.
 */
public class CBTreeActionListener implements ActionListener {

    /** the underlying tree */
    protected JTree tree;

    /** whether is an undo button */
    private boolean undo = false;

    /** whether is a redo button */
    private boolean redo = false;

    /** whether a "collapse all" button */
    protected boolean collapseAll = false;

    /** whether to expand all nodes */
    protected boolean expandAll;

    /** whether to select all nodes */
    protected boolean selectAll;

    /** whether to clear all nodes */
    protected boolean clearAll;

    /** the button reference to change the text */
    protected DMButton theButton;

    /** the undo DMButton reference */
    private DMButton undoButton;

    /** the redo DMButton reference */
    private DMButton redoButton;

    /** text to display when using the collapse button to change to */
    protected String expandAllText;

    /** text of the button to change to */
    protected String collapseAllText;

    /** text of the button to change so if root is not clicked */
    protected String selectFirstText;

    /**
     * text of the button to change so if root is clicked depending on
     * configuration turned on or of
     */
    protected String selectNextText;

    /** whether root is clicked */
    protected boolean selectAllPressed;

    /** personaslistener class for DMWarn */
    protected PersonasListener pL;

    /** DiskspaceUtils instance for calculating diskspace info */
    protected DiskspaceUtils dsu;

    /** the blink thread manages blinking nodes */
    private CBTreeBlink blinkThread;

    /** the CBTreeModel for tree events */
    private CBTreeModel model;

    /** the CBTreeNode model for tree events */
    private CBTreeNode root;

    /** utilities for selecting all */
    private TreeUtils tu;

    /** whether to turn off all products when selecting root */
    private boolean turnOffHint;

    /**
     * Creates a CBTreeActionListener that works as a select all or clear all
     * button.
     *
     * @param tree
     *            the CBTree
     * @param selectAll
     *            whether to start with select all functionality on; otherwise
     *            clear all functionality is on
     */
    public CBTreeActionListener(JTree tree, boolean selectAll) {
        // Exactly one of select-all and clear-all starts on, and expand and collapse are off, so
        // this listener only acts on the check state.
        this.tree = tree;
        this.selectAll = selectAll;
        clearAll = !selectAll;
        collapseAll = false;
        expandAll = false;
        tu = new TreeUtils(null);
    }

    /**
     * Creates a CBTreeActionListener with the given undo/redo process.
     * <dl>
     * <dt><b>See Also:</b>
     * <dd>{@link CBTreeModel#undo}
     * <dd>{@link CBTreeModel#redo}
     * </dl>
     *
     * @param tree
     *            the CBTree
     * @param undo
     *            process undo
     * @param redo
     *            process redo
     * @param selectAll
     *            whether to start with select all functionality on
     * @param clearAll
     *            whether to start with clear all functionality on
     * @param collapseAll
     *            whether to start with collapse all functionality on
     * @param expandAll
     *            whether to start with expand all functionality on
     */
    public CBTreeActionListener(JTree tree, boolean undo, boolean redo,
                                boolean selectAll,boolean clearAll,
                                boolean collapseAll, boolean expandAll) {
        // The flags are taken as given; with undo or redo set, the remaining flags are never
        // consulted.
        this.tree = tree;
        this.undo = undo;
        this.redo = redo;
        this.selectAll = selectAll;
        this.collapseAll = collapseAll;
        this.expandAll = expandAll;
        this.clearAll = clearAll;
        tu = new TreeUtils(null);
    }

    /**
     * Sets the DiskspaceUtils instance to recalculate diskspace.
     *
     * @param dsu
     *            the DiskspaceUtils instance
     */
    public void setDiskspaceUtils(DiskspaceUtils dsu) {
        this.dsu = dsu;
    }

    /**
     * Sets the strings tof text which the button changes to when it is clicked.
     * So when you click on something and it works as a collapse all button you
     * can set it to expand all, then when you click on it it as an expand all
     * button you can set it to collapse all. Etc.
     *
     * @param theButton
     *            the button reference to change the text
     * @param expandAllText
     *            the text to display when using the collapse button to change
     *            to
     * @param collapseAllText
     *            the text of the button to change to
     */
    public void setCollapseAllButtonTexts(DMButton theButton,
                                          String expandAllText,
                                          String collapseAllText) {
        // theButton is shared with setSelectAllButtonTexts, so whichever setter runs last decides
        // which button changes its text.
        this.theButton = theButton;
        this.expandAllText = expandAllText;
        this.collapseAllText = collapseAllText;
    }

    /**
     * Sets the strings to text which the button changes to when it is clicked.
     * So when you click on something and it works as a select all button you
     * can set it to clear all, then when you click on it as a clear all
     * button you can set it to select all.
     *
     * @param theButton
     *            the button reference to change the text
     * @param selectFirstText
     *            text of the button to change so if root is not clicked
     * @param selectNextText
     *            text of the button to change so if root is clicked depending
     *            on configuration turned on or of
     */
    public void setSelectAllButtonTexts(DMButton theButton,
                                        String selectFirstText,
                                        String selectNextText) {
        this.theButton = theButton;
        this.selectFirstText = selectFirstText;
        this.selectNextText = selectNextText;
    }

    /**
     * Sets the undo DMButton reference. This is to disable/enable the button in
     * the proper case.
     *
     * @param theButton
     *            the undo DMButton reference
     */
    public void setUndoButton(DMButton theButton) {
        this.undoButton = theButton;
    }

    /**
     * Sets the redo DMButton reference. This is to disable/enable the button in
     * the proper case.
     *
     * @param theButton
     *            the redo DMButton reference
     */
    public void setRedoButton(DMButton theButton) {
        this.redoButton = theButton;
    }

    /**
     * Invoked when an action occurs.
     *
     * @param e
     *            the event
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        ServerLog.println("CBTAL> actionPerformed");

        // The model and root are re-read on every event and kept in fields because
        // updateEverything reads those fields; it must not run before this point.
        model = (CBTreeModel) tree.getModel();
        root = (CBTreeNode) model.getRoot();
        // Partly checked counts as checked, so on a partly selected tree select-all takes the
        // uncheck path below. This is computed once from the state before the click, and every
        // branch reads it.
        boolean checked = (root.isChecked() || root.isPartial());

        // Undo and redo come before every other mode and always return early, so an undo or redo
        // listener never reaches the select, clear, expand or collapse logic.
        if (undo) {
            DebugLog.println("CBTAL> undo button");

            // bail here if we don't have any undo operations left to perform
            if (!model.isUndoable()) {
                // With nothing left to undo, the click changes nothing: no dialog is ended and the
                // buttons keep their state.
                return;
            }

            // end any open dialog of the personas listener
            if (pL != null) {
                pL.endDialog();
            }

            // get the undo set
            HashSet undoState = model.undo();

            // set the check box state
            model.setCheckBoxState(undoState);
            // The saved set is applied first and then kept consistent. addUndo is not called here,
            // so an undo does not push a new undo entry.
            model.maintainCheckboxes();

            // update the undo/redo buttons
            if (undoButton != null) {
                // Both buttons are refreshed because one undo can use up the undo queue and make
                // redo available at the same time.
                undoButton.setEnabled(model.isUndoable());
            }
            if (redoButton != null) {
                redoButton.setEnabled(model.isRedoable());
            }

            // update all nodes now and return
            updateEverything();
            return;
        }

        if (redo) {
            DebugLog.println("CBTAL> redo button");

            // bail here if we don't have any redo operations left to perform
            if (!model.isRedoable()) {
                return;
            }

            // end any open dialog of the personas listener
            if (pL != null) {
                pL.endDialog();
            }

            // get the set
            HashSet redoState = model.redo();

            // set the check box state
            model.setCheckBoxState(redoState);
            model.maintainCheckboxes();

            // update the undo/redo buttons
            if (undoButton != null) {
                undoButton.setEnabled(model.isUndoable());
            }
            if (redoButton != null) {
                redoButton.setEnabled(model.isRedoable());
            }

            // update all nodes now and return
            updateEverything();
            return;
        }

        DebugLog.println("CBTAL> click, root checked: " + checked + ", selectAll: " + selectAll);

        // store the old state of the tree
        HashSet oldState = model.getCheckBoxState();

        if (selectAll) {
            // end any open dialog of the personas listener
            if (pL != null) {
                pL.endDialog();
            } else {
                DebugLog.println("CBTAL> pL is null");
            }

            // modify the state if the off hint is on.
            HashSet changedSet = null;
            if (turnOffHint) {
                // changedSet stays null when the hint is off; selectAllRestore is only called
                // under the same flag, so it never receives the null.
                changedSet = tu.selectAllTurnOff(model);
            }

            // if it is not checked, then we select all nodes
            if (!checked) {

                model.toggleNode(root);

                // add to the undo queue
                addUndo(model, oldState);

                // change text now that the select all button was pressed
                if (!selectAllPressed) {
                    selectAllPressed = true;
                }

                // The mode only switches when a next text was configured. Without one the listener
                // stays in select-all mode, and the next click sees a checked root and takes the
                // uncheck path.
                if (selectNextText != null) {
                    // theButton is set together with selectNextText by setSelectAllButtonTexts.
                    theButton.setText(selectNextText);
                    theButton.repaint();

                    DebugLog.println("CBTAL> CHANGE TO:" + selectNextText);

                    clearAll = true;
                    selectAll = false;
                }

                // update all nodes now
                updateEverything();

                // stop blinking now that we clicked and 
                // changed by clicking
                if (blinkThread != null) {
                    blinkThread.stopAllBlinking();
                }

                // restore the state is off hint is on.
                if (turnOffHint) {
                    // addUndo has already captured the state before this restore, so the changes
                    // undone here are not part of that undo entry.
                    tu.selectAllRestore(model, changedSet);
                }

                // return now that we are done
                return;
            }

            // otherwise we are un-seleclting all now
            // uncheck everything then toggle off the root
            tu.uncheckAllNodes(model);
            model.toggleNode(root);

            // add to the undo queue
            addUndo(model, oldState);

            // stop blinking now that we clicked and 
            // changed by clicking
            if (blinkThread != null) {
                blinkThread.stopAllBlinking();
            }

            // update all nodes now and return
            updateEverything();

            // change text now that the select all button was pressed
            if (selectNextText != null) {
                // A select-all click with a checked root still switches the button to its next
                // text and to clear-all mode.
                theButton.setText(selectNextText);
                theButton.repaint();

                DebugLog.println("CBTAL> CHANGE TO:" + selectNextText);

                clearAll = true;
                selectAll = false;
            }

            // restore the state is off hint is on.
            if (turnOffHint) {
                tu.selectAllRestore(model, changedSet);
            }

            return;
        }
        // case 4: clear all button pressed
        else if (clearAll) {

            // end any open dialog of the personas listener
            if (pL != null) {
                pL.endDialog();
            } else {
                DebugLog.println("CBTAL> pL is null");
            }

            // if root is checked click and deselect it
            if (checked) {

                // toggle off the selected root node and make sure we clear
                // all selections disregarding the min and max selections
                model.toggleNode(root);

                updateEverything();

                // add to the undo queue
                addUndo(model, oldState);

                // change text now that the  select first button was pressed
                DebugLog.println("CBTAL> case 4 set to : " + selectFirstText);

                if (selectFirstText != null) {
                    theButton.setText(selectFirstText);
                    theButton.repaint();

                    clearAll = false;
                    selectAll = true;
                }

                // stop blinking now that we clicked and 
                // changed by clicking
                if (blinkThread != null) {
                    blinkThread.stopAllBlinking();
                }
            } else {
                return;
            }
        }
        // case 5: expand all nodes
        else if (expandAll) {

            DebugLog.println("CBTAL> expandAll");

            // start at the root and expand all the way down
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }

            // change text now that the expand all button was pressed
            if (collapseAllText != null) {
                theButton.setText(collapseAllText);
                theButton.repaint();

                collapseAll = true;
                expandAll = false;
            }
        }
        // case 6: collapse all nodes
        else if (collapseAll) {
            // start from the bottom and collapse all the nodes
            DebugLog.println("CBTAL> collapseAll");
            // Working from the last row up means collapsing row i never shifts the indices of rows
            // 0 to i-1, which are still to be visited.
            for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                tree.collapseRow(i);
            }

            // change text now that the collapse all button was pressed
            if (expandAllText != null) {
                theButton.setText(expandAllText);
                theButton.repaint();

                collapseAll = false;
                expandAll = true;
            }
        }
    }

    /**
     * Sets the PersonasListener reference.
     *
     * @param pL
     *            the PersonasListener to end a dialog
     */
    public void setPersonasListener(PersonasListener pL) {
        DebugLog.println("CBTAL> set PersonasListener to " + pL);
        this.pL = pL;
    }

    /**
     * Returns the PersonasListener reference.
     *
     * @return the PersonasListener for interacting with DMWarn
     */
    public PersonasListener getPersonasListener() {
        return pL;
    }

    /**
     * Sets the blink thread that does the blinking.
     *
     * @param blinkThread
     *            the CBTreeBlink instance that causes nodes to blink
     */
    public void setBlinkThread(CBTreeBlink blinkThread) {
        this.blinkThread = blinkThread;
    }

    /**
     * Gets the blink thread that does the blinking.
     *
     * @return the CBTreeBlink instance that causes nodes to blink
     */
    public CBTreeBlink getBlinkThread() {
        return blinkThread;
    }

    /**
     * Adds an undo state to the queue.
     *
     * @param model
     *            the model for the search
     * @param oldState
     *            Hashset of path strings to return
     */
    private void addUndo(CBTreeModel model, HashSet oldState) {
        // only a changed check box state goes into the undo queue
        if (model.isCheckBoxStateChanged(oldState)) {
            // add to undo queue
            model.addUndoState(model.getCheckBoxState());

            // adjust the buttons to be undo/redo
            if (undoButton != null) {
                undoButton.setEnabled(model.isUndoable());
            }
            if (redoButton != null) {
                redoButton.setEnabled(model.isRedoable());
            }
        }
    }

    /**
     * A convenience method to update all information. Updates all node
     * information and diskspace information.
     */
    private void updateEverything() {

        // update all nodes now
        model.postProcess(root);

        // get the DiskspaceUtils instance from the model
        DiskspaceUtils dsu = model.getDiskspaceUtils();
        if (dsu != null) {
            dsu.updatePanelInfo(null);
        }

        // update the tree
        tree.repaint();
    }

    /**
     * Decides whether to turn off the product hints on select all. If it is
     * true, the when the root node is checked, all first level children and
     * their children will be turned off. So it checks the available nodes all up
     * and includes all packages but then turns off the optional products
     * automatically.
     *
     * @param turnOffHint
     *            whether to turnOff product nodes on select all
     */
    public void setTurnOffHint(boolean turnOffHint) {
        this.turnOffHint = turnOffHint;
    }

    /**
     * Gets the setting for whether to turn off product hints on select all.
     *
     * @return turnOffHint whether to turnOff on select all
     * 
     * @see #setTurnOffHint
     */
    public boolean getTurnOffHint() {
        return turnOffHint;
    }
}
