package com.wm.distman.custominstall;

import com.softwareag.installer.utils.ProductUtil;
import com.wm.distman.helpers.FourPredicate;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.DMLog;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.props.Flags;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.tree.TreeNode;

/**
 * The ComponentSelectTreeBuilder class is responsible for scanning the list
 * of local and remote products and generating an internal tree and linking
 * model (dependency, exclusion, alternate, exclusive and sync links) which is
 * used for component selection.
 *
 * This model is separated from actual GUI code so that the exact same model can
 * be used in console and silent mode.
 */
public class ComponentSelectTreeBuilder {

    /**
     * Access to the installer environment this model is built for.
     */
    protected com.wm.distman.install.IInstallerAccess installerAccess;

    /**
     * The internal InstallerProductProps is used extensively here to process
     * products
     */
    protected com.wm.distman.install.InstallerProductProps ipp;

    /**
     * The tree model that we are building
     */
    protected ComponentSelectTreeModel model;

    /**
     * Utility class for platform unsupported status information.
     */
    protected ComponentSelectUnsupportedUtils csuu;

    /**
     * The root node of the tree we are building that eventually is stored in
     * the model
     */
    protected ComponentSelectTreeNode root;

    /**
     * Utility class which is used to work out group and component version
     * strings
     */
    protected TreeBuilderUtils tbutils;

    protected Hashtable compBMVersionHash;

    protected Hashtable compAddComponentVersionHash;

    protected Hashtable compGroupVersionHash;

    protected String[] localProducts, remoteProducts;

    protected Hashtable localHash;

    private Map remoteMap;

    protected Hashtable archivedComps;

    protected Hashtable spNoUpgradeComps;

    private Hashtable groupSortHintHash, groupSortHintLevelHash;

    private boolean programFilesInstall;

    private boolean isCreateDockerImage;
    private Set<String> overinstallLogSet;

    /**
     * True if any dependency of product, matched within allProd, carries the Docker runtime
     * dependents flag. A product with no matched dependencies is never included.
     */
    private static FourPredicate<InstallerProductProps, String[], String, Set<String>> isContainsProducts = (prod, allProd,
                                                                                                             product, productsWithDockerImageProductDependentsFlag) -> {
        String[] dependencies = prod.getTargetDependProducts(allProd, product);
        if (dependencies == null) {
            return false;
        }
        return Arrays.asList(dependencies).stream().anyMatch(d -> productsWithDockerImageProductDependentsFlag.contains(d));
    };

    /******************************************************************************
     * ComponentSelectTreeBuilder constructor
     *
     * Sets the installerAccess reference from the constructor parameter, sets
     * the programFilesInstall boolean, creates the
     * ComponentSelectUnsupportedUtils utility class and initializes the
     * product, group and archived component information.
     */
    public ComponentSelectTreeBuilder(IInstallerAccess installerAccess) {
        this.installerAccess = installerAccess;
        this.isCreateDockerImage = installerAccess.isDockerCreateImage();
        this.ipp = installerAccess.getInstallerProductProps();
        this.tbutils = new TreeBuilderUtils(installerAccess);
        programFilesInstall = ServerSideUtils.isProgramFilesInstall(installerAccess);
        // Program Files restrictions apply only in the installer.
        if (!installerAccess.isInstaller()) {
            programFilesInstall = false;
        }
        overinstallLogSet = new HashSet<>();

        ServerLog.println("CSTB> create csuu");
        csuu = new ComponentSelectUnsupportedUtils(installerAccess);
        ServerLog.println("CSTB> initProducts");
        // initProducts must run first. initGroups reads the product lists and remoteMap, and
        // generateNode reads localHash.
        initProducts();
        ServerLog.println("CSTB> initGroups");
        initGroups();
        ServerLog.println("CSTB> initArchivedComps");
        initArchivedComps();
    }

    protected void initProducts() {
        this.remoteProducts = this.ipp.getRemoteProducts();
        this.localProducts = this.ipp.getLocalProducts();
        this.localHash = new Hashtable();
        if (localProducts != null) {
            for (int i = 0; i < localProducts.length; ++i) {
                // Keyed by node name, so only one installed canonName is kept per node. When
                // several are installed, the last one listed wins.
                this.localHash.put(this.ipp.getNodeName(localProducts[i]), localProducts[i]);
            }
        }

        // Without this feature remoteMap stays null, and groups come from each product's own
        // properties.
        if (remoteProducts != null && installerAccess.isFeatureEnabled("getProductHash")) {
            remoteMap = ipp.getProductHash(false, true, false); // get us the
            // latest version
            // of every
            // remote
            // product
        }

    }

    protected void initGroups() {
        // Group Version String Hashtable
        this.compGroupVersionHash = new Hashtable();

        // Load group sort hint information
        groupSortHintHash = new Hashtable();
        groupSortHintLevelHash = new Hashtable();

        if (localProducts != null) {
            for (int i = 0; i < localProducts.length; ++i) {
                // cache group sort hint information
                addGroupSortHint(localProducts[i]);
                if (!rejectUpperNode(localProducts[i])) {
                    addGroupVersion(localProducts[i], getProductDisplayGroupUS(localProducts[i]));
                }
            }
        }
        if (remoteProducts != null) {
            for (int i = 0; i < remoteProducts.length; ++i) {
                // cache group sort hint information
                addGroupSortHint(remoteProducts[i]);
                if (!rejectUpperNode(remoteProducts[i])) {
                    addGroupVersion(remoteProducts[i], getProductDisplayGroupUS(remoteProducts[i]));
                }
            }
        }
    }

    // FRoM US-ENGLISH DISPLAY NAME TO VERSIONSTRING
    protected void addGroupVersion(String product, String groupKey) {
        Vector v = (Vector) this.compGroupVersionHash.get(groupKey);
        if (v == null) {
            v = new Vector();
        }

        String versionString = tbutils.calculateGroupVersionString(product, groupKey, true);
        // Each distinct version is recorded once per group. More than one distinct version makes
        // findGroup add versions to the top level.
        if (v.contains(versionString)) {
            return;
        }

        v.add(versionString);
        this.compGroupVersionHash.put(groupKey, v); // add group string and
        // version string
    }

    /**
     * Keep track of which components and products are already archived in this
     * installation and which cannot be upgraded by a service pack
     */
    protected void initArchivedComps() {
        ServerLog.println("CSTB> create new ArchiveHelper");
        ArchiveHelper aH = new ArchiveHelper(installerAccess);
        ServerLog.println("CSTB> call archivedComps");
        this.archivedComps = aH.archivedComps(); // components we have already
        // archived
        ServerLog.println("CSTB> call aH.servicePackNoUpgradeComps");
        this.spNoUpgradeComps = aH.servicePackNoUpgradeComps(); // components
        // which
        // cannot be
        // upgraded
    }

    /**
     * Generate a root node for this tree using the "webMethods Integration
     * Platform" displayed name properties key
     */
    public ComponentSelectTreeNode generateRootNode() {
        String rootText = DistManUtils
                .msg(installerAccess.getResourceBundle(), "ProductSelectWizardPanel.webMethodsIntegrationPlatform");

        root = generateNode(null, // canonName
                rootText, // displayText
                null, // versionString
                true); // enabled
        // The root is a pure container and never counts as a leaf.
        root.setOnlyContainer(true);

        return root;
    }

    /**
     * Generate a node with enabled parameter
     */
    public ComponentSelectTreeNode generateNode(String canonName, String displayText, String versionString,
                                                boolean enabled) {

        ComponentSelectTreeNode node = new ComponentSelectTreeNode(installerAccess, canonName, displayText,
                versionString);

        // For unsupported case(s), build in some rules
        boolean isLocal = false;
        if (canonName != null) {
            String localProduct = (String) localHash.get(ipp.getNodeName(canonName));
            // A product counts as local only if this exact canonName is installed. Installed
            // products are never marked unsupported for the platform.
            if (localProduct != null && localProduct.equals(canonName)) {
                isLocal = true;
            }
        }
        if (canonName != null && !csuu.isPlatformSupported(canonName) && !isLocal) {
            node.setUnsupported(true);

            node.setUnsupportedText(csuu.getPlatformNotSupportedMessage(canonName));

            // use a custom error label if so configured
            String customLabel = csuu.getPlatformNotSupportedLabel(canonName);
            if (customLabel != null) {
                node.setUnsupportedLabel(customLabel);
            }
        }

        // For partial configuration case, mark the node
        if (canonName != null && !node.isUnsupported() && isLocal
                && "true".equals(ipp.getProp(canonName, "sagPartialConfig"))) {
            node.setPartiallyConfigured(true);
        }

        if (enabled) {
            node.setEnabled(true);
        } else {
            node.setEnabled(false);
        }

        // Container nodes pass a null canonName here.
        node.setSortHint(ServerSideUtils.sortHint(canonName));

        return node;
    }

    /*******************************************************************
     * BUILD A TREE
     *******************************************************************/

    /**
     * Build the tree including local products
     */
    public ComponentSelectTreeModel buildTree() {
        return this.buildTree(false);
    }

    /**
     * createDefaultOffNodes marks nodes which are not selected by default.
     *
     * Leaf nodes are marked defaultOff if they are of type
     * DefaultUnselectionIfParentSelected or NoDirectSelection, and
     * noDirectSelect if they are of type NoDirectSelection (unless a different
     * version is already installed, an image is written or a silent install is
     * running). A container node gets the same marks if all leaf nodes
     * underneath it have them.
     *
     * Returns the counts of leaf nodes, defaultOff nodes and noDirectSelect
     * nodes visited.
     */
    public void createDefaultOffNodes() {
        createDefaultOffNodes(root);
    }

