package com.wm.distman.install.props;

/**
 * Product flags (the "flags" prop of a product). {@link #toString()} gives the flag name,
 * so a constant can go straight into a product filter expression.
 */
public enum Flags {
	ALWAYSSELECTEDTYPE_FLAG("AlwaysSelectedType"),
	DOCKERRUNTIME_FLAG("DockerRuntime"),
	DOCKERRUNTIMEDEPENDENTS_FLAG("DockerRuntimeDependents"),
	STARTMENUITEMCREATION_FLAG("StartMenuItemCreation"),
	PROVISIONINGDOWNLOAD_FLAG("ProvisioningDownload");

	private final String name;

	Flags(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
