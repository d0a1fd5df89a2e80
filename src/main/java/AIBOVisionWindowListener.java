/*
 * Runs the vision window's exit procedure when the user closes the window, through the closing
 * event.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AIBOVisionWindowListener extends WindowAdapter {
  private final AIBOVision vision;

  AIBOVisionWindowListener(AIBOVision vision) {
    this.vision = vision;
  }

  public void windowClosing(WindowEvent e) {
    vision.exitProcedure();
  }
}
