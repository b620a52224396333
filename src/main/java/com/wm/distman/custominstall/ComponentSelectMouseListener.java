package com.wm.distman.custominstall;

import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMTextArea;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

// ComponentSelectMouseListener
//
// This class implements a mouse listener for the component install (custom
// install) tree.  It affects the behavior of clicks over checkboxes (some
// checkboxes warn you that checking them will uncheck other components)
// and it is responsible for updating the "info pane" displayed on the
// tree panel when the mouse moves over a component.
public class ComponentSelectMouseListener
extends CBTreeMouseListener {

// Keep information relevant to this installation here so it's easy to
// find.
protected IInstallerAccess installerAccess;
protected InstallerProductProps ipp;

// The controls of the component panel, looked up by name.
protected Hashtable compInfoHash;
protected Hashtable doubleInfoHash;

// The version hash is indexed by canonical name, and contains the version of
// the products.
protected Hashtable versionHash;

// The version hash is indexed by node name (not canonical name), and
// contains the version of product that has previously been installed.
// It is called the "installed version hash" to differentiate it from the
// version hash.  It is used if you want to display the version of a
// product that is already installed on the selected panel.
protected Hashtable installedVersionHash;

protected Hashtable productSizeHash;

// This boolean is false whenever the version hashes are not known
// to be valid; otherwise it is true
protected boolean isBuildVersionHashValid;

// Each component panel generates and consumes these controls
protected DMTextArea infoText;
protected JLabel selectedVersion;
protected JLabel installedVersion;
protected JLabel freeSpace;

// Each component panel has a single tree.  The component tree
// is short for "the main component install tree".
// The dialog tree is short for "tree in the multiple uncheck
// warning popup".
protected JTree compTree; // short for "component tree"
protected JTree dialogTree;
protected JScrollPane scrollPane;
protected CBTreeCellRenderer dialogRenderer;
protected DMButton okButton;
protected DMButton cancelButton;
protected JDialog dialog;
protected boolean uncheckStuff;

// Disk space utilities.
protected DiskspaceUtils dsu;
// Keep the free disk space here, for performance reasons
protected long lastFreeSpaceTime;
protected String lastFreeSpaceDir;
protected String lastFreeSpace; // expressed as a nice string

public ComponentSelectMouseListener(IInstallerAccess installerAccess,
Hashtable compInfoHash, CBTreeBlink blinkThread,
DiskspaceUtils dsu) {

	super(blinkThread);

	// Each component panel puts its controls into this hash table
	this.compInfoHash = compInfoHash;
	
	// Keep a saved reference to installerAccess for building messages in
	// several methods.
	this.installerAccess = installerAccess;

	// Keep all of the product setting information in here
	this.ipp = installerAccess.getInstallerProductProps();

	this.doubleInfoHash = new Hashtable();

	this.productSizeHash = new Hashtable();

	buildVersionHashes();
	
	this.dsu = dsu;
}

public void mousePressed(MouseEvent e) {
	DebugLog.println("CSML> Click, reset lastTotalSize to null");
	// Without a component tree there is nothing to do.
	if ( compTree == null ) {
		DebugLog.println("CSML> compTree is null, ignore mouse click");
		return;
	}
	ComponentSelectTreeModel theModel = (ComponentSelectTreeModel)
		compTree.getModel();
	HashSet oldState = theModel.getCheckBoxState();
	// Snapshot the checkbox state before the base class handles the click, so that an undo step is
	// recorded only when the click really changed something.
	super.mousePressed(e);
	if ( theModel.isCheckBoxStateChanged(oldState) ) {
		// The new state is pushed after the change, so the undo and redo buttons are refreshed to
		// match the model's updated history.
		theModel.addUndoState(theModel.getCheckBoxState());
		DMButton undoButton = (DMButton)
			compInfoHash.get("undoButton");
		if ( undoButton != null ) {
			undoButton.setEnabled(theModel.isUndoable());
		}
		DMButton redoButton = (DMButton)
			compInfoHash.get("redoButton");
		if ( redoButton != null ) {
			redoButton.setEnabled(theModel.isRedoable());
		}
	}
	ComponentSelectTreeNode hlNode = (ComponentSelectTreeNode)
		this.highlightNode;
	// Called even when no node is highlighted, so the info pane is cleared or falls back to a
	// blinking node.
	updateComponentInfo(hlNode);
	if ( hlNode != null ) {
		// Tells the model to repaint the node
		theModel.nodeChanged(hlNode);
		// Now close the personas dialog, if there is one
		PersonasListener pL = (PersonasListener)
			compInfoHash.get("personasListener");
		if ( pL != null ) {
			pL.endDialog();
		}
	}
}

// Update the info pane if the highlighted node changed.
public void mouseExited(MouseEvent e) {
	ComponentSelectTreeNode oldNode = (ComponentSelectTreeNode)
		this.highlightNode;
	super.mouseExited(e);
	ComponentSelectTreeNode newNode = (ComponentSelectTreeNode)
		this.highlightNode;
	// Compare highlight nodes before and after the base class runs, so the info pane is refreshed
	// only when the hover target changes.
	if ( oldNode != newNode ) {
		updateComponentInfo(newNode);
	}
}

// Just like mouseExited, update the info pane if the highlighted
// node changed.
public void mouseMoved(MouseEvent e) {
	ComponentSelectTreeNode oldNode = (ComponentSelectTreeNode)
		this.highlightNode;
	super.mouseMoved(e);
	ComponentSelectTreeNode newNode = (ComponentSelectTreeNode)
		this.highlightNode;
	if ( oldNode != newNode ) {
		updateComponentInfo(newNode);
	}
}

// Figure out the product version of everything in the remote products
// list, as well as everything in the local products list.
protected void buildVersionHashes() {
	// Both tables are cached; they are rebuilt only after invalidateBuildVersionHash has cleared
	// the flag.
	if ( isBuildVersionHashValid ) {
		return;
	}

	this.installedVersionHash = new Hashtable();
	this.versionHash = new Hashtable();
	String[] remoteProducts = ipp.getRemoteProducts();
	String[] localProducts = ipp.getLocalProducts();
	
	if ( remoteProducts != null ) {
		for ( int i = 0; i < remoteProducts.length; i++ ) {
			// The display override is preferred; the plain version string is only a fallback when
			// it is null.
			String v = ServerSideUtils.
				overrideVersionDisplay(remoteProducts[i], true);
			if ( v == null ) {
				v = ServerSideUtils.
					overrideVersionString(remoteProducts[i]);
			}
			// Strip the leading "Version " label
			if ( v != null ) {
				if (v.startsWith("Version ")){
					// "Version " is 8 characters, so "Version 6.1" becomes "6.1".
					v = v.substring(8);
				}
			}
			this.versionHash.put(remoteProducts[i], v);
		}
	}
	
	if ( localProducts != null ) {
		for ( int i = 0; i < localProducts.length; i++ ) {
			String v = ServerSideUtils.
				overrideVersionDisplay(localProducts[i], true);
			if ( v == null ) {
				v = ServerSideUtils.
					overrideVersionString(localProducts[i]);
			}
			// Strip the leading "Version " label
			if ( v != null ) {
				if (v.startsWith("Version ")){
					v = v.substring(8);
				}
			}
			// Installed versions are keyed by node name, not canonical name, so lookups must go
			// through ipp.getNodeName as well.
			this.installedVersionHash.put(ipp.getNodeName(localProducts[i]), v);
		}
	}

	this.isBuildVersionHashValid = true;
}

/**
 * The next buildVersionHashes call replaces both tables instead of returning early.
 */
protected void invalidateBuildVersionHash() {
	this.isBuildVersionHashValid = false;
}

// ---------------------------------------------------------------------

// A nice public method, since various subclasses seem to call this
// and they may not always obey protected restrictions.
public void updateComponentInfo(ComponentSelectTreeNode node) {
	DebugLog.println("CSML> updateComponentInfo");
	// If any node is blinking, its info is displayed instead
	CBTreeNode blinkNode = this.blinkThread.greatestBlinkingNode();
	if ( blinkNode != null ) {
		DebugLog.println("CSML> A node is blinking, so use the stats of "
			+ (ComponentSelectTreeNode) blinkNode + " instead of "
			+ node);
		// A blinking node's warning wins over whatever node the caller asked about.
		node = (ComponentSelectTreeNode) blinkNode;
	}

	dsu.updatePanelInfo(node);

	// Look the controls up once and keep them
	if ( this.compTree == null ) {
		this.compTree = (JTree) compInfoHash.get("compTree");
	}
	if ( this.infoText == null ) {
		this.infoText = (DMLabel) compInfoHash.get("infoText");
	}
	if ( this.selectedVersion == null ) {
		this.selectedVersion = (JLabel)
			compInfoHash.get("selectedVersion");
	}
	if ( this.installedVersion == null ) {
		this.installedVersion = (JLabel)
			compInfoHash.get("installedVersion");
	}
	if ( this.freeSpace == null ) {
		this.freeSpace = (JLabel) compInfoHash.get("freeSpace");
	}
	if ( this.infoText != null ) {
		DebugLog.println("CSML> updateComponentInfo infoText not null NODE "
			+ node);
		setInfoText(node);
	} else {
		DebugLog.println("CSML> updateComponentInfo infoText NULL NODE "
			+ node);
	}
	// setSelectedVersion must run before setInstalledVersion, which may overwrite the selected
	// version label outside the installer.
	if ( this.selectedVersion != null ) {
		setSelectedVersion(node);
	}
	if ( this.installedVersion != null ) {
		setInstalledVersion(node);
	}
	if ( this.freeSpace != null ) {
		setFreeSpace(node);
	}
}

protected String calcInfoText(ComponentSelectTreeNode node,
boolean langPackDefaultText) {
	return calcInfoTextString(node);
}

/**
 * Precedence: no node, then no canonical name (description), then blink text, then unsupported
 * text or the default unsupported message, then description. Every path except blink text yields
 * "" rather than null.
 */
protected String calcInfoTextString(ComponentSelectTreeNode node) {
	if ( node == null ) {
		return "";
	}
	if ( node.getCanonName() == null ) {
		if ( node.getDescriptionText() == null ) {
			return "";
		} else {
			return node.getDescriptionText();
		}
	}
	if ( node.isBlinking() ) {
		DebugLog.println("CSML> calcInfoText: return blink text: "
			+ node.getBlinkText());
		return node.getBlinkText();
	}
	if ( node.isUnsupported() ) {
		String unsupportedText = node.getUnsupportedText();
		if ( unsupportedText != null ) {
			return unsupportedText;
		}
		return DistManUtils.msg(installerAccess.getResourceBundle(),
			"ComponentSelectMouseListener.defaultUnsupportedText");
	}
	if ( node.getDescriptionText() != null ) {
		return node.getDescriptionText();
	}
	return "";
}

// Set the info text for the passed node.
protected void setInfoText(ComponentSelectTreeNode node) {
	DebugLog.println("CSML> setInfoText " + node);
	String newText;
	boolean langPackDefaultText;
	// A blinking node's text takes precedence.
	CBTreeNode blinkNode = this.blinkThread.greatestBlinkingNode();
	// Blink text is shown in red and replaces everything else, including the node's own text.
	if ( blinkNode != null ) {
		this.infoText.setText(blinkNode.getBlinkText());
		this.infoText.setForeground(Color.red);
		return;
	}
	// Default to black when not blinking
	this.infoText.setForeground(Color.black);
	if ( node != null) {
		if ( node.isPartiallyConfigured() || node.isUnsupported() ) {
			// Partially configured or unsupported nodes show in red
			this.infoText.setForeground(Color.red);
		}
	}
	// The assignment inside the call only sets the flag passed to calcInfoText.
	newText = calcInfoText(node, langPackDefaultText=false);
	if ( node == null || node.getCanonName() == null ) {
		DebugLog.println("CSML> calcInfoText null canonName");
		// A folder with exactly one service pack child shows that
		// child's text.
		int numSPChildren = 0;
		ComponentSelectTreeNode cNode = null;
		ComponentSelectTreeNode spNode = null;
		// Folders and nodes without a canonical name only look for a service pack child when they
		// have no text of their own.
		if ( (node != null) && newText.equals("") ) {
			DebugLog.println("CSML> node is not null & newTextis blank");
			Enumeration e = node.children();
			while ( e.hasMoreElements() ) {
				cNode = (ComponentSelectTreeNode)
					e.nextElement();
				DebugLog.println("CSML> examine " + cNode);
				DebugLog.println("CSML> canonName is "
					+ cNode.canonName);
				DebugLog.println("CSML> service pack type? "
					+ ipp.productIsServicePackType(
					cNode.canonName));
				if ( (cNode.canonName != null) &&
				ipp.productIsServicePackType(cNode.canonName) ){
					DebugLog.println("CSML> Found service pack child "
						+ cNode);
					numSPChildren++;
					spNode = cNode;
					// Only "exactly one" matters, so the scan stops as soon as a second service
					// pack child is seen.
					if ( numSPChildren > 1 ) {
						break;
					}
				}
			}
		}
		if ( numSPChildren == 1 ) {
			// The child has a canonical name, so this recursion takes the product branch below and
			// cannot loop.
			setInfoText(spNode);
			return;
		}
		this.infoText.setText(
			calcInfoText(node, langPackDefaultText=true));
		return;
	}
	// If the description is empty and there is a "displayDescript"
	// property, show the product's display description instead.
	String descriptProp = ipp.getProp(node.getCanonName(), "displayDescript");
	// Only a missing or empty description falls back to the product's display description, and
	// only when the "displayDescript" property exists.
	if ( (newText == null || newText.equals("")) && descriptProp != null ) {
		String descriptText = ipp.getProductDisplayDescript(node.getCanonName());
		this.infoText.setText(descriptText);
		return;
	}
	this.infoText.setText(newText);
}

protected void setSelectedVersion(ComponentSelectTreeNode node) {
	DebugLog.println("CSML> setSelectedVersion: " + node);
	if ( (node != null) && (node.getCanonName() != null) ) {
		this.selectedVersion.setText(
			(String) this.versionHash.get(node.getCanonName()));
	} else {
		this.selectedVersion.setText("");
	}
}

// Show the installed version of the node's product; outside the
// installer the selected version shows it as well.
protected void setInstalledVersion(ComponentSelectTreeNode node) {
	DebugLog.println("CSML> setInstalledVersion: " + node);
	if ( (node != null) && (node.getCanonName() != null) ) {
		this.installedVersion.setText((String)
			this.installedVersionHash.
			get(ipp.getNodeName(node.getCanonName())));
		// Outside the installer the selected version label also shows the installed version,
		// replacing what setSelectedVersion wrote.
		if ( !installerAccess.isInstaller() && (this.selectedVersion != null ) ) {
			this.selectedVersion.setText((String)
				this.installedVersionHash.
				get(ipp.getNodeName(node.getCanonName())));
		}
	} else {
		this.installedVersion.setText("");
	}
}	

// Gives the amount of disk space that is free in this filesystem
protected void setFreeSpace(ComponentSelectTreeNode node) {
	// Depends on the value of the install dir
	File spaceFile = ServerSideUtils.diskSpaceCheckDir(installerAccess);
	if ( (spaceFile == null) || (!spaceFile.exists()) ) {
		ServerLog.warning("CSML> cannot figure out which directory to use to check for free disk space");
	}
	// Don't call diskSpaceFree every time we enter this routine;
	// keep the last value.
	String nowDir = spaceFile.getAbsolutePath();
	boolean installDirChanged = false;
	if ( !nowDir.equals(this.lastFreeSpaceDir) ) {
		installDirChanged = true;
	}
	// Refresh every 10 seconds or if install dir changed
	long nowTime = (new Date()).getTime();
	// 10000 ms is 10 seconds. On the first call lastFreeSpaceTime is 0 and lastFreeSpaceDir is
	// null, so the value is always computed once.
	if ( ((nowTime - this.lastFreeSpaceTime) > 10000) ||
	installDirChanged ) {
		this.lastFreeSpaceDir = spaceFile.getAbsolutePath();
		long diskSpaceFree = ServerSideUtils.
			diskSpaceFree(installerAccess, spaceFile);
		this.lastFreeSpace = this.dsu.byteString(diskSpaceFree);
		this.lastFreeSpaceTime = nowTime;
	}
	this.freeSpace.setText(this.lastFreeSpace);
}

// Decides whether a click may toggle the node.  Clicking a blinking
// node stops its blinking.  Unchecking a node that would also uncheck
// exactly one other node makes the clicked node blink with a warning;
// if more nodes would be unchecked, a confirmation dialog is shown.
// Note that this method is called before the clicked node's state
// changes.
protected boolean clickNode(CBTreeNode node) {
	DebugLog.println("CSML> clickNode " + node
		+ " is it checked right now? " + node.isChecked());
	ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) node;

	// Outside the installer every click is allowed with no uncheck warnings.
	if ( ! installerAccess.isInstaller() ) {
		return true;
	}

	// A blinking node just cancels the blink.
	if ( cNode.isBlinking() ) {
		DebugLog.println("CSML is blinking let it go");
		cNode.setBlinking(false);
		cNode.setBlinkText(null);
		blinkThread.removeBlinkNode(cNode);
		return true;
	}

	DebugLog.println("CSML> stop all blinking");
	// Any click elsewhere cancels pending warnings, so a confirmation only counts on the node that
	// is blinking.
	blinkThread.stopAllBlinking();

	DebugLog.println("CSML> clickNode keep going");

	// A node that is not enabled and checked is about to be checked, which never unchecks others.
	if ( ! cNode.isEnabledChecked() ) {
		DebugLog.println("CSML> node not checked, so ok");
		return true;
	}

	// The node is currently checked and is about to be unchecked.
	// If that unchecks no other nodes, allow it.  If it unchecks
	// one other node, make this node blink.  If it unchecks several,
	// ask the user to confirm.
	DebugLog.println("CSML> we are unchecking");
	Vector uncheckVector = listUncheckLinks(cNode);
	int vectorSize = uncheckVector.size();
	DebugLog.println("CSML> node " + cNode + " numUncheckLinks: "
		+ vectorSize);
	if ( vectorSize == 0 ) {
		return true;
	} else if ( vectorSize == 1 ) {
		ComponentSelectTreeNode targetNode =
			(ComponentSelectTreeNode)
			uncheckVector.elementAt(0);
		if ( targetNode == null ) {
			DebugLog.println("CSML> link points to nothing!");
			return true;
		}
		String targetCanonName = targetNode.getCanonName();
		if ( targetCanonName == null ) {
			DebugLog.println("CSML> no target canon name for target!");
			return true;
		}
		DebugLog.println("CSML> set node "+ cNode + " to blink");
		// Returning false below keeps the node checked; it blinks until the user clicks it again
		// or clicks elsewhere.
		cNode.setBlinking(true);
		blinkThread.addBlinkNode(cNode);
		cNode.setBlinkText(
			DistManUtils.msg(
			installerAccess.getResourceBundle(),
			"ComponentSelectMouseListener.blinkText",
			ipp.getPrettyName(targetCanonName)));
		updateComponentInfo(cNode);
		return false;
	}
	// kick off dialog
	DebugLog.println("CSML> popup for "
		+ vectorSize + " links");
	// The dialog's result decides the toggle: true only when OK was pressed.
	return displayTreeDialog(cNode, uncheckVector);
}

