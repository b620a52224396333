package com.wm.distman.install;

/** A build module deployment (BuildModuleDeployer) failed. */
public class ProvisioningException extends Exception {

	public ProvisioningException(String message) {
		super(message);
	}
}
