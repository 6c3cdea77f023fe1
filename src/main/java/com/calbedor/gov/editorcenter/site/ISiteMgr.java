/*
 * Declares the site and channel operations of the editor center: finding a user's sites,
 * optionally by site type and status codes; listing a site's channels, a filter's channels or a
 * channel's descendants; reading a channel's extension map and its detail and outline templates;
 * finding sites by a date path; building descriptions for a channel list; and saving sites. Most
 * queries come in pairs, one taking varargs status codes and one without them. This declaration
 * does not fix which statuses the shorter forms use.
 */
package com.calbedor.gov.editorcenter.site;

import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyException;

import java.util.List;
import java.util.Map;

public interface ISiteMgr {
	
	// 查询当前用户所有业务数据站点
	public WebSites querySites(int userId, WCMFilter filter) throws Exception;
	// 查询当前用户所有业务数据站点
	public WebSites querySites(int userId, WCMFilter filter, int... statuses) throws Exception;
	
	// 由用户id,站点类型查询所有业务数据站点
	public WebSites querySites(int userId, int siteType, WCMFilter filter, int... statuses) throws Exception;
	// 获取一个频道的所有子孙频道
	public Channels queryChildrenChannels(BaseChannel channel, WCMFilter filter,int... statuses) throws Exception;
	/**
	 * Overload without status codes; which statuses it covers is left to the implementation.
	 */
	public Channels queryChildrenChannels(BaseChannel channel, WCMFilter filter) throws Exception;
	
	// 查询一个站点的所有子频道
	public Channels queryChannels(WebSite site, WCMFilter filter, int... statuses) throws Exception;
	public Channels queryChannels(WebSite site, WCMFilter filter) throws Exception;

	// 查询某个用户的所有子频道
	public Channels queryChannels(WCMFilter filter) throws Exception;
	
	// 查询频道的所有子孙频道(根据loginUser)
	public Channels queryAllChildren(Channel channel, int... statuses) throws Exception;
	public Channels queryAllChildren(Channel channel) throws Exception;
	// 读取子类扩展属性.....
	public Map<String, Object> findExtByBaseChannel(BaseChannel channel) throws CMyException;
	// 获取频道的正文模板 
	public Template findDetailtempByBaseChannel(BaseChannel channel) throws WCMException;
	// 获取栏目默认模板
	public Template findOutlinetempByBaseChannel(BaseChannel channel) throws WCMException;
	// 按时间路径查询站点
	public WebSites querySitesByDatePath(WebSite site,String sDatePath) throws WCMException;
	/**
	 * Returns a raw List, so this declaration does not fix the element type.
	 */
	public List getChannelDescs(Channels channels)throws WCMException;
	public WebSite saveSite(WebSite site) throws WCMException;
	/**
	 * Declares Exception rather than WCMException, so callers must handle any checked exception.
	 */
	public void saveWXSite(WebSite site) throws Exception;
}
