/*
 * Serves AJAX calls that read and write object-member records, each tying a member given by type
 * and id (group, role or user) to a site or channel and carrying a visible flag. Before each
 * write, the code checks that the login user may set rights on the target object. canSetRight and
 * checkCanSetRight require right 7 for a site and right 55 otherwise. saveMembersOfObject goes
 * through findBaseChannel and the object's right host instead. When saveObjectsOfMember saves a
 * channel record as visible, it gathers that channel's ancestors, and addVisible then makes each
 * of them visible to the same member. query and findByIds return null.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.domain.IRightHost;
import com.calbedor.cms.auth.domain.ObjectMemberSet;
import com.calbedor.cms.auth.domain.RightHostFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员对象的AJAX服务提供接口
 */
public class ObjectMemberServiceProvider implements IGlueServiceProvider {
    @Override
    public void delete(MethodContext context) throws Throwable {
        // Every record is checked before removeAll runs, so one failing check throws with none of
        // the records removed.
        ObjectMembers objects = ObjectMembers.findByIds(getLoginUser(), context.getObjectIds());
        for (int i = 0; i < objects.size(); i++) {// 与保存一样检查设置权限
            checkCanSetRight(getLoginUser(), (ObjectMember) objects.getAt(i));
        }
        objects.removeAll(true);
    }

    @Override
    public Object query(MethodContext context) throws Throwable {
        return null;
    }

