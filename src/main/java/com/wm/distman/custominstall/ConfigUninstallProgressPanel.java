/*
 * Runs during the file-copy stage to set up what the uninstaller needs in the target directory,
 * and reverses part of that work on uninstall. installSetupGUI builds the progress label.
 * installExecute hands that label to the progress updater, so setup must come first.
 * installExecute then writes DistMan.jar (downloaded, read from the image, or rebuilt from a
 * contents list), copies the installer's jars into install/jars, and writes either Windows
 * registry entries or the XML environment file. uninstallExecute removes the registry entries and
 * compatibility values and rewrites the XML file. getInstallDir fills the shared installDir field,
 * and on Windows both execute methods create rH and irkm before the registry code uses them.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMLog;
import com.wm.distman.install.DSConnect;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerProgressPanel;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.InstallerClassLoader;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.ProgressUpdater;
import com.wm.distman.install.SAGEnv;
import com.wm.distman.install.StringListDialog;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Registers the panel as a progress panel of the file-copy stage, placed before the image writer
 * action panel, with its texts taken from the custom install message bundle.
 */
@CustomPanel(name="ConfigUninstallProgressPanel",
        type=PanelTypes.PROGRESS_PANEL,
        stage = Stages.FILECOPY_STAGE,
        before="com.wm.distman.custominstall.ImageWriterActionPanel",
        rankBias="-1",
        flags="CoreInstallerType",
        resourceBundle="com.wm.distman.custominstall.CustomInstallMessages")
public class ConfigUninstallProgressPanel extends GenericInstallerProgressPanel {

    /**
     * Created by installSetupGUI and passed to the progress updater in installExecute; it stays
     * null until setup has run.
     */
    protected DMLabel progressLabel = null;
    protected String progressText = null;
    protected String footerText = null;
    /**
     * Allocated on first use by writeDistManJarEntry and reused for every later entry;
     * writeJarFileFromServer uses its own local buffer instead.
     */
    protected byte[] buf = null;
    public final int BUF_SIZE = 16384;
    /**
     * Created on the first jar entry written, and consulted for each entry to decide whether it is
     * patched or copied byte for byte.
     */
    protected ClientJarPatch cJP = null;
    /**
     * Set by getInstallDir with trailing separators stripped; mkdirs, writeDistManJar, writeJars
     * and the environment lookup all build paths from it.
     */
    private String installDir ;
    private ProgressUpdater pu = null;
    /**
     * Null means the newProgressUpdater feature has not been asked yet; newProgress fills it once.
     */
    private Boolean newProgress = null ;
    /**
     * Only created on Windows by the execute methods; processShortcutsExeEntries dereferences it
     * without a null check.
     */
    private IRegistryHelper rH;
    private InstallRegKeyManager irkm;

    public boolean isSilentEnabled() {
        return true;
    }

    public boolean isConsoleEnabled() {
        return true;
    }

    /**
     * The feature check comes first, so installerAccess.isRevertInstall is consulted only when
     * archiving is enabled; the next two methods follow the same pattern.
     */
    protected boolean isRevertInstall() {
        if(FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving")) {
          if(installerAccess.isRevertInstall()) return true;
        }
        return false;
    }

    protected boolean isEditScriptInstall() {
        if(FeatureEnabledChecker.isFeatureEnabled(installerAccess, "editScript")) {
          if(installerAccess.isEditScriptInstall()) return true;
        }
        return false;
    }

    protected boolean isDummyInstall() {
        if(FeatureEnabledChecker.isFeatureEnabled(installerAccess, "dummyInstall")) {
          if(installerAccess.isDummyInstall()) return true;
        }
        return false;
    }

    /**
     * The panel is skipped for revert, edit-script, image-script-writing and dummy installs, each
     * mode counting only when its feature flag is on.
     */
    public boolean isInstallPanelEnabled() {
        if( isRevertInstall() ) return false;
        if( isEditScriptInstall() ) return false;
        if( installerAccess.isFeatureEnabled("imageScript") ) {
          if( installerAccess.isWriteImageScriptInstall() ) return false;
        }
        if( isDummyInstall() ) return false;
        return true;
    }

