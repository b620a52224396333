package com.wm.distman.install.props;

/**
 * The panel types of {@link CustomPanel#type()}. The type is metadata (grouping, dumps):
 * how a panel runs follows from the base class it extends.
 */
public final class PanelTypes {
	public static final String WIZARD_PANEL = "WizardPanel";
	public static final String PROGRESS_PANEL = "ProgressPanel";
	public static final String PROGRESSGROUP_PANEL = "ProgressGroupPanel";
	public static final String ACTION_PANEL = "ActionPanel";

	private PanelTypes() {
	}
}
