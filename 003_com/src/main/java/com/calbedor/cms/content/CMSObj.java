/*
 * Adds per-object edit locking, creator stamping and system logging to persistent BaseObj records.
 * Lock state is kept by a LockerMgr fetched through DreamFactory, not by the object itself.
 * canEdit either confirms that the caller already holds the lock or takes it for them. update and
 * delete depend on that check before writing, and their finally blocks release a lock only when
 * the caller holds it. insert fills CRUSER, CRDEPT and CRTIME in add mode, then takes a new id and
 * wraps the write in a start/finish log pair; save and delete without a user fall back to the
 * system user when no login user can be read.
 */
package com.calbedor.cms.content;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.logger.ObjSysLogger;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用的可以编辑的对象类 (可编辑->继承于BaseObj->拥有属性和操作属性的能力)
 */
public abstract class CMSObj extends BaseObj
{
    protected User m_oOperator = null;

    public Locker getLocker()
    {
        return getLocker(true);
    }

    /**
     * bCreate is passed through to LockerMgr.getLocker; read-only queries pass false so that
     * checking the lock state does not create a locker.
     */
    protected Locker getLocker(boolean bCreate)
    {
        return getLocakerMgr().getLocker(this, bCreate);
    }

    public User getLockerUser()
    {
        // 如果锁定器为空,则不创建新的锁定器
        Locker oLocker = getLocker(false);
        if (oLocker == null)
            return null;
        return oLocker.getLockUser();
    }

    /**
     * Gives an empty string rather than null when nothing is locked, so it can be placed straight
     * into the message update throws.
     */
    public String getLockerUserName()
    {
        User oUser = getLockerUser();
        if (oUser == null)
            return "";
        else
            return oUser.getName();
    }

    /**
     * An object with no locker at all counts as unlocked.
     */
    public synchronized boolean isLocked()
    {
        Locker oLocker = getLocker(false);
        return oLocker == null ? false : oLocker.isLocked();
    }

    /**
     * Unlike the read-only queries, this uses getLocker(), which creates a locker if none exists;
     * the result is false if the manager still returns none or Locker.lock refuses.
     */
    public synchronized boolean lock(User tempUser,int nTimeout)
    {
        Locker oLocker = getLocker();
        return oLocker == null ? false : oLocker.lock(tempUser,nTimeout);
    }
    
    public synchronized boolean lock(User tempUser){
        Locker oLocker = getLocker();
        return oLocker == null ? false : oLocker.lock(tempUser);
    }

    /**
     * Removes the whole locker from the manager, whoever holds it, and returns true only if one
     * was removed; update and freeLockIfNeed check the holder before calling this.
     */
    public synchronized boolean unlock()
    {
        return getLocakerMgr().removeLocker(this) != null;
    }

    // ==============================
    public String getCrUserName()
    {
        return (String) getProperty("CRUSER");
    }

    /**
     * Lookup order is the stored CRUSER name, then a live lookup by that name, then a cached
     * placeholder whose isValid is false; the result is null only when CRUSER is empty.
     */
    public User getCrUser()
    {
        String sUserName = getCrUserName();
        if (CMyString.isEmpty(sUserName))
            return null;

        User tempUser = User.findByName(sUserName);
        if (tempUser != null)
            return tempUser;

        return DeletedUser.get(sUserName);
    }

    public boolean setCrUser(String sUserName) throws WCMException
    {
        // Once the object is past add mode, the creator is fixed and any change fails with error
        // 1102.
        if (!isAddMode())
            throw new WCMException(1102, I18NMessage.get(CMSObj.class, "CMSObj.label1", "属性CrUser不允许修改(") + getClass().getName() + ".setCrUser)");
        return setProperty("CRUSER", sUserName);
    }

    public boolean setCrUser(User tempUser) throws WCMException
    {
        if (tempUser == null)
            throw new WCMException(10, I18NMessage.get(CMSObj.class, "CMSObj.label2", "无效的用户对象(") + getClass().getName() + ".setCrUser)");

        return setCrUser(tempUser.getName());
    }

    /**
     * insert calls this only when CRTIME is unset and the table has that column.
     */
    @Override
    protected boolean setCrTime() throws WCMException
    {
        return setProperty("CRTIME", CMyDateTime.now());
    }

    // ==============================
    /**
     * 判断当前对象指定用户是否可以进行编辑和加锁 如不能则抛出异常
     */
    public synchronized void validCanEditAndLock(User tempUser,int nTimeout) throws WCMException
    {
        // canEdit may take the lock itself, so a passing check leaves the object locked by
        // tempUser.
        if (canEdit(tempUser,nTimeout))
            return;
        throw new WCMException(200006, CMyString.format(I18NMessage.get(CMSObj.class, "CMSObj.label18", "对象已经被{0}锁定, 您此时不能修改！"), new Object[] { getLockerUser()}));
    }
    
