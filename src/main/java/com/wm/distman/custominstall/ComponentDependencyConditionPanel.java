/*
 * Checks, before an install or uninstall goes on, that the selected products have their
 * dependencies and that the environment allows the install. installExecute loads the product props
 * and the local and remote product lists into fields, then runs the dependency pass. That pass
 * applies the builder's toggle vector with enabled set to true, then its missing vector with
 * enabled set to false. Both passes resolve alternate dependencies, keep a product vector and a
 * message vector in step, and then toggle silently under an auto switch or ask the user. Unless
 * the install is a silent image-writer install, the root, prohibited class path jar and required
 * product checks follow, and the first failure stops the sequence.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.Cleanup;
import com.wm.distman.install.Console;
import com.wm.distman.install.DMButton;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerConditionPanel;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.StringListDialog;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Uninstall shares the install sequence, and each step branches on installerAccess.isInstaller()
 * where the two differ.
 */
public class ComponentDependencyConditionPanel  extends GenericInstallerConditionPanel {

  /* Class global reference to the installer product props object. */
  protected InstallerProductProps ipp = null;

  /* An error vector instance variable. */
  protected Vector dependencyErrors = null;

  /* All local products. */
  protected String[] localProducts = null;

  /* All remote products. */
  protected String[] remoteProducts = null;

  protected DMButton yesButton;
  protected DMButton noButton;
  protected JDialog dialog;
  protected JPanel dialogPanel;
  protected boolean yesPressed = false;

  /** Method to allow on command line installers to execute the static
    * dependency checks. */

  public boolean isConsoleEnabled()
  {
    return true;
  }

  public boolean isSilentEnabled()
  {
    return true;
  }

  public boolean isInstallPanelEnabled() {
    // Only the exact value "true" counts; with it the panel stays on even for silent image-writer
    // installs, which otherwise skip it.
    String autoDepend = installerAccess.getCommandLineSwitch("scriptAutoDependencies");
    if(autoDepend != null && "true".equals(autoDepend)) {
      return true;
    }
    if (ServerSideUtils.isSilentInstall() && installerAccess.isImageWriterInstall()) {
      return false;
    } 
    
    return true;
  }
  /** Method to do the actual work of checking static product dependencies. */

  public boolean installExecute() {
    /* Get the installer product props object. */
    ipp = installerAccess.getInstallerProductProps();

    /*
     * Loop through local and remote products - correcting for (and reporting)
     * incompatible component combinations.
     */
    localProducts = ipp.getLocalProducts();
    // Both lists stay in fields because checkRequiresRoot and checkJavaPathJars read them later,
    // after the dependency pass.
    remoteProducts = ipp.getRemoteProducts();

    // Dependencies go first because they can toggle products, and the remote root check looks only
    // at products that are enabled at that point.
    if (!checkDependencies ()) {
      return false;
    } else if (ServerSideUtils.isSilentInstall() && installerAccess.isImageWriterInstall()) {
       // Silent image-writer installs stop after the dependency pass, so they skip the root, class
       // path and required product checks.
       return true;
    } else {
    
      // make sure that root is running us.
      ServerLog.println("CDCP> checkRequiresRoot");
      if (!checkRequiresRoot ())
        return false;

      ServerLog.println("CDCP> checkJavaPathJars ()");
      if (!checkJavaPathJars()) {
        return false;
      }

      // Make sure that all of the actual product requirements are installed.
      ServerLog.println("CDCP> checkRequiredProducts ()");
      
      // Required products are checked only when installing, not when uninstalling.
      if (installerAccess.isInstaller()) {
        if (!ServerSideUtils.checkRequiredProducts(installerAccess)) {
          return false;
        }
      } 
    }
    return true;
  }

  public  boolean uninstallExecute() {
    return installExecute();
  }

