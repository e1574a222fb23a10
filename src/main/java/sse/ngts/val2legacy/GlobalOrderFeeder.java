/*
 * Queues orders per operator and sends them from one daemon thread. onReqArrived can be called
 * from any thread. It adds a request to the operator's asynchronous queue under that operator's
 * lock, refuses it once the queue holds AsynQueueSize entries, and then wakes the sender. run goes
 * through the engine's operators in array order and takes at most one request from each unblocked
 * operator per pass. It waits on the shared signal only after a pass that sent nothing. Nothing is
 * sent until start has run.
 */
package sse.ngts.val2legacy;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.InvalidReqException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.session.SynchronizeRequester;

/**
 * Takes the continuous-phase orders into each operator's asynchronous queue; one thread sends
 * them, in turn over the operators.
 */
public class GlobalOrderFeeder implements Runnable {
  private static Logger log = Logger.getLogger("GlobalOrderFeeder");
  private static GlobalOrderFeeder instance = new GlobalOrderFeeder();
  /**
   * Producers notify this monitor after queuing so that the sender's idle wait ends early.
   */
  private final Object signal = new Object();
  private volatile boolean running = false;

  public static GlobalOrderFeeder getInstance() {
    return instance;
  }

  /**
   * operIndex indexes the engine's operator array, so an index outside it throws
   * ArrayIndexOutOfBoundsException before anything is queued.
   */
  public void onReqArrived(OrderReq req, int operIndex) throws QueueOverflowException {
    Operator oper = LegacyEngine.getInstance().getOperByIndex(operIndex);
    // Holding the operator's lock makes the size check and the offer one step, so two producers
    // seeing 9999 of 10000 cannot both add.
    synchronized (oper) {
      if (oper.getAsynOrdQueueSize() >= Configuration.getInstance().getAsynQueueSize()) {
        throw new QueueOverflowException(oper.getSessionId() + " asynchronous queue is full");
      }
      oper.offerAsynOrdQueue(req);
    }
    // A notify sent while the sender is mid-pass wakes nobody, but the sender's 100 ms wait limits
    // that delay.
    synchronized (signal) {
      signal.notifyAll();
    }
  }

  /**
   * Being synchronized and checking the flag means repeated calls start only one thread.
   */
  public synchronized void start() {
    if (!running) {
      running = true;
      Thread t = new Thread(this, "GlobalOrderFeeder");
      t.setDaemon(true);
      t.start();
    }
  }

  @Override
  public void run() {
    while (running) {
      boolean sent = false;
      // Taking one request per operator per pass keeps a busy operator from starving the others.
      for (Operator oper : LegacyEngine.getInstance().getOperators()) {
        // A blocked operator is skipped and its queue is left for a later pass.
        if (oper.isReaderBlocked() || oper.isRequesterBlocked()) {
          continue;
        }
        OrderReq req;
        synchronized (oper) {
          req = oper.pollAsynOrdQueue();
        }
        if (req != null) {
          send(oper, req);
          sent = true;
        }
      }
      if (!sent) {
        synchronized (signal) {
          try {
            signal.wait(100);
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }

  /** Refusals and link errors are handled as the reader handles them. */
  private void send(Operator oper, OrderReq req) {
    try {
      // The answer is awaited on this single thread, so a slow host delays every operator.
      SynchronizeRequester requester = new SynchronizeRequester(req);
      requester.submitAndRecv();
      requester.insert();
    } catch (InvalidReqException ire) {
      log.error("Invalid OrderReq: " + ire.getMessage());
      // Error type 3 with a non-empty order error code sends that code, for example "1025"; every
      // other refusal sends "10000".
      String code = ire.getErrorType() == 3 && !"".equals(req.getOrdErrCode()) ? req.getOrdErrCode() : "10000";
      oper.getSesReader().rejectOrder(req, code);
    } catch (TimeOutException | ConnException e) {
      log.warn(oper.getSessionId() + "[" + req.getRecNum() + "] failed, to be sent again: " + e.getMessage());
      // A retry goes to the synchronous queue, not back to this feeder's queue.
      req.addOneSentCount();
      oper.offerSynOrdQueue(req);
    } catch (Throwable t) {
      log.error(oper.getSessionId() + "[" + req.getRecNum() + "] could not be sent: ", t);
    }
  }
}
