/*
 * Maintains the installer's component-selection tree and keeps it in step with the product
 * properties held in ipp. storeUserChoices writes each named node's checked state into ipp as an
 * enabled flag, getUserChoices lists the checked canonical names, and readUserChoices re-applies
 * such a list by toggling nodes. The toggleNode override filters a toggle cascade so that enabled
 * nodes older than a disabled node with the same node name are not clicked. After a toggle,
 * postProcess runs enforceAlwaysSelected, which builds alwaysSetGreatestHash on its first call and
 * keeps at least one AlwaysSelectedType node checked or disabled per component, toggling nodes
 * when none is.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tree model whose nodes are all expected to be ComponentSelectTreeNode, since every traversal
 * below casts to that type without checking.
 */
public class ComponentSelectTreeModel extends CBTreeModel {

  protected IInstallerAccess		installerAccess;
  /**
   * Product properties fetched once in the constructor; every enabled flag, node name, type and
   * version lookup in this class goes through it.
   */
  protected InstallerProductProps 	ipp;
  protected LPSelectUtils		lputils;
  protected ComponentSelectTreeNode lpNode;

  // constructs a new treemodel from the given root node
  public ComponentSelectTreeModel(IInstallerAccess installerAccess, 
 				  ComponentSelectTreeNode root) 
   {
    // The parent constructor must run first, and ipp is read only after installerAccess is stored.
    super(root, installerAccess);
    ServerLog.println("CSTM> done init CBTreeModel");
    this.installerAccess	= installerAccess;


    ipp				= installerAccess.getInstallerProductProps();

    ServerLog.println("CSTM> create LPSelectUtils");
    lputils	= new LPSelectUtils(installerAccess);
   }


  // store the state of the user's selection
  public boolean storeUserChoices() 
  {

    // Canonical names already written as enabled, so a later unchecked node with the same name
    // does not switch the product back off; an unchecked node seen first still disables it before
    // a later checked one re-enables it.
    Hashtable enabledHash = new Hashtable();
    // Becomes false as soon as any named node is unchecked, even if the same product is re-enabled
    // later in the walk.
    boolean	returnVal = true;


    DebugLog.println("CSTM> storeUserChoices");

    ComponentSelectTreeNode node =  (ComponentSelectTreeNode)root;
    for (Enumeration e = node.depthFirstEnumeration(); e.hasMoreElements();
       ) {
      ComponentSelectTreeNode cNode = 
          (ComponentSelectTreeNode)e.nextElement();

      if (cNode.getCanonName() == null) {	// Don't toggle folder nodes
	  continue;
      }

      // The test holds exactly when the node is checked; the enabled clause never changes the
      // outcome.
      if (cNode.isChecked() || 
	  (cNode.isEnabled() && cNode.isChecked())) {
	enabledHash.put(cNode.canonName, cNode.canonName);
        DebugLog.println("CSTM> Setting "+cNode.canonName+" to enabled");
        ipp.setProductIsEnabled(cNode.canonName, true);
      } else if (enabledHash.get(cNode.getCanonName()) == null) {
        DebugLog.println("CSTM> Setting "+cNode.canonName+" to disabled");
        ipp.setProductIsEnabled(cNode.getCanonName(), false);
	returnVal = false;
      }

    }
    return returnVal;
  }


  // Set up the state of the user's selection
  public void readUserChoices(Vector toggleVector) {

    // A null list leaves every node as it is.
    if (toggleVector == null) {
	DebugLog.println("CSTM> readUserChoices, toggleVector == null");
	return;
    }

    ComponentSelectTreeNode node =  (ComponentSelectTreeNode)root;
    for (Enumeration e = node.depthFirstEnumeration(); e.hasMoreElements();
       ) {
      ComponentSelectTreeNode cNode = 
          (ComponentSelectTreeNode)e.nextElement();

      if (cNode.getCanonName() != null) {
        // Unsupported or disabled nodes are never toggled when choices are restored.
        if (cNode.isUnsupported() || !cNode.isEnabled()) {
		continue;
	}

	ServerLog.println("CSTM> readUserChoices, node: "+cNode.getCanonName());

	// Only nodes named in the list are touched, and ipp supplies the target state: an enabled
	// product whose node is unchecked is toggled on, and a disabled product whose node is checked
	// is toggled off.
	if (toggleVector.contains(cNode.getCanonName())) {
	  if (ipp.productIsEnabled(cNode.getCanonName())) {
	    if (!cNode.isChecked()) {
	        DebugLog.println("CSTM> readUserChoice: TOGGLE FALSE->TRUE "+
	                cNode);
	        // The no-direct-select flag is cleared only around toggleNode and put back afterwards,
	        // so it is not in effect during the restore and the node keeps its original flag
	        // value.
	        boolean noDirectSelect = cNode.getNoDirectSelect();
	        if(noDirectSelect) {
	      		cNode.setNoDirectSelect(false);
	        }
	        toggleNode(cNode);
	        if(noDirectSelect) {
	      		cNode.setNoDirectSelect(true);
	        }
	     }
	  }
	  else if (cNode.isChecked()) {
	    DebugLog.println("CSTM> readUserChoice: TOGGLE TRUE->FALSE "+cNode);
	    toggleNode(cNode);
	  }
	}

      }
    }

  }

