package com.wm.distman.install;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Dialogs of the installer (JOptionPane based) and small Swing helpers.
 * <P>
 * The dialogs take optional settings (a Hashtable of Strings):
 * <UL>
 * <LI>"timeout": milliseconds after which the dialog closes by itself</LI>
 * <LI>"resize": "true" makes the dialog resizable</LI>
 * <LI>"vScroll" / "hScroll": "asNeeded", "never" or "always"; a text message is shown in a scroll pane</LI>
 * <LI>"size": "small", "medium", "large" (share of the screen) or "WIDTHxHEIGHT"</LI>
 * </UL>
 * In console mode, or when there is no display, messages are printed to
 * System.out and questions are asked with Console.
 */
public class DistManGUIUtils {

	private static String title = null;
	private static boolean consoleMode = false;
	/** the texts of the messages shown on the console (the end of a silent run does not repeat them) */
	private static final Set consoleTexts = Collections.synchronizedSet(new HashSet());

	private DistManGUIUtils() {
	}

	// ------------------------------------------------------------- title / mode

	/** @return the title of the installer's windows and dialogs */
	public static synchronized String defaultTitle() {
		if (title != null) {
			return title;
		}
		try {
			ResourceBundle rb = ResourceBundle.getBundle("com.wm.distman.custominstall.CustomInstallMessages");
			return rb.getString("CustomInstall.installMainTitle");
		} catch (RuntimeException e) {
			return "Installer";
		}
	}

	/** Set by the installer core: the title of the windows and dialogs. */
	static synchronized void setDefaultTitle(String t) {
		title = t;
	}

	/** Set by the installer core: dialogs are asked on the console. */
	static synchronized void setConsoleMode(boolean on) {
		consoleMode = on;
	}

	static boolean shownOnConsole(String text) {
		return consoleTexts.contains(text);
	}

	/** @return true if dialogs must use System.out / Console (console mode or no display) */
	static synchronized boolean useConsole() {
		return consoleMode || GraphicsEnvironment.isHeadless();
	}

	// ------------------------------------------------------------- messages

	public static void displayError(Object msg) {
		displayError(msg, null);
	}

	public static void displayError(Object msg, Hashtable settings) {
		showMessage(null, msg, JOptionPane.ERROR_MESSAGE, settings);
	}

	public static void displayWarning(Object msg) {
		displayWarning(msg, null);
	}

	public static void displayWarning(Object msg, Hashtable settings) {
		showMessage(null, msg, JOptionPane.WARNING_MESSAGE, settings);
	}

	public static void displayMessage(String msg) {
		showMessage(null, msg, JOptionPane.INFORMATION_MESSAGE, null);
	}

	/** Show panel in a plain dialog with an OK button. */
	public static void displayPlain(Component panel, Hashtable settings) {
		showMessage(null, panel, JOptionPane.PLAIN_MESSAGE, settings);
	}

	/** Show an exception: its text, with the stack trace in a scroll pane. */
	public static void displayException(Component parent, Exception e) {
		DebugLog.printStackTrace(DebugLog.SEVERITY_DEBUG, e, "DMGU> displayException");
		if (useConsole()) {
			System.out.println(String.valueOf(e));
			return;
		}
		JTextArea trace = new JTextArea(stackTrace(e), 12, 60);
		trace.setEditable(false);
		trace.setCaretPosition(0);
		Object[] message = { String.valueOf(e), new JScrollPane(trace) };
		Hashtable settings = new Hashtable();
		settings.put("resize", "true");
		showMessage(parent, message, JOptionPane.ERROR_MESSAGE, settings);
	}

	/**
	 * Ask a question.
	 *
	 * @param buttons "yes_no", "yes_no_cancel", "ok_cancel" or "ok"
	 * @return the JOptionPane answer: 0 = yes/ok, 1 = no (cancel for "ok_cancel"),
	 *         2 = cancel, -1 = closed or timed out
	 */
	public static int confirmDialog(String msg, String instId, Hashtable settings, String buttons) {
		return confirm(null, msg, buttons, settings);
	}

