package com.calbedor.components.metadata.definition;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 分类法（ClassInfo树，表XWCMCLASSINFO，以PARENTID、ROOTID、ClassOrder组织）的管理
 */
public class ClassInfoMgr implements IClassInfoMgr
{
	private static final Logger s_logger = Logger.getLogger(ClassInfoMgr.class);

	public ClassInfos queryChildren(User _currUser, ClassInfo _oParent, WCMFilter _extraFilter) throws WCMException
	{
		// A null parent maps to ParentId 0, which selects the top-level classes.
		int nParentId = (_oParent == null) ? 0 : _oParent.getId();
		// With no extra filter the children come from the class cache. Passing false asks for a
		// copy, not the shared cached collection, so callers may change the result.
		if (_extraFilter == null)
		{
			// 与分类缓冲中的子分类序列（ClassOrder desc）一致
			IClassInfoCacheMgr oCacheMgr = (IClassInfoCacheMgr) DreamFactory.createObjectById("IClassInfoCacheMgr");
			return oCacheMgr.getChildren(nParentId, false);
		}
		WCMFilter filter = new WCMFilter("", "ParentId=?", "ClassOrder desc");
		filter.addSearchValues(nParentId);
		// The extra filter applies at every level of appendChildrenIds. A child it excludes also
		// hides that child's whole subtree.
		filter.mergeWith(_extraFilter);
		return ClassInfos.openWCMObjs(_currUser, filter);
	}

	public String queryChildrenWithAllLevel(User _currUser, ClassInfo _oParent, WCMFilter _extraFilter) throws WCMException
	{
		StringBuffer sbIds = new StringBuffer();
		appendChildrenIds(_currUser, _oParent, _extraFilter, sbIds);
		return sbIds.toString();
	}

	public String queryChildrenWithAllLevel(User _currUser, int _nParentId, WCMFilter _extraFilter) throws WCMException
	{
		// An id of 0 or less starts from the top-level classes rather than from a stored class.
		ClassInfo oParent = (_nParentId > 0) ? ClassInfo.findById(_nParentId) : null;
		return queryChildrenWithAllLevel(_currUser, oParent, _extraFilter);
	}

	/**
	 * Builds a depth-first, pre-order list: each child id is followed by its descendants. For
	 * children 3 and 5, where 3 has child 7, the result is "3,7,5". Commas go only between ids, so
	 * a class with no descendants gives "".
	 */
	private void appendChildrenIds(User _currUser, ClassInfo _oParent, WCMFilter _extraFilter, StringBuffer _sbIds) throws WCMException
	{
		ClassInfos oChildren = queryChildren(_currUser, _oParent, _extraFilter);
		for (int i = 0, nSize = oChildren.size(); i < nSize; i++)
		{
			ClassInfo oChild = (ClassInfo) oChildren.getAt(i);
			if (oChild == null)
				continue;
			if (_sbIds.length() > 0)
				_sbIds.append(',');
			_sbIds.append(oChild.getId());
			appendChildrenIds(_currUser, oChild, _extraFilter, _sbIds);
		}
	}

	public ClassInfos queryAnyClassInfos(User _currUser, ClassInfo _oParent, WCMFilter _extraFilter) throws WCMException
	{
		// An empty id list gives an empty collection without a database query.
		String sIds = queryChildrenWithAllLevel(_currUser, _oParent, _extraFilter);
		return ClassInfos.findByIds(_currUser, sIds);
	}

	public void deleteClassInfo(User _currUser, ClassInfo _oClassInfo) throws WCMException
	{
		if (_oClassInfo == null)
			return;
		// Descendants are deleted before the class itself, deepest first, so no child remains
		// under a deleted parent.
		ClassInfos oChildren = queryChildren(_currUser, _oClassInfo, null);
		for (int i = oChildren.size() - 1; i >= 0; i--)
		{
			ClassInfo oChild = (ClassInfo) oChildren.getAt(i);
			if (oChild != null)
				deleteClassInfo(_currUser, oChild);
		}
		s_logger.info(I18NMessage.get(ClassInfoMgr.class, "ClassInfoMgr.label1", "删除分类") + _oClassInfo);
		_oClassInfo.delete(_currUser);
	}

