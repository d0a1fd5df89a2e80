/*
 * Unit checks under the localization views: 2x2 inversion and eigen-decomposition in Matrix,
 * LogParser on the line formats, and RelativeNativeLocalization fed with sightings made from a
 * known pose. MWX and MWY hold the six markers' field positions, indexed by marker id. see() turns
 * a true pose into the distance and bearing that would be logged, so each estimate can be compared
 * with the pose that made it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Rules the localization jobs (7, 21) rest on: Matrix, LogParser and the native localization. */
class MatrixAndLogTest {
  static final double[] MWX = {1450, -1450, 1450, -1450, 1450, -1450}, MWY = {-2200, -2200, 0, 0, 2200, 2200};

  /**
   * Fills row by row: m(a, b, c, d) is [[a, b], [c, d]].
   */
  static Matrix m(double a, double b, double c, double d) {
    Matrix x = new Matrix(0);
    x.setElement(0, 0, a);
    x.setElement(0, 1, b);
    x.setElement(1, 0, c);
    x.setElement(1, 1, d);
    return x;
  }

  /** inv of a 2x2 (times a 2x1 as the first fix uses it); a singular matrix throws. */
  @Test
  void inverseAndSingularMatrix() throws Exception {
    Matrix v = new Matrix(2);
    v.setElement(0, 0, 18);
    v.setElement(1, 0, 14);
    // The determinant is 24 − 14 = 10, so the inverse is [[0.6, −0.7], [−0.2, 0.4]]. Times (18,
    // 14) that gives 10.8 − 9.8 = 1 and −3.6 + 5.6 = 2.
    Matrix x = m(4, 7, 2, 6).inv().mul(v);
    assertEquals(1, x.getElement(0, 0), 1e-12);
    assertEquals(2, x.getElement(1, 0), 1e-12);
    // The determinant is 1·4 − 2·2 = 0.
    assertThrows(Exception.class, () -> m(1, 2, 2, 4).inv());
  }

  /** Eigenvectors are unit columns in EigenValues' order, the second the first turned +90 degrees. */
  @Test
  void eigenvectorsMatchEigenvaluesWithTheCallersConvention() throws Exception {
    // Symmetric matrices (a, b, b, c), including a diagonal one and one with a repeated
    // eigenvalue.
    double[][] cases = {{3, 1, 3}, {1, 0, 4}, {2, -1, 2}, {5, 2, 1}, {2, 0, 2}};
    for (double[] c : cases) {
      Matrix a = m(c[0], c[1], c[1], c[2]), l = a.EigenValues(), v = a.EigenVectors();
      assertEquals(0, l.getElement(0, 1), 1e-9);
      assertEquals(0, l.getElement(1, 0), 1e-9);
      for (int k = 0; k < 2; k++) {
        double x = v.getElement(0, k), y = v.getElement(1, k), e = l.getElement(k, k);
        assertEquals(1, x * x + y * y, 1e-9);
        assertEquals(e * x, c[0] * x + c[1] * y, 1e-9);
        assertEquals(e * y, c[1] * x + c[2] * y, 1e-9);
      }
      // Column 2 must be (−y, x) of column 1, which is column 1 turned +90 degrees.
      assertEquals(-v.getElement(1, 0), v.getElement(0, 1), 1e-12);
      assertEquals(v.getElement(0, 0), v.getElement(1, 1), 1e-12);
    }
  }

  /** The lines main logs become LogObjects with main's marker numbering; a malformed line throws. */
  @Test
  void parsesTheLinesMainWritesAndRejectsMalformedOnes() throws Exception {
    // Eight lines with one blank, which is skipped, give 7 objects. Marker lines get their id in
    // par3: PY 0, YP 1, PG 2, GP 3, PB 4, BP 5.
    String log = "Odom 120 -40 15\nMarkerPB 300 -25\n\nMarkerPY 1 2\nMarkerYP 1 2\nMarkerPG 1 2\nMarkerGP 1 2\nMarkerBP 1 2\n";
    Vector v = new LogParser(new ByteArrayInputStream(log.getBytes())).parse();
    assertEquals(7, v.size());
    LogObject o = (LogObject) v.get(0), p = (LogObject) v.get(1);
    assertEquals("Odom", o.type);
    assertArrayEquals(new int[] {120, -40, 15}, new int[] {o.par1, o.par2, o.par3});
    assertEquals("MarkerPB", p.type);
    assertArrayEquals(new int[] {300, -25, 4}, new int[] {p.par1, p.par2, p.par3});
    int[] ids = {0, 1, 2, 3, 5};
    for (int k = 0; k < 5; k++) assertEquals(ids[k], ((LogObject) v.get(2 + k)).par3);
    // An Odom line with two numbers and an unknown marker name must both throw.
    for (String bad : new String[] {"Odom 1 2\n", "MarkerXY 1 2\n"})
      assertThrows(Exception.class, () -> new LogParser(new ByteArrayInputStream(bad.getBytes())).parse());
  }

  /** Logs a sighting of marker id from a robot at x, y, heading th, as main passes it on. */
  static void see(RelativeNativeLocalization l, int id, double x, double y, double th) {
    // The world offset to the marker is turned by −th into the robot's frame. The distance is
    // rounded to a whole number and the bearing to thousandths of a radian, as the log lines carry
    // them.
    double dx = MWX[id] - x, dy = MWY[id] - y;
    double px = Math.cos(th) * dx + Math.sin(th) * dy, py = -Math.sin(th) * dx + Math.cos(th) * dy;
    l.setMarker(Math.round(Math.hypot(px, py)), Math.round(1000 * Math.atan2(-px, py)) / 1000.0, id);
  }

  /** Native localization: a fix only from two different markers with little motion between; then prediction and correction. */
  @Test
  void nativeLocalizationFixesPredictsAndCorrects() {
    RelativeNativeLocalization l = new RelativeNativeLocalization();
    double[] s = new double[8];
    double x = 200, y = -300, th = 0.3;
    l.reset();
    // Two sightings of the same marker give no fix.
    see(l, 2, x, y, th);
    see(l, 2, x, y, th);
    assertEquals(0, l.localize(s));
    // After 150 of motion, a second marker still gives no fix; after only 5 of motion, a different
    // marker does.
    l.setOdometry(150, 0, 0);
    see(l, 3, x, y, th);
    assertEquals(0, l.localize(s));
    l.setOdometry(5, 0, 0);
    see(l, 4, x, y, th);
    assertNotEquals(0, l.localize(s));
    // s[4], s[5] and s[7] hold x, y and heading; s[0] + s[3] is used as the trace of the
    // estimate's spread.
    assertEquals(x, s[4], 20);
    assertEquals(y, s[5], 20);
    assertEquals(th, s[7], 0.02);
    double trace = s[0] + s[3];
    l.setOdometry(100, 0, 0);
    // The true pose moves 100 along heading 0.3: x gains about 95.5 and y about 29.6.
    x += 100 * Math.cos(th);
    y += 100 * Math.sin(th);
    l.localize(s);
    assertEquals(x, s[4], 20);
    assertEquals(y, s[5], 20);
    // Prediction from odometry alone must widen the trace, and the sighting that follows must
    // narrow it.
    assertTrue(s[0] + s[3] > trace);
    trace = s[0] + s[3];
    see(l, 0, x, y, th);
    l.localize(s);
    assertEquals(x, s[4], 20);
    assertEquals(y, s[5], 20);
    assertEquals(th, s[7], 0.05);
    assertTrue(s[0] + s[3] < trace);
  }
}
