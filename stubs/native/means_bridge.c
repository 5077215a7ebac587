/*
 * Stand-in for the means-bridge JNI library that joins ReportViewer to the MEANS interpretation
 * engine. The engine is not available, so this bridge hands the recording to the stand-in
 * analysis in stubs/java (nl.erasmusmc.means.Means.analyse) and returns its MeansResultData.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL Java_com_torvelix_BlueMobile_ReportViewer_runMeansWithData(
        JNIEnv *env, jobject self, jobjectArray rawData, jint age, jint gender,
        jstring guideline, jstring id, jint sampleRate) {
    jclass means = (*env)->FindClass(env, "nl/erasmusmc/means/Means");
    if (means == NULL)
        return NULL;
    jmethodID analyse = (*env)->GetStaticMethodID(env, means, "analyse",
            "([[IIILjava/lang/String;ILjava/lang/String;)Ltorvelix/MeansResultData;");
    if (analyse == NULL)
        return NULL;
    return (*env)->CallStaticObjectMethod(env, means, analyse, rawData, age, gender, guideline,
            sampleRate, (*env)->NewStringUTF(env, "MEANS"));
}
