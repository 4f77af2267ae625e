/*
 * Stand-in for the app's native FFmpeg libraries libabffmpeg and libmedcmd (the natives of
 * com.admob.ads.FfCmd), which can't be had. It runs Debian's ffmpeg program with the app's own
 * argument list (fork/exec, no shell), reads ffmpeg's progress output for getProcessedTime,
 * stops the running job on stopffmpeg, and calls CmdService.FFCMD_Finished once per job.
 * The build makes libmedcmd.so from this file and an empty libabffmpeg.so, so both names load.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t running_pid = 0;
static volatile long long processed_us = 0;

static void finished(JNIEnv *env, int code) {
    jclass service = (*env)->FindClass(env, "com/admob/ads/CmdService");
    if (service == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID method = (*env)->GetStaticMethodID(env, service, "FFCMD_Finished", "(Ljava/lang/String;)V");
    if (method == NULL) { (*env)->ExceptionClear(env); return; }
    char text[16];
    snprintf(text, sizeof text, "%d", code);
    (*env)->CallStaticVoidMethod(env, service, method, (*env)->NewStringUTF(env, text));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

JNIEXPORT jint JNICALL Java_com_admob_ads_FfCmd_run(JNIEnv *env, jobject self, jobjectArray command) {
    jsize count = command == NULL ? 0 : (*env)->GetArrayLength(env, command);
    char **argv = calloc(count + 12, sizeof(char *));
    int argc = 0;
    argv[argc++] = strdup("ffmpeg");
    argv[argc++] = strdup("-nostdin");
    argv[argc++] = strdup("-nostats");
    argv[argc++] = strdup("-hide_banner");
    argv[argc++] = strdup("-loglevel");
    argv[argc++] = strdup("error");
    argv[argc++] = strdup("-progress");
    argv[argc++] = strdup("pipe:1");
    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, command, i);
        if (item == NULL) continue;
        const char *text = (*env)->GetStringUTFChars(env, item, NULL);
        /* the program name comes first in the app's list; empty pieces are no arguments */
        if (text[0] != '\0' && !(i == 0 && strcmp(text, "ffmpeg") == 0)) argv[argc++] = strdup(text);
        (*env)->ReleaseStringUTFChars(env, item, text);
        (*env)->DeleteLocalRef(env, item);
    }

    int code = 255;
    int fds[2];
    processed_us = 0;
    if (pipe2(fds, O_CLOEXEC) == 0) {
        posix_spawn_file_actions_t actions;
        posix_spawn_file_actions_init(&actions);
        posix_spawn_file_actions_adddup2(&actions, fds[1], STDOUT_FILENO);
        pid_t pid;
        pthread_mutex_lock(&lock);
        int failed = posix_spawnp(&pid, "ffmpeg", &actions, NULL, argv, environ);
        if (!failed) running_pid = pid;
        pthread_mutex_unlock(&lock);
        posix_spawn_file_actions_destroy(&actions);
        close(fds[1]);
        if (!failed) {
            FILE *progress = fdopen(fds[0], "r");
            char *line = NULL;
            size_t size = 0;
            while (getline(&line, &size, progress) > 0) {
                if (strncmp(line, "out_time_us=", 12) == 0) {
                    long long us = strtoll(line + 12, NULL, 10);
                    if (us > 0) processed_us = us;
                }
            }
            free(line);
            fclose(progress);
            siginfo_t info;
            /* wait without reaping, so stopffmpeg can never signal a reused pid */
            memset(&info, 0, sizeof info);
            while (waitid(P_PID, pid, &info, WEXITED | WNOWAIT) != 0 && errno == EINTR) {}
            pthread_mutex_lock(&lock);
            running_pid = 0;
            pthread_mutex_unlock(&lock);
            waitpid(pid, NULL, 0);
            code = info.si_code == CLD_EXITED ? info.si_status : 255;
        } else {
            close(fds[0]);
        }
    }
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    finished(env, code);
    return code;
}

JNIEXPORT jint JNICALL Java_com_admob_ads_FfCmd_getProcessedTime(JNIEnv *env, jobject self) {
    return (jint) (processed_us / 1000000);
}

JNIEXPORT void JNICALL Java_com_admob_ads_FfCmd_stopffmpeg(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (running_pid > 0) kill(running_pid, SIGTERM);
    pthread_mutex_unlock(&lock);
}
