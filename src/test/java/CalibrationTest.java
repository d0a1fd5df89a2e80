/*
 * Drives the running AIBOVision window with Swing events to check colour calibration. A rectangle
 * dragged over a synthetic movie frame is classified with every enabled colour button in each of
 * the five classification engines, Local Growth closes a one-cell hole in the UV plane, and the
 * four generalization levels grow a seeded cube table. Helpers post mouse events, clicks and
 * selector changes through invokeAndWait, so each step has run before the assertions read fields.
 * Each test snapshots the four colour tables and the selected engine first and puts them back at
 * the end, so later tests start from the same tables.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Jobs 11, 16 and 17: colour calibration in the five engines, Local Growth, generalization. */
class CalibrationTest {

  /**
   * Builds a left-button event at (x, y) in c's own coordinates and dispatches it on the event
   * thread, waiting until it is handled. Only a drag carries BUTTON1_DOWN_MASK, so it reads as a
   * move with the first button held; press, release and click carry no modifiers.
   */
  static void mouse(Component c, int id, int x, int y) throws Exception {
    int mod = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
        new MouseEvent(c, id, System.currentTimeMillis(), mod, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  /** Presses a button as a quick user click does (no 68 ms hold). */
  static void press(AbstractButton b) throws Exception {
    // Run through invokeAndWait so the button's action has finished before the caller reads any
    // result.
    SwingUtilities.invokeAndWait(() -> b.doClick(0));
  }

  /**
   * Copies UVplane, Yvector, ColTable32K and ColTable64 in that order, and restore depends on the
   * same order. The clones keep the snapshot unchanged when the application edits its tables in
   * place.
   */
  static byte[][] tables(AIBOVision a) {
    return new byte[][] {a.UVplane.clone(), a.Yvector.clone(), a.ColTable32K.clone(), a.ColTable64.clone()};
  }

  /**
   * Puts the given arrays back themselves, not copies, so from here on the application holds and
   * may change t's arrays.
   */
  static void restore(AIBOVision a, byte[][] t) {
    a.UVplane = t[0]; a.Yvector = t[1]; a.ColTable32K = t[2]; a.ColTable64 = t[3];
  }

  /**
   * Index 0..4 picks the engine; the generalization test below uses 3 with ColTable32K and 4 with
   * ColTable64.
   */
  static void engine(AIBOVision a, int i) throws Exception {
    SwingUtilities.invokeAndWait(() -> a.classificationSelector.setSelectedIndex(i));
  }

  /** Job 11: a frame selection takes each colour in each engine; both views follow; Undo restores. */
  @Test
  void coloursClassifyTheSelectionInEveryEngineAndUndoRestores() throws Exception {
    AIBOVision a = App.start();
    App.open(App.movie("calib.amv", 88, 72, 2));
    // The frame is 88 pixels wide with 3 bytes per pixel, so this reads the first byte of pixel
    // (22, 36), inside the disc whose Y is 150.
    assertEquals(150, a.filteredBuffer[3 * (36 * 88 + 22)] & 0xFF, "frame 0 shown after Open AMV");
    // Engine, Y slider, tables and selection flag are saved here so the end of the test can
    // restore them.
    int mode = a.classificationSelector.getSelectedIndex(), y = a.yLevelSlider.getValue();
    byte[][] orig = tables(a);
    boolean sel = a.rectSelectionFlag;
    mouse(a.segmCalib, MouseEvent.MOUSE_CLICKED, 5, 5);
    // Y 150 matches the disc, so the class plane shows the Y layer that the selection's pixels
    // fall in.
    SwingUtilities.invokeAndWait(() -> a.yLevelSlider.setValue(150));
    // select toggles rectangle selection, so it is clicked only if it was off and clicked again at
    // the end to restore it.
    if (!sel) App.click(a.select);
    App.idle();
    // Drag over frame pixels 20..23 x 34..37, inside the disc (Y 150, U 80, V 200).
    int z = a.calibZoomFactor;
    // Display coordinates are frame pixels times calibZoomFactor, so with z = 2 the drag runs from
    // (40, 68) to (48, 76).
    mouse(a.mainDisplay, MouseEvent.MOUSE_PRESSED, 20 * z, 34 * z);
    mouse(a.mainDisplay, MouseEvent.MOUSE_DRAGGED, 24 * z, 38 * z);
    mouse(a.mainDisplay, MouseEvent.MOUSE_RELEASED, 24 * z, 38 * z);
    // The stored corners are 1-based and inclusive: frame pixels 20..23 become 21..24, and the
    // press at 20 is stored as 21 while the end at 24 stays 24.
    assertArrayEquals(new int[] {21, 35, 24, 38}, new int[] {a.SelStartX, a.SelStartY, a.SelEndX, a.SelEndY});
    AbstractButton[] colours = {a.orange, a.yellow, a.cyan, a.pink, a.white, a.green, a.red, a.blue,
        a.grey, a.black, a.remove};
    for (int e = 0; e < 5; e++) {
      engine(a, e);
      // Grey and black are enabled only in engines 2 to 4, which gives 11 usable buttons there and
      // 9 in engines 0 and 1.
      assertEquals(e > 1, a.grey.isEnabled(), "grey and black only in the table engines");
      assertEquals(e > 1, a.black.isEnabled());
      byte[][] before = tables(a);
      // Class plane pixel (80, 200) is the disc's UV cell (U 80, V 200) in the Y 150 layer.
      int before0 = a.rendClassPlane.getImage().getRGB(80, 200);
      Set<Integer> seen = new HashSet<Integer>();
      int n = 0;
      for (AbstractButton b : colours) {
        if (!b.isEnabled()) continue;
        press(b);
        n++;
        int cls = a.rendClassPlane.getImage().getRGB(80, 200);
        // After each press, the class plane's cell and the segmentation view at pixel (22, 36)
        // inside the selection must show the same colour, so both views follow the same table
        // change.
        assertEquals(cls, a.rendSegmCalib.getImage().getRGB(22, 36), "engine " + e + " button " + n);
        seen.add(cls);
      }
      // Every press, remove included, must give a colour not seen before in this engine.
      assertEquals(n, seen.size(), "engine " + e + ": each colour its own");
      assertEquals(e > 1 ? 11 : 9, n);
      // One Undo per press must bring all four tables back byte for byte, so each press is undone
      // as one step.
      for (int k = 0; k < n; k++) press(a.undo);
      byte[][] after = tables(a);
      for (int t = 0; t < 4; t++) assertArrayEquals(before[t], after[t], "engine " + e + " table " + t);
      assertEquals(before0, a.rendClassPlane.getImage().getRGB(80, 200));
    }
    if (!sel) App.click(a.select);
    restore(a, orig);
    engine(a, mode);
    SwingUtilities.invokeAndWait(() -> a.yLevelSlider.setValue(y));
  }

  /** Job 16: Local Growth fills a hole in a classified region of the UV plane and no more. */
  @Test
  void localGrowthFillsAHole() throws Exception {
    AIBOVision a = App.start();
    App.open(App.movie("calib.amv", 88, 72, 2));
    // The UV plane is 256 by 256 and indexed u << 8 | v; a 10x10 block of class 1 covers u, v
    // 100..109.
    byte[] orig = a.UVplane, p = new byte[65536];
    for (int u = 100; u < 110; u++)
      for (int v = 100; v < 110; v++) p[u << 8 | v] = 1;
    // This cell lies inside the block, so every neighbour it has is classified.
    p[104 << 8 | 104] = 0;
    a.UVplane = p;
    App.menu("Local Growth");
    App.idle();
    assertEquals(1, a.UVplane[104 << 8 | 104], "hole filled");
    // (99, 104) touches the block's edge from outside; it staying 0 shows that growth stops at the
    // region.
    assertEquals(0, a.UVplane[99 << 8 | 104], "region not flooded");
    App.click(a.undo);
    App.idle();
    assertEquals(0, a.UVplane[104 << 8 | 104], "Undo brings the hole back");
    // Puts the plane that was there before back, since Undo only returned the plane this test set.
    a.UVplane = orig;
  }

  /**
   * Reads a cell in either layout. The 32768-byte table keeps two Y layers per byte: z >> 1 picks
   * the byte layer and z & 1 picks the low nibble for even z or the high nibble for odd z, 4 bits
   * each. The 262144-byte table has one byte per cell. Both use u << 6 | v, so u and v range over
   * 0..63. Example: z 6, u 22, v 22 in the 32K table gives index 3 << 12 | 1408 | 22 = 13718, low
   * nibble.
   */
  static int cell(byte[] t, int z, int u, int v) {
    return t.length == 32768 ? t[(z >> 1) << 12 | u << 6 | v] >> (z & 1) * 4 & 15 : t[z << 12 | u << 6 | v];
  }

  /** Job 17: the four levels grow a seeded cube table, each by its own rule, in modes 3 and 4. */
  @Test
  void generalizationLevelsGrowSeededTables() throws Exception {
    AIBOVision a = App.start();
    App.open(App.movie("calib.amv", 88, 72, 2));
    byte[][] orig = tables(a);
    int mode = a.classificationSelector.getSelectedIndex();
    String[] level = {"High Generalization", "Normal", "Increase Stability", "Wide Lighting Range"};
    // Per level: whether the cell one step outside the cube face (u 19) and two steps out (u 18)
    // become white. Only Wide Lighting Range reaches two steps, and Increase Stability grows
    // nothing outside the cube.
    boolean[] ring1 = {true, true, false, true}, ring2 = {false, false, false, true};
    for (int m = 3; m <= 4; m++) {
      // A white 5x5x5 cube of cells with an empty centre.
      byte[] seed = new byte[m == 3 ? 32768 : 262144];
      // White is 5 as a 4-bit nibble in the 32K layout and 16 as a full byte in the 64 layout.
      int white = m == 3 ? 5 : 16;
      for (int z = 4; z < 9; z++)
        for (int u = 20; u < 25; u++)
          for (int v = 20; v < 25; v++)
            if (z != 6 || u != 22 || v != 22)
              if (m == 3) seed[(z >> 1) << 12 | u << 6 | v] |= white << (z & 1) * 4;
              else seed[z << 12 | u << 6 | v] = (byte) white;
      engine(a, m);
      // The clone leaves seed untouched for the comparison after Undo.
      if (m == 3) a.ColTable32K = seed.clone(); else a.ColTable64 = seed.clone();
      for (int l = 0; l < 4; l++) {
        App.menu(level[l]);
        App.idle();
        byte[] t = m == 3 ? a.ColTable32K : a.ColTable64;
        assertEquals(white, cell(t, 6, 22, 22), level[l] + " fills the centre, mode " + m);
        assertEquals(ring1[l] ? white : 0, cell(t, 6, 19, 22), level[l] + " first ring, mode " + m);
        assertEquals(ring2[l] ? white : 0, cell(t, 6, 18, 22), level[l] + " second ring, mode " + m);
        // (6, 22, 40) lies far from the cube, so no level may reach it.
        assertEquals(0, cell(t, 6, 22, 40), level[l] + " far cell, mode " + m);
        App.click(a.undo);
        App.idle();
        assertArrayEquals(seed, m == 3 ? a.ColTable32K : a.ColTable64, "Undo after " + level[l]);
      }
    }
    restore(a, orig);
    engine(a, mode);
  }
}
