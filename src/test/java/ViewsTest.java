/*
 * Exercises AIBOVision's calibration views through buttons, menu items, sliders and synthetic
 * mouse clicks, then reads back its fields and rendered images. Every action runs through
 * invokeAndWait, so its handler has finished before any assertion runs. Each test starts from
 * open(), which loads a small 44x36 movie on the first tab and shows its first frame. Each test
 * also puts back the selectors and sliders it changed, either in finally or at its end, so the
 * next test starts in classification mode 3 at Y level 127 with smoothing and edge detection at 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Jobs 12, 13 and 14: the calibration views, smoothing and edges, New Color Table. */
class ViewsTest {
  @Test
  void zoomClicksPopupModesAndYLevel() throws Exception {
    AIBOVision a = open("views.amv");
    // Six zoom-out presses reach the 1X floor from any zoom left by an earlier test, so the counts
    // below start from a known level.
    for (int i = 0; i < 6; i++) press(a.zoomOut);
    assertEquals("1X", a.zoomLabel.getText().trim());
    press(a.zoomIn);
    assertEquals("2X", a.zoomLabel.getText().trim());
    // At 2X the 44-pixel-wide frame gives a display 88 wide.
    assertEquals(88, a.mainDisplay.getWidth());
    // From 2X the zoom doubles to 4, 8, 16 and 32 and then stays there, so six presses end at 32X.
    for (int i = 0; i < 6; i++) press(a.zoomIn);
    assertEquals("32X", a.zoomLabel.getText().trim());
    assertEquals(32f, a.mainDisplay.getZoomFactor());
    for (int i = 0; i < 3; i++) press(a.zoomOut);
    // 32 halved three times gives 4.
    assertEquals(4f, a.mainDisplay.getZoomFactor());

    click(a.classPlane, MouseEvent.BUTTON1);
    assertSame(a.rendClassPlane, a.mainRenderer);
    assertEquals(1, a.direct);
    // The class plane's width does not depend on the frame: 1024 is 256 columns at zoom 4.
    assertEquals(1024, a.mainDisplay.getWidth());
    click(a.colorPlane, MouseEvent.BUTTON1);
    assertSame(a.rendColorPlane, a.mainRenderer);
    click(a.segmCalib, MouseEvent.BUTTON1);
    assertSame(a.rendSegmCalib, a.mainRenderer);
    assertEquals(0, a.direct);
    // At zoom 4 the 44-wide frame gives 176.
    assertEquals(176, a.mainDisplay.getWidth());
    click(a.rawCalib, MouseEvent.BUTTON1);
    assertSame(a.rendRawCalib, a.mainRenderer);

    click(a.rawCalib, MouseEvent.BUTTON3);
    assertTrue(a.popupRawCalib.isVisible());
    // The popup that the right click opened is hidden so that it does not stay up for the rest of
    // the test.
    SwingUtilities.invokeAndWait(() -> a.popupRawCalib.setVisible(false));
    JMenuItem[] raw = {a.rYuvPopupRawCalib, a.rUPopupRawCalib, a.rVPopupRawCalib, a.rEnhancedRawCalib,
        a.tUvPopupRawCalib, a.tYuvPopupRawCalib, a.tUPopupRawCalib, a.tVPopupRawCalib, a.tEnhancedRawCalib};
    // Pressing the item at index i sets rawCalibMode to i, in the order of the array.
    for (int i = 0; i < 9; i++) {
      press(raw[i]);
      assertEquals(i, a.rawCalibMode);
      int p = a.rendRawCalib.getImage().getRGB(0, 0) & 0xFFFFFF;
      // In modes 1 and 2 a single chroma layer is drawn as grey, so the pixel repeats the field's
      // U of 100 (0x64) or V of 110 (0x6E) in all three channels.
      if (i == 0) assertTrue((p >> 8 & 0xFF) > (p >> 16), "green field");
      if (i == 1) assertEquals(0x646464, p, "U layer in grey");
      if (i == 2) assertEquals(0x6E6E6E, p, "V layer in grey");
    }
    press(raw[0]);

    click(a.colorPlane, MouseEvent.BUTTON3);
    assertTrue(a.popupColorPlane.isVisible());
    SwingUtilities.invokeAndWait(() -> a.popupColorPlane.setVisible(false));
    JMenuItem[] plane = {a.rawSpectrum, a.threshSpectrum, a.colorMapYValues, a.fastHistogramU,
        a.fastHistogramV, a.gaussHistogramU, a.gaussHistogramV};
    // The loop runs backwards so that it ends in mode 0, the raw spectrum, which the Y-level
    // checks below need.
    for (int i = 6; i >= 0; i--) {
      press(plane[i]);
      assertEquals(i, a.colorPlaneMode);
      BufferedImage im = a.rendColorPlane.getImage();
      if (i == 3 || i == 4) {
        // Mode 3 draws the U histogram, which has a white bar in column 100 at row 255; mode 4
        // draws the V histogram, which has one in column 110. The column of the other channel
        // stays black.
        assertEquals(i == 3 ? 0xFFFFFF : 0, im.getRGB(100, 255) & 0xFFFFFF, "histogram bar at U 100");
        assertEquals(i == 4 ? 0xFFFFFF : 0, im.getRGB(110, 255) & 0xFFFFFF, "histogram bar at V 110");
      }
    }
    // Raw spectrum at a Y level: the field's (U 100, V 110) cell is white only near its brightness.
    slider(a.yLevelSlider, 112);
    assertEquals(0xFFFFFF, a.rendColorPlane.getImage().getRGB(100, 110) & 0xFFFFFF);
    slider(a.yLevelSlider, 200);
    assertNotEquals(0xFFFFFF, a.rendColorPlane.getImage().getRGB(100, 110) & 0xFFFFFF);
    // Each row gives a classification mode, then the Y level expected after pressing up from 37,
    // then after pressing down from 37. For example, mode 3 jumps to 48 and 16, while mode 1 moves
    // one step to 38 and 36.
    int[][] steps = {{3, 48, 16}, {4, 40, 32}, {1, 38, 36}};
    try {
      for (int[] s : steps) {
        SwingUtilities.invokeAndWait(() -> a.classificationSelector.setSelectedIndex(s[0]));
        // The slider is set back to 37 before each press so that both expectations start from the
        // same level.
        slider(a.yLevelSlider, 37);
        press(a.upYLevel);
        assertEquals(s[1], a.yLevelSlider.getValue(), "up in mode " + s[0]);
        slider(a.yLevelSlider, 37);
        press(a.downYLevel);
        assertEquals(s[2], a.yLevelSlider.getValue(), "down in mode " + s[0]);
      }
    } finally {
      SwingUtilities.invokeAndWait(() -> a.classificationSelector.setSelectedIndex(3));
      slider(a.yLevelSlider, 127);
    }
  }

