package com.wm.distman.helpers;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;

/**
 * This class provides helper methods for creating and removing RC script(s).
 *
 * @see IRegistryHelper
 * @see INetworkHelper
 * @see IFileHelper
 * @see IRCHelper
 */
public class RCHelper implements IRCHelper {
  public final String SOL_DEFAULT_INIT  = "/etc/init.d";
  public final String SOL_DEFAULT_START = "/etc/rc3.d";
  public final String SOL_DEFAULT_STOP  = "/etc/rc2.d";

  public final String HP11_DEFAULT_INIT  = "/sbin/init.d";
  public final String HP11_DEFAULT_START = "/sbin/rc3.d";
  public final String HP11_DEFAULT_STOP  = "/sbin/rc2.d";

  public final String AIX_DEFAULT_DIR  = "/var/opt/webmethods";

  public final String AIX_INITTAB_KEY  = "webmethods";

  public final String DEC_DEFAULT_INIT  = "/sbin/init.d";
  public final String DEC_DEFAULT_START = "/sbin/rc3.d";
  public final String DEC_DEFAULT_STOP  = "/sbin/rc2.d";

  public final String LNX_DEFAULT_INIT  = "/etc/init.d";
  public final String LNX_DEFAULT_START = "/etc/rc3.d";
  public final String LNX_DEFAULT_STOP  = "/etc/rc2.d";

  public final String SUSE_DEFAULT_INIT  = "/etc/init.d";
  public final String SUSE_DEFAULT_START = "/etc/init.d/rc3.d";
  public final String SUSE_DEFAULT_STOP  = "/etc/init.d/rc2.d";

  String[]          keyValuePairs   = null;
  IInstallerAccess  installerAccess = null;

  /**
   * Method that initializes the helper. If the library is null, nothing is loaded.
   *
   * @param library library to use for the helper
   */
  public void init(String library) {
    if (library==null)  return;

    System.load(library);
  }

  /**
   * Creates the helper with the given key/value pairs.
   *
   * @param keyValuePairs key/value pairs used by the helper
   */
  public RCHelper(String[] keyValuePairs) {
    this.keyValuePairs=keyValuePairs;
  }

  /**
   * Sets the key/value pairs used by the helper.
   *
   * @param keyValuePairs an array of strings conatining key value pairs; this
   *                      array must be composed of an even number of elements
   *                      in the key1, value1, key2, value2... key_n, value_n order
   */
  public void setKeyValuePairs(String[] keyValuePairs) {
    this.keyValuePairs = keyValuePairs;
  }

  /**
   * Returns the key/value pairs used by the helper.
   *
   * @return the key/value pairs used by the helper
   */
  public String[] getKeyValuePairs() {
    return keyValuePairs;
  }

  /**
   * Sets the installerAccess for the helper.
   *
   * @param installerAccess installerAccess <B>MUST</B> be set before using this helper
   */
  public void setInstallerAccess(IInstallerAccess installerAccess) {
    this.installerAccess = installerAccess;
  }

  /**
   * Returns the installerAccess for the helper.
   *
   * @return the installerAccess for the helper
   */
  public IInstallerAccess getInstallerAccess() {
    return installerAccess;
  }


  /**
   * Returns the default OS RC init directory.<BR>
   * For UNIX, this is /etc/init.d.
   * For Windows, it's undefined.
   *
   * @return the default OS RC init directory or NULL if it's undefined
   */
  public String getDefaultInitRCDir() {
    if (DistManUtils.isSolaris() || isSolarisAMD64()) {
      return SOL_DEFAULT_INIT;
    } else if (DistManUtils.isHPUX()) {
      return HP11_DEFAULT_INIT;
    } else if (isHPUXIT()) {
      return HP11_DEFAULT_INIT;
    } else if (DistManUtils.isTru64()) {
      return DEC_DEFAULT_INIT;
    } else if (DistManUtils.isLinux() || isLinuxS390() || isLinuxAMD64()) {  //specified for S390 and AMD64
      if (isSuSELinux() && new File(SUSE_DEFAULT_INIT).exists()) {
        return SUSE_DEFAULT_INIT;
      } else {
        return LNX_DEFAULT_INIT;
      }
    } else if (DistManUtils.isAIX()) {
      return getAIXRCDir();
    }

    return null;
  }

