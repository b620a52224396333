/*
 * Stand-in for the product's native helper library, dmhelp (dmhelp.dll on Windows), which is
 * outside code. Windows is not here: this library is built for Linux against the JDK's JNI
 * headers.
 *
 * services.c: ServiceHelper's natives. Windows services are kept as plain records under
 * <state>/services, one file per service (name, displayName, serviceType, startType,
 * binaryPath, account, dependency..., description, state=stopped|running); nothing is run.
 * Passwords are not kept. Starting a service starts what it depends on; a service that others
 * running depend on is not stopped; a disabled one (start type 4) is not started. The file
 * ".lock" in that folder stands for a locked service database; granted privileges are kept in
 * ".privileges". Service names are matched ignoring case, as on Windows.
 */
#include "dmhelp.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define EXC DMH_SERVICE_EXC
#define SERVICE_NO_CHANGE (-1)
#define SERVICE_DISABLED 4

/* The record of service name: 1 (exists), 0 (path of a new one), -1 (exception raised). */
static int service_file(JNIEnv *env, const char *name, char *path) {
	char dir[PATH_MAX], *enc;
	int found;

	if (name == NULL || !name[0]) {
		dmh_throw(env, EXC, "No service name given");
		return -1;
	}
	if (dmh_area(env, "services", dir) != 0) {
		dmh_throw(env, EXC, "Cannot open the service database: %s", strerror(errno));
		return -1;
	}
	enc = dmh_encode(name, "\\");
	found = dmh_find(dir, enc, 'f', path);
	if (found == 0 && snprintf(path, PATH_MAX, "%s/%s", dir, enc) >= PATH_MAX) {
		errno = ENAMETOOLONG;
		found = -1;
	}
	if (found < 0) dmh_throw(env, EXC, "Cannot open service %s: %s", name, strerror(errno));
	free(enc);
	return found;
}

/* Loads a service that must exist. Returns 0, or -1 with an exception raised. */
static int load_service(JNIEnv *env, const char *name, dmh_rec *r, char *path) {
	int found = service_file(env, name, path);

	if (found == 0) dmh_throw(env, EXC, "The specified service does not exist as an installed service: %s", name);
	if (found <= 0) return -1;
	if (dmh_rec_load(path, r) != 0) {
		dmh_throw(env, EXC, "Cannot read service %s: %s", name, strerror(errno));
		return -1;
	}
	return 0;
}

static int save_service(JNIEnv *env, const char *path, dmh_rec *r) {
	int rc = dmh_rec_save(path, r);

	if (rc != 0) dmh_throw(env, EXC, "Cannot write %s: %s", path, strerror(errno));
	dmh_rec_free(r);
	return rc;
}

static int is_running(const dmh_rec *r) {
	const char *state = dmh_rec_get(r, "state");

	return state != NULL && strcmp(state, "running") == 0;
}

static int depends_on(const dmh_rec *r, const char *name) {
	int i;

	for (i = 0; i < r->n; i++) {
		if (strcmp(r->keys[i], "dependency") == 0 && strcasecmp(r->vals[i], name) == 0) return 1;
	}
	return 0;
}

/* Names of the services that depend on name (running ones only if running_only). Returns the
   count (*names malloc'd), or -1 with an exception raised. */
static int dependents(JNIEnv *env, const char *name, int running_only, char ***names) {
	char dir[PATH_MAX], path[PATH_MAX], **all;
	int n, i, k = 0;

	if (dmh_area(env, "services", dir) != 0 || (n = dmh_list(dir, 'f', "", "", &all)) < 0) {
		dmh_throw(env, EXC, "Cannot read the service database: %s", strerror(errno));
		return -1;
	}
	*names = malloc((n + 1) * sizeof(char *));
	for (i = 0; i < n; i++) {
		dmh_rec r;
		if (service_file(env, all[i], path) == 1 && dmh_rec_load(path, &r) == 0) {
			if (depends_on(&r, name) && (!running_only || is_running(&r))) {
				const char *nm = dmh_rec_get(&r, "name");
				(*names)[k++] = strdup(nm != NULL ? nm : all[i]);
			}
			dmh_rec_free(&r);
		}
	}
	dmh_free_names(all, n);
	if ((*env)->ExceptionCheck(env)) {
		dmh_free_names(*names, k);
		return -1;
	}
	return k;
}

static int start(JNIEnv *env, const char *name, int depth) {
	char path[PATH_MAX];
	dmh_rec r;
	const char *type;
	int i;

	if (depth > 32) {
		dmh_throw(env, EXC, "Circular service dependency at %s", name);
		return -1;
	}
	if (load_service(env, name, &r, path) < 0) return -1;
	type = dmh_rec_get(&r, "startType");
	if (type != NULL && atoi(type) == SERVICE_DISABLED) {
		dmh_throw(env, EXC, "The service %s cannot be started because it is disabled", name);
		dmh_rec_free(&r);
		return -1;
	}
	for (i = 0; i < r.n; i++) {
		if (strcmp(r.keys[i], "dependency") == 0 && start(env, r.vals[i], depth + 1) < 0) {
			dmh_rec_free(&r);
			return -1;
		}
	}
	dmh_rec_set(&r, "state", "running");
	return save_service(env, path, &r);
}

