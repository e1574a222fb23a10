// Stand-in exchange host: a plain replacement of the trading host for running and testing the
// gateway. It is not the exchange's system; it keeps a plain book per stock in memory.
package sse.ngts.connector.cs.host;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sse.ngts.connector.cs.CsFrame;
import sse.ngts.connector.cs.CsValues;

/**
 * Listens on 127.0.0.1. Data file: user.SESSIONID=password,capability; tradeDate (empty: today);
 * inst.CODE=market,setId,isix; nontrd.CODE.SIDE=businessType,baseCode; routing=CODE;
 * schedule=HHmmss=phase,...; heartbeat=ms. Usage: ExchangeHost PORT DATAFILE
 */
public class ExchangeHost implements Runnable {
  public static final int CODE_LOGIN_REFUSED = 1001;
  public static final int CODE_NOT_LOGGED_IN = 1002;
  public static final int CODE_NOTHING_TO_CANCEL = 11001;
  public static final int CODE_RESUBMITTED = 11270;

  private Properties data = new Properties();
  private ServerSocket server;
  private Map<String, Conn> live = new ConcurrentHashMap<String, Conn>();
  private Map<String, Account> accounts = new HashMap<String, Account>();
  private Map<String, List<Order>> books = new HashMap<String, List<Order>>();
  private int lastOrdNo = 0;
  private int lastTrdNo = 0;
  private int orderCount = 0;
  private ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();

  private static class Account {
    String pwd;
    String capability;
    Map<Long, Answer> answered = new HashMap<Long, Answer>();
    Map<Long, Order> byResubmit = new HashMap<Long, Order>();
    List<byte[]> confirmations = new ArrayList<byte[]>();
  }

  private static class Answer {
    int code;
    Map<String, String> values;
    Order order;
  }

  private static class Order {
    String owner;
    int seq;
    String ordrNo;
    Map<String, String> req;
    String bs;
    BigDecimal price;
    long qty;
    long leaves;
    boolean market;
  }

  public static void main(String[] args) throws IOException {
    ExchangeHost host = new ExchangeHost(Integer.parseInt(args[0]), args[1]);
    System.out.println("Stand-in exchange host listening on 127.0.0.1:" + host.getPort());
  }

  public ExchangeHost(int port, String dataFile) throws IOException {
    try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
      data.load(in);
    }
    for (String key : data.stringPropertyNames()) {
      if (key.startsWith("user.")) {
        String[] v = data.getProperty(key).split(",");
        Account acc = new Account();
        acc.pwd = v[0].trim();
        acc.capability = v.length > 1 ? v[1].trim() : "0";
        accounts.put(key.substring(5), acc);
      }
    }
    server = new ServerSocket();
    server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    Thread t = new Thread(this, "ExchangeHost");
    t.start();
    long hb = Long.parseLong(data.getProperty("heartbeat", "1000"));
    heartbeat.scheduleAtFixedRate(this::beat, hb, hb, TimeUnit.MILLISECONDS);
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** the number of orders the host has taken (not counting answers to resubmits) */
  public synchronized int getOrderCount() {
    return orderCount;
  }

