/*
 * Stand-in for the SDK's libffmpeg, RecorderJni part: the natives its callers use. ImgOverlay
 * blends an RGBA overlay into an RGBA frame and converts it to YUV420 (I420, NV12 or NV21),
 * ScaleI420 scales an I420 picture (both through Debian's libyuv), getVideoSizeBySps reads the
 * picture size from an H.264 SPS and MixPcm mixes 16-bit PCM with saturation.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libyuv/convert.h>
#include <libyuv/convert_from_argb.h>
#include <libyuv/scale.h>

#define RJNI(name) Java_com_valrirel_fangyan_core_shooting_jni_RecorderJni_##name

#define FORMAT_YUV420SP 25
#define FORMAT_NV21 26

static void blend(uint8_t *dst, int w, int h, const uint8_t *ov, int ow, int oh, int ox, int oy) {
    for (int y = 0; y < oh; y++) {
        int dy = oy + y;
        if (dy < 0 || dy >= h) continue;
        for (int x = 0; x < ow; x++) {
            int dx = ox + x;
            if (dx < 0 || dx >= w) continue;
            const uint8_t *s = ov + ((size_t)y * ow + x) * 4;
            uint8_t *d = dst + ((size_t)dy * w + dx) * 4;
            for (int c = 0; c < 3; c++) d[c] = (s[c] * s[3] + d[c] * (255 - s[3]) + 127) / 255;
        }
    }
}

JNIEXPORT jint JNICALL RJNI(ImgOverlay)(JNIEnv *env, jclass cls, jint w, jint h, jbyteArray src,
        jint ow, jint oh, jbyteArray ov, jint ox, jint oy, jbyteArray out, jint ostep) {
    size_t n = (size_t)w * h * 4;
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, src) < n
            || (*env)->GetArrayLength(env, out) < (size_t)w * h * 3 / 2)
        return -1;
    uint8_t *rgba = malloc(n);
    if (!rgba) return -1;
    (*env)->GetByteArrayRegion(env, src, 0, n, (jbyte *)rgba);
    if (ov && ow > 0 && oh > 0 && (*env)->GetArrayLength(env, ov) >= ow * oh * 4) {
        jbyte *o = (*env)->GetByteArrayElements(env, ov, NULL);
        blend(rgba, w, h, (uint8_t *)o, ow, oh, ox, oy);
        (*env)->ReleaseByteArrayElements(env, ov, o, JNI_ABORT);
    }
    uint8_t *y = (uint8_t *)(*env)->GetByteArrayElements(env, out, NULL);
    uint8_t *uv = y + (size_t)w * h;
    if (ostep == FORMAT_YUV420SP)
        ABGRToNV12(rgba, w * 4, y, w, uv, w, w, h);
    else if (ostep == FORMAT_NV21)
        ABGRToNV21(rgba, w * 4, y, w, uv, w, w, h);
    else
        ABGRToI420(rgba, w * 4, y, w, uv, w / 2, uv + (size_t)w * h / 4, w / 2, w, h);
    (*env)->ReleaseByteArrayElements(env, out, (jbyte *)y, 0);
    free(rgba);
    return 0;
}

JNIEXPORT jint JNICALL RJNI(ScaleI420)(JNIEnv *env, jclass cls, jint sw, jint sh, jint dw, jint dh,
        jbyteArray in, jbyteArray out) {
    if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0
            || (*env)->GetArrayLength(env, in) < (size_t)sw * sh * 3 / 2
            || (*env)->GetArrayLength(env, out) < (size_t)dw * dh * 3 / 2)
        return -1;
    uint8_t *s = (uint8_t *)(*env)->GetByteArrayElements(env, in, NULL);
    uint8_t *d = (uint8_t *)(*env)->GetByteArrayElements(env, out, NULL);
    size_t ss = (size_t)sw * sh, ds = (size_t)dw * dh;
    int ret = I420Scale(s, sw, s + ss, sw / 2, s + ss * 5 / 4, sw / 2, sw, sh,
                        d, dw, d + ds, dw / 2, d + ds * 5 / 4, dw / 2, dw, dh, kFilterBox);
    (*env)->ReleaseByteArrayElements(env, in, (jbyte *)s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, (jbyte *)d, 0);
    return ret;
}

typedef struct { const uint8_t *p; size_t n, bit; } Bits;

static unsigned bit1(Bits *b) {
    if (b->bit >= b->n * 8) return 0;
    unsigned v = (b->p[b->bit >> 3] >> (7 - (b->bit & 7))) & 1;
    b->bit++;
    return v;
}

static unsigned bits(Bits *b, int k) {
    unsigned v = 0;
    while (k--) v = v << 1 | bit1(b);
    return v;
}

static unsigned ue(Bits *b) {
    int z = 0;
    while (!bit1(b) && z < 32) z++;
    return ((1u << z) - 1) + bits(b, z);
}

static int se(Bits *b) {
    unsigned k = ue(b);
    return (k & 1) ? (int)((k + 1) / 2) : -(int)(k / 2);
}

/* Width and height from the first SPS NAL of an Annex-B buffer; 0 when there is none. */
static int sps_size(const uint8_t *p, size_t n, int *w, int *h) {
    size_t i = 0;
    while (i + 3 < n && !(p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1 && (p[i + 3] & 0x1f) == 7)) i++;
    if (i + 3 >= n) return 0;
    uint8_t *rbsp = malloc(n);
    size_t m = 0, zeros = 0;
    for (i += 4; i < n; i++) {
        if (zeros >= 2 && p[i] == 3) { zeros = 0; continue; }
        zeros = p[i] == 0 ? zeros + 1 : 0;
        rbsp[m++] = p[i];
    }
    Bits b = { rbsp, m, 0 };
    unsigned profile = bits(&b, 8);
    bits(&b, 16);
    ue(&b);
    unsigned chroma = 1;
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
            || profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138
            || profile == 139 || profile == 134 || profile == 135) {
        chroma = ue(&b);
        if (chroma == 3) bit1(&b);
        ue(&b);
        ue(&b);
        bit1(&b);
        if (bit1(&b)) {
            for (int l = 0; l < (chroma == 3 ? 12 : 8); l++) {
                if (!bit1(&b)) continue;
                int last = 8, next = 8;
                for (int j = 0; j < (l < 6 ? 16 : 64); j++) {
                    if (next) next = (last + se(&b) + 256) % 256;
                    if (next) last = next;
                }
            }
        }
    }
    ue(&b);
    unsigned poc = ue(&b);
    if (poc == 0) {
        ue(&b);
    } else if (poc == 1) {
        bit1(&b);
        se(&b);
        se(&b);
        for (unsigned k = ue(&b); k > 0; k--) se(&b);
    }
    ue(&b);
    bit1(&b);
    unsigned mbw = ue(&b) + 1, mbh = ue(&b) + 1, frame_mbs_only = bit1(&b);
    if (!frame_mbs_only) bit1(&b);
    bit1(&b);
    int width = mbw * 16, height = (2 - frame_mbs_only) * mbh * 16;
    if (bit1(&b)) {
        int cx = chroma == 1 || chroma == 2 ? 2 : 1;
        int cy = (chroma == 1 ? 2 : 1) * (2 - frame_mbs_only);
        unsigned l = ue(&b), r = ue(&b), t = ue(&b), bo = ue(&b);
        width -= (l + r) * cx;
        height -= (t + bo) * cy;
    }
    free(rbsp);
    *w = width;
    *h = height;
    return 1;
}

