/*
 * Runs the file-copy step of an install or uninstall and drives its progress label. On install,
 * installExecute calls initVars first, then builds tables of build modules to install, remove and
 * archive, and can download their zips into a download directory first. It then moves protected
 * files aside, unpacks each module through the DSConnect zip streams, writes contents and product
 * prop files, restores the saved files and appends a history record. On uninstall,
 * uninstallExecute removes the modules of enabled products but keeps those still needed in the
 * same dir. The copying, renaming and cancel flags are shared with CopyExitListener through
 * synchronized accessors.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMLog;
import com.wm.distman.install.DMProgressBar;
import com.wm.distman.install.DSConnect;
import com.wm.distman.install.DSConnectStreamInfo;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.DownloadStatistic;
import com.wm.distman.install.DownloadStats;
import com.wm.distman.install.GenericInstallerProgressPanel;
import com.wm.distman.install.IFileSaveManager;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerExitListener;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.ProgressUpdater;
import com.wm.distman.install.ZipManager;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import javax.swing.SwingUtilities;

@CustomPanel(name = "CopyFilesProgressPanel", 
    type = PanelTypes.PROGRESS_PANEL,
    stage = Stages.FILECOPY_STAGE,
    after = "com.wm.distman.custominstall.ImageWriterActionPanel",
    rankBias = "0",
    flags = "CoreInstallerType",
    resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages"
)

public class CopyFilesProgressPanel extends GenericInstallerProgressPanel implements InstallerExitListener {

        /**
         * Stream connection used to open, read and finish build-module zips; set in initVars and
         * set again in createInstallDir, where its file helper is re-rooted at the filesystem or
         * drive root.
         */
        protected DSConnect dsc = null;
        protected String progressText = null;
        protected String footerText = null;
        protected int progressBarProgress = 0;
        protected InstallerProductProps ipp = null;
        /**
         * Built in initVars from ipp's partial BM and product sets; supplies the install, remove
         * and archive hash tables that installExecute uses.
         */
        protected MultiRootHelper mrh = null;
        /**
         * Resolves, renames and deletes the per-build-module .contents files by multi-root number.
         */
        protected MultiRootUtils mru = null;
        protected String encryption = null;
        /**
         * Obtained from installerAccess only when newProgress() is true, and each use here sits
         * behind that check or behind a non-null progress-updater parameter.
         */
        protected ProgressUpdater pu = null;
        protected String installDir = null;

        protected DMLabel footerLabelCopy;
        protected DMProgressBar progressBarCopy;

        private DMLabel progressLabel;

    /**
     * Maps each original file moved aside by saveOrRestoreFile to its __SAVE__ copy; it is
     * recreated by every saveBuildModuleFiles call, and restoreBuildModuleFiles walks its keys.
     */
    protected java.util.Hashtable saveFiles;
    /**
     * Local product node name to canonical name; filled in initVars, or lazily in isUpgraded, and
     * used to spot reinstalls and upgrades.
     */
    protected java.util.Hashtable localHash;
    /**
     * Local product node name to that product's installDir prop; saveBuildModuleFiles uses it as a
     * second place to look for existing files.
     */
    protected java.util.Hashtable localInstallDirHash;

    /**
     * These three flags are read and written only through setGetCopying, setGetRenaming and
     * setGetCancelInstall, which synchronize on this panel so the exit listener thread sees the
     * copy thread's updates.
     */
    protected boolean copying;
    protected boolean renaming;
    protected boolean cancelInstall;
    
    /**
     * Set by installerExiting when the cancel dialog opens; the zip read loops in
     * installBuildModule and downloadBuildModule sleep in 100 ms steps while it stays true.
     */
    protected boolean userPressedCancel;

    // Build modules that were installed or removed; listed in the history file.
    protected java.util.Vector buildModulesChangedVector;
    
    /**
     * Holds a FileSaveManager when the IFileSaveManager feature is present, else null;
     * saveBuildModuleFiles checks for null before asking it for save rules.
     */
    private Object fsm;
    /**
     * Cache of save rules per relative parent directory, so each directory is looked up in the
     * FileSaveManager once.
     */
    private java.util.Hashtable saveFileHash;

    /**
     * Phase used by setTopMessage: it moves to PROCESSING1 after the download step and to
     * PROCESSING2 after unpacking, and only when a download directory is used.
     */
    private static final int START_PHASE = 0;
    private static final int PROCESSING1_PHASE = 1;
    private static final int PROCESSING2_PHASE = 2;

    private int currentPhase = START_PHASE;

    private String topMessage = null;

    /**
     * Lazily cached value of the newProgressUpdater feature; null means it has not been checked
     * yet.
     */
    private Boolean newProgress = null;

    /**
     * Buffer for the history record; it is non-null only while writeHistoryFile runs, and the
     * append helpers write into it.
     */
    private StringBuilder fwSB = null;
    /**
     * Build modules switched off and on for a partial install and the partially installed
     * products; they start empty and are replaced by ipp's cached sets under
     * installerProductPropsCached, which may leave them null.
     */
    private Set<String> partialOffBMSet;
    private Set<String> partialOnBMSet;
    private Set<String> partialProductsSet;
    /**
     * In silent runs downloadBuildModule waits this many milliseconds after each failed zip-stream
     * open and allows this many further attempts before ending the installer.
     */
    private static final int OPEN_STREAM_WAIT_TIME = 2000;
    private static final int OPEN_STREAM_RETRY_COUNT = 10;

    @Override
    public boolean isSilentEnabled() {
        return true;
    }

    @Override
    public boolean isConsoleEnabled() {
        return true;
    }

    @Override
    public boolean isInstallPanelEnabled() {
        // The panel is skipped when only an edit script is produced, and when an image script is
        // written on clients that support that feature; every other run copies files.
        if(installerAccess.isEditScriptInstall()){
            DebugLog.println("CFPP> skipping CopyFilesProgressPanel because editScript is on");
            return false;
        } else if (installerAccess.isFeatureEnabled("imageScript") && installerAccess.isWriteImageScriptInstall()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isUninstallPanelEnabled() {
        // Uninstall follows the same rule, so an edit-script run removes nothing either.
        return isInstallPanelEnabled();
    }

    protected boolean isRevertInstall() {
        // A revert counts only when the client supports archiving; without that feature the revert
        // flag is ignored here.
        if(FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving") && installerAccess.isRevertInstall()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean installSetupGUI() {
        // Builds a GridBagLayout holding the progress label that the ProgressUpdater later writes
        // to in installExecute and uninstallExecute.
        ResourceBundle resourceBundle = installerAccess.getResourceBundle();
        GridBagLayout gBL = new GridBagLayout();
        GridBagConstraints gBC = new GridBagConstraints();

        installerAccess.getPanel().setLayout(gBL);
        
        DebugLog.println(resourceBundle.toString());
        
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = 1;
        gBC.gridheight = 1;
        gBC.ipadx = 0;
        gBC.ipady = 0;
        gBC.insets = new Insets(6, 6, 6, 6);
        gBC.anchor = GridBagConstraints.NORTH;
        gBC.weightx = 1.0;
        gBC.weighty = 1.0;
        
        progressLabel = new DMLabel("");

        progressLabel.setRequestFocusEnabled(false);

        
        // With a spinner button, the button gets its own constraints, and a fresh label is placed
        // with the constraints meant for a label beside the spinner, replacing the defaults set
        // above.
        if (installerAccess.isFeatureEnabled("makeSpinnerButton")) {
            DMButton spinnerButton = installerAccess.makeSpinnerButton();
            gBL.setConstraints(spinnerButton, generateGBCForSpinnerButton());

            installerAccess.getPanel().add(spinnerButton);
            
            progressLabel = new DMLabel("");
            
            gBC = generateGBCForProgressLabelWithSpinnerButton();
        }
        
        gBL.setConstraints(progressLabel, gBC);

        installerAccess.getPanel().add(progressLabel, gBC);
        // Without the newProgressUpdater feature no ProgressUpdater is attached to the label, so
        // it only carries this fixed notice.
        if (!newProgress()) {
            progressLabel.setText("You will not see the progress bar update because your client is too old.");
        }
        return true;
        
    }

    /**
     * Prepares per-run state and must precede any hash-table or contents-file work, so
     * installExecute and uninstallExecute call it first; mrh depends on the partial sets and ipp
     * being set earlier in this method.
     */
    protected void initVars() {

        fsm = null;
        // When the client supports it, a FileSaveManager is created and handed to the installer;
        // an IllegalAccessException is only logged.
        if(installerAccess.isFeatureEnabled("IFileSaveManager")) {
            try {
                fsm = new FileSaveManager(installerAccess);
                saveFileHash = new java.util.Hashtable();
                installerAccess.setFileSaveManager((IFileSaveManager) fsm);
            } catch(IllegalAccessException iae) {
                DebugLog.println("CFPP> unable to set FileSaveManager, saveFiles properties will be ignored!");
            }
        }

        partialOffBMSet = new HashSet<String>();
        partialOnBMSet = new HashSet<String>();
        partialProductsSet = new HashSet<String>();

        ipp = installerAccess.getInstallerProductProps();

        // Without the cached-props feature the empty sets above stay in place; with it, ipp's sets
        // replace them and may be null, which is warned about below.
        if (installerAccess.isFeatureEnabled("installerProductPropsCached")) {
            partialOffBMSet = ipp.getPartialOffBMSet();
            partialOnBMSet = ipp.getPartialOnBMSet();
            partialProductsSet = ipp.getPartialProductsSet();
        }

        if (partialProductsSet == null) {
            ServerLog.warning("CFPP> partialProductsSet is NULL");
        }
        mrh = new MultiRootHelper(installerAccess, partialOffBMSet, partialOnBMSet, partialProductsSet);
        mru = new MultiRootUtils(installerAccess);
        encryption = installerAccess.getEncryptionLevel();

        try {
            installDir = installerAccess.getInstallDir();
            DebugLog.println("InstallDir is: " + installDir);
            dsc = installerAccess.getDSConnect();
            // Image-writer runs get no file helper rooted at installDir here.
            if (dsc != null && !installerAccess.isImageWriterInstall()) {
                dsc.setFileHelper(installerAccess.createFileHelper(new File(installDir)));
            }
        } catch (IllegalAccessException iae) {
            DebugLog.println("CopyFilesProgressPanel should be trusted, it is not!" + iae);
        }

        // The copy exit listener is registered only for installer runs whose client can cancel a
        // copy.
        if (installerAccess.isFeatureEnabled("cancelCopyClient")
                && installerAccess.isInstaller()) {
            installerAccess.addExitListener(new CopyExitListener());
        }

        // Registers this panel so installerExiting gets the cancel notifications that pause the
        // zip read loops.
        if( installerAccess.isFeatureEnabled( "cancelListeners" ) ) {
            DebugLog.println( "CFPP> register cancel listener" );
            installerAccess.addCancelListener( this );
        }

        // Reset on each call; installBuildModule and removeAddToChangedVector add to it, and
        // writeHistoryFile lists its entries.
        buildModulesChangedVector = new java.util.Vector();

        String [] localProducts = ipp.getLocalProducts();
        // The hashes are created only when absent, so a second call adds to the existing entries
        // instead of clearing them.
        if (localHash == null) {
            localHash = new java.util.Hashtable();
        }

        if (localInstallDirHash == null) {
            localInstallDirHash = new java.util.Hashtable();
        }

        // For a local product with node name X and installDir IS, localHash gets X mapped to the
        // canonical product and localInstallDirHash gets X mapped to IS; products without
        // installDir get only the first entry.
        if (localProducts != null) {
            for (int i = 0; i < localProducts.length; i++) {
                localHash.put(ipp.getNodeName(localProducts[i]), localProducts[i]);
                String localInstallDir = ipp.getProp(localProducts[i],"installDir" );
                if(localInstallDir != null) {
                    ServerLog.println("CFPP> store localInstall dir for " +
                            ipp.getNodeName(localProducts[i]) + ": " +
                                    localInstallDir);
                    localInstallDirHash.put(ipp.getNodeName(localProducts[i]),
                                            localInstallDir);
                }
            }
        }
    }

    @Override
    public boolean installExecute() {

        // The progress label starts cycling the top message before any long work, so the panel
        // shows activity while the hash tables are built.
        if (newProgress()) {
            pu = installerAccess.getProgressUpdater();
            pu.initUI(installerAccess, progressLabel);
            setTopMessage();
            pu.setProgressText(topMessage, null, 1);
            pu.startCycleText(true, topMessage);
        }
        DebugLog.println("CFPP> installExecute ()");

        // initVars must run before mru, mrh and dsc are used below.
        initVars();

        File contentsDir = null;
        File [] contents = null;
        encryption = installerAccess.getEncryptionLevel();

        // The contents directory is listed here, after module correction and after archiving,
        // purely to log how those steps change it.
        String contentsDirBase = mru.contentsDirBase();
        contentsDir = new File(contentsDirBase);
        contents = contentsDir.listFiles();
        if(contents != null) {
            for(int i = 0; i < contents.length; i++) {
                DebugLog.println("CFPP> contents file " + i + ": " +
                        contents[i].getAbsolutePath());
            }
        }

        // createInstallDir re-roots dsc's file helper at the filesystem root, replacing the
        // installDir-rooted helper from initVars, and creates the install dir; ipp is read again
        // afterwards.
        createInstallDir();
        ipp = installerAccess.getInstallerProductProps();
        // Multi-root numbers are merged before any table is built, so contents files and product
        // props agree on one number per install dir.
        mergeContentsFiles();
        debugPrintRemoteProducts();
        // Provisioning build modules are disabled and the optional repositories file is written
        // before the install table is computed.
        ProvisioningBMDisabler pbmd = new ProvisioningBMDisabler(this.installerAccess);
        pbmd.disableProvisioningBM();
        this.addOptionalRepos();

        // Keys are product node names and values scalars of build modules, as installBuildModules
        // reads them; an empty table means nothing to copy, so the method returns success without
        // touching any file.
        java.util.Hashtable installBMHash     = mrh.buildInstallBMHash();
        mrh.buildInstallDirHash(ipp.getRemoteProducts(), false);

        if(installBMHash.isEmpty())
        {
            DebugLog.println("CPP> HASH IS EMPTY NO INSTALLATION!");
            logEmptyLine();
            return true;
        }

        // The removal table grows in three passes: orphaned modules, then upgraded ones, then
        // those made obsolete by the install table; its keys are BM names and its values install
        // dirs, as removeBuildModules reads them.
        java.util.Hashtable removeBMHash   = mrh.buildOrphanedBMHash(null);
        removeBMHash   = mrh.buildUpgradedBMHash(removeBMHash);
        removeBMHash   = mrh.buildObsoletedBMHash(removeBMHash, installBMHash);
        java.util.Hashtable updateArchiveBMHash = null;
        java.util.Hashtable existingArchiveBMHash = null;
        java.util.Hashtable downloadArchiveBMHash = null;
        // Archive tables are not built for reverts, and each later archive step checks
        // isRevertInstall as well.
        if(!isRevertInstall()) {
            downloadArchiveBMHash = mrh.buildDownloadArchiveBMHash();
            updateArchiveBMHash = mrh.buildUpdateArchiveBMHash(installBMHash, downloadArchiveBMHash);
            existingArchiveBMHash = mrh.buildExistingArchiveBMHash(downloadArchiveBMHash, updateArchiveBMHash);
        }


        // bmTmp is shared by both size passes, so a BM in both tables is counted once; install BMs
        // of 1000 and 2000 compressed bytes plus a separate archive BM of 500 expanded bytes give
        // 3500.
        long totalBytesToInstall = 0;
        java.util.Hashtable bmTmp = new java.util.Hashtable();
        totalBytesToInstall = calcTotalBytesSize(installBMHash, totalBytesToInstall, bmTmp);
        if(!isRevertInstall()) {
            totalBytesToInstall = addDownloadArchiveBMhashSize(downloadArchiveBMHash, totalBytesToInstall, bmTmp);
        }

        // The byte range maps to 1..90 percent, or to 1..40 with a download directory, leaving
        // 40..90 for the per-product progress that installBuildModules sets.
        int maxProgress = 90;
        if(useDownloadDir()) {
            maxProgress = 40;
        }
        if (newProgress()) {
            pu.setValues(0, totalBytesToInstall, 1, maxProgress);
            pu.setDisplayFooterBytes(true);
        }

        if (consoleInstall) {
            String displayFileName = installDir;
            // Image writers with the imageWriterFix feature show the image file path on the
            // console instead of the install dir.
            if (installerAccess.isImageWriterInstall() && installerAccess.isFeatureEnabled("imageWriterFix")) {
                displayFileName = installerAccess.getInstallImageWriter().getImageFile().getAbsolutePath();
            }
            System.out.println();
            System.out.println();
            System.out.println(msg("CopyFilesProgressPanel.installingFilesConsole", DistManUtils.byteDisplayString(totalBytesToInstall), displayFileName));
            System.out.println();
        }

        // Misnamed multi-root contents files are renamed or removed before existing modules are
        // archived and new ones unpacked.
        correctBuildModuleProblems();

        contents = contentsDir.listFiles();
        if(contents != null) {
            for(int i = 0; i < contents.length; i++) {
                DebugLog.println("CFPP> contents file " + i + ": " +
                        contents[i].getAbsolutePath());
            }
        }
        // Modules that exist locally are archived before anything overwrites them.
        if(!isRevertInstall()) {
            mrh.archiveExistingBMs(existingArchiveBMHash);
        }

        contents = contentsDir.listFiles();
        if(contents != null) {
            for(int i = 0; i < contents.length; i++) {
                DebugLog.println("CFPP> contents file " + i + ": " +
                        contents[i].getAbsolutePath());
            }
        }

        DebugLog.println("CFPP> installBMHash");

        LocalTime downloadStarted = LocalTime.now();
        // Download step: zips go into the download dir first, then the top message switches to the
        // first processing text.
        if(useDownloadDir()) {
            DebugLog.println("CFPP> useDownloadDir: before installBuildModules setup");
            manageDownloadDir(false);
            downloadBuildModules(installBMHash);
            currentPhase = PROCESSING1_PHASE;
            setTopMessage();
        }

        // In GUI runs cancel is disabled for the whole copy when downloading first, reverting or
        // reading an image, and enabled again near the end.
        boolean disableCancel = false;
        if(!consoleInstall) {
            if(useDownloadDir() || isRevertInstall() || installerAccess.isImageReaderInstall()) {
                disableCancel = true;
            }
        }
        if(disableCancel) {
            setCancelEnabled(false);
        }

        // copying=true tells CopyExitListener that an exit needs cleanup; saveBuildModuleFiles
        // must move protected files aside before any module is archived, removed or unpacked.
        setGetCopying(true, true);
        saveBuildModuleFiles();
        if(!isRevertInstall() && FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving")) {
            archiveDownloadBuildModules(downloadArchiveBMHash);
        }
        // Old modules are removed only after the save step, so files renamed to __SAVE__ are not
        // among the deleted paths and come back in restoreBuildModuleFiles.
        if (!removeBMHash.isEmpty())
            removeBuildModules(removeBMHash);

        if (newProgress()) {
            pu.setDisplayFooterBytes(false);
            pu.setProgressText(null, "", -1);
        }

        // Server URL and user stay empty strings when no DSConnect is available.
        String destinationServer = "";
        String user = "";
        try {
            if(installerAccess.getDSConnect() != null) {
                destinationServer = installerAccess.getDSConnect().getURLBase();
                user = installerAccess.getDSConnect().getUsername();
            }
        } catch (IllegalAccessException e1) {
            DebugLog.printStackTrace(13, e1, "CFPP> Could not get DSConnect and set properties to the downloadStatistics");
        }

        // The end time is taken before installBuildModules runs, so with a download dir the
        // statistic covers the download step.
        DownloadStatistic downloadStatistic = new DownloadStatistic();
        downloadStatistic.setUser(user);
        downloadStatistic.setDestinationServer(destinationServer);
        downloadStatistic.setDownloadSize(totalBytesToInstall);
        downloadStatistic.setDownloadStarted(downloadStarted);
        downloadStatistic.setDownloadEnded(LocalTime.now());
        downloadStatistic.setDownloadTime();
        downloadStatistic.setTransferRate();
        DebugLog.debug(15, downloadStatistic.toString());
        installerAccess.setDownloadStatistic(downloadStatistic);
        installBuildModules(installBMHash);
        // After unpacking the message switches to the second processing phase; dummy installs fill
        // 40..90 here because installBuildModules returned early for them.
        if(useDownloadDir()) {
            currentPhase = PROCESSING2_PHASE;
            setTopMessage();
            if(isDummyInstall()) {
                simulateProgress(40, 90);
            }
        }
        dsc.closeOpenConnects();
        if(useDownloadDir()) {
            DebugLog.println("CFPP> DL: after installBuildModules cleanup");
            // The download directory and its files are deleted once every module is unpacked.
            manageDownloadDir(true);
        }

        if (installerAccess.isFeatureEnabled("downloadStats")) {
            ServerLog.println("CFPP> set downloadStats stopMillis");
            DownloadStats ds = installerAccess.getDownloadStats();
            ds.setStopMillis(new java.util.Date().getTime());
        }

        if(isRevertInstall()) {
            handleRevertInstall();
        }
        if(isDummyInstall()) {
            simulateProgress(90,95);
        }

        if (newProgress()) {
            pu.setProgressText(null, null, 95);
        }

        // Saved files are moved back before copying is cleared; until then CopyExitListener would
        // restore them itself on exit.
        restoreBuildModuleFiles();
        setGetCopying(true, false);

        // Modules replaced by this install are archived after the copy.
        if(!isRevertInstall()) {
            mrh.archiveExistingBMs(updateArchiveBMHash);
        }

        // Image writers finish by writing the table of contents and closing the image; other runs
        // append to the history file, and an IOException there is only logged.
        if (installerAccess.isImageWriterInstall()) {
            TOCWriter tocw = new TOCWriter(this.installerAccess);
            tocw.writeTOC();
            try {
                installerAccess.getInstallImageWriter().closeImage();
            } catch (IOException io) {
                DebugLog.println("IOException in CopyFileProgressPanel when attemption to close install image: " + io);
            }
        } else {
            try {
                writeHistoryFile();
            } catch (IOException io) {
                DebugLog.println("CFPP> IO Exception writing out history file: " + io);
            }
        }
        if(disableCancel) {
            setCancelEnabled(true);
        }
        if(isDummyInstall()) {
            simulateProgress(95,100);
        }

        if (newProgress()) {
            pu.setProgressText(null, null, 100);
        }
        logEmptyLine();
        return true;
    }

    protected void addOptionalRepos() {
        // Each comma-separated entry of OPTIONAL_REPOS is written on its own line of
        // install/optionalRepos.properties, replacing any earlier file; OPTIONAL_REPOS=a,b gives
        // the lines a and b.
        String envRepos = System.getenv("OPTIONAL_REPOS");
        if (envRepos != null) {
            DebugLog.debug(15, "OPTIONAL_REPOS=".concat(envRepos));
            String[] split = envRepos.split(",");
            FileOutputStream out = null;
            try{
                out = new FileOutputStream(this.installerAccess.getInstallDir() + "/install/optionalRepos.properties");
                for(int i=0; i<split.length;i++)
                    out.write((split[i].concat("\n")).getBytes());
            } catch(IOException e)
            {
                // A write failure becomes a registered installer error, and a failure while
                // closing the stream is ignored.
                this.installerAccess.registerError(new InstallerError("Installer",0,"Exception while writing to file " + installerAccess.getInstallDir() + "/install/optionalRepos.properties. Message: " + e.getMessage()));
            }
            finally{
                try{
                    if(out != null){
                        out.close();
                    }
                } catch(IOException e){

                }
            }
        }

    }

    /**
     * Deletes the revert and archive trees under install; only .prop files are deleted one by one,
     * and File.delete removes a directory only when empty, so a directory that still holds other
     * files stays and the failure is logged.
     */
    private void handleRevertInstall() {
        File revertDir;
        File []revertFiles;
        revertDir = new File(installerAccess.getInstallDir() +
                File.separator +
                "install" + File.separator +
                "revert" + File.separator +
                "products");
        revertFiles = revertDir.listFiles();
        if(revertFiles != null)
        {
            for (int i = 0; i < revertFiles.length; i++) {
                if (revertFiles[i].getName().endsWith(".prop"))
                {
                    deleteFileSafely(revertFiles[i]);
                }
            }
        }
        deleteFileSafely(revertDir);

        // The parent of install/revert/products is install/revert.
        deleteFileSafely(revertDir.getParentFile());

        revertDir = new File(installerAccess.getInstallDir() +
                File.separator +
                "install" + File.separator +
                "archive" + File.separator +
                "bms");
        deleteFileSafely(revertDir);
        revertDir = new File(installerAccess.getInstallDir() +
                File.separator +
                "install" + File.separator +
                "archive" + File.separator +
                "products");
        deleteFileSafely(revertDir);
        revertDir = new File(installerAccess.getInstallDir() +
                File.separator +
                "install" + File.separator +
                "archive");
        deleteFileSafely(revertDir);
    }

    /**
     * Adds the expanded size of each archive BM not yet in bmTmp and records it there; products
     * whose scalar is null are skipped.
     */
    private long addDownloadArchiveBMhashSize(java.util.Hashtable downloadArchiveBMHash, long totalBytesToInstall, java.util.Hashtable bmTmp) {
        java.util.Enumeration e;

        e = downloadArchiveBMHash.elements();
        while (e.hasMoreElements()) {
            String names = (String)e.nextElement();
            String[] installBMS = DistManUtils.scalarToArray(names);
            if (installBMS == null)
                continue;

            for (int i = 0; i < installBMS.length; i++) {
                if (bmTmp.get(installBMS[i]) != null)
                    continue;

                bmTmp.put(installBMS[i], installBMS[i]);

                totalBytesToInstall += ipp.buildModuleExpandedSize(installBMS[i]);
                ServerLog.println("CFPP> add ", Long.toString(ipp.buildModuleExpandedSize(installBMS[i])), " bytes for archive BM ", installBMS[i]);

            }

        }
        return totalBytesToInstall;

    }

    /**
     * Sums the sizes of all distinct install BMs, marking each in bmTmp so
     * addDownloadArchiveBMhashSize does not count it again.
     */
    private long calcTotalBytesSize(java.util.Hashtable installBMHash, long totalBytesToInstall, java.util.Hashtable bmTmp) {
        java.util.Enumeration e;
        String compressedSizeString;

        e = installBMHash.elements();
        while (e.hasMoreElements()) {
            String names = (String)e.nextElement();
            String[] installBMS = DistManUtils.scalarToArray(names);
            if (installBMS == null)
                continue;

            for (int i = 0; i < installBMS.length; i++) {
                if (bmTmp.get(installBMS[i]) != null)
                    continue;

                bmTmp.put(installBMS[i], installBMS[i]);

                // A missing or non-numeric compressed_size makes Long.valueOf throw
                // NumberFormatException and leaves 0, which falls back to the expanded size;
                // compressed_size abc with an expanded size of 5000 adds 5000.
                compressedSizeString = ipp.getProp(installBMS[i],"compressed_size");
                long compressedSize = 0L;
                ServerLog.println("CFPP> compressed size string for ", installBMS[i], " is ", compressedSizeString);
                try {
                    compressedSize = Long.valueOf(compressedSizeString).longValue();
                } catch(NumberFormatException nfe) {
                    ServerLog.warnln("CFPP> WARNING: compressed_size property on ",
                            installBMS[i], " is set to the invalid value ",
                            compressedSizeString, ", ignoring");
                }

                if (compressedSize == 0) {
                    ServerLog.println("CFPP> compressed_size is 0, use expanded_size instead");
                    compressedSize = (int)ipp.buildModuleExpandedSize(installBMS[i]);
                }
                totalBytesToInstall += compressedSize;

            }

        }
        return totalBytesToInstall;


    }

    /**
     * Logs each remote product as ENABLED or DISABLED, counting partial products as enabled,
     * followed by its supported BMs one per line.
     */
    private void debugPrintRemoteProducts() {
        String [] remoteProducts;
        String [] bms;
        remoteProducts = ipp.getRemoteProducts();
        if (remoteProducts != null) {
            for (int i = 0; i < remoteProducts.length; i++) {
                bms = ipp.supportedBuildModules(remoteProducts[i], this.installerAccess.getEncryptionLevel());
                DebugLog.print("CFPP> product " + i + " ( ");
                if (isProductEnabled(remoteProducts[i]) == true) {
                    DebugLog.print("ENABLED ) BMS: ");
                } else {
                    DebugLog.print("DISABLED) BMS: ");
                }
                if (bms == null) {
                    DebugLog.println("NONE");
                } else {
                    for (int j = 0; j < bms.length; j++) {
                        if (j != 0) {
                            DebugLog.println(" " + bms[j]);
                        } else {
                            DebugLog.println(bms[j]);
                        }
                    }
                }
            }
        }
    }

    private void createInstallDir() {
        try {
            installDir = installerAccess.getInstallDir();
            dsc = installerAccess.getDSConnect();
            // The file helper is rooted at C:\ on platforms other than UNIX and AS400, and at / on
            // those two.
            if (!DistManUtils.isUNIX() && !DistManUtils.isAS400()) {
                dsc.setFileHelper(installerAccess.createFileHelper(new File("C:\\")));
            } else {
                dsc.setFileHelper(installerAccess.createFileHelper(new File("/")));
            }
        } catch (IllegalAccessException iae) {
            DebugLog.println("CopyFilesProgressPanel should be trusted, it is not!" + iae);
        }

        // No install directory is created for image-writer runs.
        if(!installerAccess.isImageWriterInstall()) {
            File f = new File(installDir + File.separator);
            makeDirsSafely(f);
        }
    }

    /**
     * For each BM name and each of its install dirs, the local product owning that BM in that dir
     * supplies the multi-root number; dirs with no owner are skipped after the warning in
     * findProductMatchesIDir.
     */
    protected void removeBuildModules(Hashtable bmHash) {
        Enumeration e = bmHash.keys();
        while (e.hasMoreElements()) {
            String buildModuleName = (String)e.nextElement();
            String[] installDirs = DistManUtils.scalarToArray((String)bmHash.get(buildModuleName));
            for (int i = 0; i < installDirs.length; i++) {
                String productMatch = findProductMatchesIDir(installDirs[i], buildModuleName);
                if (productMatch != null) {
                    String bmNo = ipp.getProp(productMatch, "installDirMultiRootNo");
                    removeBuildModule(buildModuleName, bmNo, installDirs[i]);
                }
            }
        }
    }

    private void updateRemoveBMProgress(int phase, int count, int max) {
    }

    /**
     * Returns the first local product whose install dir equals iDir, two nulls counting as equal,
     * and whose supported BMs include buildModuleName by node name; iDir IS and BM_A match product
     * P only if P installs into IS and lists a module named BM_A.
     */
    protected String findProductMatchesIDir(String iDir, String buildModuleName)
    {
        DebugLog.println("CFPP> Look for a product that has iDir >" + iDir + "< and build module " + buildModuleName);
        String [] localProducts = ipp.getLocalProducts();
        if (localProducts == null)
            return null;

        for (int i = 0; i < localProducts.length; i++) {
            String localIDir = ipp.productInstallDir(localProducts[i], true, false);
            if (localIDir == null && iDir != null)
                continue;

            if (localIDir != null && iDir == null)
                continue;

            if (localIDir != null && iDir != null && localIDir.equals(iDir) == false)
                continue;

            String [] buildModules = ipp.supportedBuildModules(localProducts[i], encryption);
            if (buildModules == null)
                continue;

            boolean bmMatch = false;
            for (int j = 0; j < buildModules.length; j++) {
                String buildModuleNameCompare = ipp.getNodeName(buildModules[j]);
                if (buildModuleName.equals(buildModuleNameCompare))
                {
                    DebugLog.println("CFPP> Found " + buildModuleName + " in " + localProducts[i]);
                    bmMatch = true;
                }
            }
            if(bmMatch)
            {
                return localProducts[i];
            }
            else
            {
                DebugLog.println("CFPP> Did not find " + buildModuleName + " in " + localProducts[i] + " keep looking?");
                continue;
            }
        }
        DebugLog.println("CFPP> WARNING: Did not find " + buildModuleName + " match for iDir " + iDir);
        return null;
    }

    /**
     * Removes the module's files and also its contents file.
     */
    protected void removeBuildModule(String buildModuleName, String multiRootNo, String multiRootDir) {
        removeBuildModule(buildModuleName, multiRootNo, multiRootDir, true);
    }
    
    /**
     * Reads the file list from the contents file for this BM and multi-root number, deletes each
     * listed path under multiRootDir, then deletes directories that became empty, deepest first.
     */
    protected void removeBuildModule(String buildModuleName, String multiRootNo, String multiRootDir, boolean removeContentsFile) {

        File contentsFile;
        String [][] bmFiles;
        Stack <File>directoriesStack = new Stack<File>();

        DebugLog.println("CFPP> in removeBuildModules");
        if (buildModuleName == null) {
            return;
        }

        DebugLog.println("CFPP> remove: " + buildModuleName + " in " + multiRootDir + " NO: " + multiRootNo);

        contentsFile = mru.contentsFile(buildModuleName, multiRootNo);
        DebugLog.println("CFPP> look for:" + contentsFile); 
        // Without a contents file nothing is known about the module's files, so nothing is
        // removed.
        if (contentsFile.exists() == false) {
            DebugLog.println("CFPP> Can't find " + contentsFile + " so don't bother removing this buildmodule");
            return;
        }

        bmFiles = mru.extractBMFiles(contentsFile);
        
        // The BM is recorded as changed for the history file before anything is deleted.
        removeAddToChangedVector(contentsFile);

        // With no file list only the contents file is deleted, whatever removeContentsFile says.
        if (bmFiles[1] == null) {
            deleteFileSafely(contentsFile);
            return;
        }

        for(int j = 0; j < bmFiles[1].length; j++) {
            // Entries ending in / are directories and are queued without the slash; every entry's
            // parent is queued too, so each touched directory becomes a removal candidate.
            if(bmFiles[1][j].endsWith("/")) {
                String bMFileDir = bmFiles[1][j].substring(0, bmFiles[1][j].length() - 1);
                DebugLog.println("Add " + bMFileDir + " to list of dirs to remove");
                directoriesStack.push(new File(multiRootDir + File.separator + bMFileDir));
                
            }
            File bMFile = new File(multiRootDir + File.separator + bmFiles[1][j]);
            DebugLog.println("CFPP> remove file:>>" + bMFile + "<<");
            directoriesStack.push(bMFile.getParentFile());
            
            if(!bMFile.delete()) {
                DebugLog.println("CFPP> could not remove" + bMFile.getAbsolutePath());
            }
            if(bMFile.exists()) {
                DebugLog.println("CFPP> >>" + bMFile + "<< still exists!");
            }
        }
        
        if(!directoriesStack.empty()) {
            // Arrays.asList is backed by the array, so reversing the list reverses
            // directoriesToRemove itself; after the ascending sort this orders a/b/c before a/b
            // before a, so children go first, and duplicates fail the exists check.
            File[] directoriesToRemove = new File[directoriesStack.size()];
            for(int k = 0; !directoriesStack.empty(); k++) {
                directoriesToRemove[k] = directoriesStack.pop();
            }
            Arrays.sort(directoriesToRemove);
            List<File> dirList = Arrays.asList(directoriesToRemove);
            Collections.reverse(dirList);
            for (int l = 0; l < directoriesToRemove.length; l++) {
                File rmDir = directoriesToRemove[l];
                // The install root is skipped when its absolute path equals getInstallDir() as a
                // string.
                if(rmDir.getAbsolutePath().equals(installerAccess.getInstallDir())) continue;
                if(rmDir.exists()){
                    DMLog.debug(this, new String[] {"rmDir: ",  rmDir.getAbsolutePath() });
                    rmDir.delete();
                    File parentDir = rmDir;
                    // remove parent directories that became empty, up to the install dir
                    while( !(parentDir.getAbsolutePath().equals(installerAccess.getInstallDir())) ){
                      parentDir = parentDir.getParentFile();  
                        // After IS/a/b/c is deleted, IS/a/b goes too if it is now empty; the walk
                        // stops at the first non-empty or unlistable parent, or at the install
                        // dir.
                        if(parentDir != null && parentDir.listFiles() != null && (parentDir.listFiles().length ==0)){
                            parentDir.delete();
                        }
                        else {
                            break;
                        }
                    }
                    // A directory that still exists while empty could not be deleted for another
                    // reason, so only that case gets a warning.
                    if (rmDir.exists()) {
                        File [] contents = rmDir.listFiles();
                        if (contents == null || contents.length == 0) {
                            DebugLog.println("WARNING: Couldn't delete: " + rmDir);
                        }
                    }
                }
            }
        }

        if (removeContentsFile) {
            deleteFileSafely(contentsFile);
        }

    }

    /**
     * Unpacks every BM listed per product in bmHash and then writes each product's prop file; it
     * relies on installExecute having saved protected files first and, for download-dir runs, on
     * the zips already being downloaded.
     */
    protected void installBuildModules(Hashtable bmHash) {
        // Dummy installs copy nothing: with a download dir the caller simulates progress,
        // otherwise 0..90 is simulated here.
        if(isDummyInstall()) {
            if(useDownloadDir()) {
                return;
            }
            simulateProgress(0, 90);
            return;
        }

        DebugLog.println("CFPP> installBuildModules");
        mrh.dumpHash(bmHash, "installBMHash");

        String [] remoteProducts = ipp.getRemoteProducts();
        String remoteProductName;
        String remoteProduct;
        String [] remoteModules;
        String [] iDirs = null;
        String [] buildNos = null;
        Hashtable doneHash = new Hashtable();

        Hashtable remoteHash = new Hashtable();
        // Enabled or partial remote products get installDir copied to localInstallDir and are
        // indexed by node name; bmHash products missing from this index are skipped below.
        for (int i = 0; i < remoteProducts.length; i++) {
            if(isProductEnabled(remoteProducts[i])==true) {
                DebugLog.println("CFPP> Set localInstallDir prop on " + remoteProducts[i]);
                String dirProp = ipp.getProp(remoteProducts[i],"installDir");
                if(dirProp != null) {
                    ipp.setProp(remoteProducts[i], "localInstallDir",
                            dirProp);
                    DebugLog.println("CFPP> Set localInstallDir prop on " + remoteProducts[i] + " to " + dirProp);
                }
                remoteHash.put(ipp.getNodeName(remoteProducts[i]), remoteProducts[i]);
            }
        }

        // Checksums are normalized before unpacking on clients with a checksum tracker; image
        // writers skip this.
        if (!installerAccess.isImageWriterInstall()) {
            if (installerAccess.isFeatureEnabled("checksumTracker")) {
                ServerLog.println("CFPP> normalizeChecksums");
                installerAccess.getChecksumTracker().normalizeChecksums();
            } else {
                ServerLog.println("CFPP> no checksumTracker, do not normalize");
            }
        }

        // Both tables are keyed by server BM path: one gives the install dirs and the other the
        // multi-root build numbers, paired by index in installBuildModule.
        Hashtable serverBMHash     = mrh.buildServerBMToInstallDirHash(remoteProducts, false);
        Hashtable serverBMIDirHash = mrh.buildServerBMToBuildNoHash(remoteProducts);

        if (newProgress()) {
            // Per-product progress covers 40..90 percent, one step per product in bmHash.
            pu.setValues(0, bmHash.size(), 40, 90);
        }

        Vector writePropVector = new Vector();

        for (Enumeration e = bmHash.keys(); e.hasMoreElements(); ) {

            // The count shown is the value before this product's step is added.
            if (newProgress()) {
                String countText = Long.toString(pu.getVal());
                String maxText = Integer.toString(bmHash.size());
                pu.setProgressText(DistManUtils.msg(this.installerAccess.getResourceBundle(), "CopyFilesProgressPanel.informativeProcessing2Text", countText, maxText), null, -1);
                pu.addVal(1);
            }

            remoteProductName = (String)e.nextElement();
            ServerLog.println("CFPP> remoteProductName is ", remoteProductName);
            remoteProduct = (String)remoteHash.get(remoteProductName);
            DebugLog.println("CFPP> remoteProduct is " + remoteProduct);
            if (remoteProduct == null)
                continue;

            // The product's filesNotModified pattern is published as an install variable before
            // its modules are unpacked.
            if (installerAccess.isFeatureEnabled("textFilesNotModified")) {
                try {
                    installerAccess.setInstallVar("com/wm/distman/custominstall/currentCopiedProduct.filesNotModified",
                        ipp.getTextFilesNotModifiedPattern(remoteProduct));
                } catch(IllegalAccessException iae) {
                    DebugLog.debug(12, "CFPP> error - Could not store the variable 'filesNotModified' in the global memory!");
                }
            }

            String iDir = ipp.productInstallDir(remoteProduct, false, false);
            DebugLog.println("CFPP> Installing product " + remoteProduct + " in " + iDir);
            remoteModules = DistManUtils.scalarToArray((String)bmHash.get(remoteProductName));
            String bmName;
            String serverBMName;
            
            for (int i = 0; i < remoteModules.length; i++) {
                bmName = ipp.getNodeName(remoteModules[i]);
                serverBMName = mrh.extractServerBMPath(remoteModules[i]);

                if(doneHash.get(bmName + "," + iDir) == null) {
                    iDirs = DistManUtils.scalarToArray((String)serverBMHash.get(serverBMName));
                    buildNos = DistManUtils.scalarToArray((String)serverBMIDirHash.get(serverBMName));
                    if (buildNos != null) {
                        for(int j = 0; j < buildNos.length; j++) {
                            DebugLog.println("CFPP> Install buildNo: " + buildNos[j]);
                            // Build number 0 keeps the plain BM name and others append #number:
                            // BM_A with numbers 0 and 3 gives the prop names BM_A and BM_A#3, one
                            // per install dir.
                            if(buildNos[j].equals("0")) {
                                buildNos[j] = bmName;
                            } else {
                                buildNos[j] = bmName + "#" + buildNos[j];
                            }
                            DebugLog.println("CFPP> Full name is:" + buildNos[j]);
                        }
                        // Reverts unpack each root separately from its revert zip and delete that
                        // zip afterwards, then try to delete the emptied revert bms directory.
                        if (isRevertInstall()) {
                            String revertDir;
                            revertDir =installerAccess.getInstallDir() +
                                    File.separator + "install" + File.separator
                                    + "revert";
                            DebugLog.println("CFPP> revert install: install " +
                                            "buildmodule " + remoteModules[i]);
                            for(int j = 0; j < buildNos.length; j++) {
                                DebugLog.println("CFPP> revert install: install " +
                                                "buildmodule " + remoteModules[i]);
                                
                                installBuildModule(remoteModules[i], new String[]{buildNos[j]}, new String[]{iDirs[j]});

                                // Remove just the build module zip files and leave everything else.
                                String revertBM = revertDir + File.separator + "bms" +
                                        File.separator + ipp.getNodeName(buildNos[j])+".zip";
                                DebugLog.println("CFPP> Removing revert bm " + revertBM);
                                File revertBMFile = new File(revertBM);
                                if(!revertBMFile.exists()) {
                                    DebugLog.println("CFPP> revert bm exists");
                                }
                                deleteFileSafely(new File(revertBM));
                            }
                            deleteFileSafely(new File(revertDir + File.separator + "bms"));

                        }
                        else if(!isBuildModuleInstalled(remoteModules[i])) {
                            installBuildModule(remoteModules[i], buildNos, iDirs);
                        }
                    }
                }
            }

            // After its modules, each product gets sagPartialConfig when it has a PostFileCopy
            // panel, an installDate set once, and a written prop file; reverts and image writers
            // skip this.
            if ((!installerAccess.isImageWriterInstall()) && (!isRevertInstall())) {
                if (isPartialConfigProduct(remoteProduct)) {
                    ipp.setProp(remoteProduct, "sagPartialConfig", "true");
                }
                if (ipp.getProp(remoteProduct, "installDate") == null) {
                    ipp.setProp(remoteProduct, "installDate", String.valueOf(System.currentTimeMillis()));
                }

                try {
                    ServerSideUtils.writeProductPropFile(installerAccess, null, remoteProduct);
                } catch(IOException ioe) {
                    ServerLog.println("IPP> IOException occurred while writing out prop file. Message is: ", ioe.getMessage());
                }
            }
        }
        processUninstallScript(installDir);

        // Cancel is enabled again in GUI runs once all modules are unpacked.
        if (!consoleInstall) {
            setCancelEnabled(true);
        }

        remoteProduct = null;
        // For each queued product the prop file gets the suffix .newprop under
        // writeProductPropFile2, except CustomInstall which keeps .prop; without that feature the
        // default suffix is used, and the log header is printed before the first entry only.
        for (java.util.Enumeration writePropEnum = writePropVector.elements();
                        writePropEnum.hasMoreElements(); ) {
            if (remoteProduct == null) {
                ServerLog.println("CFPP> write out prop files");
                if (installerAccess.isFeatureEnabled("writeProductPropFile2")) {
                    ServerLog.println("CFPP> write out .newprop files");
                }
            }
            remoteProduct = (String)writePropEnum.nextElement();
            if (installerAccess.isFeatureEnabled("writeProductPropFile2")) {
                String suffix = ".newprop";
                if ("CustomInstall".equals(ipp.getNodeName(remoteProduct))) {
                    suffix = ".prop";
                }
                try {
                    ServerSideUtils.writeProductPropFile(installerAccess, new File(installDir), remoteProduct, suffix);
                } catch(IOException ioe) {
                    DebugLog.println("IPP> IOException occurred. Message is: " + ioe.getMessage());
                }
                continue;
            }

            try {
                ServerSideUtils.writeProductPropFile(installerAccess, new File(installDir), remoteProduct);
            } catch(IOException ioe) {
                ServerLog.println("IPP> IOException occurred. Message is: ", ioe.getMessage());
            }
        }

    }

    /**
     * Downloads the zip of each enabled product's archive BMs into install/archive/bms and writes
     * the product's prop file into install/archive/products.
     */
    protected void archiveDownloadBuildModules(java.util.Hashtable downloadArchiveBMHash) {
        String[] bms;
        String[] remoteProducts;
        Hashtable doneHash = new Hashtable();

        remoteProducts = ipp.getRemoteProducts();
        if (remoteProducts == null) return ;

        Hashtable remoteHash = new Hashtable();
        for (int i = 0; i < remoteProducts.length; i++) {
            if(ipp.productIsEnabled(remoteProducts[i])) {
                remoteHash.put(ipp.getNodeName(remoteProducts[i]), remoteProducts[i]);
            }
        }

        for (java.util.Enumeration e = downloadArchiveBMHash.keys(); e.hasMoreElements(); ) {
            String productName = (String)e.nextElement();

            String product = (String)remoteHash.get(productName);
            if (product == null)
                continue;

            if ((bms = DistManUtils.scalarToArray((String)downloadArchiveBMHash.get(productName))) == null)
                continue;

            String no = ipp.getMultiRootNo(product);

            for (int i = 0; i < bms.length; i++) {
                boolean giveUp = false;
                int tryCount = 0;
                // loops until the archive was written once (doneHash) or too many attempts failed
                while(!giveUp) {
                    try {
                        FileOutputStream fos;
                        String zipOut;

                        zipOut = installerAccess.getInstallDir() +
                                 File.separator + "install" + File.separator +
                                 "archive" + File.separator + "bms";
                        makeDirsSafely(new File(zipOut));

                        zipOut = zipOut + File.separator + ipp.getNodeName(bms[i]);

                        // A multi-root number of null or 0 adds no suffix; number 3 turns BM_A
                        // into BM_A#3.zip.
                        if (no != null && !no.equals("0")) {
                            zipOut += "#" + no;
                        }

                        zipOut = zipOut  + ".zip";
                        // A target already written ends the retry loop; this is also how the loop
                        // stops after a successful write.
                        if(doneHash.get(zipOut) != null) {
                            giveUp = true;
                            break;
                        }

                        File zipOutFile = new File(zipOut);
                        // An earlier archive with the same name is replaced.
                        if (zipOutFile.exists()) {
                            deleteFileSafely(zipOutFile);
                        }

                        fos = new FileOutputStream(zipOutFile);

                        String bmSize = ipp.getProp(bms[i], "compressed_size");
                        StringBuffer dBuf = new StringBuffer();
                        dBuf.append("CFPP> openFilestream for ");
                        dBuf.append(bms[i]);
                        dBuf.append(" with size ");
                        dBuf.append(bmSize);
                        ServerLog.println(dBuf.toString());
                        // Open filestream on downloadable zip (including the suffix ".zip")
                        dsc.openFileStream(bms[i] + ".zip", false);
                        if (installerAccess.isFeatureEnabled("setCurrentItemSize")) {
                            dsc.setCurrentItemSize(bmSize);
                        }

                        int bufWrite = 0;
                        int blockSize = 16384;
                        byte [] buffer = new byte[16384];
                        try {
                            // Copies 16 KB blocks until readFileStream returns -1; the output
                            // stream is closed even when a read fails.
                            while ((bufWrite = dsc.readFileStream(buffer, 0, blockSize)) > -1)
                                fos.write(buffer, 0, bufWrite);
                        } finally {
                            fos.close();
                        }
                        doneHash.put(zipOut, zipOut);

                    } catch(IOException ioe) {
                        // Failures retry the same BM: tryCount climbs from 0 to 6 and the failure
                        // seen at 6 gives up, so each BM gets at most seven attempts.
                        DebugLog.println("CFPP> IOEXCEPTION: " + ioe);
                        if(tryCount > 5) {
                            giveUp = true;
                        } else {
                            tryCount++;
                        }
                    }
                }
            }

            try {
                if ((!installerAccess.isImageWriterInstall()) && (!isRevertInstall())) {
                    String propOut;
                    FileOutputStream fos;
                    propOut = installerAccess.getInstallDir() + File.separator +
                              "install" + File.separator +
                              "archive" + File.separator + "products";
                    makeDirsSafely(new File(propOut));
                    propOut = propOut + File.separator + ipp.getNodeName(product) +
                              ".prop";
                    fos = new FileOutputStream(propOut);
                    ipp.writeProductPropFile(fos, product);
                }
            } catch(IOException ioe) {
                DebugLog.println("CFPP> IOEXCEPTION2: " + ioe);
            }
        }
    }

    /**
     * Unpacks one BM into each of its install dirs and writes one contents file per prop name
     * listing the files written. The first do/while repeats the unpack while the user chooses
     * retry; the second repeats finishing the streams and writing the contents files.
     */
    protected void installBuildModule(String buildModule, String[] bmPropNames, String[] bmInstallDirs) {

        File[] bmFile;
        Vector filesVector = new Vector();
        Vector justInCaseVector = new Vector();

        boolean retryBm;
        boolean diskFull;
        DSConnectStreamInfo dscsi;
        File tmpFile;
        Set<String> parentDirSet;
        String parentName;
        String parentNameSlash;
        
        boolean filesOk;
        Exception finalCopyLastError;
        boolean status;
        
        String [] fileEntries;
        File finalCopyLastErrorFile;

        debugDate("CFPP> IBM 0 time: ");

        // every check is logged before giving up
        boolean paramsOk = true;
        if (!ipp.isBuildModuleEnabled(buildModule)) {
            ServerLog.println("CFPP> skip buildmodule ", buildModule, " (disabled)");
            paramsOk = false;
        }
        // A BM in the partial-off set is installed only when the partial-on set also holds it.
        if (partialOffBMSet.contains(buildModule) && !partialOnBMSet.contains(buildModule)) {
            ServerLog.println("CFPP> partial BM ", buildModule, " is not to be installed");
            paramsOk = false;
        }
        if (buildModule == null) {
            DebugLog.println("CFPP> ERROR: bm is null");
            paramsOk = false;
        }
        if (bmPropNames == null) {
            DebugLog.println("CFPP> ERROR: bmprop is null");
            paramsOk = false;
        }
        if (bmInstallDirs == null) {
            DebugLog.println("CFPP> ERROR: bmInstallDirs is null");
            paramsOk = false;
        }
        if (!paramsOk) {
            return;
        }

        for (int i = 0; i < bmPropNames.length; i++) {
            DebugLog.println("CFPP> bmPropNames: " + i + ":" + bmPropNames[i]);
        }

        for (int i = 0; i < bmInstallDirs.length; i++) {
            DebugLog.println("CFPP> bmInstallDirs: " + i + ":" + bmInstallDirs[i]);
        }

        // Each BM is listed once in the changed vector.
        if (buildModulesChangedVector.contains(buildModule) == false) {
            buildModulesChangedVector.add(buildModule);
        }

        // Init store dir
        dsc.setDownloadTargetFile(null);

        // A downloaded zip becomes the source only when calcDownloadFile confirms its size and
        // MD5; otherwise the target stays null.
        try {
            if(useDownloadDir()) {
                File dlFile = calcDownloadFile(buildModule, true);
                dsc.setDownloadTargetFile(dlFile);
            }
        } catch(IOException ioe) {
            DebugLog.println("CFPP> IO error trying to verify downloaded file: " + ioe);
        }

        bmFile = new File[bmPropNames.length];
        retryBm = false;
        
        int bytesRead;
        File lastErrorFile;
        ZipEntry ze2;
        do {
            // Each attempt starts with empty file lists and a new parent set, so a retry carries
            // no entries from the failed attempt.
            retryBm = false;
            bytesRead = 0;

            filesVector.clear();
            justInCaseVector.clear();
            
            parentDirSet = new HashSet<String>();
            diskFull = false;

            // Install dirs are created up front except for image writers.
            for (int i = 0; i < bmInstallDirs.length; i++) {
                bmFile[i] = new File(DistManUtils.absolutePath(bmInstallDirs[i], null));
                if((!installerAccess.isImageWriterInstall()) && (!bmFile[i].exists())) {
                    makeDirsSafely(bmFile[i]);
                }
            }

            debugDate("CFPP> IBM 1 time: ");
            String tmpErrorString = null;
            try {
                // Name used in error messages: reverts use the node name of the first prop name,
                // other runs the BM name plus .zip.
                if(isRevertInstall()) {
                    tmpErrorString = ipp.getNodeName(bmPropNames[0]) + ".zip";
                } else {
                    tmpErrorString = buildModule + ".zip";
                }
                
                // Open filestream on downloadable zip
                if(installerAccess.isImageWriterInstall()) {
                    // Both branches open the same streams.
                    dsc.openZipStreams(bmInstallDirs, tmpErrorString);
                } else {
                    dsc.openZipStreams(bmInstallDirs, tmpErrorString);
                }

            } catch (Exception e2) {
              // An open failure asks the user; continue jumps to the loop condition, so retry
              // reopens the streams, while cancel ends in Cleanup.exit(1) inside bmFailedAskUser.
              DebugLog.println("CFPP> Exception in CopyFilesProgressPanel: " + e2);
              retryBm = bmFailedAskUser(e2, null, 0, tmpErrorString);
              dsc.closeOpenConnects();
              continue;
            }

try {
            debugDate("CFPP> IBM 2 time: ");

            // Each non-negative result is one processed entry whose name and permissions are then
            // read from the stream info.
            while ((bytesRead = dsc.readZipStream()) >= 0) {
                // While the cancel dialog is open the copy pauses in 100 ms sleeps.
                while(userPressedCancel) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException ie) {
                        // nothing to do
                    }
                }
                
                // Image writers keep no file list.
                if (!installerAccess.isImageWriterInstall()) {

                    dscsi = dsc.getDSConnectStreamInfo();
                    if (dscsi != null && dscsi.zipEntry != null) {
                        // The ___symlinks entry is not a file, so the links from the zip manager's
                        // symlink hash are listed instead; for a relative first install dir such
                        // as IS, IS plus one separator is cut off, so IS/bin/x becomes bin/x.
                        if(dscsi.zipEntry.getName().equals("___symlinks")) {
                            ZipManager zipManager = dsc.getZipManager();
                            if(zipManager != null) {
                                Map<String, String> symLinkHash = zipManager.getSymLinkHash();
                                Iterator<String> iterator = symLinkHash.keySet().iterator();
                                while(iterator.hasNext()) {
                                    String linkName = iterator.next();
                                    if(bmInstallDirs != null && bmInstallDirs[0] != null && !bmInstallDirs[0].startsWith("/") && bmInstallDirs[0].charAt(1) != ':') {

                                        linkName = linkName.substring(bmInstallDirs[0].length() + 1);
                                    }
                                    filesVector.add(dscsi.perm + " " + linkName);
                                }
                            }
                            continue;
                        }
                        // Contents lines are the permission, a space and the name when permissions
                        // are known, otherwise just the name.
                        if(dscsi.perm != null){
                            filesVector.add(dscsi.perm + " " + dscsi.zipEntry.getName());
                        } else {
                            filesVector.add(dscsi.zipEntry.getName());
                        }

                        // justInCaseVector holds plain paths, used to delete this attempt's files
                        // when reading fails.
                        justInCaseVector.add(dscsi.zipEntry.getName());
                        // strip trailing slashes so that a directory entry resolves to its real parent
                        parentName = dscsi.zipEntry.getName();
                        while(parentName.length() > 1 && parentName.endsWith("/")) {
                            parentName = parentName.substring(0, parentName.length() - 1);
                        }
                        parentName = DistManUtils.getParent(parentName, 0);
                        
                        // record every parent directory once so it is removed at uninstall time
                        while(parentName != null && !"".equals(parentName) && !"/".equals(parentName)){
                            // parentDirSet lists each parent directory once per attempt, added
                            // with a trailing / to both lists.
                            if(parentDirSet.contains(parentName)){
                                parentName = DistManUtils.getParent(parentName, 0);
                                continue;
                            }
                            DMLog.debug(this, new String[] { "Add ", parentName ," as a directory to remove at uninstall time" });
                            parentNameSlash = DistManUtils.concat(new  String[] {parentName, "/"});
                            parentDirSet.add(parentName);
                            filesVector.add(parentNameSlash); 
                            justInCaseVector.add(parentNameSlash); 
                            parentName = DistManUtils.getParent(parentName, 0);
                        }
                    }
                }
            }
} catch(IOException ioe) {
    // A read failure logs the entries so far, asks the user, then deletes every file and emptied
    // parent directory of this attempt, plus the half-written current entry, from each install
    // dir.
    DebugLog.println("CFPP> IOException in CopyFilesProgressPanel " + ioe.toString());
    if (installerAccess.isFeatureEnabled("dumpStackTrace")) {
        Cleanup.printStackTrace(ioe, "CFPP> ");
    }

    DebugLog.println("CFPP> Listing the filesVector:");
    for(int i = 0; i < filesVector.size(); i++) {
        DebugLog.println("CFPP>  " + (String) filesVector.elementAt(i));
    }


    lastErrorFile = null;
    if(installerAccess.isFeatureEnabled("lastErrorFile")) {
        lastErrorFile = dsc.getLastErrorFile();
        if(lastErrorFile != null) {
            DebugLog.println("CFPP> last error file is: " + lastErrorFile.getAbsolutePath());
        }
    }
    
    retryBm = bmFailedAskUser(ioe, null, bytesRead, lastErrorFile);

    dsc.closeOpenConnects();

    // delete whatever was written for this build module so far
    for(int i = 0; i < bmInstallDirs.length; i++) {
        // This local installDir shadows the field of the same name.
        String installDir = bmInstallDirs[i];

        for(int j = 0; j < justInCaseVector.size(); j++) {
            tmpFile = new File(installDir + File.separator + (String)justInCaseVector.elementAt(j));
            status = tmpFile.delete();
            DebugLog.println("CFPP> Just deleted " + tmpFile + " with a status of " + status);
        }
        DSConnectStreamInfo tmpsi = dsc.getDSConnectStreamInfo();
        ze2 = null;

        if(tmpsi!=null)
            ze2 = tmpsi.zipEntry;
        if (null != ze2) {
            DebugLog.println("CFPP> Deleting half-written file: "
                    + tmpsi.zipEntry.getName());
            tmpFile = new File(installDir + File.separator + tmpsi.zipEntry.getName());
            status = tmpFile.delete();
            DebugLog.println("CFPP> Just deleted " + tmpFile + " with a status of " + status);
        }
    }
    // Without a retry the installer ends here as well.
    if(!retryBm) {
        Cleanup.exit(1);
    }
}
        } while(retryBm);
        debugDate("CFPP> IBM 4 time: ");
        // Image writers stop after the unpack loop; symlinks and contents files are only for real
        // installs.
        if (installerAccess.isImageWriterInstall()) {
            return ;
        }

        retryBm = false;
        // Symlinks are created after all entries are written, and each link source joins the file
        // list so the contents file records it.
        if (installerAccess.isFeatureEnabled("createSymlinks")) {
            Iterator iter;
            Map<String,String> symlinksHash
                        = dsc.createSymLinks();
            if (symlinksHash != null && symlinksHash.isEmpty() == false) {
                String source;
                String target;
                iter = symlinksHash.keySet().iterator();
                while (iter.hasNext()) {
                    source = (String) iter.next();
                    target = symlinksHash.get(source);
                    filesVector.add(source);
                }
            }



        }
        do {
            debugDate("CFPP> IBM 5 time: ");
            fileEntries = DistManUtils.vectorToArray(filesVector);

            filesOk = true;
            // finishZipStream gets the cancel flag and its false result marks a failure; without
            // cancelCopyClient filesOk stays true.
            if (installerAccess.isFeatureEnabled("cancelCopyClient")) {
                filesOk = dsc.finishZipStream(setGetCancelInstall(false, false));
            }
            finalCopyLastError = null;
            finalCopyLastErrorFile = null;
            if (installerAccess.isFeatureEnabled("lastError")) {
                finalCopyLastError = dsc.getLastError();
            }
            if(installerAccess.isFeatureEnabled("lastErrorFile")) {
                finalCopyLastErrorFile = dsc.getLastErrorFile();
            }
            // On failure the user chooses retry or exit, shown the last error and error file when
            // the client reports them.
            if (!filesOk) {
                retryBm = bmFailedAskUser(finalCopyLastError, pu, 0, finalCopyLastErrorFile);
            } else {
                retryBm = false;
                // renaming brackets the contents-file writing so CopyExitListener waits for it;
                // nothing is written once cancel is set.
                setGetRenaming(true, true);
                if (!setGetCancelInstall(false, false)) {
                    for (int i = 0; i < bmInstallDirs.length; i++) {
                        // One contents file per prop name, each written under installDir with the
                        // same entries.
                        ipp.writeBuildModulePropFile(installDir, buildModule, bmPropNames[i], fileEntries);
                    }
                }
                setGetRenaming(true, false);
                // After a cancel the copy thread waits on this panel's monitor; wait releases that
                // monitor, so the exit listener can still call the synchronized flag accessors.
                if (setGetCancelInstall(false, false)) {
                    DebugLog.println("CFPP> User pressed cancel button, stop everything");
                    try {
                        synchronized (this) {
                            this.wait();
                        }
                    } catch(java.lang.InterruptedException ie) {
                        // nothing to do
                    }
                }
            }
        } while(retryBm);
    }

    /**
     * Registered in initVars for installer runs with cancelCopyClient; on exit it sets the cancel
     * flag and, while a copy runs, cleans up the partial module and restores saved files.
     */
    protected class CopyExitListener implements InstallerExitListener {

        public void installerExiting(Object arg) {
            if (installerAccess.isFeatureEnabled("cancelCopyClient")) {
                setGetCancelInstall(true, true);
                DebugLog.println("CFPP> installerExiting");
                // Nothing needs cleaning when no copy is running.
                if (setGetCopying(false, false) == false) {
                    return ;
                }

                int totalTimeout = 0;
                // Waits in 100 ms steps while a contents file is being written, at most 200 steps
                // or 20 seconds, then continues regardless.
                while ((totalTimeout < 20000) && (setGetRenaming(false, false) == true)) {
                    DebugLog.println("CFPP> installerExiting: waiting 100 msec for file rename to be done, max 20 seconds" +
                                    " (" + totalTimeout + "/" + 20000 + ")");
                    DistManUtils.sleep(100);
                    totalTimeout += 100;
                }
                DebugLog.println("CFPP> copying is true, so clean up");

                if (dsc != null) {
                    DebugLog.println("CFPP> cleanup partial file install");
                    // Passes true, the same value installBuildModule passes to finishZipStream
                    // once cancel is set.
                    dsc.finishZipStream(true);

                }
                DebugLog.println("CFPP> restore buildmodule files if necessary");
                // Files moved to __SAVE__ are moved back even though the copy did not finish.
                restoreBuildModuleFiles();
                DebugLog.println("CFPP> done");
            }
        }
    }

    /**
     * Creates bin/uninstall from install/etc/uninstall.template on UNIX and AS400, except for
     * reverts and image writers.
     */
    protected void processUninstallScript(String installDir) {
        if ((isRevertInstall()) || (installerAccess.isImageWriterInstall())) {
            return;
        }
        if(!(DistManUtils.isUNIX() || DistManUtils.isAS400())) {
            return;
        }

        DebugLog.println("CFPP> processUninstallScript");

        File uninstallScriptFile;
        String uninstallSource, javaCommand, uninstallTarget;

        javaCommand = null;

        JVMSetupUtils jvmsu = new JVMSetupUtils(installerAccess);
        // Outside JVM platforms the script calls plain java; otherwise it gets the installed JVM's
        // binary path, using the multipleJVM variant when supported.
        if (jvmsu.isJVMPlatform() == false) {
            javaCommand = "java";
        } else if (installerAccess.isFeatureEnabled("multipleJVM")) {
            javaCommand = installerAccess.getInstallJVMBin(null, false);
        } else {
            javaCommand = installerAccess.getInstallJVMBin(false);
        }
        ServerLog.println("CFPP> javaCommand: ", javaCommand);

        uninstallSource = installDir + File.separator + "install" + File.separator + "etc" + File.separator + "uninstall." + "template";

        uninstallTarget = installDir + File.separator + "bin" + File.separator + "uninstall";

        makeDirsSafely(new File(installDir + File.separator + "bin"));

        DebugLog.println("CFPP: processFile: " + uninstallSource + " --> " + uninstallTarget);
        uninstallScriptFile = new File(uninstallTarget);

        // installDir and javaCommand may both contain spaces, so quote them
        String[] replacements = {"WM_HOME", "\"" + installDir +
               "\"", "JVM_COMMAND", "\"" + javaCommand + "\""};
        // Replacements are flat name/value pairs: WM_HOME and JVM_COMMAND, plus BITFLAG mapped to
        // -32BitInstall for 32-bit installs.
        if (installerAccess.isFeatureEnabled("is32BitInstall")) {
            if (installerAccess.is32BitInstall()) {
                ArrayList<String> replacementList = new ArrayList<String>(Arrays.asList(replacements));
                replacementList.add("BITFLAG");
                replacementList.add("-32BitInstall");
                replacements = replacementList.toArray(new String[0]);
            }
        }
        DistManUtils.processFile(new File(uninstallSource), uninstallScriptFile, replacements);

        DebugLog.println("CFPP: CHMOD 00744 " + uninstallTarget);
        IFileHelper fH = installerAccess.createFileHelper(new File(uninstallTarget));
        // AS400 gets 0755, letting everyone read and run the script; other UNIX gets 0744, where
        // only the owner may run it.
        if(DistManUtils.isAS400()) {
            fH.chmod(0755);
        } else {
            fH.chmod(0744);
        }
    }

    @Override
    public boolean uninstallSetupUI() {
        return installSetupUI();
    }

    /**
     * Removes the build modules of each enabled local product, except modules still needed in the
     * same install dir by products that stay, then restores saved files and writes the history
     * record.
     */
    @Override
    public boolean uninstallExecute() {

        if (newProgress()) {
            pu = installerAccess.getProgressUpdater();
            pu.initUI(installerAccess, progressLabel);
            String initMsg = msg("CopyFilesProgressPanel.initializing");
            pu.setProgressText(initMsg, null, 1);
            pu.startCycleText(true, initMsg);
        }

        initVars();
        ipp = installerAccess.getInstallerProductProps();

        String [] localProducts = ipp.getLocalProducts();
        String [] buildModules;
        String multiRootNo, propFileName;
        String uninstallString;
        String productDisplayName;
        // Build modules of products that stay installed, keyed by "iDir,BM name"; the value is the canonical BM name
        java.util.Hashtable keepBM = new java.util.Hashtable();

        // With no local products nothing is removed, saved or written, not even the history file.
        if (localProducts == null)
            return true;

        // Protected files are moved aside before removal and restored afterwards, as on install.
        saveBuildModuleFiles();
        DebugLog.println("CFPP> Being making list of buildmodules to remove");
        long bytesToRemove = 0;
        // First pass counts the bytes to remove and fills keepBM: disabled, uninstall-type and JDK
        // products stay, a full uninstall still counts the non-BM_Java modules of uninstall-type
        // products, and keepBM receives entries only when the uninstall is not full.
        for ( int i = 0; i < localProducts.length; i++ ) {
            String iDir = ipp.productInstallDir( localProducts[ i ], true, true );
            buildModules = ipp.supportedBuildModules( localProducts[ i ], encryption );
            if ( buildModules == null )
                continue;

            if ( ipp.productIsEnabled( localProducts[ i ] ) == false || ipp.productIsUninstallType( localProducts[ i ] ) || ServerSideUtils.isJDK(installerAccess,localProducts[i], true) ) {
                DebugLog.println("CFPP> Save this product " + localProducts[ i ]);
                DebugLog.println( "CFPP> isUninstallType? " + ipp.productIsUninstallType(localProducts[i]));
                DebugLog.println( "CFPP> isEnabled? " + ipp.productIsEnabled(localProducts[i]));
                for ( int j = 0; j < buildModules.length; j++ ) {
                    String buildModuleName = ipp.getNodeName(buildModules[j]);
                    if ( ipp.productIsUninstallType( localProducts[ i ] ) && installerAccess.isFullUninstall() && buildModuleName.startsWith("BM_Java") == false ) {
                        DebugLog.println( "CFPP> Remove install BM " + iDir + "," + buildModules[ j ] + " ..." );
                        bytesToRemove += ipp.buildModuleExpandedSize(buildModules[j]);
                    } else if ( installerAccess.isFullUninstall() == false ){
                        DebugLog.println("CFPP> Add " +iDir +"," + buildModuleName + " to the keep BM hash" );
                        keepBM.put(iDir + "," + buildModuleName, buildModules[j]);
                    }
                }
                continue;
            }

            // Every module of the other products is counted.
            for ( int j = 0; j < buildModules.length; j++ ) {
                DebugLog.println( "CFPP> Remove " + iDir + "," + buildModules[ j ] + " ..." );
                bytesToRemove += ipp.buildModuleExpandedSize(buildModules[j]);
            }
        }

        if (newProgress()) {
            pu.setValues(0, bytesToRemove, 1, 100);
        }

        if (!consoleInstall) {
            setCancelEnabled(false);
        }

        for (int i = 0; i < localProducts.length; i++) {

            // skip products that are not being uninstalled
            if ( ipp.productIsEnabled( localProducts[ i ] ) == false || (installerAccess.isFullUninstall() == false && ipp.productIsUninstallType(localProducts[ i ] ) ) )
                continue;
            // Second pass deletes the product's prop file, removes each module not kept under the
            // same key, then tries to delete the product's install dir.
            String iDir = ipp.productInstallDir( localProducts[ i ], true, true );
            multiRootNo = mrh.getMultiRootNo(localProducts[i]);

            propFileName = installDir + File.separator + "install" + File.separator + "products" + File.separator + ipp.getNodeName(localProducts[i]) + ".prop";
            DebugLog.println("Remove prop file: " + propFileName);
            deleteFileSafely(new File(propFileName));

            productDisplayName = ipp.getProductDisplayName(localProducts[i]);
            uninstallString = DistManUtils.msg(installerAccess.getResourceBundle(), "CopyFilesProgressPanel.uninstalling", productDisplayName);
            if (newProgress()) {
                pu.setProgressText(uninstallString, null, -1);
            }

            buildModules = ipp.supportedBuildModules(localProducts[i], encryption);
            if(buildModules != null) {
                for ( int j = 0; j < buildModules.length; j++ ) {
                    DebugLog.println("CFPP> Remove? " + iDir + "," + ipp.getNodeName(buildModules[j]));
                    // iDir IS and BM_A give the key IS,BM_A, so a staying product with BM_A in IS
                    // prevents removing it.
                    if ( keepBM.get(iDir + "," + ipp.getNodeName(buildModules[j])) == null ) {
                        DebugLog.println("CFPP> Remove? YES: " + ipp.getNodeName(buildModules[j]) + " MRN: " + multiRootNo + " IDIR: " + iDir);
                        removeBuildModule(ipp.getNodeName(buildModules[j]), multiRootNo, iDir);
                        if (newProgress()) {
                            pu.addVal(ipp.buildModuleExpandedSize(buildModules[j]));
                        }
                    }
                }
            }
            File iDirFile = new File(iDir);
            if(iDirFile.equals(new File(installDir))) { //never remove the install root itself
                ServerLog.println("CFPP> do not remove ", installDir);
            } else {
                // File.delete removes the product dir only when it is empty.
                deleteFileSafely(new File(iDir));
            }
        }
        // Saved files come back, then archived components are renamed, before the history record
        // is written.
        restoreBuildModuleFiles();
        mrh.renameArchivedComps();

        if (!consoleInstall) {
            setCancelEnabled(true);
        }

        try {
            writeHistoryFile();
        } catch (IOException io) {
            DebugLog.println("CFPP> IO Exception writing out history file: " + io);
        }

        return true;
    }

    /**
     * Returns the product's installDirMultiRootNo, first assigning and storing the next free
     * number when the prop is missing.
     */
    protected String getMultiRootNo(String product) {

        String no;

        no = ipp.getProp(product,"installDirMultiRootNo");
        if (no == null) {
            no = grabNextMultiRootNo();
            ipp.setProp(product, "installDirMultiRootNo", no);

        }

        return no;
    }

    /**
     * Numbers used by local and remote products are gathered in a sorted TreeMap; with none taken
     * the result is 2.
     */
    protected String grabNextMultiRootNo() {

        int i;
        int lastNo;
        String remoteProducts[];
        String localProducts[];
        Iterator iter;
        TreeMap taken = new TreeMap();
        Integer val;

        localProducts = ipp.getLocalProducts();
        remoteProducts = ipp.getRemoteProducts();
        String no;
        if(localProducts != null)
        {
            for (i = 0; i < localProducts.length; i++) {
                no = ipp.getProp(localProducts[i], "installDirMultiRootNo");
                if (no != null) {
                    taken.put(new Integer(no), null);
                }
            }
        }
        if(remoteProducts != null)
        {
            for (i = 0; i < remoteProducts.length; i++) {
                no = ipp.getProp(remoteProducts[i], "installDirMultiRootNo");
                if (no != null) {
                    taken.put(new Integer(no), null);
                }
            }
        }

        if(taken.isEmpty()) {
            return "2";
        }

        // first gap in the sorted list of taken numbers
        iter = taken.keySet().iterator();
        lastNo = 1;
        // With taken numbers 2, 3 and 5, lastNo goes 1, 2, 3, and at 5 the gap after 3 yields 4.
        while(iter.hasNext()) {
            val = (Integer)iter.next();
            if(val.intValue() > (lastNo+1)) {
                lastNo++;
                break;
            }
            lastNo = val.intValue();
        }

        DebugLog.println("New MULTINO==" + String.valueOf(lastNo));
        return Integer.toString(lastNo);
    }

    protected java.util.Hashtable installBuildCanonBMToDirHash() {

        String [] remoteProducts;
        remoteProducts = ipp.getRemoteProducts();

        if (remoteProducts != null) {
            for (int i = 0; i < remoteProducts.length; i++) {
            }
        }

        return null;

    }

    protected java.util.Hashtable installBuildCanonBMToBMPathHash() {
        return null;
    }

    protected java.util.Hashtable installBuildBMToCanonBMHash() {
        return null;
    }



    protected void installCollapseBMToCanonBMHash() {
    }

    /**
     * Lists install/bms entries named like BM_A#3.contents and returns them without the
     * nine-character suffix, as BM_A#3; files without # are left out, and a missing directory
     * gives an empty vector.
     */
    protected java.util.Vector listContentsFiles() {
        File bmDir;
        String[] files;
        java.util.Vector bmVector = new java.util.Vector();
        String name;

        bmDir = new File(installerAccess.getInstallDir() + File.separator + "install" + File.separator + "bms");

        DebugLog.println("CFPP> Look into directory " + bmDir);
        if (bmDir.exists() == false) {
            DebugLog.println("CFPP> Directory " + bmDir + " is empty");
            return bmVector;
        }

        File[] fileFiles = bmDir.listFiles();
        if (fileFiles == null)
            return bmVector;

        files = new String[fileFiles.length];
        for (int i = 0; i < fileFiles.length; i++) {
            files[i] = fileFiles[i].getName();
        }

        for (int i = 0; i < files.length; i++) {
            name = files[i];
            if (name.endsWith(".contents") == true && name.lastIndexOf('#') != -1) {
                DebugLog.println("CFPP> Found multi .contents file: " + name);
                bmVector.add(name.substring(0, name.length()-9));
            }
        }

        return bmVector;
    }

    /**
     * Maps each BM node name to a scalar of the local products that list it and have a multi-root
     * number other than 0 or null; BM_A in P1 with number 2 and in P2 with number 3 gives BM_A
     * mapped to both products.
     */
    protected java.util.Hashtable buildLocalProductsToBMHash() {
        String [] prodBuildModules;
        String [] localProducts;
        java.util.Hashtable multiHash = new java.util.Hashtable();
        String hashEntry;
        String newHashEntry;

        String modName;
        String product;
        String multiRootNo;

        localProducts = ipp.getLocalProducts();

        if (localProducts == null)
            return multiHash;

        for (int i = 0; (localProducts != null && i < localProducts.length); i++) {
            product = localProducts[i];
            multiRootNo = mrh.getMultiRootNo(product);
            if (multiRootNo == null || multiRootNo.equals("0"))
               continue;

            prodBuildModules = ipp.supportedBuildModules(localProducts[i], this.installerAccess.getEncryptionLevel());

            for (int j = 0; (prodBuildModules != null && j < prodBuildModules.length); j++) {
                modName = ipp.getNodeName(prodBuildModules[j]);
                hashEntry = (String)multiHash.get(modName);
                newHashEntry = DistManUtils.addToScalar(hashEntry, localProducts[i]);
                DebugLog.println("CFPP> Hash " + modName + "=" + newHashEntry);
                multiHash.put(modName, newHashEntry);
            }
        }

        return multiHash;
    }

    /**
     * Text after the last #: BM_A#3 gives 3.
     */
    protected String extractMultiRoot(String contentsName) {
        return contentsName.substring(contentsName.lastIndexOf('#') + 1);
    }

    /**
     * Text before the last #: BM_A#3 gives BM_A; the name must contain #, which listContentsFiles
     * ensures.
     */
    protected String extractBMName(String contentsName) {
        return contentsName.substring(0, contentsName.lastIndexOf('#'));
    }

    /**
     * Rewrites the product's prop file so the line starting with
     * <product>/props/installDirMultiRootNo=<oldNo> carries newNo, copying all other lines;
     * returns false for a null product, a missing file or an IO error.
     */
    protected boolean changePropFileMultiRootNo(String product, String oldNo, String newNo) {

        File oldContentsFile, renameContentsFile;
        String matchLine, line;
        BufferedReader in;
        BufferedWriter out;
        boolean cannotRename = false;

        DebugLog.println("CFPP> changePropFileMultiRootNo " + product);

        if (product == null)
            return false;

        oldContentsFile = new File(installerAccess.getInstallDir() + File.separator + "install" + File.separator + "products" + File.separator + ipp.getNodeName(product) + ".prop");

        if(!oldContentsFile.exists())	{
            DebugLog.println("CFPP> File " + oldContentsFile.getAbsolutePath() + " does not exist!");
            return false;
        }

        renameContentsFile = new File(installerAccess.getInstallDir() + File.separator + "install" + File.separator + "products" + File.separator + ipp.getNodeName(product) + ".tmp");
    	deleteFileSafely(renameContentsFile);
        // Normally the .prop moves to .tmp, is read from there and rewritten as .prop; if the move
        // fails, the original is read and the result goes to a .propfix file, leaving .prop as it
        // was.
        if(oldContentsFile.renameTo(renameContentsFile) == false) {
            cannotRename = true;
            DebugLog.println("CFPP> Cannot rename " + oldContentsFile.getAbsolutePath() + " to " + renameContentsFile.getAbsolutePath());
            renameContentsFile = oldContentsFile;
            oldContentsFile = new File(installerAccess.getInstallDir() + File.separator + "install" + File.separator + "products" + File.separator + ipp.getNodeName(product) + ".propfix");
        }

        try {
            in = new BufferedReader(new FileReader(renameContentsFile));
            out = new BufferedWriter(new FileWriter(oldContentsFile));

            line = null;
            matchLine = product + "/props/installDirMultiRootNo=" + oldNo;
            DebugLog.println("CFPP> Look for line " + matchLine);
            while((line = in.readLine()) != null) {
                if(line.startsWith(matchLine)) {
                    DebugLog.println("CFPP> Found matching line in " + renameContentsFile.getAbsolutePath());
                    out.write(product + "/props/installDirMultiRootNo=" + newNo +  "\n");
                } else {
                    out.write(line + "\n");
                }
            }
            in.close();
            out.close();
        } catch(IOException io) {
        	// On error the .tmp copy is moved back over .prop when the earlier rename had
        	// happened.
        	if (!cannotRename) {
        	    renameFileSafely(renameContentsFile, oldContentsFile);
        	}
        	DebugLog.println("CFPP> Warning, io exception " + io);
        	return false;
        }
        if (!cannotRename) {
        	deleteFileSafely(renameContentsFile);
        }
        return true;
    }

    /**
     * Gives all local products sharing an install dir the lowest multi-root number found among
     * them, updating props in memory and in their prop files, then renames .contents files from
     * each replaced number to its replacement.
     */
    protected void mergeContentsFiles() {

        int thisNo = 0;
        int thatNo = 0;
        int i;
        java.util.Enumeration e;
        java.util.Vector contentsVector;
        String [] localProducts;
        String no;
        String iDirNo;
        String multiRootNo;
        String contentsName;
        String bmName;
        String newNo;

        localProducts = ipp.getLocalProducts();

        // lowest multi-root number used per install dir
        java.util.Hashtable iDirToMRNoHash = new java.util.Hashtable();
        if(localProducts == null)
            return;

        for(i = 0; i < localProducts.length; i++) {
            String iDirLocal = ipp.productInstallDir(localProducts[i], true, false);
            if(iDirLocal != null) {
                no = ipp.getProp(localProducts[i], "installDirMultiRootNo");
                if(no != null) {
                    iDirNo = (String)iDirToMRNoHash.get(iDirLocal);
                    if (iDirNo == null) {
                        iDirNo=no;
                    }
                    // Products in IS with numbers 3 and 2 leave 2 in the table for IS.
                    thisNo = Integer.parseInt(no);
                    thatNo = Integer.parseInt(iDirNo);
                    if(thisNo <= thatNo) {
                        DebugLog.println("CFPP> lowest value so far: " + thisNo + " for installDir " + iDirLocal);
                        iDirToMRNoHash.put(iDirLocal, no);
                    }
                }
            }
        }

        // maps each too high multi-root number to the lowest one of its install dir
        java.util.Hashtable MRNoToMRNoHash = new java.util.Hashtable();
        for(i = 0; i < localProducts.length; i++) {
           String iDirLocal = ipp.productInstallDir(localProducts[i], true, false);
           if(iDirLocal != null) {
               no = ipp.getProp(localProducts[i], "installDirMultiRootNo");
               if(no != null) {
                   iDirNo = (String)iDirToMRNoHash.get(iDirLocal);
                   // Products already on their dir's lowest number are left alone; the product
                   // with 3 in IS maps 3 to 2.
                   if(iDirNo == null || iDirNo.equals(no)) {
                       continue;
                   }
                   DebugLog.println("CFPP> multiRootNo for " + localProducts[i] + " is set too high, correct " + no + " -> " + iDirNo);
                   MRNoToMRNoHash.put(no, iDirNo);
                   ipp.setProp(localProducts[i], "installDirMultiRootNo", iDirNo);
                   changePropFileMultiRootNo(localProducts[i], no, iDirNo);
               }
           }
        }

        contentsVector = listContentsFiles();
        for(e = contentsVector.elements(); e.hasMoreElements(); ) {
           contentsName = (String)e.nextElement();
           DebugLog.println("CFPP> #2 Examine " + contentsName);
           bmName = extractBMName(contentsName);
           multiRootNo = extractMultiRoot(contentsName);
           DebugLog.println("CFPP> #2 Name: " + bmName);
           DebugLog.println("CFPP> #2 MRN: " + multiRootNo);

           // Only contents files whose number was replaced are renamed, as BM_A#3 becomes BM_A#2.
           if(( newNo = (String)MRNoToMRNoHash.get(multiRootNo)) == null) {
               continue;
           }

           mru.renameContentsFile(bmName, multiRootNo, newNo);
        }

    }

    /**
     * A numbered contents file is misnamed when some local product lists its BM but none of those
     * products has its number; BMs that no such product lists are not reported.
     */
    protected java.util.Vector misnamedContentsFiles(java.util.Hashtable multiHash) {

        java.util.Vector contentsVector;
        java.util.Vector misnamedVector;
        String contentsName;
        String bmName;
        String multiRootNo;
        String [] matchingComps;
        boolean haveFound;
        String compMultiRootNo;

        contentsVector = listContentsFiles();
        misnamedVector = new java.util.Vector();

        for(java.util.Enumeration e = contentsVector.elements(); e.hasMoreElements(); ) {
            contentsName = (String)e.nextElement();
            DebugLog.println( "CFPP> Examine " + contentsName);
            bmName = extractBMName(contentsName);
            multiRootNo = extractMultiRoot(contentsName);

            DebugLog.println("CFPP> Name: " + bmName);
            DebugLog.println("CFPP> MRN: " + multiRootNo);

            matchingComps = DistManUtils.scalarToArray((String)multiHash.get(bmName));
            if (matchingComps == null) {
                DebugLog.println("CFPP> ???? Couldn't find any matches!");
                continue;
            }

            haveFound = false;
            for (int i = 0; i < matchingComps.length && haveFound == false; i++) {
                compMultiRootNo = mrh.getMultiRootNo(matchingComps[i]);
                if (compMultiRootNo != null && compMultiRootNo.equals(multiRootNo)) {
                    DebugLog.println("CFPP> Found a match for " + multiRootNo + " from " + matchingComps[i]);
                    haveFound = true;
                }
            }
            if (haveFound == false) {
                DebugLog.println("CFPP> " + contentsName + " is misnamed");
                misnamedVector.add(contentsName);
            }
        }

        return misnamedVector;
    }

    /**
     * Returns top-level directories of the install root that are neither jvm, bin, install nor a
     * local product's localInstallDir; names are compared as plain strings, so only a
     * single-segment dir prop matches a subdirectory.
     */
    protected java.util.Vector unsafeMultiRootDirs() {

        int i;
        String [] localProducts;
        java.util.Vector safeVector = new java.util.Vector();
        java.util.Vector unsafeVector = new java.util.Vector();

        localProducts = ipp.getLocalProducts();
        if (localProducts == null)
            return unsafeVector;

        // directories that are always safe
        safeVector.add("jvm");
        safeVector.add("bin");
        safeVector.add("install");

        for (i = 0; i < localProducts.length; i++) {
            String iDir = ipp.getProp(localProducts[i],"localInstallDir");
            if(iDir != null && safeVector.contains(iDir) == false) {
                DebugLog.println("CFPP> Add " + iDir + " to list of safe dirs");
                safeVector.add(iDir);
            }
        }

        File iDir = new File(installerAccess.getInstallDir());
        if(iDir.exists() == false)
            return unsafeVector;
        File[] subDirs = iDir.listFiles();
        if (subDirs == null)
            return unsafeVector;

        for (i = 0; i < subDirs.length; i++) {
            if(subDirs[i].isDirectory() == true && safeVector.contains(subDirs[i].getName()) == false) {
                DebugLog.println("CFPP> Add " + subDirs[i].getName() + " to list of UNsafe dirs");
                unsafeVector.add(subDirs[i].getName());
            }
        }

        return unsafeVector;
    }

    /**
     * Removes the BM's files from each listed directory with the given multi-root number, then
     * tries to delete that directory, which works only when it is empty.
     */
    protected void deleteBogusBuildModules(String bmName, String multiRootNo, java.util.Vector unsafeVector) {

        String dir;
        java.util.Enumeration e;

        if(unsafeVector.isEmpty() == true) {
            return;
        }

        e = unsafeVector.elements();
        while(e.hasMoreElements() == true) {
            dir = (String)e.nextElement();
            DebugLog.println("CFPP> Removing bogus BM " + bmName + " (" + multiRootNo + ") from directory " + dir);
            removeBuildModule(bmName, multiRootNo, dir);
            deleteFileSafely(new File(installerAccess.getInstallDir()+File.separator+dir));
        }

        return;
    }

    protected void correctBuildModuleProblems() {
    	DebugLog.println("CFPP> in correctBuildModuleProblems");
        renameBuildModules();
    }

    /**
     * Each misnamed contents file is renamed to the number of an owning product that has no
     * contents file for this BM yet; with no owner, or no free owner, its files in the directories
     * from unsafeMultiRootDirs and the contents file are deleted.
     */
    protected void renameBuildModules() {

        java.util.Hashtable multiHash;
        java.util.Vector contentsVector;
        java.util.Vector unsafeVector;
        String contentsName;
        java.util.Enumeration e;
        String bmName;
        String multiRootNo;
        String compMultiRootNo;
        String [] matchingComps;
        boolean foundMatch;

        multiHash = buildLocalProductsToBMHash();
        contentsVector = misnamedContentsFiles(multiHash);
        unsafeVector = unsafeMultiRootDirs();

        for(e = contentsVector.elements(); e.hasMoreElements(); ) {
            contentsName = (String)e.nextElement();
            DebugLog.println( "CFPP> Fix " + contentsName);
            bmName = extractBMName(contentsName);
            multiRootNo = extractMultiRoot(contentsName);

            matchingComps = DistManUtils.scalarToArray((String)multiHash.get(bmName));
            DebugLog.println("CFPP> " + bmName + " is in the following comps: " + (String)multiHash.get(bmName));
            if (matchingComps == null) {
                DebugLog.println("CFPP> No matching component for " + bmName);
                deleteBogusBuildModules(bmName, multiRootNo, unsafeVector);
                mru.deleteContentsFile(bmName, multiRootNo);
                continue;
            }

            foundMatch = false;
            for (int i = 0; i < matchingComps.length; i++) {
                compMultiRootNo = mrh.getMultiRootNo(matchingComps[i]);
                if (mru.contentsFileExists(bmName, compMultiRootNo) == false) {
                    DebugLog.println("CFPP> Rename " + bmName + " to #" + compMultiRootNo);
                    mru.renameContentsFile(bmName, multiRootNo, compMultiRootNo);
                    foundMatch = true;
                }
            }
            if(foundMatch == false) {
                deleteBogusBuildModules(bmName, multiRootNo, unsafeVector);
                mru.deleteContentsFile(bmName, multiRootNo);
            }
        }

    }

    /**
     * A plain prefix prop wins; otherwise prefix1, prefix2 and so on are read up to the first gap
     * and joined with commas, so doUpdate1=BM_A and doUpdate2=conf/.* give BM_A,conf/.*; null when
     * neither form exists.
     */
    protected String mergeUpdateProps(String product, String prefix) {
        String prop;
        StringBuffer buf;
        String value;
        int i;

        DebugLog.println("CFPP> mergeUpdateProps (" + product + "," + prefix + ")");

        prop = ipp.getProp(product, prefix);
        if (prop != null)
            return prop;

        DebugLog.println("CFPP> mergeUpdateProps null or series");

        // numbered series: prefix1, prefix2, ... joined with commas
        prop = ipp.getProp(product, prefix + "1");
        if (prop == null)
            return null;

        DebugLog.println("CFPP> mergeUpdateProps not null");

        i = 1;
        buf = new StringBuffer();
        do {
            if (i > 1) {
                buf.append(",");
            }
            DebugLog.println("CFPP> mergeUpdateProps, append: " + prop);
            buf.append(prop);
            i++;
            prop = ipp.getProp(product, prefix + Integer.toString(i));
        } while(prop != null);

        value = buf.toString();
        DebugLog.println("CFPP> mergeUpdateProps, value == " + value);

        return value;
    }

    /**
     * True when a doUpdate prop or numbered series exists, whatever it contains.
     */
    protected boolean isProductDoUpdate(String product) {
        String doUpdate;

        doUpdate = getProductDoUpdateProp(product);
        if (doUpdate == null)
            return false;

        return true;
    }

    protected boolean isProductDoNotUpdate(String product) {
        String doNotUpdate;

        doNotUpdate = getProductDoNotUpdateProp(product);
        if (doNotUpdate == null)
            return false;

        return true;
    }

    protected String getProductDoUpdateProp(String product) {
        return mergeUpdateProps(product, "doUpdate");
    }

    protected String getProductDoNotUpdateProp(String product) {
        return mergeUpdateProps(product, "doNotUpdate");
    }

    /**
     * Parses the merged list into BM name mapped to compiled patterns: BM_A,conf/.*,BM_B,lib/x
     * gives BM_A with conf/.* and BM_B with lib/x. The first value opens a BM even without the BM_
     * prefix, and invalid patterns are logged and dropped.
     */
    protected Hashtable updateRE(String product, boolean doUpdate) {
        String prop;
        String bm = null;
        java.util.Hashtable retHash;
        String [] values;
        java.util.Vector vect;

        prop = doUpdate ? getProductDoUpdateProp(product) : getProductDoNotUpdateProp(product);
        if (prop == null)
            return null;

        retHash = new java.util.Hashtable();

        // a BM_ entry (or the first value) starts a new build module, the following values are its patterns
        values = DistManUtils.scalarToArray(prop);
        for (int i = 0; i < values.length; i++) {
            if (values[i].startsWith("BM_") == false && i != 0) {
                if (bm != null) {
                    DebugLog.println("CFPP> Adding RE " + values[i] + " to the vector for " + bm);
                    Pattern newRE = null;
                    try {
                        newRE = Pattern.compile(values[i]);
                    } catch (PatternSyntaxException e) {
                        DebugLog.println("CFPP> Internal error: RESyntaxException in CopyFilesProgressPanel, component " + product + " re=" + values[i] + ":" + e);
                        continue;
                    }
                    vect = (java.util.Vector)retHash.get(bm);
                    vect.add(newRE);
                }
            } else {
                DebugLog.println("CFPP reProcess: " + values[i]);
                bm = values[i];

                retHash.put(bm, new java.util.Vector());
            }
        }

        return retHash;
    }

    protected boolean isProductPartialUpdate(String product) {
        return isProductDoUpdate(product) || isProductDoNotUpdate(product);
    }

    /**
     * Gates restoreBuildModuleFiles: false for image writers or when there are no local products.
     */
    protected boolean isPotentialPartialUpdates() {

        if (installerAccess.isImageWriterInstall()) {
            return false;
        }

        String [] localProducts;
        localProducts = ipp.getLocalProducts();
        if (localProducts == null)
            return false;

        return true;
    }

    /**
     * Saving moves a file to the same path plus __SAVE__, so conf/a.cnf becomes
     * conf/a.cnf__SAVE__; restoring moves it back, and the canonical path is used when it
     * resolves, else the absolute path.
     */
    private void saveOrRestoreFile(File saveFile, boolean save) {
        File tmpFile = null;
        try {
            tmpFile = new File(saveFile.getCanonicalPath() + "__SAVE__");
        } catch(IOException ioe) {
            // do nothing
        }
        if(tmpFile == null) {
            tmpFile = new File(saveFile.getAbsolutePath() + "__SAVE__");
        }
        File sourceFile = saveFile, targetFile = tmpFile;
        if (!save) {
            sourceFile = tmpFile;
            targetFile = saveFile;
        }

        ServerLog.println("CFPP> saveOrRestore: " + (save ? "save " : "restore ") +
                sourceFile.getAbsolutePath() + " -> " + targetFile.getAbsolutePath());

        if (targetFile.exists())
            deleteFileSafely(targetFile);

        // Only successful saves are recorded, so the restore step only touches files that were
        // actually moved.
        if (!sourceFile.renameTo(targetFile)) {
            DebugLog.println(13, "CFPP> WARNING: Could not rename " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
        } else if (save)
            saveFiles.put(sourceFile, targetFile);
    }

    /**
     * True when any pattern is found anywhere in filename, since Matcher.find does not need a full
     * match; a null vector gives false.
     */
    protected boolean reMatch(java.util.Vector reVector, String filename) {

        Pattern re;
        java.util.Enumeration e;
        Matcher m;

        if (reVector == null)
            return false;

        for (e = reVector.elements(); e.hasMoreElements(); ) {
            re = (Pattern)e.nextElement();
            m = re.matcher(filename);
            if (m.find() == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves aside existing files that must not be overwritten or removed, recording them in
     * saveFiles for restoreBuildModuleFiles.
     */
    protected void saveBuildModuleFiles() {

        String [] products;
        String [] bms;
        File contentsFile;
        Enumeration e;
        java.util.Hashtable doReHash;
        java.util.Hashtable doNotReHash;
        java.util.Vector doReVector;
        java.util.Vector doNotReVector;
        String product;
        String multiRootNo;
        String relInstallDir = null;
        String localRelInstallDir = null;
        File bmFile;
        String relativePath;
        String relativeParent;
        Matcher m1;
        Matcher m2;
        Pattern parent1RE;
        Pattern parent2RE;
        String[][] bMFiles;

        DebugLog.println("CFPP> Enter saveBuildModuleFiles");
        saveFiles = new java.util.Hashtable();

        products = null;

        // Uninstalls scan local products, installs scan remote ones.
        if( installerAccess.isInstaller() == false ) {
            products = ipp.getLocalProducts();
        } else {
            products = ipp.getRemoteProducts();
        }

        if (products == null)
            return ;

        try {
            // The first pattern takes the text before the last /, and the second is tried only
            // when the first does not match.
            parent1RE = Pattern.compile("(.*)/[^/]+");
            parent2RE = Pattern.compile("(.*)\\[^\\]+");
        } catch(PatternSyntaxException rese) {
            DebugLog.println(4, "CFPP> cannot compile regular expressions! abort ...");
            return;
        }

        for (int pNo = 0; pNo < products.length; pNo++) {
            product = products[pNo];

            if (ipp.productIsEnabled(product) == false)
                continue;

            // Uninstalls use the product's localInstallDir; installs use installDir, with the
            // local product's dir as a second place for the old files.
            if( installerAccess.isInstaller() == false ) {
                relInstallDir = ipp.getProp(product, "localInstallDir");
            } else {
                relInstallDir = ipp.getProp(product, "installDir");
                localRelInstallDir = (String)localInstallDirHash.get(ipp.getNodeName(product));
            }

            // On uninstall only service packs whose patched product is disabled are examined.
            if( (installerAccess.isInstaller()) || (isProductRevertServicePack( products, product )) == true ) {
                ServerLog.println("CFPP> examine product " + product + " relInstallDir is: " +
                                    relInstallDir);

                bms = ipp.supportedBuildModules(product, this.installerAccess.getEncryptionLevel());
                // On install the BMs come from listSaveBuildModules: those of the installed
                // version being replaced, or of the products a service pack patches.
                if (this.installerAccess.isInstaller()) {
                    bms = listSaveBuildModules(product);
                }

                if (bms == null) {
                    DebugLog.println("CFPP> no buildmodules to process, skip to next product");
                    continue;
                }

                // The multi-root number is taken from the parent path of the first BM.
                multiRootNo = mrh.getMultiRootNo(ipp.getParent(bms[0], 1));

                doReHash = null;
                doNotReHash = null;

                if (isProductDoUpdate(product) == true) {
                    doReHash = updateRE(product, true);
                }

                if (isProductDoNotUpdate(product) == true) {
                    doNotReHash = updateRE(product, false);
                }

                for (int buildNo = 0; buildNo < bms.length; buildNo++) {
                    DebugLog.println("CFPP> Check BM " + bms[buildNo]);
                    doReVector = null;
                    doNotReVector = null;

                    contentsFile = mru.contentsFile( ipp.getNodeName(bms[ buildNo ] ), multiRootNo );
                    DebugLog.println("CFPP> contents file is " + contentsFile.getAbsolutePath());

                    if ( contentsFile.exists() == false) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("CFPP> Warning: skipping saveBuildModuleFiles step for BM ");
                        sb.append(bms[buildNo]);
                        sb.append(" (comp ");
                        sb.append(product);
                        sb.append(") because contents file ");
                        sb.append(contentsFile.getAbsolutePath());
                        sb.append(" doesn't exist");
                        DebugLog.println(sb.toString());
                        continue;
                    }

                    bMFiles = mru.extractBMFiles(contentsFile);
                    if(bMFiles[1] == null) {
                        continue;
                    }

                    if (isProductDoUpdate(product) == true) {
                        // A BM that the doUpdate list does not mention gets a null vector, so no
                        // saving is based on that list.
                        doReVector = (java.util.Vector)doReHash.get(ipp.getNodeName(bms[buildNo]));
                    }
                    if (isProductDoNotUpdate(product) == true) {
                        doNotReVector = (java.util.Vector)doNotReHash.get(ipp.getNodeName(bms[buildNo]));
                    }
                    for ( int fileEntryNo = 0; fileEntryNo < bMFiles[ 1 ].length; fileEntryNo++ ) {
                        relativePath = null;

                        // Paths resolve under installDir/relInstallDir, then under the local
                        // product's dir; entries that are not existing regular files, directories
                        // included, are skipped.
                        if(relInstallDir == null) {
                            relativePath = bMFiles[1][fileEntryNo];
                        } else {
                            relativePath = relInstallDir + File.separator +
                                           bMFiles[1][fileEntryNo];
                        }
                        bmFile = new File(installDir + File.separator +
                                          relativePath);
                        if (!(bmFile.exists() && bmFile.isFile())) {
                            bmFile = null;
                            if(localRelInstallDir == null) {
                                continue;
                            }
                            relativePath = localRelInstallDir + File.separator +
                                    bMFiles[1][fileEntryNo];
                            bmFile = new File(installDir + File.separator +
                                              relativePath);
                            if (!(bmFile.exists() && bmFile.isFile())) {
                                continue;
                            }
                        }

                        relativeParent = null;
                        m1 = parent1RE.matcher(relativePath);
                        m2 = parent2RE.matcher(relativePath);
                        if (m1.find() == true) {
                            relativeParent = m1.group(1);
                        } else if (m2.find() == true) {
                            relativeParent = m2.group(1);
                        }

                        DebugLog.println("CFPP> examine " + relativePath +
                                        " parent is " + relativeParent);

                        // With a doUpdate list a file is kept unless a pattern matches it, and a
                        // doNotUpdate match keeps it: doUpdate BM_A,lib/.* keeps conf/a.cnf and
                        // lets lib/x.jar be replaced.
                        boolean saveFile = false;
                        if (doReVector != null) {
                            saveFile = true;
                            DebugLog.println("CFPP> DO Match to " + bMFiles[1][fileEntryNo]);
                            if (reMatch(doReVector, bMFiles[1][fileEntryNo]) == true) {
                                DebugLog.println("CFPP> DO  " + bMFiles[1][fileEntryNo]);
                                saveFile = false;
                            }
                        }
                        if (doNotReVector != null) {
                            DebugLog.println("CFPP> DO NOT Match to " + bMFiles[1][fileEntryNo]);
                            if (reMatch(doNotReVector, bMFiles[1][fileEntryNo]) == true) {
                                DebugLog.println("CFPP> DO NOT " + bMFiles[1][fileEntryNo]);
                                saveFile = true;
                            }
                        }

                        // FileSaveManager rules are looked up per parent directory and cached in
                        // saveFileHash; a rule must match the whole file name to keep the file.
                        if (fsm != null) {
                        	Vector saveRules=null;
                        	if(relativeParent != null)
                        	    saveRules = (Vector) saveFileHash.get(relativeParent);
                            if(saveRules == null) {
                                saveRules = ((IFileSaveManager)fsm).getSaveRules (relativeParent);
                            }
                            if(saveRules != null) {
                                if(relativeParent != null) {
                                    saveFileHash.put(relativeParent, saveRules);
                                }
                                for (e = saveRules.elements(); e.hasMoreElements(); ) {
                                    Pattern p = (Pattern)e.nextElement();
                                    m1 = p.matcher(bmFile.getName());
                                    if (m1.matches() == true){
                                        DebugLog.println("CFPP> file " + bmFile.getPath() + " matches saveFiles rule, do not overwrite");
                                           saveFile = true;
                                           break;
                                    }
                                }
                            }
                        }

                        if (saveFile) {
                            saveOrRestoreFile(bmFile, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves every file recorded in saveFiles back from its __SAVE__ copy.
     */
    private void restoreBuildModuleFiles() {

        File saveFile;
        if (isPotentialPartialUpdates() == false)
            return ;

        if (saveFiles == null)
            return ;

        for (java.util.Enumeration e = saveFiles.keys(); e.hasMoreElements(); ) {
            saveFile = (File)e.nextElement();
            saveOrRestoreFile(saveFile, false);
        }
    }

    /**
     * True for an enabled service pack when at least one product it attaches to through
     * attachRegexp and attachVersionRegexp is not enabled.
     */
    protected boolean isProductRevertServicePack(String [] comps, String comp) {

        if ((ipp.productIsServicePackType(comp) == true) && (ipp.productIsEnabled(comp) == true)) {
            String[] targetProducts = ipp.getTargetDependProducts(comps, comp, "attachRegexp", "attachVersionRegexp");
            if (targetProducts == null)
                return false;

            for (int j = 0; j < targetProducts.length; j++) {
                String patchedComp = targetProducts[j];
                if (ipp.productIsEnabled(patchedComp) == false)
                    return true;
            }
        }

        return false;
    }

    /**
     * True for a service pack whose target products among the remote ones count as upgraded by
     * isUpgraded.
     */
    protected boolean isPatchingAnUpgraded(String product) {
        String []targetProducts;

        if (product == null)
            return false;

        if (ipp.productIsServicePackType(product) == false)
            return false;

        targetProducts = ipp.getTargetDependProducts(ipp.getRemoteProducts(), product, "attachRegexp", "attachVersionRegexp");
        if (targetProducts == null)
            return false;

        return isUpgraded(targetProducts);
    }

    /**
     * A product counts as upgraded when a local product with the same node name exists and any of
     * the first three entries from extractVersionStrings differ between the two versions.
     */
    protected boolean isUpgraded(String[] products) {
        String installedProduct;
        String installedVers;
        String upgradeVers;
        String [] iVers;
        String [] uVers;

        if (products == null)
            return false;

        String[] localProducts;
        localProducts = ipp.getLocalProducts();

        if (localProducts == null)
            return false;

        // localHash is built here when initVars has not filled it.
        if (localHash == null) {
            localHash = new java.util.Hashtable();
            for (int i = 0; i < localProducts.length; i++) {
                localHash.put(ipp.getNodeName(localProducts[i]), localProducts[i]);
            }
        }

        for (int i = 0; i < products.length; i++) {
            installedProduct = (String)localHash.get(ipp.getNodeName(products[i]));
            if (installedProduct == null)
                continue;

            installedVers = ipp.productVersionString(installedProduct, this.installerAccess.getEncryptionLevel());
            iVers = DistManUtils.extractVersionStrings(installedVers);
            upgradeVers = ipp.productVersionString(products[i], this.installerAccess.getEncryptionLevel());
            uVers = DistManUtils.extractVersionStrings(upgradeVers);
            for (int j=0; j<3; j++) {
                if (!iVers[j].equals(uVers[j])) {
                    DebugLog.println("CFPP> " + products[i] + " is being upgraded " +
                                    "because version " + installedVers +
                                    " is installed and we want to install " +
                                    upgradeVers + " so ignore do|doNotUpdate lines");
                    return true;
                }
            }
        }
        DebugLog.println("CFPP> None of these components is being upgraded");
        return false;
    }

    /**
     * Combined setter and getter: with set true it stores val and returns false, otherwise it
     * returns the stored value, so setGetCopying(false, false) only reads.
     */
    protected synchronized boolean setGetCopying(boolean set, boolean val) {
        DebugLog.println("CFPP> setGetCopying: " + set + "," + val + ":" + copying);
        if (set == true) {
            copying = val;
            return false;
        }
        return copying;
    }

    protected synchronized boolean setGetRenaming(boolean set, boolean val) {
        DebugLog.println("CFPP> setGetRenaming: " + set + "," + val + ":" + renaming);
        if (set == true) {
            renaming = val;
            return false;
        }
        return renaming;
    }

    protected synchronized boolean setGetCancelInstall(boolean set, boolean val) {
        DebugLog.println("CFPP> setGetCancelInstall: " + set + "," + val + ":" + cancelInstall);
        if (set == true) {
            cancelInstall = val;
            return false;
        }
        return cancelInstall;
    }

    /**
     * Cancel-listener callback: the string cancel pauses the zip read loops, any other string
     * resumes them, and null or non-string arguments change nothing.
     */
    public void installerExiting( Object arg ) {
    	DebugLog.println("CFPP> installerExiting called with: " + arg);
        if(arg == null) return;
    	if (arg instanceof String) {
    	    String argString = (String) arg;
    	    DebugLog.println("CFPP> string arg is " + argString);
    	    if(arg.equals("cancel")) {
    	        userPressedCancel = true;
    	    } else {
    	        userPressedCancel = false;
    	    }
    	}
    }

    /**
     * Builds one history record in fwSB and appends it to the history file in a single write:
     * header, run flags, products and build modules changed, and the current installation with
     * each product's modules.
     */
    public void writeHistoryFile( ) throws IOException {

        String[] bms;
        String [] remoteProducts;
        String [] localProducts;
        File historyFile;

        java.util.HashSet doneHash = new java.util.HashSet();
        DistManUtils.getLineSeparator();
        Date d;

        historyFile = installerAccess.getStandardLocation("historyFile");
        ServerLog.println("CFPP> write out history file: ", historyFile.getAbsolutePath());
        makeDirsSafely(historyFile.getParentFile());

        // Append mode keeps earlier records in the file.
        FileWriter fW = new FileWriter(historyFile, true);
        fwSB = new StringBuilder();
        
        appendln("########################");
        appendln("########################");
        if (installerAccess.isInstaller() == true) {
            appendln("######## INSTALL #######");
        } else {
            appendln("####### UNINSTALL ######");
        }
        appendln("########################");
        appendln("########################");
        appendln("");

        SimpleDateFormat formatter
                        = new SimpleDateFormat( "EEE MMM d kk:mm:ss zzz yyyy" );


        d = new Date();

        appendln("date: ", formatter.format(d).toString());
        appendln(d.getTime(), "timestamp msec: ");
        appendln("installdir: ", installerAccess.getInstallDir());

        if ( !installerAccess.isImageReaderInstall() ) {
            try{
                DSConnect dsc = installerAccess.getDSConnect();
                if(dsc != null) {
                    appendln("server: ", dsc.getURLBase());
                }
            }
            catch(IllegalAccessException e){ }
        }

        appendln(installerAccess.isSilentInstall(), "silent: ");
        appendln(installerAccess.isRevertLaunchInstall(), "revert: ");
        appendln(installerAccess.isRevertInstall(), "revert launch: ");
        appendln(installerAccess.isImageReaderInstall(), "image read: ");
        appendln(installerAccess.isImageWriterInstall(), "image write: ");
        appendln(installerAccess.isEditScriptInstall(), "edit script: ");
        appendln(installerAccess.isOverwriteInstall(), "overwrite: ");
        appendln(installerAccess.isConsoleInstall(),"console: ");
        
        File logFile = DebugLog.getDebugLogFile();
        appendln("logfile: ", (logFile == null ? "null" : logFile.getAbsolutePath()));
        appendln("");

        remoteProducts = ipp.getRemoteProducts();
        localProducts = ipp.getLocalProducts();

        appendln("## products changed ##");
        if (installerAccess.isInstaller() == true) {
            String localProduct;

            int installCount = 0;
            int reconfigCount = 0;
            boolean reinstall;

            // installCount counts the products listed here; disabled remote products that are not
            // partial are left out.
            for (int i = 0; i < remoteProducts.length; i++) {
                if(isProductEnabled(remoteProducts[i])==false) {
                    continue;
                }
                // Only list products that are installed for the first time or in a different version
                // than the one already installed; selecting the installed version is a reconfigure.
                reinstall = (localHash.get(ipp.getNodeName(remoteProducts[i])) != null);
                if( reinstall ) {
                    localProduct = (String)localHash.get(ipp.getNodeName(remoteProducts[i]));
                    if( remoteProducts[i].equals( localProduct ) ) {
                        continue;
                    }
                }
                installCount++;
                listProductHistoryInfo(remoteProducts[i], true, false);
                appendln("");
            }
            appendln(installCount, "products installed: ");
        } else {
            int uninstallCount = -1;
            if (localProducts != null) {
                for (int i = 0; i <localProducts.length; i++) {

                    if (ipp.productIsEnabled(localProducts[i]) == true) {
                        uninstallCount++;
                        listProductHistoryInfo(localProducts[i], false, false);
                        appendln("");
                    }
                }
                appendln(uninstallCount, "products uninstalled: ");
            }
        }
        appendln("");

        appendln("## buildmodules changed ##");
        appendln("");
        for (java.util.Enumeration e = buildModulesChangedVector.elements(); e.hasMoreElements(); ) {
            String bM = (String)e.nextElement();
            listBMHistoryInfo(bM, "");
            appendln("");
        }
        appendln(buildModulesChangedVector.size(), "buildmodules changed: ");
        appendln("");

        appendln("## current installation ##");
        appendln("");

        String [] products;
        // Pass 0 lists remote products, on install only and only enabled ones; pass 1 lists local
        // ones, and doneHash skips a canonical product already listed.
        for (int i = 0; i < 2; i++) {

            if( i == 0 ) {
                DebugLog.println( "CFPP> history: remote" );
                products = remoteProducts;
            } else {
                DebugLog.println( "CFPP> history: local" );
                products = localProducts;
            }

            if ( products != null ) {
                DebugLog.println( "CFPP> not null, continue" );
                DebugLog.println( "CFPP> " + products.length + " number" );
                if ( (i == 0) && (installerAccess.isInstaller() == false) ) {
                    continue;
                }

                for (int j = 0; j < products.length; j++) {
                    DebugLog.println("CFPP> examine: " + products[j]);
                    if( doneHash.contains( products[ j ] ) ) {
                    	continue;
                    }
                    DebugLog.println("CFPP> haven't done it yet");
                    if( installerAccess.isInstaller() && i == 0 && isProductEnabled(products[ j ]) == false ) {
                        continue;
                    }
                    DebugLog.println("CFPP> test1");
                    // on uninstall only products that stay installed are listed
                    if( !installerAccess.isInstaller() && ipp.productIsEnabled(products[ j ]) && !ipp.productIsUninstallType(products[ j ]) ) {
                        continue;
                    }

                    DebugLog.println("CFPP> list product history for " + products[j]);
                    listProductHistoryInfo(products[j], (i == 0), true);

                    bms = ipp.supportedBuildModules( products[j], installerAccess.getEncryptionLevel());
                    if (bms != null) {
                        for (int k = 0; k < bms.length; k++) {
                            listBMHistoryInfo(bms[k], "  ");
                            doneHash.add(products[j]);
                        }
                    }
                }
            }
        }

        appendln("");

        // fwSB is cleared after the write, so the append helpers work only inside this method.
        fW.write(fwSB.toString());
        fwSB = null;
        fW.close();
    }

    /**
     * Writes a product heading with a status suffix, then its version and canonical name; a remote
     * product is a reinstall when a local product shares its node name under a different canonical
     * name.
     */
    protected void listProductHistoryInfo( String product, boolean remote, boolean plain ) throws IOException {
        DistManUtils.getLineSeparator();
        String displayName;
        String groupName;
        boolean reinstall;
        String localProduct;

        displayName = ipp.getProductDisplayNameUS(product);
        groupName = ipp.getProductDisplayGroupUS(product);

        reinstall = ( localHash.get(ipp.getNodeName(product)) != null && remote );
        if( reinstall ) {
                localProduct = (String)localHash.get(ipp.getNodeName(product));
                if( product.equals( localProduct ) ) {
                        reinstall = false;
                }
        }

        // Service packs are tagged; other products join group and display name with / when a group
        // exists.
        if ( ipp.productIsServicePackType( product ) ) {
            append(displayName, " (service pack)");
        } else if ( groupName.equals("") ) {
            append(displayName);
        } else {
            append(groupName, " / ", displayName);
        }

        // Uninstall-type products and plain listings get no status suffix.
        if ( ( ipp.productIsUninstallType( product ) == false ) && plain == false ) {
            if( reinstall ) {
                    appendln(" (reinstall)");
            } else if ( remote ) {
                    appendln(" (install)");
            } else if ( installerAccess.isInstaller() == false ) {
                appendln(" (uninstall)");
            } else {
                appendln("");
            }
        } else {
          appendln("");
        }
        appendln("version: ", ipp.productVersionString( product, installerAccess.getEncryptionLevel()));
        appendln("canonical: ", product);
    }

    /**
     * Three lines per module, each after prefix: node name, version and canonical name.
     */
    protected void listBMHistoryInfo(String bm, String prefix) throws IOException {
        appendln(prefix, ipp.getNodeName(bm));
        appendln(prefix, "version: ", ipp.buildModuleVersion(bm));
        appendln(prefix, "canonical: ", bm);
    }

    /**
     * Adds the value of the first name= line, so name=a/BM_A adds a/BM_A; a read error is only
     * logged.
     */
    protected void removeAddToChangedVector(File contentsFile) {
        BufferedReader bR = DistManUtils.openBufferStream(contentsFile);
        String line = null;

        try {
            while ((line = bR.readLine()) != null) {
                if (line.startsWith("name=")) {
                    buildModulesChangedVector.add(line.substring(5));
                    break;
                }
            }
            bR.close();
        } catch (IOException ioe) {
            DebugLog.println("CFPP> io exception in removeAddToChangedVector: " + ioe);
            return;
        }
    }

    /**
     * Passes the error file's absolute path on as the entry name.
     */
    protected boolean bmFailedAskUser(Exception ioe, ProgressUpdater progressUpdater, long bytesRead, File errorFile) {
        String entryName = null;
        if(errorFile != null) {
            entryName = errorFile.getAbsolutePath();
        }
        return bmFailedAskUser(ioe, progressUpdater, bytesRead, entryName);
    }

    /**
     * Reports a failed BM, registers it as an installer error and asks retry or cancel; returns
     * true for retry, while cancel calls Cleanup.exit(1).
     */
    protected boolean bmFailedAskUser(Exception ioe, ProgressUpdater progressUpdater, long bytesRead, String entryName) {
        if(ioe != null) {
            DebugLog.println("CFPP> bmFailedAskUser: exception class: " + ioe.getClass().getName());
            Cleanup.printStackTrace(ioe, "CFPP> ");
        }

        // Image-reader runs with a ZipException first get a dialog naming the image entry that was
        // requested.
        if( installerAccess.isImageReaderInstall() && installerAccess.isFeatureEnabled("getLastRequestedEntry")  ) {
            if ( ioe instanceof ZipException ) {
                final String rbKey = "CopyFilesProgressPanel.errorImage";
                InstallImageReader iir = installerAccess.getInstallImageReader();

                InstallerDialog.errorMessage( msg( rbKey, iir.getImageFile().getAbsolutePath(), iir.getLastRequestedEntry() ) );
            }
        }

        ResourceBundle resourceBundle = installerAccess.getResourceBundle();
        String errTextString = null;
        final String[] rbKeys = {
            "CopyFilesProgressPanel.diskWriteError",
            "CopyFilesProgressPanel.diskWriteError2",
            "CopyFilesProgressPanel.diskWriteError3",
            "CopyFilesProgressPanel.diskWriteError4",
            "CopyFilesProgressPanel.diskWriteErrorConsole",
            "CopyFilesProgressPanel.diskWriteErrorConsole2",
            "CopyFilesProgressPanel.diskWriteErrorConsole3",
            "CopyFilesProgressPanel.diskWriteErrorConsole4"
        };
        // Console runs use the second half of rbKeys: rbShift 4 turns index 0 into
        // diskWriteErrorConsole.
        int rbShift = 0;
        if (installerAccess.isConsoleInstall()) {
            rbShift = 4;
        }

        // Sanitize entry parameter
        if(entryName != null) {
            entryName = entryName.trim();
            if("".equals(entryName)) {
                entryName = null;
            }
        }

        // Sanitize exception message
        String ioeMessage = null;
        if (ioe != null) {
            ioeMessage = ioe.getLocalizedMessage();
            if(ioeMessage == null || "".equals(ioeMessage.trim())) {
                ioeMessage = ioe.getClass().getName();
            }
        }

        DebugLog.println("CFPP> bmFailedAskUser: exception: " + (ioe == null ? "null" : ioe.toString()) + " entry: " + entryName);

        // The message depends on exception and entry: neither gives index 1, entry only 2,
        // exception only 0, and both 3.
        if (ioe == null) {
            if (entryName == null) {
                // no entry, no exception
                DebugLog.println("CFPP> no entry, no exception");
                errTextString = DistManUtils.msg(resourceBundle, rbKeys[1 + rbShift]);

            } else {
                // entry, no exception
                DebugLog.println("CFPP> entry, no exception");
                errTextString = DistManUtils.msg(resourceBundle, rbKeys[2 + rbShift], entryName);
            }
        } else {
            if (entryName == null) {
                // no entry, exception
                DebugLog.println("CFPP> no entry, exception");
                errTextString = DistManUtils.msg(resourceBundle, rbKeys[0 + rbShift], ioeMessage);
            } else {
                // entry, exception
                DebugLog.println("CFPP> entry, exception");
                errTextString = DistManUtils.msg(resourceBundle, rbKeys[3 + rbShift], entryName, ioeMessage);
            }
        }

        DebugLog.println("CFPP> rbShift " + rbShift + " <<>> " + errTextString);
        InstallerError ie = new InstallerError("Installer", 0,
                                        errTextString);
        installerAccess.registerError(ie);

        int option;

        option = ServerSideUtils.retryCancelDialog(installerAccess, installerAccess.getPanel(), errTextString);

        // 0 means retry
        if(option == 0) {
            // On retry, progress drops back by the bytes already counted for this attempt; the
            // field pu is adjusted whenever a progress updater was passed.
            if(progressUpdater != null) {
                pu.addVal(-1 * bytesRead);
            }
            return true;
        } else {
            Cleanup.exit(1);
        }
        return false;
    }

    private void debugDate(String prefix) {
        Date d;
        SimpleDateFormat formatter
                        = new SimpleDateFormat( "EEE MMM d kk:mm:ss zzz yyyy" );
        d = new Date();
        DebugLog.println(prefix + formatter.format(d).toString());
    }

    /**
     * BMs whose existing files saveBuildModuleFiles examines on install: for a normal product
     * those of the installed product with the same node name, or null when none is installed; for
     * a service pack those of each local product it patches, once per node name.
     */
    private String [] listSaveBuildModules(String product) {

        String localComp;
        String [] localProducts;
        String [] bms;
        String [] targetProducts;
        HashSet doneBMSet;
        Vector bmVector;

        DebugLog.println("CFPP> listSaveBuildModules for " + product);

        localProducts = ipp.getLocalProducts();
        if (localProducts == null) {
            return null;
        }

        if (ipp.productIsServicePackType(product) == false) {
            localComp = (String)localHash.get(ipp.getNodeName(product));
            DebugLog.println("CFPP> product " + product + " is an upgrade of " + localComp);
            if (localComp == null) {
                DebugLog.println("CFPP> no local product, skip");
                return null;
            }
            bms = ipp.supportedBuildModules(localComp, installerAccess.getEncryptionLevel());
            return bms;
        }

        bmVector = new Vector();
        doneBMSet = new HashSet();

        targetProducts = ipp.getTargetDependProducts(localProducts, product, "attachRegexp", "attachVersionRegexp");

        if (targetProducts == null) {
            DebugLog.println("CFPP> product " + product + " doesn't patch anything locally installed so skip");
            return null;
        }

        for (int i = 0; i < targetProducts.length; i++) {
            bms = ipp.supportedBuildModules(targetProducts[i], installerAccess.getEncryptionLevel());
            if (bms == null) {
               DebugLog.println("CFPP> product " + product + " patches " + targetProducts[i] + " but that has no bms, skip");
               continue;
            }
            for (int j = 0; j < bms.length; j++) {
                if (doneBMSet.contains(ipp.getNodeName(bms[j])) == true) {
                    continue;
                }
                DebugLog.println("CFPP> add to vector: " + bms[j]);
                doneBMSet.add(ipp.getNodeName(bms[j]));
                bmVector.add(bms[j]);
            }
        }

        return DistManUtils.vectorToArray(bmVector);
    }

    private void logEmptyLine() {
        DebugLog.print( 1, "" );
    }


    /******** Build Modules local download stuff ********/

    private boolean useDownloadDir() {
        // client has downloadDir functionality
        if(!installerAccess.isFeatureEnabled("downloadDir")) {
            DebugLog.println("CFPP> client does not have downloadDir functionality");
            return false;
        }
        DebugLog.println("CFPP> client has downloadDir functionality");

        // revert, or image reader -- do not use downloadDir functionality
        if(isRevertInstall() || installerAccess.isImageReaderInstall()) {
            DebugLog.println("CFPP> revert, or image writer, or reader -- do not use downloadDir functionality");
            return false;
        }

        // download zips into new directory
        DebugLog.println("CFPP> download zips into new directory");

        // Reaching here means the feature exists and the run is neither a revert nor an image
        // read.
        return true;

    }

    /**
     * Setup creates the download dir and, with testWrite, checks that it can be written; cleanup
     * deletes its direct children and then the dir, each deletion working only for files and empty
     * directories.
     */
    private void manageDownloadDir(boolean cleanup) {
        File dlFile = downloadDirFilename(null);
        if(!cleanup) {
            // before installBuildModules setup
            DebugLog.println("CFPP> DL creating directory " + dlFile.getAbsolutePath());
            makeDirsSafely(dlFile);
            if(installerAccess.isFeatureEnabled("testWrite")) {
                StringBuffer sb = new StringBuffer();
                sb.append(dlFile.getAbsolutePath());
                sb.append(File.separator);
                sb.append("writetest.txt");
                File testFile = new File(sb.toString());
                DistManUtils.testWrite(testFile, false, true);
            }
        } else {
            // after installBuildModules cleanup
            if(!dlFile.exists()) return;

            File[] children = dlFile.listFiles();
            if(children != null) {
                for(int i = 0; i < children.length; i++) {
                    deleteFileSafely(children[i]);
                }
            }
            deleteFileSafely(dlFile);
        }
    }

    /**
     * Without bmName returns the download dir itself; with it, a flat name from the BM's parent
     * path and node name with / replaced by commas, so parent a/b and node BM_A give a,b,BM_A.zip.
     */
    private File downloadDirFilename(String bmName) {
        String dlPath = null;

        if(installerAccess.isImageWriterInstall()) {
            dlPath = DistManUtils.imageDownloadDir(null).getAbsolutePath();
        } else {
            dlPath = installerAccess.getInstallDir() + File.separator + "install" + File.separator + "downloads";
        }

        if(bmName == null) {
            return new File(dlPath);
        }

        String bmPath = ipp.getParent(bmName, 3) + "/" + ipp.getNodeName(bmName);
        bmPath = bmPath.replace('/', ',');

        return new File(dlPath + File.separator + bmPath + ".zip");
    }

    /**
     * With checkFile false the path is returned unchecked; otherwise null comes back when the file
     * is missing, its length differs from a non-zero compressed_size, or its MD5 differs, so
     * compressed_size 1024 with a length of 1000 gives null.
     */
    private File calcDownloadFile(String bmName, boolean checkFile) throws
              IOException {
        File bmFile = downloadDirFilename(bmName);
        String bmPath = bmFile.getAbsolutePath();
        String targetSize, targetMD5, actualSize, actualMD5;

        if(!checkFile) {
            DebugLog.println("CFPP> DL file is " + bmFile.getAbsolutePath());
            return bmFile;
        }

        if(!bmFile.exists()) return null;

        targetSize = ipp.getProp(bmName, "compressed_size");
        targetMD5 = ipp.getProp(bmName, "md5");

        DebugLog.println("CFPP> expected target size for " + bmPath + " is  " + targetSize + " and MD5 is " + targetMD5);

        // check the size
        if(targetSize != null && !targetSize.equals("0")) {
            actualSize = String.valueOf(bmFile.length());
            if(!targetSize.equals(actualSize)) {
                DebugLog.println("CFPP> expected target size " + targetSize + " for " + bmName + " does not match downloaded file " + bmPath + " actual size of " + actualSize);
                return null;
            }
        }

        // check the md5 if available
        if(targetMD5 != null && installerAccess.isFeatureEnabled("calcMD5")) {

            // If the first MD5 calculation yields null, it is repeated with the second argument
            // false.
            actualMD5 = DistManUtils.calcMD5(bmFile, true);
            if(actualMD5 == null)
                actualMD5 = DistManUtils.calcMD5(bmFile, false);

            if(!targetMD5.equals(actualMD5)) {
                DebugLog.println("CFPP> expected target MD5 " + targetMD5 + " for " + bmName + " does not match downloaded file " + bmPath + " actual MD5 of " + actualMD5);
                return null;
            }
        }

        DebugLog.println("CFPP> DL file already exists no need to download again " + bmFile.getAbsolutePath());
        return bmFile;
    }

    /**
     * Fetches each BM of enabled products into the download dir, reusing a file that passes the
     * calcDownloadFile checks; a file that fails them is deleted first, and BMs already installed
     * are not downloaded; dummy installs only simulate 0..80 percent.
     */
    private void downloadBuildModules(java.util.Hashtable bmHash) {
        if(isDummyInstall()) {
            simulateProgress(0, 80);
            return;
        }

        String [] remoteProducts = ipp.getRemoteProducts();
        String remoteProductName;
        String remoteProduct;
        String [] remoteModules;
        Hashtable remoteHash = new Hashtable();
        File dlFile;

        mrh.dumpHash(bmHash, "bmHash (CFPP)");
        for (int i = 0; i < remoteProducts.length; i++) {
            if(isProductEnabled(remoteProducts[i])==true) {
                ServerLog.println("CFPP> remoteHash: " +ipp.getNodeName(remoteProducts[i]) +" == " + remoteProducts[i]);
                remoteHash.put(ipp.getNodeName(remoteProducts[i]), remoteProducts[i]);
            }
        }

        for (java.util.Enumeration e = bmHash.keys(); e.hasMoreElements(); ) {

            remoteProductName = (String)e.nextElement();
            DebugLog.println("CFPP> DL remoteProductName is " + remoteProductName);
            remoteProduct = (String)remoteHash.get(remoteProductName);
            DebugLog.println("CFPP> DL remoteProduct is " + remoteProduct);
            DebugLog.println("CFPP> DL BM for this product is: " + bmHash.get( remoteProductName));
            if (remoteProduct == null)
                continue;

            remoteModules = DistManUtils.scalarToArray((String)bmHash.get(remoteProductName));
            if(remoteModules == null) continue;

            for (int i = 0; i < remoteModules.length; i++) {

                // Download the buildmodule unless a valid downloaded file is already there
                DebugLog.println("CFPP> DL: download bm " + remoteModules[i]);

                dlFile = null;
                try {
                    dlFile = calcDownloadFile(remoteModules[i], true);
                } catch(IOException ioe) { } // do nothing
                if(dlFile == null) {
                    try {
                        dlFile = calcDownloadFile(remoteModules[i], false);
                    } catch(IOException ioe) { } // do nothing
                    if(dlFile != null && dlFile.exists()) deleteFileSafely(dlFile);

                    if(!isBuildModuleInstalled(remoteModules[i])) {
                        downloadBuildModule(remoteModules[i]);
                    }
                }
            }
        }
    }

    /**
     * Streams one BM zip into its download file, repeating until a read completes without a
     * SHA-256 mismatch or the user cancels.
     */
    private void downloadBuildModule(String bm) {
        ServerLog.println("CFPP> DL: download buildmodule ", bm);

        if (bm == null) {
            ServerLog.errorln("CFPP> ERROR: bm is null");
            return;
        }

        // Check if buildModule is enabled
        if (ipp.isBuildModuleEnabled(bm) == false)
            return;

        // boolean for whether a retry is needed
        boolean retryBm;

        long bytesRead;

        long  bytesSoFar;

        File dlFile;

        try {
            dlFile = calcDownloadFile(bm, false);
            if(installerAccess.isFeatureEnabled("testWrite")) {
                DistManUtils.testWrite(dlFile, false, true);
            }
        } catch(IOException ioe) {
            DebugLog.println("CFPP> IOException calculating dl file :" + ioe);
            return;
        }

        if(dlFile != null) ServerLog.println("CFPP> DL: download buildmodule ", bm, " into file ", dlFile.getAbsolutePath());
        // dsc writes the stream to this target, which is cleared again after the loop.
        dsc.setDownloadTargetFile(dlFile);

        retryBm = false;

        int retriesLeft = OPEN_STREAM_RETRY_COUNT;
        do {
            bytesRead = 0;
            bytesSoFar = 0;
            retryBm = false;

            // Open filestream on downloadable zip (including the suffix ".zip")
            String tmpErrorString = bm + ".zip";

            try {
                dsc.openZipStreams(null, tmpErrorString);
            } catch (Exception e) {
                // Silent runs, unless editing a script, wait 2000 ms per failed open: retriesLeft
                // is checked before it drops, so values 10 down to 0 allow 11 waits, and the next
                // failure registers an error and calls Cleanup.exit(1).
                if ( installerAccess.isSilentInstall() &&
                    !installerAccess.isEditScriptInstall()){
                    if (retriesLeft-- >= 0 ) {
                        try {
                            Thread.sleep(OPEN_STREAM_WAIT_TIME);
                        } catch (InterruptedException ie) {
                            //nothing to do
                        }
                    } else {
                        installerAccess.registerError(new InstallerError( "Installer",0,
                            msg("CopyFilesProgressPanel.failedToOpenBmZipStream", bm)));
                        Cleanup.exit(1);
                    }
                }
                // Each open failure goes through dlFailure, which asks the user and deletes the
                // partial file, and the loop tries again.
                dlFailure(e, bm, pu, 0, dlFile, false);
                retryBm = true;
                continue;
            }

            try {
                debugDate("CFPP> IBM 2 time: ");
                long debugTotal = 0;
                while ((bytesRead = dsc.readZipStream()) >= 0) {
                    while (userPressedCancel) {
                        try {
                            Thread.sleep( 100 );
                        } catch ( java.lang.InterruptedException ie ) {
                            // nothing to do.
                        }
                    }
                    if ( bytesRead == 0 ) {
                        continue;
                    }
                    bytesSoFar += bytesRead;
                    if ( newProgress() ) {
                        pu.addVal(bytesRead);
                    }
                    debugTotal += bytesRead;
                }
                // A complete read is checked by SHA-256; dlFailure returns true only on a
                // mismatch, which starts another attempt.
                retryBm = dlFailure(null, bm, pu, bytesSoFar, dlFile, true);
            } catch(IOException ioe) {
                // A read error deletes the partial file and starts another attempt.
                dlFailure(ioe, bm, pu, bytesSoFar, dlFile, false);
                retryBm = true;
            }
        } while(retryBm);
        dsc.closeOpenConnects();
        dsc.setDownloadTargetFile(null);
    }

    /*
     * Utility functions
     */

    private void setCancelEnabled(final boolean state) {
        if(consoleInstall){
            return;
        }
        ServerLog.println("CFPP> setCancelEnabled to ", Boolean.toString(state));
        final boolean localState = state;
        if(consoleInstall){
            return;
        }
        // Swing components are updated on the event dispatch thread: directly when already on it,
        // otherwise through invokeAndWait, which blocks until the button is updated; interruptions
        // and exceptions from the update are ignored.
        if(SwingUtilities.isEventDispatchThread()) {
            cancelButton.setEnabled(state);
            return;
        }
        Runnable r = new Runnable() { public void run() { cancelButton.setEnabled(localState); } };
        try {
            EventQueue.invokeAndWait(r);
        } catch(java.lang.InterruptedException e) {
        } catch(InvocationTargetException e) {
        }
    }

    /**
     * Picks the top message by phase and run type: the start phase uses the uninstall,
     * create-image, image-install or default text, both processing phases use create-image for
     * image writers and the processing text otherwise, and console runs show none.
     */
    private void setTopMessage() {
        if(consoleInstall) return;

        String msgKey = null;
        if(currentPhase == START_PHASE) {
            if(!installerAccess.isInstaller()) {
                msgKey = "CopyFilesProgressPanel.uninstallInformativeText";
            } else if(installerAccess.isImageWriterInstall()) {
                msgKey = "CopyFilesProgressPanel.informativeCreateImageText";
            } else if(installerAccess.isImageReaderInstall()) {
                msgKey = "CopyFilesProgressPanel.informativeImageInstallText";
            } else {
                msgKey = "CopyFilesProgressPanel.informativeText";
            }
        } else if ((currentPhase == PROCESSING1_PHASE) || (currentPhase == PROCESSING2_PHASE)) {
            if(installerAccess.isImageWriterInstall()) {
                msgKey = "CopyFilesProgressPanel.informativeCreateImageText";
            } else {
                msgKey = "CopyFilesProgressPanel.informativeProcessingText";
            }
        }
        topMessage = msg(msgKey);
        if (newProgress()) {
            if (pu != null) {
                pu.setProgressText(topMessage, null, -1);
            }
        }
    }

    private void simulateProgress(int startProgress, int endProgress) {
                // Sets each percent from start to end inclusive with a 10 ms pause, so 0..90 takes
                // 91 steps, about 0.9 seconds.
                for(int i=startProgress; i <= endProgress; i++) {
                    if (newProgress()) {
                        pu.setProgressText(null, null, i);
                    }
                    try{
                        Thread.sleep(10);
                    } catch(java.lang.InterruptedException ex) { }
                }
    }

    /**
     * Failures are logged at debug level 19 instead of thrown; File.delete removes a directory
     * only when it is empty.
     */
    private void deleteFileSafely(File aFile) {
        boolean deleteSucceeded = aFile.delete();
        if (!deleteSucceeded) {
            DebugLog.debug(19, "CFPP> Warning: " + aFile.getPath() + " could not be deleted");
        }
    }

    /**
     * A failed rename is logged at debug level 19 and the caller carries on.
     */
    private void renameFileSafely(File aFile, File aNewFile) {
        boolean renameSucceeded = aFile.renameTo(aNewFile);
        if (!renameSucceeded) {
            DebugLog.debug(19, "CFPP> Warning: renaming of " + aFile.getPath() + " to " + aNewFile.getPath() + " failed!");
        }
    }
    
    /**
     * Missing directories are created with all parents; the result is judged by exists(), so an
     * existing directory counts as success.
     */
    private void makeDirsSafely(File aDir) {
        aDir.mkdirs();
        if (!aDir.exists()) {
            DebugLog.debug(19, "CFPP> Warning: " + aDir.getPath() + " could not be created");
        }
    }

    /**
     * True only when the BM's contents file, found by its multi-root number, has a name= line
     * equal to the full canonical BM; image-writer reverts, a missing or unreadable file, or
     * another name give false.
     */
    private boolean isBuildModuleInstalled(String bm) {
        String multiRootNo;
        File contentsFile;
        BufferedReader bR;
        String line;

        DebugLog.println("CFPP> isBuildModuleInstalled? BM "+bm);
        if(installerAccess.isImageWriterInstall() && isRevertInstall()) {
            DebugLog.println("CFPP> isBuildModuleInstalled? No, writeImage/Revert");
            return false;
        }
        multiRootNo = mrh.getMultiRootNo(ipp.getParent(bm, 1));
        contentsFile = mru.contentsFile(ipp.getNodeName(bm), multiRootNo);
        ServerLog.println("CFPP> contents file is " + contentsFile.getAbsolutePath());

        if(!contentsFile.exists()) {
            DebugLog.println("CFPP> isBuildModuleInstalled? No, contents file not there");
            return false;
        }

        bR = DistManUtils.openBufferStream(contentsFile);
        line = null;
        if(bR == null) {
            DebugLog.println("CFPP> isBuildModuleInstalled? No, cannot read contents file");
            return false;
        }

        try {
            while ((line = bR.readLine()) != null) {
                if (line.startsWith("name=")) {
                    line = line.substring(5);
                    if(line.equals(bm)) {
                        DebugLog.println("CFPP> isBuildModuleInstalled? Yes");
                        bR.close();
                        return true;
                    }
                }
            }
            bR.close();
        } catch(IOException ioe) {
            ServerLog.logException("CFPP> isBuildModuleInstalled? No, exception reading contents file", ioe);
            return false;
        }
        ServerLog.println("CFPP> isBuildModuleInstalled? No, BM does not match");
        return false;
    }

    /**
     * Caches the newProgressUpdater feature on first use, since it is checked many times per run.
     */
    private boolean newProgress() {
        if (newProgress == null) {
            newProgress = new Boolean(this.installerAccess.isFeatureEnabled("newProgressUpdater"));
        }
        return newProgress.booleanValue();
    }


    /**
     * True when the feature is on, the product is enabled, and one of its installer panels has
     * stage PostFileCopy, read from <product>/panels/<panel>; ProvisioningDownload products give
     * false while provisioning core products exist.
     */
    private boolean isPartialConfigProduct(String product) {
        if (!installerAccess.isFeatureEnabled("partialConfigClient")) {
            return false;
        }

        Set<String> provisioningCoreTypeProducts = new HashSet<String>();
        // Local provisioning core products are checked first, and enabled remote ones only when
        // none are local.
        provisioningCoreTypeProducts.addAll( ipp.filterProducts("localProducts&&flag==ProvisioningCoreType"));
        if (provisioningCoreTypeProducts.isEmpty()) {
            provisioningCoreTypeProducts.addAll(ipp.filterProducts("remoteProducts&&enabled&&flag==ProvisioningCoreType"));
        }
        if (ipp.productIsOfType(product, "ProvisioningDownload")
                && !provisioningCoreTypeProducts.isEmpty()) {
            ServerLog.println("CFPP> product ", product,
                    " has ProvisioningDownload flag, do not set sagPartialConfig ",
                    " flag");
            return false;
        }
        if (!isProductEnabled(product)) {
            return false;
        }
        String[] panels = ipp.getInstallerPanels(product);
        if (panels == null) {
            return false;
        }
        for (int i = 0; i < panels.length; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append(product);
            sb.append("/panels/");
            sb.append(panels[i]);

            String stage = ipp.getProp(sb.toString(), "stage");


            if ("PostFileCopy".equals(stage)) {
                ServerLog.println("CFPP> product ", product,
                        " has config panel ", panels[i]);
                return true;
            }
        }
        return false;
    }

    /**
     * Helpers for writeHistoryFile; they need fwSB, which is set only while that method runs.
     */
    private StringBuilder append(String... strings) {
        for(int i = 0; i < strings.length; i++) {
            fwSB.append(strings[i]);
        }
        return fwSB;
    }

    private StringBuilder appendln(String... strings) {
        append(strings);
        return fwSB.append(DistManUtils.getLineSeparator());
    }

    /**
     * The value follows the strings: appendln(true, "silent: ") writes silent: true and a line
     * separator.
     */
    private StringBuilder appendln(boolean boolValue, String... strings) {
        append(strings);
        append(Boolean.toString(boolValue));
        return fwSB.append(DistManUtils.getLineSeparator());
    }

    private StringBuilder appendln(int intValue, String... strings) {
        append(strings);
        append(Integer.toString(intValue));
        return fwSB.append(DistManUtils.getLineSeparator());
    }

    private StringBuilder appendln(long longValue, String... strings) {
        append(strings);
        append(Long.toString(longValue));
        return fwSB.append(DistManUtils.getLineSeparator());
    }

    /**
     * A dummy install skips copying unless the dummyInstall switch lists filecopy, in which case
     * files are copied as usual.
     */
    private boolean isDummyInstall() {
        if (!installerAccess.isDummyInstall()) {
            ServerLog.println("CFPP> not dummyInstall");
            return false;
        }
        List switchList;
        switchList = installerAccess.getCommandLineMultiSwitch("dummyInstall");
        if(switchList != null) {
            Iterator i = switchList.iterator();
            String option = null;
            while(i.hasNext()) {
                option = (String)i.next();
                if(option.equals("filecopy")) {
                    ServerLog.println("CFPP> -dummyInstall used with filecopy, copy files");
                    return false;
                }
            }
        }
        ServerLog.println("CFPP> dummyInstall");
        return true;
    }

    /**
     * Partial products count as enabled even when ipp reports them disabled.
     */
    private boolean isProductEnabled(String product) {
        if (ipp.productIsEnabled(product)) {
            return true;
        }
        if (partialProductsSet != null) {
            if (partialProductsSet.contains(product)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or missing files are not links; with the isSymLink feature DistManUtils decides and an
     * IOException means not a link, otherwise a file helper is asked.
     */
    private boolean isSymLink(File file) {
        IFileHelper fH;
        if(file == null) {
            return false;
        }
        if(!file.exists()) {
            return false;
        }
        if(installerAccess.isFeatureEnabled("isSymLink")) {
            try {
                return DistManUtils.isSymLink(file);
            } catch(IOException ioe) { // Invalid path or some other IO error
                return false;
            }
        }
        fH = installerAccess.createFileHelper(file);
        return fH.isSymLink();
    }


    /**
     * Returns true when downloadBuildModule should try again. A finished read passes unless the
     * client supports SHA-256, the BM has a sha256 prop, dsc computed one, they differ and
     * -skipSHA256Check is absent; a failed read always asks the user, and both failure cases close
     * connections and delete the partial file.
     */
    private boolean dlFailure(Exception ioe, String bm, ProgressUpdater progressUpdater, long bytesSoFar, File dlFile, boolean sha256Check) {
        DSConnect dsc = null;
        try {
            // Without a DSConnect, failed reads are retried and SHA-256 checks pass.
            dsc = installerAccess.getDSConnect();
        } catch(IllegalAccessException iae) {
            ServerLog.errorln("CFPP> cannot get DSC object in dlFailure");
            return !sha256Check;
        }
        File lastErrorFile = dsc.getLastErrorFile();

        if(sha256Check) {
            ServerLog.println("CFPP> sha256check for ", bm);
            if(!installerAccess.isFeatureEnabled("dscSHA256")) {
                ServerLog.println("CFPP> sha256check: no cluent support");
                return false;
            }
            // get the sha256 from the server
            String sha256Server = ipp.getProp(bm, "sha256");
            if(sha256Server == null || "".equals(sha256Server)) {
                ServerLog.println("CFPP> sha256check: not set on BM");
                return false;
            }

            // get the sha256 calculated by the dsc
            String sha256Client = dsc.getSHA256Checksum();
            if(sha256Client == null) {
                ServerLog.println("CFPP> sha256check: not calculated by DSC");
                return false;
            }

            // compare values
            if(DistManUtils.safeEquals(sha256Client, sha256Server)) {
                ServerLog.println("CFPP> sha256 matches: ", sha256Client);
                return false;
            }

            if(installerAccess.getCommandLineMultiSwitch("skipSHA256Check") != null) {
                ServerLog.warning("CFPP> SHA256 checksum for buildmodule ",
                        bm, " is ", sha256Client, " but the server reports",
                        " that it should be ", sha256Server,
                        " data may be corrupted.", " -skipSHA256Check means we continue");
                return false;
            }

            // bad sha256 detected, deal with data corruption!
            ioe = new Exception(msg("CopyFilesProgressPanel.sha256Error", sha256Client, sha256Server));
            // The mismatch is reported like a download error, and cancel in that dialog calls
            // Cleanup.exit(1).
            bmFailedAskUser(ioe, pu, bytesSoFar, dlFile);
        } else {
            ServerLog.println("CFPP> IOException in DL CopyFilesProgressPanel " + ioe.toString());
            Cleanup.printStackTrace(ioe, "CFPP> ");

            bmFailedAskUser(ioe, pu, bytesSoFar, lastErrorFile);
        }

        dsc.closeOpenConnects();
        if(dlFile.exists()) {
            deleteFileSafely(dlFile);
        }

        return true;
    }

}
