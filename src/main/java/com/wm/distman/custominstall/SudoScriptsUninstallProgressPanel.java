/*
 * Runs a sudo helper shell script once per installer pass: the pre-install script during install
 * and the pre-uninstall script during uninstall. Each execute method first rewrites the script's
 * environment block to list the chosen products, then runs it with /bin/sh either directly when
 * running as root or through sudo with the stored password. Work-unit counters set by
 * isInstallPanelEnabled and uninstallInit are reported to the progress group and decremented by
 * the matching execute method. A non-zero exit status becomes an InstallerError. Launch exceptions
 * are only logged, and both execute methods return true on every path.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.SudoActionsManager;
import com.wm.distman.install.SudoProduct;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The annotation values place the panel in the progress group at the pre-file-copy stage with a
 * rank bias of -1, limited to the core installer type and using the custom install message bundle.
 */
@CustomPanel(name="SudoScriptsUninstallProgressPanel", type=PanelTypes.PROGRESSGROUP_PANEL, stage=Stages.PREFILECOPY_STAGE, rankBias="-1", flags="CoreInstallerType", resourceBundle="com.wm.distman.custominstall.CustomInstallMessages" )
public class SudoScriptsUninstallProgressPanel extends SudoScriptsProgressPanel {
	
	public SudoScriptsUninstallProgressPanel() {
		super();
	}
	
	/**
	 * Enabled only when the parent allows it and the sudo actions manager reports an existing
	 * pre-install script file. The method also sets installWorkUnits to 1 or 0, so the count from
	 * getInstallInitialWorkUnits matches this answer.
	 */
	public boolean isInstallPanelEnabled() {
		if(!super.isInstallPanelEnabled()) {
			return false;
		}
		// A null manager disables the panel rather than failing. A non-null manager must be a
		// SudoActionsManager or the cast throws.
		SudoActionsManager sam = (SudoActionsManager) installerAccess.getSudoActionsManager();
		if(sam != null && sam.getPreInstallScriptFile().exists()) {
			installWorkUnits = 1;
			return true;
		}
		installWorkUnits = 0;
		return false;
	}
	
	/**
	 * The parent's init decides. On success one unit of uninstall work is reported through
	 * getUninstallInitialWorkUnits, otherwise zero.
	 */
	protected boolean uninstallInit() {
		if(!super.uninstallInit()) {
			DebugLog.debug(12,"SSUPP> super.uninstallInit() returned false.");
			uninstallWorkUnits = 0;
			return false;
		}
		uninstallWorkUnits = 1;
		return true;
	}
	
	public int getInstallInitialWorkUnits() {
		return installWorkUnits;
	}
	
