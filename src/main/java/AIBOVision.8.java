import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Main window of the vision tool. Connection settings, file paths and the resolution tables are
 * static and shared with the connection thread woken through semaphore. Image buffers, colour
 * tables and calibration parameters belong to the instance.
 */
public class AIBOVision extends JFrame {


    private static AIBOVision aibo;
    private static Object semaphore;
    private static String ip, port;
    private static String ipR, portR;
    private static String ipL, portL;
    private static String ipS, portS;

    private static String moviePathName;
    private static String colMapPathName;
    private static String colDistPathName;
    private static String logPathName;
    private static String movieName = "no Movie open";
    private static String cmName = "no Color Table open";
    private static File moviePath;
    private static File colMapPath;
    private static File logPath;
    private static File colDistPath;

    private static File tempLog;

    /**
     * The three entries are high, medium and low resolution; each step halves width and height and
     * doubles the zoom, so 176 * 1.8 = 88 * 3.6 = 44 * 7.2 = 316.8.
     */
    static final int[] IMAGE_WIDTH = {176, 88, 44};
    static final int[] IMAGE_HEIGHT = {144, 72, 36};
    static final float[] DEFAULT_ZOOM = {1.8f, 3.6f, 7.2f};
    /**
     * Segmented frames use the same widths as raw frames but two rows fewer, for example 142
     * instead of 144.
     */
    static final int[] DRAW_WIDTH = {176, 88, 44};
    static final int[] DRAW_HEIGHT = {142, 70, 34};

    static boolean fileOpened = false;
    static boolean segmented = false;
    static boolean localConnect = false;
    static boolean tempLogDelete = true;
    static Object flagLock;
    static boolean connected = false;
    static File diskBuffer;
    static FileOutputStream dbout;
    static RandomAccessFile dbin;
    static ScreenUpdater updater;

    static int imageSize;
    static int rawSizeIndex = 0, segmSizeIndex = 0;

    JToggleButton play = new JToggleButton(new ImageIcon("play.gif"), false);
    JToggleButton ff = new JToggleButton(new ImageIcon("ff.gif"), false);
    JToggleButton rewind = new JToggleButton(new ImageIcon("rewind.gif"), false);
    JToggleButton stop = new JToggleButton(new ImageIcon("stop.gif"), false);
    JRadioButtonMenuItem radiomFast = new JRadioButtonMenuItem("Fast Optimization");
    JRadioButtonMenuItem radiomNormal = new JRadioButtonMenuItem("Normal Optimization");

    Renderer raw;
    Display rawDisp;
    Renderer[] monitor = new Renderer[5];

    Display rawCalib;
    Renderer rendRawCalib;

    Display segmCalib;
    Renderer rendSegmCalib;

    Display mainDisplay;
    Renderer mainRenderer;

    JSlider frameSlider, smoothSlider, EDSlider;

    /**
     * Changing the selected mask in the colour table loaders also picks which entry of
     * susanMaskThreshold is shown on the smooth slider.
     */
    JComboBox maskSelector = new JComboBox(maskNames);

    int classificationMode = 0;
    long calibFP;
    boolean appended = false;
    int movieFrameSize,
            numberOfFrames = 0,
            movWidth = 1,
            movHeight = 1,
            movType;

    /**
     * One threshold per mask index, 0 to 2, read and written by the colour table file handlers.
     */
    int susanMask = 0, susanMaskThreshold[] = new int[3];
    int rawCalibMode = 0, colorPlaneMode = 0;
    /**
     * Table sizes are fixed by the file formats read into them with readFully: 256 and 65536 bytes
     * for .cmp, 32768 for .cmc and .c32, 262144 for .c64.
     */
    byte[] filteredBuffer = new byte[1],
            UVplane = new byte[65536],
            Yvector = new byte[256],
            ColTable32K = new byte[32768],
            ColTable64 = new byte[ 262144];

    GrowFilter growFilter = new GrowFilter();
    ExponentialGrowthFilter exponentialGrowthFilter = new ExponentialGrowthFilter();

    /**
     * Index 0 is "High Generalization", 1 "Normal", 2 "Increase Stability" and 3 "Wide Lighting
     * Range", as used by the menu handlers.
     */
    float[] colorBias = {OrangeBias, YellowBias, CyanBias, PinkBias,
    WhiteBias, GreenBias, RedBias, BlueBias, GreyBias, BlackBias},
            expBase = {0.6f, 0.5f, 0.3f, 0.7f},
            confidence = {0.5f, 0.55f, 0.7f, 0.5f},
            backgroundValue = {0.35f, 0.4f, 0.7f, 0.0f};

    JSlider locSlider;
    Vector logResult;
    boolean locLogOpen = false;
    boolean localized = false;
    double rWX, rWY, rWTH, rDX, rDY, rDTH;
    Vector snapShotVec;
    int oldMID = 100;


    double temperatureBase = 200000.0;
    int iterationNumber = 100;
    int maxNumberOfFrames = 5;

    double sigma_central_point = 0.5;

    double scaleFactorP[] = {0.1, 0.1, 0.1};
    double scaleFactorC[] = {0.1, 0.1, 0.1};

    double central_point_x = 102.5;
    double central_point_y = 75.0;

    double rY[] = {0, 0, 0, 0, 0, 0, 0};
    double cY[] = {0, 0, 0, 0, 0, 0, 0};

    double rU[] = {0, 0, 0, 0, 0, 0, 0};
    double cU[] = {0, 0, 0, 0, 0, 0, 0};

    double rV[] = {0, 0, 0, 0, 0, 0, 0};
    double cV[] = {0, 0, 0, 0, 0, 0, 0};

    /**
     * Three channel blocks of seven coefficients, plus the central point x and y at the end of
     * radialP: 23 and 21 entries.
     */
    double radialP[] = new double[3 * rU.length + 2];
    double colorP[] = new double[3 * cU.length];

    boolean estimateReference = false;


    /**
     * Main Menu Handler
     */
    class MenuItemHandler implements ActionListener {

        /**
         * Runs on the Swing event thread. Long optimizations and file copies started from here
         * block the interface until they finish.
         */
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();

            if (cmd.equals("Connect RAW...")) {
                if (!connected) {
                    final String[] RESOLUTION = {"High Resolution - 176x144",
                                                 "Medium Resolution - 88x72",
                                                 "Low Resolution - 44x36"};
                    Object[] message = new Object[7];
                    message[0] = new JLabel("Connect to AIBO - Download RAW Images");
                    message[1] = new JLabel("IP Address:");
                    message[2] = new JTextField(ipR);
                    message[3] = new JLabel("Port:");
                    message[4] = new JTextField(portR);
                    message[5] = new JLabel("Image Resolution:");
                    JComboBox sizeCombo = new JComboBox(RESOLUTION);
                    sizeCombo.setSelectedIndex(rawSizeIndex);
                    message[6] = sizeCombo;

                    int i = JOptionPane.showOptionDialog( aibo,
                                                          message,
                                                          "Connect",
                                                          JOptionPane.OK_CANCEL_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          null, null, null );
                    // Cancel or closing the window returns something other than OK_OPTION, so
                    // nothing is changed and no thread is woken.
                    if (i == JOptionPane.OK_OPTION) {
                        String ip_tmp = ((JTextField) message[2]).getText().trim();
                        String port_tmp = ((JTextField) message[4]).getText().trim();
                        // A blank field keeps the previous address or port, both for the shared
                        // ip/port and for the per-mode copy that pre-fills this dialog next time.
                        if (!ip_tmp.equals("")) {
                            ip = new String(ip_tmp);
                            ipR = new String( ip_tmp );
                        }
                        if (!port_tmp.equals("")) {
                            port = new String(port_tmp);
                            portR = new String( port_tmp );
                        }
                        // rawSizeIndex stays set after the dialog closes, so the combo box opens
                        // on the last chosen resolution.
                        rawSizeIndex = sizeCombo.getSelectedIndex();
                        // Raw frames are three bytes per pixel. At high resolution that is 3 * 176
                        // * 144 = 76032 bytes.
                        imageSize = 3 * IMAGE_WIDTH[rawSizeIndex] * IMAGE_HEIGHT[rawSizeIndex];
                        segmented = false;

                        raw.setState( 1 );
                        raw.setDimension(IMAGE_WIDTH[rawSizeIndex], IMAGE_HEIGHT[rawSizeIndex]);
                        raw.setZoomFactor(DEFAULT_ZOOM[rawSizeIndex]);
                        raw.setEnabled(true);
                        rawDisp.setEnabled(true);

                        // notify must be called while holding semaphore's monitor, or it throws
                        // IllegalMonitorStateException. All connection fields are assigned before
                        // this block, so a thread that wakes from semaphore.wait() and re-acquires
                        // the monitor sees the new values.
                        synchronized( semaphore ) {
                            semaphore.notify();
                        }
                    }
                }
                else JOptionPane.showMessageDialog( aibo,
                                                    "Connection with robot already established and running!\nIf you want to connect to a new robot, close current connection first.",
                                                    "Error!",
                                                    JOptionPane.ERROR_MESSAGE );
            }

