/*
 * Answers feature-enabled queries in two ways. The instance and static isFeatureEnabled methods
 * delegate to an IInstallerAccess; the static one falls back to the shared installerAccess given
 * to setInstallerAccess, and returns false when neither exists. isServerFeatureEnabled instead
 * checks the fixed features list held here, building its lookup set lazily on the first String
 * query. During that first build, if the shared access reports "setFeatureEnabled", its features
 * are cleared and every listed name is enabled on it. setInstallerAccess must therefore be called
 * before that first query for the push to happen.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.IInstallerAccess;

import java.lang.reflect.Method;
import java.util.HashSet;

public class FeatureEnabledChecker {

    protected Method featureEnabledMethod;
    /**
     * Shared access used by the static methods when no access is passed in.
     */
    static IInstallerAccess installerAccess;
    private IInstallerAccess installerAccessPrivate;
    /**
     * Built once from features on the first String query to isServerFeatureEnabled and reused by
     * every later call.
     */
    private static HashSet featureSet;

    /**
     * Names reported as supported on this side; the last entry is logged as the most recent
     * feature.
     */
    private final static String[] features = {
        "htmlReadme",
        "silentUninstallServer",
        "settingChangeServer",
        "cancelCopyServer",
        "editScriptServer",
        "pureJavaServer",
        "multiChmodServer",
        "java5",
        "earlyDependencyCheck",
        "platformCheck",
        "backConsoleComponentSelect",
        "newStartMenuCode",
        "personasPanel",
        "newDebugLog",
        "defaultJVMVersionServer",
        "newDefaultDebugDir",
        "fixFileTimestamps",
        "isUserAdminJNI",
        "silentScriptedUninstallServer",
        "configureServiceJNI",
        "stopStartProducts",
        "ISAGEnvironmentManagerServer",
        "delayFilesServer",
        "registryHelperWrapper",
        "newFeatureEnabledChecker",
        "wow6432RHDisableServer",
        "serverSetFeatureEnabled",
        "serverListActivePorts",
        "serverSagPartialConfig",
        "serverDumpProductTree",
        "serverEditImageScript",
        "serverImageScriptLatest",
        "startMenuHelperWrapper",
        "installWriteScriptAfterConfig",
        "bulkJarsDownload",
        "errorOnMissingClass",
        "installUpdatesEnabled",
        "lpUtilHelperWrapper",
        "dockerCreateImageEnabled"
    };

    public FeatureEnabledChecker(IInstallerAccess installerAccess) {
        installerAccessPrivate = installerAccess;
    }

    static void setInstallerAccess(IInstallerAccess installerAccess) {
        FeatureEnabledChecker.installerAccess = installerAccess;
    }

    static IInstallerAccess getInstallerAccess() {
        return installerAccess;
    }

    public boolean isFeatureEnabled(Object feature) {
        return installerAccessPrivate.isFeatureEnabled(feature);
    }

    /**
     * A null argument falls back to the shared access; for example, isFeatureEnabled(null, "x")
     * with no shared access set returns false.
     */
    public static boolean isFeatureEnabled(IInstallerAccess installerAccess, Object feature) {
        if (installerAccess == null)
            installerAccess = FeatureEnabledChecker.installerAccess;
        if (installerAccess == null)
            return false;
        return installerAccess.isFeatureEnabled(feature);
    }

    /**
     * Returns true only for a String found in features; null, non-String objects and
     * "setFeatureEnabled" all return false.
     */
    public static boolean isServerFeatureEnabled(Object feature) {
        if (feature == null)
            return false;
        //check if feature is a String object
        if (feature instanceof String) {
            String feat = (String) feature;
            
            // Rejected before the set is built, so asking for it never triggers the push below.
            if ("setFeatureEnabled".equals(feat))
                return false;
            
            if (featureSet == null) {
                // Filled as a local set and assigned to featureSet only once complete, so
                // featureSet is never seen half-filled.
                HashSet auxFeatureSet = new HashSet();
                boolean setClientFeatures = false;
                // When the shared access reports "setFeatureEnabled", its enabled features are
                // replaced by exactly the names in features.
                if (installerAccess != null && installerAccess.isFeatureEnabled("setFeatureEnabled")) {
                    setClientFeatures = true;
                    installerAccess.clearFeatureEnabled(null); // clear all
                }
                for (int i=0; i<features.length; i++) {
                    auxFeatureSet.add(features[i]);
                    if (setClientFeatures)
                        installerAccess.setFeatureEnabled(null, features[i]);
                }
                // Logs the last array entry as the most recent feature.
                ServerLog.println("FEC> most recent feature: ", features[features.length - 1]);
                featureSet = auxFeatureSet;
            }
            
            if (featureSet.contains(feat))
                return true;
            else
                return false;
        } else
            return false;
    }

}
