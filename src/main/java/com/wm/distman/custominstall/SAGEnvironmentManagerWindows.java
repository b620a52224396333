/*
 * Persists the inherited list of environments (id and install path pairs) in the Windows registry
 * and reads it back. readConfig loads values from the main environments key and, on 64-bit Windows
 * with redirected keys, also from the redirected 32-bit copy, where ids already loaded stay
 * unchanged. If the main key is missing, it migrates entries from uninstall keys. writeConfig
 * creates the key chain and stores each non-persistent environment as a file URI, then writes the
 * 32-bit copy when needed; configAsScript renders the same entries as a registry import script.
 * The entry paths call initVars first, which caches platform flags that every method reads.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IRegistryHelper;
import com.wm.distman.helpers.RegistryHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.ISAGEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SAGEnvironmentManagerWindows - handle window aspects of persisting SAGEnvironments
 */
public class SAGEnvironmentManagerWindows extends SAGEnvironmentManager {

    /**
     * Relative key holding one string value per environment, named by the environment id, with the
     * install path as its data.
     */
    protected static final String WINDOWS_REGISTRY_KEY = 
        "SOFTWARE\\Software AG\\Installer\\Environments";
    
    /**
     * Lazy-initialization guard; false until initVars has cached the three flags below.
     */
    private boolean initVars;
    
    private boolean isWindows64;
    private boolean wow6432;
    /**
     * True only when both disabling features are enabled; each registry helper created in this
     * class then gets setWOW6432(false) before use.
     */
    private boolean offAuto32;
    
    /**
     * protected constructor.
     */
    protected SAGEnvironmentManagerWindows() {}
      
    /**
     * read in the platform specific persisted SAG environments from the Registry.
     */
    protected void readConfig() {

        // The flags must be loaded before deciding whether the second, redirected read happens.
        if(!initVars) {initVars();}

        String baseKey = WINDOWS_REGISTRY_KEY;

        // read 64 bit entries first; 32 bit entries are only added for IDs
        // that are not already present.
        ServerLog.println("SAGEMW> readConfig (64 bit keys)"); 
        // sameBits true lets this pass hand every id to newSE, even ids already present, and
        // allows migration from uninstall keys if the key is missing.
        initFromRegistry(baseKey, true);

        if(this.isWindows64) ServerLog.println("SAGEMW> W64"); 
        if(this.wow6432) ServerLog.println("SAGEMW> WOW6432"); 
        ServerLog.println("SAGEMW> isWindows64: ", Boolean.toString(this.isWindows64),
                          " wow6432: ", Boolean.toString(this.wow6432),
                          " offAuto32: ", Boolean.toString(offAuto32)); 

        // The second read needs both flags; on 32-bit Windows or without redirection only the
        // first pass runs.
        if(this.isWindows64 && this.wow6432) {
            ServerLog.println("SAGEMW> readConfig (32 bit keys)");
            baseKey = ServerSideUtils.wow6432NodeKey(-2147483646, baseKey);
            // sameBits false: ids already loaded by the first pass are logged and skipped, and no
            // migration runs if this key is missing.
            initFromRegistry(baseKey, false);
        }        
    }

    /**
     * write the configuration.
     */
    protected boolean writeConfig() {
        if(!initVars) {initVars();}

        // With redirection on 64-bit, the first pass must leave environments non-persistent so the
        // second pass still writes them; only the second pass marks them persistent.
        boolean writeBaseKeyFirst = true;
        String baseKey = WINDOWS_REGISTRY_KEY;

        boolean success = true;
        if(this.isWindows64 && this.wow6432) {
            writeBaseKeyFirst=false;
        }

        // The first pass always overwrites values that already exist under the key.
        success = updateRegistry(baseKey, writeBaseKeyFirst, true);

        // if we have a Windows 64 box AND we are redirecting
        // then we need to configure the 32 bit keys as well.
        if(writeBaseKeyFirst) {return success;}
        
        baseKey = ServerSideUtils.wow6432NodeKey(-2147483646, baseKey);
        // The 32-bit copy is written only if the first pass succeeded; it marks environments
        // persistent but leaves values already present there untouched, so an id 3 with an older
        // path keeps that path.
        if(success) {
            success = updateRegistry(baseKey, true, false);
        }
        else {
            success = false;
        }

        return success;
    }