    @Override
    public int save(MethodContext context) throws Throwable {
        User loginUser = getLoginUser();
        ObjectMember cmsObj = null;
        int nObjectId = context.getObjectId();
        // Id 0 builds a new record; otherwise the record must exist and the user must be able to
        // set rights on its current target.
        if (nObjectId == 0) {// 新建对象
            cmsObj = new ObjectMember();
        } else {
            cmsObj = ObjectMember.findById(nObjectId);
            if (cmsObj == null) {
                throw new WCMException(I18NMessage.get(DocumentServiceProvider.class,
                        "ObjectMemberServiceProvider.label19","指定的成员不存在![ObjectId=") + context.getObjectId() + "]");
            }
            checkCanSetRight(loginUser, cmsObj);
        }
        // Request values are applied first, and the check then runs again on the possibly changed
        // ObjType and ObjId. This means a record can be moved neither off nor onto an object the
        // user may not set rights on.
        cmsObj = (ObjectMember) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, cmsObj, null);
        checkCanSetRight(loginUser, cmsObj);
        cmsObj.save(loginUser);
        return cmsObj.getId();
    }

    @Override
    public Object findById(MethodContext context) throws Throwable {
        return ObjectMember.findById(context.getObjectId());
    }

    @Override
    public Object findByIds(MethodContext context) throws Throwable {
        return null;
    }

    /**
     * 查询指定对象的成员
     */
    public ObjectMembers queryMembersOfObject(MethodContext methodContext) throws Exception {
        User loginUser = getLoginUser();
        // ObjType must be the site or channel type and the object must exist; all records with
        // that ObjType and ObjId are then opened for the login user.
        int nObjType = methodContext.getValue("ObjType", 0);
        int nObjId = methodContext.getValue("ObjId", 0);
        BaseChannel channel = null;
        switch (nObjType) {
            case WebSite.OBJ_TYPE:
                channel = WebSite.findById(nObjId);
                break;
            case Channel.OBJ_TYPE:
                channel = Channel.findById(nObjId);
                break;
            default:
                throw new WCMException("不支持您指定的对象类型！[ObjType=" + nObjType + "]");
        }
        if (channel == null) {
            throw new WCMException("您指定的对象不存在！[ObjType=" + nObjType + ", " + "ObjId=" + nObjId + "]");
        }
        String strCondition = "ObjType=? and ObjId=?";
        WCMFilter filter = new WCMFilter("", strCondition, "");
        filter.addSearchValues(nObjType);
        filter.addSearchValues(nObjId);
        return ObjectMembers.openWCMObjs(loginUser, filter);
    }

    /**
     * 查询某个成员的所有对象
     */
    public ObjectMembers queryObjectsOfMember(MethodContext methodContext) throws Exception {
        User loginUser = getLoginUser();
        int nMemberType = methodContext.getValue("MemberType", 0);
        int nMemberId = methodContext.getValue("MemberId", 0);
        // findMember is called only so that an unsupported type or a missing member throws; its
        // result is not used.
        findMember(nMemberType, nMemberId);

        WCMFilter filters = new WCMFilter("", "MemberType=? and MemberId=?", "");
        filters.addSearchValues(nMemberType);
        filters.addSearchValues(nMemberId);
        return ObjectMembers.openWCMObjs(loginUser, filters);
    }

    /**
     * 保存成员的对象
     */
    public void saveObjectsOfMember(MethodContext methodContext) throws Exception {
        User loginUser = getLoginUser();
        // Each record parsed from ObjectMembersXML is checked, bound to the member when new, and
        // saved in turn; a failing check throws at that record.
        XMLToCMSObj convert = new XMLToCMSObj(loginUser, new ObjectMember());
        convert.parse(methodContext.getValue("ObjectMembersXML"));
        CMSObj[] Objs = convert.getCMSObjs();
        int nMemberType = methodContext.getValue("MemberType", 0);
        int nMemberId = methodContext.getValue("MemberId", 0);
        // host collects the ancestors of channels saved as visible, each at most once, in the
        // order they are first met.
        List host = new ArrayList(); // 需要设为可见的上级对象
        for (int i = 0; i < Objs.length; i++) {
            ObjectMember OwanMember = (ObjectMember) Objs[i];
            BaseChannel objCo = (BaseChannel) BaseChannel.findById(OwanMember.getObjType(), OwanMember.getObjId());

            if (!canSetRight(loginUser, objCo)) {
                throw new WCMException(1002, "用户[" + loginUser + "]没有权限设置[" + objCo + "]的可访问可操作！");
            }
            // Only records in add mode take MemberType and MemberId from the request; existing
            // records keep their member.
            if (OwanMember.isAddMode()) {
                OwanMember.setMember(nMemberType, nMemberId);
            }
            OwanMember.save(loginUser);
            // For example, visible channels A and B both under channel P in site S give host = [P,
            // S]; B's walk finds P and S already present and adds nothing.
            if (OwanMember.isVisible() && !objCo.isSite()) {
                BaseChannel tmpObjCo = objCo.getHost();
                while (tmpObjCo != null) {
                    // Hosts already listed are skipped, but the walk still climbs, so the
                    // ancestors above them are still considered.
                    if (host.contains(tmpObjCo)) {
                        tmpObjCo = tmpObjCo.getHost();
                        continue;
                    }
                    host.add(tmpObjCo);
                    tmpObjCo = tmpObjCo.getHost();
                }
            }
        }
        // Ancestors are made visible only after every record in the XML has been saved.
        addVisible(host, nMemberType, nMemberId);

    }

    private boolean canSetRight(User loginUser, BaseChannel objCo)
            throws WCMException {
        boolean bCan = false;
        if (objCo.getWCMType() == WebSite.OBJ_TYPE) {// 站点可能设置附加角色和策略，需要此权限
            bCan = AuthServer.hasRight(loginUser, objCo, 7);
        } else {// 栏目是权限的最小范围,检查是否具有设置权限的权限
            bCan = AuthServer.hasRight(loginUser, objCo, 55);
        }
        return bCan;
    }

    private void checkCanSetRight(User loginUser, ObjectMember member) throws WCMException {
        // A target that does not resolve counts as not allowed and throws with the same code 1002.
        BaseChannel objCo = (BaseChannel) BaseChannel.findById(member.getObjType(), member.getObjId());
        if (objCo == null || !canSetRight(loginUser, objCo)) {
            throw new WCMException(1002, "用户[" + loginUser + "]没有权限设置[" + objCo + "]的可访问可操作！");
        }
    }

    /**
     * 使成员对列表中尚不可见的对象可见
     */
    private void addVisible(List baseChList, int nMemberType, int nMemberId)
            throws WCMException {
        // A null or empty list does nothing, so neither the manager nor the member is loaded.
        if (baseChList == null || (baseChList.size() == 0)) {
            return;
        }
        IObjectMemberMgr objMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById("IObjectMemberMgr");
        // The member is loaded once by type and id and reused for every visibility check in the
        // loop.
        CMSObj CSMember = (CMSObj) BaseObj.findById(nMemberType, nMemberId);
        User loginUser = getLoginUser();
        for (int i = 0; i < baseChList.size(); i++) {
            BaseChannel objCo = (BaseChannel) baseChList.get(i);
            int nObjType = objCo.getWCMType();
            int nObjId = objCo.getId();
            // Hosts already visible to the member are left alone. Otherwise an existing record is
            // switched to visible, or a new visible record is inserted with the member and object
            // fields.
            if (!objMemberMgr.isVisible(CSMember, nObjType, nObjId)) {
                ObjectMember objMember = objMemberMgr.getObjectMember(nMemberType, nMemberId, nObjType, nObjId);
                if (objMember != null) {
                    objMember.setVisible(true);
                    objMember.save(loginUser);
                } else {
                    ObjectMember oObjMember = ObjectMember.createNewInstance();
                    oObjMember.setMemberType(nMemberType);
                    oObjMember.setMemberId(nMemberId);
                    oObjMember.setObjType(nObjType);
                    oObjMember.setObjId(nObjId);
                    oObjMember.setVisible(true);
                    oObjMember.insert(loginUser);
                }
            }
        }
    }

    /**
     * 保存指定对象的成员
     */
    public void saveMembersOfObject(MethodContext methodContext) throws Exception {
        User loginUser = getLoginUser();
        int nObjType = methodContext.getValue("ObjType", 0);
        int nObjId = methodContext.getValue("ObjId", 0);

        // findBaseChannel is called for its checks on type, right and existence; its returned
        // object is dropped.
        findBaseChannel(nObjType, nObjId);
        // 操作方式:复制权限、设置附加角色、限制子权限
        int[] nImpartModes = CMyString.splitToInt(methodContext.getValue("ImpartModes"), ",");
        ObjectMember objMember = ObjectMember.createNewInstance();
        // 将成员集合保存于List中
        List baseList = WCMObjHelper.toWCMObjList(methodContext.getValue("ObjectMembersXML"), objMember, loginUser);
        // 获得创建该对象的宿主对象(AbstractRightHost的子类),如果该对象是站点或是栏目，则对应的是其本身
        IRightHost oHost = RightHostFactory.makeRightHostFrom(nObjType, nObjId);
        // If no right host can be built for the object, the call returns without saving anything.
        if (oHost == null)
            return;

        try {
            // validateCanDoSetRight throws when the user may not set rights, and the catch passes
            // the exception on unchanged.
            oHost.validateCanDoSetRight(loginUser);
        } catch (Exception e) {
            throw e;
        }
        // 新建对象成员集合对象
        ObjectMemberSet oMemberSet = new ObjectMemberSet(loginUser, oHost, baseList, nImpartModes);

        // 保存对象成员集合
        oMemberSet.save();
    }

    private User getLoginUser() {
        return ContextHelper.getLoginUser();
    }

    /**
     * 获得对应成员
     */
    private CMSObj findMember(int nMemberType, int nMemberId)
            throws WCMException {
        // Group, role and user types are supported; any other type throws, as does a missing
        // member, so the returned member is never null.
        CMSObj member = null;
        switch (nMemberType) {
            case Group.OBJ_TYPE:
                member = Group.findById(nMemberId);
                break;
            case Role.OBJ_TYPE:
                member = Role.findById(nMemberId);
                break;
            case User.OBJ_TYPE:
                member = User.findById(nMemberId);
                break;
            default:
                throw new WCMException("不支持您指定的成员类型！[MememberType=" + nMemberType + "]");
        }
        if (member == null) {
            throw new WCMException("您指定的成员类型不存在！[MememberType=" + nMemberType + ", " + "MememberId=" + nMemberId + "]");
        }
        return member;
    }

    /**
     * 获得指定对象并检查维护其成员的权限
     */
    private BaseChannel findBaseChannel(int nObjType, int nObjId) throws WCMException {
        // An unsupported type, a failed right check or a missing object each throws, so the
        // returned channel is never null.
        BaseChannel channel = null;
        User loginUser = getLoginUser();
        switch (nObjType) {
            case WebSite.OBJ_TYPE:
                channel = WebSite.findById(nObjId);
                // 只有拥有站点附加角色权限的用户可以设置站点访问权限
                if (!AuthServer.hasRight(loginUser, channel, 7)) {
                    throw new WCMException("您没有权限维护当前对象的成员！对象信息：[" + channel + "]");
                }
                break;
            case Channel.OBJ_TYPE:
                channel = Channel.findById(nObjId);
                //只有拥有设置栏目附加权限的用户可以修改权限
                if (!AuthServer.hasRight(loginUser, channel, 55)) {
                    throw new WCMException("您没有权限维护当前对象的成员！对象信息：[" + channel + "]");
                }
                break;
            default:
                throw new WCMException("不支持您指定的对象类型！[ObjType=" + nObjType + "]");
        }
        // 是否存在指定的对象
        if (channel == null) {
            throw new WCMException("您指定的对象不存在！[ObjType=" + nObjType + ", " + "ObjId=" + nObjId + "]");
        }
        return channel;
    }
}
