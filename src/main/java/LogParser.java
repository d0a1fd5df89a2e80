/*
 * Parses a text log line by line into a Vector of LogObjects. An Odom line needs exactly three
 * integers. A Marker line needs exactly two integers and a known marker name, whose position in
 * the list becomes par3. Blank lines are skipped; anything else, including numbers that are not
 * integers, ends the parse with an exception.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads a localization log ("Odom dx dy dth" and "MarkerXX range bearing" lines) into LogObjects.
 */
public class LogParser {
  /**
   * The position in this array is the marker id, so "MarkerPG" gives 2.
   */
  private static final String[] MARKERS = {"PY", "YP", "PG", "GP", "PB", "BP"};
  private InputStream in;

  public LogParser(InputStream in) {
    this.in = in;
  }

  public Vector parse() throws Exception {
    Vector result = new Vector();
    // The stream is read to its end but not closed here.
    BufferedReader r = new BufferedReader(new InputStreamReader(in));
    String line;
    while ((line = r.readLine()) != null) {
      StringTokenizer st = new StringTokenizer(line);
      int n = st.countTokens();
      if (n == 0) continue;
      LogObject o = new LogObject();
      o.type = st.nextToken();
      // n includes the type token, so Odom needs 4 tokens and Marker needs 3.
      if (o.type.equals("Odom") && n == 4) {
        o.par1 = Integer.parseInt(st.nextToken());
        o.par2 = Integer.parseInt(st.nextToken());
        o.par3 = Integer.parseInt(st.nextToken());
      } else if (o.type.startsWith("Marker") && n == 3) {
        o.par3 = -1;
        for (int k = 0; k < MARKERS.length; k++)
          if (o.type.equals("Marker" + MARKERS[k])) o.par3 = k;
        if (o.par3 < 0) throw new Exception("Unknown marker: " + line);
        o.par1 = Integer.parseInt(st.nextToken());
        o.par2 = Integer.parseInt(st.nextToken());
      } else {
        throw new Exception("Malformed log line: " + line);
      }
      result.add(o);
    }
    return result;
  }
}