	public String getPath(ClassInfo _oClassInfo) throws WCMException
	{
		if (_oClassInfo == null)
			return "";
		// The path runs root first. For class 9 with parent 4 under root 1, it is "1,4,9". If a
		// parent is missing, the path starts at the last ancestor found.
		StringBuffer sbPath = new StringBuffer(String.valueOf(_oClassInfo.getId()));
		ClassInfo oCurr = _oClassInfo;
		// 防止数据错误造成的环
		for (int nDepth = 0; nDepth < 100 && !oCurr.isRoot(); nDepth++)
		{
			oCurr = ClassInfo.findById(oCurr.getParentId());
			if (oCurr == null)
				break;
			sbPath.insert(0, oCurr.getId() + ",");
		}
		return sbPath.toString();
	}

	public String getPath(ClassInfos _oClassInfos) throws WCMException
	{
		if (_oClassInfos == null)
			return "";
		// LinkedHashSet keeps first-seen order and drops shared ancestors. The paths "1,4,9" and
		// "1,4,12" merge to "1,4,9,12".
		Set oIds = new LinkedHashSet();
		for (int i = 0, nSize = _oClassInfos.size(); i < nSize; i++)
		{
			ClassInfo oClassInfo = (ClassInfo) _oClassInfos.getAt(i);
			if (oClassInfo == null)
				continue;
			String[] aIds = getPath(oClassInfo).split(",");
			for (int j = 0; j < aIds.length; j++)
				oIds.add(aIds[j]);
		}
		return CMyString.join(new java.util.ArrayList(oIds), ",");
	}

	/**
	 * A class counts as its own ancestor. The walk returns false at the root, at a missing parent,
	 * or after 100 steps. An unknown _nId also gives false.
	 */
	public boolean isAncestor(int _nAncestorId, int _nId) throws WCMException
	{
		ClassInfo oCurr = ClassInfo.findById(_nId);
		for (int nDepth = 0; oCurr != null && nDepth < 100; nDepth++)
		{
			if (oCurr.getId() == _nAncestorId)
				return true;
			if (oCurr.isRoot())
				return false;
			oCurr = ClassInfo.findById(oCurr.getParentId());
		}
		return false;
	}

	public ClassInfo getClassInfo(String _sPath) throws WCMException
	{
		// The Java literal "\\" is a single backslash, so a path looks like "A\B\C".
		return getClassInfo(_sPath, "\\");
	}

	public ClassInfo getClassInfo(String _sPath, String _sSeparator) throws WCMException
	{
		if (CMyString.isEmpty(_sPath))
			return null;
		String[] aNames = CMyString.split(_sPath, _sSeparator);
		ClassInfo oCurr = null;
		for (int i = 0; i < aNames.length; i++)
		{
			// Blank segments are skipped, so a leading, trailing or doubled separator changes
			// nothing. A path of only separators returns null.
			String sName = aNames[i] == null ? "" : aNames[i].trim();
			if (sName.length() == 0)
				continue;
			// Each segment must match a class name exactly under the class found so far. If
			// several names match, the lowest ClassOrder wins. Any missing level returns null.
			WCMFilter filter = new WCMFilter("", "ParentId=? and CName=?", "ClassOrder asc");
			filter.addSearchValues(oCurr == null ? 0 : oCurr.getId());
			filter.addSearchValues(sName);
			filter.setMaxRowNumber(1);
			ClassInfos oFound = ClassInfos.openWCMObjs(null, filter);
			if (oFound.isEmpty())
				return null;
			oCurr = (ClassInfo) oFound.getAt(0);
		}
		return oCurr;
	}

	public ClassInfos getClassInfosByName(int _nRootId, String _sName) throws WCMException
	{
		// Matches by root and name at any depth below that root, not only among the root's direct
		// children.
		WCMFilter filter = new WCMFilter("", "RootId=? and CName=?", "ClassOrder asc");
		filter.addSearchValues(_nRootId);
		filter.addSearchValues(_sName);
		return ClassInfos.openWCMObjs(null, filter);
	}
}