  public void close() throws IOException {
    heartbeat.shutdownNow();
    server.close();
    for (Conn c : live.values()) {
      c.close();
    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        Socket s = server.accept();
        Thread t = new Thread(new Conn(s), "ExchangeHost-conn");
        t.setDaemon(true);
        t.start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  private void beat() {
    for (Conn c : live.values()) {
      c.send(unsolicited(CsFrame.MSG_HEARTBEAT, new byte[0]));
    }
  }

  private static CsFrame unsolicited(short rid, byte[] payload) {
    CsFrame f = new CsFrame();
    f.kind = 'U';
    f.rid = rid;
    f.data = payload;
    return f;
  }

  private String tradeDate() {
    String d = data.getProperty("tradeDate", "").trim();
    return d.isEmpty() ? new SimpleDateFormat("yyyyMMdd").format(new Date()) : d;
  }

  private class Conn implements Runnable {
    Socket socket;
    DataOutputStream out;
    String user = null;
    boolean streaming = false;

    Conn(Socket socket) throws IOException {
      this.socket = socket;
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void send(CsFrame f) {
      try {
        f.write(out);
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
        // already closed
      }
    }

    @Override
    public void run() {
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
        while (true) {
          CsFrame q = CsFrame.read(in);
          synchronized (ExchangeHost.this) {
            handle(this, q);
          }
        }
      } catch (IOException e) {
        if (user != null) {
          live.remove(user, this);
        }
      }
    }
  }

  private void handle(Conn c, CsFrame q) {
    Map<String, String> v = CsValues.parse(q.data);
    Map<String, String> a = new LinkedHashMap<String, String>();
    CsFrame answer = new CsFrame();
    answer.kind = 'A';
    answer.seq = q.seq;
    answer.rid = q.rid;
    Account acc = c.user == null ? null : accounts.get(c.user);
    List<CsFrame> after = new ArrayList<CsFrame>();
    if (q.rid == CsFrame.RID_LOGIN) {
      String user = v.get("user");
      acc = accounts.get(user);
      if (acc == null || !acc.pwd.equals(v.get("pwd"))) {
        answer.complCode = CODE_LOGIN_REFUSED;
      } else {
        Conn old = live.put(user, c);
        if (old != null && old != c) {
          old.send(unsolicited(CsFrame.MSG_KICKOUT, new byte[0]));
          old.close();
        }
        c.user = user;
        c.streaming = false;
        a.put("capability", acc.capability);
      }
    } else if (acc == null) {
      answer.complCode = CODE_NOT_LOGGED_IN;
    } else if (q.rid == CsFrame.RID_LOGOUT) {
      live.remove(c.user, c);
      c.user = null;
    } else if (q.rid == CsFrame.RID_CHGPWD) {
      if (acc.pwd.equals(v.get("oldPwd"))) {
        acc.pwd = v.get("newPwd");
      } else {
        answer.complCode = CODE_LOGIN_REFUSED;
      }
    } else if (q.rid == CsFrame.RID_EXCHDATE) {
      a.put("date", tradeDate());
    } else if (q.rid == CsFrame.RID_REFDATA) {
      for (String key : data.stringPropertyNames()) {
        if (key.startsWith("inst.") || key.startsWith("nontrd.") || key.equals("routing")) {
          a.put(key, data.getProperty(key).trim());
        }
      }
    } else if (q.rid == CsFrame.RID_SCHEDULE) {
      a.put("schedule", data.getProperty("schedule", "").trim());
    } else if (q.rid == CsFrame.RID_TCRECOVER) {
      int from = Integer.parseInt(v.getOrDefault("after", "0"));
      for (int i = Math.max(from, 0); i < acc.confirmations.size(); i++) {
        after.add(unsolicited(CsFrame.MSG_TRDCNF, acc.confirmations.get(i)));
      }
      after.add(unsolicited(CsFrame.MSG_TCDONE, new byte[0]));
      c.streaming = true;
    } else {
      answer.complCode = order(c.user, acc, q, v, a);
    }
    answer.data = CsValues.toBytes(a);
    c.send(answer);
    for (CsFrame f : after) {
      c.send(f);
    }
  }

  private int order(String user, Account acc, CsFrame q, Map<String, String> v, Map<String, String> a) {
    Answer orig = acc.answered.get(q.resubmitNo);
    if (q.resubmitNo > 0 && orig != null) {
      a.putAll(orig.values);
      a.put("orgComplCod", String.format("%04d", orig.code));
      if (orig.order != null && orig.order.market) {
        // a resubmitted market order tells its executed quantity, negative
        a.put("ordrCnclQty", "-" + (orig.order.qty - Long.parseLong(orig.values.get("ordrCnclQty"))));
      }
      return CODE_RESUBMITTED;
    }
    Answer ans = new Answer();
    if (q.rid == 108) {
      Order org = acc.byResubmit.get(Long.parseLong(v.getOrDefault("orgResubmitNo", "-1")));
      if (org == null || org.leaves == 0) {
        ans.code = CODE_NOTHING_TO_CANCEL;
      } else {
        books.get(org.req.get("stock")).remove(org);
        a.put("ordrNo", String.valueOf(++lastOrdNo));
        a.put("ordrCnclQty", String.valueOf(org.leaves));
        org.leaves = 0;
      }
    } else {
      Order o = new Order();
      o.owner = user;
      o.seq = ++lastOrdNo;
      o.ordrNo = String.valueOf(o.seq);
      o.req = v;
      a.put("ordrNo", o.ordrNo);
      if (q.rid == 106 || q.rid == 338) {
        o.bs = v.get("bs");
        o.market = v.getOrDefault("owflag", "").startsWith("M");
        o.price = o.market ? null : new BigDecimal(v.get("price"));
        o.qty = Long.parseLong(v.get("qty"));
        o.leaves = o.qty;
        a.put("ordrCnclQty", String.valueOf(match(o)));
        ans.order = o;
      }
      acc.byResubmit.put(q.resubmitNo, o);
    }
    orderCount++;
    ans.values = new LinkedHashMap<String, String>(a);
    if (q.resubmitNo > 0) {
      acc.answered.put(q.resubmitNo, ans);
    }
    return ans.code;
  }

  /** Trades the order against the crossing opposite ones; returns the quantity cancelled. */
  private long match(Order o) {
    List<Order> book = books.computeIfAbsent(o.req.get("stock"), k -> new ArrayList<Order>());
    boolean buy = "B".equals(o.bs);
    List<Order> opposite = new ArrayList<Order>();
    for (Order r : book) {
      if (!r.bs.equals(o.bs)) {
        opposite.add(r);
      }
    }
    Comparator<Order> byPrice = Comparator.comparing(r -> r.price);
    opposite.sort((buy ? byPrice : byPrice.reversed()).thenComparingInt(r -> r.seq));
    for (Order r : opposite) {
      if (o.leaves == 0 || (!o.market && (buy ? r.price.compareTo(o.price) > 0 : r.price.compareTo(o.price) < 0))) {
        break;
      }
      long qty = Math.min(o.leaves, r.leaves);
      o.leaves -= qty;
      r.leaves -= qty;
      if (r.leaves == 0) {
        book.remove(r);
      }
      int trdNo = ++lastTrdNo;
      String time = new SimpleDateFormat("HHmmss").format(new Date());
      confirm(o, trdNo, qty, r.price, time);
      confirm(r, trdNo, qty, r.price, time);
    }
    if (o.market) {
      long cancelled = o.leaves;
      o.leaves = 0;
      return cancelled;
    }
    if (o.leaves > 0) {
      book.add(o);
    }
    return 0;
  }

  private void confirm(Order o, int trdNo, long qty, BigDecimal price, String time) {
    Account acc = accounts.get(o.owner);
    Map<String, String> t = new LinkedHashMap<String, String>();
    t.put("seq", String.valueOf(acc.confirmations.size() + 1));
    t.put("trdNo", String.valueOf(trdNo));
    t.put("acc", o.req.get("acc"));
    t.put("name", "");
    t.put("date", tradeDate());
    t.put("pbu", o.owner.substring(0, 5));
    t.put("qty", String.valueOf(qty));
    t.put("leaves", String.valueOf(o.leaves));
    t.put("stock", o.req.get("stock"));
    t.put("ordTime", o.req.getOrDefault("time", ""));
    t.put("trdTime", time);
    t.put("price", price.toPlainString());
    t.put("amount", price.multiply(BigDecimal.valueOf(qty)).toPlainString());
    t.put("reff", o.req.get("reff"));
    t.put("bs", o.bs);
    t.put("ordrNo", o.ordrNo);
    byte[] payload = CsValues.toBytes(t);
    acc.confirmations.add(payload);
    Conn c = live.get(o.owner);
    if (c != null && c.streaming) {
      c.send(unsolicited(CsFrame.MSG_TRDCNF, payload));
    }
  }
}
