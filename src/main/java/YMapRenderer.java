/**
 * Draws the Y vector as a 256x256 picture: column y holds one band of 32 rows for each of the
 * eight classes, in the class colour where Yvector[y] sets that class, else in "none".
 */
public class YMapRenderer {

  public byte[] filter(byte[] Yvector) {
    byte[] out = new byte[256 * 256 * 3];
    for (int y = 0; y < 256; y++)
      for (int r = 0; r < 256; r++)
        SegmentationFilter.paint(out, r * 256 + y, Yvector[y] & (1 << (r / 32)));
    return out;
  }
}
