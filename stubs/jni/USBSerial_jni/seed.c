/*
 * Stand-in for the SEED part of the terminal's native library USBSerial_jni:
 * seedEncData / seedDecData(byte[] key, int keySize, byte[] data, int dataSize) -> byte[]
 * for MerchantInfoDownLoad and AppDownloadActivity.
 *
 * Cipher: SEED-128 (OpenSSL libcrypto, low-level SEED_set_key/SEED_encrypt/SEED_decrypt),
 * CBC mode, IV = 16 zero bytes, PKCS#7 padding (always 1..16 bytes added).
 * The key is the first 16 bytes of `key` (the TMS/PAYCO server sends it after 0x05).
 * Decryption returns an empty array when the input is not whole blocks or the padding is wrong.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/seed.h>

#define BLK SEED_BLOCK_SIZE

static jbyteArray to_java(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)buf);
    return out;
}

/* copies the 16-byte key and dataSize bytes of data (bounded by the arrays' lengths) */
static int load(JNIEnv *env, jbyteArray key, jint keySize, jbyteArray data, jint dataSize,
                SEED_KEY_SCHEDULE *ks, unsigned char **buf, int extra)
{
    unsigned char k[BLK];
    int n;
    memset(k, 0, sizeof k);
    n = (*env)->GetArrayLength(env, key);
    if (keySize < n) n = keySize;
    if (n > BLK) n = BLK;
    if (n > 0) (*env)->GetByteArrayRegion(env, key, 0, n, (jbyte *)k);
    SEED_set_key(k, ks);
    memset(k, 0, sizeof k);

    n = (*env)->GetArrayLength(env, data);
    if (dataSize < n) n = dataSize;
    if (n < 0) n = 0;
    *buf = malloc(n + extra + 1);
    if (n > 0) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)*buf);
    return n;
}

static jbyteArray seed_enc(JNIEnv *env, jbyteArray key, jint keySize, jbyteArray data, jint dataSize)
{
    SEED_KEY_SCHEDULE ks;
    unsigned char *buf, iv[BLK];
    int n = load(env, key, keySize, data, dataSize, &ks, &buf, BLK);
    int pad = BLK - n % BLK, i, j;
    jbyteArray out;

    memset(buf + n, pad, pad);
    n += pad;
    memset(iv, 0, BLK);
    for (i = 0; i < n; i += BLK) {
        for (j = 0; j < BLK; j++)
            buf[i + j] ^= iv[j];
        SEED_encrypt(buf + i, buf + i, &ks);
        memcpy(iv, buf + i, BLK);
    }
    out = to_java(env, buf, n);
    free(buf);
    return out;
}

static jbyteArray seed_dec(JNIEnv *env, jbyteArray key, jint keySize, jbyteArray data, jint dataSize)
{
    SEED_KEY_SCHEDULE ks;
    unsigned char *buf, iv[BLK], prev[BLK];
    int n = load(env, key, keySize, data, dataSize, &ks, &buf, 0);
    int i, j, pad;
    jbyteArray out;

    if (n == 0 || n % BLK != 0) {
        free(buf);
        return to_java(env, NULL, 0);
    }
    memset(iv, 0, BLK);
    for (i = 0; i < n; i += BLK) {
        memcpy(prev, buf + i, BLK);
        SEED_decrypt(buf + i, buf + i, &ks);
        for (j = 0; j < BLK; j++)
            buf[i + j] ^= iv[j];
        memcpy(iv, prev, BLK);
    }
    pad = buf[n - 1];
    for (i = 1; i <= pad && pad <= BLK; i++)
        if (buf[n - i] != pad) pad = 0;
    if (pad < 1 || pad > BLK) {
        free(buf);
        return to_java(env, NULL, 0);
    }
    out = to_java(env, buf, n - pad);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_kr_co_quaronia_android_1pos_transaction_hostTran_MerchantInfoDownLoad_seedEncData(
    JNIEnv *env, jobject self, jbyteArray key, jint keySize, jbyteArray data, jint dataSize)
{
    (void)self;
    return seed_enc(env, key, keySize, data, dataSize);
}

JNIEXPORT jbyteArray JNICALL
Java_kr_co_quaronia_android_1pos_transaction_hostTran_MerchantInfoDownLoad_seedDecData(
    JNIEnv *env, jobject self, jbyteArray key, jint keySize, jbyteArray data, jint dataSize)
{
    (void)self;
    return seed_dec(env, key, keySize, data, dataSize);
}

JNIEXPORT jbyteArray JNICALL
Java_kr_co_quaronia_android_1pos_AppDownloadActivity_seedEncData(
    JNIEnv *env, jobject self, jbyteArray key, jint keySize, jbyteArray data, jint dataSize)
{
    (void)self;
    return seed_enc(env, key, keySize, data, dataSize);
}

JNIEXPORT jbyteArray JNICALL
Java_kr_co_quaronia_android_1pos_AppDownloadActivity_seedDecData(
    JNIEnv *env, jobject self, jbyteArray key, jint keySize, jbyteArray data, jint dataSize)
{
    (void)self;
    return seed_dec(env, key, keySize, data, dataSize);
}
