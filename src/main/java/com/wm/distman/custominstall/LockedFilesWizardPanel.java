/*
 * Wizard panel that stops a Windows install or uninstall while files it needs are held by running
 * processes, and lists those processes as PID and application rows. isInstallPanelEnabled decides
 * whether the panel shows by reading the locked-files install variable through populatePIDs,
 * without a rescan. installSetupGUI builds the form and fills the table. installOkToContinue
 * rescans on each attempt to move on and refuses while anything is still reported. After two
 * refused attempts in the GUI an override checkbox is enabled, and installExecute resets that
 * attempt counter; the uninstall methods reuse the install ones.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerWizardPanel;
import com.wm.distman.install.InstallerDefaultResources;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

@CustomPanel(name = "LockedFilesWizardPanel", type = PanelTypes.WIZARD_PANEL,
             stage = Stages.FILECOPY_STAGE,
             before = "com.wm.distman.custominstall.ConfigUninstallProgressPanel",
             rankBias = "-1",
             flags = "CoreInstallerType", resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages")
public class LockedFilesWizardPanel extends GenericInstallerWizardPanel
{
    /**
     * Last raw value of the locked-files install variable; populatePIDs resets it to null on each
     * call, and lfu parses it into table rows.
     */
    private String lockedFilesString;
    private JTable pidTable;
    private LockedFilesTableModel pidModel;
    /**
     * Created lazily by populatePIDs and reused for every later scan.
     */
    private LockedFilesUtils lfu;

    private InstallerProductProps ipp;
    private JCheckBox skipBox;
    private DMLabel skipLabel1;
    private DMLabel skipLabel2;

    /**
     * Number of refused attempts in installOkToContinue; at 2 or more the GUI override controls
     * are enabled.
     */
    private int skipCount = 0;


    public boolean isConsoleEnabled() 
    { 
        return true;
    }
  
    public boolean isSilentEnabled() 
    { 
        return true;
    }

    public boolean isInstallPanelEnabled()
    {
        // The panel is skipped outright on non-Windows hosts and for image-writer, edit-script or
        // image-script runs, so no locked-file check happens there.
        if (DistManUtils.isAnyWindows() == false
            || installerAccess.isImageWriterInstall()
            || installerAccess.isEditScriptInstall()
            || (installerAccess.isFeatureEnabled("imageScript") && installerAccess.isWriteImageScriptInstall()))
        {
            ServerLog.println("LFWP> no locked files to worry about, skip panel (1)");
            return false;
        }

        ipp = installerAccess.getInstallerProductProps();

        // No rescan and no table update here: only whether the locked-files variable is non-empty
        // decides if the panel is shown.
        if(! populatePIDs(false, false))
        {
            ServerLog.println("LFWP> no locked files to worry about, skip panel");
            return false;
        }

        return true;
    }

    public boolean isUninstallPanelEnabled()
    {
        return isInstallPanelEnabled();
    }

    public boolean uninstallSetupGUI()
    {
        return installSetupGUI();
    }

    public boolean installSetupGUI()
    {
        GridBagLayout gBL = new GridBagLayout();
        GridBagConstraints gBC = new GridBagConstraints();
        DMPanel topPanel = installerAccess.getPanel();
        topPanel.setLayout(gBL);

        // An uninstall run replaces the install text with one that names the install directory.
        DMLabel descriptionLabel = new DMLabel(msg("LockedFilesWizardPanel.explainText"));
        if (! installerAccess.isInstaller())
        {
            descriptionLabel = new DMLabel(msg("LockedFilesWizardPanel.uninstallExplainText", installerAccess.getInstallDir()));
        }
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(10, 10, 2, 10);

        gBL.setConstraints(descriptionLabel, gBC);
        topPanel.add(descriptionLabel);

        // Both warning labels and the checkbox start disabled; installOkToContinue enables them
        // only after a second refused attempt.
        skipLabel1 = new DMLabel(msg("LockedFilesWizardPanel.warnText1"));
        skipLabel1.setEnabled(false);
       
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridx = 0;
        // Rows stack downward: description in row 0, the two warnings in rows 1 and 2, the
        // checkbox in row 3 and the table in row 4.
        gBC.gridy = gBC.gridy + 1;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(2, 10, 2, 10);

        gBL.setConstraints(skipLabel1, gBC);
        topPanel.add(skipLabel1);

        skipLabel2 = new DMLabel(msg("LockedFilesWizardPanel.warnText2"));
        skipLabel2.setEnabled(false);
        skipLabel2.setFont(InstallerDefaultResources.getDefaultBoldFont());
        // For uninstall the label is rebuilt with other text and stays disabled.
        if (! installerAccess.isInstaller())
        {
            skipLabel2 = new DMLabel(msg("LockedFilesWizardPanel.uninstallWarnText2"));
            skipLabel2.setEnabled(false);
        }

        gBC.gridy++;
        gBL.setConstraints(skipLabel2, gBC);
        topPanel.add(skipLabel2);
       
        skipBox = new JCheckBox(msg("LockedFilesWizardPanel.continueText"));
        skipBox.setEnabled(false);
        skipBox.setSelected(false);
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridx = 0;
        gBC.gridy++;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = 1;
        gBC.weightx = 1.0;
        gBC.weighty = 0.0;
        gBC.insets = new Insets(0, 10, 6, 10);
        gBL.setConstraints(skipBox, gBC);
        topPanel.add(skipBox);

        // The table must exist before populatePIDs so that a model created there is attached to
        // it; this call only reads the variable and does not rescan.
        pidTable = new JTable();
        populatePIDs(true, false);
        JScrollPane scrollPane = new JScrollPane(pidTable);

        gBC.anchor = GridBagConstraints.EAST;
        gBC.fill = GridBagConstraints.BOTH;
        gBC.gridy++;
        gBC.gridwidth = 1;
        gBC.gridheight = 1;
        gBC.weightx = 1.0;
        // weighty 1.0 gives the table row all spare vertical space, while the rows above keep
        // their natural height.
        gBC.weighty = 1.0;
        gBC.insets = new Insets(4, 11, 4, 4);

        gBL.setConstraints(scrollPane, gBC);
        topPanel.add(scrollPane);

        return true;
    }
    
    public boolean installExecute()
    {
        // Resets the attempt counter when the panel's execute step runs.
        skipCount = 0;
        return true;
    }

    public boolean uninstallOkToContinue()
    {
        return installOkToContinue();
    }

    public boolean installOkToContinue()
    {
        // Rescans on every attempt to go on; when the variable comes back null or empty, nothing
        // is reported as locked and the wizard proceeds.
        if (! populatePIDs(true, true))
        {
            return true;
        }

        // The override checkbox is only used in the GUI, so console runs never take this path.
        if (consoleInstall == false && skipBox.isSelected())
        {
            ServerLog.warnln("LFWP> user has checked the skip locked files checkbox, continue even though possible locked files were detected");
            return true;
        }

        // Collects the explanation, a blank line and one line per locked entry for the text dialog
        // shown in non-interactive runs.
        Vector errorVec = new Vector();
        errorVec.add(msg("LockedFilesWizardPanel.explainText"));
        errorVec.add("");

        for (int i=0; i < pidModel.getRowCount(); i++)
        {
            String pidString = (String)pidModel.getValueAt(i,0);

            // Space-separated PIDs in one cell are rejoined with commas, for example "1234 5678"
            // becomes "1234, 5678"; a single PID skips the loop and is added unchanged by the
            // final append.
            String split[] = pidString.split(" ");
            int j = 0;
            StringBuilder sb = new StringBuilder();
            for (; j < split.length - 1; j++)
            {
                sb.append(split[j]).append(", ");
            }
            sb.append(split[j]);
            pidString = sb.toString();
            String appName = (String)pidModel.getValueAt(i,1);
            StringBuffer displayBuf = new StringBuffer();
            displayBuf.append(pidString);
            displayBuf.append("  ");
            displayBuf.append(appName);
            // Non-interactive runs have no table to show, so each entry is both added to the
            // dialog list and registered as an installer error with a PID prefix.
            if (!installerAccess.isInteractiveInstall())
            {
                // display in CUI warning dialog too
                errorVec.add(displayBuf.toString());
                displayBuf.insert(0, "Installer cannot continue because the following is running: PID ");
                installerAccess.registerError(new InstallerError("Installer", 0, displayBuf.toString()));
            }
        }

        // Counts refused attempts: the first leaves the override disabled, and the second
        // (skipCount 2) enables the checkbox and both warning labels.
        skipCount = skipCount + 1;

        if (! consoleInstall &&  skipCount >= 2)
        {
            skipBox.setEnabled(true);
            skipLabel1.setEnabled(true);
            skipLabel2.setEnabled(true);
        }

        if (! installerAccess.isInteractiveInstall()) 
        {
            ServerSideUtils.displayStringListDialog(false, true, errorVec,  "", null);
        }
       
        // Whenever anything is still reported as locked, the wizard stays on this panel in every
        // mode.
        return false;
    }

    /**
     * Returns whether the locked-files install variable holds a non-empty value; scan runs the
     * LockedFilesUtils product scan first, and updateModel parses the value into table rows.
     */
    private boolean populatePIDs(boolean updateModel, boolean scan)
    {
        String [] scanProducts;
        if (lfu == null)
        {
            lfu = new LockedFilesUtils(installerAccess);
        }
        if (scan == true)
        {
            scanProducts = lfu.getScanProducts();
            lfu.initFileOwners(scanProducts);
            lfu.scanForLockedFiles();
        }

        lockedFilesString = null;

        try
        {
            // An IllegalAccessException leaves the value null, which is treated the same as no
            // locked files.
            lockedFilesString = (String)installerAccess.getInstallVar("com.wm.distman.custominstall.LockedFiles");
        }
        catch(IllegalAccessException iae)
        {
        }

        if (lockedFilesString == null || "".equals(lockedFilesString))
        {
            return false;
        }

        // Presence check only, used by isInstallPanelEnabled before any table exists.
        if (updateModel == false)
        {
            return true;
        }

        String[][] pidStrings = lfu.convertResults(lockedFilesString);

        // The model is built once with localized column titles; later calls swap its rows and fire
        // a data change so the table redraws.
        if (pidModel == null)
        {
            String pidColumnString = msg("LockedFilesWizardPanel.pidColumn");
            String appColumnString = msg("LockedFilesWizardPanel.appColumn");
            String[] columnNames = { pidColumnString, appColumnString };
            pidModel = new LockedFilesTableModel(pidStrings, columnNames);

            // pidTable is null when this runs before installSetupGUI, and the model is then
            // attached to no table here.
            if (pidTable != null)
            {
                pidTable.setModel(pidModel);
            }
        }
        else
        {
            pidModel.setStrings(pidStrings);
            pidModel.fireTableDataChanged();
        }
        return true;
    }

    
    /**
     * Read-only table model over a rows-by-columns string array, where installOkToContinue reads
     * column 0 as PID text and column 1 as the application name.
     */
    private class LockedFilesTableModel extends AbstractTableModel 
    {
        private String[][] strings;
        private String[] columnNames;

        public LockedFilesTableModel(String[][] strings, String[] columnNames) 
        {
            this.strings = strings;
            this.columnNames = columnNames;
        }

        public void setStrings(String[][] strings)
        {
            this.strings = strings;
        }

        public int getRowCount() 
        { 
            if (strings == null)
            {
                return 0;
            }
            return strings.length; 
        }

        /**
         * The column count comes from the first row, so every row is expected to have the same
         * length.
         */
        public int getColumnCount() 
        {
            if (strings == null)
            {
                return 0;
            }
            return strings[0].length;
        }

        public Object getValueAt(int row, int column) 
        { 
            return strings[row][column]; 
        }

        public boolean isCellEditable(int row, int column) 
        { 
            return false; 
        }

        /**
         * A null columnNames array gives null headers.
         */
        public String getColumnName(int columnIndex)
        {
            if (columnNames == null)
            {
                return null;
            }
            return columnNames[columnIndex];
        }
    }
    
}