// Lists the checked and enabled nodes reachable through uncheck
// dependency links from the node's subtree, following links
// recursively.  The doneHash holds nodes already visited, so the
// recursion ends.  Descendants of the base node are not listed.
// Check dependency links are ignored.
protected Vector listUncheckLinks(ComponentSelectTreeNode node) {
	return listUncheckLinks(new Hashtable(), new Vector(),
		node, node);
}
/**
 * Recursive worker. doneHash and retVector are shared across calls; baseNode stays the node
 * originally clicked.
 */
protected Vector listUncheckLinks(Hashtable doneHash, Vector retVector,
ComponentSelectTreeNode baseNode, ComponentSelectTreeNode node) {
	DebugLog.println("CSML> listUncheckLinks " + node);
	Enumeration e = node.depthFirstEnumeration();
	while ( e.hasMoreElements() ) {
		ComponentSelectTreeNode tNode = (ComponentSelectTreeNode)
			e.nextElement();
		DebugLog.println("CSML> listUncheckLinks expand " + tNode);
		if ( doneHash.get(tNode) != null ) {
			continue;
		}
		DebugLog.println("CSML> listUncheckLinks examine node " + tNode);
		// Examine this node for links
		Vector v = tNode.getLinks();
		Enumeration e2 = v.elements();
		// Look at the links from this node
		while ( e2.hasMoreElements() ) {
			CBLink link = (CBLink) e2.nextElement();
			if ( !(tNode.isDependencyLink(link)) ) {
				continue;
			}
			CBDependencyLink dLink = (CBDependencyLink) link;
			// We just aren't interested in <Active-When-Checked>
			// links at all...
			if ( dLink.isCheckDependency() ) {
				continue;
			}
			ComponentSelectTreeNode targetNode =
				(ComponentSelectTreeNode)
				dLink.getTargetNode();
			// Skipping targets already visited keeps cyclic links from recursing forever.
			if ( doneHash.get(targetNode) != null ) continue;
			DebugLog.println("CSML> listUncheckLinks this linked node isChecked? " +
				targetNode.isChecked() + " enabled? "
				+ targetNode.isEnabled() + " node name: " + 
				targetNode);
			// If this node is enabled and checked, then we
			// add it to the list of returned entries.  If 
			// it isn't, we stop recursing at it.
			if ( !( targetNode.isChecked() &&
			targetNode.isEnabled() ) ) {
				// Unchecked or disabled targets are neither listed nor followed, and are not
				// marked done, so another link may reach them later.
				continue;
			}
			DebugLog.println("CSML> listUncheckLinks add node "
				+ targetNode);

			// Print the path from the root to the targetNode.
			TreeNode[] path = targetNode.getPath();
			for ( int i = 0; i < path.length; i++ ) {
				DebugLog.println("CSML> node " + i
					+ " : " + path[i]);
				if ( path[i] == baseNode ) {
					DebugLog.println(
						"CSML> this node IS the baseNode");
				}
			}
			// Don't list descendants of the base node.
			if ( targetNode.isNodeAncestor(baseNode) ) {
				DebugLog.println("CSML> Not adding node "
					+ targetNode + " because it is a descendant of "
					+ baseNode);
			} else if ( !retVector.contains(targetNode) ) {
				DebugLog.println("CSML> adding node "
					+ targetNode + " because it is NOT a descendant of "
					+ baseNode);
				retVector.add(targetNode);
			}
			// Marked done before recursing, so a link back to this node ends the recursion.
			doneHash.put(targetNode, targetNode);
			listUncheckLinks(doneHash, retVector, baseNode, targetNode);
		}
	}
	DebugLog.println("CSML> retVector contains " + retVector.size() + " elements");
	return retVector;
}

