/*
 * Polls a session's order request tables (the OES table, plus the TDGW table when the user enables
 * TDGW orders) for rows past a per-source cursor. Each row becomes an OrderReq with any validation
 * error code attached, and is then passed on according to the trading phase. The thread started by
 * startSessionReader runs run(), and each pass refreshes the table maxima, sends the first pending
 * order synchronously, drains the operator's synchronous queue through checkAndOrderResubmit, then
 * fetches a batch with fetchAndFeedOrders. In phase 2 orders go to GlobalOrderFeeder
 * asynchronously, in phase 4 each one waits on a SynchronizeRequester, and in phase 1 the first
 * order of each set per period is synchronous and the rest asynchronous. Rows must follow the
 * cursor one by one: a missing rec_num raises a gap event and the cursor stays put, and leaving
 * the trading phases empties the async queue into the synchronous queue or rewinds the cursor.
 */
package sse.ngts.val2legacy.session;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.connector.cs.ref.Instrument;
import sse.ngts.connector.cs.ref.NonTrdInstrument;
import sse.ngts.val2legacy.GlobalOrderFeeder;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.ScheduleUtils;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.dataaccess.jsql.DatabaseAccessor;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.InvalidDateRecException;
import sse.ngts.val2legacy.exception.InvalidRecNumException;
import sse.ngts.val2legacy.exception.InvalidReqException;
import sse.ngts.val2legacy.exception.InvalidTradingPhaseException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.ui.EventInfo;
import sse.ngts.val2legacy.ui.UIUtil;

public class SessionReader extends SessionController implements Runnable, BusinessConstant {
    private static Logger log = Logger.getLogger("SessionReader");

    /**
     * Its parity picks the source in isTdgwLoop: even means TDGW, odd means OES.
     */
    private int loopCount = 1;
    /**
     * Counts consecutive empty batch fetches across both sources together; any non-empty batch
     * resets it.
     */
    private int dbEmptyCount = 0;
    private SeqNumInfo oesSeqNumInfo;
    private SeqNumInfo tdgwSeqNumInfo;

    private static final String THREAD_NAME_PREFIX = "Reader-";

    /**
     * Alternates sources when TDGW orders are enabled: from 1 the counter goes 2 (TDGW), 3 (OES),
     * 4 (TDGW) and so on. Without TDGW it steps by 2 and stays odd, so OES is always chosen. If
     * the counter wraps past Integer.MAX_VALUE it turns negative and is reset to 1, which yields
     * OES for that call.
     */
    private boolean isTdgwLoop() {
        if (oper.getUserInfo().isEnableTdgwOrder()) {
            loopCount++;
        } else {
            loopCount += 2;
        }
        if (loopCount < 0) {
            loopCount = 1;
        }
        return loopCount % 2 != 1;
    }

    private DatabaseAccessor dbAccessor = null;

    public static final String STATUS_INT_ORDER = "ORD";
    public static final String STATUS_DEL_ORDER = "WTH";

    /**
     * Both values come from the same configured response interval: the first paces the main loop's
     * idle sleep, the second the waits while the async feeder queue is full.
     */
    private static final int FETCH_ORDER_INTERVAL = Configuration.getInstance().getRespRelatedInterval();
    private static final int SLEEP_SHORT_TIME_INTERVAL = Configuration.getInstance().getRespRelatedInterval();

    /**
     * patternNumeric needs at least one digit, while patternBasicNumeric also accepts an empty
     * string, so a blank ordrec passes the final check in getOrderReq.
     */
    private static Pattern patternNumeric = Pattern.compile("[0-9]+");
    private static Pattern patternBasicNumeric = Pattern.compile("[0-9]*");
    /**
     * Groups 1, 3 and 6 keep the sign, the integer part without leading zeros, and the fraction up
     * to its last non-zero digit; an all-zero fraction falls into group 7 and is dropped.
     */
    private static Pattern patternSimpleValue = Pattern.compile("(-|)(0*)(0|[1-9][0-9]*)((([.][0-9]*[1-9])0*|([.]0+))|)");
    private static Pattern BS_BOTH = Pattern.compile("B|S");
    private static Pattern BS_BUY_ONLY = Pattern.compile("B");
    /**
     * A TDGW reff, and a TDGW withdrawal's ordrec, must be exactly ten letters or digits.
     */
    private static Pattern PATTERN_REFF = Pattern.compile("[0-9a-zA-Z]{10}");

    /**
     * syncFeedOrder logs the first ten failed sends of an order and after that only every
     * hundredth.
     */
    private static final int RESENT_LOG_TIMES = 10;
    private static final int RESENT_LOG_DIVISOR = 100;

    private Operator oper = null;

    /**
     * init() sets both cursors to zero, so the first fetch starts from the smallest rec_num in
     * each table.
     */
    protected SessionReader(Operator ownerOper, DatabaseAccessor da) {
        oper = ownerOper;
        dbAccessor = da;
        init();
    }

    private void init() {
        oesSeqNumInfo = new SeqNumInfo();
        tdgwSeqNumInfo = new SeqNumInfo();
        loopCount = 1;
    }

    /**
     * Takes everything out of the async order queue and discards it, then resumes the operator's
     * reader and this controller. blockAndClearQueue leaves the reader paused, so the resume calls
     * must come after it.
     */
    public void stopped() {
        blockAndClearQueue();
        oper.resumeReader();
        resume();
    }

    /**
     * 检验交易数据库中是否有非本日数据
     */
    public void checkDatabase() throws SQLException, InvalidDateRecException, InvalidRecNumException {
        // The OES tables are always checked, the TDGW tables only when the user enables TDGW
        // orders, and the trade confirmation table last.
        checkReqAndRespDatabase(false);
        if (oper.getUserInfo().isEnableTdgwOrder()) {
            checkReqAndRespDatabase(true);
        }
        if (!dbAccessor.checkCJHB()) {
            throw new InvalidDateRecException("数据库表" + dbAccessor.getTradeConfirmTable() + "中有非本日数据！当前交易日为" + InqCommonRef.getInstance().getTradeDate());
        }
    }

    /**
     * 检验交易数据库表.<br>
     */
    public void checkReqAndRespDatabase(boolean tdgw) throws SQLException, InvalidDateRecException, InvalidRecNumException {
        String sessionId = oper.getSessionId();
        if (!dbAccessor.checkOrdWth(tdgw)) {
            throw new InvalidDateRecException("数据库表" + (tdgw ? dbAccessor.getTdgwRequestTable() : dbAccessor.getRequestTable()) + "中有非本日数据！当前交易日为" + InqCommonRef.getInstance().getTradeDate());
        }
        if (!dbAccessor.checkOrdWth2(tdgw)) {
            throw new InvalidDateRecException("数据库表" + (tdgw ? dbAccessor.getTdgwOrderConfirmTable() : dbAccessor.getOrderConfirmTable()) + "中有非本日数据！当前交易日为" + InqCommonRef.getInstance().getTradeDate());
        }
        // Contiguity check: the row count the accessor reports for maxRecNum must equal max - min
        // + 1. With min 1 and max 5, five rows pass; four rows mean a number is missing and error
        // 1021 is thrown. A count of 0 skips both this check and the minimum check.
        int maxRecNum = dbAccessor.getMaxRecNumFromOrdWth(tdgw);
        int minRecNum = dbAccessor.getMinRecNumFromOrdWth(tdgw);
        log.info(sessionId + (tdgw ? " tdgw" : "") + " OrdWth: max rec_num is " + maxRecNum);
        int recNumCount = dbAccessor.getRecNumCountFromOrdWth(maxRecNum, tdgw);
        log.info(sessionId + (tdgw ? " tdgw" : "") + " OrdWth: " + recNumCount + " orders under rec_num " + maxRecNum);
        if (recNumCount > 0) {
            checkMinRecNum(minRecNum);
            if (maxRecNum - minRecNum + 1 != recNumCount) {
                log.error(sessionId + (tdgw ? " tdgw" : "") + " OrdWth: rec_num inseqencial");
                throw new InvalidRecNumException("REC_NUM 必须连续递增", 1021);
            }
        }
    }

