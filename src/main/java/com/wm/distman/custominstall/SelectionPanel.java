/*
 * Abstract wizard panel base that builds the shared parts of a component selection screen: a
 * button row with select-all and clear-all icon buttons, and an info panel with a description
 * label and labelled version and size values. Every helper writes to a GridBagConstraints that
 * persists between calls and advances its gridx or gridy, so the order of calls sets where each
 * widget lands. Value labels are recorded in a hash under their name, so they can be found later
 * by key.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMButton;
import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.GenericInstallerWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;

public abstract class SelectionPanel extends GenericInstallerWizardPanel {
    protected JSplitPane splitPane;
    /**
     * Has no initializer, so it must be assigned before addDescriptiveText or addValue runs.
     */
    protected Hashtable<String, Object> compInfoHash;
    /**
     * Must exist before addSelectAllButton, addclearAllButton or addButtonPanel uses it.
     */
    protected JPanel buttonPanel;
    protected DMLabel infoText = new DMLabel("");
    DMPanel compInfoPanel;
    protected GridBagLayout gBL = new GridBagLayout();
    protected GridBagConstraints gBC = new GridBagConstraints();
    protected GridBagLayout gBL2 = new GridBagLayout();
    protected GridBagConstraints gBC2 = new GridBagConstraints();
    protected CBTreeActionListener clearAllListener;
    protected CBTreeActionListener selectAllListener;
    protected DMButton selectAllButton;
    protected DMButton clearAllButton;
    /**
     * Handed to each listener when its button is created, so it should be set before the buttons
     * are built.
     */
    protected DiskspaceUtils dsu;


    /**
     * add the "Select All" and "Clear All" button panel to
     * window at the top left cormer
     */
    void addButtonPanel(){
        gBC.gridx = 0;
        // Moves one row below whatever row the shared gBC last held and starts at column 0.
        gBC.gridy = gBC.gridy + 1;
        gBC.gridwidth = 1;
        gBC.anchor = gBC.NORTHWEST;
        gBC.fill = gBC.NONE;
        gBC.weightx = 0;
        gBC.weighty = 0;
        gBC.insets = new Insets(0, 4, 4, 0);
        gBL.setConstraints(buttonPanel, gBC);
        topPanel.add(buttonPanel);
    }   

    /**
     * Create and add select all button
     * @param compTree is tree component
     */
    void addSelectAllButton(JTree compTree){
        // Advances the shared column before this button's row is laid out.
        gBC.gridx = gBC.gridx + 1;
        //add select all button
        ImageIcon saImg = ServerSideUtils.fetchIcon("select_all_16.png");
        DMButton selectAllButton = new DMButton(saImg);
        selectAllButton.setFocusPainted(false);
        selectAllButton.setBorder(BorderFactory.createEmptyBorder());
        selectAllButton.setContentAreaFilled(false);
        selectAllButton.setToolTipText(msg("ComponentSelectWizardPanel.selectAllButton"));
        // Differs from the clear-all listener only in the third and fourth flags.
        selectAllListener = new CBTreeActionListener(compTree, false, false, true, false, false, false);       
        // Only the select text is given, and the clear text is null; the clear-all button passes
        // the reverse.
        selectAllListener.setSelectAllButtonTexts(selectAllButton,
                                                  msg("ComponentSelectWizardPanel.selectAllButton"),
                                                  null);
        selectAllButton.addActionListener(selectAllListener);
        selectAllListener.setDiskspaceUtils(dsu);       
        // Image-writer installs turn the hint off on select-all only; the clear-all listener never
        // sets it.
        if (installerAccess.isImageWriterInstall()) {
            selectAllListener.setTurnOffHint(true);
        }
        buttonPanel.add(selectAllButton);
    }

    void addclearAllButton(JTree compTree){
        gBC.gridx = gBC.gridx + 1;        
        // REMAINDER ends the grid row after the clear-all button.
        gBC.gridwidth = gBC.REMAINDER;
        ImageIcon claImg = ServerSideUtils.fetchIcon("deselect_all_16.png");
        clearAllButton = new DMButton(claImg);
        clearAllButton.setFocusPainted(false);
        clearAllButton.setBorder(BorderFactory.createEmptyBorder());
        clearAllButton.setContentAreaFilled(false);
        clearAllButton.setToolTipText(msg("ComponentSelectWizardPanel.clearAllButton"));
        clearAllListener = new CBTreeActionListener(compTree, false, false, false, true, false, false);
        clearAllListener.setSelectAllButtonTexts(clearAllButton, 
                                                 null,
                                                 msg("ComponentSelectWizardPanel.clearAllButton"));
        clearAllButton.addActionListener(clearAllListener);
        clearAllListener.setDiskspaceUtils(dsu);
        buttonPanel.add(clearAllButton);
    }

    /**
     * The constraints and layout come in as parameters that shadow the fields, so the info panel
     * can use a separate pair such as gBC2 and gBL2.
     */
    void addDescriptiveText(GridBagConstraints gBC, GridBagLayout gBL) {
        compInfoPanel = new DMPanel();
        compInfoPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        compInfoPanel.setLayout(gBL);

        gBC.anchor = gBC.NORTHWEST;
        gBC.fill = gBC.BOTH;
        gBC.weightx = 0;
        gBC.weighty = 0;
        gBC.insets = new Insets(6, 6, 2, 6);
        gBC.gridx = 0;
        gBC.gridy = 0;


        // These settings replace the ones just set, and the increment below turns gridy 0 into 1,
        // so infoText sits in row 1 with weights of 1.0 and takes up any spare space.
        gBC.gridy = 0;
        gBC.gridwidth = 1;
        gBC.gridheight = 1;
        gBC.gridwidth = gBC.REMAINDER;
        gBC.anchor = gBC.NORTHWEST;
        gBC.fill = gBC.BOTH;
        gBC.weightx = 1.0;
        gBC.weighty = 1.0;
        gBC.insets = new Insets(2, 6, 2, 6);
        gBC.gridx = 0;
        gBC.gridy = gBC.gridy + 1;
        gBC.gridheight = 1;
        // Registered under the key "infoText" together with the value labels that addValue adds.
        compInfoHash.put("infoText", infoText);
        gBL.setConstraints(infoText, gBC);
        compInfoPanel.add(infoText);
    }
    
    void addLabelAndValue(GridBagConstraints gBC, GridBagLayout gBL, DMPanel panelToAddTo ,Hashtable<String, Object> compInfoHash, String name) {
        // The name builds both the message key and the hash key: for example "totalSize" reads
        // "ComponentSelectWizardPanel.totalSize" and is stored as "totalSize".
        String msg = msg("ComponentSelectWizardPanel."+name);
        addLabel(gBC, gBL, msg, panelToAddTo);
        addValue(gBC, gBL, panelToAddTo, compInfoHash, name);
    }
    
    void addLabel(GridBagConstraints gBC, GridBagLayout gBL, String msg, DMPanel panelToAddTo) {
        JLabel label = new JLabel(msg);
        ServerSideUtils.setDefaultFont(false, label);
        gBC.gridwidth = 1;
        gBC.anchor = gBC.WEST;
        gBC.fill = gBC.NONE;
        gBC.weightx = 0;
        gBC.weighty = 0;
        gBC.insets = new Insets(2, 6, 2, 0);
        gBC.gridx = 0;
        // Each label opens a new row at column 0, and addValue leaves gridy alone, so its value
        // lands at column 1 of the same row.
        gBC.gridy = gBC.gridy + 1;
        gBC.gridwidth = 1;
        gBC.gridheight = 1;
        gBL.setConstraints(label, gBC);
        panelToAddTo.add(label); 

    }

    void addValue(GridBagConstraints gBC, GridBagLayout gBL, DMPanel panelToAddTo, Hashtable<String, Object> hash, String stringForHash) {
        JLabel value = new JLabel();
        ServerSideUtils.setDefaultFont(false, value);
        gBC.gridwidth = gBC.REMAINDER;
        gBC.gridheight = 1;
        gBC.anchor = gBC.EAST;
        gBC.fill = gBC.NONE;
        // A horizontal weight of 1.0 with EAST anchoring pushes the value to the panel's right
        // edge.
        gBC.weightx = 1.0;
        gBC.weighty = 0;
        gBC.insets = new Insets(2, 0, 2, 6);
        gBC.gridx = 1;
        gBL.setConstraints(value, gBC);
        panelToAddTo.add(value);
        // Adding the same name twice replaces the earlier entry in the hash, while both labels
        // stay in the panel.
        hash.put(stringForHash, value);
    }

    /**
     * Adds rows in a fixed order: selected version, installed version, component size, an optional
     * download size, total size and free space.
     */
    void addAllSizeLabels(GridBagConstraints gBC, GridBagLayout gBL, DMPanel panelToAddTo ,Hashtable<String, Object> compInfoHash) {
        addLabelAndValue(gBC, gBL, panelToAddTo, compInfoHash, "selectedVersion");                          
        addLabelAndValue(gBC, gBL, panelToAddTo, compInfoHash, "installedVersion");
        addLabelAndValue(gBC, gBL, panelToAddTo, compInfoHash, "componentSize");     
        // The download size row appears only when running as the installer and not reading from an
        // image.
        if(installerAccess.isInstaller() && !installerAccess.isImageReaderInstall()) {
            addLabelAndValue(gBC, gBL, panelToAddTo, compInfoHash, "downloadSize");
        }
        addLabelAndValue(gBC, gBL, panelToAddTo, compInfoHash, "totalSize"); 
        addLabelAndValue(gBC, gBL, panelToAddTo, compInfoHash, "freeSpace");           
    }
}
