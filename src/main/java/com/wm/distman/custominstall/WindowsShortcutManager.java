/*
 * Creates the Start Menu shortcuts registered with the installer and removes them again on
 * uninstall. Each created shortcut is recorded in InstallerPersist as a numbered slot of three
 * keys (path, products, csidl) named by persistString. installShortcuts reuses the slot of a
 * shortcut whose relative path is already recorded and appends new ones after the last filled
 * slot. uninstallShortcuts scans slots from 0 until one has no path, deletes shortcuts whose
 * products are all leaving, then rewrites the surviving entries to consecutive slots. Both return
 * at once unless isSupported holds, and only then use the Start Menu helper.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IStartMenuHelper;
import com.wm.distman.helpers.StartMenuHelperException;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerPersist;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.WindowsShortcut;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
* Manage Windows Shortcuts.
* @see IInstallerAccess
*/
public class WindowsShortcutManager {
    private IInstallerAccess installerAccess;

    /**
     * Start Menu helper; it is created only when isSupported was true at construction, and stays
     * null otherwise.
     */
    private IStartMenuHelper smH;

    /**
     * Common start of every persist key; persistString appends the key name and slot number to it.
     */
    private static String PREFIX = "com.wm.distman.custominstall,shortcut";

    /**
     * Node names of products that stay installed; uninstallShortcuts rebuilds it on each call.
     */
    private Set<String> notUninstallSet;
    
    /**
    * Create Windows Shorcut Manager.
    * @see IInstallerAccess
    * @param installerAccess installerAccess dependency
    */
    public WindowsShortcutManager(IInstallerAccess installerAccess) {
        this.installerAccess = installerAccess;
        // The helper is created only on supported setups, which is why the public methods test
        // isSupported before using smH.
        if (isSupported()) {
            smH = installerAccess.createStartMenuHelper();
        }
    }
    
    /**
     * Check if windows shortcuts are supported
     * Windows Shortcuts are supported if all of the following are true:
     * 1) Feature is enabled
     * 2) Platform is Windows
     * 3) Not an image writer install
     */
    public boolean isSupported() {
        if (!installerAccess.isFeatureEnabled("windowsShortcutsClient"))
            return false;
        if (!DistManUtils.isAnyWindows())
            return false;
        if (installerAccess.isImageWriterInstall())   
            return false;
        return true;
    }

