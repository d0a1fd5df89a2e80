import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JViewport;

/**
 * AIBOVision - Live or logged image processing for Aibo color tables
 */
public class AIBOVision extends JFrame {

	private static String ipR, portR, ipL, portL, ipS, portS, moviePathName, colMapPathName,
		colDistPathName, logPathName;
	private static File moviePath;

	// properties file input
	private static RandomAccessFile properties;

    private static Socket sock;
	private static InputStream in;
    private static AIBOVision aibo; // the instance
    static boolean recordFlag=false;
    static boolean playFlag=false;
    static boolean ffFlag=false;
    static boolean rewindFlag=false;
    static boolean freezeFlag=false;
    static boolean fileOpened=false;
	static boolean segmented=false;
	static boolean localConnect=false;
	static boolean tempLogDelete=true;
    /**
     * Guards playFlag, ffFlag and rewindFlag.
     */
    static Object flagLock;
    static boolean connected=false;
	private static File tempLog;

	/**
	 * Holds up to ten recorded frames before they are written to diskBuffer.
	 */
	static byte[][] buff=new byte[10][];
	static int bufCounter=0;
	static File diskBuffer;
    static FileOutputStream dbout;
	static RandomAccessFile dbin;
	static int rawSizeIndex=0;
	static int segmSizeIndex=0;

	JToggleButton record=new JToggleButton(new ImageIcon("record.gif"),false);
	JToggleButton freeze=new JToggleButton(new ImageIcon("freeze.gif"),false);

	  Display rawDisp;
	  JScrollPane mainView;

	  Display rawCalib;
	  Renderer rendRawCalib;

	  Display mainDisplay;
	  Renderer mainRenderer;

	  JViewport viewPort;

	  // zoom stuff
	  JSlider frameSlider, yLevelSlider, smoothSlider, EDSlider;
	  int calibZoomFactor = 4;
	  String zoomLabelSpacing = "         ";
	  JLabel zoomLabel = new JLabel(zoomLabelSpacing +
		 calibZoomFactor+"X" + zoomLabelSpacing);
	  JComboBox maskSelector = new JComboBox(maskNames);
	  JCheckBox yuv = new JCheckBox("Y");

	  // selects the stepping of the Y level buttons
	  int classificationMode = 0;

	  // rectangular selection points-instance vars
	  int SelStartX = 0;
	  int SelStartY = 0;
	  int SelEndX = 0;
	  int SelEndY = 0;
	  boolean rectSelectionFlag = false;

	  // movie frame dimensions
	  int movWidth = 1;
	  int movHeight = 1;

	  // filtering stuff
	  int susanMask = 0;
	  byte movBuffer[];
	  byte filteredBuffer[] = new byte[1];
	  SusanFilter susanFilter = new SusanFilter();
	  int filterLayers = 0;

	  // slider for navigating through locations
	  JSlider locSlider;

	/**
	 * Closes the stream before its socket and ignores close errors. The connection flags and
	 * buttons are reset even if closing fails.
	 */
	private void disconnectProcedure() {
		try {
			in.close();
			sock.close();
		} catch (IOException e) {
		}
		record.setEnabled(false);
		freeze.setEnabled(false);
		connected=false;
		localConnect=false;
		segmented=false;
	}