            else if (cmd.equals("Connect Segmented...")) {
                if (!connected) {

                    final String[] RESOLUTION = {"High Resolution - 176x144",
                                                 "Medium Resolution - 88x72",
                                                 "Low Resolution - 44x36"};
                    Object[] message = new Object[7];
                    message[0] = new JLabel("Connect to AIBO - Download Segmented Images");
                    message[1] = new JLabel("IP Address:");
                    message[2] = new JTextField(ipS);
                    message[3] = new JLabel("Port:");
                    message[4] = new JTextField(portS);
                    message[5] = new JLabel("Image Resolution:");
                    JComboBox sizeCombo = new JComboBox(RESOLUTION);
                    sizeCombo.setSelectedIndex(segmSizeIndex);
                    message[6] = sizeCombo;

                    int i = JOptionPane.showOptionDialog( aibo,
                                                          message,
                                                          "Connect",
                                                          JOptionPane.OK_CANCEL_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          null, null, null );
                    if (i == JOptionPane.OK_OPTION) {
                        String ip_tmp = ((JTextField) message[2]).getText().trim();
                        String port_tmp = ((JTextField) message[4]).getText().trim();
                        if (!ip_tmp.equals("")) {
                            ip = new String(ip_tmp);
                            ipS = new String( ip_tmp );
                        }
                        if (!port_tmp.equals("")) {
                            port = new String(port_tmp);
                            portS = new String( port_tmp );
                        }
                        segmSizeIndex = sizeCombo.getSelectedIndex();
                        // Segmented frames are one byte per pixel over the shorter DRAW height. At
                        // high resolution that is 176 * 142 = 24992 bytes.
                        imageSize = DRAW_WIDTH[segmSizeIndex] * DRAW_HEIGHT[segmSizeIndex];
                        segmented = true;

                        raw.setState( 0 );
                        raw.setDimension(DRAW_WIDTH[segmSizeIndex], DRAW_HEIGHT[segmSizeIndex]);
                        raw.setZoomFactor(DEFAULT_ZOOM[segmSizeIndex]);
                        raw.setEnabled(true);
                        rawDisp.setEnabled(true);

                        synchronized( semaphore ) {
                            semaphore.notify();
                        }
                    }
                }
                else JOptionPane.showMessageDialog( aibo,
                                                    "Connection with robot already established and running!\nIf you want to connect to a new robot, close current connection first.",
                                                    "Error!",
                                                    JOptionPane.ERROR_MESSAGE );
            }

            else if (cmd.equals("Connect Localization...")) {
                if (!connected) {
                    Object[] message = new Object[5];
                    message[0] = new JLabel("Connect to AIBO - Current Localization Status");
                    message[1] = new JLabel("IP Address:");
                    message[2] = new JTextField(ipL);
                    message[3] = new JLabel("Port:");
                    message[4] = new JTextField(portL);

                    int i = JOptionPane.showOptionDialog( aibo,
                                                          message,
                                                          "Connect",
                                                          JOptionPane.OK_CANCEL_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          null,
                                                          null, null );
                    if ( i == JOptionPane.OK_OPTION ) {
                        String ip_tmp = ((JTextField) message[2]).getText().trim();
                        String port_tmp = ((JTextField) message[4]).getText().trim();
                        if (!ip_tmp.equals("")) {
                            ip = new String(ip_tmp);
                            ipL = new String( ip_tmp );
                        }
                        if (!port_tmp.equals("")) {
                            port = new String(port_tmp);
                            portL = new String( port_tmp );
                        }
                        // The localization connection leaves imageSize and the raw view untouched;
                        // only the address, the segmented flag and localConnect are updated before
                        // the wake-up.
                        segmented = false;
                        localConnect = true;
                        synchronized( semaphore ) {
                            semaphore.notify();
                        }
                    }
                }
                else JOptionPane.showMessageDialog( aibo,
                                                    "Connection with robot already established and running!\nIf you want to connect to a new robot, close current connection first.",
                                                    "Error!",
                                                    JOptionPane.ERROR_MESSAGE );
            }

            else if (cmd.equals("Exit")) {
                exitProcedure();
            }

            else if (cmd.equals("About")) {
                JOptionPane.showMessageDialog(aibo,
                                              "AIBOVision \nDesigned and developed by Alex Sample \n(c) 2002 - 2004",
                                              "About",
                                              JOptionPane.INFORMATION_MESSAGE);
            }

            else if (cmd.equals("New Color Table")) {
                // All four tables are replaced with new zero-filled arrays of the same sizes, and
                // the view is refreshed the same way as after loading a table.
                cmName = "no Color Table open";
                setTitle("AIBO Vision 2.0 - Example Robotics  -  " + movieName + "  -  " + cmName);
                UVplane = new byte[65536];
                Yvector = new byte[256];
                ColTable32K = new byte[32768];
                ColTable64 = new byte[262144];

                if (fileOpened) {
                    classificationEngine(0, 0, 0, 0, (byte) 0);
                    segmentationEngine();
                    mainDisplay.draw(mainRenderer.getImage());
                }
                else {
                    // Without an open movie, filteredBuffer is cut to one byte before classifying,
                    // the same pattern used after loading a table.
                    filteredBuffer = new byte[1];
                    classificationEngine(0, 0, 0, 0, (byte) 0);
                    mainDisplay.draw(mainRenderer.getImage());
                }
            }

            else if (cmd.equals("Open AMV...")) {
                JFileChooser fd = new JFileChooser();
                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("amv");
                filter.setDescription("AIBOVision Movies");
                fd.setFileFilter(filter);
                // This is a reference comparison with the literal "null". A field still holding
                // Java null is not equal to it, so moviePath is passed even when it is null, and
                // JFileChooser then opens in the user's default directory.
                if (!(moviePathName == "null")) {
                    fd.setCurrentDirectory(moviePath);
                }

                int rval = fd.showOpenDialog( aibo );
                File aibomovie = null;

                if ( rval == JFileChooser.APPROVE_OPTION ) {
                    aibomovie = fd.getSelectedFile();
                    moviePath = fd.getCurrentDirectory();
                    moviePathName = moviePath.getAbsolutePath();
                    movieName = aibomovie.getName();
                    setTitle("AIBO Vision 2.0 - Example Robotics  -  " + movieName + "  -  " + cmName);

                    if (aibomovie.isFile()) {
                        try {
                            if (dbin != null) {
                                dbin.close();
                            }
                            dbin = new RandomAccessFile(aibomovie, "r");
                            // The updater is reset under flagLock, the same lock used for its
                            // flags elsewhere, so it does not keep advancing through the previous
                            // stream while the new file is being set up.
                            synchronized (flagLock) {
                                updater.reset();
                            }
                            // An AMV file starts with four writeUTF strings: a tag, the width, the
                            // height and the type, written by the "Save AMV..." handler as
                            // "AIBOMOVIE", w, h, t. The tag is read and discarded without being
                            // compared. Frames follow directly after the fourth string.
                            dbin.readUTF();
                            String tmp1 = dbin.readUTF(),
                                    tmp2 = dbin.readUTF(),
                                    tmp3 = dbin.readUTF();
                            // The header numbers are parsed as decimal text. A non-numeric header
                            // throws NumberFormatException, which the IOException catch below does
                            // not intercept.
                            movWidth = Integer.parseInt(tmp1);
                            movHeight = Integer.parseInt(tmp2);
                            movType = Integer.parseInt(tmp3);
                            fileOpened = true;
                            enableCalibrationPane(true);
                            stop.setEnabled(true);
                            play.setEnabled(true);
                            rewind.setEnabled(true);
                            ff.setEnabled(true);

                            raw.setState( 1 );

                            // Only type 0 sizes the calibration views, the monitors and
                            // filteredBuffer and counts frames. Type 1 only resizes the raw view
                            // at zoom 1 without YUV conversion. Any other type leaves every view
                            // at its previous size, although fileOpened is already true.
                            switch (movType) {
                                case 0: {
                                    estimateReference = true;
                                    raw.setDimension( movWidth, movHeight );
                                    for( int i=0; i<monitor.length; i++ ) {
                                        monitor[i].setDimension( movWidth, movHeight );
                                    }
                                    // This scales the view so the shown width stays the same for
                                    // every resolution. Example: 3.6 * 88 / 176 = 1.8, 3.6 * 88 /
                                    // 88 = 3.6, 3.6 * 88 / 44 = 7.2, which are the DEFAULT_ZOOM
                                    // values.
                                    raw.setZoomFactor(3.6f * 88 / movWidth);
                                    raw.setConvertYUV2RGB( true );
                                    movieFrameSize = movWidth * movHeight * 3;
                                    updater.setFrameSize(movieFrameSize);
                                    // calibFP marks the first byte after the header, where frame 0
                                    // begins; the frame count below is taken from the bytes after
                                    // this point.
                                    calibFP = dbin.getFilePointer();

                                    rawCalib.setDimension( movWidth, movHeight );
                                    segmCalib.setDimension( movWidth, movHeight );
                                    rendRawCalib.setDimension( movWidth, movHeight );
                                    rendRawCalib.setZoomFactor( 1.0f );
                                    rendSegmCalib.setDimension( movWidth, movHeight );
                                    rendSegmCalib.setZoomFactor( 1.0f );
                                    mainDisplay.setDimension( movWidth, movHeight );

                                    filteredBuffer = new byte[movieFrameSize];

                                    long rawSize = dbin.length() - calibFP;
                                    // Type 0 frames are three bytes per pixel. For 176x144 that is
                                    // 76032 bytes each, so 760320 bytes after the header give 10
                                    // frames. A trailing partial frame is not counted. A file with
                                    // no complete frame sets the slider maximum to -1.
                                    numberOfFrames = (int) (rawSize / (movWidth * movHeight * 3));
                                    frameSlider.setMaximum(numberOfFrames - 1);
                                    frameSlider.setValue(0);
                                    break;
                                }
                                case 1: {
                                    raw.setDimension( movWidth, movHeight );
                                    raw.setZoomFactor( 1.0f );
                                    raw.setConvertYUV2RGB( false );
                                    updater.setFrameSize( movWidth * movHeight * 3 );
                                    break;
                                }
                            }
                            validate();
                            pack();
                        }
                        catch (IOException io) {}
                    }
                    else JOptionPane.showMessageDialog( aibo, "Selected element is not a file!", "Error!", JOptionPane.ERROR_MESSAGE );
                }
            }

