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
import java.util.ArrayList;
import java.util.List;

@CustomPanel(name = "StartMenuPropInstallProgressPanel", type = PanelTypes.PROGRESSGROUP_PANEL, stage = Stages.INSTALLEND_STAGE,
        rankBias = "-1", flags = "CoreInstallerType", resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages")
public class StartMenuPropInstallProgressPanel extends StartMenuPropProgressPanel {
    /**
     * Derived from GenericInstallerProgressPanel; has async initialization
     *
     * @return false, if problem encountered and need to exit immediately
     */
    protected boolean installInit() {
        installWorkUnits = 1;
        return true;
    }

    /**
     * Derived from IInstallerProductRemotePanel; returns a hint of how many increments printed out in execute
     *
     * @return the number of work units
     */
    public int getInstallInitialWorkUnits() {
        return installWorkUnits;
    }

    /**
     * Derived from GenericInstallerPanel; returns whether current panel should be installed or skipped; defaults to true
     *
     * @return whether current panel should be installed
     */
    public boolean isInstallPanelEnabled() {
        return installerAccess.isInstalling() && DistManUtils.isAnyWindows();
    }

    /**
     * Derived from GenericInstallerPanel; execute to work to accompish the panel
     *
     * @return false, if problem encountered and install should halt
     */
    public boolean installExecute() {
        DebugLog.debug(16, "SMPIPP> installExecute() enter");
        installWorkUnits--;
        IStartMenuPropertiesHelper helper = installerAccess.createStartMenuPropertiesHelper();
        try {
            if (helper == null) {
                return false;
            }
            helper.setStartMenuFolder(installerAccess.getStartMenuFolder());
            InstallerProductProps ipp = installerAccess.getInstallerProductProps();
            List<String> enabledRemoteProducts = new ArrayList<>();
            String spmMode = System.getenv("spmMode");
            if ("true".equals(spmMode)) {
                enabledRemoteProducts = ipp.filterProducts(String.format("remoteProducts&&flag==%s&&!flag==%s&&enabled",
                        Flags.STARTMENUITEMCREATION_FLAG.toString(), Flags.PROVISIONINGDOWNLOAD_FLAG));
            } else {
                enabledRemoteProducts = ipp.filterProducts(String.format("remoteProducts&&flag==%s&&enabled",
                        Flags.STARTMENUITEMCREATION_FLAG.toString()));
            }

            helper.createStartMenuItemsFromJson(enabledRemoteProducts);
        } catch (InstallerPersistException | StartMenuHelperException | IOException e) {
            DebugLog.debug(12, "SMPIPP> Error executing helper.setStartMenuPropertiesFromJson()"
                    + e.toString());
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
