/*
 * Renderer subclass of CBTreeCellRenderer with fields for installer access, product properties,
 * the tree and four checkbox icons. Its constructor body is empty, so each field stays null.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import javax.swing.ImageIcon;
import javax.swing.JTree;

public class ComponentSelectCellRenderer extends CBTreeCellRenderer
{
	protected IInstallerAccess installerAccess;
	protected InstallerProductProps ipp;
	protected JTree tree;
	protected ImageIcon check;
	protected ImageIcon uncheck;
	protected ImageIcon partialCheck;
	protected ImageIcon unavailCheck;

	public ComponentSelectCellRenderer(IInstallerAccess installerAccess, JTree tree)
	{
	}
}
