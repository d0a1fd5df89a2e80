/**
 * AIBOFilter whose filter runs in a native library loaded at class initialization.
 */
public class ColorDistortion implements AIBOFilter {

  static {
    System.loadLibrary("ColorDistortion");
  }

  public native byte[] filter(byte[] src, int width, int height);

  public String getDescription() {
    return "Color Distortion";
  }

}
