/*
 * Keeps per-user chat contact rows for chat groups and answers queries about contacts, chat
 * history, private groups and group members. Each method builds a WCMFilter and opens the matching
 * persistent collection. Values are bound with addSearchValues in the same order as the
 * placeholders appear in the filter text, so that order must stay in step with the SQL. Contacts
 * and history are read and written as the user from ContextHelper.getLoginUser, and which history
 * that user sees depends on when their contact row was created.
 */
package com.calbedor.gov.im;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.gov.im.persistent.ChatContact;
import com.calbedor.gov.im.persistent.ChatContacts;
import com.calbedor.gov.im.persistent.ChatGroup;
import com.calbedor.gov.im.persistent.ChatGroups;
import com.calbedor.gov.im.persistent.ChatHistorys;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * IM模块管理类.
 *
 */
public class GovIMMgr implements IGovIMMgr {
    
    @Override
    public void addChatContact(ChatGroup chatGroup, User user) throws WCMException {
        // The new contact copies the group's id and type, so later lookups by type, group and user
        // can find it; nothing here checks for an existing row for the same group and user.
        ChatContact chatContact = ChatContact.createNewInstance();
        chatContact.setChatGroupId(chatGroup.getId());
        chatContact.setGroupType(chatGroup.getGroupType());
        chatContact.setUserId(user.getId());
        chatContact.save(ContextHelper.getLoginUser());
    }
    
    @Override
    public void removeChatContact(ChatGroup chatGroup, User user) throws WCMException {
        WCMFilter wcmFilter = new WCMFilter("WCMCHATCONTACT",
                "GROUPTYPE = ? AND CHATGROUPID = ? AND USERID = ?", "");
        wcmFilter.addSearchValues(chatGroup.getGroupType());
        wcmFilter.addSearchValues(chatGroup.getId());
        wcmFilter.addSearchValues(user.getId());
        ChatContacts chatContacts = ChatContacts.openWCMObjs(ContextHelper.getLoginUser(),
                wcmFilter);
        // The whole matched set is removed, so several rows for one group and user pair all go in
        // one call.
        chatContacts.removeAll(true);
    }
    
    @Override
    public ChatContact findChatContactByUserGroup(User user, ChatGroup chatGroup)
            throws WCMException {
        WCMFilter wcmFilter = new WCMFilter("WCMCHATCONTACT",
                " GROUPTYPE = ? AND CHATGROUPID = ? AND USERID = ? ", "");
        wcmFilter.addSearchValues(chatGroup.getGroupType());
        wcmFilter.addSearchValues(chatGroup.getId());
        wcmFilter.addSearchValues(user.getId());
        ChatContacts chatContacts = ChatContacts.openWCMObjs(ContextHelper.getLoginUser(),
                wcmFilter);
        // With no match this returns null; with several matches only the row at index 0 is
        // returned, and the filter has no sort order to decide which row that is.
        return chatContacts.isEmpty() ? null : (ChatContact) chatContacts.getAt(0);
    }
    
    @Override
    public ChatHistorys getChatHistoryByChatGroupId(WCMFilter filter, ChatGroup chatGroup)
            throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        // A history row is kept only if the login user has a contact row for this group whose
        // CRTIME is no later than the message's CRTIME. For example, a message created before that
        // contact row is excluded, and one created after it is included. The newest rows come
        // first by MSGDATECREATED.
        WCMFilter wcmFilter = new WCMFilter(
                "WCMCHATHISTORY",
                "EXISTS(SELECT 1 FROM WCMCHATCONTACT WHERE WCMCHATCONTACT.USERID = ? AND WCMCHATCONTACT.CHATGROUPID = ? "
                        + "AND WCMCHATCONTACT.CHATGROUPID = WCMCHATHISTORY.CHATGROUPID AND WCMCHATHISTORY.CRTIME >= WCMCHATCONTACT.CRTIME)",
                " MSGDATECREATED DESC");
        wcmFilter.addSearchValues(loginUser.getId());
        wcmFilter.addSearchValues(chatGroup.getId());
        // The caller's filter is merged after both values are bound; the caller in this document
        // passes null here.
        wcmFilter.mergeWith(filter);
        return ChatHistorys.openWCMObjs(loginUser, wcmFilter);
    }
    
    @Override
    public ChatGroup getCommonPrivateChatGroup(User loginUser, User otherUser) throws WCMException {
        // Only the other user is checked, and a null is rejected before any query runs.
        if (otherUser == null) {
            throw new BizError("传入的参数有误");
        }
        // 查出两个用户在同一组中的聊天组
        ChatGroups groups = getChatGroupUsersByUser(loginUser,
                ChatGroup.GroupTypeEnum.PRICHAT);
        ChatGroups otherGroups = getChatGroupUsersByUser(otherUser,
                ChatGroup.GroupTypeEnum.PRICHAT);
        // Walks the login user's private groups in returned order and returns the first whose id
        // is also in the other user's list, or null if they share none. For example, groups 5 and
        // 9 against groups 9 and 12 yield group 9.
        for (int i = 0; i < groups.size(); i++) {
            ChatGroup chatGroup = (ChatGroup) groups.getAt(i);
            if (otherGroups.indexOf(chatGroup.getId()) >= 0) {
                return chatGroup;
            }
        }
        return null;
    }
    
    /**
     * 查询指定用户所在的指定类型的聊天组.
     * 
     * @param user
     * @param groupTypeEnum
     * @throws WCMException
     */
    private ChatGroups getChatGroupUsersByUser(User user, ChatGroup.GroupTypeEnum groupTypeEnum)
            throws WCMException {
        // The group type condition sits inside the EXISTS but refers to the outer WCMCHATGROUP
        // row, so it still filters the groups themselves; the user id and the enum value bind in
        // that order.
        WCMFilter wcmFilter = new WCMFilter("WCMCHATGROUP",
                "EXISTS(SELECT 1 FROM WCMCHATGROUPUSER wcgu "
                        + "WHERE wcgu.CHATGROUPID = WCMCHATGROUP.CHATGROUPID "
                        + " AND wcgu.USERID = ? AND WCMCHATGROUP.GROUPTYPE = ? )", "");
        wcmFilter.addSearchValues(user.getId());
        wcmFilter.addSearchValues(groupTypeEnum.value);
        return ChatGroups.openWCMObjs(null, wcmFilter);
    }
    
    @Override
    public Users queryUsersByGroupId(int groupId, String selectFieleds) throws WCMException {
        // Returns users that have a WCMCHATGROUPUSER row for the group; selectFieleds is passed to
        // the filter as its field list, and the caller in this document passes an empty string.
        WCMFilter wcmFilter = new WCMFilter(
                "WCMUSER",
                " EXISTS(SELECT 1 FROM WCMCHATGROUPUSER WHERE WCMCHATGROUPUSER.USERID = WCMUSER.USERID AND WCMCHATGROUPUSER.CHATGROUPID = ? )",
                "",
                selectFieleds);
        wcmFilter.addSearchValues(groupId);
        return Users.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
    }
}
