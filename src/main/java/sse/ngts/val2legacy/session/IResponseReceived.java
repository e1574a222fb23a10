package sse.ngts.val2legacy.session;

import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.MainMapElement;

/**
 * The host's answer to one order, as ResponseQueue records it.
 */
public interface IResponseReceived {
  boolean execStatus();

  int errorCode();

  MainMapElement getMapElement();

  String getSessionId();

  OrderReq getOrderReq();

  byte[] getResponseData();
}
