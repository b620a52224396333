package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ComponentDependencyBuilder determines if there are any component
 * dependencies in the left list that make sense to pull in but are not
 * currently being installed. This results in a vector of strings that can
 * be used to construct a JPanel (as in a ComponentDependencyConditionPanel)
 * or a PropertiesElem object (see ComponentDependencyConditionElem).
 */
public class ComponentDependencyBuilder {
  protected IInstallerAccess installerAccess;
  protected InstallerProductProps ipp;
  protected Queue componentQueue;
  /**
   * Each toggle vector is paired with a hash keyed by node name that keeps it free of duplicate
   * node names. errorHash does the same for both error vectors together.
   */
  protected Vector toggleVector, missingToggleVector;
  protected Hashtable toggleHash, missingToggleHash;
  protected Vector errorVector, missingErrorVector;
  protected Hashtable  errorHash, uninAtRiskHash, badVersionHash;
  protected String[] localProducts, remoteProducts, productsToScan;

  public ComponentDependencyBuilder(IInstallerAccess ia) {
    installerAccess = ia;
    ipp = ia.getInstallerProductProps();
  }

  public Vector getToggleVector() {
    return toggleVector;
  }

  public Vector getMissingToggleVector() {
    return missingToggleVector;
  }

  public Vector getErrorVector() {
    return errorVector;
  }

  public Vector getMissingErrorVector() {
    return missingErrorVector;
  }

  public void buildDependencies() {

    buildProductsToScan();

    // Nothing to scan yet: return before initMisc is called, leaving the
    // result vectors unset.
    if (productsToScan == null) {
      return;
    }
    ServerLog.println("CDB> buildDependencies 1");
    initMisc();
    buildComponentQueue();
    int queueSize = componentQueue.size();
    // An empty queue returns after initMisc, so the getters return empty vectors rather than null.
    if(queueSize == 0) return;
    ServerLog.println("CDB> buildDependencies 2");

    Hashtable dependHash = new Hashtable();
    while(!componentQueue.isEmpty()) {
      String product = (String)componentQueue.get();
      // dependHash marks products already scanned, so each product is expanded once and dependency
      // cycles end.
      if(dependHash.get(product) != null) continue;
      dependHash.put(product, product);
      String[] expanded;
      expanded = scanDependency(product, "requiresRegexp", "requiresVersionRegexp");
      if(expanded != null) {
        for(int i = 0; i < expanded.length; i++) {
          componentQueue.put(expanded[i]);
          if(installerAccess.isInstaller()) {
            // Only the node name is marked here and the product is not put into toggleVector. A
            // later addToggle for any product with this node name is skipped.
            toggleHash.put(ipp.getNodeName(expanded[i]), expanded[i]);
          }
        }
      }

      //we should also look in expanded for stuff that is not yet installed
      if(installerAccess.isImageWriterInstall() || installerAccess.isWriteImageScriptInstall() ) {
        if(installerAccess.isInteractiveInstall()) { //optional dependencies are only pulled in for interactive installs

          expanded = scanDependency(product, "optionalRegexp", "optionalVersionRegexp");
          if(expanded != null) {
            for(int i = 0; i < expanded.length; i++) {
              componentQueue.put(expanded[i]);
              if(installerAccess.isInstaller()) {
                toggleHash.put(ipp.getNodeName(expanded[i]), expanded[i]);
              }
            }
          }
        }
      }
    }

    //uninstall: expand the at-risk products; install: add up the sp dependencies
    if(installerAccess.isInstaller() == false) {
      expandToggleVector();
    } else {
      DebugLog.println("CDB> before expand missing toggle, size is:" +missingToggleVector.size());
      expandMissingToggleVector();
      DebugLog.println("CDB> after expand missing toggle, size is:" +missingToggleVector.size());
      expandToggleSPVector();
      // Filtering runs last, so toggles added by the service pack expansion are also reduced to
      // one per node name.
      toggleVector = filterGreatestVersions(toggleVector);
    }
  }

  /**
   * localProducts is loaded in both modes because dependency matching and the service pack check
   * read it.
   */
  protected void buildProductsToScan() {
    localProducts = ipp.getLocalProducts();
    if(installerAccess.isInstaller()) {
      remoteProducts = ipp.getRemoteProducts();
      productsToScan = remoteProducts;
    } else {
      productsToScan = localProducts;
    }
  }

  protected void initMisc() {
    missingToggleVector = new Vector();
    toggleVector = new Vector();
    missingToggleHash = new Hashtable();
    toggleHash = new Hashtable();
    errorVector = new Vector();
    missingErrorVector = new Vector();
    errorHash = new Hashtable();
    uninAtRiskHash = new Hashtable();
    badVersionHash = new Hashtable();
  }