	/**
	 * Flow: consume the work unit and load the script and log paths. Skip in script or edit-script
	 * mode, and when not root also skip silent installs and a missing sudo password. Rewrite the
	 * environment block, run the script, log its streams and register an error on a non-zero exit.
	 */
	public boolean installExecute() {
		// Decremented before anything else, so the unit is consumed even when the method returns
		// early.
		installWorkUnits--;	
		// Prepare the environment - script files and log file names
		preInstallScript = sudoManager.getPreInstallScriptFile();
		preInstallLogFileName = sudoManager.getPreInstallLogFile().getAbsolutePath();
		Object[] result = null;
		int status = -1;
		try {
			if(isRootInstall) { // run the command as root
				if( installerAccess.isScriptInstall() || installerAccess.isEditScriptInstall()) {
					DebugLog.debug(16,"Skipping execution of sudo scripts. isScriptInstall=" + installerAccess.isScriptInstall() + ", isEditScriptInstall=" + installerAccess.isEditScriptInstall());
					return true;
				}
				// If the rewrite fails the script is not run, and the method still returns true,
				// so the installer goes on without it.
				if(!updatePreInstallScript(preInstallScript)) {
					DebugLog.debug(12,  "SSUPP> Cannot update pre-install script " + preInstallScript.getAbsolutePath() + " before execution. This script will not be executed. Please, check that only products being over-installed are enabled.");
					return true;
				}
				DebugLog.debug(16, "SSUPP> installExecute() --> execute script" + preInstallScript.getAbsolutePath());
				// The result array is read as index 0 the output stream, index 1 the error stream
				// and index 2 the Integer exit status.
				result = execCommand(new String[] {"/bin/sh","-c", preInstallScript.getAbsolutePath()}, null);
				status = ((Integer)result[2]).intValue();
			} else { // run the command as sudo
				if(installerAccess.isSilentInstall() ||  installerAccess.isScriptInstall() || installerAccess.isEditScriptInstall()) {
					DebugLog.debug(16,"Skipping execution of sudo scripts. isInteractiveInstall=" + installerAccess.isInteractiveInstall());
					return true;				
				}
				String sudoPassword = null;
				if(!isRootInstall) {
					sudoPassword = getSudoPassword();
					if(sudoPassword == null) {
						DebugLog.debug(15, "SSUPP> There is no sudo password set. Skipping the pre-install script execution.");
						return true;
					}
				}
				if(!updatePreInstallScript(preInstallScript)) {
					DebugLog.debug(12,  "SSUPP> Cannot update pre-install script " + preInstallScript.getAbsolutePath() + " before execution. This script will not be executed. Please, check that only products being over-installed are enabled.");
					return true;					
				}
				// The inherited sudoCleanup runs before the sudo call here; uninstallExecute does
				// not call it.
				sudoCleanup();
				DebugLog.debug(16, "SSUPP> installExecute() --> execute script" + preInstallScript.getAbsolutePath());
				result = execSudoCommand(new String [] {"/bin/sh","-c", preInstallScript.getAbsolutePath()}, null, sudoPassword);
				status = ((Integer)result[2]).intValue();
			}
			DebugLog.debug(15, "SSUPP> " + preInstallScript.getAbsolutePath() + " returned " + status);
			DebugLog.debug(15, "SSUPP> output stream: " + result[0].toString());
			DebugLog.debug(15, "SSUPP> error stream: " + result[1].toString());
			// Only the exit status is treated as failure. The method still returns true after
			// registering the error, which points at the pre-install log.
			if(status != 0) {
				installerAccess.registerError(new InstallerError("Installer", 0, "The pre-install script " + preInstallScript.getAbsolutePath() + " returned " + status + ". Please, check the log file " + preInstallLogFileName + " for individual products' errors."));
			}
		} catch (IOException e) {
			DebugLog.debug(12, "SSUPP> " + preInstallScript.getAbsolutePath() + " execution failed due to an IO exception. Message: " + e.getMessage());
			DebugLog.debug(16, "SSUPP> Stack trace: ", false);			
			DebugLog.printStackTrace(16, e);
		} catch (InterruptedException e) {
			DebugLog.debug(12, "SSUPP> " + preInstallScript.getAbsolutePath() + " execution failed due to an Interrupted exception. Message: " + e.getMessage());
			DebugLog.debug(16, "SSUPP> Stack trace: ", false);			
			DebugLog.printStackTrace(16, e);
		} catch (IllegalArgumentException e) {
			DebugLog.debug(12, "SSUPP> " + preInstallScript.getAbsolutePath() + " execution failed due to an Illegal argument exception. Message: " + e.getMessage());
			DebugLog.debug(16, "SSUPP> Stack trace: ", false);			
			DebugLog.printStackTrace(16, e);			
		}
		return true;
	}
	
