package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DMProgressBar;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerProgressGroupPanel;
import com.wm.distman.install.ISudoActionsManager;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.SudoActionsManager;
import com.wm.distman.install.SudoProduct;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/** Panel that shows the progress of sudo actions and scripts.
 */
public class SudoScriptsProgressPanel extends GenericInstallerProgressGroupPanel {

	private String sudoPassword = null;
	protected ISudoActionsManager sudoManager = null;
	protected DMLabel progressLabel = null;
	protected String progressText = null;
	protected String footerText = null;
	protected int progressBarProgress = 0;
	protected DMLabel footerLabelCopy;
	protected DMProgressBar progressBarCopy;

	protected File preInstallScript;
	protected String preInstallLogFileName;
	protected File postInstallScript;
	protected String postInstallLogFileName;
	protected File preUninstallScript;
	protected String preUninstallLogFileName;

	protected InstallerProductProps ipp;

	protected ArrayList postInstallActions;

	protected ArrayList preInstallProducts;
	protected ArrayList postInstallProducts;
	protected ArrayList preUninstallProducts;
	protected ArrayList localPreInstallProducts;
	protected ArrayList localPostInstallProducts;
	protected ArrayList localPreUninstallProducts;

	/** Root/Admin option. */
	protected boolean isRootInstall = false;

	/** This panel is console enabled. */
	public boolean isConsoleEnabled() {
		return true;
	}

	/** This panel is silent enabled. */
	public boolean isSilentEnabled() {
		return true;
	}

	/** To enable this panel, the API call installerAccess.getSudoActionsManager() must return a non-null object. */
	public boolean isPanelEnabled() {
		// Only Unix/Linux.
		if (DistManUtils.isAnyWindows()) {
			return false;
		}

		// If the feature is not enabled in the installer code, do not even get the ISudoActionsManager.
		if (!installerAccess.isFeatureEnabled("ISudoActionsManager")) {
			return false;
		}

		// Side effect: sudoManager is set here and used later by sortSudoActions.
		sudoManager = installerAccess.getSudoActionsManager();

		if (sudoManager == null) {
			DebugLog.debug(16, "SSPP> SudoActionsManager is null. This panel will not show up.");
			return false;
		}

		if (installerAccess.isImageWriterInstall()) {
			return false;
		}

		if (installerAccess.isEditScriptInstall()) {
			return false;
		}

		return true;
	}

	protected boolean init() {
		// determine if these scripts are going to be run as root or not
		if (DistManUtils.isRoot(true, true)) {
			isRootInstall = true;
		}

		// The lists are reset on each init. sortSudoActions replaces them with the manager's
		// lists.
		preInstallProducts = new ArrayList();
		postInstallProducts = new ArrayList();
		preUninstallProducts = new ArrayList();

		return true;
	}

	protected boolean installInit() {
		return init();
	}

	/** Adds the specific uninstall init code for this panel. */
	@Override
	protected boolean uninstallInit() {
		return init();
	}

