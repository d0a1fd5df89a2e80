public class ColorYPlaneFilter {

  static {
    System.loadLibrary("ColorYPlaneFilter");
  }
  
  /**
   * Loaded once per class; UnsatisfiedLinkError follows if the library is absent.
   */
  public native byte[] filter(byte[] b, byte[] hst,int color, int width,int height);

}
