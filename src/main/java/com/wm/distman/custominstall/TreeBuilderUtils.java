/*
 * Decides whether version numbers appear beside components and groups in selection trees, and
 * formats them. Both calculate methods take a product's version string and split it into parts
 * with DistManUtils.extractVersionStrings. They then choose how many parts to show: a per-product
 * length property read by versionLength and versionLengthAt takes precedence. Otherwise fixed name
 * lists in addComponentVersion and addGroupVersion decide whether a version shows at all, usually
 * with three parts. constructVersionString joins the chosen parts with dots and drops trailing
 * zero parts beyond the second.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Hashtable;

public class TreeBuilderUtils {

    /** Access to installer and installer-based utilities */
    protected IInstallerAccess installerAccess;

    /** Access to installer product props */
    protected InstallerProductProps ipp;

    /**
     * A lookup of node names whose components show a version (every value is "x"). It is built on
     * the first addComponentVersion call and kept for the life of this instance.
     */
    protected Hashtable compAddComponentVersionHash;

    public TreeBuilderUtils(IInstallerAccess installerAccess) {
	this.installerAccess = installerAccess;
	this.ipp             = installerAccess.getInstallerProductProps();
    }

    /**
     * Returns true for any product whose US display group is "Adapters", or whose node name is in
     * the fixed list below.
     */
    public boolean addComponentVersion(String product) {
	String groupUS = ipp.getProductDisplayGroupUS(product);
	if (groupUS.equals("Adapters")) {
	    DebugLog.println("TBUTIL> ACV0: add version to " + product);
	    return true;
	}
	if (compAddComponentVersionHash == null) {
	    compAddComponentVersionHash = new Hashtable();
	    String allowedVersions[] = {
		"commonDBScripts",
		"wmMainframePlugin",
		"wmDotNetPlugin",
		"BrokerAdmin",
		"JMSAdmin",
		"wmMainframePackage",
		"ModelerPkg",
		"ManagerServerBPManager",
		"wmDotNetPackage",
		"integrationServerWmWFServlet610",
		"Clarify",
		"peopleSoft",
		"PSEnterpriseOne",
		"msmq",
		"FlatFileMBCS",
		"LogUtil",
		"wmComauth",
		"PortalComponents",
		"WFBusMonitorPortlet",
		"WFInboxPortlet",
		"ServicenetUI",
		"PortalSharedComponents",
		"managerConsoleUI",
		"monitorUI",
		"optimizeUI",
		"fabric",
	    };
	    for (int ii = 0; ii < allowedVersions.length; ii++) {
		compAddComponentVersionHash.put(allowedVersions[ii], "x");
	    }
	}
	// The lookup uses the product's node name, not the product key passed in.
	if (compAddComponentVersionHash.get(ipp.getNodeName(product)) != null) {
	    DebugLog.println("TBUTIL> ACV1: add version to " + product);
	    return true;
	}
	DebugLog.println("TBUTIL> ACV2: no version to " + product);
	return false;
    }

    /**
     * Listed top-level groups never show a version, and any other top-level group (no slash) does.
     * Direct subgroups of Adapters or eStandards show one: "Adapters/X" is true, while
     * "Adapters/X/Y" falls through. Everything else returns the caller's addVersionSoFar.
     */
    public boolean addGroupVersion(boolean addVersionSoFar, String keyGroup) {
	if (keyGroup.equals("Adapters") ||
	    keyGroup.equals("Cross-component Documentation") ||
	    keyGroup.equals("eStandards") ||
	    keyGroup.equals("Common Files") ||
	    keyGroup.equals("Upgrade Utilities") ||
	    keyGroup.equals("My webMethods User Interfaces")) {
		DebugLog.println("TBUTIL> AGV1: " + keyGroup + " == false");
		return false;
	}

	if (keyGroup.indexOf('/') == -1) {
	    DebugLog.println("TBUTIL> AGV2: " + keyGroup + " == true");
	    return true;
	}

        String split[] = keyGroup.split("/");
	if ((keyGroup.startsWith("Adapters/") ||
	     keyGroup.startsWith("eStandards/")) &&
	    split.length == 2)
        {
	    DebugLog.println("TBUTIL> AGV3: " + keyGroup + " == true");
            return true;
        }
        if ( keyGroup.equals("Upgrade Utilities/Enterprise Upgrade Utility"))
	{
	    DebugLog.println("TBUTIL> AGV3: " + keyGroup + " == true");
	    return true;
	}
	DebugLog.println("TBUTIL> AGV4: " + keyGroup + " == " + addVersionSoFar);
	return addVersionSoFar;
    }

    public String calculateComponentVersionString(String product,
						  String cNodeVersion,
						  String versionString[]) {
	String superOverrideString;
	String retVal;

        DebugLog.println("TBU> call overrideVersionDisplay for " + product);
	// A non-null server-side override takes precedence over every rule below.
	superOverrideString = ServerSideUtils.overrideVersionDisplay(product, false);
	if (superOverrideString != null) {
	    DebugLog.println("TBU> result is " + superOverrideString);
	    return superOverrideString;
	}

	String s = ipp.productVersionString(product,
					    installerAccess.getEncryptionLevel());

	String versions[] = DistManUtils.extractVersionStrings(s);

	// When the version string yields no parts, null is returned and no version is displayed.
	if (versions == null) return null;

        DebugLog.println("TBU> calculateComponentVersionString ... cNodeVersion is " + cNodeVersion);

	// cNodeVersion is only used by the simplifiedDisplayVersion branch, so it is filled in here
	// when the caller passes none.
	if (cNodeVersion == null) {
	    if (installerAccess.isFeatureEnabled("productVersionString")) {
		DebugLog.println("TBU> new productVersionString routine exists");
		cNodeVersion = ipp.productVersionString(product, installerAccess.getEncryptionLevel(), true);
		DebugLog.println("TBU> version is " + cNodeVersion);
	    } else {
		cNodeVersion = ipp.productVersionString(product, installerAccess.getEncryptionLevel());
	    }
	}

	// A component uses only the first entry of its lengthVersionString property; -1 means no
	// override.
	int override = versionLengthAt(product, false, 0);

	if (override != -1) {
	    return constructVersionString(versions, override);
	}

	if (versionString != null) {
	    retVal = DistManUtils.simplifiedDisplayVersion(cNodeVersion,
							   versionString);
	    DebugLog.println("TBU> in: " + cNodeVersion);
	    DebugLog.println("TBU> out: " + retVal);
	    for (int ii = 0; ii < versionString.length; ii++) {
		DebugLog.println("TBU> " + ii + " : " + versionString[ii]);
	    }
	    return retVal;
	}

	// With no override and no caller-supplied strings, listed components show three parts and all
	// others show none.
	if (addComponentVersion(product)) {
	    return constructVersionString(versions, 3);
	}

	return null;
    }

    public String calculateGroupVersionString(String product,
					      String buildKey,
					      boolean defaultAddVersion)
    {
	String displayGroupVersion;

	// A non-empty displayGroupVersion property replaces the product's version string as the source
	// of the group's number.
	displayGroupVersion = ipp.getProp(product, "displayGroupVersion");

	if (displayGroupVersion == null ||
	    displayGroupVersion.equals("")) {

	    displayGroupVersion = ipp.productVersionString(product,
							   installerAccess.getEncryptionLevel());
	}

	String versions[] = DistManUtils.extractVersionStrings(displayGroupVersion);
	if (versions == null) return null;

	String split[] = buildKey.split("/");
	// The depth of buildKey selects the length entry: "A/B" has two segments and uses index 1.
	int override = versionLengthAt(product, true, split.length - 1);
	DebugLog.println("TBU> calculateGroupVersionString: possible override for " + buildKey + " is " + override);

	if (override != -1) {
	    return constructVersionString(versions, override);
	}

	if (!addGroupVersion(defaultAddVersion, buildKey)) return null;

	int numDigits = 3;

	// The two My webMethods Server FCS group prefixes show four parts instead of three.
	if (buildKey.startsWith("My webMethods Server Enterprise Edition (FCS") ||
	    buildKey.startsWith("My webMethods Server (FCS")) {
		DebugLog.println("TBU> #1 Set numDigits == 4");
		numDigits = 4;
	    
	}

	if (!addGroupVersion(defaultAddVersion, buildKey) &&
	    !defaultAddVersion)
	{
	    return null;
	}

	return constructVersionString(versions, numDigits);
    }

    /**
     * Returns -1 when there is no override. Groups index the entries by pos, and a single entry
     * applies at every depth. For example, with "3,4", pos 1 gives 4 and pos 2 gives -1, while "3"
     * at pos 5 gives 3. A negative pos gives -1.
     */
    protected int versionLengthAt(String product, boolean group, int pos) {
	int ints[];

	ints = versionLength(product, group);

	if (ints == null) return -1;

	if (!group) {
	    return ints[0];
	} else {
	    if (pos >= ints.length) {
		if (ints.length == 1) {
		    return ints[0];
		} else {
		    return -1;
		}
	    } else if (pos <= -1) {
		return -1;
	    } else {
		return ints[pos];
	    }
	}
    }

    /**
     * Entries come from DistManUtils.scalarToArray. Negative or unparsable entries become -1,
     * which means no override at that position.
     */
    protected int[] versionLength(String product, boolean group) {
	int len = 0;
        int retVal[];

	if (product == null) return null;

	String lenString = ipp.getProp(product,
				       (group ? "lengthGroupVersionString" : "lengthVersionString"));
	if (lenString == null) return null;
	String commaSep[] = DistManUtils.scalarToArray(lenString);
	retVal = new int[commaSep.length];
	for (int ii = 0; ii < commaSep.length; ii++) {
	    try {
		len = Integer.parseInt(commaSep[ii]);
		if (len < 0) len = -1;
		retVal[ii] = len;
	    } catch (NumberFormatException nfe) {
		DebugLog.println("TBU> NumberFormatException for length[Group]VersionString " + lenString +
				 " from product " + product + " @" + ii);
		retVal[ii] = -1;
	    }
	}
	return retVal;
    }

    /**
     * The part count is capped at the number of parts available. Trailing "0" parts are trimmed,
     * but never below two parts, so ["6","5","0","0"] with 4 gives "6.5" and ["7","0"] with 2
     * gives "7.0". A count of 0 gives an empty string.
     */
    protected String constructVersionString(String versions[], int numDigits) {
	StringBuffer sB = new StringBuffer();

	if (numDigits > versions.length) numDigits = versions.length;

	while (numDigits > 2) {
	    if (!versions[numDigits-1].equals("0")) break;
	    numDigits--;
	}

	for (int ii = 0; ii < numDigits; ii++) {
	    if (ii != 0) sB.append(".");
	    sB.append(versions[ii]);
	}
	return sB.toString();
    }
}
