/*
 * Persists one document topic row in XWCMDOCUMENTTOPIC. Title, URL, description, category and
 * channel id are stored as named properties through the inherited property accessors. getChannel
 * and getSite go from the stored channel id to the owning channel and then its site, and both
 * return null when a lookup fails. Saving is guarded: isValid rejects an existing object that has
 * no changes, and insert only proceeds for a new object that has changes. Before deletion, the
 * topic's document relations are removed through a manager obtained from DreamFactory, and a
 * failure there surfaces as a RuntimeException.
 */
package com.calbedor.components.comment.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.comment.domain.DocumentTopicRelationMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 对象DocumentTopic
 *
 */
public class DocumentTopic extends CMSObj
{
    /**
     * Type code returned by getWCMType; DocumentTopics reuses the table and id column names below,
     * so both classes address the same rows.
     */
    public static final int OBJ_TYPE = 1723559682;
    public static final String DB_TABLE_NAME = "XWCMDOCUMENTTOPIC";
    public static final String DB_ID_NAME = "DOCUMENTTOPICID";

    public DocumentTopic()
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
     * 获取 [TITLE] 属性值
     */
    public String getTitle() {
        return getPropertyAsString("TITLE");
    }

    /**
     * 设置 [TITLE] 属性值
     */
    public boolean setTitle(String sTitle) throws WCMException {
        return setProperty("TITLE",sTitle);
    }
    /**
     * 获取 [URL] 属性值
     */
    public String getUrl() {
        return getPropertyAsString("URL");
    }

    /**
     * 设置 [URL] 属性值
     */
    public boolean setUrl(String sUrl) throws WCMException {
        return setProperty("URL",sUrl);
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
     * 获取 [CATEGORY] 属性值
     */
    public int getCategory() {
        // Read as an int with 0 passed as the fallback value, the same convention getChannelId
        // uses.
        return getPropertyAsInt("CATEGORY",0);
    }

    /**
     * 设置 [CATEGORY] 属性值
     */
    public boolean setCategory(int nCategory) throws WCMException {
        return setProperty("CATEGORY",nCategory);
    }
    /**
     * 获取 [CHANNELID] 属性值
     */
    public int getChannelId() {
        return getPropertyAsInt("CHANNELID",0);
    }

    /**
     * 设置 [CHANNELID] 属性值
     */
    public boolean setChannelId(int nChannelId) throws WCMException {
        return setProperty("CHANNELID",nChannelId);
    }





	/**
	 * 获取添加主题属于的Channel对象
	 * @return
	 */
    public Channel getChannel(){
    	// Stays null when no channel is found or the lookup throws; every exception inside the try
    	// is caught, so callers only see null and never an error.
    	Channel channel=null;
    	try{
    		channel=Channel.findById(getChannelId());
    	}catch(Exception e){}
    	return channel;
    }
    
	/**
	 * 获取添加主题属于的Site对象
	 * @return
	 */
    public WebSite getSite(){
    	// Delegates to getChannel, so a bad channel id yields null here too; a WCMException from
    	// channel.getSite is also turned into null.
    	Channel channel=getChannel();
    	if(channel!=null){
			try {
				return channel.getSite();
			}catch (WCMException e) {
				return null;
			}
    	}else return null;
    }


    /**
     * Description: 用于保存之前的验证
     * @throws WCMException
     * @return
     */
    @Override
    public boolean isValid() throws WCMException {
		// A new object passes even with no properties set, while an existing object passes only
		// after at least one property changed; otherwise error code 1107 is thrown with a
		// localized message.
		if (isAddMode() || isModified()){
			return true;
		} else {
			throw new WCMException(
					1107,
					I18NMessage
							.get(
									DocumentTopic.class,
									"DocumentTopic.label1",
									"对象属性没有更改(DocumentTopic.isValid)"));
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
		// Both conditions must hold, so calling insert on an existing object, or on a new one with
		// nothing set, does nothing and raises no error.
		if (isAddMode() && isModified()){
			super.insert(user);		
		}		
    }

    /**
     * 通过id获取DocumentTopic对象
     * @param id，主键id
     * @return 一个DocumentTopic对象
     * @throws WCMException
     */
    public final static DocumentTopic findById(int id) throws WCMException {
    	// Non-positive ids return null without reaching the base lookup.
    	if(id<=0)return null;
    	return (DocumentTopic) BaseObj.findById(DocumentTopic.class, id);
    }
    
    /**
     * 静态方法，通过调用无参构造创建DocumentTopic对象
     * @return 一个对象
     * @throws WCMException
     */
    public final static DocumentTopic createNewInstance() throws WCMException {
        return (DocumentTopic) BaseObj.createNewInstance(DocumentTopic.class);
    }

    /**
     * 静态方法，通过任意类型Id，返回DocumentTopic对象
     */
    public final static DocumentTopic findByKey(Object key) throws WCMException
    {
        return (DocumentTopic) BaseObj.findByKey(DocumentTopic.class,key);
    }
    
    /**
     * Description: 在删除之前执行的方法（可以添加特殊处理）
     */
	@Override
	public void deleteOthersBeforeDelete() {
		// The inherited cleanup runs first, then the relations tied to this topic's id are
		// removed.
		super.deleteOthersBeforeDelete();
		// The manager is looked up by its registered name on every delete; it is not cached.
		DocumentTopicRelationMgr relMgr = (DocumentTopicRelationMgr) DreamFactory.createObjectById("DocumentTopicRelationMgr");
		try {
			relMgr.deleteTopicDocRelation(this.id);
		} catch (WCMException e) {
			// This override declares no checked exceptions, so the WCMException is wrapped in an
			// unchecked one that carries the topic id.
			throw new RuntimeException("Failed to delete topic"+"with [ID="+this.id+"], for you failed to delete the relation befor deleting this Topic", e);
		}
	}
}
