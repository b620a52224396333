/*
 * Stand-in for the product's native helper library, dmhelp (dmhelp.dll on Windows), which is
 * outside code. Windows is not here: this library is built for Linux against the JDK's JNI
 * headers.
 *
 * linux.c: the natives that do real work on Linux - FileHelper's (free space, links, modes,
 * permissions and timestamps) and NetworkHelper's (the active ports, from /proc/net) - and
 * WindowsHelper's, which answer from the environment and the user id.
 */
#define _GNU_SOURCE
#include "dmhelp.h"

#include <errno.h>
#include <fcntl.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>

/* ---- FileHelper ---- */

/* The UTF-8 form of a Java path argument; returns fail when it is null. */
#define PATH_ARG(js, var, fail) \
	char *var = dmh_utf8(env, js); \
	if (var == NULL) return fail;

JNIEXPORT jlong JNICALL Java_com_wm_distman_helpers_FileHelper_diskSpaceFreeNative
		(JNIEnv *env, jobject self, jstring path) {
	struct statvfs st;
	jlong free_bytes = 0;
	PATH_ARG(path, p, 0)

	if (statvfs(p, &st) == 0) free_bytes = (jlong) st.f_bavail * (jlong) st.f_frsize;
	free(p);
	return free_bytes;
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_FileHelper_isSymLinkNative
		(JNIEnv *env, jobject self, jstring path) {
	struct stat st;
	int link;
	PATH_ARG(path, p, JNI_FALSE)

	link = lstat(p, &st) == 0 && S_ISLNK(st.st_mode);
	free(p);
	return link ? JNI_TRUE : JNI_FALSE;
}

/* The link's target as stored; the path itself if it is not a link. */
JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_FileHelper_readLinkNative
		(JNIEnv *env, jobject self, jstring path) {
	char target[PATH_MAX];
	ssize_t len;
	PATH_ARG(path, p, NULL)

	len = readlink(p, target, sizeof target - 1);
	free(p);
	if (len < 0) return path;
	target[len] = 0;
	return dmh_jstring(env, target);
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_FileHelper_symLinkNative
		(JNIEnv *env, jobject self, jstring existing, jstring pointer) {
	int ok;
	PATH_ARG(existing, e, JNI_FALSE)
	char *p = dmh_utf8(env, pointer);

	ok = p != NULL && symlink(e, p) == 0;
	free(e);
	free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_FileHelper_linkNative
		(JNIEnv *env, jobject self, jstring existing, jstring pointer) {
	int ok;
	PATH_ARG(existing, e, JNI_FALSE)
	char *p = dmh_utf8(env, pointer);

	ok = p != NULL && link(e, p) == 0;
	free(e);
	free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_FileHelper_chmodNative
		(JNIEnv *env, jobject self, jstring path, jint mode) {
	int ok;
	PATH_ARG(path, p, JNI_FALSE)

	ok = chmod(p, (mode_t) (mode & 07777)) == 0;
	free(p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * Windows ACL entry -> mode bits, as far as that means something here: perms are the generic
 * rights (GENERIC_READ 0x80000000, GENERIC_WRITE 0x40000000, GENERIC_EXECUTE 0x20000000,
 * GENERIC_ALL 0x10000000), mode the ACCESS_MODE (1 GRANT_ACCESS, 2 SET_ACCESS, 3 DENY_ACCESS,
 * 4 REVOKE_ACCESS); the trustee "Everyone" or "Users" stands for group and others, the owner's
 * name (or no trustee) for the owner, any other name for the group.
 */
JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_FileHelper_adjustFilePermissionsNative
		(JNIEnv *env, jobject self, jstring path, jstring trustee, jint perms, jint mode) {
	struct stat st;
	struct passwd *pw;
	mode_t bits = 0, who, m;
	char *t;
	int ok = 0;
	PATH_ARG(path, p, JNI_FALSE)

	t = dmh_utf8(env, trustee);
	if (stat(p, &st) != 0 || (*env)->ExceptionCheck(env)) goto done;
	pw = getpwuid(st.st_uid);
	if (t == NULL || !t[0] || (pw != NULL && strcasecmp(t, pw->pw_name) == 0)) who = S_IRWXU;
	else if (strcasecmp(t, "Everyone") == 0 || strcasecmp(t, "Users") == 0) who = S_IRWXG | S_IRWXO;
	else who = S_IRWXG;
	if (perms & 0x10000000) bits = 0777;
	if (perms & 0x80000000) bits |= 0444;
	if (perms & 0x40000000) bits |= 0222;
	if (perms & 0x20000000) bits |= 0111;
	bits &= who;
	m = st.st_mode & 07777;
	switch (mode) {
	case 1: m |= bits; break;
	case 2: m = (m & ~who) | bits; break;
	case 3: m &= ~bits; break;
	case 4: m &= ~who; break;
	default: goto done;
	}
	ok = chmod(p, m) == 0;
done:
	free(p);
	free(t);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* A java.lang.Number or a decimal string (milliseconds since 1970). */
static int millis(JNIEnv *env, jobject o, long long *ms) {
	jclass num = (*env)->FindClass(env, "java/lang/Number");
	char *s, *end;
	int ok;

	if (o == NULL || num == NULL) return 0;
	if ((*env)->IsInstanceOf(env, o, num)) {
		*ms = (*env)->CallLongMethod(env, o, (*env)->GetMethodID(env, num, "longValue", "()J"));
		return !(*env)->ExceptionCheck(env);
	}
	s = dmh_utf8(env, (jstring) (*env)->CallObjectMethod(env, o,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "toString", "()Ljava/lang/String;")));
	if (s == NULL) return 0;
	*ms = strtoll(s, &end, 10);
	ok = end != s && *end == 0;
	free(s);
	return ok;
}

/* Sets the modification (and access) time of each file (a name in dir, or a path) to its
   timestamp. Returns whether all were set. */
JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_FileHelper_adjustFileTimestampsNative
		(JNIEnv *env, jobject self, jstring dir, jobjectArray files, jobjectArray timestamps) {
	jsize n, i;
	int ok = 1;
	char *d = dmh_utf8(env, dir);
	jmethodID ts = NULL;

	if (files == NULL || timestamps == NULL) {
		free(d);
		return JNI_FALSE;
	}
	n = (*env)->GetArrayLength(env, files);
	if ((*env)->GetArrayLength(env, timestamps) < n) ok = 0, n = (*env)->GetArrayLength(env, timestamps);
	for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
		jobject f = (*env)->GetObjectArrayElement(env, files, i);
		jobject t = (*env)->GetObjectArrayElement(env, timestamps, i);
		char *name = NULL, path[PATH_MAX];
		long long ms;
		struct timespec tv[2];

		if (f != NULL) {
			ts = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, f), "toString", "()Ljava/lang/String;");
			name = ts == NULL ? NULL : dmh_utf8(env, (jstring) (*env)->CallObjectMethod(env, f, ts));
		}
		if (name == NULL || !millis(env, t, &ms)) {
			ok = 0;
		} else {
			if (name[0] == '/' || d == NULL) snprintf(path, sizeof path, "%s", name);
			else snprintf(path, sizeof path, "%s/%s", d, name);
			tv[0].tv_sec = tv[1].tv_sec = (time_t) (ms / 1000);
			tv[0].tv_nsec = tv[1].tv_nsec = (long) (ms % 1000) * 1000000L;
			if (utimensat(AT_FDCWD, path, tv, 0) != 0) ok = 0;
		}
		free(name);
		(*env)->DeleteLocalRef(env, f);
		(*env)->DeleteLocalRef(env, t);
	}
	free(d);
	return ok && !(*env)->ExceptionCheck(env) ? JNI_TRUE : JNI_FALSE;
}

/* ---- NetworkHelper ---- */

static int cmp_int(const void *a, const void *b) {
	return *(const jint *) a - *(const jint *) b;
}

/* The local ports of the sockets in /proc/net/{tcp,udp}[6], sorted, without duplicates or 0;
   null if there are none (or the IPv6 table is not there). */
JNIEXPORT jintArray JNICALL Java_com_wm_distman_helpers_NetworkHelper_listActivePortsNative
		(JNIEnv *env, jobject self, jboolean ipv4, jboolean tcp) {
	char file[32], *line = NULL;
	size_t cap = 0;
	jint *ports = NULL;
	int n = 0, max = 0, i, k;
	FILE *f;
	jintArray a = NULL;

	snprintf(file, sizeof file, "/proc/net/%s%s", tcp ? "tcp" : "udp", ipv4 ? "" : "6");
	f = fopen(file, "r");
	if (f == NULL) {
		if (!ipv4 && errno == ENOENT) return NULL;
		dmh_throw(env, DMH_NETWORK_EXC, "Cannot read %s: %s", file, strerror(errno));
		return NULL;
	}
	while (getline(&line, &cap, f) >= 0) {
		unsigned int sl, port;
		/* "   0: 0100007F:1F90 00000000:0000 0A ...": sl, then local ADDRESS:PORT in hex */
		if (sscanf(line, " %u: %*[0-9A-Fa-f]:%x", &sl, &port) != 2 || port == 0) continue;
		if (n == max) ports = realloc(ports, (max = max * 2 + 64) * sizeof(jint));
		if (ports == NULL) break;
		ports[n++] = (jint) port;
	}
	free(line);
	fclose(f);
	if (n == 0 || ports == NULL) {
		free(ports);
		return NULL;
	}
	qsort(ports, n, sizeof(jint), cmp_int);
	for (i = 1, k = 1; i < n; i++) {
		if (ports[i] != ports[k - 1]) ports[k++] = ports[i];
	}
	a = (*env)->NewIntArray(env, k);
	if (a != NULL) (*env)->SetIntArrayRegion(env, a, 0, k, ports);
	free(ports);
	return a;
}

/* ---- WindowsHelper ---- */

/* WINDIR, else SystemRoot, else the folder "windows" of the state folder. */
JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_WindowsHelper_getWindowsDirectoryNative
		(JNIEnv *env, jobject self) {
	const char *dir = getenv("WINDIR");
	char path[PATH_MAX];

	if (dir == NULL || !dir[0]) dir = getenv("SystemRoot");
	if (dir != NULL && dir[0]) return dmh_jstring(env, dir);
	if (dmh_area(env, "windows", path) != 0) return NULL;
	return dmh_jstring(env, path);
}

/* There are no 8.3 names here: an existing path is its own short name; null if it is missing. */
JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_WindowsHelper_getShortPathNameNative
		(JNIEnv *env, jobject self, jstring path) {
	int exists;
	PATH_ARG(path, p, NULL)

	exists = access(p, F_OK) == 0;
	free(p);
	return exists ? path : NULL;
}

/* The administrator is root. */
JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_WindowsHelper_isUserAnAdminNative
		(JNIEnv *env, jobject self) {
	return geteuid() == 0 ? JNI_TRUE : JNI_FALSE;
}
