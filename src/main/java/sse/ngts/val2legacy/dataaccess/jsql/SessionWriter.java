/*
 * Queues order ('O') and trade ('T') field lists for the database and drains them on a thread of
 * its own. updateData copies each list, appends tdgw to order lists, drops trades whose cjbh/bs
 * key is already in cachedCjbh, and hands the rest to the accessor's batch queue. run loops while
 * running: it sleeps when idle, otherwise calls updateDB, and after an SQL failure with the writer
 * connection down tries reconnect, stopping the session if that fails. The two init methods load
 * the key set and the confirmation count from the trade table.
 */
package sse.ngts.val2legacy.dataaccess.jsql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.session.SessionController;

/**
 * Writes what the session queued (confirmation lists 'O', trade lists 'T') through the database
 * accessor, on a thread of its own.
 */
public class SessionWriter extends SessionController implements Runnable {
  private static Logger log = Logger.getLogger("SessionWriter");
  private static final String THREAD_NAME_PREFIX = "Writer-";

  private Operator oper;
  private DatabaseAccessor dbAccessor;
  /** "cjbh/bs" of the trades in the trade table or queued for it */
  private Set<String> cachedCjbh = ConcurrentHashMap.newKeySet();
  private volatile int seqNoInCJHB = 0;
  /**
   * Set around each updateDB call so isIdle reports busy while a write is under way, even when
   * both accessor queues already read empty; volatile because isIdle is read from other threads.
   */
  private volatile boolean writing = false;

  public SessionWriter(Operator oper, DatabaseAccessor da) {
    this.oper = oper;
    this.dbAccessor = da;
  }

  /**
   * A call while already running returns at once; start() sets running before the thread exists,
   * so the run loop sees isRunning true on its first check.
   */
  public void startSessionWriter() {
    if (isRunning()) {
      return;
    }
    start();
    new Thread(this, getName()).start();
  }

  /**
   * Queues a list. An order list gets the trailing tdgw field; a trade already in the trade table
   * (same cjbh and bs) is dropped.
   */
  public void updateData(char type, List<FieldInfo> dataList, boolean tdgw) {
    if (dataList == null) {
      log.warn(oper.getSessionId() + " nothing to write");
      return;
    }
    // Copied so appending tdgw never changes the caller's list.
    List<FieldInfo> list = new ArrayList<FieldInfo>(dataList);
    // Order lists are never checked against cachedCjbh. For the other types the key is trimmed
    // cjbh, a slash and trimmed bs, e.g. cjbh " 123" and bs "B" give "123/B"; Set.add returns
    // false for a key already present, so that trade is logged and dropped, and a new key stays
    // until stopped or initCachedCJBHinCJHB clears the set.
    if (type == 'O') {
      list.add(new FieldInfo("tdgw", String.valueOf(tdgw)));
    } else if (!cachedCjbh.add(DatabaseAccessor.getFieldValue(list, "cjbh").trim() + "/"
        + DatabaseAccessor.getFieldValue(list, "bs").trim())) {
      log.info(oper.getSessionId() + " drops a trade already written: " + list);
      return;
    }
    // A list the accessor reports as already waiting in the batch queue is not queued twice.
    if (!dbAccessor.existInBatchQueue(list)) {
      dbAccessor.insertBatchQueue(list);
    }
  }

  @Override
  public void run() {
    started();
    // The logout waits until the loop has ended and terminated() has run.
    boolean logoutAuto = false;
    while (isRunning()) {
      if (isIdle()) {
        sleep();
        continue;
      }
      writing = true;
      try {
        dbAccessor.updateDB();
      } catch (SQLException e) {
        log.error(oper.getSessionId() + " fails to write: ", e);
        // Reconnection is tried only when the accessor reports the writer connection unavailable;
        // otherwise the next pass simply tries again.
        if (!dbAccessor.isWriterConnectionAvailable() && !reconnect()) {
          oper.stopSession();
          logoutAuto = true;
        }
      } catch (Throwable t) {
        log.error(oper.getSessionId() + " fails to write: ", t);
        // Other failures pause one interval, so a repeating failure does not spin the loop.
        sleep();
      } finally {
        writing = false;
      }
    }
    terminated();
    if (logoutAuto) {
      oper.logout(Operator.LOGOUT_COD_UNKNOWN);
    }
  }

  /** reconnects the writer connection as the reader does its own */
  private boolean reconnect() {
    // Returns false at once when no retries are configured or the operator needs none. Otherwise
    // one retry is counted on the operator and up to dbRetryTimes attempts follow, each closing
    // the writer first; with 3 configured, the first of at most three reconnectWriter calls to
    // succeed returns true.
    int dbRetryTimes = Configuration.getInstance().getDBRetryTimes();
    if (dbRetryTimes <= 0 || !oper.needDbRetry()) {
      return false;
    }
    oper.increaseDbRetryCount();
    VSLogger.writeLocalLog(1, "尝试重连数据库", null, oper.getSessionId());
    for (int i = 0; i < dbRetryTimes; i++) {
      dbAccessor.closeWriter();
      try {
        dbAccessor.reconnectWriter();
        VSLogger.writeLocalLog(1, "数据库重连成功", null, oper.getSessionId());
        return true;
      } catch (SQLException sqle) {
        log.error("Fail to reconnect the writer connection: ", sqle);
      }
    }
    VSLogger.writeLocalLog(3, "数据库重连失败", null, oper.getSessionId());
    return false;
  }

  private void sleep() {
    try {
      Thread.sleep(Configuration.getInstance().getRespRelatedInterval());
    } catch (InterruptedException e) {
    }
  }

  /** forgets the trades of the session that ended */
  public void stopped() {
    cachedCjbh.clear();
  }

  /**
   * Idle means no updateDB call under way and both the batch queue and the separated SQL list of
   * the accessor empty.
   */
  public boolean isIdle() {
    return !writing && dbAccessor.getBatchQueueSize() == 0 && dbAccessor.getSeparatedSqlSize() == 0;
  }

  public void initCachedCJBHinCJHB() throws SQLException {
    // Emptied first, then refilled from every trade table row with the same trimmed cjbh/bs key
    // updateData builds, so the two forms match.
    cachedCjbh.clear();
    String[] cols = {"cjbh", "bs"};
    for (HashMap<String, String> row : dbAccessor.getCachedResult(
        "select cjbh, bs from " + dbAccessor.getTradeConfirmTable(), null, cols)) {
      cachedCjbh.add(row.get("cjbh").trim() + "/" + row.get("bs").trim());
    }
  }

  /** Each confirmation of the host is one row, so the rows count the confirmations received. */
  public void initSeqNoInCJHB() throws SQLException {
    seqNoInCJHB = dbAccessor.getRecNumFromCJHB();
  }

  public int getSeqNoInCJHB() {
    return seqNoInCJHB;
  }

  @Override
  protected Operator getOperator() {
    return oper;
  }

  @Override
  public String getName() {
    return THREAD_NAME_PREFIX + oper.getSessionId();
  }

  @Override
  public DumpPiece outputDumpPiece() {
    // Keys are prefixed by session id and class name, e.g. session S1 gives
    // S1-SessionWriter-isRunning.
    String prex = oper.getSessionId() + "-" + getClass().getSimpleName() + "-";
    DumpPiece dp = new DumpPiece();
    dp.putProperty(prex + "isRunning", isRunning());
    dp.putProperty(prex + "isTerminated", isTerminated());
    dp.putProperty(prex + "batchQueueSize", dbAccessor.getBatchQueueSize());
    dp.putProperty(prex + "separatedSqlSize", dbAccessor.getSeparatedSqlSize());
    return dp;
  }
}
