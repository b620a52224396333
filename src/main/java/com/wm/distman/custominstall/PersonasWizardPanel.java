/*
 * A wizard page that lets the user choose between two persona handling modes, shown as a "typical"
 * radio button over a scrolling checkbox list and a "custom" radio button. `installSetupGUI`
 * clears `topPanel` and rebuilds the whole page on each call, with custom selected by default. The
 * radios are kept mutually exclusive by `ButtonEventHandler` rather than a button group. The
 * persona array for silent mode is only stored and returned. The execute and continue checks
 * always pass.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMPanel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerWizardPanel;
import com.wm.distman.install.InstallerProductProps;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Allows users to specify how to handle the Personas.
 */
public class PersonasWizardPanel extends GenericInstallerWizardPanel {

    // for personas
    protected InstallerProductProps ipp;

    // array of persona info for silent
    protected String[] personas;
    /**
     * Recreated on every `installSetupGUI`; `ButtonEventHandler` compares event sources against
     * whichever pair was built last.
     */
    protected JRadioButton typicalRadio;
    protected JRadioButton customRadio;
    protected JScrollPane scrollPane;
    protected ButtonEventHandler buttonHandler;

    // not used on console
    public boolean isConsoleEnabled() {
        // False keeps the page out of console mode; silent mode stays enabled.
        return false;
    }
    public boolean isSilentEnabled() {
        return true;
    }
    public boolean isInstallPanelEnabled() {
        
        // do NOT use this panel when reverting an archiving install
        if (FeatureEnabledChecker.isFeatureEnabled(installerAccess, "archiving") &&
            installerAccess.isRevertInstall()) {
            return false;
        }

        return true;
    }

    public String[] getSilentPersonas() {
        // Returns the held array itself, so callers share it with this panel; null until set.
        return personas;
    }

    public void setSilentPersonas(String[] personas) {
        this.personas = personas;
    }

    protected void init() {
        // Both install and uninstall initialisation only fetch the product properties here.
        ipp = installerAccess.getInstallerProductProps();
    }

    public boolean installInit() {
        DebugLog.println("PWP> installInit");
        init();

        DebugLog.println("PWP> return true");
        return true;
    }

    public boolean uninstallInit() {
        init();
        return true;
    }

    /**
     * setup dialog properly for use
     */
    public boolean installSetupGUI() {
        
        DebugLog.println("PWP> installSetupGUI");

        // reset from any past page
        topPanel.removeAll();

        buttonHandler = new ButtonEventHandler();

        GridBagLayout gBL = new GridBagLayout();
        GridBagConstraints gBC = new GridBagConstraints();
        topPanel.setLayout(gBL);

        // both types have same description
        DMLabel description = new DMLabel();
        ResourceBundle rb = installerAccess.getResourceBundle();
        description.setText(DistManUtils.msg(
            rb, "PersonasWizardPanel.descriptionText"));
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 1.0D;
        gBC.insets = new Insets(6, 6, 6, 6);
        gBL.setConstraints(description, gBC);
        topPanel.add(description);

        // TYPICAL
        typicalRadio = new JRadioButton(DistManUtils.msg(
            rb, "PersonasWizardPanel.typicalRadioText"));
        typicalRadio.addActionListener(buttonHandler);
        // Row 1 holds the typical radio, below the description in row 0.
        gBC.gridy++; // next
        gBL.setConstraints(typicalRadio, gBC);
        topPanel.add(typicalRadio);

        // typical checkbox list

        // hold items in list
        DMPanel typicalPanel = new DMPanel();

        // create scroll on it, always
        scrollPane = new JScrollPane(typicalPanel);

        // build items
        GridBagLayout gBL2 = new GridBagLayout();
        GridBagConstraints gBC2 = new GridBagConstraints();
        typicalPanel.setLayout(gBL2);

        // Inner layout for the checkbox list; the indent set here is replaced inside the loop
        // before any component uses it.
        gBC2.gridx = 0;
        gBC2.gridy = 0;
        gBC2.gridwidth = GridBagConstraints.REMAINDER;
        gBC2.anchor = GridBagConstraints.NORTHWEST;
        gBC2.fill = GridBagConstraints.HORIZONTAL;
        gBC2.weightx = 1.0D;
        gBC2.weighty = 0.0D; // don't get larger
        gBC2.insets = new Insets(6, 30, 6, 6); // <- indent 30

        // placeholder items
        final int CHECKBOX_COUNT = 4;
        // Each pass fills two rows: the checkbox at row 2i with a 2 px gap, then its label at row
        // 2i+1 indented 30 px. For example, i = 1 uses rows 2 and 3, so the four entries fill rows
        // 0 through 7.
        for (int i=0; i<CHECKBOX_COUNT; i++) {
            JCheckBox x = new JCheckBox("Checkbox " + i);
            gBC2.insets = new Insets(2, 2, 2, 2); // product gap
            gBL2.setConstraints(x, gBC2);
            typicalPanel.add(x);

            gBC2.gridy++; //next
            gBC2.insets = new Insets(2, 30, 2, 2); // <- cb indent 30

            // set dummy description
            DMLabel label = new DMLabel("(description text for checkbox " + i + ")");
            gBL2.setConstraints(label, gBC2);
            typicalPanel.add(label);

            gBC2.gridy++; //next
        } 

        // finally set it to panel
        gBC.gridy++; // next
        // Row 2 is the scroll pane, the only row with weighty 1, so it takes any extra height.
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 1.0D;
        gBC.weighty = 1.0D; // can get larger
        gBC.insets = new Insets(2, 30, 2, 2); // <- indent 30
        gBL.setConstraints(scrollPane, gBC);
        topPanel.add(scrollPane);

        // CUSTOM
        customRadio = new JRadioButton(DistManUtils.msg(
            rb, "PersonasWizardPanel.customRadioText"));
        customRadio.addActionListener(buttonHandler);
        gBC.gridy++; // next
        // Row 3 is the custom radio; fill and weighty are reset so it does not stretch vertically.
        gBC.fill = GridBagConstraints.HORIZONTAL; //must
        gBC.weighty = 0.0D;
        gBC.insets = new Insets(6, 6, 6, 6);
        gBL.setConstraints(customRadio, gBC);
        topPanel.add(customRadio);
 
        // set default!
        customRadio.setSelected(true);
        // Custom starts selected and typical cleared on every rebuild.
        typicalRadio.setSelected(false);

        return true; 
    }

    public boolean installExecute() {
        // Nothing is read from the radios or checkboxes here or in `installOkToContinue`, so the
        // page never blocks progress.
        return true;
    }

    /**
     * return ok to continue
     */
    public boolean installOkToContinue() {
        return true;
    }

    /**
     * keeps the two radio buttons mutually exclusive
     */
    protected class ButtonEventHandler implements ActionListener {

        public void actionPerformed(ActionEvent evt) {

            Object source = evt.getSource();

            // Without a button group a selected `JRadioButton` would toggle off when clicked
            // again. So each branch clears the other radio and forces the clicked one back on.
            if (source == typicalRadio) {
                if (customRadio.isSelected()) {
                    customRadio.setSelected(false);
                }
               
                // clicking a selected radio must not deselect it
                typicalRadio.setSelected(true);
            }
            
            if (source == customRadio) {
                if (typicalRadio.isSelected()) {
                    typicalRadio.setSelected(false);
                }
               
                // clicking a selected radio must not deselect it
                customRadio.setSelected(true);
            }
        }
    }

}

// EOF
