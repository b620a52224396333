package com.wm.distman.install;

/**
 * Helpers for a product flags string: a comma-separated list of tokens, each a bare flag
 * ("HiddenType") or a "name=value" pair ("UsesSudo=true", "locale=de").
 */
public class InstallerProductFlags {

	private InstallerProductFlags() {
	}

	/**
	 * The value of the flag name in the flags string.
	 *
	 * @return the text after '=' of the "name=value" token, "" when the flag is a bare token,
	 *         null when the flag is absent (or flags is null)
	 */
	public static String getVal(String flags, String name) {
		if (flags == null || name == null) {
			return null;
		}
		String[] tokens = flags.split(",");
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i].trim();
			int eq = token.indexOf('=');
			String key = (eq < 0) ? token : token.substring(0, eq).trim();
			if (key.equals(name)) {
				return (eq < 0) ? "" : token.substring(eq + 1).trim();
			}
		}
		return null;
	}

	/**
	 * The flags string with the flag name set to value: an existing token of that name
	 * (bare or "name=value") is replaced in place, otherwise "name=value" is appended.
	 * A null value removes the flag.
	 *
	 * @param flags the flags string, may be null or empty
	 * @return the new flags string (null when it becomes empty)
	 */
	public static String setVal(String flags, String name, String value) {
		StringBuffer result = new StringBuffer();
		boolean found = false;
		if (flags != null && !flags.trim().equals("")) {
			String[] tokens = flags.split(",");
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i].trim();
				if (token.equals("")) {
					continue;
				}
				int eq = token.indexOf('=');
				String key = (eq < 0) ? token : token.substring(0, eq).trim();
				if (key.equals(name)) {
					if (found || value == null) {
						continue;
					}
					found = true;
					token = name + "=" + value;
				}
				if (result.length() > 0) {
					result.append(',');
				}
				result.append(token);
			}
		}
		if (!found && value != null) {
			if (result.length() > 0) {
				result.append(',');
			}
			result.append(name).append('=').append(value);
		}
		return (result.length() == 0) ? null : result.toString();
	}
}
