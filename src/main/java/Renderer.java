/*
 * Renders frame bytes into a BufferedImage scaled by the zoom. render can first pass the data
 * through the selected filter pipeline. It then turns each pixel into RGB: class colours in state
 * 0, YUV conversion or raw bytes in state 1. The picture is scaled by nearest neighbour, and in
 * state 0 object boxes from the control data are drawn over it. setDimension and setZoomFactor
 * replace the image, so callers must fetch getImage again after them; these setters and render are
 * synchronized with each other.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Turns frame bytes (3-byte pixels, or class-mask bytes with object boxes) into a zoomed picture,
 * optionally through a pipeline of AIBOFilters.
 */
public class Renderer {
  private int width, height;
  private float zoom;
  private boolean enabled = true, convert = false;
  private int state = 1;
  private byte[] control;
  private AIBOFilter[] filters;
  /**
   * starts[p] is the index in filters of pipeline p's first filter; chained[k] marks a filter that
   * continues the pipeline before it.
   */
  private int[] starts;
  private boolean[] chained;
  private int selected = 0;
  private BufferedImage image;

  public Renderer(int w, int h, float zoom) {
    width = w;
    height = h;
    this.zoom = zoom;
    newImage();
  }

  private void newImage() {
    image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
  }

  public synchronized void render(byte[] data) {
    if (!enabled) return;
    if (selected > 0 && filters != null) {
      // For example, selected 2 with starts[1]=3, chained[4]=true and chained[5]=false runs
      // filters 3 and 4 in that order.
      int k = starts[selected - 1];
      data = filters[k].filter(data, width, height);
      for (k++; k < filters.length && chained[k]; k++) data = filters[k].filter(data, width, height);
    }
    // n is clipped to the whole pixels data holds; pixels past that stay 0 (black) in src.
    int n = width * height, bpp = state == 0 ? 1 : 3;
    n = Math.min(n, data.length / bpp);
    int[] src = new int[width * height];
    for (int i = 0; i < n; i++) {
      if (state == 0) src[i] = classColor(data[i]);
      else if (convert) src[i] = YUV2RGB.rgb(data[3 * i] & 0xFF, data[3 * i + 1] & 0xFF, data[3 * i + 2] & 0xFF);
      else src[i] = (data[3 * i] & 0xFF) << 16 | (data[3 * i + 1] & 0xFF) << 8 | data[3 * i + 2] & 0xFF;
    }
    int zw = getWidth(), zh = getHeight();
    int[] dst = new int[zw * zh];
    for (int y = 0; y < zh; y++) {
      // Nearest source pixel: at zoom 2, output row 5 reads source row 2; the min keeps rounding
      // from going past the last row or column.
      int row = Math.min(height - 1, (int) (y / zoom)) * width;
      for (int x = 0; x < zw; x++) dst[y * zw + x] = src[row + Math.min(width - 1, (int) (x / zoom))];
    }
    image.setRGB(0, 0, zw, zh, dst, 0, zw);
    // Boxes are drawn after setRGB, so they lie over the picture.
    if (state == 0 && control != null) drawBoxes();
  }

  /** Outlines the objects of the control data: n, then n records of mask, left, top, right, bottom. */
  private void drawBoxes() {
    Graphics g = image.getGraphics();
    // The count is clamped to 0..21, so at most 21 records are read; control must hold at least
    // 4+20n bytes.
    int n = Math.max(0, Math.min(21, readInt(0)));
    for (int i = 0; i < n; i++) {
      int p = 4 + 20 * i;
      int x1 = (int) (readInt(p + 4) * zoom), y1 = (int) (readInt(p + 8) * zoom);
      // Right and bottom are inclusive, so +1 before zooming and -1 after lets the box cover the
      // whole zoomed pixel; for example, right 9 at zoom 2 gives 19.
      int x2 = (int) ((readInt(p + 12) + 1) * zoom) - 1, y2 = (int) ((readInt(p + 16) + 1) * zoom) - 1;
      g.setColor(new Color(classColor(readInt(p))));
      g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }
    g.dispose();
  }

  private int readInt(int p) {
    // Big-endian int; the first byte keeps its sign, so values can be negative.
    return control[p] << 24 | (control[p + 1] & 0xFF) << 16 | (control[p + 2] & 0xFF) << 8 | control[p + 3] & 0xFF;
  }

  public BufferedImage getImage() {
    return image;
  }

  public synchronized void setDimension(int w, int h) {
    width = w;
    height = h;
    newImage();
  }

  public synchronized void setZoomFactor(float f) {
    zoom = f;
    newImage();
  }

  public float getZoomFactor() {
    return zoom;
  }

  /** Zoomed width, as the image has it. */
  public int getWidth() {
    // Truncated, so width 176 at zoom 1.5 gives 264.
    return (int) (zoom * width);
  }

  public int getHeight() {
    return (int) (zoom * height);
  }

  public void setEnabled(boolean b) {
    enabled = b;
  }

  public void setConvertYUV2RGB(boolean b) {
    convert = b;
  }

  /** 0: class-mask bytes with control data, 1: 3-byte pixels. */
  public void setState(int s) {
    state = s;
  }

  public void setControlData(byte[] data) {
    control = data;
  }

  public void setFilters(AIBOFilter[] f, int[] starts, boolean[] chained) {
    filters = f;
    this.starts = starts;
    this.chained = chained;
  }

  /** Item 0: no filter; item p: pipeline p-1. */
  public void setSelectedFilter(int i) {
    selected = i;
  }

  /**
   * RGB (0xRRGGBB) in which a class mask is drawn; 0 and unknown values are "none".
   */
  static int classColor(int mask) {
    // Only the low byte counts, so a negative byte such as (byte) 128 matches case 128.
    switch (mask & 0xFF) {
      case 1: return 0xFF8000;
      case 2: return 0xFFFF00;
      case 4: return 0x00FFFF;
      case 8: return 0xFF80C0;
      case 16: return 0xFFFFFF;
      case 32: return 0x00A000;
      case 64: return 0xFF0000;
      case 128: return 0x0000FF;
      case 9: return 0x808080;
      case 10: return 0x000000;
      default: return 0x404040;
    }
  }
}
