/*
 * Exercises the installer's JNI helpers for the registry, Start menu, services, network ports,
 * Windows queries and files against the native library whose path findLibrary looks up once and
 * keeps in lib. Helpers come either from the factories of an InstallerAccess that access() builds
 * through its non-public constructor, or from plain constructors followed by init(lib). Start menu
 * writes made through the factory's wrapper are only recorded in a batch file; replay() then runs
 * that batch and skips the test unless the user counts as an administrator. The library keeps its
 * records between runs, so every key, folder and service name carries UNIQUE, and finally blocks
 * delete them through cleanKey, cleanFolder or the helper itself.
 */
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
import com.wm.distman.install.InstallerAccess;
import com.wm.distman.install.InstallerClassLoader;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JNI helpers against the native helper library's stand-in (stubs/native, built by Maven into
 * the classes), reached as the installer reaches them: through the factories of InstallerAccess
 * (which wrap the registry and Start menu helpers), and the constructors of ServiceHelper and
 * NetworkHelper. The library keeps its records under env DMHELP_STATE_DIR or
 * java.io.tmpdir/dmhelp-state-uid, so every test uses names of its own and removes them.
 */
class NativeHelpersTest {

	/**
	 * The signed int form of the well-known HKEY_LOCAL_MACHINE handle 0x80000002, since the
	 * registry helper takes root keys as int; HKEY_DYN_DATA below is 0x80000006 in the same form.
	 */
	private static final int HKLM = -2147483646;
	private static final int HKEY_DYN_DATA = -2147483642;
	private static final int CSIDL = 23;     // CSIDL_COMMON_PROGRAMS
	/**
	 * The nanoTime suffix keeps the names of one run apart from records an earlier or parallel run
	 * left in the library's state directory.
	 */
	private static final String UNIQUE = "DMHelpTest" + System.nanoTime();

	/**
	 * Set once before any test and handed to init() of the helpers built with a constructor rather
	 * than a factory.
	 */
	private static String lib;

	@TempDir
	Path tmp;

	@BeforeAll
	static void findLibrary() throws Exception {
		// path() is static, so call() invokes it with a null target; a null result fails every
		// test here at once.
		lib = (String) call(null, Class.forName("com.wm.distman.install.NativeHelperLibrary"), "path");
		assertNotNull(lib, "libdmhelp.so is not on the class path (built in process-classes)");
	}

	/** A package-private or private member of the core or of a helper. */
	private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
		// Only methods declared on type itself are searched, not inherited ones, and the first one
		// matching name and argument count is invoked without checking parameter types; an
		// exception thrown inside it arrives wrapped in InvocationTargetException.
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The installer's access of a run with the command line switches (name, value, ...), installing into tmp. */
	private InstallerAccess access(String... switches) throws Exception {
		// Switches come in name, value pairs and keep their order, e.g. access("-a", "1") gives
		// {-a=[1]}; an odd count fails at switches[i + 1].
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (int i = 0; i < switches.length; i += 2) {
			map.put(switches[i], Collections.singletonList(switches[i + 1]));
		}
		Constructor<InstallerAccess> c = InstallerAccess.class.getDeclaredConstructor(Map.class, boolean.class);
		c.setAccessible(true);
		// The boolean argument is passed as true for every access these tests build.
		InstallerAccess ia = c.newInstance(map, true);
		// Each test gets its own @TempDir, so the install dir, and the files the tests build under
		// it, differ per test.
		ia.setInstallDir(tmp.toString());
		return ia;
	}

