/*
 * Deletes every database field definition whose ANOTHERNAME equals the argument and whose
 * TableName matches the LIKE pattern HCN_%. The deletion goes through the IMetaDataDefMgr object
 * created by DreamFactory and acts as the user named admin.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 元数据视图字段管理类
 */
public class MetaFieldUtil {
	/**
	 * 删除所有别名为anotherName的元数据视图字段
	 * 
	 * @param anotherName
	 *            视图字段别名
	 */
	public void removeAllByAnotherName(String anotherName) throws Exception {
		IMetaDataDefMgr ironMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory
				.createObjectById("IMetaDataDefMgr");
		User ironSystemUser = User.findByName("admin");
		WCMFilter filter = new WCMFilter(
				"",
				"ANOTHERNAME=? and TableName like 'HCN_%'", "");
		filter.addSearchValues(anotherName);
		MetaDBFields metaDBFields = MetaDBFields.openWCMObjs(null, filter);
		for (int i = 0; i < metaDBFields.size(); i++) {
			ironMetaDataDefMgr.delete(ironSystemUser, (MetaDBField) metaDBFields
					.getAt(i));
		}
	}	
}