// Shows a modal dialog listing the nodes (in displayVector) that would
// be unchecked along with the given node.  OK goes forward with the
// uncheck, Cancel leaves the panel as it was.  Returns true if the
// uncheck should go ahead.
protected boolean displayTreeDialog(ComponentSelectTreeNode node,
Vector displayVector) {

	DefaultTreeModel dtm;
	
	// Layout:
	//
	// -- warning text naming the component
	//
	// -- tree
	//
	// -- confirmation question
	//
	// -- "Ok"
	// -- "Cancel"
	JPanel panel = new JPanel();
	GridBagLayout gBL = new GridBagLayout();
	GridBagConstraints gBC = new GridBagConstraints();
	panel.setLayout(gBL);
	// Deal with the top text first.  It goes in the first row, always.
	gBC.anchor = GridBagConstraints.NORTHWEST;
	gBC.fill = GridBagConstraints.HORIZONTAL;
	gBC.gridx = 0;
	gBC.gridy = 0;
	gBC.gridwidth = GridBagConstraints.REMAINDER;
	gBC.gridheight = 1;
	gBC.weightx = 1;
	gBC.weighty = 0;
	gBC.insets = new Insets(6, 6, 6, 6);
	String canonName = node.getCanonName();
	String displayName = null;
	if ( canonName == null ) {
		// Nodes without a canonical name use their display string.
		displayName = node.getDisplayString();
	} else {
		displayName = ipp.getPrettyName(canonName);
	}
	DMTextArea topText = new DMTextArea(
		DistManUtils.msg(
		this.installerAccess.getResourceBundle(),
		"ComponentSelectMouseListener.multiUncheckWarning",
		displayName));
	topText.setEditable(false);
	// Add the top text to the gridBag
	gBL.setConstraints(topText, gBC);
	panel.add(topText);
	
	// Fill in the model for the JTree
	dtm = buildDialogModel(displayVector);

	// Fill in the JTree pane so we can scroll.	
	this.dialogTree = new JTree(dtm);
	this.dialogTree.setEditable(false);
	// Double click doesn't open or close a parent
	this.dialogTree.setToggleClickCount(0);
	this.dialogRenderer = new CBTreeCellRenderer();
	this.dialogRenderer.setIconDisplayed(false);
	this.dialogTree.setCellRenderer(this.dialogRenderer);
	this.dialogTree.setRootVisible(false);
	this.dialogTree.setShowsRootHandles(true);
	expandTreeRows(this.dialogTree);
	this.scrollPane = new JScrollPane(this.dialogTree);
	// Set after expansion so the scroll pane's preferred size covers every expanded row.
	this.dialogTree.setVisibleRowCount(this.dialogTree.getRowCount());
	
	// Add it to the gbl
	gBC.gridy++;
	gBC.weighty = 1;
	gBC.fill = GridBagConstraints.BOTH;
	gBL.setConstraints(this.scrollPane, gBC);
	panel.add(this.scrollPane);

	DebugLog.println("CSML> min size, tree: " + this.dialogTree.getMinimumSize());
	DebugLog.println("CSML> pref size, tree: " + this.dialogTree.getPreferredSize());
	DebugLog.println("CSML> min size, pane: " + this.scrollPane.getMinimumSize());
	DebugLog.println("CSML> pref size, pane: " + this.scrollPane.getPreferredSize());

	// Create the bottom text
	DMTextArea bottomText = new DMTextArea(
		DistManUtils.msg(
		this.installerAccess.getResourceBundle(),
		"ComponentSelectMouseListener.multiUncheckConfirm"));
	bottomText.setEditable(false);
	gBC.gridy++;
	gBC.weighty = 0;
	gBC.fill = GridBagConstraints.HORIZONTAL;
	gBL.setConstraints(bottomText, gBC);
	panel.add(bottomText);
	
	// Create a separator line between the Ok and Cancel buttons and
	// the rest of the dialog
	JSeparator sep = new JSeparator();
	gBC.gridy++;
	gBC.weightx = 0;
	gBC.fill = GridBagConstraints.HORIZONTAL;
	gBC.insets = new Insets(6, 6, 3, 6);
	gBL.setConstraints(sep, gBC);
	panel.add(sep);

	// Create the Ok and Cancel buttons
	this.okButton = new DMButton(
		DistManUtils.msg(
		this.installerAccess.getResourceBundle(),
		"ComponentSelectMouseListener.multiUncheckOk"));
	gBC.anchor = GridBagConstraints.NORTHEAST;
	gBC.fill = GridBagConstraints.NONE;
	gBC.weightx = 1;
	gBC.gridwidth = 1; // instead of REMAINDER
	gBC.gridy++;
	gBC.insets = new Insets(3, 6, 6, 6);
	gBL.setConstraints(this.okButton, gBC);
	panel.add(this.okButton);
	this.cancelButton = new DMButton(
		DistManUtils.msg(
		this.installerAccess.getResourceBundle(),
		"ComponentSelectMouseListener.multiUncheckCancel"));
	gBC.anchor = GridBagConstraints.NORTHWEST;
	gBC.fill = GridBagConstraints.NONE;
	gBC.gridwidth = GridBagConstraints.REMAINDER;
	gBC.weightx = 1;
	// gridx goes from 0 to 1, putting Cancel to the right of OK on the same row.
	gBC.gridx++; // instead of 1
	gBC.insets = new Insets(3, 6, 6, 6);
	gBL.setConstraints(this.cancelButton, gBC);
	panel.add(this.cancelButton);

	// Hook up the event handler
	this.cancelButton.requestFocus();
	OkCancelEventHandler handler = new OkCancelEventHandler();
	this.okButton.addActionListener(handler);
	this.cancelButton.addActionListener(handler);
	
	// Open that window
	this.uncheckStuff = false;
	// The final true makes the dialog modal, so show() below blocks until closeDialog hides it.
	this.dialog = new JDialog(
		(Frame)
		SwingUtilities.getAncestorOfClass(Frame.class,
		this.compTree),
		ServerSideUtils.defaultTitle(), true);
	this.dialog.setFocusTraversalPolicy(new ButtonsOnlyFocusTraversalPolicy());
	this.dialog.setContentPane(panel);
	this.dialog.pack();
	this.dialog.pack();
	this.dialog.setLocationRelativeTo(this.compTree);
	// Take care of the window event
	this.dialog.addWindowListener(new WindowEventHandler());
	this.cancelButton.addKeyListener(this.escapeKeyListener);
	this.okButton.addKeyListener(this.escapeKeyListener);
	
	// Modal: returns once the dialog has been closed
	this.dialog.show();

	// Set by closeDialog while show() was blocking.
	return uncheckStuff;
}

