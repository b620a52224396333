package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class UpdateManagerManager extends GenericServerSide {
  
  private String localUMProduct = null;
  private String remoteUMProduct = null;
  
  public static final int NO_UPDATEMANAGER = 0;
  public static final int LOCAL_UPDATEMANAGER = 1;
  public static final int REMOTE_UPDATEMANAGER = 2;
  public static final int BOTH_UPDATEMANAGER = 3;
  
  public UpdateManagerManager(IInstallerAccess installerAccess) {
    super(installerAccess);
  
    // check for updatemanager
    if (localProducts != null) {
      for (int i=0; i<localProducts.length; i++) {
        if (ipp.productIsOfType(localProducts[i], "UpdateManagerType")) {
          ServerLog.println("UMM> found local update manager: " + localProducts[i]);
          localUMProduct = localProducts[i];
          break;
        }
      }
    }
    if (remoteProducts != null) {
      for (int i=0; i<remoteProducts.length; i++) {
        if (ipp.productIsOfType(remoteProducts[i], "UpdateManagerType")
            && ipp.productIsEnabled(remoteProducts[i]) )
        {
          ServerLog.println("UMM> found remote update manager: " + remoteProducts[i]);
          remoteUMProduct = remoteProducts[i];
        }
      }
    }
  }
  
  /**
   * Gets the UpdateManager Status.
   * 
   * @return NO_UPDATEMANAGER if no manager found
   *         LOCAL_UPDATEMANAGER if local manager found
   *         REMOTE_UPDATEMANAGER if remote manager found
   *         BOTH_UPDATEMANAGER if remote manager and local manager found
   */
  public int getUpdateManagerStatus() {
    if (localUMProduct == null && remoteUMProduct == null) {
      return NO_UPDATEMANAGER;
    } else if (localUMProduct != null && remoteUMProduct != null) {
      return BOTH_UPDATEMANAGER;
    } else if (localUMProduct != null) {
      return LOCAL_UPDATEMANAGER;
    } else { // remote
      return REMOTE_UPDATEMANAGER;
    }
  }

  /**
   * Gets the UpdateManager Product.
   * 
   * @return null if no manager found
   *         remote manager if remote manager found
   *         local manager if only local manager found
   */
  public String getUpdateManagerProduct() {
    if (remoteUMProduct != null) {
      return remoteUMProduct;
    } else {
      return localUMProduct;
    }
  }
  
  
  /**
   * Gets the UpdateManager Launch Command from the manager product.
   * 
   * @return null if no manager found
   *         launch command otherwise
   */
  public String getUpdateManagerCommand() {
    // get UM command either from the remote manager or local manager
    String product = getUpdateManagerProduct();
    if (product == null) {
      return null;
    } else {
      return ipp.getProp(product, "updateManagerLaunchCommand");
    }
  }
  
  
  /**
   * launchUpdateManagerCommand will launch the update manager. It finds the product name 
   * for the update manager and looks for a "updateManagerLaunchCommand" to determine
   * what command to run. 
   *
   */
  public void launchUpdateManagerCommand() {

    String [] commands = null;
    String command = getUpdateManagerCommand();
    
    if (command == null) {
      ServerLog.println("UMM> command is null, do not launch anything");
      return;
    }
    
    // On Unix the command is passed to a shell,
    // on Windows it is started through CMD.EXE START.
    
    if ( ! ServerSideUtils.isAnyWindows() ) {
      //-c command arg  pass command to csh, process aliases, etc
      //-f  fast csh startup
      //-i  prompt user on interactive shells
      //-s  read commands from stdin
      String[] shells = { "/bin/csh", "/usr/bin/csh", "/bin/bash", "/usr/bin/bash",
          "/bin/ksh", "/usr/bin/ksh" };
      String shell = null;
      for (int i=0; i< shells.length; i++) {
        File shellFile = new File(shells[i]);
        if (shellFile.exists()) {
          shell = shells[i];
          ServerLog.println("UMM> use shell: " + shell);
          break;
        }
      }
      commands = new String[] { shell, "-cfis", command };
    } else {
      StringBuffer sb = new StringBuffer();
      sb.append("\"updatemanager");
      // give the window a random title
      Random r = new Random();
      sb.append(Integer.toString(r.nextInt(1000000)));
      sb.append("\"");
      commands = new String[] { "CMD.EXE", "/C", "START", sb.toString(), "/B", command};
    }
    
    DebugLog.print("UMM> Launch ");
    for (int i=0; i<commands.length; i++) {
      DebugLog.print(commands[i] + " ");
    }
    DebugLog.println("");
    if ( ! ServerSideUtils.isAnyWindows() || installerAccess.isConsoleInstall()) {
      DebugLog.print("UMM> Launch ");
      for (int i=0; i<commands.length; i++) {
        DebugLog.print(commands[i] + " ");
      }
      DebugLog.println("");
      Process commandRunner = null;
      try {
        commandRunner = Runtime.getRuntime().exec(commands);
        ConsoleProcessTracker cpt = new ConsoleProcessTracker(installerAccess, commandRunner);
        cpt.trackConsoleProcess();
      } catch (IOException ioe) {
        DebugLog.println("UMM> IOException when running command: " + ioe);
      }
    } else {
      try {
        Runtime.getRuntime().exec(commands);
      } catch (IOException e) {
        DebugLog.println(1, "UMM> IOException when running command: " + e);
      }
    }
  }
  
}
