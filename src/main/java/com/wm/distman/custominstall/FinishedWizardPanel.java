/*
 * Drives the last wizard step of an install or uninstall. On execute it adds or removes shortcuts
 * and appends a line to audit.log. It then reports registered errors and any new migration log,
 * either as header rows in the GUI or as console text, and offers to launch the update manager
 * after interactive installs. The continue step writes Windows cleanup batch files, registers the
 * panel as an exit listener and, in non-interactive runs, may end the process through
 * Cleanup.exit. The fields browserAvailable, umm and launchUpdateManager carry decisions from the
 * display and execute steps to the continue and exit steps.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.IStartMenuHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.helpers.RegistryHelperWrapper;
import com.wm.distman.helpers.StartMenuHelperException;
import com.wm.distman.install.BrowserLauncher;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.Console;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DSConnect;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.ISAGEnvironment;
import com.wm.distman.install.ISAGEnvironmentManager;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerExitListener;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.SilentDialogTerminator;
import com.wm.distman.install.SilentInstallManager;
import com.wm.distman.install.TempFilesUtils;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Registered as a wizard panel for the install-end stage; implementing InstallerExitListener lets
 * installerExiting run once installOkToContinue has added this panel as an exit listener.
 */
@CustomPanel(name = "FinishedWizardPanel", type = PanelTypes.WIZARD_PANEL, stage = Stages.INSTALLEND_STAGE, rankBias = "100", flags = "CoreInstallerType", resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages")
public class FinishedWizardPanel extends ReadyFinishWizardPanel implements InstallerExitListener {
   /**
    * cleanupRegistry deletes the environment value under this key and under the WOW6432Node
    * variant, so both the native and the 32-bit registry views are covered.
    */
   private static final String SAG_ENVIRONMENTS_REGISTRY_KEY = "SOFTWARE\\Software AG\\Installer\\Environments";
   private static final String SAG_ENVIRONMENTS_REGISTRY_KEY_32_BIT = "SOFTWARE\\WOW6432Node\\Software AG\\Installer\\Environments";
   /**
    * Display name of the start-menu shortcut that a full Windows uninstall removes from the Tools
    * subfolder.
    */
   private static final String UPDATE_MANAGER_11_0 = "Update Manager 11.0";
   /**
    * Cached result of browserAvailable(); it stays false until that method runs, and while false,
    * messages are shown as plain text with no clickable link.
    */
   private boolean browserAvailable;
   /**
    * Replaced by a new instance on every initUpdateManager call; installerExiting uses the latest
    * one to start the launch.
    */
   private UpdateManagerManager umm;
   /**
    * Set from the console yes/no query in installExecute, or from the checkbox in
    * installOkToContinue.
    */
   private boolean launchUpdateManager;
   /**
    * Stays null unless addFooter found an update manager, so installOkToContinue tests for null
    * before reading it.
    */
   private JCheckBox updateManagerCheckBox;

   /**
    * addLPHeaderText calls the same base builder with the same prefix but passes true instead of
    * false.
    */
   protected String genHeaderText() {
      return super.genHeaderText("FinishedWizardPanel.", false);
   }

   void displayProductsConsole(boolean headerText, boolean isReady) {
      // The feature flag is tested first, so isDockerCreateImage is only queried when the
      // installer supports that feature.
      if (this.installerAccess.isFeatureEnabled("dockerCreateImageEnabled") && this.installerAccess.isDockerCreateImage()) {
         ServerLog.print("RFWP> Skip products installation reporting during docker image creation.");
      } else {
         super.displayProductsConsole(headerText, isReady);
         // The failure listing appears only in the finished (not ready) view, outside image-writer
         // runs, and only while an installation is actually running.
         if (!isReady && !this.installerAccess.isImageWriterInstall() && this.installerAccess.isFeatureEnabled("isInstalling") && this.installerAccess.isInstalling()) {
            int products;
            // The generic failure heading is printed only when the main tree has at least one
            // counted leaf; the tree itself is printed either way.
            if (this.countLeaves((ComponentSelectTreeNode)this.tree.getRoot(), false) > 0) {
               System.out.println(this.msg("FinishedWizardPanel.installGenericFailedConsole"));
               System.out.println(" ");
            }

            this.displayConsoleTree(this.tree, isReady, false);
            // The second tree may be null; it is printed with its own heading only when it has
            // counted leaves.
            if (this.treeLPs != null) {
               products = this.countLeaves((ComponentSelectTreeNode)this.treeLPs.getRoot(), false);
               if (products > 0) {
                  System.out.println(" ");
                  System.out.println(this.msg("FinishedWizardPanel.installGenericFailedLPConsole"));
                  System.out.println(" ");
                  this.displayConsoleLPTree(this.treeLPs, isReady, false);
               }
            }
         }

      }
   }

   public void addHeaderPanel(GridBagLayout gbl, GridBagConstraints gbc) {
      // browserAvailable must be refreshed before the status methods run, because displayURLMsg
      // reads the field to choose between a link and plain text.
      this.browserAvailable();
      this.testSettings();
      super.addHeaderPanel(gbl, gbc);
      // Each status method returns true only when it added rows, and the extra gridy step then
      // leaves a gap row before the next block.
      if (this.displayErrorStatus(gbl, gbc)) {
         ++gbc.gridy;
      }

      if (this.displayMigrationStatus(gbl, gbc)) {
         ++gbc.gridy;
      }

   }

   protected void addLPHeaderText(DMPanel topPanel, GridBagLayout gBL, GridBagConstraints gBC) {
      String msg = this.genHeaderText("FinishedWizardPanel.", true);
      // Console output is skipped when the message is empty; the GUI path adds the label even for
      // an empty message.
      if (this.consoleInstall) {
         if (!"".equals(msg)) {
            System.out.println("");
            System.out.println("");
            System.out.println(msg);
         }
      } else {
         // The label goes in the next grid row, stretched horizontally, with 10-pixel left and
         // right insets.
         DMLabel label = new DMLabel(msg);
         ++gBC.gridy;
         gBC.fill = GridBagConstraints.HORIZONTAL;
         gBC.weighty = 0.0D;
         gBC.insets = new Insets(0, 10, 0, 10);
         gBL.setConstraints(label, gBC);
         topPanel.add(label);
      }

   }

   protected void addFooter(DMPanel topPanel, GridBagLayout gBL, GridBagConstraints gBC) {
      // The checkbox appears only when initUpdateManager returns true, and it starts out selected,
      // so launching is the default unless the user clears it.
      if (this.initUpdateManager()) {
         this.updateManagerCheckBox = new JCheckBox(this.msg(ServerSideUtils.isAnyWindows() ? "FinishedWizardPanel.launchUpdateManagerGUIWindows" : "FinishedWizardPanel.launchUpdateManagerGUIUNIX"));
         this.updateManagerCheckBox.setSelected(true);
         ++gBC.gridy;
         gBC.weightx = 0.0D;
         gBC.weighty = 0.0D;
         gBC.fill = GridBagConstraints.NONE;
         gBC.insets = new Insets(6, 10, 6, 10);
         gBL.setConstraints(this.updateManagerCheckBox, gBC);
         topPanel.add(this.updateManagerCheckBox);
      }
   }

   /**
    * Re-adds the base header; uninstallExecute uses it on the console path, and the constant true
    * always produces the trailing blank line there.
    */
   private boolean displayStatus(GridBagLayout gbl, GridBagConstraints gbc) {
      super.addHeaderPanel(gbl, gbc);
      return true;
   }

   private boolean displayErrorStatus(GridBagLayout gBL, GridBagConstraints gBC) {
      ServerLog.println("FWP> displayErrorStatus");
      // Runs first so that a failed registry write registered here is included in the count read
      // on the next line.
      this.finalizeRegistryHelperWrapper();
      int numErrors = ServerSideUtils.numErrorsRegistered(this.installerAccess);
      String msg = null;
      String urlMsg = null;
      ServerLog.println("FWP> numErrors registered ", Integer.toString(numErrors));
      if (numErrors == 0) {
         return false;
      } else {
         Vector errorVector = this.installerAccess.getInstallerErrors();
         StringBuilder message = new StringBuilder();
         Enumeration e = errorVector.elements();

         // The inner do-while consumes errors without using them when warningFinishPopup is
         // disabled. Otherwise, each error flagged as a finish popup adds its message plus a
         // newline. Once the enumeration is exhausted, the popup and log-file messages are
         // produced and the method returns.
         while(true) {
            InstallerError ie;
            do {
               if (!e.hasMoreElements()) {
                  if (message.length() > 0) {
                     // Drops the final newline so the dialog text does not end with an empty line.
                     message.setLength(message.length() - 1);
                     if (this.installerAccess.isInteractiveInstall()) {
                        InstallerDialog.warningMessage(message.toString());
                     } else {
                        // A non-interactive run shows the warning with a timeout property of 30000
                        // rather than waiting for the user.
                        Hashtable<String, String> props = new Hashtable<>();
                        props.put("timeout", "30000");
                        DistManGUIUtils.displayWarning(message.toString(), props);
                     }
                  }

                  String logFilename = this.logFileName();
                  File logFile = new File(logFilename);
                  // Without a log file, the message names only the error count, uses the singular
                  // key for exactly one error, and has no link.
                  if (!logFile.exists()) {
                     ServerLog.println("FWP> no log file but errors were registered");
                     if (numErrors == 1) {
                        msg = this.msg("FinishedWizardPanel.errorNoLog");
                     } else {
                        msg = this.msg("FinishedWizardPanel.errorsNoLog", Integer.toString(numErrors));
                     }

                     this.displayURLMsg(gBL, gBC, msg, null, null);
                     return true;
                  } else {
                     File[] logFiles = null;
                     // The debug-log file list is used when that feature exists; otherwise the
                     // single file computed above is used.
                     if (this.installerAccess.isFeatureEnabled("getDebugLogFiles")) {
                        logFiles = this.installerAccess.getDebugLogFiles();
                     } else {
                        logFiles = new File[1];
                        logFiles[0] = logFile;
                     }

                     ServerLog.println("FWP> # log files: ", Integer.toString(logFiles.length));
                     // All paths are joined with single spaces for the no-browser message; two
                     // files give "/x/a.txt /x/b.txt".
                     StringBuffer noBrowserFileBuf = new StringBuffer();

                     for(int i = 0; i < logFiles.length; ++i) {
                        if (i > 0) {
                           noBrowserFileBuf.append(" ");
                        }

                        noBrowserFileBuf.append(logFiles[i].getAbsolutePath());
                     }

                     for(int i = 0; i < logFiles.length; ++i) {
                        logFile = logFiles[i];
                        logFilename = logFile.getAbsolutePath();
                        // The key is composed from the mode and the error count. An install with 1
                        // error gives FinishedWizardPanel.installErrorNoBrowser and
                        // ...installErrorBrowser; an uninstall with 3 errors gives
                        // ...uninstallErrorsNoBrowser and ...uninstallErrorsBrowser.
                        StringBuffer errorKeySB = new StringBuffer();
                        errorKeySB.append("FinishedWizardPanel.");
                        errorKeySB.append(this.installerAccess.isInstaller() ? "install" : "uninstall");
                        errorKeySB.append(numErrors == 1 ? "Error" : "Errors");
                        StringBuffer errorKeyNoURLSB = new StringBuffer(errorKeySB.toString());
                        errorKeyNoURLSB.append("NoBrowser");
                        StringBuffer errorKeyURLSB = new StringBuffer(errorKeySB.toString());
                        errorKeyURLSB.append("Browser");
                        DebugLog.println("FWP> key for msg is " + errorKeyNoURLSB.toString());
                        DebugLog.println("FWP> key for urlMsg is " + errorKeyURLSB.toString());
                        msg = this.msg(errorKeyNoURLSB.toString(), Integer.toString(numErrors), noBrowserFileBuf.toString());
                        if (this.browserAvailable) {
                           urlMsg = this.msg(errorKeyURLSB.toString(), Integer.toString(numErrors));
                        }

                        // Only the first file carries the linked heading, so later files add just
                        // a link row. Without a browser the loop stops after one pass, because msg
                        // already lists every path.
                        this.displayURLMsg(gBL, gBC, msg, i == 0 ? urlMsg : null, logFile);
                        if (!this.browserAvailable) {
                           break;
                        }
                     }

                     return true;
                  }
               }

               ie = (InstallerError)e.nextElement();
            } while(!this.installerAccess.isFeatureEnabled("warningFinishPopup"));

            if (ie.isFinishPopup()) {
               message.append(ie.getMessage()).append('\n');
            }
         }
      }
   }

   private boolean displayMigrationStatus(GridBagLayout gBL, GridBagConstraints gBC) {
      // Migration status is reported only by the installer, and only when the log exists and was
      // modified since the timestamp stored as MigrationLogTimestamp.
      if (!this.installerAccess.isInstaller()) {
         return false;
      } else {
         File migrateLogFile = ServerSideUtils.migrateLogFile(this.installerAccess);
         if (migrateLogFile == null) {
            return false;
         } else {
            String migrateMsg1 = null;
            String migrateMsg2 = null;
            if (!migrateLogFile.exists()) {
               return false;
            } else {
               // Both timestamps are compared as decimal strings of lastModified milliseconds, so
               // any change to the file's modification time counts as new.
               String nowTSString = Long.toString(migrateLogFile.lastModified());
               String oldTSString = ServerSideUtils.getPackageGlobalVar(this.installerAccess, this.getClass(), "MigrationLogTimestamp");
               ServerLog.println("FWP> old migrate TS: ", oldTSString, " new migrate TS: ", nowTSString);
               if (oldTSString != null && nowTSString.equals(oldTSString)) {
                  ServerLog.println("FWP> timestamp on migrationLog.txt is unchanged do not display");
                  return false;
               } else {
                  String migrateMsg = this.msg("FinishedWizardPanel.migrateLogNoBrowser", migrateLogFile.getAbsolutePath());
                  String migrateURLMsg = this.msg("FinishedWizardPanel.migrateLogBrowser");
                  this.displayURLMsg(gBL, gBC, migrateMsg, migrateURLMsg, migrateLogFile);
                  return true;
               }
            }
         }
      }
   }

   private void displayURLMsg(GridBagLayout gBL, GridBagConstraints gBC, String msg, String urlMsg, File file) {
      ServerLog.println("FWP> displayURLmsg: no url msg is: " + msg);
      ServerLog.println("FWP> displayURLmsg: url msg is: " + urlMsg);
      ServerLog.println("FWP> displayURLmsg: file is: " + (file == null ? "" : file.getAbsolutePath()));
      URL url = null;
      // A failed file-to-URL conversion is only logged; url stays null and the message falls back
      // to plain text.
      if (file != null) {
         try {
            url = file.toURI().toURL();
         } catch (Exception e) {
            DebugLog.println("FWP> exception while trying to create URL from file " + file);
         }
      }

      if (url != null) {
         ServerLog.println("FWP> displayURLmsg: url is " + url.toExternalForm());
      }

      // The console shows only msg, never urlMsg or the file link. An interactive console waits
      // for the user to acknowledge it; otherwise the text is printed.
      if (this.consoleInstall) {
         if (this.installerAccess.isInteractiveInstall()) {
            ServerLog.println("FWP> OkQuery " + msg);
            Console.OkQuery(msg);
         } else {
            ServerLog.println("FWP> print out " + msg);
            System.out.println("");
            System.out.println(msg);
         }

      } else {
         // The GUI uses the link wording only when a browser exists and the URL was built;
         // otherwise it uses the plain message with the file path.
         String text = urlMsg;
         if (!this.browserAvailable || url == null) {
            text = msg;
         }

         if (text != null) {
            ServerLog.println("FWP> set finished message to: " + text + "\n");
            DMLabel headerMessage = new DMLabel(text);
            headerMessage.setLineWrap(true);
            Font font = headerMessage.getFont();
            font = font.deriveFont(Font.BOLD);
            headerMessage.setFont(font);
            headerMessage.setForeground(Color.RED);
            headerMessage.setEditable(false);
            gBC.gridx = 0;
            ++gBC.gridy;
            gBC.weightx = 1.0D;
            gBC.weighty = 0.0D;
            gBC.anchor = GridBagConstraints.WEST;
            gBC.fill = GridBagConstraints.BOTH;
            // The insets are set on the panel's own gbc field, not on the gBC passed in, so this
            // label is laid out with whatever insets gBC already carries.
            this.gbc.insets = new Insets(0, 0, 0, 0);
            this.headerPanel.add(headerMessage, gBC);
            ++gBC.gridy;
            if (!this.browserAvailable || url == null) {
               return;
            }
         }

         // Both listeners receive the URL and the header panel, so clicks and key presses on the
         // label act on the same target.
         String urlText = this.msg("FinishedWizardPanel.urlText", file == null ? url.toExternalForm() : file.getAbsolutePath());
         JLabel urlLabel = new JLabel(urlText);
         ServerLabelURLMouseListener sluml = new ServerLabelURLMouseListener(this.installerAccess, this.headerPanel, url);
         ServerLabelURLKeyListener slukl = new ServerLabelURLKeyListener(this.installerAccess, this.headerPanel, url);
         urlLabel.addMouseListener(sluml);
         urlLabel.addKeyListener(slukl);
         DebugLog.println("FWP> add urlLabel with text: " + urlText);
         gBC.anchor = GridBagConstraints.SOUTHWEST;
         gBC.insets = new Insets(0, 5, 0, 0);
         this.headerPanel.add(urlLabel, gBC);
         ++gBC.gridy;
      }
   }

   public boolean setupGUI() {
      // Setup stops and reports failure if the base panel fails. Otherwise focus is placed on the
      // Finish button so the user can end the wizard directly.
      if (!super.setupGUI(false)) {
         return false;
      } else {
         this.installerAccess.getFinishButton().setFocusControl(this.installerAccess.getFinishButton(), this.installerAccess.getFinishButton());
         this.installerAccess.getFinishButton().requestFocus();
         return true;
      }
   }

   protected void logSession() {
      ServerLog.println("FWP> logSession ()");

      try {
         DSConnect dsc = this.installerAccess.getDSConnect();
         // The G protocol path sends the download list directly. The other path first checks
         // reflectively that the connection class has a public logSession method, then sends only
         // when the connect state is at least 1.
         if (this.installerAccess.isFeatureEnabled("gprotocol") && dsc.isProtocolGSupported()) {
            DebugLog.println("FWP> logSession: talking to G protocol server, logging");
            dsc.logSession(DistManUtils.getDownloadList());
         } else {
            boolean hasPublicLogSession = false;
            Class dsClass = dsc.getClass();
            Method[] dsMethods = dsClass.getMethods();

            for(int i = 0; i < dsMethods.length; ++i) {
               if (dsMethods[i].getName().equals("logSession")) {
                  int modifiers = dsMethods[i].getModifiers();
                  if (Modifier.isPublic(modifiers)) {
                     hasPublicLogSession = true;
                  }
               }
            }

            DebugLog.println("FWP> logSession: hasPublicLogSession=" + (hasPublicLogSession ? "TRUE" : "FALSE"));
            if (hasPublicLogSession && dsc != null && dsc.getConnectState() >= 1) {
               dsc.logSession(DistManUtils.getDownloadList());
            }

         }
      } catch (IllegalAccessException e) {
         DebugLog.println("FWP> logSession: log will not be sent: " + e);
      }
   }

   /**
    * Builds the download list that logSession sends, which is why installExecute calls this method
    * first.
    */
   private void generateFinishList() {
      this.ipp = this.installerAccess.getInstallerProductProps();
      String[] products = this.ipp.getRemoteProducts();
      Vector downloadLog = new Vector();

      for(int i = 0; i < products.length; ++i) {
         // Disabled products are skipped, as are names ending in "/CustomInstall".
         if (this.ipp.productIsEnabled(products[i]) && !products[i].trim().endsWith("/CustomInstall")) {
            this.ipp.getPrettyName(products[i]);
            String productNameUS = this.ipp.getPrettyNameUS(products[i]);
            String canonName = products[i];
            String productVersion = this.ipp.productVersionString(products[i], this.installerAccess.getEncryptionLevel());
            // The "Version " prefix is 8 characters. "Version 10.5 " becomes "10.5", while a bare
            // "Version " is left as it is and trimmed to "Version".
            if (productVersion.startsWith("Version ") && productVersion.length() > 8) {
               productVersion = productVersion.substring(8);
            }

            productVersion = productVersion.trim();
            // Each entry has the form canon,"version","US name", for example p/x,"10.5","Product".
            downloadLog.add(canonName + ",\"" + productVersion + "\",\"" + productNameUS + "\"");
         }
      }

      // When no product qualifies, the existing download list is left unchanged rather than
      // cleared.
      if (downloadLog.size() > 0) {
         DistManUtils.setDownloadList(downloadLog.toArray());
      }

   }

   /**
    * The order is: shortcuts, audit entry, silent log properties, image-script rewrite, finish
    * list and session log, edit-script cleanup, console reporting, then base execution.
    */
   public boolean installExecute() {
      WindowsShortcutManager wsm = new WindowsShortcutManager(this.installerAccess);
      wsm.installShortcuts();
      this.testSettings();
      this.writeAuditLogFile();
      if (this.installerAccess.isScriptInstall()) {
         int logType = DebugLog.debugLogLocationType();
         // Only debug-log location types 2 and 3 copy the log path and severity name into the
         // silent-install properties.
         if (logType == 2 || logType == 3) {
            File debugLogFile = DebugLog.getDebugLogFile();
            String debugLog = debugLogFile.getAbsolutePath();
            String levelString = DebugLog.getStringFromSeverity(DebugLog.getDebugLevel(), false);
            SilentInstallManager sim = this.installerAccess.getSilentInstallManager();
            Properties simProps = sim.getSilentProperties();
            ServerLog.println("FWP> set sagInstallerLogFile=", debugLog);
            simProps.setProperty("sagInstallerLogFile", debugLog);
            ServerLog.println("FWP> set sagInstallerLogLevel=", levelString);
            simProps.setProperty("sagInstallerLogLevel", levelString);
         }
      }

      this.imageScriptLatest();
      // Image-reader installs neither build the download list nor send the session log.
      if (!this.installerAccess.isImageReaderInstall()) {
         this.generateFinishList();
         this.logSession();
      }

      ServerSideUtils ssu = new ServerSideUtils(this.installerAccess);
      ssu.cleanEditScriptPath(false, "install/portparams/portparams.xml");
      ssu.cleanEditScriptPath(false, "install/dbparams/dbparams.xml");
      if (this.consoleInstall) {
         System.out.println("");
         System.out.println("");
         // Null layout arguments are passed because console mode never touches them; each true
         // result adds a blank separator line.
         if (this.displayErrorStatus(null, null)) {
            System.out.println("");
         }

         if (this.displayMigrationStatus(null, null)) {
            System.out.println("");
         }

         System.out.println("");
         if (this.initUpdateManager()) {
            // The default is not to launch. A reply of 1, which is also the default passed to the
            // query, turns the launch on for installerExiting.
            this.launchUpdateManager = false;
            if (1 == Console.YesNoQuery(this.msg("FinishedWizardPanel.launchUpdateManagerConsole"), 1)) {
               ServerLog.println("FWP> console: enable update manager launch");
               this.launchUpdateManager = true;
            }

            System.out.println("");
         }

         this.displayProductsConsole(false, false);
      }

      return super.installExecute();
   }

   public boolean uninstallExecute() {
      WindowsShortcutManager wsm = new WindowsShortcutManager(this.installerAccess);
      wsm.uninstallShortcuts();
      this.testSettings();
      // The audit entry is written before the console status and any file or start-menu removal.
      this.writeAuditLogFile();
      if (this.consoleInstall) {
         if (this.displayErrorStatus(null, null)) {
            System.out.println("");
         }

         if (this.displayStatus(null, null)) {
            System.out.println("");
         }
      }

      DebugLog.println("FWP> uninstallExecute");
      this.uninstallJars();
      // Start-menu and registry removal happen only for a full Windows uninstall that is not an
      // edit-script run.
      if (ServerSideUtils.isAnyWindows() && this.installerAccess.isFullUninstall() && !this.installerAccess.isEditScriptInstall()) {
         DebugLog.println("FWP> Remove startMenu entry if it exists" + this.installerAccess.getStartMenuFolder());
         IStartMenuHelper startMenuHelper = this.installerAccess.createStartMenuHelper();

         // 23 is the common (all users) programs folder of the start menu
         try {
            String topFolderTools = this.installerAccess.getStartMenuFolder() + "\\Tools";
            if (startMenuHelper.folderExists(23, topFolderTools) && startMenuHelper.shortcutExists(23, topFolderTools, "Update Manager 11.0")) {
               startMenuHelper.deleteShortcut(23, topFolderTools, "Update Manager 11.0");
               // Existence is checked again after the delete so the debug log records whether
               // removal really happened.
               if (startMenuHelper.shortcutExists(23, topFolderTools, "Update Manager 11.0")) {
                  DebugLog.debug(13, "FWP > Shortcut was not deleted successfully.");
               } else {
                  DebugLog.debug(13, "FWP > Shortcut is deleted successfully.");
               }
            }

            if (startMenuHelper.folderExists(23, this.installerAccess.getStartMenuFolder())) {
               DebugLog.println("FWP> Deleting start menu folder " + this.installerAccess.getStartMenuFolder());
               // When startMenuDeleteEmptyOnly is enabled, the three-argument delete is called
               // with true; otherwise the two-argument form is used.
               if (this.installerAccess.isFeatureEnabled("startMenuDeleteEmptyOnly")) {
                  startMenuHelper.deleteFolderRecursive(23, this.installerAccess.getStartMenuFolder(), true);
               } else {
                  startMenuHelper.deleteFolderRecursive(23, this.installerAccess.getStartMenuFolder());
               }
            }
         } catch (StartMenuHelperException smhe) {
            DebugLog.println("FWP> StartMenuHelperException: Note this exception can probably be ignored");
            DebugLog.println("FWP> " + smhe.toString());
         }

         this.cleanupRegistry();
      }

      if (this.consoleInstall) {
         this.displayProductsConsole(false, false);
      }

      return super.uninstallExecute();
   }

   /**
    * Removes the registry value named after the environment ID that belongs to the install
    * directory. A missing manager or environment ends the method after one debug line.
    */
   private void cleanupRegistry() {
      DebugLog.debug(15, "FinishedWizardPanel > cleanRegistry()");
      IRegistryHelper rH = this.installerAccess.createRegistryHelper();
      String installDir = this.installerAccess.getInstallDir();
      DebugLog.debug(15, "Registry key for installation " + installDir + " will be deleted if such exist.");
      ISAGEnvironmentManager sagEnvironmentManager = this.installerAccess.getSAGEnvironmentManager();
      if (sagEnvironmentManager == null) {
         DebugLog.debug(15, "ISAGEnvironmentManager is null");
      } else {
         ISAGEnvironment sagEnvironment = sagEnvironmentManager.getEnvironment(installDir);
         if (sagEnvironment == null) {
            DebugLog.debug(15, "ISAGEnvironment is null");
         } else {
            try {
               // Concatenating with an empty string turns the environment ID into the value name.
               String registryName = sagEnvironment.getID() + "";
               DebugLog.debug(15, "Registry name for delete is " + registryName);
               this.checkAndDeleteRegistryKeyIfExist(rH, "SOFTWARE\\Software AG\\Installer\\Environments", registryName);
               this.checkAndDeleteRegistryKeyIfExist(rH, "SOFTWARE\\WOW6432Node\\Software AG\\Installer\\Environments", registryName);
            } catch (RegistryHelperException e) {
               DebugLog.printStackTrace(12, e, "Cannot delete registry");
            }

            DebugLog.debug(15, "FinishedWizardPanel < cleanRegistry()");
         }
      }
   }

   // -2147483646 is the HKEY_LOCAL_MACHINE root key
   private void checkAndDeleteRegistryKeyIfExist(IRegistryHelper rH, String registryKey, String registryName) throws RegistryHelperException {
      // Checking first means a missing value never reaches deleteValue.
      if (isRegistryValueExist(rH, registryKey, registryName)) {
         DebugLog.debug(15, "Delete registry key " + registryKey + " with name " + registryName);
         rH.deleteValue(-2147483646, registryKey, registryName);
      }

   }

   private static boolean isRegistryValueExist(IRegistryHelper rH, String registryKey, String registryName) throws RegistryHelperException {
      return rH.existsValue(-2147483646, registryKey, registryName);
   }

   private void writeAuditLogFile() {
      // Edit-script and image-script runs may have no install directory yet; in that case nothing
      // is written.
      if (this.installerAccess.getInstallDir() == null && (this.installerAccess.isEditScriptInstall() || this.installerAccess.isWriteImageScriptInstall())) {
         return;
      }

      File auditFile = new File(this.installerAccess.getInstallDir() + File.separator + InstallerServerGlobals.HISTORY_FILE_DIR + File.separator + "audit.log");
      DebugLog.debug(19, "FWP> write out audit.log file: " + auditFile.getAbsolutePath());
      File auditDir = auditFile.getParentFile();
      // A failed mkdirs is only logged, and the FileWriter below then fails with an IOException
      // that is caught and logged.
      auditDir.mkdirs();
      if (!auditDir.exists()) {
         DebugLog.debug(19, "FWP> Warning: " + auditDir.getPath() + " could not be created");
      }

      try {
         // Append mode keeps earlier entries, so each run adds one line.
         FileWriter fW = new FileWriter(auditFile, true);
         if (this.installerAccess.isInstaller()) {
            fW.write("Installation finished at: ");
         } else {
            fW.write("Uninstallation finished at: ");
         }

         // The pattern writes the day, month, hour (1 to 24 through kk), zone and year, followed
         // by the platform line separator.
         SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d kk:mm:ss zzz yyyy");
         Date d = new Date();
         fW.write(formatter.format(d) + DistManUtils.getLineSeparator());
         fW.close();
      } catch (IOException io) {
         DebugLog.debug(19, "FWP> IO Exception writing out history file: " + io);
      }

   }

   private boolean silentQuit() {
      ServerLog.println("FWP> silentQuit routine, check to see if we should exit or not");
      String scriptNoExitSwitch;
      // A scriptNoExit switch equal to "true" prevents the exit regardless of errors.
      if (this.installerAccess.isFeatureEnabled("scriptNoExit")) {
         scriptNoExitSwitch = this.installerAccess.getCommandLineSwitch("scriptNoExit");
         ServerLog.println("FWP> check scriptNoExit: " + scriptNoExitSwitch);
         if (scriptNoExitSwitch != null && "true".equals(scriptNoExitSwitch)) {
            ServerLog.println("FWP> scriptNoExit command line switch set, do not exit");
            return false;
         }
      }

      // With no registered errors the caller exits immediately.
      if (ServerSideUtils.numErrorsOnlyRegistered(this.installerAccess) == 0) {
         ServerLog.println("FWP> no errors registered, return true we are going to exit now");
         return true;
      } else {
         if (this.installerAccess.isFeatureEnabled("scriptErrorSeconds")) {
            int delaySeconds = this.installerAccess.getScriptErrorSeconds();
            // A non-negative delay starts a SilentDialogTerminator with that many seconds; -1
            // starts none.
            if (delaySeconds >= 0) {
               ServerLog.println("FWP> scriptErrorSeconds enabled, launch SilentDialogTerminator, we will exit in " + delaySeconds + " seconds");
               SilentDialogTerminator sdt = new SilentDialogTerminator(this.installerAccess.getScriptErrorSeconds());
               sdt.activate();
            }
         }

         ServerLog.println("FWP> there are errors registered, and -scriptErrorInteract was used");
         // With errors, exiting is allowed only during Docker image creation; otherwise the
         // process stays open.
         return this.installerAccess.isFeatureEnabled("dockerCreateImageEnabled") && this.installerAccess.isDockerCreateImage();
      }
   }

   public boolean installOkToContinue() {
      ServerLog.println("FWP> installOkToContinue: addExitListener");
      // Registered before the super call, so the exit listener is in place even when the base
      // panel refuses to continue.
      this.installerAccess.addExitListener(this);
      if (!this.consoleInstall) {
         // In the GUI the console answer is cleared, and the checkbox alone decides whether to
         // launch.
         this.launchUpdateManager = false;
      }

      if (this.updateManagerCheckBox != null && this.updateManagerCheckBox.isSelected()) {
         ServerLog.println("FWP> ui: launch update manager");
         this.launchUpdateManager = true;
      }

      WindowsCleanup wc;
      // The batch file is written before the base check, so it exists even if continuing is
      // refused.
      if (ServerSideUtils.isAnyWindows()) {
         ServerLog.println("FWP> WindowsCleanup");
         wc = new WindowsCleanup(this.installerAccess, true);
         wc.writeCleanupBatchFile();
      }

      if (!super.installOkToContinue()) {
         return false;
      } else {
         if (this.installerAccess.isFeatureEnabled("cleanupAllTempDirs")) {
            TempFilesUtils.cleanupAllTempDirs();
         }

         // Non-interactive runs exit here once silentQuit allows it; temporary directories have
         // already been removed when that feature is enabled.
         if (!this.installerAccess.isInteractiveInstall() && this.silentQuit()) {
            DebugLog.println("FWP> install, normal exit");
            Cleanup.exit();
         }

         return true;
      }
   }

   public boolean uninstallOkToContinue() {
      ServerLog.println("FWP> uninstallOkToContinue: addExitListener");
      WindowsCleanup wc;
      if (ServerSideUtils.isAnyWindows()) {
         ServerLog.println("FWP> WindowsCleanup");
         wc = new WindowsCleanup(this.installerAccess, true);
         wc.writeCleanupBatchFile();
      }

      // This branch only logs whether the exit will be normal; the actual exit decision follows
      // below.
      if (ServerSideUtils.isAnyWindows() && this.installerAccess.isFullUninstall() && !this.installerAccess.isEditScriptInstall()) {
         if (!this.installerAccess.isInteractiveInstall() && !this.silentQuit()) {
            DebugLog.println("FWP> uninstall, abnormal exit");
         } else {
            DebugLog.println("FWP> uninstall, normal exit");
         }
      }

      // As in the install path, only non-interactive runs that silentQuit allows end the process
      // here.
      if (!this.installerAccess.isInteractiveInstall() && this.silentQuit()) {
         DebugLog.println("FWP> uninstall, exit");
         Cleanup.exit();
      }

      return true;
   }

   protected boolean browserAvailable() {
      int numErrors = ServerSideUtils.numErrorsRegistered(this.installerAccess);
      int secondsInteract = this.installerAccess.getScriptErrorSeconds();
      boolean browserPathArg = this.installerAccess.isFeatureEnabled("browserPathArg");
      // The one-argument browser check is used only for non-interactive runs that have errors, a
      // script error delay of -1 and the browserPathArg feature.
      if (numErrors > 0 && !this.installerAccess.isInteractiveInstall() && secondsInteract == -1 && browserPathArg) {
         this.browserAvailable = BrowserLauncher.isBrowserInPath(true);
      } else {
         this.browserAvailable = BrowserLauncher.isBrowserInPath();
      }

      return this.browserAvailable;
   }

   private String logFileName() {
      File debugLogFile = this.installerAccess.getDebugLogFile();
      String logFileName = null;
      // Without a debug log file the path falls back to installDir/install/logs/installLog.txt, or
      // uninstallLog.txt when uninstalling.
      if (debugLogFile == null) {
         logFileName = this.installerAccess.getInstallDir() + File.separator + "install" + File.separator + "logs" + File.separator + (this.installerAccess.isInstaller() ? "installLog" : "uninstallLog") + ".txt";
      } else {
         logFileName = debugLogFile.getAbsolutePath();
      }

      return logFileName;
   }

   public void installerExiting(Object arg) {
      // arg must not be null; only the "exit" notification triggers any work.
      if (arg.equals("exit")) {
         ServerLog.println("FWP> installerExiting: " + arg);
         // The update manager starts only if initUpdateManager created it and the console answer
         // or the checkbox enabled the launch.
         if (this.umm != null && this.launchUpdateManager) {
            ServerLog.println("FWP> launch update manager");
            this.umm.launchUpdateManagerCommand();
         }

         DebugLog.println("FWP> installerExiting");
         // A full Windows uninstall that is not an edit-script run writes the cleanup batch file
         // again, using the one-argument constructor.
         if (!this.installerAccess.isInstaller() && ServerSideUtils.isAnyWindows() && this.installerAccess.isFullUninstall() && !this.installerAccess.isEditScriptInstall()) {
            ServerLog.println("FWP> WindowsCleanup");
            WindowsCleanup wc = new WindowsCleanup(this.installerAccess);
            wc.writeCleanupBatchFile();
         }

      }
   }

   private void testSettings() {
   }

   private void finalizeRegistryHelperWrapper() {
      if (this.installerAccess.isFeatureEnabled("registryHelperWrapper")) {
         // The script written here records the failed registry writes. The registered error names
         // the script path, and a different message is used when the script could not be written.
         if (RegistryHelperWrapper.areWriteErrorsDetected()) {
            String fileSeparator = System.getProperty("file.separator");
            String afterInstallRegFileName = this.installerAccess.getInstallDir() + fileSeparator + "install" + fileSeparator + "afterInstallAsAdmin.reg";
            boolean regFileCreated = RegistryHelperWrapper.writeScript(afterInstallRegFileName);
            String errorText;
            if (this.installerAccess.isInstaller()) {
               errorText = regFileCreated ? this.msg("FinishedWizardPanel.install.regErrors", afterInstallRegFileName) : this.msg("FinishedWizardPanel.install.regErrorsAndFileError", afterInstallRegFileName);
            } else {
               errorText = regFileCreated ? this.msg("FinishedWizardPanel.uninstall.regErrors", afterInstallRegFileName) : this.msg("FinishedWizardPanel.uninstall.regErrorsAndFileError", afterInstallRegFileName);
            }

            InstallerError appError = new InstallerError("Installer", 0, errorText);
            // The registered error is what makes displayErrorStatus count registry write failures.
            this.installerAccess.registerError(appError);
         }
      }
   }

   private boolean initUpdateManager() {
      // An update manager is offered only for interactive, non-silent installs that are not
      // image-writer runs.
      if (!this.installerAccess.isSilentInstall() && this.installerAccess.isInteractiveInstall() && this.installerAccess.isInstaller() && !this.installerAccess.isImageWriterInstall()) {
         this.umm = new UpdateManagerManager(this.installerAccess);
         int ummState = this.umm.getUpdateManagerStatus();
         if (UpdateManagerManager.NO_UPDATEMANAGER == ummState) {
            ServerLog.println("FWP> no update manager product available");
            return false;
         } else {
            return true;
         }
      } else {
         ServerLog.println("FWP> do not use update manager");
         return false;
      }
   }

   private void uninstallJars() {
      // Jar cleanup is skipped only for uninstaller runs in edit-script mode.
      if (this.installerAccess.isInstaller() || !this.installerAccess.isEditScriptInstall()) {
         ServerLog.println("FWP> uninstallJars");
         Set<String> saveSet = new HashSet();
         Set<String> deleteSet = new HashSet();
         this.ipp = this.installerAccess.getInstallerProductProps();
         String[] localProducts = this.ipp.getLocalProducts();
         if (localProducts != null) {
            for(int i = 0; i < localProducts.length; ++i) {
               String product = localProducts[i];
               String[] jars = null;
               if (this.installerAccess.isFeatureEnabled("productJars")) {
                  jars = this.ipp.productJars(product, true, true);
               } else {
                  jars = this.ipp.productJars(product, this.installerAccess.getEncryptionLevel());
               }

               if (jars != null) {
                  ServerLog.println("FWP> uninstallJars product ", product, " has ", Integer.toString(jars.length), " jars");
                  // Jars are kept for products that are not enabled, for uninstall-type products,
                  // and for products with always-execute panels; jars of all other products are
                  // marked for deletion.
                  boolean save = !this.ipp.productIsEnabled(product);
                  if (this.ipp.productIsUninstallType(product)) {
                     save = true;
                  }

                  if (!save && this.installerAccess.isFeatureEnabled("getAlwaysExecutePanels") && this.ipp.getAlwaysExecutePanels(product) != null) {
                     ServerLog.println("FWP> has AlwaysExecuteType panel, always save jars for ", product);
                     save = true;
                  }

                  for(int j = 0; j < jars.length; ++j) {
                     String jarName = this.ipp.getNodeName(jars[j]);
                     if (save) {
                        ServerLog.println("FWP> save jar ", jarName);
                        saveSet.add(jarName);
                     } else {
                        ServerLog.println("FWP> remove jar ", jarName);
                        deleteSet.add(jarName);
                     }
                  }
               }
            }

            this.installerAccess.getStandardLocation("jarsDir");
            Iterator i = deleteSet.iterator();

            while(i.hasNext()) {
               String deleteJar = (String)i.next();
               // A jar that is marked for deletion but is also in the keep set stays. If A has
               // a.jar and s.jar while a kept B has s.jar, only a.jar is registered.
               if (saveSet.contains(deleteJar)) {
                  ServerLog.println("FWP> do not delete jar ", deleteJar);
               } else {
                  ServerLog.println("FWP> delete jar ", deleteJar);
                  // Deletion is only registered with the installer, and only when the
                  // getStandardLocation2 feature exists; without it no jar is queued.
                  if (this.installerAccess.isFeatureEnabled("getStandardLocation2")) {
                     File jarFile = this.installerAccess.getStandardLocation("jarsDir", null, DistManUtils.concat(new String[]{deleteJar, ".jar"}));
                     this.installerAccess.registerDeleteFile(jarFile);
                  }
               }
            }

         }
      }
   }

   private void imageScriptLatest() {
      // Runs only for image-script runs where both the imageScript and serverImageScriptLatest
      // features are enabled, rewriting both product lists.
      if (this.installerAccess.isFeatureEnabled("imageScript") && this.installerAccess.isWriteImageScriptInstall() && FeatureEnabledChecker.isFeatureEnabled(this.installerAccess, "serverImageScriptLatest")) {
         InstallerProductProps ipp = this.installerAccess.getInstallerProductProps();
         SilentInstallManager sim = this.installerAccess.getSilentInstallManager();
         ServerLog.println("FWP> imageScript: replace build numbers with .LATEST");
         this.imageScriptLatest(ipp, sim, "InstallProducts");
         this.imageScriptLatest(ipp, sim, "InstallLocProducts");
      }
   }

   /**
    * Replaces the build part of each product entry so the script resolves the latest build.
    */
   private void imageScriptLatest(InstallerProductProps ipp, SilentInstallManager sim, String propName) {
      Properties pSIM = sim.getSilentProperties();
      String prop = pSIM.getProperty(propName);
      if (prop != null && !"".equals(prop)) {
         String[] splitArray = DistManUtils.split(prop, ',');
         StringBuilder sb = new StringBuilder();

         for(int i = 0; i < splitArray.length; ++i) {
            // Empty entries are dropped, but because the comma test uses the index, the value ",x"
            // is rewritten as ",x".
            if (splitArray[i] != null && !"".equals(splitArray[i])) {
               if (i > 0) {
                  sb.append(",");
               }

               String[] canonSplit = DistManUtils.split(splitArray[i], '/');
               // Entries without exactly five slash-separated parts are copied through unchanged.
               if (canonSplit == null || 5 != canonSplit.length) {
                  ServerLog.warning("FWP> property ", splitArray[i], " not standard canonical form");
                  sb.append(splitArray[i]);
                  continue;
               }

               int lastPeriodIndex = canonSplit[2].lastIndexOf('.');
               if (-1 == lastPeriodIndex) {
                  ServerLog.warning("FWP> no build number in property ", splitArray[i]);
                  sb.append(splitArray[i]);
               } else {
                  for(int j = 0; j < 5; ++j) {
                     if (j == 2) {
                        sb.append(canonSplit[j].substring(0, lastPeriodIndex));
                        sb.append(".LATEST");
                     } else {
                        sb.append(canonSplit[j]);
                     }

                     if (j != 4) {
                        sb.append("/");
                     }
                  }
               }
            }
         }

         ServerLog.println("FWP property ", propName, " now set to ", sb.toString());
         pSIM.setProperty(propName, sb.toString());
      } else {
         ServerLog.println("FWP> imageScript: no properties to change for: ", propName);
      }
   }
}
