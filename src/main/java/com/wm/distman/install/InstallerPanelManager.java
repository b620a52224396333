package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

/**
 * Keeps the installer's live list of panels (an {@link InstallerPanelStore}) while the walk runs:
 * panels insert and remove panels, keyed by class name, ordered by stage, rankBias and
 * before/after/rightBefore.
 * <p>
 * The list starts with the core's own panels (the install directory, the product selection,
 * the dependency check, the jar download). The jar download inserts the rest: every
 * {@link CustomPanel} class of the installer and of the loaded product jars, and the panels
 * that product props name (&lt;product&gt;/panels/&lt;name&gt;).
 */
public class InstallerPanelManager {

	/** Package of the installer's own custom panels, as a path. */
	static final String CUSTOM_PANEL_PATH = "com/wm/distman/custominstall/";

	static final String INSTALL_DIR_PANEL = "com.wm.distman.custominstall.InstallDirWizardPanel";
	static final String COMPONENT_SELECT_PANEL = "com.wm.distman.custominstall.ComponentSelectWizardPanel";
	static final String COMPONENT_DEPENDENCY_PANEL = "com.wm.distman.custominstall.ComponentDependencyConditionPanel";
	static final String DL_JARS_PANEL = "com.wm.distman.custominstall.DLJarsProgressPanel";

	private static final String MISSING_PREFIX = "Missing";

	private final IInstallerAccess installerAccess;

	private final InstallerPanelStore store = new InstallerPanelStore();

	/** class names that insertCustomInstallerPanels put in, to take out what is no longer wanted */
	private final Set<String> customInserted = new HashSet<String>();

	/** the @CustomPanel classes of the installer itself, found once */
	private List<Class> installerPanelClasses = null;

	InstallerPanelManager(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
	}

	InstallerPanelStore getStore() {
		return store;
	}

	/** Puts the core's own panels into the list (they carry no @CustomPanel). */
	void addCorePanels() {
		// Within the product-selection stage, the ranks -30, -20 and -10 order component
		// selection, the dependency check and the jar download in that sequence.
		addCorePanel(INSTALL_DIR_PANEL, PanelTypes.WIZARD_PANEL, InstallerPanelStore.CORE_START_STAGE, 0);
		addCorePanel(COMPONENT_SELECT_PANEL, PanelTypes.WIZARD_PANEL, Stages.PRODSELECT_STAGE_NUMBER, -30);
		addCorePanel(COMPONENT_DEPENDENCY_PANEL, "ConditionPanel", Stages.PRODSELECT_STAGE_NUMBER, -20);
		addCorePanel(DL_JARS_PANEL, PanelTypes.PROGRESS_PANEL, Stages.PRODSELECT_STAGE_NUMBER, -10);
		store.sort();
	}

	private void addCorePanel(String className, String type, int stage, int rankBias) {
		String name = className.substring(className.lastIndexOf('.') + 1);
		// Core panels carry the "CoreInstallerType" flag and no before/after/rightBefore and no
		// panel node.
		store.add(new InstallerPanelStore.Entry(className, name, type, stage, rankBias, null, null, null,
			new String[] { "CoreInstallerType" }, null, null));
	}

	// ------------------------------------------------------------------------------------
	// custom panels
	// ------------------------------------------------------------------------------------

	/**
	 * Inserts the panels of the installer and of the enabled products (the @CustomPanel classes of
	 * their jars and the panels their props name), except the panel names that are keys of
	 * disabledPanels.
	 */
	public void insertCustomInstallerPanels(Hashtable disabledPanels) {
		insertCustomPanels(disabledPanels, true);
	}

	/** Inserts the panels of the installer and of the local products (uninstall). */
	public void insertCustomInstallerPanels() {
		insertCustomPanels(null, false);
	}

