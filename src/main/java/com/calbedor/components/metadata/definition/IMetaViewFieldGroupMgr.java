/*
 * Declares how a view's field groups are queried and removed. It lists candidate parent groups for
 * a group being edited, lists a view's groups through a filter, reads the view fields inside one
 * group, finds a group by name, lists a group's children and deletes a group. Each method is
 * scoped to a view or a group, and failures surface as WCMException.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public interface IMetaViewFieldGroupMgr {
    /**
     * 获取系统可选的父分组
     * 
     * @param nUser
     * @param metaViewFieldGroup 要修改的分组信息
     * @param nTargetObjectType 分组所属对象id
     * @throws WCMException
     */
    public MetaViewFieldGroups queryGroupsForSelectParent(User nUser,
            MetaViewFieldGroup metaViewFieldGroup, int nTargetObjectType)
            throws WCMException;

    /**
     * 
     * @param nUser 当前登录用户
     * @param metaView 要遍历的表单
     * @param filter WCMFilter
     * @throws WCMException
     */
    public MetaViewFieldGroups queryGroupsForView(User nUser,
            MetaView metaView, WCMFilter filter) throws WCMException;

    public com.calbedor.components.metadata.definition.MetaViewFields queryViewFieldsByViewAndGroup(
            User user, MetaView view, MetaViewFieldGroup group)
            throws WCMException;

    public MetaViewFieldGroup findGroup(MetaView metaView, String groupName)
            throws WCMException;

    public MetaViewFieldGroups queryChildGroups(MetaView metaView,
            MetaViewFieldGroup parentGroup) throws WCMException;
    
    public void delete(User user, MetaViewFieldGroup group) throws WCMException;
}
