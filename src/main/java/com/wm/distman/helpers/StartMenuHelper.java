/*
 * Wraps a native Windows library for managing Start Menu folders and shortcuts, addressed by a
 * CSIDL shell folder id plus a backslash-separated relative path. Most public methods write a
 * DebugLog line and then hand off to a private or public native method. init must load the library
 * before any native method is called; otherwise the JVM throws UnsatisfiedLinkError. The
 * three-argument deleteFolderRecursive builds a bottom-up prune of empty folders from
 * folderExists, listFolders, listShortcuts and deleteFolder. main runs a create, list, check and
 * delete pass against the programs folder.
 */
package com.wm.distman.helpers;

import com.wm.distman.install.DebugLog;

public class StartMenuHelper implements IStartMenuHelper {

  /**
   * Loads the native library from the absolute path given, as System.load requires. A null path
   * skips loading, so later native calls work only if the library was loaded some other way.
   */
  public void init(String param) {
    if (param == null) {
      return;
    }
    System.load(param);
  }

  public native void createFolder(int parentFolder, String folderPath) throws StartMenuHelperException;
  /**
   * Logs the path, then hands the whole delete to native code with no argument checks on the Java
   * side.
   */
  public void deleteFolderRecursive(int parentFolder, String folderPath) throws StartMenuHelperException {
    DebugLog.println("SMH> deleteFolderRecursive: "+folderPath);
    deleteFolderRecursiveNative(parentFolder, folderPath);
  }

  private native void deleteFolderRecursiveNative(int parentFolder, String folderPath) throws StartMenuHelperException;

  public void deleteFolder(int parentFolder, String folderPath) throws StartMenuHelperException {
    DebugLog.println("SMH> deleteFolder: "+folderPath);
    deleteFolderNative(parentFolder, folderPath);
  }

  public native void deleteFolderNative(int parentFolder, String folderPath) throws StartMenuHelperException;

  /**
   * With deleteEmptyOnly false this is the plain recursive delete. Otherwise it prunes bottom-up.
   * For example, with wm5\a\b and no shortcuts, the recursion deletes b, then a's fresh listing is
   * empty so a goes, then wm5 goes. If b holds a shortcut, b stays, and that keeps a and wm5 as
   * well.
   */
  public void deleteFolderRecursive(int parentFolder, String folderPath, boolean deleteEmptyOnly) throws StartMenuHelperException {
    if (!deleteEmptyOnly) {
      deleteFolderRecursive(parentFolder, folderPath);
      return;
    }

    // A missing folder is logged and skipped, so the listing and delete calls are never made on
    // it.
    if (!folderExists(parentFolder, folderPath)) {
      DebugLog.println("SMH> cannot deleteEmptyFolders (doesn't exist): "+folderPath);
      return;
    }

    DebugLog.println("SMH> deleteEmptyFolders: "+folderPath);
    String[] folders = listFolders(parentFolder, folderPath);
    String[] shortcuts = listShortcuts(parentFolder, folderPath);

    // Empty listings become null, so the final test only has to ask whether both are null.
    if (folders.length==0) {
      folders=null;
    }
    if (shortcuts.length==0) {
      shortcuts=null;
    }
    if (folders!=null) {
      for (int i=0; i < folders.length; i++) {
        // The child path is built with a backslash and stays in empty-only mode, so descendants
        // are pruned before this folder is judged.
        deleteFolderRecursive(parentFolder, folderPath+"\\"+folders[i], true);
      }

      // check if all folders have been removed
      folders = listFolders(parentFolder, folderPath);
      if (folders.length==0) {
        folders=null;
      }
    }
    // Shortcuts are only logged and are never deleted in this mode, so any shortcut keeps its
    // folder and every ancestor.
    if (shortcuts!=null) {
      for (int i = 0; i < shortcuts.length; i++) {
        DebugLog.println("SMH> folder contains child shortcut: "+shortcuts[i]);
      }
    }
    // Deletion uses the non-recursive call, because by this point the folder holds no subfolders
    // or shortcuts.
    if (folders==null && shortcuts==null) {
      DebugLog.println("SMH> remove empty folder "+folderPath);
      deleteFolder(parentFolder, folderPath);
    } else {
      DebugLog.println("SMH> do not remove folder, not empty "+folderPath);
    }

  }

  public native String[] listFolders(int parentFolder, String folderPath) throws StartMenuHelperException;
  public native boolean folderExists(int parentFolder, String folderPath) throws StartMenuHelperException;

