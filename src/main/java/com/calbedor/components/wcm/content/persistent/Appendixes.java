package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Collection of Appendix rows from WCMAPPENDIX, keyed by APPENDIXID.
 */
public class Appendixes extends CMSBaseObjs
{
	/**
	 * 构造函数 
	 * @param loginUser User
	 */
	public Appendixes(User loginUser)
	{
		super(loginUser);
	}
	public Appendixes(User loginUser,int pageIndex,int pageSize)
	{
		super(loginUser,pageIndex,pageSize);
	}
	/**
	 * 获取同步表名
	 * @return WCMAPPENDIX
	 */
	protected String getDbTableName()
	{
		return "WCMAPPENDIX";
	}
	/**
	 * 获取同步表ID字段名 
	 * @return APPENDIXID
	 */
	public String getIdFieldName()
	{
		return "APPENDIXID";
	}
	/**
	 * 获取集合元素类
	 * @return Appendix.class
	 */
	public Class getElementClass()
	{
		return Appendix.class;
	}
	/**
	 * 新建集合
	 * @return Appendixes
	 * @throws Exception
	 */
	public BaseObjs newInstance() throws Exception
	{
		// The copy carries only the current user, not the page index or page size.
		return new Appendixes(currUser);
	}

	/**
	 * 按ID序列查找集合
	 * @param Ids String
	 * @return Appendixes
	 * @throws WCMException
	 */
	public final static Appendixes findByIds(User loginUser, String Ids)
			throws WCMException
	{
		// A null Ids throws NullPointerException here; an empty string is rejected with error code
		// 10 before any lookup.
		if(Ids.length()<=0)//指定对象ID序列无效
			throw new WCMException(10,
					I18NMessage.get(Appendixes.class, "Appendixes.label1", "\u6307\u5b9a\u5bf9\u8c61ID\u5e8f\u5217\u65e0\u6548\uff01"));
		return (Appendixes) findWCMObjsByIds(loginUser, Appendixes.class, Ids);
	}
	/**
	 * 打开集合
	 * @param loginUser User
	 * @param filter WCMFilter
	 * @return Appendixes
	 * @throws WCMException
	 */
	public static final Appendixes openWCMObjs(User loginUser,
			WCMFilter filter) throws WCMException
	{
		Appendixes appendixes = (Appendixes)openWCMObjs(loginUser, Appendixes.class,
				filter);
		return appendixes;
	}
	/**
	 * 新建集合
	 * @param loginUser User
	 * @return Appendixes
	 * @throws WCMException
	 */
	public static Appendixes createNewInstance(User loginUser)
			throws WCMException
	{
		return (Appendixes)createInstance(loginUser,Appendixes.class);
	}
	/**
	 * 获取同步对象的附件集合
	 * @param group BaseObj
	 * @return Appendixes
	 * @throws WCMException
	 */
	public static Appendixes findAppendixesByObj(BaseObj group)
			throws WCMException
	{
		if(group==null)
			throw new WCMException(10, 
					I18NMessage.get(Appendixes.class, "Appendixes.label2", "\u67e5\u8be2\u9644\u4ef6\u65f6\uff0c\u5bbf\u4e3b\u5bf9\u8c61\uff08\u6587\u6863\uff09\u4e3a\u7a7a\uff01"));
		// The host object's id is concatenated straight into the condition, so only appendixes
		// whose AppDocId matches that id are opened.
		WCMFilter filter = new WCMFilter("WCMAppendix", "AppDocId="+group.getId(), "");
		// Opens under the context login user rather than a caller-supplied user, so visibility
		// follows whoever is logged in on this thread.
		Appendixes appendixes = Appendixes.openWCMObjs(ContextHelper
				.getLoginUser(), filter);
		return appendixes;
	}
}
