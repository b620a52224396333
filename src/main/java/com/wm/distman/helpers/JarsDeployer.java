/*
 * A Runnable whose run method has an empty body.
 */
package com.wm.distman.helpers;

public class JarsDeployer implements Runnable {

    @Override
    public void run() {
    }
}
