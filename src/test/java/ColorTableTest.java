/*
 * Fills the four tables with different byte patterns, saves them as .c32, .c64, .cmc and .cmp
 * through the menu and file chooser, and checks each file's size. Each file is then reopened after
 * New Color Table. .c64 must give ColTable64 back, .c32 and .cmc ColTable32K, and .cmp the UV
 * plane and Y vector. The last steps check the refusal messages and that a refused save creates no
 * file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Job 15: Open/Save Color Table... as .cmp, .cmc, .c32 and .c64; a wrong extension is refused. */
class ColorTableTest {

  static File f(String name) { return new File(App.DIR, name); }

  @Test
  void tablesRoundTripInEveryFormat() throws Exception {
    AIBOVision a = App.start();
    byte[][] orig = CalibrationTest.tables(a);
    byte[] uv = new byte[65536], yv = new byte[256], t32 = new byte[32768], t64 = new byte[262144];
    // One loop over the largest length fills all four. The different multipliers make a swapped or
    // shifted table fail the comparison.
    for (int i = 0; i < t64.length; i++) {
      if (i < 256) yv[i] = (byte) (i * 3);
      if (i < uv.length) uv[i] = (byte) (i * 7 + 1);
      if (i < t32.length) t32[i] = (byte) (i * 5 + 2);
      t64[i] = (byte) (i * 11 + 3);
    }
    CalibrationTest.restore(a, new byte[][] {uv.clone(), yv.clone(), t32.clone(), t64.clone()});
    String[] ext = {"c32", "c64", "cmc", "cmp"};
    // 32768 and 262144 are the bare tables; .cmc is 4 bytes more than the 32K table and .cmp is
    // 65536 + 256 + 4.
    int[] size = {32768, 262144, 32772, 65796};
    for (int k = 0; k < 4; k++) {
      App.menu("Save Color Table...");
      App.choose(null, f("table." + ext[k]));
      assertEquals(size[k], f("table." + ext[k]).length(), ext[k]);
    }
    for (int k = 0; k < 4; k++) {
      App.menu("New Color Table");
      App.idle();
      App.menu("Open Color Table...");
      App.choose(null, f("table." + ext[k]));
      if (k == 1) assertArrayEquals(t64, a.ColTable64, ext[k]);
      else if (k < 3) assertArrayEquals(t32, a.ColTable32K, ext[k]);
      else {
        assertArrayEquals(uv, a.UVplane, ext[k]);
        assertArrayEquals(yv, a.Yvector, ext[k]);
      }
    }
    CalibrationTest.restore(a, orig);
    Files.write(f("table.txt").toPath(), new byte[10]);
    App.menu("Open Color Table...");
    App.choose(null, f("table.txt"));
    assertTrue(((String) App.answer(0)).startsWith("Wrong file extension!"), "open");
    // Deleting first makes the exists check below show that the refused save wrote nothing.
    f("bad").delete();
    App.menu("Save Color Table...");
    App.choose(null, f("bad"));
    assertTrue(((String) App.answer(0)).startsWith("Wrong file extension!"), "save, a name with no extension");
    assertFalse(f("bad").exists());
    App.menu("Save Color Table...");
    App.choose(null, f("gone/table.cmp"));
    assertTrue(((String) App.answer(0)).startsWith("Unable to save file!"), "save into a folder that is gone");
  }
}
