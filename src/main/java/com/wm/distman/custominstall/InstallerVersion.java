package com.wm.distman.custominstall;

public class InstallerVersion {
	
	/**
	 * @uml.property  name="installerVersion"
	 */
    protected String installerVersion = "Version 10.7.0.0.391 071321";

	/**
	 * @return  the installerVersion
	 * @uml.property  name="installerVersion"
	 */
	public String getInstallerVersion() {
		return installerVersion;
	}

	/**
	 * @param installerVersion  the installerVersion to set
	 * @uml.property  name="installerVersion"
	 */
	public void setInstallerVersion(String installerVersion) {
		this.installerVersion = installerVersion;
	}


    
}
