package com.wm.distman.helpers;

/**
 * Language pack matching for products.
 */
public interface ILPUtilHelper {

	/** The products that language pack lp attaches to, null if none. */
	String[] matchLP(String[] products, String lp);
}
