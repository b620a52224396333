package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility routines used during installation to set up JVM paths. The idea is to keep the complex code here
 * in one place, making it easier to track changes.
 */
public class JVMSetupUtils {

	private IInstallerAccess installerAccess;
	private InstallerProductProps ipp;

	public static final String JAVA_BIN_WINDOWS = "javaw.exe";
	public static final String JAVA_BIN_UNIX    = "java";
	public static final String JAVA_BIN_PATH = "jre" + File.separator + "bin";
	public static final String JAVA_BIN_PATH_NEW = "bin";

	// Platforms that do not have a JDK are defined in this array. These platforms
	// will not have the Java buildmodule.
	private static final String[] NO_JDK_PLATFORMS = { "AS400" };
	
	public JVMSetupUtils(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
		ipp = installerAccess.getInstallerProductProps();
	}

	/**
	 * Sets up the JVM paths. If alternate JDK info is available it is used directly.
	 * Otherwise the list of SJPs is examined to see which ones have buildmodules
	 * and the version of Java associated with each buildmodule, first the 32 bit
	 * ones and then the 64 bit ones. Afterwards the greatest JVM version key is made
	 * the default and its 32 and 64 bit paths are set under the plain bit keys.
	 */
	public void setJVMPaths() throws JVMSetupUtilsException {

	    // try to find the Java location by going through each BM
        // first, reset the default version, so we don't have one hanging around
        setDefaultJVMVersion(null);
        
	    String[] altJavaInfo = ServerSideUtils.getAltJDKHome(installerAccess);
	    
        // check if we found alternate java info; entries come in groups of four
	    if (altJavaInfo != null) {
	      setDefaultJVMVersion(altJavaInfo[0]);

	      // Each group is key, JVM dir, bin dir, binary name. An array whose length is not a
	      // multiple of four throws ArrayIndexOutOfBoundsException. The first group's key becomes
	      // the default version.
	      for (int ii = 0; ii < altJavaInfo.length; ii += 4) {
	        setJVMPaths(altJavaInfo[ii], altJavaInfo[ii+1], altJavaInfo[ii+2], altJavaInfo[ii+3]);
	      }
	      return;
	    }
	    
	    DistManUtils.msg(installerAccess.getResourceBundle(), "JVMSetupUtils.failureErrorMessage");

	    List sjpProductsList = findSJPProducts(true);
        if (sjpProductsList.size() == 0) {
          ServerLog.println("JVMSU> no SJP products yet");
          return;  // no SJPs moved, then can't proceed
        }

        Iterator i = sjpProductsList.iterator();
        
        while (i.hasNext()) {
          String sjpProduct = (String) i.next();
          ServerLog.println("JVMSU> process product ", sjpProduct);
          // need to get supported BuildModules
          String[] bms = ipp.supportedBuildModules(sjpProduct, installerAccess.getEncryptionLevel());
          
          if (bms == null) {
            ServerLog.println("JVMSU> product has no buildmodules, skip");
            continue;
          }
          
          ServerLog.println("JVMSU> product has ", Integer.toString(bms.length), " buildmodules");
          
          // look at each BM for the JVM dir and definition
          // first pass: set up the 32 bit guys
          for (int j = 0; j < bms.length; j++) {
            String[] bmInfo = extractBMInfo(bms[j]);

            if ((bmInfo[4] != null) && bmInfo[4].equals("32")) {
              setJVMPaths(bms[j]);
            }
          }
          
          // second pass: set up 64 bit guys
          for (int j = 0; j < bms.length; j++) {
            String pp = DistManUtils.platformBits();
            // On a 32 bit platform, 64 bit buildmodules are skipped. Image writer installs still
            // take them, since the image may target another platform.
            if (!installerAccess.isImageWriterInstall() && (pp != null) && (pp.equals("32"))) {
              ServerLog.println("JVMSU> 32 bit platform, ignore 64 bit buildmodules");
              continue;
            }
            String[] bmInfo = extractBMInfo(bms[j]);

            if ((bmInfo[4] != null) && bmInfo[4].equals("64")) {
              setJVMPaths(bms[j]);
            }
          }
        }

        // check the JVM versions we have
        String greatestKey = null;
        Vector v = installerAccess.getJVMVersionKeys();
        
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          // we could have entries like 1.5 and 1.6, so we need to weed out the
          // entires with "_32" and "_64"
          if ((key.indexOf(".") == -1) || (key.indexOf("_") != -1)) {
            continue;
          }
          
          if (greatestKey == null) {
            greatestKey = key;
          } else if (DistManUtils.compareVersions(key, greatestKey) == 1) {
            // compareVersion == 1 means that key > greatestKey
            greatestKey = key;
          }
        }
        
