package sse.ngts.val2legacy.data.validation;

import java.util.regex.Pattern;

import sse.ngts.val2legacy.data.bean.OrderReq;

/**
 * The checks an order needs before it is sent: the form of its quantity and price.
 */
public class Validation {
  public static final String ERR_PRICE = "1025";
  public static final String ERR_QTY = "1026";

  private static Validation instance = new Validation();
  private static Pattern PATTERN_QTY = Pattern.compile("0*[1-9][0-9]{0,9}");
  private static Pattern PATTERN_PRICE = Pattern.compile("[0-9]{1,8}([.][0-9]{1,3})?");
  private static Pattern PATTERN_ZERO = Pattern.compile("0*([.]0*)?");

  public static Validation getInstance() {
    return instance;
  }

  /**
   * @return the legacy error code, or "" when the order may be sent. A limit order needs a price
   *         above zero; a market order (owflag M...) or a withdrawal may carry 0.
   */
  public String getValidation(OrderReq req) {
    if (!PATTERN_QTY.matcher(req.getQty()).matches()) {
      return ERR_QTY;
    }
    String price = req.getPrice();
    if (!PATTERN_PRICE.matcher(price).matches()) {
      return ERR_PRICE;
    }
    boolean priced = !req.getOWFlag().startsWith("M") && !"WTH".equals(req.getOWFlag());
    if (priced && PATTERN_ZERO.matcher(price).matches()) {
      return ERR_PRICE;
    }
    return "";
  }
}
