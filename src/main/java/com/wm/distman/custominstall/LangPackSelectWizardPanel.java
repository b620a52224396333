package com.wm.distman.custominstall;

import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerClassLoader;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerPanelManager;
import com.wm.distman.install.InstallerPanelStore;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.SilentInstallManager;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;

@CustomPanel(
    name="LangPackSelectWizardPanel",
    type=PanelTypes.WIZARD_PANEL,
    stage=Stages.PRODSELECT_STAGE,
    before="com.wm.distman.custominstall.LicenseAgreeWizardPanel",
    after="com.wm.distman.custominstall.LangPackSelectCleanPanel",
    rankBias="50",
    flags="CoreInstallerType",
    resourceBundle="com.wm.distman.custominstall.CustomInstallMessages"
)
public class LangPackSelectWizardPanel extends SelectionPanel {
    /**
     * Null until saveUserChoices runs during a script install; otherwise the getter returns null.
     */
    protected String[] installProducts;	// selected items, saved for script installs
    protected HashMap languagePackRemoteHash;
    protected HashMap languagePackLocalHash;
    protected InstallerProductProps ipp;
    protected LPSelectTreeModel treeModel;
    protected LPSelectTreeNode m_Root;
    private Vector silentLocProdList = null;
    protected LPSelectUtils lputils = null;
    protected boolean lpAvailable = false; // is there any LP selection panel to show?
    protected CBTreeActionListener expandListener;
    protected CBTreeActionListener collapseListener;
    protected CBTreeActionListener selectAllListener;
    /**
     * Read before the DSU exists and passed to its constructor in addDiskspaceUtils.
     */
    private long bytesToBeInstalled; // we need a copy of this here
    
    private Hashtable<String, String> sizeLabels = new Hashtable<String, String>();
    
