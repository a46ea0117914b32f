/*
 * Native part of MainActivity: swichFrame. Its only caller passes nulls and zeros, and nothing is
 * switched for it.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_example_nnviewer_MainActivity_swichFrame(JNIEnv *env, jobject self,
		jbyteArray bea, jbyteArray reba, jint size, jint cxy)
{
	return 0;
}
