package com.wm.distman.custominstall;

import com.wm.distman.install.Console;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DMPasswordField;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerWizardPanel;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.ISudoActionsManager;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerExitListener;
import com.wm.distman.install.InstallerProductFlags;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.SudoActionsManager;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

@CustomPanel(name="SudoPasswordWizardPanel", type=PanelTypes.WIZARD_PANEL, 
				stage=Stages.POSTPRODSELECT_STAGE, before="com.softwareag.distman.custominstall.PPSAnchorWizardPanel",
				rankBias="-1", flags="CoreInstallerType", resourceBundle="com.wm.distman.custominstall.CustomInstallMessages")
public class SudoPasswordWizardPanel extends GenericInstallerWizardPanel implements InstallerExitListener {

	/** Special values for gridbag constraint positioning. */
    public static final int UP = 2;
    public static final int RIGHT = 4;
    public static final int LEFT = 8;
    public static final int DOWN = 16;
    public static final int RESETX = 32;
    public static final int RESETY = 64;
    /** Special values for gridbag constraint indents. */
    public static final int INDENT1 = 128;
    public static final int INDENT2 = 256;
    public static final int INDENT3 = 512;
    public static final int NOINDENT = 1024;
    /** Special values for gridbag fill type. */
    public static final int NONE = 2048;
    public static final int HOR = 4096;
    public static final int BOTH = 8192;
    /** Special values for gridbag xcell count. */
    public static final int XONE = 16384;
    public static final int XREMAIN = 32768;
    /** Special values for gridbag ycell count. */
    public static final int YONE = 65536;
    public static final int YREMAIN = 131072;
    /** Special values for gridbag xstretch. */
    public static final int XZERO = 262144;
    public static final int XUNO = 524288;
    /** Special values for gridbag ystretch. */
    public static final int YZERO = 1048576;
    public static final int YUNO = 2097152;
    
    public static final int N = 4194304;
    public static final int NW = 8388608;
    public static final int NE = 16777216;
    public static final int S = 33554432;
    public static final int SW = 67108864;
    public static final int SE = 134217728;
    public static final int W = 268435456;
    public static final int E = 536870912;
    
    /** True if products recorded for being installed, false for uninstall */
	private boolean install=false;
	/** String containing a message about what products use sudo password */
    private String sudoProductsMessage = "";
    
	/** Indicates whether the sudo password is needed for this installation or not */
	private boolean useSudo = true;
	/** Sudo password used for the installation of the products */
	private String sudoPassword = null;
	
	/** The panel for the installer to lay out components in */
	private DMPanel panel = null;
	/** Listener for the check box events */
	private CheckBoxListener checkBoxListener = null;
	/** Label with the title text for sudo panel */
    private DMLabel sudoTitleText = null;
    /** Label with description text for sudo panel */
    private DMLabel sudoDescriptionText = null;
    /** Label with description of radio sudo button */
    private DMLabel sudoRadioButtonDescription = null;
    /** Label with description of radio non sudo button */
    private DMLabel nonSudoRadioButtonDescription = null;
    /** Check box for allowing to run sudo commands */
	private JCheckBox sudoCheckBox = null;
	/** Listener for Sudo/Non Sudo radio buttons */
	private RadioListener radioListener = null;
	/** Radio button for sudo command */
	private JRadioButton sudoRadioButton = null;
	/** Radio button when sudo is not used/unavailable */
	private JRadioButton nonSudoRadioButton = null;
	/** Label for sudo password field */
	private JLabel sudoPasswordLabel = null;
	/** Field used to specify sudo password */
	private DMPasswordField sudoPasswordField = null;
    /** Key listener for sudoPasswordField that will pass control to the next button */
    private SudoPanelKeyListener enterHandler = null;
    
    /** Properties of the current products batch to be installed */
    private InstallerProductProps ipp;
    
    /** Indicates if the installation runs as root */
    private boolean isRootInstall = false;
	
	public boolean isConsoleEnabled() {
		return true;
	}

	public boolean isSilentEnabled() {
		return true;
	}
	
	
	/**
	 * Returns false on Windows and when writing an image script, which stops the panel. Any
	 * earlier sudoPassword is discarded, so only the field, the console or SUDO.Password can
	 * supply one.
	 */
	private boolean init() {
		if (DistManUtils.isAnyWindows()) {
			// This panel is not enabled on Windows
			DebugLog.debug(16, "SPWP> This panel is not enabled on Windows.");
			return false;
		}
		if (installerAccess.isWriteImageScriptInstall()) {
			DebugLog.debug(16, "SPWP> This panel is not enabled when creating script for image.");
			return false;
		}
		if (DistManUtils.isRoot(true, true)) {
			DebugLog.debug(15, "SPWP> The installation is running as root.");
			isRootInstall = true;
		}
		// With click set to true, Tab or Enter in the password field presses Next, not just moves
		// focus to it.
		enterHandler = new SudoPanelKeyListener(installerAccess, true);
		sudoPassword = null;
		ipp=installerAccess.getInstallerProductProps();
		return true;
	}

	/**
     * Initialize wizard panel for install. This states when the installer
     * needs to be kicked back if displaying GUI fails. Resource loading
     * and error trapping should happen here.
     * @return True if successful, False to stop the wizard panel
     */
    protected boolean installInit() {
    	if (!init()) {
    		return false;
    	}
    	return true;
    }

	/**
     * Initialize the panel that will be displayed to the user.
     * @return True to continue, False if unable to display interface.
     */
	public boolean installSetupGUI() {
		// to check if need to show or not
		if (!setupGUI(true)) {
			DebugLog.debug(15, "SPWP> This panel will not show up.");
			return false;
		}
		return true;
	}
	
	/**
     * Initialize the panel that will be displayed to the user.
     * @return True to continue, False if unable to display interface.
     */
    public boolean installSetupConsole() {
    	return super.installSetupConsole();
    }
	
