/*
 * Manages StyleAndResource links for a widget resource: saving and deleting single links, listing
 * the content styles linked to a resource, and pruning links. Queries run as the context login
 * user from getLoginUser. getContentStyleAndResource and getContentStyleAndResourceMap build the
 * same filter on resource id plus a fixed STYLEOBJTYPE, and deleteUnuseCSRItems builds on the
 * former.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.HashMap;

/**
 * 系统资源管理类，负责新建、查找、更新、删除系统资源
 */
public class StyleAndResourceMgr implements IStyleAndResourceMgr
{
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	public void delete(User currUser, StyleAndResource StyleAndResourec)
			throws WCMException
	{

		if (StyleAndResourec != null)
		{
			StyleAndResourec.delete();
		}
	}


	public StyleAndResource save(User currUser, StyleAndResource styleAndResource)
			throws WCMException
	{
		if (styleAndResource == null)
		{
			// The message concatenates the null argument, so it shows the text null.
			throw new WCMException("要保存的对象为空!StyleAndResource=[" + styleAndResource + "]");
		}
		// Add mode selects insert and anything else selects update; the same object is returned
		// either way.
		if (styleAndResource.isAddMode())
		{
			styleAndResource.insert();
		}
		else
		{
			styleAndResource.update();
		}
		return styleAndResource;

	}
	
	public ContentStyles getContentStyles(Widget resource, WCMFilter filter)
			throws WCMException {
		if (resource == null) {
			throw new WCMException("传入的系统资源为null！");
		}
		int iResourceId = resource.getId();
		// The EXISTS subquery keeps only content styles that have a link row with this resource
		// id, ordered by CONTENTSTYLEID.
		WCMFilter cFilter = new WCMFilter(
				"",
				"EXISTS(SELECT StyleObjId FROM"
				+ " XWCMSTYLEANDRESOURCE"
				+ " WHERE ResourceId=? AND XWCMSTYLEANDRESOURCE.StyleObjId=XWCMCONTENTSTYLE.CONTENTSTYLEID)",
				"CONTENTSTYLEID");
		cFilter.addSearchValues(iResourceId);
		if (filter != null) {
			// The caller's filter is merged in after the resource id is bound, adding its
			// conditions to the query.
			cFilter.mergeWith(filter);
		}
		return ContentStyles.openWCMObjs(
				getLoginUser(), 
				cFilter);
	}
	
	public void deleteUnuseCSRItems(Widget relResource, String strContentStyleIds)
			throws WCMException
	{
		// A null or empty id string returns before the resource null check, so nothing is deleted
		// even when the resource is null.
		if(strContentStyleIds==null || strContentStyleIds.length()==0){
			return ;
		}
		if (relResource == null)
		{
			throw new WCMException(20,"资源为空，无法取出资源与风格的关联项！");
		}
		// ID串直接拼入SQL，只允许逗号分隔的整数
		if (!strContentStyleIds.matches("\\s*-?\\d+\\s*(,\\s*-?\\d+\\s*)*"))
		{
			throw new WCMException(20,"风格ID串格式不正确！");
		}
		
		// The list is concatenated into the condition, which is why the pattern above allows only
		// integers separated by commas, with optional spaces and minus signs: "3, 7,-1" passes,
		// while "3;7" throws. Links whose style id is not in the list are then deleted one at a
		// time.
		String st = "styleobjid not in ("+strContentStyleIds+")";
		
		StyleAndResources csrItems = getContentStyleAndResource(relResource, new WCMFilter("",st,"",""));
		for(int j=0;j<csrItems.size();j++)
		{
			StyleAndResource resI = (StyleAndResource) csrItems.getAt(j);
			delete(getLoginUser(),resI);
		}
		
	}
	
	
	public StyleAndResources getContentStyleAndResource(Widget resource, WCMFilter filter)
			throws WCMException {

		User loginUser = getLoginUser();

		if (resource == null) {
			throw new WCMException("传入的资源为null ！");
		}

		WCMFilter cFilter = new WCMFilter("",
				"ResourceId=? and STYLEOBJTYPE=?  ",""); 
		cFilter.addSearchValues(resource.getId());
		// Restricts results to links of one fixed style object type; the map method uses the same
		// value.
		cFilter.addSearchValues(1791765043);

		if (filter != null)
			cFilter.mergeWith(filter);

		return StyleAndResources.openWCMObjs(loginUser, cFilter);
	}



	public HashMap getContentStyleAndResourceMap(Widget resource, WCMFilter filter)
			throws WCMException {

		User loginUser = getLoginUser();

		if (resource == null) {
			throw new WCMException("传入的资源为null ！");
		}

		WCMFilter cFilter = new WCMFilter(
				"",
				"ResourceId=? and STYLEOBJTYPE=?  ",
				"");
		cFilter.addSearchValues(resource.getId());
		cFilter.addSearchValues(1791765043);
		if (filter != null) {
			cFilter.mergeWith(filter);
		}
		StyleAndResources styleAndResources = StyleAndResources.openWCMObjs(
				loginUser, cFilter);

		HashMap map = new HashMap();
		// Returns an empty map, never null, when no link matches.
		if (styleAndResources == null || styleAndResources.size() < 1) { 
			return map;
		}
		for(int j=0;j<styleAndResources.size();j++)
		{
			StyleAndResource csrItem = (StyleAndResource)  styleAndResources.getAt(j);
			if(csrItem != null){
				// Keyed by CSS flag, so when two links share a flag the later one in result order
				// replaces the earlier; a null flag is accepted as a HashMap key.
				map.put(csrItem.getCssFlag(),csrItem);
			}
		}
		return map;

	}


}
