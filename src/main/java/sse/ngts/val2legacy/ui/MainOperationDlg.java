/*
 * Shows one table row per engine operator, with buttons that log the selected operators in or out,
 * change a password or run the start-of-day backup and clear. open builds the window on the Swing
 * event thread and only then registers it as the engine's GUI listener. From then on,
 * updateGUIOperInfo and triggerEvent may arrive on any thread and pass their work to the event
 * thread. Button handlers ask for input on the event thread and run the blocking work on a new
 * thread, so the window keeps responding.
 */
package sse.ngts.val2legacy.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.service.DBMaintenanceService;
import sse.ngts.val2legacy.session.Operator;

/**
 * The main window: a row per operator and the actions on the selected ones. It is the engine's
 * GUI listener once opened.
 */
public class MainOperationDlg implements IGUIListener {
  private static Logger log = Logger.getLogger("MainOperationDlg");
  /**
   * Created eagerly with no window: frame, model, table and eventLabel stay null until open runs,
   * and the listener methods check for that.
   */
  private static MainOperationDlg instance = new MainOperationDlg();

  public static final String[] COLUMNS = {"操作员", "状态", "工作", "CS IP", "本地IP", "已申报", "已确认",
      "成交", "最大序号", "警告级别"};
  /** the column of each field number Operator.updateUI passes */
  private static final int[][] FIELD_COLUMN = {{0, 9}, {3, 1}, {6, 2}, {7, 5}, {8, 6}, {9, 7}, {11, 8}};

  /**
   * Volatile because alerts set it from background threads while other threads read it; it starts
   * empty, not null.
   */
  private volatile String notice = "";
  private JFrame frame = null;
  private DefaultTableModel model;
  private JTable table;
  private JLabel eventLabel;

  public static MainOperationDlg getInstance() {
    return instance;
  }

  public String getNotice() {
    return notice;
  }

  public void setNotice(String notice) {
    this.notice = notice;
  }

  public JFrame getFrame() {
    return frame;
  }

  public DefaultTableModel getTableModel() {
    return model;
  }

  /** builds and shows the window on the event thread, and takes over as the engine's GUI listener */
  public void open() throws Exception {
    // invokeAndWait returns only after build has filled the model, so the engine never calls a
    // half-built listener; it throws if open itself runs on the event thread.
    SwingUtilities.invokeAndWait(this::build);
    LegacyEngine.getInstance().setGuiListener(this);
  }

