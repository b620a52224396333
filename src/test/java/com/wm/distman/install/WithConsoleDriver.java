package com.wm.distman.install;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** For tests that drive the installer: a temporary directory and a ConsoleDriver closed after each test. */
public abstract class WithConsoleDriver {

	@TempDir
	protected Path tmp;

	/**
	 * JUnit builds a new instance per test by default: one driver each.
	 */
	protected final ConsoleDriver d = new ConsoleDriver();

	@AfterEach
	void stop() {
		d.close();
	}
}