  protected void buildComponentQueue() {
    componentQueue = new Queue();
    for(int i = 0; i < productsToScan.length; i++) {
      String product = productsToScan[i];
      // Install mode scans enabled remote products; uninstall mode scans local products that are
      // not enabled.
      if(!(installerAccess.isInstaller() ? ipp.productIsEnabled(product) : !ipp.productIsEnabled(product)))
        continue;
      DebugLog.println("CDB> Check dependencies on " + productsToScan[i]);
      if(ipp.productIsOfType(product, "DocType")) {
        ServerLog.println("CDB> skip " + product + " is DocType");
      } else {
        //right now we only care to see if there are requires or optionalRegexps
        //we don't need to look at classpathRegexps and jreRegexps, because they should always
        //be attached components and aren't really candidates to be toggled like other components
        String regexpProp = ipp.getProp(product, "requiresRegexp");
        String optionalRegexpProp = ipp.getProp(product, "optionalRegexp");
        String newProp = ipp.getProp(product,"productRequires");
        // A product is queued if either regexp is non-empty, or if productRequires is set at all,
        // even to an empty string.
        if(((regexpProp != null && !regexpProp.equals("")) || (optionalRegexpProp != null && !optionalRegexpProp.equals(""))) || newProp != null) {
          DebugLog.println("CDB> Product " + product + " needs to be checked for dependencies");
          componentQueue.put(product);
        }
      }
    }
  }

  /**
   * Scans every dependency listed in the given regexp property of a product
   * and returns the distinct products the dependencies resolve to, or null.
   */
  protected String[] scanDependency(String product, String regexp, String regexpVersion) {
    Hashtable dependHash = new Hashtable();
    String regexpProp = ipp.getProp(product, regexp);
    // A non-null result from oldDependencyStyle replaces the value of the named regexp property.
    String newProp = ServerSideUtils.oldDependencyStyle(installerAccess, product);

    if(newProp !=null) {
      regexpProp = newProp;
    }

    if(regexpProp == null || regexpProp.equals("")) return (null);
    String versionProp = ipp.getProp(product, regexpVersion);
    if(versionProp == null || versionProp.equals(""))
      versionProp = null;
    String errorMessage = null;
    String[] dependencies = DistManUtils.scalarToArray(regexpProp);
    String[] versions = null;
    if(versionProp != null) {
      versions = DistManUtils.scalarToArray(versionProp);
    }
    String resourceBundleName = ipp.getProp(product, "resourceBundle");
    for(int j = 0; j < dependencies.length; j++) {
      String dependency = dependencies[j];
      String version = null;
      if(versions != null) {
        // Versions pair with dependencies by position. A dependency beyond the end of the version
        // list has no constraint; three dependencies with two versions leave the third
        // unconstrained.
        if(j < versions.length) {
          version = versions[j];
        }
      }
      // The last argument marks optional dependencies, which are never reported when nothing
      // matches.
      String expand = scanDependency(product, dependency, version, resourceBundleName,
          errorMessage, "optionalRegexp".equals( regexp ) );
      if(expand != null) {
        dependHash.put(expand, expand);
      }
    }
    // The Hashtable drops duplicate results; the returned order follows its enumeration, not the
    // dependency order.
    if(dependHash.isEmpty()) return(null);
    String[] retVal = new String[dependHash.size()];
    int retIndex = 0;
    Enumeration elements = dependHash.elements();
    while(elements.hasMoreElements()) {
      retVal[retIndex++] = (String)elements.nextElement();
    }
    return(retVal);
  }

