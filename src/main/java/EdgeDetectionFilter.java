/**
 * Paints edges over a segmented picture: Prewitt |gx|+|gy| of one channel (0 Y, 1 U, 2 V),
 * scaled to 0..255 by 255/max, is an edge where it exceeds the threshold (0: no edges).
 */
public class EdgeDetectionFilter {

  public byte[] filter(byte[] frame, byte[] segm, int threshold, int w, int h, int channel, int max) {
    // Starts from a copy of segm, so pixels that are not edges keep their segmented colour.
    byte[] out = segm.clone();
    if (threshold <= 0 || w <= 0)
      return out;
    // The row count comes from the shorter array, so reading frame and writing out both stay in
    // bounds.
    int rows = SegmentationFilter.pixels(frame.length < segm.length ? frame : segm, w, h) / w;
    // The outer rows and columns are skipped because the 3x3 kernel needs all eight neighbours.
    for (int y = 1; y < rows - 1; y++)
      for (int x = 1; x < w - 1; x++) {
        int i = 3 * (y * w + x) + channel, r = 3 * w, gx = 0, gy = 0;
        for (int k = -1; k <= 1; k++) {
          // r is one row in bytes; gx sums the right column minus the left over three rows, and gy
          // the lower row minus the upper.
          gx += (frame[i + k * r + 3] & 0xFF) - (frame[i + k * r - 3] & 0xFF);
          gy += (frame[i + r + 3 * k] & 0xFF) - (frame[i - r + 3 * k] & 0xFF);
        }
        // max must not be 0. For example, a sum of 300 with max 600 scales to 127.
        if ((Math.abs(gx) + Math.abs(gy)) * 255 / max > threshold) {
          i -= channel;
          out[i] = (byte) 160;
          out[i + 1] = 0;
          out[i + 2] = (byte) 160;
        }
      }
    return out;
  }
}
