package sse.ngts.val2legacy;

import org.apache.log4j.PropertyConfigurator;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.session.BroadcastQueue;
import sse.ngts.val2legacy.session.ResponseQueue;
import sse.ngts.val2legacy.ui.MainOperationDlg;

/**
 * The program: reads conf/, builds the engine, starts the queues, opens the main window and
 * starts the engine's timers.
 */
public class EZOES {
  /** the start mode of the configuration, for the status file */
  public static String getOESMode() {
    return Configuration.getInstance().getOESMode();
  }

  /** the response, broadcast and feeder queues */
  public static void startQueues() {
    ResponseQueue.getInstance().start();
    BroadcastQueue.getInstance();
    GlobalOrderFeeder.getInstance().start();
  }

  public static void main(String[] args) throws Exception {
    PropertyConfigurator.configure("conf/log4j.properties");
    LegacyEngine engine = LegacyEngine.getInstance();
    startQueues();
    MainOperationDlg.getInstance().open();
    engine.startTimer();
  }
}
