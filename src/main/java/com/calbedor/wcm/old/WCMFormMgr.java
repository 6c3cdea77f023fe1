/*
 * Lists the custom forms attached to a site or channel. It turns the target into an id condition,
 * merges the caller's filter into it and opens a WCMFormInfos list as the logged-in user. Open
 * failures are logged at debug level and rethrown as code 1100.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 自定义表单管理器类
 */
public class WCMFormMgr 
{
	private static Logger m_oLogger = Logger.getLogger(ChannelMgr.class);
	
	/**
	 * 获取站点或频道下的自定义表单信息
	 * @param p_oBaseChannel 站点或频道对象
	 * @param p_withSite     为true时获取站点下频道级别的表单,为false时只获取站点级别的表单,仅当获取的对象为站点时有效
	 * @param p_oFilter      过滤条件
	 * @return WCMFormInfos 
	 * @throws WCMException
	 */
	public WCMFormInfos getForms(BaseChannel p_oBaseChannel,boolean p_withSite,WCMFilter p_oFilter) throws WCMException
	{	//1：检验参与的站点或频道对象的有效性
		if(p_oBaseChannel==null){
			throw new WCMException(10,
				I18NMessage.get(WCMFormMgr.class, "WCMFormMgr.label1", "无效的站点或频道对象,无法获取其自定义表单信息!" ));
		}
		//2：获取站点或频道下的自定义表单信息
		Object obj;
		//表单所属频道Id的过滤条件串Filter字符串
		WCMFilter newFilter=null;
		int nPChannelId=p_oBaseChannel.getId();
		// For site 3, a true flag gives "SiteId=3 and ChannelId>0", which selects only channel
		// forms. A false flag gives "ChannelId=0", which selects only site-level forms. A channel
		// ignores the flag and matches on ChannelId alone.
		if(p_oBaseChannel.isSite())
		{
			if(p_withSite)
			{	//为true时，获取站点下各频道的表单信息，不包括站点级别的表单
				//特征为:SiteId= ??站点号??，并且ChannelId>0
				newFilter=new WCMFilter("","SiteId="+nPChannelId+" and ChannelId>0","");
			}else
			{	//为false时，只获取站点级别的表单
				//特征为:SiteId= ??站点号??，并且ChannelId=0
				newFilter=new WCMFilter("","SiteId="+nPChannelId+" and ChannelId=0","");
			}
		}else
		{	//获取频道下的表单信息
			//特征为:ChannelId= ??频道号??
			newFilter=new WCMFilter("","ChannelId="+nPChannelId,"");
		}
		//合并newFilter和p_oFilter
		newFilter.mergeWith(p_oFilter);
		//3.获取相应的表单信息
		try
		{
			return WCMFormInfos.openWCMObjs(ContextHelper.getLoginUser(),newFilter);
		}
		catch(WCMException e)
		{
			m_oLogger.debug(e.getStackTraceText());
			throw new WCMException(1100,
					I18NMessage.get(WCMFormMgr.class, "WCMFormMgr.label2", "获取自定义表单信息失败!" ), e);
		}
	}
}
