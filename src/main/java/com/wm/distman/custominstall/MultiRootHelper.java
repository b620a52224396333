package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 
 * Install time calculation helper methods.
 */
public class MultiRootHelper {

   protected InstallerProductProps ipp = null;
   protected IInstallerAccess installerAccess;
   protected MultiRootUtils mru;
   protected ArchiveHelper aH;
   protected Hashtable doNotArchiveHash = null;
   protected Hashtable localHash;
   protected String remoteProducts[];
   protected String localProducts[];
   
   private Set<String> partialOffBMSet;
   
   private Set<String> partialOnBMSet;
   
   private Set<String> partialProductsSet;
   
   public MultiRootHelper(IInstallerAccess iA){
       this(iA, new HashSet<String>(), new HashSet<String>(), new HashSet<String>());
   }

   public MultiRootHelper(IInstallerAccess iA, Set<String> partialOffBMSet, Set<String> partialOnBMSet,
         Set<String> partialProductsSet){
      
      this.installerAccess = iA;
      this.partialOffBMSet = partialOffBMSet;
      this.partialOnBMSet = partialOnBMSet;
      this.partialProductsSet = partialProductsSet;
      
      ipp = iA.getInstallerProductProps();
      mru = new MultiRootUtils(iA);
      aH  = new ArchiveHelper(iA);  
      remoteProducts  = ipp.getRemoteProducts();
      localProducts   = ipp.getLocalProducts();
      doNotArchiveHash = buildDoNotArchiveHash(localProducts);
      
      localHash = new Hashtable();
      if (localProducts != null) {
         for (int i = 0; i < localProducts.length; i++) {
            localHash.put(ipp.getNodeName(localProducts[i]), localProducts[i]);
         }
      }
   }
   
   /**
    * Return whether this in a revert install.
    * @return true if archiving is enabled and this is a revert install
    */
   protected boolean isRevertInstall(){
      if(FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving") &&
         installerAccess.isRevertInstall()){
         return true;
      }
      else {
         return false;
      }
   }
    
   /**
    * Returns the multi root number of the first product in <code>products</code> that
    * has one and is either the same component as <code>product</code> or shares its
    * install directory.
    *
    * @param product product
    * @param products the list of products sharing the multirootno
    * @param local whether the install directories are resolved locally or remotely
    * @return the multi root number, or null if none was found
    */
   protected String getMultiRootNo(String product, String[] products, boolean local){

      String iDir = ipp.productInstallDir(product, local, false);

      if(products == null) return null;
      String productName = ipp.getNodeName(product);
      for(int i = 0; i < products.length; i++){
    	  String no  = ipp.getProp(products[i], "installDirMultiRootNo");
          if(no != null){
        	  if(ipp.getNodeName(products[i]).equals(productName)){
        		  DebugLog.println("MRH> Return " + no + " because " + product + " is the same component as " + products[i]);
        		  return no;
        	  } else {
        		  String iDirCompare = ipp.productInstallDir(products[i], local, false);
        		  if(iDir.equals(iDirCompare)){
                            DebugLog.println("IPP> Return " + no + " because " + iDirCompare + " is the same as " + products[i]);	
        		  	return no;
        		  }
        	  }
        }
      }

      return null;
   }

    /**
     * Returns the multi root number for a component.
     * 
     * @param product The full name of the product including vendor
     */
    public String getMultiRootNo(String product){

        FeatureEnabledChecker fEC = new FeatureEnabledChecker(installerAccess);
        if(fEC.isFeatureEnabled("fixedGetMultiRootNo")) {
            return ipp.getMultiRootNo(product);
        }
        else {
            // use this method (a fixed version of ipp.getMultiRootNo())
            DebugLog.println("MRH> fixedGetMultiRootNo not implemented, use workaround");

            String no  = ipp.getProp(product, "installDirMultiRootNo");
            DebugLog.println("MRH> installDirMultiRootNo == " + no);
            if(no == null){
                String iDirLocal  = ipp.productInstallDir(product, true, false);
                if(iDirLocal.equals(installerAccess.getInstallDir())){
                    iDirLocal = null;
                }

                String iDirRemote = ipp.productInstallDir(product, false, false);
                if(iDirRemote.equals(installerAccess.getInstallDir())){
                    iDirRemote = null;
                }

                DebugLog.println("MRH> iDirLocal == " + iDirLocal + " iDirRemote == " + iDirRemote);

                //there is no multiRootNo if the product goes into the install directory itself
                if(iDirLocal == null && iDirRemote == null){
                    return null;
                }

                String iDir = iDirRemote;
                if(iDir == null) iDir = iDirLocal;

                //check against all locals
                if(localProducts != null){
                    for(int i = 0; i < localProducts.length; i++){
                        iDirLocal  = ipp.productInstallDir(localProducts[i], true, false);
                        if(iDirLocal != null){
                            if(iDirLocal.equals(iDir)){
                                no = ipp.getProp(localProducts[i], "installDirMultiRootNo");
                                if(no != null){
                                    DebugLog.println("MRH> Return multiRootNo " + no + " because local " + localProducts[i] + " shares the same installDir");
                                    return no;
                                }
                            }
                        }
                    }
                }

                //check against all remotes
                if(remoteProducts != null){
                    for(int i = 0; i < remoteProducts.length; i++){
                        iDirRemote  = ipp.productInstallDir(remoteProducts[i], false, false);
                        if(iDirRemote != null){
                            if(iDirRemote.equals(iDir)){
                                no = ipp.getProp(remoteProducts[i], "installDirMultiRootNo");
                                if(no != null){
                                    DebugLog.println("MRH> Return multiRootNo " + no + " because remote " + remoteProducts[i] + " shares the same installDir");
                                    return no;
                                }
                            }
                        }
                    }
                }

                //Grab the next multiroot number for the system
                no = grabNextMultiRootNo();
                ipp.setProp(product, "installDirMultiRootNo", no);
                DebugLog.println("MRH> IPP returned multiRootNo: " + no);
                return no;
            } else {
                ipp.setProp(product, "installDirMultiRootNo", no);
                return no;
            }
        }
    }

    /**
     * Grab the next multiRootNo for our system from the numbers stored in
     * installDirMultiRootNo of all local and remote components. Starting at 2,
     * the counter is raised for each taken number in ascending order until a
     * taken number exceeds it.
     * 
     * @return the new multi root number
     **/
    protected String grabNextMultiRootNo(){

       DebugLog.println("MRH> grabNextMultiRootNo");
       TreeMap taken = new TreeMap(); 

       if(localProducts != null){
          for(int i = 0; i < localProducts.length; i++){
             String no = ipp.getProp(localProducts[i], "installDirMultiRootNo");
             if(no != null)
                {
               DebugLog.println("MRH> Store " + no + " for " + localProducts[i]);	
               taken.put(new Integer(no), null);
                }
          }
       }

       if(remoteProducts != null){
          for(int i = 0; i < remoteProducts.length; i++){
             String no = ipp.getProp(remoteProducts[i], "installDirMultiRootNo");
             if(no != null)
                {
            	   DebugLog.println("MRH> Store " + no + " for " + remoteProducts[i]);	
                   taken.put(new Integer(no), null);
                }
          }
       }

       int lastNo = 2;

       if(taken.isEmpty()){
          DebugLog.println("EMPTY:, return 2");	
          return "2";
       }

       Iterator iter = taken.keySet().iterator();

       while(iter.hasNext()){
          int val = ((Integer)iter.next()).intValue();
          if(val > lastNo) break;
          lastNo++;
       }

       DebugLog.println("MRH> New MULTINO==" + Integer.toString(lastNo));
       return Integer.toString(lastNo);
    }