    public synchronized void validCanEditAndLock(User tempUser) throws WCMException
    {
        validCanEditAndLock(tempUser,Locker.DEF_LOCKTIMEOUT);
    }

    /**
     * 判断当前对象指定用户是否可以进行删除并加锁 如不能则抛出异常
     */
    public synchronized void validCanDeleteAndLock(User tempUser) throws WCMException
    {
        // canEdit runs first and may lock the object for this user; the system-user bypass applies
        // only when that fails because someone else holds the lock.
        if (canEdit(tempUser,Locker.DEF_LOCKTIMEOUT))
            return;

        // 超级管理员可以删除正在编辑的对象
        if (tempUser.isSystem())
            return;

        throw new WCMException(200006, CMyString.format(I18NMessage.get(CMSObj.class, "CMSObj.label17", "对象已经被{0}锁定, 您此时不能将其删除！"), new Object[] { getLockerUser()}));
    }

    /**
     * 判断是否可以编辑：如果对象已被锁定，则仅当锁定用户是当前用户时返回true；
     * 如果未被锁定，则尝试为当前用户加锁，加锁成功返回true，否则返回false
     */
    public synchronized boolean canEdit(User tempUser,int nTimeout)
    {
        // Example: if user A holds the lock and user B calls, the result is false; if the object
        // is unlocked, B gets the lock for nTimeout and the result is true.
        if (isLocked())
        {
            if (!getLocker().lockUserIs(tempUser))
                return false;
        }
        else
        {
            if (!lock(tempUser,nTimeout))
                return false;
        }
        return true;
    }
    
    public synchronized boolean canEdit(User tempUser)
    {
        return canEdit(tempUser,Locker.DEF_LOCKTIMEOUT);
    }
    // ==============================

    /**
     * 插入数据库
     */
    public void insert(User tempUser) throws WCMException
    {
        // 未设置时自动填充CRUSER,CRTIME或者CRDEPT字段
        if (isAddMode())
        {
            //
            String sFieldName = "CRUSER".toUpperCase();
            // A property already present in getAllProperty is left as set; the column lookup keeps
            // tables that lack the field from being given it.
            if (!getAllProperty().containsKey(sFieldName))
            {
                if (getDBManager().getFieldInfo(getDbTableName(), sFieldName) != null)
                {
                    setCrUser(tempUser);
                }
            }

            //
            sFieldName = "CRDEPT".toUpperCase();
            if (!getAllProperty().containsKey(sFieldName))
            {
                if (getDBManager().getFieldInfo(getDbTableName(), sFieldName) != null)
                {
                    // The department manager is resolved by id through DreamFactory and asked for
                    // tempUser's department info, which is stored as CRDEPT.
                    IDepartmentMgr oDepartmentMgr = (IDepartmentMgr) DreamFactory.createObjectById("IDepartmentMgr");
                    setProperty(sFieldName, oDepartmentMgr.getDepartmentInfo(tempUser));
                }
            }
            //
            sFieldName = "CRTIME".toUpperCase();
            if (!getAllProperty().containsKey(sFieldName))
            {
                if (getDBManager().getFieldInfo(getDbTableName(), sFieldName) != null)
                {
                    setCrTime();
                }
            }
        }

        //
        getNextId(null);
        // The inherited id, read after getNextId, is written to the id column here and is also
        // passed to the log when the insert succeeds.
        setProperty(getIdFieldName(), new Long(id));
        // --------------------
        // 记录日志后插入数据,如果插入失败则记录异常并重新抛出
        int nLogId = ObjSysLogger.instance().startLogInserting(tempUser, this);
        // The log entry is opened before the write; a failure closes it with the exception and
        // rethrows it, and success closes it with the new id.
        try
        {
            insert();
        }
        catch (WCMException oe)
        {
            ObjSysLogger.instance().finishLog(nLogId, oe);
            throw oe;
        }
        ObjSysLogger.instance().finishLog(nLogId, id);
    }