            else if (cmd.equals("Append AMV...")) {
                JFileChooser fd = new JFileChooser();
                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("amv");
                filter.setDescription("AIBOVision Movies");
                fd.setFileFilter(filter);
                if (!(moviePathName == "null")) {
                    fd.setCurrentDirectory(moviePath);
                }

                int rval = fd.showOpenDialog( aibo );
                File aibomovie = null;

                if ( rval == JFileChooser.APPROVE_OPTION ) {
                    aibomovie = fd.getSelectedFile();
                    moviePath = fd.getCurrentDirectory();
                    moviePathName = moviePath.getAbsolutePath();
                    movieName = aibomovie.getName();
                    setTitle("AIBO Vision 2.0 - Example Robotics  -  " + movieName + "  -  " + cmName);

                    if (aibomovie.isFile()) {
                        try {
                            if (dbin != null) {
                                dbin.close();
                            }
                            dbin = new RandomAccessFile(aibomovie, "r");
                            synchronized (flagLock) {
                                updater.reset();
                            }

                            dbin.readUTF();
                            String tmp1 = dbin.readUTF(),
                                    tmp2 = dbin.readUTF(),
                                    tmp3 = dbin.readUTF();

                            // The first append of a session creates the scratch file in the
                            // movie's directory and fixes width, height and type. Every later
                            // append is compared with those values and must match exactly, or it
                            // is refused.
                            if (!appended) {
                                try {
                                    // deleteOnExit removes the scratch file when the JVM ends
                                    // normally; until then it keeps growing with each appended
                                    // movie.
                                    diskBuffer = File.createTempFile("ImgBuffer", ".tmp", moviePath);
                                    diskBuffer.deleteOnExit();
                                }
                                catch (IOException io) {}

                                try {
                                    dbout = new FileOutputStream(diskBuffer);
                                }
                                catch (FileNotFoundException fne) {}

                                movWidth = Integer.parseInt(tmp1);
                                movHeight = Integer.parseInt(tmp2);
                                movType = Integer.parseInt(tmp3);
                                appended = true;
                            }

                            int aw = Integer.parseInt(tmp1),
                                    ah = Integer.parseInt(tmp2),
                                    ty = Integer.parseInt(tmp3);
                            if (aw == movWidth && ah == movHeight && ty == movType) {
                                switch (movType) {
                                    // Only type 0 movies are appended. Their frames are copied one
                                    // frame-sized block at a time from just after the header into
                                    // the scratch file.
                                    case 0: {
                                        byte[] ppm = new byte[3 * movWidth * movHeight];

                                        calibFP = dbin.getFilePointer();
                                        long rawSize = dbin.length() - calibFP;
                                        int numFrames = (int) (rawSize / (movWidth * movHeight * 3));

                                        for (int i = 0; i < numFrames; i++) {
                                            dbin.read(ppm);
                                            dbout.write(ppm);
                                        }
                                        // On the type 0 path dbin is closed here, so it no longer
                                        // refers to an open file after an append.
                                        dbin.close();
                                        break;
                                    }
                                    default: {
                                        JOptionPane.showMessageDialog( aibo,
                                                                       "Wrong file format, it can't be appended!",
                                                                       "Error!",
                                                                       JOptionPane.ERROR_MESSAGE );
                                    }
                                }
                            }
                            else JOptionPane.showMessageDialog( aibo,
                                                                "The new file contains pictures of a different size and it can't be appended!",
                                                                "Error!",
                                                                JOptionPane.ERROR_MESSAGE );
                        }
                        catch (IOException io) {}
                    }
                    else JOptionPane.showMessageDialog( aibo, "Selected element is not a file!", "Error!", JOptionPane.ERROR_MESSAGE );
                }
            }

            else if (cmd.equals("Save AMV...")) {
                JFileChooser fd = new JFileChooser();
                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("amv");
                filter.setDescription("AIBOVision Movies");
                fd.setFileFilter(filter);
                if (!(moviePathName == "null")) {
                }

                // This runs whatever the check above decides; a null moviePath leaves the chooser
                // in its default directory.
                fd.setCurrentDirectory(moviePath);

                int rval = fd.showSaveDialog( aibo );

                if (rval == JFileChooser.APPROVE_OPTION) {
                    moviePath = fd.getCurrentDirectory();
                    moviePathName = moviePath.getAbsolutePath();
                    File vReg = fd.getSelectedFile();
                    try {
                        vReg.createNewFile();
                        RandomAccessFile rawAmv = new RandomAccessFile(vReg, "rw");
                        String desc = "AIBOMOVIE";

                        // Appended data is saved with the width and height pinned by the first
                        // append and always type 0. Clearing appended afterwards makes the next
                        // "Append AMV..." start a fresh scratch file.
                        if (appended) {
                            rawAmv.writeUTF(desc);
                            rawAmv.writeUTF(new Integer(movWidth).toString());
                            rawAmv.writeUTF(new Integer(movHeight).toString());
                            rawAmv.writeUTF(new Integer(0).toString());

                            byte[] buffer = new byte[3 * movWidth * movHeight];
                            FileInputStream dbin = new FileInputStream(diskBuffer);

                            // The scratch file is copied one buffer-sized block at a time until
                            // available() reports no bytes left.
                            while (dbin.available() != 0) {
                                dbin.read(buffer);
                                rawAmv.write(buffer);
                            }
                            dbin.close();
                            rawAmv.close();
                            appended = false;
                        }
                        else {
                            String w, h, t;
                            byte[] buffer;

                            if (segmented) {
                                // A segmented header records the zoomed display size, truncated to
                                // int. At high resolution that is (int)(176 * 1.8) = 316 by
                                // (int)(142 * 1.8) = 255, while each copied block is 3 * 176 * 142
                                // = 74976 bytes. Type 1 marks it as segmented.
                                w = new Integer((int) (DRAW_WIDTH[segmSizeIndex] * DEFAULT_ZOOM[segmSizeIndex])).toString();
                                h = new Integer((int) (DRAW_HEIGHT[segmSizeIndex] * DEFAULT_ZOOM[segmSizeIndex])).toString();
                                t = new Integer( 1 ).toString();
                                buffer = new byte[3 * DRAW_WIDTH[segmSizeIndex] * DRAW_HEIGHT[segmSizeIndex]];
                            }
                            else {
                                // A raw header records the camera size unscaled, 176x144 at high
                                // resolution with 76032-byte blocks, and type 0, the same layout
                                // "Open AMV..." expects.
                                w = new Integer(IMAGE_WIDTH[rawSizeIndex]).toString();
                                h = new Integer(IMAGE_HEIGHT[rawSizeIndex]).toString();
                                t = new Integer(0).toString();
                                buffer = new byte[3 * IMAGE_WIDTH[rawSizeIndex] * IMAGE_HEIGHT[rawSizeIndex]];
                            }

                            rawAmv.writeUTF(desc);
                            rawAmv.writeUTF(w);
                            rawAmv.writeUTF(h);
                            rawAmv.writeUTF(t);

                            FileInputStream dbin = new FileInputStream(diskBuffer);

                            while (dbin.available() != 0) {
                                dbin.read(buffer);
                                rawAmv.write(buffer);
                            }
                            dbin.close();
                            rawAmv.close();
                        }
                    }
                    catch (IOException fnfe) {
                    }
                }
            }

