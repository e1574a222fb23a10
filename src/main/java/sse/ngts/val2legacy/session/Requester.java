/*
 * Owns the operator's link to the host and the requests sent over it. login tries each link pair,
 * for WanRetry rounds, through connect, which sends the login frame and on success publishes the
 * link; a first login then sets active, starts a watchdog timer and starts the operator's
 * sessions. The watchdog and onLinkLost both lead to reconnect, which logs in again on its own
 * thread while blocked is set. submit serializes 144/161/162 requests per account through
 * heldAccs, which releaseAcc, failures and stopped free. onMessage refreshes lastMsgTime and
 * routes kick-outs, confirmations and the end of recovery.
 */
package sse.ngts.val2legacy.session;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.CsFrame;
import sse.ngts.connector.cs.CsLink;
import sse.ngts.connector.cs.CsResponse;
import sse.ngts.connector.cs.CsValues;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.Instrument;
import sse.ngts.connector.cs.ref.NonTrdInstrument;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.LinkPair;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.exception.BackendException;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.log.VSLogger;

/**
 * The operator's link to the host: login over the user's link pairs, the requests of the session,
 * and what the host sends unasked (trade confirmations, being kicked out, heartbeats).
 */
public class Requester implements CsLink.Listener {
  private static Logger log = Logger.getLogger("Requester");

  private Operator oper;
  private volatile CsLink link = null;
  /** logged in, until logout or stop */
  private volatile boolean active = false;
  /** the link is being re-established */
  private volatile boolean blocked = false;
  /**
   * Time of the last frame received or of the last successful login; the watchdog measures silence
   * from it.
   */
  private volatile long lastMsgTime = 0;
  /**
   * Ask recovery once per login; both flags are reset on reconnection and on stop.
   */
  private volatile boolean tcRequested = false;
  private volatile boolean tcComplete = false;
  /** accounts with a 144/161/162 request out */
  private Set<String> heldAccs = new HashSet<String>();
  /**
   * Created on a first login, cancelled by stopped.
   */
  private Timer watchdog = null;

  public Requester(Operator oper) {
    this.oper = oper;
  }

  /**
   * Logs in over the link pairs, each tried WanRetry times. A first login starts the sessions on
   * success and logs the operator out with LOGOUT_COD_LOGIN_FAIL on failure; a reconnection only
   * reports.
   */
  public boolean login(boolean reconnect) {
    UserInfo ui = oper.getUserInfo();
    // At least one round even when WanRetry is 0 or less; WanRetry 2 with two pairs gives up to
    // four connect calls.
    for (int i = 0; i < Math.max(1, ui.getWanRetry()); i++) {
      for (LinkPair lp : ui.getLinkPairLst()) {
        int code = connect(lp);
        if (code == 0) {
          VSLogger.writeInfoLog(1, "连接交易主机成功:" + lp.getCsIP(), "连接交易主机", oper.getSessionId());
          if (!reconnect) {
            // Set before the watchdog starts, since the watchdog acts only while active.
            active = true;
            startWatchdog();
            try {
              oper.started();
            } catch (SQLException e) {
              log.error("Fail to start the sessions: ", e);
              oper.logout(Operator.LOGOUT_COD_LOGIN_FAIL);
              return false;
            }
          }
          // Reached after both a first login and a reconnection.
          oper.updateUI(-1);
          return true;
        }
        // A host refusal ends all attempts at once; only link failures (-1) go on to the next pair
        // or round.
        if (code > 0) {
          VSLogger.writeHostLog(3, "交易主机拒绝登录", "连接交易主机", oper.getSessionId(), code);
          if (!reconnect) {
            oper.logout(Operator.LOGOUT_COD_LOGIN_FAIL);
          }
          return false;
        }
      }
    }
    // Every pair failed at the link level in every round.
    VSLogger.writeHostLog(3, "无法连接交易主机", "连接交易主机", oper.getSessionId(), -1);
    if (!reconnect) {
      oper.logout(Operator.LOGOUT_COD_LOGIN_FAIL);
    }
    return false;
  }

