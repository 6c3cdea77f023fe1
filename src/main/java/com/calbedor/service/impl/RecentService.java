package com.calbedor.service.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.IRecentService;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 当前登录用户最近操作的文档和栏目：取WCMCHNLDOC中由该用户最后操作的记录，按操作时间倒序。
 */
public class RecentService implements IRecentService {
	private static Logger logger = Logger.getLogger(RecentService.class);

	@Override
	public ChnlDocs getChnlDocs(WCMFilter _filter) throws WCMException {
		User oLoginUser = getLoginUser();
		// Only the caller's select list and row limit are kept; the where clause and ordering
		// always come from makeFilter.
		return ChnlDocs.openWCMObjs(oLoginUser, makeFilter(oLoginUser, _filter));
	}

	@Override
	public Channels getChannels(WCMFilter _filter) throws WCMException {
		User oLoginUser = getLoginUser();
		int nMax = (_filter == null) ? 0 : _filter.getMaxRowNumber();
		// 取该用户操作过的所有记录，再按先后去重取出栏目
		WCMFilter oFilter = makeFilter(oLoginUser, null);
		oFilter.setSelect("RECID,CHNLID,OPERTIME");
		ChnlDocs oChnlDocs = ChnlDocs.openWCMObjs(oLoginUser, oFilter);
		Channels oChannels = new Channels(oLoginUser);
		Set setChnlIds = new HashSet();
		for (int i = 0, nSize = oChnlDocs.size(); i < nSize; i++) {
			ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			// Records come newest first, so a channel's first record sets its position; later
			// records of that channel are skipped by the set.
			if (oChnlDoc == null || !setChnlIds.add(Integer.valueOf(oChnlDoc.getChannelId()))) {
				continue;
			}
			Channel oChannel = Channel.findById(oChnlDoc.getChannelId());
			// A missing channel is skipped and does not count toward nMax, but its id stays in the
			// set.
			if (oChannel == null) {
				logger.debug(I18NMessage.get(RecentService.class, "RecentService.label1", "栏目不存在，忽略：") + oChnlDoc.getChannelId());
				continue;
			}
			oChannels.addElement(oChannel);
			if (nMax > 0 && oChannels.size() >= nMax) {
				break;
			}
		}
		return oChannels;
	}

	/**
	 * 当前用户最后操作的记录，按操作时间倒序；保留调用者的字段和最大记录数
	 */
	private WCMFilter makeFilter(User _oLoginUser, WCMFilter _filter) {
		WCMFilter oFilter = new WCMFilter("", "OPERUSER=?", "OPERTIME DESC");
		oFilter.addSearchValues(_oLoginUser.getName());
		if (_filter != null) {
			if (!CMyString.isEmpty(_filter.getSelect())) {
				String sSelect = _filter.getSelect();
				// This is a substring check on the upper-cased list, so any column containing
				// RECID counts. For example, "CHNLID,DOCID" becomes "RECID,CHNLID,DOCID".
				if (sSelect.toUpperCase().indexOf("RECID") < 0) {
					sSelect = "RECID," + sSelect;
				}
				oFilter.setSelect(sSelect);
			}
			if (_filter.getMaxRowNumber() > 0) {
				oFilter.setMaxRowNumber(_filter.getMaxRowNumber());
			}
		}
		return oFilter;
	}

	private User getLoginUser() throws WCMException {
		User oLoginUser = ContextHelper.getLoginUser();
		if (oLoginUser == null) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID,
					I18NMessage.get(RecentService.class, "RecentService.label2", "没有登录用户，无法取得最近操作的内容！"));
		}
		return oLoginUser;
	}
}