	/**
	 * Copies the script line by line into a sibling file with a _NEW suffix. Inside the block from
	 * a line containing "# Environment" to the next line containing "# end", only LOG_FILE= and
	 * PRODUCTS= lines survive, and PROD_n_action=yes lines are inserted just before the end
	 * marker. The new file then replaces the original, which is kept as .bak. Returns false on any
	 * IO error or a failed swap.
	 */
	private boolean updatePreInstallScript(File scriptFile) {
		try {
			BufferedReader scriptReader = new BufferedReader(new FileReader(scriptFile));
			File scriptNew = new File(scriptFile.getParentFile(), scriptFile.getName() + "_NEW");
			BufferedWriter scriptWriter = new BufferedWriter(new FileWriter(scriptNew));
			String line = null;
			boolean isEnvSection = false;
			while((line = scriptReader.readLine()) != null) {
				// The marker line itself is copied and opens the section.
				if(line.indexOf("# Environment") > -1) {
					// just copy the preamble
					isEnvSection = true;
					scriptWriter.write(line);
					scriptWriter.newLine();
					continue;
				}
				// The end marker counts only inside the section, so a "# end" line elsewhere is
				// copied as ordinary text.
				if(isEnvSection && line.indexOf("# end") > -1) {
					// build and copy the environment
					isEnvSection = false;
					ArrayList localProducts = ((SudoActionsManager)sudoManager).getLocalPreInstallProducts();					
					ipp = installerAccess.getInstallerProductProps();
					// Products are matched by name. A local pre-install product is flagged when
					// its name equals the node name of any enabled remote product.
					String[] selectedProductIds = ipp.getEnabledRemoteProducts();
					// With a null id array no PROD lines are written, so the block keeps only its
					// LOG_FILE and PRODUCTS lines.
					if(selectedProductIds != null) {
						// The loop runs from the last product to the first and writes number size
						// - i. With three products, i=2 gives PROD_1 and i=0 gives PROD_3, so the
						// numbers count from the list's end and appear in ascending order.
						for(int i = localProducts.size()-1; i>=0; i--) {
							SudoProduct local = (SudoProduct)localProducts.get(i);
							String localName = local.getName();
							for(int j = 0; j<selectedProductIds.length; j++) {
								String remoteName = ipp.getNodeName(selectedProductIds[j]);
								if(localName.equals(remoteName)) {
									scriptWriter.write("PROD_" + (localProducts.size() - i) + "_action=yes");
									scriptWriter.newLine();
									// Stops at the first match, so a product matched by several
									// ids still gets a single line.
									break;
								}
							}
						}						
					}
					scriptWriter.write(line);
					scriptWriter.newLine();
					continue;
				}
				if(isEnvSection) {
					if(!line.startsWith("LOG_FILE=") && !line.startsWith("PRODUCTS=")) {
						continue;
					}
					scriptWriter.write(line);
					scriptWriter.newLine();
					continue;					
				}
				scriptWriter.write(line);
				scriptWriter.newLine();
			}
			scriptReader.close();
			scriptWriter.close();
			IFileHelper fileHelper = installerAccess.createFileHelper(scriptNew);
			// Permissions are set on the new file before the swap, so the file that takes the
			// script's name carries them when /bin/sh -c runs its path.
			fileHelper.chmod(493);

			// An existing .bak is deleted first. If that fails, no new backup is made but the swap
			// still continues.
			File scriptBackup = new File(scriptFile.getAbsolutePath() + ".bak");
			if(scriptBackup.exists() && !scriptBackup.delete()) {
				DebugLog.debug(13, "SSUPP> Cannot delete the file " + scriptFile.getAbsolutePath() + ".bak, so will not be able create a new backup.");
			} else {
				// When this rename succeeds the original no longer exists, so the delete below is
				// skipped.
				if(scriptFile.exists() && !scriptFile.renameTo(new File(scriptFile.getAbsolutePath() + ".bak"))) {
					DebugLog.debug(13, "SSUPP> Cannot create a backup of script file " + scriptFile.getAbsolutePath() + ".");					
				}
			}
			// Reached with an existing original only if the backup was skipped or failed. If the
			// original cannot be removed, the _NEW file is left beside it and false stops
			// execution.
			if(scriptFile.exists() && !scriptFile.delete()) {
				DebugLog.debug(12, "SSUPP> Cannot delete the old pre-install script file " + scriptFile.getAbsolutePath() +  ". The new script name will be " + scriptNew.getAbsolutePath() + ".");
				return false;
			}
			// Renames the _NEW file into place; a failure returns false so the caller skips the
			// run.
			if(scriptNew.exists()) {
				if(!scriptNew.renameTo(scriptFile)) {
					DebugLog.debug(12, "SSUPP> Cannot rename " + scriptNew.getAbsolutePath() + " to " + scriptFile.getAbsolutePath() + "Please, fix this after the installation.");
					return false;
				}
			}
		} catch (FileNotFoundException e) {
			DebugLog.debug(12, "SSUPP> Cannot find pre-install script file " + scriptFile.getAbsolutePath() + ". Message: " + e.getMessage());
			DebugLog.printStackTrace(16, e);
			return false;
		} catch (IOException e) {
			DebugLog.debug(12, "SSUPP> IOException occurred while updating script file" + scriptFile.getAbsolutePath() + ". Message: " + e.getMessage());
			DebugLog.printStackTrace(16, e);
			return false;
		}
		return true;
	}
	
	public int getUninstallInitialWorkUnits() {
		return uninstallWorkUnits;
	}

