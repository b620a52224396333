package com.wm.distman.install;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.wm.distman.install.props.Stages;

/**
 * The ordered list of installer panels that the {@link InstallerPanelManager} edits and the
 * driver walks. Panels are keyed by their Java class name (two panels may share a panel name).
 * <p>
 * Order: stage number, then rankBias, then the before/after/rightBefore constraints among the
 * panels of one stage (a constraint naming a class that is absent or in another stage is ignored).
 * Panels that tie keep the order in which they came into the list.
 */
public class InstallerPanelStore {

	/** Stage of the core's own panels before the product selection (the install directory). */
	static final int CORE_START_STAGE = 5;

	/**
	 * One panel of the list: where it goes and, once the walk reaches it, its instance.
	 */
	static class Entry {
		final String className;
		final String name;
		final String type;
		final int stage;
		final int rankBias;
		final String before;
		final String after;
		final String rightBefore;
		final String[] flags;
		final String resourceBundle;
		/** &lt;product&gt;/panels/&lt;name&gt; for a panel that product props name, else null */
		final String panelCanon;
		/** the order of arrival, breaks ties */
		long seq;
		/** created when the walk first reaches the panel */
		GenericInstallerPanel panel;

		Entry(String className, String name, String type, int stage, int rankBias, String before,
				String after, String rightBefore, String[] flags, String resourceBundle, String panelCanon) {
			this.className = className;
			this.name = name;
			this.type = type;
			this.stage = stage;
			this.rankBias = rankBias;
			this.before = emptyToNull(before);
			this.after = emptyToNull(after);
			this.rightBefore = emptyToNull(rightBefore);
			this.flags = (flags == null) ? new String[0] : flags;
			this.resourceBundle = emptyToNull(resourceBundle);
			this.panelCanon = panelCanon;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(className).append(" [name=").append(name).append(", stage=").append(stage)
				.append(", rankBias=").append(rankBias);
			if (before != null) {
				sb.append(", before=").append(before);
			}
			if (after != null) {
				sb.append(", after=").append(after);
			}
			if (rightBefore != null) {
				sb.append(", rightBefore=").append(rightBefore);
			}
			if (panelCanon != null) {
				sb.append(", canon=").append(panelCanon);
			}
			return sb.append("]").toString();
		}
	}

	private final Vector entries = new Vector();

	private long nextSeq = 0;

	/**
	 * The number of a stage name (com.wm.distman.install.props.Stages, case ignored);
	 * numbers from 12 on are the execution stages. Null or an unknown name gives -1.
	 */
	public static int stringToInstallerPanelStage(String stageName) {
		if (stageName == null) {
			return -1;
		}
		String s = stageName.trim();
		if (s.equalsIgnoreCase(Stages.PRODSELECT_STAGE)) {
			return Stages.PRODSELECT_STAGE_NUMBER;
		}
		if (s.equalsIgnoreCase(Stages.POSTPRODSELECT_STAGE)) {
			return Stages.POSTPRODSELECT_STAGE_NUMBER;
		}
		if (s.equalsIgnoreCase(Stages.PREFILECOPY_STAGE)) {
			return Stages.PREFILECOPY_STAGE_NUMBER;
		}
		if (s.equalsIgnoreCase(Stages.FILECOPY_STAGE)) {
			return Stages.FILECOPY_STAGE_NUMBER;
		}
		if (s.equalsIgnoreCase(Stages.POSTFILECOPY_STAGE)) {
			return Stages.POSTFILECOPY_STAGE_NUMBER;
		}
		if (s.equalsIgnoreCase(Stages.INSTALLEND_STAGE)) {
			return Stages.INSTALLEND_STAGE_NUMBER;
		}
		return -1;
	}

	static String emptyToNull(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		return (s.length() == 0) ? null : s;
	}

	// ------------------------------------------------------------------------------------
	// list access (the driver reads the live list each time)
	// ------------------------------------------------------------------------------------

	synchronized int size() {
		return entries.size();
	}

	synchronized Entry get(int index) {
		if (index < 0 || index >= entries.size()) {
			return null;
		}
		return (Entry) entries.elementAt(index);
	}

	synchronized int indexOf(String className) {
		for (int i = 0; i < entries.size(); i++) {
			if (((Entry) entries.elementAt(i)).className.equals(className)) {
				return i;
			}
		}
		return -1;
	}

	synchronized boolean contains(String className) {
		return indexOf(className) != -1;
	}

