package com.softwareag.installer.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Conversions between canonical product ids ("a/b/c/d/name", as in install
 * scripts) and component names (the last part of the id).
 */
public class ProductUtil {

	private ProductUtil() {
	}

	/** @return the component names of the canonical ids (empty for null) */
	public static Set<String> convertCollectionWithCannonicalIdsToComponentNames(Collection<String> canonicalIds) {
		Set<String> names = new HashSet<>();
		if (canonicalIds == null) {
			return names;
		}
		for (String id : canonicalIds) {
			String name = componentName(id);
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}

	/** @return component name -> canonical id for the canonical ids (empty for null) */
	public static Map<String, String> convertCanonicalIdToMapWithComponentNameAndCanonicalId(Collection<String> canonicalIds) {
		Map<String, String> map = new HashMap<>();
		if (canonicalIds == null) {
			return map;
		}
		for (String id : canonicalIds) {
			String name = componentName(id);
			if (name != null) {
				map.put(name, id.trim());
			}
		}
		return map;
	}

	/** @return the last '/' part of id, null for null or blank ids */
	private static String componentName(String id) {
		if (id == null) {
			return null;
		}
		String s = id.trim();
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.length() == 0) {
			return null;
		}
		return s.substring(s.lastIndexOf('/') + 1);
	}
}
