/*
 * Loads the websites that match a filter and narrows the list to those the login user may see or
 * holds a given right on. getWebSitesByType and getWebSitesByTypeWithIndividual first restrict the
 * query to one site type. getWebSitesByRightIndex uses the caller's filter as it is. Each method
 * loads the list through WebSites.openWCMObjs and returns it unchanged for an administrator (in
 * two methods, only when the call is not from web auth). Otherwise it walks the list from the end
 * and removes each entry that fails AuthServer.hasRight. isVisible is the check used for site
 * visibility, and removeNoRightSite applies the same pruning to a list the caller already holds.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.DebugTimer;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class WebSiteHelper {

	private static Logger logger = Logger.getLogger(WebSiteHelper.class);
	
    public static WebSites getWebSitesByType(User loginUser,int iSiteType,WCMFilter filterParam)throws WCMException{
		// The base condition keeps rows with Status>=0 and binds the site type to the single
		// placeholder at index 0, before the caller's filter is merged in.
		WCMFilter oFilter_NoStatus = new WCMFilter("","Status>=0 and SiteType=?" ,"");
		oFilter_NoStatus.addSearchValues(0, iSiteType);
		oFilter_NoStatus.mergeWith(filterParam);
		
		WebSites oWebSites = WebSites.openWCMObjs(loginUser,oFilter_NoStatus);
		if(loginUser.isAdministrator()){			
			return oWebSites;
		}

    	// The loop runs backwards so that removeAt, which shifts the entries after the removed
    	// one, never moves an entry that has not been visited yet. Null entries are skipped and
    	// stay in the list.
    	for(int i=oWebSites.size()-1; i>=0; i--){
    		WebSite oTmpWebSite = (WebSite)oWebSites.getAt(i);
    		if(oTmpWebSite == null) continue;
    		if(!isVisible(loginUser, oTmpWebSite)){
    			oWebSites.removeAt(i, false);
    		}
    	}//循环结束
 
    	return oWebSites;
	}
    
    public static WebSites getWebSitesByTypeWithIndividual(User loginUser,int iSiteType,WCMFilter filterParam,Hashtable userSites,boolean isFromWebAuth )throws WCMException{
    	// The timer only feeds the debug lines that report how long the lookup took.
    	DebugTimer timer = new DebugTimer();
    	timer.start();
    	
		WCMFilter oFilter_NoStatus = new WCMFilter("","Status>=0 and SiteType=?" ,"");
		oFilter_NoStatus.addSearchValues(0, iSiteType);
		oFilter_NoStatus.mergeWith(filterParam);
		
		WebSites oWebSites = WebSites.openWCMObjs(loginUser,oFilter_NoStatus);
		// Administrators get the unpruned list only when isFromWebAuth is false. On a web-auth
		// call they go through the loop below, so userSites can still narrow their list.
		if(loginUser.isAdministrator() && !isFromWebAuth){			
			timer.stop();
			logger.debug("get sites of ["+loginUser+"] use ["+timer.getTime()+"]ms!");
			return oWebSites;
		}
		
		// When SEPARATION_OF_THREE_POWERS is "true" (any case), security and audit admins get the
		// result of WebSites.createNewInstance instead of the loaded sites, and no timing is
		// logged on this path.
		String threePower = ConfigServer.getServer().getInitProperty("SEPARATION_OF_THREE_POWERS");
		if("true".equalsIgnoreCase(threePower)&&(loginUser.isSecurityAdmin()||loginUser.isAuditAdmin()))
		{
			return WebSites.createNewInstance(loginUser);
		}

    	for(int i=oWebSites.size()-1; i>=0; i--){
    		WebSite oTmpWebSite = (WebSite)oWebSites.getAt(i);
    		if(oTmpWebSite == null) continue;
    		if(!isVisible(loginUser, oTmpWebSite)){
    			oWebSites.removeAt(i, false);
    		}else if(isFromWebAuth && userSites != null && userSites.size() > 0 && userSites.get(String.valueOf(oTmpWebSite.getId())) == null){
    			oWebSites.removeAt(i, false);
    		}
    	}//循环结束
 
    	timer.stop();
		logger.debug("get sites of ["+loginUser+"] use ["+timer.getTime()+"]ms!");
    	return oWebSites;
	}
    
  /**
    * 判断用户是否有站点的可见权限
    *
    */
   public static boolean isVisible(User _nLoginUserId,WebSite oTmpWebSite_) throws WCMException{
	   // Visibility means holding right index 64 on the site.
	   return AuthServer.hasRight(_nLoginUserId,oTmpWebSite_,64);
   }
	   
	/**
	 * Same pruning as getWebSitesByTypeWithIndividual, but the caller's filter is used without the
	 * status and type clause, the right index is a parameter, and there is no three-powers branch.
	 */
	public static WebSites getWebSitesByRightIndex( User loginUser, int iRightIndex,
			 WCMFilter filterSites,Hashtable userSites,boolean isFromWebAuth)throws WCMException {
		
			DebugTimer timer = new DebugTimer();
	    	timer.start();
	    	
			WebSites oWebSites = WebSites.openWCMObjs(loginUser, filterSites);
			
			if(loginUser.isAdministrator() && !isFromWebAuth){	
				timer.stop();
				logger.debug("get sites of ["+loginUser+"] use ["+timer.getTime()+"]ms!");
				return oWebSites;
			}
			
			for (int i = oWebSites.size() - 1; i >= 0; i--) {
				WebSite oTmpWebSite = (WebSite) oWebSites.getAt(i);
				if (oTmpWebSite == null)
					continue;
				if( !AuthServer.hasRight(loginUser, oTmpWebSite, iRightIndex)){
					oWebSites.removeAt(i, false);
				}else if(isFromWebAuth && userSites != null && userSites.size() > 0 && userSites.get(String.valueOf(oTmpWebSite.getId())) == null){
					oWebSites.removeAt(i, false);
				}
			}
			timer.stop();
			logger.debug("get sites of ["+loginUser+"] use ["+timer.getTime()+"]ms!");
			return oWebSites;

	}
	
	/**
	 * Prunes the given collection in place, walking backwards for the same reason as above. An
	 * administrator's list is left untouched.
	 */
	public static void removeNoRightSite(User loginUser,WebSites sites,int iRightIndex) throws WCMException{
		if (loginUser.isAdministrator() ) {			
			return;
		}
		for (int j = sites.size() - 1; j >= 0; j--) {
			WebSite siteTmp = (WebSite) sites.getAt(j);
			if (siteTmp == null)
				continue;
			else{
				if (!AuthServer.hasRight(loginUser, siteTmp, iRightIndex)) {
					sites.removeAt(j, false);
				}
			}
		}
	}
	
}