  @Test
  void smoothingMaskYLayerAndEdges() throws Exception {
    AIBOVision a = open("smooth.amv");
    try {
      int[] plain = pixels(a.rendRawCalib.getImage());
      press(a.upSmooth);
      press(a.upSmooth);
      press(a.downSmooth);
      // Starting from 0, up, up, down goes 0, 4, 8, 4.
      assertEquals(4, a.smoothSlider.getValue(), "mask Fast steps by 4");
      slider(a.smoothSlider, 20);
      assertFalse(java.util.Arrays.equals(plain, pixels(a.rendRawCalib.getImage())), "smoothed view");
      SwingUtilities.invokeAndWait(() -> a.maskSelector.setSelectedIndex(1));
      int t = a.smoothSlider.getValue();
      press(a.upSmooth);
      assertEquals(t + 1, a.smoothSlider.getValue(), "mask 3x3 steps by 1");
      SwingUtilities.invokeAndWait(() -> a.maskSelector.setSelectedIndex(0));
      // Each mask keeps its own threshold: the 3x3 mask moved to t+1, but Fast still has 20.
      assertEquals(20, a.smoothSlider.getValue(), "mask Fast keeps its threshold");
      // The first press sets filterLayers to 1, which smooths U and V only; the second press sets
      // it back to 0, which smooths Y as well.
      press(a.yuv);
      assertEquals(1, a.filterLayers);
      assertTrue(sameY(a.movBuffer, a.filteredBuffer), "only U and V smoothed");
      press(a.yuv);
      assertEquals(0, a.filterLayers);
      assertFalse(sameY(a.movBuffer, a.filteredBuffer), "Y smoothed too");

      // Smoothing is turned off so that the edge counts come from the unsmoothed frame; with the
      // edge slider at 0 no edge pixels are drawn.
      slider(a.smoothSlider, 0);
      assertEquals(0, edges(a));
      press(a.upED);
      press(a.upED);
      press(a.downED);
      // The edge slider goes 0, 1, 2 and back to 1.
      assertEquals(1, a.EDSlider.getValue());
      int y = edges(a);
      SwingUtilities.invokeAndWait(() -> a.EDChannelSelector.setSelectedIndex(1));
      int u = edges(a);
      assertTrue(u > 0 && y > u, "edges on Y " + y + ", on U " + u);
    } finally {
      SwingUtilities.invokeAndWait(() -> {
        a.EDChannelSelector.setSelectedIndex(0);
        a.EDSlider.setValue(0);
        a.maskSelector.setSelectedIndex(0);
        a.smoothSlider.setValue(0);
        // yuv is clicked only when it is unselected, so it always ends selected.
        if (!a.yuv.isSelected()) a.yuv.doClick();
      });
    }
  }

