/*
 * Checked exception, message only, for a host refusal or unfinished recovery.
 */
package sse.ngts.val2legacy.exception;

public class BackendException extends Exception {
  private static final long serialVersionUID = 1L;

  public BackendException(String msg) {
    super(msg);
  }
}
