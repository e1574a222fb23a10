// Stand-in for the outside CS connector: replacement written for this project.
package sse.ngts.connector.cs;

/** What the link sends for one request. */
public interface CsRequest {
  short getRID();

  short getSetId();

  short getIsix();

  long getResubmitNo();

  String getName();

  byte[] getReqData();
}
