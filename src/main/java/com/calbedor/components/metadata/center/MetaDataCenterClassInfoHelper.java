package com.calbedor.components.metadata.center;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IClassInfoCacheMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 元数据分类字段（类型10）的辅助类：把分类字段中的分类值（分类ID、以反斜杠分隔的分类全路径、
 * 或分类根下的分类名称，多个值用逗号或分号分隔）转换为以逗号分隔的分类ID。
 */
public class MetaDataCenterClassInfoHelper
{
	private static Logger logger = Logger.getLogger(MetaDataCenterClassInfoHelper.class);

	/** 分类字段的类型 */
	private static final int FIELD_TYPE_CLASSINFO = 10;

	/** 分类值到分类ID的缓存，用到destory为止（如批量导入期间） */
	private static Map m_hCacheClassInfo = new HashMap();

	/**
	 * 把元数据中分类字段的值换成分类ID
	 * @param _oViewData 元数据
	 * @return 传入的元数据
	 * @throws WCMException 某个分类值找不到对应的分类时抛出
	 */
	public static MetaViewData renderClassInfoFields(MetaViewData _oViewData)
			throws WCMException
	{
		// Null view data, or data without a view, is returned unchanged.
		if (_oViewData == null || _oViewData.getMetaView() == null)
			return _oViewData;
		IMetaDataDefCacheMgr oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
				.createObjectById("IMetaDataDefCacheMgr");
		Map hFields = oDataDefCacheMgr.getMetaViewFields(_oViewData.getMetaView().getId());
		for (Iterator iter = hFields.values().iterator(); iter.hasNext();)
		{
			MetaViewField oField = (MetaViewField) iter.next();
			// Only main-table fields of type 10 hold category values; every other field is left
			// alone.
			if (oField == null || !oField.isFromMainTable()
					|| oField.getType() != FIELD_TYPE_CLASSINFO)
				continue;
			String sFieldName = oField.getName();
			String sFieldValue = _oViewData.getFinalPropertyAsString(sFieldName);
			if (CMyString.isEmpty(sFieldValue))
				continue;
			// The field's class id is the root that plain names are looked up under.
			String sClassInfoIds = toClassInfoIds(oField.getClassId(), sFieldValue.trim());
			// Null comes only from a single unknown value. With several values, unknown ones are
			// dropped, so "a;b" with both unknown yields "" and is stored without error.
			if (sClassInfoIds == null)
			{
				throw new WCMException(I18NMessage.get(MetaDataCenterClassInfoHelper.class,
						"MetaDataCenterClassInfoHelper.label1", "非法的分类值[")
						+ sFieldName + "=" + sFieldValue + "]");
			}
			// Replaces the text with ids, e.g. "Sports;News" becomes "12,15".
			_oViewData.setProperty(sFieldName, sClassInfoIds);
		}
		return _oViewData;
	}

	/**
	 * 清空分类值的缓存
	 */
	public static synchronized void destory()
	{
		m_hCacheClassInfo.clear();
	}

	/**
	 * @return 分类ID序列；单个值找不到分类时为null，多个值时略去找不到的值
	 */
	private static String toClassInfoIds(int _nRootId, String _sValue)
			throws WCMException
	{
		// Comma and semicolon both separate values: "12;Sports" gives ["12", "Sports"].
		String[] pValues = _sValue.split(",|;");
		if (pValues.length == 1)
			return toClassInfoId(_nRootId, _sValue);
		StringBuffer sbResult = new StringBuffer();
		for (int i = 0; i < pValues.length; i++)
		{
			String sId = toClassInfoId(_nRootId, pValues[i].trim());
			if (CMyString.isEmpty(sId))
				continue;
			if (sbResult.length() > 0)
				sbResult.append(',');
			sbResult.append(sId);
		}
		return sbResult.toString();
	}

	private static String toClassInfoId(int _nRootId, String _sValue)
			throws WCMException
	{
		if (CMyString.isEmpty(_sValue))
			return null;
		// The root is part of the key because the same name can exist under different roots, e.g.
		// "5:Sports".
		String sKey = _nRootId + ":" + _sValue;
		// The lock covers only map access. Two threads may both run the lookup and put the same
		// id, which is harmless.
		synchronized (MetaDataCenterClassInfoHelper.class)
		{
			String sCached = (String) m_hCacheClassInfo.get(sKey);
			if (sCached != null)
				return sCached;
		}
		ClassInfo oClassInfo = null;
		// Any all-digit value is taken as an id, even if a category has that name, and the id is
		// not checked against the root. A digit string beyond int range makes parseInt throw
		// NumberFormatException.
		if (_sValue.matches("\\d+"))
		{
			oClassInfo = ClassInfo.findById(Integer.parseInt(_sValue));
		}
		else if (_sValue.indexOf('\\') >= 0)
		{
			// A path starts from the top level, so the root id plays no part here.
			oClassInfo = findByPath(_sValue);
		}
		else
		{
			oClassInfo = findByName(_nRootId, _sValue);
		}
		if (oClassInfo == null)
		{
			// Misses are not cached, so an unknown value is queried again every time.
			logger.debug("classinfo not found: " + _sValue);
			return null;
		}
		String sId = String.valueOf(oClassInfo.getId());
		synchronized (MetaDataCenterClassInfoHelper.class)
		{
			m_hCacheClassInfo.put(sKey, sId);
		}
		return sId;
	}

	/**
	 * 按全路径（根分类名\子分类名\...）从根往下逐级查找
	 */
	private static ClassInfo findByPath(String _sPath) throws WCMException
	{
		IClassInfoCacheMgr oCacheMgr = (IClassInfoCacheMgr) DreamFactory
				.createObjectById("IClassInfoCacheMgr");
		// The regex is a single backslash. Empty segments are skipped, so "\A\B\" resolves like
		// "A\B".
		String[] pNames = _sPath.split("\\\\");
		int nParentId = 0;
		ClassInfo oCurrent = null;
		for (int i = 0; i < pNames.length; i++)
		{
			String sName = pNames[i].trim();
			if (sName.length() == 0)
				continue;
			ClassInfos oChildren = oCacheMgr.getChildren(nParentId, true);
			oCurrent = null;
			for (int j = 0, nSize = oChildren.size(); j < nSize; j++)
			{
				ClassInfo oChild = (ClassInfo) oChildren.getAt(j);
				// Names match case-insensitively, and the first match among siblings wins.
				if (oChild != null && sName.equalsIgnoreCase(oChild.getName()))
				{
					oCurrent = oChild;
					break;
				}
			}
			if (oCurrent == null)
				return null;
			nParentId = oCurrent.getId();
		}
		return oCurrent;
	}

	/**
	 * 在指定的分类根下按名称查找，同名时取第一个
	 */
	private static ClassInfo findByName(int _nRootId, String _sName)
			throws WCMException
	{
		// Duplicate names under one root resolve to the highest ClassOrder.
		WCMFilter filter = new WCMFilter("", "RootId=? and CName=?", "ClassOrder desc");
		filter.addSearchValues(_nRootId);
		filter.addSearchValues(_sName);
		ClassInfos oClassInfos = ClassInfos.openWCMObjs(null, filter);
		if (oClassInfos.isEmpty())
			return null;
		return (ClassInfo) oClassInfos.getAt(0);
	}
}
