/*
 * When the installer is building an install image, this produces an HTML page describing that
 * image and adds it to the image as ImageContents.html. writeTOC writes header facts first: the
 * image path, the current date, the platform, the client and server installer versions and the
 * total size. It can also add the distribution server URL base as an HTML comment. It then renders
 * the component tree and, if one exists, the language-pack tree, each as a table. insertTable
 * writes the caption and header rows, and addNodeStrings walks the tree with addNodeString
 * emitting one indented row per node.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DSConnect;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageWriter;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.tree.TreeNode;

/** Write a table of contents page into the install image if the image writer is active */
public class TOCWriter {

        /** Access to installer and installer-based utilities */
    private IInstallerAccess installerAccess;

        /** Access to the installer's resource bundle */
    private ResourceBundle resourceBundle;

        /** Access to the install image writer */
    private InstallImageWriter iiw;

        /** Access to installer product props */
    private InstallerProductProps ipp;

    private Hashtable sizeHash;

    /**
     * Computes the total size of the component tree and turns byte counts into display strings for
     * every size cell.
     */
    private DiskspaceUtils dsu;

    /** Remember references to the installer and its helpers */
    public TOCWriter(IInstallerAccess installerAccess) {
	this.installerAccess = installerAccess;
	this.iiw             = installerAccess.getInstallImageWriter();
	this.resourceBundle  = installerAccess.getResourceBundle();
	this.ipp             = installerAccess.getInstallerProductProps();
	this.sizeHash        = new Hashtable();
	this.dsu             = new DiskspaceUtils(installerAccess);
    }

