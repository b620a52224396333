package com.wm.distman.install;

import com.wm.distman.helpers.IStartMenuHelper;

/**
 * Creates Start menu helpers (initialised and wrapped as the features say).
 */
public class StartMenuHelperFactory {

	public IStartMenuHelper createStartMenuHelper() { throw new UnsupportedOperationException(Issues.WINDOWS); }
}