    /**
     * Build a Hashtable that maps install directories to scalars of product
     * names. This Hashtable shows which products are installed in each install dir.
     * @param products a list of products that should be examined 
     * @param local indicate whether the install directories are local
     * (relative to the installer directory) or remote; local products are taken even if not enabled
     * @return the hash mapping each install dir "key" to the products - "values" installed
     * into it.
     */
    public Hashtable buildInstallDirHash(String[] products, boolean local){
       DebugLog.println("MRH> In buildInstallDirHash");
       Hashtable iDirHash = new Hashtable();
       if(products == null) return iDirHash;
       for(int i = 0; i < products.length; i++){
          if(local || isProductEnabled(products[i])) {
              if(isProductEnabled(products[i])){
                  DebugLog.println("MRH> " + products[i] + " is enabled");
              }
              DebugLog.println("MRH> Building iDirHash with " + products[i]);  
              String remoteDir = null;
              if(installerAccess.isImageWriterInstall()){
                  remoteDir = "/";
              } else {
                  remoteDir = ipp.productInstallDir(products[i], local, false);
              }
              String existEntry = (String)iDirHash.get(remoteDir);
              String newEntry = DistManUtils.addToScalar(existEntry, products[i]);
              DebugLog.println("MRH> Setting " + remoteDir + " to " + newEntry);
              iDirHash.put(remoteDir, newEntry); 
          }
       }
       dumpHash(iDirHash, "buildInstallDirHash");
       return iDirHash; 
    }
    
    /**
     * Return the trailing portion of a build module: the path three levels
     * above it joined with the build module's node name.
     * 
     * @param buildModule The full path to a build module. May be
     *                    null, in which case this method returns null.
     * 
     * @return Returns the trailing part of the path of a build module.
     */
    public String extractServerBMPath(String buildModule) {
        
        if (buildModule == null) {
            return null;
        }

        String buildPath = ipp.getParent(buildModule, 3);
        String buildModuleName = ipp.getNodeName(buildModule);
        return buildPath + "/" + buildModuleName;
    }
    
    /**
     * For all buildmodules in a set of enabled products, map the trailing path
     * of each BM to the installation directory on this server.
     * 
     * @param products The build modules of these installer products will be examined.
     * @param local True if the installation directories that we record are local
     *              (i.e., relative to the installer directory). false if
     *              they are remote.
     * 
     * @return A Hashtable mapping trailing build module paths (see 
     * extractServerBMPath()) to installation directories for this
     * server. It is the responsibility of the caller to interpret
     * local or remote.
     */
    public Hashtable buildServerBMToInstallDirHash(String[] products, boolean local){

        Hashtable serverBMHash = new Hashtable(); 
        if(products == null) return serverBMHash;
        
        for(int i = 0; i < products.length; i++){
            
            if(!isProductEnabled(products[i])) {
                continue;
            }
        
            String iDir = null;
            if(installerAccess.isImageWriterInstall()){
                iDir = "/";
            } else {
                iDir = ipp.productInstallDir(products[i], local, false);
            }

            String [] buildModules = ipp.supportedBuildModules(products[i], installerAccess.getEncryptionLevel());
            
            if(buildModules != null) {
                
                for(int j = 0; j < buildModules.length; j++){
                    
                    String serverBMPath = extractServerBMPath(buildModules[j]);
                    addToScalarHash(serverBMHash, serverBMPath, iDir);
                }
            }
        }
        
        dumpHash(serverBMHash, "buildServerBMToInstallDirHash"); 
        return serverBMHash;
    }
    
    
    /**
     * For all buildmodules in a set of products, map the trailing part of the BM
     * (see extractServerBMPath()) to the multiroot number they are supposed to get 
     * installed into.
     * 
     * @param products The build modules of these installer products will be examined.
     * 
     * @return A Hashtable mapping each trailing build module path to a multirootno
     *         in which the BM is supposed to get installed into.
     */
    public Hashtable buildServerBMToBuildNoHash(String[] products) {

        Hashtable serverBMHash = new Hashtable(); 
        if(products == null) return serverBMHash;

        for(int i = 0; i < products.length; i++) {

            String [] buildModules = ipp.supportedBuildModules(products[i], installerAccess.getEncryptionLevel());

            if(!isProductEnabled(products[i])){
                ServerLog.println("MRH> buildServerBMToBuildNoHash: skip product ", products[i]);
            } else if(buildModules != null){
                
                // as the products might also go to the Integration Server
                // look up their MultiRootNo
                String multiRootNo = getMultiRootNo(products[i]);
                DebugLog.println("MRH> Look up MultiRootNo " + products[i] + " == " + multiRootNo);
                if(multiRootNo == null) {
                    multiRootNo = "0";
            // set multiroot number for Integration Server to "0"
            // to be compatible with import
                } else {
                    // and set property so that import can re-use it
                   ipp.setProp(products[i], "installDirMultiRootNo", multiRootNo);
                }
                
                
                for (int j = 0; j < buildModules.length; j++) {
                    DebugLog.println("MRH> Add " + extractServerBMPath(buildModules[j]) + " with multiRootNo: " + multiRootNo);
                    addToScalarHash(serverBMHash, extractServerBMPath(buildModules[j]), multiRootNo);
                }
            }
        }
        
        dumpHash(serverBMHash, "buildServerBMToBuildNoHash"); 
        return serverBMHash;
    }
    
    
    public Hashtable buildInstallDirToMultiRootNoHash(String[] products, boolean local){

       Hashtable iDirHash = new Hashtable();
       if(products == null) return iDirHash;
       for(int i = 0; i < products.length; i++){
          String iDir = ipp.productInstallDir(products[i], local, false);
          if(iDir != null){
          String no = getMultiRootNo(products[i]);
          // products without a multiroot number are left out
          if(no != null){
             iDirHash.put(iDir, no);
          }
          }
       }

       dumpHash(iDirHash, "buildInstallDirToMultiRootNoHash");
       return iDirHash; 
    }

