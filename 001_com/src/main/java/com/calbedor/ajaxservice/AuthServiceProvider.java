/*
 * Saves and deletes permission records for an operator object, whose type branches in the code
 * cast to group, role or user. Both services first require the logged-in user to manage that
 * operator: security admins always pass; otherwise the user needs admin rights on the group or an
 * ancestor of it, right 11 on the role, or admin rights on some group of the target user or an
 * ancestor of that group. Saving converts submitted XML into Right objects and returns their ids.
 * Deleting also checks a host-dependent right on the object the record applies to, then returns
 * the operator's remaining right value on that host.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.RoleAuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class AuthServiceProvider implements ISelfDefinedServiceProvider
{
    /**
     * 保存指定操作对应的具体操作权限 参数： RightsXML: 权限CMSObj对应的XML文档 OperatorId: 操作对象ID
     * OperatorType: 操作对象类型
     * 
     * 方法： 权限检查： 1. 操作人为操作对象的管理人 
     * 2. 操作人对已有权限对象拥有修改权限或权限对象处于添加状态
     * 
     * 处理： 1. 权限CMSObj序列化并添加到数据库
     * 
     * @param _methodContext
     * @throws Exception
     */
    public String saveOperatorRights(MethodContext _methodContext)
                    throws Exception
    {
        User loginUser = getLoginUser();

        // 操作对象(目前支持用户、组、角色)
        CMSObj operator = makeOperator(_methodContext);
        validLoginUserIsAdminOfOperator(loginUser, operator);

        // The converter turns RightsXML into objects whose current object is cast to Right below.
        XmlToRightConvertor converter = new XmlToRightConvertor(2);
        XmlObject[] pXMLObject = converter.convertXml(_methodContext
                        .getValue("RightsXML"), null);

        int nCount = pXMLObject.length;
        StringBuffer sbResult = new StringBuffer(nCount * 5);
        for (int i = 0; i < nCount; i++)
        {
            XmlObject xmlObject = pXMLObject[i];

            Right right = (Right) xmlObject.getCurrentObj();
            // New records take the operator named by the request; existing ones keep their own
            // operator and must pass validCanEditAndLock for the user before being saved.
            if (right.isAddMode())
            {
                right.setOperator(operator);
            }
            else
            {
                right.validCanEditAndLock(loginUser);
            }
            right.save(loginUser);

            // Example: saved ids 12 and 15 give "12,15"; an empty result array gives an empty
            // string.
            if (i > 0)
            {
                sbResult.append(",");
            }
            sbResult.append(right.getId());
        }

        // Marks the string as the reply body, which the caller gets back as the saved ids.
        _methodContext.setReturnHTML(true);
        return sbResult.toString();
    }

    /**
     * 删除Operator所指定的对象中的对应权限设置
     * 
     * @param _methodContext
     * @return HTML 宿主对象对操作人的权限串（参见AuthServer.getRightValue()方法）
     * @throws Exception
     */
    public String deleteOperatorRight(MethodContext _methodContext)
                    throws Exception
    {
        User loginUser = getLoginUser();

        Right right = Right
                        .findById(_methodContext.getObjectId());
        if (right == null)
        {
            throw new WCMException(I18NMessage.get(
                            AuthServiceProvider.class,
                            "AuthServiceProvider.label1", "指定的Right对象不存在![ID=")
                            + _methodContext.getObjectId() + "]");
        }

        CMSObj operator = right.getOperator();
        // Checks against the operator stored on the record rather than any operator named in the
        // request.
        validLoginUserIsAdminOfOperator(loginUser, operator);

        // The host is the object the record applies to, loaded from the record's type and id; if
        // it is gone makeObject throws before anything is deleted.
        CMSObj host = makeObject(right.getObjType(), right.getObjId());
        // 判断登录用户是不是操作对象对应可以的管理人
        // 站点=》 站点权限
        // 栏目=》栏目权限
        // 全局=》全局权限
        int nRightIndex = 59;
        if (host instanceof WebSite)
        {
            nRightIndex = 7;
        }
        else if (host instanceof Channel)
        {
            nRightIndex = 55;
        }
        // Security admins skip the host right check as well as the operator check.
        if (!loginUser.isSecurityAdmin()
                        && !AuthServer.hasRight(loginUser, host, nRightIndex))
        {
            throw new WCMException(
                            I18NMessage
                                            .get(
                                                            AuthServiceProvider.class,
                                                            "AuthServiceProvider.label2",
                                                            "您没有权限给当前对象设置权限！(操作人=")
                                            + loginUser
                                            + I18NMessage
                                                            .get(
                                                                            AuthServiceProvider.class,
                                                                            "AuthServiceProvider.label3",
                                                                            ",对象=")
                                            + host + ")");
        }

        // 删除对象
        right.delete(loginUser);

        _methodContext.setReturnHTML(true);
        // Computed after the delete, so it shows the rights the operator still holds on the host.
        return AuthServer.getRightValue(host, operator).toString(); // 返回对象对操作人的权限串
    }

    private CMSObj makeOperator(MethodContext _methodContext) throws WCMException
    {
        // Both values default to 0, and the pair is passed to BaseObj.findById; a failed lookup
        // throws with the type and id in the message.
        int nOperatorId = _methodContext.getValue("OperatorId", 0);
        int nOperatorType = _methodContext.getValue("OperatorType", 0);

        CMSObj operator = (CMSObj) BaseObj
                        .findById(nOperatorType, nOperatorId);
        if (operator == null)
        {
            throw new WCMException(I18NMessage.get(
                            AuthServiceProvider.class,
                            "AuthServiceProvider.label4", "找不到指定的Operator[Type=")
                            + nOperatorType
                            + ",Id="
                            + nOperatorId
                            + I18NMessage.get(
                                            AuthServiceProvider.class,
                                            "AuthServiceProvider.label5",
                                            "]或许被删除？"));
        }
        return operator;
    }

    /**
     * Same lookup and failure message pattern as makeOperator, but for the object a right applies
     * to.
     */
    private CMSObj makeObject(int _nObjectType, int _nObjectId) throws WCMException
    {
        CMSObj operator = (CMSObj) BaseObj.findById(_nObjectType,
                        _nObjectId);
        if (operator == null)
        {
            throw new WCMException(I18NMessage.get(
                            AuthServiceProvider.class,
                            "AuthServiceProvider.label6", "找不到指定的Object[Type=")
                            + _nObjectType
                            + ",Id="
                            + _nObjectId
                            + I18NMessage.get(
                                            AuthServiceProvider.class,
                                            "AuthServiceProvider.label5",
                                            "]或许被删除？"));
        }
        return operator;
    }

    /**
     * 权限管理员必须为安全管理员或者操作对象的管理员
     * 
     * @param _loginUser
     * @param _operator
     * @throws WCMException
     */
    private void validLoginUserIsAdminOfOperator(User _loginUser, CMSObj _operator)
                    throws WCMException
    {
        if (_loginUser.isSecurityAdmin())
        { // 安全管理员
            return;
        }

        // Every case that does not return early, and the default case, falls through to the
        // exception below.
        switch (_operator.getWCMType())
        {
        case 201: // 组
            if (isAdminOfGroup(_loginUser, (Group) _operator))
            {
                return;
            }
            break;
        case 203: // 角色
            // A role passes only when RoleAuthServer grants the user right 11 on it.
            if (RoleAuthServer.hasRight(_loginUser, (Role) _operator, 11))
            {
                return;
            }
            break;
        case 204: // 用户
            User user = (User) _operator;
            // A target user who belongs to no group leaves the loop at once and leads to the
            // exception.
            Groups groups = user.getGroups();
            int nSize = groups.size();
            for (int i = 0; i < nSize; i++)
            {
                Group group = (Group) groups.getAt(i);
                if (group == null)
                {
                    continue;
                }
                if (isAdminOfGroup(_loginUser, group))
                {
                    return;
                }
            }
            break;
        default:
        }
        throw new WCMException(I18NMessage.get(AuthServiceProvider.class,
                        "AuthServiceProvider.label7", "用户[")
                        + _loginUser.getName()
                        + I18NMessage.get(AuthServiceProvider.class,
                                        "AuthServiceProvider.label8",
                                        "]没有权限管理")
                        + _operator
                        + "！");
    }

    /**
     *判断loginUser是否组group或其上级组的管理员
     *@param loginUser 登陆用户
     *@param group     当前用户组
     */
    private boolean isAdminOfGroup(User loginUser, Group group)
                    throws WCMException
    {
        // Ends at the top of the group tree, where getParent gives null; each level up is checked
        // until an administrator match is found.
        if (group == null)
            return false;
        if (group.isAdministrator(loginUser))
        {
            return true;
        }
        return isAdminOfGroup(loginUser, group.getParent());
    }

    /**
     * 获得当前登录用户
     * @return User
     */
    private User getLoginUser()
    {
        User loginUser = ContextHelper.getLoginUser();
        return loginUser;
    }
}
