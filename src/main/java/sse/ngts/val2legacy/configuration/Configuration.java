/*
 * Reads conf/config.properties once, as UTF-8, on the first getInstance and answers typed settings
 * from it. Every lookup goes through get: a JVM system property with the same key wins, then the
 * file, then the caller's default. getUsers builds the UserInfo list from the numbered User.N keys
 * and caches it, so later changes to properties do not reach it. A missing or unreadable file
 * makes the first getInstance throw IllegalStateException.
 */
package sse.ngts.val2legacy.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import sse.ngts.val2legacy.data.bean.ConfigInfo;
import sse.ngts.val2legacy.data.bean.LinkPair;
import sse.ngts.val2legacy.data.bean.UserInfo;

/**
 * Settings of conf/config.properties. A system property of the same name overrides a setting.
 */
public class Configuration {
  private static Configuration instance = null;
  private Properties props = new Properties();
  private List<UserInfo> users = null;

  public static synchronized Configuration getInstance() {
    if (instance == null) {
      instance = new Configuration("conf/config.properties");
    }
    return instance;
  }

  /**
   * Loading through a Reader decodes the file as UTF-8 instead of the ISO-8859-1 that Properties
   * uses for a byte stream.
   */
  private Configuration(String file) {
    try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      props.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("Can not read configuration " + file, e);
    }
  }

  public String get(String key, String def) {
    // A key absent from the file gives a null fallback, so the default is used only when neither
    // source has the key; a found value is trimmed, a default is not.
    String value = System.getProperty(key, props.getProperty(key));
    return value == null ? def : value.trim();
  }

  /**
   * " 500 " is trimmed to 500; an empty or non-numeric value throws NumberFormatException instead
   * of falling back to the default.
   */
  public int getInt(String key, int def) {
    return Integer.parseInt(get(key, String.valueOf(def)));
  }

  public int getCsRdrTimeOut() {
    return getInt("CsRdrTimeOut", 30000);
  }

  public int getDBRetryTimes() {
    return getInt("DBRetryTimes", 3);
  }

  public int getDbOrdFetchUnit() {
    return getInt("DbOrdFetchUnit", 500);
  }

  public String getMonitorStatusFile() {
    return get("MonitorStatusFile", "log/status.ini");
  }

  /**
   * Only "true", in any case, gives true; "yes" or "1" give false.
   */
  public boolean getOrdGapAlarm() {
    return Boolean.parseBoolean(get("OrdGapAlarm", "true"));
  }

  public String getRequestTableBackupFilePrefix() {
    return get("RequestTableBackupFilePrefix", "backup/ordwth_");
  }

  public String getOrderConfirmTableBackupFilePrefix() {
    return get("OrderConfirmTableBackupFilePrefix", "backup/ordwth2_");
  }

  public String getTradeConfirmTableBackupFilePrefix() {
    return get("TradeConfirmTableBackupFilePrefix", "backup/cjhb_");
  }

  public String getTdgwRequestTableBackupFilePrefix() {
    return get("TdgwRequestTableBackupFilePrefix", "backup/tdgw_ordwth_");
  }

  public String getTdgwOrderConfirmTableBackupFilePrefix() {
    return get("TdgwOrderConfirmTableBackupFilePrefix", "backup/tdgw_ordwth2_");
  }

  public int getRespQueueCeilingSize() {
    return getInt("RespQueueCeilingSize", 5000);
  }

  public int getRespQueueFloorSize() {
    return getInt("RespQueueFloorSize", 1000);
  }

  /** in ms */
  public int getRespRelatedInterval() {
    return getInt("RespRelatedInterval", 100);
  }

  /** in s */
  public int getSQLTimeout() {
    return getInt("SQLTimeout", 60);
  }

  public int getSQLUpdateSize() {
    return getInt("SQLUpdateSize", 100);
  }

  /** in ms */
  public int getSesReaderInterval() {
    return getInt("SesReaderInterval", 200);
  }

  /** "ASHR" or "BSHR" */
  public String getShareType() {
    return get("ShareType", "ASHR");
  }

  /** in ms */
  public int getSynPeriodInterval() {
    return getInt("SynPeriodInterval", 500);
  }

  /** in ms; 0 refreshes the window on every change */
  public int getUiRefreshInterval() {
    return getInt("UiRefreshInterval", 0);
  }

  public int getCsPort() {
    return getInt("CsPort", 9100);
  }

  public int getAsynQueueSize() {
    return getInt("AsynQueueSize", 10000);
  }

  public String getLogDir() {
    return get("LogDir", "log");
  }

  public String getOESMode() {
    return get("StartMode", "NORMAL");
  }

  /** in ms */
  public int getStatusInterval() {
    return getInt("StatusInterval", 5000);
  }

  /** in ms */
  public int getDumpInterval() {
    return getInt("DumpInterval", 60000);
  }

  public String getDumpFile() {
    return get("DumpFile", "log/dump.txt");
  }

  /**
   * The users User.1 .. User.UserNum, each read into a ConfigInfo and from it into a UserInfo with
   * its link pairs.
   */
  public synchronized List<UserInfo> getUsers() {
    // Synchronized and cached, so concurrent first calls build one list and every caller gets that
    // same list object.
    if (users != null) {
      return users;
    }
    users = new ArrayList<UserInfo>();
    // A missing UserNum or 0 gives an empty list; keys of users numbered above UserNum are
    // ignored.
    int num = getInt("UserNum", 0);
    for (int i = 1; i <= num; i++) {
      String p = "User." + i + ".";
      ConfigInfo ci = new ConfigInfo();
      ci.setSeat(get(p + "Seat", ""));
      ci.setOperator(get(p + "Operator", ""));
      // These keys default to null when absent, unlike Seat and Operator, which default to "".
      ci.setJdbcDriver(get(p + "JdbcDriver", null));
      ci.setJdbcURL(get(p + "JdbcURL", null));
      ci.setDbUser(get(p + "DbUser", null));
      ci.setOrderTable(get(p + "OrderTable", null));
      ci.setConfirmTable(get(p + "ConfirmTable", null));
      ci.setTradeTable(get(p + "TradeTable", null));
      ci.setTdgwOrderTable(get(p + "TdgwOrderTable", null));
      ci.setTdgwConfirmTable(get(p + "TdgwConfirmTable", null));
      ci.setWanRetry(getInt(p + "WanRetry", 3));
      ci.setWanTimeout(getInt(p + "WanTimeout", 10));

      // User.1 gets index 0, the same as its slot in LegacyEngine's operator array.
      UserInfo ui = new UserInfo(i - 1);
      ui.setPbu(ci.getSeat());
      ui.setOperCode(ci.getOperator());
      ui.setJdbcDriver(ci.getJdbcDriver());
      ui.setJdbcUrl(ci.getJdbcURL());
      ui.setDbUserName(ci.getDbUser());
      ui.setRequestTable(ci.getOrderTable());
      ui.setOrderConfirmTable(ci.getConfirmTable());
      ui.setTradeConfirmTable(ci.getTradeTable());
      ui.setTdgwTables(ci.getTdgwOrderTable(), ci.getTdgwConfirmTable());
      ui.setWanRetry(ci.getWanRetry());
      ui.setCurrentWanTimeout(ci.getWanTimeout());
      // With LinkPairNum absent the user has no link pairs.
      int pairs = getInt(p + "LinkPairNum", 0);
      for (int j = 1; j <= pairs; j++) {
        String lp = p + "LinkPair." + j + ".";
        // A pair without its own Timeout takes the user's WanTimeout; for example WanTimeout 10
        // gives 10.
        ui.addLnkPair(new LinkPair(get(lp + "CsIP", ""), get(lp + "LocalIP", ""),
            getInt(lp + "Timeout", ci.getWanTimeout())));
      }
      users.add(ui);
    }
    return users;
  }
}