    /**
     * Returns a hashtable mapping product node names to the build modules to be
     * installed. For a revert install these are the build modules whose revert
     * archives exist.
     */
    public Hashtable buildInstallBMHash(){

       DebugLog.println("MRH> In buildInstallBMHash ");
       Hashtable installHash = new Hashtable();

       if(isRevertInstall()){
          if(remoteProducts == null){
              return installHash;
          } else {
              for(int i = 0; i < remoteProducts.length; i++){
            	  if(ipp.productIsUninstallType(remoteProducts[i])){
            		  continue;
            	  }
                 String buildModules[] = ipp.supportedBuildModules(remoteProducts[i], installerAccess.getEncryptionLevel());
                 
                 if(buildModules != null){
                 String no = getMultiRootNo(remoteProducts[i]);
                 String bmZip;
                 File   bmZipFile;
                 for(int j = 0; j < buildModules.length; j++){
                	 bmZip = installerAccess.getInstallDir() + File.separator + "install"
                	   + File.separator + "revert" + File.separator + "bms" + File.separator + ipp.getNodeName(buildModules[j]);
                	if(no != null) 
                		bmZip += "#" + no;
                	bmZip += ".zip";
                 		
                     DebugLog.println("MRH> Revert check for zip " + bmZip);
                	 bmZipFile = new File(bmZip); 
                	
                	 if(bmZipFile.exists()){
                	    DebugLog.println("MRH> Add " + buildModules[j]);
                		addToScalarHash(installHash, ipp.getNodeName(remoteProducts[i]), buildModules[j]);
                	 }          	      	  
                 }
              }
           } 
         }        
         
         return installHash;
       }
        
       //could be very time consuming so we build a directory ahead of time
       Hashtable remoteDirHash = buildInstallDirHash(remoteProducts, false);

       for(Enumeration e= remoteDirHash.keys(); e.hasMoreElements(); ){

          String remoteDir = (String)e.nextElement();
          DebugLog.println("MRH> Processing " + remoteDir);
          String dirProducts[] = DistManUtils.scalarToArray((String)remoteDirHash.get(remoteDir));
          if(dirProducts == null) continue;  

          Hashtable bmHash = new Hashtable();
          //get latest build modules installed into that install dir
          for(int i = 0; i < dirProducts.length; i++){
              DebugLog.println("MRH> Examining " + dirProducts[i] + " in directory " + remoteDir);
              if(!isProductEnabled(dirProducts[i])){
                  continue;
              }
              String buildModules[] = ipp.supportedBuildModules(dirProducts[i], installerAccess.getEncryptionLevel());
              //if there are no buildModules - bypass
              if(buildModules == null) continue;
              for(int j = 0; j < buildModules.length; j++){

                  DebugLog.println("MRH> Look at build module " + buildModules[j] + " in product " + dirProducts[i]);
                  String hashedBMVersion = ipp.buildModuleVersion((String)bmHash.get(ipp.getNodeName(buildModules[j])));
                  String bmVersion = ipp.buildModuleVersion(buildModules[j]);
                  if(hashedBMVersion == null || DistManUtils.compareVersions(bmVersion, hashedBMVersion) == 1){
                      bmHash.put(ipp.getNodeName(buildModules[j]), buildModules[j]); 
                  }
              }
          }

          dumpHash(bmHash, "Mapping of products to latest hash version for " + remoteDir);

          //for each remote product
          for(int i = 0; i < remoteProducts.length; i++){
              if(!isProductEnabled(remoteProducts[i])){
                  continue;
              }
              String remoteNode   = ipp.getNodeName(remoteProducts[i]);
              DebugLog.println("MRH> Calc localEquiv for " + remoteNode);
              String localEquiv   = (String)localHash.get(remoteNode);
              if(localEquiv != null) {
                  if(partialProductsSet.contains(localEquiv) || localEquiv.contains("license")) {
                      // a local partial product or license product exists, that should be updated;
                      // ignoring the local product makes the partial product look
                      // just like a new product
                      ServerLog.println("MRH> product ", remoteProducts[i], " is a partial product", "ignore the existing product");
                      localEquiv = null;
                  }
              }
              
              DebugLog.println("MRH> IS: " + localEquiv);
              String[] remoteModules = ipp.supportedBuildModules(remoteProducts[i], installerAccess.getEncryptionLevel());

              if(remoteModules == null) continue;

              Hashtable localBMHash = buildBMToBMCanonHash(localEquiv);

              for(int j = 0; j < remoteModules.length; j++){
                  String localEquivBM = null;

                  DebugLog.println("MRH> find equivalent BM locally for " + remoteModules[j]);
                  if(localEquiv != null && localBMHash != null){
                      DebugLog.println("MRH> localEquiv not null, so look at localBMHash: " + localBMHash);
                      localEquivBM = (String)localBMHash.get(ipp.getNodeName(remoteModules[j]));
                  }
                  String remoteModule = (String)bmHash.get(ipp.getNodeName(remoteModules[j]));
                  if(remoteModule == null || installerAccess.isImageWriterInstall()){
                      remoteModule = remoteModules[j];
                  }

                  if(localEquiv == null || 
                     localEquivBM == null ||
                     DistManUtils.compareVersions(ipp.buildModuleVersion(remoteModule), 
                                                  ipp.buildModuleVersion(localEquivBM)) != 0){
                      ServerLog.println("MRH> addToScalarHash ", ipp.getNodeName(remoteProducts[i]), " to ", remoteModule);
                      addToScalarHash(installHash, ipp.getNodeName(remoteProducts[i]), remoteModule);
                  }
              }
          }
       }
        
       dumpHash(installHash, "buildInstallBMHash");
       return installHash; 
    }

    /**
     * Return a hash that maps the node name of each build module of product to the build module.
     */
    public Hashtable buildBMToBMCanonHash(String product){
        DebugLog.println("MRH> buildBMToBMCanonHash for " + product);
       if(product == null) return null;

       Hashtable returnHash = new Hashtable();
       String[] buildModules = ipp.supportedBuildModules(product, installerAccess.getEncryptionLevel());
       
       if(buildModules == null) {
           DebugLog.println("MRH> no buildmodules!");
           return null;
       }
       
       for(int i = 0; i < buildModules.length; i++){
          returnHash.put(ipp.getNodeName(buildModules[i]), buildModules[i]); 
       }

       dumpHash(returnHash, "buildBMToBMCanonHash");
       return returnHash;
    }
       
    
    /**
     * Returns an array of products located within an install directory living
     * either locally or remotely.
     *
     * @param local indicates if you want to return products under remote (false) or local (true) paths
     * @param  iDir the installDir being examined
     */
    public String[] getProductsInInstallDir(boolean local, String iDir){
       Vector v = new Vector();
       String[] products;
        
       if(local){
          products = ipp.getLocalProducts();
       } else {
          products = ipp.getRemoteProducts();
       }
       String productDir;
       
       for(int i = 0; i < products.length; i++){
          productDir = ipp.productInstallDir(products[i], local, false);
          if(productDir.equals(iDir)){
             v.add(products[i]);
          }
       }

       return DistManUtils.vectorToArray(v);
    }

