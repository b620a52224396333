/*
 * Steps through a table of BM entries during an upgrade, one directory per call, and logs each
 * file named in the matching contents file. exploreUpgradedBM works in passes. The first call,
 * made while the counter is zero, records the table's keys and returns how many comma-separated
 * directories they hold. Each later call hands the next key/directory pair to processUpgradedBM
 * and returns how many are left. processUpgradedBM finds the contents file through a multi-root
 * number that localMultiRootNo reads from the product data of GenericServerSide.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpgradeHelper extends GenericServerSide {
  
  private int exploreUpgradedBMCount;
  private int remainingBMCount = 0;
  /**
   * Also acts as the mode switch of exploreUpgradedBM: zero means the next call starts a new pass,
   * and nonzero means pairs are still pending.
   */
  private int upgradedBMCount = 0;
  private int sbsCount = 0;
  private int upgradeCount;
  
  /**
   * Key order is recorded on the first call so that later calls visit keys in a fixed order, while
   * values are read from the table again on each call.
   */
  private List<String> exploreUpgradedBMList;
  
  private List<UpgradeHelperNode> upgradeNodeList;
  private Map<String, String> upgradeTopNodeHash;
  
  private MultiRootHelper mrh;
  private MultiRootUtils mru;
  
  /**
   * Together with exploreUpgradeListIndex, where -1 means no directory of the current key has been
   * taken yet, this names the next key/directory pair.
   */
  private int exploreUpgradeKeyIndex;
  private int exploreUpgradeListIndex;
  
  public UpgradeHelper(IInstallerAccess installerAccess, MultiRootHelper mrh, MultiRootUtils mru) {
    super(installerAccess);
    this.mru = mru;
    this.mrh = mrh;
    this.exploreUpgradedBMCount = 0;
    this.remainingBMCount = 0;
    this.sbsCount = 0;
    
    this.upgradeNodeList = new ArrayList<UpgradeHelperNode>();
    this.upgradeTopNodeHash = new HashMap<String, String>();
  }
  
  /**
   * Callers loop until it returns 0 and pass the same table each time. Example: {A="d1,d2",
   * B="d3"} first returns 3, then A/d1 returns 2, A/d2 returns 1 and moves on to B, and B/d3
   * returns 0. An empty table returns 0 at once.
   */
  public int exploreUpgradedBM(Hashtable removeBMHash)
      throws IOException
  {

    if (this.upgradedBMCount == 0) {
      this.exploreUpgradedBMList = new ArrayList<String>();
      Iterator i = removeBMHash.keySet().iterator();
      while (i.hasNext()) {
        String key = (String) i.next();
        String val = (String) removeBMHash.get(key);
        this.exploreUpgradedBMList.add(key);
        // A value with no comma counts as one directory.
        this.upgradedBMCount += val.split(",").length;
      }
      ServerLog.println("UH> exploreUpgradedBM: count is ", Integer.toString(this.upgradedBMCount));
      this.exploreUpgradeListIndex = -1;
      this.exploreUpgradeKeyIndex = 0;
      return this.upgradedBMCount;
    }
    
    String key = this.exploreUpgradedBMList.get(this.exploreUpgradeKeyIndex);
    String val = (String) removeBMHash.get(key);
    String [] dirs = val.split(",");
    if (this.exploreUpgradeListIndex == -1)
      this.exploreUpgradeListIndex = 0;
    String dir = dirs[this.exploreUpgradeListIndex];
    processUpgradedBM(key, dir);
    this.exploreUpgradeListIndex ++;
    if (this.exploreUpgradeListIndex >= dirs.length) {
      this.exploreUpgradeListIndex = -1;
      this.exploreUpgradeKeyIndex ++;
    }
    this.upgradedBMCount --;
    
    return this.upgradedBMCount;
  }
  
  /**
   * Returns early with a log line when the contents file is missing, when extractBMFiles returns
   * null, or when the second slot of the file list is null.
   */
  private void processUpgradedBM(String bm, String iDir) {
    ServerLog.println("UH> processUpgaredBM: ", bm, " rel dir ", iDir);
    String multiRootNo = localMultiRootNo(iDir);
    File contentsFile = mru.contentsFile(bm, multiRootNo);
    if (! contentsFile.exists()) {
      ServerLog.println("UH> missing contents file ", contentsFile.getAbsolutePath());
      return;
    }
    String [][] contents = mru.extractBMFiles(contentsFile);
    if (contents == null) {
      ServerLog.println("UH> corrupted contents file ", contentsFile.getAbsolutePath());
      return;
    }
    String [] bmFiles = contents[1];
    if (bmFiles[1] == null) {
      ServerLog.println("UH> empty contents file ", contentsFile.getAbsolutePath());
      return;
    }
    
    // Both buffers are cleared and reused for each file entry.
    StringBuilder namePath = new StringBuilder();
    StringBuilder filePath = new StringBuilder();
    for (int i=0; i<bmFiles.length; i++) {
      if (namePath.length() > 0)
        namePath.delete(0, namePath.length());
      if (filePath.length() > 0)
        filePath.delete(0, filePath.length());
      if (iDir != null && ! iDir.equals(installerAccess.getInstallDir())) {
        namePath.append(iDir).append("/");
      }
      boolean isDir = false;
      if (namePath.toString().endsWith("/")) {
        namePath.deleteCharAt(namePath.length() - 1);
        isDir = true;
      }
      // Backslashes in entries become forward slashes before the name is split on '/'.
      namePath.append(bmFiles[i].replace('\\', '/'));
      filePath.append(namePath.toString().replace('/', File.separatorChar));
      filePath.append(installerAccess.getInstallDir());
      filePath.append(File.separator);
      if (! "/".equals(File.separator))
        filePath.append(namePath.toString().replace('/', File.separatorChar));
      else
        filePath.append(namePath.toString());
      isDir = false;
      File theFile = new File(filePath.toString());
      // isDir is taken from disk, so a path that does not exist counts as a file.
      if (theFile.exists()) {
        isDir = theFile.isDirectory();
      }
      ServerLog.println("UH> process ", namePath.toString());
      String [] nameArray = namePath.toString().split("/");
      String s = nameArray[nameArray.length - 1];
    }
    
  }
  
  /**
   * Returns installDirMultiRootNo of the first local product whose install directory equals iDir
   * exactly. A null or empty iDir, no local products, or no match all give null.
   */
  private String localMultiRootNo(String iDir) {
    if (iDir == null || "".equals(iDir))
      return null;
    if (this.localProducts == null)
      return null;
    for (int i=0; i<localProducts.length; i++) {
      String localIDir = this.ipp.productInstallDir(localProducts[i], true, false);
      if (iDir.equals(localIDir)) {
        return ipp.getProp(localProducts[i], "installDirMultiRootNo");
      }
    }
    ServerLog.println("UH> couldn't find installDirMultiRootNo for ", "relative iDir ",
        iDir);
    return null;
  }
  
  public int exploreRemainingBM() {
    return 0;
  }
  
  public int renameCopyBM() {
    return 0;
  }
  
}
/* file UpgradeHelper.java ends here */