  protected String scanDependency(String product, String dependency, String version,
      String resourceBundleName, String errorMessage, boolean optionalDependency) {
    DebugLog.println("CDB> scanDependency on product " + product);
    DebugLog.println("CDB> dependency: " + dependency);
    DebugLog.println("CDB> version: " + version);
    String[] localMatchProducts = null, remoteMatchProducts = null;

    if(localProducts != null) {
      DebugLog.println("CDB> Scan local productsMatch for " + dependency);
      localMatchProducts = DistManUtils.productsMatch(dependency, localProducts);
      if(localMatchProducts != null) {
        DebugLog.println("CDB> Found " + localMatchProducts.length);
      }
    }
    if(installerAccess.isInstaller()) {
      DebugLog.println("CDB> Scan remote productsMatch for " + dependency);
      remoteMatchProducts = DistManUtils.productsMatch(dependency, remoteProducts);
      if(remoteMatchProducts != null) {
        DebugLog.println("CDB> Found " + remoteMatchProducts.length);
      }
    }

    // Nothing matches locally or remotely. In install mode a required dependency marks the
    // dependent product as missing; outside install mode nothing is recorded.
    if( ( localMatchProducts == null ) && ( remoteMatchProducts == null ) ) {
      if(installerAccess.isInstaller() && !optionalDependency) {
        DebugLog.println("CDB> add missingErrorMessage (nothing matches) for product " + product + " dependency " + dependency);
        addErrorMessage(missingErrorVector, resourceBundleName, errorMessage, product, dependency, null);
        addMissingToggle(product);
      }
      return null;
    }
    //at this point, we know we have local or local & remote
    //so, add a missing product if the versions don't match, or the version flags to ignore
    //this yet-uninstalled product is not enabled
    //once we know we will or will not add, we can add the toggle
    //but save it as a missing or not missing toggle first
    boolean wrongVersion = false;
    // In install mode a dependency is satisfied when a local match meets the version. Otherwise a
    // remote match that meets it decides: if all such remote matches are disabled the dependency
    // is toggled, and if one is enabled nothing is reported. With no acceptable match anywhere it
    // becomes a missing entry.
    if(installerAccess.isInstaller()) {
      // "initValue" is only a non-null placeholder, so that remote matches are still examined when
      // there are no local matches.
      String foundSomethingEnabled = "initValue", existsRemote;
      boolean missing = false;
      if(localMatchProducts != null) {
        //NOTICE: checkVersionMatch can return a component that is disabled ...
        foundSomethingEnabled = checkVersionMatch(version, localMatchProducts, false);
        missing = true;
      }
      if(foundSomethingEnabled != null) {
        if(remoteMatchProducts != null) {

          String enabledRemote;
          // A non-null result means no remote match meets the version, so the dependency is
          // reported as missing together with its version.
          existsRemote = checkVersionMatch(version, remoteMatchProducts, false);
          if(existsRemote != null) {
            missing = true;
            wrongVersion = true;
            foundSomethingEnabled = existsRemote;
          } else {
            wrongVersion = false;
            // With checkEnabled true, null means an enabled remote match meets the version.
            // Otherwise the greatest acceptable match is returned and has already been added to
            // the toggles.
            enabledRemote = checkVersionMatch(version, remoteMatchProducts, true);
            if(enabledRemote != null) {
              missing = false;
              foundSomethingEnabled = enabledRemote;
            } else {
              foundSomethingEnabled = null;
            }
          }
        } else { //installer, no remote, version flaws exist in local
          // Local matches exist but none meets the version and nothing remote is offered, so
          // missing stays true.
          wrongVersion = true;
        }
      }

      if(foundSomethingEnabled != null) {
        if(missing) {
          DebugLog.println("CDB> add missingErrorMessage for product " + product + " dependency " + dependency + " version " + version);
          addErrorMessage(missingErrorVector, resourceBundleName, errorMessage, product,
              dependency, wrongVersion ? version : null);
          addMissingToggle(product);
        } else {
          DebugLog.println("CDB> add toggleMessage for product " + product + " dependency " + dependency + " version " + version);
          addErrorMessage(errorVector, resourceBundleName, errorMessage, product,
                  dependency, wrongVersion ? version : null);
          addToggle(product);
        }
        // The returned product is queued by buildDependencies and scanned for its own
        // dependencies.
        return foundSomethingEnabled;
      }
    }
    //at this point, we know that we are not accessible to some product ... now check uninstall

    //check the uninstall version first
    if(installerAccess.isInstaller() == false) {
      //need to tease apart local matches ..
      //we want to track this in a hash of dependencies
      //local match product will be cascade installed on uninstall .. in the atRiskStuff
      //later, we will need to expand those products and maybe add them to the toggle stuff
      boolean foundSomethingNotEnabled = false;
      String greatestVersion = null;
      String greatestVersionProduct = null;
      // localMatchProducts is non-null here: outside install mode no remote scan happens, so a
      // null local result has already returned above.
      for(int i = 0; i < localMatchProducts.length; i ++) {
        // When the product is not enabled, each local match records it as at risk.
        // expandToggleVector later toggles those dependents along with the match.
        DebugLog.println("CDB> uninstall scan " + localMatchProducts[i] + " for " + product);
        //keep track of all these fools for the uninstall
        if(ipp.productIsEnabled(product) == false)
          addToAtRiskHash(product, localMatchProducts[i]);

        //now check if we want to workaround ...
        if(ipp.productIsEnabled(localMatchProducts[i]) == false) {
          foundSomethingNotEnabled = true;
        } else {
          //this is enabled, so record it
          String matchVersion = ipp.productVersionString(localMatchProducts[i],
              installerAccess.getEncryptionLevel());
          // Only a result of exactly 1 from compareVersions counts as greater; the first enabled
          // match seeds greatestVersion.
          if(greatestVersion == null || DistManUtils.compareVersions(matchVersion, greatestVersion) == 1) {
            greatestVersion = ipp.productVersionString(localMatchProducts[i],
                installerAccess.getEncryptionLevel());
            greatestVersionProduct = localMatchProducts[i];
          }
        }
      }
      // This branch runs only when every local match is enabled. A product that is not enabled is
      // then reported and toggled, and the greatest enabled match is returned for further
      // scanning. If any match is disabled, the result is null and nothing is reported.
      if(foundSomethingNotEnabled == false) {
        if(ipp.productIsEnabled(product) == false) {
          DebugLog.println("CDB> add errorMessage for product " + product + " dependency " + dependency);
          addErrorMessage(errorVector, resourceBundleName, errorMessage, product,
                  dependency, null);
          addToggle(product);
        }
        return greatestVersionProduct;
      }
    }
    return(null);
  }

  protected void addErrorMessage(Vector errorVector, String resourceBundleName,
      String errorMessage, String product, String dependency, String version) {
    DebugLog.println("CDB> addErrorMessage (" + product + "," + dependency + ")");
    // errorHash is shared by both error vectors and keyed by node name, so each dependent product
    // gets at most one message in total. Later unmet dependencies of the same product are dropped.
    if(errorHash.get(ipp.getNodeName(product)) != null) return;
    String errorString = null;
    errorString = buildNiceErrorString(product, dependency, version);
    DebugLog.println("CDB> add " + errorString + " to the error list");
    errorVector.add(errorString);
    errorHash.put(ipp.getNodeName(product), product);
  }

  protected void addToggle(String product) {
    // Deduplicated by node name: the first product seen for a node name is kept and later ones are
    // ignored.
    if(toggleHash.get(ipp.getNodeName(product)) == null) {
      toggleHash.put(ipp.getNodeName(product), product);
      toggleVector.add(product);
    }
  }

  protected void addMissingToggle(String product) {
    // Same node-name rule as addToggle, with its own hash.
    if(missingToggleHash.get(ipp.getNodeName(product)) == null) {
      missingToggleHash.put(ipp.getNodeName(product), product);
      missingToggleVector.add(product);
    }
  }