	// ------------------------------------------------------------- component helpers

	/**
	 * @param indexPath comma separated child indexes, e.g. "3,2,1"
	 * @return the component reached by root.getComponent(3).getComponent(2).getComponent(1), null if there is none
	 */
	public static Component grabChild(Container root, String indexPath) {
		if (root == null || indexPath == null) {
			return null;
		}
		Component c = root;
		String[] parts = indexPath.split(",");
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.length() == 0) {
				continue;
			}
			if (!(c instanceof Container)) {
				return null;
			}
			int index;
			try {
				index = Integer.parseInt(p);
			} catch (NumberFormatException nfe) {
				return null;
			}
			Container parent = (Container) c;
			if (index < 0 || index >= parent.getComponentCount()) {
				return null;
			}
			c = parent.getComponent(index);
		}
		return c;
	}

	/** Log the component tree below c: index path, class, name, visibility and bounds. */
	public static void debugComponentTree(Component c) {
		DebugLog.println("DMGU> component tree:");
		dumpTree(c, "", 0);
	}

	/** Give every unnamed component below c its index path (after prefix) as name. */
	public static void labelComponentTree(Component c, String prefix) {
		if (c == null) {
			return;
		}
		String p = (prefix == null) ? "" : prefix;
		if (c.getName() == null) {
			c.setName(p.length() == 0 ? "root" : p);
		}
		if (c instanceof Container) {
			Container cont = (Container) c;
			for (int i = 0; i < cont.getComponentCount(); i++) {
				labelComponentTree(cont.getComponent(i), p.length() == 0 ? Integer.toString(i) : p + "," + i);
			}
		}
	}

	private static void dumpTree(Component c, String path, int depth) {
		if (c == null) {
			return;
		}
		StringBuilder sb = new StringBuilder("DMGU> ");
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(path.length() == 0 ? "-" : path).append(' ').append(c.getClass().getName());
		if (c.getName() != null) {
			sb.append(" name=").append(c.getName());
		}
		sb.append(c.isVisible() ? " visible" : " hidden");
		sb.append(" bounds=").append(c.getX()).append(',').append(c.getY())
			.append(' ').append(c.getWidth()).append('x').append(c.getHeight());
		DebugLog.println(sb.toString());
		if (c instanceof Container) {
			Container cont = (Container) c;
			for (int i = 0; i < cont.getComponentCount(); i++) {
				dumpTree(cont.getComponent(i), path.length() == 0 ? Integer.toString(i) : path + "," + i, depth + 1);
			}
		}
	}

	// ------------------------------------------------------------- shared dialog code

	/** Show a message dialog (or print it in console mode). */
	static void showMessage(Component parent, Object msg, int messageType, Hashtable settings) {
		String text = messageText(msg);
		DebugLog.println("DMGU> " + typeName(messageType) + " dialog: " + text);
		if (useConsole()) {
			String prefix = "";
			if (messageType == JOptionPane.ERROR_MESSAGE) {
				prefix = "ERROR: ";
			} else if (messageType == JOptionPane.WARNING_MESSAGE) {
				prefix = "WARNING: ";
			}
			System.out.println();
			System.out.println(prefix + text);
			System.out.println();
			consoleTexts.add(text);
			return;
		}
		DMOptionPane pane = new DMOptionPane(wrap(msg, settings), messageType, JOptionPane.DEFAULT_OPTION);
		show(pane, parent, defaultTitle(), settings);
	}

	/** Yes/No style question; returns the JOptionPane answer or CLOSED_OPTION. */
	static int confirm(Component parent, Object msg, String buttons, Hashtable settings) {
		int optionType = JOptionPane.YES_NO_OPTION;
		if (buttons != null) {
			String b = buttons.toLowerCase();
			if (b.equals("yes_no_cancel")) {
				optionType = JOptionPane.YES_NO_CANCEL_OPTION;
			} else if (b.equals("ok_cancel")) {
				optionType = JOptionPane.OK_CANCEL_OPTION;
			} else if (b.equals("ok")) {
				optionType = JOptionPane.DEFAULT_OPTION;
			}
		}
		DebugLog.println("DMGU> confirm (" + buttons + "): " + messageText(msg));
		if (useConsole()) {
			if (optionType == JOptionPane.DEFAULT_OPTION) {
				Console.OkQuery(messageText(msg));
				return JOptionPane.OK_OPTION;
			}
			int yes = Console.YesNoQuery(messageText(msg), 1);
			if (yes == 1) {
				return JOptionPane.YES_OPTION;
			}
			return (optionType == JOptionPane.OK_CANCEL_OPTION) ? JOptionPane.CANCEL_OPTION : JOptionPane.NO_OPTION;
		}
		DMOptionPane pane = new DMOptionPane(wrap(msg, settings), JOptionPane.QUESTION_MESSAGE, optionType);
		Object value = show(pane, parent, defaultTitle(), settings);
		int answer = JOptionPane.CLOSED_OPTION;
		if (value instanceof Integer) {
			answer = ((Integer) value).intValue();
		}
		DebugLog.println("DMGU> confirm answer: " + answer);
		return answer;
	}

	/**
	 * Show pane in a modal dialog on the event dispatch thread and wait for it.
	 *
	 * @return pane.getValue() after the dialog closed (null or UNINITIALIZED_VALUE if closed without a choice)
	 */
	static Object show(final JOptionPane pane, final Component parent, final String dialogTitle, final Hashtable settings) {
		final Object[] result = new Object[1];
		Runnable r = new Runnable() {
			public void run() {
				final JDialog dialog = pane.createDialog(owner(parent), dialogTitle);
				applySettings(dialog, settings);
				Timer timer = null;
				int timeout = intSetting(settings, "timeout", -1);
				if (timeout > 0) {
					timer = new Timer(timeout, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							DebugLog.println("DMGU> dialog timed out");
							dialog.setVisible(false);
						}
					});
					timer.setRepeats(false);
					timer.start();
				}
				dialog.setVisible(true);
				if (timer != null) {
					timer.stop();
				}
				dialog.dispose();
				result[0] = pane.getValue();
			}
		};
		runOnEDT(r);
		return result[0];
	}

	/** Run r on the event dispatch thread and wait for it. */
	static void runOnEDT(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ite) {
			Throwable t = ite.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException(t);
		}
	}

	/** @return the window to center dialogs on: the one holding parent, else the first showing frame */
	static Component owner(Component parent) {
		if (parent != null) {
			return parent;
		}
		Frame[] frames = Frame.getFrames();
		for (int i = 0; frames != null && i < frames.length; i++) {
			if (frames[i].isShowing()) {
				return frames[i];
			}
		}
		return null;
	}

	/** Put a text message into a scroll pane when the settings ask for scroll bars. */
	static Object wrap(Object msg, Hashtable settings) {
		if (settings == null || !(msg instanceof String)) {
			return msg;
		}
		String v = stringSetting(settings, "vScroll");
		String h = stringSetting(settings, "hScroll");
		if (v == null && h == null) {
			return msg;
		}
		DMLabel text = new DMLabel((String) msg);
		text.setLineWrap(!"always".equalsIgnoreCase(h) && !"asNeeded".equalsIgnoreCase(h));
		text.setFocusable(true);
		text.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(text,
			scrollPolicy(v, true), scrollPolicy(h, false));
		scroll.setBorder(BorderFactory.createEmptyBorder());
		int lines = text.getLineCount();
		int rows = Math.max(3, Math.min(lines + 1, 20));
		int rowHeight = text.getFontMetrics(text.getFont()).getHeight();
		scroll.setPreferredSize(new Dimension(520, rows * rowHeight + 8));
		return scroll;
	}

	private static int scrollPolicy(String s, boolean vertical) {
		if ("never".equalsIgnoreCase(s)) {
			return vertical ? ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;
		}
		if ("always".equalsIgnoreCase(s)) {
			return vertical ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS;
		}
		return vertical ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
	}

	/** Apply "resize" and "size". */
	static void applySettings(Dialog dialog, Hashtable settings) {
		if (settings == null) {
			return;
		}
		if ("true".equalsIgnoreCase(stringSetting(settings, "resize"))) {
			dialog.setResizable(true);
		}
		String size = stringSetting(settings, "size");
		if (size != null) {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension d = null;
			String s = size.toLowerCase();
			if (s.equals("small")) {
				d = new Dimension(screen.width * 35 / 100, screen.height * 35 / 100);
			} else if (s.equals("medium")) {
				d = new Dimension(screen.width * 55 / 100, screen.height * 60 / 100);
			} else if (s.equals("large")) {
				d = new Dimension(screen.width * 80 / 100, screen.height * 80 / 100);
			} else if (s.indexOf('x') > 0) {
				try {
					d = new Dimension(Integer.parseInt(s.substring(0, s.indexOf('x')).trim()),
						Integer.parseInt(s.substring(s.indexOf('x') + 1).trim()));
				} catch (NumberFormatException nfe) {
					DebugLog.println("DMGU> bad size setting: " + size);
				}
			}
			if (d != null) {
				dialog.setResizable(true);
				dialog.setSize(d);
				dialog.setLocationRelativeTo(dialog.getOwner());
			}
		}
	}

	static String stringSetting(Hashtable settings, String key) {
		if (settings == null) {
			return null;
		}
		Object o = settings.get(key);
		return (o == null) ? null : o.toString().trim();
	}

	static int intSetting(Hashtable settings, String key, int dflt) {
		String s = stringSetting(settings, key);
		if (s == null) {
			return dflt;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			DebugLog.println("DMGU> bad " + key + " setting: " + s);
			return dflt;
		}
	}

	/** @return the text of a message object (the texts found in a component) */
	static String messageText(Object msg) {
		if (msg == null) {
			return "";
		}
		if (msg instanceof Component) {
			StringBuilder sb = new StringBuilder();
			collectText((Component) msg, sb);
			return sb.toString().trim();
		}
		if (msg instanceof Object[]) {
			Object[] a = (Object[]) msg;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < a.length; i++) {
				if (i > 0) {
					sb.append('\n');
				}
				sb.append(messageText(a[i]));
			}
			return sb.toString();
		}
		return msg.toString();
	}

	private static void collectText(Component c, StringBuilder sb) {
		String t = null;
		if (c instanceof JLabel) {
			t = ((JLabel) c).getText();
		} else if (c instanceof JTextComponent && !(c instanceof javax.swing.JPasswordField)) {
			t = ((JTextComponent) c).getText();
		} else if (c instanceof AbstractButton) {
			t = ((AbstractButton) c).getText();
		}
		if (t != null && t.length() > 0) {
			sb.append(t).append('\n');
		}
		if (c instanceof javax.swing.JList) {
			javax.swing.ListModel m = ((javax.swing.JList) c).getModel();
			for (int i = 0; i < m.getSize(); i++) {
				sb.append(String.valueOf(m.getElementAt(i))).append('\n');
			}
		}
		if (c instanceof Container) {
			Container cont = (Container) c;
			for (int i = 0; i < cont.getComponentCount(); i++) {
				collectText(cont.getComponent(i), sb);
			}
		}
	}

	static String stackTrace(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private static String typeName(int messageType) {
		switch (messageType) {
		case JOptionPane.ERROR_MESSAGE:
			return "error";
		case JOptionPane.WARNING_MESSAGE:
			return "warning";
		case JOptionPane.INFORMATION_MESSAGE:
			return "information";
		case JOptionPane.QUESTION_MESSAGE:
			return "question";
		default:
			return "plain";
		}
	}
}
