/*
 * Fills an apply form's MailBody from the metadata record that shares the form's indexCode.
 * execute finds the government-information meta view for the login user and opens its records
 * whose idxId equals that code. It writes the first record's acesmthd and content values into
 * MailBody, then saves as the login user. It returns false when the code is empty or no record
 * matches, and true otherwise.
 */
package com.calbedor.components.gkml.sqgk.process.engine.handlers;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.cms.process.engine.handlers.ActionParametersAnalyser;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForm;
import com.calbedor.components.govinfo.GovInfoViewFinder;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 政府网信息依申请公开--自动填充申请表
 */
public class AutoFillApplyFormHandler implements IActionHandler{
	
	public boolean execute(ExecuteContext ec, FlowAction action) throws WCMException {
		
		ActionParametersAnalyser aps = new ActionParametersAnalyser(action.getParams());

		MetaView metaView = GovInfoViewFinder.findMetaViewOfGovInfo(ContextHelper.getLoginUser()); 
		// The view id becomes text that is split on commas below, so a single id gives one view to
		// search.
		String strView = metaView.getId()+"";
		if (strView == null || (strView = strView.trim()).length() == 0) {
			return true;
		}
		IFlowContent fContent = null;
		CMSObj content = null;

		if (ec != null && (fContent = ec.getFlowContent()) != null) {
			content = fContent.getSubinstance();
			// 如果不是申请表类型文档，直接退出
			if (!(content instanceof ApplyForm)) {
				return true;
			}
		}
		ApplyForm applyForm = (ApplyForm)content;
		String szIdxId = applyForm.getPropertyAsString("indexCode");
		// A form without an indexCode cannot be matched and reports false.
		if(szIdxId == null || "".equals(szIdxId.trim())){
			return false;
		}
		String[] metaviews = strView.split(",");
		boolean isFilled = false;
		for (int i = 0; i < metaviews.length; i++) {
			MetaView mv = MetaView.findById(Integer.parseInt(metaviews[i]));
			if(mv == null)continue;
			MetaViewDatas mvds = new MetaViewDatas(mv);
			WCMFilter f = new WCMFilter("","idxId=?","");
			f.addSearchValues(szIdxId);
			mvds.open(f);
			int count = mvds.size();
			MetaViewData mvd = null;
			for (int j = 0; j < count; j++) {
				mvd = (MetaViewData)mvds.getAt(j);
				if (mvd != null) {
					// The body is the acesmthd value passed through CMyString.showNull, followed
					// directly by the content value, with no separator.
					applyForm.setProperty("MailBody"
							,CMyString.showNull(mvd.getPropertyAsString("acesmthd"))
							+mvd.getPropertyAsString("content"));
					isFilled = true;
					break;
				}
			}
			// Only the first record found across all views is used.
			if(isFilled)break;
		}
		if (!isFilled) {
			return false;
		}
		applyForm.save(ContextHelper.getLoginUser());
		return true;
	}
}
