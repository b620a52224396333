/*
 * Builds and shows a modal dialog that lists the known personas as a checkbox tree and applies the
 * user's choice to the main component tree. Each `updateDialog` call empties and rebuilds the
 * dialog, and `buildPersonasTree` rebuilds the model from the `PersonasHelper`. That helper must
 * be set with `setPersonasHelper` first, or nothing is shown. `buildPersonasTree` fills
 * `personasTree`, `personasHash` and `numPersonas`; the inner `EventListener` reads them when a
 * button is pressed. Select/clear-all only toggle nodes. OK activates the personas linked to
 * checked nodes and, if the main tree's checkbox state moved, updates undo/redo; it needs the main
 * tree from `setTree` and that tree's `ComponentSelectTreeModel`.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;

/**
 * Shows the Personas dialog and applies the selected personas to the
 * component tree.
 */
public class PersonasListener implements ActionListener {

    protected IInstallerAccess installerAccess;
    protected PersonasHelper pH;
    protected JTree tree;
    protected JDialog personasDialog;
    protected JTree personasTree;
    protected PersonasModel personasModel;
    /**
     * Maps each persona tree node to a string naming one or more personas. It starts empty so it
     * is never null, and `buildPersonasTree` replaces it with the model's map.
     */
    protected Hashtable personasHash;
    protected InstallerProductProps ipp;
    protected DMButton allButton;
    protected DMButton clearButton;
    protected DMButton okButton;
    protected DMButton cancelButton;
    /**
     * Set only when the model reports at least one persona. It decides whether the list scrolls
     * and how tall the dialog is.
     */
    protected int numPersonas;

    /**
     * Looked up by the keys "undoButton" and "redoButton" after OK changes the main tree; either
     * entry may be absent.
     */
    private java.util.Hashtable compInfoHash;

    /**
     * Constructor.
     */
    public PersonasListener(IInstallerAccess installerAccess, Hashtable compInfoHash) {
        this.installerAccess = installerAccess;
        this.ipp = installerAccess.getInstallerProductProps();
        this.compInfoHash = compInfoHash;
        personasHash = new Hashtable();
    }

    /**
     * Hides instead of disposing, so the same `JDialog` is reused by the next `updateDialog`,
     * which empties its content pane before rebuilding.
     */
    public void endDialog() {
        if (personasDialog != null) {
            personasDialog.setVisible(false);
        }
    }

    public void setPersonasHelper(PersonasHelper pH) {
        this.pH = pH;
    }

    /**
     * show the dialog, creating it if needed
     */
    public void actionPerformed(ActionEvent evt) {
        // Passes true, so the first click creates the dialog and later clicks rebuild and reshow
        // it.
        updateDialog(true);
    }

    /**
     * update dialog, only if it already exists
     *
     * <p>ALWAYS requires PersonasHelper
     */
    public void updateDialog() {
        DebugLog.println("PL> updateDialog (FALSE)");
        // With false, a dialog that was never created stays uncreated; only an existing one is
        // rebuilt and shown again.
        updateDialog(false);
    }

