package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * This class creates the Tree model built from LPSelectTreeNodes.
 */
public class LPSelectTreeBuilder {
    protected IInstallerAccess installerAccess;
    protected LPSelectTreeNode root;

    /**
     * Left null, buildTree creates its own utils and loads the language pack data itself.
     */
    protected LPSelectUtils lpsutils = null;

    protected boolean finishTreeBuilder;

    // HashTables for filling out Group nodes
    protected Hashtable compAddComponentVersionHash;
    protected Hashtable compGroupVersionHash;

    // Objects that determine component details
    protected InstallerProductProps ipp;
    protected TreeBuilderUtils tbutils;

    private static ResourceBundle res;

    // Arrays of canonical names of remote & local products
    protected String[] localProducts;
    protected String[] remoteProducts;

    /**
     * Construct a LPSelectTreeBuilder object
     *
     * @param installerAccess Instance of the IInstallerAccess interface object
     */
    public LPSelectTreeBuilder(IInstallerAccess installerAccess) {
        this.installerAccess = installerAccess;
        ipp = installerAccess.getInstallerProductProps();
        remoteProducts = ipp.getRemoteProducts();
        localProducts = ipp.getLocalProducts();
        // tbutils must exist before initGroups, which reaches it through addGroupVersion and
        // groupVersionString.
        tbutils = new TreeBuilderUtils(installerAccess);

        // initialize Group maps
        initGroups();

        finishTreeBuilder = false;
    }

    protected void setLPSelectUtils(LPSelectUtils lpsu) {
        lpsutils = lpsu;
    }

    /**
     * Builds the top level root node of the Language Pack tree.
     */
    protected LPSelectTreeNode generateRootNode() {
        String rootText =
                DistManUtils.msg(installerAccess.getResourceBundle(),
                        "LPSelectTreeNodeLanguagePacksRootText");
        root = generateNode(null, rootText, null, true);
        root.setOnlyContainer(true);
        root.setType(LPSelectTreeNode.ROOT_TYPE);
        return root;
    }

    /**
     * Common node generation code used by both buildTree() and generateRootNode()
     */
    protected LPSelectTreeNode generateNode(String canonName, String displayText,
            String versionString, boolean enabled) {
        DebugLog.println("LPSTB> generateNode: " + canonName + " ( " + displayText + " ) ");

        LPSelectTreeNode node =
                new LPSelectTreeNode(installerAccess, canonName, displayText, versionString);

        if (enabled)
            node.setEnabled(true);
        else
            node.setEnabled(false);

        // Container nodes get the hint for a null canon name.
        node.setSortHint(ServerSideUtils.sortHint(canonName));

        return node;
    }

    /**
     * Method to generate Locale node
     */
    private LPSelectTreeNode generateLocaleNode(IInstallerAccess installerAccess, Locale loc) {
        // res is static, so all builders share the bundle read last here.
        res = installerAccess.getResourceBundle();

        // The default
        String result = loc.getDisplayLanguage();

        // If there is a country tag, combine language and country,
        // else use the language tag alone.
        if (loc.getDisplayCountry() != null && loc.getDisplayCountry().length() > 0) {
            String pattern =
                    DistManUtils.msg(res, "LangPackSelectWizard.countryLanguagePattern");
            Object[] args = {result,
                             loc.getDisplayCountry()};

            result = MessageFormat.format(pattern, args);
        }

        // See if locale already exist ...
        if (root != null && result != null) {
            Enumeration children = root.children();
            while (children.hasMoreElements()) {
                LPSelectTreeNode lpN = (LPSelectTreeNode) children.nextElement();
                if (lpN.getNodeString().equals(result)) {
                    return lpN; // Exists, use it
                }
            }
        }

        // Does not exist, add it.
        LPSelectTreeNode node = generateNode(null, result, null, true);
        node.setOnlyContainer(true);
        node.setLocale(loc);
        node.setType(LPSelectTreeNode.LOCALE_TYPE);

        return node;
    }