  /**
   * Returns null when an acceptable product exists: it meets the version or none is required, and
   * it is enabled when checkEnabled is set. Returns the version text when no product meets the
   * version, and otherwise the greatest-version product that meets it. Products failing the
   * version go into badVersionHash, which filterGreatestVersions uses to drop them.
   */
  protected String checkVersionMatch(String version, String products[], boolean checkEnabled) {
    String greatestVersion = null;
    String greatestVersionProduct = null;
    DebugLog.println("CBD> checkVersionMatch on " + version);
    for(int i = 0; i < products.length; i++) {
      String p_version;
      String possibleGreatestVersion = ipp.productVersionString(products[i],
          installerAccess.getEncryptionLevel());
      if(version != null && !DistManUtils.versionMatch(version, possibleGreatestVersion))  {
        badVersionHash.put(products[i], version);
        DebugLog.println("CDB> comp v. " + possibleGreatestVersion + " : " + products[i] + " doesn't meet the requiresVersionRegexp " + version);
      } else {
        if(greatestVersion == null || DistManUtils.compareVersions(possibleGreatestVersion, greatestVersion) == 1) {
          greatestVersion = possibleGreatestVersion;
          greatestVersionProduct = products[i];
        }
        if(checkEnabled && !ipp.productIsEnabled(products[i])) {
          DebugLog.println("CBD> Product " + products[i] + " is disabled, so keep going");
        } else {
          DebugLog.println("CBD> Product " + products[i] + " is enabled");
          // With no version required, the first product that reaches this point satisfies the
          // dependency.
          if(version == null) return(null);
          p_version = ipp.productVersionString(products[i], installerAccess.getEncryptionLevel());
          DebugLog.println("CBD> checkVersionMatch " + version + " vs " + p_version + " on " + products[i]);
          if(DistManUtils.versionMatch(version, p_version)) {
            DebugLog.println("CBD> everything matches ... it's enabled and version is proper, return null");
            return(null);
          }
        }
      }
    }

    if(greatestVersionProduct == null) {
      DebugLog.println("CDB> Problem: no product matches .. return version string");
      return(version);
    }

    if(checkEnabled) {
      DebugLog.println("CDB> checkVersionMatch: ADD " + greatestVersionProduct + " to TOGGLE");
      addToggle(greatestVersionProduct);
    }
    DebugLog.println("PDC> checkVersionMatch returns " + greatestVersionProduct);
    return(greatestVersionProduct);
  }

  /**
   * uninAtRiskHash maps a dependency to the products that depend on it.
   */
  protected void addToAtRiskHash(String product, String dependProduct) {
    String atRisk = (String)uninAtRiskHash.get(dependProduct);
    uninAtRiskHash.put(dependProduct, DistManUtils.addToScalar(atRisk, product, true));
  }

  protected String[] expandAtRiskHash(String product) {
    String atRisk = (String)uninAtRiskHash.get(product);
    DebugLog.println("CDB> atRiskHash for " + product + " is: " + atRisk);
    if(atRisk == null || atRisk.equals("")) return(null);
    String[] strings = DistManUtils.scalarToArray(atRisk);
    Vector retVector = new Vector();
    for(int i = 0; i < strings.length; i++) {
      // A self-dependency is dropped so a product never re-queues itself in expandToggleVector.
      if(strings[i].equals(product)) {
        DebugLog.println("CDB> product " + product + " depends on itself, ignoring dependency");
      } else {
        retVector.add(strings[i]);
      }
    }
    if(retVector.size() == 0) return(null);
    return(DistManUtils.vectorToArray(retVector));
  }

  protected String[] buildMissingVersionMatch(String[] products, String version) {
    if(products == null) return(null);
    //loop through the products and look for matches on the version
    Vector v = new Vector();
    // With no version, the input array itself is returned.
    if(version == null) {
      return(products);
    }
    for(int i=0; i < products.length; i++) {
      if(DistManUtils.versionMatch(version,
          ipp.productVersionString(products[i], installerAccess.getEncryptionLevel() )) ) {
        v.add(products[i]);
      }
    }
    return(DistManUtils.vectorToArray(v));
  }

  //here we are taking care only of the remote dependencies
  protected Vector matchProducts(String product, String[] checkProducts, String regexp,
      String regexpVersion) {
    DebugLog.println("CDB> matchProducts on " + product);
    // doneHash keeps each matched product once across all dependencies, and retVector keeps
    // first-seen order.
    Hashtable doneHash = new Hashtable();
    Vector retVector = new Vector();
    if(checkProducts == null)
      return(retVector);
    String regexpProp;
    String[] matchProducts;
    regexpProp = ipp.getProp(product, regexp);
    if(regexpProp == null || regexpProp.equals("")) return(retVector);
    String versionProp = ipp.getProp(product, regexpVersion);
    if(versionProp == null || versionProp.equals("")) versionProp = null;
    String[] dependencies = DistManUtils.scalarToArray(regexpProp);
    String[] versions = null;
    if(versionProp != null) {
      versions = DistManUtils.scalarToArray(versionProp);
    }
    for(int i = 0; i < dependencies.length; i++) {
      String dependency = dependencies[i];
      String version = null;
      if(versions != null) {
        if(i < versions.length) {
          version = versions[i];
        }
      }
      matchProducts = DistManUtils.productsMatch(dependency, checkProducts);
      if(checkProducts != null) {
        if(version != null) {
          matchProducts = buildMissingVersionMatch(matchProducts, version);
        }
        if(matchProducts != null) {
          for(int j = 0; j < matchProducts.length; j++) {
            if(doneHash.get(matchProducts[j]) == null) {
              doneHash.put(matchProducts[j], matchProducts[j]);
              DebugLog.println("CDB> matchProducts: add " + matchProducts[j]);
              retVector.add(matchProducts[j]);
            }
          }
        }
      }
    }
    return(retVector);
  }

