/*
 * Drives the application through the App helpers: it opens a generated 88x72 movie of six frames,
 * steps with Forward and Back, and checks the slider and the raw view. It also chooses a folder in
 * the Open AMV chooser and expects the refusal message.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;

/** Job 2: Open AMV... shows the movie's frames; the slider and Back/Forward step through them. */
class OpenMovieTest {

  @Test
  void openedMovieShowsItsFramesAndSteps() throws Exception {
    AIBOVision a = App.start();
    App.open(App.movie("open.amv", 88, 72, 6));
    assertTrue(AIBOVision.fileOpened);
    assertEquals(88, a.movWidth);
    // Six frames give slider positions 0 to 5.
    assertEquals(5, a.frameSlider.getMaximum());
    App.click(a.forw);
    App.idle();
    assertEquals(1, a.frameSlider.getValue());
    // Frame 1 of the movie is in the buffers, and the raw view shows it converted to RGB.
    assertEquals(88 * 72 * 3, a.filteredBuffer.length);
    int rgb = a.rendRawCalib.getImage().getRGB(0, 0);
    // A green field gives a raw-view pixel with more green than red, which holds only if the YUV
    // bytes were converted.
    assertTrue(((rgb >> 8) & 0xFF) > ((rgb >> 16) & 0xFF), "green field in the raw view");
    App.click(a.back);
    App.idle();
    assertEquals(0, a.frameSlider.getValue());
  }

  @Test
  void aFolderIsNotAFile() throws Exception {
    App.start();
    App.menu("Open AMV...");
    javax.swing.JFileChooser fc = App.dialog(javax.swing.JFileChooser.class);
    // The chooser is driven on the event thread; App.answer(0) returns the message that the
    // refusal dialog shows.
    javax.swing.SwingUtilities.invokeLater(() -> {
      fc.setSelectedFile(App.DIR);
      fc.approveSelection();
    });
    assertEquals("Selected element is not a file!", App.answer(0));
  }
}