	/**
     * Final method that is called before going on to the next panel, or
     * allowing the user to click install or finish to the end the wizard.
     * Making sure that all setup/validation is complete. This is not
     * where any real work should be done.
     * @return True if okay to continue, False to stay on current panel.
     */
	public boolean installOkToContinue() {
		boolean canContinue = endPanel(true, true);
		// Console runs have no password field to reset.
		if (!canContinue && !consoleInstall) {
			// Clear the password field so that user can retype it and regain focus
			sudoPasswordField.setText("");
			sudoPasswordField.requestFocusInWindow();
		}
		return canContinue;
	}
	
	
	/**
     * Initialize wizard panel for uninstall. This states when the installer
     * needs to be kicked back if displaying GUI fails. Resource loading
     * and error trapping should happen here.
     * @return True if successful, False to stop the wizard panel
     */
	protected boolean uninstallInit() {
		if (!init()) {
    		return false;
    	}
    	return true;
	}
	
	/**
     * Initialize the panel that will be displayed to the user.
     * @return True to continue, False if unable to display interface.
     */
	public boolean uninstallSetupGUI() {
		// to check if need to show or not
		if (!setupGUI(false)) {
			DebugLog.debug(15, "SPWP> This panel will not show up.");
			return false;
		}
		return true;
	}
	
	
	/**
     * Final method that is called before going on to the next panel, or
     * allowing the user to click install or finish to the end the wizard.
     * Making sure that all setup/validation is complete. This is not
     * where any real work should be done.
     * @return True if okay to continue, False to stay on current panel.
     */
	public boolean uninstallOkToContinue() {
		boolean canContinue = endPanel(false, true);
		if (!canContinue && !consoleInstall) {
			// Clear the password field so that user can retype it and regain focus
			sudoPasswordField.setText("");
			sudoPasswordField.requestFocusInWindow();
		}
		return canContinue;
	}
	
	/**
	 * GUI installs return at once; the console path asks here instead. Always returns true, so the
	 * console answer never stops the install.
	 */
	private boolean execute(boolean install) {	
		if (!consoleInstall) {
			// nothing to do
			return true;
		}
		
		System.out.println("");
		System.out.println(msg("SudoPasswordWizardPanel.titleText", sudoProductsMessage));
		System.out.println("");
		
		if (install) {
			System.out.println(msg("SudoPasswordWizardPanel.descriptionTextInstall"));
			System.out.println(msg("SudoPasswordWizardPanel.radioNonSudoTextDescription", "afterInstallAsRoot.sh", installerAccess.getInstallDir()+File.separator+"bin"));
		}
		else {
			System.out.println(msg("SudoPasswordWizardPanel.descriptionTextUninstall"));
			System.out.println(msg("SudoPasswordWizardPanel.radioNonSudoTextDescriptionUninstall", "beforeUninstallAsRoot.sh", installerAccess.getInstallDir()+File.separator+"bin"));
		}
		System.out.println("");
		
		// 0 means sudo is not used
		int response = 0;
		
		// ask if want to use Sudo or not
		if ((installerAccess.isScriptInstall() && installerAccess.getRecordFilename() == null) || installerAccess.isEditScriptInstall() 
				|| installerAccess.isSilentInstall()) {
			// do not ask anything on the Console during silent installation
			useSudo = false;
		}
		else {
			// A non-zero answer means sudo will be used.
			response = Console.YesNoQuery(msg("SudoPasswordWizardPanel.radioSudoTextConsole", sudoProductsMessage), 1);
		}
		
		if (response == 0) {
			if (install) {
				// Non-interactive runs only print the warning; interactive ones wait for the user
				// to confirm it.
				if (!installerAccess.isInteractiveInstall()) {
					System.out.println(msg("SudoPasswordWizardPanel.warningTextInstall", "afterInstallAsRoot.sh", installerAccess.getInstallDir()+File.separator+"bin"));
				}
				else {
					Console.OkQuery(msg("SudoPasswordWizardPanel.warningTextInstall", "afterInstallAsRoot.sh", installerAccess.getInstallDir()+File.separator+"bin"));
				}
			} else {
				if (!installerAccess.isInteractiveInstall()) {
					System.out.println(msg("SudoPasswordWizardPanel.warningTextUninstall", "beforeUninstallAsRoot.sh", installerAccess.getInstallDir()+File.separator+"bin"));
				}
				else {
					Console.OkQuery(msg("SudoPasswordWizardPanel.warningTextUninstall", "beforeUninstallAsRoot.sh", installerAccess.getInstallDir()+File.separator+"bin"));
				}
			}
			useSudo = false;
		}
		else {
			sudoPassword = Console.PasswordQuery(msg("SudoPasswordWizardPanel.sudoPasswordLabel"), null, null);
			useSudo = true;
		}
		return true;
	}
	
    /**
     * Called a the very beginning of the install phase. This gives a
     * chance to gather additional information (or manipulate install data)
     * based on panel choices in the wizard.
     * @return True if successful, False to stop install.
     */
	public boolean installExecute() {
		return execute(true);
	}
	
	public boolean uninstallExecute() {
		return execute(false);
	}
	
