/*
 * Decorates another IRegistryHelper so that every read and WOW6432 call is passed straight
 * through, while failed writes are turned into .reg script text instead of exceptions. When
 * creating or deleting a key, or setting or deleting a value, fails in the wrapped helper, the
 * failure is logged and createDataLine and addScriptLine append an equivalent entry to a static
 * list shared by every instance. Callers can later ask areWriteErrorsDetected whether anything was
 * recorded and call writeScript to dump the collected entries into a file. The list is guarded by
 * synchronizing on itself.
 */
package com.wm.distman.helpers;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * A wrapper class around the RegistryHelper that offers an additional feature of building a patchlet
 * registry script.
 */
public class RegistryHelperWrapper implements IRegistryHelper {

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // static members

  public static final String REG_FILE_RUN_AFTER_INSTALL = "afterInstallAsAdmin.reg";

  /**
   * Maps the int root handle passed to every method to the hive name written in brackets in script
   * headers and log messages; a root not in the map yields null here.
   */
  private static final HashMap ROOT_MAP = new HashMap(10);
  static {
    ROOT_MAP.put(new Integer(Integer.MIN_VALUE), "HKEY_CLASSES_ROOT");
    ROOT_MAP.put(new Integer(-2147483643), "HKEY_CURRENT_CONFIG");
    ROOT_MAP.put(new Integer(-2147483647), "HKEY_CURRENT_USER");
    ROOT_MAP.put(new Integer(-2147483645), "HKEY_USERS");
    ROOT_MAP.put(new Integer(-2147483646), "HKEY_LOCAL_MACHINE");
    ROOT_MAP.put(new Integer(-2147483642), "HKEY_DYN_DATA");
    ROOT_MAP.put(new Integer(-2147483644), "HKEY_PERFORMANCE_DATA");
  }

  // registry value type -> data prefix used in a .reg file
  private static final HashMap DATA_TYPE_MAP = new HashMap(7);
  static {
    // Only types 7, 2, 4 and 3 have a prefix; type 1 (plain string) is handled separately in
    // createDataLine and never looked up here.
    DATA_TYPE_MAP.put(new Integer(7), "hex(7):");

    DATA_TYPE_MAP.put(new Integer(2), "hex(2):");
    DATA_TYPE_MAP.put(new Integer(4), "dword:");
    DATA_TYPE_MAP.put(new Integer(3), "hex:");
  }

  /**
   * Static, so failed writes from all wrapper instances accumulate in one script; once the first
   * entry is added, its first two elements are the REGEDIT4 header and a timestamp comment.
   */
  private static final Vector scriptEntries = new Vector();

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // member variables

  private IRegistryHelper regHelper = null;

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // interface methods

