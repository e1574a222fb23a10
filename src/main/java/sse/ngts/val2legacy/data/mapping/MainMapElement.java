package sse.ngts.val2legacy.data.mapping;

import java.util.Map;

/**
 * One mapping of conf/mapping.properties: the host's RID, the order fields the request carries and
 * which answer value fills which confirmation column.
 */
public class MainMapElement {
  private String rid;
  private String[] reqFields;
  private Map<String, String> respMap;

  public MainMapElement(String rid, String[] reqFields, Map<String, String> respMap) {
    this.rid = rid;
    this.reqFields = reqFields;
    this.respMap = respMap;
  }

  public String getRID() {
    return rid;
  }

  public String[] getReqFields() {
    return reqFields;
  }

  /** column -> answer value name */
  public Map<String, String> getRespMap() {
    return respMap;
  }
}
