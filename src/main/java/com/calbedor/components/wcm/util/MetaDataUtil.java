package com.calbedor.components.wcm.util;

import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

/**
 * 文档与元数据之间的转换
 */
public class MetaDataUtil {

	/**
	 * 按视图创建文档对应的元数据对象：视图中与文档属性同名的字段取文档的值; the record's channel is the document's
	 * (MetaViewData reads "ChannelId" when it saves its document)
	 */
	public static MetaViewData documentToMetaData(Document _document, MetaView _view) throws WCMException {
		MetaViewData viewData = new MetaViewData(_view);
		// This is set before the field loop. A view field named ChannelId copies the document's
		// value again.
		viewData.setProperty("ChannelId", _document.getChannelId());
		MetaViewFields fields = _view.getViewFields(null, null);
		// A null field list yields data holding only ChannelId.
		for (int i = 0; fields != null && i < fields.size(); i++) {
			MetaViewField field = (MetaViewField) fields.getAt(i);
			Object oValue = _document.getProperty(field.getName());
			// Fields whose document value is null are left unset, not cleared.
			if (oValue != null) {
				viewData.setProperty(field.getName(), oValue);
			}
		}
		return viewData;
	}
}
