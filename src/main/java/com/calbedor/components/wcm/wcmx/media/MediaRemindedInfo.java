/*
 * Persistent record for one reminder subscription: a user, a source, a frequency (the number of
 * new items per reminder) and a stored count. Its insert, delete and update overrides keep
 * MediaRemindedAgent's cache in step with the table. Static finders return a single record or
 * null. addRemindedSource chooses between creating and editing a record based on what
 * findByUserAndSrc returns.
 */
package com.calbedor.components.wcm.wcmx.media;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 模块名 : 媒体提醒功能的配置类<br>
 */
public class MediaRemindedInfo extends CMSObj {

	public static final int OBJ_TYPE = 4001;

	public static final String DB_TABLE_NAME = "XWCMMEDIAREMINDEDINFO";

	public static final String DB_ID_NAME = "MEDIAREMINDEDINFOID";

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

	public int getUserID() {
		// The property names used here match the column names used in the SQL filters in this
		// class and in the agent.
		return getPropertyAsInt("USERID", 0);
	}

	public boolean setUserID(int iUserID) throws WCMException {
		return setProperty("USERID", iUserID);
	}

	public int getSourceId() {
		return getPropertyAsInt("SOURCEID", 0);
	}

	public boolean setSourceId(int iSourceId) throws WCMException {
		return setProperty("SOURCEID", iSourceId);
	}

	//例如设定为5，即每收到5篇该频道的新闻就提醒用户
	public int getFreqReminded() {
		return getPropertyAsInt("FREQREMINDED", 0);
	}

	public boolean setFreqReminded(int iFreqReminded) throws WCMException {
		return setProperty("FREQREMINDED", iFreqReminded);
	}
	
	//当前前的个数，对应一個定制設置
	public int getCurrMediaCount() {
		return getPropertyAsInt("CURRMEDIACOUNT", 0);
	}

	public boolean setCurrMediaCount(int iCount) throws WCMException {
		return setProperty("CURRMEDIACOUNT", iCount);
	}

	@Override
	public boolean isValid() throws WCMException {
		// The checks test for presence, not value, so an explicitly set 0 passes. A new record
		// must carry user, source and frequency; a missing count is defaulted to 0.
		if (isAddMode()) { // 检查用戶ID
			if (getAllProperty().get("USERID") == null) {
				throw new WCMException(1106,
						I18NMessage.get(MediaRemindedInfo.class,
						"MediaRemindedInfo.label1", "属性UserID没有设置(MediaRemindedInfo.isValid)"));
			}
			if (getAllProperty().get("SOURCEID") == null) {
				throw new WCMException(1106,
						I18NMessage.get(MediaRemindedInfo.class,
						      "MediaRemindedInfo.label2", "属性SourceId没有设置(MediaRemindedInfo.isValid)"));
			}
			if (getAllProperty().get("FREQREMINDED") == null) {
				throw new WCMException(1106,
						I18NMessage.get(MediaRemindedInfo.class,
						    "MediaRemindedInfo.label3", "属性FreqReminded没有设置(MediaRemindedInfo.isValid)"));
			}
			if (getAllProperty().get("CURRMEDIACOUNT") == null) {
				setCurrMediaCount(0);
			}
		} else {
			// An edit with no changed property is rejected with code 1107 rather than silently
			// accepted.
			if (!isModified()) {
				throw new WCMException(1107, I18NMessage.get(MediaRemindedInfo.class,
						     "MediaRemindedInfo.label4", "对象属性没有更改(MediaRemindedInfo.isValid)"));
			}
		}
		return true;
	}

	@Override
	public void insert(User aFounder) throws WCMException {
		// Outside add mode, or with no property map, the call does nothing and nothing reaches the
		// cache.
		if (isAddMode()) {
			if (getAllProperty() != null) {
				// 设置创建者信息
				if (getAllProperty().get("CRUSER") == null)
					setCrUser(aFounder);
				// 设置创建时间
				if (getAllProperty().get("CRTIME") == null)
					setCrTime();
				// Caching follows the superclass insert, so a failed insert throws before the
				// agent sees the record.
				super.insert(aFounder);
				//下面将对象插入到缓冲区中，便于后面的操作！
				MediaRemindedAgent.getInstance().putMediaRemindedInfoInCache(this);
			}
		}
	}

	@Override
	public int delete(User aDeletor) throws WCMException {
		// The keys are read before deletion and used for the cache afterward, and only when the
		// delete reports affected rows.
		int iUserID = getUserID();
		int iSourceID = getSourceId();
		int iR = super.delete(aDeletor);
		if (iR > 0){
			MediaRemindedAgent.getInstance().removeMediaRemindedInfoFromCache(iUserID,iSourceID);
		}
		return iR;
	}

    @Override
	public synchronized void update(User aUser) throws WCMException {
		// If the superclass update throws, the cache keeps its previous frequency.
		super.update(aUser);
		MediaRemindedAgent.getInstance().updateMediaRemindedCache(this);
	}

