/* Stand-in for the native library "card" that base.MyApplication loads: the request prefix and the
   three TripleDES keys of the request envelope, read from the stand-ins' settings (setting.h). */
#include "setting.h"

JNIEXPORT jstring JNICALL Java_com_cynelin_vivimass_base_MyApplication_prefix(JNIEnv *env, jobject self) { return setting(env, "card.prefix"); }
JNIEXPORT jstring JNICALL Java_com_cynelin_vivimass_base_MyApplication_key1(JNIEnv *env, jobject self) { return setting(env, "card.key1"); }
JNIEXPORT jstring JNICALL Java_com_cynelin_vivimass_base_MyApplication_key2(JNIEnv *env, jobject self) { return setting(env, "card.key2"); }
JNIEXPORT jstring JNICALL Java_com_cynelin_vivimass_base_MyApplication_key3(JNIEnv *env, jobject self) { return setting(env, "card.key3"); }
