/**
 * Kalman localization from odometry and marker sightings, computed by the native library.
 */
public class RelativeNativeLocalization {

  static {
    // Loaded once when the class is first initialised; if the library is not found on
    // java.library.path, the class cannot be used at all.
    System.loadLibrary("RelativeNativeLocalization");
  }

  public native void reset();

  public native void setOdometry(double dx, double dy, double dth);

  public native void setMarker(double range, double bearing, int id);

  /**
   * Fills state with the position covariance row by row [0..3], the position [4..5], the heading
   * variance [6] and the heading [7]; returns non-zero once localized.
   */
  public native int localize(double[] state);
}
