package sse.ngts.val2legacy.ui;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Alerts and beeps; without a display alerts are only logged and beeps are silent.
 */
public class UIUtil {
  private static Logger log = Logger.getLogger("UIUtil");

  /** a message box; its text becomes the notice of the status file */
  public static void alert(String msg) {
    MainOperationDlg.getInstance().setNotice(msg);
    show(msg);
  }

  public static void alertInternalFrame(String msg) {
    show(msg);
  }

  private static void show(String msg) {
    log.warn(msg);
    if (!GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(MainOperationDlg.getInstance().getFrame(), msg));
    }
  }

  public static void beep() {
    if (!GraphicsEnvironment.isHeadless()) {
      Toolkit.getDefaultToolkit().beep();
    }
  }
}
