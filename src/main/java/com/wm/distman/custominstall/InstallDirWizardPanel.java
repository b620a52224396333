package com.wm.distman.custominstall;

import com.softwareag.installer.utils.Util;
import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IWindowsHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.install.BrowserLauncher;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.Console;
import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMLog;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DSConnect;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerWizardPanel;
import com.wm.distman.install.InstallConfigInfo;
import com.wm.distman.install.InstallerClassLoader;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.SAGEnv;
import com.wm.distman.install.StringListDialog;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Wizard panel that requests the installation directory, the host name
 * and, on Windows, the start menu folder.
 */
public class InstallDirWizardPanel extends GenericInstallerWizardPanel {

    protected InstallDirEventHandler    eventHandler;
    /**
     * Editable install directory in GUI mode; installOkToContinue and installOkToPrevious read and
     * trim its text when not in console mode, and the browse handler writes the chooser result
     * into it.
     */
    protected JTextField                dirField; //install dir
    /**
     * The start menu label and field are created only on Windows by installSetupGUI and are set to
     * null elsewhere, so every read of them is guarded by a Windows check or a null test.
     */
    protected JLabel                    startMenuFolderLabel;
    protected JTextField                startMenuFolderField;
    protected DMButton                  browseButton;
    /**
     * Working installation directory. It may come from setSilentInstallDir, from the installer's
     * own install dir, or from a remembered or configured default in installInit, and it is
     * replaced by the checked value in installOkToContinue before that value is passed to
     * installerAccess.
     */
    protected String                    installDir;
    /**
     * Windows start menu folder name. installInit picks a default, preventStartMenuSharing may
     * rename it to avoid a folder owned by another installation, and installOkToContinue commits
     * it.
     */
    protected String                    startMenuFolder;
    private JLabel                      hostNameLabel;
    private JTextField                  hostNameField;
    /**
     * Host name given to installerAccess at the end of installOkToContinue; it comes from the
     * silent setter, the hostName command line switch, ServerSideUtils.getHostName, the console
     * prompt or, in GUI mode, the host name field.
     */
    private String                      hostName;
    /**
     * Becomes true after installExecute first consults the hostName switch, so later visits to the
     * panel keep the value the user typed instead of reapplying the switch.
     */
    private boolean                     hostNameSwitchRead = false;
    /**
     * Directory typed at the console prompt in installExecute; installOkToContinue and
     * installOkToPrevious use it instead of the text field when consoleInstall is set.
     */
    protected String                    consoleInstallDir;
    /**
     * Start menu folder typed at the Windows console prompt; installOkToPrevious passes it to
     * installerAccess when going back, and in console mode verifyStartMenuMove's result is stored
     * here too.
     */
    protected String                    consoleStartMenuFolder;
    /**
     * Created in installInit and uninstallInit only on Windows; the previous-install lookup in
     * installInit, preventStartMenuSharing and verifyStartMenuMove dereference it, so they depend
     * on one of those init methods having run first.
     */
    private StartMenuUtils              smu; // for windows installations
    /**
     * Compared with String.equals in verifyWindowsInstallDir, so a path that differs from the last
     * warned one only in letter case triggers the spaces warning again.
     */
    private String                      lastSpacesWarningDir; // only
                                                              // display
                                                              // the warning
                                                              // about
                                                              // spaces in
                                                              // dir once
								// per dir


    public boolean isConsoleEnabled () {
        return true;
    }

    public boolean isSilentEnabled () {
        return true;
    }

    public String getSilentStartMenuFolder () {
	return startMenuFolder;
    }

    /**
     * Stores the folder as given; on Windows it is checked by verifyStartMenu and
     * preventStartMenuSharing only when installOkToContinue runs.
     */
    public void setSilentStartMenuFolder (String startMenuFolder) {
        DebugLog.println("IDWP> *** Setting silent startMenuFolder to: " + startMenuFolder);
        this.startMenuFolder = startMenuFolder;
    }

    public String getSilentInstallDir () {
        return installDir;
    }
	
    /**
     * For edit-script and scripted installs installExecute keeps this value and only computes a
     * host name when it is still null.
     */
    public void setSilentHostName (String hostName) {

        ServerLog.println ("IDWP> set silent host name to ", hostName);
        this.hostName = hostName;
    }
	
    public String getSilentHostName () {
        return hostName;
    }

    /**
     * When the replaceTilde feature is on, the path goes through DistManUtils.replaceTilde before
     * it is stored; installOkToContinue applies the same replacement to the final choice, so
     * directories from other sources get it as well.
     */
    public void setSilentInstallDir (String installDir) {

	if (installerAccess.isFeatureEnabled ("replaceTilde")) {
            ServerLog.println("IDWP> silent,possible replaceTilde");
            installDir = DistManUtils.replaceTilde(installDir);
	}

        DebugLog.println("IDWP> *** Setting silent installDir to: " + installDir);
        this.installDir = installDir;
    }
    
    /**
     * Decides whether the panel is shown. It returns false for image writer installs, revert
     * installs with archiving, image script writes, and script editing where no directory is known
     * yet and the record file exists; every other case returns true.
     */
    public boolean isInstallPanelEnabled() {		
        new ServerSideUtils (installerAccess);

	DebugLog.println ("IDWP> Call isInstallPanelEnabled ()");
	DebugLog.println ("IDWP> archiving? " + FeatureEnabledChecker.isFeatureEnabled (installerAccess, "archiving"));

        InstallerProductProps ipp = 
                installerAccess.getInstallerProductProps ();

        ServerLog.println ("IDWP> server version: ",
                installerAccess.getInstallerVersion(false));

        // Do platform compatibility check for the required components
        if (!installerAccess.isFeatureEnabled ("requiresPlatformExclude")) {
            ServerLog.println ("IDWP> client does not support processPlatformExclude");
	} else {
            ServerLog.println ("IDWP> call processPlatformExclude");
            ipp.processPlatformExclude ("requiresRegexp", 
                    "requiresVersionRegexp", true);
        }
	// Do platform compatibility check to see if we show optional components
        if (!installerAccess.isFeatureEnabled ("optionalPlatformExclude")) {
            ServerLog.println ("IDWP> client does not support processOptionalPlatformExclude");
	} else {
            ServerLog.println ("IDWP> call processOptionalPlatformExclude");
            ipp.processOptionalPlatformExclude ("optionalRegexp", 
                    "optionalVersionRegexp", true);
	}
	
	

        if ((installerAccess.isImageWriterInstall()) ||
            ((FeatureEnabledChecker.isFeatureEnabled (installerAccess, "archiving")) 
                 && installerAccess.isRevertInstall())) {
		DebugLog.println("IDWP> return false");
		return false;
	}

	if ((installerAccess.isFeatureEnabled ("imageScript")) &&
	    (installerAccess.isWriteImageScriptInstall())) {
		return false;
	}

	// if we are editing a script and no install dir section exists in the script, 
	// then skip this panel
	if ((installerAccess.isEditScriptInstall()) && (installDir == null)) {
	    File scriptFile = new File (installerAccess.getRecordFilename ());
	    if (scriptFile.exists ()) {
		try {
		    installerAccess.setInstallDir ("/");
		} catch (IllegalAccessException iae) {}
		ServerLog.println ("IDWP> editing script without an install dir, skip InstallDirWizardPanel");
		return false;
	    }
	}

	return true;
    }

    /**
     * Prepares defaults before the panel is shown. The directory is chosen in this order: the
     * install dir already on installerAccess (which replaces a silent value), then for interactive
     * runs with the sagpref feature the directory last used with the same server URL base, then
     * the product's sandbox default, then a fixed platform path; on non-Windows hosts a container
     * image build takes its fixed path before the remembered and sandbox values. On Windows it
     * then picks a start menu folder and makes sure no other installation uses it. Always returns
     * true.
     */
    public boolean installInit () {

	DebugLog.println ("IDWP> installInit");

        new ServerSideUtils (installerAccess);

	if (installerAccess.isFeatureEnabled ("ISAGEnvironmentManagerClient")) {
            try {
                installerAccess.setSAGEnvironmentManager (SAGEnvironmentManager.getManager ());
            } catch (IllegalAccessException iae) {
                ServerLog.errorln ("IDWP> should be able to do so, but cannot"+
                     "set ISAGEnvironmentManager instance: "+iae.getMessage ());
                DebugLog.printStackTrace (iae);
            }
	} else {
	    ServerLog.warnln ("IDWP> ISAGEnvironmentManager is not supported!");
	}

	if (ServerSideUtils.isAnyWindows ()) {
            smu = new StartMenuUtils (installerAccess);
	}

        // get the commandLineSwitch 
        String clInstallDir = installerAccess.getInstallDir ();
        if (clInstallDir != null) {
            installDir = clInstallDir;
        } 

	String urlInstallDir = null;

	// Remembered directories are keyed by the DSConnect URL base; a null base, a missing map or no
	// connection all leave urlInstallDir null, which falls through to the configured defaults.
	if ((installDir == null) && installerAccess.isFeatureEnabled ("sagpref") && installerAccess.isInteractiveInstall ()) {

	    SAGEnv sage = new SAGEnv (installerAccess);
	    Map<String, String> lastInstallDirMap = sage.getLastInstallDirs ();
	    DSConnect dsc = null;
	    try {
		dsc = installerAccess.getDSConnect ();
	    } catch (IllegalAccessException iae) {}
	    if (dsc != null) {
		if (lastInstallDirMap != null) {
		    String urlBase = dsc.getURLBase ();
		    if (urlBase != null)
			urlInstallDir = lastInstallDirMap.get (urlBase);
		    ServerLog.println ("IDWP> retrieve the last install Dir for ", urlBase, " : ", urlInstallDir);
		}
	    }
	}
	
        // if no commandlinSwitch is defined, use the defaults
        if (installDir == null) {
            ServerLog.println ("IDWP> installDir is null, use default");
            if (ServerSideUtils.isAnyWindows ()) {
		if (urlInstallDir != null) {
		    installDir = urlInstallDir;
		} else {
                    installDir = getSandboxCustomString (
                            "defaultWindowsInstallDir");
		}
		// A default without a drive prefix is made absolute on the Windows root. For example, a
		// sandbox value "Apps\Tool" becomes "C:\Apps\Tool" when getWinDirRoot returns "C:\", while
		// "D:\Tool" is kept because its second and third characters are ":\".
		if (installDir != null) {
		    if (installDir.length() < 3 || 
			    installDir.charAt(1) != ':' ||
			    installDir.charAt(2) != '\\') {
			installDir = getWinDirRoot () + installDir;
		    } 
		} else {
                    installDir = getWinDirRoot () + "SoftwareAG";
                    DebugLog.println("IDWP> no sandbox default is defined, set it to: "
				     + installDir);
		}
            } else {
		// For a container image build the directory is a fixed path under /Applications on OSX and
		// under /opt elsewhere, and the null checks below then skip the remembered and sandbox
		// values.
		if (installDir == null && installerAccess.isFeatureEnabled("dockerCreateImageEnabled") && installerAccess.isDockerCreateImage()) {
		    if (ServerSideUtils.isPlatform ("OSX"))
			installDir = "/Applications/SoftwareAG";
		    else
			installDir = "/opt/softwareag";
		}
		if (installDir == null) {
		    if (urlInstallDir != null) {
			installDir = urlInstallDir;
		    } else {
			installDir = getSandboxCustomString (
							     "defaultUNIXInstallDir");
		    }
		}
		if (installDir == null) {
		    if (ServerSideUtils.isPlatform ("OSX"))
			installDir = "/Applications/SoftwareAG";
		    else
			installDir = "/opt/softwareag";
                    ServerLog.println("IDWP> no sandbox default is defined, set it to: "
				      + installDir);
		}
            }
            DebugLog.println("IDWP> installDir is now: " + installDir);
        }
	

	// Non-Windows installs stop here; the start menu handling below applies only to Windows.
	if (! DistManUtils.isAnyWindows ())
	    return true;
	
	// really, we should have the remote menuFolder by now.
	// if not, look for previous installations...
	if (startMenuFolder == null) {
	    if (installerAccess.isFeatureEnabled ("noSetStartMenuFolder"))
		startMenuFolder = installerAccess.getStartMenuFolder ();
	    if (startMenuFolder == null) {
                ServerLog.println("IDWP> look for previous start menu values");
                // The hash maps each start menu folder name to the installation directory that
                // owns it; File.equals compares the two paths, and the loop stops at the first
                // matching entry in the table's enumeration order.
                Hashtable sMenuHash = smu.buildStartMenuHash(null);  
                Enumeration e = sMenuHash.keys ();
                while (e.hasMoreElements ()) {
                    String sMenuKey = (String) e.nextElement ();
                    String installDirVal = (String) sMenuHash.get (sMenuKey);
                    ServerLog.println ("IDWP> found start menu ", sMenuKey,
				       " from install dir ", installDirVal);
                    if (installDirVal == null)
                        continue;
                    File prevInstallDir = new File (installDirVal);
                    File installDirFile = new File (installDir);
                    if (prevInstallDir.equals (installDirFile)) {
                        // then use this one
                        startMenuFolder = sMenuKey;
                        ServerLog.println ("IDWP> set start menu folder to ", 
					   startMenuFolder, 
                            " the folder from a previous install");
                        break;
                    }
                }
	    }
	    
	    if (startMenuFolder == null) {

		startMenuFolder = getSandboxCustomString (
	    			    "defaultStartMenuFolder");
                if (startMenuFolder == null)
		    startMenuFolder = msg ("InstallDirWizardPanel.defaultStartMenuFolder");

		
		// set the default in the GAV so that it can be 
		// saved at the end
		try {
		    installerAccess.setStartMenuFolder (startMenuFolder);
                } catch (IllegalAccessException iae) {}
	    }
	}

	// make sure that the start menu is used by nobody else.
        // while it probably doesn't make sense to process 
        // start menu folders if the start menu has already been
        // pre-chosen, we still need to make sure that there is 
        // no conflict in the installation directory home
	startMenuFolder = preventStartMenuSharing (startMenuFolder, 
                                                   installDir, false);

	return true;
    }


