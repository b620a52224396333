package com.wm.distman.custominstall;

import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.Console;
import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMLog;
import com.wm.distman.install.DMOptionPane;
import com.wm.distman.install.DMProgressBar;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManDialog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageWriter;
import com.wm.distman.install.InstallerDialog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerPanelManager;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.SilentInstallManager;
import com.wm.distman.install.StringListDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.tree.TreeNode;

/** Some server side utility methods. */
public class ServerSideUtils {

    protected static IInstallerAccess installerAccess = null;
    protected static DMButton button1 = null;
    protected static DMButton button2 = null;
    protected static boolean button1Pressed = false;
    protected static boolean button2Pressed = false;
    
    /**
     * Cached initialization flag.
     */
    private static Boolean wow6432KeysBool = null;
    
    // The ServerGenericUpdate member
    private ServerGenericUpdate sgu = null;
    
    /**
     * Cached altJDK info to be returned by getAltJDKHome().
     * First element is the version with underscore and dataModel appended.
     * Second element is null or the full path to the jdkHome.
     * Third element is null of the full path to the altJVMBin.
     * Fourth element is null of the full path to the java executable.
     */
    private static String[] cachedAltJDKHome = null;

    /**
     * Flag determined the first time JDK_HOME is checked to indicate
     * if no JDK_HOME is used.
     */
    private static boolean noCachedAltJDKHome = false;
    
    private static final String DEFAULT_JVM_VERSION = "1.6";

    public ServerSideUtils(IInstallerAccess iA) {
        DebugLog.println("SSU> Initializing server side utils class");
        // Sets the static installerAccess that every static method here uses; a later instance
        // replaces it for all callers. Many static methods use it without a null check, so an
        // instance must be constructed first.
        installerAccess = iA;
        FeatureEnabledChecker.installerAccess = iA;
        if (iA.isFeatureEnabled("genericUpdates")) {
            // Without genericUpdates, sgu stays null and the listener methods do nothing.
            sgu = new ServerGenericUpdate(iA);
        }
    }

    /**
     * Checks to see if this is an edit script install.
     *
     * @return  true if this is an edit script install, otherwise false.
     */
    public static boolean
    isEditScriptInstall() {
        
        if (installerAccess == null) {
            DebugLog.println("SSU> Warning #1, installerAccess not init");
            return false;
        }
        
        // With editScript disabled this is false, whatever the installer reports.
        if (FeatureEnabledChecker.isFeatureEnabled(installerAccess, "editScript")) {
            return installerAccess.isEditScriptInstall();
        }

        return false;
    }
    
    /**
     * Returns a boolean indicating whether this is a silent install.  An
     * edit script install is never considered silent.
     *
     * @return true if this is a silent install, otherwise false.
     */
    public static boolean isSilentInstall() {
        if (installerAccess == null) {
            DebugLog.println("SSU> Warning #2, installerAccess not init");
            return false;
        }
        if (isEditScriptInstall()) {
            return false;
        }
        return installerAccess.isSilentInstall();
    }

    /**
     * Returns boolean indicating if the install is happening
     * for a certain platform.
     *
     * @param  p  platform string
     *
     * @return  true if this is the platform, otherwise false.
     */
    public static boolean isPlatform(String p) {
        String pkgString = DistManUtils.pkgString();
        // The match is exact and case-sensitive, and a null package string never matches.
        if ((pkgString == null) || !pkgString.equals(p)) {
            return false;
        }
        return true;
    }

    /**
     * Returns boolean indicating if this is running on any type
     * of OS windows, including Windows 64 bit.
     *
     * @return true if a flavor of Windows, otherwise false.
     */
    public static boolean isAnyWindows() {
        
        if (FeatureEnabledChecker.isFeatureEnabled(installerAccess, "anyWindows")) {
            return DistManUtils.isAnyWindows();
        }
        
        // The fallback accepts only the exact package strings WNT and W64.
        if ((!isPlatform("WNT")) &&
                (!isPlatform("W64"))) {
            return false;
        }
        return true;
    }


    /**
     * Matches components of the local and remote component lists
     * against the given product.
     *
     * @param product  product that we'd like to create the tree node for
     * @param localComponentList  list of local component products
     * @param remoteComponentList  list of remote component products
     * @param orString  requirement string passed to getTargetDependProducts()
     * @param orVersionString  requirement version string passed to
     *                         getTargetDependProducts()
     *
     * @return  vector of product names that match
     */
    public static Vector matchComponents(String product,
            String[] localComponentList, String[] remoteComponentList,
            String orString, String orVersionString) {
        return matchComponents(product, localComponentList, remoteComponentList,
            orString, orVersionString, -1);
    }

    /**
     * Matches components of the local and remote component lists
     * against the given product.
     *
     * @param product  product that we'd like to create the tree node for
     * @param localComponentList  list of local component products
     * @param remoteComponentList  list of remote component products
     * @param orString  requirement string passed to getTargetDependProducts()
     * @param orVersionString  requirement version string passed to
     *                         getTargetDependProducts()
     * @param excludeFlags  parameter to getTargetDependProducts()
     *
     * @return  vector of product names that match
     */
    public static Vector matchComponents(String product,
            String[] localComponentList, String[] remoteComponentList,
            String orString, String orVersionString, int excludeFlags) {
        // Key and value are the same name, so duplicates across the local and remote lists
        // collapse. The returned order follows Hashtable enumeration, not input order.
        Hashtable retHash = new Hashtable();
        matchComponents(retHash, product, localComponentList,
            orString, orVersionString, excludeFlags);
        matchComponents(retHash, product, remoteComponentList,
            orString, orVersionString, excludeFlags);

        Vector retVector = new Vector();
        Enumeration e = retHash.keys();
        while (e.hasMoreElements()) {
            retVector.add(retHash.get(e.nextElement()));
        }
        return retVector;
    }

    /**
     * Internal method used by matchComponents().
     *
     * @param retHash  hashtable to hold all the matching product names
     * @param product  product to match against
     * @param componentList  list of component products
     * @param orString  requirement string passed to getTargetDependProducts()
     * @param orVersionString  requirement version string passed to
     *                         getTargetDependProducts()
     * @param excludeFlags  parameter to getTargetDependProducts()
     */
    protected static void matchComponents(Hashtable retHash, String product,
            String[] componentList,
            String orString, String orVersionString, int excludeFlags) {

        // A null list, or a null match result, adds nothing.
        if (componentList == null) {
            return;
        }

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        String[] matchProds = ipp.getTargetDependProducts(
            componentList, product, orString, orVersionString, excludeFlags);

        if (matchProds == null) {
            return;
        }

        for (int i = 0; i < matchProds.length; i++) {
            retHash.put(matchProds[i], matchProds[i]);
        }
    }


    /**
     * Fetches ImageIcon object specified by relative path to the icon within
     * the icons directory of this package.
     *
     * @param iconName  name of icon within the package
     *
     * @return ImageIcon object specified by relative path to the icon
     */
    public static ImageIcon fetchIcon(String iconName) {
        Class c = ServerSideUtils.class;
        // Example: com.wm.distman.custominstall.ServerSideUtils gives
        // com/wm/distman/custominstall/icons/<iconName>, loaded through this class's loader.
        String imagePath = c.getName().replace('.', '/');
        imagePath = imagePath.substring(0, imagePath.lastIndexOf("/"));
        return DistManUtils.loadImage(c.getClassLoader(),
            imagePath + "/icons/" + iconName);
    }

