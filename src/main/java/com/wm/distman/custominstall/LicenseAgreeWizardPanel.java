/*
 * Shows the license agreements of the enabled products that carry a licenseAgreeText property and
 * records whether the user accepted them, in GUI, console and silent installs. installInit must
 * run first: it sets the product properties and the list of licensed components that every other
 * method reads, and it clears a stored acceptance when that list holds a component not agreed to
 * before. The GUI is built by installSetupGUI, while console and edit-script handling happens in
 * installExecute. installOkToContinue and installOkToPrevious save the checkbox state and the
 * agreed component list as install variables, so a re-created panel starts from them. License text
 * comes from a zip entry in the install image, an HTTPS download or the product's resource bundle,
 * and image-writer installs also write the gathered text to a temporary file.
 */
package com.wm.distman.custominstall;

import ch.enterag.utils.zip.EntryInputStream;
import ch.enterag.utils.zip.Zip64File;

import com.wm.distman.install.BrowserLauncher;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.Console;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DeliteCustomPainter;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerWizardPanel;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.NetworkProxy;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * The annotation places the panel in the product-selection stage, after the image writer action
 * panel, and takes its messages from the custom install message bundle.
 */
@CustomPanel(name="LicenseAgreeWizardPanel",type=PanelTypes.WIZARD_PANEL,
stage=Stages.PRODSELECT_STAGE,after="com.wm.distman.custominstall.ImageWriterActionPanel",
rankBias="100",flags="CoreInstallerType",
resourceBundle="com.wm.distman.custominstall.CustomInstallMessages")
public class LicenseAgreeWizardPanel extends GenericInstallerWizardPanel implements ActionListener,MouseListener,KeyListener
{
	private DMLabel informativeText;
	private JScrollPane scrollPane;
	private DMLabel licenseText;
	private JLabel thirdPartyLabel;
	private DMLabel noBrowserThirdPartyLabel;
	/**
	 * Set in installInit. It chooses between a clickable third-party link label and a plain text
	 * label, and it sets the insets of the rows below them.
	 */
	private boolean browser;
	private JCheckBox acceptCheckBox;

	/**
	 * Silent-install answer. Only the exact value of ACCEPT_TEXT counts as acceptance in
	 * checkSilentAccept.
	 */
	private String licenseAgree;


	private static final String ACCEPT_TEXT = "Accept";
	private static final String DO_NOT_ACCEPT_TEXT = "DoNotAccept";
	/**
	 * Keys of install variables. Stored values outlive this panel instance, which is how state
	 * survives re-creation of the panel.
	 */
	private static final String CONSOLE_SCROLL_STATE = "com.wm.distman.custominstall.licenseAgree.consoleScrollState";
	private static final String CHECKBOX_STATE = "com.wm.distman.custominstall.licenseAgree.checkboxState";

	private static final String COMP_STATE = "com.wm.distman.custominstall.licenseAgree.whichComponentState";

	// an array of the licensed components
	// components with null licenseAgreeText are not included
	private String[] licensedComponents;
	/**
	 * Assigned in installInit. The listing, label and text methods all dereference it, so they
	 * must not run before installInit.
	 */
	private InstallerProductProps ipp;

	public boolean	isConsoleEnabled() {return true;}
	public boolean	isSilentEnabled() {return true;}

	public String getSilentLicenseAgree() {return( licenseAgree );}
	public void setSilentLicenseAgree( String licenseAgree ){this.licenseAgree = licenseAgree;}
	
	/**
	 * The panel is disabled only for a revert install with the archiving feature enabled.
	 */
	public boolean isInstallPanelEnabled()  
	{
		if (FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving") 
				&& installerAccess.isRevertInstall())
		return false;
		else
			return true;
	}
	public boolean isUninstallPanelEnabled(){return false;}

	public boolean
	installInit()
	{
		// ipp must be assigned before listLicensedComponents, which reads it.
		browser = browserAvailable();
		this.ipp = installerAccess.getInstallerProductProps();
		licensedComponents = listLicensedComponents(false);

		DebugLog.println( "LAWP> installInit" );
		
		// Returns false when no enabled product has license text, so the remaining set-up is
		// skipped.
		if( licensedComponents == null )
			return false;

		// if license agree components have changed, display licenses.
		if( licensedComponentsChanged() && !(ServerSideUtils.isSilentInstall()) )
		{
			// in the following cases we need to reset this value:
			//	1) install (uninstallInit () returns false, install continues)
			//	2) any type of uninstall.
			//	3) revert install - there are no variables from previous install so if component 
			//     was agreed to previously user still want to see license
			DebugLog.println( "LAWP> components changed, uncheck checkbox" );
			setCheckBoxState (false);
		}

		// furhter down we set checkbox state and thirdPartyLabel listeners 
		// but if we constructed GUI objects, they are gone
		if( ! consoleInstall && guiCreated )
			installSetupGUI();
		
		return true;
	}