    /**
     * Chooses the resource text for the directory prompt. installExecute passes the container
     * image variant through String.format with the install directory, so that resource is used as
     * a format pattern.
     */
    protected String installDirLabel () {

	String dirLabelTextIdent = null;
	if (installerAccess.isDockerCreateImage()) {
	    return msg("InstallDirWizardPanel.directoryDockerLabel");
	}
	if (ServerSideUtils.isAnyWindows ()) {
            dirLabelTextIdent = "InstallDirWizardPanel.directoryWindowsLabel";
	} else {
            dirLabelTextIdent = "InstallDirWizardPanel.directoryUNIXLabel";
	}

	return msg (dirLabelTextIdent);
    }

    /**
     * Creates the GUI components for the panel.
     */
    public boolean installSetupGUI () {
        // Use GridBagLayout to lay out the panel; a dummy component at
        // the bottom takes up the extra space.
        GridBagLayout Gbl = new GridBagLayout ();
        // One GridBagConstraints object is reused for every component; each block resets the
        // fields it needs and gridy is only ever incremented, so the order of the blocks below is
        // the row order of the form.
        GridBagConstraints Gbc = new GridBagConstraints ();
        DMPanel topPanel = installerAccess.getPanel ();
        topPanel.setLayout (Gbl);

	String dirLabelText = installDirLabel ();

	if (ServerSideUtils.isAnyWindows ()) {
	    startMenuFolderLabel = new JLabel (msg ("InstallDirWizardPanel.startMenuFolderLabel"));
            ServerSideUtils.setDefaultFont (false, startMenuFolderLabel);
	    // The field starts with the folder computed in installInit.
	    startMenuFolderField = new JTextField (startMenuFolder, 20);
	    if (installerAccess.isFeatureEnabled ("setDefaultFont"))
		DistManUtils.setDefaultFont (false, startMenuFolderLabel);
	} else {
	    startMenuFolderLabel = null;
	    startMenuFolderField = null;
	}

	JLabel hostNameLabel = new JLabel (msg ("InstallDirWizardPanel.hostNameLabel"));
        ServerSideUtils.setDefaultFont (false, hostNameLabel);
	// Starts empty; installExecute fills it through setText once a host name is known.
	hostNameField = new JTextField ("", 20);

	// input methods are disabled for text fields on non-Windows platforms
	if (! ServerSideUtils.isAnyWindows ()) {
	    hostNameField.enableInputMethods (false);
	}
	if (installerAccess.isFeatureEnabled ("setDefaultFont"))
	    DistManUtils.setDefaultFont (false, hostNameLabel);


        JLabel fileLabel = new JLabel (dirLabelText);
        ServerSideUtils.setDefaultFont (false, fileLabel);

        // Pre-filled with the directory chosen in installInit.
        dirField = new JTextField (installDir, 20);

	if (! ServerSideUtils.isAnyWindows ()) {
	    dirField.enableInputMethods (false);
	}
    
	if (installerAccess.isFeatureEnabled ("setDefaultFont"))
	    DistManUtils.setDefaultFont (false, fileLabel);

        browseButton = new DMButton (msg ("InstallDirWizardPanel.browseButton"));
        // The handler reacts only to events whose source is browseButton.
        browseButton.addActionListener 
                (new InstallDirEventHandler (installerAccess.getPanel ()));

	if (ServerSideUtils.isAnyWindows ()) {
	    // pressing enter in the direcory field causes the
	    // start menu text field to be selected for editing
	    dirField.addKeyListener 
		(new InstallDirWizardPanelKeyListener (startMenuFolderField, false));
	    // pressing enter in the startMenuFolder field causes
	    // next to be chosen
	    startMenuFolderField.addKeyListener 
		(new InstallDirWizardPanelKeyListener (installerAccess.getNextButton (), true));
	}
	
	DMLabel description1 = null;
	description1 = new DMLabel (msg ("InstallDirWizardPanel.topDescription"));

	DMLabel description1_1 = null;
	// The extra Program Files note is created only on Windows; when it is null its row is skipped
	// and the rows below move up.
	if (DistManUtils.isAnyWindows ())
	    description1_1 = new DMLabel (msg ("InstallDirWizardPanel.programFilesDescription"));

	DMLabel description2  = new DMLabel (msg ("InstallDirWizardPanel.hostNameDescription"));

	// description3 is created on every platform but added to the panel only inside the Windows
	// block further down.
	DMLabel description3  = new DMLabel (msg ("InstallDirWizardPanel.startMenuDescription"));
	

	Gbc.anchor = GridBagConstraints.NORTHWEST;
	Gbc.fill = GridBagConstraints.HORIZONTAL;

        // Add the top description
        Gbc.gridx = 0;
	Gbc.gridy = 0;
	Gbc.gridwidth = GridBagConstraints.REMAINDER;
	Gbc.gridheight = 1;
	Gbc.weightx = 1.0;
	Gbc.weighty = 0.0;
	Gbc.insets = new Insets (10,16,6,16);
	Gbl.setConstraints (description1, Gbc);		       

	topPanel.add (description1);

        // With 0.2 and 0.8, extra width is split so the label column gets one fifth and the field
        // column four fifths; the browse button has weight 0 and keeps its preferred width.
        double labelWeight = 0.2; // we need a ratio to define the label
                                  // width for the panels 
        double fieldWeight = 1.0 - labelWeight;

        
	if (description1_1 != null) {
	    Gbc.anchor = GridBagConstraints.NORTHWEST;
	    Gbc.fill = GridBagConstraints.HORIZONTAL;

	    Gbc.gridx = 0;
	    Gbc.gridy++;
	    Gbc.gridwidth = GridBagConstraints.REMAINDER;
	    Gbc.gridheight = 1;
	    Gbc.weightx = 1.0;
	    Gbc.weighty = 0.0;
	    Gbc.insets = new Insets (6,16,6,16);
	    Gbl.setConstraints (description1_1, Gbc);		       
	    
	    topPanel.add (description1_1);
	}


        // Now put in the directory row: the label (right justified),
        // the field and the browse button.
	Gbc.anchor = GridBagConstraints.EAST;
	Gbc.fill = GridBagConstraints.NONE;

        // gridx is still 0 from the description rows, so the label lands in column 0, the field in
        // column 1 and the browse button, spanning the rest of the row, in column 2.
        Gbc.gridy++;

        Gbc.gridwidth = 1;
	Gbc.gridheight = 1;
	Gbc.weightx = labelWeight;
	Gbc.weighty = 0.0;
	Gbc.insets = new Insets (4, 4, 4, 4);
	Gbl.setConstraints (fileLabel, Gbc);
	topPanel.add (fileLabel);


        Gbc.anchor = GridBagConstraints.WEST;
        Gbc.fill = GridBagConstraints.HORIZONTAL;

	Gbc.gridx++;
	Gbc.gridwidth = 1;
	Gbc.gridheight = 1;
	Gbc.weightx = fieldWeight;
	Gbc.weighty = 0.0;
	Gbc.insets = new Insets (4, 4, 4, 4);
	Gbl.setConstraints (dirField, Gbc);
	topPanel.add (dirField);


        Gbc.anchor = GridBagConstraints.WEST;
        Gbc.fill = GridBagConstraints.NONE;

        Gbc.gridx++;
	Gbc.gridwidth = GridBagConstraints.REMAINDER;
	Gbc.gridheight = 1;
	Gbc.weightx = 0.0;
	Gbc.weighty = 0.0;
	Gbc.insets = new Insets (4, 4, 4, 16);
	Gbl.setConstraints (browseButton, Gbc);
	topPanel.add (browseButton);

        Gbc.anchor = GridBagConstraints.NORTHWEST;
	Gbc.fill = GridBagConstraints.HORIZONTAL;

	Gbc.gridx = 0;
	Gbc.gridy++;
	Gbc.gridwidth = GridBagConstraints.REMAINDER;
	Gbc.gridheight = 1;
	Gbc.weightx = 1.0;
	Gbc.weighty = 0.0;
	// The large top inset separates the host name section from the directory row.
	Gbc.insets = new Insets (40, 16, 6, 16);
	Gbl.setConstraints (description2, Gbc);		       
	
	topPanel.add (description2);

        // show the host name field
	Gbc.anchor = GridBagConstraints.EAST;
	Gbc.fill = GridBagConstraints.NONE;

	Gbc.gridx = 0;
        Gbc.gridy++;

        Gbc.gridwidth = 1;
	Gbc.gridheight = 1;
	Gbc.weightx = labelWeight;
	Gbc.weighty = 0.0;
	Gbc.insets = new Insets (4, 4, 4, 4);
	Gbl.setConstraints (hostNameLabel, Gbc);
	topPanel.add (hostNameLabel);


        Gbc.anchor = GridBagConstraints.WEST;
        Gbc.fill = GridBagConstraints.HORIZONTAL;

	Gbc.gridx++;
	Gbc.gridwidth = GridBagConstraints.REMAINDER;
	Gbc.gridheight = 1;
	Gbc.weightx = fieldWeight;
	Gbc.weighty = 0.0;
	Gbc.insets = new Insets (4, 4, 4, 16);
	Gbl.setConstraints (hostNameField, Gbc);
	topPanel.add (hostNameField);

	if (ServerSideUtils.isAnyWindows ()) {
	    Gbc.anchor = GridBagConstraints.NORTHWEST;
	    Gbc.fill = GridBagConstraints.HORIZONTAL;
	    
	    Gbc.gridx = 0;
	    Gbc.gridy++;
	    Gbc.gridwidth = GridBagConstraints.REMAINDER;
	    Gbc.gridheight = 1;
	    Gbc.weightx = 1.0;
	    Gbc.weighty = 0.0;
	    Gbc.insets = new Insets (40, 16, 6, 16);
	    Gbl.setConstraints (description3, Gbc);		       

	    topPanel.add (description3);
	    
	    Gbc.anchor = GridBagConstraints.EAST;
	    Gbc.fill = GridBagConstraints.NONE;

	    Gbc.gridx = 0;
	    Gbc.gridy++;

	    Gbc.gridwidth = 1;
	    Gbc.gridheight = 1;
	    Gbc.weightx = labelWeight;
	    Gbc.weighty = 0.0;
	    Gbc.insets = new Insets (4, 4, 4, 4);
	    Gbl.setConstraints (startMenuFolderLabel, Gbc);
	    topPanel.add (startMenuFolderLabel);


	    Gbc.anchor = GridBagConstraints.WEST;
	    Gbc.fill = GridBagConstraints.HORIZONTAL;
	    
	    Gbc.gridx++;
	    Gbc.gridwidth = GridBagConstraints.REMAINDER;
	    Gbc.gridheight = 1;
	    Gbc.weightx = fieldWeight;
	    Gbc.weighty = 0.0;
	    Gbc.insets = new Insets (4, 4, 4, 16);
	    Gbl.setConstraints (startMenuFolderField, Gbc);
	    topPanel.add (startMenuFolderField);


	} // end of Windows-only text fields

        // Now a dummy panel
        DMPanel dummyPanel3 = new DMPanel ();
	Gbc.anchor = GridBagConstraints.WEST;
	Gbc.fill = GridBagConstraints.BOTH;
	Gbc.gridx = 0;
	Gbc.gridy++;
	Gbc.gridwidth = GridBagConstraints.REMAINDER;
	Gbc.gridheight = GridBagConstraints.REMAINDER;
	Gbc.weightx = 1.0;
	// This filler is the only component with vertical weight, so all spare height goes to it and
	// the form rows stay at the top of the panel.
	Gbc.weighty = 1.0;
	Gbc.insets = new Insets (0, 0, 0, 0);
	Gbl.setConstraints (dummyPanel3, Gbc);
	topPanel.add (dummyPanel3);

        return true;
    }

