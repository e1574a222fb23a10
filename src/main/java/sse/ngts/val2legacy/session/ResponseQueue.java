/*
 * Serialises order responses onto one worker thread, which turns each into legacy field data and
 * writes it through the owning operator's session writer. Callers hand messages to insert, which
 * pauses that operator's reader once the queue reaches the configured ceiling; the worker resumes
 * it after a message once the queue has drained to the floor size. Each message goes through
 * preCheck, then is routed by its success status and, for failures, by error code to resubmission
 * handling, the operator's sync queue or an error record. The single shared instance registers
 * with the internal monitor and reports its state in dumps.
 */
package sse.ngts.val2legacy.session;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.common.dispose.Disposable;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.dataaccess.jsql.SessionWriter;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.internalmonitor.DumpPiece;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorListener;
import sse.ngts.val2legacy.internalmonitor.InternalMonitorManager;

/**
 * Queues response messages and processes them on its own thread.
 */

public class ResponseQueue implements BusinessConstant, Runnable,InternalMonitorListener,Disposable {
    private Logger log = Logger.getLogger("ResponseQueue");
    /**
     * Created lazily by getInstance; because the constructor starts the worker thread, the first
     * getInstance call also starts processing.
     */
    private static ResponseQueue instance = null;
    //market order ord type
    private static final int PHASE_MARKET_TO_LIMIT = 1;
    /**
     * Chosen from the first letter of the request's OW flag: N, B or C gives market-to-limit, M
     * gives market; only the market phase switches to a different mapping element.
     */
    private static final int PHASE_MARKET = 2;

    /**
     * Created without a capacity, so offer in insert always accepts the message; the size limits
     * only pause and resume readers.
     */
    private LinkedBlockingQueue<IResponseReceived> respQueue = null;
    private boolean isRunning = false;

    /**
     * Matches one or more zeros followed by 0 or 1, so "0000" and "0001" count as success while
     * "0002" or a lone "1" do not.
     */
    private static Pattern patternOrgCompSucc = Pattern.compile("0+(0|1)");

    /*
     * 正在处理一条响应消息时为true
     */
    private boolean processing = false;

    public static ResponseQueue getInstance() {
        if (instance == null) {
            instance = new ResponseQueue();
        }
        return instance;
    }

    private ResponseQueue() {
        respQueue = new LinkedBlockingQueue<IResponseReceived>();
        // The worker begins taking messages at once; run sets isRunning itself, so start is not
        // needed before messages are processed.
        new Thread(this, "ResponseQueue").start();// start this thread

        //同时注册到InternalMonitor，以输出相应的信息
        InternalMonitorManager.addListener(this);
    }

    @Override
    public void run() {
        isRunning = true;
        IResponseReceived rr = null;
        while (isRunning) {
        	// Cleared before the blocking take so that isIdle reports true while the worker waits
        	// on an empty queue.
        	processing = false;
            try {
                rr = respQueue.take();

                processing = true;

                if (rr != null) {
                    // Runs before the success or failure split, so accounts for RIDs 161, 162 and
                    // 144 are released whatever the outcome.
                    preCheck(rr);
                    if (rr.execStatus()) {
                        processSuccessResponse(rr);
                    } else {
                        processFailResponse(rr);
                    }
                }
            } catch (Throwable e) {
                log.error("Fail to process response in the queue: ", e);
            } finally {
            	// Runs even when handling threw, so a reader paused by insert can still be
            	// resumed; the operator is found by the request's operator index, the same lookup
            	// insert uses to pause it.
            	Operator oper = rr == null || rr.getOrderReq() == null ? null
            			: LegacyEngine.getInstance().getOperByIndex(rr.getOrderReq().getOperIndex());
            	if(oper != null && oper.isReaderBlocked() && 
            			respQueue.size()<=Configuration.getInstance().getRespQueueFloorSize()){
            		oper.resumeReader();
            		log.info("Unblock "+oper.getSessionId()+" when the response queue has vacancy");
            	}
            }
        }
        processing = false;
        isRunning = false;
    }

