package com.wm.distman.custominstall;

import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IStartMenuHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.helpers.StartMenuHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * This class encapsulated utilities for use with the Windows Start menu via the
 * registry, etc.
 */
public class StartMenuUtils {
    /**
     * We scan the registry sub key within which the installed software/features are
     * listed from the control panel. Each of these registry entries represents a
     * feature that is installed. For each installer product key we store the
     * value for InstallLocation, StartMenuFolder and DisplayName. We then wish to find
     * out whether an installer has already used a certain folder name in the start
     * menu. Useful also to find out where a certain directory got installed on the
     * front-end.
     */
    private Vector registryEntriesVec;
    /**
     * These four vectors are parallel to registryEntriesVec: index i in each describes the same
     * registry key. They must always grow together.
     */
    private Vector installDirsVec;
    private Vector startMenuFoldersVec;
    private Vector displayNamesVec;
    private IInstallerAccess installerAccess = null;
    private IRegistryHelper rH = null;
    private IStartMenuHelper ism = null;
    // cached so the base key list is not rebuilt for every registry key checked
    private Vector baseKeysVec = null;

    /**
     * Constructor
     *
     * @param installerAccess access to all things installer (factories, java persist, etc.)
     */
    public StartMenuUtils(IInstallerAccess installerAccess) {
        // Helpers are created once and reused by every registry and Start menu call on this
        // instance.
        this.installerAccess = installerAccess;
        rH = installerAccess.createRegistryHelper();
        ism = installerAccess.createStartMenuHelper();
    }

