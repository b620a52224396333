package com.wm.distman.install;

/**
 * The ordered list of installer panels that the {@link InstallerPanelManager} edits.
 */
public class InstallerPanelStore {

	/**
	 * The number of a stage name (com.wm.distman.install.props.Stages, case ignored);
	 * numbers from 12 on are the execution stages. Null or an unknown name gives -1.
	 */
	public static int stringToInstallerPanelStage(String stageName) {
		throw new UnsupportedOperationException(Issues.WALK);
	}
}
