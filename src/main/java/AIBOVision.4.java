import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class AIBOVision extends JFrame {


  // game's reference sizes  
  final static float goalDepth = 500.0f/2;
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

  final static float [] MWX = {1450,-1450,1450,-1450,1450,-1450};
  final static float [] MWY = {-2200,-2200,0,0,2200,2200};

  float bW;
  float tD;
  float kAW;
  float kAL;
  float fL;
  float fW;
  float gW;
  float gD;
  float lW;
  float mL;
  float rW;
  float rL;
  float cR;

  /** used to draw the markers */
  Image markerPY = new ImageIcon("PY.gif").getImage();
  Image markerYP = new ImageIcon("YP.gif").getImage(); 
  Image markerPB = new ImageIcon("PB.gif").getImage();
  Image markerBP = new ImageIcon("BP.gif").getImage();
  Image markerPG = new ImageIcon("PG.gif").getImage();
  Image markerGP = new ImageIcon("GP.gif").getImage();
  /** marker icon dimension */
  int mIH = markerPY.getHeight(this);
  int mIW = markerPY.getWidth(this);

  AffineTransform realToPixel; // real-to-pixel transforms
  Composite defComposite; // Default Composite

  //  for global/local localization window toggle;
  Vector logResult;
  boolean locLogOpen = false;
  boolean localized = false;
  double rWX, rWY, rWTH, // relative world coordinates
  rDX, rDY, rDTH; // odometry accumulated since the last marker
  double[] PX= new double[2],
  PY= new double[2];

  Vector snapShotVec;
  /**
   * sigma = a*r*r + b*r + c has its minimum at r = 200, where sigma is 96.7. At r = 1000 it is
   * 150.
   */
  static double[] MSp = {8.333333333e-05, -0.03333333333, 100}; // Marker sigma function parameters
  static double MSo = 1.1; // Marker lateral sigma factor
  /**
   * 100 * 1.1 / 0.2 = 550, so the lateral sigma r * MSo is floored below a range of 500.
   */
  static double MSoMin = MSp[2]*MSo / 0.2;
  static double MSa = Math.PI / 36; // Marker angle sigma

  static double OSp = 0.8; // Odometry proportional sigma
  static double OSo = 0.5; // Odometry lateral sigma
  static double OSa = 0.8; // Odometry angle sigma (rate)
  static double OSaMin = 0.0008726646259971648;


  static double MInit = 0.3; // Marker based initial sigma for JavaLocalization
  static double MInitA = Math.PI/4; // Marker based initial angle sigma for JavaLocalization
  
  double PTH; // P(THeta);
  double PTHm; // P(THeta) minus
  double XTHm, XTH, QTH, RTH, KTH, ZTH; // Various states/variables

  Matrix P = new Matrix(0),
  Pm = new Matrix(0),
  Q = new Matrix(0),
  R = new Matrix(0),
  K = new Matrix(0),
  I = new Matrix(1),
  L = new Matrix(0),
  T = new Matrix(0), // Transform matrix
  B = new Matrix(0);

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
  
  static final int PREDICT = 0;
  static final int CORRECT = 1;

  // no previous marker stored yet
  static final int UNINITIALIZED = 100;
  /**
   * UNINITIALIZED and NOT_A_MARKER both lie outside the valid marker indices 0..5.
   */
  static final int NOT_A_MARKER = 10;
  int MID, // Marker ID
  oldMID = UNINITIALIZED;


  // true: localization in Java, false: native localization
  private static boolean JavaLocalization = true;

  private void localization(Vector result, Vector log) {
    if (JavaLocalization){
      int mode = PREDICT;
      int l = log.size();
      int i;
      for (i = 0; i<l ; i++){
        LogObject lO2 = (LogObject) log.elementAt(i);
        if (absoluteLocalization(lO2, result)){break;}
      }
      // The entry that produced the absolute fix is already in result, so relative tracking starts
      // at the one after it. If no fix was found, i ends at l + 1 and the loop below never runs.
      i++;
      while (i < l) { // alternate prediction and correction steps
        try {
          // A step returns i unchanged when the entry does not suit its mode, such as a marker in
          // a PREDICT step. The next call, in the other mode, then consumes it, so each log entry
          // is used by exactly one step.
          i = relativeLocalization(i, log, result, mode);
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (++mode > CORRECT) mode = PREDICT; 
      }
    } else{
      //  Native C Localization
      double[] stSh;
      int conf;
      int l = log.size();
      int i;
      RelativeNativeLocalization rNLoc = new RelativeNativeLocalization();
      rNLoc.reset();
      stSh=new double[8];
      for (i=0;i<l;i++){
	LogObject ilO2 = (LogObject) log.elementAt(i);
	LocalizationShot illoc = new LocalizationShot();
	if (ilO2.type.equals("Odom")){
          // par3 is in milliradians; the native side gets radians.
          rNLoc.setOdometry(ilO2.par1,ilO2.par2, ilO2.par3/1000.0);
	  illoc.Mrange = 0;
	}
	else {
          rNLoc.setMarker(ilO2.par1,ilO2.par2/1000.0, ilO2.par3);
	  illoc.MID = ilO2.par3;
	  illoc.Mrange = ilO2.par1;
	  double s = ilO2.par1*ilO2.par1 * MSp[0]+ilO2.par1 * MSp[1] + MSp[2];
	  illoc.Mvar = s*s;
	}
	// stSh layout: [0..3] position covariance row by row, [4..5] position, [6] heading variance,
	// [7] heading. A nonzero conf means localized.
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
	illoc.localized = (conf!=0);
	result.add(illoc);
      }
    }
  }


  private int relativeLocalization(int i, Vector log, Vector result, int mode) throws Exception {
    LogObject lO2 = (LogObject) log.elementAt(i);

    if (mode == PREDICT) {
      if (lO2.type.equals("Odom")) {
        rDTH = lO2.par3/1000.0; // par3 in milliradians to radians
        rDX = lO2.par1;
        rDY = lO2.par2;
        double sd2 = (rDX * rDX + rDY * rDY);
        double angle = Math.atan2(rDY, rDX);

        // prediction step
        XTHm = XTH + (rDTH);

        // The heading noise grows with distance travelled (OSaMin per unit) and with the turn (OSa
        // per radian). For example, 100 units straight gives a QTH of about 0.0076.
        QTH = (OSaMin * OSaMin * sd2) + (rDTH * rDTH * OSa * OSa);
        PTHm = PTH + QTH;
        B.setElement(0,0,Math.cos(XTHm));
        B.setElement(0,1, -Math.sin(XTHm));
        B.setElement(1,0, Math.sin(XTHm));
        B.setElement(1,1, Math.cos(XTHm));

        U.setElement(0, 0, lO2.par1);
        U.setElement(1, 0, lO2.par2);

        // B rotates the odometry step by the heading after this step's turn has been added.
        Xm = X.add(B.mul(U)); // _ - minus
        rWX = Xm.getElement(0, 0); // rWX -- relative world coordinates
        rWY = Xm.getElement(1, 0);
        rWTH = XTHm;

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

        LocalizationShot predict = new LocalizationShot();
        predict.X = Xm;
        predict.P = Pm;
        predict.TH = XTHm;
        predict.PTH = PTHm;
        predict.Mrange = 0;
        predict.localized = true;
        result.add(predict);
        return ++i;
      } else {
        // no prediction if we see a marker
        Pm = P;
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

      if (!lO2.type.equals("Odom")) {
        MID = lO2.par3; // marker ID

        // sigma = a*r*r + b*r + c
        double var=lO2.par1*lO2.par1 * MSp[0]+lO2.par1 * MSp[1] + MSp[2];

        // lateral sigma of the marker = r * MSo
        float sd1 = (float)(lO2.par1 * MSo);

        // lower bound for the lateral sigma
        if (sd1 < MSoMin) sd1 = (float)MSoMin;

        // MID indexes MWX and MWY, so marker IDs must lie in 0..5.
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
        L.setElement(0, 1, 0);
        L.setElement(1, 0, 0);
        L.setElement(1, 1, sd1 * sd1);
        // Covariance of marker
        R = T.mul(L).mul(T.trans());
        //  now, we compute the matrices for kalman correction step
        K = Pm.mul(Pm.add(R).inv());
        X = Xm.add(K.mul(Z.sub(Xm)));
        P = I.sub(K).mul(Pm);
        rWX = X.getElement(0, 0);
        rWY = X.getElement(1, 0);

        // expected angle
        dX = X.getElement(0, 0) - MWX[MID];
        dY = X.getElement(1, 0) - MWY[MID];
        angle = Math.PI / 2 + Math.atan2(dY, dX);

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

        // sdA is the widest bearing change seen from the marker across the ±1 sigma axis ends of
        // the position ellipse.
        double sdA=ang[0];
        for (int iAng = 1; iAng < 4; iAng++){
          if (ang[iAng]>sdA)sdA = ang[iAng];
        }

        // Angle Correction
        ZTH = angle-(lO2.par2)/1000.0; // angle in radians of phys coordinate to marker

        // Covariance of angle measurement
        RTH = sdA * sdA + (MSa) * (MSa);

        // This is a scalar Kalman gain. For example, PTHm = RTH = 0.1 gives KTH = 0.5 and PTH =
        // 0.05.
        KTH = PTHm / (PTHm + RTH);
        PTH = (1 - KTH) * PTHm;
        // The two headings are brought within PI of each other before blending, so 3.1 and -3.1
        // are not averaged to 0.
        if (ZTH - XTHm > Math.PI) {
          ZTH = ZTH - 2 * Math.PI;
        } else if (XTHm - ZTH > Math.PI) {
          XTHm = XTHm - 2 * Math.PI;
        }
        XTH = XTHm + KTH * (ZTH - XTHm); // new measurement
        rWTH = XTH;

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
    if (!"Odom".equals(lO2.type)){
      // positive X to the robot's left
      if (oldMID != UNINITIALIZED){
        if(oldMID == lO2.par3){
          // Range r and bearing b (mrad) give the marker in robot coordinates; for example, b = 0
          // gives (0, r).
          PX[0] =  -lO2.par1 * Math.sin(lO2.par2/1000.0); //mW (marker world) X
          PY[0] =  lO2.par1 * Math.cos(lO2.par2/1000.0);  //mW (marker world) Y
          // Seeing the same marker again only refreshes the stored sighting and restarts the
          // odometry count, so the two markers used for a fix are seen with little motion between
          // them.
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
        else if (Math.sqrt(rDX*rDX+rDY*rDY)<100.0 && Math.abs(rDTH)<0.3490658503988659){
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

          double mXdf = m1x-m0x;
          double mYdf = m1y-m0y;
          double mXMdf = m00x-m01x;
          double mYMdf = m00y-m01y;
          Matrix mM = new Matrix(0);
          // [[dx,-dy],[dy,dx]] * (c,s) equals the rotation by (c,s) applied to (dx,dy). Solving it
          // maps the robot-frame vector between the two sightings onto the field vector between
          // the two markers. The determinant is mXdf² + mYdf², so the two sightings must be at
          // different positions.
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
          // aC and aS also carry the scale ratio of the two vectors; atan2 below is unaffected by
          // it.
          double aC = mse.getElement(0,0);
          double aS = mse.getElement(1,0);
          // The robot position is the field marker minus the rotated robot-frame marker position.
          rWX = m00x-aC*m1x+aS*m1y;
          rWY = m00y-aS*m1x-aC*m1y;
          m00x = MWX[mID];
          m00y = MWY[mID];
          double dX = rWX-m00x;
          double dY = rWY-m00y;
          double PVar = dX*dX+dY*dY;
          rWTH = Math.atan2(aS,aC);
          // The initial sigma is MInit times the distance to the marker. At a distance of 1000
          // this gives a sigma of 300 and a variance of 90000.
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
          // With a different marker but too much odometry, that marker becomes the new first
          // sighting.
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
      // Only the turn keeps its sign; a turn back and forth can cancel out.
      rDX += Math.abs(lO2.par1);
      rDY += Math.abs(lO2.par2);
      rDTH += lO2.par3;        
      return false;
    }        
  } // end absoluteLocalization

  /** draw in real coords.
   @param x, y are the marker position
   @param r is the circle radius
   @param var is the variance, its square root gives the stroke width
   */
  private void drawMarker(Graphics2D g, double x, double y, double r, double var){
    g.setTransform(realToPixel);
    g.setColor(Color.red);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.35f) );
    // Mvar is sigma squared, so the stroke width is one sigma in field units, because realToPixel
    // is set first.
    float sD = (float)Math.sqrt(var);
    BasicStroke pen = new BasicStroke(sD);
    g.setStroke(pen);
    Ellipse2D.Double markerCl = 
    new Ellipse2D.Double(x-r, y-r, 2*r, 2*r);
    g.draw(markerCl); // marker
  }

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

    // Full axes of 2 * sqrt(eigenvalue) give an ellipse reaching one sigma from the centre along
    // each axis.
    eX = 2* Math.sqrt(eigenValues.getElement(0,0));
    eY = 2* Math.sqrt(eigenValues.getElement(1,1));
    angle = Math.atan2(-eigenVectors.getElement(0,1), eigenVectors.getElement(0,0));

    // Translating, rotating and translating back turns the ellipse about its own centre and not
    // about the origin.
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

   private void drawBall(Graphics2D g, double vX, double vY){
    g.setTransform(realToPixel);
    g.setColor(Color.orange);
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1f) );
    Ellipse2D.Double circ =
    new Ellipse2D.Double(vX-ballRadius,vY-ballRadius,2*ballRadius,2*ballRadius);
    g.fill(circ);
  }
 
 
}
