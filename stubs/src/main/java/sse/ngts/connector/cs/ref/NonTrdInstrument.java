// Stand-in for the outside CS connector's reference data: replacement written for this project.
package sse.ngts.connector.cs.ref;

/** A non-trading code for one side, its business type and the instrument it is based on. */
public class NonTrdInstrument {
  private String instId;
  private String side;
  private String bizTyp;
  private Instrument base;

  public NonTrdInstrument(String instId, String side, String bizTyp, Instrument base) {
    this.instId = instId;
    this.side = side;
    this.bizTyp = bizTyp;
    this.base = base;
  }

  public String getInstId() {
    return instId;
  }

  public String getSide() {
    return side;
  }

  public String getBizTyp() {
    return bizTyp;
  }

  public boolean hasValidBaseInstrument() {
    return base != null;
  }

  public String getBaseMktId() {
    return base.getMktId();
  }

  public String getBaseSetId() {
    return base.getSetId();
  }

  public String getBaseIsix() {
    return base.getIsixAscii();
  }
}