	/**
	 * This method is called when the installer exits.
	 */
	public void installerExiting(Object arg) {
		// clean up
		if (sudoPassword != null) {
			try {
				DistManUtils.execCommand(new String [] {"sudo", "-K"}, null, true);
			}
			catch (Exception e) {
				DebugLog.debug(13, "SPWP> Cannot remove user's sudo timestamp. To clean up the terminal, execute the command: sudo -K");
			}
		}
	}
	
	
	/**
	 * Checks run in a fixed order: sudo present, password non-empty, password accepted, then
	 * stored as SUDO.Password. Any failure returns false and keeps the user on the panel. When
	 * useSudo is false nothing is checked and true is returned.
	 */
	private boolean endPanel(boolean install, boolean nextPressed) {
		if (nextPressed && useSudo) {
			if (!isSudoInstalled()) {
				if (silentInstall) {
					DebugLog.debug(12, "Sudo is not installed.");
				}
				else {
					if (install) {
						InstallerDialog.errorMessage(msg("SudoPasswordWizardPanel.sudoNotFoundInstall"));
					}
					else {
						InstallerDialog.errorMessage(msg("SudoPasswordWizardPanel.sudoNotFoundUninstall"));
					}
				}
				return false;
			}
			
			// Null becomes empty so toCharArray cannot fail; the empty value is then rejected by
			// the length check below.
			if (sudoPassword == null) {
				sudoPassword = "";
			}
			char [] password = null;
			// Console installs use the password gathered by execute. GUI installs read the field
			// and overwrite sudoPassword with it.
			if (consoleInstall) {
				password = sudoPassword.toCharArray();
			}
			else {
				// Check if sudo password is defined
				try {
					sudoPassword = new String(sudoPasswordField.getPassword());
					password = sudoPassword.toCharArray();
				}
				catch (NullPointerException npe) {
					if (silentInstall) {
						DebugLog.debug(12, "Password for sudo must be specified.");
					}
					else {
						InstallerDialog.errorMessage(msg("SudoPasswordWizardPanel.emptySudoPassword"));
					}
					return false;
				}
			}
			if (password == null || password.length == 0) {
				if (silentInstall) {
					DebugLog.debug(12, "Password for sudo must be specified.");
				}
				else {
					InstallerDialog.errorMessage(msg("SudoPasswordWizardPanel.emptySudoPassword"));
				}
				return false;
			}
			// Check if sudo password is valid
			if (!validateSudoPassword(password)) {
				if (silentInstall) {
					DebugLog.debug(12, "Password for sudo is not valid.");
				}
				else {
					InstallerDialog.errorMessage(msg("SudoPasswordWizardPanel.sudoPasswordAuthFailed"));
				}
				return false;
			}
			
			try {
				// set install variable for storing the value of sudo password
				installerAccess.setInstallVar("SUDO.Password", new String(password), 1);
			} catch (IllegalAccessException iae) {
				DebugLog.debug(10, "SPWP> Cannot set install var SUDO.Password. This variable must not be readonly. Message: "+ iae.getMessage());
				return false;
			}
		}
		else if (!useSudo){
			DebugLog.debug(15, "SPWP> Continue installation without sudo password.");
		}
			
		return true;
	}
	
	/**
	 * Sudo counts as installed only if "which sudo" exits 0 and prints a path ending in "/sudo".
	 * Any exec failure counts as not installed.
	 */
	private boolean isSudoInstalled() {
		String cmdArray[] = {"which", "sudo"};
		Object cmdResult [];
		try {
			cmdResult = DistManUtils.execCommand(cmdArray, null, true);
		}
		catch (Exception e) {
			DebugLog.debug(10, "SPWP> An exception is thrown while trying to execute \"sudo -K\". Message: "+e.getMessage());
			return false;
		}
		// index 2 holds the return code, index 0 the standard output
		if (((Integer)cmdResult[2]).intValue() != 0) {
			return false;
		}
		else if (((String)cmdResult[0]).indexOf("/sudo") < 0){
			return false;
		}
		return true;
	}
	
	
	/**
	 * Proves the password by running id through sudo and checking for root in its output. The
	 * cached sudo timestamp is cleared first; otherwise sudo could run id without prompting, and
	 * any password would pass.
	 */
	private boolean validateSudoPassword(char [] password) {
    	String strPassword = new String(password);
		// clean up old sudo time stamp
		try {
			DistManUtils.execCommand(new String [] {"sudo", "-K"}, null, true);
		}
		catch (Exception e) {
			DebugLog.debug(13, "SPWP> Cannot remove user's sudo timestamp. To clean up the terminal, execute the command: sudo -K");
		}
		
		String strIdCmd = "/usr/bin/id";
		File fileIdCmd = new File(strIdCmd);
		if (!fileIdCmd.exists()) {
			strIdCmd = "/bin/id";
			fileIdCmd = new File(strIdCmd);
			if (!fileIdCmd.exists()) {
				strIdCmd = "id";
			}
		}
		
		Process process = null;
		try {
			// -p fixes the prompt to "password:" so the loop below can spot it on stderr. -S makes
			// sudo read the password from stdin instead of a terminal.
			process = Runtime.getRuntime().exec(new String [] {"sudo","-p", "password:", "-S", strIdCmd}, null);
		} catch (IOException e1) {
			DebugLog.debug(10, "SPWP> Failed the execution of following sudo command: \"sudo -p password: -S ls\"");
			return false;
		}
		boolean isRunning = true;
		int exitCode = -1;
		InputStream pOut = new BufferedInputStream(process.getInputStream());
		InputStream pErr = new BufferedInputStream(process.getErrorStream());
		
		ByteArrayOutputStream out = new ByteArrayOutputStream(); 
		ByteArrayOutputStream err = new ByteArrayOutputStream(); 

		
		boolean isPasswordAlreadySent = false;
		try {
			while (isRunning) {
				
				try {
					int c = 0;
					//write shell output
					while (pOut.available() > 0) 
					{
						c = pOut.read();
						if (out != null) {
							out.write(c);
						}
					}
				
					//write shell error
					while (pErr.available() > 0) 
					{
						c = pErr.read();
						if (err != null) {
							err.write(c);
						}
					}
					
					// Lowercased so the fixed prompt is matched however sudo cases it. Only stderr
					// is searched, which is where sudo writes its prompt.
					String str = new String(err.toByteArray()).toLowerCase();
					if (strPassword != null && str.indexOf("password:") >= 0) {
						// Send the password
						PrintWriter pIn=new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
						try {
							pIn.println(strPassword);
							pIn.flush();
						}
						finally {
							pIn.close();
						}
						DebugLog.debug(15, "SPWP> Password piped to stdin.");
						if (isPasswordAlreadySent) {
							// a second prompt means the password was rejected
							return false;
						}
						isPasswordAlreadySent = true;
						// clear the error stream
						err.reset();
					}
					
					// exitValue throws IllegalThreadStateException while the process runs, so this
					// loop polls every 500 ms until sudo exits or a second prompt appears.
					exitCode = process.exitValue();
					isRunning = false;
				}
				catch (IllegalThreadStateException e1) {
					// still running, sleep a while until next check
					Thread.sleep(500);
				}
			}
			
			// Output can arrive between the last poll and the exit, so both streams are drained
			// once more before checking the result.
			int c = 0;
			//write shell output
			while (pOut.available() > 0) 
			{
				c = pOut.read();
				if (out != null) {
					out.write(c);
				}
			}
		
			//write shell error
			while (pErr.available() > 0) 
			{
				c = pErr.read();
				if (err != null) {
					err.write(c);
				}
			}
			
			String strOut = new String(out.toByteArray());
			// Success depends only on id reporting uid=0, that is, the command really ran as root.
			// The exit code is read but not used for the decision.
			if (strOut.indexOf("uid=0") >= 0) {
				return true;
			}
		} catch (Exception e) {
			DebugLog.debug(10, "SPWP> An exception has occurred in validateSudoPassword(): "+e.getMessage());
			return false;
		}
		finally {
			try {
				pOut.close(); 
				pErr.close();
				if(out != null) {
					out.flush();
					out.close();
				}
				if(err != null) {
					err.flush();
					err.close();
				}
			} catch(IOException ioe) {}
		}
		return false;
	}
	
