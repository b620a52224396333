package com.wm.distman.helpers;

import com.wm.distman.custominstall.ServerSideUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class provides helper methods for accessing Windows network sockets.
 *
 * @see IRegistryHelper
 * @see INetworkHelper
 * @see IFileHelper
 * @see IRCHelper
 */
public class NetworkHelper implements INetworkHelper {
  /**
   * Method that initializes the helper. If the library is null, nothing is loaded.
   *
   * @param library library to use for the helper
   */
  public void init(String library) {
    // A null library loads nothing, so the native method works only if its library was already
    // loaded some other way.
    if (library==null)  return;
    System.load(library);
  }

  private native int[] listActivePortsNative(boolean ipv4, boolean tcp) throws NetworkHelperException;

  /**
   * Returns the active ports reported by the native library.
   * Only available on Windows.
   *
   * @param ipv4 whether to list IPv4 ports
   * @param tcp  whether to list TCP ports
   * @return the active ports as reported by the native library
   * <BR>
   * @exception NetworkHelperException if not running on Windows or the native call fails
   */
  public int[] listActivePorts(boolean ipv4, boolean tcp) throws NetworkHelperException {
    // The platform is checked first, so non-Windows callers get a NetworkHelperException instead
    // of reaching native code.
    if ( !ServerSideUtils.isAnyWindows() ) {
      throw new NetworkHelperException("NetworkHelper validatePort can only be called on Windows");
    }
    return listActivePortsNative(ipv4, tcp);
  }

  /**
   * Returns a sorted list of active TCP ports (IPv4 and IPv6), without duplicates or zeros.
   *
   * @return A list of active ports or null if there are none
   */
  public int[] listActivePorts() throws NetworkHelperException {
    ArrayList<Integer> portList = new ArrayList<Integer>();
    // Two passes, both TCP: pass 0 asks for IPv4 ports and pass 1 for IPv6 ports.
    for (int i=0; i<2; i++) {
      int[] ports = null;

      switch (i) {
        case 0: ports = listActivePorts(true, true); break;
        case 1: ports = listActivePorts(false, true); break;
      }

      if (ports != null) {
        for (int j=0; j<ports.length; j++) {
          if (ports[j]!=0) {
            Integer portInt = new Integer(ports[j]);
            // Zeros are skipped and a port seen in both passes is kept once. IPv4 {80, 0, 443} and
            // IPv6 {443, 8080} give {80, 443, 8080}.
            if (!portList.contains(portInt)) portList.add(portInt);
          }
        }
      }
    }

    // Callers get null, not an empty array, when no port is active.
    if (portList.size()==0) return null;

    Collections.sort(portList);
    int[] retVal = new int[portList.size()];
    for (int i=0; i<portList.size(); i++) {
      retVal[i]=portList.get(i).intValue();
    }

    return retVal;
  }
}
// End NetworkHelper class
