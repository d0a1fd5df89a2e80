/*
 * Checks the native-backed filters and file helpers against small hand-built frames and tables
 * whose expected outputs are written out in full. Helpers reuse ColorTableFiltersTest's frame
 * builder and plane reader, read and write cells in both cube-table layouts, and turn file paths
 * into the byte form the native readers and writers take. The file tests write into the working
 * folder and delete what they create. fresh loads a native class through its own class loader, so
 * a library's first-use behaviour can be seen even when the class was used earlier in the run.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** Rules of the native libraries that calibration, the colour plane, the table and coefficient files and the plug-in rest on (jobs 4, 11, 12, 15, 17, 20). */
class NativeFiltersTest {

  /**
   * Builds the frame bytes from Y, U, V triples through ColorTableFiltersTest.frame, so both test
   * classes share one frame layout.
   */
  static byte[] frame(int... yuv) { return ColorTableFiltersTest.frame(yuv); }

  /**
   * Reads point (u, v) of a 256-wide picture, the shape of the U-by-V planes the classification
   * and colour filters return; 196608 bytes is 256 x 256 pixels of three bytes.
   */
  static int at(byte[] plane, int u, int v) { return ColorTableFiltersTest.at(plane, 256, u, v); }

  /**
   * The colour Renderer gives a class mask is the expected pixel wherever a class plane shows that
   * class.
   */
  static int col(int mask) { return Renderer.classColor(mask); }

  /**
   * Passes the absolute path, so the native code gets the same file whatever folder it resolves
   * relative names against.
   */
  static byte[] name(File f) { return new Java2CStringConverter().convert(f.getAbsolutePath()); }

  /** ClassificationFilter: direct 0 and 1 regions change UVplane and Yvector; the class plane shows what Yvector[yLevel] allows; SegmentationFilter reads them back. */
  @Test
  void planeClassificationSetsUVCellsAndYVector() {
    // uv is indexed u << 8 | v, one byte per UV cell, as the expected arrays show; yv holds one
    // byte per Y level.
    byte[] uv = new byte[65536], yv = new byte[256];
    // Six pixels of a 3x2 frame: (40,8,16), (60,100,100), (200,30,30), (10,250,4), (120,50,60) and
    // (33,8,16).
    byte[] f = frame(40, 8, 16, 60, 100, 100, 200, 30, 30, 10, 250, 4, 120, 50, 60, 33, 8, 16);
    ClassificationFilter c = new ClassificationFilter();
    // The expected arrays show that pixels 1 (Y 60, U 100, V 100) and 4 (Y 120, U 50, V 60) are
    // classed here: each pixel's UV cell and its own Y level get class 1.
    byte[] pl = c.filter(f, 0, 3, 2, 60, uv, yv, 2, 1, 2, 2, (byte) 1);
    byte[] wantUV = new byte[65536], wantY = new byte[256];
    wantUV[100 << 8 | 100] = wantUV[50 << 8 | 60] = 1;
    wantY[60] = wantY[120] = 1;
    assertArrayEquals(wantUV, uv);
    assertArrayEquals(wantY, yv);
    assertEquals(col(1), at(pl, 100, 100));
    assertEquals(col(1), at(pl, 50, 60));
    pl = c.filter(f, 0, 3, 2, 0, uv, yv, 0, 0, 0, 0, (byte) 0);
    assertEquals(col(0), at(pl, 100, 100));
    // The expected cells show that in mode 1 the four numbers are U and V bounds taken one lower:
    // 11..12 and 21..22 give U 10..11 and V 20..21. Yvector takes the class at the yLevel argument
    // 77.
    pl = c.filter(f, 1, 3, 2, 77, uv, yv, 11, 21, 12, 22, (byte) 4);
    wantUV[10 << 8 | 20] = wantUV[10 << 8 | 21] = wantUV[11 << 8 | 20] = wantUV[11 << 8 | 21] = 4;
    wantY[77] = 4;
    assertArrayEquals(wantUV, uv);
    assertArrayEquals(wantY, yv);
    assertEquals(col(4), at(pl, 11, 20));
    // (20,11) is the transposed cell and was never set, so the plane is indexed by U then V and
    // not the other way round.
    assertEquals(col(0), at(pl, 20, 11));
    // (100,100) holds class 1, which Yvector[77] = 4 does not allow, so it is drawn as no class.
    assertEquals(col(0), at(pl, 100, 100));
    // Class 0 over the one-cell box 11,21,11,21 clears only cell (10,20); the other three cells of
    // the earlier box keep class 4.
    c.filter(f, 1, 3, 2, 77, uv, yv, 11, 21, 11, 21, (byte) 0);
    assertEquals(0, uv[10 << 8 | 20]);
    assertEquals(4, uv[11 << 8 | 21]);
    // Gives pixel 2 (Y 200, U 30, V 30) a UV class while yv[200] stays 0. Segmentation then shows
    // it as no class, while pixels 1 and 4 show class 1 because yv[60] and yv[120] allow it.
    uv[30 << 8 | 30] = 1;
    byte[] s = new SegmentationFilter().filter(f, uv, yv, 3, 2);
    int[] want = {col(0), col(1), col(0), col(0), col(1), col(0)};
    // The segmented output is a 3-wide picture, so pixel p sits at x = p % 3, y = p / 3.
    for (int p = 0; p < 6; p++) assertEquals(want[p], ColorTableFiltersTest.at(s, 3, p % 3, p / 3), "pixel " + p);
  }

