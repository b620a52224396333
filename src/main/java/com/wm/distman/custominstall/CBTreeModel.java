package com.wm.distman.custominstall;

import com.wm.distman.install.Cleanup;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model for installer checkboxes. It propagates toggles through dependency, exclusive, sync,
 * alternate and exclusion links and recomputes container boxes. It also keeps an undo/redo list of
 * checkbox states stored as sets of position keys.
 */
public class CBTreeModel extends DefaultTreeModel {


    private Vector undoRedoVector;
    private int undoRedoIndex;
    private DiskspaceUtils dsu;
    private boolean isEverUndoable;
    private boolean isEverRedoable;
    private IInstallerAccess installerAccess;

    /**
     * Static, so shared by all instances: the last exclusion node reported per root, and the root
     * it was last reported for.
     */
    private static Map<CBTreeNode, CBTreeNode> exclusionNodes = new HashMap<CBTreeNode, CBTreeNode>();
    private static CBTreeNode currentRoot;

    /**
     * While true, exclusion messages may be shown; notificationStrings holds those already shown
     * in the current chain.
     */
    private boolean isInASelectionChain = false;

    private List<String> notificationStrings = null;

    public void setInASelectionChain(boolean isInASelectionChain) {
        this.isInASelectionChain = isInASelectionChain;
        // Every call, whether turning the chain on or off, starts an empty message list.
        notificationStrings = new ArrayList<String>();
    }

  //-----------------------------------------------------------------------------
  // c o n s t r u c t o r

  public CBTreeModel (CBTreeNode root) {
    super(root);
    DebugLog.println("CBTModel> new CBTreeModel: " + this.hashCode());
    undoRedoVector = new Vector();
    undoRedoIndex = 0;
    dsu = null;
    isEverUndoable = true;
    isEverRedoable = true;
    installerAccess = null;
  }

  //-----------------------------------------------------------------------------
  // c o n s t r u c t o r

  public CBTreeModel (CBTreeNode root, IInstallerAccess installerAccess) {
    super(root);
    DebugLog.println("CBTModel> new CBTreeModel: " + this.hashCode());
    undoRedoVector = new Vector();
    undoRedoIndex = 0;
    dsu = null;
    isEverUndoable = true;
    isEverRedoable = true;
    this.installerAccess = installerAccess;
  }

  //-----------------------------------------------------------------------------
  // p o s t   p r o c e s s
  //
  // Hook for subclasses; does nothing by default

  public void postProcess (CBTreeNode clickedNode) {
    return;
  }

  //-----------------------------------------------------------------------------
  // c o m p a r a t o r
  //
  // Defines a way to control traversal order and sorting
  
  public Comparator nodeComparator () {
    // Subclasses override this to change sorting and exclusive group preference.
    // fixExclusiveGroups and sortNode ask for a comparator on every call.
    DebugLog.println("CBTModel> DEFAULT");
    return new DefaultCBComparator();
  }

  //-----------------------------------------------------------------------------
  // m a i n t a i n   c h e c k b o x e s

  public void maintainCheckboxes () {
    // Only containers are recomputed, from their descendant leaves. A container with no counted
    // leaves keeps its current checked-or-partial state.
    Enumeration e = ((CBTreeNode)root).depthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode cNode = (CBTreeNode)e.nextElement();
      if (cNode.isOnlyContainer()) {
        // In this case, the checkbox status is determined by its descendants
        adjustCheckBox (cNode,descendantStatus(cNode),(cNode.isChecked()||cNode.isPartial()));
      }
    }

    debugTree();

