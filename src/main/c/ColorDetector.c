/* ColorDetector: enhanced YUV frame, the U and V distances from the given centre doubled and
   clamped, Y kept. */
#include <jni.h>
#include <string.h>

static int cl(int x) { return x < 0 ? 0 : x > 255 ? 255 : x; }

JNIEXPORT jbyteArray JNICALL Java_ColorDetector_filter(JNIEnv *env, jobject o, jbyteArray frame, jint uc, jint vc, jint w, jint h)
{
  jsize len = (*env)->GetArrayLength(env, frame);
  long n = (w < 0 || h < 0) ? 0 : (long)w * h, m = n, i;
  jbyteArray r = (*env)->NewByteArray(env, 3 * n);
  jbyte *p = (*env)->GetByteArrayElements(env, frame, 0);
  jbyte *q = (*env)->GetByteArrayElements(env, r, 0);
  if (m > len / 3) m = len / 3;
  memcpy(q, p, 3 * m);
  for (i = 0; i < m; i++) {
    q[3 * i + 1] = cl(uc + 2 * ((p[3 * i + 1] & 255) - uc));
    q[3 * i + 2] = cl(vc + 2 * ((p[3 * i + 2] & 255) - vc));
  }
  (*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
  (*env)->ReleaseByteArrayElements(env, r, q, 0);
  return r;
}