    /**
     * Builds the actual tree model of LPSelectTreeNodes.
     */
    public LPSelectTreeModel buildTree() {
        DebugLog.println("LPSTB>> Starting Language Pack tree build process.");
        LPSelectTreeModel model =
                new LPSelectTreeModel(installerAccess, generateRootNode());

        // The language pack and product hashes read by the per-pass build come from
        // checkLangPacks; utils passed in through setLPSelectUtils must already have them filled.
        if (lpsutils == null) {
            lpsutils = new LPSelectUtils(installerAccess);
            lpsutils.checkLangPacks();
        }

        // Build LOCAL First, then REMOTE:

        buildTree(model, true);
        buildTree(model, false);

        // Runs only in installer mode, and before sorting and checkbox upkeep so those see the
        // final enabled states.
        if (installerAccess.isInstaller())
            adjustDisabledNodes(model);

        model.sortNodes();
        model.maintainCheckboxes();

        DebugLog.println("LPSTB> Finished Language Pack tree build.");
        // Empty locale nodes must be removed before the child count test, otherwise a tree whose
        // locales all ended up without products would still be returned.
        cleanTree();

        // If there are no Language Packs available, return null
        // so we do not display an empty tree
        if (root.getChildCount() == 0)
            return null;

        // simplify any version strings
        simplifyVersionStrings();

        return model;
    }

