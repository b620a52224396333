/*
 * Node of a tree of file and directory entries, holding a parent link, a child list, a file flag,
 * a name, a path and a mark flag; setRecursiveMark applies a mark to a whole subtree. Parent and
 * child links are set separately, so addChild leaves the child's parent unchanged, and callers use
 * setParent to keep both sides in step.
 */
package com.wm.distman.custominstall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpgradeHelperNode {
  // the parent node
  private UpgradeHelperNode parent;
  // the child list for each node
  private List<UpgradeHelperNode> children;
  // if file node
  private boolean isFile;
  // relative name path
  private String name;
  // if root node
  private String rootPath;
  // path of the node
  private String path;
  // a marker flag
  private boolean mark;
  
  public UpgradeHelperNode(UpgradeHelperNode parent, boolean isFile,
      String name, String path)
  {
    this.parent = parent;
    this.isFile = isFile;
    this.rootPath = null;
    this.name = name;
    this.path = path;
    this.children = new ArrayList<UpgradeHelperNode>();
  }
  
  public UpgradeHelperNode getParent() {
    return this.parent;
  }
  
  public void setParent(UpgradeHelperNode parent) {
    this.parent = parent;
  }
  
  public void addChild(UpgradeHelperNode child) {
    this.children.add(child);
  }
  
  /**
   * Removes the first matching child; equals is not overridden here, so matching is by reference.
   */
  public void removeChild(UpgradeHelperNode child) {
    this.children.remove(child);
  }
  
  /**
   * Returns the node's own list rather than a copy, so changes made through it change the node.
   */
  public List getChildren() {
    return this.children;
  }
  
  public void setIsFile(boolean isFile) {
    this.isFile = isFile;
  }
  
  public boolean isFile() {
    return this.isFile;
  }
  
  public boolean isDirectory() {
    return !(this.isFile);
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getName() {
    return this.name;
  }
  
  public void setPath(String path) {
    this.path = path;
  }
  
  public String getPath() {
    return this.path;
  }
  
  public void setMark(boolean mark) {
    this.mark = mark;
  }
  
  public boolean getMark() {
    return this.mark;
  }
  
  /**
   * Marks this node and then recurses depth-first into every child, which assumes the child links
   * form a tree and not a cycle.
   */
  public void setRecursiveMark(boolean mark) {
    this.setMark(mark);
    Iterator<UpgradeHelperNode> i = this.children.iterator();
    while (i.hasNext()) {
      i.next().setRecursiveMark(mark);
    }
  }
  
}
/* file UpgradeHelperNode.java ends here */
