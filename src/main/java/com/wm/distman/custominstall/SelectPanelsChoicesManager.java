/*
 * Works out which products an unattended install should select, and keeps that list in
 * silentInstallProducts between calls. updateSilentInstallProducts joins the stored list with the
 * products the user has enabled, drawn from the remote list when running as the installer and from
 * the local list otherwise. It skips uninstall, language-pack and wrong doc-type products, tracks
 * the highest version per node, and rebuilds the stored list from the result. The constructor
 * reads the product properties once, and every later lookup goes through them.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SelectPanelsChoicesManager {
    
    private IInstallerAccess installerAccess;
    private String[] silentInstallProducts;
    private InstallerProductProps ipp;
    /**
     * When true, only products of type DocType are considered; when false, those products are
     * excluded.
     */
    private boolean docType;
    
    public SelectPanelsChoicesManager(IInstallerAccess installerAccess, boolean docType) {
        
        this.installerAccess = installerAccess;
        this.docType = docType;
        ipp = installerAccess.getInstallerProductProps();
    }
    
    public void setSilentInstallProducts(String[] silentInstallProducts) {
     
        // The array is stored as given, and null is accepted; the loop below only logs the
        // entries.
        this.silentInstallProducts = silentInstallProducts;
        if(silentInstallProducts == null) {
            ServerLog.println("SPCM> set silentInstallProducts == NULL");
            return;
        }
        for(int i = 0; i< silentInstallProducts.length; i++){
            ServerLog.println("SPCM> setSilentInstallProducts "+i+" :: "+silentInstallProducts[i]);
        }
    }


    public String[] getSilentInstallProducts() {
        return silentInstallProducts;
    }


    /**
     * silentInstall param for unattended installs
     * add all products that have been enabled by user
     * keep products of a .latest branch that are the enabled
     * greatest version of their node.
     */
    public void updateSilentInstallProducts() {
        ServerLog.println("SPCM> updateSilentInstallProducts ... docType? "+docType);
        // Starts from the previously stored list, so earlier choices take part in the rebuild; the
        // set drops duplicates between old and newly enabled entries.
        HashSet silentSet = new HashSet();
        
        if(silentInstallProducts != null) {             
            for(int i = 0; i < silentInstallProducts.length; i++) {
                silentSet.add(silentInstallProducts[i]);
            }
        }
        
        String[] products = null;
        if(installerAccess.isInstaller()) {
            products = ipp.getRemoteProducts();
        }
        else {
            products = ipp.getLocalProducts();
        }
        // greatestHash maps a node name to the product with the highest version seen so far, and
        // versionHash maps the node to that product's version string.
        Hashtable greatestHash = new Hashtable();
        Hashtable versionHash = new Hashtable();
        
        HashSet enabledSet = new HashSet();
        for(int i = 0; i< products.length; i++){         
           
            //skip uninstall and language pack products
            if(ipp.productIsOfType(products[i], "UninstallType") == true ||
               ipp.productIsLanguagePackType(products[i]) == true) {
                continue;
            }

            // docType false -> no doc prods
            // docType true  -> only doc prods
            if(ipp.productIsOfType(products[i], "DocType") != docType) {
                ServerLog.println("SPCM> docType for "+products[i]+" is "+
                                  ipp.productIsOfType(products[i], "DocType")+
                                  " doesn't match what we are looking for, ignore");
                continue;
            }
            
            String nodeName = ipp.getNodeName(products[i]);
            String existVersion = (String)versionHash.get(nodeName);
            String newVersion = ipp.productVersionString(products[i], installerAccess.getEncryptionLevel());

            // A product replaces the recorded one only when compareVersions returns 1; for
            // versions 2.0 then 3.0 then 3.0 on one node, the first 3.0 wins and the later equal
            // one is kept out.
            if(existVersion == null || DistManUtils.compareVersions(newVersion, existVersion) == 1) {
                greatestHash.put(ipp.getNodeName(products[i]), products[i]);
                versionHash.put(ipp.getNodeName(products[i]), newVersion);
            }
            
            // Enabled products go in both sets: enabledSet marks them for direct acceptance, and
            // silentSet makes sure they are visited below.
            if(ipp.productIsEnabled(products[i])) {                
                enabledSet.add(products[i]);
                silentSet.add(products[i]);
            }
        }
        
        // No old and no enabled products leaves the field null rather than an empty array.
        if(silentSet.size() == 0) {
            this.silentInstallProducts = null;
            return;
        }

        Vector silentVec = new Vector();

        Iterator it = silentSet.iterator();
        while(it.hasNext()) {
            String silentProduct = (String)it.next();
            
            // Entries in silentSet that are not enabled, including every product carried over from
            // the old list, fall through to the .latest check; entries that fail it are dropped.
            if(enabledSet.contains(silentProduct)) {
                // product has been enabled, it gets in silent options
                ServerLog.println("SPCM> product ", silentProduct, " is enabled, store in silent options"); 
                silentVec.add(silentProduct);
                continue;
            }
            else {
                // check if this .latest product is the enabled greatest version of its node
                String nodeName = ipp.getNodeName(silentProduct);
                // The build text is the path segment returned by subPath(product, 2, 2); a null
                // result skips the product.
                String build = ipp.subPath(silentProduct, 2, 2);
                // Besides the .latest or .LATEST suffix, the product must be the recorded greatest
                // product of its node and also be in enabledSet.
                if(build!=null && (build.endsWith(".latest") || build.endsWith(".LATEST"))) {
                    String greatestProduct = (String)greatestHash.get(nodeName);
                    if(greatestProduct != null && greatestProduct.equals(silentProduct)) {
                        if(enabledSet.contains(greatestProduct)) {     
                            // build is latest branch and we have an enabled product of this branch,
                            // store in silent options
                            ServerLog.println("SPCM> product ", silentProduct, " matches enabled greatest product ", greatestProduct, " store in in silent options"); 
                            silentVec.add(silentProduct);
                        }
                    }
                }
            }
        }

        // The order follows HashSet iteration, so it need not match the order of the old list or
        // of the product list.
        this.silentInstallProducts = new String[silentVec.size()];
        for(int i = 0; i < silentVec.size(); i++) {
            this.silentInstallProducts[i] = (String)silentVec.elementAt(i);
        }

        for(int i = 0; i< silentInstallProducts.length; i++){
            DebugLog.println("SPCM> "+i+" : "+silentInstallProducts[i]);
        }
    }
    
}
