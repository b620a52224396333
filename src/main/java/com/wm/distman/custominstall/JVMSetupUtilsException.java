package com.wm.distman.custominstall;

/**
 * This is an exception that is thrown when dealing with the JVM setup util. For now, we only
 * need a string here, so this is a wrapper class for that.
 *
 */
public class JVMSetupUtilsException extends Exception {
    public JVMSetupUtilsException(String ex) {
        super(ex);
    }
}