  /** @return 0 when logged in, the host's code when refused, -1 when the link failed */
  private int connect(LinkPair lp) {
    CsLink l = null;
    try {
      // The pair's timeout is in seconds, so it is multiplied by 1000 for the link and the login
      // send.
      l = new CsLink(lp.getCsIP(), Configuration.getInstance().getCsPort(), lp.getLocalIP(),
          lp.getTimeout() * 1000, this);
      Map<String, String> v = new LinkedHashMap<String, String>();
      v.put("user", oper.getSessionId());
      v.put("pwd", oper.getUserInfo().getPwd());
      CsResponse r = l.send(control(CsFrame.RID_LOGIN, v), lp.getTimeout() * 1000);
      if (r.getComplCode() != 0) {
        l.close();
        return r.getComplCode();
      }
      // Published only after the host accepted the login, so request never uses a link that is not
      // logged in; clearing blocked ends a reconnection window.
      link = l;
      lastMsgTime = System.currentTimeMillis();
      blocked = false;
      OperatorInfo oi = oper.getOperInfo();
      oi.setCsip(lp.getCsIP());
      oi.setLocalip(l.getLocalIP());
      // Capability defaults to 0 when the answer omits it.
      oi.setCapability(Integer.parseInt(CsValues.parse(r.getData()).getOrDefault("capability", "0")));
      return 0;
    } catch (IOException | TimeoutException e) {
      log.warn(oper.getSessionId() + " fails to log in at " + lp.getCsIP() + ": " + e);
      if (l != null) {
        l.close();
      }
      // The half-open link was closed above before reporting the failure.
      return -1;
    }
  }

  private synchronized void startWatchdog() {
    // Daemon timer, checking every 500 ms after a first 500 ms delay.
    watchdog = new Timer("Watchdog-" + oper.getSessionId(), true);
    watchdog.schedule(new TimerTask() {
      @Override
      public void run() {
        // Fires only while logged in, not already reconnecting, and with a link; e.g. with
        // getCsRdrTimeOut 3000 and the last frame 3200 ms ago, a reconnection starts.
        if (active && !blocked && link != null
            && System.currentTimeMillis() - lastMsgTime > Configuration.getInstance().getCsRdrTimeOut()) {
          reconnect(Operator.RECONNECT_COD_NO_RESPONSE);
        }
      }
    }, 500, 500);
  }

  /** Re-establishes the link in a thread of its own; failing that, logs the operator out. */
  private synchronized void reconnect(int cod) {
    // Synchronized with the blocked check, so the watchdog and onLinkLost firing together start
    // only one reconnection thread.
    if (blocked || !active) {
      return;
    }
    blocked = true;
    // Runs off the timer and link threads, which would otherwise wait out the whole login.
    new Thread(() -> {
      oper.displayMessage(cod);
      logoutCS();
      // Reset so recovery is asked again over the new link.
      tcRequested = false;
      tcComplete = false;
      // active is checked again because a logout or stop may have come meanwhile. On success the
      // confirmation count is reloaded, so the next initializeTrdCnf asks after the rows already
      // in the trade table.
      if (active && login(true)) {
        try {
          oper.getSesWriter().initSeqNoInCJHB();
        } catch (SQLException e) {
          log.error("Fail to count the trade confirmations: ", e);
        }
        oper.setCjhbRecoverySelected(false);
      } else if (active) {
        oper.logout(Operator.LOGOUT_COD_RECONNECT_FAIL);
      }
    }, "Reconnect-" + oper.getSessionId()).start();
  }

  @Override
  public void onLinkLost(CsLink l) {
    // Only the current link counts; a link already replaced or closed by logout is ignored.
    if (l == link && active) {
      log.warn(oper.getSessionId() + " lost the link to the host");
      reconnect(Operator.LOGOUT_COD_RECONNECT_FAIL);
    }
  }

