import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

public class AIBOVision extends JFrame
{
/////////////////////////////////////////////////////////////////
// Variables & objects used and needed throughout the program
private static AIBOVision aibo;
/**
 * Main waits on this object until another thread asks for a connection.
 */
private static Object semaphore;
/**
 * main connects with ip and port; the R, S and L pairs are the values kept in properties.cfg.
 */
private static String ip, port, ipR, portR, ipL, portL, ipS, portS;
private static String moviePathName, colMapPathName, colDistPathName, logPathName;
private static File moviePath, colMapPath, logPath, colDistPath;
private static RandomAccessFile properties;
private static Socket sock;
private static InputStream in;
private static DataInputStream din;
private static File tempLog;
////////////////////////////////////////////////////////////////////////////////
// Useful constants
static final float[] DEFAULT_ZOOM   =	{1.8f, 3.6f, 7.2f}; // at index 0, 1, 2
static final int[] DRAW_WIDTH	    =	{176,88,44}; // draw size of images
static final int[] DRAW_HEIGHT	    =	{142,70,34};
////////////////////////////////////////////////////////////////////////////
// Flags and shared state used by main() and other threads
static boolean recordFlag = false;
static boolean freezeFlag = false;
// true when receiving segmented images with control data
static boolean segmented  = false;
// true when receiving localization data
static boolean localConnect = false;
// flag indicating whether the temp file needs to be deleted
static boolean tempLogDelete = true;
// lock object for the flags
static Object flagLock; 
static boolean connected  = false;
// Buffer array used to store 10 frames at a time as recorded or backed up
static byte[][] buff = new byte[10][];
// Counter used to walk through the frames in the buffer
static int bufCounter = 0;
// Filter names and packages loaded
static String[] filterNames;
// byte code classes corresponding to the filters loaded
static Class[] filterClasses;
// Filter instances and the indexes of the filters that start a pipeline
static AIBOFilter[] filterInstances;
static int[] indexes;
// File output stream to record images
static FileOutputStream dbout;

static ScreenUpdater updater;
// Frame size in bytes
static int imageSize;
// Size index for the raw stream
static int rawSizeIndex = 0;
// Same thing as rawSizeIndex, only for the segmented stream
static int segmSizeIndex = 0;
/////////////////////////////////////////////////////////////////
// AIBOVision-related variables and objects
JToggleButton record 			= new JToggleButton(new ImageIcon("record.gif"), false);
JToggleButton freeze 			= new JToggleButton(new ImageIcon("freeze.gif"), false);
// checkboxes showing or hiding the monitors
JCheckBoxMenuItem[] show   = new JCheckBoxMenuItem[6];
// Comboboxes selecting the filter of each monitor
JComboBox[] filters	    	= new JComboBox[5];
// Raw image displayer
Renderer raw;
Display  rawDisp;
// Image monitors for client-applied filtered images
Renderer[] monitor = new Renderer[5];
Display[] monitorDisp = new Display[5];

///////////////////////////////////////////////////////////////////////////////////////////
// Stuff related to localization
JButton orange 		= new JButton(new ImageIcon("Orange.jpg"));
JButton cyan		    = new JButton(new ImageIcon("Cyan.jpg"));
Display fieldDisplay;
BufferedImage field;
/**
 * Indexed by marker number 0 to 5; MWX[k] and MWY[k] give the position used when drawing marker k.
 */
static final float[] MWX = {1450f, -1450f, 1450f, -1450f, 1450f, -1450f};
static final float[] MWY = {-2200f, -2200f, 0f, 0f, 2200f, 2200f};
AffineTransform realToPixel;
Composite defComposite;
////////////////////////////////////////////////////////////////////////////////////////

public static void main(String[] args) throws Exception
	{ 
        aibo 		= new AIBOVision();
        semaphore   = new Object();
        flagLock   = new Object();

        // Set and start the stream shower.
        updater = new ScreenUpdater(aibo);
        updater.start();

       // set up filter-related stuff.
        //--------------------------------------------------------------------------------
        final int STR_LEN = 256;
        final int NUM_STR = 256;
        // Opening with "rw" creates the file if it is missing, so a length of 0 means there is no
        // filter list yet and the help header is written instead of parsing.
        RandomAccessFile filtersFile = new RandomAccessFile("filters.cfg", "rw");
        char[][] input  = new char[NUM_STR][STR_LEN];
        int[] lengths   = new int[NUM_STR];
        int next        = 0; // how many and how big char arrays are filled
        boolean[] chain = new boolean[NUM_STR];
        int noFilters   = 0; // how many of them are not chained; filterNames[] also
                             // holds the chained filters
        int i;
        if(filtersFile.length()!=0)
        {
            int c, position = 0;
            FileInputStream filters = new FileInputStream(filtersFile.getFD());
            boolean isCurrent = true; // false if read '#'
            // One entry is built per name. A '\n' ends the entry and starts an unchained one; a
            // '+' ends it and marks the next as chained. A name only counts once a '\n' or '+'
            // follows it, so text after the last newline is dropped.
            do
            {
                c = filters.read();
                switch(c)
                {
                    case '\n':
                        if(isCurrent)
                        {
                            lengths[next] = position;
                            next++;
                            // chain[k] true means entry k continues the pipeline begun by the
                            // nearest earlier unchained entry; chain[0] keeps its default false.
                            chain[next] = false;
                            position = 0;
                        }
                        else
                            isCurrent = true; // restore temporary suspended action
                        break;
                    case '+':
                        if(isCurrent) // chain until next new line
                        {
                            lengths[next] = position;
                            next++;
                            chain[next] = true;
                            position = 0;
                        }
                        break;
                    case '#':
                        isCurrent = false; // actions are suspended until next line
                        break;
                    // Blanks are dropped anywhere on a line, so a name can never contain spaces;
                    // -1 is end of file and only ends the loop.
                    case ' ': case '\r': case '\t': case -1: // ignore the rest
                        break;
                    default:
                        if(isCurrent)
                        {
                            // Lines and entries are limited to STR_LEN and NUM_STR, as the written
                            // header states.
                            input[next][position] = (char)c;
                            position++;
                        }
                        break;
                }
            } while(c!=-1);
            filterNames = new String[next];
            for(i=0; i<next; i++)
            {
                StringBuffer sb = new StringBuffer(lengths[i]);
                sb.append(input[i], 0, lengths[i]);
                filterNames[i] = sb.toString();
                filterNames[i].trim();
                // Only unchained entries start a pipeline, so noFilters is the number of
                // pipelines. For example "A+B\nC\n" gives three names and two pipelines.
                if(!chain[i]) noFilters++;
            }
        }
        else
        {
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
        // indexes[p] will hold the position in filterInstances where pipeline p starts.
        indexes = new int[noFilters];
        // if filters.cfg was empty, filterNames stays null
        filterClasses = new Class[(filterNames==null)?0:filterNames.length];
        filterInstances = new AIBOFilter[(filterNames==null)?0:filterNames.length];
        for(i=0; i<filterClasses.length; i++)
        {
            // Each name must be a fully qualified class with an accessible no-argument constructor
            // that implements AIBOFilter; otherwise main throws and the program stops.
            filterClasses[i] = Class.forName(filterNames[i]);
            filterInstances[i] = (AIBOFilter) filterClasses[i].newInstance();
        }
        // set up names of filters in the comboboxes that represent pipeline output.
        // A chained pipeline is shown as one entry, its descriptions joined by "->".
        for(int j=0; j<aibo.filters.length; j++)
        {
            // Item 0 of every combobox is the unfiltered image, so pipeline p is item p+1.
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
                    // The last pipeline has no following pipeline start to flush it, so it is
                    // added here.
                    if(i==filterInstances.length-1) { aibo.filters[j].addItem(sb.toString()); }
                }
                else
                {
                    // A chained entry extends the current pipeline's text, so "A+B" shows as
                    // "descA->descB".
                    sb.append("->");
                    sb.append(filterInstances[i].getDescription());
                    if(i==filterInstances.length-1) { aibo.filters[j].addItem(sb.toString()); }
                }
            }
            // All monitors receive the same filter instances, so filter objects are shared between
            // monitors.
            aibo.monitor[j].setFilters(filterInstances, indexes, chain);
        }
        final int indL = indexes.length;
        //--------------------------------------------------------------------------------
        // now check whether there is "properties.cfg"
        properties = new RandomAccessFile("properties.cfg", "rw");
        // The record order is fixed: two ints, ten UTF strings, then a visibility flag and a
        // filter name for each of five monitors. Reads below must follow the same order.
        if(properties.length()==0)
        {
            // if not, create one with defaults. File must be closed immediately after this.
            rawSizeIndex = 0;
            segmSizeIndex = 0;
            ipR   = "127.0.0.1";
            portR = "23002";
            ipS   = "127.0.0.1";
            portS = "23001";
            ipL   = "127.0.0.1";
            portL = "23003";
            // "null" is written as the path name when no path has been chosen.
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
            // Only five monitors are stored, although show has six entries.
            for(i=0; i<5; i++)
            {
                properties.writeBoolean(aibo.show[i].getState());
                properties.writeUTF(aibo.filters[i].getSelectedItem().toString());
            }
        }
        else
        {
            // if so, read and set up all the stuff. Close the file immediately afterwards.
            rawSizeIndex = properties.readInt();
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

            colDistPath = new File(colDistPathName);
            moviePath   = new File(moviePathName);
            colMapPath  = new File(colMapPathName);
            logPath     = new File(logPathName);

            for(i=0; i<5; i++)
            {
                boolean isVisible = properties.readBoolean();
                aibo.monitorDisp[i].setEnabled(isVisible);
                aibo.filters[i].setEnabled(isVisible);
                aibo.show[i].setState(isVisible);
                String filterName = properties.readUTF();
                // Only items 1..indL are compared, skipping the raw item. If a saved name no
                // longer matches any pipeline, for instance after filters.cfg changed, the default
                // selection stays.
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
        // After a connection ends, control returns here and waits for the next connection request.
        while(true)
        {
            while(!connected)
            { 
                synchronized(semaphore)
                {
                    try
                    {
                        // Main blocks until another thread notifies semaphore. An interrupt is
                        // ignored and still leads to a connection attempt.
                        semaphore.wait();
                    }
                    catch(InterruptedException ie) { /* don't bother */ }
                    try
                    {
                        sock = new Socket(ip, Integer.parseInt(port));
                        connected = true;
                    }
                    catch(IOException ie)
                    {
                        connected = false;
                        JOptionPane.showMessageDialog(aibo, "Connection refused by server.\nServer might be busy, or wrong IP/Port number.", "Error!", JOptionPane.ERROR_MESSAGE);
                        // A failed attempt goes back to waiting, so each retry needs another
                        // notify.
                        continue;
                    }
                }
            }
            // The stream type is chosen once per connection by flags set elsewhere; segmented wins
            // over localConnect.
            if(segmented)
            {
                aibo.raw.setEnabled(true);
                aibo.record.setEnabled(true);
                aibo.freeze.setEnabled(true);
                in = sock.getInputStream();
                din = new DataInputStream(in);
                OutputStream out = sock.getOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                // The frame array is sized once per connection, so imageSize has to be set before
                // connecting.
                byte[] frame = new byte[imageSize];
                // buffer for control data
                byte data[] = new byte[424];
                while(connected)
                {
                    try
                    {
                        din.readFully(frame);
                        // Each message is imageSize frame bytes followed by 424 bytes of control
                        // data.
                        din.readFully(data);
                    }
                    catch(IOException ioe) {}
                    // reverse the byte order of each 4-byte value
                    for(i=0; i<424; i+=4)
                    {
                        byte dd1 = data[i], dd2 = data[i+1], dd3 = data[i+2];
                        data[i] = data[i+3];
                        data[i+1] = dd3;
                        data[i+2] = dd2;
                        data[i+3] = dd1;
                    }

                    aibo.raw.setControlData(data);
                    aibo.raw.render(frame);
                    // segmSizeIndex must be 0 to 2. Width and height are truncated separately: for
                    // index 0, 176*1.8 gives 316 and 142*1.8 gives 255, so surface is 80580 pixels
                    // and the buffer takes 241740 bytes. The getRGB width and scan size must use
                    // the same truncated width so rows line up.
                    final int surface = (int)(DRAW_WIDTH[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]) *
                                        (int)(DRAW_HEIGHT[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]);
                    // A new array per frame keeps each buffered slot independent of the others.
                    buff[bufCounter] = new byte[3*surface];
                    int pixels[] = new int[surface];
                    aibo.raw.getImage().getRGB(0,0, (int)(DRAW_WIDTH[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]),
                          (int)(DRAW_HEIGHT[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]), pixels, 0, (int)(DRAW_WIDTH[segmSizeIndex]*DEFAULT_ZOOM[segmSizeIndex]));
                    // getRGB returns packed ARGB ints. Alpha is dropped and R, G, B are stored
                    // interleaved, 3 bytes per pixel, which is what the monitors render from.
                    for(i=0; i<surface; i++)
                    {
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
                        for(int k=0; k<5; k++)
                        {
                            if(aibo.monitorDisp[k].isEnabled())
                            {
                                aibo.monitor[k].render(buff[bufCounter]);
                                aibo.monitorDisp[k].draw(aibo.monitor[k].getImage());
                            }
                        }
                    }
                    bufCounter++;
                    // Recording writes only full batches of ten frames, each time the counter
                    // wraps.
                    if(bufCounter==10)
                    {
                        bufCounter = 0;
                        if(recordFlag)
                        {
                            for(int k=0; k<10; k++)
                            {
                                dbout.write(buff[k]);
                            }
                        }
                    }
                    try
                    {
                        // One int is sent back after every frame received.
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
                byte frame[] = new byte[140];
                // Each localization connection logs to its own new temporary file.
                tempLog = File.createTempFile("TempLog", ".tmp");
                tempLogDelete = true;
                FileWriter logger = new FileWriter(tempLog);
                readLoop:
                while(connected)
                {
                    try
                    {
                        // A read failure ends this connection; the logger is closed after the
                        // loop.
                        din.readFully(frame);
                    }
                    catch(IOException ioe)
                    {
                        connected = false;
                        break readLoop;
                    }
                    // The 140 bytes are 35 values: ball 3, robot 9, each marker 10, odometry 3.
                    for(i=0; i<140; i+=4) // reverse the byte order of each 4-byte value
                    {
                        byte dd1 = frame[i], dd2 = frame[i+1], dd3 = frame[i+2];
                        frame[i] = frame[i+3];
                        frame[i+1] = dd3;
                        frame[i+2] = dd2;
                        frame[i+3] = dd1;
                    }

                    ByteArrayInputStream bais = new ByteArrayInputStream(frame);
                    DataInputStream dis = new DataInputStream(bais);

                    new LocalizationShot();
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
                    marker1P = marker2P = marker1Q = marker2Q = marker1R = marker2R = robotX = robotY=odomX=odomY=odomTheta=0.0;
                    int marker1Num,marker2Num;
                    marker1Num = marker2Num = 10;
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
                        // Seen flags are reduced to 0 or 1.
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
                        // Dividing by 1000 converts to a double, so 2500 becomes 2.5.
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

                    // A line is logged only when some odometry value is nonzero. For example 120,
                    // -40, 15 is logged as "Odom 120 -40 15".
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
                    if(marker1Num!=10) // 10 stands for NONE marker
                    {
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
                        // Marker lines hold the marker name and the P and Q values, for example
                        // "MarkerPB 300 -25".
                        logger.write(lastWord, 0, lastWord.length());
                        firstNum = String.valueOf((int)marker1P);
                        logger.write(firstNum, 0, firstNum.length());
                        logger.write(' ');
                        secondNum = String.valueOf((int)marker1Q);
                        logger.write(secondNum, 0, secondNum.length());
                        logger.write('\n');
                    }
                    if(marker2Num!=10) // 10 stands for NONE marker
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
				        // copyData(null) returns a new raster, so drawing on temp leaves
				        // aibo.field untouched. Every frame therefore starts from the bare field
				        // and earlier overlays do not pile up.
				        WritableRaster wr = aibo.field.copyData(null);
				        BufferedImage temp = new BufferedImage(cm, wr, false, null);

				        Graphics2D g2d = (Graphics2D)temp.createGraphics();
            		    aibo.defComposite = g2d.getComposite();
            		    // With this transform, the draw calls below pass field coordinates such as
            		    // MWX and MWY and realToPixel maps them to pixels.
            		    g2d.setTransform(aibo.realToPixel);
            		    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            		    if(seenR!=0)
            		    {
            		      if(marker1Num!=10) {
            		        // Marker numbers other than 10 index MWX and MWY, so they must be 0 to
            		        // 5.
            		        aibo.drawMarker(g2d, MWX[marker1Num], MWY[marker1Num], marker1P, marker1R);
            		        aibo.drawCovariance(g2d, Color.orange, marker1Mean, marker1Cov);
            		      }
            		      if(marker2Num!=10) {
            		        aibo.drawMarker(g2d, MWX[marker2Num], MWY[marker2Num], marker2P, marker2R);
            		        aibo.drawCovariance(g2d, Color.orange, marker2Mean, marker2Cov);
            		      }
            		      double x = robotMotionMean.getElement(0,0);
            		      double y = robotMotionMean.getElement(1,0);
            		      // draw robot covariance
            		      aibo.drawCovariance(g2d, Color.cyan, robotMotionMean, robotMotionCov);
            		      aibo.drawRobot(g2d, x,y, robotX, robotY);
            		    }
            		    else if(marker1Num!=10)
            		    {
            		    	aibo.drawMarker(g2d, MWX[marker1Num], MWY[marker1Num], marker1P, marker1R);
            		    }
            		    // draw the ball if it was seen
            		    if(ballSeen!=0) aibo.drawBall(g2d, ballX, ballY);
                    aibo.fieldDisplay.draw(temp);
                    try
                    {
                        dos.writeInt(1);
                    }
                    catch(IOException ioe)  {}
                }
                logger.close();
            }
            else
            {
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
                    catch(IOException ioe) {}
                    buff[bufCounter] = new byte[imageSize];
                    // frame is reused by the next read, so each buffered slot holds its own copy.
                    System.arraycopy(frame, 0, buff[bufCounter], 0, frame.length);
                    updater.setFrameSize(imageSize);
                    updater.draw();
                    bufCounter++;
                    if(bufCounter==10)
                    {
                        bufCounter = 0;
                        if(recordFlag)
                        {
                            for(int k=0; k<10; k++)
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
        }
    } // end of main
} // end of AIBO
