package com.calbedor.service.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.service.IWCMProcessService;

/**
 * 当前登录用户的工作流服务：流转给该用户（ToUserId）的文档，可按是否已处理（Worked）区分。
 */
public class WCMProcessService implements IWCMProcessService {

	@Override
	public FlowDocs getFlowDocs(int _nType, WCMFilter _filter) throws WCMException {
		User oLoginUser = ContextHelper.getLoginUser();
		if (oLoginUser == null) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID,
					I18NMessage.get(WCMProcessService.class, "WCMProcessService.label1", "没有登录用户，无法取得流转给我的文档！"));
		}
		String sWhere = "TOUSERID=?";
		// Any type other than FLOWDOC_TODO or FLOWDOC_DONE adds no WORKED condition, so both
		// pending and handled documents are returned.
		if (_nType == FLOWDOC_TODO) {
			sWhere += " and WORKED=0";
		} else if (_nType == FLOWDOC_DONE) {
			sWhere += " and WORKED=1";
		}
		WCMFilter oFilter = new WCMFilter("", sWhere, "RECEIVETIME DESC");
		oFilter.addSearchValues(oLoginUser.getId());
		// The caller's filter is merged into this one, so the TOUSERID condition stays bound to
		// the login user. Its row limit is copied only when it is positive.
		if (_filter != null) {
			oFilter.mergeWith(_filter);
			if (_filter.getMaxRowNumber() > 0) {
				oFilter.setMaxRowNumber(_filter.getMaxRowNumber());
			}
		}
		return FlowDocs.openWCMObjs(oLoginUser, oFilter);
	}
}