    public void updateDialog(boolean createIfNotExist) {
        DebugLog.println("PL> updateDialog:" + createIfNotExist);

        // Without a helper no model can be built, so the call returns before touching any UI.
        if (pH == null) {
            DebugLog.println("PL> PersonasHelper is null?");
            return;
        }

        // get frame
        Frame tempFrame[] = Frame.getFrames();
        // The owner is the first frame from `Frame.getFrames`; with no frames it stays null, the
        // dialog has no owner and is not centered.
        Frame topFrame = null;
        if (tempFrame != null) {
            if (tempFrame.length > 0) {
                topFrame = tempFrame[0];
            }
        }

        if (personasDialog != null) {

            // remove everything, it is rebuilt below
            personasDialog.getContentPane().removeAll();

        } else { // personasDialog == null

            // A missing dialog is created only on request; the third constructor argument true
            // makes it modal.
            if (createIfNotExist == false) {
                return; // nothing to do
            }
            personasDialog = new JDialog(
                topFrame, ServerSideUtils.defaultTitle(), true);
        }
		
        Container frameContainer = personasDialog.getContentPane();
		
        // set listener
        EventListener eventListener = new EventListener();
        // A new listener is made on each rebuild and serves both the window events and every
        // button added below.
        personasDialog.addWindowListener(eventListener);

        // build container
        GridBagLayout gBL = new GridBagLayout();
        GridBagConstraints gBC = new GridBagConstraints();
        frameContainer.setLayout(gBL);

        // Update Personas Dialog should show Select All and Clear All buttons
        DMPanel selectClearPanel = new DMPanel();
        GridBagLayout gBL2 = new GridBagLayout();
        selectClearPanel.setLayout(gBL2);

        // Row 0 of the dialog holds the select/clear icon panel, spanning the full width and
        // indented 24 px.
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0D;
        gBC.weighty = 0.0D;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.insets = new Insets(4, 24, 0, 0); // 24:indent
        gBL.setConstraints(selectClearPanel, gBC);
        frameContainer.add(selectClearPanel);

        GridBagConstraints gBC2 = new GridBagConstraints();
        gBC2.anchor = GridBagConstraints.NORTHWEST;
        gBC2.fill = GridBagConstraints.NONE;
        gBC2.gridx = 0;
        gBC2.gridy = 0;
        gBC2.gridwidth = 1;
        gBC2.gridheight = 1;
        gBC2.weightx = 0; // don't expand
        gBC2.weighty = 0; // don't expand
        gBC2.insets = new Insets(0,0,0,2); // gap 2px

        ImageIcon saImg = ServerSideUtils.fetchIcon("select_all_16.png");
        allButton = new DMButton(saImg);
        allButton.setFocusPainted(false);
        allButton.setBorder(BorderFactory.createEmptyBorder());
        allButton.setContentAreaFilled(false);
        allButton.setToolTipText(DistManUtils.msg(
            installerAccess.getResourceBundle(),
            "ComponentSelectWizardPanel.selectAllButton"));
        allButton.addActionListener(eventListener);
        gBL2.setConstraints(allButton, gBC2);
        selectClearPanel.add(allButton);

        // The clear button goes in column 1 with `REMAINDER` and weight 1, so it takes the spare
        // width and both icons stay packed at the left.
        gBC2.fill = GridBagConstraints.NONE;
        gBC2.gridwidth = GridBagConstraints.REMAINDER;
        gBC2.weightx = 1.0D;
        gBC2.gridx++; 
        gBC2.insets = new Insets(0,2,0,2);

        ImageIcon claImg = ServerSideUtils.fetchIcon("deselect_all_16.png");
        clearButton = new DMButton(claImg);
        clearButton.setFocusPainted(false);
        clearButton.setBorder(BorderFactory.createEmptyBorder());
        clearButton.setContentAreaFilled(false);
        clearButton.setToolTipText(DistManUtils.msg(
            installerAccess.getResourceBundle(),
            "ComponentSelectWizardPanel.clearAllButton"));
        clearButton.addActionListener(eventListener);
        gBL2.setConstraints(clearButton, gBC2);
        selectClearPanel.add(clearButton);

        // Row 1 holds the persona list; weighty 1 makes it the only row that grows when the dialog
        // is resized taller.
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.BOTH;
        gBC.gridx = 0;
        gBC.gridy++; // NEXT
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;
        gBC.weightx = 1.0D;
        gBC.weighty = 1.0D;
        gBC.insets = new Insets(6, 6, 6, 6);

        // build personas list, if any
        buildPersonasTree();
        // A null tree means the model had no personas, so a message label takes the list's place.
        if (personasTree == null) {
            String emptyMessage = DistManUtils.msg(
                installerAccess.getResourceBundle(), "Personas.noPersonas");
            DMLabel emptyLabel = new DMLabel(emptyMessage);
            gBL.setConstraints(emptyLabel, gBC);
            frameContainer.add(emptyLabel);
        } else {
            // Up to 10 personas are added directly; from 11 on the tree is wrapped in a scroll
            // pane.
            if (numPersonas > 10) {
                JScrollPane scrollPane = new JScrollPane(personasTree);
                gBL.setConstraints(scrollPane, gBC);
                frameContainer.add(scrollPane);
            } else {
                gBL.setConstraints(personasTree, gBC);
                frameContainer.add(personasTree);
            }
        }

        // Row 2 holds the warning text; weighty drops back to 0 so it keeps its natural height.
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weighty = 0.0D;
        gBC.gridx = 0;
        gBC.gridy++; // next
        DMLabel warnText = new DMLabel(DistManUtils.msg(
            installerAccess.getResourceBundle(),
            "Personas.noUpdateWarning"));
        gBL.setConstraints(warnText, gBC);
        frameContainer.add(warnText);

        JSeparator sep = new JSeparator();
        gBC.gridy++; // next
        gBC.weightx = 0.0D;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        // Row 3 is the separator; the smaller bottom inset leaves room above the button row.
        gBC.insets = new Insets(6, 6, 3, 6); // bot gap for buttons
        gBL.setConstraints(sep, gBC);
        frameContainer.add(sep);

        // set up done, display buttons
        gBC.anchor = GridBagConstraints.NORTHEAST;
        // Row 4: OK is anchored right in column 0 and Cancel left in column 1, both with weight 1,
        // so the pair meets near the center.
        gBC.fill = GridBagConstraints.NONE;
        gBC.gridx = 0;
        gBC.gridy++; // NEXT
        gBC.gridwidth = 1;
        gBC.gridheight = 1;
        gBC.weightx = 1.0D;
        gBC.weighty = 0.0D;
        gBC.insets = new Insets(6, 2, 6, 2); // <- 6:top,bot 2:gap

        // set OK button
        okButton = new DMButton(
            DistManUtils.msg(
            installerAccess.getResourceBundle(),
            "CustomInstallMessages.ok")); 
        okButton.addActionListener(eventListener);
        gBL.setConstraints(okButton, gBC);
        frameContainer.add(okButton);

        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridx++; // same row
        gBC.weightx = 1.0D;

        // set CANCEL button
        cancelButton = new DMButton(
            DistManUtils.msg(
            installerAccess.getResourceBundle(),
            "CustomInstallMessages.cancel")); 
        cancelButton.addActionListener(eventListener);
        gBL.setConstraints(cancelButton, gBC);
        frameContainer.add(cancelButton);

        // After layout the dialog is centered on the owner frame. Its size is 480 wide and 160 +
        // 15 × `numPersonas` high; for example, 4 personas give 220 px and 20 give 460 px.
        frameContainer.validate();
        if (topFrame != null) {
            personasDialog.setLocationRelativeTo(topFrame);
        }

        // adjust to a reasonable size, and let it grow and scroll
        personasDialog.setSize(480, 160 + (15 * numPersonas));
		
        // debug: label and dump the component tree
        {
            // Labels and dumps the dialog's component hierarchy through the debug utilities.
            DistManGUIUtils.labelComponentTree(personasDialog, null);
            DistManGUIUtils.debugComponentTree(personasDialog);
        }

        // Because the dialog is modal, this call blocks until `endDialog` hides it or the user
        // closes the window.
        personasDialog.show();

    }

