package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IFileSaveManager;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSaveManager implements IFileSaveManager {
	
	private InstallerProductProps ipp;		// the props for the product
	private IInstallerAccess installerAccess;
	private FileSaveManagerNode rootNode;		// the root node of the save tree
	
	
	public FileSaveManager(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
		this.ipp = installerAccess.getInstallerProductProps();
		
		if (!installerAccess.isInstaller()) {
			// we don't need to do anything on client side
			return ;
		}
		
		// on the server side ...
		
		DebugLog.println("FSM> init FileSaveManager");
		
		String[] products = ipp.getRemoteProducts();
		
		if (products == null) {
			return;
		}
		
		
		rootNode = new FileSaveManagerNode(null, null);		// create the root node with no name, no parent
		
		
		Vector saveVec = new Vector();		// make a vector of saveFiles properties
		
		
		for (int i = 0; i < products.length; ++i) {
			if (ipp.productIsEnabled(products[i])) {
				String saveFile = ipp.getProp(products[i], "saveFiles");
				
				if (saveFile != null) {
					DebugLog.println("FSM> " + products[i] + " has a saveFiles property of " + saveFile);
					String[] saveFiles = DistManUtils.scalarToArray(saveFile);
					
					if (saveFiles != null) {
						for (int j = 0; j < saveFiles.length; ++j) {
							saveVec.add(saveFiles[j]);
						}
					}
				}
			}
		}
		
		if (saveVec.isEmpty()) {
			DebugLog.println("FSM> no saveFiles properties, exit FileSaveManager");
			return;
		}
		
		Enumeration e = saveVec.elements();
		
		while (e.hasMoreElements()) {
			String saveFile = (String) e.nextElement();
			addSaveRule(saveFile);
		}
		
	}

	
	public void addSaveRule(String rule) {
		DebugLog.println("FSM> addSaveRule " + rule);
		
		StringTokenizer sT = new StringTokenizer(rule, "/", false);
		FileSaveManagerNode node = rootNode;
		
		if (sT.countTokens() == 1) {
			node.addRule(rule);
			return;
		}
		
		while (sT.hasMoreTokens()) {
			String token = sT.nextToken();
			
			if (!sT.hasMoreTokens()) {			// we may have a rule at the end
				DebugLog.println("FSM> add rule " + token);
				node.addRule(token);
			}
			else {
				DebugLog.println("FSM> travel to dir " + token);
				
				if (isRe(token)) {
					node = node.addReChild(token);
				}
				else {
					node = node.addChild(token);
				}
			}
		}
	}
	
	
	public Vector getSaveRules(String dir) {
		Vector retVec = new Vector();
		
		if (dir == null || dir.equals("")) {		// we want the rule for the root directory
			Vector rootVec = rootNode.getRules();
			if (rootVec != null) {
				Enumeration e = rootVec.elements();
				
				while (e.hasMoreElements()) {
					retVec.add(e.nextElement());
				}
			}
			
			return retVec;
		}
		
		
		Stack thisLevelStack = new Stack();
		Stack nextLevelStack = new Stack();
		StringTokenizer sT = new StringTokenizer(dir, "/", false);
		FileSaveManagerNode node;
		
		thisLevelStack.push(rootNode);
		
		Hashtable childrenNodes = null;
		Hashtable reChildrenNodes = null;
		
		
		while (sT.hasMoreTokens()) {
			String dirToken = sT.nextToken();
			
			while (! thisLevelStack.empty()) {
				node = (FileSaveManagerNode) thisLevelStack.pop();
				
				if (node.nodeName != null) {
					DebugLog.println("FSM> pop off node " + node.nodeName);
				}
				
				FileSaveManagerNode allNode = node.getChild(".*");
				
				if (allNode != null) {
					DebugLog.println("FSM> found .* child: " + allNode.nodeName);
					nextLevelStack.push(allNode);
				}
				
				FileSaveManagerNode dirNode = node.getChild(dirToken);
				
				if (dirNode != null) {
					DebugLog.println("FSM> found non-RE child: " + dirNode.nodeName);
					nextLevelStack.push(dirNode);
				}
				
				Hashtable reHash = node.getReChildren();
				
				if (reHash != null) {
					Enumeration e = reHash.keys();
					
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						Pattern p = (Pattern) reHash.get(key);
						Matcher m = p.matcher(dirToken);
						
						if (m.matches() == true) {			// we have a match
							DebugLog.println("FSM> found RE child: " + node.getReChild(key).nodeName);
							nextLevelStack.push(node.getReChild(key));      // get the re node and push into the stack
						}
						
					}
				}
			}
			
			if (nextLevelStack.empty()) {		// there were no matches
				return retVec;
			}
			
			
			// swap stacks and begin the loop again
			Stack tmpStack = nextLevelStack;
			nextLevelStack = thisLevelStack;
			thisLevelStack = tmpStack;
			
		}
		
		
		// we are at the last token of "dir", so all the nodes in "thisLevelStack" contain rules
		
		while (! thisLevelStack.empty()) {
			node = (FileSaveManagerNode) thisLevelStack.pop();
			
			Vector rulesVec = node.getRules();
			
			if (rulesVec != null) {
				Enumeration e = rulesVec.elements();

				while (e.hasMoreElements()) {
					retVec.add(e.nextElement());
				}
			}
			
		}
		
		return retVec;
		
		
		
	}

	
	/*****
	Boolean returns whether a string is a regular expression or not. The idea is that strings are not
	regular expressions unless they contain special characters.
	*****/
	
	private boolean isRe(String expression) {
		if (expression == null) {
			return false;
		}
		
		if (expression.equals(".*")) {			// special case
			return false;
		}
		
		char[] chars = expression.toCharArray();
		
		for (int i = 0; i < chars.length; ++i) {
			if (chars[i] >= 'A' && chars[i] <= 'Z' || 
			chars[i] >= 'a' && chars[i] <= 'z' || 
			chars[i] >= '0' && chars[i] <= '9' || 
			chars[i] == '_' || chars[i] == '-' || chars[i] == '.') {
				// alpha numeric, carry on
			}
			else {
				DebugLog.println("FSM> string " + expression + " contains char " + chars[i] + " so it's a regular expression");
				return true;
			}
		}
		
		DebugLog.println("FSM> string IS NOT a regular expression");
				
		return false;
	}
	
	

}
