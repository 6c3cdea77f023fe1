/*
 * Persists one default-format record, which pairs a target object (type and id) with a status
 * flag, an inherit flag and a free-form attribute string. All values are kept in the inherited
 * property map through the getPropertyAs and setProperty calls. The static helpers either query
 * the table directly with a filter, or fetch an IDefaultFormatMgr by id from DreamFactory to
 * resolve a channel's format. The CSS path helpers only ask the manager for a path when the
 * resolved format has its status or inherit flag set; otherwise they return a fixed or empty path.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DefaultFormatServiceProvider;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.domain.IDefaultFormatMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * PDM 中：XWCMDEFAULTFORMAT <br>
 * XML 设置：[XWCMDEFAULTFORMAT] <br>
 * 数据库表名： XWCMDEFAULTFORMAT <br>
 * <p>
 * XWCMDEFAULTFORMATS
 * <ul>
 * <li>XWCMDEFAULTFORMAT 对于表待插入的数据
 * </ul>
 */
public class DefaultFormat extends CMSObj {
	/**
	 * 在数据库中的管理标识
	 */
	public static final int OBJ_TYPE = 897202453;

	/**
	 * <b>数据库表名</b>
	 */
	public static final String DB_TABLE_NAME = "XWCMDEFAULTFORMAT";

	/**
	 * <b>ID字段的数据库字段名</b>
	 */
	public static final String DB_ID_NAME = "DEFAULTFORMATID";

	/**
	 * 默认的构造方法，是一个空实现，什么也不做。
	 * 
	 * @unmodify 不要删除这个构造方法！
	 */
	public DefaultFormat() {
	}

	/**
	 * <b>获取数据库表名</b>
	 * 
	 * @return 数据库表名
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * <b>获取该对象ID的数据库字段名</b>
	 * 
	 * @return ID字段的数据库字段名
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * <b>获取该对象在数据库中的管理标识</b>
	 * 
	 * @return 该对象在数据库中的管理标识
	 */
	public int getWCMType() {
		return OBJ_TYPE;
	}

	// ///////////////属性获取（Get Property）//////////////////////
	/**
	 * 获取属性:OBJTYPE
	 * 
	 * @return 对象类型
	 */
	public int getObjType() {
		// An unset OBJTYPE reads as 0, the same value getObjectId uses to mean "not found", so a 0
		// here means no type was stored.
		return getPropertyAsInt("OBJTYPE", 0);
	}

	/**
	 * 设置属性:OBJTYPE
	 * 
	 * @return 如果设置成功则返回true，反之false。
	 */
	public boolean setObjType(int _nObjType) throws WCMException {
		return setProperty("OBJTYPE", _nObjType);
	}
	
	/**
	 * 获取属性:OBJID
	 * 
	 * @return ID
	 */
	public int getObjId() {
		return getPropertyAsInt("OBJID", 0);
	}

	/**
	 * 设置属性:OBJID
	 * 
	 * @return 如果设置成功则返回true，反之false。
	 */
	public boolean setObjId(int _nObjId) throws WCMException {
		return setProperty("OBJID", _nObjId);
	}
	
	/**
	 * 获取属性:STATUS
	 * 
	 * @return true/false
	 */
	public boolean isStatus() {
		// A missing STATUS reads as false. The CSS path helpers then treat the format as disabled
		// unless INHERIT is true.
		return getPropertyAsBoolean("STATUS", false);
	}

	/**
	 * 设置属性:STATUS
	 * 
	 * @return 如果设置成功则返回true，反之false。
	 */
	public boolean setStatus(boolean _bStatus) throws WCMException {
		return setProperty("STATUS", _bStatus);
	}
	
	/**
	 * 获取属性:INHERIT
	 * 
	 * @return true/false
	 */
	public boolean isInherit() {
		return getPropertyAsBoolean("INHERIT", false);
	}

	/**
	 * 设置属性:INHERIT
	 * 
	 * @return 如果设置成功则返回true，反之false。
	 */
	public boolean setInherit(boolean _bInherit) throws WCMException {
		return setProperty("INHERIT", _bInherit);
	}
	
	/**
	 * 获取属性:ATTRIBUTE
	 * 
	 * @return 属性值
	 */
	public String getAttribute() {
		return getPropertyAsString("ATTRIBUTE");
	}

	/**
	 * 设置属性:ATTRIBUTE
	 * 
	 * @return 如果设置成功则返回true，反之false。
	 */
	public boolean setAttribute(String _sAttribute)
			throws WCMException {
		return setProperty("ATTRIBUTE", _sAttribute);
	}

	/**
	 * 检测当前对象的属性集是否合法
	 * 
	 * @return 如果合法则返回true,反之则返回false。
	 * @exception WCMException
	 *                如果不合法，则抛出如下异常：<br>
	 *                <li>
	 *                1107---属性没有更改的错误编号
	 *                </li>
	 */
	public boolean isValid() throws WCMException {
		// Validation fails only in edit mode, when nothing has changed (code 1107). Add mode
		// always passes, even with no properties set.
		if (!(isAddMode()) && !(isModified())) {
			throw new WCMException(1107,
					"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(DefaultFormat.isValid)");
		}
		return true;
	}

	/**
	 * 向数据库插入一个本类的对象。仅在添加模式且属性已修改时插入。
	 * 
	 * @param _currUser
	 *            操作本对象的用户。
	 */
	public void insert(User _currUser) throws WCMException {
		// Outside add mode, or with no modified properties, the call returns quietly without
		// writing and without throwing. Callers cannot tell from this method whether a row was
		// inserted.
		if (isAddMode() && isModified()) {
			super.insert(_currUser);
		}
	}

