/* Stand-in for the game engine's native library gvradio: only the entry point that PreloadActivity calls. */
#include <jni.h>

JNIEXPORT void JNICALL Java_games_my_heart_commonpreloaderlib_PreloadActivity_mimiminit(JNIEnv *env, jobject thiz)
{
}