/**
 * Attached to both buttons; the focus policy keeps focus on them, so Escape always reaches this
 * listener.
 */
EscapeKeyListener escapeKeyListener = new EscapeKeyListener();

private class EscapeKeyListener extends KeyAdapter {

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			closeDialog(false);
		}
	}
}

/**
 * Focus cycles only between OK and Cancel, starting on Cancel, so the tree and text are skipped by
 * keyboard traversal.
 */
private class ButtonsOnlyFocusTraversalPolicy
extends FocusTraversalPolicy {

	public Component getDefaultComponent(Container aContainer) {
		return cancelButton;
	}

	public Component getFirstComponent(Container aContainer) {
		return okButton;
	}

	public Component getLastComponent(Container aContainer) {
		return cancelButton;
	}

	public Component getComponentAfter(Container aContainer,
	Component aComponent) {
		if (aComponent.equals(okButton)) {
			return cancelButton;
		}
		return okButton;
	}

	public Component getComponentBefore(Container aContainer,
	Component aComponent) {
		if (aComponent.equals(okButton)) {
			return cancelButton;
		}
		return okButton;
	}
}
// Return a tree model showing the nodes of displayVector together with
// their ancestors.  If node "L3a" is to be displayed, nodes "L1" and
// "L2" above it are displayed as well, whether or not they are part
// of the displayVector.
// return: <L1> <L2> <L3a>
protected DefaultTreeModel buildDialogModel(Vector displayVector) {
	// Put the nodes to display in a hash
	Hashtable displayHash = new Hashtable();
	Enumeration e = displayVector.elements();
	while ( e.hasMoreElements() ) {
		ComponentSelectTreeNode node =
			(ComponentSelectTreeNode) e.nextElement();
		
		DebugLog.println("CSML> add node " + node + " from displayVector");
		displayHash.put(node, node);
	}
	
	// savePaths will be filled out by "buildNodePath", which also
	// returns the string path to the node being examined.  Every
	// partial path is saved: a node with path <L1/L2/L3b> adds
	// <L1>, <L1/L2> and <L1/L2/L3b> to savePaths.
	// The root node of compTree corresponds to the root node of
	// the dialog tree as far as getNodeString() is concerned.
	ComponentSelectTreeModel theModel = (ComponentSelectTreeModel)
		this.compTree.getModel();
	ComponentSelectTreeNode rootNode =
		(ComponentSelectTreeNode) theModel.getRoot();
	CBTreeNode dialogRootNode =
		new CBTreeNode(rootNode.getNodeString());
	DefaultTreeModel dtm = new DefaultTreeModel(dialogRootNode);
	
	// savePaths gets every partial path of each listed node. Listing Root/L1/L2/L3a adds "Root",
	// "Root/L1", "Root/L1/L2" and "Root/L1/L2/L3a", so the ancestors appear in the dialog.
	Hashtable savePaths = new Hashtable();
	Enumeration e1 = displayVector.elements();
	while ( e1.hasMoreElements() ) {
		ComponentSelectTreeNode cNode =
			(ComponentSelectTreeNode) e1.nextElement();
		if ( displayHash.get(cNode) == null ) {
			continue;
		}
		
		// The returned value is not important, we are putting
		// strings in the savePaths hash.
		buildNodePath(savePaths, rootNode, cNode);
	}
	
	// Now walk breadth first thru the tree model, and add nodes
	// as appropriate.
	Vector treeNodes = new Vector();
	// Breadth-first order adds each parent before its children, so the equivHash lookup for the
	// parent below always finds it.
	treeNodes.add(rootNode);

	Hashtable equivHash = new Hashtable();
	equivHash.put(rootNode, dialogRootNode);

	// Paths already added, since we shouldn't add the same path
	// twice.
	HashSet dupeTrackerSet = new HashSet();
	
	while ( !(treeNodes.isEmpty()) ) {
		ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)
			treeNodes.elementAt(0);
		treeNodes.removeElementAt(0);
		String path = buildNodePath(null, rootNode, cNode);
		// If it's not part of savePaths, forget it
		if ( savePaths.get(path) == null ) {
			DebugLog.println("CSML> Reject " + path);
			continue;
		}
		// If the path is already part of the dialog model, forget
		// it
		if ( dupeTrackerSet.contains(path) ) {
			DebugLog.println("CSML> Reject (dupe) " + path);
			continue;
		}
		DebugLog.println("CSML> path: " + path);
		dupeTrackerSet.add(path);
		
		// Add the node as appropriate, unless it's the root node
		// that we have "for free"
		if ( !cNode.equals(rootNode) ) {
			ComponentSelectTreeNode pNode =
				(ComponentSelectTreeNode) cNode.getParent();
			CBTreeNode pNode2 =
				(CBTreeNode) equivHash.get(pNode);
			CBTreeNode newNode = new
				CBTreeNode(cNode.getNodeString());
			pNode2.add(newNode);
			equivHash.put(cNode, newNode);
		}
		
		Enumeration e2 = cNode.children();
		while ( e2.hasMoreElements() ) {
			ComponentSelectTreeNode childNode = (ComponentSelectTreeNode)
				e2.nextElement();
				
			treeNodes.add(childNode);
		}
	}
	
	return dtm;
}