	/**
	 * The Start menu writes that ia's wrapper recorded are done at the end of the run: it starts this
	 * class path with -startMenuBatch through runasadmin64 (here a script that runs its arguments).
	 */
	private void replay(InstallerAccess ia) throws Exception {
		// assumeTrue aborts the calling test as skipped rather than failed; isUserAnAdmin is
		// checked on a fresh access, and windowsHelperAnswersFromTheEnvironmentAndTheUserId shows
		// it follows uid 0.
		assumeTrue(access().createWindowsHelper().isUserAnAdmin(), "the batch is replayed only for an administrator");
		File batch = ia.getStandardLocation("startMenuBatch");
		// The script executes its arguments directly, so the batch command it is handed runs in
		// place of an elevation step.
		File runAsAdmin = Files.write(tmp.resolve("runasadmin64"), "#!/bin/sh\nexec \"$@\"\n".getBytes(StandardCharsets.ISO_8859_1)).toFile();
		assertTrue(runAsAdmin.setExecutable(true));
		ia.setStandardLocation("runasadmin64", runAsAdmin);
		call(ia, InstallerAccess.class, "replayStartMenuBatch");
		// A replayed batch must have been consumed: the file is gone afterwards.
		assertFalse(batch.exists());
	}

	private static void cleanKey(IRegistryHelper rh, String key) throws RegistryHelperException {
		// Depth-first: sub-keys are deleted before their parent; listKeyNames gives null, not an
		// empty array, for a key without sub-keys, hence the null check.
		if (!rh.existsKey(HKLM, key)) {
			return;
		}
		String[] subs = rh.listKeyNames(HKLM, key);
		for (int i = 0; subs != null && i < subs.length; i++) {
			cleanKey(rh, key + "\\" + subs[i]);
		}
		rh.deleteKey(HKLM, key);
	}

	private static void cleanFolder(String folder) throws Exception {
		// A plain StartMenuHelper, not the factory's wrapper, so the deletion happens now instead
		// of going into a batch.
		StartMenuHelper smh = new StartMenuHelper();
		smh.init(lib);
		if (smh.folderExists(CSIDL, folder)) {
			smh.deleteFolderRecursive(CSIDL, folder);
		}
	}

	@Test
	void registryKeysAndValuesAreWrittenReadListedAndDeletedWithWow6432Mapping() throws Exception {
		IRegistryHelper rh = access().createRegistryHelper();
		String key = "SOFTWARE\\" + UNIQUE;
		String wowKey = "Software\\Wow6432Node\\" + UNIQUE + "Wow";
		Field wow = ServerSideUtils.class.getDeclaredField("wow6432KeysBool");
		wow.setAccessible(true);
		// The static flag is shared by every helper in the JVM; its value is saved here and
		// restored in finally so other tests see it unchanged.
		Object saved = wow.get(null);
		try {
			// Creating key\Sub also creates key, since values are then set on key without a
			// createKey of its own.
			rh.createKey(HKLM, key + "\\Sub");
			// Windows names ignore case: callers write SOFTWARE and Software
			assertTrue(rh.existsKey(HKLM, "Software\\" + UNIQUE.toLowerCase() + "\\SUB"));
			rh.setStringValue(HKLM, key, "InstallLocation", "C:\\SoftwareAG");
			rh.setExpandStringValue(HKLM, key, "Path", "%SystemRoot%\\bin");
			rh.setIntegerValue(HKLM, key, "EstimatedSize", -5);
			assertEquals("C:\\SoftwareAG", rh.getStringValue(HKLM, key, "installlocation"));
			assertEquals("%SystemRoot%\\bin", rh.getExpandStringValue(HKLM, key, "Path"));
			assertEquals(-5, rh.getIntegerValue(HKLM, key, "EstimatedSize"));
			// 2 is the Windows type code REG_EXPAND_SZ, matching the setExpandStringValue above.
			assertEquals(2, rh.getValueType(HKLM, key, "Path"));
			assertArrayEquals(new String[] { "EstimatedSize", "InstallLocation", "Path" }, rh.listValueNames(HKLM, key));
			assertArrayEquals(new String[] { "Sub" }, rh.listKeyNames(HKLM, key));
			// no sub-keys and no values: null, as ConfigUninstallProgressPanel expects of an empty key
			assertNull(rh.listKeyNames(HKLM, key + "\\Sub"));
			assertNull(rh.listValueNames(HKLM, key + "\\Sub"));
			// Reading the expand-string value Path as an integer is a type mismatch and throws.
			assertThrows(RegistryHelperException.class, () -> rh.getIntegerValue(HKLM, key, "Path"));
			rh.deleteValue(HKLM, key, "InstallLocation");
			assertFalse(rh.existsValue(HKLM, key, "InstallLocation"));
			rh.deleteKey(HKLM, key + "\\Sub");
			rh.deleteKey(HKLM, key);
			assertFalse(rh.existsKey(HKLM, key));

			// as on 64-bit Windows in a 64-bit JVM: reads fall back to the WOW6432Node key
			wow.set(null, Boolean.TRUE);
			String key32 = "Software\\" + UNIQUE + "Wow";
			// E.g. Software\DMHelpTest123Wow maps to Software\Wow6432Node\DMHelpTest123Wow.
			assertEquals(wowKey, ServerSideUtils.wow6432NodeKey(HKLM, key32));
			rh.createKey(HKLM, wowKey);
			rh.setStringValue(HKLM, wowKey, "InstallLocation", "C:\\SAG32");
			assertEquals("C:\\SAG32", rh.getStringValue(HKLM, key32, "InstallLocation"));
			// With the fallback off for this helper, key32 itself does not exist; it is turned on
			// again so deleteKey(key32) reaches wowKey.
			rh.setWOW6432(false);
			assertFalse(rh.existsKey(HKLM, key32));
			rh.setWOW6432(true);
			rh.deleteKey(HKLM, key32);
			assertFalse(rh.existsKey(HKLM, wowKey));
		} finally {
			wow.set(null, saved);
			// Cleanup also runs when an assertion fails midway, removing whatever keys were left.
			cleanKey(rh, key);
			cleanKey(rh, wowKey);
		}
	}