  // returns a Vector containing the user selections
  public Vector getUserChoices() {

    // Collects canonical names in depth-first order, skipping folders and unsupported, disabled or
    // unchecked nodes; a name that appears on two qualifying nodes is added twice.
    Vector tmp = new Vector();
    ComponentSelectTreeNode node =  (ComponentSelectTreeNode)root;
    for (Enumeration e = node.depthFirstEnumeration(); e.hasMoreElements();
       ) {
      ComponentSelectTreeNode cNode = 
          (ComponentSelectTreeNode)e.nextElement();

      if (cNode.getCanonName() != null) {
        if (cNode.isEnabled() && !cNode.isUnsupported() 
	            && cNode.isChecked()) {

	  DebugLog.println("CSTM> getUserChoices, choose: "+cNode);
	  tmp.addElement(cNode.getCanonName());
	}
      }
    }
    return tmp;
  }

  /**
   * Does nothing in this model.
   */
  public void maintainNodes() {
  }

  /**
   * A new comparator is built on every call, each one using the current installerAccess.
   */
  public Comparator nodeComparator() {
    DebugLog.println("CBTM> NEW:" + installerAccess);
    return new ComponentSelectTreeComparator(installerAccess);
  }

  /**
   * When fakeDirect is set or the toggle unchecks, the parent toggle also runs on the unfiltered
   * enumeration; a plain check toggle runs only the filtered call at the end.
   */
  public void toggleNode(CBTreeNode rNode, Enumeration e, boolean check, boolean fakeDirect) 
  {

    if (fakeDirect || !check) {
      super.toggleNode(rNode, e, check, fakeDirect, rNode);
    }

    // The enumeration can be walked only once, so its nodes are buffered here for the second pass.
    Vector copyVector = new Vector();
    Hashtable noClickHash = new Hashtable();
    while (e.hasMoreElements()) {
      ComponentSelectTreeNode eNode = (ComponentSelectTreeNode)e.nextElement();
      boolean installed = false;
      // do a pre loop to get all the disabled nodes
      if (!eNode.isEnabled()) {
        String canonName        = eNode.getCanonName();
        if(canonName != null) {
          // Keyed by node name with the version as value; a later disabled node with the same node
          // name overwrites the earlier version.
          noClickHash.put(ipp.getNodeName(canonName), 
	   ipp.productVersionString(canonName, installerAccess.getEncryptionLevel()));
	  DebugLog.println("CSTM> already installed: "+eNode);
        }
      }
      copyVector.add(eNode);
    }

    // now toggle 
    Vector newVector = new Vector();
    Enumeration en2 = copyVector.elements();
    while (en2.hasMoreElements()) {
      ComponentSelectTreeNode eNode = (ComponentSelectTreeNode)en2.nextElement();
      // The node that started the toggle is always kept, whatever its version.
      if(eNode.equals(rNode)) {
	newVector.add(eNode);
	continue;
      }
      if(eNode.isEnabled()) {
        String canonName        = eNode.getCanonName();
        if(canonName != null) {
          String installedVersion = (String)noClickHash.get(ipp.getNodeName(canonName));
	  if(installedVersion == null) {
	    // not installed, so always add
	    newVector.add(eNode);
	  } else {
	    // installed, so check version:
	    String myVersion = ipp.productVersionString(canonName, installerAccess.getEncryptionLevel());
	    // Only a result of exactly -1 drops the node; with 2.0 recorded for its node name, a 1.5
	    // node is left out while a 2.0 or 3.0 node stays in the toggle.
	    int res = DistManUtils.compareVersions(myVersion, installedVersion);
	    if(res == -1){
		// older than the installed one, leave it out
		DebugLog.println("CSTM> do not click " + eNode);
	    } else {
		newVector.add(eNode);
	    }
	  }
	  continue;
        }
      }
      // Disabled nodes and enabled folder nodes pass through unchanged.
      newVector.add(eNode);
    }

    // ok, do the copy
    super.toggleNode(rNode, newVector.elements(), check, fakeDirect, rNode);
    // Runs after every toggle of this override; it is empty in this class.
    setPartialHints(rNode);
 }