// Build the path "node1/node2/node3" from the ancestor to the node,
// adding each partial path to the hash.
// savePaths (a Hashtable) can be passed as null for a method call
// that wants the return value but not to augment the hash.
protected String buildNodePath(Hashtable savePaths,
ComponentSelectTreeNode rootNode, ComponentSelectTreeNode node) {
	String path = null;
	Enumeration e = node.pathFromAncestorEnumeration(rootNode);
	while ( e.hasMoreElements() ) {
		ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)
			e.nextElement();
		
		if ( path == null ) {
			// the root node
			path = cNode.getNodeString();
		} else {
			// Paths begin with the ancestor's own string, so every path produced from compTree's
			// root starts with the root's name.
			path = path + "/" + cNode.getNodeString();
		}
		
		if ( savePaths != null ) {
			DebugLog.println("CSML> Adding to savePaths: " + path);
			savePaths.put(path, path);
		}
	}

	return path;
}

// Expand the tree until we have full visibility.
protected void expandTreeRows(JTree tree) {
	// Expanding rows creates new rows, so this repeats until the row count stops growing, for
	// example 2, then 5, then 5 again.
	int lastRowCount = 0;
	int rowCount = 0;
	do {
		lastRowCount = rowCount;
		rowCount = tree.getRowCount();
		
		for ( int i = 0; i < rowCount; i++ ) {
			tree.expandRow(i);
		}
	} while (lastRowCount != rowCount);
}

