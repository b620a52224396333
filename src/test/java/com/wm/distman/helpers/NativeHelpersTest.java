package com.wm.distman.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.wm.distman.custominstall.ServerSideUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JNI helpers against the native helper library's stand-in (stubs/native, built by Maven
 * into the classes): the registry, Start-menu and service records, the ports from /proc/net and
 * the file natives. The library keeps its records under env DMHELP_STATE_DIR or
 * java.io.tmpdir/dmhelp-state-uid, so every test uses names of its own and removes them.
 */
class NativeHelpersTest {

	private static final int HKLM = -2147483646;
	private static final int HKEY_DYN_DATA = -2147483642;
	private static final int CSIDL_COMMON_PROGRAMS = 23;

	private static String lib;
	private static final String UNIQUE = "DMHelpTest" + System.nanoTime();

	@TempDir
	Path tmp;

	@BeforeAll
	static void findLibrary() throws Exception {
		// the core's factories init the helpers with this path (package-private class of the core)
		Method path = Class.forName("com.wm.distman.install.NativeHelperLibrary").getDeclaredMethod("path");
		path.setAccessible(true);
		lib = (String) path.invoke(null);
		assertNotNull(lib, "libdmhelp.so is not on the class path (built in process-classes)");
		assertTrue(new File(lib).isFile());
	}

	private static boolean isRoot() throws Exception {
		Path probe = Files.createTempFile("dmhelp", ".uid");
		try {
			return ((Integer) Files.getAttribute(probe, "unix:uid")).intValue() == 0;
		} finally {
			Files.delete(probe);
		}
	}