    /**
     * Load all language pack local jars for all their products into
     * the classpath so that we can load their classes.
     */
    private void loadLocalJars() {
        DebugLog.println("LPSWP> loadLocalJars");
        InstallerClassLoader installerClassLoader = installerAccess.getInstallerClassLoader();
        String products[] = ipp.getLocalProducts();
        if (products == null) {
            return;
        }
        
        String jarDir = 
            installerAccess.getInstallDir() + File.separator +
            "install" + File.separator + "jars";
        
        // Keyed by jar node name, so a jar listed by several LPs is added once.
        HashSet<String> jarSet = new HashSet<String>();
        for (int i = 0; i < products.length; i++) {
            if (ipp.productIsLanguagePackType(products[i])) {
                DebugLog.println("LPSWP> loadLocalJars: " + products[i]);
                String[] jars = ipp.productJars(products[i], installerAccess.getEncryptionLevel());
                if (jars == null) {
                    continue;
                }
                
                for (int j = 0; j < jars.length; j++) {
                    try {
                        String jarName = ipp.getNodeName(jars[j]);
                        if (jarSet.contains(jarName)) {
                            continue;
                        }
                        jarSet.add(jarName);
                        DebugLog.println("LPSWP> loadLocalJars: jar: " + jarName);
                        File jarFile = new File(
                            jarDir + File.separator + jarName + ".jar");
                        // A missing jar file is skipped; errors on one jar are ignored so the
                        // others still load.
                        if (!jarFile.exists()) {
                            DebugLog.println("LPSWP> jarfile " + 
                                jarFile.getAbsolutePath() + " is missing, skip");
                            continue;
                        }
                        installerClassLoader.addJar2(jarFile, jarName, 0, true);
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }
    
    public boolean isConsoleEnabled() {
        return true;
    }
    
    public boolean isSilentEnabled() {
    	return true;
    }
    
    public String[] getSilentInstallLocProducts() {
        return installProducts;
    }
    
    /**
     * Entries are expected as "locale$product". A null array throws NullPointerException.
     */
    public void setSilentInstallLocProducts(String[] locProducts) {
    	silentLocProdList = new Vector<String>();
    	for(int i=0; i<locProducts.length; i++) {
    		silentLocProdList.add(locProducts[i]);
    	}
    }
    
    public boolean isInstallPanelEnabled() {
    	// allows an override to skip this, maybe for I18n or special product distribution
    	String lpSkipHint = null;
    	boolean skipLPPanel = false;
    	try {
    		// Only the exact string "true" (case-sensitive) counts as a skip request.
    		lpSkipHint = (String) installerAccess.getInstallVar("com.wm.distman.custominstall.skipLPPanel");
    	} catch(IllegalAccessException iae) {
    	}
    	if(lpSkipHint != null && lpSkipHint.equals("true")) {
    		DebugLog.println("LPSWP> Skipping LP panel by user request");
    		skipLPPanel = true;
    	}
    	
    	// no use to display this during archiving-install
    	if (FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving")) {
    		if (installerAccess.isRevertInstall()) {
    			return false;
    		}
    	}
    	
    	// check to see if product selection is okay via remote
    	// installs and whether there are relevant LPs
        ipp = installerAccess.getInstallerProductProps();
        // lputils and lpAvailable are set by whichever of the four panel entry points runs first.
        // Later calls reuse the first checkLangPacks result.
        if (lputils == null) {	// create the LP utils once
        	lputils = new LPSelectUtils(installerAccess);
        	DebugLog.println("LPSWP> lputils.checkLangPacks #1");
        	lpAvailable = lputils.checkLangPacks();
        }
        
        // process obsolete LPs
        if(skipLPPanel == false && lputils.checkObsoleteLPs()) { 
        	processObsoleteLPs();
        }
        
        // process force-install LPs
        if(skipLPPanel == false && lputils.checkForceLPs()) {
        	processForceLPs();
        }
        
        if(skipLPPanel == true) {
        	return false;
        }
        return lpAvailable;
    }
    
    
    /**
     * Hide the panel on uninstall if there are no LPs.
     */
    public boolean isUninstallPanelEnabled() {
    	// check to see if product selection is okay via remote
    	// installs and whether there are relevant LPs
        ipp = installerAccess.getInstallerProductProps();
        if (lputils == null) { // create the LP utils once
        	lputils = new LPSelectUtils(installerAccess);
        	lpAvailable = lputils.checkLangPacks();
        }
        // The panel is skipped, so installOkToContinue will not insert the LP custom panels; this
        // is done here instead.
        if (!lpAvailable) {
			ServerLog.println("LPSWP> skip LangPackWizardPanel, insert LP custom panels");
			insertCustomPanels();
		}
        return lpAvailable;
    }

    public boolean uninstallInit() {
        if (!installerAccess.isConsoleInstall()) {
                nextButton.setEnabled(false);
        }
        ipp = installerAccess.getInstallerProductProps();
        if (lputils == null) { // create the LP utils once
        	lputils = new LPSelectUtils(installerAccess);
        	lpAvailable = lputils.checkLangPacks();
        }
        languagePackLocalHash = lputils.getLanguagePackLocalHash();
        // Unlike installInit, the builder gets no LPSelectUtils here.
        treeModel = (new LPSelectTreeBuilder(installerAccess)).buildTree();
        m_Root = (LPSelectTreeNode) treeModel.getRoot();
        if (m_Root == null) {
	        return false;
        }
        
        return true;
    }
    
    public boolean installInit() {
        ServerLog.println("LPSWP> installInit");
        if (!installerAccess.isConsoleInstall()) {
            nextButton.setEnabled(false);
        }
        ipp = installerAccess.getInstallerProductProps();
        if (lputils == null) {	// create the LP utils once
        	lputils = new LPSelectUtils(installerAccess);
        	DebugLog.println("LPSWP> lputils.checkLangPacks #2");
        	lpAvailable = lputils.checkLangPacks();
        }
        
        languagePackRemoteHash = lputils.getLanguagePackRemoteHash();
        languagePackLocalHash = lputils.getLanguagePackLocalHash();
        // The builder gets the same lputils instance whose hashes were just read, so tree and
        // hashes agree.
        LPSelectTreeBuilder lptb = new LPSelectTreeBuilder(installerAccess);
        lptb.setLPSelectUtils(lputils);
        treeModel = lptb.buildTree();
        m_Root = (LPSelectTreeNode) treeModel.getRoot();
        if(m_Root==null) {
	        ServerLog.println("LPSWP> installInit: LP tree now has an empty model, skip panel");
	        return false;
        }
        return true;
    }
    
    /**
     * diskSpaceAndIPP() wraps some common features of the GUI setup
     * for install and uninstall.
     */
    public void diskSpaceAndIPP() {
    	
    		ipp = installerAccess.getInstallerProductProps();
    		// since the DSU is not going to exist until the GUI is created
    		// we retrieve the value that is stored right away and pass it as
    		// a start value to the DSU when it becomes available
           	bytesToBeInstalled = 0;
           	String productTotalSize = null;
		try {
			productTotalSize = (String)installerAccess.getInstallVar("com.wm.distman.custominstall.productTotalSize");
		} catch(IllegalAccessException iae) {
			ServerLog.errorln("LPSWP> no access to productTotalSize: " + iae.getMessage());
			DebugLog.printStackTrace(iae);
		}
		DebugLog.debug(19,"LPSWP> retrieved productTotalSize: " + productTotalSize);
		
		if(productTotalSize != null) {
			try {
				bytesToBeInstalled = Long.parseLong(productTotalSize);
			} catch(NumberFormatException nfe) {
				ServerLog.errorln("LPSWP> parsing productTotalSize failed: " + nfe.getMessage());
				DebugLog.printStackTrace(nfe);			
			}
		}
		// if no stored size is available, compute it from the remote products
        if(bytesToBeInstalled == 0 && installerAccess.isInstaller()) {
           	bytesToBeInstalled = ipp.remoteProductsInstallSize(installerAccess.getEncryptionLevel());
        }        		
    		
    		// whatever the result of the size estimation was, pass it
    		// into the DSU constructed here
    		addDiskspaceUtils();
    		
    		// initialize disk space display
    		dsu.updatePanelInfo(null);   	 
    }
    	

    /**
     * Builds the language pack selection GUI.
     */
    public boolean setupGUI() {
    	
        diskSpaceAndIPP();
    	
        // Console runs need only the disk-space figures, not Swing components.
        if (consoleInstall) {
            return true;
        }
        
        // build GUI
        topPanel.removeAll();

        ipp = installerAccess.getInstallerProductProps();
        topPanel.setLayout(gBL);

        DMLabel description = new DMLabel();
        ResourceBundle rb = installerAccess.getResourceBundle();
        description.setText(DistManUtils.msg(rb, 
        	installerAccess.isInstaller()? 
        	"LangPackSelectWizardPanel.InstallationText" :
        	"LangPackSelectWizardPanel.UninstallationText"));
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = GridBagConstraints.REMAINDER; // end row 
        gBC.anchor = GridBagConstraints.NORTH;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0;
        gBC.insets = new Insets(6, 6, 6, 6);
        gBL.setConstraints(description, gBC);
        topPanel.add(description);
        
        // We need to get a hold of the tree and display the content in it.
        JTree compTree = new JTree(treeModel);
        compTree.setEditable(false);
        // A toggle click count of 0 stops clicks from expanding or collapsing nodes; clicks are
        // handled by LPSelectMouseListener.
        compTree.setToggleClickCount(0);
        // The hidden root makes locale nodes appear top-level, and the root handles keep them
        // expandable.
        compTree.setRootVisible(false);
        compTree.setShowsRootHandles(true);
        compTree.setCellRenderer(new LPSelectCellRenderer(installerAccess, compTree));

        JScrollPane scrollPane = new JScrollPane(compTree);
        // A zero minimum size lets the split pane divider shrink the tree completely.
        scrollPane.setMinimumSize(new Dimension(0, 0));
        compInfoHash = new Hashtable<String, Object>();

        // This is called again so the DSU receives the new compInfoHash.
        addDiskspaceUtils();

        compInfoHash.put("compTree", compTree);

        gBC.gridwidth = GridBagConstraints.REMAINDER; // end row
        gBC.anchor = GridBagConstraints.NORTH;
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 1.0;
        gBC.weighty = 1.0;
        gBC.insets = new Insets(6, 6, 6, 6);
        gBL.setConstraints(scrollPane, gBC);
        topPanel.add(scrollPane);

        // The listener shares this dsu, so checking nodes updates the same size totals.
        LPSelectMouseListener ml = 
        	new LPSelectMouseListener(
        		installerAccess, m_Root, compInfoHash, dsu);
       	compTree.addMouseListener(ml);
       	compTree.addMouseMotionListener(ml);

        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.NONE;
        gBC.weightx = 0;
        gBC.weighty = 0;
        gBC.insets = new Insets(6, 6, 2, 6);
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = 1;
        gBC.gridheight = 1;
        
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        
        ImageIcon eaImg =
           ServerSideUtils.fetchIcon("expand_all_16.png");
        DMButton expandAllButton = new DMButton(eaImg);
        expandAllButton.setFocusPainted(false);
        expandAllButton.setBorder(BorderFactory.createEmptyBorder());
        expandAllButton.setContentAreaFilled(false);
        expandAllButton.setToolTipText(
        	msg("ComponentSelectWizardPanel.expandAllButton")); 
        expandListener = new CBTreeActionListener(compTree, false, false, false, false, false, true);
        expandListener.setCollapseAllButtonTexts(expandAllButton, msg("ComponentSelectWizardPanel.collapseAllButton"), null); 
        expandAllButton.addActionListener(expandListener);
        buttonPanel.add(expandAllButton);

        gBC.gridx++;

        ImageIcon caImg =
           ServerSideUtils.fetchIcon("collapse_all_16.png");
        DMButton collapseAllButton = new DMButton(caImg);
        collapseAllButton.setFocusPainted(false);
        collapseAllButton.setBorder(BorderFactory.createEmptyBorder());
        collapseAllButton.setContentAreaFilled(false);
        collapseAllButton.setToolTipText(
        	msg("ComponentSelectWizardPanel.collapseAllButton"));
        collapseListener = new CBTreeActionListener(compTree, false, false, false, false, true, false);
        collapseListener.setCollapseAllButtonTexts(collapseAllButton, null, msg("ComponentSelectWizardPanel.collapseAllButton")); 
        collapseAllButton.addActionListener(collapseListener);
        buttonPanel.add(collapseAllButton);
        
        addSelectAllButton(compTree);
        addclearAllButton(compTree);
        addButtonPanel();
        
        addDescriptiveText(gBC2, gBL2);
		addAllSizeLabels(gBC2, gBL2, compInfoPanel, compInfoHash);

        dsu.updatePanelInfo(null);
        
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, compInfoPanel);
        // Extra width is shared equally between the tree and the info panel.
        splitPane.setResizeWeight(0.5);
        
        gBC.gridx = 0;
        gBC.gridy++;
        gBC.gridwidth = GridBagConstraints.REMAINDER; // end row
        gBC.gridheight = GridBagConstraints.REMAINDER; // end column
        gBC.anchor = GridBagConstraints.NORTH;
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 1.0;
        gBC.weighty = 1.0;
        gBC.insets = new Insets(0, 0, 0, 0);
        gBL.setConstraints(splitPane, gBC);
        topPanel.add(splitPane);
        
        compTree.updateUI();
        return true;
    }

    public boolean installSetupGUI() {
    	return setupGUI();
    }
    
    /**
     * Enable the product in the tree, depth-first
     */
    private boolean enableProduct(LPSelectTreeNode node, String product){
    	
	DebugLog.println("LPSWP> Searching node :" + node.toString() + " for " + product);
       	
       	// recursion stopper
       	if (node.isLeaf()) {
       		if (node.getCanonName().equals(product)) {
       			// check it
       			node.setChecked(true);
       			DebugLog.println("ENABLED.");
       			return true;
       		}
       		return false;
       	}

       	// recursive descent
       	LPSelectTreeNode childNode = null;
       	Enumeration e = node.children();
       	while (e.hasMoreElements()) {
       		childNode = (LPSelectTreeNode) e.nextElement();
       		if (enableProduct(childNode, product)) {
       			return true;
       		}
       	}
       	return false;
       }
    
   /**
    * Enable the product (LP) in the tree appropriate for the given locale.
    */
   private void enableProductTree(String locale, String product) {
		Enumeration e1 = m_Root.children();
		while (e1.hasMoreElements()) {
			LPSelectTreeNode localeNode = (LPSelectTreeNode) e1.nextElement();
			if (localeNode == null) {
				continue;
			}
			
			String locLocale = localeNode.getLocale().toString();
			
			ServerLog.println("LPSWP> enableProductTree for locale ", locale,
	    		" product ", product, " looking at node locale ", locLocale);
			
			// only locale nodes
			if (!localeNode.isLocale()) {
				continue;
			}

		    // case insensitive compare, "he" also matches "iw"
		    if(locLocale.equalsIgnoreCase(locale)
		    		|| ("he".equalsIgnoreCase(locale) 
		    				&& "iw".equalsIgnoreCase(locLocale))) {
		       	DebugLog.println("LPSWP> Found locale " + locale + ", searching products.");
				enableProduct(localeNode, product);
		    }
		}
        // re-arrange the enabledness
		treeModel.sortNodes();
		treeModel.maintainCheckboxes();
	}
    
    /**
     * This can run either synchronously or asynchronously
     * depending what mode (interactive/GUI vs. console) we are running under.
     */
    public boolean installExecute() {
        ipp = installerAccess.getInstallerProductProps();
        
        // await script info
        reflectScriptSettings();
        
        if (consoleInstall) {
        	/* 
        	 * Silent install. Do nothing and go to the system check. The default
        	 * choices will be the selected language packs.
        	 */
			if (ServerSideUtils.isSilentInstall()) {
				System.out.println(msg("Console.LPackSilentInstallLegend"));
				return true;
			}
			LPSelectTreeConsole cons = 
				new LPSelectTreeConsole(
					installerAccess, treeModel, 10
            	);
            return cons.display();
        }
        
        Runnable r = new Runnable() {
            public void run() {
                nextButton.setEnabled(true);
                // The divider location is read from a message and parsed as a double. A
                // non-numeric text throws inside the Runnable; invokeAndWait reports it as an
                // exception, which is caught below, and the method still returns true.
                splitPane.setDividerLocation(
                	new Double(msg("ComponentSelectWizardPanel.splitPaneDividerLocation"))
                		.doubleValue()
                	);
                nextButton.requestFocus();
            }
         };
        try {
            // GUI updates run on the event dispatch thread, and this call waits until they finish.
            EventQueue.invokeAndWait(r);
        } catch (Exception e) {
            ServerLog.println("LPSWP> Enable next button failed. Exception: " + e.getMessage());
        }
        return true;
    }
    
	/**
	 * Rewrite the choices from the tree into the selection for the
	 * remote or local product list.
	 * <p>
	 * Case of script install - produce a complete choice set which can 
	 * be used again for another installation.
	 */
	public boolean installOkToContinue() {
		
		// A null root means the tree could not be built, so there is no selection to write back.
		if (m_Root == null) {
			return true;
		}
		
        String products[] = ipp.getRemoteProducts();
        HashMap lpHash = languagePackRemoteHash;
        // An uninstaller works on local products and the local LP map; an installer works on
        // remote ones.
        if (!installerAccess.isInstaller()) {
        	products = ipp.getLocalProducts();
        	lpHash = languagePackLocalHash;
        }
        
        if (products == null) {
        	DebugLog.println("LPSWP> problem: no products at all?");
        	return true;
        }
		
        /********************************************************
         * DISABLE ALL LPS which were previously enabled, since some GUI
         * paths through here may not have been visited.
         */
		for (int i = 0; i < products.length; i++) {
			if (ipp.productIsLanguagePackType(products[i])) {
				DebugLog.println("LPSWP> installOkToContinue: disable LP " + products[i]);
				ipp.setProductIsEnabled(products[i], false);
			}
		}
		
		/********************************************************
		 * Walk the tree and check for checked nodes that are language packs
		 */
		Enumeration e1 = m_Root.children();
		while (e1.hasMoreElements()) {
			LPSelectTreeNode localeNode = (LPSelectTreeNode) e1.nextElement();
			if (!localeNode.isLocale()) {
				ServerLog.println("LPSWP> installOkToContinue: skip node " + localeNode + " not a locale node");
				continue;
			}
			Locale loc = localeNode.getLocale();
			ServerLog.println("LPSWP> installOkToContinue: examine locale node " + localeNode);
			
			/*
			 * Walk this locale's tree and check/remember for each product
			 * whether the LP of this product is checked.  If yes, then
			 * it needs to be installed.
			 */
			Hashtable localeHash = new Hashtable();
			Enumeration locE = localeNode.depthFirstEnumeration();
			while (locE.hasMoreElements()) {
				LPSelectTreeNode childNode = (LPSelectTreeNode) locE.nextElement();
				// need the product (sub- or top-product, it doesn't matter)
				if (childNode.isProduct() && childNode.isChecked()) {
					// the LP is marked, need the canon product name it
					String canonName = childNode.getCanonName();
					if (canonName == null) {
						continue;
					}
					ServerLog.println("LPSWP> installOkToContinue: LP node for product " + canonName + " is checked, we install LPs attached to this LP");
					// Keyed by node name, because lpHash maps attach-product node names to lists
					// of LP canon names.
					localeHash.put(ipp.getNodeName(canonName), canonName);
				}
			}
			/*
			 * Retrieve the LPs for this locale, and go through all the 
			 * product names to which the LPs are attached. For each such
			 * product name, check to see whether there is a selection for 
			 * that product, and mark the LPs for installation if that 
			 * is the case.
			 */
			HashMap prodHash = (HashMap) lpHash.get(loc);
			HashSet lpSet = new HashSet();
			Iterator i = prodHash.keySet().iterator();
			while (i.hasNext()) {
				String prodName = (String) i.next();
				ServerLog.println("LPSWP> installOkToContinue: looking at locale " + loc + " and product " + prodName);
				// do we have a product installed by this name?
				if (localeHash.get(prodName) != null) {
					ArrayList al = (ArrayList) prodHash.get(prodName);
					Iterator i2 = al.iterator();
					while (i2.hasNext()) {
						String lpCanon = (String) i2.next();
						ServerLog.println("LPSWP> installOkToContinue: enable LP " + lpCanon);
						lpSet.add(lpCanon);
					} // forall LPs of a given product
				}
			} // forall attach-products for a locale
			
			// These LPs should be checked, go through product array and check them:
			for (int i1 = 0; i1 < products.length; i1++) {
				if (ipp.productIsLanguagePackType(products[i1]) &&
					lpSet.contains(products[i1])) {
					ipp.setProductIsEnabled(products[i1], true);
				}
			}
		}
		
		// OPTIONAL pre-select next-level script
		if (installerAccess.isScriptInstall()) {
			// This runs after enabling, so the saved "locale$product" list matches the final tree
			// state.
			saveUserChoices();
		}
		
		// INTERACTIVE: warn off language packs that lose their product due to obsolete settings for the base product
		ArrayList orphanLP = lputils.getOrphanLP();
		if (installerAccess.isInstaller() && orphanLP != null && orphanLP.size() > 0) {
			if (installerAccess.isInteractiveInstall()) {
				Vector stringsVec = new Vector();
				Iterator i = orphanLP.iterator();
				while (i.hasNext()) {
					String lpProduct = (String) i.next();
					// the product the LP is attached to
					String lpAttach = lputils.lpToProduct(lpProduct);
					if (lpAttach == null) {
						// attach to itself
						lpAttach = lpProduct;
					}
					String prettyName = ipp.getPrettyName(lpAttach);
					// uniquify the obsolete product name texts please
					if (stringsVec.contains(prettyName)) {
						continue;
					}
					stringsVec.add(prettyName);
				}
				// If the dialog returns false, so does this method and the user stays on this
				// panel. Attach-product names are shown once each, by pretty name.
				if (!ServerSideUtils.displayStringListDialog(
					true, false, stringsVec, 
					msg("LangPackSelectWizardPanel.obsoleteWarning"), null)) {
					return false;
				}
			}
		}
		
		/*
		 * place the custom panels into the productstore so that they can actually
		 * be launched before the file transfer happens
		 * we have to do this here since we aren't guaranteed uniqueness of the product
		 * selections until this point
		 */
        insertCustomPanels();
		return true;
	}
	
	/**
	 * process all obsolete settings for LPs
	 * always returns true
	 */
	private boolean processObsoleteLPs() {
		
		/*
		 * walk over products, and unset all previous obsoletesProductRegexp's attributes,
		 * since this thing is cumulative over several products
		 */
		String localProducts[] = ipp.getLocalProducts();
		if (localProducts != null) {
			for (int k = 0; k < localProducts.length; k++) {
				String canonName = localProducts[k];
				if (!ipp.productIsLanguagePackType(canonName)) {	
					continue;
				}
				String obsoletesProductProp = 
					ipp.getProp(canonName, "obsoletesProductRegexp");
				if (!canonName.equals(obsoletesProductProp)) {
					continue;
				}
				// reset the prop to an empty string
				DebugLog.println("LPSWP> Unset LP obsoletesProductRegexp: " +
					canonName);
				ipp.setProp(
					canonName, "obsoletesProductRegexp", "");
			}
		}
		
		// now mark as obsolete every LP we find in the obsolete array
		ArrayList obsoleteLP = lputils.getObsoleteLP();
		if (obsoleteLP != null) {
			Iterator iter = obsoleteLP.iterator();
			while (iter.hasNext()) {
				String LPCanonName = (String) iter.next();
				DebugLog.println("LPSWP> Set LP obsoletesProductRegexp: " +
					LPCanonName);
				ipp.setProp(LPCanonName,
					"obsoletesProductRegexp",LPCanonName);
			}
		}
		return true;
	}
	
	/**
	 * process all force-install settings for LPs
	 */
	private void processForceLPs() {
		
		/*
		 * uncheck all previous settings so that they only show the new
		 * forced settings
		 */
		languagePackRemoteHash = lputils.getLanguagePackRemoteHash();
		Iterator i = languagePackRemoteHash.keySet().iterator();
		while (i.hasNext()) {
			Locale loc = (Locale) i.next();
			HashMap map = (HashMap) languagePackRemoteHash.get(loc);
            Iterator j = map.keySet().iterator();
            while (j.hasNext()) {
	            ArrayList arr = (ArrayList) map.get((String)j.next());
            	Iterator iter = arr.iterator();
            	while (iter.hasNext()) {
	            	String LPCanonName = (String) iter.next();
	            	ipp.setProductIsEnabled(LPCanonName,false);
	            }
            }
		}
		
		// Force the LPs that need to be installed
		HashMap ForceLanguagePackHash = lputils.getForceLanguagePackHash();
		Iterator j = ForceLanguagePackHash.keySet().iterator();
		while (j.hasNext()) {
			Locale loc = (Locale) j.next();
			ArrayList ForceLanguagePacks = (ArrayList) ForceLanguagePackHash.get(loc);
			if (ForceLanguagePacks != null) {
				Iterator iter = ForceLanguagePacks.iterator();
				while (iter.hasNext()) {
					String LPCanonName = (String) iter.next();
					// Only force if it is remote
					if (!lputils.productIsLocal(LPCanonName)) {
						ipp.setProductIsEnabled(LPCanonName,true);
					}
				}
			}
		}
	}
	
	/**
	 * Select the remote LPs with the same node name as the given LP
	 * and an older version for installation.
	 */
    protected void selectLPsByName(String LPCanonName) {
    	
		// this is the LP version prerequisite for installation
    	String v1 = 
    		ipp.productVersionString(LPCanonName, 
    			installerAccess.getEncryptionLevel());
		if (v1 == null) {
			return;
		}
		/*
		 * Go over remote products to see what is available there
		 */
		String remoteProducts[] = ipp.getRemoteProducts();
		if (remoteProducts == null) {
			return;
		}
		
		for (int i = 0; i < remoteProducts.length; i++) {
			String product = remoteProducts[i];
		
			// only language packs
			if (!ipp.productIsLanguagePackType(product)) {
				continue;
			}
			if (LPCanonName.equals(product)) {
				continue;
			}
			
			// this is an LP from remote, with the same node name:
			String node = ipp.getNodeName(product);
			String v2 = ipp.productVersionString(product,
				installerAccess.getEncryptionLevel());
			
			// compute full version:
			int cmp = DistManUtils.compareVersions(v1,v2);
			if (node.equals(ipp.getNodeName(LPCanonName)) && (cmp == 1)) {
				ipp.setProductIsEnabled(product, true);
			}
		}
   }

   /*
	 * <p>
	 * Save user choices as locale$product identifiers
	 */
   protected void saveUserChoices() {
        Vector tmp = new Vector();
        Enumeration e = m_Root.children();
        while (e.hasMoreElements()) {
			LPSelectTreeNode node = (LPSelectTreeNode)
				e.nextElement();
			HashMap prodHash = (HashMap)
				(installerAccess.isInstaller()? languagePackRemoteHash : languagePackLocalHash).get(node.getLocale());
			String currentLocale = node.getLocale().toString();
			Vector productChecked = new Vector();
			node.getProductChecked(productChecked);
			for (int i=0; i<productChecked.size(); i++) {
	            tmp.add(currentLocale+"$"+productChecked.get(i));
	            DebugLog.println(currentLocale+"$"+productChecked.get(i));
			}
        }
    	installProducts = new String[tmp.size()];
    	tmp.copyInto(installProducts);
    }
    
    // these screens look very similar for uninstalls
    public boolean uninstallSetupGUI() {
    	return setupGUI();
    }

	/*
	 * <p>
	 * This method reflects what was read from a script into the tree.  
	 * This method is called to modify the tree after it has been populated.
	 */
    private void reflectScriptSettings() {
        // This applies only to silent and edit-script installs.
        if (!installerAccess.isSilentInstall() && !installerAccess.isEditScriptInstall()) {
        	return;
        }
        
        /*
         * Loop through the products added so far to the silent list
         * and their associated locales. In each locale set the language
         * pack in the tree using the product prefixes.
         */
        HashMap latestHash = buildLatestSilentHash();
        
        // Bypass this if our latestHash is totally empty.
        if(latestHash.size() == 0)
        {
        	return;
        }
        
        // this modifies the tree according to the script! 
        Set locales = latestHash.keySet();
        Iterator locIter = locales.iterator();
        Vector silentLocProducts = new Vector();
        while (locIter.hasNext()) {
        	String locale = (String) locIter.next();
        	Hashtable lpNodes = (Hashtable) latestHash.get(locale);
        	Enumeration nodes = lpNodes.keys();
        	while (nodes.hasMoreElements()) {
        		silentLocProducts.add((String) lpNodes.get(nodes.nextElement()));
        	}
        }
        
	    // make modifications!
        ServerLog.println("LPSWP> reflectScriptSettings: set silent products");
        Enumeration e = silentLocProducts.elements();
        while (e.hasMoreElements()) {
        	// StringTokenizer drops empty tokens, so "$P" yields one token and is skipped. Tokens
        	// after the second are ignored.
        	StringTokenizer tok = new StringTokenizer((String) e.nextElement(), "$");
            if(tok.countTokens()<2){
                continue;
            }

            String currentLocale = tok.nextToken();
            String product = tok.nextToken();
    
            ServerLog.println("LPSWP> enable lp for product " + product + " locale " + currentLocale);
            
		    // enable the product
		   	enableProductTree(currentLocale, product);
        }
    }

    public boolean uninstallExecute() {
        ipp = installerAccess.getInstallerProductProps();

        // await script info
        reflectScriptSettings();
        
        if (consoleInstall) {
        	// Check to see if this script is being run in interactive mode
        	if (installerAccess.isInteractiveInstall()) {
				LPSelectTreeConsole cons = 
					new LPSelectTreeConsole(
						installerAccess, treeModel, 10
	            	);
				cons.display();
			}
			/* Otherwise, do nothing and go to the system check. The default
			 * choices will be the selected language packs.
			 */
 
        }
        else {
            nextButton.setEnabled(true);
            splitPane.setDividerLocation(
            	new Double(msg("ComponentSelectWizardPanel.splitPaneDividerLocation"))
            		.doubleValue());
        }
        return true;
    }
    
    public boolean uninstallOkToContinue(){
        return installOkToContinue();
    }
    
	/**
	 * Get a properly initialized DiskSpaceUtils, reusing the one of the
	 * tree model if there is one.
	 */
	private void addDiskspaceUtils() {
		if (treeModel != null) {
			dsu = treeModel.getDiskspaceUtils();
		}
		if (dsu == null) {
			// add the bytes we previously learned here
			DebugLog.debug(19,"LPSWP> create DSU with " + bytesToBeInstalled + " extra bytes");
			dsu = new DiskspaceUtils(installerAccess, bytesToBeInstalled);
		}
		if (compInfoHash != null) {
			dsu.setCompInfoHash(compInfoHash);
		}
		if (treeModel != null) {
			treeModel.setDiskspaceUtils(dsu);
		}

		// tell the product props store how much load we're up to
		installerAccess.getInstallerProductProps().
			setTotalRequiredBytes(dsu.getBaseBytes());		
	}
	
   /*
    * <p>
    * This method builds a mapping from bare info given by user about locales and products
    * to full identifiers.  For each locale, we store a hash {bare silent product, full product}
    */
    protected HashMap buildLatestSilentHash(){
    	ipp = installerAccess.getInstallerProductProps();
    	DebugLog.debug("LPSWP> buildLatestSilentHash");
        Hashtable versionHash = new Hashtable();
        Hashtable greatestHash = new Hashtable();
        HashMap latestHash = new HashMap();

        Hashtable lpVersionHash = new Hashtable();
        Hashtable lpGreatestHash = new Hashtable();
        Hashtable lpLatestHash = new Hashtable();
        
        /*
         * Vector to store all the missing products that we couldn't
         * match in the content so far.
         */
        Vector missingProducts = new Vector();

		/*
		 * Add support for combined archive scripts. As such, we don't want to log
		 * missing silent products in the combinedScript case.
		 */
		boolean isCombinedScript = false;
    	if (installerAccess.isFeatureEnabled("combinedScript")) {
	        SilentInstallManager sim = installerAccess.getSilentInstallManager();
			isCombinedScript = sim.getCombinedScript();
			ServerLog.println("LPSWP> combined script? ", Boolean.toString(isCombinedScript));
		}

		// The list is null until setSilentInstallLocProducts is called; an empty map is then
		// returned and reflectScriptSettings does nothing.
		if (silentLocProdList == null) {
			DebugLog.debug("LPSWP> There are no silent localization products for buildLatestSilentHash");
			return latestHash;
		}

		String[] silentLocProducts = (String[]) silentLocProdList.toArray(new String[0]);

		// Go over all products selected for install.
		String products[] = null;
		// An installer needs both remote and local products. If either list is null, the other is
		// used alone; both null returns an empty map.
		if (installerAccess.isInstaller()){
			/*
			 * We need both the remote- and local-installed products, so we build it here by concatenating
			 * 2 product lists.
			 */
			String enabledRemoteProducts[] = ipp.getEnabledRemoteProducts();
			String localProducts[] = ipp.getLocalProducts();
			if (enabledRemoteProducts == null) {
				products = localProducts;
			} else if (localProducts == null) {
				products = enabledRemoteProducts;
			} else {
				products = new String[enabledRemoteProducts.length + localProducts.length];
				System.arraycopy(enabledRemoteProducts, 0, products, 0, enabledRemoteProducts.length);
				System.arraycopy(localProducts, 0, products, enabledRemoteProducts.length, localProducts.length);
			}
		}
		else{
			products = ipp.getLocalProducts();
		}

		if (products == null) {
			DebugLog.debug("LPSWP> There are no products for buildLatestSilentHash");
			return latestHash;
		}

		// Build a hash of the nodeName with the greatest version.  This is for selecting the proper Language packs to install.
		for (int i = 0; i < products.length; i++) {
			String product = products[i];
			if (ipp.productIsLanguagePackType(product)) {
				continue;
			}
			String nodeName = ipp.getNodeName(product);
			String existVersion = (String) versionHash.get(nodeName);
			String newVersion = ipp.productVersionString(product, installerAccess.getEncryptionLevel());
			// if we do not have a version yet or we find a newer version, then use this
			if ((existVersion == null) || DistManUtils.compareVersions(newVersion, existVersion) == 1) {
				greatestHash.put(ipp.getNodeName(product), product);
				versionHash.put(ipp.getNodeName(product), newVersion);
				DebugLog.debug("LPSWP> store " + product + " as greatest version");
			}
		}

		/*
		 * Go over the products, check if any of them are LP types and try to figure out -by installation package flags-
		 * not only the locale, but also which product they are attached to.
		 */
		String[] lpProducts = null;
		// In installer mode, LP candidates come from all remote products, not only enabled ones;
		// the attach targets above come from enabled remote plus local products.
		if(installerAccess.isInstaller()){
			lpProducts = ipp.getRemoteProducts();
		}
		else{
			lpProducts = ipp.getLocalProducts();
		}
		
		if (lpProducts == null) {
			return latestHash;
		}
		
		// Only the greatest-version LP per node name is kept in lpGreatestHash, so only its attach
		// targets are linked below.
		for (int i = 0; i < lpProducts.length; i++) {
			String product = lpProducts[i];
			if (!ipp.productIsLanguagePackType(product)) {
				continue;
			}
			String nodeName = ipp.getNodeName(product);
			
			String existVersion = (String) lpVersionHash.get(nodeName);
			String newVersion = ipp.productVersionString(product, installerAccess.getEncryptionLevel());
			// if we do not have a version yet or we find a newer version, then use this
			if ((existVersion == null) || DistManUtils.compareVersions(newVersion, existVersion) == 1) {
				lpGreatestHash.put(ipp.getNodeName(product), product);
				lpVersionHash.put(ipp.getNodeName(product), newVersion);
				DebugLog.debug("LPSWP> store " + product + " as greatest version");
			}			
		}
		// Now we've stored the products in versionHash and greatestHash
		Enumeration keys = lpGreatestHash.keys();
		while (keys.hasMoreElements()) {
			String lpNodeName = (String) keys.nextElement(); // This is the simple name of the LP product
			String lpProduct = (String) lpGreatestHash.get(lpNodeName); // This is the full string that represents the LP product

			// Get products to which the LP is tied to.
			String[] targetProducts = ipp.getTargetDependProducts(products, lpProduct, "attachedToRegexp", "attachedToVersionRegexp");
			
			if (targetProducts != null) {
				for (int i = 0; i < targetProducts.length; i++) {
					// For each of these products, add the links to each language package
					String targetNodeName = ipp.getNodeName(targetProducts[i]);
					// get the greatest that matches this product
					String targetProduct = (String) greatestHash.get(targetNodeName);
					if (targetProduct == null) {
						DebugLog.debug("LPSWP> skip lp " + lpProduct + ", because there is no installed or selected for install product " + targetProducts[i]);
						continue;
					}
	
					// Now parse the locale from the product
					String locale = null;
					// The locale comes from the first "locale=" flag only, e.g. "locale=de" gives
					// "de". An LP without such a flag is never linked.
					String strFlags = ipp.getProductFlags(lpProduct);
					if (strFlags != null) {
						String[] flags = DistManUtils.scalarToArray2(strFlags);
						for (int j = 0; j < flags.length; j++) {
							String flag = flags[j];
							if (flag.startsWith("locale=")) {
								locale = flag.substring(flag.indexOf("=") + 1);
								break;
							} // endif
						} // endfor
					} // endif
	
					// If we found a locale, then add it to the map. Otherwise skip adding it
					if (locale != null) {
						StringBuffer prodBuf = new StringBuffer();
						prodBuf.append(locale).append("$");
						prodBuf.append(targetNodeName);
						ServerLog.println("LPSWP> link " + prodBuf.toString() + " to " + targetProduct);
						// The key is "locale$targetNodeName", e.g. "de$X". If several LPs share a
						// locale and target, the last one processed overwrites the earlier ones;
						// the value is always the greatest target product.
						lpLatestHash.put(prodBuf.toString(), targetProduct);
					} 
					else{
						DebugLog.debug(13, "LPSWP> Skip lp product " + lpProduct + ", because it is missing the locale flag.");
					}
				} // end for
			}
		}   // end while
            
		// Follow this algorithm:
		// foreach silent locale product:
		// 		find attach-to product
		// 		find-latest-compatible-product
		// 		log the product.latest into the result hash
		for (int i=0; i<silentLocProducts.length; i++) {
			
			String silentLocProd = silentLocProducts[i];
                
			// Only the first "$" splits the entry. Everything before it is the language and
			// everything after it is the product, e.g. "de$P" gives "de" and "P".
			int index = silentLocProd.indexOf("$");
			if(index < 0){
				/*
				 * Couldn't find the language name. Skip this product.
				 */
				DebugLog.debug(12,"LPSWP> Skipping the silent localization product "+ silentLocProd+ ", because it is not in the correct format <lang>$<attach-to-product>");
				continue;
			}
			String silentLang = silentLocProd.substring(0,index);
			String silentProd = silentLocProd.substring(index+1);
				
			/*
			 * Now that we have the plain product name and locale from the user specified
			 * locale/product, we can compare to the highest installed version of this product.
			 */
			String nodeName = ipp.getNodeName(silentProd);
			String build=ipp.subPath(silentProd,2,2);
			String greatestProduct = 
					(String) lpLatestHash.get(silentLang+"$"+nodeName);
			// The locale may be given as "iw" while the LPs are flagged
			// with "locale=he". Look for both.
			if (greatestProduct==null && "iw".equalsIgnoreCase(silentLang) && (String) lpLatestHash.get("he$"+nodeName)!=null) 
			{
				silentLang = "he";
				greatestProduct = (String) lpLatestHash.get("he$"+nodeName);
				ServerLog.println("LPSWP> can't find locale iw LP, but found locale he");
			}
				
			String greatestProdBuild = ipp.subPath(greatestProduct,2,2);
				
			if(greatestProduct==null){
				// This is true unless the run is an image-writer install that is not interactive.
				// Only in that mode are unmatched script entries left out of missingProducts, so
				// they never reach the error report below.
				if(((installerAccess.isImageWriterInstall()) && (!installerAccess.isInteractiveInstall())) == false){
					missingProducts.add(silentLocProd);
				}
				DebugLog.debug("LPSWP> problem, there are no language packs for product "+silentLocProd+"!");
				continue;
			}
				
			Hashtable currentLangLatestHash =  
					(Hashtable)latestHash.get(silentLang);
			if(currentLangLatestHash==null){
				currentLangLatestHash = new Hashtable();
			}
				
			// The value stored is "locale$attachProduct", where attachProduct is the
			// greatest-version product the LP attaches to, not the LP itself.
			// reflectScriptSettings later splits it at "$" and checks the tree leaf with that
			// canon name.
			String latestProduct = silentLang+"$"+greatestProduct;
				
			// special case for X.latest products:
			if(build.toUpperCase().endsWith(".LATEST")){
				String silentProdPrefix = build.substring(0,build.lastIndexOf("."));
				if(!greatestProdBuild.startsWith(silentProdPrefix)){
					if(((installerAccess.isImageWriterInstall()) && (!installerAccess.isInteractiveInstall())) == false){
						missingProducts.add(silentLocProd);
					}
					DebugLog.debug("LPSWP> problem, there is no component to match "+
							    silentLocProd+"!");
					continue;						
				}
						
				currentLangLatestHash.put(nodeName,latestProduct);
				DebugLog.debug("LPSWP> replacing .latest product "+silentLocProd+" with "+latestProduct);
			} else {
				// normal case
				if(greatestProduct.equals(silentProd)==false){
					missingProducts.add(silentLocProd);
					continue;
				}
				DebugLog.debug("LPSWP> Found localization "+silentLang+" for product "+silentProd+".");
						
				currentLangLatestHash.put(nodeName,latestProduct);
			}
				latestHash.put(silentLang,currentLangLatestHash);
            } 
                
            // Mismatches are reported only for non-combined scripted installer runs. The
            // registered error lists names separated by spaces; the dialog or console text below
            // puts one name per line, wrapped in newlines.
            if(isCombinedScript == false && installerAccess.isScriptedInstall(true) && (missingProducts.size()>0) && installerAccess.isInstaller()){
            	/*
            	 * If we have a missing product, then we need to record an error so
            	 * that we know the script had some mismatches. There would be no
            	 * way to tell this otherwise. Additionally, the script install
            	 * will not show what products were mismatched, so we need to
            	 * show this to the user.
            	 */
            	String scriptName = "";
            	SilentInstallManager sim = installerAccess.getSilentInstallManager();
            	if(sim != null){
            		scriptName = sim.getReadFilename();
                    if (scriptName == null) {
                        scriptName = "";
                    }
            	}
            	StringBuffer strProducts = new StringBuffer();
            	for(int i=0;i<missingProducts.size();i++){
            		strProducts.append(missingProducts.elementAt(i));
            		if(i<(missingProducts.size()-1)){
            			strProducts.append(" ");
            		}
            	}
            	
                installerAccess.registerError(
                new InstallerError(
                "Installer",
                0,
                msg("LangPackSelectWizardPanel.missingProducts", scriptName, strProducts.toString())));

                strProducts = new StringBuffer();
                strProducts.append("\n");
            	for(int i=0;i<missingProducts.size();i++){
            		strProducts.append(missingProducts.elementAt(i));
            		if(i<(missingProducts.size()-1)){
            			strProducts.append("\n");
            		}
            	}
        		strProducts.append("\n");
        		
        		String msg = msg("LangPackSelectWizardPanel.missingProducts", scriptName, strProducts.toString());
        		if (installerAccess.isConsoleInstall() == false) {
                    Hashtable<String, Object> settings = new Hashtable<String, Object>();
                    settings.put("timeout", "60000");
                    settings.put("resize", "true");
                    settings.put("vScroll", "asNeeded");
                    settings.put("hScroll", "never");
                    
                    InstallerDialog.errorMessage(
                        msg,
                        null, // instId
                        settings);
        		}				
        		else {
        			System.out.println(msg);
        		}
            }
               
            return latestHash;
    }
    
   /**
    * Place custom panels into product definition store, depending
    * on what language packs are enabled and what custom panels
    * they enable.  This is how the wizard can be told to insert
    * panels and have them run.
    */
   protected void insertCustomPanels() {
	   DebugLog.println("LPSWP> insertCustomPanels");
	   // this jar load is required for finding the class names
	   loadLocalJars();

	   // proceed with info from ipp
       InstallerPanelManager iPM = null;
       try {
			iPM = installerAccess.getInstallerPanelManager();
		} catch (IllegalAccessException iae) {
			DebugLog.println("LPSWP> Cannot access installer panel manager, custom panels for langpacks will not be inserted");
			return;
		}
		
		if (installerAccess.getImageWriterInstall()) {
			return;
		}
		
		// lists of enabled and disabled panels
	    Hashtable onHash = new Hashtable();
	    Hashtable offHash = new Hashtable();	
		listLPCustomPanels(onHash, ipp.getRemoteProducts(), true);
		listLPCustomPanels(offHash, ipp.getRemoteProducts(), false);
		listLPCustomPanels(onHash, ipp.getLocalProducts(), true);
		listLPCustomPanels(offHash, ipp.getLocalProducts(), false);
		
		// collect the panel classes of non-LP products which should
		// NOT be removed even though their panel canon is in offHash
		Set protectedSet = new HashSet();
		protectedPanels(protectedSet, ipp.getRemoteProducts());
		protectedPanels(protectedSet, ipp.getLocalProducts());
		
		// Disabled-LP panels are removed before enabled ones are inserted. A class shared by a
		// disabled and an enabled LP panel therefore ends up inserted. Classes in protectedSet are
		// never removed.
		Enumeration e = offHash.keys();
		while (e.hasMoreElements()) {
			String panelCanon = (String) e.nextElement();
			String panelClass = ipp.getProp(
				panelCanon, "class");
			if (protectedSet.contains(panelClass)) {
				DebugLog.println("LPSWP> do not touch class " + panelClass);
				continue;
			}
			DebugLog.println("LPSWP> remove panel " + panelCanon +
				" class " + panelClass);
			iPM.removeInstallerPanel(
				ipp.getProp(panelCanon, "class"));
		}
		e = onHash.keys();
		while (e.hasMoreElements()) {
			String panelCanon = (String) e.nextElement();
			DebugLog.println("LPSWP> insert panel " + panelCanon);
			// With installerPanelSort, panels are inserted without sorting one by one, then the
			// single call after the loop passes null and true.
			if (installerAccess.isFeatureEnabled("installerPanelSort")) {
			    iPM.insertInstallerPanel(panelCanon, false);
            } else {
			    iPM.insertInstallerPanel(panelCanon);
			}
		}
		if (installerAccess.isFeatureEnabled("installerPanelSort")) {
		    iPM.insertInstallerPanel(null, true);
        }
		ServerSideUtils ssu = new ServerSideUtils(installerAccess);
		ssu.insertObsoleteCustomPanels();
		iPM.installerStoreDump();
   }
   
   /**
    * We produce a list of classes for panels of non-LP products
    * that must not be removed.
    */
   private void protectedPanels(
		   Set<String> protectedSet, String[] products) {
		   
	   if (products == null) {
		   return;
	   }
	   
	   ServerLog.println("LPSWP> protectedPanels");
	   
       for (int i = 0; i < products.length; i++) {
           if(ipp.productIsLanguagePackType(products[i])){
               continue;
           }
		   // 'always' execute panels are never removed
            if (installerAccess.isFeatureEnabled("getAlwaysExecutePanels")) {
                String alwaysExecuteArray[] = ipp.getAlwaysExecutePanels(products[i]);
                if (alwaysExecuteArray != null) {
                    for (int j = 0; j < alwaysExecuteArray.length; j++) {
                    	String className = ipp.getProp(alwaysExecuteArray[j], "class");
        	            ServerLog.println("LPSWP> Adding AlwaysExecutePanel ", 
        	            		className, " as a class not to be removed");
        	            protectedSet.add(className);
                    }
                }
            }
            // Panels of disabled non-LP products are not protected, so an off LP panel sharing
            // their class can be removed.
            if (!ipp.productIsEnabled(products[i])) continue;
			String[] installerPanels = ipp.getInstallerPanels(products[i]);
			if (installerPanels == null) {
				continue;
			}
			ServerLog.println("LPSWP> adding panels for ", products[i]);
			for (int j = 0; j < installerPanels.length; j++) {
				String panelCanon = products[i] + "/panels/" + installerPanels[j];
				String panelClass = ipp.getProp(panelCanon,"class");
				if(panelClass==null){
					ServerLog.println("LPSWP> product ",panelCanon,
						" has problems with panels, skipping");
					continue;
				}
	            ServerLog.println("LPSWP> Adding ",
	                panelClass, " as a class not to be removed");
				protectedSet.add(panelClass);
			}
		}
   }
   
   /**
    * For each language pack product, collect the installer panels which are
    * enabled (or disabled, if enabled is false) in the panelHash passed into the method.
    * @param panelHash the output map for panel/product canonical definition
    * @param products list of products to process, may be null
    * @param enabled if true, panels enabled by LPs are found, else turned off
    */
   protected void listLPCustomPanels(
		Hashtable panelHash, String[] products, boolean enabled) {
		   
	   if (products == null) {
		   return;
	   }
       for (int i = 0; i < products.length; i++) {
           /*
            * We only want to look at language pack products
            */
           if (!ipp.productIsLanguagePackType(products[i])) {
			   continue;
           }
           if (ipp.productIsEnabled(products[i]) != enabled) {
           	continue;
           }
			String[] installerPanels = ipp.getInstallerPanels(products[i]);
			if (installerPanels == null) {
				continue;
			}
			DebugLog.println("LPSWP> " + products[i] + 
				" contains LP installer panels");
			for (int j = 0; j < installerPanels.length; j++) {
				String panelCanon = products[i] + "/panels/" + installerPanels[j];
				// Panels to turn off are collected regardless of stage. Only panels to turn on are
				// filtered by stage below.
				if (!enabled) {
					DebugLog.println("LPSWP> add " + panelCanon +
						" as a LPpanel to be turned off");
					// Key and value are both the panel canon, so the Hashtable acts as a set and
					// duplicates collapse.
					panelHash.put(panelCanon, panelCanon);
					continue;
				}
				String stageName = ipp.getProp(panelCanon,"stage");
				int stage = InstallerPanelStore.stringToInstallerPanelStage(stageName);
				/***************************
				 * In editScript or dummy install mode, leave out the panels
				 * of later stages. If the LP is an uninstall
				 * product, however, we must still include those panels.
				 */
				if (!ipp.productIsUninstallType(products[i])) {
	                // In edit-script or dummy installs, panels of stage 12 or higher are left out,
	                // unless the LP is an uninstall-type product.
	                if (installerAccess.isEditScriptInstall() ||
	                	installerAccess.isDummyInstall()
						) {
						if (stage >= 12) {
							DebugLog.println("LPSWP> do not insert panel " + 
								panelCanon + " because in editScript or dummyInstall mode");
							continue;
						}
					}
				}
				DebugLog.println("LPSWP> add " + panelCanon + " as a LPPanel to be turned on");
				panelHash.put(panelCanon, panelCanon);
			}
		}
   }
}
