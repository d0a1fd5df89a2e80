import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

// Swing frame for the colour calibration of recorded camera frames.
public class AIBOVision extends javax.swing.JFrame {

    /**
     * Static, so shared by every frame instance.
     */
    static boolean fileOpened = false;
    static java.io.RandomAccessFile dbin;

    //---------- System variables

    // Displays
    Display rawCalib;
    Renderer rendRawCalib;

    Display segmCalib;
    Renderer rendSegmCalib;

    Display colorPlane;
    Renderer rendColorPlane;

    Display classPlane;
    Renderer rendClassPlane;

    // Slider's variables
    JSlider frameSlider;
    JSlider yLevelSlider;
    JSlider smoothSlider;
    JSlider EDSlider;

    // Buttons
    JButton orange = new JButton(new ImageIcon("Orange.jpg"));
    JButton yellow = new JButton(new ImageIcon("Yellow.jpg"));
    JButton green = new JButton(new ImageIcon("Green.jpg"));
    JButton blue = new JButton(new ImageIcon("Blue.jpg"));
    JButton red = new JButton(new ImageIcon("Red.jpg"));
    JButton pink = new JButton(new ImageIcon("Pink.jpg"));
    JButton cyan = new JButton(new ImageIcon("Cyan.jpg"));
    JButton white = new JButton(new ImageIcon("White.jpg"));
    JButton black = new JButton(new ImageIcon("Black.jpg"));
    JButton remove = new JButton(new ImageIcon("Remove.jpg"));
    JButton grey = new JButton(new ImageIcon("Grey.jpg"));
    JToggleButton select = new JToggleButton(new ImageIcon("Select.jpg"), false);
    JButton undo = new JButton(new ImageIcon("Undo.jpg"));

    JButton back = new JButton(new ImageIcon("Back.gif"));
    JButton forw = new JButton(new ImageIcon("Forw.gif"));

    JButton upSmooth = new JButton(new ImageIcon("Up.jpg"));
    JButton downSmooth = new JButton(new ImageIcon("Down.jpg"));
    JButton upED = new JButton(new ImageIcon("Up.jpg"));
    JButton downED = new JButton(new ImageIcon("Down.jpg"));

    JComboBox maskSelector = new JComboBox(maskNames);

    JComboBox EDChannelSelector = new JComboBox(edChannelNames);

    JComboBox classificationSelector = new JComboBox(classEngineNames);

    JCheckBox yuv = new JCheckBox("Y");

    int classificationMode = 0;

    //---------- Image Variables
    long calibFP;
    int movieFrameSize;
    int numberOfFrames = 0;

    /**
     * Stay at 1 until a movie sets the real size.
     */
    int movWidth = 1;
    int movHeight = 1;

    int rawCalibMode = 0;
    int colorPlaneMode = 0;
    int direct = 0;

    byte[] colSpaceBuffer;
    byte[] colYPlaneBuffer;
    byte[] filteredBuffer = new byte[1];
    byte[] thresholdedBuffer;
    byte[] classImgBuffer = new byte[256 * 256 * 3];
    byte[] segmImgBuffer;

    byte[] UVplane = new byte[256 * 256];
    byte[] Yvector = new byte[256];

    byte[] ColTable32K = new byte[32 * 1024];
    byte[] ColTable64 = new byte[64 * 64 * 64];

    int undoBufLength = 20;
    int undoPosCounter = 0;
    int undoLastPos = 0;
    byte[][] undoPlane = new byte[undoBufLength][256 * 256];
    byte[][] undoColTable32K = new byte[undoBufLength][32 * 1024];
    byte[][] undoColTable64 = new byte[undoBufLength][64 * 64 * 64];
    byte[][] undoYvector = new byte[undoBufLength][256];