    public void setTree(JTree tree) {
        this.tree = tree;
    }

    /**
     * build Personas Tree from the personas known to the PersonasHelper
     */
    protected void buildPersonasTree() {

        // The root only contains persona nodes; it is hidden below by `setRootVisible(false)`.
        CBTreeNode defaultRootNode = new CBTreeNode("node 1", "enabled,onlyContainer");

        this.personasModel = new PersonasModel(installerAccess, defaultRootNode, pH);
        // Returning with a null tree is the signal that `updateDialog` and `EventListener` both
        // check for the no-personas case.
        if (this.personasModel.getNumPersonas() == 0) {
            // no personas
            this.personasTree = null;
            return;
        }
        this.numPersonas = this.personasModel.getNumPersonas();
        DebugLog.println("PL> " + this.numPersonas + " personas");

        // Each node-to-persona entry is written to the debug log.
        this.personasHash = this.personasModel.getPersonasHash();
        DebugLog.println("PL> personasHash: ");
        Enumeration e = this.personasHash.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            DebugLog.println("PL> "+key+" : "+ this.personasHash.get(key));
        }
        (this.personasTree = new JTree(this.personasModel)).setEditable(false);
        // A toggle count of 0 stops mouse clicks from expanding or collapsing nodes, so the tree
        // stays as `expandTreeRows` left it.
        this.personasTree.setToggleClickCount(0);
        this.personasTree.setRootVisible(false);
        this.personasTree.setShowsRootHandles(true);

        DebugLog.println("PL> add cell renderer");
        CBTreeCellRenderer r = new CBTreeCellRenderer();
        // set the dialog color
        Color c = installerAccess.getPanel().getBackground();
        r.setDefaultBackgroundColor(c);
        this.personasTree.setCellRenderer(r);
        this.personasTree.setBackground(c);

        // set listener
        DebugLog.println("PL> add mouse listener");
        // Clicks on nodes are handled by `PersonasTreeMouseListener`.
        this.personasTree.addMouseListener(new PersonasTreeMouseListener());
		
