/**
 * Paints each pixel of a YUV frame in the colour of its class in a colour cube table.
 */
public class SegmentationCubeFilter {

  public byte[] filter(byte[] frame, byte[] table, int w, int h) {
    byte[] out = SegmentationFilter.newFrame(frame, w, h);
    int n = SegmentationFilter.pixels(frame, w, h);
    // Each pixel's Y, U and V select a table cell; get handles both table layouts, and a code with
    // no colour of its own is painted grey as "none".
    for (int p = 0; p < n; p++)
      SegmentationFilter.paint(out, p, ClassificationCubeFilter.get(table,
          frame[3 * p] & 0xFF, frame[3 * p + 1] & 0xFF, frame[3 * p + 2] & 0xFF));
    return out;
  }
}
