/*
 * Stand-in for the SDK's soft H.264 encoder in libffmpeg: the natives of AvcSoftEncoder and
 * AvcSoftEncoderBak. fillPicture copies an I420 picture into a queue; a worker thread encodes it
 * with Debian's libx264 and hands Annex-B output to onDataEncode (flags 2 SPS/PPS first, 1 key
 * frame). After stopEncoder has drained the queue, AvcSoftEncoder gets (4, null).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

#define ENC_CLASS "com/valrirel/fangyan/core/shooting/jni/"

typedef struct Picture {
    struct Picture *next;
    int64_t pts;
    uint8_t data[];
} Picture;

typedef struct {
    JavaVM *vm;
    jclass cls;
    jmethodID on_data;
    jobject weak;
    int null_eos;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread;
    int running, stopping, queued, new_bitrate;
    Picture *head, *tail;
    x264_t *x264;
    x264_param_t param;
    int headers_sent;
    int64_t last_pts, last_dts;
} Encoder;

static const char *const presets[] = { "ultrafast", "superfast", "veryfast", "faster", "fast" };

static jfieldID instance_field(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, c, "mInstance", "J");
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static Encoder *get(JNIEnv *env, jobject thiz) {
    return (Encoder *)(intptr_t)(*env)->GetLongField(env, thiz, instance_field(env, thiz));
}

static void emit(JNIEnv *env, Encoder *e, int type, const uint8_t *p, int n, int64_t pts, int64_t dts) {
    jbyteArray arr = NULL;
    if (p) {
        arr = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)p);
    }
    (*env)->CallStaticVoidMethod(env, e->cls, e->on_data, e->weak, type, arr, (jlong)pts, (jlong)dts);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (arr) (*env)->DeleteLocalRef(env, arr);
}

static void encode(JNIEnv *env, Encoder *e, Picture *pic) {
    x264_nal_t *nals;
    int nn;
    if (!e->headers_sent && x264_encoder_headers(e->x264, &nals, &nn) > 0) {
        int n = 0;
        for (int i = 0; i < nn; i++)
            if (nals[i].i_type == NAL_SPS || nals[i].i_type == NAL_PPS) n += nals[i].i_payload;
        uint8_t *buf = malloc(n);
        n = 0;
        for (int i = 0; i < nn; i++) {
            if (nals[i].i_type != NAL_SPS && nals[i].i_type != NAL_PPS) continue;
            memcpy(buf + n, nals[i].p_payload, nals[i].i_payload);
            n += nals[i].i_payload;
        }
        emit(env, e, 2, buf, n, 0, 0);
        free(buf);
        e->headers_sent = 1;
    }
    x264_picture_t in, out;
    if (pic) {
        int w = e->param.i_width, h = e->param.i_height;
        x264_picture_init(&in);
        in.img.i_csp = X264_CSP_I420;
        in.img.i_plane = 3;
        in.img.plane[0] = pic->data;
        in.img.plane[1] = pic->data + w * h;
        in.img.plane[2] = pic->data + w * h * 5 / 4;
        in.img.i_stride[0] = w;
        in.img.i_stride[1] = in.img.i_stride[2] = w / 2;
        in.i_pts = pic->pts;
    }
    int n = x264_encoder_encode(e->x264, &nals, &nn, pic ? &in : NULL, &out);
    if (n > 0) {
        e->last_pts = out.i_pts;
        e->last_dts = out.i_dts;
        emit(env, e, out.b_keyframe ? 1 : 0, nals[0].p_payload, n, out.i_pts, out.i_dts);
    }
}

static void *worker(void *arg) {
    Encoder *e = arg;
    JNIEnv *env;
    (*e->vm)->AttachCurrentThreadAsDaemon(e->vm, (void **)&env, NULL);
    pthread_mutex_lock(&e->lock);
    for (;;) {
        while (!e->head && !e->stopping) pthread_cond_wait(&e->cond, &e->lock);
        if (!e->head) break;
        Picture *pic = e->head;
        e->head = pic->next;
        if (!e->head) e->tail = NULL;
        e->queued--;
        int bitrate = e->new_bitrate;
        e->new_bitrate = 0;
        pthread_mutex_unlock(&e->lock);
        if (bitrate > 0) {
            e->param.rc.i_bitrate = e->param.rc.i_vbv_max_bitrate = e->param.rc.i_vbv_buffer_size = bitrate;
            x264_encoder_reconfig(e->x264, &e->param);
        }
        encode(env, e, pic);
        free(pic);
        pthread_mutex_lock(&e->lock);
    }
    pthread_mutex_unlock(&e->lock);
    while (x264_encoder_delayed_frames(e->x264) > 0) encode(env, e, NULL);
    if (e->null_eos) emit(env, e, 4, NULL, 0, e->last_pts, e->last_dts);
    (*e->vm)->DetachCurrentThread(e->vm);
    return NULL;
}

static void enc_init(JNIEnv *env, jobject thiz, jobject weak, const char *cls, int null_eos) {
    if (get(env, thiz)) return;
    Encoder *e = calloc(1, sizeof(Encoder));
    (*env)->GetJavaVM(env, &e->vm);
    jclass c = (*env)->FindClass(env, cls);
    e->cls = (*env)->NewGlobalRef(env, c);
    e->on_data = (*env)->GetStaticMethodID(env, c, "onDataEncode", "(Ljava/lang/Object;I[BJJ)V");
    e->weak = (*env)->NewGlobalRef(env, weak);
    e->null_eos = null_eos;
    pthread_mutex_init(&e->lock, NULL);
    pthread_cond_init(&e->cond, NULL);
    (*env)->SetLongField(env, thiz, instance_field(env, thiz), (jlong)(intptr_t)e);
}

/* quality 1..5 picks a faster..slower preset; mode 1 (live) tunes for zero latency. */
static jint enc_start(JNIEnv *env, jobject thiz, jint mode, jint fps, jfloat iinterval, jint bitrate,
        jint w, jint h, jint quality) {
    Encoder *e = get(env, thiz);
    if (!e || e->running) return -1;
    x264_param_t *p = &e->param;
    quality = quality < 1 ? 1 : quality > 5 ? 5 : quality;
    x264_param_default_preset(p, presets[quality - 1], mode == 1 ? "zerolatency" : NULL);
    p->i_log_level = X264_LOG_ERROR;
    p->i_csp = X264_CSP_I420;
    p->i_width = w;
    p->i_height = h;
    p->i_fps_num = fps > 0 ? fps : 25;
    p->i_fps_den = 1;
    p->i_timebase_num = 1;
    p->i_timebase_den = 1000000;
    p->i_keyint_max = iinterval * p->i_fps_num > 1 ? (int)(iinterval * p->i_fps_num) : 1;
    p->i_bframe = 0;
    p->rc.i_rc_method = X264_RC_ABR;
    p->rc.i_bitrate = p->rc.i_vbv_max_bitrate = p->rc.i_vbv_buffer_size = bitrate / 1000 > 0 ? bitrate / 1000 : 1;
    p->b_repeat_headers = 0;
    p->b_annexb = 1;
    e->x264 = x264_encoder_open(p);
    if (!e->x264) return -1;
    e->headers_sent = 0;
    e->stopping = 0;
    e->new_bitrate = 0;
    e->last_pts = e->last_dts = 0;
    e->running = 1;
    pthread_create(&e->thread, NULL, worker, e);
    return 0;
}