    private void buildTree(LPSelectTreeModel model, boolean local) {
        LPSelectTreeNode groupprod;
        LPSelectTreeNode leaf;

        Iterator i = null;

        Hashtable productsHash = local ? lpsutils.productsLocalHash
                : lpsutils.productsRemoteHash;

        if (local) {
            i = lpsutils.languagePackLocalHash.keySet().iterator();
        } else {
            i = lpsutils.languagePackRemoteHash.keySet().iterator();
        }

        while (i.hasNext()) { // iterate over Locales
            Locale loc = (Locale) i.next();

            DebugLog.println("LPSTB> local mode? " + local);
            DebugLog.println("LPSTB> Add node for locale " + loc.toString());

            LPSelectTreeNode child1;
            child1 = generateLocaleNode(installerAccess, loc);
            // generateLocaleNode returns an existing child of root when one has the same display
            // text, so the local and remote passes share one node per locale and both add their
            // products under it.
            root.add(child1);
            HashMap map = null;

            if (local) {
                map = (HashMap) lpsutils.languagePackLocalHash.get(loc);
            } else {
                map = (HashMap) lpsutils.languagePackRemoteHash.get(loc);
            }
            Iterator j = map.keySet().iterator();
            while (j.hasNext()) { // Iterate over products per locale
                String ProductPropName = (String) j.next();
                String ProductCanonName = (String) productsHash.get(ProductPropName);
                ServerLog.println("LPSTB> found ProductPropname " + ProductPropName
                        + " which maps to ProductCanonName " + ProductCanonName);
            }

            j = map.keySet().iterator();
            while (j.hasNext()) { // Iterate over products per locale
                String ProductPropName = (String) j.next();
                String ProductCanonName = (String) productsHash.get(ProductPropName);

                DebugLog.println("LPSTB> Adding "
                        + (local ? "LOCAL" : "REMOTE")
                        + " Language Pack Node: "
                        + ipp.getProductDisplayGroup(ProductCanonName) + "/"
                        + ipp.getProductDisplayName(ProductCanonName));
                DebugLog.println(
                        "LPSTB> This product's version is: "
                                + ipp.productVersionString(ProductCanonName,
                                        installerAccess.getEncryptionLevel()));
                DebugLog.println("LPSTB> the canonical name is " + ProductCanonName);
                installerAccess.getResourceBundle();

                ArrayList arr = (ArrayList) map.get(ProductPropName); // this is of the
                // LP type
                if (arr.size() == 0) { // no LPs available for this component, skip
                    ServerLog.println("LPSTB> this component has NO lps, so skip");
                    continue;
                }
                Iterator iter = arr.iterator();

                String displayName = ipp.getProductDisplayName(ProductCanonName);

                DebugLog.println("LPSTB> the displayName for the leaf node is " + displayName
                        + " canon name is " + ProductCanonName);

                //
                // Generate a leaf LPSelectTreeNode
                //
                leaf = generateNode(ProductCanonName, displayName, "", true);
                // set to LANGUAGE PACK
                leaf.setType(LPSelectTreeNode.PRODUCT_TYPE);

                boolean allEnabled = true;
                boolean allInstalled = true;
                boolean anyLocal = false;
                // Seeding with "0.0.0" lets the first real version win, since a compareVersions
                // result of 1 is taken as v1 being newer. installedLatestVersion only moves in the
                // local pass, so remote leaves keep "0.0.0" and get no installed version string.
                String latestVersion = "0.0.0";
                String installedLatestVersion = "0.0.0";

                long remoteTotalSize = 0;
                long localTotalSize = 0;

                while (iter.hasNext()) {
                    String LPCanonName = (String) iter.next();
                    DebugLog.println("LPSTB> Evaluate state of LP: " + LPCanonName);
                    String v1 = ipp.productVersionString(LPCanonName,
                            installerAccess.getEncryptionLevel());
                    int cmp;

                    if (local) {
                        localTotalSize +=
                                lpsutils.calculateComponentSize(LPCanonName);
                        cmp = DistManUtils.compareVersions(v1, installedLatestVersion);
                        if (cmp == 1) {
                            installedLatestVersion = v1;
                        }
                    } else {
                        remoteTotalSize +=
                                lpsutils.calculateComponentSize(LPCanonName);
                    }

                    cmp = DistManUtils.compareVersions(v1, latestVersion);
                    if (cmp == 1) latestVersion = v1;
                    DebugLog.println("LPSTB> Latest LP: " + latestVersion);

                    allEnabled = allEnabled && ipp.productIsEnabled(LPCanonName);
                    // Within one pass local never changes, so for a leaf with at least one pack
                    // allInstalled and anyLocal both end up equal to local: true in the local
                    // pass, false in the remote pass.
                    allInstalled = allInstalled && local; // this local is NOT
                    // allInstalled, just THIS
                    // product is local
                    anyLocal = anyLocal || local;
                }

                leaf.setSimpleVersionString(tbutils.calculateComponentVersionString(
                        ProductCanonName, null, null));

                // latestVersion is the newest version among the leaf's packs, cut at its last
                // space.
                leaf.setVersionString(getSimpleVersion2(latestVersion));

                if (!installedLatestVersion.equals("0.0.0")) {
                    leaf.setInstalledVersionString(
                            getSimpleVersion2(installedLatestVersion));
                }

                // Outside the installer the size is only for display and comes from locally
                // present packs; a product that is not local is marked unsupported instead of
                // checked.
                if (!installerAccess.isInstaller()) {
                    leaf.setSize(localTotalSize); // displayed for info

                    if (!lpsutils.productIsLocal(ProductCanonName)) {
                        // A LP product we are unable to install
                        leaf.setUnsupported(true);
                    } else {
                        if (allEnabled) {
                            leaf.setChecked(true);
                        } else if (allInstalled) {
                            leaf.setEnabled(true);
                        }
                    }
                } else { // Installer: determine STATE of leaf
                    // In the installer the remote download size is shown by default and replaced
                    // by the local size when everything is already installed.
                    leaf.setSize(remoteTotalSize);

                    if (allInstalled) {
                        leaf.setEnabled(false); // only greyed out
                        leaf.setSize(localTotalSize);
                        DebugLog.println("LPSTB> Set mode 1: " + ProductCanonName);
                    } else if (local && anyLocal && (!allInstalled)) {
                        leaf.setReconfig();
                        leaf.setForce(); // Force, perhaps RECONFIG, for UI
                        leaf.setChecked(true);
                        DebugLog.println("LPSTB> Set mode 2: " + ProductCanonName);
                    } else if (allEnabled) { // updated
                        DebugLog.println("LPSTB> Set mode 3: " + ProductCanonName);
                        leaf.setChecked(true);
                    } else { // new
                        DebugLog.println("LPSTB> Set mode 4: " + ProductCanonName);
                    }
                }

                // Check if we have FORCE install for this language
                if (lpsutils.forceLanguagePackHash.containsKey(loc)) {
                    ArrayList ForceLanguagePacks =
                            (ArrayList) lpsutils.forceLanguagePackHash.get(loc);

                    if (ForceLanguagePacks.contains(leaf.getCanonName())) {
                        ServerLog.println("LPSTB> force install of " + leaf + "("
                                + leaf.getCanonName() + ")");
                        leaf.setForce();
                        leaf.setChecked(true);
                    }
                }

                // When finishTreeBuilder is set, only checked leaves are placed in the tree; it is
                // false after construction.
                if (finishTreeBuilder && !leaf.isChecked()) {
                    continue;
                }

                // now try to insert the LP into the appropriate group
                groupprod = findGroup(child1, ProductCanonName);

                ServerLog.println("LPSTB> group prod LPSelectTreeNode is " + groupprod);
                // This walk only logs the ancestors and changes nothing.
                Object parentNode = groupprod;
                while (parentNode != null && parentNode instanceof LPSelectTreeNode) {
                    ServerLog.println(
                            "LPSTB> group node " + parentNode + " is a child of: ");
                    parentNode = ((LPSelectTreeNode) parentNode).getParent();
                }
                if (groupprod == null) {
                    continue;
                }
                groupprod.add(leaf);
            } // while loop for products
        } // while loop for locales

    }

