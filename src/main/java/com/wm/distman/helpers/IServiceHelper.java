/*
 * Declares calls on services by name: existence and state queries, creation and reconfiguration
 * with a shared parameter set, start, stop and delete with two wait times each, and lists of
 * services and dependents. Each call throws ServiceHelperException.
 */
package com.wm.distman.helpers;

/**
 * Windows services.
 */
public interface IServiceHelper {

	/** Loads the native helper library; null means nothing is loaded. */
	void init(String param);

	boolean serviceExists(String serviceName) throws ServiceHelperException;

	boolean serviceRunning(String serviceName) throws ServiceHelperException;

	boolean serviceStopped(String serviceName) throws ServiceHelperException;

	boolean isDatabaseLocked() throws ServiceHelperException;

	void createService(String serviceName, String displayName, int serviceType, int startType, String servicePath,
			String username, String password, String[] dependencies) throws ServiceHelperException;

	/**
	 * Takes the same arguments as createService, plus a description.
	 */
	void configureService(String serviceName, String displayName, int serviceType, int startType, String servicePath,
			String username, String password, String[] dependencies, String description) throws ServiceHelperException;

	boolean deleteService(String serviceName, int timeWaitForStop, int timeWaitForDelete) throws ServiceHelperException;

	/**
	 * Takes the same pair of wait times as deleteService, while startService names its pair for
	 * start and running.
	 */
	boolean stopService(String serviceName, int timeWaitForStop, int timeWaitForDelete) throws ServiceHelperException;

	boolean startService(String serviceName, int timeWaitForStart, int timeWaitForRunning) throws ServiceHelperException;

	String[] listServices() throws ServiceHelperException;

	String[] listDependentServices(String serviceName) throws ServiceHelperException;

	String serviceDisplayName(String serviceName) throws ServiceHelperException;

	void grantServicePrivilege(String name) throws ServiceHelperException;
}
