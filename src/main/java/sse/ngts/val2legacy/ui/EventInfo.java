package sse.ngts.val2legacy.ui;

/**
 * Something a session prompts the user with, such as a hole in the rec_num of a request table.
 */
public class EventInfo {
  private String sessionId;
  private int recNum;

  private EventInfo(String sessionId, int recNum) {
    this.sessionId = sessionId;
    this.recNum = recNum;
  }

  public static EventInfo createPromptGapEvent(String sessionId, int recNum) {
    return new EventInfo(sessionId, recNum);
  }

  public int getRecNum() {
    return recNum;
  }

  public String getMessage() {
    return "操作员:" + sessionId + " 委托表缺少序号为" + recNum + "的记录";
  }
}