  /** Cell (layer z, u, v) of a cube table in the documented layout: 4-bit code (32K) or mask byte (64). */
  static int cell(byte[] t, int z, int u, int v) {
    // A 262144-byte table is 64 layers of 64x64 mask bytes. In the 32768-byte table each byte
    // packs two layers: the even layer in the low nibble, the odd one in the high. Example: z 5, u
    // 12, v 10 is byte 2 << 12 | 12 << 6 | 10 = 8970, high nibble.
    if (t.length == 262144) return t[z << 12 | u << 6 | v] & 255;
    // Java evaluates * before >> and >> before &, so this is (byte >> 0 or 4) & 15; the mask also
    // drops the sign bits the byte brings in.
    return t[z >> 1 << 12 | u << 6 | v] >> (z & 1) * 4 & 15;
  }

  static void put(byte[] t, int z, int u, int v, int k) {
    // In the mask layout k is stored as the whole byte.
    if (t.length == 262144) t[z << 12 | u << 6 | v] = (byte) k;
    else {
      // s is 0 for even layers and 4 for odd ones. k must fit in four bits, or k << s spills into
      // the other layer's nibble or past the byte.
      int i = z >> 1 << 12 | u << 6 | v, s = (z & 1) * 4;
      // Clears only this layer's nibble before OR-ing in k, so the layer that shares the byte
      // keeps its code.
      t[i] = (byte) (t[i] & ~(15 << s) | k << s);
    }
  }

  /** Exponential generalization, both layouts: isolated cells cleared, empty cells take the class of largest bias*base^(d-1) (Chebyshev d) above the confidence. */
  @Test
  void exponentialGrowthByBiasAndDistanceClearsIsolatedCells() {
    // One weight per class index, with index 7 raised to 2.
    float[] bias = {1, 1, 1, 1, 1, 1, 1, 2, 1, 1};
    for (int len : new int[] {32768, 262144}) {
      boolean p = len == 32768;
      // The same three classes, as 4-bit codes in the packed table and as single mask bits 0, 7
      // and 5 in the byte table.
      int orange = 1, blue = p ? 8 : 128, green = p ? 6 : 32;
      byte[] t = new byte[len];
      // Two 3x3x3 blocks on layers 4 to 6 and V 9 to 11: orange at U 9 to 11, blue at U 15 to 17,
      // leaving a gap at U 12 to 14.
      for (int z = 4; z < 7; z++)
        for (int k = 9; k < 12; k++)
          for (int v = 9; v < 12; v++) {
            put(t, z, k, v, orange);
            put(t, z, k + 6, v, blue);
          }
      // A lone green cell with no neighbours; the cases expect it cleared and not grown into
      // (12,40,41).
      put(t, 12, 40, 40, green);
      byte[] r = new ExponentialGrowthFilter().filter(t, 0.5f, 0.3f, 0.1f, bias);
      assertEquals(len, r.length);
      // Chebyshev traces: (5,12,10) is at distance 1 from orange and 3 from blue. (5,13,10) is at
      // distance 2 from both and goes to blue. (5,10,14), (9,10,10) and (5,10,13) are at distances
      // 3, 3 and 2 from orange. So cells at distance 3 stay empty, and (8,7,7) at max(2,2,2) = 2
      // is orange.
      int[][] cases = {{4, 9, 9, orange}, {5, 12, 10, orange}, {5, 13, 10, blue}, {5, 14, 10, blue},
          {5, 10, 13, orange}, {5, 10, 14, 0}, {8, 10, 10, orange}, {9, 10, 10, 0}, {8, 7, 7, orange},
          {12, 40, 40, 0}, {12, 40, 41, 0}};
      // The message names the layout length as well as the cell, so a failure shows which table
      // broke.
      for (int[] c : cases) assertEquals(c[3], cell(r, c[0], c[1], c[2]), len + " cell " + c[0] + "," + c[1] + "," + c[2]);
    }
  }

