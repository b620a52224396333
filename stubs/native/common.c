/*
 * Stand-in for the product's native helper library, dmhelp (dmhelp.dll on Windows), which is
 * outside code. Windows is not here: this library is built for Linux against the JDK's JNI
 * headers.
 *
 * common.c: the state folder, exceptions, string conversion, names and record files that the
 * registry, Start-menu and service records share.
 */
#define _GNU_SOURCE
#include "dmhelp.h"

#include <ctype.h>
#include <errno.h>
#include <ftw.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <dirent.h>
#include <sys/stat.h>
#include <unistd.h>

void dmh_throw(JNIEnv *env, const char *cls, const char *fmt, ...) {
	char msg[1024];
	va_list ap;
	jclass c;

	if ((*env)->ExceptionCheck(env)) return;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	c = (*env)->FindClass(env, cls);
	if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

char *dmh_utf8(JNIEnv *env, jstring s) {
	jsize len, i;
	const jchar *chars;
	char *out, *p;

	if (s == NULL) return NULL;
	len = (*env)->GetStringLength(env, s);
	chars = (*env)->GetStringChars(env, s, NULL);
	if (chars == NULL) return NULL;
	out = p = malloc((size_t) len * 3 + 1);
	if (out == NULL) {
		(*env)->ReleaseStringChars(env, s, chars);
		dmh_throw(env, "java/lang/OutOfMemoryError", "dmhelp");
		return NULL;
	}
	for (i = 0; i < len; i++) {
		unsigned long c = chars[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < len && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000) {
			c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
		}
		if (c < 0x80) {
			*p++ = (char) c;
		} else if (c < 0x800) {
			*p++ = (char) (0xC0 | (c >> 6));
			*p++ = (char) (0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			*p++ = (char) (0xE0 | (c >> 12));
			*p++ = (char) (0x80 | ((c >> 6) & 0x3F));
			*p++ = (char) (0x80 | (c & 0x3F));
		} else {
			*p++ = (char) (0xF0 | (c >> 18));
			*p++ = (char) (0x80 | ((c >> 12) & 0x3F));
			*p++ = (char) (0x80 | ((c >> 6) & 0x3F));
			*p++ = (char) (0x80 | (c & 0x3F));
		}
	}
	*p = 0;
	(*env)->ReleaseStringChars(env, s, chars);
	return out;
}

jstring dmh_jstring(JNIEnv *env, const char *s) {
	const unsigned char *p = (const unsigned char *) s;
	jchar *buf;
	jsize n = 0;
	jstring js;

	if (s == NULL) return NULL;
	buf = malloc((strlen(s) + 1) * sizeof(jchar) * 2);
	if (buf == NULL) {
		dmh_throw(env, "java/lang/OutOfMemoryError", "dmhelp");
		return NULL;
	}
	while (*p) {
		unsigned long c = *p;
		int more = 0, k;
		if (c < 0x80) more = 0;
		else if ((c & 0xE0) == 0xC0) { c &= 0x1F; more = 1; }
		else if ((c & 0xF0) == 0xE0) { c &= 0x0F; more = 2; }
		else if ((c & 0xF8) == 0xF0) { c &= 0x07; more = 3; }
		else { buf[n++] = 0xFFFD; p++; continue; }
		p++;
		for (k = 0; k < more; k++, p++) {
			if ((*p & 0xC0) != 0x80) break;
			c = (c << 6) | (*p & 0x3F);
		}
		if (k < more) { buf[n++] = 0xFFFD; continue; }
		if (c >= 0x10000) {
			c -= 0x10000;
			buf[n++] = (jchar) (0xD800 + (c >> 10));
			buf[n++] = (jchar) (0xDC00 + (c & 0x3FF));
		} else {
			buf[n++] = (jchar) c;
		}
	}
	js = (*env)->NewString(env, buf, n);
	free(buf);
	return js;
}

jobjectArray dmh_string_array(JNIEnv *env, char **names, int n) {
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray a;
	int i;

	if (sc == NULL) return NULL;
	a = (*env)->NewObjectArray(env, n, sc, NULL);
	for (i = 0; a != NULL && i < n; i++) {
		jstring s = dmh_jstring(env, names[i]);
		if (s == NULL) return NULL;
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return a;
}

/* java.io.tmpdir of the running VM, else $TMPDIR, else /tmp. */
static void temp_dir(JNIEnv *env, char *out) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID gp = sys == NULL ? NULL
			: (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	const char *t = getenv("TMPDIR");
	char *prop = NULL;
	size_t len;

	if (gp != NULL) {
		jstring key = (*env)->NewStringUTF(env, "java.io.tmpdir");
		jstring val = key == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, key);
		if (val != NULL) prop = dmh_utf8(env, val);
	}
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	if (prop != NULL && prop[0]) t = prop;
	if (t == NULL || !t[0]) t = "/tmp";
	snprintf(out, PATH_MAX, "%s", t);
	free(prop);
	len = strlen(out);
	while (len > 1 && out[len - 1] == '/') out[--len] = 0;
}

int dmh_area(JNIEnv *env, const char *area, char *out) {
	const char *dir = getenv("DMHELP_STATE_DIR");
	char base[PATH_MAX];

	if (dir != NULL && dir[0]) {
		snprintf(base, sizeof base, "%s", dir);
	} else {
		char tmp[PATH_MAX];
		temp_dir(env, tmp);
		snprintf(base, sizeof base, "%s/dmhelp-state-%u", tmp, (unsigned) getuid());
	}
	if (snprintf(out, PATH_MAX, "%s/%s", base, area) >= PATH_MAX) {
		errno = ENAMETOOLONG;
		return -1;
	}
	return dmh_mkdirs(out);
}

int dmh_mkdirs(const char *path) {
	char buf[PATH_MAX];
	char *p;
	struct stat st;

	if (snprintf(buf, sizeof buf, "%s", path) >= (int) sizeof buf) {
		errno = ENAMETOOLONG;
		return -1;
	}
	for (p = buf + 1; ; p++) {
		if (*p == '/' || *p == 0) {
			char c = *p;
			*p = 0;
			if (mkdir(buf, 0777) != 0) {
				if (errno != EEXIST || stat(buf, &st) != 0) return -1;
				if (!S_ISDIR(st.st_mode)) {
					errno = ENOTDIR;
					return -1;
				}
			}
			*p = c;
			if (c == 0) return 0;
		}
	}
}

static int rm_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
	(void) st; (void) flag; (void) ftw;
	return remove(path);
}

int dmh_rmtree(const char *path) {
	return nftw(path, rm_entry, 16, FTW_DEPTH | FTW_PHYS);
}

/* names: also encode '/' and a leading '.'. */
static char *pct_encode(const char *s, const char *extra, int names) {
	char *out = malloc(strlen(s) * 3 + 1), *p = out;
	const unsigned char *q;

	if (out == NULL) return NULL;
	for (q = (const unsigned char *) s; *q; q++) {
		if (*q == '%' || *q < 0x20 || *q == 0x7F || (extra != NULL && strchr(extra, *q))
				|| (names && (*q == '/' || (q == (const unsigned char *) s && *q == '.')))) {
			p += sprintf(p, "%%%02X", *q);
		} else {
			*p++ = (char) *q;
		}
	}
	*p = 0;
	return out;
}

char *dmh_encode(const char *name, const char *extra) {
	return pct_encode(name, extra, 1);
}

char *dmh_decode(const char *name) {
	char *out = malloc(strlen(name) + 1), *p = out;

	if (out == NULL) return NULL;
	while (*name) {
		unsigned int c;
		if (name[0] == '%' && isxdigit((unsigned char) name[1]) && isxdigit((unsigned char) name[2])
				&& sscanf(name + 1, "%2x", &c) == 1) {
			*p++ = (char) c;
			name += 3;
		} else {
			*p++ = *name++;
		}
	}
	*p = 0;
	return out;
}

static int kind_ok(const char *path, int kind) {
	struct stat st;

	if (kind == 0) return 1;
	if (stat(path, &st) != 0) return 0;
	return kind == 'd' ? S_ISDIR(st.st_mode) : S_ISREG(st.st_mode);
}

int dmh_find(const char *dir, const char *name, int kind, char *out) {
	DIR *d = opendir(dir);
	struct dirent *e;
	char path[PATH_MAX];
	int found = 0;

	if (d == NULL) return -1;
	while ((e = readdir(d)) != NULL) {
		if (strcasecmp(e->d_name, name) != 0) continue;
		snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
		if (!kind_ok(path, kind)) continue;
		if (!found || strcmp(e->d_name, name) == 0) snprintf(out, PATH_MAX, "%s", path);
		found = 1;
		if (strcmp(e->d_name, name) == 0) break;
	}
	closedir(d);
	return found;
}

static int cmp_names(const void *a, const void *b) {
	int c = strcasecmp(*(char * const *) a, *(char * const *) b);
	return c != 0 ? c : strcmp(*(char * const *) a, *(char * const *) b);
}

int dmh_list(const char *dir, int kind, const char *prefix, const char *suffix, char ***names) {
	DIR *d = opendir(dir);
	struct dirent *e;
	char path[PATH_MAX];
	size_t pl = strlen(prefix), sl = strlen(suffix);
	int n = 0, cap = 16;
	char **a;

	if (d == NULL) return -1;
	a = malloc(cap * sizeof(char *));
	while (a != NULL && (e = readdir(d)) != NULL) {
		size_t len = strlen(e->d_name);
		char *raw;
		if (e->d_name[0] == '.') continue;     /* ".", "..", temporary and bookkeeping files */
		if (len < pl + sl || strncmp(e->d_name, prefix, pl) != 0
				|| strcasecmp(e->d_name + len - sl, suffix) != 0) continue;
		snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
		if (!kind_ok(path, kind)) continue;
		raw = strndup(e->d_name + pl, len - pl - sl);
		if (n == cap) a = realloc(a, (cap *= 2) * sizeof(char *));
		if (a == NULL || raw == NULL) break;
		a[n++] = dmh_decode(raw);
		free(raw);
	}
	closedir(d);
	if (a == NULL) {
		errno = ENOMEM;
		return -1;
	}
	qsort(a, n, sizeof(char *), cmp_names);
	*names = a;
	return n;
}

void dmh_free_names(char **names, int n) {
	int i;

	if (names == NULL) return;
	for (i = 0; i < n; i++) free(names[i]);
	free(names);
}

int dmh_split(const char *path, const char *seps, char ***parts) {
	int n = 0;
	char **a = malloc((strlen(path) / 2 + 2) * sizeof(char *));
	const char *p = path;

	while (a != NULL && *p) {
		size_t len = strcspn(p, seps);
		if (len > 0) a[n++] = strndup(p, len);
		p += len;
		if (*p) p++;
	}
	*parts = a;
	return n;
}

int dmh_rec_load(const char *path, dmh_rec *r) {
	FILE *f = fopen(path, "r");
	char *line = NULL;
	size_t cap = 0;
	ssize_t len;

	r->n = 0;
	r->keys = r->vals = NULL;
	if (f == NULL) return -1;
	while ((len = getline(&line, &cap, f)) >= 0) {
		char *eq;
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r')) line[--len] = 0;
		eq = strchr(line, '=');
		if (eq == NULL) continue;
		*eq = 0;
		{
			char *val = dmh_decode(eq + 1);
			dmh_rec_add(r, line, val);
			free(val);
		}
	}
	free(line);
	fclose(f);
	return 0;
}

const char *dmh_rec_get(const dmh_rec *r, const char *key) {
	int i;

	for (i = 0; i < r->n; i++) {
		if (strcmp(r->keys[i], key) == 0) return r->vals[i];
	}
	return NULL;
}

void dmh_rec_add(dmh_rec *r, const char *key, const char *val) {
	if (val == NULL) return;
	r->keys = realloc(r->keys, (r->n + 1) * sizeof(char *));
	r->vals = realloc(r->vals, (r->n + 1) * sizeof(char *));
	if (r->keys == NULL || r->vals == NULL) abort();
	r->keys[r->n] = strdup(key);
	r->vals[r->n] = strdup(val);
	r->n++;
}

void dmh_rec_set(dmh_rec *r, const char *key, const char *val) {
	int i, j = 0;

	for (i = 0; i < r->n; i++) {
		if (strcmp(r->keys[i], key) == 0) {
			free(r->keys[i]);
			free(r->vals[i]);
		} else {
			r->keys[j] = r->keys[i];
			r->vals[j++] = r->vals[i];
		}
	}
	r->n = j;
	dmh_rec_add(r, key, val);
}

int dmh_rec_save(const char *path, const dmh_rec *r) {
	char tmp[PATH_MAX];
	const char *slash = strrchr(path, '/');
	static int counter;
	FILE *f;
	int i, err;

	snprintf(tmp, sizeof tmp, "%.*s/.tmp-%d-%d", (int) (slash == NULL ? 1 : slash - path),
			slash == NULL ? "." : path, (int) getpid(), __sync_add_and_fetch(&counter, 1));
	f = fopen(tmp, "w");
	if (f == NULL) return -1;
	for (i = 0; i < r->n; i++) {
		char *val = pct_encode(r->vals[i], NULL, 0);
		fprintf(f, "%s=%s\n", r->keys[i], val);
		free(val);
	}
	err = ferror(f);
	if (fclose(f) != 0 || err) {
		unlink(tmp);
		errno = EIO;
		return -1;
	}
	if (rename(tmp, path) != 0) {
		err = errno;
		unlink(tmp);
		errno = err;
		return -1;
	}
	return 0;
}

void dmh_rec_free(dmh_rec *r) {
	dmh_free_names(r->keys, r->n);
	dmh_free_names(r->vals, r->n);
	r->n = 0;
	r->keys = r->vals = NULL;
}
