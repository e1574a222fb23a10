/*
 * Moves order and trade records between an operator session and a set of configured database
 * tables over JDBC. Queries go through a reader connection and writes through a writer connection,
 * both taken from a ConnectionFactory. connect must run first, because it loads the table names
 * and JDBC settings from the operator's user info and requests both connections. Callers queue
 * field lists with insertBatchQueue, and updateDB drains them. Normally the lists are written as
 * one batched transaction, but after a failed batch the lists kept in seperatedSqlList are
 * replayed one at a time. Count and max queries on the tables feed the consistency checks, and a
 * separate maintenance connection serves range reads and truncation.
 */
package sse.ngts.val2legacy.dataaccess.jsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import sse.ngts.common.util.StringUtil;
import sse.ngts.common.util.ValidityUtil;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.configuration.BusinessConstant;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.SystemConfiguration;
import sse.ngts.val2legacy.data.bean.FieldInfo;
import sse.ngts.val2legacy.exception.ConfigurationException;
import sse.ngts.val2legacy.log.VSLogger;
import sse.ngts.val2legacy.session.Operator;


/**
 * Implements BusinessConstant only to inherit its constants. Instance state belongs to a single
 * Operator session, and every database step locks the Connection object it uses.
 */
public class DatabaseAccessor implements BusinessConstant {
	private static final Logger log = Logger.getLogger("DatabaseAccessor");
	/**
	 * Multipliers applied to the configured timeout field before setQueryTimeout. With timeout 60,
	 * TIMEOUT_X_MAXIMUM gives 60 * 5 = 300 seconds, used for the date checks, synOrdwth and
	 * maintenance statements.
	 */
	private static final int TIMEOUT_X_ORDER_FETCH = 1;
	private static final int TIMEOUT_X_DEFAULT = 1;
	private static final int TIMEOUT_X_MAXIMUM = 5;
	
	/**
	 * Once uptFailCnt reaches this value, the availability checks report false without querying,
	 * and the one-by-one replay rethrows instead of skipping the record.
	 */
	private static final int MAX_FAIL_COUNT = 3;
	private String requestTable = "";
	private String orderConfirmTable = "";
	private String tdgwRequestTable = "";
	private String tdgwOrderConfirmTable = "";
	private String tradeConfirmTable = "";
	/**
	 * Pending field lists waiting to be written. Order lists have getTableOrderColSize() + 1
	 * entries and trade lists have 15, and updateData tells the two apart by that length.
	 */
	private LinkedBlockingQueue<List<FieldInfo>> batchSqlQueue = null;
	/**
	 * Holds a copy of every list taken from batchSqlQueue during the current batch. It is cleared
	 * after a commit and kept after a rollback, so a non-empty deque is the signal that updateDB
	 * must replay records one by one.
	 */
	private LinkedBlockingDeque<List<FieldInfo>> seperatedSqlList = null;
	/**
	 * Caches JDBC column types per query, keyed by the SQL text before "WHERE", so the metadata is
	 * read only the first time a query shape runs.
	 */
	private HashMap<String, int[]> queryHeadMaps = null;
	private Operator oper = null;
	/**
	 * Lazily built statement texts. connect sets them back to null, so they are rebuilt with the
	 * current table names.
	 */
	private String sqlUptReq = null;
	private String sqlIstCfm = null;
	private String sqlIstTrd = null;
	private String tdgwSqlUptReq = null;
	private String tdgwSqlIstCfm = null;
	private ConnectionFactory connFactory = null;
	private int timeout = 60;
	/**
	 * Counts consecutive write failures. A successful commit resets it to 0, and each failed batch
	 * or failed replayed record adds one.
	 */
	private int uptFailCnt = 0;
	/**
	 * odrsCount collects written orders (plain and tdgw) since the last reset, and reset moves it
	 * into odrsRate, which getOrdersRate reports.
	 */
	private int odrsRate = 0;
	private int odrsCount = 0;
	
	private static final String[] REQ_BRANCHID_META = { "branchid" };
	private static final String[] RSP_BRANCHID_META = { "branchid" };
	
	private static final String[] REQ_BCAN_META = { "bcan" };
	private static final String[] RSP_BCAN_META = { "bcan" };
	
	/**
	 * Selects which configured table the maintenance query and truncate operations act on.
	 */
	public enum TableType {
	    RequestTableType,
	    OrderConfirmTableType,
	    TradeConfirmTableType,
	    TdgwRequestTableType,
	    TdgwOrderConfirmTableType
	};
	
	public DatabaseAccessor(Operator oper) {
		queryHeadMaps = new HashMap<String, int[]>();
		batchSqlQueue = new LinkedBlockingQueue<List<FieldInfo>>();
		seperatedSqlList = new LinkedBlockingDeque<List<FieldInfo>>();

		this.oper = oper;

		connFactory = new ConnectionFactory();
	}
	
	/**
	 * Loads and validates the table and JDBC settings, then requests both connections. It throws
	 * ConfigurationException for a missing request, confirmation or trade table, driver, or URL,
	 * before any connection is attempted.
	 */
	public void connect() throws Exception {
		requestTable = oper.getUserInfo().getRequestTable();
		if (requestTable == null || requestTable.equals("")) {
			throw new ConfigurationException("委托发送表配置为空");
		}
		orderConfirmTable = oper.getUserInfo().getOrderConfirmTable();
		if (orderConfirmTable == null || orderConfirmTable.equals("")) {
			throw new ConfigurationException("委托确认表配置为空");
		}
		tradeConfirmTable = oper.getUserInfo().getTradeConfirmTable();
		if (tradeConfirmTable == null || tradeConfirmTable.equals("")) {
			throw new ConfigurationException("成交回报表配置为空");
		}
		
		// The tdgw table names are only read here, not checked for emptiness. connectDBMaintance
		// does check them.
		if (oper.getUserInfo().isEnableTdgwOrder()) {
			tdgwRequestTable = oper.getUserInfo().getTdgwRequestTable();
			tdgwOrderConfirmTable = oper.getUserInfo().getTdgwOrderConfirmTable();
		}

		String jdbcDriver = oper.getUserInfo().getJdbcDriver();
		if (jdbcDriver == null || jdbcDriver.equals("")) {
			throw new ConfigurationException("JDBC Driver配置为空");
		}
		connFactory.setDriverName(jdbcDriver);

		String jdbcUrl = oper.getUserInfo().getJdbcUrl();
		if (jdbcUrl == null || jdbcUrl.equals("")) {
			throw new ConfigurationException("JDBC URL配置为空");
		}
		connFactory.setUrl(jdbcUrl);
		connFactory.setUserName(oper.getUserInfo().getDbUserName());
		connFactory.setPassword(oper.getUserInfo().getDbPwd());
		log.info("[" + oper.getSessionId() + "]" + connFactory.getDriverName() + "<" + connFactory.getUrl() + ", "
				+ connFactory.getUserName() + ">");
		
		// The cached statement texts hold the previous table names, so clearing them forces the
		// getSql* builders to rebuild them with the names just loaded.
		sqlUptReq = null;
		sqlIstCfm = null;
		sqlIstTrd = null;
		tdgwSqlUptReq = null;
		tdgwSqlIstCfm = null;
		
		log.info("Tables " + requestTable + "/" + orderConfirmTable + "/" + tradeConfirmTable);
		if(oper.getUserInfo().isEnableTdgwOrder()) {
			log.info("Tdgw Tables " + tdgwRequestTable + "/" + tdgwOrderConfirmTable);
		}
		
		// Passes true, as reconnectWriter and reconnectReader do, so both connections are
		// requested afresh on each connect.
		connFactory.getWriterConnection(true);
		connFactory.getReaderConnection(true);
		
		uptFailCnt = 0;
		// Taken from Configuration last, so the timeout applies to every statement run after
		// connect returns.
		timeout = Configuration.getInstance().getSQLTimeout();
	}
	
	/**
	 * An order list carries a trailing flag entry. The list is treated as tdgw only when that last
	 * entry is named "tdgw" with value "true", and an empty list counts as not tdgw.
	 */
	private boolean checkTdgwList(List<FieldInfo> list) {
	    if(list.isEmpty()) {
	        return false;
	    }
	    
	    FieldInfo fieldInfo = list.get(list.size() - 1);
	    if(fieldInfo.getFieldName().equals("tdgw") && fieldInfo.getFieldValue().equals("true")) {
	        return true;
	    }
	    
	    return false;
    }

