/*
 * Represents one installable component as a checkbox tree node and builds the label shown for it.
 * The constructor stores the installer access and its product properties. The label setters set
 * stateChanged, so the next getDisplayString call rebuilds the cached displayString instead of
 * returning it. getDisplayString picks a resource key pair from the node's support and check
 * state, and picks a version string. It then formats them through the installer resource bundle,
 * or inserts the version into the node name at the word given by the product property
 * displayVersionAfterWord. setChecked stops a disabled node from being checked.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

public class ComponentSelectTreeNode extends CBTreeNode {
 protected IInstallerAccess  installerAccess;
 protected InstallerProductProps ipp;
 protected String canonName, keyString= null, unsupportedText, 
	unsupportedLabel;
 protected String nodeString;
 private String descriptionText;
 /**
  * When simpleVersionString is not null it is shown instead of versionString, which keeps whatever
  * the constructor or its setter stored.
  */
 protected String versionString, simpleVersionString;
 double			sortHint;
 int			numUncheckLinks;

 public ComponentSelectTreeNode(IInstallerAccess installerAccess, String canonName, String nodeString, String versionString) {
    super(nodeString);
    this.installerAccess = installerAccess;
    ipp = installerAccess.getInstallerProductProps();
    this.canonName = canonName;
    this.nodeString = nodeString;
    sortHint = 0;
    // "Version " is eight characters long, so "Version 9.7" is stored as "9.7"; any other value,
    // null included, is kept as passed.
    if (versionString != null && versionString.startsWith("Version ")) {
      this.versionString = versionString.substring(8);
    } else {
      this.versionString = versionString;
    }
 }

 public String getCanonName() {
	return canonName;
 }

  public void setCanonName(String canonName) {
	this.canonName = canonName; stateChanged = true;
  }

 public String getKeyString() {
 	return keyString;
 }

  public void setKeyString(String keyString) {
	this.keyString= keyString; stateChanged = true; 
  }

 public String getUnsupportedText() {
 	return unsupportedText;
 }

  public void setUnsupportedText(String unsupportedText) {
	this.unsupportedText = unsupportedText; stateChanged = true; 
  }

 public String getUnsupportedLabel() {
 	return unsupportedLabel;
 }

  public void setUnsupportedLabel(String unsupportedLabel) {
	this.unsupportedLabel = unsupportedLabel; stateChanged = true; 
  }

  public String getNodeString() {
  	return nodeString;
  }

  public void setNodeString(String nodeString) {
	this.nodeString = nodeString; stateChanged = true; 
  }

  public String getVersionString() {
  	return versionString;
  }

  public void setVersionString(String versionString) {
	this.versionString = versionString; stateChanged = true; 
  }

  public String getSimpleVersionString() {
  	return simpleVersionString;
  }

  public void setSimpleVersionString(String simpleVersionString) {
	this.simpleVersionString = simpleVersionString; stateChanged = true; 
  }

  public double getSortHint() {
  	return sortHint;
  }

  public void setSortHint(double sortHint) {
	this.sortHint = sortHint; stateChanged = true; 
  }


 /**
  * Adds the canonical name in parentheses when it is set, for example "Broker (brk)"; otherwise
  * returns only the display label.
  */
 public String toString() {

    if (canonName != null) {
      return getDisplayString() + " (" + canonName + ")";
    } else {
      return getDisplayString();
    }
  }

  public int getNumUncheckLinks() {
     return numUncheckLinks;
  }

  /**
   * Unlike the label setters, this does not set stateChanged, because the count plays no part in
   * the label.
   */
  public void setNumUncheckLinks(int numUncheckLinks) {
      this.numUncheckLinks = numUncheckLinks;
  }

  /**
   * Returns the cached label unless a setter has marked the state changed. Both the branch with a
   * version and the branch without one clear the flag after rebuilding, and the result is always
   * trimmed.
   */
  public String getDisplayString() {

    if (!stateChanged && displayString != null)
      return displayString;

    // The root's label is not cached here; it comes straight from the superclass toString.
    if (isRoot())
      return super.toString();
    

    stateChanged = true;

    String noVerKey		= null, verKey		= null;


    // The checks run in this order, so an unsupported node gets the unsupported keys even if it is
    // also disabled or partially configured. The later branches apply only when canonName is set,
    // and the Custom key variants take unsupportedLabel as an extra argument.
    if (isUnsupported()) {
       // unsupported Version strings should look like:
       // <name? defaultUnsupLabel verString (unsupportedText in brackets)
      noVerKey         = "ComponentSelectTreeNode.compStringUnsupported";
      verKey           = "ComponentSelectTreeNode.compVerStringUnsupported";
      if (unsupportedLabel != null) {
	noVerKey         = "ComponentSelectTreeNode.compStringUnsupportedCustom";
	verKey           = "ComponentSelectTreeNode.compVerStringUnsupportedCustom";
      }
    }
    else if (isPartiallyConfigured() && getCanonName() != null) {
      noVerKey 	= "ComponentSelectTreeNode.compStringPartiallyConfigured";
      verKey  	= "ComponentSelectTreeNode.compVerStringPartiallyConfigured";
    }
    else if (!isEnabled() && !isChecked() && !isPartial()
             && getCanonName() != null) {
      noVerKey         = "ComponentSelectTreeNode.compStringInstalled";
      verKey         = "ComponentSelectTreeNode.compVerStringInstalled";
    }
    else if (!isEnabled() && (isChecked() || isPartial())
             && getCanonName() != null) {
      noVerKey         = "ComponentSelectTreeNode.compStringReconfigure";
      verKey           = "ComponentSelectTreeNode.compVerStringReconfigure";
    }
    else {
      noVerKey 	= "ComponentSelectTreeNode.compString";
      verKey  	= "ComponentSelectTreeNode.compVerString";
    }

    String			version;

    version 		= null;

    if (simpleVersionString != null) {
	    // use DisplayVersion product property string
	    version = simpleVersionString;
    } else {
        version = versionString;
    }

    // An empty version string counts as no version and takes the noVerKey path below.
    if (version != null && !version.equals("")) {
		if (unsupportedLabel != null) {
			String		prop;

			// check for displayVersionAfterWord property
			prop = ipp.getProp(canonName, "displayVersionAfterWord");

			if (prop == null || prop.equals("")) {
				displayString = DistManUtils.msg(installerAccess.getResourceBundle(), verKey, nodeString, version, unsupportedLabel);
			} else {
				try {
					int				words;
					String				split[];

					// trim lets values such as " 2 " parse. A value that is not a number lands in
					// the NumberFormatException handler, which logs it and falls back to the
					// verKey message.
					words	= (new Integer(prop.trim())).intValue();
					split = nodeString.split(" ");
					// A zero, or a count larger than the number of words in nodeString, is logged
					// and the localized pattern is used instead.
					if (words > split.length || words == 0) {
						ServerLog.println("CSTN> value of displayVersionAfterWord for product ", canonName, " is ", (new Integer(words)).toString(), " which is higher than the ", 
								(new Integer(split.length)).toString(), " words in displayString");
						displayString = DistManUtils.msg(installerAccess.getResourceBundle(), verKey, nodeString, version, unsupportedLabel);
					} else {
						displayString = "";
						// With nodeString "Integration Server Core", words 2 and version "9.7",
						// the loop builds "Integration Server 9.7 Core ". Splitting on single
						// spaces means doubled spaces produce empty words, and these still count.
						for (int i = 0 ; i < split.length ; i++) {
							if (i == (words-1)) {
								displayString = displayString + split[i] + " " + version + " ";
							} else {
								displayString = displayString + split[i];
								if (i < split.length)
									displayString = displayString + " ";
							}
						}
						// On this path the resource keys are not used, and the unsupported label
						// is simply added after the rebuilt name.
						displayString = displayString + " " + unsupportedLabel;
					}
				} catch(NumberFormatException e) {
					ServerLog.println("CSTN> Cannot parse integer from product prop displayVersionAfterWord for product ", canonName);
					displayString = DistManUtils.msg(installerAccess.getResourceBundle(), verKey, nodeString, version, unsupportedLabel);
				}
			}
		} else {
			String		prop;
		
			// check for displayVersionAfterWord property
			prop = ipp.getProp(canonName, "displayVersionAfterWord");
		
			if (prop == null || prop.equals("")) {
			
				displayString = DistManUtils.msg(installerAccess.getResourceBundle(), verKey, nodeString, version);
			} else {
				try {
					int				words;
					String				split[];
	
					words	= (new Integer(prop.trim())).intValue();
					split = nodeString.split(" ");
					if (words > split.length || words == 0) {
						ServerLog.println("CSTN> value of displayVersionAfterWord for product ", canonName, " is ", (new Integer(words)).toString(), " which is higher than the ", 
							(new Integer(split.length)).toString(), " words in displayString");
						displayString = DistManUtils.msg(installerAccess.getResourceBundle(), verKey, nodeString, version);
					} else {
						displayString = "";
						for (int i = 0 ; i < split.length ; i++) {
								if (i == (words -1)) {
									displayString = displayString + split[i] + " " + version + " ";
								} else {
									displayString = displayString + split[i];
									if (i < split.length)
										displayString = displayString + " ";
								}
						}
					}
				} catch(NumberFormatException e) {
					ServerLog.println("CSTN> Cannot parse integer from product prop displayVersionAfterWord for product ", canonName);
					displayString = DistManUtils.msg(installerAccess.getResourceBundle(), verKey, nodeString, version);					
				}
			}
		}

      stateChanged = false;
    }
    else {
      // Without a version, the noVerKey pattern receives only the node name, plus unsupportedLabel
      // when one is set.
      if (unsupportedLabel != null) {
	      displayString 		= DistManUtils.msg(installerAccess.getResourceBundle(), noVerKey, nodeString, unsupportedLabel);
      } else {
        displayString = DistManUtils.msg(installerAccess.getResourceBundle(), noVerKey, nodeString);
      }
      stateChanged = false;
    }

    // Trimming removes the trailing space that the word loop leaves, and any padding from the
    // resource patterns.
    displayString = displayString.trim();

    return displayString;
  }

  /**
   * The parameter is the requested checked state. A disabled node can still be unchecked, but a
   * request to check it is ignored.
   */
  public void setChecked(boolean enabled) {
 
 	if(!isEnabled() && enabled) return;

	super.setChecked(enabled);
  }

  public String getDescriptionText() {
	return descriptionText;
  }

  public void setDescriptionText(String descriptionText) {
	this.descriptionText = descriptionText;
  }
	
}