  /** ColorSpaceFilter counts the first w*h pixels in each (U,V) cell, saturating at 255. */
  @Test
  void colourSpaceCountsTheFirstWTimesHPixels() {
    // 400 pixels, but w * h below is 20 x 15 = 300, so only the first 300 count.
    byte[] f = new byte[3 * 400];
    for (int p = 0; p < 400; p++) {
      // Every pixel starts with U 5 and V 6.
      f[3 * p + 1] = 5;
      f[3 * p + 2] = 6;
    }
    // Pixels 1, 2 and 350 get U 7 and V 8. Pixel 350 lies past the first 300, so cell (7,8) counts
    // 2. Cell (5,6) counts 298 of the counted pixels, which saturates to 255.
    f[4] = f[7] = f[3 * 350 + 1] = 7;
    f[5] = f[8] = f[3 * 350 + 2] = 8;
    byte[] c = new ColorSpaceFilter().filter(f, 20, 15);
    assertEquals(255, c[5 << 8 | 6] & 255);
    assertEquals(2, c[7 << 8 | 8]);
    assertEquals(0, c[0]);
  }

  /** ColorYPlaneFilter: a cell is white where a pixel's Y is near the level, full colour where pixels are, dimmed elsewhere. */
  @Test
  void colourPlaneMarksNearSeenAndUnseenCells() {
    // Pixel 0 has Y 100 at (50,60) and pixel 1 has Y 200 at (70,80).
    byte[] f = frame(100, 50, 60, 200, 70, 80);
    // At level 110, pixel 0's Y 100 counts as near and turns its cell white. Pixel 1's Y 200 does
    // not, so its cell shows the colour at Y 110.
    byte[] pl = new ColorYPlaneFilter().filter(f, new ColorSpaceFilter().filter(f, 2, 1), 110, 2, 1);
    assertEquals(0xFFFFFF, at(pl, 50, 60));
    assertEquals(YUV2RGB.rgb(110, 70, 80), at(pl, 70, 80));
    // (128,128) holds no pixel, so its blue byte must lie strictly between black and the level's
    // brightness.
    int dim = at(pl, 128, 128) & 255;
    assertTrue(dim > 0 && dim < 110, "dimmed: " + dim);
  }

  /** Before a movie is open (byte[1], w=1, h=1, or h=-1 for the colour plane) the filters skip the frame and return full-size pictures. */
  @Test
  void noFrameYetGivesFullSizePictures() {
    // A single byte stands for no open movie.
    byte[] n = new byte[1], uv = new byte[65536], yv = new byte[256], t = new byte[32768];
    // h = -1 makes the colour space skip the frame and return all-zero counts.
    assertArrayEquals(new byte[65536], new ColorSpaceFilter().filter(n, 1, -1));
    assertEquals(196608, new ColorYPlaneFilter().filter(n, new byte[65536], 128, 1, -1).length);
    assertEquals(196608, new HistogramRenderer().filter(n, 1, 1, 1, 1).length);
    // ThresholdingFilter and ColorDetector return a 1x1 picture of three bytes for w = h = 1.
    assertEquals(3, new ThresholdingFilter().filter(n, 1, 1, 1, 1).length);
    assertEquals(3, new ColorDetector().filter(n, 127, 127, 1, 1).length);
    assertEquals(196608, new ClassificationFilter().filter(n, 0, 1, 1, 128, uv, yv, 1, 1, 1, 1, (byte) 1).length);
    assertEquals(196608, CC().filter(n, 0, 1, 1, 128, t, 1, 1, 1, 1, (byte) 1).length);
    // The classification calls neither wrote to the UV plane nor changed the cube table while no
    // frame was open.
    assertArrayEquals(new byte[65536], uv);
    assertArrayEquals(new byte[32768], t);
  }

  static ClassificationCubeFilter CC() { return ColorTableFiltersTest.CC; }

  /** .c32/.c64 tables are written as their bytes and read back byte for byte. */
  @Test
  void tablesAreWrittenAndReadBackByteForByte() throws Exception {
    // Both layouts go through the same writer and reader; the name ends in .c64 for either size.
    for (int len : new int[] {32768, 262144}) {
      byte[] t = new byte[len], back = new byte[len];
      // Seeding with the length makes each table's contents the same on every run.
      new Random(len).nextBytes(t);
      File f = new File("roundtrip" + len + ".c64");
      new ColorTable32KWriter().write(name(f), t);
      // The file holds exactly the table bytes, with no header or packing.
      assertArrayEquals(t, Files.readAllBytes(f.toPath()));
      new ColorTable32KReader().read(name(f), back);
      assertArrayEquals(t, back);
      f.delete();
    }
  }