protected void closeDialog(boolean saveChanges) {
	// After the first close the dialog is null, so a later Escape, button press or window close
	// does nothing.
	if ( this.dialog == null ) {
		return;
	}
	this.dialog.hide();
	this.dialog = null;
	DebugLog.println("CSML> close dialog, save changes? "
		+ saveChanges);
	this.uncheckStuff = saveChanges;
}

// This inner class handles the Ok and Cancel buttons of the dialog
protected class OkCancelEventHandler implements ActionListener {
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if ( source == cancelButton ) {
			closeDialog(false);
		}
		if ( source == okButton ) {
			closeDialog(true);
		}
	}
} // end class OkCancelEventHandler

protected class WindowEventHandler extends WindowAdapter {
	public void windowOpened(WindowEvent event) {
		cancelButton.requestFocus();
		DebugLog.println("CSML> compTree rows: " +
			compTree.getRowCount());
		// A fixed 400 by 300 size replaces the packed size once the window is open.
		dialog.setSize(400, 300);
		dialog.validate();
		DebugLog.println("CSML> dialog size: " +
			dialog.getSize());
		DebugLog.println("CSML> min size, tree: " +
			dialogTree.getMinimumSize());
		DebugLog.println("CSML> pref size, tree: " +
			dialogTree.getPreferredSize());
		DebugLog.println("CSML> min size, pane: " +
			scrollPane.getMinimumSize());
		DebugLog.println("CSML> pref size, pane: " +
			scrollPane.getPreferredSize());
		DebugLog.println("CSML> pref size, port: " +
			dialogTree.getPreferredScrollableViewportSize());
		DebugLog.println("CSML> vis row count tree: " +
			dialogTree.getVisibleRowCount());
		DebugLog.println("CSML> row count tree: " +
			dialogTree.getRowCount());
		DebugLog.println("CSML> cb pref size: " +
			dialogRenderer.getPreferredSize());
	}
	public void windowClosing(WindowEvent event) {
		closeDialog(false);
	}
} // end class WindowEventHandler

public void postProcess() { }

}
