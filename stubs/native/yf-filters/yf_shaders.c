/*
 * STAND-IN for libyf-filters, the SDK's native library that holds the effect shaders of
 * com.dravilix.encoder.filter.YfShaders. Their text is hidden from a reader in the real library
 * and is not written here: every getter answers an empty string, so the filters load and run,
 * and GL reports that their program does not compile.
 */
#include <jni.h>

#define SHADER_GETTER(name) \
    JNIEXPORT jstring JNICALL Java_com_dravilix_encoder_filter_YfShaders_##name(JNIEnv *env, jclass cls) \
    { \
        (void) cls; \
        return (*env)->NewStringUTF(env, ""); \
    }

SHADER_GETTER(getBaseVertexShader)
SHADER_GETTER(getBaseFragmentShader)
SHADER_GETTER(getBaseMatrixVertexShader)
SHADER_GETTER(getBeautyFragmentShader)
SHADER_GETTER(getWaveFragmentShader)
SHADER_GETTER(getTartanFragmentShader)
SHADER_GETTER(getMirrorFragmentShader)
SHADER_GETTER(getShakeFragmentShader)
SHADER_GETTER(getEdgeVertexShader)
SHADER_GETTER(getEdgeFragmentShader)
SHADER_GETTER(getSoulDazzleFragmentShader)