	/**
     * Creates the GUI widgets and adds them to the main panel.
     * @return true to continue or false to stop the install.
     */
    private boolean setupGUI(boolean install) {
    	
    	checkBoxListener = new CheckBoxListener();
    	radioListener = new RadioListener();
    	
    	// We'll need a layout and a set of layout constraints through the
        // installer access.
        GridBagLayout gBL = new GridBagLayout();
        GridBagConstraints gBC = new GridBagConstraints();

        // Fetch the panel and set its layout to be the layout above.
    	panel = installerAccess.getPanel ();
        panel.setLayout( gBL);
        
        // Start adjusting default constraints (reused from GridBagConstraints())
        gBC.anchor = GridBagConstraints.NORTHWEST; // anchor position
        gBC.fill = GridBagConstraints.HORIZONTAL;  // HOR
        gBC.gridx = 0;  //RESETX
        gBC.gridy = 0;  //RESETY
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 1.0;
        gBC.weighty = 1.0;
        gBC.insets = new Insets(6, 6, 6, 6);
        
        // Title label (bold)
        sudoTitleText = new DMLabel(msg("SudoPasswordWizardPanel.titleText", sudoProductsMessage));
        gBC.anchor = GridBagConstraints.NORTHWEST;  //NW
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 1.0;  //XUNO
        gBC.weighty = 0.0;  //YZERO
        gBC.insets = new Insets(6, 6, 6, 6);  //NOINDENT
        // gridy is already 0 here, and UP never goes below 0, so the title stays in row 0.
        gBC = adjustConstraints(gBC, RESETX | UP);
        gBL.setConstraints( sudoTitleText, gBC );
        sudoTitleText.setFont(sudoTitleText.getFont().deriveFont(Font.BOLD));
        panel.add( sudoTitleText );
        
        // Description of current step
        sudoDescriptionText = new DMLabel("");
        // create the label text according to an install or uninstall step
        String installDir = installerAccess.getInstallDir();
        // Ensures a trailing slash so appending "bin" forms a path, e.g. "/opt/app" becomes
        // "/opt/app/bin".
        if (!installDir.endsWith("/")) {
        	installDir =  installDir+"/";
        }
        if (install) {
        	sudoDescriptionText.setText(msg("SudoPasswordWizardPanel.descriptionTextInstall"));
        }
        else {
        	sudoDescriptionText.setText(msg("SudoPasswordWizardPanel.descriptionTextUninstall"));
        }
        gBC.anchor = GridBagConstraints.NORTHWEST;  //NW
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 1.0;  //XUNO
        gBC.weighty = 0.0;  //YZERO
        gBC.insets = new Insets(6, 6, 15, 6);
        gBC = adjustConstraints(gBC, RESETX | DOWN);
        gBL.setConstraints( sudoDescriptionText, gBC );
        panel.add( sudoDescriptionText );
        
        // In silent and script modes the sudo choice starts deselected and is disabled below, so
        // only the non-sudo option can be used.
        if ((installerAccess.isScriptInstall() && installerAccess.getRecordFilename() == null) || installerAccess.isEditScriptInstall()
        		|| installerAccess.isSilentInstall()) {
        	// do not use sudo password
        	useSudo = false;
        }
        sudoRadioButton = new JRadioButton(msg("SudoPasswordWizardPanel.radioSudoText"), useSudo);
        nonSudoRadioButton = new JRadioButton(msg("SudoPasswordWizardPanel.radioNonSudoText"), !useSudo);
        sudoRadioButtonDescription = new DMLabel("");
        nonSudoRadioButtonDescription = new DMLabel("");
        sudoRadioButtonDescription.setText(msg("SudoPasswordWizardPanel.radioSudoTextDescription"));
        if (install) {
        	nonSudoRadioButtonDescription.setText(msg("SudoPasswordWizardPanel.radioNonSudoTextDescription", "afterInstallAsRoot.sh", installDir+"bin"));
        }
        else {
        	nonSudoRadioButtonDescription.setText(msg("SudoPasswordWizardPanel.radioNonSudoTextDescriptionUninstall", "beforeUninstallAsRoot.sh", installDir+"bin"));
        }
        if ((installerAccess.isScriptInstall() && installerAccess.getRecordFilename() == null) || installerAccess.isEditScriptInstall()
        		|| installerAccess.isSilentInstall()) {
        	// disable radio button for sudo password
        	sudoRadioButton.setEnabled(false);
        }
        sudoRadioButton.setFont(sudoRadioButton.getFont().deriveFont(Font.PLAIN));
        nonSudoRadioButton.setFont(nonSudoRadioButton.getFont().deriveFont(Font.PLAIN));
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(sudoRadioButton);
        radioGroup.add(nonSudoRadioButton);
        sudoRadioButton.addItemListener(radioListener);
        nonSudoRadioButton.addItemListener(radioListener);
        
        gBC.anchor = GridBagConstraints.WEST;  //W
        gBC.fill = GridBagConstraints.NONE;
        gBC.gridwidth = 1;  //XONE
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 0.0;  //XZERO
        gBC.weighty = 0.0;  //YZERO
        gBC.insets = new Insets(6, 6, 6, 6);  //NOINDENT
        gBC = adjustConstraints(gBC, RESETX | DOWN);
        gBL.setConstraints( sudoRadioButton, gBC );
        panel.add(sudoRadioButton);
        
        // Password field for sudo
        sudoPasswordField = new DMPasswordField(sudoPassword != null ? sudoPassword : "", 10);
        sudoPasswordField.setEnabled(useSudo);
        sudoPasswordField.addKeyListener(enterHandler);
        
        gBC.anchor = GridBagConstraints.WEST;  //W
        gBC.fill = GridBagConstraints.NONE;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 1.0;  //XUNO
        gBC.weighty = 0.0;  //YZERO
        // RIGHT with no RESETX puts the field in the next column of the radio button row, with
        // insets back to 6.
        gBC = adjustConstraints(gBC, NOINDENT | RIGHT);
        gBL.setConstraints( sudoPasswordField, gBC);
        sudoPasswordField.setRequestFocusEnabled(true);
        panel.add( sudoPasswordField );
        
        gBC.anchor = GridBagConstraints.NORTHWEST;  //NW
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 1.0;  //XUNO
        gBC.weighty = 0.0;  //YZERO
        // The left inset of 27 lines the description up under the radio button text, not the
        // button itself.
        gBC.insets = new Insets(2, 27, 15, 6);
        gBC = adjustConstraints(gBC, RESETX | DOWN);
        gBL.setConstraints( sudoRadioButtonDescription, gBC );
        panel.add( sudoRadioButtonDescription );
        
        gBC.anchor = GridBagConstraints.WEST;  //W
        gBC.fill = GridBagConstraints.NONE;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 0.0;  //XZERO
        gBC.weighty = 0.0;  //YZERO
        gBC.insets = new Insets(6, 6, 6, 6);  //NOINDENT
        gBC = adjustConstraints(gBC, RESETX | DOWN);
        gBL.setConstraints( nonSudoRadioButton, gBC );
        panel.add(nonSudoRadioButton);
        
        gBC.anchor = GridBagConstraints.NORTHWEST;  //NW
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 1.0;  //XUNO
        gBC.weighty = 0.0;  //YZERO
        gBC.insets = new Insets(2, 27, 6, 6);
        gBC = adjustConstraints(gBC, RESETX | DOWN);
        gBL.setConstraints( nonSudoRadioButtonDescription, gBC );
        panel.add( nonSudoRadioButtonDescription );
        
        // Filler
		gBC.anchor = GridBagConstraints.NORTHWEST;  //NW
        gBC.fill = GridBagConstraints.BOTH;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;  //YONE
        gBC.weightx = 1.0;  //XUNO
        gBC.weighty = 1.0;  //YUNO
        gBC.insets = new Insets(0, 0, 0, 0);
        gBC = adjustConstraints(gBC, RESETX | DOWN);
        // The empty panel takes all spare height (weighty 1), so the rows above stay at the top.
        DMPanel dummyPanel = new DMPanel();
        gBL.setConstraints (dummyPanel, gBC);
        panel.add (dummyPanel);
        
        // Setup a policy to control keyboard focus traversal
        panel.setFocusTraversalPolicy(new FocusTraversalPolicy() {
        	public Component getLastComponent (Container aContainer) {
        		return sudoCheckBox;
        	}
        	
        	public Component getFirstComponent(Container aContainer) {
        		return sudoPasswordField;
        	}
        	
        	public Component getDefaultComponent(Container aContainer) {
        		return sudoPasswordField;
        	}
        	
        	public Component getComponentBefore(Container aContainer, Component aComponent) {
        		if (aComponent.equals(sudoCheckBox)) {
        			return installerAccess.getCancelButton();
        		}
        		else if (aComponent.equals(installerAccess.getCancelButton())) {
        			return installerAccess.getPrevButton();
        		}
        		else if (aComponent.equals(installerAccess.getPrevButton())) {
        			return installerAccess.getNextButton();
        		}
        		else if (aComponent.equals(installerAccess.getNextButton())) {
        			return sudoPasswordField;
        		}
        		else if (aComponent.equals(sudoPasswordField)) {
        			return sudoCheckBox;
        		}
        		else {
        			// Should not fall through here but return null if it does
        			return null;
        		}
        	}
        	
        	public Component getComponentAfter(Container aContainer, Component aComponent) {
        		if (aComponent.equals(sudoCheckBox)) {
        			return sudoPasswordField;
        		}
        		else if (aComponent.equals(sudoPasswordField)) {
        			return installerAccess.getNextButton();
        		}
        		else if (aComponent.equals(installerAccess.getNextButton())) {
        			return installerAccess.getPrevButton();
        		}
        		else if (aComponent.equals(installerAccess.getPrevButton())) {
        			return installerAccess.getCancelButton();
        		}
        		else if (aComponent.equals(installerAccess.getCancelButton())) {
        			return sudoCheckBox;
        		}
        		else {
        			// Should not fall through here but return null if it does
        			return null;
        		}
        	}
        });
        // Put focus on the default component in the panel.
        panel.requestFocus();
    	return true;
    }
    
