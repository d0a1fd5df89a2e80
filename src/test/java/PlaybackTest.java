/*
 * Plays generated movies and watches the raw view. Each frame of greyMovie has its own grey level,
 * so shown turns the pixel's red back into a frame number, until collects the distinct frames
 * seen, and steps turns them into jumps. The monitor test switches four monitors on with chained
 * filter choices and compares their pixels through YUV2RGB. Its finally block switches them back
 * and resets their filters, so other tests find them off.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Jobs 3 and 4: playback of the open movie on the Image Processing tab, and the filter monitors. */
class PlaybackTest {

  @Test
  void playFastForwardRewindStop() throws Exception {
    AIBOVision a = App.start();
    App.open(greyMovie("play.amv", 16, 12, 30));
    ViewsTest.press(a.play);
    List<Integer> d = steps(until(a, 4));
    // Polling can miss a frame, so Play is only required to move forward and to take at least one
    // single step.
    assertTrue(d.contains(1) && d.stream().allMatch(x -> x > 0), "play steps one frame: " + d);
    int f = stop(a);
    ViewsTest.press(a.ff);
    d = steps(until(a, 29));
    assertTrue(d.stream().allMatch(x -> x > 1), "fast forward skips frames: " + d);
    // After frame 29, the last, the view must not wrap or move on.
    Thread.sleep(200);
    assertEquals(29, shown(a), "stays on the last frame");
    ViewsTest.press(a.rewind);
    d = steps(until(a, 25));
    assertTrue(d.contains(-1) && d.stream().allMatch(x -> x < 0), "rewind goes back: " + d);
    // Both stops happened before the end of the movie.
    assertTrue(stop(a) < 29 && f < 29);
  }

  /** The first step after Open AMV lands on frame 0 (Play, Rewind) or 4 (Fast Forward); a one-frame movie shows. */
  @Test
  void firstStepAfterOpenStartsAtFrameZero() throws Exception {
    AIBOVision a = App.start();
    App.open(greyMovie("one.amv", 16, 12, 1));
    ViewsTest.press(a.play);
    // A one-frame movie must still show frame 0.
    until(a, 0);
    stop(a);
    File ten = greyMovie("ten.amv", 16, 12, 10);
    App.open(ten);
    ViewsTest.press(a.ff);
    // until lists frames in the order they appear, so List.of(4) means no other frame number was
    // seen before 4.
    assertEquals(List.of(4), until(a, 4));
    stop(a);
    App.open(ten);
    ViewsTest.press(a.rewind);
    until(a, 0);
    stop(a);
  }

  @Test
  void monitorsShowTheirPipelines() throws Exception {
    AIBOVision a = App.start();
    App.open(App.movie("monitors.amv", 88, 72, 4));
    try {
      for (int k = 0; k < 4; k++) {
        // Each of the first four monitors is switched on, then given filter item k, so monitor k
        // runs pipeline k-1 and monitor 0 the raw frame.
        ViewsTest.press(a.show[k]);
        assertTrue(a.monitorDisp[k].isEnabled() && a.filters[k].isEnabled());
        final int p = k;
        SwingUtilities.invokeAndWait(() -> a.filters[p].setSelectedIndex(p));
      }
      assertFalse(a.monitorDisp[4].isEnabled());
      ViewsTest.press(a.play);
      // Waits up to 250 x 20 ms for monitors 0 and 3 to draw something other than black.
      for (int i = 0; i < 250 && (pixel(a, 3) == 0 || pixel(a, 0) == 0); i++) Thread.sleep(20);
      stop(a);
      // Monitor 1 shows the raw YUV bytes as colours, monitor 2 the same frame in RGB: a green field.
      int yuv = pixel(a, 0), rgb = pixel(a, 1);
      assertEquals(0x646E, yuv & 0xFFFF, "U 100, V 110 of the field");
      assertEquals(YUV2RGB.rgb(yuv >> 16, 100, 110), rgb);
      assertTrue((rgb >> 8 & 0xFF) > (rgb >> 16) && (rgb >> 8 & 0xFF) > (rgb & 0xFF), "green field");
      int cd = pixel(a, 2);
      assertNotEquals(0, cd);
      // Monitor 3's pixel is monitor 2's pixel passed through YUV2RGB.
      assertEquals(YUV2RGB.rgb(cd >> 16, cd >> 8 & 0xFF, cd & 0xFF), pixel(a, 3), "chained pipeline");
      assertEquals(0, pixel(a, 4), "monitor 5 is off and not drawn");
      assertEquals(a.raw.getImage().getWidth(), a.monitor[0].getImage().getWidth(), "monitors at the raw view's scale");
      // A type-1 movie holds RGB pictures, shown in the monitors as in the raw view, at zoom 1.
      File seg = new File(App.DIR, "rgb.amv");
      // A type-1 movie of 8x6 pixels and two frames; pixel p is (p, 64, 200), so each frame's
      // first pixel ends in 0x40C8.
      DataOutputStream o = new DataOutputStream(new FileOutputStream(seg));
      for (String s : new String[] {"AIBOMOVIE", "8", "6", "1"}) o.writeUTF(s);
      for (int p = 0; p < 2 * 8 * 6; p++) o.write(new byte[] {(byte) p, 64, (byte) 200});
      o.close();
      App.open(seg);
      ViewsTest.press(a.play);
      for (int i = 0; i < 250 && (pixel(a, 0) & 0xFFFF) != 0x40C8; i++) Thread.sleep(20);
      stop(a);
      assertArrayEquals(RobotTest.pixels(a.raw.getImage()), RobotTest.pixels(a.monitor[0].getImage()));
    } finally {
      stop(a);
      for (int k = 0; k < 4; k++) {
        if (a.show[k].getState()) ViewsTest.press(a.show[k]);
        final int p = k;
        SwingUtilities.invokeAndWait(() -> a.filters[p].setSelectedIndex(0));
      }
    }
  }

