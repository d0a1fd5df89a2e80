/* ColorSpaceFilter: counts the frame's pixels per (U,V) cell, index (U<<8)|V, saturating at 255. */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_ColorSpaceFilter_filter(JNIEnv *env, jobject o, jbyteArray frame, jint w, jint h)
{
  unsigned char c[65536] = {0};
  jsize len = (*env)->GetArrayLength(env, frame);
  long n = (w < 0 || h < 0) ? 0 : (long)w * h, i;
  jbyte *p = (*env)->GetByteArrayElements(env, frame, 0);
  jbyteArray r = (*env)->NewByteArray(env, 65536);
  if (n > len / 3) n = len / 3;
  for (i = 0; i < n; i++) {
    int k = ((p[3 * i + 1] & 255) << 8) | (p[3 * i + 2] & 255);
    if (c[k] < 255) c[k]++;
  }
  (*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
  (*env)->SetByteArrayRegion(env, r, 0, 65536, (jbyte *)c);
  return r;
}