	/**
	 * Every method that changes the list or customInserted is synchronized on this manager, so
	 * inserts and removes made by panels during the walk do not interleave.
	 */
	private synchronized void insertCustomPanels(Hashtable disabledPanels, boolean remote) {
		DebugLog.println("IPM> insertCustomInstallerPanels, " + (remote ? "remote" : "local") + " products");
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		List<InstallerPanelStore.Entry> wanted = new ArrayList<InstallerPanelStore.Entry>();

		// the installer's own panels
		List<Class> own = findInstallerPanelClasses();
		for (int i = 0; i < own.size(); i++) {
			wanted.add(entryFromAnnotation(own.get(i)));
		}

		// the @CustomPanel classes of the loaded product jars
		String[] products = remote ? ipp.getRemoteProducts() : ipp.getLocalProducts();
		wanted.addAll(productJarPanels(ipp, products));

		// the panels that the props of the products name
		if (products != null) {
			for (int i = 0; i < products.length; i++) {
				String product = products[i];
				// The language pack panel inserts the panels of the chosen language packs. Their
				// props panels are not taken here.
				if (ipp.productIsLanguagePackType(product)) {
					// the language pack panel inserts the panels of the chosen language packs
					continue;
				}
				// A product takes part only when it is enabled or of uninstall type.
				// productJarPanels applies the same rule.
				if (!ipp.productIsEnabled(product) && !ipp.productIsUninstallType(product)) {
					continue;
				}
				String[] panels = ipp.getInstallerPanels(product);
				for (int j = 0; panels != null && j < panels.length; j++) {
					String canon = product + "/panels/" + panels[j];
					if (skipInMode(ipp, product, canon)) {
						continue;
					}
					InstallerPanelStore.Entry e = entryFromProps(canon);
					if (e != null) {
						wanted.add(e);
					}
				}
			}
		}
		// panels that always run for the local products that have them
		if (remote && installerAccess.isFeatureEnabled("getAlwaysExecutePanels")) {
			String[] local = ipp.getLocalProducts();
			for (int i = 0; local != null && i < local.length; i++) {
				String[] always = ipp.getAlwaysExecutePanels(local[i]);
				for (int j = 0; always != null && j < always.length; j++) {
					InstallerPanelStore.Entry e = entryFromProps(always[j]);
					if (e != null) {
						wanted.add(e);
					}
				}
			}
		}

		// take out what an earlier call inserted and is no longer wanted
		Set<String> wantedClasses = new HashSet<String>();
		// Disabled entries are kept out of wantedClasses. A panel that an earlier call inserted
		// and that is disabled now is therefore removed by the next loop.
		for (int i = 0; i < wanted.size(); i++) {
			InstallerPanelStore.Entry e = wanted.get(i);
			if (isDisabled(disabledPanels, e)) {
				DebugLog.println("IPM> panel " + e.name + " (" + e.className + ") is disabled");
				continue;
			}
			wantedClasses.add(e.className);
		}
		// This loop walks a copy because it removes from customInserted as it goes. Iterating the
		// set itself while removing would throw ConcurrentModificationException.
		for (Iterator it = new ArrayList<String>(customInserted).iterator(); it.hasNext();) {
			String className = (String) it.next();
			if (!wantedClasses.contains(className)) {
				DebugLog.println("IPM> panel " + className + " is no longer wanted");
				store.remove(className);
				customInserted.remove(className);
			}
		}
		// The entries are offered in the order they were collected: the installer's own panels
		// first, then product jar classes, then props panels, then always-execute panels.
		for (int i = 0; i < wanted.size(); i++) {
			InstallerPanelStore.Entry e = wanted.get(i);
			if (!wantedClasses.contains(e.className)) {
				continue;
			}
			// Only classes that store.add accepted go into customInserted. Core panels and panels
			// put in by insertInstallerPanel are never recorded there, so the cleanup above never
			// removes them.
			if (store.add(e)) {
				DebugLog.println("IPM> insert " + e);
				customInserted.add(e.className);
			}
		}
		store.sort();
		installerStoreDump();
	}

	/** panels from stage 12 on are not inserted in editScript or dummyInstall mode (as the language pack panel does) */
	private boolean skipInMode(InstallerProductProps ipp, String product, String canon) {
		// Panels are held back by stage only in editScript or dummyInstall mode. Uninstall-type
		// products are never held back.
		if (!(installerAccess.isEditScriptInstall() || installerAccess.isDummyInstall())) {
			return false;
		}
		if (ipp.productIsUninstallType(product)) {
			return false;
		}
		int stage = InstallerPanelStore.stringToInstallerPanelStage(prop(ipp, canon, "stage"));
		if (stage >= Stages.PREFILECOPY_STAGE_NUMBER) {
			DebugLog.println("IPM> do not insert " + canon + " in editScript or dummyInstall mode");
			return true;
		}
		return false;
	}