	/**
	 * Same flow as installExecute, applied to the pre-uninstall script. The post-install script
	 * and log paths are loaded as well so they can be cleaned up. The output and error streams are
	 * not logged here.
	 */
	public boolean uninstallExecute() {
		uninstallWorkUnits--;
		// Prepare the environment - script files and log file names
		preInstallScript = sudoManager.getPreInstallScriptFile();
		postInstallScript = sudoManager.getPostInstallScriptFile();
		postInstallLogFileName = sudoManager.getPostInstallLogFile().getAbsolutePath();
		preUninstallScript = sudoManager.getPreUninstallScriptFile();
		preUninstallLogFileName = sudoManager.getPreUninstallLogFile().getAbsolutePath();		
		Object[] result = null;
		// Status stays -1 when an exception is caught, which keeps the scripts from being
		// scheduled for deletion below.
		int status = -1;
		// Execute the script
		try {
			if(isRootInstall) { // run the command as root
				if( installerAccess.isScriptInstall() || installerAccess.isEditScriptInstall()) {
					DebugLog.debug(16,"Skipping execution of sudo scripts. isScriptInstall=" + installerAccess.isScriptInstall() + ", isEditScriptInstall=" + installerAccess.isEditScriptInstall());
					return true;
				}
				// A failed rewrite skips the run but still returns true. It also leaves status at
				// -1, though the early return happens first anyway.
				if(!updatePreUninstallScript(preUninstallScript)) {
					DebugLog.debug(12,  "SSUPP> Cannot update pre-uninstall script " + preUninstallScript.getAbsolutePath() + " before execution. This script will not be executed. Please, check that only products being uninstalled are enabled.");
					return true;
				}
				DebugLog.debug(16, "SSUPP> uninstallExecute() --> execute script" + preUninstallScript.getAbsolutePath());
				result = execCommand(new String[] {"/bin/sh","-c", preUninstallScript.getAbsolutePath()}, null);
				status = ((Integer)result[2]).intValue();
			} else { // run the command as sudo
				if(installerAccess.isSilentInstall() ||  installerAccess.isScriptInstall() || installerAccess.isEditScriptInstall()) {
					DebugLog.debug(16,"Skipping execution of sudo scripts. isInteractiveInstall=" + installerAccess.isInteractiveInstall());
					return true;				
				}				
				String sudoPassword = null;
				if(!isRootInstall) {
					sudoPassword = getSudoPassword();
					if(sudoPassword == null) {
						DebugLog.debug(15, "SSUPP> There is no sudo password set. Skipping the pre-uninstall script execution.");
						return true;
					}
				}
				if(!updatePreUninstallScript(preUninstallScript)) {
					DebugLog.debug(12,  "SSUPP> Cannot update pre-uninstall script " + preUninstallScript.getAbsolutePath() + " before execution. This script will not be executed. Please, check that only products being uninstalled are enabled.");
					return true;					
				}				
				DebugLog.debug(16, "SSUPP> uninstallExecute() --> execute script" + preUninstallScript.getAbsolutePath());
				result = execSudoCommand(new String [] {"/bin/sh","-c", preUninstallScript.getAbsolutePath()}, null, sudoPassword);
				status = ((Integer)result[2]).intValue();
			}
			DebugLog.debug(15, "SSUPP> " + preUninstallScript.getAbsolutePath() + " returned " + status);
			// A non-zero exit is registered as an error pointing at the pre-uninstall log. The
			// method still returns true.
			if(status != 0) {
				installerAccess.registerError(new InstallerError("Installer", 0, "The pre-uninstall script " + preUninstallScript.getAbsolutePath() + " returned " + status + ". Please, check the log file " + preUninstallLogFileName + " for individual products' errors."));
			}
		} catch (IOException e) {
			DebugLog.debug(12, "SSUPP> " + preUninstallScript.getAbsolutePath() + " execution failed due to an IO exception. Message: " + e.getMessage());
			DebugLog.debug(16, "SSUPP> Stack trace: ", false);			
			DebugLog.printStackTrace(16, e);
		} catch (InterruptedException e) {
			DebugLog.debug(12, "SSUPP> " + preUninstallScript.getAbsolutePath() + " execution failed due to an Interrupted exception. Message: " + e.getMessage());
			DebugLog.debug(16, "SSUPP> Stack trace: ", false);			
			DebugLog.printStackTrace(16, e);
		} catch (IllegalArgumentException e) {
			DebugLog.debug(12, "SSUPP> " + preUninstallScript.getAbsolutePath() + " execution failed due to an Illegal argument exception. Message: " + e.getMessage());
			DebugLog.debug(16, "SSUPP> Stack trace: ", false);			
			DebugLog.printStackTrace(16, e);			
		}
		// Scripts are scheduled for removal at JVM exit only after a zero exit status on a full
		// uninstall. On a partial uninstall they remain for the products still installed.
		if(status == 0) {
			if(installerAccess.isFullUninstall()) {
				preInstallScript.deleteOnExit();			
				postInstallScript.deleteOnExit();			
				preUninstallScript.deleteOnExit();
			}
		}		
		return true;
	}	
	
