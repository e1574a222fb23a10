package sse.ngts.val2legacy.data.mapping;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sse.ngts.connector.cs.CsValues;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.tdgw.ReffConvert;

/**
 * Turns an order into the payload of its request, and the host's answers into the lists the
 * writer puts into the confirmation and trade tables, in the column order of BusinessConstant.
 */
public class FieldMapping implements BusinessConstant {
  /** confirmation status of an accepted and of a refused order */
  public static final String STATUS_ACCEPTED = "O";
  public static final String STATUS_REFUSED = "F";
  /** status1 of a refusal by the host and of one made here */
  public static final String REFUSED_BY_HOST = "H";
  public static final String REFUSED_LOCALLY = "L";

  private static FieldMapping instance = new FieldMapping();

  public static FieldMapping getInstance() {
    return instance;
  }

  /**
   * The element's request fields, taken from the order, and the trader. orgResubmitNo is the
   * number the withdrawn order was sent with.
   */
  public byte[] toValuesBytes(MainMapElement mme, OrderReq req, String trader) {
    Map<String, String> values = new LinkedHashMap<String, String>();
    values.put("trader", trader);
    for (String field : mme.getReqFields()) {
      if ("orgResubmitNo".equals(field)) {
        values.put(field, req.isTdgwOrderFlag() ? String.valueOf(ReffConvert.transReff2RecNum(req.getOrdRec()))
            : req.getOrdRec());
      } else {
        values.put(field, req.getField(field));
      }
    }
    return CsValues.toBytes(values);
  }

  public Map<String, String> parseValuesResp(MainMapElement mme, byte[] data) {
    return data == null ? null : CsValues.parse(data);
  }

  public List<FieldInfo> toLegacyList(MainMapElement mme, byte[] data, OrderReq req) {
    return toLegacyList(mme, parseValuesResp(mme, data), req);
  }

  /** an accepted order, the answer's values in the columns the element names */
  public List<FieldInfo> toLegacyList(MainMapElement mme, Map<String, String> resp, OrderReq req) {
    Map<String, String> values = new HashMap<String, String>();
    for (Map.Entry<String, String> e : mme.getRespMap().entrySet()) {
      String v = resp == null ? null : resp.get(e.getValue());
      values.put(e.getKey(), v == null ? "" : v.trim());
    }
    return confirmList(req, STATUS_ACCEPTED, "", "", values);
  }

  public List<FieldInfo> toLegacyInvalidListAsHost(MainMapElement mme, OrderReq req, String code) {
    return confirmList(req, STATUS_REFUSED, code, REFUSED_BY_HOST, new HashMap<String, String>());
  }

  public List<FieldInfo> toLegacyInvalidList(String reason, OrderReq req, String code) {
    return confirmList(req, STATUS_REFUSED, code, REFUSED_LOCALLY, new HashMap<String, String>());
  }

  private List<FieldInfo> confirmList(OrderReq req, String status, String code, String status1,
      Map<String, String> values) {
    values.put("date", InqCommonRef.getInstance().getTradeDate());
    values.put("time", new SimpleDateFormat("HH:mm:ss").format(new Date()));
    values.put("status", status);
    values.putIfAbsent("qty2", "0");
    values.put("remark", code);
    values.put("status1", status1);
    values.putIfAbsent("teordernum", "");
    boolean[] optional = LegacyEngine.getInstance().getOperByIndex(req.getOperIndex()).getBranchIdAndBcanAvailable();
    List<String> columns = BusinessConstant.columns(RSP_COLUMNS, optional);
    List<FieldInfo> list = new ArrayList<FieldInfo>();
    for (String col : columns) {
      list.add(new FieldInfo(col, values.containsKey(col) ? values.get(col) : req.getField(col)));
    }
    return list;
  }

  /** a trade confirmation in the 15 trade columns, as the TRD mapping names its values */
  public List<FieldInfo> toTradeList(Map<String, String> confirmation) {
    Map<String, String> respMap = MainMapping.getInstance().searchMainMapElementByFuncKey("TRD").getRespMap();
    List<FieldInfo> list = new ArrayList<FieldInfo>();
    for (String col : TRD_COLUMNS) {
      String v = confirmation.get(respMap.get(col));
      list.add(new FieldInfo(col, v == null ? "" : v));
    }
    return list;
  }
}