        // Also runs when greatestKey is null, which leaves no default set.
        setDefaultJVMVersion(greatestKey);
        
        if (greatestKey == null) {
          ServerLog.println("JVMSU> no JVM version keys found");
          return;
        }
        
        // Look up the 32 and 64 bit JVM dirs of the greatest version and
        // set them under the plain bit keys
        for (int ii = 0; ii < 2; ii++) {
          String bitKey = null;
          StringBuffer sb = new StringBuffer(greatestKey).append("_");
          
          if (ii == 0) {
            bitKey = "32";
          } else {
            bitKey = "64";
          }
          
          sb.append(bitKey);
          ServerLog.println("JVMSU> getInstallJVMDir () on ", sb.toString());
          
          String jvmPath = installerAccess.getInstallJVMDir(sb.toString(), true);
          
          if (jvmPath == null) {
            ServerLog.println("JVMSU> key ", sb.toString(), " not defined on this platform");
            continue;
          }
          
          String jvmBinPath = installerAccess.getInstallJVMBinDir(sb.toString(), true);
          String jvmBin = installerAccess.getInstallJVMBin(sb.toString(), true);
          setJVMPaths(bitKey, jvmPath, jvmBinPath, jvmBin);
        }
        
        ServerLog.println("JVMSU> set greatest JVM key to ", greatestKey);
        ServerLog.println("JVMSU> get greatest JVM key is ", installerAccess.getDefaultJVMVersion());

