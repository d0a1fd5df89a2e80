import java.awt.BorderLayout;
import java.awt.GridLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class AIBOVision extends JFrame 
{
	//Image size constants
	final static int IMAGE_WIDTH[] = {176,88,44};
	final static int IMAGE_HEIGHT[] = {144,72,36};
	//Used by the zoom function 
	final static float[] DEFAULT_ZOOM = {1.8f,3.6f,7.2f};
	/**
	 * Index into IMAGE_WIDTH, IMAGE_HEIGHT and DEFAULT_ZOOM, so it must stay within 0 to 2. Each
	 * step halves the size and doubles the zoom, so the zoomed width stays the same: 176*1.8 =
	 * 88*3.6 = 44*7.2 = 316.8.
	 */
	static int rawSizeIndex = 0;
	
	/**
	 * panels[0] is the grid container, panels[1] is the raw view and panels[2..6] are the five
	 * filter views. The 2x3 grid holds exactly those six, and the filter views map onto the
	 * length-5 filters, monitor and monitorDisp arrays.
	 */
	JPanel[] panels = new JPanel[7];

	//Panels
	JPanel playControls = new JPanel();
	JToggleButton play = new JToggleButton(new ImageIcon("play.gif"), false);
	JToggleButton ff = new JToggleButton(new ImageIcon("ff.gif"), false);
	JToggleButton rewind = new JToggleButton(new ImageIcon("rewind.gif"), false);
	JToggleButton record = new JToggleButton(new ImageIcon("record.gif"), false);
	JToggleButton stop = new JToggleButton(new ImageIcon("stop.gif"), false);
	JToggleButton freeze = new JToggleButton(new ImageIcon("freeze.gif"), false);
	ButtonGroup buttgroup = new ButtonGroup();
	JComboBox[] filters = new JComboBox[5];
	Renderer raw;
	Display rawDisp;
	Renderer[] monitor = new Renderer[5];
	Display[] monitorDisp = new Display[5];
	
	
	/**
	 * Builds the raw view and the five filter views with their controls, all disabled, and returns
	 * the grid panel that holds them.
	 */
	private JPanel setupMonitor()
	{
		for (int i = 0; i < panels.length; i++)
			panels[i] = new JPanel();

		//Monitor grid layout
		panels[0].setBorder(new EtchedBorder());
		panels[0].setLayout(new GridLayout(2,3));

		//Robot RAW vision panel
		panels[1].setBorder(new TitledBorder("Robot RAW vision"));
		panels[1].setLayout(new BorderLayout());

		playControls.setBorder(new EtchedBorder());
		playControls.setLayout(new GridLayout(1, 6));
		
		//Set ButtonHandler
		rewind.setActionCommand("rewind");
		play.setActionCommand("play");
		ff.setActionCommand("ff");
		record.setActionCommand("record");
		freeze.setActionCommand("freeze");		
		stop.setActionCommand("stop");
		// yuv is declared further down, but as a field it is set during construction, before this
		// method can use it.
		yuv.setActionCommand("yuv");
	
		// Each control gets its own handler instance, and the action command set above tells them
		// apart.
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
		// All playback controls start disabled.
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
		buttgroup.add(stop);
		buttgroup.add(play);
		buttgroup.add(ff);

		// Adding order sets the left-to-right order in the 1x6 grid.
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

		// The display always uses the index 0 size and zoom, while the renderer above follows
		// rawSizeIndex.
		rawDisp = new Display(176, 144,1.8f);
		panels[1].add(rawDisp.getContainer(), BorderLayout.CENTER);
		rawDisp.setEnabled(false);

		// Panel i uses array slot i-2 (0 to 4) and is titled "Filter 1" to "Filter 5".
		for (int i = 2; i < panels.length; i++)
		{
			monitor[i-2] = new Renderer(IMAGE_WIDTH[rawSizeIndex],IMAGE_HEIGHT[rawSizeIndex],
					DEFAULT_ZOOM[rawSizeIndex]);
			monitorDisp[i-2] = new Display(176,144,1.8f);

			panels[i].setBorder(new TitledBorder("Filter " + (i-1)));
			panels[i].setLayout(new BorderLayout());
	
			filters[i-2] = new JComboBox();
			filters[i-2].addItemListener( new ComboBoxHandler());
			panels[i].add(filters[i-2], BorderLayout.SOUTH);
			panels[i].add(monitorDisp[i-2].getContainer(), BorderLayout.CENTER);
			filters[i-2].setEnabled(false);
			monitorDisp[i-2].setEnabled(false);
		}
		
		// Starts at 1 because panels[0] is the container itself. The grid fills row by row, so the
		// raw view sits top left, followed by filters 1 to 5.
		for (int i = 1; i < panels.length; i++)
			panels[0].add(panels[i]);
		return panels[0];
	}

	//calibration panel buttons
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
	JButton zoomIn = new JButton(new ImageIcon("ZoomIn.jpg"));
	JButton zoomOut = new JButton(new ImageIcon("ZoomOut.jpg"));
	int calibZoomFactor = 4;
	String zoomLabelSpacing = "         ";
	/**
	 * The text is built once from calibZoomFactor and reads "         4X         ". Changing
	 * calibZoomFactor later does not update the label.
	 */
	JLabel zoomLabel = new JLabel( zoomLabelSpacing  +
									calibZoomFactor +
									"X" +
									zoomLabelSpacing );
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
	String[] edChannelNames = {"Y","U","V"};
	String[] classEngineNames = {	"Plane - Dynamic Thr. (SPQR)",
									"Plane - Raw", 
									"ColorTable32K - Dynamic Thr.",
									"ColorTable32K - Raw", "ColorTable64 - Raw" } ;
	JComboBox maskSelector = new JComboBox(maskNames);
	JComboBox EDChannelSelector = new JComboBox(edChannelNames);
	JComboBox classificationSelector = new JComboBox(classEngineNames);
	//checkbox
	JCheckBox yuv = new JCheckBox("Y");
	int classificationMode = 0;

	//viewport and selection coordinates
	int VPStartX;
	int VPStartY;
	int VPEndX;
	int VPEndY;
	int SelStartX = 0;
	int SelStartY = 0;
	int SelEndX = 0;
	int SelEndY = 0;
	boolean rectSelectionFlag = false;
	long calibFP;
	boolean appended = false;

	//movie properties
	int movieFrameSize;
	int numberOfFrames = 0;
	int movWidth = 1;
	int movHeight = 1;
	int movType;
	int susanMask = 0;
	int[] susanMaskThreshold = new int[3];
	int rawCalibMode = 0;
	int colorPlaneMode = 0;
	int direct = 0;

	//image buffers
	byte[] colSpaceBuffer;
	byte[] colYPlaneBuffer;
	byte[] movBuffer;
	byte[] filteredBuffer = new byte[1];
	byte[] thresholdedBuffer;
	byte[] classImgBuffer = new byte[196608];
	byte[] segmImgBuffer;

	//color tables
	byte[] UVplane = new byte[65536];
	byte[] Yvector = new byte[256];
	byte[] ColTable32K = new byte[32768];
	byte[] ColTable64 = new byte[262144];

	//undo buffers
	int undoBufLength = 20;
	int undoPosCounter = 0;
	int undoLastPos = 0;
	/**
	 * undoBufLength is read only when these arrays are created, so changing it later does not
	 * resize them. The four arrays hold 20*(65536+32768+262144+256) = 7,214,080 bytes, all
	 * allocated at construction.
	 */
	byte[][] undoPlane = new byte[undoBufLength][65536];
	byte[][] undoColTable32K = new byte[undoBufLength][32768];
	byte[][] undoColTable64 = new byte[undoBufLength][262144];
	byte[][] undoYvector = new byte[undoBufLength][256];

	//filters
	HistogramRenderer histogramRenderer = new HistogramRenderer();
	ColorSpaceFilter colSpaceFilter = new ColorSpaceFilter();
	ColorYPlaneFilter colYPlaneFilter = new ColorYPlaneFilter();
	YMapRenderer yMapRenderer = new YMapRenderer();
	SusanFilter susanFilter = new SusanFilter();
	ColorDistortionParam colorDistortionParam = new ColorDistortionParam();
	boolean correctColorDist = false;
	int correctedChannel = 0;
	int filterLayers = 0;
	ClassificationFilter classify = new ClassificationFilter();
	ClassificationCubeFilter classifyCube = new ClassificationCubeFilter();
	SegmentationFilter segmentationFilter = new SegmentationFilter();
	SegmentationCubeFilter segmentationCubeFilter = new SegmentationCubeFilter();
	GrowFilter growFilter = new GrowFilter();
	EdgeDetectionFilter edgeDetectionFilter = new EdgeDetectionFilter();
	ColorDetector colorDetector = new ColorDetector();
	LayerExtractionFilter layerExtractionFilter = new LayerExtractionFilter();
	ThresholdingFilter thresholdingFilter = new ThresholdingFilter();
	int threshMode = 1;
	ExponentialGrowthFilter exponentialGrowthFilter = new ExponentialGrowthFilter();

	//color biases
	float OrangeBias = 0.55f;
	float YellowBias = 0.65f;
	float CyanBias = 0.7f;
	float PinkBias = 0.65f;
	float WhiteBias = 0.8f;
	float GreenBias = 0.6f;
	float RedBias = 0.65f;
	float BlueBias = 0.55f;
	float GreyBias = 0.8f;
	float BlackBias = 0.6f;
	/**
	 * Copies the current bias values, so later changes to OrangeBias and the others do not reach
	 * this array. The order here differs from the order of the calibration buttons.
	 */
	float[] colorBias = {	OrangeBias, YellowBias, CyanBias, PinkBias, WhiteBias,
							GreenBias, RedBias, BlueBias, GreyBias, BlackBias };
	int expGrowthStrength;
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
}