  /**
   * @param checkError Selects the message set shown to the user and the
   *          enabled value applied to the toggled components.
   */
  protected boolean checkDependencies(ComponentDependencyBuilder cDB, Vector errorVector, Vector toggleVector, boolean checkError) {

    // Returns true when nothing is reported or the auto switches settle it silently, and false
    // when the user declines or accepts the toggles; either auto switch set to the exact value
    // "true" enables the silent path.
    String autoUpgrade = installerAccess.getCommandLineSwitch("autoUpgrade");
    String autoDepend = installerAccess.getCommandLineSwitch("scriptAutoDependencies");
    boolean autoOption = false;
    if(autoUpgrade != null && "true".equals(autoUpgrade)) {
      autoOption = true;
      ServerLog.println("CDCP> -autoUpgrade used");
    } 
    if(autoDepend != null && "true".equals(autoDepend)) {
      autoOption = true;
      ServerLog.println("CDCP> -scriptAutoDependencies used");
    }
    // The set mirrors toggleVector for membership tests, seeded with the builder's entries so they
    // are not queued twice; addToggleProduct adds to both together.
    Set<String> toggleSet = new HashSet<String>(toggleVector);
    String[] enabledRemoteProducts = ipp.getEnabledRemoteProducts();

    // An installer with no enabled remote products falls into the else branch, which does nothing
    // for installers.
    if (installerAccess.isInstaller() && enabledRemoteProducts != null) {
      //handle alternateRegexp
      for (int i=0; i<enabledRemoteProducts.length; i++) {
        //check if unsatisfied required products have alternates
        String[] alternateDeps = getUnsatisfiedAlternateDependencies(enabledRemoteProducts[i], null);
        // Null means nothing to add: a local product already matches an alternate, an enabled
        // remote alternate exists, or no unsatisfied alternate was found.
        if (alternateDeps != null) {
          // With exactly one alternate there is nothing to choose, so it is queued without asking.
          if (alternateDeps.length == 1) {
            //add alternate to toggle list and errorVector
            addToggleProduct(toggleVector, errorVector, toggleSet, enabledRemoteProducts[i], alternateDeps[0]);
          } else {
            //check if any of the alternates are enabled
            boolean hasFoundContainer = false;
            for (int j=0; j< alternateDeps.length; j++) {
              // An alternate that is already enabled, or already queued, satisfies the
              // requirement.
              if (ipp.productIsEnabled(alternateDeps[j]) || toggleSet.contains(alternateDeps[j])) {
                hasFoundContainer = true;
              }
            }

            //if an alternate is enabled or has already been added to toggle list, no further action necessary
            if (!hasFoundContainer) {
              //let user choose which alternate to use to satisfy dependencies or use command line switch
              //if command line switch, automatically choose first listed alternate
              StringBuilder options = new StringBuilder();
              for (int j=0; j< alternateDeps.length && !toggleSet.contains(alternateDeps[j]); j++) {

                String displayString = ipp.getProductDisplayGroup(alternateDeps[j]);
                String version = ipp.productVersionString(alternateDeps[j], installerAccess.getEncryptionLevel());
                String[] split = version.split("\\.");
                version = split[0] + "." + split[1];
                if (displayString.equals("/")) {
                  displayString = ipp.getProductDisplayName(alternateDeps[j]) + " " + version;
                } else {
                  displayString = displayString.replace("/", " > ");
                  displayString = displayString + " > " + ipp.getProductDisplayName(alternateDeps[j]) + " " + version;
                }

                options.append(displayString).append(",");
              }

              // Nothing was collected, so there is no option to offer.
              if (options.length() == 0) {
                continue;
              }
              
              // Drops the trailing comma left by the loop.
              options.deleteCharAt(options.length() - 1);

              // A single option is queued at once, without a prompt.
              if (options.toString().split(",").length == 1) {
                addToggleProduct(toggleVector, errorVector, toggleSet, enabledRemoteProducts[i], alternateDeps[0]);                
              } else {
                Hashtable<String, Object> propHash = new Hashtable<String, Object>();
                propHash.put("options", options.toString());
                // An index of -1 means no choice. Silent installs with an auto switch take the
                // first alternate. GUI installs use the dialog's answer as a position in
                // alternateDeps, which matches the option order because options were built in that
                // order.
                int index = -1;
                if (autoOption && ServerSideUtils.isSilentInstall()) {
                  index = 0;
                  ServerLog.warning("CDCP> ", ipp.getProductDisplayName(enabledRemoteProducts[i]), " can be installed on multiple runtimes. Automatically chosen: ", ipp.getProductDisplayName(alternateDeps[index]));
                } else if (!ServerSideUtils.isSilentInstall()) {
                  index = InstallerDialog.okCancelQuestion(
                      ipp.getProductDisplayName(enabledRemoteProducts[i]) + " " + ipp.productVersionString(enabledRemoteProducts[i], installerAccess.getEncryptionLevel()) + " can be installed on multiple runtimes. Please choose the runtime you would like to use.",
                      propHash);
                }

                if (index != -1) {
                  addToggleProduct(toggleVector, errorVector, toggleSet, enabledRemoteProducts[i], alternateDeps[index]);
                } else if (ServerSideUtils.isSilentInstall() && !ServerSideUtils.isEditScriptInstall()) {
                  installerAccess.registerError(new InstallerError("Installer", 0, ipp.getProductDisplayName(enabledRemoteProducts[i]) + " " + ipp.productVersionString(enabledRemoteProducts[i], installerAccess.getEncryptionLevel()) + " can be installed on multiple runtimes, but none is selected."));
                  Cleanup.exit(1);
                }
              }
            }
          }
        }
      } 

    } else {
      //handle alternates for uninstall
      //uninstall can only occur for local products
      if (!installerAccess.isInstaller()) {
        // For uninstall the variable holds the enabled local products instead. A local product
        // that is not enabled, but has an alternate dependency in the enabled set, is queued with
        // a message through addToggleProduct.
        enabledRemoteProducts = ipp.getEnabledLocalProducts();
        String[] localProducts2 = ipp.getLocalProducts();
        
        if (enabledRemoteProducts != null) {
          Set<String> enabledLocalProductsSet = new HashSet<String>();          
          enabledLocalProductsSet.addAll(Arrays.asList(enabledRemoteProducts));

          for (int k=0; k<localProducts2.length; k++) {
            String[] alternateDependencies = ipp.getTargetDependProducts(enabledRemoteProducts, localProducts2[k], "alternateRegexp", "alternateVersionRegexp");
            if (alternateDependencies != null) {
              for (int l=0; l<alternateDependencies.length; l++) {
                //if dependent alternate is installed 
                if (enabledLocalProductsSet.contains(alternateDependencies[l])) {
                  //if not checked for uninstall
                  if (!enabledLocalProductsSet.contains(localProducts2[k])) {
                    addToggleProduct(toggleVector, errorVector, toggleSet, localProducts2[k], alternateDependencies[l]);
                  } 
                }
              }
            }
          }
        }
      }
    }
    
    // The vector can hold entries from the builder as well as messages added above.
    if (!errorVector.isEmpty()) {
      //no user interaction needed when using silent install and autoUpgrde
      if (autoOption && ServerSideUtils.isSilentInstall()) {
        // Silent install with an auto switch: log the list, apply the toggles, store the hint and
        // carry on without a prompt.
        Enumeration e = toggleVector.elements();
        while (e.hasMoreElements()) {
          ServerLog.println("CDCP> silent toggle vector element: " , ((String) e.nextElement()) , " >> " , Boolean.toString(checkError));
        }
        toggleComponents(toggleVector, checkError);
        setDependencyHint(toggleVector);
        return true;
      }

      // displayErrors itself exits the process for non-interactive installs.
      int userResponse = displayErrors(errorVector, checkError);
      
      // A silent install that got this far has no auto switch, so it ends here after the messages
      // are shown.
      if (ServerSideUtils.isSilentInstall()) {
        Cleanup.exit(-1);
      }

      Enumeration e = toggleVector.elements();
      while (e.hasMoreElements()) {
        DebugLog.println("CDCP> toggle vector element: " + e.nextElement() + " >> " + checkError);
      }
      
      // Even when the user accepts, false is returned, so the install does not go past this check
      // on this call; the toggled list is stored as the dependency hint.
      if (userResponse == 1) {
        toggleComponents(toggleVector, checkError);
        setDependencyHint(toggleVector);
        return false;
      } else if (ServerSideUtils.isImageWriterBehavior(installerAccess)) {
        // Never return false during an image writer install.
        // Always return true so the user can get to the final screens to at least generate the install image.
        return true;
      } 

      return false;
    }

    return true;
  }