	@Test
	void registryWrapperWritesFailedWritesIntoTheAdminScript() throws Exception {
		IRegistryHelper rhw = access().createRegistryHelper();
		assertTrue(rhw instanceof RegistryHelperWrapper);
		// The recorded failures are static; writing them out to a throwaway file first clears
		// anything earlier tests recorded, so the checks below see only these three writes.
		RegistryHelperWrapper.writeScript(tmp.resolve("earlier.reg").toString());   // what other tests left
		// the stand-in keeps no HKEY_DYN_DATA: the writes fail and go into the script
		rhw.createKey(HKEY_DYN_DATA, "Software\\SAG");
		rhw.setStringValue(HKEY_DYN_DATA, "Software\\SAG", "InstallLocation", "C:\\SAG");
		// 255 appears in the script as dword:000000ff, eight hex digits.
		rhw.setIntegerValue(HKEY_DYN_DATA, "Software\\SAG", "EstimatedSize", 255);
		assertTrue(RegistryHelperWrapper.areWriteErrorsDetected());
		File reg = Files.createDirectories(tmp.resolve("install")).resolve(RegistryHelperWrapper.REG_FILE_RUN_AFTER_INSTALL).toFile();
		assertTrue(RegistryHelperWrapper.writeScript(reg.getPath()));
		String script = new String(Files.readAllBytes(reg.toPath()), StandardCharsets.UTF_8);
		assertTrue(script.startsWith("REGEDIT4\n"), script);
		assertTrue(script.contains("[HKEY_DYN_DATA\\Software\\SAG]\n\n"), script);
		assertTrue(script.contains("[HKEY_DYN_DATA\\Software\\SAG]\n\"InstallLocation\"=\"C:\\\\SAG\"\n"), script);
		assertTrue(script.contains("\"EstimatedSize\"=dword:000000ff\n"), script);
		// Writing the script clears the detected flag.
		assertFalse(RegistryHelperWrapper.areWriteErrorsDetected());
	}

