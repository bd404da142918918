/*
 * Host stand-in for the device library libvvb2060 that Native.java loads: the same five checks,
 * computed from this Linux machine's real state on every call, for the JVM the tests run on.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_io_github_torsaro_magiskdetector_Native_##name

/* Lines of the file that mention needle, or -1 when it can't be read. */
static int count_lines(const char *path, const char *needle) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return -1;
    char line[4096];
    int found = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (strstr(line, needle) != NULL) found++;
    }
    fclose(f);
    return found;
}

/* 1 when an executable su stands in a directory of PATH, else 0. */
NATIVE(jint, haveSu)(JNIEnv *env, jclass cls) {
    const char *path = getenv("PATH");
    if (path == NULL) return 0;
    char *dirs = strdup(path), *save = NULL, file[4096];
    int found = 0;
    for (char *dir = strtok_r(dirs, ":", &save); dir != NULL && !found; dir = strtok_r(NULL, ":", &save)) {
        snprintf(file, sizeof file, "%s/su", dir);
        found = access(file, X_OK) == 0;
    }
    free(dirs);
    return found;
}

NATIVE(jint, haveMagicMount)(JNIEnv *env, jclass cls) {
    return count_lines("/proc/self/mountinfo", "magisk") > 0;
}

NATIVE(jint, findMagiskdSocket)(JNIEnv *env, jclass cls) {
    return count_lines("/proc/net/unix", "magisk");
}

/* TCGETS on /dev/null: 0 when refused with ENOTTY, 2 when answered, 1 on any other error. */
NATIVE(jint, testIoctl)(JNIEnv *env, jclass cls) {
    int fd = open("/dev/null", O_RDONLY);
    if (fd < 0) return 1;
    struct termios t;
    int rc = ioctl(fd, TCGETS, &t), err = errno;
    close(fd);
    if (rc == 0) return 2;
    return err == ENOTTY ? 0 : 1;
}

/* 64-bit FNV-1a of /proc/cmdline as hex, or "" when it can't be read. */
NATIVE(jstring, getPropsHash)(JNIEnv *env, jclass cls) {
    FILE *f = fopen("/proc/cmdline", "r");
    if (f == NULL) return (*env)->NewStringUTF(env, "");
    uint64_t hash = 14695981039346656037ULL;
    int c;
    while ((c = fgetc(f)) != EOF) {
        hash = (hash ^ (unsigned char) c) * 1099511628211ULL;
    }
    fclose(f);
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, hex);
}
