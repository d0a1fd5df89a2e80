/**
 * The localization state after one log entry, as the field view draws it.
 */
public class LocalizationShot {
  /**
   * Plain holder with no logic: package-access fields keep their default values until someone sets
   * them.
   */
  boolean localized;
  int MID, Mrange;
  double Mvar, TH, PTH;
  Matrix X, P, R, measuredPos;
}
