/*
 * Stand-in for the engine's native graphics library (libhlgraphics), which created the EGL
 * context HLRenderThread draws with and read output frames back for the encoder. Here no display
 * is at hand: no context is made, the calls succeed and do nothing, so the render and export loops
 * run headless (GLES20 calls are no-ops under Robolectric). queryValue(3) reports the bits per
 * pixel of the format asked for.
 * The build copies it as libffmpeg, the player's native library that My Studio's video
 * scan loads; nothing of it is called there, so loading it is all it does.
 */
#include <jni.h>

static int bits_per_pixel = 16;

JNIEXPORT jint JNICALL Java_hl_productor_fxlib_HLRenderThread_createGraphicsRGB565(JNIEnv *env, jobject self)
{
    bits_per_pixel = 16;
    return 0;
}

JNIEXPORT jint JNICALL Java_hl_productor_fxlib_HLRenderThread_createGraphicsRGBA8888(JNIEnv *env, jobject self)
{
    bits_per_pixel = 32;
    return 0;
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_freeGraphics(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_changeSurface(JNIEnv *env, jobject self, jobject surface)
{
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_setMode(JNIEnv *env, jobject self, jint mode)
{
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_makeCurrent(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_resize(JNIEnv *env, jobject self, jint w, jint h)
{
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_swapBuffers(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_setOutputBuffer(JNIEnv *env, jobject self, jobject buffer)
{
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_beginOutput(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_hl_productor_fxlib_HLRenderThread_endOutput(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_hl_productor_fxlib_HLRenderThread_queryValue(JNIEnv *env, jclass cls, jint index)
{
    return index == 3 ? bits_per_pixel : 0;
}

JNIEXPORT jint JNICALL Java_hl_productor_fxlib_HLRenderThread_detectGraphicsPerformance(JNIEnv *env, jclass cls)
{
    return 0;
}
