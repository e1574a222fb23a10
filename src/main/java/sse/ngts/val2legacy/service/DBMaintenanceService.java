/*
 * Runs start-of-day database maintenance for a list of operators: it exports their order tables to
 * text files and then truncates those tables. dailyBackupAndClear first checks that no operator is
 * running. It then swaps each operator's database password for the supplied one, backs up and
 * clears each operator in turn, and restores the original passwords in a finally block. Backup
 * files are named prefix + session id + "_" + trade date + ".txt". Request and order-confirm
 * tables are read in record-number ranges of 5000. dailyBackupOne and dailyClearOne each open and
 * close their own maintenance connection. dailyBackupTdgw opens no connection and depends on the
 * one dailyBackupOne already has open.
 */
package sse.ngts.val2legacy.service;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sse.ngts.common.util.FileUtil;
import sse.ngts.connector.cs.ref.InqCommonRef;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.dataaccess.jsql.DatabaseAccessor;
import sse.ngts.val2legacy.dataaccess.jsql.DatabaseAccessor.TableType;
import sse.ngts.val2legacy.session.Operator;

public class DBMaintenanceService {

	private static final Logger log = Logger.getLogger(DBMaintenanceService.class);

	/**
	 * 日初备份+清理 操作
	 * @param pbus 执行操作的目标PBU登陆信息
	 * @param password 操作期间用该密码替换用户配置的密码，结束后恢复原密码
	 * @throws Exception
	 */
	public void dailyBackupAndClear(List<Operator> pbus, String password) throws Exception {
		// Only a null list is rejected; an empty list passes and the method does nothing.
		if(pbus == null) {
			throw new Exception("请至少选择一个清理备份的PBU。");
		}
		// Every operator is checked before any password changes, so one running operator aborts
		// the call with nothing modified.
		for (Operator pbu : pbus) {
			if(pbu.isRunning()) {
				throw new Exception("PBU【" + pbu.getSessionId() + "】是运行状态的，不能执行数据库备份操作");
			}
		}
		Map<String, String> oldPassword = new HashMap<>();
		try {
			// All passwords are swapped before any backup starts, so every operator connects with
			// the supplied password.
			for (Operator pbu : pbus) {
				String old = pbu.getUserInfo().getDbPwd();
				oldPassword.put(pbu.getSessionId(), old);
				pbu.getUserInfo().setDbPwd(password);
			}
			// Each operator is backed up and then cleared before the next one starts. If one
			// fails, earlier operators stay cleared and later ones are left untouched.
			for (Operator pbu : pbus) {
				dailyBackupOne(pbu);
				dailyClearOne(pbu);
			}
		}catch (Throwable e) {
			log.error("执行日初备份操作失败:", e);
			throw new Exception(e.getMessage(), e);
		} finally {
			// Only operators whose old password was recorded are restored, so a failure partway
			// through the swap loop restores just those operators.
			for (Operator pbu : pbus) {
				if(oldPassword.containsKey(pbu.getSessionId())) {
					pbu.getUserInfo().setDbPwd(oldPassword.get(pbu.getSessionId()));
				}
			}
		}
	}

