package com.wm.distman.install;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Dialogs with a parent component; return values follow JOptionPane (0 = yes / retry).
 * In console mode or without a display they use System.out and Console.
 */
public class DistManDialog {

	private static final String RETRY = "Retry";
	private static final String CANCEL = "Cancel";

	private DistManDialog() {
	}

	/**
	 * @param buttons "yes_no", "yes_no_cancel", "ok_cancel" or "ok"
	 * @return 0 = yes/ok, 1 = no (cancel for "ok_cancel"), 2 = cancel, -1 = closed
	 */
	public static int confirmDialog(Component parent, Object msg, String buttons) {
		return DistManGUIUtils.confirm(parent, msg, buttons, null);
	}

	/** @return 0 for Retry, 1 for Cancel (also when the dialog is closed) */
	public static int retryCancelDialog(Component parent, Object msg) {
		return retryCancel(parent, msg, DistManGUIUtils.defaultTitle(), 0);
	}

	public static void errorMessage(Component parent, String msg, Hashtable settings) {
		DistManGUIUtils.showMessage(parent, msg, JOptionPane.ERROR_MESSAGE, settings);
	}

	/** Retry / Cancel question shared with DMOptionPane. */
	static int retryCancel(Component parent, Object msg, String title, int initial) {
		DebugLog.println("DMD> retry/cancel: " + DistManGUIUtils.messageText(msg));
		if (DistManGUIUtils.useConsole()) {
			if (com.wm.distman.custominstall.ServerSideUtils.isSilentInstall()) {
				// a silent run asks nothing: the message is shown and the answer is Cancel
				DistManGUIUtils.displayError(msg);
				return 1;
			}
			System.out.println();
			System.out.println(DistManGUIUtils.messageText(msg));
			System.out.println();
			Vector responses = new Vector();
			responses.add("r");
			responses.add("c");
			Vector descriptions = new Vector();
			descriptions.add(RETRY);
			descriptions.add(CANCEL);
			String answer = Console.ListQuery(null, "Response", (initial == 1) ? "c" : "r",
				responses, descriptions, true);
			return "r".equalsIgnoreCase(answer) ? 0 : 1;
		}
		Object[] options = { RETRY, CANCEL };
		DMOptionPane pane = new DMOptionPane(msg, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION,
			options, options[(initial == 1) ? 1 : 0]);
		Object value = DistManGUIUtils.show(pane, parent, title == null ? DistManGUIUtils.defaultTitle() : title, null);
		int answer = RETRY.equals(value) ? 0 : 1;
		DebugLog.println("DMD> retry/cancel answer: " + answer);
		return answer;
	}
}
