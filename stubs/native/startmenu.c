/*
 * Stand-in for the product's native helper library, dmhelp (dmhelp.dll on Windows), which is
 * outside code. Windows is not here: this library is built for Linux against the JDK's JNI
 * headers.
 *
 * startmenu.c: StartMenuHelper's natives. The Start-menu folders are kept as plain folders
 * under <state>/startmenu/<special folder> (CSIDL_PROGRAMS is "Programs", CSIDL_COMMON_PROGRAMS
 * "Common Programs", others "CSIDL <n>"); a shortcut is a record file "<name>.lnk" with its
 * target, arguments, icon, working folder and description. Folder paths are split at '\' and
 * '/'; names are matched ignoring case, as on Windows.
 */
#include "dmhelp.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define EXC DMH_STARTMENU_EXC

typedef struct {
	char dir[PATH_MAX];
	char name[1024];        /* for messages */
	int top;                /* the special folder itself */
} smfolder;

static void csidl_name(jint csidl, char *out) {
	static const struct { int id; const char *name; } names[] = {
		{ 0, "Desktop" }, { 2, "Programs" }, { 7, "Startup" }, { 11, "Start Menu" },
		{ 22, "Common Start Menu" }, { 23, "Common Programs" }, { 24, "Common Startup" },
		{ 25, "Common Desktop" }
	};
	int id = csidl & 0xFF;          /* CSIDL_FOLDER_MASK; the high bits are flags */
	size_t i;

	for (i = 0; i < sizeof names / sizeof names[0]; i++) {
		if (names[i].id == id) {
			strcpy(out, names[i].name);
			return;
		}
	}
	sprintf(out, "CSIDL %d", id);
}

/* Finds (create: makes) the folder. Returns 1 (found), 0 (missing), -1 (exception raised). */
static int open_folder(JNIEnv *env, jint csidl, jstring folder, int create, smfolder *f) {
	char special[32], *fs, **parts;
	int n, i, rc = 1;

	csidl_name(csidl, special);
	fs = dmh_utf8(env, folder);
	if (folder != NULL && fs == NULL) return -1;
	snprintf(f->name, sizeof f->name, "%s\\%s", special, fs == NULL ? "" : fs);
	if (dmh_area(env, "startmenu", f->dir) != 0
			|| (strcat(strcat(f->dir, "/"), special), dmh_mkdirs(f->dir)) != 0) {
		dmh_throw(env, EXC, "Cannot open %s: %s", f->name, strerror(errno));
		free(fs);
		return -1;
	}
	n = dmh_split(fs == NULL ? "" : fs, "\\/", &parts);
	f->top = n == 0;
	for (i = 0; i < n && rc == 1; i++) {
		char *enc = dmh_encode(parts[i], NULL);
		char next[PATH_MAX];
		int found = dmh_find(f->dir, enc, 'd', next);

		if (found == 0 && create) {
			if (snprintf(next, sizeof next, "%s/%s", f->dir, enc) >= (int) sizeof next) errno = ENAMETOOLONG;
			else if (mkdir(next, 0777) == 0 || errno == EEXIST) found = 1;
			if (found == 0) found = -1;
		}
		if (found < 0) {
			dmh_throw(env, EXC, "Cannot %s folder %s: %s", create ? "create" : "open", f->name, strerror(errno));
			rc = -1;
		} else if (found == 0) {
			rc = 0;
		} else {
			strcpy(f->dir, next);
		}
		free(enc);
	}
	dmh_free_names(parts, n);
	free(fs);
	return rc;
}

static int existing_folder(JNIEnv *env, jint csidl, jstring folder, smfolder *f) {
	int rc = open_folder(env, csidl, folder, 0, f);

	if (rc == 0) {
		dmh_throw(env, EXC, "Folder %s does not exist", f->name);
		return -1;
	}
	return rc;
}

