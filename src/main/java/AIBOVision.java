import java.awt.Container;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * AIBOVision is a vision monitor application for the AIBO.
 */
public class AIBOVision extends JFrame {

// STATIC DATA

    private static AIBOVision aibo;
    
    private static Object semaphore;

    private static String ip;
    private static String port;
    private static String ipR;
    private static String portR;
    private static String ipL;
    private static String portL;
    private static String ipS;
    private static String portS;

    private static String moviePathName;
    private static String colMapPathName;
    private static String colDistPathName;
    private static String logPathName;
    /**
     * Shown until a movie file is opened.
     */
    private static String movieName="no Movie open";
    /**
     * Shown until a colour table is opened.
     */
    private static String cmName="no Color Table open";

    private static File moviePath;
    private static File colMapPath;
    private static File logPath;
    private static File colDistPath;

    private static RandomAccessFile properties;

    private static Socket sock;
    private static InputStream in;
    private static DataInputStream din;

    private static File tempLog;
    
// PRIVATE CONSTANTS

    private static final String TITLE = "AIBO Vision 2.0 - Microsoft Hellhounds";

// PACKAGE CONSTANTS

    static final int WIDTH = 750;
    static final int HEIGHT = 550;
    static final int N_VIEWS = 5;
    static final int I_WIDTH = 176;
    static final int I_HEIGHT = 144;
    static final int GEOM_THRESHOLD = 1530;
    /**
     * One level per value of an 8-bit channel, 0 to 255.
     */
    static final int COLOR_LEVELS = 256;
    static final int MIN_CORRECTION_RADIUS = 0;
    static final int MAX_MODE_RADIUS = 1000;
    static final int FILTER_ORDER = 4;

    /**
     * These values are array indexes into the per-size tables below and must stay 0, 1 and 2.
     */
    static final int BIG_SIZE = 0;
    static final int MEDIUM_SIZE = 1;
    static final int SMALL_SIZE = 2;

    /**
     * Indexed by BIG_SIZE, MEDIUM_SIZE and SMALL_SIZE, giving 176x144, 88x72 and 44x36; the same
     * index selects DEFAULT_ZOOM, DRAW_WIDTH and DRAW_HEIGHT.
     */
    static final int[] IMAGE_WIDTH = { I_WIDTH, I_WIDTH/2, I_WIDTH/4 };
    static final int[] IMAGE_HEIGHT = { I_HEIGHT, I_HEIGHT/2, I_HEIGHT/4 };

    /**
     * Zoom doubles as the image halves, so every size is drawn equally wide: 176*1.8 = 88*3.6 =
     * 44*7.2 = 316.8 pixels.
     */
    static final float[] DEFAULT_ZOOM = { 1.8f, 3.6f, 7.2f };
    static final int[] DRAW_WIDTH = { 176, 88, 44 };
    /**
     * DRAW_HEIGHT is always two rows less than IMAGE_HEIGHT (142 vs 144, 70 vs 72, 34 vs 36),
     * while DRAW_WIDTH equals IMAGE_WIDTH at every size.
     */
    static final int[] DRAW_HEIGHT = { 142, 70, 34 };

// AMV DATA

    static final int AMV_RAW_INTERLEAVED_YUV = 0;
    static final int AMV_RAW_INTERLEAVED_RGB = 1;

// DATA Display FLAGS

    static final int IMAGE_SPACE = 0;
    static final int COLOR_SPACE = 1;

// SEGMENTED DATA

    static final byte ORANGE_MASK = 1;
    static final byte YELLOW_MASK = 2;
    static final byte CYAN_MASK = 4;
    static final byte PINK_MASK = 8;
    static final byte WHITE_MASK = 16;
    static final byte GREEN_MASK = 32;
    static final byte RED_MASK = 64;
    /**
     * -128 is bit 0x80 as a signed byte, so the eight colour masks above each own one distinct bit
     * of the segmented byte.
     */
    static final byte BLUE_MASK = -128;
    /**
     * No bits set.
     */
    static final byte NULL_MASK = 0;
    /**
     * GREY_MASK and BLACK_MASK are not single bits: 9 is ORANGE_MASK|PINK_MASK and 10 is
     * YELLOW_MASK|PINK_MASK, so a bitwise test for orange, yellow or pink also matches them; only
     * an equality test tells them apart.
     */
    static final byte GREY_MASK = 9;
    static final byte BLACK_MASK = 10;

// EXPONENTIAL GENERALIZATION LEVELS

