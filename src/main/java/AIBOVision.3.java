import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.border.EtchedBorder;

/**
 * Main window; the fields below hold the calibration panel's widgets so the handlers can reach
 * them after setupCalibration has built and placed them.
 */
public class AIBOVision extends JFrame {
    // Calibration panel components (setup shown below)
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
    JSlider frameSlider;
    JSlider yLevelSlider;
    JSlider smoothSlider;
    JSlider EDSlider;
    /**
     * Icon paths are relative, so they resolve against the working directory. A missing file gives
     * an empty icon rather than an exception.
     */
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
    /**
     * Starts unselected. As a toggle it uses a selected icon instead of a pressed one.
     */
    JToggleButton select = new JToggleButton(new ImageIcon("Select.jpg"),
        false);
    JButton undo = new JButton(new ImageIcon("Undo.jpg"));

    JButton zoomIn = new JButton(new ImageIcon("ZoomIn.jpg"));
    JButton zoomOut = new JButton(new ImageIcon("ZoomOut.jpg"));
    /**
     * The text is built once, when the field is initialised, from the values calibZoomFactor and
     * zoomLabelSpacing hold at that moment.
     */
    JLabel zoomLabel = new JLabel(zoomLabelSpacing + calibZoomFactor + "X" +
                                  zoomLabelSpacing);
    JButton back = new JButton(new ImageIcon("Back.gif"));
    JButton forw = new JButton(new ImageIcon("Forw.gif"));
    JButton upYLevel = new JButton(new ImageIcon("Up.jpg"));
    JButton downYLevel = new JButton(new ImageIcon("Down.jpg"));
    JButton upSmooth = new JButton(new ImageIcon("Up.jpg"));
    JButton downSmooth = new JButton(new ImageIcon("Down.jpg"));
    JButton upED = new JButton(new ImageIcon("Up.jpg"));
    JButton downED = new JButton(new ImageIcon("Down.jpg"));
    /**
     * Each selector's entries are taken from its array when the frame is constructed.
     */
    JComboBox maskSelector = new JComboBox(maskNames);
    JComboBox EDChannelSelector = new JComboBox(edChannelNames);
    JComboBox classificationSelector = new JComboBox(classEngineNames);
    JCheckBox yuv = new JCheckBox("Y");

    /**
     * Builds the calibration panel as three columns: small displays and the Y-level control on the
     * left, the zoomable main view in the centre, and thresholds, mask options and colour buttons
     * on the right. The panel is returned for the caller to place.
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

        // The raw and segmented renderers use the same 176x144 frame size as the displays they
        // feed. The colour and class planes are 256x256.
        rendRawCalib = new Renderer(176, 144, 1.0f);
        rendSegmCalib = new Renderer(176, 144, 1.0f);
        rendColorPlane = new Renderer(256, 256, 1.0f);
        rendClassPlane = new Renderer(256, 256, 1.0f);

        // Only the raw renderer converts YUV to RGB; the segmented one draws its output
        // unconverted.
        rendRawCalib.setConvertYUV2RGB(true);

        rawCalib = new Display(176, 144, 1.0f);
        rawCalib.setID("rawCalib");
        // Draw the renderer's current image before the display is added, so it does not start
        // blank.
        rawCalib.draw(rendRawCalib.getImage());
        // Every display gets its own click handler, and setID gives each one a distinct ID.
        rawCalib.addMouseListener(new MouseClickHandler(this));
        leftBox.add(rawCalib.getContainer());
        leftBox.add(Box.createVerticalGlue());

        segmCalib = new Display(176, 144, 1.0f);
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

        // Same 256x256 size as rendColorPlane, but with a factor of 0.5 instead of the 1.0 the
        // frame displays use.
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

        // Range 0..255 starting at 127. A minor tick every 16 gives 16 intervals across the range.
        yLevelSlider = new JSlider(JSlider.VERTICAL, 0, 255, 127);
        yLevelSlider.setMinorTickSpacing(16);
        yLevelSlider.setPaintTicks(true);
        yLevelSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        yLevelSlider.addChangeListener(new SliderHandler());
        // The name and the action command strings below are what the shared handler types receive
        // to tell sources apart, so keep them unique.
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

        // Glue above and below keeps the up/slider/down stack vertically centred.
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


        mainCalib.add(leftBox);

        centerBox = new JPanel();
        centerBox.setBorder(new EtchedBorder());
        centerBox.setLayout(new BoxLayout(centerBox, BoxLayout.Y_AXIS));

        // Starts with 0..10 as its range.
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
        // The main view shows the same 176x144 frame at factor 4.0, inside a scroll pane.
        mainDisplay = new Display(176, 144, 4.0f);
        mainDisplay.setID("viewPort");
        mainDisplay.addMouseListener(new MouseClickHandler(this));
        mainDisplay.addMouseMotionListener(new MouseMotionHandler(this));
        viewPort = new JViewport();
        viewPort.setViewSize(new Dimension(500, 450));
        viewPort.setView(mainDisplay.getContainer());
        mainView.setViewport(viewPort);
        // Starts by showing the raw frame. This is the same Renderer object, not a second one.
        mainRenderer = rendRawCalib;

        centerDw.add(Box.createHorizontalGlue());
        centerDw.add(mainView);
        centerDw.add(Box.createHorizontalGlue());

        centerBox.add(tools);
        centerBox.add(centerDw);
        centerBox.add(Box.createVerticalGlue());

        rightBox = new JPanel();
        rightBox.setLayout(new BoxLayout(rightBox, BoxLayout.Y_AXIS));

        // Range 0..255 starting at 0. A minor tick every 4 gives 64 intervals. EDSlider below
        // paints no ticks.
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
        // Five rows of two hold exactly the ten colour buttons. GridLayout fills row by row, so
        // yellow and cyan form the top row and black and grey the bottom. Adding an eleventh
        // button would change the grid's shape.
        colors.setLayout(new GridLayout(5, 2));
        controls = new JPanel();
        // One row of two, holding select and undo.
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
        // Remove sits directly in the Y_AXIS rightBox below the grid, so it needs its own
        // centring.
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
        // Checked at start, so smoothing covers all layers (YUV) until it is cleared.
        yuv.setSelected(true);
        // In the X_AXIS rightUpD, the Y alignment sets the vertical position, pinning the box to
        // the top.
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
        // The fixed 10-pixel gap stays even when the surrounding glue shrinks to nothing.
        rightBox.add(Box.createVerticalStrut(10));
        rightBox.add(controls);
        rightBox.add(Box.createVerticalGlue());
        rightBox.add(colors);
        rightBox.add(remove);

        // Swing removes a component from its current parent before adding it. leftBox, added
        // earlier, is therefore moved to the end here, and the final order is left, center, right.
        mainCalib.add(leftBox);
        mainCalib.add(centerBox);
        mainCalib.add(rightBox);
        // Enable every display once the whole layout is built.
        rawCalib.setEnabled(true);
        segmCalib.setEnabled(true);
        colorPlane.setEnabled(true);
        classPlane.setEnabled(true);
        mainDisplay.setEnabled(true);

        return mainCalib;
    }

    /**
     * A Swing component can have only one parent, so these are separate instances from back and
     * forw even though they use the same icons.
     */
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
    /**
     * Scale between the field and its image. 700 / 4400 is about 0.159 per field unit. At the same
     * ratio the 2900 width maps to about 461 and the 600 goal to about 95.
     */
    static final float fieldImgLength = 700.0F;
    static final float fieldLength = 4400.0F;
    static final float fieldWidth = 2900.0F;
    static final float goalWidth = 600.0F;
}
