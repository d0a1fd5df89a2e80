/*
 * Checks what App.start builds (three tabs, six menus, and filter selectors that list the four
 * PIPES in order) and how the settings files work at start-up. The second test empties filters.cfg
 * and deletes properties.cfg, which makes the program write a header and default properties. It
 * then writes its own properties.cfg and checks that the monitor states are read back. Both tests
 * go through restart(), which clears the static filterNames so that runMain reads filters.cfg
 * again. Afterwards filters.cfg is copied back from run/filters.cfg and properties.cfg gets its
 * default bytes again.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Job 1: start opens the window, fills the filter selectors from filters.cfg and keeps properties.cfg. */
class StartTest {
  static final String RAW = "Raw Image - null filter";
  /**
   * These are the entries each selector lists, in this order, when filters.cfg holds the reference
   * pipelines.
   */
  static final String[] PIPES = {RAW, "YUV to RGB", "Color Distortion", "Color Distortion->YUV to RGB"};

  @Test
  void windowHasTabsMenusAndPipelines() throws Exception {
    AIBOVision a = App.start();
    assertTrue(a.isShowing());
    String[] tabs = {"Calibration", "Image Processing", "Localization"};
    assertEquals(3, a.mainContainer.getTabCount());
    for (int i = 0; i < 3; i++) assertEquals(tabs[i], a.mainContainer.getTitleAt(i));
    String[] menus = {"File", "Connection", "Switch On", "Color Table", "Radiometric Calibration", "?"};
    assertEquals(menus.length, a.getJMenuBar().getMenuCount());
    for (int i = 0; i < menus.length; i++) assertEquals(menus[i], a.getJMenuBar().getMenu(i).getText());
    for (JComboBox f : a.filters) {
      assertEquals(PIPES.length, f.getItemCount());
      for (int i = 0; i < PIPES.length; i++) assertEquals(PIPES[i], f.getItemAt(i));
    }
  }

  @Test
  void emptyFiltersCfgGetsHeaderAndPropertiesAreWrittenThenReadBack() throws Exception {
    App.start();
    File cfg = new File(App.DIR, "filters.cfg"), props = new File(App.DIR, "properties.cfg");
    // The basedir system property, if it is set, locates the run directory that holds the
    // reference filters.cfg; otherwise the working directory is used.
    File run = new File(System.getProperty("basedir", "."), "run/filters.cfg");
    Files.write(cfg.toPath(), new byte[0]);
    props.delete();
    AIBOVision a = restart();
    String header = new String(Files.readAllBytes(cfg.toPath()));
    assertTrue(header.startsWith("# Here you can specify your filter plug-in classes.\n"), header);
    assertTrue(header.endsWith("max number of entries in this file is 256.\n"), header);
    for (JComboBox f : a.filters) {
      // A filters.cfg that holds only the header leaves every selector with the raw pipeline
      // alone.
      assertEquals(1, f.getItemCount());
      assertEquals(RAW, f.getItemAt(0));
    }
    assertFalse(a.play.isEnabled(), "no movie: no playback");
    // properties.cfg is DataOutput data: two ints, then ten UTF strings (three host and port
    // pairs, then four that read "null"), then one shown flag and one pipeline name for each of
    // the five monitors.
    DataInputStream in = new DataInputStream(new FileInputStream(props));
    assertEquals(0, in.readInt());
    assertEquals(0, in.readInt());
    for (String s : new String[] {"127.0.0.1", "23002", "127.0.0.1", "23001", "127.0.0.1", "23003", "null", "null", "null", "null"})
      assertEquals(s, in.readUTF());
    for (int i = 0; i < 5; i++) {
      assertFalse(in.readBoolean());
      assertEquals(RAW, in.readUTF());
    }
    // read gives -1 only at end of file, so nothing may follow the five monitor records.
    assertEquals(-1, in.read());
    in.close();
    // These bytes are kept so that the finally block can restore the default properties.
    byte[] defaults = Files.readAllBytes(props.toPath());
    Files.copy(run.toPath(), cfg.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    // Monitor 2 shown with "YUV to RGB"; monitor 3 shown with a pipeline filters.cfg no longer has.
    DataOutputStream out = new DataOutputStream(new FileOutputStream(props));
    out.writeInt(0);
    out.writeInt(0);
    for (String s : new String[] {"127.0.0.1", "23002", "127.0.0.1", "23001", "127.0.0.1", "23003", "null", "null", "null", "null"})
      out.writeUTF(s);
    for (int i = 0; i < 5; i++) {
      // Only monitors 1 and 2 are written as shown.
      out.writeBoolean(i == 1 || i == 2);
      out.writeUTF(i == 1 ? "YUV to RGB" : i == 2 ? "Gone Filter" : RAW);
    }
    out.close();
    AIBOVision b = restart();
    try {
      assertEquals(PIPES.length, b.filters[0].getItemCount());
      assertTrue(b.show[1].getState());
      assertTrue(b.monitorDisp[1].isEnabled() && b.filters[1].isEnabled());
      assertEquals("YUV to RGB", b.filters[1].getSelectedItem());
      assertTrue(b.show[2].getState());
      // A stored pipeline name that no longer exists falls back to index 0, the raw pipeline, and
      // the monitor stays shown.
      assertEquals(RAW, b.filters[2].getSelectedItem());
      // A hidden monitor has both its display and its selector disabled.
      assertFalse(b.show[0].getState() || b.monitorDisp[0].isEnabled() || b.filters[0].isEnabled());
    } finally {
      // Monitors 1 and 2 are reset on the event thread so that the running window matches the
      // default properties written back below.
      for (int i = 1; i < 3; i++) {
        final int k = i;
        SwingUtilities.invokeAndWait(() -> { b.show[k].setState(false); b.filters[k].setSelectedIndex(0); });
      }
      Files.write(props.toPath(), defaults);
    }
  }

  /** Starts main again, with filterNames as a new JVM has it, and disposes the old window. */
  static AIBOVision restart() throws Exception {
    AIBOVision old = App.aibo();
    // null is the value a fresh JVM starts with, so runMain has to reload the names from
    // filters.cfg rather than reuse the earlier ones.
    AIBOVision.filterNames = null;
    AIBOVision a = App.runMain();
    // The old window is disposed only after the new one exists.
    SwingUtilities.invokeAndWait(old::dispose);
    return a;
  }
}
