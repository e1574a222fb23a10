package sse.ngts.val2legacy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The trading phase from the day's schedule the host sent ("HHmmss=phase,...", each entry in
 * force from its time on) and the clock: -1 before the first entry, 1 trial, 2 continuous, 3 break,
 * 4 ending, 5 closed.
 */
public class ScheduleUtils {
  private static volatile List<String[]> schedule = new ArrayList<String[]>();

  public static void setSchedule(String text) {
    List<String[]> entries = new ArrayList<String[]>();
    for (String entry : text.split(",")) {
      String[] e = entry.trim().split("=");
      if (e.length == 2) {
        entries.add(new String[] {e[0].trim(), e[1].trim()});
      }
    }
    entries.sort((a, b) -> a[0].compareTo(b[0]));
    schedule = entries;
  }

  /** the index of the schedule entry in force, -1 before the first */
  public static int getTradePeriodNum() {
    return indexIn(schedule);
  }

  private static int indexIn(List<String[]> entries) {
    String now = new SimpleDateFormat("HHmmss").format(new Date());
    int index = -1;
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i)[0].compareTo(now) <= 0) {
        index = i;
      }
    }
    return index;
  }

  public static int getTradingPhase() {
    List<String[]> entries = schedule;
    int index = indexIn(entries);
    return index < 0 ? -1 : Integer.parseInt(entries.get(index)[1]);
  }

  public static boolean isMarketClosed() {
    return getTradingPhase() == 5;
  }

  /** trial, continuous or ending */
  public static boolean isTradingPhase() {
    int phase = getTradingPhase();
    return phase == 1 || phase == 2 || phase == 4;
  }
}
