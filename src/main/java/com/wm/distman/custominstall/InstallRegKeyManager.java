/*
 * Keeps a Windows install's check-in entries in the registry hive named by root, under the
 * Add/Remove Programs Uninstall key and an Installations key, plus their Wow6432Node forms when
 * ServerSideUtils reports that such keys are in use. The public scanRegistry lists both locations
 * in both views into the cached, sorted regKeys list. It keeps only subkeys whose names start with
 * a known base name and that have an InstallLocation value. The cache is filled lazily by every
 * public entry point. addRegistryEntry deletes entries for this install dir and orphaned
 * Installations entries, picks the lowest unused "#N" counter and writes the new keys. It then
 * rescans, mirrors Uninstall entries into Installations keys, and rescans again.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Handle the multiple installation registry keys.
 */
public class InstallRegKeyManager extends GenericServerSide {

  /**
   * Read only by cleanRegistry, which skips all cleanup on 64-bit Windows when Wow6432Node keys
   * are not in use.
   */
  private boolean isWindows64;
  /**
   * When true, scanning, writing and equalizing also cover the Wow6432Node form of each key, as
   * built by ServerSideUtils.wow6432NodeKey.
   */
  private boolean wow6432;

  /**
   * Passed as the hive to every registry call; scanKey passes the same literal directly when
   * reading InstallLocation.
   */
  private int root;
  /**
   * Stays null on non-Windows, where the constructor returns before creating it.
   */
  private IRegistryHelper registryHelper;

  /**
   * Null until the first scan; each public scanRegistry replaces it with a new list, so repeated
   * scans never duplicate entries.
   */
  private List<InstallRegKey> regKeys;
  /**
   * Matches a key name ending in '#', optional whitespace and digits, capturing the digits, e.g.
   * "Name #3" yields "3"; if it stays null, every counter defaults to 1.
   */
  private Pattern keyRE;

  /**
   * Create a new InstallRegKeyManager.
   * @param installerAccess a {@link com.wm.distman.install.IInstallerAccess}
   */
  public InstallRegKeyManager(IInstallerAccess installerAccess) {
    super(installerAccess);

    // On non-Windows every field keeps its default (null, false, 0), so the registry methods have
    // no helper or pattern to work with.
    if (!DistManUtils.isAnyWindows()) return;

    isWindows64 = DistManUtils.isWindows64();
    wow6432 = ServerSideUtils.wow6432NodeKeys();
    root = -2147483646; // HKEY_LOCAL_MACHINE

    registryHelper = installerAccess.createRegistryHelper();
    // Either flag turns off the helper's own WOW6432 handling; the manager's wow6432 field still
    // follows ServerSideUtils.
    if (installerAccess.isFeatureEnabled("wow6432RHDisableServer") ||
        installerAccess.isFeatureEnabled("wow6432RHDisableClient")) {
      registryHelper.setWOW6432(false);
    }
    try {
      // The pattern is a valid literal, so the catch is not reached in practice; if it were, keyRE
      // would stay null.
      keyRE = Pattern.compile("^.*#\\s*([0-9]+)$");
    } catch (PatternSyntaxException pse) {
      ServerLog.warnln("IRKM> exception: ", pse.getMessage());
    }
  }

  /**
   * Scan all Windows registry keys for check-ins to the Windows registry.
   * @throws RegistryHelperException passthrough
   */
  public void scanRegistry() throws RegistryHelperException {
    // The private overload appends to this list, so it must exist before the four scans;
    // non-Wow6432Node keys are scanned first, Uninstall before Installations.
    regKeys = new ArrayList<InstallRegKey>();
    scanRegistry(false, true);  // non-wow6432 uninstall keys
    scanRegistry(false, false); // non-wow6432 installations keys
    if (wow6432) {
      scanRegistry(true, true);  // wow6432 uninstall keys
      scanRegistry(true, false); // wow6432 installations keys
    }
    // Sorts by InstallRegKey's natural ordering, so callers get a stable order regardless of the
    // scan order.
    Collections.sort(regKeys);
    ServerLog.println("IRKM> scanRegistry: ", Integer.toString(regKeys.size()),
            " entries");
  }