    /**
     * Runs the console mode behavior for this panel.
     */
    public boolean installExecute () {
	
	// Records this installer's version on installerAccess when the installerVersion feature allows
	// it, each time the panel executes.
	setInstallerServerVersion ();

	// For script editing and scripted runs, a host name set by the silent setter is kept and one
	// is computed only if none exists.
	if ((installerAccess.isEditScriptInstall()) || (installerAccess.isScriptedInstall(true))) {
	    if (hostName == null)
		hostName = ServerSideUtils.getHostName (installerAccess);
	} else {
	    // get a host name...

	    // we only do this at the beginning of a skeleton install
	    // after that, we use whatever hostName has been saved,
	    // or use the getHostName () method.
	    // the only thing we do here is to set the hostname
	    // to the command mode switch.  We do that only once
	    // because the user may have changed it via a text
	    // edit field and we don't want to over-write his edits.
            if (! hostNameSwitchRead) {
                String hostSwitch = installerAccess.getCommandLineSwitch ("hostName");
                if (hostSwitch != null) {
                    hostName = hostSwitch;
                } else {
		    // to make sure, check for null.
		    if (hostName == null)
			hostName = ServerSideUtils.getHostName (installerAccess);
		}
		ServerLog.println ("IDWP> hostName switch is ", hostSwitch);
		hostNameSwitchRead = true;
	    }
        }

	// need to do this regardless of interactive check below...
        ServerLog.println ("IDWP> setting hostName to ", hostName);
        // In GUI mode the field is updated through setText, which moves the update onto the event
        // dispatch thread.
        if (! consoleInstall) {
	    setText (hostNameField, hostName);	
        }

	// Interactive console mode prompts here; the loop repeats until verifyInstallDir accepts the
	// entry, and each rejection is reported by verifyInstallDir itself.
	if (consoleInstall && installerAccess.isInteractiveInstall()) {

	System.out.println ();

	do {
	    String dirLabelTextIdent = installDirLabel ();
            boolean isCreateDockerImage = installerAccess.isDockerCreateImage();
            String exitChar = msg("Console.exitChar");
            // For a container image build the prompt shows the current directory and offers only
            // the exit character or pressing enter, with installDir as the default answer.
            if (isCreateDockerImage) {
                System.out.println(String.format(dirLabelTextIdent, installDir));
                Vector<String> possibleResponses = new Vector<String>();
                possibleResponses.add(exitChar);
                possibleResponses.add("Press enter");
                consoleInstallDir = Console.ListQuery(null, msg("InstallDirWizardPanel.dockerDirectoryResponseMessage"), installDir, possibleResponses);
            } else {
                System.out.println(msg("InstallDirWizardPanel.bannerLabel"));
                System.out.println();
                consoleInstallDir = Console.TextQuery
                        (null, dirLabelTextIdent + " ", installDir);
            }
	    // The console version of the query can add a newline, so
	    // we strip it here.
	    consoleInstallDir = consoleInstallDir.trim();
	    
            // Typing the exit character in any letter case ends the installer through
            // Cleanup.exit.
            if (exitChar.equalsIgnoreCase(consoleInstallDir)) {
                Cleanup.exit();
            }

			// For container image builds the typed answer is replaced by a new directory under the
			// installer script home named installation_dir_ plus the image name with illegal
			// characters turned into dashes. On success its absolute path becomes the answer and,
			// unless a script is being written or read, the debug log moves to
			// install/logs/installLog.txt inside it; if creation fails the typed answer is kept
			// and the error is only logged.
			if (isCreateDockerImage) {
				String installerScriptHome = Util.getInstallerScriptHome().toString();
				/* If the installer script home is not available, use the entered directory */
				if (installerScriptHome == null)  {
					installerScriptHome = consoleInstallDir;
				}
				String suffixWithoutIllegalCharacters = replaceIllegalCharacters(installerAccess.getCommandLineArgs().getDockerImageName());
				Path newInstallationDirectory = Paths.get(installerScriptHome, "installation_dir_" + suffixWithoutIllegalCharacters);
				try {
					newInstallationDirectory = Files.createDirectories(newInstallationDirectory);
					consoleInstallDir = newInstallationDirectory.toAbsolutePath().toString();
					if ((!installerAccess.getCommandLineArgs().isWriteScript()) && (!installerAccess.getCommandLineArgs().isReadScript())) {
						DebugLog.setDebugLogFile(new File(consoleInstallDir, "install/logs/installLog.txt"));
					}
				} catch (IOException e) {

					DebugLog.debug(12, "Cannot create directory " + newInstallationDirectory.toAbsolutePath().toString() + " because: " + e.getMessage() + e.getStackTrace());
				}
			}
	} while (!verifyInstallDir (consoleInstallDir));
	

	// The start menu folder is asked only on Windows, with startMenuFolder as the default answer.
	if (ServerSideUtils.isAnyWindows ()) {
	    consoleStartMenuFolder = Console.TextQuery
		(null, msg ("InstallDirWizardPanel.startMenuFolderLabel"), startMenuFolder);
	}


	System.out.println ();

	System.out.println (msg ("InstallDirWizardPanel.hostNameDescription"));
	System.out.println ();
	// The host name prompt defaults to the value settled at the start of this method.
	hostName = Console.TextQuery (null, msg ("InstallDirWizardPanel.hostNameLabel") + " ",
				      hostName);
	}

        if (! consoleInstall) {
            // Puts keyboard focus on the Next button in GUI mode.
            nextButton.requestFocusInWindow ();
        }
        return true;
    }

	/**
	 * Maps each character in the general illegal set, plus "/" on Windows or space and tab
	 * elsewhere, to one dash and copies all others, so the length is kept. For example, on a
	 * non-Windows host "app(test) v2" becomes "app-test--v2". The sets are the same ones
	 * verifyInstallDir rejects.
	 */
	public String replaceIllegalCharacters(String suffix) {
		Set<Character> illegalCharacters = new HashSet<Character>();
		addCharactersToSet(illegalCharacters, "`!@#$%^&*()+={}[]|;\"'<>?,");
		String specificIllegalCharacters = ServerSideUtils.isAnyWindows() ? "/" : " \t";
		addCharactersToSet(illegalCharacters, specificIllegalCharacters);
		String replacedSuffix = "";
		for (int i = 0 ; i < suffix.length(); i++) {
			Character currentCharacter = suffix.charAt(i);
			if (illegalCharacters.contains(currentCharacter)) {
				replacedSuffix += "-";
			} else {
				replacedSuffix += currentCharacter;
			}
		}
		return replacedSuffix;
	}

	private void addCharactersToSet(Set<Character> set, String characters) {
		for (char character : characters.toCharArray()) {
			set.add(character);
		}
	}

