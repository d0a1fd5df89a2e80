/*
 * Runs a desktop tool for a robot camera. It streams raw, segmented or localization packets over a
 * socket, plays back and records AMV movie files, and edits colour tables by classifying regions
 * selected on movie frames. It also estimates radiometric correction coefficients by simulated
 * annealing, and replays localization logs through a Kalman filter drawn on a field map. main
 * builds the window, reads filters.cfg and properties.cfg, then loops forever: it waits on
 * semaphore, which the Connect menu items notify after setting ip, port and the mode flags. Movie
 * frames go from dbin through optional colour correction and smoothing into filteredBuffer, and
 * every calibration view is redrawn from that buffer. exitProcedure writes the settings back
 * before the process exits.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Random;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * AIBOVision is a vision monitor application for the AIBO.
 *
 * Main window of the vision tool. Connection settings, file paths and the resolution tables are
 * static and shared with the connection thread woken through semaphore. Image buffers, colour
 * tables and calibration parameters belong to the instance.
 */
public class AIBOVision extends JFrame {

// STATIC DATA

    private static AIBOVision aibo;

    /**
     * Monitor shared by the connect handlers and main: a handler stores ip and port, then
     * notifies; main, blocked in wait, wakes and opens the socket with whatever ip and port hold
     * at that moment.
     */
    private static Object semaphore;

    /**
     * Target of the next connection attempt, copied from whichever connect dialog ran last. The R,
     * S and L pairs below remember each dialog's own address and port separately, and only those
     * pairs are saved to properties.cfg.
     */
    private static String ip;
    private static String port;
    private static String ipR;
    private static String portR;
    private static String ipL;
    private static String portL;
    private static String ipS;
    private static String portS;

    /**
     * Directories last used by the file choosers, kept as absolute path strings. The literal text
     * "null" marks a directory never chosen; that is also how properties.cfg stores it, and main
     * turns it back into a null File on startup.
     */
    private static String moviePathName;
    private static String colMapPathName;
    private static String colDistPathName;
    private static String logPathName;
    /**
     * Shown in the title bar together with cmName; they change when a movie or colour table is
     * opened, appended or saved, and New Color Table resets cmName.
     */
    private static String movieName="no Movie open";
    private static String cmName="no Color Table open";

    /**
     * File form of the path names above; main sets each to null when its name is "null", and the
     * file choosers update both together.
     */
    private static File moviePath;
    private static File colMapPath;
    private static File logPath;
    private static File colDistPath;

    /**
     * Opened only in main and in exitProcedure. The layout is fixed: two ints (size indexes), ten
     * UTF strings (three address and port pairs, then four directory names), then one boolean and
     * one UTF filter name per monitor view.
     */
    private static RandomAccessFile properties;

    /**
     * Current connection. main creates sock and reads through din; disconnectProcedure closes in
     * and sock from the event thread, and a closed socket makes main's blocking readFully throw an
     * IOException, which clears connected and ends that stream loop.
     */
    private static Socket sock;
    private static InputStream in;
    private static DataInputStream din;

    /**
     * Temporary file that collects the text log of a localization connection; exitProcedure
     * deletes it unless Save Localization Log has moved it and cleared tempLogDelete.
     */
    private static File tempLog;

// PRIVATE CONSTANTS

    private static final String TITLE = "AIBO Vision 2.0 - Microsoft Hellhounds";

// PACKAGE CONSTANTS

    static final int WIDTH = 750;
    /**
     * WIDTH and HEIGHT size the frame before the constructor calls pack, which then resizes the
     * window to the preferred size of its components.
     */
    static final int HEIGHT = 550;
    /**
     * Number of filter monitors on the Image Processing tab. panels has N_VIEWS + 2 entries: the
     * grid, the raw view, then one panel per monitor.
     */
    static final int N_VIEWS = 5;
    /**
     * Full camera resolution. IMAGE_WIDTH and IMAGE_HEIGHT halve it for each size index, giving
     * 176x144, 88x72 and 44x36, the three choices of the connect dialogs.
     */
    static final int I_WIDTH = 176;
    static final int I_HEIGHT = 144;
    /**
     * Passed unchanged as the last argument of every edge detection call in segmentationEngine.
     */
    static final int GEOM_THRESHOLD = 1530;
    /**
     * Number of histogram bins in getFrameMode, one per byte value 0 to 255 of a colour component.
     */
    static final int COLOR_LEVELS = 256;
    /**
     * colorDistortionPixel returns a pixel unchanged when its distance from the central point is
     * below this value; at 0 no distance qualifies, so every pixel is corrected.
     */
    static final int MIN_CORRECTION_RADIUS = 0;
    /**
     * getFrameMode counts only pixels closer than this to the central point. With the default
     * point (102.5, 75), the farthest corner of a 176x144 frame is about 127 away, so at 1000
     * every pixel counts.
     */
    static final int MAX_MODE_RADIUS = 1000;
    /**
     * mutateCorrectionParameters perturbs coefficient orders 0 to FILTER_ORDER only; of the seven
     * coefficients per channel, orders 5 and 6 keep the values they were seeded with.
     */
    static final int FILTER_ORDER = 4;

    /**
     * Size index into the IMAGE_*, DEFAULT_ZOOM and DRAW_* tables; the resolution combo boxes of
     * the connect dialogs list their entries in this same order.
     */
    static final int BIG_SIZE = 0;
    static final int MEDIUM_SIZE = 1;
    static final int SMALL_SIZE = 2;

    /**
     * Raw frame sizes per size index; a raw frame carries three bytes per pixel, so the high size
     * streams 3 × 176 × 144 = 76032 bytes.
     */
    static final int[] IMAGE_WIDTH = { I_WIDTH, I_WIDTH/2, I_WIDTH/4 };
    static final int[] IMAGE_HEIGHT = { I_HEIGHT, I_HEIGHT/2, I_HEIGHT/4 };

    /**
     * Zoom per size index. Each zoom times the matching DRAW_WIDTH gives a width of 316 pixels
     * after truncation (176 × 1.8, 88 × 3.6 and 44 × 7.2 all come to about 316.8), so every
     * resolution is drawn at the same on-screen width.
     */
    static final float[] DEFAULT_ZOOM = { 1.8f, 3.6f, 7.2f };
    /**
     * Frame size of a segmented stream per size index, at one byte per pixel: the high size reads
     * 176 × 142 = 24992 bytes per frame. Multiplied by DEFAULT_ZOOM they give the size of the RGB
     * picture main copies into buff, 316 × 255 at high size.
     */
    static final int[] DRAW_WIDTH = { 176, 88, 44 };
    static final int[] DRAW_HEIGHT = { 142, 70, 34 };

// AMV DATA

    static final int AMV_RAW_INTERLEAVED_YUV = 0;
    /**
     * Type code kept as the fourth UTF string of an AMV header. Type 0 frames are shown through
     * the YUV-to-RGB conversion of the renderers and are the only type the calibration views load;
     * type 1 frames are shown without conversion.
     */
    static final int AMV_RAW_INTERLEAVED_RGB = 1;

// DATA Display FLAGS

    static final int IMAGE_SPACE = 0;
    /**
     * Values of direct, which the classifiers receive to tell whether the selection rectangle lies
     * in the image or in the 256x256 class plane; the click handler clears the selection whenever
     * it switches between them.
     */
    static final int COLOR_SPACE = 1;

// SEGMENTED DATA

    static final byte ORANGE_MASK = 1;
    /**
     * Class codes the colour buttons write into the tables. The eight colours each use a single
     * bit, BLUE_MASK being the top bit as a signed byte (-128); GREY_MASK 9 and BLACK_MASK 10 are
     * plain codes whose bits equal ORANGE|PINK and YELLOW|PINK.
     */
    static final byte YELLOW_MASK = 2;
    static final byte CYAN_MASK = 4;
    static final byte PINK_MASK = 8;
    static final byte WHITE_MASK = 16;
    static final byte GREEN_MASK = 32;
    static final byte RED_MASK = 64;
    static final byte BLUE_MASK = -128;
    static final byte NULL_MASK = 0;
    static final byte GREY_MASK = 9;
    static final byte BLACK_MASK = 10;

// EXPONENTIAL GENERALIZATION LEVELS

    static final int EXP_STRONG = 0;
    /**
     * Index into expBase, confidence and backgroundValue for the four Global Exponential
     * Generalization items: STRONG is High Generalization, MID Normal, MILD Increase Stability and
     * MAX Wide Lighting Range.
     */
    static final int EXP_MID = 1;
    static final int EXP_MILD = 2;
    static final int EXP_MAX = 3;

// RAW CALIBRATION DISPLAY MODES

    static final int RAW_YUV = 0;
    /**
     * Values of rawCalibMode chosen from the raw view's popup; drawRawCalib maps each to a filter
     * chain, and the THRESH modes run thresholdingFilter before the same chain as their RAW
     * counterpart.
     */
    static final int RAW_U = 1;
    static final int RAW_V = 2;
    static final int RAW_COLOR = 3;

    static final int THRESH_UV = 4;
    static final int THRESH_YUV = 5;
    static final int THRESH_U = 6;
    static final int THRESH_V = 7;
    static final int THRESH_COLOR = 8;

// COLOR PLANE DISPLAY MODES

    static final int RAW_SPECTRUM = 0;
    /**
     * Values of colorPlaneMode chosen from the colour plane's popup. The two spectrum modes and
     * the four histogram modes draw from filteredBuffer, while CLASSIFIED_Y_VALUES draws from the
     * Yvector table alone.
     */
    static final int THRESH_SPECTRUM = 1;
    static final int CLASSIFIED_Y_VALUES = 2;
    static final int FAST_HISTOGRAM_U = 3;
    static final int FAST_HISTOGRAM_V = 4;
    static final int GAUSS_HISTOGRAM_U = 5;
    static final int GAUSS_HISTOGRAM_V = 6;

// SEQ. OPERATORS OPTIMIZATION FLAGS

    static final int PLANE_DYNAMIC = 0;
    /**
     * Entry indexes of classificationSelector, in the same order: the two plane engines use
     * UVplane and Yvector, the two 32K engines ColTable32K and the last one ColTable64. The
     * DYNAMIC engines run thresholdingFilter on the frame before classifying.
     */
    static final int PLANE_RAW = 1;
    static final int CUBE_DYNAMIC = 2;
    static final int CUBE_RAW = 3;
    static final int CUBE64_RAW = 4;

// CALIBRATION FLAGS

    static final int FAST_THRESHOLDING = 0;
    /**
     * Values of threshMode; the instance starts with GAUSSIAN_THRESHOLDING and every thresholding
     * call passes it.
     */
    static final int GAUSSIAN_THRESHOLDING = 1;

// RANDOMIZATION FLAG

    static final int YUV = 0;
    /**
     * Values of filterLayers, passed to susanFilter: the Y checkbox selects YUV to smooth all
     * three layers, and unchecking it selects UV.
     */
    static final int UV = 1;

// CONNECTION HANDLER CONSTANTS

    static final int BUF_LENGTH = 10;
    /**
     * BUF_LENGTH frames fit in buff; when bufCounter wraps and recording is on, all ten are
     * appended to dbout. A segmented frame is followed by CONTROL_SIZE integers of control data,
     * which main reads as 4 × 106 = 424 bytes.
     */
    static final int CONTROL_SIZE = 106;
    /**
     * Integers in one localization packet; main reads 4 × 35 = 140 bytes, and the readInt calls
     * there consume exactly 35 values.
     */
    static final int LOC_PACKET_SIZE = 35;

// WORK FLAGS

    static boolean recordFlag = false;
    /**
     * Set from the event thread by ButtonHandler and read by other threads; play, ff and rewind
     * are always changed together inside synchronized(flagLock), while record and freeze are
     * toggled on their own.
     */
    static boolean playFlag = false;
    static boolean ffFlag = false;
    static boolean rewindFlag = false;
    static boolean stopFlag = false;
    static boolean freezeFlag = false;

    /**
     * fileOpened becomes true once Open AMV has read a header and gates the calibration redraws.
     * segmented and localConnect, set by the connect dialogs, choose which stream loop main runs
     * after the socket opens.
     */
    static boolean fileOpened = false;
    static boolean segmented = false;
    static boolean localConnect = false;

    /**
     * Cleared only by Save Localization Log; while true, exitProcedure deletes tempLog.
     */
    static boolean tempLogDelete = true;

    /**
     * Lock object that guards playFlag, ffFlag and rewindFlag, and also the updater.reset calls
     * made when a movie is opened or appended.
     */
    static Object flagLock;

// CONNECTION BUFFER

    static boolean connected = false;
    /**
     * connected is set by main once the socket opens and cleared by a failed read or
     * disconnectProcedure; each stream loop runs while it is true. buff is a ring of the last
     * BUF_LENGTH frames, written at bufCounter.
     */
    static byte[][] buff = new byte[BUF_LENGTH][];
    static int bufCounter = 0;

// FILTER ARRAYS

    static String[] filterNames;
    /**
     * Parallel arrays built in main from filters.cfg: entry i names the i-th class listed, and
     * chain in main tells whether that entry continues the pipeline of the entry before it.
     */
    static String[] filterDescriptions;
    static Class[] filterClasses;
    static AIBOFilter[] filterInstances;

    /**
     * For each pipeline, the position in filterInstances of its first filter; its length is the
     * number of unchained entries.
     */
    static int[] indexes;

    /**
     * Scratch file that recording and Append AMV fill through dbout, which Save AMV then copies
     * behind a header. dbin is the movie opened for playback and calibration.
     */
    static File diskBuffer;
    static FileOutputStream dbout;
    static RandomAccessFile dbin;

    /**
     * Thread started by main that draws streamed raw frames and movie playback; main gives it each
     * new raw frame size.
     */
    static ScreenUpdater updater;

// IMAGE SIZE

    static int imageSize;

    /**
     * Size indexes chosen in the connect dialogs, restored from and saved to properties.cfg.
     */
    static int rawSizeIndex = BIG_SIZE;
    static int segmSizeIndex = BIG_SIZE;

// MULTIMEDIA CONTROLS

    Container frameContainer;

    /**
     * Holds the three tabs that setupGUI adds: Calibration, Image Processing and Localization.
     */
    JTabbedPane mainContainer;

    /**
     * panels[0] is the grid returned by setupMonitor, panels[1] the raw view and panels[2..6] the
     * five filter monitors.
     */
    JPanel[] panels = new JPanel[7];

    JPanel playControls = new JPanel();

    /**
     * Playback toggle buttons; each icon file is loaded relative to the working directory, and
     * setupMonitor adds the disabled and selected variants.
     */
    JToggleButton play = new JToggleButton(new ImageIcon("play.gif"),false);
    JToggleButton ff = new JToggleButton(new ImageIcon("ff.gif"),false);
    JToggleButton rewind = new JToggleButton(new ImageIcon("rewind.gif"),false);
    JToggleButton record = new JToggleButton(new ImageIcon("record.gif"),false);
    JToggleButton stop = new JToggleButton(new ImageIcon("stop.gif"),false);
    JToggleButton freeze = new JToggleButton(new ImageIcon("freeze.gif"),false);

    /**
     * Makes rewind, stop, play and ff mutually exclusive; record and freeze stay independent
     * toggles.
     */
    ButtonGroup buttgroup = new ButtonGroup();

// POPUPS, MENUS
    JPopupMenu popupRawCalib = new JPopupMenu();

        /**
         * Right-click menu of the raw calibration view. A JMenuItem's action command defaults to
         * its text, and MenuItemHandler compares those texts, so renaming an item also requires
         * changing its branch in the handler.
         */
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

    /**
     * Right-click menu of the colour plane view; like the other menus, its items are dispatched by
     * their text.
     */
    JPopupMenu popupColorPlane = new JPopupMenu();

        JMenuItem colorMapYValues = new JMenuItem("ColorMap Y Values");
        JMenuItem rawSpectrum = new JMenuItem("Raw Image Spectrum");
        JMenuItem threshSpectrum = new JMenuItem("Thresholded Image Spectrum");

        JMenu histograms = new JMenu("Histograms");
            JMenuItem fastHistogramU = new JMenuItem("Histogram Layer U: Mode FAST");
            JMenuItem fastHistogramV = new JMenuItem("Histogram Layer V: Mode FAST");

            JMenuItem gaussHistogramU = new JMenuItem("Histogram Layer U: Mode GAUSSIAN");
            JMenuItem gaussHistogramV = new JMenuItem("Histogram Layer V: Mode GAUSSIAN");

    /**
     * Menu bar installed by setupMenu; each item's text doubles as the command MenuItemHandler
     * matches.
     */
    JMenuBar menuBar = new JMenuBar();

    JMenu fileMenu = new JMenu("File");
        JMenu openMenu = new JMenu("Open");
        JMenu saveMenu = new JMenu("Save");
    JMenu calibMenu = new JMenu("Color Table");
    JMenu colorMenu = new JMenu("Radiometric Calibration");
    JMenu helpMenu = new JMenu("?");

    JMenuItem about = new JMenuItem("About");

    /**
     * Clears all colour tables; the Local Growth and exponential items grow the tables that exist.
     */
    JMenuItem newCM = new JMenuItem("New Color Table");
    JMenuItem calibGrow = new JMenuItem("Local Growth");

    /**
     * The four items map to the EXP_ levels through their texts in MenuItemHandler.
     */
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

    /**
     * Speed presets read by the radiometric estimation items: each selects temperature, iteration
     * count, frame cap and mutation scale before the run.
     */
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
         * One checkbox per monitor view, created by setupMenu for indexes 0 to N_VIEWS-1; main
         * copies their states to and from properties.cfg.
         */
        JCheckBoxMenuItem[] show = new JCheckBoxMenuItem[N_VIEWS + 1];
        JCheckBoxMenuItem colorDistCorrectSwitch;
        JCheckBoxMenuItem iterateSigma;

    /**
     * One combo box per monitor listing the filter pipelines; main fills them after reading
     * filters.cfg.
     */
    JComboBox[] filters = new JComboBox[N_VIEWS];

// DISPLAYS
        Renderer raw;
        /**
         * raw renders the streamed or played frame and rawDisp shows it; monitor[k] and
         * monitorDisp[k] do the same for filter view k, and main renders into a monitor only while
         * its display is enabled.
         */
        Display rawDisp;

        Renderer[] monitor = new Renderer[N_VIEWS];
        Display[] monitorDisp = new Display[N_VIEWS];

        /**
         * Installed by setupGUI, which then refreshes the whole component tree.
         */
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
        /**
         * Each calibration view pairs a Renderer, which turns a byte buffer into an image through
         * render and getImage, with a Display that shows that image and carries the ID string the
         * mouse handlers switch on.
         */
        Renderer rendRawCalib;

        Display segmCalib;
        Renderer rendSegmCalib;

        Display colorPlane;
        Renderer rendColorPlane;

        Display classPlane;
        Renderer rendClassPlane;

        /**
         * mainDisplay is the zoomable centre view. mainRenderer points at whichever calibration
         * renderer was last chosen by a click, so every redraw of mainDisplay copies that view's
         * image.
         */
        Display mainDisplay;
        Renderer mainRenderer;

        /**
         * Replaced by a new JViewport each time the zoom or the chosen view changes, so the scroll
         * pane picks up the new view size.
         */
        JViewport viewPort;

// SLIDERS

        JSlider frameSlider;
        /**
         * frameSlider selects the movie frame, yLevelSlider the Y level of the colour plane,
         * smoothSlider the smoothing threshold and EDSlider the edge detection threshold; each is
         * handled by SliderHandler through its name.
         */
        JSlider yLevelSlider;
        JSlider smoothSlider;
        JSlider EDSlider;

// SETUP MENU METHOD

    private void setupMenu()
    {   fileMenu.add(fileAppend);
        // Builds the menu tree: File with Open and Save submenus, Connection, Switch On, Color
        // Table, Radiometric Calibration and the help menu, then attaches listeners.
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

        // Every item gets its own handler instance. MenuItemHandler has no fields and dispatches
        // only on the item's text, so separate instances behave exactly like a shared one.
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

        // Item i is labelled "Display Filter i+1" and toggles monitor view i; CheckBoxHandler
        // recovers i from the character after "Display Filter " in that label.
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

        // Toggles correctColorDist through CheckBoxHandler, which applies the stored correction
        // coefficients to the current movie frame.
        colorDistCorrectSwitch = new JCheckBoxMenuItem("Correct Color");
        colorDistCorrectSwitch.addItemListener(new CheckBoxHandler());

        // Has no listener; the radiometric routines read its state when they seed the mutation
        // spreads.
        iterateSigma = new JCheckBoxMenuItem("Iterative Mutation Variance");

        colorMenu.add(colorDistCorrectSwitch);
        colorMenu.add(iterateSigma);

        radiomSpeed.add(radiomFast);
        radiomSpeed.add(radiomNormal);
        radiomSpeed.add(radiomSlow);

        // Fast is preselected, so every estimation item uses the fast preset until another one is
        // chosen.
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

        // The menu bar is set after setupGUI has built the tabs; the constructor calls setupMenu
        // second.
        setJMenuBar(menuBar);
    }

	/**
	 * Builds the Image Processing tab: panel 0 is a 2×3 grid holding the raw view with its
	 * playback buttons (panel 1) and the five filter monitors (panels 2 to 6). Monitors and their
	 * combo boxes start disabled; properties.cfg or the Switch On menu enables them. Returns the
	 * grid.
	 */
	private JPanel setupMonitor()
	{
		// panels is reallocated here, so each call builds fresh panels.
		for (int i = 0; i < panels.length; i++)
			panels[i] = new JPanel();

		//Monitor grid layout
		panels[0].setBorder(new EtchedBorder());
		// Two rows of three hold the raw view and the five monitors, added in panel order by the
		// loop at the end.
		panels[0].setLayout(new GridLayout(2,3));

		//Robot RAW vision panel
		panels[1].setBorder(new TitledBorder("Robot RAW vision"));
		panels[1].setLayout(new BorderLayout());

		playControls.setBorder(new EtchedBorder());
		playControls.setLayout(new GridLayout(1, 6));

		//Set ButtonHandler
		rewind.setActionCommand("rewind");
		// ButtonHandler dispatches on these lowercase commands; the calibration buttons use
		// capitalised ones such as "Back" and "Undo", so the two sets cannot match each other.
		play.setActionCommand("play");
		ff.setActionCommand("ff");
		record.setActionCommand("record");
		freeze.setActionCommand("freeze");		
		stop.setActionCommand("stop");
		// The Y checkbox sits on the calibration tab; only its command and listener are set here,
		// and setupCalibration places it in the layout.
		yuv.setActionCommand("yuv");

		yuv.addActionListener(new ButtonHandler());		
		rewind.addActionListener(new ButtonHandler());
		play.addActionListener(new ButtonHandler());
		ff.addActionListener(new ButtonHandler());
		record.addActionListener(new ButtonHandler());
		stop.addActionListener(new ButtonHandler());
		freeze.addActionListener(new ButtonHandler());

		//Rewind button properties 
		rewind.setToolTipText("Rewind");
		rewind.setDisabledIcon(new ImageIcon("rewindD.gif"));
		rewind.setSelectedIcon(new ImageIcon("rewindS.gif"));
		// Playback buttons stay disabled until Open AMV enables stop, play, rewind and ff; record
		// and freeze are enabled when a raw or segmented stream starts.
		rewind.setEnabled(false);

		//Play button properties
		play.setToolTipText("Play");
		play.setDisabledIcon(new ImageIcon("playD.gif"));
		play.setSelectedIcon(new ImageIcon("playS.gif"));
		play.setEnabled(false);

		//Stop button properties
		stop.setToolTipText("Stop");
		stop.setDisabledIcon(new ImageIcon("stopD.gif"));
		stop.setSelectedIcon(new ImageIcon("stopS.gif"));
		stop.setEnabled(false);

		//Fast forward button properties
		ff.setToolTipText("Fast Forward");
		ff.setDisabledIcon(new ImageIcon("ffD.gif"));
		ff.setSelectedIcon(new ImageIcon("ffS.gif"));
		ff.setEnabled(false);

		//Record button properties
		record.setToolTipText("Record");
		record.setDisabledIcon(new ImageIcon("recordD.gif"));
		record.setSelectedIcon(new ImageIcon("recordS.gif"));
		record.setEnabled(false);

		//Freeze button properties
		freeze.setToolTipText("Freeze");
		freeze.setDisabledIcon(new ImageIcon("freezeD.gif"));
		freeze.setSelectedIcon(new ImageIcon("freezeS.gif"));
		freeze.setEnabled(false);

		//Button group
		buttgroup.add(rewind);
		// Only these four join the group; adding record or freeze would deselect playback whenever
		// recording or freezing starts.
		buttgroup.add(stop);
		buttgroup.add(play);
		buttgroup.add(ff);

		playControls.add(rewind);
		playControls.add(stop);
		playControls.add(play);
		playControls.add(ff);
		playControls.add(record);
		playControls.add(freeze);

		panels[1].add(playControls, BorderLayout.SOUTH);

		//Raw visual modality
		raw = new Renderer(IMAGE_WIDTH[rawSizeIndex], IMAGE_HEIGHT[rawSizeIndex],
				DEFAULT_ZOOM[rawSizeIndex]);

		// The renderer starts at the size picked by rawSizeIndex, which is still BIG_SIZE here
		// because main reads properties.cfg only after construction; the displays are always built
		// at full size.
		rawDisp = new Display(I_WIDTH, I_HEIGHT, DEFAULT_ZOOM[BIG_SIZE]);
		panels[1].add(rawDisp.getContainer(), BorderLayout.CENTER);
		rawDisp.setEnabled(false);

		// Panels 2 to 6 map to monitor and filter index i-2, titled "Filter 1" to "Filter 5".
		for (int i = 2; i < panels.length; i++)
		{
			monitor[i-2] = new Renderer(IMAGE_WIDTH[rawSizeIndex],IMAGE_HEIGHT[rawSizeIndex],
					DEFAULT_ZOOM[rawSizeIndex]);
			monitorDisp[i-2] = new Display(I_WIDTH, I_HEIGHT, DEFAULT_ZOOM[BIG_SIZE]);

			panels[i].setBorder(new TitledBorder("Filter " + (i-1)));
			panels[i].setLayout(new BorderLayout());

			filters[i-2] = new JComboBox();
			filters[i-2].addItemListener( new ComboBoxHandler());
			panels[i].add(filters[i-2], BorderLayout.SOUTH);
			panels[i].add(monitorDisp[i-2].getContainer(), BorderLayout.CENTER);
			filters[i-2].setEnabled(false);
			monitorDisp[i-2].setEnabled(false);
		}

		// Panel 0 is skipped because it is the grid itself.
		for (int i = 1; i < panels.length; i++)
			panels[0].add(panels[i]);
		return panels[0];
	}

	//calibration panel buttons
	JButton orange = new JButton(new ImageIcon("Orange.jpg"));
	/**
	 * Colour buttons classify the current selection with their mask and Remove uses NULL_MASK;
	 * setupCalibration adds the disabled and pressed icons and the action commands.
	 */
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
	JButton zoomIn = new JButton(new ImageIcon("ZoomIn.jpg"));
	JButton zoomOut = new JButton(new ImageIcon("ZoomOut.jpg"));
	/**
	 * Zoom of mainDisplay, doubled or halved by the zoom buttons within 1 to 32; the mouse
	 * handlers divide viewport coordinates by it to get renderer pixels.
	 */
	int calibZoomFactor = 4;
	/**
	 * Padding on both sides of the zoom text keeps the label width roughly steady as the factor
	 * changes between one and two digits.
	 */
	String zoomLabelSpacing = "         ";
	JLabel zoomLabel = new JLabel( zoomLabelSpacing  +
									calibZoomFactor +
									"X" +
									zoomLabelSpacing );
	/**
	 * Step the frame slider by one; the Loc variants further down step the localization slider.
	 */
	JButton back = new JButton(new ImageIcon("Back.gif"));
	JButton forw = new JButton(new ImageIcon("Forw.gif"));
	JButton upYLevel = new JButton(new ImageIcon("Up.jpg"));
	JButton downYLevel = new JButton(new ImageIcon("Down.jpg"));
	JButton upSmooth = new JButton(new ImageIcon("Up.jpg"));
	JButton downSmooth = new JButton(new ImageIcon("Down.jpg"));
	JButton upED = new JButton(new ImageIcon("Up.jpg"));
	JButton downED = new JButton(new ImageIcon("Down.jpg"));

	//comboboxes
	String[] maskNames = {"Fast","3x3","5x5"};
	/**
	 * Mask index 0 is the fast mask. When smoothing is on, getFrameMode and frameTotalError skip a
	 * one-pixel border for indexes 0 and 1 and a two-pixel border for index 2.
	 */
	String[] edChannelNames = {"Y","U","V"};
	/**
	 * Order matches the PLANE_DYNAMIC to CUBE64_RAW constants, since the handler uses the selected
	 * index as classificationMode.
	 */
	String[] classEngineNames = {	"Plane - Dynamic Thr. (SPQR)",
									"Plane - Raw", 
									"ColorTable32K - Dynamic Thr.",
									"ColorTable32K - Raw", "ColorTable64 - Raw" } ;
	/**
	 * Each selector's entries are taken from its array when the frame is constructed. Changing the
	 * selected mask in the colour table loaders also picks which entry of susanMaskThreshold is
	 * shown on the smooth slider.
	 */
	JComboBox maskSelector = new JComboBox(maskNames);
	JComboBox EDChannelSelector = new JComboBox(edChannelNames);
	JComboBox classificationSelector = new JComboBox(classEngineNames);
	//checkbox
	JCheckBox yuv = new JCheckBox("Y");
	/**
	 * Starts at PLANE_DYNAMIC, but setupGUI selects CUBE_RAW in the combo box and in this field
	 * before the window is shown.
	 */
	int classificationMode = PLANE_DYNAMIC;

