package com.calbedor.gov.operationcenter.workOrder.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 工单：网站问题（来源渠道、部门、站点、栏目、问题分类、链接、描述）及其处理流程状态
 * （10 待处理，11 待审核，12 待分派，13 待解决，14 待复审，16 申请挂起，17 申请结束挂起，18 已挂起，19 已解决，20 已放弃）
 */
public class WorkOrder extends CMSObj {

	public static final String DB_TABLE_NAME = "WCMWORKORDER";

	public static final String DB_ID_NAME = "WORKORDERID";

	/**
	 * 问题类型（二级）编号到名称
	 */
	public static class questionTypeEnum {
		/**
		 * Indexes 0 and 6 are null, so those codes have no name. Indexes must match the keys
		 * handed out by WOServiceProvider.getSourceType (1-5 and 7-15).
		 */
		private static final String[] NAMES = { null, "链接失效", "图片失效", "附件失效", "连接超时", "更新不及时", null,
				"答复不及时", "反馈不及时", "要素缺失", "信息欠缺", "信息不准确", "信息不易用", "内容不规范", "敏感信息", "错别字" };

		/** 编号对应的名称，未知编号返回 null */
		public static String getValue(int _nIndex) {
			// Codes outside 1 to NAMES.length-1 return null instead of throwing.
			return _nIndex > 0 && _nIndex < NAMES.length ? NAMES[_nIndex] : null;
		}
	}

	/**
	 * 问题大类编号到名称（各大类包含的问题类型见 WOServiceProvider.getSourceType）
	 */
	public static class questionParentTypeEnum {
		/**
		 * Index 0 is null. Codes 1-5 match the sParentType cases in
		 * WOServiceProvider.getSourceType.
		 */
		private static final String[] NAMES = { null, "可用性问题", "更新问题", "互动回应问题", "信息质量问题", "内容安全问题" };

		/** 编号对应的名称，未知编号返回 null */
		public static String getValue(int _nIndex) {
			return _nIndex > 0 && _nIndex < NAMES.length ? NAMES[_nIndex] : null;
		}
	}

	public WorkOrder() {
		super();
	}

	@Override
	public int getWCMType() {
		return 0;
	}

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public boolean isValid() throws WCMException {
		// Saving an existing order with no changed property is rejected. New orders always pass.
		if (!isAddMode() && !isModified()) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(WorkOrder.class,
					"WorkOrder.label1", "对象属性没有更改(WorkOrder.isValid)"));
		}
		return true;
	}

	public static WorkOrder findById(int _nId) throws WCMException {
		// A zero or negative ID returns null without a lookup.
		if (_nId <= 0) {
			return null;
		}
		return (WorkOrder) BaseObj.findById(WorkOrder.class, _nId);
	}

	public int getCType() {
		return getPropertyAsInt("CTYPE", 0);
	}

	public String getOrderNO() {
		return getPropertyAsString("ORDERNO");
	}

	public boolean setOrderNO(String _sOrderNO) throws WCMException {
		return setProperty("ORDERNO", _sOrderNO);
	}

	public String getDepartment() {
		return getPropertyAsString("DEPARTMENT");
	}

	public String getSiteName() {
		return getPropertyAsString("SITENAME");
	}

	public String getChannelName() {
		return getPropertyAsString("CHANNELNAME");
	}

	public String getQtype() {
		return getPropertyAsString("QTYPE");
	}

	public String getQParentType() {
		return getPropertyAsString("QPARENTTYPE");
	}

	public String getStype() {
		return getPropertyAsString("STYPE");
	}

	public int getQuestionNum() {
		return getPropertyAsInt("QUESTIONNUM", 0);
	}

	public String getLinkUrl() {
		return getPropertyAsString("LINKURL");
	}

	public String getDescription() {
		return getPropertyAsString("DESCRIPTION");
	}

	public int getKpiWoId() {
		return getPropertyAsInt("KPIWOID", 0);
	}

	public CMyDateTime getLimitSolveTime() {
		return getPropertyAsDateTime("LIMITSOLVETIME");
	}

	public boolean setLimitSolveTime(CMyDateTime _dtLimitSolveTime) throws WCMException {
		return setProperty("LIMITSOLVETIME", _dtLimitSolveTime);
	}

	public boolean setStatusId(int _nStatusId) throws WCMException {
		return setProperty("STATUSID", _nStatusId);
	}

	public boolean setIsRemove(int _nIsRemove) throws WCMException {
		return setProperty("ISREMOVE", _nIsRemove);
	}

	public boolean setOperTime(CMyDateTime _dtOperTime) throws WCMException {
		return setProperty("OPERTIME", _dtOperTime);
	}

	public boolean setSolveUserName(String _sSolveUserName) throws WCMException {
		return setProperty("SOLVEUSERNAME", _sSolveUserName);
	}

	public boolean setAuditUserName(String _sAuditUserName) throws WCMException {
		return setProperty("AUDITUSERNAME", _sAuditUserName);
	}

	public boolean setDistributeUserName(String _sDistributeUserName) throws WCMException {
		return setProperty("DISTRIBUTEUSERNAME", _sDistributeUserName);
	}

	public boolean setIsOnePass(int _nIsOnePass) throws WCMException {
		return setProperty("ISONEPASS", _nIsOnePass);
	}
}