	public static final MediaRemindedInfo findById(User aUser, int iId, String sSortField)
			throws WCMException {
		// Ids of 0 or less are rejected with code 10. Otherwise the result is null when no row
		// matches, and the list is cleared in finally on every path.
		if (iId <= 0) {
			throw new WCMException(10, I18NMessage.get(MediaRemindedInfo.class,
					"MediaRemindedInfo.label5", "指定对象ID(") + iId + I18NMessage.get(MediaRemindedInfo.class,
							"MediaRemindedInfo.label6", ")无效！"));
		}

		MediaRemindedInfos infoList = null;
		MediaRemindedInfo mediaRemindedInfo = null;
		try {
			infoList = new MediaRemindedInfos(aUser, 1, 1);
			infoList.setMaxSize(1);
			infoList.open(new WCMFilter("", MediaRemindedInfo.DB_ID_NAME + "=" + iId, "", sSortField));
			if (!infoList.isEmpty())
				mediaRemindedInfo = (MediaRemindedInfo) infoList.getAt(0);
			return mediaRemindedInfo;
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(MediaRemindedInfo.class,
					"MediaRemindedInfo.label7", "提取ID=") + iId + I18NMessage.get(MediaRemindedInfo.class,
							"MediaRemindedInfo.label8", "的MediaRemindedInfo对象失败！"), e);
		} finally {
			if (infoList != null)
				infoList.clear();
		}
	}
	
	public static final MediaRemindedInfo findByUserAndSrc(User aUser, int iUserID, int iSourceID) 
    throws WCMException {
		// Both ids must be positive; these checks run outside the try, so they surface as code 10
		// rather than 1100.
		if (iUserID <= 0) {
			throw new WCMException(10, "UserID(" + iUserID
					+ I18NMessage.get(MediaRemindedInfo.class, "MediaRemindedInfo.label6", ")无效！"));
		}
		if (iSourceID <= 0) {
			throw new WCMException(10, "SourceId(" + iSourceID
					+ I18NMessage.get(MediaRemindedInfo.class, "MediaRemindedInfo.label6", ")无效！"));
		}

		MediaRemindedInfos infoList = null;
		MediaRemindedInfo mediaRemindedInfo = null;
		try {
			infoList = new MediaRemindedInfos(aUser, 1, 1);
			infoList.setMaxSize(1);
			infoList.open(new WCMFilter("", "SourceId" + "=" + iSourceID + " and "
					+ "UserId" + "=" + iUserID, ""));
			if (!infoList.isEmpty()) {
				mediaRemindedInfo = (MediaRemindedInfo) infoList.getAt(0);
			}
			return mediaRemindedInfo;
		} catch (Exception e) {
			throw new WCMException(1100,
					I18NMessage.get(MediaRemindedInfo.class, "MediaRemindedInfo.label9", "提取指定的MediaRemindedInfo对象失败！"), e);
		} finally {
			if (infoList != null) {
				infoList.clear();
			}
		}
	}

	public static final MediaRemindedInfo findById(int iId) throws WCMException {
		// Unlike the three-argument findById, a non-positive id returns null here instead of
		// throwing.
		if (iId <= 0)
			return null;
		return (MediaRemindedInfo) BaseObj.findById(MediaRemindedInfo.class, iId);
	}

	public static final MediaRemindedInfo createNewInstance() throws WCMException {
		return (MediaRemindedInfo) BaseObj.createNewInstance(MediaRemindedInfo.class);
	}

	public static final MediaRemindedInfo findByKey(Object oKeyValue) throws WCMException {
		return (MediaRemindedInfo) BaseObj.findByKey(MediaRemindedInfo.class, oKeyValue);
	}
	
	/**
	 * 添加媒体提醒信息
	 * @param aUser
	 * @param iUserID
	 * @param iSourceID
	 * @param iFreq
	 * @return
	 * @throws Exception
	 */
	public static final MediaRemindedInfo addRemindedSource(User aUser, int iUserID, int iSourceID, int iFreq) 
    throws Exception {
		// 如果已有设置且频率没有变化，则不用处理
	    MediaRemindedInfo aInfo = findByUserAndSrc(aUser,iUserID,iSourceID);
	    boolean bCreate = (aInfo == null); 
	    // Returns null both for an unchanged frequency and never for a change, so callers can tell
	    // no-op from write. For example, an existing frequency of 5 with iFreq 5 returns null;
	    // iFreq 3 edits the record.
	    if ((aInfo != null) && (aInfo.getFreqReminded() == iFreq)){
	    	return null;
	    }
	    try {
			MediaRemindedInfos infos = new MediaRemindedInfos(aUser);
			if (bCreate) {
				aInfo = (MediaRemindedInfo) infos.addNew();
			} 
			aInfo.setUserID(iUserID);
			aInfo.setSourceId(iSourceID);
			aInfo.setFreqReminded(iFreq);
			// New records are saved through the collection, while an existing one goes through
			// update, which also refreshes the agent's frequency cache.
			if (bCreate) {
				infos.update();
			} else {
				aInfo.update(aUser);
			}
			return aInfo;
	    } catch (Exception ex){
	    	throw new WCMException(1105,
					I18NMessage.get(MediaRemindedInfo.class, "MediaRemindedInfo.label10", 
							"添加新的提醒设置失败！(MediaRemindedInfo.addRemindedSource)"), ex);
	    }
	}	
}
