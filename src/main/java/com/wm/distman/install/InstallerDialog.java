/*
 * Every message method hands its text or component to DistManGUIUtils.showMessage with no parent
 * window and only the message type changing. okCancelQuestion first reads an optional
 * comma-separated "options" setting from props and then asks either on the console or in a
 * DMOptionPane. Both ways return one zero-based answer, with -1 for Cancel.
 */
package com.wm.distman.install;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * The installer's standard message dialogs and the OK/Cancel choice question.
 * In console mode or without a display they use System.out and Console.
 */
public class InstallerDialog {

	private InstallerDialog() {
	}

	public static void errorMessage(String msg) {
		DistManGUIUtils.showMessage(null, msg, JOptionPane.ERROR_MESSAGE, null);
	}

	public static void errorMessage(Component content) {
		DistManGUIUtils.showMessage(null, content, JOptionPane.ERROR_MESSAGE, null);
	}

	/**
	 * @param instId unused (null)
	 * @param settings "timeout", "resize", "vScroll", "hScroll", "size" (see DistManGUIUtils)
	 */
	public static void errorMessage(String msg, String instId, Hashtable settings) {
		DistManGUIUtils.showMessage(null, msg, JOptionPane.ERROR_MESSAGE, settings);
	}

	public static void warningMessage(String msg) {
		DistManGUIUtils.showMessage(null, msg, JOptionPane.WARNING_MESSAGE, null);
	}

	public static void informationMessage(String msg) {
		DistManGUIUtils.showMessage(null, msg, JOptionPane.INFORMATION_MESSAGE, null);
	}

	/**
	 * Ask question with OK and Cancel. With the property "options" (a comma
	 * separated list) the user picks one of the options.
	 *
	 * @return the index of the chosen option (0 = OK without options), -1 for Cancel
	 */
	public static int okCancelQuestion(String question, Hashtable props) {
		String[] options = null;
		String optionScalar = DistManGUIUtils.stringSetting(props, "options");
		// An empty "options" string counts as no options. Each option is trimmed, so "red, green"
		// gives "red" and "green".
		if (optionScalar != null && optionScalar.length() > 0) {
			options = optionScalar.split(",");
			for (int i = 0; i < options.length; i++) {
				options[i] = options[i].trim();
			}
		}
		DebugLog.println("IDG> okCancelQuestion: " + question
			+ (optionScalar == null ? "" : " options: " + optionScalar));

		int answer;
		if (DistManGUIUtils.useConsole()) {
			answer = consoleQuestion(question, options);
		} else if (options == null) {
			DMOptionPane pane = new DMOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			Object value = DistManGUIUtils.show(pane, null, DistManGUIUtils.defaultTitle(), props);
			// Only an Integer equal to OK_OPTION counts as OK. A closed window or any other value
			// from show gives -1.
			answer = (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION) ? 0 : -1;
		} else {
			JPanel choices = new JPanel(new GridLayout(options.length, 1, 0, 2));
			ButtonGroup group = new ButtonGroup();
			JRadioButton[] buttons = new JRadioButton[options.length];
			for (int i = 0; i < options.length; i++) {
				// The first button starts selected, so OK without touching the buttons answers 0.
				buttons[i] = new JRadioButton(options[i], i == 0);
				group.add(buttons[i]);
				choices.add(buttons[i]);
			}
			Component choiceArea = choices;
			// More than 12 options go in a 480x300 scroll pane. Shorter lists get a small empty
			// border instead.
			if (options.length > 12) {
				JScrollPane scroll = new JScrollPane(choices);
				scroll.setPreferredSize(new java.awt.Dimension(480, 300));
				choiceArea = scroll;
			} else {
				choices.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));
			}
			Object[] message = { question, choiceArea };
			DMOptionPane pane = new DMOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			Object value = DistManGUIUtils.show(pane, null, DistManGUIUtils.defaultTitle(), props);
			// Stays -1 unless OK was pressed, so Cancel and closing the dialog both give -1.
			answer = -1;
			if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION) {
				for (int i = 0; i < buttons.length; i++) {
					if (buttons[i].isSelected()) {
						answer = i;
					}
				}
			}
		}
		DebugLog.println("IDG> okCancelQuestion answer: " + answer);
		return answer;
	}

	private static int consoleQuestion(String question, String[] options) {
		if (options == null) {
			// With no options this is a plain yes/no question: a result of 1 maps to 0 (OK) and
			// anything else to -1.
			return (Console.YesNoQuery(question, 1) == 1) ? 0 : -1;
		}
		Vector responses = new Vector();
		Vector descriptions = new Vector();
		for (int i = 0; i < options.length; i++) {
			// Console responses are numbered from 1 and "1" is the default. "c" is added last for
			// Cancel.
			responses.add(Integer.toString(i + 1));
			descriptions.add(options[i]);
		}
		responses.add("c");
		descriptions.add("Cancel");
		System.out.println();
		String answer = Console.ListQuery(question, "Response", "1", responses, descriptions, true);
		if ("c".equalsIgnoreCase(answer)) {
			return -1;
		}
		try {
			// Turns the 1-based response into the same index the dialog gives, e.g. "2" gives 1.
			// Input that is not a number gives -1.
			return Integer.parseInt(answer) - 1;
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}
}