  @Override
  public void onMessage(CsLink l, short rid, byte[] data) {
    // Any frame, heartbeats included, resets the watchdog's silence.
    lastMsgTime = System.currentTimeMillis();
    if (rid == CsFrame.MSG_KICKOUT && l == link) {
      // Cleared first so neither the watchdog nor onLinkLost reconnects; the logout runs on a new
      // thread, off the link's callback thread.
      active = false;
      new Thread(() -> oper.logout(Operator.LOGOUT_COD_KICKED_OUT), "Kicked-" + oper.getSessionId()).start();
    } else if (rid == CsFrame.MSG_TRDCNF) {
      // Queued so parsing and database queuing happen off the link thread.
      BroadcastQueue.getInstance().insert(oper, data);
    } else if (rid == CsFrame.MSG_TCDONE) {
      tcComplete = true;
    }
  }

  private SynchronizeValuesCall control(short rid, Map<String, String> values) {
    return new SynchronizeValuesCall(rid, CsValues.toBytes(values), oper.getSessionId());
  }

  /**
   * A nonzero completion code becomes a BackendException naming the rid and the code.
   */
  private Map<String, String> request(short rid, Map<String, String> values)
      throws TimeOutException, ConnException, BackendException {
    CsResponse r = request(control(rid, values));
    if (r.getComplCode() != 0) {
      throw new BackendException("交易主机拒绝请求" + rid + ":" + r.getComplCode());
    }
    return CsValues.parse(r.getData());
  }

  private CsResponse request(AbstractCallback call) throws TimeOutException, ConnException {
    // Read once, so a concurrent logout nulling the field does not affect this send. IOException
    // becomes ConnException and TimeoutException becomes TimeOutException, both named after the
    // call.
    CsLink l = link;
    if (l == null) {
      throw new ConnException(oper.getSessionId() + " has no link to the host");
    }
    try {
      return l.send(call, oper.getUserInfo().getCurrentWanTimeoutInMills());
    } catch (IOException e) {
      throw new ConnException(call.getName() + ": " + e.getMessage());
    } catch (TimeoutException e) {
      throw new TimeOutException(call.getName() + " got no answer");
    }
  }

