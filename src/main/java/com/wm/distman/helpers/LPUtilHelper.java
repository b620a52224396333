/*
 * Implements ILPUtilHelper by passing matchLP calls, products and lp unchanged, to an
 * LPSelectUtils built from the installer access given at construction.
 */
package com.wm.distman.helpers;

import com.wm.distman.custominstall.LPSelectUtils;
import com.wm.distman.install.IInstallerAccess;

public class LPUtilHelper implements ILPUtilHelper
{
    private LPSelectUtils lpSelectUtils = null;
    public LPUtilHelper(IInstallerAccess installerAccess)
    {
        this.lpSelectUtils = new LPSelectUtils(installerAccess);
    }
    
    public String[] matchLP(String[] products,
            String lp) 
    {
        return lpSelectUtils.matchLP(products,lp);
    }
}
