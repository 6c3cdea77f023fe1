/*
 * Collection of StatView objects from WCMSTATVIEW, reusing StatView's table and id constants so
 * both name the same table and key. It is filled either by findByIds from a comma-separated id
 * string or by openWCMObjs with a WCMFilter, each going through createNewInstance.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 统计数据展现视图的对象集合
 */
public class StatViews extends CMSBaseObjs {
	/**
	 * 构造函数
	 * 
	 * @param loginUser 登陆用户
	 */
	public StatViews(User loginUser) {
		super(loginUser);
	}

	public StatViews(User loginUser, int pageSize, int pageIndex) {
		super(loginUser, pageSize, pageIndex);
	}

	/**
	 * 对应数据库表名称
	 * @return 数据库表名称
	 */
	protected String getDbTableName() {
		return StatView.DB_TABLE_NAME;
	}

	/**
	 * 条件查找
	 * @param loginUser 登陆用户
	 * @param csvIds 对象ID列表
	 * @return 数组
	 */
	public final static StatViews findByIds(User loginUser,String csvIds) {		
		StatViews records=createNewInstance(loginUser);
		// Null or empty input returns the empty set with nothing added.
		if(csvIds==null || csvIds.length()<=0) {
			return records;
		}
		records.addElement(csvIds);
		return records;
	}
	
	/**
	 * 创建一个对象集实例
	 * @return 对象集
	 */
	public static StatViews createNewInstance(User loginUser) {
		return new StatViews(loginUser);
	}

	public String getIdFieldName() {
		return StatView.DB_ID_NAME;
	}

	public BaseObjs newInstance() throws Exception {
		// Uses the current user only; page size and page index are not copied.
		return new StatViews(currUser);
	}

	public Class getElementClass() {
		return StatView.class;
	}
	
	/**
	 * 根据条件打开对象数组
	 * @param loginUser：打开对象的登陆用户
	 * @param filter：一组过滤器
	 * @throws WCMException
	 */
	public final static StatViews openWCMObjs(User loginUser, WCMFilter filter) throws WCMException	{
		StatViews records = createNewInstance(loginUser);
		// open runs with the given filter, and any WCMException it raises passes to the caller.
		records.open(filter);
		return records;
	}
}
