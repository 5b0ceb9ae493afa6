/*
 * Stand-in for the card-reader command part of libUSBSerial_jni (natives of
 * kr.co.quaronia.android_pos.util.DCCmdJniClass):
 *   USbSrialMakeComData(bytes, len): command byte + data -> reader frame
 *     0x02, command, 2-byte BCD length of data, data, XOR of every byte before.
 *   USbSrialMakeIpcCommonData(frame, len): reader frame -> IPC data
 *     status (frame byte 4), command (frame byte 1), payload (bytes 5 .. len-2).
 *   USbSrialConstruct(): the stand-in keeps no state between calls, so there is nothing to set up.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jbyteArray dccmd_to_java(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)buf);
    return out;
}

static int dccmd_len(JNIEnv *env, jbyteArray in, jint len)
{
    jsize size = in == NULL ? 0 : (*env)->GetArrayLength(env, in);
    if (len < 0)
        return 0;
    return len > size ? size : len;
}

JNIEXPORT jbyteArray JNICALL
Java_kr_co_quaronia_android_1pos_util_DCCmdJniClass_USbSrialMakeComData(JNIEnv *env, jobject self,
                                                                        jbyteArray in, jint len)
{
    int n = dccmd_len(env, in, len);
    int data = n > 0 ? n - 1 : 0;
    int size = data + 5;
    unsigned char *f = calloc(size + 1, 1);
    unsigned char x = 0;
    jbyteArray out;
    int i;
    (void)self;

    if (n > 0)
        (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)f + 3);   /* command at 3, data from 4 */
    f[0] = 0x02;
    f[1] = f[3];
    f[2] = (unsigned char)(((data / 1000 % 10) << 4) | (data / 100 % 10));
    f[3] = (unsigned char)(((data / 10 % 10) << 4) | (data % 10));
    for (i = 0; i < size - 1; i++)
        x ^= f[i];
    f[size - 1] = x;
    out = dccmd_to_java(env, f, size);
    memset(f, 0, size);
    free(f);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_kr_co_quaronia_android_1pos_util_DCCmdJniClass_USbSrialMakeIpcCommonData(JNIEnv *env, jobject self,
                                                                              jbyteArray in, jint len)
{
    int n = dccmd_len(env, in, len);
    int payload = n > 6 ? n - 6 : 0;
    unsigned char *f = calloc(n + 1, 1);
    unsigned char *ipc = calloc(payload + 2, 1);
    jbyteArray out;
    (void)self;

    if (n > 0)
        (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)f);
    ipc[0] = n > 4 ? f[4] : 0;
    ipc[1] = n > 1 ? f[1] : 0;
    if (payload > 0)
        memcpy(ipc + 2, f + 5, payload);
    out = dccmd_to_java(env, ipc, payload + 2);
    memset(f, 0, n);
    memset(ipc, 0, payload + 2);
    free(f);
    free(ipc);
    return out;
}

JNIEXPORT void JNICALL
Java_kr_co_quaronia_android_1pos_util_DCCmdJniClass_USbSrialConstruct(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
}
