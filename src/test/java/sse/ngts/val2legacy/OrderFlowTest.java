/*
 * Each test drives the engine end to end. It logs the operator in, inserts rows into a request
 * table and waits for the engine to set their status to 'P'. It then reads the answers the engine
 * writes to the matching table whose name ends in 2, where status 'O' marks an answered order and
 * 'F' a refusal with its code in remark. The engine and host are shared through fields of the base
 * class, so the tests that change the GUI listener or the WAN timeout set them back in a finally
 * block.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Assume;
import org.junit.Test;

import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.EventInfo;
import sse.ngts.val2legacy.ui.IGUIListener;

/** Rows of the request tables sent to the stand-in host and answered, in the continuous phase. */
public class OrderFlowTest extends EngineTestBase {

  @Test
  public void validOrderIsAccepted() throws Exception {
    loginRunning(oper, PWD);
    // The host's answer to a limit order always carries 0 as the cancelled quantity, so qty2 is 0.
    // teordernum 1 is the first number a host counting from zero hands out.
    order(1, "600000", "B", "10.00", "100");
    waitRows("SELECT 1 FROM ordwth WHERE status = 'P'", 1);
    assertEquals(Arrays.asList("1|O||0|1"), rows("SELECT rec_num, status, remark, qty2, teordernum FROM ordwth2"));
  }

  @Test
  public void localRefusalsGetTheirCodes() throws Exception {
    loginRunning(oper, PWD);
    // Each row has one flaw: row 1 has date 20000101, row 2 side X, row 3 code 123456 and row 4 is
    // a sell of 799999. Row 6 has price 10.0x, and rows 5 and 7 are withdrawals whose last field
    // is 1 on stock 600001 and 9999999999.
    order("ordwth", 1, "20000101", "R1", "600000", "B", "10.00", "100", "ORD", "");
    order(2, "600000", "X", "10.00", "100");
    order(3, "123456", "B", "10.00", "100");
    order(4, "799999", "S", "10.00", "100");
    order("ordwth", 5, DATE, "R5", "600001", "B", "10.00", "100", "WTH", "1");
    order(6, "600000", "B", "10.0x", "100");
    order("ordwth", 7, DATE, "R7", "600000", "B", "10.00", "100", "WTH", "9999999999");
    // Waiting for all seven rows to reach 'P' lets the ordered read below see every answer at
    // once.
    waitRows("SELECT 1 FROM ordwth WHERE status = 'P'", 7);
    assertEquals(Arrays.asList("1|F|1027", "2|F|208", "3|F|1022", "4|F|1024", "5|F|2006", "6|F|1025", "7|F|1031"),
        rows("SELECT rec_num, status, remark FROM ordwth2 ORDER BY rec_num"));
  }

  @Test
  public void withdrawalRecordsTheCancelledQuantity() throws Exception {
    loginRunning(oper, PWD);
    order(1, "600000", "B", "10.00", "100");
    // Waiting for the first answer makes sure the host has recorded order 1 before the withdrawal
    // arrives; otherwise the host finds nothing to cancel and answers 11001.
    waitRows("SELECT 1 FROM ordwth2", 1);
    order("ordwth", 2, DATE, "R2", "600000", "B", "10.00", "100", "WTH", "1");
    waitRows("SELECT 1 FROM ordwth2", 2);
    // The buy rested untraded, so the host takes it off the book and reports all 100 left as the
    // cancelled quantity held in qty2.
    assertEquals(Arrays.asList("O|100"), rows("SELECT status, qty2 FROM ordwth2 WHERE rec_num = 2"));
  }

  @Test
  public void marketOrderRecordsItsUntradedRest() throws Exception {
    loginRunning(oper, PWD);
    order(1, "600000", "S", "10.00", "40");
    waitRows("SELECT 1 FROM ordwth2", 1);
    // The market buy of 100 trades against the resting sell of 40. The host then cancels the
    // remaining 100 - 40 = 60 rather than booking it, and qty2 holds that 60.
    order("ordwth", 2, DATE, "R2", "600000", "B", "0", "100", "M", "");
    waitRows("SELECT 1 FROM ordwth2", 2);
    assertEquals(Arrays.asList("O|60"), rows("SELECT status, qty2 FROM ordwth2 WHERE rec_num = 2"));
  }

  @Test
  public void orderTheHostHadIsAnsweredFromTheResubmission() throws Exception {
    loginRunning(oper, PWD);
    order(1, "600000", "B", "10.00", "100");
    waitRows("SELECT 1 FROM ordwth2", 1);
    List<String> first = rows("SELECT status, teordernum FROM ordwth2");
    // Emptying the answer table and the request row's status makes the row look unsent, so the
    // engine sends it again after the next login.
    oper.logoutByUserAction();
    sql("TRUNCATE ordwth2");
    sql("UPDATE ordwth SET status = ''");
    loginRunning(oper, PWD);
    waitRows("SELECT 1 FROM ordwth2", 1);
    assertEquals(first, rows("SELECT status, teordernum FROM ordwth2"));
    // The host finds the resent row's resubmit number among its stored answers and replies with
    // the original values under code 11270, which does not add to its order count. Status and
    // order number therefore match the first answer, and the count stays 1.
    assertEquals(1, host.getOrderCount());
  }

