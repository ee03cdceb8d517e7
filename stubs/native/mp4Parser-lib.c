/*
 * Replacement for the native "mp4Parser-lib" behind com.solnevo.camera.gpsparser.GPSParser.
 * It reads a video file's top-level boxes (4-byte big-endian size, 4-character type) and takes
 * the GPS records from its "gps " box: text records in GpsInfo's comma-separated field layout,
 * joined by '|'. hasGPS answers 1 only for a file that carries such a box with records in it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Returns the payload of the file's "gps " box (caller frees), or NULL. */
static char *read_gps(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    unsigned char h[8];
    char *out = NULL;
    while (fread(h, 1, 8, f) == 8) {
        unsigned long long size = ((unsigned long long) h[0] << 24) | (h[1] << 16) | (h[2] << 8) | h[3];
        unsigned long long head = 8;
        if (size == 1) {
            unsigned char l[8];
            if (fread(l, 1, 8, f) != 8) break;
            size = 0;
            for (int i = 0; i < 8; i++) size = (size << 8) | l[i];
            head = 16;
        }
        if (size != 0 && size < head) break;
        if (memcmp(h + 4, "gps ", 4) == 0) {
            unsigned long long len = size ? size - head : 1 << 20;
            out = calloc(1, len + 1);
            size_t n = fread(out, 1, len, f);
            out[n] = 0;
            break;
        }
        if (size == 0 || fseeko(f, (off_t) (size - head), SEEK_CUR) != 0) break;
    }
    fclose(f);
    if (out && out[0] == 0) { free(out); out = NULL; }
    return out;
}

JNIEXPORT jint JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_hasGPS(JNIEnv *env, jobject self, jstring path, jint type) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *gps = read_gps(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    free(gps);
    return gps != NULL;
}

JNIEXPORT jstring JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_parserGPS(JNIEnv *env, jobject self, jstring path, jint ts) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *gps = read_gps(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!gps) return NULL;
    jstring result = (*env)->NewStringUTF(env, gps);
    free(gps);
    return result;
}
