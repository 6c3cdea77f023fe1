/*
 * Lists the resources that a metadata-backed document refers to, for publishing alongside it. The
 * document's KindId is used as the view ID, and its metadata row is loaded from that view's table
 * by document ID. Each view field of type 8 or 12 then contributes names. Type 8 gives the text
 * before the first comma, and other fields are parsed as HTML for embedded files. A missing kind,
 * row or field set yields the shared empty list.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.IRelateResource;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * 文档关联资源实现
 * 
 */
@SuppressWarnings({"rawtypes"})
public class MetaViewDataRelateSource implements IRelateResource {

	@SuppressWarnings("unchecked")
	public List getResourceNames(IPublishContent root) throws WCMException {
		Document doc = (Document) root.getSubstance();
		int kindId = doc.getKindId();
		if(kindId <= 0){
			return EMPTY_LIST;
		}
		
		MetaView metaView = MetaView.findById(kindId);
		String realTableName = metaView.getTrueTableName();
		
		MetaViewData metaViewData = MetaViewData.findById(realTableName, doc.getId());
		if(metaViewData == null){
			return EMPTY_LIST;
		}
		
		//确定需要获取关联资源的字段
		WCMFilter filter = new WCMFilter("", "VIEWID=? and (FIELDTYPE=? or FIELDTYPE=?)", "");
		filter.addSearchValues(kindId);
		filter.addSearchValues(8);
		filter.addSearchValues(12); 
		MetaViewFields fields = MetaViewFields.openWCMObjs(User.getSystem(), filter);
		if(fields.isEmpty()){
			return EMPTY_LIST;
		}
		
		//开始提取文档关联资源
		List list = null;
		MetaViewField field = null;
		String fieldValue = null;
		
		// Capacity assumes about two names per field; HTML fields can add more, and the list grows
		// as needed.
		list = new ArrayList(fields.size() * 2);
		String strImages = null;
		int size = fields.size();
		for(int i=0; i<size; i++){
			field = (MetaViewField) fields.getAt(i);
			if(field == null){
				continue;
			}
			fieldValue = metaViewData.getPropertyAsString(field.getName());
			if(field.getType() == 8){
				// Only the first comma-separated entry is kept, so "a.jpg,b.jpg" contributes just
				// "a.jpg".
				strImages = fieldValue.split(",")[0];
				list.add(strImages);
			} else {
				HTMLContent htmlContent = new HTMLContent(fieldValue);
				list.addAll(htmlContent.getWCMFiles());
			}
		}
		return list;
	}

	// Shared zero-length list; AbstractList rejects add, so a caller must copy it before adding
	// names.
	private final static List EMPTY_LIST = new AbstractList() {
		public int size() { return 0; }
		public Object get(int index) {
		throw new IndexOutOfBoundsException("Index: "+index);
		}
	};
	
}
