/* ColorDistortionCoefficientReader: fills a then b from a text file of numbers, one a line. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void get(JNIEnv *env, FILE *f, jdoubleArray a)
{
  jsize n = (*env)->GetArrayLength(env, a), i;
  jdouble *d = (*env)->GetDoubleArrayElements(env, a, 0);
  for (i = 0; i < n && fscanf(f, "%lf", &d[i]) == 1; i++);
  (*env)->ReleaseDoubleArrayElements(env, a, d, 0);
}

JNIEXPORT void JNICALL Java_ColorDistortionCoefficientReader_read(JNIEnv *env, jobject o, jbyteArray name, jdoubleArray a, jdoubleArray b)
{
  jsize n = (*env)->GetArrayLength(env, name);
  char *s = calloc(n + 1, 1);
  FILE *f;
  (*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *)s);
  if ((f = fopen(s, "r")) == NULL) perror(s);
  else {
    get(env, f, a);
    get(env, f, b);
    fclose(f);
  }
  free(s);
}
