/*
 * Holds the InfoViewView records of a form, loaded for the current login user from WCMINFOVIEWVIEW
 * with a filter on INFOVIEWID. The two finders differ only in whether the filter also requires
 * DefaultView=1. Both order by IVVIEWID ascending, reject a null form with code 10 and wrap load
 * errors with code 1100. The overridden table, id field, element class and newInstance tell the
 * base collection what to load and how to create a fresh copy.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * InfoView中视图的集合
 *
 */
public class InfoViewViews extends CMSBaseObjs{
	/**
	 * 根据InfoView对象的主键ID，找出相关的默认视图
	 * @param infoview 表单对象
	 * @return 属于infoview的默认视图集合
	 * @throws WCMException 参数无效、查询出错等
	 */
	public static final InfoViewViews findDefaultBy(InfoView infoview) throws WCMException{
		if (infoview == null)
			throw new WCMException (10,I18NMessage.get(InfoViewViews.class,"InfoViewViews.label1","指定的表单对象无效[null]！"));
		
		InfoViewViews views = null;
		// The id is concatenated into the where clause; for id 7 it reads "INFOVIEWID=7 and
		// DefaultView=1".
		WCMFilter filter = new WCMFilter("","INFOVIEWID="+infoview.getId()+" and DefaultView=1","IVVIEWID ASC");

		try
		{
			views = new InfoViewViews(ContextHelper.getLoginUser());
			views.open(filter);
		}
		catch (WCMException oe)
		{
			// The original exception is kept as the cause.
			throw new WCMException(1100, I18NMessage.get(InfoViewViews.class,"InfoViewViews.label2","获取自定义表单的数据项集合出错"), oe);
		}
		return views;
	}
	
	/**
	 * 根据InfoView对象的主键ID，找出所有的相关的视图
	 * @param infoview 表单对象
	 * @return 属于infoview的视图集合
	 * @throws WCMException 参数无效、查询出错等
	 */
	public static final InfoViewViews findBy(InfoView infoview) throws WCMException{
		if (infoview == null)
			throw new WCMException (10,I18NMessage.get(InfoViewViews.class,"InfoViewViews.label1","指定的表单对象无效[null]！"));
		
		InfoViewViews views = null;
		// Same as findDefaultBy but without the DefaultView condition, so every view of the form
		// is returned.
		WCMFilter filter = new WCMFilter("","INFOVIEWID="+infoview.getId(),"IVVIEWID ASC");

		try
		{
			views = new InfoViewViews(ContextHelper.getLoginUser());
			views.open(filter);
		}
		catch (WCMException oe)
		{
			throw new WCMException(1100, I18NMessage.get(InfoViewViews.class,"InfoViewViews.label2","获取自定义表单的数据项集合出错"), oe);
		}
		return views;
	}
	
	/**
	 * 构造函数
	 * 
	 * @param user
	 *            相关的操作用户
	 */
	public InfoViewViews(User user) {
		super(user);
	}

	/**
	 * 构造函数
	 * 
	 * @param user
	 *            相关的操作用户
	 */
	public InfoViewViews(User user, int nBuffSize,int nTimeMaxCache) {
		super(user, nBuffSize,nTimeMaxCache);
	}
	
	/**
	 * 获取表名，需由继承类实现！
	 * 
	 * @return 表名
	 */
	protected String getDbTableName() {
		// Reuses InfoViewView's table name so the collection and its elements read the same table.
		return InfoViewView.DB_TABLE_NAME;
	}

	/**
	 * 获取主键ID的字段名
	 * 
	 * @return 主键ID的字段名
	 */
	public String getIdFieldName() {
		return "IVVIEWID";
	}
	
	/**
	 * 返回该集合中对象的类型
	 * 
	 * @return 该集合中对象的类型
	 */
	public Class getElementClass(){
		return InfoViewView.class;
	}

	/**
	 * 返回该集合中对象的类型
	 * 
	 * @return 新的本集合的实例
	 * @throws Exception
	 */
	public BaseObjs newInstance() throws Exception {
		// The new instance keeps only the user; buffer and cache sizes passed to the
		// three-argument constructor are not carried over.
		return new InfoViewViews(this.currUser);
	}
}
