// Stand-in for the outside utility library: replacement written for this project.
package sse.ngts.common.util;

public class StringUtil {
  /** Drops leading and trailing white space, the ideographic space (U+3000) included. */
  public static String trimSpaceCharacter(String s) {
    return s.strip();
  }
}
