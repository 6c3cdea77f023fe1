/*
 * Turns a list of class info ids into a query filter on WCMChnlDoc, and rewrites the rich-text and
 * attachment values of a MetaViewData in place. makeFilterWithClassInfos builds an EXISTS clause
 * whose IN list is filled by makeClassInfoWhere with one "?" per chosen id, walking children
 * recursively when asked. Both methods share the static counter nCountClassInfoId, so the build
 * runs inside a lock on the class and resets the counter to 1 afterwards. renderFields and
 * rendHtmlFields get the field list of the data's view from a cache manager that is created when
 * the class loads.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;

import java.sql.Types;
import java.util.Collection;

/**
 * 元数据中心工具类
 */
public class MetaDataCenterHelper {
	/**
	 * Created once at class load through DreamFactory by id; both render methods use it to look up
	 * a view's fields by view id.
	 */
	static IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
			.createObjectById("IMetaDataDefCacheMgr");

	/**
	 * Number at which makeClassInfoWhere stops filling one IN list and opens another. The field is
	 * public and not final, so a change affects every later call.
	 */
	public static int MAX_IN_NUM = 999;

	/**
	 * Placeholder count of the current IN list plus one. makeFilterWithClassInfos works on it only
	 * under the class lock and resets it to 1 before leaving.
	 */
	public static int nCountClassInfoId = 1;

