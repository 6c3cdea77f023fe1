package com.calbedor.components.wcm.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * ICategoryMgr的实现（DreamFactory的bean "ICategoryMgr"）
 */
public class CategoryMgr implements ICategoryMgr
{
	private static final Logger s_logger = Logger.getLogger(CategoryMgr.class);

	public Categorys queryChildren(User _currUser, Category _oParent, WCMFilter _extraFilter) throws WCMException
	{
		// A null parent queries PARENTID=0, which returns the root categories.
		int nParentId = (_oParent == null) ? 0 : _oParent.getId();
		// Children come back in ascending CATEGORYID order.
		WCMFilter filter = new WCMFilter("", "PARENTID=?", Category.DB_ID_NAME + " ASC");
		filter.addSearchValues(nParentId);
		if (_extraFilter != null)
			filter.mergeWith(_extraFilter);
		return Categorys.openWCMObjs(_currUser, filter);
	}

	public void deleteCategory(User _currUser, Category _oCategory) throws WCMException
	{
		if (_oCategory == null)
			return;
		Categorys oChildren = queryChildren(_currUser, _oCategory, null);
		// Children are deleted recursively, last to first, so a category is removed only after all
		// its descendants.
		for (int i = oChildren.size() - 1; i >= 0; i--)
		{
			Category oChild = (Category) oChildren.getAt(i);
			if (oChild != null)
				deleteCategory(_currUser, oChild);
		}
		s_logger.info(I18NMessage.get(CategoryMgr.class, "CategoryMgr.label1", "删除分类") + _oCategory);
		_oCategory.delete(_currUser);
	}

	public String getPath(Category _oCategory) throws WCMException
	{
		if (_oCategory == null)
			return "";
		StringBuffer sbPath = new StringBuffer(String.valueOf(_oCategory.getId()));
		Category oCurr = _oCategory;
		// 防止数据错误造成的环
		for (int nDepth = 0; nDepth < 100 && !oCurr.isRoot(); nDepth++)
		{
			oCurr = Category.findById(oCurr.getParentId());
			if (oCurr == null)
				break;
			// Each ancestor is prepended, so 12 becomes "9,12" and then "5,9,12".
			sbPath.insert(0, oCurr.getId() + ",");
		}
		return sbPath.toString();
	}

	public String getPath(Categorys _oCategorys) throws WCMException
	{
		if (_oCategorys == null)
			return "";
		// LinkedHashSet drops repeated IDs and keeps first-seen order. For example, "5,9,12" and
		// "5,9,14" give "5,9,12,14".
		Set oIds = new LinkedHashSet();
		for (int i = 0, nSize = _oCategorys.size(); i < nSize; i++)
		{
			Category oCategory = (Category) _oCategorys.getAt(i);
			if (oCategory == null)
				continue;
			String[] aIds = getPath(oCategory).split(",");
			for (int j = 0; j < aIds.length; j++)
				oIds.add(aIds[j]);
		}
		return CMyString.join(new ArrayList(oIds), ",");
	}
}
