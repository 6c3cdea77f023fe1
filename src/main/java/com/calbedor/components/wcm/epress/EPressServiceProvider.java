/*
 * Handles e-newspaper administration requests read from a MethodContext. It checks for
 * channel-name clashes and for known newspaper keys, and creates newspaper channels through
 * EPressChannelWrapper after validating the site or parent and the user's right. It also builds
 * the history page index through EPressHistoryGenerator. Missing or deleted channels raise
 * WCMException through assertValid.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 电子报的服务提供者
 */
public class EPressServiceProvider implements ISelfDefinedServiceProvider {

	/**
	 * 判断站点下是否已有同名栏目
	 */
	public boolean existsSimilarName(MethodContext mc) throws Throwable {
		// The site id defaults to 0 when siteid is absent, and the name is matched within that
		// site only.
		int iSiteId = mc.getValue("siteid", 0);
		String sName = mc.getValue("ChannelName");
		return Channel.findByName(iSiteId,sName) != null;
	}
	
	/**
	 * 判断UUID对应的电子报是否存在,未指定UUID时返回true
	 */
	public boolean checkUUID(MethodContext mc) throws Throwable {
		String uuid = mc.getValue("UUID");
		if(!CMyString.isEmpty(uuid)){
			return EPressConf.instance().existsEPress(uuid);
		}else{
			return true;
		}
	}
	
	/**
	 * 创建电子报栏目,返回栏目ID
	 */
	public int createEPress(MethodContext mc) throws Throwable {
		User user = ContextHelper.getLoginUser();
		int siteId = mc.getValue("SiteId", 0);
        int parentId = mc.getValue("ParentId", 0);
        String sCoverpage = mc.getValue("CoverPageName");
		// At least one of SiteId and ParentId must be positive; a site is looked up and checked
		// only when SiteId is positive.
		if(siteId == 0&& parentId == 0){
			throw new WCMException(10,"没有指定站点,也没有指定父栏目;因此无法创建栏目!");
		}
		
		WebSite site = null;
		if(siteId > 0){
			site = WebSite.findById(siteId);
	        if(null== site){
	            throw new WCMException(200006,"没有找到[Id="+siteId+"]的站点!");
	        }
	        if(site.isDeleted()){//如果已删除
	        	throw new WCMException(200006,site+"已删除!");
	        }
		}
		Channel parent = null;
        if(parentId > 0){
        	parent = Channel.findById(parentId);
            assertValid(parentId,parent);
            // A parent overrides SiteId, so the new channel always goes into the parent's site
            // even when SiteId named another one.
            siteId = parent.getSiteId();
        }
		boolean hasRight = false;
		// The same right code is checked against the site for a top-level channel and against the
		// parent otherwise.
		if(parent == null){//创建一级栏目
			hasRight = AuthServer.hasRight(user,site,11);
		}else{//创建子栏目
			hasRight = AuthServer.hasRight(user,parent,11);
		}
		if(!hasRight){
			throw new WCMException(1002,"对不起,您没有新建栏目的权限!请与系统管理员联系");
		}
		Channel channel = new Channel();
		channel.setName(mc.getValue("ChnlName"));
		channel.setDesc(mc.getValue("ChnlDesc"));
		channel.setParent(parentId);
		channel.setSite(siteId);
        channel.setType(0);
        channel.setOrder(mc.getValue("ChnlOrder", 0));
        int iPageCount = mc.getValue("PageCount", 0);
        String uuid = mc.getValue("EPressUUID");
        // The wrapper carries page count, newspaper key and cover page name; its save returns the
        // channel whose id is handed back.
        EPressChannelWrapper w = new EPressChannelWrapper(iPageCount, uuid);
        w.setCoverPageName(sCoverpage);
        channel = w.save(user,channel);
		return channel.getId();
	}

	/**
	 * 生成电子报栏目的历史版面索引
	 */
	public boolean publishHistoryIndex(MethodContext mc) throws Throwable {
		int iChannelId = mc.getValue("ChannelId", 0);
		// Channels not configured as newspapers succeed without generating anything.
		if(!EPressConf.instance().existsEPress(iChannelId))
			return true;//不是电子报栏目的话不需要作索引
		Channel channel = Channel.findById(iChannelId);
		assertValid(iChannelId,channel);
		String sPubDate = mc.getValue("PublishDate");
		//当前日期或者是指定的日期
		CMyDateTime dt = CMyDateTime.now();
		// A given PublishDate replaces the current date as the index date.
		if(!CMyString.isEmpty(sPubDate)){
			dt.setDateTimeWithString(sPubDate);
		}
		//生成历史版面索引
		EPressHistoryGenerator h = new EPressHistoryGenerator(channel);
		h.generate(dt);
		return true;
	}

	private void assertValid(int iChannelId,Channel channel) throws WCMException {
		if(null == channel) {//没有找到所要的栏目对象
			throw new WCMException(200006,"没有找到[Id="+iChannelId+"]的栏目!");
        }
        if(channel.isDeleted()){
        	throw new WCMException(200006,channel+"已被删除!");
        }
	}
}