    /**
    * Install all registered Windows Shortcuts.
    * @see IInstallerAccess#getRegisteredWindowsShortcuts()
    */
    public void installShortcuts() {
        if (!isSupported())
            return;

        ServerLog.println("WSM> installShortcuts ()");

        List<WindowsShortcut> shortcutList = installerAccess.getRegisteredWindowsShortcuts();
        // This list is read by position in step with shortcutList, so both must have the same
        // length and order.
        List<String[]> shortcutProductsList = installerAccess.getRegisteredWindowsShortcutProducts();
        // With nothing registered the method returns before reading or writing any persist data.
        if (shortcutList.size() == 0)
            return;

        String startMenuFolder = installerAccess.getStartMenuFolder();
        int listIndex = 0;
        int persistIndex = -1;
        InstallerPersist ip = installerAccess.getInstallerPersist();
        // Maps a recorded relative shortcut path to the slot that already holds it, so
        // re-installing rewrites that slot.
        Hashtable<String, Integer> existTable = new Hashtable<String, Integer>();

        // recycle existing installer persist entries
        // end of list is where you have no path entry
        try {
            // Starting at -1 and pre-incrementing, the loop stops on the first slot with no path
            // and leaves persistIndex there as the next free slot; with paths in slots 0 and 1,
            // persistIndex ends at 2. A null path jumps to the while test, which reads the same
            // slot again and ends the loop.
            do {
                persistIndex++;
                String pathString = ip.getPersist(persistString(persistIndex, "path"));
                if (pathString == null)
                   continue;
                // If a path appears in two slots, the lower slot is kept.
                if (existTable.get(pathString) == null) {
                    ServerLog.println("WSM> mapping existing index ", Integer.toString(persistIndex), " for shortcut path ", pathString);
                    existTable.put(pathString, new Integer(persistIndex));
                }
            } while (ip.getPersist(persistString(persistIndex, "path")) != null); 
        } catch (InstallerPersistException ipe) {
            // A read failure ends the scan early, and new entries then start at the slot where
            // reading stopped.
            ServerLog.warning("WSM> cannot read Installerpersist: ", ipe.getMessage());
        }

        boolean createdShortcut = true;
        // Create all shortcuts, reuses persist entry if already exists
        for (Iterator<WindowsShortcut> i = shortcutList.iterator(); i.hasNext(); createdShortcut = true) {
            // createdShortcut is reset by the for header on each pass.
            WindowsShortcut shortcut = i.next();
            ServerLog.println("WSM> create shortcut ", shortcut.toString());
            // The products that registered this shortcut are stored with it and later decide
            // whether uninstall removes it.
            String[] products = shortcutProductsList.get(listIndex);
            listIndex++;

            // Create folders one by one, Start Menu commands do not work
            // if this is not done.
            File folderPathFile = shortcut.folderPathFile;
            File folderFile = folderPathFile;
            StringBuilder stackSB;
            Stack<File> fileStack = new Stack<File>();
            // Pushes the deepest folder first; for folder "A\B" the stack gets startMenu\A\B, then
            // startMenu\A, so they pop outermost first.
            while (folderFile != null) {
                stackSB = new StringBuilder();
                stackSB.append(startMenuFolder).append(File.separator);
                stackSB.append(folderFile.getPath());
                fileStack.push(new File(stackSB.toString()));
                folderFile = folderFile.getParentFile(); 
            }
            // The Start Menu folder itself is pushed last, so it is checked or created before any
            // subfolder; with no folder path it is the only entry.
            fileStack.push(new File(startMenuFolder));
            while (!fileStack.empty()) {
                folderFile = fileStack.pop();
                ServerLog.println("WSM> make sure start menu folder ", folderFile.getPath(), " exists");
                try {
                    // A failure on one folder is only logged, and the remaining folders and the
                    // shortcut are still attempted.
                    if (!smH.folderExists(shortcut.csidl, folderFile.getPath()))
                        smH.createFolder(shortcut.csidl, folderFile.getPath());
                } catch (StartMenuHelperException sme) {
                    ServerLog.println("WSM> StartMenuHelperException_1: ", sme.getMessage());
                }
            }
            
            // Full folder for the shortcut: the Start Menu folder, plus the shortcut's relative
            // folder when it has one.
            StringBuilder folderPathSB = new StringBuilder(startMenuFolder);
            if (shortcut.folderPathFile != null) {
                folderPathSB.append(File.separator);
                folderPathSB.append(shortcut.folderPathFile.getPath());
            }
            String iconPath = shortcut.iconPathFile == null ? null : shortcut.iconPathFile.getAbsolutePath();
            String workingPath = shortcut.workingDirFile == null ? null : shortcut.workingDirFile.getAbsolutePath();

            // delete shortcut if exists
            try {
                // An existing shortcut of the same name is deleted first, so createShortcut always
                // writes a fresh one.
                if (smH.shortcutExists(shortcut.csidl, folderPathSB.toString(), shortcut.shortcutName)) 
                    smH.deleteShortcut(shortcut.csidl, folderPathSB.toString(), shortcut.shortcutName);
                // create shortcut in Start Menu
                smH.createShortcut(shortcut.csidl, folderPathSB.toString(), shortcut.shortcutName,
                    shortcut.targetPathFile.getAbsolutePath(), shortcut.args, iconPath, shortcut.iconID, workingPath, shortcut.description);
            } catch (StartMenuHelperException sme) {
                ServerLog.println("WSM> StartMenuHelperException_3: ", sme.getMessage());
            }
            createdShortcut = true;

            // save entry in installer persist
            StringBuilder persistSB = new StringBuilder();
            // Builds the relative path recorded under "path", such as "A\B\Name", or just "Name"
            // without a folder; uninstall later splits it back into folder and name.
            if (shortcut.folderPathFile != null) {
                persistSB.append(shortcut.folderPathFile.getPath());
                persistSB.append(File.separator);
            }
            persistSB.append(shortcut.shortcutName);
            try {
                // A path already recorded keeps its slot; otherwise the entry takes the first free
                // slot. With slot 0 holding "A\X" and persistIndex 1, "A\X" rewrites slot 0 and a
                // new "A\Y" goes to slot 1.
                int slot = persistIndex;
                Integer openSlot = existTable.get(persistSB.toString());
                if (openSlot != null) {
                    slot = openSlot;
                    ServerLog.println("WSM> recycle persist integer index ", Integer.toString(slot), " for shortcut ", persistSB.toString());
                }
    
                ip.setPersist(persistString(slot, "path"), persistSB.toString());
                // The product array is flattened to one string; uninstallShortcuts reads it back
                // with scalarToArray.
                ip.setPersist(persistString(slot, "products"), DistManUtils.arrayToScalar(products));
                ip.setPersist(persistString(slot, "csidl"), Integer.toString(shortcut.csidl));
                // only a newly used slot advances the end of the list
                if (openSlot == null)
                    persistIndex++;
            } catch (InstallerPersistException ipe) {
                ServerLog.warning("SWM> cannot write out InstallerPersist data: ", ipe.getMessage());
            }
        }
    }

