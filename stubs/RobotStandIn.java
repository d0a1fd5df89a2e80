// Stands in for the robot: a plain stand-in for the device, not the robot's software.
// Run: java stubs/RobotStandIn.java [--raw-port N] [--seg-port N] [--loc-port N] [--size 0|1|2] [--movie FILE.amv]
import java.io.*;
import java.net.*;
import java.util.Random;

/**
 * Serves the robot's three streams on loopback, one client at a time per port: raw YUV frames,
 * segmented class-mask frames with object boxes, and localization packets of a simulated walk.
 * Integers go out little-endian; after each message it waits for the client's 4-byte reply.
 */
public class RobotStandIn extends Thread {
  static final int[] MASK = {1, 2, 4, 8, 16, 32, 64, 0x80};
  static final int[][] RGB = {{255,128,0}, {255,255,0}, {0,255,255}, {255,128,192},
                              {255,255,255}, {0,160,0}, {255,0,0}, {0,0,255}};
  static final int[][] YUV = new int[8][];
  static final int[] GREY = {90, 128, 128};
  static final double[] MWX = {1450, -1450, 1450, -1450, 1450, -1450};
  static final double[] MWY = {-2200, -2200, 0, 0, 2200, 2200};
  static final String[] NAME = {"raw", "segmented", "localization"};
  static final long START = System.currentTimeMillis();
  static final Random rnd = new Random();
  static int w, h;
  static String movie;

  int kind, port;

  RobotStandIn(int kind, int port) { this.kind = kind; this.port = port; }

  public static void main(String[] args) throws Exception {
    int[] ports = {23002, 23001, 23003};
    int size = 0;
    for (int i = 0; i < args.length; i += 2) {
      String o = args[i], v = i + 1 < args.length ? args[i + 1] : null;
      if (v == null) usage();
      else if (o.equals("--raw-port")) ports[0] = Integer.parseInt(v);
      else if (o.equals("--seg-port")) ports[1] = Integer.parseInt(v);
      else if (o.equals("--loc-port")) ports[2] = Integer.parseInt(v);
      else if (o.equals("--size")) size = Integer.parseInt(v);
      else if (o.equals("--movie")) movie = v;
      else usage();
    }
    if (size < 0 || size > 2) usage();
    w = 176 >> size;
    h = 144 >> size;
    for (int k = 0; k < 8; k++) YUV[k] = yuv(RGB[k][0], RGB[k][1], RGB[k][2]);
    if (movie != null) {
      try { openMovie().close(); }
      catch (IOException e) { System.err.println(e.getMessage()); System.exit(1); }
    }
    System.out.println("Robot stand-in: " + w + "x" + h + (movie == null ? ", computed scene" : ", movie " + movie));
    for (int k = 0; k < 3; k++) new RobotStandIn(k, ports[k]).start();
  }

  static void usage() {
    System.err.println("usage: java stubs/RobotStandIn.java [--raw-port N] [--seg-port N] [--loc-port N] [--size 0|1|2] [--movie FILE.amv]");
    System.exit(1);
  }

  public void run() {
    try {
      ServerSocket ss = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
      System.out.println(NAME[kind] + " on 127.0.0.1:" + port);
      while (true) {
        Socket s = ss.accept();
        System.out.println(NAME[kind] + ": client connected");
        try {
          DataInputStream in = new DataInputStream(s.getInputStream());
          OutputStream out = new BufferedOutputStream(s.getOutputStream());
          if (kind == 2) localization(in, out); else frames(in, out, kind == 1);
        } catch (IOException e) {
          System.out.println(NAME[kind] + ": client gone");
        }
        s.close();
      }
    } catch (IOException e) {
      System.err.println(NAME[kind] + ": " + e.getMessage());
    }
  }

  static double secs() { return (System.currentTimeMillis() - START) / 1000.0; }

  /** Sends the reply-paced frames: raw YUV, or class masks plus 424 bytes of boxes. */
  static void frames(DataInputStream in, OutputStream out, boolean seg) throws IOException {
    RandomAccessFile f = movie == null ? null : openMovie();
    try {
      long first = f == null ? 0 : f.getFilePointer(), next = System.currentTimeMillis();
      byte[] yuv = new byte[3 * w * h], cls = new byte[w * (h - 2)], ctl = new byte[424];
      while (true) {
        if (f == null) scene(yuv, secs());
        else {
          if (f.length() - f.getFilePointer() < yuv.length) f.seek(first);
          f.readFully(yuv);
        }
        if (seg) {
          classify(yuv, cls);
          boxes(cls, ctl);
          out.write(cls);
          out.write(ctl);
        } else out.write(yuv);
        out.flush();
        in.readInt();
        next = pace(next, 50);
      }
    } finally {
      if (f != null) f.close();
    }
  }