    static final int EXP_STRONG = 0;
    static final int EXP_MID = 1;
    static final int EXP_MILD = 2;
    static final int EXP_MAX = 3;

// RAW CALIBRATION DISPLAY MODES

    static final int RAW_YUV = 0;
    static final int RAW_U = 1;
    static final int RAW_V = 2;
    static final int RAW_COLOR = 3;

    /**
     * Threshold modes continue the raw numbering from 4, so raw and threshold modes share one
     * range of 0 to 8 and no two may share a value.
     */
    static final int THRESH_UV = 4;
    static final int THRESH_YUV = 5;
    static final int THRESH_U = 6;
    static final int THRESH_V = 7;
    static final int THRESH_COLOR = 8;

// COLOR PLANE DISPLAY MODES

    static final int RAW_SPECTRUM = 0;
    static final int THRESH_SPECTRUM = 1;
    static final int CLASSIFIED_Y_VALUES = 2;
    static final int FAST_HISTOGRAM_U = 3;
    static final int FAST_HISTOGRAM_V = 4;
    static final int GAUSS_HISTOGRAM_U = 5;
    static final int GAUSS_HISTOGRAM_V = 6;

// SEQ. OPERATORS OPTIMIZATION FLAGS

    static final int PLANE_DYNAMIC = 0;
    static final int PLANE_RAW = 1;
    static final int CUBE_DYNAMIC = 2;
    static final int CUBE_RAW = 3;
    static final int CUBE64_RAW = 4;

// CALIBRATION FLAGS

    static final int FAST_THRESHOLDING = 0;
    static final int GAUSSIAN_THRESHOLDING = 1;

// RANDOMIZATION FLAG

    static final int YUV = 0;
    static final int UV = 1;

// CONNECTION HANDLER CONSTANTS

    static final int BUF_LENGTH = 10;
    static final int CONTROL_SIZE = 106;
    static final int LOC_PACKET_SIZE = 35;

// WORK FLAGS

    static boolean recordFlag = false;
    static boolean playFlag = false;
    static boolean ffFlag = false;
    static boolean rewindFlag = false;
    static boolean stopFlag = false;
    static boolean freezeFlag = false;

    static boolean fileOpened = false;
    static boolean segmented = false;
    static boolean localConnect = false;

    /**
     * Starts true, so the temporary log is deleted unless this is cleared.
     */
    static boolean tempLogDelete = true;

    static Object flagLock;

// CONNECTION BUFFER

    static boolean connected = false;
    /**
     * Only the outer array of BUF_LENGTH slots is allocated here; each row is null until a byte
     * array is stored in it.
     */
    static byte[][] buff = new byte[BUF_LENGTH][];
    /**
     * Index into buff, valid from 0 to BUF_LENGTH - 1.
     */
    static int bufCounter = 0;

// FILTER ARRAYS

    static String[] filterNames;
    static String[] filterDescriptions;
    static Class[] filterClasses;
    static AIBOFilter[] filterInstances;

    static int[] indexes;

    static File diskBuffer;
    static FileOutputStream dbout;
    static RandomAccessFile dbin;

    static ScreenUpdater updater;

// IMAGE SIZE

    static int imageSize;

    /**
     * Each holds one of BIG_SIZE, MEDIUM_SIZE or SMALL_SIZE and is used as an index into the
     * per-size tables.
     */
    static int rawSizeIndex = BIG_SIZE;
    static int segmSizeIndex = BIG_SIZE;

// MULTIMEDIA CONTROLS

    Container frameContainer;

    JTabbedPane mainContainer;

    /**
     * Fixed at seven panels.
     */
    JPanel[] panels = new JPanel[7];

    JPanel playControls = new JPanel();

    JToggleButton play = new JToggleButton(new ImageIcon("play.gif"),false);
    JToggleButton ff = new JToggleButton(new ImageIcon("ff.gif"),false);
    JToggleButton rewind = new JToggleButton(new ImageIcon("rewind.gif"),false);
    JToggleButton record = new JToggleButton(new ImageIcon("record.gif"),false);
    JToggleButton stop = new JToggleButton(new ImageIcon("stop.gif"),false);
    JToggleButton freeze = new JToggleButton(new ImageIcon("freeze.gif"),false);

    ButtonGroup buttgroup = new ButtonGroup();

// POPUPS, MENUS
    JPopupMenu popupRawCalib = new JPopupMenu();
    
        JMenu YuvPopupRawCalib = new JMenu("YUV");
        JMenu UPopupRawCalib = new JMenu("U");
        JMenu VPopupRawCalib = new JMenu("V");
        JMenu EnhancedRawCalib = new JMenu("ColorEnhanced");