  // need subclass implementation
  void setPartialHints(CBTreeNode rootNode) {
  }

  // greatest version node per always selected component; initialized lazily
  private Hashtable		alwaysSetGreatestHash;

  /**
   * Marks each supported AlwaysSelectedType node as always checked and records, per component, the
   * node with the highest version. The hash is created before the installer check, so it is
   * non-null afterwards and the public enforcer never initializes twice.
   */
  private void initAlwaysSelected() {
	DebugLog.println("CSTM> initAlwaysSelected");
	alwaysSetGreatestHash = new Hashtable();

	// must be installer
	if (!installerAccess.isInstaller()) {
	    return;
	}

	// must filter it so we know if we've seen the product before

  	ComponentSelectTreeNode rootNode =  (ComponentSelectTreeNode)root;
	Enumeration e = rootNode.depthFirstEnumeration();
	while(e.hasMoreElements()) {
	    ComponentSelectTreeNode examNode = (ComponentSelectTreeNode)e.nextElement();
	    String canon = examNode.getCanonName();
	    if(canon == null) {
	      continue;
	    }
	    if(examNode.isUnsupported()) {
	      // skip
	      continue;
	    }
	    if(ipp.productIsOfType(canon, "AlwaysSelectedType")) {

	      if (ServerSideUtils.getAltJDKHome(installerAccess) != null) {
		ServerLog.println("CSTM> getAltJDKHome set");
	      } else {
		ServerLog.println("CSTM> getAltJDKHome not set");
 	      }
	      // JDK nodes are neither marked nor recorded when an alternate JDK home is configured.
	      if (ipp.productIsOfType(canon, "JDKType") &&
		ServerSideUtils.getAltJDKHome(installerAccess) != null) {
			continue;
	      }

	      ServerLog.println("CSTM> set always checked to true for ", examNode.toString());
	      examNode.setAlwaysChecked(true);

	      // All JDK products share the single component key "sjp"; others are grouped by node
	      // name.
	      String comp               = sjpNodeName(canon);

	      DebugLog.println( "CSTM> found node " + canon  + " with " + 
		      "AlwaysSelectedType" + " flag");

	      // keep the greatest version per component
	      ComponentSelectTreeNode greatestNode =
		  (ComponentSelectTreeNode)alwaysSetGreatestHash.get(comp);
	      if(greatestNode == null) {
	        DebugLog.println( "CSTM> " + "AlwaysSet" + ": store " + canon  +
	                " as greatest version");
	        alwaysSetGreatestHash.put(comp, examNode);
		continue;
	      } 

	      String greatestCanon = greatestNode.getCanonName();
	      String greatestVersion = ipp.productVersionString(greatestCanon, 
	        installerAccess.getEncryptionLevel());
	      String myVersion = ipp.productVersionString(canon, 
	        installerAccess.getEncryptionLevel());

	      // is our version greater than what we have?
	      int res =  DistManUtils.compareVersions(myVersion, greatestVersion);
	      // Only a strictly greater version replaces the stored node, so for versions 1.0, 2.0,
	      // 2.0 in walk order the first 2.0 node is kept.
	      if(res == 1) {
	        DebugLog.println( "CSTM> " + "AlwaysSet" + ": store " + canon  +
	                " as NEW greatest version");
	        alwaysSetGreatestHash.put(comp, examNode);
	      }
	    }
	}

  }

  /**
   * Returns "sjp" for JDK products, the ipp node name otherwise, and null for a null name.
   */
  private String sjpNodeName(String canon) {
    if(canon == null) {
      return null;
    }
    if(ipp.productIsOfType(canon, "JDKType")) {
      return "sjp";
    }
    return ipp.getNodeName(canon);
  }


