package com.wm.distman.install;

/**
 * An action that a sudo script runs as root.
 */
public interface ISudoAction {
}
