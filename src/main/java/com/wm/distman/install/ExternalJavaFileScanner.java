package com.wm.distman.install;

import java.io.File;
import java.util.List;

/**
 * Looks for jar files outside the installer (for example in the JVM's extension directories)
 * that could break the installer's classes, and reports them.
 */
public class ExternalJavaFileScanner {

	public List<File> getExternalJarProblemFiles(boolean interactive) { throw new UnsupportedOperationException(Issues.WALK); }
}
