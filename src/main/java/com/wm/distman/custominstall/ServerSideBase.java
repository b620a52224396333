/*
 * Base for installer-side helpers. It keeps the installer access and the product properties read
 * once at construction. Its msg overloads fetch the installer's resource bundle on every call, so
 * a changed bundle is seen at once.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

public class ServerSideBase {
  IInstallerAccess installerAccess = null;
  InstallerProductProps ipp        = null;

  public ServerSideBase(IInstallerAccess installerAccess) {
    this.installerAccess = installerAccess;
    // installerAccess must be non-null, because it is used right here to read the product
    // properties.
    this.ipp = installerAccess.getInstallerProductProps();
  }

  String msg(String key) {
    return DistManUtils.msg(installerAccess.getResourceBundle(), key);
  }

  String msg(String key, String arg) {
    return DistManUtils.msg(installerAccess.getResourceBundle(), key, arg);
  }

  String msg(String key, String arg1, String arg2) {
    return DistManUtils.msg(installerAccess.getResourceBundle(), key, arg1, arg2);
  }

  String msg(String key, String arg1, String arg2, String arg3) {
    return DistManUtils.msg(installerAccess.getResourceBundle(), key, arg1, arg2, arg3);
  }

  String msg(String key, String[] args) {
    return DistManUtils.msg(installerAccess.getResourceBundle(), key, args);
  }
}
