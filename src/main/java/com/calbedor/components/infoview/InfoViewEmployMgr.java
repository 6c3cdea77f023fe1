/*
 * Maintains the records that link forms (InfoView) to the objects using them, where each user of a
 * form is identified by a WCM type and an id. Each method builds a WCMFilter on InfoViewID or on
 * EMPLOYERID and EMPLOYERTYPE, opens an InfoViewEmploys collection as the login user from
 * ContextHelper, and then reads, deletes or creates records. setEmployedInfoViews reconciles the
 * stored records with a new id array: it keeps matches, deletes the others and saves the remaining
 * new ids.
 */
package com.calbedor.components.infoview;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewEmploy;
import com.calbedor.components.infoview.persistent.InfoViewEmploys;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.ArrayList;
import java.util.List;

public class InfoViewEmployMgr
{
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}
	
	public int clearByInfoView( InfoView infoView ) throws WCMException
	{
		// A null form returns 0 without querying, whereas getInfoViewEmployers throws on null.
		if ( infoView == null ) return 0;
		return clearByInfoView(infoView.getId());
	}
	
	public int clearByInfoView( int infoViewId ) throws WCMException
	{
		// The id is bound to the single "?" at index 0. The returned count is the number of
		// records loaded before removeAll runs.
		WCMFilter filter = new WCMFilter("", "InfoViewID=?", "");
		filter.addSearchValues(0, infoViewId);
		
		InfoViewEmploys employs = new InfoViewEmploys(getLoginUser());
		employs.open(filter);
		int nCount = employs.size();
		employs.removeAll(true);
		return nCount;
	}
	
	public int clearByEmployer( CMSObj employer ) throws WCMException
	{
		if ( employer == null ) return 0;
		return clearByEmployer(employer.getWCMType(), employer.getId());
	}
	
	public int clearByEmployer( int employerType
			, int employerId ) throws WCMException
	{
		// The binding order follows the placeholders: employerId is bound at index 0 and
		// employerType at index 1.
		WCMFilter filter = new WCMFilter("", "EMPLOYERID=? AND EMPLOYERTYPE=?", "");
		filter.addSearchValues(0, employerId);
		filter.addSearchValues(1, employerType);
		
		InfoViewEmploys employs = new InfoViewEmploys(getLoginUser());
		employs.open(filter);
		int nCount = employs.size();
		employs.removeAll(true);
		return nCount;
	}
	
	/**
	 * 获取一个表单的使用者，即应用该表单的使用位置。
	 * @param infoView 需要获取使用场所的目标表单
	 * @exception WCMException 当目标表单为null时，异常
	 */
	public List getInfoViewEmployers( InfoView infoView ) throws WCMException
	{
		if ( infoView == null )
		{
			throw new WCMException(10
					, I18NMessage.get(InfoViewEmployMgr.class, "InfoViewEmployMgr.label1",
							"无效的表单[null],无法获取其使用位置!"));
		}
		return getInfoViewEmployers(infoView.getId());
	}
	
	/**
	 * 获取一个表单的使用者，即应用该表单的使用位置。
	 * @param infoViewId 想要获取使用位置的表单编号
	 * @exception WCMException
	 */
	public List getInfoViewEmployers( int infoViewId ) throws WCMException
	{
		return getInfoViewEmployers(infoViewId, null);
	}
	
	/**
	 * 获取一个表单的使用者，即应用该表单的使用位置。
	 * @param infoViewId 想要获取使用位置的表单编号
	 * @param wcmFilter 附加的检索条件
	 * @exception WCMException
	 */
	public List getInfoViewEmployers( int infoViewId, WCMFilter wcmFilter)
			throws WCMException
	{
		InfoViewEmploys employs = null;
		try
		{
			// The int id is concatenated straight into the where clause. A caller's filter, if one
			// is given, is merged in afterwards to add conditions.
			String tmpWhere="InfoViewID="+infoViewId;
			WCMFilter filter = new WCMFilter("",tmpWhere,"");
			if(wcmFilter!=null)
			{
				filter.mergeWith(wcmFilter);
			}
			employs = new InfoViewEmploys(getLoginUser());
			employs.open(filter);
			List employers = new ArrayList(employs.size());
			
			InfoViewEmploy employ;
			for ( int i = 0; i < employs.size(); ++i )
			{
				employ = (InfoViewEmploy) employs.getAt(i);
				if ( employ == null ) continue;
				// Null records are skipped, so the list can be shorter than employs.size().
				employers.add(employ.getEmployer());
			}
			
			return employers;
		}
		catch ( Exception ex )
		{
			// Any failure, including one from the caller's filter, is rethrown as code 1100 with
			// the cause attached.
			throw new WCMException(1100
					, I18NMessage.get(InfoViewEmployMgr.class, "InfoViewEmployMgr.label2",
							"获取表单的使用场所集合出错!"), ex);
		}
		finally
		{
			// Runs on both success and failure; the returned list already holds the employer
			// objects gathered before the clear.
			if ( employs != null ) employs.clear();
		}
	}
	
	/**
	 * 获取在指定的位置下应用到的表单
	 * @param employer 指定的站点/频道类对象
	 * @exception WCMException 对象无效时抛出此异常
	 */
	public List getEmployedInfoViews( CMSObj employer ) throws WCMException
	{
		if ( employer == null )
		{
			throw new WCMException(10
					, I18NMessage.get(InfoViewEmployMgr.class, "InfoViewEmployMgr.label3",
							"指定的站点/频道无效！"));
		}
		return getEmployedInfoViews(employer.getWCMType(), employer.getId());
	}
	
	/**
	 * 获取在指定的位置下应用到的表单
	 * @param employerType 指定的位置类型
	 * @param employerId 指定的位置编号
	 * @exception WCMException
	 */
	public List getEmployedInfoViews( int employerType, int employerId )
		throws WCMException
	{
		return getEmployedInfoViews(employerType, employerId,null);
	}

	/**
	 * 获取在指定的位置下应用到的表单
	 * @param employerType 指定的位置类型
	 * @param employerId 指定的位置编号
	 * @param wcmFilter 附加的检索条件
	 * @exception WCMException
	 */
	public List getEmployedInfoViews( int employerType, int employerId
			, WCMFilter wcmFilter) throws WCMException
	{
		try
		{
			// Same filter and merge shape as getInfoViewEmployers, but keyed on the employer, and
			// it collects each record's InfoView.
			StringBuffer where = new StringBuffer(128);
			where.append("EMPLOYERID=").append(employerId);
			where.append(" AND EMPLOYERTYPE=").append(employerType);
			
			WCMFilter filter = new WCMFilter("", where.toString(), "");
			if(wcmFilter!=null)
			{
				filter.mergeWith(wcmFilter);
			}

			InfoViewEmploys employs = new InfoViewEmploys(getLoginUser());
			employs.open(filter);
			
			List infoViews = new ArrayList(employs.size());
			InfoViewEmploy employ;
			
			for ( int i = 0; i < employs.size(); ++i )
			{
				employ = (InfoViewEmploy) employs.getAt(i);
				if ( employ == null ) continue;
				infoViews.add(employ.getInfoView());
			}
			
			return infoViews;
		}
		catch ( Exception ex )
		{
			throw new WCMException(1100
					, "Failed to query template employs of the specified employer!", ex);
		}
	}
	
	/**
	 * 将表单应用到指定的对象
	 * @param employer 应用的对象
	 * @param iTemplateId 表单编号
	 */
	public void setEmployedInfoView( CMSObj employer, int iTemplateId )
			throws WCMException
	{
		int[] templateIds = new int[1];
		templateIds[0] = iTemplateId;
		// The one-element array is passed on; the callee may overwrite its entry in place.
		setEmployedInfoViews(employer, templateIds);
	}
	
	/**
	 * 将多个表单应用到指定的对象
	 * @param employer 应用的对象
	 * @param iTemplateIds 表单编号数组
	 * @exception WCMException
	 */
	public void setEmployedInfoViews( CMSObj employer, int[] iTemplateIds )
		throws WCMException
	{
		// 如果传入的表单ID数组为空，则清除全部使用关系
		if ( iTemplateIds.length < 1 )
		{
			// The empty array clears every link; a null employer is tolerated here because
			// clearByEmployer(CMSObj) returns 0 for null.
			clearByEmployer(employer);
			return;
		}
		
		User loginUser = ContextHelper.getLoginUser();
		// ... step 1. 取出当前的使用关系，与新表单列表比较
		// ... step 2. 删除新表单列表中未包含的使用关系
		// ... step 3. 对于新表单列表中的新元素，建立新的使用关系
		StringBuffer where = new StringBuffer();
		where.append("EMPLOYERID=").append(employer.getId());
		where.append(" AND EMPLOYERTYPE=").append(employer.getWCMType());
		
		WCMFilter filter = new WCMFilter("", where.toString(), "");
		InfoViewEmploys employs = new InfoViewEmploys(loginUser);
		employs.open(filter);
		
		boolean bExists;
		InfoViewEmploy employ;
		int iTemplateId;
		// Example: stored {3, 5} and new {5, 8}. Record 3 finds no match and is deleted. Record 5
		// matches, so the array becomes {0, 8}. The second loop then saves 8. The caller's array
		// is modified in place.
		for ( int k = 0; k < employs.size(); ++k )
		{
			bExists = false;
			employ = (InfoViewEmploy) employs.getAt(k);
			// 检索新列表中是否存在相应的表单
			for ( int i = 0; i < iTemplateIds.length; ++i )
			{
				iTemplateId = iTemplateIds[i];
				if ( employ.getInfoViewId() == iTemplateId )
				{
					bExists = true;// 本项存在，不必删除
					// Zeroing a matched id means that if two stored records both have id 5 and the
					// new list holds 5 once, the second record no longer matches and is deleted.
					iTemplateIds[i] = 0;// 从新项目列表中作标记，下一步不再处理
				}
			}
			
			if ( !bExists ) // 本项不存在，需要删除
			{
				employ.delete(loginUser);
			}
		}
		
		// 为剩余的新表单建立使用关系
		for ( int i = 0; i < iTemplateIds.length; ++i )
		{
			iTemplateId = iTemplateIds[i];
			// Ids of 0 or below are never saved, which keeps 0 free as the "already linked"
			// marker. Duplicates in the input, such as {8, 8} with nothing stored, are each saved,
			// creating two links.
			if(iTemplateId > 0)
			{
				employ = new InfoViewEmploy();
				employ.setEmployer(employer);
				employ.setInfoViewId(iTemplateId);
				employ.save(loginUser);
			}
		}
	}
}