    public boolean isInstallPanelEnabled() {  
        return isPanelEnabled(true);
    }
    
    public boolean isUninstallPanelEnabled() {
        return isPanelEnabled(false);
    }
    
    /**
     * Returns the products whose flags turn on UsesSudo, keeping input order and duplicates. It
     * never returns null: null, empty or blank entries yield nothing.
     */
    private ArrayList findSudoProducts(String[] products) {
    	// make list of sudo only products
        ArrayList sudoProducts = new ArrayList(); 
        String product;
        if (products != null && products.length > 0) {
        	for (int i=0; i<products.length; i++) {
        		product = products[i];
                if (product == null || product.equals("")) {
                    DebugLog.debug(12, "SPWP> A selected product is null.");
                }
                else {
                	boolean hasSudoFlag = false;
                	// See if the flag UsesSudo is defined for this product
                    String productFlags = ipp.getProductFlags(product);
                    if (productFlags == null || productFlags.equals("")) {
                        DebugLog.debug(16, "SPWP> Product "+product+" has no flags.");
                    }
                    else {
                    	String value = InstallerProductFlags.getVal(productFlags, "UsesSudo");
                    	if (value != null && !value.equals("")) {
                    		// Boolean.valueOf is true only for "true" in any case; any other
                    		// value, such as "yes", turns the flag off.
                    		hasSudoFlag = Boolean.valueOf(value);
                    	}
                    	else if (productFlags.indexOf("UsesSudo") > -1) {
                    		hasSudoFlag = true;
                    		DebugLog.debug(15, "SPWP> Product "+product+" has flag '"+"UsesSudo"+"' with no value. Defaults to 'true'."); 
                    	}
                    }
                    
                    if (hasSudoFlag) {
                		sudoProducts.add(product);
                        DebugLog.debug(15, "SPWP> Product "+product+" added to sudo list.");
                	}
                }
        	}
        }
        else {
            DebugLog.debug(15, "SPWP> There are no sudo products selected.");
        }
        return sudoProducts;
    }
    