    /**
     * Clears the shared panel and fills it with a single label, or with a spinner in the first
     * cell and the label beside it when the makeSpinnerButton feature is on.
     */
    public boolean installSetupGUI() {
        GridBagLayout gBL = new GridBagLayout();
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.fill = GridBagConstraints.BOTH;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = GridBagConstraints.REMAINDER;
        gBC.ipadx = 0;
        gBC.ipady = 0;
        gBC.insets = new Insets(6,6,6,6);
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.weightx = 1.0;
        gBC.weighty = 1.0;
        // Removing the earlier content first keeps components from previous panels out of the new
        // grid.
        installerAccess.getPanel().removeAll();
        installerAccess.getPanel().setLayout(gBL);
        progressLabel = new DMLabel("");
        progressLabel.setRequestFocusEnabled(false);
        if( installerAccess.isFeatureEnabled("makeSpinnerButton") ) {
            // Fresh constraints keep the fill BOTH and the 6-pixel insets set above from carrying
            // over to the spinner.
            gBC = new GridBagConstraints();
            gBC.anchor = GridBagConstraints.NORTHWEST;
            gBC.fill = GridBagConstraints.NONE;
            gBC.gridx = 0;
            gBC.gridy = 0;
            gBC.gridwidth = 1;
            gBC.gridheight = 1;
            gBC.weightx = 0.0;
            gBC.weighty = 0.0;
            gBC.insets = new Insets(14,6,6,0);
            DMButton spinnerButton = installerAccess.makeSpinnerButton();
            gBL.setConstraints(spinnerButton,gBC);
            installerAccess.getPanel().add(spinnerButton);
            // The label is recreated here, so the setRequestFocusEnabled(false) call above applies
            // only to the label of the other branch.
            progressLabel = new DMLabel("");
            // Moves the label to column 1, to the right of the spinner, and lets it take the rest
            // of the row, stretching horizontally only.
            gBC.gridx++;
            gBC.gridwidth = GridBagConstraints.REMAINDER;
            gBC.gridheight = GridBagConstraints.REMAINDER;
            gBC.weightx = 1.0;
            gBC.weighty = 1.0;
            gBC.fill = GridBagConstraints.HORIZONTAL;
            gBC.insets = new Insets(10,6,6,3);
            gBL.setConstraints(progressLabel,gBC);
            installerAccess.getPanel().add(progressLabel);
        }
        else{
            gBL.setConstraints(progressLabel,gBC);
            installerAccess.getPanel().add(progressLabel);
        }
        // Without the newProgressUpdater feature, setProgressText does nothing, so the label shows
        // this fixed text instead.
        if( !newProgress() ) {
            progressLabel.setText("You will not see the progress bar update because your client is too old.");
        }
        return true;
    }

