/*
 * Logs operators in against the host and checks several things: the counters read at login, the
 * state after a refused password, the clearing of passwords on logout, being pushed out by a
 * second login of the same user, and a password change.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import sse.ngts.connector.cs.CsFrame;
import sse.ngts.connector.cs.CsLink;
import sse.ngts.connector.cs.CsValues;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.session.SynchronizeValuesCall;

public class LoginTest extends EngineTestBase {

  @Test
  public void loginRunsWithCountersFromTablesAndTradeDateFromHost() throws Exception {
    // Two requests with the first already marked P and one trade row: login reads a trade count of
    // 1 and a maximum rec_num of 2, and the capability 100 matches the first user's line in the
    // host file.
    order(1, "600000", "B", "10.00", "100");
    order(2, "600000", "B", "10.00", "100");
    sql("UPDATE ordwth SET status = 'P' WHERE rec_num = 1");
    sql("INSERT INTO cjhb (bcrq, cjbh, bs) VALUES (?, 7, 'B')", DATE);
    loginRunning(oper, PWD);
    assertEquals(DATE, InqCommonRef.getInstance().getTradeDate());
    assertEquals(1, oper.getOperInfo().getTradeCount());
    assertEquals(2, oper.getOperInfo().getMaxRecNum());
    assertEquals("127.0.0.1", oper.getOperInfo().getCsip());
    assertEquals(100, oper.getOperInfo().getCapability());
  }

  @Test
  public void wrongPasswordEndsInStop() throws Exception {
    login(oper, "wrong");
    waitFor(() -> oper.getOperInfo().getState() == 1);
    // A refused login leaves the state at 1 and the CS IP empty.
    assertEquals("", oper.getOperInfo().getCsip());
  }

  @Test
  public void logoutByUserClearsPasswords() throws Exception {
    loginRunning(oper, PWD);
    oper.logoutByUserAction();
    assertEquals(1, oper.getOperInfo().getState());
    assertEquals("", oper.getUserInfo().getPwd());
    assertEquals("", oper.getUserInfo().getDbPwd());
  }

  @Test
  public void secondLoginElsewhereKicksOut() throws Exception {
    loginRunning(oper, PWD);
    // A second link logs in as the same user. Its listener ignores everything, and the engine's
    // operator must drop to state 1.
    CsLink elsewhere = new CsLink("127.0.0.1", host.getPort(), "", 5000, new CsLink.Listener() {
      @Override
      public void onMessage(CsLink link, short rid, byte[] data) {
      }

      @Override
      public void onLinkLost(CsLink link) {
      }
    });
    Map<String, String> v = new LinkedHashMap<String, String>();
    v.put("user", oper.getSessionId());
    v.put("pwd", PWD);
    elsewhere.send(new SynchronizeValuesCall(CsFrame.RID_LOGIN, CsValues.toBytes(v), "x"), 5000);
    waitFor(() -> oper.getOperInfo().getState() == 1);
    elsewhere.close();
  }

  @Test
  public void changedPasswordReplacesTheOld() throws Exception {
    loginRunning(oper, PWD);
    oper.changePassword(PWD, "333333");
    assertEquals("333333", oper.getUserInfo().getPwd());
    oper.logoutByUserAction();
    // The old password no longer works, so the state stays 1; the new one reaches state 3.
    login(oper, PWD);
    assertEquals(1, oper.getOperInfo().getState());
    loginRunning(oper, "333333");
  }
}