    /**
     * Return a hashtable that has build modules as keys and comma seperated install
     * directory scalars as values. 
     * This hashtable keeps track of build modules that can be considered orphaned.
     *
     * @param orphanHash the previously calculated hash; entries are added to it. If null
     * is passed, a new orphanHash will be created.
     *
     * <p>
     * A local build module is considered orphaned when an enabled remote product with the
     * same node name installs into a different directory, unless the local product is an
     * uninstall or service pack type. Directories that are also used by non orphaned
     * build modules are left out of the result.
     * </p>
     */
    public Hashtable buildOrphanedBMHash(Hashtable orphanHash){

       DebugLog.println("MRH> updated buildOrphanedHash");
       if(orphanHash == null) {
    	   orphanHash = new Hashtable();
       }

       if(isRevertInstall()){
          return orphanHash;
       }

       //maps build modules to directories that are still in use
       Hashtable notOrphanHash = new Hashtable();

       //maps local node names to local products
        Hashtable localHash = new Hashtable();
        
        //maps node names to enabled remote products
        Hashtable remoteHash = new Hashtable(); 

        if(localProducts == null || remoteProducts == null) {
        	return orphanHash;
        }
        
        for (int i = 0; i < localProducts.length; i++) {
            localHash.put(ipp.getNodeName(localProducts[i]), localProducts[i]);
        }

        for (int i = 0; i < remoteProducts.length; i++) {
        	if(ipp.productIsEnabled(remoteProducts[i])){
                remoteHash.put(ipp.getNodeName(remoteProducts[i]), remoteProducts[i]);
        	}
        }

        for (int i = 0; i < localProducts.length; i++) {

           String localNode  = ipp.getNodeName(localProducts[i]);
           String remoteEquiv = (String)remoteHash.get(localNode);
           String localDir    = ipp.productInstallDir(localProducts[i], true, false);

           if(remoteEquiv != null && 
              !ipp.productIsUninstallType(localProducts[i]) &&
              !ipp.productIsServicePackType(localProducts[i])) {
              DebugLog.println("MRH> never orphan because either part of installer or sp: " + localProducts[i] + " / " + localDir);
              String remoteDir   = ipp.productInstallDir(remoteEquiv, false, false);
              try{
                  String absLocalDir    = ipp.productInstallDir(localProducts[i], true, true);
                  String absRemoteDir   = ipp.productInstallDir(remoteEquiv, false, true);
                  String localCanon  = new File(absLocalDir).getCanonicalPath();
                  String remoteCanon = new File(absRemoteDir).getCanonicalPath();
                  //check if directories were pointing to the same spot
                  if(localCanon.equals(remoteCanon)) {
                      //they were so put into notOrphanHash below
                  } else  {
                      addBMHashes(orphanHash, localProducts[i], localDir);
                      continue;
                  }
              } catch(IOException e){
                  //couldn't resolve the dirs, so treat them as the same
              }
              
              addBMHashes(notOrphanHash, remoteEquiv, remoteDir);
              addBMHashes(orphanHash, localProducts[i], localDir);
            } else {
                addBMHashes(notOrphanHash, localProducts[i], localDir);
            }
        }
        
        //now remove the directories that are still in use
        Hashtable finalHash = new Hashtable();
        String orphanEntry, notOrphanEntry;
        Hashtable dirHash;

        //if a dir is in orphanHash and not in notOrphanHash then add it to the finalHash
        for(Enumeration e = orphanHash.keys(); e.hasMoreElements(); ){

           String key = (String)e.nextElement();
           orphanEntry = (String)orphanHash.get(key);
           notOrphanEntry = (String)notOrphanHash.get(key);
           String orphanDirs[] = DistManUtils.scalarToArray(orphanEntry);
           String notOrphanDirs[] = DistManUtils.scalarToArray(notOrphanEntry);

           //change to hash simply for searching speed 
           dirHash = new Hashtable();
           if(notOrphanDirs != null){
              for(int i = 0; i < notOrphanDirs.length; i++){
                 dirHash.put(notOrphanDirs[i], notOrphanDirs[i]);
              }
           }
           for(int i = 0; i < orphanDirs.length; i++){
              if(dirHash.get(orphanDirs[i]) == null){
                 addBMHashes(finalHash, null, orphanDirs[i], key);
              }
           }
        }

        dumpHash(finalHash, "buildOrphanedBMHash");
        return finalHash;
    }

   /**
    * Calculate Module as key and greatest version for the products, so we can later
    * evaluate if any of the products are upgrades.
    * @param products the products to use in calculating the value
    */
   protected Hashtable buildBMToGreatestVersionHash(String[] products){

       Hashtable retHash = new Hashtable();
       if(products == null) return retHash;

    for(int i = 0; i < products.length; i++){
          String product = products[i];
          String[] modules = ipp.supportedBuildModules(product, installerAccess.getEncryptionLevel());
          if(modules != null){
              for(int j = 0; j < modules.length; j++){
                 String module = modules[j];
                 String version = ipp.buildModuleVersion(module);
                 String greatestVersion = (String)retHash.get(ipp.getNodeName(module));
                 if(DistManUtils.compareVersions(version, greatestVersion) == 1){
                    retHash.put(ipp.getNodeName(module), version);
                 }
              }
          }
       }

       return retHash;
    }

   /**
    * Calculate the build modules that can be considered removed and marked for upgrade
    * by comparing the build module version of the new product you are installing versus
    * the highest version existing in a product you have.
    */
    public Hashtable buildUpgradedBMHash(Hashtable upgradeHash){

       if(upgradeHash == null) {
    	   upgradeHash = new Hashtable();
       }

       DebugLog.println("MRH> buildUpgradedBMHash ()");
    
       if(isRevertInstall()){

          if(remoteProducts == null){
              return upgradeHash;
          } else {
              for(int i = 0; i < remoteProducts.length; i++){
            	  if(ipp.productIsUninstallType(remoteProducts[i])){
            		  continue;
            	  }
                 String buildModules[] = ipp.supportedBuildModules(remoteProducts[i], installerAccess.getEncryptionLevel());
                 
                 if(buildModules != null){
                 String no = getMultiRootNo(remoteProducts[i]);
                 String bmZip;
                 File   bmZipFile;
                 String installDir = ipp.productInstallDir(remoteProducts[i], false, false);
               
                 for(int j = 0; j < buildModules.length; j++){
                	 bmZip = installerAccess.getInstallDir() + File.separator + "install"
                	   + File.separator + "revert" + File.separator + "bms" + File.separator + ipp.getNodeName(buildModules[j]);
                	if(no != null)
                		bmZip += "#" + no;
                    bmZip += ".zip";
                 		
                     DebugLog.println("MRH> Revert check for zip " + bmZip);
                     bmZipFile = new File(bmZip); 
                	
                     if(bmZipFile.exists()){
                         DebugLog.println("MRH> Revert remove Add " + buildModules[j]);
                         addToScalarHash(upgradeHash, ipp.getNodeName(buildModules[j]), installDir);        	
                     }
                 }
              }
           } 
         }     

         return upgradeHash;
       }
      
       //build up two install dir maps, for all local installed products
       //and all remote ones as well and look around for product updates that
       //could be removed
       Hashtable remoteIDirHash = buildInstallDirHash(remoteProducts, false);
       Hashtable localIDirHash = buildInstallDirHash(localProducts, true);

       DebugLog.println("MRH> built installDir->product remote/local hash");
        
       for(Enumeration e = remoteIDirHash.keys(); e.hasMoreElements(); ){
           
           String remoteDir = (String)e.nextElement();
    
           String remoteProducts[] = DistManUtils.scalarToArray((String)remoteIDirHash.get(remoteDir));
           String localProducts[] = DistManUtils.scalarToArray((String)localIDirHash.get(remoteDir));
           
           if(localProducts == null){
        	   DebugLog.println("MRH> There are no components installed in " + remoteDir + " so there is nothing to upgrade, skip");
        	   continue;
        	   //This installer is the original install into this directory
        	   //so there is nothing to be upgraded 
           }
        
           DebugLog.println("MRH> Examine remoteProducts in " + remoteDir);
           //Hashtable for the latest products under the local or remote installDir
           Hashtable localBMVersionHash, remoteBMVersionHash;
           //we may encounter disabled products here - find out if there are
           //any enabled products at the targetPath, if not just forget about this piece
           Vector remoteVector = new Vector();
           for(int i = 0; i < remoteProducts.length; i++){
               if(!ipp.productIsEnabled(remoteProducts[i])){
                   DebugLog.println("MRH skip remoteProduct " + remoteProducts[i] + ", not enabled");
                   continue;
               }
               remoteVector.add(remoteProducts[i]);
           }
           if(remoteVector.isEmpty()){
               DebugLog.println("MRH skip " + remoteDir + ", no enabled products in it!");
               continue;
           }
           remoteProducts = DistManUtils.vectorToArray(remoteVector);

           
           localBMVersionHash = buildBMToGreatestVersionHash(localProducts);
           remoteBMVersionHash = buildBMToGreatestVersionHash(remoteProducts);

           String localVersion, remoteVersion, bmName;
           for(Enumeration e2 = remoteBMVersionHash.keys(); e2.hasMoreElements(); ) {

              bmName = (String)e2.nextElement();
              remoteVersion = (String)remoteBMVersionHash.get(bmName);
              localVersion = (String)localBMVersionHash.get(bmName);

              //if the remote version we are installing differs from the local one,
              //mark the build module in that install dir for removal
              if(localVersion != null && 
                 DistManUtils.compareVersions(remoteVersion, localVersion) != 0){
                 DebugLog.println("MRH> Add buildModule " + bmName + " to hashtable of bms to beuninstalled (remote: " + remoteVersion + " local: " + localVersion);
                 addToScalarHash(upgradeHash, bmName, remoteDir);
              }
           }
       }
      
       dumpHash(upgradeHash, "buildUpgradedBMHash");
       return upgradeHash;
    }