    /** Write out the table of contents page as ImageContents.html */
    public void writeTOC() {

        CBTreeNode rootNode;

	// Ordinary installs get no page, so none of the tree building below runs for them.
	if (!installerAccess.isImageWriterInstall()) return;

	StringBuffer sB = new StringBuffer();
	sB.append("<html>\n");
	sB.append("<head>\n");
	File imageFile = iiw.getImageFile();
	sB.append("<title>Install Image ");
	sB.append(imageFile.getName());
	sB.append("</title>\n");
	sB.append("</head>\n");
	sB.append("<body>\n");

	// The component tree is rebuilt from installer state here. Its root is used as a CBTreeNode
	// for the table code and as a ComponentSelectTreeNode for the size total.
	ReadyFinishTreeBuilder rfTreeBuilder = new ReadyFinishTreeBuilder(installerAccess);
	ComponentSelectTreeModel model = rfTreeBuilder.buildTree();
	rootNode = (CBTreeNode) model.getRoot();

        ReadyFinishLPTreeBuilder rfLPTreeBuilder = new ReadyFinishLPTreeBuilder(installerAccess);
        LPSelectTreeModel lpModel = rfLPTreeBuilder.buildTree();
	// The language-pack model may be null, and then no second table is written.
	CBTreeNode lpRootNode = null;
	if (lpModel != null) {
	    lpRootNode = (CBTreeNode) lpModel.getRoot();
	}

	sB.append(msg("TOC.imageName", imageFile.getAbsolutePath()) + "\n");

	SimpleDateFormat sdf = new SimpleDateFormat();
	sB.append(msg("TOC.date", sdf.format(new Date())) + "\n");

	// When the installer reports no image platform, DistManUtils.pkgString() supplies the platform
	// key instead.
	String platform = installerAccess.getImagePlatform();
	if (platform == null) {
	    platform = DistManUtils.pkgString();
	}
	// With a known description, TOC.platform1 shows both the description and the key; otherwise
	// TOC.platform2 shows only the key.
	String description = DistManUtils.getPlatformDescription(platform);
	if (description != null) {
	    sB.append(msg("TOC.platform1", description, platform) + "\n");
	} else {
	    sB.append(msg("TOC.platform2", platform) + "\n");
	}

	String clientVersion = installerAccess.getInstallerVersion(true);
	// When the installer supports calcDisplayVersionString, the computed display version replaces
	// the raw installer version; the same applies to the server version below.
	if (installerAccess.isFeatureEnabled("calcDisplayVersionString")) {
	    clientVersion = DistManUtils.calcDisplayVersionString(true);
	}
        sB.append(msg("TOC.clientVersion",clientVersion) + "\n");

	String serverVersion = installerAccess.getInstallerVersion(false);
	if (installerAccess.isFeatureEnabled("calcDisplayVersionString")) {
	    serverVersion = DistManUtils.calcDisplayVersionString(false);
	}
        sB.append(msg("TOC.serverVersion",serverVersion) + "\n");

	// Only the component tree counts toward this total, so language-pack sizes are left out of it.
	long totalSize = dsu.calculateTotalSize((ComponentSelectTreeNode)rootNode, true);
	String sizeString = dsu.byteString(totalSize);
        sB.append(msg("TOC.totalSize",sizeString) + "\n");

	DSConnect dsc = null;
	// If getDSConnect throws IllegalAccessException, dsc stays null and the URL comment is simply
	// left out.
	try {
	    dsc = installerAccess.getDSConnect();
	} catch (IllegalAccessException iae) {}
	if (dsc != null) {
	    String urlBase = dsc.getURLBase();
	    if (urlBase != null) {
		// The URL base goes into an HTML comment, so it is kept in the page source but not
		// rendered.
		sB.append("<!-- URLBase: ");
		sB.append(urlBase);
		sB.append(" -->\n");
	    }
	}

	sB.append("<p>\n");

	int maxDepth = -1;
	Enumeration e;

	if (rootNode != null) {
	    // getPath counts the root as one element, so after the decrement maxDepth is the deepest
	    // level below the root. For example, a tree root→group→product has a longest path of 3,
	    // which gives maxDepth 2.
	    e = rootNode.depthFirstEnumeration();
	    while (e.hasMoreElements()) {
		CBTreeNode cNode = (CBTreeNode)e.nextElement();
		TreeNode path[] = cNode.getPath();
		if (path.length > maxDepth) maxDepth = path.length;
	    }
	    maxDepth -= 1;
	    DebugLog.println("TOCW> max path length is " + maxDepth);
	    insertTable(sB, imageFile.getName(), maxDepth, rootNode, false);
	}

	if (lpRootNode != null) {
	    sB.append("<p>\n");

	    maxDepth = -1;
	    e = lpRootNode.depthFirstEnumeration();
	    while (e.hasMoreElements()) {
		CBTreeNode cNode = (CBTreeNode)e.nextElement();
		TreeNode path[] = cNode.getPath();
		if (path.length > maxDepth) maxDepth = path.length;
	    }
	    maxDepth -= 1;
	    DebugLog.println("TOCW> lp node path length is " + maxDepth);
	    insertTable(sB, imageFile.getName(), maxDepth, lpRootNode, true);
	}

	sB.append("</body>\n");
	sB.append("</html>\n");

	byte[] byteArray = null;
	try {
	    // Any failure in encoding or adding to the image is only logged, and the install carries
	    // on without the page.
	    byteArray = sB.toString().getBytes("UTF8");
	    iiw.addToImage(byteArray,"ImageContents.html");
	} catch (Exception ee) {
	    DebugLog.println("TOCW> error: exception when writing out ImageContents.html: " + ee.toString());
	}
    }

    /**
     * Caption and header texts come from the resource bundle. Each row uses exactly maxDepth cells
     * for its name (filler plus colspan), so the product header receives maxDepth.
     */
    protected void insertTable(StringBuffer sB, String imageName, int maxDepth, CBTreeNode rootNode, boolean langpack) {
	sB.append("<table border=\"0\" cellpadding=\"2\" width=\"100%\">\n");
	String captionKey = "TOC.tableCaption";
	if (langpack) captionKey = "TOC.lpTableCaption";
	sB.append(msg(captionKey, imageName) + "\n");
	sB.append(msg("TOC.productHeader", Integer.toString(maxDepth)) + "\n");
	sB.append(msg("TOC.versionHeader") + "\n");
	sB.append(msg("TOC.sizeHeader") + "\n");
	addNodeStrings(maxDepth, sB, rootNode);
	sB.append("</table>\n");
    }

    /**
     * Visits nodes in pre-order, so each row sits directly above its descendants' rows. The root
     * passed in gets no row of its own.
     */
    protected void addNodeStrings(int maxDepth, StringBuffer sB, CBTreeNode node) {
	if (node == null) return;
	Enumeration e;
	e = node.children();
	while (e.hasMoreElements()) {
	    CBTreeNode cNode = (CBTreeNode)e.nextElement();
	    addNodeString(maxDepth, sB, cNode);
	    addNodeStrings(maxDepth, sB, cNode);
	}
    }

