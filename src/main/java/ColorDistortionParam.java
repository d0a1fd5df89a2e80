/**
 * Corrects the colour distortion of a YUV frame: each channel value v at distance r from the
 * central point becomes v + radial(r) * color(v), two polynomials per channel, rounded and
 * clamped. Pixels nearer the central point than minRadius stay as they are.
 */
public class ColorDistortionParam {

  public byte[] filter(byte[] frame, double[] radialP, double[] colorP, int w, int h, double minRadius) {
    byte[] out = SegmentationFilter.copy(frame, w, h);
    int n = SegmentationFilter.pixels(frame, w, h);
    // radialP holds nR coefficients per channel followed by the central point's x and y in its
    // last two entries; colorP holds nC coefficients per channel. The coefficients for channel c
    // start at c*nR and c*nC.
    int nR = (radialP.length - 2) / 3, nC = colorP.length / 3;
    for (int p = 0; p < n; p++) {
      // Pixel p lies at column p%w and row p/w.
      double dx = p % w - radialP[radialP.length - 2], dy = p / w - radialP[radialP.length - 1];
      double r = Math.sqrt(dx * dx + dy * dy);
      if (r < minRadius)
        continue;
      for (int c = 0; c < 3; c++) {
        int v = frame[3 * p + c] & 0xFF;
        double radial = 0, color = 0, a = 1;
        // a runs through 1, r, r^2, and so on, so radial is the sum of coefficient i times r^i;
        // the colour loop does the same with v.
        for (int i = 0; i < nR; i++, a *= r)
          radial += a * radialP[c * nR + i];
        a = 1;
        for (int i = 0; i < nC; i++, a *= v)
          color += a * colorP[c * nC + i];
        // For example, v=100, radial 0.5 and color 20 give 110; results outside 0..255 are
        // clamped.
        out[3 * p + c] = (byte) Math.max(0, Math.min(255, Math.round(v + radial * color)));
      }
    }
    return out;
  }
}
