/*
 * Runs the product-selection step of the installer and uninstaller. It builds a checkbox tree
 * model of the products that can be installed or removed, shows it in a Swing tree or a console
 * pager, and turns the user's or a script's picks into stored choices. installExecuteInit builds a
 * model for each install directory or reuses a cached one. installExecute applies scripted,
 * auto-upgrade or image auto-select picks and shows the panel, and installOkToContinue checks the
 * result (partial configuration, disk space, JVM paths, Java level in an image) before moving on.
 * A SelectPanelsChoicesManager holds the script product list that setSilentTreeValues and
 * buildLatestSilentHash match against the tree.
 */
package com.wm.distman.custominstall;

import ch.enterag.utils.zip.FileEntry;

import com.wm.distman.install.Cleanup;
import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.InstallImageWriter;
import com.wm.distman.install.InstallSetEnv;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.SilentInstallManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;

/**
 * This defines the CustomInstall feature which allows the choosing of
 * various add-on components.  It uses the ComponentSelectTreeModel
 * Swing Tree Model.
 * 
 */

public class ComponentSelectWizardPanel extends SelectionPanel {

  /**
   * Set once setImageAutoSelectValues has run, so later passes through installExecute do not apply
   * the image auto-selection again. It is static, so all instances share it, and every constructor
   * call resets it to false.
   */
  private static boolean isInitialized = false;
  
  protected InstallerProductProps ipp;
  
  protected JTable uninstallProductTable;
  protected ComponentSelectTreeModel treeModel;

  /**
   * Maps an install directory string to the tree model built for it. Going back to a directory
   * used earlier then restores that directory's selections instead of building a new tree. It is
   * created lazily in installExecuteInit, and rebuildProductsTree removes the current directory's
   * entry.
   */
  protected Hashtable installDirHash = null;
  /**
   * Compared with the current install directory in installExecuteInit to decide whether the cached
   * model for that directory must be looked up.
   */
  protected String lastInstallDir = null;

  protected JTree compTree;
  /**
   * Keeps the mouse listener from being added twice to the same JTree. setupGUI resets it because
   * it creates a new JTree each time.
   */
  protected boolean mouseListenersAdded;
  protected ComponentSelectMouseListener mouseListener;
  protected DMLabel description;
  protected DMLabel description2;
  protected DMLabel description3;
  protected DMButton roleButton;
  protected PersonasHelper pH;
  protected PersonasListener personasListener;
  protected CBTreeActionListener expandListener;
  protected CBTreeActionListener collapseListener;
  protected CBTreeActionListener undoListener;
  protected CBTreeActionListener redoListener;
  private DMButton redoButton;
  private DMButton undoButton;
  private SelectPanelsChoicesManager spcm;
  /**
   * Grid row where the split pane goes. addDescriptionPersonas sets it to 4 in the installer and 2
   * in the uninstaller, plus 1 when the local-select checkbox takes a row of its own.
   */
  protected int splitGridY;
  
  /**
   * Set by checkDevelopmentVersions when the client is behind a development server on its first or
   * second version number. While it is true, installOkToContinue shows an error and refuses to
   * move forward.
   */
  private boolean clientServerMismatch = false;
  private String clientVersion = null;
  private String serverVersion = null;
  private JCheckBox localProductsOverridenCB;
  /**
   * Indicates whether the warning about overriding local products was already shown
   */
  private boolean isLocalProductsOverridenMessageShown;
  /**
   * The product props in effect the first time the local-products checkbox is used. They are
   * restored when the box is cleared again.
   */
  private InstallerProductProps savedProductProps;
  /**
   * Standard constructor for installer GUI object.
   */
  public ComponentSelectWizardPanel() {
     // Resetting the shared static flag lets a newly created panel run image auto-selection again,
     // even if an earlier instance already did.
     isInitialized = false;
  } 
  
  public boolean isConsoleEnabled() {
    return true;
  }
 
 public boolean isSilentEnabled() {
   return true;
 }

 /**
  * Creates the choices manager on first use and, only in that case, refreshes its product list
  * from the stored choices before reading it. An existing manager returns its current list without
  * a refresh.
  */
 public String[] getSilentInstallProducts() {
   if (spcm != null) {
     return spcm.getSilentInstallProducts();
   } else {
     spcm = new SelectPanelsChoicesManager(installerAccess,false);
     spcm.updateSilentInstallProducts();
     return spcm.getSilentInstallProducts();
   }
 }
 
 /**
  * Stores the given list in the choices manager. If the manager has to be created here, it is not
  * refreshed first, so the list passed in is the one later read back.
  */
 public void setSilentInstallProducts(String[] installProducts) {
   if (spcm == null) {
     spcm = new SelectPanelsChoicesManager(installerAccess,false);
   }
   spcm.setSilentInstallProducts(installProducts);
 }

 /**
  * Returns false only when the archiving feature is on and this is a revert install. Otherwise it
  * rebuilds the mouse listener's version hashes, if the GUI has already made the listener, and
  * lets the panel show.
  */
 public boolean isInstallPanelEnabled() {
   if (FeatureEnabledChecker.isFeatureEnabled(installerAccess,"archiving")) {
     if (installerAccess.isRevertInstall()) {
       DebugLog.println("CSWP> return false");
       return false;
     }
   }
   if (mouseListener != null) {
      mouseListener.buildVersionHashes();
   }
   DebugLog.println("CSWP> entering isInstallPanelEnabled ()");
   return true;
 }
  
 /**
  * Determine if this panel is needed for the uninstaller and initialize
  * things if it is.
  * 
  * @return shouldShow - boolean true if this should be displayed
  *	and init() is ok, false otherwise.
  */
  public boolean uninstallInit() {
    // On the first call there is no model yet, so one is built that keeps local products
    // (skipLocal false), and the disk-space helper is attached to it. Later calls reuse the model
    // and only reapply outside hints.
    if (treeModel == null) {
      makeModel(false);
      addDiskspaceUtils();
    } else {
      // The starting selection is recorded once per model as the base undo state, so undo can
      // always go back to it.
      if (!treeModel.hasBaseUndoState()) {
        treeModel.addUndoState(treeModel.getCheckBoxState());
      }
      // The dependency hint is reapplied when the GUI has not been built yet or a hint is present.
      // An undo step is added only if the checkbox set actually changed, so no empty undo steps
      // are recorded.
      if (!guiCreated || getDependencyHint() != null) {
        HashSet oldState = treeModel.getCheckBoxState();
        DebugLog.println("CSWP> uninstallInit: readUserChoices");
        treeModel.readUserChoices((Vector)getDependencyHint());
        DebugLog.println("CSWP> uninstallInit: maintainCheckboxes");
        treeModel.maintainCheckboxes();
        if (treeModel.isCheckBoxStateChanged(oldState)) {
          treeModel.addUndoState(treeModel.getCheckBoxState());
        }
      }
    }
    // In a silent uninstall the script's product list is applied to the tree here, because no user
    // will click through it.
    if (installerAccess.isSilentInstall()) {
      setSilentTreeValues();
    }
    if (compTree != null) {
      compTree.repaint();
    }
    if (mouseListener != null) {
      mouseListener.updateComponentInfo(null);
    }
    return true;  
  }
  
  /**
   * Store the dependency hint as an install var.
   * 
   */
  protected void setDependencyHint(Object hint) {
    try {
      // Stored under the same install var key that getDependencyHint reads. installExecute clears
      // it to null after use, so a hint affects only one pass.
      installerAccess.setInstallVar("com.wm.distman.custominstall.dependencyHint",hint);
    } catch (IllegalAccessException iae) {
      DebugLog.debug(19,"CSWP> setDependencyHint() failed with IllegalAccessException");
    }
  }
  
  /**
   * Get a vector of strings specifying valid product selections for 
   * this product based on a choice made elsewhere.
   * 
   * @return hint - Object vector of strings for the valid names, 
   * 		or scalar 
   *            String for just one
   */  
  protected Object getDependencyHint() {
    try {
      // If the var cannot be read, null is returned, and callers treat null as "no hint".
      return installerAccess.getInstallVar("com.wm.distman.custominstall.dependencyHint");
    } catch (IllegalAccessException iae) {
      DebugLog.debug(19,"CSWP> setDependencyHint() failed with IllegalAccessException");
    }
    return null;
  }
  
