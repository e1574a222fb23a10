// Stand-in for the outside CS connector's reference data: replacement written for this project.
package sse.ngts.connector.cs.ref;

/** A tradable instrument as the host's reference data gives it. */
public class Instrument {
  private String instId;
  private String mktId;
  private String setId;
  private String isixAscii;

  public Instrument(String instId, String mktId, String setId, String isixAscii) {
    this.instId = instId;
    this.mktId = mktId;
    this.setId = setId;
    this.isixAscii = isixAscii;
  }

  public String getInstId() {
    return instId;
  }

  /** "ASHR" or "BSHR" */
  public String getMktId() {
    return mktId;
  }

  public String getSetId() {
    return setId;
  }

  public String getIsixAscii() {
    return isixAscii;
  }
}
