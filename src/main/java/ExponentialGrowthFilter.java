/**
 * Native filter on a segmented image with float parameters; its library loads at class
 * initialization.
 */
public class ExponentialGrowthFilter {

  static {
    System.loadLibrary("ExponentialGrowthFilter");
  }

  public native byte[] filter(byte[] segimage, float _thetamax, float _thetahalf, float _yDecay,
     float[] _zDecay);

}
