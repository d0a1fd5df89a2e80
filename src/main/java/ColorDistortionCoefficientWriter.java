/**
 * Native write call taking a file name as bytes and two coefficient arrays.
 */
public class ColorDistortionCoefficientWriter {
 
  static {
    System.loadLibrary("ColorDistortionCoefficientWriter");
  }

  public native void write(byte[] filename,double[] _scoffs,double[] _scpho);

}
