/*
 * Registers non-trading codes in the shared reference data. It then checks three things: which
 * request id MainMapping picks for each order row, how it turns completion codes into legacy error
 * codes, and which rows Validation refuses, with an empty string meaning the row passed.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.Instrument;
import sse.ngts.connector.cs.ref.NonTrdInstrument;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.data.validation.Validation;

/** Which request an order row becomes, and the checks before it is sent. */
public class MappingTest {

  /**
   * Only stock, side, price, quantity and OWFlag differ between the rows built here, so each
   * assertion turns on those five fields.
   */
  private static OrderReq req(String stock, String bs, String price, String qty, String owflag) {
    OrderReq req = new OrderReq("12345000101", 0);
    req.setStock(stock);
    req.setBS(bs);
    req.setPrice(price);
    req.setQty(qty);
    req.setOWFlag(owflag);
    return req;
  }

  @Test
  public void ordersSelectTheirRequestIds() {
    // The reference data comes from a shared instance, so the four codes added below, all based on
    // stock 600000, sit where the mapping is then asked.
    InqCommonRef ref = InqCommonRef.getInstance();
    Instrument base = new Instrument("600000", "ASHR", "1", "1");
    ref.addNonTrdInstrument(new NonTrdInstrument("738000", "B", "VT", base));
    ref.addNonTrdInstrument(new NonTrdInstrument("799103", "B", "R3", base));
    ref.addNonTrdInstrument(new NonTrdInstrument("751000", "S", "BW", base));
    ref.addNonTrdInstrument(new NonTrdInstrument("759000", "B", "ZZ", base));
    MainMapping mm = MainMapping.getInstance();
    assertEquals("106", mm.getMainMapElement(req("600000", "B", "10", "1", "ORD")).getRID());
    assertEquals("106", mm.getMainMapElement(req("600000", "B", "0", "1", "M")).getRID());
    // The same code 738000 gives 108 with WTH but 139 with ORD, so the withdrawal flag outweighs
    // the code's non-trading type.
    assertEquals("108", mm.getMainMapElement(req("738000", "B", "10", "1", "WTH")).getRID());
    assertEquals("139", mm.getMainMapElement(req("738000", "B", "10", "1", "ORD")).getRID());
    assertEquals("162", mm.getMainMapElement(req("799103", "B", "10", "1", "ORD")).getRID());
    assertEquals("338", mm.getMainMapElement(req("751000", "S", "10", "1", "ORD")).getRID());
    assertEquals("129", mm.getMainMapElement(req("759000", "B", "10", "1", "ORD")).getRID());
    // 11001 turns into 2009, while 777 comes back just as it went in.
    assertEquals("2009", mm.getLegacyErrCodByComplCode("11001"));
    assertEquals("777", mm.getLegacyErrCodByComplCode("777"));
  }

  @Test
  public void validationChecksQuantityAndPrice() {
    Validation v = Validation.getInstance();
    // Price 10.125 with three decimals passes but 10.1234 with four fails, and quantities 0 and
    // 1.5 both fail. Price 0.00 fails on an ORD row, while price 0 passes on M and WTH rows.
    assertEquals("", v.getValidation(req("600000", "B", "10.125", "100", "ORD")));
    assertEquals(Validation.ERR_QTY, v.getValidation(req("600000", "B", "10", "0", "ORD")));
    assertEquals(Validation.ERR_QTY, v.getValidation(req("600000", "B", "10", "1.5", "ORD")));
    assertEquals(Validation.ERR_PRICE, v.getValidation(req("600000", "B", "10.1234", "100", "ORD")));
    assertEquals(Validation.ERR_PRICE, v.getValidation(req("600000", "B", "0.00", "100", "ORD")));
    assertEquals("", v.getValidation(req("600000", "B", "0", "100", "M")));
    assertEquals("", v.getValidation(req("600000", "B", "0", "100", "WTH")));
  }
}
