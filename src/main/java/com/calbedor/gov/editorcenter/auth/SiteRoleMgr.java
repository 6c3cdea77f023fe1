/*
 * Creates, saves and queries roles and permission templates bound to a site or channel, on top of
 * the inherited NewRoleMgr save and query methods. createDefaultRolesOnSite keeps a system
 * template only if some module of the site's media type has operation keys in it. It then calls
 * createRoleOnSite, which uses findObjectRole so a site gets at most one role per template. The
 * role queries build WCMFilter where clauses with ? placeholders, add the bound values in
 * placeholder order, merge the caller's filter and delegate to the inherited queryRoles.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IGovRightMgr;
import com.calbedor.auth.NewRoleMgr;
import com.calbedor.auth.RightTemplate;
import com.calbedor.auth.RightTemplates;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.auth.AuthConstants;
import com.calbedor.gov.editorcenter.enums.MediaTypeEnum;
import com.calbedor.gov.editorcenter.site.ISiteMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.List;
import java.util.Map;

/**
 * 政务版站点角色管理实现.<br><br>
 * 默认角色按照权限模板创建，一个权限模板创建一个默认角色；
 *
 */
public class SiteRoleMgr extends NewRoleMgr implements ISiteRoleMgr {
	/**
	 * Obtained from DreamFactory when the instance is created. It is used only to list a channel's
	 * descendants in buildFilterToQueryAllRoles.
	 */
	private ISiteMgr m_oSiteMgr = (ISiteMgr) DreamFactory.createObjectById("ISiteMgr");

    /**
     * Used only by createDefaultRolesOnSite to ask which operation keys a template grants for a
     * module.
     */
    private IGovRightMgr govRightMgr = (IGovRightMgr) DreamFactory.createObjectById("IGovRightMgr");

    /**
     * 创建指定对象的角色,并将该角色与权限模板进行关联;<br><br>
     * 
     * 注意：方法内部会判断是否已经存在关联，是则返回null，否则创建、保存并返回角色对象；<br><br>
     * 
     * @param _site 站点对象
     * @param _oRightTemplate 权限模板
     * @return 返回创建、保存的角色对象；<br>
     * <strong>注意：</strong>指定对象和权限模板已产生过关联时返回null<br>
     * @throws Exception
     */
    @Override
    public Role createRoleOnSite(WebSite _site, RightTemplate _oRightTemplate) throws Exception {
        // Duplicate guard: an existing role for this site and template makes the method return
        // null, so callers must treat null as "already present", not as a failure.
        Role role = findObjectRole (_site, _oRightTemplate);
        if (role != null) {
        	return null;
        }
        // Example: a site whose display text is "Portal" with id 5, and a template named "Editor",
        // gives "Portal[5]-Editor".
        String sRoleName = _site.getDispDesc()+ "["+_site.getId()+"]-"+_oRightTemplate.getName();
        role = Role.createNewInstance();
        role.setName(sRoleName);
        // Binding the role to the site sets the ObjType and ObjId that findObjectRole matches on
        // later calls.
        role.setObject(_site);
        role.setRightTemplateId(_oRightTemplate.getId());
        return save(role);
    }
    
	/**
	 * 创建指定站点的默认角色
	 * 
	 * @param _site 站点对象
	 * @return 返回创建成功并保存到数据库的默认角色对象
	 * @throws Exception 
	 */
	@Override
	public Roles createDefaultRolesOnSite(WebSite _site) throws Exception {

		// A null filter applies no extra conditions, so every system template is considered.
		RightTemplates oRightTemplates = this.querySystemTemplates(null);
		Roles roles = new Roles(null, oRightTemplates.size(), 1);
		for (int i = 0, nSize = oRightTemplates.size(); i < nSize; i++) {
			RightTemplate oRightTemplate = (RightTemplate) oRightTemplates.getAt(i);
			if (oRightTemplate == null) {
				continue;
			}
			// 站点媒体类型下任一模块在该模板中有权限点时才创建角色
            int mediaType = _site.getMediaType();
            // The module list depends on the site's media type. If it is null, the inner loop runs
            // zero times and no role is created for this template.
            AuthConstants.WcmModule[] wcmModules = AuthConstants.WcmModule.getWcmModulesByMediaType(MediaTypeEnum.valueToEnum(mediaType));
            for (int j = 0; (wcmModules != null) && j < wcmModules.length; j++) {
                // Called for every module, even after a role has been created. The second and
                // later createRoleOnSite calls find that role and return null, so each template
                // adds at most one role per call.
                List<Map<String, Object>> oprKeys = govRightMgr.queryOprKeys(wcmModules[j], oRightTemplate, mediaType, true);
                if(oprKeys != null && !oprKeys.isEmpty()){
                    Role role = createRoleOnSite(_site, oRightTemplate);
                    if (role != null) {
                        roles.addElement(role);
                    }
                }
            }
		}
		// Holds only roles newly created by this call. Roles that already existed for the site are
		// not included, and the result is empty if all of them existed.
		return roles;
	}
    