    /**
     * Install order matters: updater binding, then install dir, then directories, then
     * DistMan.jar, then the remaining jars, then registry or XML. Progress goes 0, 5 and 10, with
     * writeJars advancing the bar between the last two.
     */
    public boolean installExecute() {
        pu = installerAccess.getProgressUpdater();
        pu.initUI(installerAccess,progressLabel);
        pu.setDisplayFooterBytes(false);
        getInstallDir();
        // An image-writer run only places DistMan.jar into the image, and creates no directories,
        // jars or registry entries.
        if (installerAccess.isImageWriterInstall()) {
          writeDistManJar(installDir);
          return true;
        }

        // Both helpers must exist before writeRegistryEntries, which uses rH through
        // processShortcutsExeEntries and uses irkm directly.
        if(ServerSideUtils.isAnyWindows()) {
           rH = installerAccess.createRegistryHelper();
           irkm = new InstallRegKeyManager(installerAccess);
        }
        setProgressText(msg("ConfigUninstallActionPanel.initializeInstallFilesText"), null, 0);
        DistManUtils.sleep(100);
        // The directories are created before DistMan.jar is written into install/jars.
        mkdirs(installDir);
        writeDistManJar( installDir );

        setProgressText(msg("ConfigUninstallActionPanel.copyingInstallFilesText"), null, 5);
        // Sleep a tiny bit to allow panel to be setup.
        DistManUtils.sleep(100);
        // fastWriteJars moves the progress bar from the 5 to the 10 mark, one step per copied jar.
        writeJars( installDir );
        // write registry entries
        if(ServerSideUtils.isAnyWindows() ) {
            setProgressText(msg("ConfigUninstallActionPanel.registryEntriesText"), null, 10);
            DistManUtils.sleep(250);
            writeRegistryEntries();

            if(installerAccess.isFeatureEnabled("sagpref")) {
                SAGEnv sage = new SAGEnv(installerAccess);
                sage.writeRegistryEntries();
            }
        }
        else {
            // write to sagconf.xml
            if( installerAccess.isFeatureEnabled("SAGEnv") ) {
               ServerLog.println("CUPP> write out sagconf.xml");
               SAGEnv sage = new SAGEnv(installerAccess);
               sage.writeXML();
            }
            else{
               ServerLog.println("CUPP> not writing out sagconf.xml, client is too old");
            }
            // Passing null text still moves the bar to 10 on non-Windows systems, matching the
            // Windows branch.
            setProgressText(null, null, 10);
            DistManUtils.sleep(250);
        }
        return true;
    }

    /**
     * On a Windows full uninstall that is not an edit script, this removes the install registry
     * entry and the compatibility values. It then rewrites the XML file whenever the SAGEnv
     * feature is on. Here the edit-script test calls installerAccess directly, not the
     * feature-gated isEditScriptInstall.
     */
    public boolean uninstallExecute() {
        if(ServerSideUtils.isAnyWindows()) {
           rH = installerAccess.createRegistryHelper();
           irkm = new InstallRegKeyManager(installerAccess);
        }
        getInstallDir();
        if(ServerSideUtils.isAnyWindows() && installerAccess.isFullUninstall()) {
            if( !installerAccess.isEditScriptInstall() ) { 
               // not for edits
               try {
                  // A failure here is ignored so the compatibility values are still removed.
                  irkm.removeRegistryEntry();
               } catch (RegistryHelperException rhe) {
                  // ignore
               }
               // install false selects the removal path, and adjustKey true lets the WOW6432
               // variant of the key be handled as well.
               processShortcutsExeEntries(false, true, Integer.MIN_VALUE+2, null);
            }
        }

        if( installerAccess.isFeatureEnabled("SAGEnv") ) {
           SAGEnv sage = new SAGEnv(installerAccess);
           sage.writeXML();
        }
        return true;
    }

