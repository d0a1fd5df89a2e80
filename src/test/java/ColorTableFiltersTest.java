/*
 * Calls the colour-table filters directly, without the window. ClassificationCubeFilter writes a
 * class mask into either cube layout, taken from a rectangle on the class plane or from a
 * rectangle of frame pixels, and returns the class-plane picture. SegmentationCubeFilter reads a
 * frame back through the table, and GrowFilter is repeated until the plane stops changing. Colours
 * are compared through Renderer.classColor, so the tests do not depend on the palette itself. All
 * pictures hold 3 bytes per pixel.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Rules of the colour tables that calibration, growth and the table files rest on (jobs 11, 14-17). */
class ColorTableFiltersTest {
  static final ClassificationCubeFilter CC = new ClassificationCubeFilter();

  /** A frame from Y,U,V triples. */
  static byte[] frame(int... yuv) {
    byte[] f = new byte[yuv.length];
    // Values above 127 wrap to negative bytes but keep their bit pattern.
    for (int i = 0; i < f.length; i++) f[i] = (byte) yuv[i];
    return f;
  }

  /** Pixel (x, y) of a 3-byte picture w wide, as 0xRRGGBB. */
  static int at(byte[] p, int w, int x, int y) {
    int i = 3 * (y * w + x);
    // Each byte is masked with 255 to undo sign extension before it is packed.
    return (p[i] & 255) << 16 | (p[i + 1] & 255) << 8 | p[i + 2] & 255;
  }

  static int col(int mask) { return Renderer.classColor(mask); }

  /** direct 1: 1-based inclusive corners on the class plane (U columns, V rows) fill the current Y layer, in both layouts; 0,0,0,0 only redraws; colour 0 clears. */
  @Test
  void classPlaneRegionFillsTheCurrentYLayer() {
    byte[] t = new byte[32768], want = new byte[32768], none = new byte[1];
    // U 8..12 -> u cells 2, 3; V 16..19 -> v cell 4; Y 40 -> layer 2 (byte z 1, low nibble)
    CC.filter(none, 1, 1, 1, 40, t, 9, 17, 13, 20, (byte) 2);
    // Y 40 >> 4 gives layer 2, which is byte layer 1, low nibble; a and b are u cells 2 and 3 at v
    // cell 4.
    int a = 1 << 12 | 2 << 6 | 4, b = 1 << 12 | 3 << 6 | 4;
    want[a] = want[b] = 2;
    assertArrayEquals(want, t);
    // Y 56 is layer 3, the high nibble of the same bytes. Mask -128 (0x80) is stored as nibble 8,
    // so both cells read 0x82.
    CC.filter(none, 1, 1, 1, 56, t, 9, 17, 13, 20, (byte) -128);
    byte[] pl = CC.filter(none, 1, 1, 1, 56, t, 9, 17, 12, 20, (byte) 9);
    // The second call ends at U 12, which covers only u cell 2. So a takes nibble 9 (0x92) and b
    // keeps 0x82.
    want[a] = (byte) 0x92;
    want[b] = (byte) 0x82;
    assertArrayEquals(want, t);
    // The returned plane is 256 wide, one pixel per U column and V row. Nibble 8 reads back as
    // mask -128, and (12, 20) and (16, 12) fall in cells that were never written.
    assertEquals(col(9), at(pl, 256, 8, 16));
    assertEquals(col(-128), at(pl, 256, 12, 19));
    assertEquals(col(0), at(pl, 256, 12, 20));
    assertEquals(col(0), at(pl, 256, 16, 12));
    // All-zero corners leave the table as it is and only return the plane for Y 40, where (15, 19)
    // is cell b's low nibble 2.
    pl = CC.filter(none, 1, 1, 1, 40, t, 0, 0, 0, 0, (byte) 0);
    assertArrayEquals(want, t);
    assertEquals(col(2), at(pl, 256, 15, 19));
    // A one-cell region with colour 0 clears only a's low nibble: 0x92 becomes 0x90.
    CC.filter(none, 1, 1, 1, 40, t, 9, 17, 9, 17, (byte) 0);
    want[a] = (byte) 0x90;
    assertArrayEquals(want, t);
    byte[] t64 = new byte[262144], want64 = new byte[262144];
    CC.filter(none, 1, 1, 1, 40, t64, 9, 17, 13, 20, (byte) -128);
    // The 64 layout uses Y >> 2, so Y 40 is layer 10, and the whole byte keeps -128.
    want64[10 << 12 | 2 << 6 | 4] = want64[10 << 12 | 3 << 6 | 4] = -128;
    assertArrayEquals(want64, t64);
  }

  /** direct 0: the region's frame pixels give their (Y,U,V) cells the colour; SegmentationCubeFilter reads them back. */
  @Test
  void frameRegionClassifiesItsPixelsCells() {
    // p0 and p5 share the 32K cell but not the 64 cell
    byte[] f = frame(40, 8, 16, 60, 100, 100, 200, 30, 30, 10, 250, 4, 120, 50, 60, 33, 8, 16);
    int g = col(32), n = col(0);
    for (int len : new int[] {32768, 262144}) {
      byte[] t = new byte[len];
      // Corners 2,1,3,2 are 1-based, so they cover x 1..2 and y 0..1: pixels 1, 2, 4 and 5 of the
      // 3x2 frame.
      CC.filter(f, 0, 3, 2, 0, t, 2, 1, 3, 2, (byte) 32);
      // Pixel 0 (Y 40) and pixel 5 (Y 33) both fall in Y layer 2 of the 32K table but in layers 10
      // and 8 of the 64 table, so pixel 0 is coloured only in the 32K layout.
      int[] want = {len == 32768 ? g : n, g, g, n, g, g};
      byte[] s = new SegmentationCubeFilter().filter(f, t, 3, 2);
      for (int p = 0; p < 6; p++) assertEquals(want[p], at(s, 3, p % 3, p / 3), len + " pixel " + p);
      // Clearing pixel (2, 1) clears its cell, which in the 32K layout also removes pixel 0's
      // colour.
      CC.filter(f, 0, 3, 2, 0, t, 3, 2, 3, 2, (byte) 0);
      s = new SegmentationCubeFilter().filter(f, t, 3, 2);
      assertEquals(n, at(s, 3, 2, 1));
      assertEquals(n, at(s, 3, 0, 0));
      assertEquals(g, at(s, 3, 2, 0));
    }
  }

  /** Local Growth (the filter repeated until nothing changes) closes holes and dents but does not flood. */
  @Test
  void localGrowthClosesHolesAndDentsWithoutFlooding() {
    byte[] p = new byte[65536], before;
    for (int u = 100; u < 110; u++)
      for (int v = 100; v < 110; v++) p[u << 8 | v] = 32;
    // One hole lies inside the block; the other is a dent on its edge row u = 100.
    p[104 << 8 | 104] = p[100 << 8 | 105] = 0;
    GrowFilter gf = new GrowFilter();
    do {
      before = p;
      p = gf.filter(p);
    } while (!Arrays.equals(before, p));
    int n = 0;
    for (byte b : p) if (b != 0) n++;
    // Exactly the 100 block cells end up classified, so both gaps are filled and nothing outside
    // is added.
    assertEquals(100, n);
    assertEquals(32, p[104 << 8 | 104]);
    assertEquals(32, p[100 << 8 | 105]);
  }
}