/* The record of a shortcut in an open folder: 1 (exists), 0 (path of a new one), -1 (exception). */
static int shortcut_file(JNIEnv *env, smfolder *f, jstring shortcut, char *path) {
	char *ss = dmh_utf8(env, shortcut), *enc, *file;
	int found;

	if (ss == NULL) {
		if (shortcut == NULL) dmh_throw(env, EXC, "shortcutName may not be null");
		return -1;
	}
	enc = dmh_encode(ss, NULL);
	file = malloc(strlen(enc) + 5);
	sprintf(file, "%s.lnk", enc);
	found = dmh_find(f->dir, file, 'f', path);
	if (found == 0 && snprintf(path, PATH_MAX, "%s/%s", f->dir, file) >= PATH_MAX) {
		errno = ENAMETOOLONG;
		found = -1;
	}
	if (found < 0) dmh_throw(env, EXC, "Cannot open shortcut %s in %s: %s", ss, f->name, strerror(errno));
	free(ss);
	free(enc);
	free(file);
	return found;
}

/* Loads an existing shortcut's record. Returns 0, or -1 with an exception raised. */
static int load_shortcut(JNIEnv *env, jint csidl, jstring folder, jstring shortcut, dmh_rec *r) {
	smfolder f;
	char path[PATH_MAX];
	int found;

	if (existing_folder(env, csidl, folder, &f) < 0) return -1;
	found = shortcut_file(env, &f, shortcut, path);
	if (found == 0) dmh_throw(env, EXC, "Shortcut does not exist in %s", f.name);
	if (found <= 0) return -1;
	if (dmh_rec_load(path, r) != 0) {
		dmh_throw(env, EXC, "Cannot read shortcut %s: %s", path, strerror(errno));
		return -1;
	}
	return 0;
}

/* A text field of a shortcut ("" when it was not given, as a shell link answers). */
static jstring field(JNIEnv *env, jint csidl, jstring folder, jstring shortcut, const char *key) {
	dmh_rec r;
	jstring s;

	if (load_shortcut(env, csidl, folder, shortcut, &r) < 0) return NULL;
	s = dmh_jstring(env, dmh_rec_get(&r, key) == NULL ? "" : dmh_rec_get(&r, key));
	dmh_rec_free(&r);
	return s;
}

static void delete_folder(JNIEnv *env, jint csidl, jstring folder) {
	smfolder f;

	if (existing_folder(env, csidl, folder, &f) < 0) return;
	if (f.top) dmh_throw(env, EXC, "Cannot delete the special folder %s", f.name);
	else if (dmh_rmtree(f.dir) != 0) dmh_throw(env, EXC, "Cannot delete folder %s: %s", f.name, strerror(errno));
}

static jobjectArray list(JNIEnv *env, jint csidl, jstring folder, int kind, const char *suffix) {
	smfolder f;
	char **names;
	int n;
	jobjectArray a;

	if (existing_folder(env, csidl, folder, &f) < 0) return NULL;
	n = dmh_list(f.dir, kind, "", suffix, &names);
	if (n < 0) {
		dmh_throw(env, EXC, "Cannot list folder %s: %s", f.name, strerror(errno));
		return NULL;
	}
	a = dmh_string_array(env, names, n);
	dmh_free_names(names, n);
	return a;
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_StartMenuHelper_createFolder
		(JNIEnv *env, jobject self, jint csidl, jstring folder) {
	smfolder f;

	open_folder(env, csidl, folder, 1, &f);
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_StartMenuHelper_deleteFolderRecursiveNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder) {
	delete_folder(env, csidl, folder);
}

/* Like the shell's folder delete, this removes what the folder holds, too. */
JNIEXPORT void JNICALL Java_com_wm_distman_helpers_StartMenuHelper_deleteFolderNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder) {
	delete_folder(env, csidl, folder);
}