  /**
   * Return the list of {@link InstallRegKey} from the
   * Windows registry.
   * @return list of found entries
   * @throws RegistryHelperException passthrough
   */
  public List<InstallRegKey> installRegKeyList() 
   throws RegistryHelperException {
    // Lazy scan; later calls return the same cached list until a scan replaces it.
    if (regKeys == null) scanRegistry();
    return regKeys;
  }

  /**
   * Check the Windows registry for installations matching
   * the specified location.
   * @param installDirFile the location to check for
   * @return List of {@link InstallRegKey} matching the location
   * @throws RegistryHelperException passthrough
   */
  public List<InstallRegKey> matchInstallLocation(File installDirFile) 
   throws RegistryHelperException {
    // The match needs a filled cache; it does not rescan if the cache is already set.
    if (regKeys == null) scanRegistry();

    List<InstallRegKey> retList = new ArrayList<InstallRegKey>();
    InstallRegKey irk;
    for (Iterator<InstallRegKey> iterator = regKeys.iterator();
         iterator.hasNext();
         ) {
      irk = iterator.next();
      // File.equals compares path strings (case-insensitively on Windows), not canonical paths, so
      // two spellings of the same directory don't match.
      if (irk.installFile.equals(installDirFile)) {
        retList.add(irk);
      }
    }

    return retList;
  }

  /**
   * Maps a key path under root to its Wow6432Node form via ServerSideUtils.
   */
  private String wow6432(String key) {
    return ServerSideUtils.wow6432NodeKey(root, key);
  }

  /**
   * Splits on backslashes, drops every "Wow6432Node" segment regardless of case and rejoins with
   * File.separator, e.g. "SOFTWARE\Wow6432Node\A\B" becomes "SOFTWARE\A\B" on Windows.
   */
  private String unwow6432(String key) {
    String[] keyParts = key.split("\\\\");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < keyParts.length; i++) {
      if (keyParts[i].equalsIgnoreCase("Wow6432Node"));
      else {
        if (sb.length() != 0) sb.append(File.separator);
        sb.append(keyParts[i]);
      }
    }