    /**
     * Install creates the key if missing and stores each shortcuts exe's absolute path as a value
     * name with data RUNASADMIN. Removal deletes both values, then deletes the key only when both
     * listing calls leave their variables null, that is when each one throws or returns null.
     */
    private void processShortcutsExeEntries(boolean install, boolean adjustKey, int root, String key) {

        DMLog.debug(this, new String[] {" processShortcutsExeEntries () "," install? ",Boolean.toString(install)," key: ", key });

        // Either feature turns off WOW6432 redirection in the helper before any key is touched.
        if (installerAccess.isFeatureEnabled("wow6432RHDisableServer") || installerAccess.isFeatureEnabled("wow6432RHDisableClient")) {
            rH.setWOW6432(false);
        }
        boolean wow6432 = ServerSideUtils.wow6432NodeKeys();

        if (key == null) {
           // Windows "Compatibility Settings" key for the shortcuts EXEs
           key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers";
        }
        // When WOW6432 node keys are used, the method first runs itself on the adjusted key with
        // adjustKey false, which stops after one level, and then goes on with the plain key, so
        // both keys are processed.
        if (wow6432 && adjustKey) {
            String adjustedKey = ServerSideUtils.wow6432NodeKey(root, key);

            processShortcutsExeEntries(install, false, root, adjustedKey);
        }

        // Paths come from installerAccess.getInstallDir directly, not from the stripped installDir
        // field.
        File scuts32File = DistManUtils.buildFile( new String[] {installerAccess.getInstallDir(), "install","bin", "shortcuts32.exe"} );
        File scuts64File = DistManUtils.buildFile( new String[] {installerAccess.getInstallDir(), "install","bin", "shortcuts64.exe"} );

        if (install) {
            try {
                // Any registry failure logs a warning and skips the remaining writes for this key.
                if (!rH.existsKey(root, key))
                    rH.createKey(root, key);
            
                rH.setStringValue(root, key, scuts32File.getAbsolutePath(), "RUNASADMIN");
                rH.setStringValue(root, key, scuts64File.getAbsolutePath(), "RUNASADMIN");
            } catch(RegistryHelperException rhe) {
                DMLog.warning(this, new String[] {"RegistryHelperException: ", rhe.toString()});
            }
          
            return;
        }

        // reverse operation - remove tool entry 

        // check whether key exists at all
        boolean keyExists = false;
        
        // A failed existence check counts as a missing key, so nothing is deleted.
        try {
            keyExists = rH.existsKey(root, key);
         } catch(RegistryHelperException rhe) {
            // set to false as well 
            keyExists = false;
           }
        if (!keyExists) {
            DMLog.debug(this, new String[] {"No need to remove key ",key, " doesn't exist"});
         return;
       } // end if


        // Each value is checked before deletion so a missing value is not an error; one failure
        // skips the rest of this block but not the listing below.
        try {
          if (rH.existsValue(root, key, scuts32File.getAbsolutePath()))
              rH.deleteValue(root, key, scuts32File.getAbsolutePath());
         
         if (rH.existsValue(root, key, scuts64File.getAbsolutePath()))
              rH.deleteValue(root, key, scuts64File.getAbsolutePath());
       
       } catch (RegistryHelperException rhe) {
           DMLog.warning(this, new String[] {"RegistryHelperException: ", rhe.toString()});
         }
    
           String[] keyNames = null;
           String[] valueNames = null;
         
            
            try {
                keyNames = rH.listKeyNames(root, key);
           } catch (RegistryHelperException rhe) {
             DMLog.debug(this, new String[] {"no keys under ", key});
            }
            
            try {
                valueNames = rH.listValueNames(root, key);
           } catch (RegistryHelperException rhe) {
             DMLog.debug(this, new String[] {"no values under ", key});
            }
            
           // A key that still lists subkeys or values is kept because other programs'
           // compatibility settings may share it.
           if (keyNames == null && valueNames == null) {
           
            try {
             DMLog.debug(this,new String[] {"remove registry key ", key, " it's empty now"});
             rH.deleteKey(root, key);
            
           } catch (RegistryHelperException rhe) {
               DMLog.warning(this, new String[] {"cannot remove ", key, " RegistryHelperException: ", rhe.toString()});
             }
           } else
              DMLog.debug(this, new String[] {"do not remove registry key ", key, " contains subkeys and/or values"});  
  } // end


    /**
     * Writes the compatibility values first, then the install registry entry, then the environment
     * IDs through the environment manager. A failure of the install entry is shown to the user but
     * does not stop the rest.
     */
    protected void writeRegistryEntries() {
        processShortcutsExeEntries(true, true, Integer.MIN_VALUE+2, null);

        try {
            irkm.addRegistryEntry();
        } catch(RegistryHelperException ehe) {
          // The displayException feature picks the exception display; otherwise the exception goes
          // to a string-list dialog.
          if(installerAccess.isFeatureEnabled("displayException")) {
            DistManGUIUtils.displayException(topPanel, ehe);
          } else {
            StringListDialog.showStringListDialog( topPanel, null, ehe, false );
          }
        }
        SAGEnvironmentManager sem = (SAGEnvironmentManager)SAGEnvironmentManager.getManager();
        // Image-writer and revert runs skip reading the environment for installDir, but the update
        // check below still runs.
        if( !installerAccess.isImageWriterInstall() && !installerAccess.isRevertInstall() ) {
           ServerLog.println("CUPP> call sem.getEnvironment");
           sem.getEnvironment(installDir);
        }
            if( sem.configNeedsUpdate() ) {
                if( !sem.writeConfig() ) {
                    // The message includes sem.configAsScript so the entries that could not be
                    // written are listed in the log.
                    ServerLog.errorln("CUPP> Unable to write Software AG installation environment IDs to persistent configuration! "+
                                "The following Registry keys and values could not be created:\n"+sem.configAsScript(null));
                }
            }
    }