static jint enc_stop(JNIEnv *env, jobject thiz) {
    Encoder *e = get(env, thiz);
    if (!e || !e->running) return 0;
    pthread_mutex_lock(&e->lock);
    e->stopping = 1;
    pthread_cond_signal(&e->cond);
    pthread_mutex_unlock(&e->lock);
    pthread_join(e->thread, NULL);
    x264_encoder_close(e->x264);
    e->x264 = NULL;
    e->running = 0;
    return 0;
}

static jint enc_release(JNIEnv *env, jobject thiz) {
    Encoder *e = get(env, thiz);
    if (!e) return 0;
    enc_stop(env, thiz);
    (*env)->DeleteGlobalRef(env, e->cls);
    (*env)->DeleteGlobalRef(env, e->weak);
    pthread_mutex_destroy(&e->lock);
    pthread_cond_destroy(&e->cond);
    free(e);
    (*env)->SetLongField(env, thiz, instance_field(env, thiz), 0);
    return 0;
}

static void enc_set_bitrate(JNIEnv *env, jobject thiz, jint bitrate) {
    Encoder *e = get(env, thiz);
    if (!e) return;
    pthread_mutex_lock(&e->lock);
    e->new_bitrate = bitrate / 1000 > 0 ? bitrate / 1000 : 1;
    pthread_mutex_unlock(&e->lock);
}