  /**
   * When installing, the required target is queued; when uninstalling, the dependent source is
   * queued. A message is added only when the product is newly queued. Every transitive requirement
   * of the target is then queued in both modes, and its message names the source.
   */
  private void addToggleProduct(Vector toggleVector, Vector errorVector, Set<String> toggleSet, String sourceProduct, String targetProduct) {
    if (!toggleSet.contains(targetProduct) && installerAccess.isInstaller()) {
      toggleSet.add(targetProduct);
      toggleVector.add(targetProduct);
      addErrorProduct(errorVector, sourceProduct, targetProduct);
      
    } else if (!toggleSet.contains(sourceProduct) && !installerAccess.isInstaller()) {      
      toggleSet.add(sourceProduct);
      toggleVector.add(sourceProduct);
      addErrorProduct(errorVector, sourceProduct, targetProduct);

    } 
    
    Set<String> dependProducts = getDependProducts(targetProduct, null);
    Iterator<String> iterator = dependProducts.iterator();
    while(iterator.hasNext()) {
      String dependProduct = iterator.next();
      if (!toggleSet.contains(dependProduct)) {
        toggleSet.add(dependProduct);
        toggleVector.add(dependProduct);
        addErrorProduct(errorVector, sourceProduct, dependProduct);
      }
    }
  }
  