    /**
     * rec_num must be 1 or more; a smaller value is logged and thrown with code -1.
     */
    private void checkMinRecNum(int minRecNum) throws InvalidRecNumException {
        if (minRecNum < 1) {
            log.error(oper.getSessionId() + " OrdWth: invalid rec_num-" + minRecNum);
            throw new InvalidRecNumException("REC_NUM 必须大于零:" + minRecNum, -1);
        }
    }

    /**
     * 从数据库fetch委托
     */
    public List<OrderReq> getOrderReq(int pRecNum, int sendCount, boolean tdgw) throws SQLException {
        // A cursor of zero means nothing has been read yet, so the range starts one below the
        // table's smallest rec_num and that row is included.
        if (pRecNum == 0) {
            pRecNum = dbAccessor.getMinRecNumFromOrdWth(tdgw);
            pRecNum--;
        }
        // Reads the range (pRecNum, pRecNum + sendCount] in ascending rec_num order; with pRecNum
        // 100 and sendCount 50 it returns rows 101 to 150. The sum must stay within int range,
        // which fetchAndFeedOrders ensures by clamping the unit.
        String sql = " SELECT " + dbAccessor.getReqColList()
                + " from " + (tdgw ? dbAccessor.getTdgwRequestTable() : dbAccessor.getRequestTable())
                + " WHERE " + "rec_num" + " > ? " + "and " + "rec_num" + " <= ? "
                + "order by " + "rec_num" + " asc ";

        List<OrderReq> orderArray = new ArrayList<OrderReq>();
        Object[] args = new Object[2];
        args[0] = new Integer(pRecNum);
        args[1] = new Integer(pRecNum + sendCount);
        try {
            List<HashMap<String, String>> list = null;
            // Each row comes back as a map from column name to string; a null or empty list gives
            // an empty result, never null.
            list = dbAccessor.fetchOrders(sql, args, getReqColumnMeta());

            if (list != null && !list.isEmpty()) {
                Iterator<HashMap<String, String>> it = null;
                HashMap<String, String> map = null;
                OrderReq orderReq = null;
                it = list.iterator();
                while (it.hasNext()) {
                    map = it.next();
                    orderReq = getOrderReq(map, tdgw);
                    orderArray.add(orderReq);
                }
            }
            return orderArray;
        } catch (SQLException e) {
            log.error("Unable to fetch OrderReq [" + sql + "]: ", e);
            throw e;
        }
    }

    /**
     * Validation records the reason in ordErrCode instead of throwing, and most checks return at
     * the first failure; feedOrder later rejects any request whose code is non-empty. The
     * instrument branches also set setId and isix, which feedTrial uses to group orders by set.
     */
    public OrderReq getOrderReq(Map<String, String> map, boolean tdgw) throws SQLException {
        OrderReq orderReq = new OrderReq(oper.getSessionId(), oper.getIndex());
        // getString turns a missing column into an empty string, so these trim calls never meet
        // null; reff, checkord and bcan are kept untrimmed.
        orderReq.setRecNum(getString(map, "rec_num").trim(), tdgw);
        orderReq.setDate(getString(map, "date").trim());
        orderReq.setTime(getString(map, "time").trim());
        orderReq.setReff(getString(map, "reff"));
        orderReq.setAcc(getString(map, "acc").trim());
        orderReq.setStock(getString(map, "stock").trim());
        orderReq.setBS(getString(map, "bs").trim().toUpperCase());
        orderReq.setPrice(getString(map, "price").trim());
        orderReq.setQty(getString(map, "qty").trim());
        orderReq.setStatus(getString(map, "status").trim().toUpperCase());
        orderReq.setOWFlag(getString(map, "owflag").trim().toUpperCase());
        orderReq.setOrdRec(getString(map, "ordrec").trim());
        orderReq.setFirmId(getString(map, "firmid").trim());
        orderReq.setCheckOrd(getString(map, "checkord"));
        orderReq.setBranchId(getString(map, "branchid").trim());
        orderReq.setBcan(getString(map, "bcan"));
        // A TDGW row needs a ten-character alphanumeric reff (13606), the row date must equal the
        // current trade date (1027), and the side must be exactly B or S after upper-casing (208).
        if (tdgw && !PATTERN_REFF.matcher(orderReq.getReff()).matches()) {
            orderReq.setOrdErrCode("13606");
            return orderReq;
        }
        if (!orderReq.getDate().equals(InqCommonRef.getInstance().getTradeDate())) {
            orderReq.setOrdErrCode("1027");
            return orderReq;
        }
        if (!BS_BOTH.matcher(orderReq.getBS()).matches()) {
            orderReq.setOrdErrCode("208");
            return orderReq;
        }

        String stock = orderReq.getStock();

        // 证券代码799999、799998只允许买入
        if (stock.equals("799999") || stock.equals("799998")) {
            // A buy is routed with setId 992 and isix 0 and returned at once, skipping instrument
            // lookup and the withdrawal checks below; a sell gets 1024.
            if (BS_BUY_ONLY.matcher(orderReq.getBS()).matches()) {
                orderReq.setSetId((short) 992);
                orderReq.setIsix((short) 0);
                return orderReq;
            } else {
                orderReq.setOrdErrCode("1024");
                return orderReq;
            }
        } else if (stock.equals("799988")) {
            // 799988仅限A股且只允许买入
            if ("ASHR".equals(Configuration.getInstance().getShareType())) {
                // Reached only when the configured share type is ASHR; any other share type gets
                // 1022 for this code.
                if (BS_BUY_ONLY.matcher(orderReq.getBS()).matches()) {
                    orderReq.setSetId((short) 992);
                    orderReq.setIsix((short) 0);
                    return orderReq;
                } else {
                    orderReq.setOrdErrCode("1024");
                    return orderReq;
                }
            } else {
                orderReq.setOrdErrCode("1022");
                return orderReq;
            }
        } else if (stock.equals("939988")) {
            // 939988仅限B股且只允许买入
            if ("BSHR".equals(Configuration.getInstance().getShareType())) {
                // Same rule as 799988 but for the BSHR share type.
                if (BS_BUY_ONLY.matcher(orderReq.getBS()).matches()) {
                    orderReq.setSetId((short) 992);
                    orderReq.setIsix((short) 0);
                    return orderReq;
                } else {
                    orderReq.setOrdErrCode("1024");
                    return orderReq;
                }
            } else {
                orderReq.setOrdErrCode("1022");
                return orderReq;
            }
        }

        // 先从非交易证券信息中进行匹配
        NonTrdInstrument nonTrdInstrument = InqCommonRef.getInstance().searchNonTrdInstruByInstId(orderReq.getStock(), orderReq.getBS());
        // The non-trading lookup is keyed by code and side, so a code can exist as non-trading for
        // one side only.
        if (nonTrdInstrument == null) {
            // 普通证券
            Instrument instrument = InqCommonRef.getInstance().searchInstrumentByInstId(stock);
            if (instrument == null) {
                // No tradable instrument either: if the code exists as non-trading for the other
                // side, the side is wrong (1024), otherwise the code is unknown (1022). For
                // example, a sell on a code listed only for buys gets 1024.
                String oppositeBs = "B";
                if (BS_BUY_ONLY.matcher(orderReq.getBS()).matches()) {
                    oppositeBs = "S";
                }
                if (InqCommonRef.getInstance().searchNonTrdInstruByInstId(orderReq.getStock(), oppositeBs) != null) {
                    orderReq.setOrdErrCode("1024");
                } else {
                    orderReq.setOrdErrCode("1022");
                }
                return orderReq;
            }
            // The instrument's market must match the configured share type, so an ASHR session
            // rejects a BSHR instrument with 1022.
            if (!instrument.getMktId().equals(Configuration.getInstance().getShareType())) {
                orderReq.setOrdErrCode("1022");
                return orderReq;
            }
            orderReq.setSetId(Short.parseShort(instrument.getSetId()));
            orderReq.setIsix(Short.parseShort(instrument.getIsixAscii()));

        } else {

            // A non-trading instrument needs a valid base instrument whose market matches the
            // configured share type; otherwise 1022.
            if (!nonTrdInstrument.hasValidBaseInstrument()) {
                orderReq.setOrdErrCode("1022");
                return orderReq;
            }

            if (!nonTrdInstrument.getBaseMktId().equals(Configuration.getInstance().getShareType())) {
                orderReq.setOrdErrCode("1022");
                return orderReq;
            }
            // 非交易证券的路由证券信息
            Instrument ntroutInstr = InqCommonRef.getInstance().getNTRoutInstrument();
            // Routing by business type: BD and BW use the base instrument's set and isix, EC and
            // ER use setId 992 and isix 0, and every other type uses the shared non-trading
            // routing instrument.
            String nonTrdType = nonTrdInstrument.getBizTyp();
            if (nonTrdType.equals("BD") || nonTrdType.equals("BW")) {
                orderReq.setSetId(Short.parseShort(nonTrdInstrument.getBaseSetId()));
                orderReq.setIsix(Short.parseShort(nonTrdInstrument.getBaseIsix()));
            } else {
                if (nonTrdType.equals("EC") || nonTrdType.equals("ER")) {
                    orderReq.setSetId((short) 992);
                    orderReq.setIsix((short) 0);
                } else {
                    orderReq.setSetId(Short.parseShort(ntroutInstr.getSetId()));
                    orderReq.setIsix(Short.parseShort(ntroutInstr.getIsixAscii()));
                }
            }
            // These types return here and are never checked as withdrawals; the remaining
            // non-trading types fall through to the checks below.
            if (nonTrdType.equals("VT") || nonTrdType.equals("EC") || nonTrdType.equals("ER")
                    || nonTrdType.equals("BD") || nonTrdType.equals("BW") || nonTrdType.equals("R1")
                    || nonTrdType.equals("R2") || nonTrdType.equals("R3") || nonTrdType.equals("R4")) {
                return orderReq;
            }
        }

        // owflag WTH marks a withdrawal. A TDGW withdrawal names its original by a ten-character
        // ordrec that must differ from its own reff (1030). An OES withdrawal is checked against
        // the original row by checkOriginalRequest, which can also throw SQLException.
        if (STATUS_DEL_ORDER.equals(orderReq.getOWFlag())) {
            if (orderReq.isTdgwOrderFlag()) {
                if (!PATTERN_REFF.matcher(orderReq.getOrdRec()).matches() || orderReq.getOrdRec().equals(orderReq.getReff())) {
                    orderReq.setOrdErrCode("1030");
                }
            } else {
                checkOriginalRequest(orderReq);
            }
        }
        // For OES rows ordrec must be empty or all digits; this check runs for every order that
        // reaches this point, not only withdrawals.
        if (!tdgw && !patternBasicNumeric.matcher(orderReq.getOrdRec()).matches()) {
            orderReq.setOrdErrCode("1030");
        }

        return orderReq;
    }