  /** Sends an order; a 144/161/162 request holds its account until releaseAcc. */
  public CsResponse submit(SynchronizeValuesCall call, String acc) throws TimeOutException, ConnException {
    short rid = call.getRID();
    // Other requests go straight out without holding an account.
    if (rid != 144 && rid != 161 && rid != 162) {
      return request(call);
    }
    synchronized (heldAccs) {
      // One deadline for the whole wait; each pass waits only the time left, which also covers
      // wakeups with the account still held. With a 5000 ms timeout and the account still held
      // after 3000 ms, it waits up to 2000 ms more, then throws.
      long end = System.currentTimeMillis() + oper.getUserInfo().getCurrentWanTimeoutInMills();
      while (heldAccs.contains(acc)) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          throw new TimeOutException("account " + acc + " has a request out");
        }
        try {
          heldAccs.wait(left);
        } catch (InterruptedException e) {
          throw new TimeOutException("interrupted");
        }
      }
      // Held before the send. A failed send releases it below; after a successful one it stays
      // held until releaseAcc.
      heldAccs.add(acc);
    }
    try {
      return request(call);
    } catch (TimeOutException | ConnException e) {
      releaseAcc(acc);
      throw e;
    }
  }

  public void releaseAcc(String acc) {
    synchronized (heldAccs) {
      heldAccs.remove(acc);
      heldAccs.notifyAll();
    }
  }

  public void logout() {
    // Cleared first so losing the link during logout starts no reconnection; link is nulled so
    // other callers see no link.
    active = false;
    CsLink l = link;
    link = null;
    if (l != null) {
      try {
        l.send(control(CsFrame.RID_LOGOUT, new LinkedHashMap<String, String>()),
            oper.getUserInfo().getCurrentWanTimeoutInMills());
      } catch (IOException | TimeoutException e) {
        // A missing answer is only logged; the link is closed either way.
        log.warn(oper.getSessionId() + " logout got no answer: " + e.getMessage());
      }
      l.close();
    }
  }

  /** closes whatever link is left */
  public void logoutCS() {
    // Unlike logout, leaves active as it is and sends no logout frame; reconnect uses it.
    CsLink l = link;
    link = null;
    if (l != null) {
      l.close();
    }
  }

  public void changePassword(String oldPwd, String newPwd) throws TimeOutException, BackendException, ConnException {
    Map<String, String> v = new LinkedHashMap<String, String>();
    v.put("oldPwd", oldPwd);
    v.put("newPwd", newPwd);
    request(CsFrame.RID_CHGPWD, v);
  }

  /** @return the host's trade date, or null when it did not tell */
  public String getExchDate() {
    try {
      // Any failure, refusal included, gives null.
      return request(CsFrame.RID_EXCHDATE, new LinkedHashMap<String, String>()).get("date");
    } catch (Exception e) {
      log.error(oper.getSessionId() + " fails to get the exchange date: " + e.getMessage());
      return null;
    }
  }

  public boolean fetchRefData() {
    Map<String, String> v;
    try {
      v = request(CsFrame.RID_REFDATA, new LinkedHashMap<String, String>());
    } catch (Exception e) {
      log.error(oper.getSessionId() + " fails to fetch reference data: " + e.getMessage());
      return false;
    }
    InqCommonRef ref = InqCommonRef.getInstance();
    // Two passes: instruments first, so nontrd and routing entries find their instruments whatever
    // the map's order. E.g. "inst.X" with "a,b,c" adds Instrument("X","a","b","c"), and
    // "nontrd.P.Q" with "n,X" then adds NonTrdInstrument("P","Q","n", instrument X).
    for (Map.Entry<String, String> e : v.entrySet()) {
      String[] f = e.getValue().split(",");
      if (e.getKey().startsWith("inst.")) {
        ref.addInstrument(new Instrument(e.getKey().substring(5), f[0], f[1], f[2]));
      }
    }
    for (Map.Entry<String, String> e : v.entrySet()) {
      String[] f = e.getValue().split(",");
      if (e.getKey().startsWith("nontrd.")) {
        String[] k = e.getKey().split("\\.");
        ref.addNonTrdInstrument(new NonTrdInstrument(k[1], k[2], f[0], ref.searchInstrumentByInstId(f[1])));
      } else if (e.getKey().equals("routing")) {
        ref.setNTRoutInstrument(ref.searchInstrumentByInstId(e.getValue()));
      }
    }
    return true;
  }

  public boolean inquireGlobalTimeSchedule() {
    try {
      ScheduleUtils.setSchedule(request(CsFrame.RID_SCHEDULE, new LinkedHashMap<String, String>()).get("schedule"));
      return true;
    } catch (Exception e) {
      log.error(oper.getSessionId() + " fails to fetch the schedule: " + e.getMessage());
      return false;
    }
  }

  /** Asks, once a session, for the trade confirmations after those already in the trade table. */
  public void initializeTrdCnf() throws TimeOutException, ConnException, BackendException {
    if (!tcRequested) {
      Map<String, String> v = new LinkedHashMap<String, String>();
      v.put("after", String.valueOf(oper.getSesWriter().getSeqNoInCJHB()));
      request(CsFrame.RID_TCRECOVER, v);
      // Set only after the host accepted, so a failed request is retried on the next call.
      tcRequested = true;
    }
  }

  /** fails until the host has said the recovery is complete */
  public void checkTCStatus() throws BackendException {
    if (!tcComplete) {
      throw new BackendException(oper.getSessionId() + " trade confirmation recovery is not complete");
    }
  }

  /** link down or being re-established */
  public boolean isBlocked() {
    // Reported only while active; after logout or stop it is false.
    return active && (blocked || link == null);
  }

  /** nothing outstanding at the host */
  public boolean isFinished() {
    CsLink l = link;
    synchronized (heldAccs) {
      // Finished when there is no link or nothing pending on it, and no account is held.
      return (l == null || l.getPendingCount() == 0) && heldAccs.isEmpty();
    }
  }

  public synchronized void stopped() {
    active = false;
    blocked = false;
    tcRequested = false;
    tcComplete = false;
    // Wakes callers waiting in submit; with the set empty they go on.
    releaseAll();
    if (watchdog != null) {
      watchdog.cancel();
      watchdog = null;
    }
  }

  private void releaseAll() {
    synchronized (heldAccs) {
      heldAccs.clear();
      // Wakes every submit caller waiting on an account; with the set emptied none of them waits
      // again.
      heldAccs.notifyAll();
    }
  }
}
