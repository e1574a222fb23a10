/*
 * Runs the engine's timer once for the class, rewriting status and dump temporary files every 200
 * ms, then checks that output and the backup and clear started from the window. Backup tests point
 * each table's backup prefix at a fresh directory and fill every table with known row counts. A
 * running operator anywhere in the list stops the whole backup, while a stopped one gets one file
 * per table and emptied tables. The timer rewrites files at any time, so reads go through
 * readWhen.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.ui.MainOperationDlg;

/** The start-of-day backup and clear, the status file and the internal dump. */
public class MaintenanceTest extends EngineTestBase {
  private static File status;
  private static File dump;

  /** the engine's timer, writing the status file and the dump every 200 ms */
  @BeforeClass
  public static void startTimer() throws Exception {
    status = File.createTempFile("status", ".ini");
    dump = File.createTempFile("dump", ".txt");
    System.setProperty("MonitorStatusFile", status.getPath());
    System.setProperty("DumpFile", dump.getPath());
    System.setProperty("StatusInterval", "200");
    System.setProperty("DumpInterval", "200");
    LegacyEngine.getInstance().startTimer();
  }

  private File backupDir() throws Exception {
    File dir = Files.createTempDirectory("backup").toFile();
    for (String t : new String[] {"Request", "OrderConfirm", "TradeConfirm", "TdgwRequest", "TdgwOrderConfirm"}) {
      // Files end up named prefix + session id + "_" + trade date + ".txt", which lines rebuilds.
      System.setProperty(t + "TableBackupFilePrefix", dir + "/" + t + "_");
    }
    return dir;
  }

  private void fillTables() throws Exception {
    // Rows per table are ordwth 2, ordwth2 1, cjhb 1, tdgw_ordwth 1 and tdgw_ordwth2 1, which the
    // backup file line counts check.
    order(1, "600000", "B", "10.00", "100");
    order(2, "600000", "S", "10.00", "100");
    sql("INSERT INTO ordwth2 (rec_num, stock, status) VALUES (1, '600000', 'O')");
    sql("INSERT INTO cjhb (bcrq, cjbh, bs) VALUES (?, 7, 'B')", DATE);
    order("tdgw_ordwth", 1, DATE, "ABCDEFGHIJ", "600000", "B", "10.00", "100", "ORD", "");
    sql("INSERT INTO tdgw_ordwth2 (rec_num, stock, status) VALUES (1, '600000', 'O')");
  }

  private List<String> lines(File dir, String table) throws Exception {
    File f = new File(dir, table + "_" + oper.getSessionId() + "_" + InqCommonRef.getInstance().getTradeDate() + ".txt");
    return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
  }

  @Test
  public void backupAndClearOfAStoppedOperator() throws Exception {
    File dir = backupDir();
    fillTables();
    // A different password on the user info shows that the one passed to backupAndClear is not
    // stored.
    oper.getUserInfo().setDbPwd("kept");
    MainOperationDlg.getInstance().backupAndClear(Arrays.asList(oper), DB_PWD);
    assertEquals(2, lines(dir, "Request").size());
    // The second line is rec_num 2, its columns joined by '|' and starting with the values order
    // wrote.
    assertTrue(lines(dir, "Request").get(1).startsWith("2|" + DATE + "|093001|R2|A000000001|600000|S|"));
    assertEquals(1, lines(dir, "OrderConfirm").size());
    assertEquals(1, lines(dir, "TradeConfirm").size());
    assertEquals(1, lines(dir, "TdgwRequest").size());
    assertEquals(1, lines(dir, "TdgwOrderConfirm").size());
    for (String table : new String[] {"ordwth", "ordwth2", "cjhb", "tdgw_ordwth", "tdgw_ordwth2"}) {
      assertEquals(0, rows("SELECT 1 FROM " + table).size());
    }
    assertEquals("kept", oper.getUserInfo().getDbPwd());
  }

  @Test
  public void runningOperatorStopsTheBackup() throws Exception {
    File dir = backupDir();
    fillTables();
    loginRunning(oper, PWD);
    // other is listed first, yet the directory stays empty: no file is written for anyone once an
    // operator in the list is running, and ordwth keeps both rows.
    MainOperationDlg.getInstance().backupAndClear(Arrays.asList(other, oper), DB_PWD);
    assertTrue(MainOperationDlg.getInstance().getNotice().contains(oper.getSessionId()));
    assertEquals(2, rows("SELECT 1 FROM ordwth").size());
    assertEquals(0, dir.list().length);
    assertEquals(DB_PWD, oper.getUserInfo().getDbPwd());
  }

  @Test
  public void statusFileShowsBothOperators() throws Exception {
    // the file may still show the running operator of the test before until the timer rewrites it
    readWhen(status, t -> first(t).contains("Status = 1\n"));
    order(1, "600000", "B", "10.00", "100");
    loginRunning(oper, PWD);
    // Both values are checked in one read, so the asserts below look at the same text.
    String text = readWhen(status, t -> first(t).contains("Status = 3\n") && first(t).contains("OrdNumConfirmed = 1\n"));
    assertTrue(text, first(text).startsWith("[OperatorStatus.1]\nOperator = 12345000101\nStatus = 3\n"));
    assertTrue(text, first(text).contains("OrdNumSubmitted = 1\nOrdNumConfirmed = 1\n"));
    assertTrue(text, text.contains("[OperatorStatus.2]\nOperator = 12345000102\nStatus = 1\n"));
    assertTrue(text, text.contains("TdgwOrdNumSubmitted = 0\n"));
    assertTrue(text, text.contains("\nWarningLevel = "));
  }

  @Test
  public void dumpHoldsThePiecesOfARunningOperator() throws Exception {
    loginRunning(oper, PWD);
    order(1, "600000", "B", "10.00", "100");
    order(2, "600000", "S", "11.00", "100");
    // Both requests are marked P before the dump is read, so a reader seqNum of 2 is expected.
    waitRows("SELECT 1 FROM ordwth WHERE status = 'P'", 2);
    String prefix = oper.getSessionId() + "-Session";
    String text = readWhen(dump, t -> t.contains(prefix + "Reader-seqNum = 2\n"));
    assertTrue(text, text.contains(prefix + "Reader-isRunning = true\n"));
    assertTrue(text, text.contains(prefix + "Writer-isRunning = true\n"));
    assertTrue(text, text.contains("ResponseQueue-isRunning = true\n"));
  }

  /** the section of the first operator */
  private static String first(String text) {
    int start = text.indexOf("[OperatorStatus.1]");
    int end = text.indexOf("[OperatorStatus.2]");
    // When the second section is missing, end is -1, so end < start gives "".
    return start < 0 || end < start ? "" : text.substring(start, end);
  }

  /**
   * Waits until the file's text passes the check and returns that text. The timer empties and
   * rewrites the file, so each try reads it once and the asserts look at the text that passed.
   */
  private static String readWhen(File f, Predicate<String> check) {
    // A one-element array lets the lambda keep the last text it read.
    String[] text = {""};
    waitFor(() -> check.test(text[0] = read(f)));
    return text[0];
  }

  private static String read(File f) {
    try {
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // A file that cannot be read gives "", which fails the checks used here, so readWhen reads
      // again.
      return "";
    }
  }
}
