/*
 * Builds the summary screen shown before and after an install or uninstall, with a header message,
 * tabs that list products, language packs and updates as indented plain text, and a footer
 * supplied by the subclass; in console mode the same content is printed to standard output
 * instead. setupGUI(boolean) drives the GUI path: it clears the installer panel, adds the header,
 * renders the tree models from ReadyFinishTreeBuilder and ReadyFinishLPTreeBuilder into text
 * areas, creates the tabbed pane and then adds the tabs. On the panel shown after installing, a
 * second InstallerProductProps (ipp2) is loaded, and each leaf is sorted into the installed or
 * failed listing by whether its canonical name is in ipp2's local products set. Order matters in
 * two places: the tabbed pane must exist before any tab is added, and ipp2 must be loaded before a
 * tree walk reads it. The shared gbc field is passed between the layout helpers, and addTextField
 * takes its row from it.
 */
package com.wm.distman.custominstall;

import com.softwareag.installer.fixes.tree.IFixTree;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DeliteCustomPainter;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerWizardPanel;
import com.wm.distman.install.InstallImageWriter;
import com.wm.distman.install.InstallerProductProps;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public abstract class ReadyFinishWizardPanel extends GenericInstallerWizardPanel {
    protected InstallerProductProps ipp = null;
    protected ReadyWizardUtils rwu = null;
    protected JTextArea compTree = null;
    protected JTextArea lpTree = null;
    protected JTextArea updatesTree = null;
    protected ComponentSelectTreeModel model = null;
    protected ReadyFinishTreeBuilder rftb = null;
    protected LPSelectTreeModel LPmodel = null;
    protected ReadyFinishLPTreeBuilder rfLPtb = null;
    protected boolean readmeText = false;
    /**
     * Product properties reloaded from the installer whenever the post-install view is built;
     * membership of a leaf's canonName in its local products set marks that leaf as installed.
     */
    private InstallerProductProps ipp2;
    /**
     * Text listings of the products and language packs that are absent from ipp2 after installing,
     * or null when none are absent.
     */
    private JTextArea compTreeFailed;
    private JTextArea lpTreeFailed;
    /**
     * SPACE1 and SPACE2 pad each tab title on both sides; SPACE2 is also the indent added for each
     * tree level below the first.
     */
    private final String SPACE1 = "   ";
    private final String SPACE2 = "    ";
	JPanel mainPanel;
    JPanel headerPanel;
	JTabbedPane tabbedPane;
	JPanel productsTab;
	JPanel languagesTab;
	JPanel updatesTab;
	JScrollPane productsScrl;
	JPanel tabsPanel;
    DMLabel headerTxtLabel;
    /**
     * Constraints object shared by the layout helpers; addTextField reads its gridy to choose the
     * next row, so every reassignment changes where later components go.
     */
    GridBagConstraints gbc;
    GridBagLayout gbl = new GridBagLayout();
    ComponentSelectTreeModel tree;
    LPSelectTreeModel treeLPs;
    /**
     * Set only by the console path; addUpdatesTab uses a local variable of the same name instead.
     */
    String updatesTreeAsString;
   
    /*
     * abstract methods to be filled out
     */
    protected abstract String genHeaderText();
    /**
     * addLPHeaderText is also called from the console path with all three arguments null, so
     * implementations must cope with having no panel.
     */
    protected abstract void addFooter(DMPanel dmPanel, GridBagLayout gbl, GridBagConstraints constraints);
    protected abstract void addLPHeaderText(DMPanel panel, GridBagLayout gbl, GridBagConstraints gbc);
    /*
     * Add the header panel (text) to the display
     */
    public void addHeaderPanel(GridBagLayout gBL,GridBagConstraints gbc) {
        // In console mode a non-empty message is printed after two blank lines and no Swing
        // components are built; an empty message falls through to the GUI code below.
        String msg =  genHeaderText();
		if (consoleInstall && (!"".equals(msg))) {
			System.out.println("");
			System.out.println("");
			System.out.println(msg);
			return;
        }
        // The header goes in row 0 of mainPanel and the tabs in row 1, with weighty 0.5 against
        // 6.0, so the tabs take about 6/6.5 of the extra vertical space shared between those two
        // rows.
        headerPanel = new JPanel();
        headerPanel.setLayout(new GridBagLayout());
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0.5;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 10, 0, 10);
        mainPanel.add(headerPanel, gbc);
		headerTxtLabel = new DMLabel(msg);
        headerTxtLabel.setEditable(false);
        headerTxtLabel.setLineWrap(true);   
        // Only the local parameter is replaced here, so the caller's constraints object keeps the
        // settings used for the header panel.
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        headerPanel.add(headerTxtLabel, gbc);       
    }
    /**
     * Builds a message key as prefix, then install or uninstall, then LangPack when lp is set,
     * then a suffix for the install mode, and looks it up with msg. For example, with prefix
     * "FinishedWizardPanel." in a GUI edit-script install that is not creating a Docker image, the
     * key is "FinishedWizardPanel.installEditScriptGUI" and the record file name is passed as its
     * argument.
     */
    public String genHeaderText(String prefix, boolean lp) {
        // In script and edit-script modes, language pack headers produce an empty string.
        if (lp && (installerAccess.isEditScriptInstall()|| installerAccess.isScriptInstall())) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
		String arg = null;
		String msg = null;
		sb.append(prefix);
		if (installerAccess.isInstaller()) {
			sb.append("install");
		} else {
			sb.append("uninstall");
		}
        if (lp) {
            sb.append("LangPack");
        }
		if (installerAccess.isEditScriptInstall()) {
			if (installerAccess.isDockerCreateImage()) {
				if (installerAccess.getCommandLineArgs().isWriteScript()) {
					sb.append("WriteScript");
					arg = installerAccess.getRecordFilename();
				} else {
					sb.append("DockerImage");
				}
			} else {
				sb.append("EditScript");
				arg = installerAccess.getRecordFilename();
			}
		} else if (installerAccess.isWriteImageScriptInstall()) {
			// In write-image-script mode the finished panel uses the WriteScript key and the ready
			// panel uses EditScriptImage; both keys receive the record file name.
			if ("FinishedWizardPanel.".equals(prefix)) {
				sb.append("WriteScript");
			} else {
				sb.append("EditScriptImage");
			}
			arg = installerAccess.getRecordFilename();
		} else if (installerAccess.isScriptInstall()) {
			sb.append("WriteScript");
			arg = installerAccess.getRecordFilename();
		} else if (installerAccess.isImageWriterInstall()) {
			sb.append("Image");
			InstallImageWriter iiw = installerAccess.getInstallImageWriter();
			// Only the image file's name is shown, without its directory, because File.getName
			// drops the parent path.
			File imgFile = iiw.getImageFile();
			arg = imgFile.getName();
		} else {
			sb.append("Generic");
		}
		// Only the finished panel in edit-script mode gets a Console or GUI suffix, so the two
		// kinds of front end can word that message differently.
		if (installerAccess.isEditScriptInstall() && "FinishedWizardPanel.".equals(prefix)) {
			if (consoleInstall) {
				sb.append("Console");
			} else {
				sb.append("GUI");
			}
		}
		// Modes that set no file name use the message form with no argument; all other modes pass
		// the name as a parameter.
		if (arg == null) {
			msg = msg(sb.toString());
		} else {
			msg = msg(sb.toString(),arg);
		}
        return msg;
    }
    private void addProductsTab() {
		// During an install the tab is always attempted; addTabToTabbedPaneInReadyFinishPanel
		// skips it on its own when compTree is null.
		if (!installerAccess.isInstaller()) {
			// uninstall: if no products are installed, return
			InstallerProductProps ipp = installerAccess.getInstallerProductProps();
			Set<String> localSelectedProductsAndLPs = installerAccess.getInstallerProductProps().getLocalEnabledProductsSet();
			// Counts only real products: language packs and any name containing "CustomInstall"
			// are excluded, so an uninstall that has only those enabled shows no Products tab.
			long productsCount = localSelectedProductsAndLPs.stream().filter(p -> !ipp.productIsLanguagePackType(p)).filter(p -> !p.contains("CustomInstall")).count();
			if (productsCount == 0) {
				return;
			}
		}
		addTabToTabbedPaneInReadyFinishPanel(compTree,msg("ReadyFinishWizardPanel.ProductsTab"),null,null);
	}
    private void addFailedProductsTab() {
        // Shows the failed listing under a red message, followed by the installed listing when
        // there is one.
        addTabToTabbedPaneInReadyFinishPanel(compTree,msg("ReadyFinishWizardPanel.ProductsTab"),compTreeFailed,msg("FinishedWizardPanel.installGenericFailed"));
    }
    private void addLPTab() {
		if (!installerAccess.isInstaller()) {
			// uninstall: if no language packs are installed, return
			InstallerProductProps ipp = installerAccess.getInstallerProductProps();
			Set<String> localSelectedProductsAndLPs = installerAccess.getInstallerProductProps().getLocalEnabledProductsSet();
			// The reverse filter of addProductsTab: only language pack entries count, and a count
			// of zero suppresses the tab.
			long lpsCount = localSelectedProductsAndLPs.stream().filter(p -> ipp.productIsLanguagePackType(p)).count();
			if (lpsCount == 0) {
				return;
			}
		}
		addTabToTabbedPaneInReadyFinishPanel(lpTree,msg("ReadyFinishWizardPanel.LandguagesTab"),null,null);
    }
    private void addFailedLPTab() {
        addTabToTabbedPaneInReadyFinishPanel(lpTree,msg("ReadyFinishWizardPanel.LandguagesTab"),lpTreeFailed,msg("FinishedWizardPanel.installGenericFailedLP"));
    }
    private void addUpdatesTab() {
        String updatesTreeAsString = getUpdatesTreeAsString();
        // updatesTree is replaced only when the fix tree renders to non-blank text; otherwise it
        // keeps whatever it held before, and a null value means no Updates tab is added.
        if (updatesTreeAsString != null && !updatesTreeAsString.trim().equals("")) {
            updatesTree = new JTextArea(updatesTreeAsString);
        }
		addTabToTabbedPaneInReadyFinishPanel(updatesTree,msg("ReadyFinishWizardPanel.UpdatesTab"),null,null);
    }
    
    /**
     * Adds one tab. With no failed text, the tab holds a scroll pane around treeTxt. With failed
     * text, a holder panel inside a scroll pane stacks the red message in row 0, the failed list
     * in row 1, a separator in row 2, a blue label in row 3 and the installed list in row 4.
     * Returns with no tab when both text areas are null.
     */
    private void addTabToTabbedPaneInReadyFinishPanel(JTextArea treeTxt,String title,JTextArea treeTxtFailed,String msgFailed)	
    {
    	if (treeTxt == null && treeTxtFailed == null)
    	{
    		return;
    	}

    	title = SPACE1 + title + SPACE2;
    	// productsTab and productsScrl are fields that are overwritten for every tab, so after
    	// setup they refer only to the last tab added.
    	productsTab = new JPanel();
    			
    	productsTab.setLayout(new GridBagLayout());
    	tabbedPane.addTab(title, productsTab);	
    			
    	productsScrl = new JScrollPane();
    	gbc = new GridBagConstraints();
    	gbc.gridx = 0;
    	gbc.gridy = 0;
    	gbc.weightx = 1;
    	gbc.weighty = 1;
    	gbc.fill = GridBagConstraints.BOTH;
    	gbc.insets = new Insets(10, 0, 10, 0);
    	
    	productsTab.setBorder(BorderFactory.createTitledBorder(
    				BorderFactory.createLineBorder(DeliteCustomPainter.getDefaultBackgroundColor())
    	,null));
    	
    	if (treeTxtFailed != null)
    	{
    		JScrollPane scrollPane1 = new JScrollPane();
    		productsTab.add(scrollPane1, gbc);
			JPanel holder = new JPanel();
			holder.setLayout(new GridBagLayout());
			scrollPane1.setViewportView(holder);
			if (null != msgFailed)
			{
				// Set to -1 because addTextField places its field at gridy + 1, which puts the red
				// message in row 0.
				gbc.gridy = -1;
	    		addTextField(holder,Color.RED,msgFailed);
			}
			gbc = new GridBagConstraints();			
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;
			holder.add(treeTxtFailed,gbc);
			addStylePropertiesToTree(treeTxtFailed);
			
			JSeparator separator1 = new javax.swing.JSeparator();
			gbc = new GridBagConstraints();
			gbc.insets = new Insets(0, 10, 0, 10);
			gbc.gridx = 0;
	        gbc.gridy = 2;
	        gbc.weightx = 0.1;
	        gbc.weighty = 0.1;
	        gbc.fill = GridBagConstraints.BOTH;
			holder.add(separator1,gbc);
			// gbc.gridy is still 2 from the separator at this point, so addTextField puts the blue
			// label in row 3, directly above the list in row 4.
			if (treeTxt != null)
			{
	    		addTextField(holder,Color.BLUE,"Successfully installed products:");
				gbc = new GridBagConstraints();			
				gbc.gridx = 0;
				gbc.gridy = 4;
				gbc.weightx = 1;
				gbc.weighty = 1;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.insets = new Insets(10, 0, 10, 0);
				holder.add(treeTxt,gbc);
				addStylePropertiesToTree(treeTxt);
			}
    	}
    	else
    	{
    		// The early return guarantees that treeTxt is non-null on this branch.
    		addStylePropertiesToTree(treeTxt);
    		productsTab.add(productsScrl, gbc);
    		productsScrl.setViewportView(treeTxt);
    		
    	}
    }
    /*
     * A JTextField shown as a label: not editable, no border and its own font color.
     */
		void addTextField(JPanel holder, Color color,String msg) {
			JTextField msgFailedField = new JTextField(msg);	
			msgFailedField.setEditable(false);
			msgFailedField.setBorder(BorderFactory.createEmptyBorder());
			msgFailedField.setForeground(color);
			// The row is one below the shared constraints' current gridy, and gbc is then
			// replaced, so a following call continues from this row.
			int row = gbc.gridy + 1;
			gbc = new GridBagConstraints();			
			gbc.gridx = 0;
			gbc.gridy = row;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(0, 10, 0, 0);
			holder.add(msgFailedField,gbc); 
		}
		
	/**
	 * Must run before any add*Tab call, because those methods add to tabbedPane; every call
	 * creates a new pane and places it in row 1 of mainPanel below the header.
	 */
	public void drawTabbedPane() {
        tabsPanel = new JPanel();
        tabsPanel.setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 6.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 10, 10, 10);
        mainPanel.add(tabsPanel, gbc);
        tabbedPane = new JTabbedPane();
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        tabsPanel.add(tabbedPane, gbc);
	}

    /**
     * Uses the painter's default background and foreground colors for selected text in the
     * read-only listings.
     */
    private void addStylePropertiesToTree(JTextArea tree) {
        tree.setEditable(false);
        tree.setSelectionColor(DeliteCustomPainter.getDefaultBackgroundColor());
        tree.setSelectedTextColor(DeliteCustomPainter.getDefaultForegroundColor());
    }

  /**
     * Load the tree with the components needed to be installed.
     *
     * @return true if display is successfully set up
     * false if the display for any reason can't be set up
     */
    public abstract boolean setupGUI();
	/**
	 * Lays out the whole panel and always returns true. removeAll at the start keeps repeated
	 * calls, from the init and setup hooks, from stacking duplicate components. The busy cursor is
	 * set on the first frame returned by Frame.getFrames, or on null when there is none, and is
	 * cleared at the end.
	 */
	public boolean setupGUI(boolean isReady) {
        installerAccess.getPanel().removeAll();
        Frame currentFrame = null;   
        Frame[] allFrames = Frame.getFrames();
        currentFrame = allFrames != null && allFrames.length > 0 ? allFrames[0] : null;
        ServerSideUtils.setCursor(true,currentFrame);
        mainPanel = installerAccess.getPanel();
        mainPanel.setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        addHeaderPanel(gbl,gbc);
        // These listings are built with isInstalled true, so on the ready panel they hold every
        // selected entry, and after installing they hold only the entries found in ipp2.
        compTree = buildTree(isReady,true);
        lpTree = buildLPTree(isReady,true);
        drawTabbedPane();
 
		// Plain tabs are used when writing an image, when the installing feature is off, or when
		// no install is running; otherwise the failed listings are built as well.
		if (installerAccess.isImageWriterInstall()
				|| !installerAccess.isFeatureEnabled("isInstalling")
				|| !installerAccess.isInstalling()) {
			addProductsTab();
			addLPTab();
		    addUpdatesTab();
		} else {
            compTreeFailed = buildTree(isReady,false);
            lpTreeFailed = buildLPTree(isReady,false);
            // The failed layout is chosen only on the post-install panel, and only when some entry
            // is missing from the installed products.
            if (compTreeFailed == null || isReady) {
                addProductsTab();
            } else {
                addFailedProductsTab();
            }
            if (lpTreeFailed == null || isReady) {
                addLPTab();
            } else {
                addFailedLPTab();
            }
		    addUpdatesTab();
		}
        // The footer receives the shared gbc exactly as the tab code last left it.
        addFooter(installerAccess.getPanel(),gbl,gbc);
		ServerSideUtils.setCursor(false,currentFrame);
        return true;
    }
    
   /**
    * Sets the toggle click count to zero, uses a renderer with icons hidden, and then expands
    * every row.
    */
   protected void setupTree(JTree tree) {
        tree.setEditable(false);
        tree.setToggleClickCount(0);
        CBTreeCellRenderer cb = new CBTreeCellRenderer();
        cb.setIconDisplayed(false);
        tree.setCellRenderer(cb);
        expandTreeRows(tree);
    }
    protected void addNodeString(StringBuffer sB, CBTreeNode node) {
        // Indentation comes from the node's depth: the root prints with no indent, its children
        // with two spaces, and each deeper level with four more. For example, a path of length 3
        // gets "  " plus "    ", which is six spaces.
        TreeNode[] path = node.getPath();
        for (int i = 1; i < path.length; i++) {
            if (i == 1) {
                sB.append("  ");
            } else {
                sB.append(SPACE2);
            }
        }
        sB.append(node.getDisplayString());
        sB.append(DistManUtils.getLineSeparator());
    }
    /**
     * Walks the model in pre-order and appends one line for each node that should be listed. When
     * not on the ready panel and installing, count becomes the number of leaves below the node
     * that match isInstalled, so categories with no matching leaves are dropped. For example, a
     * category with one installed leaf and one missing leaf prints the category and the installed
     * leaf in the installed listing, and the category and the missing leaf in the failed listing.
     */
    protected void addNodeStrings(StringBuffer sB, CBTreeNode node,boolean isReady, boolean isInstalled) {
        if (node == null) {
            return;
        }
        int count = node.getChildCount();
        if (!isReady
            && installerAccess.isFeatureEnabled("isInstalling")
            && installerAccess.isInstalling()) {
            // This cast requires that the model's nodes are ComponentSelectTreeNode instances
            // whenever the installing view is built.
            count = countLeaves((ComponentSelectTreeNode) node,isInstalled);
        }
        // A node titled "Select All" is never printed while it has children, but its children are
        // still visited below.
        if ((count > 0 && !node.toString().equals("Select All")) || node.isLeaf()) {
			// A leaf whose canonName is missing from ipp2 belongs only to the failed listing.
			if (!isReady && node.isLeaf() && installerAccess.isFeatureEnabled("isInstalling") 
				&& installerAccess.isInstalling() 
				&& !ipp2.getLocalProductsSet().contains(((ComponentSelectTreeNode)node).canonName)) {
                if (!isInstalled) {
					addNodeString(sB,node);
				}
			} else if (count > 0 && !node.isLeaf()) {
				addNodeString(sB,node);
			} else if (isInstalled) {
				addNodeString(sB,node);
			}
		} 
        Enumeration e = node.children();
        while (e.hasMoreElements()) {
            CBTreeNode cNode = (CBTreeNode) e.nextElement();
            addNodeStrings(sB,cNode,isReady,isInstalled);
        }
    }
    /**
     * Returns 1 for a leaf whose presence in ipp2's local products matches isInstalled, and 0
     * otherwise; for an inner node, returns the sum of matching leaves in its subtree. ipp2 must
     * already be loaded.
     */
    protected  int countLeaves(ComponentSelectTreeNode node,boolean isInstalled) {
        int result = 0;
        if (node.isLeaf()) {
            String canonName = node.getCanonName();
            Set<String> localProductsSet = ipp2.getLocalProductsSet();
            if (isInstalled && localProductsSet.contains(canonName)) {
                return 1;
            } else if (!isInstalled && !localProductsSet.contains(canonName)) {
                    return 1;
            }
        } else {
            Enumeration e = node.children();
            while (e.hasMoreElements()) {
                CBTreeNode cNode = (CBTreeNode) e.nextElement();
                ComponentSelectTreeNode csNode = (ComponentSelectTreeNode) cNode;
                if (csNode.isLeaf()) {
                    String canonName = csNode.getCanonName();
                    Set<String> localProductsSet = ipp2.getLocalProductsSet();
                    if (isInstalled && localProductsSet.contains(canonName)) {
                        result++;
                    } else if (!isInstalled && !localProductsSet.contains(canonName)) {
                            result++;
                    }
                } else {
                    result = result + countLeaves(csNode,isInstalled); 
                }
            }
        }
        return result;
    }
    /**
     * Creates a new builder and model on every call and returns null when there is no model or
     * when the walk produces no lines, so callers treat "nothing to list" the same as "no tree".
     * In the post-install view, ipp2 is reloaded first so that membership reflects the current
     * local products.
     */
    public JTextArea buildTree(boolean isReady,boolean isInstalled) {
        rftb = new ReadyFinishTreeBuilder(installerAccess);
        model = rftb.buildTree();
        if (model == null) {
            return null;
        }
        if (!isReady
            && installerAccess.isFeatureEnabled("isInstalling")
            && installerAccess.isInstalling()) {
            ipp2 = new InstallerProductProps();
            ipp2.initInstallerProductProps(installerAccess, false);
        }

        StringBuffer sB = new StringBuffer();
        addNodeStrings(sB, (CBTreeNode) model.getRoot(),isReady,isInstalled);
		if (sB.length() == 0) {
			return null;
		}
        JTextArea textArea =  new JTextArea(sB.toString());
 		textArea.setEditable(false);
       
        return textArea;
    }
    /**
     * Same as buildTree but for the language pack model; it also replaces ipp2 when installing.
     */
    public JTextArea buildLPTree(boolean isReady,boolean isInstalled) {
        rfLPtb = new ReadyFinishLPTreeBuilder(installerAccess);
        LPmodel = rfLPtb.buildTree();
        if (LPmodel == null) {
            return null;
        }
        if (!isReady
            && installerAccess.isFeatureEnabled("isInstalling")
            && installerAccess.isInstalling()) {
            ipp2 = new InstallerProductProps();
            ipp2.initInstallerProductProps(installerAccess,false);
        }
        StringBuffer sB = new StringBuffer();
        addNodeStrings(sB, (CBTreeNode) LPmodel.getRoot(),isReady,isInstalled);
		if (sB.length() == 0) {
			return null;
		}
        JTextArea textArea =  new JTextArea(sB.toString());
 		textArea.setEditable(false);
        return textArea;
    }
    /**
     * Expanding rows reveals new rows, so the loop repeats until the row count stops growing. For
     * example, the counts go 0, then 2, then 5, then 5, and the loop stops when two passes see the
     * same count.
     */
    public void expandTreeRows(JTree tree) {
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
    public boolean installInit() {
        // Builds the GUI early only when the frame already exists and the install is not running
        // in the console.
        if (guiCreated && !installerAccess.isConsoleInstall()) {
            setupGUI();
        }
        return true;
    }
    public boolean uninstallInit() {
       if (guiCreated && !installerAccess.isConsoleInstall()) {
           setupGUI();
       }
       return true;
    }
    /**
     * setupGUI is also called in install/uninstallInit; calling it here sets up
     * the panel with the most recent data when it is displayed.
     */
    public boolean installSetupGUI() {
		return setupGUI();
	}
    public boolean uninstallSetupGUI() {
		return setupGUI();
	}
    /**
     * These three methods allow the panel in silent, console and Docker modes.
     */
    public boolean isSilentEnabled () { return true; }
    public boolean isConsoleEnabled () { return true; }
    public boolean isDockerModeEnabled () { return true; }

    public boolean installExecute() {
        // Execution only refreshes how the tree models are displayed and always reports success.
        fixTreeProblems();
        return true;
    }
    public boolean uninstallExecute() {
       fixTreeProblems();
       return true;
    }
    /**
     * Runs on the Swing event thread through invokeAndWait, so the caller blocks until every node
     * has been marked changed. Interruption and exceptions thrown by the task are logged, and the
     * method still returns true.
     */
    public boolean fixTreeProblems() {
        DebugLog.println("RFWP> fixTreeProblems");    
        if (!consoleInstall) {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.println("RFWP> firing updates");             
                        // The language pack model is refreshed only when a language pack listing
                        // was built.
                        fireUpdates(model);
                        if (lpTree != null) {
                            fireUpdates(LPmodel);
                        }
                    }
                });
            } catch (InterruptedException ie) {
                DebugLog.println("RFWP> InterruptedException: "+ie);
            } catch (InvocationTargetException ite) {
                DebugLog.println("RFWP> InvocationTargetException: "+ite);
            }
        }       
        return true;
    }
    public boolean installOkToContinue() {
		return true;
	}
    public boolean uninstallOkToContinue() {
		return installOkToContinue();
	}
    public void displayConsoleTree(ComponentSelectTreeModel model,boolean isReady,boolean isInstalled) {
        // ipp2 must be loaded before the walk in the post-install view, because countLeaves reads
        // it.
        if (!isReady
            && installerAccess.isFeatureEnabled("isInstalling")
            && installerAccess.isInstalling()) {
            ipp2 = new InstallerProductProps();
            ipp2.initInstallerProductProps(installerAccess,false);
        }
        displayConsoleTree((ComponentSelectTreeNode) model.getRoot(),isReady,isInstalled);
    }
    public void displayConsoleLPTree(LPSelectTreeModel model,boolean isReady,boolean isInstalled) {
        if (!isReady
            && installerAccess.isFeatureEnabled("isInstalling")
            && installerAccess.isFeatureEnabled("isInstalling")
            && installerAccess.isInstalling()) {
                ipp2 = new InstallerProductProps();
                ipp2.initInstallerProductProps(installerAccess,false);
        }
        // The language pack root is cast to ComponentSelectTreeNode, so the model's nodes must be
        // of that type.
        displayConsoleTree((ComponentSelectTreeNode) model.getRoot(),isReady,isInstalled);
    }
    /**
     * Prints each child of node and recurses into it, skipping the node itself. The indent is
     * (path length minus 2) times 2 spaces, clamped to 0 through 16; for example, a path of length
     * 4 gets 4 spaces, and a path of length 12 gets 20, which is cut to 16.
     */
    public void displayConsoleTree(ComponentSelectTreeNode node,boolean isReady,boolean isInstalled) {
        if (node == null) {
            return;
        }
        Enumeration e = node.children();
        while (e.hasMoreElements()) {
            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
            StringBuffer msg = new StringBuffer();
            TreeNode[] path = cNode.getPath();
            String spaces = "                ";
            int numSpaces = (path.length - 2)*(2);
            if (numSpaces > 16) {
                numSpaces = 16;
            }
            if (numSpaces < 0) {
                numSpaces = 0;
            }
            msg.append(spaces.substring(0,numSpaces));
            if (!isReady
                && installerAccess.isFeatureEnabled("isInstalling")
                && installerAccess.isInstalling()) {
                // In the post-install view, a child and its subtree are printed only when at least
                // one leaf below it matches isInstalled.
                int count = countLeaves(cNode,isInstalled);
                if (count > 0) {
                    msg.append(cNode.getDisplayString());
                    System.out.println(msg.toString());
                    displayConsoleTree(cNode,isReady,isInstalled);
                }
            } else {
                 // Nothing is printed when the panel is not the ready panel and the installing
                 // feature is disabled.
                 if (isReady || (installerAccess.isFeatureEnabled("isInstalling") && !installerAccess.isInstalling())) {
                     msg.append(cNode.getDisplayString());
                     System.out.println(msg.toString());
                     displayConsoleTree(cNode,isReady,isInstalled);
                 }
            }
        }
    }
    /**
     * depthFirstEnumeration visits children before their parents, so every node, including the
     * root, receives a nodeChanged event.
     */
    protected void fireUpdates(DefaultTreeModel treeModel) {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
        Enumeration e = rootNode.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            treeModel.nodeChanged(node);
        }
    } 
	/**
	 * Console version of the panel. The header is optional, products are always listed as
	 * installed entries, the language pack section appears only when a language pack model exists,
	 * and updates are shown only while installing or creating a Docker image, and only when their
	 * text is non-blank.
	 */
	void displayProductsConsole(boolean headerText,boolean isReady) {
		if (headerText) {
			addHeaderPanel(gbl,gbc);
		}
        rftb = new ReadyFinishTreeBuilder(installerAccess);
        tree = rftb.buildTree();
		System.out.println(msg("ReadyFinishWizardPanel.ProductsTab")+":");
        displayConsoleTree(tree,isReady,true);
        rfLPtb = new ReadyFinishLPTreeBuilder(installerAccess);
        treeLPs = rfLPtb.buildTree();
        LPmodel = treeLPs;
        if (LPmodel != null) {
			addLPHeaderText(null,null,null);
			System.out.println(msg("ReadyFinishWizardPanel.LandguagesTab")+":");
        	displayConsoleLPTree(LPmodel,isReady,true);
		}
        if (installerAccess.isInstalling() || installerAccess.isDockerCreateImage()) {	
	        updatesTreeAsString = getUpdatesTreeAsString();
	        if (updatesTreeAsString != null && !updatesTreeAsString.trim().equals("")) {
		    	System.out.println();
				System.out.println(msg("ReadyFinishWizardPanel.UpdatesTab")+":");
				System.out.println(updatesTreeAsString);
			}
        }
	}
	/**
	 * Returns null when the installer has no fix tree; otherwise returns the tree's formatted
	 * text.
	 */
	private String getUpdatesTreeAsString() {
        IFixTree fixTree = installerAccess.getFixTree();
        if (fixTree == null) {
            return null;
        }
        return fixTree.toFormattedString(true);
 	}

}
