package com.wm.distman.install;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

import com.wm.distman.install.props.Stages;

/**
 * The driver of the installer's panels: walks the live panel list of the
 * {@link InstallerPanelManager}, in one Swing frame (GUI) or on the console.
 * <p>
 * Each time a panel is reached going forward the driver asks whether it takes part
 * (isInstallPanelEnabled / isUninstallPanelEnabled and the console/silent gates), then calls
 * its Init, sets up its interface and runs Execute off the Swing thread. Wizard panels wait for
 * Next (OkToContinue) or Back (OkToPrevious); condition panels send the user back to the last
 * wizard panel when they fail; progress and action panels go on by themselves; consecutive
 * progress group panels share one screen and progress bar. The next panel is worked out from
 * the live list each time (panels insert and remove panels). Back is possible only before the
 * execution stages (from {@link Stages#PREFILECOPY_STAGE_NUMBER} on).
 */
class InstallerWizard {

	private static final String NEXT = "next";
	private static final String PREV = "prev";

	/** how a panel ended */
	private static final int GO_ON = 0;
	private static final int SKIPPED = 1;
	private static final int GO_BACK = 2;
	private static final int CONDITION_FAILED = 3;
	private static final int REPEAT = 4;
	private static final int HALT = 5;

	private final InstallerAccess ia;
	private final InstallerPanelManager ipm;
	private final InstallerPanelStore store;
	private final boolean console;
	private final boolean installer;

	/** wizard panels shown in the wizard phase (class names), for Back */
	private final Vector history = new Vector();
	private boolean executionPhase = false;

	/** the class of the last progress group panel run (the group goes on after it) */
	private String groupEnd = null;

	// GUI
	private JFrame frame;
	private DMLabel headerLabel;
	private final DMPanel contentPanel = new DMPanel();
	private final DMButton prevButton = new DMButton("< Back");
	private final DMButton nextButton = new DMButton("Next >");
	private final DMButton finishButton = new DMButton("Finish");
	private final DMButton cancelButton = new DMButton("Cancel");
	private final DMLabel footerLabel = new DMLabel("");
	private final DMProgressBar progressBar = new DMProgressBar();
	private final LinkedBlockingQueue<String> actions = new LinkedBlockingQueue<String>();
	private volatile boolean cancelling = false;
	/** the last panel (it shows the errors) or a fatal error was shown */
	private volatile boolean errorsShown = false;

	InstallerWizard(InstallerAccess ia, InstallerPanelManager ipm) {
		this.ia = ia;
		this.ipm = ipm;
		this.store = ipm.getStore();
		this.console = ia.isConsoleInstall();
		this.installer = ia.isInstaller();
		ia.setUI(contentPanel, nextButton, prevButton, cancelButton, finishButton, footerLabel, progressBar);
	}

	// ------------------------------------------------------------------------------------
	// start
	// ------------------------------------------------------------------------------------

	/** Walks the panels; ends the installer (Cleanup.exit) when the last panel is done. */
	void run() {
		if (ia.isSilentInstall()) {
			ia.addExitListener(new InstallerExitListener() {
				public void installerExiting(Object arg) {
					printErrors();
				}
			});
		}
		if (!console) {
			onEDT(new Runnable() {
				public void run() {
					buildFrame();
				}
			});
		}
		try {
			walk();
		} catch (Throwable t) {
			fatal(null, t);
		}
	}

	private String title() {
		return DistManUtils.msg(ia.getResourceBundle(), installer ? "CustomInstall.installMainTitle" : "CustomInstall.uninstallMainTitle");
	}

