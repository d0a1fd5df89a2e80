/*
 * Checks the About text and the exit confirmation. NoExit replaces the security manager so that
 * System.exit throws instead of ending the JVM, and records the status it was called with. Cancel
 * on window closing must leave the window showing and properties.cfg unchanged. OK on Exit must
 * exit with 0 after writing the properties file, which is read back field by field up to the fifth
 * display filter's state. The manager is removed in finally blocks so later tests can exit
 * normally.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.io.*;
import java.nio.file.Files;
import java.security.Permission;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Jobs 22 and 23: About, and Exit from the menu or by closing the window. */
class ExitTest {
  static final File PROPS = new File(App.DIR, "properties.cfg");

  /** Refuses System.exit and remembers its status; allows everything else. */
  static class NoExit extends SecurityManager {
    /**
     * Written on the thread that calls exit and polled by the test thread.
     */
    volatile Integer status;
    /**
     * Empty checks allow everything else, including the setSecurityManager(null) in the finally
     * blocks.
     */
    public void checkPermission(Permission p) { }
    public void checkPermission(Permission p, Object c) { }
    public void checkExit(int s) {
      status = s;
      throw new SecurityException("exit " + s);
    }
  }

  @Test
  void aboutShowsItsMessage() throws Exception {
    App.start();
    App.menu("About");
    assertEquals("AIBOVision \nDesigned and developed by Alex Sample \n(c) 2002 - 2004", App.answer(JOptionPane.OK_OPTION));
  }

  @Test
  void closingTheWindowAsksAndCancelKeepsRunning() throws Exception {
    AIBOVision a = App.start();
    byte[] before = Files.readAllBytes(PROPS.toPath());
    NoExit sm = new NoExit();
    System.setSecurityManager(sm);
    try {
      // invokeLater, because the confirm dialog is modal and would hold invokeAndWait until it is
      // answered; App.answer answers it.
      SwingUtilities.invokeLater(() -> a.dispatchEvent(new WindowEvent(a, WindowEvent.WINDOW_CLOSING)));
      assertEquals("Exit - Are you sure?", App.answer(JOptionPane.CANCEL_OPTION));
      assertNull(sm.status);
      assertTrue(a.isShowing());
      assertArrayEquals(before, Files.readAllBytes(PROPS.toPath()));
    } finally {
      System.setSecurityManager(null);
    }
  }

  @Test
  void exitOkWritesPropertiesAndEnds() throws Exception {
    AIBOVision a = App.start();
    // Records whether a movie was loaded, so one can be opened again at the end.
    boolean movie = AIBOVision.dbin != null;
    if (!a.show[4].getState()) App.menu("Display Filter 5");
    SwingUtilities.invokeAndWait(() -> a.filters[4].setSelectedItem("Color Distortion"));
    NoExit sm = new NoExit();
    System.setSecurityManager(sm);
    try {
      App.menu("Exit");
      assertEquals("Exit - Are you sure?", App.answer(JOptionPane.OK_OPTION));
      // Polls for at most 200 × 25 ms = 5 s until exit is attempted.
      for (int i = 0; i < 200 && sm.status == null; i++) Thread.sleep(25);
    } finally {
      System.setSecurityManager(null);
    }
    assertEquals(0, sm.status);
    DataInputStream in = new DataInputStream(new FileInputStream(PROPS));
    // Skips 8 bytes and ten strings, then four shown-flag and filter-name pairs; the fifth pair
    // belongs to display filter 5.
    in.skipBytes(8);
    for (int i = 0; i < 10; i++) in.readUTF();
    for (int i = 0; i < 4; i++) {
      in.readBoolean();
      in.readUTF();
    }
    assertTrue(in.readBoolean());
    assertEquals("Color Distortion", in.readUTF());
    in.close();
    // Hides filter 5 again and resets its choice.
    App.menu("Display Filter 5");
    SwingUtilities.invokeAndWait(() -> a.filters[4].setSelectedIndex(0));
    if (movie) App.open(App.movie("exit.amv", 44, 36, 2));
  }
}