    /**
     * Return the SAG environment configuration as a registry script.
     */
    protected String configAsScript(Writer target) {

        if(!initVars) {initVars();}

        // With a null target, output is buffered, given a header and returned as a string; with a
        // caller's Writer the text goes there and null is returned.
        StringWriter sw = null;
        if (target == null) {
            sw = new StringWriter();
            target = sw;

            sw.write("REGEDIT4\n\n");
            sw.write("# Automatically created on "
                     + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                     + "\n\n");
        }
        try {
            // Pass 0 writes the main keys and pass 1 the redirected copies; pass 1 depends only on
            // isWindows64, not on the cached wow6432 flag.
            for(int baseIndex = 0; baseIndex < 2; baseIndex++) {

                if(baseIndex == 1 && !DistManUtils.isWindows64()) {
                    // non-64bit Windows boxes do not need to persist key
                    break;
                }
                String hklmString = "HKEY_LOCAL_MACHINE";
                String baseKey = "SOFTWARE\\Software AG";
                String windowsRegistryKey = WINDOWS_REGISTRY_KEY;

                if(baseIndex == 1) {
                    baseKey = ServerSideUtils.wow6432NodeKey(-2147483646, 
                                                             baseKey);
                    windowsRegistryKey = ServerSideUtils.wow6432NodeKey(-2147483646, 
                                                                        windowsRegistryKey);
                }

                // we need to create keys even though they exist
                target.write("[");
                target.write(hklmString);
                target.write("\\");
                target.write(baseKey);
                target.write("]\n\n");

                target.write("[");
                target.write(hklmString);
                target.write("\\");
                target.write(baseKey);
                target.write("\\Installer]\n\n");

                target.write("[");
                target.write(hklmString);
                target.write("\\");
                target.write(windowsRegistryKey);
                target.write("]\n\n");

                // Only non-persistent environments are listed; the raw path, not a file URI, is
                // written, with backslashes doubled for the script string syntax, so C:\SAG
                // becomes C:\\SAG.
                for (int i=0; i<SAGEnvironments.size(); i++) {
                    SAGEnvironment se = (SAGEnvironment)SAGEnvironments.get(i);
                    if (!se.isPersistent()) {
                        target.write("\"" + se.getIDasString() + "\"=\""
                                     + se.getPath().replace("\\", "\\\\") + "\"\n");
                        // The persistent flag is set only during the last pass that runs (pass 1
                        // on 64-bit, pass 0 otherwise), so the same entries appear in both
                        // sections.
                        if (baseIndex == 1 || !DistManUtils.isWindows64()) {
                            se.setPersistent(true);
                        }
                    }
                }
                target.write("\n");
            }
        }
        catch (IOException ioe) {
            // If writing to a caller's Writer fails, the method retries once into a fresh
            // StringWriter and returns that text; a failure while already buffering is logged and
            // the partial buffer is returned.
            ServerLog.errorln("SAGEMW> Failed to write persistence script: " + ioe.getMessage());
            DebugLog.printStackTrace(ioe);
            if (sw == null) { //We failed without using StringWriter
                return configAsScript(null); // try again with StringWriter
            }
        }
        DebugLog.debug("SAGEMW> Wrote persistence script.");
        if (sw != null) {
            return sw.toString();
        }
        else {
            return null; //Called with non-null target
        }
    }
    
    /**
     * initialize from registry.
     */
    private void initFromRegistry(String baseKey, boolean sameBits) {
        
        if(!initVars) {initVars();}

        int HKLM = -2147483646;
        
        // A new helper is created per call, so the auto-32 setting below applies only to this
        // read.
        IRegistryHelper rh = ServerSideUtils.installerAccess.createRegistryHelper();
        if(offAuto32) {
            ServerLog.println("SAGEMW> turn off auto-32");
            rh.setWOW6432(false);
        }

        ServerLog.println("SAGEMW> initFromRegistry ", baseKey);
        try {
            if(rh.existsKey(HKLM, baseKey)) {
                String[] values = rh.listValueNames(HKLM, baseKey);
                // A null value list returns at once, without migration.
                if (values==null) return; //No values exist

                for (int i=0; i<values.length; i++) {
                    // Value names that are not integers are looked up as id -1, while newSE still
                    // receives the raw trimmed name.
                    int valueInt = -1;
                    try {
                        valueInt = Integer.parseInt(values[i]);
                    } catch (NumberFormatException nfe) {}

                    String pathStr = rh.getStringValue(HKLM, baseKey, values[i]);
                    ServerLog.println("SAGEMW> read path ", pathStr, " from value ",values[i]);
                    ISAGEnvironment existingSE = getEnvironment(valueInt);

                    if (pathStr != null) { //We skip over missing entries
                        // In the 32-bit pass an id already loaded is skipped; in the 64-bit pass
                        // newSE runs even for existing ids, with sameBits passed on.
                        if (existingSE != null && !sameBits) {
                            ServerLog.println("SAGEMW> do not overwrite ", "existing id ");
                        }
                        else {      
                            //Convert file: URIs to Windows paths (UNC or drive letter)
                            try {
                                // A value stored as a file URI such as file:/C:/SAG becomes an
                                // absolute path such as C:\SAG; a plain path that fails URI
                                // parsing is kept as read.
                                URI pathUri = new URI(pathStr);
                                if (pathUri.getScheme()!=null && pathUri.getScheme().equals("file")) {
                                    pathStr = new File(pathUri).getAbsolutePath();
                                    ServerLog.println("SAGEMW> 2 read path ", pathStr,
                                                      " from value ",values[i]);
                                }
                            } catch (URISyntaxException use) {
                                //THe value wasn't a valid URI - use it as it came from Registry
                            }
                        
                            newSE(values[i].trim(), pathStr.trim(), sameBits);
                        }
                    }
                }
            }
            else {
                if(sameBits) {
                    // no environments key in the Registry, try to migrate
                    // the environments from the Windows uninstall keys.
                    List Lse = migrateFromUnistallKeys(rh, HKLM);
                    if(Lse != null) this.SAGEnvironments = Lse;
                }
            }
        }
        catch (RegistryHelperException rhe) {
            // Registry errors are logged and swallowed; environments added before the failure
            // remain.
            ServerLog.logException("SAGEMW> While reading the Registry: ", rhe);
        }
    }
    
