package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Tree node that keeps literal-name children and regular-expression children apart. Every table
 * starts null and is created on first add, so a null table means nothing of that kind has been
 * added yet.
 */
public class FileSaveManagerNode {
	
	public String nodeName;
	public FileSaveManagerNode parent;
	
	public Hashtable childrenNodes;			// hashtable of non-regular expression children - key: name; val: node
	public Hashtable reChildrenNodes;		// hashtable of regular expression children - key: regular expression; val: node
	
	public Hashtable reChildren;			// hashtable of regular expression children - key: name; val: pattern
	public Hashtable rulesHash;				// hashtable of rules pertaining to this node
	
	public Vector rulesVector;				// vector of rules, for iteration
	
	
	public FileSaveManagerNode(String nodeName, FileSaveManagerNode parent) {
		this.nodeName = nodeName;
		this.parent = parent;
		
		childrenNodes = null;
		reChildrenNodes = null;
		reChildren = null;
		rulesVector = null;
		rulesHash = null;
		
	}
	
	/**
	 * A duplicate name returns the existing child rather than replacing it, so anything already
	 * added beneath that child is kept.
	 */
	public FileSaveManagerNode addChild(String name) {
		if (childrenNodes != null) {
			if (childrenNodes.containsKey(name)) {
				return (FileSaveManagerNode) childrenNodes.get(name);
			}
		}
		else {
			childrenNodes = new Hashtable();
		}
		
		DebugLog.println("FSMN> add non-re child to node " + nodeName + " child is " + name);
		
		FileSaveManagerNode child = new FileSaveManagerNode(name, this);
		
		childrenNodes.put(name, child);
		
		return child;
		
	}
	
	
	public FileSaveManagerNode getChild(String name) {
		if (childrenNodes != null) {
			return (FileSaveManagerNode) childrenNodes.get(name);
		}
		
		return null;
	}
	
	
	
	/**
	 * A duplicate expression returns the existing node before compiling. An invalid expression
	 * throws from Pattern.compile before any table is changed.
	 */
	public FileSaveManagerNode addReChild(String re) {
		
		if (reChildrenNodes != null) {
			if (reChildrenNodes.containsKey(re)) {
				return (FileSaveManagerNode) reChildrenNodes.get(re);
			}
		}
		
		Pattern p = Pattern.compile(re);
		
		
		
		// Both tables are created together, so the null check on reChildrenNodes above also covers
		// reChildren.
		if (reChildren == null) {
			reChildren = new Hashtable();
			reChildrenNodes = new Hashtable();
		}
		
		DebugLog.println("FSMN> add re child to node " + nodeName + " re is " + re);
		
		FileSaveManagerNode child = new FileSaveManagerNode(re, this);
		
		reChildrenNodes.put(re, child);
		reChildren.put(re, p);
		
		
		return child;
		
	}
	
	public FileSaveManagerNode getReChild(String name) {
		if (reChildrenNodes != null) {
			return (FileSaveManagerNode) reChildrenNodes.get(name);
		}
		
		return null;
	}
	
	public Pattern getReChildPattern(String name) {
		if (reChildren != null) {
			return (Pattern) reChildren.get(name);
		}
		
		return null;
	}

	
	/**
	 * Returns the live table, not a copy, and it is null until the first regular-expression child
	 * is added.
	 */
	public Hashtable getReChildren() {			// get the whole table
		return reChildren;
	}
	
	
	/**
	 * Duplicates are detected by the source string and ignored. The vector keeps rules in the
	 * order they were added, and getRules returns null until the first rule.
	 */
	public void addRule(String rule) {		// we are adding directly, bypassing the add child methods
		if (rulesHash == null) {
			rulesHash = new Hashtable();
			rulesVector = new Vector();
		}
		
		if (rulesHash.containsKey(rule)) {
			return;
		}
		
		Pattern p = Pattern.compile(rule);
		rulesVector.add(p);
		rulesHash.put(rule, p);
	}
	
	public Vector getRules() {
		return rulesVector;		// vector of rules
	}
	
	

}
