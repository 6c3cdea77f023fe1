/*
 * Coordinates contact and group operations on behalf of the login user taken from ContextHelper.
 * Saves go through save with that user, and group membership goes through ContactGrp.addContact
 * and removeContact. Deleting a group cascades depth-first: child groups are deleted first, then
 * contacts whose only group is this one, then the group's map rows, then the group itself. Lookups
 * limit results to rows whose CrUser is the login user's name, merged with the caller's filter.
 * Null contacts and groups are rejected through assertNotNull with code 10.
 */
package com.calbedor.components.common.address;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

public class ContactMgr
{
    /**
     * Object标识“联系人”
     */
    private static final String OBJ_CONTACT=I18NMessage.get(ContactMgr.class, "ContactMgr.label1", "联系人");
    
    /**
     * 标识“联系人分组”
     */
    private static final String OBJ_CONTACTGROUP=I18NMessage.get(ContactMgr.class, "ContactMgr.label2", "联系人分组");

    /**
     * 根据系统用户创建并保存联系人
     * @param user 系统用户
     * @return Contact
     * @throws WCMException 
     */
    public Contact addContactFromSystemUser(User user)
            throws WCMException
    {
        // The label is used only in the error text.
        assertNotNull(user,I18NMessage.get(ContactMgr.class, "ContactMgr.label3", "用户"));
        Contact contact = Contact.createNewInstance();
        contact.setUserName(user.getName());
        contact.setAddress(user.getAddress());
        // The creator is the login user, not the system user the data is copied from.
        contact.setCrUser(getLoginUser());
        contact.setMobile(user.getMobile());
        contact.setEmail(user.getEmail());
        contact.setTel(user.getTel());
        contact.setNickName(user.getNickName());
        // The description is the localized prefix followed by the user's name.
        contact.setDesc(I18NMessage.get(ContactMgr.class, "ContactMgr.label4", "系统用户:") + user.getName());
        contact.setAttribute(user.getAttribute());
        // Saved at once. USERNAME was set above, which Contact.isValid requires in add mode.
        contact.save(getLoginUser());
        return contact;
    }

    /**
     * 添加联系人
     * @param ctt 联系人对象
     * @param addressGroup 联系人分组对象
     * @return Contact
     * @throws WCMException 
     */
    public Contact addContact(Contact ctt, ContactGrp addressGroup)
            throws WCMException
    {
//      判断联系人合法性
        assertNotNull(ctt, OBJ_CONTACT);
        // Saving comes before linking because ContactGrp.addContact rejects contacts that are not
        // valid instances. The false returned for an existing link is ignored.
        ctt.save(getLoginUser());
        if(addressGroup!=null)
            addressGroup.addContact(ctt, getLoginUser());
        return ctt;
    }
    /**
     * 保存联系人
     * @param ctt 联系人对象
     * @return Contact
     * @throws WCMException 
     */
    public Contact saveContact(Contact ctt)
            throws WCMException
    {
        // Saves without linking to any group.
        return addContact(ctt,null);
    }

    /**
     * 删除联系人
     * @param ctt 联系人对象
     * @throws WCMException 
     */
    public void deleteContact(Contact ctt)
            throws WCMException
    {
//      判断联系人的合法性
        assertNotNull(ctt,OBJ_CONTACT);
        // The record is deleted first, then every map row naming its id, so the contact leaves all
        // groups.
        ctt.delete(getLoginUser());
        syncContactGroupMap(ctt);
    }

    /**
     * 保存联系人分组
     * @param addressGroup 联系人分组对象
     * @return ContactGrp
     * @throws WCMException 
     */
    public ContactGrp saveContactGroup(ContactGrp addressGroup)
            throws WCMException
    {
//      判断联系人分组的合法性
        assertNotNull(addressGroup,OBJ_CONTACTGROUP);
        // Contact groups are saved the same way as contacts, under the login user.
        addressGroup.save(getLoginUser());
        return addressGroup;
    }

