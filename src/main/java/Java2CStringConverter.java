/**
 * Turns a Java string into the bytes of a 0-terminated C string for the native readers and writers.
 */
public class Java2CStringConverter {

  public byte[] convert(String s) {
    // The bytes are in the platform's default charset; the new array is zero-filled, so its extra
    // last byte is the terminator.
    byte[] b = s.getBytes();
    byte[] out = new byte[b.length + 1];
    System.arraycopy(b, 0, out, 0, b.length);
    return out;
  }
}
