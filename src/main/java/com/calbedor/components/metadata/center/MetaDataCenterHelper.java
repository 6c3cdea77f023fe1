/*
 * Helpers for managing metadata records. makeFilterWithClassInfos builds a WCMChnlDoc filter that
 * keeps documents linked to given classifications, spreading the bound IDs over several IN lists
 * with the static counter that makeClassInfoWhere advances under the class lock. renderFields and
 * rendHtmlFields rewrite attachment and HTML values of a view record. makeSelectFieldsForQuery and
 * makeSearchFields pick fields from a view's cached, sorted field list, read through the cache
 * manager created once from DreamFactory.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 用于元数据的数据管理中的一系列辅助类
 */
public class MetaDataCenterHelper {
	static IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
			.createObjectById("IMetaDataDefCacheMgr");

    /**
     * Upper bound for the counter of one IN list. The counter starts at 1 and a placeholder is
     * added while it is below 999, so the first list takes 998 IDs; the next ID closes it and
     * opens a new OR-ed list.
     */
    public static int MAX_IN_NUM = 999;
    /**
     * Shared static counter, reset after each build. Builds hold the class lock while they use
     * it.
     */
    public static int nCountClassInfoId = 1;
    
    /**
     * Returns null for a null or blank ID string; otherwise the where clause has the form
     * exists(select 1 from XWCMClassInfoView c where (c.ClassInfoId in(?,...) or c.ClassInfoId
     * in(...)) and c.MetaDataId=WCMChnlDoc.DocId).
     */
    public static WCMFilter makeFilterWithClassInfos(String sClassInfoIds,
			boolean _bContainsChildren) throws WCMException {
		if(sClassInfoIds == null || (sClassInfoIds = sClassInfoIds.trim()).length() == 0)
			return null;
		ClassInfos classInfos = ClassInfos.findByIds(null,sClassInfoIds);

		WCMFilter filter = new WCMFilter("WCMChnlDoc", "", "");
		StringBuffer sbQueryWithClassIdWhere = new StringBuffer();
		sbQueryWithClassIdWhere.append("exists(select 1 from ");
		sbQueryWithClassIdWhere.append("XWCMClassInfoView c where ");
		sbQueryWithClassIdWhere.append("(c.ClassInfoId in(");
		// Leaf-only is on unless CLASS_DOCUMENTS_ONLY_LEAF is set to something other than true,
		// compared ignoring case; a missing value counts as true.
		boolean bOnlyLeaf = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("CLASS_DOCUMENTS_ONLY_LEAF", "true"));
		// The reset happens inside the lock, so the next build starts its first IN list with the
		// counter at 1.
		synchronized (MetaDataCenterHelper.class) {
			makeClassInfoWhere(classInfos, sbQueryWithClassIdWhere, filter, bOnlyLeaf,
					_bContainsChildren);
		   //reset
			nCountClassInfoId = 1;
		}
		// Strips the trailing comma after the last "?". With no values the list holds only null
		// and matches nothing.
		if (filter.getSearchValues() != null && filter.getSearchValues().size()>0 ) {
			sbQueryWithClassIdWhere.setLength(sbQueryWithClassIdWhere.length() - 1);
		} else {
			sbQueryWithClassIdWhere.append("null");
		}
		sbQueryWithClassIdWhere.append("))");
		sbQueryWithClassIdWhere.append(" and c.MetaDataId=WCMChnlDoc.DocId)");
		filter.setWhere(sbQueryWithClassIdWhere.toString());
		return filter;
	}

	/**
	 * Pre-order walk: each selected node gets a placeholder and its ID is added to the search
	 * values in the same step, keeping both in matching order. With leaf-only, a node that has
	 * children gets no placeholder; its children are reached only when _bContainsChildren is set.
	 */
	private static void makeClassInfoWhere(ClassInfos _currClassInfos,
			StringBuffer _sbQueryWithClassIdWhere,WCMFilter _filter,
			boolean _bOnlyLeaf, boolean _bContainsChildren)
			throws WCMException {
		if(_currClassInfos == null || _currClassInfos.isEmpty())
			return ;
		int nSize = _currClassInfos.size();
		for(int i=0;i<nSize;i++){
			ClassInfo classInfo = (ClassInfo)_currClassInfos.getAt(i);
			if(classInfo == null)
				continue;
			ClassInfos children = classInfo.getChildren();
			if (!_bOnlyLeaf || children == null || children.isEmpty()) {
				if (nCountClassInfoId < MAX_IN_NUM) {
					_sbQueryWithClassIdWhere.append("?,");
					nCountClassInfoId++;
				} else {
					// in列表达到上限，另起一个in条件
					nCountClassInfoId = 1;
					_sbQueryWithClassIdWhere.setLength(_sbQueryWithClassIdWhere
							.length() - 1);
					
					_sbQueryWithClassIdWhere.append(") or c.ClassInfoId in(?,");
				}
				_filter.addSearchValues(classInfo.getId());
			}
			if(_bContainsChildren)
				makeClassInfoWhere(children,_sbQueryWithClassIdWhere,_filter,_bOnlyLeaf,_bContainsChildren);
		}
	}
	
	/**
	 * 该方法用于将附件、Html数据进行复制或者转存，以保证其与源数据不相关联
	 * @param _oViewData
	 * @throws WCMException
	 */
	public static void renderFields(MetaViewData _oViewData)
			throws WCMException {
		// Only main-table fields are rewritten: type 8 values are treated as attachment lists,
		// types 12 and 16 as HTML, and other types are left unchanged.
		Map hFields = m_oDataDefCacheMgr.getMetaViewFields(_oViewData
				.getMetaView().getId());
		Iterator iter = hFields.values().iterator();
		while (iter.hasNext()) {
			MetaViewField field = (MetaViewField) iter.next();
			if(field == null || !field.isFromMainTable())
				continue;
			switch (field.getType()) {
			case 8: {				
				String sFieldName = field.getName();
				String sFieldValue = _oViewData.getFinalPropertyAsString(sFieldName);
				if (CMyString.isEmpty(sFieldValue))
					continue;
				// Entries are separated by ';' and the file name is the part before the first ','.
				// For example "a.doc,Report;b.jpg,Pic" gives the names a.doc and b.jpg.
				String[] sAppendixFileAllNames = sFieldValue.split(";");
				StringBuffer sbNewValue = new StringBuffer();
				for (int i = 0; i < sAppendixFileAllNames.length; i++) {
					String sAppendixFileAllName = sAppendixFileAllNames[i];
					String sAppendixName = sAppendixFileAllName.split(",")[0];
					// A file valid for P0 is kept; one valid for U0 or ST is copied into P0; any
					// other is kept as is.
					boolean bNeedCopy = true;
					if (FilesMan.isValidFile(sAppendixName, "P0")) {
						bNeedCopy = false;
					} else {
						if (FilesMan.isValidFile(sAppendixName, "U0")
								|| FilesMan.isValidFile(sAppendixName, "ST")) {
							bNeedCopy = true;
						} else {
							bNeedCopy = false;
						}
					}
					if (!bNeedCopy) {
						sbNewValue.append(sAppendixFileAllName).append(";");
						continue;
					} else {
						String sNewValue = FilesMan.getFilesMan()
								.copyWCMFile(sAppendixName, "P0");
						sAppendixFileAllName = sAppendixFileAllName.replaceAll(
								sAppendixName, sNewValue);
						sbNewValue.append(sAppendixFileAllName).append(";");
					}
				}
				String sNewValues = sbNewValue.toString();
				sNewValues = sNewValues.substring(0, sNewValues
						.lastIndexOf(";"));
				_oViewData.setProperty(sFieldName, sNewValues);
				break;
			}
			case 12:
			case 16: {
				String sFieldName = field.getName();
				String sFieldValue = _oViewData.getFinalPropertyAsString(sFieldName);
				if (CMyString.isEmpty(sFieldValue))
					continue;
				sFieldValue = HTMLContent.saveHtmlContent(sFieldValue);
				_oViewData.setProperty(sFieldName, sFieldValue);
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * 视图的列表字段（InOutline）名称，逗号分隔，最前为主键MetaDataId，用作查询的SelectFields
	 * @param _oView 视图
	 * @return 字段名序列
	 */
	public static String makeSelectFieldsForQuery(MetaView _oView) throws WCMException {
		// Starts with MetaDataId so the key is always the first selected column, followed by
		// outline or title fields in sorted order.
		StringBuffer sbSelectFields = new StringBuffer("MetaDataId");
		List listFields = m_oDataDefCacheMgr.getSortedMetaViewFields(_oView.getId());
		if (listFields == null)
			return sbSelectFields.toString();
		for (int i = 0, nSize = listFields.size(); i < nSize; i++) {
			MetaViewField field = (MetaViewField) listFields.get(i);
			if (field == null || !(field.isInOutline() || field.isTitleField()))
				continue;
			// The comma-wrapped, upper-cased comparison matches whole names only: a field named
			// metadataid is skipped, while DataId is not taken as a match inside MetaDataId.
			if (("," + sbSelectFields + ",").toUpperCase().indexOf("," + field.getName().toUpperCase() + ",") >= 0)
				continue;
			sbSelectFields.append(",").append(field.getName());
		}
		return sbSelectFields.toString();
	}

	/**
	 * 视图中可用于查询的字段（SearchField），按字段顺序
	 * @param _oView 视图
	 * @return 查询字段集合，没有时为空集合
	 */
	public static MetaViewFields makeSearchFields(MetaView _oView) throws WCMException {
		// The collection is created for the login user and returned empty when the cache has no
		// field list.
		MetaViewFields oSearchFields = MetaViewFields.createNewInstance(ContextHelper.getLoginUser());
		List listFields = m_oDataDefCacheMgr.getSortedMetaViewFields(_oView.getId());
		if (listFields == null)
			return oSearchFields;
		for (int i = 0, nSize = listFields.size(); i < nSize; i++) {
			MetaViewField field = (MetaViewField) listFields.get(i);
			if (field != null && field.isSearchField())
				oSearchFields.addElement(field);
		}
		return oSearchFields;
	}
	
	/**
	 * Same HTML rewrite as renderFields, but it also covers fields whose DB type is 2005 and
	 * leaves attachment fields untouched.
	 */
	public static void rendHtmlFields(MetaViewData _oViewData) throws WCMException {
		Map hFields = m_oDataDefCacheMgr.getMetaViewFields(_oViewData
				.getMetaView().getId());
		Iterator iter = hFields.values().iterator();
		while (iter.hasNext()) {
			MetaViewField field = (MetaViewField) iter.next();
			if(field == null || !field.isFromMainTable())
				continue;
			if (field.getType() == 12
					|| field.getType() == 16
					|| field.getDBType() == 2005) {
				String sFieldName = field.getName();
				String sFieldValue = _oViewData
						.getFinalPropertyAsString(sFieldName);
				if (CMyString.isEmpty(sFieldValue))
					continue;
				sFieldValue = HTMLContent.saveHtmlContent(sFieldValue);
				_oViewData.setProperty(sFieldName, sFieldValue);
			}
		}
	}
}
