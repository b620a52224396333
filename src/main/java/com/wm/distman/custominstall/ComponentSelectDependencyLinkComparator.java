/*
 * Orders dependency links by the nodes they point to, passing each link's target node to the
 * inherited tree ordering.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;

public class ComponentSelectDependencyLinkComparator
	extends ComponentSelectTreeComparator
{
	public ComponentSelectDependencyLinkComparator(IInstallerAccess installerAccess)
	{
		super(installerAccess);
		DebugLog.println("IInstallerAccess: " + installerAccess);
		this.installerAccess = installerAccess;
		ipp = installerAccess.getInstallerProductProps();
	}

	// this method expects CBDependencyLinks as the objects to compare
	public int compare(Object o1, Object o2) {
		// Any other argument type makes these casts throw ClassCastException rather than fall back
		// to node comparison.
		CBDependencyLink l1 = (CBDependencyLink) o1;
		CBDependencyLink l2 = (CBDependencyLink) o2;
		return super.compare(
			l1.getTargetNode(),
			l2.getTargetNode());
	}
}
