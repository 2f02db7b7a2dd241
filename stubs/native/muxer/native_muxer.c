/*
 * Stand-in for the SDK's libmuxer: the natives of NativeMuxer. Packets are queued by the senders
 * and written by a worker thread with Debian's libavformat: an mp4 file for a local path, FLV for
 * a stream URL (rtmp://). The worker reports onMuxStart/onMuxSuccess once the output is open,
 * onMuxUploadSpeed each second while pushing, onMuxError (RecorderJni.ERR_* codes) on failure and
 * onMuxFinished once stop has written the queue and the trailer; stop returns after that, so the
 * file is complete when it returns. The header waits for the codec config packets (flags 2:
 * SPS/PPS, AudioSpecificConfig) of the streams the stream type names.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libavformat/avformat.h>

#define MUXER_CLASS "com/valrirel/fangyan/core/shooting/jni/NativeMuxer"
#define MJNI(name) Java_com_valrirel_fangyan_core_shooting_jni_NativeMuxer_##name

enum { ERR_RTMP_HANDSHAKE, ERR_CLOSE, ERR_RTMP_CLOSE, ERR_WRITEHEADER, ERR_RTMP_UPLOAD, ERR_MEM_ALLOC,
       ERR_NEW_VIDEOSTREAM, ERR_NEW_AUDIOSTREAM, ERR_WRITE_MP4, ERR_CREATE_MP4 };

#define RECORD_MSG_IP_ADDR 100

typedef struct Packet {
    struct Packet *next;
    int video, flags, size;
    int64_t pts, dts;
    uint8_t data[];
} Packet;

typedef struct {
    JavaVM *vm;
    jclass cls;
    jobject weak;
    jmethodID on_start, on_error, on_speed, on_success, on_finished, on_event;
    char *url;
    int frame_encoder, width, height, fps, bitrate, stream_type;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread;
    int has_thread, stopping, aborted, failed, wait_key;
    Packet *head, *tail;
    uint8_t *vcfg, *acfg;
    int vcfg_len, acfg_len;
} Muxer;

static jfieldID instance_fid;

static Muxer *get(JNIEnv *env, jobject thiz) {
    return (Muxer *)(intptr_t)(*env)->GetLongField(env, thiz, instance_fid);
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void report_error(JNIEnv *env, Muxer *m, int code, int averr) {
    char msg[AV_ERROR_MAX_STRING_SIZE] = "";
    av_strerror(averr, msg, sizeof msg);
    jstring s = (*env)->NewStringUTF(env, msg);
    pthread_mutex_lock(&m->lock);
    m->failed = 1;
    pthread_mutex_unlock(&m->lock);
    (*env)->CallStaticVoidMethod(env, m->cls, m->on_error, m->weak, code, s);
    check(env);
    (*env)->DeleteLocalRef(env, s);
}

static void report_ip(JNIEnv *env, Muxer *m) {
    char host[256];
    int port;
    struct addrinfo hints = { .ai_family = AF_INET }, *res;
    av_url_split(NULL, 0, NULL, 0, host, sizeof host, &port, NULL, 0, m->url);
    if (getaddrinfo(host, NULL, &hints, &res) != 0) return;
    struct in_addr addr = ((struct sockaddr_in *)res->ai_addr)->sin_addr;
    freeaddrinfo(res);
    jstring s = (*env)->NewStringUTF(env, inet_ntoa(addr));
    (*env)->CallStaticVoidMethod(env, m->cls, m->on_event, m->weak, RECORD_MSG_IP_ADDR,
                                 (jint)ntohl(addr.s_addr), 0, s);
    check(env);
    (*env)->DeleteLocalRef(env, s);
}

static int interrupted(void *arg) {
    return ((Muxer *)arg)->aborted;
}

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int audio_config(AVCodecParameters *par, const uint8_t *asc, int len) {
    static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                                 16000, 12000, 11025, 8000, 7350 };
    if (len < 2) return -1;
    int index = (asc[0] & 7) << 1 | asc[1] >> 7;
    par->sample_rate = index < 13 ? rates[index] : 44100;
    av_channel_layout_default(&par->ch_layout, (asc[1] >> 3) & 15);
    par->frame_size = 1024;
    return 0;
}

static AVStream *add_stream(AVFormatContext *oc, enum AVCodecID id, const uint8_t *cfg, int len) {
    AVStream *st = avformat_new_stream(oc, NULL);
    if (!st || !(st->codecpar->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE))) return NULL;
    memcpy(st->codecpar->extradata, cfg, len);
    st->codecpar->extradata_size = len;
    st->codecpar->codec_id = id;
    st->time_base = (AVRational){ 1, 1000000 };
    return st;
}

static void *worker(void *arg) {
    Muxer *m = arg;
    JNIEnv *env;
    (*m->vm)->AttachCurrentThreadAsDaemon(m->vm, (void **)&env, NULL);
    int live = strstr(m->url, "://") != NULL && strncmp(m->url, "file:", 5) != 0;
    AVFormatContext *oc = NULL;
    AVStream *vs = NULL, *as = NULL;
    int ret = avformat_alloc_output_context2(&oc, NULL, live ? "flv" : "mp4", m->url);
    if (ret < 0) {
        report_error(env, m, ERR_MEM_ALLOC, ret);
        goto done;
    }
    oc->interrupt_callback = (AVIOInterruptCB){ interrupted, m };
    ret = avio_open2(&oc->pb, m->url, AVIO_FLAG_WRITE, &oc->interrupt_callback, NULL);
    if (ret < 0) {
        report_error(env, m, live ? ERR_RTMP_HANDSHAKE : ERR_CREATE_MP4, ret);
        goto done;
    }
    jstring url = (*env)->NewStringUTF(env, m->url);
    (*env)->CallStaticVoidMethod(env, m->cls, m->on_start, m->weak, url);
    check(env);
    (*env)->DeleteLocalRef(env, url);
    if (live) report_ip(env, m);
    (*env)->CallStaticVoidMethod(env, m->cls, m->on_success, m->weak);
    check(env);

    int header = 0, want_video = m->stream_type != 2, want_audio = m->stream_type != 1;
    int64_t base = 0, bytes = 0, last_report = now_ms();
    pthread_mutex_lock(&m->lock);
    for (;;) {
        int ready = (!want_video || m->vcfg) && (!want_audio || m->acfg);
        while (!m->aborted && !m->stopping && !(m->head && (header || ready))) {
            pthread_cond_wait(&m->cond, &m->lock);
            ready = (!want_video || m->vcfg) && (!want_audio || m->acfg);
        }
        if (m->aborted) break;
        if (!header && (ready || (m->stopping && (m->vcfg || m->acfg)))) {
            if (want_video && m->vcfg) {
                vs = add_stream(oc, m->frame_encoder == 1 ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264,
                                m->vcfg, m->vcfg_len);
                if (!vs) {
                    pthread_mutex_unlock(&m->lock);
                    report_error(env, m, ERR_NEW_VIDEOSTREAM, AVERROR(ENOMEM));
                    goto done;
                }
                vs->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
                vs->codecpar->width = m->width;
                vs->codecpar->height = m->height;
                vs->codecpar->bit_rate = m->bitrate;
                vs->avg_frame_rate = (AVRational){ m->fps, 1 };
            }
            if (want_audio && m->acfg) {
                as = add_stream(oc, AV_CODEC_ID_AAC, m->acfg, m->acfg_len);
                if (!as || audio_config(as->codecpar, m->acfg, m->acfg_len) < 0) {
                    pthread_mutex_unlock(&m->lock);
                    report_error(env, m, ERR_NEW_AUDIOSTREAM, AVERROR(EINVAL));
                    goto done;
                }
                as->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
            }
            Packet *first = m->head;
            while (first && !(first->video ? vs : as)) first = first->next;
            base = first ? first->dts : 0;
            pthread_mutex_unlock(&m->lock);
            AVDictionary *opts = NULL;
            if (live) av_dict_set(&opts, "flvflags", "no_duration_filesize", 0);
            ret = avformat_write_header(oc, &opts);
            av_dict_free(&opts);
            if (ret < 0) {
                report_error(env, m, ERR_WRITEHEADER, ret);
                goto done;
            }
            header = 1;
            pthread_mutex_lock(&m->lock);
            continue;
        }
        if (!header || !m->head) break;
        Packet *p = m->head;
        m->head = p->next;
        if (!m->head) m->tail = NULL;
        pthread_mutex_unlock(&m->lock);
        AVStream *st = p->video ? vs : as;
        ret = 0;
        if (st) {
            AVPacket *pkt = av_packet_alloc();
            pkt->data = p->data;
            pkt->size = p->size;
            pkt->stream_index = st->index;
            pkt->pts = p->pts - base;
            pkt->dts = p->dts - base;
            if (pkt->dts > pkt->pts) pkt->pts = pkt->dts;
            pkt->flags = !p->video || (p->flags & 1) ? AV_PKT_FLAG_KEY : 0;
            av_packet_rescale_ts(pkt, (AVRational){ 1, 1000000 }, st->time_base);
            ret = av_interleaved_write_frame(oc, pkt);
            av_packet_free(&pkt);
            bytes += p->size;
        }
        free(p);
        if (ret < 0) {
            report_error(env, m, live ? ERR_RTMP_UPLOAD : ERR_WRITE_MP4, ret);
            goto done;
        }
        if (live && now_ms() - last_report >= 1000) {
            (*env)->CallStaticVoidMethod(env, m->cls, m->on_speed, m->weak,
                                         (jint)(bytes * 8 / (now_ms() - last_report)));
            check(env);
            bytes = 0;
            last_report = now_ms();
        }
        pthread_mutex_lock(&m->lock);
    }
    pthread_mutex_unlock(&m->lock);
    if (m->aborted) goto done;
    int64_t size = 0;
    ret = header ? av_write_trailer(oc) : AVERROR_INVALIDDATA;
    if (ret >= 0) size = avio_size(oc->pb);
    if (avio_closep(&oc->pb) < 0 && ret >= 0) {
        report_error(env, m, live ? ERR_RTMP_CLOSE : ERR_CLOSE, AVERROR(EIO));
        goto done;
    }
    jstring done_url = (*env)->NewStringUTF(env, m->url);
    (*env)->CallStaticVoidMethod(env, m->cls, m->on_finished, m->weak, done_url,
                                 ret < 0 ? 0 : (jint)(size / 1024 > 0 ? size / 1024 : 1));
    check(env);
    (*env)->DeleteLocalRef(env, done_url);
done:
    if (oc) avio_closep(&oc->pb);
    avformat_free_context(oc);
    (*m->vm)->DetachCurrentThread(m->vm);
    return NULL;
}

static void clear_queue(Muxer *m) {
    while (m->head) {
        Packet *next = m->head->next;
        free(m->head);
        m->head = next;
    }
    m->tail = NULL;
}

static void join(Muxer *m) {
    if (m->has_thread) pthread_join(m->thread, NULL);
    m->has_thread = 0;
}

/* Lets the worker write what is queued and the trailer, and waits for it. */
static void finish(Muxer *m) {
    pthread_mutex_lock(&m->lock);
    m->stopping = 1;
    pthread_cond_signal(&m->cond);
    pthread_mutex_unlock(&m->lock);
    join(m);
}