	private static boolean isDisabled(Hashtable disabledPanels, InstallerPanelStore.Entry e) {
		if (disabledPanels == null || disabledPanels.isEmpty()) {
			return false;
		}
		// A panel is disabled when any of four names is a key. For className "a.b.FooPanel" and
		// panelCanon "prod/panels/foo", the keys checked are e.name, "a.b.FooPanel", "FooPanel"
		// and "foo".
		String simple = e.className.substring(e.className.lastIndexOf('.') + 1);
		String canonName = (e.panelCanon == null) ? null : e.panelCanon.substring(e.panelCanon.lastIndexOf('/') + 1);
		return disabledPanels.get(e.name) != null || disabledPanels.get(e.className) != null
			|| disabledPanels.get(simple) != null || (canonName != null && disabledPanels.get(canonName) != null);
	}

	/**
	 * The @CustomPanel classes in the loaded jars of the products that take part (enabled, or
	 * the installer's own uninstall-type product).
	 */
	private List<InstallerPanelStore.Entry> productJarPanels(InstallerProductProps ipp, String[] products) {
		List<InstallerPanelStore.Entry> result = new ArrayList<InstallerPanelStore.Entry>();
		InstallerClassLoader icl = installerAccess.getInstallerClassLoader();
		if (icl == null || products == null) {
			return result;
		}
		// A jar file shared by several products is scanned only once.
		Set<File> scanned = new HashSet<File>();
		for (int i = 0; i < products.length; i++) {
			if (!ipp.productIsEnabled(products[i]) && !ipp.productIsUninstallType(products[i])) {
				continue;
			}
			String[] jars = ipp.productJars(products[i], installerAccess.getEncryptionLevel());
			for (int j = 0; jars != null && j < jars.length; j++) {
				String node = jarNode(ipp.getNodeName(jars[j]));
				// The jar is looked up first by node name without ".jar", then with it.
				File file = icl.loadJarFile(null, node);
				if (file == null) {
					// loaded under its file name (InstallDirWizardPanel does so with local jars)
					file = icl.loadJarFile(null, node + ".jar");
				}
				if (file == null || !scanned.add(file)) {
					continue;
				}
				List<String> classNames = classesIn(file, null);
				for (int k = 0; k < classNames.size(); k++) {
					Class c = loadClass(classNames.get(k), icl);
					if (c != null && c.getAnnotation(CustomPanel.class) != null) {
						DebugLog.println("IPM> custom panel " + c.getName() + " in " + file);
						result.add(entryFromAnnotation(c));
					}
				}
			}
		}
		return result;
	}

	private static String jarNode(String name) {
		// "foo.jar" becomes "foo". Other names are returned as they are.
		return name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
	}

	/** The @CustomPanel classes of package com.wm.distman.custominstall in the installer's own jar or class directory. */
	synchronized List<Class> findInstallerPanelClasses() {
		// The result is cached after the first call, also when it is empty or the location could
		// not be found. It is never searched again.
		if (installerPanelClasses != null) {
			return installerPanelClasses;
		}
		installerPanelClasses = new ArrayList<Class>();
		File location = null;
		try {
			// getCodeSource can return null. The resulting exception is caught below and leaves
			// the cached list empty.
			URL url = InstallerPanelManager.class.getProtectionDomain().getCodeSource().getLocation();
			location = new File(url.toURI());
		} catch (Exception e) {
			DebugLog.println("IPM> cannot find where the installer's classes are: " + e);
			return installerPanelClasses;
		}
		List<String> classNames = classesIn(location, CUSTOM_PANEL_PATH);
		// the same arrival order from a jar as from a directory (ties keep it)
		java.util.Collections.sort(classNames);
		for (int i = 0; i < classNames.size(); i++) {
			Class c = loadClass(classNames.get(i), InstallerPanelManager.class.getClassLoader());
			if (c != null && c.getAnnotation(CustomPanel.class) != null) {
				installerPanelClasses.add(c);
			}
		}
		DebugLog.println("IPM> " + installerPanelClasses.size() + " custom panels in " + location);
		return installerPanelClasses;
	}

