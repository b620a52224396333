package com.wm.distman.helpers;

import com.wm.distman.custominstall.ServerSideUtils;

/**
 * This class provides helper methods for accessing the Windows registry.
 * <BR>
 * When WOW6432 checking is enabled, read operations use the given key if it
 * exists and otherwise fall back to the corresponding WOW6432Node key.
 *
 * @see IRegistryHelper
 * @see INetworkHelper
 * @see IFileHelper
 * @see IRCHelper
 */
public class RegistryHelper implements IRegistryHelper {
  /**
   * Enables the WOW6432Node fallback for reads, deleteKey and deleteValue. It starts true and init
   * resets it to true.
   */
  private boolean checkWOW6432Keys=true;

  /**
   * Method that initializes the helper. Resets the WOW6432 flag to true and,
   * if the library is not null, loads it.
   *
   * @param library library to use for the helper
   */
  public void init(String library) {
    // The flag is reset before the null check, so init(null) still restores the fallback.
    checkWOW6432Keys=true;

    if (library==null)  return;

    System.load(library);
  }

  /**
   * The native methods take the root constant and the key path as given. The public wrappers
   * decide which path to pass.
   */
  public native String[] listKeyNamesNative(int root, String keyName) throws RegistryHelperException;

  /**
   * Returns the names of the subkeys for the given container key.  If the key doesn't
   * exist but its WOW6432Node counterpart does, the subkeys of that key are returned.
   *
   * @param root    WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName key name to list
   * @return String array of sub-keys of the given key
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public String[] listKeyNames(int root, String keyName) throws RegistryHelperException {
    String alt32Key = null;

    // wow6432NodeKey is consulted only while the flag is on. Otherwise alt32Key stays null and the
    // given key is always used.
    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    // This key choice is shared by all the lookup methods. The given key is used when it exists or
    // when no counterpart is derived. The WOW6432Node counterpart is used only when the given key
    // is missing and the counterpart exists. If neither exists, the given key is passed on. A
    // missing given key with a present counterpart costs two existence checks before the read,
    // each a separate native call.
    if (alt32Key!=null && !existsKey(root, keyName, true, false)) {
      if (existsKey(root, keyName, false, true)) return listKeyNamesNative(root, alt32Key);
      else                                       return listKeyNamesNative(root, keyName);
    } else {
      return listKeyNamesNative(root, keyName);
    }
  }

  public native void createKeyNative(int root, String keyName) throws RegistryHelperException;

  /**
   * Creates the given key.
   *
   * @param root    WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName the name of the key to create
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public void createKey(int root, String keyName)  throws RegistryHelperException {
    // Writes are never redirected. This always creates the given key, even when its WOW6432Node
    // counterpart exists.
    createKeyNative(root, keyName);
  }

  public native void deleteKeyNative(int root, String keyName) throws RegistryHelperException;

  /**
   * Deletes the key and any contained values.  If the key doesn't exist but its
   * WOW6432Node counterpart does, that key is deleted instead.
   *
   * @param root    WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName the name of the key to delete
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public void deleteKey(int root, String keyName)  throws RegistryHelperException {
    String alt32Key = null;

    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    if (alt32Key==null) {
      deleteKeyNative(root, keyName);
    } else {
      // Only one key is deleted. The given key wins when both exist, so the counterpart is left in
      // place.
      if      (existsKey(root, keyName, true, false)) deleteKeyNative(root, keyName);
      else if (existsKey(root, keyName, false, true)) deleteKeyNative(root, alt32Key);
      else                                            deleteKeyNative(root, keyName);
    }

  }

  public native boolean existsKeyNative(int root, String keyName) throws RegistryHelperException;

  /**
   * Returns true if the given key or its WOW6432Node counterpart exists in the registry.
   * Matches the API behavior of File.exists()
   *
   * @param root    WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName key to check
   * @return true if the given key exists in the registry
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public boolean existsKey(int root, String keyName) throws RegistryHelperException {
    // Checks the given key first and then its counterpart. The counterpart check applies only
    // while the flag is on.
    return existsKey(root, keyName, true, true);
  }

  /**
   * Returns true if the given key exists in the registry.
   * Matches the API behavior of File.exists()
   *
   * @param root          WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName       key to check
   * @param checkKey      whether to check the key itself
   * @param check32BitKey whether to check the WOW6432Node counterpart of the key
   * @return true if a checked key exists in the registry
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  public boolean existsKey(int root, String keyName,
                           boolean checkKey, boolean check32BitKey) throws RegistryHelperException {
    // A null key name returns false without any native call.
    if (keyName==null) return false;

    String alt32Key = null;

    if (checkWOW6432Keys) {
      // The counterpart is derived even when only checkKey is requested, but only the
      // check32BitKey branch uses it.
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    if (checkKey) {
      // The given key is tested first. When it exists, the counterpart is not queried.
      if (existsKeyNative(root, keyName)) return true;
    }
    if (check32BitKey) {
      // alt32Key is null when the flag is off or no counterpart is derived, and then check32BitKey
      // has no effect.
      if (alt32Key!=null && existsKeyNative(root, alt32Key)) return true;
    }

    return false;
  }

  public native String[] listValueNamesNative(int root, String keyName) throws RegistryHelperException;

  /**
   * Gets a list of the value names within the given key
   *
   * @param root    WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName key name to check
   * @return a list of the value names within the given key
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public String[] listValueNames(int root, String keyName) throws RegistryHelperException {
    String alt32Key = null;

    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    // Same key choice as listKeyNames: the counterpart is listed only when the given key is
    // missing and the counterpart exists.
    if (alt32Key!=null && !existsKey(root, keyName, true, false)) {
      if (existsKey(root, keyName, false, true)) return listValueNamesNative(root, alt32Key);
      else                                       return listValueNamesNative(root, keyName);
    } else {
      return listValueNamesNative(root, keyName);
    }
  }

  public native int getValueTypeNative(int root, String keyName, String valueName) throws RegistryHelperException;

  /**
   * Returns the value type as defined in the registry for the given value name
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name to check
   * @param valueName value name to check
   * @return value type as defined in the registry for the given value name
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public int getValueType(int root, String keyName, String valueName) throws RegistryHelperException {
    String alt32Key = null;

    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    // Same key choice as listKeyNames, so the type can come from the counterpart key.
    if (alt32Key!=null && !existsKey(root, keyName, true, false)) {
      if (existsKey(root, keyName, false, true)) return getValueTypeNative(root, alt32Key, valueName);
      else                                       return getValueTypeNative(root, keyName, valueName);
    } else {
      return getValueTypeNative(root, keyName, valueName);
    }
  }

  public native int getIntegerValueNative(int root, String keyName, String valueName) throws RegistryHelperException;

  /**
   * Returns the value from the registry with the given name as an integer
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name to check
   * @param valueName value name to check
   * @return integer value in the registry for the given value name
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public int getIntegerValue(int root, String keyName, String valueName) throws RegistryHelperException {
    String alt32Key = null;

    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    if (alt32Key!=null && !existsKey(root, keyName, true, false)) {
      if (existsKey(root, keyName, false, true)) return getIntegerValueNative(root, alt32Key, valueName);
      else                                       return getIntegerValueNative(root, keyName, valueName);
    } else {
      return getIntegerValueNative(root, keyName, valueName);
    }
  }

  public native void setIntegerValueNative(int root, String keyName, String valueName, int value) throws RegistryHelperException;

  /**
   * Sets the value in the registry with the given name from an integer
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name to set
   * @param valueName value name to set
   * @param value     integer value to set
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public void setIntegerValue(int root, String keyName, String valueName, int value) throws RegistryHelperException {
    // Writes only to the given key. A value that was read through the WOW6432Node fallback is not
    // updated here.
    setIntegerValueNative(root, keyName, valueName, value);
  }

  public native String getStringValueNative(int root, String keyName, String valueName) throws RegistryHelperException;

  /**
   * Returns the value from the registry with the given name as a string (REG_SZ)
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name to check
   * @param valueName value name to check
   * @return string value in the registry for the given value name or null
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public String getStringValue(int root, String keyName, String valueName) throws RegistryHelperException {
    String alt32Key = null;

    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    if (alt32Key!=null && !existsKey(root, keyName, true, false)) {
      if (existsKey(root, keyName, false, true)) return getStringValueNative(root, alt32Key, valueName);
      else                                       return getStringValueNative(root, keyName, valueName);
    } else {
      return getStringValueNative(root, keyName, valueName);
    }
  }

  public native void setStringValueNative(int root, String keyName, String valueName, String value) throws RegistryHelperException;

  /**
   * Sets the value in the registry with the given name from a string (REG_SZ)
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name to set
   * @param valueName value name to set
   * @param value     string value to set
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public void setStringValue(int root, String keyName, String valueName, String value) throws RegistryHelperException {
    // Like setIntegerValue, this writes only to the given key, never to the counterpart.
    setStringValueNative(root, keyName, valueName, value);
  }

  public native String getExpandStringValueNative(int root, String keyName, String valueName) throws RegistryHelperException;

  /**
   * Returns the value from the registry with the given name as an expandible string (REG_EXPAND_SZ)
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name to check
   * @param valueName value name to check
   * @return expandible string value in the registry for the given value name or null
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public String getExpandStringValue(int root, String keyName, String valueName)  throws RegistryHelperException {
    String alt32Key = null;

    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    if (alt32Key!=null && !existsKey(root, keyName, true, false)) {
      if (existsKey(root, keyName, false, true)) return getExpandStringValueNative(root, alt32Key, valueName);
      else                                       return getExpandStringValueNative(root, keyName, valueName);
    } else {
      return getExpandStringValueNative(root, keyName, valueName);
    }
  }

  public native void setExpandStringValueNative(int root, String keyName, String valueName, String value) throws RegistryHelperException;

  /**
   * Sets the value in the registry with the given name from an expandible string (REG_EXPAND_SZ)
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name to set
   * @param valueName value name to set
   * @param value     expandible string value to set
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public void setExpandStringValue(int root, String keyName, String valueName, String value)  throws RegistryHelperException {
    // Like setIntegerValue, this writes only to the given key, never to the counterpart.
    setExpandStringValueNative(root, keyName, valueName, value);
  }

  public native void deleteValueNative(int root, String keyName, String valueName) throws RegistryHelperException;

  /**
   * Deletes the specified value in the registry
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name containing the value
   * @param valueName value name to delete
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public void deleteValue(int root, String keyName, String valueName)  throws RegistryHelperException {
    String alt32Key = null;

    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    // Same precedence as deleteKey. The given key is used when it exists or no counterpart is
    // derived, then the counterpart if present, and otherwise the given key.
    if (alt32Key==null || existsKey(root, keyName, true, false)) {
      deleteValueNative(root, keyName, valueName);
    } else if (existsKey(root, keyName, false, true)) {
      deleteValueNative(root, alt32Key, valueName);
    } else {
      deleteValueNative(root, keyName, valueName);
    }
  }

  public native boolean existsValueNative(int root, String keyName, String valueName) throws RegistryHelperException;

  /**
   * Returns true if the given value exists in the registry.
   * Matches the API behavior of File.exists()
   *
   * @param root      WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER or WinReg.HKEY_USERS
   * @param keyName   key name to check
   * @param valueName value name to check
   * @return true if the given value exists in the registry
   * <BR>
   * @exception RegistryHelperException if operation fails
   */
  @Override
  public boolean existsValue(int root, String keyName, String valueName) throws RegistryHelperException {
    // Key existence is checked in both locations first, so a key found in neither yields false
    // without calling existsValueNative.
    if (!existsKey(root, keyName)) {
      return false;
    }

    String alt32Key = null;

    if (checkWOW6432Keys) {
      alt32Key = ServerSideUtils.wow6432NodeKey(root, keyName);
    }
    if (alt32Key!=null && !existsKey(root, keyName, true, false)) {
      if (existsKey(root, keyName, false, true)) return existsValueNative(root, alt32Key, valueName);
      else                                       return existsValueNative(root, keyName, valueName);
    } else {
      return existsValueNative(root, keyName, valueName);
    }
  }

  /**
   * Sets the WOW6432 flag.
   * If set to true, registry lookups fall back to the WOW6432Node key
   * when the given key doesn't exist.
   *
   * @param wow6432 flag that enables the WOW6432Node fallback
   * @see IRegistryHelper#setWOW6432(boolean)
   */
  @Override
  public void setWOW6432(boolean wow6432) {
    // Takes effect on the next call of any method here, and init sets it back to true.
    checkWOW6432Keys=wow6432;
  }

  /**
   * Gets the WOW6432 flag.
   * If set to true, registry lookups fall back to the WOW6432Node key
   * when the given key doesn't exist.
   *
   * @return the WOW6432 flag
   * @see IRegistryHelper#getWOW6432()
   * @see IRegistryHelper#setWOW6432(boolean)
   */
  @Override
  public boolean getWOW6432() {
    return checkWOW6432Keys;
  }
}
// End RegistryHelper class