	/**
	 * Writes the settings only after the user confirms with OK (return value 0); on cancel nothing
	 * is saved and the program keeps running.
	 */
	final void exitProcedure() {
		if (JOptionPane.showConfirmDialog(aibo,"Exit - Are you sure?","Exit?",JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0) {

			// write property file, creating a new one in the event that the old is muddied up
			try {
				if ((tempLogDelete==true) && (tempLog != null)) {
					tempLog.delete();
				}
				// The old file is deleted first because opening a RandomAccessFile in "rw" mode
				// does not truncate it, so a shorter new file would otherwise keep stale trailing
				// bytes.
				File backProperties = new File("properties.cfg");
				backProperties.delete();
				properties = new RandomAccessFile("properties.cfg","rw");
				// The order of these writes is the file layout: two ints, ten UTF strings, then
				// five boolean/string pairs. Any reader must consume them in exactly this
				// sequence.
				properties.writeInt(rawSizeIndex);
				properties.writeInt(segmSizeIndex);
				properties.writeUTF(ipR);
				properties.writeUTF(portR);
				properties.writeUTF(ipS);
				properties.writeUTF(portS);
				properties.writeUTF(ipL);
				properties.writeUTF(portL);
				properties.writeUTF(colDistPathName);
				properties.writeUTF(moviePathName);
				properties.writeUTF(colMapPathName);
				properties.writeUTF(logPathName);
				// write if layer is shown and selected color model
				for (int i=0; i<5; i++) {
					properties.writeBoolean(aibo.show[i].getState());
					properties.writeUTF(aibo.filters[i].getSelectedItem().toString());
				}
				// close files
				if (dbin != null) {
					dbin.close();
				}
				if (dbout != null) {
					dbout.close();
				}
				properties.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Disconnects only after the settings are written, so the saved values reflect the
			// session as it was.
			if (connected) {
				disconnectProcedure();
			}
			System.exit(0);
		}
	}

	class ButtonHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			String actionCommand = event.getActionCommand();
			// Record toggles between states. While recording, frames are held in buff; on stop,
			// the first bufCounter slots are written in order and the stream is closed.
			if(actionCommand.equals("record")) {
				if (recordFlag) {
					recordFlag=false;
					// stop recording: flush the buffered frames to disk
					int i=0;
					try {
						for (;i<bufCounter;) {
							dbout.write(buff[i]);
							i++;
						}
						dbout.close();
					} catch (IOException ee) {
					}
				} else {
					// start recording into a temporary file in the movie directory
					recordFlag=true;
					try {
						// The temporary file is created in the movie directory and marked
						// deleteOnExit, so the recording disappears when the JVM ends unless it is
						// kept elsewhere.
						diskBuffer = File.createTempFile("ImgBuffer",".tmp",moviePath);
						diskBuffer.deleteOnExit();
					} catch (IOException ee) {
					}
					try {
						dbout = new FileOutputStream(diskBuffer);
					} catch (FileNotFoundException ee) {
					}
				}
			}

			if(actionCommand.equals("freeze")) {
				if (freezeFlag) {
					freezeFlag=false;
				}
				else {
					freezeFlag=true;
				}
			}

			if(actionCommand.equals("play")) {
				// All three playback flags change together under flagLock, so code that reads them
				// under the same lock sees at most one mode set.
				synchronized (flagLock) {
					playFlag=true;
					ffFlag=false;
					rewindFlag=false;
				}
				aibo.rawDisp.setEnabled(true);

			}

			if(actionCommand.equals("ff")) {
				synchronized (flagLock) {
					playFlag=false;
					ffFlag=true;
					rewindFlag=false;
				}
				aibo.rawDisp.setEnabled(true);
			}

			if(actionCommand.equals("rewind")) {
				synchronized (flagLock) {
					playFlag=false;
					ffFlag=false;
					rewindFlag=true;
				}
				aibo.rawDisp.setEnabled(true);
			}

			if(actionCommand.equals("stop")) {
				synchronized (flagLock) {
					playFlag = false;
					ffFlag = false;
					rewindFlag = false;
				}
			}

			if(actionCommand.equals("ZoomIn")) {
				// Zoom doubles or halves within 1..32, so the factor is always 1, 2, 4, 8, 16 or
				// 32. A fresh viewport is built each time so the view is refitted to the rescaled
				// display.
				if (calibZoomFactor < 32) {
					calibZoomFactor *= 2;
					zoomLabel.setText(zoomLabelSpacing + calibZoomFactor + "X" + zoomLabelSpacing);
					mainDisplay.setZoomFactor(calibZoomFactor);
					viewPort=new JViewport();
					viewPort.setViewSize(new Dimension(500,450));
					viewPort.setView(mainDisplay.getContainer());
					mainView.setViewport(viewPort);
				}
			}

			if(actionCommand.equals("ZoomOut")) {
				if (calibZoomFactor > 1) {
					calibZoomFactor /= 2;
					zoomLabel.setText(zoomLabelSpacing + calibZoomFactor + "X" + zoomLabelSpacing);
					mainDisplay.setZoomFactor(calibZoomFactor);
					viewPort=new JViewport();
					viewPort.setViewSize(new Dimension(500,450));
					viewPort.setView(mainDisplay.getContainer());
					mainView.setViewport(viewPort);
				}
			}

			if(actionCommand.equals("yuv")) {
				// If Y is checked, filterLayers is 0; otherwise it is 1. The image is refiltered
				// and redrawn only when a file is open, because movBuffer is empty before that.
				if (yuv.isSelected()) filterLayers = 0;
				else filterLayers = 1;

				if (fileOpened) {
					filteredBuffer = susanFilter.filter(movBuffer, filterLayers, smoothSlider.getValue(), susanMask, movWidth, movHeight); //smoothSlider.getValue() chooses level of smoothing
					drawRawCalib();
					rawCalib.draw(rendRawCalib.getImage());
					drawColorPlane();
					segmentationEngine();
					mainDisplay.draw(mainRenderer.getImage());
				}
			}

			if (actionCommand.equals("Select")) {
				if (rectSelectionFlag) {
					rectSelectionFlag = false;
				}
				else rectSelectionFlag = true;
			}

			if (actionCommand.equals("Back")) {
				int tempLocation=frameSlider.getValue();
				// This is equivalent to value > minimum, so stepping never goes below the slider's
				// minimum.
				if (tempLocation >= (frameSlider.getMinimum() + 1)) {
					tempLocation--;
					frameSlider.setValue(tempLocation);
				}
			}

			if (actionCommand.equals("Forward")) {
				int tempLocation=frameSlider.getValue();
				if (tempLocation < frameSlider.getMaximum()) {
					tempLocation++;
					frameSlider.setValue(tempLocation);
				}
			}

			if (actionCommand.equals("BackLoc")) {
				int tempLocation=locSlider.getValue();
				if (tempLocation >= (locSlider.getMinimum() + 1)) {
					tempLocation--;
					locSlider.setValue(tempLocation);
				}
			}

			if (actionCommand.equals("ForwardLoc")) {
				int tempLocation=locSlider.getValue();
				if (tempLocation < locSlider.getMaximum()) {
					tempLocation++;
					locSlider.setValue(tempLocation);
				}
			}

			if (actionCommand.equals("UpYLevel")) { // steps through increments and maxima of YLevelSlider,
				// selected on the basis of mode
				int sliderLocation=yLevelSlider.getValue();
				// Modes 2 and 3 step in multiples of 16 and mode 4 in multiples of 4. The value is
				// snapped down first: 37 goes up to 48 in mode 2, and down to 16, not 32. With a
				// maximum of 255, the top reachable step is 240.
				switch (classificationMode) {
				case 2:
				case 3:
					sliderLocation/=16;
					if(sliderLocation < (yLevelSlider.getMaximum()/16)) sliderLocation++;
					sliderLocation*=16;
					yLevelSlider.setValue(sliderLocation);
					break;
				case 4:
					sliderLocation/=4;
					if(sliderLocation < (yLevelSlider.getMaximum()/4)) sliderLocation++;
					sliderLocation*=4;
					yLevelSlider.setValue(sliderLocation);
					break;
				default:
					if(sliderLocation < (yLevelSlider.getMaximum())) sliderLocation++;
					yLevelSlider.setValue(sliderLocation);
					break;
				}
			}

			if (actionCommand.equals("DownYLevel")) {
				int sliderLocation=yLevelSlider.getValue();
				switch (classificationMode) {
				case 2:
				case 3:
					sliderLocation/=16;
					if(sliderLocation >= (yLevelSlider.getMinimum()/16 + 1)) sliderLocation--;
					sliderLocation*=16;
					yLevelSlider.setValue(sliderLocation);
					break;
				case 4:
					sliderLocation/=4;
					if(sliderLocation >= (yLevelSlider.getMinimum()/4 + 1)) sliderLocation--;
					sliderLocation*=4;
					yLevelSlider.setValue(sliderLocation);
					break;
				default:
					if(sliderLocation >= (yLevelSlider.getMinimum() + 1)) sliderLocation--;
					yLevelSlider.setValue(sliderLocation);
					break;
				}
			}

			if (actionCommand.equals("UpSmooth")) { // changes based on choice of mask
				int sliderLocation=smoothSlider.getValue();
				// Mask 0 steps the smoothing level by 4, using the same snap-down arithmetic as
				// the Y level; any other mask steps by 1.
				if (maskSelector.getSelectedIndex() == 0) {
					sliderLocation/=4;
					if(sliderLocation < (smoothSlider.getMaximum()/4)) sliderLocation++;
					sliderLocation*=4;
					smoothSlider.setValue(sliderLocation);
				} else {
					if(sliderLocation < (smoothSlider.getMaximum())) {
						sliderLocation++;
						smoothSlider.setValue(sliderLocation);
					}
				}
			}

			if (actionCommand.equals("DownSmooth")) {
				int sliderLocation=smoothSlider.getValue();
				if (maskSelector.getSelectedIndex() == 0) {
					sliderLocation/=4;
					if(sliderLocation >= (smoothSlider.getMinimum()/4 + 1)) sliderLocation--;
					sliderLocation*=4;
					smoothSlider.setValue(sliderLocation);
				} else {
					if(sliderLocation >= (smoothSlider.getMinimum() + 1)){
						sliderLocation--;
						smoothSlider.setValue(sliderLocation);
					}
				}
			}

			if (actionCommand.equals("UpED")) { // alter edge detection strength
				int sliderLocation=EDSlider.getValue();
				if(sliderLocation < (EDSlider.getMaximum())) {
					sliderLocation++;
					EDSlider.setValue(sliderLocation);
				}
			}

			if (actionCommand.equals("DownED")) {
				int sliderLocation=EDSlider.getValue();
				if(sliderLocation >= (EDSlider.getMinimum() + 1)) {
					sliderLocation--;
					EDSlider.setValue(sliderLocation);
				}
			}

			// Each color button saves an undo state before classifying the selected rectangle,
			// then re-segments and redraws. The codes 1, 2, 4, 8, 16, 32, 64 and -128 are single
			// bits of a byte, with -128 being bit 7 as a signed byte.
			if(actionCommand.equals("Orange")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)1);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Yellow")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)2);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Pink")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)8);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Cyan")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)4);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Green")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)32);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("White")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)16);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Red")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)64);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Blue")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)-128);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if (actionCommand.equals("Remove")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)0);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			// Grey and Black use the codes 9 and 10, which are not single bits.
			if(actionCommand.equals("Grey")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)9);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Black")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,(byte)10);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if (actionCommand.equals("Undo")) {
				// The saved state is restored before the re-segmentation and redraw, so the
				// display reflects the undone table.
				restoreUndo();
				classificationEngine(0,0,0,0,(byte)0);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

		}
	}

}
