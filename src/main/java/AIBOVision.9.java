import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AIBOVision extends JFrame{

    private static AIBOVision aibo;

    //JCheckBox
    class CheckBoxHandler implements ItemListener {
    	public void itemStateChanged(ItemEvent e) {
    		JCheckBoxMenuItem jmitem = (JCheckBoxMenuItem) e.getItem();
    		if ( jmitem.getText().equals("Calibration Pane") )
    			mainContainer.setEnabledAt( mainContainer.indexOfTab("Calibration"), jmitem.getState() );
            else if ( jmitem.getText().equals("Correct Color") ) {
                // Without an open file the check state changes but correctColorDist keeps its old
                // value.
                if (fileOpened) {
                    correctColorDist = jmitem.getState();
                    
                    try{
                        //Filter current frame
                        dbin.seek ( calibFP +  frameSlider.getValue() * movieFrameSize );
                        dbin.read ( movBuffer );
                        
                        if ( correctColorDist )
                            movBuffer = colorDistortionParam.filter(movBuffer, radialP, colorP, movWidth, movHeight, 0);
                        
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
    			// The filter number is the single character at index 15 of the item text, counted
    			// from 1. It must be a digit from 1 to 5 to index the five-slot filters and
    			// monitorDisp arrays, or parseInt or the array access throws.
    			int indxFilter = Integer.parseInt( new StringBuffer( jmitem.getText() ).substring(15, 16) );
    			boolean isSelected = jmitem.getState();
    			filters[indxFilter - 1].setEnabled( isSelected );
    			monitorDisp[ indxFilter - 1 ].setEnabled( isSelected );
    		}
    	}
    }
    
    //JComboBox
    class ComboBoxHandler implements ItemListener {
    
    	public void itemStateChanged(ItemEvent e) {
    		JComboBox box = (JComboBox) e.getSource();
            if ( box == maskSelector ) {

                //Get the correct mask
                susanMask = box.getSelectedIndex();
                
                //Change the value in the slider... it will call the filter too!!
                smoothSlider.setValue( susanMaskThreshold[susanMask] );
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
            	if ( fileOpened ) {
            		System.out.println(EDSlider.getValue() );

            		segmentationEngine();
            		mainDisplay.draw( mainRenderer.getImage() );
            	}
            }
            else if ( box == classificationSelector ) {
            	classificationMode = box.getSelectedIndex();
            	
            	// Modes 0 and 1 always disable black and grey. Other modes enable them only with a
            	// file open, otherwise the buttons keep their previous state.
            	if ( classificationMode == 0 || classificationMode == 1 ) {
            		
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
            	// filters and monitor are parallel arrays. The box must be one of filters,
            	// otherwise i ends at filters.length and monitor[i] is out of range.
            	for ( i = 0; i < aibo.filters.length; ++i )
            		if ( aibo.filters[i] == box )
            			break;
            	aibo.monitor[i].setSelectedFilter( box.getSelectedIndex() );
            }
    	}
    }

    //Mouse Adapter Handler
    static class MouseClickHandler extends MouseAdapter {
		
    	/**
    	 * Static nested handlers reach the frame's state through this reference.
    	 */
    	private final AIBOVision vision;

    	MouseClickHandler(AIBOVision vision) {
			this.vision = vision;
		}
		public void mousePressed(MouseEvent e) {
			// The handlers assume they are attached only to Display components. Any other source
			// throws ClassCastException.
			Display display = ((Display)e.getComponent());

			if ( display.getID().equals("viewPort") ) {
				vision.VPStartX = e.getX();
				vision.VPStartY = e.getY();

			}
		}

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

				if ( whiteBorderMaxX > vision.mainRenderer.getWidth() - 1 )
					whiteBorderMaxX = vision.mainRenderer.getWidth() - 1;
				if ( whiteBorderMaxY > vision.mainRenderer.getHeight() - 1 )
					whiteBorderMaxY = vision.mainRenderer.getHeight() - 1;
				if (whiteBorderMinX < 0 )
					whiteBorderMinX = 0;
				if (whiteBorderMinY < 0 )
					whiteBorderMinY = 0;

				//convert to internal coordinates
				vision.SelStartX = 1 + (int)((float)whiteBorderMinX / vision.mainRenderer.getZoomFactor());
				vision.SelStartY = 1 + (int)((float)whiteBorderMinY / vision.mainRenderer.getZoomFactor());
				vision.SelEndX = (int)((float)whiteBorderMaxX / vision.mainRenderer.getZoomFactor());
				vision.SelEndY = (int)((float)whiteBorderMaxY / vision.mainRenderer.getZoomFactor());

			}

		}

    	public void mouseClicked(MouseEvent e) {
    		Display display = (Display)e.getComponent();

    		String displayID = display.getID();
    		if ( displayID.equals("colorPlane") ) {
    			
    			// A right click only opens the popup. The main view still gets redrawn below.
    			if ( (e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 ) {
    				vision.popupColorPlane.show( vision.colorPlane, e.getX(), e.getY() );
    			}
    			else {
					// Colour and class planes are shown at 256x256, and movie views at movWidth by
					// movHeight. A new viewport replaces the old one on each switch.
					vision.mainDisplay.setDimension(256, 256);
					vision.viewPort = new JViewport();
					vision.viewPort.setView(vision.mainDisplay.getContainer());
					vision.mainView.setViewport(vision.viewPort);

					vision.mainRenderer = vision.rendColorPlane;
    			}
    		}
    		else if ( displayID.equals("classPlane") ) {
    			// Switching between the class plane and the raw or segmented views flips direct
    			// and clears the internal selection. Clicking the colour plane leaves both
    			// untouched.
    			if ( vision.direct == 0 ) {
    				vision.direct = 1;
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

				if ( vision.direct == 1 ) {
					vision.direct = 0;
					vision.SelStartX = 0;
					vision.SelStartY = 0;
					vision.SelEndX = 0;
					vision.SelEndY = 0;
				}

				if ( (e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 ) {
					vision.popupRawCalib.show( vision.rawCalib, e.getX(), e.getY() );
				}
				else {
                    vision.mainDisplay.setDimension( vision.movWidth, vision.movHeight );
					vision.viewPort = new JViewport();
					vision.viewPort.setView(vision.mainDisplay.getContainer());
					vision.mainView.setViewport(vision.viewPort);

					// The raw image is refreshed before it becomes the main renderer, so the first
					// draw is current.
					vision.drawRawCalib();

					vision.mainRenderer = vision.rendRawCalib;
				}

			} else if ( displayID.equals("segmCalib") ) {
				if ( vision.direct == 1 ) {
					vision.direct = 0;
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
            // This runs for every click on any display, so mainRenderer must already be set.
            vision.mainDisplay.draw( vision.mainRenderer.getImage() );
    	}
    }

    //Mouse Motion Adapter Handler
    static class MouseMotionHandler extends MouseMotionAdapter {

    	private final AIBOVision vision;

    	MouseMotionHandler(AIBOVision vision) {
    		this.vision = vision;
    	}
		public void mouseDragged(MouseEvent e) {
			String displayID = ((Display)e.getComponent()).getID();

			//Allow the user to show a selection over the image
			if ( vision.rectSelectionFlag && displayID.equals("viewPort") ) {
				vision.VPEndX = e.getX();
				vision.VPEndY = e.getY();

				//Copy the original image
				ColorModel clrModel = vision.mainRenderer.getImage().getColorModel();
				// The renderer image is copied on every drag event so the rectangle never
				// accumulates on the renderer's own image.
				WritableRaster raster = vision.mainRenderer.getImage().copyData(null);
				boolean alpha = vision.mainRenderer.getImage().isAlphaPremultiplied();

				BufferedImage image = new BufferedImage(clrModel, raster, alpha, null);

				//Get the border of the selected rectangle
				int border1MinX = Math.min(vision.VPStartX, vision.VPEndX) / vision.calibZoomFactor,  border1MinY = Math.min(vision.VPStartY, vision.VPEndY) / vision.calibZoomFactor;
				int border1MaxX = Math.max(vision.VPStartX, vision.VPEndX) / vision.calibZoomFactor,  border1MaxY = Math.max(vision.VPStartY, vision.VPEndY) / vision.calibZoomFactor;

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
				g.setColor( Color.gray );
				// The rectangle is drawn in renderer pixels, not view-port pixels. A click without
				// movement draws a single point.
				g.drawRect( border1MinX, border1MinY, border1MaxX - border1MinX, border1MaxY - border1MinY );

				vision.mainDisplay.draw( image );
			}
		}
    }
    
    //#######################################################
    //#######################################################
    //#                   Calibration Tab                   #
    //#######################################################
    //#######################################################

    static boolean fileOpened = false;
    static RandomAccessFile dbin;

    //%%%% Private vars %%%%
    
    //Main Stuff
    JTabbedPane mainContainer;
    
    //PopUp Menu
    JPopupMenu popupRawCalib = new JPopupMenu();
    JPopupMenu popupColorPlane = new JPopupMenu();
    
    //
    //Module Controls items (JCheckBox)
    //
    JCheckBoxMenuItem show[] = new JCheckBoxMenuItem[6];

    //Filter Controls items (JComboBox)
    JComboBox filters[] = new JComboBox[5];

    //Displays
    Renderer monitor[]         = new Renderer[5];
    Display  monitorDisp[]     = new Display[5];

    JScrollPane mainView;
    //Renderers
    Display     rawCalib;
    Renderer    rendRawCalib;
    Renderer    rendSegmCalib;
    
    Display     colorPlane;
    Renderer    rendColorPlane;
    Renderer    rendClassPlane;

    Display     mainDisplay;
    Renderer    mainRenderer;
    JViewport   viewPort;

    //Sliders
    JSlider     frameSlider;
    JSlider		smoothSlider;
    JSlider		EDSlider;

    
    JButton orange = new JButton( new ImageIcon( "Orange.jpg" ) );
    JButton cyan   = new JButton( new ImageIcon( "Cyan.jpg" ) );
    JButton black  = new JButton( new ImageIcon( "Black.jpg" ) );
    JButton grey   = new JButton( new ImageIcon( "Grey.jpg" ) );
 
    
    //Correct calibration variables
    int calibZoomFactor = 4;

    //Selectors
    JComboBox maskSelector = new JComboBox<>( maskNames );
    JComboBox EDChannelSelector = new JComboBox<>( edChannelNames );
    JComboBox classificationSelector = new JComboBox<>( classEngineNames );
    int classificationMode = 0;
    
    // For drawing the cell and object selection
    int VPStartX;
    int VPStartY;
    int VPEndX;
    int VPEndY;

    //Indices for selection ( internal coordinates )
    int SelStartX = 0;
    int SelStartY = 0;
    int SelEndX = 0;
    int SelEndY = 0;
    //Flag that indicates if we want to allow using light blue rect selection
    boolean rectSelectionFlag = false;
    
    //current calibration file descriptor
    long calibFP;
    
    //movie variables
    int movieFrameSize;
    
    //Susan filter
    int movWidth = 1;
    int movHeight = 1;
    int susanMask = 0;
    /**
     * Slot 0 belongs to mask 0, and slots 1 and 2 hold the shared threshold of masks 1 and 2.
     */
    int  susanMaskThreshold [] =  new int [3];

    //Pixel selection in ColorPlane
    int direct;              //Regions selected from the class panel
    
    //movie buffers
    byte movBuffer [];
    /**
     * Length 1 until a frame is loaded.
     */
    byte filteredBuffer [] = new byte [1];
    byte segmImgBuffer [];
    
    //Susan filter Object
    SusanFilter susanFilter = new SusanFilter();

    //Color Correction filter
    ColorDistortionParam colorDistortionParam = new ColorDistortionParam();
    boolean correctColorDist = false;
    int filterLayers = 0;
    
    //###############################
    //###############################
    //      Localization Tab
    //###############################
    //###############################

    JSlider     locSlider;
    
    Display fieldDisplay;
    
    BufferedImage field;
    
	/**
	 * Indexed by a shot's MID and read pairwise as x and y, so MID must be 0 to 5.
	 */
	static final float MWX[] = {1450, -1450, 1450, -1450, 1450, -1450 };
	static final float MWY[] = {-2200, -2200,	0, 	   0, 2200,  2200 };
	
    AffineTransform realToPixel;
    
    Composite defComposite;
    
    boolean locLogOpen = false;
    boolean localized = false;
    
    Vector snapShotVec;
	
    double PTH;

    //Filter variables
    Matrix P = new Matrix(0);
	Matrix R = new Matrix(0);
	Matrix X = new Matrix(2);
	
	int MID;

    //Color distortion correction parameters
    double radialP [] = new double [ 3 * rU.length + 2 ];
    double colorP [] = new double [ 3 * cU.length ];

    class SliderHandler implements ChangeListener {
    
        public void stateChanged(ChangeEvent e) {
        	
            JSlider slider = (JSlider)e.getSource();

            // Sliders are told apart by name, so every slider must have its name set. An unnamed
            // slider returns null and equals throws.
            if ( slider.getName().equals( "frameSlider" ) ) {

                // Buffers are reallocated at the current frame size on every frame change.
                movBuffer = new byte[ movieFrameSize ];
                filteredBuffer = new byte[ movieFrameSize ];
                segmImgBuffer = new byte[ movieFrameSize ];
                
                try{
                    //Filter current frame
                    dbin.seek ( calibFP + slider.getValue() * movieFrameSize );
                    dbin.read ( movBuffer );
                    
                    if ( correctColorDist )
                        movBuffer = colorDistortionParam.filter(movBuffer, radialP, colorP, movWidth, movHeight, 0);
                    

                }catch(IOException ex){
                    ex.printStackTrace();
                }
				// A smoothing value of 0 bypasses the SUSAN filter and shows the raw, possibly
				// corrected, frame.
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
				mainDisplay.draw( mainRenderer.getImage() );
			}
            else if ( slider.getName().equals( "smoothSlider" ) ) {
            	//Store the threshold for the current mask
				if (susanMask > 0) {
					// Mask 0 keeps its own threshold, while masks 1 and 2 share one value that is
					// written to both slots.
					susanMaskThreshold[1] = slider.getValue();
					susanMaskThreshold[2] = slider.getValue();
				}
				else
					susanMaskThreshold[0] = slider.getValue();

				//Re-filter the current image
            	if ( fileOpened ) {

					if (slider.getValue() == 0)
						System.arraycopy(movBuffer, 0, filteredBuffer, 0, movBuffer.length);
					else
						filteredBuffer = susanFilter.filter(movBuffer, filterLayers, slider.getValue(), susanMask, movWidth, movHeight);

            		// The raw view is redrawn before segmentation, and the main display is drawn
            		// last so it shows the updated renderer.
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

            	if ( locLogOpen ) {
	                ColorModel clrModel = field.getColorModel();
	    			// The field image is copied so each shot is drawn on an unmarked field.
	    			WritableRaster raster = field.copyData(null);
	    			boolean alpha = false;

	    			BufferedImage imgField = new BufferedImage(clrModel, raster, alpha, null);

	    			//Create the new shot with the field
	    			Graphics2D g2 = (Graphics2D) imgField.createGraphics();

	    			defComposite = g2.getComposite();
	                g2.setTransform( realToPixel );

	                //Draw marker and snapshot for each 'Draw' action
	    			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
	                                     RenderingHints.VALUE_ANTIALIAS_ON );

	                // The slider value must stay below the number of stored shots, or elementAt
	                // throws.
	                LocalizationShot currentShot = (LocalizationShot) snapShotVec.elementAt( locSlider.getValue() );

	                if (currentShot.localized) {
	                	// A zero range leaves out the marker and the measured-position covariance.
	                	// Only the filter estimate and robot are drawn.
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
	                	drawMarker( g2, MWX[ currentShot.MID ], MWY[ currentShot.MID ], currentShot.Mrange, currentShot.Mvar );
	                }
	            	
	    			fieldDisplay.draw( imgField );
            	}
            }
            else if ( slider.getName().equals( "EDSlider" ) ) {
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
    
   
}