JNIEXPORT void JNICALL MJNI(init)(JNIEnv *env, jobject thiz, jobject weak) {
    Muxer *m = calloc(1, sizeof(Muxer));
    jclass c = (*env)->FindClass(env, MUXER_CLASS);
    avformat_network_init();
    (*env)->GetJavaVM(env, &m->vm);
    m->cls = (*env)->NewGlobalRef(env, c);
    m->weak = (*env)->NewGlobalRef(env, weak);
    m->on_start = (*env)->GetStaticMethodID(env, c, "onMuxStart", "(Ljava/lang/Object;Ljava/lang/String;)V");
    m->on_error = (*env)->GetStaticMethodID(env, c, "onMuxError", "(Ljava/lang/Object;ILjava/lang/String;)V");
    m->on_speed = (*env)->GetStaticMethodID(env, c, "onMuxUploadSpeed", "(Ljava/lang/Object;I)V");
    m->on_success = (*env)->GetStaticMethodID(env, c, "onMuxSuccess", "(Ljava/lang/Object;)V");
    m->on_finished = (*env)->GetStaticMethodID(env, c, "onMuxFinished", "(Ljava/lang/Object;Ljava/lang/String;I)V");
    m->on_event = (*env)->GetStaticMethodID(env, c, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    pthread_mutex_init(&m->lock, NULL);
    pthread_cond_init(&m->cond, NULL);
    instance_fid = (*env)->GetFieldID(env, c, "mInstance", "J");
    (*env)->SetLongField(env, thiz, instance_fid, (jlong)(intptr_t)m);
}

static jint int_field(JNIEnv *env, jobject obj, jclass c, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, c, name, "I"));
}