	protected boolean sortSudoActions() {
		// The manager must be a SudoActionsManager; any other implementation throws
		// ClassCastException here.
		SudoActionsManager sam = (SudoActionsManager) sudoManager;
		ArrayList localSudoProducts = sam.getLocalSudoProducts();
		ArrayList remoteSudoProducts = sam.getRemoteSudoProducts();
		ipp = installerAccess.getInstallerProductProps();
		String[] enabledRemoteProducts = ipp.getEnabledRemoteProducts();

		preInstallProducts = sam.getLocalPreInstallProducts();
		postInstallProducts = sam.getLocalPostInstallProducts();
		preUninstallProducts = sam.getLocalPreUninstallProducts();

		SudoProduct local;
		SudoProduct localPrevious;
		String localName;
		SudoProduct remote;
		String remoteName;
		boolean foundUpgradeProduct;

		for ( int i=0; i<localSudoProducts.size(); i++ ) {
			foundUpgradeProduct = false;

			local = (SudoProduct)localSudoProducts.get(i);
			localName = local.getName();

			for ( int j=0; j<remoteSudoProducts.size(); j++ ) {
				remote = (SudoProduct)remoteSudoProducts.get(j);
				remoteName = remote.getName();

				if ( localName.equals(remoteName) ) {
					// This remote product is upgrade of the local
					remote.setLocalToUpgrade(local);
					foundUpgradeProduct = true;

					// Pre-install
					local.enablePreInstallAction();
					if ( ! preInstallProducts.contains(local) ) {
						preInstallProducts.add(local);
					}

					// Pre-Uninstall the remote counterpart of the local product
					remote.enablePreUninstallAction();
					remote.enablePreUninstallScript();
					if ( preUninstallProducts.contains(local) ) {
						// The remote replaces its local counterpart in place, keeping its position
						// in the pre-uninstall order.
						preUninstallProducts.set(preUninstallProducts.indexOf(local), remote);
					}
					else {
						preUninstallProducts.add(remote);
					}

					// Local sudo products that the upgraded product depends on are inserted before it
					// in the pre-install and post-install lists.
					int index = (preInstallProducts.size()-1);
					// When local is not in the post-install list, dependencies are appended at its
					// end.
					int postIndex = postInstallProducts.contains(local) ? postInstallProducts.indexOf(local) : postInstallProducts.size();
					// Only products earlier in the local list are checked.
					for ( int k=0; k<i; k++ ) {
						localPrevious = (SudoProduct)localSudoProducts.get(k);

						// Only direct dependencies are considered.
						if ( local.dependsOn(localPrevious) ) {
							localPrevious.enablePreInstallAction();
							if ( ! preInstallProducts.contains(localPrevious) ) {
								preInstallProducts.add(index, localPrevious);
							}

							localPrevious.enablePostInstallAction();
							if ( ! postInstallProducts.contains(localPrevious) ) {
								postInstallProducts.add(postIndex, localPrevious);
							}
						}
					}

					// Only the first remote with the same name is taken as the upgrade.
					break;
				}
			}		// end for (remote products)

			// No upgrade found for this local product
			if ( foundUpgradeProduct == false ) {
				local.enablePreUninstallAction();
				local.enablePreUninstallScript();
				if ( ! preUninstallProducts.contains(local) ) {
					preUninstallProducts.add(local);
				}

				// Check whether a pre-install product depends on this local product.
				String[] result;
				if ( preInstallProducts != null ) {
					// size() is read on every pass, so products added during this loop are checked
					// as well.
					for ( int j=0; j<preInstallProducts.size(); j++ ) {
						result = ipp.getTargetDependProducts(new String[] { ((SudoProduct)preInstallProducts.get(j)).getId() }, local.getId());
						if ( result != null && result.length > 0 ) {
							local.enablePreInstallAction();
							if ( ! preInstallProducts.contains(local) ) {
								preInstallProducts.add(local);
							}

							local.enablePostInstallAction();
							if ( ! postInstallProducts.contains(local) ) {
								postInstallProducts.add(local);
							}
						}
					}
				}

				// Check whether an enabled remote product requires this local product.
				for ( int j=0; j<enabledRemoteProducts.length; j++ ) {
					if ( local.isRequiredBy(enabledRemoteProducts[j]) ) {
						local.enablePreInstallAction();
						if ( ! preInstallProducts.contains(local) ) {
							preInstallProducts.add(local);
						}

						local.enablePostInstallAction();
						if ( ! postInstallProducts.contains(local) ) {
							postInstallProducts.add(local);
						}
						// One requiring product is enough to enable this local product.
						break;
					}
				}		// end for (remote products)
			}
		}		// end for (local products)

		// Sort the enabled remote products by dependency.
		String[] sortedRemoteProducts;

		for ( int i=0; i<enabledRemoteProducts.length; i++ ) {
			if ( i == 0 ) {
				DebugLog.debug(16, "SSIPP> enabled remote products: ");
			}
			DebugLog.debug(16, "SSIPP>     " + i + ". " + enabledRemoteProducts[i]);
		}

		// Sort a copy so the array returned by ipp keeps its own order.
		sortedRemoteProducts = new String[enabledRemoteProducts.length];
		System.arraycopy(enabledRemoteProducts, 0, sortedRemoteProducts, 0, enabledRemoteProducts.length);

		ArrayList usedNodes;

		int last = 0;
		int current = 0;
		int top = sortedRemoteProducts.length - 1;
		usedNodes = new ArrayList();
		String swap;

		// Bubbles dependents toward the end of the array. For position top, any earlier product
		// that depends on the product at top is swapped into top and the scan repeats. Once
		// nothing earlier depends on it, top moves down. Example: [A, B] with A depending on B
		// swaps to [B, A]; the next pass finds no dependency, so the result is [B, A].
		while ( top > 0 ) {

			last = current;
			current = 0;
			boolean noCycle = true;
			DebugLog.debug(16, "sortedRemoteProducts[" + top + "]=" + sortedRemoteProducts[top]);

			for ( int j=0; j<top; j++ ) {
				DebugLog.debug(16, "sortedRemoteProducts[" + j + "]=" + sortedRemoteProducts[j]);

				if ( depends(sortedRemoteProducts[j], sortedRemoteProducts[top]) ) {
					DebugLog.debug(16, "Remote product " + sortedRemoteProducts[j] + " depends on " + sortedRemoteProducts[top] + ".");

					if ( ! usedNodes.contains(sortedRemoteProducts[j]) ) {
						// swap elements
						DebugLog.debug(16, "Swapping the products.");
						usedNodes.add(sortedRemoteProducts[j]);
						swap = sortedRemoteProducts[top];
						sortedRemoteProducts[top] = sortedRemoteProducts[j];
						sortedRemoteProducts[j] = swap;
						current++;
					} else {
						// used node; let's detect cycles, add the last selected node as a top level
						if ( usedNodes.size() > 1 ) {
							DebugLog.debug(16, "Cycle detected: " + usedNodes.toString() + ". Using the last selected as a top level element: " + usedNodes.get(usedNodes.size()-1));
							top--;

							DebugLog.debug(16, "Decreasing index to " + top + "; current=" + current + ", last=" + last);

							usedNodes = new ArrayList();
							noCycle = false;
							break;		// go to next element
						}
					}
				} else {
					DebugLog.debug(16, "Remote product " + sortedRemoteProducts[j] + " does NOT depend on " + sortedRemoteProducts[top]);
				}
			}		// end loop (for j=0; j<top; j++)

			// No swap and no cycle means position top is final. usedNodes restarts with the new
			// top element, so meeting it again after it has been swapped away counts as already
			// used.
			if ( noCycle && current == 0 ) {
				top --;
				usedNodes = new ArrayList();
				usedNodes.add(sortedRemoteProducts[top]);
				DebugLog.debug(16, "Decrease index to " + top + "; current=" + current + ", last=" + last);
			} else {
				DebugLog.debug(16, "Repeat the sort for index " + top + "; current=" + current + ", last=" + last);
			}
		}		// end loop (while top>0)

		for ( int i=0; i<sortedRemoteProducts.length; i++ ) {
			if ( i == 0 ) {
				DebugLog.debug(16, "SSIPP> sorted remote products: ");
			}
			DebugLog.debug(16, "SSIPP>     " + i + ". " + sortedRemoteProducts[i]);
		}

		// *************************
		//   PROCESS REMOTE PRODUCTS
		// *************************

		String remoteId;
		SudoProduct remoteSudoProduct;

		// Remote products are appended in sorted order, so a product is added after the products
		// it depends on.
		for ( int i=0; i<sortedRemoteProducts.length; i++ ) {
			remoteId = sortedRemoteProducts[i];

			for ( int j=0; j<remoteSudoProducts.size(); j++ ) {
				remoteSudoProduct = (SudoProduct)remoteSudoProducts.get(j);
				if ( remoteSudoProduct.getId().equals(remoteId) ) {

					remoteSudoProduct.enablePreInstallAction();
					remoteSudoProduct.enablePostInstallAction();
					remoteSudoProduct.enablePostInstallScript();
					remoteSudoProduct.enablePreUninstallAction();
					remoteSudoProduct.enablePreUninstallScript();

					// Each list must already hold the local product being upgraded. Otherwise
					// indexOf returns -1 and set throws IndexOutOfBoundsException. The remote
					// takes the local's slot, so the order built above is kept.
					if ( remoteSudoProduct.isUpgrade() ) {
						DebugLog.debug(16, "Remote product " + remoteSudoProduct.getId() + " is upgrade of local product " + remoteSudoProduct.getLocalToUpgrade());
						// replace the local product with the remote product that upgrades it
						preInstallProducts.set(preInstallProducts.indexOf(remoteSudoProduct.getLocalToUpgrade()), remoteSudoProduct);
						postInstallProducts.set(postInstallProducts.indexOf(remoteSudoProduct.getLocalToUpgrade()), remoteSudoProduct);
						// The upgrade loop above already put the remote here, so this set normally
						// does not run.
						if ( ! preUninstallProducts.contains(remoteSudoProduct) ) {
							preUninstallProducts.set(preUninstallProducts.indexOf(remoteSudoProduct.getLocalToUpgrade()), remoteSudoProduct);
						}

						// Upgrades keep their slot and are not appended again below.
						continue;
					}

					DebugLog.debug(16, "Adding remote sudo product " + remoteSudoProduct.getId());

					// Not an upgrade: add the remote product to the action lists.
					preInstallProducts.add(remoteSudoProduct);
					if ( ! preInstallProducts.contains(remoteSudoProduct) ) {
						preInstallProducts.add(remoteSudoProduct);
					}
					if ( ! postInstallProducts.contains(remoteSudoProduct) ) {
						postInstallProducts.add(remoteSudoProduct);
					}
					if ( ! preUninstallProducts.contains(remoteSudoProduct) ) {
						preUninstallProducts.add(remoteSudoProduct);
					}
				}
			}
		}

		// *************************************************************
		//    SORTED PRODUCTS, BOTH LOCAL AND REMOTE
		// *************************************************************

		DebugLog.debug(16, "SSIPP> Sorted pre-install products: [", false);
		for ( int i=0; i<preInstallProducts.size(); i++ ) {
			if ( i > 0 ) {
				DebugLog.debug(16, ", ", false);
			}

			DebugLog.debug(16, ((SudoProduct)preInstallProducts.get(i)).getId(), false);
		}
		DebugLog.debug(16, "]");

		DebugLog.debug(16, "SSIPP> Sorted pre-uninstall products: [", false);
		for ( int i=0; i<preUninstallProducts.size(); i++ ) {
			if ( i > 0 ) {
				DebugLog.debug(16, ", ", false);
			}

			DebugLog.debug(16, ((SudoProduct)preUninstallProducts.get(i)).getId(), false);
		}
		DebugLog.debug(16, "]");

		DebugLog.debug(16, "SSIPP> Sorted post-install products: [", false);
		for ( int i=0; i<postInstallProducts.size(); i++ ) {
			if ( i > 0 ) {
				DebugLog.debug(16, ", ", false);
			}

			DebugLog.debug(16, ((SudoProduct)postInstallProducts.get(i)).getId(), false);
		}
		DebugLog.debug(16, "]");

		return true;
	}

