/*
 * Appends operator log entries, a line each, to a file per session and echoes each line to log4j.
 * The four public methods differ only in the kind tag and the code, which is 0 when not given; all
 * go through write, which opens the session's file on first use and keeps its writer in a map
 * until releaseFile closes and removes it.
 */
package sse.ngts.val2legacy.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.configuration.Configuration;

/**
 * The operators' own log: one file per session id and trade date in the configured folder, a
 * line per entry: time, level, kind (info/local/host), action, message, code.
 */
public class VSLogger {
  private static Logger log = Logger.getLogger("VSLogger");
  /**
   * Keyed by session id alone: the first write fixes the file, and later writes reuse it until
   * releaseFile.
   */
  private static Map<String, PrintWriter> files = new HashMap<String, PrintWriter>();

  public static void writeInfoLog(int level, String msg, String action, String sessionId) {
    write(level, "info", msg, action, sessionId, 0);
  }

  public static void writeLocalLog(int level, String msg, String action, String sessionId) {
    write(level, "local", msg, action, sessionId, 0);
  }

  public static void writeLocalLog(int level, String msg, String action, String sessionId, int code) {
    write(level, "local", msg, action, sessionId, code);
  }

  public static void writeHostLog(int level, String msg, String action, String sessionId, int code) {
    write(level, "host", msg, action, sessionId, code);
  }

  public static synchronized void releaseFile(String sessionId) {
    PrintWriter w = files.remove(sessionId);
    if (w != null) {
      w.close();
    }
  }

  /**
   * Synchronized with releaseFile, so the map and each file serve one thread at a time and lines
   * never interleave.
   */
  private static synchronized void write(int level, String kind, String msg, String action,
      String sessionId, int code) {
    // E.g. level 1, kind local, action null, message m, code 0 at 09:30:00.123 give
    // 09:30:00.123|1|local||m|0.
    String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "|" + level + "|" + kind
        + "|" + (action == null ? "" : action) + "|" + msg + "|" + code;
    log.info(sessionId + " " + line);
    try {
      PrintWriter w = files.get(sessionId);
      if (w == null) {
        File dir = new File(Configuration.getInstance().getLogDir());
        dir.mkdirs();
        File f = new File(dir, sessionId + "_" + InqCommonRef.getInstance().getTradeDate() + ".log");
        // Append mode keeps the lines of a file already there for the session and trade date.
        w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8));
        files.put(sessionId, w);
      }
      w.println(line);
      // Flushed per line so each entry reaches the file at once.
      w.flush();
    } catch (IOException e) {
      // Only logged; the line has already gone to log4j above.
      log.error("Fail to write the log of " + sessionId, e);
    }
  }
}
