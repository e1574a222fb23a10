/*
 * Builds one Operator per configured user, in configuration order, so each operator's array index
 * is its user's position, and keeps a lookup of operators by session id. It also holds the current
 * GUI listener, the last trade period per set, and one timer. getInstance creates the engine on
 * its first call, which reads Configuration's users. startTimer puts the periodic jobs on one
 * daemon timer thread; EZOES calls it after the window is open.
 */
package sse.ngts.val2legacy;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;
import sse.ngts.val2legacy.monitor.StatusWriter;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.EventInfo;
import sse.ngts.val2legacy.ui.IGUIListener;

/**
 * The operators of the configuration, the window that shows them, and the timers of the program.
 */
public class LegacyEngine {
  private static Logger log = Logger.getLogger("LegacyEngine");
  /**
   * Created on the first synchronized getInstance call, so that caller pays for reading the
   * configuration.
   */
  private static LegacyEngine instance = null;

  private Operator[] operators;
  /**
   * Filled only in the constructor; if two users share a session id, both stay in the array but
   * the map keeps the later one.
   */
  private Map<String, Operator> operBySesId = new ConcurrentHashMap<String, Operator>();
  /**
   * Concurrent because setPassedPeriodNumBySet may be called from any thread.
   */
  private Map<Short, Integer> passedPeriodNumBySet = new ConcurrentHashMap<Short, Integer>();
  private Timer timer = null;
  /** until a window is set, nothing is shown */
  private IGUIListener guiListener = new IGUIListener() {
    @Override
    public void updateGUIOperInfo(Operator oper, int field) {
    }

    @Override
    public void triggerEvent(EventInfo event) {
      log.info(event.getMessage());
    }
  };

  public static synchronized LegacyEngine getInstance() {
    if (instance == null) {
      instance = new LegacyEngine();
    }
    return instance;
  }

  private LegacyEngine() {
    List<UserInfo> users = Configuration.getInstance().getUsers();
    // Slot i holds user i and is passed i, so getOperByIndex and the operator's own index agree.
    operators = new Operator[users.size()];
    for (int i = 0; i < operators.length; i++) {
      operators[i] = new Operator(users.get(i), i);
      operBySesId.put(operators[i].getSessionId(), operators[i]);
    }
  }

  public Operator[] getOperators() {
    return operators;
  }

  public Operator getOperByIndex(int index) {
    return operators[index];
  }

  public Operator getOperBySesId(String sessionId) {
    return operBySesId.get(sessionId);
  }

  public IGUIListener getGuiListener() {
    return guiListener;
  }

  public void setGuiListener(IGUIListener guiListener) {
    this.guiListener = guiListener;
  }

  /** the highest warning level of the operators */
  public int getWarningLevel() {
    // Starting at 0 means no operators, or only levels below 0, give 0; levels 1, 3 and 2 give 3.
    int level = 0;
    for (Operator oper : operators) {
      level = Math.max(level, oper.getWarningLevel());
    }
    return level;
  }

  /** the trade period of the set's last trial order, -1 when none */
  public int getPassedPeriodNumBySet(short setId) {
    // A set that was never recorded gives -1.
    return passedPeriodNumBySet.getOrDefault(setId, -1);
  }

  public void setPassedPeriodNumBySet(short setId, int periodNum) {
    passedPeriodNumBySet.put(setId, periodNum);
  }

  /**
   * Every second the process rate is taken; at their configured intervals the rows of the window
   * are refreshed (when above 0), the status file and the internal dump are written.
   */
  public synchronized void startTimer() {
    // A second call does nothing, so the jobs are never scheduled twice.
    if (timer != null) {
      return;
    }
    Configuration conf = Configuration.getInstance();
    timer = new Timer("EngineTimer", true);
    // Resetting every second after a one-second delay makes each rate a count per second.
    timer.schedule(task(() -> {
      for (Operator oper : operators) {
        oper.resetOrdersRate();
      }
    }), 1000, 1000);
    // When UiRefreshInterval is 0 or negative, no row refresh job is scheduled.
    if (conf.getUiRefreshInterval() > 0) {
      timer.schedule(task(() -> {
        for (Operator oper : operators) {
          oper.updateUI(-1);
        }
      }), conf.getUiRefreshInterval(), conf.getUiRefreshInterval());
    }
    // The status is written at once and then every StatusInterval ms; StatusInterval and
    // DumpInterval must be above 0, because Timer.schedule rejects a period of 0 or less.
    timer.schedule(task(() -> StatusWriter.getInstance().updateStatus(conf.getShareType(), operators)),
        0, conf.getStatusInterval());
    timer.schedule(task(() -> InternalMonitorManager.dump(conf.getDumpFile())), conf.getDumpInterval(),
        conf.getDumpInterval());
  }

  private interface Job {
    void run() throws Exception;
  }

  /**
   * An exception escaping a TimerTask ends the Timer's thread and cancels every job, so each job's
   * Exception is caught and logged here; an Error still escapes.
   */
  private static TimerTask task(Job job) {
    return new TimerTask() {
      @Override
      public void run() {
        try {
          job.run();
        } catch (Exception e) {
          log.error("Timer task failed: ", e);
        }
      }
    };
  }
}