            JMenuItem rYuvPopupRawCalib = new JMenuItem("Raw Image");
            JMenuItem tUvPopupRawCalib = new JMenuItem("UV Thresholded Image");
            JMenuItem tYuvPopupRawCalib = new JMenuItem("YUV Thresholded Image");

            JMenuItem rUPopupRawCalib = new JMenuItem("Raw U Layer");
            JMenuItem tUPopupRawCalib = new JMenuItem("Thresholded U Layer");

            JMenuItem rVPopupRawCalib = new JMenuItem("Raw V Layer");
            JMenuItem tVPopupRawCalib = new JMenuItem("Thresholded V Layer");

            JMenuItem rEnhancedRawCalib = new JMenuItem("Raw ColorEnhanced Image");
            JMenuItem tEnhancedRawCalib = new JMenuItem("Thresholded ColorEnhanced Image");

    JPopupMenu popupColorPlane = new JPopupMenu();

        JMenuItem colorMapYValues = new JMenuItem("ColorMap Y Values");
        JMenuItem rawSpectrum = new JMenuItem("Raw Image Spectrum");
        JMenuItem threshSpectrum = new JMenuItem("Thresholded Image Spectrum");

        JMenu histograms = new JMenu("Histograms");
            JMenuItem fastHistogramU = new JMenuItem("Histogram Layer U: Mode FAST");
            JMenuItem fastHistogramV = new JMenuItem("Histogram Layer V: Mode FAST");

            JMenuItem gaussHistogramU = new JMenuItem("Histogram Layer U: Mode GAUSSIAN");
            JMenuItem gaussHistogramV = new JMenuItem("Histogram Layer V: Mode GAUSSIAN");

    JMenuBar menuBar = new JMenuBar();

    JMenu fileMenu = new JMenu("File");
        JMenu openMenu = new JMenu("Open");
        JMenu saveMenu = new JMenu("Save");
    JMenu calibMenu = new JMenu("Color Table");
    JMenu colorMenu = new JMenu("Radiometric Calibration");
    JMenu helpMenu = new JMenu("?");

    JMenuItem about = new JMenuItem("About");

    JMenuItem newCM = new JMenuItem("New Color Table");
    JMenuItem calibGrow = new JMenuItem("Local Growth");
    
    JMenu calibExp = new JMenu("Global Exponential Generalization");
        JMenuItem expMild = new JMenuItem("Increase Stability");
        JMenuItem expMid = new JMenuItem("Normal");
        JMenuItem expStrong = new JMenuItem("High Generalization");
        JMenuItem expMax = new JMenuItem("Wide Lighting Range");

    JMenuItem fileOpen = new JMenuItem("Open AMV...");
    JMenuItem fileAppend = new JMenuItem("Append AMV...");
    JMenuItem colDistOpen = new JMenuItem("Open Color Correction Coefficients...");
    JMenuItem colMapOpen = new JMenuItem("Open Color Table...");
    JMenuItem logOpen = new JMenuItem("Open Localization Log...");

    JMenuItem fileSave = new JMenuItem("Save AMV...");
    JMenuItem colMapSave = new JMenuItem("Save Color Table...");
    JMenuItem colDistSave = new JMenuItem("Save Color Correction Coefficients...");
    JMenuItem logSave = new JMenuItem("Save Localization Log...");
    JMenuItem filePPM = new JMenuItem("Convert AMV to PPM");

    JMenuItem radiomCalib = new JMenuItem("");
    JMenuItem radiomCP = new JMenuItem("Estimate Central Point");
    JMenuItem radiomY = new JMenuItem("Estimate Y Channel");
    JMenuItem radiomU = new JMenuItem("Estimate U Channel");
    JMenuItem radiomV = new JMenuItem("Estimate V Channel");
    JMenuItem radiomYUV = new JMenuItem("Estimate All Channels");

    JRadioButtonMenuItem radiomFast = new JRadioButtonMenuItem("Fast Optimization");
    JRadioButtonMenuItem radiomNormal = new JRadioButtonMenuItem("Normal Optimization");
    JRadioButtonMenuItem radiomSlow = new JRadioButtonMenuItem("Slow Optimization");
    ButtonGroup radiomSpeed = new ButtonGroup();

    JMenuItem fileExit = new JMenuItem("Exit");

    JMenu con = new JMenu("Connection");
        JMenu connect = new JMenu("Connect");
            JMenuItem connectRaw = new JMenuItem("Connect RAW...");
            JMenuItem connectSeg = new JMenuItem("Connect Segmented...");
            JMenuItem connectLoc = new JMenuItem("Connect Localization...");
        JMenuItem disconnect = new JMenuItem("Disconnect");

