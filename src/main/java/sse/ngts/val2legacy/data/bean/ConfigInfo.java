/*
 * Holds connection and table-name settings as plain mutable fields: a seat and operator code, the
 * JDBC driver, URL and user, the names of the order, confirm and trade tables, a separate tdgw
 * order and confirm table pair, and two integer WAN settings. Each setter stores its argument
 * unchanged, with no null check or trimming, so a getter returns exactly what was last set.
 */
package sse.ngts.val2legacy.data.bean;

public class ConfigInfo {
  /**
   * Every String field here starts as null, not as an empty string, until its setter runs.
   */
  private String seat;
  private String operator;
  private String jdbcDriver;
  private String jdbcURL;
  private String dbUser;
  private String orderTable;
  private String confirmTable;
  private String tradeTable;
  private String tdgwOrderTable;
  private String tdgwConfirmTable;
  /**
   * Both ints have no initializer, so they read as 0 retries and a 0 timeout until their setters
   * are called.
   */
  private int wanRetry;
  private int wanTimeout;

  public String getConfirmTable() {
    return confirmTable;
  }

  public void setConfirmTable(String confirmTable) {
    this.confirmTable = confirmTable;
  }


  public String getDbUser() {
    return dbUser;
  }

  public void setDbUser(String dbUser) {
    this.dbUser = dbUser;
  }

  public String getJdbcDriver() {
    return jdbcDriver;
  }

  public void setJdbcDriver(String jdbcDriver) {
    this.jdbcDriver = jdbcDriver;
  }

  public String getJdbcURL() {
    return jdbcURL;
  }

  public void setJdbcURL(String jdbcURL) {
    this.jdbcURL = jdbcURL;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public String getOrderTable() {
    return orderTable;
  }

  public void setOrderTable(String orderTable) {
    this.orderTable = orderTable;
  }

  public String getSeat() {
    return seat;
  }

  public void setSeat(String seat) {
    this.seat = seat;
  }

  public String getTradeTable() {
    return tradeTable;
  }

  public void setTradeTable(String tradeTable) {
    this.tradeTable = tradeTable;
  }

  public int getWanRetry() {
    return wanRetry;
  }

  public void setWanRetry(int mWanRetry) {
    wanRetry = mWanRetry;
  }

  public int getWanTimeout() {
    return wanTimeout;
  }

  public void setWanTimeout(int mWanTimeout) {
    wanTimeout = mWanTimeout;
  }

  public String getTdgwOrderTable() {
    return tdgwOrderTable;
  }

  public void setTdgwOrderTable(String mTdgwOrderTable) {
    tdgwOrderTable = mTdgwOrderTable;
  }

  public String getTdgwConfirmTable() {
    return tdgwConfirmTable;
  }

  public void setTdgwConfirmTable(String mTdgwConfirmTable) {
    tdgwConfirmTable = mTdgwConfirmTable;
  }

}
