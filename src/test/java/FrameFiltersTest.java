/*
 * Runs the frame filters behind the calibration views on tiny synthetic YUV frames: edge
 * detection, thresholding, SUSAN smoothing, histogram, layer extraction and colour correction. It
 * also checks the file choosers' extension filter. Frames hold 3 bytes per pixel, and u() reads
 * one channel as 0..255, with 0 for Y, 1 for U and 2 for V.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;

/** Rules of the Java frame filters the calibration views rest on (jobs 11-13, 19) and of the file choosers' filter. */
class FrameFiltersTest {

  static byte[] frame(int... yuv) { return ColorTableFiltersTest.frame(yuv); }

  static int u(byte[] f, int p, int c) { return f[3 * p + c] & 255; }

  /** Edges: Prewitt |gx|+|gy| of the chosen channel scaled by 255/1530, painted only above the threshold, in no class colour. */
  @Test
  void edgesOnlyAboveTheThresholdInTheChosenChannel() {
    int w = 8, h = 5;
    // An 8x5 frame whose Y steps from 50 to 150 between columns 3 and 4. seg is all 7s, so an
    // unpainted pixel reads 0x070707.
    byte[] f = new byte[3 * w * h], seg = new byte[3 * w * h];
    for (int p = 0; p < w * h; p++) {
      f[3 * p] = (byte) (p % w < 4 ? 50 : 150);
      f[3 * p + 1] = f[3 * p + 2] = (byte) 128;
    }
    java.util.Arrays.fill(seg, (byte) 7);
    EdgeDetectionFilter e = new EdgeDetectionFilter();
    byte[] o = e.filter(f, seg, 45, w, h, 0, 1530); // step 100: 3*100*255/1530 = 50
    int edge = ColorTableFiltersTest.at(o, w, 3, 2);
    assertNotEquals(0x070707, edge);
    assertEquals(edge, ColorTableFiltersTest.at(o, w, 4, 2));
    assertEquals(0x070707, ColorTableFiltersTest.at(o, w, 2, 2));
    // The edge colour must not match any of these class colours, so edges stay visible over a
    // segmentation.
    for (int m : new int[] {1, 2, 4, 8, 16, 32, 64, 128, 9, 10, 0}) assertNotEquals(Renderer.classColor(m), edge);
    // Threshold 55 is above the step's 50, channel 1 (U) is flat, and threshold 0 paints nothing
    // either, so all three return seg unchanged.
    assertArrayEquals(seg, e.filter(f, seg, 55, w, h, 0, 1530));
    assertArrayEquals(seg, e.filter(f, seg, 45, w, h, 1, 1530));
    assertArrayEquals(seg, e.filter(f, seg, 0, w, h, 0, 1530));
  }

  /** Thresholding: FAST band is the most frequent value +-16, GAUSSIAN the mean +- one deviation; inside becomes the centre; mode 1 leaves Y. */
  @Test
  void thresholdingBands() {
    // U is 100 five times, then 104, 200 and 200. Y is 10 except 12 at pixel 5 and 250 at pixel 7.
    byte[] f = frame(10, 100, 128, 10, 100, 128, 10, 100, 128, 10, 100, 128, 10, 100, 128,
        12, 104, 128, 10, 200, 128, 250, 200, 128);
    ThresholdingFilter t = new ThresholdingFilter();
    byte[] fast = t.filter(f, 8, 1, 1, AIBOVision.FAST_THRESHOLDING);
    // FAST on U: the most frequent value is 100, so the band is 84..116. Both 100 and 104 become
    // 100, 200 stays, and pixel 5's Y and V are left alone.
    assertArrayEquals(new int[] {100, 100, 200, 12, 128}, new int[] {u(fast, 0, 1), u(fast, 5, 1), u(fast, 6, 1), u(fast, 5, 0), u(fast, 5, 2)});
    // (5·100 + 104 + 2·200) / 8 = 125.5. With a deviation of about 43 the band is about 82..168,
    // so 100 and 104 both become the mean and 200 stays.
    byte[] g = t.filter(f, 8, 1, 1, AIBOVision.GAUSSIAN_THRESHOLDING); // mean 125.5, deviation about 43
    assertEquals(125.5, u(g, 0, 1), 0.5);
    assertEquals(u(g, 0, 1), u(g, 5, 1));
    assertEquals(200, u(g, 6, 1));
    // Channel 0: the most frequent Y is 10, so 12 joins it while 250 lies outside the band.
    byte[] all = t.filter(f, 8, 1, 0, AIBOVision.FAST_THRESHOLDING);
    assertEquals(10, u(all, 5, 0));
    assertEquals(250, u(all, 7, 0));
  }

