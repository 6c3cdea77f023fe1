/*
 * Reads the current user's customization records and turns the object ids they hold into a set
 * filtered by permission. getObjectIdsHashtable runs a fixed pipeline: getObjects loads the
 * records, using a separate creator-based query for type 101. clearRepeat then splits each
 * comma-separated objectIdsValue into Hashtable keys so that duplicates collapse. Finally,
 * filterObject drops ids whose loaded object is deleted or fails AuthServer.hasRight. Every
 * user-scoped query is bound to ContextHelper.getLoginUser, so a login context must exist first;
 * rows with user id -1 are read separately as system settings.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 定制配置管理器
 */
public class IndividuationMgr {
	/**
	 * 获取当前用户的所有或指定的定制配置信息
	 * @param paramNames 配置项名称
	 * @param bInclude 是否包含配置项名称。true则为包含指定的配置项，否则为不包含
	 * @return 返回指定的定制配置
	 * @throws WCMException
	 */
	public Individuations getLoginUserIndividuationConfigs(String[] paramNames, boolean bInclude) throws WCMException {
		// The login user must be present; its id binds to the leading userId=? placeholder.
		User loginUser = getLoginUser();

		// 构造过滤器
		WCMFilter wcmFilter = new WCMFilter(
				"",
				"",
				"",
				"individuationId,paramName,paramValue,objectIdsValue");
		wcmFilter.addSearchValues(loginUser.getId()); // userId

		StringBuffer where = new StringBuffer("userId=?");
		// An empty paramNames array skips the name clause, so all of the user's settings come back
		// whatever bInclude is; paramNames must not be null.
		if (paramNames.length > 0) {
			if (bInclude) {
				where.append(" and paramName in (");
			} else {
				where.append(" and paramName not in (");
			}
			
			// 添加所有可能值
			for (int i = 0; i < paramNames.length; i++) {
				where.append("?,");
				// Values are added in placeholder order after the user id, so each ? binds to the
				// matching name.
				wcmFilter.addSearchValues(paramNames[i]);
			}
			
			where.setCharAt(where.length() - 1, ')');
		}
		// The trailing comma of the last "?," has been replaced by ')'. For {"a","b"} with
		// bInclude true, the clause is userId=? and paramName in (?,?).
		wcmFilter.setWhere(where.toString());
		
		return Individuations.openWCMObjs(loginUser, wcmFilter);
	}
	
	public String getObjectIdsAsString(int objType) throws Exception {
		Hashtable hObjectIds = getObjectIdsHashtable(objType);
		
		StringBuffer objIds = new StringBuffer(hObjectIds.size());
		// Keys come out in Hashtable enumeration order, not insertion order, and a comma is added
		// only when another key follows. So ids 3 and 7 give "3,7" or "7,3", and an empty table
		// gives "".
		for (Enumeration e = hObjectIds.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			objIds.append(key);
			if (e.hasMoreElements()) {
				objIds.append(","); // 添加分隔符
			}
		}
		return objIds.toString();
	}
	
	/**
	 * Duplicates are removed before filtering because filterObject builds its id list from the
	 * table keys; the same table is filtered in place and returned.
	 */
	public Hashtable getObjectIdsHashtable(int objType) throws Exception {
		// 获取关联对象
		Individuations individuations = getObjects(objType);
		
		// 清除重复对象
		Hashtable hObjects = clearRepeat(individuations);
		
		// 对对象进行权限过滤
		hObjects = filterObject(hObjects, objType);
		return hObjects;
	}
	
	/**
	 * 获取系统定制配置信息
	 * @return
	 * @throws Exception
	 */
	public Individuations getIndividuations4System() throws Exception {
		WCMFilter wcmFilter = new WCMFilter("", " USERID=?", "");
		// System-wide records are the rows whose USERID is -1, opened with a null user instead of
		// the login user.
		wcmFilter.addSearchValues(-1);
		
		return Individuations.openWCMObjs(null, wcmFilter);
	}
	