	/** The factory's helper is the wrapper: it records the writes, a run with -startMenuBatch does them. */
	@Test
	void startMenuFoldersAndShortcutsAreBatchedReplayedListedAndDeleted() throws Exception {
		String top = UNIQUE + "Menu";
		try {
			InstallerAccess ia = access();
			IStartMenuHelper smh = ia.createStartMenuHelper();
			assertTrue(smh instanceof StartMenuHelperWrapper);
			smh.createFolder(CSIDL, top + "\\Tools\\Empty");
			smh.createShortcut(CSIDL, top + "\\Tools", "Update Manager", "C:\\SAG\\bin\\um.bat",
					"-console", "C:\\SAG\\um.ico", 2, "C:\\SAG\\bin", "The Update Manager");
			// The wrapper only recorded the two writes, so nothing exists until replay.
			assertFalse(smh.folderExists(CSIDL, top));
			File batch = ia.getStandardLocation("startMenuBatch");
			assertTrue(new String(Files.readAllBytes(batch.toPath()), StandardCharsets.ISO_8859_1).contains("createShortcutName=Update Manager"));
			replay(ia);

			assertTrue(smh.folderExists(CSIDL, top + "\\tools"));
			assertArrayEquals(new String[] { "Tools" }, smh.listFolders(CSIDL, top));
			assertArrayEquals(new String[] { "Update Manager" }, smh.listShortcuts(CSIDL, top + "\\Tools"));
			assertTrue(smh.shortcutExists(CSIDL, top + "/Tools", "update manager"));
			assertEquals("C:\\SAG\\bin\\um.bat", smh.resolveShortcut(CSIDL, top + "\\Tools", "Update Manager"));
			assertEquals("-console", smh.getArguments(CSIDL, top + "\\Tools", "Update Manager"));
			assertEquals(2, smh.getIconID(CSIDL, top + "\\Tools", "Update Manager"));
			assertEquals("The Update Manager", smh.getDescription(CSIDL, top + "\\Tools", "Update Manager"));

			// only the empty folders go, then the rest
			InstallerAccess ia2 = access();
			IStartMenuHelper deleter = ia2.createStartMenuHelper();
			// With true only empty folders go: Tools\Empty is removed, while Tools stays because
			// it still holds the shortcut.
			deleter.deleteFolderRecursive(CSIDL, top, true);
			replay(ia2);
			assertFalse(smh.folderExists(CSIDL, top + "\\Tools\\Empty"));
			assertTrue(smh.shortcutExists(CSIDL, top + "\\Tools", "Update Manager"));
			InstallerAccess ia3 = access();
			deleter = ia3.createStartMenuHelper();
			deleter.deleteShortcut(CSIDL, top + "\\Tools", "Update Manager");
			deleter.deleteFolderRecursive(CSIDL, top);
			replay(ia3);
			assertFalse(smh.folderExists(CSIDL, top));
		} finally {
			cleanFolder(top);
		}
	}

