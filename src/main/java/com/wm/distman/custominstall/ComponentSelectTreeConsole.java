/*
 * Runs a paged, text-console view of a checkbox component tree so the user can select products to
 * install or uninstall. The constructor flattens the tree depth-first into nodeVector, so a row
 * number is the node's index (plus an offset when the root is shown). display() then loops on
 * displayOptions(). Each pass reads one response and handles it in one of four ways: it pages or
 * jumps through the rows, searches, switches the size/version column, or toggles a node through
 * the model. The root row works as a select-all/clear-all entry whose label is recomputed after
 * every change, and undo and redo restore whole checkbox-state sets from the model. When a Docker
 * image is being created, extra prompts keep runtime-product selections consistent with the
 * product properties.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.Cleanup;
import com.wm.distman.install.Console;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.tree.TreeNode;

public class ComponentSelectTreeConsole extends GenericServerSide {

    /**
     * Tree whose checkbox state this console edits; toggling, undo/redo and dependency lookup all
     * go through it.
     */
    protected CBTreeModel     model;

    /**
     * Index in nodeVector of the first row on the current page; may go negative after a page back
     * and is clamped at the next display.
     */
    protected int             startRow;
    protected int             rowsPerPage;
    protected String          searchString;
    /**
     * Index of the last search match; a repeated search for the same text resumes one row after
     * it.
     */
    protected int             searchRow;

    /**
     * Depth-first flattening of the tree with the root at index 0; row numbers and jump ranges are
     * derived from these indexes.
     */
    protected Vector          nodeVector;

    protected String          columnText;

    protected boolean         showRoot;
    protected boolean         showSize;
    protected boolean         showSearch;

    protected boolean         allowReconfigure;

    protected String          unavailableString;
    protected String          extendedLegendString;
    protected String          legendString;
    protected String          selectString;

    protected String          allString;
    protected String          clearString;

    /**
     * Set when the user answers with the back response; display() returns its negation.
     */
    private boolean           hitBack;

    /**
     * Node toggled by the most recent row response, paired with lastResponse for the selection
     * message; cleared before each new prompt.
     */
    private CBTreeNode        lastSelectedNode;
    private String            lastResponse;
    /**
     * Maps a product's node name to the locally installed product identifier, so installed
     * versions can be shown next to available ones.
     */
    private Hashtable         installedVersionHash;
    private DiskspaceUtils    dsu;

    /**
     * True when no countable node is checked, so that selecting the root row checks everything
     * instead of clearing it.
     */
    private boolean           selectAllState;

    private TreeUtils         tu;
    /**
     * One of the DISPLAY_* values; chooses whether the right-hand column shows size, available
     * version or installed version.
     */
    private int               currentHeaderState;
    private String            headerString;
    /**
     * The three DISPLAY_* values double as indexes into toggleKeys when header message keys are
     * built.
     */
    private final int         DISPLAY_SIZE              = 0;
    private final int         DISPLAY_VERSION           = 1;
    private final int         DISPLAY_INSTALLED_VERSION = 2;
    private final String[]    toggleKeys                = { "Size", "Version", "InstalledVersion" };
    /**
     * Cleared once the user picks skip at a dependency prompt, after which no further dependency
     * lists are shown.
     */
    private boolean           displayDependencies;
    /**
     * True until the first response is handled; the first page shows three fewer rows, and paging
     * offsets account for that.
     */
    private boolean           firstTimeDisplayOptions;
    private boolean isCreateDockerImage;

    /**
     * rowsPerPage must be positive, because paging divides by it. Steps run in order: flags and
     * strings first, because headerMessage() reads showSearch and currentHeaderState (still 0, the
     * size state). Then the root label, the row list and the installed-version map are built
     * before anything is displayed.
     */
    public ComponentSelectTreeConsole(IInstallerAccess installerAccess, CBTreeModel model, int rowsPerPage) {

        super(installerAccess);

        this.startRow = 0;
        this.searchRow = 0;
        this.rowsPerPage = 0;

        this.tu = new TreeUtils(installerAccess);
        this.model = model;
        this.rowsPerPage = rowsPerPage;

        this.lastSelectedNode = null;
        this.installedVersionHash = new Hashtable();
        this.isCreateDockerImage = installerAccess.isDockerCreateImage();
        
        this.showRoot = true;

        this.showSize = true;
        this.showSearch = true;
        this.allowReconfigure = true;

        this.unavailableString = msg("Console.unavailable");

        this.clearString = msg("ComponentSelectWizardPanel.clearAllButton");
        this.allString = msg("ComponentSelectWizardPanel.selectAllButton");

        // Built while currentHeaderState still holds its default 0, the same value as DISPLAY_SIZE
        // assigned below, so the header matches the size column.
        this.columnText = headerMessage();

        this.extendedLegendString = getSelectMessage(true);
        this.selectString = getSelectMessage(false);

        this.legendString = msg("Console.installLegend");
        // An uninstaller gets its own legend, replacing the install legend set just above.
        if (!installerAccess.isInstaller()) {
            this.legendString = msg("Console.uninstallLegend");
        }

        // Sets the root label to select-all or clear-all from the initial check state before rows
        // are rendered.
        setRootNodeString();
        buildRowArray();
        buildInstalledVersionHash();

        this.currentHeaderState = DISPLAY_SIZE;
        this.displayDependencies = true;
        this.firstTimeDisplayOptions = true;

    }

    public void setDiskspaceUtils(DiskspaceUtils dsu) {

        this.dsu = dsu;

    }

    public DiskspaceUtils getDiskspaceUtils() {

        return this.dsu;

    }

    /**
     * Rebuilds the row list from the model's current root; the root is always row 0 and its
     * descendants follow in pre-order.
     */
    protected void buildRowArray() {

        nodeVector = new Vector();

        CBTreeNode node = (CBTreeNode) model.getRoot();

        DebugLog.println("CSTC> Adding in " + node.toString());

        nodeVector.add(node);

        addRows(node);

        return;

    }

    /**
     * When there are no local products the map stays empty, and installed-version columns and
     * messages then show nothing for any product.
     */
    private void buildInstalledVersionHash() {

        String[] localProducts = ipp.getLocalProducts();

        if (localProducts == null) return;

        for (int i = 0; i < localProducts.length; i++) {
            // Keyed by node name rather than the full product identifier, so an installed product
            // and a newer available one share a key.
            installedVersionHash.put(ipp.getNodeName(localProducts[i]), localProducts[i]);
        }

    }

    /**
     * Pre-order recursion: each child is added before its own children, so a parent always
     * precedes its subtree in nodeVector.
     */
    protected void addRows(CBTreeNode node) {

        Enumeration e = node.children();

        CBTreeNode cNode;

        while (e.hasMoreElements()) {

            cNode = (CBTreeNode) e.nextElement();

            DebugLog.println("CSTC> Adding in " + cNode.toString());

            nodeVector.add(cNode);

            // depth first
            addRows(cNode);

        }

    }

    /**
     * Ceiling division of the row count by rowsPerPage. Example: 45 rows at 20 per page gives 2
     * full pages plus a remainder of 5, so 3 pages.
     */
    protected int numPages() {

        int pages = nodeVector.size() / rowsPerPage;
        int partialPages = nodeVector.size() - (rowsPerPage * pages);

        if (partialPages == 0) return pages;
        else return pages + 1;

    }

    /**
     * A startRow between 2 and rowsPerPage-1 can only come from the shortened first page, so it
     * counts as page 1. Otherwise the page is startRow / rowsPerPage: 0 gives 0 and 40 gives 2 at
     * 20 per page.
     */
    protected int currentPage() {

        if (startRow > 1 && startRow < rowsPerPage) return 1;
        else return (startRow / rowsPerPage);

    }

    /**
     * Only the first header shows the extended legend; later passes show the short select message
     * and legend.
     */
    public boolean display() {

        boolean firstTime = true;

        do {

            displayHeader(firstTime);
            firstTime = false;

        } while (displayOptions());

        if (hitBack) {
        }

        return !hitBack;

    }

    protected void displayHeader(boolean extendedLegend) {

        System.out.println();

        if (extendedLegend) System.out.println(this.extendedLegendString);
        else {
            System.out.println(this.selectString);
            System.out.println(this.legendString);
        }

    }

    /**
     * Prints one message for the last toggled product. It shows the installed version when that
     * product's node name is in installedVersionHash, otherwise the selected product's version.
     * Clearing lastSelectedNode first makes sure the message appears at most once per selection.
     */
    private void displayLastSelectedNode() {

        if (lastSelectedNode == null) return;
        if (lastResponse == null) return;

        if (!(lastSelectedNode instanceof ComponentSelectTreeNode)) return;

        ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) lastSelectedNode;

        lastSelectedNode = null;

        String selectedProduct = cNode.getCanonName();
        if (selectedProduct == null) return;

        String displayName = ipp.getProductDisplayName(selectedProduct);

        String selectedProp = ipp.getNodeName(selectedProduct);

        String installedProduct = (String) installedVersionHash.get(selectedProp);

        // The display override is preferred, and the plain version string is the fallback when no
        // display override exists.
        String selectedVersion = ServerSideUtils.overrideVersionDisplay(selectedProduct, true);
        if (selectedVersion == null) selectedVersion = ServerSideUtils.overrideVersionString(selectedProduct);

        String msg = null;

        if (installedProduct != null) {

             String installedVersion = ServerSideUtils.overrideVersionDisplay(installedProduct, true);
             if (installedVersion == null) installedVersion = ServerSideUtils.overrideVersionString(installedProduct);

             msg = DistManUtils.msg(installerAccess.getResourceBundle(),
                                    "ComponentSelectTreeConsole.selectedInstalledVersion",
                                    lastResponse.trim(),
                                    displayName,
                                    installedVersion.trim());

        } else msg = DistManUtils.msg(installerAccess.getResourceBundle(),
                                      "ComponentSelectTreeConsole.selectedVersion",
                                      lastResponse.trim(),
                                      displayName,
                                      selectedVersion.trim());

        System.out.println(msg);

        return;

    }

    /**
     * row is a nodeVector index, not the number shown to the user.
     */
    protected String rowString(int row) {

        ServerLog.println("CSTC> rowString ", Integer.toString(row));
        CBTreeNode cNode = (CBTreeNode) nodeVector.elementAt(row);

        return rowString(cNode);

    }

    /**
     * Status prefix precedence: unsupported first; then for enabled nodes partial, checked or
     * unchecked; then disabled-but-checked is shown as reconfigure; anything else gets
     * unavailableString.
     */
    protected String rowString(CBTreeNode cNode) {

        String install = null;

        if (cNode.isUnsupported()) install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.unsupported");
        else if (cNode.isEnabled()) {

            if (cNode.isPartial()) install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.partiallyEnabled");
            else if (cNode.isChecked()) install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.enabled");
            else install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.disabled");

        } else if (cNode.isChecked()) install = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.reconfig");
        else install = this.unavailableString;

        return rowString(cNode, install);

    }

    protected String rowString(CBTreeNode cNode, String prefixString) {

        return rowString(cNode, prefixString, null, true);

    }

    /**
     * Builds one aligned line: padding for the row number, an optional prefix, indentation by
     * depth, the name, then the size or version column right-aligned.
     */
    protected String rowString(CBTreeNode cNode, String prefixString, String productString, boolean indent) {

        StringBuilder retBuf = new StringBuilder("");

        int row = nodeVector.indexOf(cNode);

        int stringWidth = 74;

        // Narrower row numbers get leading spaces and a wider target so columns line up. Indexes
        // 0-8 (shown as 1-9) get two spaces and width 76, indexes 9-98 get one space and width 75,
        // and larger ones get width 74.
        if (row < 9) {
            stringWidth = 76;
            retBuf.append("  ");
        } else if (row < 99) {
            stringWidth = 75;
            retBuf.append(" ");
        }

        if (prefixString != null) {
            retBuf.append(prefixString);
            retBuf.append(" ");
        }

        if (indent) {

            TreeNode[] treeNodePath = cNode.getPath();

            // Path length 2 means a direct child of the root, which gets no indent; each deeper
            // level adds two spaces.
            for (int i = 2; i < treeNodePath.length; i++) retBuf.append("  ");

        }

        if (productString == null) retBuf.append(cNode.getDisplayString());
        else retBuf.append(productString);

        // Pure containers have no size or version, so their line ends after the name.
        if (cNode.isOnlyContainer())
            return retBuf.toString();

        String colString = null;

        if (currentHeaderState == DISPLAY_SIZE) {

            colString = calculateProductSizeString(cNode);

        } else if (cNode instanceof ComponentSelectTreeNode) {

            ComponentSelectTreeNode cNode2 = (ComponentSelectTreeNode) cNode;
            String canonName = cNode2.getCanonName();

            if (canonName != null) {
                // DISPLAY_VERSION asks for the available version; the installed-version state
                // passes false to look the product up in installedVersionHash.
                colString = calculateVersionString(canonName, currentHeaderState == DISPLAY_VERSION ? true : false);
            }

        }

        // With no column value, such as a non-product node or sizes turned off, the line is
        // returned without padding.
        if (colString == null || "".equals(colString)) {

            return retBuf.toString();

        }

        // Pads until the column would end at stringWidth. Example: a 30-character line and a
        // 7-character size at width 76 get 39 spaces, making 76 in total.
        while (retBuf.length() + colString.length() < stringWidth) {
            retBuf.append(" ");
        }

        retBuf.append(colString);

        return retBuf.toString();

    }

    protected String calculateProductSizeString(CBTreeNode node) {

        // The empty string returned for non-product nodes or when showSize is off makes rowString
        // skip the column.
        if (node instanceof ComponentSelectTreeNode && this.showSize) {
            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) node;
            return DistManUtils.byteDisplayString(ipp.productInstallSize(cNode.getCanonName(), installerAccess.getEncryptionLevel()), false, false, false);
        } else
            return "";

    }

    /**
     * Shows one page of rows plus navigation entries, reads a response and acts on it. It returns
     * true to redisplay the page and false to leave, with hitBack telling back from continue.
     */
    protected boolean displayOptions() {

        Vector responses = new Vector();
        Vector descriptions = new Vector();

        // With the root shown, displayed numbers are index+1; with it hidden, numbers equal
        // indexes and row 0 is skipped by starting at 1.
        int numAdjust = 1;

        if (startRow < 0) startRow = 0;

        if (!showRoot) {
            numAdjust = 0;
            if (startRow == 0) startRow = 1;
        }

        // Once the page starts past row 1, the root (select-all/clear-all) row is repeated at the
        // top so it stays reachable.
        if ((nodeVector.size() > 1) && (startRow > 1)) {
            responses.add(Integer.toString(numAdjust));
            descriptions.add(rowString(0));
        }

        int rows;
        // Exclusive end index of this page. Example: rowsPerPage 20 on the first pass from row 0
        // gives rows 0-16; later passes from row 17 give 17-36.
        if (firstTimeDisplayOptions) rows = startRow + rowsPerPage - 3;
        else rows = startRow + rowsPerPage;

        for (int i = startRow; (i < rows) && (i < nodeVector.size()); i++) {

            responses.add(Integer.toString(i + numAdjust));
            descriptions.add(rowString(i));

        }

        String plusChar = msg("Console.plusChar");
        String searchChar = msg("Console.searchChar");
        String toggleChar = msg("Console.toggleChar");
        String jumpChar = msg("Console.jumpChar");
        String minusChar = msg("Console.minusChar");
        String continueChar = msg("Console.continueChar");
        String undoChar = msg("Console.undoChar");
        String redoChar = msg("Console.redoChar");
        String backChar = msg("Console.backChar");
        String exitChar = msg("Console.exitChar");

        boolean addedTotal = false;

        // The next-page entry appears only while rows remain. Its range is 1-based: after a first
        // page ending at index 17 with 20 per page, it reads 18 to min(37, size).
        if (rows < nodeVector.size()) {

            responses.add(plusChar);

            int begin = rows + 1;
            int end = 0;

            int displayedRowsMax;

            if (firstTimeDisplayOptions) displayedRowsMax = startRow + (2 * rowsPerPage) - 3;
            else displayedRowsMax = startRow + (2 * rowsPerPage);

            if (displayedRowsMax > nodeVector.size()) end = nodeVector.size();
            else
                end = displayedRowsMax;

            String jumpString = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.jump", String.valueOf(begin), String.valueOf(end), String.valueOf(nodeVector.size()));

            // The total install size is appended to the first jump line only; addedTotal stops the
            // previous-page line from repeating it.
            jumpString = addTotalSizeString(jumpString);
            addedTotal = true;

            descriptions.add(jumpString);

        }

        if (currentPage() != 0) {

            responses.add(minusChar);

            int pageStart;

            // Start of the previous range in 1-based numbers; a negative result is raised to 1.
            if (firstTimeDisplayOptions) pageStart = startRow - rowsPerPage + 3 + 1;
            else pageStart = startRow - rowsPerPage + 1;

            if (pageStart < 0) pageStart = 1;

            // For a startRow between 2 and rowsPerPage-1 the upper bound shown is startRow+3,
            // otherwise startRow itself.
            String jumpString = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.jump", String.valueOf(pageStart), String.valueOf(startRow > 1 && startRow < rowsPerPage ? startRow + 3 : startRow), String.valueOf(nodeVector.size()));

            if (!addedTotal) {
                jumpString = addTotalSizeString(jumpString);
                addedTotal = true;
            }

            descriptions.add(jumpString);

        }

        if (showSearch) {

            responses.add(searchChar);
            descriptions.add(DistManUtils.msg(installerAccess.getResourceBundle(), "Console.searchToggleJumpString"));

        }

        // Continue is always offered and is also the default answer passed to the query.
        responses.add(continueChar);

        Vector hiddenResponses = new Vector();

        // The visible continue/back/exit text names undo and redo only when the model can perform
        // them, and only those responses are accepted as hidden answers.
        if (!model.isUndoable() && !model.isRedoable()) {
            descriptions.add(msg("Console.contBackExitString"));
        } else if (model.isUndoable() && model.isRedoable()) {
            hiddenResponses.add(undoChar);
            hiddenResponses.add(redoChar);
            descriptions.add(msg("Console.contBackExitUndoRedoString"));
        } else if (model.isUndoable()) {
            hiddenResponses.add(undoChar);
            descriptions.add(msg("Console.contBackExitUndoString"));
        } else {
            hiddenResponses.add(redoChar);
            descriptions.add(msg("Console.contBackExitRedoString"));
        }

        // Back, exit, jump and toggle are accepted but not listed as separate entries; their
        // letters appear in the description texts.
        hiddenResponses.add(backChar);
        hiddenResponses.add(exitChar);

        hiddenResponses.add(jumpChar);

        if (showSearch) {
            hiddenResponses.add(toggleChar);
        }

        String response = Console.ListQuery(columnText, DistManUtils.msg(installerAccess.getResourceBundle(), "Console.response"), continueChar, responses, descriptions, hiddenResponses, true);

        // Reset before dispatch so only a response that actually toggles a row leaves a node for
        // the selection message.
        lastSelectedNode = null;
        DebugLog.println("CSTC: set lastSelectedNode to null, lastResponse to : " + response);
        lastResponse = response;

        if (response.equalsIgnoreCase(searchChar)) {

            search();
            firstTimeDisplayOptions = false;

            return true;

        }

        if (response.equalsIgnoreCase(toggleChar)) {

            toggleHeader();
            firstTimeDisplayOptions = false;

            return true;

        }

        if (response.equalsIgnoreCase(backChar)) {

            hitBack = true;
            firstTimeDisplayOptions = false;

            return false;

        }

        if (response.equalsIgnoreCase(exitChar)) {
            Cleanup.exit();
        }

        if (response.equalsIgnoreCase(continueChar)) {
            // When creating a Docker image with no runtime product selected, the user confirms
            // before leaving. Yes or an empty answer continues, no redisplays the page, and any
            // other answer falls through to continue.
            if (this.isCreateDockerImage && !ipp.isAtLeastOneRuntimeProductSelected()) {
                String queryMsg = String.format(msg("Console.noRuntimeProductIsSelected"), ipp.getDisplayNamesOfAllDockerRuntimeProducts().stream().collect(Collectors.joining(", ")));
                String queryOptions = msg("Console.yesAndNoOptionMessage");

                Vector optionVec = new Vector();
                String yesChar = msg("Console.yesChar");
                String noChar = msg("Console.noChar");
                optionVec.add(yesChar);
                optionVec.add(noChar);

                response = Console.ListQuery(queryMsg, queryOptions, noChar, optionVec, true);
                //  Yes  is Y
                // empty string is Y
                //   No  is N
                if (response == null || "".equalsIgnoreCase(response)) {
                    hitBack = false;
                    return false;
                }

                if (yesChar.equalsIgnoreCase(response)) {
                    hitBack = false;
                    return false;
                }

                if (response.equalsIgnoreCase(noChar)) {
                    return true;
                }
            }

            hitBack = false;
            return false;

        }

        if (response.equalsIgnoreCase(plusChar)) {

            // Advances by the rows actually shown, so the first page's shortened length of
            // rowsPerPage-3 is not skipped over.
            startRow = startRow + (firstTimeDisplayOptions ? rowsPerPage - 3 : rowsPerPage);
            firstTimeDisplayOptions = false;

            return true;

        }

        if (response.equalsIgnoreCase(minusChar)) {

            // May produce a negative startRow; the clamp at the top of the next call resets it to
            // 0.
            startRow = startRow - rowsPerPage;
            firstTimeDisplayOptions = false;

            return true;

        }

        if (response.equalsIgnoreCase(jumpChar)) {

            // Asks for a 1-based row number defaulting to 1; text that does not parse becomes -1,
            // so the range check fails and the page stays.
            String optionMsg = msg("Console.jumpQuery", "1", Integer.toString(nodeVector.size()));
            String jumpResponse = Console.TextQuery(null, optionMsg, "1");

            if (jumpResponse == null || "".equals(jumpResponse)) jumpResponse = "1";

            int jumpIndex = -1;

            try {
                jumpIndex = Integer.parseInt(jumpResponse);
            } catch (NumberFormatException nfe) {}

            jumpIndex = jumpIndex - 1;
            if (jumpIndex >= 0 && jumpIndex < nodeVector.size()) {
                // Snaps to the start of the page holding that row. Example: row 45 at 20 per page
                // gives index 44 and startRow 40.
                startRow = (jumpIndex / rowsPerPage) * rowsPerPage;
            }
            firstTimeDisplayOptions = false;
            return true;

        }

        if (response.equalsIgnoreCase(undoChar) && model.isUndoable()) {

            // Undo returns a full checkbox-state set, which is applied and then normalised by
            // maintainCheckboxes before the root label is refreshed.
            HashSet undoState = model.undo();

            model.setCheckBoxState(undoState);

            model.maintainCheckboxes();

            setRootNodeString();
            firstTimeDisplayOptions = false;
            return true;

        }

        if (response.equalsIgnoreCase(redoChar) && model.isRedoable()) {

            HashSet undoState = model.redo();

            model.setCheckBoxState(undoState);

            model.maintainCheckboxes();

            setRootNodeString();
            firstTimeDisplayOptions = false;

            return true;

        }

        // Every other response is taken as a displayed row number and converted back to a
        // nodeVector index by subtracting numAdjust.
        CBTreeNode node = (CBTreeNode) nodeVector.elementAt(Integer.parseInt(response) - numAdjust);
        if (node instanceof ComponentSelectTreeNode) {
            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) node;
            HashSet<ComponentSelectTreeNode> selectedNode = new HashSet<>();
            selectedNode.add(cNode);
            
            // Picking a Docker runtime product that conflicts with the current runtime selection
            // asks first; a refusal redisplays the page without toggling.
            if (this.isCreateDockerImage && ipp.isItDockerRuntimeProduct(cNode.getCanonName())) {
                if (!validateDockerImageProductsAndGetResponseFromUser(selectedNode)) {
                    return true;
                }
            }
            
            String text = null;

            // Unsupported products show why they are unsupported; others show their description,
            // both with HTML tags turned into plain text.
            if (node.isUnsupported()) {
                text = removeHtml(cNode.getUnsupportedText());
            } else {
                text = removeHtml(cNode.getDescriptionText());
            }

            if (text != null) {

                System.out.println();
                System.out.println(text);

            }

        }

        // With reconfiguration disabled, choosing a disabled row only shows its description and
        // changes nothing.
        if (!allowReconfigure) {

            if (!node.isEnabled()) {
                firstTimeDisplayOptions = false;
                return true;
            }

        }

        // A false result means the user declined the listed dependencies, so the node is left as
        // it was.
        if (!displayDependencies(node)) {
            firstTimeDisplayOptions = false;
            return true;

        }

        lastSelectedNode = node;
        // The state is captured before the toggle so an undo entry is recorded only when the
        // toggle changed something.
        HashSet oldState = model.getCheckBoxState();

        toggleNode(node);

        if (model.isCheckBoxStateChanged(oldState)) model.addUndoState(model.getCheckBoxState());

        firstTimeDisplayOptions = false;

        // Copies the new checked state of every runtime-product row into the product properties so
        // later Docker checks see it.
        if (this.isCreateDockerImage) {
            updateDockerRuntimeProductsStatus();
        }

        return true;

    }

    /**
     * Handles only the listed tags, in upper or lower case exactly; paragraph and break tags
     * become newlines and the rest are dropped. Example: "<p>a<br>b" becomes "\na\nb". Returns
     * null for null input.
     */
    public String removeHtml(String text) {

        if (text == null) return null;

        StringBuilder sB = new StringBuilder(text);

        removeHtml(sB, "<HTML>", null);
        removeHtml(sB, "<html>", null);

        removeHtml(sB, "</HTML>", null);
        removeHtml(sB, "</html>", null);

        removeHtml(sB, "<p>", "\n");
        removeHtml(sB, "<P>", "\n");

        removeHtml(sB, "</p>", "\n");
        removeHtml(sB, "</P>", "\n");

        removeHtml(sB, "<br>", "\n");
        removeHtml(sB, "<BR>", "\n");

        removeHtml(sB, "<ul>", null);
        removeHtml(sB, "<UL>", null);

        removeHtml(sB, "</ul>", null);
        removeHtml(sB, "</UL>", null);

        return sB.toString();

    }

    public void removeHtml(StringBuilder sB, String html, String replace) {

        int pos = 0;

        // Searches from the end each time and repeats until no occurrence remains; at -1 the
        // continue goes straight to the loop test, which then ends.
        while (pos != -1) {

            pos = sB.lastIndexOf(html);

            if (pos == -1) continue;

            if (replace == null) sB.delete(pos, pos + html.length());
            else sB.replace(pos, pos + html.length(), replace);

        }

        return;

    }

    /**
     * Moves to the next column mode and rebuilds the header so its text names the new current and
     * following modes.
     */
    private void toggleHeader() {

        currentHeaderState = nextHeaderState(currentHeaderState);
        columnText = headerMessage();

    }

    /**
     * Asks for text, defaulting to the previous search. Repeating that text resumes one row after
     * the last match, and new text starts at the top of the current page. It then scans every row
     * once, with wrap-around, for a case-insensitive substring match and, on a hit, moves startRow
     * page by page until the match is visible.
     */
    protected void search() {

        String header = null;

        if (searchString == null) header = msg("Console.searchText1");
        else
            header = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.searchText2", searchString);

        String answer = Console.TextQuery(header, msg("Console.searchPrefix"), searchString);

        CBTreeNode cNode;

        // Repeating the same text continues past the previous match, wrapping to row 0 after the
        // last row.
        if (searchString != null && answer.equals(searchString)) {

            searchRow = searchRow + 1;

            if (searchRow >= nodeVector.size()) searchRow = 0;

        } else searchRow = startRow;

        searchString = answer;

        int initRow = searchRow;
        boolean wrapped = false;
        boolean foundMatch = false;

        // wrapped becomes true on the first pass through initRow, so the loop stops when the scan
        // returns to its starting row and each row is checked once.
        while (!wrapped || (searchRow != initRow)) {

            if (searchRow == initRow) wrapped = true;

            cNode = (CBTreeNode) nodeVector.elementAt(searchRow);

            String nodeString = cNode.toString();

            if (nodeString == null) {
                DebugLog.println("CSTC> WARNING: node " + cNode + " is null?");
                return;
            }

            // Both sides are lower-cased with the installer's locale when one is set, otherwise
            // with the default locale.
            if (installerAccess.getLocale() == null) nodeString = nodeString.toLowerCase();
            else
                nodeString = nodeString.toLowerCase(installerAccess.getLocale());

            String searchLower = null;

            if (installerAccess.getLocale() == null) searchLower = searchString.toLowerCase();
            else
                searchLower = searchString.toLowerCase(installerAccess.getLocale());

            if (nodeString.indexOf(searchLower) != -1) {

                foundMatch = true;
                break;

            }

            searchRow = searchRow + 1;
            if (searchRow >= nodeVector.size()) {

                searchRow = 0;
                wrapped = true;

            }

        }

        if (foundMatch) {

            // Steps whole pages from the current startRow, restarting at 0 past the end. Example:
            // startRow 0, 20 per page and a match at 45 stop at startRow 40.
            while (startRow > searchRow || searchRow >= startRow + rowsPerPage) {

                startRow = startRow + rowsPerPage;

                if (startRow >= nodeVector.size()) startRow = 0;

            }

        }

    }

    /**
     * Decides the root label. Any ordinary enabled and checked node switches to the clear-all
     * state. The scan ignores the root, unsupported, always-checked and partial nodes, and
     * always-selected products (except JDK products in an image-writer install). Only the first
     * counted node matters, so numCheckedNodes ends as 0 or 1.
     */
    public void setRootNodeString() {

        CBTreeNode root = (CBTreeNode) model.getRoot();
        CBTreeNode cNode;
        String canonName;

        int numCheckedNodes = 0;

        for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {

            cNode = (CBTreeNode) e.nextElement();

            if (cNode.equals(root)) continue;

            if (cNode.isUnsupported()) continue;

            if (cNode.isAlwaysChecked()) continue; // ignore always-checked
                                                   // nodes
            if (cNode.isPartial()) continue;

            if (cNode instanceof ComponentSelectTreeNode) {

                ComponentSelectTreeNode cstn = (ComponentSelectTreeNode) cNode;
                canonName = cstn.getCanonName();
                if (canonName == null) continue;

                if (canonName != null) {

                    if (ipp.productIsOfType(canonName, "AlwaysSelectedType")) {

                        // In an image-writer install a JDK product that is always selected still
                        // counts toward the clear-all decision.
                        if (!installerAccess.isImageWriterInstall() || !ipp.productIsOfType(canonName, "JDKType")) {

                            ServerLog.println("CSTC> ignore " + cstn + " when counting nodes for selectAll determination");
                            continue; // ignore always selected for node count
                        }

                    }

                }

            }

            if (!cNode.isEnabledChecked()) continue; // ignore nodes not enabled and checked

            // any checked node switches to the clear all state
            if (numCheckedNodes == 0) {

                ServerLog.println("CSTC> node " + cNode + " is checked so console: clear all state");

            }

            numCheckedNodes++;
            break;

        }

        if (numCheckedNodes > 0) selectAllState = false;
        else {

            ServerLog.println("CSTC> no nodes are checked, console: select all state");
            selectAllState = true;

        }

        // The root's display string is what rowString shows for row 0, so the first row reads as
        // select all or clear all.
        root.setDisplayString(selectAllState ? allString : clearString);

    }

    // ------------------------------------------Property Accessors

    public boolean getShowRoot() {

        return showRoot;

    }

    /**
     * When false, displayOptions numbers rows by their index and starts the first page at row 1
     * instead of 0.
     */
    public void setShowRoot(boolean showRoot) {

        this.showRoot = showRoot;

    }

    public boolean getShowSize() {

        return showSize;

    }

    public void setShowSize(boolean showSize) {

        this.showSize = showSize;

    }

    public boolean getShowSearch() {

        return showSearch;

    }

    /**
     * Also controls the column toggle: nextHeaderState returns the size state whenever this is
     * false. The header text itself is only rebuilt by a toggle or setColumnText.
     */
    public void setShowSearch(boolean showSearch) {

        this.showSearch = showSearch;

    }

    public String getColumnText() {

        return columnText;

    }

    public void setColumnText(String columnText) {

        this.columnText = columnText;

    }

    public boolean getAllowReconfigure() {

        return allowReconfigure;

    }

    /**
     * When false, selecting a disabled row shows its description but does not toggle it.
     */
    public void setAllowReconfigure(boolean allowReconfigure) {

        this.allowReconfigure = allowReconfigure;

    }

    public String getUnavailableString() {

        return unavailableString;

    }

    public void setUnavailableString(String unavailableString) {

        this.unavailableString = unavailableString;

    }

    public String getExtendedLegendString() {

        return extendedLegendString;

    }

    public void setExtendedLegendString(String extendedLegendString) {

        this.extendedLegendString = extendedLegendString;

    }

    public String getLegendString() {

        return legendString;

    }

    public void setLegendString(String legendString) {

        this.legendString = legendString;

    }

    public String getSelectString() {

        return selectString;

    }

    public void setSelectString(String selectString) {

        this.selectString = selectString;

    }

    public String getAllString() {

        return allString;

    }

    public void setAllString(String allString) {

        this.allString = allString;

    }

    public String getClearString() {

        return clearString;

    }

    public void setClearString(String clearString) {

        this.clearString = clearString;

    }

    // ------------------------------------------Private utility methods

    private String addTotalSizeString(String baseString) {

        // Returns baseString unchanged unless the root is a product node and disk-space utilities
        // have been supplied.
        long totalSizeLong;
        String totalSizeString;
        String sizeString;

        CBTreeNode root = (CBTreeNode) model.getRoot();

        if (!(root instanceof ComponentSelectTreeNode)) return baseString;

        if (dsu == null) return baseString;

        totalSizeLong = dsu.calculateTotalSize((ComponentSelectTreeNode) root);
        sizeString = dsu.byteString(totalSizeLong);

        totalSizeString = DistManUtils.msg(installerAccess.getResourceBundle(), "Console.totalSize", sizeString);

        String testString = baseString + totalSizeString;

        StringBuilder sb = new StringBuilder(baseString);

        // Pads so the combined line is 76 characters wide. Example: a 40-character base and a
        // 20-character total get 16 spaces; an already wider line gets none.
        for (int l = testString.length(); l < 76; l++) sb.append(" ");

        sb.append(totalSizeString);

        baseString = sb.toString();

        return baseString;

    }

    /**
     * Key choice: installer versus uninstaller, then extended (first display) versus short.
     */
    protected String getSelectMessage(boolean extended) {

        String key = null;

        if (installerAccess.isInstaller()) {

            if (extended) key = "Console.installSelectMessageExtended";
            else key = "Console.installSelectMessage";

        } else {

            if (extended) key = "Console.uninstallSelectMessageExtended";
            else key = "Console.uninstallSelectMessage";

        }

        return msg(key);

    }

    private void toggleNode(CBTreeNode node) {
        /*
         * The root node acts as the "select all/clear all" button.
         * 
         * In the select all state, all nodes are checked; if the root node is
         * already checked or partial, all nodes are unchecked first. In the
         * clear all state, the root node is toggled only if it is checked or
         * partial.
         */
        if (model.getRoot().equals(node)) {

            // Clicking the root in select-all state checks everything; in clear-all state it
            // changes only if something is checked or partial.
            if (selectAllState) {

                HashSet changedSet = null;

                // For image-writer installs the helper turns some nodes off before select-all and
                // restores them afterwards using the returned set.
                if (installerAccess.isImageWriterInstall()) changedSet = tu.selectAllTurnOff(model);

                if (node.isChecked() || node.isPartial()) {

                    tu.uncheckAllNodes(model);

                    model.toggleNode(node);

                } else {

                    model.toggleNode(node);

                }

                if (installerAccess.isImageWriterInstall()) tu.selectAllRestore(model, changedSet);

            } else if (node.isChecked() || node.isPartial()) {

                model.toggleNode(node);

            }

        } else {

            // Normal case.
            model.toggleNode(node);

        }

        // Every toggle, root or not, is followed by the model's post-processing and checkbox
        // maintenance, then the root label is recomputed from the new state.
        model.postProcess(node);

        model.maintainCheckboxes();

        this.setRootNodeString();

    }

    /**
     * Builds a resource key from the current column mode and the modes a toggle will reach.
     * Example: an installer with local products in size mode gives
     * "Console.headerSizeToVersionInstalledVersion". An uninstaller gives
     * "Console.uninstallHeaderSizeToInstalledVersion", because its cycle has two modes.
     */
    private String headerMessage() {

        if (!showSearch) {

            if (installerAccess.isInstaller()) {
                return msg("Console.header");
            } else {
                return msg("Console.uninstallHeader");
            }

        }

        int numToggles = 3;
        int nextHeaderState = nextHeaderState(currentHeaderState);
        int nextNextHeaderState = nextHeaderState(nextHeaderState);

        // When two toggles return to the current mode, the cycle has only two modes and the third
        // name is left off the key.
        if (nextNextHeaderState == currentHeaderState) numToggles = 2;

        StringBuffer headerKeyBuf = new StringBuffer("Console.");

        if (installerAccess.isInstaller()) headerKeyBuf.append("header");
        else headerKeyBuf.append("uninstallHeader");

        headerKeyBuf.append(toggleKeys[currentHeaderState]);
        headerKeyBuf.append("To");
        headerKeyBuf.append(toggleKeys[nextHeaderState]);

        if (numToggles == 3) headerKeyBuf.append(toggleKeys[nextNextHeaderState]);

        return msg(headerKeyBuf.toString());

    }

    /**
     * Cycle for an installer: size, then version, then installed version (only without image
     * writing and with local products), then back to size. An uninstaller alternates size and
     * installed version. Without search it stays on size.
     */
    private int nextHeaderState(int headerState) {

        if (!showSearch) {

            return DISPLAY_SIZE;

        }

        if (headerState == DISPLAY_SIZE) {

            if (installerAccess.isInstaller()) return DISPLAY_VERSION;
            else return DISPLAY_INSTALLED_VERSION;

        }

        if ((headerState == DISPLAY_VERSION) && installerAccess.isInstaller()) {

            if (installerAccess.isImageWriterInstall()) return DISPLAY_SIZE;

            if (ipp.getLocalProducts() == null) return DISPLAY_SIZE;
            else
                return DISPLAY_INSTALLED_VERSION;

        }

        return DISPLAY_SIZE;

    }

    /**
     * remote picks the available product's version; otherwise the installed product with the same
     * node name is used, and null is returned when it is not installed. Joins the first five
     * version parts with dots, so the array returned by extractVersionStrings must have at least
     * five entries.
     */
    private String calculateVersionString(String product, boolean remote) {

        if (product == null) return null;

        String productName = ipp.getNodeName(product);

        if (!remote) product = (String) installedVersionHash.get(productName);

        if (product == null) return null;

        String version = ServerSideUtils.overrideVersionDisplay(product, true);

        if (version == null) version = ServerSideUtils.overrideVersionString(product);

        StringBuilder vSB = new StringBuilder();
        String[] v = DistManUtils.extractVersionStrings(version);

        for (int i = 0; i < 5; i++) {

            vSB.append(v[i]);

            if (i < 4) vSB.append(".");

        }

        return vSB.toString();

    }

    /**
     * Returns true when the toggle should proceed. Checks are skipped for the root, after the user
     * chose skip, for non-product nodes, when uninstalling, or when the node is already checked,
     * since that toggle unchecks it. Otherwise it lists the unchecked node's dependencies and asks
     * the user to confirm.
     */
    private boolean displayDependencies(CBTreeNode node) {

        if (node == null) return true;

        int row = nodeVector.indexOf(node);

        // 0th row is the root node

        if (row < 1) return true;

        if (!displayDependencies) return true;

        if (!(node instanceof ComponentSelectTreeNode)) return true;

        if (!installerAccess.isInstaller()) return true;

        if (node.isChecked()) return true;

        List<CBTreeNode> dependList = model.getTreeDependencyNodesSorted(node, true, true);

        // For Docker images the check covers the node, its dependencies and all its descendants.
        // If any of them is a runtime product and the user refuses the conflict prompt, the result
        // is whether the node has no leaf nodes.
        if (this.isCreateDockerImage) {
            Set<CBTreeNode> productsForCheck = new HashSet<>(dependList);
            productsForCheck.add(node);
            addAllChildrenNodesRecursively(node, productsForCheck);

            Set<ComponentSelectTreeNode> runtimeProductForSelection = productsForCheck.stream()
                    .filter(p -> p instanceof
                            ComponentSelectTreeNode &&
                            ipp.isItDockerRuntimeProduct(((ComponentSelectTreeNode)p).getCanonName()))
                    .map(p -> (ComponentSelectTreeNode) p)
                    .collect(Collectors.toSet());

            if (!runtimeProductForSelection.isEmpty()) {
                if (!validateDockerImageProductsAndGetResponseFromUser(runtimeProductForSelection)) {
                    return node.getNumLeafNodes() <= 0;
                }
            }
        }

        ServerLog.println("CSTC> displayDependencies: ", Integer.toString(dependList.size()), " dependencies");

        if (dependList.size() == 0) return true;

        int saveCurrentHeaderState = currentHeaderState;

        // Dependency rows always show available versions; the user's column mode is restored after
        // the list is printed.
        currentHeaderState = DISPLAY_VERSION;

        System.out.println("");
        System.out.println(msg("Console.installHeaderDependency"));

        CBTreeNode dependNode;
        ComponentSelectTreeNode cstn;

        HashSet<String> doneSet = new HashSet<>();

        String product;

        for (Iterator i = dependList.iterator(); i.hasNext();) {

            dependNode = (CBTreeNode) i.next();

            cstn = (ComponentSelectTreeNode) dependNode;

            product = ipp.getNodeName(cstn.getCanonName());

            // Dependencies are de-duplicated by node name, so only one entry is printed per
            // product.
            if (doneSet.contains(product)) continue;

            doneSet.add(product);

            String rowString = rowString(dependNode, null, ipp.getPrettyName(cstn.getCanonName()), false);

            // Converts the index to the number the user sees, assuming the root is shown.
            int rowDisplay = nodeVector.indexOf(dependNode) + 1;

            String displayString = msg("Console.dependencyRow", Integer.toString(rowDisplay), rowString);

            System.out.println(displayString);

        }

        currentHeaderState = saveCurrentHeaderState;

        String queryMsg = msg("Console.dependencyQueryText");
        String queryOptions = msg("Console.dependencyQueryOptions");

        Vector optionVec = new Vector();

        String yesChar = msg("Console.yesChar");
        String noChar = msg("Console.noChar");
        String skipChar = msg("Console.skipChar");
        String exitChar = msg("Console.exitChar");

        optionVec.add(msg("Console.yesChar"));
        optionVec.add(msg("Console.noChar"));
        optionVec.add(msg("DistManConsole.xText"));
        optionVec.add(msg("Console.skipChar"));

        // Yes is the default. Empty or yes accepts, skip accepts and turns off later dependency
        // prompts, the exit letter ends through Cleanup.exit, and any other answer declines.
        String response = Console.ListQuery(queryMsg, queryOptions, yesChar, optionVec, true);
        //  Yes  is Y
        // empty string is Y
        //   No  is N
        if (response == null || "".equalsIgnoreCase(response)) {
            return true;
        }

        if (yesChar.equalsIgnoreCase(response)) {
            return true;
        }

        if (skipChar.equalsIgnoreCase(response)) {
            displayDependencies = false;
            return true;
        }

        if (exitChar.equalsIgnoreCase(response)) {
            Cleanup.exit();
        }

        return false;
    }

    /**
     * Adds every descendant in pre-order, casting each child to ComponentSelectTreeNode.
     */
    private void addAllChildrenNodesRecursively(CBTreeNode node, Set<CBTreeNode> productsForCheck) {
        if (node.getChildCount() == 0) {
            return;
        }
        Enumeration<ComponentSelectTreeNode> children = node.children();
        while (children.hasMoreElements()) {
            ComponentSelectTreeNode componentSelectTreeNode = children.nextElement();
            productsForCheck.add(componentSelectTreeNode);
            addAllChildrenNodesRecursively(componentSelectTreeNode, productsForCheck);
        }
    }

    /**
     * Returns false only when the user refuses to replace the current runtime selection. A
     * conflict needs all of these: no candidate is checked, at least one is a runtime product,
     * some runtime product is already selected, and none of the selected ones is a candidate. The
     * question is asked only if some selected runtime product is not a transitive dependency of
     * the candidates.
     */
    private boolean validateDockerImageProductsAndGetResponseFromUser(Set<ComponentSelectTreeNode> runtimeProductsForSelection) {

        boolean isAlreadyOtherRuntimeProductIsSelected = !runtimeProductsForSelection.stream().anyMatch(p -> p.isChecked()) &&
                runtimeProductsForSelection.stream().anyMatch(p -> ipp.isItDockerRuntimeProduct(p.getCanonName())) &&
                ipp.isAtLeastOneRuntimeProductSelected() &&
                ipp.getCanonicalNamesOfSelectedRuntimeProduct().stream()
                        .noneMatch(s -> runtimeProductsForSelection.stream()
                                .anyMatch(p -> s.equals(p.getCanonName())));

        if(isAlreadyOtherRuntimeProductIsSelected) {
            if(!isAllProductsForSelectionHaveDependencyToSelectedProducts(ipp, runtimeProductsForSelection)) {
                Vector optionVec = new Vector();
                Set<String> canonicalNamesOfSelectedProducts = ipp.getCanonicalNamesOfSelectedRuntimeProduct();
                Set<String> selectedRuntimeProductDisplayNames = canonicalNamesOfSelectedProducts.stream()
                        .map(m -> ipp.getProductDisplayName(m))
                        .collect(Collectors.toSet());
                String commaSeparatedSelectedNames = String.join(", ", selectedRuntimeProductDisplayNames);
                String productsToSelectDisplayNames = runtimeProductsForSelection.stream()
                        .map(ComponentSelectTreeNode::getDisplayString)
                        .collect(Collectors.joining(", "));

                String queryMsg = String.format(msg("Console.runtimeDependencyProducstMessage"), productsToSelectDisplayNames, commaSeparatedSelectedNames, productsToSelectDisplayNames, commaSeparatedSelectedNames);
                String queryOptions = msg("Console.yesAndNoOptionMessage");

                String yesChar = msg("Console.yesChar");
                String noChar = msg("Console.noChar");
                optionVec.add(yesChar);
                optionVec.add(noChar);

                String response = Console.ListQuery(queryMsg, queryOptions, yesChar, optionVec, true);
                //  Yes  is Y
                // empty string is Y
                //   No  is N
                if (response == null || "".equalsIgnoreCase(response)) {
                    // Accepting toggles row 0 (the root) through the model and deselects every
                    // runtime product in the product properties before the new choice is applied.
                    CBTreeNode clearAllNode = (CBTreeNode) nodeVector.elementAt(0);
                    model.toggleNode(clearAllNode);
                    ipp.deselectAllRuntimeProducts();
                    return true;
                }

                if (yesChar.equalsIgnoreCase(response)) {
                    CBTreeNode clearAllNode = (CBTreeNode) nodeVector.elementAt(0);
                    model.toggleNode(clearAllNode);
                    ipp.deselectAllRuntimeProducts();
                    return true;
                }

                if (response.equalsIgnoreCase(noChar)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when every selected runtime product appears among the transitive dependencies of the
     * candidates, resolved against the remote products; also true when none is selected.
     */
    private boolean isAllProductsForSelectionHaveDependencyToSelectedProducts(InstallerProductProps ipp,
                                                                              Set<ComponentSelectTreeNode> runtimeProductsForSelection) {
        Set<String> selectedRuntimeProduct = ipp.getCanonicalNamesOfSelectedRuntimeProduct();
        Set<String> transitiveDependenciesOfSelectedProducts = new HashSet<>();

        for (ComponentSelectTreeNode productForSelection : runtimeProductsForSelection) {
            ipp.getTransitiveDependencies(ipp.getRemoteProducts(), productForSelection.getCanonName(), new HashSet<>(), transitiveDependenciesOfSelectedProducts);
        }

        return selectedRuntimeProduct.stream()
                .allMatch(p -> transitiveDependenciesOfSelectedProducts.stream().anyMatch(d -> d.equals(p)));
    }

    /**
     * Walks all rows and makes the product properties' runtime selection match each runtime
     * product's checkbox, both selecting and deselecting.
     */
    private void updateDockerRuntimeProductsStatus() {
        for (int i = 0;i < nodeVector.size(); i++) {
            CBTreeNode currentNode = (CBTreeNode) nodeVector.elementAt(i);
            if (currentNode instanceof ComponentSelectTreeNode) {
                ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) currentNode;
                String canonicalName = cNode.getCanonName();
                if (ipp.isItDockerRuntimeProduct(canonicalName)) {
                    if (cNode.isChecked()) {
                        ipp.selectDockerRuntimeProduct(canonicalName);
                    } else {
                        ipp.deselectDockerRuntimeProduct(canonicalName);
                    }
                }
            }
        }
    }

}
