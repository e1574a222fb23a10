package sse.ngts.val2legacy.exception;

/**
 * A rec_num that breaks the numbering of a request table; the code goes to the local log.
 */
public class InvalidRecNumException extends Exception {
  private static final long serialVersionUID = 1L;
  private int code;

  public InvalidRecNumException(String msg, int code) {
    super(msg);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
