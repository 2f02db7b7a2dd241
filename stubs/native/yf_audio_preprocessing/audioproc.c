/*
 * Stand-in for the SDK's libyf_audio_preprocessing (jni/Audioproc): echo cancellation against the
 * far-end feed, then noise suppression, gain control and voice detection, through Debian's
 * speexdsp. Callers pass the lengths as 0 and the sample count in the work-mode slot.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define KEY_DELAY 1000
#define KEY_AGC_VOLUME 1001
#define KEY_NS_LEVEL 1002
#define KEY_AEC_LEVEL 1003

typedef struct {
    int frame, rate;
    SpeexEchoState *echo;
    SpeexPreprocessState *pre;
    short *far;          /* far-end samples waiting for the near-end frame they echo into */
    int head, len, cap;
    short *ref, *tmp;
} Proc;

/* release may run on another thread than process */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID field(JNIEnv *env, jobject thiz, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, sig);
}

static int intField(JNIEnv *env, jobject thiz, const char *name) {
    return (*env)->GetIntField(env, thiz, field(env, thiz, name, "I"));
}

static int boolField(JNIEnv *env, jobject thiz, const char *name) {
    return (*env)->GetBooleanField(env, thiz, field(env, thiz, name, "Z"));
}

static Proc *instance(JNIEnv *env, jobject thiz) {
    return (Proc *) (intptr_t) (*env)->GetLongField(env, thiz, field(env, thiz, "mInstance", "J"));
}

/* Far-end audio reaches the microphone about delay ms after it is fed: start that far behind. */
static void setDelay(Proc *p, int ms) {
    p->head = 0;
    p->len = ms < 0 ? 0 : (int) ((int64_t) ms * p->rate / 1000);
    if (p->len > p->cap / 2) {
        p->len = p->cap / 2;
    }
    memset(p->far, 0, p->len * sizeof(short));
}

static int setOption(Proc *p, int id, int value) {
    int v;
    switch (id) {
    case KEY_DELAY:
        setDelay(p, value);
        return 0;
    case KEY_AGC_VOLUME: /* target level, dB below full scale */
        v = (int) (32767 * pow(10, -value / 20.0));
        return p->pre ? speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_AGC_TARGET, &v) : -1;
    case KEY_NS_LEVEL:
        v = -10 - 5 * value;
        return p->pre ? speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &v) : -1;
    case KEY_AEC_LEVEL:
        v = -30 - 10 * value;
        return p->pre ? speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_ECHO_SUPPRESS, &v) : -1;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_valrirel_fangyan_core_shooting_jni_Audioproc_audioProcessInit(JNIEnv *env, jobject thiz) {
    Proc *p = calloc(1, sizeof(Proc));
    int ns = boolField(env, thiz, "mbNs"), agc = boolField(env, thiz, "mbAgc"), vad = boolField(env, thiz, "mbVad");
    p->frame = intField(env, thiz, "mFrameLen");
    p->rate = intField(env, thiz, "mSamplerate");
    p->cap = p->rate * 3;
    p->far = calloc(p->cap, sizeof(short));
    p->ref = calloc(p->frame, sizeof(short));
    p->tmp = calloc(p->frame, sizeof(short));
    if (boolField(env, thiz, "mbAec")) {
        p->echo = speex_echo_state_init(p->frame, p->rate / 5);
        speex_echo_ctl(p->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &p->rate);
    }
    if (ns || agc || vad) {
        p->pre = speex_preprocess_state_init(p->frame, p->rate);
        speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_DENOISE, &ns);
        speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_AGC, &agc);
        speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_VAD, &vad);
        if (p->echo) {
            speex_preprocess_ctl(p->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, p->echo);
        }
        setOption(p, KEY_AGC_VOLUME, intField(env, thiz, "mAgcLevel"));
        setOption(p, KEY_NS_LEVEL, intField(env, thiz, "mNsLevel"));
        setOption(p, KEY_AEC_LEVEL, intField(env, thiz, "mAecLevel"));
    }
    setDelay(p, intField(env, thiz, "mAecDelay"));
    (*env)->SetLongField(env, thiz, field(env, thiz, "mInstance", "J"), (jlong) (intptr_t) p);
}