    /**
     * 保存指定站点或栏目下的角色对象; <br><br>
     * 
     * 主要将站点或栏目与角色进行关联，然后保存角色；将结果返回；<br>
     * 
     * @param _oSiteOrChannel    网站或者栏目对象
     * @param _role 角色对象
     * @return 返回保存到数据库的对应的角色对象
     * @throws Exception
     */
    @Override
    public Role saveRoleOnSiteOrChannel(BaseChannel _oSiteOrChannel, Role _role) throws Exception {
        // Modifies the caller's Role object before saving it.
        _role.setObject(_oSiteOrChannel);

        return save(_role);
    }

    /**
     * 保存站点下的权限模板对象; <br><br>
     * 
     * 方法内会将站点和权限模板进行关联，然后再进行保存的动作；<br><br>
     * 
     * @param _site
     *          站点对象
     * @param _oRightTemplate
     *          权限模板
     * @return 返回保存的权限模板对象； <br>
     * @throws Exception
     */
    @Override
    public RightTemplate saveRightTemplateOnSite(WebSite _site, RightTemplate _oRightTemplate) throws Exception {
        // Binds the caller's template object to the site in place before saving it.
        _oRightTemplate.setObject(_site);
        return save(_oRightTemplate);
    }
    
    /**
     * 站点下查询系统级权限模板及该站点自身的权限模板；其它对象按父类方式查询
     */
    @Override
	public RightTemplates queryRightTemplates(CMSObj _obj, WCMFilter _filter)
			throws Exception {
		if(_obj instanceof WebSite){
			// Keeps templates with ObjType 0 plus those owned by this site. Ascending ObjType
			// lists the ObjType 0 rows first, and the bound values must follow the order of the
			// two ? placeholders.
			WCMFilter filter = new WCMFilter("","ObjType=0  or (ObjType=? and ObjId=?)","ObjType asc");
			filter.addSearchValues(_obj.getWCMType());
			filter.addSearchValues(_obj.getId());
			filter.mergeWith(_filter);
			return super.queryRightTemplates(filter);
		}else{
			return super.queryRightTemplates(_obj, _filter);
		}
    }

    /**
      * 查询站点或者栏目下的角色对象，并排除指定权限类型的角色；<br><br>
      * 
      * <strong>注意：</strong><br>
      * <ul>
      *  <li><strong>103</strong>为站点级别权限，<strong>101</strong>为栏目级别权限；</li>
      * </ul>
      * @param _oSiteOrChannel    站点或者栏目对象；
      * @param _filter           WCM基础过滤器，一般为空；<br>
      * @param _excludedObjType  需要排除的权限类型；<br>
      * @return 返回查询结果： <br>
      * @throws Exception
      */
    @Override
    public Roles queryAllRoles(BaseChannel _oSiteOrChannel, WCMFilter _filter, int _excludedObjType) throws Exception {
    	// Example: on a site with _excludedObjType 101, the merged filter keeps the site's own 103
    	// roles and drops its channels' roles.
    	WCMFilter filter  = new WCMFilter("","ObjType <> ?","");
    	filter.addSearchValues(_excludedObjType);
    	filter.mergeWith(buildFilterToQueryAllRoles(_oSiteOrChannel, _filter)) ;
        return super.queryRoles(filter);
    }

