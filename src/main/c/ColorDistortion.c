/* ColorDistortion: corrects each pixel and channel by v + radial(r) * color(v), the polynomials'
   coefficients read on first use from ColorDistortion.cy/.cv/.cu (channel blocks 0, 1, 2) and
   the central point from ColorDistortion.cp; a missing file leaves its part at its default. */
#include <jni.h>
#include <stdio.h>
#include <math.h>
#include <string.h>

#define N 7
static double rp[3 * N + 2], cp[3 * N];
static int loaded;

static void rd(const char *name, double *a, int na, double *b, int nb)
{
  FILE *f = fopen(name, "r");
  int i;
  if (f == NULL) return;
  for (i = 0; i < na && fscanf(f, "%lf", &a[i]) == 1; i++);
  for (i = 0; i < nb && fscanf(f, "%lf", &b[i]) == 1; i++);
  fclose(f);
}

JNIEXPORT jbyteArray JNICALL Java_ColorDistortion_filter(JNIEnv *env, jobject o, jbyteArray frame, jint w, jint h)
{
  jsize len = (*env)->GetArrayLength(env, frame);
  long n = (w < 0 || h < 0) ? 0 : (long)w * h, m = n;
  jbyteArray r = (*env)->NewByteArray(env, 3 * n);
  jbyte *p, *q;
  int x, y, c, i;
  if (!loaded) {
    rp[3 * N] = 102.5;
    rp[3 * N + 1] = 75;
    rd("ColorDistortion.cy", rp, N, cp, N);
    rd("ColorDistortion.cv", rp + N, N, cp + N, N);
    rd("ColorDistortion.cu", rp + 2 * N, N, cp + 2 * N, N);
    rd("ColorDistortion.cp", rp + 3 * N, 2, NULL, 0);
    loaded = 1;
  }
  if (m > len / 3) m = len / 3;
  p = (*env)->GetByteArrayElements(env, frame, 0);
  q = (*env)->GetByteArrayElements(env, r, 0);
  memcpy(q, p, 3 * m);
  for (y = 0; y < h; y++)
    for (x = 0; x < w && (long)y * w + x < m; x++) {
      double dr = hypot(x - rp[3 * N], y - rp[3 * N + 1]);
      for (c = 0; c < 3; c++) {
        jbyte *s = q + 3 * ((long)y * w + x) + c;
        double v = *s & 255, rad = 0, col = 0, pr = 1, pv = 1;
        for (i = 0; i < N; i++, pr *= dr, pv *= v) {
          rad += pr * rp[c * N + i];
          col += pv * cp[c * N + i];
        }
        v = floor(v + rad * col + 0.5);
        *s = v < 0 ? 0 : v > 255 ? 255 : (int)v;
      }
    }
  (*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
  (*env)->ReleaseByteArrayElements(env, r, q, 0);
  return r;
}
