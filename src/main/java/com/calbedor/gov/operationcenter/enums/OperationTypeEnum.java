package com.calbedor.gov.operationcenter.enums;

import com.calbedor.gov.operationcenter.workOrder.WorkOrderConstans;

/**
 * 运营中心的操作对象类型及其在操作日志中的名称
 */
public enum OperationTypeEnum {
	/** 工单 */
	WORKORDER(WorkOrderConstans.WORKORDER, "工单");

	public final int type;

	public final String desc;

	private OperationTypeEnum(int _nType, String _sDesc) {
		this.type = _nType;
		this.desc = _sDesc;
	}

	/**
	 * @return 类型的名称，未知类型返回空串
	 */
	public static String getOperationTypeDesc(int _nType) {
		// An unknown type gives an empty string rather than null, so the result can go straight
		// into a log entry.
		for (OperationTypeEnum type : values()) {
			if (type.type == _nType) {
				return type.desc;
			}
		}
		return "";
	}
}
