/**
 * Draws the histogram of the U or V channel of a frame as a 256x256 picture, optionally with
 * the normal curve of the channel's mean and standard deviation.
 */
public class HistogramRenderer {

  public byte[] filter(byte[] frame, int w, int h, int channel, int mode) {
    byte[] out = new byte[256 * 256 * 3];
    int[] hst = histogram(frame, SegmentationFilter.pixels(frame, w, h), channel);
    int max = 0;
    for (int i = 0; i < 256; i++)
      max = Math.max(max, hst[i]);
    // With no pixels or an empty histogram the picture stays black; this also keeps max from being
    // a zero divisor.
    if (max == 0)
      return out;
    double[] s = stats(hst);
    int last = -1;
    for (int x = 0; x < 256; x++) {
      // Bars are scaled so the highest count reaches row 0; for example, a count of 50 with max
      // 200 fills rows 192..255.
      for (int y = 256 - hst[x] * 256 / max; y < 256; y++)
        put(out, x, y, 255, 255, 255);
      if (mode == 1 && s[2] > 0) {
        // Count times normal density is on the same scale as the counts, so the curve uses the
        // same 256/max factor as the bars.
        double d = (x - s[1]) / s[2];
        double g = s[0] * Math.exp(-d * d / 2) / (s[2] * Math.sqrt(2 * Math.PI));
        int y = Math.max(0, 255 - (int) Math.round(g * 256 / max));
        // The first column has no previous point. After that, a vertical run from the last y to
        // this y joins the columns into an unbroken line.
        if (last < 0)
          last = y;
        for (int k = Math.min(y, last); k <= Math.max(y, last); k++)
          put(out, x, k, 255, 0, 0);
        last = y;
      }
    }
    return out;
  }

  private static void put(byte[] out, int x, int y, int r, int g, int b) {
    int i = 3 * (y * 256 + x);
    out[i] = (byte) r;
    out[i + 1] = (byte) g;
    out[i + 2] = (byte) b;
  }

  /** Counts of each value of one channel over the first n pixels. */
  static int[] histogram(byte[] frame, int n, int channel) {
    int[] hst = new int[256];
    // Expects at least n pixels of 3 bytes each; channel 0..2 selects Y, U or V.
    for (int p = 0; p < n; p++)
      hst[frame[3 * p + channel] & 0xFF]++;
    return hst;
  }

  /** Count, mean and standard deviation of a histogram. */
  static double[] stats(int[] hst) {
    double n = 0, sum = 0, sq = 0;
    for (int i = 0; i < 256; i++) {
      n += hst[i];
      sum += (double) i * hst[i];
      sq += (double) i * i * hst[i];
    }
    // An empty histogram gives NaN here; the callers shown check for this first. The variance is
    // E[x^2] minus mean squared, floored at 0 against rounding error.
    double mean = sum / n;
    return new double[] {n, mean, Math.sqrt(Math.max(0, sq / n - mean * mean))};
  }
}