    //---------- Filters
    HistogramRenderer histogramRenderer = new HistogramRenderer();
    ColorSpaceFilter colSpaceFilter = new ColorSpaceFilter();
    ColorYPlaneFilter colYPlaneFilter = new ColorYPlaneFilter();
    YMapRenderer yMapRenderer = new YMapRenderer();
    ClassificationFilter classify = new ClassificationFilter();
    ClassificationCubeFilter classifyCube = new ClassificationCubeFilter();
    SegmentationFilter segmentationFilter = new SegmentationFilter();
    SegmentationCubeFilter segmentationCubeFilter = new SegmentationCubeFilter();
    EdgeDetectionFilter edgeDetectionFilter = new EdgeDetectionFilter();
    ColorDetector colorDetector = new ColorDetector();
    LayerExtractionFilter layerExtractionFilter = new LayerExtractionFilter();
    ThresholdingFilter thresholdingFilter = new ThresholdingFilter();
    int threshMode = 1;

    double central_point_x = 102.5, central_point_y = 75;

    private void drawRawCalib() {
        if (fileOpened) {
            // Modes 6 to 8 repeat modes 1, 2 and 3 on the thresholded frame. An unknown mode
            // renders nothing new but still redraws the renderer's last image.
            switch (rawCalibMode) {
                case 0:
                    rendRawCalib.render(filteredBuffer);
                    break;
                case 1:
                    rendRawCalib.render(layerExtractionFilter.filter(filteredBuffer, 1, movWidth, movHeight));
                    break;
                case 2:
                    rendRawCalib.render(layerExtractionFilter.filter(filteredBuffer, 2, movWidth, movHeight));
                    break;
                case 3:
                    rendRawCalib.render(colorDetector.filter(filteredBuffer, 127, 127, movWidth, movHeight));
                    break;
                case 4:
                    rendRawCalib.render(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode));
                    break;
                case 5:
                    rendRawCalib.render(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 0, threshMode));
                    break;
                case 6:
                    rendRawCalib.render(layerExtractionFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), 1, movWidth, movHeight));
                    break;
                case 7:
                    rendRawCalib.render(layerExtractionFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), 2, movWidth, movHeight));
                    break;
                case 8:
                    rendRawCalib.render(colorDetector.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), 127, 127, movWidth, movHeight));
                    break;
            }
            rawCalib.draw(rendRawCalib.getImage());
        }
    }

    private void drawColorPlane() {
        // Modes 2 to 6 leave colSpaceBuffer as it was. An unknown mode redraws the previous
        // colYPlaneBuffer.
        switch (colorPlaneMode) {
            case 0:
                colSpaceBuffer = colSpaceFilter.filter(filteredBuffer, movWidth, movHeight - 2);
                colYPlaneBuffer = colYPlaneFilter.filter(filteredBuffer, colSpaceBuffer, yLevelSlider.getValue(), movWidth, movHeight - 2);

                break;
            case 1:

                colSpaceBuffer = colSpaceFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), movWidth, movHeight - 2);
                colYPlaneBuffer = colYPlaneFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), colSpaceBuffer, yLevelSlider.getValue(), movWidth, movHeight - 2);

                break;
            case 2:
                colYPlaneBuffer = yMapRenderer.filter(Yvector);
                break;
            case 3:
                colYPlaneBuffer = histogramRenderer.filter(filteredBuffer, movWidth, movHeight, 1, 0);
                break;
            case 4:
                colYPlaneBuffer = histogramRenderer.filter(filteredBuffer, movWidth, movHeight, 2, 0);
                break;
            case 5:
                colYPlaneBuffer = histogramRenderer.filter(filteredBuffer, movWidth, movHeight, 1, 1);
                break;
            case 6:
                colYPlaneBuffer = histogramRenderer.filter(filteredBuffer, movWidth, movHeight, 2, 1);
                break;
        }
        rendColorPlane.render(colYPlaneBuffer);
        colorPlane.draw(rendColorPlane.getImage());
    }

    /**
     * Modes 0 and 1 classify through UVplane and Yvector, 2 and 3 through ColTable32K, 4 through
     * ColTable64. Modes 0 and 2 threshold the frame first, but only once a file is open.
     */
    private void classificationEngine(int v, int w, int x, int y, byte regMode) {
        switch (classificationMode) {
            case 0:
                if (fileOpened) {
                    thresholdedBuffer = thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode);
                } else {
                    thresholdedBuffer = filteredBuffer;
                }
                classImgBuffer = classify.filter(thresholdedBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), UVplane, Yvector, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
            case 1:
                classImgBuffer = classify.filter(filteredBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), UVplane, Yvector, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
            case 2:
                if (fileOpened) {
                    thresholdedBuffer = thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode);
                } else {
                    thresholdedBuffer = filteredBuffer;
                }
                classImgBuffer = classifyCube.filter(thresholdedBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), ColTable32K, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
            case 3:
                classImgBuffer = classifyCube.filter(filteredBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), ColTable32K, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
            case 4:
                classImgBuffer = classifyCube.filter(filteredBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), ColTable64, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
        }
    }

    /**
     * Uses the same table per mode as classificationEngine, so both switches must stay in step.
     * Edge detection always reads the unthresholded filteredBuffer. Nothing is drawn until a file
     * is open.
     */
    private void segmentationEngine() {

        if (fileOpened) {
            switch (classificationMode) {
                case 0:
                    segmImgBuffer = segmentationFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), UVplane, Yvector, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), 1530);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;

                case 1:
                    segmImgBuffer = segmentationFilter.filter(filteredBuffer, UVplane, Yvector, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), 1530);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;

                case 2:
                    segmImgBuffer = segmentationCubeFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), ColTable32K, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), 1530);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;

                case 3:
                    segmImgBuffer = segmentationCubeFilter.filter(filteredBuffer, ColTable32K, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), 1530);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;

                case 4:
                    segmImgBuffer = segmentationCubeFilter.filter(filteredBuffer, ColTable64, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), 1530);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;
            }
        }
    }

    /**
     * Snapshots the four calibration tables into a ring of undoBufLength slots. It must run before
     * a table changes for restoreUndo to bring back the earlier state. Each slot holds 65536 +
     * 32768 + 262144 + 256 = 360704 bytes, about 7.2 MB for 20 slots.
     */
    private void storeUndo() {
        System.arraycopy(UVplane, 0, undoPlane[undoPosCounter], 0, UVplane.length);
        System.arraycopy(ColTable32K, 0, undoColTable32K[undoPosCounter], 0, ColTable32K.length);
        System.arraycopy(ColTable64, 0, undoColTable64[undoPosCounter], 0, ColTable64.length);
        System.arraycopy(Yvector, 0, undoYvector[undoPosCounter], 0, Yvector.length);
        undoPosCounter++;
        if (undoPosCounter >= undoBufLength) {
            undoPosCounter = 0;
        }
        // undoLastPos marks the slot the next store will write, which restoreUndo treats as the
        // end of the ring.
        undoLastPos = undoPosCounter;
    }

    private void restoreUndo() {
        // Steps back to the most recent snapshot before copying all four tables out of it.
        undoPosCounter--;
        if (undoPosCounter < 0) {
            undoPosCounter = undoBufLength - 1;
        }
        System.arraycopy(undoPlane[undoPosCounter], 0, UVplane, 0, UVplane.length);
        System.arraycopy(undoColTable32K[undoPosCounter], 0, ColTable32K, 0, ColTable32K.length);
        System.arraycopy(undoColTable64[undoPosCounter], 0, ColTable64, 0, ColTable64.length);
        System.arraycopy(undoYvector[undoPosCounter], 0, Yvector, 0, Yvector.length);
        // Landing on undoLastPos means the walk has gone all the way round the ring. The counter
        // is moved forward again, so further undos keep returning this same slot instead of going
        // further back.
        if (undoPosCounter == undoLastPos) {
            undoPosCounter++;
            if (undoPosCounter >= undoBufLength) {
                undoPosCounter = 0;
            }
        }
    }

    boolean equal(byte[] a, byte[] b) {
        // Compares element by element; a null argument throws NullPointerException.
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public String getExtension(java.io.File f) {
        if (f != null) {
            String filename = f.getName();
            int dotIndex = filename.lastIndexOf('.');
            // A name whose only dot is the first character, or that ends in a dot, has no
            // extension. The result is lower-cased.
            if ((dotIndex > 0) && (dotIndex < filename.length() - 1)) {
                return filename.substring(dotIndex + 1).toLowerCase();
            }
        }
        return null;
    }

    public String getProperName(java.io.File f) {
        if (f != null) {
            String filename = f.getName();
            int dotIndex = filename.lastIndexOf('.');
            // Only the last dot splits: "a.b.txt" gives "a.b", and ".cfg" stays whole.
            if (dotIndex > 0) {
                return filename.substring(0, dotIndex);
            } else {
                return filename;
            }
        }
        return null;
    }

    private void enableCalibrationPane(boolean v) {
        yuv.setEnabled(v);
        select.setEnabled(v);
        undo.setEnabled(v);
        remove.setEnabled(v);
        orange.setEnabled(v);
        pink.setEnabled(v);
        cyan.setEnabled(v);
        yellow.setEnabled(v);
        green.setEnabled(v);
        red.setEnabled(v);
        blue.setEnabled(v);
        white.setEnabled(v);
        if (v) {
            // Enabling the pane also picks up the current classification mode from its selector.
            classificationMode = (classificationSelector.getSelectedIndex());
            // Black and grey are offered only with the table modes 2 to 4.
            if ((classificationMode == 0) || (classificationMode == 1)) {
                black.setEnabled(false);
                grey.setEnabled(false);
            } else {
                black.setEnabled(true);
                grey.setEnabled(true);
            }
        } else {
            black.setEnabled(false);
            grey.setEnabled(false);
        }

        smoothSlider.setEnabled(v);
        EDSlider.setEnabled(v);
        frameSlider.setEnabled(v);
        back.setEnabled(v);
        forw.setEnabled(v);
        upSmooth.setEnabled(v);
        downSmooth.setEnabled(v);
        upED.setEnabled(v);
        downED.setEnabled(v);
        maskSelector.setEnabled(v);
        EDChannelSelector.setEnabled(v);
    }

    // Packs two 4-bit layers of the source table into one byte of the destination.
    void pack(byte[] src, byte[] des) {
        // Eight packed layers of 4096 fill exactly 32768 bytes, the size of ColTable32K. Only the
        // first 16 source layers (65536 bytes) are read.
        for (int zz = 0; zz < 8; zz++) {
            for (int yy = 0; yy < 64; yy++) {
                for (int xx = 0; xx < 64; xx++) {
                    // Destination byte zz<<12|yy<<6|xx takes layer 2*zz of the source in its low
                    // nibble and layer 2*zz+1 in its high nibble. For zz=1, yy=2, xx=3 it writes
                    // index 4227 from source indices 8323 and 12419. Source values must fit in 4
                    // bits: they are masked with 0xFF, not 0x0F, so a wider low value would spill
                    // into the high nibble.
                    des[zz << 12 | yy << 6 | xx] = (byte) ((src[( 0 | (2 * zz) << 12) | yy << 6 | xx] & 0xFF) | ((src[( 0 | ((2 * zz) + 1) << 12) | yy << 6 | xx] & 0xFF) << 4));
                }
            }
        }
    }

    // Most frequent value of one colour component in the given frame.
    int getFrameMode(int ncomp, int frame) {
        // Result is always in 0 to 255.
        int[] histo = new int[256];
        byte[] frameImage = new byte[movieFrameSize];

        try {
            // Frames lie back to back from calibFP, movieFrameSize bytes each. frame *
            // movieFrameSize is an int product, so it must stay below 2^31 before it is added to
            // the long offset.
            dbin.seek(calibFP + (frame * movieFrameSize));
            dbin.read(frameImage);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        int tresh = 0;
        if (smoothSlider.getValue() != 0) {
            // With smoothing on, a border of 1 pixel (first two masks) or 2 pixels (the others) is
            // left out of the histogram.
            tresh = (maskSelector.getSelectedIndex() < 2) ? 1 : 2;
        }

        for (int xx = tresh; xx < movWidth - tresh; xx++) {
            for (int yy = tresh; yy < movHeight - tresh; yy++) {
                // Pixels are three interleaved bytes and rows are 3 * movWidth bytes long; ncomp
                // picks the component.
                int index = 3 * movWidth * yy + 3 * xx + ncomp;
                int comp = (int) (frameImage[index] & 0xFF);
                double distToCenter = Math.sqrt((xx - central_point_x) * (xx - central_point_x) + (yy - central_point_y) * (yy - central_point_y));
                if (distToCenter < 1000) {
                    histo[comp]++;
                }
            }
        }

        int max = 0;
        int number = 0;
        for (int t = 0; t < 256; t++) {
            // With >= the highest value wins ties. If the border leaves no pixels the histogram is
            // empty, and 255 is returned.
            if (histo[t] >= max) {
                max = histo[t];
                number = t;
            }
        }

        return number;
    }

    Vector referenceColor = new Vector();
    Vector startColor = new Vector();
    Vector endColor = new Vector();
    final static double modeThreshold = 40;

    void referenceEstimation() {
        referenceColor.removeAllElements();
        startColor.removeAllElements();
        endColor.removeAllElements();

        // Kalman Filter

        double[] x = {100 * 100, 100 * 100, 100 * 100};
        double[] Q = {0.010000000000000002, 0.010000000000000002, 0.010000000000000002};	// Process Noise
        double[] R = {25.0, 25.0, 25.0};						// Measurement Noise
        double[] xprev = new double[3];
        double[] z = new double[3];
        double[] current = {127, 127, 127};
        double[] xp = new double[3];
        double[] P = new double[3];
        double[] K = new double[3];

        int joomba = 1;
        startColor.add(new Integer(0));

        int i = 0;
        while (i < numberOfFrames) {

            z[0] = getFrameMode(0, i);
            z[1] = getFrameMode(1, i);
            z[2] = getFrameMode(2, i);

            // When joomba is set a segment starts here: the estimate is seeded from this frame's
            // modes and the variance P is reset to the initial 10000.
            if (joomba == 1) {
                System.arraycopy(z, 0, xprev, 0, z.length);
                System.arraycopy(x, 0, P, 0, x.length);
                joomba = 0;
            } else {
                System.arraycopy(current, 0, xprev, 0, current.length);
            }

            boolean headerY = (Math.abs(z[0] - xprev[0]) > modeThreshold);
            boolean headerU = (Math.abs(z[1] - xprev[1]) > modeThreshold);
            boolean headerV = (Math.abs(z[2] - xprev[2]) > modeThreshold);

            // A jump above modeThreshold in any channel closes the segment at the previous frame.
            // The estimate is stored as a copy because current keeps changing afterwards.
            if (headerY || headerU || headerV) {

                endColor.add(new Integer(i - 1));
                double[] reference = new double[3];
                System.arraycopy(current, 0, reference, 0, current.length);
                referenceColor.add(reference);

                // The same frame is processed again as the start of a new colour
                startColor.add(new Integer(i));
                // i is not advanced, so frame i is measured again with joomba set. That pass seeds
                // xprev from the measurement itself, the difference is zero, and the loop is
                // certain to move on.
                joomba = 1;
            } else {

                // Scalar Kalman update per channel. On a segment's first frame K = 10000.01 /
                // 10025.01, about 0.9975, so the estimate equals the measurement. On the next
                // frame P is about 24.94 and K falls to about 0.4995, and it keeps shrinking while
                // frames stay within the threshold.
                for (int w = 0; w < 3; w++) {
                    xp[w] = P[w] + Q[w];
                    K[w] = xp[w] / (xp[w] + R[w]);
                    current[w] = xprev[w] + K[w] * (z[w] - xprev[w]);
                    P[w] = (1 - K[w]) * xp[w];
                }
                i++;
            }
        } // Finish the frames

        // The three vectors stay index-aligned: entry c of startColor, endColor and referenceColor
        // describes the same segment. With no frames the single segment is start 0, end -1 and
        // reference 127, 127, 127.
        referenceColor.add(current);
        endColor.add(new Integer(numberOfFrames - 1));

        for (int c = 0; c < referenceColor.size(); c++) {
            System.out.println("Color: " + c + " Start: " + ((Integer) startColor.get(c)).intValue());
            System.out.println("Reference Value Y: " + ((double[]) referenceColor.get(c))[0]);
            System.out.println("Reference Value U: " + ((double[]) referenceColor.get(c))[1]);
            System.out.println("Reference Value V: " + ((double[]) referenceColor.get(c))[2]);
            System.out.println("Color: " + c + " End: " + ((Integer) endColor.get(c)).intValue());
        }
    }

    double temperatureBase = 200000;
    double energyBase = 10000000;

}
