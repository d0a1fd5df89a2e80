/* ColorDistortionCoefficientWriter: writes the numbers of a then of b to a text file, one a line. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void put(JNIEnv *env, FILE *f, jdoubleArray a)
{
  jsize n = (*env)->GetArrayLength(env, a), i;
  jdouble *d = (*env)->GetDoubleArrayElements(env, a, 0);
  for (i = 0; i < n; i++) fprintf(f, "%.17g\n", d[i]);
  (*env)->ReleaseDoubleArrayElements(env, a, d, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_ColorDistortionCoefficientWriter_write(JNIEnv *env, jobject o, jbyteArray name, jdoubleArray a, jdoubleArray b)
{
  jsize n = (*env)->GetArrayLength(env, name);
  char *s = calloc(n + 1, 1);
  FILE *f;
  (*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *)s);
  if ((f = fopen(s, "w")) == NULL) perror(s);
  else {
    put(env, f, a);
    put(env, f, b);
    fclose(f);
  }
  free(s);
}