        // for debugging
        installerAccess.getJVMVersionKeys();
	}

	private void setDefaultJVMVersion(String jvmVersion) {
	    // A disabled feature or an IllegalAccessException both leave the default unchanged without
	    // any error.
	    if (installerAccess.isFeatureEnabled("setDefaultJVMVersion")) {
	      // only call the interface if its enabled
	      try {
	        installerAccess.setDefaultJVMVersion(jvmVersion);
	      } catch (IllegalAccessException iae) {
	        // ignore
	      }
	    }
	}
	
    /**
     * This method sets up the JVM values for the given buildmodule. The installer will use
     * the keys extracted from the buildmodule name to set the Java location.
     * 
     * @param bm
     */
    private void setJVMPaths(String bm) throws JVMSetupUtilsException {

      String[] bmInfo = extractBMInfo(bm);
        
      if (bmInfo == null) {
          DebugLog.debug(12, "JVMSU> error: the name of buildmodule " + bm + " is not standard, we cannot process it properly. This may cause problems later on.");
          return;
      }
      
      String jvmShortKey = bmInfo[2];
      String jvmKey      = bmInfo[3];
      String jvmBits     = bmInfo[4];
      String jvmPlatform = bmInfo[5];
      String jvmPath     = bmInfo[6];

      if (jvmPath == null) {
          DebugLog.debug(12, "JVMSU> error: no path found for buildmodule " + bm + ", cannot set its JVM values.");
          return;
      }

      // Use correct path separator so it looks "right" in the GUI
      if(DistManUtils.isAnyWindows()) {
          // Only the path from bmPaths is converted. The bin subdirectories appended later already
          // use File.separator.
          jvmPath = jvmPath.replace("/", File.separator);
      }
      
      // put the information into the right fields
      if ((jvmKey != null) && (jvmBits != null)) {
        ServerLog.println("JVMSU> set jvm values for BM ", bm);

        String jvmBin = JAVA_BIN_UNIX;
        if(DistManUtils.isAnyWindows()) {
            jvmBin = JAVA_BIN_WINDOWS;
        }
        
        try {
          installerAccess.setInstallJVMVer(jvmShortKey, jvmShortKey);
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
        
        // now set up the JVM Binary path
        String jvmBinPath = jvmPath + File.separator;
        // With the jreCheck feature on and no JRE for this key, the binary is looked for in
        // <path>/bin. Otherwise it is in <path>/jre/bin, e.g. "/opt/java" becomes
        // "/opt/java/jre/bin".
        if (installerAccess.isFeatureEnabled("jreCheck") 
            && 
            !installerAccess.hasJre(jvmShortKey)) {
          jvmBinPath += JAVA_BIN_PATH_NEW;  // Java is placed under bin dir
        } else {
          // otherwise use the old location for java binaries
          jvmBinPath += JAVA_BIN_PATH;
        }
        
        // The same paths are stored under the short key ("1.5") and the full key ("1.5_32").
        setJVMPaths(jvmShortKey, jvmPath, jvmBinPath, jvmBin);
        // set the "older" key as well
        setJVMPaths(jvmKey, jvmPath, jvmBinPath, jvmBin);
      } else {
          DebugLog.debug(12, "JVMSU> error: the name of buildmodule " + bm + " is not standard, we cannot process it properly. This may cause problems later on.");
          return;
      }
    }
        
    /**
     * This routine sets the paths correctly
     */
    private void setJVMPaths(String jvmKey, String jvmPath, String jvmBinPath, String jvmBin) throws JVMSetupUtilsException{

      // The three values are set in order. A failure part way leaves the earlier ones set, then
      // ends the whole setup with the localized error.
      try {
        ServerLog.println("JVMSU> set JVMDir for ", jvmKey, " to ", jvmPath);
        installerAccess.setInstallJVMDir(jvmKey, jvmPath);

        ServerLog.println("JVMSU> set JVMBinDir for ", jvmKey, " to ", jvmBinPath);
        installerAccess.setInstallJVMBinDir(jvmKey, jvmBinPath);
        
        ServerLog.println("JVMSU> set JVMBin for ", jvmKey, " to ", jvmBin);
        installerAccess.setInstallJVMBin(jvmKey, jvmBin);
      } catch (IllegalAccessException iae) {
        DebugLog.debug(10, "JVMSU> could not call setInstallJVM* routines, we an illegal access exception");
        
        String errorMessage = DistManUtils.msg(installerAccess.getResourceBundle(),
                            "JVMSetupUtils.failureErrorMessage");

        throw new JVMSetupUtilsException(errorMessage);
      }
    }

	/**
	 * Return list of products that are suitable for JVM component import.
	 * The boolean parameter enabled tells if only products that are
	 * currently selected (enabled) should be returned. This is a useful
	 * property for the UI but not for the getJVM pre-step.
	 */
	private List findSJPProducts(boolean enabled) {
		// Local products come first. Remote products are added only in installer mode.
		List sjpList = findSJPProducts(true, enabled);
		if (installerAccess.isInstaller()) {
			List remoteSPList = findSJPProducts(false, enabled);
			Iterator i = remoteSPList.iterator();
			while (i.hasNext())
				sjpList.add(i.next());
		}

		Iterator i = sjpList.iterator();
		while (i.hasNext()) {
			String product = (String) i.next();
			ServerLog.println("JVMSU> findSJPProduct product: ", product);
		}
		return sjpList;
	}

	/**
	 * This method returns the local or remote products that contain a component
	 * with a property called "bmPaths".
	 * @param local -- whether local or remote products are examined
	 * @param enabled -- the boolean passed in tells if only remote products that are currently
     * selected (enabled) should be returned. This is a useful property for the UI but not for the getJVM pre-step.
	 * @return the matching products
	 */
	private List findSJPProducts(boolean local, boolean enabled) {
		// the boolean flag that is passed in is really used with UI panels. The logic however is 
		// the same.
		boolean showUnavailable = enabled;  // enabled just sounds better than showUnavailable
		ArrayList retList = new ArrayList();
		String[] products = null;

		if (local)
			products = ipp.getLocalProducts();
		else
			products = ipp.getRemoteProducts();

		if (products == null) {
			// no products
			return retList;
		}

		for (int i = 0; i < products.length; i++) {
			String product = products[i];
			String[] comps = ipp.getChildren(product);
			if (comps == null) {
				// no components
				continue;
			}

			for (int j = 0; j < comps.length; j++) {
				String compName = ipp.getNodeName(comps[j]);
				String encryption = DistManUtils.pkgEncryption(compName);
				// Components packaged for another encryption level are ignored. "Any" matches
				// every level.
				if (!(encryption.equals("Any")) 
						&& 
					!(encryption.equals(installerAccess.getEncryptionLevel()))) {
					continue;
				}
				String canonComp = product + "/" + comps[j];

				// this property is unique
				String bmFlag = ipp.getProp(canonComp, "bmPaths");

				if (bmFlag != null) {
					ServerLog.println("JVMSU> comp " + canonComp + " has the bmPaths property");
					
					// always add local products, it means that they are available
					if (local) {
						// A product is added once for each matching component, so the list can
						// hold duplicates. Processing one twice sets the same values again.
						retList.add(product);
					} else {
						// for the remote list, the showUnavailable parameter comes into play
						if (!showUnavailable) {
							retList.add(product);
						} else if (ipp.productIsEnabled(product))
							retList.add(product);
					}
				}
			}
		}
		ServerLog.println("JVMSU> findSJPProducts returning ", Integer.toString(retList.size()));
		// return the list of products to the caller
		return retList;
	}

	/**
	 * This routine uses the name of the input buildmodule to extract its Java information
	 * 
	 * @param bmName 
	 * @return Null if bmName is null; otherwise the extracted values, which are null
	 * where the name does not match the Java buildmodule pattern.
	 */
	private String[] extractBMInfo(String bmName) {
	    
	    // return array of Strings
	    
		if (bmName == null) return null;
		String bmShortName = ipp.getNodeName(bmName);
		
	    // try the parent node of the BM
	    String bmParent = ipp.getParent(bmName);
	    String bmPathsProp = ipp.getProp(bmParent, "bmPaths");
        ServerLog.println("JVMSU> bmPaths property for " + bmParent + " is " + bmPathsProp);
	    
	    String bmPath = null;
	    if (bmPathsProp != null) {
	        String[] bmPaths = DistManUtils.scalarToArray(bmPathsProp);
	        // The property is read as a flat list of name and path pairs. The first pair whose
	        // name equals the short buildmodule name wins, and a trailing unpaired name is
	        // ignored.
	        for (int ii = 0; ii < bmPaths.length; ii+=2) {
	            // check that we have a pair
	            if (((ii + 1) < bmPaths.length) && bmShortName.equals(bmPaths[ii])) {
	                ServerLog.println("JVMSU> found jvmPath for " + bmShortName + " it's " + bmPaths[ii + 1]);
	                bmPath = bmPaths[ii+1];
	                break;
	            }
	        }
	    }

	    
		String bmVersion = null;
		String bmShortVersion = null;
		String bmBuild = null;
		String bmDefaultKey = null;
		String bmFullKey = null;
		String bmBits = null;
		String bmPlatform = null;

		ServerLog.println("JVMSU> look at: " + bmShortName);
		
		// 'p' has been split into its pieces so that we can debug.
		Pattern p = Pattern.compile("BM_Java([0-9]+)_JVM([0-9]+)_([A-Za-z0-9]+)\\-([A-Za-z0-9]+)\\-.*");
		Pattern pfoo = Pattern.compile("BM.*");
		Matcher mfoo = pfoo.matcher(bmShortName);
		if (mfoo.matches()) {
			ServerLog.println("JVMSU> matches pfoo");
		} else {
			ServerLog.println("JVMSU> NOT matches pfoo");
		}
		Pattern p0 = Pattern.compile("BM_Java.*");
		Matcher m0 = p0.matcher(bmShortName);
		if (m0.matches()) {
			ServerLog.println("JVMSU> matches p0");
		} else {
			ServerLog.println("JVMSU> NOT matches p0");
		}
		Pattern p1 = Pattern.compile("BM_Java([0-9]+)_.*");
		Matcher m1 = p1.matcher(bmShortName);
		if (m1.matches()) {
			ServerLog.println("JVMSU> matches p1");
		} else {
			ServerLog.println("JVMSU> NOT matches p1");
		}
		Pattern p2 = Pattern.compile("BM_Java([0-9]+)_JVM([0-9]+).*");
		Matcher m2 = p2.matcher(bmShortName);
		if (m2.matches()) {
			ServerLog.println("JVMSU> matches p2");
		} else {
			ServerLog.println("JVMSU> NOT matches p2");
		}
		Pattern p3 = Pattern.compile("BM_Java([0-9]+)_JVM([0-9]+)_([A-Za-z0-9]+).*");
		Matcher m3 = p3.matcher(bmShortName);
		if (m3.matches()) {
			ServerLog.println("JVMSU> matches p3");
		} else {
			ServerLog.println("JVMSU> NOT matches p3");
		}
		Pattern p4 = Pattern.compile("BM_Java([0-9]+)_JVM([0-9]+)_([A-Za-z0-9]+)\\-.*");
		Matcher m4 = p4.matcher(bmShortName);
		if (m4.matches()) {
			ServerLog.println("JVMSU> matches p4");
		} else {
			ServerLog.println("JVMSU> NOT matches p4");
		}
		// This must match for us to continue
		Matcher m = p.matcher(bmShortName);
		
		if (m.matches()) {
			bmBits = m.group(1);
			bmVersion = m.group(2);
			
			// check for a live property value
			String bmVersionProp = ipp.getProp(bmParent, "version");
			if (bmVersionProp != null) {
				bmVersion = bmVersionProp;
			}
			bmPlatform = m.group(4);
			
			bmShortVersion = bmVersion;

			// lets drop any trailing 0's for the SHORT version
			while (bmShortVersion.endsWith("0")) {
				bmShortVersion = bmShortVersion.substring(0, bmShortVersion.length() - 1);
			}
			
			// restore one '0' for a single digit or a version from the property
			
			if ((bmShortVersion.length() == 1) || (bmVersionProp != null)) {
				bmShortVersion = bmShortVersion + "0";
			}
			
			// Worked numbers without a property: "150" gives "15", then key "1.5". "160" gives
			// "16", then "1.6". "100" strips to "1", gets its "0" back as "10", then "1.0". With a
			// property of "1.6" the short version becomes "1.60", and that is used as the key
			// unchanged.
			if (bmVersionProp == null) {
				bmDefaultKey = bmShortVersion.substring(0, 1) + "." + bmShortVersion.substring(1);
			} else {
				bmDefaultKey = bmShortVersion;
			}
			
			bmFullKey = bmDefaultKey + "_" + bmBits;
		}

		// Index order is relied on by the callers: 2 default key, 3 full key, 4 bits, 5 platform,
		// 6 path. When the name does not match, 0 to 5 stay null, but 6 can still hold a path.
		String[] retString = {
		    bmVersion,      // ex: 150
            bmShortVersion, // ex: 15
		    bmDefaultKey,   // ex: 1.5
		    bmFullKey,      // ex: 1.5_32
            bmBits,         // ex: 32 / 64
		    bmPlatform,
            bmPath
		};
	      
        ServerLog.println("JVMSU> extracted the following from " + bmShortName);  
		ServerLog.println("JVMSU> bmVersion: " + bmVersion);
		ServerLog.println("JVMSU> bmShortVersion: " + bmShortVersion);
		ServerLog.println("JVMSU> bmDefaultKey: " + bmDefaultKey);
		ServerLog.println("JVMSU> bmFullKey: " + bmFullKey);
		ServerLog.println("JVMSU> bmBits: " + bmBits);
		ServerLog.println("JVMSU> bmPlatform: " + bmPlatform);
        ServerLog.println("JVMSU> bmPath: " + bmPath);
		
		return retString;		
	}

	  public boolean isJVMPlatform() {
	    // check the image platform for image writer installs, otherwise the current platform
	    if (installerAccess.isImageWriterInstall() && !installerAccess.isDefaultImagePlatform()) {
	      return isJVMPlatform(installerAccess.getImagePlatform());
	    } else {
	      return isJVMPlatform(DistManUtils.pkgString());
	    }
	  }
	  public boolean isJVMPlatform(String platform) {
	    // A null platform counts as having no JVM, like the entries in NO_JDK_PLATFORMS.
	    if (platform == null) return false;
	    
	    for (int ii = 0; ii < NO_JDK_PLATFORMS.length; ii++) {
	      if (platform.equals(NO_JDK_PLATFORMS[ii])) return false;
	    }
	    
	    return true;
	  }

	  public void modifyJVMDirs() {
		  
		  String subdir = null;
		  
	      // On Solaris the 64 bit java binary is located in a subdirectory of bin
	      if (DistManUtils.isSolaris()) {
	          subdir = "sparcv9";
	      }
	      
	      // Checked after Solaris, so "amd64" takes precedence when both tests hold.
	      if (ServerSideUtils.isPlatform("SOLAMD64")) {
	          subdir = "amd64";
	      }
	      
	      if (subdir == null) {
	          return;
	      }

	      DebugLog.println("JVMSU> Modify location of 64 bit java binary, subdir: " + subdir);
		  
		  String key;
		  Vector keyVector = installerAccess.getJVMVersionKeys();
		  Enumeration e = keyVector.elements();
	      while (e.hasMoreElements()) {
	          key = (String) e.nextElement();
	          
	          // This skips every key containing "32", which covers both "32" and full keys like
	          // "1.5_32".
	          if (key.contains("32")) {
	              // skipping 32 bit
	              continue;
	          }
	          
	          ServerLog.println("JVMSU> modifying for key " + key);
	          String jvmBinDir = installerAccess.getInstallJVMBinDir(key, true);
	          if (jvmBinDir == null) {
	              ServerLog.println("JVMSU> jvmBinDir is null, abort");
	              continue;
	          }
	          
	          // The subdirectory is appended only once, so calling this again does not stack it.
	          // For example "/opt/java/jre/bin" becomes "/opt/java/jre/bin/sparcv9".
	          if (!jvmBinDir.endsWith(subdir)) {
	              jvmBinDir = jvmBinDir + File.separator + subdir;
	              DebugLog.println("JVMSU> Set new installJVMBinDir to " + jvmBinDir);
                  try {
                      installerAccess.setInstallJVMBinDir(key, jvmBinDir);
                  } catch (IllegalAccessException iae) {
                      // The failure is logged and the loop goes on with the remaining keys.
                      DebugLog.println(12, "JVMSU> Error: cannot set JVM Dir info, will cause problems later");
                  }
	          }

	      }
		  

	  }
}