    /**
     * Looks the operator up by session id and tells its requester to release the request's
     * account.
     */
    private void preCheck(IResponseReceived rr) {
		String rid = rr.getMapElement().getRID();
    	if ("161".equals(rid)||"162".equals(rid)||"144".equals(rid)) {
    		Operator oper = LegacyEngine.getInstance()
            .getOperBySesId(rr.getSessionId());
    		oper.getRequester().releaseAcc(rr.getOrderReq().getAcc());
    	}
	}

	private void processSuccessResponse(IResponseReceived rr)
            throws SQLException, QueueOverflowException, ConnException {
        String rid = rr.getMapElement().getRID();
        // RIDs 106 and 338 go through the order path, which may swap in a market mapping element;
        // every other successful RID is mapped with its own element.
        if ("106".equals(rid)||"338".equals(rid)) {
            handleSuccessfulNormalOrder(rr);
        } else {
            saveSuccessfulResponse(rr);
        }
    }

    private void handleSuccessfulNormalOrder(IResponseReceived rr)
            throws SQLException {
        char dataType = 'O';
        Operator oper = LegacyEngine.getInstance()
                .getOperBySesId(rr.getSessionId());
        if (oper == null) {
            return;
        }
        SessionWriter sesWriter = oper.getSesWriter();
        List<FieldInfo> dataList = null;
        //市场报价特殊处理
        int ordTypePhase = 0;
        OrderReq orderReq = rr.getOrderReq();
        if(orderReq != null){
        	String owflag = orderReq.getOWFlag();
        	if(owflag != null){
        		if (owflag.startsWith("N") || owflag.startsWith("B")||owflag.startsWith("C")) {
        		      ordTypePhase = PHASE_MARKET_TO_LIMIT;
        		    } else if (owflag.startsWith("M")) {
        		      ordTypePhase = PHASE_MARKET;
        		    }
        	}
        }
        // For a market request RID 106 maps with MARKET.ORD and RID 338 with SMARKET.ORD; if no
        // element is found, dataList stays null and is passed as such to updateData.
        if(ordTypePhase==PHASE_MARKET){
            //市场报价响应，需要特殊的映射关系
            MainMapElement mme = null;
            String rid = rr.getMapElement().getRID();
            if (rid.equals("106")) {
            	mme = MainMapping.getInstance().searchMainMapElementByFuncKey("MARKET.ORD");
            } else if (rid.equals("338")) {
            	mme = MainMapping.getInstance().searchMainMapElementByFuncKey("SMARKET.ORD");
            }
            if(null !=mme){
            	dataList = FieldMapping.getInstance().toLegacyList(mme, rr.getResponseData(),rr.getOrderReq());
            }
        }else{
        	dataList = FieldMapping.getInstance().toLegacyList(rr.getMapElement(), rr.getResponseData(),
                    rr.getOrderReq());
        }

        sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());
    }

    private void processFailResponse(IResponseReceived rr)
            throws SQLException, QueueOverflowException, ConnException {
        String rid = rr.getMapElement().getRID();
        // Error code 11270 means a resubmission, the listed codes send the request to the
        // operator's sync queue, and any other code is written as an error record.
        if (rr.errorCode() == 11270) {
            handleResubmission(rr, rid);
        } else {
            if (rr.errorCode() == 11246
                    || rr.errorCode() == 10756
                    || rr.errorCode() == 508
                    || rr.errorCode() == 507
                    || rr.errorCode() == 13300
                    || rr.errorCode() == 13306
                    || rr.errorCode() == 13312
                    || rr.errorCode() == 10008) {
                log.info(rr.getOrderReq().toString()
                        + " received failed response and complCod =  "
                        + rr.errorCode() + ", SentCount = "
                        + rr.getOrderReq().getSentCount());
                // need sync values call
                handleSyncResponse(rr, rid);
            } else {
                saveFailResponse(rr);
            }
        }
    }

    /**
     * 处理重发响应，按原完成码更新订单数据
     *
     * @param rr
     * @param rid
     * @throws SQLException
     */
    private void handleResubmission(IResponseReceived rr, String rid)
            throws SQLException {
        // Parses the response with the R.ORD element and then decides from the original completion
        // code it carries whether to write an error record or the resubmitted values.
        log.info("Order Resubmission ,rec_num=" + rr.getOrderReq().getRecNum());
        MainMapElement resMme =
                MainMapping.getInstance().searchMainMapElementByFuncKey("R.ORD");
        Map<String, String> resubmitMap = FieldMapping.getInstance()
                .parseValuesResp(resMme, rr.getResponseData());
        char dataType = 'O';
        List<FieldInfo> dataList = null;
        if (resubmitMap == null) {
            log.error("Resubmit Map is null in resubmission");
            return;
        }

        //resubmit responses may carry an error comp code
        String orgComplCod = resubmitMap.get("orgComplCod");
        orgComplCod = orgComplCod == null ? null : orgComplCod.trim();
        if (orgComplCod == null) {
            log.error("OrgComplCod is null in resubmission");
            return;
        }

        Operator oper = LegacyEngine.getInstance()
                .getOperBySesId(rr.getSessionId());
        SessionWriter sesWriter = oper.getSesWriter();
        // A code outside the success pattern is translated to a legacy error code and written as
        // an invalid record, ending the handling here.
        if (!patternOrgCompSucc.matcher(orgComplCod).matches()) {

            String errorCode = MainMapping.getInstance().getLegacyErrCodByComplCode(orgComplCod);
            dataList = FieldMapping.getInstance().toLegacyInvalidListAsHost(resMme,
                            rr.getOrderReq(), errorCode);
            sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());
            return;
        }

        if ("106".equals(rid)||"338".equals(rid)) {
            //市场报价响应，需要特殊的映射关系
        	  int ordTypePhase = 0;
              OrderReq orderReq = rr.getOrderReq();
              if(orderReq != null){
              	String owflag = orderReq.getOWFlag();
              	if(owflag != null){
              		  if (owflag.startsWith("N") || owflag.startsWith("B")||owflag.startsWith("C")) {
              		  	ordTypePhase = PHASE_MARKET_TO_LIMIT;
              		   } else if (owflag.startsWith("M")) {
              			  ordTypePhase = PHASE_MARKET;
              		   }
              	}
              }
              if(ordTypePhase==PHASE_MARKET){
              	String ordrExeQty = resubmitMap.get("ordrCnclQty");
              	// A leading minus marks a quantity that is subtracted from the order quantity:
              	// with order qty 1000 and "-300" the cancel quantity becomes 700; without the
              	// minus it is forced to "0".
              	if(ordrExeQty.startsWith("-")) {
              		ordrExeQty = ordrExeQty.substring(1);
              		resubmitMap.put("ordrCnclQty",
                        new BigDecimal(orderReq.getQty()).subtract(
                                new BigDecimal(ordrExeQty)).toString());
              	} else {
              		resubmitMap.put("ordrCnclQty", "0");
              	}
              }
            if(ordTypePhase==PHASE_MARKET){
            	MainMapElement mme = MainMapping.getInstance().searchMainMapElementByFuncKey("MARKET.ORD");
            	if(null != mme){
					dataList = FieldMapping.getInstance().toLegacyList(mme,
							resubmitMap, rr.getOrderReq());
				}
            }else{
            	dataList = FieldMapping.getInstance().toLegacyList(
                    resMme, resubmitMap, rr.getOrderReq());
            }

            sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());
        } else if ("108".equals(rid)) {

            // RID 108 uses the RC.ORD element with the parsed values unchanged.
            MainMapElement mme = MainMapping.getInstance()
                    .searchMainMapElementByFuncKey("RC.ORD");
            dataList = FieldMapping.getInstance().toLegacyList(mme, resubmitMap,
                    rr.getOrderReq());
            sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());
        } else if ("129".equals(rid)) {
            OrderReq req = rr.getOrderReq();
            String nonTrdTyp = InqCommonRef.getInstance().getNonTrdType(req);

            // For RID 129 an OD non-trade type records a zero cancel quantity; any other type
            // records the full order quantity.
            if (nonTrdTyp != null && nonTrdTyp.equals("OD")) {

                resubmitMap.put("ordrCnclQty", "0");

            } else {

                resubmitMap.put("ordrCnclQty", req.getQty());
            }

            MainMapElement mme = MainMapping.getInstance()
                    .searchMainMapElementByFuncKey("RC.ORD");
            dataList = FieldMapping.getInstance().toLegacyList(mme, resubmitMap,
                    req);
            sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());

        } else if ("139".equals(rid)) {
            // RID 139 always records the full order quantity as cancelled before mapping with
            // RC.ORD.
            resubmitMap.put("ordrCnclQty", rr.getOrderReq().getQty());
            MainMapElement mme = MainMapping.getInstance()
                    .searchMainMapElementByFuncKey("RC.ORD");
            dataList = FieldMapping.getInstance().toLegacyList(mme, resubmitMap,
                    rr.getOrderReq());
            sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());
        } else {
            dataList = FieldMapping.getInstance().toLegacyList(
                    resMme, resubmitMap, rr.getOrderReq());
            sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());
        }
    }

    /**
     * 需要同步的错误码，将该订单存入同步队列
     *
     * @param rr
     * @param rid
     * @throws SQLException
     */
    private void handleSyncResponse(IResponseReceived rr, String rid)
            throws SQLException {
        // Writes nothing itself; the request is handed to its operator's sync queue for later
        // handling.
        Operator oper = LegacyEngine.getInstance()
                .getOperByIndex(rr.getOrderReq().getOperIndex());
        oper.offerSynOrdQueue(rr.getOrderReq());
    }

    /**
     * 保存失败的回报
     *
     * @param rr
     * @throws SQLException
     */
    private void saveFailResponse(IResponseReceived rr) throws SQLException {
        char dataType = 'O';
        // The numeric error code is turned into a string so it can be looked up as a completion
        // code for its legacy equivalent.
        String errorCode = MainMapping.getInstance().getLegacyErrCodByComplCode(rr.errorCode() + "");
        List<FieldInfo> dataList = FieldMapping.getInstance().toLegacyInvalidListAsHost(
                        rr.getMapElement(), rr.getOrderReq(),
                        errorCode);
        Operator oper = LegacyEngine.getInstance().getOperBySesId(rr.getSessionId());
        SessionWriter sesWriter = oper.getSesWriter();
        sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());
    }

    private void saveSuccessfulResponse(IResponseReceived rr)
            throws SQLException {
        char dataType = 'O';
        Operator oper = LegacyEngine.getInstance()
                .getOperBySesId(rr.getSessionId());
        SessionWriter sesWriter = oper.getSesWriter();
        List<FieldInfo> dataList = FieldMapping.getInstance().
        		toLegacyList(rr.getMapElement(), rr.getResponseData(),rr.getOrderReq());
        sesWriter.updateData(dataType, dataList, rr.getOrderReq().isTdgwOrderFlag());
    }

    /**
     * Only set the loop flag; the loop checks it after take returns, so a worker waiting on an
     * empty queue keeps waiting until the next message arrives.
     */
    public void start() {
        isRunning = true;
    }

    public void stop() {
        isRunning = false;
    }

    public void insert(IResponseReceived rr) {
        // At or above the ceiling the message's operator has its reader paused, but the message is
        // still queued; run resumes the reader once the size falls to the floor.
        if (respQueue.size() >= Configuration.getInstance().getRespQueueCeilingSize()){
        	Operator oper = LegacyEngine.getInstance().getOperByIndex(rr.getOrderReq().getOperIndex());
        	oper.pauseReader();
        	log.info("Block "+oper.getSessionId()+" when the response queue is full");
        }
        respQueue.offer(rr);
    }
    /**
     * True only when nothing is queued and the worker is not between take and the end of handling
     * a message.
     */
    public boolean isIdle(){
    	return respQueue.size()==0 && !processing;
    }

    @Override
    public DumpPiece outputDumpPiece() {
    	String prex = "ResponseQueue-";
    	DumpPiece dp = new DumpPiece();
    	dp.putProperty(prex+"isRunning", isRunning);
    	dp.putProperty(prex+"isIdle", isIdle());
    	dp.putProperty(prex+"processing", processing);
    	dp.putProperty(prex+"respQueue.size", respQueue.size());
		return dp;
	}
    @Override
	public void dispose() {
		// Only removes the queue from the monitor listeners; the worker loop is governed
		// separately by stop.
		InternalMonitorManager.removeListener(this);
	}
}
