/*
 * Checked exception that carries only a message and no other state.
 */
package sse.ngts.val2legacy.exception;

public class InvalidTradingPhaseException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidTradingPhaseException(String msg) {
    super(msg);
  }
}
