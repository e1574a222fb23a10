package sse.ngts.val2legacy.session;

import sse.ngts.connector.cs.CsRequest;

/**
 * A request to the host, as the CS link sends it.
 */
public abstract class AbstractCallback implements CsRequest {
  @Override
  public abstract short getRID();

  @Override
  public abstract long getResubmitNo();

  @Override
  public abstract byte[] getReqData();

  @Override
  public abstract String getName();

  @Override
  public abstract short getSetId();

  @Override
  public abstract short getIsix();

  /** the answer to a request sent without waiting for it */
  public abstract void callback(short RID, byte[] appData, int rtnCod);
}
