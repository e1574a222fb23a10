/*
 * Checked exception that carries only a message and no other state.
 */
package sse.ngts.val2legacy.exception;

public class QueueOverflowException extends Exception {
  private static final long serialVersionUID = 1L;

  public QueueOverflowException(String msg) {
    super(msg);
  }
}