  public void init(String param) {
    // Nothing to do!
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // constructors

  public RegistryHelperWrapper(IRegistryHelper wrappedHelper) {
    // All methods delegate to this helper, so a null argument fails on the first call rather than
    // here.
    regHelper = wrappedHelper;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // wrapper implementation for IRegistryHelper

  public String[] listKeyNames(int root, String keyName) throws RegistryHelperException {
    // Read operations propagate RegistryHelperException unchanged; only write operations are
    // recorded in the script.
    return regHelper.listKeyNames(root, keyName);
  }

  public void createKey(int root, String keyName) {
    try {
      regHelper.createKey(root, keyName);
    } catch (RegistryHelperException rhe) {
      DebugLog.debug(12,
              "RHW> Cannot create registry key '"+ROOT_MAP.get(new Integer(root))+"\\"+keyName+"'. The error is: "+rhe.getMessage());
      // With a null line and delete false, the entry is just the key header, e.g.
      // "[HKEY_CURRENT_USER\Software\X]", which creates the key when the script is imported.
      addScriptLine(root, keyName, null, false);
    }
  }

  public void deleteKey(int root, String keyName) {
    try {
      regHelper.deleteKey(root, keyName);
    } catch (RegistryHelperException rhe) {
      DebugLog.debug(12,
              "RHW> Cannot delete registry key '"+ROOT_MAP.get(new Integer(root))+"\\"+keyName+"'. The error is: "+rhe.getMessage());
      // The delete flag together with a null line makes addScriptLine prefix the key with '-',
      // e.g. "[-HKEY_LOCAL_MACHINE\Software\X]".
      addScriptLine(root, keyName, null, true);
    }
  }

  public boolean existsKey(int root, String keyName) throws RegistryHelperException {
    return regHelper.existsKey(root, keyName);
  }

  public String[] listValueNames(int root, String keyName) throws RegistryHelperException {
    return regHelper.listValueNames(root, keyName);
  }

  public int getValueType(int root, String keyName, String valueName) throws RegistryHelperException {
    return regHelper.getValueType(root, keyName, valueName);
  }

  public int getIntegerValue(int root, String keyName, String valueName) throws RegistryHelperException {
    return regHelper.getIntegerValue(root, keyName, valueName);
  }

  public void setIntegerValue(int root, String keyName, String valueName, int value) {
    try {
      regHelper.setIntegerValue(root, keyName, valueName, value);
    } catch (RegistryHelperException rhe) {
      // The value is rendered as eight hex digits, so 255 gives "dword:000000ff" and -1 gives
      // "dword:ffffffff".
      CharSequence line = createDataLine(valueName, 4, String.format("%08x", value), false);
      DebugLog.debug(12,
              "RHW> Cannot set integer value to registry key '"+ROOT_MAP.get(new Integer(root))+"\\"+keyName+"', value: "+line+". The error is: "+rhe.getMessage());
      addScriptLine(root, keyName, line, false);
    }
  }

  public String getStringValue(int root, String keyName, String valueName) throws RegistryHelperException {
    return regHelper.getStringValue(root, keyName, valueName);
  }

  public void setStringValue(int root, String keyName, String valueName, String value) {
    try {
      regHelper.setStringValue(root, keyName, valueName, value);
    } catch (RegistryHelperException rhe) {
      // Type 1 makes createDataLine quote the value and escape backslashes and double quotes, so
      // C:\a"b is written as "C:\\a\"b".
      CharSequence line = createDataLine(valueName, 1, value, false);
      DebugLog.debug(12,
              "RHW> Cannot set string value to registry key '"+ROOT_MAP.get(new Integer(root))+"\\"+keyName+"', value: "+line+". The error is: "+rhe.getMessage());
      addScriptLine(root, keyName, line, false);
    }
  }

  public String getExpandStringValue(int root, String keyName, String valueName) throws RegistryHelperException {
    return regHelper.getExpandStringValue(root, keyName, valueName);
  }

  public void setExpandStringValue(int root, String keyName, String valueName, String value) {
    try {
      regHelper.setExpandStringValue(root, keyName, valueName, value);
    } catch (RegistryHelperException rhe) {
      // Expandable strings are written as comma-separated hex bytes ending in a 00 terminator,
      // produced by toHexBytes.
      CharSequence line = createDataLine(valueName, 2, toHexBytes(value), false);
      DebugLog.debug(12,
              "RHW> Cannot set EXPAND_SZ value to registry key '"+ROOT_MAP.get(new Integer(root))+"\\"+keyName+"', value: "+line+". The error is: "+rhe.getMessage());
      addScriptLine(root, keyName, line, false);
    }
  }

  public void deleteValue(int root, String keyName, String valueName) {
    try {
      regHelper.deleteValue(root, keyName, valueName);
    } catch (RegistryHelperException rhe) {
      DebugLog.debug(12,
              "RHW> Cannot delete value of registry key '"+ROOT_MAP.get(new Integer(root))+"\\"+keyName+"', value: "+valueName+". The error is: "+rhe.getMessage());
      // The delete flag produces a line of the form "name"=- under the key header; the type
      // argument has no effect when delete is true.
      CharSequence line = createDataLine(valueName, 1, null, true);
      addScriptLine(root, keyName, line, false);
    }
  }

  public boolean existsValue(int root, String keyName, String valueName) throws RegistryHelperException {
    return regHelper.existsValue(root, keyName, valueName);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // public helpers

  /**
   * Indicates whether Windows registry errors have been detected.
   * @return true if at least one error has been detected, otherwise false
   */
  public static boolean areWriteErrorsDetected() {
    // Any entry, even the header lines, only exists after at least one failed write, so a
    // non-empty list means an error was recorded.
    synchronized (scriptEntries) {
      return scriptEntries.size() > 0;
    }
  }

  /**
   * Writes all script lines to the given file.
   * @param fileName the file to be written.
   * @return true if the file has been successfully written, false otherwise
   */
  public static boolean writeScript(String fileName) {
    // Clears the recorded entries after a successful write, so a second call returns false until
    // new failures occur.
    return writeScript(fileName, true);
  }

  /**
   * Writes all script lines to the given file.
   * @param fileName the file to be written.
   * @param clearRegEntries if true all entries are removed after a successful write.
   * @return true if the file has been successfully written, false otherwise
   */
  public static boolean writeScript(String fileName, boolean clearRegEntries) {
    // Holding the lock for the whole write keeps other threads from adding entries between writing
    // and clearing.
    synchronized (scriptEntries) {
      if (scriptEntries.size() == 0) {
        return false;
      }

      DebugLog.debug(15, "RHW> Writing to registry file '"+fileName+"'");
      File f = new File(fileName);
      FileWriter fw = null;
      try{
        // The append flag is false, so an existing file is overwritten rather than extended.
        fw = new FileWriter(f, false);
        for (int i = 0; i < scriptEntries.size(); i++) {
          fw.write((String)scriptEntries.get(i));
        }
        // Clearing happens only after every entry has been written; on an IOException the entries
        // stay in place so a later call can retry.
        if (clearRegEntries) {
          scriptEntries.clear();
        }
      } catch (IOException e) {
        DebugLog.debug(12, "RHW> Cannot create/open file '"+fileName+"'");
        return false;
      } finally {
        DistManUtils.safeClose(fw);
      }
      DebugLog.debug(15, "RHW> Registry file was successfully created!");
      return true;
    } // synchronized (scriptEntries)
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // private helpers

  private void addScriptLine(int root, String key, CharSequence line, boolean delete) {
    synchronized (scriptEntries) {
      if (scriptEntries.size()==0) {
        // The header is added lazily on the first failure, so an error-free run leaves the list
        // empty and writeScript produces no file.
        scriptEntries.add("REGEDIT4\n\n");
        scriptEntries.add("# Automatically created on "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+"\n\n");
      }

      StringBuilder sb = new StringBuilder("[");
      // The '-' key prefix is only used for key deletion; a value deletion passes a line and keeps
      // a normal header.
      if (delete && line == null) {
        sb.append('-');
      }
      sb.append(ROOT_MAP.get(new Integer(root)));
      sb.append('\\').append(key);
      sb.append(']').append('\n');
      if (line != null) {
        sb.append(line).append('\n');
      }
      sb.append('\n');

      scriptEntries.add(sb.toString());
    }
  }

  /**
   * Builds one value line such as "Name"=dword:0000000a; a null dataItem is written as @ inside
   * the quotes.
   */
  private CharSequence createDataLine(String dataItem, int dataType, String dataValue, boolean delete) {
    StringBuilder sb = new StringBuilder("\"");
    if (dataItem != null) {
      sb.append(dataItem);
    } else {
      sb.append('@');
    }
    sb.append("\"=");
    // A deletion writes only '-' as the data, ignoring dataType and dataValue.
    if (delete) {
      sb.append('-');
    } else {
      // plain string values (type 1) are written quoted, all others with a type prefix
      if (dataType == 1) {
        sb.append('"');
      } else {
        sb.append(DATA_TYPE_MAP.get(new Integer(dataType)));
      }
      // Only plain strings need escaping, because other types arrive already encoded as hex or
      // dword digits.
      if (dataType == 1 && dataValue != null) {
        sb.append(dataValue.replace("\\", "\\\\").replace("\"", "\\\""));
      } else {
        sb.append(dataValue);
      }
      if (dataType == 1) {
        sb.append('"');
      }
    }
    return sb;
  }

  private static String toHexBytes(String s) {
    // Uses the platform default charset, so the bytes written depend on the JVM's encoding
    // setting.
    byte[] b = s.getBytes();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      sb.append(String.format("%02x,", b[i] & 0xff));
    }
    // Each byte is emitted as "xx," so the trailing "00" closes the list; "ab" in a single-byte
    // charset gives "61,62,00".
    sb.append("00");
    return sb.toString();
  }

  /* (non-Javadoc)
   * @see com.wm.distman.helpers.IRegistryHelper#setWOW6432(boolean)
   */
  public void setWOW6432(boolean init64bit) {
    // The WOW6432 setting lives only in the wrapped helper; this wrapper keeps no copy of it.
    regHelper.setWOW6432(init64bit);
  }

  /* (non-Javadoc)
   * @see com.wm.distman.helpers.IRegistryHelper#getWOW6432()
   */
  public boolean getWOW6432() {
    return regHelper.getWOW6432();
  }

  }