	/** Returns true if sourceProduct depends on targetProduct.
	 * @param sourceProduct The product to verify dependency of.
	 * @param targetProduct The product to verify dependency to.
	 */
	protected boolean depends(String sourceProduct, String targetProduct) {
		String[] result;

		// A dependency counts if ipp reports targetProduct as a target dependency of
		// sourceProduct. It also counts if any sudoAfterRegexp entry of sourceProduct matches
		// targetProduct.
		result = ipp.getTargetDependProducts(new String[] { targetProduct }, sourceProduct);
		if ( result != null && result.length > 0 && result[0].equals(targetProduct) ) {
			return true;
		}

		String dependString = ipp.getProp(sourceProduct, "sudoAfterRegexp");
		if ( dependString == null ) {		// no properties
			return false;
		}

		String[] sudoDeps = DistManUtils.scalarToArray2(dependString);

		String dep;

		for ( int i=0; i<sudoDeps.length; i++ ) {
			dep = sudoDeps[i];
			if ( DistManUtils.productsMatch(dep, new String[] { targetProduct }) != null ) {
				return true;
			}
		}

		return false;
	}

	/** This panel is also enabled during installation. */
	public boolean isInstallPanelEnabled() {
		return isPanelEnabled();
	}

	/** This panel is also enabled during uninstallation. */
	public boolean isUninstallPanelEnabled() {
		return isPanelEnabled();
	}

