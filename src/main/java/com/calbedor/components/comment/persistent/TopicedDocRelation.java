/*
 * Persists one link between a document and a topic in XWCMTOPICEDDOCRELATION. The link holds the
 * document id, the topic id, the document's channel id and a description as named properties, and
 * ids are read as ints with 0 passed as the fallback value. Saving follows the same guards as
 * DocumentTopic: isValid throws for an unchanged existing object, and insert only proceeds for a
 * new object with changes. Static helpers find an instance by positive id or by key, or create an
 * empty one.
 */
package com.calbedor.components.comment.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 对象TopicedDocRelation
 *
 */
public class TopicedDocRelation extends CMSObj
{
    /**
     * Type code returned by getWCMType; TopicedDocRelations reuses the table and id column names
     * below.
     */
    public static final int OBJ_TYPE = 1589400188;
    public static final String DB_TABLE_NAME = "XWCMTOPICEDDOCRELATION";
    public static final String DB_ID_NAME = "TOPICEDDOCRELATIONID";

    public TopicedDocRelation()
    {

    }

    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 获取 [DOCUMENTID] 属性值
     */
    public int getDocumentId() {
        return getPropertyAsInt("DOCUMENTID",0);
    }

    /**
     * 设置 [DOCUMENTID] 属性值
     */
    public boolean setDocumentId(int nDocumentId) throws WCMException {
        // Document side of the link; the value is stored as given, with no check here that it is
        // positive or names an existing document.
        return setProperty("DOCUMENTID",nDocumentId);
    }
    /**
     * 获取 [TOPICID] 属性值
     */
    public int getTopicId() {
        return getPropertyAsInt("TOPICID",0);
    }

    /**
     * 设置 [TOPICID] 属性值
     */
    public boolean setTopicId(int nTopicId) throws WCMException {
        // Topic side of the link; like the document id, it is stored without any check.
        return setProperty("TOPICID",nTopicId);
    }
    /**
     * 获取 [DOCCHANNELID] 属性值
     */
    public int getDocChannelId() {
        return getPropertyAsInt("DOCCHANNELID",0);
    }

    /**
     * 设置 [DOCCHANNELID] 属性值
     */
    public boolean setDocChannelId(int nDocChannelId) throws WCMException {
        // The channel id is stored on the link as given, separately from the document id.
        return setProperty("DOCCHANNELID",nDocChannelId);
    }
    /**
     * 获取 [DESCRIPTION] 属性值
     */
    public String getDescription() {
        return getPropertyAsString("DESCRIPTION");
    }

    /**
     * 设置 [DESCRIPTION] 属性值
     */
    public boolean setDescription(String sDescription) throws WCMException {
        return setProperty("DESCRIPTION",sDescription);
    }


    /**
     * Description: 用于保存之前的验证
     * @throws WCMException
     * @return
     */
    @Override
    public boolean isValid() throws WCMException {
		// A new object passes even when empty, while an existing one must have at least one
		// changed property; otherwise error code 1107 is thrown with a localized message.
		if (isAddMode() || isModified()){
			return true;
		} else {
			throw new WCMException(
					1107,
					I18NMessage
							.get(
									TopicedDocRelation.class,
									"TopicedDocRelation.label1",
									"对象属性没有更改(TopicedDocRelation.isValid)"));
		}
    }

    /**
     * Description: 在保存之前执行的方法（可以添加特殊处理）
     * @param user
     * @throws WCMException
     * @return void
     */
    @Override
    public void insert(User user) throws WCMException {
		// An existing object, or a new one with no property set, makes this a silent no-op instead
		// of an error.
		if (isAddMode() && isModified()){
			super.insert(user);		
		}		
    }

    /**
     * 通过id获取TopicedDocRelation对象
     * @param id，主键id
     * @return 一个TopicedDocRelation对象
     * @throws WCMException
     */
    public final static TopicedDocRelation findById(int id) throws WCMException {
    	// Ids of zero or below return null without reaching the base lookup.
    	if(id<=0)return null;
    	return (TopicedDocRelation) BaseObj.findById(TopicedDocRelation.class, id);
    }
    
    /**
     * 静态方法，通过调用无参构造创建TopicedDocRelation对象
     * @return 一个对象
     * @throws WCMException
     */
    public final static TopicedDocRelation createNewInstance() throws WCMException {
        // Builds an empty instance through the base factory; at least one property must be set
        // before insert, otherwise insert does nothing.
        return (TopicedDocRelation) BaseObj.createNewInstance(TopicedDocRelation.class);
    }

    /**
     * 静态方法，通过任意类型Id，返回TopicedDocRelation对象
     */
    public final static TopicedDocRelation findByKey(Object key) throws WCMException
    {
        return (TopicedDocRelation) BaseObj.findByKey(TopicedDocRelation.class,key);
    }
}
