// Stand-in for the outside CS connector: replacement written for this project.
package sse.ngts.connector.cs;

/** The host's answer to one request; completion code 0 is success. */
public class CsResponse {
  private byte[] data;
  private int complCode;

  public CsResponse(byte[] data, int complCode) {
    this.data = data;
    this.complCode = complCode;
  }

  public byte[] getData() {
    return data;
  }

  public int getComplCode() {
    return complCode;
  }
}
