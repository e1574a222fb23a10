package sse.ngts.val2legacy.session;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.data.bean.OrderReq;
import sse.ngts.val2legacy.data.bean.UserInfo;
import sse.ngts.val2legacy.dataaccess.jsql.DatabaseAccessor;
import sse.ngts.val2legacy.dataaccess.jsql.SessionWriter;
import sse.ngts.val2legacy.exception.BackendException;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.exception.ConnException;
import sse.ngts.val2legacy.exception.InvalidDateRecException;
import sse.ngts.val2legacy.exception.InvalidRecNumException;
import sse.ngts.val2legacy.exception.QueueOverflowException;
import sse.ngts.val2legacy.exception.TimeOutException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.ui.UIUtil;

/**
 * 代表一个连接到交易系统的交易员 <p> 包含数据库操作 / CS 网络操作 / 交易员本地状态设置等信息
 * 
 */
public class Operator {

	public static final int LOGOUT_COD_NORMAL = 0; // 正常注销
	public static final int LOGOUT_COD_LOGIN_FAIL = 1; // 交易员登录失败
	public static final int LOGOUT_COD_KICKED_OUT = 2; // 通过其他接入点正在登录，后台强制断开
	public static final int LOGOUT_COD_RECONNECT_FAIL = 3; // 与后台的连接已断开
	public static final int RECONNECT_COD_NO_RESPONSE = 4; // CS长时间无响应
	public static final int LOGOUT_COD_UNKNOWN = 99;

	private static  Logger  log = Logger.getLogger("Operator");

	private String sessionId = null;
	private int index = 0;

	private OperatorInfo operInfo = null;
	private UserInfo userInfo = null;
	private BlockingQueue<OrderReq> asynOrdQueue = null;
	private Vector<OrderReq> synOrdQueue = null;

	private SessionWriter sesWriter = null;
	private SessionReader sesReader = null;
	private Requester requester = null;
	private DatabaseAccessor dataAccessor = null;

	private Object statusLock = null;

	private boolean cjhbRecoverySelected = false;

	private int warningLevel = 0;

	/**
	 * Global lock shared by all operators to serialize the database access
	 * done while initializing.
	 */
	private static Object dbQueryLock = new Object();
	/**
	 * Maximum number of database retries.
	 */
	private static final int MAX_DB_RETRY_COUNT = 3;
	private int dbRetryCount = 0;

	private boolean[] branchIdAndBcanAvailable;

	public Operator(UserInfo pUserInfo, int pIndex) {

		userInfo = pUserInfo;

		index = pIndex;
		sessionId = userInfo.getUserName();

		operInfo = new OperatorInfo(userInfo.getPbu(), userInfo.getOperCode(), this);

		asynOrdQueue = new LinkedBlockingQueue<OrderReq>();
		synOrdQueue = new Vector<OrderReq>();

		statusLock = new Object();

		dataAccessor = new DatabaseAccessor(this);
		// The reader and the writer share this one database accessor.
		sesReader = new SessionReader(this, dataAccessor);
		sesWriter = new SessionWriter(this, dataAccessor);

		// Created here rather than in login, so the requester already exists before the first
		// login and is reused after every logout.
		requester = new Requester(this); // initiate requester, not in
		// login().
	}

	/**
	 * set status after user take action logout or unnormal logout
	 * 
	 * @param cod
	 *            logout reason
	 */
	private void terminate(int cod) {

		String msg = "开始注销操作员";
		String desc = null;
		// For a normal logout getCodDesc returns null, so msg stays the default text. For other
		// codes msg is replaced by the description, which is null for unrecognized codes and ""
		// for LOGOUT_COD_UNKNOWN. In both of those cases nothing is written to the local log.
		if (cod != LOGOUT_COD_NORMAL) {
			msg = getCodDesc(cod);
		} else {
			desc = getCodDesc(cod);
			if (desc != null && desc.trim().length() > 0)
				msg += "(" + desc + ")";
		}

		if (cod == LOGOUT_COD_NORMAL)
			VSLogger.writeInfoLog(1, msg, "注销操作员", getSessionId());
		else if (msg != null && msg.trim().length() > 0)
			VSLogger.writeLocalLog(3, msg, "注销操作员", getSessionId());

		stopSession();

		// Stored passwords are cleared only after the session threads were told to stop.
		userInfo.setDbPwd("");
		userInfo.setPwd("");

		updateUI(-1);
	}

