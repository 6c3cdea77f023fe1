/*
 * Looks up sites for a user and trims the result to those the user may see. Each lookup loads
 * sites through WebSites.openWCMObjs with a filter and returns early for administrators where
 * allowed. Otherwise it walks the list, removing sites that fail a right check and, optionally,
 * sites missing from a personal set of visible site IDs. Sites are removed in place from the
 * loaded collection, which is then returned.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.DebugTimer;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 站点服务辅助类，对外提供站点查找服务
 * 
 */
public class WebSiteHelper {
	private static Logger logger = Logger.getLogger(WebSiteHelper.class);
	/**
	 * 根据类型取得站点
	 * 
	 * @param user
	 *            当前用户
	 * @param siteType
	 *            类型
	 * @param filter
	 *            获取某类站点的过滤器
	 * @return WebSites 获得的站点
	 * @throws WCMException
	 */
	public static WebSites getWebSitesByType(User user,int siteType,
	        WCMFilter filter) throws WCMException {
		// 先从数据库中获取到所有拥有 siteType类型站点
		WCMFilter websFilter = new WCMFilter("" , "Status>=0 and SiteType=?" , "");
		// Status>=0 and the SiteType are bound first, and the caller's filter is then merged in to
		// narrow the search further.
		websFilter.addSearchValues(0 , siteType);
		websFilter.mergeWith(filter);
		WebSites webSites = WebSites.openWCMObjs(user, websFilter);
		
		// Administrators get every matched site with no right check.
		if (user.isAdministrator()) {
			return webSites;
		}
		// 处理权限
		for (int i = webSites.size() - 1; i >= 0 ; i--) {
			// The loop runs from the last index down so that removeAt does not shift the positions
			// of sites still to be checked; null entries stay in the list.
			WebSite website = (WebSite) webSites.getAt(i);
			if (website == null)
				continue;
			if (!isVisible(user,website)) {// 不具有访问权限
				webSites.removeAt(i,false);
			}
		}
		return webSites;
	}
	
	/**
	 * 根据类型，可见权限站点集合 获得可视站点
	 * 
	 * @param user
	 *            当前用户
	 * @param siteType
	 *            站点类型
	 * @param filter
	 *            用来过滤站点的过滤器
	 * @param hashSites
	 *            个人可见站点ID的集合
	 * @param visible
	 *            是否按个人可见站点过滤
	 * @return WebSites 获得的站点
	 * @throws WCMException
	 */
	public static WebSites getWebSitesByTypeWithIndividual(User user,int siteType,
			WCMFilter filter,Hashtable hashSites,boolean visible) throws WCMException {
		// 先从数据库中获取到所有拥有 siteType 类型站点
		DebugTimer timer  = new DebugTimer();
		timer.start();
		WCMFilter websFilter = new WCMFilter("" , "Status>=0 and SiteType=?" , ""); 
		websFilter.addSearchValues(0 , siteType);
		websFilter.mergeWith(filter);
		WebSites webSites = WebSites.openWCMObjs(user, websFilter);

		// An administrator skips filtering only when visible is false; with visible true, the
		// right checks and the personal set both still apply.
		if (user.isAdministrator() && !visible) {
			timer.stop();
			logger.debug("get sites of ["+user+"] use ["+timer.getTime()+"]ms!");
			return webSites;
		}
		//处理权限
		for (int i = webSites.size() - 1; i >= 0 ; i--) {
			WebSite website = (WebSite) webSites.getAt(i);
			if (website == null)
				continue;
			if (!isVisible(user,website)) {// 不具有访问权限
				webSites.removeAt(i,false);
				continue;
			}
			// 个人的可见图库
			if (visible  && hashSites != null && hashSites.size() >0) {
				// hashSites is keyed by the site ID as a string, e.g. site 12 is kept only if key
				// "12" is present. A null or empty set turns this step off and keeps every site
				// that passed the right check.
				Object obj= hashSites.get(String.valueOf(website.getId()));
				if(obj == null){
					webSites.removeAt(i,false);
				}
			}
		}
		timer.stop();
		logger.debug("get sites of ["+user+"] use ["+timer.getTime()+"]ms!");
		return webSites;
	}
	
	public static boolean isVisible(User user,WebSite site)throws WCMException{
		// A site counts as visible when the user holds right index 64 on it.
		return AuthServer.hasRight(user,site,
				64);
	}
	
	/**
	 * 根据权限索引位，可见权限站点集合 获得可视站点
	 * 
	 * @param user
	 *            当前用户
	 * @param nRightIndex
	 *            权限索引位
	 * @param filter
	 *            用来过滤站点的过滤器
	 * @param hashSites
	 *            个人可见站点ID的集合
	 * @param visible
	 *            是否按个人可见站点过滤
	 * @return WebSites 获得的站点
	 * @throws WCMException
	 */
	public static WebSites getWebSitesByRightIndex(User user,int nRightIndex,
			WCMFilter filter,Hashtable hashSites,boolean visible) throws WCMException {
		// 先从数据库中获取到符合过滤器的站点
		DebugTimer timer  = new DebugTimer();
		timer.start();
		// Unlike the other lookups, the caller's filter is used as given, with no status or site
		// type condition added.
		WebSites webSites = WebSites.openWCMObjs(user, filter);

		if (user.isAdministrator() && !visible) {
			timer.stop();
			logger.debug("get sites of ["+user+"] use ["+timer.getTime()+"]ms!");
			return webSites;
		}
		//处理权限
		for (int i = webSites.size() - 1; i >= 0 ; i--) {
			// A site is kept only if the user holds the caller-given right index on it, and then,
			// when visible is set, only if it is listed in hashSites.
			WebSite website = (WebSite) webSites.getAt(i);
			if (website == null)
				continue;
			//是否有该权限索引位的权限
			if(!AuthServer.hasRight(user,website,nRightIndex)){
				webSites.removeAt(i,false);
				continue;
			}
			// 个人的可见图库
			if (visible  && hashSites != null && hashSites.size() >0) {
				Object obj= hashSites.get(String.valueOf(website.getId()));
				if(obj == null){
					webSites.removeAt(i,false);
				}
			}
		}
		timer.stop();
		logger.debug("get sites of ["+user+"] use ["+timer.getTime()+"]ms!");
		return webSites;
	}
}
