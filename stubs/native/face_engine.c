/*
 * Stand-in for the face library's native engine libface_engine.so (the JNI functions that
 * NativeFaceDetector and NativeFaceEmbedder declare). The real detector, landmarker and embedder
 * models can't be had: the stand-in keeps a copy of each model buffer it is given, finds no face in
 * any frame (an empty List<Face>) and gives an empty embedding (an empty Vector<Float>). Loading a
 * model by asset name is not supported (handle 0).
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct {
    jsize size;
    jbyte *data;
} model_t;

static jlong copy_buffer(JNIEnv *env, jbyteArray buffer) {
    model_t *model = calloc(1, sizeof(model_t));
    if (model == NULL) {
        return 0;
    }
    if (buffer != NULL) {
        model->size = (*env)->GetArrayLength(env, buffer);
        model->data = malloc(model->size > 0 ? model->size : 1);
        (*env)->GetByteArrayRegion(env, buffer, 0, model->size, model->data);
    }
    return (jlong) (intptr_t) model;
}

static void free_model(jlong handle) {
    model_t *model = (model_t *) (intptr_t) handle;
    if (model != NULL) {
        free(model->data);
        free(model);
    }
}

static jobject new_empty(JNIEnv *env, const char *class_name) {
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls == NULL) {
        return NULL;
    }
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return (*env)->NewObject(env, cls, ctor);
}

/* NativeFaceDetector */

JNIEXPORT jlong JNICALL Java_com_welvefen_facelite_facedetect_NativeFaceDetector_loadModel(
        JNIEnv *env, jobject self, jstring name, jobject assets, jint threads) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_welvefen_facelite_facedetect_NativeFaceDetector_loadModelBuffer(
        JNIEnv *env, jobject self, jbyteArray buffer, jint threads) {
    return copy_buffer(env, buffer);
}

JNIEXPORT jlong JNICALL Java_com_welvefen_facelite_facedetect_NativeFaceDetector_loadLandmarker(
        JNIEnv *env, jobject self, jstring name, jobject assets) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_welvefen_facelite_facedetect_NativeFaceDetector_loadLandmarkerBuffer(
        JNIEnv *env, jobject self, jbyteArray buffer) {
    return copy_buffer(env, buffer);
}

JNIEXPORT jobject JNICALL Java_com_welvefen_facelite_facedetect_NativeFaceDetector_nativeDetectFaces(
        JNIEnv *env, jobject self, jlong model, jlong landmarker, jlong mat, jlong targetMat, jfloat threshold) {
    return new_empty(env, "java/util/ArrayList");
}

JNIEXPORT void JNICALL Java_com_welvefen_facelite_facedetect_NativeFaceDetector_freeModel(
        JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

JNIEXPORT void JNICALL Java_com_welvefen_facelite_facedetect_NativeFaceDetector_freeLandmarker(
        JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

/* NativeFaceEmbedder */

JNIEXPORT jlong JNICALL Java_com_welvefen_facelite_embedding_NativeFaceEmbedder_loadModel(
        JNIEnv *env, jobject self, jstring name, jobject assets, jint size, jint threads) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_welvefen_facelite_embedding_NativeFaceEmbedder_loadModelBuffer(
        JNIEnv *env, jobject self, jbyteArray buffer, jint threads) {
    return copy_buffer(env, buffer);
}

JNIEXPORT jobject JNICALL Java_com_welvefen_facelite_embedding_NativeFaceEmbedder_nativeGenerateEmbedding(
        JNIEnv *env, jobject self, jlong model, jlong mat) {
    return new_empty(env, "java/util/Vector");
}

JNIEXPORT void JNICALL Java_com_welvefen_facelite_embedding_NativeFaceEmbedder_freeModel(
        JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}