    JMenu switchMenu = new JMenu("Switch On");
        /**
         * Sized N_VIEWS + 1, but setupMenu fills only the first N_VIEWS entries, so the last slot
         * stays null there.
         */
        JCheckBoxMenuItem[] show = new JCheckBoxMenuItem[N_VIEWS + 1];
        JCheckBoxMenuItem colorDistCorrectSwitch;
        JCheckBoxMenuItem iterateSigma;

    /**
     * One filter selector per view.
     */
    JComboBox[] filters = new JComboBox[N_VIEWS];

// DISPLAYS
        Renderer raw;
        Display rawDisp;

        /**
         * One renderer and one display per view, N_VIEWS each.
         */
        Renderer[] monitor = new Renderer[N_VIEWS];
        Display[] monitorDisp = new Display[N_VIEWS];

        MetalLookAndFeel metalLF = new MetalLookAndFeel();

// MAIN PANELS
        JPanel mainCalib;
        JPanel leftBox;
        JPanel leftDwBox;
        JPanel leftDwL;
        JPanel leftDwR;
        JPanel centerBox;
        JPanel centerDw;
        JPanel rightBox;
        JPanel rightUp;
        JPanel rightUpBox;
        JPanel rightUpL;
        JPanel rightUpR;
        JPanel rightUpD;
        JPanel rightUpDM;
        JPanel rightUpDR;
        JPanel colors;
        JPanel controls;
        JScrollPane mainView;
        JPanel tools;
        JPanel uptools;
        JPanel lowtools;

// CALIBRATION DISPLAYS
        Display rawCalib;
        Renderer rendRawCalib;

        Display segmCalib;
        Renderer rendSegmCalib;

        Display colorPlane;
        Renderer rendColorPlane;

        Display classPlane;
        Renderer rendClassPlane;

        Display mainDisplay;
        Renderer mainRenderer;

        JViewport viewPort;

// SLIDERS

        JSlider frameSlider;
        JSlider yLevelSlider;
        JSlider smoothSlider;
        JSlider EDSlider;

// SETUP MENU METHOD

