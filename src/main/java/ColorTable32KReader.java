/**
 * Native read call taking a file name as bytes and a lookup-table byte buffer.
 */
public class ColorTable32KReader {

  static {
    System.loadLibrary("ColorTable32KReader");
  }

  public native void read(byte[] filename,byte[] _czLUT);

}
