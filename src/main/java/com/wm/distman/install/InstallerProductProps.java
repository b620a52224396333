package com.wm.distman.install;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The product model of the installer: the remote products of the catalogue (server or image),
 * the local products of the install directory, and the selection.
 * Every product, component, build module, jar and panel is a slash-separated canonical path;
 * a product has five parts, and its properties are stored under "&lt;node path&gt;/props/&lt;key&gt;".
 * <p>
 * Layout below a product p: components p/&lt;platform&gt;[-&lt;encryption&gt;], build modules
 * p/&lt;comp&gt;/&lt;bm&gt;, jars p/&lt;comp&gt;/jars/&lt;jar&gt;, panels p/panels/&lt;name&gt;.
 * Props of a node are read from the local products first, then from the catalogue.
 */
public class InstallerProductProps {

	/** Set once by the installer's start; used for the install dir, encryption, class loader and locale. */
	private static IInstallerAccess ia;

	/** Without an installer's start: the access given to initInstallerProductProps(IInstallerAccess, boolean). */
	private IInstallerAccess ownAccess;

	private static final String PROPS = "/props/";

	/** The line of an install/products/*.prop file that names its product (see writeProductPropFile). */
	private static final String CANONICAL_KEY = "canonical";

	/** Lines of a .contents file, in the order MultiRootUtils.extractBMFiles tries them: k=v, "NNNN path", "null path". */
	private static final Pattern CONTENTS_VAR = Pattern.compile("([^=]+)=([^=]+)");
	private static final Pattern CONTENTS_PERM = Pattern.compile("[0-9][0-9][0-9][0-9]\\s+(.+?)\\s*");
	private static final Pattern CONTENTS_NULL = Pattern.compile("null\\s+(.+?)\\s*");