	/**
	 * Returns a pair: [0] is true when branchid exists in every checked table, and [1] is true
	 * when bcan does. getTableOrderColSize reads the pair back through the Operator.
	 */
	public boolean[] searchBranchIdAndBcanColumn() {
		return new boolean[]{testBrnchIdOverTables(), testBcanOverTables()};
	}
	
	private boolean testBrnchIdOverTables() {
		log.info("Try to test branchId over tables.");
		boolean flag = true;
		// The chain of && stops probing further tables after the first missing column.
		flag = flag && testFieldColumn(REQ_BRANCHID_META[0], requestTable);
		flag = flag && testFieldColumn(RSP_BRANCHID_META[0], orderConfirmTable);
		if (oper.getUserInfo().isEnableTdgwOrder()) {
			flag = flag && testFieldColumn(REQ_BRANCHID_META[0], tdgwRequestTable);
			flag = flag && testFieldColumn(RSP_BRANCHID_META[0], tdgwOrderConfirmTable);
		}
		return flag;
	}
	
	private boolean testBcanOverTables() {
		if (SystemConfiguration.getInstance().isSysTransferBcan()) {
			log.info("Try to test bcan over tables.");
			boolean flag = true;
			flag = flag && testFieldColumn(REQ_BCAN_META[0], requestTable);
			flag = flag && testFieldColumn(RSP_BCAN_META[0], orderConfirmTable);
			if (oper.getUserInfo().isEnableTdgwOrder()) {
				flag = flag && testFieldColumn(REQ_BCAN_META[0], tdgwRequestTable);
				flag = flag && testFieldColumn(RSP_BCAN_META[0], tdgwOrderConfirmTable);
			}
			return flag;
		} else {
			log.info("Ignore test bcan over tables");
		}
		// When bcan transfer is disabled in SystemConfiguration, the bcan column is reported as
		// absent without any query.
		return false;
	}

	/**
	 * Probes for a column by selecting it. A missing column makes the driver throw SQLException,
	 * which sets the result to false. An existing column passes even when no row has rec_num 1,
	 * because an empty result is not an error.
	 */
	private boolean testFieldColumn(String field, String table) {
		String sql = "select " + field + " from " + table + " WHERE rec_num = " + 1;
		boolean flag = false;
		try {
			getCachedResult(sql, null, new String[]{field});
			flag = true;
		} catch (SQLException ex) {
			log.error("Fail to test " + field + " in " + table + " : ", ex);
		}
		log.info("Column " + field + (flag ? " found in table " : " NOT found in table ") + table + " for "
				+ oper.getSessionId());
		return flag;
	}


	public void reconnectReader() throws SQLException {
		connFactory.getReaderConnection(true);
	}
	
	public void reconnectWriter() throws SQLException {
		connFactory.getWriterConnection(true);
	}
	
	
	/**
	 * Field count of an order confirmation row: 18 plus one for each of branchid and bcan that is
	 * available. With branchid only it is 19, so an order list from the queue has 20 entries, the
	 * extra one being the tdgw flag.
	 */
	private int getTableOrderColSize() {
		boolean[] brnBcanFlags = oper.getBranchIdAndBcanAvailable();
		if (brnBcanFlags[0] && brnBcanFlags[1]) {
			return 20;
		} else if (!brnBcanFlags[0] && !brnBcanFlags[1]) {
			return 18;
		} else {
			return 19;
		}
	}
	
