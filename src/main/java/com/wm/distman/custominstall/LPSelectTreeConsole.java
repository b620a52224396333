/*
 * Presents the language-pack selection tree as a paged, numbered text menu on the console. The
 * constructor flattens the model's tree into a list of rows in tree order, root first. display
 * then loops: it prints a header, then shows one page of rows with paging, continue, back and exit
 * choices. It stops once continue or back is chosen. A row number toggles that node through the
 * model, startRow keeps the page position between rounds, and display returns whether to go
 * forward.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.Cleanup;
import com.wm.distman.install.Console;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class LPSelectTreeConsole {
	protected IInstallerAccess installerAccess;
	protected InstallerProductProps ipp;
	protected LPSelectTreeModel model;
	/**
	 * Index into nodeVector of the first row on the current page; it only moves by whole pages of
	 * rowsPerPage, so it stays a multiple of rowsPerPage.
	 */
	protected int startRow = 0;
	protected int rowsPerPage = 0;
	/**
	 * Set by displayOptions: true when the user continues, false when the user goes back; display
	 * returns it.
	 */
	protected boolean directionToProceed = true;
	/**
	 * Flat list of every node in tree order; the node at index i is offered to the user as number
	 * i + 1.
	 */
	protected Vector nodeVector;
	
	public LPSelectTreeConsole(IInstallerAccess installerAccess, LPSelectTreeModel model, int rowsPerPage) {
		this.installerAccess = installerAccess;
		this.ipp = installerAccess.getInstallerProductProps();
		this.model = model;
		this.rowsPerPage = rowsPerPage;
		buildRowArray();
	}
	
	protected void buildRowArray() {
		nodeVector = new Vector();
		LPSelectTreeNode node = (LPSelectTreeNode)model.getRoot();
		nodeVector.add(node);
		addRows(node);
	}
	
	/**
	 * Pre-order recursion: each child is added before its own descendants, so every parent row
	 * sits directly above its subtree.
	 */
	protected void addRows(ComponentSelectTreeNode node) {
		Enumeration e = node.children();
		while (e.hasMoreElements()) {
			LPSelectTreeNode cNode = (LPSelectTreeNode)e.nextElement();
			DebugLog.println("Adding in " + cNode.toString());
			nodeVector.add(cNode);
			addRows(cNode);
		}
	}
	
	/**
	 * Ceiling division of the row count by rowsPerPage, which must be above zero. Example: 23 rows
	 * at 10 per page gives 2 full pages and a remainder of 3, so 3 pages.
	 */
	protected int numPages() {
		int pages = nodeVector.size() / rowsPerPage;
		int partialPages = nodeVector.size() - rowsPerPage * pages;
		if (partialPages == 0) {
			return pages;
		} else {
			return pages + 1;
		}
	}
	
	protected int currentPage() {
		return startRow / rowsPerPage;
	}
	
	public boolean display() {
		boolean firstTime = true;
		// The header comes before every round: the extended legend on the first round, the short
		// prompt and legend after that. The loop ends when displayOptions returns false, which
		// only continue and back do.
		for (boolean repeat = true; repeat; repeat = displayOptions()) {
			displayHeader(firstTime);
			firstTime = false;
		}
		return directionToProceed;
	}
	
	protected void displayHeader(boolean extendedLegend) {
		System.out.println();
		
		if (installerAccess.isInstaller()) {
			if (extendedLegend) {
				System.out.println(msg("LPSelectTreeNode.installSelectMessageExtended"));
			} else {
				System.out.println(msg("LPSelectTreeNode.selectLPToInstall"));
				System.out.println(msg("Console.installLegend"));
			}
		} else {
			if (extendedLegend) {
				System.out.println(msg("LPSelectTreeNode.uninstallSelectMessageExtended"));
			} else {
				System.out.println(msg("LPSelectTreeNode.selectLPToUninstall"));
				System.out.println(msg("Console.uninstallLegend"));
			}
		}
	}
	
	protected String rowString(int row) {
		String retVal = "";
		StringBuffer nameString = new StringBuffer();
		LPSelectTreeNode cNode = (LPSelectTreeNode)nodeVector.elementAt(row);
		
		// The padding shrinks as the shown number (row + 1) gains digits. Row 8 shows as 9 and
		// gets two spaces; row 9 shows as 10 and gets one space.
		if (row < 9) {
			retVal = "  ";
		} else if (row < 99) {
			retVal = " ";
		} else {
			retVal = "";
		}
		
		String install = null;
		
		// Enabled nodes show checked, partial or unchecked. Disabled nodes show reconfig when
		// checked and unavailable otherwise.
		if (cNode.isEnabled()) {
			if (cNode.isChecked()) {
				install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.enabled");
			} else if (cNode.isPartial()) {
				install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.partiallyEnabled");
			} else {
				install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.disabled");
			}
		} else {
			if (cNode.isChecked()) {
				install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.reconfig");
			} else {
				install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.unavailable");
			}
		}
		
		retVal = retVal + install;
		
		TreeNode [] path = cNode.getPath();
		
		// The indent is two spaces per path element, so the root (path length 1) already gets two.
		// The name is then padded to 60 characters; longer names are not cut.
		for (int i = 0; i < path.length; i++) {
			nameString.append("  ");
		}
		nameString.append(cNode.getNodeString());
		for (int l = nameString.length(); l < 60; l++) {
			nameString.append(" ");
		}
		
		retVal = retVal + nameString.toString();
		
		return retVal;
	}	
	
	protected boolean displayOptions() {
		String message = msg("LPSelectTreeNode.selectLPToInstall");
		
		if (!installerAccess.isInstaller()) {
			message = msg("LPSelectTreeNode.selectLPToUninstall");
		}
		
		Vector responses = new Vector();
		Vector descriptions = new Vector();
		
		// Lists at most rowsPerPage rows from startRow and stops early at the end of the list;
		// responses are 1-based.
		for (int i = startRow; i < startRow + rowsPerPage && i < nodeVector.size(); i++) {
			responses.add(Integer.toString(i + 1));
			descriptions.add(rowString(i));
		}
		
		String plusChar = msg("Console.plusChar");
		String minusChar = msg("Console.minusChar");
		String exitChar = msg("Console.exitChar");
		String continueChar = msg("Console.continueChar");
		String backChar = msg("Console.backChar");

		// "+" is offered on every page but the last. Its range starts after the next page's first
		// index and is capped at the list size. Example: 23 rows, 10 per page, startRow 10 gives
		// begin 21 and end min(30, 23) = 23.
		if (currentPage() != numPages() - 1) {
			responses.add(plusChar);
			int begin = startRow + 1 + rowsPerPage;
			int end = 0;

			if (startRow + (2 * rowsPerPage) > nodeVector.size()) {
				end = nodeVector.size();
			} else {
				end = startRow + (2 * rowsPerPage);
			}
			
			descriptions.add(DistManUtils.msg(installerAccess.getResourceBundle(), "Console.jump", 
					Integer.toString(begin), Integer.toString(end), Integer.toString(nodeVector.size())));
		}
		
		// "-" is offered on every page but the first and names the previous page's range. Example:
		// startRow 10 with 10 per page shows 1 to 10.
		if (currentPage() != 0) {
			responses.add(minusChar);
			descriptions.add(DistManUtils.msg(installerAccess.getResourceBundle(), "Console.jump", 
					Integer.toString(startRow + (-rowsPerPage) + 1), Integer.toString(startRow), 
					Integer.toString(nodeVector.size())));
		}
		
		responses.add(continueChar);
		descriptions.add(msg("Console.continueString"));
		
		responses.add(backChar);
		descriptions.add(msg("Console.backText"));

		responses.add(exitChar);
		descriptions.add(msg("Console.exitString"));
		
		String response = Console.ListQuery(message, msg("Console.response"), continueChar, responses, descriptions, true);
		
		// The response is checked against the command characters, ignoring case, in this order.
		if (response.equalsIgnoreCase(exitChar)) {
			Cleanup.exit();
		}
		
		if (response.equalsIgnoreCase(continueChar)) {
			directionToProceed = true;
			return false;
		}
		
		if (response.equalsIgnoreCase(backChar)) {
			directionToProceed = false;
			return false;
		}
		
		if (response.equalsIgnoreCase(plusChar)) {
			startRow = startRow + rowsPerPage;
			return true;
		}
		
		if (response.equalsIgnoreCase(minusChar)) {
			startRow = startRow - rowsPerPage;
			return true;
		}
		
		// Any other response is read as a 1-based row number and mapped back to its nodeVector
		// index. Returning true shows the same page again with the toggled state.
		LPSelectTreeNode node = (LPSelectTreeNode)nodeVector.elementAt(Integer.parseInt(response) - 1);
		
		model.toggleNode(node);
		return true;
	}

	String msg(String key) {
		return DistManUtils.msg(installerAccess.getResourceBundle(), key);
	}
}
