/*
 * Stand-in for the product's native helper library, dmhelp (dmhelp.dll on Windows), which is
 * outside code. Windows is not here: this library is built for Linux against the JDK's JNI
 * headers.
 *
 * registry.c: RegistryHelper's natives. The Windows registry is kept as plain records under
 * <state>/registry: one folder per root (HKEY_LOCAL_MACHINE, ...), a key is a folder, a value is
 * a file "=<name>" (the default value "=") holding "type=<REG_ type number>" and "data=<data>".
 * Key and value names are matched ignoring case, as on Windows. HKEY_PERFORMANCE_DATA and
 * HKEY_DYN_DATA are not kept: every call on them fails, as writes to a key one may not write do.
 * The WOW6432Node mapping is done by the Java side.
 */
#include "dmhelp.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define EXC DMH_REGISTRY_EXC

#define REG_SZ 1
#define REG_EXPAND_SZ 2
#define REG_DWORD 4

typedef struct {
	char dir[PATH_MAX];     /* the key's folder (or, when missing, the deepest existing one) */
	char name[1024];        /* ROOT\key, for messages */
	int top;                /* the key is the root itself */
} regkey;

static const char *root_name(jint root) {
	switch (root) {
	case (jint) 0x80000000: return "HKEY_CLASSES_ROOT";
	case (jint) 0x80000001: return "HKEY_CURRENT_USER";
	case (jint) 0x80000002: return "HKEY_LOCAL_MACHINE";
	case (jint) 0x80000003: return "HKEY_USERS";
	case (jint) 0x80000005: return "HKEY_CURRENT_CONFIG";
	default: return NULL;
	}
}

/* Finds the folder of root\key (create: makes the missing keys). Returns 1 (found), 0 (missing)
   or -1 (exception raised). */
static int open_key(JNIEnv *env, jint root, jstring key, int create, regkey *k) {
	const char *rn = root_name(root);
	char *ks, **parts;
	int n, i, rc = 1;

	if (rn == NULL) {
		dmh_throw(env, EXC, "Invalid root key handle 0x%08X: the registry stand-in keeps HKEY_CLASSES_ROOT,"
				" HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS and HKEY_CURRENT_CONFIG", (unsigned) root);
		return -1;
	}
	ks = dmh_utf8(env, key);
	if (key != NULL && ks == NULL) return -1;
	snprintf(k->name, sizeof k->name, "%s\\%s", rn, ks == NULL ? "" : ks);
	if (dmh_area(env, "registry", k->dir) != 0
			|| strlen(k->dir) + strlen(rn) + 2 > PATH_MAX
			|| (strcat(strcat(k->dir, "/"), rn), dmh_mkdirs(k->dir)) != 0) {
		dmh_throw(env, EXC, "Cannot open %s: %s", k->name, strerror(errno));
		free(ks);
		return -1;
	}
	n = dmh_split(ks == NULL ? "" : ks, "\\", &parts);
	k->top = n == 0;
	for (i = 0; i < n && rc == 1; i++) {
		char *enc = dmh_encode(parts[i], "=");
		char next[PATH_MAX];
		int f = dmh_find(k->dir, enc, 'd', next);

		if (f == 0 && create) {
			if (snprintf(next, sizeof next, "%s/%s", k->dir, enc) >= (int) sizeof next) errno = ENAMETOOLONG;
			else if (mkdir(next, 0777) == 0 || errno == EEXIST) f = 1;
			if (f == 0) f = -1;
		}
		if (f < 0) {
			dmh_throw(env, EXC, "Cannot %s %s: %s", create ? "create" : "open", k->name, strerror(errno));
			rc = -1;
		} else if (f == 0) {
			rc = 0;
		} else {
			strcpy(k->dir, next);
		}
		free(enc);
	}
	dmh_free_names(parts, n);
	free(ks);
	return rc;
}

/* Opens a key that must exist. Returns 1, or -1 with an exception raised. */
static int existing_key(JNIEnv *env, jint root, jstring key, regkey *k) {
	int rc = open_key(env, root, key, 0, k);

	if (rc == 0) {
		dmh_throw(env, EXC, "Cannot open %s: The system cannot find the file specified.", k->name);
		return -1;
	}
	return rc;
}

