// Stand-in for the outside utility library: replacement written for this project.
package sse.ngts.common.util;

public class ValidityUtil {
  /** A value is valid when it is there and not blank. */
  public static boolean isValid(String s) {
    return s != null && !s.isBlank();
  }
}