	//viewport and selection coordinates
	int VPStartX;
	/**
	 * Viewport coordinates of the current drag in mainDisplay pixels, at calibZoomFactor. SelStart
	 * and SelEnd hold the same rectangle in renderer pixels; they are what the colour buttons
	 * classify, and all zeros means no selection.
	 */
	int VPStartY;
	int VPEndX;
	int VPEndY;
	int SelStartX = 0;
	int SelStartY = 0;
	int SelEndX = 0;
	int SelEndY = 0;
	/**
	 * Toggled by the Select button; while true, dragging on the main view draws a rectangle and
	 * releasing stores it in SelStart and SelEnd.
	 */
	boolean rectSelectionFlag = false;
	/**
	 * File offset of frame 0 in dbin, just after the four header strings; frame n starts at
	 * calibFP + n × movieFrameSize.
	 */
	long calibFP;
	/**
	 * True from the first Append AMV until Save AMV writes the appended frames out; while true,
	 * each later append must match the width, height and type pinned by the first.
	 */
	boolean appended = false;

	//movie properties
	int movieFrameSize;
	/**
	 * numberOfFrames counts whole frames after the header. movWidth and movHeight start at 1 and
	 * are replaced by the header of the opened movie; the calibration filters all receive these
	 * two values.
	 */
	int numberOfFrames = 0;
	int movWidth = 1;
	int movHeight = 1;
	int movType;
	/**
	 * Index of the smoothing mask, set by maskSelector and by colour table files, and passed to
	 * every susanFilter call.
	 */
	int susanMask = 0;
	/**
	 * One threshold per mask index, 0 to 2, read and written by the colour table file handlers.
	 * Slot 0 belongs to mask 0, and slots 1 and 2 hold the shared threshold of masks 1 and 2.
	 */
	int[] susanMaskThreshold = new int[3];
	/**
	 * Current modes of the raw calibration view and the colour plane, and whether selections refer
	 * to image or colour space.
	 */
	int rawCalibMode = RAW_YUV;
	int colorPlaneMode = RAW_SPECTRUM;
	int direct = IMAGE_SPACE;

	//image buffers
	byte[] colSpaceBuffer;
	/**
	 * movBuffer holds the frame read from dbin, after colour correction when that is on;
	 * filteredBuffer is movBuffer after smoothing, or a plain copy at threshold 0, and feeds every
	 * calibration view. With no movie open, filteredBuffer is the one-byte array the classifiers
	 * then receive.
	 */
	byte[] colYPlaneBuffer;
	byte[] movBuffer;
	byte[] filteredBuffer = new byte[1];
	byte[] thresholdedBuffer;
	/**
	 * Output of the classifiers, rendered into the 256x256 class plane; its initial size is 3 ×
	 * 256 × 256 bytes, and each classification replaces it.
	 */
	byte[] classImgBuffer = new byte[196608];
	byte[] segmImgBuffer;

	//color tables
	byte[] UVplane = new byte[65536];
	/**
	 * Tables edited on the calibration tab: UVplane and Yvector serve the plane engines,
	 * ColTable32K the 32K engines and ColTable64 the 64 engine. Their sizes are 256 × 256, 32³ and
	 * 64³ bytes.
	 */
	byte[] Yvector = new byte[256];
	byte[] ColTable32K = new byte[32768];
	byte[] ColTable64 = new byte[262144];

	//undo buffers
	int undoBufLength = 20;
	/**
	 * Ring of undoBufLength snapshots of all four tables, 20 × 360704 bytes, about 7.2 MB;
	 * storeUndo writes at undoPosCounter and restoreUndo steps back from it.
	 */
	int undoPosCounter = 0;
	int undoLastPos = 0;
	byte[][] undoPlane = new byte[undoBufLength][65536];
	byte[][] undoColTable32K = new byte[undoBufLength][32768];
	byte[][] undoColTable64 = new byte[undoBufLength][262144];
	byte[][] undoYvector = new byte[undoBufLength][256];

	//filters
	HistogramRenderer histogramRenderer = new HistogramRenderer();
	/**
	 * Filter objects are created once per window and reused for every frame; each call returns a
	 * new buffer that the caller stores.
	 */
	ColorSpaceFilter colSpaceFilter = new ColorSpaceFilter();
	ColorYPlaneFilter colYPlaneFilter = new ColorYPlaneFilter();
	YMapRenderer yMapRenderer = new YMapRenderer();
	SusanFilter susanFilter = new SusanFilter();
	ColorDistortionParam colorDistortionParam = new ColorDistortionParam();
	/**
	 * Set by the Correct Color checkbox while a movie is open; the frame slider then runs
	 * colorDistortionParam on each frame it loads.
	 */
	boolean correctColorDist = false;
	/**
	 * Channel processEstimation seeds and optimises; it starts at 0 (Y).
	 */
	int correctedChannel = 0;
	int filterLayers = YUV;
	ClassificationFilter classify = new ClassificationFilter();
	ClassificationCubeFilter classifyCube = new ClassificationCubeFilter();
	SegmentationFilter segmentationFilter = new SegmentationFilter();
	SegmentationCubeFilter segmentationCubeFilter = new SegmentationCubeFilter();
	GrowFilter growFilter = new GrowFilter();
	EdgeDetectionFilter edgeDetectionFilter = new EdgeDetectionFilter();
	ColorDetector colorDetector = new ColorDetector();
	LayerExtractionFilter layerExtractionFilter = new LayerExtractionFilter();
	ThresholdingFilter thresholdingFilter = new ThresholdingFilter();
	/**
	 * Passed to every thresholdingFilter call; it stays GAUSSIAN_THRESHOLDING unless changed
	 * elsewhere.
	 */
	int threshMode = GAUSSIAN_THRESHOLDING;
	ExponentialGrowthFilter exponentialGrowthFilter = new ExponentialGrowthFilter();

	//color biases
	float OrangeBias = 0.55f;
	/**
	 * colorBias copies these ten values at construction in the order orange, yellow, cyan, pink,
	 * white, green, red, blue, grey, black; assigning a named field later does not change the
	 * array the growth filter receives.
	 */
	float YellowBias = 0.65f;
	float CyanBias = 0.7f;
	float PinkBias = 0.65f;
	float WhiteBias = 0.8f;
	float GreenBias = 0.6f;
	float RedBias = 0.65f;
	float BlueBias = 0.55f;
	float GreyBias = 0.8f;
	float BlackBias = 0.6f;
	float[] colorBias = {	OrangeBias, YellowBias, CyanBias, PinkBias, WhiteBias,
							GreenBias, RedBias, BlueBias, GreyBias, BlackBias };
	int expGrowthStrength;
	/**
	 * Growth filter parameters per EXP_ level; for example Normal (EXP_MID) passes base 0.5,
	 * confidence 0.55 and background value 0.4, and Wide Lighting Range passes a background value
	 * of 0.
	 */
	float[] expBase = {0.6f,0.5f,0.3f,0.7f};
	float[] confidence = {0.5f,0.55f,0.7f,0.5f};
	float[] backgroundValue = {0.35f,0.4f,0.7f,0.0f};

	//localization panels
	JPanel mainLocal;
	JPanel lLocBox;
	JPanel locPlayback;
	JPanel locControls;
	JPanel locRobotParams;
	JPanel locSensor;
	JPanel locOdometry;
	JPanel locPerformance;
	JPanel rLocBox;
	JSlider locSlider;

    /**
     * Builds the Calibration tab in three columns. The left holds the small raw and segmented
     * views, the engine selector, and the colour and class planes beside the Y level slider. The
     * centre holds the frame slider, zoom buttons and scrollable main view. The right holds the
     * smooth and edge sliders with their selectors and the colour buttons. Returns the assembled
     * panel.
     */
    private JPanel setupCalibration() {
        mainCalib = new JPanel();
        leftBox = new JPanel();
        leftDwBox = new JPanel();
        leftDwL = new JPanel();
        leftDwR = new JPanel();
        leftDwBox.setLayout(new BoxLayout(leftDwBox, BoxLayout.X_AXIS));
        leftDwL.setLayout(new BoxLayout(leftDwL, BoxLayout.Y_AXIS));
        leftDwR.setLayout(new BoxLayout(leftDwR, BoxLayout.Y_AXIS));

        rightUp = new JPanel();
        rightUpBox = new JPanel();
        rightUpL = new JPanel();
        rightUpR = new JPanel();
        rightUpD = new JPanel();
        rightUpDM = new JPanel();
        rightUpDR = new JPanel();
        rightUp.setLayout(new BoxLayout(rightUp, BoxLayout.X_AXIS));
        rightUpBox.setLayout(new BoxLayout(rightUpBox, BoxLayout.Y_AXIS));
        rightUpL.setLayout(new BoxLayout(rightUpL, BoxLayout.Y_AXIS));
        rightUpR.setLayout(new BoxLayout(rightUpR, BoxLayout.Y_AXIS));
        rightUpD.setLayout(new BoxLayout(rightUpD, BoxLayout.X_AXIS));
        rightUpDR.setLayout(new BoxLayout(rightUpDR, BoxLayout.Y_AXIS));
        rightUpDM.setLayout(new BoxLayout(rightUpDM, BoxLayout.Y_AXIS));

        rightUpBox.setBorder(new EtchedBorder());
        mainCalib.setBorder(new EtchedBorder());
        leftBox.setBorder(new EtchedBorder());
        mainCalib.setLayout(new BoxLayout(mainCalib, BoxLayout.X_AXIS));
        leftBox.setLayout(new BoxLayout(leftBox, BoxLayout.Y_AXIS));

        // The image views start at full camera size and zoom 1; the two planes are 256x256, one
        // pixel per value pair.
        rendRawCalib = new Renderer(I_WIDTH, I_HEIGHT, 1.0f);
        rendSegmCalib = new Renderer(I_WIDTH, I_HEIGHT, 1.0f);
        rendColorPlane = new Renderer(256, 256, 1.0f);
        rendClassPlane = new Renderer(256, 256, 1.0f);

        // Only the raw view converts to RGB; the segmented view renders its class buffer as it is.
        rendRawCalib.setConvertYUV2RGB(true);

        rawCalib = new Display(I_WIDTH, I_HEIGHT, 1.0f);
        rawCalib.setID("rawCalib");
        rawCalib.draw(rendRawCalib.getImage());
        // Each view gets its own click handler bound to this window; the handler reads the
        // display's ID to tell the views apart.
        rawCalib.addMouseListener(new MouseClickHandler(this));
        leftBox.add(rawCalib.getContainer());
        leftBox.add(Box.createVerticalGlue());

        segmCalib = new Display(I_WIDTH, I_HEIGHT, 1.0f);
        segmCalib.setID("segmCalib");
        segmCalib.draw(rendSegmCalib.getImage());
        segmCalib.addMouseListener(new MouseClickHandler(this));
        leftBox.add(segmCalib.getContainer());
        leftBox.add(Box.createVerticalGlue());

        JLabel label = new JLabel("Classification Engine");
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        classificationSelector.setAlignmentX(Component.CENTER_ALIGNMENT);
        classificationSelector.addItemListener(new ComboBoxHandler());
        leftBox.add(label);
        leftBox.add(classificationSelector);
        leftBox.add(Box.createVerticalGlue());

        colorPlane = new Display(256, 256, 0.5f);
        colorPlane.setID("colorPlane");
        colorPlane.draw(rendColorPlane.getImage());
        colorPlane.addMouseListener(new MouseClickHandler(this));
        leftDwL.add(colorPlane.getContainer());
        leftDwL.add(Box.createVerticalGlue());

        classPlane = new Display(256, 256, 0.5f);
        classPlane.setID("classPlane");
        classPlane.draw(rendClassPlane.getImage());
        classPlane.addMouseListener(new MouseClickHandler(this));
        leftDwL.add(classPlane.getContainer());

        // Range 0 to 255 starting at 127; in the cube engines the Up and Down buttons move it in
        // steps of 16, or of 4 for the 64 table.
        yLevelSlider = new JSlider(JSlider.VERTICAL, 0, 255, 127);
        yLevelSlider.setMinorTickSpacing(16);
        yLevelSlider.setPaintTicks(true);
        yLevelSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        yLevelSlider.addChangeListener(new SliderHandler());
        yLevelSlider.setName("yLevel");
        upYLevel.setAlignmentX(Component.CENTER_ALIGNMENT);
        upYLevel.setActionCommand("UpYLevel");
        upYLevel.addActionListener(new ButtonHandler());
        upYLevel.setToolTipText("Show Higher Y Map");
        upYLevel.setDisabledIcon(new ImageIcon("UpD.jpg"));
        upYLevel.setPressedIcon(new ImageIcon("UpS.jpg"));
        downYLevel.setAlignmentX(Component.CENTER_ALIGNMENT);
        downYLevel.setActionCommand("DownYLevel");
        downYLevel.addActionListener(new ButtonHandler());
        downYLevel.setToolTipText("Show Lower Y Map");
        downYLevel.setDisabledIcon(new ImageIcon("DownD.jpg"));
        downYLevel.setPressedIcon(new ImageIcon("DownS.jpg"));

        leftDwR.add(Box.createVerticalGlue());
        leftDwR.add(upYLevel);
        leftDwR.add(yLevelSlider);
        leftDwR.add(downYLevel);
        leftDwR.add(Box.createVerticalGlue());

        leftDwBox.add(leftDwL);
        leftDwBox.add(Box.createHorizontalGlue());
        leftDwBox.add(leftDwR);
        leftBox.add(leftDwBox);
        leftBox.add(Box.createVerticalGlue());


        // Re-added below together with the other two columns; Swing removes a child it already
        // holds before adding it again, so leftBox ends up first either way.
        mainCalib.add(leftBox);

        centerBox = new JPanel();
        centerBox.setBorder(new EtchedBorder());
        centerBox.setLayout(new BoxLayout(centerBox, BoxLayout.Y_AXIS));

        // Placeholder range 0 to 10; Open AMV sets the maximum to the frame count minus one.
        frameSlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 0);
        frameSlider.setName("frameSlider");
        frameSlider.addChangeListener(new SliderHandler());

        back.setActionCommand("Back");
        back.addActionListener(new ButtonHandler());
        back.setToolTipText("Back");
        back.setDisabledIcon(new ImageIcon("BackD.gif"));
        back.setPressedIcon(new ImageIcon("BackS.gif"));
        forw.setActionCommand("Forward");
        forw.addActionListener(new ButtonHandler());
        forw.setToolTipText("Forward");
        forw.setDisabledIcon(new ImageIcon("ForwD.gif"));
        forw.setPressedIcon(new ImageIcon("ForwS.gif"));

        tools = new JPanel();
        tools.setLayout(new BoxLayout(tools, BoxLayout.Y_AXIS));
        uptools = new JPanel();
        uptools.setLayout(new BoxLayout(uptools, BoxLayout.X_AXIS));

        zoomIn.setActionCommand("ZoomIn");
        zoomIn.addActionListener(new ButtonHandler());
        zoomIn.setToolTipText("Zoom In");
        zoomIn.setDisabledIcon(new ImageIcon("ZoomInD.jpg"));
        zoomIn.setPressedIcon(new ImageIcon("ZoomInS.jpg"));
        zoomOut.setActionCommand("ZoomOut");
        zoomOut.addActionListener(new ButtonHandler());
        zoomOut.setToolTipText("Zoom Out");
        zoomOut.setDisabledIcon(new ImageIcon("ZoomOutD.jpg"));
        zoomOut.setPressedIcon(new ImageIcon("ZoomOutS.jpg"));
        lowtools = new JPanel();
        lowtools.setLayout(new BoxLayout(lowtools, BoxLayout.X_AXIS));

        lowtools.add(Box.createHorizontalGlue());
        lowtools.add(zoomIn);
        lowtools.add(zoomLabel);
        lowtools.add(zoomOut);
        lowtools.add(Box.createHorizontalGlue());

        uptools.add(Box.createHorizontalGlue());
        uptools.add(back);
        uptools.add(frameSlider);
        uptools.add(forw);
        uptools.add(Box.createHorizontalGlue());

        tools.add(uptools);
        tools.add(lowtools);

        centerDw = new JPanel();
        centerDw.setLayout(new BoxLayout(centerDw, BoxLayout.X_AXIS));

        mainView = new JScrollPane();
        // Starts at zoom 4, matching calibZoomFactor; the zoom buttons change both together.
        mainDisplay = new Display(I_WIDTH, I_HEIGHT, 4.0f);
        mainDisplay.setID("viewPort");
        mainDisplay.addMouseListener(new MouseClickHandler(this));
        mainDisplay.addMouseMotionListener(new MouseMotionHandler(this));
        viewPort = new JViewport();
        // Fixed view size that every replacement viewport also receives, 500 × 450 pixels.
        viewPort.setViewSize(new Dimension(500, 450));
        viewPort.setView(mainDisplay.getContainer());
        mainView.setViewport(viewPort);
        // The main view starts by mirroring the raw calibration view.
        mainRenderer = rendRawCalib;

        centerDw.add(Box.createHorizontalGlue());
        centerDw.add(mainView);
        centerDw.add(Box.createHorizontalGlue());

        centerBox.add(tools);
        centerBox.add(centerDw);
        centerBox.add(Box.createVerticalGlue());

        rightBox = new JPanel();
        rightBox.setLayout(new BoxLayout(rightBox, BoxLayout.Y_AXIS));

        // The smoothing threshold 0 to 255, where 0 means no smoothing: the slider handler then
        // copies the frame instead of filtering it.
        smoothSlider = new JSlider(JSlider.VERTICAL, 0, 255, 0);
        smoothSlider.setName("smoothSlider");
        smoothSlider.setMinorTickSpacing(4);
        smoothSlider.setPaintTicks(true);
        smoothSlider.addChangeListener(new SliderHandler());
        smoothSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        upSmooth.setAlignmentX(Component.CENTER_ALIGNMENT);
        upSmooth.setActionCommand("UpSmooth");
        upSmooth.addActionListener(new ButtonHandler());
        upSmooth.setToolTipText("Raise Smoothing Threshold");
        upSmooth.setDisabledIcon(new ImageIcon("UpD.jpg"));
        upSmooth.setPressedIcon(new ImageIcon("UpS.jpg"));
        downSmooth.setAlignmentX(Component.CENTER_ALIGNMENT);
        downSmooth.setActionCommand("DownSmooth");
        downSmooth.addActionListener(new ButtonHandler());
        downSmooth.setToolTipText("Lower Smoothing Threshold");
        downSmooth.setDisabledIcon(new ImageIcon("DownD.jpg"));
        downSmooth.setPressedIcon(new ImageIcon("DownS.jpg"));
        JLabel label1 = new JLabel("Smooth");
        label1.setAlignmentX(Component.CENTER_ALIGNMENT);
        rightUpL.add(label1);
        rightUpL.add(upSmooth);
        rightUpL.add(smoothSlider);
        rightUpL.add(downSmooth);

        EDSlider = new JSlider(JSlider.VERTICAL, 0, 255, 0);
        EDSlider.setName("EDSlider");
        EDSlider.addChangeListener(new SliderHandler());
        EDSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        upED.setAlignmentX(Component.CENTER_ALIGNMENT);
        upED.setActionCommand("UpED");
        upED.addActionListener(new ButtonHandler());
        upED.setToolTipText("Raise Edge Detection Threshold");
        upED.setDisabledIcon(new ImageIcon("UpD.jpg"));
        upED.setPressedIcon(new ImageIcon("UpS.jpg"));
        downED.setAlignmentX(Component.CENTER_ALIGNMENT);
        downED.setActionCommand("DownED");
        downED.addActionListener(new ButtonHandler());
        downED.setToolTipText("Lower Edge Detection Threshold");
        downED.setDisabledIcon(new ImageIcon("DownD.jpg"));
        downED.setPressedIcon(new ImageIcon("DownS.jpg"));
        JLabel label2 = new JLabel("Edge");
        label2.setAlignmentX(Component.CENTER_ALIGNMENT);
        rightUpR.add(label2);
        rightUpR.add(upED);
        rightUpR.add(EDSlider);
        rightUpR.add(downED);

        rightUp.add(Box.createHorizontalGlue());
        rightUp.add(rightUpL);
        rightUp.add(Box.createHorizontalGlue());
        rightUp.add(rightUpR);
        rightUp.add(Box.createHorizontalGlue());

        colors = new JPanel();
        // Five rows of two hold the ten colour buttons; Remove goes below the grid on its own.
        colors.setLayout(new GridLayout(5, 2));
        controls = new JPanel();
        controls.setLayout(new GridLayout(1, 2));
        select.setActionCommand("Select");
        select.addActionListener(new ButtonHandler());
        select.setToolTipText("Select Rectangular Region");
        select.setDisabledIcon(new ImageIcon("SelectD.jpg"));
        select.setSelectedIcon(new ImageIcon("SelectS.jpg"));
        undo.setActionCommand("Undo");
        undo.addActionListener(new ButtonHandler());
        undo.setToolTipText("Undo");
        undo.setDisabledIcon(new ImageIcon("UndoD.jpg"));
        undo.setPressedIcon(new ImageIcon("UndoS.jpg"));
        controls.add(select);
        controls.add(undo);
        orange.setActionCommand("Orange");
        orange.addActionListener(new ButtonHandler());
        orange.setToolTipText("Orange");
        orange.setDisabledIcon(new ImageIcon("OrangeD.jpg"));
        orange.setPressedIcon(new ImageIcon("OrangeS.jpg"));
        yellow.setActionCommand("Yellow");
        yellow.addActionListener(new ButtonHandler());
        yellow.setToolTipText("Yellow");
        yellow.setDisabledIcon(new ImageIcon("YellowD.jpg"));
        yellow.setPressedIcon(new ImageIcon("YellowS.jpg"));
        green.setActionCommand("Green");
        green.addActionListener(new ButtonHandler());
        green.setToolTipText("Green");
        green.setDisabledIcon(new ImageIcon("GreenD.jpg"));
        green.setPressedIcon(new ImageIcon("GreenS.jpg"));
        red.setActionCommand("Red");
        red.addActionListener(new ButtonHandler());
        red.setToolTipText("Red");
        red.setDisabledIcon(new ImageIcon("RedD.jpg"));
        red.setPressedIcon(new ImageIcon("RedS.jpg"));
        blue.setActionCommand("Blue");
        blue.addActionListener(new ButtonHandler());
        blue.setToolTipText("Blue");
        blue.setDisabledIcon(new ImageIcon("BlueD.jpg"));
        blue.setPressedIcon(new ImageIcon("BlueS.jpg"));
        pink.setActionCommand("Pink");
        pink.addActionListener(new ButtonHandler());
        pink.setToolTipText("Pink");
        pink.setDisabledIcon(new ImageIcon("PinkD.jpg"));
        pink.setPressedIcon(new ImageIcon("PinkS.jpg"));
        cyan.setActionCommand("Cyan");
        cyan.addActionListener(new ButtonHandler());
        cyan.setToolTipText("Cyan");
        cyan.setDisabledIcon(new ImageIcon("CyanD.jpg"));
        cyan.setPressedIcon(new ImageIcon("CyanS.jpg"));
        white.setActionCommand("White");
        white.addActionListener(new ButtonHandler());
        white.setToolTipText("White");
        white.setDisabledIcon(new ImageIcon("WhiteD.jpg"));
        white.setPressedIcon(new ImageIcon("WhiteS.jpg"));
        grey.setActionCommand("Grey");
        grey.addActionListener(new ButtonHandler());
        grey.setToolTipText("Grey");
        grey.setDisabledIcon(new ImageIcon("GreyD.jpg"));
        grey.setPressedIcon(new ImageIcon("GreyS.jpg"));
        black.setActionCommand("Black");
        black.addActionListener(new ButtonHandler());
        black.setToolTipText("Black");
        black.setDisabledIcon(new ImageIcon("BlackD.jpg"));
        black.setPressedIcon(new ImageIcon("BlackS.jpg"));
        remove.setActionCommand("Remove");
        remove.addActionListener(new ButtonHandler());
        remove.setToolTipText("Remove");
        remove.setDisabledIcon(new ImageIcon("RemoveD.jpg"));
        remove.setPressedIcon(new ImageIcon("RemoveS.jpg"));
        remove.setAlignmentX(Component.CENTER_ALIGNMENT);
        remove.setAlignmentY(Component.CENTER_ALIGNMENT);
        colors.add(yellow);
        colors.add(cyan);
        colors.add(green);
        colors.add(orange);
        colors.add(pink);
        colors.add(red);
        colors.add(blue);
        colors.add(white);
        colors.add(black);
        colors.add(grey);
        JLabel label3 = new JLabel("Mask Type");
        JLabel label4 = new JLabel("ED Channel");
        yuv.setToolTipText(
            "Check to smooth all layers (YUV); uncheck to smooth only UV");
        // Selected matches filterLayers starting at YUV, so the checkbox and the field agree
        // before the first click.
        yuv.setSelected(true);
        yuv.setAlignmentY(Component.TOP_ALIGNMENT);

        label3.setAlignmentX(Component.CENTER_ALIGNMENT);
        label4.setAlignmentX(Component.CENTER_ALIGNMENT);
        maskSelector.setAlignmentX(Component.CENTER_ALIGNMENT);
        maskSelector.addItemListener(new ComboBoxHandler());
        EDChannelSelector.setAlignmentX(Component.CENTER_ALIGNMENT);
        EDChannelSelector.addItemListener(new ComboBoxHandler());
        rightUpDM.add(label3);
        rightUpDM.add(maskSelector);
        rightUpDR.add(label4);
        rightUpDR.add(EDChannelSelector);
        rightUpD.add(yuv);
        rightUpD.add(rightUpDM);
        rightUpD.add(rightUpDR);

        rightUpBox.add(rightUp);
        rightUpBox.add(Box.createVerticalGlue());
        rightUpBox.add(rightUpD);
        rightBox.add(rightUpBox);

        rightBox.add(Box.createVerticalGlue());
        rightBox.add(Box.createVerticalStrut(10));
        rightBox.add(controls);
        rightBox.add(Box.createVerticalGlue());
        rightBox.add(colors);
        rightBox.add(remove);

        // The three columns are added left to right; adding leftBox again moves it to the end,
        // where it is still first.
        mainCalib.add(leftBox);
        mainCalib.add(centerBox);
        mainCalib.add(rightBox);
        // The views are enabled here, but the constructor then disables the calibration controls
        // until a movie opens.
        rawCalib.setEnabled(true);
        segmCalib.setEnabled(true);
        colorPlane.setEnabled(true);
        classPlane.setEnabled(true);
        mainDisplay.setEnabled(true);

