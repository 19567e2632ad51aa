/* Native side of com.misaza.sdkbox.core: the app's signing fingerprint and a hard process kill. */
#include <jni.h>
#include <signal.h>
#include <stdio.h>
#include <unistd.h>

#define GET_SIGNATURES 0x40

/* SHA-1 of the first signing certificate as "AB:CD:...", or NULL when the package has none. */
JNIEXPORT jstring JNICALL
Java_com_misaza_sdkbox_core_ApkHelper_getSignature(JNIEnv *env, jclass clazz, jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getPackageManager = (*env)->GetMethodID(env, contextClass, "getPackageManager",
                                                      "()Landroid/content/pm/PackageManager;");
    jmethodID getPackageName = (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;");
    jobject packageManager = (*env)->CallObjectMethod(env, context, getPackageManager);
    jobject packageName = (*env)->CallObjectMethod(env, context, getPackageName);

    jclass pmClass = (*env)->GetObjectClass(env, packageManager);
    jmethodID getPackageInfo = (*env)->GetMethodID(env, pmClass, "getPackageInfo",
                                                   "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
    jobject packageInfo = (*env)->CallObjectMethod(env, packageManager, getPackageInfo, packageName, GET_SIGNATURES);
    if ((*env)->ExceptionCheck(env) || packageInfo == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }

    jclass infoClass = (*env)->GetObjectClass(env, packageInfo);
    jfieldID signaturesField = (*env)->GetFieldID(env, infoClass, "signatures", "[Landroid/content/pm/Signature;");
    jobjectArray signatures = (jobjectArray) (*env)->GetObjectField(env, packageInfo, signaturesField);
    if (signatures == NULL || (*env)->GetArrayLength(env, signatures) == 0) {
        return NULL;
    }
    jobject signature = (*env)->GetObjectArrayElement(env, signatures, 0);
    jclass signatureClass = (*env)->GetObjectClass(env, signature);
    jmethodID toByteArray = (*env)->GetMethodID(env, signatureClass, "toByteArray", "()[B");
    jbyteArray certificate = (jbyteArray) (*env)->CallObjectMethod(env, signature, toByteArray);

    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance",
                                                      "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digestMethod = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
    jobject digest = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, (*env)->NewStringUTF(env, "SHA-1"));
    jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, digest, digestMethod, certificate);
    if ((*env)->ExceptionCheck(env) || hash == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }

    jsize length = (*env)->GetArrayLength(env, hash);
    jbyte *bytes = (*env)->GetByteArrayElements(env, hash, NULL);
    char text[3 * 64] = {0};
    char *out = text;
    for (jsize i = 0; i < length && i < 64; i++) {
        out += sprintf(out, i == 0 ? "%02X" : ":%02X", (unsigned char) bytes[i]);
    }
    (*env)->ReleaseByteArrayElements(env, hash, bytes, JNI_ABORT);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL
Java_com_misaza_sdkbox_core_AppUtils_killProcess(JNIEnv *env, jclass clazz) {
    kill(getpid(), SIGKILL);
}
