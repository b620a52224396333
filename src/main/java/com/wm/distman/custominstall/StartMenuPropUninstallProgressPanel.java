package com.wm.distman.custominstall;

import com.wm.distman.helpers.IStartMenuPropertiesHelper;
import com.wm.distman.helpers.StartMenuHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.Flags;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.io.IOException;
import java.util.List;

@CustomPanel(name = "StartMenuPropUninstallProgressPanel", type = PanelTypes.PROGRESSGROUP_PANEL, stage = Stages.INSTALLEND_STAGE,
        rankBias = "-1", flags = "CoreInstallerType", resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages")
public class StartMenuPropUninstallProgressPanel extends StartMenuPropProgressPanel {
    /**
     * Derived from GenericInstallerProgressPanel; has async initialization
     *
     * @return false, if problem encountered and need to exit immediately
     */
    @Override
    protected boolean uninstallInit() {
        if (!super.uninstallInit()) {
            DebugLog.debug(12, "SMPUPP> super.uninstallInit() returned false.");
            uninstallWorkUnits = 0;
            return false;
        }
        uninstallWorkUnits = 1;
        return true;
    }

    /**
     * Derived from GenericInstallerPanel; returns a hint of how many increments printed out in execute
     *
     * @return the number of work units
     */
    public int getUninstallInitialWorkUnits() {
        return uninstallWorkUnits;
    }

    /**
     * Derived from IInstallerProductLocalPanel; returns whether current panel should be uninstalled or skipped; defaults to true
     *
     * @return whether current panel should be uninstalled
     */
    public boolean isUninstallPanelEnabled() {
        return (DistManUtils.isAnyWindows());
    }

    /**
     * Derived from GenericInstallerPanel; execute to work to accompish the panel
     *
     * @return false, if problem encountered and uninstall should halt
     */
    public boolean uninstallExecute() {
        DebugLog.debug(16, "SMPIPP> uninstallExecute() enter");
        uninstallWorkUnits--;
        IStartMenuPropertiesHelper helper = installerAccess.createStartMenuPropertiesHelper();
        if (helper != null) {
            helper.setStartMenuFolder(installerAccess.getStartMenuFolder());
            try {
                InstallerProductProps ipp = installerAccess.getInstallerProductProps();
                List<String> enabledLocalProducts = ipp.filterProducts(
                        String.format("localProducts&&flag==%s&&enabled",
                                Flags.STARTMENUITEMCREATION_FLAG.toString()));
                helper.deleteStartMenuItems(enabledLocalProducts);
            } catch (InstallerPersistException | StartMenuHelperException | IOException e) {
                DebugLog.debug(12, "SMPIPP> Error executing helper.deleteStartMenuItems()"
                        + e.toString());
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Derived from GenericInstallerPanel; If false, then the wizard installer will skip the panel, unless Console/Silent mode is active
     *
     * @return is console enabled (user interaction or a no-op)
     */
    public boolean isConsoleEnabled() {
        return true;
    }

    /**
     * Derived from GenericInstallerPanel; If false, then the wizard installer will skip the panel, unless Console/Silent mode is active
     *
     * @return is silent enabled (user interaction or a no-op)
     */
    public boolean isSilentEnabled() {
        return true;
    }
}
