/**
 * Filter contract: maps a frame's pixel bytes and size to output bytes, with a label.
 */
public interface AIBOFilter {
  public byte[] filter(byte[] bytepix, int width, int height);

  public String getDescription();
}
