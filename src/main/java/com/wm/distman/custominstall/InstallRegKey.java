/*
 * Record for one install registry key, holding its key strings, install location, a few boolean
 * flags and a counter; instances sort ascending by counter and render as a one-line summary.
 */
package com.wm.distman.custominstall;

import java.io.File;

/**
 * Describes an install registry key.
 */
public class InstallRegKey implements Comparable {

    public String fullRegKey;
    public String regKey;
    public String installLocation;
    public boolean isWOW6432;
    public boolean isUninstallKey;
    public boolean installExists;
    public File installFile;
    public int counter;

    @Override
    public int compareTo(Object o) {
        InstallRegKey oirk = (InstallRegKey) o;
        // Orders ascending by counter: counters 3 and 5 give -1, so sorting puts the lower counter
        // first, and equal counters compare as 0.
        if(counter > oirk.counter) {
            return 1;
        }
        else if(counter == oirk.counter) {
            return 0;
        }
        return -1;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(regKey);
        sb.append(" (");
        sb.append(installLocation);
        sb.append(") WOW6432Key: ").append(Boolean.toString(isWOW6432));
        sb.append(" uninstallKey: ").append(Boolean.toString(isUninstallKey));
        sb.append(" installed?: ").append(Boolean.toString(installExists));
        sb.append(" counter: ").append(Integer.toString(counter));
        return sb.toString();
    }
}