        // expand all rows
        expandTreeRows(this.personasTree);
    }

    /**
     * expands all rows of the tree, repeating until no new rows appear.
     */
    protected void expandTreeRows(JTree tree) {

        // Expanding a row inserts its children as new rows and shifts later rows, so one pass can
        // miss nodes; passes repeat until the row count stops changing. Example: 3 top rows with 2
        // children each gives counts 3, then 9, then 9 again, so it stops after the third pass. An
        // empty tree stops after one pass.
        int lastRowCount = 0;
        int rowCount = 0;
        do {
            lastRowCount = rowCount;
            rowCount = tree.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                tree.expandRow(i);
            }
        } while (lastRowCount != rowCount);
    }

    /**
     * This listener listens to the select/clear all and ok/cancel buttons
     */
    protected class EventListener implements ActionListener, WindowListener {
        
        public void actionPerformed(ActionEvent evt) {
            
            DebugLog.println("PL> click button .. " + evt.getSource());

            // With no persona tree only OK and Cancel do anything, and both just close the dialog.
            if (personasTree == null) {
                if (evt.getSource() == cancelButton ||
                    evt.getSource() == okButton) {
                    endDialog();
                }
                return;
            }
            
            CBTreeNode root = (CBTreeNode)personasTree.getModel().getRoot();
            boolean personaChanged = false;

            // Select-all checks every non-root node; `personaChanged` is set only if at least one
            // node actually flipped.
            if (evt.getSource() == allButton) {
                for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
                    CBTreeNode cNode = (CBTreeNode)e.nextElement();
                    
                    // skip root
                    if (cNode.equals(root)) {
                        continue;
                    }
                    
                    // in case it's already checked, shortcut
                    if (cNode.isChecked()) {
                        continue;
                    }
                    cNode.setChecked(true);
                    personaChanged = true;
                }
            }
            // Clear-all is the mirror case and likewise flags a change only when some node was
            // checked before.
            if (evt.getSource() == clearButton) {
                for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
                    CBTreeNode cNode = (CBTreeNode)e.nextElement();
                    
                    // skip root
                    if (cNode.equals(root)) {
                        continue;
                    }
                    
                    // in case it's already unchecked, shortcut
                    if (!cNode.isChecked()) {
                        continue;
                    }
                    cNode.setChecked(false);
                    personaChanged = true;
                }
            }
            
            // for persona ok
            if (evt.getSource() == okButton) {
                
                // before updating persona states, need to remember if
                // anything in model changes
                ComponentSelectTreeModel theModel = (ComponentSelectTreeModel)tree.getModel();
                // Snapshot of the main tree's checkbox state before any persona is applied;
                // `isCheckBoxStateChanged` compares against it afterwards.
                HashSet oldState = theModel.getCheckBoxState();

                // Depth-first over all nodes except the root. Only checked nodes cause calls;
                // unchecked nodes never deactivate a persona.
                for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
                    CBTreeNode cNode = (CBTreeNode)e.nextElement();
    
                    // skip root
                    if (cNode.equals(root)) {
                        continue;
                    }
    
                    DebugLog.println("PL> check node " + cNode);

                    // a node may be linked to several personas
                    String personas[] = DistManUtils.scalarToArray(
                        (String)(personasHash.get(cNode)));
                    // if checked, activate each linked persona
                    for (int i=0; i<personas.length; i++) {
                        // The node's string from `personasHash` is split by `scalarToArray` into
                        // persona names. Each name is passed to `checkPersona(name, true)` when
                        // the node is checked.
                        String persona = personas[i];
                        
                        if (cNode.isChecked()) {
                            DebugLog.println("PL> node " + cNode + " is checked"
                                + " so activate persona " + persona);
                            pH.checkPersona(persona, true);
                            personaChanged = true;
                        }
                    }
                } // end loop

                // in case Personas list changed model, reflect this to
                // real tree (buttons)
                if (theModel.isCheckBoxStateChanged(oldState)) {

                    // for undo, need to push previous state to our stack
                    theModel.addUndoState(theModel.getCheckBoxState());
                    // Runs only when activation changed the main tree. The current state is passed
                    // to `addUndoState`, and the undo and redo buttons, if present in
                    // `compInfoHash`, are enabled to match the model.
                    DMButton undoButton = (DMButton)(compInfoHash.get("undoButton"));
                    if (undoButton != null) {
                        undoButton.setEnabled(theModel.isUndoable());
                    }

                    DMButton redoButton = (DMButton)(compInfoHash.get("redoButton"));
                    if (redoButton != null) {
                        redoButton.setEnabled(theModel.isRedoable());
                    }
                }
            }

            // Both trees are repainted whenever a node flipped or a persona was activated, so
            // checkbox changes become visible.
            if (personaChanged) {

                // need to repaint
                DebugLog.println("PL> repaint tree");
                tree.repaint();

			    // in case!
                personasTree.repaint();
            }

            // Cancel calls no `PersonasHelper` method, so the main tree keeps its state; OK closes
            // only after applying.
            if (evt.getSource() == cancelButton ||
                evt.getSource() == okButton) {
                endDialog();
            }
        }

        public void windowOpened(WindowEvent event) { }
        public void windowActivated(WindowEvent event) { }
        public void windowDeactivated(WindowEvent event) { }
        public void windowIconified(WindowEvent event) { }
        public void windowDeiconified(WindowEvent event) { }
        public void windowClosed(WindowEvent event) { }
        /**
         * Closing from the title bar falls back to the `JDialog` default of hiding the window,
         * which applies nothing.
         */
        public void windowClosing(WindowEvent event) {
        }
    }

}
