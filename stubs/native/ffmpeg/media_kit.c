/*
 * Stand-in for the SDK's libffmpeg, YfMediaKit part: concat, split, mux, transcode, reverse and
 * the ffmpeg command line of mediaCmdProcess. Each call hands the work to Debian's ffmpeg program
 * from a worker thread and returns at once; the worker reports onMediaHandledFinish(id, exit
 * status, dst path or ffmpeg's error text). A command with a rawvideo output (decodeVideo) gets
 * that output through a tee of framecrc (size, pts) and rawvideo pipes, and each frame goes to
 * onFrameDecoded(data, pts in microseconds, width, height) before the finish call.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define MJNI(name) Java_com_dravilix_encoder_widget_YfMediaKit_##name

extern char **environ;

typedef struct {
    JavaVM *vm;
    jclass cls;
    jmethodID on_finish, on_frame;
    int id, decode, argc;
    char **argv;
    char *dst, *list;
} Task;

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static char *str(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void add(Task *t, const char *arg) {
    t->argv = realloc(t->argv, (t->argc + 2) * sizeof(char *));
    t->argv[t->argc++] = strdup(arg);
    t->argv[t->argc] = NULL;
}

static Task *task(JNIEnv *env, jobject thiz, int id, jstring dst) {
    Task *t = calloc(1, sizeof(Task));
    (*env)->GetJavaVM(env, &t->vm);
    jclass c = (*env)->GetObjectClass(env, thiz);
    t->cls = (*env)->NewGlobalRef(env, c);
    t->on_finish = (*env)->GetStaticMethodID(env, c, "onMediaHandledFinish", "(IILjava/lang/String;)V");
    t->on_frame = (*env)->GetStaticMethodID(env, c, "onFrameDecoded", "([BJII)V");
    (*env)->DeleteLocalRef(env, c);
    t->id = id;
    t->dst = str(env, dst);
    const char *head[] = { "ffmpeg", "-nostdin", "-v", "error", "-y" };
    for (int i = 0; i < 5; i++) add(t, head[i]);
    return t;
}

static int read_full(int fd, char *p, int n) {
    int got = 0;
    for (ssize_t r; got < n && (r = read(fd, p + got, n - got)) > 0;) got += r;
    return got == n;
}

static void read_frames(JNIEnv *env, Task *t, int crc, int data) {
    FILE *f = fdopen(crc, "r");
    char line[256];
    int w = 0, h = 0, num = 1, den = 1000000, stream, size;
    long long dts, pts, duration;
    while (fgets(line, sizeof line, f)) {
        if (sscanf(line, "#tb 0: %d/%d", &num, &den) == 2 || sscanf(line, "#dimensions 0: %dx%d", &w, &h) == 2
                || sscanf(line, "%d, %lld, %lld, %lld, %d", &stream, &dts, &pts, &duration, &size) != 5)
            continue;
        char *buf = malloc(size);
        if (!read_full(data, buf, size)) {
            free(buf);
            break;
        }
        jbyteArray arr = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, arr, 0, size, (jbyte *)buf);
        free(buf);
        (*env)->CallStaticVoidMethod(env, t->cls, t->on_frame, arr, (jlong)(pts * num * 1000000 / den), w, h);
        check(env);
        (*env)->DeleteLocalRef(env, arr);
    }
    fclose(f);
}

/* Runs ffmpeg; returns its exit status (or -1) and leaves the end of its error output in err. */
static int run(JNIEnv *env, Task *t, char *err, int n) {
    int ep[2], cp[2], dp[2];
    pipe2(ep, O_CLOEXEC);
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, ep[1], 2);
    if (t->decode) {
        pipe2(cp, O_CLOEXEC);
        pipe2(dp, O_CLOEXEC);
        posix_spawn_file_actions_adddup2(&fa, cp[1], 3);
        posix_spawn_file_actions_adddup2(&fa, dp[1], 4);
    }
    pid_t pid;
    int rc = posix_spawnp(&pid, "ffmpeg", &fa, NULL, t->argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(ep[1]);
    if (t->decode) {
        close(cp[1]);
        close(dp[1]);
        if (rc == 0) read_frames(env, t, cp[0], dp[0]); else close(cp[0]);
        close(dp[0]);
    }
    int len = 0;
    for (ssize_t r; (r = read(ep[0], err + len, n - 1 - len)) > 0;) {
        len += r;
        if (len == n - 1) {
            memmove(err, err + n / 2, len - n / 2);
            len -= n / 2;
        }
    }
    close(ep[0]);
    while (len > 0 && (err[len - 1] == '\n' || err[len - 1] == '\r')) len--;
    err[len] = 0;
    if (rc != 0) {
        snprintf(err, n, "ffmpeg: %s", strerror(rc));
        return -1;
    }
    int status;
    waitpid(pid, &status, 0);
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

static void *worker(void *arg) {
    Task *t = arg;
    JNIEnv *env;
    (*t->vm)->AttachCurrentThreadAsDaemon(t->vm, (void **)&env, NULL);
    char err[2048];
    int result = run(env, t, err, sizeof err);
    if (t->list) unlink(t->list);
    jstring info = (*env)->NewStringUTF(env, result == 0 ? t->dst : err);
    (*env)->CallStaticVoidMethod(env, t->cls, t->on_finish, t->id, result, info);
    check(env);
    (*env)->DeleteLocalRef(env, info);
    (*env)->DeleteGlobalRef(env, t->cls);
    for (int i = 0; i < t->argc; i++) free(t->argv[i]);
    free(t->argv);
    free(t->dst);
    free(t->list);
    JavaVM *vm = t->vm;
    free(t);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static jint start(Task *t, const char *out) {
    add(t, out);
    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&thread, &attr, worker, t);
    pthread_attr_destroy(&attr);
    return rc == 0 ? 0 : -1;
}

static void add_str(JNIEnv *env, Task *t, jstring s) {
    char *c = str(env, s);
    add(t, c);
    free(c);
}

/* The paths of the JSON {"path":[...]} list, in order, as an ffmpeg concat list file. */
static void write_list(const char *json, const char *path) {
    FILE *f = fopen(path, "w");
    const char *p = strchr(json, '[');
    if (!f || !p) {
        if (f) fclose(f);
        return;
    }
    for (; *p && *p != ']'; p++) {
        if (*p != '"') continue;
        fputs("file '", f);
        for (p++; *p && *p != '"'; p++) {
            if (*p == '\\' && p[1]) p++;
            if (*p == '\'') fputs("'\\''", f); else fputc(*p, f);
        }
        fputs("'\n", f);
        if (!*p) break;
    }
    fclose(f);
}

JNIEXPORT jint JNICALL MJNI(mediaConcat)(JNIEnv *env, jobject thiz, jstring src, jstring dst, jint option, jint id) {
    Task *t = task(env, thiz, id, dst);
    t->list = malloc(strlen(t->dst) + 6);
    sprintf(t->list, "%s.list", t->dst);
    char *json = str(env, src);
    write_list(json, t->list);
    free(json);
    const char *args[] = { "-f", "concat", "-safe", "0", "-i", t->list, "-c", "copy" };
    for (int i = 0; i < 8; i++) add(t, args[i]);
    return start(t, t->dst);
}

JNIEXPORT jint JNICALL MJNI(mediaSplit)(JNIEnv *env, jobject thiz, jstring src, jstring dst, jint startMs,
        jint endMs, jint id) {
    Task *t = task(env, thiz, id, dst);
    char num[16];
    snprintf(num, sizeof num, "%dms", startMs);
    add(t, "-ss");
    add(t, num);
    add(t, "-i");
    add_str(env, t, src);
    snprintf(num, sizeof num, "%dms", endMs - startMs);
    add(t, "-t");
    add(t, num);
    return start(t, t->dst);
}

JNIEXPORT jint JNICALL MJNI(mediaMux)(JNIEnv *env, jobject thiz, jstring audio, jstring video, jstring dst,
        jdouble startSec, jint id) {
    Task *t = task(env, thiz, id, dst);
    char num[32];
    snprintf(num, sizeof num, "%f", startSec);
    add(t, "-i");
    add_str(env, t, video);
    add(t, "-ss");
    add(t, num);
    add(t, "-i");
    add_str(env, t, audio);
    const char *args[] = { "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac", "-shortest" };
    for (int i = 0; i < 9; i++) add(t, args[i]);
    return start(t, t->dst);
}

JNIEXPORT jint JNICALL MJNI(mediaTranscode)(JNIEnv *env, jobject thiz, jstring src, jstring dst, jint id) {
    Task *t = task(env, thiz, id, dst);
    add(t, "-i");
    add_str(env, t, src);
    const char *args[] = { "-vn", "-c:a", "aac", "-f", "mp4" };
    for (int i = 0; i < 5; i++) add(t, args[i]);
    return start(t, t->dst);
}

static jint reverse(JNIEnv *env, jobject thiz, jstring src, jstring dst, jint id, int hevc) {
    Task *t = task(env, thiz, id, dst);
    add(t, "-i");
    add_str(env, t, src);
    const char *args[] = { "-vf", "reverse", "-af", "areverse", "-c:v", "libx265", "-x265-params", "log-level=error" };
    for (int i = 0; i < (hevc ? 8 : 4); i++) add(t, args[i]);
    return start(t, t->dst);
}

/* An HEVC source, reversed into HEVC. */
JNIEXPORT jint JNICALL MJNI(mediaReverse)(JNIEnv *env, jobject thiz, jstring src, jstring dst, jint id) {
    return reverse(env, thiz, src, dst, id, 1);
}

JNIEXPORT jint JNICALL MJNI(mediaReverse2)(JNIEnv *env, jobject thiz, jstring src, jstring dst, jint id) {
    return reverse(env, thiz, src, dst, id, 0);
}

/* cmd: ffmpeg's arguments separated by spaces, the output file last; taskId is the reported id. */
JNIEXPORT void JNICALL MJNI(mediaCmdProcess)(JNIEnv *env, jobject thiz, jstring cmd, jint listenerId, jint taskId) {
    char *c = str(env, cmd), *save = NULL, *out = NULL;
    Task *t = task(env, thiz, taskId, NULL);
    for (char *tok = strtok_r(c, " \t\n", &save); tok; tok = strtok_r(NULL, " \t\n", &save)) {
        if (out) add(t, out);
        out = tok;
        if (!strcmp(tok, "rawvideo") && !strcmp(t->argv[t->argc - 1], "-f")) {
            t->decode = 1;
            out = "tee";
        }
    }
    free(t->dst);
    t->dst = strdup(out ? out : "");
    free(c);
    if (t->decode) {
        const char *args[] = { "-map", "0:v", "-c:v", "rawvideo" };
        for (int i = 0; i < 4; i++) add(t, args[i]);
    }
    start(t, t->decode ? "[f=framecrc]pipe:3|[f=rawvideo]pipe:4" : t->dst);
}
