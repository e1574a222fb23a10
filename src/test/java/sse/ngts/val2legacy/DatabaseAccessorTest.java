/*
 * Tests the first operator's database accessor connected directly, without logging in to the host.
 * connect sets the trade date and one instrument, connects, and sets the operator's
 * branchIdAndBcanAvailable flag from the accessor's column search. Tests insert request rows, read
 * them with the session reader, and queue confirmations or trades through the session writer under
 * a type letter. They then write with updateDB and compare the table rows and the operator's
 * counters.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.Instrument;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.dataaccess.jsql.DatabaseAccessor;
import sse.ngts.val2legacy.exception.InvalidDateRecException;
import sse.ngts.val2legacy.exception.InvalidRecNumException;
import sse.ngts.val2legacy.session.Operator;

/** The accessor of a configured operator, connected as login connects it, without the host. */
public class DatabaseAccessorTest extends EngineTestBase {
  private DatabaseAccessor da;

  @Before
  public void connect() throws Exception {
    InqCommonRef.getInstance().setTradeDate(DATE);
    InqCommonRef.getInstance().addInstrument(new Instrument("600000", "ASHR", "1", "1"));
    oper.getUserInfo().setDbPwd(DB_PWD);
    da = oper.getDataAccessor();
    da.connect();
    // The field is private, so reflection sets it to the value the column search returns.
    Field flags = Operator.class.getDeclaredField("branchIdAndBcanAvailable");
    flags.setAccessible(true);
    flags.set(oper, da.searchBranchIdAndBcanColumn());
  }

  @After
  public void close() {
    da.close();
  }

  private List<OrderReq> read() throws SQLException {
    return oper.getSesReader().getOrderReq(0, 10, false);
  }

  private void confirm(OrderReq req, String ordrNo) {
    // The answer holds only the order number; the ORD main mapping turns it and the request into
    // the legacy values queued under 'O'.
    Map<String, String> answer = new LinkedHashMap<String, String>();
    answer.put("ordrNo", ordrNo);
    oper.getSesWriter().updateData('O',
        FieldMapping.getInstance().toLegacyList(MainMapping.getInstance().searchMainMapElementByFuncKey("ORD"),
            answer, req), false);
  }

  @Test
  public void checkDatabaseRefusesOtherDatesAndHoles() throws Exception {
    // Rows 1 and 2 are contiguous and pass. Adding 4 leaves 3 missing, which raises code 1021.
    // Deleting 4 and adding 3 closes the hole, so the date 20000101 is the only fault left.
    order(1, "600000", "B", "10.00", "100");
    order(2, "600000", "B", "10.00", "100");
    oper.getSesReader().checkDatabase();
    order(4, "600000", "B", "10.00", "100");
    try {
      oper.getSesReader().checkDatabase();
      fail("hole in rec_num passed");
    } catch (InvalidRecNumException e) {
      assertEquals(1021, e.getCode());
    }
    sql("DELETE FROM ordwth WHERE rec_num = 4");
    order("ordwth", 3, "20000101", "R3", "600000", "B", "10.00", "100", "ORD", "");
    try {
      oper.getSesReader().checkDatabase();
      fail("row of another date passed");
    } catch (InvalidDateRecException e) {
      // expected
    }
  }

  @Test
  public void withdrawalIsNotPassedUncheckedWhenItsOriginalCannotBeRead() throws Exception {
    Map<String, String> row = new HashMap<String, String>();
    row.put("rec_num", "2");
    row.put("date", DATE);
    row.put("stock", "600000");
    row.put("bs", "B");
    row.put("owflag", "WTH");
    row.put("ordrec", "1");
    // With the connections ended, the withdrawal's original (rec_num 1, named in ordrec) cannot be
    // read, and the reader must throw instead of returning the withdrawal.
    endConnections();
    try {
      oper.getSesReader().getOrderReq(row, false);
      fail("withdrawal passed unchecked");
    } catch (SQLException e) {
      // read again after reconnecting
    }
  }

  @Test
  public void confirmationIsInsertedAndRequestMarked() throws Exception {
    order(1, "600000", "B", "10.00", "100");
    int orders = oper.getOperInfo().getOrderCount();
    int confirms = oper.getOperInfo().getConfirmCount();
    confirm(read().get(0), "77");
    da.updateDB();
    // Columns come back joined by '|', so "1|O|77|0|" is rec_num 1, status O, teordernum 77, qty2
    // 0 and an empty remark.
    assertEquals(Arrays.asList("1|O|77|0|"), rows("SELECT rec_num, status, teordernum, qty2, remark FROM ordwth2"));
    assertEquals(Arrays.asList("P"), rows("SELECT status FROM ordwth"));
    assertEquals(orders + 1, oper.getOperInfo().getOrderCount());
    assertEquals(confirms + 1, oper.getOperInfo().getConfirmCount());
  }

  @Test
  public void tradeRowIsInserted() throws Exception {
    int trades = oper.getOperInfo().getTradeCount();
    Map<String, String> cnf = new LinkedHashMap<String, String>();
    cnf.put("trdNo", "5");
    cnf.put("acc", "A000000001");
    cnf.put("qty", "100");
    cnf.put("price", "10.00");
    cnf.put("amount", "1000.00");
    cnf.put("bs", "S");
    cnf.put("date", DATE);
    oper.getSesWriter().updateData('T', FieldMapping.getInstance().toTradeList(cnf), false);
    da.updateDB();
    assertEquals(Arrays.asList("A000000001|" + DATE + "|5|100|10.00|1000.00|S"),
        rows("SELECT gddm, bcrq, cjbh, cjsl, cjjg, cjje, bs FROM cjhb"));
    assertEquals(trades + 1, oper.getOperInfo().getTradeCount());
  }

  @Test
  public void failedBatchIsReplayedOneByOne() throws Exception {
    order(1, "600000", "B", "10.00", "100");
    order(2, "600000", "B", "10.00", "100");
    List<OrderReq> reqs = read();
    int orders = oper.getOperInfo().getOrderCount();
    int confirms = oper.getOperInfo().getConfirmCount();
    // A row with rec_num 1 already in ordwth2 makes the first confirmation, and with it the batch,
    // fail; both statements are then held apart for a one-by-one replay.
    sql("INSERT INTO ordwth2 (rec_num, stock, bs, status) VALUES (1, '600000', 'B', 'O')");
    confirm(reqs.get(0), "1");
    confirm(reqs.get(1), "2");
    try {
      da.updateDB();
      fail("batch with a duplicate key passed");
    } catch (SQLException e) {
      assertEquals(2, da.getSeparatedSqlSize());
    }
    // the connection ends before the replay: nothing held is lost
    endConnections();
    try {
      da.updateDB();
      fail("replay on an ended connection passed");
    } catch (SQLException e) {
      // Both connections are reopened, and the held statements remain for the next updateDB.
      da.reconnectReader();
      da.reconnectWriter();
    }
    da.updateDB();
    // Row 1 keeps the pre-inserted null teordernum and row 2 gets its confirmation, yet both
    // requests are marked P, so the order count rises by two and the confirm count by one.
    assertEquals(Arrays.asList("1|null", "2|2"), rows("SELECT rec_num, teordernum FROM ordwth2 ORDER BY rec_num"));
    assertEquals(Arrays.asList("P", "P"), rows("SELECT status FROM ordwth ORDER BY rec_num"));
    assertEquals(orders + 2, oper.getOperInfo().getOrderCount());
    assertEquals(confirms + 1, oper.getOperInfo().getConfirmCount());
  }
}