    /**
     * Validates and commits the panel's values and returns false when one is rejected. The
     * sequence is: pick the raw values for the current mode, apply replaceTilde, strip trailing
     * separators, run the Windows start menu and path checks, run the general directory checks,
     * refuse unsupported overinstalls, then store the directory, start menu folder, debug log,
     * registry key and host name on installerAccess.
     */
    public boolean installOkToContinue() {
	
        // use newInstallDir rather than installDir in order to make sure
        // that we don't strip trailing \ or / until after verification.
        String newInstallDir = installDir;
	String newStartMenuFolder = startMenuFolder;

	// Interactive console runs use the answer from installExecute, non-interactive console runs
	// keep the silent values, and GUI runs read the text fields.
	if (consoleInstall) {
	    if (installerAccess.isInteractiveInstall ()) {
		newInstallDir = consoleInstallDir.trim();
		newStartMenuFolder = startMenuFolder;
	    }
	} else {
	    // console install mode reads the directory in the
	    // installExecute routine.
	    newInstallDir = dirField.getText().trim();
	    
	    if (ServerSideUtils.isAnyWindows ()) {
		newStartMenuFolder = startMenuFolderField.getText ();
		newStartMenuFolder = newStartMenuFolder.trim ();
	    }
        }

	if (installerAccess.isFeatureEnabled ("replaceTilde")) {
            ServerLog.println ("IDWP> possible replaceTilde");
            newInstallDir = DistManUtils.replaceTilde (newInstallDir);
	}

        // Strip trailing file separators to make sure we have a canonical
        // representation of installation directory.
        String endChar = "/";
        if (DistManUtils.isAnyWindows ())
            endChar = "\\";
	// Trailing separators are removed one at a time while more than two characters remain. For
	// example "/opt/apps//" becomes "/opt/apps" and "C:\Apps\" becomes "C:\Apps", while "/" is
	// kept unchanged and "C:\" is reduced to "C:", which verifyWindowsInstallDir then rejects as
	// too short.
	while (newInstallDir.endsWith (endChar) && (newInstallDir.length() > 2)) {
          	newInstallDir = newInstallDir.substring (0, newInstallDir.length() - 1);
            DebugLog.println ("IDWP> Strip tailing " + endChar + " off of installDir, now: " + newInstallDir);
        }
        DebugLog.println("IDWP> chosen installdir is " + newInstallDir);
        // On Windows the start menu checks come before the directory checks: the name must pass
        // verifyStartMenu, is renamed if another installation owns it, and in interactive runs may
        // be swapped back to the folder an earlier installation in this directory used.
        if (ServerSideUtils.isAnyWindows ()) {
            if (! verifyStartMenu (newStartMenuFolder))
                return false;
            // make sure that the start menu is used by nobody else.  We always
            // set the Add/Remove start menu entry to be the same as the
            // start menu folder, so we have the same name collisions no
            // matter what we pick.
            String switchStartMenuFolder = preventStartMenuSharing (newStartMenuFolder, newInstallDir, true);
            // When the name had to change, the GUI field shows the replacement so the user sees
            // which folder will be used.
            if (! switchStartMenuFolder.equals (newStartMenuFolder)) {
		if (! consoleInstall) {
		    if (startMenuFolderField != null)
			startMenuFolderField.setText (switchStartMenuFolder);
		}

                newStartMenuFolder = switchStartMenuFolder;
            }

	    if (installerAccess.isInteractiveInstall ()) {
		// If the user keeps the earlier folder, the field or console value is updated and false is
		// returned so the user sees the change before continuing.
		String movedSMenu = verifyStartMenuMove (newInstallDir, newStartMenuFolder);
		if (! movedSMenu.equals (newStartMenuFolder)) {
		    ServerLog.println ("IDWP> new folder: ", movedSMenu, 
				       " entered folder: ", newStartMenuFolder);
		    if (! consoleInstall) {
			// it is possible that the startMenuFolderField does
			// not really exist, if we are running on WinOnlyServer and
			// we are inheriting the pre-chosen values from the remote end
			if (startMenuFolderField != null)
			    startMenuFolderField.setText (movedSMenu);
		    }
		    if (consoleInstall)
			consoleStartMenuFolder = movedSMenu;
		    return false; // will cause the nextButton to stay unfrozen
		}
	    }

	    
            if (! verifyWindowsInstallDir (newInstallDir))
                return false;

            if (! consoleInstall) {
                newInstallDir = dirField.getText().trim();
            }
        }
	

	// A rejected silent directory ends the run through Cleanup.exit(1) right away.
	if (silentInstall) {
	    // in scripted mode, silent install occurs before any
	    // GUI info has been entered by the user.  We do,
	    // however, do command line validation in order to 
	    // allow the user to skip entry of some of the
	    // passed in arguments.  We want the entry errors
	    // to be aggregated so that more than one can
	    // be chosen at a time.
	    if (! verifyInstallDir(newInstallDir)) {
		Cleanup.exit (1);
	    }
	}



        // Console mode is not checked again here; an interactive console entry already passed
        // verifyInstallDir in the installExecute prompt loop.
        if ((! consoleInstall) && (!verifyInstallDir (newInstallDir)))
            return false;

                
        // For silent installs any colon in the stored directory must be followed by a backslash or
        // a slash: "C:\Apps" and "C:/Apps" pass, while "C:Apps" is reported and non-interactive
        // runs then exit with status 1.
        if (silentInstall) {

	    // silent install must have : followed by a slash
	    boolean badDir = false;
	    int index = installDir.indexOf (':');

	    if (index != -1) {
		if (installDir.charAt (index + 1) != '\\') {
		    if (installDir.charAt (index + 1) != '/') {
			badDir = true;
		    }
		}
	    }
	    if (badDir) {
		if (consoleInstall) {
		    System.out.println(msg ("InstallDirWizardPanel.invalidSilentInstallDir"));
		} else {
		    ServerSideUtils.errorMessage
			(installerAccess,
			 installerAccess.getPanel(),
			 msg ("InstallDirWizardPanel.invalidSilentInstallDir"));
		}
		if (! installerAccess.isInteractiveInstall ())
		    Cleanup.exit (1);
	    }
	}

        
        // Set it in our installer.
        DebugLog.println("IDWP> Set InstallDir to: " + newInstallDir);
        DebugLog.println("IDWP> Set menu folder to: " + newStartMenuFolder);
        // The directory is stored here, before the overinstall checks, because those checks read
        // the local products found under it.
        installDir = newInstallDir;


	// eliminate FPs as possible overinstall candidates
	installerAccess.getInstallerProductProps().
	    populateLocalInstallerProductProps (installDir);
	// now do a quick test of all products on the machine, to
	// see if they are too old to be overinstalled
	DebugLog.println ("IDW> checking local products in " + 
			  installDir + " to see if they are too old");
	// A non-null message means an installed product cannot be overinstalled; the error is shown,
	// non-interactive runs exit with status 1 and interactive runs get false.
	String overInstallMsg = overinstallOk ();
	if (overInstallMsg != null) {
	    ServerSideUtils.errorMessage (installerAccess, installerAccess.getPanel(),
					  overInstallMsg);
	    if (! installerAccess.isInteractiveInstall ()) {
		Cleanup.exit (1);
	    }
	    return false;
	}
	
	// if we are overinstalling/appinstalling, set the inferred
	// overinstall types
	setOverinstallTypes ();

        startMenuFolder = newStartMenuFolder;

	// Unless debugLogSovereignty is on, a debug log file installLog.txt inside the chosen
	// directory is opened when no writer exists yet and the directory is present, or, with the
	// debugFile feature or a container image build, when the current log file is a different file.
	// FileWriter starts that file empty.
	boolean setDebugLog = false;
	FileWriter fileWriter = null;
	File debugFile = null;

	if (! installerAccess.isFeatureEnabled("debugLogSovereignty")) { 
	    if ((installerAccess.getDebugLogFileWriter() == null) &&
		(new File (installDir)).isDirectory ()) {
		DebugLog.println("IDWP> set the debug log writer");
		setDebugLog = true;
	    }

	    if (installerAccess.isFeatureEnabled("debugFile")||installerAccess.isDockerCreateImage()) {
		File oldFile = installerAccess.getDebugLogFile ();
		File newFile = new File ( installDir + File.separator + "installLog" + ".txt");
		if ((oldFile != null) && 
		    (! oldFile.equals (newFile)) &&
		    (new File (installDir)).isDirectory ())
		    setDebugLog = true;
	    }
	    
	    try {
		if (setDebugLog) {
		    debugFile = new File (installDir + File.separator + "installLog" + ".txt");
		    fileWriter = new FileWriter (debugFile);
		}
            } catch (IOException io) {
		// do not set the debug log writer
            }
	}

        // A refused set in this block is logged and skips the remaining calls of the block, while
        // processing continues after it; initInstallerProductProps is placed after setInstallDir
        // so the chosen directory is already known.
        try {
	    if (ServerSideUtils.isAnyWindows ()) {
		installerAccess.setStartMenuFolder (startMenuFolder);
	    }
            installerAccess.setInstallDir (installDir);
	    
	    if (setDebugLog) {
		if (! installerAccess.isFeatureEnabled("debugLogSovereignty")) { 
		    installerAccess.setDebugLogFileWriter (fileWriter);
		    
		    if (installerAccess.isFeatureEnabled("debugFile")) {
			installerAccess.setDebugLogFile (debugFile);
		    }
		    if (installerAccess.isFeatureEnabled("updateLogs"))
			// note that logs may not yet have been started
			// as the installLog has just been set.
			DebugLog.updateLogs ();
		}
	    }

	    // only now can we check the preconditions file
	    installerAccess.getInstallerProductProps().initInstallerProductProps ();


        } catch (IllegalAccessException iae) {
            DebugLog.println("IDWP> illegal access exception: " + iae);
        }

	// ensure that the install directory matches the one recorded in the existing install config
	if (installerAccess.isFeatureEnabled("installConfigInfoRead")) {
	    try {
		String oldInstallDir = 
		    (new InstallConfigInfo (installerAccess)).readConfigProp ("installDir");
		if (oldInstallDir != null) {
		    String oldPath = (new File (oldInstallDir)).getAbsolutePath ();
		    String newPath = (new File (installDir)).getAbsolutePath ();
		    if ((! DistManUtils.isAnyWindows () && (! oldPath.equals (newPath))) ||
			(DistManUtils.isAnyWindows () && (! oldPath.equalsIgnoreCase (newPath)))) {
			if (installerAccess.isSilentInstall () && ! installerAccess.isEditScriptInstall ()) {
			    installerAccess.registerError (new InstallerError ("Installer", 0,
									       "New installation directory " + newPath + " does not match the existing installation directory " + oldPath));
			    Cleanup.exit (1);
			}
			InstallerDialog.errorMessage 
			    ("New installation directory " + newPath + " does not match the existing installation directory " + oldPath);
			return false;
		    }
		}
	    } catch (IOException e) {
		DebugLog.println ("IDWP> Exception while reading install config info: " + e.getMessage ());
	    }
	}

	// Resource jars that exist only locally are loaded from the chosen installation when local
	// products were found.
	if (installerAccess.getInstallerProductProps ().getLocalProducts () != null) {
	    localLocalJars (installDir);
	}

		
        DebugLog.println("IDWP> REGKEY? " + FeatureEnabledChecker.isFeatureEnabled (installerAccess, "registryKey") + " WIN? " + ServerSideUtils.isAnyWindows ());
        // Only Windows runs with the registryKey feature store an Uninstall registry key; each
        // call to calcRegistryBaseKey scans the registry again.
        if (ServerSideUtils.isAnyWindows() && FeatureEnabledChecker.isFeatureEnabled (installerAccess, "registryKey")) {
	    try {
                DebugLog.println ("IDWP> CALC registry key: " +
				  calcRegistryBaseKey ());
		installerAccess.setInstallerRegistryKey (calcRegistryBaseKey ());
	    } catch (IllegalAccessException iae) {
		DebugLog.println (1, "IDWP> Error: "+
			"cannot set base registry key, will cause "+
			"problems later");
	    }
        }

	ServerSideUtils.setupInstallLog (installerAccess);


	// cause old params files to be cleaned up
	ServerSideUtils ssu = new ServerSideUtils (installerAccess);
	ssu.cleanEditScriptPath (true, "install/portparams/portparams.xml");
	ssu.cleanEditScriptPath (true, "install/dbparams/dbparams.xml");
	


	// The GUI host name field is read last, so the user's edit wins over any switch or computed
	// value; installerAccess receives it only when the hostName feature is enabled.
	if (! consoleInstall) {
	    hostName = hostNameField.getText();
	}
	if (installerAccess.isFeatureEnabled ("hostName"))
	    installerAccess.setHostName (hostName);

        // If a migration log exists, its modification time, in milliseconds since the epoch as
        // File.lastModified gives it, is saved as the MigrationLogTimestamp package global.
        File logFile = ServerSideUtils.migrateLogFile (installerAccess);
        if ((logFile != null) && logFile.exists ()) {
            String tsString = Long.toString (logFile.lastModified ());
            ServerSideUtils.setPackageGlobalVar 
                (installerAccess, getClass(), 
                 "MigrationLogTimestamp",
 		 tsString);
        }

        return true;
    }


    /**
     * Saves what was entered, without validation or trailing separator stripping, so the values
     * reappear if the wizard returns to this panel; refused sets are ignored and it always returns
     * true.
     */
    public boolean installOkToPrevious() {
	// so that when we return to first panel, we install
	// the value the user has entered...

	String prevInstallDir = null;
	String prevStartMenuFolder = null;

	if (consoleInstall) {
	    prevInstallDir = consoleInstallDir;
	    if (ServerSideUtils.isAnyWindows ()) {
		prevStartMenuFolder = consoleStartMenuFolder;
	    }
	} else {
	    prevInstallDir = dirField.getText().trim();
	    if (ServerSideUtils.isAnyWindows ()) {
		prevStartMenuFolder = startMenuFolderField.getText().trim();
		// need to set here to avoid problems with
		// preventStartMenuSharing().
		startMenuFolder = prevStartMenuFolder;
	    }
	}

        try {
		installerAccess.setInstallDir (prevInstallDir);
		if (ServerSideUtils.isAnyWindows ()) {
                installerAccess.setStartMenuFolder (prevStartMenuFolder);
	    }
        } catch (IllegalAccessException iae) {}
        return true;
    }


    /**
     * Loads resource jars that are only in the local product set: the node names of the remote
     * jars are collected first, then each local jar whose node name is not among them is looked up
     * as install/jars/<nodeName>.jar under installDir. A missing jars folder stops the method;
     * jars the class loader already reports a timestamp for are skipped, and a jar that fails to
     * load is logged while the others are still tried.
     */
    protected void localLocalJars (String installDir) {
        InstallerProductProps ipp = 
                installerAccess.getInstallerProductProps ();
        InstallerClassLoader installerClassLoader =
                installerAccess.getInstallerClassLoader ();
        String [] remoteJars = ipp.getResourceJars 
                (installerAccess.getEncryptionLevel (), true);
        String [] localJars = ipp.getResourceJars 
                (installerAccess.getEncryptionLevel (), false);
        Hashtable remoteHash = new Hashtable ();
        if (remoteJars != null) {
            for (int i = 0; i < remoteJars.length; i++) {
                remoteHash.put (ipp.getNodeName (remoteJars [i]), remoteJars [i]);
            }
        }
                
        Vector resourceVector = new Vector ();
        if (localJars != null) {
            for (int i = 0; i < localJars.length; i++) {
                if (remoteHash.get (ipp.getNodeName (localJars [i])) == null) {
                    resourceVector.add (localJars [i]);
                }
            }
        }
        String [] resourceJars = DistManUtils.vectorToArray (resourceVector);

        if (resourceJars == null)
            return;
        File jarDir = new File (installDir +
                    File.separator + "install" + File.separator + "jars");
        if (! jarDir.exists ()) { 
            DebugLog.println ("ERROR: " + jarDir.toString() + " DOES NOT EXIST!");
            return;
        }

        File jarFiles [] = new File [resourceJars.length];
        long totalSize = 0;
        for (int i = 0; i < resourceJars.length; i++) {
            jarFiles [i] = new File 
                    (jarDir.getAbsolutePath() + File.separator + 
                     ipp.getNodeName (resourceJars [i])	+ ".jar"); 
        }

        for (int i = 0; i < jarFiles.length; i++) {
            int jarLoaded = installerClassLoader.jarTimeStamp (jarFiles [i].getName ());
                if (jarLoaded != -1) {
		    DebugLog.println ("Skip jar: " + jarFiles [i].getPath ());
                            //skip this jar since it already loaded.
                } else {
		    DebugLog.println ("Load in " + jarFiles [i].getPath ());
                    try {
                        installerClassLoader.addJar2 
                                (jarFiles [i], jarFiles [i].getName (),0, true);
                    } catch (IOException io) {
                        DebugLog.println ("IOEXception in DLIFP: " + io.getMessage ());
                    }
                }
        }
    }
	
