package com.wm.distman.install;

/**
 * A command of a product that is run as root by a sudo script. The script writes it into a
 * shell function; it runs in a subshell in the product's directory.
 */
public class SudoAction implements ISudoAction {

	private String execCmdString;
	private boolean enabled = false;

	/** cmd: the command line as it goes into the script. */
	SudoAction(String cmd) {
		this.execCmdString = cmd;
	}

	/** The command line as it goes into the script. */
	public String getExecCmdString() {
		return execCmdString;
	}

	public boolean isEnabled() {
		return enabled;
	}

	void enable() {
		enabled = true;
	}

	public String toString() {
		return (enabled ? "enabled: " : "disabled: ") + execCmdString;
	}
}
