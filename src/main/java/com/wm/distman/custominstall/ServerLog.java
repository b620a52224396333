/*
 * Static wrappers over DebugLog that fix a numeric level for each kind of message: 16 for println
 * and print, 15 for printInfo, 13 for warnings, and 12 for errors and exceptions. The varargs
 * forms join their strings with no separator through varPrint.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

class ServerLog {

  /**
   * A null array logs an empty string. Null elements come out as the text "null", because
   * StringBuffer.append writes that for null.
   */
  private static void varPrint(int level, boolean ln, String... messages) {
    if (messages == null) {
      DebugLog.debug(level, "", ln);
      return;
    }

    StringBuffer sb = new StringBuffer();
    for (int i=0; i<messages.length; i++) {
      sb.append(messages[i]);
    }
    DebugLog.debug(level, sb.toString(), ln);
  }
 
  static void println(String message) {
    // A null or empty message first prints the current stack trace to standard output and is then
    // still passed to DebugLog.
    if (message == null || message.equals("")) {
      StackTraceElement[] ste = new Throwable().getStackTrace();
      for (int i=0; i < ste.length; i++){
        System.out.println(ste[i].toString());
      }
    }
    DebugLog.debug(16, message);
  }

  /**
   * A call with exactly one string picks println(String) instead; calls with two or more strings,
   * such as ("SGU> add ...", type), land here.
   */
  static void println(String... messages) {
    varPrint(16, true, messages);
  }

  static void print(String message) {
    DebugLog.debug(16, message, false);
  }

  static void logException(String prefix, Throwable t) {
    StringBuffer sb = new StringBuffer(prefix);
    sb.append(": Exception");
    // For example, prefix "X" with an IOException whose message is "m" logs "X: Exception
    // Exception java.io.IOException :: m"; a null throwable logs "X: Exception null".
    if (t == null) {
      sb.append(" null");
    } else {
      sb.append(" Exception ");
      sb.append(t.getClass().getName());
      sb.append(" :: ");
      sb.append(t.getMessage());
    }
    DebugLog.debug(12, sb.toString());
    DebugLog.printStackTrace(t);
  }

  static void errorln(String message) {
    DebugLog.debug(12, message);
  }

  static void errorln(String... messages) {
    varPrint(12, true, messages);
  }

  static void warnln(String message) {
    DebugLog.debug(13, message);
  }

  static void warnln(String... messages) {
    varPrint(13, true, messages);
  }

  static void warning(String message) {
    warnln(message);
  }

  static void warning(String... messages) {
    warnln(messages);
  }

  static void printInfo(String message) {
    varPrint(15, true, message);
  }
}
