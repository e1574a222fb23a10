// Stand-in for the outside CS connector: replacement written for this project.
package sse.ngts.connector.cs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client end of one TCP link to a CS. Requests are answered synchronously; unsolicited
 * messages and the loss of the link go to the listener, on the link's own thread.
 */
public class CsLink implements Runnable {
  public interface Listener {
    void onMessage(CsLink link, short rid, byte[] data);

    void onLinkLost(CsLink link);
  }

  private Socket socket;
  private DataOutputStream out;
  private DataInputStream in;
  private Listener listener;
  private AtomicInteger seq = new AtomicInteger();
  private Map<Integer, CompletableFuture<CsFrame>> pending = new ConcurrentHashMap<Integer, CompletableFuture<CsFrame>>();
  private volatile boolean closed = false;

  /** Connects to csIp:port from localIp (any local address when empty). */
  public CsLink(String csIp, int port, String localIp, int timeoutMs, Listener listener) throws IOException {
    this.listener = listener;
    socket = new Socket();
    if (localIp != null && !localIp.isEmpty()) {
      socket.bind(new InetSocketAddress(InetAddress.getByName(localIp), 0));
    }
    socket.connect(new InetSocketAddress(csIp, port), timeoutMs);
    socket.setTcpNoDelay(true);
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    Thread t = new Thread(this, "CsLink-" + csIp + ":" + port);
    t.setDaemon(true);
    t.start();
  }

  public CsResponse send(CsRequest req, int timeoutMs) throws IOException, TimeoutException {
    CsFrame f = new CsFrame();
    f.kind = 'Q';
    f.seq = seq.incrementAndGet();
    f.rid = req.getRID();
    f.setId = req.getSetId();
    f.isix = req.getIsix();
    f.resubmitNo = req.getResubmitNo();
    f.name = req.getName();
    f.data = req.getReqData();
    CompletableFuture<CsFrame> answer = new CompletableFuture<CsFrame>();
    pending.put(f.seq, answer);
    try {
      if (closed) {
        throw new IOException("link closed");
      }
      f.write(out);
      CsFrame a = answer.get(timeoutMs, TimeUnit.MILLISECONDS);
      return new CsResponse(a.data, a.complCode);
    } catch (InterruptedException e) {
      throw new IOException("interrupted", e);
    } catch (ExecutionException e) {
      throw new IOException("link lost", e.getCause());
    } finally {
      pending.remove(f.seq);
    }
  }

  public int getPendingCount() {
    return pending.size();
  }

  public String getLocalIP() {
    return socket.getLocalAddress().getHostAddress();
  }

  public void close() {
    closed = true;
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        CsFrame f = CsFrame.read(in);
        if (f.kind == 'A') {
          CompletableFuture<CsFrame> answer = pending.get(f.seq);
          if (answer != null) {
            answer.complete(f);
          }
        } else {
          listener.onMessage(this, f.rid, f.data);
        }
      }
    } catch (IOException e) {
      for (CompletableFuture<CsFrame> answer : pending.values()) {
        answer.completeExceptionally(e);
      }
      if (!closed) {
        closed = true;
        listener.onLinkLost(this);
      }
    }
  }
}