  private void addErrorProduct(Vector errorVector, String sourceProduct, String targetProduct){
    // Only the last segment of the display group is kept. For example, "A/B" gives "B". A group of
    // "/" stays "/", and any one-character group is then left out of the message, giving for
    // instance "B > X requires Y".
    String sourceGroup = ipp.getProductDisplayGroup(sourceProduct);
    int index = sourceGroup.lastIndexOf('/') + 1;
    sourceGroup = sourceGroup.substring((index > 0 && index < sourceGroup.length()) ? index : 0);

    String targetGroup = ipp.getProductDisplayGroup(targetProduct);
    index = targetGroup.lastIndexOf('/') + 1;
    targetGroup = targetGroup.substring((index > 0 && index < targetGroup.length()) ? index : 0);
    errorVector.add(((sourceGroup.length() == 1) ? "" : sourceGroup + " > ") + ipp.getProductDisplayName(sourceProduct) + " requires " + ((targetGroup.length() == 1) ? "" : targetGroup + " > ") + ipp.getProductDisplayName(targetProduct));    
  }
  
  /**
   * Walks down through required products until it finds a product with remote alternates and none
   * of them enabled. The visited set is shared across the recursion so that cycles stop. It
   * returns null when no alternate is found, instead of an empty array.
   */
  private String[] getUnsatisfiedAlternateDependencies(String product, Set<String> visited) {
    String[] deps = null;
    //if an alternate is available among the local products, no alternates needed
    String[] alternateDependProducts = ipp.getTargetDependProducts(ipp.getLocalProducts(), product, "alternateRegexp", "alternateVersionRegexp");
    // An alternate found among the local products counts as already installed, so no alternate is
    // needed.
    if (alternateDependProducts != null) {
      return null;
    }

    //check for unsatisfied alternates
    alternateDependProducts = ipp.getTargetDependProducts(ipp.getRemoteProducts(), product, "alternateRegexp", "alternateVersionRegexp");
    // Remote alternates exist for this product; they are returned unless one of them is already
    // enabled.
    if (alternateDependProducts != null) {

      //if an alternate is satisfied already, return null
      for (int i=0; i<alternateDependProducts.length; i++) {
        if (ipp.productIsEnabled(alternateDependProducts[i])) {
          return null;
        }
      }

      return alternateDependProducts;
    }

    String[] remoteProducts = ipp.getRemoteProducts();
    Set<String> remotePrductsSet = new HashSet<String>();
    for (int i=0; i<remoteProducts.length; i++) {
      remotePrductsSet.add(remoteProducts[i]);
    }
    
    // With no alternates of its own, the product inherits the unsatisfied alternates of its
    // transitive requirements, merged without duplicates in hash order.
    Set<String> dependProducts = getDependProducts(product, null);
    Set<String> alternateDepsSet = new HashSet<String>();
    Iterator<String> iterator = dependProducts.iterator();
    while(iterator.hasNext()) {
      String dependProduct = iterator.next();
      if (visited == null) {
        visited = new HashSet<String>();
      }
      // Marking the product before recursing stops a dependency cycle from coming back to it.
      visited.add(product);
      String[] alternateDependencies = null;
      if (!visited.contains(dependProduct)) {
        alternateDependencies = getUnsatisfiedAlternateDependencies(dependProduct, visited);
      }
      if (alternateDependencies == null) {
        continue;
      }
      for (int i=0; i<alternateDependencies.length; i++) {
        alternateDepsSet.add(alternateDependencies[i]);
      }
    }
    
    String[] alternateDeps = alternateDepsSet.toArray(new String[0]);
    if (alternateDependProducts == null) {
      deps = alternateDeps;
    } else {
      deps = new String[alternateDependProducts.length + alternateDepsSet.size()];
      System.arraycopy(alternateDependProducts, 0, deps, 0, alternateDependProducts.length);
      System.arraycopy(alternateDeps, 0, deps, alternateDependProducts.length, alternateDeps.length);
    }

    return (deps == null || deps.length == 0) ? null : deps;
  }
  
