/*
 * Carries one order request as strings. Each field setter writes both its own field and an entry
 * in piecesMap under a fixed key, so getField can read any of those values by name and toString
 * prints them. The tdgw flag is set through setRecNum and changes what getRecNum and getResubmitNo
 * return. The instance also keeps a send counter, a set id and an isix value, which callers update
 * as the request is sent.
 */
package sse.ngts.val2legacy.data.bean;

import java.util.HashMap;

import sse.ngts.val2legacy.tdgw.ReffConvert;

public class OrderReq {
  /**
   * Only setRecNum changes this flag, and the most recent call decides its value.
   */
  private boolean tdgwOrderFlag = false;

  private String mRecNum = ""; //rec_num是我们内部的委托号，和页面上显示的ordrno是对应的
  private String mDate = "";
  private String mTime = "";
  private String mReff = "";
  private String mAcc = "";
  private String mStock = "";
  private String mBS = "";
  private String mPrice = "";
  private String mQty = "";
  private String mStatus = "";
  private String mOWFlag = "";
  private String mOrdRec = "";
  private String mFirmId = "";
  private String mCheckOrd = "";
  /**
   * The session id, te order number, non-trading type, error code, set id, isix and sent count are
   * never put into piecesMap. For them getField returns "" and toString leaves them out.
   */
  private String mSessionId = "";
  private String mTeOrderNum = "";  //交易不需要处理，填尾随，交易中填已处理的tgw委托号
  private String mOrdrNo = "";
  private String mOrdErrCode = "";
  private String mNonTradingType = "";
  private String mBranchId = "";
  private String mBcan = "";

  
  /**
   * Keys are the names the setters use, such as "rec_num", "ordrec" and "ordrNo", and a key
   * appears only after its setter has run once.
   */
  private HashMap<String, String> piecesMap = null;

  private int mSentCount = 0;
  private short setId = 0;
  private short isix = 0;
  /**
   * The -1 default is always replaced, because the only constructor assigns this field.
   */
  private int operIndex = -1;
  public OrderReq(String pSessionId,int pOperIndex){
    mSessionId = pSessionId;
    operIndex = pOperIndex;
    piecesMap = new HashMap<String, String>();
  }
  /**
   * tgw委托标志
   */
  public boolean isTdgwOrderFlag() {
    return tdgwOrderFlag;
  }


  public String getSessionid() {
    return mSessionId;
  }

  public void setSessionid(String sessionId) {
    mSessionId = sessionId;
  }


  public String getAcc() {
    return mAcc;
  }


  public void setAcc(String mAcc) {
    this.mAcc = mAcc;
    piecesMap.put("acc", this.mAcc);
  }


  public void setTime(String mTime) {
    this.mTime = mTime;
    piecesMap.put("time", this.mTime);
  }


  public void setStock(String mStock) {
    this.mStock = mStock;
    piecesMap.put("stock", this.mStock);
  }


  public void setStatus(String mStatus) {
    this.mStatus = mStatus;
    piecesMap.put("status", this.mStatus);
  }


  public void setReff(String mReff) {
    this.mReff = mReff;
    piecesMap.put("reff", this.mReff);
  }


  /**
   * The map entry "rec_num" always keeps the plain number, even when the tdgw flag is true.
   */
  public void setRecNum(String mRecNum,boolean tdgw) {
    tdgwOrderFlag = tdgw;
    this.mRecNum = mRecNum;
    piecesMap.put("rec_num", this.mRecNum);
  }


  public void setQty(String mQty) {
    this.mQty = mQty;
    piecesMap.put("qty", this.mQty);
  }


  public void setPrice(String mPrice) {
    this.mPrice = mPrice;
    piecesMap.put("price", this.mPrice);
  }


  public void setOrdRec(String mOrdRec) {
    this.mOrdRec = mOrdRec;
    piecesMap.put("ordrec", this.mOrdRec);
  }


  public void setOWFlag(String mOWFlag) {
    this.mOWFlag = mOWFlag;
    piecesMap.put("owflag", this.mOWFlag);
  }


  public void setFirmId(String mFirmId) {
    this.mFirmId = mFirmId;
    piecesMap.put("firmid", this.mFirmId);
  }


