/*
 * Adds the sender's name to the JSON form of a ChatHistory, which stores only the sender id, when
 * the SenderName switch equals "true" ignoring case. The sender is fetched by id. If no user is
 * found, the property is left out, and a WCMException is only logged so serialization goes on.
 */
package com.calbedor.gov.im.json;

import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.im.IMConstants.FieldName;
import com.calbedor.gov.im.persistent.ChatHistory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 为ChatHistory对象的JSON输出添加发送人名称（SenderName）属性，
 * chatHistory中只存储了发送人的ID。
 *
 */
public class SpecialJSONPropertyForChatHistory implements ISpecialJSONPropertyParser {
    
    private static Logger logger = Logger.getLogger(SpecialJSONPropertyForChatHistory.class);
    
    @Override
    public void transformSpecialPropertyMap(BaseObj obj, Map<String, Object> hProperties) {
        doAddSenderName(obj, hProperties);
    }
    
    /**
     * 
     * 处理返回的名称.
     * 
     * @param obj
     * @param hProperties
     *            void
     */
    private void doAddSenderName(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(FieldName.SENDERNAME)) {
            return;
        }
        
        try {
            ChatHistory chatHistory = (ChatHistory) obj;
            User user = User.findById(chatHistory.getSenderId());
            if (user != null) {
                // This uses the name from getName, while contact JSON shows the true name for the
                // other user of a private chat.
                hProperties.put(FieldName.SENDERNAME, user.getName());
            }
        } catch (WCMException e) {
            logger.error("处理发送人失败！");
        }
        
    }
    
    @Override
    public String[] registerClassNames() {
        // Binds this parser to ChatHistory by class name.
        return new String[] { ChatHistory.class.getName() };
    }
    
    /**
     * 
     * 根据特殊属性的Key检查后台是否生成JSON.
     * 
     * @param sKey
     * @return boolean
     */
    private boolean isSpecialJsonOpen(String sKey) {
        // A null switch value fails equalsIgnoreCase, so the name is added only when the switch is
        // set explicitly.
        return Boolean.TRUE.toString().equalsIgnoreCase(
                (String) WCMJSONHelper.getJSONSpecial(sKey));
    }
    
}
