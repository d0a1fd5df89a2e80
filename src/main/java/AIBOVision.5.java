import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class AIBOVision extends JFrame
{

  Container frameContainer;

  JTabbedPane mainContainer;
  
  JCheckBoxMenuItem show[] = new JCheckBoxMenuItem[6];

  MetalLookAndFeel metalLF = new MetalLookAndFeel();

  JComboBox classificationSelector = new JComboBox(classEngineNames);

  int classificationMode = 0;

  
  // GUI components of the Localization tab
  JPanel mainLocal, lLocBox, locPlayback, locControls, locRobotParams, locSensor, locOdometry, locPerformance,
    rLocBox;

  JSlider locSlider;
  JButton backLoc = new JButton(new ImageIcon("Back.gif")),
    forwLoc = new JButton(new ImageIcon("Forw.gif"));
 
  JTextField rVx, rVy, rVth, rScanW;
  Display sensorVariance, performanceDisp, fieldDisplay;
  BufferedImage field;

  // these are in pixels
  float bW, tD, // boundary width & triangle depth
    kAW, kAL, fL, fW, // keep-out area sizes, field sizes (fL=4.4m, fW=2.9m)
    gW, gD, lW, // goal width, depth, white lines width
    mL, rW, rL, cR; // middle line length, robot width and length, center circle radius
  
  Image markerPY = new ImageIcon("PY.gif").getImage();
  Image markerYP = new ImageIcon("YP.gif").getImage();
  Image markerPB = new ImageIcon("PB.gif").getImage();
  Image markerBP = new ImageIcon("BP.gif").getImage();
  Image markerPG = new ImageIcon("PG.gif").getImage();
  Image markerGP = new ImageIcon("GP.gif").getImage();
  
  /**
   * These initializers run after the marker images above, because fields initialize in declaration
   * order. Moving these lines above the images would read an unset image.
   */
  int mIH = markerPY.getHeight(this), // marker image height
    mIW = markerPY.getWidth(this); // marker image width
  
  AffineTransform realToPixel; // generated in setupLocalization
  
  Color pearl = new Color(235, 235, 235);

  // Draws the robot and its position including variance.
  private void drawRobot(Graphics2D g, double x, double y, double deg, double var)
  {
    // x, y and var are real-field values in millimetres, because the transform starts from
    // realToPixel; setupLocalization must have run first so realToPixel is set. deg is in radians,
    // as the conversion below shows.
    AffineTransform newAT = new AffineTransform(realToPixel);

    // Translate, rotate, translate back turns the drawing about the robot centre (x, y), not about
    // the origin.
    newAT.translate(x, y);
    newAT.rotate(deg);
    newAT.translate(-x, -y);
    // This replaces the caller's transform and is not restored. The 0.5 alpha set below also stays
    // on g after return.
    g.setTransform(newAT);
    
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
    g.setColor(Color.darkGray);
    // This is a 150 x 250 mm body centred on (x, y), the same sizes as rW and rL.
    g.fill(new Rectangle2D.Double(x-75, y-125, 150, 250));
    
    g.setColor(Color.blue);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
    double radius = 500.0,
      a1 = deg*180/Math.PI,
      a2 = 2*Math.sqrt(var)*180/Math.PI;
    // This keeps the wedge at least one degree wide so a near-zero variance still shows.
    if (a2 < 1) a2 = 1;
    // The framing box is centred on (x, y + 125), the midpoint of the body's far edge. In Arc2D,
    // -90 degrees points toward increasing y, so the wedge is centred on that axis.
    g.fill(new Arc2D.Double(new Rectangle2D.Double(x-radius/2, y+(250-radius)/2, radius, radius),
                            -90-a2/2, a2, Arc2D.PIE));
    
    return;
  } // end, drawRobot()
  
  // Sets up the Localization tab.
  private JPanel setupLocalization()
  {
    mainLocal = new JPanel();
    mainLocal.setBorder(new EtchedBorder());
    mainLocal.setLayout(new BoxLayout(mainLocal, BoxLayout.X_AXIS));
    
    lLocBox = new JPanel();
    lLocBox.setBorder(new EtchedBorder());
    lLocBox.setLayout(new BoxLayout(lLocBox, BoxLayout.Y_AXIS));

    // The playback range is fixed at 0 to 10.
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
    sensorVariance = new Display(300, 200, 1.0f);
    // BoxLayout stretches a component up to its maximum size. Capping the maximum at the preferred
    // size keeps the display at 300 x 200.
    sensorVariance.getContainer().setMaximumSize(sensorVariance.getPreferredSize());
    locSensor.add(sensorVariance);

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
    
    // scale is 4900 / 700 = 7 mm per pixel. So fL = 4400 / 7 is about 628.6 px, fW = 2900 / 7 is
    // about 414.3 px, and bW = 105 / 7 = 15 px.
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
    
    // The extra 2 * mIH gives one marker row above the field and one below it. The field itself
    // starts at y = mIH.
    field = new BufferedImage((int)tmpFieldWidth, (int)(fW + 2*mIH), BufferedImage.TYPE_INT_ARGB);
    fieldDisplay = new Display((int)tmpFieldWidth, (int)(fW + 2*mIH), 1.0f);

    rLocBox.add(locPlayback);
    rLocBox.add(Box.createVerticalGlue());
    rLocBox.add(fieldDisplay);
    rLocBox.add(Box.createVerticalGlue());
    
    
    Graphics2D g = field.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    // draw main field
    g.setColor(getBackground());
    g.fill(new Rectangle2D.Float(0, 0, tmpFieldWidth, (fW + 2*mIH)));
    g.setColor(Color.green.darker());
    g.fill(new Rectangle2D.Float(gD, mIH, fL, fW)); // draw field
    // draw keep-out areas
    g.setColor(Color.white);
    g.setStroke(new BasicStroke(lW));
    // Strokes are centred on the path, so the rectangles are inset by lW / 2. This puts the outer
    // edge of each white line on the nominal boundary.
    g.draw(new Rectangle2D.Float(gD + bW - lW/2, mIH + fW/2 - kAW/2 + lW/2,
      kAL - lW, kAW - lW));
    g.draw(new Rectangle2D.Float(fL + gD + 3*lW/2 - kAL - bW, mIH + fW/2 - kAW/2 + lW/2,
      kAL - lW, kAW - lW));
    g.draw(new Line2D.Float(gD + mL, lW/2 + mIH, gD + mL, mIH + fW - lW/2));
    g.draw(new Ellipse2D.Float(gD + fL/2 - cR, mIH + fW/2 - cR, 2*cR, 2*cR));
    
    g.setColor(pearl);
    g.setStroke(new BasicStroke(bW));
    // A bW-wide stroke on a rectangle inset by bW / 2 fills exactly the outer bW band of the
    // field.
    g.draw(new Rectangle2D.Float(gD + bW/2, mIH + bW/2, fL - bW, fW - bW));

    // draw goals and their boundaries
    g.setColor(Color.yellow);
    g.fill(new Rectangle2D.Float(0, mIH + fW/2 - gW/2, gD, gW)); // left goal
    g.setColor(Color.cyan.darker());
    g.fill(new Rectangle2D.Float(fL + gD, mIH + fW/2 - gW/2, gD, gW)); // right goal
    
    // goal boundaries
    g.setColor(Color.green.darker());
    // Green is painted over the border band across each goal mouth, which opens the goal. It must
    // come after the border and before the goal lines.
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
    RE_T.lineTo(gD + fL - bW - tD, mIH + bW);
    RE_T.lineTo(gD + fL - bW, mIH + bW + tD);
    RE_T.closePath();
    
    // Each corner triangle starts at the outer field corner and reaches tD past the border band
    // along both edges.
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
    g.drawImage(markerPY, AffineTransform.getTranslateInstance(gD - mIW/2.0, fW + mIH), this);
    
    g.drawImage(markerGP, AffineTransform.getTranslateInstance(gD + fL/2.0 - mIW/2.0, 0), this);
    g.drawImage(markerPG, AffineTransform.getTranslateInstance(gD + fL/2.0 - mIW/2.0, fW + mIH), this);
    
    g.drawImage(markerBP, AffineTransform.getTranslateInstance(gD + fL - mIW/2.0, 0), this);
    g.drawImage(markerPB, AffineTransform.getTranslateInstance(gD + fL - mIW/2.0, fW + mIH), this);

    // Because of swapXY, real x maps to pixel y and real y maps to pixel x.
    AffineTransform swapXY = new AffineTransform(0.0, 1.0, 1.0, 0, 0, 0),
      scaleDown = AffineTransform.getScaleInstance(1.0/scale, 1.0/scale),
      translate = AffineTransform.getTranslateInstance(gD + fL/2.0, mIH + fW/2.0);
    // the order of concatenation is counter-intuitive as one should expect scale - rotate - translate
      
    realToPixel = new AffineTransform();
    // concatenate applies the last transform first to a point. So a point in mm is scaled down,
    // then swapped, then moved so the real origin lands on the field centre.
    realToPixel.concatenate(translate);
    realToPixel.concatenate(swapXY);
    realToPixel.concatenate(scaleDown);

    fieldDisplay.draw(field);
    mainLocal.add(lLocBox);
    mainLocal.add(Box.createHorizontalGlue());
    mainLocal.add(rLocBox);
    
    return mainLocal;
  } // end setupLocalization()
  
  private void setupGUI()
  {
    frameContainer = getContentPane();
    mainContainer = new JTabbedPane();
 
    mainContainer.addTab("Calibration", setupCalibration());
    mainContainer.addTab("Image Processing", setupMonitor());
    mainContainer.addTab("Localization", setupLocalization());

    frameContainer.add(mainContainer);

    // The combo box needs at least four entries in classEngineNames. classificationMode is set to
    // the same index so the two stay in step.
    classificationSelector.setSelectedIndex(3);
    classificationMode = 3;

    try
    {
      // If Metal cannot be set, the exception is ignored and the current look and feel stays.
      // updateComponentTreeUI runs after all tabs exist so every component is restyled.
      UIManager.setLookAndFeel(metalLF);
      SwingUtilities.updateComponentTreeUI(this);
    }
    catch(Exception e)
    {
      ;
    } // end try-catch

    // Because the constructor sets DO_NOTHING_ON_CLOSE, this listener is the only thing that
    // closes the window. It ends the whole JVM with status 0.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        dispose();
        System.exit(0);
      } // end windowClosing()
    });
  } // end setupGUI()

  public AIBOVision()
  {
    super("AIBO Vision 2.0 - Demo Team");
    
    setupGUI();
    setupMenu();

    setSize(750, 550);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    validate();
    // pack resizes the frame to its preferred layout size, so this runs after setSize.
    pack();
    show();
    
    enableCalibrationPane(false);
  } // end AIBOVision()

} // end class AIBOVision
