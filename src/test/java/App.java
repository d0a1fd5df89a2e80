/*
 * Drives the whole program from tests. start copies the run folder's files into the working folder
 * and runs main once in a daemon thread. Tests then reach the AIBOVision window and its static
 * fields by reflection, click menu items and buttons, and answer file choosers and option dialogs.
 * Clicks are posted with invokeLater so a modal dialog they open does not block the test thread,
 * and the answer methods poll the open windows until that dialog shows. idle drains the event
 * queue so each step sees the effects of the one before.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Test helper: starts the program as main does, in the test's working folder, and plays the
 * user: clicks menu items and buttons and answers the dialogs they open.
 */
final class App {
  static final File DIR = new File(System.getProperty("user.dir"));
  private static Thread mainThread;

  /** Starts main once per test run and returns the window it opened. */
  static synchronized AIBOVision start() throws Exception {
    if (mainThread == null) {
      // properties.cfg is deleted and never copied, so main starts without a saved configuration.
      new File(DIR, "properties.cfg").delete();
      File run = new File(System.getProperty("basedir", "."), "run");
      // listFiles gives null when the run folder is missing, which fails here with a
      // NullPointerException.
      for (File f : run.listFiles())
        if (!f.getName().equals("properties.cfg"))
          Files.copy(f.toPath(), new File(DIR, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      runMain();
    }
    return aibo();
  }

  /** Runs main in a new thread, as a new start of the program, and waits until it is set up. */
  static AIBOVision runMain() throws Exception {
    // The old window is remembered so the wait loop accepts only the window made by this run.
    AIBOVision old = mainThread == null ? null : aibo();
    mainThread = new Thread(() -> {
      try { AIBOVision.main(new String[0]); } catch (Exception e) { e.printStackTrace(); }
    });
    mainThread.setDaemon(true);
    mainThread.start();
    for (int i = 0; i < 600; i++) {
      AIBOVision a = aibo();
      // Setup counts as done once the fifth filter list has items and the main thread is waiting;
      // 600 tries of 50 ms allow 30 seconds.
      if (a != null && a != old && a.filters[4].getItemCount() > 0
          && mainThread.getState() == Thread.State.WAITING) { idle(); return a; }
      Thread.sleep(50);
    }
    throw new AssertionError("main did not start");
  }

  static AIBOVision aibo() { return (AIBOVision) get("aibo"); }

  /** A static field of AIBOVision, private ones included. */
  static Object get(String name) {
    try {
      Field f = AIBOVision.class.getDeclaredField(name);
      // setAccessible allows private fields; reflection errors become AssertionErrors so the test
      // fails.
      f.setAccessible(true);
      return f.get(null);
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  static void set(String name, Object value) {
    try {
      Field f = AIBOVision.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  /** Clicks a button or menu item the way a user does; dialogs it opens are answered after. */
  static void click(AbstractButton b) { SwingUtilities.invokeLater(b::doClick); }

  /** Clicks the menu item with this text, in the menu bar or the two popups. */
  static void menu(String text) {
    AIBOVision a = aibo();
    JMenuItem item = find(a.getJMenuBar(), text);
    if (item == null) item = find(a.popupRawCalib, text);
    if (item == null) item = find(a.popupColorPlane, text);
    if (item == null) throw new AssertionError("no menu item " + text);
    click(item);
  }

  private static JMenuItem find(MenuElement e, String text) {
    // Depth-first, and the first match wins, so of two items with the same text the earlier one is
    // clicked.
    if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) return (JMenuItem) e;
    for (MenuElement c : e.getSubElements()) {
      JMenuItem m = find(c, text);
      if (m != null) return m;
    }
    return null;
  }

  /** Waits for the dialog that holds a component of this type and returns that component. */
  static <T extends Component> T dialog(Class<T> type) throws Exception {
    // 400 tries of 25 ms allow 10 seconds; the first showing dialog that contains a component of
    // the type wins.
    for (int i = 0; i < 400; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) {
          T c = first((Container) w, type);
          if (c != null) return c;
        }
      Thread.sleep(25);
    }
    throw new AssertionError("no dialog with a " + type.getSimpleName());
  }

  /**
   * Depth-first: a component is tested before its children.
   */
  static <T extends Component> T first(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) return type.cast(k);
      if (k instanceof Container) {
        T t = first((Container) k, type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /** Answers the file chooser with these files, under the filter with this description if any. */
  static void choose(String filter, File... files) throws Exception {
    JFileChooser fc = dialog(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      if (filter != null)
        for (FileFilter f : fc.getChoosableFileFilters())
          if (f.getDescription().startsWith(filter)) fc.setFileFilter(f);
      // approveSelection acts like pressing the chooser's approve button, so the code that opened
      // the chooser gets these files.
      fc.setCurrentDirectory(files[0].getParentFile());
      if (files.length > 1) fc.setSelectedFiles(files);
      else fc.setSelectedFile(files[0]);
      fc.approveSelection();
    });
    idle();
  }

  /** Answers the option or message dialog with this value and returns its message. */
  static Object answer(int value) throws Exception {
    JOptionPane p = dialog(JOptionPane.class);
    Object message = p.getMessage();
    // Setting the value closes the dialog, and the code that showed it receives this value, for
    // example JOptionPane.YES_OPTION.
    SwingUtilities.invokeAndWait(() -> p.setValue(value));
    idle();
    return message;
  }

  /** Waits until the event queue has run everything posted before. */
  static void idle() throws Exception {
    // Two rounds, so events posted by events of the first round have also run.
    SwingUtilities.invokeAndWait(() -> { });
    SwingUtilities.invokeAndWait(() -> { });
  }

  /** Writes a type-0 (YUV) movie of n frames: an orange disc moving over a green field. */
  static File movie(String name, int w, int h, int n) throws Exception {
    File f = new File(DIR, name);
    java.io.DataOutputStream o = new java.io.DataOutputStream(new java.io.FileOutputStream(f));
    // Header: four writeUTF strings (the tag, width, height and type "0"), then n frames of w*h
    // pixels at 3 bytes each.
    o.writeUTF("AIBOMOVIE");
    o.writeUTF("" + w);
    o.writeUTF("" + h);
    o.writeUTF("0");
    for (int k = 0; k < n; k++)
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
          // The disc moves 3 pixels a frame and wraps at w; for example, w=176, h=144 and k=0 give
          // centre x 44 and radius 24.
          int cx = (w / 4 + 3 * k) % w, r = h / 6;
          boolean ball = (x - cx) * (x - cx) + (y - h / 2) * (y - h / 2) < r * r;
          // The background Y varies over 110..116 with position and frame, so no two frames are
          // the same.
          o.write(ball ? 150 : 110 + (x + y + k) % 7);
          o.write(ball ? 80 : 100);
          o.write(ball ? 200 : 110);
        }
    o.close();
    return f;
  }

  /** Opens a movie through File > Open > Open AMV... */
  static void open(File movie) throws Exception {
    menu("Open AMV...");
    choose(null, movie);
  }

  private App() { }
}
