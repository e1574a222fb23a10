/*
 * Builds a plain-text status snapshot of the process and overwrites the configured monitor status
 * file with it. The snapshot is INI-style: an [OESStatus] section with the start mode, version,
 * share type, operator count and warning level, one [OperatorStatus.n] section per operator, an
 * optional [NOTICE] section, and a [TIME] section. A single shared instance, obtained through
 * getInstance, holds the target file name, which is read from Configuration when that instance is
 * created. Each updateStatus call rebuilds the whole text and replaces the previous file contents.
 */
package sse.ngts.val2legacy.monitor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sse.ngts.val2legacy.EZOES;
import sse.ngts.val2legacy.LegacyEngine;
import sse.ngts.val2legacy.configuration.Configuration;
import sse.ngts.val2legacy.configuration.Version;
import sse.ngts.val2legacy.data.bean.OperatorInfo;
import sse.ngts.val2legacy.session.Operator;
import sse.ngts.val2legacy.ui.MainOperationDlg;

/**
 * 状态文件输出
 */
public class StatusWriter {

	/**
	 * 时间格式
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMMdd HH:mm:ss,SSS");

	/**
	 * 实例
	 */
	private static StatusWriter instance = null;

	/**
	 * 私有构造
	 */
	private StatusWriter() {
	}

	/**
	 * 获取实例
	 * @return
	 */
	public static synchronized StatusWriter getInstance() {
		// The instance is created lazily; because the method is synchronized, concurrent first
		// callers all receive the same object.
		if (instance == null) {
			instance = new StatusWriter();
		}
		return instance;
	}

	/**
	 * 状态输出文件
	 */
	private String fileName = Configuration.getInstance().getMonitorStatusFile();

	//换行
	private String ls = System.getProperty("line.separator");
	//相等
	private String eq = " = ";

	/**
	 * 更新状态
	 * @param shareType
	 * @param users
	 * @throws IOException
	 */
	public void updateStatus(String shareType, Operator[] users)
			throws IOException {

		StringBuffer status = new StringBuffer();
		//[OESStatus]
		status.append("[OESStatus]").append(ls);
		status.append("StartMode").append(eq).append(EZOES.getOESMode()).append(ls);
		status.append("OESVersion").append(eq)
				.append(Version.instance().getVersionAttr())
				.append(ls);
		status.append("OESType").append(eq).append(shareType).append(ls);
		// The count is the length of the passed array, so it matches the number of
		// [OperatorStatus.n] sections written below.
		status.append("OperatorTotal").append(eq).append(users.length).append(ls);
		status.append("WarningLevel").append(eq).append(LegacyEngine.getInstance().getWarningLevel()).append(ls);
		//空行
		status.append(ls);

		OperatorInfo oi = null;
		// Sections are numbered from 1, so users[0] produces [OperatorStatus.1] and users[2]
		// produces [OperatorStatus.3].
		for (int i = 0; i < users.length; i++) {
			oi = users[i].getOperInfo();
			//[OperatorStatus.n]
			status.append("[OperatorStatus.").append(i + 1).append("]").append(ls);
			// The Operator value is the PBU string concatenated directly with the operator string,
			// with no separator.
			status.append("Operator").append(eq).append(oi.getPbu() + oi.getOperator()).append(ls);
			status.append("Status").append(eq).append(oi.getState()).append(ls);
			status.append("Work").append(eq).append(oi.getWork()).append(ls);
			//远程连接ip
			status.append("CSIP").append(eq).append(oi.getCsip()).append(ls);
			//非交易请求本地ip
			status.append("LocalIP").append(eq).append(oi.getLocalip()).append(ls);
			status.append("OrdNumSubmitted").append(eq).append(oi.getOrderCount()).append(ls);
			status.append("OrdNumConfirmed").append(eq).append(oi.getConfirmCount()).append(ls);
			status.append("TradeNumber").append(eq).append(oi.getTradeCount()).append(ls);
			status.append("Capability").append(eq).append(oi.getCapability()).append(ls);
			status.append("ProcessRate").append(eq).append(users[i].getProcessRate()).append(ls);
			status.append("MaxOrderNumber").append(eq).append(oi.getMaxRecNum()).append(ls);
			// The engine's Operator is looked up by the same concatenated id; the Tdgw flag and
			// the per-operator WarningLevel come from that object, not from users[i].
			Operator oper = LegacyEngine.getInstance().getOperBySesId(oi.getPbu() + oi.getOperator());
			// The three Tdgw keys appear only for operators with Tdgw ordering enabled, so
			// operator sections can differ in key count.
			if(oper.getUserInfo().isEnableTdgwOrder()) {
				status.append("TdgwOrdNumSubmitted").append(eq).append(oi.getTdgwOrderCount()).append(ls);
				status.append("TdgwOrdNumConfirmed").append(eq).append(oi.getTdgwConfirmCount()).append(ls);
				status.append("TdgwMaxOrderNumber").append(eq).append(oi.getTdgwMaxRecNum()).append(ls);
			}
			status.append("WarningLevel").append(eq).append(oper.getWarningLevel()).append(ls);
			//空行
			status.append(ls);
		}

		// NOTICE:
		String notice = MainOperationDlg.getInstance().getNotice();
		// A null or empty notice leaves out the whole [NOTICE] section; when present, it ends with
		// a blank line like the other sections.
		if (notice != null && notice.length() > 0) {
			//[NOTICE]
			status.append("[NOTICE]").append(ls);
			status.append("Content").append(eq).append(notice).append(ls).append(ls);
		}

		// 当前时间：
		//[TIME]
		status.append("[TIME]").append(ls);
		// The timestamp uses the shared pattern yyyyMMdd HH:mm:ss,SSS, with milliseconds after the
		// comma.
		status.append("Time").append(eq).append(sdf.format(new Date(System.currentTimeMillis()))).append(ls);

		this.write(status.toString());
	}


	/**
	 * 写
	 * @param content
	 */
	private void write(String content) throws IOException {
		FileOutputStream fw = null;
		try {
			// Opening with append=false truncates the file, so the file only ever holds the latest
			// snapshot; getBytes uses the platform default charset.
			fw = new FileOutputStream(fileName, false);
			fw.write(content.getBytes());
			fw.flush();
			fw.close();
		} catch (IOException e) {
			// On failure the stream is closed quietly and the original IOException is rethrown to
			// the caller of updateStatus.
			if (null != fw) {
				try {
					fw.close();
				} catch (IOException ioe) {

				}
			}
			throw e;
		}
	}
}