static int stop(JNIEnv *env, const char *name) {
	char path[PATH_MAX], **running;
	dmh_rec r;
	int n;

	if (load_service(env, name, &r, path) < 0) return -1;
	if (!is_running(&r)) {
		dmh_rec_free(&r);
		return 0;
	}
	n = dependents(env, name, 1, &running);
	if (n != 0) {
		if (n > 0) dmh_throw(env, EXC, "Cannot stop %s: the dependent service %s is running", name, running[0]);
		dmh_free_names(running, n);
		dmh_rec_free(&r);
		return -1;
	}
	free(running);
	dmh_rec_set(&r, "state", "stopped");
	return save_service(env, path, &r);
}

/* Adds the fields given (null ones and SERVICE_NO_CHANGE are left as they are). */
static int set_fields(JNIEnv *env, dmh_rec *r, jstring displayName, jint serviceType, jint startType,
		jstring servicePath, jstring user, jcharArray deps, jstring description) {
	static const char *keys[] = { "displayName", "binaryPath", "account", "description" };
	jstring vals[4];
	char num[16];
	int i;

	vals[0] = displayName; vals[1] = servicePath; vals[2] = user; vals[3] = description;
	for (i = 0; i < 4; i++) {
		char *s = dmh_utf8(env, vals[i]);
		if (vals[i] != NULL && s == NULL) return -1;
		if (s != NULL) dmh_rec_set(r, keys[i], s);
		free(s);
	}
	if (serviceType != SERVICE_NO_CHANGE) {
		sprintf(num, "%d", (int) serviceType);
		dmh_rec_set(r, "serviceType", num);
	}
	if (startType != SERVICE_NO_CHANGE) {
		sprintf(num, "%d", (int) startType);
		dmh_rec_set(r, "startType", num);
	}
	if (deps != NULL) {
		/* name NUL name NUL ... NUL */
		jsize len = (*env)->GetArrayLength(env, deps), from = 0, j;
		jchar *c = (*env)->GetCharArrayElements(env, deps, NULL);
		if (c == NULL) return -1;
		dmh_rec_set(r, "dependency", NULL);
		for (j = 0; j <= len; j++) {
			if (j == len || c[j] == 0) {
				if (j > from) {
					jstring s = (*env)->NewString(env, c + from, j - from);
					char *u = s == NULL ? NULL : dmh_utf8(env, s);
					if (u == NULL) break;
					dmh_rec_add(r, "dependency", u);
					free(u);
					(*env)->DeleteLocalRef(env, s);
				}
				from = j + 1;
			}
		}
		(*env)->ReleaseCharArrayElements(env, deps, c, JNI_ABORT);
	}
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Runs op on the service's name (a Java string). */
#define WITH_NAME(jname, var, fail, body) { \
	char *var = dmh_utf8(env, jname); \
	if (var == NULL && jname != NULL) return fail; \
	body \
	free(var); \
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_ServiceHelper_serviceExists
		(JNIEnv *env, jobject self, jstring serviceName) {
	char path[PATH_MAX];
	int found;

	WITH_NAME(serviceName, name, JNI_FALSE, found = service_file(env, name, path);)
	return found == 1;
}

static jboolean in_state(JNIEnv *env, jstring serviceName, int running) {
	char path[PATH_MAX];
	dmh_rec r;
	int rc;

	WITH_NAME(serviceName, name, JNI_FALSE, rc = load_service(env, name, &r, path);)
	if (rc < 0) return JNI_FALSE;
	rc = is_running(&r) == running;
	dmh_rec_free(&r);
	return rc ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_ServiceHelper_serviceRunning
		(JNIEnv *env, jobject self, jstring serviceName) {
	return in_state(env, serviceName, 1);
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_ServiceHelper_serviceStopped
		(JNIEnv *env, jobject self, jstring serviceName) {
	return in_state(env, serviceName, 0);
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_ServiceHelper_isDatabaseLocked
		(JNIEnv *env, jobject self) {
	char dir[PATH_MAX];

	if (dmh_area(env, "services", dir) != 0) {
		dmh_throw(env, EXC, "Cannot open the service database: %s", strerror(errno));
		return JNI_FALSE;
	}
	strcat(dir, "/.lock");
	return access(dir, F_OK) == 0;
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_ServiceHelper_createService
		(JNIEnv *env, jobject self, jstring serviceName, jstring displayName, jint serviceType, jint startType,
		jstring servicePath, jstring user, jstring password, jcharArray deps) {
	char path[PATH_MAX];
	dmh_rec r = { 0, NULL, NULL };
	int found;

	WITH_NAME(serviceName, name, , {
		found = service_file(env, name, path);
		if (found == 1) dmh_throw(env, EXC, "The specified service already exists: %s", name);
		if (found == 0) {
			dmh_rec_add(&r, "name", name);
			dmh_rec_add(&r, "displayName", name);
			dmh_rec_add(&r, "account", "LocalSystem");
			dmh_rec_add(&r, "state", "stopped");
		}
	})
	if (found != 0) return;
	if (set_fields(env, &r, displayName, serviceType, startType, servicePath, user, deps, NULL) < 0) {
		dmh_rec_free(&r);
		return;
	}
	save_service(env, path, &r);
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_ServiceHelper_configureService
		(JNIEnv *env, jobject self, jstring serviceName, jstring displayName, jint serviceType, jint startType,
		jstring servicePath, jstring user, jstring password, jcharArray deps, jstring description) {
	char path[PATH_MAX];
	dmh_rec r;
	int rc;

	WITH_NAME(serviceName, name, , rc = load_service(env, name, &r, path);)
	if (rc < 0) return;
	if (set_fields(env, &r, displayName, serviceType, startType, servicePath, user, deps, description) < 0) {
		dmh_rec_free(&r);
		return;
	}
	save_service(env, path, &r);
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_ServiceHelper_deleteService
		(JNIEnv *env, jobject self, jstring serviceName, jint waitStop, jint waitDelete) {
	char path[PATH_MAX];
	int rc;

	WITH_NAME(serviceName, name, JNI_FALSE, {
		rc = stop(env, name);
		if (rc == 0 && service_file(env, name, path) == 1 && unlink(path) != 0) {
			dmh_throw(env, EXC, "Cannot delete service %s: %s", name, strerror(errno));
			rc = -1;
		}
	})
	return rc == 0;
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_ServiceHelper_stopService
		(JNIEnv *env, jobject self, jstring serviceName, jint waitStop, jint waitDelete) {
	int rc;

	WITH_NAME(serviceName, name, JNI_FALSE, rc = stop(env, name);)
	return rc == 0;
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_ServiceHelper_startService
		(JNIEnv *env, jobject self, jstring serviceName, jint waitStart, jint waitRunning) {
	int rc;

	WITH_NAME(serviceName, name, JNI_FALSE, rc = start(env, name, 0);)
	return rc == 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_wm_distman_helpers_ServiceHelper_listServices
		(JNIEnv *env, jobject self) {
	char dir[PATH_MAX], path[PATH_MAX], **names;
	int n, i;
	jobjectArray a;

	if (dmh_area(env, "services", dir) != 0 || (n = dmh_list(dir, 'f', "", "", &names)) < 0) {
		dmh_throw(env, EXC, "Cannot read the service database: %s", strerror(errno));
		return NULL;
	}
	for (i = 0; i < n; i++) {       /* the names as they were given */
		dmh_rec r;
		if (service_file(env, names[i], path) == 1 && dmh_rec_load(path, &r) == 0) {
			if (dmh_rec_get(&r, "name") != NULL) {
				free(names[i]);
				names[i] = strdup(dmh_rec_get(&r, "name"));
			}
			dmh_rec_free(&r);
		}
	}
	a = (*env)->ExceptionCheck(env) ? NULL : dmh_string_array(env, names, n);
	dmh_free_names(names, n);
	return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_wm_distman_helpers_ServiceHelper_listDependentServices
		(JNIEnv *env, jobject self, jstring serviceName) {
	char path[PATH_MAX], **names;
	dmh_rec r;
	int n = -1;
	jobjectArray a;

	WITH_NAME(serviceName, name, NULL, {
		if (load_service(env, name, &r, path) == 0) {
			dmh_rec_free(&r);
			n = dependents(env, name, 0, &names);
		}
	})
	if (n < 0) return NULL;
	a = dmh_string_array(env, names, n);
	dmh_free_names(names, n);
	return a;
}

JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_ServiceHelper_serviceDisplayName
		(JNIEnv *env, jobject self, jstring serviceName) {
	char path[PATH_MAX];
	dmh_rec r;
	int rc;
	jstring s;

	WITH_NAME(serviceName, name, NULL, rc = load_service(env, name, &r, path);)
	if (rc < 0) return NULL;
	s = dmh_jstring(env, dmh_rec_get(&r, "displayName") != NULL ? dmh_rec_get(&r, "displayName")
			: dmh_rec_get(&r, "name"));
	dmh_rec_free(&r);
	return s;
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_ServiceHelper_grantServicePrivilege
		(JNIEnv *env, jobject self, jstring privilege) {
	char path[PATH_MAX];
	dmh_rec r;
	int i, have = 0;

	if (dmh_area(env, "services", path) != 0) {
		dmh_throw(env, EXC, "Cannot open the service database: %s", strerror(errno));
		return;
	}
	strcat(path, "/.privileges");
	if (dmh_rec_load(path, &r) != 0 && errno != ENOENT) {
		dmh_throw(env, EXC, "Cannot read %s: %s", path, strerror(errno));
		return;
	}
	WITH_NAME(privilege, name, , {
		if (name == NULL || !name[0]) {
			dmh_throw(env, EXC, "No privilege name given");
		} else {
			for (i = 0; i < r.n; i++) have |= strcmp(r.vals[i], name) == 0;
			if (!have) dmh_rec_add(&r, "privilege", name);
		}
	})
	if ((*env)->ExceptionCheck(env)) dmh_rec_free(&r);
	else save_service(env, path, &r);
}
