/**
 * Native filter over a pixel buffer of given size; library loads at class initialization.
 */
public class ColorSpaceFilter {

  static {
    System.loadLibrary("ColorSpaceFilter");
  }

  public native byte[] filter(byte[] b,int width,int height);

}
