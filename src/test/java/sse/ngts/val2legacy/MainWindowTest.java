/*
 * Opens the shared window once per process, checks for one row per operator with the session id in
 * column 0, then follows the state column through a login and a refused one made through
 * dlg.login.
 */
package sse.ngts.val2legacy;

import static org.junit.Assert.assertEquals;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.ui.MainOperationDlg;

/** The main window, under a display (Xvfb in CI). */
public class MainWindowTest extends EngineTestBase {

  @Test
  public void windowFollowsLoginAndRefusal() throws Exception {
    MainOperationDlg dlg = MainOperationDlg.getInstance();
    // The window is a singleton that outlives each test, so it is opened only once.
    if (dlg.getFrame() == null) {
      dlg.open();
    }
    DefaultTableModel model = dlg.getTableModel();
    assertEquals(LegacyEngine.getInstance().getOperators().length, model.getRowCount());
    assertEquals(other.getSessionId(), model.getValueAt(1, 0));
    dlg.login(oper, PWD, DB_PWD);
    waitFor(() -> OperatorInfo.getStateStr(3).equals(model.getValueAt(0, 1)));
    oper.logoutByUserAction();
    dlg.login(oper, "wrong", DB_PWD);
    waitFor(() -> OperatorInfo.getStateStr(1).equals(model.getValueAt(0, 1)));
  }
}
