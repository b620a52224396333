package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Comparator;

/**
 * Sorts ComponentSelectTreeNode objects to show latest versions at the
 * top of display lists followed by items whose sortHint values are
 * non-zero, followed by all others.
 *
 */ 

public class ComponentSelectTreeSort 
  implements Comparator
{
  protected IInstallerAccess installerAccess;
  protected InstallerProductProps ipp;

  public ComponentSelectTreeSort(IInstallerAccess lia) {
    DebugLog.println("IInstallerAccess: "+lia);
    installerAccess=lia;
    ipp=lia.getInstallerProductProps();
  }

  /**
   * @return -1, 0, 1, depending on the rules of this class
   *         and the two objects being categorized. 
   * The rules. Called when a < b is asked comparator returns -1
   *  Rule 1 newer versions of an item are sorted BEFORE the older versions
   *  Rule 2 sort hint > 0? values < sort hint belongs AFTER (bigger numbers are better)
   *  Rule 3 name alphanumeric
   */ 
  public int compare(Object aA, Object aB) {
    ComponentSelectTreeNode a = (ComponentSelectTreeNode)aA;
    ComponentSelectTreeNode b = (ComponentSelectTreeNode)aB;

    String canonA=a.getCanonName();
    String canonB=b.getCanonName();

    if(canonA!=null && canonB!=null && ipp.getNodeName(canonA).equals(ipp.getNodeName(canonB))) {
      // same product, but different versions, so newer always come first.
      String aVersionStr=null;
      String bVersionStr=null;
      aVersionStr=ipp.productVersionString(a.canonName,installerAccess.getEncryptionLevel());
      bVersionStr=ipp.productVersionString(b.canonName,installerAccess.getEncryptionLevel());
      DebugLog.println("CSTS> "+a+" versus "+b+" VERSIONS rule");
      return DistManUtils.compareVersions(bVersionStr,aVersionStr);  
    } 
    else {
      double aSortHint=a.getSortHint();
      double bSortHint=b.getSortHint();
      DebugLog.println("CSTS> SortHints? "+aSortHint+","+bSortHint);
      if(aSortHint!=0 || bSortHint!=0) {
        if(aSortHint>bSortHint) {
          DebugLog.println("CSTS> "+a+" "+aSortHint+
                           " versus "+b+" "+bSortHint+" SORTHINT rules -1");
          return -1;
        } else if(bSortHint>aSortHint) {
          DebugLog.println("CSTS> "+a+" "+aSortHint+
                           " versus "+b+" "+bSortHint+" SORTHINT rules 1");
          return 1;
        }
      }
      // or 0.0 & 0.0 or equal non-zero values
      DebugLog.println("CSTS> "+a+" versus "+b+" NAME rules");
      return a.getNodeString().compareToIgnoreCase(b.getNodeString());
    }
  }
}
