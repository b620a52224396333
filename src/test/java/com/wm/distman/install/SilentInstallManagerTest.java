/*
 * Checks SilentInstallManager against real wizard panel classes with no window. Script files
 * written as properties are read, and their values are applied to panels; panel values are
 * recorded and written back to a record file. Edit scripts, combined scripts, failing reads and
 * writes, and text conversions are also covered. Each test builds its own manager over an
 * InstallerAccess whose record file name comes from access(), and panel() prepares the panels to
 * act as in a silent console run.
 */
package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.distman.custominstall.InstallDirWizardPanel;
import com.wm.distman.custominstall.LicenseAgreeWizardPanel;
import com.wm.distman.custominstall.PersonasWizardPanel;

/**
 * The script handling of SilentInstallManager on real panel classes, without a window: the
 * values of a script go to the panels' setSilentX, their getSilentX are recorded under X, and
 * the script is written to the record file.
 */
class SilentInstallManagerTest {

	/**
	 * JUnit injects a fresh temporary directory and removes it afterwards; every script and record
	 * file of these tests lives under it.
	 */
	@TempDir
	Path tmp;

	/** An installer access whose record file is given. */
	private static InstallerAccess access(final String recordFile) {
		// Only getRecordFilename is overridden, so the error list read later through
		// getInstallerErrors is the base class's own; null means the manager has no record file.
		return new InstallerAccess() {
			@Override
			public String getRecordFilename() {
				return recordFile;
			}
		};
	}

	/**
	 * Sets the fields directly instead of starting an installer; with consoleInstall and
	 * silentInstall both true the panel takes its values from setSilentX rather than from a user.
	 */
	private static <P extends GenericInstallerPanel> P panel(P p, IInstallerAccess ia) {
		p.installerAccess = ia;
		p.consoleInstall = true;
		p.silentInstall = true;
		return p;
	}

	/**
	 * Writes p in the same properties format the manager reads; the finally closes the stream even
	 * when store fails.
	 */
	private File script(String name, Properties p) throws IOException {
		File f = tmp.resolve(name).toFile();
		OutputStream out = new FileOutputStream(f);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
		return f;
	}

	@Test
	void readScriptValuesReachThePanels() throws IOException {
		Properties p = new Properties();
		p.setProperty("InstallDir", "/opt/products");
		p.setProperty("HostName", "host.example.com");
		p.setProperty("LicenseAgree", "Accept");
		// The space after the comma and the two empty trailing entries are expected to vanish,
		// giving exactly Developer and Admin.
		p.setProperty("Personas", "Developer, Admin,,");
		p.setProperty("InstallProducts", "a/b/c_1.0.0.1/d/e,f/g/h_2.0.0.2/i/j");
		p.setProperty("jdkHome", "/usr/lib/jvm/java");
		File f = script("install.script", p);

		InstallerAccess ia = access(null);
		SilentInstallManager sim = new SilentInstallManager(ia);
		// The manager reports no read file until readScript succeeds, then exactly the path it was
		// given.
		assertEquals("", sim.getReadFilename());
		sim.readScript(f.getPath());
		assertEquals(f.getPath(), sim.getReadFilename());

		InstallDirWizardPanel dir = panel(new InstallDirWizardPanel(), ia);
		// applyTo returns the number of values set on the panel: InstallDir and HostName give 2,
		// and StartMenuFolder, absent from the script, stays null.
		assertEquals(2, sim.applyTo(dir));
		assertEquals("/opt/products", dir.getSilentInstallDir());
		assertEquals("host.example.com", dir.getSilentHostName());
		assertNull(dir.getSilentStartMenuFolder());

		LicenseAgreeWizardPanel licence = panel(new LicenseAgreeWizardPanel(), ia);
		assertEquals(1, sim.applyTo(licence));
		assertEquals("Accept", licence.getSilentLicenseAgree());

		PersonasWizardPanel personas = panel(new PersonasWizardPanel(), ia);
		sim.applyTo(personas);
		assertArrayEquals(new String[] { "Developer", "Admin" }, personas.getSilentPersonas());

		// the rest stays in the silent properties, for the panels that ask there
		assertEquals("/usr/lib/jvm/java", sim.getSilentProperties().getProperty("jdkHome"));
		// Neither jdkHome nor InstallProducts matches a setter of these three panels, so both stay
		// unchanged in the silent properties.
		assertEquals("a/b/c_1.0.0.1/d/e,f/g/h_2.0.0.2/i/j", sim.getSilentProperties().get("InstallProducts"));
		assertFalse(sim.getCombinedScript());

		// once per panel: a panel reached again keeps what was changed since
		licence.setSilentLicenseAgree("DoNotAccept");
		// A second applyTo on the same panel sets nothing and returns 0, so the value changed
		// since the first call survives.
		assertEquals(0, sim.applyTo(licence));
		assertEquals("DoNotAccept", licence.getSilentLicenseAgree());
	}