    /**
     * Walks the tree and marks the nodes that belong to the path of at least one
     * enabled leaf node, then goes through all nodes and disables the un-marked ones.
     */
    protected void adjustDisabledNodes(LPSelectTreeModel model) {
        // Marks are cleared first so marks left from an earlier run cannot keep a node enabled.
        model.clearCBNodeMarks();
        Enumeration e;

        e = root.depthFirstEnumeration();

        while (e.hasMoreElements()) {
            LPSelectTreeNode cNode = (LPSelectTreeNode) e.nextElement();
            // Named products count, and so does any childless node; every node on the path of an
            // enabled one, root included, is marked.
            if (cNode.isLeaf() || cNode.getCanonName() != null) {
                if (cNode.isEnabled()) {
                    TreeNode[] path = cNode.getPath();

                    for (int i = 0; i < path.length; i++) {
                        ((LPSelectTreeNode) path[i]).setMark(true);
                    }
                }
            }
        }

        e = root.depthFirstEnumeration();

        while (e.hasMoreElements()) {
            CBTreeNode cNode = (CBTreeNode) e.nextElement();
            // Anything not on the path of an enabled node is disabled, so a group whose products
            // are all disabled is greyed out as well.
            if (!cNode.isMark()) {
                cNode.setEnabled(false);
            }
        }
    }

    /**
     * Removes any locale nodes that have no children
     */
    protected void cleanTree() {
        LPSelectTreeNode cNode;
        // Nodes are collected first and removed afterwards so the children enumeration is not
        // changed while it is walked.
        Vector nodes = new Vector();

        Enumeration e = root.children();

        while (e.hasMoreElements()) {
            cNode = (LPSelectTreeNode) e.nextElement();
            // Only direct children of root that are locale nodes are removed; empty group nodes
            // further down stay.
            if (cNode.isLocale() && (cNode.getChildCount() == 0)) {
                nodes.add(cNode);
            }
        }

        if (nodes.isEmpty()) {
            return;
        }
        for (int i = 0; i < nodes.size(); i++) {
            LPSelectTreeNode node = (LPSelectTreeNode) nodes.get(i);
            node.removeFromParent();
        }
    }

    /**
     * Searches the node for the first child with a keyString that matches the "key" parameter
     */
    protected LPSelectTreeNode findChildNodeByKey(LPSelectTreeNode node, String key) {
        Enumeration e = node.children();

        while (e.hasMoreElements()) {
            LPSelectTreeNode cNode = (LPSelectTreeNode) e.nextElement();
            @SuppressWarnings("unused")
            String key2 = cNode.getNodeString();

            if (cNode.getNodeString() != null) {
                if (cNode.getKeyString() != null) {
                    // Nodes without a key string never match, whatever their display text.
                    if (cNode.getKeyString().equals(key))
                        return cNode;
                }
            }
        }
        return null;
    }