  /** SUSAN: threshold 0 copies; neighbours within the threshold are averaged, farther ones (edges) not; the border stays; layers 1 leaves Y. */
  @Test
  void susanSmoothsWithinTheThreshold() {
    byte[] f = new byte[75];
    for (int p = 0; p < 25; p++) {
      // Y is 60 with 66 at the centre. U is 100, 103 at pixel 6, 104 at the centre and 200 in the
      // right column.
      f[3 * p] = (byte) (p == 12 ? 66 : 60);
      f[3 * p + 1] = (byte) (p % 5 == 4 ? 200 : p == 12 ? 104 : p == 6 ? 103 : 100);
      f[3 * p + 2] = (byte) 128;
    }
    SusanFilter s = new SusanFilter();
    assertArrayEquals(f, s.filter(f, 0, 0, 0, 5, 5));
    byte[] o = s.filter(f, 1, 10, 0, 5, 5);
    // The centre, pixel 6 and pixel 13 lie within 10 of their neighbours' 100 and are pulled to at
    // most 101. Column 4's 200 is about 100 away, so it is not mixed in and pixel 14 keeps 200.
    assertTrue(u(o, 12, 1) <= 101 && u(o, 6, 1) <= 101 && u(o, 13, 1) <= 101);
    assertEquals(200, u(o, 14, 1));
    assertEquals(66, u(o, 12, 0));
    // With the first argument 0, Y is smoothed as well, so the centre's 66 falls toward 60.
    assertTrue(u(s.filter(f, 0, 10, 0, 5, 5), 12, 0) <= 61);
    // Mask 2 leaves pixel 6 at 103, while with masks 1 and 2 the centre still lands at about
    // 100.5.
    assertEquals(103, u(s.filter(f, 1, 10, 2, 5, 5), 6, 1));
    for (int mask = 1; mask < 3; mask++) assertEquals(100.5, u(s.filter(f, 1, 10, mask, 5, 5), 12, 1), 0.5);
  }

  /** Histogram of the chosen channel: the tallest bar fills the height, others scale; GAUSSIAN adds the curve. */
  @Test
  void histogramBarsScaleToTheTallest() {
    // Six pixels: U 100 four times and 120 twice; V is 128 throughout.
    byte[] f = frame(0, 100, 128, 0, 100, 128, 0, 100, 128, 0, 100, 128, 0, 120, 128, 0, 120, 128);
    HistogramRenderer r = new HistogramRenderer();
    byte[] o = r.filter(f, 6, 1, 1, 0);
    // The picture is 256 wide, one column per value. Column 100, the tallest bar, reaches row 0;
    // column 120, half as tall, is empty at row 100 and filled at row 200; column 50 has no pixels
    // and is empty even at row 255.
    assertNotEquals(0, ColorTableFiltersTest.at(o, 256, 100, 0));
    assertEquals(0, ColorTableFiltersTest.at(o, 256, 120, 100));
    assertNotEquals(0, ColorTableFiltersTest.at(o, 256, 120, 200));
    assertEquals(0, ColorTableFiltersTest.at(o, 256, 50, 255));
    // V is 128 in every pixel, so that column reaches the top.
    assertNotEquals(0, ColorTableFiltersTest.at(r.filter(f, 6, 1, 2, 0), 256, 128, 0));
    assertFalse(java.util.Arrays.equals(o, r.filter(f, 6, 1, 1, 1)));
  }

  /** Layer extraction: Y takes the chosen channel, U = V = 128. */
  @Test
  void layerExtractionShowsOneChannelInGrey() {
    byte[] f = frame(10, 20, 30);
    assertArrayEquals(frame(20, 128, 128), new LayerExtractionFilter().filter(f, 1, 1, 1));
    assertArrayEquals(frame(30, 128, 128), new LayerExtractionFilter().filter(f, 2, 1, 1));
  }

  /** Colour correction: v + radial(r)*color(v) per channel block, rounded and clamped; pixels nearer than the minimum radius stay. */
  @Test
  void colourCorrectionModel() {
    // Only rp[1], rp[14], cp[0] and cp[15] are non-zero. The results show Y 100 becoming 110 and V
    // 200 becoming 220 at pixel 19, U unchanged, and V 250 plus 25 clamped to 255 at pixel 23.
    double[] rp = new double[23], cp = new double[21];
    rp[1] = 2;
    cp[0] = 1;
    rp[14] = 1;
    cp[15] = 0.1;
    byte[] f = new byte[75];
    for (int p = 0; p < 25; p++) {
      f[3 * p] = f[3 * p + 1] = 100;
      f[3 * p + 2] = (byte) (p == 23 ? 250 : 200);
    }
    byte[] o = new ColorDistortionParam().filter(f, rp, cp, 5, 5, 1);
    assertArrayEquals(frame(100, 100, 200), java.util.Arrays.copyOfRange(o, 0, 3));
    assertArrayEquals(frame(110, 100, 220), java.util.Arrays.copyOfRange(o, 3 * 19, 3 * 20));
    assertArrayEquals(frame(110, 100, 255), java.util.Arrays.copyOfRange(o, 3 * 23, 3 * 24));
  }

  /** File choosers' filter: folders and its extensions in any case; the description lists them. */
  @Test
  void fileFilterAcceptsFoldersAndItsExtensions() {
    ExampleFileFilter e = new ExampleFileFilter();
    e.addExtension("amv");
    e.setDescription("AIBOVision Movies");
    assertEquals("AIBOVision Movies (*.amv)", e.getDescription());
    assertTrue(e.accept(new File("x.AMV")));
    // Only the last extension counts, and a bare name without a dot is refused even when it spells
    // the extension.
    assertFalse(e.accept(new File("x.amv.txt")));
    assertFalse(e.accept(new File("amv")));
    assertTrue(e.accept(new File(System.getProperty("user.dir"))));
  }
}
