/**
 * SUSAN smoothing: each channel value becomes the weighted mean of the neighbours whose value
 * differs from it by less than the threshold. Mask 0 is 3x3 with equal weights, 1 is 3x3 and
 * 2 is 5x5 with weights exp(-(d/threshold)^2). Layers 0 smooths Y, U and V, 1 only U and V.
 */
public class SusanFilter {

  public byte[] filter(byte[] frame, int layers, int threshold, int mask, int w, int h) {
    byte[] out = SegmentationFilter.copy(frame, w, h);
    if (threshold <= 0 || w <= 0)
      return out;
    double[] wt = new double[256];
    // wt[d] stays 0 for d >= threshold, so those neighbours are ignored. The centre has d=0 and
    // weight 1, so norm is never 0.
    for (int d = 0; d < threshold && d < 256; d++)
      wt[d] = mask == 0 ? 1 : Math.exp(-(double) d * d / ((double) threshold * threshold));
    // b is the kernel radius; a border b pixels wide is left unchanged.
    int b = mask == 2 ? 2 : 1;
    int rows = SegmentationFilter.pixels(frame, w, h) / w;
    for (int y = b; y < rows - b; y++)
      for (int x = b; x < w - b; x++)
        for (int c = layers == 0 ? 0 : 1; c < 3; c++) {
          int i = 3 * (y * w + x) + c, v0 = frame[i] & 0xFF;
          double sum = 0, norm = 0;
          for (int dy = -b; dy <= b; dy++)
            for (int dx = -b; dx <= b; dx++) {
              // Reads only from frame, never from out, so pixels already smoothed do not affect
              // their neighbours.
              int v = frame[i + 3 * (dy * w + dx)] & 0xFF;
              double k = wt[Math.abs(v - v0)];
              sum += k * v;
              norm += k;
            }
          out[i] = (byte) Math.round(sum / norm);
        }
    return out;
  }
}
