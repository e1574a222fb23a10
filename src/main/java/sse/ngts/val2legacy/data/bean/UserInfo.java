/*
 * Holds one user's configuration: pbu and operator code, passwords, JDBC driver, URL and user,
 * request and confirm table names, a list of link pairs, and WAN retry and timeout values. The
 * setters for table names and JDBC settings turn null into "" and trim the value, then log it with
 * the pbu as a prefix. Password setters neither trim nor log. setTdgwTables derives
 * enableTdgwOrder from the two tdgw table names, so that flag reflects only the most recent call.
 */
package sse.ngts.val2legacy.data.bean;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UserInfo {
  private static Logger log = Logger.getLogger("UserInfo");
  /**
   * The no-argument constructor sets this to -1, and the indexed constructor sets it to the given
   * value.
   */
  private int index = 0;
  private String pbu = "";
  private String operCode = "";
  private String pwd = "";
  private String dbUserName = "";
  private String dbPwd = "";
  private String requestTable = "";
  private String orderConfirmTable = "";
  private String tradeConfirmTable = "";
  private String jdbcDriver = "";
  private String jdbcUrl = "";

  private String tdgwRequestTable = "";
  private String tdgwOrderConfirmTable = "";
  private boolean enableTdgwOrder = false;

  private ArrayList<LinkPair> linkPairLst;
  /**
   * The timeout is kept in seconds, and getCurrentWanTimeoutInMills multiplies it by 1000, so the
   * default of 10 gives 10000.
   */
  private int wanRetry = 3;
  private int currentWanTimeout = 10;
  private String localPwd = "";
  private String localDBPwd = "";
  private boolean isDeleted = false;

  public UserInfo(int pIndex) {
    index = pIndex;
    linkPairLst = new ArrayList<LinkPair>();
  }

  public UserInfo() {
    index = -1;
    linkPairLst = new ArrayList<LinkPair>();
  }

  public int getIndex() {
    return index;
  }

  public void setWanRetry(int retry){
    log.info(pbu+",WanRetry="+retry);
    wanRetry = retry;
  }

  public int getWanRetry(){
    return wanRetry;
  }
  
  public void setCurrentWanTimeout(int currentWanTimeout){
    this.currentWanTimeout = currentWanTimeout;
  }

  public int getCurrentWanTimeoutInMills(){
    return currentWanTimeout*1000;
  }

  /**
   * A null link pair is ignored. The index in the log lines is the list size after the add, so the
   * first pair logs as [1].
   */
  public void addLnkPair(LinkPair lp){
    if(lp == null){
      return ;
    }
    linkPairLst.add(lp);
    int index = linkPairLst.size();
    log.info(pbu+","+"["+index+"]:"+"CsIP="+lp.getCsIP());
    log.info(pbu+","+"["+index+"]:"+"LocalIP="+lp.getLocalIP());
    log.info(pbu+","+"["+index+"]:"+"WanTimeout="+lp.getTimeout()+" seconds");
  }

  /**
   * Removes the pair at that position and shifts the later pairs down by one. An index outside the
   * list throws from ArrayList.
   */
  public void removeLnkPair(int idx){
    linkPairLst.remove(idx);
  }

  public int getLnkPairNum(){
    return linkPairLst.size();
  }

  /**
   * Only the upper bound is checked, and any i at or above the size returns null.
   */
  public LinkPair getLinkPair(int i){
    if(i<linkPairLst.size()){
      return linkPairLst.get(i);
    }else{
      return null;
    }
  }
  /**
   * Returns the internal list itself, so any change a caller makes to it changes this object.
   */
  public ArrayList<LinkPair> getLinkPairLst(){
    return linkPairLst;
  }

  public void setTradeConfirmTable(String mTradeConfirmTable) {
    tradeConfirmTable = mTradeConfirmTable == null ? "" : mTradeConfirmTable.trim();
    log.info(pbu+",tradeConfirmTable="+tradeConfirmTable);
  }

  public void setRequestTable(String mRequestTable) {
    requestTable = mRequestTable == null ? "" : mRequestTable.trim();
    log.info(pbu+",requestTable="+requestTable);
  }

  /**
   * tdgw ordering is enabled only when both names are non-empty after trimming. A blank "  " for
   * either name disables it. The log lines print the raw arguments rather than the trimmed values.
   */
  public void setTdgwTables(String requestTable, String confirmTable) {
    tdgwRequestTable = requestTable == null ? "" : requestTable.trim();
    log.info(pbu+",tdgwRequestTable="+requestTable);
    tdgwOrderConfirmTable = confirmTable == null ? "" : confirmTable.trim();
    log.info(pbu+",tdgwOrderConfirmTable="+confirmTable);

    if (!tdgwRequestTable.isEmpty() && !tdgwOrderConfirmTable.isEmpty()) enableTdgwOrder = true;
    else enableTdgwOrder = false;
  }

  /**
   * Null becomes "", but the value is neither trimmed nor logged, and setDbPwd follows the same
   * rule.
   */
  public void setPwd(String pwd) {
    this.pwd = pwd == null ? "" : pwd;
  }

  public void setOrderConfirmTable(String mOrderConfirmTable) {
    orderConfirmTable = mOrderConfirmTable == null ? "" : mOrderConfirmTable.trim();
    log.info(pbu+",orderConfirmTable="+orderConfirmTable);
  }

  public void setDbUserName(String dbUserName) {
    this.dbUserName = dbUserName == null ? "" : dbUserName.trim();
    log.info(pbu+",dbUserName="+dbUserName);
  }

  public void setDbPwd(String dbPwd) {
    this.dbPwd = dbPwd == null ? "" : dbPwd;
  }

  public String getDbPwd() {
    return dbPwd;
  }

  public String getDbUserName() {
    return dbUserName;
  }

  public String getOrderConfirmTable() {
    return orderConfirmTable;
  }

  public String getPwd() {
    return pwd;
  }

  public String getRequestTable() {
    return requestTable;
  }

  public String getTradeConfirmTable() {
    return tradeConfirmTable;
  }

  public String getTdgwRequestTable() {
    return tdgwRequestTable;
  }

  public String getTdgwOrderConfirmTable() {
    return tdgwOrderConfirmTable;
  }

  public boolean isEnableTdgwOrder() {
    return enableTdgwOrder;
  }

  /**
   * Joins pbu and operator code with no separator, so pbu "A1" and code "07" give "A107".
   */
  public String getUserName() {
    return pbu + getTrader();
  }

  public void setJdbcDriver(String jdbcDriver) {
    this.jdbcDriver = jdbcDriver == null ? "" : jdbcDriver.trim();
    log.info(pbu+",jdbcDriver="+jdbcDriver);
  }

  public void setJdbcUrl(String jdbcUrl) {
    this.jdbcUrl = jdbcUrl == null ? "" : jdbcUrl.trim();
    log.info(pbu+",jdbcUrl="+jdbcUrl);
  }

  public String getJdbcDriver() {
    return jdbcDriver;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public String getPbu() {
    return pbu;
  }

  /**
   * Set this before the other setters, because their log lines are prefixed with the current pbu,
   * which is "" until this runs.
   */
  public void setPbu(String pbu) {
    this.pbu = pbu;
  }

  public String getTrader() {
    return operCode;
  }

  public String getOperCode() {
    return operCode;
  }

  public void setOperCode(String operCode) {
    this.operCode = operCode;
  }

  /**
   * This setter and setLocalDBPwd store their argument unchanged, so a null argument stays null.
   */
  public void setLocalPwd(String localPwd) {
    this.localPwd = localPwd;
  }

  public String getLocalPwd() {
    return localPwd;
  }

  public void setLocalDBPwd(String localDBPwd) {
    this.localDBPwd = localDBPwd;
  }

  public void setIsDeleted(boolean isDeleted) {
    this.isDeleted = isDeleted;
  }

  public String getLocalDBPwd() {
    return localDBPwd;
  }

  public boolean isIsDeleted() {
    return isDeleted;
  }

}