	/** The class names in list order. */
	synchronized List<String> classNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < entries.size(); i++) {
			names.add(((Entry) entries.elementAt(i)).className);
		}
		return names;
	}

	/**
	 * Appends entry unless a panel of its class is in the list already.
	 * @return false if the class was there already
	 */
	synchronized boolean add(Entry entry) {
		if (indexOf(entry.className) != -1) {
			DebugLog.println("IPS> " + entry.className + " is in the list already");
			return false;
		}
		entry.seq = nextSeq++;
		entries.add(entry);
		return true;
	}

	/** Removes the panel of class className. @return false if there was none */
	synchronized boolean remove(String className) {
		int i = indexOf(className);
		if (i == -1) {
			return false;
		}
		entries.remove(i);
		return true;
	}

	// ------------------------------------------------------------------------------------
	// sorting
	// ------------------------------------------------------------------------------------

	/** Sorts the whole list: stage, rankBias, arrival, then the constraints within each stage. */
	synchronized void sort() {
		List<Entry> all = new ArrayList<Entry>();
		for (int i = 0; i < entries.size(); i++) {
			all.add((Entry) entries.elementAt(i));
		}
		java.util.Collections.sort(all, new java.util.Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				if (a.stage != b.stage) {
					return a.stage < b.stage ? -1 : 1;
				}
				if (a.rankBias != b.rankBias) {
					return a.rankBias < b.rankBias ? -1 : 1;
				}
				return a.seq < b.seq ? -1 : (a.seq == b.seq ? 0 : 1);
			}
		});
		List<Entry> result = new ArrayList<Entry>();
		int from = 0;
		while (from < all.size()) {
			int to = from;
			while (to < all.size() && all.get(to).stage == all.get(from).stage) {
				to++;
			}
			result.addAll(applyConstraints(all.subList(from, to)));
			from = to;
		}
		entries.clear();
		entries.addAll(result);
	}

	/**
	 * Orders the panels of one stage (given in stage/rankBias order) so that every before/after/
	 * rightBefore constraint between them holds, moving panels as little as possible: each step
	 * takes the first panel (in the given order) that no remaining panel must precede.
	 * A panel with rightBefore is then put directly in front of its target.
	 */
	static List<Entry> applyConstraints(List<Entry> stage) {
		int n = stage.size();
		Map<String, Integer> index = new HashMap<String, Integer>();
		for (int i = 0; i < n; i++) {
			index.put(stage.get(i).className, Integer.valueOf(i));
		}
		// mustPrecede[i][j]: panel i must come before panel j
		boolean[][] mustPrecede = new boolean[n][n];
		for (int i = 0; i < n; i++) {
			Entry e = stage.get(i);
			Integer t;
			if (e.before != null && (t = index.get(e.before)) != null && t.intValue() != i) {
				mustPrecede[i][t.intValue()] = true;
			}
			if (e.rightBefore != null && (t = index.get(e.rightBefore)) != null && t.intValue() != i) {
				mustPrecede[i][t.intValue()] = true;
			}
			if (e.after != null && (t = index.get(e.after)) != null && t.intValue() != i) {
				mustPrecede[t.intValue()][i] = true;
			}
		}
		List<Entry> ordered = new ArrayList<Entry>();
		boolean[] done = new boolean[n];
		for (int step = 0; step < n; step++) {
			int pick = -1;
			for (int j = 0; j < n && pick == -1; j++) {
				if (done[j]) {
					continue;
				}
				boolean free = true;
				for (int i = 0; i < n; i++) {
					if (!done[i] && mustPrecede[i][j]) {
						free = false;
						break;
					}
				}
				if (free) {
					pick = j;
				}
			}
			if (pick == -1) {
				// a cycle: take the first one left
				for (int j = 0; j < n && pick == -1; j++) {
					if (!done[j]) {
						pick = j;
					}
				}
				DebugLog.println("IPS> panel constraints form a cycle at " + stage.get(pick).className);
			}
			done[pick] = true;
			ordered.add(stage.get(pick));
		}
		// rightBefore: directly in front of the target
		for (int i = 0; i < n; i++) {
			Entry e = stage.get(i);
			if (e.rightBefore == null || !index.containsKey(e.rightBefore) || e.rightBefore.equals(e.className)) {
				continue;
			}
			ordered.remove(e);
			int target = -1;
			for (int k = 0; k < ordered.size(); k++) {
				if (ordered.get(k).className.equals(e.rightBefore)) {
					target = k;
					break;
				}
			}
			ordered.add(target, e);
		}
		return ordered;
	}

	/** The list, one panel a line. */
	synchronized String dump() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.size(); i++) {
			sb.append(i).append(": ").append(entries.elementAt(i)).append('\n');
		}
		return sb.toString();
	}
}