	/** Returns the sudo password, read from the SUDO.Password install variable. */
	protected String getSudoPassword() {
		// The value is cached once found. A null result is looked up again on the next call.
		if ( sudoPassword == null ) {
			// try to get it from installer variables
			try {
				sudoPassword = (String) installerAccess.getInstallVar("SUDO.Password");
			}
			catch ( IllegalAccessException e ) {
				DebugLog.debug(12, "SSPP> Exception while reading install variable SUDO.Password. Message: " + e.getMessage());
			}

			if ( sudoPassword == null ) {
				DebugLog.debug(16, "SSPP> Skipping sudo scripts execution because sudo password is not set.");
			}
		}
		return sudoPassword;
	}

	private void setTextProgress(String newProgressText, String newFooterText, int newProgressBarProgress) {
		// This is the console interface
		if ( consoleInstall ) {
			// -1 leaves the progress bar unchanged. The console shows no text updates.
			if ( newProgressBarProgress != -1 ) {
				installerAccess.getConsoleProgressBar().update(newProgressBarProgress);
			}
			return;
		}

		// Set the copies used on the other thread for the GUI update
		footerLabelCopy = footerLabel;
		progressBarCopy = progressBar;
		footerText = newFooterText;
		progressText = newProgressText;
		progressBarProgress = newProgressBarProgress;
		synchronized ( this ) {
			EventQueue.invokeLater(
				new Runnable() {
					@Override
					public void run() {
						if ( progressText != null ) {
							progressLabel.setText(progressText);
						}
						if ( footerText != null ) {
							footerLabelCopy.setText(footerText);
						}
						if ( progressBarProgress != -1 ) {
							progressBarCopy.setValue(progressBarProgress);
						}
					}
				}
			);
		}
		// Yield this thread
		Thread.yield();
	}