            else if (cmd.equals("Convert AMV to PPM")) {
                JFileChooser fd = new JFileChooser();
                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("amv");
                filter.setDescription("AIBOVision Movies");
                fd.setFileFilter(filter);
                if (!(moviePathName == "null")) {
                }
                fd.setCurrentDirectory(moviePath);
                int rt = fd.showDialog( aibo, "Convert");
                String appoggio = "";
                File rawFile;
                FileOutputStream ppmFile;
                String ppmFilename;
                AIBOFilter filt = new YUV2RGB();
                if (rt == JFileChooser.APPROVE_OPTION) {
                    moviePath = fd.getCurrentDirectory();
                    File vReg = fd.getSelectedFile();
                    String name = vReg.getAbsolutePath();
                    StringBuffer s = new StringBuffer(name);
                    // The last four characters, normally ".amv", are dropped and the frame index
                    // and ".ppm" are appended. Example: "run.amv" gives run0.ppm, run1.ppm and so
                    // on.
                    name = s.substring(0, s.length() - 4);
                    try {
                        FileInputStream rawAmv = new FileInputStream(vReg);
                        // The conversion assumes the high-resolution layout: 176 * 144 * 3 = 76032
                        // bytes per frame, whatever size the file header states. The count is
                        // whole 76032-byte blocks in the whole file.
                        int frameNumber = rawAmv.available() / 76032;
                        byte[] ppm = new byte[76032], pm;
                        // This is a binary PPM (P6) header: width 176, height 144 and maximum
                        // sample 255, each followed by whitespace. The raw RGB bytes from the
                        // YUV2RGB filter come directly after it.
                        String ppmDescription = "P6 176 144 255 ";
                        for (int i = 0; i < frameNumber; i++) {
                            StringBuffer buff = new StringBuffer(name);
                            buff.append(Integer.toString(i));
                            buff.append(".ppm");
                            ppmFilename = buff.toString();
                            rawFile = new File(ppmFilename);
                            rawFile.createNewFile();
                            ppmFile = new FileOutputStream(rawFile);
                            rawAmv.read(ppm);
                            ppmFile.write(ppmDescription.getBytes());
                            pm = filt.filter(ppm, 176, 144);
                            ppmFile.write(pm);
                            ppmFile.close();
                        }
                        rawAmv.close();
                    }
                    catch (IOException fnfe) {
                        fnfe.printStackTrace();
                    }
                }
            }

            else if (cmd.equals("Open Localization Log...")) {
                JFileChooser fd = new JFileChooser();
                ExampleFileFilter flt = new ExampleFileFilter();
                flt.addExtension("log");
                flt.setDescription("AIBOVision Localization Logs");
                fd.setFileFilter(flt);
                if (!(logPathName == "null")) {
                    fd.setCurrentDirectory(logPath);
                }

                int ret = fd.showOpenDialog( aibo );
                File locLog = null;

                if (ret == JFileChooser.APPROVE_OPTION) {
                    locLog = fd.getSelectedFile();
                    logPath = fd.getCurrentDirectory();
                    logPathName = logPath.getAbsolutePath();
                    if (locLog.isFile()) {
                        try {
                            FileInputStream login = new FileInputStream(locLog);
                            LogParser p = new LogParser(login);

                            // Re-opening a log clears the previous localization result and pose
                            // values and puts oldMID back to its starting value of 100 before the
                            // new log is replayed.
                            if (locLogOpen) {
                                logResult = p.parse();
                                localized = false;
                                rWX = 0.0;
                                rWY = 0.0;
                                rWTH = 0.0;
                                rDX = 0.0;
                                rDY = 0.0;
                                rDTH = 0.0;
                                oldMID = 100;
                            }
                            else {
                                logResult = p.parse();
                                locLogOpen = true;
                            }
                            snapShotVec = new Vector();
                            localization( snapShotVec, logResult );
                            // The slider covers one step per snapshot produced by localization; an
                            // empty result gives a maximum of -1.
                            locSlider.setMaximum( snapShotVec.size() - 1 );
                            locSlider.setValue( 0 );

                            login.close();
                        }
                        catch (Exception aaa) {
                            aaa.printStackTrace();
                        }
                    }
                    else JOptionPane.showMessageDialog( aibo, "Selected element is not a file!", "Error!", JOptionPane.ERROR_MESSAGE );
                }
            }

            else if (cmd.equals("Disconnect")) {
                if (connected) {
                    int rt = JOptionPane.showConfirmDialog(aibo,
                                                           "Disconnect from AIBO - Are you sure?",
                                                           "Disconnect?",
                                                           JOptionPane.OK_CANCEL_OPTION,
                                                           JOptionPane.WARNING_MESSAGE);
                    // With OK_CANCEL_OPTION the OK button returns OK_OPTION, which has the same
                    // value as YES_OPTION, so this test accepts OK.
                    if (rt == JOptionPane.YES_OPTION) {
                        disconnectProcedure();
                    }
                }
                else JOptionPane.showMessageDialog( aibo,
                                                    "Connection to robot not established yet!\nYou can't disconnect if you don't connect first! :)",
                                                    "Error!",
                                                    JOptionPane.ERROR_MESSAGE );
            }

            /*******************/
 /* Local Growth    */
 /*******************/
            else if (cmd.equals("Local Growth")) {
                // The undo copy is taken before the growth loop, so one undo step reverts the
                // whole growth.
                storeUndo();
                byte[] buff = new byte[UVplane.length];
                // The grow filter is applied repeatedly until one pass changes nothing. buff holds
                // the plane from before the pass, and the loop ends only when the filter returns
                // an equal plane.
                while (true) {
                    System.arraycopy(UVplane, 0, buff, 0, UVplane.length);
                    UVplane = growFilter.filter(UVplane);
                    if (equal(UVplane, buff)) {
                        break;
                    }
                }
                classificationEngine(0, 0, 0, 0, (byte) 0);
                segmentationEngine();
                mainDisplay.draw(mainRenderer.getImage());
            }

            /*******************/
 /* Global Growth   */
 /*******************/
            else if (cmd.equals("Wide Lighting Range")) {
                storeUndo();

                long timeStart = System.currentTimeMillis();

                // Only classification modes 3 and 4 have a table this optimization touches, the
                // 32K table and the 64 table respectively. In any other mode the undo copy is
                // still taken and the image is reclassified with unchanged tables.
                if (classificationMode == 3) {
                    // Parameter set 3 of expBase, confidence and backgroundValue belongs to "Wide
                    // Lighting Range"; sets 0, 1 and 2 are used by "High Generalization", "Normal"
                    // and "Increase Stability" below.
                    ColTable32K = exponentialGrowthFilter.filter(ColTable32K,
                            expBase[3], confidence[3], backgroundValue[3],
                            colorBias);
                }
                else if (classificationMode == 4) {
                    ColTable64 = exponentialGrowthFilter.filter(ColTable64,
                            expBase[3], confidence[3], backgroundValue[3],
                            colorBias);
                }

                // Elapsed time is truncated to whole seconds and then split. Example: 3725 s gives
                // h: 1, m: 2, s: 5.
                long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                        sec = timeUsed - hr * 3600 - min * 60;
                System.out.println("Total optimization time - h: " + hr +
                        " m: " + min + " s: " + sec );

                classificationEngine(0, 0, 0, 0, (byte) 0);
                segmentationEngine();
                mainDisplay.draw(mainRenderer.getImage());
            }

