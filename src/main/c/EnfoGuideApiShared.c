/*
 * Native request builders of EnfoGuideApi. Each returns "path" or "path|json" as EnfoGuideRequest
 * parses it: the path is resolved against the API root URL, the JSON (when present) is the POST
 * body. The strings carry only the path and the call's arguments.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define API(name) JNICALL Java_lt_lannenex_enfoguidebase_enfoguide_api_EnfoGuideApi_##name

/* A Java string as a JSON string literal (null as null). '|' is escaped as well, because it
 * separates the path from the body. */
static char *quote(JNIEnv *env, jstring str)
{
    const char *s;
    const unsigned char *c;
    char *out, *p;

    if (str == NULL)
        return strdup("null");
    s = (*env)->GetStringUTFChars(env, str, NULL);
    out = p = malloc(strlen(s) * 6 + 3);
    *p++ = '"';
    for (c = (const unsigned char *) s; *c; c++) {
        if (*c == '"' || *c == '\\') {
            *p++ = '\\';
            *p++ = *c;
        } else if (*c < 0x20 || *c == '|') {
            p += sprintf(p, "\\u%04x", *c);
        } else {
            *p++ = *c;
        }
    }
    *p++ = '"';
    *p = 0;
    (*env)->ReleaseStringUTFChars(env, str, s);
    return out;
}

/* A Java string holding JSON text, taken as it is. */
static char *raw(JNIEnv *env, jstring str)
{
    const char *s;
    char *out;

    if (str == NULL)
        return strdup("null");
    s = (*env)->GetStringUTFChars(env, str, NULL);
    out = strdup(s);
    (*env)->ReleaseStringUTFChars(env, str, s);
    return out;
}

static jstring build(JNIEnv *env, const char *format, ...)
{
    va_list args;
    int size;
    char *text;
    jstring result;

    va_start(args, format);
    size = vsnprintf(NULL, 0, format, args);
    va_end(args);
    text = malloc(size + 1);
    va_start(args, format);
    vsnprintf(text, size + 1, format, args);
    va_end(args);
    result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT jstring API(DownloadMedia)(JNIEnv *env, jobject self, jint mediaId)
{
    return build(env, "Media/DownloadMedia|{\"MediaId\":%d}", (int) mediaId);
}

JNIEXPORT jstring API(GetExhibitions)(JNIEnv *env, jobject self, jint museumId)
{
    return build(env, "Exhibitions/GetExhibitions|{\"MuseumId\":%d}", (int) museumId);
}

JNIEXPORT jstring API(GetMapZip)(JNIEnv *env, jobject self, jint museumId)
{
    return build(env, "Museums/GetMapZip|{\"MuseumId\":%d}", (int) museumId);
}

JNIEXPORT jstring API(GetMedia)(JNIEnv *env, jobject self, jint mediaId)
{
    return build(env, "Media/GetMedia/%d", (int) mediaId);
}

JNIEXPORT jstring API(GetMuseum)(JNIEnv *env, jobject self, jint museumId)
{
    return build(env, "Museums/GetMuseum/%d", (int) museumId);
}

JNIEXPORT jstring API(GetMuseums)(JNIEnv *env, jobject self, jstring search, jstring language)
{
    char *s = quote(env, search), *l = quote(env, language);
    jstring result = build(env, "Museums/GetMuseums|{\"Search\":%s,\"Language\":%s}", s, l);
    free(s);
    free(l);
    return result;
}

JNIEXPORT jstring API(GetMessage)(JNIEnv *env, jobject self, jint museumId, jstring hardwareId)
{
    char *h = quote(env, hardwareId);
    jstring result = build(env, "Messages/GetMessage|{\"MuseumId\":%d,\"HardwareId\":%s}", (int) museumId, h);
    free(h);
    return result;
}

JNIEXPORT jstring API(GetPaymentToken)(JNIEnv *env, jobject self, jint museumId, jstring hardwareId, jstring item)
{
    char *h = quote(env, hardwareId), *i = raw(env, item);
    jstring result = build(env, "Payments/GetPaymentToken|{\"MuseumId\":%d,\"HardwareId\":%s,\"Items\":%s}", (int) museumId, h, i);
    free(h);
    free(i);
    return result;
}

JNIEXPORT jstring API(ProcessPayment)(JNIEnv *env, jobject self, jint museumId, jstring hardwareId, jint orderId, jstring nonce)
{
    char *h = quote(env, hardwareId), *n = quote(env, nonce);
    jstring result = build(env, "Payments/ProcessPayment|{\"MuseumId\":%d,\"HardwareId\":%s,\"OrderId\":%d,\"Nonce\":%s}", (int) museumId, h, (int) orderId, n);
    free(h);
    free(n);
    return result;
}
