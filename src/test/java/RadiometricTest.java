/*
 * Drives the calibration menu items on tiny generated movies and checks the coefficient arrays
 * AIBOVision exposes. keep copies the eight arrays and the centre point before each test, and
 * restore copies them back into the same arrays, so tests can zero or overwrite coefficients
 * freely. files, run and the App helpers answer dialogs and wait for the event queue before the
 * checks.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 18, 19 and 20: radiometric calibration, Correct Color, colour correction coefficient files. */
class RadiometricTest {
  /**
   * The running application, taken from App.start before each test.
   */
  AIBOVision a;
  /**
   * Copies of the coefficient arrays, in the order coefficients returns them.
   */
  double[][] kept;
  /**
   * Centre point as it was before the test.
   */
  double cx, cy;

  double[][] coefficients() {
    // These are the application's own arrays, so writing into them changes the coefficients the
    // application uses.
    return new double[][] {a.radialP, a.colorP, a.rY, a.cY, a.rU, a.cU, a.rV, a.cV};
  }

  @BeforeEach
  void keep() throws Exception {
    a = App.start();
    kept = coefficients();
    // Cloned, because the arrays from coefficients are live and later zeroing would also change
    // the kept values.
    for (int i = 0; i < kept.length; i++) kept[i] = kept[i].clone();
    cx = a.central_point_x;
    cy = a.central_point_y;
  }

  @AfterEach
  void restore() {
    double[][] c = coefficients();
    // Copies into the existing arrays instead of replacing them, so the application's fields get
    // the old values back.
    for (int i = 0; i < c.length; i++) System.arraycopy(kept[i], 0, c[i], 0, c[i].length);
    a.central_point_x = cx;
    a.central_point_y = cy;
  }

  void zero() {
    for (double[] c : coefficients()) Arrays.fill(c, 0);
  }