  /**
   * Accepts either the literal component key "sjp" or a canonical name that maps to it.
   */
  private boolean isSJPProduct(String comp) {
    if (comp == null) {
	return false;
    }
    if("sjp".equals(comp)) {
      return true;
    }
    comp = sjpNodeName(comp);
    if("sjp".equals(comp)) {
      return true;
    }
    return false;
  }

  /**
   * Passes the component name to ipp.getNodeName and compares the result with "license".
   */
  private boolean isLicenseProduct(String comp) {
    if (comp == null) {
      return false;
    }
    if (ipp.getNodeName(comp).equals("license")) {
      return true;
    }
    return false;
  }

  // when isCheckedOrInstalled is set, the node must also be checked or installed
  private boolean enforceAlwaysNode (ComponentSelectTreeNode node, String comp, boolean isCheckedOrInstalled) {

    // Decides whether a node counts for an AlwaysSelectedType component; unsupported nodes and
    // folders never do.
    if(node.isUnsupported()) {
      return false;
    }

    String canon = node.getCanonName();
    if(canon == null) {
      return false;
    }

    // constraint #1: must be AlwaysSelected flag; must match the component 
    // comp if not null

    if (!ipp.productIsOfType(canon, "AlwaysSelectedType")) {
	return false;
    }

    String myComp = sjpNodeName(canon);

    if (comp != null) {
	// A null comp matches every component.
	if (!myComp.equals(comp)) {
	    // not our component
	    return false;
        }
    }

    StringBuffer debugBuf = new StringBuffer();
    String debugString = "is an AlwaysSelectedType";
    if (comp == null) {
      debugBuf.append(" is an AlwaysSelectedType");
    } else {
      debugBuf.append(" matches component ");
      debugBuf.append(comp);
    }

    // Without the extra requirement, any matching node qualifies.
    if(!isCheckedOrInstalled) {
      ServerLog.println("CSTM> enforceAlwaysNode: node ", node.toString(), debugBuf.toString());
      return true;
    } 

    // With the requirement, a node qualifies if it is checked or disabled; an enabled unchecked
    // node does not.
    if(!node.isChecked() && node.isEnabled()) {
	return false; 
    } 

    ServerLog.println ("CSTM> enfroceAlwaysSet: node ", node.toString(), " is either installed or checked so we're ok");

    return true;

  }

  // returns true if we toggled the selection
  private boolean enforceAlwaysSelected(ComponentSelectTreeNode clickedNode, 
   boolean firstTime, String comp)
  {

    // Returns true only when it toggled a node.
    if(!installerAccess.isInstaller()) {
	// not in the installer, do nothing
	return false;
    }

    // On the first call the greatest-version node is toggled unless it is missing, already checked
    // or disabled.
    if(firstTime) {
      ComponentSelectTreeNode cNode =  (ComponentSelectTreeNode)alwaysSetGreatestHash.get(comp);
      if(cNode == null) {
          ServerLog.println("CSTM> enforceAlwaysSelected: cannot find component ", comp, " to toggle in the tree" );
	  return false;
      } else if((cNode.isChecked()) || !cNode.isEnabled()) {
	  ServerLog.println("CSTM> enforceAlwaysSelected: first time, ", "no need to toggle because either selected or ", "installed already: ", cNode.toString());
	  return false;
      } else {
	  ServerLog.println("CSTM> enforceAlwaysSelected: first time, toggle ", cNode.toString());
	  toggleNode(cNode);
	  return true;
      }
    }

    // the license component is always enforced through its greatest version
    if(isLicenseProduct(comp)) {
	// License components always go through the greatest-version node; the recursive call takes the
	// first-time branch and does not recurse again.
	return enforceAlwaysSelected(null, true, comp);
    }


    // sjp is not enforced while creating an image
    if(isSJPProduct(comp) && installerAccess.isImageWriterInstall()) {
	ServerLog.println("CSTM> enforceAlwaysSelected: no need to toggle node for ", comp, " we're creating an image");
	return false;
    }

    // if any are checked or installed, return false
    ComponentSelectTreeNode rootNode =  (ComponentSelectTreeNode)root;
    // If any node of the component is already checked or disabled, nothing is toggled.
    for (Enumeration e =  rootNode.depthFirstEnumeration() ; e.hasMoreElements() ;) {
      ComponentSelectTreeNode eNode = (ComponentSelectTreeNode)e.nextElement();
      if(enforceAlwaysNode(eNode, comp, true)) {
        return false;
      }
    }

    // otherwise toggle the clicked node if it belongs to the component
    if(enforceAlwaysNode(clickedNode, comp, false)) {
      ServerLog.println("CSTM> enforceAlwaysSelected: toggle node ", clickedNode.toString(), " to enforce for AlwaysSelectedType ", comp);
      toggleNode(clickedNode);
      return true;
    }

    // fall back to the greatest version found for the component
    return enforceAlwaysSelected(null, true, comp);
  }

