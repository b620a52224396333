package com.wm.distman.install;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The product model of the installer: the remote products of the catalogue (server or image),
 * the local products of the install directory, and the selection.
 * Every product, component, build module, jar and panel is a slash-separated canonical path;
 * a product has five parts, and its properties are stored under "&lt;node path&gt;/props/&lt;key&gt;".
 */
public class InstallerProductProps {

	public InstallerProductProps() {
	}

	// --- init / population ---

	public void initInstallerProductProps() { throw new UnsupportedOperationException(Issues.WALK); }

	public void initInstallerProductProps(IInstallerAccess ia, boolean withRemote) { throw new UnsupportedOperationException(Issues.WALK); }

	public void initInstallerProductProps(Properties remoteProps, boolean withLocal) { throw new UnsupportedOperationException(Issues.WALK); }

	public void populateLocalInstallerProductProps(String installDir) { throw new UnsupportedOperationException(Issues.WALK); }

	// --- product lists ---

	public String[] getRemoteProducts() { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getLocalProducts() { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getEnabledRemoteProducts() { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getEnabledLocalProducts() { throw new UnsupportedOperationException(Issues.UNINSTALL); }

	public Set<String> getLocalProductsSet() { throw new UnsupportedOperationException(Issues.WALK); }

	public Set<String> getLocalEnabledProductsSet() { throw new UnsupportedOperationException(Issues.WALK); }

	public Set<String> getRemoteEnabledProductsSet() { throw new UnsupportedOperationException(Issues.WALK); }

	public Map getProductHash(boolean local, boolean remote, boolean enabledOnly) { throw new UnsupportedOperationException(Issues.WALK); }

	public List getProductList(boolean local, boolean remote, boolean enabledOnly) { throw new UnsupportedOperationException(Issues.WALK); }

	public List<String> filterProducts(String query) { throw new UnsupportedOperationException(Issues.WALK); }

	// --- selection state ---

	public boolean productIsEnabled(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public void setProductIsEnabled(String product, boolean enabled) { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean isBuildModuleEnabled(String bm) { throw new UnsupportedOperationException(Issues.WALK); }

	public void setBuildModuleEnabled(String bm, boolean enabled) { throw new UnsupportedOperationException(Issues.WALK); }

	public void setTotalRequiredBytes(long bytes) { throw new UnsupportedOperationException(Issues.WALK); }

	// --- path helpers ---

	public String getNodeName(String path) { throw new UnsupportedOperationException(Issues.WALK); }

	public String subPath(String path, int from, int to) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getParent(String path) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getParent(String path, int extraLevels) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getChildren(String node) { throw new UnsupportedOperationException(Issues.WALK); }

	public void setChildren(String node, String childScalar) { throw new UnsupportedOperationException(Issues.WALK); }

	// --- properties and flags ---

	public String getProp(String node, String key) { throw new UnsupportedOperationException(Issues.WALK); }

	public void setProp(String node, String key, String value) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getProductFlags(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean productIsOfType(String product, String flagName) { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean productIsHiddenType(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean productIsLanguagePackType(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean productIsServicePackType(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean productIsServicePack(String product) { throw new UnsupportedOperationException(Issues.UPDATES); }

	public boolean productIsUninstallType(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getTextFilesNotModifiedPattern(String product) { throw new UnsupportedOperationException(Issues.INSTALL); }

	// --- display / resource bundles ---

	public String getProductDisplayName(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getProductDisplayNameUS(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getProductDisplayGroup(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getProductDisplayGroupUS(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getProductDisplayDescript(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getProductDisplayDescriptUS(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getPrettyName(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getPrettyNameUS(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public ResourceBundle getProductResourceBundle(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public ResourceBundle getProductResourceBundle(String product, Locale locale) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getProductResBundString(String product, String bundleKey) { throw new UnsupportedOperationException(Issues.WALK); }

	public String getProductString(String product, String propKey) { throw new UnsupportedOperationException(Issues.WALK); }

	// --- versions / sizes ---

	public String productVersionString(String product, String encryption) { throw new UnsupportedOperationException(Issues.WALK); }

	public String productVersionString(String product, String encryption, boolean display) { throw new UnsupportedOperationException(Issues.WALK); }

	public String buildModuleVersion(String bm) { throw new UnsupportedOperationException(Issues.WALK); }

	public long buildModuleExpandedSize(String bm) { throw new UnsupportedOperationException(Issues.WALK); }

	public long buildModuleCompressedSize(String bm) { throw new UnsupportedOperationException(Issues.WALK); }

	public long productInstallSize(String product, String encryption) { throw new UnsupportedOperationException(Issues.WALK); }

	public long remoteProductsInstallSize(String encryption) { throw new UnsupportedOperationException(Issues.LANGPACKS); }

	public String jarVersion(String jar) { throw new UnsupportedOperationException(Issues.WALK); }

	// --- build modules / jars / panels ---

	public String[] supportedBuildModules(String product, String encryption) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] buildModules(String product, String encryption) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] productJars(String product, String encryption) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] productJars(String product, boolean allPlatforms, boolean allEncryptions) { throw new UnsupportedOperationException(Issues.UNINSTALL); }

	public String[] remoteProductJars(String encryption) { throw new UnsupportedOperationException(Issues.IMAGES); }

	public String[] localProductJars(String encryption) { throw new UnsupportedOperationException(Issues.UNINSTALL); }

	public String[] getCustomInstallJars(String encryption, boolean remote) { throw new UnsupportedOperationException(Issues.IMAGES); }

	public String[] getResourceJars(String encryption, boolean remote) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] filterJarsByTimestamp(String[] jars) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getInstallerPanels(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getAlwaysExecutePanels(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	// --- dependencies ---

	public String[] getTargetDependProducts(String[] candidates, String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getTargetDependProducts(String[] candidates, String product, String regexpKey, String versionKey) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getTargetDependProducts(String[] candidates, String product, String regexpKey, String versionKey, int dependIndex) { throw new UnsupportedOperationException(Issues.WALK); }

	public void getTransitiveDependencies(String[] allProducts, String product, Set<String> visited, Set<String> result) { throw new UnsupportedOperationException(Issues.WALK); }

	public String[] getFileProductOwner(File file) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public String[] getFileProductOwner(String[] products, File file) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void processPlatformExclude(String regexpKey, String versionKey, boolean remote) { throw new UnsupportedOperationException(Issues.WALK); }

	public void processOptionalPlatformExclude(String regexpKey, String versionKey, boolean remote) { throw new UnsupportedOperationException(Issues.WALK); }

	// --- install dir / multi-root ---

	public String productInstallDir(String product, boolean local, boolean absolute) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public String getMultiRootNo(String product) { throw new UnsupportedOperationException(Issues.INSTALL); }

	// --- partial products ---

	public Set<String> getPartialOffBMSet() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public Set<String> getPartialOnBMSet() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public Set<String> getPartialProductsSet() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public Set<String> getPartialTargetSet() { throw new UnsupportedOperationException(Issues.INSTALL); }

	public HashArray getPartialHashArray() { throw new UnsupportedOperationException(Issues.INSTALL); }

	// --- Docker runtime selection ---

	public void addDockerRuntimeProduct(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean isItDockerRuntimeProduct(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public void selectDockerRuntimeProduct(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public void deselectDockerRuntimeProduct(String product) { throw new UnsupportedOperationException(Issues.WALK); }

	public void deselectAllRuntimeProducts() { throw new UnsupportedOperationException(Issues.WALK); }

	public boolean isAtLeastOneRuntimeProductSelected() { throw new UnsupportedOperationException(Issues.WALK); }

	public Set<String> getCanonicalNamesOfSelectedRuntimeProduct() { throw new UnsupportedOperationException(Issues.WALK); }

	public Collection<String> getDisplayNamesOfAllDockerRuntimeProducts() { throw new UnsupportedOperationException(Issues.WALK); }

	// --- persistence ---

	public void writeProductPropFile(OutputStream os, String product) throws IOException { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void writeProductPropFile(String installDir, String product) { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void writeProductPropFile(String installDir, String product, String suffix) throws IOException { throw new UnsupportedOperationException(Issues.INSTALL); }

	public void writeProductsPropFile(OutputStream os, String[] products) { throw new UnsupportedOperationException(Issues.IMAGES); }

	public void writeBuildModulePropFile(String installDir, String bm, String bmPropName, String[] fileEntries) { throw new UnsupportedOperationException(Issues.INSTALL); }
}
