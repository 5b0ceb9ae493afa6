/*
 * Stand-in for the terminal's native library TranEnc_jni: TcpSocket.TranDataEnc(byte[] in, int size).
 *
 * Returns 6-byte header + encrypted data:
 *   header  = 6 random ASCII digits (the session number, fresh for every call)
 *   key     = first 16 bytes of SHA-256(VAN_MASTER_KEY || header)
 *   data    = SEED-128-CBC(key, IV = 16 zero bytes, PKCS#7 padding) of the first `size` bytes of `in`
 * The VAN host stand-in (standin.VanHost) knows VAN_MASTER_KEY and reverses it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>
#include <openssl/seed.h>
#include <openssl/sha.h>

#define BLK SEED_BLOCK_SIZE

static const unsigned char VAN_MASTER_KEY[16] = "VANHOST-MASTER01";

JNIEXPORT jbyteArray JNICALL
Java_kr_co_quaronia_android_1pos_transaction_hostTran_TcpSocket_TranDataEnc(
    JNIEnv *env, jobject self, jbyteArray in, jint size)
{
    unsigned char header[6], rnd[6], seed[sizeof VAN_MASTER_KEY + 6], digest[SHA256_DIGEST_LENGTH];
    unsigned char iv[BLK], *buf;
    SEED_KEY_SCHEDULE ks;
    int n, pad, i, j;
    jbyteArray out;
    (void)self;

    if (RAND_bytes(rnd, sizeof rnd) != 1)
        for (i = 0; i < 6; i++) rnd[i] = (unsigned char)rand();
    for (i = 0; i < 6; i++)
        header[i] = (unsigned char)('0' + rnd[i] % 10);

    memcpy(seed, VAN_MASTER_KEY, sizeof VAN_MASTER_KEY);
    memcpy(seed + sizeof VAN_MASTER_KEY, header, 6);
    SHA256(seed, sizeof seed, digest);
    SEED_set_key(digest, &ks);

    n = (*env)->GetArrayLength(env, in);
    if (size < n) n = size;
    if (n < 0) n = 0;
    pad = BLK - n % BLK;
    buf = malloc(6 + n + pad);
    memcpy(buf, header, 6);
    if (n > 0) (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)(buf + 6));
    memset(buf + 6 + n, pad, pad);
    n += pad;

    memset(iv, 0, BLK);
    for (i = 6; i < 6 + n; i += BLK) {
        for (j = 0; j < BLK; j++)
            buf[i + j] ^= iv[j];
        SEED_encrypt(buf + i, buf + i, &ks);
        memcpy(iv, buf + i, BLK);
    }

    out = (*env)->NewByteArray(env, 6 + n);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, 6 + n, (const jbyte *)buf);
    free(buf);
    memset(digest, 0, sizeof digest);
    return out;
}