	/** Sets up the panel for installation.
	 * @return true
	 */
	public boolean installSetupGUI() {
		return beginPanel(true);
	}

	/** Sets up the panel for uninstallation.
	 * @return true
	 */
	public boolean uninstallSetupGUI() {
		return beginPanel(false);
	}

	public boolean beginPanel(boolean install) {
		// Set the layout
		GridBagLayout gBL = new GridBagLayout();
		GridBagConstraints gBC = new GridBagConstraints();
		gBC.fill = GridBagConstraints.BOTH;
		gBC.gridx = 0;
		gBC.gridy = 0;
		gBC.gridwidth = GridBagConstraints.REMAINDER;
		gBC.gridheight = GridBagConstraints.REMAINDER;
		gBC.ipadx = 0;
		gBC.ipady = 0;
		gBC.insets = new Insets(6,6,6,6);
		gBC.anchor = GridBagConstraints.NORTHWEST;
		gBC.weightx = 1;
		gBC.weighty = 1;

		// Initialize the super panel
		installerAccess.getPanel().removeAll();
		installerAccess.getPanel().setLayout(gBL);

		if ( install ) {
			progressLabel = new DMLabel(msg("SudoScriptsProgressPanel.displayTextInstall"));
		} else {
			progressLabel = new DMLabel(msg("SudoScriptsProgressPanel.displayTextUninstall"));
		}
		gBL.setConstraints(progressLabel, gBC);
		installerAccess.getPanel().add(progressLabel);

		return true;
	}

	/** Executes a single command under sudo, and pipes the given password to the process.
	 */
	protected Object[] execSudoCommand(String[] command, String[] env, String password) throws IllegalArgumentException, InterruptedException, IOException {
		if ( command == null ) {
			throw new IllegalArgumentException("Sudo command cannot be null.");
		}
		if ( password == null ) {
			throw new IllegalArgumentException("Sudo password cannot be null.");
		}

		// Removing cached credentials makes sudo ask for the password, so the prompt can be seen
		// and the password checked. The call in finally removes them again afterwards.
		sudoCleanup();

		// Four sudo options come before the command. Example: {"sh", "x.sh"} becomes sudo -p
		// password: -S sh x.sh, six elements.
		String[] sudoCommand = new String[command.length + 4];
		sudoCommand[0] = "sudo";
		sudoCommand[1] = "-p";
		// -p sets the prompt text searched for below, and -S makes sudo read the password from
		// stdin.
		sudoCommand[2] = "password:";
		sudoCommand[3] = "-S";

		System.arraycopy(command, 0, sudoCommand, 4, command.length);

		StringBuffer strSudoCommand = new StringBuffer(sudoCommand[0]);
		for ( int i=1; i<sudoCommand.length; i++ ) {
			strSudoCommand.append(" ").append(sudoCommand[i]);
		}

		// The limit applies to the space-joined command line.
		if ( strSudoCommand.length() > InstallerServerGlobals.MAX_COMMAND_EXEC_CHARS ) {
			throw new IllegalArgumentException("Sudo command is too long to be executed: " + strSudoCommand.length() + " characters. The command is: " + strSudoCommand.toString());
		}

		Process process = Runtime.getRuntime().exec(sudoCommand, env, null);

		boolean isRunning = true;
		int exitCode = -1;

		InputStream pOut = process.getInputStream();
		InputStream pErr = process.getErrorStream();
		PrintWriter pIn = null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();

		try {
			boolean isPasswordAlreadySent = false;
			int c;
			String str;

			while (isRunning) {
				try {
					c = 0;
					// available() keeps the loop from blocking. Output past 1,000,000 bytes is
					// still read but dropped, so the process can keep writing.
					while ( pOut.available() > 0 ) {
						c = pOut.read();
						if ( out.size() < 1000000L ) {
							out.write(c);
						}
					}
					while ( pErr.available() > 0 ) {
						c = pErr.read();
						if ( err.size() < 1000000L ) {
							err.write(c);
						}
					}

					// The -p option sets the prompt that sudo writes to the error output.
					str = new String(err.toByteArray()).toLowerCase();
					if ( password != null && str.indexOf("password:") >= 0 ) {
						// pIn is closed in the finally block
						pIn = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
						pIn.println(password);
						pIn.flush();
						DebugLog.debug(15, "SSPP> Password piped to stdin.");

						// A second prompt means the password was rejected.
						if ( isPasswordAlreadySent ) {
							process.destroy();
							throw new IllegalArgumentException("Wrong sudo password.");
						}

						isPasswordAlreadySent = true;

						err.reset();		// clean before next is piped
					}

					// While the process runs, exitValue throws and the loop waits 500 ms before
					// polling again.
					exitCode = process.exitValue();		// if not running, this throws an IllegalThreadStateException
					isRunning = false;					// go out of the cycle
				}
				catch ( IllegalThreadStateException e ) {
					Thread.sleep(500L);
				}
			}
			// Result: standard output, error output and the exit code as an Integer. The exit code
			// stays -1 only if the loop never reached exitValue.
			return new Object[] { out.toString(), err.toString(), exitCode };
		}
		finally {
			try {
				pOut.close();
				pErr.close();
				if ( pIn != null ) {	// pIn will be null if sudo does not request a password.
					pIn.close();
				}

				if ( out != null ) {
					out.flush();
					out.close();
				}
				if ( err != null ) {
					err.flush();
					err.close();
				}
			}
			catch ( IOException e ) {
			}

			sudoCleanup();
		}
	}

