package com.calbedor.gov.operationcenter.enums;

import com.calbedor.gov.operationcenter.workOrder.auth.WorkOrderAuthConstants;

/**
 * 工单状态（WCMWORKORDER.STATUSID）与查看该状态下工单（"我的工单"）所需的权限操作
 */
public enum OperationStatusEnum {
	/** 待审核 */
	DAISHEN(11, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_DAISHEN),
	/** 待分派 */
	DAIFENPAI(12, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_DAIFENPAI),
	/** 待解决 */
	DAIJIEJUE(13, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_DAIJIEJUE),
	/** 待复审 */
	DAIFUSHEN(14, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_DAIFUSHEN),
	/** 申请退回 */
	SHENQINGTUIHUI(15, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_SHENQINGTUIHUI),
	/** 待挂起 */
	DAIGUAQI(16, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_DAIGUAQI),
	/** 待结束挂起 */
	DAIJIESHUGUAQI(17, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_DAIJIESHUGUAQI),
	/** 已挂起 */
	YIGUAQI(18, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_YIGUAQI),
	/** 已解决 */
	YIJIEJUE(19, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_YIJIEJUE),
	/** 已废止 */
	YIFEIZHI(20, WorkOrderAuthConstants.OprKeys.WORKORDER_MYORDER_YIFEIZHI);

	/** 状态值 */
	public final int id;

	/** 权限操作 */
	public final String oprKey;

	private OperationStatusEnum(int _nId, String _sOprKey) {
		this.id = _nId;
		this.oprKey = _sOprKey;
	}

	/**
	 * @return 该状态的权限操作，未知状态返回null
	 */
	public static String getValue(int _nStatusId) {
		// Linear scan over the ten values. Ids run 11 to 20, so 10 or any other number gives null,
		// and callers must handle that.
		for (OperationStatusEnum status : values()) {
			if (status.id == _nStatusId) {
				return status.oprKey;
			}
		}
		return null;
	}
}