    /**
     * Besides the yes/no answer, this fills sudoProductsMessage, ipp and isRootInstall, registers
     * the SudoActionsManager and loads SUDO.Password. These happen in order, and setupGUI and
     * execute rely on them.
     */
    private boolean isPanelEnabled(boolean install) {
    	if (DistManUtils.isAnyWindows()) {
    		// SudoPasswordWizardPanel is not enabled on Windows
            DebugLog.debug(16, "SPWP> SudoPasswordWizardPanel is not enabled on Windows.");
            return false;
    	}
    	if (installerAccess.isImageWriterInstall()) {
    		return false;
    	}
    	if (installerAccess.isEditScriptInstall()) {
    		return false;
    	}

		if (DistManUtils.isRoot(true, true)) {
            // The installation is running as root. Sudo password is not necessary
            DebugLog.debug(15, "SPWP> Installation is running as root.");
            isRootInstall = true;
        } 
        
        
        // Access the installer product props.
        ArrayList localSudoProducts = new ArrayList();
        ArrayList remoteSudoProducts = new ArrayList();
        ipp=installerAccess.getInstallerProductProps();
        ArrayList sudoProducts = new ArrayList();
        String product = null;
        
        String [] localProducts = ipp.getLocalProducts();
        String [] enabledRemoteProducts = ipp.getEnabledRemoteProducts();
        if (install) {
        	if (localProducts != null) {
        		localSudoProducts = findSudoProducts(localProducts);
	        }
	        remoteSudoProducts = findSudoProducts(enabledRemoteProducts);
	        if (localSudoProducts.size() == 0) {
                DebugLog.debug(16, "SPWP> There are no local products with flag 'UsesSudo' set.");
                if (remoteSudoProducts.size() == 0) {
                	DebugLog.debug(16, "SPWP> There are no products with flag 'UsesSudo' set. Sudo wizard panel will not show up.");
                	return false;
                }
            }
            else if (remoteSudoProducts.size() == 0) {
            	if (!findDepsOnLocalSudo(enabledRemoteProducts, localProducts)) {
		        	// no remote product depends on any local sudo product
		        	return false;
		        }
            }
	        
	        sudoProducts = new ArrayList();
	        product = null;
	        for (int i=0; i<localSudoProducts.size(); i++) {
	        	product = (String)localSudoProducts.get(i);
	        	sudoProducts.add(product);
	        }
	        product = null;
	        for (int i=0; i<remoteSudoProducts.size(); i++) {
	        	product = (String)remoteSudoProducts.get(i);
	        	// A product that is both local and remote is listed only once.
	        	if (!sudoProducts.contains(product)) {
	        		sudoProducts.add(product);
	        	}
	        }
        }
        else {
        	// Uninstall looks only at enabled local products, so remoteSudoProducts stays an empty
        	// list when passed to the SudoActionsManager.
        	localSudoProducts = findSudoProducts(ipp.getEnabledLocalProducts());
        	if (localSudoProducts.size() == 0) {
        		DebugLog.debug(16, "SPWP> There are no local products with flag 'UsesSudo' set. Sudo wizard panel will not show up.");
        		return false;
	        }
        	sudoProducts = new ArrayList();
	        for (int i=0; i<localSudoProducts.size(); i++) {
	        	product = (String)localSudoProducts.get(i);
	        	sudoProducts.add(product);
	        }
        }
        
        
        // Collect the display names without a leading forward slash
        product = null;
	    // The HashSet drops duplicate display names, but its iteration order is unspecified, so
	    // products may be listed in any order.
	    HashSet productsSet = new HashSet();
	    for (int i=0; i<sudoProducts.size(); i++) {
	        product = (String)sudoProducts.get(i);
	        String displayName = ipp.getProductDisplayName(product);
	        // Leading slash stripped, e.g. "/Foo" is shown as "Foo".
	        if (displayName.startsWith("/")) {
	        	displayName = displayName.substring(1);
	        }
	        productsSet.add(displayName);
	    }
	    
        // Create a list of sudo products separated by commas and with last product name preceded by the word "and"
        Iterator iter = productsSet.iterator(); sudoProductsMessage = "";
        boolean first = true;
        product = null;
        while (iter.hasNext()) {
        	product = (String)iter.next();
        	if (first == false) {
            	if (iter.hasNext()) {
            		// more items left in the list
            		sudoProductsMessage += ", ";
            	}
            	else {
            		// this is last element of list
            		sudoProductsMessage += " and ";
            	}
            }
            else {
            	first = false;
            }
            sudoProductsMessage += product;
        }
        DebugLog.debug(15, "SPWP> The products with flag 'UsesSudo' are "+sudoProductsMessage);
        
        // set SudoActionsManager
        if (installerAccess.isFeatureEnabled("ISudoActionsManager")) {
        	try {
        		ISudoActionsManager sudoActionsManager = new SudoActionsManager(installerAccess, localSudoProducts, remoteSudoProducts);
        		installerAccess.setSudoActionsManager(sudoActionsManager);
        	} catch (IllegalAccessException iae){
        		DebugLog.debug(12, "SPWP> unable to set SudoActionsManager, sudo password will be ignored! Message: "+iae.getMessage());
        		DebugLog.debug(16, "SPWP> Stack trace: ", false);
        		DebugLog.printStackTrace(16, iae);
        		return false;
        	}
        }
        
        // The root check comes after the SudoActionsManager is set, so root installs still
        // register it but never see the panel.
        if (isRootInstall) {
        	// no need to show the password panel
        	return false;
        }
        
        try {
			// The boolean result is not used; the stored value only pre-fills the password field
			// in setupGUI. The call still clears the sudo timestamp and runs sudo once.
			sudoPassword = (String) installerAccess.getInstallVar("SUDO.Password");
			if (sudoPassword != null) {
				validateSudoPassword(sudoPassword.toCharArray());
			}
		} catch (IllegalAccessException e) {
			// keep the current password
		}
		
        return true;
    }
    