	public void dailyBackupOne(Operator oper) throws Throwable {
		if (oper == null)
			throw new IllegalArgumentException("parm is null");
		DatabaseAccessor dataAccessor = oper.getDataAccessor();
		String tradeDateStr = InqCommonRef.getInstance().getTradeDate();

		try {
			log.info(oper.getSessionId() + " 开始数据库备份");
			dataAccessor.connectDBMaintance();
			//查询报盘表
			String filename = Configuration.getInstance().getRequestTableBackupFilePrefix()
					+ oper.getSessionId() + "_" + tradeDateStr + ".txt";
			// 获取maxID
			int maxID = dataAccessor.getMaxRecNumFromOrdWthViaDBMaintanceConn(false);
			// 分批次读取
			int count = maxID % 5000 == 0 ? maxID / 5000 : maxID / 5000 + 1;
			int fromReq = 0;
			int toReq = 0;
			// For an empty table, an empty file is still created, so every table has a backup file
			// for the trade date.
			if (maxID == 0) {
				// 新建一个
				File f = new File(filename);
				if (!f.exists()) {
					f.createNewFile();
				}
			} else {
				while (count > 0 && maxID > 0) {
					--count;
					fromReq = toReq;
					// toReq is capped at maxID, so the last range ends exactly at the highest
					// record number.
					toReq = (5000 + toReq > maxID) ? maxID : 5000 + toReq;
					List<List<?>> list = dataAccessor.queryViaDBMaintanceConn(TableType.RequestTableType,
							fromReq, toReq);
					if (list.size() > 0) {
						FileUtil.write(list, filename, true);// 写入文件
					}
				}
			}
			log.info(oper.getSessionId() + " " + oper.getUserInfo().getRequestTable() + " 备份成功");

			//查询报盘回报表
			filename = Configuration.getInstance().getOrderConfirmTableBackupFilePrefix()
					+ oper.getSessionId() + "_" + tradeDateStr + ".txt";
			// 获取maxID
			maxID = dataAccessor.getMaxRecNumFromOrd2WthViaDBMaintanceConn(false);
			// 分批次读取
			count = maxID % 5000 == 0 ? maxID / 5000 : maxID / 5000 + 1;
			fromReq = 0;
			toReq = 0;

			if (maxID == 0) {
				// 新建一个
				File f = new File(filename);
				if (!f.exists()) {
					f.createNewFile();
				}
			} else {
				while (count > 0 && maxID > 0) {
					--count;
					fromReq = toReq;
					toReq = (5000 + toReq) > maxID ? maxID : 5000 + toReq;

					List<List<?>> list = dataAccessor.queryViaDBMaintanceConn(TableType.OrderConfirmTableType,
							fromReq, toReq);
					if (list.size() > 0) {
						FileUtil.write(list, filename, true);// 写入文件
					}
				}
			}
			log.info(oper.getSessionId() + " " + oper.getUserInfo().getOrderConfirmTable() + " 备份成功");

			//查询成交回报表
			filename = Configuration.getInstance().getTradeConfirmTableBackupFilePrefix()
					+ oper.getSessionId() + "_" + tradeDateStr + ".txt";

			// The trade-confirm table is read in a single query with bounds 0 and 0 instead of in
			// batches; an empty result still creates an empty file.
			List<List<?>> list = dataAccessor.queryViaDBMaintanceConn(TableType.TradeConfirmTableType, 0, 0);

			if (list.size() <= 0) {
				// 新建一个
				File f = new File(filename);
				if (!f.exists()) {
					f.createNewFile();
				}
			} else {
				if (list.size() > 0) {
					FileUtil.write(list, filename, true);// 写入文件
				}
			}
			log.info(oper.getSessionId() + " " + oper.getUserInfo().getTradeConfirmTable() + " 备份成功");
			// The Tdgw tables are backed up while this method's maintenance connection is still
			// open; the finally block below closes it afterwards.
			if(oper.getUserInfo().isEnableTdgwOrder()) {
				dailyBackupTdgw(oper);
			}
			log.info(oper.getSessionId() + " 数据库备份成功");
		} catch (Throwable t) {
			// The message is prefixed with the session id, so the log shows which operator failed.
			throw new Throwable(oper.getSessionId() + " 备份失败:" + t.getMessage(), t);
		} finally {
			try {
				// Close errors are only logged, so they cannot replace the backup exception being
				// thrown.
				dataAccessor.closeDBMaintanceConnection();
			} catch (Throwable e) {
				log.error(oper.getSessionId() + " Fail to close to database: ", e);
			}
		}
	}

