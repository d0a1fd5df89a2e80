/**
 * Shows one channel of a YUV frame in grey: Y takes the chosen channel, U and V are 128.
 */
public class LayerExtractionFilter {

  public byte[] filter(byte[] frame, int layer, int w, int h) {
    // out is at least as long as frame. Layer 0, 1 or 2 picks Y, U or V, and chroma 128 makes the
    // picture grey.
    byte[] out = SegmentationFilter.newFrame(frame, w, h);
    int n = SegmentationFilter.pixels(frame, w, h);
    for (int p = 0; p < n; p++) {
      out[3 * p] = frame[3 * p + layer];
      out[3 * p + 1] = out[3 * p + 2] = (byte) 128;
    }
    return out;
  }
}
