package sse.ngts.val2legacy.session;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorListener;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;
import sse.ngts.val2legacy.ui.EventInfo;

/**
 * Base of the reader and the writer of a session: running, terminated (true until the first
 * start), blocked (pause/resume).
 */
public abstract class SessionController implements InternalMonitorListener {
  private static Logger log = Logger.getLogger("SessionController");
  private volatile boolean running = false;
  private volatile boolean terminated = true;
  private volatile boolean blocked = false;

  public void start() {
    terminated = false;
    running = true;
  }

  /** the thread runs: it reports to the internal dump from now on */
  public void started() {
    InternalMonitorManager.addListener(this);
    log.info(getName() + " started");
  }

  public void stop() {
    running = false;
  }

  public void terminated() {
    running = false;
    terminated = true;
    InternalMonitorManager.removeListener(this);
    log.info(getName() + " terminated");
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isTerminated() {
    return terminated;
  }

  public boolean isBlocked() {
    return blocked;
  }

  public void pause() {
    blocked = true;
  }

  public void resume() {
    blocked = false;
  }

  /** shows the event in the main window */
  public void triggerEvent(EventInfo event) {
    LegacyEngine.getInstance().getGuiListener().triggerEvent(event);
  }

  protected abstract Operator getOperator();

  public abstract String getName();
}
