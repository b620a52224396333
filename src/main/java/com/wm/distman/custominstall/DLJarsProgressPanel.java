package com.wm.distman.custominstall;

import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.CommonConnect;
import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DSConnect;
import com.wm.distman.install.DSConnectException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManDialog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.ExternalJavaFileScanner;
import com.wm.distman.install.GenericInstallerProgressPanel;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.InstallerClassLoader;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerPanelManager;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.NetworkProxy;
import com.wm.distman.install.ProgressUpdater;
import com.wm.distman.install.TempFilesUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// --------------------------------------------------------------------------------------
// DLJarsProgressPanel
// --------------------------------------------------------------------------------------
public class DLJarsProgressPanel extends GenericInstallerProgressPanel {

    // Class variables ----------------------------------------------------------------
    protected String progressText = null;
    protected String footerText = null;
    protected ProgressUpdater pu = null;
    protected DMLabel progressLabel = null;
    protected InstallerClassLoader installerClassLoader = null;
    protected InstallerProductProps ipp = null;
    protected DSConnect dsc = null;
    protected InstallerPanelManager installerPanelManager = null;

    /**
     * Shared by loadFastJar for streaming and calcSHA256Checksum for hashing.
     */
    protected byte[] buf;
    public final static int BUF_SIZE = 16384;

    //Map from jarName to the jarVersion
	private Map<String, String> localJarVersionHash;
    /**
     * File named by the most recent loadFastJar call; the exception handler in loadUpJars uses its
     * path in messages.
     */
    File fastJarFile = null;

    // Only use "newProgress" if the client feature is "newProgressUpdater".
    private Boolean newProgress = null;

	/**
	 * Previous installs are scanned only once per panel, even over several loadUpJars calls.
	 */
	private boolean scannedJars = false;

	/**
	 * Set at the start of every installExecute.
	 */
	private boolean isBulkDownloadSupported;

    // --------------------------------------------------------------------------------------
    // isConsoleEnabled -- this panel is console enabled
    //
    // @return boolean    ... always returns yes
    // --------------------------------------------------------------------------------------
    public boolean isConsoleEnabled() { return true; }

    public boolean isSilentEnabled() { return true; }

    public boolean isDockerModeEnabled() { return true; }

    // --------------------------------------------------------------------------------------
    // setupGUI() is called to be able to set up the installer panel for the user to see
    // --------------------------------------------------------------------------------------
    public boolean installSetupGUI() {
        ServerLog.println("Call DLJarsProgressPanel.installSetupGUI");

        GridBagLayout gBL = new GridBagLayout();
        installerAccess.getPanel().setLayout(gBL);

        // Add static text field

        progressLabel = new DMLabel("");
        progressLabel.setRequestFocusEnabled(false);
        // Replaced below when a spinner button takes the default position.
        GridBagConstraints gBC = generateGBCForDefaultProgress();

        // If the client has the "makeSpinnerButton" feature, then fetch a Swing button.
        if (installerAccess.isFeatureEnabled("makeSpinnerButton") == true) {
            DMButton spinnerButton = installerAccess.makeSpinnerButton();
            gBL.setConstraints(spinnerButton, generateGBCForSpinnerButton());
            installerAccess.getPanel().add(spinnerButton);

            // Prepare to use progress label with spinner button.
            gBC = generateGBCForProgressLabelWithSpinnerButton();
        }

        gBL.setConstraints(progressLabel, gBC);

        installerAccess.getPanel().add(progressLabel);

        // Old clients get a fixed message because the progress bar will not move.
        if (!newProgress()) {
            progressLabel.setText("You will not see the progress bar update because your client is too old.");
        }

        return true;
    }

    // --------------------------------------------------------------------------------------
    // initVars() -- This method initializes instance vars so that parent
    //               is easier to construct
    // --------------------------------------------------------------------------------------
    protected void initVars() {

        buf = new byte[BUF_SIZE];

        try {
            installerPanelManager = installerAccess.getInstallerPanelManager();
            ipp = installerAccess.getInstallerProductProps();
            installerClassLoader = installerAccess.getInstallerClassLoader();
            dsc = installerAccess.getDSConnect();
        }
        catch (IllegalAccessException iae) {
            // On failure the fields stay null and later use of them fails.
            ServerLog.logException("DLJarsProgressPanel () should be trusted ...", iae);
        }
    }

    // Returns a list of the jars of the remote products.  With allJars false only the jars
    // of enabled products, language packs and docs that are not uninstall types are returned.
    // Returns null if there are no remote products.
    private List<String> customJarsToLoad(boolean allJars)
    {
        List<String> possibleJars = new ArrayList<>();
		String[] products = ipp.getRemoteProducts();

        // Null only when there are no remote products; an empty list means none qualified.
        if (products == null) {
            ServerLog.println("DLJPP> jarsToLoad: No jars to load! "+
                                  "There are no remote products");
            return null;
        }
        int i, j;
        for (i = 0; i < products.length; i++) {
            // With allJars every product counts. Otherwise a product must be enabled, a language
            // pack or of DocType, and must not be an uninstall type.
            if (   (
                    allJars  // Always add all jars first.
                    || ipp.productIsEnabled(products[i])
                    || ipp.productIsLanguagePackType(products[i])
                    || ipp.productIsOfType(products[i],"DocType")) && (allJars || !this.ipp.productIsUninstallType(products[i])))
            {
                String[]jars;
                ServerLog.println("DLJPP> Get product jars for " + products[i]);
                jars = ipp.productJars(products[i], installerAccess.getEncryptionLevel());
                if (jars != null) {
                    for (j = 0; j < jars.length; j++) {
						// Null entries and names ending in "jars/null" are skipped.
						if (jars[j] != null && ! jars[j].endsWith("jars/null"))
						{
							ServerLog.println("DLJPP> ", Integer.toString(j), " add jar ", jars[j]);
							possibleJars.add(jars[j]);
						}
						else
						{
							ServerLog.println("DLJPP> jarname "+jars[j]+" ends with jars/null we're going to ignore it!");
						}
                    }
                }
            }
        }
		return possibleJars;
    }

    // --------------------------------------------------------------------------------------
    // jarsToLoad() -- return a list of the jars that we actually want to download.
	//					 This is based on results from customJarsToLoad() minus:
	//					 jars which are already on disk with correct size & version (done later)
	//					 jars which exceed last checkpoint
    // @return the jars to download
    // --------------------------------------------------------------------------------------
    protected String [] jarsToLoad()
    {
		// We want a list of all jars, even if some are not enabled: used to filter jars that need to be downloaded
		List<String> allCustomJars = customJarsToLoad(true);
		// Now those jars may have been disabled: used to filtered out files which SHOULD NOT be downloaded
		List<String> installCustomJars = customJarsToLoad(false);
		// Both lists come from the same remote products, so either being null means there are
		// none.
		if (allCustomJars == null || installCustomJars == null) {
			return null;
		}

		// Keep only the jars whose node name belongs to a product being installed
		Set<String> getSet = installCustomJars.stream().map(ipp::getNodeName).collect(Collectors.toSet());
		// A jar from a product not being installed is still kept when an installed product has a
		// jar with the same node name.
		List<String> possibleJars = new ArrayList<>();
		for(String jarName: allCustomJars) {
			if(getSet.contains(ipp.getNodeName(jarName))) {
				ServerLog.println("DLJPP> ADD "+jarName+" to list of productJars");
				possibleJars.add(jarName);
			}
		}

        // Filters out jars with timestamp greater than checkpoints.
		return this.ipp.filterJarsByTimestamp((String[]) DistManUtils.toArray(possibleJars, String.class));
    }

