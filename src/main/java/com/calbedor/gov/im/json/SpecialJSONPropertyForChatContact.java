/*
 * Adds display properties to the JSON form of a ChatContact: the other user of a private chat, the
 * group and its name for a public chat, a source name for a system chat, and the latest visible
 * message. Each part runs only when its switch, read through WCMJSONHelper.getJSONSpecial, equals
 * "true" ignoring case. Lookups go through the IGovIMMgr obtained from DreamFactory and through
 * the ChatGroup finder. A WCMException is only logged, so the object is still serialized, minus
 * any properties not yet added.
 */
package com.calbedor.gov.im.json;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.gov.im.IGovIMMgr;
import com.calbedor.gov.im.IMConstants.FieldName;
import com.calbedor.gov.im.enums.MessageEnums;
import com.calbedor.gov.im.persistent.ChatContact;
import com.calbedor.gov.im.persistent.ChatGroup;
import com.calbedor.gov.im.persistent.ChatGroup.GroupTypeEnum;
import com.calbedor.gov.im.persistent.ChatHistory;
import com.calbedor.gov.im.persistent.ChatHistorys;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 为ChatContact对象的JSON输出添加聊天组名称、私聊对方用户、系统消息名称及最后一条消息等特殊属性。
 *
 */
public class SpecialJSONPropertyForChatContact implements ISpecialJSONPropertyParser {
    
    private static Logger logger = Logger.getLogger(SpecialJSONPropertyForChatContact.class);
    
    private IGovIMMgr     govIMMgr = (IGovIMMgr) DreamFactory.createObjectById("IGovIMMgr");
    
    @Override
    public void transformSpecialPropertyMap(BaseObj obj, Map<String, Object> hProperties) {
        // The two steps are independent and write different keys, so either can be switched off
        // alone.
        doAddGroupName(obj, hProperties);
        doLastMassage(obj, hProperties);
    }
    
    /**
     * 
     * 获取最近联系人中最后一条消息.
     * 
     * @param obj
     * @param hProperties void
     */
    private void doLastMassage(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(FieldName.LASTMASSAGE)) {
            return;
        }
        
        try {
            ChatContact chatContact = (ChatContact) obj;
            ChatGroup chatGroup = ChatGroup.findById(chatContact.getChatGroupId());
            ChatHistorys chatHistorys = null;
            if (chatGroup != null) {
                // The history lookup binds the login user, not the contact's own user, so the
                // message shown is the newest one the viewer can see in that group; if the group
                // is not found, the property stays unset.
                chatHistorys = govIMMgr.getChatHistoryByChatGroupId(null, chatGroup);
            }
            
            if (chatHistorys == null || chatHistorys.isEmpty()) {
                return;
            }
            // 按时间倒序排列，所以取第0条
            hProperties.put(FieldName.LASTMASSAGE, ((ChatHistory) chatHistorys.getAt(0)).getMsgContent());
        } catch (WCMException e) {
            logger.error("处理最近聊天最后一条消息失败");
        }
        
    }
    
    /**
     * 
     * 处理返回的名称.
     * 
     * @param obj
     * @param hProperties
     *            void
     */
    private void doAddGroupName(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(FieldName.GROUP)) {
            return;
        }
        try {
            ChatContact chatContact = (ChatContact) obj;
            // For a private chat, the contact's own user is removed from the member list and the
            // first remaining user is treated as the other party; if nobody remains, no name or id
            // is added.
            if (GroupTypeEnum.PRICHAT.math(chatContact.getGroupType())) {
                // 查询私聊组中的对方用户
                Users users = govIMMgr.queryUsersByGroupId(chatContact.getChatGroupId(), "");
                users.remove(chatContact.getUserId(), false);
                if (!users.isEmpty()) {
                    hProperties.put(FieldName.TRUEUSERNAME, ((User) users.getAt(0)).getTrueName());
                    hProperties.put(FieldName.TRUEUSERID, ((User) users.getAt(0)).getId());
                }
            }
            if (GroupTypeEnum.PUBCHAT.math(chatContact.getGroupType())) {
                ChatGroup chatGroup = ChatGroup.findById(chatContact.getChatGroupId());
                if(chatGroup != null ){
                    // The group object itself goes into the map under the same GROUP key that
                    // switched this block on.
                    hProperties.put(FieldName.GROUP, chatGroup);
                    hProperties.put(FieldName.CHATGROUPNAME, chatGroup.getChatGroupName());
                    hProperties.put(FieldName.SOURCEGROUPID, chatGroup.getSourceGroupId());
                }
            }
            if (GroupTypeEnum.SYSCHAT.math(chatContact.getGroupType())) {
                ChatGroup chatGroup = ChatGroup.findById(chatContact.getChatGroupId());
                if(chatGroup != null ){
                    // The group's creator id is looked up as a MessageEnums code, so -3 gives the
                    // work order description and an unlisted id gives 未知.
                    hProperties.put(FieldName.SYSNAME, MessageEnums.getDesc(chatGroup.getCreateuserId()));
                }
            }
        } catch (WCMException e) {
            logger.error("处理返回对象名称失败！");
        }
    }
    
    /**
     * 根据特殊属性的Key检查后台是否生成JSON
     * 
     * @param sKey
     * @return boolean
     */
    private boolean isSpecialJsonOpen(String sKey) {
        // A missing switch casts to null and fails the comparison, so any value other than a
        // case-insensitive "true" leaves the property off.
        return Boolean.TRUE.toString().equalsIgnoreCase((String) WCMJSONHelper.getJSONSpecial(sKey));
    }
    
    @Override
    public String[] registerClassNames() {
        // Binds this parser to ChatContact by class name.
        return new String[] { ChatContact.class.getName() };
    }
}