  static long pace(long next, int ms) {
    next += ms;
    long d = next - System.currentTimeMillis();
    if (d <= 0) return System.currentTimeMillis();
    try { Thread.sleep(d); } catch (InterruptedException e) { }
    return next;
  }

  /** Opens the movie and leaves it at its first frame; refuses other sizes and types. */
  static RandomAccessFile openMovie() throws IOException {
    RandomAccessFile f = new RandomAccessFile(movie, "r");
    String mw = "?", mh = "?", t = "?";
    try { f.readUTF(); mw = f.readUTF(); mh = f.readUTF(); t = f.readUTF(); } catch (IOException e) { }
    if (!mw.trim().equals("" + w) || !mh.trim().equals("" + h) || !t.trim().equals("0")
        || f.length() - f.getFilePointer() < 3 * w * h) {
      f.close();
      throw new IOException(movie + ": needs type-0 frames of " + w + "x" + h
                            + ", has " + mw + "x" + mh + " type " + t + " (see --size)");
    }
    return f;
  }

  static int[] yuv(int r, int g, int b) {
    double y = 0.299 * r + 0.587 * g + 0.114 * b;
    return new int[] {clamp(y), clamp(128 + 0.564 * (b - y)), clamp(128 + 0.713 * (r - y))};
  }

  static int clamp(double v) { return v < 0 ? 0 : v > 255 ? 255 : (int)Math.round(v); }

  /** A green field with a white line, a pink/yellow marker and an orange ball moving across. */
  static void scene(byte[] f, double t) {
    int hor = h * 3 / 10, line = h * 6 / 10, lt = Math.max(1, h / 48);
    int mx = (int)(w * (0.5 + 0.4 * Math.sin(2 * Math.PI * t / 7 + 1))), mw = Math.max(2, w / 14);
    int mt = h / 10, mb = hor + h / 20;
    double bx = w * (0.5 + 0.35 * Math.sin(2 * Math.PI * t / 4));
    double by = h * (0.72 + 0.08 * Math.sin(2 * Math.PI * t / 3)), br = w * 0.07;
    for (int y = 0, p = 0; y < h; y++)
      for (int x = 0; x < w; x++, p += 3) {
        int[] c = y < hor ? GREY : YUV[5];
        if (y >= line && y < line + lt) c = YUV[4];
        if (Math.abs(x - mx) <= mw / 2 && y >= mt && y < mb) c = y < (mt + mb) / 2 ? YUV[3] : YUV[1];
        if ((x - bx) * (x - bx) + (y - by) * (y - by) <= br * br) c = YUV[0];
        for (int k = 0; k < 3; k++) f[p + k] = (byte)clamp(c[k] + rnd.nextInt(k == 0 ? 7 : 5) - (k == 0 ? 3 : 2));
      }
  }

  /** Class of each pixel of rows 1..h-2: the nearest class colour in YUV, none if all are far. */
  static void classify(byte[] f, byte[] cls) {
    for (int i = 0; i < cls.length; i++) {
      int p = 3 * (i + w), y = f[p] & 255, u = f[p + 1] & 255, v = f[p + 2] & 255, best = 0, bd = 1600;
      for (int k = 0; k < 8; k++) {
        int dy = (y - YUV[k][0]) / 2, du = u - YUV[k][1], dv = v - YUV[k][2], d = dy * dy + du * du + dv * dv;
        if (d < bd) { bd = d; best = MASK[k]; }
      }
      cls[i] = (byte)best;
    }
  }

  /** Control data: object count, then class, left, top, right, bottom of each class present. */
  static void boxes(byte[] cls, byte[] ctl) {
    int[] l = new int[8], t = new int[8], r = new int[8], b = new int[8];
    for (int k = 0; k < 8; k++) { l[k] = t[k] = Integer.MAX_VALUE; r[k] = b[k] = -1; }
    for (int i = 0; i < cls.length; i++) {
      int m = cls[i] & 255, x = i % w, y = i / w, k = 0;
      if (m == 0) continue;
      while ((m >> k) != 1) k++;
      l[k] = Math.min(l[k], x); t[k] = Math.min(t[k], y);
      r[k] = Math.max(r[k], x); b[k] = Math.max(b[k], y);
    }
    java.util.Arrays.fill(ctl, (byte)0);
    int n = 0;
    for (int k = 0; k < 8; k++)
      if (r[k] >= 0) {
        int[] rec = {MASK[k], l[k], t[k], r[k], b[k]};
        for (int j = 0; j < 5; j++) put(ctl, 4 + 20 * n + 4 * j, rec[j]);
        n++;
      }
    put(ctl, 0, n);
  }

