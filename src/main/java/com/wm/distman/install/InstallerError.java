package com.wm.distman.install;

/**
 * An error, warning or message registered with the installer
 * (IInstallerAccess.registerError) and reported at the end.
 */
public class InstallerError {

	private final String source;
	private final int level;
	private final String message;
	private final boolean finishPopup;

	/**
	 * @param source who registers it, e.g. "Installer"
	 * @param level 0 = error, 1 = warning, higher = information
	 * @param message the text shown to the user
	 */
	public InstallerError(String source, int level, String message) {
		this.source = source;
		this.level = level;
		this.message = message;
		this.finishPopup = false;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	/** @return true if a message of another level is also to be shown at the end */
	public boolean isFinishPopup() {
		return finishPopup;
	}

	@Override
	public String toString() {
		return source + " [" + level + "]: " + message;
	}
}