    /**
     * Finds the Group container node component product belongs to. If no group container exists, it
     * creates one. Takes into account the version string of the product when determining the group
     * name.
     */
    protected LPSelectTreeNode findGroup(LPSelectTreeNode node, String product) {
        return findGroup(
                product,
                node,
                true,
                ipp.getProductDisplayGroup(product),
                ipp.getProductDisplayGroupUS(product));
    }

    /**
     * Finds the Group container node component product belongs to. If no group container exists, it
     * creates one. Takes into account the version string of the product when determining the group
     * name.
     */
    protected LPSelectTreeNode findGroup(
            String product,
            LPSelectTreeNode node,
            boolean leafAddVersion,
            String displayGroup,
            String keyGroup) {

        StringTokenizer dispST;
        StringTokenizer keyST;

        String key;
        String disp;

        LPSelectTreeNode findNode;
        LPSelectTreeNode groupNode;

        DebugLog.println(
                "LPSTB> findGroup for product "
                        + product
                        + " the displayGroup is "
                        + displayGroup
                        + " and the keyGroup is "
                        + keyGroup);

        // Safety: use resource if KeyGroup is empty
        if (keyGroup == null || keyGroup.equals("")) {
            // The key always comes from the US bundle so group matching does not depend on the UI
            // language; only the display text is localized.
            ResourceBundle keyRB = installerAccess.getResourceBundle(Locale.US);
            ResourceBundle dispRB = installerAccess.getResourceBundle();

            keyGroup = DistManUtils.msg(keyRB, "ProductSelectWizardPanel.previousVersions");
            displayGroup =
                    DistManUtils.msg(dispRB, "ProductSelectWizardPanel.previousVersions");
        }

        // Safety: use Key if Display is empty
        if (displayGroup == null) {
            displayGroup = keyGroup;
        }

        keyST = new StringTokenizer(keyGroup, "/", false);
        dispST = new StringTokenizer(displayGroup, "/", false);

        // Both tokenizers are read in lockstep below, so they need the same number of levels; on a
        // mismatch the US key text is shown instead.
        if (keyST.countTokens() != dispST.countTokens()) {
            DebugLog.println(
                    6,
                    "WARNING: localized group string # of levels "
                            + "doesn't match english # of levels, ignoring localized "
                            + "string");
            displayGroup = keyGroup;
            dispST = new StringTokenizer(displayGroup, "/", false);
        }

        String buildGroup = null;
        boolean addVersion = false;
        groupNode = node;
        while (keyST.hasMoreTokens()) {
            addVersion = false;
            key = keyST.nextToken();
            // The display token is taken before the service pack check so both tokenizers stay
            // level when a key level is skipped.
            disp = dispST.nextToken();

            // Filter out the service pack from the group hierarchy
            // ie. the user won't see Developer Tools -> Developer Tools SP1
            // -> XYZ Product
            if (key.indexOf("Service Pack") != -1)
                continue;

            // Skipped service pack levels never enter buildGroup: key "Tools/Service Pack
            // 2/Editor" builds "Tools", then "Tools/Editor".
            if (buildGroup == null) {
                buildGroup = key;
            } else {
                buildGroup = buildGroup + "/" + key;
            }

            Vector v = (Vector) compGroupVersionHash.get(buildGroup);

            // addVersion is true only at the top level, with no '/' in buildGroup, and only when
            // initGroups recorded more than one distinct version string for that group.
            if ((v != null) && (v.size() > 1) && (buildGroup.indexOf('/') == -1)) {
                addVersion = true;
            }

            String versionString = null;

            // The two-argument findGroup always passes true, so every level may get a version;
            // with false, the level equal to the whole keyGroup gets none.
            if (leafAddVersion || !buildGroup.equals(keyGroup)) {
                // Don't add version info on leaf node products if
                // we're getting told not to
                versionString =
                        tbutils.calculateGroupVersionString(
                                product,
                                buildGroup,
                                addVersion);
                DebugLog.println(
                        "LPSTB> versionString from "
                                + product
                                + " with buildGroup "
                                + buildGroup
                                + " add version? "
                                + addVersion);
            }

            // Key and display text both carry the version, so groups with the same name but
            // different version strings become separate nodes instead of being merged by the key
            // lookup.
            if ((versionString != null) && (!versionString.equals(""))) {
                disp =
                        DistManUtils.msg(
                                installerAccess.getResourceBundle(),
                                "ComponentSelectTreeNode.compVerString",
                                disp,
                                versionString);
                key =
                        DistManUtils.msg(
                                installerAccess.getResourceBundle(),
                                "ComponentSelectTreeNode.compVerString",
                                key,
                                versionString);
            }

            findNode = findChildNodeByKey(groupNode, key);

            if (findNode == null) {
                // group does not yet exist, lets create it
                ServerLog.println("LPSTB> groupNode does not exist yet, create it");
                ServerLog.println("LPSTB> display: " + disp + " key: " + key);

                findNode = generateNode(null, disp, null, true);
                findNode.setOnlyContainer(true);
                findNode.setKeyString(key);

                groupNode.add(findNode);

            } else {
                // group exists, match up the display string if required
                if (!key.equals(disp)) {
                    if (findNode.getKeyString().equals(findNode.getNodeString())) {
                        findNode.setNodeString(disp);
                    }
                }
            }

            groupNode = findNode;
        }

        // return the terminal group node
        return groupNode;
    }