static jint enc_fill(JNIEnv *env, jobject thiz, jbyteArray data, jlong pts) {
    Encoder *e = get(env, thiz);
    if (!e || !e->running || !data) return -1;
    size_t n = (size_t)e->param.i_width * e->param.i_height * 3 / 2;
    if ((*env)->GetArrayLength(env, data) < n) return -1;
    Picture *pic = malloc(sizeof(Picture) + n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)pic->data);
    pic->pts = pts;
    pic->next = NULL;
    pthread_mutex_lock(&e->lock);
    if (e->tail) e->tail->next = pic; else e->head = pic;
    e->tail = pic;
    e->queued++;
    pthread_cond_signal(&e->cond);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

static jint enc_buffer_size(JNIEnv *env, jobject thiz) {
    Encoder *e = get(env, thiz);
    if (!e) return 0;
    pthread_mutex_lock(&e->lock);
    int n = e->queued;
    pthread_mutex_unlock(&e->lock);
    return n;
}

#define ENCODER_JNI(CLS, NULL_EOS)                                                                   \
    JNIEXPORT void JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_initEncoder(          \
            JNIEnv *env, jobject thiz, jobject weak) {                                               \
        enc_init(env, thiz, weak, ENC_CLASS #CLS, NULL_EOS);                                         \
    }                                                                                                \
    JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_startEncoder(         \
            JNIEnv *env, jobject thiz, jint mode, jint fps, jfloat iinterval, jint bitrate, jint w,  \
            jint h, jint quality) {                                                                  \
        return enc_start(env, thiz, mode, fps, iinterval, bitrate, w, h, quality);                   \
    }                                                                                                \
    JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_stopEncoder(          \
            JNIEnv *env, jobject thiz) {                                                             \
        return enc_stop(env, thiz);                                                                  \
    }                                                                                                \
    JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_releaseEncoder(       \
            JNIEnv *env, jobject thiz) {                                                             \
        return enc_release(env, thiz);                                                               \
    }                                                                                                \
    JNIEXPORT void JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_setBitrate(           \
            JNIEnv *env, jobject thiz, jint bitrate) {                                               \
        enc_set_bitrate(env, thiz, bitrate);                                                         \
    }                                                                                                \
    JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_fillPicture(          \
            JNIEnv *env, jobject thiz, jbyteArray data, jlong pts) {                                 \
        return enc_fill(env, thiz, data, pts);                                                       \
    }                                                                                                \
    JNIEXPORT jint JNICALL Java_com_valrirel_fangyan_core_shooting_jni_##CLS##_getEncoderBufferSize( \
            JNIEnv *env, jobject thiz) {                                                             \
        return enc_buffer_size(env, thiz);                                                           \
    }

ENCODER_JNI(AvcSoftEncoder, 1)
ENCODER_JNI(AvcSoftEncoderBak, 0)