    /**
     * Calculate the build modules that are being obsoleted by the installation. 
     * This will occur when the obsoletesBM property appears in one of the products,
     * or when a product obsoletes whole products via obsoletesProductRegexp.
     * <p>
     * Nothing is calculated for an image writer install or when there is no install dir.
     *
     * @param removeBMHash the stores current state of removed BMs
     * @param installBMHash contains the stored state of build modules to be installed after migration
     */
    public Hashtable buildObsoletedBMHash(Hashtable removeBMHash, 
                                          Hashtable installBMHash){
    	
        if(installerAccess.isImageWriterInstall()){
            DebugLog.println("MRH> image writer, skip obsoleted BM Hash build");
            return removeBMHash; 
        } else if(installerAccess.getInstallDir() == null) {
            return removeBMHash;
        } 

        removeBMHash = buildObsoletedBMHash(removeBMHash, installBMHash, ipp.getRemoteProducts(), true);
        removeBMHash = buildObsoletedBMHash(removeBMHash, installBMHash, ipp.getLocalProducts(), false);
        return removeBMHash;
    }

    protected Hashtable buildObsoletedBMHash(Hashtable removeBMHash,
                                             Hashtable installBMHash,
                                             String[] products,
                                             boolean remote){

           if(removeBMHash == null) {
               removeBMHash = new Hashtable();
           }

           if(products == null) return removeBMHash; 

           Hashtable obsoletesBMHash = new Hashtable();

           DebugLog.println("MRH> buildObsoletedBMHash remote? " + remote + " for " + products.length + " products");

           for(int i = 0; i < products.length; i++){
           
              String product = products[i];
              DebugLog.println("MRH> scan product " + product + " for possible obsolete properties");
              String localInstalled = (String)localHash.get(ipp.getNodeName(product));

              //only look at products that are already installed or that are enabled
              if(!(localInstalled != null && 
                   localInstalled.equals(product)) &&
                 !ipp.productIsEnabled(product)){
                  continue;
              }

              String obsoletesBM = ipp.getProp(product, "obsoletesBM");

              if(obsoletesBM != null){

                 String bms[] = DistManUtils.scalarToArray(obsoletesBM);
                 DebugLog.println("MRH> product " + product + " has the obsoletesBM prop");

                 //may not be present - so logic must handle case
                 String installDirProp = ipp.getProp(product, "obsoletesBMInstallDir");
                 //default location for the removal of the bms that have no
                 //install dir at the same index in obsoletesBMInstallDir
                 String installDir = ipp.productInstallDir(product, !remote, false); 
                 String installDirs[] = null;

                 if(installDirProp != null){
                     installDirs = DistManUtils.scalarToArray(installDirProp); 
                 }

                 DebugLog.println("MRH> installDir is " + installDir);

                 for(int j = 0; j < bms.length; j++){
                    String thisInstallDir = null;

                    if(installDirs != null && j < installDirs.length){
                       thisInstallDir = installDirs[j];
                       //an empty entry means the default install dir
                       if(thisInstallDir != null && thisInstallDir.equals("")){
                          thisInstallDir = null;
                       }
                    }
                    DebugLog.println("MRH> add " + bms[j] + " to obsoletes Hash");
                    addToScalarHash(obsoletesBMHash, (thisInstallDir == null) ? installDir : thisInstallDir, bms[j]);
                 }
              }
              //handles whole products that are being obsoleted
              String obsoletesProduct = ipp.getProp(product, "obsoletesProductRegexp");

              if(obsoletesProduct != null){

                 DebugLog.println("MRH> product " + product + " has a obsoletesProductRegexp property");

                 //matching remote products are disabled so they won't install
                 String remoteMatches[] = ipp.getTargetDependProducts(ipp.getRemoteProducts(),
                                                                      product,
                                                                      "obsoletesProductRegexp",
                                                                      "obsoletesProductVersionRegexp");
                 for(int j = 0; remoteMatches != null && j < remoteMatches.length; j++){
                      DebugLog.println("MRH> product " + product + " obsoletes remote product " + remoteMatches[j]);
                      ipp.setProductIsEnabled(remoteMatches[j], false);
                 }

                 //matching local products get their build modules removed and their property files deleted
                 String localMatches[] = ipp.getTargetDependProducts(ipp.getLocalProducts(),
                                                                     product,
                                                                     "obsoletesProductRegexp",
                                                                     "obsoletesProductVersionRegexp");
                 DebugLog.println("MRH> localMatches? " + (localMatches == null ? "NULL" : Integer.toString(localMatches.length)));
                 String bms[], installDir, propFile;
                 for(int j = 0; localMatches != null && j < localMatches.length; j++){
                    DebugLog.println("MRH> product " + product + " obsoletes local product " + localMatches[j]);
                    bms = ipp.supportedBuildModules(localMatches[j], installerAccess.getEncryptionLevel());
                    installDir = ipp.productInstallDir(localMatches[j], true, false);
                    if(bms != null){
                       for(int k = 0; k < bms.length; k++){
                          ServerLog.println("MRH> adding local BM ", bms[k], " for removal");
                          addBMHashes(removeBMHash, null, installDir, bms[k]);
                       }
                    } 
                    propFile = installerAccess.getInstallDir() + File.separator + "install" +
                                         File.separator + "products" + File.separator +
                                         ipp.getNodeName(localMatches[j]) + ".prop";
                    DebugLog.println("MRH> remove propFile " + propFile);
                    deleteFileSafely(new File(propFile));
                 }
                 
                  
              }  
           } 

           //now drop the obsoleted build modules from the build modules to be installed
           for(Enumeration e = installBMHash.keys(); e.hasMoreElements(); ){

              String key = (String)e.nextElement();
              DebugLog.println("MRH> looking through installBMHash: " + key);
              String values[] = DistManUtils.scalarToArray((String)installBMHash.get(key));
        
              if(values == null) continue; 

              //check to see if these are marked for removal
              String product = ipp.getParent(values[0], 1); 
              DebugLog.println("MRH> product is " + product);
              String installDir = ipp.productInstallDir(product, false, false);
              String bmMatch = (String)obsoletesBMHash.get(installDir); 

              DebugLog.println("MRH> obsoletesBM installDir " + installDir + " match? " + bmMatch);

              if(bmMatch == null) continue;
              String bms[] = DistManUtils.scalarToArray(bmMatch);

              HashSet quickyHash = new HashSet();
              Vector v = new Vector();
              for(int i = 0; i < bms.length; i++){
                 DebugLog.println("MRH> add " + bms[i] + " to hashset");
                 quickyHash.add(ipp.getNodeName(bms[i]));
              }

              for(int i = 0; i < values.length; i++){
                  DebugLog.println("MRH> installDir " + installDir + " check bm " + values[i]);
                  if(quickyHash.contains(ipp.getNodeName(values[i]))){
                     DebugLog.println("MRH> removed " + values[i] + " because thebuildmodule has been obsoleted");
                     continue;
                  }
                  v.add(values[i]);
              }

              String newValueString = null;
              String addString;
              for(Enumeration e2 = v.elements(); e2.hasMoreElements(); ){

                 addString = (String)e2.nextElement();
                 if(newValueString == null){
                    newValueString = addString;
                 } else {
                    newValueString += "," + addString;
                 }
              }
            
              DebugLog.println("MRH> newValueString for " + key + " is " + newValueString);
              if(newValueString == null){
                 installBMHash.remove(key);
              } else {
                 installBMHash.put(key, newValueString);
              }
           } 

           String[] values;
           dumpHash(obsoletesBMHash, "obsoletesHash");
           for(Enumeration e = obsoletesBMHash.keys(); e.hasMoreElements(); ){

               String key = (String)e.nextElement();  
               DebugLog.println("MRH> adding from obsolete Hash to removeHash: " + key);
               values = DistManUtils.scalarToArray((String)obsoletesBMHash.get(key));
               addBMHashes(removeBMHash, null, key, values);
            }
           dumpHash(removeBMHash, "removeBMHash");
           return removeBMHash;
    }