    /**
     * 更新
     * 
     * @throws WCMException
     */
    public synchronized void update(User tempUser) throws WCMException
    {
        try
        {
            // An unmodified object returns before any lock check; the finally block still runs but
            // releases only a lock held by tempUser.
            if (!isModified())
                return;

            //
            if (isLocked())
            {
                // If another user holds the lock, this fails with error 200006, naming both the
                // acting user and the locker.
                if (!getLocker(false).lockUserIs(tempUser))
                {
                    // 不能同时有两个用户进行编辑
                    throw new WCMException(200006,CMyString.format(I18NMessage.get(CMSObj.class, "CMSObj.label12", "其他用户正在修改!当前操作的用户:[{0}] 锁定的用户:[{1}]"),new String[]{tempUser.getName(), getLockerUserName()}));

                }
            }
            else
            {
                // 对象未能锁定
                if (!lock(tempUser))
                    throw new WCMException(200006, CMyString.format(I18NMessage.get(CMSObj.class, "CMSObj.label14", "对象不能锁定!当前操作的用户:[{0}]"),new String[]{tempUser.getName()}));
            }
            //
            int nLogId = ObjSysLogger.instance().startLogModifying(tempUser, this);
            try
            {
                super.update();
            }
            catch (WCMException oe)
            {
                ObjSysLogger.instance().finishLog(nLogId, oe);
                throw oe;
            }
            ObjSysLogger.instance().finishLog(nLogId);
        }
        finally
        {
            // 解除锁定
            Locker oLocker = getLocker(false);
            // Releases the lock even when the update threw, but only if tempUser holds it, so
            // another user's lock survives.
            if (oLocker != null && oLocker.isLocked() && oLocker.lockUserIs(tempUser))
                unlock();
        }
    }

    public synchronized void cancelUpdate(User tempUser)
    {
        // Only the lock holder can cancel; for anyone else this does nothing, and the holder's
        // lock is dropped before the inherited cancelUpdate runs.
        if (isLocked() && getLocker().lockUserIs(tempUser))
        {
            unlock();
            cancelUpdate();
        }
    }

    @Override
    public int delete() throws WCMException
    {
        // 取不到登录用户时使用系统用户
        User loginUser = User.getSystem();
        try
        {
            loginUser = ContextHelper.getLoginUser();
        }
        catch (Exception e2)
        {
        }
        return delete(loginUser);
    }

    public int delete(User tempUser) throws WCMException
    {
        // Fails before any logging if another user holds the lock; a lock that the check takes
        // here is released afterwards by freeLockIfNeed in the finally block.
        validCanDeleteAndLock(tempUser);
        // 记录系统日志
        int nLogId = ObjSysLogger.instance().startLogDeleting(tempUser, this);
        try
        {
            int nRet = super.delete();
            ObjSysLogger.instance().finishLog(nLogId);
            return nRet;
        }
        catch (WCMException oe)
        {
            ObjSysLogger.instance().finishLog(nLogId, oe);
            throw oe;
        }
        finally
        {
            freeLockIfNeed(tempUser);
        }
    }

    private void freeLockIfNeed(User oUser)
    {
        // A null user or an unlocked object is skipped; otherwise the lock is released only if it
        // is held by oUser, matched by equals against getLockerUser.
        if (oUser == null)
            return;

        // 删除对象的时候,解除该对象的锁定
        if (!isLocked())
            return;

        if (oUser.equals(getLockerUser()))
            unlock();
    }

    public void save(User tempUser) throws WCMException
    {
        // Add mode takes the insert path with creator stamping; otherwise the update path with
        // locking runs.
        if (isAddMode())
            insert(tempUser);
        else
            update(tempUser);
    }
    //
    @Override
    public void save() throws WCMException
    {
        // 取不到登录用户时使用系统用户
        User loginUser = User.getSystem();
        try
        {
            loginUser = ContextHelper.getLoginUser();
        }
        catch (Exception e2)
        {
        }
        save(loginUser);
    }

    //
    protected LockerMgr getLocakerMgr()
    {
        // The manager is resolved on every call, so all lock queries and changes for this object
        // go through it.
        return (LockerMgr) DreamFactory.createObjectById("LockerMgr");
    }
    
    @Override
    public String toString()
    {
        // Produces the type's name followed by "[Type=<type>,Id=<id>] ", with a trailing space.
        StringBuffer sbText = new StringBuffer(64);
        sbText.append( WCMTypes.getObjName(getWCMType(), true));
        sbText.append("[Type=");
        sbText.append(getWCMType());
        sbText.append(",Id=");
        sbText.append(getId());
        sbText.append("] ");
        //
        return sbText.toString();
    }

    /**
     * 为用户对象没到时内部使用，缓存以提高效率
     * */
    private static class DeletedUser extends User
    {
        private String name = null;

        private DeletedUser(String sName)
        {
            name = sName;
        }

        /**
         * @return Returns the name.
         */
        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public boolean isValid()
        {
            // Reports itself as not valid, so callers can tell this placeholder from a real
            // account.
            return false;
        }

        /**
         * Keyed by user name, so each creator name that no longer resolves shares one placeholder;
         * the shown code never removes entries.
         */
        static private final Map CAHCE = new HashMap(10, 0.5f);

        public static User get(String sUserName)
        {
            User oUser = (User) CAHCE.get(sUserName);
            if (oUser == null)
            {
                oUser = new DeletedUser(sUserName);
                synchronized (CAHCE)
                {
                    CAHCE.put(sUserName, oUser);
                }
            }
            return oUser;
        }
    }
}
