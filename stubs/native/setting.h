/* Stand-in helper shared by card.c and adadss.c: reads one value from the stand-ins' settings file,
   whose path is the Java system property vivimass.settings (default stubs/stand-in.properties). */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jstring setting(JNIEnv *env, const char *key) {
    char path[1024] = "stubs/stand-in.properties", line[1024];
    size_t n = strlen(key);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring p = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "vivimass.settings"));
    if (p != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, p, NULL);
        snprintf(path, sizeof path, "%s", s);
        (*env)->ReleaseStringUTFChars(env, p, s);
    }
    FILE *f = fopen(path, "r");
    while (f != NULL && fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, key, n) == 0 && line[n] == '=') {
            line[strcspn(line, "\r\n")] = 0;
            fclose(f);
            return (*env)->NewStringUTF(env, line + n + 1);
        }
    }
    if (f != NULL) fclose(f);
    return (*env)->NewStringUTF(env, "");
}
