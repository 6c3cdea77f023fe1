package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Replace;
import com.calbedor.components.wcm.content.persistent.Replaces;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;


import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 栏目替换内容（Replace，表WCMREPLACE）的管理：查询栏目的替换内容、保存、删除。
 * 由DreamFactory以"ReplaceMgr"创建。替换内容的缓存（ReplaceCacheMgr）随对象的增删改得到通知。
 */
public class ReplaceMgr {
	private static final Logger logger = Logger.getLogger(ReplaceMgr.class);

	public ReplaceMgr() {
	}

	/**
	 * 栏目的替换内容
	 * @param _oChannel 栏目
	 * @param _filter 附加条件，可为null
	 */
	public Replaces getReplaces(Channel _oChannel, WCMFilter _filter) throws WCMException {
		if (_oChannel == null) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(ReplaceMgr.class,
					"ReplaceMgr.label1", "没有指定替换内容所属的栏目！"));
		}
		// The caller's filter is copied, so adding the channel condition leaves it unchanged.
		WCMFilter filter = (_filter == null) ? new WCMFilter() : new WCMFilter(_filter);
		String sWhere = filter.getWhere();
		// The channel condition comes first and the caller's condition sits in parentheses, so an
		// OR cannot widen the match past the channel. For example, "A OR B" becomes "CHNLID=? AND
		// (A OR B)".
		filter.setWhere(CMyString.isEmpty(sWhere) ? "CHNLID=?" : "CHNLID=? AND (" + sWhere + ")");
		// Bound values follow placeholder order: the channel id first, then the caller's own
		// values.
		List arValues = new ArrayList();
		arValues.add(new Integer(_oChannel.getId()));
		if (filter.getSearchValues() != null) {
			arValues.addAll(filter.getSearchValues());
		}
		filter.setSearchValues(arValues);
		return Replaces.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}

	/**
	 * 保存（新建或修改）替换内容
	 */
	public Replace save(Replace _oReplace) throws WCMException {
		_oReplace.save(ContextHelper.getLoginUser());
		if (logger.isDebugEnabled()) {
			logger.debug("replace saved: " + _oReplace);
		}
		return _oReplace;
	}

	/**
	 * 删除替换内容
	 */
	public void delete(Replace _oReplace) throws WCMException {
		// Deleting null does nothing.
		if (_oReplace == null) {
			return;
		}
		_oReplace.delete(ContextHelper.getLoginUser());
	}
}
