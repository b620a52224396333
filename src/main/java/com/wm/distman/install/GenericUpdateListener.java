package com.wm.distman.install;

/**
 * Receives the generic update events of the types it was registered for (IInstallerAccess.addGenericUpdateListener).
 */
public interface GenericUpdateListener {

	void actionPerformed(GenericUpdateEvent event);
}
