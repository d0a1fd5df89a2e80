/**
 * Paints each pixel of a YUV frame in the colour of its class in the UV plane and Y vector.
 * Also holds the small frame helpers the other filters share.
 */
public class SegmentationFilter {

  public byte[] filter(byte[] frame, byte[] UVplane, byte[] Yvector, int w, int h) {
    byte[] out = newFrame(frame, w, h);
    int n = pixels(frame, w, h);
    for (int p = 0; p < n; p++) {
      // U is the high byte and V the low byte of the plane index. A class survives only when its
      // bits overlap Yvector at the pixel's Y; otherwise the pixel is painted as "none".
      int c = UVplane[(frame[3 * p + 1] & 0xFF) << 8 | (frame[3 * p + 2] & 0xFF)];
      paint(out, p, (c & Yvector[frame[3 * p] & 0xFF]) != 0 ? c : 0);
    }
    return out;
  }

  /** Whole pixels of a w x h frame that the array holds. */
  static int pixels(byte[] f, int w, int h) {
    // For example, a 100-byte array for an 8x8 frame holds 33 pixels; a negative w*h gives 0.
    return Math.max(0, Math.min(w * h, f.length / 3));
  }

  /** An empty frame of w*h*3 bytes, at least as long as f. */
  static byte[] newFrame(byte[] f, int w, int h) {
    // When f is longer than w*h*3 the result is too, so callers can write every pixel that f
    // holds.
    return new byte[Math.max(w * h * 3, f.length)];
  }

  /** A copy of f in a frame of w*h*3 bytes, at least as long as f. */
  static byte[] copy(byte[] f, int w, int h) {
    byte[] out = newFrame(f, w, h);
    System.arraycopy(f, 0, out, 0, f.length);
    return out;
  }

  /** Writes pixel p of an RGB picture in the colour of a class mask. */
  static void paint(byte[] out, int p, int mask) {
    // Red is the high byte of the RGB value, blue the low one.
    int rgb = Renderer.classColor(mask);
    out[3 * p] = (byte) (rgb >> 16);
    out[3 * p + 1] = (byte) (rgb >> 8);
    out[3 * p + 2] = (byte) rgb;
  }
}