	/** Product bundles: no fallback to the default locale, so US texts stay US. */
	private static final ResourceBundle.Control BUNDLE_CONTROL = new ResourceBundle.Control() {
		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			return null;
		}
	};

	/** node path -> its props; remote = catalogue, local = install/products/*.prop of the install dir. */
	private TreeMap<String, Properties> remote = new TreeMap<String, Properties>();
	private TreeMap<String, Properties> local = new TreeMap<String, Properties>();

	/** Products dropped by processPlatformExclude (not listed any more). */
	private Set<String> excludedRemote = new HashSet<String>();
	private Set<String> excludedLocal = new HashSet<String>();

	private Set<String> enabled = new HashSet<String>();
	private Set<String> disabledBMs = new HashSet<String>();
	private Map<String, String[]> childrenOverride = new HashMap<String, String[]>();
	private Set<String> dockerRuntime = new LinkedHashSet<String>();
	private Set<String> dockerSelected = new LinkedHashSet<String>();
	private long totalRequiredBytes;

	/** local product -> the files (normalized absolute) listed in the .contents files of its BMs. */
	private Map<String, Set<File>> ownedFiles = new HashMap<String, Set<File>>();

	public InstallerProductProps() {
	}

	static void setInstallerAccess(IInstallerAccess installerAccess) {
		ia = installerAccess;
	}

	/** The installer's access, else the one these product props were given; null if none. */
	private IInstallerAccess access() {
		return ia != null ? ia : ownAccess;
	}

	// --- init / population ---

	/** Reloads the local products from the installer's install dir; the catalogue stays. */
	public void initInstallerProductProps() {
		populateLocalInstallerProductProps(installDir());
	}

	/**
	 * A fresh snapshot: the local products of installerAccess's install dir, and with withRemote its catalogue.
	 * Without an installer's start (other code, e.g. a BuildModuleDeployer's caller) installerAccess
	 * becomes the access of the product props.
	 */
	public void initInstallerProductProps(IInstallerAccess installerAccess, boolean withRemote) {
		if (ia == null) {
			DebugLog.println("IPP> installer access of the product props: " + installerAccess);
			ownAccess = installerAccess;
		}
		initInstallerProductProps(withRemote ? installerAccess.getRemoteProductProps() : null, false);
		populateLocalInstallerProductProps(installerAccess.getInstallDir());
	}

	/** Loads the catalogue remoteProps (may be null); withLocal also reads the products of the installer's install dir. */
	public void initInstallerProductProps(Properties remoteProps, boolean withLocal) {
		remote = new TreeMap<String, Properties>();
		local = new TreeMap<String, Properties>();
		excludedRemote.clear();
		excludedLocal.clear();
		enabled.clear();
		disabledBMs.clear();
		childrenOverride.clear();
		dockerRuntime.clear();
		dockerSelected.clear();
		ownedFiles.clear();
		addProps(remoteProps, remote);
		DebugLog.println("IPP> catalogue has " + remote.size() + " nodes");
		if (withLocal && access() != null) {
			populateLocalInstallerProductProps(installDir());
		}
	}

	/** Reads installDir/install/products/*.prop as the local products (none if the dir is null or missing). */
	public void populateLocalInstallerProductProps(String installDir) {
		local = new TreeMap<String, Properties>();
		excludedLocal.clear();
		ownedFiles.clear();
		if (installDir == null) {
			return;
		}
		File[] files = new File(installDir, "install" + File.separator + "products").listFiles();
		if (files == null) {
			DebugLog.println("IPP> no installed products in " + installDir);
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (!f.isFile() || !f.getName().endsWith(".prop")) {
				continue;
			}
			Properties p = new Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				p.load(in);
				addProps(p, local);
			} catch (IOException e) {
				DebugLog.println("IPP> cannot read " + f + ": " + e);
			} finally {
				DistManUtils.safeClose(in);
			}
		}
		DebugLog.println("IPP> local products of " + installDir + ": " + Arrays.toString(getLocalProducts()));
	}

	/** Splits each key at the first "/props/" into node and prop key. */
	private static void addProps(Properties props, TreeMap<String, Properties> into) {
		if (props == null) {
			return;
		}
		for (String key : props.stringPropertyNames()) {
			int i = key.indexOf(PROPS);
			if (i <= 0) {
				if (!key.equals(CANONICAL_KEY)) {
					DebugLog.println("IPP> ignore key without node/props/: " + key);
				}
				continue;
			}
			String node = key.substring(0, i);
			Properties p = into.get(node);
			if (p == null) {
				p = new Properties();
				into.put(node, p);
			}
			p.setProperty(key.substring(i + PROPS.length()), props.getProperty(key));
		}
	}

	// --- product lists ---

	/** The products (first five parts of every node path) of one side, without the excluded ones. */
	private static Set<String> productsOf(TreeMap<String, Properties> map, Set<String> excluded) {
		Set<String> result = new TreeSet<String>();
		for (String node : map.keySet()) {
			String product = subPathOf(node, 5);
			if (product != null && !excluded.contains(product)) {
				result.add(product);
			}
		}
		return result;
	}

	/** The first n parts of path; null if it has fewer. */
	private static String subPathOf(String path, int n) {
		int end = -1;
		for (int i = 0; i < n; i++) {
			if (end == path.length()) {
				return null;
			}
			end = path.indexOf('/', end + 1);
			if (end < 0) {
				end = path.length();
			}
		}
		return path.substring(0, end);
	}

	private Set<String> products(boolean withLocal, boolean withRemote, boolean enabledOnly) {
		Set<String> result = new LinkedHashSet<String>();
		if (withRemote) {
			result.addAll(productsOf(remote, excludedRemote));
		}
		if (withLocal) {
			result.addAll(productsOf(local, excludedLocal));
		}
		if (enabledOnly) {
			result.retainAll(enabled);
		}
		return result;
	}

	private static String[] arrayOrNull(Collection<String> c) {
		return c == null || c.isEmpty() ? null : c.toArray(new String[c.size()]);
	}

	/** All products of the catalogue; null if none. */
	public String[] getRemoteProducts() {
		return arrayOrNull(products(false, true, false));
	}

	/** The installed products; null if none. */
	public String[] getLocalProducts() {
		return arrayOrNull(products(true, false, false));
	}

	/** The selected catalogue products; never null. */
	public String[] getEnabledRemoteProducts() {
		Set<String> s = products(false, true, true);
		return s.toArray(new String[s.size()]);
	}

	/** The installed products chosen (for uninstallation, in the uninstaller); null if none. */
	public String[] getEnabledLocalProducts() {
		return arrayOrNull(products(true, false, true));
	}

	public Set<String> getLocalProductsSet() {
		return products(true, false, false);
	}

	public Set<String> getLocalEnabledProductsSet() {
		return products(true, false, true);
	}

	public Set<String> getRemoteEnabledProductsSet() {
		return products(false, true, true);
	}

	/** node name -> canonical of the greatest version among the chosen products. */
	public Map getProductHash(boolean withLocal, boolean withRemote, boolean enabledOnly) {
		Map<String, String> hash = new HashMap<String, String>();
		for (String p : products(withLocal, withRemote, enabledOnly)) {
			String node = getNodeName(p);
			String old = hash.get(node);
			if (old == null || DistManUtils.compareVersions(productVersionString(p, enc()), productVersionString(old, enc())) > 0) {
				hash.put(node, p);
			}
		}
		return hash;
	}

	public List getProductList(boolean withLocal, boolean withRemote, boolean enabledOnly) {
		return new ArrayList<String>(products(withLocal, withRemote, enabledOnly));
	}

	/**
	 * The products that pass every '&amp;&amp;'-joined term of query: localProducts, remoteProducts
	 * (neither = both), [!]enabled, [!]flag==X, [!]productName==N (N = node name).
	 */
	public List<String> filterProducts(String query) {
		boolean withLocal = false;
		boolean withRemote = false;
		List<String> terms = new ArrayList<String>();
		for (String term : query.split("&&")) {
			term = term.trim();
			if (term.equals("localProducts")) {
				withLocal = true;
			} else if (term.equals("remoteProducts")) {
				withRemote = true;
			} else if (term.length() > 0) {
				terms.add(term);
			}
		}
		if (!withLocal && !withRemote) {
			withLocal = withRemote = true;
		}
		List<String> result = new ArrayList<String>();
		for (String p : products(withLocal, withRemote, false)) {
			boolean pass = true;
			for (int i = 0; pass && i < terms.size(); i++) {
				pass = matchesTerm(p, terms.get(i));
			}
			if (pass) {
				result.add(p);
			}
		}
		return result;
	}

	private boolean matchesTerm(String product, String term) {
		boolean not = term.startsWith("!");
		String t = not ? term.substring(1).trim() : term;
		boolean hit;
		if (t.equals("enabled")) {
			hit = productIsEnabled(product);
		} else if (t.startsWith("flag==")) {
			hit = productIsOfType(product, t.substring(6).trim());
		} else if (t.startsWith("productName==")) {
			hit = getNodeName(product).equals(t.substring(13).trim());
		} else {
			throw new IllegalArgumentException("unknown product filter term: " + term);
		}
		return hit != not;
	}

	// --- selection state ---

	public boolean productIsEnabled(String product) {
		return enabled.contains(product);
	}

	public void setProductIsEnabled(String product, boolean on) {
		if (product == null) {
			return;
		}
		if (on) {
			enabled.add(product);
		} else {
			enabled.remove(product);
		}
	}

	public boolean isBuildModuleEnabled(String bm) {
		return !disabledBMs.contains(bm);
	}

	public void setBuildModuleEnabled(String bm, boolean on) {
		if (on) {
			disabledBMs.remove(bm);
		} else if (bm != null) {
			disabledBMs.add(bm);
		}
	}

	public void setTotalRequiredBytes(long bytes) {
		DebugLog.println("IPP> total required bytes " + bytes);
		totalRequiredBytes = bytes;
	}

	// --- path helpers ---

	/** The last part of path; the path itself when it has no '/'; null for null. */
	public String getNodeName(String path) {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/** Parts from..to (inclusive, negative counts from the end: -1 = last) joined by '/'; null if out of range. */
	public String subPath(String path, int from, int to) {
		if (path == null) {
			return null;
		}
		String[] parts = path.split("/", -1);
		int f = from < 0 ? parts.length + from : from;
		int t = to < 0 ? parts.length + to : to;
		if (f < 0 || t >= parts.length || f > t) {
			return null;
		}
		return String.join("/", Arrays.asList(parts).subList(f, t + 1));
	}

	public String getParent(String path) {
		return getParent(path, 0);
	}

	/** path without its last extraLevels + 1 parts; null if there are not enough. */
	public String getParent(String path, int extraLevels) {
		return DistManUtils.getParent(path, extraLevels);
	}

	/** Child names of node in both sides (or as set by setChildren). */
	private List<String> rawChildren(String node) {
		String[] override = childrenOverride.get(node);
		if (override != null) {
			return Arrays.asList(override);
		}
		Set<String> names = new TreeSet<String>();
		String prefix = node + "/";
		for (TreeMap<String, Properties> map : Arrays.asList(local, remote)) {
			for (String n : map.subMap(prefix, node + "0").keySet()) {
				String rest = n.substring(prefix.length());
				int slash = rest.indexOf('/');
				names.add(slash < 0 ? rest : rest.substring(0, slash));
			}
		}
		return new ArrayList<String>(names);
	}

	/** Relative child names of node without the "panels" and "jars" nodes (the components of a product, the BMs of a component); never null. */
	public String[] getChildren(String node) {
		if (node == null) {
			return new String[0];
		}
		List<String> result = new ArrayList<String>();
		for (String child : rawChildren(node)) {
			if (!child.equals("panels") && !child.equals("jars")) {
				result.add(child);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/** Replaces the children of node by the comma list childScalar (used to drop BMs of a component). */
	public void setChildren(String node, String childScalar) {
		String[] children = DistManUtils.scalarToArray2(childScalar);
		List<String> keep = new ArrayList<String>(Arrays.asList(children));
		for (String child : rawChildren(node)) {
			if ((child.equals("panels") || child.equals("jars")) && !keep.contains(child)) {
				keep.add(child);
			}
		}
		childrenOverride.put(node, keep.toArray(new String[keep.size()]));
	}

	// --- properties and flags ---

	public String getProp(String node, String key) {
		if (node == null || key == null) {
			return null;
		}
		Properties p = local.get(node);
		String value = p == null ? null : p.getProperty(key);
		if (value == null) {
			p = remote.get(node);
			value = p == null ? null : p.getProperty(key);
		}
		return value;
	}

	/** Sets a prop in memory, on the local node if the node is installed, else on the catalogue node; null removes it from both. */
	public void setProp(String node, String key, String value) {
		if (value == null) {
			for (TreeMap<String, Properties> map : Arrays.asList(local, remote)) {
				if (map.containsKey(node)) {
					map.get(node).remove(key);
				}
			}
			return;
		}
		TreeMap<String, Properties> map = local.containsKey(node) ? local : remote;
		Properties p = map.get(node);
		if (p == null) {
			p = new Properties();
			map.put(node, p);
		}
		p.setProperty(key, value);
	}

	public String getProductFlags(String product) {
		return getProp(product, "flags");
	}

	/** true if flagName is in the product's flags (a "flag=false" token does not count). */
	public boolean productIsOfType(String product, String flagName) {
		String value = InstallerProductFlags.getVal(getProductFlags(product), flagName);
		return value != null && !value.equalsIgnoreCase("false");
	}

	public boolean productIsHiddenType(String product) {
		return productIsOfType(product, "HiddenType");
	}

	public boolean productIsLanguagePackType(String product) {
		return productIsOfType(product, "LanguagePackType");
	}

	public boolean productIsServicePackType(String product) {
		return productIsOfType(product, "ServicePackType");
	}

	public boolean productIsServicePack(String product) { return productIsServicePackType(product); }

	public boolean productIsUninstallType(String product) {
		return productIsOfType(product, "UninstallType");
	}

	/** Prop textFilesNotModified: the pattern of the product's text files that the copy leaves as they are; null if none. */
	public String getTextFilesNotModifiedPattern(String product) {
		return getProp(product, "textFilesNotModified");
	}

	// --- display / resource bundles ---

	private Locale locale() {
		Locale l = access() == null ? null : access().getLocale();
		return l == null ? Locale.getDefault() : l;
	}

	private String enc() {
		return access() == null ? null : access().getEncryptionLevel();
	}

	/** The product's bundle (prop resourceBundle) from the installer class loader; null if there is none. */
	private ResourceBundle bundle(String product, Locale l) {
		String base = getProp(product, "resourceBundle");
		ClassLoader cl = access() == null ? null : access().getInstallerClassLoader();
		if (base == null || cl == null) {
			return null;
		}
		try {
			return ResourceBundle.getBundle(base, l, cl, BUNDLE_CONTROL);
		} catch (MissingResourceException e) {
			// a miss is cached until InstallerClassLoader.addJar2 clears the cache
			DebugLog.println("IPP> no bundle " + base + " for " + product);
			return null;
		}
	}

	/** key looked up in the product's bundle; the key itself when bundle or key are missing. */
	private String text(String product, String key, Locale l) {
		if (key == null) {
			return null;
		}
		ResourceBundle rb = bundle(product, l);
		if (rb != null) {
			try {
				return rb.getString(key);
			} catch (MissingResourceException e) {
				DebugLog.println("IPP> no key " + key + " in bundle of " + product);
			}
		}
		return key;
	}

	private String displayName(String product, Locale l) {
		if (product == null) {
			return null;
		}
		String key = getProp(product, "displayName");
		return key == null ? getNodeName(product) : text(product, key, l);
	}

	/** Each '/'-separated part of displayGroup is resolved on its own; "" when there is no group. */
	private String displayGroup(String product, Locale l) {
		String key = getProp(product, "displayGroup");
		if (key == null || key.length() == 0) {
			return "";
		}
		String[] parts = key.split("/", -1);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].length() == 0 ? "" : text(product, parts[i], l);
		}
		return String.join("/", parts);
	}

	private String displayDescript(String product, Locale l) {
		String key = getProp(product, "displayDescript");
		return key == null ? "" : text(product, key, l);
	}

	private String prettyName(String product, Locale l) {
		String name = displayName(product, l);
		String version = productVersionString(product, enc());
		if (name == null || version == null) {
			return name;
		}
		return name + " " + DistManUtils.simplifiedDisplayVersion(version, null);
	}

	public String getProductDisplayName(String product) {
		return displayName(product, locale());
	}

	public String getProductDisplayNameUS(String product) {
		return displayName(product, Locale.US);
	}

	public String getProductDisplayGroup(String product) {
		return displayGroup(product, locale());
	}

	public String getProductDisplayGroupUS(String product) {
		return displayGroup(product, Locale.US);
	}

	public String getProductDisplayDescript(String product) {
		return displayDescript(product, locale());
	}

	public String getProductDisplayDescriptUS(String product) {
		return displayDescript(product, Locale.US);
	}

	/** Display name and short version, e.g. "Integration Server 10.7". */
	public String getPrettyName(String product) {
		return prettyName(product, locale());
	}

	public String getPrettyNameUS(String product) {
		return prettyName(product, Locale.US);
	}

	public ResourceBundle getProductResourceBundle(String product) {
		return bundle(product, locale());
	}

	public ResourceBundle getProductResourceBundle(String product, Locale locale) {
		return bundle(product, locale);
	}

	public String getProductResBundString(String product, String bundleKey) {
		return text(product, bundleKey, locale());
	}

	/** The text of the bundle key held in prop propKey; null if the prop is not set. */
	public String getProductString(String product, String propKey) {
		return text(product, getProp(product, propKey), locale());
	}

	// --- versions / sizes ---

	/** Prop "version", else the build part after its last '_' ("DMI_10.7.0.0.12" -> "10.7.0.0.12"). */
	public String productVersionString(String product, String encryption) {
		String version = getProp(product, "version");
		if (version != null) {
			return version;
		}
		String build = subPath(product, 2, 2);
		return build == null ? null : build.substring(build.lastIndexOf('_') + 1);
	}

	/** The display version; the catalogue versions are already display versions. */
	public String productVersionString(String product, String encryption, boolean display) {
		return productVersionString(product, encryption);
	}

	/** BM prop "version", else its component's, else its product's version; null for null. */
	public String buildModuleVersion(String bm) {
		if (bm == null) {
			return null;
		}
		String version = getProp(bm, "version");
		if (version == null) {
			version = getProp(getParent(bm), "version");
		}
		return version != null ? version : productVersionString(getParent(bm, 1), enc());
	}

	private long longProp(String node, String key) {
		String value = getProp(node, key);
		if (value == null) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			DebugLog.println("IPP> bad number " + key + "=" + value + " of " + node);
			return 0;
		}
	}

	public long buildModuleExpandedSize(String bm) {
		return longProp(bm, "expanded_size");
	}

	public long buildModuleCompressedSize(String bm) {
		return longProp(bm, "compressed_size");
	}

	/** Expanded size of the supported BMs plus extraSpace (bytes, or "N%", "NG", "NM", "Nk"). */
	public long productInstallSize(String product, String encryption) {
		if (product == null) {
			return 0;
		}
		long size = 0;
		String[] bms = supportedBuildModules(product, encryption);
		for (int i = 0; bms != null && i < bms.length; i++) {
			size += buildModuleExpandedSize(bms[i]);
		}
		String extra = getProp(product, "extraSpace");
		if (extra == null || extra.trim().length() == 0) {
			return size;
		}
		extra = extra.trim();
		try {
			char unit = extra.charAt(extra.length() - 1);
			String number = extra.substring(0, extra.length() - 1).trim();
			if (unit == '%') {
				return size + (long) (Integer.parseInt(number) / 100.0 * size);
			} else if (unit == 'G') {
				return size + (Long.parseLong(number) << 30);
			} else if (unit == 'M') {
				return size + (Long.parseLong(number) << 20);
			} else if (unit == 'k') {
				return size + (Long.parseLong(number) << 10);
			}
			return size + Long.parseLong(extra);
		} catch (NumberFormatException e) {
			DebugLog.println("IPP> bad extraSpace " + extra + " of " + product);
			return size;
		}
	}

	/**
	 * The install size of the selected catalogue products without the language packs (the
	 * language pack panel adds the sizes of the packs ticked in its tree to this).
	 */
	public long remoteProductsInstallSize(String encryption) {
		long size = 0;
		for (String p : products(false, true, true)) {
			if (!productIsLanguagePackType(p)) {
				size += productInstallSize(p, encryption);
			}
		}
		DebugLog.println("IPP> remote products install size " + size);
		return size;
	}

	public String jarVersion(String jar) {
		return getProp(jar, "version");
	}

	// --- build modules / jars / panels ---

	/** Whether component node name comp (platform[-encryption]) runs on this machine with encryption. */
	private static boolean componentSupported(String comp, boolean checkPlatform, String encryption) {
		String os = DistManUtils.pkgOS(comp);
		boolean platform = !checkPlatform || os.equals("ALL") || (os.equals("UNIX") && DistManUtils.isUNIX())
				|| (os.equals("W32") && DistManUtils.isAnyWindows()) || os.equals(DistManUtils.pkgString());
		String e = DistManUtils.pkgEncryption(comp);
		return platform && (e.equals("Any") || e.equals(encryption));
	}

	/** Canonicals of the children of sub ("" = BMs, "jars" = jars) of the matching components; null if none. */
	private String[] componentChildren(String product, boolean checkPlatform, String encryption, String sub) {
		if (product == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (String comp : getChildren(product)) {
			if (!componentSupported(comp, checkPlatform, encryption)) {
				continue;
			}
			String parent = product + "/" + comp + sub;
			for (String child : sub.length() == 0 ? Arrays.asList(getChildren(parent)) : rawChildren(parent)) {
				result.add(parent + "/" + child);
			}
		}
		return arrayOrNull(result);
	}

	/** The BMs of the product's components for this platform and encryption; null if none. */
	public String[] supportedBuildModules(String product, String encryption) {
		return componentChildren(product, true, encryption, "");
	}

	/** The BMs of the product's components of every platform (encryption still applies); null if none. */
	public String[] buildModules(String product, String encryption) {
		return componentChildren(product, false, encryption, "");
	}

	/** The jars of the product's components for this platform and encryption; null if none. */
	public String[] productJars(String product, String encryption) {
		return componentChildren(product, true, encryption, "/jars");
	}

	/** The jars of the product's components; allPlatforms / allEncryptions: of every platform / encryption. Null if none. */
	public String[] productJars(String product, boolean allPlatforms, boolean allEncryptions) {
		if (product == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (String comp : getChildren(product)) {
			boolean platform = allPlatforms || componentSupported(comp, true, DistManUtils.pkgEncryption(comp));
			boolean encryption = allEncryptions || componentSupported(comp, false, enc());
			if (!platform || !encryption) {
				continue;
			}
			String parent = product + "/" + comp + "/jars";
			for (String jar : rawChildren(parent)) {
				result.add(parent + "/" + jar);
			}
		}
		return arrayOrNull(result);
	}

	/** The jars of products for this platform and encryption (once each); uninstallTypeOnly: of those with flag UninstallType. Null if none. */
	private String[] jarsOf(Set<String> products, String encryption, boolean uninstallTypeOnly) {
		Set<String> result = new LinkedHashSet<String>();
		for (String p : products) {
			String[] jars = !uninstallTypeOnly || productIsUninstallType(p) ? productJars(p, encryption) : null;
			if (jars != null) {
				result.addAll(Arrays.asList(jars));
			}
		}
		return arrayOrNull(result);
	}

	/** The jars of the selected catalogue products (what an image needs besides the message jars); null if none. */
	public String[] remoteProductJars(String encryption) {
		return jarsOf(products(false, true, true), encryption, false);
	}

	/** The jars of the installed products for this platform and encryption (once each); null if none. */
	public String[] localProductJars(String encryption) {
		return jarsOf(products(true, false, false), encryption, false);
	}

	/** The jars of the installer's own products (flag UninstallType) among the remote or the local products; null if none. */
	public String[] getCustomInstallJars(String encryption, boolean remote) {
		return jarsOf(products(!remote, remote, false), encryption, true);
	}

	/** The message jars (jar prop resource=true) of all remote or all local products; null if none. */
	public String[] getResourceJars(String encryption, boolean remote) {
		List<String> result = new ArrayList<String>();
		for (String p : products(!remote, remote, false)) {
			String[] jars = productJars(p, encryption);
			for (int i = 0; jars != null && i < jars.length; i++) {
				if ("true".equals(getProp(jars[i], "resource"))) {
					result.add(jars[i]);
				}
			}
		}
		return arrayOrNull(result);
	}

	/** Drops the jars whose prop "timestamp" (millis) is later than the prop "checkpoint" of their product. */
	public String[] filterJarsByTimestamp(String[] jars) {
		if (jars == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (String jar : jars) {
			String product = subPath(jar, 0, 4);
			long checkpoint = longProp(product, "checkpoint");
			if (checkpoint > 0 && longProp(jar, "timestamp") > checkpoint) {
				DebugLog.println("IPP> jar " + jar + " is later than the checkpoint of " + product + ", skip it");
				continue;
			}
			result.add(jar);
		}
		return result.toArray(new String[result.size()]);
	}

	/** Panel node names under product/panels; null if none. */
	public String[] getInstallerPanels(String product) {
		return product == null ? null : arrayOrNull(rawChildren(product + "/panels"));
	}

	/** Canonicals of the product's panels whose flags hold AlwaysExecuteType; null if none. */
	public String[] getAlwaysExecutePanels(String product) {
		String[] panels = getInstallerPanels(product);
		List<String> result = new ArrayList<String>();
		for (int i = 0; panels != null && i < panels.length; i++) {
			String panel = product + "/panels/" + panels[i];
			if (productIsOfType(panel, "AlwaysExecuteType")) {
				result.add(panel);
			}
		}
		return arrayOrNull(result);
	}

	// --- dependencies ---

	public String[] getTargetDependProducts(String[] candidates, String product) {
		return getTargetDependProducts(candidates, product, "requiresRegexp", "requiresVersionRegexp", -1);
	}

	public String[] getTargetDependProducts(String[] candidates, String product, String regexpKey, String versionKey) {
		return getTargetDependProducts(candidates, product, regexpKey, versionKey, -1);
	}

	/**
	 * The candidates matched by the comma list of product regexps in prop regexpKey whose version
	 * matches the parallel entry of prop versionKey; only entry dependIndex when it is a valid index.
	 * Null if nothing matches.
	 */
	public String[] getTargetDependProducts(String[] candidates, String product, String regexpKey, String versionKey, int dependIndex) {
		if (candidates == null || product == null) {
			return null;
		}
		String[] dependencies = DistManUtils.scalarToArray(getProp(product, regexpKey));
		if (dependencies == null) {
			return null;
		}
		String[] versions = DistManUtils.scalarToArray(getProp(product, versionKey));
		int start = 0;
		int end = dependencies.length;
		if (dependIndex != -1 && dependIndex < dependencies.length) {
			start = dependIndex;
			end = dependIndex + 1;
		}
		Set<String> result = new LinkedHashSet<String>();
		for (int i = start; i < end; i++) {
			String version = versions != null && i < versions.length ? versions[i] : null;
			String[] matches = DistManUtils.productsMatch(dependencies[i], candidates);
			for (int j = 0; matches != null && j < matches.length; j++) {
				if (version == null || DistManUtils.versionMatch(version, productVersionString(matches[j], enc()))) {
					result.add(matches[j]);
				}
			}
		}
		return arrayOrNull(result);
	}

	/** Adds to result every product that product requires directly or indirectly (within allProducts). */
	public void getTransitiveDependencies(String[] allProducts, String product, Set<String> visited, Set<String> result) {
		if (product == null || !visited.add(product)) {
			return;
		}
		String[] deps = getTargetDependProducts(allProducts, product);
		for (int i = 0; deps != null && i < deps.length; i++) {
			result.add(deps[i]);
			getTransitiveDependencies(allProducts, deps[i], visited, result);
		}
	}

	/** The local products whose .contents files list file; null if none. */
	public String[] getFileProductOwner(File file) {
		return getFileProductOwner(getLocalProducts(), file);
	}

	/**
	 * The products among products whose .contents files (install/bms/&lt;bm&gt;[#no].contents of the
	 * install dir) list file; null if none. With file null it only reads and caches their files.
	 */
	public String[] getFileProductOwner(String[] products, File file) {
		if (products == null) {
			return null;
		}
		File wanted = file == null ? null : normalized(file);
		List<String> result = new ArrayList<String>();
		for (String p : products) {
			if (p == null) {
				continue;
			}
			Set<File> files = ownedFiles.get(p);
			if (files == null) {
				files = readOwnedFiles(p);
				ownedFiles.put(p, files);
			}
			if (wanted != null && files.contains(wanted)) {
				result.add(p);
			}
		}
		return arrayOrNull(result);
	}

	private static File normalized(File f) {
		return f.getAbsoluteFile().toPath().normalize().toFile();
	}

	/** The files (not the directories) listed by the .contents files of the product's BMs, resolved in its install dir. */
	private Set<File> readOwnedFiles(String product) {
		Set<File> files = new HashSet<File>();
		String root = installDir();
		String[] bms = supportedBuildModules(product, enc());
		if (root == null || bms == null) {
			return files;
		}
		String dir = productInstallDir(product, true, true);
		String no = getMultiRootNo(product);
		for (String bm : bms) {
			String name = getNodeName(bm) + (no == null || no.equals("0") ? "" : "#" + no);
			File contents = new File(root, "install" + File.separator + "bms" + File.separator + name + ".contents");
			for (String entry : readContentsEntries(contents)) {
				if (!entry.endsWith("/")) {
					files.add(normalized(new File(dir, entry)));
				}
			}
		}
		DebugLog.println("IPP> " + product + " owns " + files.size() + " files");
		return files;
	}

	/** The file entries of a .contents file, parsed as MultiRootUtils.extractBMFiles does; empty if it is missing. */
	private static List<String> readContentsEntries(File contents) {
		List<String> entries = new ArrayList<String>();
		if (!contents.isFile()) {
			return entries;
		}
		BufferedReader in = DistManUtils.openBufferStream(contents);
		if (in == null) {
			return entries;
		}
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0 || CONTENTS_VAR.matcher(line).find()) {
					continue;
				}
				Matcher m = CONTENTS_PERM.matcher(line);
				if (!m.matches()) {
					m = CONTENTS_NULL.matcher(line);
				}
				entries.add(m.matches() ? m.group(1) : line.trim());
			}
		} catch (IOException e) {
			DebugLog.println("IPP> cannot read " + contents + ": " + e);
		} finally {
			DistManUtils.safeClose(in);
		}
		return entries;
	}

	/** Index of the first entry of regexpKey that matched in before but matches nothing in after; -1 if none. */
	private int lostDependency(String product, String regexpKey, String versionKey, String[] before, String[] after) {
		String[] deps = DistManUtils.scalarToArray(getProp(product, regexpKey));
		for (int i = 0; deps != null && i < deps.length; i++) {
			if (getTargetDependProducts(before, product, regexpKey, versionKey, i) != null
					&& getTargetDependProducts(after, product, regexpKey, versionKey, i) == null) {
				return i;
			}
		}
		return -1;
	}

	private static String[] union(Collection<String> a, String[] b) {
		Set<String> s = new LinkedHashSet<String>(a);
		if (b != null) {
			s.addAll(Arrays.asList(b));
		}
		return s.toArray(new String[s.size()]);
	}

	/**
	 * Drops the products (remote or local) that have components but none for this platform and
	 * encryption, then, repeatedly, those whose dependency in regexpKey was only satisfied by dropped products.
	 */
	public void processPlatformExclude(String regexpKey, String versionKey, boolean remote) {
		Set<String> excluded = remote ? excludedRemote : excludedLocal;
		excluded.clear();
		Set<String> all = products(!remote, remote, false);
		String[] other = remote ? getLocalProducts() : getRemoteProducts();
		Set<String> alive = new LinkedHashSet<String>(all);
		for (String p : all) {
			if (getChildren(p).length > 0 && supportedBuildModules(p, enc()) == null) {
				DebugLog.println("IPP> exclude " + p + ": no build modules for " + DistManUtils.pkgString());
				alive.remove(p);
			}
		}
		String[] before = union(all, other);
		boolean changed = true;
		while (changed) {
			changed = false;
			String[] after = union(alive, other);
			for (String p : new ArrayList<String>(alive)) {
				if (lostDependency(p, regexpKey, versionKey, before, after) >= 0) {
					DebugLog.println("IPP> exclude " + p + ": its " + regexpKey + " is not available on this platform");
					alive.remove(p);
					changed = true;
				}
			}
		}
		all.removeAll(alive);
		excluded.addAll(all);
	}

	/** Removes the entries of regexpKey (and versionKey) that only matched products dropped by processPlatformExclude. */
	public void processOptionalPlatformExclude(String regexpKey, String versionKey, boolean remote) {
		Set<String> excluded = remote ? excludedRemote : excludedLocal;
		String[] other = remote ? getLocalProducts() : getRemoteProducts();
		Set<String> alive = products(!remote, remote, false);
		Set<String> all = new LinkedHashSet<String>(alive);
		all.addAll(excluded);
		String[] before = union(all, other);
		String[] after = union(alive, other);
		for (String p : alive) {
			int i;
			while ((i = lostDependency(p, regexpKey, versionKey, before, after)) >= 0) {
				DebugLog.println("IPP> hide " + regexpKey + " entry " + i + " of " + p + ": not available on this platform");
				setProp(p, regexpKey, removeEntry(getProp(p, regexpKey), i));
				String versions = getProp(p, versionKey);
				if (versions != null && DistManUtils.scalarToArray(versions).length > i) {
					setProp(p, versionKey, removeEntry(versions, i));
				}
			}
		}
	}

	private static String removeEntry(String scalar, int index) {
		List<String> entries = new ArrayList<String>(Arrays.asList(DistManUtils.scalarToArray(scalar)));
		entries.remove(index);
		return entries.isEmpty() ? null : String.join(",", entries);
	}

	// --- install dir / multi-root ---

	private String installDir() {
		return access() == null ? null : access().getInstallDir();
	}

	/**
	 * The product's directory: prop localInstallDir (local, falling back to installDir) or installDir,
	 * relative to the install dir; the install dir itself when the product has none.
	 * With absolute a relative directory is resolved in the install dir.
	 */
	public String productInstallDir(String product, boolean local, boolean absolute) {
		String root = installDir();
		String dir = local ? getProp(product, "localInstallDir") : null;
		if (dir == null) {
			dir = getProp(product, "installDir");
		}
		if (dir == null || dir.trim().length() == 0 || dir.trim().equals(".")) {
			return root;
		}
		if (!absolute || root == null || new File(dir).isAbsolute()) {
			return dir;
		}
		return new File(root, dir).getPath();
	}

	/**
	 * The multi-root number of a product that goes into a directory of its own: its prop
	 * installDirMultiRootNo, else that of a local, then a remote product in the same directory,
	 * else the lowest number from 2 up that no product holds, which is then set as its prop. Null if
	 * the product goes into the install dir itself.
	 */
	public String getMultiRootNo(String product) {
		String no = getProp(product, "installDirMultiRootNo");
		if (no != null) {
			return no;
		}
		String root = installDir();
		String iDir = productInstallDir(product, false, false);
		if (DistManUtils.safeEquals(iDir, root)) {
			iDir = productInstallDir(product, true, false);
		}
		if (iDir == null || iDir.equals(root)) {
			return null;
		}
		Set<Integer> taken = new TreeSet<Integer>();
		for (int side = 0; side < 2; side++) {
			boolean local = side == 0;
			for (String p : products(local, !local, false)) {
				String n = getProp(p, "installDirMultiRootNo");
				if (n == null) {
					continue;
				}
				if (iDir.equals(productInstallDir(p, local, false))) {
					DebugLog.println("IPP> multiRootNo " + n + " of " + product + ": " + p + " shares " + iDir);
					return n;
				}
				try {
					taken.add(Integer.valueOf(n.trim()));
				} catch (NumberFormatException e) {
					DebugLog.println("IPP> bad installDirMultiRootNo " + n + " of " + p);
				}
			}
		}
		int next = 2;
		while (taken.contains(next)) {
			next++;
		}
		DebugLog.println("IPP> new multiRootNo " + next + " for " + product + " in " + iDir);
		no = Integer.toString(next);
		setProp(product, "installDirMultiRootNo", no);
		return no;
	}

	// --- partial products ---

	/**
	 * Selected catalogue product -> the BMs of unselected catalogue products (the latest version
	 * of each) that it needs, those matching the regexps of its prop partialRequiresBM (comma list).
	 */
	public HashArray getPartialHashArray() {
		HashArray hash = new HashArray();
		Set<String> selected = products(false, true, true);
		for (String p : selected) {
			String[] regexps = DistManUtils.scalarToArray(getProp(p, "partialRequiresBM"));
			if (regexps == null) {
				continue;
			}
			List<Pattern> patterns = new ArrayList<Pattern>();
			for (String r : regexps) {
				try {
					patterns.add(Pattern.compile(r.trim()));
				} catch (PatternSyntaxException e) {
					DebugLog.println("IPP> bad partialRequiresBM " + r + " of " + p + ": " + e.getMessage());
				}
			}
			for (Object target : getProductHash(false, true, false).values()) {
				String[] bms = selected.contains(target) ? null : supportedBuildModules((String) target, enc());
				for (int i = 0; bms != null && i < bms.length; i++) {
					for (Pattern pattern : patterns) {
						if (pattern.matcher(bms[i]).matches()) {
							hash.add(p, bms[i]);
							break;
						}
					}
				}
			}
		}
		return hash;
	}

	/** BMs that must be installed although their product is not selected. */
	public Set<String> getPartialOnBMSet() {
		Set<String> result = new HashSet<String>();
		for (List<String> bms : getPartialHashArray().values()) {
			result.addAll(bms);
		}
		return result;
	}

	/** Products installed in part for a selected product (treated as selected, not counted in size). */
	public Set<String> getPartialProductsSet() {
		Set<String> result = new HashSet<String>();
		for (String bm : getPartialOnBMSet()) {
			result.add(getParent(bm, 1));
		}
		return result;
	}

	public Set<String> getPartialTargetSet() {
		return getPartialProductsSet();
	}

	/** The other BMs of the partial products: not to be installed. */
	public Set<String> getPartialOffBMSet() {
		Set<String> on = getPartialOnBMSet();
		Set<String> result = new HashSet<String>();
		for (String p : getPartialProductsSet()) {
			String[] bms = supportedBuildModules(p, enc());
			for (int i = 0; bms != null && i < bms.length; i++) {
				if (!on.contains(bms[i])) {
					result.add(bms[i]);
				}
			}
		}
		return result;
	}

	// --- Docker runtime selection ---

	public void addDockerRuntimeProduct(String product) {
		dockerRuntime.add(product);
	}

	public boolean isItDockerRuntimeProduct(String product) {
		return dockerRuntime.contains(product);
	}

	public void selectDockerRuntimeProduct(String product) {
		if (dockerRuntime.contains(product)) {
			dockerSelected.add(product);
		}
	}

	public void deselectDockerRuntimeProduct(String product) {
		dockerSelected.remove(product);
	}

	public void deselectAllRuntimeProducts() {
		dockerSelected.clear();
	}

	public boolean isAtLeastOneRuntimeProductSelected() {
		return !dockerSelected.isEmpty();
	}

	public Set<String> getCanonicalNamesOfSelectedRuntimeProduct() {
		return new LinkedHashSet<String>(dockerSelected);
	}

	public Collection<String> getDisplayNamesOfAllDockerRuntimeProducts() {
		List<String> names = new ArrayList<String>();
		for (String p : dockerRuntime) {
			names.add(getProductDisplayName(p));
		}
		return names;
	}

	// --- persistence ---

	/** Whether every step of node below product is among the children set by setChildren. */
	private boolean keptBySetChildren(String product, String node) {
		String parent = product;
		for (String part : node.substring(product.length() + 1).split("/")) {
			String[] override = childrenOverride.get(parent);
			if (override != null && !Arrays.asList(override).contains(part)) {
				return false;
			}
			parent = parent + "/" + part;
		}
		return true;
	}

	/** The keys of product and its nodes: catalogue values overlaid by the local ones (installDirMultiRootNo, installDate ...). */
	private Properties productKeys(String product) {
		Properties out = new Properties();
		for (TreeMap<String, Properties> map : Arrays.asList(remote, local)) {
			for (Map.Entry<String, Properties> e : map.subMap(product, product + "0").entrySet()) {
				String node = e.getKey();
				boolean below = node.startsWith(product + "/");
				if (!node.equals(product) && (!below || !keptBySetChildren(product, node))) {
					continue;
				}
				for (String key : e.getValue().stringPropertyNames()) {
					out.setProperty(node + PROPS + key, e.getValue().getProperty(key));
				}
			}
		}
		return out;
	}

	/**
	 * Writes the product's keys as sorted Properties lines (no comments); the stream stays open.
	 * The first line, "canonical=&lt;product&gt;" (not a node key, the model skips it), names the
	 * suite and version of the installation (&lt;suite&gt;/&lt;version&gt;/...) that
	 * InstallDirWizardPanel.incompatibleInstallDir reads from an install/products/*.prop file.
	 */
	public void writeProductPropFile(OutputStream os, String product) throws IOException {
		writeSorted(os, productKeys(product), CANONICAL_KEY + "=" + product);
	}

	/** Writes props as sorted Properties lines without comments, after firstLine unless it is null; the stream stays open. */
	private static void writeSorted(OutputStream os, Properties props, String firstLine) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		props.store(bytes, null);
		List<String> lines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new StringReader(bytes.toString("ISO-8859-1")));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.startsWith("#")) {
				lines.add(line);
			}
		}
		Collections.sort(lines);
		if (firstLine != null) {
			lines.add(0, firstLine);
		}
		String lS = DistManUtils.getLineSeparator();
		StringBuilder sb = new StringBuilder();
		for (String l : lines) {
			sb.append(l).append(lS);
		}
		os.write(sb.toString().getBytes("ISO-8859-1"));
		os.flush();
	}

	/** installDir/install/products/&lt;node&gt;.prop; a failure is logged. */
	public void writeProductPropFile(String installDir, String product) {
		try {
			writeProductPropFile(installDir, product, ".prop");
		} catch (IOException e) {
			DebugLog.println("IPP> cannot write the prop file of " + product + ": " + e);
		}
	}

	/** installDir/install/products/&lt;node&gt;&lt;suffix&gt; (suffix ".prop" or ".newprop"). */
	public void writeProductPropFile(String installDir, String product, String suffix) throws IOException {
		File dir = new File(installDir, "install" + File.separator + "products");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File f = new File(dir, getNodeName(product) + suffix);
		DebugLog.println("IPP> write " + f);
		OutputStream os = new FileOutputStream(f);
		try {
			writeProductPropFile(os, product);
		} finally {
			os.close();
		}
	}

	/**
	 * Writes the keys of the products (an image's install.prop: the catalogue of the selected
	 * products) as sorted Properties lines without comments; the stream stays open. A failure is logged.
	 */
	public void writeProductsPropFile(OutputStream os, String[] products) {
		try {
			Properties all = new Properties();
			for (int i = 0; products != null && i < products.length; i++) {
				all.putAll(productKeys(products[i]));
			}
			writeSorted(os, all, null);
			DebugLog.println("IPP> wrote the props of " + (products == null ? 0 : products.length) + " products, " + all.size() + " keys");
		} catch (IOException e) {
			DebugLog.println("IPP> cannot write the props of the products: " + e);
		}
	}

	/**
	 * installDir/install/bms/&lt;bmPropName&gt;.contents: "name=&lt;bm&gt;", "version=&lt;bm version&gt;", then the
	 * file entries as given ("NNNN path", "path", directories "path/"). A failure is logged.
	 */
	public void writeBuildModulePropFile(String installDir, String bm, String bmPropName, String[] fileEntries) {
		File dir = new File(installDir, "install" + File.separator + "bms");
		File f = new File(dir, bmPropName + ".contents");
		DebugLog.println("IPP> write " + f + " (" + (fileEntries == null ? 0 : fileEntries.length) + " entries)");
		Writer w = null;
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			String lS = DistManUtils.getLineSeparator();
			w = new FileWriter(f);
			w.write("name=" + bm + lS);
			String version = buildModuleVersion(bm);
			if (version != null) {
				w.write("version=" + version + lS);
			}
			for (int i = 0; fileEntries != null && i < fileEntries.length; i++) {
				if (fileEntries[i] != null && fileEntries[i].length() > 0) {
					w.write(fileEntries[i] + lS);
				}
			}
		} catch (IOException e) {
			DebugLog.println("IPP> cannot write " + f + ": " + e);
		} finally {
			DistManUtils.safeClose(w);
		}
	}
}
