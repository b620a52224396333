package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Comparator;

public class ComponentSelectTreeComparator implements Comparator
{
	protected IInstallerAccess installerAccess;
	protected InstallerProductProps ipp;

	public ComponentSelectTreeComparator(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
		ipp = installerAccess.getInstallerProductProps();
	}

	public int compare(Object o1, Object o2) {
		ComponentSelectTreeNode n1 = (ComponentSelectTreeNode) o1;
		ComponentSelectTreeNode n2 = (ComponentSelectTreeNode) o2;

		// if we have node names, and they match, avoid comparing by name
		String canonName1 = n1.getCanonName();
		String canonName2 = n2.getCanonName();

		// special case, for any JDK's we have, compare versions, since
		// pattern nodes may cause us to match two or more different products
		// from the node name perspective
		if (canonName1 != null && canonName2 != null) {
			if (ipp.getNodeName(canonName1).equals(ipp.getNodeName(canonName2))
				||
				(	ipp.productIsOfType(canonName1, "JDKType") &&
					ipp.productIsOfType(canonName2, "JDKType")
				)
				) {
				// compare versions, higher versions first
				String v1 = null;
				String v2 = null;
				v1 = ipp.productVersionString(n1.canonName, installerAccess.getEncryptionLevel());
				v2 = ipp.productVersionString(n2.canonName, installerAccess.getEncryptionLevel());
				DebugLog.println("CSTS> " + n1 + " versus " + n2 + " VERSIONS rule");
				return DistManUtils.compareVersions(v2, v1);
			}
		}

		// if we have sort hints, use those
		double sortHint1 = n1.getSortHint();
		double sortHint2 = n2.getSortHint();
DebugLog.println("CSTC> SortHints? " + sortHint1 + "," + sortHint2);
		if (sortHint1 != 0 || sortHint2 != 0) {
			if (sortHint1 > sortHint2) {
				DebugLog.println("CSTS> " + n1 + " " + sortHint1 + " versus " + n2 + " " + sortHint2 + " SORTHINT rules -1");
				return -1;
			}
			if (sortHint2 > sortHint1) {
				DebugLog.println("CSTS> " + n1 + " " + sortHint1 + " versus " + n2 + " " + sortHint2 + " SORTHINT rules 1");
				return 1;
			}
		}

		// otherwise fall back to alphabetical ordering by node string
		DebugLog.println("CSTS> " + n1 + " versus " + n2 + " NAME rules");
		return n1.getNodeString().compareToIgnoreCase(n2.getNodeString());
	}
}
