/**
 * One line of a localization log: its type ("Odom" or "MarkerXX") and up to three numbers.
 */
public class LogObject {
  String type;
  /**
   * For Odom these are dx, dy and dth; for markers they are range, bearing and the index into
   * LogParser's marker list.
   */
  int par1, par2, par3;
}
