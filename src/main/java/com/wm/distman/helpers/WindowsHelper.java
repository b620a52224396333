package com.wm.distman.helpers;

import com.wm.distman.custominstall.ServerSideUtils;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;

/**
 * Provides native functionality on Windows through a helper library loaded at runtime.
 */

public class WindowsHelper implements IWindowsHelper {

    /**
     * This should be invoked before any call to the native code!
     * Loads the actual helper library with the native methods implementation in it.
     * Does nothing if no path is given.
     *
     * @param libraryPath  the pre-determined path to the helper's library.
     */
    public void init(String libraryPath) {
        if(libraryPath == null) return;
        System.load(libraryPath);
    }

    //Do not use this private method of this class: for native code module
    // Use getWindowsDirectory instead!
	private native String 	getWindowsDirectoryNative();
    public String 			getWindowsDirectory() {
       if(System.getProperty("os.name").startsWith("Windows") && !ServerSideUtils.isAnyWindows()) {
           DebugLog.println("FH> getWindowsDirectory: -fakePlatform is being used, use non-native method");
           return DistManUtils.getWindowsEnvVarVal("WINDIR");
       } else if(System.getProperty("os.name").startsWith("Windows")) {
           return getWindowsDirectoryNative();

       } else return null;
    }

    private native String 	getShortPathNameNative(String aPath);
    public String 			getShortPathName(String aPath) {
        return getShortPathNameNative(aPath);
    }

    private native boolean  isUserAnAdminNative();
    public boolean          isUserAnAdmin () {
        return isUserAnAdminNative();
    }


}
