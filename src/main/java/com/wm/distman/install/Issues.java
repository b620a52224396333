package com.wm.distman.install;

/**
 * The titles of the open issues that give the core's remaining members their behaviour.
 * Until an issue lands, its members throw UnsupportedOperationException naming it.
 */
final class Issues {
	static final String WALK = "The installer starts and walks its panels, from the install directory to the Ready summary";
	static final String INSTALL = "Install the selected products: file copy, uninstaller, history and the Finished panel";
	static final String UNINSTALL = "Uninstall: DistManUninstallMain removes the chosen products";
	static final String SCRIPTS = "Scripts: record a script, edit one without installing, and install silently from it";
	static final String IMAGES = "Install images: write an image, and install from one";
	static final String LANGPACKS = "Language packs: choose the languages of the products being installed";
	static final String UPDATES = "Updating an installation: reinstall, newer builds, service packs, archive and revert";
	static final String UNIX = "Unix extras: root scripts through sudo, stopping and starting products, launching the Update Manager";
	static final String CALLS = "Calls for other code: BuildModuleDeployer, the file, rc and language-pack helpers, the product-tree dump, the JDK probe";

	private Issues() {
	}
}
