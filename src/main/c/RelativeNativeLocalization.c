/* RelativeNativeLocalization: Kalman localization on the field. The first fix comes from two
   different markers seen with little motion between; then odometry predicts and each marker
   sighting corrects the position (2x2 covariance) and the heading. */
#include <jni.h>
#include <math.h>

static const double MWX[6] = {1450, -1450, 1450, -1450, 1450, -1450};
static const double MWY[6] = {-2200, -2200, 0, 0, 2200, 2200};
static const double MS0 = 8.333333333e-05, MS1 = -0.03333333333, MS2 = 100, MSo = 1.1,
  MSa = M_PI / 36, OSp = 0.8, OSo = 0.5, OSa = 0.8, OSaMin = 0.0008726646259971648,
  MInit = 0.3, MInitA = M_PI / 4;

static int loc, oldMID = -1;
static double X[2], P[4], TH, PTH, rDX, rDY, rDTH, PX0, PY0;

/* P = T diag(l0, l1) T', T the rotation by a */
static void rot(double *m, double a, double l0, double l1)
{
  double c = cos(a), s = sin(a);
  m[0] = c * c * l0 + s * s * l1;
  m[1] = m[2] = c * s * (l0 - l1);
  m[3] = s * s * l0 + c * c * l1;
}

static double wrap(double a) { return fabs(remainder(a, 2 * M_PI)); }

JNIEXPORT void JNICALL Java_RelativeNativeLocalization_reset(JNIEnv *env, jobject o)
{
  loc = 0;
  oldMID = -1;
  X[0] = X[1] = P[0] = P[1] = P[2] = P[3] = TH = PTH = rDX = rDY = rDTH = 0;
}

JNIEXPORT void JNICALL Java_RelativeNativeLocalization_setOdometry(JNIEnv *env, jobject o, jdouble dx, jdouble dy, jdouble dth)
{
  double sd2 = dx * dx + dy * dy, Q[4];
  if (!loc) {
    rDX += fabs(dx);
    rDY += fabs(dy);
    rDTH += dth;
    return;
  }
  TH += dth;
  PTH += OSaMin * OSaMin * sd2 + dth * dth * OSa * OSa;
  X[0] += cos(TH) * dx - sin(TH) * dy;
  X[1] += sin(TH) * dx + cos(TH) * dy;
  rot(Q, atan2(dy, dx) + TH, OSp * OSp * sd2, OSo * OSo * sd2);
  P[0] += Q[0]; P[1] += Q[1]; P[2] += Q[2]; P[3] += Q[3];
}

JNIEXPORT void JNICALL Java_RelativeNativeLocalization_setMarker(JNIEnv *env, jobject o, jdouble r, jdouble b, jint id)
{
  double px = -r * sin(b), py = r * cos(b), var = r * r * MS0 + r * MS1 + MS2, sd1 = r * MSo;
  double a, R[4], S[4], K[4], det, zx, zy, l0, l1, e, sdA = 0, ZTH, KTH;
  int k;
  if (id < 0 || id > 5) return;
  if (!loc) {
    double mx = px - PX0, my = py - PY0, c, s;
    det = mx * mx + my * my;
    if (oldMID < 0 || oldMID == id || sqrt(rDX * rDX + rDY * rDY) >= 100 || fabs(rDTH) >= 0.3490658503988659 || det == 0) {
      PX0 = px; PY0 = py; oldMID = id;
      rDX = rDY = rDTH = 0;
      return;
    }
    zx = MWX[id] - MWX[oldMID];
    zy = MWY[id] - MWY[oldMID];
    c = (mx * zx + my * zy) / det;
    s = (mx * zy - my * zx) / det;
    X[0] = MWX[id] - c * px + s * py;
    X[1] = MWY[id] - s * px - c * py;
    e = hypot(X[0] - MWX[id], X[1] - MWY[id]);
    P[0] = P[3] = MInit * MInit * e * e;
    P[1] = P[2] = 0;
    TH = atan2(s, c);
    PTH = MInitA * MInitA;
    loc = 1;
    return;
  }
  if (sd1 < MS2 * MSo / 0.2) sd1 = MS2 * MSo / 0.2;
  a = atan2(X[1] - MWY[id], X[0] - MWX[id]);
  zx = MWX[id] + r * cos(a);
  zy = MWY[id] + r * sin(a);
  rot(R, a, var * var, sd1 * sd1);
  /* K = P (P + R)^-1, X += K (Z - X), P = (I - K) P */
  S[0] = P[0] + R[0]; S[1] = P[1] + R[1]; S[2] = P[2] + R[2]; S[3] = P[3] + R[3];
  det = S[0] * S[3] - S[1] * S[2];
  K[0] = (P[0] * S[3] - P[1] * S[2]) / det;
  K[1] = (P[1] * S[0] - P[0] * S[1]) / det;
  K[2] = (P[2] * S[3] - P[3] * S[2]) / det;
  K[3] = (P[3] * S[0] - P[2] * S[1]) / det;
  zx -= X[0]; zy -= X[1];
  X[0] += K[0] * zx + K[1] * zy;
  X[1] += K[2] * zx + K[3] * zy;
  S[0] = (1 - K[0]) * P[0] - K[1] * P[2];
  S[1] = (1 - K[0]) * P[1] - K[1] * P[3];
  S[2] = -K[2] * P[0] + (1 - K[3]) * P[2];
  S[3] = -K[2] * P[1] + (1 - K[3]) * P[3];
  P[0] = S[0]; P[1] = S[1]; P[2] = S[2]; P[3] = S[3];
  /* heading variance: widest bearing change, seen from the marker, over the ends of the
     position ellipse's axes */
  e = sqrt((P[0] - P[3]) * (P[0] - P[3]) / 4 + P[1] * P[1]);
  l0 = sqrt(fmax(0, (P[0] + P[3]) / 2 + e));
  l1 = sqrt(fmax(0, (P[0] + P[3]) / 2 - e));
  a = 0.5 * atan2(2 * P[1], P[0] - P[3]);
  for (k = 0; k < 4; k++) {
    double ax = k < 2 ? cos(a) * l0 : -sin(a) * l1, ay = k < 2 ? sin(a) * l0 : cos(a) * l1;
    if (k & 1) { ax = -ax; ay = -ay; }
    e = wrap(atan2(X[0] - MWX[id], X[1] - MWY[id]) - atan2(X[0] + ax - MWX[id], X[1] + ay - MWY[id]));
    if (e > sdA) sdA = e;
  }
  ZTH = M_PI / 2 + atan2(X[1] - MWY[id], X[0] - MWX[id]) - b;
  KTH = PTH / (PTH + sdA * sdA + MSa * MSa);
  PTH *= 1 - KTH;
  if (ZTH - TH > M_PI) ZTH -= 2 * M_PI;
  else if (TH - ZTH > M_PI) TH -= 2 * M_PI;
  TH += KTH * (ZTH - TH);
}

JNIEXPORT jint JNICALL Java_RelativeNativeLocalization_localize(JNIEnv *env, jobject o, jdoubleArray st)
{
  double v[8] = {P[0], P[1], P[2], P[3], X[0], X[1], PTH, TH};
  (*env)->SetDoubleArrayRegion(env, st, 0, 8, v);
  return loc;
}