	public void dailyBackupTdgw(Operator oper) throws Throwable {
		if (oper == null)
			throw new IllegalArgumentException("parm is null");
		DatabaseAccessor dataAccessor = oper.getDataAccessor();
		String tradeDateStr = InqCommonRef.getInstance().getTradeDate();

		//查询报盘表
		String filename = Configuration.getInstance().getTdgwRequestTableBackupFilePrefix()
				+ oper.getSessionId() + "_" + tradeDateStr + ".txt";
		// 获取maxID
		int maxID = dataAccessor.getMaxRecNumFromOrdWthViaDBMaintanceConn(true);
		// 分批次读取
		int count = maxID % 5000 == 0 ? maxID / 5000 : maxID / 5000 + 1;
		int fromReq = 0;
		int toReq = 0;
		if (maxID == 0) {
			// 新建一个
			File f = new File(filename);
			if (!f.exists()) {
				f.createNewFile();
			}
		} else {
			while (count > 0 && maxID > 0) {
				--count;
				fromReq = toReq;
				toReq = (5000 + toReq > maxID) ? maxID : 5000 + toReq;
				List<List<?>> list = dataAccessor.queryViaDBMaintanceConn(TableType.TdgwRequestTableType,
						fromReq, toReq);
				if (list.size() > 0) {
					FileUtil.write(list, filename, true);// 写入文件
				}
			}
		}
		log.info(oper.getSessionId() + " " + oper.getUserInfo().getTdgwRequestTable() + " 备份成功");

		//查询报盘回报表
		filename = Configuration.getInstance().getTdgwOrderConfirmTableBackupFilePrefix()
				+ oper.getSessionId() + "_" + tradeDateStr + ".txt";
		// 获取maxID
		maxID = dataAccessor.getMaxRecNumFromOrd2WthViaDBMaintanceConn(true);
		// 分批次读取
		count = maxID % 5000 == 0 ? maxID / 5000 : maxID / 5000 + 1;
		fromReq = 0;
		toReq = 0;

		if (maxID == 0) {
			// 新建一个
			File f = new File(filename);
			if (!f.exists()) {
				f.createNewFile();
			}
		} else {
			while (count > 0 && maxID > 0) {
				--count;
				fromReq = toReq;
				toReq = (5000 + toReq) > maxID ? maxID : 5000 + toReq;

				List<List<?>> list = dataAccessor.queryViaDBMaintanceConn(TableType.TdgwOrderConfirmTableType,
						fromReq, toReq);
				if (list.size() > 0) {
					FileUtil.write(list, filename, true);// 写入文件
				}
			}
		}
		log.info(oper.getSessionId() + " " + oper.getUserInfo().getTdgwOrderConfirmTable() + " 备份成功");
	}

	public void dailyClearOne(Operator oper) throws Throwable {
		if (oper == null)
			throw new IllegalArgumentException("parm is null");
		DatabaseAccessor dataAccessor = oper.getDataAccessor();

		try {
			log.info(oper.getSessionId() + " 开始数据库清理");
			// Clearing opens its own connection, separate from the one used for backup.
			dataAccessor.connectDBMaintance();
			// 清理请求报盘表
			dataAccessor.truncateViaDBMaintanceConn(TableType.RequestTableType);
			log.info(oper.getSessionId() + " " + oper.getUserInfo().getRequestTable() + " 清理成功");
			// 清理回报表
			dataAccessor.truncateViaDBMaintanceConn(TableType.OrderConfirmTableType);
			log.info(oper.getSessionId() + " " + oper.getUserInfo().getOrderConfirmTable() + " 清理成功");
			// 清理成交回报表
			dataAccessor.truncateViaDBMaintanceConn(TableType.TradeConfirmTableType);
			log.info(oper.getSessionId() + " " + oper.getUserInfo().getTradeConfirmTable() + " 清理成功");
			// The Tdgw tables are truncated only when Tdgw ordering is enabled, matching the
			// condition used for their backup.
			if(oper.getUserInfo().isEnableTdgwOrder()) {
				dataAccessor.truncateViaDBMaintanceConn(TableType.TdgwRequestTableType);
				log.info(oper.getSessionId() + " " + oper.getUserInfo().getTdgwRequestTable() + " 清理成功");
				dataAccessor.truncateViaDBMaintanceConn(TableType.TdgwOrderConfirmTableType);
				log.info(oper.getSessionId() + " " + oper.getUserInfo().getTdgwOrderConfirmTable() + " 清理成功");
			}
			log.info(oper.getSessionId() + " 数据库清理成功");
		} catch (Throwable t) {
			throw new Throwable(oper.getSessionId() + "清理时失败:" + t.getMessage(), t);
		} finally {
			try {
				dataAccessor.closeDBMaintanceConnection();
			} catch (Throwable e) {
				log.error(oper.getSessionId() + " Fail to close to database: ", e);
			}
		}
	}
}
