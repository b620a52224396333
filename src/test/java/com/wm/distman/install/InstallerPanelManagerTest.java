package com.wm.distman.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.wm.distman.install.props.Stages;

/** The order of the installer panels: stage, rankBias, then before / after / rightBefore. */
class InstallerPanelManagerTest {

	/**
	 * The name doubles as the class name, so before, after and rightBefore refer to entries by it,
	 * and classNames() returns it.
	 */
	private static InstallerPanelStore.Entry entry(String name, int stage, int rank, String before, String after, String rightBefore) {
		return new InstallerPanelStore.Entry(name, name, "WizardPanel", stage, rank, before, after, rightBefore, null, null, null);
	}

	@Test
	void stageRankAndConstraints() {
		InstallerPanelStore store = new InstallerPanelStore();
		store.add(entry("Last", 15, 100, null, null, null));
		store.add(entry("Late", 11, 0, null, null, null));
		store.add(entry("Early", 11, -1, null, null, null));
		store.add(entry("Copy", 13, 0, null, "Image", null));
		store.add(entry("Image", 13, -1, "Copy", null, null));
		store.add(entry("Config", 13, -1, "Image", null, null));
		store.add(entry("LockedWizard", 13, -1, "Config", null, null));
		store.add(entry("LockedPG", 13, -1, null, null, "LockedWizard"));
		// a constraint on an absent class, and one on a class of another stage, change nothing
		store.add(entry("Anchor", 11, 5, "NotThere", "Last", null));
		// after overrides the rank inside the stage
		store.add(entry("AfterLate", 11, -50, null, "Late", null));
		// Expected order: stage 11 (Early, rank -1, before Late, rank 0), then stage 13, then
		// stage 15. AfterLate follows Late despite its lower rank. Anchor's constraints point
		// outside its stage, so it sits by its rank. LockedPG goes right before LockedWizard, and
		// the chain Config, Image, Copy follows.
		store.sort();
		assertEquals(Arrays.asList("Early", "Late", "AfterLate", "Anchor",
			"LockedPG", "LockedWizard", "Config", "Image", "Copy", "Last"), store.classNames());
	}

	@Test
	void removeByClassNameAndStageNames() {
		InstallerPanelStore store = new InstallerPanelStore();
		assertTrue(store.add(entry("A", 10, 0, null, null, null)));
		// A second entry with a class name already stored is refused, even with another stage.
		assertTrue(!store.add(entry("A", 11, 0, null, null, null)));
		assertTrue(store.remove("A"));
		assertEquals(0, store.size());
		// Stage names match regardless of case. Null, or a name with a trailing space, gives -1.
		assertEquals(Stages.PREFILECOPY_STAGE_NUMBER, InstallerPanelStore.stringToInstallerPanelStage("prefilecopy"));
		assertEquals(14, InstallerPanelStore.stringToInstallerPanelStage("PostFileCopy"));
		assertEquals(-1, InstallerPanelStore.stringToInstallerPanelStage(null));
		assertEquals(-1, InstallerPanelStore.stringToInstallerPanelStage("Missing "));
	}

	@Test
	void installerPanelsInTheirPlaces() {
		InstallerPanelManager ipm = new InstallerPanelManager(null);
		ipm.addCorePanels();
		List<Class> panels = ipm.findInstallerPanelClasses();
		for (int i = 0; i < panels.size(); i++) {
			// Annotated panels join the core panels in the same store, so one sort places both.
			ipm.getStore().add(InstallerPanelManager.entryFromAnnotation(panels.get(i)));
		}
		ipm.getStore().sort();
		List<String> order = ipm.getStore().classNames();
		String p = "com.wm.distman.custominstall.";
		assertEquals(Arrays.asList(p + "InstallDirWizardPanel", p + "ComponentSelectWizardPanel",
			p + "ComponentDependencyConditionPanel", p + "DLJarsProgressPanel", p + "LangPackSelectCleanPanel",
			p + "LangPackSelectWizardPanel", p + "LicenseAgreeWizardPanel", p + "SudoPasswordWizardPanel",
			p + "ReadyWizardPanel"), order.subList(0, 9));
		// Only the order inside this block is fixed: from LockedFilesPGPanel to
		// CopyFilesProgressPanel, inclusive.
		assertEquals(Arrays.asList(p + "LockedFilesPGPanel", p + "LockedFilesWizardPanel",
			p + "ConfigUninstallProgressPanel", p + "ImageWriterActionPanel", p + "CopyFilesProgressPanel"),
			order.subList(order.indexOf(p + "LockedFilesPGPanel"), order.indexOf(p + "CopyFilesProgressPanel") + 1));
		assertEquals(p + "FinishedWizardPanel", order.get(order.size() - 1));
	}
}