  @Test
  void newColorTableEmptiesTheTables() throws Exception {
    AIBOVision a = open("newcm.amv");
    // This sets mode 3, Y level 112 and a selection from (1,1) to (44,36) in frame coordinates
    // (direct 0), so that orange below has a region of the frame to classify.
    SwingUtilities.invokeAndWait(() -> {
      a.classificationSelector.setSelectedIndex(3);
      a.yLevelSlider.setValue(112);
      a.direct = 0;
      a.SelStartX = a.SelStartY = 1;
      a.SelEndX = 44;
      a.SelEndY = 36;
    });
    press(a.orange);
    assertTrue(count(a.rendClassPlane.getImage(), 0xFF8000) > 0);
    assertTrue(count(a.rendSegmCalib.getImage(), 0xFF8000) > 0);
    press(a.newCM);
    // After New Color Table, all 65536 pixels of the class plane have the empty colour, and no
    // orange is left in the segmented view.
    assertEquals(65536, count(a.rendClassPlane.getImage(), 0x404040), "class plane redrawn empty");
    assertEquals(0, count(a.rendSegmCalib.getImage(), 0xFF8000));
    for (byte[] t : new byte[][] {a.UVplane, a.Yvector, a.ColTable32K, a.ColTable64})
      for (byte b : t) assertEquals(0, b);
    slider(a.yLevelSlider, 127);
  }

  /** Opens a small movie and shows its first frame. */
  static AIBOVision open(String name) throws Exception {
    AIBOVision a = App.start();
    // The 44x36 size is what the zoom widths in the first test are computed from.
    App.open(App.movie(name, 44, 36, 2));
    SwingUtilities.invokeAndWait(() -> a.mainContainer.setSelectedIndex(0));
    // Stepping forward and then back leaves the first frame displayed.
    press(a.forw);
    press(a.back);
    return a;
  }

  /** Clicks a button or menu item on the event thread; what its handler throws fails the test. */
  static void press(AbstractButton b) throws Exception {
    SwingUtilities.invokeAndWait(b::doClick);
  }

  static void click(Display d, int button) throws Exception {
    // dispatchEvent delivers a click at (5,5) with click count 1 straight to the display's
    // listeners; button 1 selects a view and button 3 opens its popup.
    SwingUtilities.invokeAndWait(() -> d.dispatchEvent(
        new MouseEvent(d, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, button)));
  }

  static void slider(javax.swing.JSlider s, int v) throws Exception {
    SwingUtilities.invokeAndWait(() -> s.setValue(v));
  }

  static int[] pixels(BufferedImage im) {
    // With a null array, getRGB allocates a new one, filled row by row with ARGB ints.
    return im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
  }

  static int count(BufferedImage im, int rgb) {
    int n = 0;
    // Alpha is masked off so that rgb is compared as 0xRRGGBB.
    for (int p : pixels(im)) if ((p & 0xFFFFFF) == rgb) n++;
    return n;
  }

  /** Edge pixels in the segmented view. */
  static int edges(AIBOVision a) {
    // Counts the pixels of the edge colour.
    return count(a.rendSegmCalib.getImage(), 0xA000A0);
  }

  static boolean sameY(byte[] a, byte[] b) {
    // Bytes come in YUV triples, so every third byte from index 0 is a Y value; only the length of
    // a is walked.
    for (int i = 0; i < a.length; i += 3) if (a[i] != b[i]) return false;
    return true;
  }
}
