/*
 * Shows one image frame in a Swing panel scaled by a zoom factor. A caller builds it with the
 * frame size and zoom, adds the bevel-bordered panel from getContainer to its layout, then passes
 * each frame to draw, which stores it and asks Swing to repaint. Paint stretches the stored image
 * to the zoomed size, and both steps are skipped while disabled.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;

/**
 * a single image to be displayed
 * has an identifier
 */
public class Display extends JPanel {
  private String identifier;
  private Dimension dimension;
  private Graphics2D graphics;
  private Graphics2D offgraph;
  private BufferedImage offscreen;
  private Toolkit toolkit;
  private JPanel container;
  private boolean enabled=true;
  
  private BufferedImage rawImage;
  private int[] pix;
  private float sizeRatio; // magnification
  private int width;
  private int height;

  /**
   * Frames arriving while disabled are dropped; the last accepted frame stays in rawImage.
   */
  public void draw(BufferedImage bi) {
    if(enabled) {
      rawImage = bi;
      repaint();
    }
  }

  public Dimension getMinimumSize() {
    return dimension;
  }

  public Dimension getPreferredSize() {
    return dimension;
  }
  
  public float getAlignmentX() {
    return 0.5f;
  }
  
  public float getAlignmentY() {
    return 0.5f;
  }

  public void setID(String name) {
    identifier = name;
  }
  
  public String getID() {
    return identifier;
  }
  /**
   * Reports the zoomed size, not the component's laid-out bounds.
   */
  public int getWidth() {
    return dimension.width;
  }
  public int getHeight() {
    return dimension.height;
  }
  
  public JPanel getContainer() {
    return container;
  }
  
  public void paint(Graphics g) {
    if(enabled) {
      if (rawImage == null) {
        // Only reached after draw(null), since the constructor sets a blank image; fills with the
        // current graphics colour.
        g.fillRect(0, 0, dimension.width, dimension.height);
      } else {
        g.drawImage(rawImage, 0, 0, dimension.width, dimension.height, this);
      }
      // Flushes any window-system buffering so the frame appears promptly.
      toolkit.sync();
    }
  }
  
  public void setZoomFactor(float f) {
    sizeRatio = f;
    // The size is truncated to whole pixels: zoom 1.5 on a 176x144 frame gives 264x216.
    dimension = new Dimension((int)(sizeRatio*width),(int)(sizeRatio*height));
  }
  
  public float getZoomFactor() {
    return sizeRatio;
  }
  
  public void setDimension(int w,int h) {
    width = w;
    height = h;
    dimension = new Dimension((int)(sizeRatio*w),(int)(sizeRatio*h));
  }
  
  /**
   * Does not call the Swing setEnabled, so only draw and paint consult this flag.
   */
  public void setEnabled(boolean b) {
    enabled = b;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public Display(int w, int h,float zoom) {
    identifier  = "";
    width = w;
    height = h;
    sizeRatio = zoom;
    
    container = new JPanel();
    container.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
 
    toolkit=getToolkit();
    dimension=new Dimension((int)(sizeRatio*w),(int)(sizeRatio*h));
    pix=new int[w*h];
    rawImage = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    setDoubleBuffered(true);
    setPreferredSize(dimension); 
    container.add(this);
  }


}