    public boolean isUninstallPanelEnabled() {
        return true;
    }

    /**
     * Uninstall setup: it reads the directory from installerAccess, attaches the environment
     * manager when supported, sets the JVM paths, and on Windows finds the start menu folder by
     * matching the directory against the Uninstall registry keys, trying the WOW6432Node variant
     * first when ServerSideUtils reports those keys. If no key matches, an error is shown and
     * Cleanup.exit(1) is called. Every completed path returns false.
     */
    public boolean uninstallInit() {
        ServerLog.println ("IDWP> running uninstallInit");

	installDir = installerAccess.getInstallDir ();
        new ServerSideUtils (installerAccess);

	if (installerAccess.isFeatureEnabled ("ISAGEnvironmentManagerClient")) {
            try {
                installerAccess.setSAGEnvironmentManager 
                        (SAGEnvironmentManager.getManager ());
            } catch (IllegalAccessException iae) {
                ServerLog.errorln ("IDWP> should be able to do so, but cannot"+
                     "set ISAGEnvironmentManager instance: "+iae.getMessage ());
                DebugLog.printStackTrace (iae);
            }
	} else {
	    ServerLog.warnln ("IDWP> ISAGEnvironmentManager is not supported!");
	}

	if (ServerSideUtils.isAnyWindows ()) {
            smu = new StartMenuUtils (installerAccess);
	}

        // setJVMPaths reports the missing JDK itself; the method then returns false without
        // searching the registry.
        if (! setJVMPaths ())
            return false;


	// now find the start menu folder
	if (ServerSideUtils.isAnyWindows ()) {
	    boolean foundKeys = false;

            if (ServerSideUtils.wow6432NodeKeys ()) {
                // 0x80000002 is HKEY_LOCAL_MACHINE
                foundKeys = findMyRegKey (
                    ServerSideUtils.wow6432NodeKey (0x80000002,
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"));
            } else {
                ServerLog.println ("IDWP> no WOW6432NodeKeys");
            }

	    if (! foundKeys)
		foundKeys = findMyRegKey ("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");

	    if (! foundKeys) {
		entryError ("InstallDirWizardPanel.cannotFindRegistryKeys");
	    	Cleanup.exit (1);
	    }
	}

	return false;
    }


    /**
     * Handles the browse button: the file chooser opens at the field's current text, and the
     * chosen path is written back only when displayFileChooser returns true.
     */
    protected class InstallDirEventHandler implements ActionListener 
    {
        protected DMPanel topPanel;

        public InstallDirEventHandler (DMPanel topPanel) {
                this.topPanel = topPanel;
        }

        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            if (source == browseButton) {
                DebugLog.println ("IDWP> Browse button pushed");
                ServerSideFileChooser chooser = 
                    new ServerSideFileChooser 
                        (installerAccess, dirField.getText(), false, true);
                if (chooser.displayFileChooser())
                        dirField.setText (chooser.getText());
            }
        }
    }


    /**
     * Returns the root of the drive holding the Windows directory by walking up parent files; a
     * Windows directory "D:\Windows", for example, gives the canonical form of "D:\". If that
     * directory does not exist or its canonical path fails, "C:\" is used.
     */
    protected String getWinDirRoot () {
	IWindowsHelper iWH = installerAccess.createWindowsHelper ();
        File winDir = new File (iWH.getWindowsDirectory ());
	if (! winDir.exists ())
	    return "C:\\";
	while (winDir.getParentFile () != null) {
	    winDir = winDir.getParentFile ();
	}
	try {
	    return winDir.getCanonicalPath ();
	} catch (IOException io) {
	    DebugLog.println (2, "Warning: IO Exception in InstallDirWizardPanel, getWinDirRoot ():" + io.getMessage());
	    return "C:\\";
	}
    }

    /**
     * Returns true if the install directory already holds an installation
     * whose suite or version (read from the first install/products/*.prop
     * file) differs from the suite and version of this installer.
     */
    protected boolean incompatibleInstallDir (String installDir) {      
        String extractSuite = null;
        String extractVersion = null;
        boolean done = false;

        DebugLog.println("IDWP> Check for incompatibleInstallDir");
        File installSubdir = new File (installDir + File.separator + "install");
        if (installSubdir.exists() && installSubdir.isDirectory()) {
            DebugLog.println("IDWP> Check in " + installSubdir.getAbsolutePath());
            File propsDir =
                new File (installSubdir, "products");
                if (propsDir.exists() && propsDir.isDirectory()) {
                        File [] dirContents = propsDir.listFiles();
                        // Only the first regular .prop file found in listFiles order is scanned,
                        // and the scan of that file stops at the first line the pattern matches.
                        for (int j = 0; (j < dirContents.length) && (!done); j++) {
                                if (dirContents [j].getName().endsWith(".prop") &&
                                        dirContents [j].isFile()) {
                                        done = true;
                                        DebugLog.println(6, "IDWP> Scanning " + dirContents[j].getAbsolutePath());
					try {
					    // A line such as "name=Suite/10.5/extra" yields suite "Suite" and version
					    // "10.5": the key may not contain a slash or an equals sign, and each
					    // group stops at the next slash.
					    Pattern suiteVersionRE = Pattern.compile ("^[^/=]+=([^/]+)/([^/]+)");
					    BufferedReader bR = DistManUtils.openBufferStream (dirContents [j]);
					    if (bR != null) {
                                                String line = null;
						while ((line = bR.readLine ()) != null) {
						    Matcher m = suiteVersionRE.matcher (line);
						    if (m.find ()) {
							extractSuite = m.group (1);
							extractVersion = m.group (2);
							DebugLog.println ("IDWP> Found suite " + extractSuite + " and version " + extractVersion);
							break;
						    }
						}
						bR.close ();
					    }
					} catch (PatternSyntaxException rese) {
					    DebugLog.println (1, "WARNING: PatternSyntaxException in InstallDirWizardPanel: " + rese.getMessage());
					} catch (IOException io) {
					    DebugLog.println (1, "WARNING: IOException in InstallDirWizardPanel: " + io.getMessage());
					}
                                }
                        }

                        if ((extractSuite != null) && (extractVersion != null)) {
                                String suite = null;
                                String version = null;

                                try {
					suite = (String) installerAccess.getInstallVar 
                                    ("distman/install/suite");
					version = (String) installerAccess.getInstallVar
					    ("distman/install/version");
                                }
				catch (IllegalAccessException iae) {
					DebugLog.println ("WARNING: IllegalAccessException in InstallDirWizardPanel");
					return false;
				}

                                // Any difference, including a suite or version install variable
                                // that is null, marks the directory incompatible; a directory
                                // without an install/products folder or without a matching line
                                // counts as compatible.
                                if (! extractSuite.equals (suite) || 
                                    ! extractVersion.equals (version))
                                    return true;
                        }
                }
        }
        return false;
    }

    // to be overridden and used
    protected boolean isHPUXIT () {
	String pkgString = DistManUtils.pkgString ();
	if ((pkgString != null) && pkgString.equals ("HP11IT"))
	    return true;
	
	return false;
    }

    // to be overridden and used
    protected boolean isLinuxS390 () {
	String pkgString = DistManUtils.pkgString ();
	if ((pkgString != null) && pkgString.equals ("LNXS390"))
	    return true;
	
	return false;
    }

    protected void setInstallerServerVersion () 
    // This routine sets the version 
    // number.  It can be overridden
    // to assign completely different values
    {
	DebugLog.println ("IDWP> Could not set installer version");

	// The version from InstallerVersion is stored only when the installerVersion feature is on; a
	// refused set is only logged.
	if (FeatureEnabledChecker.isFeatureEnabled (installerAccess, "installerVersion")) {
	    String installerVersion = (new InstallerVersion ()).getInstallerVersion ();

	    DebugLog.println ("IDWP> Setting server installer version to: " + installerVersion);
	    try {
		installerAccess.setInstallerVersion (false, installerVersion);
	    } catch (IllegalAccessException iae) {
		DebugLog.println ("IDWP> Could not set installer version: " + iae);
	    }
	}
    }

    // Computes the Uninstall registry key for this installation: the key
    // whose InstallLocation value matches the install directory, or else
    // the first free key slot.
    protected String calcRegistryBaseKey () {
	// With match false and fullKey true, the result is the full name of the matching key or of the
	// first free slot, or null when every slot is taken and none matches.
	return searchKeys (false, true, 
		    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\SoftwareAG10.7",
			   installDir);
    }

    /** 
     * Searches the registry keys base, base #2, base #3, ... for one whose
     * InstallLocation value matches installDir.
     * 
     * @return the matching key (fullKey) or its index; if nothing matches and
     * match is false, the first free key or index; otherwise null.
     */
    protected String searchKeys (boolean match, boolean fullKey, String base, String installDir) {
	// The search tries up to 1024 key names under HKEY_LOCAL_MACHINE. A key whose InstallLocation
	// cannot be read is treated as absent, so it can be chosen as the free slot; a registry error
	// on the existence check is shown in a dialog and the scan moves on to the next name.
	if (base == null)
	    return null;
	
	String returnKey = null;
	int firstAvailablePlace = -1;
	IRegistryHelper rH = installerAccess.createRegistryHelper ();
	String regKey;
	
	// i = 1 uses base unchanged; i = 3, for example, gives base + " #3".
	for (int i = 1; i < 1025; i++) {
	    String adjustedVal = null;
	    if (i == 1)
		regKey = base;
	    else {
		adjustedVal = Integer.toString (i);   
		regKey = base + " #" + adjustedVal;
	    }
	    try {
		String installLocation = null;
		String regCanDir = null;
		String installCanDir = null;
		// 0x80000002 is HKEY_LOCAL_MACHINE
		boolean exists = rH.existsKey (0x80000002, regKey);
		try {
		    if (exists)
			installLocation = 
			    rH.getStringValue (0x80000002,
					       regKey, 
					       "InstallLocation");
		} catch (RegistryHelperException rhe) {
		    exists = false;
		}
		// and make sure we "match"
		if (exists && (installLocation != null)) {
		    // Use canonical File in case installations differ concerning slash/backslash
		    try {
			regCanDir = (new File (installLocation)).getCanonicalPath ();
			installCanDir = (new File (installDir)).getCanonicalPath ();
		    } catch (IOException e) {}
		    // InstallLocation "C:/Apps" and installDir "C:\Apps" share a canonical path and match;
		    // if either canonical path throws, the related variable stays null and the key does
		    // not match.
		    if (regCanDir != null && regCanDir.equals(installCanDir)) {
			if (fullKey)
			    return regKey;
			else
			    return Integer.toString(i);
		    }
		}
		// Only the first absent slot is remembered, but the loop continues because a later key may
		// still match the directory.
		if (! match && ! exists) {
		    if (firstAvailablePlace == -1) {
			DebugLog.println ("IDWP> set firstAvailablePlace to " + i);
			firstAvailablePlace = i;
			returnKey = regKey;
		    }
		}

	    } catch (RegistryHelperException rhe) {
		if (installerAccess.isFeatureEnabled ("displayException")) 
		    DistManGUIUtils.displayException (topPanel, rhe);
		else
		    StringListDialog.showStringListDialog (topPanel, 
							   null, rhe, false);
	    }
	}
	DebugLog.println ("IDWP> end of loop: match: " + match + " firstAvailablePlace: " + firstAvailablePlace);
	if (! match && (firstAvailablePlace != -1)) {
	    // a free registry slot is found
	    if (fullKey)
		return returnKey;
	    else
		return Integer.toString(firstAvailablePlace);
	}
	return null;
    }

    
    private void displayErrorReport (DMPanel topPanel, GridBagLayout gBL, GridBagConstraints gBC) {
	DebugLog.println ("FWP> displayErrorReport");
	
	String msg1 = null;
	
	boolean browser = BrowserLauncher.isBrowserInPath ();
	
	DebugLog.println ("FWP> browser? " + browser);
	
	// create the msg...
	

	if (installerAccess.isConsoleInstall ()) {
	    msg1 = createTopErrorMessage (false, installerAccess.isInstaller ());


	    Console.OkQuery (msg1);
	    return;
	}
	

	msg1 = createTopErrorMessage (browser, installerAccess.isInstaller ());
	
	if (msg1 == null) {
	    DebugLog.println ("FWP> msg is null, return");
	    return;
	}
	
	DebugLog.println ("FWP> msg1: " + msg1);
	
	gBC.gridy++;
	
	DMLabel topMessage = new DMLabel (msg1);
	
	gBL.setConstraints (topMessage, gBC);
	topPanel.add (topMessage);
	
	String logFileName = "c:\\out.txt";
	URL fileURL = null;
	    
	try {
	    fileURL = (new File (logFileName)).toURI ().toURL ();
	} catch (Exception e) {
	    DebugLog.println ("FWP> exception while trying to create URL from file " + logFileName + ": abort");
	    return;
	}
	    
	    
	// the log file link is only shown when a browser is available
	if (! browser) {
	    return;
	}
	    
	    
	gBC.insets = new Insets (0, 8, 6, 6);
	JLabel urlLabel = new JLabel 
	    (msg ("FinishedWizardPanel.installErrorsLogFile",
		  logFileName));
	    
	    
	ServerSideUtils.setDefaultFont (false, urlLabel);
	    
	ServerLabelURLMouseListener sluml = 
	    new ServerLabelURLMouseListener (installerAccess, topPanel, fileURL);
	ServerLabelURLKeyListener slukl =
	    new ServerLabelURLKeyListener (installerAccess, topPanel, fileURL);
	    
	urlLabel.addMouseListener (sluml);
	    
	urlLabel.addKeyListener (slukl);
	    
	DebugLog.println ("FWP> add urlLabel");
	    
	gBC.gridy++;
	    
	gBL.setConstraints (urlLabel, gBC);
	topPanel.add (urlLabel);
    }
    
    /**
     * @return null if no errors to display
     */
    private String createTopErrorMessage (boolean browser, boolean installer) {
	DebugLog.println ("FWP> createTopErrorMessage browser?:" + browser + ", installer?:" + installer);
	
	int numErrors = 0;
	
	
	Vector errorVector = installerAccess.getInstallerErrors ();
	if ((errorVector == null) || (errorVector.size () == 0)) {
	    DebugLog.println ("FWP> no errors to display");
	    return null;
	}
	    
	Enumeration e = errorVector.elements ();
	while (e.hasMoreElements ()) {
	    InstallerError ie = (InstallerError) e.nextElement ();
	    if (ie.getLevel () == 0)
		numErrors++;
	}
	
	if (numErrors == 0) {
	    DebugLog.println ("FWP> only warnings and info msgs, no errors to display");
		return null;
	}
	
	String logFileName = "the/log/file";
	
	String errorString = String.valueOf (numErrors);
	String pre = "FinishedWizardPanel.";
	if (browser) {
	    if (installerAccess.isInstaller ()) {
		if (numErrors == 1)
		    return msg (pre + "installErrorBrowser", errorString);
		else
		    return msg (pre + "installErrorsBrowser", errorString);
	    } else {
		if (numErrors == 1)
		    return msg (pre + "uninstallErrorBrowser", errorString);
		else
		    return msg (pre + "uninstallErrorsBrowser", errorString);
	    }
	} else {
	    if (installerAccess.isInstaller ()) {
		if (numErrors == 1)
		    return msg (pre + "installErrorNoBrowser", errorString, logFileName);
		else
		    return msg (pre + "installErrorsBrowser", errorString, logFileName);
	    } else {
		if (numErrors == 1)
		    return msg (pre + "uninstallErrorNoBrowser", errorString);
		else
		    return msg (pre + "uninstallErrorsNoBrowser", errorString);
	    }
	}
    }
    

    private String calcProgramFilesDir () {
	String windowsRoot = DistManUtils.getWindowsEnvVarVal ("SystemRoot");
	DebugLog.println ("IDWP> windowsRoot is " + windowsRoot);
	File windowsDriveFile = new File (windowsRoot);
	DebugLog.println ("IDWP> parent of " + windowsRoot + " is : " + windowsDriveFile.getParentFile().getAbsolutePath());
	while (windowsDriveFile.getParentFile () != null) {
	    windowsDriveFile = windowsDriveFile.getParentFile ();
	    DebugLog.println ("IDWP> looking at " + windowsDriveFile.getAbsolutePath());
	}
	DebugLog.println ("IDWP> windows drive is " + windowsDriveFile.getAbsolutePath());
	String programFilesPath = windowsDriveFile + "Program Files";
	DebugLog.println ("IDWP> windows program files is " + programFilesPath);
	return programFilesPath;
    }

    private boolean programFilesDirInstall (String installDir) {
	if (! DistManUtils.isAnyWindows ())
	    return false;

	String allowSwitch = installerAccess.getCommandLineSwitch ("allowProgramFiles");
	if ((allowSwitch != null) && "true".equals (allowSwitch)) {
	    ServerLog.println ("IDWP> -allowProgramFiles set, skip program files check");
	    return false;
	}

	String osVersion = System.getProperty ("os.version");
	if ( DistManUtils.compareVersions (osVersion, "6.0") == -1) {
	    
	    DebugLog.println ("IDWP> no need to check program files installdir on this platform, os version " + osVersion);
	    return false;
	}
	


	DebugLog.println ("IDWP> checking to make sure we aren't installing into C:\\Program Files on the wrong platform");
	String programFilesPath = calcProgramFilesDir ();
	
	String canonicalProgDir = null;
	
	try {
	    File programFilesFile = new File (programFilesPath);
            canonicalProgDir = programFilesFile.getCanonicalPath ();
	} catch (Exception e) {
	    DebugLog.println ("IDWP> can't compute canonical path for " + programFilesPath);
	    return false;
	}
		
	StringTokenizer sT = new StringTokenizer (installDir, File.separator);
	
	StringBuffer installDirBuffer = new StringBuffer ();
	
	int index = 0;
	while (sT.hasMoreTokens()) {
	    String token = sT.nextToken ();
	    DebugLog.println ("IDWP> add " + token);
	    if (index == 0) {
		installDirBuffer.append (token + File.separator);
	    } else if (index == 1) {
		installDirBuffer.append (token);
	    } else {
		break;
	    }
	    index += 1;
	}
	
	String canonicalInstallDir = null;
	
	try {
	    File installDirFile = new File(installDirBuffer.toString ());
	    canonicalInstallDir = installDirFile.getCanonicalPath ();
	} catch (Exception e) {
	    DebugLog.println ("IDWP> can't compute canonical path for " + installDirBuffer.toString ());
	    return false;
	}
	
	
	if (canonicalInstallDir == null)
	    return false;
	
	DebugLog.println ("IDWP> compare installDir root >>" + canonicalInstallDir + "<< with >>" + canonicalProgDir);
	
	if (canonicalProgDir.equals (canonicalInstallDir)) {
	    DebugLog.println ("IDWP> installDir is under program files, not allowed");
	    return true;
	}
	
	return false;
    }
    
    /**
     * Looks up key in the product properties of the uninstall component.
     * Values starting with "resource" are resolved from the resource bundle,
     * values starting with "hardcode" are returned literally.
     */
    private String getSandboxCustomString (String key) {
	DebugLog.println ("IDWP> getSandboxCustomString for " + key);
	InstallerProductProps ipp = installerAccess.getInstallerProductProps ();
	String installProduct = null;
        try {
            installProduct = (String) installerAccess.getInstallVar 
	    ("com/wm/distman/install/UninstallComponent");
        } catch (IllegalAccessException iae) {
            DebugLog.println ("IDWP> IAE exception: " + iae);
        }
	DebugLog.println ("IDWP> installProduct is " + installProduct);
	// Without the UninstallComponent install variable there is no product to read the value from,
	// so null is returned and callers fall back to their own defaults.
	if (installProduct == null)
	    return null;

	String val = ipp.getProp (installProduct, key);
	DebugLog.println ("IDWP> val is " + val);
	if (val == null)
	    return null;

	// Both prefixes are eight characters long and substring(9) drops the prefix plus one
	// separator: "hardcode=/opt/x" returns "/opt/x", and "resource=some.key" returns the resource
	// bundle text for some.key. Other values are returned unchanged.
	if (val.startsWith ("resource")) {
	    DebugLog.println ("IDWP> resource, return " + msg (val.substring (9)));
	    return msg (val.substring (9));
	} else if (val.startsWith ("hardcode")) {
	    DebugLog.println ("IDWP> hardcode, return " + val.substring (9));
	    return val.substring (9);
	} else {
	    return val;
	}
    }

    // if the JVM paths cannot be set, print out an error and return
    private boolean setJVMPaths () {
	// On failure the noJDKError message is shown with the install directory, and entryError calls
	// Cleanup.exit(1) in non-interactive runs.
	JVMSetupUtils jvmsu = new JVMSetupUtils (installerAccess);
	try {
	    jvmsu.setJVMPaths ();
	} catch (JVMSetupUtilsException jvmsue) {
	    entryError ("InstallDirWizardPanel.noJDKError", installerAccess.getInstallDir ());
	    return false;
	}
	return true;
    }

    /**
     * If we are installing or appinstalling, and the local products are too old for
     * appinstallation, return an error message; otherwise null
     */
    private String overinstallOk () {
	// Image writer installs skip the overinstall check entirely.
	if (installerAccess.isImageWriterInstall ())
	    return null;

	InstallerProductProps ipp = 
            installerAccess.getInstallerProductProps ();
	String [] localProducts = ipp.getLocalProducts ();
	if (localProducts == null)
	    return null;

	// iterate over local products
	for (int i = 0; i < localProducts.length; i++) {
	    String localProduct = localProducts [i];
	    // Only products of uninstall type are checked, and the first problem found ends the scan
	    // with its message.
	    if (ipp.productIsUninstallType (localProduct)) {
		String productVersionString = 
		    ipp.productVersionString (localProduct, 
					      installerAccess.getEncryptionLevel ());
		String [] buildModules = ipp.supportedBuildModules (localProduct, 
								    installerAccess.getEncryptionLevel ());
		// No supported build modules is reported as a platform mismatch. The installed platform is
		// taken from the first child component whose OS code is neither ALL nor UNIX, W32 is
		// reported as WNT, and both platforms are turned into descriptions for the message.
		if (buildModules == null) {
		    String [] comps = ipp.getChildren(localProduct);
		    String installedPlatform = null,machinePlatform = null;
		    machinePlatform = DistManUtils.getPlatformDescription (DistManUtils.pkgString ());
            		
		    for (int j=0;j<comps.length;j++){
			String os = DistManUtils.pkgOS(ipp.getNodeName(comps[j]));
			// skip platform-independent components
			if(!os.equals("ALL")&&!os.equals("UNIX")){
			    ServerLog.println ("IDWP> OS out of ", comps [j], " is ", os);
			    installedPlatform = os;
			    break;
			}		    	
		    }
		    if ("W32".equals (installedPlatform)) {
			installedPlatform = "WNT";
		    }
		    if (installedPlatform != null) {
			installedPlatform = DistManUtils.getPlatformDescription (installedPlatform);
		    }
		    ServerLog.println ("IDWP> installedPlatform is ", installedPlatform, " machinePlatform is ", machinePlatform);   	
		    return DistManUtils.msg 
			(installerAccess.getResourceBundle (), 
			 "InstallDirWizardPanel.noPlatformOverinstallError",
			 installedPlatform, machinePlatform);
		} else {
		    DMLog.debug (this, new String [] {
			"product ", localProduct, " version ", 
			    productVersionString,
			    " must be 8.2 or greater"
			});
		    // Products older than 8.2 are refused: an error is registered, ServerSideUtils records
		    // the problem for that product, and the generic no-overinstall message is returned.
		    if (DistManUtils.compareVersions (productVersionString, "8.2") == -1) {
			String errMsg = DistManUtils.concat (new String [] {
			    ipp.getPrettyName (localProduct), " (",
				localProduct, ") has already been ",
				"installed and has ",
				"a version ", productVersionString,
				" which is too old (< 8.2) to upgrade"});
			installerAccess.registerError (new InstallerError ("Installer",
									   0,
									   errMsg));

			// product cannot be uninstalled if too old
			ServerSideUtils.overInstallProblemLog (installerAccess,
							       ipp.getNodeName(localProduct),
							       true);

			return DistManUtils.msg 
			    (installerAccess.getResourceBundle (), 
			     "ServerSideUtils.noOverinstallError");
		    } else {
			// alter the versionstring to be main_feature_patch
			String [] localVersionStrings = 
			    DistManUtils.extractVersionStrings (productVersionString);
			StringBuilder localSB = new StringBuilder ();
			localSB.append (localVersionStrings [0]).append (".");
			localSB.append (localVersionStrings [1]).append (".");
			localSB.append (localVersionStrings [2]);

			String [] remoteVersionStrings =
			    DistManUtils.extractVersionStrings 
			    (installerAccess.getInstallerVersion (false));
			StringBuilder remoteSB = new StringBuilder ();
			remoteSB.append (remoteVersionStrings [0]).append (".");
			remoteSB.append (remoteVersionStrings [1]).append (".");
			remoteSB.append (remoteVersionStrings [2]);

			ServerLog.println ("IDWP> compare installed WIR version ",
					   localSB.toString (), " to remote WIR version ",
					   remoteSB.toString ());
			if (DistManUtils.compareVersions (localSB.toString (), remoteSB.toString ()) == 1) {
			    String errMsg = DistManUtils.concat (new String [] {
				    "You may not install an older installation ",
					"(version ", installerAccess.getInstallerVersion (false), ") on ",
					"top of an existing newer installation (",
					"version ", productVersionString, ")"});
			    installerAccess.registerError (new InstallerError ("Installer",
									       0,
									       errMsg));

			    // product cannot be uninstalled if
			    // InstallerVersion is wrong
			    ServerSideUtils.overInstallProblemLog (installerAccess,
								   ipp.getNodeName(localProduct),
								   false);
			    return DistManUtils.msg 
				(installerAccess.getResourceBundle (), 
				 "ServerSideUtils.noOverinstallError");
			}
		    }
		}
	    }
	} // end iteration
	return null;
    }
    
    /**
     * Shows the message for key, formatted with args when given, and calls Cleanup.exit(1) for
     * non-interactive installs; every entryError overload ends up here.
     */
    private void displayError (String key, String [] args) {
	String msg = null;
	
	if (args == null) {
	    msg = msg (key);
	} else {
	    // we have already called setLocale
	    msg = DistManUtils.msg (installerAccess.getResourceBundle (), key, args);
	}
	ServerSideUtils.errorMessage 
	    (installerAccess, installerAccess.getPanel(),
	     msg);
	
	if (! installerAccess.isInteractiveInstall ()) {
	    Cleanup.exit (1);
	}
    }
    
    private void entryError (String key) {
	displayError (key, null);
    }

    private void entryError (String key, String arg1) {
	displayError (key, new String [] {arg1});
    }
    
    private void entryError (String key, String arg1, String arg2) {
	displayError (key, new String [] {arg1, arg2});
    }


    /**
     * Checks a candidate directory in a fixed order and returns false at the first failure: empty
     * text, characters from the general illegal set, "/" on Windows or space and tab elsewhere,
     * characters outside printable ASCII, relative paths, missing write permission, the optional
     * read/write scan, and an installation of another suite or version. Character errors in silent
     * runs are registered rather than shown through entryError, so the caller decides when to
     * exit.
     */
    private boolean verifyInstallDir (String iDir) {
        if (iDir.equals ("")) {
            DebugLog.println("IDWP> empty ... reject");
	    entryError ("InstallDirWizardPanel.emptyInstallDirError");
            return false;
        }

        boolean foundIt = false;
        // The colon is not in this set, so drive letters pass here and verifyWindowsInstallDir
        // handles colons. For example "/opt/my apps" is rejected on non-Windows hosts by the space
        // check below, and "C:/Apps" on Windows by the slash check.
        if (! checkIllegals (iDir, false, "`!@#$%^&*()+={}[]|;\"'<>?,")) {
            DebugLog.println ("IDWP> illegal characters ... reject");
            foundIt = true;
        }
            
        if ((! foundIt) && ServerSideUtils.isAnyWindows ()) {
            if (! checkIllegals (iDir, false, "/")) {
                DebugLog.println ("IDWP> illegal characters on Windows ... reject");
                foundIt = true;
            }
        }

        // prevent any tabs or spaces on UNIX
        if (! foundIt && (! ServerSideUtils.isAnyWindows ())) {
            if (! checkIllegals (iDir, false, " \t")) {
                DebugLog.println ("IDWP> illegal characters on UNIX ... reject");
                foundIt = true;
            }
        }

        // reject non-ASCII characters as a last step
        if (! foundIt) {
            if (! checkIllegals (iDir, true, null)) {
                DebugLog.println ("IDWP> non-english characters ... reject");
                foundIt = true;
            }
        }

        if (foundIt) {
            if (ServerSideUtils.isAnyWindows ()) {
		if (silentInstall) {
		    String msg = DistManUtils.msg
				    (installerAccess.getResourceBundle (), 
					    "InstallDirWizardPanel.charWinError", 
					    new String [] {"`!@#$%^&*()+={}[]|;\"'<>?,", "/"});
		    installerAccess.registerError (new InstallerError ("Installer", 0, msg));
		    if (consoleInstall) {
			System.out.println (msg);
		    }
		} else {
		    entryError ("InstallDirWizardPanel.charWinError", 
				"`!@#$%^&*()+={}[]|;\"'<>?,",
				"/");
		}
            } else {
		if (silentInstall) {
		    String msg = DistManUtils.msg 
			(installerAccess.getResourceBundle (), 
			 "InstallDirWizardPanel.charUNIXError", 
			 new String [] {"`!@#$%^&*()+={}[]|;\"'<>?,", " \\t"});
		    installerAccess.registerError (new InstallerError ("Installer", 0, msg));
		    if (consoleInstall) {
			System.out.println (msg);
		    }

		} else {
		    entryError ("InstallDirWizardPanel.charUNIXError", 
				"`!@#$%^&*()+={}[]|;\"'<>?,", " \\t");
		}
            }

            return false;
        }
        if (DistManUtils.isRelativePath (iDir)) {
            DebugLog.println("IDWP> relative path ... reject");
	    entryError ("InstallDirWizardPanel.pathError");
            return false;
        }


	if (! DistManUtils.writePermDir (new File (iDir))) {
            DebugLog.println("IDWP> cannot write to the dir ... reject");
	    entryError ("InstallDirWizardPanel.noWritePermError", iDir);
            return false;
        }

	// With the testWrite feature, every file and folder under <iDir>/install is visited
	// depth-first through an explicit stack. A file that is not readable or writable is fatal only
	// when its parent folder is named bms, products or jars; elsewhere it only produces a warning
	// in the server log.
	if (installerAccess.isFeatureEnabled ("testWrite")) {
	    Stack fileStack = new Stack ();
	    File installDir = new File (iDir + File.separator + "install");
	    if (installDir.exists ())
		fileStack.push (installDir);
	    String [] criticalDirNames = {"bms", "products", "jars"};
		
	    File file;
	    while (! fileStack.empty ()) {
		file = (File) fileStack.pop ();
		if (file == null)
		    continue;

		DebugLog.println ("IDWP> checking read/write perms on " + file.getAbsolutePath ());
		int results = DistManUtils.fileTest (file, 
						     file.isFile (), 
						     file.isDirectory (),
						     true,
						     true,
						     false);
		if (((results & 0x0002) > 0) || // NOT readable
		    ((results &0x0004) > 0)) {  //NOT writable
		    String parentName = file.getParentFile ().getName ();
		    boolean criticalDir = false;
		    for (int i = 0; i < criticalDirNames.length; i++) {
			if (parentName.equals (criticalDirNames [i])) {
			    criticalDir = true;
			}
		    }

		    if (criticalDir) {
			entryError ("InstallDirWizardPanel.noReadOrWritePermError", file.getAbsolutePath (), iDir);
			return false;
		    }
		    
		    String msg = DistManUtils.msg 
			(installerAccess.getResourceBundle (),
			 "InstallDirWizardPanel.noReadOrWritePermWarning",
			 file.getAbsolutePath ());
		    ServerLog.warnln (msg);
		}
		if (file.isDirectory ()) {
		    File [] children = file.listFiles ();
		    if (children != null) {
			for (int i = 0; i < children.length; i++) {
			    fileStack.push (children [i]);
			}
		    }
		}
	    }
	    
	}
        if (incompatibleInstallDir (iDir)) {
            DebugLog.println ("IDWP> incompatible installation ... reject");
	    entryError ("InstallDirWizardPanel.incompatibleInstall", iDir);
            return false;
        }
        

	// Interactive UNIX runs as root get a yes/no warning, and a dialog result of 0 ends the
	// installer through Cleanup.exit.
	if (installerAccess.isInteractiveInstall ()) {
        
	    if (DistManUtils.isUNIX () && DistManUtils.isRoot (true, true)) {
		int retVal = DistManGUIUtils.confirmDialog 
		    (msg ("InstallDirWizardPanel.unixRootInstallDirWarning"),
		     null, null, "yes_no");
		if (retVal == 0)
		    Cleanup.exit ();
	    }
	}
        
	return true;
    }

    /**
     * Requires a local drive path: a letter, a colon, a backslash and at least one more character.
     * For example "C:\" is too short, "\\host\share" is a UNC path, "1:\Apps" has no drive letter,
     * "C:Apps" lacks the backslash and "C:\a:b" has a second colon. The third-character test uses
     * File.separatorChar, which is the backslash on Windows.
     */
    private boolean verifyWindowsInstallDir (String iDir) {
        if (iDir.equals ("")) {
            DebugLog.println("IDWP> empty ... reject");
	    entryError ("InstallDirWizardPanel.emptyInstallDirError");
            return false;
        }
        // UNC paths are not allowed
        if (iDir.startsWith ("\\\\")) {
            DebugLog.println("IDWP> UNC path ... reject");
	    entryError ("InstallDirWizardPanel.uncWinError");
            return false;
        }
        
        // first four chars would be C:\\ ... reject if it has length less than 4
        if (iDir.length() < 4) {
            DebugLog.println("IDWP> windows install dir less than 4 chars ... reject");
	    entryError ("InstallDirWizardPanel.pathWinError");
            return false;
        }

        // first char must be a letter
        if (! Character.isLetter (iDir.charAt (0))) {
            DebugLog.println("IDWP> first char not drive letter ... reject");
	    entryError ("InstallDirWizardPanel.pathWinError");
            return false;
        }

        // second char must be :
        if (iDir.charAt(1) != ':') {
            DebugLog.println("IDWP> second char now : ... reject");
	    entryError ("InstallDirWizardPanel.pathWinError");
            return false;
        }

        // no : allowed after the drive letter
        if (iDir.indexOf (":", 2) != -1) {
            DebugLog.println("IDWP> : beyond 2nd char ... reject");
	    entryError ("InstallDirWizardPanel.charWinError", 
			"`!@#$%^&*()+={}[]|;\"'<>?,",
			"/");
            return false;
        }

        // the third char must be \\
        if (iDir.charAt(2) != File.separatorChar ) {
            DebugLog.println("IDWP> 3rd char not \\ ... reject");
	    entryError ("InstallDirWizardPanel.pathWinError");
            return false;
        }

	// A result of 0 from relProgramFilesInstall rejects the directory with the Program Files
	// error.
	if (ServerSideUtils.relProgramFilesInstall (new File (iDir)) == 0) {
            DebugLog.println("IDWP> install into Program Files ... reject");
	    entryError ("InstallDirWizardPanel.programFilesError");
            return false;
        }

	// The spaces warning appears once per directory string: lastSpacesWarningDir is set before the
	// dialog, so pressing Next again with the same text skips it. It is also skipped outside
	// interactive runs, for Program Files paths and when the directory already holds a products
	// folder; a dialog result of 0 rejects the directory.
	boolean skipSpacesCheck = false;
	if (lastSpacesWarningDir != null) {
	    if (iDir.equals (lastSpacesWarningDir)) {
		skipSpacesCheck = true;
	    }
	}

        if (installerAccess.isInteractiveInstall () && 
		(iDir.indexOf (" ") != -1) &&
		(! ServerSideUtils.isProgramFilesInstall (new File (iDir))) &&
		(! skipSpacesCheck)) {

	    boolean overinstall = false;
	    // remember the dir so that the warning is shown only once for it
	    lastSpacesWarningDir = iDir;

	    // do not warn if we are doing an overinstall
	    File iDirFile = new File (iDir);
	    if (iDirFile.exists ()) {
		File productsFile = 
		    new File (iDir + File.separator + 
			      InstallerServerGlobals.INSTALL_PRODUCTS_DIR);
		if (productsFile.exists ()) {
		    overinstall = true;
		}
	    }

	    if (! overinstall) {
		int retVal = DistManGUIUtils.confirmDialog 
		    (msg ("InstallDirWizardPanel.spacesWindowsInstallDirWarning"),
		     null, null, "yes_no");
		
		if (retVal == 0)
		    return false;
	    }
	}
        return true;
    }

    private boolean verifyStartMenu (String sMenu) {
	// An empty name or one containing any character of the listed set fails; for example "My Apps"
	// passes, while "Apps/Tools" and "v1.2" fail because of the slash and the dot.
	if (sMenu.equals ("") || (! checkIllegals (sMenu, false, "`!@#$%^&*()+={}[]|:;\"'<>?,./\\"))) {
            entryError ("InstallDirWizardPanel.startMenuError", 
			"`!@#$%^&*()+={}[]|:;\"'<>?,./\\");
            return false ;
	}
	return true;
    }

    private String preventStartMenuSharing (String sMenuFolder, 
                                            String installDir, boolean displayMessage) {
        // only do windows stuff.
        if (! DistManUtils.isAnyWindows ())
            return null;
        // Returns the folder unchanged when no key of the start menu hash built for installDir is
        // that name; on non-Windows hosts it returns null. Otherwise numbered variants of the
        // default name are tried from 2 upwards: with default "Apps" and taken names "Apps" and
        // "Apps 2", the result is "Apps 3". The base is the default name, not the supplied one,
        // and interactive runs with displayMessage set show which installation owns the folder.
        DebugLog.println
            ("IDWP> making sure that " +
             sMenuFolder + " is not taken by another installation");

        // if the folder is taken, return the default folder name with
        // " N" appended, choosing the first N not used by any other installation
        Hashtable sMenuHash = smu.buildStartMenuHash (installDir);

        if (! sMenuHash.containsKey (sMenuFolder)) {
            // the supplied folder is not in use by any other install
            DebugLog.println ("IDWP> " + sMenuFolder + 
                      " is not used by any other installation");
            return sMenuFolder;
        }


        // supplied start menu folder name is in use by
        // another installation.
        String existingInstallDir = (String) sMenuHash.get (sMenuFolder);
        int menuIndex = 1;
        String newMenuFolder;

        String base = getSandboxCustomString ("defaultStartMenuFolder");
        if (base == null)
            base = msg ("InstallDirWizardPanel.defaultStartMenuFolder");

        // check the next one
        do {
            menuIndex += 1;
            newMenuFolder = base + " " + menuIndex;
            DebugLog.println ("IDWP> check " + newMenuFolder);
        } while (sMenuHash.containsKey (newMenuFolder));

        if (installerAccess.isInteractiveInstall () && displayMessage) 
            DistManGUIUtils.displayMessage 
                (DistManUtils.msg (installerAccess.getResourceBundle (), 
		    "InstallDirWizardPanel.startMenuFolderConflict",
  		    sMenuFolder, existingInstallDir, newMenuFolder));
        return newMenuFolder;
    }

    /**
     * Looks for the folder an earlier installation in the same directory used; when several
     * entries match, the last one in enumeration order wins. With no match or the same name the
     * new folder stands; otherwise a yes/no dialog decides, where a result of 0 keeps the new
     * folder and any other result keeps the earlier one.
     */
    private String verifyStartMenuMove (String installDirName, String newSMenu) {
	if (! DistManUtils.isAnyWindows ())
	    return null;
	File installDir = new File (installDirName);
	Hashtable sMenuHash = smu.buildStartMenuHash (null);
	String prevSMenu = null;
	Enumeration e = sMenuHash.keys ();
	while (e.hasMoreElements ()) {
	    String sMenuKey = (String) e.nextElement ();
	    String installDirVal = (String) sMenuHash.get (sMenuKey);
	    if (installDirVal == null)
		continue;

	    File prevInstallDir = new File (installDirVal);
	    if (prevInstallDir.equals (installDir)) {
		prevSMenu = sMenuKey;
	    }
	}
	if (prevSMenu == null) 
	    // there is no match with any previous installation, so we keep 
	    // the new start menu
	    return newSMenu;
	if (newSMenu.equals (prevSMenu))
	    // both folders are the same
	    return newSMenu;
	
	int retVal = DistManGUIUtils.confirmDialog 
	    (msg ("InstallDirWizardPanel.startMenuFolderVerifyMove",
		  installDirName, prevSMenu, newSMenu),
	     null, null, "yes_no");
	if (retVal == 0)
	    return newSMenu;
	else
	    return prevSMenu;
    }


    /**
     * checkASCII: if true, then restrict to printable ASCII characters
     */

    private boolean checkIllegals (String iDir, boolean checkASCII, String illegals) {
        // A null string counts as clean. With checkASCII, anything outside 0x20 to 0x7E fails,
        // such as a tab or an accented letter; with a set of illegals, any listed character fails.
        // The first offending character ends the check with false.
        if (iDir == null)
            return true;

        for (int i = 0; i < iDir.length (); i++) {
            char c = iDir.charAt (i);
            if (checkASCII) {
                if ((c < 0x20) || (c > 0x7E)) {
                    DMLog.debug (this, new String [] {
                            "Found unprintable or non-ASCII character: ", 
				Character.toString(c),
                        " in ", iDir, " hex value is: ", 
                        Integer.toHexString (c)});
                    return false;
                }
            }
            
            // now check all the illegals
            if (illegals != null) {
                for (int j = 0; j < illegals.length(); j++) {
                    char iC = illegals.charAt (j);
                    if (c == iC) {
                        DMLog.debug 
                                (this, new String [] {
                                        "Found illegal character '",
                                        Character.toString (c),
                                        " in start menu or install dir"
                                    });
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Scans the subkeys of scanBase under HKEY_LOCAL_MACHINE for one that has both InstallLocation
     * and StartMenuFolder values and whose InstallLocation equals the current install directory as
     * File objects. On a match its StartMenuFolder is stored on installerAccess and true is
     * returned; a missing key list gives false, and a failed read or a refused set moves on to the
     * next subkey.
     */
    private boolean findMyRegKey (String scanBase) {
	ServerLog.println ("IDWP> findMyRegKey: ", scanBase);
	boolean foundMyKey = false;
	IRegistryHelper iRH = installerAccess.createRegistryHelper ();

	// first task: find the keys in the Uninstall base
	// (0x80000002 is HKEY_LOCAL_MACHINE)
	String [] keys = null;
	try {
	    keys = iRH.listKeyNames (0x80000002, scanBase);
	} catch (RegistryHelperException rke) {
	}
	if (keys == null)
	    return false;

	ServerLog.println ("IDWP> Found keys under ", scanBase);
						      
	// for each subkey name
	for (int i = 0; i < keys.length; i++) {
	    // take the key and try and derive the install dir
	    String key = scanBase + "\\" + keys [i];
	    ServerLog.println ("IDWP> Examine ", key);
	    // to make sure that this key is the right one, we check
	    // that the InstallLocation string and the StartMenuFolder
	    // string values are both defined
	    try {
		if (! iRH.existsValue (
                        0x80000002, key,
				       "InstallLocation"))
		    continue;

		if (! iRH.existsValue ( 
                        0x80000002, key,
				       "StartMenuFolder"))
		    continue;
	    } catch (RegistryHelperException rkhe) {
		continue;
	    }
	    
	    ServerLog.println ("IDWP> Found a webMethods/SAG registry key: " + key);

	    String keyDir = null;
	    try {
		keyDir = iRH.getStringValue (
                0x80000002, 
                                     key, "InstallLocation");
	    } catch (RegistryHelperException rhe) {}
	    ServerLog.println ("IDWP> Install dir " +
			       "encoded in this registry key is ",
			       keyDir);

	    if (keyDir == null)
		continue;

	    File keyFile = new File (keyDir);
	    File installDir = new File (installerAccess.getInstallDir ());

	    if (keyFile.equals (installDir)) {
		DebugLog.println ("IDWP> Found our registry key: " + key);
		String startMenuFolder = null;
		try {
		    startMenuFolder = iRH.getStringValue (
                   0x80000002, 
                           key, "StartMenuFolder");
		} catch (RegistryHelperException rhe) {
		    continue;
		}
		try {
		    DebugLog.println ("IDWP> Set startMenuFolder to "+
				      startMenuFolder);
		    installerAccess.setStartMenuFolder (startMenuFolder);
		    foundMyKey = true;
		    return foundMyKey;
		}
		catch (IllegalAccessException iae) {
		}
	    }
	}
	return foundMyKey;
    }

    // We run the setText in the AWT thread if we're not already in
    private void setText(final JTextField field, final String text)
    {
      // A null text leaves the field untouched. Off the event dispatch thread the call re-runs
      // itself there through invokeAndWait, so the caller blocks until the text is set;
      // interruption and exceptions from the update are ignored.
      if (text == null) return;
         else if (EventQueue.isDispatchThread()) {
        field.setText(text);
      } else {
        Runnable r = new Runnable () {
                      public void run () {
                          setText (field, text);
                      }
                  };
	try {
            EventQueue.invokeAndWait(r);
	}
	catch (InterruptedException | InvocationTargetException e) {}
      }
    }

    /**  
     * Set the overinstall types 
     */
    private void setOverinstallTypes () {
	
	// Walks the dependency graph starting from every remote product of OverinstallType: each
	// popped product has its hard dependencies and its optional ones, found by optionalRegexp and
	// optionalVersionRegexp, pushed unless already done, and is then marked done. Dependencies
	// lacking the OverinstallType flag are logged along the way.
	Stack<String> productStack = new Stack<String> ();
	Set<String> productDoneSet = new HashSet<String> ();
		
	List<String> productList = new ArrayList<String>();


	InstallerProductProps ipp = 
	    installerAccess.getInstallerProductProps ();
	
	String [] products = ipp.getRemoteProducts ();
	if (products == null)
	    return;

	ServerLog.println ("IDWP> setOverinstallTypes");
	for (int i = 0; i < products.length; i++) {
	    if (ipp.productIsOfType (products [i], "OverinstallType")) {
		ServerLog.println ("IDWP> add ", products [i]," to list of products with OverinstallType set");
		productStack.add (products [i]);
	    }
	}
	while (! productStack.empty ()) {
	    String product = productStack.pop ();
	    // do not recurse, as that computation will occur when we enumerate
	    // as part of the products list
	    String [] hardDependencies = 
		ipp.getTargetDependProducts (products, product);
	    setOverInstallTypes (product, hardDependencies, productStack, productDoneSet, productList);
	    String [] softDependencies =
		ipp.getTargetDependProducts (products, product,
					     "optionalRegexp", "optionalVersionRegexp");
	    setOverInstallTypes (product, softDependencies, productStack, productDoneSet, productList);
	    productDoneSet.add (product);
	}
    }

    /**
     * For each dependency not yet done, logs a note when it lacks the OverinstallType flag, worded
     * by whether the source product has the flag, then pushes it for later processing and appends
     * it to productList; a null dependency array does nothing.
     */
    private void setOverInstallTypes (String sourceProduct, String [] dependencies, 
	    Stack <String> productStack, Set <String> productDoneSet, List <String> productList) {
	if (dependencies == null)
	    return;
	InstallerProductProps ipp = 
	    installerAccess.getInstallerProductProps ();
	for (int i = 0; i < dependencies.length; i++) {
	    if (! productDoneSet.contains (dependencies [i])) {
		if (! ipp.productIsOfType 
			(dependencies [i], 
			 "OverinstallType")) {
		    if (ipp.productIsOfType (sourceProduct, "OverinstallType")) {
			ServerLog.println ("IDWP> product ",
					   sourceProduct, " has OverinstallType and depends on ",
					   dependencies [i],	
					   " but this dependency does not have ",
					   "the OverinstallType flags set");
		    } else {
			ServerLog.println ("IDWP> product ",
					   sourceProduct, " is depended on by an OverinstallType product and depends on ",
					   dependencies [i],	
					   " but this dependency does not have ",
					   "the OverinstallType flags set");
		    }
		}
		productStack.add (dependencies [i]);
		productList.add(dependencies[i]);
	    }
	}
    }

}