    /**
     * Method to ensure the version string is truncated.
     *
     * @param version The Java string contain the version to correctly format
     */
    protected String getSimpleVersion2(String version) {
        // Drops the text after the last space: "6.5.1 b2" becomes "6.5.1", "6.5" is returned
        // unchanged, and a string whose only space is its first character is kept whole. Null and
        // empty both give "".
        String tmp = version;

        // do some pre-checking to ensure valid string, etc
        if (tmp == null) return "";

        if (tmp.length() == 0) return "";

        // return a copy of the string up to last seen space
        // character
        int spacePos = tmp.lastIndexOf(' ');

        // This space should be after the first char in the string
        // Therefore spacePos should be > 0
        if (spacePos > 0) tmp = tmp.substring(0, spacePos);

        return tmp;
    }

    /**
     * Creates the groups (the names and versions of groups). Hidden, service pack and
     * language pack products are skipped.
     */
    protected void initGroups() {
        ServerLog.println("LPSTB> initGroups");

        // Groups are keyed by the US display group, the same text findGroup builds its keys from,
        // so lookups there do not depend on the UI language.
        compGroupVersionHash = new Hashtable();

        if (localProducts != null) {
            for (int i = 0; i < localProducts.length; i++) {
                if (!rejectUpperNode(localProducts[i])) {
                    ServerLog.println(
                            "LPSTB> initGroups: add to local product "
                                    + localProducts[i]
                                    + ",the group "
                                    + ipp.getProductDisplayGroupUS(localProducts[i]));
                    addGroupVersion(localProducts[i],
                            ipp.getProductDisplayGroupUS(localProducts[i]));
                }
            }
        }

        if (remoteProducts != null) {
            for (int i = 0; i < remoteProducts.length; i++) {
                if (!rejectUpperNode(remoteProducts[i])) {
                    ServerLog.println(
                            "LPSTB> initGroups add to remote product "
                                    + remoteProducts[i]
                                    + ",the group "
                                    + ipp.getProductDisplayGroupUS(remoteProducts[i]));
                    addGroupVersion(remoteProducts[i],
                            ipp.getProductDisplayGroupUS(remoteProducts[i]));
                }
            }
        }
    }

    /**
     * Records the product's group version string under the given group key,
     * unless it is already present.
     */
    protected void addGroupVersion(String product, String groupKey) {
        // Each group key maps to a list of distinct version strings. Hashtable takes no null key,
        // so groupKey must not be null.
        Vector v = (Vector) compGroupVersionHash.get(groupKey);

        if (v == null) {
            v = new Vector();
        }

        String versionString = groupVersionString(product, groupKey, true);

        if (v.contains(versionString))
            return;

        v.add(versionString);

        // The put matters only for a new list; repeating it for an existing one changes nothing.
        compGroupVersionHash.put(groupKey, v);
    }

