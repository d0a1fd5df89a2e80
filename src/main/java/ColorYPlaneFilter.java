/**
 * Native filter taking pixels, a second byte array, a colour value and frame size.
 */
public class ColorYPlaneFilter {

  static {
    System.loadLibrary("ColorYPlaneFilter");
  }
  
  public native byte[] filter(byte[] b, byte[] hst,int color, int width,int height);

}