	/** Executes a single command and returns its output, error output and exit code.
	 */
	protected Object[] execCommand(String[] command, String[] env) throws IllegalArgumentException, InterruptedException, IOException {
		if ( command == null ) {
			throw new IllegalArgumentException("Sudo command cannot be null.");
		}

		// An empty command array throws ArrayIndexOutOfBoundsException here. The parts are joined
		// without separators for the length check.
		StringBuffer strCommand = new StringBuffer(command[0]);
		for ( int i=1; i<command.length; i++ ) {
			strCommand.append(command[i]);
		}

		if ( strCommand.length() > InstallerServerGlobals.MAX_COMMAND_EXEC_CHARS ) {
			throw new IllegalArgumentException("Sudo command is too long to be executed: " + strCommand.length() + " characters. The command is: " + strCommand.toString());
		}

		Process process = Runtime.getRuntime().exec(command, env, null);

		boolean isRunning = true;
		int exitCode = -1;

		InputStream pOut = process.getInputStream();
		InputStream pErr = process.getErrorStream();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();

		try {
			int c;

			while ( isRunning ) {
				try {
					c = 0;
					while ( pOut.available() > 0 ) {
						c = pOut.read();
						if ( out.size() < 1000000L ) {
							out.write(c);
						}
					}
					while ( pErr.available() > 0 ) {
						c = pErr.read();
						if ( err.size() < 1000000L ) {
							err.write(c);
						}
					}

					// Same polling as in execSudoCommand, without password handling or credential
					// cleanup.
					exitCode = process.exitValue();		// if not running, this throws an IllegalThreadStateException
					isRunning = false;					// go out of the cycle
				}
				catch ( IllegalThreadStateException e ) {
					Thread.sleep(500L);
				}
			}
			return new Object[] { out.toString(), err.toString(), exitCode };
		}
		finally {
			try {
				pOut.close();
				pErr.close();

				if ( out != null ) {
					out.flush();
					out.close();
				}
				if ( err != null ) {
					err.flush();
					err.close();
				}
			}
			catch ( IOException e ) {}
		}
	}

	protected void sudoCleanup() {
		// sudo -K removes the user's cached sudo credentials.
		try {
			// Failure only logs a hint, and the caller continues.
			DistManUtils.execCommand(new String[] { "sudo", "-K" }, null, true);
		}
		catch ( Exception e ) {
			DebugLog.debug(13, "SSPP> Cannot remove user's sudo timestamp. To clean up the terminal, execute the command: sudo -K");
		}
	}
}