	/**
	 * 根据分类法列表生成查询过滤器 <br>
	 * 
	 * @param sp_strClassInfoIds
	 * @return Filter对象
	 * @throws WCMException
	 */
	public static WCMFilter makeFilterWithClassInfos(String sp_strClassInfoIds,
			boolean sp_bDescendant) throws WCMException {
		// Null or blank ids give null instead of a filter, so callers must handle a missing
		// filter.
		if (sp_strClassInfoIds == null) {
			return null;
		}
		sp_strClassInfoIds = sp_strClassInfoIds.trim();
		if (sp_strClassInfoIds.length() == 0) {
			return null;
		}
		ClassInfos classinfos = ClassInfos.findByIds(null, sp_strClassInfoIds);

		WCMFilter filter = new WCMFilter("WCMChnlDoc", "", "");
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append("exists(select 1 from XWCMClassInfoView c where (c.ClassInfoId in(");
		// The lock keeps concurrent calls from mixing their counts in the shared counter. The
		// leaf-only flag comes from CLASS_DOCUMENTS_ONLY_LEAF, read with the default "true" and
		// compared ignoring case.
		synchronized (MetaDataCenterHelper.class) {
			makeClassInfoWhere(classinfos, whereBuf, filter,
					"true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue(
							"CLASS_DOCUMENTS_ONLY_LEAF", "true")), sp_bDescendant);
			MetaDataCenterHelper.nCountClassInfoId = 1;
		}
		if (null != filter.getSearchValues()
				&& filter.getSearchValues().size() > 0) {
			// Drops the trailing comma after the last "?". When no value was added the list gets
			// "null" so the clause matches no id.
			whereBuf.setLength(whereBuf.length() - 1);
		} else {
			whereBuf.append("null");
		}
		// Example with leaf ids 5 and 8: exists(select 1 from XWCMClassInfoView c where
		// (c.ClassInfoId in(?,?)) and c.MetaDataId=WCMChnlDoc.DocId), with 5 and 8 bound in that
		// order.
		whereBuf.append(")) and c.MetaDataId=WCMChnlDoc.DocId)");
		filter.setWhere(whereBuf.toString());

		return filter;
	}

	/**
	 * 生成用于查询的where语句（分类法）
	 * 
	 * @param classinfos
	 * @param whereBuf
	 * @param filter
	 * @param sp_bLeafModeOnly
	 * @param sp_bDescendant
	 * @throws WCMException
	 */
	private static void makeClassInfoWhere(ClassInfos classinfos,
			StringBuffer whereBuf, WCMFilter filter, boolean sp_bLeafModeOnly,
			boolean sp_bDescendant) throws WCMException {
		// A null or empty list adds nothing, which also ends the recursion at leaves.
		if (classinfos == null || classinfos.isEmpty()) {
			return;
		}

		ClassInfo classinfo;

		int size = classinfos.size();
		for (int i = 0; i < size; i++) {
			classinfo = (ClassInfo) classinfos.getAt(i);
			if (classinfo == null) {
				continue;
			}

			ClassInfos children = classinfo.getChildren();
			// In leaf-only mode a node with children adds no id, but with sp_bDescendant its
			// children are still visited, so only leaves reach the list.
			if (!sp_bLeafModeOnly
					|| (children == null || children.isEmpty())) {
				// IN 列表过长时拆分为多个 IN 子句
				if (nCountClassInfoId < MAX_IN_NUM) {
					// The counter starts at 1 and lists stop growing at 999, so the first list
					// takes 998 ids. The 999th id drops the trailing comma, closes the list and
					// opens a new one with its own "?"; the counter then restarts at 1, so later
					// lists take 999 ids.
					whereBuf.append("?,");
					nCountClassInfoId++;
				} else {
					MetaDataCenterHelper.nCountClassInfoId = 1;
					whereBuf.setLength(whereBuf.length() - 1);
					whereBuf.append(") or c.ClassInfoId in(?,");
				}
				// Values are added in the same order as their placeholders because binding is by
				// position, and each branch above writes exactly one "?".
				filter.addSearchValues(classinfo.getId());
			}
			// Children are walked even when the node itself added no id.
			if (sp_bDescendant) {
				makeClassInfoWhere(children, whereBuf, filter,
						sp_bLeafModeOnly, sp_bDescendant);
			}
		}
	}

	/**
	 * 处理字段信息.
	 * 
	 * @param sp_oMetaViewData
	 *            元数据
	 * @throws WCMException
	 *             抛出异常
	 */
	public static void renderFields(MetaViewData sp_oMetaViewData)
			throws WCMException {
		for (MetaViewField field : (Collection<MetaViewField>) m_oDataDefCacheMgr.getMetaViewFields(sp_oMetaViewData
				.getMetaView().getId()).values()) {
			// Only fields from the main table are rewritten; null entries are skipped.
			if (field == null || !field.isFromMainTable()) {
				continue;
			}
			switch (field.getType()) {
			case MetaDataConstants.FIELD_TYPE_HTML_CHAR:
			case MetaDataConstants.FIELD_TYPE_HTML: {
				String fieldName = field.getName();
				String htmlProperty = sp_oMetaViewData
						.getFinalPropertyAsString(fieldName);
				// This continue moves on to the next field of the loop instead of just leaving the
				// switch.
				if (CMyString.isEmpty(htmlProperty)) {
					continue;
				}
				// The stored value is replaced by whatever HTMLContent.saveHtmlContent returns for
				// it.
				sp_oMetaViewData.setProperty(fieldName,
						HTMLContent.saveHtmlContent(htmlProperty));
				break;
			}
			case MetaDataConstants.FIELD_TYPE_APPENDIX: {
				String fieldName = field.getName();
				String appendixProperty = sp_oMetaViewData
						.getFinalPropertyAsString(fieldName);
				if (CMyString.isEmpty(appendixProperty)) {
					continue;
				}
				// Attachments are stored as entries separated by ";", each a comma-separated list
				// whose first part is the file path, for example "a.doc,Report;b.png,Logo".
				String appendixs[] = appendixProperty.split(";");
				StringBuffer actualAppendixBuf = new StringBuffer();
				for (int i = 0; i < appendixs.length; i++) {
					String appendix = appendixs[i];
					String filePath[] = appendix.split(",");
					String path = filePath[0];
					// Paths that FilesMan accepts under "P0" are kept as they are. Paths accepted
					// under "U0" or "ST" are copied to "P0" with copyWCMFile, and the new path
					// replaces the old one in the entry. Any other entry is kept unchanged.
					if (!FilesMan.isValidFile(path, "P0")) {
						if (FilesMan.isValidFile(path, "U0")
								|| FilesMan.isValidFile(path, "ST")) {
							String newFilePath = FilesMan.getFilesMan()
									.copyWCMFile(path, "P0");

							actualAppendixBuf.append(appendix.replaceAll(
									path, newFilePath)).append(";");

						} else {
							actualAppendixBuf.append(appendix).append(";");
						}
						continue;
					}
					actualAppendixBuf.append(appendix).append(";");
				}
				String appendixResult = actualAppendixBuf.toString();
				// Each kept entry was written with a trailing ";", so cutting at the last ";"
				// removes only the final separator.
				sp_oMetaViewData.setProperty(fieldName,
						appendixResult.substring(0,
								appendixResult.lastIndexOf(";")));
				break;
			}
			default:
				break;
			}
		}
	}

	
	/**
	 * 处理html字段信息.
	 * 
	 * @param sp_oMetaViewData 元数据
	 * @throws WCMException
	 */
	public static void rendHtmlFields(MetaViewData sp_oMetaViewData) throws WCMException {
		// Unlike renderFields, this also rewrites any main-table field whose database type is
		// CLOB, and it leaves attachment fields alone.
		for (MetaViewField field : (Collection<MetaViewField>) m_oDataDefCacheMgr.getMetaViewFields(sp_oMetaViewData
				.getMetaView().getId()).values()) {
			if (field != null && field.isFromMainTable()) {
				if (field.getType() == MetaDataConstants.FIELD_TYPE_HTML_CHAR
						|| field.getType() == MetaDataConstants.FIELD_TYPE_HTML
						|| field.getDBType() == Types.CLOB) {
					String fieldName = field.getName();
					String htmlProperty = sp_oMetaViewData.getFinalPropertyAsString(fieldName);
					if (CMyString.isEmpty(htmlProperty)) {
						continue;
					}
					sp_oMetaViewData.setProperty(fieldName, HTMLContent.saveHtmlContent(htmlProperty));
				}
			}
		}
	}

}
