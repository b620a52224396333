/*
 * Builds three root-only shell scripts (pre-install, post-install and pre-uninstall) from
 * per-product sudo actions and scripts, and at install end may run the post-install one.
 * installExecute and uninstallExecute first reload the script and log paths from sudoManager into
 * inherited fields, then settle the product lists that the three create methods read, so those
 * fields must be set before any create call. Each create method deletes the old file, builds the
 * whole script text in a StringBuffer, writes it and sets mode 0755. installExecute then runs the
 * post-install script either directly as root or through sudo with a stored password. Failures are
 * logged or registered as installer errors, and both execute methods still return true.
 */
package com.wm.distman.custominstall;

import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.ISudoAction;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.SudoAction;
import com.wm.distman.install.SudoActionsManager;
import com.wm.distman.install.SudoProduct;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

/**
 * The attributes tie this panel to the progress-group panel type, the install-end stage, a rank
 * bias of "-1", one flag and the CustomInstallMessages bundle.
 */
@CustomPanel(
	name = "SudoScriptsInstallProgressPanel",
	type = PanelTypes.PROGRESSGROUP_PANEL,
	stage = Stages.INSTALLEND_STAGE,
	rankBias = "-1",
	flags = { "CoreInstallerType", },
	resourceBundle = "com.wm.distman.custominstall.CustomInstallMessages"
)

/**
 * Progress panel that writes the sudo scripts.
 * <ul>
 * <li><i>installExecute</i> re-creates the pre-install, post-install and
 * pre-uninstall scripts from the sudo actions per product and runs the
 * post-install script when that is possible.</li>
 * <li><i>uninstallExecute</i> re-creates the scripts from the local product
 * lists, or deletes a script when no products are left for it.</li>
 * </ul>
 */