  @Test
  public void rowIsAnsweredAfterTheDatabaseConnectionsEnded() throws Exception {
    loginRunning(oper, PWD);
    // The row is inserted only after the connections end, so it can be answered only once the
    // engine opens new ones.
    endConnections();
    order(1, "600000", "B", "10.00", "100");
    waitRows("SELECT 1 FROM ordwth WHERE status = 'P'", 1);
    assertEquals(Arrays.asList("1|O"), rows("SELECT rec_num, status FROM ordwth2"));
    assertEquals(3, oper.getOperInfo().getState());
  }

  @Test
  public void tdgwRowIsAnsweredInTheTdgwTable() throws Exception {
    loginRunning(oper, PWD);
    order("tdgw_ordwth", 1, DATE, "ABCDEFGHIJ", "600000", "B", "10.00", "100", "ORD", "");
    waitRows("SELECT 1 FROM tdgw_ordwth WHERE status = 'P'", 1);
    // The ten-character reference comes back whole, and the answer goes to tdgw_ordwth2 only,
    // leaving ordwth2 empty.
    assertEquals(Arrays.asList("1|ABCDEFGHIJ|O"), rows("SELECT rec_num, reff, status FROM tdgw_ordwth2"));
    assertEquals(0, rows("SELECT 1 FROM ordwth2").size());
  }

  @Test
  public void holeInRecNumStopsTheReadingAndPrompts() throws Exception {
    IGUIListener window = LegacyEngine.getInstance().getGuiListener();
    List<EventInfo> events = new CopyOnWriteArrayList<EventInfo>();
    // Operator updates still reach the real window, but events are caught here so the test can
    // read the record number the engine reports.
    LegacyEngine.getInstance().setGuiListener(new IGUIListener() {
      @Override
      public void updateGUIOperInfo(Operator o, int field) {
        window.updateGUIOperInfo(o, field);
      }

      @Override
      public void triggerEvent(EventInfo event) {
        events.add(event);
      }
    });
    try {
      loginRunning(oper, PWD);
      order(1, "600000", "B", "10.00", "100");
      order(2, "600000", "B", "10.00", "100");
      waitRows("SELECT 1 FROM ordwth2", 2);
      // Row 3 is skipped, so the engine reports 3 as missing, answers only rows 1 and 2, and
      // leaves row 4's status empty.
      order(4, "600000", "B", "10.00", "100");
      waitFor(() -> !events.isEmpty());
      assertEquals(3, events.get(0).getRecNum());
      assertEquals(Arrays.asList("1", "2"), rows("SELECT rec_num FROM ordwth2 ORDER BY rec_num"));
      assertEquals(Arrays.asList(""), rows("SELECT status FROM ordwth WHERE rec_num = 4"));
    } finally {
      // LegacyEngine is a shared instance, so the real listener is put back even when an assertion
      // fails.
      LegacyEngine.getInstance().setGuiListener(window);
    }
  }

  @Test
  public void queuedOrderIsRefusedWhenTheMarketCloses() throws Exception {
    host.close();
    // The close time is five seconds from now in HHmmss form. A time that has wrapped past
    // midnight sorts at or below 000005, and the test is then skipped.
    String close = new SimpleDateFormat("HHmmss").format(new Date(System.currentTimeMillis() + 5000));
    // the schedule can not close past midnight
    Assume.assumeTrue(close.compareTo("000005") > 0);
    // The new host runs phase 2 from midnight and phase 5 from the close time, in its HHmmss=phase
    // schedule format.
    host = startHost("000000=2," + close + "=5");
    oper.getUserInfo().setCurrentWanTimeout(1);
    try {
      loginRunning(oper, PWD);
      order(1, "600000", "B", "10.00", "100");
      waitRows("SELECT 1 FROM ordwth2", 1);
      // The host handles every frame while holding its own lock, so holding that lock here leaves
      // order 2 unanswered until the market is closed, plus another 1.5 seconds. With the WAN
      // timeout cut to 1, the row is expected to come back refused with 204.
      synchronized (host) {
        order(2, "600000", "B", "10.00", "100");
        waitFor(() -> ScheduleUtils.isMarketClosed());
        Thread.sleep(1500);
      }
      waitRows("SELECT 1 FROM ordwth2", 2);
      assertEquals(Arrays.asList("F|204"), rows("SELECT status, remark FROM ordwth2 WHERE rec_num = 2"));
    } finally {
      // The WAN timeout goes back to 10 whether or not the test passes.
      oper.getUserInfo().setCurrentWanTimeout(10);
    }
  }
}
