package com.wm.distman.install;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JOptionPane;

/**
 * The installer's JOptionPane: long text lines are wrapped, and the static
 * dialogs fall back to System.out / Console in console mode or without a display.
 */
public class DMOptionPane extends JOptionPane {

	private static final int MAX_LINE_CHARS = 100;

	public DMOptionPane() {
		super();
	}

	public DMOptionPane(Object message, int messageType, int optionType) {
		super(message, messageType, optionType);
	}

	public DMOptionPane(Object message, int messageType, int optionType, Object[] options, Object initialValue) {
		super(message, messageType, optionType, null, options, initialValue);
	}

	@Override
	public int getMaxCharactersPerLineCount() {
		return MAX_LINE_CHARS;
	}

	/** As JOptionPane.showMessageDialog; printed to System.out in console mode. */
	public static void showMessageDialog(Component parent, Object message, String title, int messageType)
		throws HeadlessException {
		if (DistManGUIUtils.useConsole()) {
			DistManGUIUtils.showMessage(parent, message, messageType, null);
			return;
		}
		DebugLog.println("DMOP> message dialog: " + DistManGUIUtils.messageText(message));
		DMOptionPane pane = new DMOptionPane(message, messageType, DEFAULT_OPTION);
		DistManGUIUtils.show(pane, parent, title == null ? DistManGUIUtils.defaultTitle() : title, null);
	}

	/** As JOptionPane.showConfirmDialog; asked with Console in console mode. */
	public static int showConfirmDialog(Component parent, Object message, String title, int optionType)
		throws HeadlessException {
		String buttons = "yes_no";
		if (optionType == YES_NO_CANCEL_OPTION) {
			buttons = "yes_no_cancel";
		} else if (optionType == OK_CANCEL_OPTION) {
			buttons = "ok_cancel";
		} else if (optionType == DEFAULT_OPTION) {
			buttons = "ok";
		}
		if (DistManGUIUtils.useConsole()) {
			return DistManGUIUtils.confirm(parent, message, buttons, null);
		}
		DebugLog.println("DMOP> confirm dialog: " + DistManGUIUtils.messageText(message));
		DMOptionPane pane = new DMOptionPane(message, QUESTION_MESSAGE, optionType);
		Object value = DistManGUIUtils.show(pane, parent, title == null ? DistManGUIUtils.defaultTitle() : title, null);
		int answer = CLOSED_OPTION;
		if (value instanceof Integer) {
			answer = ((Integer) value).intValue();
		}
		DebugLog.println("DMOP> confirm answer: " + answer);
		return answer;
	}

	/**
	 * Retry / Cancel question.
	 *
	 * @param initial the button selected at first: 0 Retry, 1 Cancel
	 * @return 0 for Retry, 1 for Cancel (also when the dialog is closed)
	 */
	public static int showRetryCancelDialog(Component parent, Object message, String title, int initial) {
		return DistManDialog.retryCancel(parent, message, title, initial);
	}
}
