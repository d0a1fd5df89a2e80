/**
 * Native classification filter; its library loads once at class initialization, before any filter
 * call.
 */
public class ClassificationFilter {

  static {
    System.loadLibrary("ClassificationFilter");
  }

  public native byte[] filter(byte[] b1,int width,int height,int channels,
      int depth, byte[] b3,byte[] b4,int width1,int height1,int numclasses,int numsamples,
      byte minarea);
}