	public boolean
	installSetupGUI()
	{
		DebugLog.println( "LAWP> installSetupGUI ()" );

		// installSetupGUI can run more than once (installInit calls it again once the GUI exists),
		// so old components are removed first to avoid duplicate rows.
		topPanel.removeAll();

		GridBagLayout gBL = new GridBagLayout();
		GridBagConstraints gBC = new GridBagConstraints();
		topPanel.setLayout(gBL);

		// of course, the overall description text goes on top
		gBC.gridx = 0;
		gBC.gridy = 0;
		gBC.fill = GridBagConstraints.HORIZONTAL;
		gBC.gridwidth = GridBagConstraints.REMAINDER;
		gBC.ipadx = 0;
		gBC.ipady = 0;
		gBC.insets = new Insets (6, 6, 6, 6);
		gBC.anchor = GridBagConstraints.NORTHWEST;
		gBC.weightx = 1;
		gBC.weighty = 0;

		informativeText = new DMLabel( getInformativeText () );
		informativeText.setRequestFocusEnabled(false);

		gBL.setConstraints (informativeText, gBC);
		topPanel.add(informativeText, gBC);

		// Row 1 is the license text. weighty 1 gives the scroll pane all spare vertical space,
		// while the other rows keep weighty 0.
		gBC.gridy++;
		gBC.fill = GridBagConstraints.BOTH;
		gBC.weightx = 1;
		gBC.weighty = 1;

		licenseText = new DMLabel();
		licenseText.setWrapStyleWord(true);
		licenseText.setLineWrap(true);
		licenseText.setEditable(false);
		licenseText.setFocusable(true);
		licenseText.setSelectionColor(DeliteCustomPainter.getDefaultBackgroundColor ());
		licenseText.setSelectedTextColor(DeliteCustomPainter.getDefaultForegroundColor ());
		// licenseAgreeText returns null when no text was gathered, which leaves the label empty.
		licenseText.setText(licenseAgreeText (false));

		scrollPane = new JScrollPane (licenseText);
		licenseText.setRequestFocusEnabled(true);
		// Caret at 0 keeps the view at the top of the license text instead of its end.
		licenseText.setCaretPosition(0);
		// Must follow the JScrollPane construction, which gives the label its parent. The label
		// then blends with the viewport background.
		licenseText.setBackground(licenseText.getParent().getBackground());
		scrollPane.setRequestFocusEnabled(true);

		gBL.setConstraints (scrollPane, gBC);
		topPanel.add(scrollPane, gBC);

		gBC.gridy++;
		gBC.fill = GridBagConstraints.HORIZONTAL;
		gBC.weightx = 1;
		gBC.weighty = 0;
	
		if (browser)
			// indent
			gBC.insets = new Insets (0, 8, 0, 6);
		else
			gBC.insets = new Insets (0, 6, 6, 6);

		// Both labels are reset, so after this block only the one that matches the browser flag is
		// non-null.
		thirdPartyLabel = null;
		noBrowserThirdPartyLabel = null;
		if (browser)
		{
			thirdPartyLabel = new JLabel (msg("LicenseAgreeWizardPanel.thirdPartyHyperlinkText"));
			ServerSideUtils.setDefaultFont (false, thirdPartyLabel);
			URL url = null;
			try
			{
				// On a malformed URL the exception is only logged, and url stays null when it is
				// handed to both listeners.
				url = new URL (msg ("LicenseAgreeWizardPanel.thirdPartyURL"));	
			}
			catch (MalformedURLException murle)
			{
				DebugLog.println( "LAWP> MalformedURLExpception: " + murle );
			}
			ServerLabelURLMouseListener sluml = new ServerLabelURLMouseListener(installerAccess, topPanel, url);
			ServerLabelURLKeyListener slukl = new ServerLabelURLKeyListener(installerAccess, topPanel, url);
			thirdPartyLabel.addMouseListener(sluml);
			thirdPartyLabel.addKeyListener(slukl);
			gBL.setConstraints (thirdPartyLabel, gBC);
			topPanel.add (thirdPartyLabel, gBC);
		}
		else
		{
			noBrowserThirdPartyLabel = new DMLabel(msg("LicenseAgreeWizardPanel.thirdPartyConsoleText"));
			noBrowserThirdPartyLabel.setFocusable(true);
			gBL.setConstraints (noBrowserThirdPartyLabel, gBC);
			topPanel.add (noBrowserThirdPartyLabel, gBC);
		}

		// Row 3 holds the accept checkbox. Its top inset is smaller when the hyperlink label sits
		// above it.
		gBC.gridy++;
		gBC.fill = GridBagConstraints.HORIZONTAL;
		gBC.weightx = 1;
		gBC.weighty = 0;

		if (browser)
			gBC.insets = new Insets (2, 4, 6, 6);
		else
			gBC.insets = new Insets (6, 4, 6, 6);

		DebugLog.println( "LAWP> Check checkbox state");
		// The stored state defaults to false, so Next starts disabled until the user accepts,
		// unless an earlier acceptance survived installInit.
		boolean checkBoxState = getCheckBoxState();
		DebugLog.println( "LAWP> Set checkbox state to: " + checkBoxState);

		nextButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize ());
		nextButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize ());
		nextButton.setEnabled(checkBoxState);
		acceptCheckBox = new JCheckBox(getCheckBoxText (), checkBoxState);
		acceptCheckBox.addActionListener(this);
		gBL.setConstraints(acceptCheckBox, gBC);
		topPanel.add (acceptCheckBox, gBC);

		resetScrollBars ();
		if (ServerSideUtils.isSilentInstall ())
		{
			// silent install: next is always enabled
			nextButton.setEnabled(true);
			// In a silent install, anything but an accepting licenseAgree value reaches
			// displaySilentError, which ends the process with status 1.
			if (checkSilentAccept())
			{
				setCheckBoxState (true);
				acceptCheckBox.setSelected(true);
			}
			else
			{
				displaySilentError ();
			}
		}
		return true;
	}


	public boolean installExecute()
	{
		// for edit-script installs the checkbox state is taken from the silent accept value.
		// important for silent and console edit-scripts, otherwise we'd check for silent accept
		// and there's no licenseAgree variable there.
		if( installerAccess.isEditScriptInstall() ) 
		{
			// Edit-script installs take acceptance from the silent value rather than from user
			// interaction.
			DebugLog.println( "LAWP> edit script install, set checkbox state to " + checkSilentAccept() );
			setCheckBoxState( checkSilentAccept() );

			if (! consoleInstall)
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						acceptCheckBox.setSelected(checkSilentAccept());
						nextButton.setEnabled(checkSilentAccept());
					}
				};
				try
				{
					// The Swing components are updated on the event thread. invokeAndWait blocks
					// until that is done, and its exceptions are ignored.
					EventQueue.invokeAndWait(r);
				}
				catch(InterruptedException | InvocationTargetException e)
				{
				}
			}	
		}

		// GUI installs finish here, and acceptance is read later in installOkToContinue.
		if( ! consoleInstall )
			return true;

		System.out.println();
		System.out.println (getInformativeText ());
		// Silent console installs only print the licenses and the third-party notice. Acceptance
		// is checked in installOkToContinue, which exits when it is missing.
		if (ServerSideUtils.isSilentInstall ())
		{
			displayConsoleLicenses (false, false);
			System.out.println();
			System.out.println(msg("LicenseAgreeWizardPanel.thirdPartyConsoleText"));

		 	return true;
		}

		// there is a hidden option in console to scroll through licenses
		Boolean scrollState = null;
		boolean listSep = false;
		// The pause-per-license question is asked only when there is more than one licensed
		// component.
		if (licensedComponents.length > 1)
		{
			listSep = consoleGetScrollBehavior();
		}

		displayConsoleLicenses (listSep, false);
		Console.OkQuery (msg("LicenseAgreeWizardPanel.thirdPartyConsoleText"));

		int defaultState;
		boolean checkBoxState = getCheckBoxState();
		// The default answer reflects the stored state: 1 (yes) if accepted earlier, 0 (no)
		// otherwise.
		if (checkBoxState)				
			defaultState = 1;
		else
			defaultState = 0;

		int answer = Console.YesNoQuery (getCheckBoxText (), defaultState);
		if (answer == 0)
		{
			// must restore back to the default
			setSilentLicenseAgree (DO_NOT_ACCEPT_TEXT);
			setCheckBoxState (false);
		}
		else
		{
			setSilentLicenseAgree (ACCEPT_TEXT);
			setCheckBoxState (true);
		}

		// Passing true ignores the stored list and stores one freshly built from
		// licensedComponents.
		setLicenseAgreeState( getLicenseAgreeState( true ) );

		// Declining in the console returns false, which keeps the install from moving past this
		// panel.
		if( ! getCheckBoxState() )
			return false;

		return true;
	}


	public boolean
	installOkToContinue()
	{
		// now there are "co-routines" which install panels get re-created without calling installInit
		// and installOkToContinue is called the first! so in silent case we actually need to check the silent
		// variable
		// so if console silent - display nothing and accept
		if( ServerSideUtils.isSilentInstall() && ! consoleInstall )
			return true;
			// whether we can install or not will be displayed in installExecute() method
		else if( ServerSideUtils.isSilentInstall() && consoleInstall )
		{
			if( checkSilentAccept() )
			{
				System.out.println();
				System.out.println( msg("LicenseAgreeWizardPanel.silentAccept", ACCEPT_TEXT) );
				System.out.println();
				return true;
			}
			else
			{
				displaySilentError();
				return false;
			}
		}
		else if( consoleInstall )
			return true;


		// GUI path: the checkbox is the source of truth. Its state is saved both as the boolean
		// variable and as the silent answer text.
		boolean state = acceptCheckBox.isSelected();
		// record the state of the checkbox
		setCheckBoxState(state);

		// store the accept text
		setSilentLicenseAgree( state ? ACCEPT_TEXT : DO_NOT_ACCEPT_TEXT );
		
		// the following variable will store the last viewed checkboxState
		// so we need to remember the current state
		// thereby preventing us from displaying the license a second time if the user
		// is done with that installer

		// since the state selected, generate the component string
		setLicenseAgreeState( buildLicenseAgreeState() );

		// An unchecked box returns false and blocks Next.
		return state;
	}

	public boolean
	installOkToPrevious()
	{
		if( consoleInstall) 
			return true;

		// the variable that holds choice is read from agreeLicenseBox selection state
		DebugLog.println("LAWP> installOkToPrevious: remember checkbox state: " + acceptCheckBox.isSelected());
		// Saving state when going back means the checkbox is restored when the user returns
		// forward.
		setCheckBoxState(acceptCheckBox.isSelected());

		setLicenseAgreeState( buildLicenseAgreeState() );

		return true;
	}



	/**
	 * Walks the remote products in the order getRemoteProducts gives them. It skips disabled
	 * products and keeps those whose regular or third-party license property is non-null, and it
	 * returns null rather than an empty array when none qualify.
	 */
	private String[]
	listLicensedComponents( boolean thirdParty )
	{
		Vector licenses = new Vector();
		String[] products = ipp.getRemoteProducts ();
		for (int i = 0; i < products.length; i++)
		{
			if( ! ipp.productIsEnabled( products[i] ) )
				continue;

			String key = "licenseAgreeText";
			if( thirdParty )
				key = "thirdPartyLicenseAgreeText";

			String licenseAgree = ipp.getProp (products[i], key);
			if (licenseAgree != null)
			{
				if( thirdParty )
					DebugLog.println( "LAWP> Component " + products[i] + " has a third-party license agreement" );
				else
					DebugLog.println( "LAWP> Component " + products[i] + " has a license agreement" );

				licenses.add( products[i] );
			}
		}

		if( licenses.isEmpty() )
			return null;

		return DistManUtils.vectorToArray( licenses );
	}




	/**
	 * This is a subset test. With stored [A, B, A] and current [A, C], C is missing and the result
	 * is true. With current [B] it is false. Previously agreed components that are no longer
	 * listed do not count as a change.
	 */
	private boolean
	licensedComponentsChanged()
	{
		// it's known that licensedComponents include at least one component, get state of previous agreements,
		//
		// if previous agreement is null then components have changed - otherwise compare previous agreements
		// with new licensedComponents and if not all newly listed components have been agreed to, components have changed.

		String[] licenseAgreeState = getLicenseAgreeState( false );
		if( licenseAgreeState == null )
			return true;

		// now convert to a hash set for keeping track of which have been agreed to...
		HashSet prevAgreeHash = new HashSet();
		for (int i = 0; i < licenseAgreeState.length; i++)
			prevAgreeHash.add( licenseAgreeState[i] );

		// now compare
		for( int i=0; i<licensedComponents.length; i++ )
		{
			if( ! prevAgreeHash.contains( licensedComponents[i] ) )
			{
				DebugLog.println( "LAWP> component " + licensedComponents[i] + " wasn't agreed to, display the licenses" );
				return true;
			}
		}

		return false;
	}





	/**
	 * Builds the combined text in two passes: uninstall-type components first, then the rest, each
	 * of the rest under a per-component heading. Returns null when no component qualifies or
	 * nothing was appended.
	 */
	private String
	licenseAgreeText( boolean thirdParty )
	{
		String comps[] = listLicensedComponents( thirdParty );
		if( comps == null )
			return null;

		// sort them - uninstallers go first, then archiving installers.
		// we assume only one uninstall component.
		StringBuffer sB = new StringBuffer ();

		for( int i=0; i<comps.length; i++ )
		{
			// Uninstall-type components get the mandatory-agreement message instead of the usual
			// heading, except for third-party text and image-reader installs.
			if( ipp.productIsUninstallType( comps[i] ) )
			{
				// include the manditory message
				if( !thirdParty && ! installerAccess.isImageReaderInstall() )
				{
					sB.append( DistManUtils.getLineSeparator() );
					sB.append( msg ("LicenseAgreeWizardPanel.mustAgree", componentLabel( comps[i] )) );
					sB.append( DistManUtils.getLineSeparator() );
					sB.append( DistManUtils.getLineSeparator() );
				}

				loadLicenseAgreeText( comps[i], sB, thirdParty );
				sB.append( DistManUtils.getLineSeparator() );
			}
		}

		// now for the rest
		for (int i = 0; i < comps.length; i++)
		{
			if( ! ipp.productIsUninstallType( comps[i] ) )
			{
				sB.append( DistManUtils.getLineSeparator() );
				sB.append( msg (thirdParty ? "LicenseAgreeWizardPanel.thirdPartyLicenseLabelText" : "LicenseAgreeWizardPanel.licenseLabelText", componentLabel( comps[i]) ) );
				sB.append( DistManUtils.getLineSeparator() );
				sB.append( DistManUtils.getLineSeparator() );
				loadLicenseAgreeText( comps[i], sB, thirdParty );
				sB.append( DistManUtils.getLineSeparator() );
			}
		}


		if (sB.length () == 0)
			return null;
		else
		{
			String retString = sB.toString ();
			sB = null;
			return retString;
		}
	}

	/**
	@param comp - name of the component for which we want to load the license
	@param sB - string buffer to append license text to
	@param thirdParty - if true load thirdparty license, otherwise regular
	*/
	private void loadLicenseAgreeText( String comp, StringBuffer sB, boolean thirdParty )
	{
		// Text is tried from three sources in turn: a zip entry in the install image (image-reader
		// install of a hidden uninstall-type component, non-third-party), an HTTPS download (same
		// kind of component without an image reader), then the product resource string.
		DebugLog.println( "LAWP> Load license agreement text for "
				+ comp + " thirdparty? " + thirdParty );
		boolean isLicenseFound = false;
		boolean enableLicenseDownload = true;
					
		StringBuilder builder = new StringBuilder();
		if ( enableLicenseDownload )
		{
			if( installerAccess.isImageReaderInstall()
				&& ! thirdParty 
				&& ipp.productIsHiddenType( comp ) 
				&& ipp.productIsUninstallType( comp )) 
			{
				File imageFile = null;
				try 
				{
					imageFile = installerAccess.getInstallImageReader().getImageFile();
					Zip64File imageZip = new Zip64File( imageFile );
					EntryInputStream in = imageZip.openEntryInputStream("saglicense.txt");
					// Reads in 16 KB chunks. A short read is copied into an array of exact size,
					// so only the bytes actually read are turned into a String.
					byte[] bytes = new byte[1024*16];
					int read = -1;
					while ( ( read = in.read( bytes ) ) != -1 ) 
					{
						if ( read < bytes.length ) 
						{
							byte[] readBytes = new byte[read];
							System.arraycopy( bytes, 0, readBytes, 0, read );
							builder.append( new String( readBytes ) );
						} 
						else 
						{
							builder.append( new String( bytes ) );
						}
					}
					// Reached only if reading finished without an IOException. An empty entry
					// still counts as found, while an exception leaves the flag false and falls
					// back to bundled text.
					isLicenseFound = true;
				}
				catch (IOException e) 
				{
					installerAccess.registerError( new InstallerError( "Installer", 1, 
							"Cannot read license from " + ( imageFile != null ? imageFile.getAbsolutePath() : " null image" ) + ". Message: " + e.getMessage() 
						));
				}
			} 
			else if( ! thirdParty 
					&& ipp.productIsHiddenType( comp ) 
					&& ipp.productIsUninstallType( comp ) ) 
	  		{
		  		String licenceUrlHttp = ipp.getProp( comp, "licenseAgreeUrl" );
		  		String licenseUrlString = licenceUrlHttp.replace("http://", "https://");
				try 
				{
					NetworkProxy np = null;
					// The HTTP proxy is preferred and the SOCKS proxy is the fallback. A proxy is
					// used only when one exists and has a host, and otherwise the connection is
					// direct.
					np = installerAccess.getDSConnect().getHttpProxy();
					if ( np == null ) 
					{
						np = installerAccess.getDSConnect().getSocksProxy();
					}
					Proxy proxy = null;
					if ( np != null && np.getHost() != null ) 
					{
						int type = np.getType();
						Proxy.Type proxyType;
						// 0 = direct, 1 = socks, anything else is http
						if ( type == 0 )
						{
							proxyType = Proxy.Type.DIRECT;
						}
						else if ( type == 1 ) 
						{
							proxyType = Proxy.Type.SOCKS;
						} 
						else 
						{
							proxyType = Proxy.Type.HTTP;
						}
						// The port is held as a String and parsed here.
						proxy = new Proxy( proxyType, new InetSocketAddress( np.getHost(),  Integer.parseInt( np.getPort() ) ));
					}
					URLConnection connection = null;
					if ( proxy != null ) 
					{
						connection = new URL( licenseUrlString ).openConnection( proxy );
					} 
					else 
					{
						connection = new URL( licenseUrlString ).openConnection();
					}
					if ( ((HttpsURLConnection) connection).getResponseCode() != HttpsURLConnection.HTTP_OK ) 
					{
						DebugLog.println( "LAWP> Cannot download license text." );
						isLicenseFound = false;
					}
					else
					{
						InputStream in = connection.getInputStream();
						byte[] bytes = new byte[1024*16];
						int read = -1;
						while ( ( read = in.read( bytes ) ) != -1 ) 
						{
							if ( read < bytes.length ) 
							{
								byte[] readBytes = new byte[read];
								System.arraycopy( bytes, 0, readBytes, 0, read );
								builder.append( new String( readBytes ) );
							} 
							else 
							{
								builder.append( new String( bytes ) );
							}
						}
					    // A downloaded body counts as the license only if it contains this marker
					    // text. Otherwise isLicenseFound stays false and the product's bundled
					    // text is used instead.
					    if( builder.toString().contains( "END OF LEGAL NOTICES" ) ) 
					    {
					    	isLicenseFound = true;
					    }
					}
				}
				catch (IllegalAccessException e)
				{
				}
				catch (MalformedURLException e) 
				{
					installerAccess.registerError( new InstallerError( "Installer", 1, 
							"Cannot read license from " + licenseUrlString + ". Message: " + e.getMessage() 
						));
				}
				catch (IOException e) 
				{
					installerAccess.registerError( new InstallerError( "Installer", 1, 
							"Cannot read license from " + licenseUrlString + ". Message: " + e.getMessage() 
						));
				}
				
			}
		}
		// Text from the image or download replaces the bundled text, and the two are never
		// combined.
		if( isLicenseFound ) 
		{
			sB.append( builder.toString() );
		} 
		else 
		{
			// we will append to this a DMLabel which stores text that is a localized multi-line string
			// the wrapping for display will happen automatically

			// but the reformatted string may have extra blank lines?  but not indents
			// so if we want to print in fixed width font, we could do that...

			// it's the caller's responsibility to append license separator after this returns!
			String licenseAgreeText = getProductString( comp, ( thirdParty ? "thirdPartyLicenseAgreeText" : "licenseAgreeText" ));
			if( licenseAgreeText != null ) 
			{
				sB.append( licenseAgreeText );
			} 
			else 
			{
				DebugLog.println( "LAWP> ERROR: license text is null!" );
			}
		}
		// add all texts to image/aggregate
		try
		{
			// The file receives the whole buffer, including text appended by the caller for
			// earlier components. Since FileOutputStream truncates the file, each call leaves the
			// text gathered so far.
			if( installerAccess.isImageWriterInstall() ) 
			{
				// write the collected license text as a delay file
				File license = installerAccess.getTempFilesUtils().createFile( "saglicense.txt" );
				FileOutputStream out = new FileOutputStream( license );
				out.write( sB.toString().getBytes() );
				out.close();
				if( installerAccess.isFeatureEnabled( "addDelayFile" ) )
					installerAccess.getInstallImageWriter().addDelayFile( "saglicense.txt", license );
			}
			
		}
		catch( IOException e )
		{
			installerAccess.registerError( new InstallerError( "Installer", 1, 
					"Cannot write license to image. Message: " + e.getMessage() 
				));
		}
	}

	/**
	 * The property names a key in the product's resource bundle. A byte-array value is decoded
	 * directly. A string value is first tried as a resource name on the installer class loader,
	 * whose contents are converted from ISO8859_1 to UTF8, and if no resource is found the string
	 * itself is the license text.
	 */
	private String getProductString( String product, String prop )
	{
		String outputFormat1 = "ISO8859_1";
		String outputFormat2 = "UTF8";

		// set correct code page for Linux 390
		if (isLinuxS390 ())
		{
			outputFormat1 = "8859_1";
			outputFormat2 = "8859_1";
		}

		Object o = null;
		ResourceBundle resBund = ipp.getProductResourceBundle( product );

		o = getProductStringInResourceBundle (product, prop, resBund);

		if( isByteArray( o ) )
		{
			try
			{
				// Byte-array bundle values are decoded with the first encoding, ISO8859_1 (or
				// 8859_1 on S390).
				return( new String( (byte[])o, outputFormat1 ) );
			}
			catch( UnsupportedEncodingException uee )
			{
				DebugLog.println( "WARNING Exception in getProductString (): " + uee );
				return null;
			}
		}

		// if I get this far, o is expected to be a string
		String s = (String)o;

		DebugLog.println( "LAWP> Found lic string " + s );

		if( s == null )
			return null;

		// A non-null stream means the bundle value was a resource path. In that case its contents,
		// not the path, become the text.
		InputStream is = installerAccess.getInstallerClassLoader().getResourceAsStream( s );
		if( is == null )
			return( s );

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			DistManUtils.filterCharStream (is, baos, "ISO8859_1", outputFormat2);
		}
		catch( IOException io )
		{
			DebugLog.println( 1, "LAWP> IO Exception in LicenseAgreeWizardPanel getProductString (): " + io );
			// If filtering fails part-way, the bundle value itself is returned instead of partial
			// contents.
			return( s );
		}

		try
		{
			return( baos.toString(outputFormat2) );
		}
		catch (UnsupportedEncodingException ex)
		{
			DebugLog.println("Couldn't perform " + outputFormat2 + " encoding");
			return null;
		}
	}

	/**
	 * "[B" is the JVM class name of byte[], so this is equivalent to checking instanceof byte[].
	 */
	private boolean isByteArray( Object o )
	{
		if( o == null )
			return false;

		String name = o.getClass().getName();
		if( name == null )
			return false;

		if( name.equals( "[B" ) )
			return true;
			else
			return false;
	}

	/**
	 * Looks up the bundle key that the product property names. It returns an empty string rather
	 * than null when the bundle, the property or the looked-up value is missing, or when the
	 * lookup throws NullPointerException.
	 */
	private Object getProductStringInResourceBundle (String product, String prop, ResourceBundle resBund)
	{
		Object o = null;
		String displayName = ipp.getProp( product, prop );
		String displayText = "";
		if( resBund != null && displayName != null )
		{
			try
			{
				DebugLog.println( "LAWP> Lookup message " + displayName + " in resource Bundle " + resBund.getClass ().getName () );
				o = resBund.getObject( displayName );
			}
			catch (NullPointerException npe)
			{
				DebugLog.println( 0, "WARNING Lookup message " + displayName + " in resource Bundle " + resBund.getClass ().getName () + " produces NullPointerException " + npe.getMessage());
			}
		}

		if( o == null )
			return( displayText );
		else
			return( o );
	}




	private void setCheckBoxState( boolean state )
	{
		try
		{
			// Stored as a Boolean install variable so that a re-created panel or the console path
			// can read it back.
			installerAccess.setInstallVar( CHECKBOX_STATE, Boolean.valueOf( state ) );
		}
		catch( IllegalAccessException iae )
		{
			DebugLog.println( "LAWP> ERROR: illegal access exception, trying to get " + CHECKBOX_STATE );
		}
	}
	private boolean getCheckBoxState()
	{
		Boolean storedState = null;
		try
		{
			storedState = (Boolean)installerAccess.getInstallVar( CHECKBOX_STATE );
		}
		catch( IllegalAccessException iae )
		{
			DebugLog.println( "LAWP> ERROR: illegal access exception, trying to get " + CHECKBOX_STATE );
		}

		DebugLog.println( "LAWP> Retrieved checkbox state == " + storedState );
		// Never-set state reads as false (not accepted).
		if( storedState == null )
			storedState = false;

		return storedState.booleanValue();

	}



	private void setLicenseAgreeState( String[] comps )
	{
		// The array is flattened with DistManUtils.arrayToScalar before storing, and
		// getLicenseAgreeState reverses this with scalarToArray.
		String licenseAgreeStateScalar = DistManUtils.arrayToScalar( comps );
		DebugLog.println( "LAWP> store " + licenseAgreeStateScalar );
		try
		{
			installerAccess.setInstallVar( COMP_STATE, licenseAgreeStateScalar );
		}
		catch( IllegalAccessException iae )
		{
			DebugLog.println( "LAWP> ERROR: illegal access exception, trying to get " + COMP_STATE );
		}
	}

	private String[] getLicenseAgreeState( boolean ifNullCreate )
	{
		String licenseAgreeStateScalar = null;
		String[] licenseAgreeState = null;
		try
		{
			licenseAgreeStateScalar = (String)installerAccess.getInstallVar( COMP_STATE );
			DebugLog.println( "LAWP> retrieve comps " + licenseAgreeStateScalar );
			licenseAgreeState = DistManUtils.scalarToArray( licenseAgreeStateScalar );
		}
		catch( IllegalAccessException iae )
		{
			DebugLog.println( "LAWP> ERROR: illegal access exception, trying to get " + COMP_STATE );
		}

		// With ifNullCreate false the parsed stored list is returned as is. With true the stored
		// value is read and logged, but the result is always a fresh list from
		// buildLicenseAgreeState.
		if( ! ifNullCreate )
			return licenseAgreeState;
		else
		{
			licenseAgreeState = buildLicenseAgreeState();
			return licenseAgreeState;
		}
	}



	// the order of the list won't be important.
	// returns null if there are no license agree components.
	private String[] buildLicenseAgreeState()
	{
		if( licensedComponents == null )
			return null;

		String[] licenseAgreeState = null;
		// With licensedComponents [A, B] the result is [A, B, A]. licensedComponentsChanged
		// compares through a HashSet, so the extra element does not change its outcome.
		licenseAgreeState = new String[licensedComponents.length + 1];
		for (int i = 0; i < licensedComponents.length; i++)
			licenseAgreeState[i] = licensedComponents[i];

		// the first component is appended once more as an extra element
		licenseAgreeState[licensedComponents.length] = licensedComponents[0];

		return licenseAgreeState;
	}

	private void setScrollState(boolean state)
	{
		setState (CONSOLE_SCROLL_STATE, state);
	}

	private Boolean getScrollState()
	{
		// Null until the console scroll question has been answered once in this install.
		return (Boolean)getState( CONSOLE_SCROLL_STATE );
	}

	private void setState(String key, Object val)
	{
		try
		{
			installerAccess.setInstallVar( key, val );
		}
		catch( IllegalAccessException iae )
		{
			DebugLog.println( "LAWP> ERROR: illegal access exception, trying to set " + key + " to " + val );
		}
	}

	private Object getState( String key )
	{
		Object o = null;
		try
		{
			o = installerAccess.getInstallVar( key );
		}
		catch( IllegalAccessException iae )
		{
			DebugLog.println( "LAWP> ERROR: illegal access exception, trying to get " + key );
		}
		return o;
	}

	/**
	 * Chooses the single or multiple wording and the console or GUI variant. Callers need
	 * licensedComponents to be non-null, which installInit ensures before returning true.
	 */
	private String getInformativeText()
	{
		String single = null;
		String multi = null;
		

		if (consoleInstall)
		{
			single = "LicenseAgreeWizardPanel.singleLicenseConsoleInformativeText";
			multi = "LicenseAgreeWizardPanel.multipleLicenseConsoleInformativeText";
		}
		else
		{	
			single = "LicenseAgreeWizardPanel.singleLicenseInformativeText";
			multi = "LicenseAgreeWizardPanel.multipleLicenseInformativeText";
		}
		if( licensedComponents.length == 1 )
			return msg (single);
		else
			return msg (multi);
	}

	private String getCheckBoxText()
	{
		String key = "LicenseAgreeWizardPanel.singleLicenseCheckBoxText";
		if( licensedComponents.length > 1 )
			key = "LicenseAgreeWizardPanel.multipleLicenseCheckBoxText";

		return msg (key);
	}

	/**
	 * Scrolls both bars to their minimum so a rebuilt panel shows the start of the text.
	 */
	private void resetScrollBars()
	{
		if (scrollPane != null)
		{
			JScrollBar scrollBar = scrollPane.getVerticalScrollBar ();
			if (scrollBar != null)
				scrollBar.setValue( scrollBar.getMinimum() );

			scrollBar = scrollPane.getHorizontalScrollBar ();
			if (scrollBar != null)
				scrollBar.setValue( scrollBar.getMinimum() );
		}
	}

	private void displaySilentError()
	{
		DebugLog.println( "LAWP> displaySilentError!" );
		// In console mode no parent component is passed. The process then exits with status 1, so
		// nothing after this call runs.
		ServerSideUtils.errorMessage (installerAccess, (consoleInstall ? null : topPanel), msg("LicenseAgreeWizardPanel.silentNotAccept", ACCEPT_TEXT) );
		Cleanup.exit(1);
	}


	/**
	 * Uses the localized licenseAgreeLabel when the product defines one, and the product's pretty
	 * name otherwise.
	 */
	private String componentLabel( String comp )
	{
		String labelKey = ipp.getProp( comp, "licenseAgreeLabel" );
		if( labelKey != null )
		{
			DebugLog.println( "LAWP> labelKey == " + labelKey );
			return ipp.getProductString( comp, "licenseAgreeLabel" );
		}
		else
			return ipp.getPrettyName( comp );
	}

	/**
	Returns true for full-image installs (when that feature is enabled), otherwise
	only if the licenseAgree value is the accept text.
	*/
	private boolean checkSilentAccept()
	{
		DebugLog.println( "LAWP> Check to make sure licenseAgree="+ACCEPT_TEXT+" it's =" + licenseAgree );
		
		if(  installerAccess.isFeatureEnabled( "fullImageInstall" ) && installerAccess.isFullImageInstall() ) 
			return true;
		// The comparison is exact and case-sensitive, so null, "DoNotAccept" or any other value is
		// a refusal.
		if( licenseAgree != null && licenseAgree.equals( ACCEPT_TEXT ) )
		{
			return true;
		}
		else
			return false;
	}


	/**
	 * Console output reads each license through getProductString directly, so it does not use the
	 * image or download sources and keeps the product order without putting uninstallers first.
	 * With listSep set, it waits for acknowledgement after each license.
	 */
	private void displayConsoleLicenses( boolean listSep, boolean thirdParty )
	{
		String[] lics = listLicensedComponents( thirdParty );
		if (lics == null)
			return;

		for (int i = 0; i < lics.length; i++)
		{
			String comp = lics[i];
			System.out.println();
			System.out.println(msg( (thirdParty ? "LicenseAgreeWizardPanel.thirdPartyLicenseLabelText" : "LicenseAgreeWizardPanel.licenseLabelText"), ipp.getPrettyName( comp) ));
			String licenseText = getProductString( comp, (thirdParty ? "thirdPartyLicenseAgreeText" : "licenseAgreeText") );
			if( licenseText != null )
			{
				System.out.println ();
				System.out.println (licenseText);
				System.out.println ();
			}

			if (listSep)
				Console.OkQuery (null);
		}
	}

	private boolean isLinuxS390()
	{
		String pkgString = DistManUtils.pkgString ();
		if (pkgString != null && pkgString.equals ("LNXS390"))
			return true;
		else
			return false;
	}

	/**
	* mouse listener "mouse clicked" event
	*/
	public void mouseClicked(MouseEvent mEvent)
	{
		// Consuming the click and opening the third-party popup makes the label act like a
		// hyperlink.
		mEvent.consume();
		displayThirdPartyPopup();
	}

	public void mouseEntered(MouseEvent mEvent)
	{
		mEvent.consume();
		// The cursor is set on the whole installer panel and is restored on mouseExited.
		installerAccess.getPanel ().setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
	}

	public void mouseExited(MouseEvent mEvent)
	{
		mEvent.consume();
		installerAccess.getPanel ().setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
	}

	public void mousePressed(MouseEvent mEvent){}
	public void mouseReleased(MouseEvent mEvent){}

	public void keyPressed(KeyEvent kEvent)
	{
		// Both key codes and key characters are checked, so Enter or space opens the popup
		// whichever field the event fills.
		if ((kEvent.getKeyCode() == KeyEvent.VK_ENTER) || (kEvent.getKeyChar() == '\n') || (kEvent.getKeyCode() == KeyEvent.VK_SPACE) || (kEvent.getKeyChar() == ' '))
		{
			kEvent.consume();
			displayThirdPartyPopup();
		}
	}
	public void keyReleased(KeyEvent kEvent){}
	public void keyTyped(KeyEvent kEvent){}

	public void actionPerformed (ActionEvent e)
	{
		// Next follows the checkbox, and focus moves to Next on acceptance. The state is saved at
		// once, so it survives even when the user leaves the panel without Next or Previous.
		boolean state = acceptCheckBox.isSelected();
		nextButton.setEnabled(state);
		if (state) 
			nextButton.requestFocusInWindow();

		setCheckBoxState (state);
	}

	private void displayThirdPartyPopup()
	{
		DebugLog.println("LAWP> displayThirdPartyPopup");
		DMPanel dialogPanel = new DMPanel();

		GridBagLayout gBL = new GridBagLayout();
		GridBagConstraints gBC = new GridBagConstraints();
		dialogPanel.setLayout(gBL);

		// license text
		gBC.gridx = 0;
		gBC.gridy = 0;
		gBC.fill = GridBagConstraints.BOTH;
		gBC.gridwidth = GridBagConstraints.REMAINDER;
		gBC.ipadx = 0;
		gBC.ipady = 0;
		gBC.insets = new Insets (6, 6, 6, 6);
		gBC.anchor = GridBagConstraints.NORTHWEST;
		gBC.weightx = 1;
		gBC.weighty = 1;

		DMLabel licenseText = new DMLabel();
		licenseText.setWrapStyleWord(true);
		licenseText.setLineWrap(true);
		licenseText.setEditable(false);
		licenseText.setRequestFocusEnabled(false);
		// Loads the third-party texts only, with the same two-pass ordering as the main license
		// text.
		licenseText.setText(licenseAgreeText (true));

		JScrollPane scrollPane = new JScrollPane (licenseText);
		licenseText.setRequestFocusEnabled(true);
		licenseText.setCaretPosition(0);
		licenseText.setBackground(licenseText.getParent().getBackground());
		scrollPane.setRequestFocusEnabled(true);

		gBL.setConstraints (scrollPane, gBC);
		dialogPanel.add(scrollPane, gBC);

		Hashtable settings = new Hashtable();

		settings.put ("size", "medium");
		// The popup is shown through DistManGUIUtils.displayPlain with a "medium" size setting.
		DistManGUIUtils.displayPlain(dialogPanel, settings);
	}


	/**
	* @return true to pause after each license, false to print them all at once.
	* this is called only in cases when there are multiple license components
	*/
	private boolean consoleGetScrollBehavior()
	{
		Boolean scrollState = getScrollState();
		// Asked only once per install. The answer is stored, and later calls reuse it without
		// prompting.
		if (scrollState == null)
		{
			// have to prompt for whether to pause after each license
			int answer = Console.YesNoQuery (msg("LicenseAgreeWizardPanel.consoleScrollText"), 0);
			setScrollState (answer == 1);
		}

		return getScrollState().booleanValue();
	}


	private boolean browserAvailable()
	{
		// Decided once in installInit and cached in browser for the GUI layout.
		return BrowserLauncher.isBrowserInPath();
	}

}
