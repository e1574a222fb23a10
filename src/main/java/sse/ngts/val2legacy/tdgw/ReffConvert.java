package sse.ngts.val2legacy.tdgw;

/**
 * A TDGW order is known to the host by the number its 10-character reff stands for: the reff read
 * as a base-62 number (0-9, A-Z, a-z), e.g. "0000000010" is 62 and "000000000a" is 36.
 */
public class ReffConvert {
  private static final String DIGITS =
      "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  /**
   * @return the number, or -1 when the reff holds another character
   */
  public static long transReff2RecNum(String reff) {
    long num = 0;
    for (char c : reff.toCharArray()) {
      int d = DIGITS.indexOf(c);
      if (d < 0) {
        return -1;
      }
      num = num * DIGITS.length() + d;
    }
    return num;
  }
}