	/**
	 * 通过编号查找对象。
	 * 
	 * @param _nId
	 *            该对象的ID
	 * @return 相应这个ID的对象
	 */
	public static final DefaultFormat findById(int _nId)
			throws WCMException {
		// Zero or negative ids return null without touching the database.
		if (_nId <= 0) {
			return null;
		}
		return (DefaultFormat) BaseObj.findById(DefaultFormat.class,
				_nId);
	}

	/**
	 * 创建一个新的对象，如果创建成功，则返回相应的对象，如果创建失败，则抛出异常。
	 */
	public static final DefaultFormat createNewInstance() throws WCMException {
		return (DefaultFormat) BaseObj
				.createNewInstance(DefaultFormat.class);
	}

	/**
	 * 通过 字段值查找相应的对象
	 * 
	 * @param _oKey
	 *            字段对象
	 * @return 相应这个标识字段的对象
	 */
	public static final DefaultFormat findByKey(Object _oKey)
			throws WCMException {
		return (DefaultFormat) BaseObj
				.findByKey(DefaultFormat.class, _oKey);
	}
	
	/**
	 * 获取默认样式对象的主键
	 * @param nObjtype，对象类型
	 * @param nObjId，对象主键
	 * @return，default format主键ID，找不到或出错时返回0
	 */
	public static int getObjectId(int nObjtype, int nObjId) {
		// Matches a record only when both ObjId and ObjType equal the arguments, because the type
		// condition is merged into the id filter. For example, (nObjtype=101, nObjId=5) looks for
		// the row with ObjId 5 and ObjType 101.
		WCMFilter filter = new WCMFilter("", "ObjId=?", "");
		filter.addSearchValues(nObjId);
		WCMFilter fiterByType = new WCMFilter("", "ObjType=?", "");
		fiterByType.addSearchValues(nObjtype);
		filter.mergeWith(fiterByType);

		int nObjectId = 0;
		try {
			if (filter == null) {
				throw new WCMException(20,
						I18NMessage.get(DefaultFormatServiceProvider.class,
								"DefaultFormatServiceProvider.label9",
								"\u6761\u4ef6\u4e0d\u80fd\u4e3a\u7a7a\uff01"));
			}
			// The query runs as the user currently logged in through ContextHelper, not as a
			// caller-supplied user.
			DefaultFormats defaultFormats = DefaultFormats.openWCMObjs(
					ContextHelper.getLoginUser(), filter);
			// If several rows match, only the first element of the collection is used. If none
			// match, the result stays 0.
			if (defaultFormats.size() > 0) {
				DefaultFormat defaultFormat = (DefaultFormat) defaultFormats
						.getAt(0);
				// The id is read from the DEFAULTFORMATID column of the matched row.
				nObjectId = defaultFormat.getPropertyAsInt(DB_ID_NAME, 0);
			}
		} catch (Exception e) {
		}
		// Any exception inside the try block is caught, so 0 covers both "no match" and "lookup
		// failed".
		return nObjectId;
	}
	
	/**
	 * 根据频道获取该频道的CSS文件相对路径
	 * @param channel，频道对象
	 * @return，相对路径
	 * @throws WCMException
	 */
	public static String getCssFileRelativePath(Channel channel) throws WCMException {
		// There are three outcomes. With no format for the channel, the fixed system stylesheet
		// path is returned. With a format whose status and inherit flags are both false, the
		// result is an empty string. Otherwise the manager computes the path.
		IDefaultFormatMgr mgr = (IDefaultFormatMgr) DreamFactory.createObjectById("IDefaultFormatMgr");
		DefaultFormat defaultformat = mgr.getDefaultFormat(channel);
		String sPath="/wcm/app/editor/defaultformat/systemConfig.css";
		if (defaultformat != null) {
			if (defaultformat.isStatus()|| defaultformat.isInherit()) {
				return mgr.getCssFileRelativePath(defaultformat);
			}else{
				return "";
			}
		}
		else
		    return sPath;
	}
	
	/**
	 * 根据频道获取该频道的CSS文件绝对路径
	 * @param channel，频道对象
	 * @return，绝对路径
	 * @throws WCMException
	 */
	public static String getCssFileFullPath(Channel channel) throws WCMException {
		// Unlike the relative-path helper, a channel with no format yields an empty string here
		// rather than a default stylesheet path.
		IDefaultFormatMgr mgr = (IDefaultFormatMgr)DreamFactory.createObjectById("IDefaultFormatMgr");
		DefaultFormat defaultformat = mgr.getDefaultFormat(channel);
		if(defaultformat != null) {		
			if(defaultformat.isStatus() || defaultformat.isInherit())
				return mgr.getCssFileFullPath(defaultformat);
			else 
				return "";
		} else {
			return "";
		}
	}	
	
	/**
	 * 根据频道Id获取ObjType和ObjId,返回一个数组
	 * @param nChannelId，频道主键ID
	 * @return 一个数组
	 * @throws WCMException
	 */
	public static int[] getObjType2Id(int nChannelId) throws WCMException{
		// The array layout is whatever IDefaultFormatMgr.getObjectType returns for the channel
		// found by this id.
		IDefaultFormatMgr mgr = (IDefaultFormatMgr)DreamFactory.createObjectById("IDefaultFormatMgr");
		Channel channel = Channel.findById(nChannelId);
		return mgr.getObjectType(channel);
	}
}
