// Stand-in for the outside CS connector: replacement written for this project.
package sse.ngts.connector.cs;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Payloads are UTF-8 text, a "name=value" line per value. */
public class CsValues {
  public static byte[] toBytes(Map<String, String> values) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : values.entrySet()) {
      sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('\n');
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  public static Map<String, String> parse(byte[] data) {
    Map<String, String> values = new LinkedHashMap<String, String>();
    for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
      int eq = line.indexOf('=');
      if (eq > 0) {
        values.put(line.substring(0, eq), line.substring(eq + 1));
      }
    }
    return values;
  }
}