            // This starts a new if chain rather than continuing the one above. Every command
            // handled above, from the connect items down to "Wide Lighting Range", is therefore
            // tested again here and falls through to the final else, which echoes it to standard
            // output. The command strings are all distinct, so nothing is run twice.
            if (cmd.equals("High Generalization")) {
                storeUndo();

                long timeStart = System.currentTimeMillis();

                if (classificationMode == 3) {
                    ColTable32K = exponentialGrowthFilter.filter(ColTable32K,
                            expBase[0], confidence[0], backgroundValue[0],
                            colorBias);
                }
                else if (classificationMode == 4) {
                    ColTable64 = exponentialGrowthFilter.filter(ColTable64,
                            expBase[0], confidence[0], backgroundValue[0],
                            colorBias);
                }

                long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                        sec = timeUsed - hr * 3600 - min * 60;
                System.out.println("Total optimization time - h: " + hr +
                        " m: " + min + " s: " + sec );

                classificationEngine(0, 0, 0, 0, (byte) 0);
                segmentationEngine();
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Normal")) {
                storeUndo();

                long timeStart = System.currentTimeMillis();

                if (classificationMode == 3) {
                    ColTable32K = exponentialGrowthFilter.filter(ColTable32K,
                            expBase[1], confidence[1], backgroundValue[1],
                            colorBias);
                }
                else if (classificationMode == 4) {
                    ColTable64 = exponentialGrowthFilter.filter(ColTable64,
                            expBase[1], confidence[1], backgroundValue[1],
                            colorBias);
                }

                long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                        sec = timeUsed - hr * 3600 - min * 60;
                System.out.println("Total optimization time - h: " + hr +
                        " m: " + min + " s: " + sec );
                classificationEngine(0, 0, 0, 0, (byte) 0);
                segmentationEngine();
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Increase Stability")) {
                storeUndo();
                long timeStart = System.currentTimeMillis();
                if (classificationMode == 3) {
                    ColTable32K = exponentialGrowthFilter.filter(ColTable32K,
                            expBase[2], confidence[2], backgroundValue[2],
                            colorBias);
                }
                else if (classificationMode == 4) {
                    ColTable64 = exponentialGrowthFilter.filter(ColTable64,
                            expBase[2], confidence[2], backgroundValue[2],
                            colorBias);
                }

                long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                        sec = timeUsed - hr * 3600 - min * 60;
                System.out.println("Total optimization time - h: " + hr +
                        " m: " + min + " s: " + sec );
                classificationEngine(0, 0, 0, 0, (byte) 0);
                segmentationEngine();
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("Estimate Central Point")) {
                if (fileOpened) {

                    // The three optimization levels are mutually exclusive. Neither Fast nor
                    // Normal selected means the slowest setting in the else branch.
                    if (radiomFast.isSelected()) {
                        temperatureBase = 50000;
                        iterationNumber = 20;
                        maxNumberOfFrames = 3;
                        sigma_central_point = 0.5;
                    }
                    else if (radiomNormal.isSelected()) {
                        temperatureBase = 100000;
                        iterationNumber = 50;
                        maxNumberOfFrames = 10;
                        sigma_central_point = 0.2;
                    }
                    else {
                        temperatureBase = 150000;
                        iterationNumber = 100;
                        maxNumberOfFrames = 20;
                        sigma_central_point = 0.05;
                    }

                    long timeStart = System.currentTimeMillis();

                    // Argument 3 selects the central point estimate; 0, 1 and 2 are used below for
                    // the Y, U and V channels.
                    radiometricCalibration(3);

                    long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                    long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                            sec = timeUsed - hr * 3600 - min * 60;
                    System.out.println("Total optimization time - h: " + hr +
                            " m: " + min + " s: " + sec );
                }

                else JOptionPane.showMessageDialog( aibo, "Open a calibration AMV file first!", "Error!", JOptionPane.ERROR_MESSAGE );
            }

            else if (cmd.equals("Estimate Y Channel")) {
                if (fileOpened) {

                    if (radiomFast.isSelected()) {
                        temperatureBase = 200000;
                        iterationNumber = 100;
                        maxNumberOfFrames = 5;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 0.1;
                            scaleFactorC[nn0] = 0.1;
                        }
                    }
                    else if (radiomNormal.isSelected()) {
                        temperatureBase = 300000;
                        iterationNumber = 200;
                        maxNumberOfFrames = 10;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 0.3;
                            scaleFactorC[nn0] = 0.3;
                        }
                    }
                    else {
                        temperatureBase = 500000;
                        iterationNumber = 2000;
                        maxNumberOfFrames = 20;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 1.0;
                            scaleFactorC[nn0] = 1.0;
                        }
                    }


                    long timeStart = System.currentTimeMillis();
                    radiometricCalibration(0);