    return sb.toString();
  }

  /**
   * Returns the segment after the last File.separator, e.g. "...\Uninstall\Name #2" gives "Name
   * #2"; a key with no separator is returned whole and null passes through.
   */
  private String lastKey(String key) {
    if (key == null) return null;

    int lastIndex = key.lastIndexOf(File.separator);
    if (lastIndex == -1) return key;
    return key.substring(lastIndex+1);
  }

  /**
   * Defaults to 1 when there is no pattern, no trailing "#digits", or digits too large for an int;
   * e.g. "Name #12" gives 12, "Name" gives 1.
   */
  private int extractCounterFromKey(String key) {
    int counter=1;

    if (keyRE == null) return 1;

    Matcher keyMatch = keyRE.matcher(lastKey(key));
    if (keyMatch.matches()) {
      try {
        counter = Integer.parseInt(keyMatch.group(1));
      } catch (NumberFormatException nfe) {
      }
      ServerLog.println("IRKM> extract counter ", Integer.toString(counter), 
              " from key ", key);
    }

    return counter;
  }

  /**
   * Inverse of extractCounterFromKey: counter 1 returns the base unchanged, any other counter
   * appends " #N", e.g. counter 3 gives base + " #3"; a null base becomes the full current
   * Uninstall path.
   */
  private String adjustKey(String baseKey, int counter) {
    if (baseKey == null) {
      baseKey = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion"+
                "\\Uninstall\\SoftwareAG10.7";
    }

    if (counter == 1) return baseKey;

    StringBuilder sb = new StringBuilder();
    sb.append(baseKey);

    sb.append(" #");
    sb.append(Integer.toString(counter));

    return sb.toString();
  }

  /**
   * Gathers the counters of cached entries whose names start with the current base name or the
   * last segment of any previous display base, then returns the smallest positive integer not
   * among them.
   */
  private int findFreeCounter() throws RegistryHelperException {
    if (regKeys == null) scanRegistry();

    Set<Integer> usedSet = new HashSet<Integer>();

    Iterator<InstallRegKey> iter = regKeys.iterator();
    while (iter.hasNext()) {
      InstallRegKey irk = iter.next();

      boolean match = false;
      // Prefix tests also catch numbered names, since "Base #4" starts with "Base".
      if (!irk.regKey.startsWith("SoftwareAG10.7")) {
       for (int i=0; i<InstallerServerGlobals.REGISTRY_BASE_PREVIOUS_DISPLAY.length; i++) {
        String baseKey = lastKey(InstallerServerGlobals.REGISTRY_BASE_PREVIOUS_DISPLAY[i]);
        if (irk.regKey.startsWith(baseKey)) { match = true; break; }
       }
      }
      else {
        match = true;
      }

      if (match) {
        ServerLog.println("IRKM> display counter match on ", irk.regKey);
        // Entries from both locations and both views add their counters to one set, so shared
        // counters collapse; e.g. used {1, 2, 4} makes the next free counter 3.
        usedSet.add(new Integer(irk.counter));
      }
    }

    // The loop ends because the set is finite, so some value above its size is always free.
    int freeCounter=1;
    while (usedSet.contains(new Integer(freeCounter))) {
      freeCounter++;
    }
    ServerLog.println("IRKM> next free counter: ", Integer.toString(freeCounter));

    return freeCounter;
  }

  /**
   * Picks the Uninstall or Installations base, optionally in Wow6432Node form, and appends each
   * accepted subkey; regKeys must already be non-null.
   */
  private void scanRegistry(boolean scan32Bit, boolean scanUninstall)
   throws RegistryHelperException {

    String keyBase = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    if (!scanUninstall) 
      keyBase = "SOFTWARE\\Software AG\\Installer\\Installations";

    if (scan32Bit) {
      keyBase = wow6432(keyBase);
    }

    // A missing base key or a null listing adds nothing, which leaves the cache valid but short.
    if (!registryHelper.existsKey(root, keyBase)) return;
    String[] uninstallKeys = registryHelper.listKeyNames(root, keyBase);
    if (uninstallKeys == null) return;

    String subKey;
    InstallRegKey regKey;
    for (int i=0; i<uninstallKeys.length; i++) {
      subKey = uninstallKeys[i];

      regKey = scanKey(scan32Bit, scanUninstall, keyBase, subKey);
      if (regKey != null) {
        ServerLog.println("IRKM> insert new InstallRegKey ", regKey.toString());
        regKeys.add(regKey);
      }
    }
  }

  /**
   * Builds the entry for one subkey, or returns null if the name matches no known base or
   * InstallLocation cannot be read.
   */
  private InstallRegKey scanKey(boolean scan32Bit, boolean uninstallKey,
                        String parentKey, String myKey)
   throws RegistryHelperException {
    StringBuilder sb = new StringBuilder();
    sb.append(parentKey);
    sb.append(File.separator);
    sb.append(myKey);
    String fullKey = sb.toString();

    boolean properKey = false;
    String currentBase = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion"+
                        "\\Uninstall\\SoftwareAG10.7";
    String[] prevBases = InstallerServerGlobals.REGISTRY_BASE_PREVIOUS;

    // A name passes if it starts with the current base's last segment or with the last segment of
    // any previous base.
    if (!myKey.startsWith(lastKey(currentBase))) {
      for (int i=0; i<prevBases.length; i++) {
        if (myKey.startsWith(lastKey(prevBases[i]))) {
          properKey = true;
          break;
        }
      }
    }
    else properKey = true;

    if (!properKey) return null;

    String installLocation = null;
    try {
      installLocation = registryHelper.getStringValue(-2147483646,
                                       fullKey, "InstallLocation");
    } catch (RegistryHelperException rhe) {
      // It's okay if the key isn't there
    }
    if (installLocation == null) {
      ServerLog.println("IRKM> no InstallLocation value, ignore");
      return null;
    }

    // installExists records whether the directory existed at scan time; it is not rechecked later.
    File installFile = new File(installLocation);

    InstallRegKey irk = new InstallRegKey();
    // The counter comes from the subkey name alone, so an Uninstall key and an Installations key
    // with the same name get the same counter.
    int counter = extractCounterFromKey(myKey);

    irk.fullRegKey = fullKey;
    irk.regKey = myKey;
    irk.counter = counter;
    irk.isWOW6432 = scan32Bit;
    irk.isUninstallKey = uninstallKey;
    irk.installLocation = installLocation;
    irk.installFile = installFile;
    irk.installExists = installFile.exists();

    return irk;
  }

  /**
   * Check all Windows registry keys and clean any entries referencing
   * this installation.
   * @return list of removed entries
   * @throws RegistryHelperException passthrough
   */
  public List<InstallRegKey> removeRegistryEntry() 
   throws RegistryHelperException {
    // Deletes every key whose InstallLocation equals this install dir, then merges in what
    // cleanRegistry deleted, using contains (equals) to skip entries already listed.
    if (regKeys == null) scanRegistry();

    List<InstallRegKey> matchList =
      matchInstallLocation(new File(getInstallDir()));

    Iterator<InstallRegKey> iter = matchList.iterator();
    InstallRegKey irk;
    while (iter.hasNext()) {
      irk = iter.next();
      ServerLog.println("IRKM> remove key entry ", irk.toString());
      registryHelper.deleteKey(root, irk.fullRegKey);
    }

    // regKeys is not rescanned before this call, so cleanRegistry still sees the entries just
    // deleted; an Installations entry whose Uninstall twin was deleted above is then found
    // orphaned.
    List<InstallRegKey> cleanList = cleanRegistry();
    Iterator<InstallRegKey> cleanIter = cleanList.iterator();
    while (cleanIter.hasNext()) {
      irk = cleanIter.next();
      if (matchList.contains(irk)) continue;

      matchList.add(irk);
    }

    return matchList;
  }

  /**
   * Strips trailing separators only while the path is longer than three characters, so "D:\inst\"
   * becomes "D:\inst" but a drive root like "C:\" keeps its backslash.
   */
  private String getInstallDir() {
    String installDir = installerAccess.getInstallDir();
    while (installDir.endsWith(File.separator) &&
           installDir.length() > 3) {
      installDir = installDir.substring(0, installDir.length()-1);
    }
    return installDir;
  }

  /**
   * Add a check-in to the Windows registry for this installation.
   * @throws RegistryHelperException passthrough
   */
  public void addRegistryEntry() throws RegistryHelperException {
    //
    // rules:
    // - remove any existing entries from this install
    // - create a new entry with the next free #X counter
    // - add a new entry to Software AG\Installer\Installations

    List<InstallRegKey> regList = removeRegistryEntry();
    // Dropping the removed entries from the cache keeps their counters out of findFreeCounter, so
    // a reinstall into the same directory can reuse its old number.
    Iterator<InstallRegKey> iter = regList.iterator();
    InstallRegKey irk;
    while (iter.hasNext()) {
      irk = iter.next();
      ServerLog.println("IRKM> remove IRK entry ", irk.toString());
      regKeys.remove(irk);
    }

    // Gives the bare base name when counter 1 is free, otherwise the base name plus " #N".
    String key = adjustKey("SoftwareAG10.7",
                findFreeCounter());
    addRegistryEntry(key);

    // equalizeRegistry works from the cache, so it must be rescanned to include the keys just
    // written; the final rescan picks up the copies equalizing made.
    scanRegistry();
    equalizeRegistry();
    // and re-read again after equalizing
    scanRegistry();
  }

  /**
   * Writes the non-Wow6432Node Uninstall key, the non-Wow6432Node Installations key and, when
   * wow6432 is set, a Wow6432Node Installations key; no Wow6432Node Uninstall key is written here.
   */
  private void addRegistryEntry(String myKey)
   throws RegistryHelperException {
    ServerLog.println("IRKM> addRegistryEntry for Uninstall key for ", myKey);
    addRegistryEntry(myKey, /*isWow6432*/ false, /*isUninst*/ true);
    ServerLog.println("IRKM> addRegistryEntry for Installations key for ", myKey);
    addRegistryEntry(myKey, /*isWow6432*/ false, /*isUninst*/ false);
    if (wow6432) {
      ServerLog.println("IRKM> addRegistryEntry for WOW6432 Installations key for ", myKey);
      addRegistryEntry(myKey, /*isWow6432*/ true, /*isUninst*/ false);
    }
  }

  private void addRegistryEntry(String myKey, boolean isWOW6432, 
                                boolean isUninstall)
   throws RegistryHelperException {
    // Only the Installations location gets its parent keys created, in Wow6432Node form when
    // requested.
    if (!isUninstall) {
      // make sure the parent keys are in place
      String[] keys = {
        "SOFTWARE\\Software AG",
        "SOFTWARE\\Software AG\\Installer\\Installations"
      };

      for (int i=0; i<keys.length; i++) {
        String key = keys[i];
        if (isWOW6432) {
          key = wow6432(key);
        }
        if (!registryHelper.existsKey(root, key)) {
          registryHelper.createKey(root, key);
        }
      }
    }

    StringBuilder sb = new StringBuilder();
    
    if (isUninstall) {
      sb.append("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
    }
    else {
      sb.append("SOFTWARE\\Software AG\\Installer\\Installations");
    }

    sb.append(File.separator);
    sb.append(myKey);

    // The Wow6432Node mapping is applied to the full path; the log line below prints the unmapped
    // path.
    String adjustKey = sb.toString();
    if (isWOW6432) {
      adjustKey = wow6432(adjustKey);
    }

    ServerLog.println("IRKM> writing values to key ", sb.toString());

    // A counter of 1 selects the single-install display name; any other counter selects the
    // numbered form, which also shows the counter.
    int myCounter = extractCounterFromKey(myKey);
    ServerLog.println("IRKM> my installation counter is ", Integer.toString(myCounter));

    String installDir = getInstallDir();

    // DisplayName
    String displayName = msg("ConfigUninstallActionPanel.uninstDisplayName",
                             installDir);
    if (myCounter != 1) {
      displayName = DistManUtils.msg(installerAccess.getResourceBundle(),
                      "ConfigUninstallActionPanel.uninstMultDisplayName",
                      Integer.toString(myCounter),
                      installDir);
    }
    ServerLog.println("IRKM> my display name is ", displayName);

    // key
    ServerLog.println("IRKM> createKey ", adjustKey);
    registryHelper.createKey(root, adjustKey);

    // DisplayName
    registryHelper.setStringValue(root, adjustKey, "DisplayName",
                                  displayName);

    // InstallLocation
    ServerLog.println("IRKM> setStringValue InstallLocation=", installDir);
    registryHelper.setStringValue(root, adjustKey, 
            "InstallLocation", installDir);

    // Start Menu Folder
    registryHelper.setStringValue(root, adjustKey, "StartMenuFolder",
            installerAccess.getStartMenuFolder());

    // DisplayIcon
    registryHelper.setStringValue(root, adjustKey, "DisplayIcon",
            installDir+File.separator+"install"+File.separator+
            "etc"+File.separator+"installer-icon-programs-48.ico");

    // misc
    registryHelper.setStringValue(root, adjustKey, "Publisher",
            msg("InstallDirWizardPanel.defaultStartMenuFolder"));
    registryHelper.setStringValue(root, adjustKey, "URLInfoAbout",
            msg("ConfigUninstallProgressPanel.URLInfoAbout"));
    registryHelper.setStringValue(root, adjustKey, "DisplayVersion",
            msg("ConfigUninstallProgressPanel.DisplayVersion"));
    registryHelper.setStringValue(root, adjustKey, "HelpLink",
            msg("ConfigUninstallProgressPanel.HelpLink"));

    // Stays 0 when the install variable is unreadable or not a number; a null value also lands in
    // the NumberFormatException branch, since Long.parseLong rejects null.
    long envSize = 0;
    try {
      String szStr = (String) installerAccess.getInstallVar(
            "com.wm.distman.custominstall.sizeOfEnvironment"
          );
      envSize = Long.parseLong(szStr);
    } catch (IllegalAccessException iae) {
      DebugLog.debug(12,
             "IRKM> unable to retrieve c.w.d.c.sizeOfEnvironment " +
             iae.getMessage());
    } catch (NumberFormatException nfe) {
      DebugLog.debug(12,
             "IRKM> unable to parse c.w.d.c.sizeOfEnvironment " +
             nfe.getMessage());
    }

    // Shifting right by 10 turns bytes into KiB, e.g. 5,242,880 bytes gives 5120; the cast to int
    // truncates values beyond the int range.
    registryHelper.setIntegerValue(root, adjustKey, "EstimatedSize", 
                                   (int) (envSize >> 10));

    // Builds the uninstall command line: the quoted JVM binary, a quoted classpath to the jar
    // under the install dir, the uninstall main class and a quoted -installDir.
    StringBuffer commandBuilder = new StringBuffer();
    String jvmBin = installerAccess.getInstallJVMBin(null,
              false);
    commandBuilder.append("\"").append(jvmBin).append("\"");
    commandBuilder.append(" -classpath \"").append(installDir);
    commandBuilder.append(File.separator).append("install").append(File.separator);
    commandBuilder.append("jars").append(File.separator).append("DistMan.jar\" ");
    commandBuilder.append("com.wm.distman.install.DistManUninstallMain ");
    commandBuilder.append("-installDir \"")
        .append(installDir);
    // Only a drive root such as "C:\" has length 3 here; doubling its backslash stops Windows
    // argument parsing from reading the closing quote as escaped.
    if (installDir.length() == 3) {
      // a drive root keeps its trailing backslash
      commandBuilder.append("\\");
    }
    commandBuilder.append("\"");
    // -32BitInstall is added only when the feature is enabled and the installer reports a 32-bit
    // install.
    if (installerAccess.isFeatureEnabled("is32BitInstall") &&
        installerAccess.is32BitInstall()) {
      commandBuilder.append(" -32BitInstall");
    }
    if (installerAccess.isFeatureEnabled("nativestart")) {
      commandBuilder.append(" -nativestart");
    }
    String uninstallCommand = commandBuilder.toString();
    registryHelper.setStringValue(root, adjustKey, "UninstallString",
                                  uninstallCommand);
  }

  /**
   * Mirrors cached entries: Wow6432Node Installations keys are copied to their non-Wow6432Node
   * path only if it is absent, while every Uninstall key is copied over its Installations
   * counterpart. Non-Wow6432Node Uninstall keys also go to the Wow6432Node Installations path when
   * enabled. Copies are not added to regKeys.
   */
  private void equalizeRegistry() throws RegistryHelperException {
    if (regKeys == null) scanRegistry();

    Iterator<InstallRegKey> i = regKeys.iterator();
    InstallRegKey irk;
    while (i.hasNext()) {
      irk = i.next();
      ServerLog.println("IRKM> equalizeRegistry: examine key ", irk.toString());

      if (!irk.isUninstallKey) {
        if (wow6432 && irk.isWOW6432) {
          // copy to non-WOW
          String key = unwow6432(irk.fullRegKey);
          if (!registryHelper.existsKey(root, key)) {
            copyRegistry(irk.fullRegKey, key);
          }
        }
      }
      else {
        // Uninstall key; copy to an Installations key
        String installationsKey = convertToInstallationsKey(irk.fullRegKey);
        copyRegistry(irk.fullRegKey, installationsKey);

        if ((wow6432 && !irk.isWOW6432)) {
          // also copy to a wow6432Node Installations
          String wow6432InstallationsKey =
            wow6432(convertToInstallationsKey(irk.fullRegKey));
          copyRegistry(irk.fullRegKey, wow6432InstallationsKey);

        }
      }
    }
  }

  /**
   * A missing source leaves everything untouched; an existing target is deleted and recreated so
   * no stale values remain, and only values are copied, not subkeys.
   */
  private void copyRegistry(String fromKey, String toKey)
   throws RegistryHelperException {
    ServerLog.println("IRKM> copyRegistry, from: ", fromKey, " to: ", toKey);

    if (!registryHelper.existsKey(root, fromKey)) {
      ServerLog.println("IRKM> copyRegistry, ", fromKey, " doesn't exist, abort");
      return;
    }

    if (registryHelper.existsKey(root, toKey)) {
      ServerLog.println("IRKM> copyRegistry, target ", toKey, " exists, remove");
      registryHelper.deleteKey(root, toKey);
    }
    registryHelper.createKey(root, toKey);

    // With a null value list the target stays as an empty key.
    String[] values = registryHelper.listValueNames(root, fromKey);
    if (values == null) {
      ServerLog.println("IRKM> copyRegistry: no values");
      return;
    }

    String valueName, stringValue, expandStringValue;
    int valueType, intValue;
    for (int i=0; i<values.length; i++) {
      valueName = values[i];
      valueType = registryHelper.getValueType(root, fromKey, valueName);
      switch (valueType) {
        case 1: // string
          stringValue = registryHelper.getStringValue(root, fromKey, valueName);
          registryHelper.setStringValue(root, toKey, valueName, stringValue);
        break;
        case 2: // expandable string
          expandStringValue = registryHelper.getExpandStringValue(root, fromKey,
                                                                valueName);
          registryHelper.setExpandStringValue(root, toKey, valueName,
                                            expandStringValue);
        break;
        case 4: // integer
          intValue = registryHelper.getIntegerValue(root, fromKey, valueName);
          registryHelper.setIntegerValue(root, toKey, valueName, intValue);
        break;
        // Value types other than string, expandable string and integer are skipped, so the target
        // may hold fewer values than the source.
        default:
        ServerLog.println("IRKM> copyRegistry: ignore value ", valueName);
      }
    }
  }

  private String convertToInstallationsKey(String uninstallKey) {
    return convertToKey(true, uninstallKey);
  }

  private String convertToUninstallKey(String installationsKey) {
    return convertToKey(false, installationsKey);
  }

  /**
   * For an Uninstall path, keeps all but the last five segments and then appends the Installations
   * path and the final segment. E.g. "SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\Name" (6
   * segments) keeps "SOFTWARE". A Wow6432Node path of 7 segments keeps "SOFTWARE\Wow6432Node", so
   * the view is preserved.
   */
  private String convertToKey(boolean uninstallKey, String key) {
    String[] keyParts = key.split("\\\\");
    StringBuilder sb = new StringBuilder();
    int limit = keyParts.length - 5; // Uninstall key
    if (!uninstallKey) {
      limit = keyParts.length - 3;  // Install key
    }
    for (int i = 0; i < limit; i++) {
      if (i != 0) sb.append(File.separator);
      sb.append(keyParts[i]);
    }

    sb.append(File.separator);
    if (uninstallKey) {
      // coming from an Uninstall key, convert to Installations
      sb.append("Software AG\\Installer\\Installations");
    }
    else {
      // from Installations to Uninstall
      sb.append("Microsoft\\Windows\\CurrentVersion\\Uninstall");
    }
    sb.append(File.separator);
    sb.append(keyParts[keyParts.length-1]);

    ServerLog.println("IRKM> convert key ", key, " to: ", sb.toString());
    return sb.toString();
  }

  /**
   * Deletes each cached Installations entry whose subkey name has no Uninstall key in either view,
   * and returns the deleted entries. It relies on regKeys already being filled, as
   * removeRegistryEntry ensures.
   */
  private List<InstallRegKey> cleanRegistry() throws RegistryHelperException {
    List<InstallRegKey> deleteList = new ArrayList<InstallRegKey>();

    if (isWindows64 && !wow6432) {
      // nothing is cleaned on 64-bit Windows without WOW6432 node keys
      return deleteList;
    }

    InstallRegKey irk;
    Iterator<InstallRegKey> iter = regKeys.iterator();
    while (iter.hasNext()) {
      irk = iter.next();
      if (irk.isUninstallKey) continue;

      boolean exists = false;
      if (registryHelper.existsKey(root, concatKey(
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            irk.regKey))) {
        exists = true;
      }
      // A match in either view is enough to keep the entry.
      if (wow6432) {
        if (registryHelper.existsKey(
            root, wow6432(concatKey("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
             irk.regKey))
           )) exists = true;
      }

      if (!exists) {
        ServerLog.println("IRKM> cleanRegistry: key ", irk.regKey, " no longer exists in add/remove so",
                " cleanup Installations as well");
        deleteList.add(irk);
      }
    }

    Iterator<InstallRegKey> deleteIter = deleteList.iterator();
    while (deleteIter.hasNext()) {
      irk = deleteIter.next();
      registryHelper.deleteKey(root, irk.fullRegKey);
    }

    return deleteList;
  }

  /**
   * Joins the parts with File.separator, e.g. ("A", "B") gives "A\B" on Windows; no arguments give
   * an empty string.
   */
  String concatKey(String... keys) {
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<keys.length; i++) {
      if (i>0) sb.append(File.separator);
      sb.append(keys[i]);
    }
    return sb.toString();
  }
}