  public void setDate(String mDate) {
    this.mDate = mDate;
    piecesMap.put("date", this.mDate);
  }


  public void setCheckOrd(String mCheckOrd) {
    this.mCheckOrd = mCheckOrd;
    piecesMap.put("checkord", this.mCheckOrd);
  }


  public void setBS(String mBS) {
    this.mBS = mBS;
    piecesMap.put("bs", this.mBS);
  }
  
  public void setOrdrNo(String ordrNo){
    mOrdrNo = ordrNo;
    piecesMap.put("ordrNo", mOrdrNo);
  }
  
  public void setBranchId(String branchId){
    mBranchId = branchId;
    piecesMap.put("branchid", branchId);
  }
  
  public String getBranchId(){
    return mBranchId;
  }
  
  public void setBcan(String bcan){
    mBcan = bcan;
    piecesMap.put("bcan", bcan);
  }
  
  public String getBcan(){
    return mBcan;
  }
  
  public String getBS() {
    return mBS;
  }


  public String getCheckOrd() {
    return mCheckOrd;
  }


  public String getDate() {
    return mDate;
  }


  public String getFirmId() {
    return mFirmId;
  }


  public String getOWFlag() {
    return mOWFlag;
  }


  public String getOrdRec() {
    return mOrdRec;
  }


  public String getPrice() {
    return mPrice;
  }


  public String getQty() {
    return mQty;
  }


  /**
   * With the tdgw flag set, rec num "1001" and reff "R7" give "1001-R7". Without it the result is
   * "1001", which is the same value getDBRecNum always returns.
   */
  public String getRecNum() {
    if (tdgwOrderFlag) {
      return mRecNum + "-" + mReff;
    } else {
      return mRecNum;
    }
  }

  public String getDBRecNum(){
    return mRecNum;
  }

  /**
   * For a tdgw order the number is computed from reff by ReffConvert.transReff2RecNum and turned
   * into a string. Otherwise the plain rec num is returned.
   */
  public String getResubmitNo() {
    if (tdgwOrderFlag) {
      return String.valueOf(ReffConvert.transReff2RecNum(mReff));
    } else {
      return mRecNum;
    }
  }

  public String getReff() {
    return mReff;
  }


  public String getStatus() {
    return mStatus;
  }


  public String getStock() {
    return mStock;
  }


  public String getTime() {
    return mTime;
  }

  /**
   * Returns "" for a key that is unknown or not yet set, so callers never receive null. After
   * construction the map is never null, so the first check does not trigger.
   */
  public String getField(String fieldName){
    if(piecesMap == null){
      return "";
    }
    String value = piecesMap.get(fieldName);
    if(value == null){
      return "";
    }
    return value;
  }


  public String getOrdrNo() {
    return mOrdrNo;
  }
  
  public String getTeOrderNum(){
    return mTeOrderNum;
  }

  public void setTeOrderNum(String teOrderNum){
    mTeOrderNum = teOrderNum;

  }
  
  /**
   * A null argument is ignored, so the previous value stays, and that value is "" if nothing was
   * set before.
   */
  public void setNonTradingType(String nonTradingType){
    if(nonTradingType != null ){
      mNonTradingType = nonTradingType;
    }
  }
  
  public String getNonTradingType(){
    return mNonTradingType;
  }

  /**
   * A null error code is ignored in the same way, which keeps the earlier code or "".
   */
  public void setOrdErrCode(String err){
    if(err == null){
      return ;
    }
    mOrdErrCode = err;
  }

  public String getOrdErrCode(){
    return mOrdErrCode;
  }

  //大订单,相同的rec num和时间戳,多次发送给Reactor
  public int getSentCount() {
    return mSentCount;
  }

  /**
   * Starts at 0 and is returned to 0 only by clearSentCount.
   */
  public void addOneSentCount() {
    ++mSentCount;
  }

  public void clearSentCount() {
    mSentCount = 0;
  }

  public void setSetId(short setId) {
    this.setId = setId;
  }


  public short getSetId() {
    return setId;
  }

  public void setIsix(short isix) { this.isix = isix; }
  public short getIsix() { return isix;}
  @Override
  public String toString(){
    return piecesMap.toString();
  }
  
  public int getOperIndex(){
    return operIndex;
  }
}
