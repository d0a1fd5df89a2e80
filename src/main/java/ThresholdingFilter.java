/**
 * Dynamic thresholding: for Y, U and V (mode 0) or U and V (mode 1) the values inside a band
 * found from the frame (most frequent value +-16, or mean +- one standard deviation) become
 * the band's centre.
 */
public class ThresholdingFilter {

  public byte[] filter(byte[] frame, int w, int h, int mode, int threshMode) {
    byte[] out = SegmentationFilter.copy(frame, w, h);
    int n = SegmentationFilter.pixels(frame, w, h);
    if (n == 0)
      return out;
    for (int c = mode == 1 ? 1 : 0; c < 3; c++) {
      // Each channel's band comes from the original frame's own histogram.
      int[] hst = HistogramRenderer.histogram(frame, n, c);
      double centre = 0, half = 16;
      if (threshMode == 0) {
        // The strict > keeps the lowest of several equal peaks.
        for (int i = 1; i < 256; i++)
          if (hst[i] > hst[(int) centre])
            centre = i;
      } else {
        double[] s = HistogramRenderer.stats(hst);
        centre = s[1];
        // With a standard deviation of 0, only values equal to the mean are changed.
        half = s[2];
      }
      byte b = (byte) Math.round(centre);
      for (int p = 0; p < n; p++)
        if (Math.abs((frame[3 * p + c] & 0xFF) - centre) <= half)
          out[3 * p + c] = b;
    }
    return out;
  }
}
