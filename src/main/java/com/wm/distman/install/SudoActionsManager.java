package com.wm.distman.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sudo products of this run (local: installed, remote: being installed) and the scripts that run their root actions.
 * <p>
 * The scripts are in the install directory: bin/beforeInstallAsRoot.sh (run before products are installed over),
 * bin/afterInstallAsRoot.sh and bin/beforeUninstallAsRoot.sh; their logs are in install/logs. Each script lists its
 * products as lines PROD_n=&lt;canonical name&gt;; the lists of the local products are read back from there, so that
 * the numbers stay those of the script that an earlier run wrote.
 */
public class SudoActionsManager implements ISudoActionsManager {

	private static final Pattern PRODUCT_LINE = Pattern.compile("^PROD_(\\d+)=(.*)$");

	private IInstallerAccess installerAccess;
	private ArrayList localSudoProductNames;
	private ArrayList remoteSudoProductNames;

	private ArrayList localSudoProducts = null;
	private ArrayList remoteSudoProducts = null;
	/** canonical name -> SudoProduct of the local products (also those only named by a script) */
	private Map localById = new HashMap();

	/** The product lists hold canonical product names (String). */
	public SudoActionsManager(IInstallerAccess installerAccess, ArrayList localSudoProductNames, ArrayList remoteSudoProductNames) {
		this.installerAccess = installerAccess;
		this.localSudoProductNames = localSudoProductNames == null ? new ArrayList() : localSudoProductNames;
		this.remoteSudoProductNames = remoteSudoProductNames == null ? new ArrayList() : remoteSudoProductNames;
		DebugLog.println("SAM> local sudo products " + this.localSudoProductNames + ", remote sudo products " + this.remoteSudoProductNames);
	}

	private InstallerProductProps ipp() {
		return installerAccess.getInstallerProductProps();
	}

	/** ArrayList of SudoProduct. */
	public synchronized ArrayList getLocalSudoProducts() {
		if (localSudoProducts == null) {
			localSudoProducts = new ArrayList();
			for (int i = 0; i < localSudoProductNames.size(); i++) {
				localSudoProducts.add(localProduct((String) localSudoProductNames.get(i)));
			}
		}
		return localSudoProducts;
	}

	/** ArrayList of SudoProduct. */
	public synchronized ArrayList getRemoteSudoProducts() {
		if (remoteSudoProducts == null) {
			remoteSudoProducts = new ArrayList();
			for (int i = 0; i < remoteSudoProductNames.size(); i++) {
				remoteSudoProducts.add(new SudoProduct(ipp(), (String) remoteSudoProductNames.get(i), false));
			}
		}
		return remoteSudoProducts;
	}

	private SudoProduct localProduct(String id) {
		SudoProduct product = (SudoProduct) localById.get(id);
		if (product == null) {
			product = new SudoProduct(ipp(), id, true);
			localById.put(id, product);
		}
		return product;
	}

	/** The local products of the pre-install script, in its order (index i is PROD_(size-i)); a new list. */
	public ArrayList getLocalPreInstallProducts() {
		return localScriptProducts(getPreInstallScriptFile(), true);
	}

	/** The local products of the post-install script, in its order (index i is PROD_(i+1)); a new list. */
	public ArrayList getLocalPostInstallProducts() {
		return localScriptProducts(getPostInstallScriptFile(), false);
	}

	/** The local products of the pre-uninstall script, in its order (index i is PROD_(size-i)); a new list. */
	public ArrayList getLocalPreUninstallProducts() {
		return localScriptProducts(getPreUninstallScriptFile(), true);
	}

	/**
	 * The products that script lists, as local SudoProducts, followed (reversed: preceded) by the local
	 * sudo products that it does not list.
	 */
	private synchronized ArrayList localScriptProducts(File script, boolean reversed) {
		TreeMap numbered = new TreeMap();
		if (script.isFile()) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(script));
				String line;
				while ((line = in.readLine()) != null) {
					Matcher m = PRODUCT_LINE.matcher(line.trim());
					if (m.matches() && m.group(2).trim().length() > 0) {
						numbered.put(Integer.valueOf(m.group(1)), m.group(2).trim());
					}
				}
			} catch (IOException ioe) {
				DebugLog.println("SAM> cannot read " + script + ": " + ioe);
			} finally {
				DistManUtils.safeClose(in);
			}
		}
		ArrayList result = new ArrayList();
		for (java.util.Iterator it = numbered.values().iterator(); it.hasNext();) {
			SudoProduct product = localProduct((String) it.next());
			if (reversed) {
				result.add(0, product);
			} else {
				result.add(product);
			}
		}
		ArrayList locals = getLocalSudoProducts();
		for (int i = 0; i < locals.size(); i++) {
			Object product = locals.get(i);
			if (!result.contains(product)) {
				if (reversed) {
					result.add(0, product);
				} else {
					result.add(product);
				}
			}
		}
		DebugLog.println("SAM> local products of " + script.getName() + ": " + result);
		return result;
	}

	/** The local products selected for removal. */
	public String[] getEnabledLocalProducts() {
		return ipp().getEnabledLocalProducts();
	}

	/** The actions of the remote and local sudo products. */
	@Override
	public ISudoAction[] getSudoActions() {
		ArrayList actions = new ArrayList();
		ArrayList[] lists = new ArrayList[] { getRemoteSudoProducts(), getLocalSudoProducts() };
		for (int l = 0; l < lists.length; l++) {
			for (int i = 0; i < lists[l].size(); i++) {
				SudoAction[] a = ((SudoProduct) lists[l].get(i)).getActions();
				for (int j = 0; j < a.length; j++) {
					actions.add(a[j]);
				}
			}
		}
		return (ISudoAction[]) actions.toArray(new ISudoAction[actions.size()]);
	}

	@Override
	public File getPreInstallScriptFile() {
		return file("bin", "beforeInstallAsRoot.sh");
	}

	@Override
	public File getPreInstallLogFile() {
		return file("install" + File.separator + "logs", "beforeInstallAsRoot.log");
	}

	@Override
	public File getPostInstallScriptFile() {
		return file("bin", "afterInstallAsRoot.sh");
	}

	@Override
	public File getPostInstallLogFile() {
		return file("install" + File.separator + "logs", "afterInstallAsRoot.log");
	}

	@Override
	public File getPreUninstallScriptFile() {
		return file("bin", "beforeUninstallAsRoot.sh");
	}

	@Override
	public File getPreUninstallLogFile() {
		return file("install" + File.separator + "logs", "beforeUninstallAsRoot.log");
	}

	/**
	 * installDir/dir/name; dir is created when the install directory exists. A run without an
	 * install directory (-writeImageScript) has no scripts: a name in the temp dir that is not made.
	 */
	private File file(String dir, String name) {
		String root = installerAccess.getInstallDir();
		File installDir = root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "noInstallDir");
		File d = new File(installDir, dir);
		if (installDir.isDirectory() && !d.isDirectory() && !d.mkdirs()) {
			DebugLog.println("SAM> cannot create " + d);
		}
		return new File(d, name);
	}
}