  /**
   * Transitive closure of the product's requirements among the remote products, built in one
   * shared set. A dependency is followed only when add reports it as new, which ends cycles. For
   * example, if A requires B and B requires C and A, the result is {B, C, A}.
   */
  private Set<String> getDependProducts(String product, Set<String> products) {
    if (products == null) {
      products = new HashSet<String>();
    }
    String[] targetDependProducts = ipp.getTargetDependProducts(ipp.getRemoteProducts(), product,
      "requiresRegexp", "requiresVersionRegexp");
    if (targetDependProducts == null) {
      return products;
    }

    for (int i=0; i< targetDependProducts.length; i++) {
      String dep = targetDependProducts[i];
      if (products.add(dep)) {
        products.addAll(getDependProducts(dep, products));
      }
    }
    return products;
  }

  protected boolean checkDependencies() {

    // The builder fills the four vectors used by the two passes below; if the first pass returns
    // false, the second does not run.
    ComponentDependencyBuilder cDB = new ComponentDependencyBuilder (installerAccess);
    cDB.buildDependencies();

    Vector errors = cDB.getErrorVector ();
    DebugLog.println("CDCP> " + errors.size() + " errors to display");
    Vector missing = cDB.getMissingErrorVector ();
    DebugLog.println("CDCP> " + missing.size() + " missing to display");

    if (!checkDependencies (cDB, errors, cDB.getToggleVector (),true))
        return false;
    if (!checkDependencies (cDB, missing, cDB.getMissingToggleVector (), false))
        return false;
    return true;
  }

  protected void setDependencyHint(Object hint) {
    // The hint goes into an install variable under a fixed key. An IllegalAccessException is only
    // logged, and the getter then returns null.
    try {
      installerAccess.setInstallVar("com.wm.distman.custominstall.dependencyHint",
                                    hint);
    } catch(IllegalAccessException iae) {
      DebugLog.debug(19, "CDCP> setDependencyHint() failed with IllegalAccessException");
    }
  }

  protected Object getDependencyHint() {
    try {
      return installerAccess.getInstallVar("com.wm.distman.custominstall.dependencyHint");
    } catch(IllegalAccessException iae) {
      DebugLog.debug(19, "CDCP> getDependencyHint() failed with IllegalAccessException");
    }
    return null;
  }

  protected String displayErrorText(boolean checkError) {

    String key = null;

    // The message key depends on the mode. Silent installs use one key whatever checkError is,
    // image-writer installs use the suggest variants, and uninstall picks between the scripted and
    // interactive texts.
    if (installerAccess.isInstaller()) {
      if(ServerSideUtils.isSilentInstall()) {
        key = "ProductDependencyConditionPanel.installSilentMissingText";
      } else if (installerAccess.isImageWriterInstall()) {
        if(checkError) {
          key = "ProductDependencyConditionPanel.installToggleSuggestText";
        } else {
          key = "ProductDependencyConditionPanel.installMissingSuggestText";
        }
      } else {
        if(checkError) {
          key =  "ProductDependencyConditionPanel.installToggleText";
        } else {
          key = "ProductDependencyConditionPanel.installMissingText";
        }
      }
    } else {
      if (ServerSideUtils.isSilentScriptedUninstall(installerAccess)) {
        key = "ProductDependencyConditionPanel.uninstallScriptToggleText";
      } else {
        key = "ProductDependencyConditionPanel.uninstallToggleText";
      }
    }

    return msg(key);
  }