	@Test
	void recordedValuesAreWrittenToTheRecordFile() throws IOException {
		// The sub directory does not exist yet, so writeScript has to create it for the later
		// isFile check to pass.
		File record = tmp.resolve("sub/recorded.script").toFile();
		InstallerAccess ia = access(record.getPath());
		SilentInstallManager sim = new SilentInstallManager(ia);

		InstallDirWizardPanel dir = panel(new InstallDirWizardPanel(), ia);
		dir.setSilentInstallDir("/opt/recorded");
		dir.setSilentHostName("rec.example.com");
		// record reports 3 for this panel although only two values were set; the null value still
		// stays out of the written file, as checked below.
		assertEquals(3, sim.record(dir));
		LicenseAgreeWizardPanel licence = panel(new LicenseAgreeWizardPanel(), ia);
		licence.setSilentLicenseAgree("Accept");
		sim.record(licence);
		PersonasWizardPanel personas = panel(new PersonasWizardPanel(), ia);
		personas.setSilentPersonas(new String[] { "Developer", "Admin" });
		sim.record(personas);
		// what panels put in the silent properties themselves
		sim.getSilentProperties().setProperty("InstallProducts", "a/b/c_1.0.0.1/d/e");
		sim.getSilentProperties().setProperty("sagInstallerLogFile", "/tmp/installLog.txt");

		sim.writeScript();
		assertTrue(record.isFile());
		Properties written = ConsoleDriver.load(record);
		assertEquals("/opt/recorded", written.getProperty("InstallDir"));
		assertEquals("rec.example.com", written.getProperty("HostName"));
		assertFalse(written.containsKey("StartMenuFolder"), "a null value is not recorded");
		assertEquals("Accept", written.getProperty("LicenseAgree"));
		// The recorded array is joined with commas and no spaces.
		assertEquals("Developer,Admin", written.getProperty("Personas"));
		assertEquals("a/b/c_1.0.0.1/d/e", written.getProperty("InstallProducts"));
		assertEquals("/tmp/installLog.txt", written.getProperty("sagInstallerLogFile"));
		assertTrue(ia.getInstallerErrors().isEmpty());

		// the entries are sorted by key, after the comments
		String text = new String(Files.readAllBytes(record.toPath()), "ISO-8859-1");
		assertTrue(text.startsWith("#"));
		assertTrue(text.indexOf("HostName=") < text.indexOf("InstallDir=")
			&& text.indexOf("InstallDir=") < text.indexOf("InstallProducts=")
			&& text.indexOf("LicenseAgree=") < text.indexOf("Personas="), text);

		// a value taken back by the panel leaves the script
		dir.setSilentHostName(null);
		// Recording the panel again after its value became null removes HostName from the next
		// written script.
		sim.record(dir);
		sim.writeScript();
		assertFalse(ConsoleDriver.load(record).containsKey("HostName"));

		// the written script replays: its values reach fresh panels
		SilentInstallManager replay = new SilentInstallManager(access(null));
		replay.readScript(record.getPath());
		InstallDirWizardPanel dir2 = panel(new InstallDirWizardPanel(), ia);
		replay.applyTo(dir2);
		assertEquals("/opt/recorded", dir2.getSilentInstallDir());
		PersonasWizardPanel personas2 = panel(new PersonasWizardPanel(), ia);
		replay.applyTo(personas2);
		assertArrayEquals(new String[] { "Developer", "Admin" }, personas2.getSilentPersonas());
	}

