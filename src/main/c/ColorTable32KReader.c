/* ColorTable32KReader: reads the table's bytes as they are (as many as the array holds). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_ColorTable32KReader_read(JNIEnv *env, jobject o, jbyteArray name, jbyteArray table)
{
  jsize n = (*env)->GetArrayLength(env, name), m = (*env)->GetArrayLength(env, table);
  char *s = calloc(n + 1, 1);
  jbyte *t = (*env)->GetByteArrayElements(env, table, 0);
  FILE *f;
  (*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *)s);
  if ((f = fopen(s, "rb")) == NULL) perror(s);
  else {
    fread(t, 1, m, f);
    fclose(f);
  }
  (*env)->ReleaseByteArrayElements(env, table, t, 0);
  free(s);
}
