/**
 * Shows live frames as they arrive and plays an open movie (play, fast forward, rewind) at about
 * 25 frames a second.
 */
public class ScreenUpdater extends Thread {
  private AIBOVision aibo;
  /**
   * index is the movie frame last shown, -1 before the first one. start is the file offset of
   * frame 0, -1 while unknown, and playback stays off while it is -1.
   */
  private int frameSize = 0, index = -1;
  private long start = -1;

  public ScreenUpdater(AIBOVision aibo) {
    this.aibo = aibo;
    setDaemon(true);
  }

  /** Bytes per frame; after a reset, the file pointer marks the start of frame 0. */
  public void setFrameSize(int n) {
    frameSize = n;
    // start is taken only while unknown, so later calls keep it; if the read fails, it stays -1
    // until a later call.
    if (start < 0 && AIBOVision.dbin != null) {
      try {
        start = AIBOVision.dbin.getFilePointer();
      } catch (java.io.IOException e) {}
    }
  }

  /** Forgets the old movie; the next step starts before frame 0, so play and rewind show it first. */
  public void reset() {
    index = -1;
    start = -1;
  }

  /** Shows the newest live frame. */
  public void draw() {
    show(AIBOVision.buff[AIBOVision.bufCounter]);
  }

  private void show(byte[] frame) {
    // While frozen, nothing renders, and live and movie frames alike are dropped rather than
    // queued.
    if (AIBOVision.freezeFlag) return;
    aibo.raw.render(frame);
    aibo.rawDisp.draw(aibo.raw.getImage());
    for (int k = 0; k < aibo.monitor.length; k++) {
      // Disabled monitors are skipped, so their filters do no work.
      if (aibo.monitorDisp[k].isEnabled()) {
        aibo.monitor[k].render(frame);
        aibo.monitorDisp[k].draw(aibo.monitor[k].getImage());
      }
    }
  }

  public void run() {
    while (true) {
      byte[] frame = null;
      // Flags are read and the file is seeked and read under flagLock, so no other holder of the
      // lock can move the file pointer in between; drawing happens after the lock is released.
      synchronized (AIBOVision.flagLock) {
        // Play wins over fast forward, which wins over rewind.
        int step = AIBOVision.playFlag ? 1 : AIBOVision.ffFlag ? 5 : AIBOVision.rewindFlag ? -1 : 0;
        if (step != 0 && AIBOVision.dbin != null && frameSize > 0 && start >= 0) {
          try {
            long frames = (AIBOVision.dbin.length() - start) / frameSize;
            // For example, with 10 frames, index 8 and step 5, next is 9. At either end next
            // equals index, so the same frame is not read again.
            int next = (int) Math.max(0, Math.min(frames - 1, index + step));
            if (next != index) {
              index = next;
              frame = new byte[frameSize];
              AIBOVision.dbin.seek(start + (long) index * frameSize);
              AIBOVision.dbin.readFully(frame);
            }
          } catch (java.io.IOException e) {
            frame = null;
          }
        }
      }
      if (frame != null) show(frame);
      try {
        // 40 ms per loop gives about 25 frames a second, less the time spent reading and drawing.
        sleep(40);
      } catch (InterruptedException e) {}
    }
  }
}
