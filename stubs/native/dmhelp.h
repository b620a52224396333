/*
 * Stand-in for the product's native helper library, dmhelp (dmhelp.dll on Windows), which is
 * outside code. Windows is not here: this library is built for Linux against the JDK's JNI
 * headers. The file and port helpers do their real work on Linux; the Windows registry, the
 * Start-menu folders and shortcuts and the services are kept as plain records under the state
 * folder (env DMHELP_STATE_DIR, default <java.io.tmpdir>/dmhelp-state-<uid>).
 *
 * dmhelp.h: what the parts share (state folder, exceptions, strings, names and record files).
 */
#ifndef DMHELP_H
#define DMHELP_H

#include <jni.h>
#include <limits.h>
#include <stddef.h>

#define DMH_REGISTRY_EXC   "com/wm/distman/helpers/RegistryHelperException"
#define DMH_STARTMENU_EXC  "com/wm/distman/helpers/StartMenuHelperException"
#define DMH_SERVICE_EXC    "com/wm/distman/helpers/ServiceHelperException"
#define DMH_NETWORK_EXC    "com/wm/distman/helpers/NetworkHelperException"

/* Raises a new exception of class cls with a printf-style message. */
void dmh_throw(JNIEnv *env, const char *cls, const char *fmt, ...);

/* Java string -> malloc'd UTF-8 (NULL for a null string; on failure an OutOfMemoryError is pending). */
char *dmh_utf8(JNIEnv *env, jstring s);
/* UTF-8 -> Java string (NULL for NULL). */
jstring dmh_jstring(JNIEnv *env, const char *s);
/* malloc'd names -> String[] (n may be 0). */
jobjectArray dmh_string_array(JNIEnv *env, char **names, int n);

/* The state folder's sub-folder area ("registry", "startmenu", ...), created if missing;
   writes its path into out (PATH_MAX). Returns 0, or -1 with errno set. */
int dmh_area(JNIEnv *env, const char *area, char *out);

/* Creates the directory and its parents. Returns 0 or -1 (errno). */
int dmh_mkdirs(const char *path);
/* Removes a file or a directory tree. Returns 0 or -1 (errno). */
int dmh_rmtree(const char *path);

/* Percent-encodes '%', '/', control characters, the characters in extra, and a leading '.'
   (so that no name is "." or ".." or hidden). Returns a malloc'd string. */
char *dmh_encode(const char *name, const char *extra);
/* Undoes dmh_encode; malloc'd. */
char *dmh_decode(const char *name);

/* Looks in dir for the entry whose name equals name ignoring ASCII case (Windows names are not
   case sensitive). kind: 'd' directory, 'f' regular file, 0 either. On a hit writes the entry's
   path into out (PATH_MAX) and returns 1; 0 if there is none; -1 with errno if dir can't be read. */
int dmh_find(const char *dir, const char *name, int kind, char *out);

/* Lists the entries of dir of the given kind whose names start with prefix and end with suffix
   (either may be ""), stripped of both and decoded, sorted ignoring case. Returns the count
   (*names malloc'd) or -1 with errno. */
int dmh_list(const char *dir, int kind, const char *prefix, const char *suffix, char ***names);
void dmh_free_names(char **names, int n);

/* Splits a Windows path at the characters in seps, skipping empty parts. Returns the count,
   *parts malloc'd (free with dmh_free_names). */
int dmh_split(const char *path, const char *seps, char ***parts);

/* A record file: lines "key=value", the values percent-encoded (%, CR, LF). */
typedef struct {
	int n;
	char **keys;
	char **vals;
} dmh_rec;

/* Loads a record file. Returns 0, or -1 with errno. */
int dmh_rec_load(const char *path, dmh_rec *r);
/* The first value of key, or NULL. */
const char *dmh_rec_get(const dmh_rec *r, const char *key);
/* Replaces the values of key by val (val NULL: removes them). */
void dmh_rec_set(dmh_rec *r, const char *key, const char *val);
/* Appends a value of key. */
void dmh_rec_add(dmh_rec *r, const char *key, const char *val);
/* Writes the record (to a temporary file, then renamed). Returns 0, or -1 with errno. */
int dmh_rec_save(const char *path, const dmh_rec *r);
void dmh_rec_free(dmh_rec *r);

#endif