JNIEXPORT jint JNICALL MJNI(setParameters)(JNIEnv *env, jobject thiz, jobject params) {
    Muxer *m = get(env, thiz);
    jclass c = (*env)->GetObjectClass(env, params);
    jstring url = (*env)->GetObjectField(env, params, (*env)->GetFieldID(env, c, "url", "Ljava/lang/String;"));
    if (!m || !url) return 0;
    const char *s = (*env)->GetStringUTFChars(env, url, NULL);
    free(m->url);
    m->url = strdup(s);
    (*env)->ReleaseStringUTFChars(env, url, s);
    m->frame_encoder = int_field(env, params, c, "frameEncoder");
    m->width = int_field(env, params, c, "frameWidth");
    m->height = int_field(env, params, c, "frameHeight");
    m->fps = int_field(env, params, c, "frameRate");
    m->bitrate = int_field(env, params, c, "frameBitRate");
    m->stream_type = int_field(env, params, c, "streamType");
    return 1;
}

/* mode is the encoder mode; the output is chosen by the URL. */
JNIEXPORT jint JNICALL MJNI(start)(JNIEnv *env, jobject thiz, jint mode) {
    Muxer *m = get(env, thiz);
    if (!m || !m->url) return 0;
    finish(m);
    clear_queue(m);
    free(m->vcfg);
    free(m->acfg);
    m->vcfg = m->acfg = NULL;
    m->stopping = m->aborted = m->failed = m->wait_key = 0;
    if (pthread_create(&m->thread, NULL, worker, m) != 0) return 0;
    m->has_thread = 1;
    return 1;
}

