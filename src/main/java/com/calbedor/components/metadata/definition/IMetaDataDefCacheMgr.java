package com.calbedor.components.metadata.definition;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 元数据视图字段定义的缓存管理器：视图ID -> (大写字段名 -> MetaViewField)
 */
public interface IMetaDataDefCacheMgr extends ICacheMgr
{
	/**
	 * @param theViewID 视图ID
	 * @param theFieldName 字段名（不区分大小写）
	 * @return 字段定义，没有时为null
	 * @throws WCMException
	 */
	public MetaViewField getMetaViewField(int theViewID, String theFieldName)
			throws WCMException;

	/**
	 * @param theViewID 视图ID
	 * @return 视图的全部字段定义 Map&lt;String, MetaViewField&gt;，没有时为空Map
	 * @throws WCMException
	 */
	public HashMap getMetaViewFields(int theViewID) throws WCMException;

	/**
	 * @param theViewID 视图ID
	 * @param theFieldType 字段类型
	 * @return 指定类型的字段定义 Map&lt;String, MetaViewField&gt;
	 * @throws WCMException
	 */
	public Map getMetaViewFields(int theViewID, int theFieldType)
			throws WCMException;

	/**
	 * @param theViewID 视图ID
	 * @return 按顺序排好的字段定义，视图不存在时为null
	 * @throws WCMException
	 */
	public List getSortedMetaViewFields(int theViewID) throws WCMException;

	/**
	 * Like getMetaViewField, these take a view ID and a field name. The cache keys fields by
	 * upper-cased name, so the case of the name does not matter.
	 */
	public boolean isTitleFieldName(int theViewID, String theFieldName)
			throws WCMException;

	public boolean isFieldWithType(int theViewID, String theFieldName,
			int theType) throws WCMException;

	/**
	 * There are two overloads: one takes a field definition already at hand, the other identifies
	 * the field by view ID and field name.
	 */
	public boolean isEditorField(MetaViewField theViewField) throws WCMException;

	public boolean isEditorField(int theViewID, String theFieldName)
			throws WCMException;

	/**
	 * 从数据库重新加载指定视图的字段定义
	 * @param theViewID 视图ID
	 * @throws WCMException
	 */
	public void reloadViewCache(int theViewID) throws WCMException;
}
