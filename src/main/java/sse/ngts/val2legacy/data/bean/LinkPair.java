package sse.ngts.val2legacy.data.bean;

/**
 * One way to the host: the CS address, the local address the link binds to, and the request
 * timeout in seconds.
 */
public class LinkPair {
  private String csIP;
  private String localIP;
  private int timeout;

  public LinkPair(String csIP, String localIP, int timeout) {
    this.csIP = csIP;
    this.localIP = localIP;
    this.timeout = timeout;
  }

  public String getCsIP() {
    return csIP;
  }

  public String getLocalIP() {
    return localIP;
  }

  public int getTimeout() {
    return timeout;
  }
}
