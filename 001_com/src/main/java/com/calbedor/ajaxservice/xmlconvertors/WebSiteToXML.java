/*
 * Converts site objects and site lists to XML, adding permission information for the logged-in
 * user. The single-object root gets a CanEdit flag, and each element gets a Right value only when
 * the caller's context asks for it; the property and list-root hooks add nothing.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

/**
 * 转换站点对象.
 */
public class WebSiteToXML extends BaseWCMObjectToXML {

	@Override
	protected String[][] getSpecialProperty(MethodContext _methodContext,
			BaseObj _currObj, int _nPropertyId, Object _currValue) {
		return null;
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext context,
			BaseObjs objects) {
		return null;
	}

	@Override
	protected void registerHostSpecialProperties() {
		
	}

	@Override
	public String[] registerTargetClassName() {
		return new String[] { WebSites.class.getName(), WebSite.class.getName() };
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext context,
			BaseObj object) throws ConvertException {
		try {
			boolean bCanEdit = false;
			// A null object or an id of zero or less, such as an unsaved site, skips the rights
			// check and reports CanEdit as false; otherwise the flag comes from AuthServer for
			// right 1 on that site.
			if (object != null && object.getId() > 0) {
				bCanEdit = AuthServer.hasRight(ContextHelper.getLoginUser(),
						(WebSite) object, 1);
			}
			return new String[][] {
				{ "CanEdit", String.valueOf( bCanEdit ) }
			};
		} catch (WCMException e) {
			throw new ConvertException(I18NMessage.get(WebSiteToXML.class,"WebSiteToXML.label1","构造站点根节点属性失败！"),e);
		}
	}

	@Override
	protected String[][] getSpecialElementAttributes(MethodContext context,
			BaseObj object) throws ConvertException {
		// 站点对象
		WebSite site = (WebSite) object;

		// 节点权限
		if (context.getValue("ContainsRight", false)) {
			// 用户权限
			try {
				User loginUser = ContextHelper.getLoginUser();

				// Administrators get the full administrator right set without a per-site lookup;
				// other users get the value AuthServer computes for this site, and any failure is
				// rethrown naming the site.
				if (loginUser.isAdministrator())
					return new String[][] {new String[]{
							"Right",
							RightValue.getAdministratorValues().toString() } 
						};
				else
					return new String[][] {new String[]{  
							"Right",
							AuthServer.getRightValue(site,
									ContextHelper.getLoginUser()).toString() } 
						};
			} catch (Exception e) {
				throw new ConvertException(I18NMessage.get(WebSiteToXML.class,"WebSiteToXML.label2","构造[")+site
						+ I18NMessage.get(WebSiteToXML.class,"WebSiteToXML.label3","]权限信息失败!"),e);
			}
		}
		return null;
	}


}