  /**
   * This method sets up the panel before install.  It is called when we 
   * move forward to this panel or when the installDir is changed.
   * 
   * @return shouldShow - boolean true if this panel should be displayed.
   */ 
  public boolean installExecuteInit() {
    
    // The directory cache is created lazily, so the first call on any path sets it up.
    if (installDirHash == null) {
      DebugLog.println("CSWP> installDirHash is null, make a new one, this:"+this.hashCode());
      installDirHash = new Hashtable();
    }
    // When the directory has changed, the model cached for the new directory replaces the current
    // one. If no directory is set, the current model is kept, and a new one is built only when
    // there is no model at all.
    if ((lastInstallDir == null) || (!lastInstallDir.equals(installerAccess.getInstallDir()))) {
      //install dir changed
      if (installerAccess.getInstallDir() != null) {
        //has been set, look for a model
        treeModel = (ComponentSelectTreeModel)installDirHash.get(installerAccess.getInstallDir());
      }
      if (treeModel == null) {
        //no model for this installdir...
        DebugLog.println("CSWP> treeModel is NULL, make a new one");
        // In GUI mode, the wait cursor is shown and Next and Previous are disabled on the event
        // thread while the model is built on this thread. invokeAndWait makes sure those changes
        // are in place before the build starts. Interrupts and exceptions are ignored, so the
        // build goes ahead anyway.
        if (!consoleInstall) {
          try {
            EventQueue.invokeAndWait(new Runnable() { 
            public void run() {
              topPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              nextButton.setEnabled(false);
              prevButton.setEnabled(false);
            }
          });
        } catch (InterruptedException | InvocationTargetException e) {}
        // When local selection is allowed and the checkbox is ticked, the new model leaves out
        // local products. A rebuild after a directory change therefore keeps the checkbox's
        // effect.
        boolean overrideLocal = false;
        if (isAllowLocalSelect() && localProductsOverridenCB != null) {
          overrideLocal = localProductsOverridenCB.isSelected();
        }
        makeModel(overrideLocal);
        addDiskspaceUtils();
        // Navigation is enabled again only after the build, so the user cannot leave the panel
        // while the model is missing.
        try {
          EventQueue.invokeAndWait(new Runnable() {
            public void run() {
              topPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              nextButton.setEnabled(true);
              prevButton.setEnabled(true);
            }
          });
        } catch (InterruptedException | InvocationTargetException e) {}
        } else {
          boolean overrideLocal = false;
          if (isAllowLocalSelect() && localProductsOverridenCB != null) {
            overrideLocal = localProductsOverridenCB.isSelected();
          }
          makeModel(overrideLocal);
          addDiskspaceUtils();
        }
      } 
      // Every new or cached model gets its starting selection recorded once as the base undo
      // state.
      if (!treeModel.hasBaseUndoState()) {
        //always store base state
        treeModel.addUndoState(treeModel.getCheckBoxState());
      }
      // A hint from an earlier choice is applied to the model. maintainNodes then brings the rest
      // of the tree in line with it, and an undo step is added only when the checkbox set changed
      // from the snapshot taken before.
      if (getDependencyHint() != null) {
        //set it up according what the user has already chosen
        HashSet oldState = treeModel.getCheckBoxState();
        DebugLog.println("CSWP> Dependency HINT is TRUE!");
        treeModel.readUserChoices((Vector)getDependencyHint());
        treeModel.maintainNodes();
        if (treeModel.isCheckBoxStateChanged(oldState)) {
          treeModel.addUndoState(treeModel.getCheckBoxState());
        }
      }
      // The buttons follow the undo and redo history of the model that is now current.
      if (undoButton != null) {
        undoButton.setEnabled(treeModel.isUndoable());
      }
      if (redoButton != null) {      
        redoButton.setEnabled(treeModel.isRedoable());
      }
      // The model is cached under its directory, so going back to the same directory later
      // restores these selections.
      if (installerAccess.getInstallDir() != null) {
        DebugLog.println("CSWP> store model for install dir "+installerAccess.getInstallDir());
        installDirHash.put(installerAccess.getInstallDir(),treeModel);
      }
      if (compTree != null) {
        compTree.repaint();
      }
      if (mouseListener != null) {
        mouseListener.updateComponentInfo(null);
      }
    }
    // The tree's model is set on every call, even when the directory did not change. In GUI mode
    // this needs compTree, so setupGUI must have run first.
    if (!consoleInstall) {
      try {
        EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            compTree.setModel(treeModel);
          } 
        });
      } catch (InterruptedException | InvocationTargetException e) {}
    }
    return true;
  }

  /**
   * Constructs the tree model from the info supplied
   */
  protected void makeModel(boolean skipLocal) {
    DebugLog.println("CSWP> New & improved model");
    ComponentSelectTreeBuilder cstb = new ComponentSelectTreeBuilder(installerAccess);
    treeModel = cstb.buildTree(skipLocal);
  }
  
  /**
   * Prepare the JPanel for the GUI installation session.
   * 
   * 
   * @return result - boolean indicating success or failure
   */

  public boolean setupGUI() {
    // Builds every component of the panel. In GUI mode it must run before installExecute, because
    // compTree, splitPane and mouseListener are created here.
    DebugLog.println("CSWP> enter setupGUI ()");
    
    // Shared lookup of panel parts by name, such as "compTree" and "personasListener". It is
    // handed to the disk-space helper, the mouse listener and the personas listener so they can
    // find one another.
    compInfoHash = new Hashtable();
    
    
    addDiskspaceUtils();	
    
    dsu.setCompInfoHash(compInfoHash);
  
    topPanel.removeAll();
    ipp  = installerAccess.getInstallerProductProps();
    /* Add text descriptions */
    topPanel.setLayout(gBL);
    installerAccess.getResourceBundle();
    gBC.gridx = 0;
    gBC.gridy = 0;
    gBC.gridwidth = GridBagConstraints.REMAINDER;
    gBC.anchor = GridBagConstraints.NORTH;
    gBC.fill = GridBagConstraints.HORIZONTAL;
    gBC.weightx = 1.0;
    gBC.insets = new Insets(6,6,6,6);  /* top left bottom right */
    // Adds the header without a personas button and without revalidating, since the panel is still
    // being built. It also sets splitGridY, which is used further down.
    addDescriptionPersonas(false, false);
    
    /* Component selection JTree */     
    String dummyNodeName = DistManUtils.msg(installerAccess.getResourceBundle(),"ProductSelectWizardPanel.webMethodsIntegrationPlatform");
    // A temporary model with one root node lets the JTree be built before installExecuteInit or
    // uninstallSetupGUI supplies the real model. The root is hidden below.
    ComponentSelectTreeNode dummyNode = 
      new ComponentSelectTreeNode(installerAccess, null, dummyNodeName, null);
    dummyNode.setEnabled(true);
    compTree = new JTree(new ComponentSelectTreeModel(installerAccess,dummyNode));
    if (personasListener != null) {
      personasListener.setTree(compTree);
    }
    mouseListenersAdded = false;
    compTree.setEditable(false);  // do all editing explicitly
    compTree.setToggleClickCount(0);  // mouse clicks do other stuff, not just toggle the subtree
    compTree.setRootVisible(false);
    compTree.setShowsRootHandles(true);
    compInfoHash.put("compTree",compTree);
    // A daemon thread, so it does not keep the JVM running at exit. The same thread is passed to
    // the mouse listener and to the select-all and clear-all listeners.
    CBTreeBlink blinkThread = new CBTreeBlink(compTree,infoText);
    blinkThread.setDaemon(true);
    blinkThread.start();
    mouseListener = buildMouseListener(installerAccess, compInfoHash, blinkThread, dsu);
    compTree.setCellRenderer(new CBTreeCellRenderer());
    JScrollPane scrollPane = new JScrollPane(compTree);
    scrollPane.setMinimumSize(new Dimension(0,0));
    
    // The checkbox for leaving out local products appears only in script installs that
    // isAllowLocalSelect accepts. Every toggle rebuilds the tree through switchOnOffLocalProducts.
    if (isAllowLocalSelect()) {
      localProductsOverridenCB = new JCheckBox(msg("ComponentSelectWizardPanel.allowLocalSelectCheckBox"));
      localProductsOverridenCB.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          JCheckBox comp = ((JCheckBox)e.getSource());
          // The warning appears only the first time the box is ticked. Later toggles rebuild the
          // tree silently.
          if (comp.isSelected() && !isLocalProductsOverridenMessageShown) {
            //Show warning message only once
            InstallerDialog.warningMessage(msg("ComponentSelectWizardPanel.allowLocalSelectWarning"));
            isLocalProductsOverridenMessageShown = true;
          } 
          switchOnOffLocalProducts(comp.isSelected());
        }
      });
      // The checkbox takes the row below the header. That extra row is why addDescriptionPersonas
      // adds one to splitGridY.
      gBC.gridx = 0;
      gBC.gridy++;
      gBC.gridwidth = 2;
      gBC.anchor = GridBagConstraints.NORTHWEST;
      gBC.fill = GridBagConstraints.HORIZONTAL;
      gBC.weightx = 0.0;
      gBC.weighty = 0.0;
      gBC.insets = new Insets(0,4,4,0);  /* top left bottom right */
      gBL.setConstraints(localProductsOverridenCB,gBC);
      topPanel.add(localProductsOverridenCB);
    }

    /* The rest of the window buttons */
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    ImageIcon eaImg = ServerSideUtils.fetchIcon("expand_all_16.png");
    DMButton expandAllButton = new DMButton(eaImg);
    expandAllButton.setFocusPainted(false);  //encapsulate image look
    expandAllButton.setBorder(BorderFactory.createEmptyBorder());
    expandAllButton.setContentAreaFilled(false);
    expandAllButton.setToolTipText(msg("ComponentSelectWizardPanel.expandAllButton"));
    // The expand listener and the collapse listener differ only in which of the last two
    // constructor flags is set.
    expandListener = new CBTreeActionListener(compTree,false,false,false,false,false,true); 
    if (personasListener != null) {
      expandListener.setPersonasListener(personasListener);
    }
    expandListener.setCollapseAllButtonTexts(expandAllButton,msg("ComponentSelectWizardPanel.collapseAllButton"),null);
    expandAllButton.addActionListener(expandListener);
    buttonPanel.add(expandAllButton);
    gBC.gridx++;
    ImageIcon caImg = ServerSideUtils.fetchIcon("collapse_all_16.png");
    DMButton collapseAllButton = new DMButton(caImg);
    collapseAllButton.setFocusPainted(false);  //encapsulate image look
    collapseAllButton.setBorder(BorderFactory.createEmptyBorder());
    collapseAllButton.setContentAreaFilled(false);
    collapseAllButton.setToolTipText(msg("ComponentSelectWizardPanel.collapseAllButton"));
    collapseListener = new CBTreeActionListener(compTree,false,false,false,false,true,false); 
    if (personasListener != null) {
      collapseListener.setPersonasListener(personasListener);
    }
    collapseListener.setCollapseAllButtonTexts(collapseAllButton,null,msg("ComponentSelectWizardPanel.collapseAllButton"));
    collapseAllButton.addActionListener(collapseListener);
    buttonPanel.add(collapseAllButton);
    
    // Both listeners get the blink thread so they can work with the same highlighting as the mouse
    // listener.
    addSelectAllButton(compTree);
    selectAllListener.setBlinkThread(blinkThread);

    addclearAllButton(compTree);
    clearAllListener.setBlinkThread(blinkThread);

    /* Draw it all to the screen */
    addButtonPanel();
    addDescriptiveText(gBC2, gBL2);
    
    /* Add the textarea for size labels */
    
    addAllSizeLabels(gBC2, gBL2, compInfoPanel, compInfoHash);
    /* The split pane between JTree and compInfoPanel */
    compInfoPanel.setMinimumSize(new Dimension(0,0));
    // A resize weight of 0.5 splits extra width equally between the tree and the info panel.
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, compInfoPanel);
    splitPane.setResizeWeight(0.5);
    // Besides returning the warning text, this call sets clientServerMismatch, which
    // installOkToContinue checks.
    String mismatchTxt = checkDevelopmentVersions();
    //add the jsplit pane to the panel itself
    gBC.gridx = 0;
    gBC.gridy = splitGridY;
    gBC.gridwidth = GridBagConstraints.REMAINDER;
    // A gridheight of 0 equals GridBagConstraints.REMAINDER. With no mismatch label, the split
    // pane fills the remaining rows. With a label, the pane takes one row and the label below
    // takes REMAINDER.
    gBC.gridheight = mismatchTxt != null?1:0;
    gBC.anchor = GridBagConstraints.NORTH;
    gBC.fill = GridBagConstraints.BOTH;
    gBC.weightx = 1.0;
    gBC.weighty = 1.0;
    gBC.insets = new Insets(0,0,0,0);  /* top left bottom right */
    gBL.setConstraints(splitPane,gBC);
    topPanel.add(splitPane);
    if (mismatchTxt != null) {
      DebugLog.println("CSWP> add mismatchLabel with txt: "+mismatchTxt);
      DMLabel mismatchLabel = new DMLabel(mismatchTxt);
      mismatchLabel.setForeground(Color.RED);
      gBC.gridx = 0;
      gBC.gridy++;
      gBC.gridwidth = GridBagConstraints.REMAINDER;
      gBC.gridheight = GridBagConstraints.REMAINDER;
      gBC.anchor = GridBagConstraints.NORTHWEST;
      gBC.fill = GridBagConstraints.HORIZONTAL;
      gBC.weightx = 0.0;
      gBC.weighty = 0.0;
      gBC.insets = new Insets(0,0,0,0);  /* top left bottom right */
      gBL.setConstraints(mismatchLabel,gBC);
      topPanel.add(mismatchLabel);
    }
    return true;
  }

  private boolean isAllowLocalSelect() {
    // True only for script installs in the installer, with the scriptAllowLocalSelect feature on,
    // when no image is being written and installation has not started.
    return installerAccess.isFeatureEnabled("scriptAllowLocalSelect") &&
            installerAccess.isInstaller() && installerAccess.isScriptInstall() &&
            !installerAccess.isWriteImageScriptInstall() && !installerAccess.isInstalling();
  }

 /**
   * Prepare the JPanel for the GUI installation session.
   * 
   * 
   * @return result - boolean indicating success or failure
   */ 
   public boolean installSetupGUI() {
   return setupGUI();
   }

 /**  
 * Perform and dialog interaction with the user for installation.
 * 
 * @return boolean - true if the installation can continue, false otherwise
 */

  public boolean installExecute() {
    DebugLog.println("CSWP> installExecute");
    // The props are fetched again because the local-products checkbox or an earlier panel may have
    // replaced them.
    ipp  = installerAccess.getInstallerProductProps();

    /* Set the split pane divider location */
    if (!consoleInstall) {
      try {
        EventQueue.invokeAndWait(new Runnable() {
                 public void run() {
                    // The resource value is parsed as a proportional divider position between 0.0
                    // and 1.0. A value that does not parse makes the runnable throw. invokeAndWait
                    // wraps that in InvocationTargetException, which is ignored, so the divider
                    // stays where it was.
                    double testDouble = new Double(msg("ComponentSelectWizardPanel.splitPaneDividerLocation")).doubleValue();
                    DebugLog.println("CSWP> invokeAndWait testDouble =="+testDouble);
                   splitPane.setDividerLocation(new Double(msg("ComponentSelectWizardPanel.splitPaneDividerLocation")).doubleValue());
                 }
        });
      } catch (InterruptedException | InvocationTargetException e) {}
    }
  
    //reset tree here
    installExecuteInit();

      // Returns true when the autoUpgrade switch was honoured. In that case the scripted values
      // below are not applied, except in a full image install.
      boolean autoUpgrade = setAutoUpgradeProducts();

      ServerLog.println("CSWP> autoUpgrade? ",Boolean.toString(autoUpgrade),
                        " isScriptedInstall (true)? ",
                        Boolean.toString(installerAccess.isScriptedInstall(true)),
                        " isEditScriptInstall? ",
                        Boolean.toString(installerAccess.isEditScriptInstall()),
                        " isWriteImageScriptInstall? ",
                        Boolean.toString(installerAccess.isFeatureEnabled("imageScript") &&
                                         installerAccess.isWriteImageScriptInstall()));
      // Image auto-selection applies only to interactive installs that read from an image with the
      // imageAutoSelect feature on.
      if (installerAccess.isInteractiveInstall() && installerAccess.isImageReaderInstall() &&
          installerAccess.isFeatureEnabled("imageAutoSelect")) {
        setImageAutoSelectValues();
      }
    // Because && binds tighter than ||, this reads as (not autoUpgrade and (scripted, edit-script
    // or write-image-script)) or full-image install. A full-image install therefore applies script
    // values even after an auto-upgrade.
    if (!autoUpgrade &&
        (installerAccess.isScriptedInstall(true) ||
         installerAccess.isEditScriptInstall() ||
         ((installerAccess.isFeatureEnabled("imageScript") && installerAccess.isWriteImageScriptInstall()))
        ) || 
        (installerAccess.isFeatureEnabled("fullImageInstall") && 
            installerAccess.isFullImageInstall())
        ){
        ServerLog.println("CSWP> installInit: set scripted values");
        // An outstanding dependency hint takes priority over script values. In a full-image
        // install, the script list is first replaced with every remote product, so all of them get
        // checked.
        if (getDependencyHint() == null) {
           ServerLog.println("CSWP> setSilentTreeValues");
           if (installerAccess.isFeatureEnabled("fullImageInstall") && installerAccess.isFullImageInstall()) {
             setSilentInstallProducts(ipp.getRemoteProducts());
           }
           setSilentTreeValues();
        } else {
           ServerLog.println("CSWP> skip setSilentTreeValues because dependencyHint is set");
        }
    }
    //install
    setDependencyHint(null);
    
    // A new personas helper is built for the current model, because the model can differ for each
    // install directory.
    pH = new PersonasHelper(installerAccess,treeModel);  
    if (personasListener != null) {
      personasListener.setTree(compTree);
      personasListener.setPersonasHelper(pH);
    }
    if (!consoleInstall) {
      try {
                EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                          // The header is rebuilt now that a personas helper exists, so the
                          // personas button can appear. Revalidation is needed here because the
                          // panel is already showing.
                          addDescriptionPersonas(true, true);
                          mouseListener.updateComponentInfo(null);
                        }
                });
             } catch (InterruptedException | InvocationTargetException e) {}
    }
    // In an interactive console install the personas page comes first and the product pager
    // second. Going back from either returns false so the wizard stays put. Going back from the
    // pager also calls the handleConsoleGoBack hook.
    if (consoleInstall && installerAccess.isInteractiveInstall()) {
      if (pH == null) {
        pH = new PersonasHelper(installerAccess,treeModel); 
      }
      DebugLog.println("CSWP> personas console");
      PersonasConsole pCons = new PersonasConsole(installerAccess,pH,treeModel,10);
      boolean forward = pCons.display();
      if (!forward) {
        return false;
      }
      DebugLog.println("CSWP> product selection console");
      ComponentSelectTreeConsole cons = getComponentSelectTreeConsole(installerAccess,treeModel,10);
      cons.setDiskspaceUtils(dsu);
      String mismatchTxt = checkDevelopmentVersions();
      if (mismatchTxt != null) {
        System.out.println();
        System.out.println(mismatchTxt);
        System.out.println();
      }
      forward = cons.display();
      if (!forward) {
    	handleConsoleGoBack();
        return false;
      }
    }
    if (!installerAccess.isInteractiveInstall()) {
      //check if we're connected to a dev only server
      checkDevelopmentVersions();
    }
    if (!consoleInstall) {
      try {
        EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            // The listeners are added once per JTree, however many times the user goes back to
            // this panel.
            if (!mouseListenersAdded) {
              DebugLog.println("CSWP> add mouseListeners to compTree: "+compTree.hashCode());
                compTree.addMouseListener(mouseListener);
              compTree.addMouseMotionListener(mouseListener);
              mouseListenersAdded = true;
            }
            compTree.revalidate();
            compTree.repaint();
            nextButton.requestFocusInWindow();
          }
        });
      } catch (InterruptedException | InvocationTargetException e) {}
    }
    return true;
  }


  /**
   * Do something after panel data is collected to make sure it is 
   * all ok.  This is called whenever the next or previous buttons 
   * are pushed.
   *  
   * 
   * @return boolean - true if the "next" button can be pressed,
   * false otherwise
   * 
   */              
  public boolean installOkToContinue() {
    // With the dumpProductTree switch, the tree is dumped and the process exits with status 0
    // before any checks run.
    List dumpProductTreeList = installerAccess.getCommandLineMultiSwitch("dumpProductTree");
    if (dumpProductTreeList != null) {
      ServerSideUtils.dumpProductTree(installerAccess,dumpProductTreeList,treeModel);
      Cleanup.exit(0);
    }

    if (clientServerMismatch) {
      InstallerDialog.errorMessage(msg("ComponentSelectWizardPanel.clientServerMismatch",clientVersion,serverVersion));
      return false;
    }
    DebugLog.println("CSWP> installOkToContinue");
    ipp  = installerAccess.getInstallerProductProps();
    String[] products = ipp.getLocalProducts();
    //Check if any already installed products are partially configured
    //and throw an error

    if (!installerAccess.isEditScriptInstall() && products != null && !installerAccess.isImageWriterInstall()){
      for (int i=0;i<products.length;i++) {
         ServerLog.println("CSWP> partial config check product ",products[i]);
         if ("true".equals(ipp.getProp(products[i],"sagPartialConfig"))) {
           System.out.println("CSWP> sagPartialConfigError for "+products[i]);
           InstallerDialog.errorMessage(msg("ComponentSelectWizardPanel.sagPartialConfigError",installerAccess.getInstallDir()));
           return false;
         }
      }
    }
    // A null model means installExecute has not finished yet, so moving forward is refused.
    if (treeModel == null) {/*we haven't run*/
       ServerLog.println("CSWP> installExecute has not finished yet so"+
       "(treeModel is null) ignore request to more to the next panel");
      return false;/*not ready to move ahead... too early*/
    }
    // Choices are stored before the disk-space work, so the stored selection matches what is
    // measured.
    storeChoices();

    DebugLog.println("CSWP> installOkToContinue done");
    if (personasListener != null) {
      personasListener.endDialog();
    }
    addDiskspaceUtils();
    try {
   
      long diskSpaceNeeded;
      if( null != installerAccess.getInstallVar("com.wm.distman.custominstall.productTotalSize")) {
        //This var was already set so we should use it
         diskSpaceNeeded = Long.parseLong((String)installerAccess.getInstallVar("com.wm.distman.custominstall.productTotalSize")); 
      } else {
        // When no cached total exists, the size of the checked tree is computed from the root and
        // stored as a decimal string for later calls.
        diskSpaceNeeded = dsu.calculateTotalSize((ComponentSelectTreeNode)(treeModel.getRoot()));
          try { //store the diskSpaceNeeded
            installerAccess.setInstallVar("com.wm.distman.custominstall.productTotalSize",Long.toString(diskSpaceNeeded));
          } catch (IllegalAccessException e) {
            DebugLog.debug(12,"CSWP> unable to store c.w.d.c.totalSizeBytes: "+e.getMessage());
          }
      }
        
      if (installerAccess.isEditScriptInstall() || installerAccess.isRevertInstall()) { 
        //Don't perform disk check in script edit mode or for revert installs
      } else {
        File spaceFile = ServerSideUtils.diskSpaceCheckDir(installerAccess);
        String spaceName = spaceFile.getAbsolutePath();
        long diskSpaceFree = ServerSideUtils.diskSpaceFree(installerAccess,spaceFile);
        // A negative free-space value means the size could not be found, so the comparison is
        // skipped.
        if ((diskSpaceFree < 0)) {
          //no information, we'll have to live with it
        } else {
          DebugLog.println("CSWP> free disk space: " + diskSpaceFree);
          DebugLog.println("CSWP> needed disk space: " + diskSpaceNeeded);    
          boolean skipDiskSpaceCheck = false;
          if (installerAccess.isFeatureEnabled("skipDiskCheck") && installerAccess.getSkipDiskCheck()) {
            skipDiskSpaceCheck = true;
            DebugLog.println("CSWP> skip disk space check");
          }
          // Sizes are shown in MiB by dividing twice by 1024 with whole numbers, so 5368709120
          // bytes needed shows as 5120. In image-writer runs the message also names the image
          // file.
          if ((diskSpaceNeeded > diskSpaceFree) && installerAccess.isFeatureEnabled("guiUtils") && !skipDiskSpaceCheck && !installerAccess.isEditScriptInstall()) {
    	    String msg = null;
    	    if (installerAccess.isImageWriterInstall()) {
    	      InstallImageWriter iiw = installerAccess.getInstallImageWriter();
    	      File imgFile = iiw.getImageFile();
    	      msg = msg("ComponentSelectWizardPanel.diskSpaceImage",imgFile.getAbsolutePath(),Long.toString(diskSpaceNeeded/1024L/1024L),spaceName,Long.toString(diskSpaceFree/1024L/1024L));
    	    } else {	      
    	      msg =  msg("ComponentSelectWizardPanel.diskSpace",Long.toString(diskSpaceNeeded/1024L/1024L),Long.toString(diskSpaceFree/1024L/1024L),spaceName);
    	    }
    	    DistManGUIUtils.displayError(msg);
            return false;
          }
        }
      }
    
      //on Windows, store the space required for the environment
      if (ServerSideUtils.isAnyWindows()){
        // On Windows the environment size is the space needed plus the size of the installed
        // components, counted with the DSU_CF_INSTALLED flag.
        long envSpace = diskSpaceNeeded + dsu.calculateTotalSize((ComponentSelectTreeNode)treeModel.getRoot(),DiskspaceUtils.DSU_CF_INSTALLED);
          DebugLog.debug(15,"CSWP> space required for environment: "+envSpace);
          try {
            installerAccess.setInstallVar("com.wm.distman.custominstall.sizeOfEnvironment",Long.toString(envSpace));
          } catch(IllegalAccessException iae) {
            DebugLog.debug(12,"CSWP> unable to store c.w.d.c.sizeOfEnvironment: "+iae.getMessage());
            }
      }
    
    } catch (IllegalAccessException e) {
      DebugLog.debug(12,"CSWP> unable to store c.w.d.c.diskSpaceNeeded: "+e.getMessage());
    }
    
    ServerLog.println("CSWP> begin JVMSetupUtils");
    JVMSetupUtils jvmsu = new JVMSetupUtils(installerAccess);
    
    try {
      // If the JVM paths cannot be set, a JDK error is shown. In a non-interactive install,
      // displayError ends the process with status 1.
      jvmsu.setJVMPaths();
    } catch (JVMSetupUtilsException jvmsue) {
      displayError("InstallDirWizardPanel.noJDKError",new String[]{installerAccess.getInstallDir()});
      return false;
    }

    // The setenv script is written only when the feature is on, an install directory exists and
    // this is not an edit-script run. A write failure is only logged.
    if (installerAccess.isFeatureEnabled("setEnvScript") && !installerAccess.isNoInstallDir() && !installerAccess.isEditScriptInstall()) {
      InstallSetEnv ise = new InstallSetEnv(installerAccess);
      try {
        ise.writeSetEnv();
      } catch (IOException ioe) {
        ServerLog.warning("CSWP> unable to write out setenv script file: ",ioe.getMessage());
      }
    }
    ServerLog.println("CSWP> end JVMSetupUtils");
    if (installerAccess.isImageReaderInstall()) {
      InstallImageReader installImageReader = installerAccess.getInstallImageReader();
      FileEntry distManEntry = null;
      try {
        // An IOException leaves the entry null, so the Java level checks below still run.
        distManEntry = installImageReader.getImageEntry("DistMan.jar");
      } catch (IOException e) {
        ServerLog.errorln("CSWP> IOException while reading image. Message: ", e.getMessage());
      }
      // The Java level checks run only when the image has no DistMan.jar entry. Remote enabled
      // products are checked first, then local ones.
      if (distManEntry == null) {
        if(!checkSJP(ipp.getEnabledRemoteProducts(), true)) {
          return false;
        }
        if (!checkSJP(ipp.getLocalProducts(), false)) {
          return false;
        }
      }
    }
    // The base byte count from the disk-space helper is recorded as the total required for later
    // steps.
    installerAccess.getInstallerProductProps().setTotalRequiredBytes(dsu.getBaseBytes());

    // Only plain interactive installs get the upgrade warning. Script, edit-script and silent runs
    // return true here.
    if (!installerAccess.isScriptInstall() && !installerAccess.isEditScriptInstall() && !installerAccess.isSilentInstall()) {
      return installOkToContinueUpgradeMessage();
    }
    return true;
  }

  /**
   * Checks each product whose node name is sjp or sjp32 using the version of its first build
   * module. It fails when that version is below 1.8.0.0.0, or exactly 1.8.0.0.49 on AIX or Linux
   * s390x, because (a && b) || c groups that way. The first failing product registers an error,
   * shows it and ends the scan with false. A null list passes.
   */
  private boolean checkSJP(String[] products, boolean remote) {
    if (products == null) {
      return true;
    }
    for (String product : products) {
      if ((ipp.getNodeName(product).equals("sjp")) || ipp.getNodeName(product).equals("sjp32")) {
        String[] buildModules = ipp.buildModules(product, installerAccess.getEncryptionLevel());
        String buildModuleVersion = ipp.buildModuleVersion(buildModules[0]);
        if (buildModuleVersion.equals("1.8.0.0.49") && (DistManUtils.isAIX() || DistManUtils.isLinuxS390X()) || DistManUtils.compareVersions(buildModuleVersion, "1.8.0.0.0") == -1) {
          String[]split = installerAccess.getInstallerVersion(true).split(" ");
          split = split[1].split("\\.");
          String installerVersion = split[0] + "." + split[1];
          if (remote) {
            installerAccess.registerError(new InstallerError("Installer", 0, DistManUtils.msg(installerAccess.getResourceBundle(),"ComponentSelectWizardPanel.oldJavaInImageErrorRemote",ipp.getProductDisplayName(product), buildModuleVersion, installerVersion,getImageVersion())));
            displayError("ComponentSelectWizardPanel.oldJavaInImageErrorRemote",new String[] {ipp.getProductDisplayName(product),buildModuleVersion,installerVersion,getImageVersion()});              
          } else {
            installerAccess.registerError(new InstallerError("Installer", 0, DistManUtils.msg(installerAccess.getResourceBundle(),"ComponentSelectWizardPanel.oldJavaInImageErrorLocal",ipp.getProductDisplayName(product), buildModuleVersion, installerVersion,getImageVersion())));
            displayError("ComponentSelectWizardPanel.oldJavaInImageErrorLocal",new String[] {ipp.getProductDisplayName(product),buildModuleVersion,installerVersion,getImageVersion()});              
          }
          return false;
        }
      }
    }
    return true;
  }

  private String getImageVersion() {
    String imageVersion = "0.0";
    Vector contentsVec = installerAccess.getInstallImageReader().getOrderedContents();
    Enumeration e = contentsVec.elements();
    while (e.hasMoreElements()) {
      String entry = (String) e.nextElement();
      if (entry.startsWith("e2ei,11,WIR_")) {
        String[] split = entry.split(",+");
        if (split.length >= 3) {
          imageVersion = split[2];
          imageVersion = imageVersion.substring(4);
        }
      }
    }
    String[] split = imageVersion.split("\\.");
    return split[0] + "." + split[1];
  }

  /**
   * Builds the message from the resource key, with arguments when given. In GUI mode the message
   * is attached to the panel. Non-interactive installs exit with status 1, so the caller's false
   * return is only reached interactively.
   */
  private void displayError(String key, String[] args) {
    String msg = null;
    if (args == null) { 
       msg = msg(key);
    } else {
       msg = DistManUtils.msg(installerAccess.getResourceBundle(),key, args);
    }
    ServerSideUtils.errorMessage(installerAccess, (consoleInstall)?null:installerAccess.getPanel(), msg);
    if (!installerAccess.isInteractiveInstall() ) {
      //a non-interactive install cannot recover from this error
      Cleanup.exit(1);
    } 
  }
  
  /**
   * Matches chosen products to installed ones by node name, so choosing an older version of an
   * installed product still counts. The names found are only logged, the warning text is generic,
   * and the method always returns true.
   */
  private boolean installOkToContinueUpgradeMessage() {
    boolean result = true;
    Vector<String> productsUserChoices = treeModel.getUserChoices();
    String[] productsInstalled = ipp.getLocalProducts();
    if (productsInstalled == null) {
      return true;
    }
    Vector<String> productsToBeUpdated = new Vector<String>(productsUserChoices.size());
    for(int i=0; i<productsUserChoices.size(); i++) {
      for(int j=0; j<productsInstalled.length; j++) {
        //the user may have selected and older version of a product that he already has
        //so we're comparing by prodName here :
        String tmpUserChoice = ipp.getNodeName(productsUserChoices.get(i));
        String tmpInstalledProduct = ipp.getNodeName(productsInstalled[j]);
        if (tmpUserChoice.equals(tmpInstalledProduct)) {
          // One entry is added per matching installed product, so a node name installed twice
          // shows twice in the log.
          productsToBeUpdated.add(tmpUserChoice);
        }
      }
    }
    if(productsToBeUpdated.size() > 0) {
      //warn the user that he is about to upgrade some products :
      StringBuffer traceMessage = new StringBuffer("CSWP> warn the user that he is about to upgrade the following products :\n");
      for(int i=0; i<productsToBeUpdated.size(); i++) {
        traceMessage.append(productsToBeUpdated.get(i)).append("\n");
      }
      DebugLog.debug(15, traceMessage.toString());
      String warningMessage = msg("ComponentSelectWizardPanel.upgradeWarning");
      DistManGUIUtils.displayWarning(warningMessage);
    }
    return result;
  }
  
  /**
   * Do something before previous panel information is displayed. 
   * This may be used for setting up the panel GUI, for example when 
   * returning from the review panel.
   * 
   * @return boolean - true if the panel is "ok" to display, false otherwise
   * 
   */
  public boolean installOkToPrevious() {
    // Going back closes any personas dialog and invalidates the mouse listener's version hash, so
    // it is rebuilt when the panel is shown again.
    if (personasListener != null) {
      personasListener.endDialog();
    }
    if (mouseListener != null) {
       mouseListener.invalidateBuildVersionHash();
    }
    return true;
  }
 
  public boolean uninstallSetupGUI() {
    // The uninstall path does not go through installExecute, so the model, listeners, divider and
    // info panel are wired here directly. The model built by uninstallInit must already exist.
    boolean setupGUI = setupGUI();
    if (!setupGUI) {
      return false;
    }
    compTree.setModel(treeModel);
    compTree.addMouseListener(mouseListener);
    compTree.addMouseMotionListener(mouseListener);
    splitPane.setDividerLocation(new Double(msg("ComponentSelectWizardPanel.splitPaneDividerLocation")).doubleValue());
    dsu.updatePanelInfo(null);
    mouseListener.updateComponentInfo(null);
    return true;
  }
  
  public boolean 
  uninstallExecute() {
    DebugLog.println("CSWP> ComponentSelectWizardPanel.uninstallExecute");
    
    if (!consoleInstall) {
      try {
        EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            splitPane.setDividerLocation(new Double(msg("ComponentSelectWizardPanel.splitPaneDividerLocation")).doubleValue());
          }
        });
      } catch (InterruptedException | InvocationTargetException e) {}
    }
    ipp  = installerAccess.getInstallerProductProps();
    // A console uninstall that is not silent shows the tree pager, and going back returns false.
    if (consoleInstall && !ServerSideUtils.isSilentInstall()) {
      /* For console, show a tree view of the installed
       * packages, and require the user make a choice to remove components
       */
      ComponentSelectTreeConsole cons = getComponentSelectTreeConsole(installerAccess,treeModel,10);
      cons.setDiskspaceUtils(dsu);
      boolean forward = cons.display();
      if (!forward) {
	    return false;
      }
      
    } else if (ServerSideUtils.isSilentInstall() && isFullSilentUninstall()) {
      /* Silent full uninstall so check every thing */
      ComponentSelectTreeNode node = (ComponentSelectTreeNode)treeModel.getRoot();
      // In a silent full uninstall, every product node in depth-first order that is not checked
      // yet is toggled on. Nodes that are already checked are skipped, so nothing gets unchecked.
      // Branch-only nodes have no canonical name and are skipped.
      Enumeration e = node.depthFirstEnumeration();
      while (e.hasMoreElements()) {
        ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)(e.nextElement());
        if (cNode.getCanonName() == null) {/*branch only node*/ continue; }	
        DebugLog.println("CSWP> Silent uninstall, check on "+cNode);
        if (cNode.isChecked()) { continue; }
        treeModel.toggleNode(cNode);
      }
    }
    return true;        
  }

  public boolean uninstallOkToContinue() {
    // A null model means uninstallExecute has not finished, so moving forward is refused.
    if (treeModel == null) {//We haven't run
      ServerLog.println("CSWP> uninstallExecute has not finished yet (treeModel is null) so ignore request to more to the next panel");
      return false;//not ready to move ahead... too early
    }
    ServerLog.println("CSWP> uninstallOkToContinue");
    storeChoices();
    // The total size is recomputed on every call here, without the caching used in
    // installOkToContinue. The result of storeUserChoices becomes the full-uninstall flag, and
    // failures to store either value are ignored.
    long diskSpaceNeeded = dsu.calculateTotalSize((ComponentSelectTreeNode)(treeModel.getRoot()));
    try {
      installerAccess.setInstallVar("com.wm.distman.custominstall.productTotalSize",Long.toString(diskSpaceNeeded));
    } catch (IllegalAccessException iae) {
    }
    
    try {
      installerAccess.setFullUninstall(treeModel.storeUserChoices());
    } catch (IllegalAccessException iae) {
    }
    
    return true;
  }

  /**
   * Toggle the check state of the given node
   * canonName must be format of id with . as separator, ending with .. for parent
   * @param canonName String with canon name to toggle
   */

  public void toggleNode(String canonName) {
    DebugLog.println("CSWP> toggleNode "+canonName);
    // Each trailing ".." adds one parent level, and each pass removes the final three characters.
    // For example, "a.b.c..." becomes "a.b.c" with level 1, so the parent of node a.b.c is
    // toggled.
    int parentLevel = 0;
    while (canonName.endsWith("..")) {
      canonName = canonName.substring(0,canonName.length()-3);
      parentLevel++;
    }
    ComponentSelectTreeNode node = (ComponentSelectTreeNode)treeModel.getRoot();
    Enumeration e = node.depthFirstEnumeration();
    // Every node whose canonical name matches is toggled, not just the first, after walking up the
    // parent levels.
    while (e.hasMoreElements()) {
      ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)(e.nextElement());
      if (cNode.getCanonName() == null) {continue; }/* Only node */
      if (cNode.getCanonName().equals(canonName)) {
	    if (parentLevel != 0) {
	      while ((parentLevel > 0) && (cNode != null))  {
	    	cNode = (ComponentSelectTreeNode)(cNode.getParent());
	    	parentLevel--;
	      }
	    }
	      DebugLog.println("CSWP> comptest toggleNode "+cNode);
        treeModel.toggleNode(cNode);
       }
    }
  }


  /**
   * Return the entire node state..
   * @return h Hashtable with the entire state.
   * 
   */

  public Hashtable queryTree() {

    // Maps each product's canonical name to a state code: 5 unsupported, 0 enabled and clear, 1
    // enabled and checked or partial, 2 disabled and clear, 3 disabled and checked or partial.
    // Branch-only nodes are left out.
    Hashtable h = new Hashtable();
    ComponentSelectTreeNode node = (ComponentSelectTreeNode)treeModel.getRoot();
    Enumeration e = node.depthFirstEnumeration();
    while (e.hasMoreElements()) {
      ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)(e.nextElement());
      if (cNode.getCanonName() == null) {continue; }/* Only node */
      if (cNode.isUnsupported()) {
        h.put(cNode.getCanonName(),new Integer(5));
      } else if (cNode.isEnabled()) {
        if (!cNode.isChecked() && !cNode.isPartial()) {
          h.put(cNode.getCanonName(),new Integer(0));
        } else {
          h.put(cNode.getCanonName(),new Integer(1));
        }
      } else {//disabled
        if (!cNode.isChecked()  && !cNode.isPartial()) {
          h.put(cNode.getCanonName(),new Integer(2));
        } else {
          h.put(cNode.getCanonName(),new Integer(3));
        }
      }
    }
    return h;
   }

   /**
    * Removes the header components so addDescriptionPersonas can add them again without
    * duplicates.
    */
   protected void clearDescription() {
     if (description != null) {
       DebugLog.println("CSWP> remove description DMLabel");
       topPanel.remove(description);     
     }
     if (roleButton != null) {
       DebugLog.println("CSWP> remove role button");
       topPanel.remove(roleButton);    
     }
     if (description2 != null) {
       DebugLog.println("CSWP> remove description2 DMLabel");
       topPanel.remove(description2);
     }
     if (description3 != null) {
       DebugLog.println("CSWP> remove description3 DMLabel");
       topPanel.remove(description3);
     }
     description = null;
     roleButton = null;
     description2 = null;
     description3 = null;
   }
   protected void addDescriptionPersonas(boolean personasToo, boolean validate) {
     // The row for the split pane is set here, before setupGUI uses it.
     splitGridY = installerAccess.isInstaller()?4:2;
       if (isAllowLocalSelect()) {
         splitGridY++;
       }
     DebugLog.println("CSWP> addDescriptionPersonas ("+personasToo+","+validate+")");
     Vector personasVector = null;
     // The personas button appears only when a helper exists and reports at least one persona.
     // Otherwise personasToo is forced to false.
     if (pH != null) {
       personasVector = pH.getPersonas();
       DebugLog.println("CSWP> "+personasVector.size()+" personas exist");
       if (personasVector.isEmpty()) {
         DebugLog.println("CSWP> personas vector is empty or null no personas");
         personasToo = false;
       }
     } else {
       personasToo = false;
     }
     clearDescription();
     description = new DMLabel();
     
     String descriptionText = null;
     // The text key depends on uninstaller, image writer and personas. In image-writer runs, the
     // image file name is passed into the message.
     if (!installerAccess.isInstaller()) {
       descriptionText = "ProductSelectWizardPanel.uninstallDescriptionText";
     } else if (installerAccess.isImageWriterInstall()) {
       if (personasToo) {
         descriptionText = "ProductSelectWizardPanel.imagePersonasDescriptionText";
       } else {
         descriptionText = "ProductSelectWizardPanel.imageDescriptionText";
       }
     } else if (personasToo) { 
       descriptionText = "ProductSelectWizardPanel.descriptionPersonasText";
     } else {
       descriptionText = "ProductSelectWizardPanel.descriptionText"; 
     }
     if (installerAccess.isImageWriterInstall()) {
       InstallImageWriter iiw = installerAccess.getInstallImageWriter();
       File imgFile = iiw.getImageFile();
       descriptionText = DistManUtils.msg(installerAccess.getResourceBundle(),descriptionText,imgFile.getName());
     } else {
       descriptionText = DistManUtils.msg(installerAccess.getResourceBundle(),descriptionText);
     }
     ServerLog.println("DSWP> set descriptionText to " + descriptionText);
     description.setText(descriptionText);
     gBC.gridx = 0;
     gBC.gridy = 0;
     // Without the personas button the text spans the whole row. With it, the text takes one cell
     // and the button takes the rest.
     gBC.gridwidth = personasToo?1:GridBagConstraints.REMAINDER;
     gBC.gridheight = 1;
     gBC.anchor = GridBagConstraints.WEST;
     gBC.fill = GridBagConstraints.HORIZONTAL;
     gBC.weightx = 1.0;
     gBC.weighty = 0.0;
     // The installer uses no bottom inset because the second description line follows directly
     // below.
     gBC.insets = new Insets(6,6,(installerAccess.isInstaller()?0:6),2);  /* top left bottom right */
     gBL.setConstraints(description,gBC);
     ServerLog.println("CSWP> add description text");
     /*
       ( Component comp, Object constraints, int index)index
       The position in the container's list at which to insert the component; -1 means insert at the end
      */
     topPanel.add(description,gBC,0);
     if (personasToo) {
       roleButton = new DMButton(msg("ProductSelectWizardPanel.PersonasButton"));
       gBC.gridwidth = GridBagConstraints.REMAINDER;
       gBC.fill = GridBagConstraints.NONE;
       gBC.anchor = GridBagConstraints.WEST;
       gBC.weightx = 0.0;
        gBC.insets = new Insets(6,2,0,6);
       gBC.gridx = gBC.gridx + 1;
       ServerLog.println("CSWP> add role button");
       gBL.setConstraints(roleButton,gBC);
       topPanel.add(roleButton,gBC,1);
       // A new personas listener is made every time the button is built. It is handed to each tree
       // listener that exists so they all report to the same listener.
       personasListener = new PersonasListener(installerAccess,compInfoHash);
       compInfoHash.put("personasListener",personasListener);
       if (expandListener != null) {
         expandListener.setPersonasListener(personasListener);
       }
       if (collapseListener != null) {
         collapseListener.setPersonasListener(personasListener);
       }
       if (selectAllListener != null) {
         selectAllListener.setPersonasListener(personasListener);
       }
       if (clearAllListener != null) {
         clearAllListener.setPersonasListener(personasListener);
       }
       if (undoListener != null) {
         undoListener.setPersonasListener(personasListener);
       }
       if (redoListener != null) {
         redoListener.setPersonasListener(personasListener);
       }
       if (pH == null) {
         DebugLog.println("CSWP> pH is null?");
       } else {
         personasListener.setPersonasHelper(pH);
         personasListener.setTree(compTree);
       }
       roleButton.addActionListener(personasListener);
     }
     if (installerAccess.isInstaller()) {
        // The installer adds a second line in the next row with the clearAllToUncheckDeps text.
        String description2Text = msg("ComponentSelectWizardPanel.clearAllToUncheckDepsText");
        description2 = new DMLabel(description2Text);
        gBC.gridx = 0;
        gBC.gridy = gBC.gridy + 1;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;
        gBC.anchor = GridBagConstraints.WEST;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(0,6,6,2);  /* top left bottom right */
        gBL.setConstraints(description2,gBC);
        topPanel.add(description2);
      }
      if (validate) {
        ServerLog.println("CSWP> revalidate2");
        topPanel.revalidate();
      }
      ServerLog.println("CSWP> latest tree now ...");
      DistManGUIUtils.debugComponentTree(topPanel);
    }
  
  
  /**
   * Builds a map from node name to the actual product that a ".latest" entry in the script list
   * resolves to. The candidate pool is local products in the uninstaller and remote products in
   * the installer. Entries that cannot be resolved are collected as missing and reported as an
   * installer error in scripted installer runs.
   */
  protected Hashtable buildLatestSilentHash () {
    ipp  = installerAccess.getInstallerProductProps();
    DebugLog.println("CSWP> buildLatestSilentHash");
    String[] products = null;
    if (!installerAccess.isInstaller()) {
      products = ipp.getLocalProducts();
    } else {
      products = ipp.getRemoteProducts();
    }
    if (products == null) {
      DebugLog.println("CSWP> no products for buildLatestSilentHash");
      return new Hashtable();
    }
    Hashtable versionHash = new Hashtable();
    Hashtable greatestHash = new Hashtable();
    Hashtable latestHash = new Hashtable();
    Vector missingProducts = new Vector();

    // Without a choices manager or a script list, an empty map is returned and nothing is
    // reported.
    if (spcm == null) return latestHash;
    String[] silentProdList = spcm.getSilentInstallProducts();
    if (silentProdList == null) return latestHash;

      Hashtable<String, List<String>> productsHash = new Hashtable<String, List<String>>();
      Hashtable<String,List<String>> productsVersionsHash = new Hashtable<String,List<String>>();
      for (int i = 0; i < products.length; i++) {
         String nodeName = ipp.getNodeName(products[i]);
         String existVersion = (String)versionHash.get(nodeName);
         String newVersion = ipp.productVersionString(products[i], installerAccess.getEncryptionLevel());
         if (existVersion == null || DistManUtils.compareVersions(newVersion,existVersion) == 1) {
            //installed greater than last seen
            greatestHash.put(ipp.getNodeName(products[i]),products[i]);
            versionHash.put(ipp.getNodeName(products[i]),newVersion);
            DebugLog.println("CSWP> store "+products[i]+" as greatest version");
         }

         // The product list and the version list for a node name are filled in step, so index j of
         // one belongs to index j of the other.
         List<String> productsList = productsHash.get(ipp.getNodeName(products[i]));
         if (productsList == null) {
            productsList = new ArrayList<String>();
         }
         productsList.add(products[i]);
         productsHash.put(ipp.getNodeName(products[i]),productsList);
         List<String> productsVersionsList = productsVersionsHash.get(ipp.getNodeName(products[i]));
         if (productsVersionsList == null) {
            productsVersionsList = new ArrayList<String>();
         }
         productsVersionsList.add(newVersion);
         productsVersionsHash.put(ipp.getNodeName(products[i]),productsVersionsList);
      }

      boolean isCombinedScript = false;
      if (installerAccess.isFeatureEnabled("combinedScript")) {
        SilentInstallManager sim = installerAccess.getSilentInstallManager();
        isCombinedScript = sim.getCombinedScript();
        ServerLog.println("CSWP> combined script? ",Boolean.toString(isCombinedScript));
      }
      for (int i = 0; i < silentProdList.length; i++) {
        String silentProd = silentProdList[i];
        String nodeName = ipp.getNodeName(silentProd);
        String build = ipp.subPath(silentProd,2,2);
        // The segment returned by subPath(…,2,2) is treated as the build. Only builds ending in
        // ".latest" or ".LATEST" are resolved by version, and all other entries need an exact name
        // match.
        if (build != null && (build.endsWith(".latest") || build.endsWith(".LATEST"))) {
          List<String> productList = productsHash.get(nodeName);
          List<String> versionList = productsVersionsHash.get(nodeName);
          //find max version
          if (versionList == null) {
               missingProducts.add(silentProd);
          }
          else {
          List<Integer> versionMatches = new ArrayList<Integer>();         
          // The requested version is the text between the last "_" and the last ".". For example,
          // "x_10.5.latest" gives "10.5", which has 2 parts. An empty version takes the first
          // available version. A version starting with "." gives 0 parts, so every candidate ties.
          String buildVer = build.substring(build.lastIndexOf("_")+1,build.lastIndexOf("."));
          int maxVersionNumbers = 0; 
          int maxVersionIndex = 0;
          int j;
          int numCount = buildVer.split("\\.").length;
          if (buildVer.startsWith(".")) {
              numCount = 0;
          } else if (buildVer.equals("") && versionList.size() >0) {
              //version isn't specified, so accept the first
              buildVer = versionList.get(0);
          }
          //find the latest version
            String maxVersion = null;
            String maxProduct = null;
            if (versionList != null) {
            Iterator<String> iterator = versionList.iterator();
            while(iterator.hasNext()) {
              String ver = iterator.next();
              // For each available version, the code finds the largest j up to the requested part
              // count for which the first j parts match, and records 0 if none do.
              for (j = numCount; (j > 0); j--) {
                if (DistManUtils.compareVersions(ver,buildVer,j)==0) {
                  //the same!
                  versionMatches.add(j);
                   if (j > maxVersionNumbers) {
                      maxVersionNumbers = j;
                      maxVersionIndex = versionMatches.size() -1;
                   }
                  break;
                }
              }
              if (j == 0) {
                versionMatches.add(0);                            
              }
            }
            for ( j=0; j<versionMatches.size(); j++) {
               Integer versionNumbers = versionMatches.get(j);
               if(versionNumbers.intValue() == maxVersionNumbers){
                   if (DistManUtils.compareVersions(versionList.get(j),maxVersion) == 1) {
                      //buildVersion greater than one found
                      maxVersion = versionList.get(j);
                      maxProduct = productList.get(j);
                   }
               }
            }
            }
            String greatestProduct = maxProduct;
            String greatestProdBuild = ipp.subPath(greatestProduct,2,2);
            String silentProdPrefix = build.substring(0,build.lastIndexOf("."));

            // The winner is used only if its build segment starts with the entry's build minus
            // ".latest", for example "x_10.5". Otherwise the entry counts as missing unless this
            // is a combined script.
            if (greatestProduct != null && greatestProdBuild.startsWith(silentProdPrefix)) { 
                DebugLog.println("CSWP> replace .latest product "+silentProd+" with " + greatestProduct);
                latestHash.put(nodeName,greatestProduct);
            } else {
                if (!isCombinedScript) {
                  // Only report missing product if not combined script, since combined script
                  // is allowed to contain reference to products not part of image.
                  missingProducts.add(silentProd);                
                }
                DebugLog.println("CSWP> problem, component "+silentProd+" is not available!");
            }
            }
        }
        else {
          boolean found = false;
          // A plain entry is searched for among the pool products first and then among local
          // products. If it is still not found, it counts as missing unless this is a combined
          // script.
          for (int j = 0; j < products.length; j++) {
            if (products[j].equals(silentProd)) {
              found = true;
              DebugLog.println("CSWP> Silent product "+silentProd+" found in remote products.");
            }
          }
          if (!found) {
            ServerLog.println("CSWP> Silent product ",silentProd,
                              "NOT found in remote products.");
            String[] localProducts = ipp.getLocalProducts();
            if (localProducts != null) {
              for (int j = 0; j < localProducts.length; j++) {
                if (localProducts[j].equals(silentProd)) {
                  found = true;
                  DebugLog.print("CSWP> Silent product "+silentProd+" found in local products.");
                }
              }
            }
            if (!found) {
               if (!isCombinedScript) {
                 // Only report missing product if not combined script, since combined script
                 // is allowed to contain reference to products not part of installation dir.
                 missingProducts.add(silentProd);                
               }
            }
          }
        }
      }

      // When a script is read while an image is being written, missing products are only logged
      // and then dropped, so no error follows.
      if (installerAccess.isScriptedInstall(true) && installerAccess.isImageWriterInstall()) {
        //writing out an image while reading a script
        ServerLog.println("CSWP> writing out an image while reading a script, ignore any missing products");
        StringBuffer strProducts = new StringBuffer();
        for (int i = 0; i < missingProducts.size(); i++) {
          ServerLog.println("CSWP> scripted image, ignore missing product ",(String)missingProducts.elementAt(i));
        }
        missingProducts.clear();
      }
      // Missing products are registered as an installer error with names separated by spaces. The
      // message is then shown again with one name per line.
      if (installerAccess.isScriptedInstall(true) && !missingProducts.isEmpty() && installerAccess.isInstaller()) {
  
            String scriptName = "";
            SilentInstallManager sim = installerAccess.getSilentInstallManager();
            if (sim != null) {
                scriptName = sim.getReadFilename();
                if (scriptName == null) {
                    scriptName = "";
                }
            }
            StringBuffer strProducts = new StringBuffer();
            for (int i = 0; i < missingProducts.size(); i++) {
               strProducts.append((String)missingProducts.elementAt(i));
               if (i < missingProducts.size()-1) {
                  strProducts.append(" ");
               }
            }
            installerAccess.registerError(new InstallerError("Installer",
                    0,
                    msg("ComponentSelectWizardPanel.missingProducts",
                    scriptName,
                    strProducts.toString())));

            //do this again with line breaks...
            strProducts = new StringBuffer();
            strProducts.append("\n");
            for (int i = 0; i < missingProducts.size(); i++) {
                strProducts.append((String)missingProducts.elementAt(i));
                if (i < missingProducts.size()-1) {
                    strProducts.append("\n");
                }
            }
            strProducts.append("\n");
            String msg = msg("ComponentSelectWizardPanel.missingProducts",
                                scriptName,
                                strProducts.toString());
            if (!installerAccess.isConsoleInstall()) {
                Hashtable<String, Object> settings = new Hashtable<String, Object>(); //hash with settings for a dialog
                // The GUI dialog times out after 60000 ms, so unattended runs do not block on it.
                settings.put("timeout", "60000"); //set a timeout to avoid blocking if automatic script
                settings.put("resize", "true");
                settings.put("vScroll", "asNeeded");
                settings.put("hScroll", "never");
                InstallerDialog.errorMessage(msg, null, settings);
            } else {
                System.out.println(msg);
            }
      }
      return latestHash;
  }
  
  protected void setSilentTreeValues() {
    // Does nothing when no choices manager exists yet.
    if (spcm == null) return;
    setSilentTreeValues(spcm.getSilentInstallProducts());
  }
  
  private boolean setAutoUpgradeProducts() {
    ServerLog.println("CSWP> setAutoUpgradeProducts");
    String[] localProducts,remoteProducts;
    String obsoletesProduct;
    Enumeration e;
    ComponentSelectTreeNode cNode;
    Iterator i;
    String localProduct;
    String canonName;

    // Runs only when the autoUpgrade switch is exactly "true" and the getProductHash feature is
    // on. If either product list is null it returns true without toggling anything.
    String autoUpgrade = installerAccess.getCommandLineSwitch("autoUpgrade");
    if (autoUpgrade == null) {
      return false;
    }

    if (!"true".equals(autoUpgrade)) {
      return false;
    }

    if (!installerAccess.isFeatureEnabled("getProductHash")) {
      return false;
    }

    localProducts = ipp.getLocalProducts();
    remoteProducts = ipp.getRemoteProducts();
    if (localProducts == null || remoteProducts == null) {
      return true;
    }

    Map remoteHash = ipp.getProductHash(false, true, false);
    List localList = ipp.getProductList(true, false, false);

    //build up a hash of what local products should be obsoleted by remote
    Hashtable obsoletesHash = new Hashtable();
    // Each remote product with an obsoletesProductRegexp property is matched against the local
    // products. Every match maps a local product to the node name of the remote one that replaces
    // it.
    for (int i2=0;i2<remoteProducts.length; i2++){
      obsoletesProduct = ipp.getProp(remoteProducts[i2],"obsoletesProductRegexp");
      if (obsoletesProduct != null) {
        //now we'll have to match the remoteProduct with localProducts
        String obsMatches[] = ipp.getTargetDependProducts(localProducts,
            remoteProducts[i2],"obsoletesProductRegexp","obsoletesProductVersionRegexp");
        for (int j=0;((obsMatches != null) && (j< obsMatches.length)); j++) {
          ServerLog.println("CSWP> setAutoUpgradeProducts: upgrade product ",obsMatches[j]," is being upgraded");
          obsoletesHash.put(obsMatches[j],ipp.getNodeName(remoteProducts[i2]));
        }
      }
    }
    
    //for each local product, get the node name, and then the 
    //canon name of the next available remote, if any
    HashSet upgradeSet = new HashSet();
    // Each local product maps to a remote canonical name, either through the product that
    // obsoletes it or through its own node name. remoteHash is looked up by node name.
    for (i = localList.iterator(); i.hasNext(); ) {
      localProduct = (String)(i.next());
      //check if obsolete...
      String obsoleteProductName = (String)obsoletesHash.get(localProduct);
      if (obsoleteProductName != null) {
        upgradeSet.add(remoteHash.get(obsoleteProductName));
      } else {
        String upgradeProduct = (String)(remoteHash.get(ipp.getNodeName(localProduct)));
        if (upgradeProduct != null) {
          upgradeSet.add(upgradeProduct);
        }
      }
    }

    ComponentSelectTreeNode node = (ComponentSelectTreeNode)treeModel.getRoot();
    e = node.depthFirstEnumeration();
    while (e.hasMoreElements()) {
      cNode = (ComponentSelectTreeNode)(e.nextElement());
        if (cNode.getCanonName() == null) {/*branch only node*/ continue; }
        // Only supported, enabled, unchecked product nodes can be toggled on here.
        if (!( (cNode.isUnsupported()) ||
            (cNode.isChecked()) ||
            !(cNode.isEnabled())
            )
            ) {

            canonName = cNode.getCanonName();
            ServerLog.println("CSWP> setAutoUpgradeProducts: examine ",canonName);
            if (upgradeSet.contains(canonName)) {
              ServerLog.println("CSWP> ",canonName," should be upgraded");
              if (!cNode.isChecked()) {
                ServerLog.println("CSWP> setAutoUpgradeProducts: toggle");
                treeModel.toggleNode(cNode);
          }
        }
      }
    }
    return true;
  }  

  
  /**
   * Check the appropriate command line silent install with all of the
   * present versions of the products that match.  This is used only in
   * the installer.
   */
  
  protected void setSilentTreeValues(String[] silentProdList) {
    ServerLog.println("CSWP> setSilentTreeValues");

    // When no list is given in an image-writer installer run whose read filename is empty, every
    // remote product is used.
    String silentFilename = installerAccess.getSilentInstallManager().getReadFilename();
    if ((silentProdList == null) && installerAccess.isInstaller() && 
         installerAccess.isImageWriterInstall() && (silentFilename != null) && (silentFilename.equals(""))) {
       silentProdList = ipp.getRemoteProducts();
    }
    if (silentProdList == null) {
      ServerLog.println("CSWP> setSilentTreeValues: no products in the list");
      return;   
    }
    // Only checks nodes and never unchecks them. A node is checked when it is named exactly in the
    // list, or is the product a ".latest" entry resolved to.
    Hashtable latestSilentHash = buildLatestSilentHash();
        ComponentSelectTreeNode node = (ComponentSelectTreeNode)treeModel.getRoot();
        Enumeration e = node.depthFirstEnumeration();
        while (e.hasMoreElements()){
          ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)(e.nextElement());
            if (!( (cNode.getCanonName() == null) ||
                (cNode.isUnsupported()) ||
               !(cNode.isEnabled())
              )) {
                  String latestSilent = (String)latestSilentHash.get(ipp.getNodeName(cNode.getCanonName()));
                  ServerLog.println("CSWP> latestSilent for " + cNode.getCanonName() + " is ... " + latestSilent);
                // Check if this is the latest, if one exists
                 if (!(latestSilent == null || latestSilent.equals(cNode.getCanonName()))) {
                   DebugLog.println("CSWP> do not check " + cNode.getCanonName()
                                    + " :: " + cNode.getDisplayString()
                                    + " because it isn't the latest");
                   continue;
                 }
                    boolean inList = false;
                    for (int i=0; i<silentProdList.length; i++)
                    {
                       //Search for EXACT match
                       if (silentProdList[i].equals(cNode.getCanonName()))
                       {
                         ServerLog.println("CSWP> exact silent match for product ",
                                           cNode.getCanonName());
                         inList = true;
                       }
                    }
                    ServerLog.println("CSWP> canonName: " + cNode.getCanonName() + 
                                      " ... contained in silent prod list? "+inList);
                    if ( inList || (latestSilent != null && latestSilent.equals(cNode.getCanonName()))) {
                      DebugLog.println("CSWP> This prod is to be silently installed: "+cNode.getDisplayString());
                      if (!cNode.isChecked()) {
                        treeModel.toggleNode(cNode);
                      }
                    }
        }
      }
  }
  
    protected void setImageAutoSelectValues() {
        // Runs only while the shared static flag is false. Every path through the method sets it,
        // so the auto-selection happens once.
        if (!isInitialized) {
            ComponentSelectTreeNode node = (ComponentSelectTreeNode)treeModel.getRoot();
            Enumeration e = node.depthFirstEnumeration();
            while (e.hasMoreElements()) {
                ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)(e.nextElement());
                String canonName = cNode.getCanonName();
                if (canonName != null && !cNode.isUnsupported()) {
                    // The first pass checks enabled, unchecked products whose flags contain
                    // ImageAutoSelect. AlwaysSelectedType, JDKType and the license node are
                    // excluded.
                    if (!ipp.productIsOfType(canonName, "AlwaysSelectedType") && 
                        !ipp.productIsOfType(canonName, "JDKType") &&
                        !ipp.getNodeName(canonName).equals("license")) {
                        if (cNode.isEnabled()) {
                            if (!cNode.isChecked()) {
                                InstallerProductProps ipp = installerAccess.getInstallerProductProps();
                                String flags = ipp.getProductFlags(canonName);
                                if (flags != null && flags.indexOf("ImageAutoSelect") != -1) {
                                    treeModel.toggleNode(cNode);
                                }
                            }
                        }
                    }
                }
            }
            // If every enabled, supported product is now checked, the method stops here. Otherwise
            // the passes below change the selection further.
            boolean hasUnchecked = false;
            // Verify that there is at least one unchecked node
            // in order to allow a fallback to default selection
            Enumeration e1 = node.depthFirstEnumeration();
            while (e1.hasMoreElements()) {
                ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)(e1.nextElement());
                String canonName = cNode.getCanonName();
                if (canonName != null && !cNode.isUnsupported()) {
                    if (cNode.isEnabled()) {
                        if (!cNode.isChecked()) {
                            hasUnchecked = true;
                            break;
                        }
                    }
                }
            }
            if (!hasUnchecked) {
                isInitialized = true;
                return;
            }
            // Uncheck all checked nodes except always selected types,
            // JDK and license.
            Enumeration e2 = node.depthFirstEnumeration();
            while (e2.hasMoreElements()) {
                ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)(e2.nextElement());
                String canonName = cNode.getCanonName();
                if (canonName != null && !cNode.isUnsupported()) {
                    if (!ipp.productIsOfType(canonName, "AlwaysSelectedType") && 
                        !ipp.productIsOfType(canonName, "JDKType") &&
                        !ipp.getNodeName(canonName).equals("license")) {
                        if (cNode.isEnabled()) {
                            if (cNode.isChecked()) {
                                treeModel.toggleNode(cNode);
                            }
                        }
                    }
                }
            }
            // Uncheck labels without descendants checked
            Enumeration e3 = node.depthFirstEnumeration();
            while (e3.hasMoreElements()) {
                ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)(e3.nextElement());
                String canonName = cNode.getCanonName();
                if (cNode.isUnsupported()) {
                    continue;
                }
                uncheckChildren(cNode);
            }
        }
        isInitialized = true;
    }
  
    /**
     * Acts only on an enabled, checked node that is a container and nothing else. Checked
     * container children are handled recursively first. The scan stops at the first checked
     * product child, and the node is unchecked if no such child was found. The caller's
     * depth-first walk still reaches children after that break.
     */
    private void uncheckChildren(ComponentSelectTreeNode cNode) {
        boolean hasChecked = false;
        if (cNode.isEnabled()) {
            if (cNode.isChecked()) {
                if (cNode.isOnlyContainer()) {
                    Enumeration e2 = cNode.children();
                    while (e2.hasMoreElements()) {
                        ComponentSelectTreeNode childNode = (ComponentSelectTreeNode) (e2.nextElement());
                        if (childNode != null) {
                            if (childNode.isChecked()) {
                                if (!childNode.isOnlyContainer()) {
                                    hasChecked = true;
                                    break;
                                } else {
                                    uncheckChildren(childNode);
                                }
                            }
                        }
                    }
                    if (!hasChecked) {
                        treeModel.toggleNode(cNode);
                    }
                } else return;
            }
        }
    }
  
  /**
   * The disk-space helper comes from the model if it has one, otherwise the existing field,
   * otherwise a new instance. It is then bound to compInfoHash and set back on the model, so the
   * panel and the model share one instance.
   */
  private void addDiskspaceUtils() {
    if (treeModel != null) {
      dsu = treeModel.getDiskspaceUtils();
    }
    if (dsu == null) {
      dsu = new DiskspaceUtils(installerAccess);
    }
    if (compInfoHash != null) {
      dsu.setCompInfoHash(compInfoHash);
    }
    if (treeModel != null) {
      treeModel.setDiskspaceUtils(dsu);
    }
  }
  
  private String checkDevelopmentVersions() {
    clientServerMismatch = false;
    DebugLog.println("CSWP> checkDevelopmentVersions");
    // The "Version " prefix (8 characters) is removed from both versions before they are compared.
    // A client that is not behind the server returns null at once, and clientServerMismatch stays
    // false.
    clientVersion = installerAccess.getInstallerVersion(true);
    if (clientVersion.startsWith("Version ")) {
      clientVersion = clientVersion.substring(8);
    }
    serverVersion = installerAccess.getInstallerVersion(false);
    if (serverVersion.startsWith("Version ")) {
      serverVersion = serverVersion.substring(8);
    }
    DebugLog.println("CSWP> c: "+clientVersion+" s: "+serverVersion);
    int clientServerCompare = DistManUtils.compareVersions(clientVersion,serverVersion);
    if (clientServerCompare != -1) {
      //Client version is not less than server version so don't bother checking
      return null;
    }
      String[] remoteProducts = ipp.getRemoteProducts();
      if (remoteProducts != null  && installerAccess.isInstaller()) {
        boolean devServer = false;
        // The warning applies only in the installer, and only if some remote product has
        // developmentServer set to "true".
        for (int i=0;i<remoteProducts.length;i++) {
          String developmentServer = ipp.getProp(remoteProducts[i], "developmentServer");
          if (developmentServer != null && developmentServer.equals("true")) {
            devServer = true;
            DebugLog.println("CSWP> found developmentServer flag on "+remoteProducts[i]);
            break;
          }
        }
        if (!devServer) {
          return null;
        }
        if (clientServerCompare == -1) {
          //client < server, so check if major version mismatch...
          int[] clientVersionInts = DistManUtils.extractVersionInfo(clientVersion);
          int[] serverVersionInts = DistManUtils.extractVersionInfo(serverVersion);
          for (int i=0;i<2;i++) {
            if (clientVersionInts[i] != serverVersionInts[i]) {
              if (clientVersionInts[i] < serverVersionInts[i]) {
                clientServerMismatch = true;
                break;
              }
            }
          }
        }
        // In provisioning runs, the flag stays set but no error is registered and no text is
        // returned.
        if (installerAccess.isProvisioning()) {
          DebugLog.debug(15,"Installer Client and Server version does not match");
          return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("You are connecting to a development sandbox.");
        sb.append(" The Installer Client is version ");
        sb.append(clientVersion);
        sb.append(" and Server is version ");
        sb.append(serverVersion);
        sb.append(". They should both be the same.");
        InstallerError ie = new InstallerError("Installer",0,sb.toString());
        installerAccess.registerError(ie);
        // The GUI and the console use different text keys, each filled with both versions.
        String key = null;
        if (!consoleInstall) {
          key = "ComponentSelectWizardPanel.mismatchGUIText";
        } else {
          key = "ComponentSelectWizardPanel.mismatchConsoleText";
        }
        String mismatchTxt = msg(key,clientVersion,serverVersion);
        DebugLog.println("CSWP> mismatch string is "+mismatchTxt);
        return mismatchTxt;
      }
    return null;
  }
  
  
  private boolean isFullSilentUninstall() {
    // True only for a non-interactive uninstaller with a silent-install manager. Without the
    // simGetFilename feature it is always true. With it, the result is true only when the read
    // filename is empty.
    if (installerAccess.isInstaller()) {
      return false;
    }
    if (installerAccess.isInteractiveInstall()) {
      return false;
    }
    SilentInstallManager sim = installerAccess.getSilentInstallManager();
    if (sim == null) {
      return false;
    }
    if (!installerAccess.isFeatureEnabled("simGetFilename")) {
      return true;
    }
    String readScript = sim.getReadFilename();
    if (readScript != null && readScript.equals("")) {
      return true;
    } else {
      return false;
    }
  }
  
  protected void storeChoices() {
    DebugLog.println("CSWP> storeChoices, isScriptInstall? "+installerAccess.isScriptInstall());
    // The model stores the user's choices. In script installs the manager's product list is then
    // refreshed so a written script reflects them.
    treeModel.storeUserChoices();
    if (installerAccess.isScriptInstall()) {
      if (spcm == null) {
        spcm = new SelectPanelsChoicesManager(installerAccess,false);
      }
      spcm.updateSilentInstallProducts();
    }
  }
  
  protected boolean addUndoRedo() {
    // Always false in this class. Overriding classes can return their own value.
    return false;
  
  }

  protected ComponentSelectMouseListener buildMouseListener(IInstallerAccess installerAccess, Hashtable compInfoHash,
          CBTreeBlink blinkThread, DiskspaceUtils dsu) {
    // Overriding this lets a subclass supply its own mouse listener, which is built with the
    // shared hash, blink thread and disk-space helper.
    return new ComponentSelectMouseListener(installerAccess,compInfoHash,blinkThread,dsu);
  
  }

  /**
   * For subclass Overrides
   * @param installerAccess - reference to the InstallerAccess object
   * @param model
   * @param rowsPerPage
   * @return a reference to the consoleTree or consoleTree subclass if one was created.
   */
  protected ComponentSelectTreeConsole getComponentSelectTreeConsole(IInstallerAccess installerAccess, CBTreeModel model, int rowsPerPage) {
    return new ComponentSelectTreeConsole(installerAccess,treeModel,rowsPerPage);
  }

  protected void handleConsoleGoBack() {
    //Only logs here, subclasses may override
    ServerLog.println("CSWP> handleConsoleGoBack");
  }

  /**
   * Switches between product props without local products and the saved
   * product props, then rebuilds the product tree.
   *
   * @param switchOff - true to skip local products, false to restore them
   */
  private void switchOnOffLocalProducts(boolean switchOff) {
    // The props are saved only on the first toggle, so clearing the box always restores the props
    // that were in use before local products were first left out.
    if (savedProductProps == null) {
      savedProductProps = installerAccess.getInstallerProductProps();
    }
    try {
      if (switchOff) {
        // Switching off builds new props from the remote props alone. In either direction a new
        // choices manager is made, so script lists are worked out against the props now in use.
        // IllegalAccessException leaves the tree as it was.
        InstallerProductProps installerProductProps = new InstallerProductProps();
        installerProductProps.initInstallerProductProps(installerAccess.getRemoteProductProps(),false);
        installerAccess.setInstallerProductProps(installerProductProps);
      } else { //restore
        installerAccess.setInstallerProductProps(savedProductProps);
      }
      spcm = new SelectPanelsChoicesManager(installerAccess,false);
      rebuildProductsTree(switchOff);
    } catch (IllegalAccessException e) {
    }
  }

  /**
   * If a user toggled local products then the tree should change
   *
   * @param skipLocal
   */
  private void rebuildProductsTree(boolean skipLocal) {
    // The cached model for the current directory is dropped so installExecuteInit does not bring
    // back the old tree. The rebuild runs on the caller's thread, which is the event thread when
    // called from the checkbox listener.
    installDirHash.remove(installerAccess.getInstallDir());
    makeModel(skipLocal);
    addDiskspaceUtils();
    compTree.setModel(treeModel);
    compTree.revalidate();
    compTree.repaint();
  }

}