	/**
	 * After writer/reader/requester are really stopped, destory them <p>
	 * reset status
	 * 
	 * @param cod
	 */
	private void stopped(int cod) {

		VSLogger.releaseFile(sessionId);

		sesReader.stopped();
		sesWriter.stopped();
		requester.stopped();

		synOrdQueue.clear();

		// Blocks until both reader and writer report terminated, re-issuing stop to any that is
		// still running and polling every 50 ms. There is no time limit, and an interrupt during
		// the sleep is ignored. The database accessor is closed only after this loop, so neither
		// thread can still be using it.
		while (!sesReader.isTerminated() || !sesWriter.isTerminated()) {

			if (sesWriter.isRunning()) {
				log.warn("Writer is still running while waiting for termination");
				sesWriter.stop();
			}
			if (sesReader.isRunning()) {
				log.warn("Reader is still running while waiting for termination");
				sesReader.stop();
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		dataAccessor.close();

		OperatorInfo operInfo = getOperInfo();

		operInfo.setState(OperatorInfo.STATUS_STOP);

		operInfo.setWork("");
		operInfo.setCapability(0);
		operInfo.setCsip("");
		operInfo.setLocalip("");
		// reset warning level
		setWarningLevel(3);
		updateUI(-1);

		// mark that this operator is logged out because of special reasons.
		if (cod == LOGOUT_COD_KICKED_OUT || cod == LOGOUT_COD_RECONNECT_FAIL) {
			UIUtil.alert("操作员:" + sessionId + " " + getCodDesc(cod));
		}

		VSLogger.writeInfoLog(1, "操作员已退出", "", sessionId);
	}

	/**
	 * get error description from exception reason code when a cannected
	 * operator's connection is unexpected stopped
	 * 
	 * @param cod
	 * @return description, or null for a normal logout or an unknown code
	 */
	public static String getCodDesc(int cod) {
		// Returns null for a normal logout and for any code not listed, and "" for
		// LOGOUT_COD_UNKNOWN. Callers must handle both.
		String msg = null;
		switch (cod) {
		case LOGOUT_COD_KICKED_OUT:
			msg = "通过其他接入点正在登录，后台强制断开";
			break;

		case LOGOUT_COD_RECONNECT_FAIL:
			msg = "与后台的连接已断开";
			break;

		case RECONNECT_COD_NO_RESPONSE:
			// The timeout is divided by 1000 to give seconds, truncating. For example, 30000 ms
			// shows as 30 and 1500 ms shows as 1.
			msg = "CS长时间（" + (Configuration.getInstance().getCsRdrTimeOut() / 1000) + "秒）无响应";
			break;
		case LOGOUT_COD_NORMAL:
			break;
		case LOGOUT_COD_LOGIN_FAIL:
			msg = "交易员登录失败";
			break;
		case LOGOUT_COD_UNKNOWN:
			msg = "";
			break;
		default:
			break;
		}
		return msg;
	}

	public void displayMessage(int cod) {

		// For LOGOUT_COD_NORMAL the description is null.
		VSLogger.writeInfoLog(1, getCodDesc(cod), "连接交易主机", getSessionId());

	}

	/**
	 * check and synchronize the database, load the counters and fetch the
	 * reference data from the backend
	 * 
	 * @exception InvalidDateRecException
	 * @return false when any step fails
	 */
	public boolean init() throws InvalidDateRecException {
		operInfo.setState(OperatorInfo.STATUS_INITIALIZING);
		updateUI(3);

		VSLogger.writeInfoLog(1, OperatorInfo.getStateStr(OperatorInfo.STATUS_INITIALIZING),
				null, getSessionId());

		// 取得交易日
		InqCommonRef.getInstance().setTradeDate(requester.getExchDate());

		int iTmp = 0;

		// 数据库检查
		VSLogger.writeInfoLog(1, "开始数据库检查", "检查数据库", getSessionId());
		// This lock is static, so database checks and counter loading for all operators run one at
		// a time. The first failing step returns false and the later counters are not loaded. The
		// tdgw and reference-data steps below run outside the lock.
		synchronized (dbQueryLock) {
			try {
				getSesReader().checkDatabase();
			} catch (SQLException sqle) {
				log.error("Fail to check database while login: ", sqle);
				logLocalException(sqle);

				return false;
			} catch (InvalidRecNumException irne) {
				log.error("inseqencial rec_num: ", irne);
				VSLogger.writeLocalLog(1, irne.getMessage(), null, sessionId, irne.getCode());

				return false;
			}

			// 数据库订单同步
			try {
				iTmp = dataAccessor.synOrdwth(false);
			} catch (SQLException sqle) {
				log.error("Fail to sync database while login: ", sqle);
				logLocalException(sqle);

				return false;
			}
			log.info(sessionId + " OrdWth: " + iTmp + " records synchronized");

			// 取得已申报的记录数
			try {
				iTmp = dataAccessor.getProcessedRecNumFromOrdWth(false);
			} catch (SQLException sqle) {
				log.error("Fail to get sent count while login: ", sqle);
				logLocalException(sqle);

				return false;
			}
			log.info(sessionId + " OrdWth: " + iTmp + " records processed");

			getOperInfo().setOrderCount(iTmp);
			updateUI(7);

			// 取得已响应的记录数
			try {
				iTmp = dataAccessor.getRecNumFromOrdWth2(false);
			} catch (SQLException sqle) {
				log.error("Fail to get processed count while login: ", sqle);
				logLocalException(sqle);

				return false;
			}

			log.info(sessionId + " OrdWth2: " + iTmp + " records in");
			getOperInfo().setConfirmCount(iTmp);
			updateUI(8);

			try {
				iTmp = dataAccessor.getRecNumFromCJHB();
			} catch (SQLException sqle) {
				log.error("Fail to get trade count while login: ", sqle);
				logLocalException(sqle);

				return false;
			}

			log.info(sessionId + " CJHB: " + iTmp + " records in");
			getOperInfo().setTradeCount(iTmp);
			updateUI(9);

			try {
				iTmp = dataAccessor.getMaxRecNumFromOrdWth(false);
			} catch (SQLException sqle) {
				log.error("Fail to get max rec_num: ", sqle);
				logLocalException(sqle);

				return false;
			}

			log.info(sessionId + " MaxRecNum: " + iTmp);

			getOperInfo().setMaxRecNum(iTmp);
			updateUI(11);

			try {
				getSesReader().setSeqNum(getSesReader().getCurrentRecnum(false), false);
			} catch (SQLException sqle) {
				log.error("Fail to get current rec_num: ", sqle);

				logLocalException(sqle);

				return false;
			}

			try {
				getSesWriter().initCachedCJBHinCJHB();
			} catch (SQLException sqle) {
				log.error("Fail to initial cjbh in cjhb table: ", sqle);
				logLocalException(sqle);

				return false;
			}

			try {
				getSesWriter().initSeqNoInCJHB();
			} catch (SQLException sqle) {
				log.error("Fail to initial seqNo in cjhb table: ", sqle);
				logLocalException(sqle);

				return false;
			}
		}

		if (userInfo.isEnableTdgwOrder()) {
			// Run only when tdgw ordering is enabled. It repeats the synchronization and counter
			// loading above with the tdgw flag set, without holding dbQueryLock.
			if (!initTdgw())
				return false;
		}

		// 获取参考数据
		boolean status = getRequester().fetchRefData(); 

		if (!status) { // fail to fetch reference data
			log.error(getSessionId() + " failed to fetch reference data");

			VSLogger.writeHostLog(1, "获取参考数据失败", null, sessionId, 4001);

			return false;
		}

		status = getRequester().inquireGlobalTimeSchedule();
		if (!status) {
			VSLogger.writeHostLog(1, "登录主机失败", null, sessionId, 1005);

			return false;
		}
		log.info(sessionId + " inquire Global Time Schedule successfully");

		return true;
	}

	private boolean initTdgw() {
		int iTmp = 0;

		// 数据库订单同步
		try {
			iTmp = dataAccessor.synOrdwth(true);
		} catch (SQLException sqle) {
			log.error("Fail to sync database while login: ", sqle);
			logLocalException(sqle);

			return false;
		}
		log.info(sessionId + " tdgw OrdWth: " + iTmp + " records synchronized");

		// 取得已申报的记录数
		try {
			iTmp = dataAccessor.getProcessedRecNumFromOrdWth(true);
		} catch (SQLException sqle) {
			log.error("Fail to get sent count while login: ", sqle);
			logLocalException(sqle);

			return false;
		}
		log.info(sessionId + " tdgw OrdWth: " + iTmp + " records processed");

		getOperInfo().setTdgwOrderCount(iTmp);
		updateUI(7);

		// 取得已响应的记录数
		try {
			iTmp = dataAccessor.getRecNumFromOrdWth2(true);
		} catch (SQLException sqle) {
			log.error("Fail to get processed count while login: ", sqle);
			logLocalException(sqle);

			return false;
		}

		log.info(sessionId + " tdgw OrdWth2: " + iTmp + " records in");
		getOperInfo().setTdgwConfirmCount(iTmp);
		updateUI(8);

		try {
			iTmp = dataAccessor.getMaxRecNumFromOrdWth(true);
		} catch (SQLException sqle) {
			log.error("Fail to get max rec_num: ", sqle);
			logLocalException(sqle);

			return false;
		}

		log.info(sessionId + " tdgw MaxRecNum: " + iTmp);

		getOperInfo().setTdgwMaxRecNum(iTmp);
		updateUI(11);

		try {
			getSesReader().setSeqNum(getSesReader().getCurrentRecnum(true), true);
		} catch (SQLException sqle) {
			log.error("Fail to get current rec_num: ", sqle);

			logLocalException(sqle);

			return false;
		}

		return true;

	}

	/**
	 * @param sqle
	 */
	private void logLocalException(SQLException sqle) {
		// SQL error text goes to the local log only when the accessor allows it. Otherwise it goes
		// to the application log alone.
		if (needShowSQLExceptionMsg()) {
			VSLogger.writeLocalLog(1, "数据库访问失败[" + sqle.getMessage() + "]", null, sessionId);
		} else {
			log.error(getSessionId() + " " + sqle.getMessage());
		}
	}

	/**
	 * connect to the database and start the login to the backend; only
	 * allowed when the operator is stopped
	 * 
	 * @exception Exception
	 */
	public void login() throws Exception {
		// Only one caller can move the state from STOP to LOGINING. Any other concurrent or
		// repeated login returns without touching the database.
		synchronized (statusLock) {
			if (operInfo.getState() != OperatorInfo.STATUS_STOP) {
				log.warn("Login is supported ONLY when the status is STOP");
				return;
			}
			operInfo.setState(OperatorInfo.STATUS_LOGINING);
		}

		updateUI(3);
		setWarningLevel(2);
		updateUI(0);

		VSLogger.writeInfoLog(1, "开始进行登录", null, getSessionId());
		// Each login starts with a full allowance of database retries.
		dbRetryCount = 0;
		VSLogger.writeInfoLog(1, "开始连接数据库", "连接数据库", getSessionId());
		dataAccessor.connect();
		// 查询BranchId和bcan是否存在
		branchIdAndBcanAvailable = dataAccessor.searchBranchIdAndBcanColumn();
		checkHkBcanConfig();

		requester.login(false);

		// reset the cjhb recovery selection
		setCjhbRecoverySelected(false);

		updateUI(-1);

	}

	/**
	 * Element 1 of the column flags is the one the error message ties to the bcan column. The
	 * exception is thrown before requester.login, so no backend login is started.
	 */
	private void checkHkBcanConfig() throws ConfigurationException {
		SystemConfiguration sysConf = SystemConfiguration.getInstance();
		if (sysConf.isSysTransferBcan() && !branchIdAndBcanAvailable[1]) {
			throw new ConfigurationException(
					sessionId + " 配置 [" + "HKEX.SysTransferBcan" + "] 打开，但数据库委托/委托确认表中缺少 [" + "bcan" + "]");
		}
	}

	/**
	 * start reader and writer threads after logined( front system return success
	 * msg )
	 * 
	 * @exception SQLException
	 */
	public void started() throws SQLException {
		// The writer is started before the reader.
		sesWriter.startSessionWriter();

		sesReader.startSessionReader(); // thread inside
	}

	public void pauseReader() {
		sesReader.pause();
	}

	public boolean isReaderBlocked() {
		return sesReader.isBlocked();
	}

	public boolean isRequesterBlocked() {
		return requester.isBlocked();
	}

	public void resumeReader() {
		sesReader.resume();
	}

	public void stopSession() {

		sesWriter.stop();
		sesReader.stop();
	}

	/**
	 * due to operator action to log out
	 */
	public void logoutByUserAction() {
		// Only a running operator can be logged out by the user. The state moves to LOGOUTTING
		// under the lock, so a concurrent logout(cod) sees LOGOUTTING and skips.
		synchronized (statusLock) {
			int state = operInfo.getState();
			if (state != OperatorInfo.STATUS_RUNNING) {
				log.warn("Logout by user action is supported ONLY when the status is RUNNING");
				return;
			}
			operInfo.setState(OperatorInfo.STATUS_LOGOUTTING);
			updateUI(3);
		}

		performLogout(Operator.LOGOUT_COD_NORMAL);
	}

	public void logout() {
		logout(LOGOUT_COD_NORMAL);
	}

	public void logout(int cod) {
		// The state check and the switch to LOGOUTTING happen under statusLock. A second logout
		// call, or one after the operator is already stopped, returns here, so performLogout runs
		// at most once per session.
		synchronized (statusLock) {
			int state = operInfo.getState();
			if (state == OperatorInfo.STATUS_STOP || state == OperatorInfo.STATUS_LOGOUTTING) {
				log.info("No need to logout because the status is LOGGOUTING or STOP");
				return;
			}
			operInfo.setState(OperatorInfo.STATUS_LOGOUTTING);
			updateUI(3);
		}

		performLogout(cod);
	}

	/**
	 * Order matters here: terminate stops the session threads first, then the backend logout is
	 * attempted, then stopped waits for the threads and resets state. A failing backend logout is
	 * only logged, so stopped always runs.
	 */
	private void performLogout(int cod) {
		terminate(cod);

		try {
			requester.logout();
		} catch (Exception e) {
			log.error("Fail to logout: ", e);
		}

		if (cod != LOGOUT_COD_NORMAL)
			UIUtil.beep();

		stopped(cod);
	}

	public void logoutCS() {
		log.info("logout cs...");
		try {
			requester.logoutCS();
		} catch (Exception e) {
			log.error("Fail to logout: ", e);
		}
	}

	/**
	 * Changes the password at the backend and keeps the new one.
	 * 
	 * @param pOldPass
	 * @param pNewPass
	 * @throws QueueOverflowException
	 * @throws TimeOutException
	 * @throws BackendException
	 * @throws ConnException
	 */
	public synchronized void changePassword(String pOldPass, String pNewPass) throws QueueOverflowException,
			TimeOutException, BackendException, ConnException {

		requester.changePassword(pOldPass, pNewPass);

		// The local password is updated only if the backend call returned without throwing.
		userInfo.setPwd(pNewPass);
	}

	/**
	 * Update GUI of the final client application
	 * 
	 * @param field
	 */
	public void updateUI(int field) {

		LegacyEngine.getInstance().getGuiListener().updateGUIOperInfo(this, field);
	}

	public OperatorInfo getOperInfo() {
		return operInfo;
	}

	public Requester getRequester() {
		return requester;
	}

	public SessionReader getSesReader() {
		return sesReader;
	}

	public String getSessionId() {
		return sessionId;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public int getIndex() {
		return index;
	}

	public SessionWriter getSesWriter() {
		return sesWriter;
	}

	public boolean isWriterRunning() {
		return sesWriter.isRunning();
	}

	//
	// for asyn order queue
	//

	public boolean isAsynOrdQueueEmpty() {
		return asynOrdQueue.isEmpty();
	}

	public OrderReq[] clearAsynOrdQueue() {

		// Takes the queued requests out in one step and returns them. An empty queue yields a
		// zero-length array, not null.
		List<OrderReq> alRes = new ArrayList<OrderReq>();
		asynOrdQueue.drainTo(alRes);
		return alRes.toArray(new OrderReq[0]);
	}

	public int getAsynOrdQueueSize() {
		return asynOrdQueue.size();
	}

	public OrderReq peekAsynOrdQueue() {
		return asynOrdQueue.peek();
	}

	public OrderReq pollAsynOrdQueue() {
		return asynOrdQueue.poll();
	}

	public boolean offerAsynOrdQueue(OrderReq req) {
		return asynOrdQueue.offer(req);
	}

	//
	// for synch order queue
	//

	public boolean isSynOrdQueueEmpty() {
		return synOrdQueue.isEmpty();
	}

	public OrderReq peekSynOrdQueue() {
		// Throws ArrayIndexOutOfBoundsException on an empty queue, unlike peekAsynOrdQueue, which
		// returns null. Check isSynOrdQueueEmpty first.
		return synOrdQueue.get(0);
	}

	public OrderReq pollSynOrdQueue() {
		// Also throws on an empty queue, unlike pollAsynOrdQueue.
		return synOrdQueue.remove(0);
	}

	public void offerSynOrdQueue(OrderReq req) {
		synOrdQueue.add(req);
	}

	/**
	 * puts the request at the head of the synOrdQueue
	 * 
	 * @param req
	 */
	public void jumpSynOrdQueue(OrderReq req) {
		// The request becomes the next one returned by peekSynOrdQueue and pollSynOrdQueue.
		synOrdQueue.add(0, req);
	}

	//
	// for getting a snapshot copy of synOrdQueue for orders query
	//

	public List<OrderReq> getCurrentSynOrdList() {
		// Returns a copy, so callers can iterate over it while the queue keeps changing.
		return new ArrayList<OrderReq>(synOrdQueue);
	}

	public int getDbType() {
		return dataAccessor.getDbType();
	}

	public boolean isCjhbRecoverySelected() {
		return cjhbRecoverySelected;
	}

	public synchronized void setCjhbRecoverySelected(boolean cjhbRecoverySelected) {
		this.cjhbRecoverySelected = cjhbRecoverySelected;
	}

	public boolean needShowSQLExceptionMsg() {

		return dataAccessor.needShowSQLExceptionMsg();
	}

	public int getProcessRate() {
		return dataAccessor.getOrdersRate();
	}

	public void resetOrdersRate() {
		dataAccessor.reset();

	}

	public int getWarningLevel() {
		return warningLevel;
	}

	public void setWarningLevel(int warningLevel) {
		this.warningLevel = warningLevel;
	}

	public void increaseDbRetryCount() {

		dbRetryCount++;
	}

	public boolean needDbRetry() {
		// With a maximum of 3 this is true after 0, 1 or 2 increments and false from the third.
		// login resets the count.
		return dbRetryCount < MAX_DB_RETRY_COUNT;
	}

	public boolean[] getBranchIdAndBcanAvailable() {
		return branchIdAndBcanAvailable;
	}

	public boolean isRunning() {
		return sesReader.isRunning();
	}

	@Override
	public String toString() {
		return sessionId;
	}

	public DatabaseAccessor getDataAccessor() {
		return dataAccessor;
	}

}