static jint queue_packet(JNIEnv *env, Muxer *m, int video, jint flags, jint size, jbyteArray data, jlong pts, jlong dts) {
    if (!m || !data || size < 0 || size > (*env)->GetArrayLength(env, data)) return 0;
    pthread_mutex_lock(&m->lock);
    int ok = m->has_thread && !m->failed && !m->stopping;
    if (ok && (flags & 2)) {
        uint8_t **cfg = video ? &m->vcfg : &m->acfg;
        free(*cfg);
        *cfg = malloc(size);
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)*cfg);
        *(video ? &m->vcfg_len : &m->acfg_len) = size;
    } else if (ok && size > 0 && !(video && m->wait_key && !(flags & 1))) {
        Packet *p = malloc(sizeof(Packet) + size);
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)p->data);
        p->video = video;
        p->flags = flags;
        p->size = size;
        p->pts = pts;
        p->dts = dts;
        p->next = NULL;
        if (m->tail) m->tail->next = p; else m->head = p;
        m->tail = p;
        if (video) m->wait_key = 0;
    }
    pthread_cond_signal(&m->cond);
    pthread_mutex_unlock(&m->lock);
    return ok;
}

JNIEXPORT jint JNICALL MJNI(sendFrameData)(JNIEnv *env, jobject thiz, jint flags, jint size,
        jbyteArray data, jlong pts, jlong dts) {
    return queue_packet(env, get(env, thiz), 1, flags, size, data, pts, dts);
}

JNIEXPORT jint JNICALL MJNI(sendAudioData)(JNIEnv *env, jobject thiz, jint flags, jint size,
        jbyteArray data, jlong pts, jlong dts, jint channel) {
    return queue_packet(env, get(env, thiz), 0, flags, size, data, pts, dts);
}

/* Returns once the queue and the trailer are written, so the file is complete. */
JNIEXPORT jint JNICALL MJNI(stop)(JNIEnv *env, jobject thiz) {
    Muxer *m = get(env, thiz);
    if (!m) return 0;
    finish(m);
    return 1;
}

JNIEXPORT jint JNICALL MJNI(release)(JNIEnv *env, jobject thiz) {
    Muxer *m = get(env, thiz);
    if (!m) return 1;
    pthread_mutex_lock(&m->lock);
    m->aborted = 1;
    pthread_cond_signal(&m->cond);
    pthread_mutex_unlock(&m->lock);
    join(m);
    clear_queue(m);
    free(m->vcfg);
    free(m->acfg);
    free(m->url);
    (*env)->DeleteGlobalRef(env, m->cls);
    (*env)->DeleteGlobalRef(env, m->weak);
    pthread_mutex_destroy(&m->lock);
    pthread_cond_destroy(&m->cond);
    free(m);
    (*env)->SetLongField(env, thiz, instance_fid, 0);
    return 1;
}

/* Milliseconds between the oldest and the newest packet not yet written. */
JNIEXPORT jint JNICALL MJNI(getPktBufferMs)(JNIEnv *env, jobject thiz) {
    Muxer *m = get(env, thiz);
    if (!m) return 0;
    pthread_mutex_lock(&m->lock);
    int ms = m->head && m->tail->dts > m->head->dts ? (int)((m->tail->dts - m->head->dts) / 1000) : 0;
    pthread_mutex_unlock(&m->lock);
    return ms;
}

/* 0 drops the queued video, 1 every queued packet; video resumes at the next key frame. */
JNIEXPORT void JNICALL MJNI(dropPkts)(JNIEnv *env, jobject thiz, jint drop) {
    Muxer *m = get(env, thiz);
    if (!m) return;
    pthread_mutex_lock(&m->lock);
    Packet **pp = &m->head;
    m->tail = NULL;
    while (*pp) {
        Packet *p = *pp;
        if (drop == 1 || p->video) {
            *pp = p->next;
            free(p);
        } else {
            m->tail = p;
            pp = &p->next;
        }
    }
    m->wait_key = 1;
    pthread_mutex_unlock(&m->lock);
}