    /**
     * migrate the persisted environment config from the Windows Registry.
     * look Windows Registry for keys of the form
     * SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\webMethods*
     */
    private List migrateFromUnistallKeys(IRegistryHelper rh, 
                                          int hklm) throws RegistryHelperException {

        ServerLog.println("SAGEMW> migrateFromUninstallKeys");
        String baseKey = 
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        String baseName = "webMethods";
        String locationVar = "InstallLocation";

        List Lse = new ArrayList();
        
        // A null key list makes the method return null, so the caller keeps its current list.
        String[] keyNames = rh.listKeyNames(hklm, baseKey); 
        if (keyNames==null) return null;

        for(int i=0; i < keyNames.length; i++) {
            String keyName = keyNames[i];
            // Only key names starting with the prefix, matched case-sensitively, are considered.
            if(keyName.startsWith(baseName)) {
                String pathStr = rh.getStringValue(hklm, baseKey+"\\"+keyName, locationVar);
                
                if(pathStr != null) {
                    //convert file: URIs to paths
                    pathStr = pathStr.trim();
                    // Blank install locations are skipped before any URI conversion.
                    if(pathStr.equals("")) continue;
                    try {
                        URI pathUri = new URI(pathStr);
                        if (pathUri.getScheme()!=null && pathUri.getScheme().equals("file")) {
                            pathStr = new File(pathUri).getAbsolutePath();
                            ServerLog.println("SAGEMW> migrateFromUnistallKeys read path ",pathStr,"keyName ", keyNames[i]); 
                        }
                    } catch (URISyntaxException use) {
                        //The value wasn't a valid URI - assume it's a local path
                    }

                    // the id follows a '#' in the key name
                    String idStr = null;
                    // The id is the text after the first '#'; a key ending in "#7" gives 7, and a
                    // name without '#' or with unparsable text keeps the default id 1.
                    int idIdx = keyName.indexOf('#');
                    if(idIdx >= 0) {
                        idStr = keyName.substring(idIdx+1);
                    }
                    int id = 1;

                    if(idStr != null) {
                        try {
                            id = Integer.parseInt(idStr.trim()) ;
                        } catch(NumberFormatException nfe) {
                            ServerLog.logException("SAGEMW> ", nfe);
                        }
                    }
                    
                    // Duplicates are resolved by path: if the path was seen with id 2 and now with
                    // id 5, the id-2 entry is removed; in the reverse order the id-2 key is
                    // skipped.
                    ISAGEnvironment se = getEnvironment(Lse, pathStr);
                    if(se != null) {
                        // a SAGEnvironment already exists for this path,
                        // keep the one with the greater id.
                        if(se.getID() >= id) continue;
                        else {
                            // greater ID found, zap previous
                            Lse.remove(se);
                            DebugLog.debug(19, "SAGEMW> removed "+se.toString());
                        }
                    }
                    
                    // If another path already holds this id, the path-only constructor is used
                    // instead of reusing the clashing id.
                    se = getEnvironment(Lse, id);
                    if(se == null) {
                        // "good" parsed id possibly
                        se = new SAGEnvironment(id, pathStr, false);
                    }
                    else{
                        // the id is already in use
                        se = new SAGEnvironment(pathStr);
                    }
                    Lse.add(se);
                    DebugLog.debug(19, "SAGEMW> created "+se.toString()+
                                   " for "+pathStr+" ("+id+")");
                }
            }
        }
        // An empty result is returned as null so initFromRegistry leaves the existing list in
        // place.
        if(Lse.size() == 0) {
            return null;
        }

        return Lse;
    }

   
    /**
     * update the registry w/ the SAGEnvironments.
     * @param baseKey - baseKey into which values are added
     * @param setPersistent - set SAGEnvironment to persistent?
     *                        don't set if porcessing 64 bit then
     *                        32 bit keys in sucession
     * @param updateExisting - update existing values?
     *                         don't update if porcessing 64 bit then
     *                         32 bit keys in sucession
     */
    private boolean updateRegistry(String baseKey, boolean setPersistent, boolean updateExisting) {

        if(!initVars) {initVars();}

        ServerLog.println("SAGEMW> updateRegistry for ", baseKey);

        int HKLM = -2147483646;
        boolean success = true;
        IRegistryHelper rh = ServerSideUtils.installerAccess.createRegistryHelper();
        if(offAuto32) {
            ServerLog.println("SAGEMW> turn off auto-32");
            rh.setWOW6432(false);
        }

        // Each prefix ending before a backslash is checked and created, then the full key; for
        // A\B\C that is A, A\B, then A\B\C. When no backslash remains, indexOf gives -1 and the
        // full key is used, which ends the loop.
        int slashIndex = baseKey.indexOf("\\");
        String parentKey = null;
        do {
            if(slashIndex == -1) {
                parentKey = baseKey;
            }
            else {
                parentKey = baseKey.substring(0, slashIndex);
            }
            
            ServerLog.println("SAGEMW> checking to make sure ", parentKey, " exists");
            
            try {
                if(!rh.existsKey(HKLM, parentKey)){ 
                    ServerLog.println("SAGEMW> create key ", parentKey);
                    rh.createKey(HKLM, parentKey);
                }
            }
            catch (RegistryHelperException rhe) {
                // A failure here marks the write as failed but the loop continues with the deeper
                // keys.
                ServerLog.logException("SAGEMW> Attempted writing to the Registry: ", rhe);
                success = false;
            }
            
            slashIndex = baseKey.indexOf("\\", slashIndex+1);
            
        } while(parentKey.equals(baseKey) == false);
        
        try {
            for (int i=0; i<SAGEnvironments.size(); i++) {

                SAGEnvironment se = (SAGEnvironment)SAGEnvironments.get(i);
                boolean updateValue = true;//not exists or (exists and updateExisting)

                // An existing value is left alone only when updateExisting is false; a missing
                // value is always written.
                if (rh.existsValue(HKLM,baseKey,se.getIDasString())) {
                    if(!updateExisting) {
                        ServerLog.println("SAGEMW> do not overwrite ", baseKey, " value ",
                                          se.getIDasString());
                        updateValue = false;
                    }
                }
                // Environments already persistent are skipped entirely, neither written nor
                // re-marked.
                if (!se.isPersistent()) {
                    if(updateValue) {
                        // The path is stored as a file URI, which initFromRegistry converts back
                        // to an absolute path.
                        rh.setStringValue(HKLM, baseKey,                            
                                          se.getIDasString(), new File(se.getPath()).toURI().toString());
                    }
                    if(setPersistent) {
                        se.setPersistent(true);
                    }
                    DebugLog.debug("SAGEMW> Stored "+se.toString());
                }
            }
        } catch (RegistryHelperException rhe) {
            // The first exception stops the remaining environments; those already written, and
            // possibly marked persistent, stay so.
            ServerLog.logException("SAGEMW> Attempted writing to the Registry: ", rhe);
            success = false;
        }

        return success;
    }


    /**
     * initialize runtime fields.
     */
    private void initVars() {
        if(initVars) return;

        this.isWindows64 = DistManUtils.isWindows64();
        this.wow6432 =  ServerSideUtils.wow6432NodeKeys();        
        this.offAuto32 = false;
        
        // Both features must be enabled; either one alone leaves automatic 32-bit handling on.
        if(ServerSideUtils.installerAccess.isFeatureEnabled("wow6432RHDisableClient") &&
           ServerSideUtils.installerAccess.isFeatureEnabled("wow6432RHDisableServer")) {
            this.offAuto32 = true;
        }
        
        // Set last, so the flags above are fully assigned before the guard skips later calls.
        this.initVars = true;
    }
}
