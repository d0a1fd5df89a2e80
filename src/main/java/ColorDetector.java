/**
 * Colour detector whose filter runs natively, with a fixed label for display.
 */
public class ColorDetector {

  static {
    System.loadLibrary("ColorDetector");
  }

  public native byte[] filter(byte[] b1,int width,int height,int channels,int depth);

  public String getDescription() {
    return "Color Detector";
  }

}
