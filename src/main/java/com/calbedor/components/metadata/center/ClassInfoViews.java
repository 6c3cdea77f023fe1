/*
 * Collection of ClassInfoView objects for a login user, optionally paged, reading the same table
 * and id column as ClassInfoView. Static helpers build one from an id string or open one with a
 * filter.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ClassInfoViews extends CMSBaseObjs {
	public ClassInfoViews(User loginUser){
		super(loginUser);
	}
	public ClassInfoViews(User loginUser, int pageIndex, int pageSize){
		super(loginUser, pageIndex, pageSize);
	}
	
	protected String getDbTableName() {
		return ClassInfoView.DB_TABLE_NAME;
	}
	public String getIdFieldName() {
		return ClassInfoView.DB_ID_NAME;
	}
	public Class getElementClass() {
		return ClassInfoView.class;
	}

	/**
	 * 按ID列表构造一个对象集。
	 * @param loginUser 当前用户。
	 * @param ids 用逗号分隔的ID列表。
	 */
	public static final ClassInfoViews findByIds(User loginUser, String ids){
		ClassInfoViews wcmobjs = createNewInstance(loginUser);
		// A null or empty id string yields an empty collection, never null.
		if ((ids != null) && (ids.length() > 0))
			wcmobjs.addElement(ids);
		return wcmobjs;
	}
	/**
	 * 按条件构造一个对象集。
	 * @param loginUser 当前用户。
	 * @param filter 查询条件。 
	 */
	public static final ClassInfoViews openWCMObjs(User loginUser, WCMFilter filter) throws WCMException{
		ClassInfoViews wcmobjs = createNewInstance(loginUser);
		wcmobjs.open(filter);
		return wcmobjs;
	}
	public static ClassInfoViews createNewInstance(User loginUser){
		return new ClassInfoViews(loginUser);
	}
	/**
	 * The copy keeps currUser but uses the unpaged constructor, so the page index and page size
	 * are not carried over.
	 */
	public BaseObjs newInstance() throws Exception{
		return new ClassInfoViews(this.currUser);
	}
}
