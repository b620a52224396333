package com.wm.distman.install;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A hash of lists: each key holds the list of values added under it, in the order added.
 * get(key) returns that list, or null when nothing was added for the key.
 */
public class HashArray extends Hashtable<String, List<String>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Append value to the list of key, creating the list on first use.
	 */
	public synchronized void add(String key, String value) {
		List<String> list = get(key);
		if (list == null) {
			list = new ArrayList<String>();
			put(key, list);
		}
		list.add(value);
	}
}