    // --------------------------------------------------------------------------------------
    // installExecute() is called to be able to set up the installer panel for the user to see
    // --------------------------------------------------------------------------------------
    public boolean installExecute() {
	 ServerLog.printInfo ("DLJPP>> installExecute() BEGIN");
     // if panelValuesProp feature is set then delete panelValues.prop
     // if installing onto a machine that may well have panelValues.prop
     // from a previous installation.
     if (installerAccess.isFeatureEnabled("panelValuesProp")
            && installerAccess.isInstaller() && installerAccess.isNoInstallDir() == false)
        {
            // The file is removed only for installers that have an install directory; a missing
            // path is just logged.
            File panelValuesFile = installerAccess.getStandardLocation("panelValuesProps");
            if (panelValuesFile == null) {
                ServerLog.println("DLJPP> do not know path to panelValues.prop");
            }
            else if (panelValuesFile.exists()) {
                ServerLog.println("DLJPP> delete panel values prop");
                panelValuesFile.delete();
            }
        }

        // Prepare.
        initVars();

		// Must follow initVars because it uses dsc; it also decides whether loadFastJar writes
		// jars or defers them to the bulk request.
		isBulkDownloadSupported = serverSupportsBulkDownload();

        // Get the products ...
        ServerLog.println("DLJPP> Downloading remote jars");
        // Null when there are no remote products; loadUpJars is then skipped because the total
        // stays 0.
        String[] jarsToLoad = jarsToLoad();
        ServerLog.println("DLJPP> remoteProductJars: ", Arrays.toString(jarsToLoad));

        // Jars without a size or already in the class loader add nothing. If every jar is like
        // that, the total is 0 and nothing is downloaded.
        long totalBytesToDownload = 0l;
        if (jarsToLoad != null) {
            int j;
            for (j = 0; j < jarsToLoad.length; j++) {
                String jarSizeString = ipp.getProp(jarsToLoad[j], "size");
                // We still want to honor jars w/o a size element, but if these appear
                // they should be on their way out.
                if (jarSizeString == null) {
                    ServerLog.warnln("DLJPP> no size defined for jar ", jarsToLoad[j]);
                    continue;
                }

                // -1 from jarTimeStamp means the node is not loaded yet.
                if (installerClassLoader.jarTimeStamp(ipp.getNodeName(jarsToLoad[j]))!= -1) {
                    ServerLog.println("DLJPP> already loaded up ", ipp.getNodeName(jarsToLoad[j]));
                    continue;
                }
                ServerLog.println("DLJPP> Load up JAR: " + jarsToLoad[j],
                    " with size ", jarSizeString);

                totalBytesToDownload = totalBytesToDownload + jarSize(jarsToLoad[j]);
            }
        }
        ServerLog.println("DLJPP> we will be downloading a total " +
            "of ", Long.toString(totalBytesToDownload), " bytes");

        // Before downloading installer panels
        // Load up any jars that are configured to always execute to provide a clean
        // installer class loader
        loadAlwaysExecuteJars(jarsToLoad);

        // Only a positive total starts the download loop.
        if (totalBytesToDownload > 0l) {
          loadUpJars(jarsToLoad, totalBytesToDownload);
        }
        else if (newProgress()) {
            // The updater is still set up here so the progress call after the external scan has a
            // value to use.
            pu = installerAccess.getProgressUpdater();
            pu.setDisplayFooterBytes(false);
            pu.initUI(installerAccess, progressLabel);
            pu.setProgressText(msg("DLJarsProgressPanel.finished"), "", 100);
        }

        ServerLog.println("DLJPP> Inserting custom installer panels");
        // The panels are needed for every kind of install, silent ones too.
        insertCustomInstallerPanels();

        ServerLog.println("DLJPP> checking on externalJavaFileScanner");
        // -skipExternalJarCheck switches the scan off
        String offSwitchValue = installerAccess.getCommandLineSwitch("skipExternalJarCheck");
        ServerLog.println("DLJPP> offSwitchValue: ", offSwitchValue, " feature enabled: ", (installerAccess.isFeatureEnabled("externalJavaFileScanner") ? "true" : "false"));
        // -skipExternalJarCheck with any value switches the scan off.
        if (installerAccess.isFeatureEnabled("externalJavaFileScanner") && offSwitchValue == null) {
            ServerLog.println("DLJPP> externalJavaFileScanner");
            ExternalJavaFileScanner ejfs = installerAccess.getExternalJavaFileScanner();
            ejfs.getExternalJarProblemFiles(installerAccess.isInteractiveInstall() && ! installerAccess.isImageWriterInstall());
        }

        if (newProgress()) {
            pu.setProgressText("", "", 100);
        }
        ServerLog.printInfo ("DLJPP>> installExecute() END");

        return true;
    }

