package com.wm.distman.helpers;

/**
 * This is the class you want when you need to access Windows services.
 */
public class ServiceHelper implements IServiceHelper {

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // interface methods
  
  public void init(String param) {
    if (param == null) {
      return;
    }
    System.load(param);
  }
  
  public native boolean serviceExists(String serviceName) throws ServiceHelperException;
  public native boolean serviceRunning(String serviceName) throws ServiceHelperException;
  public native boolean serviceStopped(String serviceName) throws ServiceHelperException;

  /**
   * @return true if db is locked, false otherwise
   * @throws ServiceHelperException
   */
  public native boolean isDatabaseLocked() throws ServiceHelperException;
  
  /**
   * Creates the given service.
   * Before we call the native method <code>createService</code> we convert the
   * given <code>dependencies</code> into the expected format.
   *
   * @see ServiceHelper#createService(String, String, int, int, String, String, String, char[])
   */
  public void createService(String serviceName, String displayName, int serviceType, int startType, String servicePath,
          String username, String password, String[] dependencies) throws ServiceHelperException {
    if (dependencies == null || dependencies.length == 0) {
      createService(serviceName, displayName, serviceType, startType, servicePath, username, password, (char[]) null);
    } else {
      createService(serviceName, displayName, serviceType, startType, servicePath, username, password, cnvStrA2CharA(dependencies));
    }
  }
  
  /**
   * Converts given <code>dependencies</code> into the expected format.
   *
   * @param dependencies a String array with names of the services or load order group names that
   * must start before this service can start.
   * @return A char[] specified as follows:<br>
   * <code>service1 ( \000 )<br>
   * service2 ( \000 )<br>
   * ...<br>
   * serviceN ( \000 )</code><br>
   */
  private char[] cnvStrA2CharA(String[] dependencies) {
    int len = dependencies.length+1;
    for (int i = 0; i < dependencies.length; i++) {
      len+=dependencies[i].length();
    }
    char[] chars =  new char[len];
    int pos = 0;
    for (int i = 0; i < dependencies.length; i++) {
      dependencies[i].getChars(0, dependencies[i].length(), chars, pos);
      pos += dependencies[i].length();
      chars[pos++] = (char)0;
    }
    // we terminate the array with a further "\000"
    chars[pos++] = (char)0;
    
    return chars;
  }


  private native void createService(String serviceName, String displayName, int serviceType, int startType,
          String servicePath, String username, String password, char[] dependencies) throws ServiceHelperException;

  /**
         * Configures the given service.
         * Before we call the native method <code>configureService</code> we convert the
         * given <code>dependencies</code> into the expected format.
         *
         * @see ServiceHelper#configureService(String, String, int, int, String, String, String, char[], String)
         */
        public void configureService(String serviceName, String displayName, int serviceType, int startType, String servicePath,
            String username, String password, String[] dependencies, String description) throws ServiceHelperException {
          if (dependencies == null || dependencies.length == 0) {
            configureService(serviceName, displayName, serviceType, startType, servicePath, username,
                password, (char[]) null, description);
          } else {
            configureService(serviceName, displayName, serviceType, startType, servicePath, username,
                password, cnvStrA2CharA(dependencies), description);
          }
        }


  private native void configureService(String serviceName, String displayName, int serviceType, int startType,
          String servicePath, String username, String password, char[] dependencies, String description) throws ServiceHelperException;
  public native boolean deleteService(String serviceName, int timeWaitForStop, int timeWaitForDelete) throws ServiceHelperException;
  public native boolean stopService(String serviceName, int timeWaitForStop, int timeWaitForDelete) throws ServiceHelperException;
  public native boolean startService(String serviceName, int timeWaitForStart, int timeWaitForRunning) throws ServiceHelperException;

  public native String[] listServices() throws ServiceHelperException;
  public native String[] listDependentServices(String serviceName) throws ServiceHelperException;
  public native String serviceDisplayName(String serviceName) throws ServiceHelperException;

  /**
   * Grants the named privilege to the process's security context.
   *
   * @param name the name of the privilege to grant.
   * @throws ServiceHelperException if the privilege could not be granted.
   */
  public native void grantServicePrivilege(String name) throws ServiceHelperException;
}
