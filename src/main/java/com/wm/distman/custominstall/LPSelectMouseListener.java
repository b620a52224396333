/*
 * Keeps a set of info labels in step with the mouse over a checkbox component tree. On each press,
 * move or exit, the CBTreeMouseListener superclass first updates highlightNode. On a press, or
 * when the highlighted node changed, updateComponentInfo then fills the labels from that node and
 * passes it to DiskspaceUtils. The tree and labels are looked up by key in a Hashtable shared with
 * the caller. Free-space text is cached for a minute, and doubleInfoHash holds a per-product flag
 * that alternates the info text between two messages.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JTree;

/**
 * Handle mouse events for the component tree. Does
 * not deal with checkbox painting.
 */
public class LPSelectMouseListener extends CBTreeMouseListener {
	
	protected IInstallerAccess installerAccess;
	  protected InstallerProductProps ipp;
	  /**
	   * Read with the keys "compTree", "infoText", "selectedVersion", "installedVersion" and
	   * "freeSpace"; each entry is fetched on first use, not in the constructor.
	   */
	  protected Hashtable compInfoHash;
	  /**
	   * Maps a node's canonical name to a Boolean recording which of the two texts setInfoText
	   * showed last for that product.
	   */
	  protected Hashtable doubleInfoHash;

	  protected DMLabel infoText;
	  protected JLabel selectedVersion;
	  protected JLabel installedVersion;
	  protected JLabel freeSpace;
	  
	  protected JTree compTree;
	  protected LPSelectTreeNode root;
	  
	  /**
	   * Starts at 0, so the first setFreeSpace call is always more than 60000 ms later and
	   * computes the value.
	   */
	  protected long lastFreeSpaceTime;
	  protected String lastFreeSpace;
	  
	  private DiskspaceUtils dsu;
	  
	  protected String lastTotalSize;

	  /**
	   * Constructor
	   */
	  public LPSelectMouseListener(IInstallerAccess installerAccess,
	                               LPSelectTreeNode root,
	                               Hashtable compInfoHash,
	                               DiskspaceUtils dsu) {

	    this.compInfoHash = compInfoHash;
	    this.installerAccess = installerAccess;
	    this.root = root;
	    
	    // Starts empty, so the first visit to any product shows its status text before its
	    // description.
	    doubleInfoHash = new Hashtable();
	    ipp = installerAccess.getInstallerProductProps();
	    this.dsu = dsu;
	  }


	  //------------
	  //  Mouse listener routines
	  //------------

	  /**
	   * mousePressed:
	   * perform actions for mouse press
	   */
	  public void mousePressed(MouseEvent e) {
		    // note: we reset this, no matter what, so the current size
		    // is flushed out right away
	        lastTotalSize = null;
		    
		    super.mousePressed(e);
		    // Read only after super.mousePressed, which is what sets highlightNode for this click.
		    LPSelectTreeNode hlNode = (LPSelectTreeNode) highlightNode;
		    // Runs before compTree is dereferenced below, since this call is what loads compTree
		    // from the hash on first use.
		    updateComponentInfo(hlNode);
		    if (hlNode != null) {
		      ((LPSelectTreeModel) compTree.getModel()).nodeChanged(hlNode);
		    }
	  }

	  /**
	   * mouseExited:
	   * on exit event for jtree, unhighlight component
	   */
	  public void mouseExited(MouseEvent e) {
	    // Captured before super.mouseExited may clear or change the highlight, so that a real
	    // change can be detected.
	    LPSelectTreeNode oldNode = (LPSelectTreeNode) highlightNode;
	    super.mouseExited(e);
	    LPSelectTreeNode newNode = (LPSelectTreeNode) highlightNode;
	    if (oldNode != newNode) {
	      updateComponentInfo(newNode);
	    }
	  }

	  /**
	   * mouseMoved:
	   * on mouse movement, highlight component being moused over
	   */
	  public void mouseMoved(MouseEvent e) {
	    LPSelectTreeNode oldNode = (LPSelectTreeNode) highlightNode;
	    super.mouseMoved(e);
	    LPSelectTreeNode newNode = (LPSelectTreeNode) highlightNode;
	    // Refreshing only on a change avoids rereading the labels and disk space on every pixel of
	    // movement within one row.
	    if (oldNode != newNode) {
	      updateComponentInfo(newNode);
	    }
	  }

