/* ExponentialGrowthFilter: generalizes a cube colour table (32768 packed 4-bit codes, or 262144
   mask bytes). Classified cells with fewer than background*26 same-class neighbours are cleared;
   then each empty cell takes the class c with the largest bias[c] * base^(d-1), d the Chebyshev
   distance to class c, when that reaches confidence. */
#include <jni.h>
#include <stdlib.h>
#include <math.h>

#define INF 255

JNIEXPORT jbyteArray JNICALL Java_ExponentialGrowthFilter_filter(JNIEnv *env, jobject o, jbyteArray table,
    jfloat base, jfloat confidence, jfloat background, jfloatArray colorBias)
{
  static const unsigned char mask[10] = {1, 2, 4, 8, 16, 32, 64, 128, 9, 10};
  jsize len = (*env)->GetArrayLength(env, table);
  int packed = len == 32768, nz = packed ? 16 : 64, n = nz << 12, i, c, z, u, v, a, b, e;
  unsigned char *t = malloc(n), *s = malloc(n), *d = malloc(n);
  float *sc = malloc(n * sizeof(float)), bias[10], pw[INF];
  jbyte *p = (*env)->GetByteArrayElements(env, table, 0);
  jbyteArray r;
  (*env)->GetFloatArrayRegion(env, colorBias, 0, 10, bias);
  for (i = 0; i < n; i++)
    s[i] = packed ? p[(i >> 13) << 12 | (i & 4095)] >> (i >> 12 & 1) * 4 & 15 : p[i] & 255;
  (*env)->ReleaseByteArrayElements(env, table, p, JNI_ABORT);
  for (i = 0; i < n; i++) {
    int k = 0;
    z = i >> 12; u = i >> 6 & 63; v = i & 63;
    t[i] = s[i];
    if (!s[i]) continue;
    for (a = -1; a <= 1; a++) for (b = -1; b <= 1; b++) for (e = -1; e <= 1; e++)
      if ((a || b || e) && z + a >= 0 && z + a < nz && u + b >= 0 && u + b < 64 && v + e >= 0 && v + e < 64
          && s[((z + a) << 12) | ((u + b) << 6) | (v + e)] == s[i]) k++;
    if (k < background * 26) t[i] = 0;
  }
  for (i = 0; i < INF; i++) pw[i] = pow(base, i - 1);
  for (i = 0; i < n; i++) { s[i] = t[i]; sc[i] = -1; }
  for (c = 0; c < 10; c++) {
    int code = packed ? c + 1 : mask[c], pass;
    for (i = 0; i < n; i++) d[i] = t[i] == code ? 0 : INF;
    for (pass = 0; pass < 2; pass++)   /* two raster sweeps over the 26-neighbourhood */
      for (i = pass ? n - 1 : 0; pass ? i >= 0 : i < n; pass ? i-- : i++) {
        z = i >> 12; u = i >> 6 & 63; v = i & 63;
        for (a = -1; a <= 1; a++) for (b = -1; b <= 1; b++) for (e = -1; e <= 1; e++) {
          int o2 = (a << 12) + (b << 6) + e, j = i + o2;
          if ((pass ? o2 <= 0 : o2 >= 0) || z + a < 0 || z + a >= nz || u + b < 0 || u + b > 63 || v + e < 0 || v + e > 63) continue;
          if (d[j] + 1 < d[i]) d[i] = d[j] + 1;
        }
      }
    for (i = 0; i < n; i++)
      if (!t[i] && d[i] < INF && bias[c] * pw[d[i]] >= confidence && bias[c] * pw[d[i]] > sc[i]) {
        sc[i] = bias[c] * pw[d[i]];
        s[i] = code;
      }
  }
  r = (*env)->NewByteArray(env, len);
  p = (*env)->GetByteArrayElements(env, r, 0);
  if (packed)
    for (i = 0; i < 32768; i++) {
      int lo = (i >> 12) << 13 | (i & 4095);
      p[i] = s[lo] | s[lo + 4096] << 4;
    }
  else
    for (i = 0; i < n; i++) p[i] = s[i];
  (*env)->ReleaseByteArrayElements(env, r, p, 0);
  free(t); free(s); free(d); free(sc);
  return r;
}
