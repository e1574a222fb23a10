package sse.ngts.val2legacy.internalmonitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values one part of the program reports for the internal dump.
 */
public class DumpPiece {
  private Map<String, Object> properties = new LinkedHashMap<String, Object>();

  public void putProperty(String name, Object value) {
    properties.put(name, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : properties.entrySet()) {
      sb.append(e.getKey()).append(" = ").append(e.getValue()).append(System.lineSeparator());
    }
    return sb.toString();
  }
}
