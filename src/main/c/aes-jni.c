/*
 * aes-jni: the native side of com.selveto.gdb.Aes.
 * encrypt() runs AES-128 (ECB, block by block) with the 16-byte key over textLen bytes of text
 * and writes the result to ret; textLen is a multiple of the 16-byte block.
 */
#include <jni.h>
#include <openssl/aes.h>

JNIEXPORT void JNICALL Java_com_selveto_gdb_Aes_open(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_selveto_gdb_Aes_encrypt(JNIEnv *env, jclass cls, jbyteArray text,
        jint textLen, jbyteArray pkey, jbyteArray ret)
{
    AES_KEY key;
    jbyte *in = (*env)->GetByteArrayElements(env, text, NULL);
    jbyte *k = (*env)->GetByteArrayElements(env, pkey, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, ret, NULL);
    int i;

    AES_set_encrypt_key((const unsigned char *) k, 128, &key);
    for (i = 0; i + AES_BLOCK_SIZE <= textLen; i += AES_BLOCK_SIZE) {
        AES_encrypt((const unsigned char *) in + i, (unsigned char *) out + i, &key);
    }
    (*env)->ReleaseByteArrayElements(env, text, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pkey, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, ret, out, 0);
}