	/**
	 * max(rec_num) on an empty table yields SQL NULL, which getInt in queryNumber turns into 0.
	 */
	public int getMaxRecNumFromOrdWth(boolean tdgw) throws SQLException {
		String sql = 
				 " select max(rec_num) maxRecNum"
				+" from " + (tdgw ? tdgwRequestTable : requestTable);
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	public int getMaxRecNumFromOrdWth2() throws SQLException {
		String sql = 
				 " select max(rec_num) maxRecNum"
				+" from " + orderConfirmTable;
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	/**
	 * Runs the same query on the writer connection, so isWriterConnectionAvailable can test that
	 * connection by itself.
	 */
	private int getMaxRecNumFromOrdWthViaWriterConn(boolean tdgw) throws SQLException {
		String tmpSQL = 
				 " select max(rec_num) maxRecNum"
				+" from " + (tdgw ? tdgwRequestTable : requestTable);
		return queryNumberViaWriterConn(tmpSQL, null, TIMEOUT_X_DEFAULT);
	}
	
	public int getMinRecNumFromOrdWth(boolean tdgw) throws SQLException {
		String sql = 
				 " select min(rec_num) minRecNum"
				+" from " + (tdgw ? tdgwRequestTable : requestTable);
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}

	private int queryNumber(String pSql, Object[] args, int timeoutX) throws SQLException {
		Connection conn = connFactory.getReaderConnection(false);
		return queryNumber(conn, pSql, args, timeoutX);
	}

	private int queryNumberViaWriterConn(String pSql, Object[] args, int timeoutX) throws SQLException {
		Connection conn = connFactory.getWriterConnection(false);
		return queryNumber(conn, pSql, args, timeoutX);
	}

	/**
	 * Reads the first column of the first row as an int and returns 0 when there is no row. The
	 * statement is closed through closeResultSet on both the success and the error path.
	 */
	private int queryNumber(Connection conn, String pSql, Object[] args, int timeoutX) throws SQLException {
		if (conn == null) {
			throw new IllegalArgumentException("param is null");
		}
		
		// Locking the connection object keeps other threads that use the same connection from
		// interleaving statements with this one.
		synchronized (conn) {
			ResultSet rs = null;

			try {
				rs = executeQuery(conn, pSql, args, timeoutX);
				int result = 0;
				if (rs.next()) {
					result = rs.getInt(1);
				}

				closeResultSet(rs);
				return result;
			} catch (SQLException sqlEx) {
				closeResultSet(rs);
				throw sqlEx;
			}
		}
	}

	public ArrayList<HashMap<String, String>> getCachedResult(String pSql, Object[] args, String[] columns)
			throws SQLException {
		return getCachedResult(pSql, args, columns, TIMEOUT_X_DEFAULT);
	}

	/**
	 * The same as getCachedResult, but with the order-fetch timeout multiplier.
	 */
	public ArrayList<HashMap<String, String>> fetchOrders(String pSql, Object[] args, String[] columns)
			throws SQLException {
		return getCachedResult(pSql, args, columns, TIMEOUT_X_ORDER_FETCH);
	}

	/**
	 * Converts each row into a map from the caller's column names to strings, by position.
	 * columns[i] names the i-th selected column, and its length must equal the selected column
	 * count or SQLException is thrown.
	 */
	private ArrayList<HashMap<String, String>> getCachedResult(String pSql, Object[] args, String[] columns,
			int timeoutX) throws SQLException {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		log.debug(oper.getSessionId() + "[sql]:" + pSql);

		// The search is case-sensitive, so only an upper-case WHERE splits the key. For "select
		// branchid from T WHERE rec_num = 1", the key is "select branchid from T ", and the same
		// prefix with other conditions reuses its cached types.
		int index = pSql.indexOf("WHERE");
		String key = null;
		if (index < 0) {
			key = pSql;
		} else {
			key = pSql.substring(0, index);
		}

		Connection conn = connFactory.getReaderConnection(false);
		
		synchronized (conn) {
			ResultSet rs = null;

			try {
				rs = executeQuery(conn, pSql, args, timeoutX);

				int[] head = queryHeadMaps.get(key);
				if (head == null) {
					ResultSetMetaData rsmd = rs.getMetaData();
					// Returns an empty list when the driver gives no metadata, before the
					// column-count check.
					if (rsmd == null) {
						return result;
					}

					head = new int[rsmd.getColumnCount()];
					for (int i = 0; i < head.length; i++) {
						head[i] = rsmd.getColumnType(i + 1);
					}
					queryHeadMaps.put(key, head);
				}

				if (head.length != columns.length) {
					throw new SQLException("Invalid column list");
				}

				HashMap<String, String> map = null;
				String tmp = null;
				byte[] ba = null;
				while (rs.next()) {
					map = new HashMap<String, String>();

					for (int i = 0; i < head.length; i++) {
						switch (head[i]) {
						case Types.BINARY:
						case Types.BLOB:
						case Types.CLOB:
						case Types.LONGVARBINARY:
						case Types.NCLOB:
						case Types.VARBINARY:
							// Binary and LOB columns are decoded with the platform default
							// charset, and SQL NULL becomes an empty string.
							ba = rs.getBytes(i + 1);
							map.put(columns[i], ba == null ? "" : new String(ba));
							break;
						case Types.DECIMAL:
						case Types.SMALLINT:
						case Types.NUMERIC:
						case Types.INTEGER:
							// Numeric columns go through getInt, so a DECIMAL value such as 12.7
							// becomes "12", and SQL NULL becomes "0" rather than "".
							map.put(columns[i], "" + rs.getInt(i + 1));
							break;
						default:
							tmp = rs.getString(i + 1);
							map.put(columns[i], tmp == null ? "" : tmp);
							break;
						}
					}
					result.add(map);
				}

				closeResultSet(rs);
				return result;
			} catch (SQLException ex) {
				closeResultSet(rs);
				throw ex;
			}
		}
	}

	/**
	 * Counts request rows with rec_num up to and including maxRecNum.
	 */
	public int getRecNumCountFromOrdWth(int maxRecNum, boolean tdgw) throws SQLException {
		String sql =
				 " select count(*) recNumCount"
				+" from " + (tdgw ? tdgwRequestTable : requestTable)
				+" where rec_num <= " + maxRecNum;
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}
	

	/**
	 * The lowest rec_num whose status is not 'P' (case-insensitive), or 0 when none is left, since
	 * the NULL minimum reads as 0.
	 */
	public int getReadyMinRecNum(boolean tdgw) throws SQLException {
		int iResult = 0;
		String sql = 
				 " select min(rec_num) min_rec_num"
				+" from " + (tdgw ? tdgwRequestTable : requestTable)
				+" WHERE UPPER(status) != 'P'";
		try {
			iResult = queryNumber(sql, null, TIMEOUT_X_DEFAULT);
		} catch (SQLException e) {
			log.error("Fail to execute sql [" + sql + "]: ", e);
			throw e;
		}

		return iResult;
	}

	/**
	 * Binds arguments by position, starting at 1. Only Integer and String are accepted, and any
	 * other value, including null, throws SQLException before the query runs.
	 */
	private ResultSet executeQuery(Connection conn, String sql, Object[] args, int timeoutX) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Integer) {
					pstmt.setInt(i + 1, ((Integer) args[i]).intValue());
				} else if (args[i] instanceof String) {
					pstmt.setString(i + 1, (String) args[i]);
				} else {
					throw new SQLException("Invalid parameter type: " + args[i]);
				}
			}
		}

		// setQueryTimeout takes seconds, so the configured timeout is scaled by the caller's
		// multiplier.
		pstmt.setQueryTimeout(timeout * timeoutX);
		return pstmt.executeQuery();
	}
	

	/**
	 * Marks one request row as processed ('P') by rec_num. The plain text is built even when tdgw
	 * is requested, and the tdgw text is built only on its first use.
	 */
	private String getSqlUpdateReq(boolean tdgw) {
		if (sqlUptReq == null) {
			sqlUptReq = 
					 " UPDATE " + requestTable 
					+" SET status = 'P'"
					+" WHERE rec_num = ?";
		}
		
		if (tdgw && tdgwSqlUptReq == null) {
			tdgwSqlUptReq = 
					 " UPDATE " + tdgwRequestTable 
					+" SET status = 'P'"
					+" WHERE rec_num = ?";
		}
		return tdgw ? tdgwSqlUptReq : sqlUptReq;
	}

	private String getSqlInsertCfm(boolean tdgw) {
		if (sqlIstCfm == null) {
			// The column and placeholder part comes from the ConnectionFactory and depends on the
			// branchid/bcan flags. It must match the getTableOrderColSize fields bound in
			// updateData and updateDataNow.
			sqlIstCfm = " INSERT INTO " + orderConfirmTable + connFactory.getRspInsertHelpStr(oper.getBranchIdAndBcanAvailable());
		}
		
		if (tdgw && tdgwSqlIstCfm == null) {
			tdgwSqlIstCfm = " INSERT INTO " + tdgwOrderConfirmTable + connFactory.getRspInsertHelpStr(oper.getBranchIdAndBcanAvailable());
		}
		return tdgw ? tdgwSqlIstCfm : sqlIstCfm;
	}

	/**
	 * Uses 15 placeholders, matching the 15-entry trade lists that updateData and updateDataNow
	 * bind.
	 */
	private String getSqlInsertTrd() {
		if (sqlIstTrd == null) {
			sqlIstTrd = 
					 " INSERT INTO " + tradeConfirmTable + " (" + connFactory.getTrdColList() + ")"
					+" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}
		return sqlIstTrd;
	}
	
	/**
	 * Returns false when any trade row has a bcrq different from the current trade date in
	 * InqCommonRef.
	 */
	public boolean checkCJHB() throws SQLException {
		log.info("Start to check trade information table.");
		boolean bResult = true;
		String sql = 
					 " select count (cjbh ) from " + tradeConfirmTable
					+" WHERE bcrq <> " + "'" + InqCommonRef.getInstance().getTradeDate() + "'";
		int res = queryNumber(sql, null, TIMEOUT_X_MAXIMUM);
		if (res > 0) {
			bResult = false;
		}
		log.info("Finished checking trade information table: " + bResult);
		return bResult;
	}
	
	/**
	 * The column name "date" goes through getQuotedName, so the ConnectionFactory can quote it for
	 * the configured database.
	 */
	public boolean checkOrdWth(boolean tdgw) throws SQLException {
		log.info("Start to check " + (tdgw ? "tdgw " : "") + "order request table!");
		boolean bResult = true;
		String sql = 
				 " select count (rec_num ) from " + (tdgw ? tdgwRequestTable : requestTable)
				+" WHERE " + getQuotedName("date")+ " <> '" + InqCommonRef.getInstance().getTradeDate() + "'";
		int res = queryNumber(sql, null, TIMEOUT_X_MAXIMUM);
		if (res > 0) {
			bResult = false;
		}
		log.info("Finished checking " + (tdgw ? "tdgw " : "") + "order request table: " + bResult);
		return bResult;
	}
	
	public boolean checkOrdWth2(boolean tdgw) throws SQLException {
		log.info("Start to check " + (tdgw ? "tdgw " : "") + "order confirmation table!");
		boolean bResult = true;
		String sql =  
				 " select count ( rec_num ) from " + (tdgw ? tdgwOrderConfirmTable : orderConfirmTable)
				+" WHERE " + getQuotedName("date") + " <> " + "'" + InqCommonRef.getInstance().getTradeDate() + "'";
		int res = queryNumber(sql, null, TIMEOUT_X_MAXIMUM);
		if (res > 0) {
			bResult = false;
		}
		log.info("Finished checking " + (tdgw ? "tdgw " : "") + "order confirmation table: " + bResult);
		return bResult;
	}

	/**
	 * Writes up to the configured update size of queued lists in one transaction on the writer
	 * connection. Statements are grouped into five slots: 0 confirm insert, 1 request update, 2
	 * trade insert, 3 tdgw confirm insert, 4 tdgw request update. It returns the number of batched
	 * commands executed.
	 */
	private int executeBatch() throws SQLException {
		if (batchSqlQueue.isEmpty()) {
			return 0;
		}
		int result = 0;
		int tradeCount = 0;
		int orderCount = 0;
		int tdgwOrderCount = 0; 
		int count = 0;
		List<FieldInfo> list = null;
		PreparedStatement[] pstmts = new PreparedStatement[5];
		int[] res;


		Connection updConn = connFactory.getWriterConnection(false);
		
		synchronized (updConn) {
			try {
				// Draining stops at the configured batch size or when the queue is empty. What
				// remains waits for the next updateDB call.
				while (count < Configuration.getInstance().getSQLUpdateSize()) {
					list = batchSqlQueue.poll();
					if (list == null) {
						break;
					}
					
					// The list is copied to the replay deque before it is bound, so a later
					// rollback still leaves every record of this batch available to
					// executeOneByOne.
					seperatedSqlList.offer(list);
					if (updateData(list, updConn, pstmts) == 0) {
						log.warn("Invalid update command: " + list);
					}
					
					count++;
				}

				for (int i = 0; i < pstmts.length; i++) {
					if (pstmts[i] == null) {
						continue;
					}

					pstmts[i].setQueryTimeout(timeout);

					// Slots are executed in index order 0 to 4, so confirmation inserts run before
					// the request-status updates in the same transaction.
					res = pstmts[i].executeBatch();
					pstmts[i].close();
					
					if (res == null) {
						continue;
					}
					for (int j = 0; j < res.length; j++) {
						if (res[j] == Statement.EXECUTE_FAILED) {
							throw new SQLException("One of commands execution failed!");
						}

						result++;

						// Each order adds exactly one command to slot 1 or slot 4, so counting
						// those slots counts orders. The confirm-insert slots 0 and 3 are skipped
						// to avoid counting an order twice.
						switch (i) {
						case 0:
						case 3:
							break;
						case 1:
							orderCount++;
							break;
						case 2:
							tradeCount++;
							break;
						case 4:
						    tdgwOrderCount++;
						    break;
						default:
							log.warn("Unknown database statement: " + i);
							break;
						}
					}
				}

				// Once the commit succeeds, nothing needs replaying, so the failure counter and
				// the replay deque are both cleared.
				updConn.commit();
				uptFailCnt = 0;
				seperatedSqlList.clear();
			} catch (SQLException ex) {
				for (int i = 0; i < pstmts.length; i++) {
					if (pstmts[i] != null) {
						pstmts[i].close();
					}
				}
				updConn.rollback();
				uptFailCnt++;

				throw ex;
			}
		}

		// Reaching the size limit means the queue may still hold records, so the remaining backlog
		// is logged.
		if (count >= Configuration.getInstance().getSQLUpdateSize()) {
			log.info("[" + oper.getSessionId() + "]: " + batchSqlQueue.size() + " left in sql updating queue");
		}

		log.debug("Batch execution: order=" + orderCount + ", trade=" + tradeCount + ", tdgw=" + tdgwOrderCount);
		odrsCount += orderCount;
		odrsCount += tdgwOrderCount;
		oper.getOperInfo().setOrderCount(oper.getOperInfo().getOrderCount() + orderCount);
		// One confirmation is counted per order, so the order and confirmation counters grow
		// together.
		oper.getOperInfo().setConfirmCount(oper.getOperInfo().getConfirmCount() + orderCount);
		oper.getOperInfo().setTradeCount(oper.getOperInfo().getTradeCount() + tradeCount);
		oper.getOperInfo().setTdgwOrderCount(oper.getOperInfo().getTdgwOrderCount() + tdgwOrderCount);
		oper.getOperInfo().setTdgwConfirmCount(oper.getOperInfo().getTdgwConfirmCount() + tdgwOrderCount);
		
		// A refresh interval of 0 means the display is updated right after each write, not on a
		// timer.
		if (Configuration.getInstance().getUiRefreshInterval()==0) { 
			oper.updateUI(7);
			oper.updateUI(8);
			oper.updateUI(9);
		}

		return result;
	}
	
	
	/**
	 * Replays the lists left by a failed batch, each in its own transaction. A record that fails
	 * is logged and dropped while uptFailCnt stays below MAX_FAIL_COUNT, so one bad record does
	 * not hold back the others. It returns the total rows written.
	 */
	private int executeOneByOne() throws SQLException {
		
		int result = 0;
		int orderCount = 0;
		int tradeCount = 0;
		int tdgwOrderCount = 0; 
		
		int iCount = 0;
		int count = 0;
		int fOrderCount = 0;
		int fTradeCount = 0;
		int tdgwFOrderCount = 0;

		Connection updConn = connFactory.getWriterConnection(false);
		
		synchronized (updConn) {
			while (!seperatedSqlList.isEmpty()) {
				// The list is removed before it is written. Only the lost-connection path below
				// puts it back.
				List<FieldInfo> list = seperatedSqlList.poll();
				try {
					iCount = updateDataNow(list, updConn);
					if (iCount > 0) {
						updConn.commit();
						uptFailCnt = 0;
					}
				} catch (SQLException ex) {
					try {
						updConn.rollback();
					} catch (SQLException lost) {
						// The rollback fails when the connection itself is gone. The list goes back
						// to the head of the replay and is written after reconnecting.
						seperatedSqlList.offerFirst(list);
						throw ex;
					}
					log.error("Failed to update database [" + list + "]: ", ex);
					
					// The list length tells an order list from a trade list. Only order failures
					// get the duplicate-key check.
					if (getTableOrderColSize() + 1 == list.size()) {
					    boolean tdgw = checkTdgwList(list);
						// A duplicate confirmation identical to the one already stored means the
						// earlier attempt did insert it. If the request row is still not 'P', it
						// is marked now and counted as a written order, and in both cases the
						// record is skipped without adding to uptFailCnt.
						if (isUniquePrimaryKeyExceptionForOrdwth2(list, tdgw)) {
							log.error(oper.getSessionId() + " orderConfirmTable/ordwth2 has unique primary key exception. But I also try to update requestTable/ordwth ...");
							if (updateRequestTable(updConn, list, tdgw)) {
								log.error(oper.getSessionId() + " update requestTable/ordwth is sucessful. so need refresh to UI");
								
								if(tdgw) {
                                    oper.getOperInfo().setTdgwOrderCount(oper.getOperInfo().getTdgwOrderCount() + 1);
                                } else {
                                    oper.getOperInfo().setOrderCount(oper.getOperInfo().getOrderCount() + 1);
                                }
								
								continue;
							} else {
								log.error(oper.getSessionId() + " the requestTable/ordwth don't need to update, " 
										+ "so we ignore this unique primary key exception, " 
										+ "only trace as a log.");
								
								continue;
							}
						}
						
						if(tdgw) {
						    tdgwFOrderCount++;
						} else {
						    fOrderCount++;
						}
					} else {
						fTradeCount++;
					}
					VSLogger.writeLocalLog(3, "数据库错误:" + ex.getMessage(), null, oper.getSessionId());
					
					// Consecutive failures accumulate across records. At the third one the
					// exception reaches updateDB's caller, and the lists not yet polled stay in
					// the deque for the next replay.
					uptFailCnt++;
					if(uptFailCnt >= MAX_FAIL_COUNT) {
						log.error(oper.getSessionId() + " has more than [" + uptFailCnt 
								+ "] exception, so throw exception and try to reconnect DB");
						throw ex;
					}
					
					continue;
				}
				
				result += iCount;
				// updateDataNow returns 2 for an order (confirm insert plus request update) and 1
				// for a trade row, which is how each successful record is classified.
				switch (iCount) {
				case 1:
					tradeCount++;
					break;
				case 2:
				    boolean tdgw = checkTdgwList(list);
                    if(tdgw) {
                        tdgwOrderCount++;
                    } else {
                        orderCount++;
                    }
					break;
				default:
					log.warn("Warning fail for " + list);
					break;
				}
				
				count++;
			}
			
			// Reached only after every list has been polled, since a rethrow leaves the loop
			// first.
			seperatedSqlList.clear();
		}

		if (count >= Configuration.getInstance().getSQLUpdateSize()) {
			log.info("[" + oper.getSessionId() + "]: " + batchSqlQueue.size() + " left in sql updating queue");
		}

		log.info("One by one execution: order=" + orderCount + ", trade=" + tradeCount + ", tdgw=" + tdgwOrderCount
		        + "; Fail: order=" + fOrderCount + ", trade=" + fTradeCount + ", tdgw=" + tdgwFOrderCount);
		odrsCount += orderCount;
		odrsCount += tdgwOrderCount;
		oper.getOperInfo().setOrderCount(oper.getOperInfo().getOrderCount() + orderCount);
		oper.getOperInfo().setConfirmCount(oper.getOperInfo().getConfirmCount() + orderCount);
		oper.getOperInfo().setTradeCount(oper.getOperInfo().getTradeCount() + tradeCount);
		oper.getOperInfo().setTdgwOrderCount(oper.getOperInfo().getTdgwOrderCount() + tdgwOrderCount);
        oper.getOperInfo().setTdgwConfirmCount(oper.getOperInfo().getTdgwConfirmCount() + tdgwOrderCount);
        
		if (Configuration.getInstance().getUiRefreshInterval()==0) { 
			oper.updateUI(7);
			oper.updateUI(8);
			oper.updateUI(9);
		}

		return result;
	}
	
	/**
	 * Like executeOneByOne, but each list is peeked and removed only after a commit or an order
	 * failure. A failing trade list stays at the head and is retried in the next iteration, each
	 * try adding to uptFailCnt, until the third failure rethrows.
	 */
	private int executeOneByOneFix() throws SQLException {
		
		int result = 0;
		int orderCount = 0;
		int tradeCount = 0;
		int tdgwOrderCount = 0;
		
		int iCount = 0;
		int count = 0;
		int fOrderCount = 0;
		int fTradeCount = 0;
		int tdgwFOrderCount = 0;

		Connection updConn = connFactory.getWriterConnection(false);
		synchronized (updConn) {			
			while (!seperatedSqlList.isEmpty()) {
				List<FieldInfo> list = null;
				list = seperatedSqlList.peek();
				try {
					iCount = updateDataNow(list, updConn);
					if (iCount > 0) {
						updConn.commit();
						uptFailCnt = 0;
						seperatedSqlList.poll();
					}
				} catch (SQLException ex) {
					updConn.rollback();
					log.error("Failed to update database [" + list + "]: ", ex);
					
					if (getTableOrderColSize() + 1 == list.size()) {
					    boolean tdgw = checkTdgwList(list);
						// A failed order list is removed here, before the duplicate check, so it
						// is never retried by this loop.
						seperatedSqlList.poll();
						if (isUniquePrimaryKeyExceptionForOrdwth2(list, tdgw)) {
							log.error(oper.getSessionId() + " orderConfirmTable/ordwth2 has unique primary key exception. But I also try to update requestTable/ordwth ...");
							if(updateRequestTable(updConn, list, tdgw)) {
								log.error(oper.getSessionId() + " update requestTable/ordwth is sucessful. so need refresh to UI");
								
								if(tdgw) {
                                    oper.getOperInfo().setTdgwOrderCount(oper.getOperInfo().getTdgwOrderCount() + 1);
                                } else {
                                    oper.getOperInfo().setOrderCount(oper.getOperInfo().getOrderCount() + 1);
                                }
								
								continue;
							} else {
								log.error(oper.getSessionId() + " the requestTable/ordwth don't need to update, "
										+ "so we ignore this unique primary key exception, "
										+ "only trace as a log.");
								
								continue;
							}
						}
						if(tdgw) {
						    tdgwFOrderCount++;
						} else {
						    fOrderCount++;
						}
					} else {
						fTradeCount++;
					}
					VSLogger.writeLocalLog(3, "数据库错误:" + ex.getMessage(), null, oper.getSessionId());
					
					uptFailCnt++;
					if(uptFailCnt >= MAX_FAIL_COUNT) {
						log.error(oper.getSessionId() + " has more than [" + uptFailCnt 
								+ "] exception, so throw exception and try to reconnect DB");
						throw ex;
					}
					
					continue;
				}
				
				result += iCount;
				switch (iCount) {
				case 1:
					tradeCount++;
					break;
				case 2:
				    boolean tdgw = checkTdgwList(list);
                    if(tdgw) {
                        tdgwOrderCount++;
                    } else {
                        orderCount++;
                    }
					break;
				default:
					log.warn("Warning fail for " + list);
					break;
				}
				
				count++;
			}
			
			seperatedSqlList.clear();
		}

		if (count >= Configuration.getInstance().getSQLUpdateSize()) {
			log.info("[" + oper.getSessionId() + "]: " + batchSqlQueue.size() + " left in sql updating queue");
		}

		log.info("One by one execution: order=" + orderCount + ", trade=" + tradeCount
		        + "; Fail: order=" + fOrderCount + ", trade=" + fTradeCount);
		// Only plain orders are added to odrsCount here, while tdgw orders still reach the
		// OperInfo counters.
		odrsCount += orderCount;
		oper.getOperInfo().setOrderCount(oper.getOperInfo().getOrderCount() + orderCount);
		oper.getOperInfo().setConfirmCount(oper.getOperInfo().getConfirmCount() + orderCount);
		oper.getOperInfo().setTradeCount(oper.getOperInfo().getTradeCount() + tradeCount);
		oper.getOperInfo().setTdgwOrderCount(oper.getOperInfo().getTdgwOrderCount() + tdgwOrderCount);
        oper.getOperInfo().setTdgwConfirmCount(oper.getOperInfo().getTdgwConfirmCount() + tdgwOrderCount);
		
		if (Configuration.getInstance().getUiRefreshInterval()==0) { 
			oper.updateUI(7);
			oper.updateUI(8);
			oper.updateUI(9);
		}

		return result;
	}
	
	/**
	 * Decides whether a failed order insert hit a confirmation row that already holds the same
	 * order. It needs an order-sized list with a positive rec_num and an existing confirmation
	 * row. Then every field whose name matches a fetched column (rec_num, stock, bs, status) must
	 * be equal; the first mismatch is logged and returns false.
	 */
	private boolean isUniquePrimaryKeyExceptionForOrdwth2(List<FieldInfo> list, boolean tdgw) {
		if (list == null) {
			return false;
		}

		if (getTableOrderColSize() + 1 != list.size()) {
			return false;
		}

		int rec_num = getRecNum(list);
		if (rec_num <= 0) {
			return false;
		}

		HashMap<String, String> resultMap = null;
		try {
			resultMap = queryMainlyAttributesFromOrdWth2(rec_num, tdgw);
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " query mainly attributes from ordwth2 has exception:", e);
			return false;
		}

		if(resultMap == null) {
			return false;
		}

		log.error(oper.getSessionId() + " found a order in OrderConfirmTable/ordwth2, " 
			+ "so it has unique primary key exception, rec_num=" + rec_num);
		log.error(oper.getSessionId() + " start to compare if it is same order between DB and memory, " 
			+ "rec_num=" + rec_num);
		String columnName;
		for (FieldInfo fi : list) {
			columnName = fi.getFieldName();
			// Columns not selected by the lookup are null in resultMap, so they are not compared.
			if (resultMap.get(columnName) != null && !resultMap.get(columnName).equals(fi.getFieldValue())) {
				log.error(oper.getSessionId() + " when compare order between DB and memory, " 
						+ "we found the different value for rec_num="
						+ rec_num + ": column[" + fi.getFieldName() + "], DB=[" + resultMap.get(columnName)
						+ "] vs memory=[" + fi.getFieldValue() + "]");
				
				log.error(oper.getSessionId() + " so we can't ignore this primary key exception, Let's throw it as exception.");
				
				VSLogger.writeLocalLog(3, "数据库表[" + orderConfirmTable + "]违反了唯一性约束/主键冲突。" + "且待插入的记录[rec_num="
						+ rec_num + "]和数据库该记录内容不一致:" + "列[" + fi.getFieldName() + "]:{" + resultMap.get(columnName)
						+ "} vs {" + fi.getFieldValue() + "}。详细请查看日志信息。", null, oper.getSessionId());
				
				return false;
			}
		}

		log.error(oper.getSessionId() + " after comparation, this order is same between DB and memory. rec_num=" 
			+ rec_num);
		return true;
	}
	
	/**
	 * Marks the request row as 'P' in its own committed statement. It returns false when the row
	 * is missing, is already 'P', or the update does not change exactly one row. Errors are
	 * logged, never thrown.
	 */
	private boolean updateRequestTable(Connection conn, List<FieldInfo> list, boolean tdgw) {
		if (conn == null || list == null) {
			return false;
		}

		int rec_num = getRecNum(list);
		if (rec_num <= 0) {
			return false;
		}
		
		HashMap<String, String> resultMap = null;
		try {
			resultMap = queryMainlyAttributesFromOrdWth(rec_num, tdgw);
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " query mainly attributes from ordwth has exception:", e);
			return false;
		}

		if(resultMap == null || resultMap.size() <= 0) {
			log.error(oper.getSessionId() + " no order found in ordwth, rec_num=" + rec_num);
			return false;
		} else {
			String status = resultMap.get("status");
			if("P".equalsIgnoreCase(status)) {
				return false;
			}
		}
		
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(this.getSqlUpdateReq(tdgw));
			pstmt.setInt(1, rec_num);

			pstmt.setQueryTimeout(timeout);
			int updatedCount = pstmt.executeUpdate();
			// The commit happens before the count is checked, so an update of zero or several rows
			// is committed even though false is returned.
			conn.commit();
			if(updatedCount == 1) {
				return true;
			} else {
				log.error(oper.getSessionId() + " update ordwth has not 1 record, updatedCount=" + updatedCount);
				return false;
			}
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " update ordwth has exception:", e);
			
			try {
				conn.rollback();
			} catch (SQLException e1) {
				log.error(e, e);
			}
			
			return false;
		} finally {
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.error(e, e);
				}
			}
		}
	}

	/**
	 * Returns the first matching request row through getCachedResult, or null when none exists.
	 */
	private HashMap<String, String> queryMainlyAttributesFromOrdWth(int rec_num, boolean tdgw) throws SQLException {
		String sql = 
				 " SELECT rec_num , stock , bs , status from " + (tdgw ? tdgwRequestTable : requestTable)
				+" WHERE rec_num = ?";
		Object[] args = new Object[1];
		args[0] = new Integer(rec_num);
		
		final String[] head = { "rec_num", "stock", "bs", "status" };

		List<HashMap<String, String>> list = getCachedResult(sql, args, head);
		if(list == null || list.isEmpty()) {
			return null;
		}
		
		return list.get(0);
	}
	
	private HashMap<String, String> queryMainlyAttributesFromOrdWth2(int rec_num, boolean tdgw) throws SQLException {
		String sql = 
				 " SELECT rec_num , stock ,bs , status from " + (tdgw ? tdgwOrderConfirmTable : orderConfirmTable)
				+" WHERE rec_num = ?";
		Object[] args = new Object[1];
		args[0] = new Integer(rec_num);

		final String[] head = { "rec_num", "stock", "bs", "status" };
		
		List<HashMap<String, String>> list = getCachedResult(sql, args, head);
		if(list == null || list.isEmpty()) {
			return null;
		}
		
		return list.get(0);
	}

	/**
	 * Returns -1 when the list or its rec_num value is missing or not valid by ValidityUtil, so
	 * callers treat any non-positive result as "no record".
	 */
	private int getRecNum(List<FieldInfo> list) {
		if (list == null) {
			return -1;
		}

		String value = getFieldValue(list, "rec_num");
		if (!ValidityUtil.isValid(value)) {
			return -1;
		}

		return Integer.parseInt(value);
	}

	/**
	 * The field name is matched case-insensitively, and the first match wins.
	 */
	static String getFieldValue(List<FieldInfo> list, String fieldName) {
		if (list == null) {
			return null;
		}

		for (FieldInfo fi : list) {
			if (fieldName.equalsIgnoreCase(fi.getFieldName())) {
				return fi.getFieldValue();
			}
		}

		return null;
	}
	
	/**
	 * Runs the one-by-one replay whenever the deque still holds lists from a failed batch, and a
	 * normal batch otherwise. New queued lists therefore wait until every replay list has been
	 * handled.
	 */
	public void updateDB() throws SQLException {
		long startTime = System.currentTimeMillis();
		int count = 0;
		
		if (seperatedSqlList.isEmpty()) {
			count = executeBatch();
		} else {
			count = executeOneByOne();
		}
		
		if (count > 0) {
			log.debug("DB updated, " + count + " records affected, "
					+ (System.currentTimeMillis() - startTime) + " ms used.");
		}
	}

	/**
	 * Binds one queued list into the shared statement slots and adds it to their batches. It
	 * returns 2 for an order, 1 for a trade, and 0 for a list of any other length, which is left
	 * out of the batch.
	 */
	private int updateData(List<FieldInfo> list, Connection conn, PreparedStatement[] pstmts) throws SQLException {
		int rowCnt = 0;

		FieldInfo fi = null;
		
		if (list.size() == getTableOrderColSize() + 1) {
		    boolean tdgw = checkTdgwList(list);
			fi = list.get(0);
			// Entry 0 of an order list is rec_num. The same value keys both the confirmation
			// insert and the request update.
			int rec_num = Integer.parseInt(fi.getFieldValue().trim());

			if (pstmts[tdgw ? 3 : 0] == null) {
				pstmts[tdgw ? 3 : 0] = conn.prepareStatement(getSqlInsertCfm(tdgw));
			}

			pstmts[tdgw ? 3 : 0].setInt(1, rec_num);
			// Binds entries 1 to colSize-1 to parameters 2 to colSize. The trailing tdgw flag
			// entry is never bound. The checkord field is sent as bytes and the rest as strings.
			for (int i = 1; i < getTableOrderColSize(); i++) {
				fi = list.get(i);
				if ("checkord".equals(fi.getFieldName())) {
					pstmts[tdgw ? 3 : 0].setBytes(i + 1, fi.getFieldValue().getBytes());
				} else {
					pstmts[tdgw ? 3 : 0].setString(i + 1, fi.getFieldValue());
				}
			}

			pstmts[tdgw ? 3 : 0].addBatch();
			rowCnt++;

			if (pstmts[tdgw ? 4 : 1] == null) {
				pstmts[tdgw ? 4 : 1] = conn.prepareStatement(getSqlUpdateReq(tdgw));
			}

			pstmts[tdgw ? 4 : 1].setInt(1, rec_num);
			pstmts[tdgw ? 4 : 1].addBatch();
			rowCnt++;

		} else if (list.size() == 15) {
			if (pstmts[2] == null) {
				pstmts[2] = conn.prepareStatement(getSqlInsertTrd());
			}

			for (int i = 0; i < list.size(); i++) {
				fi = list.get(i);
				// The fourth trade field is bound as an int after trimming. A non-numeric value
				// throws NumberFormatException, not SQLException.
				if (i == 3) {
					pstmts[2].setInt(i + 1, Integer.parseInt(fi.getFieldValue().trim()));
				} else {
					pstmts[2].setString(i + 1, fi.getFieldValue());
				}
			}
			pstmts[2].addBatch();
			rowCnt++;
		}

		return rowCnt;
	}
	
	/**
	 * Sends the value as bytes for database type 3 or PostgreSQL and as a string otherwise.
	 */
	private void setBinaryData(PreparedStatement pstmt, int index, String value) throws SQLException {
		switch (connFactory.getDbType()) {
		case 3:
		case ConnectionFactory.DB_TYPE_POSTGRESQL:
			pstmt.setBytes(index, value.getBytes());
			break;
		default:
			pstmt.setString(index, value);
			break;
		}
	}
	
	/**
	 * Counts request rows already marked 'P', comparing case-insensitively.
	 */
	public int getProcessedRecNumFromOrdWth(boolean tdgw) throws SQLException {
		String sql = 
				 " select count(*) orderCount"
				+" from " + (tdgw ? tdgwRequestTable : requestTable)
				+" WHERE UPPER(status) = 'P'";
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	public int getRecNumFromOrdWth2(boolean tdgw) throws SQLException {
		String sql = 
				 " select count(*) orderCount"
				+" from " + (tdgw ? tdgwOrderConfirmTable : orderConfirmTable);
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	private int getRecNumFromOrdWth2ViaWriterConn(boolean tdgw) throws SQLException {
		String sql = 
				 " select count(*) orderCount"
				+" from " + (tdgw ? tdgwOrderConfirmTable : orderConfirmTable);
		return queryNumberViaWriterConn(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	public int getRecNumFromCJHB() throws SQLException {
		String sql = 
				 " select count(*) tradeCount"
				+" from " + tradeConfirmTable;
		return queryNumber(sql, null, TIMEOUT_X_DEFAULT);
	}
	
	private int getRecNumFromCJHBViaWriterConn() throws SQLException {
		String sql = 
				 " select count(*) tradeCount"
				+" from " + tradeConfirmTable;
		return queryNumberViaWriterConn(sql, null, TIMEOUT_X_DEFAULT);
	}

	public int getSubmittedMaxRecNum(boolean tdgw) throws SQLException {
		int iResult = 0;
		String sql = 
				 " select max(rec_num) rec_num"
				+" from " + (tdgw ? tdgwRequestTable : requestTable)
				+" WHERE UPPER(status) = 'P'";
		try {
			iResult = queryNumber(sql, null, TIMEOUT_X_DEFAULT);
		} catch (SQLException sqle) {
			log.error("Fail to execute sql [" + sql + "]: ", sqle);
			throw sqle;
		}
		return iResult;
	}
	
	/**
	 * Same as the overload above, limited to rec_num values below end. For end 100 with rows 97
	 * and 99 marked 'P', it returns 99.
	 */
	public int getSubmittedMaxRecNum(int end, boolean tdgw) throws SQLException {
		int iResult = 0;

		String sql =  
				 " select max(rec_num) rec_num"
				+" from " + (tdgw ? tdgwRequestTable : requestTable)
				+" WHERE rec_num < " + end 
				+" and UPPER(status) = 'P'";
		
		try {
			iResult = queryNumber(sql, null, TIMEOUT_X_DEFAULT);
		} catch (SQLException sqle) {
			log.error("Fail to execute sql [" + sql + "]: ", sqle);
			throw sqle;
		}
		return iResult;
	}
	
	/**
	 * Runs one SQL update on the writer connection and commits. On failure it rolls back, closes
	 * the statement and rethrows.
	 */
	public int updateDataNow(String pSql, int timeoutX) throws SQLException {

		log.debug(oper.getSessionId() + "[sql]:" + pSql);

		int i = 0;

		Connection updConn = connFactory.getWriterConnection(false);
		
		synchronized (updConn) {
			PreparedStatement pstmt = updConn.prepareStatement(pSql);

			try {
				pstmt.setQueryTimeout(timeout * timeoutX);

				i = pstmt.executeUpdate();
				updConn.commit();
				pstmt.close();
			} catch (SQLException se) {
				log.error("[RETRY] Fail to execute sql: " + pSql + " - ", se);
				updConn.rollback();
				pstmt.close();
				throw se;
			}
		}
		
		return i;
	}
	
	/**
	 * Writes one list without batching and without committing, since the caller commits or rolls
	 * back. Orders run the confirm insert and then the request update.
	 */
	private int updateDataNow(List<FieldInfo> list, Connection conn) throws SQLException {
		
		int result = 0;
		PreparedStatement pstmt = null;

		if (list.size() == getTableOrderColSize() + 1) {
		    boolean tdgw = checkTdgwList(list);
			FieldInfo fi = list.get(0);
			int rec_num = Integer.parseInt(fi.getFieldValue().trim());

			pstmt = conn.prepareStatement(getSqlInsertCfm(tdgw));
			
			pstmt.setInt(1, rec_num);
			for (int i = 1; i < getTableOrderColSize(); i++) {
				fi = list.get(i);
				if ("checkord".equals(fi.getFieldName())) {
					String val = fi.getFieldValue();
					// Unlike the batched path, a null checkord value is sent as an empty byte
					// array.
					if(val == null) val = "";
					pstmt.setBytes(i + 1, val.getBytes());
				} else {
					pstmt.setString(i + 1, fi.getFieldValue());
				}
			}

			pstmt.setQueryTimeout(timeout);
			result += pstmt.executeUpdate();
			pstmt.close();

			pstmt = conn.prepareStatement(getSqlUpdateReq(tdgw));
			pstmt.setInt(1, rec_num);
			
			pstmt.setQueryTimeout(timeout);
			result += pstmt.executeUpdate();
			pstmt.close();
			
			// Each of the two statements must change a row. Otherwise the throw sends the caller
			// to rollback, which undoes the confirmation insert too.
			if (result < 2) {
				throw new SQLException("One or two sql updating fail for: " + list);
			}
		} else {
			pstmt = conn.prepareStatement(getSqlInsertTrd());

			for (int i = 0; i < list.size(); i++) {
				FieldInfo fi = list.get(i);
				if (i == 3) {
					pstmt.setInt(i + 1, Integer.parseInt(fi.getFieldValue().trim()));
				} else {
					pstmt.setString(i + 1, fi.getFieldValue());
				}
			}
			
			pstmt.setQueryTimeout(timeout);
			result += pstmt.executeUpdate();
			pstmt.close();
		}

		return result;
	}

	/**
	 * Marks as 'P' every request row that is not already 'P' and whose rec_num already appears in
	 * the matching confirmation table. It returns the number of rows changed.
	 */
	public int synOrdwth(boolean tdgw) throws SQLException {
		if (tdgw) {
			String sql =  
					 "update " + tdgwRequestTable + " set status = 'P' "
					+" WHERE upper(status)!='P' and"
					+" rec_num in "
					+"(select rec_num from " + tdgwOrderConfirmTable + ")";
			return updateDataNow(sql, TIMEOUT_X_MAXIMUM);
		} else {
			String sql =  
					 "update " + requestTable + " set status = 'P' "
					+" WHERE upper(status)!='P' and"
					+" rec_num in "
					+"(select rec_num from " + orderConfirmTable + ")";
			return updateDataNow(sql, TIMEOUT_X_MAXIMUM);
		}
	}

	/**
	 * Tests the reader connection with cheap queries on each configured table. It reports false at
	 * once, without querying, while uptFailCnt is at or above MAX_FAIL_COUNT.
	 */
	public boolean isConnectionAvailable() {
		if (uptFailCnt >= MAX_FAIL_COUNT) {
			return false;
		}

		try {
			getMaxRecNumFromOrdWth(false);
			getRecNumFromOrdWth2(false);
			getRecNumFromCJHB();
			if(oper.getUserInfo().isEnableTdgwOrder()) {
				getMaxRecNumFromOrdWth(true);
				getRecNumFromOrdWth2(true);
			}
		} catch (SQLException ex) {
			log.error(oper.getSessionId() + " fails to check database connection: ", ex);
			return false;
		}

		return true;
	}
	
	public boolean isWriterConnectionAvailable() {
		if (uptFailCnt >= MAX_FAIL_COUNT) {
			return false;
		}

		try {
			getMaxRecNumFromOrdWthViaWriterConn(false);
			getRecNumFromOrdWth2ViaWriterConn(false);
			getRecNumFromCJHBViaWriterConn();
			if(oper.getUserInfo().isEnableTdgwOrder()) {
				getMaxRecNumFromOrdWthViaWriterConn(true);
				getRecNumFromOrdWth2ViaWriterConn(true);
			}
		} catch (SQLException ex) {
			log.error(oper.getSessionId() + " fails to check database writer connection: ", ex);
			return false;
		}

		return true;
	}

	/**
	 * Discards both pending queues (their sizes are logged first), resets the rate counters and
	 * closes the factory's connections.
	 */
	public void close() {
		odrsRate = 0;
		odrsCount = 0;
		
		log.info("Unupdated sql size: " + batchSqlQueue.size());
		batchSqlQueue.clear();

		log.info("Unupdated seperate sql size: " + seperatedSqlList.size());
		seperatedSqlList.clear();

		connFactory.close();
	}
	
	public void closeReader() {
		connFactory.closeReaderConnection();
	}
	
	public void closeWriter() {
		connFactory.closeWriterConnection();
	}

	public String getRequestTable() {
		return requestTable;
	}

	public String getOrderConfirmTable() {
		return orderConfirmTable;
	}

	public String getTradeConfirmTable() {
		return tradeConfirmTable;
	}
	
	public String getTdgwRequestTable() {
		return tdgwRequestTable;
	}

	public String getTdgwOrderConfirmTable() {
		return tdgwOrderConfirmTable;
	}

	public int getBatchQueueSize() {
		return batchSqlQueue.size();
	}
	
	public int getSeparatedSqlSize() {
		if (seperatedSqlList == null) {
			return 0;
		} else {
			return seperatedSqlList.size();
		}
	}

	/**
	 * The queue is unbounded, so offer adds the list and returns true.
	 */
	public boolean insertBatchQueue(List<FieldInfo> dataList) {
		return batchSqlQueue.offer(dataList);
	}

	/**
	 * Checks equals through contains first, then falls back to comparing elements by toString,
	 * position by position, among lists of the same length.
	 */
	public boolean existInBatchQueue(List<FieldInfo> dataList) {
		boolean result = batchSqlQueue.contains(dataList);
		if (result) {
			return result;
		}
		Iterator<List<FieldInfo>> iter = batchSqlQueue.iterator();
		while (iter.hasNext()) {
			List<FieldInfo> element = iter.next();
			if (dataList.size() != element.size()) {
				continue;
			}
			int sameElementCnt = 0;
			for (int i = 0; i < element.size(); i++) {
				result = element.get(i).toString().equals(dataList.get(i).toString());
				if (result) {
					sameElementCnt++;
				}
			}
			if (sameElementCnt == element.size()) {
				return true;
			}
		}
		return false;
	}
	
	public String getQuotedName(String origName) {
		return connFactory.getQuotedName(origName);
	}
	
	public String getReqColList() {
		return connFactory.getReqColList(oper.getBranchIdAndBcanAvailable());
	}
	
	public int getDbType() {
		return connFactory.getDbType();
	}
	
	/**
	 * Closes the statement that produced the result set, then the result set itself, so callers
	 * need no separate statement handle.
	 */
	private void closeResultSet(ResultSet rs) throws SQLException {
		if (rs == null) {
			return;
		}
		
		if (rs.getStatement() != null) {
			rs.getStatement().close();
		}
		
		rs.close();
	}
	
	public boolean needShowSQLExceptionMsg() {
		return connFactory.needShowSQLExceptionMsg();
	}
	
    public int getOrdersRate() {
        return odrsRate;
    }

	/**
	 * Meant to be called once per period: the orders counted since the previous call become the
	 * rate, and counting starts again from 0.
	 */
	public void reset() {
		odrsRate = odrsCount;
		odrsCount = 0;
	}

	
	
	/**
	 * Validates the same settings as connect, and here the tdgw table names are required too, then
	 * returns the maintenance connection. It does not reset the cached statement texts or
	 * uptFailCnt.
	 */
	public Connection connectDBMaintance() throws Exception {
		requestTable = oper.getUserInfo().getRequestTable();
		if (requestTable == null || requestTable.equals("")) {
			throw new ConfigurationException("委托发送表配置为空");
		}
		orderConfirmTable = oper.getUserInfo().getOrderConfirmTable();
		if (orderConfirmTable == null || orderConfirmTable.equals("")) {
			throw new ConfigurationException("委托确认表配置为空");
		}
		tradeConfirmTable = oper.getUserInfo().getTradeConfirmTable();
		if (tradeConfirmTable == null || tradeConfirmTable.equals("")) {
			throw new ConfigurationException("成交回报表配置为空");
		}
		if (oper.getUserInfo().isEnableTdgwOrder()) {
			tdgwRequestTable = oper.getUserInfo().getTdgwRequestTable();
			if (tdgwRequestTable == null || tdgwRequestTable.equals("")) {
				throw new ConfigurationException("tdgw发送表配置为空");
			}
			tdgwOrderConfirmTable = oper.getUserInfo().getTdgwOrderConfirmTable();
			if (tdgwOrderConfirmTable == null || tdgwOrderConfirmTable.equals("")) {
				throw new ConfigurationException("tdgw委托确认表配置为空");
			}
		}

		String jdbcDriver = oper.getUserInfo().getJdbcDriver();
		if (jdbcDriver == null || jdbcDriver.equals("")) {
			throw new ConfigurationException("JDBC Driver配置为空");
		}
		connFactory.setDriverName(jdbcDriver);

		String jdbcUrl = oper.getUserInfo().getJdbcUrl();
		if (jdbcUrl == null || jdbcUrl.equals("")) {
			throw new ConfigurationException("JDBC URL配置为空");
		}
		connFactory.setUrl(jdbcUrl);
		connFactory.setUserName(oper.getUserInfo().getDbUserName());
		connFactory.setPassword(oper.getUserInfo().getDbPwd());
		
		log.info("[" + oper.getSessionId() + "]" + connFactory.getDriverName() + "<" + connFactory.getUrl() + ", "
				+ connFactory.getUserName() + ">");
		
		log.info("Tables " + requestTable + "/" + orderConfirmTable + "/" + tradeConfirmTable);
		
		timeout = Configuration.getInstance().getSQLTimeout();
		
		return connFactory.getDBMaintenanceConnection(true);
	}
	
	public void closeDBMaintanceConnection() {
		connFactory.closeDBMaintenanceConnection();
	}
	
	public int getMaxRecNumFromOrdWthViaDBMaintanceConn(boolean tdgw) throws SQLException {
		String tmpSQL = 
				 " select max(rec_num) maxRecNum"
				+" from " + (tdgw ? tdgwRequestTable : requestTable);
		Connection conn = connFactory.getDBMaintenanceConnection(false);
		return queryNumber(conn, tmpSQL, null, TIMEOUT_X_DEFAULT);
	}
	
	public int getMaxRecNumFromOrd2WthViaDBMaintanceConn(boolean tdgw) throws SQLException {
		String tmpSQL = 
				 " select max(rec_num) maxRecNum"
				+" from " + (tdgw ? tdgwOrderConfirmTable : orderConfirmTable);
		Connection conn = connFactory.getDBMaintenanceConnection(false);
		return queryNumber(conn, tmpSQL, null, TIMEOUT_X_DEFAULT);
	}
	
	
	/**
	 * Reads rows of the chosen table with rec_num in (fromSeq, toSeq], ordered by rec_num, as
	 * lists of strings in column order. A null tableType returns null.
	 */
	public List<List<?>> queryViaDBMaintanceConn(TableType tableType, int fromSeq, int toSeq) throws Throwable {
		if (tableType == null) {
			return null;
		}
		Connection conn = connFactory.getDBMaintenanceConnection(false);
		if (conn == null) {
			throw new SQLException("数据库连接已经断开");
		}
		
		PreparedStatement pstmt = null;
		String sql = null;
		switch (tableType) {
		case RequestTableType:
			sql = " select * from " + requestTable + " where rec_num>" + fromSeq + " and rec_num<=" + toSeq + " order by rec_num";
			break;
		case OrderConfirmTableType:
			sql = " select * from " + orderConfirmTable + " where rec_num>" + fromSeq + " and rec_num<=" + toSeq + " order by rec_num";
			break;
		case TradeConfirmTableType:
			// The trade table has no rec_num range, so it is read whole and fromSeq and toSeq are
			// ignored.
			sql = " select * from " + tradeConfirmTable;
			break;
		case TdgwRequestTableType:
            sql = " select * from " + tdgwRequestTable + " where rec_num>" + fromSeq + " and rec_num<=" + toSeq + " order by rec_num";
            break;
		case TdgwOrderConfirmTableType:
			sql = " select * from " + tdgwOrderConfirmTable + " where rec_num>" + fromSeq + " and rec_num<=" + toSeq + " order by rec_num";
			break;
		default:
			throw new IllegalArgumentException("Not support");
		}
		pstmt = conn.prepareStatement(sql);
		
		pstmt.setQueryTimeout(timeout * TIMEOUT_X_MAXIMUM);
		ResultSet rs = null;
		List<List<?>> list = new ArrayList<List<?>>();
		try {
			rs = pstmt.executeQuery();
			List<String> fields = null;
			String tmp = "";
			int size = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				fields = new ArrayList<String>();
				for (int columnIndex = 1; columnIndex <= size; columnIndex++) {
					tmp = rs.getString(columnIndex);
					// Non-null values are passed through StringUtil.trimSpaceCharacter, and SQL
					// NULL stays null in the row list.
					if(tmp != null) {
						tmp = StringUtil.trimSpaceCharacter(tmp);
					}
					
					fields.add(tmp);
				}
				list.add(fields);
			}
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " query table[" + tableType + "] has error", e);
			throw e;
		} finally {
			closeResultSet(rs);
			pstmt.close();
		}
		
		return list;
	}
	
	
	/**
	 * Empties the chosen table on the maintenance connection with a longer timeout, then commits.
	 * Nothing happens for a null tableType.
	 */
	public void truncateViaDBMaintanceConn(TableType tableType) throws Throwable {
		if (tableType == null) {
			return;
		}
		Connection conn = connFactory.getDBMaintenanceConnection(false);
		if (conn == null) {
			throw new SQLException("数据库连接已经断开");
		}
		
		PreparedStatement pstmt = null;
		String sql = null;
		switch (tableType) {
		case RequestTableType:
			sql = " truncate table " + requestTable;
			break;
		case OrderConfirmTableType:
			sql = " truncate table " + orderConfirmTable;
			break;
		case TradeConfirmTableType:
			sql = " truncate table " + tradeConfirmTable;
			break;
		case TdgwRequestTableType:
			sql = " truncate table " + tdgwRequestTable;
			break;
		case TdgwOrderConfirmTableType:
		    sql = " truncate table " + tdgwOrderConfirmTable;
		    break;
		default:
			throw new IllegalArgumentException("Not support");
		}
		pstmt = conn.prepareStatement(sql);
		
		pstmt.setQueryTimeout(timeout * TIMEOUT_X_MAXIMUM);
		try {
			pstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			log.error(oper.getSessionId() + " truncate table[" + tableType + "] has error", e);
			throw e;
		} finally {
			if(pstmt != null) {
				pstmt.close();
			}
		}
	}

    /**
     * Exposes the shared factory, so callers reach the same connections this accessor locks on.
     */
    public ConnectionFactory getConnFactory() {
        return connFactory;
    }

}
