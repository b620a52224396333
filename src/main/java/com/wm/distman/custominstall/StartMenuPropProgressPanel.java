package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.GenericInstallerProgressGroupPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Progress page shown while Start menu shortcuts are created or removed; it holds a single label.
 */
public class StartMenuPropProgressPanel extends GenericInstallerProgressGroupPanel {
    /**
     * enclosed components
     */
    protected DMLabel progressLabel = null;

    /**
     * Derived from GenericInstallerPanel; generally used for async initialization; installer or uninstaller steps int
     *
     * @return false, if problem encountered and need to exit immediately
     */
    public boolean installSetupGUI() {
        // Same layout as the uninstall step; only the label text differs.
        return beginPanel(true);
    }

    /**
     * Derived from GenericInstallerPanel; generally used for async initialization; installer or uninstaller steps int
     *
     * @return false, if problem encountered and need to exit immediately
     */
    public boolean uninstallSetupGUI() {
        return beginPanel(false);
    }

    /**
     * Common start to construct panel
     *
     * @param install whether this is for install or uninstall
     * @return false, if problem encountered and need to exit immediately
     */
    public boolean beginPanel(boolean install) {
        GridBagLayout gBL = new GridBagLayout();
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.fill = GridBagConstraints.BOTH;
        gBC.gridx = 0;
        gBC.gridy = 0;
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.gridheight = GridBagConstraints.REMAINDER;
        gBC.ipadx = 0;
        gBC.ipady = 0;
        gBC.insets = new Insets(6, 6, 6, 6);
        gBC.anchor = GridBagConstraints.NORTHWEST;
        gBC.weightx = 1;
        gBC.weighty = 1;
        // Clearing the shared panel first leaves the progress label as its only child, so calling
        // this again replaces the label instead of stacking a second one.
        installerAccess.getPanel().removeAll();
        installerAccess.getPanel().setLayout(gBL);

        if (install) {
            progressLabel = new DMLabel("Creating StartMenu shortcuts...");
        } else {
            progressLabel = new DMLabel("Removing StartMenu shortcuts...");
        }
        // REMAINDER in both directions with weight 1 lets the one label take the whole panel,
        // pinned to the top-left.
        gBL.setConstraints(progressLabel, gBC);
        installerAccess.getPanel().add(progressLabel);
        return true;
    }
}
