/*
 * Checked exception, message only, for a missing or failed host link.
 */
package sse.ngts.val2legacy.exception;

public class ConnException extends Exception {
  private static final long serialVersionUID = 1L;

  public ConnException(String msg) {
    super(msg);
  }
}