  /** Coefficients are written one a line, a then b, and read back; a missing file leaves the arrays. */
  @Test
  void coefficientsAreWrittenAndReadBack() throws Exception {
    // Tiny, negative, zero, repeating-fraction and large values; assertArrayEquals compares
    // doubles exactly, so the text format must keep every bit.
    double[] a = {1.5e-7, -3.25, 0, 102.5, 1.0 / 3, 7, -1e10}, b = {2, -0.1, 3e-12, 4, 5, 6, 7.125};
    double[] a2 = new double[7], b2 = new double[7];
    File f = new File("roundtrip.cy");
    new ColorDistortionCoefficientWriter().write(name(f), a, b);
    List<String> lines = Files.readAllLines(f.toPath());
    assertEquals(14, lines.size());
    assertEquals(-3.25, Double.parseDouble(lines.get(1).trim()));
    assertEquals(2, Double.parseDouble(lines.get(7).trim()));
    new ColorDistortionCoefficientReader().read(name(f), a2, b2);
    assertArrayEquals(a, a2);
    assertArrayEquals(b, b2);
    f.delete();
    // The file is gone, so this read must leave a2 and b2 with the values the previous read put
    // there.
    new ColorDistortionCoefficientReader().read(name(f), a2, b2);
    assertArrayEquals(a, a2);
  }

  /** A new instance of a native class with its own copy of the library, so this is its first use in the run. */
  static Object fresh(String cls) throws Exception {
    // Each call gets its own temporary folder and library copy.
    Path dir = Files.createTempDirectory("lib"), so = dir.resolve("lib" + cls + ".so");
    // Copies lib<cls>.so from java.library.path, which must name a single folder for Paths.get to
    // resolve it.
    Files.copy(Paths.get(System.getProperty("java.library.path"), so.getFileName().toString()), so);
    // The folder or jar the application classes were loaded from.
    URL classes = AIBOFilter.class.getProtectionDomain().getCodeSource().getLocation();
    // With the platform loader as parent, the application classes are defined again by this loader
    // instead of being delegated, so the class and its static state are new. The JVM will not bind
    // one native library file to two class loaders, which is why a copy is loaded.
    ClassLoader l = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
      // Every library request from classes of this loader resolves to the copy.
      protected String findLibrary(String lib) { return so.toString(); }
    };
    Object o = l.loadClass(cls).getDeclaredConstructor().newInstance();
    // The temporary copy and folder are removed once the instance has been created.
    so.toFile().delete();
    dir.toFile().delete();
    return o;
  }

  /** The ColorDistortion plug-in applies ColorDistortion.cy/.cv/.cp from the working folder on first use; a channel without its file stays. */
  @Test
  void plugInAppliesTheCoefficientFilesOfTheWorkingFolder() throws Exception {
    ColorDistortionCoefficientWriter w = new ColorDistortionCoefficientWriter();
    // .cu is deleted up front so channel 2 has no coefficient file.
    File cy = new File("ColorDistortion.cy"), cv = new File("ColorDistortion.cv"), cp = new File("ColorDistortion.cp"), cu = new File("ColorDistortion.cu");
    cu.delete();
    try {
      // Block 0's a starts with 1 and b with 10, giving Y + 10 per the comment below.
      w.write(name(cy), new double[] {1, 0, 0, 0, 0, 0, 0}, new double[] {10, 0, 0, 0, 0, 0, 0});
      w.write(name(cv), new double[] {0, 1, 0, 0, 0, 0, 0}, new double[] {1, 0, 0, 0, 0, 0, 0});
      // The .cp file gives the centre, (0,0).
      w.write(name(cp), new double[] {0, 0}, new double[1]);
      // A fresh instance makes this call the library's first use, when it reads the files from the
      // working folder.
      Object cd = fresh("ColorDistortion");
      byte[] f = new byte[18];
      java.util.Arrays.fill(f, (byte) 50);
      // 3x2 pixels, all bytes 50. Channel 1 grows by the distance from (0,0): 0 at (0,0), 1 at
      // (1,0) and (0,1), 2 at (2,0), √2 ≈ 1.41 gives 51 at (1,1), and √5 ≈ 2.24 gives 52 at (2,1).
      byte[] o = (byte[]) cd.getClass().getMethod("filter", byte[].class, int.class, int.class).invoke(cd, f, 3, 2);
      // block 0 (.cy): Y + 10; block 1 (.cv): channel 1 + r from the centre (0,0); no .cu: channel 2 kept
      assertArrayEquals(frame(60, 50, 50, 60, 51, 50, 60, 52, 50, 60, 51, 50, 60, 51, 50, 60, 52, 50), o);
    } finally {
      cy.delete();
      cv.delete();
      cp.delete();
    }
  }
}
