package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

/**
 * An LP select tree builder that is flagged as a finish tree builder.
 *  
 */
public class ReadyFinishLPTreeBuilder extends LPSelectTreeBuilder {

	// -----------
	// Constructor
	// -----------

	ReadyFinishLPTreeBuilder(IInstallerAccess installerAccess) {
		super(installerAccess);
		finishTreeBuilder = true;
	}

}
