/* ClassificationFilter: writes a colour into UVplane/Yvector for a region (frame pixels, or
   cells of the class plane when direct is 1) and returns the 256x256 class plane at yLevel. */
#include <jni.h>

static int col(int m)
{
  switch (m & 255) {
    case 1: return 0xFF8000;
    case 2: return 0xFFFF00;
    case 4: return 0x00FFFF;
    case 8: return 0xFF80C0;
    case 16: return 0xFFFFFF;
    case 32: return 0x00A000;
    case 64: return 0xFF0000;
    case 128: return 0x0000FF;
    case 9: return 0x808080;
    case 10: return 0x000000;
    default: return 0x404040;
  }
}

JNIEXPORT jbyteArray JNICALL Java_ClassificationFilter_filter(JNIEnv *env, jobject o, jbyteArray frame,
    jint direct, jint w, jint h, jint yLevel, jbyteArray uvp, jbyteArray yvec,
    jint x1, jint y1, jint x2, jint y2, jbyte c)
{
  jsize len = (*env)->GetArrayLength(env, frame);
  jbyte *f = (*env)->GetByteArrayElements(env, frame, 0);
  jbyte *uv = (*env)->GetByteArrayElements(env, uvp, 0);
  jbyte *yv = (*env)->GetByteArrayElements(env, yvec, 0);
  jbyteArray r = (*env)->NewByteArray(env, 196608);
  unsigned char *out = (unsigned char *)(*env)->GetByteArrayElements(env, r, 0);
  int W = direct ? 256 : w, H = direct ? 256 : h, x, y, u, v;
  if (x1 || y1 || x2 || y2) {
    if (--x1 < 0) x1 = 0;
    if (--y1 < 0) y1 = 0;
    if (--x2 >= W) x2 = W - 1;
    if (--y2 >= H) y2 = H - 1;
    for (y = y1; y <= y2; y++)
      for (x = x1; x <= x2; x++)
        if (direct) uv[(x << 8) | y] = c;
        else {
          long i = 3 * ((long)y * w + x);
          if (i + 2 >= len) continue;
          uv[((f[i + 1] & 255) << 8) | (f[i + 2] & 255)] = c;
          yv[f[i] & 255] |= c;
        }
    if (direct && x1 <= x2 && y1 <= y2) yv[yLevel] |= c;
  }
  for (v = 0; v < 256; v++)
    for (u = 0; u < 256; u++) {
      int m = uv[(u << 8) | v], k = col((m & yv[yLevel]) ? m : 0);
      unsigned char *q = out + 3 * (v * 256 + u);
      q[0] = k >> 16; q[1] = k >> 8; q[2] = k;
    }
  (*env)->ReleaseByteArrayElements(env, frame, f, JNI_ABORT);
  (*env)->ReleaseByteArrayElements(env, uvp, uv, 0);
  (*env)->ReleaseByteArrayElements(env, yvec, yv, 0);
  (*env)->ReleaseByteArrayElements(env, r, (jbyte *)out, 0);
  return r;
}
