package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * 自定义表单对象的集合
 *
 */
public class InfoViews extends CMSBaseObjs
{
	/**
	 * 通过指定表单ID字符串，找出表单对象集合
	 * @param user 相关的用户对象
	 * @param infoviewIds 指定的表单ID字符串
	 * @return 所找到的表单对象的集合，如果失败则返回null
	 * @throws WCMException 其他异常
	 */
	public static final InfoViews findByIds(User user,String infoviewIds) throws WCMException{
		// A null id string throws NullPointerException here, and an empty one throws WCMException
		// code 10.
		if (infoviewIds.length() <= 0)
			throw new WCMException(10,I18NMessage.get(InfoViews.class,"InfoViews.label1","指定对象ID序列无效！"));
		return (InfoViews)findWCMObjsByIds(user,InfoViews.class,infoviewIds);
	}
	
	/**
	 * 构造方法
	 * @param user	相关的操作用户
	 */
	public InfoViews(User user)
	{
		super(user);
	}
	
	/**
	 * 构造方法
	 * @param user	相关的操作用户
	 */
	public InfoViews(User user,int nBuffSize,int nTimeMaxCache)
	{
		super(user, nBuffSize,nTimeMaxCache);
	}
	
	/**
	 * 页大小-1为不分页（如InfoviewService的表单列表）：按每页2000个（分页SQL的上限）读入
	 */
	public boolean setPageSize(int pageSize)
	{
		return super.setPageSize(pageSize < 0 ? 2000 : pageSize);
	}

	/**
	* 获取表名，需由继承类实现
	* @return 表名
	*/
	protected String getDbTableName()
	{
		return "WCMINFOVIEW";
	}

	/**
	 * 获取主键ID的字段名
	 * @return 主键ID的字段名
	 */
	public String getIdFieldName()
	{
		return "INFOVIEWID";
	}

	/**
	 * 返回该集合中对象的类型
	 * @return 该集合中对象的类型
	 */
	public Class getElementClass()
	{
		return InfoView.class;
	}
	
	/**
	 * 返回该集合中对象的类型
	 * @return 新的本集合的实例
	 * @throws Exception
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new InfoViews(this.currUser);
	}
}