  /** Answers the multi-selection chooser with these files. */
  static void files(File... f) throws Exception {
    JFileChooser fc = App.dialog(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      // Chooser calls run on the event thread; approveSelection submits the chosen files.
      fc.setCurrentDirectory(App.DIR);
      fc.setSelectedFiles(f);
      fc.approveSelection();
    });
    App.idle();
  }

  static File f(String name) { return new File(App.DIR, name); }

  /** Opens an 8x6 movie of n flat frames, with two pixels off by 10 in each channel. */
  void openTinyMovie(int n) throws Exception {
    DataOutputStream o = new DataOutputStream(new FileOutputStream(f("tiny.amv")));
    o.writeUTF("AIBOMOVIE");
    o.writeUTF("8");
    o.writeUTF("6");
    o.writeUTF("0");
    for (int p = 0; p < 48 * n; p++) {
      // Pixels 19 and 28 of each 48-pixel frame, (3,2) and (4,3) in the 8-wide picture, are 10
      // higher in every channel than the others (100, 120, 130).
      int d = p % 48 == 19 || p % 48 == 28 ? 10 : 0;
      o.write(new byte[] {(byte) (100 + d), (byte) (120 + d), (byte) (130 + d)});
    }
    o.close();
    App.open(f("tiny.amv"));
    // filteredBuffer[0] is pixel 0's Y, 100.
    assertEquals(100, a.filteredBuffer[0], "frame 0 shown after Open AMV");
  }

  static boolean moved(double[] c) {
    // Only the first five entries are checked.
    for (int k = 0; k < 5; k++) if (c[k] != 0) return true;
    return false;
  }

  static void run(String item) throws Exception {
    App.menu(item);
    App.idle();
  }

  /** Job 18: without a movie every estimate asks for one. */
  @Test
  void estimatesNeedAMovie() throws Exception {
    boolean open = AIBOVision.fileOpened;
    // The flag is static, so it is forced off to act as no movie and put back in finally for later
    // tests.
    AIBOVision.fileOpened = false;
    try {
      for (String s : new String[] {"Estimate Central Point", "Estimate Y Channel", "Estimate U Channel",
          "Estimate V Channel", "Estimate All Channels"}) {
        App.menu(s);
        assertEquals("Open a calibration AMV file first!", App.answer(0), s);
      }
    } finally {
      AIBOVision.fileOpened = open;
    }
  }

  /** Job 18: each estimate moves its own coefficients; Iterative Mutation Variance; the speeds. */
  @Test
  void estimatesMoveTheirCoefficients() throws Exception {
    openTinyMovie(3);
    zero();
    App.click(a.radiomFast);
    // Turns Iterative Mutation Variance off if it is on, so the first estimates run without it.
    if (a.iterateSigma.getState()) App.click(a.iterateSigma);
    double x = a.central_point_x;
    run("Estimate Central Point");
    assertNotEquals(x, a.central_point_x);
    assertEquals(a.central_point_x, a.radialP[21]);
    run("Estimate Y Channel");
    assertTrue(moved(a.rY) && moved(a.cY), "Y");
    assertFalse(moved(a.rU) || moved(a.rV), "Y only");
    run("Estimate U Channel");
    assertTrue(moved(a.rU) && !moved(a.rV), "U");
    run("Estimate V Channel");
    assertTrue(moved(a.rV), "V");
    // The V coefficients are also kept at radialP[14] to radialP[20].
    assertArrayEquals(a.rV, Arrays.copyOfRange(a.radialP, 14, 21));
    zero();
    run("Estimate All Channels");
    assertTrue(moved(a.rY) && moved(a.rU) && moved(a.rV), "All");
    // With the variance taken from the coefficients, zero coefficients stay zero.
    zero();
    // Only rY[1] and cY[0] are non-zero, so with the option on only those may change.
    a.rY[1] = 1e-3;
    a.cY[0] = 1;
    App.click(a.iterateSigma);
    run("Estimate All Channels");
    // Clicked again so the option is off for the rest of the test.
    App.click(a.iterateSigma);
    assertEquals(0, a.rY[0]);
    assertEquals(0, a.cY[1]);
    assertNotEquals(1e-3, a.rY[1]);
    assertFalse(moved(a.rU) || moved(a.rV) || moved(a.cU));
    App.click(a.radiomNormal);
    run("Estimate Y Channel");
    // Reads back the settings Normal speed gave the Y estimate.
    assertArrayEquals(new double[] {300000, 200, 10, 0.3}, new double[] {a.temperatureBase, a.iterationNumber,
        a.maxNumberOfFrames, a.scaleFactorP[0]});
    App.click(a.radiomSlow);
    run("Estimate Central Point");
    assertArrayEquals(new double[] {150000, 100, 20, 0.05}, new double[] {a.temperatureBase, a.iterationNumber,
        a.maxNumberOfFrames, a.sigma_central_point});
    // Back to Fast, the setting this test started from.
    App.click(a.radiomFast);
    App.idle();
  }

  /**
   * Reads the raw calibration view at (10,10).
   */
  int rgb() { return a.rendRawCalib.getImage().getRGB(10, 10); }

  /**
   * True only if every channel rose by at least 40. Example: 0x405060 to 0x708090 rises 48 in each
   * channel.
   */
  static boolean brighter(int before, int after) {
    for (int s = 0; s < 24; s += 8)
      if ((after >> s & 255) - (before >> s & 255) < 40) return false;
    return true;
  }

  /** Job 19: Correct Color shows the frames corrected with coefficients opened from a file. */
  @Test
  void correctColorShowsCorrectedFrames() throws Exception {
    App.open(App.movie("correct.amv", 88, 72, 2));
    assertEquals(110, a.filteredBuffer[0], "frame 0 shown after Open AMV");
    App.menu("Raw Image");
    // A .cy file: a starts with 1 and b with 50, the rest zero, which loads radialP[0] = 1 and
    // colorP[0] = 50.
    Files.writeString(f("plus50.cy").toPath(), "1\n0\n0\n0\n0\n0\n0\n50\n0\n0\n0\n0\n0\n0\n");
    App.menu("Open Color Correction Coefficients...");
    files(f("plus50.cy"));
    assertEquals(1, a.radialP[0]);
    assertEquals(50, a.colorP[0]);
    // Uncorrected pixels of frames 0 and 1, taken before Correct Color is switched on.
    int p0 = rgb();
    App.click(a.forw);
    App.idle();
    int p1 = rgb();
    // Back to frame 0 so the first corrected reading compares with p0.
    App.click(a.back);
    App.menu("Correct Color");
    App.idle();
    assertTrue(a.correctColorDist);
    assertTrue(brighter(p0, rgb()), "frame 0 corrected");
    App.click(a.forw);
    App.idle();
    assertTrue(brighter(p1, rgb()), "frame 1 corrected");
    App.click(a.back);
    App.menu("Correct Color");
    App.idle();
    assertFalse(a.correctColorDist);
    // With correction off again, frame 0 looks exactly as before.
    assertEquals(p0, rgb());
  }

  /** Job 20: each coefficient file, and all four at once, round trip; a wrong extension is refused. */
  @Test
  void coefficientFilesRoundTrip() throws Exception {
    // Each index gets its own value, so a coefficient loaded into the wrong place fails the
    // comparison.
    for (int i = 0; i < 23; i++) a.radialP[i] = 0.5 + i / 8.0;
    for (int i = 0; i < 21; i++) a.colorP[i] = -1 - i / 4.0;
    // The centre point is set to match radialP[21] and [22], so saving and reading them agree.
    a.central_point_x = a.radialP[21];
    a.central_point_y = a.radialP[22];
    double[] r = a.radialP.clone(), c = a.colorP.clone();
    String[] ext = {"cy", "cu", "cv", "cp"};
    for (String e : ext) {
      App.menu("Save Color Correction Coefficients...");
      // One file per extension: Y, U, V and centre.
      App.choose(null, f("one." + e));
    }
    // Seven a values and seven b values.
    assertEquals(14, Files.readAllLines(f("one.cy").toPath()).size());
    zero();
    a.central_point_x = a.central_point_y = 0;
    for (String e : ext) {
      App.menu("Open Color Correction Coefficients...");
      files(f("one." + e));
    }
    assertArrayEquals(r, a.radialP, "one at a time");
    assertArrayEquals(c, a.colorP);
    App.menu("Save Color Correction Coefficients...");
    // Choosing the all-files item with the base name writes all.cy, all.cu, all.cv and all.cp.
    App.choose("All Color Distortion Correction Coefficients", f("all"));
    File[] all = new File[4];
    for (int k = 0; k < 4; k++) assertTrue((all[k] = f("all." + ext[k])).isFile(), ext[k]);
    zero();
    a.central_point_x = a.central_point_y = 0;
    App.menu("Open Color Correction Coefficients...");
    files(all);
    assertArrayEquals(r, a.radialP, "all");
    assertArrayEquals(c, a.colorP);
    App.menu("Save Color Correction Coefficients...");
    // A .txt name is refused instead of being saved.
    App.choose(null, f("one.txt"));
    assertTrue(((String) App.answer(0)).startsWith("Wrong file extension!"));
  }
}