    // Check for Upper Node Filtering
    protected boolean rejectUpperNode(String product) {
        // Make sure we filter out any products contained by parent
        // comp hidden, services packs, langpacks
        if (ipp.productIsHiddenType(product)
                || ipp.productIsServicePackType(product)
                || ipp.productIsLanguagePackType(product)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calculates the version string for the group.
     */
    protected String groupVersionString(String product, String groupKey, boolean addVersion) {
        return tbutils.calculateGroupVersionString(product, groupKey, addVersion);
    }

    /**
     * Wrapper call to call simplifyVersionStrings(LPSelectTreeNode parentNode)
     */
    private void simplifyVersionStrings() {
        LPSelectTreeNode mainNode = null;
        LPSelectTreeNode rootNode = root;

        Enumeration e;

        e = rootNode.depthFirstEnumeration();

        while (e.hasMoreElements()) {
            mainNode = (LPSelectTreeNode) e.nextElement();

            // Only containers are processed, each handling its own direct non-container children,
            // so every leaf is visited once.
            if (!mainNode.isOnlyContainer())
                continue;

            simplifyVersionStrings(mainNode);
        }
    }

    /**
     * For each node, determines version strings that have to be shown because of component name
     * clashing.
     */
    private void simplifyVersionStrings(LPSelectTreeNode parentNode) {
        Enumeration e = parentNode.children();

        while (e.hasMoreElements()) {
            LPSelectTreeNode cNode = (LPSelectTreeNode) e.nextElement();

            if (cNode.isOnlyContainer())
                continue;

            // Calculate the vector of versions of other nodes with same
            // name
            Vector versionVector = simplifyVersionVector(parentNode, cNode);
            String[] versionStrings = null;

            // Only modify versions if there are name clashes
            if (versionVector != null && versionVector.size() > 1) {
                versionStrings = DistManUtils.vectorToArray(versionVector);
            }

            String versionString = tbutils.calculateComponentVersionString(
                    cNode.getCanonName(),
                    cNode.getVersionString(),
                    versionStrings);

            DebugLog.println("CSTB> versionString = " + versionString);
            // A null result is stored as an empty string so the node never holds null.
            if (versionString == null) {
                cNode.setSimpleVersionString("");
            } else {
                cNode.setSimpleVersionString(versionString);
            }

        }

    }

    /**
     * For each node, finds the version string of other nodes with the same name.
     */

    public Vector simplifyVersionVector(LPSelectTreeNode pNode, LPSelectTreeNode node) {
        Vector versionVector = new Vector();

        // Preconditions
        if (node == null) {
            // Returns an empty vector, never null, for a null node or one without a canon name.
            return versionVector;
        }
        if (node.getCanonName() == null) {
            return versionVector;
        }

        // Build a vector of nodes with the same name
        Enumeration e = pNode.children();
        while (e.hasMoreElements()) {
            LPSelectTreeNode cNode = (LPSelectTreeNode) e.nextElement();
            if (cNode.isOnlyContainer())
                continue;
            // Unsupported siblings do not count toward a name clash.
            if (cNode.isUnsupported())
                continue;
            String cNodeName = cNode.getCanonName();
            if (cNodeName == null)
                continue;
            // Siblings are compared by node name, not canon name. node itself passes this test, so
            // a size of two or more means at least one other sibling shares its name.
            if (!ipp.getNodeName(cNodeName).equals(ipp.getNodeName(node.getCanonName())))
                continue;

            // Get the non-simplified version string of the node.
            String versionString = cNode.getVersionString();
            if (versionString == null)
                continue;

            // Add the string to the vector and continue
            versionVector.add(versionString);
        }

        return versionVector;
    }

    /**
     * We give more sort priority to some values.
     */
    private double sortHint(String displayNameUS) {
        if (displayNameUS == null) {
            return 5;
        }
        if (displayNameUS.equalsIgnoreCase("Program Files")) {
            return 10;
        }
        if (displayNameUS.equalsIgnoreCase("Documentation")) {
            return 8;
        }
        if (displayNameUS.equalsIgnoreCase("Samples")) {
            return 7;
        }
        return 5;
    }
}
