/*
 * Estimates the disk space an install needs by walking a component-selection tree and adding up
 * the sizes of the build modules behind each counted node. Sizes per module come from the product
 * properties and are cached in bmSizeHash under an installDir,nodeName key, while a
 * per-calculation doneHash counts a module shared by several products only once. Per-component
 * extra space, an install-mode multiplier, partial-dependency modules and the newest hidden remote
 * products are folded into the total. updatePanelInfo pulls the tree and labels from a shared
 * hashtable and refreshes the component, total and download size labels in that order.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.HashArray;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTree;

public class DiskspaceUtils extends GenericServerSide {

    /**
     * Filter codes for calculateTotalSize: every supported node, checked and enabled nodes, or
     * nodes that are neither checked nor enabled.
     */
    public static final int DSU_CF_ALLNODES = 1;
    public static final int DSU_CF_SELECTED = 2;
    public static final int DSU_CF_INSTALLED = 3;

    /**
     * Values are Long byte counts that outlive a single calculation; compressed and expanded sizes
     * share the same keys, so the cache must be dropped whenever downloadSize flips.
     */
    protected Hashtable bmSizeHash;         // Composite key = base_path,buildmodule
    /**
     * Supplies the tree and labels under the keys compTree, totalSize, downloadSize and
     * componentSize; until it is set, updatePanelInfo does nothing.
     */
    private Hashtable compInfoHash;
    /**
     * Added to every grand total from calculateTotalSize, including download-size totals.
     */
    private long baseBytes;
    private JLabel componentSizeLabel;      // Components label on info panel
    private JLabel totalSizeLabel;          // Total label on info panel
    private JLabel downloadSizeLabel;
    private JTree compTree;
    private HashArray partialSourceHashArray; // Partial dependency buildmodules per product
    private Set<String> partialTargetSet;   // Do not include size these products
    /**
     * When true, modules are sized compressed, extra space is ignored and the multiplier is 1.0.
     */
    private boolean downloadSize;
    private double uninstallMultiplier;
    private double installMultiplier;

    /**
     * Delegates with baseBytes of zero, so totals hold only component sizes.
     */
    public DiskspaceUtils(IInstallerAccess installerAccess) {
        this(installerAccess, 0);
    }

    /**
     * The partial-dependency fields stay null unless this runs in the installer, not in the image
     * writer, with the installerProductPropsCached feature; the null checks in calculateTotalSize
     * then skip that handling.
     */
    public DiskspaceUtils(IInstallerAccess installerAccess, long baseBytes) {
        super(installerAccess);
        DebugLog.debug(16, "DSU> create with " + baseBytes + " extra bytes");
        bmSizeHash = new Hashtable();
        this.baseBytes = baseBytes;
        downloadSize = false;

        // We only use this in the actual Installer, not the ImageWriter,
        // and only when running with the feature enabled
        if (installerAccess.isInstaller() && !installerAccess.isImageWriterInstall() && installerAccess.isFeatureEnabled("installerProductPropsCached")) {
            InstallerProductProps ipp = installerAccess.getInstallerProductProps();
            partialTargetSet = ipp.getPartialTargetSet();
            partialSourceHashArray = ipp.getPartialHashArray();
        }
    }

    /**
     *  Calculate the total size of the currently selected items in the
     *  associated JTree.  The tree's root node is used as the node from
     *  where to start.
     *
     *  If there is no associated tree, return 0.
     *
     *  @return the total size in bytes
     */
    public long calculateTotalSize() {
        // Without a tree the result is 0 and baseBytes is not added, unlike the node-based
        // overloads.
        if (compTree == null) {
            DebugLog.debug(19, "DSU> calculateTotalSize() returns 0 as there is no associated tree");
            return 0;
        }

        CBTreeModel model = (CBTreeModel) compTree.getModel();
        CBTreeNode root = (CBTreeNode) model.getRoot();

        if (!(root instanceof ComponentSelectTreeNode)) {
            DebugLog.debug(19,
                    "DSU> calculateTotalSize returns 0 as the associated tree's root node is no instance of ComponentSelectTreeNode");
            return 0;
        }

        return calculateTotalSize((ComponentSelectTreeNode) root, DSU_CF_SELECTED);
    }

    /**
     * Counts only checked and enabled nodes of the tree holding the given node.
     */
    public long calculateTotalSize(ComponentSelectTreeNode node) {
        return calculateTotalSize(node, DSU_CF_SELECTED);
    }
    
    /**
     * True maps to DSU_CF_ALLNODES and false to DSU_CF_SELECTED; DSU_CF_INSTALLED is reachable
     * only through the int overload.
     */
    public long calculateTotalSize(ComponentSelectTreeNode node, boolean allNodes) {
        if (allNodes) {
            return calculateTotalSize(node, DSU_CF_ALLNODES);
        }
        else {
            return calculateTotalSize(node, DSU_CF_SELECTED);
        }
    }

    /**
     *  Calculate the total size of the matching items in the tree of the
     *  given node.  The root of the given node is used for calculation.
     *
     *  If the given node is null, return 0.
     *
     *  @param node the start node for calculating
     *  @param componentFilter filter what nodes should be counted for calculating the size
     *                         valid values are DSU_CF_ALLNODES, DSU_CF_SELECTED, and DSU_CF_INSTALLED
     *  @return the total size in bytes
     */
    public long calculateTotalSize(ComponentSelectTreeNode node, int componentFilter) {
        // Set once any node is a language pack node; it then suppresses the hidden remote product
        // pass.
        boolean LPTree = false;
        long totalSize = 0;
        ComponentSelectTreeNode cNode;
        ComponentSelectTreeNode root;
        // Shared by every size lookup in this call, so a build module reached from several
        // products with the same installDir is added only once.
        Hashtable doneHash = new Hashtable();

        DebugLog.debug(16,
                "DSU> calculateTotalSize: for " + node + " using component filter " + componentFilter);

        if (node == null) {
            DebugLog.debug(19, "DSU> calculateTotalSize returns 0 as the given node is null");
            return 0;
        }

        // The walk always starts from the root, so passing any node of a tree gives the same total
        // as passing its root.
        root = (ComponentSelectTreeNode) node.getRoot();
        DebugLog.debug(19, "DSU> root node is: " + root);

        // Depth-first order visits children before parents, so which node first claims a shared
        // module in doneHash follows that order.
        Enumeration e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            cNode = (ComponentSelectTreeNode) e.nextElement();
            if (cNode instanceof LPSelectTreeNode) {
                DebugLog.debug(19, "DSU> this is a language pack tree");
                LPTree = true;
            }

            DebugLog.debug(19, "DSU> examine node: " + cNode + " :: unsupported? "
                    + cNode.isUnsupported() + " :: only container? "
                    + cNode.isOnlyContainer() + " :: checked? "
                    + cNode.isChecked() + " :: enabled? "
                    + cNode.isEnabled());

            // Each case breaks to count the node or continues to skip it; an unknown filter
            // returns 0 at once, without baseBytes.
            switch (componentFilter) {
            case DSU_CF_ALLNODES:
                if (isSupportedComponentFilter(cNode)) {
                    break;
                }
                continue;
            case DSU_CF_SELECTED:
                if (isToBeInstalledFilter(cNode)) {
                    break;
                }
                continue;
            case DSU_CF_INSTALLED:
                if (isAlreadyInstalledFilter(cNode)) {
                    break;
                }
                continue;
            default:
                DebugLog.debug(12, "DSU> Unknown component filter: " + componentFilter);
                return 0;
            }

            //if node is not null and node has a canon name...
            String canonName = cNode.getCanonName();
            // Nodes without a canonical name are pure structure, and hidden products are sized in
            // the remote-products pass below instead.
            if ((canonName == null) || (ipp.productIsHiddenType(canonName))) {
                continue;
            }

            // Products listed as partial targets are never sized from their own node; only the
            // specific modules named for the dependent product are counted.
            if (partialTargetSet != null && partialTargetSet.contains(canonName)) {
                // This is a dependent product.
                ServerLog.println("DSU> skip ", canonName, " for now for size calculation since it has ",
                        " a partial dependency on it");
                continue;
            }

            List bmList = null;
            // The list holds build module names; getParent(bm, 1) gives the product that owns each
            // one.
            if (partialSourceHashArray != null) {
                bmList = partialSourceHashArray.get(canonName);
            }
            if (bmList != null && bmList.size() > 0) {
                ServerLog.println("DSU> product ", canonName, " has one or more partial dependencies");
                // Ensures each owning product is handled once; its modules are gathered by
                // scanning forward from the first one, since earlier entries belong to products
                // already done.
                Set<String> doneSet = new HashSet<String>();
                for (int i = 0; i < bmList.size(); i++) {
                    String bm = (String) bmList.get(i);
                    String bmProduct = ipp.getParent(bm, 1);
                    if (doneSet.contains(bmProduct)) {
                        continue;
                    }
                    ServerLog.println("DSU> examining partial dependency product ", bmProduct);
                    doneSet.add(bmProduct);

                    // Each matching module is sized alone under bmProduct, so that product's
                    // installDir forms the doneHash key and its extraSpace is applied on each
                    // call; these sizes are not scaled by getMultiplier.
                    for (int j = i; j < bmList.size(); j++) {
                        String bm2 = (String) bmList.get(j);
                        if (bm2.startsWith(bmProduct)) {
                            String[] bmList2 = new String[1];
                            bmList2[0] = bm2;
                            totalSize += calculateIncrementalComponentSize(doneHash, bmProduct, bmList2);
                        }
                    }

                }
            }

            DebugLog.debug(19, "DSU> add size for " + canonName);
            long incrementalSize = 0;
            // Language pack nodes carry their own size, taken as is without a multiplier or
            // doneHash.
            if (cNode instanceof LPSelectTreeNode) {
                incrementalSize = ((LPSelectTreeNode) cNode).getSize();
            } else {
                // Example: a 100 MB expanded component in the installer yields 200 MB because
                // getMultiplier returns 2.0 there.
                incrementalSize = (long) (getMultiplier() * calculateIncrementalComponentSize(doneHash, canonName));
            }
            // Used only for logging; 3,145,728 bytes shifts to 3 MB, and anything under 1 MB logs
            // nothing.
            long mbSizeIncrease = (incrementalSize >> 20);

            if (mbSizeIncrease > 0) {
                DebugLog.debug(19, "DSU> (1) total ... increment totalSize by " + mbSizeIncrease + "MB for " + canonName);
            }
            totalSize += incrementalSize;

            // With archiving enabled, a service pack's incremental size is added a second time.
            if (ipp.productIsServicePackType(canonName)) {

                if (FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving")) {
                    // With archiving, service packs are counted twice
                    DebugLog.debug(19, "DSU> (2) total ... increment totalSize by " + mbSizeIncrease + "MB for " + canonName);
                    totalSize += incrementalSize;
                }
            }

        }

        // Hidden products get no tree node, so they are added here for new installs; language pack
        // trees and the installed-only filter skip them.
        String[] remoteProducts = ipp.getRemoteProducts();
        if ((remoteProducts != null) && (!LPTree) && (componentFilter != DSU_CF_INSTALLED)) {
            DebugLog.debug(19, "DSU> now do any hidden products");

            // Maps each node name to the remote product with the newest version seen so far.
            HashMap greatestVersionHash = new HashMap();
            String product;
            String nodeName;
            String storedProduct;
            String thisVersion;
            String thatVersion;
            String encryption = installerAccess.getEncryptionLevel();
            for (int i = 0; i < remoteProducts.length; i++) {
                if (ipp.productIsLanguagePackType(remoteProducts[i])) {
                    continue;
                }
                if (ipp.productIsHiddenType(remoteProducts[i])) {
                    nodeName = ipp.getNodeName(remoteProducts[i]);
                    storedProduct = (String) greatestVersionHash.get(nodeName);
                    if (storedProduct != null) {
                        thisVersion = ipp.productVersionString(remoteProducts[i], encryption);
                        thatVersion = ipp.productVersionString(storedProduct, encryption);
                        // A later product replaces the stored one only when compareVersions
                        // returns 1 or more; on equal versions the first one found is kept.
                        if (DistManUtils.compareVersions(thisVersion, thatVersion) < 1) {
                            continue;
                        }
                    }
                    greatestVersionHash.put(nodeName, remoteProducts[i]);
                }
            }

            long incrementalSize = 0;
            for (Iterator keyIterator = greatestVersionHash.keySet().iterator(); keyIterator.hasNext();) {
                product = (String) greatestVersionHash.get(keyIterator.next());
                // The same doneHash is used, so modules already counted from tree nodes add
                // nothing here.
                incrementalSize = (long) (getMultiplier() * calculateIncrementalComponentSize(doneHash, product));
                DebugLog.debug(19, "DSU> total ... increment totalSize by " + incrementalSize
                        + " for hidden " + product);
                totalSize += incrementalSize;
            }
        } else {
            DebugLog.debug(19, "DSU> language pack tree or already installed components only");
        }

        // Only the log depends on download mode; baseBytes is added either way.
        if (!getDownloadSize()) {
            DebugLog.debug(19, "DSU> subtotal is " + totalSize
                    + ", add in an extra " + baseBytes + " bytes");
        }
        long grandTotal = totalSize + baseBytes;
        DebugLog.debug(16, "DSU> grand total is " + grandTotal + " which is " + (grandTotal >> 20) + " MB");
        return grandTotal;
    }

    /**
     * Node filters used by calculateTotalSize, extracted into methods
     * so they can be overridden
     */
    protected boolean isSupportedComponentFilter(ComponentSelectTreeNode n) {
        // Unsupported nodes and pure container nodes never count toward size under any filter.
        if (((n.isUnsupported()) || (n.isOnlyContainer()))) {
            return false;
        }
        return true;
    }

    protected boolean isToBeInstalledFilter(ComponentSelectTreeNode n) {
        // To be installed means supported, checked and enabled; any failure is logged with all
        // three flags.
        if (!isSupportedComponentFilter(n) || !n.isChecked() || !n.isEnabled()) {
            DebugLog.println("DSU> isTobeInstalled? false: supported? " + isSupportedComponentFilter(n)
                    + " checked? " + n.isChecked() + " enabled? " + n.isEnabled());

            return false;
        }

        return true;
    }

    protected boolean isAlreadyInstalledFilter(ComponentSelectTreeNode n) {
        // Treated as already installed only when supported yet both unchecked and disabled.
        if (!isSupportedComponentFilter(n) || n.isChecked() || n.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Looks up the supported build modules for the current encryption level, then sizes them
     * through the array overload.
     */
    protected long calculateIncrementalComponentSize(Hashtable doneHash, String comp) {
        if (comp == null) {
            return 0;
        }

        // Array of supported buildmodules
        String[] buildModules = ipp.supportedBuildModules(comp, installerAccess.getEncryptionLevel());

        return calculateIncrementalComponentSize(doneHash, comp, buildModules);
    }

    /**
     * Passing a null doneHash turns off duplicate skipping, which setComponentSize uses to show a
     * component's standalone size.
     */
    protected long calculateIncrementalComponentSize(Hashtable doneHash, String comp, String[] buildModules) {
        if (comp == null) {
            return 0;
        }

        DebugLog.debug(16, "DSU> calculateIncrementalComponentSize: for " + comp);

        long size;
        Long cachedSize;
        String hashKey;
        long totalSize = 0;

        // Base path is used to track duplicate buildmodules at this point on the filesystem
        String multiRoot = ipp.getProp(comp, "installDir");
        // Without installDir the key prefix is empty, so such modules share one namespace for
        // duplicate detection.
        if (multiRoot == null) {
            multiRoot = "";
        }

        String extraSpace = ipp.getProp(comp, "extraSpace");
        // With no supported modules the result is just the parsed extra space, or 0 if extraSpace
        // cannot be parsed.
        if (buildModules == null) {
            try {
                return addExtraSpace(0, extraSpace);
            } catch (NumberFormatException nfe) {
                // do not break the entire installation because of a wrong extra-space configuration
                ServerLog.warnln("DSU> returning 0, parsing extraSpace failed: " + nfe.getMessage());
                DebugLog.printStackTrace(nfe);
                return 0;
            }
        }

        for (int i = 0; i < buildModules.length; i++) {
            // Example key: installDir /opt/x and node name core give "/opt/x,core"; the same
            // module under another installDir is counted again.
            hashKey = multiRoot + "," + ipp.getNodeName(buildModules[i]);
            DebugLog.debug(19, "DSU> calculateIncremental for " + hashKey);
            // in case this buildmodule is needed by multiple product.xml's within the install, count it only ONCE by
            // using a composite key based on multiROOT,BuildModule

            if ((doneHash != null) && (doneHash.get(hashKey) != null)) {
                // did this one already
                continue;
            } else if (doneHash != null) {
                doneHash.put(hashKey, "true");
            }

            size = 0;
            cachedSize = (Long) bmSizeHash.get(hashKey);
            if (cachedSize == null) {
                // Compressed sizes are used for the image writer and for download estimates,
                // expanded sizes otherwise; the result is cached under the same key either way.
                if (installerAccess.isImageWriterInstall() || getDownloadSize()) {
                    ServerLog.println("DSU> image writer or calc download, use compressed size");
                    size = ipp.buildModuleCompressedSize(buildModules[i]);
                } else {
                    ServerLog.println("DSU> use expanded size");
                    size = ipp.buildModuleExpandedSize(buildModules[i]);
                }

                bmSizeHash.put(hashKey, size);
            } else {
                size = cachedSize.longValue();
            }

            totalSize += size;
            DebugLog.debug(19, "DSU> size += " + size + " for " + buildModules[i] + " total is now "
                    + totalSize);
        }

        // A malformed extraSpace is logged and the module total is returned without it, so one bad
        // property does not stop the install.
        try {
            totalSize = addExtraSpace(totalSize, extraSpace);
        } catch (NumberFormatException nfe) {
            // do not break the entire installation because of a wrong extra-space configuration
            ServerLog.warnln("DSU> parsing extraSpace failed: " + nfe.getMessage());
            DebugLog.printStackTrace(nfe);
        }

        // The two branches differ only in the log text; the returned total is the same.
        if (installerAccess.isImageWriterInstall() && installerAccess.isFeatureEnabled("buildModuleCompressedSize")) {
            ServerLog.println("DSU> calculateIncremental... returns ", Long.toString(totalSize >> 10),
                    "KB for compronent ", comp, " and 20% extra added for safety");
        } else {
            ServerLog.println("DSU> calculateIncremental... returns ", Long.toString(totalSize >> 10),
                    "KB for component ", comp, " already containing ", extraSpace,
                    " extra space and doubled because of the ", "buildmodule");
        }
        return totalSize;
    }

    /**
     * Units are checked in the order %, G, M, k, and a unit must follow at least one character, so
     * "M" alone is parsed as a plain number and throws NumberFormatException.
     */
    protected long addExtraSpace(long size, String extraSpace) throws NumberFormatException {
        int idx;
        long add;

        // Extra space applies only to real installs measured by expanded size; blank values, the
        // image writer and download mode return size unchanged.
        if (extraSpace == null || extraSpace.trim().equals("") || installerAccess.isImageWriterInstall()
                || getDownloadSize()) {
            ServerLog.println("DSU> do not add extra space");
            return size;
        }

        // parse extra space
        if ((idx = extraSpace.indexOf('%')) > 0) {
            // percentage
            int pct = Integer.parseInt(extraSpace.substring(0, idx).trim());
            // Example: "10%" on 1,000,000 bytes adds 100,000, giving 1,100,000.
            add = (long) (((double) pct / 100) * size);
        } else if ((idx = extraSpace.indexOf('G')) > 0) {
            // Gigabytes
            add = Long.parseLong(extraSpace.substring(0, idx).trim()) << 30;
        } else if ((idx = extraSpace.indexOf('M')) > 0) {
            // Megabytes
            add = Long.parseLong(extraSpace.substring(0, idx).trim()) << 20;
        } else if ((idx = extraSpace.indexOf('k')) > 0) {
            // Kilobytes
            add = Long.parseLong(extraSpace.substring(0, idx).trim()) << 10;
        } else {
            // try as Bytes
            add = Long.parseLong(extraSpace.trim());
        }
        // The result is in bytes, like the size passed in.
        return size + add;
    }

    /**
     *  Show the size of the given node in a sub panel
     *  of the ComponentSelect panel if componentSizeLabel has been set.
     *
     *  @param node the ComponentSelectTreeNode to use for calculation
     */
    public void setComponentSize(CBTreeNode node) {
        // The size shown is standalone: no doneHash and no multiplier, so modules shared with
        // other selected components are included.
        DebugLog.debug(16, "DSU> setComponentSize on " + node);

        if (componentSizeLabel == null) {
            return;
        }

        // A null node clears the label, while a node of another type leaves the previous text in
        // place.
        if (node == null) {
            componentSizeLabel.setText("");
            return;
        }

        if (!(node instanceof ComponentSelectTreeNode)) {
            return;
        }

        DebugLog.debug(19, "DSU> node is not null and label is set");

        ComponentSelectTreeNode tNode = (ComponentSelectTreeNode) node;
        if (tNode.getCanonName() == null) {
            componentSizeLabel.setText("");
        } else {
            long compSize = 0;
            if (tNode instanceof LPSelectTreeNode) {
                compSize = ((LPSelectTreeNode) tNode).getSize();
            } else {
                compSize = calculateIncrementalComponentSize(null, tNode.getCanonName());
            }
            componentSizeLabel.setText(byteString(compSize));
            DebugLog.debug(16, "DSU> " + this + ".setComponentSize (" + (compSize >> 20) + "MB)");
            return;
        }
    }

    /**
     *  Show the to be installed size in a sub panel of the ComponentSelect
     *  panel by calling calculateTotalSize on the associated tree and
     *  writing the result to totalSizeLabel.
     */
    public void setTotalSize() {
        // totalSizeLabel must already be set, since it is written without a null check;
        // updatePanelInfo calls this only when it is.
        if (compTree == null) {
            return;
        }

        long totalSizeBytes = calculateTotalSize();
        totalSizeLabel.setText(byteString(totalSizeBytes));
        DebugLog.debug(16, "DSU> " + this + ".setTotalSize (" + (totalSizeBytes >> 20) + "MB)");

    }

    /**
     * Calculate a rough estimate of how much disk space is needed in order to
     * finish the entire download.
     */
    public void setDownloadSize() {

        // Disabled for the ImageReader but not the ImageWriter.
        if (installerAccess.isImageReaderInstall()) {
            // The image reader and non-installer runs get no download estimate.
            return;
        }

        if (!installerAccess.isInstaller()) {
            return;
        }

        if (compTree == null) {
            return;
        }

        // Make sure we recompute the size
        bmSizeHash = new Hashtable();

        // The previous flag is restored afterwards, so later total calculations go back to
        // expanded sizes.
        boolean oldDownloadSizeBool = getDownloadSize();
        setDownloadSize(true);
        long totalSizeBytes = calculateTotalSize();
        try {
            // Saves the estimate as an install variable; a refused write is logged and the label
            // is still updated.
            installerAccess.setInstallVar("com.wm.distman.custominstall.productTotalSize",
                    Long.toString(totalSizeBytes));
        } catch (IllegalAccessException e) {
            DebugLog.debug(12, "DSU> unable to store c.w.d.c.totalSizeBytes: " + e.getMessage());
        }

        String byteString = byteString(totalSizeBytes);
        // downloadSizeLabel must be set, since it is written without a null check.
        downloadSizeLabel.setText(byteString);
        ServerLog.println("DSU> setDownloadSize ", byteString);
        setDownloadSize(oldDownloadSizeBool);
        // Drop the compressed sizes so later calculations use the right sizes
        bmSizeHash = new Hashtable();
    }

    public long getBaseBytes() {
        return baseBytes;
    }

    /**
     * The byteDisplayString feature chooses which DistManUtils formatting overload is used.
     */
    public String byteString(long bytes) {
        String s;

        if (installerAccess.isFeatureEnabled("byteDisplayString")) {
            s = DistManUtils.byteDisplayString(bytes, false, true, false);
        } else {
            s = DistManUtils.byteDisplayString(bytes);
        }
        return s;
    }

    public void setCompInfoHash(Hashtable compInfoHash) {
        this.compInfoHash = compInfoHash;
    }

    /**
     * Widgets are read from compInfoHash only while their fields are still null, so a later change
     * to that table does not replace ones already taken.
     */
    public void updatePanelInfo(ComponentSelectTreeNode node) {
        if (compInfoHash == null) {
            return;
        }

        if (compTree == null) {
            compTree = (JTree) compInfoHash.get("compTree");
        }

        if (totalSizeLabel == null) {
            totalSizeLabel = (JLabel) compInfoHash.get("totalSize");
        }

        if (downloadSizeLabel == null) {
            downloadSizeLabel = (JLabel) compInfoHash.get("downloadSize");
        }

        if (componentSizeLabel == null) {
            componentSizeLabel = (JLabel) compInfoHash.get("componentSize");
        }

        // Refreshes run component, total, then download; the download pass clears bmSizeHash, so
        // the next refresh recomputes sizes.
        if (componentSizeLabel != null) {
            setComponentSize(node);
        }

        if (totalSizeLabel != null) {
            setTotalSize();
        }

        if (downloadSizeLabel != null) {
            setDownloadSize();
        }
    }

    /**
     * Callers who flip this themselves must also clear bmSizeHash, or cached sizes of the other
     * kind get reused.
     */
    public void setDownloadSize(boolean downloadSize) {
        this.downloadSize = downloadSize;
    }

    public boolean getDownloadSize() {
        return this.downloadSize;
    }
    
    /**
     * Download mode and the image reader give 1.0, the image writer 2.2, the installer 2.0, and
     * any other mode 1.0.
     */
    private double getMultiplier() {
        if (getDownloadSize()) {
            return 1.0;
        }
        double multiplier = uninstallMultiplier;
        
        if (installerAccess.isImageReaderInstall()) {
            return 1.0;
        } else if (installerAccess.isImageWriterInstall()) {
            return 2.2;
        } else if (installerAccess.isInstaller()) {
            return 2.0;      
        }  
        return 1.0;
    }
}
