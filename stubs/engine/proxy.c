/*
 * Stand-in for libproxy-lib, the accelerator's native proxy engine, which can't be had here.
 * It keeps the Manager that registers it, logs what it is given through Manager.cLog, and
 * reports back as the engine does: a free-trial session (vpnType 5) starts, with the dns and
 * proxy_ip of the first server in its servers argument; a paid session (1 or 3) would need the
 * accelerator's login server to check the account, which can't be reached, so it is refused as
 * overdue and stopped. stopProxy reports the stop. It carries no traffic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jobject manager;

static void call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, manager);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, manager, method, args);
    va_end(args);
}

/* copies the string value of "key" in the JSON text into out, or "" */
static void json_value(const char *json, const char *key, char *out, size_t size)
{
    char pattern[64];
    const char *p;
    size_t n = 0;
    snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
    p = strstr(json, pattern);
    if (p) {
        p += strlen(pattern);
        while (p[n] && p[n] != '"' && n + 1 < size) {
            n++;
        }
        memcpy(out, p, n);
    }
    out[n] = '\0';
}

JNIEXPORT void JNICALL Java_app_core_Manager_regJNIEnv(JNIEnv *env, jobject self)
{
    if (manager) {
        (*env)->DeleteGlobalRef(env, manager);
    }
    manager = (*env)->NewGlobalRef(env, self);
}

JNIEXPORT void JNICALL Java_app_core_Manager_startProxy(JNIEnv *env, jobject self, jstring account,
        jstring id, jstring loginCert, jint vpnType, jstring servers, jstring natIpList, jint mode)
{
    const char *acc = (*env)->GetStringUTFChars(env, account, NULL);
    const char *srv = (*env)->GetStringUTFChars(env, servers, NULL);
    const char *nat = (*env)->GetStringUTFChars(env, natIpList, NULL);
    size_t size = strlen(acc) + strlen(srv) + strlen(nat) + 256;
    char *line = malloc(size), text[512], dns[64], proxy_ip[64];

    snprintf(line, size, "startProxy account=%s vpnType=%d mode=%d servers=%s natIpList=%s",
             acc, (int)vpnType, (int)mode, srv, nat);
    call(env, "cLog", "(ILjava/lang/String;)V", 105, (*env)->NewStringUTF(env, line));
    free(line);

    if (vpnType == 5) {
        json_value(srv, "dns", dns, sizeof dns);
        json_value(srv, "proxy_ip", proxy_ip, sizeof proxy_ip);
        snprintf(text, sizeof text, "{\"type\":\"_start_json\",\"dns\":\"%s\",\"proxy_ip\":\"%s\"}", dns, proxy_ip);
        call(env, "proxyMessage", "(JJLjava/lang/String;)V", (jlong)1, (jlong)0, (*env)->NewStringUTF(env, text));
    } else if (vpnType == 1 || vpnType == 3) {
        call(env, "sendJson", "(Ljava/lang/String;)V",
             (*env)->NewStringUTF(env, "{\"type\":\"login\",\"error\":\"overdue\"}"));
        call(env, "proxyMessage", "(JJLjava/lang/String;)V", (jlong)2, (jlong)0, (*env)->NewStringUTF(env, ""));
    }

    (*env)->ReleaseStringUTFChars(env, account, acc);
    (*env)->ReleaseStringUTFChars(env, servers, srv);
    (*env)->ReleaseStringUTFChars(env, natIpList, nat);
}

JNIEXPORT void JNICALL Java_app_core_Manager_stopProxy(JNIEnv *env, jobject self)
{
    call(env, "proxyMessage", "(JJLjava/lang/String;)V", (jlong)2, (jlong)0, (*env)->NewStringUTF(env, ""));
}