    /**
     * Adjust GBC Constraints for reuse
     */
    public GridBagConstraints adjustConstraints(GridBagConstraints gBC, int flags) {
    	if ((flags & RESETX) != 0) {
    		gBC.gridx = 0;
    	}
    	
    	if ((flags & RESETY) != 0) {
    		gBC.gridy = 0;
    	}
    	
    	if ((flags & UP) != 0 && gBC.gridy > 0) {
    		gBC.gridy--;
    	}
    	
    	if ((flags & RIGHT) != 0) {
    		gBC.gridx++;
    	}
    	
    	if ((flags & LEFT) != 0 && gBC.gridx > 0) {
    		gBC.gridx--;
    	}
    	
    	if ((flags & DOWN) != 0) {
    		gBC.gridy++;
    	}
    	
    	if ((flags & INDENT1) != 0) {
    		gBC.insets = new Insets(6, 20, 6, 6);
    	}
    	
    	if ((flags & INDENT2) != 0) {
    		gBC.insets = new Insets(6, 40, 6, 6);
    	}
    	
    	if ((flags & INDENT3) != 0) {
    		gBC.insets = new Insets(6, 26, 6, 6);
    	}
    	
    	if ((flags & NOINDENT) != 0) {
    		gBC.insets = new Insets(6, 6, 6, 6);
    	}
    	
    	makeConstraints(gBC, flags);    	
    	return gBC;
    }

    /**
     * Only fields whose flag is set change. When conflicting flags are set the later check wins,
     * e.g. N|E gives anchor EAST and NONE|BOTH gives fill BOTH.
     */
    public void makeConstraints(GridBagConstraints gBC, int flags) {    	
    	if ((flags & N) != 0) {
    		gBC.anchor = GridBagConstraints.NORTH;
    	}
    	if ((flags & NW) != 0) {
    		gBC.anchor = GridBagConstraints.NORTHWEST;
    	}
        if ((flags & NE) != 0) {
        	gBC.anchor = GridBagConstraints.NORTHEAST;
        }        	
        if ((flags & S) != 0) {
        	gBC.anchor = GridBagConstraints.SOUTH;
        }
        if ((flags & SW) != 0) {
        	gBC.anchor = GridBagConstraints.SOUTHWEST;
        }
        if ((flags & SE) != 0) {
        	gBC.anchor = GridBagConstraints.SOUTHEAST;
        }
        if ((flags & W) != 0) {
        	gBC.anchor = GridBagConstraints.WEST;
        }
        if ((flags & E) != 0) {
        	gBC.anchor = GridBagConstraints.EAST;
        }
    	if ((flags & NONE) != 0) {
    		gBC.fill = GridBagConstraints.NONE;
    	}
    	if ((flags & HOR) != 0) {
    		gBC.fill = GridBagConstraints.HORIZONTAL;
    	}
    	if ((flags & BOTH) != 0) {
    		gBC.fill = GridBagConstraints.BOTH;
    	}
    	if ((flags & XONE) != 0) {
    		gBC.gridwidth = 1;
    	}
    	if ((flags & XREMAIN) != 0) {
    		gBC.gridwidth= GridBagConstraints.REMAINDER;
    	}
    	if ((flags & YONE) != 0) {
    		gBC.gridheight = 1;
    	}
    	if ((flags & YREMAIN) != 0) {
    		gBC.gridheight= GridBagConstraints.REMAINDER;
    	}    	    	
    	if ((flags & XZERO) != 0) {
    		gBC.weightx = 0.0;
    	}
    	if ((flags & XUNO) != 0) {
    		gBC.weightx = 1;
    	}
    	if ((flags & YZERO) != 0) {
    		gBC.weighty = 0.0;
    	}
    	if ((flags & YUNO) != 0) {
    		gBC.weighty = 1;
    	}
    }
    
    
	/**
	 * ItemListener for checking the state of checkboxes with Selection flag
	 */
	private class CheckBoxListener implements ItemListener {

