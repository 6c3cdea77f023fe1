/*
 * Converts WebSite and WebSites objects to XML, adding rights information for the logged-in user.
 * The root carries a CanEdit flag for a single stored site. Each element gets a Right attribute
 * only when the request context sets ContainsRight, and no special properties are registered.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;

/**
 * 站点转XML
 */
public class WebSiteToXML extends BaseWCMObjectToXML
{
	
	@Override
	protected String[][] getSpecialProperty(MethodContext context, BaseObj obj, int nPropId, Object objValue)
	{
		return null;
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext context, BaseObjs objs)
	{
		return null;
	}

	@Override
	protected void registerHostSpecialProperties()
	{
	}

	public String[] registerTargetClassName()
	{
		return new String[]{WebSites.class.getName(), WebSite.class.getName()};
	}

	@Override
	protected String[][] getSpecialRootAttributes(MethodContext context, BaseObj obj) throws ConvertException
	{
		try
		{
			boolean canEdit = false;
			// A null object, or one without a positive id such as an unsaved site, gets CanEdit
			// false without a rights check.
			if (obj != null && obj.getId() > 0)
				canEdit = AuthServer.hasRight(ContextHelper.getLoginUser(), (WebSite)obj, 1);
			return new String[][]
			      {
					{"CanEdit", String.valueOf(canEdit)}
			      };
		}
		catch (WCMException e)
		{
			// Errors from the rights check are wrapped so that callers see a ConvertException.
			throw new ConvertException(I18NMessage.get(WebSiteToXML.class,"WebSiteToXML.label1","构造站点根节点属性失败！"), e);
		}
	}

	@Override
	protected String[][] getSpecialElementAttributes(MethodContext context, BaseObj obj) throws ConvertException
	{
		WebSite webSite = (WebSite)obj;
		// Defaults to false, so Right is left out unless the caller asks for it.
		boolean bContainsRight = context.getValue("ContainsRight", false);
		if(bContainsRight)
		{
			try
			{
				// Administrators get the fixed administrator value without a per-site lookup.
				if(ContextHelper.getLoginUser().isAdministrator())
					return new String[][]
				          {
							{"Right", RightValue.getAdministratorValues()}
				          };
				else 
				{
					return new String[][]
					      {
							{"Right", AuthServer.getRightValue(webSite, ContextHelper.getLoginUser()).toString()}
					      };
				}
			} catch (Exception e) {
				// Any exception in the lookup, checked or not, is wrapped with the site named in
				// the message.
				throw new ConvertException(I18NMessage.get(WebSiteToXML.class,"WebSiteToXML.label2","构造[") + webSite + I18NMessage.get(WebSiteToXML.class,"WebSiteToXML.label3","]权限信息失败!"), e);
			}
		}
		return null;
	}
}