	/**
	 * 获取关联对象
	 * @param objType
	 * @return
	 * @throws Exception
	 */
	private Individuations getObjects(int objType) throws Exception {
		// 如果为栏目则单独查询(查询自定义子栏目)
		if (objType == 101) {
			// Type 101 skips the checked-info subquery and uses getIndividualChannels instead.
			return getIndividualChannels();
		}
		
		User loginUser = getLoginUser();
		// 查找当前用户勾选的所有定制配置
		WCMFilter wcmFilter = new WCMFilter("", " INDIVIDUATIONID in(select A.INDIVIDUATIONID from XWCMCUSTOMSITECHECKEDINFO A where A.CHECKEDUSERID=?)", "");
		// The subquery picks the ids of records this user checked in XWCMCUSTOMSITECHECKEDINFO.
		wcmFilter.addSearchValues(loginUser.getId()); // CHECKEDUSERID

		return Individuations.openWCMObjs(loginUser, wcmFilter);
	}
	
	private Individuations getIndividualChannels() throws WCMException {
		// 获取登陆用户
		User loginUser = getLoginUser();
		
		//获取登录用户名
		String loginUserName = loginUser.getName();
		
		// 查找该登录用户关联的所有栏目（必须是自定义栏目）
		WCMFilter wcmFilter = new WCMFilter("", 
				"PARAMNAME='customChannel' AND ISCHECKED=1 AND CRUSER=?", 
				"");
		// Rows are matched by creator name rather than user id, and only those with PARAMNAME
		// customChannel and ISCHECKED=1 count.
		wcmFilter.addSearchValues(loginUserName); // CRUSER
		
		return Individuations.openWCMObjs(loginUser, wcmFilter);
	}

	private Hashtable clearRepeat(BaseObjs individuations) {
		Individuation individuation = null;
		
		Hashtable hObjectIds = new Hashtable();
		for (int i = 0, count = individuations.size(); i < count; i++) {
			individuation = (Individuation)individuations.getAt(i);
			if (individuation == null) {
				continue;
			}
			
			// A value "5,9,5" yields the keys "5" and "9", and Boolean true only marks presence.
			// Ids stay untrimmed strings, so " 9" and "9" are separate keys.
			String [] objectIds = individuation.getObjectIdsValue().split(",");
			for (int j = 0; j < objectIds.length; ++j) {
				hObjectIds.put(objectIds[j], new Boolean(true));
			}
		}
		return hObjectIds;
	}
	
	private Hashtable filterObject(Hashtable hObjects, int objType) throws Exception {
		User loginUser = getLoginUser();
	
		StringBuffer objIds = new StringBuffer(hObjects.size());
		for (Enumeration e = hObjects.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			objIds.append(key);
			if (e.hasMoreElements()) {
				objIds.append(","); // 添加分隔符
			}
		}

		String objectIdsValue = objIds.toString();
		
		// 进行权限验证
		BaseChannel baseChannel = null;
		CMSBaseObjs baseChannels = null;
		
		int rightToCheck = 0;
		// Only types 103 and 101 are handled. Any other type throws WCMException with the
		// localized label1 message, after getObjects has already queried.
		switch (objType) {
			case 103 :
				baseChannels = WebSites.findByIds(loginUser, objectIdsValue);
				rightToCheck = 64;
				break;
				
			case 101 :
				baseChannels = Channels.findByIds(loginUser, objectIdsValue);
				rightToCheck = 14;
				break;
				
			default :
				throw new WCMException(I18NMessage.get(IndividuationMgr.class, "IndividuationMgr.label1", "不支持的对象类型")); //不支持的对象类型
		}
		
		int i = 0;
		for (int count = baseChannels.size(); i < count; ++i) {
			baseChannel = (BaseChannel)baseChannels.getAt(i);
			
			if (baseChannel == null) {
				continue;
			}
			
			// 如果栏目已删除或权限验证失败
			if (baseChannel.isDeleted() || 
				!AuthServer.hasRight(loginUser, baseChannel, rightToCheck)) {
				// The id is converted with String.valueOf to match the string keys from
				// clearRepeat; ids that findByIds does not return stay in the table.
				hObjects.remove(String.valueOf(baseChannel.getId()));
			}
		}
		
		return hObjects;
	}
	
	/**
	 * 获取登录用户
	 * 
	 * @return
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
}
