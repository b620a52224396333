package com.wm.distman.install;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parsed command line of the installer: the script and Docker switches.
 * <pre>
 * -writeScript FILE         record the choices of this run in FILE
 * -readScript FILE          take the choices from FILE, ask nothing (silent)
 * -dockerCreateImage NAME   prepare the products of the Docker image NAME
 * </pre>
 */
public class CommandLineArgs {

	/** switch name (without the '-') -> its values */
	private final Map<String, List<String>> switches;

	/** An empty command line. */
	public CommandLineArgs() {
		this(new LinkedHashMap<String, List<String>>());
	}

	/** @param switches switch name (without the '-') to its values, as DistManInstallMain parses them */
	CommandLineArgs(Map<String, List<String>> switches) {
		this.switches = switches;
	}

	/** The Docker image name of a docker-create-image run (-dockerCreateImage NAME); null if none was given. */
	public String getDockerImageName() {
		List<String> values = switches.get("dockerCreateImage");
		if (values == null || values.isEmpty()) {
			return null;
		}
		return values.get(0);
	}

	/** -writeScript was given. */
	public boolean isWriteScript() {
		return switches.containsKey("writeScript");
	}

	/** -readScript was given. */
	public boolean isReadScript() {
		return switches.containsKey("readScript");
	}
}