	/**
	 * Same rewrite and file swap as updatePreInstallScript, with three differences. Products come
	 * from the local pre-uninstall list. They are matched by id against enabled local product ids
	 * instead of by node name. Each match writes both PROD_n_action=yes and PROD_n_script=yes.
	 */
	private boolean updatePreUninstallScript(File scriptFile) {
		try {
			BufferedReader scriptReader = new BufferedReader(new FileReader(scriptFile));
			File scriptNew = new File(scriptFile.getParentFile(), scriptFile.getName() + "_NEW");
			BufferedWriter scriptWriter = new BufferedWriter(new FileWriter(scriptNew));
			String line = null;
			boolean isEnvSection = false;
			while((line = scriptReader.readLine()) != null) {
				if(line.indexOf("# Environment") > -1) {
					// just copy the preamble
					isEnvSection = true;
					scriptWriter.write(line);
					scriptWriter.newLine();
					continue;
				}
				if(isEnvSection && line.indexOf("# end") > -1) {
					// build and copy the environment
					isEnvSection = false;
					ArrayList localProducts = ((SudoActionsManager)sudoManager).getLocalPreUninstallProducts();					
					ipp = installerAccess.getInstallerProductProps();
					String[] selectedProductIds = ipp.getEnabledLocalProducts();
					if(selectedProductIds != null) {
						// Numbering follows the same reversed scheme. With a list of two, the last
						// product becomes PROD_1 and the first becomes PROD_2.
						for(int i = localProducts.size()-1; i>=0; i--) {
							SudoProduct local = (SudoProduct)localProducts.get(i);
							for(int j = 0; j<selectedProductIds.length; j++) {
								if(local.getId().equals(selectedProductIds[j])) {
									scriptWriter.write("PROD_" + (localProducts.size() - i) + "_action=yes");
									scriptWriter.newLine();
									scriptWriter.write("PROD_" + (localProducts.size() - i) + "_script=yes");
									scriptWriter.newLine();
									break;
								}
							}
						}						
					}
					scriptWriter.write(line);
					scriptWriter.newLine();
					continue;
				}
				if(isEnvSection) {
					if(!line.startsWith("LOG_FILE=") && !line.startsWith("PRODUCTS=")) {
						continue;
					}
					scriptWriter.write(line);
					scriptWriter.newLine();
					continue;					
				}
				scriptWriter.write(line);
				scriptWriter.newLine();
			}
			scriptReader.close();
			scriptWriter.close();
			IFileHelper fileHelper = installerAccess.createFileHelper(scriptNew);
			fileHelper.chmod(493);

			// The backup handling matches the pre-install rewrite: a failed .bak delete only skips
			// the backup, while a failed delete or rename of the script itself returns false.
			File scriptBackup = new File(scriptFile.getAbsolutePath() + ".bak");
			if(scriptBackup.exists() && !scriptBackup.delete()) {
				DebugLog.debug(13, "SSUPP> Cannot delete the file " + scriptFile.getAbsolutePath() + ".bak, so will not be able create a new backup.");
			} else {
				if(scriptFile.exists() && !scriptFile.renameTo(new File(scriptFile.getAbsolutePath() + ".bak"))) {
					DebugLog.debug(13, "SSUPP> Cannot create a backup of script file " + scriptFile.getAbsolutePath() + ".");					
				}
			}
			if(scriptFile.exists() && !scriptFile.delete()) {
				DebugLog.debug(12, "SSUPP> Cannot delete the old pre-uninstall script file " + scriptFile.getAbsolutePath() +  ". The new script name will be " + scriptNew.getAbsolutePath() + ".");
				return false;
			}
			if(scriptNew.exists()) {
				if(!scriptNew.renameTo(scriptFile)) {
					DebugLog.debug(12, "SSUPP> Cannot rename " + scriptNew.getAbsolutePath() + " to " + scriptFile.getAbsolutePath() + "Please, fix this after the installation.");
					return false;
				}
			}
		} catch (FileNotFoundException e) {
			DebugLog.debug(12, "SSUPP> Cannot find pre-install script file " + scriptFile.getAbsolutePath() + ". Message: " + e.getMessage());
			DebugLog.printStackTrace(16, e);
			return false;
		} catch (IOException e) {
			DebugLog.debug(12, "SSUPP> IOException occurred while updating script file" + scriptFile.getAbsolutePath() + ". Message: " + e.getMessage());
			DebugLog.printStackTrace(16, e);
			return false;
		}
		return true;
	}
}