  /**
   * Returns the default OS RC start level for run-level 3 of any other applicable initialization scripts.<BR>
   * For UNIX, this is /etc/rc3.d.
   * For Windows, it's undefined.
   *
   * @return the default RC run-level start directory or NULL if it's undefined
   */
  public String getDefaultStartRCDir() {
    if (DistManUtils.isSolaris() || isSolarisAMD64()) {
      return SOL_DEFAULT_START;
    } else if (DistManUtils.isHPUX()) {
      return HP11_DEFAULT_START;
    } else if (isHPUXIT()) {
      return HP11_DEFAULT_START;
    } else if (DistManUtils.isLinux() || isLinuxS390() || isLinuxAMD64()) {  //specified for S390 and AMD64
      if (isSuSELinux() && new File(SUSE_DEFAULT_START).exists()) {
        return SUSE_DEFAULT_START;
      } else {
        return LNX_DEFAULT_START;
      }
    } else if (DistManUtils.isTru64()) {
      return DEC_DEFAULT_START;
    } else if (DistManUtils.isAIX()) {
      return getAIXRCDir();
    }

    return null;
  }

  /**
   * Returns the default OS RC stop level for run-level 2 of any other applicable initialization scripts.<BR>
   * For UNIX, this is /etc/rc2.d.
   * For Windows, it's undefined.
   *
   * @return the default RC run-level stop directory or NULL if it's undefined
   */
  public String getDefaultStopRCDir() {
    if (DistManUtils.isSolaris() || isSolarisAMD64()) {
      return SOL_DEFAULT_STOP;
    } else if (DistManUtils.isHPUX()) {
      return HP11_DEFAULT_STOP;
    } else if (isHPUXIT()) {
      return HP11_DEFAULT_STOP;
    } else if (DistManUtils.isLinux() || isLinuxS390() || isLinuxAMD64()) {  //specified for S390 and AMD64
      if (isSuSELinux() && new File(SUSE_DEFAULT_STOP).exists()) {
        return SUSE_DEFAULT_STOP;
      } else {
        return LNX_DEFAULT_STOP;
      }
    } else if (DistManUtils.isTru64()) {
      return DEC_DEFAULT_STOP;
    }  else if (DistManUtils.isAIX()) {
      return getAIXRCDir();
    }

    return null;
  }

  /**
   * Returns the default location for the file management directory<BR>
   * For AIX, this is the value of DEFAULT_ACTIVE_CONFIG, else DEFAULT_ACTIVE_HOME,
   * else /var/opt/webmethods.
   *
   * @return the default AIX file management directory
   */
  public String getAIXRCDir() {
    for (int i=0; i<keyValuePairs.length-1; i+=2) {
      if (keyValuePairs[i].equals("DEFAULT_ACTIVE_CONFIG")) {
        return keyValuePairs[i+1];
      }
    }

    for (int i=0; i<keyValuePairs.length-1; i+=2) {
      if (keyValuePairs[i].equals("DEFAULT_ACTIVE_HOME")) {
        return keyValuePairs[i+1];
      }
    }

    return AIX_DEFAULT_DIR;
  }

  /**
   * Returns the key to be used in /etc/inittab for AIX.
   *
   * @return the /etc/inittab key for AIX
   */
  public String getAIXInitTabKey() {
    for (int i=0; i<keyValuePairs.length-1; i+=2) {
      if (keyValuePairs[i].equals("AIX_INITTAB_KEY")) {
        return keyValuePairs[i+1];
      }
    }

    return AIX_INITTAB_KEY;
  }

