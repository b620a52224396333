/*
 * Generates a Windows batch script that deletes installer leftovers after the installer stops.
 * writeCleanupBatchFile picks where the script goes, deletes any script path recorded by an
 * earlier run, records the new path as an install variable, and writes a wait loop. batBody then
 * emits the delete commands using batDelete, batDeleteDir and recursiveEntries, and the script
 * ends by deleting itself. All output passes through batWrite to batWriter, which
 * writeCleanupBatchFile opens and closes, so the bat* helpers only work between those two points.
 * Each command reflects what exists on disk when the script is generated.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IWindowsHelper;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerClassLoader;
import com.wm.distman.install.TempFilesUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class WindowsCleanup {
  private IWindowsHelper iwH;
  private IInstallerAccess installerAccess;
  private String lineSep;
  private String installDir;
  private File batFile;
  /**
   * Open only during writeCleanupBatchFile; batWrite uses it without a null check.
   */
  private FileWriter batWriter;
  private String installBase;
  /**
   * When true, batBody also schedules the installer's temporary directories for deletion.
   */
  private boolean removeTempDir;
  
  public WindowsCleanup(IInstallerAccess installerAccess) {
    this.installerAccess = installerAccess;
    this.lineSep = DistManUtils.getLineSeparator();
    this.installDir = installerAccess.getInstallDir();
    // Root of the install subdirectories that a full uninstall removes.
    this.installBase = installDir + File.separator + "install";
    this.iwH = installerAccess.createWindowsHelper();
    this.removeTempDir = false;
  }
  
  public WindowsCleanup(IInstallerAccess installerAccess, boolean removeTempDir) {
    this(installerAccess);
    this.removeTempDir = removeTempDir;
  }
  
  void batWrite(String string) {
    batWrite(string, true);
  }
  
  /**
   * Write failures are logged and swallowed, so a broken writer leaves a truncated script rather
   * than throwing.
   */
  void batWrite(String string, boolean addLinesep) {
    DebugLog.println("WC> Write BAT entry:" + string);
    try {
      batWriter.write(string);
      if (addLinesep)
        batWriter.write(lineSep);
    } catch (IOException io) {
      DebugLog.println(1, "WC> Cannot write to " + batFile
          + ": " + io.getMessage());
    }
  }
  
  public void writeCleanupBatchFile() {
    DebugLog.println("WC> Generating Windows Cleanup for: " + installDir);
    // find a place to put the bat file that is easy to find
    batFile = null;
    // The temp file is created first so a fallback location always exists if the standard one
    // cannot be used; if even that fails, no script is written.
    File batTmpFile = null;
    try {
      if (installerAccess.isFeatureEnabled("tempFilesUtils")) {
        TempFilesUtils tfu = installerAccess.getTempFilesUtils();
        batTmpFile = tfu.createTempFile("sagcleanup", ".bat");
      } else {
        batTmpFile = File.createTempFile("sagcleanup", ".bat");
      }
    } catch (IOException ioe) {
      // no temporary file, no Windows cleanup
      ServerLog.println("WC> could not generate a temporary file for cleanup: " + ioe);
      return;
    }
    if (installerAccess.isFeatureEnabled("getStandardLocation")) {
      batFile = installerAccess.getStandardLocation("cleanupBatchFile");
    } else {
      // fallback code
      batFile = new File(installerAccess.getInstallDir() + File.separator +
          "install" + File.separator + "sagcleanup.bat");
    }
    if (batFile != null) {
      // is there a parent directory where to put the file?
      File parentDir = batFile.getParentFile();
      // Only a missing parent directory triggers the fallback; the directory is not created.
      if ( parentDir != null && ! parentDir.exists() ) {
        batFile = batTmpFile;
      }
    } else {
      // no standard location and no fallback code
      batFile = batTmpFile;
    }
    // check the installvar for old cleanup scripts
    // remove them if possible
    String prevBat = null;
    try {
      // Deleted before the new path replaces the record, since after that the old location would
      // no longer be known.
      prevBat = (String) installerAccess.getInstallVar("distman/install/cleanupscript");
    } catch (IllegalAccessException iae) {
      /* IGNORE */
    }
    if (prevBat != null) {
      // here we can try to remove the previous one
      ServerLog.println("WC> remove old cleanup batch script ", prevBat);
      new File(prevBat).delete();
    }
    if (batFile == null) {
      ServerLog.println("WC> no bat file path, skip generating WindowsCleanup bat");
      return;
    }
    // If the path cannot be recorded, no script is written.
    try {
      installerAccess.setInstallVar("distman/install/cleanupscript", batFile.getAbsolutePath());
    } catch (IllegalAccessException iae) {
      return;
    }
    try {
      batWriter = new FileWriter(batFile);
    } catch (IOException io) {
      DebugLog.println(1, "WC> Cannot create " + batFile + ": "
          + io.getMessage());
      return;
    }
    // The short form keeps the self-delete command free of spaces; when none is available,
    // makeShort returns the path in quotes.
    String shortBat = makeShort(batFile.getAbsolutePath());
    DebugLog.println("WC> Creating cleanup file " + batFile.getAbsolutePath());
    DebugLog.println("WC> Shortpath is " + shortBat);
    batWrite("@echo off");
    batWrite("");
    // count starts at 0 and is tested before each pause, so at most 10 pauses of about one second
    // each run before the body. PING -n 2 to localhost sends two echoes one second apart.
    batWrite("set /a count=0");
    batWrite(":before_loop");
    batWrite("REM max 10 seconds of waiting");
    batWrite("");
    batWrite("if \"%count%\" == \"10\" ( goto after_loop )");
    batWrite("REM sleep 1 ");
    batWrite("PING 127.0.0.1 -n 2 > nul");
    batWrite("");
    // stop waiting as soon as active.txt is gone
    TempFilesUtils tfu = installerAccess.getTempFilesUtils();
    File activeTxtFile = null;
    try {
      // If active.txt cannot be named, the IOException is ignored and the loop always waits the
      // full count.
      activeTxtFile = tfu.nameFile("active.txt");
    } catch (IOException ioe) {}
    if (activeTxtFile != null) {
      String shortActiveTxt = makeShort(activeTxtFile.getAbsolutePath());
      batWrite("");
      batWrite("REM see if active.txt is gone");
      batWrite("if not exist ", false);
      batWrite(shortActiveTxt, false);
      // Leaves the wait early once active.txt no longer exists, checked after each pause.
      batWrite(" ( goto after_loop )");
    }
    batWrite("set /a count=count+1");
    batWrite("goto before_loop");
    batWrite("");
    batWrite(":after_loop");
    batWrite("");
    // Placed after the wait so the delete commands run only once active.txt is gone or the count
    // has run out.
    batBody();
    // delete the bat file
    // beware of the dangers of self delete!
    batWrite("DEL " + shortBat + " 1> nul 2> nul");
    batWrite("");
    batWrite("EXIT /B 0");
    try {
      batWriter.close();
    } catch (IOException io) {
      DebugLog.println("WC> cannot close batfile: " + io);
    }
  }
  
  /*
    The body is the part that deletes all files needed for uninstallation or purge.
   */
  void batBody() {
    // Emits commands in this order: the dummy jar, registered delete files, temp directories, and
    // on a full uninstall the install subdirectories.
    InstallerClassLoader icl = installerAccess.getInstallerClassLoader();
    if (icl != null && installerAccess.isFeatureEnabled("getDummyJarFile")) { 
      File dummyJarFile = icl.getDummyJarFile();
      if (dummyJarFile != null) {
        batDelete(dummyJarFile);
      }
    }
    
    // files registered for deletion
    Vector deleteVector = null;
    try {
      // An IllegalAccessException leaves the vector null, and registered files are then skipped.
      deleteVector = installerAccess.getDeleteFiles();
    } catch (IllegalAccessException iae) {}
    if (deleteVector != null) {
      Enumeration e = deleteVector.elements();
      while (e.hasMoreElements()) {
        File deleteFile = (File) e.nextElement();
        ServerLog.println("WC> deleteFile: ", deleteFile.getAbsolutePath());
        batDelete(deleteFile);
      }
    }

    if (removeTempDir && installerAccess.isFeatureEnabled("tempFilesUtils")) {
      TempFilesUtils tfu = installerAccess.getTempFilesUtils();
      // With tempFilesUtilsList on, every listed temp directory is removed; otherwise only the
      // single temp files directory is.
      if (installerAccess.isFeatureEnabled("tempFilesUtilsList")) {
        List<File> tmpDirList = tfu.getTempDirList();
        Iterator<File> i = tmpDirList.iterator();
        while (i.hasNext()) {
          File tmpDir = i.next();
          batDeleteDir(tmpDir.getAbsolutePath(), null);
        }
      } else {
        File tmpDir = tfu.getTempFilesDir();
        if (tmpDir != null) {
          batDeleteDir(tmpDir.getAbsolutePath(), null);
        }
      }
      
    }

    // -- remove now the other files/dirs, during uninstall or purge
    if (installerAccess.isFullUninstall() &&
        ! installerAccess.isEditScriptInstall())
    {
      // bm/jars/nls
      batDeleteDir(installBase + File.separator + "bms", new BMFileFilter());
      batDeleteDir(installBase + File.separator + "jars", new JarFileFilter());
      batDeleteDir(installBase + File.separator + "nls", null);
      // products, archive, revert
      batDeleteDir(installBase + File.separator + "products", new PropFileFilter());
      batDeleteDir(installBase + File.separator + "archive", null);
      batDeleteDir(installBase + File.separator + "revert", null);
      batWrite(lineSep + "REM remove install subdirectory");
      batDelete(new File(installBase));
      batDeleteDir(installDir + File.separator + "jvm", null);
      // remove etc directory last
      batDeleteDir(installBase + File.separator + "etc", null);
      batWrite("");
    }
  }
  
  /**
   * Skips files that are absent when the script is generated. Directories get RMDIR, which without
   * /S removes only an empty directory, so their contents must be emitted first. Files get DEL,
   * except names of the form sagcleanup*.bat, so the running script is not deleted partway
   * through. All output is redirected to nul.
   */
  void batDelete(File file) {
    if (file == null || !file.exists())
      return;
    if (file.isDirectory()) {
      batWrite("RMDIR \"" + file.getAbsolutePath() + "\" 1> nul 2> nul");
    } else if (!file.getName().startsWith("sagcleanup")
        || !file.getName().endsWith(".bat")) {
      batWrite("DEL \"" + file.getAbsolutePath() + "\" 1> nul 2> nul");
    }
  }
  
  /**
   * Without a filter, every descendant from recursiveEntries is deleted deepest first; with a
   * filter, only direct children that pass it are. Either way the directory itself then gets
   * RMDIR, which only takes effect if the directory is empty by then.
   */
  void batDeleteDir(String dir, FileFilter ff) {
    ServerLog.println("WC> write bat entry for " + dir);
    File file = new File(dir);
    
    if (!file.exists()) {
      return;
    }
    String[] entries;
    if (ff == null) {
      entries = recursiveEntries(dir);
      batWrite(lineSep + "REM Remove contents of " + dir + "" + lineSep);
      ServerLog.println("WC> found " + entries.length + " entries for " + dir);
      if (entries != null) {
        for (int i = 0; i < entries.length; i++) {
          batDelete(new File(entries[i]));
        }
      }
    } else {
      File[] children = file.listFiles(ff);
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          batDelete(children[i]);
        }
      }
    }
    batDelete(new File(dir));
  }
  
  // collects all files and subdirectories below dir, in reverse order of discovery
  protected String[] recursiveEntries(String dir) {
    // Keyed by File, whose equality compares paths, so no entry is queued twice.
    Hashtable filesDone = new Hashtable();
    Stack delStack = new Stack();
    Stack toDoStack = new Stack();
    File fileDir = new File(dir);
    
    toDoStack.push(fileDir);
    // get listing for directory
    // add directories to toDoStack
    // add each new item to delStack
    while (!toDoStack.empty()) {
      // A directory that cannot be listed yields null and is skipped.
      File newFile = (File) toDoStack.pop();
      File[] children = newFile.listFiles();
      if (children == null) {
        continue;
      }
      for (int i = 0; i < children.length; i++) {
        if (children[i].isDirectory()) {
          if (filesDone.get(children[i]) == null) {
            filesDone.put(children[i], children[i]);
            toDoStack.push(children[i]);
            // Pushed when it is found, before its own children, so popping delStack emits the
            // children before their directory.
            delStack.push(children[i]);
          }
        } else {
          if (filesDone.get(children[i]) == null) {
            filesDone.put(children[i], children[i]);
            delStack.push(children[i]);
          }
        }
      }
    }
    // Example: D holding S/f and g, with S listed before g, gives delStack [S, g, f] and returns
    // f, g, S; D itself is not included.
    String[] retVal = new String[delStack.size()];
    for (int i = 0; i < retVal.length; i++) {
      retVal[i] = ((File) delStack.pop()).getAbsolutePath();
    }
    return retVal;
  }
  
  /**
   * This filter and the two below accept by a case-sensitive suffix of the file name only, and
   * batDeleteDir applies them to the direct children of one directory.
   */
  public static class PropFileFilter
      implements FileFilter
  {
    @Override
    public boolean accept(File pathname) {
      if (pathname.getName().endsWith(".prop"))
        return true;
      return false;
    }
  }
  
  public static class BMFileFilter
      implements FileFilter
  {
    @Override
    public boolean accept(File pathname) {
      if (pathname.getName().endsWith(".contents"))
        return true;
      return false;
    }
  }
  
  public static class JarFileFilter
      implements FileFilter
  {
    @Override
    public boolean accept(File pathname) {
      if (pathname.getName().endsWith(".jar"))
        return true;
      return false;
    }
  }
  
  // used for Windows
  public String makeShort(String path) {
    if (iwH == null)
      iwH = installerAccess.createWindowsHelper();
    String shortPath = null;
    if (iwH != null) {
      shortPath = iwH.getShortPathName(path);
    }
    if (shortPath != null)
      return shortPath;
    // else, try quoted and hope that it works
    StringBuilder fakeSB = new StringBuilder();
    fakeSB.append("\"");
    fakeSB.append(path);
    fakeSB.append("\"");
    return fakeSB.toString();
  }
  
  /**
   * True when no errors are registered, or when the scriptErrorExit feature is on and the
   * script-error-exit flag is set.
   */
  private boolean silentQuit() {
    if (ServerSideUtils.numErrorsOnlyRegistered(installerAccess) == 0) {
      return true;
    }
    // -- with feature active honour flag
    if (installerAccess.isFeatureEnabled("scriptErrorExit") &&
        installerAccess.isScriptErrorExit())
    {
      return true;
    }
    return false;
  }
  
  /**
   * A failure to create the directory is only logged at debug level 19, so callers must check
   * whether it exists themselves.
   */
  private void makeDirsSafely(File aDir) {
    aDir.mkdirs();
    if (!aDir.exists()) {
      DebugLog.debug(19, "CFPP> Warning: " + aDir.getPath() +
          " could not be created");
    }
  }
  
}
/* file WindowsCleanup.java ends here */