/* The file of a value of an open key: 1 (it exists), 0 (path of a new one), -1 (exception). */
static int value_file(JNIEnv *env, regkey *k, jstring value, char *path) {
	char *vs = dmh_utf8(env, value), *enc, *file;
	int f;

	if (value != NULL && vs == NULL) return -1;
	enc = dmh_encode(vs == NULL ? "" : vs, NULL);
	file = malloc(strlen(enc) + 2);
	sprintf(file, "=%s", enc);
	f = dmh_find(k->dir, file, 'f', path);
	if (f == 0 && snprintf(path, PATH_MAX, "%s/%s", k->dir, file) >= PATH_MAX) {
		errno = ENAMETOOLONG;
		f = -1;
	}
	if (f < 0) dmh_throw(env, EXC, "Cannot read value '%s' of %s: %s", vs == NULL ? "" : vs, k->name, strerror(errno));
	free(vs);
	free(enc);
	free(file);
	return f;
}

/* Loads a value that must exist; its type is returned (0 with an exception raised). */
static int read_value(JNIEnv *env, jint root, jstring key, jstring value, dmh_rec *r) {
	regkey k;
	char path[PATH_MAX];
	const char *type;
	int f;

	if (existing_key(env, root, key, &k) < 0) return 0;
	f = value_file(env, &k, value, path);
	if (f <= 0) {
		if (f == 0) dmh_throw(env, EXC, "Cannot read a value of %s: The system cannot find the file specified.", k.name);
		return 0;
	}
	if (dmh_rec_load(path, r) != 0) {
		dmh_throw(env, EXC, "Cannot read a value of %s: %s", k.name, strerror(errno));
		return 0;
	}
	type = dmh_rec_get(r, "type");
	if (type == NULL || atoi(type) <= 0) {
		dmh_rec_free(r);
		dmh_throw(env, EXC, "Value record %s has no type", path);
		return 0;
	}
	return atoi(type);
}

static void write_value(JNIEnv *env, jint root, jstring key, jstring value, int type, const char *data) {
	regkey k;
	char path[PATH_MAX], num[16];
	dmh_rec r = { 0, NULL, NULL };

	if (open_key(env, root, key, 1, &k) < 0 || value_file(env, &k, value, path) < 0) return;
	sprintf(num, "%d", type);
	dmh_rec_add(&r, "type", num);
	dmh_rec_add(&r, "data", data == NULL ? "" : data);
	if (dmh_rec_save(path, &r) != 0) dmh_throw(env, EXC, "Cannot write a value of %s: %s", k.name, strerror(errno));
	dmh_rec_free(&r);
}

static jstring string_value(JNIEnv *env, jint root, jstring key, jstring value) {
	dmh_rec r;
	int type = read_value(env, root, key, value, &r);
	jstring s = NULL;

	if (type == 0) return NULL;
	if (type == REG_SZ || type == REG_EXPAND_SZ) s = dmh_jstring(env, dmh_rec_get(&r, "data"));
	else dmh_throw(env, EXC, "The value is of type %d, not a string", type);
	dmh_rec_free(&r);
	return s;
}

