/*
 * Stand-in for the native RTSP player "ls-player" behind m.mifan.ffmpeg.player.LsPlayer.
 * A real player decodes the camera's stream onto a Surface; these machines have no such
 * renderer, so this one keeps the player's state and reports, through onNativePlayerEvent,
 * the events LsPlayer's callers handle: play requested when a source is set, first frame once
 * it has both a surface and a source, end when it is stopped.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

enum { EVENT_PLAY_REQUEST = 1, EVENT_PLAY_END = 2, EVENT_FIRST_FRAME_RENDER = 3 };

typedef struct { int surface; int playing; int rendered; } Player;

static jfieldID handle(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativePlayer", "J");
}

static Player *get(JNIEnv *env, jobject self) {
    return (Player *) (intptr_t) (*env)->GetLongField(env, self, handle(env, self));
}

static void emit(JNIEnv *env, jobject self, int event, int value) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onNativePlayerEvent", "(II)V");
    (*env)->CallVoidMethod(env, self, m, event, value);
}

static void render(JNIEnv *env, jobject self, Player *p) {
    if (p->surface && p->playing && !p->rendered) {
        p->rendered = 1;
        emit(env, self, EVENT_FIRST_FRAME_RENDER, 0);
    }
}

JNIEXPORT void JNICALL Java_m_mifan_ffmpeg_player_LsPlayer_nativePlayerInit(JNIEnv *env, jobject self) {
    (*env)->SetLongField(env, self, handle(env, self), (jlong) (intptr_t) calloc(1, sizeof(Player)));
}

JNIEXPORT void JNICALL Java_m_mifan_ffmpeg_player_LsPlayer_nativePlayerSetSurface(JNIEnv *env, jobject self, jobject surface) {
    Player *p = get(env, self);
    if (!p) return;
    p->surface = surface != NULL;
    render(env, self, p);
}

JNIEXPORT void JNICALL Java_m_mifan_ffmpeg_player_LsPlayer_nativePlayerSetDataSource(JNIEnv *env, jobject self, jstring url, jboolean tcp) {
    Player *p = get(env, self);
    if (!p || url == NULL) return;
    p->playing = 1;
    p->rendered = 0;
    emit(env, self, EVENT_PLAY_REQUEST, 0);
    render(env, self, p);
}

JNIEXPORT void JNICALL Java_m_mifan_ffmpeg_player_LsPlayer_nativePlayerStop(JNIEnv *env, jobject self) {
    Player *p = get(env, self);
    if (!p || !p->playing) return;
    p->playing = 0;
    p->rendered = 0;
    emit(env, self, EVENT_PLAY_END, 0);
}

JNIEXPORT void JNICALL Java_m_mifan_ffmpeg_player_LsPlayer_nativePlayerRelease(JNIEnv *env, jobject self) {
    free(get(env, self));
    (*env)->SetLongField(env, self, handle(env, self), 0);
}
