/* Stand-in for the native mix engine: see README. */
#include <jni.h>

/* The sampler's voices are played by the Java stand-in of the player: hand the call over. */
JNIEXPORT void JNICALL Java_com_evlevan_common_djmix_api_DjMixSampler_stopAllVoices(JNIEnv *env, jobject self, jint samplerIdx) {
    jmethodID stop = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "stopSamplerVoices", "(I)V");
    (*env)->CallVoidMethod(env, self, stop, samplerIdx);
}

/* The waveform renderer draws nothing: its OpenGL calls are accepted and ignored. */
JNIEXPORT void JNICALL Java_com_evlevan_common_djmix_api_DjMixWaveforms_createGlSession(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_evlevan_common_djmix_api_DjMixWaveforms_init(JNIEnv *env, jobject self, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_com_evlevan_common_djmix_api_DjMixWaveforms_draw(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_evlevan_common_djmix_api_DjMixWaveforms_setColours(JNIEnv *env, jobject self, jint index,
        jbyte energyR, jbyte energyG, jbyte energyB, jbyte frequencyR, jbyte frequencyG, jbyte frequencyB,
        jbyte highlightR, jbyte highlightG, jbyte highlightB) {
}

JNIEXPORT void JNICALL Java_com_evlevan_common_djmix_api_DjMixWaveforms_pinch(JNIEnv *env, jobject self, jfloat scaleFactor) {
}

JNIEXPORT void JNICALL Java_com_evlevan_common_djmix_api_DjMixWaveforms_resetScale(JNIEnv *env, jobject self) {
}

/* No remote service is configured in the library. */
JNIEXPORT jobjectArray JNICALL Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getRemoteMediaConfiguration(JNIEnv *env, jobject self) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "[Ljava/lang/String;"), NULL);
}

/* The application's package name, read from the initializer's context. */
JNIEXPORT jstring JNICALL Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getUniqueAppId(JNIEnv *env, jobject self) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "context", "Landroid/content/Context;");
    jobject context = (*env)->GetObjectField(env, self, field);
    jmethodID getPackageName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getPackageName", "()Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
}

JNIEXPORT void JNICALL Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_doInitialisation(JNIEnv *env, jobject self) {
}