	@Test
	void editScriptStartsFromTheScriptIfItExists() throws IOException {
		File record = tmp.resolve("edited.script").toFile();
		InstallerAccess ia = access(record.getPath());
		SilentInstallManager sim = new SilentInstallManager(ia);
		// When the edit script is missing, readEditScript returns false and leaves the silent
		// properties empty.
		assertFalse(sim.readEditScript(record.getPath()));
		assertTrue(sim.getSilentProperties().isEmpty());

		Properties p = new Properties();
		p.setProperty("LicenseAgree", "Accept");
		p.setProperty("InstallProducts", "a/b/c_1.0.0.1/d/e");
		script("edited.script", p);
		SilentInstallManager edit = new SilentInstallManager(ia);
		// The edit script is loaded, yet no read file is reported, so the run stays interactive.
		assertTrue(edit.readEditScript(record.getPath()));
		// an edited script is no script read: the run is not silent
		assertEquals("", edit.getReadFilename());
		InstallDirWizardPanel dir = panel(new InstallDirWizardPanel(), ia);
		// The edit script has no InstallDir, so applyTo sets nothing and returns 0.
		assertEquals(0, edit.applyTo(dir));
		assertNull(dir.getSilentInstallDir(), "no install dir section: the panel learns it from null");

		// the keys the edit does not touch stay in the written script
		LicenseAgreeWizardPanel licence = panel(new LicenseAgreeWizardPanel(), ia);
		edit.applyTo(licence);
		licence.setSilentLicenseAgree("DoNotAccept");
		edit.record(licence);
		edit.writeScript();
		Properties written = ConsoleDriver.load(record);
		// The recorded change replaces the loaded value while InstallProducts, untouched by any
		// panel, is written back as read.
		assertEquals("DoNotAccept", written.getProperty("LicenseAgree"));
		assertEquals("a/b/c_1.0.0.1/d/e", written.getProperty("InstallProducts"));
	}

	@Test
	void combinedScriptAndErrors() throws IOException {
		Properties p = new Properties();
		p.setProperty("combinedScript", "true");
		File f = script("combined.script", p);
		SilentInstallManager sim = new SilentInstallManager(access(null));
		sim.readScript(f.getPath());
		// The combinedScript key of the script turns this flag on.
		assertTrue(sim.getCombinedScript());

		// a script that is not there
		assertThrows(IOException.class, () -> new SilentInstallManager(access(null)).readScript(tmp.resolve("none").toString()));

		// a record file that cannot be written: an error of the run, no exception
		File blocker = tmp.resolve("file").toFile();
		assertTrue(blocker.createNewFile());
		// A path below a regular file cannot be created, so writeScript adds one installer error
		// rather than throwing.
		InstallerAccess ia = access(new File(blocker, "x.script").getPath());
		new SilentInstallManager(ia).writeScript();
		assertEquals(1, ia.getInstallerErrors().size());
	}

	@Test
	void valueConversions() {
		// fromText turns an empty string into an empty String array, trims and ignores case for
		// booleans, and throws IllegalArgumentException for unparsable text or a type it does not
		// convert.
		assertArrayEquals(new String[0], (String[]) SilentInstallManager.fromText("", String[].class));
		assertEquals(Boolean.TRUE, SilentInstallManager.fromText(" TRUE ", Boolean.TYPE));
		assertEquals(Integer.valueOf(7), SilentInstallManager.fromText("7", Integer.TYPE));
		assertThrows(IllegalArgumentException.class, () -> SilentInstallManager.fromText("maybe", Boolean.TYPE));
		assertThrows(IllegalArgumentException.class, () -> SilentInstallManager.fromText("x", java.util.Date.class));
		// toText drops null array items and trims the others before joining; a null value gives
		// null, which is why such keys are not recorded.
		assertEquals("a,b", SilentInstallManager.toText(new String[] { "a", null, " b " }));
		assertEquals("false", SilentInstallManager.toText(Boolean.FALSE));
		assertNull(SilentInstallManager.toText(null));
	}
}