    /**
     * 根据条件查询指定角色; <br><br>
     * 
     * <b>注意：</b>若指定对象为站点，则会将站点下栏目级别的角色也查询出来；<br>
     * 若指定对象为栏目，则查询该栏目及其所有子栏目的角色；<br>
     * 
     * @param oSiteOrChannel    站点或者栏目对象；
     * @param _filter           WCM基础过滤器；<br>
     * @return 查询到的角色对象； <br>
     * @throws Exception
     */
    @Override
    public Roles queryAllRoles(BaseChannel oSiteOrChannel, WCMFilter _filter) throws Exception {
    	WCMFilter filter = buildFilterToQueryAllRoles(oSiteOrChannel, _filter) ;
        return super.queryRoles(filter);
    }
    /**
     * 查询指定用户所属的所有角色；<br>
     * @param user 用户对象
     * @return 该用户所属的角色集合 <br>
     * @throws WCMException
     */
    @Override
    public Roles queryAllRolesByUser(User user) throws WCMException{    	
		WCMFilter roleFilter = new WCMFilter("WCMROLE", "", "");
    	// Joins each WCMROLEUSER row to its WCMROLE row on ROLEID, so only roles linked to this
    	// user id are opened.
    	WCMFilter roleUserFilter = new WCMFilter("WCMROLEUSER", "WCMROLEUSER.USERID = ? AND WCMROLE.ROLEID = WCMROLEUSER.ROLEID", "");
    	roleUserFilter.addSearchValues(user.getId());
    	roleFilter.mergeWith(roleUserFilter);
    	return Roles.openWCMObjs(null, roleFilter);    
    }
    
    
    private WCMFilter buildFilterToQueryAllRoles(BaseChannel _oSiteOrChannel, WCMFilter _filter)
			throws Exception {
		WCMFilter filter;
    	// query all roles of the site; including the roles under the channel of the site.
    	if (_oSiteOrChannel instanceof WebSite) {
    		// Four placeholders bound in order: 103, site id, 101, site id. With descending
    		// ObjType, site-level roles come before channel roles.
    		filter = new WCMFilter("",
                        // site Roles
                        "(ObjType=? and ObjId=?) or " + 
    		// 站点下栏目的角色
                        "(ObjType=? and exists(select 1 from WCMChannel b where b.SiteId=? and b.ChannelId=WCMRole.ObjId))",
                        "ObjType desc");
            filter.addSearchValues(103);
            filter.addSearchValues(_oSiteOrChannel.getId());
            filter.addSearchValues(101);
            filter.addSearchValues(_oSiteOrChannel.getId());
            filter.mergeWith(_filter);

        } // query the roles of the channel and all of its children.
        else {
            filter = new WCMFilter("","", "ObjType desc");
            // Any BaseChannel that is not a WebSite is cast to Channel here, so another subtype
            // would throw ClassCastException.
            Channels channels = m_oSiteMgr.queryAllChildren((Channel)_oSiteOrChannel);
            if(!channels.isEmpty()) {
            	// Example: children with ids 7 and 8 build "ObjType=? and ObjId in (?,?,?,".
            	// Trimming the last comma and closing gives "(?,?,?)", bound to 101, the channel's
            	// own id, 7 and 8.
            	StringBuilder where = new StringBuilder("ObjType=? and ObjId in (?,");
            	filter.addSearchValues(101);
            	filter.addSearchValues(_oSiteOrChannel.getId());
            	for(int i=0;i<channels.size();i++) {
                	where.append("?,");
                	filter.addSearchValues(channels.getAt(i).getId());
            	}
            	where.deleteCharAt(where.length()-1);
            	where.append(")");
            	filter.setWhere(where.toString());
            } else {
                 // With no children, the filter matches the channel's own roles only.
                 filter.setWhere("ObjType=? and ObjId = ?");
                 filter.addSearchValues(101);
                 filter.addSearchValues(_oSiteOrChannel.getId());
            }
            filter.mergeWith(_filter);
        }
		return filter;
	}

	@Override
	public Roles queryRoles(int[] objTypes,WCMFilter _filter) throws Exception {
		WCMFilter filter = new WCMFilter("","","");
		StringBuilder where = new StringBuilder();
    	// An empty array leaves the where clause empty, so ObjType is not restricted. Example:
    	// {103, 101} gives "ObjType in (?,?)".
    	if(objTypes.length>0) {
    		where.append("ObjType in (");
    		for(int objType:objTypes) {
        		where.append("?").append(",");
        		filter.addSearchValues(objType);
    		}
    		where.deleteCharAt(where.length()-1);
    		where.append(")");
    	}
    	filter.setWhere(where.toString());
    	filter.mergeWith(_filter);
    	// Resolves to the inherited queryRoles(WCMFilter) overload, not back to this method.
    	return queryRoles(filter);
	}
	
	protected Role findObjectRole(CMSObj _obj,RightTemplate _oRightTemplate) throws WCMException{
        // Matches on the object's type, id and template id together; each of these three values
        // identifies at most the role that createRoleOnSite checks for.
        WCMFilter filter = new WCMFilter("", "ObjType=? AND ObjId=? and RightTemplateId=?", "");
        filter.addSearchValues(_obj.getWCMType());
        filter.addSearchValues(_obj.getId());
        filter.addSearchValues(_oRightTemplate.getId());

        // Only existence matters, so at most one row is read.
        filter.setMaxRowNumber(1);

        Roles roles = Roles.openWCMObjs(null, filter);
        if (roles.isEmpty()) {
            return null;
        }
        return (Role) roles.getAt(0);
	}
}
