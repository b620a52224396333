package com.wm.distman.install;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialogs that show a list of strings (messages) in a scrolling list.
 * In console mode or without a display the strings are printed to System.out.
 */
public class StringListDialog {

	private StringListDialog() {
	}

	/**
	 * Show strings with question below them.
	 *
	 * @param yesNo Yes and No buttons
	 * @param okCancel OK and Cancel buttons (if not yesNo); neither: an OK button only
	 * @param strings the strings to list (Strings or objects shown by toString)
	 * @param question text below the list, may be null
	 * @param frame parent frame, may be null
	 * @return true if Yes or OK was pressed
	 */
	public static boolean displayStringListDialog(boolean yesNo, boolean okCancel, Vector strings,
			String question, Frame frame) {
		DebugLog.println("SLD> displayStringListDialog yesNo? " + yesNo + " okCancel? " + okCancel + ": " + question);
		if (DistManGUIUtils.useConsole()) {
			System.out.println();
			for (int i = 0; strings != null && i < strings.size(); i++) {
				System.out.println(String.valueOf(strings.elementAt(i)));
			}
			if (yesNo || okCancel) {
				return Console.YesNoQuery(question, 1) == 1;
			}
			Console.OkQuery(question);
			return true;
		}

		Object panel = listPane(strings == null ? new Vector() : strings);
		if (question != null && question.length() > 0) {
			panel = new Object[] { panel, question };
		}
		int optionType = JOptionPane.DEFAULT_OPTION;
		if (yesNo) {
			optionType = JOptionPane.YES_NO_OPTION;
		} else if (okCancel) {
			optionType = JOptionPane.OK_CANCEL_OPTION;
		}
		DMOptionPane pane = new DMOptionPane(panel,
			(yesNo || okCancel) ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE, optionType);
		java.util.Hashtable settings = new java.util.Hashtable();
		settings.put("resize", "true");
		Object value = DistManGUIUtils.show(pane, frame, DistManGUIUtils.defaultTitle(), settings);
		boolean yes = (value instanceof Integer) && ((Integer) value).intValue() == 0;
		if (!yesNo && !okCancel) {
			yes = true;
		}
		DebugLog.println("SLD> answer: " + yes);
		return yes;
	}

	/**
	 * Show the strings, or the exception ex, with an OK button.
	 *
	 * @param parent parent component, may be null
	 * @param strings the messages, may be null when ex is given
	 * @param ex an exception to show, may be null
	 * @param showStackTrace true to show the whole stack trace of ex, false for its text only
	 */
	public static void showStringListDialog(Component parent, String[] strings, Throwable ex, boolean showStackTrace) {
		Vector lines = new Vector();
		for (int i = 0; strings != null && i < strings.length; i++) {
			lines.add(strings[i]);
		}
		if (ex != null) {
			DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, ex, "SLD> showStringListDialog");
			for (Throwable t = ex; t != null; t = t.getCause()) {
				lines.add((t == ex ? "" : "Caused by: ") + t.toString());
				if (t.getCause() == t) {
					break;
				}
			}
		}
		DebugLog.println("SLD> showStringListDialog: " + lines);
		if (DistManGUIUtils.useConsole()) {
			System.out.println();
			for (int i = 0; i < lines.size(); i++) {
				System.out.println(String.valueOf(lines.elementAt(i)));
			}
			if (ex != null && showStackTrace) {
				System.out.println(DistManGUIUtils.stackTrace(ex));
			}
			System.out.println();
			return;
		}
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(listPane(lines), BorderLayout.NORTH);
		if (ex != null && showStackTrace) {
			JTextArea trace = new JTextArea(DistManGUIUtils.stackTrace(ex), 12, 60);
			trace.setEditable(false);
			trace.setCaretPosition(0);
			panel.add(new JScrollPane(trace), BorderLayout.CENTER);
		}
		DMOptionPane pane = new DMOptionPane(panel,
			(ex != null) ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION);
		java.util.Hashtable settings = new java.util.Hashtable();
		settings.put("resize", "true");
		DistManGUIUtils.show(pane, parent, DistManGUIUtils.defaultTitle(), settings);
	}

	private static JScrollPane listPane(Vector strings) {
		JList list = new JList(strings);
		list.setVisibleRowCount(Math.max(1, Math.min(strings.size(), 12)));
		JScrollPane scroll = new JScrollPane(list);
		Dimension d = scroll.getPreferredSize();
		scroll.setPreferredSize(new Dimension(Math.max(360, Math.min(d.width, 700)), d.height));
		return scroll;
	}
}
