/*
 * Tracks the live status of one operator for display: its pbu and operator code, a lifecycle state
 * taken from five constants, local and remote IP strings, and counters kept separately for the
 * normal channel and the tdgw channel. The counters are only stored and returned here. The getUI*
 * methods turn them into display text, and on every call they ask the linked Operator's user info
 * whether tdgw orders are enabled. That choice decides whether one number or both numbers are
 * shown.
 */
package sse.ngts.val2legacy.data.bean;

import sse.ngts.val2legacy.session.Operator;

public class OperatorInfo {
  /**
   * The lifecycle codes run from 1 to 5, and getStateStr maps each one to a label.
   */
  public static final int STATUS_STOP = 1;
  public static final int STATUS_INITIALIZING = 2;
  public static final int STATUS_RUNNING = 3;
  public static final int STATUS_LOGOUTTING = 4;
  public static final int STATUS_LOGINING = 5;
  
  private String operator = "";
  private String pbu = "";
  /**
   * Starts as STATUS_STOP, and the constructor sets it to STATUS_STOP again.
   */
  private int state = STATUS_STOP;
  private String work = "";
  private String localip = "";
  private String csip = "";
  private int orderCount = 0;
  private int confirmCount = 0;
  private int maxRecNum = 0;

  //私有tdgw委托信息
  private int tdgwOrderCount = 0;
  private int tdgwConfirmCount = 0;
  private int tdgwMaxRecNum = 0;

  private int tradeCount = 0;

  /**
   * Only stored and returned here, and it starts at 0.
   */
  private int capability = 0;
  
  /**
   * Stored by the constructor as given, and dereferenced by every getUI* call, so it must be
   * non-null before any of them runs.
   */
  private Operator oper;
  
  public OperatorInfo(String pPbu, String pOperCode, Operator pOper){
    pbu = pPbu;
    operator = pOperCode;
    state = STATUS_STOP;
    oper = pOper;
  }
  
  /**
   * Declared after the constructor, but still initialised to 0 before the constructor body runs,
   * as with any field initializer.
   */
  private short missid = 0;

  /**
   * @return Returns the operator.
   */
  public String getOperator() {
    return operator;
  }

  /**
   * @return Returns the pbu.
   */
  public String getPbu() {
    return pbu;
  }

  public int getState() {
    return state;
  }
  
  public String getStateDesc(){
    return getStateStr(state);
  }
  
  /**
   * Static so that a caller can label any state code without an instance, for example 3 gives the
   * running label. Any value outside 1 to 5 falls through the switch to the empty string.
   */
  public static String getStateStr(int state){
    switch(state){
      case STATUS_STOP:
        return "停止";
      case STATUS_INITIALIZING:
        return "初始化中";
      case STATUS_RUNNING:
        return "运行";
      case STATUS_LOGOUTTING:
        return "正在注销";
      case STATUS_LOGINING:
        return "正在登录";
    }
    
    return "";
  }

  public void setState(int state) {
    this.state = state;
  }

  public String getWork() {
    return work;
  }

  public void setWork(String work) {
    this.work = work;
  }

  /**
   * @return Returns the localip.
   */
  public String getLocalip() {
    return localip;
  }
  /**
   * @param localip The localip to set.
   */
  public void setLocalip(String localip) {
    this.localip = localip;
  }
  /**
   * @return Returns the csip.
   */
  public String getCsip() {
    return csip;
  }
  /**
   * @param csip The csip to set.
   */
  public void setCsip(String csip) {
    this.csip = csip;
  }
  
  /**
   * With tdgw orders enabled, both counts are stacked in HTML with a line break between them, so
   * orderCount 12 and tdgwOrderCount 3 give "<html>12<br>3</html>". Otherwise only "12" is
   * returned.
   */
  public String getUIOrderCount(){
    if (oper.getUserInfo().isEnableTdgwOrder()) {
      return "<html>"+orderCount+"<br>"+tdgwOrderCount+"</html>";
    }
    return String.valueOf(orderCount);
  }
  /**
   * Uses the same rule as getUIOrderCount, applied to confirmCount and tdgwConfirmCount.
   */
  public String getUIConfirmCount(){
    if (oper.getUserInfo().isEnableTdgwOrder()) {
      return "<html>"+confirmCount+"<br>"+tdgwConfirmCount+"</html>";
    }
    return String.valueOf(confirmCount);
  }
  /**
   * Uses the same rule, applied to maxRecNum and tdgwMaxRecNum, for example
   * "<html>500<br>40</html>" when tdgw is enabled.
   */
  public String getUIMaxRecNum(){
    if (oper.getUserInfo().isEnableTdgwOrder()) {
      return "<html>"+maxRecNum+"<br>"+tdgwMaxRecNum+"</html>";
    }
    return String.valueOf(maxRecNum);
  }
  public int getOrderCount() {
    return orderCount;
  }
  public void setOrderCount(int orderCount) {
    this.orderCount = orderCount;
  }
  public int getConfirmCount() {
    return confirmCount;
  }
  public void setConfirmCount(int confirmCount) {
    this.confirmCount = confirmCount;
  }
  public int getTradeCount() {
    return tradeCount;
  }
  public void setTradeCount(int tradeCount) {
    this.tradeCount = tradeCount;
  }
  public int getCapability() {
    return capability;
  }
  public void setCapability(int capability) {
    this.capability = capability;
  }

  public int getMaxRecNum() {
    return maxRecNum;
  }

  public void setMaxRecNum(int maxRecNum) {
    this.maxRecNum = maxRecNum;
  }

  public short getMissid() {
    return missid;
  }

  public void setMissid(short missid) {
    this.missid = missid;
  }

  //私有tdgw委托信息
  public int getTdgwOrderCount() {
    return tdgwOrderCount;
  }

  public void setTdgwOrderCount(int mTdgwOrderCount) {
    tdgwOrderCount = mTdgwOrderCount;
  }

  public int getTdgwConfirmCount() {
    return tdgwConfirmCount;
  }

  public void setTdgwConfirmCount(int mTdgwConfirmCount) {
    tdgwConfirmCount = mTdgwConfirmCount;
  }

  public int getTdgwMaxRecNum() {
    return tdgwMaxRecNum;
  }

  public void setTdgwMaxRecNum(int mTdgwMaxRecNum) {
    tdgwMaxRecNum = mTdgwMaxRecNum;
  }
  
}