		/**
		 * Creates a listener for the check boxes.
		 */
		public CheckBoxListener() {
			super();
		}

		/**
		 * Called when an item is (de)selected.
		 * @param	evt	the ItemEvent object representing the selection.
		 */
		public void itemStateChanged(ItemEvent evt) {
			// Toggling clears the field either way, so a re-enabled field always starts empty.
			Object source = evt.getItemSelectable();
			boolean isSelected = (evt.getStateChange() == ItemEvent.SELECTED);
			// check for Sudo checkbox
			if (source == sudoCheckBox) {
				if (isSelected) {
        			useSudo = true;
        			sudoPasswordLabel.setEnabled(true);
        			sudoPasswordField.setText("");
        			sudoPasswordField.setEnabled(true);
            		panel.revalidate();
            	}
            	else {
            		useSudo = false;
            		sudoPasswordLabel.setEnabled(false);
            		sudoPasswordField.setText("");
            		sudoPasswordField.setEnabled(false);
            		panel.revalidate();
            	}
			}
		}
	}
	
	/**
	 * ItemListener for checking the state of radio buttons
	 */
	private class RadioListener implements ItemListener {

		/**
		 * Creates a listener for the radio buttons.
		 */
		public RadioListener() {
			super();
		}

		/**
		 * Called when an item is (de)selected.
		 * @param	evt	the ItemEvent object representing the selection.
		 */
		public void itemStateChanged(ItemEvent evt) {
			// Only SELECTED events are handled, so the DESELECTED event from the other button in
			// the group does nothing. Every switch clears the field, so a typed password never
			// carries over.
			boolean isSelected = (evt.getStateChange() == ItemEvent.SELECTED);
			if (isSelected) {
				if (evt.getItemSelectable() == sudoRadioButton) {
        			useSudo = true;
        			sudoPasswordField.setText("");
        			sudoPasswordField.setEnabled(true);
            		panel.revalidate();
            	}
            	else {
            		useSudo = false;
            		sudoPasswordField.setText("");
            		sudoPasswordField.setEnabled(false);
            		panel.revalidate();
            	}
            }
		}
	}
	
	/**
     * Key Listener for SudoPassword field to advance focus with enter key. 
     */
    private static class SudoPanelKeyListener extends KeyAdapter {
    	protected boolean click;
    	protected IInstallerAccess installerAccess;
        /**
         * Init method. 
         */
        public SudoPanelKeyListener(IInstallerAccess installerAccess, boolean click) {
        	this.click = click;
        	this.installerAccess = installerAccess;
        }
        

        /** 
         * Tab or Enter moves the focus to the Next button and, if enabled, clicks it.
         **/
        public void keyPressed(KeyEvent keyEvent ) {
        	// Both key code and key char are tested so Tab and Enter are caught however the
        	// platform reports them. The event is consumed so the field does not also act on it.
        	if(keyEvent.getKeyCode()==KeyEvent.VK_TAB || keyEvent.getKeyChar()==KeyEvent.VK_TAB 
        			|| keyEvent.getKeyCode()==KeyEvent.VK_ENTER || keyEvent.getKeyChar()==KeyEvent.VK_ENTER) {
        		keyEvent.consume();
        		Component dst = installerAccess.getNextButton();

        		dst.requestFocus();

        		// Requires getNextButton to return a JButton; otherwise this cast fails.
        		if ( click )
        			((JButton)dst).doClick();
        	}
        }

        /* All keys are processed by this class */
        public boolean isManagingFocus() {
        	return true;
        }
        
    }
    
    /**
     * Recursive search for whether any selected product depends, directly or through other
     * targets, on a target product that uses sudo. Each level searches only the targets not yet
     * seen, so recursion stops once no targets remain. Example: targets [A,B,C] and X depends on
     * [A]; if A is not a sudo product, A is then checked against [B,C].
     */
    private boolean findDepsOnLocalSudo(String [] selectedProducts, String [] targetProducts) {
    	for (int i=0; i<selectedProducts.length; i++) {
    		String product = selectedProducts[i];
    		DebugLog.debug(19, "SPWP> Search if product "+product+" depends on any local sudo product.");
    		// Null means the product has no dependencies among the targets, and the next product
    		// is tried.
    		String [] localDeps = ipp.getTargetDependProducts(targetProducts, product);
    		if (localDeps != null) {
    			// check if the local dependencies of this product are sudo products
    			ArrayList localSudoProducts = findSudoProducts(localDeps);
    			if (!localSudoProducts.isEmpty()) {
    				DebugLog.debug(19, "SPWP> Found dependency to following local sudo products: "+localSudoProducts.toString());
    				return true;
    			}
    			// Assumes localDeps is drawn from targetProducts without duplicates, so the count
    			// matches the entries copied below.
    			int remaining = targetProducts.length - localDeps.length;
    			if (remaining != 0) {
    				String [] remaningTargets = new String [remaining];
    				int m = 0;
    				for (int j=0; j<targetProducts.length; j++) {
    					boolean found = false;
    					for (int k=0; k<localDeps.length; k++) {
    						if (localDeps[k].equals(targetProducts[j])) {
    							found = true;
    							break;
    						}
    					}
    					if (!found) {
    						remaningTargets[m++] = targetProducts[j];
    					}
    				}
    				if (findDepsOnLocalSudo(localDeps, remaningTargets)) {
    					// found dependency on a local sudo product for this targetProduct
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }
    
}
