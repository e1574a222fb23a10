/*
 * Checked exception, message only, for an unanswered request or account wait.
 */
package sse.ngts.val2legacy.exception;

public class TimeOutException extends Exception {
  private static final long serialVersionUID = 1L;

  public TimeOutException(String msg) {
    super(msg);
  }
}