    /**
    * Uninstall all registered Windows Shortcuts.
    * A shortcut is kept if any of its registering products is not
    * being uninstalled; otherwise it is removed together with its
    * persist entry.
    * @see IInstallerAccess#getRegisteredWindowsShortcuts()
    */
    public void uninstallShortcuts() {
        if (!isSupported())
            return;
        ServerLog.println("WSM> uninstallShortcuts ()");

        // Products reported as not enabled are taken as staying installed, and their node names
        // are what persisted product names are matched against.
        notUninstallSet = new HashSet<String>();
        // determine products not being uninstalled
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        String[] localProducts  = ipp.getLocalProducts();
        if (localProducts != null) {
            for (int i=0; i< localProducts.length; i++) {
                if (!ipp.productIsEnabled(localProducts[i])) {
                    String productPathName = ipp.getNodeName(localProducts[i]);
                    notUninstallSet.add(productPathName);
                }
            }
        }

        InstallerPersist ip = installerAccess.getInstallerPersist();
        int persistIndex = 0;
        // deletedSet holds slots whose shortcut was removed; the three lists hold every slot's
        // values in slot order, kept or not, so list position i matches slot i.
        Set<Integer> deletedSet = new HashSet<Integer>();
        List<String> pathList = new ArrayList<String>();
        List<String> productsList = new ArrayList<String>();
        List<String> csidlList = new ArrayList<String>();
        while (true) {
            String path = null;
            String productsScalar = null;
            String csidlString = null;
            try {
                // If reading fails, path stays null and the scan ends as though the list were
                // over.
                path = ip.getPersist(persistString(persistIndex, "path"));
                productsScalar = ip.getPersist(persistString(persistIndex, "products"));
                csidlString = ip.getPersist(persistString(persistIndex, "csidl"));
            } catch (InstallerPersistException ipe) {
                ServerLog.warning("SWM> cannot read InstallerPersist data: ", ipe.getMessage());
            }

            if (path == null) { // no more shortcut persist entries
                ServerLog.println("WSM> no persist var set: ", persistString(persistIndex, "path"));
                // Compaction pass: slots 0 to persistIndex-1 are visited in order, removed slots
                // get their keys set to null, and kept entries are written to consecutive slots.
                // With slot 1 removed out of 0, 1 and 2, slot 0 is rewritten, slot 1 is cleared
                // and then receives slot 2's values.
                int savePersistIndex = 0;
                for (int i=0; i<persistIndex; i++) {
                    // remove persist entry for these
                    if (deletedSet.contains(new Integer(i))) {
                        try {
                            ServerLog.println("WSM> delete persist key ", persistString(i, "path"));
                            // Writing null is used here to drop the key; a failure is ignored.
                            ip.setPersist(persistString(i, "path"), null);
                            ip.setPersist(persistString(i, "products"), null);
                            ip.setPersist(persistString(i, "csidl"), null);
                        } catch (InstallerPersistException ipe) {
                            // try to remove, okay if not
                        }
                        continue;
                    }
                    try {
                        ServerLog.println("WSM> preserve persist key ", persistString(savePersistIndex, "path"));
                        // pathList is indexed by the original slot i, while the write goes to the
                        // next compacted slot.
                        ip.setPersist(persistString(savePersistIndex, "path"), pathList.get(i));
                        ip.setPersist(persistString(savePersistIndex, "products"), productsList.get(i));
                        ip.setPersist(persistString(savePersistIndex, "csidl"), csidlList.get(i));
                    } catch (InstallerPersistException ipe) {
                        // try to write back what was present
                    }
                    savePersistIndex++;
                }
                return;
            }

            // remember these entries and write them back out later
            pathList.add(path);
            productsList.add(productsScalar);
            csidlList.add(csidlString);

            int csidl = 23; // CSIDL_COMMON_PROGRAMS
            try {
                // A missing or non-numeric csidl entry leaves the default, because parseInt throws
                // NumberFormatException on both null and bad text.
                csidl = Integer.parseInt(csidlString);
            } catch (NumberFormatException nfe) {}
                
            String[] products = DistManUtils.scalarToArray(productsScalar);
            // see if shortcut should be removed
            boolean removeShortcut = true;
            // When no product array is recovered, the shortcut is removed.
            if (products != null) {
                for (int i=0; i < products.length; i++) {
                    if (notUninstallSet.contains(products[i])) {
                        ServerLog.println("WSM> do not remove shortcut ", path, 
                            " because we are not uninstalling ", products[i]);
                        // One staying product is enough to keep the shortcut; the loop goes on, so
                        // each staying product is logged.
                        removeShortcut = false;
                    }
                }
            }

            // A kept shortcut is left untouched and is not added to deletedSet, so compaction
            // writes it back.
            if (!removeShortcut) {
                persistIndex++;
                continue;
            }

            ServerLog.println("WSM> add index ", Integer.toString(persistIndex), " to the deletedSet");
            deletedSet.add(new Integer(persistIndex));

            // delete shortcut
            File folderPathFile = new File(path);
            String shortcutName = folderPathFile.getName();
            folderPathFile = folderPathFile.getParentFile();
            
            StringBuilder folderSB = new StringBuilder();
            folderSB.append(installerAccess.getStartMenuFolder());
            if (folderPathFile != null) {
                folderSB.append(File.separator).append(folderPathFile.getPath());
            }
            ServerLog.println("WSM> delete shortcut ", shortcutName, " in folder ", folderSB.toString());
            try {
                smH.deleteShortcut(csidl, folderSB.toString(), shortcutName);
                // Existence is checked again after deletion only to log whether the delete took
                // effect.
                if (smH.shortcutExists(csidl, folderSB.toString(), shortcutName))
                    ServerLog.println("WSM> shortcut was not deleted successfully");
                else
                    ServerLog.println("WSM> shortcut was deleted successfully");
            } catch (StartMenuHelperException sme) {
                ServerLog.println("WSM> StartMenuHelperException_2: ", sme.getMessage());
            }

            // clean up the shortcut folder and each of its parent folders
            folderPathFile = new File(folderSB.toString());
            while (folderPathFile != null) {
                ServerLog.println("WSM> clean up shortcut folder ", folderPathFile.getPath());

                try {
                    smH.deleteFolderRecursive(csidl, folderPathFile.getPath(), true);
                } catch (StartMenuHelperException sme) {
                    ServerLog.println("WSM> StartMenuHelperException_4: ", sme.getMessage());
                }
                folderPathFile = folderPathFile.getParentFile();
            }
            // Advanced after the removed entry too, so every slot is read once.
            persistIndex++;
        }
    }

    /// Utility methods

    private String persistString(int persistIndex, String key) {
        // Builds keys such as "com.wm.distman.custominstall,shortcut_path,3" for slot 3 of key
        // "path".
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX).append("_").append(key);
        sb.append(",");
        sb.append(Integer.toString(persistIndex));
        return sb.toString();
    }
}
