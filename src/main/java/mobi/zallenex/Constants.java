/*
 * Shared constants: two packed ARGB colors for alternating list rows, and one intent action
 * string.
 */
package mobi.zallenex;

public final class Constants {

  private Constants()
  {

  }

  public static final int ODD_ROW_COLOR = 0xEF2F4F4F;
  public static final int EVEN_ROW_COLOR = 0xEF696969;

  public static final String AGENCY_CHANGED_ACTION = "agency.changed";
}