	  public void updateComponentInfo(LPSelectTreeNode node) {

	    DebugLog.println("LPSML> updateComponentInfo");
	    // A key missing from the hash leaves its field null, so that label is skipped now and
	    // looked up again on the next call.
	    if (compTree == null) {
	      compTree = (JTree) compInfoHash.get("compTree");
	    }
	    if (infoText == null) {
	      infoText = (DMLabel) compInfoHash.get("infoText");
	    }
	    if (selectedVersion == null) {
	      selectedVersion = (JLabel) compInfoHash.get("selectedVersion");
	    }
	    if (installedVersion == null) {
	      installedVersion = (JLabel) compInfoHash.get("installedVersion");
	    }
	    if (freeSpace == null) {
	      freeSpace = (JLabel) compInfoHash.get("freeSpace");
	    }

	    if (infoText != null) {
	      setInfoText(node);
	    }
	    if (selectedVersion != null) {
	      setSelectedVersion(node);
	    }
	    if (installedVersion != null) {
	      setInstalledVersion(node);
	    }
	    if (freeSpace != null) {
	      setFreeSpace(node);
	    }
	    // Called even when node is null, so DiskspaceUtils sees unhighlighting too.
	    dsu.updatePanelInfo(node);
	  }

	  /**
	   * setInfoText
	   */
	  protected void setInfoText(LPSelectTreeNode node) {
	    if ((node == null) || (!node.isProduct())) {
	      infoText.setText("");
	      return;
	    }

	    // see if the component has a displayDescript property, if not
	    // just print the infotext for the node
	    String newText = calcInfoText(node);
	    // Only whether the property exists matters here; the text shown comes from
	    // getProductDisplayDescript.
	    String descriptProp = ipp.getProp(node.getCanonName(), "displayDescript");
	    if (descriptProp == null) {
	      infoText.setText(newText);
	      return;
	    }

	    // found a displayDescript property, so display the description
	    String descriptText = ipp.getProductDisplayDescript(node.getCanonName());
	    // if the newText is null or empty, display the description
	    if ((newText == null) || newText.equals("")) {
	      infoText.setText(descriptText);
	      return;
	    }
	    // toggle between the description and the info text
	    Boolean bool = (Boolean)doubleInfoHash.get(node.getCanonName());
	    // Trace: no entry yet shows newText and stores false; the next update shows the
	    // description and stores true; the one after shows newText again.
	    if ((bool != null) && !bool.booleanValue()) {
	      infoText.setText(descriptText);
	      doubleInfoHash.put(node.getCanonName(), new Boolean(true));
	    } else {
	      infoText.setText(newText);
	      doubleInfoHash.put(node.getCanonName(), new Boolean(false));
	    }

	  }

	  /**
	   * calcInfoText
	   */
	  protected String calcInfoText(LPSelectTreeNode node) {
	    if ((node != null) && node.isProduct()) {
	      // Enabled products give "", so an enabled product with displayDescript always shows its
	      // description in setInfoText.
	      if (!node.isEnabled()) {
	        if (node.isChecked()) {
	          // Disabled and checked gives the reconfigure message, disabled and unchecked the
	          // installed message, both formatted with the install directory.
	          return DistManUtils.msg(installerAccess.getResourceBundle(),
	                                  "ComponentSelectMouseListener.reconfigText",
	                                  installerAccess.getInstallDir());
	        } else {
	          return DistManUtils.msg(installerAccess.getResourceBundle(),
	                                  "ComponentSelectMouseListener.installedText",
	                                  installerAccess.getInstallDir());
	        }
	      } else {
	        // same as blank case
	        return "";
	      }
	    }
	    return "";
	  }


	  /**
	   * setSelectedVersion
	   */
	  protected void setSelectedVersion(LPSelectTreeNode node) {
	    if ((node != null) && node.isProduct()) {
	       selectedVersion.setText(node.getVersionString());
	    } else {
	      selectedVersion.setText("");
	    }
	  }

	  /**
	   * setInstalledVersion
	   */
	  protected void setInstalledVersion(LPSelectTreeNode node) {
	    // Products without an installed version show a blank label, not "null".
	    if ((node == null) || !node.isProduct() || (node.getInstalledVersionString() == null)) {
	      installedVersion.setText("");
	    } else {
	      installedVersion.setText(node.getInstalledVersionString());
	    }
	  }

	  /**
	   * setFreeSpace
	   */
	  protected void setFreeSpace(LPSelectTreeNode node) {
	    
	    // check every minute
	    long nowTime = (new Date()).getTime();
	    // Within the minute the cached lastFreeSpace is shown again without querying the disk.
	    if ((nowTime - lastFreeSpaceTime) > 60000) {
	      File spaceFile=ServerSideUtils.diskSpaceCheckDir(installerAccess);
	      long diskSpaceFree = ServerSideUtils.diskSpaceFree(installerAccess, spaceFile);
	      lastFreeSpace = byteString(diskSpaceFree);
	      lastFreeSpaceTime = nowTime;
	    }
	    freeSpace.setText(lastFreeSpace);
	  }

	  private String byteString(long bytes) {
	    // Values below 1024*1024 = 1048576 bytes, e.g. 500000, take the first flag set of
	    // byteDisplayString; larger ones take the second.
	    if (bytes < 1024*1024) {
	      return DistManUtils.byteDisplayString(bytes, true, false, false);
	    } else {
	      return DistManUtils.byteDisplayString(bytes, false, true, false);
	    }
	  }

	  
}