	/** The items of the product's StartMenu_SampleServer.json (src/test/resources), %prop% from its installed props. */
	@Test
	void startMenuPropertiesHelperMakesAndRemovesTheItemsOfAProduct() throws Exception {
		String product = "e2ei/11/SMP_10.7.0.0.12/Sample/SampleServer";
		String top = UNIQUE + "Props";
		// Installed product props under tmp/install/products; the %prop% placeholders of the JSON
		// items are filled from these, and one with no matching prop stays literal, as the
		// expected description shows.
		Files.write(Files.createDirectories(tmp.resolve("install/products")).resolve("SampleServer.prop"),
			("canonical=" + product + "\n" + product + "/props/version=10.7\n" + product + "/props/port=5555\n"
				+ product + "/Server/props/port=1\n").getBytes(StandardCharsets.ISO_8859_1));
		// the store beside it (install/installerPersist.prop), as WindowsShortcutManager keeps its shortcuts
		access().getInstallerPersist().setPersist("shortcut_path,0", "Tools\\Start Server");
		assertEquals("Tools\\Start Server", access().getInstallerPersist().getPersist("shortcut_path,0"));
		// Setting null removes the entry, so the read back gives null.
		access().getInstallerPersist().setPersist("shortcut_path,0", null);
		assertNull(access().getInstallerPersist().getPersist("shortcut_path,0"));
		try {
			// The same folder is first filled, then emptied: after the delete the Server folder is
			// gone but Tools is still there.
			for (boolean create : new boolean[] { true, false }) {
				InstallerAccess ia = access();
				ia.setInstallerProductProps(new InstallerProductProps());
				// The class loader is set by reflection because its setter is not public.
				call(ia, InstallerAccess.class, "setInstallerClassLoader", new InstallerClassLoader());
				IStartMenuPropertiesHelper smph = ia.createStartMenuPropertiesHelper();
				smph.setStartMenuFolder(top);
				if (create) {
					smph.createStartMenuItemsFromJson(Arrays.asList(product));
				} else {
					smph.deleteStartMenuItems(Arrays.asList(product));
				}
				replay(ia);

				IStartMenuHelper smh = ia.createStartMenuHelper();
				// File.separator gives / here; the helper accepts it as it accepts \.
				String folder = top + File.separator + "Tools" + File.separator + "Server";
				assertEquals(create, smh.folderExists(CSIDL, folder));
				assertTrue(smh.folderExists(CSIDL, top + "\\Tools"));
				if (create) {
					assertArrayEquals(new String[] { "Start Server 10.7" }, smh.listShortcuts(CSIDL, folder));
					assertEquals(tmp + "/bin/startup.sh", smh.resolveShortcut(CSIDL, folder, "Start Server 10.7"));
					assertEquals("-port 5555", smh.getArguments(CSIDL, folder, "Start Server 10.7"));
					assertEquals(1, smh.getIconID(CSIDL, folder, "Start Server 10.7"));
					assertEquals("Starts %missing% Sample Server", smh.getDescription(CSIDL, folder, "Start Server 10.7"));
				}
			}
		} finally {
			cleanFolder(top);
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
			// A service created with demand start begins stopped.
			assertTrue(sh.serviceStopped(name));
			// A second create with an existing name throws.
			assertThrows(ServiceHelperException.class,
					() -> sh.createService(name, "again", 0x10, 3, "C:\\x.exe", null, null, (String[]) null));
			assertTrue(Arrays.asList(sh.listServices()).containsAll(Arrays.asList(base, name)));
			assertArrayEquals(new String[] { name }, sh.listDependentServices(base));
			// The nulls and -1s keep the other settings, so only the description changes and the
			// display name stays.
			sh.configureService(name, null, -1, -1, null, null, null, null, "A test service");
			assertEquals("Test service", sh.serviceDisplayName(name));

			assertTrue(sh.startService(name, 10, 10));
			assertTrue(sh.serviceRunning(name));
			// Starting the dependent service started base first; stopping base while name still
			// runs throws.
			assertTrue(sh.serviceRunning(base));      // what it depends on was started first
			assertThrows(ServiceHelperException.class, () -> sh.stopService(base, 10, 10));
			assertTrue(sh.stopService(name, 10, 10));
			assertTrue(sh.serviceStopped(name));
			assertTrue(sh.deleteService(name, 10, 10));
			assertTrue(sh.deleteService(base, 10, 10));
			assertFalse(sh.serviceExists(name));
			// Querying a deleted service throws instead of answering false.
			assertThrows(ServiceHelperException.class, () -> sh.serviceRunning(name));
			assertFalse(sh.isDatabaseLocked());
		} finally {
			for (String s : new String[] { name, base }) {
				if (sh.serviceExists(s)) {
					// Zero waits: cleanup does not poll for the delete to finish.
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
		// Port 0 lets the system pick a free port, which then stays open while both lists are
		// read.
		try (ServerSocket socket = new ServerSocket(0)) {
			int port = socket.getLocalPort();
			int[] v4 = (int[]) call(nh, NetworkHelper.class, "listActivePortsNative", true, true);
			int[] v6 = (int[]) call(nh, NetworkHelper.class, "listActivePortsNative", false, true);
			boolean found = false;
			for (int[] ports : new int[][] { v4, v6 }) {
				for (int i = 0; ports != null && i < ports.length; i++) {
					// Each list must be strictly ascending and positive; the port may turn up in
					// either the first or the second list.
					assertTrue(ports[i] > 0 && (i == 0 || ports[i - 1] < ports[i]), "sorted, without duplicates or 0");
					found |= ports[i] == port;
				}
			}
			assertTrue(found, "port " + port + " not in " + Arrays.toString(v4) + " " + Arrays.toString(v6));
		}
	}

	@Test
	void windowsHelperAnswersFromTheEnvironmentAndTheUserId() throws Exception {
		IWindowsHelper wh = access().createWindowsHelper();
		// Null off Windows because the Java side does not ask the library; the native answer comes
		// from WINDIR, else SystemRoot, else an existing directory.
		assertNull(wh.getWindowsDirectory());     // the Java side asks the library on Windows only
		String winDir = (String) call(wh, WindowsHelper.class, "getWindowsDirectoryNative");
		String env = System.getenv("WINDIR") != null ? System.getenv("WINDIR") : System.getenv("SystemRoot");
		if (env != null) {
			assertEquals(env, winDir);
		} else {
			assertTrue(new File(winDir).isDirectory(), winDir);
		}
		assertEquals(tmp.toString(), wh.getShortPathName(tmp.toString()));
		// An existing path comes back unchanged, a missing one as null.
		assertNull(wh.getShortPathName(tmp.resolve("missing").toString()));
		Path probe = Files.createTempFile(tmp, "dmhelp", ".uid");
		// The new file is owned by the process's user, so its uid tells whether that user is root,
		// which isUserAnAdmin must match.
		assertEquals(((Integer) Files.getAttribute(probe, "unix:uid")).intValue() == 0, wh.isUserAnAdmin());
	}

	/** On Linux the file helper's public methods use their pure-Java ways (FileRCHelperTest); the natives work too. */
	@Test
	void fileHelperNativesWorkOnLinux() throws Exception {
		File target = Files.write(tmp.resolve("target.txt"), new byte[] { 1 }).toFile();
		File soft = tmp.resolve("soft").toFile();
		FileHelper fh = (FileHelper) access().createFileHelper(target);
		assertTrue(fh.diskSpaceFreeNative(tmp.toString()) > 0);
		assertTrue(fh.symLinkNative(target.getPath(), soft.getPath()));
		assertTrue(fh.isSymLinkNative(soft.getPath()));
		assertFalse(fh.isSymLinkNative(target.getPath()));
		assertEquals(target.getPath(), fh.readLinkNative(soft.getPath()));
		assertTrue(fh.linkNative(target.getPath(), tmp.resolve("hard").toString()));
		assertTrue(fh.chmodNative(target.getPath(), 0640));
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())));
		// GENERIC_READ | GENERIC_EXECUTE granted to Everyone
		assertTrue(fh.adjustFilePermissionsNative(target.getPath(), "Everyone", 0xA0000000, 1));
		// Read and execute for Everyone add r-x for group and others: rw-r----- becomes rw-r-xr-x.
		assertEquals("rw-r-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())));
		// Names are relative to the directory given as first argument, and times are in
		// milliseconds, paired with names by index.
		assertTrue(fh.adjustFileTimestampsNative(tmp.toString(), new Object[] { "target.txt" }, new Object[] { Long.valueOf(1000000000000L) }));
		assertEquals(1000000000000L, target.lastModified());
		// soft was created above, so a second link there fails.
		assertFalse(fh.symLinkNative(target.getPath(), soft.getPath()));   // exists already
	}
}