    /**
     * File.mkdirs returns false when a directory already exists, so the warning is also logged
     * when installing over existing directories, not only on real failures.
     */
    protected void mkdirs(String installDir) {

        boolean makeDirsResult = true;

        // create "bin" dir for UNIX
        if (DistManUtils.isUNIX()) {
            makeDirsResult &= (new File(installDir + File.separator +"bin")).mkdirs();
        }

        // create "install" dir: top of our metadata (both platforms)
        makeDirsResult &= (new File(installDir + File.separator + "install")).mkdirs();

        // and the jars dir
        makeDirsResult &= (new File(installDir + File.separator + "install" + File.separator + "jars")).mkdirs();
        // and the "bms" dir
        makeDirsResult &= (new File(installDir + File.separator + "install" + File.separator + "bms")).mkdirs();

        if (makeDirsResult == false) {
            // some of the directories could not be created
            DebugLog.debug(19, "CUPP> Warning: mkdirs() - some of the directories could not be created");
        }

    }

    /**
     * Builds install/jars/DistMan.jar. The server or image copy is tried first, and the rebuild
     * from the contents list is used only when that returns false.
     */
    protected void writeDistManJar(String installDir) {

        String jarDir = installDir + File.separator + "install" + File.separator + "jars";
        String distManJar = jarDir + File.separator + "DistMan.jar";
        File f = new File(jarDir);
        boolean makeDirsResult = false;

         // create the uninstaller's jars dir
         if (!installerAccess.isImageWriterInstall()) {
             makeDirsResult = f.mkdirs();
             if (makeDirsResult == false) {
                 // note: we attempt to continue, maybe not everything is lost (yet)
                 DebugLog.debug(19, "CUPP> Warning: writeDistManJar() - " + jarDir + " could not be created");
             }
         }

         // Use the class loader that loaded this panel, not the installer class loader.
         ClassLoader classLoader = this.getClass().getClassLoader();

         // The contents list comes from this panel's loader, while each listed entry is later read
         // through the installer class loader. A null stream here makes writeJarFileFromMemory end
         // the process.
         InputStream iS = classLoader.getResourceAsStream("com/wm/distman/install/DistManJar.contents");

         // try to get the client jar file from the image or the DS
         if (writeJarFileFromServer(distManJar) == false) {
             // writeJarFileFromServer() printed out a reason for failure,
             // so let's try the fallback mechanism
             writeJarFileFromMemory(distManJar, iS);
         }
    }

