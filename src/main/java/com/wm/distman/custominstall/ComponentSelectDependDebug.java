package com.wm.distman.custominstall;

import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ComponentSelectDependDebug extends GenericServerSide
{
	// member variables
	private Hashtable requiredHash;
	private Hashtable optionalHash;
	private Hashtable missingHash;

	private Hashtable displayHash;

	public ComponentSelectDependDebug(IInstallerAccess installerAccess)
	{
		super(installerAccess);
	}

	public void printDependencies()
	{
		ServerLog.println("CSDP> printDependencies");
		requiredHash = new Hashtable();
		optionalHash = new Hashtable();

		missingHash = new Hashtable();

		displayHash = new Hashtable();
		if (remoteProducts == null) {
			return;
		}

		// set up the display products
		for (int i = 0; i < remoteProducts.length; i++) {
			String product = remoteProducts[i];
			StringBuffer sb = new StringBuffer();
			String group = ipp.getProductDisplayGroupUS(product);
			if (group != null && !group.equals("") && !group.equals("/")) {
				if (group.startsWith("/")) {
					group = group.substring(1);
				}
				sb.append(group);
				sb.append("/");
			}
			sb.append(ipp.getProductDisplayNameUS(product));
			displayHash.put(product, sb.toString());
		}

		buildHash(remoteProducts, requiredHash, missingHash,
				"requiresRegexp", "requiresVersionRegexp");
		buildHash(remoteProducts, optionalHash, null,
				"optionalRegexp", "optionalVersionRegexp");

		printHash(remoteProducts,
				"EXPANDED DEPENDENCY LIST:",
				requiredHash, missingHash);

		if (optionalHash.size() > 0) {
			printHash(remoteProducts,
				"expanded optional dependency list:",
				optionalHash, null);
		}
	}

	// build the direct dependencies for all products
	private void buildHash(String[]  products, Hashtable storeHash,
			Hashtable missingHash, String propKey, String propVersionKey) {
		if (products == null) {
			return;
		}
		for (int i = 0; i < products.length; i++) {
			String product = products[i];
			String dependProp = ipp.getProp(product, propKey);
			if (dependProp == null) {
				continue;
			}
			if (missingHash == null) {
				// without a missing hash, start the entry with all
				// products matching any of the dependencies
				String[] dependProducts = ipp.getTargetDependProducts(products, product, propKey, propVersionKey, -1);
				if (dependProducts == null) {
					continue;
				}
				Vector dependVector = new Vector();
				// move these from the array to the vector
				for (int j = 0; j < dependProducts.length; j++) {
					dependVector.add(dependProducts[j]);
				}
				storeHash.put(product, dependVector);
			}
			String[] dependencies = DistManUtils.scalarToArray(dependProp);
			for (int j = 0; j < dependencies.length; j++) {
				// resolve the products matching this single dependency
				String[] dependProducts = ipp.getTargetDependProducts(products, product, propKey, propVersionKey, j);
				if (dependProducts == null) {
					// add it to the missing hash if we have one
					if (missingHash != null) {
						addVectorHash(missingHash, product, dependencies[j]);
					}
					continue;
				}

				// pick the product with the highest version
				String maxVersion = null;
				String maxProduct = dependProducts[0];
				for (int k = 0; k < dependProducts.length; k++) {
					String productVersion = ipp.productVersionString(dependProducts[k], installerAccess.getEncryptionLevel(), true);
					if (maxVersion == null || DistManUtils.compareVersions(productVersion, maxVersion) == 1) {
						maxProduct = dependProducts[k];
						maxVersion = productVersion;
					}
				}

				// add the selected product to the vector
				addVectorHash(storeHash, product, maxProduct);
			}
		}
	}

	// print out the actual dependencies
	private void printHash(String[] products, String title, Hashtable mainHash, Hashtable missingHash) {
		if (products == null || mainHash == null) {
			return;
		}
		ServerLog.println("CSDP>");
		ServerLog.println("CSDP> " + title);
		ServerLog.println("CSDP> note: dependencies of dependencies marked with (*)");
		if (mainHash.size() == 0 && missingHash != null && missingHash.size() == 0) {
			ServerLog.println("CSDP>");
			ServerLog.println("CSDP> no dependencies to print out");
			return;
		}

		// create a hash of the output for the products, printed later in display order
		Hashtable outputHash = new Hashtable();
		for (int i = 0; i < products.length; i++) {
			String product = products[i];
			boolean inSomething = false;
			if (missingHash != null && missingHash.get(product) != null) {
				inSomething = true;
			}
			if (mainHash.get(product) != null) {
				inSomething = true;
			}
			if (!inSomething) {
				continue;
			}

			StringBuffer sb = new StringBuffer();
			sb.append(DistManUtils.getLineSeparator());
			if (missingHash == null) {
				sb.append("optional dependencies for ");
			} else {
				sb.append("dependencies for ");
			}
			sb.append(product);
			sb.append(" (");
			sb.append(displayHash.get(product));
			sb.append(")");
			sb.append(DistManUtils.getLineSeparator());
			sb.append(DistManUtils.getLineSeparator());

			int appendIndex = 0;
			if (missingHash != null) {
				appendIndex = appendDependProps(sb, product, missingHash, true, false, appendIndex);
			}
			appendIndex = appendDependProps(sb, product, mainHash, false, false, appendIndex);
			if (missingHash != null) {
				appendDependProps(sb, product, mainHash, false, true, appendIndex);
			}
			outputHash.put(product, sb.toString());
		}

		// put our stuff into a vector and sort it
		Vector productVector = new Vector();
		for (int i = 0; i < products.length; i++) {
			productVector.add(products[i]);
		}
		Collections.sort(productVector, new DisplayComparator());

		Enumeration e = productVector.elements();
		// print out the goop
		while (e.hasMoreElements()) {
			String product = (String) e.nextElement();
			String output = (String) outputHash.get(product);
			if (output == null) {
				continue;
			}
			String[] lines = output.split("\\r?\\n");
			for (int i = 0; i < lines.length; i++) {
				ServerLog.println("CSDD> " + lines[i]);
			}
		}
	}

	// method that adds a value to a vector using a storeHash as the storage mechanism.
	private void addVectorHash(Hashtable storeHash, String key, String val) {
		Vector storeVector = (Vector) storeHash.get(key);
		if (storeVector == null) {
			storeVector = new Vector();
		}
		if (storeVector.contains(val)) {
			return;
		}
		storeVector.add(val);
		storeHash.put(key, storeVector);
	}

	// appends some output to a stringbuffer indicating the products current dependencies
	private int appendDependProps(StringBuffer sb, String product, Hashtable mainHash,
		boolean missing, boolean recurse, int index)
	{

		// handle missing ones
		if (missing) {
			Vector missingVector = (Vector) mainHash.get(product);
			if (missingVector == null || missingVector.size() == 0) {
				return index;
			}

			Enumeration e = missingVector.elements();
			while (e.hasMoreElements()) {
				String dependency = (String) e.nextElement();
				sb.append(Integer.toString(index));
				sb.append(") ");
				sb.append("MISSING DEPENDENCY: ");
				sb.append(dependency);
				sb.append(DistManUtils.getLineSeparator());
				index++;
			}
			return index;
		}

		Vector dependVector = (Vector) mainHash.get(product);
		if (dependVector == null || dependVector.size() == 0) {
			return index;
		}

		HashSet topLevelSet = new HashSet();

		// handle recursion
		Stack productStack = new Stack();
		Enumeration e = dependVector.elements();
		while (e.hasMoreElements()) {
			String product2 = (String) e.nextElement();
			productStack.push(product2);
			topLevelSet.add(product2);
		}

		if (recurse) {
			// we'll use a simple iterative method to recursively build up the
			// list of recursive dependencies.
			HashSet doneSet = new HashSet();
			Vector expandedVector = new Vector();
			while (!productStack.isEmpty()) {
				String product2 = (String) productStack.pop();
				if (doneSet.contains(product2)) {
					continue;
				}
				expandedVector.add(product2);
				doneSet.add(product2);
				
				// add its dependencies to the stack
				Vector rDependVector = (Vector) mainHash.get(product2);
				if (rDependVector == null || rDependVector.size() == 0) {
					continue;
				}
				Enumeration e1 = rDependVector.elements();
				while (e1.hasMoreElements()) {
					String product3 = (String) e1.nextElement();
					if (doneSet.contains(product3)) {
						continue;
					}
					productStack.push(product3);
				}
			}
			// now, set our expanded recursive dependencies as the real stuff
			dependVector = expandedVector;
		}

		// sort that puppy
		Collections.sort(dependVector, new DisplayComparator());

		// print it out
		Enumeration e1 = dependVector.elements();
		while (e1.hasMoreElements()) {
			String product2 = (String) e1.nextElement();
			if (recurse && topLevelSet.contains(product2)) {
				continue;
			}
			sb.append(Integer.toString(index));
			sb.append(") ");
			sb.append(product2);
			sb.append(" (");
			sb.append(displayHash.get(product2));
			sb.append(")");
			if (recurse && !topLevelSet.contains(product2)) {
				sb.append(" (*)");
			}
			sb.append(DistManUtils.getLineSeparator());
			index++;
		}
		return index;
	}

	// compares based on the display name of a product.
	private class DisplayComparator implements Comparator
	{
		public int compare(Object o1, Object o2) {
			String d1 = (String) displayHash.get(o1);
			String d2 = (String) displayHash.get(o2);
			return d1.compareTo(d2);
		}
	}
}