  /**
   * Maps a remote product to the remote products it requires; products with no matches are left
   * out.
   */
  protected void buildMissingDependencies(Hashtable dependHash, String product) {
    Vector matches = matchProducts(product, remoteProducts, "requiresRegexp", "requiresVersionRegexp");
    if(!matches.isEmpty()) {
      dependHash.put(product, matches);
    }
  }

  protected void buildMissingDependencies(Hashtable dependHash) {
    if(remoteProducts == null) return;
    for(int i = 0; i < remoteProducts.length; i++) {
      buildMissingDependencies(dependHash, remoteProducts[i]);
    }
  }

  /**
   * Inverts requirer-to-required into required-to-requirers without duplicates. Example: A
   * requires [B, C] and D requires [B] gives B -> [A, D] and C -> [A].
   */
  protected Hashtable invertDependHash(Hashtable dependHash) {
    Vector v, invertVector;
    Hashtable invertHash = new Hashtable();
    Enumeration elements;
    Enumeration keys = dependHash.keys();
    while(keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      v = (Vector)dependHash.get(key);
      if(v == null) {
        continue;
      } else {
        elements = v.elements();
        while(elements.hasMoreElements()) {
          String product = (String)elements.nextElement();
          invertVector = (Vector)invertHash.get(product);
          if(invertVector == null) invertVector = new Vector();
          if(!invertVector.contains(key)) invertVector.add(key);
          invertHash.put(product, invertVector);
        }
      }
    }
    return(invertHash);
  }

  //this is for an installer ...
  //we will look at all enabled but not installed products
  //check to see if installed products require them
  protected void expandMissingToggleVector() {
    // Each pass adds the products that require a missing product, and the loop stops once a pass
    // adds nothing. addMissingToggle ignores node names already present, so the vector can grow
    // only to the number of distinct node names.
    if(missingToggleVector.isEmpty()) return;
    Hashtable dependHash = new Hashtable();
    buildMissingDependencies(dependHash);
    Hashtable invertHash = invertDependHash(dependHash);
    Hashtable doneHash = new Hashtable();
    Vector dependVector;
    Enumeration elements, dependElements;

    int initSize;
    do {
      initSize = missingToggleVector.size();
      elements = missingToggleVector.elements();
      // Vector's Enumeration is not fail-fast, so entries added during a pass may be visited in
      // that same pass.
      while(elements.hasMoreElements()) {
        String product = (String)elements.nextElement();
        dependVector = (Vector)invertHash.get(product);
        if(dependVector == null) continue;
        dependElements = dependVector.elements();
        while(dependElements.hasMoreElements()) {
          String p2 = (String)dependElements.nextElement();
          if(doneHash.get(p2) != null) continue;
          DebugLog.println("CDB> expandMissingToggleVector, Adding " + p2);
          addMissingToggle(p2);
        }
      }
    } while(initSize != missingToggleVector.size());
  }


  //if this is an install ... then we want go through the toggleVector and
  //see if anything that is servicePack type requires a product
  //if the product is not installed locally, we will add it
  protected void expandToggleSPVector(Hashtable localHash, String regexp, String regexpVersion) {
    // For each service pack toggle, the remote products it requires or attaches are toggled unless
    // the local product with the same node name is that very product. Toggles added here may be
    // visited by this same enumeration.
    Vector dependComps;
    String toggle;
    Enumeration elements = toggleVector.elements();
    while(elements.hasMoreElements()) {
      toggle = (String)elements.nextElement();
      DebugLog.println("CDB> expandToggleSPVector?: " + toggle);
      if(ipp.productIsServicePackType(toggle)) {
        DebugLog.println("CDB> expandToggleSPVector!: " + toggle);
        dependComps = matchProducts(toggle, remoteProducts, regexp, regexpVersion);
        if(dependComps.isEmpty()) continue;
        Enumeration compElements = dependComps.elements();
        while(compElements.hasMoreElements()) {
          String compDepend = (String)compElements.nextElement();
          //see if this fool is in the localHash with the same product in it
          DebugLog.println("CDB> might want to toggle " + compDepend);
          String localComp = (String)localHash.get(ipp.getNodeName(compDepend));
          if(localComp == null || !localComp.equals(compDepend)) {
            //add it to the toggle comps
            DebugLog.println("CDB> want to toggle " + compDepend);
            addToggle(compDepend);
          }
        }
      }
    }
  }

  protected void expandToggleSPVector() {
    DebugLog.println("CDB> expandToggleSPVector");
    Hashtable localHash = new Hashtable();
    if(localProducts != null) {
      for(int i = 0; i < localProducts.length; i++) {
        // When two local products share a node name, the later one is kept.
        localHash.put(ipp.getNodeName(localProducts[i]), localProducts[i]);
      }
    }
    //use requiresRegexp and attachRegexp
    expandToggleSPVector(localHash, "requiresRegexp", "requiresVersionRegexp");
    // The attach pass runs over a toggleVector that may already hold products added by the
    // requires pass.
    expandToggleSPVector(localHash, "attachRegexp", "attachVersionRegexp");
  }