    /**
     * Calculate a hashtable showing the existing archived build modules that will be updated by virtue of the
     * fact that the remote bm is a Service Pack install.
     */
    public Hashtable buildExistingArchiveBMHash(Hashtable doNotTouch1, Hashtable doNotTouch2){
       Hashtable bmDoNotTouch1 = convertHashtable(doNotTouch1);
       Hashtable bmDoNotTouch2 = convertHashtable(doNotTouch2);
       DebugLog.println("MRH> enter buildExistingArchiveBMHash ()");
       Hashtable retHash = new Hashtable();
       Hashtable localHash = new Hashtable();
       String[] targetProducts;
       String[] remoteModules, localModules;

       if(localProducts == null || remoteProducts == null) { 
          DebugLog.println("MRH> exit buildExistingArchiveBMHash (), nothing to do");
          return retHash;
       }

       Hashtable doNotArchiveHash = buildDoNotArchiveHash(localProducts);

       for(int i = 0; i < remoteProducts.length; i++){

          String remoteProduct = remoteProducts[i];

          if(!ipp.productIsServicePackType(remoteProduct)){
        	  continue;
          }

          if(!ipp.productIsEnabled(remoteProduct)){
        	  continue;
          }
          
          DebugLog.println("MRH> Examine service pack " + remoteProduct);
 
          //if the attachRegExp matches then examine local products for 
          //equivalent build modules and put those build modules in the store so an archive can get taken later.
          targetProducts = ipp.getTargetDependProducts(localProducts,
      										 remoteProduct,
      										 "attachRegexp",
      										 "attachVersionRegexp");

          if(targetProducts == null){
        	  continue;
            
          }
          localHash.clear();
          remoteModules = ipp.supportedBuildModules(remoteProduct, installerAccess.getEncryptionLevel());
   
          if(remoteModules == null) {
              continue;
          }
          
          for(int j = 0; j < remoteModules.length; j++){
              //just buildmodule name
              localHash.put(ipp.getNodeName(remoteModules[j]), remoteModules[j]);
          }

          String no;
          for(int j = 0; j < targetProducts.length; j++) {
            
        	 String localProduct = targetProducts[j];
             if(ipp.productIsOfType(localProduct, "NoArchive")){
                 continue; 
             }

        	 no = getMultiRootNo(localProduct);
             String bmName, bmNameNo;
       
        	 localModules = ipp.supportedBuildModules(localProduct, installerAccess.getEncryptionLevel());
                 
        	 if(localModules == null) continue;
                 
        	 for(int k = 0; k < localModules.length; k++){
        		
                        bmName = ipp.getNodeName(localModules[k]);
                        bmNameNo = bmName;
                        if(no != null){
                            bmNameNo += "#" + no;
                        }
                        
                        //build modules installed by a service pack are checked with their
                        //multiroot number so that they are not archived again
                        if((localHash.get(bmName) != null) && (doNotArchiveHash.get(bmNameNo) == null)) {
                            if(bmDoNotTouch1.get(bmName) != null){
                               DebugLog.println("MRH> (1) Do not archive " + bmName + " it is already archived in a previous step");
                            } else if(bmDoNotTouch2.get(bmName) != null){
                               DebugLog.println("MRH> (2) Do not archive " + bmName + " it is already archived in a previous step");
                        	} else {
                               DebugLog.println("MRH> Add BM " + localModules[k] + " to updateArchive hashtable, it is being patched"); 
                               //store it under the target product exactly, so that it will be taken for archival
                               addToScalarHash(retHash, localProduct, localModules[k]);
                        	}
                        }
        	 }
        }
     }
     DebugLog.println("MRH> exit buildExistingArchiveBMHash ()"); 
     return retHash;
   }        

   /**
    * Returns a hash that contains the build modules (with multiroot number) of local
    * service pack products. We should not archive them again for products that
    * might be overwriting them.
    *
    */
   protected Hashtable buildDoNotArchiveHash(String[] localProducts){

      Hashtable doNotArchiveHash = new Hashtable();
      if(localProducts == null) return doNotArchiveHash;

      for(int i = 0; i < localProducts.length; i++){
         String localProduct = localProducts[i];
         if(ipp.productIsServicePackType(localProduct)){
            String no = getMultiRootNo(localProduct);
            String[] buildModules = ipp.supportedBuildModules(localProduct, installerAccess.getEncryptionLevel());
            if(buildModules != null){
               for(int j = 0; j < buildModules.length; j++){
                  String bmName = ipp.getNodeName(buildModules[j]);
                  if(no != null){
                     bmName += "#" + no;
                  }
                  DebugLog.println("MRH> Do not archive bm " + bmName);
                  doNotArchiveHash.put(bmName, bmName);
               }
            }
         }
      }

      return doNotArchiveHash;
   }