    private void setupMenu()
    {   fileMenu.add(fileAppend);
        fileMenu.add(openMenu);
        fileMenu.add(saveMenu);
        fileMenu.add(filePPM);
        fileMenu.add(fileExit);

        openMenu.add(fileOpen);
        openMenu.add(colMapOpen);
        openMenu.add(colDistOpen);
        openMenu.add(logOpen);

        saveMenu.add(fileSave);
        saveMenu.add(colMapSave);
        saveMenu.add(colDistSave);
        saveMenu.add(logSave);

        helpMenu.add(about);

        // Every item gets its own MenuItemHandler instance rather than one shared handler.
        rYuvPopupRawCalib.addActionListener(new MenuItemHandler());
        tUvPopupRawCalib.addActionListener(new MenuItemHandler());
        tYuvPopupRawCalib.addActionListener(new MenuItemHandler());

        rUPopupRawCalib.addActionListener(new MenuItemHandler());
        tUPopupRawCalib.addActionListener(new MenuItemHandler());

        rVPopupRawCalib.addActionListener(new MenuItemHandler());
        tVPopupRawCalib.addActionListener(new MenuItemHandler());

        rEnhancedRawCalib.addActionListener(new MenuItemHandler());
        tEnhancedRawCalib.addActionListener(new MenuItemHandler());

        YuvPopupRawCalib.add(rYuvPopupRawCalib);
        YuvPopupRawCalib.add(tUvPopupRawCalib);
        YuvPopupRawCalib.add(tYuvPopupRawCalib);

        UPopupRawCalib.add(rUPopupRawCalib);
        UPopupRawCalib.add(tUPopupRawCalib);

        VPopupRawCalib.add(rVPopupRawCalib);
        VPopupRawCalib.add(tVPopupRawCalib);

        EnhancedRawCalib.add(rEnhancedRawCalib);
        EnhancedRawCalib.add(tEnhancedRawCalib);

        popupRawCalib.add(YuvPopupRawCalib);
        popupRawCalib.add(UPopupRawCalib);
        popupRawCalib.add(VPopupRawCalib);
        popupRawCalib.add(EnhancedRawCalib);

        rawSpectrum.addActionListener(new MenuItemHandler());
        threshSpectrum.addActionListener(new MenuItemHandler());
        colorMapYValues.addActionListener(new MenuItemHandler());
        fastHistogramU.addActionListener(new MenuItemHandler());
        fastHistogramV.addActionListener(new MenuItemHandler());
        gaussHistogramU.addActionListener(new MenuItemHandler());
        gaussHistogramV.addActionListener(new MenuItemHandler());

        histograms.add(fastHistogramU);
        histograms.add(fastHistogramV);
        histograms.add(gaussHistogramU);
        histograms.add(gaussHistogramV);

        popupColorPlane.add(rawSpectrum);
        popupColorPlane.add(threshSpectrum);
        popupColorPlane.add(colorMapYValues);
        popupColorPlane.add(histograms);

        // Creates one check box per view, labelled from 1 although indexed from 0.
        for(int i=0; i< N_VIEWS; i++)
        {   show[i] = new JCheckBoxMenuItem("Display Filter " + (i+1));
            switchMenu.add(show[i]);
            show[i].addItemListener(new CheckBoxHandler());
        }

        connect.add(connectRaw);
        connect.add(connectSeg);
        connect.add(connectLoc);

        con.add(connect);
        con.add(disconnect);

        // Created here rather than at declaration, so this field is null until setupMenu has run.
        colorDistCorrectSwitch = new JCheckBoxMenuItem("Correct Color");
        // Shares CheckBoxHandler with the view check boxes above.
        colorDistCorrectSwitch.addItemListener(new CheckBoxHandler());

        // Unlike the check box above, this one gets no item listener.
        iterateSigma = new JCheckBoxMenuItem("Iterative Mutation Variance");

        colorMenu.add(colorDistCorrectSwitch);
        colorMenu.add(iterateSigma);

        radiomSpeed.add(radiomFast);
        radiomSpeed.add(radiomNormal);
        radiomSpeed.add(radiomSlow);

        // Selected after joining the group, so the group starts with exactly one speed chosen.
        radiomFast.setSelected(true);

        colorMenu.addSeparator();

        colorMenu.add(radiomFast);
        colorMenu.add(radiomNormal);
        colorMenu.add(radiomSlow);

        colorMenu.addSeparator();

        colorMenu.add(radiomCP);
        colorMenu.add(radiomY);
        colorMenu.add(radiomU);
        colorMenu.add(radiomV);
        colorMenu.add(radiomYUV);

        calibMenu.add(newCM);
        calibMenu.add(calibGrow);

        calibExp.add(expMild);
        calibExp.add(expMid);
        calibExp.add(expStrong);
        calibExp.add(expMax);

        calibMenu.add(calibExp);

        // The order of these calls sets the left-to-right order of the menu bar.
        menuBar.add(fileMenu);
        menuBar.add(con);
        menuBar.add(switchMenu);
        menuBar.add(calibMenu);
        menuBar.add(colorMenu);
        menuBar.add(helpMenu);

        fileOpen.addActionListener(new MenuItemHandler());
        fileAppend.addActionListener(new MenuItemHandler());
        colDistOpen.addActionListener(new MenuItemHandler());
        colMapOpen.addActionListener(new MenuItemHandler());
        logOpen.addActionListener(new MenuItemHandler());

        colMapSave.addActionListener(new MenuItemHandler());
        colDistSave.addActionListener(new MenuItemHandler());
        fileSave.addActionListener(new MenuItemHandler());
        filePPM.addActionListener(new MenuItemHandler());
        logSave.addActionListener(new MenuItemHandler());

        fileExit.addActionListener(new MenuItemHandler());

        connectRaw.addActionListener(new MenuItemHandler());
        connectSeg.addActionListener(new MenuItemHandler());
        connectLoc.addActionListener(new MenuItemHandler());
        disconnect.addActionListener(new MenuItemHandler());

        calibGrow.addActionListener(new MenuItemHandler());

        expStrong.addActionListener(new MenuItemHandler());
        expMax.addActionListener(new MenuItemHandler());
        expMid.addActionListener(new MenuItemHandler());
        expMild.addActionListener(new MenuItemHandler());

        newCM.addActionListener(new MenuItemHandler());

        radiomCalib.addActionListener(new MenuItemHandler());
        about.addActionListener(new MenuItemHandler());

        radiomCP.addActionListener(new MenuItemHandler());
        radiomY.addActionListener(new MenuItemHandler());
        radiomU.addActionListener(new MenuItemHandler());
        radiomV.addActionListener(new MenuItemHandler());
        radiomYUV.addActionListener(new MenuItemHandler());

        // Installed last, after every menu and item has been added and wired.
        setJMenuBar(menuBar);
    }
}
