/*
 * Checks Append AMV..., Save AMV... and Convert AMV to PPM on small synthetic movies. frames()
 * drops a movie's header through RobotTest.header and returns the raw frame bytes, so saved and
 * converted output can be compared with the sources. Saving two appended 44x36 movies over a
 * longer file must leave the header followed by exactly both movies' frames. Converting a
 * three-frame movie must write conv0..conv2.ppm as P6 pictures matching YUV2RGB, and no fourth
 * file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.JOptionPane;
import org.junit.jupiter.api.Test;

/** Jobs 9 and 10: Append AMV... with Save AMV..., and Convert AMV to PPM. */
class MovieFilesTest {

  /** The frame bytes after a movie's header. */
  static byte[] frames(File f) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
    RobotTest.header(in);
    return in.readAllBytes();
  }

  /** Job 9: appended movies are saved as one, over a longer file too; a movie of another size is refused; a failed save says so. */
  @Test
  void appendedMoviesSaveAsOne() throws Exception {
    App.start();
    File m1 = App.movie("app1.amv", 44, 36, 2), m2 = App.movie("app2.amv", 44, 36, 3), all = new File(App.DIR, "all.amv");
    App.menu("Append AMV...");
    App.choose(null, m1);
    App.menu("Append AMV...");
    App.choose(null, m2);
    App.menu("Append AMV...");
    App.choose(null, App.movie("app3.amv", 88, 72, 1));
    assertEquals("The new file contains pictures of a different size and it can't be appended!", App.answer(JOptionPane.OK_OPTION));
    // A file longer than the save will write, so leftover bytes would make the comparison fail.
    Files.write(all.toPath(), new byte[100000]); // an older, longer movie of that name
    App.menu("Save AMV...");
    App.choose(null, all);
    DataInputStream in = new DataInputStream(new FileInputStream(all));
    assertEquals("AIBOMOVIE 44 36 0", RobotTest.header(in));
    byte[] a = frames(m1), b = frames(m2), both = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, both, a.length, b.length);
    assertArrayEquals(both, in.readAllBytes());
    in.close();
    App.menu("Save AMV...");
    App.choose(null, new File(App.DIR, "gone/all.amv"));
    assertTrue(App.answer(0).toString().startsWith("Unable to save file!"), "a folder that is gone");
  }

  /** Job 10 and mend c: Convert AMV to PPM writes one P6 picture per frame of a 44x36 movie. */
  @Test
  void convertWritesOnePpmPerFrame() throws Exception {
    App.start();
    File m = App.movie("conv.amv", 44, 36, 3);
    // Deleting outputs from earlier runs keeps the existence checks honest.
    for (int i = 0; i < 4; i++) new File(App.DIR, "conv" + i + ".ppm").delete();
    App.menu("Convert AMV to PPM");
    App.choose(null, m);
    byte[] yuv = frames(m), head = "P6 44 36 255 ".getBytes();
    // One 44x36 frame is 4752 bytes, so frame i starts at i × 4752.
    int n = 44 * 36 * 3;
    for (int i = 0; i < 3; i++) {
      byte[] ppm = Files.readAllBytes(new File(App.DIR, "conv" + i + ".ppm").toPath());
      assertArrayEquals(head, Arrays.copyOf(ppm, head.length));
      byte[] rgb = Arrays.copyOfRange(ppm, head.length, ppm.length);
      assertArrayEquals(new YUV2RGB().filter(Arrays.copyOfRange(yuv, i * n, i * n + n), 44, 36), rgb);
      // The first pixel's green must exceed its red by over 40, so the bytes written are RGB
      // rather than the YUV input.
      assertTrue((rgb[1] & 255) > (rgb[0] & 255) + 40, "green field in RGB");
    }
    assertFalse(new File(App.DIR, "conv3.ppm").exists());
  }
}