    private void loadUpJars(String[] jarsToLoad, long totalBytesToDownload) {

        // The progress range runs from 0 to the byte total; every path in the loop below must add
        // the jar's size so the bar reaches the end.
        if (newProgress()) {
            pu = installerAccess.getProgressUpdater();
            pu.setDisplayFooterBytes(false);
            pu.initUI(installerAccess, progressLabel);

            String msgKey = "DLJarsProgressPanel.downloadingDescription";
            if (installerAccess.isImageReaderInstall()) {
                msgKey = "DLJarsProgressPanel.loadingDescription";
            }
            String msg = msg(msgKey);

            pu.setValues(0, totalBytesToDownload, 0, 100);
            pu.setDisplayFooterBytes(true);
            pu.setProgressText(msg, null, 1);
            pu.startCycleText(true, msg);
        }

        // Scan previously downloaded jars so that they can be reused.
        if (! this.scannedJars) {
            ServerLog.println("DLJPP> scan previously downloaded jars");
            this.scanPrevInstallJars();
            this.scannedJars = true;
        }

		// The bulk maps are emptied before the loop so only jars requested in this pass are
		// fetched afterwards.
		if(this.isBulkDownloadSupported) {
        	dsc.clearBulkMaps();
    	}

        // Retry rule: after displayException returns for an installer, i is decremented and the
        // same jar is tried again. displayException exits in image, silent and revert installs and
        // on cancel, so a retry follows only a chosen retry.
        for (int i = 0; i < jarsToLoad.length; i++) {
            boolean doneWritingJar = false;

            try {
                // A newer or same-version, same-size local jar is loaded in place of a download. A
                // write-image-script install with the imageScript feature loads nothing for the
                // jar.
                if (loadGreaterLocalJar(jarsToLoad[i]) || (installerAccess.isFeatureEnabled("imageScript") &&
                        installerAccess.isWriteImageScriptInstall())) {
                    // we've loaded up the greater local jar.
                }
                else if (	   (FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving"))
                            && (installerAccess.isRevertInstall())) {
                    // here we want to load up that jar from the save directory in the install/jars directory
                    DebugLog.println("DLJPP> revertInstall jar load");
                    // Revert installs load the jar saved under <installDir>/install/jars instead
                    // of downloading it.
                    File localJar;
                    localJar = new File(installerAccess.getInstallDir() +
                            File.separator + "install" + File.separator + "jars" +
                            File.separator + ipp.getNodeName(jarsToLoad[i]) + ".jar");
                    installerClassLoader.addJar2(localJar, ipp.getNodeName(jarsToLoad[i]),
                            0, true);
                    if (newProgress()) {
                        pu.addVal(jarSize(jarsToLoad[i]));
                    }

                }
                else {
                    // Register all jars for checksum tracking
                    if (installerAccess.isFeatureEnabled("checksumTracker")) {
                        // Every downloaded jar is registered before the download starts.
                        installerAccess.getChecksumTracker().addChecksum(jarsToLoad[i]);
                    }
                    // When jar goes into temp space ... we can optimize by re-using
                    // saved jar.
                	File jarFile = loadFastJar(jarsToLoad[i]);
                	// From here on, failures come from loading into the class loader, not from
                	// writing the jar, so the message is not rewritten.
                	doneWritingJar = true;
                	ServerLog.println("DLJPP> addJar2 (file): ", jarsToLoad[i],
                    	                           " from File ", jarFile.getAbsolutePath());

                    /* If it is imageWriterInstall we don't want to load the jars into the InstallerClassLoader.
                     * Bulk downloaded jars are loaded after the bulk download.
                     */
                	if (!installerAccess.isImageWriterInstall() && !isBulkDownloadSupported) {
                    	// In bulk mode loadFastJar has not written this file; the jar is loaded
                    	// after the loop from the bulk zip instead.
                    	installerClassLoader.addJar2(jarFile, ipp.getNodeName(jarsToLoad[i]), 0, true);
                	}
                }
            }

            catch (Exception e) {
                ServerLog.println("DLJPP> caught exception of type " + e.getClass().getName() + " message: " + e.toString());
                // Only failures before loadFastJar returns are rewritten, and only IOExceptions.
                // That includes a SHA-256 mismatch thrown by loadFastJar, which then carries the
                // jarException text with the temp path.
                if (!doneWritingJar) {
                    if (e instanceof IOException) {
                        // fastJarFile is still null if the failure happened before loadFastJar
                        // named a file, so the temp directory is shown instead.
                        if (fastJarFile == null) {
                            fastJarFile = new File(System.getProperty("java.io.tmpdir"));
                        }
                        DebugLog.println("DLJPP> caught exception");
                        Cleanup.printStackTrace("DLJPP> ");

                        e = new IOException(msg("DLJarsProgressPanel.jarException",
                                                e.getLocalizedMessage(),
                                                fastJarFile.getAbsolutePath()));
                    }
                }
                displayException(e);
                if (installerAccess.isInstaller()) {
                    // retry the same jar
                    i--;
                }
            }
        }

		if(isBulkDownloadSupported) {
			// Bulk mode is switched off before the bulk request so later dsc calls stream
			// normally.
			dsc.setBulkDownload(false);
			Map<String, String> bulkJarsMap = dsc.getBulkJarsMap();
			Set<String> keySet = bulkJarsMap.keySet();
			// Builds "key=value&key=value" from the bulk jar map, e.g. entries a->1 and b->2 give
			// "a=1&b=2" once the trailing '&' is cut below.
			StringBuilder sb = new StringBuilder();
			for(String key : keySet) {
				sb.append(key).append("=").append(bulkJarsMap.get(key)).append("&");
			}
			if(sb.length()>0) {
				sb.setLength(sb.length() - 1);
			}

			Map<String, File> bulkJars;
			try {
				// A failed bulk request registers one error and returns, so no bulk jar is loaded
				// and the progress text is not set to finished.
				bulkJars = downloadBulkJars(sb.toString());
			} catch (IOException | DSConnectException e) {
				installerAccess.registerError(new InstallerError("Installer", 0, "Exception occurred while downloading jars: "+e.getMessage()));
				return;
			}
			for(String jarName:bulkJars.keySet()) {
				File jarFile = bulkJars.get(jarName);

				// Zip entry names map through this to the jar names that ipp uses for properties
				// and node names.
				Map<String, String> jarIdsMap = dsc.getBulkJarIdsMap();

				ServerLog.println("DLJPP> addJar2 new (file): ", jarName,
								" from File ", jarFile.getAbsolutePath());

				// check SHA-256 ... match with sha256
				sha256Check:
	            if (installerAccess.isFeatureEnabled("dscSHA256") ) {
    	            // Each break leaves the labeled block and goes on to load the jar; only a
    	            // mismatch without -skipSHA256Check reaches the error below.
    	            String sha256Server = ipp.getProp(jarIdsMap.get(jarName), "sha256");
        	        if (sha256Server == null || "".equals(sha256Server) == true) {
            	       ServerLog.println("DLJPP> sha256check: not set on jar");
                	   break sha256Check;
	               }
    	           String sha256Client = calcSHA256Checksum(jarFile);
        	       
					if (sha256Client == null) {
    	               ServerLog.println("DLJPP> sha256check: not calculated by DSC");
        	           break sha256Check;
				   }
                	if (DistManUtils.safeEquals(sha256Client, sha256Server) == true) {
                    	ServerLog.println("DLJPP> sha256 matches: ", sha256Client);
                    	break sha256Check;
                	}
                	// User override
                	if (installerAccess.getCommandLineMultiSwitch("skipSHA256Check") != null) {
                    	ServerLog.warning("DLJPP> SHA256 checksum for jar ", jarIdsMap.get(jarName),
                                				  " is ", sha256Client, " but the server reports",
                                				  " that it should be ", sha256Server, " data may be corrupted.",
                                				  " -skipSHA256Check means we continue");
                	break sha256Check;
                }
                	// On a mismatch the jar is reported and skipped; the loop continues with the
                	// next bulk jar.
                	IOException shaIOE = new IOException(msg("CopyFilesProgressPanel.sha256Error", sha256Client, sha256Server));
					installerAccess.registerError(new InstallerError("Installer", 0, "SHA256 checksum error for file: "+jarFile.getAbsolutePath()+". Message: "+shaIOE.getMessage()));

					displayException(shaIOE);
					continue;
				}

				try {
					// A load failure registers an error and stops loading the remaining bulk jars.
					installerClassLoader.addJar2(jarFile, ipp.getNodeName(jarIdsMap.get(jarName)), 0, true);
				} catch (IOException e) {
					installerAccess.registerError(new InstallerError("Installer", 0, "Exception occurred while loading jar "+jarFile.getAbsolutePath()+". Message: "+e.getMessage()));
					return;
				}
			}
    	}

        if (newProgress()) {
            pu.stopCycle(true);
			pu.setProgressText(msg("DLJarsProgressPanel.finished"), "", 100);
        }
    }

	/**
	 * Returns the lowercase hex SHA-256 of the file, or null if the digest or the read fails; the
	 * caller treats null as "not calculated" and still loads the jar.
	 */
	private String calcSHA256Checksum(File file) {
        BufferedInputStream in = null;
        try {
            MessageDigest sha256MD = MessageDigest.getInstance("SHA-256");
            ServerLog.println("DLJPP> create SHA256MD");

            // The shared buffer is allocated here if initVars has not run yet.
            if (buf == null) {
                buf = new byte[BUF_SIZE];
            }

            in = new BufferedInputStream(new FileInputStream(file));

            int bytesRead = -1;
            // read returns -1 at end of file; a 0-byte read just updates with nothing.
            while ( (bytesRead = in.read (buf, 0, BUF_SIZE)) > -1) {
                sha256MD.update (buf, 0, bytesRead);
            }
            byte [] sha256Bytes = sha256MD.digest();
            StringBuilder sb = new StringBuilder();
            for (int jj = 0; jj < sha256Bytes.length; jj++) {
                 // Each byte becomes two hex digits, e.g. 0x0a gives "a", padded to "0a"; 32
                 // digest bytes give 64 characters.
                 String hex = Integer.toHexString(0xff & sha256Bytes[jj]);
                 if (hex.length() == 1) {
                     sb.append('0');
                 }
                 sb.append(hex);
            }
            ServerLog.println("DLJPP> SHA256 checksum is ", sb.toString());
            return sb.toString();
        }
        catch (NoSuchAlgorithmException nsae) {
            ServerLog.warning("DLJPP> WARNING: no SHA-256 algorithm ... ", nsae.toString());
        }
        catch (IOException e) {
            ServerLog.warning("DLJPP> WARNING: IOExceprion while reading ", file.getAbsolutePath(), " Message: ", e.getMessage());
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
		return null;
	}

    /**
     * Probes the server with a POST to <server><sandbox>/repository/live; only HTTP 200 enables
     * bulk download. Image-reader installs and clients or servers without both bulk features never
     * use it.
     */
    private boolean serverSupportsBulkDownload() {
		if(!installerAccess.isImageReaderInstall() && installerAccess.isFeatureEnabled("bulkJarsDownloadClient") && installerAccess.isFeatureEnabled("bulkJarsDownload")) {
			CommonConnect cc = null;
			try {
				String url = new StringBuilder()
						.append(dsc.getAquariusServerURL())
						.append(dsc.getAquariusDataserveSandbox()).append("/repository/live")
						.toString();

				cc = new CommonConnect(url, NetworkProxy.getActive());
				cc.setHeader("Content-Type", "text/plain");
				// The request body is not meaningful; the probe only looks at the response code.
				cc.doPOST("ignored");

				int responseCode = cc.getResponseCode();
				return responseCode == HttpURLConnection.HTTP_OK;
			} catch (IOException e) {
				// Any I/O failure falls back to per-jar downloads.
				ServerLog.logException("Couldn't request server", e);
				return false;
			} finally {
				try {
					if(cc != null) cc.close();
				} catch (IOException e) {}
			}
		}
		ServerLog.printInfo("DLJPP>> serverSupportsBulkDownload is not supported");
		return false;
	}

	private Map<String, File> downloadBulkJars(String requestString) throws MalformedURLException, IOException, DSConnectException {
		Map<String, File> result = new HashMap<>();
		// With no registered jars the server is not contacted and the map is empty.
		if("".equals(requestString)) return result;

		File tmpFile = installerAccess.getTempFilesUtils().createTempFile("bulkJars", ".zip");

		CommonConnect cc = null;
		try(FileOutputStream out  = new FileOutputStream(tmpFile)) {
			String urlBase = dsc.getURLBase();
			String server = urlBase.substring(0, urlBase.indexOf("cgi-bin"));
			String sandbox = urlBase.substring(urlBase.indexOf("cgi-bin")+"cgi-bin/".length(), urlBase.length() - ".cgi".length());
			String url = new StringBuilder()
				.append(server)
				.append(sandbox)
				.append("/repository/jarsDownload").toString();
			cc = new CommonConnect(url, NetworkProxy.getActive());
			cc.setHeader("Content-Type", "text/plain");
			cc.doPOST(requestString);

			// Bytes are counted as progress while the zip is being received.
			DistManUtils.copyStreamToStream(cc.getInputStream(), out, pu::addVal);
		}
		FileOutputStream jarOut = null;
		// Each zip entry is copied to its own temp file.
		try(ZipFile jarsZip = new ZipFile(tmpFile)) {
			ZipEntry entry;

			Enumeration<?> e = jarsZip.entries();
			while(e.hasMoreElements()) {
				entry = (ZipEntry)e.nextElement();
				String name = entry.getName();
				InputStream jarIn = jarsZip.getInputStream(entry);
				File tempJar = installerAccess.getTempFilesUtils().createTempFile(name, "");

				jarOut = new FileOutputStream(tempJar);
				DistManUtils.copyStreamToStream(jarIn, jarOut);
				// Keys drop the last four characters, so "x.jar" becomes "x"; entries are expected
				// to end in ".jar".
				result.put(name.substring(0, name.length() - ".jar".length()), tempJar);
			}
		} finally {
			DistManUtils.safeClose(jarOut);

			if(cc != null) cc.close();
		}
		return result;
	}

    /**
     * Remote products are scanned before local ones; every panel found goes into one table with
     * the value "true", and a repeated name just overwrites.
     */
    protected void insertCustomInstallerPanels() {
        ServerLog.println("DLJPP> panelManagerWithDisabled feature in client, use new way of adding panels");
        Hashtable disabledPanels = new Hashtable();

        // Now find all of those products for which we need to disable panels.
        disablePanels(disabledPanels, ipp.getRemoteProducts(), false);
        disablePanels(disabledPanels, ipp.getLocalProducts(), true);

        installerPanelManager.insertCustomInstallerPanels(disabledPanels);

        // Now we need to handle outdated panels: those panels that aren't going to be
        // replaced by a new panel.
        ServerSideUtils ssu = new ServerSideUtils (installerAccess);
        // Outdated panels that no new panel replaces are inserted after the custom panels.
        ssu.insertObsoleteCustomPanels();
    }

    // params:
    //      disabledPanels: in/out variable which is a hash of panel names that are disabled
    //      products: a list of products
    //          (If local then the set of local products)
    protected void disablePanels(Hashtable disabledPanels, String[] products, boolean local) {
        if (products == null) return;
        int j;
        for (j = 0; j < products.length; j++) {
            String product = products[j];
            DebugLog.println("DLJPP> enabled? "+product+" : "+ipp.productIsEnabled(product));

            // Now that we have the disable panel, run the panel through
            // and disable the panels.
            String disabledProp = ipp.getProp(product, "disablePanels");
            if (disabledProp != null) {
                DebugLog.println("DLJPP> disablePanels prop on "+product+": "+disabledProp);

                // Names in disablePanels pair by position with entries in disablePanelsWhen.
                String [] dis = DistManUtils.scalarToArray(disabledProp);
                String disabledPropWhen = ipp.getProp(product, "disablePanelsWhen");
                String [] when = DistManUtils.scalarToArray(disabledPropWhen);

                if (disabledPropWhen != null) {
                    DebugLog.println("DLJPP> disablePanelsWhen prop on "+product+": "+disabledPropWhen);
                }

                // If there is no when then assume ifInstall
                for (int k = 0; k < dis.length; k++) {
                    // these settings are designed so that if we don't have a when that
                    // ifInstall is default.
                    boolean ifInstall = true;
                    boolean always = false;
                    boolean ifUninstall = false;
                    boolean ifReconfig = false;

                    // A missing or short when list leaves the defaults, so the panel is disabled
                    // only on install. A present entry without "IfInstall" turns the install case
                    // off.
                    if (when != null && k < when.length && when[k] != null) {
                        // This when property is a List.
                        // When parsing a List, we want to check if the String value CONTAINS the list keyword.
                        ifInstall = (when[k].indexOf("IfInstall") != -1);
                        always = (when[k].indexOf("Always") != -1);
                        ifUninstall = (when[k].indexOf("IfUninstall") != -1);
                        ifReconfig = (when[k].indexOf("IfReconfig") != -1);
                    }
                    DebugLog.println("DLJPP> ii? "+ifInstall
                             +" a? "+always
                             +" ifu? "+ifUninstall
                             +" recon? "+ifReconfig);

                    if (always) {
                        DebugLog.println("DLJPP> always disable panel "+dis[k]);
                        disabledPanels.put(dis[k], "true");
                    }
                    else {
                        boolean enabled = ipp.productIsEnabled(product);
                        boolean isInstaller = installerAccess.isInstaller();

                        DebugLog.println("DLJPP> local? "+local
                                            +" enabled? "+enabled
                                            +" isinstaller? "+isInstaller);

                        // IfInstall applies to enabled remote products during install, IfUninstall
                        // to enabled products outside the installer, and IfReconfig to enabled
                        // local products during install.
                        if (ifInstall && !local && enabled && isInstaller) {
                            DebugLog.println("DLJPP> ifInstall disable panel "+dis[k]);
                            disabledPanels.put(dis[k], "true");
                        }
                        else if (ifUninstall && enabled && !isInstaller) {
                            DebugLog.println("DLJPP> ifUninstall disable panel "+dis[k]);
                            disabledPanels.put(dis[k], "true");
                        }
                        else if (ifReconfig && local && enabled && isInstaller)
                        {
                            DebugLog.println("DLJPP> ifReconfig disable panel "+dis[k]);
                            disabledPanels.put(dis[k], "true");
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // uninstallSetupGUI()
    //
    // @return boolean            ... always returns true
    // --------------------------------------------------------------------------------------
    public boolean uninstallSetupGUI() {
        return true;
    }

    /**
     * Loads each local product jar from <installDir>/install/jars before inserting the panels.
     */
    public boolean uninstallExecute() {
        initVars();

        String[] jars = ipp.localProductJars(installerAccess.getEncryptionLevel());
        // load up installers jars as if local
        if (jars != null) {
            String jarDir = installerAccess.getInstallDir() +
                    File.separator + "install" +
                    File.separator + "jars";
            for (int i = 0; i < jars.length; i++) {
                try {
                    File jarFile = new File(jarDir + File.separator + ipp.getNodeName(jars[i]) + ".jar");
                    DebugLog.println("DLJPP> addJar2 (jarFile)");
                    installerClassLoader.addJar2(jarFile, ipp.getNodeName(jars[i]), 0, true);
                }
                catch (Exception e) {
                    displayException(e);
                    // The retry only applies when running as installer; otherwise the failing jar
                    // is skipped after being logged.
                    if (installerAccess.isInstaller()) {
                        // retry the same jar
                        i--;
                    }
                }
            }
        }

        ServerLog.println("DLJPP> insert custom panels!");
        installerPanelManager.insertCustomInstallerPanels();

        return true;
    }
    // --------------------------------------------------------------------------------------
    // loadFastJar() -- this method is supposed to be a find a previously downloaded
    //                  jar and then if it's there use that.  Otherwise it goes over the
    //                  the network and so forth and so on.
    //
    // @param jarName     the name of the jar to load up
    //
    // @return File       the file object for the jar ... either in /tmp or the install dir
    // --------------------------------------------------------------------------------------
    protected File loadFastJar (String jarName)
        throws Exception
    {
        int bufWrite;
        // Reset so a failure before naming leaves null for the handler in loadUpJars.
        fastJarFile = null;


        if (installerAccess.isFeatureEnabled("tempFilesUtils")) {
            ServerLog.println("DLJPP> use tempFilesutils for temp file");
            TempFilesUtils tfu = installerAccess.getTempFilesUtils();
            // Now all we have to do is just name the file.
            StringBuffer nameBuf = new StringBuffer(ipp.getNodeName(jarName));
            nameBuf.append(".jar");
            fastJarFile = tfu.nameFile (nameBuf.toString());
        }
        // Old way is to shove it into a temp file.
        else {
            ServerLog.println("DLJPP> do not use tempFilesutils for temp file");
            fastJarFile = File.createTempFile("jar", ".jar");
        }
        ServerLog.println("DLJPP> loadFastJar: ", fastJarFile.getAbsolutePath());

        // If the class loader supplies another file for this jar, that file is used and the
        // placeholder is removed.
        if (installerAccess.isFeatureEnabled("loadJarFile")) {
            File loadJarFile =
                installerClassLoader.loadJarFile(fastJarFile, ipp.getNodeName(jarName));
            if (loadJarFile != null && !loadJarFile.equals(fastJarFile)) {
                if (newProgress()) {
                    pu.addVal(jarSize(jarName));
                }
                fastJarFile.delete();
                return loadJarFile;
            }
        }

        // Let's see if we have a file we can re-use.
        if (installerAccess.isFeatureEnabled("tempFilesUtils")) {
            TempFilesUtils tfu = installerAccess.getTempFilesUtils();
            // Look for a temp file with the size and MD5 of the jar.
            String targetSize = ipp.getProp(jarName, "size");
            String targetMD5 = ipp.getProp(jarName, "md5");
            ServerLog.println("DLIFPP> try to find a previously downloaded jar ",
                                "with size of ", targetSize, " and MD5 of ", targetMD5);

            // A cached temp file is reused only when both the size and the MD5 match.
            File cachedFile = tfu.findTempFile(targetSize, targetMD5);
            if (cachedFile != null) {
                ServerLog.println("DLJPP> jar file ", ipp.getNodeName(jarName), " was previously downloaded");
                // Count the reused jar's size as progress.
                if (newProgress()) {
                    pu.addVal(jarSize(jarName));
                }
                StringBuffer nameBuf = new StringBuffer(ipp.getNodeName(jarName));
                nameBuf.append(".jar");

                // With tempFilesUtilsMove the cached file is moved under the name <node>.jar.
                if (installerAccess.isFeatureEnabled("tempFilesUtilsMove")) {
                    return tfu.moveFile(cachedFile, nameBuf.toString());
                }
                else {
                    return tfu.moveFile(cachedFile);
                }
            }
        }

        // In bulk mode the jar is only opened through dsc with bulk mode set, and the returned
        // file is not written here; the bulk section of loadUpJars fetches it.
        if(isBulkDownloadSupported) {
            dsc.setBulkDownload(true);
            dsc.openFileStream (jarName + ".jar");
            ServerLog.println("DLJPP> loadFastJar() isBulkDownloadSupported = true ");
            return fastJarFile;
        }

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fastJarFile));
        try {
            String jarSize = ipp.getProp(jarName, "size");

            if (installerAccess.isFeatureEnabled("setCurrentItemSize")) {
                dsc.setCurrentItemSize(jarSize);
            }
            dsc.openFileStream (jarName + ".jar");

            bufWrite = 0;
            // reset progress bar if something goes wrong
            long currentBytes = newProgress() ? pu.getVal() : 0l;
            try {
                while ( (bufWrite = dsc.readFileStream (buf, 0, BUF_SIZE)) > -1) {
                    bos.write (buf, 0, bufWrite);
                    if (newProgress()) {
                        pu.addVal(bufWrite);
                    }
                }
            }
            catch (IOException ioe)
            {
                if (newProgress()) {
                    // Restores the value from before this jar so a retry does not count its bytes
                    // twice.
                    pu.setVal(currentBytes);
                }
                throw ioe;
            }
        }
        finally {
            if (bos != null) bos.close();
        }

        // SHA256 check
        if (installerAccess.isFeatureEnabled("dscSHA256") ) {
            String sha256Server = ipp.getProp(jarName, "sha256");
            if (sha256Server == null || "".equals(sha256Server) == true) {
                ServerLog.println("DLJPP> sha256check: not set on jar");
                return fastJarFile;
            }
            // The checksum compared here comes from dsc for the stream just read, not from the
            // file on disk.
            String sha256Client = dsc.getSHA256Checksum();
            if (sha256Client == null) {
                ServerLog.println("DLJPP> sha256check: not calculated by DSC");
                return fastJarFile;
			}
            if (DistManUtils.safeEquals(sha256Client, sha256Server) == true) {
                ServerLog.println("DLJPP> sha256 matches: ", sha256Client);
                return fastJarFile;
            }
            // User override
            if (installerAccess.getCommandLineMultiSwitch("skipSHA256Check") != null) {
                ServerLog.warning("DLJPP> SHA256 checksum for jar ", jarName,
                                  " is ", sha256Client, " but the server reports",
                                  " that it should be ", sha256Server, " data may be corrupted.",
                                  " -skipSHA256Check means we continue");
                return fastJarFile;
            }
            IOException shaIOE = new IOException(msg("CopyFilesProgressPanel.sha256Error", sha256Client, sha256Server));
            // Thrown as an IOException, so loadUpJars reports it and, for an installer, offers a
            // retry of this jar.
            throw shaIOE;
        }

        return fastJarFile;

    }

    // --------------------------------------------------------------------------------------
    // selectJVM() --  When we're trying to install dual mode, or eliminate 32 or 64 bit JVMs.
    //
    // @param eliminateBM must be de-supported/hidden
    // --------------------------------------------------------------------------------------
    protected void selectJVM(String[] eliminateBM)
    {
        // Only uninstall-type remote products are filtered. A build module is dropped when its
        // lowercased node name contains any eliminateBM entry, so entries must be lowercase to
        // match.
        if (eliminateBM == null) return;

        String[] remoteProducts = ipp.getRemoteProducts();
        if (remoteProducts == null) {
            DebugLog.println("DLPP> selectVM (): problem: no remote products");
            return;
        }

        for (int i = 0; i < remoteProducts.length; i++) {
            String remoteProduct = remoteProducts[i];

            if (ipp.productIsUninstallType(remoteProduct)) {
                String[] bms = ipp.supportedBuildModules(remoteProduct, installerAccess.getEncryptionLevel());

                if (bms == null) {
                    DebugLog.println("DLPP> selectJVM (): build modules for "+remoteProduct+" is null");
                }
                    else {
                    String newBMs = null;
                    for(int j = 0; j < bms.length; j++) {
                        String bmName = ipp.getNodeName(bms[j]);
                        // New method of reducing 32 to 64 and vice versa
                        String lowerCaseName = bmName.toLowerCase(new Locale("",""));

                        boolean match = false;
                        // Is this one of the eliminateBM's?
                        for (int k = 0; k < eliminateBM.length; k++) {
                            // Substring match anywhere in the name; the root locale keeps
                            // lowercasing independent of the default locale.
                            if (lowerCaseName.lastIndexOf(eliminateBM[k]) != -1) {
                                match = true;
                            }
                        }

                        if (match) {
                            DebugLog.println("DLJPP> 32/64: Do not install bm: " + bmName);
                            continue;
                        }
                        else {
                            newBMs = DistManUtils.addToScalar(newBMs, bmName);
                            DebugLog.println("DLJPP> Keeping bm " + bmName);
                        }
                    }
                    // All build modules are taken to share the parent of the first one; if every
                    // module is dropped, newBMs stays null.
                    DebugLog.println("DLJPP> new bms: " + newBMs);

                    // Keep only the build modules that were not eliminated.
                    ipp.setChildren(ipp.getParent(bms[0]), newBMs);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // consoleExtraLine -- Skips a line in the console
    //
    // --------------------------------------------------------------------------------------
    private void consoleExtraLine() {
        if (consoleInstall) System.out.println();
    }

    // --------------------------------------------------------------------------------------
    // displayException() -- displays an exception to log and to the console if it's available
    //
    // @param e                     the exception to parse
    // --------------------------------------------------------------------------------------
    private void displayException(Exception e) {
        // Always logs. Outside the installer it returns right away, so callers move on.
        ServerLog.errorln("DLJPP> ERROR: Exception encountered "+
            "while downloading jars!: " + e);
        Cleanup.printStackTrace(e, 4, "DLJPP>");

        if (!installerAccess.isInstaller())
            return;

        consoleExtraLine();

        String rbKey = null;

        // If this is an image install we don't retry ... we just exit.
        if (installerAccess.isImageReaderInstall()) {
            // Image-reader installs show the error with the image path and exit with status 1.
            rbKey = "DLJarsProgressPanel.IOExceptionImage";
            InstallImageReader iir = installerAccess.getInstallImageReader();
            File imageFile = iir.getImageFile();

            DistManGUIUtils.displayError(msg(rbKey, imageFile.getAbsolutePath(), e.toString()));

            Cleanup.exit(1);
        }

        // Yes this is an interactive dialog or maybe the console is available.
        String title = ServerSideUtils.defaultTitle();
        DebugLog.println(1,
            "DLJPP> ERROR: Exception!: "+e);

        Hashtable dialogHash = new Hashtable();
        // Silent and revert installs show a timed error message and exit
        if (ServerSideUtils.isSilentInstall() || installerAccess.isRevertInstall()) {
            if (e instanceof ProtocolException) {
                rbKey = "DLJarsProgressPanel.protocolErrorSilent";
            } else {
                rbKey = "DLJarsProgressPanel.IOExceptionSilent";
            }
            // Silent and revert installs show the error for 60000 ms (60 seconds) and then exit
            // with status 1.
            dialogHash.put("timeout", "60000");
            DistManDialog.errorMessage(installerAccess.getPanel(),
                                       msg(rbKey, title, e.toString()),
                                       dialogHash);
            Cleanup.exit(1);
        }
        if (e instanceof ProtocolException) {
            rbKey = "DLJarsProgressPanel.protocolError";
        }
        else {
            rbKey = "DLJarsProgressPanel.IOException";
        }

        int response = DistManDialog.retryCancelDialog(
            installerAccess.getPanel(), msg(rbKey, title, e.toString()));
        // A response of 1 exits; any other response returns so the caller can retry.
        if (response == 1) {
            Cleanup.exit(1);
        }
    }

    // --------------------------------------------------------------------------------------
    // Use this function when there is a local jar file available
    // with the same node name. If the local one is newer OR a compare
    // of the local and remote size/version values reveal that they are
    // the same then the local jar should be used.
    // --------------------------------------------------------------------------------------
    public boolean loadGreaterLocalJar(String jarToLoad)
        throws IOException
    {
        DebugLog.println("DLJPP> check loadGreaterLocalJar for " + jarToLoad);
        // Without the jarVersion feature the jar is always downloaded.
        if (!installerAccess.isFeatureEnabled("jarVersion")) {
            DebugLog.println("loadGreaterLocalJar: client doesn't have jarVersion, ignore");
            return false;
        }
        if (jarToLoad != null)
        {
            String jarName = ipp.getNodeName(jarToLoad);
            File jarFile;

            // If creating an image, always download the jar file,
            // don't rely on any locally existing jars
            if (installerAccess.isImageWriterInstall()) {
                return false;
            }

            // setup the jar full path file from the install directory
            jarFile = localJarFile(jarName);

            // The local jar sits at <installDir>/install/jars/<node>.jar; with no install dir
            // nothing is reused.
            if (jarFile != null && jarFile.exists()) {
                DebugLog.println("DLJPP> found already existing jar " + jarName);
                long localSize = jarFile.length();
                String remoteSizeString = ipp.getProp(jarToLoad, "size");
                // A missing or unparsable remote size stays 0, so a same-version local jar of any
                // nonzero size is downloaded again.
                long remoteSize = 0;
                if ( remoteSizeString != null ) {
                    try {
                        remoteSize = Long.parseLong(remoteSizeString);
                    }
                    catch (NumberFormatException nfe ) {
                        // Just use the value 0 ...
                    }
                }

                DebugLog.println("DLJPP> local size is " + localSize + " remote size is " + remoteSize);

                String localVersion = jarVersion(jarFile);
                String remoteVersion;
                int compare;

                // An unknown local version always means a download.
                if (localVersion == null) {
                    return false;
                } else {
                    remoteVersion = ipp.jarVersion(jarToLoad);
                    DebugLog.println("DLJPP> local version is " + localVersion + " remote version is " + remoteVersion);
                    compare = DistManUtils.compareVersions(localVersion, remoteVersion);
                }

                // 1 means the local version is newer and is used as is; 0 also needs equal sizes;
                // anything else downloads.
                if (compare == 1) {
                    DebugLog.println("DLJPP> file " + jarFile.getAbsolutePath() + " has a newer version, load that up instead");
                }
                else if (compare == 0) {
                    DebugLog.println("DLJPP> file " + jarFile.getAbsolutePath() + " has the same version, compare the file sizes");
                    if (localSize != remoteSize) {
                        DebugLog.println("DLJPP> file " + jarFile.getAbsolutePath() + " doesn't match the size, load remote");
                        return false;
                    }
                }
                else {
                    DebugLog.println("DLJPP> file " + jarFile.getAbsolutePath() + " has an older version, download newer jar");
                    return false;
                }

                // Reused jars still count their remote size toward progress so the total from
                // installExecute is reached.
                installerClassLoader.addJar2(jarFile, ipp.getNodeName(jarToLoad), 0, true);
                if (newProgress()) {
                    pu.addVal(jarSize(jarToLoad));
                }
                return true;
            }
        }
        return false;
    }

    // --------------------------------------------------------------------------------------
    // jarVersion() -- get the jar version out of the jar file, or find the most current version
    // already installed in the local products
    //
    // @param jarFile               the jar file object to extract the jar version from.
    //
    // @return String               a String with the most current jar version copied from the
    //                              local products or from the given file, or null if unknown.
    // --------------------------------------------------------------------------------------
    private String jarVersion(File jarFile)
    {
        String jarName;
        String versionString = null;

        if (jarFile == null)
            return null;

        jarName = jarFile.getName();
        if ( jarName.endsWith(".jar") ) {
            // Strips ".jar", e.g. "foo.jar" becomes "foo".
            jarName = jarName.substring(0, jarName.length() - 4 /* length of .jar */);
        }

        DebugLog.println("DLJPP> getting local version string for jar name " + jarName);
        // The version recorded for local products wins over the Implementation-Version in the jar
        // manifest.
        versionString = findLocalJarVersion(jarName);
        if ( versionString != null ) {
            DebugLog.println("DLJPP> version is " + versionString);
        }
        else {
			versionString = DistManUtils.extractManifestValue(jarFile, Attributes.Name.IMPLEMENTATION_VERSION.toString());
			DebugLog.println("DLJPP> pulled version out of jar, it is "+versionString);
        }
        return versionString;
    }

    // --------------------------------------------------------------------------------------
    // look up the version of a local jar, building the hash on first use
    // --------------------------------------------------------------------------------------
    private String findLocalJarVersion(String jarName) {
        // Built once per panel; later changes to local products are not seen.
        if (this.localJarVersionHash == null) {
            buildLocalJarVersionHash();
        }
        return localJarVersionHash.get(jarName);
    }

    // --------------------------------------------------------------------------------------
    // build a hash of jar node names with their version values
    // --------------------------------------------------------------------------------------
    private void buildLocalJarVersionHash()
    {
        // With no local products the map stays empty, so every lookup returns null.
        this.localJarVersionHash = new HashMap<String, String>();
        String[] localProducts = ipp.getLocalProducts();
        if (localProducts == null)
            return;

        for (int i=0; i < localProducts.length; i++) {
            String[] jars = ipp.productJars(localProducts[i], installerAccess.getEncryptionLevel());
            if (jars != null) {
                for (int j=0; j < jars.length; j++) {
                    String jarVersion = ipp.jarVersion(jars[j]);
                    if (jarVersion == null) {
                        DebugLog.println("DLJPP> jarVersion for "+jars[j]+" is null, ignore");
                        continue;
                    }
                    String  existJarVersion = localJarVersionHash.get(ipp.getNodeName(jars[j]));
                    // Keeps the highest version per node name; an equal version overwrites with
                    // the same value.
                    if (existJarVersion == null || DistManUtils.compareVersions(existJarVersion, jarVersion) != 1) {
                        DebugLog.println("DLJPP> store local jarVersion for "+jars[j]+" == "+jarVersion);
                        localJarVersionHash.put(ipp.getNodeName(jars[j]), jarVersion);
                    }
                }
            }
        }
    }

    // create the local jar file object from the products install directory
    private File localJarFile(String jarName)
    {
        jarName = ipp.getNodeName(jarName);

        String installDir = installerAccess.getInstallDir();
        // Null when there is no install directory; callers then skip local reuse.
        if (installDir == null)
            return null;
        return new File(installDir +
                        File.separator + "install" +
                        File.separator + "jars" +
                        File.separator + jarName + ".jar");
    }

    // If any of the local products have the AlwaysExecute attribute set then load up
    // the local jar if it exists
    private void loadAlwaysExecuteJars(String[] remoteJarsToLoad)
    {
        // Do not load AlwaysExecute jars when running install script to save archive
        // otherwise some jars will be loaded twice
        if (installerAccess.getImageWriterInstall()) {
            return;
        }
        String[] products = ipp.getLocalProducts();

        if (products == null)
            return;

        // Build a map of the remote jar names and their versions
        Map<String, String> remoteJarVersionMap = new HashMap<>();
        // Node names of the remote jars map to their versions, so local AlwaysExecute jars can be
        // checked against them.
        if (remoteJarsToLoad != null)
            for (int i=0; i < remoteJarsToLoad.length; i++)
                remoteJarVersionMap.put(ipp.getNodeName(remoteJarsToLoad[i]),
                                        ipp.jarVersion(remoteJarsToLoad[i]));

        for (int i=0; i<products.length; i++)
        {
            // A product counts as AlwaysExecute only when the client has getAlwaysExecutePanels
            // and the product has such panels.
            boolean alwaysExecute = false;

            // Check one of the panels for AlwaysExecute
            if (installerAccess.isFeatureEnabled("getAlwaysExecutePanels") &&
                    ipp.getAlwaysExecutePanels(products[i]) != null)
                alwaysExecute = true;

            if (alwaysExecute == true)
            {
                String[] jars = ipp.productJars(products[i], installerAccess.getEncryptionLevel());
                if (jars != null)
                    for (int j=0; j < jars.length; j++)
                    {
                        String               alwaysName     = ipp.getNodeName(jars[j]);
                        String               alwaysVersion  = ipp.jarVersion(jars[j]);
                        // Null when the remote install does not carry this jar, in which case the
                        // local jar is loaded.
                        String               remoteVersion  = remoteJarVersionMap.get(alwaysName);

                        // Be sure the jar version from the install being installed is NOT
                        // greater than the local jar file that will be loaded
                        if (remoteVersion != null && (DistManUtils.compareVersions(remoteVersion, alwaysVersion) > 0))
                        {
                            ServerLog.println("DLJPP> AlwaysExecuteType is set on panel for ",products[i],
                                    " but we won't load in local jar ",alwaysName,
                                    " because the remote jar version ", remoteVersion,
                                    " is greater than the local version ", alwaysVersion);
                            continue;
                        }

                        // Missing local files are skipped, and load errors are ignored so the
                        // installer goes on.
                        File   jarFile  = localJarFile(jars[j]);
                        if (jarFile != null && jarFile.exists())
                        {
                            String jarName = jarFile.getAbsolutePath();
                            ServerLog.println("DLJPP> addJar2 (local jarFile) ",jarName);
                            try
                            {
                                installerClassLoader.addJar2(jarFile, ipp.getNodeName(jars[j]),
                                    0, true);
                            }
                            catch (IOException ioe) {
                                // Don't terminate the installer if we had a problem trying to
                                // load a local jar, instead continue on to the next jar.
                            }
                        }
                    }
            }
        }
    }

	// Check for installer folders from previous installs on the machine.
	// If we find a previous install then tempFileUtils can use the jars that were previously downloded
	private void scanPrevInstallJars()
	{
		// Runs only on Windows with the tempFileUtils feature; it adds previous install
		// directories to the places where cached jars are looked for.
		if (DistManUtils.isAnyWindows() &&
			installerAccess.isFeatureEnabled("tempFileUtils")) {
			TempFilesUtils tfu = installerAccess.getTempFilesUtils();
			IRegistryHelper rH = installerAccess.createRegistryHelper();
			String installLocation;
			StringBuffer regBuf;
			String regKey;
			File installDirFile;
			// The first key has no suffix; later keys append " #2" through " #1024".
			for (int i = 1; i < 1025; i++) {
				regBuf = new StringBuffer("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\SoftwareAG10.7");
				// The first install registry location is '10.7'
				if (i > 1) {
					regBuf.append(" #");
					regBuf.append(Integer.toString(i));
				}
				regKey = regBuf.toString();
				// Test to see if the uninstall key exists, if it does not then
				// stop looking for more installation directories
				try {
					// -2147483646 is HKEY_LOCAL_MACHINE
					if (rH.existsKey(-2147483646, regKey) == false) {
						break;
					}
				} catch (RegistryHelperException rhe) {
					// Problems reading the registry at the uninstall key,
					// go on and try to read the install location anyway
				}

				// Scanning stops at the first key with no readable or no present InstallLocation.
				installLocation = null;
				try {
					installLocation = rH.getStringValue(-2147483646, regKey,
																   "InstallLocation");
				}
				catch (RegistryHelperException rhe) {
					// Problems locating the installLocation value in the registry
					// so break out of the large loop we're running
					break;
				}
				if (installLocation == null)
					break;

				installDirFile = new File(installLocation);
				// Each found install directory is handed to the temp file utilities as a source of
				// reusable jars.
				tfu.populateFileDirs(installDirFile);
			}
		}
	}

	// For backwards compatibility we use old progress updater if the feature "newProgressUpdater" is not set in the client.
	private boolean newProgress() {
		// The feature is checked once and cached for the life of the panel.
		if ( newProgress == null ) {
			newProgress = new Boolean(installerAccess.isFeatureEnabled("newProgressUpdater"));
		}
		return newProgress.booleanValue();
	}

	private long jarSize(String jarCanon)
	{
		long retLong = 0l;
		try {
			// A missing size property also lands here, since parsing null throws
			// NumberFormatException, so the size counts as 0.
			retLong = Long.valueOf(ipp.getProp(jarCanon, "size"));
		}
		catch (NumberFormatException nfe) {
			ServerLog.println("DLJPP> Number Format Exception, "
					+ "the size property of ", jarCanon, " is ",
					ipp.getProp(jarCanon, "size"), " the error is ",
					nfe.toString());
		}
		return retLong;
	}
}
