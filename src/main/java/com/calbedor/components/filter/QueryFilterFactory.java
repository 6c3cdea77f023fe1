package com.calbedor.components.filter;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.webframework.context.MethodContext;

/**
 * 文档（WCMCHNLDOC）的预定义查询过滤器，过滤类型：1草稿，2送审（新稿、待审、已审等），3退稿，
 * 4我的稿件，5最近三天，6最近一周，7最近一个月；其他类型不加条件。
 */
public class QueryFilterFactory implements IQueryFilterFactory
{
	/**
	 * Single shared instance; the constructor is protected, not private, so subclasses remain
	 * possible.
	 */
	private static final QueryFilterFactory INSTANCE = new QueryFilterFactory();

	protected QueryFilterFactory()
	{
	}

	public static IQueryFilterFactory getInstance()
	{
		return INSTANCE;
	}

	public IQueryFilter createQueryFilter(final int _nFilterType)
	{
		// The filter is rebuilt on every getFilter call, so the time-based types measure from the
		// query time, not from creation. The context argument is not used.
		return new IQueryFilter()
		{
			public WCMFilter getFilter(MethodContext _oContext) throws WCMException
			{
				return makeFilter(_nFilterType);
			}
		};
	}

	private static WCMFilter makeFilter(int _nFilterType) throws WCMException
	{
		// Types outside 1 to 7 return this filter unchanged, with no condition.
		WCMFilter filter = new WCMFilter();
		try
		{
			switch (_nFilterType)
			{
			case 1: // 草稿
				filter.setWhere("WCMChnlDoc.DocStatus=?");
				// Fills the single ? placeholder in the where clause.
				filter.addSearchValues(0, 1);
				break;
			case 2: // 送审
				filter.setWhere("WCMChnlDoc.DocStatus in(1,2,16,18)");
				break;
			case 3: // 退稿
				filter.setWhere("WCMChnlDoc.DocStatus=?");
				filter.addSearchValues(0, 10);
				break;
			case 4: // 我的稿件
				User loginUser = ContextHelper.getLoginUser();
				// Without a logged-in user no condition is set, so all documents match rather than
				// none.
				if (loginUser == null)
					break;
				filter.setWhere("WCMChnlDoc.CrUser=?");
				filter.addSearchValues(0, loginUser.getName());
				break;
			case 5: // 最近三天
				filter.setWhere("WCMChnlDoc.CrTime>=?");
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
				break;
			case 6: // 最近一周
				filter.setWhere("WCMChnlDoc.CrTime>=?");
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(12, -1));
				break;
			case 7: // 最近一个月
				filter.setWhere("WCMChnlDoc.CrTime>=?");
				filter.addSearchValues(0, CMyDateTime.now().dateAdd(2, -1));
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			// Any failure while building the condition, such as fetching the user or computing a
			// date, surfaces as a WCMException.
			throw new WCMException(I18NMessage.get(QueryFilterFactory.class,
					"QueryFilterFactory.label1", "构造查询过滤器失败!"), e);
		}
		return filter;
	}
}