    return;
  }

  //-----------------------------------------------------------------------------
  // d e b u g   T r e e  (depth first printout, think similar to ls -R)

  protected void debugTree () {
    DebugLog.println("CBTModel> Printing out tree");
    DebugLog.println("CBTModel> [X] checked [#] partial [U] unsupported [I] installed [R] reconfigure");
    debugTreePrintNode((CBTreeNode)root);
    debugTree((CBTreeNode)root);

    DebugLog.println("");
    DebugLog.println("CBTModel> Printing out dependencies");
    DebugLog.println("");
    debugTreeDependencyLinks((CBTreeNode)root);
  }

  protected void debugTree (CBTreeNode node) {
    if (node == null) return;

    Enumeration e = node.children();

    while (e.hasMoreElements()) {
      CBTreeNode cNode = (CBTreeNode)e.nextElement();
      debugTreePrintNode (cNode);
      debugTree (cNode);
    }
  }

  //-----------------------------------------------------------------------------
  // d e b u g   T r e e   p r i n t   s u b   t r e e

  public void debugTreePrintSubtree (CBTreeNode node) {
    if (node == null) return;

    TreeNode[] path = node.getPath();
    int i;

    for (i=0;i<path.length;i++) {
      debugTreePrintNode((CBTreeNode)path[i]);
    }
  }

  //-----------------------------------------------------------------------------
  // d e b u g   T r e e   p r i n t   n o d e

  protected void debugTreePrintNode (CBTreeNode node) {
    debugTreePrintNode (node,true);
  }

  protected void debugTreePrintNode (CBTreeNode node, boolean ln) {
    // Indentation is two spaces per path element, so the root gets two. Tags are tested in order:
    // [U] first, then for enabled nodes [#] before [X], and for disabled nodes [R] if checked,
    // else [I].
    StringBuffer msg = new StringBuffer();
    TreeNode[] path = node.getPath();
    int i;
    int pathLen = path.length;

    for (i=0;i<pathLen;i++) {
      msg.append("  ");
    }

    if (node.isUnsupported()) {
      msg.append("[U] ");
    }
    else if (node.isEnabled()) {
      if (node.isPartial()) {
        msg.append("[#] ");
      }
      else if (node.isChecked()) {
        msg.append("[X] ");
      }
      else {
        msg.append("[ ] ");
      }
    }
    else if (node.isChecked()) {
      msg.append("[R] ");
    }
    else {
      msg.append("[I] ");
    }

    msg.append(node.toString());

    if (ln) {
      DebugLog.println(msg.toString());
    }
    else {
      DebugLog.print(msg.toString());
    }
  }

  //-----------------------------------------------------------------------------
  // d e b u g   T r e e   d e p e n d e n c y   l i n k s

  protected void debugTreeDependencyLinks (CBTreeNode node) {
    Enumeration e = node.children();

    while (e.hasMoreElements()) {
      CBTreeNode cNode = (CBTreeNode)e.nextElement();

      if (cNode.isDependencyLinks()) {
        // Only nodes with at least one check dependency are listed.
        if (hasCheckDependency(cNode)) {
          debugTreePrintNode(cNode);
          debugTreeDependencyLink(cNode);
        }
      }
      debugTreeDependencyLinks (cNode);
    }
  }

  protected boolean hasCheckDependency (CBTreeNode node) {
    if (!node.isDependencyLinks()) {
      return false;
    }

    Enumeration e = node.getDependencyLinkEnumeration();
    while (e.hasMoreElements()) {
      CBDependencyLink link = (CBDependencyLink)e.nextElement();
      if (link.isCheckDependency()) {
        return true;
      }
    }

    return false;
  }

  //-----------------------------------------------------------------------------
  // d e b u g   T r e e   d e p e n d e n c y   l i n k

  protected void debugTreeDependencyLink (CBTreeNode node) {
    if (!node.isDependencyLinks()) {
      return;
    }

    DebugLog.println("depends on:");

    // The target of the link returned for -1 is flagged with " **" in the listing.
    CBDependencyLink greatestLink = node.getDependencyLink(-1);

    Enumeration e = node.getDependencyLinkEnumeration();
    while (e.hasMoreElements()) {
      CBDependencyLink link = (CBDependencyLink)e.nextElement();

      if (!link.isCheckDependency()) {
        continue;
      }

      CBTreeNode tNode = link.getTargetNode();

      if (tNode.equals(greatestLink.getTargetNode())) {
        debugTreePrintNode (tNode,false);
        DebugLog.println(" **");
      }
      else {
        debugTreePrintNode(tNode);
      }
    }

    DebugLog.println("");

    return;
  }

  //-----------------------------------------------------------------------------
  // g e t   t r e e   d e p e n d e n c y   n o d e s

  public Set<CBTreeNode> getTreeDependencyNodes (CBTreeNode node, boolean skipDisabled, boolean skipChecked) {
    // Breadth-first walk over check-dependency links, seeded with every node of the subtree. A
    // subtree node enters the result only if some link reaches it.
    HashSet<CBTreeNode> retSet = new HashSet<CBTreeNode>();
    HashSet<CBTreeNode> visitedSet = new HashSet<CBTreeNode>();
    LinkedList<CBTreeNode> nodeLinkedList = new LinkedList<CBTreeNode>();
    Enumeration e = node.depthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode cNode = (CBTreeNode)e.nextElement();
      ServerLog.println("CBTModel> depNodes: init ",cNode.toString());

      nodeLinkedList.add(cNode);
   }

    CBTreeNode cNode;

    while (!nodeLinkedList.isEmpty()) {
      cNode = nodeLinkedList.poll();
      ServerLog.println("CBTModel> depNodes: examine ",cNode.toString());

      if (cNode.isUnsupported()) {
        continue;
      }

      // A node is marked visited before the disabled test, so a disabled node is never expanded
      // even if reached again. Nodes without dependency links are never marked and may be queued
      // more than once; the result set absorbs the repeats.
      if (cNode.isDependencyLinks() && !visitedSet.contains(cNode)) {
        visitedSet.add(cNode);
        if (!cNode.isEnabled() && skipDisabled) {
          continue;
        }

        Enumeration e1 = cNode.getDependencyLinkEnumeration();
        while (e1.hasMoreElements()) {
          CBDependencyLink link = (CBDependencyLink)e1.nextElement();

          if (!link.isCheckDependency()) {
            continue;
          }

          CBTreeNode lNode = link.getTargetNode();

          if (visitedSet.contains(lNode)) {
            continue;
          }

          if (lNode.isUnsupported()) {
            continue;
          }

          if (!lNode.isEnabled() && skipDisabled) {
            continue;
          }

          ServerLog.println("CBTModel> depNodes: add link node ", lNode.toString());
          nodeLinkedList.add(lNode);

          // Every target that passes the filters is queued. A checked target enters the result
          // only when skipChecked is true.
          if (lNode.isChecked() && !skipChecked) {
            ;
          }
          else {
            retSet.add(lNode);
          }
        }
      }
    }

    return retSet;
  }

  //-----------------------------------------------------------------------------
  // g e t   t r e e   d e p e n d e n c y   n o d e s   s o r t e d

  public List<CBTreeNode> getTreeDependencyNodesSorted (CBTreeNode node, boolean skipDisabled, boolean skipChecked) {
    Set<CBTreeNode> nodeSet = getTreeDependencyNodes(node,skipDisabled,skipChecked);

    ArrayList<CBTreeNode> retList = new ArrayList<CBTreeNode>();
    // Output follows the root's depth-first enumeration over the whole tree, not the order of
    // discovery, and lists each node once.
    Enumeration e = ((CBTreeNode)root).depthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode cNode = (CBTreeNode)e.nextElement();
      if (nodeSet.contains(cNode)) {
        retList.add(cNode);
      }
    }

    return retList;
  }

  //-----------------------------------------------------------------------------
  // a d j u s t   c h e c k b o x

  protected void adjustCheckBox (CBTreeNode node, int[] childrenStatus, boolean check) {

    // childrenStatus is {leaf count, enabled count, checked count} from descendantStatus. With no
    // leaves the caller's value is kept. With none checked the box is cleared. With some checked
    // it is partial (for example 5 leaves, 2 checked), and with all checked it is checked. Partial
    // is reset first so it never outlives a change.
    node.setPartial(false);

    if (childrenStatus[0] == 0) {
      node.setChecked(check);
    }
    else if (childrenStatus[2] == 0) {
      node.setChecked(false);
    }
    else if (childrenStatus[0] != childrenStatus[2]) {
      node.setPartial(true);
    }
    else if (childrenStatus[0] == childrenStatus[2]) {
      node.setChecked(true);
    }

    // Record the descendant counts on the node

    node.setNumLeafNodes(        childrenStatus[0]);
    node.setNumEnabledLeafNodes( childrenStatus[1]);
    node.setNumCheckedLeafNodes( childrenStatus[2]);

    return;
  }

  //-----------------------------------------------------------------------------
  // d e s c e n d a n t   s t a t u s

  public int[] descendantStatus (CBTreeNode node) {
    // Counts only supported, non-container descendants, excluding the node itself. An exclusive
    // group member counts as checked according to isExclusiveGroupChecked relative to this node,
    // not its own flag.
    int nodeCount = 0, enabledCount = 0, checkedCount = 0;
    Enumeration e = node.depthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode cNode = (CBTreeNode)e.nextElement();

      if (cNode.equals(node)) continue;

      if (cNode.isUnsupported()) {
         continue; // no unsupported nodes.
      }

      if (cNode.isOnlyContainer()) continue;


      if (cNode.isEnabled()) {
         enabledCount++;
      }

      if (cNode.isInExclusiveGroup()) {
        if (cNode.isExclusiveGroupChecked(false,node)) {
          checkedCount++;
        }
      }
      else if (cNode.isChecked()) {
        checkedCount++;
      }

      nodeCount++;
    }
    return new int[]{nodeCount,enabledCount,checkedCount};
  }

  //-----------------------------------------------------------------------------
  // t o g g l e   n o d e

  public void toggleNode (CBTreeNode tNode) {
    ServerLog.println("CBTModel> toggleNode -- on "+tNode);

    // A NoDirectSelect node can be unchecked by a click but never checked by one.
    if (tNode.getNoDirectSelect() && !tNode.isChecked()) {
      // TODO : should we display a message?
      DebugLog.println("CBTModel> ignore check on " + tNode + " because it's not checked and NoDirectSelect is on");
      return;
    }

    Vector defaultOffVector = null;
    // While a ChildrenDefaultOff node is toggled, its defaultOff descendants are made ordinary so
    // the toggle can check them. The returned vector restores the flag afterwards.
    if (tNode.isChildrenDefaultOff()) {
      defaultOffVector = defaultOffEnable(tNode,null,false);
    }

    // Exclusion messages are shown, and deduplicated, only inside this chain. setInASelectionChain
    // also starts a new message list.
    setInASelectionChain(true);
    tNode.setBeingToggled(true);
    toggleNode(tNode, true);
    tNode.setBeingToggled(false);
    setInASelectionChain(false);

    // Exclusive groups are settled before container boxes are recomputed, because
    // maintainCheckboxes reads the leaf states that fixExclusiveGroups may change.
    fixExclusiveGroups();
    maintainCheckboxes();
    if (defaultOffVector != null) {
      defaultOffEnable(tNode,defaultOffVector,true);
    }
    return;
  }

  //-----------------------------------------------------------------------------
  // t o g g l e   n o d e
  
  public void toggleNode (CBTreeNode tNode, boolean init) {
    if (tNode.isUnsupported()) {
      return;
    }

    if (init) {
      // Marks record nodes already unchecked in this pass. Clearing them only on the initial call
      // lets nested toggles see one another's marks.
      clearCBMarks(true,true);
    }

    if (tNode.getMark()) {
      ServerLog.println("CBTModel> toggleNode: node is already marked, skip");
      return;
    }

    // Partial counts as checked, so clicking a partial container unchecks it.
    boolean checked = (tNode.isChecked() || tNode.isPartial());

    // need to set something here - if the parent node is checked, but
    // its children are ALL always checked, we need to checkbox off
    // the parent node in all cases.  this has to do with the way
    // AlwaysChecked is implemented (again, we shouldn't need to do
    // the following test) - we could just clear it when we load the
    // node (in CustomInstall)
    //

    if (checked && !tNode.isLeaf() && !tNode.isRoot()) {
      // The scan includes tNode itself. If every checked node in the subtree is AlwaysChecked, the
      // container is treated as unchecked, so a click checks its other children instead of
      // clearing them.
      boolean notAlwaysCheckedIsChecked = false;

      Enumeration e = tNode.depthFirstEnumeration();

      while (e.hasMoreElements()) {
        CBTreeNode examNode = (CBTreeNode)e.nextElement();

        if (examNode.isChecked() && !examNode.isAlwaysChecked()) {
          ServerLog.println("CBTModel> node ",examNode.toString()," is checked ");
          notAlwaysCheckedIsChecked = true;
          break;
        }
      }

      if (!notAlwaysCheckedIsChecked) {
        ServerLog.println("CBTModel> only AlwaysChecked nodes checked");
        checked = false;
      }
    }

    ServerLog.println("CBTModel> toggleNode: node is current checked? "+checked);

    // An independent node flips alone; its children, groups and links are left as they are.
    if (tNode.isIndependent()) {
      tNode.setChecked(!checked);
      return;
    }

    toggleNode (tNode, tNode.depthFirstEnumeration(), !checked);
  }

  //-----------------------------------------------------------------------------
  // t o g g l e   n o d e

  public void toggleNode (CBTreeNode rNode, Enumeration e, boolean check) {
      
    // use the root as a reference copy, the tNode could change

    toggleNode(rNode,e,check,false,rNode);
  }
  
  /**
   * Toggle all of the nodes represented by the enumeration 'e'
   */
  public void toggleNode (CBTreeNode rNode, Enumeration e, boolean check, boolean fakeDirect, CBTreeNode root) {
    if (e == null) return;

    while (e.hasMoreElements()) {
      CBTreeNode node = (CBTreeNode)e.nextElement();

      node.setBeingToggled(true);

      // With fakeDirect each node is its own reference node, so every node counts as a direct
      // toggle and its defaultOff flag is not honoured.
      if (!fakeDirect) { // one call for its chain
        toggleNode(rNode,node,check,root);
      }
      else { // toggle each node - for AMC -f
        toggleNode(node,node,check,root);
      }

      node.setBeingToggled(false);
    }
  }

  //-----------------------------------------------------------------------------
  // t o g g l e   n o d e

  public void toggleNode (CBTreeNode rNode, CBTreeNode tNode, boolean check, CBTreeNode root) {
    DebugLog.println ("CBTModel> toggleNode ("+rNode+","+tNode+","+check+")");

    if (tNode.isUnsupported()) {
      return;
    }

    //
    // d o n ' t   c h e c k   i n d i r e c t   r e f e r e n c e
    //
    // if the root node is enabled, don't enable any
    // nodes which are disabled.
    //

    if (!tNode.isEnabled() && rNode.isEnabled()) {
      return;
    }

    //
    // o n l y  t o g g l e   c h e c k   d e p e n d e n c i e s   a n d   e x c l u s i v e   g r o u p s 
    //                        o n   d i r e c t   c l i c k s
    //
    // its possible to ask for an automatic install of an application
    // which breaks some of these rules, and only checking these rules
    // on direct clicks prevents the lazy developer from going back
    // through and deleting the instructions for the case where you're
    // trying to AMC -f a node.
    //

    boolean directToggle = tNode.equals(rNode);
    // Only an indirect check of a defaultOff node is held back; direct toggles and unchecks ignore
    // defaultOff.
    boolean indirectCheck = !directToggle && check; // indirect toggle for a check
    boolean defaultOffCheck = indirectCheck && tNode.isDefaultOff();
    boolean isExclusion = false;

    if (defaultOffCheck) {
      // dont toggle this on, override the dependent links and exclusive
      // groups... just skip to the next node in the stack.
      DebugLog.println("CBTModel> indirect check of defaultOff node");
    }

    DebugLog.println("CBTModel> Set " + tNode + " to " + check);
      //adds the current node to the dependency chain    
    Set<CBTreeNode> deps = collectDependencies(tNode, null);
    List<CBTreeNode> depsChain = dependChain(root, tNode, null ,null);
    if (deps != null) {
      if (depsChain == null) {
        depsChain = new ArrayList<CBTreeNode>();
      }
      depsChain.addAll(deps);
    }
    
    // stop at the first exclusion found in the chain
    if (depsChain != null) {
      for (CBTreeNode node : depsChain) {
          // checkForExclusions hands back its isExclusion argument when it finds nothing, and the
          // loop stops at the first hit.
          isExclusion = checkForExclusions(tNode, check, root, isExclusion, depsChain, node);
          if (isExclusion) {
              break;
          }
      }
    }
    
    //If there is zero exculsion in the deps chain, we need to also run against the current node
    if (!isExclusion) {
        isExclusion = checkForExclusions(tNode, check, root, isExclusion, depsChain, tNode);;
    }
    
    // checkForExclusions has already unchecked tNode. Nothing further is propagated from it.
    if (isExclusion) {
      return;
    }

    // BEGIN >> AlternateLink support - 
    // we don't want to support AlternateLinks if we are running Silently and not EditScripting. 
    boolean altLinksOk = false;
    // && binds tighter than ||. Alternate links are skipped with no installerAccess, or in a
    // silent install that is not in edit-script mode.
    if (installerAccess == null || installerAccess.isSilentInstall() && !installerAccess.isEditScriptInstall()) {
    	// No alternate links support in Silent Install (unless edit script mode)
    }
    else {
	    // Get list of current nodes dependencies
	    Set<CBTreeNode> nodeDeps = collectDependencies(tNode, null);

	    // Check to see if any of the dependencies have AlternateLinks
	    for (CBTreeNode cbTreeNode : nodeDeps) {
	      if (!cbTreeNode.getAlternateLinks().isEmpty()) {
	
	        Iterator it = cbTreeNode.getAlternateLinks().iterator();
	        while(it.hasNext()) {
	          
	          // Once any alternate target is already among the dependencies, altLinksOk is true
	          // and the prompting stage below is skipped for every dependency.
	          final CBAlternateLink alternateLink = (CBAlternateLink)it.next();
	          //get alternate node for the current alternate link
	          if (nodeDeps.contains(alternateLink.getTargetNode())) {
	        	//if the target node is in the current deps, there is no reason to present the alt links diff
	        	altLinksOk = true; 
	          }
	        }
		}
	    }

		// Process Alternate Links
	    if (!altLinksOk) { 
	      for (CBTreeNode cbTreeNode : nodeDeps) {
	        if (!cbTreeNode.getAlternateLinks().isEmpty() && !cbTreeNode.isAlternateProcessed()) {
	          Set<CBAlternateLink> alternateLinks = cbTreeNode.getAlternateLinks();
	          Set<String> localProductsSet  = new HashSet();
	          String localProducts[] = installerAccess.getInstallerProductProps().getLocalProducts();
	          if (localProducts != null) {
	        	  localProductsSet.addAll(Arrays.asList(localProducts));
	          }
	          for (CBAlternateLink cbAlternateLink : alternateLinks) {
	            
	            // An alternative counts as satisfied when its target is being toggled in this
	            // operation, is already checked, or is a ComponentSelectTreeNode whose
	            // getCanonName value is among the local products.
	            if (cbAlternateLink.getTargetNode().isBeingToggled() ||
	                cbAlternateLink.getTargetNode().isChecked() ||
	                (cbAlternateLink.getTargetNode() instanceof ComponentSelectTreeNode &&
	                 localProductsSet.contains(((ComponentSelectTreeNode)cbAlternateLink.getTargetNode()).getCanonName()))) {
	              altLinksOk = true;
	              // One of the alternate nodes is being installed, don't have to worry about anything.
	            }
	          }
	    
	          // Marking the node processed before the nested toggle keeps that toggle from
	          // handling the same alternative again.
	          if (alternateLinks.size() == 1 && !altLinksOk && check) {
	            CBTreeNode targetNode = alternateLinks.iterator().next().getTargetNode();
	            if (!targetNode.isBeingToggled() && !targetNode.isChecked()) {
	              //don't present a UI or partial questions if there is only one alternate link
	              cbTreeNode.setAlternateProcessed(true);
	              toggleNode(rNode, targetNode, check, root);
	            }
	          }
	          else if (alternateLinks.size() > 1 && !altLinksOk && check) {
	            // One sorted order serves the option text, the dialog index and the scripted
	            // first-choice default. Links whose target paths compare equal collapse into one
	            // TreeSet entry.
	            SortedSet<CBAlternateLink> sortedLinks = sortLinks(alternateLinks);
	            int index = -1;
	            //present a UI so the user can choose what Deployment they want to choose
	            Hashtable<String, Object> propHash = new Hashtable<String, Object>();
	            StringBuilder options = new StringBuilder();
	            for (CBAlternateLink cbAlternateLink : sortedLinks) {
	              TreeNode[] path = cbAlternateLink.getTargetNode().getPath();
	              StringBuilder node = new StringBuilder();
	              // Each option is the target path without the root, joined by " > ", ending in
	              // the target's display string, as in "Runtimes > Server > Name". Options are
	              // separated by commas.
	              for (int i=0; i<path.length; i++) {
	                TreeNode treeNode = path[i];
	                if (i == 0) {
	                  continue;
	                }
	                if (i == path.length-1) {
	                  node.append(cbAlternateLink.getTargetNode().getDisplayString());
	                }
	                else {
	                  node.append(treeNode.toString()).append(" > ");
	                }
	                
	              }
	              options.append(node.toString()).append(',');
	            }
	            // Drops the trailing comma. The string is never empty here, since this branch
	            // needs more than one link.
	            options.deleteCharAt(options.length()-1);
	            propHash.put("options", options.toString());
                if (installerAccess.isInteractiveInstall()) {
                    index = InstallerDialog.okCancelQuestion(tNode.getDisplayString() + " can be installed on multiple runtimes. Please choose the runtime you would like to use.", propHash);
                } else {
                    final String autoDepend = installerAccess.getCommandLineSwitch("scriptAutoDependencies");
                    // Without a dialog, scriptAutoDependencies set to "true" picks the first
                    // sorted option. Otherwise the error is registered and the process exits with
                    // status 1.
                    if (autoDepend != null && "true".equals(autoDepend)) {
                        index = 0; //automatically select the dependency, using the first one above
                        List<CBAlternateLink> linksList = new ArrayList<CBAlternateLink>(sortedLinks);
                        ServerLog.warning("CBTM> ", tNode.getDisplayString()," can be installed on multiple runtimes. Automatically chosen: ",linksList.get(index).getTargetNode().getDisplayString());
                    } else {
                        installerAccess.registerError(
                            new InstallerError("Installer", 0,
                                tNode.getDisplayString() + " can be installed on multiple runtimes. Please choose the runtime you would like to use. Possible runtimes: " + options.toString()));
                        Cleanup.exit(1);
                    }
                }
	            // Only the dialog can leave -1, because the other paths set 0 or exit. tNode stays
	            // unchecked and nothing else is toggled.
	            if (index == -1) {
	              //user selected cancel
	              tNode.setChecked(false);
	              return;
	            }
	            cbTreeNode.setAlternateProcessed(true);
	            List<CBAlternateLink> linksList = new ArrayList<CBAlternateLink>(sortedLinks);
	
	            CBAlternateLink cbAlternateLink = linksList.get(index);
	            toggleNode(rNode, cbAlternateLink.getTargetNode(), check, root);  
	          }  
	        }
	      }
    	}
	}
    
    // Allow the AlternateLink to process again if setChecked on a node that has AlternateLinks
    if (!check && !tNode.getAlternateLinks().isEmpty()) {
      // Unchecking clears the processed flag so the alternative is handled again on the next
      // check.
      tNode.setAlternateProcessed(false);
    }
    // END << AlternateLink support

    //
    // e x c l u s i v e   g r o u p
    //

    if (tNode.isInExclusiveGroup()) {
        //TODO: need to check for exlusion here. Get pair of nodes and compare with exclusion list
        
      if (check) {
        // Checking a group member is handed to the exclusive link with the same reference node and
        // root.
        CBExclusiveLink link = tNode.getExclusiveLink(0);
        link.toggleNode(this, rNode, tNode, check, root);
      }
    }

    //
    // s y n c   g r o u p
    //

    if (tNode.isInSyncGroup()) {
        //TODO: need to check for exclusion here. Get pair of nodes and compare with exclusion list
        CBSyncLink link = tNode.getSyncLink(0);
        // Sync links are followed for both checking and unchecking.
        link.toggleNode(this, rNode, tNode, check, root);
    }

    //
    // o n w a r d   d e p e n d e n c y   c h a i n
    //

    if (tNode.isDependencyLinks()) {
      // An indirect check of a defaultOff node does not pull in its dependencies.
      if (!defaultOffCheck) {
        if (tNode.isDependencyLinks()) {
          DebugLog.println("CBTModel> " + tNode.toString() + " has dependencies");
        }

        CBDependencyLink l = tNode.getDependencyLink(0);

        DebugLog.println("CBTModel> The dependency link is: " + l.getTargetNode());

        l.toggleNode (this,rNode,tNode,check,root);
      }
    }
    
    // all nodes in an exclusive group are individually checked

    if (tNode.isInExclusiveGroup() && check) {
       // A checked exclusive group member returns without setting its own flag; that is left to
       // the exclusive link call above.
       return;
    }

    // A node unchecked earlier in this pass is not checked again.
    if (tNode.getMark()) {
      return;
    }

    if (check) {
      // d o n ' t   c h e c k   n o d e 
      // if the check was induced by a defaultOff check
      // otherwise, what's the point?
      // another edge condition which breaks if somebody adds a new
      // check to turn that node (or child node) on - we handled it
      // on an ad-hoc basis

      if (directToggle || !tNode.isDefaultOff()) {
        if (!isExclusion) {
            tNode.setChecked (true);         
        }  
      }
      // A check clears the mark. An uncheck sets it, so a later check arriving through another
      // link in the same pass is ignored.
      tNode.setMark    (false);
    }
    else { // !check
      tNode.setChecked (false);
      tNode.setMark    (true);
    }

    return;
  }
  
  private SortedSet<CBAlternateLink> sortLinks(Set<CBAlternateLink> alternateLinks) {
    SortedSet<CBAlternateLink> linksSet = new TreeSet<CBAlternateLink>(new Comparator<CBAlternateLink>() {
        // Compares the target paths label by label using toString, and the first differing label
        // decides. A result of 0 makes the TreeSet keep only one of the two links.
        public int compare(CBAlternateLink o1, CBAlternateLink o2) {
          TreeNode[] path1 = o1.getTargetNode().getPath();
          TreeNode[] path2 = o2.getTargetNode().getPath();
          for (int i=0; i<path1.length; i++) {
            if (i>=path2.length) {
              //path2 is short, sort this one last
              return 1;
            }
            int result = path1[i].toString().compareTo(path2[i].toString());
            if (result == 0) {
              continue;
            }
            else if (result  < 0) {
              return -1;
            }
            else {
              return 1;
            }
          }
          
          return 0;
        }
    });
    
    linksSet.addAll(alternateLinks);
    
    return linksSet;
  }

    private boolean checkForExclusions(final CBTreeNode currentNode, boolean check, CBTreeNode root, boolean isExclusion,  List<CBTreeNode> depsChain, CBTreeNode targetNode) {
        Set<CBExclusionLink> exclusionLinks = targetNode.getExclusionLinks();
        // Only checking can be vetoed. A link counts only when its own node is in depsChain, or
        // always when depsChain is null.
        if (!exclusionLinks.isEmpty() && check) {
            Iterator iter2 = exclusionLinks.iterator();
            while (iter2.hasNext()) {
                final CBExclusionLink cbExclusionLink = (CBExclusionLink) iter2.next();
                if (depsChain == null || depsChain.contains(cbExclusionLink.getMyNode())) {
                    // The excluded node blocks when it is disabled, or when it is checked and not
                    // part of the current toggle. If it is being toggled in this same operation,
                    // the branch below blocks without a message.
                    if (!cbExclusionLink.getTargetNode().isEnabled() || (cbExclusionLink.getTargetNode().isChecked() && !cbExclusionLink.getTargetNode().isBeingToggled())) {
                        //Exclusion link in the depsChain. Warn user and don't toggle the node
                        if (installerAccess == null) {
                            DebugLog.println("CBTModel> Exclusion link detected. Cannot display message because installerAccess is null.");
                            currentNode.setChecked(false);
                            isExclusion = true;
                            break;
                        }
                         String currentDisplay = removeInstalledSuffix(currentNode.getDisplayString());
                         String nodeDsiplay = removeInstalledSuffix(targetNode.getDisplayString());
                         String excludeDsiplay  = removeInstalledSuffix(cbExclusionLink.getTargetNode().getDisplayString());
                         // exclusionNodes and currentRoot are static and shared by every model. A
                         // repeat hit on the same node from the same root gets only the "already
                         // selected" message.
                         CBTreeNode exclusionNode = exclusionNodes.get(root);
                         if (exclusionNode != null && targetNode.equals(exclusionNode) && currentRoot != null && root.equals(currentRoot) ) {
                             String message = DistManUtils.msg(installerAccess.getResourceBundle(),
                                                "CBTreeModel.exclusionLinkAlreadySelected", nodeDsiplay, excludeDsiplay);
                            // Messages are shown only inside a selection chain, and each distinct
                            // text at most once per chain. notificationStrings is non-null once
                            // setInASelectionChain has run, which is also what sets the flag.
                            if (isInASelectionChain && !notificationStrings.contains(message)) {
                                InstallerDialog.informationMessage(message);
                                notificationStrings.add(message);
                            }
                         }
                         else {
                             currentRoot = root;
                             exclusionNodes.put(root, targetNode);
                            //Two cases. Either the user tried to toggle an enabled node that is excluded.
                            if (targetNode.equals(currentNode)) {
                                 String message = DistManUtils.msg(installerAccess.getResourceBundle(),
                                   "CBTreeModel.exclusionLinkAlreadySelected", nodeDsiplay, excludeDsiplay);
                                 if (isInASelectionChain && !notificationStrings.contains(message)) {
                                     InstallerDialog.informationMessage(message);
                                     notificationStrings.add(message);
                                 }
                             } else {
                                 // On this path the excluded target must be a
                                 // ComponentSelectTreeNode, or the cast throws.
                                 String canonName =((ComponentSelectTreeNode)cbExclusionLink.getTargetNode()).getCanonName();
                                 Set<String> localProductsSet  = installerAccess.getInstallerProductProps().getLocalProductsSet();
                                   // An excluded target among the local products gets the "already
                                   // installed" message; otherwise the "already selected" message
                                   // is shown.
                                   if (localProductsSet != null && localProductsSet.contains(canonName)) {
                                          String message = DistManUtils.msg(installerAccess.getResourceBundle(),
                                           "CBTreeModel.exclusionLinkAlreadyInstalled", excludeDsiplay, currentDisplay, nodeDsiplay);
                                          if (isInASelectionChain && !notificationStrings.contains(message)) {
                                              InstallerDialog.informationMessage(message);
                                              notificationStrings.add(message);
                                          }
                                   }  else {
                                        String message = DistManUtils.msg(installerAccess.getResourceBundle(), 
                                          "CBTreeModel.exclusionLinkAlreadySelected", nodeDsiplay, excludeDsiplay);
                                        if (isInASelectionChain && !notificationStrings.contains(message)) {
                                            InstallerDialog.informationMessage(message);
                                            notificationStrings.add(message);
                                        }
                                   }
                             }
                         }
                        currentNode.setChecked(false);
                        isExclusion = true;
                        break;
                    } else if (cbExclusionLink.getTargetNode().isBeingToggled()) {
                        currentNode.setChecked(false);
                        isExclusion = true;
                        break;
                    }
                }

            }
        }
        return isExclusion;
    }

  private String removeInstalledSuffix(String displayString) {
        // Removes the suffix and the one character before it: "Foo (Installed)" has 15 characters,
        // and 15-1-11 = 3 gives "Foo". null is returned unchanged.
        if (displayString != null) {
            if (displayString.endsWith("(Installed)")) {
                displayString = displayString.substring(0,displayString.length()-1 - "(Installed)".length());
            }
        }
        return displayString;
    }

  private List<CBTreeNode> dependChain(CBTreeNode root, CBTreeNode target, List<CBTreeNode> chain, Set<CBTreeNode> visited) {
    // Depth-first search from root to target along check-dependency links. On success the list
    // holds target first, then each link's own node as the search unwinds, for example [T, A, R]
    // for R→A→T. The visited set stops cycles.
    if (chain==null) {
      chain = new ArrayList<CBTreeNode>();
    }

    if (visited==null) {
      visited = new HashSet();
    }

    if (root.equals(target)) {
      chain.add(root);
      return chain;
    }

    if (visited.contains(root)) {
      return chain;
    }

    visited.add(root);

    if (root.isDependencyLinks()) {
      Vector depsVector = root.getDependencyLinkVector();
      Iterator iterator = depsVector.iterator();

      while (iterator.hasNext()) {
        CBDependencyLink link = (CBDependencyLink)iterator.next();

        if (!visited.contains(link.getTargetNode())) {
          if (link.isCheckDependency()) {
            List<CBTreeNode> dependChain = dependChain(link.getTargetNode(), target, chain, visited);

            if (dependChain != null) {
              // Each level adds its link's own node only after a deeper level has returned a
              // chain.
              chain.add(link.getMyNode());
              return chain;
            }
          }
        }
      }
    }
    else {
      return null;
    }

    return null;
  }

  private Set<CBTreeNode> collectDependencies( CBTreeNode node, Set<CBTreeNode> deps ){

    // The result includes node itself. A target is expanded only when it is newly added, which
    // ends recursion on cycles. The recursive call fills the same set, so addAll brings in nothing
    // new.
    if (deps == null) {
      deps = new HashSet<CBTreeNode>();
    }

    deps.add(node);

    if (node.isDependencyLinks()) {
      Vector depsVector = node.getDependencyLinkVector();
      Iterator iterator = depsVector.iterator();

      while (iterator.hasNext()) {
        CBDependencyLink link = (CBDependencyLink)iterator.next();
        if (link.isCheckDependency()) {
          if (deps.add(link.getTargetNode())) {
            deps.addAll( collectDependencies(link.getTargetNode(), deps) );
          }
        }
      }
    }
    return deps;
  }

  //-----------------------------------------------------------------------------
  // f i x   e x c l u s i v e   g r o u p s

  protected void fixExclusiveGroups () {
    DebugLog.println("CBTModel> fixExclusiveGroups");
    // Link marks make each exclusive group handled once. Node marks skip nodes unchecked earlier
    // in this pass.
    clearCBMarks(true,true);

    Enumeration e = ((CBTreeNode)root).depthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode cNode = (CBTreeNode)e.nextElement();

      if (cNode.isMark()) {
        continue;
      }

      if (cNode.isUnsupported()) {
        continue;
      }


      if (cNode.isInExclusiveGroup()) {
        CBExclusiveLink link = cNode.getExclusiveLink(0);

        if (link.getMark()) {
          continue;
        }

        Vector v = link.fellowExclusiveNodes(true);

        Object[] nodeArray = v.toArray();
        // Sorting with nodeComparator makes "first checked member" deterministic and lets
        // subclasses choose the default winner.
        Arrays.sort(nodeArray, this.nodeComparator());

        CBTreeNode prefNode = null;
        int checkCount = 0;
        boolean foundPrefNode = false;

        for (int i=0;i<nodeArray.length;i++) {
          CBTreeNode node = (CBTreeNode)nodeArray[i];

          if (node.isUnsupported()) {
            continue;
          }

          if (node.isChecked()) {
            checkCount++;

            // The first checked member flagged preferred wins and loses the flag, so the
            // preference applies once. Otherwise the first checked member in sorted order wins.
            // Example: with A,B,C where B and C are checked and C is preferred, C stays and B is
            // unchecked.
            if (node.isPreferred() && !foundPrefNode) {
              DebugLog.println("CBTModel> " + node + " is preferred (exclusiveFix)");
              prefNode = node;
              node.setPreferred(false);
              foundPrefNode = true;
            }
            else if (prefNode == null) {
              DebugLog.println("CBTModel> set " + node + " as the preferred node by default (exclusiveFix)");
              prefNode = node;
            }
          }
        }

        for (int i=0;i<nodeArray.length && checkCount > 1;i++) {
          CBTreeNode node = (CBTreeNode)nodeArray[i];

          if (node.isUnsupported()) {
            continue;
          }

          if (node.isChecked() && !node.equals(prefNode)) {
            DebugLog.println("CBTModel> checkCount > 1");
            DebugLog.println("CBTModel> toggle node " + node + " to FALSE");

            // Uses the toggle without init, so marks from this pass are kept and the usual
            // propagation rules apply.
            toggleNode (node, false);
          }
        }

        v = link.fellowExclusiveLinks(true);
        Enumeration e2 = v.elements();

        while (e2.hasMoreElements()) {
          CBExclusiveLink link2 = (CBExclusiveLink)e2.nextElement();
          // Every link of the group is marked so the remaining members do not repeat this work.
          link2.setMark(true);
        }
      }
    }
  }

  //-----------------------------------------------------------------------------
  // s o r t   n o d e s
  //
  // traverses the entire tree and resorts based on the comparator

  public void sortNodes () {
    ServerLog.println("CBTModel> start sortNodes ()");
    sortNodes((CBTreeNode)root);
  }

  public void sortNodes (CBTreeNode root) {
    sortNode (root,true);
  }

  public void sortNode (CBTreeNode node, boolean recurse) {
    Comparator c = nodeComparator();

    if (node.getChildCount() == 0) {
      return;
    }

    // Children are copied out, detached, sorted and re-added. Arrays.sort on objects is stable, so
    // children that compare equal keep their order.
    CBTreeNode[] childArray = new CBTreeNode[node.getChildCount()];

    int i = 0;
    Enumeration e = node.children();

    while (e.hasMoreElements()) {
      childArray[i] = (CBTreeNode)e.nextElement();
      i++;
    }

    node.removeAllChildren();

    Arrays.sort(childArray,c);

    for (i=0;i<childArray.length;i++) {
      node.add(childArray[i]);
    }

    if (recurse) {
      for (i=0;i<childArray.length;i++) {
        sortNode(childArray[i],true);
      }
    }

    return;
  }

  //-----------------------------------------------------------------------------
  // d e f a u l t   c o m p a r a t o r

  public class DefaultCBComparator implements Comparator {
    /**
     * Orders siblings by their current index, keeping the existing order.
     */
    public int compare(Object o1, Object o2) {
      CBTreeNode n1 = (CBTreeNode)o1;
      CBTreeNode n2 = (CBTreeNode)o2;

      // Nodes without a parent compare equal. Nodes under different parents are compared only by
      // their own index.
      if (n1.getParent() == null || n2.getParent() == null) {
        return 0;
      }

      int i1 = n1.getParent().getIndex(n1);
      int i2 = n2.getParent().getIndex(n2);
  
      if (i1 == i2) {
        return 0;
      }

      if (i1 > i2) {
        return 1;
      }

      return -1;
    }
  }

  //-----------------------------------------------------------------------------
  // c l e a r   C B   m a r k s

  public void clearCBNodeMarks() {
    clearCBMarks(true,false);
  }

  public void clearCBLinkMarks() {
    clearCBMarks(false,true);
  }

  public void clearCBMarks (boolean clearNodeMarks, boolean clearLinkMarks) {
    Enumeration e = ((CBTreeNode)root).depthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode cNode = (CBTreeNode)e.nextElement();

      if (clearNodeMarks) {
        cNode.setMark(false);
      }

      if (!clearLinkMarks) {
        continue;
      }

      Vector links = cNode.getLinks();
      Enumeration e2 = links.elements();

      while (e2.hasMoreElements()) {
        CBLink link = (CBLink)e2.nextElement();
        link.setMark(false);
      }
    }
  }

  //-----------------------------------------------------------------------------
  // d e f a u l t   o f f   e n a b l e

  protected Vector defaultOffEnable (CBTreeNode node, Vector nodeVector, boolean enable) {
    DebugLog.println ("CBTModel> defaultOffEnable ("+enable+")");

    // With enable true, defaultOff is set again on the nodes returned by an earlier false call;
    // null means there is nothing to restore.
    if (enable) {
      if (nodeVector == null) {
        return null;
      }

      Enumeration e = nodeVector.elements();

      while (e.hasMoreElements()) {
        CBTreeNode eNode = (CBTreeNode)e.nextElement();

        DebugLog.println("CBTModel> Turn defaultOff on " + eNode + " to true");

        eNode.setDefaultOff(true);
      }

      return null;
    }

    nodeVector = new Vector();

    Enumeration e = node.depthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode eNode = (CBTreeNode)e.nextElement();

      // Only enabled, supported, non-container nodes in the subtree, node itself included, are
      // cleared and remembered.
      if (!eNode.isOnlyContainer() && !eNode.isUnsupported() && eNode.isEnabled()) {
        if (eNode.isDefaultOff()) {
          DebugLog.println("CBTModel> Turn defaultOff on " + eNode + " to false");

          eNode.setDefaultOff(false);
          nodeVector.add(eNode);
        }
      }
    }

    return nodeVector;
  }

  //-----------------------------------------------------------------------------
  // h a s   b a s e   u n d o   s t a t e
  //
  // True once at least one state has been recorded

  public boolean hasBaseUndoState () {
    if (undoRedoVector.size() == 0) {
      return false;
    }

    return true;
  }
  
  //-----------------------------------------------------------------------------
  // u n d o
  //
  // Go to previous state in undo-redo vector

  public HashSet undo () {
    if (!isUndoable()) {
      return null;
    }

    DebugLog.println("CBTModel> undo");
    debugCheckBoxState();

    // undoRedoIndex counts the states up to and including the current one, so the current state is
    // at undoRedoIndex-1. With states A,B,C and index 3, undo sets the index to 2 and returns B.
    // isUndoable requires an index above 1, so the first state is never stepped past.
    undoRedoIndex--;

    return (HashSet)undoRedoVector.elementAt(undoRedoIndex-1);
  }

  //-----------------------------------------------------------------------------
  // r e d o
  //
  // Go to next state in undo-redo vector

  public HashSet redo () {
    if (!isRedoable()) {
      return null;
    }

    DebugLog.println("CBTModel> redo");
    debugCheckBoxState();

    // With states A,B,C and index 2, redo sets the index to 3 and returns C. isRedoable keeps the
    // index below the size before this line runs.
    undoRedoIndex++;

    return (HashSet)undoRedoVector.elementAt(undoRedoIndex-1);
  }

  //-----------------------------------------------------------------------------
  // i s   u n d o a b l e

  public boolean isUndoable () {
    // With isEverUndoable false, undo is off no matter how many states are stored.
    if (!isEverUndoable()) {
      return false;
    }

    DebugLog.println("CBTModel> isUndoable? size: " + undoRedoVector.size() + " .. undoRedoIndex: " + undoRedoIndex);
    debugCheckBoxState();

    // Undo needs at least two states and a current index of two or more, so there is always an
    // earlier state to return.
    if (undoRedoVector.size() > 1) {
      if (undoRedoIndex > 1) {
        DebugLog.println("CBTModel> isUndoable: true");
        return true;
      }
    }

    DebugLog.println("CBTModel> isUndoable: false");
    return false;
  }

  //-----------------------------------------------------------------------------
  // i s   e v e r   u n d o a b l e

  public boolean isEverUndoable () {
    return isEverUndoable;
  }

  //-----------------------------------------------------------------------------
  // g e t   e v e r   u n d o a b l e

  public boolean getEverUndoable () {
    return isEverUndoable;
  }

  //-----------------------------------------------------------------------------
  // s e t   e v e r   u n d o a b l e

  public void setEverUndoable (boolean isEverUndoable) {
    this.isEverUndoable = isEverUndoable;
  }

  //-----------------------------------------------------------------------------
  // i s   e v e r   r e d o a b l e

  public boolean isEverRedoable () {
    return isEverRedoable;
  }

  //-----------------------------------------------------------------------------
  // g e t   e v e r   r e d o a b l e

  public boolean getEverRedoable () {
    return isEverRedoable;
  }

  //-----------------------------------------------------------------------------
  // s e t   e v e r   r e d o a b l e

  public void setEverRedoable (boolean isEverRedoable) {
    this.isEverRedoable = isEverRedoable;
  }

  //-----------------------------------------------------------------------------
  // i s   r e d o a b l e

  public boolean isRedoable () {

    if (!isEverRedoable()) {
      return false;
    }

    if (undoRedoVector.size() > 1) {
      // Redo is possible only while states remain beyond the current one.
      if (undoRedoIndex < undoRedoVector.size()) {
        DebugLog.println("CBTModel> isRedoable: true");
        return true;
      }
    }

    DebugLog.println("CBTModel> isRedoable: false");
    return false;
  }

  //-----------------------------------------------------------------------------
  // a d d   u n d o   s t a t e

  public void addUndoState (HashSet state) {
    DebugLog.println("CBTModel> add undo state, size before: " + undoRedoVector.size());
    debugCheckBoxState();

    int undoRedoSize = undoRedoVector.size();

    // Drops every state after the current one, so recording a state after an undo discards the
    // redo history. Removing from the end keeps the lower indices valid while the loop runs.
    for (int i=(undoRedoSize-1);i>=undoRedoIndex;i--) {
      undoRemove(i);
    }

    undoAdd (state);

    // The state just added becomes the current one.
    undoRedoIndex = undoRedoVector.size();

    DebugLog.println("CBTModel> add undo state, size after: " + undoRedoVector.size());
    debugCheckBoxState();
  }

  //-----------------------------------------------------------------------------
  // s e t   c h e c k   b o x   s t a t e

  public void setCheckBoxState (HashSet checkBoxState) {
    DebugLog.println("CTBM> setCheckBoxState");
    debugCheckBoxState();
    Hashtable keyHash = new Hashtable();
    CBTreeNode cRoot = (CBTreeNode)root;

    // Keys encode each node's position. The root is "0", and a child appends ",<index in parent>"
    // to its parent's key, so "0,2,1" is the second child of the third child of the root.
    // Breadth-first order stores a parent's key before any of its children look it up.
    keyHash.put(cRoot,"0"); // the root is index 0

    Enumeration e = ((CBTreeNode)root).breadthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode child = (CBTreeNode)e.nextElement();
      CBTreeNode parent = (CBTreeNode)child.getParent();

      // The root has no parent and is skipped, so this loop never sets its checked state from the
      // "0" key.
      if (parent == null) {
        continue;
      }

      String parentIndexString = (String)keyHash.get(parent);
      String nodeIndexString   = Integer.toString(this.getIndexOfChild(parent,child));
      String key = parentIndexString+","+nodeIndexString;

      keyHash.put(child,key);

      if (checkBoxState.contains(key)) {
        DebugLog.println("CBTModel> hashKey : " + key + " is TRUE :: " + child.toString());
      }else{
        DebugLog.println("CBTModel> hashKey : " + key + " is FALSE :: " + child.toString());
      }

      // Every non-root node is rewritten, and a key missing from the set unchecks its node. Keys
      // only line up with states taken while the tree had the same shape and child order.
      child.setChecked(checkBoxState.contains(key));
    }

    return;
  }

  //-----------------------------------------------------------------------------
  // g e t   c h e c k   b o x   s t a t e

  public HashSet getCheckBoxState() {
    DebugLog.println("CTBM> getCheckBoxState");
    HashSet retHash = new HashSet();
    Hashtable keyHash = new Hashtable();
    CBTreeNode cRoot = (CBTreeNode)root;

    // Must use the same key scheme as setCheckBoxState, or a stored undo state restores onto the
    // wrong nodes.
    keyHash.put(cRoot,"0"); // the root is index 0

    if (cRoot.isChecked()) {
      retHash.add("0");
    }

    Enumeration e = ((CBTreeNode)root).breadthFirstEnumeration();

    while (e.hasMoreElements()) {
      CBTreeNode child = (CBTreeNode)e.nextElement();
      CBTreeNode parent = (CBTreeNode)child.getParent();

      if (parent == null) {
         continue;
      }

      String parentIndexString = (String)keyHash.get(parent);
      String nodeIndexString = Integer.toString(this.getIndexOfChild(parent,child));
      String key = parentIndexString+","+nodeIndexString;

      keyHash.put(child,key);

      if (child.isChecked()) {
        retHash.add(key);
      }
    }

    debugCheckBoxState();

    return retHash;
  }

  //-----------------------------------------------------------------------------
  // i s   c h e c k   b o x   s t a t e   c h a n g e d

  public boolean isCheckBoxStateChanged (HashSet lastStateHash) {
    HashSet currentStateHash = getCheckBoxState();
    String key;
    boolean different = false;
     
    // Two-way containment check: a key found in only one of the two sets means the states differ.
    Iterator i = lastStateHash.iterator();
    while (i.hasNext()) {
      key = (String)i.next();
      if (!currentStateHash.contains(key)) {
        different = true;
        break;
      }
	}

    if (!different) {
      i = currentStateHash.iterator();
      while (i.hasNext()) {
        key = (String)i.next();
        if (!lastStateHash.contains(key)) {
          different = true;
          break;
        }
      }
	}

    return different;
  }

  //-----------------------------------------------------------------------------
  // debug check box state

  private void debugCheckBoxState() {
    for (int i=0;i<undoRedoVector.size();i++) {
      HashSet hS = (HashSet)undoRedoVector.elementAt(i);
      
      if (hS.size() == 0) {
        
      }

      Iterator it = hS.iterator();
      
      while (it.hasNext()) {
        String s = (String)it.next();
        
      }
    }
  }

  //-----------------------------------------------------------------------------
  // m o d i f y   u n d o   v e c t o r

  private void undoAdd (HashSet hS) {
    undoRedoVector.add(hS);
  }

  private void undoRemove (int index) {
    undoRedoVector.removeElementAt(index);
  }

  //-----------------------------------------------------------------------------
  // s e t   d i s k s p a c e   u t i l s

  public void setDiskspaceUtils (DiskspaceUtils dsu) {
    this.dsu = dsu;
  }

  //-----------------------------------------------------------------------------
  // g e t   d i s k s p a c e   u t i l s

  public DiskspaceUtils getDiskspaceUtils () {
    return dsu;
  }

}