    /**
     * 删除联系人分组
     * @param addressGroup 联系人分组对象
     * @throws WCMException 
     */
    public void deleteContactGroup(ContactGrp addressGroup)
            throws WCMException
    {
//      判断联系人分组的合法性
        assertNotNull(addressGroup,OBJ_CONTACTGROUP);
//      先删除所有的子类
        deleteChildren(addressGroup);
//      再删除分组下的记录
        syncContactGroupMap(addressGroup);
        // The group row goes last, after its subtree and its map rows, and is deleted through the
        // no-argument delete().
        addressGroup.delete();
    }

    /**
     * 删除联系人的所有子分组
     * @param addressGroup　联系人分组对象
     * @throws WCMException 
     */
    private void deleteChildren(ContactGrp addressGroup)
            throws WCMException
    {
         // Each child is passed to deleteContactGroup, so the whole subtree is removed
         // depth-first, each level going through the same cascade.
         ContactGrps  children=null;
//        获得所有子分组
        children=addressGroup.getChildren();
         ContactGrp eachAddressGroup =null;
//        删除所有子分组
        for(int i=0;i<children.size();i++)
        {
            eachAddressGroup=(ContactGrp)children.getAt(i);
            if(eachAddressGroup!=null)
            {
                deleteContactGroup(eachAddressGroup);
            }
        }
    }

    /**
     * 根据联系人找到其所在的分组集合
     * @param ctt 联系人对象
     * @return ContactGrps contactGroups
     * @throws WCMException 
     */
    public ContactGrps getGroups(Contact ctt) throws WCMException
    {
//      判断联系人合法性
        assertNotNull(ctt, OBJ_CONTACT);
        // A correlated EXISTS on WCMContGroup.GroupId. For contact 5 it keeps only groups that
        // have a map row with ContactId=5, and getContactGroups then narrows them to the login
        // user's groups.
        String ext = "EXISTS (SELECT * FROM WCMContGrpMap WHERE WCMContGrpMap.ContactId="
                + ctt.getId()
                + " AND WCMContGrpMap.ContGrpId=WCMContGroup.GroupId)";
        WCMFilter filter = new WCMFilter("", ext, "");
        return getContactGroups(filter);
    }

    /**
     * 根据联系人分组条件查找所有的联系人分组
     * @param filter 联系人分组查找条件
     * @return ContactGrps
     * @throws WCMException 
     */
    public ContactGrps getContactGroups(WCMFilter filter) throws WCMException
    {
        User loginUser = getLoginUser();
//      登录用户只查找自身的联系人分组
        WCMFilter wcmfilter = new WCMFilter("", "CrUser='"
                + CMyString.filterForSQL(loginUser.getName()) + "'", "");
        // The login user's CrUser condition is the base, and the caller's filter is merged into
        // it.
        wcmfilter.mergeWith(filter);
        ContactGrps addressGrps = ContactGrps.openWCMObjs(loginUser, wcmfilter);
        return addressGrps;
    }

    /**
     * 根据联系人分组条件得到某联系人分组下的所有子联系人
     * @param filter 联系人条件
     * @param addressGrp 联系人分组
     * @throws WCMException 
     */
    public Contacts getContacts(WCMFilter filter,ContactGrp addressGrp) throws WCMException
    {
//      判断联系人分组的合法性
        assertNotNull(addressGrp,OBJ_CONTACTGROUP);
//      获得当前分组下的所有子联系人
        String strFilter = "EXISTS (SELECT * FROM WCMContGrpMap WHERE wcmContGrpMap.ContGrpId="
                + addressGrp.getId()
                + " and wcmContact.ContactId=wcmContGrpMap.ContactId)";

        // Keeps only contacts with a map row pointing at this group; the CrUser limit is added by
        // the one-argument getContacts.
        WCMFilter wcmFilter = new WCMFilter("",strFilter,"");
        wcmFilter.mergeWith(filter);
        return getContacts(wcmFilter);
    }

    /**
     * 根据联系人分组的条件查找所有的联系人
     * @param filter 联系人分组的条件
     * @return Contacts
     * @throws WCMException 
     */
    public Contacts getContacts(WCMFilter filter)
        throws WCMException
    {
        User loginUser=getLoginUser();
        // Limited to contacts created by the login user, newest first by CrTime.
        WCMFilter wcmFilter = new WCMFilter("WCMCONTACT","CrUser='"+CMyString.filterForSQL(loginUser.getName())+"'","CrTime desc");
        wcmFilter.mergeWith(filter);
        Contacts contacts=Contacts.openWCMObjs(loginUser,wcmFilter);
        return contacts;
    }

