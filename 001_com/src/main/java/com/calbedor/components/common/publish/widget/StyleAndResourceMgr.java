/*
 * Manages style-resource link rows: saves or deletes single rows, lists content styles linked to a
 * resource, and prunes links no longer in use. Queries are built as WCMFilter conditions with
 * bound values, optionally merged with a caller filter, and opened as the context's login user;
 * the User arguments of delete and save are not used. deleteUnuseCSRItems reuses
 * getContentStyleAndResource to find the stale rows and removes each through delete.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.HashMap;

public class StyleAndResourceMgr implements IStyleAndResourceMgr{

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	@Override
	public void delete(User user, StyleAndResource _styleAndResource) throws WCMException {
		// A null row is a no-op rather than an error.
		if(_styleAndResource == null) {
			return ;
		}
		
		_styleAndResource.delete();
	}
	
	@Override
	/**
	 * 取得某一系统资源引用的内容风格
	 */
	public ContentStyles getContentStyles(Widget _resource, WCMFilter _filter) throws WCMException {
		if(_resource == null) {
			throw new WCMException("传入的系统资源为null！");
		}
		int nSystemResourceId = _resource.getId();
		// Selects content styles that have at least one link row whose ResourceId is the bound
		// value and whose StyleObjId is the style's id.
		WCMFilter aFilter = new WCMFilter("", "EXISTS(SELECT StyleObjId FROM XWCMSTYLEANDRESOURCE WHERE ResourceId=? AND XWCMSTYLEANDRESOURCE.StyleObjId=XWCMCONTENTSTYLE.CONTENTSTYLEID)", "CONTENTSTYLEID");
		aFilter.addSearchValues(nSystemResourceId);
		if(_filter != null) {
			aFilter.mergeWith(_filter);
		}
		return ContentStyles.openWCMObjs(this.getLoginUser(), aFilter);
	}

	@Override
	public StyleAndResource save(User user, StyleAndResource _styleAndResource) throws WCMException {
		if(_styleAndResource==null){
			throw new WCMException("要保存的对象为空!StyleAndResource=[" + _styleAndResource + "]");
		}
		
		// Add mode decides between insert and update; the same row object is returned.
		if(_styleAndResource.isAddMode()){
			_styleAndResource.insert();
		}else{
			_styleAndResource.update();
		}
		
		return _styleAndResource;
	}
	
	
	@Override
	public void deleteUnuseCSRItems(Widget systemResource, String _sUseingIds) throws WCMException {
		// A null or empty id list deletes nothing, rather than every link.
		if (_sUseingIds == null || _sUseingIds.length() == 0) {
			return;
		}
		if (systemResource == null) {
			throw new WCMException(20, "资源为空，无法取出资源与风格的关联项！");
		}
		// 只允许数字ID拼入SQL条件
		StringBuilder sIds = new StringBuilder();
		// Each part is trimmed and parsed, so only integers reach the SQL. Example: " 5, ,7"
		// becomes "5,7", while "5,x" throws code 20.
		String[] arIds = _sUseingIds.split(",");
		for (int i = 0; i < arIds.length; i++) {
			String sId = arIds[i].trim();
			if (sId.length() == 0) {
				continue;
			}
			int nId;
			try {
				nId = Integer.parseInt(sId);
			} catch (NumberFormatException e) {
				throw new WCMException(20, "非法的风格ID：" + sId);
			}
			if (sIds.length() > 0) {
				sIds.append(',');
			}
			sIds.append(nId);
		}
		// Input made only of separators and blanks, such as ",,", also deletes nothing.
		if (sIds.length() == 0) {
			return;
		}
		// Combined with the resource id and fixed type from getContentStyleAndResource, this
		// selects the links of that resource whose style is not in the list.
		String sDelWhere = "styleobjid not in (" + sIds + ")";
		WCMFilter apdsFilter = new WCMFilter("", sDelWhere, "", "");
		StyleAndResources delStyleAndResources = getContentStyleAndResource(systemResource, apdsFilter);
		for (int i = 0; i < delStyleAndResources.size(); i++) {
			// Rows are removed one at a time through delete.
			delete(getLoginUser(), (StyleAndResource) delStyleAndResources.getAt(i));
		}
	}
	
	
	/**
	 * 取得某一系统资源下所引用的内容风格
	 * @param  _systemResource 
	 * @param  _filter 过滤条件
	 * @return StyleAndResources
	 * @throws WCMException
	 */
	public StyleAndResources getContentStyleAndResource(Widget _systemResource, WCMFilter _filter) throws WCMException {
		User loginUser = this.getLoginUser();
	    if (_systemResource == null) {
	      throw new WCMException("传入的资源为null ！");
	    }
	    // Restricts to the given resource and to one fixed STYLEOBJTYPE value, bound as the second
	    // parameter.
	    WCMFilter filter = new WCMFilter("","ResourceId=? and STYLEOBJTYPE=?  ","");
	    filter.addSearchValues(_systemResource.getId());
	    filter.addSearchValues(1791765043);
	    if (_filter != null) {
	      filter.mergeWith(_filter);
	    }
	    return StyleAndResources.openWCMObjs(loginUser,filter);
	  }
	
	
	/**
	 * 取得某一系统资源下所引用的内容风格，以CSS标识为键
	 * @param _systemResource
	 * @param _filter
	 * @throws WCMException
	 */
	public HashMap getContentStyleAndResourceMap(Widget _systemResource, WCMFilter _filter) throws WCMException {
		User loginUser = this.getLoginUser();
		if (_systemResource == null) {
			throw new WCMException("传入的资源为null ！");
		}
		WCMFilter filter = new WCMFilter("", "ResourceId=? and STYLEOBJTYPE=?  ", "");
		filter.addSearchValues(_systemResource.getId());
		filter.addSearchValues(1791765043);
		if (_filter != null) {
			filter.mergeWith(_filter);
		}
		StyleAndResources styleAndResources = StyleAndResources.openWCMObjs(loginUser, filter);
		HashMap map = new HashMap();
		if (styleAndResources == null || styleAndResources.size() < 1) {
			return map;
		}
		for (int i = 0; i < styleAndResources.size(); i++) {
			StyleAndResource styleAndResource = (StyleAndResource) styleAndResources.getAt(i);
			if (styleAndResource == null) {
				continue;
			}
			// Keyed by CSS flag: rows sharing a flag keep only the last one read, and a null flag
			// becomes a null key.
			map.put(styleAndResource.getCssFlag(), styleAndResource);
		}
		return map;
	}
}