  protected int displayErrors(Vector messages, boolean checkError) {
    // Returns 1 for yes and 0 for no. Non-interactive installs register the prompt text as an
    // error and exit with -1, so they never return.
    String toggleText = displayErrorText(checkError);
    
    // Console mode prints each message; non-interactive runs also log each one before exiting.
    if (consoleInstall) {
      System.out.println();
      Enumeration e = messages.elements();
      while(e.hasMoreElements()) {
        String txt = (String)e.nextElement();
        System.out.println(txt);
        if (!installerAccess.isInteractiveInstall()) {
          DebugLog.debug(12, txt);
        }
      }

      if (!installerAccess.isInteractiveInstall()) {
        System.out.println(toggleText);
        installerAccess.registerError(new InstallerError("Installer", 0, 
                                                         toggleText));
        Cleanup.exit(-1);
      }

      System.out.println();
      return Console.YesNoQuery(toggleText, 
                                installerAccess.isInstaller() ? 1 : 0);
    } else {
      if (!installerAccess.isInteractiveInstall()) {
        Enumeration e = messages.elements();
        while(e.hasMoreElements()) {
          DebugLog.debug(12, (String)e.nextElement());
        }

        installerAccess.registerError(new InstallerError("Installer", 0, 
                                                         toggleText));
        Cleanup.exit(-1);
      }

      boolean yesPressed = ServerSideUtils.displayStringListDialog(true, false, messages, toggleText, null);
      DebugLog.println("CDCP> yes Pressed? " + yesPressed);
      return yesPressed ? 1:0;
    }
  }

  /** Method to do the actual toggling on the contained error products. */

  protected void toggleComponents(Vector toggleComponents, boolean val) {
    // Sets each listed product's enabled flag to val: true for the builder's toggle pass, false
    // for its missing pass.
    Enumeration e = toggleComponents.elements();
    while(e.hasMoreElements()) {
      String component = (String)e.nextElement();
      DebugLog.println("PDCP> set " + component + " to " + val);
      ipp.setProductIsEnabled(component, val);
    }
  }

  /**
   * Check to see if the current process is running as
   * root or not. This should work on any UNIX platform
   * that uses "id" to show username and user id.
   */
  public boolean isRoot() {
    // If Unix, continue, else return.
    if(!DistManUtils.isUNIX())
      return false;

    // Falls back to /bin/id when /usr/bin/id is missing, without checking that the fallback
    // exists.
    String idCommand = "/usr/bin/id";
    String idCommand2 = "/bin/id";

    if(!new File(idCommand).exists()) {
      DebugLog.println("CDCP> " + idCommand + " doesn't exist, use " + idCommand2 + " insteadn");
      idCommand = idCommand2;
    }

    // Get output from command line call "id".
    Object[] output = null;
    try {
      // If the command cannot be run, the result is not root.
      output = DistManUtils.execCommand(idCommand, null, true);
    } catch(IOException io) {
      DebugLog.println("WARNING: could not run" + idCommand + " :"+ io);
      return false;
    } catch(InterruptedException ie) {
      DebugLog.println("WARNING: could not run" + idCommand + " :" + ie);
      return false;
    }

    // The first element is taken as the command's text output; a null output counts as not root.
    String stringOutput = (String)output[0];
    // Check for uid or euid of root. This might not
    // work on all Unixes, but it does in general.
    if(stringOutput == null)
      return false;

    DebugLog.println("CDCP> checkRoot: " + stringOutput);
    // Plain substring test: output such as "uid=0(root) gid=0(root)" matches.
    if((stringOutput.lastIndexOf("uid=0(root)") != -1) ||
       (stringOutput.lastIndexOf("euid=0(root)") != -1))
       return true;

    return false;
  }