public class SudoScriptsInstallProgressPanel 
	extends SudoScriptsProgressPanel
{

    /**
	 * Always returns true; a failure of the super class is only logged.
     * @see SudoScriptsProgressPanel#installInit()
	 */
    protected boolean installInit()
    {
    	// A failed inherited init is only logged, so the panel still takes part and its execute
    	// step still runs.
    	if (!super.installInit())
    	{
    		DebugLog.debug(12
    					, "SSIPP> super.installInit() returned false."
    					);
    	}
        
        // we MUST set the work units see installExecute()
		installWorkUnits = 1;

        // Returning true even after a failed super call keeps the panel in the flow;
        // installWorkUnits is 1 here and drops to 0 at the start of installExecute.
        return true;
    }
    
    
    /**
	 * Always returns true; a failure of the super class is only logged.
     * @see SudoScriptsProgressPanel#uninstallInit()
	 */
    protected boolean uninstallInit()
    {
    	// As on the install side, a failed inherited uninstall init is only logged.
    	if (!super.uninstallInit())
    	{
    		DebugLog.debug(12
    					, "SSIPP> super.uninstallInit() returned false."
    					);
    	}
    	
		// we MUST set the work units see uninstallExecute()
		uninstallWorkUnits = 1;
		
        // uninstallWorkUnits is 1 here and is decremented to 0 as uninstallExecute begins.
        return true;
    }


    /**
	 * Returns the number of install work units.
	 */
    public int getInstallInitialWorkUnits()
    {
        // The inherited counter is 1 after installInit and 0 once installExecute has started, so
        // the value depends on when this getter is called.
        return installWorkUnits;
    }

    
    /**
	 * Returns the number of uninstall work units.
	 */
   public int getUninstallInitialWorkUnits()
    {
        // Returns 1 after uninstallInit and 0 once uninstallExecute has started.
        return uninstallWorkUnits;
    }

   
    /**
	 * Re-creates the sudo scripts and runs the post-install script when allowed.
	 */
    public boolean installExecute()
    {
		DebugLog.debug(16
					, "SSIPP> installExecute() enter"
					);

		// see getInstallInitialWorkUnits
		installWorkUnits--;
    	
		// business rules:
		// 1) if there are no sudo actions/scripts?  --> done, nothing to do!
		//
		// At least one product has a sudo action/script...
		//
		// 2) if super user and not a script or edit script install?  --> Execute!
		// 3) if not super user and interactive?  --> use the sudo password, if set.  Execute!
		// 4) otherwise  --> Do not execute.
		//
		
		// check for sudo actions and scripts
		ISudoAction[] sudoList = sudoManager.getSudoActions();
		// Null and empty action lists both return here without touching the scripts on disk, so
		// any scripts from an earlier run stay as they were.
		if (sudoList == null)
		{
			DebugLog.debug(12
						, "SSIPP> ISudoManager.getSudoActions() returned null"
						);
			
			return true;
		}
		else if (sudoList.length == 0)
		{
			DebugLog.debug(15
						, "SSIPP> There are no sudo actions to list in scripts."
						);
			
			// nothing to do
			
			return true;
		}
		
		// something to run...
		
		// reload the script file info otherwise it won't reflect any changes!
		preInstallScript = sudoManager.getPreInstallScriptFile();
		// The log paths are kept as absolute strings because they are pasted verbatim into the
		// generated scripts as LOG_FILE and into the error message below.
		preInstallLogFileName = sudoManager.getPreInstallLogFile().getAbsolutePath();
		postInstallScript = sudoManager.getPostInstallScriptFile();
		postInstallLogFileName = sudoManager.getPostInstallLogFile().getAbsolutePath();
		preUninstallScript = sudoManager.getPreUninstallScriptFile();
		preUninstallLogFileName = sudoManager.getPreUninstallLogFile().getAbsolutePath();
		
		// and then re-sort
		sortSudoActions();
		
		// Re-create scripts
		if (!createPreInstallScript())
		{
			// A failed script creation is only logged; the remaining scripts are still written and
			// the post-install run below is still attempted.
			DebugLog.debug(12
						, "SSIPP> Cannot create the pre-install sudo script."
						);
		}

		if (!createPostInstallScript())
		{
			DebugLog.debug(12
						, "SSIPP> Cannot create the post-install sudo script."
						);
		}

		if (!createPreUninstallScript())
		{
			DebugLog.debug(12
						, "SSIPP> Cannot create the pre-uninstall sudo script."
						);
		}
		
		DebugLog.debug(16
					, "SSIPP> installExecute() --> execute install script"
					);
		
		// retCode starts at -1 and is replaced by result[2] on both paths that run a command; the
		// paths that skip execution return before it is read.
		int retCode = -1;
		try
		{
			// result = [0]=output, [1]=error, [2]=returncode
			Object [] result = null;

			// Worked cases: root with a normal install runs the script; root with a script or
			// edit-script install returns at once; non-root with a non-interactive install
			// returns; non-root and interactive runs through sudo only when a password is set.
			if (isRootInstall)
			{
				// If this is a root installation, we *might* run the script.
				// However this installation could still be an "Install Script" or 
				// an "Edit Install Script" installation so not only shall we not
				// run the script, we cannot.

				if ( installerAccess.isScriptInstall() || installerAccess.isEditScriptInstall() )
				{
					DebugLog.debug(16
							, "Skipping execution of sudo scripts. isScriptInstall=" + installerAccess.isScriptInstall()
							+ ", isEditScriptInstall=" + installerAccess.isEditScriptInstall()
							);		
					// Script and edit-script installs return before any execution, even for root,
					// although the scripts were already rewritten above.
					return true;
				} else
				{
					// execute the post-install script as a root
					result = execCommand(new String[] { "/bin/sh", "-c", postInstallScript.getAbsolutePath() }, null);			
					// result[2] must hold an Integer; any other type throws ClassCastException,
					// which none of the catch blocks below handle.
					retCode = ((Integer)result[2]).intValue();
				}
			} else
			{
				// If this is not a root installation, we still *might* run the script
				// through sudo, but only for interactive installs.

				if ( ! installerAccess.isInteractiveInstall() )
				{				
					DebugLog.debug(16
							, "Skipping execution of sudo scripts. isInteractiveInstall="
							+ installerAccess.isInteractiveInstall()
							);		
					// Non-root, non-interactive installs leave the freshly written post-install
					// script unexecuted.
					return true;
				} else
				{
					String sudoPassword = null;

					// execute sudo, we expect to have permissions
					if (!isRootInstall)
					{
						// null if no sudo password was set
						sudoPassword = getSudoPassword();
						// getSudoPassword yields null when no password was set; that counts as a
						// normal skip, not an error.
						if ( sudoPassword == null )
						{
							DebugLog.debug(15
									, "SSIPP> There is no sudo password set. Skipping the post-install script execution."
									);
							
							// not an error, ok
							return true;
						}
					}

					// The same /bin/sh -c command as the root case is used, with the password
					// passed to execSudoCommand as its third argument.
					result = execSudoCommand(new String[] { "/bin/sh", "-c", postInstallScript.getAbsolutePath() }, null, sudoPassword);
					retCode = ((Integer)result[2]).intValue();
				}					
			}

			// The output and error streams are logged through toString, so result[0] and result[1]
			// must be non-null at this point.
			DebugLog.debug(15
						, "SSIPP> " + postInstallScript.getAbsolutePath() + " returned " + retCode
						);
			
			DebugLog.debug(15
						, "SSIPP> output stream: " + result[0].toString()
						);
			
			DebugLog.debug(15
					, "SSIPP> error stream: " + result[1].toString()
					);
			
			// A non-zero exit is reported through registerError and points the user at the
			// post-install log, where RUN_FUNCTION records each product's failing step;
			// installExecute still returns true.
			if (retCode != 0)
			{
				// Register the error, the install is not aborted here.
				installerAccess.registerError(new InstallerError("Installer", 0, "The post-install script " + postInstallScript.getAbsolutePath()
																					+ " returned " + retCode
																					+ ". Please, check the log file "
																					+ postInstallLogFileName
																					+ " for individual products' errors."
																					)
											);
			}

		} catch (IOException ioe)
		{
			// IO, interrupt and illegal-argument failures are logged with their stack traces only;
			// no installer error is registered for them and the method still returns true.
			DebugLog.debug(12
						, "SSIPP> " + postInstallScript.getAbsolutePath()
										+ " execution failed due to an IO exception. Message: " + ioe.getMessage()
						);
			
			DebugLog.debug(16
						, "SSIPP> " + "Stack trace: "
						, false
						);			
			DebugLog.printStackTrace(16, ioe);
			
		} catch (InterruptedException ie)
		{
			DebugLog.debug(12
						, "SSIPP> " + postInstallScript.getAbsolutePath()
										+ " execution failed due to an Interrupted exception. Message: " + ie.getMessage()
						);
			
			DebugLog.debug(16
						, "SSIPP> " + "Stack trace: "
						, false
						);					
			DebugLog.printStackTrace(16, ie);
			
		} catch (IllegalArgumentException iae)
		{
			DebugLog.debug(12
						, "SSIPP> " + postInstallScript.getAbsolutePath()
										+ " execution failed due to an Illegal argument exception. Message: " + iae.getMessage()
						);
			
			DebugLog.debug(16
						, "SSIPP> " + "Stack trace: "
						, false
						);					
			DebugLog.printStackTrace(16, iae);
		}		
		
		DebugLog.debug(16
					, "SSIPP> installExecute() exit"
					);		
        return true;
    }


	/**
	 * Re-creates the sudo scripts from the local products, or deletes them
	 * when no products are left.
	 */
	public boolean uninstallExecute()
	{
		DebugLog.debug(16
					, "SSIPP> uninstallExecute() enter"
					);

		// see getUninstallInitialWorkUnits
		uninstallWorkUnits--;

		// reload the script file info otherwise it won't reflect any changes!
		preInstallScript = sudoManager.getPreInstallScriptFile();
		// This reload must happen before the create calls below, because those methods read these
		// fields.
		preInstallLogFileName = sudoManager.getPreInstallLogFile().getAbsolutePath();
		postInstallScript = sudoManager.getPostInstallScriptFile();
		postInstallLogFileName = sudoManager.getPostInstallLogFile().getAbsolutePath();
		preUninstallScript = sudoManager.getPreUninstallScriptFile();
		preUninstallLogFileName = sudoManager.getPreUninstallLogFile().getAbsolutePath();
		
		// use the local product lists; a script is deleted
		// if no more products are present for it
		updateLocalProducts();
		// The working lists now refer to the same list objects as the local ones, so products
		// dropped in updateLocalProducts are missing here too.
		preInstallProducts = localPreInstallProducts;
		postInstallProducts = localPostInstallProducts;
		preUninstallProducts = localPreUninstallProducts;
		
		// Each script is rewritten only when its list has products; a null or empty list deletes
		// the file instead. For example, if the last pre-install product is gone, the pre-install
		// script is removed while the other two may still be rewritten.
		if (preInstallProducts!=null && preInstallProducts.size()!=0) {
			if (!createPreInstallScript())
			{
				DebugLog.debug(12
						, "SSIPP> Cannot create the pre-install sudo script."
						);
			}
		}
		else deleteFileSafely(preInstallScript);
		
		if (postInstallProducts!=null && postInstallProducts.size()!=0) {
			if (!createPostInstallScript())
			{
				DebugLog.debug(12
						, "SSIPP> Cannot create the post-install sudo script."
						);
			}
		}
		else deleteFileSafely(postInstallScript);
		
		if (preUninstallProducts!=null && preUninstallProducts.size()!=0) {
			if (!createPreUninstallScript())
			{
				DebugLog.debug(12
						, "SSIPP> Cannot create the pre-uninstall sudo script." 
						);
			}
		}
		else deleteFileSafely(preUninstallScript);

		DebugLog.debug(16
				, "SSIPP> uninstallExecute() exit"
				);		
		return true;
	}

	// reload the lists of local products, dropping the products
	// that are listed as enabled locally
	private void updateLocalProducts()
	{
		// sudoManager's runtime class must be SudoActionsManager or a subclass, otherwise this
		// cast throws ClassCastException.
		SudoActionsManager sam = (SudoActionsManager)sudoManager;
		localPreInstallProducts = sam.getLocalPreInstallProducts();  
		localPostInstallProducts = sam.getLocalPostInstallProducts();
		localPreUninstallProducts = sam.getLocalPreUninstallProducts();
		
		String[] enabledLocal = sam.getEnabledLocalProducts();
		
		// Each loop walks from the end so that removing an entry never shifts one not yet visited;
		// remove(Object) drops the first equal element. Example: [A, B, C] with enabledLocal {"B"}
		// ends as [A, C]. A null enabledLocal leaves every list as returned.
		for (int i=localPreInstallProducts.size()-1; i>=0; i--)
		{
			SudoProduct product = (SudoProduct) localPreInstallProducts.get(i);
			if (enabledLocal!=null) {
				for (int j=0; j<enabledLocal.length; j++)
				{
					if (enabledLocal[j].equals(product.getId())) {
						localPreInstallProducts.remove(product);
					}
					else product.enablePreInstallAction();
				}
			}
		}

		// The post-install list is only filtered; no enable calls are made on its products.
		for (int i=localPostInstallProducts.size()-1; i>=0; i--)
		{
			SudoProduct product = (SudoProduct) localPostInstallProducts.get(i);
			if (enabledLocal!=null) {
				for (int j=0; j<enabledLocal.length; j++)
				{
					if (enabledLocal[j].equals(product.getId())) {
						localPostInstallProducts.remove(product);
					}
				}
			}
		}

		// The pre-uninstall list gets the same id filter as the pre-install list.
		for (int i=localPreUninstallProducts.size()-1; i>=0; i--)
		{
			SudoProduct product = (SudoProduct) localPreUninstallProducts.get(i);
			if (enabledLocal!=null) {
				for (int j=0; j<enabledLocal.length; j++)
				{
					if (enabledLocal[j].equals(product.getId())) {
						localPreUninstallProducts.remove(product);
					}
					else {
						product.enablePreUninstallAction();
						product.enablePreUninstallScript();
					}
				}
			}
		}
	}

	// post-install
	private boolean createPostInstallScript() {
		boolean isScriptOk = false;
		PrintStream scriptOut = null;
		
		// The old file is removed first because createNewFile returns false for an existing file;
		// if that delete fails, the false result below makes the method give up without writing.
		if(postInstallScript.exists() )
			deleteFileSafely(postInstallScript);
		
		try
		{
			isScriptOk = postInstallScript.createNewFile();
		} catch (IOException ioe)
		{
			DebugLog.debug(12
			      		, "SSIPP> Failed to create sudo script file " + postInstallScript.getAbsolutePath()
			      						+ " due to an IO exception. Message: " + ioe.getMessage()
			      		);
			
			return false;
		}
		
		if (!isScriptOk)
		{
			DebugLog.debug(12
		      		, "SSIPP> Failed to create sudo script file " + postInstallScript.getAbsolutePath()
		      		);
			
			return false;
		}

		try  {
			// Opening the FileOutputStream truncates the empty file just created; the PrintStream
			// stays open until the full text is printed.
			scriptOut = new PrintStream(new FileOutputStream(postInstallScript));
		} catch (FileNotFoundException fnfe)
		{
			DebugLog.debug(12
					, "SSIPP> Failed to create sudo script file " + postInstallScript.getAbsolutePath()
									+ " due to an FNF exception. Message: " + fnfe.getMessage()
					);
			
			return false;
		}
		
		StringBuffer strBuf = new StringBuffer();
		// THIS holds the script's base name for ECHO's prefix, and EXIT_STAT collects step
		// failures and becomes the script's exit code.
		strBuf.append("#!/bin/sh").append("\n");
		strBuf.append("THIS=`basename $0`").append("\n");
		strBuf.append("EXIT_STAT=0").append("\n\n");

		// common functions
		strBuf.append("ECHO() {").append("\n");
		strBuf.append("  echo \"[${THIS}] ${*}\"").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("ABORT() {").append("\n");
		strBuf.append("  ECHO \"ABORT: ${*}\"").append("\n");
		strBuf.append("  exit 1").append("\n");
		strBuf.append("}").append("\n");
		// LOG appends to $LOG_FILE, which is assigned only in the Environment section further
		// down, so LOG must not run before that section.
		strBuf.append("LOG() {").append("\n");
		strBuf.append("  echo \"${*}\" >> $LOG_FILE").append("\n");
		strBuf.append("}").append("\n");
		// RUN_FUNCTION evals the function named in $1, sends its output and errors to the log and,
		// on a non-zero status, echoes and logs the error and sets EXIT_STAT. Later failures
		// overwrite earlier codes, so the script exits with the last failing status.
		strBuf.append("RUN_FUNCTION() {").append("\n");
		strBuf.append("  LOG \"Running ${*} for ${PRODUCT} ...\"").append("\n");
		strBuf.append("  eval $1 >> $LOG_FILE 2>&1").append("\n");
		strBuf.append("  run_stat=$?").append("\n");
		strBuf.append("  if [ $run_stat -ne 0 ]").append("\n");
		strBuf.append("  then").append("\n");
		strBuf.append("    ECHO \"ERROR: ${*} for ${PRODUCT} failed (${run_stat})\"").append("\n");
		strBuf.append("    LOG \"ERROR: ${*} for ${PRODUCT} failed (${run_stat})\"").append("\n");
		strBuf.append("    EXIT_STAT=${run_stat}").append("\n");
		strBuf.append("  fi").append("\n");
		strBuf.append("  return $run_stat").append("\n");
		strBuf.append("}").append("\n");
		// main walks product numbers 1..PRODUCTS. For FUNC=action and PROD=2 it evals
		// $PROD_2_action; when that is unset the backticks yield nothing, the loop has no items
		// and action_2 is never called. When it is "yes", it evals $PROD_2 for the product id used
		// in log lines and calls RUN_FUNCTION action_2.
		strBuf.append("main() {").append("\n");
		strBuf.append("  FUNC=$1").append("\n");
		strBuf.append("  PROD=1").append("\n");
		strBuf.append("  while [ ${PROD} -le ${PRODUCTS} ]; do").append("\n");
		strBuf.append("    PROD_ENABLED_VAR=\\$PROD_${PROD}_${FUNC}").append("\n");
		strBuf.append("    for PROD_ENABLED in `eval echo ${PROD_ENABLED_VAR}`; do").append("\n");
		strBuf.append("      PROD_VAR=\\$PROD_${PROD}").append("\n");
		strBuf.append("      for PRODUCT in `eval echo ${PROD_VAR}`; do").append("\n");
		strBuf.append("        FUNCTION=${FUNC}_${PROD}").append("\n");
		strBuf.append("        if [ -z ${PROD_ENABLED}\"\" ]; then").append("\n");
		strBuf.append("          LOG \"Skipping ${FUNC} for product ${PRODUCT}\"").append("\n");
		strBuf.append("          continue 3").append("\n");
		strBuf.append("        fi").append("\n");
		strBuf.append("        RUN_FUNCTION ${FUNCTION}").append("\n");
		strBuf.append("      done").append("\n");
		strBuf.append("    done").append("\n");
		strBuf.append("    PROD=`expr ${PROD} + 1`").append("\n");
		strBuf.append("  done").append("\n");
		strBuf.append("}").append("\n");

		// products
		strBuf.append("# Products").append("\n");
		// Numbers are 1-based list positions, so post-install products run in list order: the
		// first product is PROD_1 and owns action_1 and script_1.
		for (int i=0; i < postInstallProducts.size(); i++)
		{
			strBuf.append("PROD_").append(i+1)
				.append("=")
				.append(((SudoProduct) postInstallProducts.get(i)).getId())
				.append("\n");
		}
		strBuf.append("# end").append("\n\n");

		// sudo actions
		strBuf.append("# Actions").append("\n");
		for (int i=0; i < postInstallProducts.size(); i++)
		{
			SudoProduct product = (SudoProduct) postInstallProducts.get(i);

			boolean hasUpdateAction = false;

			// for upgrades, add the update action if it exists
			if (product.isUpgrade()) {

				SudoAction updateAction = product.getPostUpdateAction();
				if (updateAction != null) {

					hasUpdateAction = true;
					strBuf.append("action_").append(i+1).append("() {").append("\n");
					strBuf.append("  # upgrade").append("\n");
					strBuf.append("  ").append(updateAction.getExecCmdString()).append("\n");
					strBuf.append("}").append("\n\n");
				}
			}

			if (!hasUpdateAction) {
				SudoAction installAction = product.getPostInstallAction();

				strBuf.append("action_").append(i+1).append("() {").append("\n");
				// A product without an action still gets an action_n that returns at once, which
				// keeps the numbering contiguous for main.
				if (installAction == null)
				{
					DebugLog.debug(13
							, "SSIPP> Product " + product.getId() + " has no a post-install sudo action."
							);

					strBuf.append("  ").append("return").append("\n");
				}
				else {
					strBuf.append("  ").append(installAction.getExecCmdString()).append("\n");
				}
				strBuf.append("}").append("\n\n");
			}
		}
		strBuf.append("# end").append("\n\n");

		// post-install scripts
		strBuf.append("# Scripts").append("\n");
		for (int i=0; i < postInstallProducts.size(); i++) {
			SudoProduct product = (SudoProduct) postInstallProducts.get(i);
			strBuf.append("script_").append(i+1).append("() {").append("\n");
			// Likewise every product gets a script_n, with a bare return when it has no
			// post-install script.
			if (product.getPostInstallScript() == null)
			{
				DebugLog.debug(13
						, "SSIPP> Product " + product.getId() + " has no a post-install sudo script."
						);

				strBuf.append("  ").append("return").append("\n");
			}
			else {
				strBuf.append("  ").append(product.getPostInstallScript().getExecCmdString()).append("\n");

			}
			strBuf.append("}").append("\n\n");
		}
		strBuf.append("# end").append("\n\n");

		// user
		strBuf.append("# check user").append("\n");
		// The user name is cut from the id output between the first '(' and ')'; any user other
		// than root makes ABORT exit with status 1 before any product step runs. ABORT goes
		// through ECHO only, so it works even though LOG_FILE is not yet set.
		strBuf.append("USERID=`id | cut -d'(' -f2|cut -d')' -f1`").append("\n");
		strBuf.append("[ \"$USERID\" != \"root\" ] && ABORT \"User ${USERID} is not root\"").append("\n\n");

		// environment
		strBuf.append("# Environment").append("\n");
		// The log file is created world-writable (666) when missing and is appended to on every
		// run.
		strBuf.append("LOG_FILE=").append(postInstallLogFileName).append("\n");
		strBuf.append("if [ ! -f \"$LOG_FILE\" ]").append("\n");
		strBuf.append("then").append("\n");
		strBuf.append("  touch $LOG_FILE").append("\n");
		strBuf.append("  chmod 666 $LOG_FILE").append("\n");
		strBuf.append("fi").append("\n");
		// PRODUCTS bounds main's loop. Flags are written only for steps that exist and are
		// enabled, e.g. a product at position 3 with an enabled action and a disabled script gets
		// PROD_3_action=yes and no PROD_3_script, so main action runs action_3 and main script
		// skips it.
		strBuf.append("PRODUCTS=").append(postInstallProducts.size()).append("\n");
		for (int i=0; i < postInstallProducts.size(); i++)
		{
			SudoProduct product = (SudoProduct) postInstallProducts.get(i);

			SudoAction installAction = product.getPostInstallAction();
			if (installAction != null && installAction.isEnabled())
				strBuf.append("PROD_").append(i+1).append("_action=yes").append("\n");

			SudoAction installScript = product.getPostInstallScript();
			if (installScript != null && installScript.isEnabled())
				strBuf.append("PROD_").append(i+1).append("_script=yes").append("\n");

		}
		strBuf.append("# end").append("\n\n");

		// SAGENV configuration as script, if it needs an update
		SAGEnvironmentManager sem = (SAGEnvironmentManager)installerAccess.getSAGEnvironmentManager();
		StringBuffer seSb = null;
		if (sem.configNeedsUpdate())
		{
			StringWriter semSw = new StringWriter();
			sem.configAsScript(semSw);
			seSb = semSw.getBuffer();
		}
		
		// body
		strBuf.append("# Execute").append("\n");
		strBuf.append("LOG \"Start execution at `date +%c`\"").append("\n");
		if (seSb != null) {
			strBuf.append(seSb);
		}
		// Post-install runs every product's script step first and then every action step.
		strBuf.append("main script").append("\n");
		strBuf.append("main action").append("\n");
		strBuf.append("LOG \"Finished execution at `date +%c`\"").append("\n");
		strBuf.append("# end").append("\n\n");
		// EXIT_STAT is 0 only when no RUN_FUNCTION call failed; installExecute reads this exit
		// code as retCode.
		strBuf.append("[ ${EXIT_STAT} -ne 0 ] && ECHO \"An error occured. Check the log file (${LOG_FILE}).\"").append("\n");
		strBuf.append("exit ${EXIT_STAT}").append("\n");

		// PrintStream does not throw on write errors and checkError is not called, so once the
		// stream has opened the method returns true.
		scriptOut.print(strBuf.toString());
		scriptOut.close();

		// Mode 0755 makes the file executable, which the /bin/sh -c calls in installExecute need
		// because they run the path as a command.
		IFileHelper fileHelper = installerAccess.createFileHelper(postInstallScript);
		fileHelper.chmod(0755);

		return true;
	}

	// Builds the pre-uninstall script with the same delete, create, write and chmod steps as the
	// post-install script, using the pre-uninstall actions and scripts of preUninstallProducts.
	private boolean createPreUninstallScript() {
		boolean isScriptOk = false;
		PrintStream scriptOut = null;

		if(preUninstallScript.exists() )
			deleteFileSafely(preUninstallScript);

		try
		{
			isScriptOk = preUninstallScript.createNewFile();
		} catch (IOException ioe)
		{
			DebugLog.debug(12
					, "SSIPP> Failed to create sudo script file " + preUninstallScript.getAbsolutePath()
					+ " due to an IO exception. Message: " + ioe.getMessage()
					);

			return false;
		}

		if (!isScriptOk)
		{
			DebugLog.debug(12
					, "SSIPP> Failed to create sudo script file " + preUninstallScript.getAbsolutePath()
					);

			return false;
		}

		try  {
			scriptOut = new PrintStream(new FileOutputStream(preUninstallScript));
		} catch (FileNotFoundException fnfe)
		{
			DebugLog.debug(12
					, "SSIPP> Failed to create sudo script file " + preUninstallScript.getAbsolutePath()
					+ " due to an FNF exception. Message: " + fnfe.getMessage()
					);

			return false;
		}

		StringBuffer strBuf = new StringBuffer();
		strBuf.append("#!/bin/sh").append("\n");
		strBuf.append("THIS=`basename $0`").append("\n");
		strBuf.append("EXIT_STAT=0").append("\n\n");

		// common functions
		strBuf.append("ECHO() {").append("\n");
		strBuf.append("  echo \"[${THIS}] ${*}\"").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("ABORT() {").append("\n");
		strBuf.append("  ECHO \"ABORT: ${*}\"").append("\n");
		strBuf.append("  exit 1").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("LOG() {").append("\n");
		strBuf.append("  echo \"${*}\" >> $LOG_FILE").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("RUN_FUNCTION() {").append("\n");
		strBuf.append("  LOG \"Running ${*} for ${PRODUCT} ...\"").append("\n");
		strBuf.append("  eval $1 >> $LOG_FILE 2>&1").append("\n");
		strBuf.append("  run_stat=$?").append("\n");
		strBuf.append("  if [ $run_stat -ne 0 ]").append("\n");
		strBuf.append("  then").append("\n");
		strBuf.append("    ECHO \"ERROR: ${*} for ${PRODUCT} failed (${run_stat})\"").append("\n");
		strBuf.append("    LOG \"ERROR: ${*} for ${PRODUCT} failed (${run_stat})\"").append("\n");
		strBuf.append("    EXIT_STAT=${run_stat}").append("\n");
		strBuf.append("  fi").append("\n");
		strBuf.append("  return $run_stat").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("main() {").append("\n");
		strBuf.append("  FUNC=$1").append("\n");
		strBuf.append("  PROD=1").append("\n");
		strBuf.append("  while [ ${PROD} -le ${PRODUCTS} ]; do").append("\n");
		strBuf.append("    PROD_ENABLED_VAR=\\$PROD_${PROD}_${FUNC}").append("\n");
		strBuf.append("    for PROD_ENABLED in `eval echo ${PROD_ENABLED_VAR}`; do").append("\n");
		strBuf.append("      PROD_VAR=\\$PROD_${PROD}").append("\n");
		strBuf.append("      for PRODUCT in `eval echo ${PROD_VAR}`; do").append("\n");
		strBuf.append("        FUNCTION=${FUNC}_${PROD}").append("\n");
		strBuf.append("        if [ -z ${PROD_ENABLED}\"\" ]; then").append("\n");
		strBuf.append("          LOG \"Skipping ${FUNC} for product ${PRODUCT}\"").append("\n");
		strBuf.append("          continue 3").append("\n");
		strBuf.append("        fi").append("\n");
		strBuf.append("        RUN_FUNCTION ${FUNCTION}").append("\n");
		strBuf.append("      done").append("\n");
		strBuf.append("    done").append("\n");
		strBuf.append("    PROD=`expr ${PROD} + 1`").append("\n");
		strBuf.append("  done").append("\n");
		strBuf.append("}").append("\n");

		// products
		strBuf.append("# Products").append("\n");
		// Numbering is reversed here: with [A, B, C], i=2 gives PROD_1=C, i=1 gives PROD_2=B and
		// i=0 gives PROD_3=A, so products run from last to first. The action, script and flag
		// loops use the same size()-i formula, so the numbers match.
		for (int i=preUninstallProducts.size()-1; i >= 0; i--)
		{
			strBuf.append("PROD_").append(preUninstallProducts.size()-i)
			.append("=")
			.append(((SudoProduct) preUninstallProducts.get(i)).getId())
			.append("\n");
		}
		strBuf.append("# end").append("\n\n");

		// sudo actions
		strBuf.append("# Actions").append("\n");
		for (int i=preUninstallProducts.size()-1; i >= 0; i--) {
			SudoProduct product = (SudoProduct) preUninstallProducts.get(i);
			SudoAction preUninstallAction = product.getPreUninstallAction();

			strBuf.append("action_").append(preUninstallProducts.size()-i).append("() {").append("\n");
			if (preUninstallAction == null)
			{
				DebugLog.debug(13
						, "SSIPP> Product " + product.getId() + " has no a pre-uninstall sudo action."
						);

				strBuf.append("  ").append("return").append("\n");
			}
			else {
				strBuf.append("  ").append(preUninstallAction.getExecCmdString()).append("\n");
			}
			strBuf.append("}").append("\n\n");
		}
		strBuf.append("# end").append("\n\n");

		// uninstall scripts
		strBuf.append("# Scripts").append("\n");
		for (int i=preUninstallProducts.size()-1; i >= 0; i--) {
			SudoProduct product = (SudoProduct) preUninstallProducts.get(i);

			strBuf.append("script_").append(preUninstallProducts.size()-i).append("() {").append("\n");
			if (product.getPreUninstallScript() == null)
			{
				DebugLog.debug(13
						, "SSIPP> Product " + product.getId() + " has no a pre-uninstall sudo script."
						);

				strBuf.append("  ").append("return").append("\n");
			}
			else {
				strBuf.append("  ").append(product.getPreUninstallScript().getExecCmdString()).append("\n");
			}
			strBuf.append("}").append("\n\n");
		}
		strBuf.append("# end").append("\n\n");

		// user
		strBuf.append("# check user").append("\n");
		strBuf.append("USERID=`id | cut -d'(' -f2|cut -d')' -f1`").append("\n");
		strBuf.append("[ \"$USERID\" != \"root\" ] && ABORT \"User ${USERID} is not root\"").append("\n\n");

		// environment
		strBuf.append("# Environment").append("\n");
		strBuf.append("LOG_FILE=").append(preUninstallLogFileName).append("\n");
		strBuf.append("if [ ! -f \"$LOG_FILE\" ]").append("\n");
		strBuf.append("then").append("\n");
		strBuf.append("  touch $LOG_FILE").append("\n");
		strBuf.append("  chmod 666 $LOG_FILE").append("\n");
		strBuf.append("fi").append("\n");
		strBuf.append("PRODUCTS=").append(preUninstallProducts.size()).append("\n");
		for (int i=preUninstallProducts.size()-1; i >= 0; i--)
		{
			SudoProduct product = (SudoProduct) preUninstallProducts.get(i);

			// While running as the installer, any present action or script is flagged whatever its
			// enabled state; otherwise only enabled ones are flagged.
			if (product.getPreUninstallAction() != null
					&& (installerAccess.isInstaller() || product.getPreUninstallAction().isEnabled()))
				strBuf.append("PROD_").append(preUninstallProducts.size()-i).append("_action=yes").append("\n");

			if (product.getPreUninstallScript() != null
					&& (installerAccess.isInstaller() || product.getPreUninstallScript().isEnabled()))
				strBuf.append("PROD_").append(preUninstallProducts.size()-i).append("_script=yes").append("\n");

		}
		strBuf.append("# end").append("\n\n");

		// body
		strBuf.append("# Execute").append("\n");
		strBuf.append("LOG \"Start execution at `date +%c`\"").append("\n");
		// Pre-uninstall runs all action steps before all script steps, the reverse of the
		// post-install order.
		strBuf.append("main action").append("\n");
		strBuf.append("main script").append("\n");
		strBuf.append("LOG \"Finished execution at `date +%c`\"").append("\n");
		strBuf.append("# end").append("\n\n");
		strBuf.append("[ ${EXIT_STAT} -ne 0 ] && ECHO \"An error occured. Check the log file (${LOG_FILE}).\"").append("\n");
		strBuf.append("exit ${EXIT_STAT}").append("\n");

		scriptOut.print(strBuf.toString());
		scriptOut.close();

		IFileHelper fileHelper = installerAccess.createFileHelper(preUninstallScript);
		fileHelper.chmod(0755);

		return true;
	}

	// pre-install
	private boolean createPreInstallScript() {
		boolean isScriptOk = false;
		PrintStream scriptOut = null;

		// if the script exists, delete it
		if (preInstallScript.exists()) 
			deleteFileSafely(preInstallScript);

		try
		{
			isScriptOk = preInstallScript.createNewFile();
		} catch (IOException ioe)
		{
			DebugLog.debug(12
					, "SSIPP> Failed to create sudo script file " + preInstallScript.getAbsolutePath()
					+ " due to an IO exception. Message: " + ioe.getMessage()
					);

			return false;
		}

		if (!isScriptOk)
		{
			DebugLog.debug(12
					, "SSIPP> Failed to create sudo script file " + preInstallScript.getAbsolutePath()
					);

			return false;
		}

		try  {
			scriptOut = new PrintStream(new FileOutputStream(preInstallScript));
		} catch (FileNotFoundException fnfe)
		{
			DebugLog.debug(12
					, "SSIPP> Failed to create sudo script file " + preInstallScript.getAbsolutePath()
					+ " due to an FNF exception. Message: " + fnfe.getMessage()
					);

			return false;
		}

		StringBuffer strBuf = new StringBuffer();
		strBuf.append("#!/bin/sh").append("\n");
		strBuf.append("THIS=`basename $0`").append("\n");
		strBuf.append("EXIT_STAT=0").append("\n\n");

		// common functions
		strBuf.append("ECHO() {").append("\n");
		strBuf.append("  echo \"[${THIS}] ${*}\"").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("ABORT() {").append("\n");
		strBuf.append("  ECHO \"ABORT: ${*}\"").append("\n");
		strBuf.append("  exit 1").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("LOG() {").append("\n");
		strBuf.append("  echo \"${*}\" >> $LOG_FILE").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("RUN_FUNCTION() {").append("\n");
		strBuf.append("  LOG \"Running ${*} for ${PRODUCT} ...\"").append("\n");
		strBuf.append("  eval $1 >> $LOG_FILE 2>&1").append("\n");
		strBuf.append("  run_stat=$?").append("\n");
		strBuf.append("  if [ $run_stat -ne 0 ]").append("\n");
		strBuf.append("  then").append("\n");
		strBuf.append("    ECHO \"ERROR: ${*} for ${PRODUCT} failed (${run_stat})\"").append("\n");
		strBuf.append("    LOG \"ERROR: ${*} for ${PRODUCT} failed (${run_stat})\"").append("\n");
		strBuf.append("    EXIT_STAT=${run_stat}").append("\n");
		strBuf.append("  fi").append("\n");
		strBuf.append("  return $run_stat").append("\n");
		strBuf.append("}").append("\n");
		strBuf.append("main() {").append("\n");
		strBuf.append("  FUNC=$1").append("\n");
		strBuf.append("  PROD=1").append("\n");
		strBuf.append("  while [ ${PROD} -le ${PRODUCTS} ]; do").append("\n");
		strBuf.append("    PROD_ENABLED_VAR=\\$PROD_${PROD}_${FUNC}").append("\n");
		strBuf.append("    for PROD_ENABLED in `eval echo ${PROD_ENABLED_VAR}`; do").append("\n");
		strBuf.append("      PROD_VAR=\\$PROD_${PROD}").append("\n");
		strBuf.append("      for PRODUCT in `eval echo ${PROD_VAR}`; do").append("\n");
		strBuf.append("        FUNCTION=${FUNC}_${PROD}").append("\n");
		strBuf.append("        if [ -z ${PROD_ENABLED}\"\" ]; then").append("\n");
		strBuf.append("          LOG \"Skipping ${FUNC} for product ${PRODUCT}\"").append("\n");
		strBuf.append("          continue 3").append("\n");
		strBuf.append("        fi").append("\n");
		strBuf.append("        RUN_FUNCTION ${FUNCTION}").append("\n");
		strBuf.append("      done").append("\n");
		strBuf.append("    done").append("\n");
		strBuf.append("    PROD=`expr ${PROD} + 1`").append("\n");
		strBuf.append("  done").append("\n");
		strBuf.append("}").append("\n");

		// products
		strBuf.append("# Products").append("\n");
		// Uses the same reversed size()-i numbering as the pre-uninstall script, so the last
		// product in the list becomes PROD_1.
		for (int i=preInstallProducts.size()-1; i >= 0; i--)
		{
			strBuf.append("PROD_").append(preInstallProducts.size()-i)
			.append("=")
			.append(((SudoProduct) preInstallProducts.get(i)).getId())
			.append("\n");
		}
		strBuf.append("# end").append("\n\n");

		// sudo actions
		strBuf.append("# Actions").append("\n");
		for (int i=preInstallProducts.size()-1; i >= 0; i--)
		{
			SudoProduct product = (SudoProduct) preInstallProducts.get(i);
			strBuf.append("action_").append(preInstallProducts.size()-i).append("() {").append("\n");
			if (product.getPreUninstallAction() == null)
			{
				DebugLog.debug(13
						, "SSIPP> Product " + product.getId() + " has no a pre-uninstall sudo action."
						);

				strBuf.append("  ").append("return").append("\n");
			}
			else {
				strBuf.append("  ").append(product.getPreUninstallAction().getExecCmdString()).append("\n");
			}
			strBuf.append("}").append("\n\n");
		}
		strBuf.append("# end").append("\n\n");

		// user
		strBuf.append("# check user").append("\n");
		strBuf.append("USERID=`id | cut -d'(' -f2|cut -d')' -f1`").append("\n");
		strBuf.append("[ \"$USERID\" != \"root\" ] && ABORT \"User ${USERID} is not root\"").append("\n\n");

		// environment
		strBuf.append("# Environment").append("\n");
		strBuf.append("LOG_FILE=").append(preInstallLogFileName).append("\n");
		strBuf.append("if [ ! -f \"$LOG_FILE\" ]").append("\n");
		strBuf.append("then").append("\n");
		strBuf.append("  touch $LOG_FILE").append("\n");
		strBuf.append("  chmod 666 $LOG_FILE").append("\n");
		strBuf.append("fi").append("\n");
		strBuf.append("PRODUCTS=").append(preInstallProducts.size()).append("\n");
		for (int i=preInstallProducts.size()-1; i >= 0; i--)
		{
			SudoProduct product = (SudoProduct) preInstallProducts.get(i);

			// only enabled actions of products without a post-update action
			if (product.getPreUninstallAction() != null
					&& product.getPreUninstallAction().isEnabled() 
					&& product.getPostUpdateAction() == null)
				strBuf.append("PROD_").append(preInstallProducts.size()-i).append("_action=yes").append("\n");
		}
		strBuf.append("# end").append("\n\n");

		// body
		strBuf.append("# Execute").append("\n");
		strBuf.append("LOG \"Start execution at `date +%c`\"").append("\n");
		// Only action_n functions are defined in this script, so the body calls main action alone
		// and has no script step.
		strBuf.append("main action").append("\n");
		strBuf.append("LOG \"Finished execution at `date +%c`\"").append("\n");
		strBuf.append("# end").append("\n\n");
		strBuf.append("[ ${EXIT_STAT} -ne 0 ] && ECHO \"An error occured. Check the log file (${LOG_FILE}).\"").append("\n");
		strBuf.append("exit ${EXIT_STAT}").append("\n");

		scriptOut.print(strBuf.toString());
		scriptOut.close();

		// As with the other scripts, 0755 lets the file be run as a command.
		IFileHelper fileHelper = installerAccess.createFileHelper(preInstallScript);
		fileHelper.chmod(0755);

		return true;
	}
	
	// File.delete returns false instead of throwing when the file is missing or cannot be removed;
	// that is only logged, so a caller that needs the file gone must check again, as the create
	// methods do through createNewFile.
	private void deleteFileSafely(File aFile)
	{
		boolean deleteSucceeded = aFile.delete();
		if (!deleteSucceeded)
		{
			DebugLog.debug(19
						, "SSIPP> Warning: " + aFile.getPath() + " could not be deleted"
						);
		}
	}

} /* end-of-class */
