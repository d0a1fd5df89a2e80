/* ColorYPlaneFilter: 256x256 RGB plane of the colours YUV(level,U,V), cell (U,V) at pixel V*256+U:
   a quarter bright where hst counts no pixel, full where it does, white where a frame pixel of
   that U,V has Y within 16 of level. */
#include <jni.h>
#include <stdlib.h>

static int cl(double x) { return x < 0 ? 0 : x > 255 ? 255 : (int)(x + 0.5); }

JNIEXPORT jbyteArray JNICALL Java_ColorYPlaneFilter_filter(JNIEnv *env, jobject o, jbyteArray frame, jbyteArray hst, jint level, jint w, jint h)
{
  unsigned char *near = calloc(65536, 1), *cnt = calloc(65536, 1), *out;
  jsize len = (*env)->GetArrayLength(env, frame), hl = (*env)->GetArrayLength(env, hst);
  long n = (w < 0 || h < 0) ? 0 : (long)w * h, i;
  jbyte *p = (*env)->GetByteArrayElements(env, frame, 0);
  jbyteArray r = (*env)->NewByteArray(env, 196608);
  int u, v;
  if (n > len / 3) n = len / 3;
  for (i = 0; i < n; i++)
    if (abs((p[3 * i] & 255) - level) <= 16)
      near[((p[3 * i + 1] & 255) << 8) | (p[3 * i + 2] & 255)] = 1;
  (*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
  (*env)->GetByteArrayRegion(env, hst, 0, hl < 65536 ? hl : 65536, (jbyte *)cnt);
  out = (unsigned char *)(*env)->GetByteArrayElements(env, r, 0);
  for (v = 0; v < 256; v++)
    for (u = 0; u < 256; u++) {
      unsigned char *q = out + 3 * (v * 256 + u);
      int k = (u << 8) | v, d = cnt[k] ? 1 : 4;
      if (near[k]) { q[0] = q[1] = q[2] = 255; continue; }
      q[0] = cl(level + 1.402 * (v - 128)) / d;
      q[1] = cl(level - 0.344 * (u - 128) - 0.714 * (v - 128)) / d;
      q[2] = cl(level + 1.772 * (u - 128)) / d;
    }
  (*env)->ReleaseByteArrayElements(env, r, (jbyte *)out, 0);
  free(near);
  free(cnt);
  return r;
}
