/*
 * Sends orders through the request tables and checks the rows the engine writes to cjhb for the
 * host's trade confirmations, including ones recovered at login and one delivered twice.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import sse.ngts.connector.cs.CsFrame;
import sse.ngts.connector.cs.CsValues;

/** Trade confirmations of the stand-in host written into the trade table. */
public class TradeTest extends EngineTestBase {

  @Test
  public void crossingOrdersGiveTwoTradeRows() throws Exception {
    loginRunning(oper, PWD);
    // The count is read first so the wait below looks for exactly two more trades.
    int trades = oper.getOperInfo().getTradeCount();
    order(1, "600000", "B", "10.00", "100");
    // The sell at 9.50 crosses the resting buy and trades at the resting price of 10.00, so both
    // sides get 100 for 10.00 × 100 = 1000.00.
    order(2, "600000", "S", "9.50", "100");
    waitRows("SELECT 1 FROM cjhb", 2);
    assertEquals(Arrays.asList("B|100|10.00|1000.00|600000|R1", "S|100|10.00|1000.00|600000|R2"),
        rows("SELECT bs, cjsl, cjjg, cjje, zqdm, sqbh FROM cjhb ORDER BY bs"));
    waitFor(() -> oper.getOperInfo().getTradeCount() == trades + 2);
  }

  @Test
  public void tradeWhileLoggedOutIsRecoveredAtLogin() throws Exception {
    loginRunning(oper, PWD);
    order(1, "600000", "B", "10.00", "100");
    waitRows("SELECT 1 FROM ordwth2", 1);
    oper.logoutByUserAction();
    loginRunning(other, "222222");
    // The host keeps oper's side of this 60 trade but cannot stream it while oper is logged out.
    // Oper's next login replays it, with 100 - 60 = 40 left in bcye.
    order("ordwth_2", 1, DATE, "S1", "600000", "S", "10.00", "60", "ORD", "");
    waitRows("SELECT 1 FROM cjhb_2", 1);
    assertEquals(0, rows("SELECT 1 FROM cjhb").size());
    loginRunning(oper, PWD);
    waitRows("SELECT 1 FROM cjhb", 1);
    assertEquals(Arrays.asList("B|60|40"), rows("SELECT bs, cjsl, bcye FROM cjhb"));
  }

  @Test
  public void confirmationArrivingTwiceIsWrittenOnce() throws Exception {
    loginRunning(oper, PWD);
    Map<String, String> cnf = new LinkedHashMap<String, String>();
    cnf.put("trdNo", "9");
    cnf.put("bs", "B");
    cnf.put("qty", "100");
    byte[] payload = CsValues.toBytes(cnf);
    // The same payload goes to the requester twice and may give only one cjhb row; the pause gives
    // a late second write time to show.
    oper.getRequester().onMessage(null, CsFrame.MSG_TRDCNF, payload);
    oper.getRequester().onMessage(null, CsFrame.MSG_TRDCNF, payload);
    waitRows("SELECT 1 FROM cjhb", 1);
    Thread.sleep(500);
    assertEquals(1, rows("SELECT 1 FROM cjhb").size());
  }
}