    /**
     * Archives the existing versions of the individual build modules listed in the 
     * hash.
     * <P>
     *
     * Any archive failures will be silent since it is not critical that the archive is taken.
     */
    public void archiveExistingBMs(Hashtable h){

        try{
           aH.archiveExistingBMs(h);
        } catch(IOException io){
           DebugLog.println("MRH> archiveExistingBMs io " + io);
        }
    }

    /**
     * Returns a hashtable mapping remote products to the build modules being installed
     * that already have an archive and were not installed by a service pack. Build
     * modules listed in doNotTouchHash are skipped.
     */
    public Hashtable buildUpdateArchiveBMHash(Hashtable installBMHash, Hashtable doNotTouchHash){

       DebugLog.println("MRH> enter buildUpdateArchiveBMHash ()");
       Hashtable bmNoTouchHash = convertHashtable(doNotTouchHash);
       Hashtable retHash = new Hashtable();
       Hashtable remoteHash = new Hashtable();

       //build modules being downloaded are removed from this copy of the do not archive hash
       Hashtable doNotArchiveHash2 = (Hashtable)doNotArchiveHash.clone();
       if(remoteProducts != null){
          for(int i = 0; i < remoteProducts.length; i++){
             remoteHash.put(ipp.getNodeName(remoteProducts[i]), remoteProducts[i]);
          }
       }
       
       String product;
       String[] bms;
       String no, bmZip, bmName;

       for(Enumeration e = installBMHash.keys(); e.hasMoreElements(); ){
         
          //try to get remote product for that nodeName
          product = (String)remoteHash.get((String)e.nextElement());

          DebugLog.println("MRH> buildUpdateArchive1,Examine: " + product);
          if (product == null || ipp.productIsUninstallType(product) || ipp.productIsServicePackType(product)){
        	  continue;
          }

          bms =  DistManUtils.scalarToArray((String)installBMHash.get(ipp.getNodeName(product)));

          if(bms == null) {
        	  continue;
          }
          
          no = getMultiRootNo(product);
         
          for(int i = 0; i < bms.length; i++){
        	 
        	bmName = ipp.getNodeName(bms[i]);
        	
            if(no != null && !no.equals("0")){
                bmName += "#" + no;
            }
                               
            DebugLog.println("MRH> Eliminating " + bmName + " from doNotArchive because it is being downloaded (if it exists!)");
            doNotArchiveHash2.remove(bmName);
         }
       }

       if(localProducts == null || remoteProducts == null) {
    	  DebugLog.println("MRH> exit buildUpdateArchiveBMHash (), nothing to do");
          return retHash;
       }
       
       File   bmZipFile;

       for(Enumeration e = installBMHash.keys(); e.hasMoreElements(); ){
           
          //gets the remote product from that nodeName
          product = (String)remoteHash.get((String)e.nextElement());
          DebugLog.println("MRH> buildUpdateArchive2,Examine: " + product);
          bms =  DistManUtils.scalarToArray((String)installBMHash.get(ipp.getNodeName(product)));
                                               
          if(bms == null) { 
        	  continue;
          }
          
          no = getMultiRootNo(product);
                 
          for(int i = 0; i < bms.length; i++){

          	DebugLog.println("MRH> Examine " + bms[i]);
            bmName = ipp.getNodeName(bms[i]);
                         
            if(no != null && !no.equals("0")){
                bmName += "#" + no;
            }

          	DebugLog.println("MRH> Check to see if " + bmName + " is a SP bm install");
            //check to see if it is a service pack install bm
            if(doNotArchiveHash2.get(bmName) == null){

                DebugLog.println("MRH> Not");
                bmZip = aH.archiveSubdir();
                bmZip += File.separator + "bms" + File.separator + bmName + ".zip";
               	DebugLog.println("MRH> Does " + bmZip + " exist?");
                bmZipFile = new File(bmZip); 
                   
                if(bmZipFile.exists()){
                	DebugLog.println("MRH> Yes");
                	if(bmNoTouchHash.get(bmName) != null){
                                DebugLog.println("MRH> (0) Do not archive buildmodule " + bmName + " because it is already going to be downloaded and archived");
                	} else {
                            addToScalarHash(retHash, product, bms[i]);
                        }
                }
            }
         }
       }

       return retHash;
    }
    
