package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Comparator;

/**
 * The LPSelectTreeComparator sorts the nodes by their sort hint and then alphabetically,
 * ignoring case.
 */
public class LPSelectTreeComparator implements Comparator {
    protected IInstallerAccess installerAccess;
    protected InstallerProductProps ipp;

    /** Creates a new instance of LPSelectTreeComparator */
    public LPSelectTreeComparator(IInstallerAccess installerAccess) {
        this.installerAccess = installerAccess;
        ipp = installerAccess.getInstallerProductProps();
    }

    @Override
    public int compare(Object o1, Object o2) {
        LPSelectTreeNode n1 = (LPSelectTreeNode) o1;
        LPSelectTreeNode n2 = (LPSelectTreeNode) o2;

        // Default sort order
        double sortHint1 = n1.getSortHint();
        double sortHint2 = n2.getSortHint();

        if ((sortHint1 != 0) || (sortHint2 != 0)) {

            if (sortHint1 > sortHint2) {
                return -1;
            }
            if (sortHint2 > sortHint1) {
                return 1;
            }
        }
        // if hint is the same, or if there is no hint, do a case-Insensitive
        // sort
        return (n1.getNodeString().compareToIgnoreCase(n2.getNodeString()));
    }
}
