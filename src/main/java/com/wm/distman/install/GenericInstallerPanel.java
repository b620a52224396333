package com.wm.distman.install;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.wm.distman.install.props.CustomPanel;

/**
 * Common parent of the installer panel bases (wizard, progress, progress group, action, condition).
 * <p>
 * The driver fills in the protected fields before it calls any lifecycle method of the panel.
 * For each panel it reaches it asks isInstallPanelEnabled()/isUninstallPanelEnabled() (and the
 * console/silent/docker gates), then installInit(), installSetupUI(), installExecute() and
 * installOkToContinue() (or the uninstall* family in the uninstaller). The defaults here let a
 * panel take part and go on; subclasses override what they need.
 */
public abstract class GenericInstallerPanel {

	/** Access to the installer; set by the driver before any lifecycle call. */
	protected IInstallerAccess installerAccess;

	/** The run is a console (text) run. */
	protected boolean consoleInstall;

	/** The run reads a script and asks nothing. */
	protected boolean silentInstall;

	/** The content area of the panel (installerAccess.getPanel()). */
	protected DMPanel topPanel;

	protected DMButton nextButton;
	protected DMButton prevButton;
	protected DMButton cancelButton;

	public GenericInstallerPanel() {
	}

	// --------------------------------------------------------------------------------------
	// Gates
	// --------------------------------------------------------------------------------------

	/** @return true if the panel runs in console mode; if false, a console run skips it. */
	public boolean isConsoleEnabled() {
		return false;
	}

	/** @return true if the panel runs in silent mode; if false, a silent run skips it. */
	public boolean isSilentEnabled() {
		return false;
	}

	/** @return true if the panel runs while a docker image is created. */
	public boolean isDockerModeEnabled() {
		return false;
	}

	/** @return whether the panel takes part in the install now; asked each time the walk reaches it. */
	public boolean isInstallPanelEnabled() {
		return true;
	}

	/** @return whether the panel takes part in the uninstall now; asked each time the walk reaches it. */
	public boolean isUninstallPanelEnabled() {
		return true;
	}

	// --------------------------------------------------------------------------------------
	// Install side
	// --------------------------------------------------------------------------------------

	/** Prepares the panel each time it is entered. @return false to skip the panel */
	protected boolean installInit() {
		return true;
	}

	/** Sets up the console or the Swing interface, as the run asks. */
	public boolean installSetupUI() {
		if (consoleInstall) {
			return installSetupConsole();
		}
		return installSetupGUI();
	}

	/** Builds the Swing content in the panel area. @return false if the panel cannot show */
	public boolean installSetupGUI() {
		return true;
	}

	/** Prepares the console display. */
	public boolean installSetupConsole() {
		return true;
	}

	/** Does the panel's work (the console dialog in console mode). */
	public boolean installExecute() {
		return true;
	}

	/** @return true if it is ok to go on to the next panel, false to stay on this one */
	public boolean installOkToContinue() {
		return true;
	}

	/** @return true if it is ok to go back to the previous panel */
	public boolean installOkToPrevious() {
		return true;
	}

	// --------------------------------------------------------------------------------------
	// Uninstall side
	// --------------------------------------------------------------------------------------

	/** Prepares the panel each time it is entered. @return false to skip the panel */
	protected boolean uninstallInit() {
		return true;
	}

	/** Sets up the console or the Swing interface, as the run asks. */
	public boolean uninstallSetupUI() {
		if (consoleInstall) {
			return uninstallSetupConsole();
		}
		return uninstallSetupGUI();
	}

	/** Builds the Swing content; by default the same as for the install. */
	public boolean uninstallSetupGUI() {
		return installSetupGUI();
	}

	/** Prepares the console display; by default the same as for the install. */
	public boolean uninstallSetupConsole() {
		return installSetupConsole();
	}

	public boolean uninstallExecute() {
		return true;
	}

	public boolean uninstallOkToContinue() {
		return true;
	}

	public boolean uninstallOkToPrevious() {
		return true;
	}

	// --------------------------------------------------------------------------------------
	// Helpers
	// --------------------------------------------------------------------------------------

	/**
	 * The message of key, with args put in its {0}, {1} ... places. The bundle is the one the
	 * panel's {@link CustomPanel} annotation names, loaded with the panel's own class loader
	 * (panels of product jars bring their bundles), else the installer's bundle.
	 */
	protected String msg(String key, Object... args) {
		return DistManUtils.msg(panelResourceBundle(), key, args);
	}

	private ResourceBundle panelResourceBundle() {
		CustomPanel customPanel = getClass().getAnnotation(CustomPanel.class);
		if (customPanel != null && customPanel.resourceBundle().length() > 0) {
			Locale locale = installerAccess.getLocale();
			if (locale == null) {
				locale = Locale.getDefault();
			}
			try {
				return ResourceBundle.getBundle(customPanel.resourceBundle(), locale, getClass().getClassLoader());
			} catch (MissingResourceException mre) {
				DebugLog.println("GIP> bundle " + customPanel.resourceBundle() + " of " + getClass().getName()
					+ " not found, use the installer's bundle");
			}
		}
		return installerAccess.getResourceBundle();
	}
}
