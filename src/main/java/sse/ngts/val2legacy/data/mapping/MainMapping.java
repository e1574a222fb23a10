/*
 * Reads conf/mapping.properties once, as UTF-8, and builds one MainMapElement for each key ending
 * in ".rid", stored under the text before that suffix. Each element takes its own req and resp
 * lists, or the default ones when they are absent. getMainMapElement picks the element for an
 * order: first by owflag, then by non-trading type, then ORD. getLegacyErrCodByComplCode reads the
 * err. entries straight from the loaded properties. A missing file makes the first getInstance
 * throw IllegalStateException.
 */
package sse.ngts.val2legacy.data.mapping;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.data.bean.OrderReq;

/**
 * The mappings of conf/mapping.properties: KEY.rid, KEY.req (the order fields sent, default.req
 * when absent), KEY.resp (column:answer value, default.resp when absent), and err.COMPLCODE=legacy
 * error code.
 */
public class MainMapping {
  private static MainMapping instance = null;
  private Properties props = new Properties();
  private Map<String, MainMapElement> elements = new HashMap<String, MainMapElement>();

  public static synchronized MainMapping getInstance() {
    if (instance == null) {
      instance = new MainMapping("conf/mapping.properties");
    }
    return instance;
  }

  private MainMapping(String file) {
    try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      props.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("Can not read mapping " + file, e);
    }
    // Only .rid keys create elements; a .req or .resp key with no .rid beside it is ignored.
    for (String key : props.stringPropertyNames()) {
      if (key.endsWith(".rid")) {
        // Removes the four characters of ".rid", so "NT.A.rid" gives "NT.A".
        String funcKey = key.substring(0, key.length() - 4);
        String req = props.getProperty(funcKey + ".req", props.getProperty("default.req", ""));
        String resp = props.getProperty(funcKey + ".resp", props.getProperty("default.resp", ""));
        Map<String, String> respMap = new LinkedHashMap<String, String>();
        // LinkedHashMap keeps file order; an entry without exactly one colon is skipped, so
        // "qty2:cumQty, remark" keeps only qty2.
        for (String pair : resp.split(",")) {
          String[] p = pair.trim().split(":");
          if (p.length == 2) {
            respMap.put(p[0].trim(), p[1].trim());
          }
        }
        // Split trims the spaces around commas; an empty req yields an array holding one empty
        // field name.
        elements.put(funcKey, new MainMapElement(props.getProperty(key).trim(),
            req.trim().split("\\s*,\\s*"), respMap));
      }
    }
  }

  /** withdrawals by owflag WTH, non-trading codes by their business type, the rest as orders */
  public MainMapElement getMainMapElement(OrderReq req) {
    // A withdrawal is matched before the type lookup, so it never uses an NT element; the result
    // is null when no WTH element exists.
    if ("WTH".equals(req.getOWFlag())) {
      return elements.get("WTH");
    }
    String type = InqCommonRef.getInstance().getNonTrdType(req);
    if (type != null) {
      MainMapElement mme = elements.get("NT." + type);
      // A business type without its own NT.type element falls back to the generic NT element.
      return mme != null ? mme : elements.get("NT");
    }
    return elements.get("ORD");
  }

  public MainMapElement searchMainMapElementByFuncKey(String funcKey) {
    return elements.get(funcKey);
  }

  /** the legacy code of a host completion code; an unlisted code stands for itself */
  public String getLegacyErrCodByComplCode(String complCode) {
    // With err.E100=1025, "E100" gives "1025"; an unlisted "E200" gives "E200".
    return props.getProperty("err." + complCode, complCode).trim();
  }
}
