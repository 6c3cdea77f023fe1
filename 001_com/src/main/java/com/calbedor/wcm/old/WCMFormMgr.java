package com.calbedor.wcm.old;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 自定义表单管理类 用于管理WCMFormInfos
 */
public class WCMFormMgr
{
	/**
	 * The logger is registered under ChannelMgr, so these messages appear in that class's log
	 * category.
	 */
	private static Logger m_oLogger = Logger.getLogger(ChannelMgr.class);

	/**
	 * 获取某个站点或频道下的自定义表单列表
	 */
	public WCMFormInfos getForms(BaseChannel _oChannel, boolean _bChildren,
			WCMFilter _filter) throws WCMException
	{
		if (_oChannel == null)
		{
			throw new WCMException(10,I18NMessage.get(WCMFormMgr.class, "WCMFormMgr.label1","无效的站点或频道对象,无法获取其自定义表单信息!"));
		}
		//构建查询条件Filter
		WCMFilter aFilter = null;
		int nObjId = _oChannel.getId();
		// A site returns either only the forms attached to it directly (ChannelId=0) or, with
		// _bChildren set, all of its forms, including those in its channels.
		if (_oChannel.isSite())
		{
			if (_bChildren)
			{ // 获取站点下的所有自定义表单信息
				aFilter = new WCMFilter("", "SiteId=" + nObjId, "");
			}
			else
			{ // 仅获取直接属于此站点的自定义表单信息
				aFilter = new WCMFilter("", "SiteId=" + nObjId + " and ChannelId=0", "");
			}
		}
		else
		{ // 获取此频道下对自定义表单信息
			// For a channel, _bChildren has no effect; only forms directly in that channel are
			// returned.
			aFilter = new WCMFilter("", "ChannelId=" + nObjId, "");
		}

		//合并查询条件
		aFilter.mergeWith(_filter);

		try
		{
			//获取自定义表单信息
			return WCMFormInfos.openWCMObjs(ContextHelper.getLoginUser(),aFilter);
		}
		catch (WCMException ex)
		{
			// The full stack trace is logged at debug level only; the thrown 1100 keeps the
			// original as its cause.
			m_oLogger.debug(ex.getStackTraceText());
			throw new WCMException(1100,I18NMessage.get(WCMFormMgr.class, "WCMFormMgr.label2","获取自定义表单信息失败!"), ex);
		}
	}

}
