/*
 * Persists one micro-content item in XWCMSCMMICROCONTENT. Each item holds its text, picture path,
 * retweet fields, publishing account ids, source, group id, review time and a workflow status kept
 * in FLOWSTATUS. Accessors read and write properties by column name on the CMSObj base, and
 * getFlowStatus turns the status id into a Status object except for two ids. Static helpers load
 * an item, its publish tasks from XWCMSCMMCPUBLISHTASK, and its top-level flow documents from
 * wcmflowdoc, each matched on the item's id. isValid and insert follow the same add-mode and
 * modified-flag rules as the other entities in this package.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;

/**
 * 功      能: 微内容对象<br>
 */
public class SCMMicroContent extends CMSObj {

	public static final int OBJ_TYPE = 1844552626;

	public static final String DB_TABLE_NAME = "XWCMSCMMICROCONTENT";

	public static final String DB_ID_NAME = "SCMMICROCONTENTID";

	public SCMMicroContent() {
		super();
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 获取内容
	 * 
	 * @return
	 */
	public String getContent() {
		return getPropertyAsString("CONTENT");
	}

	public boolean setContent(String content) throws WCMException {
		return setProperty("CONTENT", content);
	}

	/**
	 * 获取图片路径
	 * 
	 * @return
	 */
	public String getPicture() {
		return getPropertyAsString("PICTURE");
	}

	public boolean setPicture(String picture) throws WCMException {
		return setProperty("PICTURE", picture);
	}

	/**
	 * 是否转发过
	 * 
	 * @return
	 */
	public boolean isRetweeted() {
		return getPropertyAsBoolean("ISRETWEETED", false);
	}

	public String getRetweetedID() {
		return getPropertyAsString("RETWEETEDMICROCONTENTID");
	}

	public boolean setRetweetedID(String retweetedId) throws WCMException {
		return setProperty("RETWEETEDMICROCONTENTID", retweetedId);
	}

	/**
	 * Stored as the long value 1 or 0, which isRetweeted reads back as a boolean.
	 */
	public boolean setIsRetweeted(boolean retweeted) throws WCMException {
		if (retweeted)
			return setProperty("ISRETWEETED", 1L);
		return setProperty("ISRETWEETED", 0L);
	}

	/**
	 * Returns an empty string rather than null when the column is unset.
	 */
	public String getPublishAccountIds() {
		return getPropertyAsString("PUBLISHACCOUNTIDS", "");
	}

	public boolean setPublishAccountIds(String publishAccountIds)
			throws WCMException {
		return setProperty("PUBLISHACCOUNTIDS", publishAccountIds);
	}

	public Status getFlowStatus() throws WCMException {
		
		// An unset FLOWSTATUS reads as -1, which is neither excluded id, so it is passed on to
		// Status.findById.
		int statusId = getStatusId();
		// 状态30和10没有对应的Status对象
		if(statusId != 30 &&
				statusId != 10)
			return Status.findById(statusId);
		return null;
	}
	
	public int getStatusId() {
		return getPropertyAsInt("FLOWSTATUS", -1);
	}

	public boolean setStatus(int status) throws WCMException {
		return setProperty("FLOWSTATUS", status);
	}

	
	/**
	 * This is a direct cast, so the stored value must be a CMyDateTime or null; anything else
	 * throws ClassCastException.
	 */
	public CMyDateTime getReviewTime() {
		return (CMyDateTime) getProperty("REVIEWTIME");
	}

	public boolean setReviewTime(CMyDateTime time) throws WCMException {
		return setProperty("REVIEWTIME", time);
	}
	
	public String getSource() {
		return getPropertyAsString("SOURCE");
	}

	public boolean setSource(String source) throws WCMException {
		return setProperty("SOURCE", source);
	}

	public int getGroupId() {
        return getPropertyAsInt("SCMGROUPID", 0);
    }

	 public boolean setGroupId(int groupId) throws WCMException {
        return setProperty("SCMGROUPID", groupId);
    }
	

	/**
	 * CONTENT is the only property required on a new item.
	 */
	public boolean isValid() throws WCMException {
		// 验证
		if (isAddMode()) {
			if (getProperty("CONTENT") == null)
				throw new WCMException(1106,
						"属性Content没有设置(SCMMicroContent.isValid)");
		} else if (!isModified())
			throw new WCMException(1107,
					"对象属性没有更改(SCMMicroContent.isValid)");

		return true;
	}

	/**
	 * Skips silently unless the item is new and has changed properties.
	 */
	public void insert(User user) throws WCMException {
		if (isAddMode() && isModified())
			super.insert(user);
	}

	public static final SCMMicroContent findById(int id) throws WCMException {
		// A zero or negative id returns null without a lookup.
		if (id <= 0)
			return null;
		else
			return (SCMMicroContent) BaseObj.findById(SCMMicroContent.class, id);
	}

	public static final SCMMicroContent createNewInstance() throws WCMException {
		return (SCMMicroContent) BaseObj
				.createNewInstance(SCMMicroContent.class);
	}

	public static final SCMMicroContent findByKey(Object key)
			throws WCMException {
		return (SCMMicroContent) BaseObj.findByKey(SCMMicroContent.class, key);
	}
	
	/**
	 * 通过微内容id获取相关的发布任务
	 * @throws WCMException 
	 */
	public static final SCMMCPublishTasks findTasksBySCMMID(int id) throws WCMException {

		// Tasks are matched on SCMMCID and opened for the logged-in user from ContextHelper, not
		// for a user passed in.
		WCMFilter filter = new WCMFilter("XWCMSCMMCPUBLISHTASK",
				"SCMMCID = ?", "");
		filter.addSearchValues(id);
		return SCMMCPublishTasks.openWCMObjs(ContextHelper.getLoginUser(), filter);
	}
	
	
	
	@Override
	public String toString() {
		String content = CMyString.showNull(getContent());
		
		// Content shorter than 20 characters is returned whole. Content of 25 characters becomes
		// its first 20 plus "...", and content of exactly 20 characters also gets "..." appended.
		return content.length()<20?content:content.substring(0, 20)+"...";
	}

	
	/**
	 * 获取微内容的处理明细
	 */
	public static FlowDocs getFlowDocs(int id,User cu){
		// Returns null if the item does not exist, if no flow documents match, or if a
		// WCMException is caught and printed.
		FlowDocs docs = null;
		SCMMicroContent micro;
		try {
			micro = findById(id);
			if (micro == null) {
				return null;
			}
			micro.getFlowStatus();
			Object docObject = null;
			// Only top-level documents (ParentId=0) are taken, newest PostTime first, with
			// FlowDocId breaking ties.
			WCMFilter docFilter = new WCMFilter("wcmflowdoc",
					"ObjType=? and ObjId=? and ParentId=0",
					"PostTime desc, FlowDocId desc");
			// The object type is bound as the string form of OBJ_TYPE, followed by this item's id.
			docFilter.addSearchValues("1844552626");
			docFilter.addSearchValues(id);
			docs = FlowDocs.openWCMObjs(cu, docFilter);
			if(docs==null||docs.size()==0){
				return null;
			}
		} catch (WCMException e) {
			e.printStackTrace();
			return null;
		}
		return docs;
	}
}
