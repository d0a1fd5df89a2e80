/*
 * Exercises Renderer directly with tiny pictures and a linear test filter whose output shows which
 * filters ran and in what order. It checks pipeline selection with chaining, the class-colour mode
 * with outlined object boxes, YUV conversion switched on and off, the disabled state, and a
 * no-movie frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.HashSet;
import org.junit.jupiter.api.Test;

/** Rules of Renderer that the views and filter monitors rest on (jobs 2, 4, 5, 6, 11). */
class RendererTest {

  /** Test filter: each byte b becomes b*mul+add. */
  static class Lin implements AIBOFilter {
    final int mul, add;
    Lin(int m, int a) { mul = m; add = a; }
    public byte[] filter(byte[] b, int w, int h) {
      byte[] o = new byte[b.length];
      // Byte arithmetic wraps modulo 256.
      for (int i = 0; i < b.length; i++) o[i] = (byte) (b[i] * mul + add);
      return o;
    }
    public String getDescription() { return "lin"; }
  }

  static int px(Renderer r, int x, int y) { return r.getImage().getRGB(x, y) & 0xFFFFFF; }

  /** Item 0 draws the frame as it is; item p runs pipeline p-1 from its start through its chained entries, in order. */
  @Test
  void itemPRunsItsPipelineInOrder() {
    // A 2x1 picture at zoom 1.
    Renderer r = new Renderer(2, 1, 1f);
    // Pipelines start at filters 0 and 2; the true flag at index 1 chains filter 1 after filter 0.
    // Item 1 gives 5 + 10 = 15, then 15 x 2 = 30 (0x1E); item 2 gives 5 + 100 = 105 (0x69).
    r.setFilters(new AIBOFilter[] {new Lin(1, 10), new Lin(2, 0), new Lin(1, 100)},
        new int[] {0, 2}, new boolean[] {false, true, false, false});
    int[] want = {0x050505, 0x1E1E1E, 0x696969};
    for (int p = 0; p < 3; p++) {
      r.setSelectedFilter(p);
      r.render(new byte[] {5, 5, 5, 5, 5, 5});
      assertEquals(want[p], px(r, 1, 0), "item " + p);
    }
  }

  /** State 0: one class mask a pixel, each class (and none) in a colour of its own, boxes outlined. */
  @Test
  void state0DrawsClassColoursAndOutlinesTheBoxes() {
    Renderer r = new Renderer(11, 8, 1f);
    r.setState(0);
    byte[] f = new byte[88];
    byte[] masks = {1, 2, 4, 8, 16, 32, 64, -128, 9, 10, 0};
    // Row 0 holds eleven masks, including the combined masks 9 and 10 and the empty mask 0; all
    // other pixels hold mask 32, the green background.
    for (int i = 0; i < 88; i++) f[i] = i < 11 ? masks[i] : 32;
    // one object: orange, left 2, top 3, right 6, bottom 6 (ints as main hands them over)
    r.setControlData(ByteBuffer.allocate(424).putInt(1).putInt(1).putInt(2).putInt(3).putInt(6).putInt(6).array());
    // The control data are ints: object count 1, class 1, then left 2, top 3, right 6, bottom 6.
    // Pixels (2,4), (6,5), (4,3) and (4,6) on the four edges are orange, while (4,4) inside and
    // (7,4) outside stay green.
    r.render(f);
    HashSet<Integer> colours = new HashSet<Integer>();
    for (int x = 0; x < 11; x++) colours.add(px(r, x, 0));
    assertEquals(11, colours.size());
    int orange = px(r, 0, 0), green = px(r, 5, 0);
    assertEquals(orange, px(r, 2, 4));
    assertEquals(orange, px(r, 6, 5));
    assertEquals(orange, px(r, 4, 3));
    assertEquals(orange, px(r, 4, 6));
    assertEquals(green, px(r, 4, 4));
    assertEquals(green, px(r, 7, 4));
  }

  /** YUV is converted only while switched on; a disabled renderer ignores frames; byte[1] (no movie) draws without error. */
  @Test
  void yuvConversionOnlyWhenOnDisabledIgnoresAndNoFrameIsHarmless() {
    Renderer r = new Renderer(1, 1, 2f);
    // Zoom 2 doubles the 1-pixel width.
    assertEquals(2, r.getImage().getWidth());
    byte[] f = {100, (byte) 128, (byte) 200};
    r.render(f);
    // Unconverted bytes are drawn as R, G, B: 100, 128 and 200 make 0x6480C8.
    assertEquals(0x6480C8, px(r, 1, 1));
    r.setConvertYUV2RGB(true);
    r.render(f);
    int rgb = 201 << 16 | 49 << 8 | 100;
    assertEquals(rgb, px(r, 1, 1));
    r.setEnabled(false);
    r.render(new byte[3]);
    // While disabled, the picture keeps the converted frame instead of drawing the black one.
    assertEquals(rgb, px(r, 0, 0));
    r.setEnabled(true);
    r.setFilters(new AIBOFilter[] {new YUV2RGB()}, new int[] {0}, new boolean[] {false});
    r.setSelectedFilter(1);
    // A one-byte frame through a YUV2RGB pipeline must not throw.
    r.render(new byte[1]);
  }
}