        return mainCalib;
    }

    JButton backLoc = new JButton(new ImageIcon("Back.gif"));
    JButton forwLoc = new JButton(new ImageIcon("Forw.gif"));
    JTextField rVx;
    JTextField rVy;
    JTextField rVth;
    JTextField rScanW;
    Display sensorVariance;
    Display performanceDisp;
    Display fieldDisplay;
    BufferedImage field;
    static final float fieldImgLength = 700.0F;
    static final float fieldLength = 4400.0F;
    static final float fieldWidth = 2900.0F;
    static final float goalWidth = 600.0F;

  // game's reference sizes  
  final static float goalDepth = 500.0f/2;
  /**
   * Half sizes in millimetres: each value is a full dimension divided by 2.
   */
  final static float lineWidth = 50.0f/2;
  final static float borderWidth = 210.0f/2;
  final static float triangleDimension = 600.0f/2;
  final static float keeperAreaWidth = 2000.0f/2;
  final static float keeperAreaLength = 1000.0f/2;
  final static float middleLine = 2200.0f;
  final static float robotWidth = 300.0f/2;
  final static float robotLength = 500.0f/2;
  final static float circleRadius = 300.0f/2;
  final static float ballRadius = 90.0f/2;

  /**
   * Indexed by marker number 0 to 5 (a shot's MID); MWX[k] and MWY[k] give the position used
   * when drawing marker k.
   */
  final static float [] MWX = {1450,-1450,1450,-1450,1450,-1450};
  /**
   * Marker k sits at (MWX[k], MWY[k]). After realToPixel, MWY is the horizontal screen axis, so
   * the ±2200 markers land on the two goal lines and the 0 pair at midfield, with MWX = 1450 on
   * the bottom edge and -1450 on the top edge.
   */
  final static float [] MWY = {-2200,-2200,0,0,2200,2200};

  // these are in pixels
  float bW, tD, // boundary width & triangle depth
    kAW, kAL, fL, fW, // keep-out area sizes, field sizes (fL=4.4m, fW=2.9m)
    gW, gD, lW, // goal width, depth, white lines width
    mL, rW, rL, cR; // middle line length, robot width and length, center circle radius

  /** used to draw the markers */
  Image markerPY = new ImageIcon("PY.gif").getImage();
  /**
   * setupLocalization draws the YP, GP and BP images on the strip above the field and PY, PG and
   * PB below it, at the left goal line, midfield and the right goal line.
   */
  Image markerYP = new ImageIcon("YP.gif").getImage(); 
  Image markerPB = new ImageIcon("PB.gif").getImage();
  Image markerBP = new ImageIcon("BP.gif").getImage();
  Image markerPG = new ImageIcon("PG.gif").getImage();
  Image markerGP = new ImageIcon("GP.gif").getImage();
  /**
   * Size of markerPY, used for every marker image and for the height of the strips above and below
   * the field.
   */
  int mIH = markerPY.getHeight(this), // marker image height
    mIW = markerPY.getWidth(this); // marker image width

  /**
   * Maps millimetre field coordinates to pixels of the field image; built at the end of
   * setupLocalization.
   */
  AffineTransform realToPixel; // real-to-pixel transforms
  Composite defComposite; // Default Composite

  //  for global/local localization window toggle;
  Vector logResult;
  /**
   * locLogOpen tells the log loader whether to reset the state a previous log left behind;
   * localized is cleared on each reload.
   */
  boolean locLogOpen = false;
  boolean localized = false;
  /**
   * Working values of the Java localizer; rDX, rDY and rDTH also serve absoluteLocalization as the
   * odometry summed since the last marker.
   */
  double rWX, rWY, rWTH, // relative world coordinates
  rDX, rDY, rDTH; // odometry accumulated since the last marker
  /**
   * Robot-frame positions of the reference marker ([0]) and of the second marker ([1]) used for a
   * two-marker position estimate.
   */
  double[] PX= new double[2],
  PY= new double[2];

  /**
   * One LocalizationShot per log step that produced output, in log order; locSlider indexes it.
   */
  Vector snapShotVec;
  /**
   * Sigma of a marker range reading, a·r² + b·r + c: at r = 1000 it is 83.3 - 33.3 + 100 = 150 mm,
   * and at r = 200 about 96.7 mm.
   */
  static double[] MSp = {8.333333333e-05, -0.03333333333, 100}; // Marker sigma function parameters
  /**
   * Lateral sigma is range × 1.1, so a marker at 1000 mm gives 1100 mm across the line of sight.
   */
  static double MSo = 1.1; // Marker lateral sigma factor
  /**
   * Lateral sigma floor: 100 × 1.1 / 0.2 = 550 mm, which applies to every range below 500 mm.
   */
  static double MSoMin = MSp[2]*MSo / 0.2;
  /**
   * π/36 rad is 5°, added in quadrature to the heading measurement spread.
   */
  static double MSa = Math.PI / 36; // Marker angle sigma

  /**
   * Odometry noise: along-track sigma 0.8 and cross-track sigma 0.5 times the step length, and
   * heading sigma 0.8 times the turn.
   */
  static double OSp = 0.8; // Odometry proportional sigma
  static double OSo = 0.5; // Odometry lateral sigma
  static double OSa = 0.8; // Odometry angle sigma (rate)
  /**
   * Heading noise per millimetre moved, 0.05° = 8.7e-4 rad, so a step adds heading variance even
   * without turning.
   */
  static double OSaMin = Math.toRadians(0.05);


  /**
   * Scale of the initial position sigma relative to the distance to the marker, and initial
   * heading sigma π/4, used when absoluteLocalization places the robot.
   */
  static double MInit = 0.3; // Marker based initial sigma for JavaLocalization
  static double MInitA = Math.PI/4; // Marker based initial angle sigma for JavaLocalization

  /**
   * Scalar heading filter: XTH is the heading, PTH its variance, and the m suffix marks the
   * predicted values before a correction.
   */
  double PTH; // P(THeta);
  double PTHm; // P(THeta) minus
  double XTHm, XTH, QTH, RTH, KTH, ZTH; // Various states/variables

  /**
   * Used as 2×2 matrices: covariance P, its prediction Pm, process and measurement noise Q and R,
   * gain K, rotations T and B, and the local noise L.
   */
  Matrix P = new Matrix(0),
  Pm = new Matrix(0),
  Q = new Matrix(0),
  R = new Matrix(0),
  K = new Matrix(0),
  I = new Matrix(1),
  L = new Matrix(0),
  T = new Matrix(0), // Transform matrix
  B = new Matrix(0);

  /**
   * Used as 2×1 column vectors: odometry step U, predicted and corrected position Xm and X,
   * measurement Z, and the four 1σ ellipse points varA to varD.
   */
  Matrix U = new Matrix(2),
  Xm = new Matrix(2),
  X = new Matrix(2),
  Z = new Matrix(2),
  varA = new Matrix(2),
  varB = new Matrix(2),
  varC = new Matrix(2),
  varD = new Matrix(2);

  Color cobalt = new Color(0, 170, 255);
  Color pearl = new Color(235, 235, 235);

  /**
   * Modes of relativeLocalization, alternated by localization's loop.
   */
  static final int PREDICT = 0;
  static final int CORRECT = 1;

  // no previous marker stored yet
  static final int UNINITIALIZED = 100;
  /**
   * Marker number that a localization packet uses for no marker seen; real markers are 0 to 5, the
   * indexes of MWX and MWY.
   */
  static final int NOT_A_MARKER = 10;
  /**
   * MID is the marker of the current correction; oldMID is the reference marker of
   * absoluteLocalization, UNINITIALIZED until one has been seen.
   */
  int MID, // Marker ID
  oldMID = UNINITIALIZED;


  // true: localization in Java, false: native localization
  private static boolean JavaLocalization = true;

  /**
   * Turns a parsed log into localization shots appended to result. The Java path runs
   * absoluteLocalization until a first position is found, then alternates Kalman predict and
   * correct steps; the native path hands every entry to RelativeNativeLocalization and records its
   * state after each one.
   */
  private void localization(Vector result, Vector log) {
    if (JavaLocalization){
      int mode = PREDICT;
      int l = log.size();
      int i;
      // Entries are fed to absoluteLocalization until it returns true; i then points at the marker
      // entry that placed the robot.
      for (i = 0; i<l ; i++){
        LogObject lO2 = (LogObject) log.elementAt(i);
        if (absoluteLocalization(lO2, result)){break;}
      }
      // Steps past that marker so it is not used again as a correction.
      i++;
      // relativeLocalization consumes an entry only in the step matching its type and otherwise
      // returns i unchanged, so each entry that runs without an exception yields one shot. For
      // Odom, Marker, Odom: PREDICT takes the first odometry, CORRECT the marker, PREDICT the
      // second odometry.
      while (i < l) { // alternate prediction and correction steps
        try {
          i = relativeLocalization(i, log, result, mode);
        } catch (Exception e) {
          e.printStackTrace();
          i++; // the entry whose step failed is skipped, so the same step is not retried forever
        }
        if (++mode > CORRECT) mode = PREDICT; 
      }
    } else{
      //  Native C Localization
      double[] stSh;
      int conf;
      int l = log.size();
      int i;
      // After each entry the native localizer returns a confidence and fills stSh: P row by row in
      // [0..3], X in [4..5], heading variance in [6] and heading in [7].
      RelativeNativeLocalization rNLoc = new RelativeNativeLocalization();
      rNLoc.reset();
      stSh=new double[8];
      for (i=0;i<l;i++){
	LogObject ilO2 = (LogObject) log.elementAt(i);
	LocalizationShot illoc = new LocalizationShot();
	if (ilO2.type.equals("Odom")){
          // Odometry par3 is a turn in milliradians; markers carry the bearing in par2, also in
          // milliradians, and the marker number in par3.
          rNLoc.setOdometry(ilO2.par1,ilO2.par2, ilO2.par3/1000.0);
	  illoc.Mrange = 0;
	}
	else {
          rNLoc.setMarker(ilO2.par1,ilO2.par2/1000.0, ilO2.par3);
	  illoc.MID = ilO2.par3;
	  illoc.Mrange = ilO2.par1;
	  // Same range sigma as the Java path: a·r² + b·r + c, stored squared as the marker's variance
	  // for drawing.
	  double s = ilO2.par1*ilO2.par1 * MSp[0]+ilO2.par1 * MSp[1] + MSp[2];
	  illoc.Mvar = s*s;
	}
	// Every entry, odometry or marker, gets a shot with the localizer's current state, so the
	// native log has one shot per entry.
	conf = rNLoc.localize(stSh);
	illoc.P = new Matrix(0);
	illoc.R = new Matrix(0);
	illoc.P.setElement(0,0,stSh[0]);
	illoc.P.setElement(0,1,stSh[1]);
	illoc.P.setElement(1,0,stSh[2]);
	illoc.P.setElement(1,1,stSh[3]);
	illoc.X = new Matrix(2);
	illoc.measuredPos = new Matrix(2);
	illoc.X.setElement(0,0,stSh[4]);
	illoc.X.setElement(1,0,stSh[5]);
	illoc.PTH=stSh[6];
	illoc.TH = stSh[7];
	// A zero confidence marks the shot as not localized, and the slider then draws only its
	// marker.
	illoc.localized = (conf!=0);
	result.add(illoc);
      }
    }
  }


  /**
   * Runs one Kalman step on log entry i and returns the index of the next entry to process. A
   * PREDICT step consumes odometry and a CORRECT step consumes a marker; when the entry's type
   * does not match the step, the state is carried across and i is returned unchanged. Throws when
   * a matrix operation fails.
   */
  private int relativeLocalization(int i, Vector log, Vector result, int mode) throws Exception {
    LogObject lO2 = (LogObject) log.elementAt(i);

    if (mode == PREDICT) {
      if (lO2.type.equals("Odom")) {
        rDTH = lO2.par3/1000.0; // par3 in milliradians to radians
        rDX = lO2.par1;
        rDY = lO2.par2;
        // Squared step length drives both the position noise and the per-millimetre heading noise.
        double sd2 = (rDX * rDX + rDY * rDY);
        double angle = Math.atan2(rDY, rDX);

        // prediction step
        XTHm = XTH + (rDTH);

        // Heading process noise. Example: a step of (100, 0) mm with a 100 mrad turn gives 7.6e-7
        // × 10000 + 0.01 × 0.64 ≈ 0.0076 + 0.0064 = 0.014.
        QTH = (OSaMin * OSaMin * sd2) + (rDTH * rDTH * OSa * OSa);
        PTHm = PTH + QTH;
        // B rotates the robot-frame step U into world axes using the predicted heading, which
        // already includes this step's turn.
        B.setElement(0,0,Math.cos(XTHm));
        B.setElement(0,1, -Math.sin(XTHm));
        B.setElement(1,0, Math.sin(XTHm));
        B.setElement(1,1, Math.cos(XTHm));

        U.setElement(0, 0, lO2.par1);
        U.setElement(1, 0, lO2.par2);

        // The position moves by the rotated step, and the variance grows by Q below.
        Xm = X.add(B.mul(U)); // _ - minus
        rWX = Xm.getElement(0, 0); // rWX -- relative world coordinates
        rWY = Xm.getElement(1, 0);
        rWTH = XTHm;

        // T turns the local noise into world axes along the step's direction. L holds variance
        // along and across the step: for a 100 mm step, sd2 = 10000, giving 0.64 × 10000 = 6400 (σ
        // 80 mm) along and 0.25 × 10000 = 2500 (σ 50 mm) across.
        T.setElement(0, 0, Math.cos(angle + XTHm));
        T.setElement(0, 1, -Math.sin(angle + XTHm));
        T.setElement(1, 0, Math.sin(angle + XTHm));
        T.setElement(1, 1, Math.cos(angle + XTHm));

        // diagonal elements are proportional to |x|^2+|y|^2
        L.setElement(0, 0, OSp * OSp * sd2);
        L.setElement(0, 1, 0);
        L.setElement(1, 0, 0);
        L.setElement(1, 1, OSo * OSo * sd2);
        // the equation for Q
        Q = T.mul(L).mul(T.trans());

        // the equation for P
        Pm = P.add(Q);

        // Prediction shots have Mrange 0, which tells the slider not to draw a marker.
        LocalizationShot predict = new LocalizationShot();
        predict.X = Xm;
        predict.P = Pm;
        predict.TH = XTHm;
        predict.PTH = PTHm;
        predict.Mrange = 0;
        predict.localized = true;
        result.add(predict);
        // Odometry consumed, so the caller moves to the next entry.
        return ++i;
      } else {
        // no prediction if we see a marker
        Pm = P;
        // Copying the posterior into the prediction lets the following CORRECT step start from the
        // current state; returning i unchanged hands this same marker entry to that step.
        Xm = X;
        XTHm = XTH;
        PTHm = PTH;
        rWX = Xm.getElement(0, 0);
        rWY = Xm.getElement(1, 0);
        rWTH = XTHm;
        return i;
      } // log element is either Odometry or a marker

    } // if a predict() step

    else { // a correct() step

      // A correction needs a marker; par1 is its range, par2 its bearing in milliradians and par3
      // its number.
      if (!lO2.type.equals("Odom")) {
        MID = lO2.par3; // marker ID

        // sigma = a*r*r + b*r + c
        double var=lO2.par1*lO2.par1 * MSp[0]+lO2.par1 * MSp[1] + MSp[2];

        // lateral sigma of the marker = r * MSo
        float sd1 = (float)(lO2.par1 * MSo);

        // lower bound for the lateral sigma
        if (sd1 < MSoMin) sd1 = (float)MSoMin;

        // Bearing from the marker to the predicted position. Z, set below, is the point at the
        // measured range along that line, so the position only moves toward or away from the
        // marker. Example: marker (1450, -2200), prediction (1450, -1000) and range 1000 give
        // angle π/2 and Z = (1450, -1200).
        double dX = Xm.getElement(0, 0) - MWX[MID];
        double dY = Xm.getElement(1, 0) - MWY[MID];
        // angle in world to marker
        double angle = Math.atan2(dY, dX);
        // Compute the system coordinates of the observed marker
        //  given the prediction
        Z.setElement(0, 0, MWX[MID] + lO2.par1 * Math.cos(angle));
        Z.setElement(1, 0, MWY[MID] + lO2.par1 * Math.sin(angle));
        // rotation matrix to system coordinates
        T.setElement(0, 0, Math.cos(angle));
        T.setElement(0, 1, -Math.sin(angle));
        T.setElement(1, 0, Math.sin(angle));
        T.setElement(1, 1, Math.cos(angle));

        // Marker (x,y) variance, rotated into world coordinates
        L.setElement(0, 0, var * var);
        // L holds the squared range sigma along the line of sight and the squared lateral sigma
        // across it; T·L·Tᵀ then rotates them into the marker's measurement covariance R in world
        // axes.
        L.setElement(0, 1, 0);
        L.setElement(1, 0, 0);
        L.setElement(1, 1, sd1 * sd1);
        // Covariance of marker
        R = T.mul(L).mul(T.trans());
        //  now, we compute the matrices for kalman correction step
        K = Pm.mul(Pm.add(R).inv());
        // Standard Kalman update with an identity observation, since Z is already a world
        // position: K = Pm(Pm + R)⁻¹, the state moves by K times Z - Xm, and the covariance
        // shrinks to (I - K)Pm.
        X = Xm.add(K.mul(Z.sub(Xm)));
        P = I.sub(K).mul(Pm);
        rWX = X.getElement(0, 0);
        rWY = X.getElement(1, 0);

        // expected angle
        dX = X.getElement(0, 0) - MWX[MID];
        // The expected heading comes from the corrected position: the bearing from the marker to
        // the robot plus π/2. The measured bearing is subtracted from it further down to give ZTH.
        dY = X.getElement(1, 0) - MWY[MID];
        angle = Math.PI / 2 + Math.atan2(dY, dX);

        // If the decomposition throws, the trace is printed and the lines below then fail on the
        // null results.
        Matrix eigenValues = null;
        Matrix eigenVectors = null;
        try {
          eigenValues = P.EigenValues();
          eigenVectors = P.EigenVectors();
        } catch (Exception e) {
          e.printStackTrace();
        }

        // square root of eigenvalues = std dev
        double eX = Math.sqrt(eigenValues.getElement(0, 0));
        double eY = Math.sqrt(eigenValues.getElement(1, 1));

        // orientation of the covariance ellipse
        double aa = Math.atan2(-eigenVectors.getElement(0, 1), eigenVectors.getElement(0, 0));
        //  A to B is along the second axis
        varA.setElement(0, 0, X.getElement(0, 0) - eY * Math.sin(aa));
        // A and B lie 1σ along the second ellipse axis on either side of X, C and D 1σ along the
        // first; the bearings from the marker to these four points are compared with the bearing
        // to X.
        varA.setElement(1, 0, X.getElement(1, 0) + eY * Math.cos(aa));
        varB.setElement(0, 0, X.getElement(0, 0) + eY * Math.sin(aa));
        varB.setElement(1, 0, X.getElement(1, 0) - eY * Math.cos(aa));
        //  C to D is along the first axis 
        varC.setElement(0, 0, X.getElement(0, 0) + eX * Math.cos(aa));
        varC.setElement(1, 0, X.getElement(1, 0) + eX * Math.sin(aa));
        varD.setElement(0, 0, X.getElement(0, 0) - eX * Math.cos(aa));
        varD.setElement(1, 0, X.getElement(1, 0) - eX * Math.sin(aa));

        // angles between A, B, C, D and the marker
        // are a crude way of setting the variance at theta
        double angle1 = Math.atan2(dX, dY);
        // These atan2 calls take (x, y) in that order, measuring bearings from the +y axis; only
        // differences between them are used, so they just need to match angle1's convention.
        double angle2 = Math.atan2(varA.getElement(0, 0) - MWX[MID], varA.getElement(1, 0) - MWY[MID]);
        double angle3 = Math.atan2(varB.getElement(0, 0) - MWX[MID], varB.getElement(1, 0) - MWY[MID]);
        double angle4 = Math.atan2(varC.getElement(0, 0) - MWX[MID], varC.getElement(1, 0) - MWY[MID]);
        double angle5 = Math.atan2(varD.getElement(0, 0) - MWX[MID], varD.getElement(1, 0) - MWY[MID]);

        // the largest of the differences
        // angle1-angle2(A) // angle1-angle3(B) // angle1-angle4(C) // angle1-angle5(D)
        double[] ang = new double[4] ;

        // Corner cases where the angles wrap around +/-PI
        if (angle1 -angle2 > Math.PI){angle1 = angle1-2*Math.PI;}
        else if (angle2-angle1 > Math.PI){angle2 = angle2-2*Math.PI;}
        // Each pair is first brought within π of the other. Example: angle1 = 3.1 and angle2 =
        // -3.1 differ by 6.2 > π, so angle1 becomes 3.1 - 2π ≈ -3.18 and the difference is about
        // 0.083 rad.
        if (angle1 > angle2) ang[0] = angle1-angle2;
        else ang[0] = angle2-angle1;
        if (angle1 -angle3 > Math.PI){angle1= angle1-2*Math.PI;}
        else if (angle3-angle1 > Math.PI){angle3 = angle3-2*Math.PI;}
        if (angle1 > angle3) ang[1] = angle1 - angle3;
        else ang[1] = angle3-angle1;
        if (angle1 -angle4 > Math.PI){angle1= angle1-2*Math.PI;}
        else if (angle4-angle1 > Math.PI){angle4 = angle4-2*Math.PI;}
        if (angle1 > angle4) ang[2] = angle1 - angle4;
        else ang[2] = angle4-angle1;
        if (angle1 -angle5 > Math.PI){angle1= angle1-2*Math.PI;}
        else if (angle5-angle1 > Math.PI){angle5 = angle5-2*Math.PI;}
        if (angle1 > angle5) ang[3] = angle1 - angle5;
        else ang[3] = angle5-angle1;

        // The widest bearing spread of the four points serves as the heading sigma of the
        // measurement.
        double sdA=ang[0];
        for (int iAng = 1; iAng < 4; iAng++){
          if (ang[iAng]>sdA)sdA = ang[iAng];
        }

        // Angle Correction
        ZTH = angle-(lO2.par2)/1000.0; // angle in radians of phys coordinate to marker

        // Covariance of angle measurement
        RTH = sdA * sdA + (MSa) * (MSa);

        // Scalar Kalman update of the heading, where RTH is the spread squared plus MSa² ≈ 0.0076.
        // Example: PTHm 0.1 and RTH 0.05 give KTH ≈ 0.667 and PTH ≈ 0.033.
        KTH = PTHm / (PTHm + RTH);
        PTH = (1 - KTH) * PTHm;
        // Unwraps the innovation. Example: ZTH = 3.0 and XTHm = -3.0 differ by 6.0 > π, so ZTH
        // becomes 3.0 - 2π ≈ -3.28 and the heading moves by KTH × -0.28.
        if (ZTH - XTHm > Math.PI) {
          ZTH = ZTH - 2 * Math.PI;
        } else if (XTHm - ZTH > Math.PI) {
          XTHm = XTHm - 2 * Math.PI;
        }
        // The result is not wrapped back into (-π, π], so the heading can drift past ±π over many
        // corrections; the unwrapping above keeps the innovations small anyway.
        XTH = XTHm + KTH * (ZTH - XTHm); // new measurement
        rWTH = XTH;

        // Correction shots carry the measured position Z, its covariance R, the marker number and
        // range, so the slider draws the marker circle and the measurement ellipse.
        LocalizationShot las = new LocalizationShot();
        las.X = X;
        las.P = P;
        las.R = R;
        las.TH = XTH;
        las.PTH = PTH;
        las.measuredPos = new Matrix(Z);
        las.MID = MID;
        las.Mrange = lO2.par1;
        double s = lO2.par1 * lO2.par1 * MSp[0] + lO2.par1 * MSp[1] + MSp[2];
        las.Mvar = s*s;
        las.localized = true;
        result.add(las);
        return ++i;
      }
      // Odometry reading: no correction
      else {
        // An odometry entry reaching the CORRECT step takes the prediction as the posterior and
        // returns i unchanged, so the next PREDICT step consumes this same entry.
        P = Pm;
        X = Xm;
        XTH = XTHm;
        PTH = PTHm;
        rWX = X.getElement(0, 0);
        rWY = X.getElement(1, 0);
        rWTH = XTH;
        return i;
      }

    } // if a correct() step
  } // relativeLocalization()
  /**
   Accumulates the odometry until markers are seen. When a second, different
   marker is seen with little odometry since the first one, the position and
   heading in absolute world coordinates are computed from the two markers.

   @return (true) if the localization occured
   (false) if no localization occured
   */
  private boolean absoluteLocalization(LogObject lO2, Vector result){
    // Marker entries give the marker's position in the robot frame as (-r·sin b, r·cos b); for
    // example r = 1000 and b = 0 give (0, 1000). Every marker entry adds a shot; odometry only
    // adds to the running sums.
    if (!"Odom".equals(lO2.type)){
      // positive X to the robot's left
      if (oldMID != UNINITIALIZED){
        // Seeing the reference marker again refreshes its robot-frame position and restarts the
        // odometry sum; oldMID stays.
        if(oldMID == lO2.par3){
          PX[0] =  -lO2.par1 * Math.sin(lO2.par2/1000.0); //mW (marker world) X
          PY[0] =  lO2.par1 * Math.cos(lO2.par2/1000.0);  //mW (marker world) Y
          rDTH=0; rDX = 0; rDY = 0;
          LocalizationShot las = new LocalizationShot();
          las.localized = false;
          las.MID = oldMID;
          las.Mrange = lO2.par1;
          double s = lO2.par1*lO2.par1 * MSp[0]+lO2.par1 * MSp[1] + MSp[2];
          las.Mvar = s*s;
          result.add(las);
          return false;
        }
        // small odometry since the previous marker (turn below 20 degrees)
        else if (Math.sqrt(rDX*rDX+rDY*rDY)<100.0 && Math.abs(rDTH)<Math.toRadians(20)){
          // The odometry test uses sums of absolute x and y steps, so back-and-forth motion counts
          // toward the 100 mm limit even when it cancels out.
          PX[1] =  -lO2.par1 * Math.sin(lO2.par2/1000.0); //mW (marker world) X
          PY[1] =  lO2.par1 * Math.cos(lO2.par2/1000.0);  //mW (marker world) Y
          int mID = lO2.par3;
          // Cartesian World Coordinates
          double m0x = PX[0];
          double m0y = PY[0];
          double m1x = PX[1];
          double m1y = PY[1];
          // Cartesian Field Coordinates -- 
          // ignore possibility of same coordinates
          double m00x = MWX[mID];
          double m00y = MWY[mID];
          double m01x = MWX[oldMID];
          double m01y = MWY[oldMID];

          // With d the new minus the old marker in the robot frame and D the same difference in
          // world coordinates, the code solves [[dx, -dy], [dy, dx]]·(aC, aS) = D for the rotation
          // taking d onto D, scaled by any range error. Example: d = (0, 1000) and D = (-1000, 0)
          // give aC = 0, aS = 1, a quarter turn.
          double mXdf = m1x-m0x;
          double mYdf = m1y-m0y;
          double mXMdf = m00x-m01x;
          double mYMdf = m00y-m01y;
          Matrix mM = new Matrix(0);
          mM.setElement(0,0,mXdf);
          mM.setElement(0,1,-mYdf);
          mM.setElement(1,0,mYdf);
          mM.setElement(1,1,mXdf);

          Matrix mV = new Matrix(2);
          mV.setElement(0,0,mXMdf);
          mV.setElement(1,0,mYMdf);
          Matrix mse=null;
          try{
            mse = mM.inv().mul(mV);
          }catch(Exception e){e.printStackTrace();}
          double aC = mse.getElement(0,0);
          double aS = mse.getElement(1,0);
          // The robot's world position is the new marker's world position minus the rotated
          // robot-frame vector to that marker; the heading is the rotation angle atan2(aS, aC).
          rWX = m00x-aC*m1x+aS*m1y;
          rWY = m00y-aS*m1x-aC*m1y;
          m00x = MWX[mID];
          m00y = MWY[mID];
          double dX = rWX-m00x;
          double dY = rWY-m00y;
          // Initial position variance grows with the square of the distance to the marker: at 1000
          // mm it is 0.09 × 10⁶ = 90000, a σ of 300 mm. The heading variance starts at (π/4)² ≈
          // 0.62.
          double PVar = dX*dX+dY*dY;
          rWTH = Math.atan2(aS,aC);
          P.setElement(0,0,MInit*MInit*PVar);
          P.setElement(1,0,0);
          P.setElement(0,1,0);
          P.setElement(1,1,MInit*MInit*PVar);
          X.setElement(0,0,rWX);
          X.setElement(1,0,rWY);
          PTH = MInitA * MInitA;
          XTH = rWTH;
          LocalizationShot las = new LocalizationShot();
          las.X = X;
          las.P = P;
          las.measuredPos = new Matrix(2);
          las.R = new Matrix(0);
          las.TH = XTH;
          las.PTH = PTH;
          las.MID = mID;
          las.Mrange = lO2.par1;
          double var = lO2.par1 * lO2.par1 * MSp[0]+lO2.par1 * MSp[1] + MSp[2];
          las.Mvar = var*var;
          las.localized = true;
          result.add(las);
          return true;
        }// small odometry between two different markers
        else{
          // Too much movement since the reference marker: this different marker becomes the new
          // reference and the odometry sum restarts.
          PX[0] =  -lO2.par1 * Math.sin(lO2.par2/1000.0); //mW (marker world) X
          PY[0] =  lO2.par1 * Math.cos(lO2.par2/1000.0);  //mW (marker world) Y
          oldMID = lO2.par3;
          rDTH=0; rDX = 0; rDY = 0;
          LocalizationShot las = new LocalizationShot();
          las.localized = false;
          las.MID = oldMID;
          las.Mrange = lO2.par1;
          double s = lO2.par1*lO2.par1 * MSp[0]+lO2.par1 * MSp[1] + MSp[2];
          las.Mvar = s*s;
          result.add(las);
          return false;
        } // different marker, with big odometry
      }

      else{
        // First marker of the log: it becomes the reference and the odometry sum starts from zero.
        PX[0] =  -lO2.par1 * Math.sin(lO2.par2/1000.0); //mW (marker world) X
        PY[0] =  lO2.par1 * Math.cos(lO2.par2/1000.0);  //mW (marker world) Y
        oldMID = lO2.par3;
        rDTH=0; rDX = 0; rDY = 0;
        LocalizationShot las = new LocalizationShot();
        las.localized = false;
        las.MID = oldMID;
        las.Mrange = lO2.par1;
        double s = lO2.par1*lO2.par1 * MSp[0]+lO2.par1 * MSp[1] + MSp[2];
        las.Mvar = s*s;
        result.add(las);
        return false;
      } // no previous marker stored
    } // lO2 is a marker
    else {
      // Odometry before the first position estimate only accumulates; it produces no shot.
      rDX += Math.abs(lO2.par1);
      rDY += Math.abs(lO2.par2);
      rDTH += lO2.par3/1000.0; // par3 in milliradians to radians
      return false;
    }        
  } // end absoluteLocalization

  /** draw in real coords.
   @param x, y are the marker position
   @param r is the circle radius
   @param var is the variance, its square root gives the stroke width
   */
  private void drawMarker(Graphics2D g, double x, double y, double r, double var){
    // Draws in millimetre field coordinates through realToPixel, so the stroke width sqrt(var) is
    // in millimetres too: a variance of 22500 gives a 150 mm pen, about 21 pixels at 7 mm per
    // pixel.
    g.setTransform(realToPixel);
    g.setColor(Color.red);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.35f) );
    float sD = (float)Math.sqrt(var);
    BasicStroke pen = new BasicStroke(sD);
    g.setStroke(pen);
    Ellipse2D.Double markerCl = 
    new Ellipse2D.Double(x-r, y-r, 2*r, 2*r);
    g.draw(markerCl); // marker
  }

  /**
   * Fills the 1σ ellipse of a 2×2 covariance around Position in colour c at 65% opacity. eX and eY
   * are full widths 2√λ, so λ = 10000 gives a 200 mm wide ellipse reaching 100 mm to each side.
   * The transform rotates about the centre by an angle taken from the eigenvector matrix.
   */
  private void drawCovariance(
    Graphics2D g, Color c, Matrix Position, Matrix PositionCovariance){
    AffineTransform at = new AffineTransform(realToPixel);  
    double vX = Position.getElement(0,0), vY = Position.getElement(1,0);
    double eX, eY, angle;
    Matrix eigenValues=null, eigenVectors=null;
    try{
      eigenValues = PositionCovariance.EigenValues();
      eigenVectors = PositionCovariance.EigenVectors();
    }catch(Exception e){e.printStackTrace();}

    // If the decomposition threw, these calls fail on the null results and the exception leaves
    // the method.
    eX = 2* Math.sqrt(eigenValues.getElement(0,0));
    eY = 2* Math.sqrt(eigenValues.getElement(1,1));
    angle = Math.atan2(-eigenVectors.getElement(0,1), eigenVectors.getElement(0,0));

    // Translate, rotate and translate back turns the ellipse about its own centre rather than
    // about the field origin.
    at.translate(vX,vY);
    at.rotate(angle);
    at.translate(-vX,-vY);
    g.setTransform(at);
    g.setColor(c);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.65f) );
    Ellipse2D.Double cv =
    new Ellipse2D.Double(vX-eX/2,vY-eY/2,eX,eY);
    g.fill(cv);
  }

   /**
    * Fills a 90 mm ball (radius 45) at (vX, vY) in field coordinates, fully opaque.
    */
   private void drawBall(Graphics2D g, double vX, double vY){
    g.setTransform(realToPixel);
    g.setColor(Color.orange);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1f) );
    Ellipse2D.Double circ =
    new Ellipse2D.Double(vX-ballRadius,vY-ballRadius,2*ballRadius,2*ballRadius);
    g.fill(circ);
  }

  // Draws the robot and its position including variance.
  private void drawRobot(Graphics2D g, double x, double y, double deg, double var)
  {
    // The body is a 150 × 250 mm rectangle centred on (x, y) and rotated by deg radians about that
    // centre. The heading wedge has a 500 mm diameter, is centred on (x, y + 125), the middle of
    // one short side, and opens from there along +y before rotation.
    AffineTransform newAT = new AffineTransform(realToPixel);

    newAT.translate(x, y);
    newAT.rotate(deg);
    newAT.translate(-x, -y);
    g.setTransform(newAT);

    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
    g.setColor(Color.darkGray);
    g.fill(new Rectangle2D.Double(x-75, y-125, 150, 250));

    g.setColor(Color.blue);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
    double radius = 500.0,
      a1 = deg*180/Math.PI,
      a2 = 2*Math.sqrt(var)*180/Math.PI;
    // The wedge spans 2σ in degrees, at least 1°; for example var 0.01 gives σ 0.1 rad and a wedge
    // of about 11.5°.
    if (a2 < 1) a2 = 1;
    g.fill(new Arc2D.Double(new Rectangle2D.Double(x-radius/2, y+(250-radius)/2, radius, radius),
                            -90-a2/2, a2, Arc2D.PIE));

    return;
  } // end, drawRobot()

  // Sets up the Localization tab.
  private JPanel setupLocalization()
  {
    // Builds the Localization tab: robot parameter fields, sensor and performance displays,
    // playback controls, and the field map. The map is drawn once into field in pixel coordinates,
    // and realToPixel is then set up so later drawing can use millimetres. Returns the assembled
    // panel.
    mainLocal = new JPanel();
    mainLocal.setBorder(new EtchedBorder());
    mainLocal.setLayout(new BoxLayout(mainLocal, BoxLayout.X_AXIS));

    lLocBox = new JPanel();
    lLocBox.setBorder(new EtchedBorder());
    lLocBox.setLayout(new BoxLayout(lLocBox, BoxLayout.Y_AXIS));

    locSlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 0);
      locSlider.setName("locSlider");
      locSlider.addChangeListener(new SliderHandler());

    backLoc.setActionCommand("BackLoc");
    backLoc.addActionListener(new ButtonHandler());
    backLoc.setToolTipText("Back");
    backLoc.setDisabledIcon(new ImageIcon("BackD.gif"));
    backLoc.setPressedIcon(new ImageIcon("BackS.gif"));

    forwLoc.setActionCommand("ForwardLoc");
    forwLoc.addActionListener(new ButtonHandler());
    forwLoc.setToolTipText("Forward");
    forwLoc.setDisabledIcon(new ImageIcon("ForwD.gif"));
    forwLoc.setPressedIcon(new ImageIcon("ForwS.gif"));

    locPlayback = new JPanel();
    locPlayback.setBorder(new TitledBorder(new EtchedBorder(), "Playback Control"));
    locPlayback.setLayout(new BoxLayout(locPlayback, BoxLayout.X_AXIS));

    locRobotParams = new JPanel();
    locRobotParams.setBorder(new TitledBorder(new EtchedBorder(), "Robot Parameters"));
    locRobotParams.setLayout(new BoxLayout(locRobotParams, BoxLayout.X_AXIS));
    // The four text fields are only laid out here; no handler reads them.
    rVx = new JTextField(2);
    rVy = new JTextField(2);
    rVth = new JTextField(2);
    rScanW = new JTextField(3);
    JPanel lg1 = new JPanel();
    lg1.setLayout(new BoxLayout(lg1, BoxLayout.Y_AXIS));
      JLabel l1 = new JLabel("Vx:");
      JLabel l2 = new JLabel("(cm/s)");
      lg1.add(l1); lg1.add(l2);
    JPanel lg2 = new JPanel();
    lg2.setLayout(new BoxLayout(lg2, BoxLayout.Y_AXIS));
      JLabel l4 = new JLabel("Vy:");
      JLabel l5 = new JLabel("(cm/s)");
      lg2.add(l4); lg2.add(l5);
    JPanel lg3 = new JPanel();
    lg3.setLayout(new BoxLayout(lg3, BoxLayout.Y_AXIS));
      JLabel l7 = new JLabel("Vth:");
      JLabel l8 = new JLabel("(deg/s)");
      lg3.add(l7); lg3.add(l8);
    JPanel lg4 = new JPanel();
    lg4.setLayout(new BoxLayout(lg4, BoxLayout.Y_AXIS));
      JLabel l10 = new JLabel("Scan");
      JLabel l11 = new JLabel("Width:");
      JLabel l12 = new JLabel("(deg)");
      lg4.add(l10); lg4.add(l11); lg4.add(l12);
    locRobotParams.add(Box.createHorizontalGlue());
    locRobotParams.add(lg1); locRobotParams.add(rVx);
    locRobotParams.add(Box.createHorizontalStrut(10));
    locRobotParams.add(lg2); locRobotParams.add(rVy);
    locRobotParams.add(Box.createHorizontalStrut(10));
    locRobotParams.add(lg3); locRobotParams.add(rVth);
    locRobotParams.add(Box.createHorizontalStrut(10));
    locRobotParams.add(lg4); locRobotParams.add(rScanW);

    locSensor = new JPanel();
    locSensor.setBorder(new TitledBorder(new EtchedBorder(), "Sensor Model"));
    locSensor.setLayout(new BoxLayout(locSensor, BoxLayout.Y_AXIS));
    // The display is capped at its preferred size so the box layout does not stretch it.
    sensorVariance = new Display(300, 200, 1.0f);
    sensorVariance.getContainer().setMaximumSize(sensorVariance.getPreferredSize());
    locSensor.add(sensorVariance);

    // Labelled block that only scopes the odometry panel's local variables; the panel it builds is
    // not added to the tab.
    locODOM: {
      locOdometry = new JPanel();
      locOdometry.setBorder(new TitledBorder(new EtchedBorder(), "Odometry Model"));
      locOdometry.setLayout(new BoxLayout(locOdometry, BoxLayout.Y_AXIS));
        JPanel odomVB = new JPanel();
        JPanel odomSB = new JPanel();
        odomVB.setLayout(new BoxLayout(odomVB, BoxLayout.Y_AXIS));
        odomSB.setLayout(new BoxLayout(odomSB, BoxLayout.Y_AXIS));
      JPanel lUDE_VA = new JPanel();
      JLabel odomErr = new JLabel("Uniform Distribution Error: (%of movement)"); 
      JPanel lMB = new JPanel(); // constant movement bias
      JLabel odomVar = new JLabel("Constant Movement Bias: (deg)"); 
          lUDE_VA.setLayout(new BoxLayout(lUDE_VA, BoxLayout.X_AXIS));
          lMB.setLayout(new BoxLayout(lMB, BoxLayout.X_AXIS));
    } // end locODOM

    locPERFORMANCE: {
      locPerformance = new JPanel();
      locPerformance.setBorder(new TitledBorder(new EtchedBorder(), "Performance"));
      locPerformance.setLayout(new BoxLayout(locPerformance, BoxLayout.Y_AXIS));
      performanceDisp = new Display(300, 200, 1.0f);
      performanceDisp.getContainer().setMaximumSize(performanceDisp.getPreferredSize());
      locPerformance.add(performanceDisp);
    } // end locPERFORMANCE

    locControls = new JPanel();
    locControls.setBorder(new EtchedBorder());
    locControls.setLayout(new BoxLayout(locControls, BoxLayout.X_AXIS));
    locControls.add(Box.createHorizontalGlue());
    locControls.add(backLoc);
    locControls.add(locSlider);  
    locControls.add(forwLoc);
    locControls.add(Box.createHorizontalGlue());

    lLocBox.add(locRobotParams);
    lLocBox.add(Box.createVerticalGlue());
    lLocBox.add(locSensor);
    lLocBox.add(Box.createVerticalGlue());

    lLocBox.add(locPerformance);
    lLocBox.add(Box.createVerticalGlue());

    lLocBox.add(Box.createVerticalGlue());
    locPlayback.add(locControls);

    rLocBox = new JPanel();
    rLocBox.setBorder(new EtchedBorder());
    rLocBox.setLayout(new BoxLayout(rLocBox, BoxLayout.Y_AXIS));

    // scale = 4900 / 700 = 7 mm per pixel; every field size below is divided by it, for example fL
    // = 4400 / 7 ≈ 628.6 and bW = 105 / 7 = 15 pixels.
    float quarterFieldWidth = 4900f, // width in millimeters
      tmpFieldWidth = 700f, // temporary width in pixels
      scale = quarterFieldWidth / tmpFieldWidth; // we define how much to scale
    bW = 105f / scale;
    tD = 300f / scale;
    kAW = 1000f / scale;
    kAL = 500f / scale;
    fL = 4400f / scale;
    fW = 2900f / scale;
    gW = 600f / scale;
    gD = 250f / scale;
    lW = 25f / scale;
    mL = 2200f / scale;
    rW = 150f / scale;
    rL = 250f / scale;
    cR = 150f / scale;

    // The image is the field height plus one marker height above and below, the strips where the
    // marker images are drawn.
    field = new BufferedImage((int)tmpFieldWidth, (int)(fW + 2*mIH), BufferedImage.TYPE_INT_ARGB);
    fieldDisplay = new Display((int)tmpFieldWidth, (int)(fW + 2*mIH), 1.0f);

    rLocBox.add(locPlayback);
    rLocBox.add(Box.createVerticalGlue());
    rLocBox.add(fieldDisplay);
    rLocBox.add(Box.createVerticalGlue());


    // The map is drawn in pixels with no transform; realToPixel applies only to later drawing on
    // copies of this image.
    Graphics2D g = field.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // draw main field
    g.setColor(getBackground());
    g.fill(new Rectangle2D.Float(0, 0, tmpFieldWidth, (fW + 2*mIH)));
    g.setColor(Color.green.darker());
    // The playing area starts one goal depth (gD) from the left, leaving room for the left goal,
    // and one marker height from the top.
    g.fill(new Rectangle2D.Float(gD, mIH, fL, fW)); // draw field
    // draw keep-out areas
    g.setColor(Color.white);
    g.setStroke(new BasicStroke(lW));
    // Keep-out rectangles are inset by half the line width, so the stroke stays inside their
    // nominal outline.
    g.draw(new Rectangle2D.Float(gD + bW - lW/2, mIH + fW/2 - kAW/2 + lW/2,
      kAL - lW, kAW - lW));
    g.draw(new Rectangle2D.Float(fL + gD + 3*lW/2 - kAL - bW, mIH + fW/2 - kAW/2 + lW/2,
      kAL - lW, kAW - lW));
    g.draw(new Line2D.Float(gD + mL, lW/2 + mIH, gD + mL, mIH + fW - lW/2));
    g.draw(new Ellipse2D.Float(gD + fL/2 - cR, mIH + fW/2 - cR, 2*cR, 2*cR));

    // A border of width bW inside the field edge, drawn as a rectangle inset by half its stroke.
    g.setColor(pearl);
    g.setStroke(new BasicStroke(bW));
    g.draw(new Rectangle2D.Float(gD + bW/2, mIH + bW/2, fL - bW, fW - bW));

    // draw goals and their boundaries
    g.setColor(Color.yellow);
    // Goals extend gD pixels outside the field at both ends, centred vertically.
    g.fill(new Rectangle2D.Float(0, mIH + fW/2 - gW/2, gD, gW)); // left goal
    g.setColor(Color.cyan.darker());
    g.fill(new Rectangle2D.Float(fL + gD, mIH + fW/2 - gW/2, gD, gW)); // right goal

    // goal boundaries
    g.setColor(Color.green.darker());
    // Field-coloured strips over the border in front of each goal mouth, with goal lines drawn on
    // top.
    g.fill(new Rectangle2D.Float(gD, mIH + fW/2 - gW/2, bW, gW));
    g.fill(new Rectangle2D.Float(fL + gD - bW, mIH + fW/2 - gW/2, bW, gW));
    // draw goal lines
    g.setColor(Color.white);
    g.setStroke(new BasicStroke(lW));
    g.draw(new Line2D.Float(gD + bW - lW/2, mIH + fW/2 - gW/2 + lW/2,
                            gD + bW - lW/2, mIH + fW/2 + gW/2 - lW/2));
    g.draw(new Line2D.Float(fL + gD - bW + lW/2, mIH + fW/2 - gW/2 + lW/2,
                            fL + gD - bW + lW/2, mIH + fW/2 + gW/2 - lW/2));
    // draw boundary triangles
    GeneralPath LE_T = new GeneralPath(),
                RE_T = new GeneralPath(),
                LW_T = new GeneralPath(),
                RW_T = new GeneralPath();
    g.setColor(Color.white);

    //LE: leftEast, LW: leftWest, RE: rightEast, RW: rightWest    
    RE_T.moveTo(gD + fL, mIH);
    // Each corner triangle starts at the field corner and reaches bW + tD along one edge and tD
    // beyond the border along the other.
    RE_T.lineTo(gD + fL - bW - tD, mIH + bW);
    RE_T.lineTo(gD + fL - bW, mIH + bW + tD);
    RE_T.closePath();

    LE_T.moveTo(gD, mIH);
    LE_T.lineTo(gD + bW + tD, mIH + bW);
    LE_T.lineTo(gD + bW, mIH + bW + tD);
    LE_T.closePath();

    RW_T.moveTo(gD + fL, fW + mIH);
    RW_T.lineTo(gD + fL - bW - tD, fW + mIH - bW);
    RW_T.lineTo(gD + fL - bW, fW + mIH - bW - tD);
    RW_T.closePath();

    LW_T.moveTo(gD, fW + mIH);
    LW_T.lineTo(gD + bW + tD, fW + mIH - bW);
    LW_T.lineTo(gD + bW, fW + mIH - bW - tD);
    LW_T.closePath();

    g.fill(RE_T);
    g.fill(LE_T);
    g.fill(RW_T);
    g.fill(LW_T);

    // Draw color markers
    g.drawImage(markerYP, AffineTransform.getTranslateInstance(gD - mIW/2.0, 0), this);
    // Each image is centred horizontally on its x by subtracting half its width; the top row sits
    // at y 0 and the bottom row at fW + mIH.
    g.drawImage(markerPY, AffineTransform.getTranslateInstance(gD - mIW/2.0, fW + mIH), this);

    g.drawImage(markerGP, AffineTransform.getTranslateInstance(gD + fL/2.0 - mIW/2.0, 0), this);
    g.drawImage(markerPG, AffineTransform.getTranslateInstance(gD + fL/2.0 - mIW/2.0, fW + mIH), this);

    g.drawImage(markerBP, AffineTransform.getTranslateInstance(gD + fL - mIW/2.0, 0), this);
    g.drawImage(markerPB, AffineTransform.getTranslateInstance(gD + fL - mIW/2.0, fW + mIH), this);

    AffineTransform swapXY = new AffineTransform(0.0, 1.0, 1.0, 0, 0, 0),
      scaleDown = AffineTransform.getScaleInstance(1.0/scale, 1.0/scale),
      translate = AffineTransform.getTranslateInstance(gD + fL/2.0, mIH + fW/2.0);
    // the order of concatenation is counter-intuitive as one should expect scale - rotate - translate

    realToPixel = new AffineTransform();
    // concatenate applies the newest transform first, so a field point is scaled to pixels, then
    // has x and y swapped, then is shifted to the field centre. Marker 0 at (1450, -2200) becomes
    // (207.1, -314.3), then (-314.3, 207.1), then (gD, mIH + fW), the corner where markerPY is
    // drawn.
    realToPixel.concatenate(translate);
    realToPixel.concatenate(swapXY);
    realToPixel.concatenate(scaleDown);

    // field itself is never drawn on again; main and the locSlider handler paint on copies of it.
    fieldDisplay.draw(field);
    mainLocal.add(lLocBox);
    mainLocal.add(Box.createHorizontalGlue());
    mainLocal.add(rLocBox);

    return mainLocal;
  } // end setupLocalization()

  /**
   * Adds the three tabs, then switches the engine to CUBE_RAW. setSelectedIndex fires
   * ComboBoxHandler, which already sets classificationMode and classifies the one-byte placeholder
   * buffer; the assignment below stores the same value. A failed look-and-feel switch leaves the
   * default one.
   */
  private void setupGUI()
  {
    frameContainer = getContentPane();
    mainContainer = new JTabbedPane();

    mainContainer.addTab("Calibration", setupCalibration());
    mainContainer.addTab("Image Processing", setupMonitor());
    mainContainer.addTab("Localization", setupLocalization());

    frameContainer.add(mainContainer);

    classificationSelector.setSelectedIndex(CUBE_RAW);
    classificationMode = CUBE_RAW;

    try
    {
      UIManager.setLookAndFeel(metalLF);
      SwingUtilities.updateComponentTreeUI(this);
    }
    catch(Exception e)
    {
      ;
    } // end try-catch

    // Because the constructor sets DO_NOTHING_ON_CLOSE, this listener is the only thing that
    // closes the window. It hands closing to exitProcedure, which asks before it ends.
    addWindowListener(new AIBOVisionWindowListener(this));
  } // end setupGUI()

  /**
   * Builds the tabs, then the menus, shows the window and disables the calibration controls until
   * a movie is opened. The title given here is replaced when a movie or colour table is opened or
   * saved.
   */
  public AIBOVision()
  {
    super("AIBO Vision 2.0 - Demo Team");

    setupGUI();
    setupMenu();

    setSize(WIDTH, HEIGHT);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    validate();
    pack();
    show();

    // Disabling after show leaves the colour, smoothing and frame controls inert while
    // filteredBuffer still holds the placeholder.
    enableCalibrationPane(false);
  } // end AIBOVision()

