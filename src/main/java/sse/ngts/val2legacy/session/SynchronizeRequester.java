/*
 * Sends one order and waits for the host's answer on the caller's thread, keeping the result for
 * ResponseQueue. The constructor turns the order into a call; submitAndRecv finds the operator by
 * the order's index, submits through its Requester, which may first wait for the account, and
 * stores the completion code, success flag and answer bytes. insert then passes this object to
 * ResponseQueue, which reads them through IResponseReceived.
 */
package sse.ngts.val2legacy.session;

import sse.ngts.connector.cs.CsResponse;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.InvalidReqException;
import sse.ngts.val2legacy.exception.TimeOutException;

/**
 * Sends one order through its operator's Requester and waits for the answer on the caller's
 * thread.
 */
public class SynchronizeRequester implements IResponseReceived {
  private OrderReq req;
  private SynchronizeValuesCall call;
  private boolean status = false;
  private int errorCode = 0;
  /**
   * false, 0 and null until submitAndRecv returns.
   */
  private byte[] responseData = null;

  public SynchronizeRequester(OrderReq req) throws InvalidReqException {
    this.req = req;
    // Building the call can raise the declared InvalidReqException, so an order that cannot be
    // sent never gets an object.
    call = new SynchronizeValuesCall(req);
  }

  public void submitAndRecv() throws TimeOutException, ConnException {
    Operator oper = LegacyEngine.getInstance().getOperByIndex(req.getOperIndex());
    // May block while another 144/161/162 request for the same account is out; a timeout or link
    // failure propagates and leaves the fields unchanged.
    CsResponse resp = oper.getRequester().submit(call, req.getAcc());
    errorCode = resp.getComplCode();
    // Success means exactly a zero completion code; the answer bytes are kept either way.
    status = errorCode == 0;
    responseData = resp.getData();
  }

  /** hands the answer to ResponseQueue, which records it */
  public void insert() {
    ResponseQueue.getInstance().insert(this);
  }

  @Override
  public boolean execStatus() {
    return status;
  }

  @Override
  public int errorCode() {
    return errorCode;
  }

  @Override
  public MainMapElement getMapElement() {
    return call.getMapElement();
  }

  @Override
  public String getSessionId() {
    return req.getSessionid();
  }

  @Override
  public OrderReq getOrderReq() {
    return req;
  }

  @Override
  public byte[] getResponseData() {
    return responseData;
  }
}
