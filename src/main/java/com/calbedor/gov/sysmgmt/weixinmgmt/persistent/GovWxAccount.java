/*
 * A persistent WeChat account record mapped to table WCMWXACCOUNT, with id column WXACCOUNTID and
 * object type 11610. Each getter or setter reads or writes one named column through the inherited
 * property methods. The int getters pass a fallback for unset values: 1 for type, classification
 * and enabled, and 0 for channel, site and push limit. isValid requires name, type and
 * classification on insert and rejects an existing record that has no changes. save stamps the
 * operating user and time, then defers to the base class. The static finders look records up by
 * id, by WXID, or by site plus channel; the last two go through GovWxAccounts with a one-row
 * limit.
 */
package com.calbedor.gov.sysmgmt.weixinmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

public class GovWxAccount extends CMSObj {
	public static final int OBJ_TYPE = 11610;

	public static final String DB_TABLE_NAME = "WCMWXACCOUNT";

	public static final String DB_ID_NAME = "WXACCOUNTID";

	/**
	 * Uses the generic factory keyed by class and casts the result back.
	 */
	public static GovWxAccount createNewInstance() throws WCMException {
		return (GovWxAccount) createNewInstance(GovWxAccount.class);
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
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
	public boolean isValid() throws WCMException {
		// In add mode the three columns are checked in this order, and the first unset one throws
		// code 1106. Outside add mode, an object with no modified properties throws 1107.
		if (isAddMode()) {
			if ((getProperty("WXACCOUNTNAME") == null)) {
				throw new WCMException(1106,
						"属性MessageType没有设置(WXMESSAGE.isValid)");
			} else if ((getProperty("WXACCOUNTTYPE") == null)) {
				throw new WCMException(1106,
						"属性WxId没有设置(WXMESSAGE.isValid)");
			} else if ((getProperty("CLASSIFICATIONID") == null)) {
				throw new WCMException(1106,
						"属性FLOWSTATUS没有设置(WXMESSAGE.isValid)");
			}
		} else if (!isModified()) {
			throw new WCMException(1107,
					"对象属性没有更改(WXMESSAGE.isValid)");
		}

		return true;
	}

	public static GovWxAccount findById(int _nId) throws WCMException {
		// Ids of zero or below return null without touching the database.
		if (_nId <= 0)
			return null;
		return (GovWxAccount) BaseObj.findById(GovWxAccount.class, _nId);
	}

	/**
	 * 得到微信账号名称
	 * 
	 * @return String
	 */
	public String getWxAccountName() {
		return getPropertyAsString("WXACCOUNTNAME");
	}

	/**
	 * 设置微信账号名称
	 * 
	 * @return boolean
	 * @param _wxAccountName
	 *            待设置的微信账号名称
	 * @exception WCMException
	 *                数据库异常
	 */
	public boolean setWxAccountName(String _wxAccountName) throws WCMException {
		return setProperty("WXACCOUNTNAME",
				_wxAccountName);
	}

	/**
	 * 得到微信账号类型
	 * 
	 * @return int
	 */
	public int getWxAccountType() {
		// 1 is the fallback when the column is unset.
		return getPropertyAsInt("WXACCOUNTTYPE",
				1);
	}

	/**
	 * 设置微信账号类型
	 * 
	 * @return boolean
	 * @param _wxAccountType
	 *            待设置的微信账号类型
	 * @exception WCMException
	 *                数据库异常
	 */
	public boolean setWxAccountType(int _wxAccountType) throws WCMException {
		return setProperty("WXACCOUNTTYPE",
				_wxAccountType);
	}

	/**
	 * 得到所属公众号所属部门
	 * 
	 * @return int
	 */
	public int getClassificationId() {
		return getPropertyAsInt(
				"CLASSIFICATIONID",
				1);
	}

	/**
	 * 设置所属公众号所属部门
	 * 
	 * @return boolean
	 * @param _classificationId
	 *            待设置的所属公众号所属部门
	 * @exception WCMException
	 *                数据库异常
	 */
	public boolean setClassificationId(int _classificationId)
			throws WCMException {
		return setProperty("CLASSIFICATIONID",
				_classificationId);
	}

	/**
	 * 得到微信号
	 * 
	 * @return String
	 */
	public String getWxId() {
		return getPropertyAsString("WXID");
	}

	/**
	 * 设置微信号
	 * 
	 * @return boolean
	 * @param _wxId
	 *            待设置的微信号
	 * @exception WCMException
	 *                数据库异常
	 */
	public boolean setWxId(String _wxId) throws WCMException {
		return setProperty("WXID", _wxId);
	}

	/**
	 * 得到AppId
	 * 
	 * @return String
	 */
	public String getAppId() {
		return getPropertyAsString("APPID");
	}

	/**
	 * 设置AppId
	 * 
	 * @return boolean
	 * @param _appId
	 *            待设置的AppId
	 * @exception WCMException
	 *                数据库异常
	 */
	public boolean setAppId(String _appId) throws WCMException {
		return setProperty("APPID", _appId);
	}

	/**
	 * 得到导入的栏目Id
	 * 
	 * @return int
	 */
	public int getChannelId() {
		// 0 is the fallback when no channel is set.
		return getPropertyAsInt(
				"CHANNELID", 0);
	}

	/**
	 * 设置导入的栏目Id
	 * 
	 * @return boolean
	 * @param channelId
	 *            待设置的栏目Id
	 * @exception WCMException
	 *                数据库异常
	 */
	public boolean setChannelId(int channelId) throws WCMException {
		return setProperty("CHANNELID",
				channelId);
	}
	
	/**
	 * 获取所属站点ID
	 */
	public int getSiteId() {
		return getPropertyAsInt("SITEID", 0);
	}
	
	/**
	 * 设置所属站点Id
	 * @param siteId
	 * @throws WCMException
	 */
	public boolean setSiteId(int siteId) throws WCMException{
		return setProperty("SITEID", siteId);
	}
	
	/**
	 * 获取微信头像
	 */
	public String getWxHeadImg() {
		return getPropertyAsString("WXHEADIMG");
	}

	/**
	 * 设置微信头像
	 * @param _wxHeadImg 待设置的头像
	 * @throws WCMException
	 */
	public boolean setWxHeadImg(String _wxHeadImg) throws WCMException {
		return setProperty("WXHEADIMG", _wxHeadImg);
	}
	
	/**
	 * 得到微信账号每天推送限制
	 * 
	 * @return int
	 */
	public int getPushLimit() {
		return getPropertyAsInt("PUSHLIMIT", 0);
	}

	/**
	 * 设置微信账号每天推送限制
	 * 
	 * @return boolean
	 * @param _oPushLimit
	 *            待设置的微信账号每天推送限制
	 * @exception WCMException
	 *                数据库异常
	 */
	public boolean setPushLimit(int _oPushLimit) throws WCMException {
		return setProperty("PUSHLIMIT",
				_oPushLimit);
	}
	
	/**
	 * 得到微信账号密钥
	 * 
	 * @return String
	 */
	public String getAppSecret() {
		return getPropertyAsString("APPSECRET");
	}

	/**
	 * 设置微信账号密钥
	 * 
	 * @return boolean
	 * @param _oAppSecret
	 *            待设置的微信账号密钥
	 * @exception WCMException
	 *                数据库异常
	 */
	public boolean setAppSecret(String _oAppSecret) throws WCMException {
		return setProperty("APPSECRET",
				_oAppSecret);
	}
	
	/**
	 * 获取启用/禁用状态
	 */
	public int getEnabled(){
		// The fallback of 1 equals the value of WXAccountTypeEnum.ENABLED.
		return getPropertyAsInt("ENABLED", 1);
	}
	
	/**
	 * 设置启用/禁用状态
	 * @param _oEnabled
	 * 			  待设置的值
	 * @throws WCMException
	 */
	public boolean setEnabled(int _oEnabled) throws WCMException {
		return setProperty("ENABLED", _oEnabled);
	}

	@Override
	public void save(User _currUser) throws WCMException {
		
		// _currUser must be non-null, since its name is read here. Both stamps are set before
		// super.save, so they are in place when the base save runs.
		setProperty("OPERUSER",
				_currUser.getName());
		setProperty("OPERTIME",
				CMyDateTime.now());
		
		super.save(_currUser);
	}
	
	public static GovWxAccount findWxAccountByWxId(String wxId)
			throws WCMException {
		// A null or empty wx id returns null without a query.
		if (CMyString.isEmpty(wxId))
			return null;
		// The wx id is bound as a parameter. No order is given, so if several rows share a WXID,
		// the one returned is whichever the query yields first.
		WCMFilter filter = new WCMFilter("", "WXID = ?", "");
		filter.addSearchValues(wxId);
		filter.setMaxRowNumber(1); // 最多返回1条记录
		GovWxAccounts accounts = GovWxAccounts.openWCMObjs(null, filter);
		// An empty result gives null; otherwise the single row is cast.
		return accounts.isEmpty() ? null : (GovWxAccount) accounts.getAt(0);
	}
	
	public static void main(String[] args) {
		// Prints the String hash code of this class's fully qualified name.
		System.out.println("com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccount".hashCode());
	}

	public static GovWxAccount findWxAccount(int siteId, int channelId)
			throws WCMException {
		// Only siteId is guarded. A channelId of 0 is still queried and matches rows whose
		// CHANNELID is 0.
		if (siteId <= 0)
			return null;
		WCMFilter filter = new WCMFilter("", "SITEID = ? AND CHANNELID = ?", "");
		filter.addSearchValues(siteId);
		filter.addSearchValues(channelId);
		filter.setMaxRowNumber(1); // 最多返回1条记录
		GovWxAccounts accounts = GovWxAccounts.openWCMObjs(null, filter);
		return accounts.isEmpty() ? null : (GovWxAccount) accounts.getAt(0);
	}
}