////////////////////////////////////////////////////////////////////////////////////////

public static void main(String[] args) throws Exception
	{ 
        // Builds the window before semaphore and flagLock exist, then starts updater, loads
        // filters.cfg and properties.cfg, and enters an endless loop. Each pass waits for a
        // connect dialog, opens the socket and runs the stream loop chosen by segmented and
        // localConnect until connected turns false.
        aibo 		= new AIBOVision();
        // Both locks are created here, after the window, and are never replaced afterwards.
        semaphore   = new Object();
        flagLock   = new Object();

        // Set and start the stream shower.
        updater = new ScreenUpdater(aibo);
        // Started before the configuration files are read, so it runs before the filters exist.
        updater.start();

       // set up filter-related stuff.
        //--------------------------------------------------------------------------------
        final int STR_LEN = 256;
        final int NUM_STR = 256;
        // Opening in "rw" mode creates the file when it is missing, so a length of 0 means the
        // file is new or empty.
        RandomAccessFile filtersFile = new RandomAccessFile("filters.cfg", "rw");
        char[][] input  = new char[NUM_STR][STR_LEN];
        int[] lengths   = new int[NUM_STR];
        // input holds up to 256 names of up to 256 characters; lengths[k] is the length of name k
        // and chain[k] marks a name joined to the one before by '+'.
        int next        = 0; // how many and how big char arrays are filled
        boolean[] chain = new boolean[NUM_STR];
        int noFilters   = 0; // how many of them are not chained; filterNames[] also
                             // holds the chained filters
        int i;
        // Parses the file character by character. Example: "A+B\nC\n" gives names A, B and C with
        // chain[1] true, so there are two pipelines, A->B and C, and noFilters is 2.
        if(filtersFile.length()!=0)
        {
            int c, position = 0;
            FileInputStream filters = new FileInputStream(filtersFile.getFD());
            boolean isCurrent = true; // false if read '#'
            do
            {
                c = filters.read();
                switch(c)
                {
                    // A newline ends the current name and starts an unchained one, unless the line
                    // began a comment, in which case it only ends the comment.
                    case '\n':
                        if(isCurrent)
                        {
                            lengths[next] = position;
                            next++;
                            chain[next] = false;
                            position = 0;
                        }
                        else
                            isCurrent = true; // restore temporary suspended action
                        break;
                    // '+' ends the current name and marks the next one as chained to it.
                    case '+':
                        if(isCurrent) // chain until next new line
                        {
                            lengths[next] = position;
                            next++;
                            chain[next] = true;
                            position = 0;
                        }
                        break;
                    // Everything up to the next newline is ignored, and that newline then commits
                    // no name.
                    case '#':
                        isCurrent = false; // actions are suspended until next line
                        break;
                    // Blanks are dropped anywhere, so names cannot contain spaces. End of file
                    // (-1) stops the loop without committing, so a last name not followed by '\n'
                    // is not counted.
                    case ' ': case '\r': case '\t': case -1: // ignore the rest
                        break;
                    default:
                        if(isCurrent)
                        {
                            input[next][position] = (char)c;
                            position++;
                        }
                        break;
                }
            } while(c!=-1);
            filtersFile.close();
            // Only names committed by '\n' or '+' are kept, next in number.
            filterNames = new String[next];
            for(i=0; i<next; i++)
            {
                StringBuffer sb = new StringBuffer(lengths[i]);
                sb.append(input[i], 0, lengths[i]);
                filterNames[i] = sb.toString();
                filterNames[i].trim();
                if(!chain[i]) noFilters++;
            }
        }
        else
        {
            // A new or empty file gets an explanatory header, and no filters are loaded this run.
            FileWriter header = new FileWriter(filtersFile.getFD());
            String comment = "# Here you can specify your filter plug-in classes.\n" +
                             "# Each name must stay on a line terminated by a '\\n' character.\n" +
                             "# If you want to cascade several filters to form a pipeline,\n" +
                             "# write their names on the same line separated by '+' characters.\n" +
                             "# To make comments, begin a line with a '#' character.\n" +
                             "# Max line length is " + STR_LEN + " chars, max number of entries in this file is " + NUM_STR + ".\n";
            header.write(comment, 0, comment.length());
            header.close();
            filtersFile.close();
        }
        // Sized by the number of unchained names; it stays empty when there are no filters.
        indexes = new int[noFilters];
        // if filters.cfg was empty, filterNames stays null
        filterClasses = new Class[(filterNames==null)?0:filterNames.length];
        filterInstances = new AIBOFilter[(filterNames==null)?0:filterNames.length];
        for(i=0; i<filterClasses.length; i++)
        {
            // Each name must be a class that implements AIBOFilter and has an accessible
            // no-argument constructor; a failure here propagates out of main.
            filterClasses[i] = Class.forName(filterNames[i]);
            filterInstances[i] = (AIBOFilter) filterClasses[i].newInstance();
        }
        // set up names of filters in the comboboxes that represent pipeline output.
        // A chained pipeline is shown as one entry, its descriptions joined by "->".
        for(int j=0; j<aibo.filters.length; j++)
        {
            // Item 0 is the unfiltered view; item k ≥ 1 is pipeline k-1, whose first filter is
            // filterInstances[indexes[k-1]]. For names A, B (chained) and C the items are the raw
            // entry, "descA->descB" and "descC", and indexes is {0, 2}.
            aibo.filters[j].addItem("Raw Image - null filter");
            StringBuffer sb = null;
            int index = 0;
            for(i=0; i<filterInstances.length; i++)
            {
                if(!chain[i])
                {
                    if(sb!=null) aibo.filters[j].addItem(sb.toString());
                    indexes[index] = i;
                    index++;
                    sb = new StringBuffer(filterInstances[i].getDescription());
                    if(i==filterInstances.length-1) { aibo.filters[j].addItem(sb.toString()); }
                }
                else
                {
                    sb.append("->");
                    sb.append(filterInstances[i].getDescription());
                    if(i==filterInstances.length-1) { aibo.filters[j].addItem(sb.toString()); }
                }
            }
            // Every monitor receives the same filter instances, so their state is shared across
            // views.
            aibo.monitor[j].setFilters(filterInstances, indexes, chain);
        }
        // Number of pipelines, which is also the index of the last filter item in each combo box.
        final int indL = indexes.length;
        //--------------------------------------------------------------------------------
        // now check whether there is "properties.cfg"
        properties = new RandomAccessFile("properties.cfg", "rw");
        // Zero length means the "rw" open just created the file; defaults are then written in the
        // same order that exitProcedure writes and the branch below reads.
        if(properties.length()==0)
        {
            // if not, create one with defaults. File must be closed immediately after this.
            rawSizeIndex = BIG_SIZE;
            segmSizeIndex = BIG_SIZE;
            // Default address for all three connections, with ports 23002 for raw, 23001 for
            // segmented and 23003 for localization.
            ipR   = "127.0.0.1";
            portR = "23002";
            ipS   = "127.0.0.1";
            portS = "23001";
            ipL   = "127.0.0.1";
            portL = "23003";
            colDistPathName  = "null";
            moviePathName    = "null";
            colMapPathName   = "null";
            logPathName      = "null";
            colDistPath = null;
            moviePath   = null;
            colMapPath  = null;
            logPath     = null;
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
            for(i=0; i<N_VIEWS; i++)
            {
                // These are the construction-time states: every view unchecked and item 0 selected
                // in every combo.
                properties.writeBoolean(aibo.show[i].getState());
                properties.writeUTF(aibo.filters[i].getSelectedItem().toString());
            }
        }
        else
        {
            // if so, read and set up all the stuff. Close the file immediately afterwards.
            rawSizeIndex = properties.readInt();
            // Values are read back in exactly the order they were written; a file with another
            // layout makes a read throw, and the exception leaves main.
            segmSizeIndex = properties.readInt();
            ipR   = properties.readUTF();
            portR = properties.readUTF();
            ipS   = properties.readUTF();
            portS = properties.readUTF();
            ipL   = properties.readUTF();
            portL = properties.readUTF();
            colDistPathName  = properties.readUTF();
            moviePathName    = properties.readUTF();
            colMapPathName   = properties.readUTF();
            logPathName      = properties.readUTF();

            // A path stored as "null" was never chosen and stays null.
            colDistPath = colDistPathName.equals("null") ? null : new File(colDistPathName);
            moviePath   = moviePathName.equals("null") ? null : new File(moviePathName);
            colMapPath  = colMapPathName.equals("null") ? null : new File(colMapPathName);
            logPath     = logPathName.equals("null") ? null : new File(logPathName);

            for(i=0; i<N_VIEWS; i++)
            {
                // Enabling a monitor display matters to the segmented stream loop, which renders
                // only into enabled monitors.
                boolean isVisible = properties.readBoolean();
                aibo.monitorDisp[i].setEnabled(isVisible);
                aibo.filters[i].setEnabled(isVisible);
                aibo.show[i].setState(isVisible);
                String filterName = properties.readUTF();
                // Items 1 to indL are the pipelines, so the saved name is matched against them; an
                // unmatched name leaves item 0 selected.
                for(int j=1; j<=indL; j++)
                {
                    if(filterName.equals(aibo.filters[i].getItemAt(j).toString()))
                    {
                        aibo.filters[i].setSelectedIndex(j);
                    }
                }
            }
        }
        properties.close();
        // Runs for the life of the process; each pass serves one connection.
        while(true)
        {
            while(!connected)
            { 
                // wait returns after a connect dialog's notify, and the socket is then opened with
                // the ip and port that dialog stored. On failure an error dialog appears and the
                // loop waits again.
                synchronized(semaphore)
                {
                    try
                    {
                        semaphore.wait();
                    }
                    catch(InterruptedException ie) { /* don't bother */ }
                    try
                    {
                        // Integer.parseInt throws NumberFormatException for a non-numeric port,
                        // which this catch does not handle.
                        sock = new Socket(ip, Integer.parseInt(port));
                        connected = true;
                    }
                    catch(IOException ie)
                    {
                        connected = false;
                        JOptionPane.showMessageDialog(aibo, "Connection refused by server.\nServer might be busy, or wrong IP/Port number.", "Error!", JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                }
            }
            // Segmented stream: every packet is one frame of imageSize bytes followed by 424 bytes
            // of control data.
            if(segmented)
            {
                aibo.raw.setEnabled(true);
                aibo.record.setEnabled(true);
                aibo.freeze.setEnabled(true);
                in = sock.getInputStream();
                din = new DataInputStream(in);
                OutputStream out = sock.getOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                // Sized once per connection from the resolution chosen in the dialog.
                byte[] frame = new byte[imageSize];
                // buffer for control data
                byte data[] = new byte[424];
                // Each pass reads one packet, renders it, hands it to the views and replies.
                while(connected)
                {
                    try
                    {
                        // readFully blocks until the whole frame and then the control data have
                        // arrived; any failure, including a socket closed by disconnectProcedure,
                        // ends the loop.
                        din.readFully(frame);
                        din.readFully(data);
                    }
                    catch(IOException ioe) { connected = false; break; }
                    // reverse the byte order of each 4-byte value
                    for(i=0; i<424; i+=4)
                    {
                        // Reverses each 4-byte group so that values sent least significant byte
                        // first read correctly with DataInputStream's most-significant-first
                        // order: bytes 01 00 00 00 become 00 00 00 01, which reads as 1.
                        byte dd1 = data[i], dd2 = data[i+1], dd3 = data[i+2];
                        data[i] = data[i+3];
                        data[i+1] = dd3;
                        data[i+2] = dd2;
                        data[i+3] = dd1;
                    }

                    // The control data is set before render, so the frame is drawn with this
                    // packet's control values.
                    aibo.raw.setControlData(data);
                    aibo.raw.render(frame);
                    // The zoomed picture size; at high resolution it is 316 × 255 = 80580 pixels.
                    final int surface = (int)(DRAW_WIDTH[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]) *
                                        (int)(DRAW_HEIGHT[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]);
                    // A new array per frame keeps the entries already stored in the ring from
                    // being overwritten before they are recorded.
                    buff[bufCounter] = new byte[3*surface];
                    int pixels[] = new int[surface];
                    aibo.raw.getImage().getRGB(0,0, (int)(DRAW_WIDTH[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]),
                          (int)(DRAW_HEIGHT[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]), pixels, 0, (int)(DRAW_WIDTH[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]));
                    for(i=0; i<surface; i++)
                    {
                        // Unpacks each ARGB int into three bytes, red, green and blue, dropping
                        // alpha.
                        buff[bufCounter][3*i]   = (byte)((pixels[i]>>16) & 0xff);
                        buff[bufCounter][3*i+1] = (byte)((pixels[i]>>8) & 0xff);
                        buff[bufCounter][3*i+2] = (byte)((pixels[i]) & 0xff);
                    }

                    // While frozen, frames are still buffered and recorded; only drawing stops.
                    if(freezeFlag) // do not draw until un-freeze occurs
                    {
                    }
                    else
                    {
                        aibo.rawDisp.draw(aibo.raw.getImage());
                        // The monitors filter the RGB copy in buff rather than the raw segmented
                        // bytes.
                        for(int k=0; k<N_VIEWS; k++)
                        {
                            if(aibo.monitorDisp[k].isEnabled())
                            {
                                aibo.monitor[k].render(buff[bufCounter]);
                                aibo.monitorDisp[k].draw(aibo.monitor[k].getImage());
                            }
                        }
                    }
                    // Ring of BUF_LENGTH entries: when it wraps and recording is on, all ten
                    // frames are appended to the recording file at once.
                    bufCounter++;
                    if(bufCounter==BUF_LENGTH)
                    {
                        bufCounter = 0;
                        if(recordFlag)
                        {
                            for(int k=0; k<BUF_LENGTH; k++)
                            {
                                // A write failure here throws an IOException out of main.
                                dbout.write(buff[k]);
                            }
                        }
                    }
                    try
                    {
                        // Each frame is answered with the int 1; a failed write is ignored, and
                        // the next read decides whether the link is still alive.
                        dos.writeInt(1);
                    }
                    catch(IOException ioe) {}
                }
            }
            else if(localConnect)
            {
                in = sock.getInputStream();
                OutputStream out = sock.getOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                din = new DataInputStream(in);
                // One packet holds 140 bytes, the 35 ints of LOC_PACKET_SIZE.
                byte frame[] = new byte[140];
                // A new temporary text log is created for every localization connection, and
                // tempLogDelete is reset so exit removes it unless saved.
                tempLog = File.createTempFile("TempLog", ".tmp");
                tempLogDelete = true;
                FileWriter logger = new FileWriter(tempLog);
                // Labelled so the read failure can leave the loop from inside the catch.
                readLoop:
                while(connected)
                {
                    try
                    {
                        din.readFully(frame);
                    }
                    catch(IOException ioe)
                    {
                        connected = false;
                        break readLoop;
                    }
                    // Same 4-byte reversal as the segmented stream, turning each
                    // least-significant-first int into the order readInt expects.
                    for(i=0; i<140; i+=4) // reverse the byte order of each 4-byte value
                    {
                        byte dd1 = frame[i], dd2 = frame[i+1], dd3 = frame[i+2];
                        frame[i] = frame[i+3];
                        frame[i+1] = dd3;
                        frame[i+2] = dd2;
                        frame[i+3] = dd1;
                    }

                    // The reversed packet is re-read as 35 big-endian ints from memory.
                    ByteArrayInputStream bais = new ByteArrayInputStream(frame);
                    DataInputStream dis = new DataInputStream(bais);

                    ///////////////////
                    // Robot Variables
                    Matrix robotMotionCov = new Matrix(0);
                    Matrix robotMotionMean  = new Matrix(2);
                    ////////////////////////////////////////////
                    // Marker Vision Variables
                    Matrix marker1Mean = new Matrix(2);
                    Matrix marker1Cov  = new Matrix(0);
                    Matrix marker2Mean = new Matrix(2);
                    Matrix marker2Cov  = new Matrix(0);
                    double marker1P,marker2P,marker1Q,marker2Q,marker1R,marker2R,robotX,robotY,odomX,odomY,odomTheta;
                    // Defaults matter when a read fails partway: fields not yet read keep 0 or
                    // NOT_A_MARKER, and nothing is logged for them.
                    marker1P = marker2P = marker1Q = marker2Q = marker1R = marker2R = robotX = robotY=odomX=odomY=odomTheta=0.0;
                    int marker1Num,marker2Num;
                    marker1Num = marker2Num = NOT_A_MARKER;
                    int seenR;
                    seenR = 0;
                    /////////////////////////////////////////////////////////
                    // Empty strings to use when constructing text for log
                    String lastWord, firstNum, secondNum, thirdNum;
                    lastWord = firstNum = secondNum = thirdNum  = null;
                    ////////////////////////////////////////////////////////////
                    // Ball Tracking Vision Variables
                    int ballSeen = 0;
                    double ballX = 0;
                    double ballY = 0;

                    try
                    {
                        ///////////////
                        // ball
                        ballSeen = dis.readInt();
                        // Seen flags are normalised to 0 or 1, so any non-zero value counts as
                        // seen.
                        if(ballSeen!=0) ballSeen = 1;
                        ballX = dis.readInt();
                        ballY = dis.readInt();

                        //////////////////
                        // robot
                        seenR = dis.readInt();
                        if(seenR!=0) seenR = 1;
                        robotMotionCov.setElement(0,0,dis.readInt());
                        robotMotionCov.setElement(0,1,dis.readInt());
                        robotMotionCov.setElement(1,0,dis.readInt());
                        robotMotionCov.setElement(1,1,dis.readInt());
                        robotMotionMean.setElement(0,0,dis.readInt());
                        robotMotionMean.setElement(1,0,dis.readInt());
                        // Robot x and y arrive in thousandths and are divided by 1000.
                        robotX = (double)dis.readInt()/1000;
                        robotY = (double)dis.readInt()/1000;
                        //////////////////////
                        // Marker Vision
                        marker1Num = dis.readInt();
                        marker1P = dis.readInt();
                        marker1Q = dis.readInt();
                        marker1R = dis.readInt();
						marker1Cov.setElement(0,0,dis.readInt());
                        marker1Cov.setElement(0,1,dis.readInt());
                        marker1Cov.setElement(1,0,dis.readInt());
                        marker1Cov.setElement(1,1,dis.readInt());
						marker1Mean.setElement(0,0,dis.readInt());
                        marker1Mean.setElement(1,0,dis.readInt());
                        marker2Num = dis.readInt();
                        marker2P = dis.readInt();
                        marker2Q = dis.readInt();
                        marker2R = dis.readInt();
						marker2Cov.setElement(0,0,dis.readInt());
                        marker2Cov.setElement(0,1,dis.readInt());
                        marker2Cov.setElement(1,0,dis.readInt());
                        marker2Cov.setElement(1,1,dis.readInt());
						marker2Mean.setElement(0,0,dis.readInt());
                        marker2Mean.setElement(1,0,dis.readInt());
                        odomX = dis.readInt();
                        odomY = dis.readInt();
                        odomTheta = dis.readInt();
                    }
                    catch(IOException ioe)
                    {
                        ioe.printStackTrace();
                    }

                    // A packet with any non-zero odometry becomes a line "Odom dx dy dth", the
                    // same Odom type the log localizer reads.
                    if(odomX!=0 || odomY!=0 || odomTheta!=0)
                    {
                        lastWord = "Odom ";
                        logger.write(lastWord, 0, lastWord.length());
                        firstNum = String.valueOf((int)odomX);
                        logger.write(firstNum, 0, firstNum.length());
                        logger.write(' ');
                        secondNum = String.valueOf((int)odomY);
                        logger.write(secondNum, 0, secondNum.length());
                        logger.write(' ');
                        thirdNum  = String.valueOf((int)odomTheta);
                        logger.write(thirdNum, 0, thirdNum.length());
                        logger.write('\n');
                    }
                    if(marker1Num!=NOT_A_MARKER)
                    {
                        // Marker numbers map to the same names as the images drawn at MWX and MWY:
                        // 0 PY, 1 YP, 2 PG, 3 GP, 4 PB, 5 BP. Each marker line holds two numbers,
                        // range then bearing.
                        switch(marker1Num)
                        {
                            case 1:
                                lastWord  = "MarkerYP ";
                                break;
                            case 0:
                                lastWord = "MarkerPY ";
                                break;
                            case 4:
                                lastWord = "MarkerPB ";
                                break;
                            case 5:
                                lastWord = "MarkerBP ";
                                break;
                            case 2:
                                lastWord = "MarkerPG ";
                                break;
                            case 3:
                                lastWord = "MarkerGP ";
                                break;
                        }
                        logger.write(lastWord, 0, lastWord.length());
                        firstNum = String.valueOf((int)marker1P);
                        logger.write(firstNum, 0, firstNum.length());
                        logger.write(' ');
                        secondNum = String.valueOf((int)marker1Q);
                        logger.write(secondNum, 0, secondNum.length());
                        logger.write('\n');
                    }
                    if(marker2Num!=NOT_A_MARKER)
                    {
                        switch(marker2Num)
                        {
                            case 1:
                                lastWord = "MarkerYP ";
                                break;
                            case 0:
                                lastWord = "MarkerPY ";
                                break;
                            case 4:
                                lastWord = "MarkerPB ";
                                break;
                            case 5:
                                lastWord = "MarkerBP ";
                                break;
                            case 2:
                                lastWord = "MarkerPG ";
                                break;
                            case 3:
                                lastWord = "MarkerGP ";
                                break;
                        }
                        logger.write(lastWord, 0, lastWord.length());
                        firstNum = String.valueOf((int)marker2P);
                        logger.write(firstNum, 0, firstNum.length());
                        logger.write(' ');
                        secondNum = String.valueOf((int)marker2Q);
                        logger.write(secondNum, 0, secondNum.length());
                        logger.write('\n');
                    }

                    //////////////////////////////////////////////////////////////
					// get field back from original bufferedimage
						ColorModel cm     = aibo.field.getColorModel();
				        // Drawing goes onto a copy of field, so the stored map never accumulates
				        // markers from earlier packets.
				        WritableRaster wr = aibo.field.copyData(null);
				        BufferedImage temp = new BufferedImage(cm, wr, false, null);

				        Graphics2D g2d = temp.createGraphics();
            		    // The default composite is kept before the draw helpers replace it with
            		    // their own alpha values.
            		    aibo.defComposite = g2d.getComposite();
            		    g2d.setTransform(aibo.realToPixel);
            		    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            		    // With the robot seen, the markers, their covariances, the robot
            		    // covariance and the robot are all drawn; otherwise only the first marker,
            		    // if any, is drawn.
            		    if(seenR!=0)
            		    {
            		      if(marker1Num!=NOT_A_MARKER) {
            		        aibo.drawMarker(g2d, MWX[marker1Num], MWY[marker1Num], marker1P, marker1R);
            		        aibo.drawCovariance(g2d, Color.orange, marker1Mean, marker1Cov);
            		      }
            		      if(marker2Num!=NOT_A_MARKER) {
            		        aibo.drawMarker(g2d, MWX[marker2Num], MWY[marker2Num], marker2P, marker2R);
            		        aibo.drawCovariance(g2d, Color.orange, marker2Mean, marker2Cov);
            		      }
            		      double x = robotMotionMean.getElement(0,0);
            		      double y = robotMotionMean.getElement(1,0);
            		      // draw robot covariance
            		      aibo.drawCovariance(g2d, Color.cyan, robotMotionMean, robotMotionCov);
            		      aibo.drawRobot(g2d, x,y, robotX, robotY);
            		    }
            		    else if(marker1Num!=NOT_A_MARKER)
            		    {
            		    	aibo.drawMarker(g2d, MWX[marker1Num], MWY[marker1Num], marker1P, marker1R);
            		    }
            		    // draw the ball if it was seen
            		    if(ballSeen!=0) aibo.drawBall(g2d, ballX, ballY);
                    // The ball is drawn last, on top of everything else, before the copy is shown.
                    aibo.fieldDisplay.draw(temp);
                    try
                    {
                        dos.writeInt(1);
                    }
                    catch(IOException ioe)  {}
                }
                // Reached when the read loop ends; the log file stays on disk for Save
                // Localization Log.
                logger.close();
            }
            else
            {
                // Raw stream: packets are bare frames of imageSize bytes, handed to updater for
                // drawing.
                aibo.raw.setEnabled(true);
                aibo.record.setEnabled(true);
                aibo.freeze.setEnabled(true);
                in = sock.getInputStream();
                din = new DataInputStream(in);
                OutputStream out = sock.getOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                byte[] frame = new byte[imageSize];
                while(connected)
                {
                    try
                    {
                        din.readFully(frame);
                    }
                    catch(IOException ioe) { connected = false; break; }
                    // A fresh copy per frame, because frame is reused by the next read.
                    buff[bufCounter] = new byte[imageSize];
                    System.arraycopy(frame, 0, buff[bufCounter], 0, frame.length);
                    // The size is set on every frame, so updater always knows the current raw
                    // frame length.
                    updater.setFrameSize(imageSize);
                    updater.draw();
                    bufCounter++;
                    if(bufCounter==BUF_LENGTH)
                    {
                        bufCounter = 0;
                        if(recordFlag)
                        {
                            for(int k=0; k<BUF_LENGTH; k++)
                            {
                                dbout.write(buff[k]);
                            }
                        }
                    }
                    try
                    {
                        dos.writeInt(1);
                    }
                    catch(IOException ioe) {}
                }
            }
            sock.close(); // a connection the robot ended is closed too before the next one
        }
    } // end of main

	/**
	 * Closes the stream and socket, which makes main's blocking read fail and its loop end, then
	 * disables record and freeze and clears connected and localConnect. A failed close is ignored,
	 * and the flags are cleared regardless.
	 */
	private void disconnectProcedure() {
		try {
			in.close();
			sock.close();
		} catch (IOException e) {
		}
		// Controls enabled when a stream started are disabled again.
		record.setEnabled(false);
		freeze.setEnabled(false);
		connected=false;
		localConnect=false;
	}

	/**
	 * Asks for confirmation, then deletes the unsaved localization log, rewrites properties.cfg
	 * with the current settings, closes the movie files, drops the connection and exits.
	 * Cancelling leaves everything as it was.
	 */
	final void exitProcedure() {
		// showConfirmDialog returns 0 (OK_OPTION) when OK is pressed.
		if (JOptionPane.showConfirmDialog(aibo,"Exit - Are you sure?","Exit?",JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0) {

			// write property file, creating a new one in the event that the old is muddied up
			try {
				// A log already saved by Save Localization Log has tempLogDelete cleared and is
				// kept.
				if ((tempLogDelete==true) && (tempLog != null)) {
					tempLog.delete();
				}
				// Deleting first matters because a RandomAccessFile opened in "rw" mode does not
				// truncate: bytes from a longer old file would otherwise stay after the new data.
				File backProperties = new File("properties.cfg");
				backProperties.delete();
				properties = new RandomAccessFile("properties.cfg","rw");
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
				for (int i=0; i<N_VIEWS; i++) {
					properties.writeBoolean(aibo.show[i].getState());
					properties.writeUTF(aibo.filters[i].getSelectedItem().toString());
				}
				// close files
				if (dbin != null) {
					// The movie file is closed only when one was opened; the recording file
					// likewise.
					dbin.close();
				}
				if (dbout != null) {
					dbout.close();
				}
				properties.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A live connection is closed before System.exit.
			if (connected) {
				disconnectProcedure();
			}
			System.exit(0);
		}
	}

	/**
	 * Dispatches every calibration and playback button by its action command; each branch checks
	 * one command, and the commands are distinct, so at most one branch runs per event.
	 */
	class ButtonHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			String actionCommand = event.getActionCommand();
			// Record toggles: pressing while recording flushes the partial ring and closes the
			// file; pressing while idle opens a new scratch file.
			if(actionCommand.equals("record")) {
				if (recordFlag) {
					recordFlag=false;
					// stop recording: flush the buffered frames to disk
					int i=0;
					// Only the first bufCounter ring entries were filled since the last full-ring
					// flush, so only those are written.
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
						// With moviePath null, createTempFile uses the default temporary
						// directory.
						diskBuffer = File.createTempFile("ImgBuffer",".tmp",moviePath);
						diskBuffer.deleteOnExit();
					} catch (IOException ee) {
						// Without a scratch file (the movie directory may be gone) no recording
						// starts, so the stream never writes to a missing file.
						recordFlag=false;
						record.setSelected(false);
						JOptionPane.showMessageDialog(aibo, "Unable to save file!\nTry a different file name or path?", "Error!", JOptionPane.ERROR_MESSAGE);
						return;
					}
					try {
						// A FileNotFoundException is ignored and leaves dbout as it was.
						dbout = new FileOutputStream(diskBuffer);
					} catch (FileNotFoundException ee) {
					}
				}
			}

			// The stream loops read freezeFlag each frame and stop drawing while it is true.
			if(actionCommand.equals("freeze")) {
				if (freezeFlag) {
					freezeFlag=false;
				}
				else {
					freezeFlag=true;
				}
			}

			if(actionCommand.equals("play")) {
				// The three playback flags change together under flagLock, so a reader holding the
				// lock never sees two of them set.
				synchronized (flagLock) {
					playFlag=true;
					ffFlag=false;
					rewindFlag=false;
				}
				// Enabling the raw view lets playback show frames there.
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
				// Stop clears all three flags under the lock, which stops playback without closing
				// the movie.
				synchronized (flagLock) {
					playFlag = false;
					ffFlag = false;
					rewindFlag = false;
				}
			}

			if(actionCommand.equals("ZoomIn")) {
				// Zoom doubles 4 → 8 → 16 → 32 and stops at 32; ZoomOut halves down to 1.
				if (calibZoomFactor < 32) {
					calibZoomFactor *= 2;
					zoomLabel.setText(zoomLabelSpacing + calibZoomFactor + "X" + zoomLabelSpacing);
					mainDisplay.setZoomFactor(calibZoomFactor);
					// A new viewport is installed so the scroll pane takes the display's new size.
					viewPort=new JViewport();
					viewPort.setViewSize(new Dimension(500,450));
					viewPort.setView(mainDisplay.getContainer());
					mainView.setViewport(viewPort);
				}
			}

			if(actionCommand.equals("ZoomOut")) {
				// At factor 1 ZoomOut does nothing.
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
				// Switches smoothing between all layers and U and V only, then refilters the
				// current frame if a movie is open.
				if (yuv.isSelected()) filterLayers = YUV;
				else filterLayers = UV;

				// Re-smooths and redraws every calibration view so they all show the new layer
				// choice.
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
				// Toggles rectangle selection; while it is on, dragging on the main view marks a
				// region.
				if (rectSelectionFlag) {
					rectSelectionFlag = false;
				}
				else rectSelectionFlag = true;
			}

			if (actionCommand.equals("Back")) {
				// setValue fires SliderHandler, which loads and redraws the chosen frame; at the
				// minimum nothing changes.
				int tempLocation=frameSlider.getValue();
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
				// Same stepping for the localization slider, whose handler redraws the chosen
				// shot.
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
				// In the 32K engines the level moves in steps of 16 and in the 64 engine in steps
				// of 4. Example: 127 rounds down to 7 × 16, steps to 8 and becomes 128; the top
				// stop is 15 × 16 = 240, or 63 × 4 = 252 for the 64 table.
				switch (classificationMode) {
				case CUBE_DYNAMIC:
				case CUBE_RAW:
					sliderLocation/=16;
					if(sliderLocation < (yLevelSlider.getMaximum()/16)) sliderLocation++;
					sliderLocation*=16;
					yLevelSlider.setValue(sliderLocation);
					break;
				case CUBE64_RAW:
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
				// Down rounds down to the step grid first, so from 127 in a 32K engine it goes to
				// 7 - 1 = 6, that is 96, and never below 0.
				switch (classificationMode) {
				case CUBE_DYNAMIC:
				case CUBE_RAW:
					sliderLocation/=16;
					if(sliderLocation >= (yLevelSlider.getMinimum()/16 + 1)) sliderLocation--;
					sliderLocation*=16;
					yLevelSlider.setValue(sliderLocation);
					break;
				case CUBE64_RAW:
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
				// With the fast mask the threshold moves in steps of 4, from multiples of 4, up to
				// 63 × 4 = 252; other masks step by one up to 255.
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
				// Mirrors UpSmooth: steps of 4 for the fast mask, one otherwise, never below 0.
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
				// The edge threshold steps by one within 0 to 255; the slider handler refilters
				// and resegments.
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

			if(actionCommand.equals("Orange")) {
				// Each colour button saves the tables first, so Undo returns to the state before
				// this classification, then classifies the selected region with its mask and
				// redraws the segmentation, colour plane and main view.
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,ORANGE_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Yellow")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,YELLOW_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Pink")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,PINK_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Cyan")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,CYAN_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Green")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,GREEN_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("White")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,WHITE_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Red")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,RED_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Blue")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,BLUE_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if (actionCommand.equals("Remove")) {
				// Remove classifies the region with NULL_MASK, clearing its table entries.
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,NULL_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Grey")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,GREY_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if(actionCommand.equals("Black")) {
				storeUndo();
				classificationEngine(SelStartX,SelStartY,SelEndX,SelEndY,BLACK_MASK);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

			if (actionCommand.equals("Undo")) {
				// Restores the last snapshot, then reclassifies with an empty region, which only
				// redraws the class plane.
				restoreUndo();
				classificationEngine(0,0,0,0,(byte)0);
				segmentationEngine();
				drawColorPlane();
				mainDisplay.draw(mainRenderer.getImage());
			}

		}
	}

    /**
     * Annealing settings, overwritten by each radiometric menu item before it runs:
     * temperatureBase and iterationNumber set the start temperature and its step, and
     * maxNumberOfFrames caps the trials per step.
     */
    double temperatureBase = 200000.0;
    int iterationNumber = 100;
    int maxNumberOfFrames = 5;

    /**
     * Spread of the Gaussian steps applied to the central point by mutateCorrectionParameters for
     * channel 3.
     */
    double sigma_central_point = 0.5;

    /**
     * Per-channel scale of the coefficient steps; the speed presets set all three to 0.1, 0.3 or
     * 1.0.
     */
    double scaleFactorP[] = {0.1, 0.1, 0.1};
    double scaleFactorC[] = {0.1, 0.1, 0.1};

    /**
     * Centre of the radial correction in pixels; it is written into the last two entries of
     * radialP before every estimation.
     */
    double central_point_x = 102.5;
    double central_point_y = 75.0;

    /**
     * Seven polynomial coefficients per channel for the radial (r) and colour-level (c) parts of
     * the correction, all zero at start.
     */
    double rY[] = {0, 0, 0, 0, 0, 0, 0};
    double cY[] = {0, 0, 0, 0, 0, 0, 0};

    double rU[] = {0, 0, 0, 0, 0, 0, 0};
    double cU[] = {0, 0, 0, 0, 0, 0, 0};

    double rV[] = {0, 0, 0, 0, 0, 0, 0};
    double cV[] = {0, 0, 0, 0, 0, 0, 0};

    /**
     * All channels back to back, Y at 0, the rU/cU slot at 7 and the rV/cV slot at 14; radialP
     * ends with the central point x and y, giving 3 × 7 + 2 = 23 entries, and colorP has 21.
     */
    double radialP[] = new double[3 * rU.length + 2];
    double colorP[] = new double[3 * cU.length];

    /**
     * Set when a type 0 movie is opened; the next estimation recomputes the reference colours and
     * clears it.
     */
    boolean estimateReference = false;


    /**
     * Main Menu Handler
     */
    class MenuItemHandler implements ActionListener {

        /**
         * Dispatches on the item's text, which is also its action command.
         */
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();

            if (cmd.equals("Connect RAW...")) {
                // A connection is opened only when none is running; otherwise an error dialog
                // explains why.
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

                    // With no options given, the dialog shows OK and Cancel and returns OK_OPTION
                    // (0) for OK.
                    int i = JOptionPane.showOptionDialog( aibo,
                                                          message,
                                                          "Connect",
                                                          JOptionPane.OK_CANCEL_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          null, null, null );
                    if (i == JOptionPane.OK_OPTION) {
                        // Empty fields keep the previous address or port, for both this dialog's
                        // defaults and the shared ip and port.
                        String ip_tmp = ((JTextField) message[2]).getText().trim();
                        String port_tmp = ((JTextField) message[4]).getText().trim();
                        if (!ip_tmp.equals("")) {
                            ip = ip_tmp;
                            ipR = ip_tmp;
                        }
                        if (!port_tmp.equals("")) {
                            port = port_tmp;
                            portR = port_tmp;
                        }
                        rawSizeIndex = sizeCombo.getSelectedIndex();
                        // Raw frames carry three bytes per pixel: 76032 bytes at high resolution,
                        // 19008 at medium, 4752 at low.
                        imageSize = 3 * IMAGE_WIDTH[rawSizeIndex] * IMAGE_HEIGHT[rawSizeIndex];
                        segmented = false;

                        raw.setState( 1 );
                        raw.setConvertYUV2RGB( true );
                        raw.setDimension(IMAGE_WIDTH[rawSizeIndex], IMAGE_HEIGHT[rawSizeIndex]);
                        // The monitors follow the raw size and zoom so the filtered views match
                        // the raw view.
                        for( int k=0; k<monitor.length; k++ ) {
                            monitor[k].setDimension(IMAGE_WIDTH[rawSizeIndex], IMAGE_HEIGHT[rawSizeIndex]);
                            monitor[k].setZoomFactor(DEFAULT_ZOOM[rawSizeIndex]);
                        }
                        raw.setZoomFactor(DEFAULT_ZOOM[rawSizeIndex]);
                        raw.setEnabled(true);
                        rawDisp.setEnabled(true);

                        // Wakes main, which opens the socket and enters the raw loop because
                        // segmented is false and localConnect is unchanged.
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
                // Same dialog as Connect RAW, but for segmented frames.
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
                            ip = ip_tmp;
                            ipS = ip_tmp;
                        }
                        if (!port_tmp.equals("")) {
                            port = port_tmp;
                            portS = port_tmp;
                        }
                        segmSizeIndex = sizeCombo.getSelectedIndex();
                        // Segmented frames carry one byte per pixel, for example 176 × 142 = 24992
                        // bytes at high resolution.
                        imageSize = DRAW_WIDTH[segmSizeIndex] * DRAW_HEIGHT[segmSizeIndex];
                        segmented = true;

                        raw.setState( 0 );
                        raw.setDimension(DRAW_WIDTH[segmSizeIndex], DRAW_HEIGHT[segmSizeIndex]);
                        raw.setZoomFactor(DEFAULT_ZOOM[segmSizeIndex]);
                        // The monitors are handed the zoomed RGB picture of the raw view.
                        for( int k=0; k<monitor.length; k++ ) {
                            // The monitors are sized to the raw renderer's dimensions at zoom 1.
                            monitor[k].setDimension(raw.getWidth(), raw.getHeight());
                            monitor[k].setZoomFactor(1.0f);
                        }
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
                    // Only address and port are asked; the localization loop needs no resolution.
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
                            ip = ip_tmp;
                            ipL = ip_tmp;
                        }
                        if (!port_tmp.equals("")) {
                            port = port_tmp;
                            portL = port_tmp;
                        }
                        // Clearing segmented and setting localConnect makes main pick the
                        // localization loop.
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
                // Resets the title and replaces all four tables with zero-filled ones; no snapshot
                // is stored first, so a later Undo restores the snapshot taken before the last
                // edit.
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
                    // With no movie, the one-byte placeholder is reinstated before classifying, so
                    // only the class plane is redrawn.
                    filteredBuffer = new byte[1];
                    classificationEngine(0, 0, 0, 0, (byte) 0);
                    mainDisplay.draw(mainRenderer.getImage());
                }
            }

            else if (cmd.equals("Open AMV...")) {
                // Opens an AMV movie for playback and calibration: reads its header, enables
                // playback and the calibration pane, and sizes the views for its type.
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
                            // The previous movie is closed before the new one takes its place.
                            if (dbin != null) {
                                dbin.close();
                            }
                            dbin = new RandomAccessFile(aibomovie, "r");
                            synchronized (flagLock) {
                                updater.reset();
                            }
                            // The header is four UTF strings: a description, which is skipped,
                            // then width, height and type as decimal text.
                            dbin.readUTF();
                            String widthText = dbin.readUTF(),
                                    heightText = dbin.readUTF(),
                                    typeText = dbin.readUTF();
                            movWidth = Integer.parseInt(widthText);
                            movHeight = Integer.parseInt(heightText);
                            movType = Integer.parseInt(typeText);
                            fileOpened = true;
                            enableCalibrationPane(true);
                            stop.setEnabled(true);
                            play.setEnabled(true);
                            rewind.setEnabled(true);
                            ff.setEnabled(true);

                            raw.setState( 1 );

                            // Only type 0 sizes the calibration views and filteredBuffer and
                            // counts frames. Type 1 only resizes the raw view and the monitors at
                            // zoom 1 without YUV conversion. Any other type leaves every view at
                            // its previous size, although fileOpened is already true.
                            switch (movType) {
                                case AMV_RAW_INTERLEAVED_YUV: {
                                    // Opening a type 0 movie asks the next radiometric run to
                                    // recompute reference colours.
                                    estimateReference = true;
                                    raw.setDimension( movWidth, movHeight );
                                    for( int i=0; i<monitor.length; i++ ) {
                                        monitor[i].setDimension( movWidth, movHeight );
                                        // The zoom keeps the drawn width constant: 3.6 × 88 / 176
                                        // = 1.8 for a 176-wide movie and 7.2 for a 44-wide one.
                                        monitor[i].setZoomFactor(3.6f * 88 / movWidth);
                                    }
                                    raw.setZoomFactor(3.6f * 88 / movWidth);
                                    raw.setConvertYUV2RGB( true );
                                    movieFrameSize = movWidth * movHeight * 3;
                                    updater.setFrameSize(movieFrameSize);
                                    // Frames begin right after the header, at the current file
                                    // pointer.
                                    calibFP = dbin.getFilePointer();

                                    rawCalib.setDimension( movWidth, movHeight );
                                    segmCalib.setDimension( movWidth, movHeight );
                                    rendRawCalib.setDimension( movWidth, movHeight );
                                    rendRawCalib.setZoomFactor( 1.0f );
                                    rendSegmCalib.setDimension( movWidth, movHeight );
                                    rendSegmCalib.setZoomFactor( 1.0f );
                                    mainDisplay.setDimension( movWidth, movHeight );

                                    filteredBuffer = new byte[movieFrameSize];

                                    // Frames fill the rest of the file: a 176x144 movie with
                                    // 760320 bytes after the header holds 10 frames, so the slider
                                    // runs 0 to 9; a partial last frame is dropped.
                                    long rawSize = dbin.length() - calibFP;
                                    numberOfFrames = (int) (rawSize / (movWidth * movHeight * 3));
                                    frameSlider.setMaximum(numberOfFrames - 1);
                                    frameSlider.setValue(0);
                                    // Shows frame 0 even when the slider already stood there.
                                    new SliderHandler().stateChanged(new ChangeEvent(frameSlider));
                                    break;
                                }
                                case AMV_RAW_INTERLEAVED_RGB: {
                                    raw.setDimension( movWidth, movHeight );
                                    raw.setZoomFactor( 1.0f );
                                    raw.setConvertYUV2RGB( false );
                                    for( int i=0; i<monitor.length; i++ ) {
                                        monitor[i].setDimension( movWidth, movHeight );
                                        monitor[i].setZoomFactor( 1.0f );
                                    }
                                    updater.setFrameSize( movWidth * movHeight * 3 );
                                    break;
                                }
                            }
                            // Re-layout after the view sizes have changed.
                            validate();
                            pack();
                        }
                        catch (IOException io) {}
                    }
                    else JOptionPane.showMessageDialog( aibo, "Selected element is not a file!", "Error!", JOptionPane.ERROR_MESSAGE );
                }
            }

            else if (cmd.equals("Append AMV...")) {
                // Appends the frames of another AMV to the scratch file, which Save AMV later
                // writes out as one movie.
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
                            String widthText = dbin.readUTF(),
                                    heightText = dbin.readUTF(),
                                    typeText = dbin.readUTF();

                            // The first append opens the scratch file and pins width, height and
                            // type; errors creating it are ignored.
                            if (!appended) {
                                try {
                                    diskBuffer = File.createTempFile("ImgBuffer", ".tmp", moviePath);
                                    diskBuffer.deleteOnExit();
                                }
                                catch (IOException io) {}

                                try {
                                    dbout = new FileOutputStream(diskBuffer);
                                }
                                catch (FileNotFoundException fne) {}

                                movWidth = Integer.parseInt(widthText);
                                movHeight = Integer.parseInt(heightText);
                                movType = Integer.parseInt(typeText);
                                appended = true;
                            }

                            int aw = Integer.parseInt(widthText),
                                    ah = Integer.parseInt(heightText),
                                    ty = Integer.parseInt(typeText);
                            // Only a movie matching the pinned size and type is appended, and only
                            // type 0 is copied.
                            if (aw == movWidth && ah == movHeight && ty == movType) {
                                switch (movType) {
                                    case AMV_RAW_INTERLEAVED_YUV: {
                                        byte[] ppm = new byte[3 * movWidth * movHeight];

                                        // The frame count is whole frames after this file's
                                        // header, like Open AMV.
                                        calibFP = dbin.getFilePointer();
                                        long rawSize = dbin.length() - calibFP;
                                        int numFrames = (int) (rawSize / (movWidth * movHeight * 3));

                                        for (int i = 0; i < numFrames; i++) {
                                            dbin.read(ppm);
                                            dbout.write(ppm);
                                        }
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
                // Writes a new AMV: either the appended frames or the recorded frames from the
                // scratch file, behind a four-string header.
                JFileChooser fd = new JFileChooser();
                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("amv");
                filter.setDescription("AIBOVision Movies");
                fd.setFileFilter(filter);
                if (!(moviePathName == "null")) {
                }

                // With moviePath null, the chooser opens in the user's default directory.
                fd.setCurrentDirectory(moviePath);

                int rval = fd.showSaveDialog( aibo );

                if (rval == JFileChooser.APPROVE_OPTION) {
                    moviePath = fd.getCurrentDirectory();
                    moviePathName = moviePath.getAbsolutePath();
                    File vReg = fd.getSelectedFile();
                    try {
                        // Creating the file first lets the open below work on a path that did not
                        // exist yet.
                        vReg.createNewFile();
                        RandomAccessFile rawAmv = new RandomAccessFile(vReg, "rw");
                        rawAmv.setLength(0); // "rw" keeps the old bytes of a larger file
                        String desc = "AIBOMOVIE";

                        // Appended data is saved with the width and height pinned by the first
                        // append and always type 0. Closing the scratch stream and clearing appended
                        // afterwards make the next "Append AMV..." start a fresh scratch file.
                        if (appended) {
                            rawAmv.writeUTF(desc);
                            rawAmv.writeUTF(Integer.toString(movWidth));
                            rawAmv.writeUTF(Integer.toString(movHeight));
                            rawAmv.writeUTF(Integer.toString(AMV_RAW_INTERLEAVED_YUV));

                            // One frame per read, at the pinned size.
                            byte[] buffer = new byte[3 * movWidth * movHeight];
                            FileInputStream dbin = new FileInputStream(diskBuffer);

                            while (dbin.available() != 0) {
                                dbin.read(buffer);
                                rawAmv.write(buffer);
                            }
                            dbin.close();
                            rawAmv.close();
                            dbout.close();
                            appended = false;
                        }
                        else {
                            String w, h, t;
                            byte[] buffer;

                            // Segmented recordings hold the zoomed RGB pictures, so the header
                            // records the zoomed size (316 × 255 at high resolution) and type 1.
                            if (segmented) {
                                w = Integer.toString((int) (DRAW_WIDTH[segmSizeIndex] * DEFAULT_ZOOM[segmSizeIndex]));
                                h = Integer.toString((int) (DRAW_HEIGHT[segmSizeIndex] * DEFAULT_ZOOM[segmSizeIndex]));
                                t = Integer.toString(AMV_RAW_INTERLEAVED_RGB);
                                buffer = new byte[3 * DRAW_WIDTH[segmSizeIndex] * DRAW_HEIGHT[segmSizeIndex]];
                            }
                            else {
                                // Raw recordings keep the stream's frame size and type 0.
                                w = Integer.toString(IMAGE_WIDTH[rawSizeIndex]);
                                h = Integer.toString(IMAGE_HEIGHT[rawSizeIndex]);
                                t = Integer.toString(AMV_RAW_INTERLEAVED_YUV);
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
                        JOptionPane.showMessageDialog(aibo, "Unable to save file!\nTry a different file name or path?", "Error!", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            else if (cmd.equals("Convert AMV to PPM")) {
                // Writes every frame of an AMV as a separate PPM file next to it, named by the
                // movie name plus the frame number.
                JFileChooser fd = new JFileChooser();
                ExampleFileFilter filter = new ExampleFileFilter();
                filter.addExtension("amv");
                filter.setDescription("AIBOVision Movies");
                fd.setFileFilter(filter);
                if (!(moviePathName == "null")) {
                }
                fd.setCurrentDirectory(moviePath);
                int rt = fd.showDialog( aibo, "Convert");
                File rawFile;
                FileOutputStream ppmFile;
                String ppmFilename;
                // Frames are converted from the movie's samples to RGB before being written as PPM
                // pixels.
                AIBOFilter filt = new YUV2RGB();
                if (rt == JFileChooser.APPROVE_OPTION) {
                    moviePath = fd.getCurrentDirectory();
                    File vReg = fd.getSelectedFile();
                    String name = vReg.getAbsolutePath();
                    StringBuffer s = new StringBuffer(name);
                    // Drops the last four characters, the ".amv" extension: "run.amv" becomes
                    // "run", giving "run0.ppm", "run1.ppm" and so on.
                    name = s.substring(0, s.length() - 4);
                    try {
                        FileInputStream rawAmv = new FileInputStream(vReg);
                        // The header's four strings are skipped; its width and height give the
                        // frame size, and the count is whole frames after the header.
                        DataInputStream header = new DataInputStream(rawAmv);
                        header.readUTF();
                        int w = Integer.parseInt(header.readUTF()), h = Integer.parseInt(header.readUTF());
                        header.readUTF();
                        // Frames after the header: for example 760320 remaining bytes of a 176x144
                        // movie give 10 files.
                        int frameNumber = rawAmv.available() / (3 * w * h);
                        byte[] ppm = new byte[3 * w * h], pm;
                        // This is a binary PPM (P6) header: width, height and maximum sample
                        // 255, each followed by whitespace. The raw RGB bytes from the YUV2RGB
                        // filter come directly after it.
                        String ppmDescription = "P6 " + w + " " + h + " 255 ";
                        for (int i = 0; i < frameNumber; i++) {
                            StringBuffer buff = new StringBuffer(name);
                            buff.append(Integer.toString(i));
                            buff.append(".ppm");
                            ppmFilename = buff.toString();
                            rawFile = new File(ppmFilename);
                            rawFile.createNewFile();
                            ppmFile = new FileOutputStream(rawFile);
                            // Reads the next frame straight after the previous one, in file order.
                            rawAmv.read(ppm);
                            ppmFile.write(ppmDescription.getBytes());
                            pm = filt.filter(ppm, w, h);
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
                // Parses a localization log, runs the localizer over it and points the slider at
                // the first shot.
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
                            // The parser reads the whole stream in parse; the stream is closed
                            // after localization.
                            LogParser p = new LogParser(login);

                            // When a log was already open, the localizer's running values and
                            // reference marker are reset so the new log starts fresh.
                            if (locLogOpen) {
                                logResult = p.parse();
                                localized = false;
                                rWX = 0.0;
                                rWY = 0.0;
                                rWTH = 0.0;
                                rDX = 0.0;
                                rDY = 0.0;
                                rDTH = 0.0;
                                oldMID = UNINITIALIZED;
                            }
                            else {
                                logResult = p.parse();
                                locLogOpen = true;
                            }
                            // A new vector each time, so shots from an earlier log never mix in.
                            snapShotVec = new Vector();
                            localization( snapShotVec, logResult );
                            // The slider's maximum is the last shot index; setValue fires its
                            // handler only when the value actually changes.
                            locSlider.setMaximum( snapShotVec.size() - 1 );
                            locSlider.setValue( 0 );

                            login.close();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else JOptionPane.showMessageDialog( aibo, "Selected element is not a file!", "Error!", JOptionPane.ERROR_MESSAGE );
                }
            }

            else if (cmd.equals("Disconnect")) {
                // Asks before disconnecting; with no connection an error dialog appears instead.
                if (connected) {
                    int rt = JOptionPane.showConfirmDialog(aibo,
                                                           "Disconnect from AIBO - Are you sure?",
                                                           "Disconnect?",
                                                           JOptionPane.OK_CANCEL_OPTION,
                                                           JOptionPane.WARNING_MESSAGE);
                    // YES_OPTION and OK_OPTION are both 0 in JOptionPane, so OK confirms.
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
                // Grows the plane table with growFilter until a pass leaves it unchanged, then
                // reclassifies and redraws.
                storeUndo();
                byte[] buff = new byte[UVplane.length];
                // Each pass copies the current table into buff and stops once the filter's output
                // equals that copy, a fixed point.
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
                // The four exponential items apply the growth filter to the cube table of the
                // current engine; in the plane engines they only store a snapshot and redraw.
                storeUndo();

                long timeStart = System.currentTimeMillis();

                // Only the raw cube engines are grown; the dynamic ones are left as they are.
                if (classificationMode == CUBE_RAW) {
                    ColTable32K = exponentialGrowthFilter.filter(ColTable32K,
                            expBase[EXP_MAX], confidence[EXP_MAX], backgroundValue[EXP_MAX],
                            colorBias);
                }
                else if (classificationMode == CUBE64_RAW) {
                    ColTable64 = exponentialGrowthFilter.filter(ColTable64,
                            expBase[EXP_MAX], confidence[EXP_MAX], backgroundValue[EXP_MAX],
                            colorBias);
                }

                // Elapsed seconds are split into hours, minutes and seconds: 3725 s prints h: 1 m:
                // 2 s: 5.
                long timeUsed = (System.currentTimeMillis() - timeStart) / 1000;
                long hr = timeUsed / 3600, min = (timeUsed - hr * 3600) / 60,
                        sec = timeUsed - hr * 3600 - min * 60;
                System.out.println("Total optimization time - h: " + hr +
                        " m: " + min + " s: " + sec );

                classificationEngine(0, 0, 0, 0, (byte) 0);
                segmentationEngine();
                mainDisplay.draw(mainRenderer.getImage());
            }

            if (cmd.equals("High Generalization")) {
                // High Generalization uses the EXP_STRONG parameters, base 0.6 and confidence 0.5.
                storeUndo();

                long timeStart = System.currentTimeMillis();

                if (classificationMode == CUBE_RAW) {
                    ColTable32K = exponentialGrowthFilter.filter(ColTable32K,
                            expBase[EXP_STRONG], confidence[EXP_STRONG], backgroundValue[EXP_STRONG],
                            colorBias);
                }
                else if (classificationMode == CUBE64_RAW) {
                    ColTable64 = exponentialGrowthFilter.filter(ColTable64,
                            expBase[EXP_STRONG], confidence[EXP_STRONG], backgroundValue[EXP_STRONG],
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
                // Normal uses the EXP_MID parameters; the rest follows the same pattern as the
                // other growth items.
                storeUndo();

                long timeStart = System.currentTimeMillis();

                if (classificationMode == CUBE_RAW) {
                    ColTable32K = exponentialGrowthFilter.filter(ColTable32K,
                            expBase[EXP_MID], confidence[EXP_MID], backgroundValue[EXP_MID],
                            colorBias);
                }
                else if (classificationMode == CUBE64_RAW) {
                    ColTable64 = exponentialGrowthFilter.filter(ColTable64,
                            expBase[EXP_MID], confidence[EXP_MID], backgroundValue[EXP_MID],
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
                // Increase Stability uses the EXP_MILD parameters, base 0.3 and background 0.7.
                storeUndo();
                long timeStart = System.currentTimeMillis();
                if (classificationMode == CUBE_RAW) {
                    ColTable32K = exponentialGrowthFilter.filter(ColTable32K,
                            expBase[EXP_MILD], confidence[EXP_MILD], backgroundValue[EXP_MILD],
                            colorBias);
                }
                else if (classificationMode == CUBE64_RAW) {
                    ColTable64 = exponentialGrowthFilter.filter(ColTable64,
                            expBase[EXP_MILD], confidence[EXP_MILD], backgroundValue[EXP_MILD],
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
                // Central point estimation needs an open movie; channel 3 of the annealing moves
                // only the central point.
                if (fileOpened) {

                    // Presets for the central point: slower settings use more temperature,
                    // iterations and frames and smaller steps (0.5, 0.2 or 0.05 pixels).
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

                    // Runs on the event thread, so the window does not respond until the annealing
                    // finishes.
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
                // Estimates the Y coefficients, channel 0 of radialP and colorP.
                if (fileOpened) {

                    // The Y, U, V and all-channel items share these presets; the coefficient step
                    // scale rises from 0.1 to 1.0 with the slower settings.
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
                    // Channel 0 corrects the first sample of each pixel triple.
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
                // Channel 1 works on the second sample of each triple and on the rU/cU slot.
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
                    // Runs with the presets chosen just above.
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
                // Channel 2 works on the third sample of each triple and on the rV/cV slot.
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
                    // Runs with the presets chosen just above.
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
                // Runs the three channels one after another with the same presets; the elapsed
                // time covers all three.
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
                    // Channel 0 first; the later channels see the coefficients already found for
                    // channel 0 in radialP and colorP.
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
                // Loads a colour table chosen by extension: .cmp into the plane tables, .cmc into
                // ColTable32K, and .c32 and .c64 through the converter and reader. The smoothing
                // and edge settings stored with it are applied, then the views are refreshed.
                JFileChooser fd = new JFileChooser();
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
                // The chooser lists each format separately and combined; the handler decides by
                // the file's extension, not by the chosen filter.
                fd.addChoosableFileFilter(c64);
                fd.addChoosableFileFilter(c32);
                fd.addChoosableFileFilter(cmpOnly);
                fd.addChoosableFileFilter(cmcOnly);
                fd.addChoosableFileFilter(cp);
                fd.addChoosableFileFilter(c3264);
                if (!(colMapPathName == "null")) {
                    fd.setCurrentDirectory(colMapPath);
                }

                File tableFile;


                int rvl = fd.showOpenDialog( aibo );

                if (rvl == JFileChooser.APPROVE_OPTION) {
                    tableFile = fd.getSelectedFile();
                    cmName = tableFile.getName();
                    setTitle("AIBO Vision 2.0 - Example Robotics  -  " + movieName + "  -  " + cmName);
                    colMapPath = fd.getCurrentDirectory();
                    colMapPathName = colMapPath.getAbsolutePath();

                    if (tableFile.isFile()) {
                        // A .cmp file is four settings bytes (mask, mask 0 threshold, edge
                        // threshold, shared threshold) followed by the 256-byte Yvector and the
                        // 65536-byte UVplane.
                        if (getExtension(tableFile).equals("cmp")) {
                            try {
                                RandomAccessFile in = new RandomAccessFile(tableFile, "r");

                                // Single bytes are read as 0 to 255; each read advances the file
                                // pointer by one.
                                susanMask = in.read();
                                susanMaskThreshold[0] = in.read();
                                EDSlider.setValue(in.read());
                                susanMaskThreshold[1] = in.read();
                                // Masks 1 and 2 share one stored threshold, so both slots get the
                                // same value.
                                susanMaskThreshold[2] = susanMaskThreshold[1];

                                // Changing the selection fires ComboBoxHandler, which sets the
                                // smooth slider from the threshold array filled just above.
                                maskSelector.setSelectedIndex(susanMask);
                                smoothSlider.setValue(susanMaskThreshold[susanMask]);

                                // readFully throws EOFException when the file is shorter than the
                                // tables, and that exception is ignored.
                                in.readFully(Yvector);
                                in.readFully(UVplane);
                                in.close();
                            }
                            catch (IOException is) {}
                        }
                        else if (getExtension(tableFile).equals("c32")) {
                            // The path is converted to a byte string for the reader; the stored
                            // settings are not part of this format, so smoothing and edge settings
                            // reset to 0.
                            Java2CStringConverter j2c = new Java2CStringConverter();
                            String cmPath = colMapPathName + System.getProperty("file.separator") + cmName;
                            byte[] fileName = j2c.convert(cmPath);
                            ColorTable32KReader in = new ColorTable32KReader();
                            in.read(fileName, ColTable32K);
                            susanMask = 0;
                            susanMaskThreshold[0] = 0;
                            EDSlider.setValue(0);
                            susanMaskThreshold[1] = 0;
                            susanMaskThreshold[2] = 0;
                            maskSelector.setSelectedIndex(susanMask);
                            smoothSlider.setValue(susanMaskThreshold[susanMask]);
                        }
                        else if (getExtension(tableFile).equals("c64")) {
                            Java2CStringConverter j2c = new Java2CStringConverter();
                            String cmPath = colMapPathName + System.getProperty("file.separator") + cmName;
                            byte[] fileName = j2c.convert(cmPath);
                            ColorTable32KReader in = new ColorTable32KReader();
                            // The same reader fills ColTable64 from a .c64 file.
                            in.read(fileName, ColTable64);
                            susanMask = 0;
                            susanMaskThreshold[0] = 0;
                            EDSlider.setValue(0);
                            susanMaskThreshold[1] = 0;
                            susanMaskThreshold[2] = 0;
                            maskSelector.setSelectedIndex(susanMask);
                            smoothSlider.setValue(susanMaskThreshold[susanMask]);
                        }
                        else if (getExtension(tableFile).equals("cmc")) {
                            // A .cmc file has the same four settings bytes followed by the
                            // 32768-byte ColTable32K.
                            try {
                                RandomAccessFile in = new RandomAccessFile(tableFile, "r");

                                susanMask = in.read();
                                susanMaskThreshold[0] = in.read();
                                EDSlider.setValue(in.read());
                                susanMaskThreshold[1] = in.read();
                                susanMaskThreshold[2] = susanMaskThreshold[1];

                                maskSelector.setSelectedIndex(susanMask);
                                smoothSlider.setValue(susanMaskThreshold[susanMask]);

                                in.readFully(ColTable32K);
                                in.close();
                            }
                            catch (IOException is) { }

                        }
                        else JOptionPane.showMessageDialog( aibo, "Wrong file extension!\nUnable to decide Color Table layout.\nChoose *.cmp for Plane, *.cmc for Cubic, or *.c32 or *.c64 for GT2004 format.", "Error!", JOptionPane.ERROR_MESSAGE );
                        // With a movie open everything is reclassified and redrawn; otherwise only
                        // the class plane and the main view are updated.
                        if (fileOpened) {
                            classificationEngine(0, 0, 0, 0, (byte) 0);
                            segmentationEngine();
                            drawColorPlane();
                            mainDisplay.draw(mainRenderer.getImage());
                        }
                        else {
                            filteredBuffer = new byte[1];
                            classificationEngine(0, 0, 0, 0, (byte) 0);
                            // Without a movie only the Y-values mode of the colour plane is
                            // redrawn, the one that draws from Yvector rather than from frame
                            // data.
                            if (colorPlaneMode == CLASSIFIED_Y_VALUES) {
                                drawColorPlane();
                            }
                            mainDisplay.draw(mainRenderer.getImage());
                        }
                    }
                    else JOptionPane.showMessageDialog( aibo, "Selected element is not a file!", "Error!", JOptionPane.ERROR_MESSAGE );
                }
            }
            else if (cmd.equals("Save Color Table...")) {
                // Saves the table matching the extension: .c32 and .c64 through the writer, .cmp
                // and .cmc with the four settings bytes first.
                JFileChooser fd = new JFileChooser();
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
                fd.addChoosableFileFilter(c64);
                fd.addChoosableFileFilter(c32);
                fd.addChoosableFileFilter(cmpOnly);
                fd.addChoosableFileFilter(cmcOnly);
                fd.addChoosableFileFilter(cp);
                fd.addChoosableFileFilter(c3264);
                if (!(colMapPathName == "null")) {
                    fd.setCurrentDirectory(colMapPath);
                }
                int rvl = fd.showSaveDialog( aibo );
                File tableFile;
                if (rvl == JFileChooser.APPROVE_OPTION) {
                    tableFile = fd.getSelectedFile();
                    cmName = tableFile.getName();
                    setTitle("AIBO Vision 2.0 - Example Robotics  -  " + movieName + "  -  " + cmName);
                    colMapPath = fd.getCurrentDirectory();
                    colMapPathName = colMapPath.getAbsolutePath();
                    // The file name is passed as a converted byte string, as for loading.
                    if (getExtension(tableFile).equals("c32")) {
                        Java2CStringConverter j2c = new Java2CStringConverter();
                        String cmPath = colMapPathName + System.getProperty("file.separator") + cmName;
                        byte[] fileName = j2c.convert(cmPath);
                        ColorTable32KWriter out = new ColorTable32KWriter();
                        out.write(fileName, ColTable32K);
                    }
                    else if (getExtension(tableFile).equals("c64")) {
                        Java2CStringConverter j2c = new Java2CStringConverter();
                        String cmPath = colMapPathName + System.getProperty("file.separator") + cmName;
                        byte[] fileName = j2c.convert(cmPath);
                        ColorTable32KWriter out = new ColorTable32KWriter();
                        out.write(fileName, ColTable64);
                    }
                    else if (getExtension(tableFile).equals("cmp")) {
                        try {
                            RandomAccessFile out = new RandomAccessFile(tableFile, "rw");
                            // write(int) stores only the low 8 bits; the mask index and the slider
                            // values stay within 0 to 255, so they read back unchanged.
                            out.write(susanMask);
                            out.write(susanMaskThreshold[0]);
                            out.write(EDSlider.getValue());
                            out.write(susanMaskThreshold[2]);
                            out.write(Yvector);
                            out.write(UVplane);
                            out.close();
                        }
                        catch (IOException ios) {
                            JOptionPane.showMessageDialog(aibo, "Unable to save file!\nTry a different file name or path?", "Error!", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    else if (getExtension(tableFile).equals("cmc")) {
                        try {
                            RandomAccessFile out = new RandomAccessFile(tableFile, "rw");
                            out.write(susanMask);
                            out.write(susanMaskThreshold[0]);
                            out.write(EDSlider.getValue());
                            out.write(susanMaskThreshold[2]);
                            out.write(ColTable32K);
                            out.close();
                        }
                        catch (IOException ios) {
                            JOptionPane.showMessageDialog(aibo, "Unable to save file!\nTry a different file name or path?", "Error!", JOptionPane.ERROR_MESSAGE);
                        }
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
                // Saves radiometric coefficients: one channel per .cy, .cu or .cv file, the
                // central point in .cp, or all four at once under one base name.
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
                // Multi-selection is enabled, but only the first selected file is used here.
                jfc.setMultiSelectionEnabled( true );

                if (!(colDistPathName == "null")) {
                    jfc.setCurrentDirectory(colDistPath);
                }

                File coefficientFile;
                int rvl = jfc.showSaveDialog( aibo );
                if (rvl == JFileChooser.APPROVE_OPTION) {
                    coefficientFile = jfc.getSelectedFile();
                    String sff = coefficientFile.getName();
                    colDistPath = jfc.getCurrentDirectory();
                    colDistPathName = colDistPath.getAbsolutePath();
                    Java2CStringConverter j2c = new Java2CStringConverter();
                    byte[] fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);
                    ColorDistortionCoefficientWriter out = new ColorDistortionCoefficientWriter();

                    // Choosing the combined filter writes all four files, named by the chosen name
                    // without its extension.
                    if (jfc.getFileFilter().equals(tff)) {

                        String filePath = getProperName(coefficientFile);

                        byte[] yFileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + filePath.concat(".cy"));
                        byte[] uFileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + filePath.concat(".cu"));
                        byte[] vFileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + filePath.concat(".cv"));
                        byte[] cpFileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + filePath.concat(".cp"));

                        // Channel slots map to files as follows: slot 0 to .cy, slot 2 (rV, cV) to
                        // .cu, and slot 1 (rU, cU) to .cv. The open handler reads them back the
                        // same way.
                        System.arraycopy(radialP, 0 * rU.length, rY, 0, rU.length);
                        System.arraycopy(colorP, 0 * cU.length, cY, 0, cU.length);

                        System.arraycopy(radialP, 2 * rU.length, rV, 0, rU.length);
                        System.arraycopy(colorP, 2 * cU.length, cV, 0, cU.length);

                        System.arraycopy(radialP, 1 * rU.length, rU, 0, rU.length);
                        System.arraycopy(colorP, 1 * cU.length, cU, 0, cU.length);

                        out.write(yFileName, rY, cY);
                        out.write(uFileName, rV, cV);
                        out.write(vFileName, rU, cU);

                        // The central point file holds x and y, with a one-element second array.
                        double[] cp = new double[2];
                        double[] nnn = new double[1];

                        cp[0] = central_point_x;
                        cp[1] = central_point_y;

                        out.write(cpFileName, cp, nnn);
                    }
                    else if (getExtension(coefficientFile).equals("cy")) {

                        System.arraycopy(radialP, 0 * rU.length, rY, 0, rU.length);
                        System.arraycopy(colorP, 0 * cU.length, cY, 0, cU.length);

                        out.write(fileName, rY, cY);
                    }
                    else if (getExtension(coefficientFile).equals("cu")) {

                        System.arraycopy(radialP, 2 * rU.length, rV, 0, rU.length);
                        System.arraycopy(colorP, 2 * cU.length, cV, 0, cU.length);

                        out.write(fileName, rV, cV);
                    }
                    else if (getExtension(coefficientFile).equals("cv")) {
                        System.arraycopy(radialP, 1 * rU.length, rU, 0, rU.length);
                        System.arraycopy(colorP, 1 * cU.length, cU, 0, cU.length);

                        out.write(fileName, rU, cU);
                    }
                    else if (getExtension(coefficientFile).equals("cp")) {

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
                // Loads one or more coefficient files; the first file of each extension wins, and
                // later ones with the same extension are skipped.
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

                File coefficientFiles[];

                int rvl = jfc.showOpenDialog( aibo );
                if (rvl == JFileChooser.APPROVE_OPTION) {

                    // All selected files are read from the current directory of the chooser.
                    coefficientFiles = jfc.getSelectedFiles();
                    colDistPath = jfc.getCurrentDirectory();
                    colDistPathName = colDistPath.getAbsolutePath();
                    boolean yLock = false, uLock = false, vLock = false, cpLock = false;

                    if (coefficientFiles.length > 0) {
                        Java2CStringConverter j2c = new Java2CStringConverter();
                        ColorDistortionCoefficientReader cif = new ColorDistortionCoefficientReader();
                        byte[] fileName;
                        double[] ccc;
                        String sff;

                        // The current central point is written into radialP first, so a selection
                        // without a .cp file keeps it.
                        radialP[radialP.length - 2] = central_point_x;
                        radialP[radialP.length - 1] = central_point_y;

                        for (int i = 0; i < coefficientFiles.length; i++) {

                            if (getExtension(coefficientFiles[i]).equals("cp")) {
                                // The lock lets only the first .cp file set the central point.
                                if (!cpLock) {
                                    sff = coefficientFiles[i].getName();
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
                            else if (getExtension(coefficientFiles[i]).equals("cy")) {
                                if (!yLock) {
                                    sff = coefficientFiles[i].getName();
                                    System.out.println(sff);

                                    fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);

                                    cif.read(fileName,
                                             rY,
                                             cY);

                                    // The Y coefficients are copied into slot 0 of the parameter
                                    // arrays, then printed order by order.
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
                            else if (getExtension(coefficientFiles[i]).equals("cv")) {
                                if (!vLock) {
                                    sff = coefficientFiles[i].getName();
                                    System.out.println(sff);

                                    fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);
                                    cif.read(fileName,
                                             rU,
                                             cU);

                                    // A .cv file fills slot 1 through rU and cU.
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
                            else if (getExtension(coefficientFiles[i]).equals("cu")) {
                                if (!uLock) {
                                    sff = coefficientFiles[i].getName();
                                    System.out.println(sff);

                                    fileName = j2c.convert(colDistPathName + System.getProperty("file.separator") + sff);
                                    cif.read(fileName,
                                             rV,
                                             cV);

                                    // A .cu file fills slot 2 through rV and cV.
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
                // Moves the temporary log of the last localization connection to the chosen file.
                JFileChooser fileDialog = new JFileChooser();
                ExampleFileFilter fil = new ExampleFileFilter();
                fil.addExtension("log");
                fil.setDescription("AIBOVision Localization Logs");
                fileDialog.setFileFilter(fil);
                if (!(colMapPathName == "null")) {
                    fileDialog.setCurrentDirectory(colMapPath);
                }

                File logger;
                int rvl = fileDialog.showSaveDialog( aibo );

                if (rvl == JFileChooser.APPROVE_OPTION) {
                    logger = fileDialog.getSelectedFile();
                    // renameTo returns false when the move fails, for example across file systems,
                    // and the user is told.
                    if (!tempLog.renameTo(logger)) {
                        JOptionPane.showMessageDialog(aibo, "Unable to save file!\nTry a different file name or path?", "Error!", JOptionPane.ERROR_MESSAGE);
                    }
                    // After this, exit no longer deletes the temporary log.
                    tempLogDelete = false;
                    logPath = fileDialog.getCurrentDirectory();
                    logPathName = logPath.getAbsolutePath();
                }
            }

            /********************/
 /* Color Space Menu */
 /*******************/
            else if (cmd.equals("Histogram Layer U: Mode FAST")) {
                // Histogram modes pass the channel (1 U, 2 V) and the method (0 fast, 1 Gaussian)
                // to histogramRenderer.
                colorPlaneMode = FAST_HISTOGRAM_U;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Histogram Layer V: Mode FAST")) {
                colorPlaneMode = FAST_HISTOGRAM_V;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Histogram Layer U: Mode GAUSSIAN")) {
                colorPlaneMode = GAUSS_HISTOGRAM_U;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Histogram Layer V: Mode GAUSSIAN")) {
                colorPlaneMode = GAUSS_HISTOGRAM_V;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("Raw Image Spectrum")) {
                // Spectrum modes show the colours present in the current frame, raw or
                // thresholded.
                colorPlaneMode = RAW_SPECTRUM;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Thresholded Image Spectrum")) {
                colorPlaneMode = THRESH_SPECTRUM;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("ColorMap Y Values")) {
                // Y-values mode draws the Yvector table and works without a movie.
                colorPlaneMode = CLASSIFIED_Y_VALUES;
                drawColorPlane(); // repaint Color Space
                mainDisplay.draw(mainRenderer.getImage());
            }

            /*************************/
 /* Raw Calibration View */
 /*************************/
            else if (cmd.equals("Raw Image")) {
                // Each item sets rawCalibMode and redraws the raw calibration view; the main view
                // is refreshed too, since it may mirror that view.
                rawCalibMode = RAW_YUV;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Raw U Layer")) {
                rawCalibMode = RAW_U;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Raw V Layer")) {
                rawCalibMode = RAW_V;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Raw ColorEnhanced Image")) {
                rawCalibMode = RAW_COLOR;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("UV Thresholded Image")) {
                // Thresholded modes run thresholdingFilter with its mode argument 1 for UV and 0
                // for YUV.
                rawCalibMode = THRESH_UV;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }

            else if (cmd.equals("YUV Thresholded Image")) {
                rawCalibMode = THRESH_YUV;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Thresholded U Layer")) {
                rawCalibMode = THRESH_U;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Thresholded V Layer")) {
                rawCalibMode = THRESH_V;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }
            else if (cmd.equals("Thresholded ColorEnhanced Image")) {
                rawCalibMode = THRESH_COLOR;
                drawRawCalib(); // repaint calibration image
                mainDisplay.draw(mainRenderer.getImage());
            }

            else System.out.println(cmd);
        }
    }

    //JCheckBox
    class CheckBoxHandler implements ItemListener {
    	/**
    	 * Handles the checkbox menu items by their text: Correct Color applies or removes the
    	 * colour correction on the current frame, and "Display Filter N" enables monitor N-1 and
    	 * its combo box.
    	 */
    	public void itemStateChanged(ItemEvent e) {
    		JCheckBoxMenuItem jmitem = (JCheckBoxMenuItem) e.getItem();
    		// Matches an item named "Calibration Pane" and enables or disables the Calibration
    		// tab.
    		if ( jmitem.getText().equals("Calibration Pane") )
    			mainContainer.setEnabledAt( mainContainer.indexOfTab("Calibration"), jmitem.getState() );
            else if ( jmitem.getText().equals("Correct Color") ) {
                // Without a movie the check mark changes but correctColorDist does not.
                if (fileOpened) {
                    correctColorDist = jmitem.getState();

                    try{
                        //Filter current frame
                        dbin.seek ( calibFP +  (long) frameSlider.getValue() * movieFrameSize );
                        // The frame is read again from dbin, so toggling always starts from
                        // uncorrected bytes and a frame is never corrected twice.
                        dbin.read ( movBuffer );

                        if ( correctColorDist )
                            movBuffer = colorDistortionParam.filter(movBuffer, radialP, colorP, movWidth, movHeight, 0);

                        // The smoothing filter runs here even at threshold 0, unlike the frame
                        // slider, which copies the frame then.
                        filteredBuffer = susanFilter.filter(movBuffer, filterLayers, smoothSlider.getValue(), susanMask, movWidth, movHeight);
                    }catch(IOException ex){
                        ex.printStackTrace();
                    }
                    //compute and draw point cloud
                    drawRawCalib();
                    drawColorPlane();

                    //segment current frame
                    segmentationEngine();
                    mainDisplay.draw( mainRenderer.getImage() );
                }
            }
    		else {
    			// "Display Filter " is 15 characters, so the character at index 15 is the view
    			// number: "Display Filter 3" gives 3, and index 2 is toggled. This works for up to
    			// nine views.
    			int indxFilter = Integer.parseInt( new StringBuffer( jmitem.getText() ).substring(15, 16) );
    			boolean isSelected = jmitem.getState();
    			filters[indxFilter - 1].setEnabled( isSelected );
    			monitorDisp[ indxFilter - 1 ].setEnabled( isSelected );
    		}
    	}
    }

    //JComboBox
    class ComboBoxHandler implements ItemListener {

    	/**
    	 * Handles the mask, edge channel and engine selectors and the monitor filter boxes. Item
    	 * events also fire for the deselected item, so a change runs this method more than once.
    	 */
    	public void itemStateChanged(ItemEvent e) {
    		JComboBox box = (JComboBox) e.getSource();
            // A new mask brings back its stored threshold onto the slider, then the frame is
            // smoothed again and every view is redrawn.
            if ( box == maskSelector ) {

                //Get the correct mask
                susanMask = box.getSelectedIndex();

                //Change the value in the slider... it will call the filter too!!
                smoothSlider.setValue( susanMaskThreshold[susanMask] );
                // Without a movie only the mask and slider change.
                if ( fileOpened ) {

					filteredBuffer = susanFilter.filter( movBuffer, filterLayers, smoothSlider.getValue(), susanMask, movWidth, movHeight );

					drawRawCalib();
					rawCalib.draw( rendRawCalib.getImage() );

					//compute and draw point cloud
					drawColorPlane();

					//segment current frame
					segmentationEngine();

					mainDisplay.draw( mainRenderer.getImage() );
                }
            }
            else if ( box == EDChannelSelector ) {
            	// A new edge channel only affects segmentation, so only that view and the main
            	// view are redrawn.
            	if ( fileOpened ) {
            		System.out.println(EDSlider.getValue() );

            		segmentationEngine();
            		mainDisplay.draw( mainRenderer.getImage() );
            	}
            }
            else if ( box == classificationSelector ) {
            	// The selected index is the engine constant directly.
            	classificationMode = box.getSelectedIndex();

            	// Black and grey exist only in the cube tables, so they are disabled for the plane
            	// engines, and enabled for the cube engines once a movie is open.
            	if ( classificationMode == PLANE_DYNAMIC || classificationMode == PLANE_RAW ) {

            		black.setEnabled( false );
            		grey.setEnabled( false );
            	} else if ( fileOpened ) {

            		black.setEnabled( true );
            		grey.setEnabled( true );
            	}

            	//Classification + Segmentation + Display
				classificationEngine( 0, 0, 0, 0, (byte)0 );
				segmentationEngine();
				mainDisplay.draw( mainRenderer.getImage() );
            }
			else {
            	//Find the filter box that fired the event
            	int i;
            	// The box that fired is looked up among the monitor boxes to find which monitor to
            	// update.
            	for ( i = 0; i < aibo.filters.length; ++i )
            		if ( aibo.filters[i] == box )
            			break;
            	// Item 0 is the raw view and item k ≥ 1 is pipeline k-1; the monitor maps the
            	// index through indexes.
            	aibo.monitor[i].setSelectedFilter( box.getSelectedIndex() );
            }
    	}
    }

    //Mouse Adapter Handler
    static class MouseClickHandler extends MouseAdapter {

    	/**
    	 * The window whose fields this handler reads and writes.
    	 */
    	private final AIBOVision vision;

    	MouseClickHandler(AIBOVision vision) {
			this.vision = vision;
		}
		/**
		 * A press on the main view starts a drag; the start is always recorded, whether or not
		 * selection is on.
		 */
		public void mousePressed(MouseEvent e) {
			Display display = ((Display)e.getComponent());

			if ( display.getID().equals("viewPort") ) {
				vision.VPStartX = e.getX();
				vision.VPStartY = e.getY();

			}
		}

		/**
		 * Releasing with selection on turns the drag into SelStart and SelEnd in renderer pixels,
		 * which the colour buttons then classify.
		 */
		public void mouseReleased(MouseEvent e) {
			String displayID = ((Display)e.getComponent()).getID();

			//Freeze the state of the selection
			if ( vision.rectSelectionFlag && displayID.equals("viewPort") ) {
				//Get the external coordinates

				e.consume();
				vision.VPEndX = e.getX();
				vision.VPEndY = e.getY();

				//Get the border of the selected rectangle
				int whiteBorderMinX = Math.min(vision.VPStartX, vision.VPEndX) / vision.calibZoomFactor, whiteBorderMinY = Math.min(vision.VPStartY, vision.VPEndY) / vision.calibZoomFactor;
				int whiteBorderMaxX = Math.max(vision.VPStartX, vision.VPEndX) / vision.calibZoomFactor, whiteBorderMaxY = Math.max(vision.VPStartY, vision.VPEndY) / vision.calibZoomFactor;

				// Clamped to the renderer's last row and column. Example: a drag from (40, 20) to
				// (100, 60) at zoom 4 gives a rectangle from (10, 5) to (25, 15), within the
				// 176x144 raw view.
				if ( whiteBorderMaxX > vision.mainRenderer.getWidth() - 1 )
					whiteBorderMaxX = vision.mainRenderer.getWidth() - 1;
				if ( whiteBorderMaxY > vision.mainRenderer.getHeight() - 1 )
					whiteBorderMaxY = vision.mainRenderer.getHeight() - 1;
				if (whiteBorderMinX < 0 )
					whiteBorderMinX = 0;
				if (whiteBorderMinY < 0 )
					whiteBorderMinY = 0;

				//convert to internal coordinates
				vision.SelStartX = 1 + (int)(whiteBorderMinX / vision.mainRenderer.getZoomFactor());
				// Divided by the renderer's own zoom, with 1 added to the start: at zoom 1 the
				// example above gives SelStart (11, 6) and SelEnd (25, 15).
				vision.SelStartY = 1 + (int)(whiteBorderMinY / vision.mainRenderer.getZoomFactor());
				vision.SelEndX = (int)(whiteBorderMaxX / vision.mainRenderer.getZoomFactor());
				vision.SelEndY = (int)(whiteBorderMaxY / vision.mainRenderer.getZoomFactor());

			}

		}

    	/**
    	 * A click picks which view the main view mirrors; a right click on the raw view or the
    	 * colour plane opens its popup instead.
    	 */
    	public void mouseClicked(MouseEvent e) {
    		Display display = (Display)e.getComponent();

    		String displayID = display.getID();
    		if ( displayID.equals("colorPlane") ) {

    			// BUTTON3_MASK marks the right button on most mice.
    			if ( (e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 ) {
    				vision.popupColorPlane.show( vision.colorPlane, e.getX(), e.getY() );
    			}
    			else {
					// The colour plane is 256x256, so the main view is resized to that before
					// showing it.
					vision.mainDisplay.setDimension(256, 256);
					vision.viewPort = new JViewport();
					vision.viewPort.setView(vision.mainDisplay.getContainer());
					vision.mainView.setViewport(vision.viewPort);

					vision.mainRenderer = vision.rendColorPlane;
    			}
    		}
    		else if ( displayID.equals("classPlane") ) {
    			// Clicking the class plane switches selections to colour space and clears any
    			// image-space selection, since its coordinates would not apply.
    			if ( vision.direct == IMAGE_SPACE ) {
    				vision.direct = COLOR_SPACE;
					vision.SelStartX = 0;
					vision.SelStartY = 0;
					vision.SelEndX = 0;
					vision.SelEndY = 0;
				}
				vision.mainDisplay.setDimension(256, 256);
				vision.viewPort = new JViewport();
				vision.viewPort.setView(vision.mainDisplay.getContainer());
				vision.mainView.setViewport(vision.viewPort);

				vision.mainRenderer = vision.rendClassPlane;
			} else if ( displayID.equals("rawCalib") ) {

				// Coming back from the class plane to an image view clears the colour-space
				// selection.
				if ( vision.direct == COLOR_SPACE ) {
					vision.direct = IMAGE_SPACE;
					vision.SelStartX = 0;
					vision.SelStartY = 0;
					vision.SelEndX = 0;
					vision.SelEndY = 0;
				}

				if ( (e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 ) {
					vision.popupRawCalib.show( vision.rawCalib, e.getX(), e.getY() );
				}
				else {
                    // Image views are sized to the movie, 1x1 until a movie is opened.
                    vision.mainDisplay.setDimension( vision.movWidth, vision.movHeight );
					vision.viewPort = new JViewport();
					vision.viewPort.setView(vision.mainDisplay.getContainer());
					vision.mainView.setViewport(vision.viewPort);

					vision.drawRawCalib();

					vision.mainRenderer = vision.rendRawCalib;
				}

			} else if ( displayID.equals("segmCalib") ) {
				if ( vision.direct == COLOR_SPACE ) {
					vision.direct = IMAGE_SPACE;
					vision.SelStartX = 0;
					vision.SelStartY = 0;
					vision.SelEndX = 0;
					vision.SelEndY = 0;
				}

                vision.mainDisplay.setDimension( vision.movWidth, vision.movHeight );
				vision.viewPort = new JViewport();
				vision.viewPort.setView(vision.mainDisplay.getContainer());
				vision.mainView.setViewport(vision.viewPort);

				vision.mainRenderer = vision.rendSegmCalib;
    		}
            // Runs for every click, popup clicks included, so the main view always shows the
            // current renderer's image.
            vision.mainDisplay.draw( vision.mainRenderer.getImage() );
    	}
    }

    //Mouse Motion Adapter Handler
    static class MouseMotionHandler extends MouseMotionAdapter {

    	/**
    	 * The window whose selection and views this handler uses.
    	 */
    	private final AIBOVision vision;

    	MouseMotionHandler(AIBOVision vision) {
    		this.vision = vision;
    	}
		/**
		 * While selection is on, each drag event redraws the main view with a grey rectangle from
		 * the press point to the pointer.
		 */
		public void mouseDragged(MouseEvent e) {
			String displayID = ((Display)e.getComponent()).getID();

			//Allow the user to show a selection over the image
			if ( vision.rectSelectionFlag && displayID.equals("viewPort") ) {
				vision.VPEndX = e.getX();
				vision.VPEndY = e.getY();

				//Copy the original image
				ColorModel clrModel = vision.mainRenderer.getImage().getColorModel();
				// The rectangle is drawn on a copy, so the renderer's own image stays clean and
				// the next drag event starts from it again.
				WritableRaster raster = vision.mainRenderer.getImage().copyData(null);
				boolean alpha = vision.mainRenderer.getImage().isAlphaPremultiplied();

				BufferedImage image = new BufferedImage(clrModel, raster, alpha, null);

				//Get the border of the selected rectangle
				int border1MinX = Math.min(vision.VPStartX, vision.VPEndX) / vision.calibZoomFactor,  border1MinY = Math.min(vision.VPStartY, vision.VPEndY) / vision.calibZoomFactor;
				int border1MaxX = Math.max(vision.VPStartX, vision.VPEndX) / vision.calibZoomFactor,  border1MaxY = Math.max(vision.VPStartY, vision.VPEndY) / vision.calibZoomFactor;

				// Same clamping as the release handler, so the drawn rectangle matches the one
				// stored on release.
				if ( border1MaxX > vision.mainRenderer.getWidth() - 1 )
					border1MaxX = vision.mainRenderer.getWidth() - 1;
				if ( border1MaxY > vision.mainRenderer.getHeight() - 1 )
					border1MaxY = vision.mainRenderer.getHeight() - 1;
				if (border1MinX < 0 )
					border1MinX = 0;
				if (border1MinY < 0 )
					border1MinY = 0;

				//Draw the selection rectangle
				Graphics g = image.createGraphics();
				// drawRect takes width and height, here computed from the clamped corners.
				g.setColor( Color.gray );
				g.drawRect( border1MinX, border1MinY, border1MaxX - border1MinX, border1MaxY - border1MinY );

				// Only the display gets the copy; mainRenderer is unchanged.
				vision.mainDisplay.draw( image );
			}
		}
    }

    /**
     * Handles the four calibration sliders and the localization slider, dispatching by the name
     * each was given in setup.
     */
    class SliderHandler implements ChangeListener {

        /**
         * JSlider fires this only when the value changes, also when the code calls setValue.
         */
        public void stateChanged(ChangeEvent e) {

            JSlider slider = (JSlider)e.getSource();

            // Loads frame n from dbin, applies the colour correction if it is on, smooths, then
            // redraws every calibration view.
            if ( slider.getName().equals( "frameSlider" ) ) {

                // Fresh buffers each time, sized for the current movie's frame.
                movBuffer = new byte[ movieFrameSize ];
                filteredBuffer = new byte[ movieFrameSize ];
                segmImgBuffer = new byte[ movieFrameSize ];

                try{
                    //Filter current frame
                    dbin.seek ( calibFP + (long) slider.getValue() * movieFrameSize );
                    // The frame offset is computed in long, so a movie larger than 2 GB is still
                    // read at the right place.
                    dbin.read ( movBuffer );

                    if ( correctColorDist )
                        movBuffer = colorDistortionParam.filter(movBuffer, radialP, colorP, movWidth, movHeight, 0);


                }catch(IOException ex){
                    ex.printStackTrace();
                }
				// Threshold 0 skips smoothing and copies the frame.
				if (smoothSlider.getValue() == 0)
					System.arraycopy(movBuffer, 0, filteredBuffer, 0, movBuffer.length);
				else
                    filteredBuffer = susanFilter.filter(movBuffer, filterLayers, smoothSlider.getValue(), susanMask, movWidth, movHeight);

                //compute and draw point cloud
                drawRawCalib();
                drawColorPlane();

                //segment current frame
                segmentationEngine();
                mainDisplay.draw( mainRenderer.getImage() );
            }
            else if ( slider.getName().equals( "yLevel" ) ) {
        		//Redraw the color plane
            	drawColorPlane();
				//Repeat classification
				classificationEngine( 0, 0, 0, 0, (byte)0 );
				// Moving the Y level redraws the colour plane and the class plane; the segmented
				// view is not recomputed here.
				mainDisplay.draw( mainRenderer.getImage() );
			}
            else if ( slider.getName().equals( "smoothSlider" ) ) {
            	//Store the threshold for the current mask
				if (susanMask > 0) {
					// Masks 1 and 2 share one stored threshold, so both slots are written; mask 0
					// keeps its own.
					susanMaskThreshold[1] = slider.getValue();
					susanMaskThreshold[2] = slider.getValue();
				}
				else
					susanMaskThreshold[0] = slider.getValue();

				//Re-filter the current image
            	if ( fileOpened ) {

					// Threshold 0 copies the frame unchanged, like the frame slider does.
					if (slider.getValue() == 0)
						System.arraycopy(movBuffer, 0, filteredBuffer, 0, movBuffer.length);
					else
						filteredBuffer = susanFilter.filter(movBuffer, filterLayers, slider.getValue(), susanMask, movWidth, movHeight);

            		drawRawCalib();
            		rawCalib.draw( rendRawCalib.getImage() );

            		// include the segmentation engine
            		segmentationEngine();

            		//display the current image
            		drawColorPlane();
            		mainDisplay.draw( mainRenderer.getImage() );
            	}
            }
            else if ( slider.getName().equals("locSlider") ) {

            	// Draws the shot at the slider's index onto a copy of the field map; nothing
            	// happens before a log has been opened.
            	if ( locLogOpen ) {
	                // The copy keeps the field image itself unchanged between shots.
	                ColorModel clrModel = field.getColorModel();
	    			WritableRaster raster = field.copyData(null);
	    			boolean alpha = false;

	    			BufferedImage imgField = new BufferedImage(clrModel, raster, alpha, null);

	    			//Create the new shot with the field
	    			Graphics2D g2 = imgField.createGraphics();

	    			defComposite = g2.getComposite();
	                g2.setTransform( realToPixel );

	                //Draw marker and snapshot for each 'Draw' action
	    			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
	                                     RenderingHints.VALUE_ANTIALIAS_ON );

	                // The slider range is 0 to the last shot index, set when the log was loaded.
	                LocalizationShot currentShot = (LocalizationShot) snapShotVec.elementAt( locSlider.getValue() );

	                // Localized shots show the robot with its position and heading uncertainty;
	                // the others show only the marker circle.
	                if (currentShot.localized) {
	                	// Prediction shots have range 0 and draw no marker; correction shots draw
	                	// the marker and the measurement ellipse.
	                	if ( currentShot.Mrange != 0 ) { 
	                		drawMarker( g2, MWX[ currentShot.MID ], MWY[ currentShot.MID ], currentShot.Mrange, currentShot.Mvar );
		                	drawCovariance( g2, Color.orange, currentShot.measuredPos, currentShot.R );
	                	}
		                double x = currentShot.X.getElement(0, 0);
		                double y = currentShot.X.getElement(1, 0); 

	                	//Draw Filter localization + covariance
	                	drawCovariance( g2, Color.cyan, currentShot.X, currentShot.P );


						drawRobot( g2, x, y, currentShot.TH, currentShot.PTH );


	                }
	                else {
	                	// Shots taken before the first position estimate show only the marker
	                	// seen.
	                	drawMarker( g2, MWX[ currentShot.MID ], MWY[ currentShot.MID ], currentShot.Mrange, currentShot.Mvar );
	                }

	    			fieldDisplay.draw( imgField );
            	}
            }
            else if ( slider.getName().equals( "EDSlider" ) ) {
            	// A new edge threshold reruns smoothing and redraws, with segmentation picking up
            	// the new value.
            	if ( fileOpened ) {

            		filteredBuffer = susanFilter.filter( movBuffer, filterLayers, smoothSlider.getValue(), susanMask, movWidth, movHeight );
            		drawRawCalib();
            		rawCalib.draw( rendRawCalib.getImage() );
            		segmentationEngine();
            		drawColorPlane();
            		mainDisplay.draw( mainRenderer.getImage() );
            	}
            }
        }
    }

    /**
     * Renders filteredBuffer into the raw calibration view through the chain chosen by
     * rawCalibMode; without a movie it does nothing.
     */
    private void drawRawCalib() {
        if (fileOpened) {
            // U and V layers are extracted with index 1 and 2; the colour-enhanced modes use
            // colorDetector with both arguments 127.
            switch (rawCalibMode) {
                case RAW_YUV:
                    rendRawCalib.render(filteredBuffer);
                    break;
                case RAW_U:
                    rendRawCalib.render(layerExtractionFilter.filter(filteredBuffer, 1, movWidth, movHeight));
                    break;
                case RAW_V:
                    rendRawCalib.render(layerExtractionFilter.filter(filteredBuffer, 2, movWidth, movHeight));
                    break;
                case RAW_COLOR:
                    // Same mode values as the popup items; every branch ends in
                    // rendRawCalib.render.
                    rendRawCalib.render(colorDetector.filter(filteredBuffer, 127, 127, movWidth, movHeight));
                    break;
                case THRESH_UV:
                    // Thresholded modes use UV thresholding (argument 1), except THRESH_YUV, which
                    // passes 0.
                    rendRawCalib.render(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode));
                    break;
                case THRESH_YUV:
                    rendRawCalib.render(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 0, threshMode));
                    break;
                case THRESH_U:
                    // Thresholding runs first, then the layer extraction, so the U view shows the
                    // thresholded U layer.
                    rendRawCalib.render(layerExtractionFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), 1, movWidth, movHeight));
                    break;
                case THRESH_V:
                    rendRawCalib.render(layerExtractionFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), 2, movWidth, movHeight));
                    break;
                case THRESH_COLOR:
                    rendRawCalib.render(colorDetector.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), 127, 127, movWidth, movHeight));
                    break;
            }
            rawCalib.draw(rendRawCalib.getImage());
        }
    }

    /**
     * Fills colYPlaneBuffer according to colorPlaneMode and shows it in the colour plane view. The
     * spectrum and histogram modes read filteredBuffer, while Y-values mode reads only Yvector.
     */
    private void drawColorPlane() {
        switch (colorPlaneMode) {
            case RAW_SPECTRUM:
                // The spectrum filters receive the movie height minus 2 rows.
                colSpaceBuffer = colSpaceFilter.filter(filteredBuffer, movWidth, movHeight - 2);
                colYPlaneBuffer = colYPlaneFilter.filter(filteredBuffer, colSpaceBuffer, yLevelSlider.getValue(), movWidth, movHeight - 2);

                break;
            case THRESH_SPECTRUM:

                colSpaceBuffer = colSpaceFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), movWidth, movHeight - 2);
                colYPlaneBuffer = colYPlaneFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), colSpaceBuffer, yLevelSlider.getValue(), movWidth, movHeight - 2);

                break;
            case CLASSIFIED_Y_VALUES:
                // Only this mode works without a movie, since it reads just the Yvector table.
                colYPlaneBuffer = yMapRenderer.filter(Yvector);
                break;
            case FAST_HISTOGRAM_U:
                // Arguments after the size are the channel (1 U, 2 V) and the method (0 fast, 1
                // Gaussian).
                colYPlaneBuffer = histogramRenderer.filter(filteredBuffer, movWidth, movHeight, 1, 0);
                break;
            case FAST_HISTOGRAM_V:
                colYPlaneBuffer = histogramRenderer.filter(filteredBuffer, movWidth, movHeight, 2, 0);
                break;
            case GAUSS_HISTOGRAM_U:
                colYPlaneBuffer = histogramRenderer.filter(filteredBuffer, movWidth, movHeight, 1, 1);
                break;
            case GAUSS_HISTOGRAM_V:
                colYPlaneBuffer = histogramRenderer.filter(filteredBuffer, movWidth, movHeight, 2, 1);
                break;
        }
        // Every mode ends by rendering colYPlaneBuffer and drawing it.
        rendColorPlane.render(colYPlaneBuffer);
        colorPlane.draw(rendColorPlane.getImage());
    }

    /**
     * Classifies with the current engine and redraws the class plane. (v, w) to (x, y) is the
     * selection rectangle and regMode the mask to write there; calling with all zeros reclassifies
     * without writing anything new.
     */
    private void classificationEngine(int v, int w, int x, int y, byte regMode) {
        switch (classificationMode) {
            case PLANE_DYNAMIC:
                // The dynamic engines threshold the frame first, but only with a movie open;
                // otherwise they pass the placeholder buffer unchanged.
                if (fileOpened) {
                    thresholdedBuffer = thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode);
                } else {
                    thresholdedBuffer = filteredBuffer;
                }
                // The plane engines get both UVplane and Yvector, and the current Y level from the
                // slider.
                classImgBuffer = classify.filter(thresholdedBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), UVplane, Yvector, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
            case PLANE_RAW:
                classImgBuffer = classify.filter(filteredBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), UVplane, Yvector, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
            case CUBE_DYNAMIC:
                if (fileOpened) {
                    thresholdedBuffer = thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode);
                } else {
                    thresholdedBuffer = filteredBuffer;
                }
                // The cube engines get only their table; ColTable64 is used by CUBE64_RAW alone.
                classImgBuffer = classifyCube.filter(thresholdedBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), ColTable32K, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
            case CUBE_RAW:
                classImgBuffer = classifyCube.filter(filteredBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), ColTable32K, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
            case CUBE64_RAW:
                classImgBuffer = classifyCube.filter(filteredBuffer, direct, movWidth, movHeight, yLevelSlider.getValue(), ColTable64, v, w, x, y, regMode);
                rendClassPlane.render(classImgBuffer);
                classPlane.draw(rendClassPlane.getImage());
                break;
        }
    }

    /**
     * Segments the current frame with the current engine's table, runs edge detection over the
     * result and redraws the segmented view; without a movie it does nothing.
     */
    private void segmentationEngine() {

        // The dynamic engines segment a thresholded frame, while the raw engines segment
        // filteredBuffer directly.
        if (fileOpened) {
            switch (classificationMode) {
                case PLANE_DYNAMIC:
                    segmImgBuffer = segmentationFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), UVplane, Yvector, movWidth, movHeight);
                    // Edge detection always reads the unthresholded filteredBuffer, whichever
                    // engine ran.
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), GEOM_THRESHOLD);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;

                case PLANE_RAW:
                    segmImgBuffer = segmentationFilter.filter(filteredBuffer, UVplane, Yvector, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), GEOM_THRESHOLD);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;

                case CUBE_DYNAMIC:
                    segmImgBuffer = segmentationCubeFilter.filter(thresholdingFilter.filter(filteredBuffer, movWidth, movHeight, 1, threshMode), ColTable32K, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), GEOM_THRESHOLD);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;

                case CUBE_RAW:
                    segmImgBuffer = segmentationCubeFilter.filter(filteredBuffer, ColTable32K, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), GEOM_THRESHOLD);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;

                case CUBE64_RAW:
                    segmImgBuffer = segmentationCubeFilter.filter(filteredBuffer, ColTable64, movWidth, movHeight);
                    segmImgBuffer = edgeDetectionFilter.filter(filteredBuffer, segmImgBuffer, EDSlider.getValue(), movWidth, movHeight, EDChannelSelector.getSelectedIndex(), GEOM_THRESHOLD);
                    rendSegmCalib.render(segmImgBuffer);
                    segmCalib.draw(rendSegmCalib.getImage());
                    break;
            }
        }
    }

    /**
     * Saves all four tables into the ring slot at undoPosCounter, then advances it. Example: at 19
     * the snapshot goes to slot 19, the counter wraps to 0, and undoLastPos becomes 0.
     */
    private void storeUndo() {
        System.arraycopy(UVplane, 0, undoPlane[undoPosCounter], 0, UVplane.length);
        System.arraycopy(ColTable32K, 0, undoColTable32K[undoPosCounter], 0, ColTable32K.length);
        System.arraycopy(ColTable64, 0, undoColTable64[undoPosCounter], 0, ColTable64.length);
        System.arraycopy(Yvector, 0, undoYvector[undoPosCounter], 0, Yvector.length);
        // Wrapping means the oldest of the 20 snapshots is overwritten first.
        undoPosCounter++;
        if (undoPosCounter >= undoBufLength) {
            undoPosCounter = 0;
        }
        // Marks the slot just after the newest snapshot, where Undo must stop.
        undoLastPos = undoPosCounter;
    }

    /**
     * Steps back one slot and copies that snapshot into the live tables. After stores into slots 0
     * to 4 (counter and undoLastPos 5), five Undos restore slots 4 to 0, and further ones walk
     * back through 19, 18 and on down to 5.
     */
    private void restoreUndo() {
        undoPosCounter--;
        if (undoPosCounter < 0) {
            undoPosCounter = undoBufLength - 1;
        }
        System.arraycopy(undoPlane[undoPosCounter], 0, UVplane, 0, UVplane.length);
        System.arraycopy(undoColTable32K[undoPosCounter], 0, ColTable32K, 0, ColTable32K.length);
        System.arraycopy(undoColTable64[undoPosCounter], 0, ColTable64, 0, ColTable64.length);
        System.arraycopy(undoYvector[undoPosCounter], 0, Yvector, 0, Yvector.length);
        // On reaching undoLastPos the counter is pushed forward again, so repeated Undos keep
        // restoring that slot, the oldest snapshot.
        if (undoPosCounter == undoLastPos) {
            undoPosCounter++;
            if (undoPosCounter >= undoBufLength) {
                undoPosCounter = 0;
            }
        }
    }

    /**
     * True when both arrays have the same length and identical contents; Local Growth uses it to
     * detect a fixed point.
     */
    boolean equal(byte[] a, byte[] b) {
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

    /**
     * Returns the lower-cased text after the last dot, for example "table.CMP" gives "cmp" and
     * "a.b.c32" gives "c32"; a null file also gives "".
     */
    public String getExtension(java.io.File f) {
        if (f != null) {
            String filename = f.getName();
            int dotIndex = filename.lastIndexOf('.');
            // A name whose only dot is the first character, or that ends in a dot, has no
            // extension and gives "", which no caller accepts. The result is lower-cased.
            if ((dotIndex > 0) && (dotIndex < filename.length() - 1)) {
                return filename.substring(dotIndex + 1).toLowerCase();
            }
        }
        return "";
    }

    /**
     * Returns the name without its last extension, "coeffs.cy" becoming "coeffs"; a name whose
     * only dot is the first character is returned whole, and a null file gives null.
     */
    public String getProperName(java.io.File f) {
        if (f != null) {
            String filename = f.getName();
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex > 0) {
                return filename.substring(0, dotIndex);
            } else {
                return filename;
            }
        }
        return null;
    }

    /**
     * Enables or disables the calibration controls together. Black and grey are enabled only for
     * the cube engines, and enabling also resynchronises classificationMode with the selector.
     */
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
        // Enabling reads the engine from the selector, so classificationMode matches what is
        // shown.
        if (v) {
            classificationMode = (classificationSelector.getSelectedIndex());
            if ((classificationMode == PLANE_DYNAMIC) || (classificationMode == PLANE_RAW)) {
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
        // Two layers of 64 × 64 entries become one: 8 destination layers take 16 source layers,
        // 32768 bytes from 65536.
        for (int zz = 0; zz < 8; zz++) {
            for (int yy = 0; yy < 64; yy++) {
                for (int xx = 0; xx < 64; xx++) {
                    // Layer 2zz goes into the low nibble and layer 2zz+1 into the high one.
                    // Example: zz 1, yy 2, xx 3 writes index 4227 from source indexes 8323 and
                    // 12419.
                    des[zz << 12 | yy << 6 | xx] = (byte) ((src[( 0 | (2 * zz) << 12) | yy << 6 | xx] & 0xFF) | ((src[( 0 | ((2 * zz) + 1) << 12) | yy << 6 | xx] & 0xFF) << 4));
                }
            }
        }
    }

    // Most frequent value of one colour component in the given frame.
    int getFrameMode(int ncomp, int frame) {
        // Histogram of one component over frame frame, read from dbin at calibFP plus the frame
        // offset.
        int[] histo = new int[COLOR_LEVELS];
        byte[] frameImage = new byte[movieFrameSize];

        try {
            // Frames lie back to back from calibFP, movieFrameSize bytes each; the offset is
            // computed in long, so a movie past 2 GB is still read at the right frame.
            dbin.seek(calibFP + ((long) frame * movieFrameSize));
            dbin.read(frameImage);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        // Smoothing leaves the border unreliable, so one pixel (masks 0 and 1) or two pixels (mask
        // 2) are skipped when smoothing is on.
        int tresh = 0;
        if (smoothSlider.getValue() != 0) {
            tresh = (maskSelector.getSelectedIndex() < 2) ? 1 : 2;
        }

        for (int xx = tresh; xx < movWidth - tresh; xx++) {
            for (int yy = tresh; yy < movHeight - tresh; yy++) {
                // Frames are interleaved triples, so component ncomp of pixel (xx, yy) is at
                // 3·(w·yy + xx) + ncomp.
                int index = 3 * movWidth * yy + 3 * xx + ncomp;
                int comp = frameImage[index] & 0xFF;
                // Every pixel counts here, since MAX_MODE_RADIUS exceeds any distance within the
                // frame.
                double distToCenter = Math.sqrt((xx - central_point_x) * (xx - central_point_x) + (yy - central_point_y) * (yy - central_point_y));
                if (distToCenter < MAX_MODE_RADIUS) {
                    histo[comp]++;
                }
            }
        }

        // >= makes the highest value win a tie; on an empty histogram every bin is 0, so 255 is
        // returned.
        int max = 0;
        int number = 0;
        for (int t = 0; t < COLOR_LEVELS; t++) {
            if (histo[t] >= max) {
                max = histo[t];
                number = t;
            }
        }

        return number;
    }

    /**
     * Parallel lists with one entry per run of frames of similar colour: its reference colour (Y,
     * U, V) and its first and last frame.
     */
    Vector referenceColor = new Vector();
    Vector startColor = new Vector();
    Vector endColor = new Vector();
    /**
     * A mode changing by more than 40 levels from the running estimate starts a new colour run.
     */
    final static double modeThreshold = 40;

    /**
     * Splits the movie into runs of frames whose modal colour is stable, tracking each run with a
     * per-channel Kalman filter, and records each run's frames and final estimate as its reference
     * colour. With no frames, one run with reference (127, 127, 127) and end frame -1 is recorded.
     */
    void referenceEstimation() {
        referenceColor.removeAllElements();
        startColor.removeAllElements();
        endColor.removeAllElements();

        // Kalman Filter

        double[] x = {100 * 100, 100 * 100, 100 * 100};
        // x is the initial variance 10000 (σ 100 levels); Q adds 0.01 per frame and R 25 (σ 5) per
        // measurement. On the seeding frame K ≈ 0.9975, but the innovation is zero and P falls to
        // about 24.9, so the next frame has K ≈ 0.5.
        double[] Q = {0.1 * 0.1, 0.1 * 0.1, 0.1 * 0.1};	// Process Noise
        double[] R = {25.0, 25.0, 25.0};						// Measurement Noise
        double[] xprev = new double[3];
        double[] z = new double[3];
        // Running estimate for Y, U and V; it is reseeded from the frame at the start of each run.
        double[] current = {127, 127, 127};
        double[] xp = new double[3];
        double[] P = new double[3];
        double[] K = new double[3];

        // Starts at 1 so frame 0 seeds the first run, which begins at frame 0.
        int newSegment = 1;
        startColor.add(new Integer(0));

        int i = 0;
        // i advances only when a frame is accepted into the current run; a frame that breaks the
        // run is processed again as the start of the next one.
        while (i < numberOfFrames) {

            z[0] = getFrameMode(0, i);
            z[1] = getFrameMode(1, i);
            z[2] = getFrameMode(2, i);

            // When newSegment is set a segment starts here: the estimate is seeded from this frame's
            // modes and the variance P is reset to the initial 10000.
            if (newSegment == 1) {
                // Seeding sets the estimate to the frame's own modes and resets the variance, so
                // the check below passes for this frame.
                System.arraycopy(z, 0, xprev, 0, z.length);
                System.arraycopy(x, 0, P, 0, x.length);
                newSegment = 0;
            } else {
                System.arraycopy(current, 0, xprev, 0, current.length);
            }

            // Example: Y modes 100, 101, 150. Frame 0 seeds 100, frame 1 differs by 1 and is
            // absorbed, and frame 2 differs by about 49.5, so run 0 ends at frame 1 and run 1
            // starts at frame 2.
            boolean headerY = (Math.abs(z[0] - xprev[0]) > modeThreshold);
            boolean headerU = (Math.abs(z[1] - xprev[1]) > modeThreshold);
            boolean headerV = (Math.abs(z[2] - xprev[2]) > modeThreshold);

            if (headerY || headerU || headerV) {

                // The run ends on the previous frame, and a copy of the estimate is stored, since
                // current keeps changing.
                endColor.add(new Integer(i - 1));
                double[] reference = new double[3];
                System.arraycopy(current, 0, reference, 0, current.length);
                referenceColor.add(reference);

                // The same frame is processed again as the start of a new colour
                startColor.add(new Integer(i));
                // i is not advanced, so frame i is measured again with newSegment set. That pass seeds
                // xprev from the measurement itself, the difference is zero, and the loop is
                // certain to move on.
                newSegment = 1;
            } else {

                // Per-channel Kalman step: variance grows by Q, gain K = xp / (xp + R), and the
                // estimate moves by K times the difference to the new mode.
                for (int w = 0; w < 3; w++) {
                    xp[w] = P[w] + Q[w];
                    K[w] = xp[w] / (xp[w] + R[w]);
                    current[w] = xprev[w] + K[w] * (z[w] - xprev[w]);
                    P[w] = (1 - K[w]) * xp[w];
                }
                i++;
            }
        } // Finish the frames

        // The last run closes at the final frame with the current estimate.
        referenceColor.add(current);
        endColor.add(new Integer(numberOfFrames - 1));

        // Prints each run's frames and reference colour.
        for (int c = 0; c < referenceColor.size(); c++) {
            System.out.println("Color: " + c + " Start: " + ((Integer) startColor.get(c)).intValue());
            System.out.println("Reference Value Y: " + ((double[]) referenceColor.get(c))[0]);
            System.out.println("Reference Value U: " + ((double[]) referenceColor.get(c))[1]);
            System.out.println("Reference Value V: " + ((double[]) referenceColor.get(c))[2]);
            System.out.println("Color: " + c + " End: " + ((Integer) endColor.get(c)).intValue());
        }
    }

    /**
     * Divisor of the initial energy when computing the start temperature of the annealing.
     */
    double energyBase = 10000000;

    /**
     * Default step spread per coefficient order for each channel, shrinking with the order because
     * higher powers of r and v grow fast.
     */
    double sigma_rY[] = {1.0e-2,	1.0e-4,	1.0e-5,	1.0e-6,		1.0e-8,		1.0e-11,	1.0e-13};
    double sigma_cY[] = {1.0e+1,	1.0e-1,	1.0e-3,	1.0e-5 ,    1.0e-8,		1.0e-11,	1.0e-12};
    double sigma_rU[] = {1.0e-2,	1.0e-4,	1.0e-5,	1.0e-6,     1.0e-8,		1.0e-11,	1.0e-13};
    double sigma_cU[] = {1.0e+1,	1.0e-1,	1.0e-3,	1.0e-5,   	1.0e-8,		1.0e-11,	1.0e-12};
    double sigma_rV[] = {1.0e-2,	1.0e-4,	1.0e-5,	1.0e-6,		1.0e-8,		1.0e-11,	1.0e-13};
    double sigma_cV[] = {1.0e+1,	1.0e-1,	1.0e-3,	1.0e-5,		1.0e-8,		1.0e-11,	1.0e-12};
    /**
     * Step spreads for all three channels back to back, filled from the defaults or, with
     * Iterative Mutation Variance checked, from the current coefficients, so steps then scale with
     * each coefficient's size.
     */
    double sigma_r[] = new double[rU.length * 3];
    double sigma_c[] = new double[cU.length * 3];
    /**
     * Last accepted parameters; each mutation starts from these, and a rejected trial is simply
     * overwritten by the next mutation.
     */
    double radialPo[] = new double[radialP.length];
    double colorPo[] = new double[colorP.length];
    double central_point_xo = central_point_x;
    double central_point_yo = central_point_y;


    /**
     * Seeds the parameter and spread slots of channel correctedChannel, writes the central point,
     * saves the starting parameters, recomputes reference colours if a movie was just opened, and
     * anneals that channel.
     */
    void processEstimation(int channel) {
        // Each case copies one channel's seven coefficients into its slot of the combined arrays.
        switch (correctedChannel) {
            case 0: {
                System.arraycopy(rY, 0, radialP, 0, rY.length);
                System.arraycopy(cY, 0, colorP, 0, cY.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rY, 0, sigma_r, 0, sigma_rY.length);
                    System.arraycopy(cY, 0, sigma_c, 0, sigma_cY.length);
                } else {
                    System.arraycopy(sigma_rY, 0, sigma_r, 0, sigma_rY.length);
                    System.arraycopy(sigma_cY, 0, sigma_c, 0, sigma_cY.length);
                }
            }
            break;
            case 1: {
                System.arraycopy(rU, 0, radialP, rU.length, rU.length);
                System.arraycopy(cU, 0, colorP, cU.length, cU.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rU, 0, sigma_r, sigma_rU.length, sigma_rU.length);
                    System.arraycopy(cU, 0, sigma_c, sigma_cU.length, sigma_cU.length);
                } else {
                    System.arraycopy(sigma_rU, 0, sigma_r, sigma_rU.length, sigma_rU.length);
                    System.arraycopy(sigma_cU, 0, sigma_c, sigma_cU.length, sigma_cU.length);
                }
            }
            break;
            case 2: {
                System.arraycopy(rV, 0, radialP, 2 * rV.length, rV.length);
                System.arraycopy(cV, 0, colorP, 2 * cV.length, cV.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rV, 0, sigma_r, 2 * sigma_rV.length, sigma_rV.length);
                    System.arraycopy(cV, 0, sigma_c, 2 * sigma_cV.length, sigma_cV.length);
                } else {
                    System.arraycopy(sigma_rV, 0, sigma_r, 2 * sigma_rV.length, sigma_rV.length);
                    System.arraycopy(sigma_cV, 0, sigma_c, 2 * sigma_cV.length, sigma_cV.length);
                }
            }
            break;
        }
        // The central point goes into the last two entries of radialP, where colorDistortionPixel
        // reads it.
        radialP[radialP.length - 2] = central_point_x;
        radialP[radialP.length - 1] = central_point_y;

        // The annealing mutates radialP and colorP from these saved copies.
        System.arraycopy(radialP, 0, radialPo, 0, radialP.length);
        System.arraycopy(colorP, 0, colorPo, 0, colorP.length);

        // Reference colours are computed once per opened movie, on the first estimation after it.
        if (estimateReference == true) {
            referenceEstimation();
            estimateReference = false;
        }

        // The same step as radiometricCalibration, driven by the field instead of an argument.
        totalErrorMinimization(correctedChannel);
    }

// Iterative calibration procedure to equalize output color between frames

    void radiometricCalibration(int channel) {

        // Seeds the slot of channel (0 Y, 1 U, 2 V) from its stored coefficients, and its step
        // spreads from the defaults or, with Iterative Mutation Variance checked, from those
        // coefficients. Channel 3 matches no case and only anneals the central point.
        switch (channel) {
            case 0: {
                System.arraycopy(rY, 0, radialP, 0, rY.length);
                System.arraycopy(cY, 0, colorP, 0, cY.length);
                // With the checkbox on, the spreads copy the coefficients themselves, so each
                // coefficient moves in proportion to its value.
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rY, 0, sigma_r, 0, sigma_rY.length);
                    System.arraycopy(cY, 0, sigma_c, 0, sigma_cY.length);
                } else {
                    System.arraycopy(sigma_rY, 0, sigma_r, 0, sigma_rY.length);
                    System.arraycopy(sigma_cY, 0, sigma_c, 0, sigma_cY.length);
                }
            }
            break;
            case 1: {
                System.arraycopy(rU, 0, radialP, rU.length, rU.length);
                System.arraycopy(cU, 0, colorP, cU.length, cU.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rU, 0, sigma_r, sigma_rU.length, sigma_rU.length);
                    System.arraycopy(cU, 0, sigma_c, sigma_cU.length, sigma_cU.length);
                } else {
                    System.arraycopy(sigma_rU, 0, sigma_r, sigma_rU.length, sigma_rU.length);
                    System.arraycopy(sigma_cU, 0, sigma_c, sigma_cU.length, sigma_cU.length);
                }
            }
            break;
            case 2: {
                System.arraycopy(rV, 0, radialP, 2 * rV.length, rV.length);
                System.arraycopy(cV, 0, colorP, 2 * cV.length, cV.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rV, 0, sigma_r, 2 * sigma_rV.length, sigma_rV.length);
                    System.arraycopy(cV, 0, sigma_c, 2 * sigma_cV.length, sigma_cV.length);
                } else {
                    System.arraycopy(sigma_rV, 0, sigma_r, 2 * sigma_rV.length, sigma_rV.length);
                    System.arraycopy(sigma_cV, 0, sigma_c, 2 * sigma_cV.length, sigma_cV.length);
                }
            }
            break;
        }
        // The central point is always refreshed, so every channel is corrected around the current
        // centre.
        radialP[radialP.length - 2] = central_point_x;
        radialP[radialP.length - 1] = central_point_y;

        // Starting parameters the annealing mutates from and returns to.
        System.arraycopy(radialP, 0, radialPo, 0, radialP.length);
        System.arraycopy(colorP, 0, colorPo, 0, colorP.length);

        // Reference colours are computed once per opened movie and reused by later runs.
        if (estimateReference == true) {
            referenceEstimation();
            estimateReference = false;
        }

        // The annealing writes the best parameters back into the channel's coefficient arrays.
        totalErrorMinimization(channel);
    }

    // Corrected value: v + (radial polynomial in distance from central point) * (polynomial in v)
    private double colorDistortionPixel(int channel, int x, int y, int v, double[] radialParam, double[] colorParam) {
        // Layout of the parameter arrays: radialParam has three channels of coefficients plus the
        // two centre coordinates, so 23 entries give 7 per channel; colorParam's 21 give 7 per
        // channel.
        int nR = radialParam.length;
        int nC = colorParam.length;
        double dx = x - radialParam[nR - 2];
        double dy = y - radialParam[nR - 1];
        double r = Math.sqrt(dx * dx + dy * dy);
        double result = v;
        // With MIN_CORRECTION_RADIUS 0 no distance is negative, so this return is never taken.
        if (r < MIN_CORRECTION_RADIUS)
            return result;
        // Coefficients of channel c start at c × 7 in both arrays.
        int nR_channel = (nR - 2) / 3;
        int nC_channel = nC / 3;
        int nR_join = channel * nR_channel;
        int nC_join = channel * nC_channel;
        int i, j;
        double radial = 0.d;
        double color = 0.d;
        i = 0;
        // radial = Σ aᵢ·rⁱ, with each power built by repeated multiplication.
        while (i < nR_channel) {
            double r_addendum = 1.d;
            j = 0;
            while (j < i) {
                r_addendum *= r;
                j++;
            }
            radial += r_addendum * radialParam[nR_join + i];
            i++;
        }

        // color = Σ bⱼ·vʲ over the pixel's own value.
        i = 0;
        while (i < nC_channel) {
            double c_addendum = 1.d;
            j = 0;
            while (j < i) {
                c_addendum *= v;
                j++;
            }
            color += c_addendum * colorParam[nC_join + i];
            i++;
        }
        // Example: r = 10, radial coefficients (1, 0.1, 0, ...) give 2; colour coefficients (0.5,
        // 0, ...) give 0.5; so v = 100 becomes 101.
        result = v + radial * color;
        return result;
    }

    /**
     * Reads frame frame_number and returns the sum of squared differences between each corrected
     * channel value and reference_color. Example: a 176x144 frame with a one-pixel border has 174
     * × 142 = 24708 pixels, and a constant error of 10 gives 2,470,800.
     */
    double frameTotalError(int channel, int frame_number, double reference_color) {

        int x, y;
        double error = 0.d;
        double frameErrorTotal = 0.d;
        byte[] Pixel = new byte[movieFrameSize];
        double new_value;
        try {
            // Frames follow one another from calibFP, each movieFrameSize bytes, with the offset
            // computed in long.
            dbin.seek(calibFP + (long) frame_number * movieFrameSize);
            dbin.read(Pixel);
        } catch (IOException ioe) { // Catch I/O exceptions
            ioe.printStackTrace();
        } // try
        // Same border rule as getFrameMode: no border without smoothing, one pixel for masks 0 and
        // 1, two for mask 2.
        int smoothVal = smoothSlider.getValue();
        int smoothOfs = 0;
        if (smoothVal != 0) {
            smoothOfs = 1;
            if (maskSelector.getSelectedIndex() >= 2)
                smoothOfs = 2;
        }
        for (x = smoothOfs; x < movWidth - smoothOfs; x++)
            for (y = smoothOfs; y < movHeight - smoothOfs; y++) {
                // Component channel of pixel (x, y) in the interleaved frame, taken as 0 to 255
                // and corrected with the current trial parameters.
                new_value = colorDistortionPixel(channel, x, y, (0xff & Pixel[3 * x + 3 * y * movWidth + channel]),
                        radialP, colorP);
                // The difference is squared on the next line, so over- and under-correction count
                // alike.
                frameErrorTotal = new_value - reference_color;
                error += frameErrorTotal * frameErrorTotal;
            }
        return error;
    }

    /**
     * Source of the Gaussian steps and of the acceptance draws; unseeded, so runs differ.
     */
    Random random = new Random();

    /**
     * Writes a new trial into radialP and colorP by adding Gaussian noise to the last accepted
     * values in radialPo and colorPo. Channel 3 moves only the central point; other channels move
     * coefficient orders 0 to FILTER_ORDER of their own slot.
     */
    void mutateCorrectionParameters(int channel) {
        int k;
        // The central point moves by sigma_central_point times a standard normal value in x and in
        // y.
        if (channel == 3) {
            radialP[radialPo.length - 2] = radialPo[radialPo.length - 2]
                    + sigma_central_point *  random.nextGaussian();
            radialP[radialPo.length - 1] = radialPo[radialPo.length - 1]
                    + sigma_central_point *  random.nextGaussian();
        } else {
            // Step = scale × spread × N(0,1); with the fast preset, Y order 0 moves with σ 0.1 ×
            // 0.01 = 0.001.
            for (k = 0; (k < rU.length) && (k <= FILTER_ORDER); k++)
                radialP[k + channel * rU.length] = radialPo[k + channel * rU.length] + scaleFactorP[channel]
                        * sigma_r[k + channel * rU.length] *  random.nextGaussian();
            for (k = 0; (k < cU.length) && (k <= FILTER_ORDER); k++)
                colorP[k + channel * cU.length] = colorPo[k + channel * cU.length] + scaleFactorC[channel]
                        * sigma_c[k + channel * cU.length] * random.nextGaussian();

        }
    }

    // Simulated annealing; channel 3 optimizes the central point
    void totalErrorMinimization(int channel) {

        double residualEnergy = 0.d;
        int consecutiveFrames;
        int initialFrame;
        int referenceTable;
        int I_channel;
        if (channel == 3) {
            double trialEnergy;
            System.out.println("Optimize central point");
            for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++)
                for (I_channel = 0; I_channel < 3; I_channel++)
                    residualEnergy += frameTotalError(I_channel, ((Integer) startColor.get(referenceTable)).intValue(), ((double[])
                            referenceColor.get(referenceTable))[I_channel]);
            System.out.println("Initial energy: " + residualEnergy);
            consecutiveFrames = Integer.MAX_VALUE;
            for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++) {
                initialFrame = ((Integer) startColor.get(referenceTable)).intValue();
                int finalFrame = ((Integer) endColor.get(referenceTable)).intValue();
                if ((finalFrame - initialFrame) < consecutiveFrames)
                    consecutiveFrames = finalFrame - initialFrame;
            }
            System.out.println("Frames same color: " + consecutiveFrames);
            int t = (int) (temperatureBase * residualEnergy / energyBase);
            int delta_t = t / this.iterationNumber;
            if (delta_t < 1)
                delta_t = 1;
            int trialNumber;
            if (consecutiveFrames < maxNumberOfFrames)
                trialNumber = consecutiveFrames;
            else
                trialNumber = maxNumberOfFrames;
            while (t > 0) {
                for (int i = 0; i < trialNumber; i++) {
                    mutateCorrectionParameters(channel);
                    trialEnergy = 0.d;
                    for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++)
                        for (I_channel = 0; I_channel < 3; I_channel++)
                            trialEnergy += frameTotalError(I_channel,
                                    i + ((Integer) startColor.get(referenceTable)).intValue(), ((double[])
                                    referenceColor.get(referenceTable))[I_channel]);
                    double deltaEnergy = residualEnergy - trialEnergy;
                    if (deltaEnergy > 0.d || this.random.nextDouble() < Math.exp(deltaEnergy / t)) {
                        radialPo[radialPo.length - 2] = radialP[radialPo.length - 2];
                        radialPo[radialPo.length - 1] = radialP[radialPo.length - 1];
                        residualEnergy = trialEnergy;
                        System.out.println("T: " + t + "  Current energy: " + trialEnergy);
                    } // accept trial
                    try { // pauses simulation
                        Thread.sleep(20);
                    } catch (java.lang.InterruptedException ie) {
                    }
                }
                t = t - delta_t;
            }
            central_point_x = radialPo[radialPo.length - 2];
            central_point_y = radialPo[radialPo.length - 1];
            radialP[radialPo.length - 2] = radialPo[radialPo.length - 2];
            radialP[radialPo.length - 1] = radialPo[radialPo.length - 1];
            System.out.println("Central point x: " + central_point_x + " y:" + central_point_y);
            System.out.println("Final residual energy: " + residualEnergy);
        } else {
            System.out.println("Channel: " + channel);

            for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++)
                residualEnergy += frameTotalError(channel, ((Integer) startColor.get(referenceTable)).intValue(), ((double[])referenceColor.get(referenceTable))[channel]);
            System.out.println("Initial energy: " + residualEnergy);

            consecutiveFrames = Integer.MAX_VALUE;
            for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++) {
                initialFrame = ((Integer) startColor.get(referenceTable)).intValue();
                int finalFrame = ((Integer) endColor.get(referenceTable)).intValue();
                if ((finalFrame - initialFrame) < consecutiveFrames)
                    consecutiveFrames = finalFrame - initialFrame;
            }
            System.out.println("Frames same color: " + consecutiveFrames);
            int t = (int) (temperatureBase * residualEnergy / energyBase);
            int delta_t = t / this.iterationNumber;
            if (delta_t < 1)
                delta_t = 1;
            double trialEnergy;
            int trialNumber;
            if (consecutiveFrames < maxNumberOfFrames)
                trialNumber = consecutiveFrames;
            else
                trialNumber = maxNumberOfFrames;
            while (t > 0) {
                for (int i = 0; i < trialNumber; i++) {

                    mutateCorrectionParameters(channel);
                    trialEnergy = 0.d;
                    for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++)
                        trialEnergy += frameTotalError(channel, i + ((Integer) startColor.get(referenceTable)).intValue(), ((double[])referenceColor.get(referenceTable))[channel]);
                    double deltaEnergy = residualEnergy - trialEnergy;
                    if (deltaEnergy > 0.d || this.random.nextDouble() < Math.exp(deltaEnergy / t)) {
                        System.arraycopy(radialP, channel * rU.length, radialPo, channel * rU.length, rU.length);
                        System.arraycopy(colorP, channel * cU.length, colorPo, channel * cU.length, cU.length);
                        residualEnergy = trialEnergy;
                        System.out.println("T: " + t + "  Current energy: " + trialEnergy);
                    } // accept trial
                    try { // pauses simulation
                        Thread.sleep(20);
                    } catch (java.lang.InterruptedException ie) {
                    }
                }
                t = t - delta_t;
            }
            switch (channel) {
                case 0: {
                    System.arraycopy(radialPo, 0, rY, 0, rY.length);
                    System.arraycopy(colorPo, 0, cY, 0, cY.length);
                }
                break;
                case 1: {
                    System.arraycopy(radialPo, rU.length, rU, 0, rU.length);
                    System.arraycopy(colorPo, cU.length, cU, 0, cU.length);
                }
                break;
                case 2: {
                    System.arraycopy(radialPo, 2 * rV.length, rV, 0, rV.length);
                    System.arraycopy(colorPo, 2 * cV.length, cV, 0, cV.length);
                }
            }
            System.arraycopy(radialPo, 0, radialP, 0, radialPo.length);
            System.arraycopy(colorPo, 0, colorP, 0, colorPo.length);
            System.out.println("Final residual energy: " + residualEnergy);
        }
    }

}