/* Sub-keys (kind 'd', prefix "") or value names (kind 'f', prefix "="); null when there are none. */
static jobjectArray list_names(JNIEnv *env, jint root, jstring key, int kind, const char *prefix) {
	regkey k;
	char **names;
	int n;
	jobjectArray a = NULL;

	if (existing_key(env, root, key, &k) < 0) return NULL;
	n = dmh_list(k.dir, kind, prefix, "", &names);
	if (n < 0) {
		dmh_throw(env, EXC, "Cannot list %s: %s", k.name, strerror(errno));
		return NULL;
	}
	if (n > 0) a = dmh_string_array(env, names, n);
	dmh_free_names(names, n);
	return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_wm_distman_helpers_RegistryHelper_listKeyNamesNative
		(JNIEnv *env, jobject self, jint root, jstring key) {
	return list_names(env, root, key, 'd', "");
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_RegistryHelper_createKeyNative
		(JNIEnv *env, jobject self, jint root, jstring key) {
	regkey k;

	open_key(env, root, key, 1, &k);
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_RegistryHelper_deleteKeyNative
		(JNIEnv *env, jobject self, jint root, jstring key) {
	regkey k;
	char **names;
	int n;

	if (existing_key(env, root, key, &k) < 0) return;
	if (k.top) {
		dmh_throw(env, EXC, "Cannot delete %s: it is a root key", k.name);
		return;
	}
	n = dmh_list(k.dir, 'd', "", "", &names);
	dmh_free_names(names, n > 0 ? n : 0);
	if (n != 0) {
		dmh_throw(env, EXC, "Cannot delete %s: %s", k.name, n > 0 ? "it has sub-keys" : strerror(errno));
		return;
	}
	if (dmh_rmtree(k.dir) != 0) dmh_throw(env, EXC, "Cannot delete %s: %s", k.name, strerror(errno));
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_RegistryHelper_existsKeyNative
		(JNIEnv *env, jobject self, jint root, jstring key) {
	regkey k;

	return open_key(env, root, key, 0, &k) == 1;
}

JNIEXPORT jobjectArray JNICALL Java_com_wm_distman_helpers_RegistryHelper_listValueNamesNative
		(JNIEnv *env, jobject self, jint root, jstring key) {
	return list_names(env, root, key, 'f', "=");
}

JNIEXPORT jint JNICALL Java_com_wm_distman_helpers_RegistryHelper_getValueTypeNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value) {
	dmh_rec r;
	int type = read_value(env, root, key, value, &r);

	if (type != 0) dmh_rec_free(&r);
	return type;
}

JNIEXPORT jint JNICALL Java_com_wm_distman_helpers_RegistryHelper_getIntegerValueNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value) {
	dmh_rec r;
	int type = read_value(env, root, key, value, &r);
	jint v = 0;

	if (type == 0) return 0;
	if (type == REG_DWORD) v = (jint) strtoul(dmh_rec_get(&r, "data") == NULL ? "0" : dmh_rec_get(&r, "data"), NULL, 10);
	else dmh_throw(env, EXC, "The value is of type %d, not REG_DWORD", type);
	dmh_rec_free(&r);
	return v;
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_RegistryHelper_setIntegerValueNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value, jint data) {
	char num[16];

	sprintf(num, "%u", (unsigned) data);
	write_value(env, root, key, value, REG_DWORD, num);
}

JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_RegistryHelper_getStringValueNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value) {
	return string_value(env, root, key, value);
}

static void set_string(JNIEnv *env, jint root, jstring key, jstring value, int type, jstring data) {
	char *ds = dmh_utf8(env, data);

	if (data != NULL && ds == NULL) return;
	write_value(env, root, key, value, type, ds);
	free(ds);
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_RegistryHelper_setStringValueNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value, jstring data) {
	set_string(env, root, key, value, REG_SZ, data);
}

JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_RegistryHelper_getExpandStringValueNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value) {
	return string_value(env, root, key, value);
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_RegistryHelper_setExpandStringValueNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value, jstring data) {
	set_string(env, root, key, value, REG_EXPAND_SZ, data);
}

/* A value (or key) that is not there counts as deleted: RegistryHelper.deleteValue calls this
   again for a value it has just deleted. */
JNIEXPORT void JNICALL Java_com_wm_distman_helpers_RegistryHelper_deleteValueNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value) {
	regkey k;
	char path[PATH_MAX];

	if (open_key(env, root, key, 0, &k) != 1 || value_file(env, &k, value, path) != 1) return;
	if (unlink(path) != 0 && errno != ENOENT) {
		dmh_throw(env, EXC, "Cannot delete a value of %s: %s", k.name, strerror(errno));
	}
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_RegistryHelper_existsValueNative
		(JNIEnv *env, jobject self, jint root, jstring key, jstring value) {
	regkey k;
	char path[PATH_MAX];

	if (open_key(env, root, key, 0, &k) != 1) return JNI_FALSE;
	return value_file(env, &k, value, path) == 1;
}
