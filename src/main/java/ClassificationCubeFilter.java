/**
 * Writes a class into a colour cube table (32768 packed 4-bit or 262144 one byte a cell)
 * for a region, and draws the class plane at one brightness.
 */
public class ClassificationCubeFilter {

  /**
   * Region coordinates are 1-based and inclusive, so x1..x2 covers indices x1-1..x2-1, clipped to
   * the frame; for example, x1=1 and x2=3 cover columns 0, 1 and 2. The table is changed in place,
   * and the returned picture shows the plane at yLevel after the change.
   */
  public byte[] filter(byte[] frame, int direct, int w, int h, int yLevel, byte[] table,
      int x1, int y1, int x2, int y2, byte colour) {
    // Counts the whole pixel rows the frame holds; when w is not positive it is 0, so the frame
    // loop does nothing.
    int rows = w > 0 ? SegmentationFilter.pixels(frame, w, h) / w : 0;
    if (direct == 0) {
      for (int y = Math.max(y1 - 1, 0); y < Math.min(y2, rows); y++)
        for (int x = Math.max(x1 - 1, 0); x < Math.min(x2, w); x++) {
          int i = 3 * (y * w + x);
          set(table, frame[i] & 0xFF, frame[i + 1] & 0xFF, frame[i + 2] & 0xFF, colour);
        }
    } else {
      // In direct mode the region is taken on the UV plane itself at brightness yLevel: x runs
      // over u and y over v, each clipped to 0..255.
      for (int v = Math.max(y1 - 1, 0); v < Math.min(y2, 256); v++)
        for (int u = Math.max(x1 - 1, 0); u < Math.min(x2, 256); u++)
          set(table, yLevel, u, v, colour);
    }
    // The picture's pixel index is v*256+u, so each row is one v and each column one u.
    byte[] out = new byte[256 * 256 * 3];
    for (int v = 0; v < 256; v++)
      for (int u = 0; u < 256; u++)
        SegmentationFilter.paint(out, v * 256 + u, get(table, yLevel, u, v));
    return out;
  }

  /** Table index of the cell of (y,u,v); both layouts share the u,v part. */
  private static int index(byte[] t, int y, int u, int v) {
    // The 32768 layout has 8 Y slots (y>>5), the other layout has 64 (y>>2); both have 64x64 UV
    // cells of 4 values each. For example, y=200, u=128, v=64 in the small table gives
    // 6<<12|32<<6|16 = 26640.
    return (t.length == 32768 ? y >> 5 : y >> 2) << 12 | (u >> 2) << 6 | v >> 2;
  }

  /** Class mask of the cell holding (y,u,v). */
  static int get(byte[] t, int y, int u, int v) {
    int b = t[index(t, y, u, v)];
    if (t.length != 32768)
      return b;
    // Bit 4 of y picks the low or the high nibble, so each byte holds two Y halves. Nibble k from
    // 1 to 8 stands for class bit k-1 (k=3 gives mask 4); any other nibble is returned as it is.
    int k = (b >> ((y >> 4 & 1) * 4)) & 15;
    return k >= 1 && k <= 8 ? (byte) (1 << (k - 1)) : k;
  }

  /** Stores a class mask in the cell holding (y,u,v). */
  static void set(byte[] t, int y, int u, int v, byte mask) {
    int i = index(t, y, u, v);
    if (t.length != 32768) {
      t[i] = mask;
      return;
    }
    // A one-bit mask becomes its nibble code (mask 4 gives 3); any other mask keeps its value, and
    // only its low 4 bits are stored.
    int m = mask & 0xFF, k = m;
    for (int b = 0; b < 8; b++)
      if (m == 1 << b)
        k = b + 1;
    int s = (y >> 4 & 1) * 4;
    // Clears this Y half's nibble before ORing in the code, so the other half of the byte is kept.
    t[i] = (byte) ((t[i] & ~(15 << s)) | (k & 15) << s);
  }
}
