// Stand-in for the outside CS connector's reference data: replacement written for this project.
package sse.ngts.connector.cs.ref;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sse.ngts.val2legacy.data.bean.OrderReq;

/**
 * The reference data the host sent: instruments, non-trading codes, the routing instrument and
 * the trade date (today's yyyyMMdd until the host tells another).
 */
public class InqCommonRef {
  private static InqCommonRef instance = new InqCommonRef();
  private Map<String, Instrument> instruments = new ConcurrentHashMap<String, Instrument>();
  private Map<String, NonTrdInstrument> nonTrdInstruments = new ConcurrentHashMap<String, NonTrdInstrument>();
  private Instrument ntRoutInstrument = null;
  private String tradeDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

  public static InqCommonRef getInstance() {
    return instance;
  }

  public String getTradeDate() {
    return tradeDate;
  }

  public void setTradeDate(String tradeDate) {
    if (tradeDate != null && !tradeDate.isEmpty()) {
      this.tradeDate = tradeDate;
    }
  }

  public void addInstrument(Instrument inst) {
    instruments.put(inst.getInstId(), inst);
  }

  public void addNonTrdInstrument(NonTrdInstrument inst) {
    nonTrdInstruments.put(inst.getInstId() + "/" + inst.getSide(), inst);
  }

  public void setNTRoutInstrument(Instrument inst) {
    ntRoutInstrument = inst;
  }

  public Instrument searchInstrumentByInstId(String instId) {
    return instruments.get(instId);
  }

  public NonTrdInstrument searchNonTrdInstruByInstId(String instId, String bs) {
    return nonTrdInstruments.get(instId + "/" + bs);
  }

  public Instrument getNTRoutInstrument() {
    return ntRoutInstrument;
  }

  /** @return the business type of the order's non-trading code, or null for a plain instrument */
  public String getNonTrdType(OrderReq req) {
    NonTrdInstrument nt = searchNonTrdInstruByInstId(req.getStock(), req.getBS());
    return nt == null ? null : nt.getBizTyp();
  }
}
