package com.wm.distman.custominstall;

import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Generic server side class. Implements general functions used by objects on
 * the server side.
 */
public class GenericServerSide {
    /**
     * the IInstallerAccess instance
     */
    protected IInstallerAccess installerAccess;
    
    /**
     * InstallerProductProps handle
     */
    protected InstallerProductProps ipp;

    /**
     * subsystems to be installed
     */
    protected String[] remoteProducts;

    /**
     * subsystems currently installed
     */
    protected String[] localProducts;

    /**
     * set to true if this installer is running on the remote side.
     */
    protected boolean isInstaller;

    /**
     * key is the node name of a localProduct, value is the localProduct
     */
    protected Hashtable localHash;

    /**
     * Constructor.
     * 
     * @param installerAccess
     *            the IInstallerAccess instance
     */
    public GenericServerSide(IInstallerAccess installerAccess) {
	init(installerAccess);
    }

    /**
     * initializes the class
     * 
     * @param installerAccess
     *            the IInstallerAccess instance
     */
    public void init(IInstallerAccess installerAccess) {
	if (installerAccess == null) {
	    return;
	}

	this.installerAccess = installerAccess;

	ipp = installerAccess.getInstallerProductProps();
	localProducts = ipp.getLocalProducts();
	remoteProducts = ipp.getRemoteProducts();
	isInstaller = installerAccess.isInstaller();
	localHash = new Hashtable();

        
	if (localProducts == null) {
	    return;
	}

	for (int i = 0; i < localProducts.length; ++i) {
	    localHash.put(ipp.getNodeName(localProducts[i]), localProducts[i]);
	}
    }

    /**
     * gets a formatted string from the resource bundle.
     * 
     * @param key
     *            the key into the resource bundle
     * @return the formatted string or null
     */
    String msg(String key) {
	return msg(key, (String[]) null);
    }

    /**
     * gets a formatted string from the resource bundle.
     * 
     * @param key
     *            the key into the resource bundle
     * @param arg1
     *            arguments used in the formatting
     * @return the formatted string or null
     */
    String msg(String key, String arg1) {
	return msg(key, new String[] { arg1 });
    }

    /**
     * gets a formatted string from the resource bundle.
     * 
     * @param key
     *            the key into the resource bundle
     * @param arg1
     *            an argument used in the formatting
     * @param arg2
     *            an argument used in the formatting
     * @return the formatted string or null
     */
    String msg(String key, String arg1, String arg2) {
	return msg(key, new String[] { arg1, arg2 });
    }

    /**
     * gets a formatted string from the resource bundle.
     * 
     * @param key
     *            the key into the resource bundle
     * @param arg1
     *            an argument used in the formatting
     * @param arg2
     *            an argument used in the formatting
     * @param arg3
     *            an argument used in the formatting
     * @return the formatted string or null
     */
    String msg(String key, String arg1, String arg2, String arg3) {
	return msg(key, new String[] { arg1, arg2, arg3 });
    }

    /**
     * gets a formatted string from the resource bundle.
     * 
     * @param key
     *            the key into the resource bundle
     * @param arg1
     *            an argument used in the formatting
     * @param arg2
     *            an argument used in the formatting
     * @param arg3
     *            an argument used in the formatting
     * @param arg4
     *            an argument used in the formatting
     * @return the formatted string or null
     */
    String msg(String key, String arg1, String arg2, String arg3, String arg4) {
	return msg(key, new String[] { arg1, arg2, arg3, arg4 });
    }

    /**
     * gets a formatted string from the resource bundle.
     * 
     * @param key
     *            the key into the resource bundle
     * @param arg1
     *            an argument used in the formatting
     * @param arg2
     *            an argument used in the formatting
     * @param arg3
     *            an argument used in the formatting
     * @param arg4
     *            an argument used in the formatting
     * @param arg5
     *            an argument used in the formatting
     * @return the formatted string or null
     */
    String msg(String key, String arg1, String arg2, String arg3, String arg4,
	    String arg5) {
	return msg(key, new String[] { arg1, arg2, arg3, arg4, arg5 });
    }

    /**
     * gets a formatted string from the resource bundle.
     * 
     * @param key
     *            the key into the resource bundle
     * @param args
     *            arguments used in the formatting
     * @return the formatted message or null
     */
    String msg(String key, String[] args) {
	ResourceBundle rb = installerAccess.getResourceBundle();
	if (rb == null) {
	    return null;
	}

	if (args == null) {
	    return DistManUtils.msg(rb, key);
	} else {
	    return DistManUtils.msg(rb, key, args);
	}
    }
}
