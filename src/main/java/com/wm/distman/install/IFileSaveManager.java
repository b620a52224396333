package com.wm.distman.install;

import java.util.Vector;

/**
 * Rules naming the installed files that the copy must keep (products' saveFiles properties).
 */
public interface IFileSaveManager {

	void addSaveRule(String rule);

	/** The save rules (Vector of java.util.regex.Pattern) that apply to the files of relativeDir. */
	Vector getSaveRules(String relativeDir);
}