   /**
    * Build up a hashtable that maps the product node name to the buildmodules that
    * are patched by the enabled service pack installs and are newer than the
    * local versions.
    */
   public Hashtable buildDownloadArchiveBMHash(){

      DebugLog.println("MRH> enter buildDownloadArchiveBMHash ()");
      Hashtable retHash = new Hashtable();
     
      if(remoteProducts == null) { 
          return retHash;
      }
      
      //map of local build modules to their greatest versions
      Hashtable bmVerHash = new Hashtable();
      String no, product, bmName, bmVersion, existBmVersion;
     
      if(localProducts != null){

         String buildModules[]; 

         for(int i = 0; i < localProducts.length; i++){

         	product = localProducts[i];
            
            //ignore if it is a servicePack or uninstall type
        	if(ipp.productIsServicePackType(product) || ipp.productIsUninstallType(product)){
        		continue;
        	}
            
        	no = getMultiRootNo(product);

            buildModules = ipp.supportedBuildModules(product, installerAccess.getEncryptionLevel());
            if(buildModules == null) {
            	continue;
            }
            
            for(int j = 0; j < buildModules.length; j++){
         	   bmName = ipp.getNodeName(buildModules[j]);
         	   if(no != null && !no.equals("0")){
         	      bmName += "#" + no;
         	   }
               bmVersion = ipp.buildModuleVersion(buildModules[j]);
               
               //check to see if the version was a greater version...
               existBmVersion = (String)bmVerHash.get(bmName);
               if(existBmVersion != null){
                  existBmVersion = ipp.buildModuleVersion(existBmVersion);
               }

               if(existBmVersion == null || DistManUtils.compareVersions(bmVersion, existBmVersion) > 0){
                  DebugLog.println("MRH> DL: Remember " + bmName + " = " + buildModules[j]);
                  bmVerHash.put(bmName, buildModules[j]);
               }
            }
         }
      }

      String targetProducts[], remoteModules[], bms[];
      String bmNameNo;
      Hashtable localHash;
      
      Hashtable bmVerHash2 = new Hashtable();
      String existLocalBmVersion;
      //for each enabled remote service pack product
      for(int i = 0; i < remoteProducts.length; i++){

    	 String remoteProduct = remoteProducts[i];
         
    	 if(!(ipp.productIsServicePackType(remoteProduct) && ipp.productIsEnabled(remoteProduct))){
        	 continue;
         }
 	     
         localHash = new Hashtable();

         remoteModules = ipp.supportedBuildModules(remoteProduct, installerAccess.getEncryptionLevel());
                            
         if(remoteModules == null) {
        	 continue;
         }
                  
         for(int j = 0; j < remoteModules.length; j++){
              //just the build module name
              localHash.put(ipp.getNodeName(remoteModules[j]), remoteModules[j]);
         }

         DebugLog.println("MRH> Examine service pack " + remoteProduct);

         targetProducts = ipp.getTargetDependProducts(remoteProducts, 
                                                      remoteProduct,
                                                      "attachRegexp",
                                                      "attachVersionRegexp");

         if(targetProducts == null) {
        	continue;
         }
         
         for(int j = 0; j < targetProducts.length; j++){

            product = targetProducts[j];
            if(!ipp.productIsUninstallType(product) && ipp.productIsEnabled(product)){

               no = getMultiRootNo(product);

               //put all BM names in the final array
               bms = ipp.supportedBuildModules(product, installerAccess.getEncryptionLevel());
               
               if(bms == null) {
            	   continue;
               }
               
               retHash.put(product, DistManUtils.arrayToScalar(bms));

               for(int k = 0; k < bms.length; k++){

                  bmName = ipp.getNodeName(bms[k]);
                  if(localHash.get(bmName) != null){
                      bmNameNo = bmName;
                      if(no != null && !no.equals("0")){
                          bmNameNo += "#" + no;
                      }
            
                      //put on bm hash if higher version than the local one and
                      //higher than the one already remembered for the bm name
                      bmVersion = ipp.buildModuleVersion(bms[k]);
                      existLocalBmVersion = (String)bmVerHash.get(bmNameNo);
                      if(existLocalBmVersion != null){
                          existLocalBmVersion = ipp.buildModuleVersion(existLocalBmVersion);
                      }
                      existBmVersion = (String)bmVerHash2.get(bmNameNo);
                      if(existBmVersion != null){
                          existBmVersion = ipp.buildModuleVersion(existBmVersion);
                      }

                      if((existLocalBmVersion == null ||
                          DistManUtils.compareVersions(existLocalBmVersion, bmVersion) < 0) &&
                         (existBmVersion == null ||
                          DistManUtils.compareVersions(existBmVersion, bmVersion) < 0)){
                         DebugLog.println("MRH> DL2: Remember " + bmName + " = " + bms[k]);
                         bmVerHash2.put(bmNameNo, bms[k]);
                      }
                  }
               }
            }
         }
      }

      //keep only the build modules that were remembered in bmVerHash2
      Enumeration e = retHash.keys();
      Vector bmVector;

      Hashtable retHash2 = new Hashtable();

      while (e.hasMoreElements()) {
         product = (String)e.nextElement();
               
         if(ipp.productIsOfType(product, "NoArchive")){
        	//skip products we don't take archive copies of.
            continue;
         }
                
         no = getMultiRootNo(product);
                 
         bms = DistManUtils.scalarToArray((String)retHash.get(product));
        
         if(bms == null) { 
        	 continue;
         }
         
         bmVector = new Vector();
         for(int i = 0; i < bms.length; i++){
             bmName = ipp.getNodeName(bms[i]);
             if(no != null && !no.equals("0")){
             	bmName += "#" + no;
             }
         	 String hash = (String)bmVerHash2.get(bmName);
         	 if(hash != null){
         	    bmVector.add(bms[i]);
         	 }
         }
         if(bmVector.size() != 0) {
         	DebugLog.println("MRH> DL: Set " + ipp.getNodeName(product) + " = " + DistManUtils.arrayToScalar(DistManUtils.vectorToArray(bmVector))); 
         	retHash2.put(ipp.getNodeName(product), DistManUtils.arrayToScalar(DistManUtils.vectorToArray(bmVector)));
         }
      }

       return retHash2;
    }

   /**
    * Add a products build modules to the hash in addToScalarHash format where the key is
    * the node name of the build module and the value is the install dir.
    */
   protected void addBMHashes(Hashtable hash,
                              String product,
                              String iDir){
      
      String[] buildModules = ipp.supportedBuildModules(product, installerAccess.getEncryptionLevel());
      if(buildModules != null){
          addBMHashes(hash, product, iDir, buildModules);
      }
   }

   /**
    * Add a build module to the hash in addToScalarHash format where the key is
    * the node name of the build module and the value is the install dir.
    */
   protected void addBMHashes(Hashtable hash,
                              String product,
                              String iDir,
                              String buildModule){
      addBMHashes(hash, product, iDir, new String[] {buildModule} );
   }

   /**
    * Add build modules to the hash in addToScalarHash format where the key is
    * the node name of the build module and the value is the install dir.
    */
   protected void addBMHashes(Hashtable hash,
											String product,
											String iDir,
											String[] buildModules){
                              
      if(buildModules == null) return;       

      String buildModuleName; 
      for(int i = 0; i < buildModules.length; i++){
          buildModuleName = ipp.getNodeName(buildModules[i]);
          addToScalarHash(hash, buildModuleName, iDir);
      }
   }

   /**
    * Add a value to the comma seperated scalar stored under key.
    *
    * @param key the key of the scalar
    * @param value the value to be added to the scalar
    */
   protected void addToScalarHash(Hashtable hash, String key, String value){

      String existsEntry = (String)hash.get(key);
      String newEntry = DistManUtils.addToScalar(existsEntry, value);

      DebugLog.println("MRH> addToScalarHash " + key + " add " + value + " = " + newEntry);
      hash.put(key, newEntry);
       
   }

   /**
    * For debugging.
    */
   public void dumpHash(Hashtable hash, String title){

      DebugLog.println("MRH> #################\n");
      DebugLog.println("MRH> " + title + " hash table dump:");
      DebugLog.println("MRH> #################\n");
       
      for(Enumeration e = hash.keys(); e.hasMoreElements(); ){
                         
         String key = (String)e.nextElement();
         String value = (String)hash.get(key);
         DebugLog.println("MRH> " + key + " = " + value);
      }

      DebugLog.println("");
   }
    
   /**
    * Rename the archived component bms.
    */
   public void renameArchivedComps(){
      aH.renameArchivedComps();
   }
   
   public Hashtable archivedComps(){
      return aH.archivedComps();
   }
   
   /**
    * Convert hashtable of keys to scalars into a hashtable keyed by each scalar entry.
    */
   public Hashtable convertHashtable(Hashtable inHash){

       DebugLog.println("MRH> convertHashtable");
       Hashtable outHash = new Hashtable();
       Enumeration e = inHash.keys();
       String bms[], key;
       while(e.hasMoreElements()){
           key = (String)e.nextElement();
           DebugLog.println("MRH> " + key + " = " + inHash.get(key));
           bms = DistManUtils.scalarToArray((String)inHash.get(key));
           for(int i = 0; i < bms.length; i++){
               outHash.put(bms[i], "true");
           }
       }

       return outHash;
   }
   
   /**
    * Deletes the file and logs a warning if that fails.
    *
    * @param aFile the file to delete
    */
   private void deleteFileSafely(File aFile) {
    
      boolean deleteSucceeded = aFile.delete();
      
      if (!deleteSucceeded) {
        DebugLog.debug(19,
                       "MRH> Warning: " + aFile.getPath() + " could not be deleted");
      }
    }

    private boolean isProductEnabled(String product) {
        if(ipp.productIsEnabled(product)) {
            return true;
        }
        
        if(partialProductsSet != null) {
            if(partialProductsSet.contains(product)) {
                return true;
            }
        }
        
        return false;
    }
}