  static int pixel(AIBOVision a, int k) {
    // Drops the alpha byte so pixels compare as 24-bit RGB.
    return a.monitor[k].getImage().getRGB(0, 0) & 0xFFFFFF;
  }

  /** Presses Stop, lets the last frame settle, checks it then stays and returns it. */
  static int stop(AIBOVision a) throws Exception {
    // The waits let a frame already in flight land before the first reading; a second reading 200
    // ms later must match.
    ViewsTest.press(a.stop);
    Thread.sleep(150);
    int f = shown(a);
    Thread.sleep(200);
    assertEquals(f, shown(a), "stopped");
    return f;
  }

  /** The frame the raw view shows (frame k is grey 20+8k), -1 if none. */
  static int shown(AIBOVision a) {
    // A grey Y with U and V at 128 converts to equal channels, so red is the frame's Y. Example:
    // frame 3 has Y 44, and (44 - 20) / 8 = 3.
    int r = a.raw.getImage().getRGB(0, 0) >> 16 & 0xFF;
    return r >= 20 && (r - 20) % 8 == 0 ? (r - 20) / 8 : -1;
  }

  /** The frames shown until the raw view shows this one. */
  static List<Integer> until(AIBOVision a, int target) throws Exception {
    List<Integer> seen = new ArrayList<>();
    // Up to 2500 polls 2 ms apart; a frame is recorded only when it differs from the last one
    // seen.
    for (int i = 0; i < 2500; i++, Thread.sleep(2)) {
      int f = shown(a);
      if (f >= 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != f)) seen.add(f);
      if (f == target) return seen;
    }
    // fail is generic, so its result can be returned as the list.
    return fail("frame " + target + " not shown; seen " + seen);
  }

  static List<Integer> steps(List<Integer> seen) {
    List<Integer> d = new ArrayList<>();
    for (int i = 1; i < seen.size(); i++) d.add(seen.get(i) - seen.get(i - 1));
    return d;
  }

  /** A type-0 movie whose frame k is grey with Y = 20 + 8k. */
  static File greyMovie(String name, int w, int h, int n) throws IOException {
    File f = new File(App.DIR, name);
    DataOutputStream o = new DataOutputStream(new FileOutputStream(f));
    // The header is four UTF strings: magic word, width, height and movie type.
    for (String s : new String[] {"AIBOMOVIE", "" + w, "" + h, "0"}) o.writeUTF(s);
    for (int k = 0; k < n; k++)
      for (int p = 0; p < w * h; p++) o.write(new byte[] {(byte) (20 + 8 * k), (byte) 128, (byte) 128});
    o.close();
    return f;
  }
}
