/**
 * Native write call taking a file name as bytes and a lookup-table byte buffer.
 */
public class ColorTable32KWriter {

  static {
    System.loadLibrary("ColorTable32KWriter");
  }
  
  public native void write(byte[] filename,byte[] _czLUT);

}
