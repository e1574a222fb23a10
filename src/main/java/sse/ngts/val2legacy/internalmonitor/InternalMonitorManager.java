package sse.ngts.val2legacy.internalmonitor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered listeners and writes their dump pieces to the dump file.
 */
public class InternalMonitorManager {
  private static List<InternalMonitorListener> listeners =
      new CopyOnWriteArrayList<InternalMonitorListener>();

  public static void addListener(InternalMonitorListener l) {
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  public static void removeListener(InternalMonitorListener l) {
    listeners.remove(l);
  }

  /** Replaces the file with one piece of each listener. */
  public static void dump(String file) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (InternalMonitorListener l : listeners) {
      sb.append(l.outputDumpPiece()).append(System.lineSeparator());
    }
    try (FileOutputStream out = new FileOutputStream(file, false)) {
      out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
  }
}
