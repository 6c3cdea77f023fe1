package com.calbedor.gov.im;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.gov.im.persistent.ChatContact;
import com.calbedor.gov.im.persistent.ChatGroup;
import com.calbedor.gov.im.persistent.ChatHistorys;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * IM Manager.
 *
 */
public interface IGovIMMgr {
    
    /**
     * 添加聊天列表
     * 
     * @param chatGroup
     * @param user
     * @throws WCMException
     */
    public void addChatContact(ChatGroup chatGroup, User user) throws WCMException;
    
    /**
     * 删除聊天列表
     * 
     * @param chatGroup
     * @param user
     * @throws WCMException
     */
    public void removeChatContact(ChatGroup chatGroup, User user) throws WCMException;
    
    /**
     * 根据用户和聊天组查询聊天联系人
     * 
     * @param user
     * @param chatGroup
     * @return
     * @throws WCMException
     */
    public ChatContact findChatContactByUserGroup(User user, ChatGroup chatGroup)
            throws WCMException;
    
    /**
     * 查询当前登录用户在指定聊天组中可见的聊天记录, 按创建时间倒序
     * 
     * @param filter
     * @param chatGroup
     * @return
     * @throws WCMException
     */
    public ChatHistorys getChatHistoryByChatGroupId(WCMFilter filter, ChatGroup chatGroup)
            throws WCMException;
    
    /**
     * 查出两个用户的一对一聊天组.
     * 
     * @param loginUser
     * @param otherUser
     */
    public ChatGroup getCommonPrivateChatGroup(User loginUser, User otherUser) throws WCMException;
    
    /**
     * 根据群ID查询群内的用户
     * 
     * @param chatGroupId
     * @param selectFieleds
     * @return
     * @throws WCMException
     */
    public Users queryUsersByGroupId(int chatGroupId, String selectFieleds) throws WCMException;
}
