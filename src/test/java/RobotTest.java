/*
 * Starts RobotStandIn.java as a separate JVM on three free ports and drives AIBOVision's connect,
 * record, freeze and disconnect items against it. The helpers fill in the connection dialog, poll
 * conditions, paint Display components off-screen to read their pixels, and save recorded frames
 * as AMV files whose header and size are checked. After each test, Freeze and Record are switched
 * off and the connection is closed, and mainWaits checks through thread stacks that the main
 * thread is blocked again, so the next test starts from the same state.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import org.junit.jupiter.api.*;

/** Jobs 5-8 and mends a, b: the live streams of the robot stand-in, connected through the menu. */
class RobotTest {
  /**
   * Bytes per frame: 176x144 raw and 316x255 segmented, three bytes a pixel.
   */
  static final int RAW = 176 * 144 * 3, SEG = 316 * 255 * 3;
  /**
   * The launched program; it is destroyed after all tests.
   */
  static Process robot;
  /**
   * One port per stream: raw, segmented, localization.
   */
  static int[] port = new int[3];

  @BeforeAll
  static void startRobot() throws Exception {
    App.start();
    ServerSocket[] s = new ServerSocket[3];
    // Binding port 0 picks free ports; they are closed so the child process can bind them.
    for (int k = 0; k < 3; k++) s[k] = new ServerSocket(0);
    for (int k = 0; k < 3; k++) { port[k] = s[k].getLocalPort(); s[k].close(); }
    // Runs the source file directly with the java launcher's single-file mode.
    robot = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        System.getProperty("basedir", ".") + "/stubs/RobotStandIn.java", "--raw-port", "" + port[0],
        "--seg-port", "" + port[1], "--loc-port", "" + port[2], "--size", "0").redirectErrorStream(true).start();
    BufferedReader r = new BufferedReader(new InputStreamReader(robot.getInputStream()));
    int up = 0;
    // Reads output until three lines announce listening; if the output ends first, up stays below
    // 3 and the assertion fails.
    for (String l; up < 3 && (l = r.readLine()) != null; ) if (l.contains(" on 127.0.0.1:")) up++;
    assertEquals(3, up, "stand-in listening");
  }

  @AfterAll
  static void stopRobot() { robot.destroy(); }

  @AfterEach
  void leave() throws Exception {
    AIBOVision a = App.aibo();
    // The flags are static, so they are checked directly and toggled back through the buttons.
    if (AIBOVision.freezeFlag) App.click(a.freeze);
    if (AIBOVision.recordFlag) App.click(a.record);
    App.idle();
    if (AIBOVision.connected) disconnect();
  }

  /** Connects through the menu item's dialog to stream k (0 raw, 1 segmented, 2 localization). */
  static void connect(String item, int k) throws Exception {
    App.menu(item);
    // The dialog's message array holds the host field at index 2, the port field at 4 and, in
    // longer dialogs, a choice at 6.
    Object[] m = (Object[]) App.dialog(JOptionPane.class).getMessage();
    SwingUtilities.invokeAndWait(() -> {
      ((JTextField) m[2]).setText("127.0.0.1");
      ((JTextField) m[4]).setText("" + port[k]);
      if (m.length > 6) ((JComboBox) m[6]).setSelectedIndex(0);
    });
    App.answer(JOptionPane.OK_OPTION);
    // connected is set once the connection is made, which may be after the dialog closes.
    until(() -> AIBOVision.connected);
  }

  /** Disconnect, answered with OK; main goes back to waiting for the next connection. */
  static void disconnect() throws Exception {
    App.menu("Disconnect");
    App.answer(JOptionPane.OK_OPTION);
    assertFalse(AIBOVision.connected);
    until(RobotTest::mainWaits);
  }

  static boolean mainWaits() {
    // Every thread whose stack contains AIBOVision.main must be in WAITING state; with no such
    // thread the result is also true.
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
      for (StackTraceElement s : e.getValue())
        if (s.getClassName().equals("AIBOVision") && s.getMethodName().equals("main")
            && e.getKey().getState() != Thread.State.WAITING) return false;
    return true;
  }

  static void until(BooleanSupplier c) throws Exception {
    // Up to 200 polls 50 ms apart, about ten seconds.
    for (int i = 0; !c.getAsBoolean(); i++) {
      assertTrue(i < 200, "timed out");
      Thread.sleep(50);
    }
  }

  /** What a display shows. */
  static BufferedImage shown(Display d) {
    // Painting into an image of the display's size shows what the display draws, overlays
    // included, not just its source image.
    BufferedImage b = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = b.getGraphics();
    d.paint(g);
    g.dispose();
    return b;
  }

  static int[] pixels(BufferedImage b) { return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()); }

  /**
   * The bottom-left pixel, without alpha.
   */
  static int corner(BufferedImage b) { return b.getRGB(0, b.getHeight() - 1) & 0xFFFFFF; }

  static boolean green(int c) {
    int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
    // Green when the green channel is more than 40 above both red and blue.
    return g > r + 40 && g > b + 40;
  }

  static String header(DataInputStream in) throws IOException {
    // Joins magic word, width, height and type with spaces.
    return in.readUTF() + " " + in.readUTF() + " " + in.readUTF() + " " + in.readUTF();
  }

  /** Records at least ten live frames of the given size, disconnects, then saves them as the named movie. */
  static DataInputStream record(AIBOVision a, int frame, String name) throws Exception {
    // Record becomes enabled only once frames arrive.
    until(a.record::isEnabled);
    Thread.sleep(800); // a first batch of ten frames of this stream (bufCounter goes on from the last one)
    App.click(a.record);
    App.idle();
    // Waits until the scratch file holds ten frames of this size.
    until(() -> AIBOVision.diskBuffer != null && AIBOVision.diskBuffer.length() >= 10 * frame);
    App.click(a.record);
    App.idle();
    // Disconnects before saving, so no frame is being written while the movie is saved.
    disconnect();
    File f = new File(App.DIR, name);
    f.delete();
    App.menu("Save AMV...");
    App.choose(null, f);
    return new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
  }

  /** Job 5 and mend a: live RAW frames in RGB in the raw view and a monitor; Freeze; Record, Save AMV, Open AMV. */
  @Test
  void rawFramesFreezeAndRecord() throws Exception {
    AIBOVision a = App.start();
    App.open(App.movie("raw44.amv", 44, 36, 1)); // monitors 44x36, then a type-1 movie: raw view not converting
    File seg = new File(App.DIR, "seg8.amv");
    DataOutputStream o = new DataOutputStream(new FileOutputStream(seg));
    for (String s : new String[] {"AIBOMOVIE", "8", "8", "1"}) o.writeUTF(s);
    // 192 bytes is one 8x8 frame, all zero.
    o.write(new byte[192]);
    o.close();
    App.open(seg);
    // Monitor 5's state and filter are remembered, set for the test and restored after recording.
    boolean on = a.show[4].getState();
    int sel = a.filters[4].getSelectedIndex();
    if (!on) App.menu("Display Filter 5");
    SwingUtilities.invokeAndWait(() -> a.filters[4].setSelectedIndex(1));
    connect("Connect RAW...", 0);
    until(() -> green(corner(shown(a.rawDisp))));
    Thread.sleep(200);
    int monitor = corner(shown(a.monitorDisp[4]));
    // 316 is the monitor width at the raw view's zoom after the 8x8 movie.
    assertEquals(316, a.monitor[4].getImage().getWidth(), "monitors back at the raw view's zoom");
    App.click(a.freeze);
    App.idle();
    Thread.sleep(200);
    int[] frozen = pixels(shown(a.rawDisp));
    Thread.sleep(300);
    assertArrayEquals(frozen, pixels(shown(a.rawDisp)), "Freeze stops drawing");
    App.click(a.freeze);
    // Unfreezing resumes drawing, so the picture changes again.
    until(() -> !Arrays.equals(frozen, pixels(shown(a.rawDisp))));
    DataInputStream in = record(a, RAW, "live.amv");
    SwingUtilities.invokeAndWait(() -> a.filters[4].setSelectedIndex(sel));
    if (!on) App.menu("Display Filter 5");
    assertEquals("AIBOMOVIE 176 144 0", header(in));
    // Frames after the header; a remainder would mean a cut frame.
    int n = in.available() / RAW;
    assertTrue(n >= 10 && in.available() % RAW == 0, "whole frames");
    App.open(new File(App.DIR, "live.amv"));
    assertEquals(176, a.movWidth);
    // n frames give slider positions 0 to n-1.
    assertEquals(n - 1, a.frameSlider.getMaximum());
    assertTrue(green(monitor), "monitor shows the live frame through YUV to RGB");
  }

  /** Job 6: live segmented frames in class colours with the object boxes, in the monitors too; Record, Disconnect and Save AMV write type 1. */
  @Test
  void segmentedFramesWithBoxes() throws Exception {
    AIBOVision a = App.start();
    boolean on = a.show[4].getState();
    int sel = a.filters[4].getSelectedIndex();
    if (!on) App.menu("Display Filter 5");
    SwingUtilities.invokeAndWait(() -> a.filters[4].setSelectedIndex(0));
    connect("Connect Segmented...", 1);
    // The bottom-left corner turns the field colour once segmented frames are drawn.
    until(() -> corner(shown(a.rawDisp)) == 0x00A000);
    until(() -> corner(a.monitor[4].getImage()) == 0x00A000);
    BufferedImage monitor = a.monitor[4].getImage();
    SwingUtilities.invokeAndWait(() -> a.filters[4].setSelectedIndex(sel));
    if (!on) App.menu("Display Filter 5");
    assertEquals(316 + "x" + 255, monitor.getWidth() + "x" + monitor.getHeight(), "the monitor gets the zoomed picture");
    DataInputStream in = record(a, SEG, "seg.amv");
    String type = header(in);
    assertTrue(in.available() >= 10 * SEG);
    int[] p = new int[SEG / 3];
    // The first recorded frame, read as 24-bit RGB ints.
    for (int i = 0; i < p.length; i++) p[i] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
    // 316 x 254 is the first pixel of the bottom row.
    assertEquals(0x00A000, p[316 * 254], "green field");
    // Finds the leftmost column and the top and bottom rows of the orange pixels.
    int x0 = 316, y0 = 255, y1 = -1, edge = 0;
    for (int i = 0; i < p.length; i++)
      if (p[i] == 0xFF8000) { x0 = Math.min(x0, i % 316); y0 = Math.min(y0, i / 316); y1 = i / 316; }
    // Counts the rows between top and bottom that have orange at the left column; at least 90%
    // means a drawn left edge.
    for (int y = y0; y <= y1; y++) if (p[y * 316 + x0] == 0xFF8000) edge++;
    assertTrue(y1 > y0 && edge >= 0.9 * (y1 - y0 + 1), "the ball's box is outlined");
    assertEquals("AIBOMOVIE 316 255 1", type);
  }

  /** Job 7: the field view is redrawn, each packet logged, and Save Localization Log... keeps the log. */
  @Test
  void localizationDrawsAndLogs() throws Exception {
    AIBOVision a = App.start();
    // The field view before connecting; redrawing is detected as any change.
    int[] before = pixels(shown(a.fieldDisplay));
    connect("Connect Localization...", 2);
    until(() -> !Arrays.equals(before, pixels(shown(a.fieldDisplay))));
    Thread.sleep(2800); // the walking robot sees a marker within 2.5 s
    disconnect();
    // The application's temporary log file.
    File tmp = (File) App.get("tempLog");
    until(() -> tmp.length() > 0);
    List<String> lines = Files.readAllLines(tmp.toPath());
    // Each line is Odom with three integers or Marker with a colour pair and two integers.
    for (String l : lines) assertTrue(l.matches("Odom -?\\d+ -?\\d+ -?\\d+|Marker(PY|YP|PG|GP|PB|BP) -?\\d+ -?\\d+"), l);
    assertTrue(lines.toString().contains("Odom ") && lines.toString().contains("Marker"), "" + lines);
    File log = new File(App.DIR, "live.log");
    log.delete();
    App.menu("Save Localization Log...");
    App.choose(null, log);
    // The saved log has exactly the temporary log's lines.
    assertEquals(lines, Files.readAllLines(log.toPath()));
  }

  /** Job 8: Disconnect ends the connection; the "not connected" and "already connected" messages. */
  @Test
  void disconnectAndItsMessages() throws Exception {
    AIBOVision a = App.start();
    App.menu("Disconnect");
    assertTrue(App.answer(JOptionPane.OK_OPTION).toString().startsWith("Connection to robot not established yet!"));
    connect("Connect RAW...", 0);
    App.menu("Connect Localization...");
    assertTrue(App.answer(JOptionPane.OK_OPTION).toString().startsWith("Connection with robot already established"));
    disconnect();
    // Record is disabled again once the connection ends.
    assertFalse(a.record.isEnabled());
  }

  /** When the robot ends a RAW or segmented stream, the connection ends and main waits for the next one. */
  @Test
  void robotEndingTheStreamEndsTheConnection() throws Exception {
    App.start();
    for (int k = 0; k < 2; k++) {
      // A loopback socket with a backlog of 1 takes the stream's place for this connection only;
      // the port is restored right after the dialog.
      ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      int standIn = port[k];
      port[k] = s.getLocalPort();
      connect(k == 0 ? "Connect RAW..." : "Connect Segmented...", k);
      port[k] = standIn;
      // Accepting and closing at once ends the stream from the robot's side.
      s.accept().close();
      s.close();
      until(() -> !AIBOVision.connected);
      until(RobotTest::mainWaits);
    }
  }

  /** Mend b: "null" paths in properties.cfg stay null on the next start, so Record and Save AMV work. */
  @Test
  void recordAfterRestartWithNullPaths() throws Exception {
    App.start();
    DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(App.DIR, "properties.cfg")));
    o.writeInt(0);
    o.writeInt(0);
    for (String s : new String[] {"127.0.0.1", "23002", "127.0.0.1", "23001", "127.0.0.1", "23003", "null", "null", "null", "null"})
      o.writeUTF(s);
    // After two ints come three host and port pairs, four path strings written as "null", and five
    // monitor entries, each an on flag and a filter name.
    for (int i = 0; i < 5; i++) { o.writeBoolean(false); o.writeUTF("Raw Image - null filter"); }
    o.close();
    AIBOVision.diskBuffer = null; // a new start has no scratch file yet
    // Starts main again, which reads the file just written.
    AIBOVision a = App.runMain();
    connect("Connect RAW...", 0);
    DataInputStream in = record(a, RAW, "restart.amv");
    assertEquals("AIBOMOVIE 176 144 0", header(in));
    assertTrue(in.available() >= 10 * RAW && in.available() % RAW == 0);
  }
}
