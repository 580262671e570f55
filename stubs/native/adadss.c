/* Stand-in for the native library "adadss" that nxplib.NxpCynelinUtil loads: the card key documents,
   the offline-record keys and the session key of cynelinFun1, read from the stand-ins' settings
   (setting.h); bamChuoi and cynelinFun2 (no callers) hand back what they are given. */
#include "setting.h"

#define KEY(name) JNIEXPORT jstring JNICALL Java_com_cynelin_nxplib_NxpCynelinUtil_##name(JNIEnv *env, jobject self) \
    { return setting(env, "adadss." #name); }
KEY(keydoc)
KEY(keydoc4)
KEY(keydoc6)
KEY(keyMaHoaOfflineDevice)
KEY(keyMaHoaOfflineThe)

JNIEXPORT jstring JNICALL Java_com_cynelin_nxplib_NxpCynelinUtil_cynelinFun1(JNIEnv *env, jobject self,
        jstring data, jstring user, jstring timeLogin, jstring email, jstring avatar, jstring linkQR,
        jstring firebaseToken, jstring maSoThue, jstring birthday, jstring phone, jstring secssion) {
    return setting(env, "adadss.cynelinFun1");
}
JNIEXPORT jstring JNICALL Java_com_cynelin_nxplib_NxpCynelinUtil_bamChuoi(JNIEnv *env, jobject self, jstring src) { return src; }
JNIEXPORT jstring JNICALL Java_com_cynelin_nxplib_NxpCynelinUtil_cynelinFun2(JNIEnv *env, jobject self, jstring src) { return src; }