	private static Object callPrivate(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	@Test
	void registryKeysAndValuesAreWrittenReadListedAndDeleted() throws Exception {
		RegistryHelper rh = new RegistryHelper();
		rh.init(lib);
		String key = "SOFTWARE\\" + UNIQUE;
		rh.createKey(HKLM, key + "\\Sub");
		try {
			assertTrue(rh.existsKey(HKLM, key));
			// Windows names ignore case: callers write SOFTWARE and Software
			assertTrue(rh.existsKey(HKLM, "Software\\" + UNIQUE.toLowerCase() + "\\SUB"));
			rh.setStringValue(HKLM, key, "InstallLocation", "C:\\SoftwareAG");
			rh.setExpandStringValue(HKLM, key, "Path", "%SystemRoot%\\bin");
			rh.setIntegerValue(HKLM, key, "EstimatedSize", -5);
			assertEquals("C:\\SoftwareAG", rh.getStringValue(HKLM, key, "installlocation"));
			assertEquals("%SystemRoot%\\bin", rh.getExpandStringValue(HKLM, key, "Path"));
			assertEquals(-5, rh.getIntegerValue(HKLM, key, "EstimatedSize"));
			assertEquals(1, rh.getValueType(HKLM, key, "InstallLocation"));
			assertEquals(2, rh.getValueType(HKLM, key, "Path"));
			assertEquals(4, rh.getValueType(HKLM, key, "EstimatedSize"));
			assertArrayEquals(new String[] { "EstimatedSize", "InstallLocation", "Path" }, rh.listValueNames(HKLM, key));
			assertArrayEquals(new String[] { "Sub" }, rh.listKeyNames(HKLM, key));
			// no sub-keys and no values: null, as ConfigUninstallProgressPanel expects of an empty key
			assertNull(rh.listKeyNames(HKLM, key + "\\Sub"));
			assertNull(rh.listValueNames(HKLM, key + "\\Sub"));
			// a value named by a path (AppCompatFlags\Layers)
			rh.setStringValue(HKLM, key, "/opt/sag/install/bin/shortcuts64.exe", "RUNASADMIN");
			assertTrue(rh.existsValue(HKLM, key, "/opt/sag/install/bin/shortcuts64.exe"));
			rh.deleteValue(HKLM, key, "/opt/sag/install/bin/shortcuts64.exe");

			rh.deleteValue(HKLM, key, "InstallLocation");
			assertFalse(rh.existsValue(HKLM, key, "InstallLocation"));
			assertThrows(RegistryHelperException.class, () -> rh.getStringValue(HKLM, key, "InstallLocation"));
			assertThrows(RegistryHelperException.class, () -> rh.getIntegerValue(HKLM, key, "Path"));
			assertThrows(RegistryHelperException.class, () -> rh.listKeyNames(HKLM, key + "\\Missing"));
			// a key with sub-keys is not deleted
			assertThrows(RegistryHelperException.class, () -> rh.deleteKey(HKLM, key));
			rh.deleteKey(HKLM, key + "\\Sub");
			rh.deleteKey(HKLM, key);
			assertFalse(rh.existsKey(HKLM, key));
		} finally {
			cleanKey(rh, HKLM, key);
		}
	}

	/** With 64-bit Windows' registry view, reads fall back to the WOW6432Node key. */
	@Test
	void registryFallsBackToWow6432NodeKeys() throws Exception {
		Field wow = ServerSideUtils.class.getDeclaredField("wow6432KeysBool");
		wow.setAccessible(true);
		Object saved = wow.get(null);
		wow.set(null, Boolean.TRUE);     // as on 64-bit Windows in a 64-bit JVM
		RegistryHelper rh = new RegistryHelper();
		rh.init(lib);
		String key = "Software\\" + UNIQUE + "Wow";
		String wowKey = "Software\\Wow6432Node\\" + UNIQUE + "Wow";
		try {
			assertEquals(wowKey, ServerSideUtils.wow6432NodeKey(HKLM, key));
			rh.createKey(HKLM, wowKey);
			rh.setStringValue(HKLM, wowKey, "InstallLocation", "C:\\SAG32");
			assertTrue(rh.existsKey(HKLM, key));
			assertEquals("C:\\SAG32", rh.getStringValue(HKLM, key, "InstallLocation"));
			assertArrayEquals(new String[] { "InstallLocation" }, rh.listValueNames(HKLM, key));
			rh.setWOW6432(false);
			assertFalse(rh.existsKey(HKLM, key));
			rh.setWOW6432(true);
			rh.deleteKey(HKLM, key);
			assertFalse(rh.existsKey(HKLM, wowKey));
		} finally {
			wow.set(null, saved);
			cleanKey(rh, HKLM, wowKey);
		}
	}

	private static void cleanKey(RegistryHelper rh, int root, String key) throws RegistryHelperException {
		if (!rh.existsKey(root, key, true, false)) {
			return;
		}
		String[] subs = rh.listKeyNamesNative(root, key);
		for (int i = 0; subs != null && i < subs.length; i++) {
			cleanKey(rh, root, key + "\\" + subs[i]);
		}
		rh.deleteKeyNative(root, key);
	}

	@Test
	void registryWrapperWritesFailedWritesIntoTheAdminScript() throws Exception {
		RegistryHelper rh = new RegistryHelper();
		rh.init(lib);
		RegistryHelperWrapper rhw = new RegistryHelperWrapper(rh);
		String key = "SOFTWARE\\" + UNIQUE + "Wrapped";
		RegistryHelperWrapper.writeScript(tmp.resolve("earlier.reg").toString());   // what other tests left
		try {
			rhw.setStringValue(HKLM, key, "DisplayName", "webMethods");
			assertEquals("webMethods", rhw.getStringValue(HKLM, key, "DisplayName"));
			assertFalse(RegistryHelperWrapper.areWriteErrorsDetected());

			// the stand-in keeps no HKEY_DYN_DATA: the writes fail and go into the script
			rhw.createKey(HKEY_DYN_DATA, "Software\\SAG");
			rhw.setStringValue(HKEY_DYN_DATA, "Software\\SAG", "InstallLocation", "C:\\SAG");
			rhw.setIntegerValue(HKEY_DYN_DATA, "Software\\SAG", "EstimatedSize", 255);
			assertTrue(RegistryHelperWrapper.areWriteErrorsDetected());
			File install = tmp.resolve("install").toFile();
			assertTrue(install.mkdirs());
			File reg = new File(install, RegistryHelperWrapper.REG_FILE_RUN_AFTER_INSTALL);
			assertTrue(RegistryHelperWrapper.writeScript(reg.getPath()));
			String script = new String(Files.readAllBytes(reg.toPath()), StandardCharsets.UTF_8);
			assertTrue(script.startsWith("REGEDIT4\n"), script);
			assertTrue(script.contains("[HKEY_DYN_DATA\\Software\\SAG]\n\n"), script);
			assertTrue(script.contains("[HKEY_DYN_DATA\\Software\\SAG]\n\"InstallLocation\"=\"C:\\SAG\"\n"), script);
			assertTrue(script.contains("\"EstimatedSize\"=dword:255\n"), script);
			assertFalse(RegistryHelperWrapper.areWriteErrorsDetected());
		} finally {
			cleanKey(rh, HKLM, key);
		}
	}

	@Test
	void startMenuFoldersAndShortcutsAreCreatedListedAndDeleted() throws Exception {
		StartMenuHelper smh = new StartMenuHelper();
		smh.init(lib);
		String top = UNIQUE + "Menu";
		try {
			smh.createFolder(CSIDL_COMMON_PROGRAMS, top + "\\Tools\\Empty");
			assertTrue(smh.folderExists(CSIDL_COMMON_PROGRAMS, top + "\\tools"));
			assertFalse(smh.folderExists(CSIDL_COMMON_PROGRAMS, top + "\\Missing"));
			assertArrayEquals(new String[] { "Tools" }, smh.listFolders(CSIDL_COMMON_PROGRAMS, top));
			assertEquals(0, smh.listShortcuts(CSIDL_COMMON_PROGRAMS, top).length);
			smh.createShortcut(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager", "C:\\SAG\\bin\\um.bat",
					"-console", "C:\\SAG\\um.ico", 2, "C:\\SAG\\bin", "The Update Manager");
			assertTrue(smh.shortcutExists(CSIDL_COMMON_PROGRAMS, top + "/Tools", "update manager"));
			assertArrayEquals(new String[] { "Update Manager" }, smh.listShortcuts(CSIDL_COMMON_PROGRAMS, top + "\\Tools"));
			assertEquals("C:\\SAG\\bin\\um.bat", smh.resolveShortcut(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager"));
			assertEquals("-console", smh.getArguments(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager"));
			assertEquals("C:\\SAG\\um.ico", smh.getIconPath(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager"));
			assertEquals(2, smh.getIconID(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager"));
			assertEquals("C:\\SAG\\bin", smh.getWorkingDirectory(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager"));
			assertEquals("The Update Manager", smh.getDescription(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager"));
			assertThrows(StartMenuHelperException.class, () -> smh.createShortcut(CSIDL_COMMON_PROGRAMS,
					top + "\\Missing", "x", "x.exe", null, null, 0, null, null));

			// only the empty folders go
			smh.deleteFolderRecursive(CSIDL_COMMON_PROGRAMS, top, true);
			assertFalse(smh.folderExists(CSIDL_COMMON_PROGRAMS, top + "\\Tools\\Empty"));
			assertTrue(smh.folderExists(CSIDL_COMMON_PROGRAMS, top + "\\Tools"));
			smh.deleteShortcut(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager");
			assertFalse(smh.shortcutExists(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager"));
			assertThrows(StartMenuHelperException.class,
					() -> smh.deleteShortcut(CSIDL_COMMON_PROGRAMS, top + "\\Tools", "Update Manager"));
			smh.deleteFolderRecursive(CSIDL_COMMON_PROGRAMS, top);
			assertFalse(smh.folderExists(CSIDL_COMMON_PROGRAMS, top));
		} finally {
			if (smh.folderExists(CSIDL_COMMON_PROGRAMS, top)) {
				smh.deleteFolderRecursive(CSIDL_COMMON_PROGRAMS, top);
			}
		}
	}

	/** The installer access the wrapper asks: standard locations, the -startMenuBatch switch, the Windows helper. */
	private IInstallerAccess access(final Map<String, File> locations, final String batchSwitch) {
		return (IInstallerAccess) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IInstallerAccess.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getStandardLocation": return locations.get(args[0]);
						case "setStandardLocation": locations.put((String) args[0], (File) args[1]); return null;
						case "getCommandLineSwitch": return "startMenuBatch".equals(args[0]) ? batchSwitch : null;
						case "getInstallDir": return tmp.toString();
						case "createWindowsHelper": WindowsHelper wh = new WindowsHelper(); wh.init(lib); return wh;
						case "isFeatureEnabled": return Boolean.FALSE;
						default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	void startMenuWrapperBatchesWritesAndReplaysThemAsAdmin() throws Exception {
		StartMenuHelper smh = new StartMenuHelper();
		smh.init(lib);
		String top = UNIQUE + "Batch";
		Map<String, File> locations = new HashMap<String, File>();
		try {
			StartMenuHelperWrapper recorder = new StartMenuHelperWrapper(smh, access(locations, null));
			File batch = locations.get("startMenuBatch");
			assertNotNull(batch);
			recorder.createFolder(CSIDL_COMMON_PROGRAMS, top);
			recorder.createShortcut(CSIDL_COMMON_PROGRAMS, top, "Server", "C:\\SAG\\startup.bat", null, null, 0, null, "Start");
			assertFalse(smh.folderExists(CSIDL_COMMON_PROGRAMS, top));
			assertTrue(new String(Files.readAllBytes(batch.toPath()), StandardCharsets.ISO_8859_1).contains("1_createShortcutName=Server"));

			// run again with -startMenuBatch: an administrator (root here) replays the batch
			assumeTrue(isRoot(), "the batch is replayed only for an administrator");
			new StartMenuHelperWrapper(smh, access(locations, batch.getPath()));
			assertTrue(smh.shortcutExists(CSIDL_COMMON_PROGRAMS, top, "Server"));
			assertEquals("Start", smh.getDescription(CSIDL_COMMON_PROGRAMS, top, "Server"));
			assertFalse(batch.exists());
		} finally {
			if (smh.folderExists(CSIDL_COMMON_PROGRAMS, top)) {
				smh.deleteFolderRecursive(CSIDL_COMMON_PROGRAMS, top);
			}
			if (locations.get("startMenuBatch") != null) {
				locations.get("startMenuBatch").delete();
			}
		}
	}

	@Test
	void serviceRecordsAreCreatedStartedStoppedListedAndDeleted() throws Exception {
		ServiceHelper sh = new ServiceHelper();
		sh.init(lib);
		String base = UNIQUE + "Base";
		String name = UNIQUE + "Svc";
		try {
			// 0x10 SERVICE_WIN32_OWN_PROCESS, 3 SERVICE_DEMAND_START
			sh.createService(base, "Base service", 0x10, 3, "C:\\SAG\\base.exe", null, null, (String[]) null);
			sh.createService(name, "Test service", 0x10, 3, "C:\\SAG\\svc.exe", null, null, new String[] { base });
			assertTrue(sh.serviceExists(name.toUpperCase()));
			assertTrue(sh.serviceStopped(name));
			assertThrows(ServiceHelperException.class,
					() -> sh.createService(name, "again", 0x10, 3, "C:\\x.exe", null, null, (String[]) null));
			assertTrue(Arrays.asList(sh.listServices()).containsAll(Arrays.asList(base, name)));
			assertArrayEquals(new String[] { name }, sh.listDependentServices(base));
			assertEquals("Test service", sh.serviceDisplayName(name));
			sh.configureService(name, null, -1, -1, null, null, null, null, "A test service");
			assertEquals("Test service", sh.serviceDisplayName(name));

			assertTrue(sh.startService(name, 10, 10));
			assertTrue(sh.serviceRunning(name));
			assertTrue(sh.serviceRunning(base));      // what it depends on was started first
			assertThrows(ServiceHelperException.class, () -> sh.stopService(base, 10, 10));
			assertTrue(sh.stopService(name, 10, 10));
			assertTrue(sh.serviceStopped(name));
			assertTrue(sh.deleteService(name, 10, 10));
			assertTrue(sh.deleteService(base, 10, 10));
			assertFalse(sh.serviceExists(name));
			assertFalse(sh.serviceExists(base));
			assertThrows(ServiceHelperException.class, () -> sh.serviceRunning(name));
			assertFalse(sh.isDatabaseLocked());
		} finally {
			for (String s : new String[] { name, base }) {
				if (sh.serviceExists(s)) {
					sh.deleteService(s, 0, 0);
				}
			}
		}
	}

	@Test
	void networkHelperListsAPortThatIsOpen() throws Exception {
		NetworkHelper nh = new NetworkHelper();
		nh.init(lib);
		// the Java side asks the library on Windows only
		assertThrows(NetworkHelperException.class, () -> nh.listActivePorts());
		try (ServerSocket socket = new ServerSocket(0)) {
			int port = socket.getLocalPort();
			Class<?>[] types = { boolean.class, boolean.class };
			int[] v4 = (int[]) callPrivate(nh, "listActivePortsNative", types, true, true);
			int[] v6 = (int[]) callPrivate(nh, "listActivePortsNative", types, false, true);
			boolean found = false;
			for (int[] ports : new int[][] { v4, v6 }) {
				for (int i = 0; ports != null && i < ports.length; i++) {
					assertTrue(ports[i] > 0 && (i == 0 || ports[i - 1] < ports[i]), "sorted, without duplicates or 0");
					found |= ports[i] == port;
				}
			}
			assertTrue(found, "port " + port + " not in " + Arrays.toString(v4) + " " + Arrays.toString(v6));
		}
	}

	@Test
	void windowsHelperAnswersFromTheEnvironmentAndTheUserId() throws Exception {
		WindowsHelper wh = new WindowsHelper();
		wh.init(lib);
		assertNull(wh.getWindowsDirectory());     // the Java side asks the library on Windows only
		String winDir = (String) callPrivate(wh, "getWindowsDirectoryNative", new Class<?>[0]);
		String env = System.getenv("WINDIR") != null ? System.getenv("WINDIR") : System.getenv("SystemRoot");
		if (env != null) {
			assertEquals(env, winDir);
		} else {
			assertTrue(new File(winDir).isDirectory(), winDir);
		}
		assertEquals(tmp.toString(), wh.getShortPathName(tmp.toString()));
		assertNull(wh.getShortPathName(tmp.resolve("missing").toString()));
		assertEquals(isRoot(), wh.isUserAnAdmin());
	}

	/** On Linux the file helper's public methods use their pure-Java ways ("pureJavaServer"); the natives work too. */
	@Test
	void fileHelperNativesWorkOnLinux() throws Exception {
		File target = Files.write(tmp.resolve("target.txt"), new byte[] { 1 }).toFile();
		File soft = tmp.resolve("soft").toFile();
		File hard = tmp.resolve("hard").toFile();
		FileHelper fh = new FileHelper(target);
		fh.init(lib);
		assertTrue(fh.diskSpaceFreeNative(tmp.toString()) > 0);
		assertTrue(fh.symLinkNative(target.getPath(), soft.getPath()));
		assertTrue(fh.isSymLinkNative(soft.getPath()));
		assertFalse(fh.isSymLinkNative(target.getPath()));
		assertEquals(target.getPath(), fh.readLinkNative(soft.getPath()));
		assertTrue(fh.linkNative(target.getPath(), hard.getPath()));
		assertTrue(fh.chmodNative(target.getPath(), 0640));
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())));
		// GENERIC_READ | GENERIC_EXECUTE granted to Everyone
		assertTrue(fh.adjustFilePermissionsNative(target.getPath(), "Everyone", 0xA0000000, 1));
		assertEquals("rw-r-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())));
		assertTrue(fh.adjustFileTimestampsNative(tmp.toString(), new Object[] { "target.txt" }, new Object[] { Long.valueOf(1000000000000L) }));
		assertEquals(1000000000000L, target.lastModified());
		assertFalse(fh.symLinkNative(target.getPath(), soft.getPath()));   // exists already
	}
}
