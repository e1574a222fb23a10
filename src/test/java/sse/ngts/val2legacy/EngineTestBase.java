/*
 * Gives each test the process-wide engine, a local PostgreSQL database named legacy with emptied
 * tables, and a new ExchangeHost on a fresh data file. setUp empties the tables, starts the queues
 * and starts the host, whose port becomes the CsPort system property. tearDown logs out every
 * operator and closes the host. The helpers run SQL on their own short-lived connections, poll a
 * condition for up to 20 seconds, and insert request rows with fixed defaults.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import sse.ngts.connector.cs.host.ExchangeHost;
import sse.ngts.val2legacy.session.Operator;

/**
 * Runs the engine of conf/ against PostgreSQL and a stand-in host started for each test.
 */
public abstract class EngineTestBase {
  protected static final String DATE = "20300102";
  protected static final String PWD = "111111";
  protected static final String DB_PWD = "legacy";
  protected ExchangeHost host;
  protected Operator oper;
  protected Operator other;

  @Before
  public void setUp() throws Exception {
    // The engine outlives each test, so these are the same operators every time; tearDown logs
    // them out before the next test.
    oper = LegacyEngine.getInstance().getOperByIndex(0);
    other = LegacyEngine.getInstance().getOperByIndex(1);
    // Emptied so that rec_num starts at 1 and the counters read at login count only what a test
    // inserts.
    sql("TRUNCATE ordwth, ordwth2, cjhb, tdgw_ordwth, tdgw_ordwth2, ordwth_2, ordwth2_2, cjhb_2");
    EZOES.startQueues();
    host = startHost("000000=2");
  }

  @After
  public void tearDown() throws Exception {
    for (Operator o : LegacyEngine.getInstance().getOperators()) {
      o.logout();
    }
    host.close();
  }

  protected ExchangeHost startHost(String schedule) throws Exception {
    File data = File.createTempFile("host", ".properties");
    data.deleteOnExit();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(data), StandardCharsets.UTF_8)) {
      // The first user's password is PWD, the one tests log in with, and its id 12345000101 is the
      // operator the status file test expects first.
      w.write("user.12345000101=" + PWD + ",100\nuser.12345000102=222222,50\ntradeDate=" + DATE + "\n"
          + "inst.600000=ASHR,1,1\ninst.600001=ASHR,1,2\ninst.900901=BSHR,3,1\nnontrd.730000.B=OD,600000\n"
          + "routing=600000\nschedule=" + schedule + "\nheartbeat=300\n");
    }
    ExchangeHost h = new ExchangeHost(0, data.getPath());
    // Set for each host, so the CsPort property always holds the current test's host port.
    System.setProperty("CsPort", String.valueOf(h.getPort()));
    return h;
  }

  /** logs in as the window does: an exception ends in a failed login */
  protected void login(Operator o, String pwd) {
    o.getUserInfo().setPwd(pwd);
    o.getUserInfo().setDbPwd(DB_PWD);
    try {
      o.login();
    } catch (Exception e) {
      o.logout(Operator.LOGOUT_COD_LOGIN_FAIL);
    }
  }

  protected void loginRunning(Operator o, String pwd) {
    login(o, pwd);
    waitFor(() -> o.getOperInfo().getState() == 3);
  }

  protected static void waitFor(BooleanSupplier condition) {
    // Polls every 50 ms. An interrupt only cuts a sleep short, and the assert fails the test once
    // 20 s pass with the condition still false.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
  }

  /** waits until the query gives n rows */
  protected static void waitRows(String sql, int n) {
    waitFor(() -> {
      try {
        // A failing query counts as not yet, for example while connections are being ended.
        return rows(sql).size() == n;
      } catch (Exception e) {
        return false;
      }
    });
  }

  protected static Connection db() throws Exception {
    return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/legacy", "legacy", DB_PWD);
  }

  protected static void sql(String sql, Object... args) throws Exception {
    try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++) {
        ps.setObject(i + 1, args[i]);
      }
      ps.execute();
    }
  }

  /** ends every database connection of the engine, waiting until each has ended */
  protected static void endConnections() throws Exception {
    // The 5000 ms timeout makes each call wait for its backend to end, and this statement's own
    // session is excluded.
    sql("SELECT pg_terminate_backend(pid, 5000) FROM pg_stat_activity WHERE usename = 'legacy' AND pid <> pg_backend_pid()");
  }

  /** the rows as text, columns joined by '|' */
  protected static List<String> rows(String sql) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
          // getString gives null for SQL NULL, and append writes it as "null", so such a row reads
          // "1|null".
          sb.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        rows.add(sb.toString());
      }
    }
    return rows;
  }

  protected static void order(String table, int recNum, String date, String reff, String stock, String bs,
      String price, String qty, String owflag, String ordrec) throws Exception {
    // The other columns are fixed: time 093001, account A000000001, empty status and branchid,
    // firm 12345, and the bytes of "chk" as checkord.
    sql("INSERT INTO " + table + " (rec_num, date, time, reff, acc, stock, bs, price, qty, status, owflag,"
        + " ordrec, firmid, checkord, branchid) VALUES (?,?,'093001',?,'A000000001',?,?,?,?,'',?,?,'12345',?,'')",
        recNum, date, reff, stock, bs, price, qty, owflag, ordrec, "chk".getBytes());
  }

  protected static void order(int recNum, String stock, String bs, String price, String qty) throws Exception {
    // For example, recNum 2 gives reff R2 on DATE, an ORD row with no ordrec.
    order("ordwth", recNum, DATE, "R" + recNum, stock, bs, price, qty, "ORD", "");
  }
}