  /**
   * @return true if not on UNIX, running as root or no product requires root, false otherwise.
   */
  protected boolean checkRequiresRoot() {
    DebugLog.println("PDCP> checkRequiresRoot ()");

    // Don't bother if not on a UNIX platform
    if(!DistManUtils.isUNIX())
      return true;

    // Local products are checked whether or not they are enabled, and remote products only when
    // enabled; the first failure stops the check.
    if (localProducts != null) {
      if (!checkRequiresRoot(localProducts, false)) {
        return false;
      }
    }

    if (!checkRequiresRoot(remoteProducts, true)) {
      return false;
    }

    return true;
  }

  protected boolean checkRequiresRoot(String []products, boolean checkEnabled) {
    DebugLog.println("PDCP> checkRequiresRoot (" + checkEnabled + ")");

    // Keyed by node name, so each node gets one message, from the first product found on it that
    // requires root.
    Hashtable rootHash = new Hashtable();

    if (products == null) {
      return true;
    }

    boolean isRoot = false;

    // The feature flag chooses between the library root test and the id-based isRoot above.
    if (installerAccess.isFeatureEnabled("isRoot")) {
      isRoot = DistManUtils.isRoot(true, true);
    } else {
      isRoot = isRoot();
    }

    DebugLog.println("PDCP> isRoot? " + isRoot);
    // Running as root satisfies every product, so the loop is skipped.
    if (isRoot) {
      return true;
    }
      
    for (int i = 0; i < products.length; ++i) {

      DebugLog.println("PDCP> Root: check " + products[i] + " (" + i + "/" + products.length + ")");

      // Skips remote products that are not enabled, nodes already recorded, and products not of
      // type RequiresRoot.
      if ( (checkEnabled && !ipp.productIsEnabled(products[i])) ||
           (rootHash.get(ipp.getNodeName(products[i])) != null) ||
           !ipp.productIsOfType(products[i], "RequiresRoot")) {
        continue;
      }

       /*
        * There is some component that needs to have root
        * in order to install. Hash the root requiring component
        * (if not already hashed).
        */

      DebugLog.println("PDCP> Product " + products[i] + " requires root");
      rootHash.put(ipp.getNodeName(products[i]), products[i]);
    }

    if (rootHash.isEmpty()) {
      return true;
    }

    // The messages are shown before false is returned, so the caller only has to stop.
    displayRootErrors(rootHash);
    return false;
  }

  protected void displayRootErrors(Hashtable rootHash) {
    // One localized message is built per recorded product, in the Hashtable's enumeration order.
    Vector errors = new Vector();
    String errorString;

    Enumeration e =  rootHash.elements();
    while (e.hasMoreElements()) {
      String product = (String) e.nextElement();
      DebugLog.println("Retrieve error for product " + product + " = " + 
                       ipp.getProductDisplayName(product) + 
                       ipp.getPrettyName(product));

      errorString = msg("ComponentDependencyConditionPanel.runAsRootError",
                        ipp.getPrettyName(product));
      DebugLog.println("errorString = " + errorString);
      errors.add(errorString);
    }

    displayRootErrors(errors);
  }

  /** Method to display the root errors to the user. */

  protected void displayRootErrors(Vector messages) {
    // Both modes show the messages and then end a silent install with -1. The console waits for an
    // OK first; the GUI shows a single message as a warning and several in a list dialog, owned by
    // the first open frame when there is one.
    if (messages.size() == 0)
      return;

    if (consoleInstall) {
      System.out.println();
      Enumeration e = messages.elements();
      while(e.hasMoreElements()) {
        System.out.println((String)e.nextElement());
      }
      Console.OkQuery(null);

      if(ServerSideUtils.isSilentInstall()) {
        Cleanup.exit(-1);
      }
    } else {
      Frame []tempFrame = Frame.getFrames();
      DebugLog.println("PDCP> size == " + messages.size());

      // stringlist dialog
      if(messages.size() == 1) {
        ServerSideUtils.warningMessage(installerAccess,
                                      (tempFrame == null || tempFrame.length == 0) ? null : tempFrame[0],
                                      (String)messages.elementAt(0));
      } else {
        if(tempFrame.length > 0) {
          StringListDialog.showStringListDialog(tempFrame[0], DistManUtils.vectorToArray(messages), null, false);
        } else {
          StringListDialog.showStringListDialog(null, DistManUtils.vectorToArray(messages), null, false);
        }
      }

      if(ServerSideUtils.isSilentInstall()) {
        Cleanup.exit(-1);
      }
    }
  }