  /**
   * Keeps one product per node name, the one with the greatest version; with >= 0 a tie goes to
   * the later entry. Products in badVersionHash are dropped entirely. A null input returns null
   * and an empty one is returned as is.
   */
  protected Vector filterGreatestVersions(Vector v) {
    Hashtable greatestHash = new Hashtable();
    if(v == null) return(null);
    if(v.isEmpty()) return(v);
    Enumeration elements;
    String comp, greatestComp;
    Vector retVector = new Vector();
    elements = v.elements();
    while(elements.hasMoreElements()) {
      comp = (String)elements.nextElement();
      DebugLog.println("CDB> filterGreatestVersions: look at: " + comp);
      if(badVersionHash.get(comp) != null) {
        DebugLog.println("CDB> Not adding " + comp + " because it is listed as a bad version");
        continue;
      }
      greatestComp = (String)greatestHash.get(ipp.getNodeName(comp));
      if(greatestComp == null) greatestComp = comp;
      String compVersion = ipp.productVersionString(comp, installerAccess.getEncryptionLevel());
      String greatestVersion = ipp.productVersionString(greatestComp, installerAccess.getEncryptionLevel());
      if(badVersionHash.get(comp) != null) {
        DebugLog.println("CDB> Not adding " + comp + " because it is listed as a bad version (" + compVersion + ")");
        continue;
      }
      if(DistManUtils.compareVersions(compVersion, greatestVersion) >= 0)
        greatestHash.put(ipp.getNodeName(comp), comp);
    }

    // The second pass keeps the input order and only the winner for each node name.
    elements = v.elements();
    while(elements.hasMoreElements()) {
      comp = (String)elements.nextElement();
      if(greatestHash.get(ipp.getNodeName(comp)) == null) {
        DebugLog.println("CDB> comp " + comp + " has been completely eliminated");
        continue;
      }
      if(greatestHash.get(ipp.getNodeName(comp)).equals(comp))
        retVector.add(comp);
    }
    return(retVector);
  }

  //if this is an uninstall ... then we want to populate the toggleVector
  //with anything that is in the at-risk hash, following it transitively
  protected void expandToggleVector() {
    DebugLog.println("CDB> expandToggleVector");
    if(toggleVector.isEmpty()) return;
    String[] atRisk;
    String toggleProduct;
    Queue toggleQueue = new Queue();
    Enumeration elements = toggleVector.elements();
    while(elements.hasMoreElements()) {
      String product = (String)elements.nextElement();
      DebugLog.println("CDB> expandToggleVector add product: " + product);
      toggleQueue.add(product);
    }

    int loops = 0;
    // The queue is not deduplicated, so a dependency cycle would keep re-queuing products; the
    // 100000-iteration cap ends it. addToggle still keeps toggleVector free of duplicates.
    while(!toggleQueue.isEmpty() && loops < 100000) {
      loops ++;
      toggleProduct = (String)toggleQueue.get();
      DebugLog.println("CDB> expand toggleProduct " + toggleProduct);
      atRisk = expandAtRiskHash(toggleProduct);
      //if atRisk is not null, then we need to add the products into the toggle vector
      if(atRisk == null) continue;
      for(int i = 0; i < atRisk.length; i++) {
        DebugLog.println("CDB> expanded to: " + atRisk[i]);
        addToggle(atRisk[i]);
        toggleQueue.put(atRisk[i]);
      }
    }
    // Reaching exactly the cap is taken as a sign of a cycle.
    if(loops == 100000) {
      DebugLog.println("CDB> WARNING: dependency graph has over 100,000 loops might be a cycle in it!");
    } else {
      DebugLog.println("CDB> " + loops + " loops to expand the toggle queue");
    }
  }

  protected class Queue extends Vector {
    public void put(Object o) {
      add(o);
    }

    /**
     * Returns null on an empty queue instead of throwing; peek throws NoSuchElementException when
     * empty.
     */
    public Object get() {
      try {
        return(remove(0));
      } catch(ArrayIndexOutOfBoundsException aioobe) {
      }
      return(null);
    }

    public Object peek() {
      return(firstElement());
    }
  }

  /**
   * After trying to track down a particular product ("File Transfer Protocol Service")
   * we will now try and figure out the real code ("file-transfer-protocol-service"). If there exists a version
   * string, we also want to check out what the current installed version is
   * @param product The product that is depending on another product
   * @param dependency The product that is being depended upon.
   * @param version The version regexp that the dependency must match.
   * @return The error message for the dependency.
   */
  protected String buildNiceErrorString(String product, String dependency, String version) {
    DebugLog.println("CDB> buildNiceErrorString");
    DebugLog.println("CDB> product: " + product);
    DebugLog.println("CDB> dependency: " + dependency);
    DebugLog.println("CDB> version: " + version);
    String[] scanFirst, scanSecond;

    //if isInstaller, scan remote first, then local
    //if not isInstaller, scan local only
    if(installerAccess.isInstaller()) {
      scanFirst = remoteProducts;
      scanSecond = localProducts;
    } else {
      scanFirst = localProducts;
      scanSecond = null;
    }
    // No version is used for matching here. The first match from the primary list, then from the
    // secondary one, supplies the pretty name; otherwise the raw dependency is used.
    String[] matches = matchProductVersions(scanFirst, scanSecond, dependency, null);
    String mainProduct = removeVersionStrings(ipp.getPrettyName(product));
    String dependProduct = dependency; //set it default to itself
    if(matches != null) {
      dependProduct = removeVersionStrings(ipp.getPrettyName(matches[0]));
    }
    DebugLog.println("CDB> buildDependencyErrorString: " + mainProduct + "/" + dependProduct);
    // The version only selects the message key; the messages receive just the product and
    // dependency names.
    return(buildDependencyErrorString(installerAccess.isInstaller(), mainProduct, dependProduct, version));
  }

