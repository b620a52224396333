package com.wm.distman.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Text mode prompts on System.in / System.out.
 * <P>
 * All prompts read whole lines through one shared reader. An empty answer
 * takes the default. When standard input ends, the installer cannot ask
 * anything any more: it exits (Cleanup.exit(1)), except for OkQuery, which
 * just returns.
 */
public class Console {

	private static BufferedReader in = null;

	private Console() {
	}

	// ------------------------------------------------------------- ListQuery

	/**
	 * Show the responses with their descriptions and read one of them.
	 *
	 * @param header text shown above the list, may be null
	 * @param query the prompt
	 * @param dflt answer taken for an empty line (need not be one of the responses)
	 * @param responses the valid answers, listed with their descriptions
	 * @param descriptions one description per response, may be null
	 * @param ignoreCase true to accept the answers in any case
	 * @return the chosen element of responses, or dflt
	 */
	public static String ListQuery(String header, String query, String dflt,
			Vector responses, Vector descriptions, boolean ignoreCase) {
		return ListQuery(header, query, dflt, responses, descriptions, null, ignoreCase);
	}

	/**
	 * As above; hiddenResponses (may be null) are accepted as well but not listed.
	 */
	public static synchronized String ListQuery(String header, String query, String dflt,
			Vector responses, Vector descriptions, Vector hiddenResponses, boolean ignoreCase) {
		if (header != null) {
			System.out.println(header);
		}
		if (descriptions != null) {
			printList(responses, descriptions);
		}
		while (true) {
			System.out.print(prompt(query, dflt));
			System.out.flush();
			String answer = readLine(true);
			String result = match(answer, dflt, responses, hiddenResponses, ignoreCase);
			if (result != null) {
				DebugLog.println("CON> ListQuery answer: " + result);
				return result;
			}
			System.out.println("Invalid response: " + answer.trim());
		}
	}

	/** Read one of responses (which are not listed, the query names them). */
	public static String ListQuery(String header, String query, String dflt,
			Vector responses, boolean ignoreCase) {
		return ListQuery(header, query, dflt, responses, null, null, ignoreCase);
	}

	/** Read one of responses in any case. */
	public static String ListQuery(String header, String query, String dflt, Vector<String> responses) {
		return ListQuery(header, query, dflt, responses, null, null, true);
	}

	// ------------------------------------------------------------- TextQuery

	/**
	 * Read a line of text.
	 *
	 * @return the text typed, or dflt ("" if dflt is null) for an empty line
	 */
	public static synchronized String TextQuery(String header, String prompt, String dflt) {
		if (header != null) {
			System.out.println(header);
		}
		System.out.print(prompt(prompt, dflt));
		System.out.flush();
		String answer = readLine(true);
		if (answer.trim().length() == 0) {
			return (dflt == null) ? "" : dflt;
		}
		return answer;
	}

	// ------------------------------------------------------------- PasswordQuery

	/**
	 * Read a password without echo where the terminal allows it.
	 *
	 * @param prompt the prompt
	 * @param header text shown above the prompt, may be null
	 * @param dflt answer for an empty line, may be null ("" then)
	 */
	public static synchronized String PasswordQuery(String prompt, String header, String dflt) {
		if (header != null) {
			System.out.println(header);
		}
		String p = prompt(prompt, null);
		String answer;
		java.io.Console c = System.console();
		if (c != null && !bufferedInput()) {
			char[] pw = c.readPassword("%s", p);
			if (pw == null) {
				endOfInput();
				return "";
			}
			answer = new String(pw);
			java.util.Arrays.fill(pw, ' ');
		} else {
			System.out.print(p);
			System.out.flush();
			answer = readLine(true);
		}
		if (answer.length() == 0 && dflt != null) {
			return dflt;
		}
		return answer;
	}

	// ------------------------------------------------------------- YesNoQuery

