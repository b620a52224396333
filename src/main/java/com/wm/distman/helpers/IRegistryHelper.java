/*
 * Declares registry calls that each take a root handle and a key path, with a value name added for
 * value calls. Keys can be listed, created, deleted and tested, and values can be read and written
 * as integer, string or expand-string. The WOW6432 flag is a setter and getter pair, and every
 * registry call throws RegistryHelperException.
 */
package com.wm.distman.helpers;

/**
 * Windows registry access. Roots: HKEY_CLASSES_ROOT = Integer.MIN_VALUE, HKEY_CURRENT_USER = -2147483647,
 * HKEY_LOCAL_MACHINE = -2147483646, HKEY_USERS = -2147483645.
 */
public interface IRegistryHelper {

	/** Loads the native helper library; null means nothing is loaded. */
	void init(String library);

	String[] listKeyNames(int root, String keyName) throws RegistryHelperException;

	void createKey(int root, String keyName) throws RegistryHelperException;

	void deleteKey(int root, String keyName) throws RegistryHelperException;

	boolean existsKey(int root, String keyName) throws RegistryHelperException;

	String[] listValueNames(int root, String keyName) throws RegistryHelperException;

	int getValueType(int root, String keyName, String valueName) throws RegistryHelperException;

	int getIntegerValue(int root, String keyName, String valueName) throws RegistryHelperException;

	void setIntegerValue(int root, String keyName, String valueName, int value) throws RegistryHelperException;

	String getStringValue(int root, String keyName, String valueName) throws RegistryHelperException;

	void setStringValue(int root, String keyName, String valueName, String value) throws RegistryHelperException;

	/**
	 * Expand-string values are read and written through their own pair of calls, apart from plain
	 * strings.
	 */
	String getExpandStringValue(int root, String keyName, String valueName) throws RegistryHelperException;

	void setExpandStringValue(int root, String keyName, String valueName, String value) throws RegistryHelperException;

	void deleteValue(int root, String keyName, String valueName) throws RegistryHelperException;

	boolean existsValue(int root, String keyName, String valueName) throws RegistryHelperException;

	/** Whether the 64-bit view falls back to the WOW6432Node keys. */
	void setWOW6432(boolean wow6432);

	/**
	 * Reads back the flag given to setWOW6432.
	 */
	boolean getWOW6432();
}
