package sse.ngts.val2legacy.exception;

/**
 * A request that can not be sent. Error type 3 means the request carries its legacy error code.
 */
public class InvalidReqException extends Exception {
  private static final long serialVersionUID = 1L;
  private int errorType;

  public InvalidReqException(String msg, int errorType) {
    super(msg);
    this.errorType = errorType;
  }

  public int getErrorType() {
    return errorType;
  }
}