  private void build() {
    Operator[] opers = LegacyEngine.getInstance().getOperators();
    model = new DefaultTableModel(COLUMNS, 0) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    };
    // Rows are appended in array order, but refresh writes at oper.getIndex() and selected maps a
    // row back through getOperByIndex, so each operator's index must equal its position here.
    for (Operator oper : opers) {
      model.addRow(new Object[COLUMNS.length]);
      refresh(oper, -1);
    }
    table = new JTable(model);
    // two lines per count when the operator has TDGW tables
    table.setRowHeight(2 * table.getRowHeight() + 4);
    eventLabel = new JLabel(" ");
    JPanel buttons = new JPanel(new GridLayout(1, 0));
    buttons.add(button("登录", this::loginSelected));
    buttons.add(button("注销", () -> forSelected(oper -> background(oper::logoutByUserAction))));
    buttons.add(button("修改密码", this::changePasswordSelected));
    buttons.add(button("日初备份清理", this::backupAndClearSelected));
    frame = new JFrame("EZOES");
    // Closing does nothing by itself; the listener below runs exit on a background thread, so the
    // window goes away only when the program ends.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        background(MainOperationDlg.this::exit);
      }
    });
    frame.getContentPane().add(buttons, BorderLayout.NORTH);
    frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    frame.getContentPane().add(eventLabel, BorderLayout.SOUTH);
    frame.setSize(900, 300);
    frame.setVisible(true);
  }

  private static JButton button(String text, Runnable action) {
    JButton b = new JButton(text);
    b.addActionListener(e -> action.run());
    return b;
  }

  private static void background(Runnable job) {
    new Thread(job, "UI-action").start();
  }

  private List<Operator> selected() {
    List<Operator> opers = new ArrayList<Operator>();
    // The table has no sorter, so a selected view row is the model row and therefore the operator
    // index.
    for (int row : table.getSelectedRows()) {
      opers.add(LegacyEngine.getInstance().getOperByIndex(row));
    }
    return opers;
  }

  private void forSelected(Consumer<Operator> action) {
    for (Operator oper : selected()) {
      action.accept(oper);
    }
  }

  /** asks for the given passwords; null when cancelled */
  private String[] askPasswords(String title, String... labels) {
    JPanel panel = new JPanel(new GridLayout(0, 2));
    JPasswordField[] fields = new JPasswordField[labels.length];
    for (int i = 0; i < labels.length; i++) {
      panel.add(new JLabel(labels[i]));
      panel.add(fields[i] = new JPasswordField(16));
    }
    if (JOptionPane.showConfirmDialog(frame, panel, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
      return null;
    }
    String[] values = new String[labels.length];
    for (int i = 0; i < labels.length; i++) {
      values[i] = new String(fields[i].getPassword());
    }
    return values;
  }

  private void loginSelected() {
    // Dialogs come one operator at a time. Cancelling one skips only that operator, and each
    // confirmed login starts at once without waiting for the next dialog.
    forSelected(oper -> {
      String[] pwd = askPasswords("登录 " + oper.getSessionId(), "交易密码", "数据库密码");
      if (pwd != null) {
        background(() -> login(oper, pwd[0], pwd[1]));
      }
    });
  }

  /** logs the operator in with the passwords given; a failure is shown and ends in stop */
  public void login(Operator oper, String pwd, String dbPwd) {
    oper.getUserInfo().setPwd(pwd);
    oper.getUserInfo().setDbPwd(dbPwd);
    try {
      oper.login();
    } catch (Exception e) {
      log.error("Login failed: ", e);
      UIUtil.alert("操作员:" + oper.getSessionId() + " 登录失败:" + e.getMessage());
      // Any exception from login is logged and alerted, then followed by a logout with the
      // login-fail code.
      oper.logout(Operator.LOGOUT_COD_LOGIN_FAIL);
    }
  }

  private void changePasswordSelected() {
    List<Operator> opers = selected();
    if (opers.size() != 1) {
      UIUtil.alert("请选择一个操作员");
      return;
    }
    String[] pwd = askPasswords("修改密码 " + opers.get(0).getSessionId(), "原密码", "新密码", "确认新密码");
    if (pwd == null) {
      return;
    }
    // Only the two new entries are compared; a mismatch never starts the background job, and the
    // old password goes to changePassword unchecked.
    if (!pwd[1].equals(pwd[2])) {
      UIUtil.alert("两次输入的新密码不一致");
      return;
    }
    background(() -> {
      try {
        opers.get(0).changePassword(pwd[0], pwd[1]);
        UIUtil.alert("操作员:" + opers.get(0).getSessionId() + " 密码修改成功");
      } catch (Exception e) {
        UIUtil.alert("操作员:" + opers.get(0).getSessionId() + " 密码修改失败:" + e.getMessage());
      }
    });
  }

  private void backupAndClearSelected() {
    List<Operator> opers = selected();
    String[] pwd = askPasswords("日初备份清理", "数据库密码");
    if (pwd != null) {
      background(() -> backupAndClear(opers, pwd[0]));
    }
  }

  /** the start-of-day backup and clear of the operators' tables; the outcome is shown */
  public void backupAndClear(List<Operator> opers, String dbPwd) {
    try {
      // Any failure ends here, such as a running operator in the list, and its message becomes
      // both the alert and the notice.
      new DBMaintenanceService().dailyBackupAndClear(opers, dbPwd);
      UIUtil.alert("日初备份清理完成");
    } catch (Exception e) {
      UIUtil.alert(e.getMessage());
    }
  }

  /** logs every operator out, closes their links and ends the program */
  private void exit() {
    // Each operator is logged out and its CS link closed, in turn, before the process exits with
    // status 0.
    for (Operator oper : LegacyEngine.getInstance().getOperators()) {
      oper.logout();
      oper.logoutCS();
    }
    System.exit(0);
  }

  @Override
  public void updateGUIOperInfo(Operator oper, int field) {
    if (model != null) {
      // Swing models must be changed on the event thread. The operator's values are read when the
      // task runs, so a burst of calls shows the latest state.
      SwingUtilities.invokeLater(() -> refresh(oper, field));
    }
  }

  @Override
  public void triggerEvent(EventInfo event) {
    if (eventLabel != null) {
      SwingUtilities.invokeLater(() -> eventLabel.setText(event.getMessage()));
    }
  }

  private void refresh(Operator oper, int field) {
    for (int[] fc : FIELD_COLUMN) {
      // A field found in the map writes only its column: field 6 sets column 2 from getWork. A
      // value of -1 writes all seven mapped columns, then columns 0, 3 and 4.
      if (field == -1 || field == fc[0]) {
        model.setValueAt(value(oper, fc[1]), oper.getIndex(), fc[1]);
      }
    }
    if (field == -1) {
      for (int col : new int[] {0, 3, 4}) {
        model.setValueAt(value(oper, col), oper.getIndex(), col);
      }
    }
  }

  private static Object value(Operator oper, int column) {
    OperatorInfo oi = oper.getOperInfo();
    switch (column) {
    case 0:
      return oper.getSessionId();
    case 1:
      return oi.getStateDesc();
    case 2:
      return oi.getWork();
    case 3:
      return oi.getCsip();
    case 4:
      return oi.getLocalip();
    case 5:
      return oi.getUIOrderCount();
    case 6:
      return oi.getUIConfirmCount();
    case 7:
      return oi.getTradeCount();
    case 8:
      return oi.getUIMaxRecNum();
    default:
      return oper.getWarningLevel();
    }
  }
}
