/*
 * Stand-in for libK2Pagent, the agent that relays a live push over UDP to the maker's relay
 * servers (which cannot be had). It relays nothing: GetUrl gives back the URL the agent was
 * created with, so the muxer pushes there directly, and there is no run info (null) and no
 * speed report.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

struct agent {
    char *url;
};

JNIEXPORT jlong JNICALL Java_com_dravilix_net_K2Pagent_CreateObj(JNIEnv *env, jobject obj,
        jstring url, jint peerid, jbyteArray peerip, jint servertype, jint flags, jint status,
        jint data)
{
    struct agent *a = calloc(1, sizeof(*a));
    const char *s = (*env)->GetStringUTFChars(env, url, NULL);
    a->url = strdup(s);
    (*env)->ReleaseStringUTFChars(env, url, s);
    return (jlong)(intptr_t)a;
}

JNIEXPORT void JNICALL Java_com_dravilix_net_K2Pagent_DestroyObj(JNIEnv *env, jobject obj,
        jlong ptr)
{
    struct agent *a = (struct agent *)(intptr_t)ptr;
    free(a->url);
    free(a);
}

JNIEXPORT jint JNICALL Java_com_dravilix_net_K2Pagent_Init(JNIEnv *env, jobject obj, jlong ptr)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_dravilix_net_K2Pagent_GetUrl(JNIEnv *env, jobject obj,
        jlong ptr)
{
    return (*env)->NewStringUTF(env, ((struct agent *)(intptr_t)ptr)->url);
}

JNIEXPORT jint JNICALL Java_com_dravilix_net_K2Pagent_version(JNIEnv *env, jobject obj,
        jlong ptr)
{
    return 1;
}

JNIEXPORT jobject JNICALL Java_com_dravilix_net_K2Pagent_GetRunInfo(JNIEnv *env, jobject obj,
        jlong ptr)
{
    return NULL;
}