    /**
     * Scan the registry for any keys under the Uninstall node(s).
     */
    public void scanRegistry() {
        // The first scan resets the vectors and the 32-bit scan appends to them, so the order of
        // these two calls matters.
        try {
            // default hive (HKEY_LOCAL_MACHINE = -2147483646)
            scanRegistry(true, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
            // 32-bit
            // HKLM\Software\Wow6432Node\Microsoft\Windows\CurrentVersion\Uninstall
            if (ServerSideUtils.wow6432NodeKeys()) {
                // reset is false after this call, accumulate
                scanRegistry(false, ServerSideUtils.wow6432NodeKey(-2147483646,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"));
            }
        } catch (RegistryHelperException rhe) {
            // A failure leaves whatever was collected so far. Because the vectors are reset before
            // any registry read, they are empty rather than null.
            DebugLog.println("SMU> ignore registry helper exception " + rhe);
        }
    }

    /**
     * Scan the registry for any keys under the passed node (the base node).
     *
     * @param reset       whether to reset the vectors which store scan results
     * @param baseRegKey  the base key within which to scan for product entries
     */
    public void scanRegistry(boolean reset, String baseRegKey) throws RegistryHelperException {
        // A null base key returns before the reset, so results from earlier scans are kept.
        if (baseRegKey == null) {
            return;
        }
        if (reset) {
            registryEntriesVec = new Vector();
            installDirsVec = new Vector();
            startMenuFoldersVec = new Vector();
            displayNamesVec = new Vector();
        }

        // All lookups in this class use the same hive value.
        String[] keys = rH.listKeyNames(-2147483646, baseRegKey);
        // With no subkeys the vectors stay as they are; after a reset they are empty.
        if (keys == null) {
            return;
        }
        String regKey = null;
        for (int i = 0; i < keys.length; i++) {
            // For example, base "SOFTWARE\...\Uninstall" and subkey "X" give
            // "SOFTWARE\...\Uninstall\X".
            regKey = baseRegKey + "\\" + keys[i];
            DebugLog.println("SMU> scanRegistry, examine registry key: " + regKey);
            // only installer product keys are of interest; other uninstall entries are skipped, check full path
            if (isProductRegKey(regKey)) {
                DebugLog.println("SMU> is installer product key");
                String installLocation = null;
                try {
                    installLocation = rH.getStringValue(-2147483646, regKey, "InstallLocation");
                } catch (RegistryHelperException rhe) {
                    // ignore file not found exception
                    DebugLog.println("SMU> ignore registry helper exception on " + regKey + ": " + rhe);
                }
                String startMenuFolder = null;
                try {
                    startMenuFolder = rH.getStringValue(-2147483646, regKey, "StartMenuFolder");
                } catch (RegistryHelperException rhe) {
                    // ignore file not found exception
                    DebugLog.println("SMU> ignore registry helper exception on " + regKey + ": " + rhe);
                }
                String displayName = null;
                try {
                    displayName = rH.getStringValue(-2147483646, regKey, "DisplayName");
                } catch (RegistryHelperException rhe) {
                    // ignore file not found exception
                    DebugLog.println("SMU> ignore registry helper exception on " + regKey + ": " + rhe);
                }
                // Null values are still added so that all four vectors keep the same index for the
                // same key.
                registryEntriesVec.add(regKey);
                installDirsVec.add(installLocation);
                startMenuFoldersVec.add(startMenuFolder);
                displayNamesVec.add(displayName);
            }
        } // end of looping through all the keys under the base key
    }

    /**
     * Initialize object; must call this prior to using other methods.
     *
     * @return false is scan finds no registry keys
     */
    private boolean init() {
        // The scan runs at most once per instance, so later registry changes are not seen. An
        // empty result is not rescanned; init simply returns false on every call.
        if (registryEntriesVec == null) { // only scan if not done yet
            scanRegistry();
        }
        if (registryEntriesVec == null || registryEntriesVec.size() == 0) { // this means it is empty
            return false;
        }
        return true;
    }

    /**
     * For a given start menu folder, we may find a set of registry entries. We then
     * provide these as a vector.
     *
     * @param startMenuFolder the start menu folder corresponding to the key
     * @return vector of registry keys, possibly empty
     */
    public Vector findStartMenuRegs(String startMenuFolder) {
        Vector retVec = new Vector();
        if (startMenuFolder == null || !init()) {
            return retVec; // empty list
        }
        // don't do this search using a HashMap, because a given start menu dir can be associated with multiple
        // registry keys.
        for (int i = 0; i < registryEntriesVec.size(); i++) {
            String startMenuEntry = (String) startMenuFoldersVec.elementAt(i);
            if (startMenuEntry == null) {
                continue;
            }
            // Exact, case-sensitive match. Every key whose StartMenuFolder matches is returned.
            if (startMenuEntry.equals(startMenuFolder)) {
                retVec.add(registryEntriesVec.elementAt(i));
            }
        }
        return retVec;
    }

    /**
     * For a given install location, we may find a set of registry entries. We then
     * provide these as a vector.
     *
     * @param dir the install directory corresponding to the key
     * @return vector of registry keys, possibly empty
     */
    public Vector findInstallLocationRegs(String dir) {
        Vector retVec = new Vector();
        if (dir == null || !init()) {
            return retVec; // empty list
        }
        File paramFile = new File(dir);
        for (int i = 0; i < registryEntriesVec.size(); i++) {
            String compareDir = (String) installDirsVec.elementAt(i);
            if (compareDir == null) {
                continue;
            }
            File compareFile = new File(compareDir);
            // File.equals compares the paths as given without resolving them; on Windows the
            // comparison ignores case.
            if (paramFile.equals(compareFile)) {
                retVec.add(registryEntriesVec.elementAt(i));
            }
        }
        return retVec;
    }

    /**
     * For a given registry key, return the install location (may be null)
     *
     * @param key the registry key
     * @return the install location
     */
    public String getInstallLocation(String key) {
        // ignore registry helper exception on HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall: java.lang.Exception: Win32 Exception with error code 2
        String installLocation = null;
        try {
            // Reads the registry directly rather than the cached scan. The result is null when the
            // value is missing or the read fails.
            installLocation = rH.getStringValue(-2147483646, key, "InstallLocation");
        } catch (RegistryHelperException rhe) {
            // ignore file not found exception
            DebugLog.println("SMU> ignore registry helper exception on " + key + ": " + rhe);
        }
        return installLocation;
    }

    /**
     * For a given registry key, return the start menu folder (may be null)
     *
     * @param key the registry key
     * @return the start menu folder
     */
    public String getStartMenuFolder(String key) {
        // ignore registry helper exception on HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall: java.lang.Exception: Win32 Exception with error code 2
        String startMenuFolder = null;
        try {
            startMenuFolder = rH.getStringValue(-2147483646, key, "StartMenuFolder");
        } catch (RegistryHelperException rhe) {
            // ignore file not found exception
            DebugLog.println("SMU> ignore registry helper exception on " + key + ": " + rhe);
        }
        return startMenuFolder;
    }

    /**
     * Return a viewable list of registry entries.
     *
     * @return vector of string entries for the collected registry entries
     */
    public Vector getRegs() {
        // After init the vector is non-null, possibly empty. The internal vector itself is
        // returned, so changing it would break the alignment with the parallel vectors.
        init();
        return registryEntriesVec;
    }

    /**
     * Merge the shortcuts, copy from source folder to target folder and delete source folder
     * (including content; ieat all source)
     *
     * @param csidl csidl identifier point for source/target
     * @param sourceFolder  full path to source folder, relative to the csidl
     * @param targetFolder  full path to target folder, including possibly creating it, relative to the csidl
     */
    public void mergeShortcuts(int csidl, String sourceFolder, String targetFolder)
            throws StartMenuHelperException {
        // When the source is missing this does nothing; the target is not created either.
        if (!ism.folderExists(csidl, sourceFolder)) {
            DebugLog.println("SMU> mergeShortcuts: " + sourceFolder + " doesn't exist, abort");
            return;
        }

        // make target folder, so that we don't loop over creating it
        HashSet createdFolders = new HashSet();
        Stack folderStack = new Stack();
        // The target is created before the walk; folders existing on both sides are merged rather
        // than replaced.
        ism.createFolder(csidl, targetFolder);
        createdFolders.add(targetFolder);
        // here is how the stack works, start from the source, keep going "deeper" into
        // the tree, and then return "upwards"
        folderStack.push("");
        while (!folderStack.empty()) {
            // returns the last pushed onto the stack; so this is depth first iteration
            String source = (String) folderStack.pop();
            DebugLog.println("SMU> pop off " + source);
            // build up source folder
            String sourcePath = source.equals("") ? sourceFolder : sourceFolder + "\\" + source;
            DebugLog.println("SMU> full source folder path is: " + sourcePath);
            // build up target folder
            String targetPath = source.equals("") ? targetFolder : targetFolder + "\\" + source;
            DebugLog.println("SMU> full target folder path is: " + targetPath);

            // copy sub-folders
            String[] sourceFolders = ism.listFolders(csidl, sourcePath);
            if (sourceFolders != null) {
                for (int i = 0; i < sourceFolders.length; i++) {
                    String sFolder = sourcePath + "\\" + sourceFolders[i];
                    DebugLog.println("SMU> copy source folder " + sFolder);
                    // don't re-create folder we've already created
                    if (createdFolders.contains(sFolder)) {
                        continue;
                    }
                    // add folder to stack for later iteration; concatenate path
                    if (source.equals("")) {
                        // Relative paths are pushed, never full ones, so the mapping above keeps
                        // working at every depth.
                        folderStack.push(sourceFolders[i]); // root of tree
                    } else {
                        folderStack.push(source + "\\" + sourceFolders[i]);
                    }
                    DebugLog.println("SMU> create folder " + targetPath);
                    // Checking first lets an existing target subfolder be reused as the merge
                    // destination.
                    if (!ism.folderExists(csidl, targetPath + "\\" + sourceFolders[i])) {
                        ism.createFolder(csidl, targetPath + "\\" + sourceFolders[i]);
                    }
                    // record folder so we don't create it again
                    createdFolders.add(targetPath + "\\" + sourceFolders[i]);
                }
            }

            // copy shortcuts
            String[] sourceShortcuts = ism.listShortcuts(csidl, sourcePath);
            if (sourceShortcuts == null) {
                // Subfolders were already pushed, so skipping here only skips shortcut copying for
                // this folder.
                continue;
            }
            for (int i = 0; i < sourceShortcuts.length; i++) {
                // get source shortcut
                String sShortcut = sourceShortcuts[i];
                DebugLog.println("SMU> copy shortcut " + sShortcut);
                // A shortcut already in the target with the same name is replaced, so on a name
                // clash the source version wins.
                if (ism.shortcutExists(csidl, targetPath, sShortcut)) {
                    DebugLog.println("SMU> Remove exiting shortcut");
                    ism.deleteShortcut(csidl, targetPath, sShortcut);
                }

                // get properties for shortcut
                String path = null;
                try {
                    // Each property is read on its own. A failed read leaves null (or 0 for
                    // iconID), and the shortcut is still created with that value.
                    path = ism.getPath(csidl, sourcePath, sShortcut);
                } catch (StartMenuHelperException smhe) {
                    DebugLog.println("SMU> getPath exception: " + smhe);
                }
                DebugLog.println("SMU> path: " + path);
                String description = null;
                try {
                    description = ism.getDescription(csidl, sourcePath, sShortcut);
                } catch (StartMenuHelperException smhe) {
                    DebugLog.println("SMU> getDescription exception: " + smhe);
                }
                DebugLog.println("SMU> description: " + description);
                String workingDirectory = null;
                try {
                    workingDirectory = ism.getWorkingDirectory(csidl, sourcePath, sShortcut);
                } catch (StartMenuHelperException smhe) {
                    DebugLog.println("SMU> getWorkingDirectory exception: " + smhe);
                }
                DebugLog.println("SMU> working directory: " + workingDirectory);
                String arguments = null;
                try {
                    arguments = ism.getArguments(csidl, sourcePath, sShortcut);
                } catch (StartMenuHelperException smhe) {
                    DebugLog.println("SMU> getArguments exception: " + smhe);
                }
                DebugLog.println("SMU> arguments: " + arguments);
                String iconPath = null;
                try {
                    iconPath = ism.getIconPath(csidl, sourcePath, sShortcut);
                } catch (StartMenuHelperException smhe) {
                    DebugLog.println("SMU> getIconPath exception: " + smhe);
                }
                DebugLog.println("SMU> iconPath: " + iconPath);
                int iconID = 0;
                try {
                    iconID = ism.getIconID(csidl, sourcePath, sShortcut);
                } catch (StartMenuHelperException smhe) {
                    DebugLog.println("SMU> getIconPath exception: " + smhe);
                }
                DebugLog.println("SMU> iconID: " + iconID);

                // create target shortcut based on properties from source
                ism.createShortcut(csidl, targetPath, sShortcut, path, arguments, iconPath, iconID, workingDirectory, description);
                //  remove source shortcut
                DebugLog.println("SMU> remove source shortcut " + sShortcut + " from " + sourcePath);
                ism.deleteShortcut(csidl, sourcePath, sShortcut);
            }
        }

        // remove remaining source directories; manipulate a new container storing them so doesn't interfere with stack
        Vector folderVec = new Vector();
        folderVec.add(sourceFolder);
        folderStack.push(sourceFolder);

        while (!folderStack.empty()) {
            String sourcePath = (String) folderStack.pop();
            DebugLog.println("SMU> examine possible empty folder dir " + sourcePath);
            String[] sourceFolders = ism.listFolders(csidl, sourcePath);
            if (sourceFolders == null) {
                continue;
            }
            for (int i = 0; i < sourceFolders.length; i++) {
                DebugLog.println("SMU> add " + sourcePath + "\\" + sourceFolders[i]);
                folderStack.push(sourcePath + "\\" + sourceFolders[i]);
                // A folder is always added after its parent, so folderVec is parents-first.
                folderVec.add(sourcePath + "\\" + sourceFolders[i]);
            }
        }

        // now finally delete the folders; make sure to remove last first, otherwise delete of first can leave dangling ...
        for (int i = folderVec.size() - 1; i >= 0; i--) {
            String deleteFolder = (String) folderVec.elementAt(i);
            // full path
            DebugLog.println("SMU> remove source folder " + deleteFolder);
            // delete folder relative to the csidl
            ism.deleteFolder(csidl, deleteFolder);
        }
    }

    /**
     * Build hash of folder=>installDir for other/previous installations.
     *
     * @param ignoreDirName directory to exclude
     * @return start menu folder top => install directory
     */
    public Hashtable buildStartMenuHash(String ignoreDirName) {
        // Hashtable rejects null keys and values, which is why entries without an install dir or a
        // menu folder are skipped below.
        Hashtable sMenuHash = new Hashtable();
        // nothing to do
        if (!DistManUtils.isAnyWindows()) {
            return sMenuHash;
        }
        File ignoreDir = null;
        if (ignoreDirName != null) {
            ignoreDir = new File(ignoreDirName);
        }
        Vector keyVec = getRegs();
        if (keyVec.size() == 0) {
            return sMenuHash;
        } else {
            Enumeration e = keyVec.elements();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                DebugLog.println("IDWP> looking at another possible install with the same start menu folder: " + key);
                // Reads the registry again for each key instead of using the cached scan values.
                String keyInstallDir = getInstallLocation(key);
                // may have no install dir
                if (keyInstallDir == null) {
                    continue;
                }
                File keyDir = new File(keyInstallDir);
                if (ignoreDir != null) {
                    // same? ignore
                    if (keyDir.equals(ignoreDir)) {
                        continue;
                    }
                }
                // menu may be null
                String keyFolder = getStartMenuFolder(key);
                if (keyFolder != null) {
                    DebugLog.println("IDWP> Store the menu folder " + keyFolder);
                    // When several installs share a menu folder, the one enumerated last
                    // overwrites the earlier entries.
                    sMenuHash.put(keyFolder, keyInstallDir);
                } else {
                    DebugLog.println("IDWP> Ignoring the menu folder for key" + key + ", because the keyFolder is 'null'");
                }
            }
        }
        return sMenuHash;
    }

    /**
     * This checks whether passed registry key is for a product, or just one generic folder left over from product install
     */
    private boolean isProductRegKey(String regKey) {
        // populate list of base keys
        if (baseKeysVec == null) {
            // The base key list is built lazily, once per instance.
            baseKeysVec = new Vector();
            // easy case, if you get this key, you have at least a 10.7 product
            baseKeysVec.add("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\SoftwareAG10.7");
            // look for these to determine older products
            for (int i = 0; i < InstallerServerGlobals.REGISTRY_BASE_PREVIOUS.length; i++) {
                baseKeysVec.add(InstallerServerGlobals.REGISTRY_BASE_PREVIOUS[i]);
            }
        }

        // loop through all and see if match
        Enumeration e = baseKeysVec.elements();
        while (e.hasMoreElements()) {
            String baseKey = (String) e.nextElement();
            // This is a prefix test, so any key whose path begins with a base key counts,
            // including deeper or longer-named keys.
            if (regKey.startsWith(baseKey)) {
                return true;
            } else if (ServerSideUtils.wow6432NodeKeys()) {
                // 32-bit base?
                String altBase = ServerSideUtils.wow6432NodeKey(-2147483646, baseKey);
                if (regKey.startsWith(altBase)) {
                    return true;
                }
            }
        }
        return false;
    }

}