  /**
   * Returns a copy of source without its last element, for example [a, b, c] gives [a, b]. Null
   * input gives null and empty input gives an empty vector.
   */
  protected Vector addBlanks(Vector source) {
    if (source == null)
      return null;

    Vector retVal = new Vector();

    if (source.isEmpty()) {
      return retVal;
    }

    Enumeration e = source.elements();
    while (e.hasMoreElements()) {
      String msg = (String) e.nextElement();
      retVal.add(msg);
    }

    retVal.removeElementAt(retVal.size() - 1);
    return retVal;
  }

  public boolean checkJavaPathJars() {
    String [] javaClassPath;
    String  jarName;
    HashSet<String> prohibitedSet = new HashSet<String>();
    HashSet<String> matchSet = new HashSet<String>();
    boolean isWindows = DistManUtils.isAnyWindows();

    // The file names gathered from both product lists are compared with the name part of each
    // class path entry, ignoring case on Windows. For example, entry "/opt/lib/x.jar" matches rule
    // "x.jar".
    addProhibitedJars(prohibitedSet, localProducts);
    addProhibitedJars(prohibitedSet, remoteProducts);

    if (prohibitedSet.size() == 0) {
      return true;
    }

    String javaClassPathProp = System.getProperty("java.class.path");
    if (javaClassPathProp == null) {
      return true;
    }

    javaClassPath = javaClassPathProp.split(System.getProperty("path.separator"));

    for (int i=0; i< javaClassPath.length; i++) {
      File classPathFile = new File(javaClassPath[i]);
      String jarPathName = classPathFile.getName();
      // The flag is reset for each entry, and the break records at most one rule per entry.
      boolean match = false;
      Iterator<String> iter = prohibitedSet.iterator();
      while (iter.hasNext()) {
        jarName = iter.next();
        if (isWindows) {
          if (jarName.equalsIgnoreCase(jarPathName)) {
            match = true;
          } 
        } else if (jarName.equals(jarPathName)) {
          match = true;
        }
        if (match) {
          ServerLog.warning("CDCP> prohibited jar rule ", jarName, " matches ", classPathFile.getAbsolutePath());
          matchSet.add(jarName);
          break;
        }
      }
    }

    if (matchSet.size() == 0) {
      return true;
    }

    String sep = msg("ComponentDependencyConditionPanel.prohibitedClassPathJarSeparator");
    // At least one name matched, so the builder is created on the first pass and is non-null when
    // the message is built.
    StringBuilder sb2 = null;
    Iterator<String> i = matchSet.iterator();
    while (i.hasNext()) {
      if (sb2 != null) {
        sb2.append(sep);
      } else {
        sb2 = new StringBuilder();
      }
      sb2.append(i.next());      
    }
    InstallerDialog.errorMessage(DistManUtils.msg(installerAccess.getResourceBundle(), "ComponentDependencyConditionPanel.prohibitedClassPathJarError", sb2.toString()));
    return false;
  
  }

  /**
   * Each product's prohibitedClassPathFiles property is a comma list, trimmed as a whole and per
   * entry. For example, " x.jar, y.jar " adds "x.jar" and "y.jar", and products without the
   * property add nothing.
   */
  private void addProhibitedJars(Set<String> prohibitedSet, String[] products) {
    if (products == null) {
      return;
    }
    for (int i=0; i< products.length; i++) {
      String prohibitedJarsProp = ipp.getProp(products[i], "prohibitedClassPathFiles");
      if (prohibitedJarsProp != null) {
        prohibitedJarsProp = prohibitedJarsProp.trim();
        String prohibitedJars[] = prohibitedJarsProp.split(",");
        for (int j=0; j<prohibitedJars.length; j++) {
          ServerLog.println("CDCP> product ", products[i], " is adding prohibitedJar ", prohibitedJars[j]);
          String prohibitedJar = prohibitedJars[j].trim();
          prohibitedSet.add(prohibitedJar);
        }
      }
    }
  }
  
}