    /**
     * Never returns null: an absent key and a null value both give an empty string.
     */
    private String getString(Map<String, String> map, String key) {
        String value = null;
        if (map.containsKey(key)) {
            value = map.get(key);
        }

        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Validates an OES withdrawal against the row it names. ordrec must be digits and below the
     * withdrawal's own rec_num, so row 20 may cancel 19 but not 20 or 25 (1031). A missing or
     * blank original row is accepted. Otherwise the first mismatch decides the code, in this
     * order: stock 2006, price 2007, original already a withdrawal 2008, side 2101, quantity 2102,
     * account 2004. It always reads the OES request table. An SQLException is logged and thrown
     * on, so the rows are read again rather than sent unchecked.
     */
    private boolean checkOriginalRequest(OrderReq orderReq) throws SQLException {
        boolean cResult = true;
        String errorCode = "";
        String sql = "select " + dbAccessor.getReqColList() + " from " + dbAccessor.getRequestTable()
                + " WHERE rec_num = ?";

        try {
            if (!patternNumeric.matcher(orderReq.getOrdRec()).matches()) {
                cResult = false;
                errorCode = "1030";
            } else if (Long.parseLong(orderReq.getDBRecNum()) <= Long.parseLong(orderReq.getOrdRec())) {
                cResult = false;
                errorCode = "1031";
            } else {
                Object[] args = new Object[1];
                args[0] = new Integer(orderReq.getOrdRec().trim());
                List<HashMap<String, String>> cList = null;
                cList = dbAccessor.getCachedResult(sql, args, getReqColumnMeta());
                if (cList.isEmpty()) {
                    cResult = true;
                } else {
                    Map<String, String> map = cList.get(0);
                    String stock = getString(map, "stock").trim();
                    String reff = getString(map, "reff").trim();
                    String acc = getString(map, "acc").trim();
                    if (stock.equals("") && reff.equals("") && acc.equals("")) {
                        cResult = true;
                    } else if (!orderReq.getStock().equals(stock)) {
                        cResult = false;
                        errorCode = "2006";
                    } else if (!simpleValue(orderReq.getPrice()).equals(simpleValue(getString(map, "price").trim()))) {
                        cResult = false;
                        errorCode = "2007";
                    } else if (STATUS_DEL_ORDER.equals(getString(map, "owflag").trim().toUpperCase())) {
                        cResult = false;
                        errorCode = "2008";
                    } else if (!orderReq.getBS().equals(getString(map, "bs").trim().toUpperCase())) {
                        cResult = false;
                        errorCode = "2101";
                    } else if (!simpleValue(orderReq.getQty()).equals(simpleValue(getString(map, "qty").trim()))) {
                        cResult = false;
                        errorCode = "2102";
                    } else if (!orderReq.getAcc().equals(acc)) {
                        cResult = false;
                        errorCode = "2004";
                    }
                }
            }
            if (!cResult) {
                orderReq.setOrdErrCode(errorCode);
            }
        } catch (SQLException e) {
            log.error("Unable to check original OrderReq [" + sql + "]: ", e);
            if (oper.needShowSQLExceptionMsg()) {
                VSLogger.writeLocalLog(3, "数据库错误：" + e.getMessage(), null, oper.getSessionId());
            } else {
                log.error(oper.getSessionId() + " " + e.getMessage());
            }
            throw e;
        }

        return cResult;
    }

    /**
     * Normalises a number so that textual variants compare equal: 0012.500 becomes 12.5, 12.00
     * becomes 12, and -0.50 becomes -0.5. Text with no digits is returned unchanged.
     */
    private String simpleValue(String value) {
        return patternSimpleValue.matcher(value).replaceAll("$1$3$6");
    }

    /**
     * 获得客户请求表中当前已提交的最大序号
     */
    public int getCurrentRecnum(boolean tdgw) throws SQLException {
        // With ready rows present, the result is the largest submitted rec_num if it lies below
        // the smallest ready one (ready min 8, submitted max 5 gives 5); otherwise the accessor is
        // asked again with the smallest ready number as the bound. Ready rows with nothing
        // submitted give 0. With no ready rows, the result is the largest submitted number, or 0.
        int iMinReadyRecNum = dbAccessor.getReadyMinRecNum(tdgw);
        int iMaxSubmittedRecNum = dbAccessor.getSubmittedMaxRecNum(tdgw);
        if (iMinReadyRecNum > 0) {
            if (iMaxSubmittedRecNum > 0) {
                if (iMaxSubmittedRecNum < iMinReadyRecNum) {
                    return iMaxSubmittedRecNum;
                }
                return dbAccessor.getSubmittedMaxRecNum(iMinReadyRecNum, tdgw);
            }
            return 0;
        }

        if (iMaxSubmittedRecNum > 0) {
            return iMaxSubmittedRecNum;
        }
        return 0;
    }

    /**
     * Does nothing if already running. Otherwise it resets both cursors and the loop counter
     * before the thread starts, so a restarted reader begins again from each table's smallest
     * rec_num.
     */
    public void startSessionReader() {
        if (isRunning()) {
            return;
        }
        init();
        String threadName = THREAD_NAME_PREFIX + oper.getSessionId();
        new Thread(this, threadName).start();
    }

    @Override
    public void run() {
        // A second call while running returns at once. start() and started() must come before the
        // loop, which runs while isRunning() holds.
        if (isRunning()) {
            return;
        }
        start();

        started();
        boolean firstSychronized = false;
        int firstKnockEmptyCount = 0;
        try {
            // A failed operator init, or any exception here, logs the operator out and ends the
            // thread; a record with an invalid date also raises an alert window.
            if (!oper.init()) {
                terminated();
                oper.logout(Operator.LOGOUT_COD_UNKNOWN);
                return;
            }
            OperatorInfo operInfo = oper.getOperInfo();
            operInfo.setState(OperatorInfo.STATUS_RUNNING);
            oper.updateUI(3);
            VSLogger.writeInfoLog(1, "操作员成功登录", null, oper.getSessionId());
            VSLogger.writeInfoLog(1, "开始申报委托请求", "开市", oper.getSessionId());
        } catch (InvalidDateRecException idre) {
            log.fatal("Record with invalid date: ", idre);
            VSLogger.writeLocalLog(1, idre.getMessage(), null, oper.getSessionId());
            terminated();
            oper.logout(Operator.LOGOUT_COD_UNKNOWN);
            UIUtil.alertInternalFrame(idre.getMessage());
            return;
        } catch (Throwable t) {
            log.fatal("", t);
            terminated();
            oper.logout(Operator.LOGOUT_COD_UNKNOWN);
            return;
        }
        boolean pLogoutAuto = false;
        boolean needSleep = false;
        int phase = -1;

        // Each pass refreshes the table maxima, makes sure trade confirmations were checked once,
        // sends the first order synchronously, drains the synchronous queue, then fetches a batch
        // from one source. Every continue still runs the finally block, which decides whether to
        // sleep.
        while (isRunning()) {
            needSleep = false;
            oper.setWarningLevel(1);
            try {
                refreshMaxSeqNum();
                // Trade confirmation setup must succeed before any order is fed. On failure the
                // pass ends with a sleep and is retried, and the flag stays false until it works.
                if (!oper.isCjhbRecoverySelected()) {
                    phase = ScheduleUtils.getTradingPhase();
                    oper.getOperInfo().setWork(getWorkDesc(phase));
                    oper.updateUI(6);

                    log.debug("NeedSleep: !oper.isCjhbRecoverySelected()");
                    try {
                        oper.getRequester().initializeTrdCnf();
                        oper.getRequester().checkTCStatus();
                        oper.setCjhbRecoverySelected(true);
                    } catch (Exception ex) {
                        log.error("Fail to check trade confirmation: " + ex.getMessage());
                        needSleep = true;
                        continue;
                    }
                }

                phase = ScheduleUtils.getTradingPhase();
                oper.getOperInfo().setWork(getWorkDesc(phase));
                oper.updateUI(6);
                // Until one order has been sent synchronously, the first pending order of the
                // source chosen by isTdgwLoop goes through processSync4FstOdr. An empty source
                // counts a knock; with TDGW on, the sleep in finally waits for two knocks so that
                // both sources are tried before pausing.
                if (!firstSychronized && oper.isSynOrdQueueEmpty() && isInTradePhase(phase)) {
                    try {
                        if (!processSync4FstOdr(isTdgwLoop())) {
                            needSleep = true;
                            firstKnockEmptyCount++;
                            log.debug("NeedSleep: !processSync4FstOdr()");
                            oper.updateUI(0);
                            continue;
                        }
                        firstKnockEmptyCount = 0;
                        firstSychronized = true;
                    } catch (InvalidRecNumException irne) {
                        log.error("inseqencial rec_num: ", irne);
                        VSLogger.writeLocalLog(1, irne.getMessage(), null, oper.getSessionId(),
                                irne.getCode());
                        stop();
                        pLogoutAuto = true;
                        continue;
                    }
                }

                // Queued synchronous orders are sent before new rows are fetched; reaching this
                // point unblocked in a trade phase also counts as synchronised.
                if (!isBlocked() && isInTradePhase(phase)) {
                    checkAndOrderResubmit();
                    if (!firstSychronized) {
                        firstSychronized = true;
                    }
                }

                phase = ScheduleUtils.getTradingPhase();
                oper.getOperInfo().setWork(getWorkDesc(phase));
                oper.updateUI(6);
                // The phase is read again because the calls above can take long. Fetching happens
                // only in phases 1, 2 and 4 while not blocked; otherwise the pass sleeps, and the
                // warning level rises to 2 if this reader or the requester is blocked.
                if (!isBlocked() && isInTradePhase(phase)) {
                    fetchAndFeedOrders(isTdgwLoop());
                } else {
                    needSleep = true;
                    log.debug("NeedSleep: !(!isBlocked() && isInTradePhase(phase))");
                    // OPERATOR 阻塞状态 或者 REQUESTER 阻塞状态
                    if (isBlocked() || oper.getRequester().isBlocked()) {
                        oper.setWarningLevel(2);
                    }
                }
                oper.updateUI(0);
            } catch (InvalidTradingPhaseException itpe) {
                // 当交易相位为非交易相位时，对异步队列进行清空处理，以便于接下来切换交易相位时处理
                phase = ScheduleUtils.getTradingPhase();
                oper.getOperInfo().setWork(getWorkDesc(phase));
                oper.updateUI(6);
                log.info("Trading phase is switched off");
                // Leaving the trading phases mid-pass drains the async queue: orders already sent
                // once move to the synchronous queue, and the others are read again by rewinding
                // the cursor.
                processClearedQueueInBreak();
                needSleep = true;
                log.debug("NeedSleep: InvalidTradingPhaseException");
            } catch (SQLException e) {
                log.error("Unable to process orders: ", e);
                // Only a lost connection is acted on; if the connection is still available, the
                // error is logged and the next pass starts without a sleep.
                if (!dbAccessor.isConnectionAvailable()) {
                    String msg = "Database Error:" + e.getMessage();
                    if (oper.needShowSQLExceptionMsg()) {
                        VSLogger.writeLocalLog(3, "数据库错误：" + e.getMessage(), null,
                                oper.getSessionId());
                    } else {
                        log.error(oper.getSessionId() + " " + msg);
                    }
                    // Reconnects up to the configured number of times, closing the reader
                    // connection before each try. Success restarts the pass at once. Failure, a
                    // zero retry setting, or a refusal from the operator stops the session, with
                    // logout after the loop.
                    int dbRetryTimes = Configuration.getInstance().getDBRetryTimes();
                    if (dbRetryTimes > 0 && oper.needDbRetry()) {
                        oper.increaseDbRetryCount();
                        VSLogger.writeLocalLog(1, "尝试重连数据库", null, oper.getSessionId());
                        boolean flag = false;
                        for (int i = 0; i < dbRetryTimes; i++) {
                            dbAccessor.closeReader();
                            try {
                                dbAccessor.reconnectReader();
                                flag = true;
                                break;
                            } catch (SQLException sqle) {
                                log.error("Fail to reconnect the reader connection: ", sqle);
                            }
                        }
                        if (flag) {
                            VSLogger.writeLocalLog(1, "数据库重连成功", null, oper.getSessionId());
                            continue;
                        } else {
                            VSLogger.writeLocalLog(3, "数据库重连失败", null, oper.getSessionId());
                            oper.stopSession();
                            pLogoutAuto = true;
                        }
                    } else {
                        oper.stopSession();
                        pLogoutAuto = true;
                    }
                }
            } catch (Throwable t) {
                log.error("Unable to process orders: ", t);
                needSleep = true;
            } finally {
                // Sleeps only when the pass asked for it. Before the first synchronised order with
                // TDGW on, the sleep is skipped until two empty knocks in a row, so the other
                // source is tried first; once synchronised, every requested sleep is taken.
                if (needSleep) {
                    try {
                        if (!firstSychronized) {
                            if (!oper.getUserInfo().isEnableTdgwOrder() || (oper.getUserInfo().isEnableTdgwOrder() && firstKnockEmptyCount >= 2)) {
                                firstKnockEmptyCount = 0;
                                log.debug("sessionReader " + oper.getSessionId() + " sleep " + FETCH_ORDER_INTERVAL + "ms");
                                Thread.sleep(FETCH_ORDER_INTERVAL);
                            }
                        } else {
                            log.debug("sessionReader " + oper.getSessionId() + " sleep " + FETCH_ORDER_INTERVAL + "ms");
                            Thread.sleep(FETCH_ORDER_INTERVAL);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // stop() and terminated() run on every exit from the loop; logout follows only when the
        // loop itself decided to end the session.
        stop();
        terminated();
        if (pLogoutAuto) {
            oper.logout(Operator.LOGOUT_COD_UNKNOWN);
        }
    }

    /**
     * The OES maximum is always refreshed, the TDGW maximum only when TDGW orders are enabled.
     */
    private void refreshMaxSeqNum() throws SQLException {
        refreshMaxSeqNum(false);
        if (oper.getUserInfo().isEnableTdgwOrder()) {
            refreshMaxSeqNum(true);
        }
    }

    /**
     * Stores the table's current largest rec_num in the cursor's currMaxSeqNum, which the gap
     * checks compare against. A value below the one last recorded in OperatorInfo is logged as the
     * sequence running backwards, but the lower value is still recorded.
     */
    private void refreshMaxSeqNum(boolean tdgw) throws SQLException {
        int currMaxSeqNum = dbAccessor.getMaxRecNumFromOrdWth(tdgw);
        if (tdgw) {
            tdgwSeqNumInfo.currMaxSeqNum = currMaxSeqNum;
        } else {
            oesSeqNumInfo.currMaxSeqNum = currMaxSeqNum;
        }
        int operMaxRecNum = tdgw ? oper.getOperInfo().getTdgwMaxRecNum() : oper.getOperInfo().getMaxRecNum();

        if (currMaxSeqNum < operMaxRecNum) {
            VSLogger.writeLocalLog(2, "数据库中" + (tdgw ? dbAccessor.getTdgwRequestTable() : dbAccessor.getRequestTable()) + "表的最大序号出现倒流：当前内存中已记录的最大序号为[" + operMaxRecNum + "]，而数据库中的最大序号为[" + currMaxSeqNum + "]。请检查是否正在进行数据库其他操作。", null, oper.getSessionId());
        }
        if (tdgw) {
            oper.getOperInfo().setTdgwMaxRecNum(currMaxSeqNum);
            oper.updateUI(11);
        } else {
            oper.getOperInfo().setMaxRecNum(currMaxSeqNum);
            oper.updateUI(11);
        }
    }

    /**
     * Phases 1, 2 and 4 accept orders; every other value, including phase 3, does not.
     */
    private boolean isInTradePhase(int phase) {
        switch (phase) {
        case 1:
        case 2:
        case 4:
            return true;
        default:
            return false;
        }
    }

    /**
     * Maps a phase to the status text shown to the user and, as a side effect, drains the async
     * queue when phase 3 or 5 is entered. Comparing with the current work text makes the phase 3
     * drain happen once per entry; phase 5 drains again while the order queues are not empty. Once
     * the text is the stoppable one, it is kept whatever the phase.
     */
    private String getWorkDesc(int phase) {
        String work = "";
        switch (phase) {
        case -1:
            work = "等待开市";
            break;
        case 1:
        case 2:
        case 4:
            work = "开市";
            break;
        case 3:
            if (!"等待开市".equals(oper.getOperInfo().getWork())) {
                processClearedQueueInBreak();
            }
            work = "等待开市";
            break;
        case 5:
            // Phase 5 becomes stoppable only when both order queues are empty, the requester has
            // finished, the session writer is idle, and the broadcast and response queues are
            // idle.
            if (oper.isSynOrdQueueEmpty() && oper.isAsynOrdQueueEmpty()
                    && oper.getRequester().isFinished() && oper.getSesWriter().isIdle()
                    && BroadcastQueue.getInstance().isIdle() && ResponseQueue.getInstance().isIdle()) {
                work = "可停止";
                break;
            } else if (!"已闭市".equals(oper.getOperInfo().getWork()) || !oper.isSynOrdQueueEmpty()
                    || !oper.isAsynOrdQueueEmpty()) {
                processClearedQueueInBreak();
            }
            work = "已闭市";
            break;
        default:
        }

        if ("可停止".equals(oper.getOperInfo().getWork())) {
            work = "可停止";
        }
        return work;
    }

    private void fetchAndFeedOrders(boolean tdgw) throws InvalidTradingPhaseException, SQLException {

        SeqNumInfo seqNumInfo = tdgw ? tdgwSeqNumInfo : oesSeqNumInfo;
        // A cursor at Integer.MAX_VALUE cannot advance, so the call only sleeps.
        if (seqNumInfo.seqNum >= Integer.MAX_VALUE) {
            try {
                Thread.sleep(Configuration.getInstance().getSesReaderInterval());
            } catch (InterruptedException e) {
            }
            return;
        }

        int unit = Configuration.getInstance().getDbOrdFetchUnit();
        // Clamps the batch so that seqNum + unit stays within int range: with seqNum at MAX_VALUE
        // - 10 and unit 100, unit becomes 10.
        if (unit > Integer.MAX_VALUE - seqNumInfo.seqNum) {
            unit = Integer.MAX_VALUE - seqNumInfo.seqNum;
        }

        List<OrderReq> ordLst = getOrderReq(seqNumInfo.seqNum, unit, tdgw);
        if (ordLst == null || ordLst.isEmpty()) {
            // Empty batch: if the table's max is more than one past the cursor, rec_num seqNum+1
            // is reported as a gap (cursor 40, max 42 reports 41) and the warning level goes to 3.
            // Otherwise the reader sleeps. Because dbEmptyCount is shared by both sources, with
            // TDGW on it sleeps only on the second empty fetch in a row.
            dbEmptyCount++;
            // OrdGap检查
            if (seqNumInfo.currMaxSeqNum > seqNumInfo.seqNum + 1) {
                // 发出OrdGap通知
                triggerEvent(EventInfo.createPromptGapEvent(oper.getSessionId(), (seqNumInfo.seqNum + 1)));
                oper.setWarningLevel(3);
                if (Configuration.getInstance().getOrdGapAlarm()) {
                    UIUtil.beep();
                }
            } else {
                try {
                    if (!oper.getUserInfo().isEnableTdgwOrder()
                            || (oper.getUserInfo().isEnableTdgwOrder() && dbEmptyCount >= 2)) {
                        dbEmptyCount = 0;
                        Thread.sleep(Configuration.getInstance().getSesReaderInterval());
                    }
                } catch (InterruptedException e) {
                }
            }
            return;
        }

        dbEmptyCount = 0;
        int size = ordLst.size();
        log.debug(size + (tdgw ? " tdgw" : "") + " orders found from seq " + seqNumInfo.seqNum);
        OrderReq order = null;
        int iRecNum = 0;
        Iterator<OrderReq> it = ordLst.iterator();
        // Orders are fed strictly in rec_num order, and the synchronous queue is drained before
        // each one. A row whose rec_num is not seqNum+1 raises a gap event and ends the batch
        // without moving the cursor, so the next fetch retries from the same place.
        while (isRunning() && it.hasNext()) {
            checkAndOrderResubmit();
            order = it.next();
            iRecNum = Integer.parseInt(order.getDBRecNum());
            if (seqNumInfo.seqNum + 1 == iRecNum) {
                // Rows with status P count as already processed: they advance the cursor but are
                // not fed.
                if ("P".equalsIgnoreCase(order.getStatus())) {
                    log.info((tdgw ? " tdgw " : "") + "Order recnum = " + order.getRecNum()
                            + " has been processed for " + oper.getSessionId());
                } else {
                    feedOrder(order);
                }
                // The cursor moves only after feedOrder returns; if feedOrder throws
                // InvalidTradingPhaseException, the row is read again later.
                seqNumInfo.seqNum = Integer.parseInt(order.getDBRecNum());

            } else {
                // OrdGap检查
                // 发出OrdGap通知
                triggerEvent(EventInfo.createPromptGapEvent(oper.getSessionId(), (seqNumInfo.seqNum + 1)));
                oper.setWarningLevel(3);
                if (Configuration.getInstance().getOrdGapAlarm()) {
                    UIUtil.beep();
                }
                break;
            }
        }
    }

    /**
     * Valid orders go by phase. Trial orders go through feedTrial and continuous-trading orders
     * into the async feeder. In the ending phase, the async queue is first resubmitted
     * synchronously, then this order is sent synchronously. Orders carrying an error code are
     * rejected in any trading phase. Outside phases 1, 2 and 4 both paths throw, leaving the
     * cursor where it was.
     */
    private void feedOrder(OrderReq order) throws InvalidTradingPhaseException {
        if ("".equals(order.getOrdErrCode())) {
            order.setSessionid(oper.getSessionId());
            switch (ScheduleUtils.getTradingPhase()) {
            case 1:
                log.info("Trading phase is now trail");
                feedTrial(order);
                break;
            case 2:
                messageReceived(order);
                break;
            case 4:
                log.info("Trading phase is now ending");
                processClearedQueueInEnding();
                syncFeedOrder(order);
                break;
            default:
                throw new InvalidTradingPhaseException(order.getRecNum());
            }
        } else {
            switch (ScheduleUtils.getTradingPhase()) {
            case 1:
            case 2:
            case 4:
                rejectOrder(order, order.getOrdErrCode());
                break;
            default:
                throw new InvalidTradingPhaseException(order.getRecNum());
            }
        }
    }

    /**
     * Retries while GlobalOrderFeeder reports its queue full, sleeping twice per try. Only phases
     * 1 and 2 may keep waiting; any other phase throws so the caller can switch to its drain path.
     * If the reader stops meanwhile, the loop ends without queuing the order.
     */
    private void messageReceived(OrderReq msg) throws InvalidTradingPhaseException {
        while (isRunning()) {
            try {
                GlobalOrderFeeder.getInstance().onReqArrived(msg, oper.getIndex());
                break;
            } catch (QueueOverflowException e) {
                try {
                    Thread.sleep(SLEEP_SHORT_TIME_INTERVAL);
                } catch (InterruptedException ie) {
                }
                int phase = ScheduleUtils.getTradingPhase();
                if (phase != 1 && phase != 2) {
                    throw new InvalidTradingPhaseException(msg.getRecNum());
                }
                try {
                    Thread.sleep(SLEEP_SHORT_TIME_INTERVAL);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Within one trade period, the first order of each set is sent synchronously and the period is
     * then recorded for that set; later orders of the set in that period go to the async queue.
     * For example, in period 3 with the set last marked 2, the order is sent synchronously and the
     * set is marked 3, so the next order of that set is queued. A negative stored value also
     * forces the synchronous path.
     */
    private void feedTrial(OrderReq req) throws InvalidTradingPhaseException {
        int periodNum = ScheduleUtils.getTradePeriodNum();
        int passedPeriodNumBySet = LegacyEngine.getInstance().getPassedPeriodNumBySet(req.getSetId());
        if (passedPeriodNumBySet < 0 || passedPeriodNumBySet != periodNum) {
            syncFeedOrder(req);
            log.debug("Sync Trial Order[recnum=" + req.getRecNum() + ", stock=" + req.getStock() + ", setId="
                    + req.getSetId() + "] Feeded!");
            LegacyEngine.getInstance().setPassedPeriodNumBySet(req.getSetId(), periodNum);
        } else {
            messageReceived(req);
            log.debug("Add Trial Order[recnum=" + req.getRecNum() + ", stock=" + req.getStock() + ", setId="
                    + req.getSetId() + "] into Async queue! ");
        }
    }

    /**
     * Takes the orders out of the async queue, splits them by source keeping queue order, and
     * resubmits them synchronously, TDGW first. blockAndClearQueue pauses the reader; it is
     * resumed here on success or in the helper on failure.
     */
    private void processClearedQueueInEnding() throws InvalidTradingPhaseException {
        OrderReq[] reqs = blockAndClearQueue();

        List<OrderReq> oesList = new ArrayList<OrderReq>();
        List<OrderReq> tdgwList = new ArrayList<OrderReq>();

        if (reqs != null && reqs.length > 0) {
            for (int i = 0; i < reqs.length; i++) {
                if (reqs[i].isTdgwOrderFlag()) {
                    tdgwList.add(reqs[i]);
                } else {
                    oesList.add(reqs[i]);
                }
            }
        }

        processClearedQueueInEnding(tdgwList, true);
        processClearedQueueInEnding(oesList, false);
        oper.resumeReader();
    }

    /**
     * Rewinds the cursor to just before the first queued order, then advances it after each
     * synchronous send, so a throw leaves it on the last order sent. The reader is resumed before
     * rethrowing, because the caller's resume is then skipped.
     */
    private void processClearedQueueInEnding(List<OrderReq> ordList, boolean tdgw) throws InvalidTradingPhaseException {
        SeqNumInfo seqNumInfo = tdgw ? tdgwSeqNumInfo : oesSeqNumInfo;

        if (!ordList.isEmpty()) {
            seqNumInfo.seqNum = Integer.parseInt(ordList.get(0).getDBRecNum()) - 1;
            for (OrderReq req : ordList) {
                try {
                    syncFeedOrder(req);
                } catch (InvalidTradingPhaseException e) {
                    oper.resumeReader();
                    throw e;
                }
                seqNumInfo.seqNum = Integer.parseInt(req.getDBRecNum());
            }
        }
    }

    /**
     * Pauses the reader before taking the operator lock and draining the async queue; callers must
     * resume the reader afterwards.
     */
    private OrderReq[] blockAndClearQueue() {
        OrderReq[] alRes = null;
        oper.pauseReader();
        synchronized (oper) {
            // 清空异步队列并取出其中所有消息
            alRes = oper.clearAsynOrdQueue();
            log.info(oper.getSessionId() + " blocked and cleared queue: " + alRes.length + " messages");
        }
        return alRes;
    }

    /**
     * Walking the array from its end, each source's list holds orders newest first. Orders already
     * sent at least once go to the synchronous queue, and unsent ones are read again later by
     * rewinding the cursor. When the market has closed, everything left in the synchronous queue
     * is rejected with 204.
     */
    private void processClearedQueueInBreak() {
        OrderReq[] queue = blockAndClearQueue();
        List<OrderReq> oesList = new ArrayList<OrderReq>();
        List<OrderReq> tdgwList = new ArrayList<OrderReq>();

        for (int i = queue.length - 1; i >= 0; i--) {
            if (queue[i].isTdgwOrderFlag()) {
                tdgwList.add(queue[i]);
            } else {
                oesList.add(queue[i]);
            }
        }

        processClearedQueueInBreak(tdgwList, true);
        processClearedQueueInBreak(oesList, false);

        if (ScheduleUtils.isMarketClosed()) {
            // 如果市场已闭市，则拒绝同步队列中剩余的消息
            while (!oper.isSynOrdQueueEmpty()) {
                OrderReq req = oper.pollSynOrdQueue();
                rejectOrder(req, "204");
            }
        }
        oper.resumeReader();
    }

    private void processClearedQueueInBreak(List<OrderReq> ordList, boolean tdgw) {
        SeqNumInfo seqNumInfo = tdgw ? tdgwSeqNumInfo : oesSeqNumInfo;

        // min starts at the cursor and drops to one below the smallest unsent rec_num. With cursor
        // 120 and unsent orders 110 and 105, the cursor becomes 104, so rows from 105 on are
        // fetched again.
        if (!ordList.isEmpty()) {
            int min = seqNumInfo.seqNum;
            for (OrderReq req : ordList) {
                if (req.getSentCount() > 0) {
                    oper.jumpSynOrdQueue(req);
                    log.info(oper.getSessionId() + (tdgw ? " tdgw" : "") + " moves order "
                            + req.getRecNum() + " to the synchronization queue");
                } else {
                    // 记下最小的需要进行重新处理的委托
                    int rec = Integer.parseInt(req.getDBRecNum());
                    if (rec - 1 < min) {
                        min = rec - 1;
                    }
                }
            }
            // 取刷单前的最小序号和数据库读队列扫描的序号二者中较小者
            if (min < seqNumInfo.seqNum) {
                seqNumInfo.seqNum = min;
            }
        }

        log.info(oper.getSessionId() + (tdgw ? " tdgw" : "") + " releases queue in the break phase, seqNum->" + seqNumInfo.seqNum);
    }

    /**
     * Sends one order synchronously until it is accepted, rejected, or the phase leaves trading.
     * Timeouts and connection errors retry. An invalid request is rejected with its own code when
     * the error type is 3 and it has one, otherwise with 10000, and false is returned. A success,
     * or an error code outside the retry list, is inserted and true is returned; listed codes
     * raise sentCount, log and sleep before the next try.
     */
    private boolean syncFeedOrder(OrderReq req) throws InvalidTradingPhaseException {
        SynchronizeRequester synRequester = null;
        boolean retryFlag = false;
        String sessionId = req.getSessionid();
        while (isRunning()) {
            // Outside the trading phase, sentCount is reset before the exception is thrown.
            if (!ScheduleUtils.isTradingPhase()) {
                req.clearSentCount();
                throw new InvalidTradingPhaseException(req.getRecNum());
            }
            retryFlag = false;
            try {
                if (synRequester == null) {
                    // One requester is built per order and reused for every retry.
                    synRequester = new SynchronizeRequester(req);
                }
                synRequester.submitAndRecv();
            } catch (TimeOutException toe) {
                log.warn("Synchronization mode " + sessionId + "[" + req.getRecNum()
                        + "] failed(timeout), retry later: ", toe);
                retryFlag = true;
            } catch (ConnException ce) {
                log.warn("Synchronization mode " + sessionId + "[" + req.getRecNum()
                        + "] failed(connection error), retry later: ", ce);
                retryFlag = true;
            } catch (InvalidReqException ire) {
                log.error("Invalid OrderReq: " + ire.getMessage());
                if (ire.getErrorType() == 3 && !"".equals(req.getOrdErrCode())) {
                    rejectOrder(req, req.getOrdErrCode());
                } else {
                    rejectOrder(req, "10000");
                }
                return false;
            }

            if (!retryFlag
                    && (synRequester.execStatus() || synRequester.errorCode() != 11246
                            && synRequester.errorCode() != 10756 && synRequester.errorCode() != 508
                            && synRequester.errorCode() != 507 && synRequester.errorCode() != 13300
                            && synRequester.errorCode() != 13306 && synRequester.errorCode() != 13312
                            && synRequester.errorCode() != 10008)) {
                synRequester.insert();
                return true;
            }
            req.addOneSentCount();
            // With sentCount from 1 to 10 every failure is logged; after that only at 100, 200 and
            // so on.
            if (req.getSentCount() <= RESENT_LOG_TIMES || req.getSentCount() % RESENT_LOG_DIVISOR == 0) {
                log.info(req.toString() + " received failed response and complCod =  "
                        + synRequester.errorCode() + ", SentCount = " + req.getSentCount());
            }
            try {
                Thread.sleep(Configuration.getInstance().getSynPeriodInterval());
            } catch (InterruptedException ex) {
                // Ignore
            }
        }
        return true;
    }

    /**
     * Drains the operator's synchronous queue with the handler for the current phase, reading the
     * phase again before each step. If anything is still queued at the end, it throws
     * InvalidTradingPhaseException so that run() drains the async queue as for a break.
     */
    private void checkAndOrderResubmit() throws InvalidTradingPhaseException, SQLException {
        if (oper.isSynOrdQueueEmpty()) {
            return;
        }

        // 试算时段
        if (ScheduleUtils.getTradingPhase() == 1) {
            processSyncInTrial();
        }

        if (oper.isSynOrdQueueEmpty()) {
            log.debug(oper.getSessionId() + ": enters asynchonism mode");
            return;
        }
        // 连续交易时段
        if (ScheduleUtils.getTradingPhase() == 2) {
            processSyncInTrade();
        }
        if (oper.isSynOrdQueueEmpty()) {
            log.debug(oper.getSessionId() + ": enters asynchonism mode");
            return;
        }
        // 收市时段
        if (ScheduleUtils.getTradingPhase() == 4) {
            processSyncInEnding();
        }
        if (oper.isSynOrdQueueEmpty()) {
            log.debug(oper.getSessionId() + ": enters asynchonism mode");
            return;
        }
        throw new InvalidTradingPhaseException("synOrdList is not empty");
    }

    /**
     * Needs a non-empty list, since the first element is read before any check; callers reach it
     * only when the synchronous queue is not empty. Each order goes through feedTrial and is then
     * removed from both the list and the queue, stopping when the phase leaves 1.
     */
    private void processSyncInTrial() throws InvalidTradingPhaseException {
        List<OrderReq> reqList = oper.getCurrentSynOrdList();
        OrderReq req = null;
        do {
            req = reqList.get(0);
            feedTrial(req);
            reqList.remove(0);
            oper.pollSynOrdQueue();
            // 当前交易时段并没有变化，继续执行
        } while (reqList.size() > 0 && ScheduleUtils.getTradingPhase() == 1);

        log.info(oper.getSessionId() + " goes over the synchronization queue in trial period, "
                + reqList.size() + " left");
        reqList.clear();
        reqList = null;
    }

    /**
     * First sends the queue head synchronously until one order is accepted; a rejected head is
     * dropped and the next is tried. The rest go to the async feeder, each with sentCount raised,
     * while the phase stays 2. If the feeder gives up because the phase became 4, the loop stops
     * and the remaining orders stay queued for processSyncInEnding.
     */
    private void processSyncInTrade() throws SQLException, InvalidTradingPhaseException {
        boolean syncNext = true;

        while (syncNext && !oper.isSynOrdQueueEmpty()) {
            OrderReq req = oper.peekSynOrdQueue();
            try {
                syncNext = !syncFeedOrder(req);
            } catch (InvalidTradingPhaseException itpe) {
                // After the close, the failing head is rejected with 204 and removed; otherwise it
                // stays at the head for the next attempt.
                if (ScheduleUtils.isMarketClosed()) {
                    rejectOrder(req, "204");
                    oper.pollSynOrdQueue();
                }
                throw itpe;
            }

            oper.pollSynOrdQueue();

        }

        OrderReq req = null;
        int phase = ScheduleUtils.getTradingPhase();
        if (phase != 2) {
            return;
        }
        List<OrderReq> tmpList = oper.getCurrentSynOrdList();
        while (tmpList.size() > 0) {
            req = tmpList.get(0);
            req.addOneSentCount();
            try {
                messageReceived(req);
            } catch (InvalidTradingPhaseException itpe) {
                if (ScheduleUtils.getTradingPhase() == 4) {
                    break;
                } else {
                    throw itpe;
                }
            }

            tmpList.remove(0);
            oper.pollSynOrdQueue();
            if (ScheduleUtils.getTradingPhase() != 2) {
                break;
            }
        }

        log.info(oper.getSessionId() + " goes over the synchronization queue in trade period, "
                + tmpList.size() + " left");
        tmpList.clear();
        tmpList = null;
    }

    /**
     * Sends every queued order synchronously while the phase is 4, removing each after its send.
     * If a send fails because the phase changed, the order stays queued, unless the market has
     * closed; then it is rejected with 204 and removed.
     */
    private void processSyncInEnding() throws SQLException, InvalidTradingPhaseException {
        List<OrderReq> tmpList = oper.getCurrentSynOrdList();
        OrderReq tmpReq = null;
        while (tmpList.size() > 0) {
            tmpReq = tmpList.get(0);
            try {
                syncFeedOrder(tmpReq);
            } catch (InvalidTradingPhaseException itpe) {
                if (ScheduleUtils.isMarketClosed()) {
                    rejectOrder(tmpReq, "204");
                    tmpList.remove(0);
                    oper.pollSynOrdQueue();
                }
                throw itpe;
            }

            tmpList.remove(0);
            oper.pollSynOrdQueue();
            if (ScheduleUtils.getTradingPhase() != 4) {
                break;
            }
        }

        log.info(oper.getSessionId() + " goes over the synchronization queue in ending period, "
                + tmpList.size() + " left");
        tmpList.clear();
        tmpList = null;
    }

    /**
     * Finds the first order at the cursor not marked P, reading one row at a time and moving the
     * cursor past processed rows. An empty read returns false and reports a gap only when the
     * cursor is past zero and the table's max is more than one ahead. The order found must have
     * rec_num of 1 or more; it is sent synchronously and the cursor is set to it. If the send
     * throws, the cursor stays before it.
     */
    private boolean processSync4FstOdr(boolean tdgw) throws InvalidTradingPhaseException, SQLException, InvalidRecNumException {
        SeqNumInfo seqNumInfo = tdgw ? tdgwSeqNumInfo : oesSeqNumInfo;
        int minRecNum;
        List<OrderReq> ordLst;
        while (true) {
            if (seqNumInfo.seqNum >= Integer.MAX_VALUE) {
                return false;
            }
            ordLst = getOrderReq(seqNumInfo.seqNum, 1, tdgw);
            if (ordLst.isEmpty()) {
                if (seqNumInfo.seqNum > 0 && seqNumInfo.currMaxSeqNum > seqNumInfo.seqNum + 1) {
                    triggerEvent(EventInfo.createPromptGapEvent(oper.getSessionId(), (seqNumInfo.seqNum + 1)));
                    oper.setWarningLevel(3);
                    if (Configuration.getInstance().getOrdGapAlarm()) {
                        UIUtil.beep();
                    }
                }

                return false;
            }
            if (!"P".equalsIgnoreCase(ordLst.get(0).getStatus())) {
                break;
            }
            log.info("Order recnum = " + ordLst.get(0).getRecNum() + " has been processed for "
                    + oper.getSessionId());
            seqNumInfo.seqNum = Integer.parseInt(ordLst.get(0).getDBRecNum());
        }

        minRecNum = Integer.parseInt(ordLst.get(0).getDBRecNum());
        checkMinRecNum(minRecNum);
        boolean result = syncFeedOrder(ordLst.get(0));
        seqNumInfo.seqNum = minRecNum;
        return result;
    }

    /**
     * Builds the legacy invalid-record field list for the code and writes it as data type O, to
     * the TDGW or OES side according to the order's flag.
     */
    public void rejectOrder(OrderReq orderReq, String code) {

        log.info(orderReq.getSessionid() + " Rejection, rec_num=" + orderReq.getRecNum());
        char dataType = 'O';
        List<FieldInfo> dataList = null;
        dataList = FieldMapping.getInstance().toLegacyInvalidList("Invalid", orderReq, code);
        oper.getSesWriter().updateData(dataType, dataList, orderReq.isTdgwOrderFlag());
    }

    /**
     * Moves a cursor directly; the next fetch for that source starts at seqNum + 1.
     */
    public void setSeqNum(int seqNum, boolean tdgw) {
        if (tdgw) {
            tdgwSeqNumInfo.seqNum = seqNum;
        } else {
            oesSeqNumInfo.seqNum = seqNum;
        }
    }

    @Override
    protected Operator getOperator() {
        return oper;
    }

    @Override
    public String getName() {
        return THREAD_NAME_PREFIX + oper.getSessionId();
    }

    /**
     * Column names used to read request rows; the operator's branch-id and bcan setting is passed
     * along to choose the column set.
     */
    private String[] getReqColumnMeta() {
        return BusinessConstant.columns(REQ_COLUMNS, oper.getBranchIdAndBcanAvailable()).toArray(new String[0]);
    }

    public static int getFetchOrderInterval() {
        return FETCH_ORDER_INTERVAL;
    }

    @Override
    public DumpPiece outputDumpPiece() {
        final String prex = oper.getSessionId() + "-" + getClass().getSimpleName() + "-";
        DumpPiece dp = new DumpPiece();
        dp.putProperty(prex + "isRunning", isRunning());
        dp.putProperty(prex + "isBlocked", isBlocked());
        dp.putProperty(prex + "isTerminated", isTerminated());
        dp.putProperty(prex + "seqNum", oesSeqNumInfo.seqNum);
        dp.putProperty(prex + "currMaxSeqNum", oesSeqNumInfo.currMaxSeqNum);
        if (oper.getUserInfo().isEnableTdgwOrder()) {
            dp.putProperty(prex + "tdgwSeqNum", tdgwSeqNumInfo.seqNum);
            dp.putProperty(prex + "tdgwCurrMaxSeqNum", tdgwSeqNumInfo.currMaxSeqNum);
        }
        return dp;
    }

    /**
     * Per-source cursor: seqNum is the last rec_num consumed, and the next fetch starts after it;
     * currMaxSeqNum is the table's largest rec_num at the last refresh, used by the gap checks.
     */
    public class SeqNumInfo {
        private int seqNum = 0;
        private int currMaxSeqNum = 0;
    }
}