  public boolean enforceAlwaysSelected(ComponentSelectTreeNode clickedNode) 
  {

    ServerLog.println("CSTM> enforceAlwaysSelected");

    // gotta allow specific script requests to override the default
    // behavior of enforcing always selected nodes in only 
    // the GUI

    String					autoDependString;
    boolean					autoDepend;

    // Script runs can opt back into enforcement by passing this switch as exactly "true"; any
    // other value or absence leaves it off.
    autoDependString	= installerAccess.getCommandLineSwitch("scriptAutoDependencies");

    autoDepend		= false;

    if (autoDependString != null) {
        if("true".equals(autoDependString)) {
		autoDepend = true;
	}
    }

    // Enforcement is skipped only for non-interactive image-writer installs without that switch.
    if (installerAccess.isImageWriterInstall() && !installerAccess.isInteractiveInstall() && !autoDepend) {
      ServerLog.println("CSTM> enforceAlwaysSelected: not interative install, do not enforce");
      return false;
    }

    boolean firstTime = false;

    boolean retVal = false;

    // firstTime is true only on the call that builds the hash; the hash then lasts for the life of
    // the model.
    if (alwaysSetGreatestHash == null) {
	initAlwaysSelected();
	firstTime = true;
    }

    // build a list that is unique by component

    ArrayList alwaysList = new ArrayList();

    ComponentSelectTreeNode rootNode =  (ComponentSelectTreeNode)root;
    for (Enumeration e =  rootNode.depthFirstEnumeration() ; e.hasMoreElements() ;) {
      ComponentSelectTreeNode eNode = (ComponentSelectTreeNode)e.nextElement();

      if(!enforceAlwaysNode(eNode, null, false)) {
	continue;
      }

      String comp = sjpNodeName(eNode.getCanonName());

      // Each component is enforced once per call, for example two JDK nodes both mapping to "sjp".
      if(alwaysList.contains(comp)) {
	continue;
      }

      alwaysList.add(comp);
    }

    for (int i= 0; i < alwaysList.size(); i++) {
        String		entry;

	entry = (String)alwaysList.get(i);

	ServerLog.println("CSTM> enforce alwaysSelected on component ", entry);

	// Every component is processed even after an earlier one toggled; the result is true if any
	// did.
	if(enforceAlwaysSelected(clickedNode, firstTime, entry)) {
	  retVal = true;
	}
    }

    return retVal;
  }

    /**
     * True while postProcess is running.
     */
    private boolean		inPostProcess;

    // a hook for post processing after a toggle call   
    public void postProcess(CBTreeNode clickedNode) {

      // guard against re-entry from toggles made while enforcing
      if (inPostProcess) {
        return;
      }

      inPostProcess = true;


      // call enforce always 
      // we need to postProcess because at this point the user's selection has been honored

      ServerLog.println("CSTM> postProcess enforceAlwaysSelected on " + (ComponentSelectTreeNode)clickedNode);
      // The tree is dumped only when enforcement changed something.
      if (enforceAlwaysSelected((ComponentSelectTreeNode)clickedNode)) {
	ServerLog.println("CSTM> always selected resulted in changes");
	debugTree();
      }

      inPostProcess = false;

    }

 /**
  * Created on the first debugTree call.
  */
 private ComponentSelectDependDebug	componentSelectDependDebug;

  // debug our dependency hash table
  protected void debugTree() {
    super.debugTree();
    // Dependencies are printed only on the first call, since creation and printing share this null
    // check; later calls run only the parent dump.
    if (componentSelectDependDebug == null) {
	componentSelectDependDebug = new ComponentSelectDependDebug(installerAccess);
        componentSelectDependDebug.printDependencies();
    }
  }


}