JNIEXPORT void JNICALL Java_com_valrirel_fangyan_core_shooting_jni_Audioproc_audioProcessClear(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    Proc *p = instance(env, thiz);
    if (p) {
        if (p->pre) {
            speex_preprocess_state_destroy(p->pre);
        }
        if (p->echo) {
            speex_echo_state_destroy(p->echo);
        }
        free(p->far);
        free(p->ref);
        free(p->tmp);
        free(p);
        (*env)->SetLongField(env, thiz, field(env, thiz, "mInstance", "J"), 0);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_Audioproc_audioSetOption(JNIEnv *env, jobject thiz, jint id, jint value) {
    pthread_mutex_lock(&lock);
    Proc *p = instance(env, thiz);
    int ret = p ? setOption(p, id, value) : -1;
    pthread_mutex_unlock(&lock);
    return ret;
}

static void feedFar(JNIEnv *env, Proc *p, jbyteArray far, int n) {
    int i, size = (*env)->GetArrayLength(env, far) / 2;
    jbyte *bytes = (*env)->GetByteArrayElements(env, far, NULL);
    const short *s = (const short *) bytes;
    for (i = 0; i < n && i < size; i++) {
        p->far[(p->head + p->len) % p->cap] = s[i];
        if (p->len == p->cap) {
            p->head = (p->head + 1) % p->cap;
        } else {
            p->len++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, far, bytes, JNI_ABORT);
}

static int processNear(JNIEnv *env, Proc *p, jbyteArray near, jbyteArray out, int n, jintArray frameInfo) {
    int i, off, voice = 0;
    if (n > (*env)->GetArrayLength(env, near) / 2) {
        n = (*env)->GetArrayLength(env, near) / 2;
    }
    if (n > (*env)->GetArrayLength(env, out) / 2) {
        n = (*env)->GetArrayLength(env, out) / 2;
    }
    short *pcm = malloc(n * sizeof(short) + 1);
    (*env)->GetByteArrayRegion(env, near, 0, n * 2, (jbyte *) pcm);
    for (off = 0; off + p->frame <= n; off += p->frame) {
        if (p->echo) {
            for (i = 0; i < p->frame; i++) {
                p->ref[i] = p->len ? p->far[p->head] : 0;
                if (p->len) {
                    p->head = (p->head + 1) % p->cap;
                    p->len--;
                }
            }
            speex_echo_cancellation(p->echo, pcm + off, p->ref, p->tmp);
            memcpy(pcm + off, p->tmp, p->frame * sizeof(short));
        }
        if (p->pre) {
            voice = speex_preprocess_run(p->pre, pcm + off);
        }
    }
    (*env)->SetByteArrayRegion(env, out, 0, n * 2, (jbyte *) pcm);
    free(pcm);
    if (frameInfo && (*env)->GetArrayLength(env, frameInfo) > 0) {
        (*env)->SetIntArrayRegion(env, frameInfo, 0, 1, &voice);
    }
    return 0;
}

/* near != null: one capture frame into out; far != null: far-end audio for the echo canceller. */
JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_Audioproc_audioProcess(JNIEnv *env, jobject thiz,
        jbyteArray near, jbyteArray far, jbyteArray out, jint nearLen, jint farLen, jint outLen, jint samples,
        jintArray frameInfo) {
    pthread_mutex_lock(&lock);
    Proc *p = instance(env, thiz);
    int ret = p ? 0 : -1;
    if (p && far && p->echo) {
        feedFar(env, p, far, samples);
    }
    if (p && near && out) {
        ret = processNear(env, p, near, out, samples, frameInfo);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}
