package com.wm.distman.helpers;

import com.wm.distman.custominstall.ArchiveHelper;
import com.wm.distman.custominstall.FeatureEnabledChecker;
import com.wm.distman.custominstall.FileSaveManager;
import com.wm.distman.custominstall.InstallerServerGlobals;
import com.wm.distman.custominstall.MultiRootHelper;
import com.wm.distman.custominstall.MultiRootUtils;
import com.wm.distman.custominstall.ServerSideUtils;
import com.wm.distman.custominstall.TOCWriter;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.DSConnect;
import com.wm.distman.install.DSConnectStreamInfo;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.DownloadStats;
import com.wm.distman.install.IFileSaveManager;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.InstallerAccess;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerExitListener;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.ProgressUpdater;
import com.wm.distman.install.ProvisioningException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class BuildModuleDeployer
implements
InstallerExitListener,
Runnable {

  /**
   * This exit hook is registered in initVars when cancelCopyClient is enabled on an installer. It
   * marks the install cancelled. If a copy is in progress, it waits for prop writing, finishes the
   * zip stream as cancelled and puts saved files back.
   */
  protected class CopyExitListener
  implements InstallerExitListener {

    @Override
    public void installerExiting(Object arg) {
      if (installerAccess.isFeatureEnabled("cancelCopyClient")) {
        setGetCancelInstall(true, true);
        debugLog.println("CFPP> installerExiting");
        // The copy has not started or is already done, so there is nothing to undo.
        if (!setGetCopying(false, false)) {
          return;
        }
        // wait 100 msec before checking again;
        // give up after 20 sec

        int totalTimeout = 0;
        // It polls every 100 ms for at most 20000 ms (200 checks) while installBuildModule writes
        // prop files. After that the cleanup proceeds regardless.
        while (totalTimeout < 20000 && setGetRenaming(false, false)) {
          debugLog.println("CFPP> installerExiting: waiting 100 msec for file rename to be done, max 20 seconds ("
              + totalTimeout + "/" + 20000 + ")");
          DistManUtils.sleep(100);
          totalTimeout += 100;
        }
        debugLog.println("CFPP> copying is true, so clean up");
        if (dsc != null) {
          debugLog.println("CFPP> cleanup partial file install");
          // true is the same cancel flag installBuildModule passes from setGetCancelInstall.
          dsc.finishZipStream(true);
        }
        debugLog.println("CFPP> restore buildmodule files if necessary");
        // Every "__SAVE__" file is renamed back over the file the install may have overwritten.
        restoreBuildModuleFiles();
        debugLog.println("CFPP> done");
      }
    }
  }

  class ArchiveHelperShim extends ArchiveHelper {

    public	ArchiveHelperShim(IInstallerAccess ia) {
      super(ia);
    }
  }

  /**
   * The contents dir base points at <installDir>/bms; installExecute fails when that directory is
   * missing.
   */
  class MultiRootUtilsShim extends MultiRootUtils {

    public	MultiRootUtilsShim(IInstallerAccess ia) {
      super(ia);
    }

    @Override
    public String contentsDirBase() {
      return installerAccess.getInstallDir() + File.separator + "bms";
    }
  }

  /**
   * The helper creates the shim utils so it uses the same bms base.
   */
  class MultiRootHelperShim extends MultiRootHelper {

    public	MultiRootHelperShim(IInstallerAccess ia) {
      super(ia);
    }

    protected MultiRootUtils createUtils() {
      return new MultiRootUtilsShim(installerAccess);
    }
  }

  /**
   * This stays null until the first newProgress() call, then caches the newProgressUpdater feature
   * flag.
   */
  private Boolean 					newProgress = null;

  private static final int    START_PHASE = 0;
  private static final int    PROCESSING1_PHASE = 1;
  private static final int    PROCESSING2_PHASE = 2;

  /**
   * By default all debug output is discarded, and the same holds for serverLog below.
   */
  protected DebugLog debugLog = new DebugLog() {

    @Override
    public void println(String str) {
    }

    @Override
    public void println(int severity, String str) {
    }

    @Override
    public void print(int severity, String str) {
    }

    @Override
    public void print(String str) {
    }

    @Override
    public void debug(int severity, String str) {
    }

    @Override
    public void debug(String str) {
    }
  };

  protected ServerLog serverLog = new ServerLog() {

    @Override
    public void println(String str) {
    }

    @Override
    public void println(String... str) {
    }

    @Override
    public void print(String str) {
    }

    @Override
    public void logException(String s,	Throwable e) {
    }

    @Override
    public void warnln(String str) {
    }

    @Override
    public void warnln(String... str) {
    }

    @Override
    public void warning(String str) {
    }

    @Override
    public void warning(String... str) {
    }

    @Override
    public void errorln(String str) {
    }

    @Override
    public void errorln(String... str) {
    }
  };

  /**
   * The default reports a console install, so the size summary is printed and cancel is never
   * disabled.
   */
  protected GUIUpdater gui = new GUIUpdater() {

    @Override
    public void setTopMessage() {
    }

    @Override
    public boolean isConsoleInstall() {
      return true;
    }

    @Override
    public void setCancelEnabled(boolean val) {
    }
  };

  protected ProgressUpdater pu = null;

  protected Hashtable saveFiles;

  protected InstallerProductProps ipp = null;

  protected MultiRootHelper mrh = null;
  protected MultiRootUtils mru = null;

  protected IInstallerAccess installerAccess;

  private Hashtable saveFileHash;
  private Object fsm;

  protected String encryption = null;

  protected String installDir = null;

  protected DSConnect dsc = null;

  protected boolean 	cancelInstall;
  protected boolean 	copying;
  protected boolean 	renaming;

  protected Vector buildModulesChangedVector;

  protected Hashtable localHash;

  protected boolean userPressedCancel;

  Throwable lastError = null;

  /**
   * The phase moves to PROCESSING1 after downloads and to PROCESSING2 after the install, only when
   * a download dir is used.
   */
  private int currentPhase = START_PHASE;

  protected Hashtable localInstallDirHash;

  /**
   * These synchronized accessors are shared by the installing thread and the exit listener. With
   * write=true the flag is set to val and false is returned; with write=false the current flag is
   * returned and val is ignored.
   */
  protected synchronized boolean setGetRenaming(
      boolean write, boolean val) {
    debugLog.println("CFPP> setGetRenaming: "
        + write + "," + val + ":" + renaming);
    if (write) {

      renaming = val;
      return false;
    } else {
      return renaming;
    }
  }

  protected synchronized boolean setGetCopying(
      boolean write, boolean val) {
    debugLog.println("CFPP> setGetCopying: "
        + write + "," + val + ":" + copying);
    if (write) {
      copying = val;
      return false;
    } else {
      return copying;
    }
  }

  protected synchronized boolean setGetCancelInstall(
      boolean write, boolean val) {
    debugLog.println("CFPP> setGetCancelInstall: "
        + write + "," + val + ":" + cancelInstall);
    if (write) {
      cancelInstall = val;
      return false;
    } else {
      return cancelInstall;
    }
  }

  /**
   * Set up some variables from the InstallerAccess.
   *
   * @throws ProvisioningException on error
   */
  protected void initVars()
      throws ProvisioningException {

    fsm = null;
    if (installerAccess.isFeatureEnabled("IFileSaveManager")) {
      try {
        fsm = new FileSaveManager(installerAccess);
        // The cache is created before setFileSaveManager, so a non-null fsm always comes with
        // saveFileHash, even when that call throws.
        saveFileHash = new Hashtable();
        installerAccess.setFileSaveManager((IFileSaveManager) fsm);
      } 
      catch (IllegalAccessException iae) {
        debugLog.println("CFPP> unable to set FileSaveManager, " +
            "saveFiles properties will be ignored!");
      }
    }

    mrh = new MultiRootHelperShim(installerAccess);
    mru = new MultiRootUtilsShim(installerAccess);

    encryption = installerAccess.getEncryptionLevel();

    try {
      installDir = installerAccess.getInstallDir();
      debugLog.println("InstallDir is: " + installDir);
      if (dsc == null) {
        dsc = installerAccess.getDSConnect();
      }
      if (dsc != null) {
        if (!installerAccess.isImageWriterInstall()) {
          // This helper is rooted at installDir. installExecute later replaces it with one rooted
          // at the file system root.
          dsc.setFileHelper(installerAccess.createFileHelper(
              new File(installDir)));
        }
      }

    } catch (IllegalAccessException iae) {
      debugLog.println("CopyFilesProgressPanel should be trusted, it is not!" +
          iae);
    }

    if (installerAccess.isFeatureEnabled("cancelCopyClient")
        && installerAccess.isInstaller()) {
      // Exit cleanup applies only to installs; uninstalls never register it.
      installerAccess.addExitListener(new CopyExitListener());
    }

    if (installerAccess.isFeatureEnabled("cancelListeners")) {
      debugLog.println("CFPP> register cancel listener");
      // This registers the present object, whose own installerExiting does nothing.
      installerAccess.addCancelListener(this);
    }

    buildModulesChangedVector = new Vector();

    if (ipp == null) {
      ipp = installerAccess.getInstallerProductProps();
    }

    String [] localProducts = ipp.getLocalProducts();

    if (localHash == null) {
      localHash = new Hashtable();
    }

    if (localInstallDirHash == null) {
      localInstallDirHash = new Hashtable();
    }

    // localHash maps a node name to the canonical local product name and separates upgrades from
    // same-version reconfigures. localInstallDirHash maps a node name to the installed version's
    // installDir.
    if (localProducts != null) {
      for (int x = 0; x < 	localProducts.length; ++x) {
        localHash.put(ipp.getNodeName(localProducts[x]),
            localProducts[x]);
        String localInstallDir = ipp.getProp(localProducts[x], "installDir");
        if (localInstallDir != null) {
          serverLog.println("CFPP> store localInstall dir for "
              + ipp.getNodeName(localProducts[x]) + ": " + localInstallDir);
          localInstallDirHash.put(ipp.getNodeName(localProducts[x]), localInstallDir);
        }
      }
    }
  }

  /**
   * This is true only for non-image installs with local products, the only case where files may
   * have been saved before being overwritten.
   */
  protected boolean isPotentialPartialUpdates() {
    if (installerAccess.isImageWriterInstall()) {
      return false;
    }

    String [] localProducts = ipp.getLocalProducts();
    if (localProducts == null) {
      return false;
    }

    return true;
  }

  /**
   * Keys of saveFiles are the original files and the restore name is rebuilt from each key, so map
   * values are not used. This does nothing before saveBuildModuleFiles has run.
   */
  private void restoreBuildModuleFiles() {
    if (!isPotentialPartialUpdates()) {
      return;
    }

    if (saveFiles == null) {
      return;
    }

    Enumeration e = saveFiles.keys();

    while (e.hasMoreElements()) {
      File saveFile = (File) e.nextElement();

      saveOrRestoreFile(saveFile,
          false /* restore */);

    }

  }

  /**
   * Saving renames the file to its path plus "__SAVE__" (lib/a.jar becomes lib/a.jar__SAVE__), and
   * restoring renames it back. The canonical path is preferred; the absolute path is used when
   * getCanonicalPath throws.
   */
  private void saveOrRestoreFile(
      File saveFile, boolean save) {
    File tmpFile = null;
    try {
      tmpFile = new File(saveFile.getCanonicalPath() + "__SAVE__");
    } catch (IOException e) {
    }

    if (tmpFile == null) {
      tmpFile = new File(saveFile.getAbsolutePath() + "__SAVE__");
    }	

    File sourceFile = saveFile;
    File targetFile = tmpFile;

    if (!save) {	// restore:
      // swap source/target:

      sourceFile = tmpFile;
      targetFile = saveFile;
    }

    serverLog.println(
        "CFPP> saveOrRestore: " + (save ? "save " : "restore ")
        + sourceFile.getAbsolutePath() + " -> "
        + targetFile.getAbsolutePath());

    // An existing target is removed first because File.renameTo can fail when the destination
    // exists.
    if (targetFile.exists()) {
      deleteFileSafely(targetFile);
    }

    if (!sourceFile.renameTo(targetFile)) {	// rename
      debugLog.println(
          DebugLog.SEVERITY_WARNING, 
          "CFPP> WARNING: Could not rename "
          + sourceFile.getAbsolutePath() + " to "
          + targetFile.getAbsolutePath());
    } else {
      // Only successful saves are recorded, so a restore touches only files that were actually
      // moved.
      if (save) {

        // Only remember the file when saving, so it
        // can be restored later:

        saveFiles.put(sourceFile, targetFile);
      }
    }

  }

  private void deleteFileSafely(File aFile)
  {
    boolean deleteSucceeded = aFile.delete();
    if (!deleteSucceeded) {
      debugLog.debug(DebugLog.SEVERITY_INTERNAL,
          "CFPP> Warning: " + aFile.getPath() + " could not be deleted");
    }
  }

  public void installerExiting(Object obj) {
  }

  /**
   * The feature flag is read once and reused.
   */
  private boolean newProgress() {
    if (newProgress == null) {
      newProgress = new Boolean(installerAccess.isFeatureEnabled(
          "newProgressUpdater"));
    }
    return newProgress;
  }

  /**
   * Install all selected build modules.
   *
   * @return true
   * @throws ProvisioningException if the contents dir does not exist
   *
   */
  public boolean
  installExecute() throws ProvisioningException {

    pu = installerAccess.getProgressUpdater();
    initVars();

    encryption = installerAccess.getEncryptionLevel();

    // List the contents of the bms directory

    String contentsDirBase = mru.contentsDirBase();

    File contentsDir = new File(contentsDirBase);

    // The missing directory is reported before anything on disk changes.
    if (!contentsDir.exists()) {
      throw new ProvisioningException(
          "Contents dir does not exist: " 
          + contentsDirBase);
    }

    File [] contents = contentsDir.listFiles();

    if (contents != null) {
      for (int x = 0; x < contents.length; x++) {
        debugLog.println("CFPP> contents file "
            + x + ": " + contents[x].getAbsolutePath());
      }
    }

    try {

      installDir = installerAccess.getInstallDir();
      if (dsc == null) {
        dsc = installerAccess.getDSConnect();
      }
      // Set the file helper to the file system root

      if (!DistManUtils.isUNIX() && !DistManUtils.isAS400()) {
        // The helper from initVars is replaced with one rooted at the file system root: drive C
        // when neither UNIX nor AS/400, "/" otherwise.
        dsc.setFileHelper(installerAccess.createFileHelper(
            new File("C:\\")));
      } else {
        dsc.setFileHelper(installerAccess.createFileHelper(
            new File("/")));
      }

    } catch (IllegalAccessException iae) {
      debugLog.println("CopyFilesProgressPanel should be trusted, it is not!" +
          iae);
    }

    // Create the install directory if necessary

    if (!installerAccess.isImageWriterInstall()) {
      File f = new File(installDir + File.separator);
      makeDirsSafely(f);
    }

    if (ipp == null) {
      ipp = installerAccess.getInstallerProductProps();
    }

    // Merge contents files of products sharing an install dir

    mergeContentsFiles();

    /** Print debug output showing which product property files 
     * are selected for installation (remotely) and which are 
     * disabled. **/

    String [] remoteProducts = ipp.getRemoteProducts();
    if (remoteProducts != null) {
      for (int x = 0; x < remoteProducts.length; x++) {
        String  bms[] = ipp.supportedBuildModules(
            remoteProducts[x], installerAccess.getEncryptionLevel());
        debugLog.print("CFPP> product " + x + " ( ");

        if (ipp.productIsEnabled(remoteProducts[x]))	{
          debugLog.print("ENABLED ) BMS: ");
        } else {
          debugLog.print("DISABLED) BMS: ");
        }
        if (bms == null) {
          debugLog.println("NONE");
        } else {
          for (int y = 0; y < bms.length; y++) {
            if (y != 0) {
              debugLog.println(" " + bms[y]);
            } else {
              debugLog.println(bms[y]);
            }
          }
        }
      }
    }

    Hashtable installBMHash = mrh.buildInstallBMHash();

    mrh.buildInstallDirHash(
        ipp.getRemoteProducts(), false /* not an uninstall */);

    // If the hash is now empty, we haven't selected
    // any components to install.

    if (installBMHash.isEmpty()) {
      debugLog.println("CPP> HASH IS EMPTY " +
          "NO INSTALLATION!");
      logEmptyLine();
      // An empty selection returns before any copying, archiving or history writing.
      return true;
    }

    // The removal set grows in order: orphaned, then upgraded, then obsoleted, each call extending
    // the previous hash.
    Hashtable removeBMHash = mrh.buildOrphanedBMHash(null);

    removeBMHash = mrh.buildUpgradedBMHash(removeBMHash);

    removeBMHash = mrh.buildObsoletedBMHash(removeBMHash,
        installBMHash);

    // Build the archive hashes before installing anything

    Hashtable updateArchiveBMHash = null;
    Hashtable existingArchiveBMHash = null;
    Hashtable downloadArchiveBMHash = null;

    // The archive hashes are built before any module is removed, archived or copied, so they see
    // the files as they were before this run.
    if (!isRevertInstall()) {

      downloadArchiveBMHash = mrh.buildDownloadArchiveBMHash();

      updateArchiveBMHash = mrh.buildUpdateArchiveBMHash(
          installBMHash, downloadArchiveBMHash);

      existingArchiveBMHash = mrh.buildExistingArchiveBMHash(
          downloadArchiveBMHash, updateArchiveBMHash);
    }

    // Check size of installation, and prepare a Progress Bar that
    // can show the total percentage complete for the whole 
    // installation.

    long totalBytesToInstall = 0;

    // bmTmp de-duplicates across both loops. A module listed under two products, or in both the
    // install and archive sets, is counted once.
    Hashtable bmTmp = new Hashtable();

    Enumeration e = installBMHash.elements();

    while (e.hasMoreElements()) {

      String [] installBMS = DistManUtils.scalarToArray(
          (String) e.nextElement());

      if (installBMS != null) {
        for (int y = 0; y < installBMS.length; y++) {
          if (bmTmp.get(installBMS[y]) == null) {
            bmTmp.put(installBMS[y], installBMS[y]);

            String compressedSizeString = ipp.getProp(installBMS[y],
            "compressed_size");

            // Set the default to 0.
            long compressedSize = 0;

            try {
              compressedSize=Long.valueOf(compressedSizeString);
            } 

            // Not a  valid long
            // keep default 0

            catch(NumberFormatException nfe) {
              serverLog.warnln("CFPP> WARNING: compressed_size property on ",
                  installBMS[y], " is set to the invalid value ",
                  compressedSizeString, ", ignoring");
            }

            // Zero covers an explicit 0, a non-numeric value and a missing property, since
            // Long.valueOf(null) also throws NumberFormatException. For example, compressed_size
            // "abc" logs a warning and the expanded size is counted instead.
            if (compressedSize == 0) {
              serverLog.println("CFPP> compressed_size is 0, use expanded_size instead");
              compressedSize = (int) ipp.buildModuleExpandedSize(installBMS[y]);
            }

            totalBytesToInstall += compressedSize;
          }
        }
      }
    }

    if (!isRevertInstall()) {

      e = downloadArchiveBMHash.elements();

      while (e.hasMoreElements()) {

        String [] installBMS = DistManUtils.scalarToArray(
            (String) e.nextElement());

        if (installBMS != null) {
          for (int y = 0; y < installBMS.length; y++) {
            if (bmTmp.get(installBMS[y]) == null) {
              bmTmp.put(installBMS[y], installBMS[y]);
              // Modules that are only archived are counted by expanded size.
              totalBytesToInstall += ipp.buildModuleExpandedSize(installBMS[y]);
              serverLog.println("CFPP> add ",
                  Long.toString(ipp.buildModuleExpandedSize(installBMS[y])) ,
                  " bytes for archive BM ", installBMS[y]);
            }
          }
        }
      }
    }

    // With a download dir the byte-based bar stops at 40. installBuildModules then maps the
    // install phase onto 40 to 90.
    int maxProgress = 90;
    if (useDownloadDir()) {
      maxProgress = 40;
    }

    if (newProgress()) {
      pu.setValues(0, totalBytesToInstall, 1, maxProgress);
      pu.setDisplayFooterBytes(true);
    }

    // Print the installation summary on the console
    if (gui.isConsoleInstall()) {
      String displayFileName = installDir;

      if (installerAccess.isImageWriterInstall() 
          && installerAccess.isFeatureEnabled("imageWriterFix")) 
      {
        displayFileName 
        = installerAccess.getInstallImageWriter().getImageFile().getAbsolutePath();
      } 

      System.out.println();
      System.out.println();
      System.out.println(msg("CopyFilesProgressPanel.installingFilesConsole",
          DistManUtils.byteDisplayString(totalBytesToInstall),
          displayFileName));
      System.out.println();
    }

    // Fix misnamed contents files

    correctBuildModuleProblems();

    contents = contentsDir.listFiles();

    if (contents != null) {
      for (int x = 0; x < contents.length; x++) {
        debugLog.println("CFPP> contents file "
            + x + ": " + contents[x].getAbsolutePath());
      }
    }

    // correctBuildModuleProblems has already run, so existing modules are archived under corrected
    // .contents names.
    if (!isRevertInstall()) {
      // Now it's time to archive those products that will be 
      // updated:

      mrh.archiveExistingBMs(existingArchiveBMHash);    
    }

    contents = contentsDir.listFiles();

    if (contents != null) {
      for (int x = 0; x < contents.length; x++) {
        debugLog.println("CFPP> contents file "
            + x + ": " + contents[x].getAbsolutePath());
      }
    }

    debugLog.println("CFPP> installBMHash");

    // All downloads finish before any file is saved, removed or overwritten.
    if (useDownloadDir()) {

      debugLog.println("CFPP> useDownloadDir: " +
      "before installBuildModules setup");
      manageDownloadDir(false /* create */); // create

      downloadBuildModules(installBMHash);

      // now done with download, start install:

      currentPhase = PROCESSING1_PHASE;
      gui.setTopMessage();

    }

    // See if we should disable cancel button. 
    // With downloadDirs, revert and image reads, we disable
    // the cancel button as soon as installing files actually
    // starts.
    boolean disableCancel = false;

    // A console install never disables cancel.
    if (!gui.isConsoleInstall() && 
        (useDownloadDir() || isRevertInstall()
            || installerAccess.isImageReaderInstall())) 
    {
      disableCancel = true;
    }

    if (disableCancel) {
      // Disable cancel button for now (enable it again later)
      gui.setCancelEnabled(false);
    }

    // The copying flag is set before files are saved, so the exit listener restores them if the
    // installer exits from this point on.
    setGetCopying(true, true /* start copy */);

    // Save files that might be overwritten 

    saveBuildModuleFiles();

    // Archive the downloaded build modules

    if (!isRevertInstall() && 
        FeatureEnabledChecker.isFeatureEnabled(
            installerAccess, "archiving")) {
      archiveDownloadBuildModules(downloadArchiveBMHash);
    }

    // remove files from the "remove" hash.
    if (!removeBMHash.isEmpty()) {
      // Removal runs before installBuildModules, so the files removed are those listed by the old
      // .contents files, not ones just copied.
      removeBuildModules(removeBMHash);
    }

    if (newProgress()) {
      pu.setDisplayFooterBytes(false);
      pu.setProgressText(null, "", -1);
    }

    installBuildModules(installBMHash);

    if (useDownloadDir()) {

      currentPhase = PROCESSING2_PHASE;
      gui.setTopMessage();

      if (installerAccess.isDummyInstall()) {
        simulateProgress(40, 90);
      }
    }

    // force close
    dsc.closeOpenConnects();

    if (useDownloadDir()) {

      debugLog.println("CFPP> DL: after installBuildModules cleanup");
      manageDownloadDir(true /* cleanup */); // clear up

    }

    if (installerAccess.isFeatureEnabled("downloadStats")) {
      // save finish time for download stat
      serverLog.println("CFPP> set downloadStats stopMillis");
      DownloadStats ds = installerAccess.getDownloadStats();
      ds.setStopMillis(new Date().getTime());
    }

    if (isRevertInstall()) {
      File revertDir = new	File(installerAccess.getInstallDir()
          + File.separator + "install"
          + File.separator + "revert"
          + File.separator + "products");

      // Files are removed first because File.delete removes only empty directories. The same holds
      // for the archive subdirs, which go before archive itself.
      File [] revertFiles = revertDir.listFiles();
      if (revertFiles != null) {
        for (int x = 0; x < revertFiles.length; x++) {
          if (revertFiles[x].getName().endsWith(".prop")) {
            deleteFileSafely(revertFiles[x]);
          }
        }
      }

      deleteFileSafely(revertDir);
      deleteFileSafely(revertDir.getParentFile());

      File archiveDir = new	File(installerAccess.getInstallDir()
          + File.separator + "install"
          + File.separator + "archive"
          + File.separator + "bms");

      deleteFileSafely(archiveDir);

      archiveDir = new	File(installerAccess.getInstallDir()
          + File.separator + "install"
          + File.separator + "archive"
          + File.separator + "products");

      deleteFileSafely(archiveDir);

      archiveDir = new	File(installerAccess.getInstallDir()
          + File.separator + "install"
          + File.separator + "archive");

      deleteFileSafely(archiveDir);
    }

    if (installerAccess.isDummyInstall()) {
      simulateProgress(90, 95);
    }

    if (newProgress()) {
      pu.setProgressText(null, null, 95);
    }

    // Restore saved files

    restoreBuildModuleFiles();

    // The flag is cleared only after the restore, so from here an exiting installer no longer
    // attempts cleanup.
    setGetCopying(true, false);	// done with copy

    // Archive bm's now:

    if (!isRevertInstall()) {
      // Now archive all files that have been changed

      mrh.archiveExistingBMs(updateArchiveBMHash);
    }

    // Write out the TOC for image writes, otherwise the history file
    if (installerAccess.isImageWriterInstall()) {
      // Image writes get a TOC and a closed image instead of a history file.
      TOCWriter tocw = new TOCWriter(installerAccess);
      tocw.writeTOC();
      try {
        installerAccess.getInstallImageWriter().closeImage();
      } catch (IOException io) {
        debugLog.println("IOException in CopyFileProgressPanel when attemption to close install image: " + io);
      }
    } else {
      try {
        writeHistoryFile();
      } catch (IOException io) {
        debugLog.println("CFPP> IO Exception writing out history file: " + io);
      }
    }

    // Re-enable cancel if necessary:

    if (disableCancel) {
      gui.setCancelEnabled(true);
    }

    if (installerAccess.isDummyInstall()) {
      simulateProgress(95, 100);
    }

    if (newProgress()) {
      pu.setProgressText(null, null, 100);
    }

    logEmptyLine();

    return true;
  }

  /**
   * Check to see if two different components are sharing
   * the same install directory, but have different
   * installDirMultiRootNos. If so, set all of them to the
   * lowest multiRootNo for that directory, fix up the
   * product property files and rename the matching
   * .contents files.
   */	
  protected void mergeContentsFiles() {
    String [] localProducts = ipp.getLocalProducts();

    if (localProducts == null) {
      return;
    }

    // Build HASH of IDir to multiRootNo, where the lowest
    // value of MRN is a field in the hash

    Hashtable iDirToMRNoHash = new Hashtable();

    // Example: products A and B share installDir "server" with numbers "2" and "1". "server" maps
    // to "1", A is reset to "1" in memory and in its .prop, "2" maps to "1", and x#2.contents is
    // renamed to x#1.contents. A non-numeric number makes Integer.parseInt throw
    // NumberFormatException.
    for (int x = 0; x < localProducts.length; ++x) {
      String iDirLocal = ipp.productInstallDir(localProducts[x],
          true /* force */, false /* not uninstall */);

      if (iDirLocal != null) {
        String no = ipp.getProp(localProducts[x], "installDirMultiRootNo");
        if (no != null) {
          String iDirNo = (String) iDirToMRNoHash.get(iDirLocal);
          if (iDirNo == null) {
            iDirNo = no;
          }
          int thisNo = Integer.parseInt(no);
          int thatNo = Integer.parseInt(iDirNo);
          // The first product seen for a dir is compared with itself, so <= stores its number.
          if (thisNo <= thatNo) {
            debugLog.println("CFPP> lowest value so far: "
                + thisNo +" for installDir " + iDirLocal);
            iDirToMRNoHash.put(iDirLocal, no);
          }
        }
      }
    }

    // Make sure all MultiRootNos for this dir
    // are set to the lowest value, i.e.,
    // there isn't some component with a higher
    // multiRootNo sharing this directory

    Hashtable MRNoToMRNoHash = new Hashtable();

    for (int x = 0; x < localProducts.length; ++x) {
      String iDirLocal = ipp.productInstallDir(localProducts[x],
          true /* force */, false /* not uninstall */);
      if (iDirLocal != null) {
        String no = ipp.getProp(localProducts[x], "installDirMultiRootNo");
        if (no != null) {
          String iDirNo = (String) iDirToMRNoHash.get(iDirLocal);
          if (iDirNo != null && !iDirNo.equals(no)) {
            debugLog.println("CFPP> multiRootNo for "
                + localProducts[x] + " is set too high, correct "
                + no + " -> " + iDirNo);
            // This map is keyed by the old number only, not by dir, so every multiroot .contents
            // file with that number is renamed below.
            MRNoToMRNoHash.put(no, iDirNo);
            ipp.setProp(localProducts[x], "installDirMultiRootNo", iDirNo);

            // Also change the property file
            // (not just the local copy in memory)

            changePropFileMultiRootNo(localProducts[x], no, iDirNo);
          }
        }
      }
    }

    /** Now rename the .contents files whose multiRootNo was corrected **/

    Vector contentsVector = listContentsFiles();

    Enumeration e = contentsVector.elements();
    while (e.hasMoreElements()) {
      String contentsName = (String) e.nextElement();

      debugLog.println("CFPP> #2 Examine " + contentsName);

      String bmName = extractBMName(contentsName);
      String multiRootNo = extractMultiRoot(contentsName);

      debugLog.println("CFPP> #2 Name: " + bmName);
      debugLog.println("CFPP> #2 MRN: " + multiRootNo);

      String newNo = (String) MRNoToMRNoHash.get(multiRootNo);

      if (newNo == null) {
        continue;
      }

      mru.renameContentsFile(bmName, 
          multiRootNo, newNo);
    }
  }

  private void makeDirsSafely(File aDir)
  {
    boolean makeDirsSucceeded = aDir.mkdirs();
    if (!makeDirsSucceeded) {
      debugLog.debug(DebugLog.SEVERITY_INTERNAL, 
          "CFPP> Warning: " + aDir.getPath() + " could not be created");
    }
  }

  private void logEmptyLine()
  {
    debugLog.print(1,
        "");
  }

  protected boolean isRevertInstall() {
    if (FeatureEnabledChecker.isFeatureEnabled(
        installerAccess, "archiving")
        && installerAccess.isRevertInstall()) {
      return true;
    }
    return false;
  }

  /**
   * This is re-evaluated on each call. It is true only when downloadDir is enabled and the run is
   * neither a revert nor an image read.
   */
  private boolean useDownloadDir() {

    if (!installerAccess.isFeatureEnabled("downloadDir")) {
      debugLog.println("CFPP> client does not have downloadDir functionality");
      return false;
    }

    debugLog.println("CFPP> client has downloadDir functionality");
    // only use download dir when not reverting or reading an image

    if (!isRevertInstall() &&
        !installerAccess.isImageReaderInstall()) {
      debugLog.println("CFPP> download zips into new directory");

      return true;
    } else {
      debugLog.println("CFPP> revert, or image writer, or "
          + "reader -- do not use downloadDir functionality");
    }

    return false;
  }

  protected String msg(String key, String arg1, String arg2) {
    return DistManUtils.msg(
        installerAccess.getResourceBundle(), key, arg1, arg2);
  }

  protected void correctBuildModuleProblems() {

    debugLog.println("CFPP> in correctBuildModuleProblems");
    renameBuildModules();

  }

  /**
   * Each misnamed .contents file is renamed to the number of a product that contains the module
   * and has no .contents file for it yet. When none qualifies, the module's files are removed from
   * the unsafe dirs and the .contents file is deleted.
   */
  protected void renameBuildModules() {

    Hashtable multiHash = buildLocalProductsToBMHash();

    Vector contentsVector = misnamedContentsFiles(multiHash);

    Vector unsafeVector = unsafeMultiRootDirs();

    Enumeration e = contentsVector.elements();
    while (e.hasMoreElements()) {
      String contentsName = (String) e.nextElement();

      debugLog.println("CFPP> Fix " + contentsName);

      String bmName = extractBMName(contentsName);
      String multiRootNo = extractMultiRoot(contentsName);

      String [] matchingComps = DistManUtils.scalarToArray(
          (String) multiHash.get(bmName));	

      debugLog.println("CFPP> " + bmName + " is in the following comps: "
          + (String) multiHash.get(bmName));

      if (matchingComps == null) {
        debugLog.println("CFPP> No matching component for "
            + bmName);

        deleteBogusBuildModules(bmName, multiRootNo, unsafeVector);
        mru.deleteContentsFile(bmName, multiRootNo);

      } else {
        boolean foundMatch = false;

        for (int x = 0; x < matchingComps.length; x++) {
          // Check to see if this multiRoot #
          // in the product conflicts with
          // other products:

          String compMultiRootNo = mrh.getMultiRootNo(matchingComps[x]);

          if (!mru.contentsFileExists(bmName, compMultiRootNo)) {

            debugLog.println("CFPP> Rename " + bmName + " to #"
                + compMultiRootNo);

            mru.renameContentsFile(bmName, multiRootNo, compMultiRootNo);

            foundMatch = true;
          }

          // Note: if all potential matches already have
          // .contents files, then we will just delete
          // this .contents file later.
        }

        if (!foundMatch) {

          deleteBogusBuildModules(bmName, multiRootNo, unsafeVector);
          mru.deleteContentsFile(bmName, multiRootNo);
        }
      }
    }
  }

  /**
   * With cleanup=false the dir is created and optionally write-tested. With cleanup=true only its
   * direct children are deleted before the dir itself, so a non-empty subdirectory makes both
   * deletes fail.
   */
  private void manageDownloadDir(boolean cleanup) {

    File dlFile = downloadDirFilename(null /* directory */);

    if (!cleanup) {

      debugLog.println("CFPP> DL creating directory "
          + dlFile.getAbsolutePath());

      makeDirsSafely(dlFile);

      if (installerAccess.isFeatureEnabled("testWrite")) {

        StringBuffer sb = new StringBuffer();

        sb.append( dlFile.getAbsolutePath());
        sb.append( File.separator);
        sb.append( "writetest.txt");

        File testFile = new File(sb.toString());

        DistManUtils.testWrite(testFile, false, true);
      }

    } else {

      if (!dlFile.exists()) {
        return;
      }

      File [] children = dlFile.listFiles();

      if (children != null) {
        for (int x = 0; x < children.length; x++) {
          deleteFileSafely(children[x]);
        }
      }

      deleteFileSafely(dlFile);
    }	
  }

  private File downloadDirFilename(String bmName) {

    String dlPath = null;

    if (installerAccess.isImageWriterInstall()) {
      // Only set for image writers, not for image readers
      dlPath = DistManUtils.imageDownloadDir(null /* file */).getAbsolutePath();
    } else {
      dlPath = installerAccess.getInstallDir()
      + File.separator + "install"
      + File.separator + "downloads";
    }

    if (bmName == null) {
      return new File(dlPath);	// return directory name
    }

    // Example: parent "p/q" and node "m" give "p,q,m.zip" directly in dlPath. The commas keep it a
    // single file name.
    String bmPath = ipp.getParent(bmName, 3) + "/" + ipp.getNodeName(bmName);

    bmPath = bmPath.replace('/' /* oldchar */, 
        ',' /* newChar */);

    return new File(dlPath + File.separator + bmPath + ".zip");
  }

  private void downloadBuildModules(Hashtable bmHash) {

    if (installerAccess.isDummyInstall()) {
      simulateProgress(0, 80);
      return;
    }

    String [] remoteProducts = ipp.getRemoteProducts();

    Hashtable remoteHash = new Hashtable();

    mrh.dumpHash(bmHash, "bmHash (CFPP)");

    // Only enabled remote products can download. bmHash keys are product node names and are
    // skipped when they match none.
    for (int x = 0; x < remoteProducts.length; x++) {
      if (ipp.productIsEnabled(remoteProducts[x])) {
        serverLog.println("CFPP> remoteHash: "
            + ipp.getNodeName(remoteProducts[x]) + " == "
            + remoteProducts[x]);

        remoteHash.put(ipp.getNodeName(remoteProducts[x]),
            remoteProducts[x]);
      }
    }

    Enumeration e = bmHash.keys();
    while (e.hasMoreElements()) {
      String remoteProductName = (String) e.nextElement();

      debugLog.println("CFPP> DL remoteProductName is " + remoteProductName);

      String remoteProduct = (String) remoteHash.get(remoteProductName);

      debugLog.println("CFPP> DL remoteProduct is " + remoteProduct);

      debugLog.println("CFPP> DL BM for this product is: "
          + bmHash.get(remoteProductName));

      if (remoteProduct == null) {
        continue;
      }

      String [] remoteModules = DistManUtils.scalarToArray(
          (String) bmHash.get(remoteProductName));

      if (remoteModules == null) {
        continue;
      }


      //========== Loop over build modules
      for (int y = 0; y < remoteModules.length; y++) {

        debugLog.println("CFPP> DL: download bm " + remoteModules[y]);

        File dlFile = null;

        try {
          dlFile = calcDownloadFile(remoteModules[y], true /* checkSize */);
        } catch (IOException ie) {}

        // Note: if we have a file download for this
        // build module, but it has the wrong
        // size or MD5 -- delete it so that
        // we will download again:

        if (dlFile == null) {

          // if null, check without checking filesize:
          // this will return the full filename 

          try {
            dlFile = calcDownloadFile(remoteModules[y], false /* checkSize */);
          } catch (IOException ie) {}

          // A file with the wrong size or MD5 is deleted so that it is not reused.
          if (dlFile != null) {
            if (dlFile.exists()) {
              deleteFileSafely(dlFile);
            }
          }

          // Download unless the build module is already installed:

          if (!isBuildModuleInstalled(remoteModules[y])) {
            downloadBuildModule(remoteModules[y]);
          }
        }
      }
    }

  }

  /**
   * With checkFile=false the path is returned without checks. With true, null is returned when the
   * file is missing, when its size differs (unless compressed_size is absent or "0"), or when its
   * MD5 differs with calcMD5 enabled. For example, compressed_size "1048576" against a
   * 1048000-byte file gives null.
   */
  private File calcDownloadFile(String bmName, boolean checkFile)
  throws IOException {

    File bmFile = downloadDirFilename(bmName);
    String bmPath = bmFile.getAbsolutePath();

    if (!checkFile) {
      debugLog.println("CFPP> DL file is " +
          bmFile.getAbsolutePath());
      return bmFile;
    }

    if (!bmFile.exists()) {
      return null;
    }

    String targetSize = ipp.getProp(bmName, "compressed_size");
    String targetMD5 = ipp.getProp(bmName, "md5");

    debugLog.println("CFPP> expected target size for " + bmPath + " is "
        + " " + targetSize + " and MD5 is " + targetMD5);

    if (targetSize != null) {
      if (!targetSize.equals("0")) {
        String actualSize = String.valueOf(bmFile.length());

        if (!targetSize.equals(actualSize)) {
          debugLog.println("CFPP> expected target size " + targetSize
              + " for " + bmName + " does not match downloaded file "
              + bmPath + " actual size of " + actualSize);
          return null;
        }
      }
    }

    if (targetMD5 != null && installerAccess.isFeatureEnabled("calcMD5")) {

      // If the first MD5 call returns null, it is retried with false.
      String actualMD5 = DistManUtils.calcMD5(bmFile, true);
      if (actualMD5 == null) {
        actualMD5 = DistManUtils.calcMD5(bmFile, false);
      }

      if (!targetMD5.equals(actualMD5)) {
        debugLog.println("CFPP> expected target MD5 " + targetMD5
            + " for " + bmName + " does not match downloaded file "
            + bmPath + " actual MD5 of " + actualMD5);
        return null;
      }
    }


    // OK, our file exists and it matches the
    // size and MD5 hash of the target file:
    debugLog.println("CFPP> DL file already exists no need"
        + " to download again " + bmFile.getAbsolutePath());
    return bmFile;
  }

  private void downloadBuildModule(String bm) {

    debugLog.println("CFPP> DL: download buildmodule " + bm);

    if (bm == null) {
      debugLog.println("CFPP> ERROR: bm is null");
      return;
    }

    if (!ipp.isBuildModuleEnabled(bm)) {
      return;
    }

    File dlFile = null;	// download file

    try {
      dlFile = calcDownloadFile(bm, false /* fullPath */);

      if (installerAccess.isFeatureEnabled("testWrite")) {	
        DistManUtils.testWrite(dlFile, false /* readFile */, true
            /* parent */);
      }
    } catch (IOException ioe) {
      debugLog.println("CFPP> IOException calculating dl file :" + ioe);

      return;
    }

    if (dlFile != null) {
      debugLog.println("CFPP> DL: download buildmodule " + bm
          + " into file " + dlFile.getAbsolutePath());
    }

    // The zip stream is sent into dlFile rather than installed, and the target is reset to null at
    // the end.
    dsc.setDownloadTargetFile(dlFile);

    boolean retryBm = false;

    do {
      retryBm = false;
      String tmpErrorString = bm + ".zip";

      int bytesRead;
      long bytesSoFar;

      // catch block for open connects:
      try {
        dsc.openZipStreams(null /* dir */, tmpErrorString);
        bytesRead = 0;
        bytesSoFar = 0;
      } catch (Exception e) {
        debugLog.println("CFPP> Exception in CopyFilesProgressPanel: " + e);
        retryBm = bmFailedAskUser(e, pu, 0, tmpErrorString);
        if (retryBm) {
          continue;
        }
        break;
      }

      // copy zip file into download Dir

      try {
        debugDate("CFPP> IBM 2 time: ");
        long debugTotal = 0;

        // readZipStream returns bytes read, 0 when nothing arrived this call, and a negative value
        // at the end.
        while( ( bytesRead = dsc.readZipStream()) >= 0 ) {

          // Pause the process during file copies 

          while (userPressedCancel) {
            try {
              Thread.sleep(100);//every 1/10 sec we check flag
            } catch(InterruptedException ie){
              ;
            }
          }

          if (bytesRead == 0) {
            continue;
          }

          bytesSoFar += bytesRead;

          if (newProgress()) {
            pu.addVal(bytesRead);
          }

          debugTotal += bytesRead;
        }
      } catch (IOException ioe) {

        pu.addVal(-1 * bytesSoFar);
        debugLog.println("CFPP> IOException in "
            + "DL CopyFilesProgressPanel " + ioe.toString());

        if (installerAccess.isFeatureEnabled("dumpStackTrace")) {
          Cleanup.printStackTrace(ioe, "CFPP> ");
        }

        retryBm = bmFailedAskUser(ioe, pu, bytesSoFar, 
            (String)null /* entryReadError */);

        if (!retryBm) {
          Cleanup.exit(1);
        }
        dsc.closeOpenConnects();
      }
    } while ( retryBm );

    dsc.closeOpenConnects();
    dsc.setDownloadTargetFile(null);
  }

  /**
   * Save files that might be overwritten with the new installation.
   */
  protected void saveBuildModuleFiles() {
    // saveFiles is replaced on each call, so records from an earlier call are dropped.
    debugLog.println("CFPP> Enter saveBuildModuleFiles");
    saveFiles = new Hashtable();

    String products [] = null;
    // Uninstall uses local products and their localInstallDir. Install uses remote products and
    // their installDir, with the installed version's dir from initVars as fallback.
    if (!installerAccess.isInstaller()) {
      // uninstall
      products = ipp.getLocalProducts();
    } else {
      products = ipp.getRemoteProducts();
    }

    if (products == null) {
      return;
    }

    Pattern parent1RE = null;
    Pattern parent2RE = null;

    String relInstallDir;
    String localRelInstallDir;

    try {
      // These patterns give the parent of the last path segment, matched greedily:
      // "server/lib/a.jar" gives "server/lib". parent2RE does the same for backslashes. A bare
      // name gives a null parent.
      parent1RE = Pattern.compile("(.*)/[^/]+");
      parent2RE = Pattern.compile("(.*)\\\\[^\\\\]+");

      relInstallDir = null;
      localRelInstallDir = null;
    } catch (PatternSyntaxException rese ) {
      debugLog.println(4, "CFPP> cannot compile regular expressions! abort ...");
      return;
    }

    for (int x = 0; x < products.length; ++x) {

      String product = products[x];

      if (ipp.productIsEnabled(product)) {

        if (!installerAccess.isInstaller()) {
          relInstallDir = ipp.getProp(product, "localInstallDir");
        } else {
          relInstallDir = ipp.getProp(product, "installDir");
          localRelInstallDir = (String) localInstallDirHash.get(
              ipp.getNodeName(product));
        }

        // For uninstalls, only service packs whose patched products are being disabled are
        // processed.
        if (installerAccess.isInstaller()
            || isProductRevertServicePack(products, product)) {

          serverLog.println("CFPP> examine product " + product + " relInstallDir is: " + relInstallDir);

          String [] bms 
          = ipp.supportedBuildModules(products[x], 
              installerAccess.getEncryptionLevel());

          if (installerAccess.isInstaller()) {
            // For installs, the files to protect are those listed by the currently installed
            // modules, not the new ones.
            bms = listSaveBuildModules(product);
          }

          // Go through Contents Files and
          // assign following items to saveFiles hash:
          //	- key: Current File
          //	- value: New file, with extension "__SAVE__"

          if (bms == null) {
            debugLog.println("CFPP> no buildmodules to process, skip to next product");
            continue;
          }

          // The multiroot number of the first module's parent is used for every module of this
          // product.
          String multiRootNo = mrh.getMultiRootNo(ipp.getParent(bms[0], 1));

          Hashtable doReHash = null;
          Hashtable doNotReHash = null;

          if (isProductDoUpdate(product)) {
            doReHash = updateRE(product, true /* do */);
          }			

          if (isProductDoNotUpdate(product)) {
            doNotReHash = updateRE(product, false /* do */);
          }			

          //------------------- Loop over bms
          for (int y = 0; y < bms.length; ++y ) {

            debugLog.println("CFPP> Check BM " + bms[y]);

            Vector doReVector = null;
            Vector doNotReVector = null;

            File contentsFile = mru.contentsFile(ipp.getNodeName(bms[y]), 
                multiRootNo);

            debugLog.println("CFPP> contents file is " +
                contentsFile.getAbsolutePath());

            if (!contentsFile.exists()) {
              StringBuffer sb = new StringBuffer();
              sb.append( "CFPP> Warning: skipping saveBuildModuleFiles step for BM ");
              sb.append( bms[y]);
              sb.append( " (comp ");
              sb.append( product);
              sb.append( ") because contents file ");
              sb.append( contentsFile.getAbsolutePath());
              sb.append( " doesn't exist");
              debugLog.println( sb.toString());
              continue;
            }

            // Check each file in the .contents 
            // file of each BM:

            String [] bMFiles 
            = (mru.extractBMFiles(contentsFile))[1];

            if (bMFiles == null) {
              continue;
            }

            if (isProductDoUpdate(product)) {
              doReVector = (Vector) doReHash.get(
                  ipp.getNodeName(bms[y]));
            }

            if (isProductDoNotUpdate(product)) {
              doNotReVector = (Vector) doNotReHash.get(
                  ipp.getNodeName(bms[y]));
            }

            for (int z = 0; z < bMFiles.length; ++z) {

              // Make sure this file exists; 
              //	if so, create a new file.

              String relativePath = null;
              if (relInstallDir == null) {
                relativePath = bMFiles[z];
              } else {
                relativePath = relInstallDir + File.separator
                + bMFiles[z];
              }

              File bmFile =
                new File(installDir + File.separator
                    + relativePath);
              // If the file is not under the new installDir, the installed version's dir is tried,
              // so files are still saved when an upgrade changes the install dir.
              if (!bmFile.exists() || !bmFile.isFile()) {
                bmFile = null;
                if (localRelInstallDir == null) {
                  continue;
                } else {
                  // check for localInstallDir:
                  relativePath = localRelInstallDir + File.separator
                  + bMFiles[z];
                  bmFile =
                    new File(installDir + File.separator
                        + relativePath);
                  if (!bmFile.exists() || !bmFile.isFile()) {
                    continue;
                  }
                }
              }
              String relativeParent = null;
              Matcher m1 = parent1RE.matcher(relativePath);
              Matcher m2 = parent2RE.matcher(relativePath);
              if (m1.find()) {
                relativeParent = m1.group(1);
              } else if (m2.find()) {
                relativeParent = m2.group(1);
              } 

              debugLog.println("CFPP> examine " + relativePath +
                  " parent is " + relativeParent);

              boolean saveFile = false; // default: overwrite


              // doUpdate reverses the default: every file of this module is kept unless one of its
              // patterns matches. reMatch uses find, so a substring match is enough.
              if (doReVector != null) {
                saveFile = true; // default: do not overwrite

                debugLog.println("CFPP> DO Match to " + bMFiles[z]);
                // check if vector contains bMFile[z]:

                if (reMatch(doReVector, bMFiles[z])) {
                  debugLog.println("CFPP> DO  " + bMFiles[z]);
                  saveFile = false;
                }
              }

              // A doNotUpdate match keeps the file even when doUpdate would allow overwriting it.
              if (doNotReVector != null) {

                debugLog.println("CFPP> DO NOT Match to " + bMFiles[z]);
                // check if vector contains bMFile[z]:

                if (reMatch(doNotReVector, bMFiles[z])) {
                  debugLog.println("CFPP> DO NOT " + bMFiles[z]);
                  saveFile = true;
                }
              }

              // do/while(false) lets break skip the rules. Rules are cached per parent dir in
              // saveFileHash and must match the whole file name, unlike doUpdate patterns.
              do {
                if (fsm == null) {
                  break;
                }	// no file rules yet

                // If this directory has been processed
                // before (meaning: we've already added
                // to the saveFileHash), retrieve
                // the patterns from there:

                Vector saveRules = null;

                if (relativeParent != null) {
                  saveRules = (Vector) 
                  saveFileHash.get(relativeParent);
                }

                if (saveRules == null) {
                  saveRules = ((IFileSaveManager) fsm).getSaveRules(relativeParent);
                }

                if (saveRules == null) {
                  break;
                }	// no entry

                if (relativeParent != null) {
                  saveFileHash.put(relativeParent, saveRules);
                }

                Enumeration ruleEnum = saveRules.elements();

                while (ruleEnum.hasMoreElements()) {
                  Pattern p = (Pattern) ruleEnum.nextElement();
                  Matcher m = p.matcher(bmFile.getName());

                  if (m.matches()) {
                    debugLog.println("CFPP> file " + bmFile.getPath() +
                    " matches saveFiles rule, do not overwrite");
                    saveFile = true;
                    break;
                  }
                }
              } while (false);

              if (saveFile) {
                saveOrRestoreFile(bmFile, true /* save */);
              }
            }
          }
        }
      }
    }
  }

  /**
   * For a non-service-pack product, this returns the modules of the installed version of the same
   * node, or null when none is installed. For a service pack, it returns the union of modules of
   * every local product it attaches to, de-duplicated by node name so versioned names of one
   * module count once.
   */
  private String [] listSaveBuildModules(String product) {
    debugLog.println("CFPP> listSaveBuildModules for " + product);

    String [] localProducts = ipp.getLocalProducts();

    if (localProducts == null) {
      return null;
    }

    if (!ipp.productIsServicePackType(product)) {

      String localProduct =(String)
      localHash.get(ipp.getNodeName(product));

      debugLog.println("CFPP> product "
          + product + " is an upgrade of " + localProduct);

      if (localProduct == null) {
        debugLog.println("CFPP> no local product, skip");
        return null;
      }

      return ipp.supportedBuildModules(localProduct, 
          installerAccess.getEncryptionLevel());
    }

    Vector bmVector = new Vector();
    HashSet doneBMSet = new HashSet();

    // make an array of unique nodeNames:
    String [] targetProducts = ipp.getTargetDependProducts(localProducts,
        product, "attachRegexp", "attachVersionRegexp");

    if (targetProducts == null) {
      debugLog.println("CFPP> product "
          + product
          + " doesn't patch anything locally installed so skip");
      return null;
    }

    // loop through unique node names:

    for (int x=0; x < targetProducts.length; x++) {

      String [] bms 
      = ipp.supportedBuildModules(targetProducts[x], 
          installerAccess.getEncryptionLevel());

      if (bms == null) {		// no bms
        debugLog.println("CFPP> product "
            + product
            + " patches "
            + targetProducts[x]
                             + " but that has no bms, skip");
        continue;
      }

      // see if we've included this bm:

      // Add this bm to the list:
      // (for consideration). Use nodename,
      // because it could be versioned:

      for (int y = 0; y < bms.length; ++y) {
        if (!doneBMSet.contains(ipp.getNodeName(bms[y]))){
          debugLog.println("CFPP> add to vector: "
              + bms[y]);
          doneBMSet.add(ipp.getNodeName(bms[y]));
          bmVector.add(bms[y]);
        }
      }
    }
    return DistManUtils.vectorToArray(bmVector);
  }

  protected void archiveDownloadBuildModules(Hashtable downloadArchiveBMHash) {

    Hashtable doneHash = new Hashtable();

    byte buffer[] = new byte[16384];

    String [] remoteProducts = ipp.getRemoteProducts();

    if (remoteProducts == null) {
      return;
    }

    Hashtable remoteHash = new Hashtable();

    for (int x = 0; x < remoteProducts.length; x++) {
      if (ipp.productIsEnabled(remoteProducts[x])) {
        remoteHash.put(ipp.getNodeName(remoteProducts[x]),
            remoteProducts[x]);
      }
    }

    String productName = null;

    Enumeration e = downloadArchiveBMHash.keys();
    while (e.hasMoreElements()) {
      productName = (String) e.nextElement();

      String product = (String) remoteHash.get(productName);

      if (product == null) {
        continue;
      }

      String [] bms = DistManUtils.scalarToArray(
          (String) downloadArchiveBMHash.get(productName));

      if (bms == null) {
        continue;
      }

      String no = ipp.getMultiRootNo(product);

      for (int y = 0; y < bms.length; y++) {
        // catch block for open connects:
        boolean giveUp = false;
        int tryCount = 0;

        while (!giveUp) {
          try {
            String zipOut = installerAccess.getInstallDir()
            + File.separator + "install"
            + File.separator + "archive"
            + File.separator + "bms";

            makeDirsSafely(new File(zipOut));

            zipOut = zipOut + File.separator + ipp.getNodeName(bms[y]);

            // Example: node "m" with number "2" gives install/archive/bms/m#2.zip. A null or "0"
            // number gives m.zip.
            if (no != null && !no.equals("0")) {
              zipOut = zipOut + "#" + no;
            }

            zipOut = zipOut + ".zip";

            // doneHash keeps a module shared by several products from being written twice. A
            // finished pass also ends the while loop here on its next iteration.
            if (doneHash.get(zipOut) != null) {
              giveUp = true;
              continue;
            }

            doneHash.put(zipOut, zipOut);

            File zipOutFile = new File(zipOut);

            if (zipOutFile.exists()) {
              deleteFileSafely(zipOutFile);
            }

            FileOutputStream fos 
            = new FileOutputStream(zipOutFile);

            // let dsc know how much space it will
            // need on the target to load
            // the zip file being opened:

            String bmSize = ipp.getProp(bms[y], "compressed_size");

            StringBuffer dBuf = new StringBuffer();
            dBuf.append( "CFPP> openFilestream for ");
            dBuf.append( bms[y]);
            dBuf.append( " with size ");
            dBuf.append( bmSize);

            serverLog.println(dBuf.toString());

            dsc.openFileStream(bms[y] + ".zip", false /* not a text file */);

            if (installerAccess.isFeatureEnabled("setCurrentItemSize")) {
              dsc.setCurrentItemSize(bmSize);
            }

            int bufWrite = 0;
            try {
              // readFileStream returns -1 at the end. fos is closed in finally even when reading
              // throws.
              while ((bufWrite = dsc.readFileStream(buffer, 0, 16384))
                  > -1) {
                fos.write(buffer, 0, bufWrite);
              }
            }
            finally {
              fos.close();
            }
          }
          catch (IOException ioe) {
            debugLog.println("CFPP> IOEXCEPTION: " + ioe);
            if (tryCount > 5) {
              giveUp = true;
              continue;
            }
            tryCount++;
          }
        }
      }

      // Store the product prop file as well

      try {
        // The product prop is written as install/archive/products/<node>.prop, except for image
        // writes and reverts.
        if (!installerAccess.isImageWriterInstall() && !isRevertInstall()) {
          String propOut = installerAccess.getInstallDir()
          + File.separator + "install"
          + File.separator + "archive"
          + File.separator + "products";

          makeDirsSafely(new File(propOut));

          propOut = propOut + File.separator + ipp.getNodeName(product)
          + ".prop";

          FileOutputStream fos2 = new FileOutputStream(propOut);

          ipp.writeProductPropFile(fos2, product);
        }
      }
      catch (IOException ioe) {
        debugLog.println("CFPP> IOEXCEPTION2: " + ioe);
      }
    }
  }

  /**
   * Simulate progress from startProgress to endProgress.
   */
  protected void simulateProgress(int startProgress, int endProgress) {

    // The range is inclusive: 40 to 90 is 51 steps of 10 ms, about half a second.
    for (int x = startProgress; x <= endProgress; x++) {
      if (newProgress()) {
        pu.setProgressText(null, null, x);
      }
      try { Thread.sleep(10); }  
    catch(InterruptedException ie) {}
    }
  }

  /**
   * Write out history file.
   */
  public void writeHistoryFile()
  throws	IOException {

    HashSet doneHash = new HashSet();

    String lS = DistManUtils.getLineSeparator();

    File historyFile = new File(installerAccess.getInstallDir()
        + File.separator + InstallerServerGlobals.HISTORY_FILE_DIR
        + File.separator + "history.txt");

    debugLog.println("CFPP> write out history file: " + historyFile.getAbsolutePath());

    // create directory if necessary

    makeDirsSafely(historyFile.getParentFile());

    // The file is opened for append, so each run adds one block.
    FileWriter fW
    = new FileWriter(historyFile, true /* append */);

    fW.write("########################" + lS);
    fW.write("########################" + lS);
    if (installerAccess.isInstaller()) {
      fW.write("######## INSTALL #######" + lS);
    } else {
      fW.write("####### UNINSTALL ######" + lS);
    }
    fW.write("########################" + lS);
    fW.write("########################" + lS);
    fW.write(lS);

    // kk is the 1–24 hour, so midnight prints as 24.
    SimpleDateFormat formatter = new SimpleDateFormat (
    "EEE MMM d kk:mm:ss zzz yyyy"); // e.g. Tue Sep 27 23:30:53 GMT-0700 2005

    Date d = new Date();

    fW.write("date: " + formatter.format(d) + lS);
    fW.write("timestamp msec: " + d.getTime() + lS);
    fW.write("installdir: " + installerAccess.getInstallDir() + lS);
    if (!installerAccess.isImageReaderInstall()) {
      try {
        DSConnect dsc = installerAccess.getDSConnect();
        if (dsc != null) {
          fW.write("server: " + dsc.getURLBase() + lS);
        }
      } catch (IllegalAccessException iae) {
      }
    }

    fW.write("silent: " + installerAccess.isSilentInstall() + lS);
    fW.write("revert: " + installerAccess.isRevertLaunchInstall() + lS);
    fW.write("revert launch: " + installerAccess.isRevertInstall() + lS);
    fW.write("image read: " + installerAccess.isImageReaderInstall() + lS);
    fW.write("image write: " + installerAccess.isImageWriterInstall() + lS);
    fW.write("edit script: " + installerAccess.isEditScriptInstall() + lS);
    fW.write("overwrite: " + installerAccess.isOverwriteInstall() + lS);
    fW.write("console: " + installerAccess.isConsoleInstall() + lS);
    fW.write(lS);

    String [] remoteProducts = ipp.getRemoteProducts();
    String [] localProducts = ipp.getLocalProducts();

    fW.write("## products changed ##" + lS);
    fW.write(lS);

    if (installerAccess.isInstaller()) {

      int reconfigCount = 0;
      int installCount = 0;

      for (int x = 0; x < 	remoteProducts.length; ++x) {

        if (ipp.productIsEnabled(remoteProducts[x])) {

          // When the same canonical name is already installed, the product is a reconfigure and is
          // not counted.
          boolean reinstall =
            localHash.get(ipp.getNodeName(remoteProducts[x])) != null;

          if (reinstall) {
            String localProduct = (String)
            localHash.get(ipp.getNodeName(remoteProducts[x]));
            if (remoteProducts[x].equals(localProduct)) {
              // same version, so it's a reconfig
              continue;
            }
          }
          installCount++;
          listProductHistoryInfo(remoteProducts[x], true /* remote */, false, fW);
          fW.write(lS);

        }
      }
      fW.write("products installed: " + installCount + lS);
    } else {

      if (localProducts != null) {
        int uninstallCount = -1;
        for (int x = 0; x < 	localProducts.length; ++x) {

          if (ipp.productIsEnabled(localProducts[x])) {
            uninstallCount++;
            listProductHistoryInfo(localProducts[x], false /* not remote */, false /* not plain */,  fW);	
            fW.write(lS);
          }
        }
        fW.write("products uninstalled: " + uninstallCount + lS);
      }
    }

    fW.write(lS);

    fW.write("## buildmodules changed ##" + lS);
    fW.write(lS);

    Enumeration e = buildModulesChangedVector.elements();

    while (e.hasMoreElements()) {
      String bM = (String) e.nextElement();

      listBMHistoryInfo(bM, fW, "");

      fW.write(lS);

    }

    fW.write("buildmodules changed: " + buildModulesChangedVector.size() + lS);

    fW.write(lS);

    fW.write("## current installation ##" + lS);
    fW.write(lS);

    // Pass 0 covers remote products and pass 1 local ones. doneHash keeps a product on both lists
    // from appearing twice, and the remote listing wins.
    for (int x = 0; x < 2; x++) {

      String [] products;

      if (x == 0) {
        debugLog.println("CFPP> history: remote");
        products = remoteProducts;
      } else {
        debugLog.println("CFPP> history: local");
        products = localProducts;
      }

      if (products != null) {

        debugLog.println("CFPP> not null, continue");
        debugLog.println("CFPP> " + products.length + " number");

        if (x == 0  && !installerAccess.isInstaller()) {
          // uninstall: remote products are not listed

          continue;
        }

        for (int y = 0; y < 	products.length; ++y) {

          debugLog.println("CFPP> examine: " + products[y]);

          if (!doneHash.contains(products[y])) {
            debugLog.println("CFPP> haven't done it yet");

            if (installerAccess.isInstaller() && (x == 0) ) {
              // remote product:
              if (!ipp.productIsEnabled(products[y])) {
                continue;
              }
            }

            debugLog.println("CFPP> test1");

            // On uninstall, the local listing shows products that remain, meaning disabled ones,
            // plus uninstall-type products.
            if (!installerAccess.isInstaller()
                && ipp.productIsEnabled(products[y])
                && !ipp.productIsUninstallType(products[y])) {
              // uninstall: skip enabled products
              // that are not of uninstall type

              continue;

            }			

            debugLog.println("CFPP> list product history for " + products[y]);

            listProductHistoryInfo(products[y], x == 0 /* remote */,
                true /* plain */, fW);	

            String [] buildModules 
            = ipp.supportedBuildModules(products[y], 
                installerAccess.getEncryptionLevel());

            if (buildModules != null) {
              for (int z = 0; z < buildModules.length; ++z) {
                listBMHistoryInfo(buildModules[z], fW, "  ");
                doneHash.add(products[y]);
              }
            }
          }
        }
      }
    }
    fW.write(lS);
    fW.close();
  }

  protected void listProductHistoryInfo(
      String product, boolean remote, boolean plain, FileWriter fW)
  throws IOException {

    String lS = DistManUtils.getLineSeparator();

    String displayName = ipp.getProductDisplayNameUS(product);
    String groupName = ipp.getProductDisplayGroupUS(product);

    // A reinstall is only a remote product with a local version of a different canonical name.
    boolean reinstall =
      localHash.get(ipp.getNodeName(product)) != null && remote;

    if (reinstall) {
      String localProduct = (String)
      localHash.get(ipp.getNodeName(product));
      if (product.equals(localProduct)) {
        // same version, so it's a reconfig --
        // it's not technically a reinstall

        reinstall = false;
      }
    }

    if (ipp.productIsServicePackType(product)){
      fW.write(displayName + " (service pack)");
    } else if (groupName.equals("")) {
      fW.write(displayName);
    } else {
      fW.write(groupName + " / " + displayName);
    }		 

    // Plain listings and uninstall-type products get no suffix.
    if (!ipp.productIsUninstallType(product) && !plain) {
      if (reinstall) {
        fW.write(" (reinstall)" + lS);
      } else if (remote) {
        fW.write(" (install)" + lS);
      } else if (!installerAccess.isInstaller()) {
        fW.write(" (uninstall)" + lS);
      } else {
        fW.write(lS);
      }
    } else {
      fW.write(lS);
    } 

    fW.write("version: "
        + ipp.productVersionString(product, 
            installerAccess.getEncryptionLevel()) + lS);

    fW.write("canonical: " + product + lS);
  }

  protected void listBMHistoryInfo(
      String bm, FileWriter fW, String prefix)
  throws IOException {

    String lS = DistManUtils.getLineSeparator();

    fW.write(prefix + ipp.getNodeName(bm) + lS);
    fW.write(prefix + "version: " + ipp.buildModuleVersion(bm) + lS);
    fW.write(prefix + "canonical: " + bm + lS);
  }

  /**
   * This records "foo" from the first "name=foo" line. Nothing is recorded when no such line
   * exists or the file cannot be opened.
   */
  protected void removeAddToChangedVector(File contentsFile) {

    // Read the build module name from the .contents file:

    BufferedReader bR 
    = DistManUtils.openBufferStream(contentsFile);

    if (bR == null) {
      return;
    }

    String line = null;

    try {
      while ((line = bR.readLine()) != null) {
        if (line.startsWith("name=")) {
          buildModulesChangedVector.add(line.substring(5));
          break;
        }
      }
      bR.close();
    }
    catch (IOException ioe) {
      debugLog.println("CFPP> io exception in removeAddToChangedVector: " + ioe);
    }

    return;
  }

  /**
   * Change prop file install/products/xyz.prop 
   * so the propname .../props/installDirMultiRootNo is
   * changed to the new one.
   *
   * @param product the product we're attempting to change
   * @param oldNo the old multirootNo
   * @param newNo the new multirootNo
   * @return boolean true if output was successful, False if it failed for some reason
   */	
  protected boolean changePropFileMultiRootNo(String product, String oldNo, String newNo) {

    debugLog.println("CFPP> changePropFileMultiRootNo " + product);

    if (product == null) {
      return false;
    }

    // Normally x.prop is renamed to x.tmp, x.prop is rewritten from it with the replaced line, and
    // x.tmp is deleted. If the rename fails, x.prop is read and x.propfix is written, leaving
    // x.prop unchanged.
    File targetPropFile = new File(installerAccess.getInstallDir()
        + File.separator + "install"
        + File.separator + "products"
        + File.separator + ipp.getNodeName(product) + ".prop");

    if (!targetPropFile.exists()) {
      debugLog.println("CFPP> File " + targetPropFile.getAbsolutePath()
          + " does not exist!");
      return false;
    }

    File sourcePropFile = new File(installerAccess.getInstallDir()
        + File.separator + "install"
        + File.separator + "products"
        + File.separator + ipp.getNodeName(product) 
        + ".tmp");

    // A stale .tmp is removed first so that renameTo can succeed.
    deleteFileSafely(sourcePropFile);

    boolean cannotRename = false;

    if (!targetPropFile.renameTo(sourcePropFile)) 
    {
      // Cannot rename: read the original file and
      // write to a .propfix file instead
      cannotRename = true;

      debugLog.println("CFPP> Cannot rename " + targetPropFile.getAbsolutePath() 
          + " to " + sourcePropFile.getAbsolutePath());
      sourcePropFile = targetPropFile;
      targetPropFile = new File(installerAccess.getInstallDir()
          + File.separator + "install"
          + File.separator + "products"
          + File.separator + ipp.getNodeName(product) 

          + ".propfix"
      );

    }

    try {
      BufferedReader in = 
        new BufferedReader(new FileReader(sourcePropFile));
      BufferedWriter out = 
        new BufferedWriter(new FileWriter(targetPropFile));

      String line = null;

      // Copy the file, replacing the multiRootNo line
      String matchLine = product + "/props/installDirMultiRootNo="
      + oldNo;
      debugLog.println("CFPP> Look for line " + matchLine);

      while ((line = in.readLine()) != null) {

        // Every line is written with "\n", whatever the platform separator.
        if (line.startsWith(matchLine)) {
          debugLog.println("CFPP> Found matching line in "
              + sourcePropFile.getAbsolutePath());

          out.write(product + "/props/installDirMultiRootNo="
              + newNo	+ "\n");
        } else {
          out.write(line + "\n");
        }					
      }
      in.close();
      out.close();

    } 
    catch (IOException io) {
      if (!cannotRename) {
        renameFileSafely(sourcePropFile, targetPropFile);
      }
      debugLog.println("CFPP> Warning, io exception " + io);
      return false;
    }

    if (!cannotRename) {
      deleteFileSafely(sourcePropFile);
    }

    return true;
  }

  /**
   * Look at all .contents files in the install/bms subdirectory
   * whose name contains a multiroot number, e.g.:
   *
   *   com.batm.autostart.batmAutostart#2.contents
   *
   *	@return Vector of the .contents file names without
   *	the .contents suffix
   */
  protected Vector listContentsFiles() {
    Vector bmVector = new Vector();

    File bmDir = new File(installerAccess.getInstallDir()
        + File.separator	+ "install"
        + File.separator	+ "bms");

    debugLog.println("CFPP> Look into directory " + bmDir);

    if (!bmDir.exists()) {
      debugLog.println("CFPP> Directory " + bmDir + " is empty");
      return bmVector;
    }

    File [] files = bmDir.listFiles();

    if (files == null) {
      return bmVector;
    }

    // Only names containing '#' qualify: "x.contents" is skipped, and "x#2.contents" yields "x#2".
    for (int x = 0; x < files.length; x++) {
      String name = files[x].getName();
      if (name.endsWith(".contents")) {
        if (name.lastIndexOf('#') != -1) {
          debugLog.println("CFPP> Found multi .contents file: " + name);
          bmVector.add(
              name.substring(0, name.length() - ".contents".length()));
        }
      }
    }
    return bmVector;
  }

  /**
   * The split is at the last '#': "a.b#c#2" gives name "a.b#c" and number "2". Without any '#',
   * substring(0, -1) throws StringIndexOutOfBoundsException.
   */
  protected String extractBMName(String contentsName) {
    return contentsName.substring(0, contentsName.lastIndexOf('#'));
  }

  /**
   * Without any '#', the whole string is returned.
   */
  protected String extractMultiRoot(String contentsName) {
    return contentsName.substring(contentsName.lastIndexOf('#') + 1);
  }

  /**
   * Build list of local build modules:
   *
   *		key =	build module node name
   *		value =	comma separated list of local products
   *
   *		Only products whose multiRootNo is set and
   *		is not "0" are included.
   *
   *	This data is built from product properties
   */
  protected Hashtable buildLocalProductsToBMHash() {

    Hashtable multiHash = new Hashtable();

    String [] localProducts = ipp.getLocalProducts();

    if (localProducts == null) {
      return multiHash;
    }

    // Example: P1 with number "2" and P2 with number "3" both contain module m, so m maps to a
    // list holding P1 and P2. Products with a null or "0" number are left out.
    for (int x = 0; x < localProducts.length; x++) {
      String product = localProducts[x];
      String multiRootNo = mrh.getMultiRootNo(product);
      if (multiRootNo != null && !multiRootNo.equals("0")) {
        String  prodBuildModules[]
                                 = ipp.supportedBuildModules(localProducts[x], 
                                     installerAccess.getEncryptionLevel());
        if (prodBuildModules != null) {
          for (int y = 0; y < prodBuildModules.length; ++y) {
            String modName = ipp.getNodeName(prodBuildModules[y]);
            String hashEntry = (String) multiHash.get(modName);
            String newHashEntry = DistManUtils.addToScalar(hashEntry, 
                localProducts[x]);
            debugLog.println("CFPP> Hash " + modName + "=" 
                + newHashEntry);
            multiHash.put(modName, newHashEntry);
          }
        }
      }
    }

    return multiHash;
  }

  /**
   * Build list of misnamed contents file
   *
   * @param multiHash The multi hash built by buildLocalProductsToBMHash
   * @return Vector containing contents file inappropriately named
   */	
  protected Vector misnamedContentsFiles(Hashtable multiHash) {

    Vector contentsVector = listContentsFiles();

    Vector misnamedVector = new Vector();

    Enumeration e = contentsVector.elements();

    while (e.hasMoreElements()) {
      String contentsName = (String) e.nextElement();

      debugLog.println("CFPP> Examine " + contentsName);

      String bmName = extractBMName(contentsName);
      String multiRootNo = extractMultiRoot(contentsName);

      debugLog.println("CFPP> Name: " + bmName);
      debugLog.println("CFPP> MRN: " + multiRootNo);

      String [] matchingComps = DistManUtils.scalarToArray( (String) multiHash.get(bmName));

      // Modules that no multiroot product owns are not reported as misnamed.
      if (matchingComps == null) {
        debugLog.println("CFPP> ???? Couldn't find any matches!");
        continue;
      }

      // See if we have a multiRoot match:

      boolean haveFound = false;
      for (int x = 0; x < matchingComps.length && !haveFound; x++) {
        // Check to see if this multiRoot # 
        // in the product conflicts with other products:

        String compMultiRootNo = mrh.getMultiRootNo(matchingComps[x]);

        // A file is misnamed when no owning product has its number. For example, m#3 is misnamed
        // when its owners use 1 and 2.
        if (compMultiRootNo != null 
            && compMultiRootNo.equals(multiRootNo)) {
          debugLog.println("CFPP> Found a match for " 
              + multiRootNo + " from "
              + matchingComps[x]);
          haveFound = true;
        }
      }

      if (!haveFound) {
        debugLog.println("CFPP> " + contentsName + " is misnamed");
        misnamedVector.add(contentsName);
      }
    }

    return misnamedVector;
  }

  /**
   * Build list of dirs that are likely 
   * multiRootDirs -- any directory so marked
   * is bogus and should be deleted!
   */
  protected Vector unsafeMultiRootDirs() {

    // A dir is unsafe when it is a direct subdir of installDir and is neither jvm, bin, install
    // nor a local product's localInstallDir. Names are compared exactly, so a localInstallDir
    // "a/b" does not protect "a".
    Vector safeVector = new Vector();

    Vector unsafeVector = new Vector();

    String [] localProducts = ipp.getLocalProducts();

    if (localProducts == null) {
      return unsafeVector;
    }

    // Hard-coded list of safe multiRootDirs:

    safeVector.add("jvm");
    safeVector.add("bin");
    safeVector.add("install");

    // Build list of all local install dirs 
    // We assume any of these are good, 
    // in the sense that they should not be deleted.

    for (int x = 0; x < localProducts.length; x++) {
      String iDir = ipp.getProp(localProducts[x], "localInstallDir");
      if (iDir != null && !safeVector.contains(iDir)) {
        debugLog.println("CFPP> Add " + iDir + " to list of safe dirs");
        safeVector.add(iDir);
      }
    }

    File iDir = new File(installerAccess.getInstallDir());

    if (!iDir.exists()) {
      return unsafeVector;
    }

    File [] subDirs = iDir.listFiles();

    if (subDirs == null) {
      return unsafeVector;
    }

    for (int x = 0; x < subDirs.length; x++) {
      if (subDirs[x].isDirectory()) {
        if (!safeVector.contains(subDirs[x].getName())) {
          debugLog.println("CFPP> Add " + subDirs[x].getName()
              + " to list of UNsafe dirs");
          unsafeVector.add(subDirs[x].getName());
        }
      }
    }

    return unsafeVector;
  }

  /**
   * Remove the given build module from all unsafe
   * directories and delete those directories.
   *
   * @param bmName Name of BM to delete
   * @param multiRootNo Multi root number (#x)
   * @param unsafeVector vector of unsafe dirs
   */
  protected void deleteBogusBuildModules(
      String bmName, String multiRootNo,
      Vector unsafeVector) {

    if (unsafeVector.isEmpty()) {
      return;
    }

    Enumeration e = unsafeVector.elements();

    while (e.hasMoreElements()) {
      String dir = (String) e.nextElement();

      debugLog.println("CFPP> Removing bogus BM " + bmName 
          + " (" + multiRootNo + ") from directory " + dir);

      removeBuildModule(bmName, multiRootNo, dir);

      // File.delete removes only empty directories, so a dir holding other content remains.
      deleteFileSafely(new File(installerAccess.getInstallDir()
          + File.separator + dir));
    }
  }

  /**
   * Check if current build module is installed.
   *
   * @param bm BM to check
   * @return True is installed, False not (or can't verify)
   */
  private boolean isBuildModuleInstalled(String bm) {

    debugLog.println("CFPP> isBuildModuleInstalled? "
        + "BM " + bm);

    // An image write that is also a revert always reports not installed.
    if (installerAccess.isImageWriterInstall()
        && isRevertInstall()) {
      debugLog.println("CFPP> isBuildModuleInstalled? "
          + "No, writeImage/Revert");
      return false;
    }

    // The .contents name line is compared with the full canonical name, so a different version on
    // disk counts as not installed.
    String multiRootNo = mrh.getMultiRootNo(
        ipp.getParent(bm, 1));
    File contentsFile = mru.contentsFile(ipp.getNodeName(bm),
        multiRootNo);

    serverLog.println("CFPP> contents file is " + contentsFile.getAbsolutePath());

    if (!contentsFile.exists()) {
      debugLog.println("CFPP> isBuildModuleInstalled? "
          + "No, contents file not there");
      return false;
    }

    // Look for the name entry in the .contents file:

    BufferedReader bR 
    = DistManUtils.openBufferStream(contentsFile);

    String line = null;

    if (bR == null) {
      debugLog.println("CFPP> isBuildModuleInstalled? "
          + "No, cannot read contents file");
      return false;
    }

    try {
      while ((line = bR.readLine()) != null) {
        if (line.startsWith("name=")) {
          line = line.substring(5);
          if (line.equals(bm)) {
            debugLog.println("CFPP> isBuildModuleInstalled? "
                + "Yes");
            bR.close();
            return true;
          }
        }
      }
      bR.close();
    }
    catch (IOException ioe) {
      serverLog.logException("CFPP> isBuildModuleInstalled? " 
          + "No, exception reading contents file", ioe);
      return false;
    }

    serverLog.println("CFPP> isBuildModuleInstalled? "
        + "No, BM does not match");

    return false;
  }

  /**
   * A download has failed. Generate an error message then 
   * ask user to retry download
   *
   * @param ioe The exception that caused the problem (or null)
   * @param progressUpdater ProgressUpdater, or null
   * @param bytesRead Bytes to subtract from the progress (if progressUpdater not null)
   * @param entryName Entry name, if any (or null)
   * @return true to retry
   */
  protected boolean bmFailedAskUser(
      Exception ioe, ProgressUpdater progressUpdater, long bytesRead,
      String entryName) { 

    if (ioe != null) {
      debugLog.println("CFPP> bmFailedAskUser: "
          + "exception class: "
          + ioe.getClass().getName());

      Cleanup.printStackTrace(ioe, "CFPP> ");
    }

    Hashtable settings = new Hashtable();

    if (installerAccess.isFeatureEnabled("isInteractiveInstall")
        && !installerAccess.isInteractiveInstall()) {
      // One hour in milliseconds for non-interactive installs. It is passed only to the image
      // error dialog below.
      settings.put("timeout", "3600000"); // one hour
    }

    // imageReader zip file -- display errors:

    if (installerAccess.isImageReaderInstall()
        && installerAccess.isFeatureEnabled("getLastRequestedEntry")
        && (ioe instanceof ZipException)) {

      String rbKey = "CopyFilesProgressPanel.errorImage";
      InstallImageReader iir = installerAccess.getInstallImageReader();

      DistManGUIUtils.displayError(msg("CopyFilesProgressPanel.errorImage",
          iir.getImageFile().getAbsolutePath(),
          iir.getLastRequestedEntry()), settings);  	
    }

    ResourceBundle resourceBundle = installerAccess.getResourceBundle();

    String errTextString = null;

    String [] rbKeys 
    = {"CopyFilesProgressPanel.diskWriteError"
        ,"CopyFilesProgressPanel.diskWriteError2"
        ,"CopyFilesProgressPanel.diskWriteError3"
        ,"CopyFilesProgressPanel.diskWriteError4"
        ,"CopyFilesProgressPanel.diskWriteErrorConsole"
        ,"CopyFilesProgressPanel.diskWriteErrorConsole2"
        ,"CopyFilesProgressPanel.diskWriteErrorConsole3"
        ,"CopyFilesProgressPanel.diskWriteErrorConsole4"};

    int rbShift = 0;

    if (installerAccess.isConsoleInstall()) {
      rbShift = 4;
    }

    debugLog.println("CFPP> bmFailedAskUser: "
        + "exception: "
        + (ioe == null ? "null" : ioe.toString())
        + " entry: " + entryName);

    // Key index: 0 with an exception only, 1 with neither, 2 with an entry only, 3 with both.
    // Console installs add 4, so a console install with an exception and an entry uses
    // diskWriteErrorConsole4.
    if (ioe == null) {
      if (entryName == null) {
        errTextString = DistManUtils.msg(resourceBundle
            , rbKeys[1 + rbShift]);
      } else {
        errTextString = DistManUtils.msg(resourceBundle
            , rbKeys[2 + rbShift], entryName);
      }
    } else {
      if (entryName == null) {
        errTextString = DistManUtils.msg(resourceBundle
            , rbKeys[0 + rbShift], ioe.getLocalizedMessage());
      } else {
        errTextString = DistManUtils.msg(resourceBundle
            , rbKeys[3 + rbShift], entryName, ioe.getLocalizedMessage());
      }
    }

    debugLog.println("CFPP> rbShift " + rbShift + " <<>> " + errTextString);

    // Register the error with the installer
    InstallerError ie = new InstallerError
    ("Installer", 0
        , errTextString);
    installerAccess.registerError(ie);

    int option = 
      ServerSideUtils.retryCancelDialog(
          installerAccess, installerAccess.getPanel(), 
          errTextString);

    // Option 0 means retry, and bytesRead is then taken off the progress when progressUpdater is
    // non-null. Any other choice calls Cleanup.exit(1), and the false return comes after that
    // call.
    if (option == 0) {
      if (progressUpdater != null) {
        pu.addVal(-1 * bytesRead);
      }
      return true; // true --> try again
    } else {

      // No. Exit.
      Cleanup.exit(1);
    }
    return false;
  }

  /**
   * Write out the date with the given prefix to the debug log
   */
  private void debugDate(String prefix) {
    SimpleDateFormat formatter = new SimpleDateFormat (
    "EEE MMM d kk:mm:ss zzz yyyy"); // e.g. Tue Sep 27 23:30:53 GMT-0700 2005
    debugLog.println(prefix + formatter.format (new Date()));
  }

  /**
   * Check whether the product in question is of 
   * revertServicePack, i.e.,
   * it is an enabled service pack and one of the products
   * it patches is not enabled.
   *
   * @param comps String array of local components
   * @param comp String name of product we're checking
   * @return true if one of the patched products is disabled
   */
  protected boolean isProductRevertServicePack(
      String [] comps,	String comp) {

    if (!ipp.productIsServicePackType(comp)
        || !ipp.productIsEnabled(comp)) {
      return false;
    }

    String [] targetProducts = ipp.getTargetDependProducts(comps, 
        comp, "attachRegexp",
        "attachVersionRegexp");

    if (targetProducts == null) {	// no targets
      return false;
    }

    // loop through targets:

    for (int y = 0; y < targetProducts.length; y++) {

      String patchedComp = targetProducts[y];

      if (!ipp.productIsEnabled(patchedComp)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check whether the product in question
   * is a "doUpdate" product -- we consider
   * DO UPDATE when it matches a non-null
   * prop doUpdate or doUpdate1,
   * doUpdate2, etc.
   * @param product
   * @return true if a doUpdate entry exists
   */ 
  protected boolean isProductDoUpdate (String product) {

    String doUpdate = getProductDoUpdateProp(product);

    if (doUpdate == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Return a "merged" doUpdate prop value, i.e.,
   * if we have more than one value for
   * propname doUpdate, include all such values
   *
   * @param product
   * @return String doUpdate value
   */ 
  protected String getProductDoUpdateProp(String product) {

    return mergeUpdateProps(product, "doUpdate");

  }

  /**
   * Return a "merged" doUpdate/doNotUpdate prop value, i.e.,
   * if we have more than one value for
   * propname doUpdate (or doNotUpdate), 
   * include all such values in the form "value1,value2"
   *
   * @param product
   * @param prefix prefix used for property name ("doUpdate" or "doNotUpdate")
   * @return String doUpdate value
   */ 
  protected String mergeUpdateProps(String product, String prefix) {

    debugLog.println("CFPP> mergeUpdateProps ("
        + product + "," + prefix + ")");

    // A plain prop wins. Otherwise prefix1, prefix2 and so on are joined with "," up to the first
    // missing one: doUpdate1=a, doUpdate2=b, doUpdate4=d gives "a,b". null is returned when
    // neither form exists.
    String prop = ipp.getProp(product, prefix);

    if (prop != null) {
      return prop;
    }

    debugLog.println("CFPP> mergeUpdateProps null or series");

    // OK, null. See if we have doUpdate1/doUpdate2, 
    // etc. (other prop prefix)

    prop = ipp.getProp(product, prefix + "1");

    if (prop == null) {

      return null;
    }

    debugLog.println("CFPP> mergeUpdateProps not null");

    StringBuffer buf = new StringBuffer();

    int i=1;

    while (prop != null) {
      if (i > 1) {
        buf.append(",");
      }
      debugLog.println("CFPP> mergeUpdateProps, append: "
          + prop);
      buf.append(prop);

      prop = ipp.getProp(product, prefix +
          Integer.toString(++i));

    }

    String value = buf.toString();

    debugLog.println("CFPP> mergeUpdateProps, value == "
        + value);

    return value;

  }

  /**
   * get a scalar String from the prop doUpdate (doUpdate1, 
   * doUpdate2, etc.) or doNotUpdate, and manipulate
   * the prop values into a Hashtable.
   * 		key: build module
   *		value: Vector of Pattern objects
   * 
   * The hash returned will be of the form:
   * 	key	value
   *	BM_abc	blah.php
   *	BM_abc	blah.switch
   *
   *	etc. so that the Vector associated with BM_abc
   *	contains two Pattern objects.
   *
   * @param product
   * @param doUpdate true for doUpdate, false for doNotUpdate
   * @return Hashtable (key: BM name, value: vector of Pattern objects)
   * or null if the prop is not set
   */
  protected Hashtable updateRE(String product, boolean doUpdate) {

    String prop = doUpdate
    ? getProductDoUpdateProp(product) : getProductDoNotUpdateProp(product);

    if (prop == null) {
      return null;
    }

    Pattern newRE = null;

    Hashtable retHash = new Hashtable();

    String bm = null;

    String [] values = DistManUtils.scalarToArray(prop);

    for (int x = 0; x < values.length; ++x) {

      // The first value always opens a key, even without "BM_". For example, BM_abc, blah.php,
      // blah.switch, BM_def, x gives BM_abc: [blah.php, blah.switch] and BM_def: [x]. Invalid
      // patterns are skipped, and keys are later looked up by build module node name.
      if (values[x].startsWith("BM_") || x == 0) {
        bm = values[x];
        debugLog.println("CFPP reProcess: " + values[x]);
        retHash.put(bm, new Vector());
      } else if (bm != null) {
        debugLog.println("CFPP> Adding RE " + values[x] 
            + " to the vector for "
            + bm);
        newRE = null;
        try {
          newRE =
            Pattern.compile(values[x]);
        } catch (PatternSyntaxException pse) {
          debugLog.println("CFPP> Internal error: RESyntaxException in CopyFilesProgressPanel, component " + product + " re=" + values[x] + ":" + pse);
          continue;
        }
        ((Vector) retHash.get(bm)).add(newRE);	
      }
    }

    return retHash;
  }

  /**
   * Check whether the product in question
   * is a "doNotUpdate" product -- we consider
   * DO NOT UPDATE when it matches a non-null
   * prop doNotUpdate or doNotUpdate1,
   * doNotUpdate2, etc.
   * @param product
   * @return true if a doNotUpdate entry exists
   */ 
  protected boolean isProductDoNotUpdate (String product) {

    String doNotUpdate = getProductDoNotUpdateProp(product);

    if (doNotUpdate == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Return a "merged" doNotUpdate prop value, i.e.,
   * if we have more than one value for
   * propname doNotUpdate, include all such values
   *
   * @param product
   * @return String doNotUpdate value
   */ 
  protected String getProductDoNotUpdateProp(String product) {

    return mergeUpdateProps(product, "doNotUpdate");

  }

  /**
   * @param reVector Vector containing regular expressions (Pattern)
   * @param filename File to check pattern match against
   * @return boolean True if match is found, false if no match 
   */
  protected boolean reMatch(Vector reVector, String filename) {
    if (reVector == null) {
      return false;
    }
    Enumeration e = reVector.elements();
    while (e.hasMoreElements()) {
      Pattern re = (Pattern) e.nextElement();
      Matcher m = re.matcher(filename);
      // find is unanchored, so pattern "php" also matches "blah.php.bak".
      if (m.find()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Remove the build modules (removeBMHash) that 
   * must no longer be in a new installation image.
   *
   * @param bmHash key: build module name, value: install dirs
   */
  protected void removeBuildModules(Hashtable bmHash) {

    String bmNo = null;

    String buildModuleName = null;

    Enumeration e = bmHash.keys();

    while (e.hasMoreElements()) {
      buildModuleName = (String) e.nextElement();

      // Find iDir match -- see if we have a component that
      // has the same install directory and contains
      // this build module.

      String [] installDirs = DistManUtils.scalarToArray(
          (String) bmHash.get(buildModuleName));

      // Values are install dirs. The multiroot number comes from the local product that has that
      // dir and contains the module, and nothing is removed when none matches.
      for (int x=0; x < installDirs.length; x++) {

        String productMatch =
          findProductMatchesIDir(installDirs[x],
              buildModuleName);

        if (productMatch != null) {
          bmNo = ipp.getProp(productMatch,
          "installDirMultiRootNo");

          removeBuildModule(buildModuleName, bmNo, installDirs[x]);
        }
      }
    }
  }

  /**
   * Remove a build module, and add it to
   * the buildModulesChangedVector.
   *
   * @param buildModuleName Name of BM to remove
   * @param multiRootNo Multiroot number to remove (used only for contents file name)
   * @param multiRootDir Directory to remove BM from
   */
  protected void removeBuildModule(
      String buildModuleName, String multiRootNo, 
      String multiRootDir) {

    removeBuildModule(buildModuleName, multiRootNo, multiRootDir, true /* remove contentsfile */);
  }

  /**
   * Remove a build module, and add it to
   * the buildModulesChangedVector.
   *
   * @param buildModuleName Name of BM to remove
   * @param multiRootNo Multiroot number to remove (used only for contents file name)
   * @param multiRootDir Directory to remove BM from
   * @param removeContentsFile true if contents file should be deleted
   */
  protected void removeBuildModule(
      String buildModuleName, String multiRootNo, 
      String multiRootDir, boolean removeContentsFile) { 

    // Stack used to remove directories 
    // for the current build module
    // only if they are empty, so initialize it here
    Stack directoriesStack = new Stack();

    debugLog.println("CFPP> in removeBuildModules");

    if (buildModuleName == null) {
      return;
    }

    debugLog.println("CFPP> remove: "
        + buildModuleName + " in " + multiRootDir
        + " NO: " + multiRootNo);

    File contentsFile = mru.contentsFile(buildModuleName, 
        multiRootNo);

    debugLog.println("CFPP> look for:" + contentsFile);

    if (!contentsFile.exists()) {

      debugLog.println("CFPP> Can't find "
          + contentsFile
          + " so don't bother removing this buildmodule");
      return;
    }

    String [] bMFiles = 
      (mru.extractBMFiles(contentsFile))[1];

    removeAddToChangedVector(contentsFile);

    // The .contents file has already been read and its name recorded, so it can be deleted even
    // when it lists no files.
    if (bMFiles == null) {
      deleteFileSafely(contentsFile);
      return;	// not that unusual: 0 files in contents file
    }

    for (int x = 0; x < bMFiles.length; ++ x) {

      // Entries ending in "/" are directories. They are queued without the slash for later removal
      // rather than deleted now.
      if (bMFiles[x].endsWith("/")) {
        String bMFileDir = bMFiles[x].substring(0, bMFiles[x].length() - 1);
        debugLog.println("Add " + bMFileDir
            + " to list of dirs to remove");
        directoriesStack.push(new File(
            DistManUtils.absolutePath(multiRootDir, bMFileDir)));

      }
      File bMFile = new File(
          DistManUtils.absolutePath(multiRootDir, bMFiles[x]));

      if (bMFile.exists()) {
        debugLog.println("CFPP> remove file:>>" + bMFile + "<<");

        // Each deleted file's parent is queued so that directories it leaves empty can be removed.
        directoriesStack.push(bMFile.getParentFile());

        if (!bMFile.delete()) {
          try {
            debugLog.println(
                "CFPP> could not remove" 
                + bMFile.getCanonicalPath());
          } catch (IOException io) {
            debugLog.println("CFPP> IOexception: " + io);
          }
        }
      }

      if (bMFile.exists()) {
        debugLog.println("CFPP> >>" + bMFile + "<< still exists!");
      }
    }

    // process directoriesStack:

    if (!directoriesStack.empty()) {

      File [] directoriesToRemove = new File[directoriesStack.size()];

      int index = 0;

      while (!directoriesStack.empty()) {
        directoriesToRemove[index] = (File) directoriesStack.pop();
        index++;
      }

      // Sorting then reversing puts deeper paths first, for example a/b/c before a/b, so a parent
      // is tried only after its children are gone. A directory queued twice just fails the exists
      // check the second time.
      Arrays.sort(directoriesToRemove);

      List dirList = Arrays.asList(directoriesToRemove);

      Collections.reverse(dirList);

      directoriesToRemove = (File []) dirList.toArray(new File[0]);

      for (int x = 0; x < directoriesToRemove.length; x++) {

        File rmDir = directoriesToRemove[x];

        debugLog.println("rmDir: " + rmDir);

        if (rmDir.exists()) {

          if (!rmDir.delete()) {

            File [] contents = rmDir.listFiles();

            // A warning is logged only when a failed delete leaves an empty directory. Non-empty
            // directories are expected to stay.
            if (contents == null || contents.length == 0) {
              debugLog.println("WARNING: Couldn't delete: " + rmDir);
            }
          }
        }
      }
    }
    if (removeContentsFile) {
      deleteFileSafely(contentsFile);
    }
  }

  /**
   * Install build modules
   */
  protected void installBuildModules(Hashtable bmHash) {

    if (installerAccess.isDummyInstall()) {
      if (useDownloadDir()) {
        return;	// progress was already updated
      }
      simulateProgress(0, 90);
      return;
    }

    debugLog.println("CFPP> installBuildModules");

    mrh.dumpHash(bmHash, "installBMHash");

    String [] remoteProducts = ipp.getRemoteProducts();

    Hashtable doneHash = new Hashtable();

    Hashtable remoteHash = new Hashtable();

    for (int x = 0; x < remoteProducts.length; x++) {

      if (ipp.productIsEnabled(remoteProducts[x])) {

        debugLog.println("CFPP> Set localInstallDir prop on "
            + remoteProducts[x]);

        // Local install directory = remote installdir
        // when installing remotely

        String dirProp = ipp.getProp(remoteProducts[x],
        "installDir");

        if (dirProp != null) {
          // localInstallDir is set to installDir so that the prop files written later record where
          // the product went.
          ipp.setProp(remoteProducts[x],
              "localInstallDir", dirProp);

          debugLog.println("CFPP> Set localInstallDir prop on "
              + remoteProducts[x] + " to " + dirProp);
        }

        remoteHash.put(ipp.getNodeName(remoteProducts[x]),
            remoteProducts[x]);
      }
    }

    if (!installerAccess.isImageWriterInstall()) {
      // Checksums are normalized before any module is copied.
      if (installerAccess.isFeatureEnabled("checksumTracker")) {
        serverLog.println("CFPP> normalizeChecksums");
        installerAccess.getChecksumTracker().normalizeChecksums();
      } else {
        serverLog.println("CFPP> no checksumTracker, do not normalize");
      }
    }


    Hashtable serverBMHash = mrh.buildServerBMToInstallDirHash(remoteProducts,
        false /* not uninstall */);

    Hashtable serverBMBuildNoHash = mrh.buildServerBMToBuildNoHash(remoteProducts);

    // Here progress counts products, mapped onto 40 to 90.
    if (newProgress()) {
      // Start the progress bar 
      pu.setValues(0, bmHash.size(), 40, 90);
    }

    Vector writePropVector = new Vector();

    Enumeration e = bmHash.keys();
    while (e.hasMoreElements()) {

      if (newProgress()) {

        // The text shows the count before this product's increment.
        String countText = Long.toString(pu.getVal());
        String maxText = Integer.toString(bmHash.size());

        pu.setProgressText(
            DistManUtils.msg(
                installerAccess.getResourceBundle(), 
                "CopyFilesProgressPanel.informativeProcessing2Text", 
                countText, maxText),
                null,
                -1);
        pu.addVal(1);
      }

      String remoteProductName = (String) e.nextElement();

      debugLog.println("CFPP> remoteProductName is " + remoteProductName);

      String remoteProduct = (String) remoteHash.get(remoteProductName);

      debugLog.println("CFPP> remoteProduct is " + remoteProduct);

      if (remoteProduct == null) {
        continue;
      }

      if (installerAccess.isFeatureEnabled("textFilesNotModified")) {
        try {
          installerAccess.setInstallVar(
              "com/wm/distman/custominstall/currentCopiedProduct.filesNotModified",
              ipp.getTextFilesNotModifiedPattern( remoteProduct));

        } catch (IllegalAccessException iae) {
          debugLog.debug(DebugLog.SEVERITY_ERROR,
              "CFPP> error - Could not store the variable 'filesNotModified' in the global memory!");
        }
      }

      String iDir = ipp.productInstallDir(remoteProduct
          , false /* not forceNoExists */
          , false /* not uninstall */);

      debugLog.println("CFPP> Installing product " + remoteProduct + " in " + iDir);

      String [] remoteModules = DistManUtils.scalarToArray(
          (String) bmHash.get(remoteProductName));

      String [] iDirs = null;
      String [] buildNos = null;

      //================== Loop over build modules
      for (int y = 0; y < 	remoteModules.length; ++y) {

        String bmName = ipp.getNodeName(remoteModules[y]);

        String serverBMName = mrh.extractServerBMPath(remoteModules[y]);

        if (doneHash.get(bmName + "," + iDir) == null) {

          // Retrieve the array of installation directories 
          // for this build module. Normally there is just one, but in
          // case there is a multiRoot structure we need to install
          // the build module multiple times.

          iDirs = DistManUtils.scalarToArray((String)
              serverBMHash.get(serverBMName));

          buildNos = DistManUtils.scalarToArray((String)
              serverBMBuildNoHash.get(serverBMName));

          // A module with no server build numbers is skipped.
          if (buildNos == null) {
            continue;
          }

          for (int z = 0; z < buildNos.length; z++) {
            debugLog.println("CFPP> Install buildNo: " 
                + buildNos[z]);
            // Example: module "x" with build numbers "0" and "2" gives prop names "x" and "x#2",
            // kept index-parallel with iDirs.
            if (buildNos[z].equals("0")) {
              buildNos[z] = bmName;
            } else {
              buildNos[z] = bmName + "#" + buildNos[z];
            }

            debugLog.println("CFPP> Full name is:" 
                + buildNos[z]);
          }

          // A revert installs each root separately from its own revert zip and deletes that zip
          // afterwards.
          if (isRevertInstall()) {
            String revertDir = installerAccess.getInstallDir()
            + File.separator + "install"
            + File.separator + "revert";

            debugLog.println("CFPP> revert install: "
                + "install buildmodule "
                + remoteModules[y]);

            for (int z = 0; z < buildNos.length; ++z) {

              debugLog.println("CFPP> revert install: "
                  + "install buildmodule "
                  + remoteModules[y]);

              installBuildModule(remoteModules[y], new String [] { buildNos[z] }
              , new String [] { iDirs[z] });


              String revertBM = revertDir + File.separator + "bms" +
              File.separator + ipp.getNodeName(buildNos[z]) + ".zip";

              debugLog.println("CFPP> Removing revert bm " + revertBM);

              File revertBMFile = new File(revertBM);

              if (!revertBMFile.exists()) {
                debugLog.println("CFPP> revert bm exists");
              }

              deleteFileSafely(new File(revertBM));
            }

            deleteFileSafely(new File(revertDir + File.separator + "bms"));
          }
          else if (!isBuildModuleInstalled(remoteModules[y])) {
            installBuildModule(remoteModules[y], buildNos, iDirs);
          }
        }
      }

      // The product prop file is written after all its modules, except for image writes and
      // reverts.
      if (!installerAccess.isImageWriterInstall() 
          && !isRevertInstall()) {
        ipp.writeProductPropFile(
            installDir, remoteProduct);
      } 
    }

    // Write out the uninstall script, if necessary

    processUninstallScript(installDir);

    if (!gui.isConsoleInstall()) {
      gui.setCancelEnabled(true);
    }

    String remoteProduct = null;

    Enumeration writeEnum = writePropVector.elements();

    while (writeEnum.hasMoreElements()) {
      // for debug
      if (remoteProduct == null) {
        serverLog.println("CFPP> write out prop files");
        if (installerAccess.isFeatureEnabled("writeProductPropFile2")) {
          serverLog.println("CFPP> write out .newprop files"); 
        }
      }
      remoteProduct = (String) writeEnum.nextElement();

      if (installerAccess.isFeatureEnabled("writeProductPropFile2")) {
        // write to .newprop file
        String suffix = ".newprop";
        if ("CustomInstall".equals(ipp.getNodeName(remoteProduct))) {
          suffix = ".prop";
        }
        try {
          ipp.writeProductPropFile(installDir, remoteProduct, suffix);
        } catch (IOException ioe) {
          debugLog.println("IPP> IOException occurred. Message is: "
              + ioe.getMessage()); 
        }
      } else {
        ipp.writeProductPropFile(
            installDir, remoteProduct);
      }
    }
  }

  private void renameFileSafely(File aFile, File aNewFile)
  {
    boolean renameSucceeded = aFile.renameTo(aNewFile);
    if (!renameSucceeded) {
      debugLog.debug(DebugLog.SEVERITY_INTERNAL,
          "CFPP> Warning: renaming of " + aFile.getPath()  + " to " + aNewFile.getPath() + " failed!");
    }
  }

  /**
   * Find the local product that has the given install dir
   * and contains the given build module. A null iDir only
   * matches products without an install dir.
   *
   * @param iDir Product install directory that we match
   * @param buildModuleName Build module name that we match
   * @return String name of the product property that is selected
   * or null if nothing looks like a good match
   */	
  protected String findProductMatchesIDir(String iDir,
      String buildModuleName) {

    debugLog.println("CFPP> Look for a product that has iDir >"
        + iDir
        + "< and build module "
        + buildModuleName);

    String [] localProducts = ipp.getLocalProducts();

    if (localProducts == null) {
      return null;
    }

    for (int x = 0; x < localProducts.length; ++x) {

      String localIDir = ipp.productInstallDir(localProducts[x],
          true /* force */, false /* not uninstall */);

      if ((localIDir == null && iDir != null) || 
          (localIDir != null && iDir == null)) {
        continue;
      } else if (localIDir != null && iDir != null) {
        if (!localIDir.equals(iDir)) {
          continue;
        }
      }

      // Look for an exact match on
      // build module name. If so, return;

      String [] buildModules 
      = ipp.supportedBuildModules(localProducts[x], encryption);	

      if (buildModules != null) {
        boolean bmMatch = false;
        for (int y = 0; y < buildModules.length; ++y) {
          String buildModuleNameCompare
          = ipp.getNodeName(buildModules[y]);

          if (buildModuleName.equals(buildModuleNameCompare)) {
            debugLog.println("CFPP> Found "
                + buildModuleName
                + " in "
                + localProducts[x]);
            bmMatch = true;
          }
        }

        if (bmMatch) {
          return localProducts[x];
        } else {
          debugLog.println("CFPP> Did not find "
              + buildModuleName
              + " in "
              + localProducts[x]
                              + " keep looking?");
        }
      }
    }

    debugLog.println("CFPP> WARNING: Did not find "
        + buildModuleName
        + " match for iDir "
        + iDir);

    return null;
  }

  /**
   * Copy a build module into the target location.
   */
  protected void installBuildModule(
      String bm, String  bmPropNames[],
      String bmInstallDirs[]) {

    debugDate("CFPP> IBM 0 time: ");

    if (!ipp.isBuildModuleEnabled(bm)) {
      return;
    }

    if (bm == null) {
      debugLog.println("CFPP> ERROR: bm is null");
    }

    if (bmPropNames == null) {
      debugLog.println("CFPP> ERROR: bmprop is null");
      return;
    }

    if (bmInstallDirs == null) {
      debugLog.println("CFPP> ERROR: bmInstallDirs is null");
      return;
    }

    for(int x = 0; x < bmPropNames.length; x++){
      debugLog.println("CFPP> bmPropNames: " + x + ":" + bmPropNames[x]);
    }

    // Add to buildModules changed vector, if necessary
    if (!buildModulesChangedVector.contains(bm)) {
      buildModulesChangedVector.add(bm);
    }
    for(int x = 0; x < bmInstallDirs.length; x++){
      debugLog.println("CFPP> bmInstallDirs: " + x 
          + ":" + bmInstallDirs[x]);
    }

    // To start off with, we wipe out the download file:

    dsc.setDownloadTargetFile(null);

    // The download target was cleared above, so the zip streams from the server unless a verified
    // download file exists. calcDownloadFile returns null on a missing file, a size mismatch or an
    // MD5 mismatch, which leaves the target cleared.
    try {

      // see if the file to download already
      // exists. If so, pass this file on to 
      // the DSConnect so that we read from this 
      // file rather than from the network. This is only
      // done when the download dir is used.

      if (useDownloadDir()) {

        File dlFile = calcDownloadFile(bm, true /* checkSize */);

        dsc.setDownloadTargetFile(dlFile);

      }
    }
    catch (IOException ioe) {
      debugLog.println("CFPP> IO error trying to verify downloaded file: " + ioe);
    }

    // Files written, for the prop file and for
    // cleanup on error.

    Vector filesVector = new Vector();
    // filesVector holds "perm name" or "name" entries for the build module prop file.
    // justInCaseVector holds bare entry names, so a failed copy can delete them from each install
    // dir.
    Vector justInCaseVector = new Vector();

    int bytesRead = 0;

    boolean retryBm;

    // bmFile is sized by bmPropNames but filled by bmInstallDirs index. The two arrays are
    // parallel, so bmInstallDirs must not be longer.
    File [] bmFile = new File[bmPropNames.length];

    // Each pass clears the tracking vectors and reopens the zip streams, so a retry rewrites the
    // whole build module into every install dir.
    do {

      retryBm = false;
      filesVector.clear();
      justInCaseVector.clear();
      boolean diskFull = false;

      bytesRead = 0;

      for (int x=0; x < bmInstallDirs.length; ++x) {

        bmFile[x] = new File(DistManUtils.absolutePath(
            bmInstallDirs[x], null));	

        // check to see if we're writing to an existing directory
        if (!installerAccess.isImageWriterInstall()) {
          if (!bmFile[x].exists()) {
            makeDirsSafely(bmFile[x]);	// create directory if it doesn't exist
          }			
        }
      }

      debugDate("CFPP> IBM 1 time: ");

      String tmpErrorString = null;

      // catch block for open connects:
      try {
        if (isRevertInstall()) {

          tmpErrorString = ipp.getNodeName(bmPropNames[0]) + ".zip";

          dsc.openZipStreams(bmInstallDirs
              , tmpErrorString);

        } else {
          tmpErrorString = bm + ".zip";

          dsc.openZipStreams(bmInstallDirs, tmpErrorString);
        }
      } 
      catch (Exception e) {
        debugLog.println("CFPP> Exception in CopyFilesProgressPanel: " + e);
        retryBm = bmFailedAskUser(e, null, 0
            , tmpErrorString);

        // continue jumps to the while test, so the copy is repeated only when the user chose
        // retry.
        continue;
      }

      try {
        debugDate("CFPP> IBM 2 time: ");

        // OK. We're finally set to write to disk

        while( ( bytesRead = dsc.readZipStream()) >= 0 ) {

          // Pause the process during file copies 

          while (userPressedCancel) {
            try {
              Thread.sleep(100);//every 1/10 sec we check flag
            } catch(InterruptedException ie){
              ;
            }
          }

          // no need to keep track of filesVector when image write

          if (!installerAccess.isImageWriterInstall()) {

            // Keep track of the entries written, with their perms

            DSConnectStreamInfo dscsi = dsc.getDSConnectStreamInfo();

            // An entry is recorded only once the stream reports a zip entry for it.
            if (dscsi != null) {

              if (dscsi.zipEntry != null) {

                if (dscsi.perm != null) {
                  filesVector.add(dscsi.perm 
                      + " "
                      + dscsi.zipEntry.getName());
                } else { 
                  filesVector.add(dscsi.zipEntry.getName());
                }
                justInCaseVector.add(dscsi.zipEntry.getName());
              }				
            }
          }
        }
      }
      catch (IOException ioe) {

        debugLog.println("CFPP> IOException in " +
            "CopyFilesProgressPanel " + ioe.toString());

        if (installerAccess.isFeatureEnabled("dumpStackTrace")) {
          Cleanup.printStackTrace(ioe, "CFPP> ");
        }

        debugLog.println("CFPP> Listing the filesVector:");

        for (int i = 0; i < filesVector.size(); ++i) {
          debugLog.println("CFPP>  " 
              + (String) filesVector.elementAt(i));
        }

        File lastErrorFile = null;

        if (installerAccess.isFeatureEnabled("lastErrorFile")) {
          lastErrorFile = dsc.getLastErrorFile();
          if (lastErrorFile != null) {
            debugLog.println("CFPP> last error file is: " + lastErrorFile.getAbsolutePath());
          }
        }

        retryBm = bmFailedAskUser(ioe, null, bytesRead
            , lastErrorFile);

        // Delete the files written so far

        for (int x=0; x < bmInstallDirs.length; ++x) {

          // The same entries were written to every root, so cleanup repeats them per install dir.
          String installDir = bmInstallDirs[x];

          boolean status = false; // deleted or not?

          // First delete all files you wrote so far

          for (int y = 0; y < justInCaseVector.size(); y++) {
            File tmpFile = new File(installDir + File.separator 
                + justInCaseVector.elementAt(y));
            status = tmpFile.delete();
            debugLog.println("CFPP> Just deleted " 
                + tmpFile + " with a status of " + status);
          }

          DSConnectStreamInfo tmpsi = dsc.getDSConnectStreamInfo();

          ZipEntry ze = null;
          if (tmpsi != null) {
            ze = tmpsi.zipEntry;
          }

          // The entry being written when the error hit may not be in justInCaseVector yet, so it
          // is deleted separately.
          if (ze != null) {

            // Delete the last file someway into the copy, i.e.,
            // one that may not have existed before 

            debugLog.println("CFPP> Deleting half-written file: "
                + tmpsi.zipEntry.getName());

            File tmpFile = new File(installDir + File.separator
                + tmpsi.zipEntry.getName()
            );
            status = tmpFile.delete();
            debugLog.println("CFPP> Just deleted " 
                + tmpFile + " with a status of " + status);
          }
        }

        // Without a retry the run ends here. Otherwise the do-while streams the module again.
        if (!retryBm) {
          Cleanup.exit(1);	
        }
      }
    } while ( retryBm == true);

    debugDate("CFPP> IBM 4 time: ");

    // Image writes have no files on disk to commit and no prop files, so the finish stage is
    // skipped.
    if(installerAccess.isImageWriterInstall()) {
      return;
    }

    retryBm = false;
    // This loop retries only the finish step. The bytes copied above are not streamed again, and a
    // retry just calls finishZipStream once more.
    do {
      debugDate("CFPP> IBM 5 time: ");

      String [] fileEntries 
      = DistManUtils.vectorToArray(filesVector);

      boolean filesOk = true;

      if (installerAccess.isFeatureEnabled("cancelCopyClient")) {
        // finishZipStream receives the current cancel flag. A false return means the final step
        // failed, and the user is asked whether to retry it.
        filesOk = dsc.finishZipStream(setGetCancelInstall(false, false));
      }

      Exception finalCopyLastError = null;
      File finalCopyLastErrorFile = null;

      if (installerAccess.isFeatureEnabled("lastError")) {
        finalCopyLastError = dsc.getLastError();
      }

      if (installerAccess.isFeatureEnabled("lastErrorFile")) {
        finalCopyLastErrorFile = dsc.getLastErrorFile();
      }

      if (!filesOk) {
        retryBm = bmFailedAskUser(finalCopyLastError, pu /* pu */
            , 0
            , finalCopyLastErrorFile);

      } else {

        retryBm = false;

        // Mark renaming, so an exiting installer
        // waits for the prop files to be written

        setGetRenaming(true /* set */, true /* renaming */);

        // Cancel might have occured
        // as we were waiting for this
        // last call to finish!

        if (!setGetCancelInstall(false, false)) {
          // Only write out props if we're not cancelling
          
          for (int x=0; x < bmInstallDirs.length; ++x) {

            // Each root gets one prop file, named by bmPropNames[x] (for example "x" or "x#2"),
            // and every file holds the same entry list.
            ipp.writeBuildModulePropFile(
                this.installDir,
                bm,
                bmPropNames[x], fileEntries
            );
          }
        }

        // The renaming flag is cleared before the cancel check, so an exiting installer polling
        // this flag can go on with its cleanup.
        setGetRenaming(true /* set */, false /* done renaming */);

        if (setGetCancelInstall(false, false)) {

          debugLog.println("CFPP> User pressed cancel button,"
              + " stop everything");

          // Wait for the installer to exit:

          try {
            synchronized (this) {
              // This thread waits on its own monitor until it is notified or interrupted, so no
              // further build modules are copied after a cancel.
              this.wait();
            }
          }
          catch (InterruptedException ie) {
            ;
          }
        }
      }
    } while (retryBm);		
  }

  /**
   * Write out the bin/uninstall script on UNIX and AS/400.
   * Do not write it out for revert installs or image writes.
   *
   * @param installDir The install dir used for the installation
   */		
  protected void processUninstallScript(String installDir) {

    if (isRevertInstall() 
        || installerAccess.isImageWriterInstall()) {
      return;
    }

    if (!DistManUtils.isUNIX() && !DistManUtils.isAS400()) {
      return;
    }

    debugLog.println("CFPP: processUninstallScript");

    String javaCommand = null;

    if (DistManUtils.isAS400() || ServerSideUtils.isPlatform("OSX")) {

      // Use plain java on AS/400 and OS X

      javaCommand = "java";

    } else {

      if (installerAccess.isFeatureEnabled("multipleJVM")) {
        javaCommand = installerAccess.getInstallJVMBin(null, false /* java, not helper */);
      } else {
        javaCommand = installerAccess.getInstallJVMBin(false /* java, not helper */);
      }
    }

    String uninstallSource = installDir + File.separator
    + "install" + File.separator
    + "etc" + File.separator
    + "uninstall.template";

    String uninstallTarget = installDir + File.separator
    + "bin" + File.separator
    + "uninstall";

    // create the bin directory if necessary

    makeDirsSafely(new File(installDir + File.separator
        + "bin"));

    debugLog.println("CFPP: processFile: " + uninstallSource
        + " --> "
        + uninstallTarget);

    File uninstallScriptFile = new File(uninstallTarget);

    // Entries come in token, value pairs. BITFLAG is appended only for 32-bit installs.
    String [] replacements = new String []
                                          { 
        "WM_HOME", 
        "\"" + installDir + "\"" ,				
        "JVM_COMMAND", "\"" + javaCommand + "\"" };

    if (installerAccess.isFeatureEnabled("is32BitInstall")) {
      if (installerAccess.is32BitInstall()) {
        ArrayList replacementList
        = new ArrayList(Arrays.asList(replacements));
        replacementList.add("BITFLAG");
        replacementList.add("-32BitInstall");

        replacements = (String []) replacementList.toArray(
            new String[0]);
      }
    }				

    DistManUtils.processFile(
        new File(uninstallSource), 
        uninstallScriptFile, 
        replacements);

    // Set to executable

    debugLog.println("CFPP: CHMOD 00744 " + uninstallTarget);

    IFileHelper fH 
    = installerAccess.createFileHelper(
        new File(uninstallTarget));

    // AS/400 gets 0755; elsewhere 0744 gives the owner rwx and others read only.
    if (DistManUtils.isAS400()) {
      fH.chmod(0755);
    } else {
      fH.chmod(0744);
    }
  }


  /**
   * Version for error dialog: note File instead of entryName
   */
  protected boolean bmFailedAskUser(
      Exception ioe, ProgressUpdater pu, long bytesRead, File errorFile) {

    // A null file gives a null entry name. Callers holding a bare null cast it to String to choose
    // the other overload, since null alone is ambiguous.
    String entryName = null;

    if (errorFile != null) // e.g., network problems
    {
      entryName = errorFile.getAbsolutePath();
    }

    return bmFailedAskUser(ioe, pu, bytesRead, entryName);
  }

  /**
   * Only ProvisioningException is captured. getLastError stays null after a successful run unless
   * it was set before.
   */
  public void run() {
    try {
      this.installExecute();
    }
    catch (com.wm.distman.install.ProvisioningException e) {
      lastError = e;
    }
  }

  public Throwable getLastError() {
    return lastError;
  }

  public void clearLastError() {
    lastError = null;
  }

  public void setInstallerAccess(InstallerAccess val)
  {
    this.installerAccess = val;
  }

  public void setDSConnect(DSConnect val) {
    this.dsc = val;
  }

  public InstallerProductProps getInstallerProductProps() {
    return this.ipp;
  }	

  public void setInstallerProductProps(InstallerProductProps val) {
    this.ipp = val;
  }

  public interface DebugLog {
    final static int SEVERITY_NONE = -1;
    final static int SEVERITY_CRITICAL = 10;
    final static int SEVERITY_ALERT = 11;
    final static int SEVERITY_ERROR = 12;
    final static int SEVERITY_WARNING = 13;
    final static int SEVERITY_NOTICE = 14;
    final static int SEVERITY_INFO = 15;
    final static int SEVERITY_DEBUG = 16;
    final static int SEVERITY_RESERVE1 = 17;
    final static int SEVERITY_RESERVE2 = 18;
    final static int SEVERITY_INTERNAL = 19;
    /**
     * The default severity is INFO (15).
     */
    final static int DEFAULT_SEVERITY = SEVERITY_INFO;

    void println(String str);
    void println(int s, String str);
    void print(int s, String str);  
    void print(String str);  
    void debug(int s, String str);  
    void debug(String str);  
  }

  public interface ServerLog {
    void println(String str);
    void println(String... str);
    void print(String str);
    void logException(String s, Throwable e);
    void warnln(String str);
    void warnln(String... str);
    void warning(String str);
    void warning(String... str);
    void errorln(String str);
    void errorln(String... str);
  }

  public interface GUIUpdater {
    void setTopMessage();
    boolean isConsoleInstall();
    void setCancelEnabled(boolean val);
  }
}
