package sse.ngts.val2legacy.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Column lists of the legacy tables, in the order the statements bind them.
 */
public interface BusinessConstant {
  /** request table (ordwth) columns read for each order */
  String[] REQ_COLUMNS = {"rec_num", "date", "time", "reff", "acc", "stock", "bs", "price", "qty",
      "status", "owflag", "ordrec", "firmid", "checkord"};
  /** order-confirmation table (ordwth2) base columns */
  String[] RSP_COLUMNS = {"rec_num", "date", "time", "reff", "acc", "stock", "bs", "price", "qty",
      "status", "qty2", "remark", "status1", "teordernum", "owflag", "ordrec", "firmid", "checkord"};
  /** columns both order tables may have after the base ones, in this order */
  String[] OPTIONAL_COLUMNS = {"branchid", "bcan"};
  /** trade table (cjhb) columns; index 3 (cjbh) is an integer */
  String[] TRD_COLUMNS = {"gddm", "gdxm", "bcrq", "cjbh", "gsdm", "cjsl", "bcye", "zqdm", "sbsj",
      "cjsj", "cjjg", "cjje", "sqbh", "bs", "mjbh"};

  /** the base columns, then each optional column whose flag is set (null: none) */
  static List<String> columns(String[] base, boolean[] optional) {
    List<String> cols = new ArrayList<String>(Arrays.asList(base));
    for (int i = 0; i < OPTIONAL_COLUMNS.length; i++) {
      if (optional != null && optional[i]) {
        cols.add(OPTIONAL_COLUMNS[i]);
      }
    }
    return cols;
  }
}
