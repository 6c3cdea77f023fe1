/*
 * Stores contact groups as rows of WCMCONTGROUP keyed by GROUPID with type code 305. The groups
 * form a tree through PARENTID, where 0 marks a top-level group. getParent and getChildren read
 * the tree through a ContactGrps collection opened as the system user. Which contacts belong to
 * which group is kept outside the group row, in table wcmContGrpMap as (ContGrpId, ContactId,
 * CrUser, CrTime) rows. addContact and removeContact change that table with plain JDBC on a
 * connection taken from getDBManager and returned in finally. isValid makes a name unique among
 * siblings that share the same parent and the same creator.
 */
package com.calbedor.components.common.address;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ContactGrp extends CMSObj
{

    /**
     * Type code returned by getWCMType; distinct from Contact's 304.
     */
    public static final int OBJ_TYPE=305;
    public static final String DB_TABLE_NAME="WCMCONTGROUP";
    public static final String DB_ID_NAME="GROUPID";
    
    @Override
	public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }
    
    public ContactGrp()
    {
    }
    
    public int getWCMType()
    {
        return OBJ_TYPE;
    }
    
    /**
     * 获得该对象名称
     * @return String 该对象的名称
     */
    public String getName()
    {
        return (String) getProperty("GNAME");
    }
    
    /**
     * 设置该对象名称
     * @param strName 设置的对象名称
     */
    public boolean setName(String strName) throws WCMException
    {
        return setProperty("GNAME", strName);
    }

    /**
     * 获得该对象描述信息
     * @return String 该对象的描述信息
     */
    public String getDesc()
    {
        return (String) getProperty("GDESC");
    }
    
    /**
     * 设置该对象描述信息
     * @param strDesc 设置的对象描述信息
     */
    public boolean setDesc(String strDesc) throws WCMException
    {
        return setProperty("GDESC", strDesc);
    }

    /**
     * 获得邮件地址
     * @return String 邮件地址
     */
    public String getEmail()
    {
        return (String) getProperty("EMAIL");
    }

    /**
     * 设置邮件地址
     * @param strEmail 设置的邮件地址
     */
    public boolean setEmail(String strEmail) throws WCMException
    {
        return setProperty("EMAIL", strEmail);
    }

    /**
     * 获得父对象id
     * @return int 父对象id
     */
    public int getParentId()
    {
        // Falls back to 0 when PARENTID is unset; 0 is also what setParent(null) stores for a
        // top-level group.
        return getPropertyAsInt("PARENTID", 0);
    }

    /**
     * 获取父对象
     * @return ContactGrp 父对象
     */
    public ContactGrp getParent() throws WCMException
    {
        // For a top-level group this becomes GroupId=0, so the result is null unless a row with id
        // 0 exists.
        WCMFilter filter = new WCMFilter("", "GroupId=" + getParentId(), "");
        // Opened as the system user with page 1 of size 1, so at most one row is loaded, whoever
        // is logged in.
        ContactGrps result = new ContactGrps(User.getSystem(), 1, 1);
        try
        {
            result.open(filter);
            ContactGrp parent = result.isEmpty() ? null : (ContactGrp)result.getAt(0);
            // Element 0 has already been taken out before the collection is cleared, so the
            // returned parent is not lost.
            result.clear();
            return parent;
        }
        catch (WCMException errex)
        {
            // Any lookup failure is rethrown as code 1100, with the original exception kept as the
            // cause.
            throw new WCMException(1100,
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label1", "获取父对象时失败（ContactGrp.getParent）"), errex);
        }
    }

    /**
     * 设置父对象的id
     * @param nNewParentId 设置的父对象id
     */
    public boolean setParent(int nNewParentId) throws WCMException
    {
        // Only negative values are rejected. 0 is accepted and means no parent, and a positive id
        // is stored without checking that such a group exists.
        if(nNewParentId < 0)
            throw new WCMException(1104, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label2", "ParentId值无效(ContactGrp.setParentId)"));
        else
            return setProperty("PARENTID", nNewParentId);
    }

    /**
     * 设置父对象
     * @param pGrp 设置的父对象
     */
    public boolean setParent(ContactGrp pGrp) throws WCMException
    {
        // A null group becomes parent id 0, which makes this a top-level group.
        if(pGrp == null)
            return setParent(0);
        // This check fails with code 10, unlike the 1104 of the int overload.
        if(!pGrp.isValidInstance())
            throw new WCMException(10, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label3", "无效的父对象（ContactGrp.setParent）"));
        else
            return setParent(pGrp.getId());
    }

    /**
     * 获得属性信息
     * @return String 属性信息
     */
    public String getAttribute()
    {
        return (String) getProperty("ATTRIBUTE");
    }

    /**
     * 设置属性信息
     * @param strAttribute 设置的属性信息
     */
    public boolean setAttribute(String strAttribute) throws WCMException
    {
        return setProperty("ATTRIBUTE", strAttribute);
    }

    /**
     * 执行前的有效性检查
     * @return boolean true表示有效可以保存，无效时抛出异常
     * @throws WCMException 
     */
    public boolean isValid() throws WCMException
    {
        // The name and parent pair that the object will hold after saving is collected here, then
        // checked for duplicates below.
        String sNewName = null;
        Number nNewParentId = null;
        if(isAddMode())
        {
            // In add mode both values come from the full property map, and both are required
            // (1106).
            sNewName = (String)getAllProperty().get("GNAME");
            nNewParentId = (Number)getAllProperty().get("PARENTID");
            if(sNewName == null)
                throw new WCMException(1106, 
                	I18NMessage.get(ContactGrp.class, "ContactGrp.label4", "属性Name没有设置(ContactGrp.isValid)"));
            if(nNewParentId == null)
                throw new WCMException(1106, 
                	I18NMessage.get(ContactGrp.class, "ContactGrp.label5", "属性ParentId没有设置(ContactGrp.isValid)"));
        } else
        if(isModified())
        {
            // getNewProperty yields only changed values. When just one of name or parent changed,
            // the other is filled from the full map, so the duplicate check sees the pair as it
            // will be stored.
            sNewName = (String)getNewProperty("GNAME");
            nNewParentId = (Number)getNewProperty("PARENTID");
            if(sNewName != null && nNewParentId == null)
                nNewParentId = (Number)getAllProperty().get("PARENTID");
            if(nNewParentId != null && sNewName == null)
                sNewName = (String)getAllProperty().get("GNAME");
        } else
        {
            throw new WCMException(1107, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label6", "对象属性没有更改(ContactGrp.isValid)"));
        }
        // Reached only in modify mode when neither name nor parent changed; such edits skip the
        // duplicate check.
        if(sNewName == null && nNewParentId == null)
            return true;
        String sqlCondition = "";
        // With parent 7, name Friends, id 12 and creator u1, the finished condition reads
        // ParentId=7 and GName='Friends' and GROUPID<>12 and CrUser='u1'.
        sqlCondition = sqlCondition + "ParentId" + "=" + ((Object) (nNewParentId));
        sqlCondition = sqlCondition + " and GName='" + CMyString.filterForSQL(sNewName) + "'";
        // In modify mode the group's own id is excluded, so its own stored row never counts as a
        // duplicate.
        if(!isAddMode())
            sqlCondition = sqlCondition + " and " + getIdFieldName() + "<>" + ((Object) (getId()));
        // Uniqueness is per creator: two users may each have a group named Friends under the same
        // parent.
        sqlCondition = sqlCondition + " and CrUser='" + CMyString.filterForSQL(getCrUserName()) + "'";
        // Any matching row fails the save with code 1108.
        if(checkExists(sqlCondition))
            throw new WCMException(1108, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label7", "名称已经存在（ContactGrp.isValid）"));
        else
            return true;
    }

    /**
     * 创建之前设置CRTIME（创建时间）属性
     */
    public  void insert(User admUserContext) throws WCMException
    {
        // Same guard as Contact.insert: outside add mode, or with no property map, nothing is
        // inserted and no CrTime is set.
        if(isAddMode() && getAllProperty() != null)
        {
            setCrTime();
            super.insert(admUserContext);
        }
    }

    /**
     * 获得该对象所有子对象
     * @return ContactGrps 子对象
     */
    public ContactGrps getChildren() throws WCMException
    {
        String sqlCondition = "";
        // Children are matched only on ParentId and opened as the system user, so no CrUser
        // condition applies to them, unlike ContactMgr's queries.
        sqlCondition =  "ParentId" + "=" + ((Object) (getId()));
        WCMFilter filter = new WCMFilter("", sqlCondition, "");
        ContactGrps result = new ContactGrps(User.getSystem());
        try
        {
            result.open(filter);
        }
        catch (WCMException errex)
        {
            throw new WCMException(1100,
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label8", "获取子对象时失败（ContactGrp.getChildren）"), errex);
        }
        // Returns the opened collection; ContactMgr.deleteChildren walks it by index.
        return result;
    }
    
    /**
     * 把已存在的非系统用户对象加入到非系统用户组中
     * @param contact 指定的非系统用户对象
     * @param user 进行添加操作的用户
     * @return true表示成功
     * @throws WCMException 
     */
    public boolean addContact(Contact contact, User user) throws WCMException
    {
        // The contact and the acting user must both be non-null valid instances; either failure
        // throws 1100 before any database work.
        if(contact == null || !contact.isValidInstance())
            throw new WCMException(1100, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label9", "要加入的非系统用户对象无效（ContactGrp.addContact）"));
        if(user == null || !user.isValidInstance())
            throw new WCMException(1100, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label10", "执行添加操作的用户对象无效（ContactGrp.addContact）"));
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement ps = null;
        int nContGrpId = getId();
        int nContactId = contact.getId();
        ResultSet rs=null;
        try
        {
            conn = getDBManager().getConnection();
            // Counts existing map rows for this pair first, so the same contact is not linked to
            // the group twice.
            String sql = "select count(*) from wcmContGrpMap where ContGrpId="+nContGrpId+" and ContactId="+nContactId;
			stmt=conn.createStatement();
            rs=stmt.executeQuery(sql);
            // count(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            boolean bExist=rs.getInt(1)>0;
            rs.close();
            rs=null;
            
            // A duplicate link is reported by returning false, not by throwing. The connection is
            // still handed back by the finally block.
            if(bExist)
            {
                return false;
            }
            // The new map row records the acting user's name and the current time.
            sql = "insert into wcmContGrpMap(ContGrpId,ContactId,CrUser,CrTime) values(?,?,?,?)";
            CMyDateTime cdt=new CMyDateTime();
            cdt.setDateTimeWithCurrentTime();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, nContGrpId);
            ps.setInt(2, nContactId);
            ps.setString(3, user.getName());
            ps.setTimestamp(4,cdt.toTimestamp());
            ps.executeUpdate();
        }
        catch(SQLException errex)
        {
            // SQL failures get code 40; any other exception becomes code 0 with the same message,
            // in both cases keeping the cause.
            throw new WCMException(40, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label11", "添加指定非系统用户到非系统用户组时出错（ContactGrp.addContact）"), errex);
        }
        catch(Exception errex)
        {
        	throw new WCMException(0, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label11", "添加指定非系统用户到非系统用户组时出错（ContactGrp.addContact）"), errex);
        }
        finally
        {
            // The statement and the prepared statement are closed in separate try blocks, so a
            // failure closing one still lets the other close and the connection be freed.
            if(stmt != null)
                try
                {
                    stmt.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            if(ps != null)
                try
                {
                    ps.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            // Runs on every path, including the early return false and the thrown exceptions.
            if(conn != null)
                getDBManager().freeConnection(conn);
        }
        // true only after the insert has run.
        return true;
    }

    /**
     * 从非系统用户组中删除指定的非系统用户对象
     * @param contact 指定的非系统用户对象
     * @param user 进行删除操作的用户
     * @return true表示成功
     * @throws WCMException 
     */
    public boolean removeContact(Contact contact, User user) throws WCMException
    {
        if(contact == null || !contact.isValidInstance())
            throw new WCMException(1100, 
        		I18NMessage.get(ContactGrp.class, "ContactGrp.label12", "要从非系统用户组中删除的非系统用户对象无效（ContactGrp.removeContact）"));
        if(user == null || !user.isValidInstance())
            throw new WCMException(1100, 
        		I18NMessage.get(ContactGrp.class, "ContactGrp.label13", "执行删除操作的用户无效（ContactGrp.removeContact）"));
        Connection conn = null;
        Statement stmt = null;
        try
        {
            // Removes only the link row for this pair; the contact and group records stay in
            // place.
            String sql = "delete from wcmContGrpMap where ContGrpId=" + getId() + " and ContactId=" + contact.getId();
            conn = getDBManager().getConnection();
            stmt = conn.createStatement();
            int ret = stmt.executeUpdate(sql);
            // true when at least one row was deleted; a pair that was never linked falls through
            // to false.
            if(ret != 0)
                return true;
        }
        catch(SQLException errex)
        {
            // SQL failures get code 40 and any other exception code 0, matching addContact.
            throw new WCMException(40, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label14", "从非系统用户组中删除非系统用户对象时失败（ContactGrp.removeContact）"), errex);
        }
        catch(Exception ex)
        {
        	throw new WCMException(0, 
            	I18NMessage.get(ContactGrp.class, "ContactGrp.label14", "从非系统用户组中删除非系统用户对象时失败（ContactGrp.removeContact）"), ex);
        }
        finally
        {
            // Closes the statement, then frees the connection, on every path, including the early
            // return true.
            if(stmt != null)
                try
                {
                    stmt.close();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            if(conn != null)
                getDBManager().freeConnection(conn);
        }
        return false;
    }

    /**
     * 根据指定对象ID（OBJECTID），查找并返回对应的对象。
     * @param objectId 联系人分组对象的 objectid
     * @return ContactGrp 联系人分组对象
     */
    public static final ContactGrp findById(int objectId) throws WCMException
    {
        // Zero and negative ids return null without querying.
        if(objectId <= 0)
            return null;
        else
            return (ContactGrp) BaseObj.findById(ContactGrp.class, objectId);
    }

    /**
     * 创建一个新的对象，但该对象尚未保存
     */
    public static final ContactGrp createNewInstance()
        throws WCMException
    {
        return (ContactGrp) BaseObj.createNewInstance(ContactGrp.class);
    }

    /**
     * 根据指定的记录ID（UNIQUEID），查找并返回对应对象。
     * @param params 查找的键值
     * @return ContactGrp
     * @throws WCMException
     */
    public static final ContactGrp findByKey(Object params) throws WCMException
    {
        return (ContactGrp) BaseObj.findByKey(ContactGrp.class, params);
    }
}
