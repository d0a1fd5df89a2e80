/**
 * Converts a YUV frame (3 bytes a pixel) into an RGB frame with the BT.601 formula.
 */
public class YUV2RGB implements AIBOFilter {

  public byte[] filter(byte[] src, int width, int height) {
    // out is always exactly 3*w*h bytes, and pixels beyond src stay black.
    byte[] out = new byte[3 * width * height];
    int n = Math.min(width * height, src.length / 3);
    for (int i = 0; i < 3 * n; i += 3) {
      int c = rgb(src[i] & 0xFF, src[i + 1] & 0xFF, src[i + 2] & 0xFF);
      out[i] = (byte) (c >> 16);
      out[i + 1] = (byte) (c >> 8);
      out[i + 2] = (byte) c;
    }
    return out;
  }

  public String getDescription() {
    return "YUV to RGB";
  }

  /** 0xRRGGBB of one YUV pixel. */
  static int rgb(int y, int u, int v) {
    // For example, y=u=v=128 gives grey 0x808080, and v=255 pushes red to 128+178, which is
    // clamped to 255.
    return clamp(y + 1.402 * (v - 128)) << 16
        | clamp(y - 0.344 * (u - 128) - 0.714 * (v - 128)) << 8
        | clamp(y + 1.772 * (u - 128));
  }

  private static int clamp(double d) {
    // Rounds before clamping, so 255.4 becomes 255 and -0.4 becomes 0.
    int i = (int) Math.round(d);
    return i < 0 ? 0 : (i > 255 ? 255 : i);
  }
}
