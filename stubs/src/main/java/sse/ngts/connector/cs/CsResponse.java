// Stand-in for the outside CS connector: replacement written for this project.
package sse.ngts.connector.cs;

/** The host's answer to one request; completion code 0 is success. */
public class CsResponse {
  private short rid;
  private byte[] data;
  private int complCode;

  public CsResponse(short rid, byte[] data, int complCode) {
    this.rid = rid;
    this.data = data;
    this.complCode = complCode;
  }

  public short getRID() {
    return rid;
  }

  public byte[] getData() {
    return data;
  }

  public int getComplCode() {
    return complCode;
  }
}
