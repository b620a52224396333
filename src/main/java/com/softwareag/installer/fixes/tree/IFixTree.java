package com.softwareag.installer.fixes.tree;

/**
 * The tree of fixes that go with the chosen products.
 */
public interface IFixTree {

	/**
	 * The tree as indented text, for the Ready summary.
	 */
	String toFormattedString(boolean verbose);
}