    /**
     * Displays a dialog with a list of Strings, normally used for
     * displaying text messages.
     *
     * @param yesNo  flag for whether the buttons will be Yes and No
     * @param okCancel  flag for whether the first button will be OK, the second
     *                  will be Cancel, otherwise just an OK button.
     * @param stringVector  vector of Strings to display
     * @param question  question to ask the user
     * @param frame  parent frame
     *
     * @return true if the Yes/Ok button was pressed, otherwise false
     */
    public static boolean displayStringListDialog(boolean yesNo,
            boolean okCancel, Vector stringVector, String question,
            Frame frame) {

        // The newer dialog serves GUI runs only; console runs always take the console branch
        // below.
        if (!installerAccess.isConsoleInstall() &&
                installerAccess.isFeatureEnabled("newStringDialog")) {
            return StringListDialog.displayStringListDialog
                (yesNo, okCancel, stringVector, question, frame);
        }

        ServerLog.println("SSU> displayStringListDialog YesNo? " + yesNo +
            " OkCancel? " + okCancel);

        if (installerAccess.isConsoleInstall()) {
            ServerLog.println("SSU> console: " + question);
            System.out.println();
            Enumeration e = stringVector.elements();
            while (e.hasMoreElements()) {
                System.out.println((String)e.nextElement());
            }
            if (yesNo) {
                ServerLog.println("SSU> console yesNo");
                // The default is 1 (yes), and only a response of 1 returns true.
                int response = Console.YesNoQuery(question, 1);
                if (response == 1) {
                    return true;
                } else {
                    return false;
                }
            } 
            else if (okCancel) {
                String queryString = msg("Console.response");
                Vector descriptions = new Vector();
                descriptions.add(msg("ServerSideUtils.consoleOkText"));
                descriptions.add(msg("ServerSideUtils.consoleCancelText"));
                Vector responses = new Vector();
                responses.add(msg("ServerSideUtils.consoleOkKey"));
                responses.add(msg("ServerSideUtils.consoleCancelKey"));
                // The OK key is the default, and only that exact key returns true.
                String response = Console.ListQuery(question, queryString,
                    msg("ServerSideUtils.consoleOkKey"), responses,
                    descriptions, null, true);
                if (response.equals(msg("ServerSideUtils.consoleOkKey"))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // With only an OK button, the result is always true once the message is
                // acknowledged.
                Console.OkQuery(question);
                return true;
            }
        }

        // dialogPanel has four rows: the scroll pane of labels (0), the question (1), the
        // separator (2) and the buttons (3). The question row index is used even when question is
        // null, which leaves that row empty.
        JPanel dialogPanel = new JPanel();
        GridBagLayout gBL = new GridBagLayout();
        GridBagConstraints gBC = new GridBagConstraints();
        dialogPanel.setLayout(gBL);


        // first row, the list of strings
        gBC.anchor = gBC.NORTHWEST;
        gBC.fill = gBC.BOTH;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(6,6,6,6);

        JPanel textPanel = new JPanel();
        textPanel.setMaximumSize(new Dimension(640,480));
        GridBagLayout gBL2 = new GridBagLayout();
        textPanel.setLayout(gBL2);
        // gBC is shared. Each string label takes the next row of textPanel, and gridy is then
        // reset for the outer panel.
        Enumeration e = stringVector.elements();
        while (e.hasMoreElements()) {
            String msg = (String)e.nextElement();
            DMLabel label = new DMLabel(msg);
            gBL2.setConstraints(label, gBC);
            textPanel.add(label);
            gBC.gridy++;
        }
        // need a scroll pane in case this gets too long
        // set the grid coords back to the beginning
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.weighty = 1.0;
        gBC.fill = gBC.BOTH;
        JScrollPane scrollPane = new JScrollPane(textPanel);
        gBL.setConstraints(scrollPane, gBC);
        dialogPanel.add(scrollPane);

        // next row, the question string
        gBC.gridx = 0;
        gBC.gridy++;
        gBC.weighty = 0.0;
        gBC.fill = gBC.HORIZONTAL;
        if (question != null) {
            DMLabel questionLabel = new DMLabel(question);
            gBL.setConstraints(questionLabel, gBC);
            dialogPanel.add(questionLabel);
        }

        JSeparator sep = new JSeparator();
        gBC.gridy++;
        gBC.weighty = 0.0;
        gBC.weightx = 0.0;
        gBC.fill = gBC.HORIZONTAL;
        gBC.insets = new Insets(6,6,3,6);
        gBL.setConstraints(sep, gBC);
        dialogPanel.add(sep);

        // last row, the button panel
        // a single OK button is anchored to the north, otherwise the first
        // button is anchored to the north east and the second to the north west
        boolean okButton = ((yesNo || okCancel) ? false : true);
        // With two buttons, the NORTHEAST and NORTHWEST anchors in equal-weight cells make the
        // buttons meet in the middle.
        gBC.anchor = (okButton ? gBC.NORTH : gBC.NORTHEAST);
        // don't resize, make the buttons as big as they need to be
        gBC.fill = gBC.NONE;
        gBC.weightx = 1.0;
        gBC.gridwidth = 1;
        gBC.gridy++;
        gBC.insets = new Insets(3,6,6,6);

        // first button: either Yes or OK depending
        String button1Key = null;
        if (yesNo) {
            button1Key = "CustomInstallMessages.yes";
        } else {
            button1Key = "CustomInstallMessages.ok";
        }
        // button1 and button2 are static, so a dialog opened before this one closes overwrites
        // them.
        button1 = new DMButton(DistManUtils.msg(
            installerAccess.getResourceBundle(), button1Key));
        gBL.setConstraints(button1, gBC);
        dialogPanel.add(button1);

        button2 = null;
        if (!okButton) {
            // second button: either No or Cancel
            String button2Key = null;
            if (yesNo) {
                button2Key = "CustomInstallMessages.no";
            } else {
                button2Key = "CustomInstallMessages.cancel";
            }
            gBC.anchor = (okButton ? gBC.CENTER : gBC.NORTHWEST);
            // don't resize, make the buttons as big as they need to be
            gBC.fill = gBC.NONE;
            gBC.weightx = 1.0;
            gBC.gridx++;
            gBC.insets = new Insets(3,6,6,6);
            // second button: either No or Cancel
            button2 = new DMButton(DistManUtils.msg(
                installerAccess.getResourceBundle(), button2Key));
            gBL.setConstraints(button2, gBC);
            dialogPanel.add(button2);

            button2.requestFocus();
        }

        // tempFrame is used only for placement: the given frame, otherwise the first existing
        // frame. The dialog's owner is frame itself, which may be null.
        Frame[] tempFrames = Frame.getFrames();
        Frame tempFrame = null;
        if ((tempFrames != null) && (tempFrames.length > 0)) {
            tempFrame = tempFrames[0];
        }
        if (frame != null) {
            tempFrame = frame;
        }
        // The third argument makes the dialog modal, so show() blocks until it closes.
        JDialog dialog = new JDialog(frame, DistManUtils.msg(
            installerAccess.getResourceBundle(), DistManGUIUtils.defaultTitle()),
            true);
        dialog.setContentPane(dialogPanel);
        dialog.pack();
        dialog.pack();
        if (tempFrame != null) {
            dialog.setLocationRelativeTo(tempFrame);
        }

        ServerSideUtilsEventHandler eventHandler =
            new ServerSideUtilsEventHandler(button1, button2, dialog, dialogPanel);
        button1.addActionListener(eventHandler);
        if (button2 != null) {
            button2.addActionListener(eventHandler);
        }
        dialog.addWindowListener(eventHandler);

        dialog.show();
        dialog = null;

        return eventHandler.button1Pressed();
    }


    /**
     * Given a string which corresponds to a product's fully qualified name
     * in the tree (namely the canonical path), this method returns the
     * sort hint.
     *
     * @param product  product's fully qualified name in the tree
     *
     * @return  sort hint
     */
    public static double sortHint(String product) {
        // The default is 5.0. A sortHint property overrides the name checks, and a non-numeric
        // value keeps 5.0 but still returns early. Otherwise "Program Files" gets 10.0,
        // "Documentation" 8.0 and "Samples" 7.0.
        double retVal = 5.0;

        if (installerAccess == null) {
            DebugLog.println("SSU> Warning #1, installerAccess not init");
            return retVal;
        }
        if (product == null) {
            return retVal;
        }

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        String sortHintProp = ipp.getProp(product, "sortHint");
        if (sortHintProp != null) {
            // override the sortHint
            try {
            retVal = Double.valueOf(sortHintProp).doubleValue();
            } catch (NumberFormatException nfe) {
                DebugLog.println("WARNING: NumberFormatException trying to read sortHint for product "
                                + product + " : " + nfe);
            }
            DebugLog.println("SSU> override sortHint on product " + product +
                " to " + retVal);
            return retVal;
        }
        String displayNameUS = ipp.getProductDisplayNameUS(product);
        if (displayNameUS == null) {
            return retVal;
        }
        // Matching uses the US display name, so the order does not change with the locale.
        if (displayNameUS.equalsIgnoreCase("Program Files")) {
            retVal = 10.0;
        } else if (displayNameUS.equalsIgnoreCase("Documentation")) {
            retVal = 8.0;
        } else if (displayNameUS.equalsIgnoreCase("Samples")) {
            retVal = 7.0;
        }
        return retVal;
    }

    /**
     * Given a string which corresponds to a product's fully qualified name
     * in the tree or which corresponds to the canonical path, return the
     * version string which should really be displayed.
     *
     * @param product  product's fully qualified name in the tree
     *
     * @return  version string
     */
    public static String overrideVersionString(String product) {
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        String retString = null;
        if (installerAccess.isFeatureEnabled("productVersionString")) {
            retString = ipp.productVersionString(product,
                installerAccess.getEncryptionLevel(), true);
        } else {
            retString = ipp.productVersionString(product,
                installerAccess.getEncryptionLevel());
        }
        // "Version " is 8 characters long, so "Version 9.5" becomes "9.5".
        if ((retString != null) && retString.startsWith("Version ")) {
            // strip off "Version" part
            retString = retString.substring(8);
        }
        return retString;
    }

    /**
     * Given a string which corresponds to a product's fully qualified name
     * in the tree or which corresponds to the canonical path, and a boolean
     * which indicates whether the display description should be displayed
     * or the display name, return the display string which should really
     * be displayed.
     *
     * @param product  product's fully qualified name in the tree
     * @param descript  flag indicating whether the description display string
     *                  should be searched for and not the name display string
     *
     * @return  version display string
     */
    public static String overrideVersionDisplay(String product, boolean descript) {
        String prop = null;

        if (descript) {
            prop = "displayDescriptVersionFormat";
        } else {
            prop = "displayNameVersionFormat";
        }

        String versionString = overrideVersionString(product);
        if (versionString == null) {
            return null;
        }

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        String displayString = ipp.getProp(product, prop);
        if (displayString == null) {
            return null;
        }

        DebugLog.println("SSU> override versionDisplay prop is set to:" +
            displayString);

        // now override the values
        // first break the version string up into its parts
        String[] vStrings = DistManUtils.extractVersionStrings(versionString);

        // %1 to %8 are replaced by the first eight version parts, so extractVersionStrings must
        // return at least eight elements. Example: with parts 9, 5 and 0, the format "%1.%2 SP%3"
        // becomes "9.5 SP0", which the next step reduces to "9.5".
        for (int i=1; i<=8; i++) {
            String key = "%" + Integer.toString(i);
            displayString = displayString.replaceAll(key, vStrings[i-1]);
        }

        // strip any SP0 components and the separators
        displayString = displayString.replaceAll(" SP0", "");
        // " SP0" is removed before "SP0" so that its leading space goes too. "|.0|" and "|0|" are
        // removed before the bare "|", so a zero segment in bars disappears whole. Example:
        // "9.5|.0| SP0" becomes "9.5".
        displayString = displayString.replaceAll("SP0", "");
        displayString = displayString.replaceAll("\\|\\.0\\|", "");
        displayString = displayString.replaceAll("\\|0\\|", "");
        displayString = displayString.replaceAll("\\|", "");
        displayString = displayString.trim();

        return displayString;
    }


    /**
     * Tries to do some platform checks before going on with the install.
     *
     * @returns true if ok with the platform, otherwise false.
     */
    public static boolean runPlatformCheck(IInstallerAccess iA, String resourceBundle) {
        DebugLog.println("SSU> runPlatformCheck, resource bundle is "
            + resourceBundle);

        Locale locale = Locale.getDefault();
        //check to see if one is set
        if (iA.isNonDefaultLocale()) {
            locale = iA.getLocale();
        }
        ResourceBundle rb = ResourceBundle.getBundle(resourceBundle, locale,
            iA.getInstallerClassLoader());

        String pkgString = DistManUtils.pkgString();
        // Unlike isPlatform, this assumes pkgString() is not null. On these four platforms only a
        // 64-bit platform passes, and a null platformBits fails.
        if (pkgString.equals("AIX") ||
                pkgString.equals("HP11") ||
                pkgString.equals("SOL") ||
                pkgString.equals("SOLAMD64")) {
            DebugLog.println("SSU> on platform " + pkgString);

            String platformBits = DistManUtils.platformBits();
            DebugLog.println("SSU> platformBits is " + platformBits);

            if (platformBits == null ||
                    !platformBits.equals("64")) {
                InstallerDialog.errorMessage(
                    DistManUtils.msg(rb, "ServerSideUtils.32bitError"));
                return false;
            }
        }

        return true;
    }


    /**
     * Warning message to display.
     *
     * @param component  component parent of the dialog
     * @param message  message/object to display
     */
    public static void warningMessage(IInstallerAccess iA, Component component, Object message) {
        if (iA.isFeatureEnabled("distmandialog")) {
            DistManGUIUtils.displayWarning(message);
        } else {
            DMOptionPane.showMessageDialog(component, message, DistManGUIUtils.defaultTitle(),
                JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Error message to display.
     *
     * @param component  component parent of the dialog
     * @param message  message/object to display
     */
    public static void errorMessage(IInstallerAccess iA, Component component, Object message) {
        // Component and String messages go to InstallerDialog when installerDialogStrings is
        // enabled. Other message types fall through to the distmandialog check.
        if (iA.isFeatureEnabled("installerDialogStrings")
                && message instanceof Component) {
            InstallerDialog.errorMessage((Component)message);
        }

        else if (iA.isFeatureEnabled("installerDialogStrings")
                    && message instanceof String) {
            InstallerDialog.errorMessage((String)message);
        }
        else if (iA.isFeatureEnabled("distmandialog")) {
            DistManGUIUtils.displayError(message);
        } else {
            DMOptionPane.showMessageDialog(component, message, DistManGUIUtils.defaultTitle(),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Show a confirm dialog and return true if the yes button
     * was pressed.
     *
     * @param component  parent component.
     * @param message  object to display, not only can be a string but
     *                 could be a container, see
     *                 JOptionPane.showConfirmDialog for more details.
     *
     * @return  true if OK was selected, otherwise false
     */
    public static boolean confirmDialog(IInstallerAccess iA, Component component, Object message) {

        // The feature check reads the static installerAccess, not iA. DistManDialog returns 0 for
        // yes.
        if (installerAccess.isFeatureEnabled("distmandialog")) {
            int response = DistManDialog.confirmDialog(component, message, "yes_no");
            if (response == 0) {
                return true;
            } else {
                return false;
            }
        }

        int n = DMOptionPane.showConfirmDialog(component, message,
            DistManGUIUtils.defaultTitle(), JOptionPane.YES_NO_OPTION);
        //cancel is not an option
        if (n == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Show a retry/cancel dialog and return 0 if user selects retry,
     * 1 if user selects cancel.
     *
     * @param component  parent component.
     * @param message  object to display, not only can be a string but
     *                 could be a container, see
     *                 JOptionPane.showRetryCancelDialog for more details.
     *
     * @return  0 if Retry was selected, 1 otherwise
     */
    public static int retryCancelDialog(IInstallerAccess iA, Component component, Object message) {

        if (iA.isFeatureEnabled("distmandialog")) {
            return DistManDialog.retryCancelDialog(component, message);
        }

        if (iA.isConsoleInstall()) {
        
            ResourceBundle resourceBundle = iA.getResourceBundle();
            
            System.out.println("");
            System.out.println(message);
            System.out.println("");
        
            Vector possibleResponses = new Vector();
            Vector possibleDescriptions = new Vector();
            
            String response = null;
            String defaultResponse = null;
            
            String responseString = DistManUtils.msg(resourceBundle, "DistManConsole.selectText");
            String rString = DistManUtils.msg(resourceBundle, "DistManConsole.rText");
            String xString = DistManUtils.msg(resourceBundle, "DistManConsole.xText");
            String exitString = DistManUtils.msg(resourceBundle, "DistManConsole.exitText");
            String retryString = DistManUtils.msg(resourceBundle, "DistManConsole.retryText");
            
            // Retry is the default. Any response other than the retry key, compared ignoring case,
            // counts as cancel and returns 1.
            defaultResponse = rString;
            
            possibleResponses.add(rString);
            possibleResponses.add(xString);
            
            possibleDescriptions.add(retryString);
            possibleDescriptions.add(exitString);
            
            System.out.println("");
            
            response = Console.ListQuery(null, responseString, defaultResponse, possibleResponses, possibleDescriptions, true);
            
            DebugLog.println("SSU> user selected '"+response+"' response to '"+message+"' request");
            
            if (response.equalsIgnoreCase(rString)) {
                return 0;
            } else {
                return 1;
            }
        }

        return DMOptionPane.showRetryCancelDialog(component, message,
            DistManGUIUtils.defaultTitle(), 0);
    }

    /**
     * Sets the cursor to a busy state or to the default state.
     * If the component parameter is null, then assume the component is the
     * top level content pane.
     *
     * @param busyCursor  flag for whether to set the busyCursor or
     *                    return to the default
     * @param onComponent  the component on which to set the cursor
     */
    public static void setCursor(final boolean busyCursor,
            final Component onComponent) {
        // EventQueue.invokeAndWait throws an Error when called on the dispatch thread, so that
        // case runs directly.
        if (EventQueue.isDispatchThread()) {
            setCursorInternal(busyCursor, onComponent);
            return;
        }

        Runnable r = new Runnable() {
            public void run() {
                setCursorInternal(busyCursor, onComponent);
            }
        };
        try {
            // Blocks until the cursor is set. An interrupt or exception is ignored and leaves the
            // cursor as it was.
            EventQueue.invokeAndWait(r);
        } catch (InterruptedException ie) {
        } catch (InvocationTargetException ite) {
        }
    }
    
    
    
    /**
     * Method called on the dispatch thread by setCursor() to set
     * the cursor on a UI component.
     *
     * @param busyCursor  whether or not to use busy cursor
     * @param onComponent  component on which to set the cursor,
     *                     if null then use the top level content pane.
     */
    private static void setCursorInternal(boolean busyCursor, Component onComponent) {
        
        // With a null component and no frames, nothing changes.
        if (onComponent == null) {
            Frame[] topFrames = Frame.getFrames();
            if (topFrames == null || topFrames.length == 0) {
                return;
            }
            onComponent = topFrames[0];
        }
        // Climbs to the JFrame itself, or to the component just below it. A JFrame is replaced by
        // its content pane so the cursor covers the panels.
        while ((!( onComponent instanceof JFrame ))
                && onComponent.getParent() != null
                && !( onComponent.getParent() instanceof JFrame )) {
            onComponent = onComponent.getParent();
        }
        if (onComponent instanceof JFrame) {
            onComponent = ((JFrame)onComponent).getContentPane();
        }
        ServerLog.println("SSU> setCursor on " + onComponent);
        onComponent.setCursor(
            Cursor.getPredefinedCursor(busyCursor ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }
    
    /**
     * Get the amount of disk space free for the partition specified by the arg.
     *
     * @param installerAccess  installer access to use to check disk space free
     * @param dir  directory for which to check space free
     *
     * @return   disk space free, or -1 if it could not be determined
     */
    public static long diskSpaceFree(IInstallerAccess installerAccess, File dir) {
    
        // use the JNI file helper on Windows and on older clients
        if (!DistManUtils.isAnyWindows() && installerAccess.isFeatureEnabled("diskSpaceFree")) { 
            return DistManUtils.diskSpaceFree(dir);
        }
                
        DebugLog.println("SSU> use JNI routines to calculate disk space free");
        
        // Returns -1 when either creating the helper or querying it throws.
        try {
            IFileHelper iFH = installerAccess.createFileHelper(dir);
            return iFH.diskSpaceFree();

        } catch (Exception e) {
            DebugLog.println("SSU> exception while calculating disk space: " + e.getMessage());
        }
        
        return -1;
    }
    

    /**
     * Get the directory for which you need to check disk space.  This method
     * returns the user directory if there is no existing install directory,
     * or if an image is being written, the directory of the image file.
     *
     * @param installerAccess  installerAccess to determine destination install.
     *
     * @return  the directory you should really check, in case one does not exist.
     */
    public static File diskSpaceCheckDir(IInstallerAccess installerAccess) {
    
        File spaceFile = null;
        
        if (installerAccess.isFeatureEnabled("imageScript") && installerAccess.isWriteImageScriptInstall()) {
            // when writing an image script, check the directory of the script file
        
            spaceFile = new File(installerAccess.getRecordFilename()).getParentFile();
            
            // getParentFile is null for a bare file name such as "script.txt", and user.dir is
            // checked instead.
            if (spaceFile == null) {
                spaceFile = new File(System.getProperty("user.dir"));
            }
            
        } else if (installerAccess.isImageWriterInstall()) {
            InstallImageWriter iiw = installerAccess.getInstallImageWriter();
            
            spaceFile = iiw.getImageFile().getParentFile();
            
            if (spaceFile == null) {
                spaceFile = new File(System.getProperty("user.dir"));
            }

            ServerLog.println("SSU> diskSpaceCheckDir: image writer [un]install,", 
                " check disk space on ", spaceFile.getAbsolutePath());

        } else {
            // regular old install or uninstall
            
            spaceFile = new File(installerAccess.getInstallDir());
            
            // walk up to the nearest existing directory
            while (spaceFile != null && !spaceFile.exists()) {
                // The install dir may not exist yet. Example: with /opt/app/sub absent and /opt
                // present, /opt is checked.
                spaceFile = spaceFile.getParentFile();
            }
            
            // When no ancestor exists, as with a relative path, user.dir is checked.
            if (spaceFile == null || !spaceFile.exists()) {
                spaceFile = new File(System.getProperty("user.dir"));
            }
            
            ServerLog.println("SSU> diskSpaceCheckDir: regular [un]install, ", 
                " check disk space on ", spaceFile.getAbsolutePath());

        }
        
        return spaceFile;
    }

    
    /**
     * Return a string representing the default JVM version.
     *
     * @return  string representing the default JVM version
     */
    public static String getDefaultJVMVersion() {
        return DEFAULT_JVM_VERSION;
    }
    
    /**
     * Return a string representing the main title for the GUI installer.
     *
     * @return  title for the GUI installer
     */
    public static String defaultTitle() {
        if (installerAccess.isFeatureEnabled("scriptErrorExit")) {
            return DistManGUIUtils.defaultTitle();
        } else {
            return DistManUtils.msg(installerAccess.getResourceBundle(),
                installerAccess.isInstaller() ? "CustomInstall.installMainTitle" : "CustomInstall.uninstallMainTitle");
        }
    }
    
    /**
     * Let installer panels set the default font so all the default fonts
     * are in one place.
     *
     * @param bold  flag for whether regular text should be bold
     * @param comp  component on which to set the default display font
     *
     * @return the font that was set
     */
    public static Font setDefaultFont(boolean bold, Component comp) {
        if (installerAccess.isFeatureEnabled("setDefaultFont")) {
            return DistManUtils.setDefaultFont(false, comp);
        } 
        return null;
    }
    
    /**
     * Returns a boolean indicating if this is a scripted uninstall.
     *
     * @param iA  installer access to use during the install/uninstall
     *
     * @return  true if a scripted uninstall, false if not
     */
    public static boolean
    isSilentScriptedUninstall(IInstallerAccess iA) {
        // The numbered log lines show how far the checks got. The result is true only for a
        // non-interactive uninstall with a silent install manager, the simGetFilename feature and
        // a non-empty read script.
        ServerLog.println("SSU> ISSU: 1");
        if (iA.isInstaller()) {
            return false;
        }
        ServerLog.println("SSU> ISSU: 2");
        if (iA.isInteractiveInstall()) {
            return false;
        }
        ServerLog.println("SSU> ISSU: 3");
        SilentInstallManager sim = iA.getSilentInstallManager();
        if (sim == null) {
            return false;
        }
        ServerLog.println("SSU> ISSU: 4");
        if (!iA.isFeatureEnabled("simGetFilename")) {
            return false;
        }
        ServerLog.println("SSU> ISSU: 5");
        String readScript = sim.getReadFilename();
        if (readScript == null || readScript.equals("")) {
            return false;
        } else {
            ServerLog.println("SSU> ISSU: 6");
            return true;
        }
    }
    
    
    /**
     * Kill the install process if we're trying to uninstall certain
     * required products or dependent products.
     *
     * @param iA  installer access to use during the check (assume it is
     *      recently init'd
     *
     * @return  true if we are fine to proceed with the install/uninstall, false otherwise
     */
    public static boolean
    checkRequiredProducts(IInstallerAccess iA) {
        
        ServerLog.println("SSU> checkRequiredProducts");

        boolean result = true;
        
        InstallerProductProps ipp = iA.getInstallerProductProps();

        // first get all the products from the local server
        // as well as the remote server
        String[] localProducts = ipp.getLocalProducts();
        String[] remoteProducts = ipp.getRemoteProducts();
    
        if (!iA.isInstaller()) {
            
            ServerLog.println("SSU> uninstall check");
            
            //
            // on uninstall, let's check all local enabled components
            // against the required list
            //
            if (!checkRequiredProducts(iA, localProducts, null)) {
                
                ServerLog.println("SSU> fail the check!");

                // complete fail
                
                String productsDisplayString = getRequiredProductsDisplayString(iA);
                
                // error dialog
                if (productsDisplayString == null) {
                    DistManGUIUtils.displayError(
                        DistManUtils.msg(iA.getResourceBundle(), "ServerSideUtils.requiredProductsUninstallError"));
                        
                } else {
                    DistManGUIUtils.displayError(
                        DistManUtils.msg(iA.getResourceBundle(), "ServerSideUtils.requiredProductsUninstallArgError", productsDisplayString));
                        
                }
                
                // The error is shown first. Non-interactive runs then exit with status 1 and never
                // return from here.
                if (!iA.isInteractiveInstall()) {
                    Cleanup.exit(1);
                }
                
                result = false;
            
            } 
            
            return result;
        }
        
        // install time
        
        // check to see if we supply the JDK on this platform
        String imagePlatform = iA.getImagePlatform();
        JVMSetupUtils jvmsu = new JVMSetupUtils(iA);
        // On platforms where no JDK is supplied, an install passes without checking for the
        // license or a JDK.
        if (!jvmsu.isJVMPlatform()) {
            
            ServerLog.println("SSU> we don't supply a JDK on platform ", 
                imagePlatform, " so do not check for it");
            
            return result;
        }

        if (iA.isImageWriterInstall() && !iA.isInteractiveInstall() ) {

            ServerLog.println("SSU> do not check for JDK when writing an image in silent mode");
            return result;
        }
        
        // test the remote components only first
        result = checkRequiredProducts(iA, null, remoteProducts);
        
        // A pass on remote products alone is enough. Local products are consulted only when that
        // fails, for example when the license or JDK is already installed.
        DMLog.debug(ServerSideUtils.class, new String[] {"checkRequiredProducts(): check only remote products: ", Boolean.toString(result)});

        if (result) {
            return result;
        }
            
        // test both local and remote components
    
        if (!iA.isImageWriterInstall()) {

            result = checkRequiredProducts(iA, localProducts, remoteProducts);
            ServerLog.println("SSU> checkRequiredProducts(): check local and remote products = "+result);
    
            if (!result) {
        
                errorMessage(iA, iA.getPanel(),
                    DistManUtils.msg(iA.getResourceBundle(), "ComponentDependencyConditionPanel.JavaLicenseMissingError"));
        
                // Silent runs exit with status 1 after the error; other runs return false.
                if (iA.isSilentInstall()) {
                    // always quit at this point in the silent/console modes
                    Cleanup.exit(1);
                }
            }
            
            return result;
        }
        else {
            // when writing an image file, have the user confirm
            // whether to continue
            
            InstallImageWriter imageWriter = iA.getInstallImageWriter();
            // Only interactive image writes reach this point, because the silent case returned
            // above. Answering yes to the question makes the method return false.
            String warning = DistManUtils.msg(iA.getResourceBundle(), "ComponentDependencyConditionPanel.JavaLicenseImageWarning", 
                imageWriter.getImageFile().getAbsolutePath());
            Vector list = new Vector();
            list.add(warning);
            String question = DistManUtils.msg(iA.getResourceBundle(), "ComponentDependencyConditionPanel.JavaLicenseImageQuestion", 
                imageWriter.getImageFile().getAbsolutePath());
            
            result = !displayConfirmListDialog(list, question);
            return result;
        }
    }
    
    /**
     * Show the user a list of messages and ask a question, then return
     * a boolean indicating whether they pressed "yes".  List of messages
     * is displayed as labels or console messages, then the question is asked
     * and user must respond yes/no.
     *
     * @param list  list of String messages to display to the user
     * @param message  question to ask the user, user should respond yes/no
     *
     * @return true if the user responded yes, false otherwise
     */
    protected static boolean
    displayConfirmListDialog(Vector list, String message) {
        boolean result = false;
        
        if (installerAccess.isConsoleInstall()) {
            
            System.out.println();
            Enumeration e = list.elements();
            while (e.hasMoreElements()) {
                System.out.println((String)e.nextElement());
            }
            
            // Non-interactive console runs print the question, register it as a level 0 error and
            // exit with status -1 without reading an answer.
            if (!installerAccess.isInteractiveInstall()) {
                System.out.println(message);
                installerAccess.registerError(new InstallerError("Installer", 0, message));
                Cleanup.exit(-1);
            }

            System.out.println();
            // The default answer is yes (1) on install and no (0) on uninstall.
            int sel = Console.YesNoQuery(message,
                installerAccess.isInstaller() ? 1 : 0);
            result = (sel == 1);
            
        } else {
            
            // Non-interactive GUI runs register every message and the question as level 0 errors,
            // then exit with status -1.
            if (!installerAccess.isInteractiveInstall()) {
                Enumeration e = list.elements();
                while (e.hasMoreElements()) {
                    String element = (String)e.nextElement();
                    DebugLog.debug(10, element);
                    installerAccess.registerError(
                        new InstallerError("Installer", 0, element));
                }
                DebugLog.debug(10, message);
                installerAccess.registerError(new InstallerError("Installer", 0, message));
                Cleanup.exit(-1);
            }
            
            result = ServerSideUtils.displayStringListDialog(true, false, list, message, null);
        }
        
        return result;
    }
    
    /**
     * Get a human readable string which represents which products should not
     * be uninstalled.  Do this by displaying the pretty names of all the
     * AlwaysSelected products.
     *
     * @return   string which should be displayed in a dialog to human readers
     */
    public static String
    getRequiredProductsDisplayString(IInstallerAccess iA) {
        
        InstallerProductProps ipp = iA.getInstallerProductProps();
        
        Set<String> doneSet = new HashSet<String>(); // for checking if we already added product already
        
        // remote and local products of AlwaysSelected type,
        // without products of JDK type and the license
        
        List<String> rList = ipp.filterProducts(
             "remoteProducts&&flag==AlwaysSelectedType&&!flag==JDKType&&!productName==license");
        List<String> lList = ipp.filterProducts(
             "localProducts&&flag==AlwaysSelectedType&&!flag==JDKType&&!productName==license");
        // Remote products come first, then local ones. The first product for each node name wins,
        // so a remote pretty name hides an installed product with the same node name.
        rList.addAll(lList);
            
        StringBuilder sb = new StringBuilder();
        for (String product : rList) {
            String name = ipp.getNodeName(product);
            
            // avoid products which have the same node name
            if (doneSet.contains(name)) {
                continue;
            }
            
            DMLog.debug(ServerSideUtils.class, new String[] {"Add product ", product});
                    
            doneSet.add(name); // don't accept more than one per node name
            
            if (sb.length() > 0) {
                sb.append("\n");
            }
            
            sb.append(ipp.getPrettyName(product));
        }
        
        // return null if there's nothing to display
        if (sb.length() == 0) {
            // Returns null rather than an empty string when there is nothing to list; the caller
            // then shows a generic message.
            return null;
        }
        
        DMLog.debug(ServerSideUtils.class, new String[] {"return string ", sb.toString()});
        return sb.toString();
    }
    
    /**
     * Checks the given local and remote products for required products.
     * Can also be used to just check a portion of the local/remote lists of
     * products.
     *
     * On uninstall, a full uninstall is always allowed and marks the
     * language packs to be uninstalled as well.  A partial uninstall may
     * not remove the license, products of AlwaysSelectedType or the
     * java package.
     *
     * On install, the license product and a java package from the product
     * tree, or a jdkHome/jreHome, are required.
     *
     * @param iA  installer access to use during the check (assume it is
     *      recently init'd
     * @param localComponentList  array of local components to test
     * @param remoteComponentList  array of remote components to test
     * 
     * @return  true if we are fine to proceed with the install, false otherwise
     */
    private static boolean
    checkRequiredProducts(IInstallerAccess iA,
            String[] localComponentList, String[] remoteComponentList) {
        
        // A null list for the side being changed fails the check; the other list may be null. The
        // public method depends on this when it passes only remote products on install or only
        // local products on uninstall.
        if (iA.isInstaller()) { // install case
        
            if (remoteComponentList == null) {
                return false;
            }
        } else { // uninstall case
        
            if (localComponentList == null) {
                return false;
            }
        }
        
        InstallerProductProps ipp = iA.getInstallerProductProps();
    
        // on uninstall we want to uninstall some products anyway
        boolean fullUninstall = true;
        
        // keep a list of the uninstalled language packs so we can put them back
        Set<String> lpSet = new HashSet<String>();

        // On uninstall, an enabled local product is one marked for removal
        // (setProductIsEnabled(lp, true) below marks it). A full uninstall means every local
        // product except language packs is marked; unmarked language packs are collected and do
        // not block it.
        if (!iA.isInstaller()) { // uninstall case
            // at least one local product must be unselected for uninstall

            for (int i = 0; i < localComponentList.length; i++) {
                DMLog.debug(ServerSideUtils.class, new String[] {"checkRequiredProducts: uninstall time, check ", localComponentList[i]});

                if (!ipp.productIsEnabled(localComponentList[i])) {
                    // for a full uninstall, mark language packs to be uninstalled
                    if (ipp.productIsLanguagePackType(localComponentList[i])) {
                        DMLog.debug(ServerSideUtils.class, new String[] {"checkRequiredProducts: language pack ", localComponentList[i], " is not yet marked to be uninstalled"});

                        lpSet.add(localComponentList[i]);
                        
                    } else {
                        DMLog.debug(ServerSideUtils.class, new String[] {"product ", localComponentList[i], " is not marked to be uninstalled, this is not a full uninstall"});
                        fullUninstall = false;
                        // do not break yet, need to store language packs as items to set to be uninstalled
                    }
                }
            }
            
            // Language packs are marked for removal only on a full uninstall, which then skips
            // every later check. On a partial uninstall they are left as they are.
            if (fullUninstall) {
                
                // mark all the language packs as being uninstalled since this will be a full uninstall
                for (String lp : lpSet) {
                    DMLog.debug(ServerSideUtils.class, new String[] {"checkRequiredProducts: set language pack ", lp, " to be uninstalled"});
                    ipp.setProductIsEnabled(lp, true); // mark for uninstall
                }
                
                // let the uninstall continue at this point
                return true;
            }
        }
        
        //
        // at this point we're dealing with installs or partial uninstalls
        //
        
        Set<String> rReqSet = listToSet(
            ipp.filterProducts("remoteProducts&&flag==AlwaysSelectedType&&!flag==JDKType"), ipp);
        
        // local products of type AlwaysSelectedType except JDKType
        Set<String> lDepSet = listToSet(
            ipp.filterProducts("localProducts&&flag==AlwaysSelectedType&&!flag==JDKType"), ipp);

        // selected remote products of type AlwaysSelectedType except JDKType
        Set<String> rSelSet = listToSet(
            ipp.filterProducts("remoteProducts&&flag==AlwaysSelectedType&&!flag==JDKType&&enabled"), ipp);
        
        Set<String> rUnselSet = listToSet(
            ipp.filterProducts("remoteProducts&&flag==AlwaysSelectedType&&!flag==JDKType&&!enabled"), ipp);
        
        // selected local products of type AlwaysSelectedType except JDKType
        Set<String> lSelSet = listToSet(
            ipp.filterProducts("localProducts&&flag==AlwaysSelectedType&&!flag==JDKType&&enabled"), ipp);

        Set<String> lUnselSet = listToSet(
            ipp.filterProducts("localProducts&&flag==AlwaysSelectedType&&!flag==JDKType&&!enabled"), ipp);
        
        
        // license may not be uninstalled unless all local products are being uninstalled
        if (iA.isInstaller()) { // install case
            
            // These sets hold node names (see listToSet), so "license" matches any version of the
            // license product. An install passes this step if the license is selected remotely or
            // is already installed locally.
            if (!rSelSet.contains("license")
                    && !lDepSet.contains("license")) {
                
                DMLog.info(ServerSideUtils.class, new String[] {"missing license product"});
                
                return false;
            }
        } else { // uninstall case
  
            // Full uninstalls have already returned, so a license marked for removal always fails
            // here.
            if (lSelSet.contains("license")) {
                
                DMLog.info(ServerSideUtils.class, new String[] {"license product may only be uninstalled during a full uninstall"});
            
                return false;
            }
        }
        
        // local products of AlwaysSelectedType may not be uninstalled
        if (!iA.isInstaller()) { // uninstall case

            // lSelSet is a subset of lDepSet, so this fails whenever any local AlwaysSelectedType
            // product other than a JDK is marked for removal.
            for (String product : lDepSet) {
                if (lSelSet.contains(product)) {
                    DMLog.info(ServerSideUtils.class, new String[] {"Product ", product, " has AlwaysSelectedType and may not be uninstalled unless all products are uninstalled"});
                    return false;
                }
            }
        }
        
        
        // now see if one of the JDKs/JREs is in the local and/or remote lists
        boolean foundLocalJdkSelected = false;
        boolean foundLocalJdkUnselected = false;
        boolean foundRemoteJdkSelected = false;

        // Only main JDKs count here, meaning JDKType products that are also AlwaysSelectedType.
        if (localComponentList != null) {
            for (int i = 0; i < localComponentList.length; i++) {
                
                if (isJDK(iA, localComponentList[i], true)) { // this is a main AlwaysSelectedType
                    
                    if (ipp.productIsEnabled((localComponentList[i]))) {
                        foundLocalJdkSelected = true;
                    } else {
                        foundLocalJdkUnselected = true;
                    }
                }
	    }
        }
        if (remoteComponentList != null) {
            for (int i = 0; i < remoteComponentList.length; i++) {
                
                if (isJDK(iA, remoteComponentList[i], true) &&
                        ipp.productIsEnabled((remoteComponentList[i]))) { // this is a main AlwaysSelectedType
                    
                    foundRemoteJdkSelected = true;
                }
	    }
        }
        
        // if altJVMHome, we definitely use it
        if (getAltJDKHome(iA) != null) {
            // On its first call, getAltJDKHome may launch a JVM; the result is cached after that.
            // With a jdkHome or jreHome, an install counts as having a JDK selected, and an
            // uninstall no longer treats a local JDK as being removed.
            ServerLog.println("SSU> jdkHome is being used, do not check ",
                "for selecting JDK in tree");
            if (iA.isInstaller()) { // install case
                foundRemoteJdkSelected = true;
            } else {
                foundLocalJdkSelected = false;
            }
        }
        
        
        StringBuffer traceMessage = new StringBuffer("SSU> checkRequiredComponents() - found required products:");
        if (foundLocalJdkSelected)
            traceMessage.append(" selected local JDK,");
        if (foundLocalJdkUnselected)
            traceMessage.append(" unselected local JDK,");
        if (foundRemoteJdkSelected)
            traceMessage.append(" selected remote JDK,");
        ServerLog.println(traceMessage.toString());


        
        if (iA.isInstaller()) { // install case
        
            // An install passes when a main JDK is already installed and staying (local and not
            // enabled), or when one is selected from the remote list.
            if (foundLocalJdkUnselected || foundRemoteJdkSelected) {
	        ServerLog.println("SSU> found java package, no warning necessary");
                return true;
            } else {
	        ServerLog.println("SSU> did not find java package, warn user");
                return false;
            }
        }
        
        // uninstall case, the java package is not being uninstalled
        if (foundLocalJdkUnselected || !foundLocalJdkSelected) {
	    // An uninstall passes unless a local main JDK is marked for removal and no local main JDK
	    // stays. Example: with two local main JDKs and only one marked, it passes.
	    ServerLog.println("SSU> we're not uninstalling the license or java package");
            return true;
        }
        
        // if we're here, we're uninstalling the java package
        return false;
    }
    
    
    /**
     * This method determines the number of errors which should be reported to
     * the user.
     *
     * Any errors which are equal to level 1 or level 0 are counted.  Errors
     * of other levels are only counted if the warningFinishPopup feature is
     * enabled and they are flagged as finish popups.
     *
     * @param iA  installer access to use during the methods
     *
     * @return  the number of errors which have been registered
     */
    public static int numErrorsRegistered(IInstallerAccess iA) {

        Vector errorVector = iA.getInstallerErrors();
        int numErrors;
        if ((errorVector == null) || (errorVector.size() == 0)) {
            ServerLog.println("SSU> no errors to display in the FinishedWizardPanel");
            return 0;
        }

        numErrors = 0;
        Enumeration e = errorVector.elements();
        while (e.hasMoreElements()) {
            InstallerError ie = (InstallerError)e.nextElement();
            // Levels 0 and 1 always count. Other levels count only with warningFinishPopup enabled
            // and the error flagged as a finish popup.
            if (ie.getLevel() == 0 ||
                    ie.getLevel() == 1) {
                numErrors++;

            } else if (iA.isFeatureEnabled("warningFinishPopup") &&
                    ie.isFinishPopup()) {
                numErrors++;
                // we do want to display messages that
                // are registered for display as well, counted as
                // errors
            }

            // ignore all other messages which are not explicitly made popups
        }

        if (numErrors == 0) {
            ServerLog.println("SSU> no errors (only warnings or information registered) " +
                "to display in the FinishedWizardPanel");
            return numErrors;
        }

        return numErrors;
    }

    /**
     * This method determines the number of errors which should be reported to
     * the user.  Only registered errors of level 0 are counted, other
     * registered messages are only counted if the warningFinishPopup
     * feature is enabled and they are flagged as finish popups.
     *
     * @param iA  installer access to use during the methods
     *
     * @return  the number of errors which have been registered
     */
    public static int numErrorsOnlyRegistered(IInstallerAccess iA) {

        Vector errorVector = iA.getInstallerErrors();
        int numErrors;
        if ((errorVector == null) || (errorVector.size() == 0)) {
            ServerLog.println("SSU> no errors to display in the FinishedWizardPanel");
            return 0;
        }

        numErrors = 0;
        Enumeration e = errorVector.elements();
        while (e.hasMoreElements()) {
            InstallerError ie = (InstallerError)e.nextElement();
            // Only level 0 always counts, so this returns at most numErrorsRegistered for the same
            // errors.
            if (ie.getLevel() == 0) {
            
                numErrors++;
                    
            } else if (iA.isFeatureEnabled("warningFinishPopup") &&
                   ie.isFinishPopup()) {
                    
                numErrors++;
                    
                // we do want to display messages that
                // are registered for display as well, counted as
                // errors
            }

            // ignore all other messages which are not explicitly made popups
        }

        if (numErrors == 0) {
            ServerLog.println("SSU> no errors (only warnings or information registered) " +
                "to display in the FinishedWizardPanel");
            return numErrors;
        }

        return numErrors;
    }


    /**
     * Function that helps fetch the message based on the resource
     * bundle stored in installerAccess.
     *
     * @param s  key to fetch a particular message from the resource bundle
     *
     * @return  message stored in the resource bundle
     */
    private static String msg(String s) {
        // Reads the static installerAccess, so the constructor must have run.
        return DistManUtils.msg(installerAccess.getResourceBundle(), s);
    }

    /**
     * Setup the installLog.txt file in the install directory outside
     * the wizard scheme.
     *
     * @param iA  installer access to use during the methods
     */
    public static void setupInstallLog(IInstallerAccess iA) {

        if (iA.isImageWriterInstall()) {
            // do not create an install log when writing an image
            return;
        }

        String installDir = iA.getInstallDir();
        FileWriter fileWriter = null;

        File debugFile = null;

        try {
            // A log is created only when no debug log writer exists yet. It is
            // installDir/installLog.txt and is overwritten. If the install dir does not exist,
            // FileWriter fails and the log stays unset.
            if (iA.getDebugLogFileWriter() == null) {

                debugFile = new File(
                    installDir + File.separator + "installLog" + ".txt" );

                fileWriter = new FileWriter(debugFile);
            }
        } catch (IOException ioe) {
            DebugLog.println("IDWP> io exception when creating the install log: " +
                ioe);
        }

        try {
            if (fileWriter != null) {

                iA.setDebugLogFileWriter(fileWriter);

                if (iA.isFeatureEnabled("debugFile")) {
                    iA.setDebugLogFile(debugFile);
                }

                if (iA.isFeatureEnabled("updateLogs")) {
                    DebugLog.updateLogs();
                }
            }
        } catch (IllegalAccessException iae) {
        }
    }
    
    /**
     * Returns a registry key path translated to the Wow6432Node if running
     * in a 64 bit JVM on 64 bit Windows.  Depending on the root, Wow6432Node
     * is prepended to the key name, inserted after a leading Software key,
     * inserted after Software\Classes, or inserted after every Software key.
     *
     * @param root  root hive of the registry key specified by the following arg
     * @param keyName  name of the registry key to translate
     * 
     * @return   null if Wow6432Node keys are not used, if the key name is null,
     *           if the root is unknown or if the key cannot be translated for
     *           the root, otherwise the key name translated to point to the
     *           Wow6432Node.
     */
    public static String
    wow6432NodeKey(int root, String keyName) {
        // Null means no Wow6432Node form applies. The untranslated key is never returned.
        if (!wow6432NodeKeys()) {
            return null;
        }
        
        if (keyName == null) {
            return null;
        }
        
        // The key is split on single backslashes. String.split drops trailing empty parts, so
        // Software\Vendor\ yields the same two parts as Software\Vendor.
        String[] keys = keyName.split("\\\\");
        
        StringBuffer retBuf = new StringBuffer();
        
        String wowString = "Wow6432Node\\";
        
        // Root Integer.MIN_VALUE puts the whole key below Wow6432Node, so Software\Vendor becomes
        // Wow6432Node\Software\Vendor.
        if (root == Integer.MIN_VALUE) {
         
            retBuf.append(wowString).append(keyName);
            
        } else if (root == -2147483647) {
            
            // Root -2147483647 translates only keys whose first part is Software, in any case; the
            // parts keep their original casing. Example: Software\Vendor\App becomes
            // Software\Wow6432Node\Vendor\App.
            if (!"Software".equalsIgnoreCase(keys[0])) {
                // only keys beginning with Software are translated
                return null;
            }
            
            retBuf.append(keys[0])
                  .append("\\");
                  
            retBuf.append(wowString);
            
            // The loop starts at 1 because keys[0] is already written. The separator is skipped
            // for i == 1 because wowString already ends with a backslash.
            for (int i = 1; i < keys.length; i++) {
                
                if (i != 1) {
                    retBuf.append("\\");
                }
                retBuf.append(keys[i]);
            }
            
        } else if (root == -2147483646) {
    
            if (!"Software".equalsIgnoreCase(keys[0])) {
                // only keys beginning with Software are translated
                return null;
            }
                    
            // insert Wow6432Node after Software, or after Classes for
            // keys below Software\Classes
            for (int i = 0; i < keys.length; i++) {
                
                // Root -2147483646 puts Wow6432Node after Software unless the next part is
                // Classes, in which case it goes after Classes. Examples: Software\Vendor becomes
                // Software\Wow6432Node\Vendor, and Software\Classes\CLSID becomes
                // Software\Classes\Wow6432Node\CLSID.
                String nextKey = null;
                
                if (i < keys.length-1) {
                    nextKey = keys[i+1];
                }
            
                if (i == 0 && (nextKey == null || !"Classes".equalsIgnoreCase(nextKey))) {
                        
                    retBuf.append(keys[i])
                          .append("\\");
                    
                    retBuf.append(wowString);
                    
                    continue;
                
                } else if (i == 1 && "Classes".equalsIgnoreCase(keys[i])) {
                        
                    retBuf.append(keys[i])
                          .append("\\");
                    
                    retBuf.append(wowString);
                    
                    continue;
                
                } else if (i > 1 && "Classes".equalsIgnoreCase(keys[i]) && "Software".equalsIgnoreCase(keys[i-1])) {
                
                        
                    // A Software\Classes pair deeper in the key also gets Wow6432Node after its
                    // Classes part.
                    retBuf.append(keys[i])
                          .append("\\");
                    
                    retBuf.append(wowString);
                    
                    continue;
                }
                
                retBuf.append(keys[i])
                      .append("\\");
            }
        
        } else if (root == -2147483645) {
            
            // Root -2147483645 has no leading-Software rule. Wow6432Node follows every Software
            // part, so X\Software\Vendor becomes X\Software\Wow6432Node\Vendor.
            for (int i = 0; i < keys.length; i++) {

                retBuf.append(keys[i])
                      .append("\\");
                
                // insert after every instance of "Software"
                if ( "Software".equalsIgnoreCase(keys[i]) ) {
                    retBuf.append(wowString);
                }
            }
            
        } else {
            // unknown root
            return null;
        }
        
        // Every branch except the Integer.MIN_VALUE one writes a backslash after each part, and
        // wowString itself ends in one, so trailing separators are removed here. Example: Software
        // alone under root -2147483647 builds Software\Wow6432Node\ and returns
        // Software\Wow6432Node.
        while (retBuf.charAt(retBuf.length()-1) == '\\') {
            retBuf.deleteCharAt(retBuf.length()-1);
        }
                
        ServerLog.println("SSU> WOW6432 key: ", keyName, " -> ", retBuf.toString());
    
        return retBuf.toString();
    }
    
    /** 
     * Whether to use a Wow6432Node registry node, which is the case when
     * running in a 64 bit JVM on 64 bit Windows.
     *
     * @return  whether to translate a registry key to the 64 bit
     *          Wow6432Node spot in the registry
     */
    public static boolean
    wow6432NodeKeys() {
        
        // read the data model just once
        if (wow6432KeysBool != null) {
            return wow6432KeysBool.booleanValue();
        }
    
        // The result is true only when the OS is 64-bit Windows and this JVM reports a 64-bit data
        // model. A 32-bit JVM on 64-bit Windows gets false.
        if (DistManUtils.isWindows64()) {

            String dataModel = System.getProperty("sun.arch.data.model");
            if (dataModel != null) {
            
                if ("64".equals(dataModel)) {
                    wow6432KeysBool = new Boolean(true);
                }
            }
        }
        
        // Every other outcome caches false, including a missing data model property, so the check
        // runs once per process.
        if (wow6432KeysBool == null) {
            wow6432KeysBool = new Boolean(false);
        }
        
        return wow6432KeysBool.booleanValue();
    }
    
    /**
     * Sets progress fields to indicate how long it's been going.
     *
     * @param iA  installer access to use to get the console progress bar
     * @param progressLabel -- label indicating progress
     * @param progressText -- progress indicator text
     * @param footerText -- footer text
     * @param progressBarProgress -- progress bar value
     */
    public static void setTextProgress( IInstallerAccess iA,  
                                        final DMLabel progressLabel,
                                        final String progressText,
                                        final String footerText, 
                                        final int progressBarProgress) {
                                                                           
        if (iA.isConsoleInstall()) {
            
            // no use for the progressText or footerText
            
            if (progressBarProgress != -1) {
                // -1 leaves the bar unchanged. Console runs ignore the text arguments.
                iA.getConsoleProgressBar().update(progressBarProgress);
            }
            return;
        }
        
        // The direct call avoids the Error that EventQueue.invokeAndWait throws on the dispatch
        // thread.
        if (EventQueue.isDispatchThread()) {
            setTextProgressInternal(iA, progressLabel, progressText, footerText, progressBarProgress);
            return;
        }
        
        Runnable r = new Runnable () {
            public void run() {
                setTextProgressInternal(iA, progressLabel, progressText, footerText, progressBarProgress);
            }
        };

        try {
            EventQueue.invokeAndWait(r);
        }
        catch( InterruptedException ie ) {
            DebugLog.debug(19, "SSU> setTextProgress() failed with InterruptedException");
        }
        catch( InvocationTargetException ite ) {
            DebugLog.debug(19, "SSU> setTextProgress() failed with InvocationTargetException");
        }   
    }
    
    
    /**
     * Determine if the jdkHome or jreHome argument is available.  If so,
     * return information about the JVM which will be used.
     *
     * @return  String array containing:
     *          1) version_bits
     *          2) jdkHome or jreHome path
     *          3) jvmBinDir path including bin directory
     *          4) java exe path
     *          5) original version
     *          6) original home dir
     *          7) original jvm bin dir
     *          8) original java exe
     *          null returned if an error occurs or if no jdkHome/jreHome is used
     */
    public static String[]
    getAltJDKHome(IInstallerAccess iA) {
        
        ServerLog.println("SSU> getAltJDKHome");
        
        // Both outcomes are cached for the life of the process. Once null has been returned, later
        // calls return null without checking again, so errors are registered only on the first
        // call. Every caller receives the same array instance, so changing its elements changes
        // what later callers see.
        if (noCachedAltJDKHome) {
            ServerLog.println("SSU> already determined no altJDK used");
            return null;
        }
        
        if (cachedAltJDKHome != null) {
            ServerLog.println("SSU> return altJDKHome info");
            return cachedAltJDKHome;
        }
        
        String jdkHome = null;
        
        // Precedence runs from the silent script's jdkHome, to a -jdkHome switch, to a -jreHome
        // switch. Example: script jdkHome=A plus -jreHome B uses B and skips the javac check.
        if (iA.isSilentInstall()) {
            SilentInstallManager sim = iA.getSilentInstallManager();
            if (sim != null) {
                Properties p = sim.getSilentProperties();
                jdkHome = p.getProperty("jdkHome");
            }
        }
        
        // override jdkHome or jreHome if the switch is supplied on the command line
        boolean useJREHome = false;
        String jdkSwitch = iA.getCommandLineSwitch("jdkHome");
        if (iA.getCommandLineSwitch("jreHome") != null) {
            useJREHome = true;
            jdkSwitch = iA.getCommandLineSwitch("jreHome");
        }
        if (jdkSwitch != null) {
            jdkHome = jdkSwitch;
        }
        
        if (jdkHome == null) {
            ServerLog.println("SSU> no jdkHome used");
            noCachedAltJDKHome = true;
            return null;
        }
        
        // check that path exists
        File jdkHomeFile = new File(jdkHome);
        // Each missing path registers a level 0 error through checkPath and caches the null
        // result.
        if (!checkPath(jdkHomeFile)) {
            noCachedAltJDKHome = true;
            return null;
        }

        // jdkHome/bin
        StringBuilder sbBin = new StringBuilder();
        sbBin.append(jdkHome)
             .append(File.separator)
             .append("bin");
        
        File jdkHomeBin = new File(sbBin.toString());
        
        if (!checkPath(jdkHomeBin)) {
            noCachedAltJDKHome = true;
            return null;
        }

        // jdkHome/bin/java
        StringBuilder sbJava = new StringBuilder();
        sbJava.append(sbBin.toString())
              .append(File.separator)
              .append(DistManUtils.isAnyWindows() ? "java.exe" : "java");
              
        File jdkHomeJavaExe = new File(sbJava.toString());
        
        if (!checkPath(jdkHomeJavaExe)) {
            noCachedAltJDKHome = true;
            return null;
        }
        
        // jdkHome/bin/javac
        StringBuilder sbJavac = new StringBuilder();
        sbJavac.append(sbBin.toString())
              .append(File.separator)
              .append(DistManUtils.isAnyWindows() ? "javac.exe" : "javac");
        
        File jdkHomeJavacExe = new File(sbJavac.toString());
        
        // javac is not needed for a JRE
        if (!useJREHome && !checkPath(jdkHomeJavacExe)) {
            noCachedAltJDKHome = true;
            return null;
        }
        
        // jdkHome/bin/javaw is used on Windows, the properties are
        // read back from a file so no console output is needed
       
        File jdkHomeJavawExe = null;
        
        if (DistManUtils.isAnyWindows()) { // modify if we're on Windows
         
            StringBuilder sbJavaw = new StringBuilder();
            sbJavaw.append(sbBin.toString());
            sbJavaw.append(File.separator);
            sbJavaw.append("javaw.exe");
            jdkHomeJavawExe = new File(sbJavaw.toString());
            
            if (!checkPath(jdkHomeJavawExe)) {
                noCachedAltJDKHome = true;
                return null;
            }
            
            // From here on, the "java" file is javaw.exe on Windows, so indexes 3 and 7 of the
            // result hold the javaw.exe path.
            jdkHomeJavaExe = jdkHomeJavawExe; // switch this to javaw.exe
        }
        
        // now run the JVM to check it works and to read its properties
        List<String> argList = new ArrayList<String>();
        
        File propsFile = null;
        try {
            // The child JVM writes its system properties to this file, because javaw produces no
            // console output to read.
            propsFile = File.createTempFile("javaprops", ".txt");
        } catch (IOException ioe) {
            StringBuilder sb = new StringBuilder();
            sb.append("Could not create temporary file, IOException: ");
            sb.append(ioe.getMessage());
            iA.registerError(
                new InstallerError("Installer", 0, sb.toString()));
            noCachedAltJDKHome = true;
            return null;
        }
        
        String javaExe = jdkHomeJavaExe.getAbsolutePath();        
        if (DistManUtils.isAnyWindows()) {
            javaExe = jdkHomeJavawExe.getAbsolutePath();
        }
        
        // The child runs DistManInstallMain with this process's class path, so the alternate JVM
        // must be able to load those classes.
        argList.add(javaExe);
        argList.add("-classpath");
        argList.add(System.getProperty("java.class.path"));
        argList.add("com.wm.distman.install.DistManInstallMain");
        // -console is passed for console installs and on every non-Windows platform. A GUI install
        // on Windows runs javaw without it.
        if (iA.isConsoleInstall() || !DistManUtils.isAnyWindows()) {
            // use console on UNIX, don't use on Windows if using javaw
            argList.add("-console");
        }
        argList.add("-javaProperties");
        argList.add(propsFile.getAbsolutePath());
        String[] cmd = argList.toArray(new String[0]);
        
        Object[] retObj = null;
        try {
            retObj = DistManUtils.execCommand(cmd, null, true);
        } catch (IOException ioe) {
            StringBuilder sb = new StringBuilder();
            sb.append("Could not execute command, IOException: ");
            sb.append(ioe.getMessage());
            iA.registerError(
                new InstallerError("Installer", 0, sb.toString()));
            noCachedAltJDKHome = true;
            return null;
        } catch (InterruptedException ie) {
            //ignore this exception
        }
        
        // Index 2 of the execCommand result is read as the exit code, and any non-zero code
        // rejects the JVM.
        Integer retInt = (Integer)retObj[2];
        if (retInt.intValue() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Could not execute java executable ");
            sb.append(javaExe);
            iA.registerError(
                new InstallerError("Installer", 0, sb.toString()));
            noCachedAltJDKHome = true;
            return null;
        }
        
        // now extract the properties we need
        if (!propsFile.exists() || propsFile.length() == 0) {
            
            // A missing or empty properties file counts as failure even when the exit code was 0.
            StringBuilder sb = new StringBuilder();
            sb.append("Could not use ");
            sb.append(javaExe);
            sb.append(" to execute a simple java program");
            propsFile.delete();
            iA.registerError(
                new InstallerError("Installer", 0, sb.toString()));
            noCachedAltJDKHome = true;
            return null;
        }   
        
        Properties javaProps = new Properties();
        try {
            javaProps.load(new FileReader(propsFile));
        } catch (IOException ioe) {
            StringBuilder sb = new StringBuilder();
            sb.append("Could not load up JVM properties: ");
            sb.append(ioe.getMessage());
            iA.registerError(
                new InstallerError("Installer", 0, sb.toString()));
            noCachedAltJDKHome = true;
            return null;
        }
        
        // the client must support checking the java version
        if (!iA.isFeatureEnabled("checkJavaVersion")) {
            // This client check runs after the child JVM, so the JVM is launched even when the
            // feature is off.
            iA.registerError(
                new InstallerError("Installer", 0,
                "This client is too old to use the -jdkHome or -jreHome feature"));
            noCachedAltJDKHome = true;
            return null;
        }
  
        
        // java.specification.version is preferred, for example "1.6" rather than a full build
        // string. java.version is used only when it is unset.
        String javaVersion = javaProps.getProperty("java.specification.version");
        if (javaVersion == null) {
            // if java.specification.version is unset, try java.version
            javaVersion = javaProps.getProperty("java.version");
        }
        String dataModel = javaProps.getProperty("sun.arch.data.model");
        
        // clean up the properties file
        propsFile.delete();
        
        ServerLog.println("SSU> jdkHome points to java with version ", 
            javaVersion, " and dataModel ", dataModel);
        
        if (!DistManUtils.checkJavaVersion(javaVersion)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Could not use ");
            sb.append(javaExe);
            sb.append(" because the version ");
            sb.append(javaVersion);
            sb.append(" is too old");
            iA.registerError(
                new InstallerError("Installer", 0, sb.toString()));
            noCachedAltJDKHome = true;
            return null;
        }
        
        ServerLog.println("SSU> use jdkHome ", jdkHome);
        
        // Canonical paths resolve links and relative segments. The absolute path is used when
        // canonicalization fails.
        String jvmPath;
        try {
            jvmPath = jdkHomeFile.getCanonicalPath();
        } catch (IOException ioe) {
            jvmPath = jdkHomeFile.getAbsolutePath();
        }
        
        String jvmBinPath;
        try {
            jvmBinPath = jdkHomeBin.getCanonicalPath();
        } catch (IOException ioe) {
            jvmBinPath = jdkHomeBin.getAbsolutePath();
        }
        
        String jvmBin;
        try {
            jvmBin = jdkHomeJavaExe.getCanonicalPath();
        } catch (IOException ioe) {
            jvmBin = jdkHomeJavaExe.getAbsolutePath();
        }
         
        // Example: version 1.6 with data model 64 gives "1.6_64" at index 0, and a missing data
        // model gives "1.6_null". Indexes 4 to 7 repeat the version without bits, then the home,
        // bin and executable paths.
        String[] retVals = new String[8];
        retVals[0] = (javaVersion + "_" + dataModel);
        retVals[1] = jvmPath;
        retVals[2] = jvmBinPath;
        retVals[3] = jvmBin;
        retVals[4] = javaVersion;
        retVals[5] = jvmPath;
        retVals[6] = jvmBinPath;
        retVals[7] = jvmBin;
           
        if (iA.isScriptInstall()) {
            // make sure this gets added to the written script
            
            SilentInstallManager sim = iA.getSilentInstallManager();
            // Storing jdkHome in the script properties means the recorded script names the same
            // JVM.
            if (sim != null) {
                Properties p = sim.getSilentProperties();
                p.setProperty("jdkHome", jdkHome);
            }
        }
        
        cachedAltJDKHome = retVals;
                    
        return retVals;
    }
    
    /**
     * Registers a level 0 error for a missing path through the static installerAccess, so the
     * constructor must have run.
     */
    private static boolean checkPath(File path) {
        if (path.exists()) {
            // path is fine
            return true;
        }    
        StringBuilder sb = new StringBuilder();
        sb.append("SSU> path ");
        try {
            sb.append(path.getCanonicalPath());
        } catch (IOException ioe) {
            sb.append(path.getAbsolutePath());
        }
        sb.append(" doesn't exist, must install a JDK from the product tree");
        installerAccess.registerError(new InstallerError("Installer", 
            0, sb.toString()));
            
        return false;
    }
    
    private static void setTextProgressInternal(
            IInstallerAccess iA,
            final DMLabel progressLabel,
            final String progressText,
            final String footerText, 
            final int progressBarProgress) {
                                    
        // A null text or footer leaves that label unchanged.
        if (progressText != null) {
            progressLabel.setText(progressText);
        }

        if (footerText != null) {
            DMLabel footerLabel = iA.getFooterLabel();
            footerLabel.setText(footerText);
        }
        
        if (progressBarProgress != -1) {
            DMProgressBar progressBar = iA.getProgressBar();
            progressBar.setValue(progressBarProgress);
        }
    }
    
    /**
     * Get a simple Comparator object which can compare string representations
     * of integer values.
     *
     * @return  IntegerStringComparator which implements Comparator
     */
    public static Comparator
    getIntegerStringComparator() {
        return new IntegerStringComparator();
    }
    
    public static class IntegerStringComparator implements Comparator {
        public int compare(Object intString1, Object intString2) {
            // Non-strings and non-numeric strings compare as -1, so "abc" equals "-1" and sorts
            // before "0". Numbers compare by value, so "9" sorts before "10", unlike string order.
            int int1 = -1;
            int int2 = -1;
            
            try {
            
                if (intString1 instanceof String) {
                    int1 = Integer.parseInt((String)intString1);
                }
            } catch (NumberFormatException nfe) {
            }
            try {
                
                if (intString2 instanceof String) {
                    int2 = Integer.parseInt((String)intString2);
                }
            } catch (NumberFormatException nfe) {
            }
            
            if (int1 == int2) {
                return 0;
            } else if (int1 > int2) {
                return 1;
            } else {
                return -1;
            }
        }
    }
    
    /**
     * Adds client to initiate the code logic for a specific generic update type.
     * 
     * @param type - the generic update type
     * @param listener - the client that will receive the update
     */
    public void addGenericUpdateListener(String type, ServerGenericUpdateListener listener) {
        if (sgu != null) {
            sgu.addGenericUpdateListener(type, listener);
        }
    }
    
    /**
     * Removes the client that initiates the code logic for a specific generic update type.
     * @param type - the generic update type
     * @param listener - the client that will receive the update
     */
    public void removeGenericUpdateListener(String type, ServerGenericUpdateListener listener) {
        if (sgu != null) {
            sgu.removeGenericUpdateListener(type, listener);
        }
    }
    
    /**
     * Remove any obsolete custom panels and insert any
     * new ones.
     *
     */
    public void insertObsoleteCustomPanels() {
        
        if (!installerAccess.isFeatureEnabled("insertObsoleteCustomPanels")) {
            ServerLog.println("SSU> insertObsoleteCustomPanels: not supported");
            return;
        }
        
        ServerLog.println("SSU> insertObsoleteCustomPanels");

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        String[] localProducts = ipp.getLocalProducts();

        if (localProducts == null) return;

        try {
            
            InstallerPanelManager ipm = installerAccess.getInstallerPanelManager();
            
            ServerLog.println("SSU> insertObsoleteCustomPanels: remove");
            // Obsolete panels are removed before new ones are inserted.
            ipm.removeObsoleteInstallerPanels();
            
            ServerLog.println("SSU> insertObsoleteCustomPanels: insert");
            ipm.insertObsoleteInstallerPanels();
            
        } catch (IllegalAccessException iae) {
            ServerLog.warnln("SSU> cannot remove and insert obsolete panels");
        }
    }
    
    /**
     * Clean up the edit script and set the install variable "exists" to "true"
     * or "false" for each directory in a specified path, recursively up to
     * the install directory.
     *
     */
    public void cleanEditScriptPath(boolean checkPath, String relPath) {
    
        // The path is cleaned only during an edit script install, and never while writing an
        // image.
        if (!installerAccess.isEditScriptInstall() ||
                installerAccess.isImageWriterInstall()) {
            return;
        }
        
        cleanEditScriptPathInternal(checkPath, relPath);
    }
    
    /**
     * Two passes use the same relPath. With checkPath true, it records whether relPath and each
     * parent up to the install dir exist. With checkPath false, it deletes each one that exists
     * now but was recorded as "false". Example: "a/b/c" visits a/b/c, a/b, a and then the install
     * dir itself.
     */
    private void cleanEditScriptPathInternal(boolean checkPath, String relPath) {
    
        ServerLog.println("SSU> cleanEditScriptPath for ", relPath);
    
        StringBuilder varSB = new StringBuilder();
        StringBuilder pathSB = new StringBuilder();
        
        // The variable name is this prefix plus relPath; the install dir is stored under the
        // prefix alone, trailing comma included.
        varSB.append("com.wm.distman.custominstall.ServerSideUtils_fileExists,");
        
        pathSB.append(installerAccess.getInstallDir());
    
        if (relPath != null) {
            varSB.append(relPath);
        
            // relPath must use '/' separators. They are converted for the file path, while the key
            // keeps the '/' form.
            pathSB.append(File.separator).append(
                relPath.replace('/', File.separatorChar));
        }
            
        File file = new File(pathSB.toString());
            
        boolean fileExists = file.exists();
        String exists = fileExists ? "true" : "false";

        if (checkPath) {        
            ServerLog.println("SSU> cleanEditScriptPath ", varSB.toString(), "=", exists);
            
            try {
                installerAccess.setInstallVar(varSB.toString(), exists);
            } catch (IllegalAccessException iae) {
                // fail
            }
        
        } else {
            // get the variable stored when the path was checked
            
            String storedExists = "false";
            
            try {
                storedExists = (String)installerAccess.getInstallVar(varSB.toString());
            } catch (IllegalAccessException iae) {
                // fail
            }
        
            // Only a stored value of exactly "false" causes deletion; any other stored value keeps
            // the path. The deepest path is handled first, and File.delete fails on a non-empty
            // directory, so a parent can go only after its new children have gone.
            if ("false".equals(storedExists) && fileExists) {
                // clean up this one, it did not exist when the path was checked
                ServerLog.println("SSU> cleanEditScriptPath: ", " clean up ", pathSB.toString());
                file.delete();
            }
        }
        
        if (relPath == null) {
            // we've now cleaned up to the top of the install dir
            return;
        }
        
        // Each call moves up one '/' level, ending with null for the install dir.
        int slashIndex = relPath.lastIndexOf("/");
        if (slashIndex == -1) {
        
            cleanEditScriptPathInternal(checkPath, null);
            
        } else {
            
            cleanEditScriptPathInternal(checkPath, relPath.substring(0, slashIndex));
        }
        
    }
    
    
    /**
     * Retrieve the host name of this machine, from the Windows registry
     * on Windows.
     * The IInstallerAccess used for this is already initialized.
     *
     * @return host name as a String
     */

    public static String
    getHostName(IInstallerAccess iA) {
        if (DistManUtils.isAnyWindows()) {

            return getWindowsHostName(iA);

        } else {
            // ***************** for UNIX systems ******************

            return getUNIXHostName(iA);
        }
    }
        
    /** The getWindowsHostname method for Windows systems.
     *
     *  @param       the installer access to use for this call
     *  @return      the windows hostname
     */ 
    private static String
    getWindowsHostName(IInstallerAccess iA) {
	ServerLog.println("SSU> getWindowsHostName");

        String windowsHost = null;
        String windowsDomain = null;

        // Each value is read from the registry first, with an environment variable as the
        // fallback.
        windowsHost = getRegValue(iA,
                 "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", "Hostname", "COMPUTERNAME");
        windowsDomain = getRegValue(iA,
                 "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters", "Domain", "USERDNSDOMAIN");

        // A value that is blank after trimming counts as absent.
        if (windowsHost != null) {
            windowsHost =  windowsHost.trim();

            if ("".equals(windowsHost)) {
                windowsHost = null;
            }
        }

        if (windowsDomain != null) {
            windowsDomain = windowsDomain.trim();

            if ("".equals(windowsDomain)) {
                windowsDomain = null;
            }
        }

        String hostName = "localhost";

        // Example: host "build1" and domain "corp.net" give "build1.corp.net". A host without a
        // domain gives "build1", and no host gives "localhost" even when a domain exists.
        if (windowsDomain != null && windowsHost != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(windowsHost).append(".");
            sb.append(windowsDomain);

            hostName = sb.toString();
        } else if (windowsHost != null) {
            hostName = windowsHost;
        }

	ServerLog.println("SSU> hostname is ", hostName);

	return hostName;
    }
    
    /** The getUNIXHostname method for UNIX systems.
     *
     *  @param       the installer access to use for this call
     *  @return      the unix hostname
     */ 
    private static String
    getUNIXHostName(IInstallerAccess iA) {
        ServerLog.println("SSU> getUNIXHostname");

        String unixHostName = null;
        String storedHostName = null; 
        try {
            InetAddress localHost = InetAddress.getLocalHost();

            unixHostName = localHost.getCanonicalHostName();
            ServerLog.println("SSU> canonicalHostName> unixHostname: ", unixHostName);

		    //
		    // check if the hostname is an IP address
		    //
		    ServerLog.println("SSU> Checking is hostname an IP address...");
		    // Each dotted part is compared with the unsigned decimal value of the matching address
		    // byte; byte -64, for example, compares as "192". A full match means the lookup
		    // returned only the address text.
		    byte ipAddress[] = localHost.getAddress();
		    // The flag starts true and is cleared only inside the 4- or 16-part comparison. A
		    // canonical name with any other number of parts therefore skips the localhost test
		    // below.
		    boolean isUnixHostNameIpAddress = true;
		    
		    if ((unixHostName != null) && (!unixHostName.trim().isEmpty())) {
			    String[] hostNameParts = unixHostName.split("\\.");

			    // Check for IPv4 and IPv6 notation
			    if (hostNameParts.length == 4 || hostNameParts.length == 16) {
				    for (int p = 0; p < hostNameParts.length; p++) {
					    if (!hostNameParts[p].equals(String.valueOf(ipAddress[p] & 0xFF))) {
						    isUnixHostNameIpAddress = false;
						    break;
					    }
				    }
				    if (isUnixHostNameIpAddress) {
                                        // use the host name of the localHost instead
					unixHostName = localHost.getHostName();
                                        storedHostName = unixHostName;
					ServerLog.println("SSU> it is an IP address: ", unixHostName);
                                        unixHostName = localHost.getHostName();
                                        storedHostName = unixHostName;
				    }
			    }
			    // A canonical name starting with "localhost" is replaced by getHostName().
			    if (!isUnixHostNameIpAddress && unixHostName.startsWith("localhost")) {
				// if the canonical hostname is localhost, use the host name instead
                                unixHostName = localHost.getHostName();
                                storedHostName = unixHostName;
                                ServerLog.println("SSU> it is set to localhost: ", unixHostName);
			    }
			    
		    }
        } catch (UnknownHostException une) {
            // could not retrieve a host name
            ServerLog.warning("SSU> Getting CanonicalHostName failed.\nReason: " + une.getMessage());
        }

        // if a string is returned, test to make sure it's
        // a complete host name (ie. includes a dot-delimited domain name), if not,
        // we're going to run the hostname.sh script
        if ((unixHostName != null) && (unixHostName.indexOf('.') < 0)) {
            // does not contain '.' so we can run the hostname.sh script
            ServerLog.println("SSU> hostname is not fully qualified");
            // A name without a dot is kept as the fallback result, and the script is run to look
            // for a fully qualified name.
            storedHostName = unixHostName;
            unixHostName = null;
        }

        if ((unixHostName == null) || unixHostName.trim().isEmpty()) {
            // Without writeResourceFile no script runs. The result is the stored name if one was
            // found, otherwise "localhost".
            if (iA.isFeatureEnabled("writeResourceFile")) {

                // write out the hostname.sh script to the system temp dir
                StringBuilder sb = new StringBuilder();
                // The resource path comes from this package, giving
                // com/wm/distman/custominstall/hostname.sh.
                sb.append(ServerSideUtils.class.getPackage().getName().
                    replace('.', '/'));
                sb.append("/");
                sb.append("hostname.sh");
                File shellFile = DistManUtils.writeResourceFile(null,
                    "hostname", ".sh", iA.getInstallerClassLoader(),
                        sb.toString(), true);

                if (shellFile == null) {
                    // couldn't write out the script, so just return
                    ServerLog.println("SSU> could not write out script");
                    return (storedHostName == null ? "localhost" : storedHostName);
                }

                Object[] retVal = null;
                String[] command = new String[2];

                // Running through /bin/sh means the temporary file needs no execute permission.
                command[0] = "/bin/sh";
                command[1] = shellFile.getAbsolutePath();
                try {
                    retVal = DistManUtils.execCommand(
                        command, null, true);
                } catch (IOException ioe) {
                    ServerLog.warning("SSU> errors running command: ",
                        ioe.toString());
                } catch (InterruptedException ie) {
                    ServerLog.warning("SSU> errors running command: ",
                        ie.toString());
                }

                // The temporary script is deleted before the result is checked, including when the
                // command threw.
                shellFile.delete();
                if (retVal == null) {
                    return (storedHostName == null ? "localhost" : storedHostName);
                }
                Integer retCode = (Integer)retVal[2];

                // Index 0 holds the command output and index 2 the exit code. Only output from an
                // exit code of 0 is returned, trimmed.
                if (retCode.intValue() == 0 && retVal[0] != null) {
                    return ((String)retVal[0]).trim();
                }

                // bad script output
                ServerLog.println("SSU> bad script output");
                return (storedHostName == null ? "localhost" : storedHostName);

            } else {
                // older client, do not run the script
                ServerLog.println("SSU> older client, do not run script");

                return (storedHostName == null ? "localhost" : storedHostName);
            }

        } else {

            return unixHostName;
        }
    }
    
    /**
     * getRegValue()
     * Retrieve value of the Windows registry. If failed, try to get value from
     * the backup environment variable.
     *
     * @param   regKey    registry key to look up
     * @param   value     registry value name
     * @param   envVar    environment variable
     * @return  registry value or environment value
     */
    private static String
    getRegValue(IInstallerAccess iA, String regKey,
            String value, String envVar) {
        String retVal = null;
        IRegistryHelper registryHelper = iA.createRegistryHelper();
        try {
            // Root -2147483646 is used for both existence checks and the read. A missing key, a
            // missing value or a RegistryHelperException all fall through to envVar.
            if (registryHelper.existsKey(
                -2147483646, regKey) &&
                registryHelper.existsValue(-2147483646, regKey, value)) {
 
                retVal = registryHelper.getStringValue(-2147483646, regKey, value);
                ServerLog.println("SSU> value for ", regKey, "\\", value, " is ", retVal);
                return retVal;
            }
 
        } catch (RegistryHelperException rhe) {

            // could not retrieve the value
            ServerLog.warning("SSU> could not get data from ", regKey,
                              ", value '", value, "' not found.\nReason:", rhe.getMessage());
        }

        if (envVar == null) {
            return null;
        }

        ServerLog.println("SSU> unable to read from registry, use environment variable ",
                  envVar, " instead");
        return System.getenv(envVar);       
    }
    
    /**
     * Get the file that is updated with the migration log during the
     * migration to a new X-Platform installer framework install.
     *
     * @param iA  installerAccess used to get the install dir
     *
     * @return   a File representing a migration log, or null when writing
     *           an image or if there is no install dir
     */
    public static File
    migrateLogFile(IInstallerAccess iA) {
        if (iA.isImageWriterInstall()) {
            
            return null;
        }
        
        String installDir = iA.getInstallDir();
        if (installDir == null) {
           return null;
        }
        
        // Only the path is built; the file is not created.
        StringBuilder sb = new StringBuilder(installDir);
        sb.append(File.separator).append("install");
        sb.append(File.separator).append("logs");
        sb.append(File.separator).append("migrationLog.txt");
    
        return new File(sb.toString());
    }
    
    /**
     * Set a global installer variable whose value can be read from packages
     * other than the package where the var originated.
     *
     * @param iA  installer access used to set the variable
     * @param refClass  any class used to get package name of caller (IP class)
     * @param var  name of a persistent, global variable
     * @param val  value to set 
     */
    public static void
    setPackageGlobalVar(IInstallerAccess iA, Class refClass, String var, String val) {
        
        if (iA.isFeatureEnabled("packageGlobalVar")) {
        
            iA.setPkgInstallVar(refClass, var, val);
            return;
        }
        
        // The fallback variable name is the package name plus "." plus var, for example
        // "com.wm.x.home". An IllegalAccessException leaves the value unset without notice.
        String pkgName = refClass.getPackage().getName();
            
        StringBuilder sb = new StringBuilder();
        sb.append(pkgName).append(".").append(var);
        
        try {
            iA.setInstallVar(sb.toString(), val);
            
        } catch (IllegalAccessException iae) {
        }
    }
    
    /**
     * Get a global installer variable whose value is set  by packages
     * other than the package where the var originated.
     *
     * @param iA  installer access used to set the variable
     * @param refClass  any class used to get package name of caller (IP class)
     * @param var  name of a persistent, global variable
     *
     * @return  value which was set or null if the value was not set 
     */
    public static String
    getPackageGlobalVar(IInstallerAccess iA, Class refClass, String var) {
    
        if (iA.isFeatureEnabled("packageGlobalVar")) {
        
            return iA.getPkgInstallVar(refClass, var);
        }
        
        // Reads the same package-qualified name that setPackageGlobalVar writes.
        String pkgName = refClass.getPackage().getName();
            
        StringBuilder sb = new StringBuilder();
        sb.append(pkgName).append(".").append(var);
        
        try {
            return (String)iA.getInstallVar(sb.toString());
            
        } catch (IllegalAccessException iae) {
            return null;
        }
    }

    /** 
     * Determine if this is a JDK/JREType package of type AlwaysSelectedType.
     *
     * @param iA  InstallerAccess used to determine the type
     * @param product  product canonical name
     * @param mainJDK  flag for whether the product must also be of
     *                 AlwaysSelectedType
     *
     * @return  true if this is a JDK of AlwaysSelected type 
     */
    public static boolean isJDK(IInstallerAccess iA, String product, boolean mainJDK) {

        InstallerProductProps ipp = iA.getInstallerProductProps();
        
        if (!ipp.productIsOfType(product, "JDKType")) {
            return false;
        }
        
        // With mainJDK set, a JDKType product must also be AlwaysSelectedType.
        if (mainJDK &&
                !ipp.productIsOfType(product, "AlwaysSelectedType")) {
        
            return false; 
        }
        
        return true;
    }
    
    /**
     * A custom switch to dump the entire product tree.
     * 
     * @param switchesList  List of String arguments of command line switches
     * @param treeModel  ComponentSelectTreeModel which has been loaded with data
     */
    public static void
    dumpProductTree(IInstallerAccess iA, List switchesList, ComponentSelectTreeModel treeModel) {
    
        ServerLog.println("SSU> dumpProductTree");
        
        List cmdList = iA.getCommandLineMultiSwitch("dumpProductTree");
        // The first value of the multi switch is the option list and must be present. A second
        // value names an output file; without one, output goes to System.out.
        String option = (String)cmdList.get(0);
        String[] options = DistManUtils.scalarToArray(option);
        OutputStream os = null;
        
        if (cmdList.size() < 2) {
            os = System.out;
        } else {
            String filename = (String)cmdList.get(1);
            
            try {
                os = new FileOutputStream(filename);
            } catch (IOException ioe) {
                System.err.println(ioe.toString());
                return;
            }
        }
        
        PrintWriter pw = null;
        
        try {
            pw = new PrintWriter(new OutputStreamWriter(os));
            
            dumpProductTree(iA, pw, options, (ComponentSelectTreeNode)treeModel.getRoot());
            
            // Closing the writer closes the underlying stream, System.out included.
            pw.close();
            
            
        } catch (IOException ioe) {
            System.err.println(ioe.toString());
            return;
        }
    }
    
    private static void dumpProductTree(IInstallerAccess iA, PrintWriter pw, 
            String[] options, ComponentSelectTreeNode node) throws IOException {
        if (node == null) {
            return;
        }
        
        Enumeration e = node.children();
        while (e.hasMoreElements()) {
            ComponentSelectTreeNode cNode = (ComponentSelectTreeNode)e.nextElement();
            
            // Each leaf is printed before the recursion into it, which finds no children, giving
            // depth-first order.
            if (cNode.isLeaf()) {
                // print this out
                dumpProductTreeNode(iA, pw, options, cNode);
            }
            
            dumpProductTree(iA, pw, options, cNode);
        }
    }
    
    private static void dumpProductTreeNode(IInstallerAccess iA, PrintWriter pw,
                                            String[] options, ComponentSelectTreeNode node) {
        // With null options, nothing is printed, not even an empty line.
        if (options == null) {
            return;
        }
        
        InstallerProductProps ipp = iA.getInstallerProductProps();
        
        String canonical = node.getCanonName(); // could be null
        String displayName = node.getDisplayString();
        
        StringBuilder groupSB = new StringBuilder();
        
        TreeNode[] nodePath = node.getPath();
        // The group path skips the root (index 0) and the node itself. Example:
        // root/Server/Tools/leaf gives "Server/Tools", and a node directly under the root gives
        // "/".
        for (int i = 1; i < nodePath.length-1; i++) {
            if (i > 1) {
                groupSB.append("/");
            }
            groupSB.append(((ComponentSelectTreeNode)nodePath[i]).getDisplayString());
        }
        
        if (groupSB.length() == 0) {
            groupSB.append("/");
        }
        
        String displayGroup = groupSB.toString();
        
        String displayDescription = "";
        String version = "";
        
        String dependencyString = "";
        
        if (canonical == null) {
            canonical = "";
        }
        else {
        
            // Commas in description and version become %2C so a value cannot split a column.
            // Fields appear in option order, and unknown options are skipped.
            displayDescription = replaceComma(ipp.getProductDisplayDescriptUS(
                canonical));
            version = replaceComma(ipp.productVersionString(
                canonical, iA.getEncryptionLevel()));
                
            String[] dependencies = ipp.getTargetDependProducts(
                ipp.getRemoteProducts(), canonical);
                
            StringBuilder depSB = new StringBuilder();
            
            if (dependencies != null) {
            
                for (int i = 0; i < dependencies.length; i++) {
                
                    if (i != 0) {
                        depSB.append(" ");
                    }
                    depSB.append(dependencies[i]);
                }
            }
            dependencyString = depSB.toString();
        }
        
        boolean appendComma = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < options.length; i++) {
            
            String appendString = null;
            if ("displayName".equals(options[i])) {
                appendString = displayName;
            }
            
            if ("displayGroup".equals(options[i])) {
                appendString = displayGroup;
            }
            
            if ("displayDescription".equals(options[i])) {
                appendString = displayDescription;
            }
            
            if ("version".equals(options[i])) {
                appendString = version;
            }
            
            if ("canonical".equals(options[i])) {
                appendString = canonical;
            }
            
            if ("dependencies".equals(options[i])) {
                appendString = dependencyString;
            }
            
            if (appendString == null) {
                continue;
            }
            
            if (appendComma) {
                sb.append(",");
            }

            sb.append(appendString);
            
            appendComma = true;
        }
        
        pw.println(sb.toString());
    }
    
    private static String replaceComma(String input) {
        if (input == null) {
            return null;
        }
        
        return input.replaceAll("[,]", "%2C");
    }
    
    /**
     * Used to return a dependency string in the old format
     * if the feature getDependProducts is set in the client and the
     * product has the productRequires property.
     * 
     * @param iA  installerAccess, the one set in this class is used
     * @param product  product to inspect for the
     *                 new style dependencies of the form productRequires
     *                 which we can use to convert to the old
     *                 depend product style
     *
     * @return  old style depend properties if the productRequires
     *          property is found and the feature getDependProducts
     *          is set in the client, null otherwise
     */
    public static String oldDependencyStyle(IInstallerAccess iA, String product) {
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        
        String newProp = ipp.getProp(product, "productRequires");
        
        if (newProp == null ||
                !installerAccess.isFeatureEnabled("getDependProducts")) {
        
            return null;
        }
        
        StringBuilder oldPropSB = new StringBuilder();

        String[] deps = DistManUtils.split(
            newProp, ',');
        
        // each entry is colon separated, the first part is the product ID;
        // add the wild card matching in the old style format
            
        for (int i = 0; i < deps.length; i++) {
                
            String[] depParts = DistManUtils.split(
                deps[i], ':');
                    
            if (i > 0) {
                        
                oldPropSB.append(",");
            }
            
            oldPropSB.append(".*/.*/.*/.*/")
                .append(depParts[0]); // add the product ID
        }
        
        String prop = oldPropSB.toString();
            
        ServerLog.println("SSU> getDependProducts property ", newProp,
            " converted to old style property: ", prop);
            
        return prop;
    }

    /**
     * Check to see if we've got an image writer install going on.
     *
     * @param iA  installerAccess used to determine image writer status
     *
     * @return  true if this an image writer, false if not
     */
    public static boolean
    isImageWriterBehavior(IInstallerAccess iA) {
        
        if (iA.isImageWriterInstall()) {
            
            return true;
        }
        
        if (iA.isFeatureEnabled("imageScript") &&
                iA.isWriteImageScriptInstall()) {
            
            return true;
        }
        
        return false;
    }

    /** 
     * Checks to see if we're installing under program files.
     *
     * @param installDirFile  Directory file basis for the installation
     *        basis, probably the value for getInstallDir in
     *        IInstallerAccess.
     */
    public static boolean isProgramFilesInstall(File installDirFile) {
        return relProgramFilesInstall(installDirFile) != -1;
    }

    /** 
     * Checks to see if we're installing under program files and returns
     * how deeply we're installing under program files where zero equals
     * the fact that we're installing at the root program files folder.
     *
     * @param installDirFile  Directory file basis for the installation
     *        basis, probably the value for getInstallDir in
     *        IInstallerAccess.
     *
     * @return  level where we're installing under the program files
     *          folder, or -1 if we're not installing under it
     */
    public static int relProgramFilesInstall(File installDirFile) {
        
        if (installDirFile == null) {
            return -1;
        }

        //check for env vars that are suspect
        String[] envs = {"PROGRAMFILES",
                         "PROGRAMFILES(X86)",
                         "PROGRAMW6432"
                            };
        // The set collapses variables that hold the same path.
        Set<File> restrictedFilesSet = new HashSet<File>();
        for (int i = 0; i < envs.length; i++) {
            String val = System.getenv(envs[i]);
            if (val != null && !"".equals(val)) {
                restrictedFilesSet.add(new File(val));
            }
        }
        
        Iterator<File> i = restrictedFilesSet.iterator();
        
        while (i.hasNext()) {
            File restrictFile = i.next();
            
            int fileLvl = 0;
            File tmpFile = installDirFile;
            // walk up the parents of the install dir
            while (tmpFile != null) {
                // The level counts the steps up from the install dir, so Program Files\Vendor\App
                // gives 2 and Program Files itself gives 0. Paths are compared with File.equals
                // and are not canonicalized, so a relative path or one containing ".." does not
                // match.
                if (tmpFile.equals(restrictFile)) {

                    ServerLog.println("SSU> installing under program files at level ",  
                        Integer.toString(fileLvl));

                    return fileLvl;
                }

                fileLvl++;
                tmpFile = tmpFile.getParentFile();
            }
        }
        
        return -1;
    }
    
    public static boolean isProgramFilesInstall(IInstallerAccess iA) {
        return relProgramFilesInstall(iA) != -1;
    }

    public static int relProgramFilesInstall(IInstallerAccess iA) {
    
        // The result is -1 off Windows, when writing an image, or when there is no install dir.
        if (!DistManUtils.isAnyWindows()) {
            return -1;
        }
    
        if (iA.isImageWriterInstall()) {
            return -1;
        }
        
        if (iA.getInstallDir() == null) {
            return -1;
        }

        File installDirFile = new File(iA.getInstallDir());

        return relProgramFilesInstall(installDirFile);
    }

    /**
     * Write a product property file.
     *
     * @param iA  installerAccess used to write the property file
     * @param dirFile  directory where file should be written
     * @param product  product which should be written out in the property
     *                 file
     *
     * @return  true if the property file was written, false otherwise
     *
     * @throws  IOException  generally thrown in silent install cases
     */
    static boolean
    writeProductPropFile(IInstallerAccess iA,
            File dirFile, String product)
            throws IOException {
        
        return writeProductPropFile(iA, dirFile, product, null);
    }
    
    /**
     * Write a product property file.
     *
     * @param iA  installerAccess used to write the property file
     * @param dirFile  directory where file should be written
     * @param product  product which should be written out in the property
     *                 file
     * @param suffix  suffix to append to the file name
     *
     * @return  true if the property file was written, false otherwise
     *
     * @throws  IOException  generally thrown in silent install cases
     */
    static boolean
    writeProductPropFile(IInstallerAccess iA,
            File dirFile, String product, String suffix)
            throws IOException {
    
        InstallerProductProps ipp = iA.getInstallerProductProps();
    
        String dirPath = null;
        
	if (dirFile == null) {
            dirPath = iA.getInstallDir();
	} else {
	    dirPath = dirFile.getAbsolutePath();
	}
        
        // --- Create product-related properties file ---
        
        // first check to see that we're not installing provisioning
        
	Set<String> provisioningCoreTypeProducts = new HashSet<String>();
	
	provisioningCoreTypeProducts.addAll(
	     ipp.filterProducts("localProducts&&flag==ProvisioningCoreType"));
	     
	// Selected remote core products are considered only when none is installed locally.
	if (provisioningCoreTypeProducts.isEmpty()) {
	 
	    provisioningCoreTypeProducts.addAll(
	            ipp.filterProducts(
	        "remoteProducts&&enabled&&flag==ProvisioningCoreType"));
	}
	
        // A skipped product writes no file and returns false.
        if (ipp.productIsOfType(product, "ProvisioningDownload") &&
                isProvisioningInstall(iA) && !provisioningCoreTypeProducts.isEmpty()) {
            // we're installing a ProvisioningDownload product
            // and there are some products with the ProvisioningCoreType anywhere
            // and the selected provisioning server is the RepoServerType
            
            ServerLog.println("SSU> skip writing out prop file for ", product,
            " is a provisioning product");
        
            return false;
        }
        
        if (product == null) {
            return false;
        }
        
        // suffix is used only when writeProductPropFile2 is enabled; otherwise it is ignored.
        if (iA.isFeatureEnabled("writeProductPropFile2") && suffix != null) {
            ipp.writeProductPropFile(dirPath, product, suffix);
        } else {
            ipp.writeProductPropFile(dirPath, product);
        }
        
        return true;
    }
    
    /**
     * Check to see if installing from a provisioning server of
     * RepoServerType.
     *
     * @param iA
     * 
     * @return   true if we're installing from a provisioning server, false otherwise
     */
    public static boolean
    isProvisioningInstall(IInstallerAccess iA) {
        
        if (!iA.isInstaller()) {
            ServerLog.println("SSU> uninstaller, not prov install");
            return false;
        }
        
        if (iA.isImageWriterInstall()) {
            ServerLog.println("SSU> image writer, not prov install");
            return false;
        }
        
        // An image reader install counts only when a -repoURL switch is given.
        if (iA.isImageReaderInstall() &&
                iA.getCommandLineSwitch("repoURL") == null) {
            ServerLog.println("SSU> image reader, not prov install");
            return false;
        }
	
        if (!iA.isFeatureEnabled("inputStreamRunnable")) {
            ServerLog.println("SSU> no InputStreamRunnable, not prov install");
            return false;
        }
        
        
        InstallerProductProps ipp = iA.getInstallerProductProps();
                
        List<String> provProdList = ipp.filterProducts("remoteProducts&&flag==RepoServerType");
        if (provProdList.size() == 0) {
            ServerLog.println("SSU> Server not RepoServerType, not prov install");
            return false;
        }
        
        ServerLog.println("SSU> prov install");
        return true;
    }

    /**
     * Convert a List of products to a Set that only contains
     * unique node names.
     *
     * @param list  List of String product to translate
     * @param ipp  product props used to get the node names
     *
     * @return Set of node names of the products
     */
    private static Set<String> listToSet(List<String> list, InstallerProductProps ipp) {
        Set<String> set = new HashSet<String>();
        
        if (list == null) {
            return set; // empty set
        }
        
        for (String element : list) {
            // Node names are stored, so different versions of one product collapse to a single
            // entry.
            set.add(ipp.getNodeName(element));
        }
        
        return set;
    }

    /**
     * Log a problem that occurred during a local product upgrade/downgrade
     * incompatibility.
     *
     * @param overInstallProduct  product overinstalling
     * @param upgradeProblem  flag for whether this is an upgrade problem case,
     *                        otherwise it is a downgrade problem case
     */
    static void overInstallProblemLog(IInstallerAccess iA,
                                      String overInstallProduct,
                                      boolean upgradeProblem) {
        
        if (overInstallProduct == null) {

            return;
        }
        
        InstallerProductProps ipp = iA.getInstallerProductProps();
        
        String overInstallProductName = ipp.getNodeName(overInstallProduct);
                
        // find the first local product of the same node name
        
        String[] localProducts = ipp.getLocalProducts();
    
        if (localProducts == null) {
    
            return;
        }
    
        
        String localProduct = null;
        for (int i = 0; i < localProducts.length; i++) {
    
            // The first local product with the same node name is used.
            if (ipp.getNodeName(localProducts[i]).equals(overInstallProductName)) {
    
                localProduct = localProducts[i];
                break;
            }
        }
        
        if (localProduct == null) {
    
            return;
        }
        
        // A product equal to its own node name is a bare node name. It is replaced by a remote
        // product with that node name other than the local one: the first enabled match, otherwise
        // the last non-enabled match.
        if (overInstallProduct.equals(overInstallProductName)) {
            
            // overInstallProduct is just node name, now we need to find the remote one node name
            
            String[] remoteProducts = ipp.getRemoteProducts();
            if (remoteProducts == null) {
                return;
            }
            
            String remoteProduct = null;
        
            for (int i = 0; i < remoteProducts.length; i++) {
                
                if (ipp.getNodeName(remoteProducts[i]).equals(overInstallProductName) &&
                        !localProduct.equals(remoteProducts[i])) {
                
                        
                    if (ipp.productIsEnabled(remoteProducts[i])) {
                        
                        remoteProduct = remoteProducts[i];
                        break;
                        
                    } else {
                        // this may be the fallback case
                        remoteProduct = remoteProducts[i];
                    }
                }
            }
            
            if (remoteProduct == null) {
                return;
            }
            
            overInstallProduct = remoteProduct;
        }
        
        
        String localProductVersionString = ipp.productVersionString(
            localProduct, iA.getEncryptionLevel());
        
        String[] bms = ipp.supportedBuildModules(
            overInstallProduct, iA.getEncryptionLevel());
        
        if (bms == null) {
            
            return;
        }
            
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < bms.length; i++) {

            String bmVersion = ipp.buildModuleVersion(bms[i]);
        
            int cmp = DistManUtils.compareVersions(bmVersion, localProductVersionString);
            
            // -1 means bm < local product (downgrade)
            // 1 means bm > local product (upgrade)
            
            if ((cmp == 1 && upgradeProblem) || (cmp == -1 && !upgradeProblem)) {
                
                // either
                // upgrade and we've got bm with a greater version than local product
                // downgrade and we've got bm with a lesser version than local product
                
                sb.append(" ").
                    append(bms[i]).
                    append(" version ").
                    append(bmVersion);
            }
        }
        
        if (sb.length() == 0) {
            // no errors to report
            return;
        }
        
        StringBuilder sb2 = new StringBuilder();
        // Example message: product Foo (a/b/c/foo) cannot upgrade existing product a/b/c/foo_old
        // version 9.5 due to these buildmodules: bm1 version 9.6.
        sb2.append("product ").
            append(ipp.getPrettyName(overInstallProduct)).
            append(" (").
            append(overInstallProduct).
            append(") ");
        
        if (upgradeProblem) {
            sb2.append("cannot upgrade");
        } else {
            sb2.append("cannot downgrade");
        }
            
        sb2.append(" existing product ").
            append(localProduct).
            append(" version ").
            append(localProductVersionString).
            append(" due to these buildmodules:").
            append(sb.toString());
        
        DMLog.info(new String[] {sb2.toString()});
    }
}