	private void buildFrame() {
		frame = new JFrame(title());
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelPressed();
			}
		});

		JPanel header = new JPanel(new BorderLayout());
		headerLabel = new DMLabel(" ");
		Font f = headerLabel.getFont();
		if (f != null) {
			headerLabel.setFont(f.deriveFont(Font.BOLD, f.getSize2D() + 4f));
		}
		headerLabel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
		header.add(headerLabel, BorderLayout.CENTER);
		header.add(new JSeparator(), BorderLayout.SOUTH);

		JPanel footer = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		footer.add(new JSeparator(), c);
		c.gridy = 1;
		c.gridwidth = 1;
		c.insets = new Insets(6, 12, 2, 12);
		footerLabel.setColumns(40);
		footer.add(footerLabel, c);
		c.gridy = 2;
		c.insets = new Insets(2, 12, 6, 12);
		progressBar.setValue(0);
		footer.add(progressBar, c);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(prevButton);
		buttons.add(nextButton);
		buttons.add(finishButton);
		buttons.add(cancelButton);
		c.gridy = 3;
		c.insets = new Insets(0, 6, 6, 6);
		footer.add(buttons, c);

		prevButton.addActionListener(post(PREV));
		nextButton.addActionListener(post(NEXT));
		finishButton.addActionListener(post(NEXT));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelPressed();
			}
		});
		finishButton.setVisible(false);
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);

		JPanel root = new JPanel(new BorderLayout());
		root.add(header, BorderLayout.NORTH);
		root.add(contentPanel, BorderLayout.CENTER);
		root.add(footer, BorderLayout.SOUTH);
		frame.setContentPane(root);
		frame.setSize(new Dimension(820, 620));
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private ActionListener post(final String action) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actions.offer(action);
			}
		};
	}

	// ------------------------------------------------------------------------------------
	// the walk
	// ------------------------------------------------------------------------------------

	private void walk() throws Exception {
		String current = null;
		int currentIndex = -1;
		String reenter = null;
		while (true) {
			InstallerPanelStore.Entry e;
			boolean back = (reenter != null);
			if (back) {
				int i = store.indexOf(reenter);
				e = store.get(i);
				reenter = null;
				if (e == null) {
					// the panel to go back to is gone: go on from where we are
					continue;
				}
			} else {
				int pos = (current == null) ? -1 : store.indexOf(current);
				if (pos == -1 && current != null) {
					// the current panel took itself out of the list
					pos = currentIndex - 1;
				}
				e = store.get(pos + 1);
				if (e == null) {
					finished();
					return;
				}
			}
			current = e.className;
			currentIndex = store.indexOf(current);

			GenericInstallerPanel p = ipm.instantiate(e);
			fill(p);
			// the script's values before the panel is asked whether it takes part
			// (InstallDirWizardPanel learns from its dir whether an edited script has one)
			ia.getSilentInstallManager().applyTo(p);
			if (!back && !takesPart(p)) {
				DebugLog.println("IW> skip " + e.className);
				continue;
			}
			if (!executionPhase && e.stage >= Stages.PREFILECOPY_STAGE_NUMBER) {
				enterExecutionPhase();
			}
			if (executionPhase) {
				moveLogIntoInstallDir();
			}
			DebugLog.println("IW> enter " + e.className + (back ? " (back)" : ""));
			int outcome = runPanel(e, p);
			DebugLog.println("IW> leave " + e.className + ": " + outcome);
			switch (outcome) {
			case GO_ON:
				if (ia.isScriptInstall()) {
					ia.getSilentInstallManager().record(p);
					if (ia.isEditScriptInstall() && endsWizardPhase(e)) {
						// ReadyWizardPanel writes the script only when installing
						ia.getSilentInstallManager().writeScript();
					}
				}
				if (groupEnd != null) {
					current = groupEnd;
					currentIndex = store.indexOf(current);
					groupEnd = null;
				}
				break;
			case SKIPPED:
				if (back) {
					reenter = popHistory();
				}
				break;
			case GO_BACK:
				removeFromHistory(e.className);
				reenter = popHistory();
				if (reenter == null) {
					reenter = e.className;
				}
				break;
			case CONDITION_FAILED:
				reenter = popHistory();
				break;
			case REPEAT:
				removeFromHistory(e.className);
				reenter = e.className;
				break;
			case HALT:
			default:
				groupEnd = null;
				halt(e);
				String last = lastClass();
				if (last == null || last.equals(e.className) || store.indexOf(last) <= store.indexOf(e.className)) {
					Cleanup.exit(1);
					return;
				}
				// go on with the last panel (it reports the errors)
				int lastIndex = store.indexOf(last);
				current = store.get(lastIndex - 1).className;
				currentIndex = lastIndex - 1;
				break;
			}
		}
	}

	private String lastClass() {
		int n = store.size();
		return (n == 0) ? null : store.get(n - 1).className;
	}

	private String popHistory() {
		if (history.isEmpty()) {
			return null;
		}
		return (String) history.remove(history.size() - 1);
	}

	private void removeFromHistory(String className) {
		if (!history.isEmpty() && history.lastElement().equals(className)) {
			history.remove(history.size() - 1);
		}
	}

	private void pushHistory(String className) {
		if (executionPhase) {
			return;
		}
		if (history.isEmpty() || !history.lastElement().equals(className)) {
			history.add(className);
		}
	}

	private void enterExecutionPhase() {
		DebugLog.println("IW> execution phase starts");
		executionPhase = true;
		history.clear();
	}

	/**
	 * The install panel puts the log into the install directory when the directory is there
	 * already; a new one is made by the first panels of the execution phase: then the log
	 * goes there (with what it holds so far), as the install panel would have done it.
	 */
	private void moveLogIntoInstallDir() {
		if (!installer || !ia.isInstalling() || ia.isNoInstallDir() || ia.getDebugLogFileWriter() != null) {
			return;
		}
		String dir = ia.getInstallDir();
		if (dir == null || !new java.io.File(dir).isDirectory()) {
			return;
		}
		DebugLog.println("IW> the log goes into " + dir);
		com.wm.distman.custominstall.ServerSideUtils.setupInstallLog(ia);
	}

	/** Fills in the fields the panel bases expect. */
	private void fill(GenericInstallerPanel p) {
		p.installerAccess = ia;
		p.consoleInstall = console;
		p.silentInstall = ia.isSilentInstall();
		p.topPanel = contentPanel;
		p.nextButton = nextButton;
		p.prevButton = prevButton;
		p.cancelButton = cancelButton;
		if (p instanceof GenericInstallerProgressGroupPanel) {
			((GenericInstallerProgressGroupPanel) p).footerLabel = footerLabel;
			((GenericInstallerProgressGroupPanel) p).progressBar = progressBar;
		}
	}

	/** Whether the panel takes part now (asked each time it is reached going forward). */
	private boolean takesPart(GenericInstallerPanel p) {
		boolean enabled = installer ? p.isInstallPanelEnabled() : p.isUninstallPanelEnabled();
		if (!enabled) {
			return false;
		}
		if (console && !p.isConsoleEnabled()) {
			return false;
		}
		if (ia.isSilentInstall() && !p.isSilentEnabled()) {
			return false;
		}
		if (ia.isDockerCreateImage() && ia.isEditScriptInstall() && !p.isDockerModeEnabled()) {
			return false;
		}
		return true;
	}

	private int runPanel(InstallerPanelStore.Entry e, GenericInstallerPanel p) throws Exception {
		if (p instanceof GenericInstallerConditionPanel) {
			return runCondition(p);
		}
		if (p instanceof GenericInstallerActionPanel) {
			return runAction(p);
		}
		if (p instanceof GenericInstallerProgressGroupPanel) {
			return runGroup(e);
		}
		if (p instanceof GenericInstallerProgressPanel) {
			return runProgress(e, p);
		}
		return runWizard(e, p);
	}

	// ---- lifecycle calls, install or uninstall family

	private boolean init(GenericInstallerPanel p) {
		return installer ? p.installInit() : p.uninstallInit();
	}

	private boolean setupUI(final GenericInstallerPanel p) throws Exception {
		if (console) {
			return installer ? p.installSetupUI() : p.uninstallSetupUI();
		}
		final boolean[] result = new boolean[1];
		onEDT(new Runnable() {
			public void run() {
				result[0] = installer ? p.installSetupUI() : p.uninstallSetupUI();
			}
		});
		return result[0];
	}

	private boolean execute(GenericInstallerPanel p) {
		return installer ? p.installExecute() : p.uninstallExecute();
	}

	private boolean okToContinue(GenericInstallerPanel p) {
		return installer ? p.installOkToContinue() : p.uninstallOkToContinue();
	}

	private boolean okToPrevious(GenericInstallerPanel p) {
		return installer ? p.installOkToPrevious() : p.uninstallOkToPrevious();
	}

	// ---- panel kinds

	private int runCondition(GenericInstallerPanel p) {
		if (!init(p)) {
			return SKIPPED;
		}
		return execute(p) ? GO_ON : CONDITION_FAILED;
	}

	private int runAction(GenericInstallerPanel p) {
		if (!init(p)) {
			return SKIPPED;
		}
		return execute(p) ? GO_ON : HALT;
	}

	/** Inits p, then sets up its interface in an emptied panel area; false (p is skipped) if either fails. */
	private boolean initAndSetupUI(InstallerPanelStore.Entry e, GenericInstallerPanel p) throws Exception {
		if (!init(p)) {
			return false;
		}
		clearContent(e);
		if (!setupUI(p)) {
			DebugLog.println("IW> " + e.className + " cannot show its interface, skipped");
			return false;
		}
		return true;
	}

	private int runProgress(InstallerPanelStore.Entry e, GenericInstallerPanel p) throws Exception {
		setButtons(false, false, true, false);
		if (!initAndSetupUI(e, p)) {
			return SKIPPED;
		}
		showContent();
		return execute(p) ? GO_ON : HALT;
	}

	/** Runs the progress group that starts with e: the consecutive progress group panels of the list. */
	private int runGroup(InstallerPanelStore.Entry first) throws Exception {
		setButtons(false, false, true, false);
		List<GenericInstallerProgressGroupPanel> group = new ArrayList<GenericInstallerProgressGroupPanel>();
		List<String> groupClasses = new ArrayList<String>();
		int total = 0;
		String last = first.className;
		for (int i = store.indexOf(first.className); i < store.size(); i++) {
			InstallerPanelStore.Entry e = store.get(i);
			GenericInstallerPanel p = ipm.instantiate(e);
			if (!(p instanceof GenericInstallerProgressGroupPanel)) {
				break;
			}
			last = e.className;
			fill(p);
			ia.getSilentInstallManager().applyTo(p);
			if (i != store.indexOf(first.className) && !takesPart(p)) {
				DebugLog.println("IW> skip " + e.className);
				continue;
			}
			if (!init(p)) {
				DebugLog.println("IW> " + e.className + " has nothing to do");
				continue;
			}
			GenericInstallerProgressGroupPanel pg = (GenericInstallerProgressGroupPanel) p;
			int units = installer ? pg.getInstallInitialWorkUnits() : pg.getUninstallInitialWorkUnits();
			total += Math.max(0, units);
			group.add(pg);
			groupClasses.add(e.className);
		}
		groupEnd = last;
		DebugLog.println("IW> progress group " + groupClasses + ", " + total + " work units");
		if (group.isEmpty()) {
			return GO_ON;
		}
		clearContent(first);
		int done = 0;
		showGroupProgress(0);
		for (int k = 0; k < group.size(); k++) {
			GenericInstallerProgressGroupPanel pg = group.get(k);
			if (!setupUI(pg)) {
				DebugLog.println("IW> " + groupClasses.get(k) + " cannot show its interface");
			}
			showContent();
			while ((installer ? pg.installWorkUnits : pg.uninstallWorkUnits) > 0) {
				int before = installer ? pg.installWorkUnits : pg.uninstallWorkUnits;
				boolean ok = execute(pg);
				done++;
				showGroupProgress(total == 0 ? 100 : Math.min(100, (done * 100) / total));
				if (!ok) {
					groupEnd = groupClasses.get(k);
					return HALT;
				}
				int after = installer ? pg.installWorkUnits : pg.uninstallWorkUnits;
				if (after >= before) {
					DebugLog.println("IW> " + groupClasses.get(k) + " does not count its work units down, stop it");
					break;
				}
			}
		}
		showGroupProgress(100);
		return GO_ON;
	}

	private void showGroupProgress(final int percent) {
		if (console) {
			ia.getConsoleProgressBar().update(percent);
			return;
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(percent);
			}
		});
	}

	private int runWizard(InstallerPanelStore.Entry e, GenericInstallerPanel p) throws Exception {
		boolean interactive = ia.isInteractiveInstall();
		boolean last = isLastEntry(e);
		errorsShown |= last;
		setButtons(!history.isEmpty() && !executionPhase, !last, true, last);
		actions.clear();
		if (!initAndSetupUI(e, p)) {
			return SKIPPED;
		}
		if (p instanceof GenericInstallerWizardPanel) {
			((GenericInstallerWizardPanel) p).guiCreated = true;
		}
		showContent();
		pushHistory(e.className);

		boolean executed = execute(p);
		if (console || !interactive) {
			if (!executed) {
				if (!interactive) {
					return HALT;
				}
				return okToPrevious(p) ? GO_BACK : REPEAT;
			}
			if (console && interactive && endsWizardPhase(e)) {
				String answer = askContinue();
				if (answer.equals(PREV)) {
					return okToPrevious(p) ? GO_BACK : REPEAT;
				}
			}
			if (!okToContinue(p)) {
				return interactive ? REPEAT : HALT;
			}
			return GO_ON;
		}

		// GUI: wait for the buttons
		while (true) {
			String action = actions.take();
			if (action.equals(NEXT)) {
				final boolean[] states = buttonStates();
				setButtons(false, false, true, false);
				if (okToContinue(p)) {
					return GO_ON;
				}
				setButtons(states[0], states[1], true, states[2]);
			} else if (action.equals(PREV)) {
				if (executionPhase || history.size() < 2) {
					continue;
				}
				if (okToPrevious(p)) {
					return GO_BACK;
				}
			}
		}
	}

	private boolean isLastEntry(InstallerPanelStore.Entry e) {
		int n = store.size();
		return n > 0 && store.get(n - 1).className.equals(e.className);
	}

	/** The panel is the last one of the wizard phase (the Ready summary): no later panel is before the execution stages. */
	private boolean endsWizardPhase(InstallerPanelStore.Entry e) {
		if (e.stage >= Stages.PREFILECOPY_STAGE_NUMBER) {
			return false;
		}
		for (int i = store.indexOf(e.className) + 1; i < store.size(); i++) {
			if (store.get(i).stage < Stages.PREFILECOPY_STAGE_NUMBER) {
				return false;
			}
		}
		return true;
	}

	/** Console: go on into the installation, back, or exit. */
	private String askContinue() {
		java.util.ResourceBundle rb = ia.getResourceBundle();
		String c = DistManUtils.msg(rb, "Console.continueChar");
		String b = DistManUtils.msg(rb, "Console.backChar");
		String x = DistManUtils.msg(rb, "Console.exitChar");
		Vector<String> responses = new Vector<String>();
		responses.add(c);
		responses.add(b);
		responses.add(x);
		System.out.println();
		String answer = Console.ListQuery(null, DistManUtils.msg(rb, "Console.contBackExitString"), c, responses);
		if (answer.equalsIgnoreCase(x)) {
			cancel(false);
		}
		if (answer.equalsIgnoreCase(b)) {
			return PREV;
		}
		return NEXT;
	}

	/**
	 * The end of the walk: a recorded script is written once more (FinishedWizardPanel adds the
	 * log's name to it); a silent run that registered errors ends with 1.
	 */
	private void finished() {
		DebugLog.println("IW> all panels done");
		if (ia.isScriptInstall()) {
			ia.getSilentInstallManager().writeScript();
		}
		int code = 0;
		if (!ia.isInteractiveInstall() && com.wm.distman.custominstall.ServerSideUtils.numErrorsOnlyRegistered(ia) > 0) {
			code = 1;
		}
		Cleanup.exit(code);
	}

	/**
	 * A silent run that ends before its last panel prints the errors that it registered and has
	 * not shown, as the Finished panel would have shown them.
	 */
	private void printErrors() {
		if (errorsShown) {
			return;
		}
		Vector errors = ia.getInstallerErrors();
		for (int i = 0; i < errors.size(); i++) {
			InstallerError ie = (InstallerError) errors.get(i);
			if (ie.getLevel() == 0 && !DistManGUIUtils.shownOnConsole(ie.getMessage())) {
				DistManGUIUtils.displayError(ie.getMessage());
			}
		}
	}

	private void halt(InstallerPanelStore.Entry e) {
		String text = "The installer panel " + e.name + " (" + e.className + ") could not do its work.";
		DebugLog.println(DebugLog.SEVERITY_ERROR, "IW> " + text);
		ia.registerError(new InstallerError("Installer", 0, text));
	}

	/** An exception from a panel: the installer cannot go on. */
	private void fatal(InstallerPanelStore.Entry e, Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null && (cause instanceof java.lang.reflect.InvocationTargetException
				|| cause instanceof java.lang.reflect.UndeclaredThrowableException)) {
			cause = cause.getCause();
		}
		DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, cause, "IW> the installer cannot go on");
		String text = "The installer cannot go on: " + cause;
		ia.registerError(new InstallerError("Installer", 0, text));
		errorsShown = true;
		if (DebugLog.getDebugLogFile() != null) {
			text = text + "\nThe log is in " + DebugLog.getDebugLogFile();
		}
		if (console || frame == null) {
			System.out.println();
			System.out.println(text);
		} else {
			try {
				JOptionPane.showMessageDialog(frame, text, title(), JOptionPane.ERROR_MESSAGE);
			} catch (Throwable t2) {
				System.err.println(text);
			}
		}
		Cleanup.exit(1);
	}

	// ------------------------------------------------------------------------------------
	// cancel
	// ------------------------------------------------------------------------------------

	private void cancelPressed() {
		if (cancelling) {
			return;
		}
		cancelling = true;
		ia.fireCancel("cancel");
		int answer = JOptionPane.showConfirmDialog(frame,
			installer ? "Do you want to cancel the installation?" : "Do you want to cancel the uninstallation?",
			title(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION) {
			new Thread(new Runnable() {
				public void run() {
					cancel(false);
				}
			}, "installer-cancel").start();
		} else {
			cancelling = false;
			ia.fireCancel("continue");
		}
	}

	/** Ends the installer on the user's wish; tellListeners: the cancel listeners are told first. */
	private void cancel(boolean tellListeners) {
		if (tellListeners) {
			ia.fireCancel("cancel");
		}
		DebugLog.println("IW> cancelled by the user");
		Cleanup.exit(0);
	}

	// ------------------------------------------------------------------------------------
	// GUI helpers (no-ops in console mode)
	// ------------------------------------------------------------------------------------

	private boolean[] buttonStates() {
		return new boolean[] { prevButton.isEnabled(), nextButton.isEnabled() || !nextButton.isVisible(), finishButton.isVisible() };
	}

	/** Button states before a panel's Init (panels change them in Init and set-up). */
	private void setButtons(final boolean prev, final boolean next, final boolean cancel, final boolean finish) {
		if (console) {
			return;
		}
		onEDT(new Runnable() {
			public void run() {
				prevButton.setEnabled(prev);
				nextButton.setVisible(!finish);
				nextButton.setEnabled(next);
				finishButton.setVisible(finish);
				finishButton.setEnabled(finish);
				cancelButton.setEnabled(cancel);
			}
		});
	}

	/** An empty panel area for the panel of e, and its header. */
	private void clearContent(final InstallerPanelStore.Entry e) {
		if (console) {
			return;
		}
		onEDT(new Runnable() {
			public void run() {
				contentPanel.removeAll();
				contentPanel.setLayout(new FlowLayout());
				contentPanel.setCursor(Cursor.getDefaultCursor());
				footerLabel.setText("");
				progressBar.setValue(0);
				headerLabel.setText(headerText(e));
				contentPanel.revalidate();
				contentPanel.repaint();
			}
		});
	}

	private void showContent() {
		if (console) {
			return;
		}
		onEDT(new Runnable() {
			public void run() {
				contentPanel.revalidate();
				contentPanel.repaint();
				if (!frame.isVisible()) {
					frame.setVisible(true);
				}
			}
		});
	}

	/** The header of a panel: "&lt;SimpleClassName&gt;.title" of the installer's bundle, else its name in words. */
	private String headerText(InstallerPanelStore.Entry e) {
		String simple = e.className.substring(e.className.lastIndexOf('.') + 1);
		String key = simple + ".title";
		String t = DistManUtils.msg(ia.getResourceBundle(), key);
		if (!t.equals(key)) {
			return t;
		}
		String n = (e.name != null) ? e.name : simple;
		String[] suffixes = { "WizardPanel", "ProgressPanel", "ConditionPanel", "ActionPanel", "PGPanel", "Panel" };
		for (int i = 0; i < suffixes.length; i++) {
			if (n.endsWith(suffixes[i]) && n.length() > suffixes[i].length()) {
				n = n.substring(0, n.length() - suffixes[i].length());
				break;
			}
		}
		return n.replaceAll("([a-z])([A-Z])", "$1 $2");
	}

	private static void onEDT(Runnable r) {
		if (EventQueue.isDispatchThread()) {
			r.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(r);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (java.lang.reflect.InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}
}