  String[] matchProductVersions(String[] scanFirst, String[] scanSecond, String dependency,
      String version) {
    String[] matched = null;
    //try and figure out if we can match just plain dependency and version first
    //if this fails, try and match dependency and not version
    matched = matchProductVersions(scanFirst, dependency, version);
    if(matched != null) return(matched);
    matched = matchProductVersions(scanFirst, dependency, null);
    if(matched != null) return(matched);
    // Outside install mode there is no second list.
    if(scanSecond == null) return(null);
    matched = matchProductVersions(scanSecond, dependency, version);
    if(matched != null) return(matched);
    return(matchProductVersions(scanSecond, dependency, null));
  }

  String[] matchProductVersions(String[] scan, String dependency, String version) {
    String[] matched = DistManUtils.productsMatch(dependency, scan);
    if(matched == null) return(null);
    DebugLog.println("CDB> matchProductVersions (" + dependency + "), the following comps made it:");
    for(int i = 0; i < matched.length; i++) {
      DebugLog.println("CDB> " + i +") " + matched[i]);
    }

    //if there is no version, each the matches array should be safe to return
    if(version == null) {
      DebugLog.println("CDB> no version specified, so just return the matches");
      return(matched);
    }

    //since there is a version, we now create a Vector and see which ones make it
    //and which don't
    Vector versionMatches = new Vector();
    for(int i=0; i < matched.length; i++) {
      DebugLog.println("CDB> " + i +") " + matched[i]);
      if(!DistManUtils.versionMatch(version,
          ipp.productVersionString( matched[i], installerAccess.getEncryptionLevel() ) ) ) {
        DebugLog.println("CDB> didn't make it!");
      } else {
        versionMatches.add(matched[i]);
      }
    }
    // With a version given, only the matches meeting it are returned.
    return(DistManUtils.vectorToArray(versionMatches));
  }

  /**
   * Given that we are either "InstallImage" mode or "UninstallImage" mode
   * we want to construct a nice error string
   * @param install
   * @param productString
   * @param dependencyString
   * @param versionString
   * @return The localized error message.
   */
  protected String buildDependencyErrorString(boolean install,
          String productString, String dependencyString, String versionString ) {
    ResourceBundle rB = installerAccess.getResourceBundle();
    // if uninstall mode;
    if( !install ) {
      return DistManUtils.msg(
          rB,
        "ComponentDependencyConditionPanel.defaultUninstallErrorMessage",
        productString,
        dependencyString );
    }
    // If it's an install, and we have a version string.
    if( versionString != null ) {
      return DistManUtils.msg(
          rB,
        "ComponentDependencyConditionPanel.defaultInstallErrorMessageWithVersion",
        productString,
        dependencyString );
    }
    // default we just use productString and dependencyString
    return DistManUtils.msg(
        rB,
      "ComponentDependencyConditionPanel.defaultInstallErrorMessage",
      productString,
      dependencyString );
  }

  /**
   * All of the version strings at this point in the game look like:
   * lte6.5, gte6.1, ltX, gte7.1 or things of that nature.  We are currently
   * going to strip off the "lte", "gte", "lt" and "gt" parts and append onto it
   * "or lower version", "or greater version", "below version", and "above version"
   * @param version The "lte5.1" string.
   * @return The prettier string.
   */
  protected String buildProductVersionString(String version) {
    if(version == null) return(null);
    ResourceBundle rB = installerAccess.getResourceBundle();
    int orCount = 0;
    int andCount = 0;
    int secondPos = 0;
    version = version.trim();
    int indexCount = -1; //we advance along the string and look for characters
    do {
      // indexOf treats the starting -1 as 0. After a hit, secondPos is the index just past the
      // operator. Example: in "gte6.1||lt7" the operator is at 6 and secondPos becomes 8, so the
      // halves are "gte6.1" and "lt7".
      indexCount = version.indexOf("||", indexCount);
      if(indexCount != -1) {
        orCount ++;
        indexCount ++; //advance to the next guy ..
        secondPos = indexCount + 1;
        DebugLog.println("CDB> OR COUNT " + version + " : " + secondPos);
      }
    } while(indexCount != -1);

    indexCount = -1; //same again for ampersands
    do {
      indexCount = version.indexOf("&&", indexCount);
      if(indexCount != -1) {
        andCount ++;
        indexCount ++;
        secondPos = indexCount + 1;
        DebugLog.println("CDB> AND COUNT " + version + " : " + secondPos);
      }
    } while(indexCount != -1);

    String string1 = null;
    String string2 = null;
    String[] splitString1 = null;
    String[] splitString2 = null;
    if(orCount == 0 && andCount == 0) {
      splitString1 = splitVersionString(version);
      return(DistManUtils.msg(rB, "ComponentDependencyConditionPanel.simpleMessage", splitString1[0], splitString1[1]));
    }
    String comboKey = null;
    if(orCount == 1 && andCount == 0) {
      comboKey = "ComponentDependencyConditionPanel.orComboMessage";
    }

    if(orCount == 0 && andCount == 1) {
      comboKey = "ComponentDependencyConditionPanel.andComboMessage";
    }

    // Only exactly one "||" or exactly one "&&" is split; any other combination is returned as the
    // raw text.
    if((orCount == 1 && andCount == 0) || (orCount == 0 && andCount == 1)) {
      string1 = version.substring(0, secondPos - 2);
      string2 = version.substring(secondPos);
      splitString1 = splitVersionString(string1);
      splitString2 = splitVersionString(string2);
      return(DistManUtils.msg(rB, comboKey, splitString1[0], splitString1[1], splitString2[0], splitString2[1]));
    }
    return(version); //unless we figure out a better way to split up complex strings we just return the string
  }