    /**
     * 把某一联系人从某一联系人分组中踢出
     * @param ctt　联系人对象
     * @param addressGrp 联系人分组对象
     * @throws WCMException 
     */
    public void removeContact(Contact ctt,ContactGrp addressGrp)
            throws WCMException
    {
//      判断联系人合法性
        assertNotNull(ctt,OBJ_CONTACT);
//      判断联系人分组合法性
        assertNotNull(addressGrp, OBJ_CONTACTGROUP);
        // Returns nothing, so the caller cannot tell whether a link was actually removed.
        addressGrp.removeContact(ctt, getLoginUser());
    }

    /**
     * 把某一联系人从一联系人分组中转移到另一新联系人分组
     * @param ctt 联系人对象
     * @param oldGrp 原联系人分组
     * @param newGrp 新联系人分组
     * @throws WCMException 
     */
    public void changeGroup(Contact ctt, ContactGrp oldGrp, ContactGrp newGrp)
            throws WCMException
    {
        // The add runs even when no old link existed. Because it goes through addContact, the
        // contact is saved again, and a null newGrp leaves it saved but unlinked.
        removeContact(ctt, oldGrp);
        addContact(ctt,newGrp);
    }

    /**
     * 判断对象是否存在
     * @param cmsObj 对象
     * @param objName 对象名称
     * @throws WCMException 
     */
    private void assertNotNull(Object cmsObj, String objName)
            throws WCMException
    {
        // Only null is checked here; whether the object is a valid instance is left to the callee.
        if (cmsObj == null)
        {
            throw new WCMException(10,
                I18NMessage.get(ContactMgr.class, "ContactMgr.label5", "无效的")
                    + objName
                    + I18NMessage.get(ContactMgr.class, "ContactMgr.label6",
                        "对象[null]"));
        }
    }

    /**
     * 删除contactgroupmap表中该联系人的映射记录
     * @param ctt 联系人对象
     * @throws WCMException 
     * @see 用于删除联系人操作
     */
    private void syncContactGroupMap(Contact ctt)
    throws WCMException
    {
        // Removes every link of this contact, whichever groups it was in.
        String sql="DELETE FROM WCMCONTGRPMAP WHERE ContactId="+ctt.getId();
        DBManager.getDBManager().sqlExecuteUpdate(sql);
    }

    /**
     * 删除contactgroupmap表中该分组的映射记录
     * @param addressGrp 联系人分组对象
     * @throws WCMException 
     * @see 用于删除联系人分组操作
     */
    private void syncContactGroupMap(ContactGrp addressGrp)
    throws WCMException
    {
//        如果联系人只存在于当前分组，则该联系人也该删除
          deleteContactIfNecessary(addressGrp);
//        删除选中联系人分组的所有联系人映射信息
          String sql="DELETE FROM WCMCONTGRPMAP WHERE ContGrpId="+addressGrp.getId();
          // The map rows are removed only after deleteContactIfNecessary has counted memberships,
          // because that count depends on these rows still existing.
          DBManager.getDBManager().sqlExecuteUpdate(sql);
    }

    /**
     * 删除只隶属于当前分组的联系人
     * @param addressGrp 联系人分组对象
     * @throws WCMException 
     * @see 用于删除联系人分组操作
     */
    private void deleteContactIfNecessary(ContactGrp addressGrp)
            throws WCMException
    {
        // The group's contacts created by the login user, with no extra condition.
        Contacts contacts=getContacts(null,addressGrp);
         Contact ctt=null;
        for(int i=0;i<contacts.size();i++)
        {
            ctt=(Contact)contacts.getAt(i);
            // A count of 1 means this group is the contact's only group among the login user's
            // groups. The plain delete() leaves that last map row, which the DELETE in
            // syncContactGroupMap removes next.
            if(ctt!=null&&getGroups(ctt).size()==1)
            {
                ctt.delete();
            }
        }
    }

    private User getLoginUser()
    {
        // Each operation reads the login user afresh from ContextHelper; ContactMgr stores no user
        // of its own.
        return ContextHelper.getLoginUser();
    }
}