JNIEXPORT void JNICALL RJNI(getVideoSizeBySps)(JNIEnv *env, jclass cls, jbyteArray sps, jintArray wh) {
    if (!sps || !wh || (*env)->GetArrayLength(env, wh) < 2) return;
    jsize n = (*env)->GetArrayLength(env, sps);
    jbyte *p = (*env)->GetByteArrayElements(env, sps, NULL);
    jint size[2];
    if (sps_size((uint8_t *)p, n, &size[0], &size[1]))
        (*env)->SetIntArrayRegion(env, wh, 0, 2, size);
    (*env)->ReleaseByteArrayElements(env, sps, p, JNI_ABORT);
}

/* A size of 0 (what the callers pass) mixes the whole buffers. */
JNIEXPORT jint JNICALL RJNI(MixPcm)(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jint size,
        jbyteArray dst) {
    jsize n = (*env)->GetArrayLength(env, a);
    if ((*env)->GetArrayLength(env, b) < n) n = (*env)->GetArrayLength(env, b);
    if ((*env)->GetArrayLength(env, dst) < n) n = (*env)->GetArrayLength(env, dst);
    if (size > 0 && size < n) n = size;
    int16_t *pa = malloc(n + 2), *pb = malloc(n + 2);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)pa);
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)pb);
    for (jsize i = 0; i < n / 2; i++) {
        int s = pa[i] + pb[i];
        pa[i] = s > INT16_MAX ? INT16_MAX : s < INT16_MIN ? INT16_MIN : s;
    }
    (*env)->SetByteArrayRegion(env, dst, 0, n / 2 * 2, (jbyte *)pa);
    free(pa);
    free(pb);
    return 0;
}