  static void put(byte[] a, int off, int v) {
    for (int j = 0; j < 4; j++) a[off + j] = (byte)(v >> (8 * j));
  }

  /** Pose on a slow loop round the field: x, y (mm) and heading; forward is (-sin th, cos th). */
  static double[] pose(double t) {
    double a = 2 * Math.PI * t / 60, vx = -900 * Math.sin(a), vy = 1600 * Math.cos(a);
    return new double[] {900 * Math.cos(a), 1600 * Math.sin(a), Math.atan2(-vx, vy)};
  }

  /** Range (mm) and bearing (rad) of a field point seen from the pose. */
  static double[] sight(double[] p, double x, double y) {
    double c = Math.cos(p[2]), s = Math.sin(p[2]), dx = x - p[0], dy = y - p[1];
    double lx = c * dx + s * dy, ly = -s * dx + c * dy;
    return new double[] {Math.sqrt(lx * lx + ly * ly), Math.atan2(-lx, ly)};
  }

  static double wrap(double a) { return Math.atan2(Math.sin(a), Math.cos(a)); }

  /** Sends 35-int packets about 10 times a second, computed from the simulated walk. */
  static void localization(DataInputStream in, OutputStream out) throws IOException {
    double[] last = null;
    int unseen = 0;
    boolean fixed = false;
    long next = System.currentTimeMillis();
    byte[] pkt = new byte[140];
    while (true) {
      double t = secs(), pan = 0.7 * Math.sin(2 * Math.PI * t / 5);
      double[] p = pose(t);
      int[] v = new int[35];
      double bx = 1100 * Math.cos(2 * Math.PI * t / 45), by = 1900 * Math.sin(2 * Math.PI * t / 45);
      double[] bs = sight(p, bx, by);
      if (bs[0] < 3000 && Math.abs(wrap(bs[1] - pan)) < 0.5) { v[0] = 1; v[1] = (int)bx; v[2] = (int)by; }
      int[] seen = {-1, -1};
      double[][] ms = new double[6][];
      for (int k = 0; k < 6; k++) {
        ms[k] = sight(p, MWX[k], MWY[k]);
        if (ms[k][0] > 4000 || Math.abs(wrap(ms[k][1] - pan)) > 0.5) continue;
        if (seen[0] < 0 || ms[k][0] < ms[seen[0]][0]) { seen[1] = seen[0]; seen[0] = k; }
        else if (seen[1] < 0 || ms[k][0] < ms[seen[1]][0]) seen[1] = k;
      }
      if (seen[0] >= 0) { fixed = true; unseen = 0; } else unseen++;
      double sd = Math.min(600, 80 + 10 * unseen), sth = Math.min(0.8, 0.05 + 0.01 * unseen);
      if (fixed) {
        v[3] = 1; v[4] = v[7] = (int)(sd * sd);
        v[8] = (int)p[0]; v[9] = (int)p[1];
        v[10] = (int)Math.round(p[2] * 1000); v[11] = (int)Math.round(sth * sth * 1000);
      }
      for (int j = 0; j < 2; j++) {
        int o = 12 + 10 * j, k = seen[j];
        v[o] = 10;
        if (k < 0) continue;
        double r = ms[k][0], sr = 50 + r / 20, sl = 30 + r / 20;
        double a = Math.atan2(p[1] - MWY[k], p[0] - MWX[k]), c = Math.cos(a), s = Math.sin(a);
        v[o] = k; v[o + 1] = (int)Math.round(r); v[o + 2] = (int)Math.round(ms[k][1] * 1000);
        v[o + 3] = (int)(sr * sr);
        v[o + 4] = (int)(sr * sr * c * c + sl * sl * s * s);
        v[o + 5] = v[o + 6] = (int)((sr * sr - sl * sl) * c * s);
        v[o + 7] = (int)(sr * sr * s * s + sl * sl * c * c);
        v[o + 8] = (int)p[0]; v[o + 9] = (int)p[1];
      }
      if (last != null) {
        double dx = p[0] - last[0], dy = p[1] - last[1], c = Math.cos(p[2]), s = Math.sin(p[2]);
        v[32] = (int)Math.round(c * dx + s * dy);
        v[33] = (int)Math.round(-s * dx + c * dy);
        v[34] = (int)Math.round(wrap(p[2] - last[2]) * 1000);
      }
      last = p;
      for (int i = 0; i < 35; i++) put(pkt, 4 * i, v[i]);
      out.write(pkt);
      out.flush();
      in.readInt();
      next = pace(next, 100);
    }
  }
}