	/** The top-level class names in a jar or class directory, only those under path if it is not null. */
	static List<String> classesIn(File location, String path) {
		List<String> names = new ArrayList<String>();
		if (location.isDirectory()) {
			// With a path, only that one directory is read, without subdirectories. Without a
			// path, the whole tree is read.
			File dir = (path == null) ? location : new File(location, path.replace('/', File.separatorChar));
			String prefix = (path == null) ? "" : path;
			collectClasses(dir, prefix, names, path == null);
		} else if (location.isFile()) {
			JarFile jar = null;
			try {
				jar = new JarFile(location);
				for (Enumeration en = jar.entries(); en.hasMoreElements();) {
					String entry = ((JarEntry) en.nextElement()).getName();
					// Nested and anonymous classes (names with '$') and non-class entries are
					// skipped.
					if (!entry.endsWith(".class") || entry.indexOf('$') != -1) {
						continue;
					}
					// Only classes directly under path count. ".../custominstall/Foo.class" is
					// taken, ".../custominstall/sub/Bar.class" is not.
					if (path != null && !(entry.startsWith(path) && entry.indexOf('/', path.length()) == -1)) {
						continue;
					}
					// This strips ".class" (6 characters) and turns the path into a class name.
					// "a/b/C.class" becomes "a.b.C".
					names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
				}
			} catch (IOException ioe) {
				DebugLog.println("IPM> cannot read " + location + ": " + ioe);
			} finally {
				if (jar != null) {
					try {
						jar.close();
					} catch (IOException ioe) {
					}
				}
			}
		}
		return names;
	}