    public int[] createDefaultOffNodes(ComponentSelectTreeNode cNode) {
        if (cNode == null) {
            return new int[] { 0, 0, 0 };
        }

        String canonName = cNode.getCanonName();

        // A non-container counts as one leaf only when it has a canonName, is supported and is
        // enabled. Any other node returns zeros and does not affect its parent.
        if (!cNode.isOnlyContainer()) {
            int defaultOff = 0, noDirectSelect = 0;

            // The marks are reset first, so repeated calls never keep stale marks.
            cNode.setDefaultOff(false);
            cNode.setNoDirectSelect(false);
            if (canonName == null) {
                return new int[] { 0, 0, 0 };
            }
            if (cNode.isUnsupported()) {
                return new int[] { 0, 0, 0 };
            }
            if (!cNode.isEnabled()) {
                return new int[] { 0, 0, 0 };
            }

            // Check for DefaultUnselectionIfParentSelected
            if (ipp.productIsOfType(canonName, "DefaultUnselectionIfParentSelected")) {
                defaultOff = 1;
                ServerLog.println("CSTB> setDefaultOff for ", cNode.toString(),
                        " because DefaultUnselectionIfParentSelected is set");
                cNode.setDefaultOff(true);
            }
            boolean noDirect = true;

            // If we have a different local version or write an image, don't
            // mark as noDirectSelect
            String localProduct = (String) localHash.get(ipp.getNodeName(canonName));
            // An installed copy with a different canonName, or writing an image, stops the
            // noDirectSelect mark. The defaultOff mark can still be set.
            if (ServerSideUtils.isImageWriterBehavior(installerAccess)
                    || (localProduct != null && !canonName.equals(localProduct))) {
                ServerLog.println("CSTB> NoDirectSelection property ignored for ", cNode.toString(),
                        " because there is a version already ", " installed or we are writing out an image");
                noDirect = false;
            }

            if (ipp.productIsOfType(cNode.getCanonName(), "NoDirectSelection")) {
                // When writing out an image the node is not set defaultOff
                if (!ServerSideUtils.isImageWriterBehavior(installerAccess)) {
                    defaultOff = 1;
                    cNode.setDefaultOff(true);

                }
                ServerLog.println("CSTB> setDefaultOff for ", cNode.toString(),
                        " because NoDirectSelection is set");

                if (noDirect) {
                    // A silent install never gets noDirectSelect, so such components can still be
                    // selected from the install script.
                    if (installerAccess.isInstalling() && installerAccess.isSilentInstall()) {
                        ServerLog.println("CSTB> skip setNoDirectSelet for ", cNode.toString(),
                                " because silent install");
                    } else {
                        noDirectSelect = 1;
                        cNode.setNoDirectSelect(true);
                        ServerLog.println("CSTB> setNoDirectSelet for ", cNode.toString(),
                                " because NoDirectSelection is set");
                    }
                }
            }
            return new int[] { 1, defaultOff, noDirectSelect };
        } else {
            int leafNodes = 0, defaultOffNodes = 0, noDirectSelect = 0;
            Enumeration e = cNode.children();

            while (e.hasMoreElements()) {
                ComponentSelectTreeNode childNode = (ComponentSelectTreeNode) e.nextElement();

                int[] childInts = this.createDefaultOffNodes(childNode);
                leafNodes = leafNodes + childInts[0];
                defaultOffNodes = defaultOffNodes + childInts[1];
                noDirectSelect = noDirectSelect + childInts[2];
            }

            cNode.setDefaultOff(false);
            cNode.setNoDirectSelect(false);

            // A container with no counted leaves gets both marks, since 0 equals 0. For example, 3
            // leaves with 3 defaultOff and 2 noDirectSelect set only defaultOff.
            if (leafNodes == defaultOffNodes) {
                ServerLog.println("CSTB> setDefaultOff for ", cNode.toString(), " because of the ",
                        Integer.toString(leafNodes), " leaf nodes underneath all have defaultOff set");

                cNode.setDefaultOff(true);
            }

            if (leafNodes == noDirectSelect) {
                ServerLog.println("CSTB> setNoDirectSelect for ", cNode.toString(), " because of the ",
                        Integer.toString(leafNodes), " leaf nodes underneath all have NoDirectSelect set");

                cNode.setNoDirectSelect(true);
            }

            if (defaultOffNodes > 0 || noDirectSelect > 0) {
                ServerLog.println("CSTB> container node ", cNode.toString(), " leafNodes underneath: ",
                        Integer.toString(leafNodes), " defaultOffNodes: ", Integer.toString(defaultOffNodes),
                        " noDirectSelectNodes: ", Integer.toString(noDirectSelect));
            }
            return new int[] { leafNodes, defaultOffNodes, noDirectSelect };
        }
    }

    /**
     * adjustDisabledNodes marks every enabled leaf node or node with a
     * canonName together with all its ancestors, then disables all nodes which
     * have not been marked.
     */
    public void adjustDisabledNodes() {
        DebugLog.println("CSTB: start adjustDisabledNodes ()");

        // The model must already exist, so this can run only from buildTree.
        model.clearCBNodeMarks();
        Enumeration e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            // node might be a leaf or a node w/unsupported overlayed
            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
            // An enabled leaf, or any enabled node with a canonName, keeps its whole path from the
            // root enabled. Containers without such a descendant are disabled.
            if (cNode.isLeaf() || cNode.getCanonName() != null) {
                if (!cNode.isEnabled()) {
                    continue;
                }

                TreeNode[] path = cNode.getPath();
                for (int i = 0; i < path.length; ++i) {
                    ((ComponentSelectTreeNode) path[i]).setMark(true); // mark
                    // all
                    // ancestor
                    // nodes
                    // including
                    // this
                    // one
                }
            }
        }

