/*
 * Lets a system administrator find, list and forcibly unlock CMS objects locked by other users.
 * listLockedObjs asks LockerMgr for the locked IDs of one object type and loads them through the
 * matching collection class, falling back to a shared empty collection. findLockedObj loads a
 * single object by type and ID. forceUnLocke releases a lock only for administrators and then
 * notifies the former lock holder by message and email. A failed notice is logged and does not
 * undo the unlock.
 */
package com.calbedor.presentation.util;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.LockerMgr;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MessageServer;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public final class CmsObjUnlockTools
{
    private static Logger s_logger = Logger.getLogger(CmsObjUnlockTools.class);
    /** 空对象 */
    private final static CMSBaseObjs EMPTY_OBJS = new CMSBaseObjs(User.getSystem())
    {
        // This anonymous collection has no table, ID field or element class. It serves only as the
        // empty result, and the same instance goes to every caller.
        @Override
        protected String getDbTableName()
        {
            return null;
        }

        @Override
        public String getIdFieldName()
        {
            return null;
        }

        @Override
        public Class getElementClass()
        {
            return null;
        }

        @Override
        public BaseObjs newInstance() throws Exception
        {
            return null;
        }
    };

    /**
     * 功能描述：找到锁定的对象
     * @param nObjType 类型
     * @param nObjId 对象ID
     * @return
     * @throws WCMException
     */
    public static CMSObj findLockedObj(int nObjType, int nObjId)
            throws WCMException
    {
        CMSObj obj = null;
        try
        {
            // An object of the given type that is not a CMSObj yields null instead of an
            // exception.
            obj = (CMSObj) BaseObj.findById(nObjType, nObjId);
        } catch (ClassCastException ignore)
        {
        }
        return obj;
    }

    /**
     * 功能描述：强制解锁
     * @param user
     * @param obj
     * @return 是否处理成功
     * @throws WCMException
     */
    public static boolean forceUnLocke(User user, CMSObj obj)
            throws WCMException
    {
        // A null object counts as already unlocked, so the call reports success without checking
        // the user.
        if (obj == null)
        {
            return true;
        }
        // The lock holder is read before unlock so that the notice below can still be addressed to
        // them.
        User lockerUser = obj.getLockerUser();
        if (!user.isAdministrator())
        {
            throw new WCMException(1002,
                    CMyString.format(I18NMessage.get(CmsObjUnlockTools.class,"CmsObjUnlockTools.label1","对不起,您无权解锁[{0}]锁定的[{1}].")
                            , new String[] { lockerUser.toString(), obj.toString() })
                            + I18NMessage.get(CmsObjUnlockTools.class,"CmsObjUnlockTools.label3","]!只有系统管理员可以强制解除对象的锁定."));
        }

        obj.unlock();
        // Runs only after unlock has returned, so the holder is told only about a lock that was
        // released.
        notifyUnlock(user, lockerUser, obj);
        return true;
    }

    /**
     * 功能描述：通知用户解锁信息
     * @param admin 解锁人员系统管理员
     * @param user  锁定的用户
     * @param obj   被解锁的对象
     */
    private static void notifyUnlock(User admin, User user, CMSObj obj)
    {
        try
        {
            Message msg = new Message();
            msg.setTitle(I18NMessage.get(CmsObjUnlockTools.class,"CmsObjUnlockTools.label4","对象解锁通知"));
            String realName = user.getNickName();
            // Falls back to the login name when the lock holder has no nickname.
            if (CMyString.isEmpty(realName))
            {
                realName = user.getName();
            }
            msg.setBody(realName + I18NMessage.get(CmsObjUnlockTools.class,"CmsObjUnlockTools.label5",",您好.\n    因工作需要,您锁定编辑的[")
                    + obj + I18NMessage.get(CmsObjUnlockTools.class,"CmsObjUnlockTools.label6","]已被系统管理员[") + admin.getName() + 
                    I18NMessage.get(CmsObjUnlockTools.class,"CmsObjUnlockTools.label7","]强制解锁!\n    请手工备份您当前的操作,谢谢!"));
            msg.setCrUser(admin);
            // Addressed to the lock holder as a User receiver by ID, and sent both as an in-system
            // message and as email.
            msg.setReceivers(User.OBJ_TYPE, String.valueOf(user
                    .getId()));
            msg.setSendTypes("Message,Email");
            MessageServer.send(msg);
        } catch (Exception e)
        {
            // Notification failures are only logged, so forceUnLocke still returns true.
            s_logger
                    .error("[" + admin + "] failed to notify unlock[" + obj + "]", e);
        }

    }

    /**
     * 功能描述：列出锁定的对象
     * @param user
     * @param nObjType
     * @return
     * @throws WCMException
     */
    public static CMSBaseObjs listLockedObjs(User user, int nObjType)
            throws WCMException
    {
        // LockerMgr is obtained from DreamFactory by its registered ID. getLockedObjIds returns
        // the locked IDs of this type as one string, which is passed unchanged to findByIds.
        LockerMgr mgr = (LockerMgr) DreamFactory
                .createObjectById("LockerMgr");
        String lockedobjs = mgr.getLockedObjIds(nObjType);

        // When nothing of this type is locked, the shared empty collection is returned without
        // calling any findByIds.
        if (CMyString.isEmpty(lockedobjs))
        {
            return EMPTY_OBJS;
        }
        CMSBaseObjs objs = null;
        //支持枚举的资源类型
        switch (nObjType)
        {
        // Only channels, templates, websites and documents are listed; any other type yields the
        // empty collection even when LockerMgr reports locked IDs for it.
        case Channel.OBJ_TYPE:
            objs = Channels.findByIds(user, lockedobjs);
            break;
        case Template.OBJ_TYPE:
            objs = Templates.findByIds(user, lockedobjs);
            break;
        case WebSite.OBJ_TYPE:
            objs = WebSites.findByIds(user, lockedobjs);
            break;
        case Document.OBJ_TYPE:
            objs = Documents.findByIds(user, lockedobjs);
            break;
        default:
            objs = EMPTY_OBJS;
        }
        return objs;
    }

}