  /**
   * The log line is written before validation, so rejected calls are still traced.
   */
  public void createShortcut(int csidl, String folderPath, String shortcutName,
          String targetPath, String args, String iconPath, int iconId, String workingDir,
          String descr) throws StartMenuHelperException {
    StringBuffer sb = new StringBuffer();
    sb.append("SMH> createShortcut in folder: ");
    sb.append(folderPath);
    sb.append(" name is: ").append(shortcutName);
    sb.append(" pointing to: ").append(targetPath);
    DebugLog.println(sb.toString());

    // Only folderPath and shortcutName are required. The other strings go to native code as given,
    // and main passes null for args and iconPath.
    if (folderPath == null) {
      throw new StartMenuHelperException("folderPath may not be null");
    }

    if (shortcutName == null) {
      throw new StartMenuHelperException("shortcutName may not be null");
    }

    createShortcutNative(csidl, folderPath, shortcutName, targetPath, args, iconPath, iconId, workingDir, descr);
  }

  private native void createShortcutNative(int csidl, String folderPath, String shortcutName,
          String targetPath, String args, String iconPath, int iconId, String workingDir,
          String descr) throws StartMenuHelperException;

  public native void deleteShortcut(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;
  public native String[] listShortcuts(int parentFolder, String folderPath) throws StartMenuHelperException;
  public native boolean shortcutExists(int parentFolder, String folderPath, String shortcutName) throws StartMenuHelperException;

  /**
   * Same result as getPath, which is the shortcut's target path. main checks that it ends with the
   * target's file name.
   */
  public String resolveShortcut(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
    return getPath(csidl, folderPath, shortcutName);
  }

  public String getPath(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
    DebugLog.println("SMH> getPath");
    return getPathNative(csidl, folderPath, shortcutName);
  }

  private native String getPathNative(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

  public String getDescription(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
    DebugLog.println("SMH> getDescription");
    return getDescriptionNative(csidl, folderPath, shortcutName);
  }

  private native String getDescriptionNative(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

  public String getWorkingDirectory(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
    DebugLog.println("SMH> getWorkingDirectory");
    return getWorkingDirectoryNative(csidl, folderPath, shortcutName);
  }

  private native String getWorkingDirectoryNative(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

  public String getArguments(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
    DebugLog.println("SMH> getArguments");
    return getArgumentsNative(csidl, folderPath, shortcutName);
  }

  private native String getArgumentsNative(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

  /**
   * Unlike the other getters, the icon getters write no log line.
   */
  public String getIconPath(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
    return getIconPathNative(csidl, folderPath, shortcutName);
  }

  private native String getIconPathNative(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

  public int getIconID(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
    return getIconIDNative(csidl, folderPath, shortcutName);
  }

  private native int getIconIDNative(int csidl, String folderPath, String shortcutName) throws StartMenuHelperException;

  // 2 is CSIDL_PROGRAMS
  public static void main(String argv[]) {
    // Each check throws a RuntimeException on a mismatch. Both exception types are caught and
    // printed, so the first failure ends the run without leaving main abnormally.
    try {
      StartMenuHelper h = new StartMenuHelper();
      h.init("K:\\ws\\creampuff\\custominstall\\src\\WIN-bin\\dmhelp.dll");
      // Parent folders are created before their children, one level per call.
      h.createFolder(2, "wm5");
      h.createFolder(2, "wm5\\a");
      h.createFolder(2, "wm5\\a\\b");
      h.createFolder(2, "wm5\\a\\b\\c");
      h.createShortcut(2, "wm5", "notepad", "notepad.exe", null, null, 0, "C:\\","remember HeeHaw?");

      String[] folders, shortcuts;

      System.out.println("\nlisting folders in CSIDL_PROGRAMS:");
      // A null folderPath asks for the listing of the programs folder itself, not of a subfolder.
      folders = h.listFolders(2, null);
      for (int i = 0; i < folders.length; i++)
        System.out.println(folders[i]);

      System.out.println("\nlisting shortcuts in CSIDL_PROGRAMS:");
      shortcuts = h.listShortcuts(2, null);
      shortcuts = h.listShortcuts(2, "wm5");
      for (int i = 0; i < shortcuts.length; i++)
        System.out.println(shortcuts[i]);

      String t = h.resolveShortcut(2, "wm5", "notepad");
      if (!t.endsWith("notepad.exe"))
        throw new RuntimeException("Error on resolving shortcut");

      // Each existence check is paired: a path that should be absent, then one that should be
      // present.
      boolean b = h.folderExists(2, "does not exist");
      if (b)
        throw new RuntimeException("folderExists failed");

      b = h.folderExists(2, "wm5");
      if (!b)
        throw new RuntimeException("folderExists failed");

      b = h.shortcutExists(2, "does not exist", "does not exist");
      if (b)
        throw new RuntimeException("shortcutExists failed");

      b = h.shortcutExists(2, "wm5", "notepad");
      if (!b)
        throw new RuntimeException("shortcutExists failed");

      // Deletion is confirmed afterwards with folderExists rather than trusted from a missing
      // exception.
      h.deleteFolder(2, "wm5");
      b = h.folderExists(2, "wm5");
      if (b)
        throw new RuntimeException("deleteFolder failed");
    }
    catch (StartMenuHelperException smhe) {
      smhe.printStackTrace();
    }
    catch (RuntimeException re) {
      re.printStackTrace();
    }
  }
}
