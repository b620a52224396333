/*
 * Shows a checkbox tree as a paged, numbered text listing and lets the user toggle nodes, move
 * between pages, search, exit or continue. On construction, init stores the settings and
 * buildRowArray flattens the tree once into nodeVector; every later call indexes into that list.
 * display repeats displayHeader and displayOptions until the user picks continue. displayOptions
 * builds one page of rows with rowString and reads a choice; paging and search work by changing
 * startRow, which sets the page shown next.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.Cleanup;
import com.wm.distman.install.Console;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class CBTreeConsole 
{
    protected String          header;
    protected String          legend;
    protected String          searchString;
    /**
     * Index in nodeVector of the last search match; search continues from the row after it when
     * the same text is searched again.
     */
    protected int             searchRow = 0;
    protected CBTreeModel     model;
    protected int             rowsPerPage = 0;
    /**
     * Index in nodeVector of the first row on the current page; currentPage is derived from it.
     */
    protected int             startRow = 0;
    protected ResourceBundle  resourceBundle;
    /**
     * Tree nodes in depth-first pre-order, root first; displayed row N is element N-1. It is
     * filled once, so structural changes to the tree are not shown unless buildRowArray runs
     * again.
     */
    protected Vector          nodeVector;
        
    /**
     * Shared by all constructors; the short ones use 10 rows per page and leave the bundle, header
     * and legend null.
     */
    protected void init(CBTreeModel model, ResourceBundle resourceBundle, int rowsPerPage, int startRow,
    		            String header, String legend) {
    	this.model = model;
    	this.resourceBundle = resourceBundle;
    	this.rowsPerPage = rowsPerPage;
    	this.startRow = startRow;
    	this.header = header;
    	this.legend = legend;
    	buildRowArray();
    }

    public CBTreeConsole(CBTreeModel model) {
    	init(model, null, 10, 0, null, null);
    }

    public CBTreeConsole(CBTreeModel model, int rowsPerPage) {
    	init(model, null, rowsPerPage, 0, null, null);
    }

    public CBTreeConsole(CBTreeModel model, int rowsPerPage, int startRow) {
    	init(model, null, rowsPerPage, startRow, null, null);
    }

    public CBTreeConsole(CBTreeModel model, ResourceBundle resourceBundle,
                         int rowsPerPage, int startRow, String header, String legend) {
    	init(model, resourceBundle, rowsPerPage, startRow, header, legend);
    }
    
    /**
     * Replaces nodeVector with a fresh list holding the root, then recurses through its
     * descendants.
     */
    protected void buildRowArray() {
    	nodeVector = new Vector();
    	// Pull the root node out
    	CBTreeNode node = (CBTreeNode)model.getRoot();
        DebugLog.println("Adding in " + 
                node.toString());
    	nodeVector.add(node);
    	addRows(node);
    }
    
    /**
     * Adds each child right after its parent and before the parent's next sibling, which gives
     * pre-order.
     */
    protected void addRows(CBTreeNode node) {
    	Enumeration e = node.children();
    	while (e.hasMoreElements()) {
    		CBTreeNode cNode = (CBTreeNode)e.nextElement();
            DebugLog.println("Adding in " + 
                    cNode.toString());
    		nodeVector.add(cNode);
    		addRows(cNode);
    	}
    }
    
    /**
     * Ceiling division of node count by page size; for example, 23 nodes at 10 rows give pages=2
     * and a remainder of 3, so 3 pages.
     */
    public int numPages() {
    	int pages = nodeVector.size() / rowsPerPage;
    	int partialPages = nodeVector.size() - (rowsPerPage*pages);
    	if (partialPages == 0)
    		return pages;
    	return pages + 1;
    }
    
    /**
     * Zero-based; startRow 10 with 10 rows per page gives page 1.
     */
    public int currentPage() {
    	return startRow / rowsPerPage;
    }

    /**
     * Always returns true once the user has chosen continue.
     */
    public boolean display() {
    	boolean repeat = true;
    	while (repeat) {
    		displayHeader();
    		repeat = displayOptions();
    	}
    	return true;
    }
    
    protected void displayHeader() {
    	System.out.println();
        if (header != null)
            System.out.println(header);
        if (legend != null)
        	System.out.println(legend);
    }

    /**
     * Leading spaces right-align the one-based row number that ListQuery shows for rows up to 999.
     * The state marker follows, then the name indented by depth and padded to 60 characters, then
     * any suffix.
     */
    protected String rowString(int row) {
    	String retVal = "";
    	StringBuffer nameString = new StringBuffer();
    	CBTreeNode cNode = (CBTreeNode)nodeVector.elementAt(row);
    	// Row numbers
    	if (row < 9)
    		retVal = "  ";
    	else if (row < 99)
    		retVal = " ";
    	else 
    		retVal = "";
    	// install state marker for the node
    	boolean enabled = cNode.isEnabled();
    	boolean checked = cNode.isChecked();
    	boolean partial = cNode.isPartial();
    	String install = null;
    	if (enabled && checked)
    		install = msg("Console.enabled");
    	if (enabled && !checked)
    		install = msg("Console.disabled");
    	if (!enabled && checked)
    		install = msg("Console.reconfig");
    	if (!enabled && !checked)
    		install = msg("Console.unavailable");
    	// A partial state replaces whichever of the four enabled/checked markers was chosen above.
    	if (partial)
    		install = msg("Console.partiallyEnabled");
    	retVal += install;
    	// spaces based on level
    	TreeNode[] path = cNode.getPath();
    	for (int i=0; i<path.length; i++)
    		nameString.append("  ");
    	// put the actual tree node showing
    	nameString.append(cNode.toString());
    	// space to column 60
    	for (int l=nameString.length(); l<60; l++)
    		nameString.append(" ");
    	retVal += nameString.toString();
    	// Extra text (if any)
    	String extraText = displaySuffix(cNode);
    	if (extraText != null)
    		retVal += extraText;
    	return retVal;
    }
    
    /**
     * Hook for subclasses to append text after the padded name; returning null adds nothing.
     */
    protected String displaySuffix(CBTreeNode node) {
    	return null;
    }
    
    /**
     * Returns false only for continue, which ends the display loop; paging, search and toggling
     * return true so the page is drawn again.
     */
    protected boolean displayOptions() {
        Vector responses = new Vector();
        Vector descriptions = new Vector();
        for (int i=startRow;
             i<startRow+rowsPerPage && i<nodeVector.size();
             i++) {
            responses.add(Integer.toString(i+1));
            descriptions.add(rowString(i));
        }
        String plusChar = msg("Console.plusChar");
        String minusChar = msg("Console.minusChar");
        String searchChar = msg("Console.searchChar");
        String exitChar = msg("Console.exitChar");
        String continueChar = msg("Console.continueChar");
        // The next-page entry is offered except on the last page. For startRow 10, 10 rows and 23
        // nodes, it describes rows 21 to 23, with the end capped at the node count.
        if (currentPage() != (numPages()-1)) {
        	responses.add(plusChar);
        	int begin = startRow+1+rowsPerPage;
        	int end = 0;
        	if ((startRow+(2*rowsPerPage)) > nodeVector.size())
        		end = nodeVector.size();
        	else
        		end = startRow + (2*rowsPerPage);
        	descriptions.add(msg("Console.jump", 
                    Integer.toString(begin),
                    Integer.toString(end),
                    Integer.toString(nodeVector.size())));
        }
        // The previous-page entry, offered except on the first page, describes the rows just
        // before startRow; startRow 10 with 10 rows gives 1 to 10.
        if (currentPage() != 0) {
        	responses.add(minusChar);
        	descriptions.add(msg("Console.jump", 
                    Integer.toString(startRow+-rowsPerPage+1),
                    Integer.toString(startRow),
                    Integer.toString(nodeVector.size())));
        }
        responses.add(searchChar);
        descriptions.add(DistManUtils.msg(resourceBundle,
                "Console.searchString"));
        responses.add(exitChar);
        descriptions.add(DistManUtils.msg(resourceBundle,
                "Console.exitString"));
        responses.add(continueChar);
        descriptions.add(DistManUtils.msg(resourceBundle,
                "Console.continueString"));
        
        // continueChar is passed as the default answer.
        String response = Console.ListQuery(header, 
                DistManUtils.msg(resourceBundle, "Console.response"), 
                continueChar, responses, descriptions, true);

        if (response.equalsIgnoreCase(searchChar)) {
            search();
            return true;
        }

        if (response.equalsIgnoreCase(exitChar)) {
            Cleanup.exit();
        }

        if (response.equalsIgnoreCase(continueChar))
            return false;
        
        if (response.equalsIgnoreCase(plusChar)) {
            startRow += rowsPerPage;
            return true;
        }
        
        if (response.equalsIgnoreCase(minusChar)) {
            startRow -= rowsPerPage;
            return true;
        }
        
        // The user chose one
        model.toggleNode((CBTreeNode)nodeVector.elementAt(Integer.parseInt(response)-1));
        return true;
    }
    
    String msg(String key) {
    	return DistManUtils.msg(resourceBundle, key);
    }
    
    String msg(String key, String key2, String key3, String key4) {
    	return DistManUtils.msg(resourceBundle, key, key2, key3, key4);
    }
    
    /**
     * Searches node names for a case-insensitive substring match, wrapping around the list, then
     * moves startRow a page at a time so the match is on screen.
     */
    protected void search() {
        String header = null;
        if (searchString == null)
            header = msg("Console.searchText1");
        else
            header = DistManUtils.msg(resourceBundle,
                    "Console.searchText2", searchString);
        String answer = Console.TextQuery(
                header, msg("Console.searchPrefix"), searchString);
        // New text starts at the top of the current page; the same text again starts one row past
        // the previous match, wrapping to row 0.
        if ((searchString == null) || (!answer.equals(searchString))) {
            // We have a new search
            searchRow = startRow;
        }
        else {
            searchRow++;
            if (searchRow >= nodeVector.size())
                searchRow = 0;
        }
        searchString = answer;
        int initRow = searchRow;
        boolean wrapped = false;
        boolean foundMatch = false;
        // The first pass sets wrapped because searchRow equals initRow, so the loop checks each
        // row once and stops when it returns to initRow with no match.
        while (!wrapped || searchRow != initRow) {
            if (searchRow == initRow)
                wrapped = true;
            CBTreeNode cNode = (CBTreeNode)nodeVector.elementAt(searchRow);
    		String nodeString = cNode.toString().toLowerCase();
    		if (nodeString.indexOf(searchString.toLowerCase()) != -1) {
                foundMatch = true;
                break;
            }
            searchRow++;
            if (searchRow >= nodeVector.size()) {
                searchRow = 0;
                wrapped = true;
            }
        }
        // startRow advances by whole pages, wrapping to 0, until the match falls within the page.
        // With 10 rows, startRow 0 and a match at 14, it becomes 10. With no match, startRow stays
        // unchanged.
        if (foundMatch) {
            // rejigger for this screen
            while ((startRow > searchRow) || (searchRow >= (startRow+rowsPerPage))) {
                startRow += rowsPerPage;
                if (startRow >= nodeVector.size())
                    startRow = 0;
            }
        }
        else
            return;
    }
}
