package com.calbedor.gov.editorcenter.auth;

import com.calbedor.auth.IRoleMgr;
import com.calbedor.auth.RightTemplate;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 站点角色管理类接口.<br>
 *
 */
public interface ISiteRoleMgr extends IRoleMgr {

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
    public Role createRoleOnSite(WebSite _site, RightTemplate _oRightTemplate) throws Exception;

    /**
     * 创建指定站点的默认角色;<br><br>
     * 
     * <strong>注意：</strong><br>
     * <ul>
     *  <li>方法内部会获取系统级别的所有权限模板，再分别与该站点进行关联</li>
     * </ul>
     * @param _site 站点对象
     * @return 返回创建成功并保存到数据库的默认角色对象 <br>
     * @throws Exception
     */
    public Roles createDefaultRolesOnSite(WebSite _site) throws Exception;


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
    public Role saveRoleOnSiteOrChannel(BaseChannel _oSiteOrChannel, Role _role) throws Exception;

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
    public RightTemplate saveRightTemplateOnSite(WebSite _site, RightTemplate _oRightTemplate)
            throws Exception;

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
     * @return 返回查询结果； <br>
     * @throws Exception
     */
    public Roles queryAllRoles(BaseChannel _oSiteOrChannel, WCMFilter _filter, int _excludedObjType)
            throws Exception;

    /**
     * 根据条件查询指定角色; <br><br>
     * 
     * <b>注意：</b>若指定对象为站点，则会将站点下栏目级别的角色也查询出来；<br>
     * 若指定对象为栏目，则查询该栏目及其所有子栏目的角色；<br>
     * 
     * @param _oSiteOrChannel    站点或者栏目对象；
     * @param _filter           WCM基础过滤器；<br>
     * @return 查询到的角色对象； <br>
     * @throws Exception
     */
    public Roles queryAllRoles(BaseChannel _oSiteOrChannel, WCMFilter _filter) throws Exception;

    /**
     * 查询指定用户所属的所有角色；<br>
     * @param user 用户对象
     * @return 该用户所属的角色集合 <br>
     * @throws WCMException
     */
    public Roles queryAllRolesByUser(User user) throws WCMException;
    
    /**
     * 查找指定权限类型的角色对象（数据库表WCMRole）；<br><br>
     * 
     * <b>注意:</b>权限级别为整形数组，即角色权限为对应值得角色才会被查询到；<br><br>
     * 
     * @param objTypes          角色的权限类型（103站点:101栏目）; <br>
     * @param _filter           其它查询条件; <br>
     * @return 角色对象满足条件集合； <br>
     * @throws Exception
     */
    public Roles queryRoles(int[] objTypes, WCMFilter _filter)
            throws Exception;
}
