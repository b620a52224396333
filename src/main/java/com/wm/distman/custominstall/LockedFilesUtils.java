package com.wm.distman.custominstall;

import com.wm.distman.install.DMLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.TempFilesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class LockedFilesUtils extends GenericServerSide
{
	private HashSet upgradeProductSet;

	private Set<String> installedProductSet;

	private Hashtable productPidHash;

	private Hashtable productDisplayHash;

	private File installDirFile;

	private HashSet remoteREDoneSet;

	private Hashtable filesREHash;

	private String[] scanProducts;


	// ---------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------

	public LockedFilesUtils(IInstallerAccess installerAccess)
	{
		super(installerAccess);
		installDirFile = new File(installerAccess.getInstallDir());
	}

	private void init() {
		filesREHash = new Hashtable();
		remoteREDoneSet = new HashSet();
		productDisplayHash = new Hashtable();
		installedProductSet = new HashSet();
		upgradeProductSet = new HashSet();
		productPidHash = new Hashtable();
	}

	/**
	 *	Cache array of products to pass to getFileProductOwner().
	 */
	public void initFileOwners(String[] scanProducts) {
		ServerLog.println("LFU> initFileOwners to this # of products: ", Integer.toString(scanProducts.length));
		this.scanProducts = scanProducts;
		ipp.getFileProductOwner(scanProducts, null);
	}

  /**
   * Scan local products in the node installation directory (if an upgrade) for locked files.
   */
	public void scanForLockedFiles() {
		if (localProducts == null) { return; }
		init();
		if (installerAccess.isInstaller()) {
			buildUpgradeProductSet();
		} else {
			buildInstalledProductSet();
		}
		readProductProperties(false);
		readProductProperties(true);
		scanProcesses();
		storeResults();
	}

	/**
	 *	Scan for DLLs that are loaded by internal installed EXEs that are still running.
	 *	Make sure the install won't overwrite a DLL that's still being used.
	 */
	private void scanLockedDLLs() {
		DMLog.debug(this, new String[] { "scanLockedDLLs" });

		if (!installerAccess.isFeatureEnabled("execCommandWorkingDir")) {
			DMLog.debug(this, new String[] { "Not scanning for locked DLLs, execCommandWorkingDir feature not enabled in the client" });
			return;
		}

		if (scanProducts == null) {
			DMLog.debug(this, new String[] { "Not scanning for locked DLLs, no products to scan" });
			return;
		}

		// For all products, see if there are any locked DLLs listed.
		for (int i=0; i<scanProducts.length; i++) {
			String product = scanProducts[i];
			int propCount = 1;

			while (propCount > 0) {
				String propName = DistManUtils.concat(new String[] { "lockedFilesExeRegexp",
																																		 Integer.toString(propCount) });
				String propDisplayKey = DistManUtils.concat(new String[] { "lockedFilesExeDisplay",
																																	 Integer.toString(propCount) });

				String propVal = ipp.getProp(product, propName);
				String propDisplayVal = ipp.getProp(product, propDisplayKey);
				propCount++;
				if (propVal == null) { break; }

				if (!propVal.endsWith(".dll")) {
					DMLog.debug(this, new String[] { "ScanLockedDLLs, ignore ", propName, " on ", product, " doesn't end in DLL" });
					continue;
				}
				String pathString = propVal.replaceAll("/", "\\\\");
		  		File dllFile =
					DistManUtils.buildFile(new String[] { installerAccess.getInstallDir(), pathString });

				if (!dllFile.exists()) {
					DMLog.debug(this, new String[] { "ScanLockedDLLs, ignore ", propName, " on ", product,
											" file ", dllFile.getAbsolutePath(), " doesn't exist" });
					continue;
				}

				// Proceed only when the dll in question is locked.
				if (!DistManUtils.isFileLocked(dllFile)) {
					DMLog.debug(this, new String[] { "ScanLockedDLLs, file ", dllFile.getAbsolutePath(),
											" isn't locked by any process" });
					continue;
				}

				// Locked.  Build and exec command to find the locking processes.
				boolean foundPID = false;

				foundPID = execTaskList(dllFile, "TASKLIST.EXE", product, propDisplayVal);
				if (foundPID) { continue; }

				// No locking process found; record the DLL name in place of a PID.
				addPIDProduct(dllFile.getName(), product, propDisplayVal);
			}
		}
	}

  /**
   * Scan all running processes and select the ones that match EXE/CMD regular expressions of installed products
	 * or use EXEs that exist in the installation directory.
   */
	public void scanProcesses() {
		if (!installerAccess.isInstaller()) {
			scanLockedDLLs();
			return;
		}

		// Build command to run.
		String[] command =
			new String[] { "CMD.EXE",
										 "/C",
										 "WMIC",
										 "PROCESS",
										 "GET",
										 "CommandLine,ExecutablePath,ProcessID" };

		// Pass command to exec, get an output file (null if the command could not be run).
		File outputFile = execToFile(command, null);
		BufferedReader br = null;
		if (outputFile == null) { return; }

		// Read output, get regular expression to match, do matches.
		try {
			br = new BufferedReader(new FileReader(outputFile));

			String line = null;

			int lineCount = 0;
			while ((line = br.readLine()) != null) {

				// Skip the column heading line.
				if (lineCount == 0) { lineCount++; continue; }
				lineCount++;
				line = line.trim();
				if ("".equals(line)) { continue; }

				Pattern pidRE = Pattern.compile("^(.+)\\s+([a-zA-Z]:[\\\\\\/].*\\.[eE][xX][eE])\\s+([0-9]+)");
				Matcher pidMatch = pidRE.matcher(line);
				if (!pidMatch.matches()) {
					continue;
				}
				String cmd = pidMatch.group(1).trim();
				String exe = pidMatch.group(2);
				String pid = pidMatch.group(3);
				String exeStrip = supertrim(exe);
				File exeFile = new File(exeStrip);

				// EXEs in the install dir that match a product's EXE regular expression are recorded directly.

				if (isInstallDirPath(exeFile)) {
					ServerLog.println("LFU> the EXE " + exe + " is one of ours");
					if (isMatchingExe(pid, exeStrip.toLowerCase())) {
						continue;
					}
				}

				// If not an EXE in the install dir, or does not match an installed product EXE, try to match the CMD.

				// Split the command line into a list of command fragments,
				// precise enough to distinguish fragments that are files
				// from non-files.

				String cmdString = cmd;
				Vector cmdVec = processCmdString(cmd);

				// For each vector, if there are embedded separators,
				// incrementally build up the cmdList.

				List cmdList = new ArrayList();
				Enumeration e = cmdVec.elements();
				while (e.hasMoreElements()) {
					String cmdFragment = (String)e.nextElement();
					String[] cmdFragments = splitCmdFragment(cmdFragment);
					for (int j=0; cmdFragments != null && j<cmdFragments.length; j++) {
						cmdList.add(cmdFragments[j]);
					}
				}

				String[] cmdArray = (String[])cmdList.toArray(new String[cmdList.size()]);
				if (isMatchingCmd(pid, cmdArray)) { continue; }

				// For each command fragment, see if it is in the install dir.
				// If it's a file, make sure it exists (some of the fragments are completely bogus).
				// Then set the product owner info so we can display it to the user for disposition.

				boolean cmdMatch = false;

				e = cmdVec.elements();
				while (e.hasMoreElements()) {
					String cmdFragment = (String)e.nextElement();
					cmdFragment = supertrim(cmdFragment);
					String[] cmdFragments = splitCmdFragment(cmdFragment);

					if (addPIDProducts(pid, cmdFragments)) {
						cmdMatch = true;
						break;
					}
				}

				// Fall back to the EXE path itself.
				if (!cmdMatch) {
					addPIDProducts(pid, new String[]{exeStrip});
				}
			}
		}
		catch (IOException io) {
			ServerLog.println("LFU> IOexception reading WMIC command output: ", io.toString());
		}
		finally {
			DistManUtils.safeClose(br);

			// Don't leave the output file in the temp directory.
			if (outputFile != null && outputFile.exists()) {
				outputFile.delete();
				outputFile = null;
			}
		}
	}


	private void addPIDProduct(String pid, String product, String displayKey) {
		Vector productVec = (Vector)productPidHash.get(pid);
		if (displayKey != null) {
			productVec = (Vector)productDisplayHash.get(pid);
		}
		if (productVec == null) {
			productVec = new Vector();
		}

		if (!productVec.contains(product)) {
			if (displayKey == null) {
				// pid -> product
				productVec.add(product);
				productPidHash.put(pid, productVec);
			}
			else {
				// pid -> product,displayname
				StringBuffer sb;
				sb = new StringBuffer();
				sb.append(product).append(",").append(displayKey);
				productVec.add(sb.toString());
				productDisplayHash.put(pid, productVec);
			}
		}
	}


	/**
	 *	Record the upgraded products owning any existing install dir path among the command fragments.
	 */
	private boolean addPIDProducts(String pid, String[] cmdFragments) {
		Pattern pathRE =
			Pattern.compile("^(.*)([a-zA-Z]:[\\\\\\/].*)");

		for (int i=0; i<cmdFragments.length; i++) {
			ServerLog.println("LFU> addPIDProducts: ", "PID: ", pid, " fragment: ", cmdFragments[i]);
			Matcher m = pathRE.matcher(cmdFragments[i]);
			if (m.matches()) {
				String cmdFragment = m.group(2);
				ServerLog.println("LFU> addPIDProducts: " + cmdFragment + " is a path");
				File pathFile = new File(cmdFragment);

				if (isInstallDirPath(new File(cmdFragment))) {

					ServerLog.println("LFU> addPIDProducts: " + cmdFragment + " is in the install dir");
					if (pathFile.exists()) {

						ServerLog.println("LFU> addPIDProducts: " + cmdFragment + " exists");
						String[] products = null;

						if (scanProducts == null) {
							ServerLog.println("LFU> scanProducts is NULL");
							products = ipp.getFileProductOwner(pathFile);
						}
						else {
							ServerLog.println("LFU> scanProducts # of products: ", Integer.toString(scanProducts.length));
							products = ipp.getFileProductOwner(scanProducts, pathFile);
						}

						if (products == null) {
							ServerLog.println("LFU> getFileProductOwner on ",
																cmdFragment,
																" didn't match to an installed product");
						}
						else {
							boolean productFound = false;
							for (int j=0; j<products.length; j++) {
								ServerLog.println("LFU> file owned by " + products[j]);

								if (upgradeProductSet.contains(ipp.getNodeName(products[j]))) {

									ServerLog.println("LFU> product file owned by upgraded non-core product " + products[j]);

									// Determine whether or not to add the item to the productDisplayHash.
									// Core versus non-core issue.
									String processDisplayString = null;
									if (isCoreProduct(products[j])) {
										ServerLog.println("LFU> we found something that matches ",
																			" a core product ",
																			products[j]);

										// Format:  STRING:displayString

										StringBuffer sb = new StringBuffer();
										sb.append("STRING:");
										processDisplayString = DistManUtils.msg(
											installerAccess.getResourceBundle(), "LockedFilesUtils.coreProcessMessage",
											pathFile.getName());
										sb.append(processDisplayString);
										processDisplayString = sb.toString();
									}

									addPIDProduct(pid, products[j], processDisplayString);
									productFound = true;
								}
							}
							if (productFound) { return true; }
						}
					}
				}
			}
		}
		return false;
	}


	/**
	 *	If path is the installation directory or lies below it, return true.
	 *	Else some other directory.
	 */
	private boolean isInstallDirPath(File path) {
		if (path == null) { return false; }

		do {
			if (path.equals(installDirFile)) {
				return true;
			}
			else {
				path = path.getParentFile();
			}
		} while (path != null);

		return false;
	}


	/**
	 *	Return true if what was found that matched a migrated package is
	 *	a core product.
	 */
	private boolean isCoreProduct(String product) {
		String propName = ipp.getNodeName(product);
		if (propName.startsWith("sjp") || "license".equals(propName)) {
			return true;
		}
		if (ipp.productIsUninstallType(product)) {
			return true;
		}
		return false;
	}


	/**
	 *	Build up the hashtable mapping each RE and its display name to the products.
	 */
	private void readProductProperties(boolean local) {
		DMLog.debug(this, new String[] { "readProductProperties, local? ", Boolean.toString(local) });

		if (! installerAccess.isInstaller()) {
			String[] products = ipp.getLocalProducts();
			if (products == null) { return; }
			for (int i=0; i < products.length; i++) {
				String product = products[i];
				String prodName = ipp.getNodeName(product);

				// Outside the installer, use the installed products.
				if (installedProductSet.contains(prodName)) {

					// Read the EXE and CMD expressions only when the first
					// property of each kind is present.

					if (ipp.getProp(product, "lockedFilesExeRegexp1") != null){
						readREProperties(product, "exe");
					}
					if (ipp.getProp(product, "lockedFilesCmdRegexp1") != null){
						readREProperties(product, "cmd");
					}
				}
			}
		}
		else {
			String[] products = ipp.getRemoteProducts();
			if (local) {
				products = ipp.getLocalProducts();
			}
			if (products == null) { return; }

			for (int i=0; i < products.length; i++) {
				String product = products[i];
				String prodName = ipp.getNodeName(product);

				if (upgradeProductSet.contains(prodName)
					&& (ipp.getProp(product, "lockedFilesExeRegexp1") != null
							|| ipp.getProp(product, "lockedFilesCmdRegexp1") != null)) {

					ServerLog.println("LFU> readProductProperties for ", product);

					if (local) {
						// Remove all properties found in set above for this product.
						Vector removeKeysVec = new Vector();

						Enumeration e = filesREHash.keys();
						while (e.hasMoreElements()) {
							String key = (String)e.nextElement();
							// ipp version needs a canonical product.
							String rCanon = ipp.subPath(key, 0, 4);
							String rProdName = ipp.getNodeName(rCanon);
							if (rProdName.equals(prodName)) {
								ServerLog.println("LFU> local properties override remote properties for " + product
																	+ " remove key " + key);
								removeKeysVec.add(key);
							}
						}
						Enumeration e2 = removeKeysVec.elements();
						while (e2.hasMoreElements()) {
							String key = (String)e2.nextElement();
							filesREHash.remove(key);
						}
					}
					else {
						if (remoteREDoneSet.contains(prodName)) { continue; }
						// Only get the properties for the highest version of the product.
						String greatestVersion = null;
						for (int j=0; j < products.length; j++) {
							if (ipp.getNodeName(products[j]).equals(prodName)) {
								String compareVersion =
									ipp.productVersionString(products[j], installerAccess.getEncryptionLevel());
								if (greatestVersion == null
									|| DistManUtils.compareVersions(compareVersion, greatestVersion) == 1) {
									greatestVersion = compareVersion;
									product = products[j];
								}
							}
						}
						remoteREDoneSet.add(prodName);
					}

					// Read the EXE and CMD expressions only when the first
					// property of each kind is present.

					if (ipp.getProp(product, "lockedFilesExeRegexp1") != null){
						readREProperties(product, "exe");
					}
					if (ipp.getProp(product, "lockedFilesCmdRegexp1") != null){
						readREProperties(product, "cmd");
					}
				}
			}
		}
	}

	/**
	 *	Read RegExp/display name properties stored in remote and local installer drop.
	 *
	 *	The hashtable key is product/type/display name, the value is a Vector of the compiled REs.
	 */
	private void readREProperties(String product, String propType) {
		int propCounter = 1;
		while (true) {
			StringBuffer sb1 = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			sb1.append("lockedFiles");
			sb2.append("lockedFiles");
			if ("exe".equals(propType)) {
				sb1.append("Exe");
				sb2.append("Exe");
			}
			else {
				sb1.append("Cmd");
				sb2.append("Cmd");
			}
			sb1.append("Regexp").append(Integer.toString(propCounter));
			sb2.append("Display").append(Integer.toString(propCounter));
			String key1 = sb1.toString();
			String key2 = sb2.toString();

			String reString = ipp.getProp(product, key1);
			if (reString != null) { reString = reString.toLowerCase(); }
			String displayString = ipp.getProp(product, key2);

			if (reString == null || displayString == null) { break; }

			ServerLog.println("LFU> "  ,product , " has reString " , reString
																						, " and displayString " , displayString
																						, " properties");

			ServerLog.println("LFU> "  ,product , " has "  ,key1 , " and " ,key2 , " properties");

			// Store this RE in the Hash table
			Pattern p = null;
			try {
				p = Pattern.compile(reString);
			}
			catch (PatternSyntaxException pse) {
				ServerLog.println("LFU> ignore properties illegal regular expression: " + pse.toString());
				propCounter++;
				continue;
			}
			StringBuffer keyBuf = new StringBuffer();
			keyBuf.append(product).append("/");
			keyBuf.append(propType).append("/");
			keyBuf.append(displayString);
			String key = keyBuf.toString();
			Vector reVec = (Vector)filesREHash.get(key);

			if (reVec == null) {
				reVec = new Vector();
			}
			ServerLog.println("LFU> add RE " , reString , " to RE hash for key "  ,key);
			reVec.add(p);
			filesREHash.put(key, reVec);
			propCounter++;
		}
	}


	/**
	 *	See if any lockedFiles EXE properties match the input EXE and add it to the PID hashtable.
	 */
	private boolean isMatchingExe(String pid, String exe) {
		return isMatchingExeCmd(pid, "exe", new String[] { exe });
	}


	/**
	 *	See if any lockedFiles CMD properties match the tokenized part of the command
	 * that looks like a file and if so, add it to the PID hashtable.
	 */
	private boolean isMatchingCmd(String pid, String strings[]) {
		return isMatchingExeCmd(pid, "cmd", strings);
	}

	/**
	 *	See if any lockedFiles properties for the given propType match the input strings
	 * and store properly in the PID hashtable.
	 */
	private boolean isMatchingExeCmd(String pid, String propType, String[] strings) {
		Enumeration e = filesREHash.keys();

		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();

			String keyType = ipp.subPath(key, 5, 5);
			if (!propType.equals(keyType)) { continue; }

			Vector reVec = (Vector)filesREHash.get(key);
			int numRE = reVec.size();
			int numMatches = 0;

			// Note this is the CANONICAL product name ("bpl/7/1/0").
			// For commands, we need to find all RE matches before adding
			// the product.

			String product = ipp.subPath(key, 0, 4);
			String displayKey = ipp.subPath(key, 6, 6);

			if (!upgradeProductSet.contains(ipp.getNodeName(product))) { continue; }

			for (int i=0; i<strings.length; i++) {
				File f = new File(strings[i]);

				// Only consider strings that are paths in the install dir.
				if (!isInstallDirPath(new File(strings[i]))) { continue; }

				String slashString = strings[i].replaceAll("\\\\", "/");
				ServerLog.println("LFU> compare " , slashString
																			, " to RE stored in "  ,key
																			, " total number of RE is " , Integer.toString(numRE)
																			, " and the type is " , propType);
				Enumeration e2 = reVec.elements();
				while (e2.hasMoreElements()) {
					Pattern p = (Pattern)e2.nextElement();
					ServerLog.println("LFU> check against RE " + p.toString());
					Matcher m = p.matcher(slashString);
					if (m.matches()) {
						ServerLog.println("LFU> a match");
						numMatches++;
						if ("exe".equals(propType)) {
							ServerLog.println("LFU> product EXE "  ,product , " matches RE stored in "  ,key
																													, " with displayKey "  ,displayKey);
							addPIDProduct(pid, product, displayKey);
							return true;
						}
					}
				}

				if (numMatches == numRE
						&& "cmd".equals(propType) ) {
					ServerLog.println("LFU> product CMD "  ,product , " matches RE stored in "  ,key
																											, " with displayKey "  ,displayKey);
					addPIDProduct(pid, product, displayKey);
					return true;
				}
			}
		}
		return false;
	}


	public String[] getScanProducts() {

		Set<String> scanSet = null;
		if (installerAccess.isInstaller()) {
			scanSet = buildUpgradeProductSet();
		}
		else {
			scanSet = buildInstalledProductSet();
		}

		if (scanSet == null) { return null; }
		ArrayList aL = new ArrayList(scanSet);
		scanProducts = (String[])
			aL.toArray(new String[scanSet.size()]);
		return scanProducts;
	}


	Set<String> buildInstalledProductSet() {

		Set<String> returnSet = new HashSet<String>();
		if (installedProductSet == null) {
			init();
		}
		if (localProducts == null) { return null; }
		for (int i=0; i<localProducts.length; i++) {
			String product = localProducts[i];

			if (// don't add any disabled products
					ipp.productIsEnabled(product)

					&&
					(ipp.getProp(product, "lockedFilesExeRegexp1") != null
						|| ipp.getProp(product, "lockedFilesCmdRegexp1") != null)) {

					DMLog.debug(this, new String[] { "add ",
														product,
														" to list of uninstalled products with lockedFiles properties" });

					installedProductSet.add(ipp.getNodeName(product));
				returnSet.add(product);
			}
		}
		return returnSet;
	}


  /**
   * Build up the list of upgraded products by seeing if a remote product is present also on the local host.
	 * @return Set of products being upgraded
   */
	public Set<String> buildUpgradeProductSet() {
		Set<String> returnSet = new HashSet<String>();
		if (upgradeProductSet == null) { init(); }
		if (localProducts == null || remoteProducts == null) { return null; }
		for (int i=0; i < remoteProducts.length; i++) {

			// don't consider any disabled products
			if (ipp.productIsEnabled(remoteProducts[i])) {

				String obsoletesProduct = ipp.getProp(remoteProducts[i], "obsoletesProductRegexp");
				if (obsoletesProduct != null) {
					String[] obsMatches = ipp.getTargetDependProducts(localProducts,
																														remoteProducts[i],
																														"obsoletesProductRegexp",
																														"obsoletesProductVersionRegexp");
					for (int j=0; obsMatches != null && j<obsMatches.length; j++) {
						ServerLog.println("LFU> product ", obsMatches[j], " is being upgraded");
						upgradeProductSet.add(ipp.getNodeName(obsMatches[j]));
						returnSet.add(obsMatches[j]);
					}
				}

				String localProduct = (String)localHash.get(ipp.getNodeName(remoteProducts[i]));
				if (localProduct != null && !localProduct.equals(remoteProducts[i])) {
					ServerLog.println("LFU> product ", localProduct, " is being upgraded");
					upgradeProductSet.add(ipp.getNodeName(remoteProducts[i]));
					returnSet.add(localProduct);
				}
			}
		}

		return returnSet;
	}


	private void storeResults() {
		ServerLog.println("LFU> storeResults");
		StringBuffer resultBuf = new StringBuffer();
		storeResults(resultBuf, productDisplayHash, true);
		storeResults(resultBuf, productPidHash, false);

		ServerLog.println("LFU> set LockedFiles to ", resultBuf.toString());
		try {
			installerAccess.setInstallVar("com.wm.distman.custominstall.LockedFiles", resultBuf.toString());
		} catch (IllegalAccessException iae) {
			ServerLog.println("Could not store LockedFiles!: ", iae.toString());
		}
	}

	private void storeResults(StringBuffer resultBuf, Hashtable productHash, boolean displayKeys) {
		Enumeration e = productHash.keys();
		while (e.hasMoreElements()) {
			String pid = (String)e.nextElement();
			Vector prodVec = (Vector)productHash.get(pid);
			Enumeration e2 = prodVec.elements();
			while (e2.hasMoreElements()) {
				String product = (String)e2.nextElement();
				String displayKey = "\"\"";
				if (displayKeys) {
					String[] split = product.split(",");
					product = split[0];
					displayKey = split[1];
				}
				if (resultBuf.length() > 0) {
					resultBuf.append(",");
				}
				resultBuf.append(pid).append(",");
				resultBuf.append(product).append(",");
				resultBuf.append(displayKey);
			}
		}
	}


	/**
	 *	The opposite of the above.  Given the list of pid,product,displayString
	 * entries, put them all back together, correctly ordered first by display string,
	 * then by process ID.
	 */
	public String[][] convertResults(String lockedFilesString) {
		if (lockedFilesString == null || "".equals(lockedFilesString)) {
			ServerLog.println("LFU> convertLockedFilesString: null or empty data");
			return null;
		}
		ServerLog.println("LFU> covertLockedFilesString: convert: "  ,lockedFilesString);
		String[] pidData = lockedFilesString.split(",");
		if (pidData.length < 3) {
			ServerLog.println("LFU> covertLockedFilesString: corrupted data");
			return null;
		}
		Hashtable pidHash = new Hashtable();

		for (int i=0; i+2<pidData.length; i+=3) {
			String pidEntry = pidData[i];
			String product = pidData[i+1];
			String displayString = pidData[i+2];

			// Change display string to something meaningful.
			// If STRING, drop the 'STRING:' and use the string.
			// If "", no display was given so use the pretty name of the product.
			// Otherwise look the display key up in the product's resource bundle.

			if (displayString.startsWith("STRING:")) {
				displayString = displayString.substring(7);
			}
			else if ("\"\"".equals(displayString)) {
				displayString = ipp.getPrettyName(product);
			}
			else {
				displayString = ipp.getProductResBundString(product, displayString);
			}

			ArrayList aL = (ArrayList)pidHash.get(displayString);
			if (aL == null) { aL = new ArrayList(); }
			if (!aL.contains(pidEntry)) {
				aL.add(pidEntry);
			}
			pidHash.put(displayString, aL);
		}

		// Sort the display names.
		List keyList = new ArrayList(pidHash.keySet());
		Collections.sort(keyList);
		String[] entries = (String[])keyList.toArray(new String[0]);

		// Take each display name and re-construct the pid string.
		String pidStrings[][] = new String[keyList.size()][2];

		for (int i=0; i<keyList.size(); i++) {
			String[] entryString = new String[2];
			entryString[1] = entries[i];
			List pidList = (ArrayList)pidHash.get(entries[i]);

			// Sort numerically on PIDs.
			Collections.sort(pidList, ServerSideUtils.getIntegerStringComparator());

			StringBuffer pidBuf = new StringBuffer();
			String[] pids = (String[])pidList.toArray(new String[0]);
			for (int j=0; j<pids.length; j++) {
				if (j > 0) { pidBuf.append(", "); }
				pidBuf.append(pids[j]);
			}
			entryString[0] = pidBuf.toString();
			ServerLog.println("LFU> convert: add at pos " , Integer.toString(i)
																				, " PIDs: " , entryString[0] , " string: " , entryString[1]);
			pidStrings[i] = entryString;
		}
		return pidStrings;
	}


	/**
	 *	Return String array containing result of removing quotes from the input command
	 * fragment, lower-casing it and splitting it at semicolons.  The array contains
	 * one or more fragments.
	 */
	private String[] splitCmdFragment(String cmdFragment) {
		cmdFragment = cmdFragment.replaceAll("\\\"", "").toLowerCase();

		String[] cmdFragments = new String[] { cmdFragment };

		if (cmdFragment.indexOf(";") != -1) {
			// Means we might actually have 2 command fragments to work with.
			cmdFragments = cmdFragment.split(";");
		}
		return cmdFragments;
	}


  /**
	 *	Trim leading and trailing whitespace and quotes.
   */
	private String supertrim(String inputString) {

		if (inputString == null) { return null; }

		int beginIndex = 0;
		int endIndex = inputString.length();

		for (; beginIndex < endIndex; beginIndex++) {
			char c = inputString.charAt(beginIndex);
			if (!Character.isWhitespace(c)
					&&
					c != '"') {
				break;
			}
		}
		for (; endIndex > 1 && beginIndex < endIndex; endIndex--) {
			char c = inputString.charAt(endIndex-1);
			if (!Character.isWhitespace(c)
					&&
					c != '"') {
				break;
			}
		}
		return inputString.substring(beginIndex, endIndex);
	}


 /**
	*	WMIC.EXE Command Line parsing methods.
 	*	Process a String that has the possibility of quotes surrounding it,
  * returning a Vector with all tokens pulled into its own element.
	*/
	private Vector processCmdString(String cmdString) {
		Vector cmdVec = new Vector();

		// If we hit  blank in the command string, then assume  we've already broken it  down as far as
		// we can, and split  at the blanks.
		//
		// If the string has a quote in it, then everything before the quote should be one vector
		// element (fragment), everything up to the quote after that a second element,
		// and anything after that again processed using this same logic.

		Pattern nonQuoteRE1 = Pattern.compile("^([^\\s\\\"]+)(\\s.*)");
		Pattern nonQuoteRE2 = Pattern.compile("^([^\\s\\\"]+)$");
		Pattern quoteRE = Pattern.compile("^([^\\\"]*\\\"[^\\\"]+\\\")(.*)");

		while(!cmdString.equals("")) {

			Matcher nonQuoteMatch1 = nonQuoteRE1.matcher(cmdString);
			Matcher nonQuoteMatch2 = nonQuoteRE2.matcher(cmdString);
			Matcher quoteMatch = quoteRE.matcher(cmdString);
			String cmdFragment = null;

			if (nonQuoteMatch1.matches()) {
				cmdFragment = nonQuoteMatch1.group(1).trim();
				cmdString = nonQuoteMatch1.group(2).trim();
				ServerLog.println("LFU> NQ1 cmd fragment: " , cmdFragment);
			}
			else if (nonQuoteMatch2.matches()) {
				cmdFragment = nonQuoteMatch2.group(1).trim();
				cmdString = "";
				ServerLog.println("LFU> NQ2 cmd fragment: " , cmdFragment);
			}
			else if (!quoteMatch.matches()) {
				// Has to be some kind of evil quotes case, like:
				// -Dfoo=\"-DpropName=propValue -Dwith=\"path with blanks\"\"

				// So we'll do it the relatively slow but safe way and examine each character
				// in the string, pulling out  fragments on quote boundaries, honoring \"
				// and blanks.  If we hit the end as a result of running out of  quotes, then
				// we'll take it all.

				ServerLog.println("LFU> QT2 cmd: " , cmdString);

				int index = 0;
				int quoteCount = 0;
				boolean quoteOpen = true;
				boolean matchedString = false;

				for (index=0; index < cmdString.length(); index++) {

					// At the last character, take the rest of the string as the fragment.
					if (index + 1 == cmdString.length()) {
						cmdFragment = cmdString;
						ServerLog.println("LFU> QT2.1 cmd fragment: " , cmdFragment);

						cmdString = "";
						matchedString = true;
						break;
					}

					char thisChar = cmdString.charAt(index);
					char nextChar = cmdString.charAt(index + 1);

					if (thisChar == '\\'
							&& nextChar == '"')  {
						index++;
					}
					else if (quoteOpen) {
						if (Character.isWhitespace(thisChar)) {
							continue;
						}
						else if (thisChar == '"') {
							quoteCount++;
						}
						else if (quoteCount > 0) {
							// When quoteCount is > 0 and we get here,
							// we are basically in the second half of a string.
							quoteOpen = false;
						}
						continue;
					}
					else {
						if (Character.isWhitespace(thisChar)
								&& quoteCount == 0) {

							cmdFragment = cmdString.substring(0,index);
							cmdString = cmdString.substring(index);
							ServerLog.println("LFU> QT2.2 cmd fragment: " , cmdFragment);
							matchedString = true;
							break;
						}
						else if (thisChar == '"') { quoteCount--; }
						continue;
					}
				}

				if (!matchedString) {
					// E.g., last string in cmdString was backslash + quote,
					// like -Dfoo=\"-DpropName=propValue\"
					cmdFragment = cmdString;
					ServerLog.println("LFU> QT2.3 cmd fragment: " , cmdFragment);
					cmdString = "";
				}
			}
			else {
				cmdFragment = quoteMatch.group(1).trim();
				cmdString = quoteMatch.group(2).trim();
				ServerLog.println("LFU> QT1 cmd fragment: " , cmdFragment);
			}

			cmdVec.add(cmdFragment);
		}
		return cmdVec;
 	}


	// Java process API functions.

	private File execToFile(String[] command, File workingDir) {
		// Write the command output to a temporary file; the caller parses and deletes it.
		// Returns null if the command could not be run.

		File outputFile = null;
		try {
			TempFilesUtils tfu = installerAccess.getTempFilesUtils();
			outputFile = tfu.createTempFile("cmdOutput", ".txt");
			if (workingDir != null) {
				DistManUtils.execCommand(command, null, true, workingDir, true, outputFile, 250000000l, 500000000l);
			}
			else {
				DistManUtils.execCommand(command, null, true, true, outputFile, 250000000l, 500000000l);
			}
		} catch(IOException io) {
			DMLog.debug(this, new String[] { "IOException running ", command[2], " command ", io.toString() });
			return null;
		} catch(InterruptedException ioe) {
			DMLog.debug(this, new String[] { "InterruptedException running ", command[2], " command ", ioe.toString() });
			return null;
		}
		DMLog.debug(this, new String[] { "outputFile is size: ", Long.toString(outputFile.length()) });
		return outputFile;
	}


	/**
	 Executes the tasklist command for the given DLL,
	 parses and stores the locking processes.
	 *
	 @return true if the Tasklist executable found a running process
	 */
	private boolean execTaskList(File dllFile, String taskListEXE, String product, String propDisplayVal) {
		boolean foundMatch = false;

		// Setup execCommand parameters.
		String[] command = new String[] {"CMD.EXE",
																		 "/C",
																		 taskListEXE,
																		 // List the processes that have the given module loaded.
																		 "/M",
																		 dllFile.getName()};

		BufferedReader br = null;

		// Run from the DLL's directory.
		File lockReportFile = execToFile(command, dllFile.getParentFile());
		if (lockReportFile == null) { return false; }

		try {
			br = new BufferedReader(new FileReader(lockReportFile));

			String line = null;

			int lineCount = 0;
			while ((line = br.readLine()) != null) {

				// Account for 3 lines of column headings which are irregular in width, precluding regexp parsing.
				if (lineCount < 3) { lineCount++; continue; }
				lineCount++;
				line = line.trim();
				if ("".equals(line)) { continue; }

				// Each successive line in the tasklist.exe output is
				//
				// (EXE) (PID)  (Modules)
				//
				// of which we only care about the EXE/PID combination; drop the rest.

				Pattern pidRE = Pattern.compile("^(.+\\.[eE][xX][eE])\\s+([0-9]+).*");
				Matcher pidMatch = pidRE.matcher(line);
				if (!pidMatch.matches()) {
					DMLog.debug(this, new String[] { "line ", line, " does not match the DLL tasklist output, skipping" });
					continue;
				}

				String exe = pidMatch.group(1);
				String pid = pidMatch.group(2);
				DMLog.alert(this, new String[] { "EXE ", exe, " (PID ", pid, ") is locking DLL ", dllFile.getAbsolutePath() });

				// Add a new pid, product, displayName(optional) entry to the HashTable.
				addPIDProduct(pid, product, propDisplayVal);
				foundMatch = true;
			}
		}
		catch (IOException ioe) {
			DMLog.debug(this, new String[] { "Could not read ", lockReportFile.getAbsolutePath(), " properly: ", ioe.getMessage() });
		}
		DistManUtils.safeClose(br);

		// Don't leave the report file in the temp directory.
		if (lockReportFile != null && lockReportFile.exists()) {
			lockReportFile.delete();
			lockReportFile = null;
		}

		return foundMatch;
	}

}