                    long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                    long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                            sec = timeUsed - hr * 3600 - min * 60;
                    System.out.println("Total optimization time - h: " + hr +
                            " m: " + min + " s: " + sec );

                }

                else JOptionPane.showMessageDialog( aibo, "Open a calibration AMV file first!", "Error!", JOptionPane.ERROR_MESSAGE );

            }
            else if (cmd.equals("Estimate U Channel")) {
                if (fileOpened) {


                    if (radiomFast.isSelected()) {
                        temperatureBase = 200000;
                        iterationNumber = 100;
                        maxNumberOfFrames = 5;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 0.1;
                            scaleFactorC[nn0] = 0.1;
                        }
                    }
                    else if (radiomNormal.isSelected()) {
                        temperatureBase = 300000;
                        iterationNumber = 200;
                        maxNumberOfFrames = 10;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 0.3;
                            scaleFactorC[nn0] = 0.3;
                        }
                    }
                    else {
                        temperatureBase = 500000;
                        iterationNumber = 2000;
                        maxNumberOfFrames = 20;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 1.0;
                            scaleFactorC[nn0] = 1.0;
                        }
                    }

                    long timeStart = System.currentTimeMillis();
                    radiometricCalibration(1);

                    long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                    long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                            sec = timeUsed - hr * 3600 - min * 60;
                    System.out.println("Total optimization time - h: " + hr +
                            " m: " + min + " s: " + sec );

                }
                else JOptionPane.showMessageDialog( aibo, "Open a calibration AMV file first!", "Error!", JOptionPane.ERROR_MESSAGE );

            }

            else if (cmd.equals("Estimate V Channel")) {
                if (fileOpened) {

                    if (radiomFast.isSelected()) {
                        temperatureBase = 200000;
                        iterationNumber = 100;
                        maxNumberOfFrames = 5;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 0.1;
                            scaleFactorC[nn0] = 0.1;
                        }
                    }
                    else if (radiomNormal.isSelected()) {
                        temperatureBase = 300000;
                        iterationNumber = 200;
                        maxNumberOfFrames = 10;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 0.3;
                            scaleFactorC[nn0] = 0.3;
                        }
                    }
                    else {
                        temperatureBase = 500000;
                        iterationNumber = 2000;
                        maxNumberOfFrames = 20;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 1.0;
                            scaleFactorC[nn0] = 1.0;
                        }
                    }

                    long timeStart = System.currentTimeMillis();
                    radiometricCalibration(2);

                    long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                    long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                            sec = timeUsed - hr * 3600 - min * 60;
                    System.out.println("Total optimization time - h: " + hr +
                            " m: " + min + " s: " + sec );

                }

                else JOptionPane.showMessageDialog( aibo, "Open a calibration AMV file first!", "Error!", JOptionPane.ERROR_MESSAGE );
            }


            else if (cmd.equals("Estimate All Channels")) {
                if (fileOpened) {

                    if (radiomFast.isSelected()) {
                        temperatureBase = 200000;
                        iterationNumber = 100;
                        maxNumberOfFrames = 5;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 0.1;
                            scaleFactorC[nn0] = 0.1;
                        }
                    }
                    else if (radiomNormal.isSelected()) {
                        temperatureBase = 300000;
                        iterationNumber = 200;
                        maxNumberOfFrames = 10;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 0.3;
                            scaleFactorC[nn0] = 0.3;
                        }
                    }
                    else {
                        temperatureBase = 500000;
                        iterationNumber = 2000;
                        maxNumberOfFrames = 20;
                        for (int nn0 = 0; nn0 < 3; nn0++) {
                            scaleFactorP[nn0] = 1.0;
                            scaleFactorC[nn0] = 1.0;
                        }
                    }

                    long timeStart = System.currentTimeMillis();
                    // The channels are estimated one after another in Y, U, V order, each with the
                    // same annealing settings chosen above.
                    radiometricCalibration(0);
                    radiometricCalibration(1);
                    radiometricCalibration(2);

                    long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                    long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                            sec = timeUsed - hr * 3600 - min * 60;
                    System.out.println("Total optimization time - h: " + hr +
                            " m: " + min + " s: " + sec );

                }
                else JOptionPane.showMessageDialog( aibo, "Open a calibration AMV file first!", "Error!", JOptionPane.ERROR_MESSAGE );
            }
            /*******************/
 /* Color Tables    */
 /*******************/
            else if (cmd.equals("Open Color Table...")) {
                JFileChooser crug = new JFileChooser();
                ExampleFileFilter cp = new ExampleFileFilter();
                cp.addExtension("cmp");
                cp.addExtension("cmc");
                cp.setDescription("AIBOVision Color Tables");
                ExampleFileFilter c64 = new ExampleFileFilter();
                c64.addExtension("c64");
                c64.setDescription("GT2004 ColorTable64");
                ExampleFileFilter c32 = new ExampleFileFilter();
                c32.addExtension("c32");
                c32.setDescription("GT2004 ColorTable32K");
                ExampleFileFilter cmpOnly = new ExampleFileFilter();
                cmpOnly.addExtension("cmp");
                cmpOnly.setDescription("AIBOVision Plane Color Tables");
                ExampleFileFilter cmcOnly = new ExampleFileFilter();
                cmcOnly.addExtension("cmc");
                cmcOnly.setDescription("AIBOVision Cubic Color Tables");
                ExampleFileFilter c3264 = new ExampleFileFilter();
                c3264.addExtension("c32");
                c3264.addExtension("c64");
                c3264.setDescription("GT2004 ColorTables (32K & 64)");
                crug.addChoosableFileFilter(c64);
                crug.addChoosableFileFilter(c32);
                crug.addChoosableFileFilter(cmpOnly);
                crug.addChoosableFileFilter(cmcOnly);
                crug.addChoosableFileFilter(cp);
                crug.addChoosableFileFilter(c3264);
                if (!(colMapPathName == "null")) {
                    crug.setCurrentDirectory(colMapPath);
                }

                File ExClaDevPro;


                int rvl = crug.showOpenDialog( aibo );

                if (rvl == JFileChooser.APPROVE_OPTION) {
                    ExClaDevPro = crug.getSelectedFile();
                    cmName = ExClaDevPro.getName();
                    // The title and the remembered directory are updated before the selection is
                    // checked to be a file, so they change even when the load is refused.
                    setTitle("AIBO Vision 2.0 - Example Robotics  -  " + movieName + "  -  " + cmName);
                    colMapPath = crug.getCurrentDirectory();
                    colMapPathName = colMapPath.getAbsolutePath();

                    if (ExClaDevPro.isFile()) {
                        if (getExtension(ExClaDevPro).equals("cmp")) {
                            try {
                                RandomAccessFile in = new RandomAccessFile(ExClaDevPro, "r");

                                // A .cmp or .cmc file starts with four single bytes: mask index,
                                // threshold 0, edge slider value and threshold 1, which is copied
                                // into threshold 2. The tables follow: Yvector then UVplane (4 +
                                // 256 + 65536 = 65796 bytes) for .cmp, or the 32K table (4 + 32768
                                // = 32772 bytes) for .cmc.
                                susanMask = (int) in.read();
                                susanMaskThreshold[0] = (int) in.read();
                                EDSlider.setValue((int) in.read());
                                susanMaskThreshold[1] = (int) in.read();
                                susanMaskThreshold[2] = susanMaskThreshold[1];

                                maskSelector.setSelectedIndex(susanMask);
                                // susanMask indexes the three-entry threshold array, so the stored
                                // mask byte has to be 0, 1 or 2.
                                smoothSlider.setValue(susanMaskThreshold[susanMask]);

                                in.readFully(Yvector);
                                in.readFully(UVplane);
                                in.close();
                            }
                            catch (IOException is) {}
                        }
                        else if (getExtension(ExClaDevPro).equals("c32")) {
                            // The .c32 and .c64 readers take the path as a byte array built by
                            // Java2CStringConverter from the stored directory, the platform
                            // separator and the file name, not the File object.
                            Java2CStringConverter j2c = new Java2CStringConverter();
                            String cmPath = colMapPathName + System.getProperty("file.separator") + cmName;
                            byte[] fileName = j2c.convert(cmPath);
                            ColorTable32KReader in = new ColorTable32KReader();
                            in.read(fileName, ColTable32K);
                            // The .c32 and .c64 formats carry no mask or threshold bytes, so these
                            // are reset to 0 to keep the sliders consistent with the loaded table.
                            susanMask = 0;
                            susanMaskThreshold[0] = 0;
                            EDSlider.setValue(0);
                            susanMaskThreshold[1] = 0;
                            susanMaskThreshold[2] = 0;
                            maskSelector.setSelectedIndex(susanMask);
                            smoothSlider.setValue(susanMaskThreshold[susanMask]);
                        }
                        else if (getExtension(ExClaDevPro).equals("c64")) {
                            Java2CStringConverter j2c = new Java2CStringConverter();
                            String cmPath = colMapPathName + System.getProperty("file.separator") + cmName;
                            byte[] fileName = j2c.convert(cmPath);
                            ColorTable32KReader in = new ColorTable32KReader();
                            in.read(fileName, ColTable64);
                            susanMask = 0;
                            susanMaskThreshold[0] = 0;
                            EDSlider.setValue(0);
                            susanMaskThreshold[1] = 0;
                            susanMaskThreshold[2] = 0;
                            maskSelector.setSelectedIndex(susanMask);
                            smoothSlider.setValue(susanMaskThreshold[susanMask]);
                        }
                        else if (getExtension(ExClaDevPro).equals("cmc")) {
                            try {
                                RandomAccessFile in = new RandomAccessFile(ExClaDevPro, "r");

                                susanMask = (int) in.read();
                                susanMaskThreshold[0] = (int) in.read();
                                EDSlider.setValue((int) in.read());
                                susanMaskThreshold[1] = (int) in.read();
                                susanMaskThreshold[2] = susanMaskThreshold[1];

                                maskSelector.setSelectedIndex(susanMask);
                                smoothSlider.setValue(susanMaskThreshold[susanMask]);

                                in.readFully(ColTable32K);
                                in.close();
                            }
                            catch (IOException is) { }

                        }
                        else JOptionPane.showMessageDialog( aibo, "Wrong file extension!\nUnable to decide Color Table layout.\nChoose *.cmp for Plane, *.cmc for Cubic, or *.c32 or *.c64 for GT2004 format.", "Error!", JOptionPane.ERROR_MESSAGE );
                        // The refresh below runs whenever the selection is a file, including after
                        // the wrong-extension message, so the image is reclassified with whatever
                        // tables are current.
                        if (fileOpened) {
                            classificationEngine(0, 0, 0, 0, (byte) 0);
                            segmentationEngine();
                            drawColorPlane();
                            mainDisplay.draw(mainRenderer.getImage());
                        }
                        else {
                            // Without an open movie, filteredBuffer is cut to one byte before
                            // classification, and the colour plane is redrawn only in mode 2,
                            // "ColorMap Y Values".
                            filteredBuffer = new byte[1];
                            classificationEngine(0, 0, 0, 0, (byte) 0);
                            if (colorPlaneMode == 2) {
                                drawColorPlane();
                            }
                            mainDisplay.draw(mainRenderer.getImage());
                        }
                    }
                    else JOptionPane.showMessageDialog( aibo, "Selected element is not a file!", "Error!", JOptionPane.ERROR_MESSAGE );
                }
            }
            else if (cmd.equals("Save Color Table...")) {
                JFileChooser crug = new JFileChooser();
                ExampleFileFilter cp = new ExampleFileFilter();
                cp.addExtension("cmp");
                cp.addExtension("cmc");
                cp.setDescription("AIBOVision Color Tables");
                ExampleFileFilter c64 = new ExampleFileFilter();
                c64.addExtension("c64");
                c64.setDescription("GT2004 ColorTable64");
                ExampleFileFilter c32 = new ExampleFileFilter();
                c32.addExtension("c32");
                c32.setDescription("GT2004 ColorTable32K");
                ExampleFileFilter cmpOnly = new ExampleFileFilter();
                cmpOnly.addExtension("cmp");
                cmpOnly.setDescription("AIBOVision Plane Color Tables");
                ExampleFileFilter cmcOnly = new ExampleFileFilter();
                cmcOnly.addExtension("cmc");
                cmcOnly.setDescription("AIBOVision Cubic Color Tables");
                ExampleFileFilter c3264 = new ExampleFileFilter();
                c3264.addExtension("c32");
                c3264.addExtension("c64");
                c3264.setDescription("GT2004 ColorTables (32K & 64)");
                crug.addChoosableFileFilter(c64);
                crug.addChoosableFileFilter(c32);
                crug.addChoosableFileFilter(cmpOnly);
                crug.addChoosableFileFilter(cmcOnly);
                crug.addChoosableFileFilter(cp);
                crug.addChoosableFileFilter(c3264);
                if (!(colMapPathName == "null")) {
                    crug.setCurrentDirectory(colMapPath);
                }
                int rvl = crug.showSaveDialog( aibo );
                File ExClaDevPro;
                if (rvl == JFileChooser.APPROVE_OPTION) {
                    ExClaDevPro = crug.getSelectedFile();
                    cmName = ExClaDevPro.getName();
                    setTitle("AIBO Vision 2.0 - Example Robotics  -  " + movieName + "  -  " + cmName);
                    colMapPath = crug.getCurrentDirectory();
                    colMapPathName = colMapPath.getAbsolutePath();
                    // The extension of the chosen name alone decides the layout written; the
                    // selected filter in the dialog does not.
                    if (getExtension(ExClaDevPro).equals("c32")) {
                        Java2CStringConverter j2c = new Java2CStringConverter();
                        String cmPath = colMapPathName + System.getProperty("file.separator") + cmName;
                        byte[] fileName = j2c.convert(cmPath);
                        ColorTable32KWriter out = new ColorTable32KWriter();
                        out.write(fileName, ColTable32K);
                    }
                    else if (getExtension(ExClaDevPro).equals("c64")) {
                        Java2CStringConverter j2c = new Java2CStringConverter();
                        String cmPath = colMapPathName + System.getProperty("file.separator") + cmName;
                        byte[] fileName = j2c.convert(cmPath);
                        ColorTable32KWriter out = new ColorTable32KWriter();
                        out.write(fileName, ColTable64);
                    }
                    else if (getExtension(ExClaDevPro).equals("cmp")) {
                        try {
                            RandomAccessFile out = new RandomAccessFile(ExClaDevPro, "rw");
                            // The fourth byte written is threshold 2. Loading puts it into both
                            // thresholds 1 and 2, so a save followed by a load keeps them equal.
                            out.write((byte) susanMask);
                            out.write((byte) susanMaskThreshold[0]);
                            out.write((byte) EDSlider.getValue());
                            out.write((byte) susanMaskThreshold[2]);
                            out.write(Yvector);
                            out.write(UVplane);
                            out.close();
                        }
                        catch (IOException ios) {}
                    }
                    else if (getExtension(ExClaDevPro).equals("cmc")) {
                        try {
                            RandomAccessFile out = new RandomAccessFile(ExClaDevPro, "rw");
                            out.write((byte) susanMask);
                            out.write((byte) susanMaskThreshold[0]);
                            out.write((byte) EDSlider.getValue());
                            out.write((byte) susanMaskThreshold[2]);
                            out.write(ColTable32K);
                            out.close();
                        }
                        catch (IOException ios) {}
                    }
                    else {
                        JOptionPane.showMessageDialog(aibo,
                                                      "Wrong file extension!\nUnable to decide Color Table layout.\nChoose *.cmp for Plane, *.cmc for Cubic, or *.c32 or *.c64 for GT2004 format.",
                                                      "Error!",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            /*********************************/
 /* Color Distortion Reduction    */
 /********************************/
            else if (cmd.equals("Save Color Correction Coefficients...")) {
                JFileChooser jfc = new JFileChooser();
                ExampleFileFilter eff = new ExampleFileFilter();
                eff.addExtension("cy");
                eff.setDescription("Color Distortion Correction Y Coefficients");
                ExampleFileFilter pff = new ExampleFileFilter();
                pff.addExtension("cp");
                pff.setDescription("Color Distortion Correction Central Point");
                ExampleFileFilter uff = new ExampleFileFilter();
                uff.addExtension("cu");
                uff.setDescription("Color Distortion Correction U Coefficients");
                ExampleFileFilter vff = new ExampleFileFilter();
                vff.addExtension("cv");
                vff.setDescription("Color Distortion Correction V Coefficients");

                ExampleFileFilter tff = new ExampleFileFilter();
                tff.addExtension("cp");
                tff.addExtension("cy");
                tff.addExtension("cu");
                tff.addExtension("cv");
                tff.setDescription("All Color Distortion Correction Coefficients");

                jfc.addChoosableFileFilter(pff);
                jfc.addChoosableFileFilter(eff);
                jfc.addChoosableFileFilter(uff);
                jfc.addChoosableFileFilter(vff);
                jfc.addChoosableFileFilter(tff);
                jfc.setMultiSelectionEnabled( true );

                if (!(colDistPathName == "null")) {
                    jfc.setCurrentDirectory(colDistPath);
                }

                File ExClaDevPro;
                int rvl = jfc.showSaveDialog( aibo );
                if (rvl == JFileChooser.APPROVE_OPTION) {
                    ExClaDevPro = jfc.getSelectedFile();
                    String sff = ExClaDevPro.getName();
                    colDistPath = jfc.getCurrentDirectory();
                    colDistPathName = colDistPath.getAbsolutePath();
                    Java2CStringConverter j2c = new Java2CStringConverter();
                    byte[] fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);
                    ColorDistortionCoefficientWriter out = new ColorDistortionCoefficientWriter();

                    if (jfc.getFileFilter().equals(tff)) {

                        // With the combined filter, the chosen name is reduced to a base by
                        // getProperName, and four files are written next to each other with .cy,
                        // .cu, .cv and .cp appended. Example: "lens" gives lens.cy, lens.cu,
                        // lens.cv and lens.cp.
                        String filePath = getProperName(ExClaDevPro);

                        byte[] yFileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + filePath.concat(".cy"));
                        byte[] uFileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + filePath.concat(".cu"));
                        byte[] vFileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + filePath.concat(".cv"));
                        byte[] cpFileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + filePath.concat(".cp"));

                        // radialP is laid out as [Y 0..6 | U 7..13 | V 14..20 | centre x 21 |
                        // centre y 22], 3 * 7 + 2 = 23 entries. colorP is the same without the
                        // last two, 21 entries. Each channel block is copied into its
                        // seven-element array before writing.
                        System.arraycopy(radialP, 0 * rU.length, rY, 0, rU.length);
                        System.arraycopy(colorP, 0 * cU.length, cY, 0, cU.length);

                        System.arraycopy(radialP, 2 * rU.length, rV, 0, rU.length);
                        System.arraycopy(colorP, 2 * cU.length, cV, 0, cU.length);

                        System.arraycopy(radialP, 1 * rU.length, rU, 0, rU.length);
                        System.arraycopy(colorP, 1 * cU.length, cU, 0, cU.length);

                        // The .cu file receives block 2 (through rV/cV) and the .cv file receives
                        // block 1 (through rU/cU). The open handler reads .cu back into block 2
                        // and .cv into block 1, so a save followed by an open restores each block
                        // to its own slot. Keep the two handlers' extension-to-block mapping in
                        // step.
                        out.write(yFileName, rY, cY);
                        out.write(uFileName, rV, cV);
                        out.write(vFileName, rU, cU);

                        // A .cp file carries the centre point as a two-element first array. The
                        // one-element second array fills the writer's second argument, which every
                        // coefficient file has.
                        double[] cp = new double[2];
                        double[] nnn = new double[1];

                        cp[0] = central_point_x;
                        cp[1] = central_point_y;

                        out.write(cpFileName, cp, nnn);
                    }
                    else if (getExtension(ExClaDevPro).equals("cy")) {

                        System.arraycopy(radialP, 0 * rU.length, rY, 0, rU.length);
                        System.arraycopy(colorP, 0 * cU.length, cY, 0, cU.length);

                        out.write(fileName, rY, cY);
                    }
                    else if (getExtension(ExClaDevPro).equals("cu")) {

                        System.arraycopy(radialP, 2 * rU.length, rV, 0, rU.length);
                        System.arraycopy(colorP, 2 * cU.length, cV, 0, cU.length);

                        out.write(fileName, rV, cV);
                    }
                    else if (getExtension(ExClaDevPro).equals("cv")) {
                        System.arraycopy(radialP, 1 * rU.length, rU, 0, rU.length);
                        System.arraycopy(colorP, 1 * cU.length, cU, 0, cU.length);

                        out.write(fileName, rU, cU);
                    }
                    else if (getExtension(ExClaDevPro).equals("cp")) {

                        double[] cp = new double[2];
                        double[] nnn = new double[1];

                        cp[0] = central_point_x;
                        cp[1] = central_point_y;

                        out.write(fileName, cp, nnn);
                    }
                    else {
                        JOptionPane.showMessageDialog(aibo,
                                                      "Wrong file extension!\nUnable to determine color channel.\nChoose *.cy for channel Y, *.cu for channel U, or *.cv for channel V.",
                                                      "Error!",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            else if (cmd.equals("Open Color Correction Coefficients...")) {
                JFileChooser jfc = new JFileChooser();
                ExampleFileFilter eff = new ExampleFileFilter();
                eff.addExtension("cp");
                eff.setDescription("Color Distortion Correction Central Point");
                ExampleFileFilter pff = new ExampleFileFilter();
                pff.addExtension("cy");
                pff.setDescription("Color Distortion Correction Y Coefficients");
                ExampleFileFilter uff = new ExampleFileFilter();
                uff.addExtension("cu");
                uff.setDescription("Color Distortion Correction U Coefficients");
                ExampleFileFilter vff = new ExampleFileFilter();
                vff.addExtension("cv");
                vff.setDescription("Color Distortion Correction V Coefficients");

                ExampleFileFilter tff = new ExampleFileFilter();
                tff.addExtension("cp");
                tff.addExtension("cy");
                tff.addExtension("cu");
                tff.addExtension("cv");
                tff.setDescription("All Color Distortion Correction Coefficients");

                jfc.addChoosableFileFilter(eff);
                jfc.addChoosableFileFilter(pff);
                jfc.addChoosableFileFilter(uff);
                jfc.addChoosableFileFilter(vff);
                jfc.addChoosableFileFilter(tff);
                jfc.setMultiSelectionEnabled( true );

                if (!(colDistPathName == "null")) {
                    jfc.setCurrentDirectory(colDistPath);
                }

                File ExClaDevPro[];

                int rvl = jfc.showOpenDialog( aibo );
                if (rvl == JFileChooser.APPROVE_OPTION) {

                    ExClaDevPro = jfc.getSelectedFiles();
                    colDistPath = jfc.getCurrentDirectory();
                    colDistPathName = colDistPath.getAbsolutePath();
                    boolean yLock = false, uLock = false, vLock = false, cpLock = false;

                    // A multi-selection dialog can return an empty array, for example when a name
                    // is typed instead of picked; that case lands in the error message below.
                    if (ExClaDevPro.length > 0) {
                        Java2CStringConverter j2c = new Java2CStringConverter();
                        ColorDistortionCoefficientReader cif = new ColorDistortionCoefficientReader();
                        byte[] fileName;
                        double[] ccc;
                        String sff;

                        // The current centre point is written into the last two radialP slots
                        // first, so they are filled even when no .cp file is among the selection.
                        // A .cp file further down overwrites them.
                        radialP[radialP.length - 2] = central_point_x;
                        radialP[radialP.length - 1] = central_point_y;

                        for (int i = 0; i < ExClaDevPro.length; i++) {

                            if (getExtension(ExClaDevPro[i]).equals("cp")) {
                                // Only the first file of each extension is used; the lock flags
                                // make later duplicates in the same selection be ignored silently.
                                if (!cpLock) {
                                    sff = ExClaDevPro[i].getName();
                                    System.out.println(sff);

                                    fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);
                                    ccc = new double[2];

                                    cif.read(fileName,
                                             ccc,
                                             new double[1]);
                                    central_point_x = ccc[0];
                                    central_point_y = ccc[1];
                                    radialP[radialP.length - 2] = central_point_x;
                                    radialP[radialP.length - 1] = central_point_y;
                                    System.out.println("Central point x: " + central_point_x + " y:" + central_point_y);
                                    cpLock = true;
                                }
                            }
                            else if (getExtension(ExClaDevPro[i]).equals("cy")) {
                                if (!yLock) {
                                    sff = ExClaDevPro[i].getName();
                                    System.out.println(sff);

                                    fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);
                                    ccc = new double[rU.length + cU.length];

                                    cif.read(fileName,
                                             rY,
                                             cY);

                                    System.arraycopy(rY, 0, radialP, 0 * rU.length, rU.length);
                                    System.arraycopy(cY, 0, colorP, 0 * cU.length, cU.length);

                                    System.out.print("Radial Model: ");

                                    for (int kk0 = 0; kk0 < rU.length; kk0++) {
                                        System.out.print(" " + kk0 + "-order: " + radialP[0 * rU.length + kk0]);
                                    }

                                    System.out.println(" ");
                                    System.out.print("Color level dependent Model: ");

                                    for (int kk0 = 0; kk0 < cU.length; kk0++) {
                                        System.out.print(" " + kk0 + "-order: " + colorP[0 * cU.length + kk0]);
                                    }

                                    System.out.println(" ");
                                    yLock = true;
                                }
                            }
                            else if (getExtension(ExClaDevPro[i]).equals("cv")) {
                                if (!vLock) {
                                    sff = ExClaDevPro[i].getName();
                                    System.out.println(sff);

                                    fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);
                                    ccc = new double[rU.length + cU.length];
                                    cif.read(fileName,
                                             rU,
                                             cU);

                                    // A .cv file fills block 1 of radialP/colorP, matching where
                                    // the save handler takes .cv data from.
                                    System.arraycopy(rU, 0, radialP, 1 * rU.length, rU.length);
                                    System.arraycopy(cU, 0, colorP, 1 * cU.length, cU.length);

                                    System.out.print("Radial Model: ");

                                    for (int kk0 = 0; kk0 < rU.length; kk0++) {
                                        System.out.print(" " + kk0 + "-order: " + radialP[1 * rU.length + kk0]);
                                    }

                                    System.out.println(" ");
                                    System.out.print("Color level dependent Model: ");

                                    for (int kk0 = 0; kk0 < cU.length; kk0++) {
                                        System.out.print(" " + kk0 + "-order: " + colorP[1 * cU.length + kk0]);
                                    }

                                    System.out.println(" ");
                                    vLock = true;
                                }
                            }
                            else if (getExtension(ExClaDevPro[i]).equals("cu")) {
                                if (!uLock) {
                                    sff = ExClaDevPro[i].getName();
                                    System.out.println(sff);

                                    fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);
                                    ccc = new double[rU.length + cU.length];
                                    cif.read(fileName,
                                             rV,
                                             cV);

                                    // A .cu file fills block 2 of radialP/colorP, matching where
                                    // the save handler takes .cu data from.
                                    System.arraycopy(rV, 0, radialP, 2 * rU.length, rU.length);
                                    System.arraycopy(cV, 0, colorP, 2 * cU.length, cU.length);

                                    System.out.print("Radial Model: ");

                                    for (int kk0 = 0; kk0 < rU.length; kk0++) {
                                        System.out.print(" " + kk0 + "-order: " + radialP[2 * rU.length + kk0]);
                                    }

                                    System.out.println(" ");
                                    System.out.print("Color level dependent Model: ");

                                    for (int kk0 = 0; kk0 < cU.length; kk0++) {
                                        System.out.print(" " + kk0 + "-order: " + colorP[2 * cU.length + kk0]);
                                    }

                                    System.out.println(" ");
                                    uLock = true;
                                }
                            }
                            else JOptionPane.showMessageDialog( aibo,
                                                                "Wrong file extension!\nUnable to determine color channel.\nChoose *.cy for channel Y, *.cu for channel U, or *.cv for channel V.",
                                                                "Error!",
                                                                JOptionPane.ERROR_MESSAGE );
                        }
                    }
                    else JOptionPane.showMessageDialog( aibo, "Selected element is not a file!", "Error!", JOptionPane.ERROR_MESSAGE );
                }
            }

            /*******************/
 /* Save Log         */
 /*******************/
            else if (cmd.equals("Save Localization Log...")) {
                JFileChooser fileDialog = new JFileChooser();
                ExampleFileFilter fil = new ExampleFileFilter();
                fil.addExtension("log");
                fil.setDescription("AIBOVision Localization Logs");
                fileDialog.setFileFilter(fil);
                // The starting directory for the log dialog comes from the colour-table path
                // fields, while the chosen directory is stored in logPath below.
                if (!(colMapPathName == "null")) {
                    fileDialog.setCurrentDirectory(colMapPath);
                }

                File logger;
                int rvl = fileDialog.showSaveDialog( aibo );

                if (rvl == JFileChooser.APPROVE_OPTION) {
                    logger = fileDialog.getSelectedFile();
                    // renameTo moves the temporary log to the chosen name. tempLogDelete is
                    // cleared whether or not the move succeeds.
                    if (!tempLog.renameTo(logger)) {
                        JOptionPane.showMessageDialog(aibo, "Unable to save file!\nTry a different file name or path?", "Error!", JOptionPane.ERROR_MESSAGE);
                    }
                    tempLogDelete = false;
                    logPath = fileDialog.getCurrentDirectory();
                    logPathName = logPath.getAbsolutePath();
                }
            }

            /********************/
 /* Color Space Menu */
 /*******************/
            else if (cmd.equals("Histogram Layer U: Mode FAST")) {
                // Colour space view modes: 0 raw spectrum, 1 thresholded spectrum, 2 table Y
                // values, 3 and 4 fast U and V histograms, 5 and 6 Gaussian U and V histograms.
                colorPlaneMode = 3;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Histogram Layer V: Mode FAST")) {
                colorPlaneMode = 4;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Histogram Layer U: Mode GAUSSIAN")) {
                colorPlaneMode = 5;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Histogram Layer V: Mode GAUSSIAN")) {
                colorPlaneMode = 6;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("Raw Image Spectrum")) {
                colorPlaneMode = 0;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Thresholded Image Spectrum")) {
                colorPlaneMode = 1;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("ColorMap Y Values")) {
                colorPlaneMode = 2;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }

            /*************************/
 /* Raw Calibration View */
 /*************************/
            else if (cmd.equals("Raw Image")) {
                // Calibration view modes 0 to 8 follow the order of the menu items handled here.
                rawCalibMode = 0;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Raw U Layer")) {
                rawCalibMode = 1;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Raw V Layer")) {
                rawCalibMode = 2;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Raw ColorEnhanced Image")) {
                rawCalibMode = 3;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("UV Thresholded Image")) {
                rawCalibMode = 4;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("YUV Thresholded Image")) {
                rawCalibMode = 5;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Thresholded U Layer")) {
                rawCalibMode = 6;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Thresholded V Layer")) {
                rawCalibMode = 7;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Thresholded ColorEnhanced Image")) {
                rawCalibMode = 8;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }

            else System.out.println(cmd);
        }
    }

}//END OF CLASS
