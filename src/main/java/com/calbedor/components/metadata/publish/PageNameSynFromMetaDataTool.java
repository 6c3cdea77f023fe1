/*
 * Builds, without running it, a batch of SQL that back-fills each document's PublishFileName from
 * the URL field of its metadata view. Each view with a field flagged IsURLField adds one update
 * statement ending in a semicolon and newline. Views without such a field add nothing, so with
 * none the result is an empty string.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;
import java.util.Map;

public class PageNameSynFromMetaDataTool {
	/**
	 * 返回视图中URL字段的DBName
	 * 
	 * @param viewId 视图ID
	 * @return URL字段的DBName,没有时返回null
	 * @throws WCMException
	 */
	private static String getURLFieldDBName(int viewId) throws WCMException {
		// Returns the first field, in the cache map's iteration order, with IsURLField set, or
		// null when none is.
		IMetaDataDefCacheMgr cacheMgr = (IMetaDataDefCacheMgr) DreamFactory
				.createObjectById("IMetaDataDefCacheMgr");
		Map fields = cacheMgr.getMetaViewFields(viewId);
		Iterator it = fields.values().iterator();
		while (it.hasNext()) {
			MetaViewField field = (MetaViewField) it.next();
			if (null != field
					&& field
							.getPropertyAsBoolean("IsURLField", false)) {
				return field.getDBName();
			}
		}
		return null;
	}

	public static String createSynSQL() throws WCMException {
		DBManager.getDBManager();
		MetaViews metaViews = MetaViews.openWCMObjs(null, null);
		// Initial capacity reserves about 300 characters per view, roughly one statement each.
		StringBuffer sql = new StringBuffer(metaViews.size() * 300);
		int size = metaViews.size();
		for (int i = 0; i < size; i++) {
			MetaView metaView = (MetaView) metaViews.getAt(i);
			if (metaView == null) {
				continue;
			} else {
				String fieldDbName = getURLFieldDBName(metaView.getId());
				if (CMyString.isEmpty(fieldDbName)) {
					continue;
				} else {
					String mainTable = MetaDataConstants
							.makeTrueTableName(metaView.getMainTableName());
					
					sql
					.append("update WCMDocument set PublishFileName=(select ")
					.append(fieldDbName).append(" from ").append(
							mainTable);
					sql.append(" where ").append(mainTable).append(
							".MetaDataId=WCMDocument.DocId)");

					// The exists clause limits the update to documents that have a row in this
					// view's main table, so other documents keep their file name instead of the
					// subquery setting it to null.
					sql.append(" where exists(select 1 from ")
						.append(mainTable).append(" where ")
						.append(mainTable).append(".MetaDataId=WCMDocument.DocId);");
					
					sql.append("\n");
				}
			}
		}
		return sql.toString();
	}
}