JNIEXPORT jobjectArray JNICALL Java_com_wm_distman_helpers_StartMenuHelper_listFolders
		(JNIEnv *env, jobject self, jint csidl, jstring folder) {
	return list(env, csidl, folder, 'd', "");
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_StartMenuHelper_folderExists
		(JNIEnv *env, jobject self, jint csidl, jstring folder) {
	smfolder f;

	return open_folder(env, csidl, folder, 0, &f) == 1;
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_StartMenuHelper_createShortcutNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut, jstring target,
		jstring args, jstring iconPath, jint iconId, jstring workingDir, jstring descr) {
	static const char *keys[] = { "target", "arguments", "iconPath", "workingDir", "description" };
	jstring vals[5];
	smfolder f;
	char path[PATH_MAX], num[16];
	dmh_rec r = { 0, NULL, NULL };
	int i;

	vals[0] = target; vals[1] = args; vals[2] = iconPath; vals[3] = workingDir; vals[4] = descr;
	if (existing_folder(env, csidl, folder, &f) < 0 || shortcut_file(env, &f, shortcut, path) < 0) return;
	for (i = 0; i < 5; i++) {
		char *s = dmh_utf8(env, vals[i]);
		if (vals[i] != NULL && s == NULL) {
			dmh_rec_free(&r);
			return;
		}
		dmh_rec_add(&r, keys[i], s);
		free(s);
	}
	sprintf(num, "%d", (int) iconId);
	dmh_rec_add(&r, "iconId", num);
	if (dmh_rec_save(path, &r) != 0) dmh_throw(env, EXC, "Cannot write shortcut %s: %s", path, strerror(errno));
	dmh_rec_free(&r);
}

JNIEXPORT void JNICALL Java_com_wm_distman_helpers_StartMenuHelper_deleteShortcut
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut) {
	smfolder f;
	char path[PATH_MAX];
	int found;

	if (existing_folder(env, csidl, folder, &f) < 0) return;
	found = shortcut_file(env, &f, shortcut, path);
	if (found == 0) dmh_throw(env, EXC, "Shortcut does not exist in %s", f.name);
	else if (found == 1 && unlink(path) != 0) dmh_throw(env, EXC, "Cannot delete %s: %s", path, strerror(errno));
}

JNIEXPORT jobjectArray JNICALL Java_com_wm_distman_helpers_StartMenuHelper_listShortcuts
		(JNIEnv *env, jobject self, jint csidl, jstring folder) {
	return list(env, csidl, folder, 'f', ".lnk");
}

JNIEXPORT jboolean JNICALL Java_com_wm_distman_helpers_StartMenuHelper_shortcutExists
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut) {
	smfolder f;
	char path[PATH_MAX];

	if (open_folder(env, csidl, folder, 0, &f) != 1) return JNI_FALSE;
	return shortcut_file(env, &f, shortcut, path) == 1;
}

JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_StartMenuHelper_getPathNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut) {
	return field(env, csidl, folder, shortcut, "target");
}

JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_StartMenuHelper_getDescriptionNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut) {
	return field(env, csidl, folder, shortcut, "description");
}

JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_StartMenuHelper_getWorkingDirectoryNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut) {
	return field(env, csidl, folder, shortcut, "workingDir");
}

JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_StartMenuHelper_getArgumentsNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut) {
	return field(env, csidl, folder, shortcut, "arguments");
}

JNIEXPORT jstring JNICALL Java_com_wm_distman_helpers_StartMenuHelper_getIconPathNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut) {
	return field(env, csidl, folder, shortcut, "iconPath");
}

JNIEXPORT jint JNICALL Java_com_wm_distman_helpers_StartMenuHelper_getIconIDNative
		(JNIEnv *env, jobject self, jint csidl, jstring folder, jstring shortcut) {
	dmh_rec r;
	jint id;

	if (load_shortcut(env, csidl, folder, shortcut, &r) < 0) return 0;
	id = dmh_rec_get(&r, "iconId") == NULL ? 0 : atoi(dmh_rec_get(&r, "iconId"));
	dmh_rec_free(&r);
	return id;
}
