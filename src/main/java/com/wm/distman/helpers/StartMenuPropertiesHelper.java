/*
 * Turns per-product JSON descriptions into start menu shortcuts and removes them again. A
 * product's JSON comes either from a class loader resource named StartMenu_ plus a product name
 * plus .json, or from a map of product to JSON text. Its startMenu array becomes one string map
 * per entry, with %key% placeholders filled from that product's persisted configuration. Each map
 * then drives createShortcut or deleteShortcut, which get a fresh helper from the installer's
 * factory and work under CSIDL 23. setInstallerAccess must be called before any other method, and
 * setStartMenuFolder supplies the parent folder placed in front of each entry's folderPath.
 */
package com.wm.distman.helpers;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerPersist;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.InstallerProductProps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartMenuPropertiesHelper implements IStartMenuPropertiesHelper {
	
    /** The installer access. */
    private IInstallerAccess installerAccess;
	/**
	 * startMenu names the array of entries in a product file; the other constants name fields in
	 * each entry map.
	 */
	private static final String START_MENU = "startMenu";
	private static final String SHORTCUT_NAME = "shortcutName";
    private static final String ICON_PATH = "iconPath";
    private static final String ICON_ID = "iconID";
    private static final String TARGET_PATH = "targetPath";
    private static final String WORKING_DIR = "workingDir";
    private static final String DESCRIPTION = "description";
    private static final String ARGS = "args";
    private static final String FOLDER_PATH = "folderPath";
    /**
     * The match is reluctant, so a%x%b%y% yields %x% and then %y%, not one span from the first
     * percent sign to the last.
     */
    private Pattern pattern = Pattern.compile("%(.*?)%");
    /**
     * When this is null, deleteShortcut uses the entry's folder path alone.
     */
    private String startMenuFolder; // Parent folder for the start menu entries.
    
	@Override
	public void createStartMenuItemsFromJson(List<String> enabledRemoteProducts)
			throws InstallerPersistException, IOException, StartMenuHelperException {
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		for(String product: enabledRemoteProducts ) {
			// The resource name is derived the same way in deleteStartMenuItems, so creation and
			// removal read the same file.
			String propName = ipp.subPath(product, -1, -1);
            String startMenuJson = "StartMenu_" + propName + ".json";
            // The stream is closed once this product's shortcuts are made; a helper exception ends
            // the whole loop, and later products are left untouched.
            try (InputStream in = installerAccess.getInstallerClassLoader().getResourceAsStream(startMenuJson)){
                DebugLog.debug(15, String.format("SMPH> Reading json file for product %s!", propName));
                JSONObject json = new JSONObject(InputStreamToString(in));
                DebugLog.debug(15, String.format("SMPH> Json file for product %s is read!", propName));
                for (Map<String, String> items : getStartMenuItemsFromJson(propName, json)) {
                    createShortcut(items);
                }
            }
		}
	}
	
	/**
	 * Same as the list form, except that each product's JSON text is the map value instead of a
	 * resource.
	 */
	public void createStartMenuItemsFromJson(Map<String, String> enabledProducts) throws InstallerPersistException, StartMenuHelperException, IOException {
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
        for (String product : enabledProducts.keySet()) {
            String propName = ipp.subPath(product, -1, -1);
            JSONObject json = new JSONObject(enabledProducts.get(product));
            for (Map<String, String> items : getStartMenuItemsFromJson(propName, json)) {
                createShortcut(items);
            }
        }
    }

	@Override
	public void deleteStartMenuItems(List<String> enabledLocalProducts)
			throws InstallerPersistException, IOException, StartMenuHelperException {
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		for(String product: enabledLocalProducts ) {
			String propName = ipp.subPath(product, -1, -1);
            String startMenuJson = "StartMenu_" + propName + ".json";
            try (InputStream in = installerAccess.getInstallerClassLoader().getResourceAsStream(startMenuJson)) {
                DebugLog.debug(15, String.format("SMPH> Reading json file for product %s!", propName));
                JSONObject json = new JSONObject(InputStreamToString(in));
                DebugLog.debug(15, String.format("SMPH> Json file for product %s is read!", propName));
                for (Map<String, String> items : getStartMenuItemsFromJson(propName, json)) {
                    deleteShortcut(items);
                }
            }
		}
	}
	
	 public void deleteStartMenuItems(Map<String, String> enabledLocalProducts) throws InstallerPersistException, IOException, StartMenuHelperException {
	        InstallerProductProps ipp = installerAccess.getInstallerProductProps();
	        for (String product : enabledLocalProducts.keySet()) {
	            String propName = ipp.subPath(product, -1, -1);
	            JSONObject json = new JSONObject(enabledLocalProducts.get(product));
	            for (Map<String, String> items : getStartMenuItemsFromJson(propName, json)) {
	                deleteShortcut(items);
	            }
	        }
	    }
	
	/**
	 * A missing startMenu array gives an empty list. Each element must be a JSON object, or
	 * getJSONObject throws. Placeholder values come from the persisted configuration of
	 * selectedProduct.
	 */
	public ArrayList<Map<String, String>> getStartMenuItemsFromJson(String selectedProduct, JSONObject json) throws InstallerPersistException {
		InstallerPersist installerPersist = installerAccess.getInstallerPersist();
		Properties properties = installerPersist.getProductConfiguration(selectedProduct);
		ArrayList<Map<String, String>> startMenuItems = new ArrayList<>();
		JSONArray jsonArray= json.optJSONArray(START_MENU);
		for (int i =0; jsonArray != null && i < jsonArray.length(); i++) {
			JSONObject objectInArray = jsonArray.getJSONObject(i);
			Map<String, String> map = addJsonObjectToMap(objectInArray, properties);
			startMenuItems.add(map);
		}
		return startMenuItems;
	}
	
	/**
	 * Copies every key and turns non-string values into text with String.valueOf, so an iconID of
	 * 3 becomes "3". Each placeholder is replaced in all its occurrences by the property of that
	 * name. Placeholders with no property stay as written, and so do all of them when properties
	 * is null. Example: Tools|%ver% with ver=10 becomes Tools|10.
	 */
	private Map<String, String> addJsonObjectToMap(JSONObject objectInArray, Properties properties) {
		Map<String, String> map = new HashMap<>();
		if (objectInArray != null) {
			for (String key : objectInArray.keySet()) {
				Object objectValue = objectInArray.opt(key);
				if (objectValue != null) {
					String value = String.valueOf(objectValue);
					Matcher matcher = pattern.matcher(value);
					// The matcher keeps scanning the original text, so text inserted by a
					// replacement is never searched for further placeholders.
					while (matcher.find()) {
						String match = matcher.group();
						if (match != null && properties != null) {
							String prop = properties.getProperty(match.replace("%", ""));
							if (prop != null) {
								value = value.replace(match, prop);
							}
						}
					}
					map.put(key, value);
				}
			}
		}
		return map;
	}
	
	private void createShortcut (Map<String, String> map) throws StartMenuHelperException, IOException {
	    try {
            IStartMenuHelper helper = installerAccess.getStartMenuHelperFactory().createStartMenuHelper();
            // Every folder level is created first; the returned path is where the shortcut goes,
            // or null when the entry has no folderPath.
            String folderPath = createFolderPath(map.get(StartMenuPropertiesHelper.FOLDER_PATH), helper);
            String targetPath = map.get(StartMenuPropertiesHelper.TARGET_PATH) != null ? map.get(StartMenuPropertiesHelper.TARGET_PATH) : "";
            // The target is relative to the install directory and uses | as its separator.
            // Example: install dir C:\inst and bin|start.bat give C:\inst\bin\start.bat on
            // Windows. A missing target leaves the install directory with a trailing separator.
            targetPath = installerAccess.getInstallDir() + File.separator + targetPath;
            targetPath = targetPath.replace("|", File.separator);
            // A non-numeric iconID throws NumberFormatException, which this method does not catch.
            int iconId = map.get(StartMenuPropertiesHelper.ICON_ID) != null ? Integer.parseInt(map.get(StartMenuPropertiesHelper.ICON_ID)) : 0;
            // 23 is CSIDL_COMMON_PROGRAMS
            helper.createShortcut(23, folderPath, map.get(StartMenuPropertiesHelper.SHORTCUT_NAME), targetPath, map.get(StartMenuPropertiesHelper.ARGS), map.get(StartMenuPropertiesHelper.ICON_PATH), iconId, map.get(StartMenuPropertiesHelper.WORKING_DIR), map.get(StartMenuPropertiesHelper.DESCRIPTION));
        } catch (StartMenuHelperException e) {
            DebugLog.debug(12, "SMPH> Error Creating StartMenu shortcut! Failed with exception:" + e.toString());
            // Logged and rethrown, so the caller's loop stops at the first failure.
            throw e;
        }
	}
	
	public void deleteShortcut (Map<String, String> map) throws StartMenuHelperException {
	    // Declared outside the try so that the catch can name the path in its log message.
	    String folderPath = "";
	    try {
            IStartMenuHelper helper = installerAccess.getStartMenuHelperFactory().createStartMenuHelper();
            // Unlike creation, no folders are made here. | becomes the platform separator and
            // startMenuFolder is put in front when set: Suite and Tools|Admin give
            // Suite\Tools\Admin on Windows.
            String baseFolderPath = map.get(StartMenuPropertiesHelper.FOLDER_PATH) != null ? map.get(StartMenuPropertiesHelper.FOLDER_PATH).replace("|", File.separator) : null;
            if (baseFolderPath == null) {
                folderPath = null;
            } else if (startMenuFolder != null) {
                folderPath = startMenuFolder + File.separator + baseFolderPath;
            } else {
                folderPath = baseFolderPath;
            }
            DebugLog.debug(15, "SMPH> Startmenu folder: " + folderPath);
            /*
             * The shortcut is deleted only if its folder and the shortcut exist;
             * afterwards the folder is removed if it is empty.
             */
            if (folderExists(helper, 23, folderPath)) {
                DebugLog.debug(15, "SMPH> Startmenu folder exists!");
                if (shortcutExists(helper, 23, folderPath, map.get(StartMenuPropertiesHelper.SHORTCUT_NAME))) {
                    DebugLog.debug(15, "SMPH> Startmenu shortcut exists!");
                    helper.deleteShortcut(23, folderPath, map.get(StartMenuPropertiesHelper.SHORTCUT_NAME));
                    DebugLog.debug(15, "SMPH> Startmenu shortcut was deleted!");
                    if (folderPath != null) {
                        helper.deleteFolderRecursive(23, folderPath, true);
                        DebugLog.debug(15, "SMPH> Startmenu folder was deleted!");
                    }
                } else {
                    DebugLog.debug(15, "SMPH> Startmenu shortcut does not exists!");
                }
            } else {
                DebugLog.debug(15, "SMPH> Startmenu folder does not exist!");
            }
        } catch (StartMenuHelperException e) {
            DebugLog.printStackTrace(12, e, String.format("SMPH> Error deleting StartMenu shortcut! Folder %s could not be deleted!\n", folderPath));
            throw e;
        } 
	}
	
	/**
	 * Splits on | (escaped, because split takes a regex) and creates each level in turn, starting
	 * with startMenuFolder itself. Example: startMenuFolder Suite and path Tools|Admin create
	 * Suite, Suite\Tools and Suite\Tools\Admin, and return the last one. A null helper, or a null
	 * or empty path, returns null. Any exception is logged and swallowed, and the result is then
	 * the deepest path assigned so far, even if creating that level failed.
	 */
	private String createFolderPath(String path, IStartMenuHelper helper) throws StartMenuHelperException {
	    String basePath = null;
	    if (helper != null && path != null && !path.isEmpty()) {
            String[] dirs = path.split("\\|");
            try {
                for (String dir : dirs) {
                    if (basePath == null) {
                        helper.createFolder(23, startMenuFolder);                 
                        dir = startMenuFolder + File.separator + dir;
                    } else {
                        dir = basePath + File.separator + dir;
                    }
                    basePath = dir;
                    helper.createFolder(23, basePath);
                }
            } catch (Exception e) {
                DebugLog.debug(12, "SMPH> Error creating folderPath! Failed with exception: %s" + e.toString());
            }
        }
        return basePath;
	}
	
	/**
	 * Decodes the whole stream as UTF-8 one character at a time; closing the readers also closes
	 * the stream. Read errors are logged and rethrown.
	 */
	private String InputStreamToString (InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            try (InputStreamReader in = new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name()))) {
                try (Reader reader = new BufferedReader(in)) {
                    int c = 0;
                    while ((c = reader.read()) != -1) {
                        sb.append((char) c);
                    }
                }
            }
        } catch (IOException e) {
            DebugLog.debug(12, "SMPH> Error reading json file! Failed with exception: %s" + e.toString());
            throw e;
        }
        return sb.toString();
    }
	
	/**
	 * A null helper reports the folder as missing instead of failing; deleteShortcut then skips
	 * deletion.
	 */
	public boolean folderExists(IStartMenuHelper helper, int csidl, String folderPath) throws StartMenuHelperException {
	    if (helper != null) {
	        return helper.folderExists(csidl, folderPath);
	    }
	    return false;
	}
	
	public boolean shortcutExists(IStartMenuHelper helper, int csidl, String folderPath, String shortcutName) throws StartMenuHelperException {
	    if (helper != null) {
	        return helper.shortcutExists(csidl, folderPath, shortcutName);
	    }
	    return false;
	}
	
	public IInstallerAccess getInstallerAccess() {
		return installerAccess;
	}
	
	public void setInstallerAccess(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}
	
	public String getStartMenuFolder() {
        return startMenuFolder;
    }

    /**
     * The parent folder for both creation and removal; createFolderPath always uses it as the
     * first level.
     */
    @Override
    public void setStartMenuFolder(String startMenuFolder) {
        this.startMenuFolder = startMenuFolder;
    }
}