  String[] splitVersionString(String version) {
    DebugLog.println("CDB> splitVersionString: " + version);
    ResourceBundle rB = installerAccess.getResourceBundle();
    String[] retString = new String[2];
    // "lte" and "gte" must be tested before "lt" and "gt", otherwise "lte6.5" would split into
    // "lt" and "e6.5".
    if(version.startsWith("lte")) {
      retString[1] = version.substring(3);
      retString[0] = "ComponentDependencyConditionPanel.lte";
    } else if(version.startsWith("gte")) {
      retString[1] = version.substring(3);
      retString[0] = "ComponentDependencyConditionPanel.gte";
    } else if(version.startsWith("eq")) {
      retString[1] = version.substring(2);
      retString[0] = "ComponentDependencyConditionPanel.eq";
    } else if(version.startsWith("lt")) {
      retString[1] = version.substring(2);
      retString[0] = "ComponentDependencyConditionPanel.lt";
    } else if(version.startsWith("gt")) {
      retString[1] = version.substring(2);
      retString[0] = "ComponentDependencyConditionPanel.gt";
    } else {
      // For an unknown prefix, retString[0] holds the flag itself and retString[1] is empty;
      // neither is looked up in the resource bundle.
      retString[1] = ""; //all done
      retString[0] = version; //return the version .. this is the version flag
      retString[0] = removeTrailingZeroes(retString[0]);
      return(retString);
    }
    retString[1] = removeTrailingZeroes(retString[1]);
    //alright ... now strip off trailing zeroes and empty periods
    while(retString[1].length() > 3 && (retString[1].endsWith("0") || retString[1].endsWith("."))) {
      retString[1] = retString[1].substring(0, retString[1].length() - 1);
    }
    // Only the prefix key is localized; the number stays as plain text.
    retString[0] = DistManUtils.msg(rB, retString[0]);
    return(retString);
  }

  protected String removeTrailingZeroes(String version) {
    while(version.length() > 3 && ( version.endsWith("0") || version.endsWith("1"))) {
      version = version.substring(0, version.length() - 1);
    }
    return(version);
  }

  /**
   * Given an component String, we want to remove the version numbers so that
   * it looks nicer in errors and what not.  Basically, we search for a numbers
   * that contain a prefix string followed by numbers, that have at least one
   * period in them.  If we find these things, we blast them out of the string.
   * @param text Product name to look at.
   * @return The product name with any substrings that looks like server 6.1
   * or dbadapter 7.1.1 removed.
   */
  protected String removeVersionStrings(String text) {
    // Example: "Adapter 7.1.1 Runtime" becomes "Adapter Runtime". A digit run without a period,
    // such as "Build 42", is kept.
    if(text == null) return(null);
    boolean foundStuff = false;
    int beginVersion, endVersion;
    boolean foundPeriod;
    StringBuffer buffer = new StringBuffer(text);
    // Each pass deletes one run and rescans, because a deletion shifts later indices; the loop
    // ends when a pass finds none.
    do {
      foundStuff = false;
      beginVersion = endVersion = -1;
      foundPeriod = false;
      for(int i = 0; i < buffer.length(); i++) {
        char c = buffer.charAt(i);
        if( (Character.isDigit(c) == true) || (c == '.') ) {
          if(Character.isDigit(c) && beginVersion == -1) beginVersion = i;
          if(c == '.') foundPeriod = true;
          endVersion = i;
        } else {
          // A run counts as a version only if it contains a period, and the first such run stops
          // the scan.
          if(beginVersion != -1 && foundPeriod) {
             break;
          } else {
            if(beginVersion != -1 && foundPeriod == false) {
              beginVersion = -1;  //started a number with no period. reset.
            }
          }
          foundPeriod = false;
        }
      }
      if(beginVersion != -1 && foundPeriod) {
        foundStuff = true;
        buffer = buffer.delete(beginVersion, endVersion + 1);
      }
    } while(foundStuff);
    String newString = buffer.toString();
    // Deletions leave doubled spaces, which are collapsed to one before trimming.
    Pattern p = Pattern.compile("\\s\\s+");
    Matcher m = p.matcher(newString);
    newString = m.replaceAll(" ");
    return(newString.trim());
  }
}
