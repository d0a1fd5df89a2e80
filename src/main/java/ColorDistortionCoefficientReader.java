/**
 * Native read call taking a file name as bytes and two coefficient arrays.
 */
public class ColorDistortionCoefficientReader {
 
  static {
    System.loadLibrary("ColorDistortionCoefficientReader");
  }

  public native void read(byte[] filename,double[] _scoffs,double[] _scpho);

}