        // disable all unmarked nodes
        Enumeration e1 = root.depthFirstEnumeration();
        while (e1.hasMoreElements()) {
            CBTreeNode cNode = (CBTreeNode) e1.nextElement();
            if (!cNode.isMark()) {
                cNode.setEnabled(false);
            }
        }
    }

    /**
     * Create exclusive links between supported components that have the same
     * node name but a different canonName.
     */
    public void createExclusiveLinks() {
        DebugLog.println("CSTB> start createExclusiveLinks ()");
        createExclusiveSyncLinks(true);
    }

    /**
     * Go through each exclusive link and see which component is the greatest.
     * A link is set greatest only if the version of its node is greater than
     * the versions of all fellow exclusive link nodes.
     */
    public void greatestExclusiveLinks() {
        DebugLog.println("CSTB> start greatestExclusiveLinks ()");

        Enumeration e = root.breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            ComponentSelectTreeNode comp = (ComponentSelectTreeNode) e.nextElement();
            String canonName = comp.getCanonName();

            if (comp.getLinks() == null) {
                continue;
            }

            // Given a link on this comp to another, now calculate greatest
            // status based on versions
            String compVersion = null;
            if (canonName != null) {
                compVersion = ipp.productVersionString(canonName, installerAccess.getEncryptionLevel());
            }

            Enumeration e2 = comp.getLinks().elements();
            while (e2.hasMoreElements()) {
                CBLink link = (CBLink) e2.nextElement();

                if (!comp.isExclusiveLink(link)) {
                    continue;
                }

                boolean greatestVersion = true;

                // calculate for all fellow exclusive links
                Vector v = ((CBExclusiveLink) link).fellowExclusiveLinks(false);

                // A lone exclusive link, with no fellows, is always the greatest.
                if (v == null || v.size() == 0) {
                    // no other exclusive components found, so set greatest
                    // value and continue
                    link.setGreatest(true);
                    continue;
                }

                boolean greatest = true;
                Enumeration e3 = v.elements();
                while (e3.hasMoreElements()) {
                    CBExclusiveLink otherLink = (CBExclusiveLink) e3.nextElement();

                    ComponentSelectTreeNode otherNode = (ComponentSelectTreeNode) otherLink.getMyNode();
                    String otherCanon = otherNode.getCanonName();
                    String otherVersion = null;
                    if (otherCanon != null) {
                        otherVersion = ipp.productVersionString(otherCanon, installerAccess.getEncryptionLevel());
                    }

                    // A tie also clears greatest, so two fellow nodes with equal versions both end
                    // up non-greatest. Only a strictly higher version than every fellow keeps it
                    // true.
                    if (DistManUtils.compareVersions(compVersion, otherVersion) <= 0) {
                        // something else might be greater, so we make this
                        // link's greatest state false
                        DebugLog.println("CSTB> " + compVersion + " < " + otherVersion);
                        greatest = false;
                    }
                }
                DebugLog.println("CSTB> Set excl link on " + link.getMyNode() + " to " + greatest);
                link.setGreatest(greatest);
            }
        }
    }

    /**
     * Create sync links between supported nodes with the same canonName
     */
    public void createSyncLinks() {
        DebugLog.println("CSTB: start createSyncLinks ()");
        createExclusiveSyncLinks(false);
    }

    /**
     * Chain exclusive links (keyed by node name) or sync links (keyed by
     * canonName) between nodes. Container nodes (canonName null) and
     * unsupported nodes are skipped since they shouldn't be linked. Nodes with
     * the same canonName never get an exclusive link.
     */
    public void createExclusiveSyncLinks(boolean exclusiveLinks) {
        // Holds, per key, the most recently visited node, which is the current tail of that key's
        // chain.
        Hashtable lastNodeHash = new Hashtable();

        Enumeration e = root.breadthFirstEnumeration();
        while (e.hasMoreElements()) {

            ComponentSelectTreeNode comp = (ComponentSelectTreeNode) e.nextElement();
            String canonName = comp.getCanonName();
            String key = canonName;

            if (exclusiveLinks) {
                key = ipp.getNodeName(canonName); // unversioned Nodename for
                // exclusive links
            }

            // Containers and unsupported nodes still pass through the key computation, but they
            // are never stored or linked.
            if (canonName == null || comp.isUnsupported()) {
                continue;
            }

            ComponentSelectTreeNode lastComp = (ComponentSelectTreeNode) lastNodeHash.get(key);
            DebugLog.println("CSTB> Store " + comp + " into hash");
            lastNodeHash.put(key, comp);

            if (lastComp == null) {
                continue;
            }

            // The hash already points at comp. The next node with this node name therefore chains
            // to comp, not to lastComp, and lastComp stays outside that chain.
            if (exclusiveLinks && lastComp.getCanonName().equals(canonName)) {
                DebugLog.println("CSTB> Do not create exclusive link on " + comp + " because it needs to be a sync link");
                continue;
            }

            // Index 0 is the link that puts lastComp into the chain. Its next node is set to comp
            // below, which gives a doubly linked chain in breadth-first order, for example
            // A<->B<->C.
            CBNextPrevLink lastLink = null;
            if (exclusiveLinks) {
                lastLink = lastComp.getExclusiveLink(0);
            } else {
                lastLink = lastComp.getSyncLink(0);
            }

            // Only the head of a chain gets a link with no previous node. It is created lazily,
            // when the second node with the same key turns up.
            if (lastLink == null) {
                // first link for this key, attach to lastComp
                if (exclusiveLinks) {
                    lastLink = new CBExclusiveLink(lastComp, null, null);
                    lastComp.addExclusiveLink((CBExclusiveLink) lastLink); // attach
                    // to
                    // last
                } else {
                    lastLink = new CBSyncLink(lastComp, null, null);
                    lastComp.addSyncLink((CBSyncLink) lastLink); // attach to last
                }
            }

            CBNextPrevLink link = null;
            if (exclusiveLinks) {
                link = new CBExclusiveLink(comp, lastComp, null); // attach
                // last,
                // next is
                // always
                // unknown
                comp.addExclusiveLink((CBExclusiveLink) link);
            } else {
                link = new CBSyncLink(comp, lastComp, null); // attach last,
                // next is always
                // unknown
                comp.addSyncLink((CBSyncLink) link);
            }

            lastLink.setNextNode(comp);
        }
    }

    /**
     * Create dependency, exclusion and alternate links between nodes.
     *
     * We are using regexp strings which sometimes match multiple nodes in a
     * requires string. If so, we consider this an OR, so the matched links
     * share a groupNo.
     */
    public void createDependencyLinks() {
        boolean optional = false;

        // Start by creating a canonHash of canonNames and node mappings
        Hashtable canonHash = new Hashtable();
        Enumeration e = root.depthFirstEnumeration();

        while (e.hasMoreElements()) {
            ComponentSelectTreeNode comp = (ComponentSelectTreeNode) e.nextElement();
            String canonName = comp.getCanonName();

            if (canonName == null || comp.isUnsupported()) {
                continue;
            }
            // If the same canonName appears more than once, the node visited last in depth-first
            // order is kept.
            canonHash.put(canonName, comp);
        }

        // Then, walk through tree creating links on the matching canonNames
        Enumeration e1 = root.depthFirstEnumeration();

        while (e1.hasMoreElements()) {
            ComponentSelectTreeNode comp = (ComponentSelectTreeNode) e1.nextElement();
            String canonName = comp.getCanonName();

            if (canonName == null || comp.isUnsupported()) {
                continue;
            }

            createDependencyLinks(comp, canonName, canonHash, "requiresRegexp", "requiresVersionRegexp");
            createExclusionLinks(comp, canonName, canonHash);

            createAlternateLinks(comp, canonName, canonHash);

            // optionalRegexp links only for interactive installs
            if (installerAccess.isInstaller() && installerAccess.isInteractiveInstall()) {
                createDependencyLinks(comp, canonName, canonHash, "optionalRegexp", "optionalVersionRegexp");
            }
        }
    }

    /**
     * create all "downside" dependency links from this node to each dependency
     * product referenced in the property.
     */
    protected void createDependencyLinks(ComponentSelectTreeNode comp, String canonName, Hashtable canonHash,
            String propName, String propVersionName) {
        String prop = ipp.getProp(canonName, propName);

        // A non-null result replaces the property value.
        String newProp = ServerSideUtils.oldDependencyStyle(installerAccess, canonName);
        if (newProp != null) {
            prop = newProp;
        }

        if (prop == null) {
            return;
        }

        DebugLog.println("CSTB> " + propName + " = " + prop);

        String[] dependencies = DistManUtils.scalarToArray(prop);
        if (dependencies == null) {
            return;
        }

        // For the installer, a dependency that is already satisfied by a
        // local product gets no link. For each other dependency, create a
        // link to the matching node(s).
        for (int i = 0; i < dependencies.length; ++i) {

            // In the installer, a dependency index already satisfied by a local product gets no
            // link.
            if (installerAccess.isInstaller()
                    && dependencySatisfiedLocally(canonName, dependencies[i], propName, propVersionName, i)) {
                continue;
            }
            createDependencyLinks(comp, propName, propVersionName, canonHash, dependencies, i);
        }

    }

    /**
     * Given the dependency at dependIndex of node, find the matching remote
     * products, resolve them to tree nodes and create the links between node
     * and those nodes.
     */
    public void createDependencyLinks(ComponentSelectTreeNode node, String propName, String propVersionName,
            Hashtable canonHash, String[] dependencies, int dependIndex) {

        DebugLog.println("CSTB> createDependencyLinks for " + node + " dependency is: " + dependencies[dependIndex]);

        String[] targetProducts = null;
        String product = node.getCanonName();

        // The dependProductIndex feature decides whether the matching runs in
        // InstallerProductProps or in the local copy of getTargetDependProducts.
        if (installerAccess.isFeatureEnabled("dependProductIndex")) {
            targetProducts = ipp.getTargetDependProducts(remoteProducts, product, propName, propVersionName,
                    dependIndex);
        } else {
            targetProducts = getTargetDependProducts(remoteProducts, product, propName, propVersionName, dependIndex);
        }

        if (targetProducts == null) {
            DebugLog.println("CSTB> nothing matches!");
            return;
        }

        // Resolve each matched canonName to a ComponentSelectTreeNode and
        // store all nodes in a vector
        Vector targetVector = new Vector();
        for (int i = 0; i < targetProducts.length; ++i) {
            // Matches without a node in the tree, such as unsupported or hidden products, are
            // dropped.
            ComponentSelectTreeNode targetNode = (ComponentSelectTreeNode) canonHash.get(targetProducts[i]);
            if (targetNode != null) {
                targetVector.add(targetNode);
            }
        }
        if (targetVector.size() == 0) {
            return;
        }

        DebugLog.println(
                "CSTB> Creating dep links between node " + node + " and other nodes (" + targetVector.size() + "):");
        int dbIndex = 0;
        Enumeration e = targetVector.elements();
        while (e.hasMoreElements()) {
            DebugLog.println("CSTB> " + dbIndex + ": " + e.nextElement());
            dbIndex++;
        }
        // requiresRegexp creates forward and reverse links, alternateRegexp creates reverse links
        // only, and optionalRegexp creates forward links only.
        if (propName.equals("requiresRegexp")) {
            createDependencyLinks(node, targetVector, false, true, true);
        } else if (propName.equals("alternateRegexp")) {
            createDependencyLinks(node, targetVector, false, false, true);
        } else {
            createDependencyLinks(node, targetVector, false, true, false);
        }

    }

    protected void createDependencyLinks(ComponentSelectTreeNode node, Vector targetVector,
            boolean checkIfNodeArchived, boolean checkLink, boolean uncheckLink) {
        // Several targets for one dependency form an OR and share a new groupNo. A single target
        // keeps -1.
        int groupNo = -1;
        if (targetVector.size() > 1) {
            groupNo = (new CBDependencyLink()).nextGroupNo();
        }

        CBDependencyLink l1 = null, l2 = null, l3 = null;
        Enumeration e = targetVector.elements();
        while (e.hasMoreElements()) {
            ComponentSelectTreeNode targetNode = (ComponentSelectTreeNode) e.nextElement();

            // When installing, skip targets that are already installed locally
            if (installerAccess.isInstaller()
                    && targetNode.getCanonName().equals(localHash.get(ipp.getNodeName(targetNode.getCanonName())))) {
                continue;
            }

            // Only links that are both checking and unchecking can become a sync link. This
            // happens only when createPossibleSyncLink accepts the pair.
            if (checkLink && uncheckLink && createPossibleSyncLink(node, targetNode, checkIfNodeArchived)) {
                continue;
            }

            l1 = new CBDependencyLink(node, // my node
                    installerAccess.isInstaller(), // enabled
                    groupNo, // groupNo
                    targetNode); // target node

            if (checkLink) {
                node.addDependencyLink(l1);
            }

            // reverse link stored on the target node

            if (uncheckLink) {
                DebugLog.println("CSTB> add unchecklink");
                // The reverse link is enabled only outside the installer, the opposite of the
                // forward link. In the installer, numUncheckLinks counts these reverse links.
                l2 = new CBDependencyLink(targetNode, !installerAccess.isInstaller(), groupNo, node);

                if (installerAccess.isInstaller()) {
                    node.setNumUncheckLinks(node.getNumUncheckLinks() + 1);
                    DebugLog.println("CSTB> node " + node + " now has " + node.getNumUncheckLinks() + " uncheckLinks ");
                }

                targetNode.addDependencyLink(l2);
            }
        }

        if (l1 != null) {
            l1.sortVectorHashVector(new ComponentSelectDependencyLinkComparator(installerAccess));
        }
        if (l2 != null) {
            l2.sortVectorHashVector(new ComponentSelectDependencyLinkComparator(installerAccess));
        }
        if (l3 != null) {
            l3.sortVectorHashVector(new ComponentSelectDependencyLinkComparator(installerAccess));
        }

    }

    protected void createExclusionLinks(ComponentSelectTreeNode comp, String canonName, Hashtable canonHash) {
        String propName = "excludesRegexp";
        String propVersionName = "excludesVersionRegexp";
        String prop = ipp.getProp(canonName, propName);

        String[] excludes = DistManUtils.scalarToArray(prop);
        if (excludes == null) {
            return;
        }

        //
        // Check local targets (ie. they're already installed)
        //
        // Local products without a node in the tree are skipped.
        //
        String[] localTargetProducts = ipp.getTargetDependProducts(localProducts, canonName, propName,
                propVersionName, -1);
        if (localTargetProducts != null) {
            for (int i = 0; i < localTargetProducts.length; ++i) {
                ComponentSelectTreeNode targetNode = (ComponentSelectTreeNode) canonHash
                        .get(localTargetProducts[i]);
                if (targetNode == null) {
                    continue;
                }
                CBExclusionLink link = new CBExclusionLink(comp, // my node
                        comp.getCanonName(), // my canon name
                        true, -1, // renderLink, groupNo
                        targetNode, targetNode.getCanonName());
                comp.addExclusionLink(link);
            }
        }

        //
        // Check remote targets, also linking the dependencies of this
        // component to them. Remote products without a node in the tree are
        // skipped.
        //
        String[] remoteTargetProducts = ipp.getTargetDependProducts(remoteProducts, canonName, propName,
                propVersionName, -1);
        if (remoteTargetProducts != null) {
            for (int i = 0; i < remoteTargetProducts.length; ++i) {
                ComponentSelectTreeNode targetNode = (ComponentSelectTreeNode)
                        canonHash.get(remoteTargetProducts[i]);
                if (targetNode != null) {
                    CBExclusionLink link = new CBExclusionLink(comp, // my node
                            comp.getCanonName(),  // my canon name
                            true, -1, // renderLink, groupNo
                            targetNode, // target node
                            targetNode.getCanonName()); // target node canon name
                    comp.addExclusionLink(link);
                    // Each remote target is also excluded from every transitive dependency of this
                    // component that has a node in the tree.
                    Set<String> deps = collectDeps(canonName, null);

                    for (String dep : deps) {
                        ComponentSelectTreeNode myNode = (ComponentSelectTreeNode) canonHash.get(dep);

                        if (myNode == null) {
                            continue;
                        }
                        targetNode = (ComponentSelectTreeNode) canonHash.get(remoteTargetProducts[i]);
                        CBExclusionLink link2 = new CBExclusionLink(myNode, // my node
                                myNode.getCanonName(),  // my canon name
                                true, -1, // renderLink, groupNo
                                targetNode, // target node
                                targetNode.getCanonName()); // target node canon name
                        myNode.addExclusionLink(link2);
                    }

                }
            }
        }
    }

    protected void createAlternateLinks(ComponentSelectTreeNode comp, String canonName, Hashtable canonHash) {

        String propName = "alternateRegexp";
        String propVersionName = "alternateVersionRegexp";
        String prop = ipp.getProp(canonName, propName);

        String[] alternates = DistManUtils.scalarToArray(prop);
        if (alternates == null) {
            return;
        }

        //
        // If an alternate is already installed locally, no links are needed
        //
        String[] localTargetProducts = ipp.getTargetDependProducts(localProducts, canonName, propName,
                propVersionName, -1);
        // Any locally installed alternate means no alternate links and no dependency links are
        // created.
        if (localTargetProducts != null) {
            return;
        }

        //
        // Check remote targets
        //
        String[] remoteTargetProducts = ipp.getTargetDependProducts(remoteProducts, canonName, propName,
                propVersionName, -1);
        if (remoteTargetProducts != null) {
            for (int i = 0; i < remoteTargetProducts.length; ++i) {
                CBAlternateLink link = new CBAlternateLink(comp, // my node
                        true, -1, // renderLink, groupNo
                        (ComponentSelectTreeNode) canonHash.get(remoteTargetProducts[i])); // target
                // node
                comp.addAlternateLink(link);

            }
        }

        // If we don't have a local alternate, create the dependency links
        // as well.
        createDependencyLinks(comp, canonName, canonHash, propName, propVersionName);
    }

    /**
     * If node is checked for archiving, is not a service pack that cannot
     * upgrade and targetNode is not archived, append targetNode to the sync
     * link chain of node. Returns true if a sync link was created.
     */
    protected boolean createPossibleSyncLink(ComponentSelectTreeNode node, ComponentSelectTreeNode targetNode,
            boolean checkIfNodeArchived) {
        DebugLog.println("CSTB> createPossibleSyncLink (" + checkIfNodeArchived + ")");

        // Only attachMiddleNode passes true, and only outside the installer.
        if (!checkIfNodeArchived) {
            return false;
        }
        // A service pack that cannot be upgraded never gets a sync link.
        if (spNoUpgradeComps.get(node.getCanonName()) != null) {
            return false;
        }
        DebugLog.println("CSTB> is a service pack ...");
        DebugLog.println("CSTB> Check to see if " + targetNode + " is archived");
        // An archived target is looked up by node name and gets a normal dependency link instead.
        if (archivedComps.get(ipp.getNodeName(targetNode.getCanonName())) != null) {
            return false;
        }

        // Now, just append the fellow node to the previous and create sync
        // chain.
        DebugLog.println("CSTB " + node + " is not archived, create a synclink with the targetNode(s)");
        CBTreeNode next = null, prev = null;

        CBSyncLink nodeLink = node.getSyncLink(0);
        Vector fellowVector = null;
        if (nodeLink != null) {
            fellowVector = nodeLink.fellowSyncLinks(false);
        }

        CBSyncLink l1 = null, l2 = null;

        // The first sync link pairs node and target as a two-node chain, with node as the head.
        if (nodeLink == null) {
            DebugLog.println("CSTB> First synclink, prev: " + null + " next: " + (targetNode));
            l1 = new CBSyncLink(node, // my node
                    null, // prevNode
                    targetNode); // nextNode
            node.addSyncLink(l1);

            DebugLog.println("CSTB> First synclink, prev: " + (node) + " next: " + null);
            l2 = new CBSyncLink(targetNode, // my node
                    node, // prevNode
                    null); // nextNode
            targetNode.addSyncLink(l2);
        } else {
            // fellowVector must be non-empty here, since Vector.lastElement throws on an empty
            // vector. The target is appended after its last element.
            l1 = (CBSyncLink) fellowVector.lastElement(); // get last link

            DebugLog.println("CSTB> NOT First synclink, last node in list is: " + l1.getMyNode());

            l2 = new CBSyncLink(targetNode, // my node
                    l1.getMyNode(), // prevNode
                    null); // nextNode
            targetNode.addSyncLink(l2);
            l1.setNextNode(targetNode);

            DebugLog.println("CSTB> N1, prev: " + l1.getPrevNode() + " next: " + l1.getNextNode());
            DebugLog.println("CSTB> N2, prev: " + l2.getPrevNode() + " next: " + l2.getNextNode());
        }
        return true;

    }

    /**
     * Generating all nodes for the tree (upper nodes: products, middle nodes:
     * service packs, lower nodes)
     */
    public void generateNodes() {
        generateNodes(false);
    }

    /**
     * Generating all nodes for the tree (upper nodes: products, middle nodes:
     * service packs, lower nodes)
     */
    public void generateNodes(boolean skipLocal) {
        DebugLog.println("CSTB> start generateNodes ()");
        // Upper nodes must be generated first, because the middle-node pass searches the tree for
        // the product nodes that a service pack attaches to.
        generateUpperNodes(skipLocal); // products (local and remote)
        generateMiddleNodes(); // service packs
        generateLowerNodes();
    }

    // Is this node a hidden, service pack, language pack or documentation
    // node we don't want to show up as an upper node
    protected boolean rejectUpperNode(String product) {
        // Hidden, service pack, language pack and documentation products never become upper nodes.
        // The same test decides which products add group versions in initGroups.
        if (ipp.productIsHiddenType(product) || ipp.productIsServicePackType(product)
                || ipp.productIsLanguagePackType(product) || isDocType(product)) {
            return true;
        } else {
            return false;
        }
    }

    // Reject hidden nodes and anything that is not a displayable service pack
    protected boolean rejectMiddleNode(String product) {
        if (ipp.productIsHiddenType(product) || !ipp.productIsServicePackType(product)) {
            return true;
        }

        // Check that its dependencies are available
        String prop = ipp.getProp(product, "requiresRegexp");
        if (prop != null) {
            String[] dependProducts1 = ipp.getTargetDependProducts(localProducts, product);
            String[] dependProducts2 = ipp.getTargetDependProducts(remoteProducts, product);
            DebugLog.println("CSTM> Checking dependencies .. local? " + Arrays.toString(dependProducts1) + " remote? "
                    + Arrays.toString(dependProducts2));
            // A service pack that has requiresRegexp is shown only if at least one dependency
            // matches locally or remotely.
            if (dependProducts1 == null && dependProducts2 == null) {
                DebugLog.println("CSTM> Not showing service pack " + product
                        + " because it requires other components and they aren't available");

                return true;
            }
        }

        // Add a servicePack node only if no greater one is installed
        if (isGreaterServicePackInstalled(product)) {
            return true;
        }

        return false;
    }

    /**
     * Creates nodes from products and adds them to their group nodes.
     * The nodeHash parameter is a Hashtable that will be populated with
     * products that have a node attached.
     */
    protected void attachUpperNodes(Hashtable nodeHash, boolean local) {
        DebugLog.println("CSTB> AttachUpperNodes, local?" + local);
        String[] products = null;

        if (local) {
            products = localProducts;
        } else {
            products = remoteProducts;
        }

        if (products == null) {
            return;
        }

        Set<String> filteredProducts = new HashSet<>();
        Set<String> productsWithDockerImageFlag = new HashSet<>();
        // For Docker image creation, only a closed set of products is offered. It contains the
        // always-selected, Docker runtime and Docker runtime dependents products, the transitive
        // dependencies of the runtime products, and every product that depends on a
        // dependents-flagged product, together with its transitive dependencies.
        if (isCreateDockerImage) {
            Set<String> allProducts = new HashSet<>(Arrays.asList(products));
            String[] allProductArray = Arrays.copyOf(products, products.length);
            Set<String> productsWithAlwaysSelectedFlag = getProductsByFlag(allProducts, Flags.ALWAYSSELECTEDTYPE_FLAG.getName());
            productsWithDockerImageFlag = getProductsByFlag(allProducts, Flags.DOCKERRUNTIME_FLAG.getName());
            Set<String> productsWithDockerImageProductDependentsFlag = getProductsByFlag(allProducts, Flags.DOCKERRUNTIMEDEPENDENTS_FLAG.getName());
            filteredProducts.addAll(productsWithAlwaysSelectedFlag);
            filteredProducts.addAll(productsWithDockerImageFlag);
            filteredProducts.addAll(productsWithDockerImageProductDependentsFlag);
            Set<String> visitedProducts = new HashSet<>();
            filteredProducts.addAll(getTransitiveDependenciesForProducts(productsWithDockerImageFlag, visitedProducts, allProductArray));
            Set<String> allDependentsOfDockerImageProductDependentsProducts = allProducts.stream()
                                                                                         .filter(p -> isContainsProducts.test(ipp, allProductArray, p,
                                                                                                                              productsWithDockerImageProductDependentsFlag))
                                                                                         .collect(Collectors.toSet());
            filteredProducts.addAll(allDependentsOfDockerImageProductDependentsProducts);
            filteredProducts.addAll(getTransitiveDependenciesForProducts(allDependentsOfDockerImageProductDependentsProducts, visitedProducts, allProductArray));
            DebugLog.debug("CSTB>> All filtered products for Docker image creation: " + Arrays.toString(filteredProducts.toArray()));
        }

        // A silent install that is not driven by a script must list only eligible products. The
        // InstallProducts property is split on commas, and any listed component missing from the
        // filtered set registers an error and ends the process with exit code 1. The check runs on
        // each call with that call's product list.
        if (isCreateDockerImage && installerAccess.isSilentInstall() && !installerAccess.isScriptInstall()) {
            final String productsToInstallProp = (String) installerAccess.getSilentInstallManager().getSilentProperties().get("InstallProducts");
            final Set<String> productsToInstall = new HashSet<>(Arrays.asList(productsToInstallProp.split(",")));
            final Set<String> notEligibleProducts = getProductsFromScriptWhichAreNotEligibleForInstall(ProductUtil.convertCollectionWithCannonicalIdsToComponentNames(filteredProducts),
                                                                                                       ProductUtil.convertCanonicalIdToMapWithComponentNameAndCanonicalId(productsToInstall));
            if (!notEligibleProducts.isEmpty()) {
                final String errorMsg =
                        "The following products which are available in the install script are not docker containerized:" +
                        System.lineSeparator() +
                        notEligibleProducts.stream().map(p -> ipp.getProductDisplayName(p) + " (" + p + ")").collect(Collectors.joining(
                                ", ")) +
                        System.lineSeparator() +
                        "Please, create an install script with -dockerCreateImage argument in order to have a proper set of products.";
                installerAccess.registerError(new InstallerError("Installer", 0, errorMsg));
                Cleanup.exit(1);
            }

        }

        for (int i = 0; i < products.length; ++i) {
            String currentProduct = products[i];

            // Under Docker image creation, a product outside the filtered set gets no node at all.
            if (rejectUpperNode(currentProduct) || isCreateDockerImage && !filteredProducts.contains(currentProduct)) {
                continue;
            }

            // Local products are attached first, so a remote product with the same canonName as an
            // installed one is skipped here.
            if (nodeHash.get(products[i]) != null) {
                continue;
            }

            nodeHash.put(products[i], products[i]);

            DebugLog.println("CSTB> Product " + products[i] + " is not a hidden type");

            String displayName = ipp.getProductDisplayName(products[i]);

            if (isCreateDockerImage && productsWithDockerImageFlag.contains(currentProduct)) {
                ipp.addDockerRuntimeProduct(currentProduct);
            }

            ComponentSelectTreeNode group = this.findGroup(products[i]);

            if (group == null) {
                DebugLog.println("CSTB> MAJOR ERROR: cannot find group for " + products[i]);
                continue;
            }

            String productVersion = ServerSideUtils.overrideVersionString(products[i]);
            String descriptText = ipp.getProductDisplayDescript(products[i]);

            // An upgrade is any version difference from an installed copy of the same node, unless
            // the product is an always-overinstall type. A downgrade is a lower remote version.
            // Both make the node unsupported and disabled.
            boolean isDowngrade = false;
            boolean isUpgrade = false;
            if (!local) {
                isUpgrade = isOverinstall(products[i], productVersion, false, true);
            }

            if (!local) {
                isDowngrade = isOverinstall(products[i], productVersion, true, false);
            }

            ComponentSelectTreeNode newNode = generateNode(products[i], // canonName
                    displayName, // displayText
                    productVersion, // versionString
                    !isDowngrade && !isUpgrade && (!local || !installerAccess.isInstaller())); // enabled

            // A downgrade also counts as a difference, so both flags can be true. The downgrade
            // text takes precedence.
            if (isDowngrade) {
                ServerLog.println("CSTB> set unsupported (downgrade) for ", newNode.toString());

                newNode.setUnsupported(true);
                newNode.setUnsupportedText(DistManUtils.msg(installerAccess.getResourceBundle(),
                        "ComponentSelectTreeBuilder.noDowngradeText"));
                newNode.setUnsupportedLabel(DistManUtils.msg(installerAccess.getResourceBundle(),
                        "ComponentSelectTreeBuilder.noDowngradeLabel"));
            } else if (isUpgrade) {
                ServerLog.println("CSTB> set unsupported (unsupported upgrade) for ",
                        newNode.toString());

                newNode.setUnsupported(true);
                newNode.setUnsupportedText(DistManUtils.msg(installerAccess.getResourceBundle(),
                        "ComponentSelectTreeBuilder.noUpgradeText"));
                newNode.setUnsupportedLabel(DistManUtils.msg(installerAccess.getResourceBundle(),
                        "ComponentSelectTreeBuilder.noUpgradeLabel"));
            } else if (newNode.isPartiallyConfigured()) {
                // Only override the description if it's not unsupported
                String text = DistManUtils.msg(installerAccess.getResourceBundle(),
                        "ComponentSelectTreeBuilder.partiallyConfiguredDescriptionText",
                        ipp.getPrettyName(products[i]));
                newNode.setDescriptionText(text);
            } else {
                newNode.setDescriptionText(descriptText);
            }

            // If ProgramFiles Install is turned on, mark as unsupported all
            // components which are not allowed under Program Files
            if (programFilesInstall) {
                String allowSwitch = installerAccess.getCommandLineSwitch("allowProgramFiles");
                // A product is allowed under Program Files if any of these holds: the switch is
                // exactly "true", the node name is "license", it is of ProgramFilesType and every
                // transitive dependency is too, or it is a JDK, uninstall or always-selected type.
                if ((allowSwitch != null && "true".equals(allowSwitch))
                        || ("license".equals(ipp.getNodeName(products[i]))
                        || (ipp.productIsOfType(products[i], "ProgramFilesType")
                        && allDepsSupportProgramFilesInstall(products[i]))
                        || ipp.productIsOfType(products[i], "JDKType")
                        || ipp.productIsOfType(products[i], "UninstallType")
                        || ipp.productIsOfType(products[i], Flags.ALWAYSSELECTEDTYPE_FLAG.getName()))) {
                    ServerLog.println("CSTB> allow ", products[i], " to be installed under Program Files");
                } else {
                    ServerLog.println("CSTB> prevent ", products[i],
                            " to be installed under Program Files");

                    newNode.setUnsupported(true);
                    newNode.setUnsupportedText(DistManUtils.msg(installerAccess.getResourceBundle(),
                            "ComponentSelectTreeBuilder.noProgramFilesText"));
                    newNode.setUnsupportedLabel(DistManUtils.msg(installerAccess.getResourceBundle(),
                            "ComponentSelectTreeBuilder.noProgramFilesLabel"));
                }
            }

            //
            // Add the "normal" newNode to the group
            //
            group.add(newNode);

            // This must run after the node is added to its group, since it walks up the parents.
            this.setGroupDescriptions(newNode);
        }
    }

    private Set<String> getTransitiveDependenciesForProducts(Set<String> products, Set<String> visitedProducts,
                                                             String[] allProducts) {
        Set<String> transitiveDependencies = new HashSet<>();
        for (final String p : products) {
            ipp.getTransitiveDependencies(allProducts, p, visitedProducts, transitiveDependencies);
        }
        return transitiveDependencies;
    }

    private Set<String> getProductsFromScriptWhichAreNotEligibleForInstall(final Set<String> allAvailableSagProductCodes,
                                                                           final Map<String, String> productsToInstall) {
        return productsToInstall.entrySet().stream()
                                .filter(p -> !allAvailableSagProductCodes.contains(p.getKey()))
                                .map(Map.Entry::getValue)
                                .collect(Collectors.toSet());
    }


    private Set<String> getProductsByFlag(Set<String> allProducts, String flag) {
        return allProducts.stream().filter(p -> ipp.productIsOfType(p, flag)).collect(Collectors.toSet());
    }

    /**
     * A product with no dependencies passes.
     */
    private boolean allDepsSupportProgramFilesInstall(String product) {
        Set<String> deps = collectDeps(product, null);

        for (String dep : deps) {
            if (!ipp.productIsOfType(dep, "ProgramFilesType")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects the transitive dependencies matched against the current remote products. The shared
     * set stops repeat visits and cycles, so a product can end up in its own set if a cycle leads
     * back to it.
     */
    private Set<String> collectDeps(String product, Set<String> deps) {
        if (deps == null) {
            deps = new HashSet<>();
        }

        String[] targetDeps = ipp.getTargetDependProducts(ipp.getRemoteProducts(), product);
        if (targetDeps == null) {
            return deps;
        }

        for (int i = 0; i < targetDeps.length; i++) {
            if (!deps.contains(targetDeps[i])) {
                deps.add(targetDeps[i]);
                // The recursive call returns the same set it was given, so this addAll adds
                // nothing new.
                deps.addAll(collectDeps(targetDeps[i], deps));
            }
        }

        return deps;
    }

    /*
     * Compare the version of a remote product against a different local
     * version of the same node: 1 if the remote one is greater, -1 if it is
     * lower, 0 otherwise.
     */
    private int checkOverinstall(String product, final String version, final int numDigits) {

        if (localProducts == null) {
            return 0;
        }

        int localSize = localProducts.length;
        final String ppName = ipp.getNodeName(product);
        // Only installed products with the same node name (case-insensitive) but a different
        // canonName are compared. The first one whose version differs within numDigits parts
        // decides the result.
        for (int i = 0; i < localSize; ++i) {
            final String lppName = ipp.getNodeName(localProducts[i]);
            if (ppName.equalsIgnoreCase(lppName) && !localProducts[i].equals(product)) {
                ServerLog.println("CSTB> checkOverinstall: check remote product ", product,
                        " vs. local product ", localProducts[i]);

                final String lVersion = ServerSideUtils.overrideVersionString(localProducts[i]);
                final String[] lVers = DistManUtils.extractVersionStrings(lVersion);
                final String[] pVers = DistManUtils.extractVersionStrings(version);
                ServerLog.println("CSTB> checkOverinstall: check version ", version, " vs. local version ",
                        lVersion);

                // Both version arrays must hold at least numDigits numeric parts, or parseInt or
                // the array access throws. For example, local parts 10,5,0,0,3 against remote
                // 10,5,0,0,7 differ at index 4, so the method returns 1.
                for (int j = 0; j < numDigits; ++j) {
                    final int tmpLocalVersion = Integer.parseInt(lVers[j]);
                    final int tmpRemoteVersion = Integer.parseInt(pVers[j]);
                    // The problem is logged for a lower local version only when the product is not
                    // an always-overinstall type, but for a higher local version in every case.
                    // overinstallLogSet keeps each node name to a single log entry.
                    if ((tmpLocalVersion < tmpRemoteVersion && !isAlwaysOverinstallType(product))
                            || tmpLocalVersion > tmpRemoteVersion) {
                        String name = ipp.getNodeName(product);
                        if (!overinstallLogSet.contains(name)) {
                            // log each node name only once
                            DMLog.info(new String[] {"product ", ipp.getPrettyName(product),
                                    " (", product, ") ", "version ", version,
                                    " may not be installed on top of", " existing product ",
                                    localProducts[i], " version ", lVersion });

                            ServerSideUtils.overInstallProblemLog(installerAccess, product,
                                    tmpLocalVersion < tmpRemoteVersion);
                        }

                        overinstallLogSet.add(name);
                    }

                    if (tmpLocalVersion < tmpRemoteVersion) {
                        ServerLog.println("CSTB> return 1");

                        return 1;
                    }

                    if (tmpLocalVersion > tmpRemoteVersion) {
                        ServerLog.println("CSTB> return -1");

                        return -1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * With checkDowngrade set, the result is true only for a lower remote version. With
     * checkOverinstall set, any difference counts, except for always-overinstall types. The type
     * messages below are for logging only.
     */
    private boolean isOverinstall(String product, String version, boolean checkDowngrade, boolean checkOverinstall) {
        if (checkDowngrade) {
            int numDigits = 5;

            if (checkOverinstall(product, version, numDigits) == -1) {
                return true;
            }

            return false;
        } else if (checkOverinstall) {
            int numDigits = 5;
            if (isAlwaysOverinstallType(product)) {
                if (ipp.productIsOfType(product, "OverinstallType")) {
                    ServerLog.println("CSTB> product ", product,
                            " is OverinstallType");
                }

                if (ipp.productIsOfType(product, "JDKType")) {
                    ServerLog.println("CSTB> product ", product, " is JDKType");
                }

                if (ipp.productIsOfType(product, "HiddenType")) {
                    ServerLog.println("CSTB> product ", product,
                            " is HiddenType");
                }

                if (ipp.productIsOfType(product, Flags.ALWAYSSELECTEDTYPE_FLAG.getName())) {
                    ServerLog.println("CSTB> product ", product,
                            " is AlwaysSelectedTyper");
                }

                return false;
            }

            if (checkOverinstall(product, version, numDigits) != 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    protected void generateUpperNodes() {
        generateUpperNodes(false);
    }

    /**
     * Generating all upper nodes of tree (products)
     */
    protected void generateUpperNodes(boolean skipLocal) {
        Hashtable nodeHash = new Hashtable();

        // Local products are attached first, so nodeHash prefers an installed canonName over the
        // same remote one.
        if (!skipLocal) {
            attachUpperNodes(nodeHash, true); // gen local products
        }

        attachUpperNodes(nodeHash, false); // gen remote products
    }

    /**
     * Generating middle nodes of tree (service packs)
     */
    protected void attachMiddleNodes(boolean local, boolean attachToLocal) {
        String[] products = null;
        DebugLog.println("CSTM> Scan servicepacks? " + local + ", Attach to local? " + attachToLocal);
        if (local) {
            products = this.localProducts;
        } else {
            products = this.remoteProducts;
        }

        String[] attachToProducts = null;
        if (attachToLocal) {
            attachToProducts = this.localProducts;
        } else {
            attachToProducts = this.remoteProducts;
        }

        // Both lists are required. If either is null, this pass attaches nothing.
        if (products == null || attachToProducts == null) {
            return;
        }

        for (int i = 0; i < products.length; ++i) {
            if (this.rejectMiddleNode(products[i])) {
                continue;
            }

            DebugLog.println("CSTB> Run getTargetDependProducts with + " + products[i] + " against the product list:");
            for (int j = 0; j < attachToProducts.length; j++) {
                DebugLog.println(j + ": " + attachToProducts[j]);
            }
            final String[] targetProducts = this.ipp.getTargetDependProducts(attachToProducts, products[i],
                    "attachRegexp", "attachVersionRegexp");

            if (targetProducts == null) {
                continue;
            }

            DebugLog.println(
                    "CSTB> MIDDLE: " + targetProducts.length + " targets to examine(" + targetProducts[0] + ")");

            this.attachMiddleNode(local, products[i], targetProducts);
        }
    }

    /**
     * Add a service pack node to the tree. The supported nodes matching
     * targetProducts (whose build modules are not of a greater version than
     * the service pack's) are collected and sorted; the service pack node is
     * added to a group below the group of the first of them, and linked to
     * all of them.
     */
    protected void attachMiddleNode(boolean local, String product, final String[] targetProducts) {
        // Only supported nodes with a canonName can be targets, and the service pack never targets
        // itself.
        String targetProduct = null;
        ComponentSelectTreeNode targetNode = null;
        Vector targetVector = new Vector();

        Enumeration e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
            if (cNode.getCanonName() == null) {
                continue;
            }

            if (cNode.isUnsupported()) {
                DebugLog.println("CSTB> Not attaching service pack to " + cNode.getCanonName()
                        + " because it is unsupported on this platform!");
                continue;
            }

            for (int i = 0; i < targetProducts.length; ++i) {
                if (targetProducts[i].equals(product)) {
                    continue;
                }

                DebugLog.println("CSTB> Compare " + targetProducts[i] + " to " + cNode.getCanonName());
                if (targetProducts[i].equals(cNode.getCanonName())) {
                    DebugLog.println("CSTB> Found a match with " + targetProducts[i]);

                    // If the service pack has a lower version of an
                    // underlying buildmodule, do not attach it
                    if (targetComponentIsGreaterVersion(product, targetProducts[i])) {
                        continue;
                    }

                    DebugLog.println("CSTB> MIDDLE: match " + targetProducts[i]);

                    targetVector.add(cNode);
                }
            }
        }

        if (targetVector.size() == 0) {
            return;
        }

        // Sort the matched nodes and use the first one for the group
        Collections.sort(targetVector, new ComponentSelectTreeComparator(installerAccess));
        targetNode = (ComponentSelectTreeNode) (targetVector.elementAt(0));

        String displayName = ipp.getProductDisplayName(targetNode.getCanonName());
        String displayGroup = this.getProductDisplayGroup(targetNode.getCanonName());

        String keyName = this.getProductDisplayGroupUS(targetNode.getCanonName());

        String spDisplayName = ipp.getProductDisplayName(product);
        String spKeyName = ipp.getProductDisplayNameUS(product);

        ComponentSelectTreeNode groupNode;
        // leafAddVersion is false, so the service pack's own subgroup level gets no version
        // string.
        groupNode = this.findGroup(product, false, displayGroup + "/" + spDisplayName, keyName + "/" + spKeyName);

        // The four attach passes can reach the same service pack for the same group, and this
        // check keeps the group to one node per canonName.
        if (this.nodeHasThisChild(groupNode, product)) {
            DebugLog.println("CSTB> NO attach #1, " + groupNode + " already has the child " + product);
            return;
        }

        DebugLog.println("CSTB> attach " + product + " to " + groupNode);

        // Found Something, so create it
        ComponentSelectTreeNode node;
        node = this.generateNode(product, // canonName
                displayName, // displayText
                ServerSideUtils.overrideVersionString(product), // versionString
                (!local || !installerAccess.isInstaller())); // enabled

        DebugLog.println("CSTB> add " + node + " to group " + groupNode);

        groupNode.add(node);
        this.setGroupDescriptions(node);
        // This sort hint is 0, not the default 5 that findGroup gives new groups.
        groupNode.setSortHint(0);
        node.setSortHint(ServerSideUtils.sortHint(targetNode.getCanonName()));

        DebugLog.println("CSTB> Attaching " + node + " to " + targetVector.size() + " other nodes:");
        int dbIndex = 0;
        Enumeration e1 = targetVector.elements();
        while (e1.hasMoreElements()) {
            DebugLog.println("CSTB> " + dbIndex + ": " + e1.nextElement());
            dbIndex++;
        }

        // If we are writing out an image, don't create links.
        if (!ServerSideUtils.isImageWriterBehavior(installerAccess)) {
            // checkIfNodeArchived is true only outside the installer. This is the only caller that
            // can lead to sync links instead of dependency links.
            createDependencyLinks(node, targetVector, !installerAccess.isInstaller(), true, true);
        }
    }

    /**
     * Compare the build module versions of the service pack against those of
     * the target product; true if any build module of the service pack has a
     * lower version.
     */
    public boolean targetComponentIsGreaterVersion(String product, String targetProduct) {
        final String[] buildModules = ipp.supportedBuildModules(product,
                installerAccess.getEncryptionLevel());
        if (buildModules == null) {
            return false;
        }

        for (int i = 0; i < buildModules.length; ++i) {
            DebugLog.println("CSTB> Check " + buildModules[i] + " version vs patched product");

            // The keys are "canonName,buildModuleNodeName" as built by buildBMVersionHash. For
            // example, a service pack build module at 2.1 against a component copy at 2.3 compares
            // below 0, so the pack is not attached.
            String spVer = (String) compBMVersionHash.get(product + "," + ipp.getNodeName(buildModules[i]));
            String compVer = (String) compBMVersionHash
                    .get(targetProduct + "," + ipp.getNodeName(buildModules[i]));
            DebugLog.println("CSTB> SP: " + spVer + " COMP: " + compVer);
            if (DistManUtils.compareVersions(spVer, compVer) < 0) {
                DebugLog.println("CSTB> Not attaching " + product + " to " + targetProduct
                        + " because Service Pack buildmodule " + buildModules[i] + " has a lower version!");

                return true;
            }
        }

        return false;
    }

    protected boolean nodeHasThisChild(ComponentSelectTreeNode cNode, String canonName) {
        if (cNode == null) {
            return false;
        }
        Enumeration e = cNode.children();
        while (e.hasMoreElements()) {
            ComponentSelectTreeNode childNode = (ComponentSelectTreeNode) e.nextElement();
            if (childNode.getCanonName() != null && childNode.getCanonName().equals(canonName)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isGreaterServicePackInstalled(String node) {
        String localProduct = (String) this.localHash.get(this.ipp.getNodeName(node));
        if (localProduct == null) {
            return false;
        }

        String localVersion = ipp.productVersionString(localProduct, this.installerAccess.getEncryptionLevel());
        String remoteVersion = ipp.productVersionString(node, this.installerAccess.getEncryptionLevel());

        final String[] localVersions = DistManUtils.extractVersionStrings(localVersion);
        final String[] remoteVersions = DistManUtils.extractVersionStrings(remoteVersion);
        for (int i = 0; i < 4; ++i) {
            if (Integer.parseInt(localVersions[i]) > Integer.parseInt(remoteVersions[i])) {
                DebugLog.println("CSTM> Not displaying " + node + " because " + (localProduct)
                        + " already exists with SP version " + localVersion + " > SP version " + remoteVersion
                        + " element " + i + " is greater");

                return true;
            } else if (Integer.parseInt(localVersions[i]) < Integer.parseInt(remoteVersions[i])) {
                DebugLog.println("CSTM> Displaying " + node + " because " + (localProduct)
                        + " existing SP has version " + localVersion + " < " + "SP version " + remoteVersion
                        + " element " + i + " is lesser");
                return false;
            }
        }
        return false;
    }

    protected void buildBMVersionHash(Hashtable h, String[] products) {
        if (products == null) {
            return;
        }

        for (int i = 0; i < products.length; ++i) {
            String product = products[i];
            final String[] buildModules = ipp.supportedBuildModules(product,
                    this.installerAccess.getEncryptionLevel());
            if (buildModules == null) {
                continue;
            }
            for (int j = 0; j < buildModules.length; ++j) {
                String bmName = ipp.getNodeName(buildModules[j]);
                String bmVer = ipp.buildModuleVersion(buildModules[j]);

                // A build module without a version is not stored, so lookups for that key return
                // null.
                if (bmVer == null) {
                    DebugLog.println("CSTB> WARNING: tried to set null bmVer for " + product + "," + bmName);
                } else {
                    h.put(product + "," + bmName, bmVer);
                }

            }
        }
    }

    protected void generateMiddleNodes() {
        DebugLog.println("CSTM> generateMiddleNodes");
        // The build module hash must be filled before any attach pass, because
        // targetComponentIsGreaterVersion reads it. Remote entries are stored after local ones, so
        // for a canonName present in both lists the remote build module version wins.
        compBMVersionHash = new Hashtable();
        buildBMVersionHash(compBMVersionHash, localProducts);
        buildBMVersionHash(compBMVersionHash, remoteProducts);

        // install local sps on local products
        attachMiddleNodes(true, true);

        // Outside the installer, only local service packs are shown on local products. All other
        // combinations apply to the installer only.
        if (!installerAccess.isInstaller()) {
            return;
        }

        // install remote sps on local products
        attachMiddleNodes(false, true);

        // install local sps on remote products
        attachMiddleNodes(true, false);

        // install remote sps on remote products
        attachMiddleNodes(false, false);
    }

    /**
     * Generating lower nodes of tree
     */
    protected void generateLowerNodes() {
        // not implemented;

    }

    // //////////////////////////////////
    // Utility methods
    // //////////////////////////////////

    /**
     * For this product, find (or create) the group node it shows up under.
     * The group strings are separated by '/', each level corresponds to a
     * group node which is created if it does not exist.
     */
    protected ComponentSelectTreeNode findGroup(String product) {
        return findGroup(product, true, getProductDisplayGroup(product),
                getProductDisplayGroupUS(product));
    }

    protected ComponentSelectTreeNode findGroup(String product, boolean leafAddVersion, String displayGroup,
            String keyGroup) {

        // Products without a group go under the localized "previous versions" group.
        if (keyGroup == null || keyGroup.equals("")) {
            // default group if the product has no group
            ResourceBundle keyRB = installerAccess.getResourceBundle(Locale.US);
            ResourceBundle dispRB = installerAccess.getResourceBundle();
            keyGroup = DistManUtils.msg(keyRB, "ProductSelectWizardPanel.previousVersions");
            displayGroup = DistManUtils.msg(dispRB, "ProductSelectWizardPanel.previousVersions");
        }

        if (displayGroup == null) {
            // Backup copy if there is no localized group
            displayGroup = keyGroup;
        }

        StringTokenizer keyST = new StringTokenizer(keyGroup, "/", false);
        StringTokenizer dispST = new StringTokenizer(displayGroup, "/", false);

        // If the localized path has a different number of levels than the English path, the
        // English path is used for display, so that key and display tokens stay aligned.
        if (keyST.countTokens() != dispST.countTokens()) {
            DebugLog.println(6, "WARNING: localized group string # of levels doesn't match english # of levels, ignoring localized string");
            displayGroup = keyGroup;
            dispST = new StringTokenizer(displayGroup, "/", false);
        }

        String key, disp;

        String buildGroup = null;
        boolean addVersion = false;
        ComponentSelectTreeNode groupNode = root;
        while (keyST.hasMoreTokens()) {

            addVersion = false;
            key = keyST.nextToken();
            disp = dispST.nextToken();

            if (buildGroup == null) {
                buildGroup = key;
            } else {
                buildGroup = buildGroup + "/" + key;
            }

            // buildGroup grows one level at a time, for example "X" then "X/Y", matching the keys
            // stored by addGroupVersion.
            Vector v = (Vector) this.compGroupVersionHash.get(buildGroup);
            if (v != null && v.size() > 1) {
                // Add a version only if there are multiple versions with same
                // name, and only on the top group level
                if (buildGroup.indexOf('/') == -1) {
                    addVersion = true;
                }
            }

            // Append version to your description if valid
            String versionString = null;
            // With leafAddVersion false, the last level gets no version string at all.
            if (leafAddVersion || !buildGroup.equals(keyGroup)) {
                versionString = tbutils.calculateGroupVersionString(product, buildGroup, addVersion);
                DebugLog.println("CSTB> versionString from " + product + " with buildGroup " + buildGroup
                        + " add version? " + addVersion);
            }

            if (versionString != null && !versionString.equals("")) {
                disp = DistManUtils.msg(installerAccess.getResourceBundle(),
                        "ComponentSelectTreeNode.compVerString", disp, versionString);
                // The version is appended to the key as well, so each version gets its own group
                // node.
                key = DistManUtils.msg(installerAccess.getResourceBundle(),
                        "ComponentSelectTreeNode.compVerString", key, versionString);

            }

            ComponentSelectTreeNode findNode = findChildNodeByKey(groupNode, key);
            if (findNode == null) {
                findNode = generateNode(null, // canonName
                        disp, // displayText
                        null, // versionString
                        true); // enabled
                findNode.setOnlyContainer(true);
                findNode.setKeyString(key);
                groupNode.add(findNode);

                // Set the sort value for this node using the hint or the
                // default value
                double groupSortDouble = 5;
                Double groupSortHint = (Double) groupSortHintHash.get(buildGroup);
                if (groupSortHint != null) {
                    groupSortDouble = groupSortHint.doubleValue();
                    ServerLog.println("CSTB> override group sort for " + buildGroup + " to " + groupSortDouble);
                }
                findNode.setSortHint(groupSortDouble);
            } else if (!key.equals(disp)) {
                if (findNode.getKeyString().equals(findNode.getNodeString())) {
                    findNode.setNodeString(disp);
                }

            }

            groupNode = findNode;
        }

        return groupNode;
    }

    protected ComponentSelectTreeNode findChildNodeByKey(ComponentSelectTreeNode node, String key) {
        Enumeration e = node.children();
        while (e.hasMoreElements()) {
            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
            cNode.getNodeString();
            if (cNode.getNodeString() == null) {
                continue;
            }

            // Nodes without a key string never match.
            if (cNode.getKeyString() == null) {
                continue;
            }

            if (cNode.getKeyString().equals(key)) {
                return cNode;
            }
        }
        return null;
    }

    /**
     * Set the simple version strings of all non-container children of every
     * container node, based on the versions of sibling nodes with the same
     * node name.
     */
    public void simplifyVersionStrings() {
        ComponentSelectTreeNode rootNode = this.root;

        Enumeration e = rootNode.depthFirstEnumeration();
        while (e.hasMoreElements()) {

            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
            if (!cNode.isOnlyContainer()) {
                continue;
            }
            simplifyVersionStrings(cNode);
        }
    }

    public void simplifyVersionStrings(ComponentSelectTreeNode parentNode) {
        Enumeration e = parentNode.children();

        while (e.hasMoreElements()) {
            String versionString;

            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
            if (cNode.isOnlyContainer()) {
                continue;
            }

            // Generate version Vector for this node given its siblings
            Vector versionVector = this.simplifyVersionVector(parentNode, cNode);

            // A version array is passed only when more than one sibling version exists. The node's
            // own version counts if it is supported.
            String[] versionStrings = null;
            if (versionVector != null && versionVector.size() > 1) {
                // only create a simple version array if we have >1 relevant
                // version
                versionStrings = DistManUtils.vectorToArray(versionVector);
            }

            // ReCalculate the version string adding exceptions from
            // versionVector
            versionString = tbutils.calculateComponentVersionString(cNode.getCanonName(),
                    cNode.getVersionString(), versionStrings);

            DebugLog.println("CSTB> versionString = " + versionString);
            // A null version string is stored as an empty string.
            if (versionString == null) {
                cNode.setSimpleVersionString("");
            } else {
                cNode.setSimpleVersionString(versionString);
            }
        }
    }

    public Vector simplifyVersionVector(ComponentSelectTreeNode pNode,
            ComponentSelectTreeNode node) {
        Vector versionVector = new Vector();

        if (node == null) {
            return versionVector;
        }

        if (node.getCanonName() == null) {
            return versionVector;
        }

        Enumeration e = pNode.children();
        while (e.hasMoreElements()) {
            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
            if (cNode.isOnlyContainer()) {
                continue;
            }
            // Only supported, non-container siblings with the same node name and a non-null
            // version are counted.
            if (cNode.isUnsupported()) {
                continue;
            }
            String cNodeName = cNode.getCanonName();
            if (cNodeName == null || !(ipp.getNodeName(cNodeName).equals(ipp.getNodeName(node.getCanonName())))) {
                continue;
            }

            String versionString = cNode.getVersionString();
            if (versionString == null) {
                continue;
            }

            versionVector.add(versionString);
        }

        return versionVector;
    }

    /**
     * Return the list of products (canonNames) out of products which match the
     * regexp property regexpString of dependProduct and, if set, the version
     * regexp property regexpVersionString. If regexpIndex is not -1, only the
     * dependency at that index is checked.
     */

    public String[] getTargetDependProducts(String[] products, String dependProduct, String regexpString,
            String regexpVersionString, int regexpIndex) {
        DebugLog.println("CSTB> getTargetDependProducts ON " + dependProduct);
        Hashtable matchHash = new Hashtable();
        Vector matchVector = new Vector();

        if (products == null || dependProduct == null) {
            return null;
        }

        String regexpProp = ipp.getProp(dependProduct, regexpString);
        DebugLog.println("CSTB> " + regexpString + "=" + regexpProp);
        if (regexpProp == null || regexpProp.equals("")) {
            return null;
        }

        // Strings to match against products
        String[] dependencies = DistManUtils.scalarToArray(regexpProp);
        String versionProp = ipp.getProp(dependProduct, regexpVersionString);
        if (versionProp == null || versionProp.equals("")) {
            versionProp = null;
        }
        DebugLog.println("CSTB> " + regexpVersionString + "=" + versionProp);
        String[] versions = null;
        if (versionProp != null) {
            versions = DistManUtils.scalarToArray(versionProp);
        }

        // If we have a valid regexpIndex, only that dependency is checked
        int start, end;
        // An index of -1, or one past the end, checks every dependency.
        if (regexpIndex != -1 && (regexpIndex < dependencies.length)) {
            start = regexpIndex;
            end = regexpIndex + 1;
        } else {
            start = 0;
            end = dependencies.length;
        }

        for (int i = start; i < end; ++i) {
            // The name of the product we depend on (possible regexp)
            String dependency = dependencies[i];
            String version = null;

            DebugLog.println("CSTB> Check dependency " + dependency);

            // The version of the product we depend on (optional regExp)
            if (versions != null && i < versions.length) {
                version = versions[i];
            }

            String[] matchProducts = DistManUtils.productsMatch(dependency,
                    products);

            if (matchProducts != null) {
                for (int j = 0; j < matchProducts.length; ++j) {
                    DebugLog.println("CSTB> Check product " + matchProducts[j] + " matches");
                    if (version != null) {
                        DebugLog.println("CSTB> Also check versionString " + version);
                    }
                    if (version == null || DistManUtils.versionMatch(version,
                            (ipp.productVersionString(matchProducts[j], this.installerAccess.getEncryptionLevel())))) {
                        DebugLog.println("CSTB> Add matched product " + matchProducts[j]);
                        // A Hashtable removes duplicate matches, so the order of the result is
                        // unspecified.
                        matchHash.put(matchProducts[j], matchProducts[j]);
                    }
                }
            }
        }

        Enumeration e = matchHash.keys();
        while (e.hasMoreElements()) {
            String product = (String) e.nextElement();
            DebugLog.println("CSTB> PROD: " + product);
            matchVector.add(product);

        }
        return DistManUtils.vectorToArray(matchVector);
    }

    /** ************************************************************************
     * Determine if a dependency of this component is satisfied by a local
     * product.
     */
    protected boolean dependencySatisfiedLocally(String comp, String dependency, String propName,
            String propVersionName, int dependIndex) {
        // Any local match for this dependency index counts as satisfied. The dependency argument
        // is used only in log output.
        if (localProducts == null) {
            return false;
        }

        String[] targetProducts = null;
        if (installerAccess.isFeatureEnabled("dependProductIndex")) {
            targetProducts = ipp.getTargetDependProducts(localProducts, comp, propName, propVersionName, dependIndex);
        } else {
            targetProducts = getTargetDependProducts(localProducts, comp, propName, propVersionName, dependIndex);
        }
        if (targetProducts == null) {
            DebugLog.println("CSTB> dependency " + dependency + " is NOT satisfied locally for component " + comp);
            return false;
        }
        DebugLog.println("CSTB> dependency " + dependency + " is already satisfied locally for component " + comp);
        return true;
    }

    /**
     * For each element of the comma delimited groupDescript property, move up
     * one parent node and set its description text from the product resource
     * bundle string for that key. Blank or "none" keys skip a node.
     */
    private void setGroupDescriptions(ComponentSelectTreeNode node) {
        if (node == null) {
            return;
        }
        String canonName = node.getCanonName();
        if (canonName == null) {
            return;
        }

        String groupDProp = ipp.getProp(canonName, "groupDescript");
        if (groupDProp == null) {
            return;
        }

        DebugLog.println("CSTB> groupDescript set for " + canonName + ", node " + node + " :: " + groupDProp);
        StringTokenizer sT = new StringTokenizer(groupDProp, ",", false);
        // Each key applies to the next ancestor up. For example, "a, none, b" sets the parent from
        // a, leaves the grandparent unchanged and sets the great-grandparent from b.
        while (sT.hasMoreElements()) {
            String key = sT.nextToken().trim();
            DebugLog.println("CSTB> groupDescript next key: " + key);
            node = (ComponentSelectTreeNode) node.getParent();
            if (node == null) {
                DebugLog.println("CSTB> groupDescript ran out of parent nodes for " + key + " stop");
                break;
            }
            if (key == null || key.equals("") || key.equals(" ") || key.equals("none")) {
                DebugLog.println("CSTB> groupDescript found blank key, skip a node");
                continue;
            }

            DebugLog.println("CSTB> groupDescript add description from key " + key);

            // Without this feature no group descriptions are set at all, and the loop stops at the
            // first non-blank key.
            if (!this.installerAccess.isFeatureEnabled("getProductResBundString")) {
                DebugLog.println("CSTB> client doesn't support InstallerProductProps.getProductResBundString, do not add group descriptions");
                break;
            }
            String descriptString = ipp.getProductResBundString(canonName, key);

            DebugLog.println("CSTB> set description text for " + node + " to " + descriptString);
            node.setDescriptionText(descriptString);
        }
    }

    /**
     * Whether this product is of type DocType.
     */
    protected boolean isDocType(String product) {
        return ipp.productIsOfType(product, "DocType");
    }

    /**
     * Store the group sort hints of the product (pairs of group key and sort
     * value). A stored value is overridden only if its level is not higher
     * than the level of this product.
     */
    private void addGroupSortHint(String product) {
        String groupSortHint = ipp.getProp(product, "groupSortHint");
        if (groupSortHint == null) {
            return;
        }
        ServerLog.println("CSTB> groupSortHint " + groupSortHint + " on " + product);
        String[] hints = DistManUtils.scalarToArray(groupSortHint);

        // An odd number of elements makes the whole property invalid. For example, "G1,2.5,G2,7"
        // stores G1 at 2.5 and G2 at 7.
        if (hints.length / 2 * 2 != hints.length) {
            ServerLog.println("CSTB> groupSortHint doesn't have an even number of comma separated elements, ignore");
            return;
        }

        String groupSortHintLevel = ipp.getProp(product, "groupSortHintLevel");
        int level = 0;
        if (groupSortHintLevel != null) {
            try {
                // A missing or unparsable level counts as 0.
                level = Integer.parseInt(groupSortHintLevel);
            } catch (NumberFormatException nfe) {
            }
        }
        //
        // Loop through all sort hints and override if our previous value was not
        // at a higher level
        //
        for (int i = 0; i < hints.length; i = i + 2) {
            String key = hints[i];
            // Do we have a previous stored value?
            Integer sortHintLevel = (Integer) groupSortHintLevelHash.get(key);
            // A stored hint is replaced only when its level is not higher than this one. At equal
            // levels, the later product wins, and remote products are processed after local ones.
            if (sortHintLevel != null && sortHintLevel.intValue() > level) {
                ServerLog.println("CSTB> sortHintLevel for " + key + " is " + sortHintLevel.intValue() + " so do not set this");

                continue;
            }

            //
            // Retrieve the sort hint that corresponds to this key and store it
            // in our hash
            //
            double sortHintDouble = 5;
            String sortHint = hints[i + 1];
            try {
                // An unparsable sort value falls back to 5.
                sortHintDouble = Double.parseDouble(sortHint);
            } catch (NumberFormatException nfe) {
            }
            ServerLog.println("CSTB> store groupSortHint for " + key + " to " + sortHint);
            groupSortHintHash.put(key, new Double(sortHintDouble));
            // Store the level at which we set this information
            ServerLog.println("CSTB> store groupSortHintLevel for " + key + " to " + level);

            groupSortHintLevelHash.put(key, level);
        }
    }

    private String getProductDisplayGroup(String product) {
        return getProductDisplayGroup(product, false);
    }

    private String getProductDisplayGroupUS(String product) {
        return getProductDisplayGroup(product, true);
    }

    private String getProductDisplayGroup(String product, boolean usLocale) {
        if (product == null) {
            return null;
        }

        // Use the display group of the latest remote version of the product
        if (remoteMap != null && remoteProducts != null) {
            String productName = ipp.getNodeName(product);
            final String latestRemoteProduct = (String) remoteMap.get(productName);
            if (latestRemoteProduct != null && !latestRemoteProduct.equals(product)) {
                product = latestRemoteProduct;
            }
        }

        if (usLocale) {
            return ipp.getProductDisplayGroupUS(product);
        } else {
            return ipp.getProductDisplayGroup(product);
        }
    }

    /**
     * A product is an always-overinstall type if it is of OverinstallType, JDKType, HiddenType or
     * the always-selected type.
     */
    private boolean isAlwaysOverinstallType(final String product) {
        if (!ipp.productIsOfType(product, "OverinstallType") && !ipp.productIsOfType(product, "JDKType") && !ipp.productIsOfType(product, "HiddenType") &&
                !ipp.productIsOfType(product, Flags.ALWAYSSELECTEDTYPE_FLAG.getName())) {
            return false;
        } else {
            return true;
        }
    }

    /*************************************************************************
     * buildTree - build the tree model out of all nodes and links
     *************************************************************************/
    public ComponentSelectTreeModel buildTree(boolean skipLocal) {
        model = new ComponentSelectTreeModel(installerAccess, generateRootNode());

        // The order of these steps matters. Nodes must exist and be sorted before version strings
        // are simplified. Default-off marks are computed before unmarked containers are disabled.
        // Exclusive links must exist before their greatest state is computed. Every link must
        // exist before the always-selected and checkbox passes run on the model.
        new CBDependencyLink().clearVectorHashes(); // so groupings are calculated
        // separately for each
        // tree

        generateNodes(skipLocal);

        model.sortNodes();

        DebugLog.println("CSTB> start simplifyVersionStrings ()");

        this.simplifyVersionStrings();

        if (installerAccess.isInstaller()) {
            DebugLog.println("CSTB: start createDefaultOffNodes ()");
            createDefaultOffNodes(root);

            if (installerAccess.isInstaller()) {
                this.adjustDisabledNodes(); // disable all nodes which are not
                // marked
            }
        }

        if (installerAccess.isInstaller()) {
            createExclusiveLinks();
            greatestExclusiveLinks();
        }

        createSyncLinks();

        // Dependency links only for the installer when not writing an image
        if (!ServerSideUtils.isImageWriterBehavior(installerAccess)
                && this.installerAccess.isInstaller()) {
            DebugLog.println("CSTB: start createDependencyLinks ()");
            createDependencyLinks();
        }

        DebugLog.println("CSTB: make sure AlwaysSelectedType nodes are checked");
        model.enforceAlwaysSelected(null);
        DebugLog.println("CSTB: start maintainCheckboxes ()");
        model.maintainCheckboxes();

        return this.model;
    }

}