	/**
	 * Ask a yes/no question.
	 *
	 * @param question the question
	 * @param dflt 1 = yes, 0 = no for an empty answer
	 * @return 1 for yes, 0 for no
	 */
	public static synchronized int YesNoQuery(String question, int dflt) {
		if (question != null) {
			System.out.println(question);
		}
		String d = (dflt == 1) ? "Y" : "N";
		while (true) {
			System.out.print("(Y/N) [" + d + "]: ");
			System.out.flush();
			String answer = readLine(true).trim().toLowerCase();
			if (answer.length() == 0) {
				return (dflt == 1) ? 1 : 0;
			}
			if (answer.equals("y") || answer.equals("yes")) {
				return 1;
			}
			if (answer.equals("n") || answer.equals("no")) {
				return 0;
			}
			System.out.println("Please answer Y or N.");
		}
	}

	// ------------------------------------------------------------- OkQuery

	/** Show msg (if not null) and wait for Enter. */
	public static synchronized void OkQuery(String msg) {
		if (msg != null) {
			System.out.println(msg);
		}
		System.out.print("Press Enter to continue: ");
		System.out.flush();
		readLine(false);
	}

	// ------------------------------------------------------------- internals

	private static void printList(Vector responses, Vector descriptions) {
		int n = Math.max(responses == null ? 0 : responses.size(), descriptions.size());
		int width = 0;
		for (int i = 0; responses != null && i < responses.size(); i++) {
			width = Math.max(width, String.valueOf(responses.elementAt(i)).length());
		}
		for (int i = 0; i < n; i++) {
			String r = (responses != null && i < responses.size()) ? String.valueOf(responses.elementAt(i)) : "";
			String d = (i < descriptions.size()) ? String.valueOf(descriptions.elementAt(i)) : "";
			StringBuilder sb = new StringBuilder("  ");
			sb.append(r);
			for (int j = r.length(); j < width; j++) {
				sb.append(' ');
			}
			sb.append("  ").append(d);
			System.out.println(sb.toString());
		}
		System.out.println();
	}

	/** "prompt [dflt]: " */
	private static String prompt(String text, String dflt) {
		String p = (text == null) ? "" : text.trim();
		if (p.endsWith(":")) {
			p = p.substring(0, p.length() - 1).trim();
		}
		StringBuilder sb = new StringBuilder(p);
		if (dflt != null && dflt.length() > 0) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append('[').append(dflt).append(']');
		}
		if (sb.length() > 0) {
			sb.append(": ");
		} else {
			sb.append("> ");
		}
		return sb.toString();
	}

	private static String match(String answer, String dflt, Vector responses, Vector hidden, boolean ignoreCase) {
		String a = answer.trim();
		if (a.length() == 0) {
			return dflt;
		}
		String r = find(a, responses, ignoreCase);
		if (r == null) {
			r = find(a, hidden, ignoreCase);
		}
		if (r == null && dflt != null && (ignoreCase ? dflt.equalsIgnoreCase(a) : dflt.equals(a))) {
			r = dflt;
		}
		return r;
	}

	private static String find(String a, Vector v, boolean ignoreCase) {
		if (v == null) {
			return null;
		}
		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);
			if (o == null) {
				continue;
			}
			String s = o.toString();
			if (ignoreCase ? s.equalsIgnoreCase(a) : s.equals(a)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * @param exitOnEnd exit the installer when standard input has ended
	 * @return the line read ("" at the end of input when not exiting)
	 */
	private static String readLine(boolean exitOnEnd) {
		String line = null;
		try {
			if (in == null) {
				in = new BufferedReader(new InputStreamReader(System.in));
			}
			line = in.readLine();
		} catch (IOException ioe) {
			DebugLog.println("CON> cannot read standard input: " + ioe);
		}
		if (line == null) {
			System.out.println();
			if (exitOnEnd) {
				endOfInput();
			}
			return "";
		}
		return line;
	}

	/** @return true if the shared reader holds input that was typed ahead */
	private static boolean bufferedInput() {
		if (in == null) {
			return false;
		}
		try {
			return in.ready();
		} catch (IOException ioe) {
			return false;
		}
	}

	private static void endOfInput() {
		System.out.println("No more input on the console, the installer exits.");
		DebugLog.println(DebugLog.SEVERITY_ERROR, "CON> end of standard input, exit");
		Cleanup.exit(1);
	}
}
