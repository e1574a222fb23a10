/*
 * Builds the request for a synchronising call, either from an order request or from a prepared RID
 * and byte payload, and exposes the values the callback framework reads through its getters. The
 * order constructor validates first and throws instead of building when an error code results.
 */
package sse.ngts.val2legacy.session;

import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.mapping.FieldMapping;
import sse.ngts.val2legacy.data.mapping.MainMapElement;
import sse.ngts.val2legacy.data.mapping.MainMapping;
import sse.ngts.val2legacy.data.validation.Validation;
import sse.ngts.val2legacy.exception.InvalidReqException;

/**
 * 同步入库调用
 *
 */
public class SynchronizeValuesCall extends AbstractCallback {
    private short RID;
    /**
     * Defaults kept only by the raw constructor; the order constructor overwrites setId and isix
     * from the request.
     */
    private short setId = 992;
    private short isix = 0;
    private long resubmitNo;
    private byte[] reqData;
    private String sessionId;

    private MainMapElement mme = null;
    /**
     * Appended to the session id in getName; stays empty for the raw constructor, so the name is
     * then just the session id.
     */
    private String postfix = "";

    public SynchronizeValuesCall(OrderReq req) throws InvalidReqException {
        String errCodeStr = req.getOrdErrCode();

        // 尚无错误码的指令在这里做validation
        if (errCodeStr == null || errCodeStr.equals("")) {
            Validation validation = Validation.getInstance();

            errCodeStr = validation.getValidation(req);
        }

        this.postfix = "_" + req.getRecNum();
        this.mme = null;

        // The error code is stored back on the request before the exception is thrown, so callers
        // can read it from the request.
        if (errCodeStr != null && !errCodeStr.equals("")) {
            String msg = "Invalid request " + req.getRecNum() + "," + errCodeStr;
            req.setOrdErrCode(errCodeStr);
            throw new InvalidReqException(msg, 3);
        }

        // The RID comes from the mapping element chosen for the request and must parse as a short.
        mme = MainMapping.getInstance().getMainMapElement(req);
        this.RID = Short.parseShort(mme.getRID());
        this.resubmitNo = Long.parseLong(req.getResubmitNo());
        // Passes characters 5 to 10 of the session id, six characters, so the session id must be
        // at least 11 characters long.
        this.reqData = FieldMapping.getInstance().toValuesBytes(mme, req, req.getSessionid().substring(5, 11));
        this.sessionId = req.getSessionid();
        this.setId = req.getSetId();
        this.isix = req.getIsix();
    }

    /**
     * Leaves mme null, resubmitNo zero and setId and isix at their defaults.
     */
    public SynchronizeValuesCall(short RID, byte[] reqData, String sessionId) {
        this.RID = RID;
        this.resubmitNo = 0;
        this.reqData = reqData;
        this.sessionId = sessionId;
    }

    @Override
    public short getRID() {
        return this.RID;
    }

    @Override
    public long getResubmitNo() {
        return this.resubmitNo;
    }

    @Override
    public byte[] getReqData() {
        return this.reqData;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public MainMapElement getMapElement() {
        return this.mme;
    }

    @Override
    public String getName() {
        return sessionId + postfix;
    }

    @Override
    public short getSetId() {
        return this.setId;
    }

    @Override
    public short getIsix() {
        return this.isix;
    }

    @Override
    public void callback(short RID, byte[] appData, int rtnCod) {
        throw new RuntimeException("NOT IMPLEMENTED YET!");
    }
}
