/*
 * Hands trade confirmations from the link's callback thread to each operator's SessionWriter
 * through one unbounded queue drained by a single daemon thread. insert pairs the operator with
 * the raw bytes; the consumer parses them, maps them to a trade field list and queues it as type
 * 'T' with tdgw false. isIdle tells callers when nothing is queued or being handled.
 */
package sse.ngts.val2legacy.session;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.CsValues;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.mapping.FieldMapping;

/**
 * Carries the host's trade confirmations to the operators' writers, on a thread of its own.
 */
public class BroadcastQueue implements Runnable {
  private static Logger log = Logger.getLogger("BroadcastQueue");
  private static BroadcastQueue instance = null;
  private LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
  private volatile boolean processing = false;

  /**
   * Synchronized lazy creation, so one instance and one consumer thread exist; as a daemon the
   * thread does not keep the JVM alive.
   */
  public static synchronized BroadcastQueue getInstance() {
    if (instance == null) {
      instance = new BroadcastQueue();
      Thread t = new Thread(instance, "BroadcastQueue");
      t.setDaemon(true);
      t.start();
    }
    return instance;
  }

  public void insert(Operator oper, byte[] confirmation) {
    // The queue is unbounded, so offer never refuses and insert never blocks.
    queue.offer(new Object[] {oper, confirmation});
  }

  public boolean isIdle() {
    return queue.isEmpty() && !processing;
  }

  @Override
  public void run() {
    while (true) {
      // Cleared before blocking in take and set right after an item is taken, so isIdle stays
      // false while an item is handled.
      processing = false;
      try {
        Object[] item = queue.take();
        processing = true;
        Operator oper = (Operator) item[0];
        List<FieldInfo> trade = FieldMapping.getInstance().toTradeList(CsValues.parse((byte[]) item[1]));
        oper.getSesWriter().updateData('T', trade, false);
      } catch (Throwable t) {
        // A failure loses only that confirmation; the loop goes on with the next.
        log.error("Fail to pass on a trade confirmation: ", t);
      }
    }
  }
}
