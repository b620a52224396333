package com.wm.distman.install;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Base of the progress panels: one job done in installExecute(), shown by a progress label
 * and the installer's progress bar, then the walk goes on by itself.
 */
public abstract class GenericInstallerProgressPanel extends GenericInstallerPanel {

	public GenericInstallerProgressPanel() {
	}

	/** Constraints of the progress label alone: the whole panel area. */
	protected GridBagConstraints generateGBCForDefaultProgress() {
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
		gBC.weightx = 1.0;
		gBC.weighty = 1.0;
		return gBC;
	}

	/** Constraints of the spinner button, top left. */
	protected GridBagConstraints generateGBCForSpinnerButton() {
		GridBagConstraints gBC = new GridBagConstraints();
		gBC.anchor = GridBagConstraints.NORTHWEST;
		gBC.fill = GridBagConstraints.NONE;
		gBC.gridx = 0;
		gBC.gridy = 0;
		gBC.gridwidth = 1;
		gBC.gridheight = 1;
		gBC.weightx = 0.0;
		gBC.weighty = 0.0;
		gBC.insets = new Insets(14, 6, 6, 0);
		return gBC;
	}

	/** Constraints of the progress label right of the spinner button. */
	protected GridBagConstraints generateGBCForProgressLabelWithSpinnerButton() {
		GridBagConstraints gBC = new GridBagConstraints();
		gBC.anchor = GridBagConstraints.NORTHWEST;
		gBC.gridx = 1;
		gBC.gridy = 0;
		gBC.gridwidth = GridBagConstraints.REMAINDER;
		gBC.gridheight = GridBagConstraints.REMAINDER;
		gBC.weightx = 1.0;
		gBC.weighty = 1.0;
		gBC.fill = GridBagConstraints.HORIZONTAL;
		gBC.insets = new Insets(10, 6, 6, 3);
		return gBC;
	}
}
