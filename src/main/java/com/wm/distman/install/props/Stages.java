package com.wm.distman.install.props;

/**
 * The stages of the panel walk, for {@link CustomPanel#stage()} and the "stage" prop of a
 * product's panel node. The walk runs the stages in the order of their numbers.
 * Numbers below 10 are left to the core's own panels before the product selection.
 * Stages from {@link #PREFILECOPY_STAGE_NUMBER} (12) on form the execution phase after the
 * Ready panel: their panels are not inserted when a script is only edited or in a dummy install.
 */
public final class Stages {
	public static final String PRODSELECT_STAGE = "ProdSelect";
	public static final String POSTPRODSELECT_STAGE = "PostProdSelect";
	public static final String PREFILECOPY_STAGE = "PreFileCopy";
	public static final String FILECOPY_STAGE = "FileCopy";
	public static final String POSTFILECOPY_STAGE = "PostFileCopy";
	public static final String INSTALLEND_STAGE = "InstallEnd";

	public static final int PRODSELECT_STAGE_NUMBER = 10;
	public static final int POSTPRODSELECT_STAGE_NUMBER = 11;
	public static final int PREFILECOPY_STAGE_NUMBER = 12;
	public static final int FILECOPY_STAGE_NUMBER = 13;
	public static final int POSTFILECOPY_STAGE_NUMBER = 14;
	public static final int INSTALLEND_STAGE_NUMBER = 15;

	private Stages() {
	}
}