    /**
     * An image-reader install copies the image's DistMan.jar entry. Otherwise the first enabled
     * remote product of uninstall type supplies the jar name, which is downloaded from the
     * formatted base URL plus the product's parent, a slash and that name. Returns true on success
     * and false when no product matches, clientJar is unset, or an exception occurs.
     */
    protected boolean writeJarFileFromServer(final String filename) {

        BufferedInputStream in = null;
        BufferedOutputStream fout = null;
        ByteArrayOutputStream out = null;
        byte buf[] = new byte[8192];

        try {
            if (installerAccess.isImageReaderInstall()) {
              InstallImageReader installImageReader = installerAccess.getInstallImageReader();

              // Find client jar file in images.jar here.
              in = new BufferedInputStream(installImageReader.readEntry("DistMan.jar"));
              fout = new BufferedOutputStream(new FileOutputStream(filename));

              int bytes = -1;
              while ((bytes = in.read(buf)) != -1) {
                  fout.write(buf, 0, bytes);
              }
              // Returning inside the try still runs the finally block, which closes and so flushes
              // fout.
              return true;
            }

            // get URL base (without any instanceId as query string!)
            DSConnect dsConnect = installerAccess.getDSConnect();
            String urlBase = dsConnect.getURLBase();
            String formatURLBase =  dsConnect.formatURLBase(urlBase);

            InstallerProductProps ipp = installerAccess.getInstallerProductProps();
            String enabledRemoteProducts[] = ipp.getEnabledRemoteProducts();
            String product;
            String clientJarName = null;
            // The loop ends at the first uninstall-type product; later products are never tried.
            for (int i = 0; i < enabledRemoteProducts.length; i++) {
                product = enabledRemoteProducts[i];

                if (ipp.productIsUninstallType(product)) {
                    clientJarName = ipp.getProp(product, "clientJar");

                    // A missing clientJar ends the search with false instead of moving to the next
                    // product.
                    if (clientJarName == null) {
                        DebugLog.debug(19, "CUPP> Warning: Property clientJar is not set.");
                        return false;
                    }

                    // the client jar is one level above the product
                    String parent = ipp.getParent(product, 1);

                    InputStream urlStream = dsConnect.getURLStream(formatURLBase + parent + "/" + clientJarName);
                    in = new BufferedInputStream(urlStream);
                    // The whole download is held in memory so it can go either to a temp file or
                    // to the target file.
                    out = new ByteArrayOutputStream();

                    int bytes = -1;
                    while ((bytes = in.read(buf)) != -1) {
                        out.write(buf, 0, bytes);
                    }
                    byte[] byteArr = out.toByteArray();
                    // In image-writer mode the bytes go to a temp file handed to the image writer,
                    // and true is returned whether or not addDelayFile is enabled.
                    if (installerAccess.isImageWriterInstall()) {
                        // write the client jar to a temp file
                        File jarFile = installerAccess.getTempFilesUtils()
                            .createTempFile("sag", "client.jar");

                        // delete jar file after we've added it to the image
                        // jar file and successfully created
                        jarFile.deleteOnExit();

                        FileOutputStream jarout = new FileOutputStream(jarFile);
                        jarout.write(byteArr);

                        if (installerAccess.isFeatureEnabled("addDelayFile")) {
                           installerAccess.getInstallImageWriter()
                              .addDelayFile("DistMan.jar", jarFile);
                        }
                    } else {
                        // fout is closed in the finally block, which flushes the buffered bytes.
                        fout = new BufferedOutputStream(new FileOutputStream(filename));
                        fout.write(byteArr, 0, byteArr.length);
                    }

                    // success!
                    return true;
                }
            }
        } catch (IllegalAccessException | IOException e) {
            // print a warning
            DebugLog.debug(19, "CUPP> Warning: Cannot download client jar file. Exception: " + e);
            // we'll fall through to our caller and let them figure out what to do
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException io) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException io) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException io) {
                }
            }
        }

        // Reached only when no enabled remote product is of uninstall type.
        DebugLog.debug(19, "CUPP> Did not download client jar file.");
        return false;
    }

    /**
     * Rebuilds the jar from a contents list. It reads the names, writes a META-INF directory and a
     * manifest naming the uninstall main class, then adds each listed name once, as a directory
     * entry if it ends in a slash or as a file copied by writeDistManJarEntry.
     */
    protected void writeJarFileFromMemory(final String filename, InputStream contents) {

        DebugLog.println("CUPP> writeJarFileFromMemory: " + filename);

        // Cleanup.exit(-1) ends the install when the contents resource could not be found.
        if (contents == null) {
            Cleanup.exit(-1);
        }

        String contentsLines = null;

        try {
            StringBuffer sB = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(contents));

            String line;
            while ( (line = br.readLine()) != null) {
                // Lines starting with a dot are skipped because the jar directories follow from
                // the file paths.
                if (line.startsWith(".")) {
                    // the directories; these are implied by the paths to the files in the jar contents file
                    continue;
                }
                DebugLog.println( "CUPP> jarContents: " + line);
                sB.append(line + "\n");
            }

            // add an entry for the jar contents file itself
            sB.append("com/wm/distman/install/DistManJar.contents\n");
            contentsLines = sB.toString();

        } catch (IOException ioe) {
            DebugLog.println(1, "IOException in writeJarFileFromMemory (" + filename + "): " + ioe + " (CUPP)");
        }

        try {

            JarOutputStream jos = new JarOutputStream(new FileOutputStream(filename));

            // create the META-INF directory entry
            jos.putNextEntry(new JarEntry("META-INF/"));
            jos.closeEntry();

            // write the manifest file header
            jos.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            jos.write("Manifest-Version: 1.0\n".getBytes());
            jos.write("Main-Class: com.wm.distman.install.DistManUninstallMain\n".getBytes());
            jos.write("Created-By: Software AG\n".getBytes());
           // The branding header is written only when the feature is on and a branding string
           // exists.
           if( installerAccess.isFeatureEnabled("branding") ) {
              String branding = installerAccess.getInstallerBranding();
              if(branding != null)
                 jos.write(("Installer-Branding: "+branding+"\n").getBytes());
           }
            jos.closeEntry();

            // write the manifest file entries
            StringTokenizer sT = new StringTokenizer(contentsLines, "\n", false);
            // The set skips repeated names, so a name listed twice, such as the contents file if
            // it was already in the list, becomes a single jar entry.
            HashSet doneSet = new HashSet();
            while (sT.hasMoreTokens() == true) {
                String nextToken = sT.nextToken();
                if (doneSet.contains(nextToken)) {
                  continue;
                } else {
                  doneSet.add(nextToken);
                }
                // Every name starting with META-INF is skipped, including the manifest, because
                // those entries were already written above.
                if (nextToken.startsWith("META-INF")) {
                    // already written META_INF out above
                    continue;
                }
                else if (nextToken.endsWith("/")) {
                    DebugLog.println("CUPP> Detect directory entry :" + nextToken);
                    jos.putNextEntry(new JarEntry(nextToken));
                    jos.closeEntry();
                } else {
                    DebugLog.println("CUPP> Detect file entry " + nextToken);
                    jos.putNextEntry(new JarEntry(nextToken));
                    writeDistManJarEntry(nextToken, jos);
                    jos.closeEntry();
                }

            } // end WHILE TokensLeft in JarContents
            // Closing the JarOutputStream writes the central directory and closes the underlying
            // file stream.
            jos.close();

        } catch (IOException ioe) {
            DebugLog.println("IOException in writeJarFileFromMemory: " + ioe + " (CUPP)");
        }

    }

    /**
     * Reads the named resource through the installer class loader and either lets ClientJarPatch
     * write a patched version or copies it in BUF_SIZE chunks. Because the caller has already
     * opened the entry, a missing resource leaves that entry empty.
     */
    protected void writeDistManJarEntry( String entryName, OutputStream os) {

        DebugLog.println("CUPP> writeDistManJarEntry: " + entryName);

        InputStream iS = installerAccess.getInstallerClassLoader().getResourceAsStream(entryName);

        if (iS == null) {
            DebugLog.println(1, "CUPP> Warning: writeDistManJarEntry (" + entryName + ") returned null from the getResourceAsStream");
            return;
        }

        // skip the META-INF/MANIFEST.MF file , already wrote
        if (entryName.equals("META-INF/MANIFEST.MF")) {
            return;
        }

        int bytesRead = 0;

        try {
            if (buf == null) {
                buf = new byte[BUF_SIZE];
            }
            if( cJP == null) {
                cJP = new ClientJarPatch(installerAccess);
            }
            // Patched files are written entirely by cJP, so the raw resource bytes are not copied.
            if( cJP.isFilePatched(entryName) ) {
                cJP.patchFile(entryName, os);
            } else {
                // read returns -1 at end of stream; a zero-byte read writes nothing and the loop
                // goes on.
                while ((bytesRead = iS.read(buf, 0, BUF_SIZE)) > -1) {
                    os.write(buf, 0, bytesRead);
                }
            }
            iS.close();
        } catch (IOException io) {
            DebugLog.println("CUPP> IOException in writing manifest: " + io);
        }
    }

    /**
     * An IOException is only logged, so the install goes on even if some jars were not copied.
     */
    protected void writeJars(String installDir) {
        try {
            fastWriteJars(installDir);
        } catch (IOException io) {
            DebugLog.println("IO error in fastWriteJars: " + io);
        }

    } // end writeJars


    /**
     * Copies each jar in the installer class loader's table to install/jars/<key>.jar. Progress
     * runs from 0 to the table size with bounds 5 and 10, matching the texts set around writeJars.
     * Each handled key is removed from the table; keys whose source file is missing are skipped
     * and stay.
     */
    protected void fastWriteJars(String installDir) throws IOException {
        InstallerClassLoader iCL = installerAccess.getInstallerClassLoader();
        Hashtable jars = iCL.getJarFileTable();
        pu.setValues(0L,jars.size(),5,10);
        ServerLog.println("CUPP> pu: 0 to ", Integer.toString(jars.size()));
        for(Enumeration e = jars.keys();e.hasMoreElements();) {
          String key = (String)e.nextElement();
          DebugLog.println("CUPP> writing out " + key);
          File jarFileSource = (File)jars.get(key);
          DebugLog.println("CUPP> jar file source is: " + jarFileSource.getAbsolutePath());
          if(!jarFileSource.exists()) {
             ServerLog.println("CIPP> skipping jar " + key + " because " + jarFileSource.getAbsolutePath() + " doesn't exist");
             continue;
          }
          String jarTarget = installDir + File.separator + "install" + File.separator + "jars" + File.separator + key + ".jar";
          // File.equals compares the paths, and for a jar already at its target path the
          // delete-then-copy below would remove the source.
          if( new File(jarTarget).equals(jarFileSource) ) {
             DebugLog.println("CUPP> file is the same, do not update");
          }
          else {
            // A failed delete is only warned about, and the copy is still tried, with copyFile's
            // third argument set to true.
            if( new File(jarTarget).exists() ) {
              boolean tmpDeleteResult = (new File(jarTarget)).delete();
              if( !tmpDeleteResult ) {
                 ServerLog.warnln("CUPP> Warning: fastWriteJars() - file ", jarTarget, "could not be deleted");
              }
            }
            DistManUtils.copyFile(jarFileSource, new File(jarTarget), true);
          }
          jars.remove(key);
          pu.addVal(1L);
        }
    } // end fastWriteJars


    /**
     * Strips trailing separators while the path is longer than two characters. On Windows,
     * C:\inst\\ becomes C:\inst and C:\ becomes C:. On other systems, /opt/x/ becomes /opt/x and /
     * stays.
     */
    private void getInstallDir() {
        installDir = installerAccess.getInstallDir();

        String endChar = "/";
        if( DistManUtils.isAnyWindows() ) {
          endChar = "\\";
        }
        while( installDir.endsWith(endChar) && installDir.length() > 2) {
          installDir = installDir.substring(0, installDir.length()-1);
          DebugLog.println("CUPP> Strip tailing " + endChar + " off of installDir, now: " + installDir);
        }
    }

    /**
     * The feature flag is read once and cached in newProgress for every later call.
     */
    private boolean newProgress() {
        if (newProgress == null)
          newProgress = new Boolean(installerAccess.isFeatureEnabled("newProgressUpdater"));
        return newProgress;
    }

    /**
     * This does nothing when the new progress updater is off; null text or footer values are
     * passed to the updater as they are.
     */
    private void setProgressText( String progressText, String footerText, int progress ) {
       if (!newProgress()) return;
       pu.setProgressText(progressText, footerText, progress);
    }

}
