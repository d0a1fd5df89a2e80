/*
 * Writes a short localization log, opens it through the menu and checks the shots replayed from
 * it: how many there are, the slider's range, which shots are localized and where, and how Back,
 * Forward and the slider move between shots. field() paints fieldDisplay into an off-screen image,
 * so what the user would see can be compared between shots. Marker lines give distance and bearing
 * from the robot, e.g. 1882 = hypot(1450, 1200) from (0, -1000) to (1450, -2200). A second test
 * approves a folder in the chooser and expects the not-a-file message.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Job 21: Open Localization Log... replays the log; the slider and Back/Forward step the shots. */
class LocalizationLogTest {

  /** The field view as the user sees it. */
  static int[] field(AIBOVision a) throws Exception {
    int w = a.fieldDisplay.getWidth(), h = a.fieldDisplay.getHeight();
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    // Paints on the event thread into the image's graphics, as the window would.
    SwingUtilities.invokeAndWait(() -> a.fieldDisplay.paint(b.getGraphics()));
    return b.getRGB(0, 0, w, h, null, 0, w);
  }

  static void step(javax.swing.AbstractButton b) throws Exception {
    // Waits for idle after the click so the field has been redrawn before it is read.
    App.click(b);
    App.idle();
  }

  @Test
  void logIsReplayedAndSteppedOnTheField() throws Exception {
    AIBOVision a = App.start();
    // The robot at (0,-1000) facing the PY and YP markers at (+-1450,-2200), a small turn (20 mrad)
    // between them, then a step and PY again.
    File log = new File(App.DIR, "walk.log");
    Files.writeString(log.toPath(), "MarkerPY 1882 880\nOdom 10 0 20\nMarkerYP 1882 -880\n"
        + "Odom 100 0 0\nMarkerPY 1800 900\nOdom 50 0 0\n");
    App.menu("Open Localization Log...");
    App.choose(null, log);
    assertEquals(5, a.snapShotVec.size());
    assertEquals(4, a.locSlider.getMaximum());
    assertEquals(0, a.locSlider.getValue());
    LocalizationShot fix = (LocalizationShot) a.snapShotVec.get(1);
    assertFalse(((LocalizationShot) a.snapShotVec.get(0)).localized);
    assertTrue(fix.localized);
    // Shot 1 is the first fix, and it must place the robot within 10 of (0, -1000).
    assertEquals(0, fix.X.getElement(0, 0), 10);
    assertEquals(-1000, fix.X.getElement(1, 0), 10);
    step(a.forwLoc);
    assertEquals(1, a.locSlider.getValue());
    int[] s1 = field(a);
    step(a.backLoc);
    assertEquals(0, a.locSlider.getValue());
    int[] s0 = field(a);
    // Shot 0 has no fix and shot 1 has one, so their drawings must differ.
    assertFalse(Arrays.equals(s0, s1), "the robot is drawn once localized");
    SwingUtilities.invokeAndWait(() -> a.locSlider.setValue(4));
    assertFalse(Arrays.equals(s1, field(a)), "a later shot");
    // Forward on the last shot keeps the slider at its maximum, 4.
    step(a.forwLoc);
    assertEquals(4, a.locSlider.getValue());
    SwingUtilities.invokeAndWait(() -> a.locSlider.setValue(1));
    // Going back to shot 1 redraws exactly the earlier picture, so the drawing depends only on the
    // shot shown.
    assertArrayEquals(s1, field(a));
  }

  @Test
  void aFolderIsNotALog() throws Exception {
    App.start();
    App.menu("Open Localization Log...");
    JFileChooser fc = App.dialog(JFileChooser.class);
    SwingUtilities.invokeLater(() -> {
      fc.setSelectedFile(App.DIR);
      fc.approveSelection();
    });
    assertEquals("Selected element is not a file!", App.answer(0));
  }
}