  /**
   * Creates the RC init file and sets it up so that it will be executed anytime
   * the system transitions to run level 3.
   *
   * @param sourceFile source file from which to create the init file
   * @param initFile the file that will be created
   * @param startFile the file that will be linked to initFile and placed in /etc/rc3.d for UNIX
   * @param stopFile the file that will be linked to initFile and placed in /etc/rc2.d for UNIX
   */
  public void createRCScript(File sourceFile, File initFile, File startFile, File stopFile) {
    DebugLog.println("RCH> createRCSCript:");
    DebugLog.println("RCH> sourceFile=" + sourceFile);
    DebugLog.println("RCH> initFile=" + initFile);
    DebugLog.println("RCH> startFile=" + startFile);
    DebugLog.println("RCH> stopFile=" + stopFile);

    if (sourceFile==null || initFile==null)                 return;
    if (!DistManUtils.isUNIX())                                 return;

    if (!DistManUtils.isAIX()) {
      // Write the init file from the source file, substituting the key/value pairs.
      DistManUtils.processFile(sourceFile, initFile, keyValuePairs);

      IFileHelper fileHelper = installerAccess.createFileHelper(initFile);

      if (startFile!=null) {
        // Create start link: symbolic on Linux, hard link elsewhere.
        if (DistManUtils.isLinux() || isLinuxS390()) {
          fileHelper.symLink(startFile);
        } else {
          fileHelper.link(startFile);
        }
      }

      if (stopFile!=null) {
        // Create stop link: symbolic on Linux, hard link elsewhere.
        if (DistManUtils.isLinux() || isLinuxS390()) {
          fileHelper.symLink(stopFile);
        } else {
          fileHelper.link(stopFile);
        }
      }
    } else {
      if (keyValuePairs != null) {
        for(int i=0; i < keyValuePairs.length; i++)
          DebugLog.println("RCH> AIX keyValuePairs " + i + " : " + keyValuePairs[i]);
      }

      // On AIX, we do not copy the init script to initFile, but to startFile instead.
      DistManUtils.processFile(sourceFile, startFile, keyValuePairs);

      String initTabKey = getAIXInitTabKey();
      DebugLog.println("RCH> AIX mkitab " + initTabKey + " // " + startFile);
      String[] runprogCommand = { "/usr/sbin/mkitab", "-i", initTabKey, initTabKey + ":2:once:" + startFile + " start > /dev/console 2>&1"};
      DistManUtils.executeCommand(runprogCommand, null, true);
    }
  }

  /**
   * Removes the RC init script and corresponding /etc/rc{2,3}.d links.
   * On AIX, also removes the /etc/inittab entry.
   *
   * @param initFile the init file to remove
   * @param startFile the start file to remove
   * @param stopFile the stop file to remove
   */
  public void removeRCScript(File initFile, File startFile, File stopFile) {
    DebugLog.println("RCH> removeRCScript:");
    DebugLog.println("RCH> initFile= " + initFile);
    DebugLog.println("RCH> startFile= " + startFile);
    DebugLog.println("RCH> stopFile= " + stopFile);

    if ((startFile!=null) && (startFile.exists())){
      deleteFileSafely(startFile);
    }

    if ((stopFile!=null) && (stopFile.exists())){
      deleteFileSafely(stopFile);
    }

    if ((initFile!=null) && (initFile.exists())){
      deleteFileSafely(initFile);
    }

    if (DistManUtils.isAIX()) {
      String initTabKey = getAIXInitTabKey();
      DebugLog.println("RCH> initTabKey=" + initTabKey);

      if (keyValuePairs != null) {
        for(int i=0; i < keyValuePairs.length; i++)
          DebugLog.println("RCH> AIX keyValuePairs " + i + " : " + keyValuePairs[i]);
      }

      String[] runprogCommand = { "/usr/sbin/rmitab", initTabKey};
      DistManUtils.executeCommand(runprogCommand, null, true);
     }
  }

  protected boolean isPlatform(String plat) {
    String pkgString = DistManUtils.pkgString();
    if (pkgString != null && pkgString.equals(plat)) {
      return true;
    }

    return false;
  }

  protected boolean isHPUXIT() {
    return isPlatform("HP11IT");
  }

  protected boolean isLinuxS390() {
    return isPlatform("LNXS390");
  }

  protected boolean isSuSELinux() {
    if (!DistManUtils.isLinux() && !isLinuxAMD64()) {
      return false;
    }
    if (installerAccess.isFeatureEnabled("linuxType")) {
      String linuxType = DistManUtils.getLinuxType();
      if (linuxType != null && linuxType.equals("SuSE")) {
        return true;
      }
    }
    return false;
  }

  protected boolean isSolarisAMD64() {
    return isPlatform("SOLAMD64");
  }

  protected boolean isLinuxAMD64() {
    return isPlatform("LNXAMD64");
  }

  // Deletes the file, logging a warning instead of failing if it can't be deleted.
  private void deleteFileSafely(File aFile) {
    boolean deleteSucceeded = aFile.delete();
    if (!deleteSucceeded) {
      DebugLog.debug(19, "RCH> Warning: " + aFile.getPath() + " could not be deleted");
    }
  }
}
// End RCHelper class