    protected void addNodeString(int maxDepth, StringBuffer sB, CBTreeNode node) {
	ComponentSelectTreeNode cNode = null;
	LPSelectTreeNode lpNode = null;
	String canonName;
	boolean groupNode;
	String byteString = null;

	// Language-pack nodes carry their own size. Component nodes get their size later, from the
	// build modules.
	if (node instanceof LPSelectTreeNode) {
	    lpNode = (LPSelectTreeNode)node;
	    byteString = dsu.byteString(lpNode.getSize());
	} else if (node instanceof ComponentSelectTreeNode) {
	    cNode = (ComponentSelectTreeNode)node;
	} 

	// Nodes of any other type get no row, but addNodeStrings still visits their children.
	if (cNode == null && lpNode == null) return;

	sB.append("<tr align=left>\n");
	TreeNode path[] = node.getPath();
	// pathLen is the depth below the root, which is 1 for the root's direct children.
	int pathLen = path.length - 1;
	// With maxDepth 3 and pathLen 2, colspan is 2 and filler is 1. That gives one blank cell and a
	// name spanning two cells, three columns in all, so deeper nodes appear further indented.
	int colspan = maxDepth - pathLen + 1;
	int filler = maxDepth - colspan;
	for (int ii = 0; ii < filler; ii++) {
	    sB.append("<td colspan=1>&nbsp</td>\n");
	}
	sB.append("<td colspan=" + colspan + ">" + node.getDisplayString() + "</td>\n");

	canonName  = null;
	groupNode  = false;

	if (cNode != null) {
	    canonName = cNode.getCanonName();
	    // A component without a canonical name is treated as a group, and its version and size
	    // cells are left blank.
	    if (canonName == null) groupNode = true;
	    DebugLog.println("TOCW> pathLen for " + cNode.getDisplayString() + " is " + pathLen);
	} 

	if (lpNode != null) {
	    if (!lpNode.isProduct()) groupNode = true;
	}

	if (groupNode) {
	    sB.append("<td>&nbsp</td>\n");
	    sB.append("<td>&nbsp</td>\n");
	} else {
	    String productVersion = null;

	    // A language-pack version string wins. Without one, the version comes from the product
	    // properties keyed by canonName.
	    if (lpNode != null) {
		productVersion = lpNode.getVersionString();
	    } 

	    if (productVersion == null) {
		if (installerAccess.isFeatureEnabled("productVersionString")) {
		    productVersion = ipp.productVersionString(canonName, installerAccess.getEncryptionLevel(), true);
		} else {
		    productVersion = ipp.productVersionString(canonName, installerAccess.getEncryptionLevel());
		}
	    }

	    // Removes the 8-character "Version " prefix, so "Version 6.5" shows as "6.5".
	    if (productVersion.startsWith("Version ")) {
		productVersion = productVersion.substring(8);
	    }
	    sB.append("<td>" + productVersion + "</td>\n");

	    // Language-pack nodes already have a size string; components are sized by productSize.
	    if (byteString == null) {
		byteString = productSize(canonName);
	    }
	    sB.append("<td>" + byteString + "</td>\n");
	    DebugLog.println("TOCW> colspan for " + node.getDisplayString() + " == " + colspan);
	}
	sB.append("</tr>\n\n");
    }

    /** Looks up internationalized message for named key. */
    String msg(String key) {
        return(DistManUtils.msg(installerAccess.getResourceBundle(), key));
    }

    /** Looks up internationalized message for named key. */
    String msg(String key, String arg) {
        return(DistManUtils.msg(installerAccess.getResourceBundle(), key, arg));
    }

    /** Looks up internationalized message for named key. */
    String msg(String key, String arg1, String arg2) {
        return(DistManUtils.msg(installerAccess.getResourceBundle(), key, arg1, arg2));
    }

    /**
     * Adds up the expanded sizes of the build modules supported at the installer's encryption
     * level. With no modules the result is the formatted size of 0.
     */
    String productSize(String canonName) {
	long size = 0L;
	String buildModules[] = null;

	buildModules = ipp.supportedBuildModules(canonName,
						 installerAccess.getEncryptionLevel());
	if (buildModules != null) {
	    for (int ii = 0; ii < buildModules.length; ii++) {
		size += ipp.buildModuleExpandedSize(buildModules[ii]);
	    }
	}
	return dsu.byteString(size);
    }
}
