/*
 * Native side of com.bridelin.exec.internal.PlatformExec and
 * com.bridelin.exec.internal.pipe.PlatformPipe: posix_spawnp for the
 * children and close-on-exec pipes for their standard streams.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#include "com_bridelin_exec_internal_PlatformExec.h"
#include "com_bridelin_exec_internal_pipe_PlatformPipe.h"

#define CHUNK 8192

static void throw_io(JNIEnv *env, const char *what, int err)
{
    char msg[1024];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(err));
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

static char **to_strings(JNIEnv *env, const char *first, jobjectArray array)
{
    jsize count = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    jsize offset = first != NULL;
    char **strings = calloc(count + offset + 1, sizeof *strings);
    if (first != NULL)
        strings[0] = strdup(first);
    for (jsize i = 0; i < count; i++) {
        jstring item = (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, item, NULL);
        strings[offset + i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, item, chars);
        (*env)->DeleteLocalRef(env, item);
    }
    return strings;
}

static void free_strings(char **strings)
{
    for (char **s = strings; *s != NULL; s++)
        free(*s);
    free(strings);
}

static int spawn_child(pid_t *pid, const char *file, char **argv, char **envp, const int fds[3])
{
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    for (int i = 0; i < 3; i++)
        posix_spawn_file_actions_adddup2(&actions, fds[i], i);
    posix_spawn_file_actions_addclosefrom_np(&actions, 3);
    int err = posix_spawnp(pid, file, &actions, NULL, argv, envp);
    posix_spawn_file_actions_destroy(&actions);
    return err;
}

JNIEXPORT jint JNICALL Java_com_bridelin_exec_internal_PlatformExec_spawn(JNIEnv *env, jclass cls,
        jstring command, jobjectArray arguments, jobjectArray environment,
        jint stdFd, jint outFd, jint errFd)
{
    const char *file = (*env)->GetStringUTFChars(env, command, NULL);
    char **argv = to_strings(env, file, arguments);
    char **envp = to_strings(env, NULL, environment);
    const int fds[3] = { stdFd, outFd, errFd };
    pid_t pid = -1;
    int err = spawn_child(&pid, file, argv, envp, fds);
    if (err != 0) {
        char what[512];
        snprintf(what, sizeof what, "Cannot run program \"%s\"", file);
        throw_io(env, what, err);
    }
    free_strings(argv);
    free_strings(envp);
    (*env)->ReleaseStringUTFChars(env, command, file);
    return pid;
}

JNIEXPORT jint JNICALL Java_com_bridelin_exec_internal_PlatformExec_waitFor(JNIEnv *env, jclass cls, jint pid)
{
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR)
            return -1;
    }
    if (WIFSIGNALED(status))
        return 0x80 + WTERMSIG(status);
    return WEXITSTATUS(status);
}

JNIEXPORT void JNICALL Java_com_bridelin_exec_internal_PlatformExec_destroy(JNIEnv *env, jclass cls, jint pid)
{
    siginfo_t info = { 0 };
    /* a child already reaped is left alone: its pid may belong to another process by now */
    if (waitid(P_PID, pid, &info, WEXITED | WNOHANG | WNOWAIT) == 0)
        kill(pid, SIGKILL);
}

JNIEXPORT jintArray JNICALL Java_com_bridelin_exec_internal_pipe_PlatformPipe_create(JNIEnv *env, jclass cls)
{
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) != 0) {
        throw_io(env, "pipe", errno);
        return NULL;
    }
    const jint values[2] = { fds[0], fds[1] };
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_bridelin_exec_internal_pipe_PlatformPipe_dataWaiting(JNIEnv *env, jclass cls, jint fd)
{
    struct pollfd pfd = { .fd = fd, .events = POLLIN };
    if (poll(&pfd, 1, 0) < 0) {
        throw_io(env, "poll", errno);
        return JNI_FALSE;
    }
    return (pfd.revents & (POLLIN | POLLHUP)) ? JNI_TRUE : JNI_FALSE;
}

static ssize_t read_fd(int fd, void *buf, size_t len)
{
    ssize_t n;
    do
        n = read(fd, buf, len);
    while (n < 0 && errno == EINTR);
    return n;
}

static int write_fd(int fd, const jbyte *data, size_t len)
{
    while (len > 0) {
        ssize_t n = write(fd, data, len);
        if (n < 0 && errno != EINTR)
            return -1;
        if (n > 0) {
            data += n;
            len -= n;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bridelin_exec_internal_pipe_PlatformPipe_read__I(JNIEnv *env, jclass cls, jint fd)
{
    unsigned char b;
    ssize_t n = read_fd(fd, &b, 1);
    if (n < 0)
        throw_io(env, "read", errno);
    return n > 0 ? b : -1;
}

JNIEXPORT jint JNICALL Java_com_bridelin_exec_internal_pipe_PlatformPipe_read__I_3BII(JNIEnv *env, jclass cls,
        jint fd, jbyteArray data, jint off, jint len)
{
    jbyte buf[CHUNK];
    if (len == 0)
        return 0;
    ssize_t n = read_fd(fd, buf, len < CHUNK ? len : CHUNK);
    if (n < 0)
        throw_io(env, "read", errno);
    if (n <= 0)
        return -1;
    (*env)->SetByteArrayRegion(env, data, off, n, buf);
    return n;
}

JNIEXPORT void JNICALL Java_com_bridelin_exec_internal_pipe_PlatformPipe_write__II(JNIEnv *env, jclass cls, jint fd, jint b)
{
    const jbyte data = (jbyte) b;
    if (write_fd(fd, &data, 1) != 0)
        throw_io(env, "write", errno);
}

JNIEXPORT void JNICALL Java_com_bridelin_exec_internal_pipe_PlatformPipe_write__I_3BII(JNIEnv *env, jclass cls,
        jint fd, jbyteArray data, jint off, jint len)
{
    jbyte buf[CHUNK];
    while (len > 0) {
        jint n = len < CHUNK ? len : CHUNK;
        (*env)->GetByteArrayRegion(env, data, off, n, buf);
        if (write_fd(fd, buf, n) != 0) {
            throw_io(env, "write", errno);
            return;
        }
        off += n;
        len -= n;
    }
}

JNIEXPORT void JNICALL Java_com_bridelin_exec_internal_pipe_PlatformPipe_close(JNIEnv *env, jclass cls, jint fd)
{
    if (close(fd) != 0)
        throw_io(env, "close", errno);
}