	private static void collectClasses(File dir, String prefix, List<String> names, boolean recurse) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// Sorting keeps the order of the collected names stable from run to run.
		java.util.Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String n = files[i].getName();
			if (files[i].isDirectory()) {
				if (recurse) {
					collectClasses(files[i], prefix + n + "/", names, true);
				}
			} else if (n.endsWith(".class") && n.indexOf('$') == -1) {
				names.add((prefix + n.substring(0, n.length() - 6)).replace('/', '.'));
			}
		}
	}

	private static Class loadClass(String name, ClassLoader loader) {
		try {
			// initialize=false lets the annotation be read without running static initializers.
			// Throwable also covers linkage errors from classes whose dependencies are not loaded.
			return Class.forName(name, false, loader);
		} catch (Throwable t) {
			DebugLog.println("IPM> cannot load class " + name + ": " + t);
			return null;
		}
	}

	/** Loads the panel class className: from the product jars if there are any, else from the installer. */
	Class loadPanelClass(String className) throws ClassNotFoundException {
		InstallerClassLoader icl = installerAccess.getInstallerClassLoader();
		// Without an installer class loader, the panel class comes from the installer's own
		// loader.
		ClassLoader loader = (icl != null) ? icl : InstallerPanelManager.class.getClassLoader();
		return Class.forName(className, true, loader);
	}

	/** Creates the panel of entry (once) and fills in the fields the panel bases expect. */
	GenericInstallerPanel instantiate(InstallerPanelStore.Entry entry) throws Exception {
		// The panel is created once per entry and then reused, so its state lasts across visits.
		if (entry.panel == null) {
			Class c = loadPanelClass(entry.className);
			entry.panel = (GenericInstallerPanel) c.newInstance();
			DebugLog.println("IPM> created panel " + entry.className);
		}
		return entry.panel;
	}

	static InstallerPanelStore.Entry entryFromAnnotation(Class c) {
		CustomPanel cp = (CustomPanel) c.getAnnotation(CustomPanel.class);
		int stage = InstallerPanelStore.stringToInstallerPanelStage(cp.stage());
		// An unknown stage puts the panel in the post-product-selection stage rather than dropping
		// it.
		if (stage < 0) {
			DebugLog.println("IPM> unknown stage " + cp.stage() + " of " + c.getName() + ", use " + Stages.POSTPRODSELECT_STAGE);
			stage = Stages.POSTPRODSELECT_STAGE_NUMBER;
		}
		return new InstallerPanelStore.Entry(c.getName(), cp.name(), cp.type(), stage, parseRank(cp.rankBias()),
			cp.before(), cp.after(), cp.rightBefore(), cp.flags(), cp.resourceBundle(), null);
	}

	/** The entry of a panel node &lt;product&gt;/panels/&lt;name&gt;; null if it names no class. */
	InstallerPanelStore.Entry entryFromProps(String panelCanon) {
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		String className = prop(ipp, panelCanon, "class");
		if (className == null) {
			DebugLog.println("IPM> panel " + panelCanon + " names no class, ignored");
			return null;
		}
		String name = panelCanon.substring(panelCanon.lastIndexOf('/') + 1);
		String stageName = prop(ipp, panelCanon, "stage");
		int stage = InstallerPanelStore.stringToInstallerPanelStage(stageName);
		String type = prop(ipp, panelCanon, "type");
		String rank = prop(ipp, panelCanon, "rankBias");
		String before = prop(ipp, panelCanon, "before");
		String after = prop(ipp, panelCanon, "after");
		String rightBefore = prop(ipp, panelCanon, "rightBefore");
		String flags = prop(ipp, panelCanon, "flags");
		String bundle = prop(ipp, panelCanon, "resourceBundle");
		// The annotation fills only the props values that are absent, and only when the props give
		// no usable stage. Props values always win, name always comes from panelCanon, and flags
		// never come from the annotation.
		if (stage < 0) {
			// no stage in the props: the class's annotation may have one
			CustomPanel cp = null;
			try {
				// loadPanelClass initializes the class, so its static initializers run here. Any
				// failure is logged and the stage falls back below.
				cp = (CustomPanel) loadPanelClass(className).getAnnotation(CustomPanel.class);
			} catch (Throwable t) {
				DebugLog.println("IPM> cannot load " + className + " of " + panelCanon + ": " + t);
			}
			if (cp != null) {
				stage = InstallerPanelStore.stringToInstallerPanelStage(cp.stage());
				type = (type == null) ? cp.type() : type;
				rank = (rank == null) ? cp.rankBias() : rank;
				before = (before == null) ? cp.before() : before;
				after = (after == null) ? cp.after() : after;
				rightBefore = (rightBefore == null) ? cp.rightBefore() : rightBefore;
				bundle = (bundle == null) ? cp.resourceBundle() : bundle;
			}
			if (stage < 0) {
				DebugLog.println("IPM> panel " + panelCanon + " has no known stage (" + stageName + "), use "
					+ Stages.POSTPRODSELECT_STAGE);
				stage = Stages.POSTPRODSELECT_STAGE_NUMBER;
			}
		}
		return new InstallerPanelStore.Entry(className, name, type, stage, parseRank(rank), before, after,
			rightBefore, DistManUtils.scalarToArray(flags), bundle, panelCanon);
	}

	/** A prop of node, null when absent (also for the product model's "Missing" marker). */
	private static String prop(InstallerProductProps ipp, String node, String key) {
		String v = ipp.getProp(node, key);
		// Any value that begins with "Missing" counts as absent, as does a blank value once
		// trimmed.
		if (v == null || v.startsWith(MISSING_PREFIX)) {
			return null;
		}
		v = v.trim();
		return (v.length() == 0) ? null : v;
	}

	/**
	 * A null or non-integer rank becomes 0. " -30 " becomes -30.
	 */
	private static int parseRank(String rank) {
		if (rank == null) {
			return 0;
		}
		try {
			return Integer.parseInt(rank.trim());
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	// ------------------------------------------------------------------------------------
	// single panels
	// ------------------------------------------------------------------------------------

	/** Inserts the panel of the panel node panelCanon (&lt;product&gt;/panels/&lt;name&gt;) and sorts it into place. */
	public void insertInstallerPanel(String panelCanon) {
		insertInstallerPanel(panelCanon, true);
	}

	/**
	 * Inserts the panel of panelCanon; sortNow false appends it without sorting.
	 * (null, true) sorts the whole list.
	 */
	public synchronized void insertInstallerPanel(String panelCanon, boolean sortNow) {
		if (panelCanon != null) {
			InstallerPanelStore.Entry e = entryFromProps(panelCanon);
			if (e != null && store.add(e)) {
				DebugLog.println("IPM> insert " + e);
			}
		}
		if (sortNow) {
			store.sort();
		}
	}

	/** Removes the panel of the Java class className. */
	public synchronized void removeInstallerPanel(String className) {
		if (className == null) {
			return;
		}
		if (store.remove(className)) {
			DebugLog.println("IPM> removed panel " + className);
		} else {
			DebugLog.println("IPM> no panel " + className + " to remove");
		}
		// The class is dropped from customInserted even when the store held no panel for it.
		customInserted.remove(className);
	}

	// ------------------------------------------------------------------------------------
	// obsoleted products
	// ------------------------------------------------------------------------------------

	/**
	 * The local products that enabled remote products obsolete (their props
	 * obsoletesProductRegexp / obsoletesProductVersionRegexp match them).
	 */
	private Set<String> obsoletedLocalProducts(InstallerProductProps ipp) {
		Set<String> result = new HashSet<String>();
		String[] local = ipp.getLocalProducts();
		String[] remote = ipp.getRemoteProducts();
		if (local == null || remote == null) {
			return result;
		}
		for (int i = 0; i < remote.length; i++) {
			// Only enabled remote products that name an obsoletesProductRegexp can obsolete a
			// local product.
			if (!ipp.productIsEnabled(remote[i]) || prop(ipp, remote[i], "obsoletesProductRegexp") == null) {
				continue;
			}
			String[] matches = ipp.getTargetDependProducts(local, remote[i], "obsoletesProductRegexp",
				"obsoletesProductVersionRegexp");
			for (int j = 0; matches != null && j < matches.length; j++) {
				result.add(matches[j]);
			}
		}
		return result;
	}

	/** The panel classes of the enabled remote products (they stay, whoever else names them). */
	private Set<String> enabledRemotePanelClasses(InstallerProductProps ipp) {
		Set<String> classes = new HashSet<String>();
		String[] remote = ipp.getRemoteProducts();
		for (int i = 0; remote != null && i < remote.length; i++) {
			if (!ipp.productIsEnabled(remote[i])) {
				continue;
			}
			String[] panels = ipp.getInstallerPanels(remote[i]);
			for (int j = 0; panels != null && j < panels.length; j++) {
				String c = prop(ipp, remote[i] + "/panels/" + panels[j], "class");
				if (c != null) {
					classes.add(c);
				}
			}
		}
		return classes;
	}

	/** Removes the panels of local products that are obsoleted or replaced. */
	public synchronized void removeObsoleteInstallerPanels() {
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		// A class that an enabled remote product also names is kept, even if an obsoleted product
		// names it too.
		Set<String> keep = enabledRemotePanelClasses(ipp);
		for (Iterator it = obsoletedLocalProducts(ipp).iterator(); it.hasNext();) {
			String local = (String) it.next();
			String[] panels = ipp.getInstallerPanels(local);
			for (int j = 0; panels != null && j < panels.length; j++) {
				String c = prop(ipp, local + "/panels/" + panels[j], "class");
				if (c != null && !keep.contains(c) && store.remove(c)) {
					DebugLog.println("IPM> removed panel " + c + " of obsoleted product " + local);
					customInserted.remove(c);
				}
			}
		}
	}

	/** Inserts the panels that obsoleted local products still need: those that always run. */
	public synchronized void insertObsoleteInstallerPanels() {
		InstallerProductProps ipp = installerAccess.getInstallerProductProps();
		// Without the getAlwaysExecutePanels feature, obsoleted products get no panels back.
		if (!installerAccess.isFeatureEnabled("getAlwaysExecutePanels")) {
			return;
		}
		boolean added = false;
		for (Iterator it = obsoletedLocalProducts(ipp).iterator(); it.hasNext();) {
			String local = (String) it.next();
			String[] always = ipp.getAlwaysExecutePanels(local);
			for (int j = 0; always != null && j < always.length; j++) {
				InstallerPanelStore.Entry e = entryFromProps(always[j]);
				if (e != null && store.add(e)) {
					DebugLog.println("IPM> insert panel " + e + " of obsoleted product " + local);
					added = true;
				}
			}
		}
		// The list is sorted only when something was actually added.
		if (added) {
			store.sort();
		}
	}

	/** Writes the current panel list to the debug log. */
	public void installerStoreDump() {
		DebugLog.println("IPM> installer panels:\n" + store.dump());
	}
}
