/*
 * Generates the IdxID index number for government information metadata records, both when a new
 * record is saved and in a bulk pass over the GovInfo table. The number joins a configured
 * department code, the code of the classification chosen by OrganCat, a slash, and a year serial
 * "yyyy-nnnnn". A new serial is one more than the last five digits of the IdxId on the
 * highest-MetaDataId record dated in the same year. That value is read through a plain JDBC query
 * helper.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.components.metadata.center.IMetaDataFieldValueCreator;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class GovInfoIndexCreator implements IMetaDataFieldValueCreator {
	private static Logger logger = org.apache.log4j.Logger
			.getLogger(GovInfoIndexCreator.class);

	public GovInfoIndexCreator() {
	}

	@Override
	public String getCreatorName() {
		return "政府信息公开目录索引产生器";
	}

	@Override
	public String[] registerRelateTables() {
		// Six table names are returned, while the bulk reset below touches only
		// WCMMetaTableGovInfo.
		String[] relateTables = { "WCMMetaTableGovInfo",
				"WCMMetaTablexingzheng", "WCMMetaTableleader",
				"WCMMetaTabledepartment", "WCMMetaTableguifan",
				"WCMMetaTableguizhang" };
		return relateTables;
	}

	@Override
	public void setFieldValueBeforeSaveMetaData(MetaViewData _oMetaViewData)
			throws WCMException {
		// 只有新增数据时，才进行此项索引生成控制
		if (!_oMetaViewData.isAddMode()) {
			// Saves of existing records leave IdxID untouched.
			return;
		}

		String sIdxID = makeIndexId(_oMetaViewData);
		if (sIdxID == null)
			return;

		_oMetaViewData.setProperty("IdxID", sIdxID);
	}

	@Override
	public void resetFieldValueOnMetaData() throws WCMException {
		String[] pUpdateIndexIdSQL = { "update WCMMetaTableGovInfo set IdxId=? where MetaDataId=?" };
		MetaViewDatas viewDatas = new MetaViewDatas("WCMMetaTableGovInfo");
		// Opened with no filter, so every row of the table is loaded and updated one statement at
		// a time.
		viewDatas.open(null);
		int nSize = viewDatas.size();
		for (int i = 0; i < nSize; i++) {
			MetaViewData viewData = (MetaViewData) viewDatas.getAt(i);
			// These loaded records are not in add mode, so their stored serial is reused unless a
			// new publish date falls on a different day.
			String sIndexId = makeIndexId(viewData);
			if (sIndexId != null) {
				Object pParameters[] = { sIndexId, new Integer(viewData.getId()) };
				DBManager.getDBManager().sqlExecuteUpdate(pUpdateIndexIdSQL,
						pParameters);
			}
		}
	}

	private String makeIndexId(MetaViewData _oMetaViewData) throws WCMException {
		// 第一级:[部门代码]
		String sDeptCode = ConfigServer.getServer().getSysConfigValue(
				"DEPARTMENT_CODE", "000014349");

		// 第二级:[文号对应分类法代码]
		int nOrgnCat = _oMetaViewData.getPropertyAsInt("OrganCat", 0);
		ClassInfo classInfo = null;
		// An OrganCat of 0 or below, an unknown id, or an empty code leaves only the department
		// code. With code "A1" the result looks like "<dept>A1/2020-00043".
		if (nOrgnCat > 0) {
			classInfo = ClassInfo.findById(nOrgnCat);
		}
		if (classInfo != null) {
			String sCode = classInfo.getCode();
			if (!CMyString.isEmpty(sCode)) {
				sDeptCode += sCode;
			}
		}

		// 最后一级: 参考{$LastRange}
		return sDeptCode + "/" + makeIndexIdOfLastRange(_oMetaViewData);
	}

	/**
	 * Compares only the trimmed text before the first space, so "2020-03-05 10:00:00" equals
	 * "2020-03-05". A null on either side never matches.
	 */
	private boolean equalsDate(String _sDateTime1, String _sDateTime2) {
		if ((_sDateTime1 == null) || (_sDateTime2 == null)) {
			return false;
		}

		// 1.修正第一个参数
		String sDate1 = _sDateTime1.trim();
		int nPos = sDate1.indexOf(" ");
		if (nPos > 0) {
			sDate1 = sDate1.substring(0, nPos);
		}

		// 2.修正第二个参数
		String sDate2 = _sDateTime2.trim();
		nPos = sDate2.indexOf(" ");
		if (nPos > 0) {
			sDate2 = sDate2.substring(0, nPos);
		}

		// 3.判断是否相等
		return sDate2.equals(sDate1);
	}

	/**
	 * 生成"年度范围"编号规则
	 */
	private String makeIndexIdOfLastRange(MetaViewData _oMetaViewData)
			throws WCMException {

		String sPubDateFieldName = "PubDate";
		// Tables without a PubDate column fall back to CrTime, both for the date and for the
		// yearly query.
		if (DBManager.getDBManager().getFieldInfo(
				_oMetaViewData.getDbTableName(), "PubDate") == null) {
			sPubDateFieldName = "CrTime";
		}
		String sIdxId = null;
		String sPubDate = _oMetaViewData.getPropertyAsString(sPubDateFieldName);
		if (_oMetaViewData.isAddMode()) {
			if (CMyString.isEmpty(sPubDate)) {
				sPubDate = CMyDateTime.now().toString();
			}
		} else {
			// 1.获得原来的流水号
			sIdxId = _oMetaViewData.getPropertyAsString("IdxID");

			// 2.如果日期改变，则重新生成流水号
			String sNewPubDate = _oMetaViewData
					.getNewPropertyAsString(sPubDateFieldName);
			if (sNewPubDate != null && !equalsDate(sPubDate, sNewPubDate)) {
				sPubDate = sNewPubDate;
				sIdxId = null;
			}
		}

		// 3.如果"发文日期"字段为空，则返回空
		if ((sPubDate == null) || (sPubDate.trim().length() == 0)) {
			// Only edit mode reaches this with no date, since add mode fills in the current time.
			// The caller then ends the index in a bare slash.
			return "";
		}

		if (sIdxId == null) {
			// 4.1 生成查询过滤器
			String sDate = sPubDate.substring(0, 4);

			try {
				// Reads IdxId for rows dated within the year given by the date's first four
				// characters, newest MetaDataId first, one row at most.
				WCMFilter filter = new WCMFilter(_oMetaViewData
						.getDbTableName(), sPubDateFieldName + ">=? and "
						+ sPubDateFieldName + "<=?", "MetaDataId Desc",
						"IdxId");
				filter.setMaxRowNumber(1);

				CMyDateTime dtStartTime = new CMyDateTime();
				dtStartTime.setDateTimeWithString(sDate + "-01-01 00:00:00");
				filter.addSearchValues(dtStartTime);

				CMyDateTime dtEndTime = new CMyDateTime();
				dtEndTime.setDateTimeWithString(sDate + "-12-31 23:59:59");
				filter.addSearchValues(dtEndTime);

				// 4.2 执行数据库查询操作
				sIdxId = sqlExecuteIntQuery(filter.toSQL(), filter
						.getSearchValues());
				// No row, or a stored value under 10 characters, starts the year at 00001.
				if ((sIdxId == null) || (sIdxId.length() < 10)) {
					return sPubDate.substring(0, 4) + "-" + "00001";
				}
				sIdxId = sIdxId.substring(sIdxId.length() - 5);

				// 4.3 去掉开头的空字符
				char cTemp = sIdxId.charAt(0);
				while (cTemp == 0) {
					sIdxId = sIdxId.substring(1);
					cTemp = sIdxId.charAt(0);
				}

				// Worked example: stored tail "00042" parses to 42 and becomes "0000043". Its last
				// five characters give "2020-00043".
				sIdxId = "00000" + (Integer.parseInt(sIdxId) + 1);
				return sPubDate.substring(0, 4) + "-"
						+ sIdxId.substring(sIdxId.length() - 5);
			} catch (Exception e) {
				logger.error(
						"计算流水号失败![PubDate=" + sPubDate + ", ID="
								+ _oMetaViewData.getId() + "]", e);
				return "";
			}
		} else {
			// 去掉前缀部分
			int nPos = sIdxId.lastIndexOf("/");
			if (nPos >= 0) {
				sIdxId = sIdxId.substring(nPos + 1);
			}
			return sIdxId;
		}
	}

	/**
	 * 执行SQL查询操作，返回第一行第一列的值
	 */
	private static String sqlExecuteIntQuery(String _sSQL, List _lParameters)
			throws WCMException {
		// Returns the first column of the first row as text, or null when there is no row. SQL
		// errors are wrapped with code 40 and others with code 0; errors while cleaning up are
		// ignored.
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		DBManager dbManager = DBManager.getDBManager();

		try {
			oConn = dbManager.getConnection();
			oStmt = oConn.prepareStatement(_sSQL);
			oStmt.setMaxRows(1);

			// 设置参数变量
			DBManager.setParameters(oStmt, _lParameters);

			// 执行SQL
			rsData = oStmt.executeQuery();
			if (!rsData.next()){
				return null;
			}

			return rsData.getString(1);
		} catch (SQLException ex) {
			throw new WCMException(40, "查询数据失败：SQL=" + _sSQL, ex);
		} catch (Exception ex) {
			throw new WCMException(0, "查询数据失败：SQL=" + _sSQL, ex);
		} finally {
			try {
				if (oConn != null) {
					dbManager.freeConnection(oConn);
				}
				if (oStmt != null) {
					oStmt.close();
				}
				if (rsData != null) {
					rsData.close();
				}
			} catch (Exception e) {
			}
		}
	}

}
