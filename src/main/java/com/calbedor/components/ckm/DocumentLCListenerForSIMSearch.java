/*
 * Keeps the similarity search index of the CKM server in step with document additions, deletions
 * and content edits. Each callback first rejects objects that are not a Document with an error
 * log. It then returns quietly when TRSCKMServer reports similarity search disabled, and acts only
 * on documents whose type is 20 or 10. An add updates the index from the whole document, a delete
 * removes the document's entry, and a modify reindexes only when DOCCONTENT changed.
 */
package com.calbedor.components.ckm;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

public class DocumentLCListenerForSIMSearch implements IObjectLCListenerOnAdd,
		IObjectLCListenerOnDel, IObjectLCListenerOnModify {
	private static Logger logger = Logger
			.getLogger(DocumentLCListenerForSIMSearch.class);

	public void notifyOnAddObj(BaseObj obj) {
		if (!(obj instanceof Document)) {
			// The message joins the listener class and the object class with localized fragments;
			// label1 is shared by all three callbacks and the second label differs per event.
			logger.error("Listener["
					+ getClass()
					+ I18NMessage
							.get(DocumentLCListenerForSIMSearch.class,
									"DocumentLCListenerForSIMSearch.label1",
									"]不能监听对象[")
					+ obj.getClass()
					+ I18NMessage
							.get(DocumentLCListenerForSIMSearch.class,
									"DocumentLCListenerForSIMSearch.label2",
									"]的新增！"));
			return;
		}
		if (!TRSCKMServer.getInstance().isEnableSimSearch()) {
			return;
		}
		Document doc = (Document) obj;
		// Documents with any other type value are skipped without logging.
		if (doc.getType() == 20 || doc.getType() == 10) {
			TRSCKMServer.getInstance().updateSimIndex(doc);
		}
	}

	public void notifyOnDelObj(BaseObj obj, int nEventType) {
		if (!(obj instanceof Document)) {
			logger.error("Listener["
					+ getClass()
					+ I18NMessage
							.get(DocumentLCListenerForSIMSearch.class,
									"DocumentLCListenerForSIMSearch.label1",
									"]不能监听对象[")
					+ obj.getClass()
					+ I18NMessage
							.get(DocumentLCListenerForSIMSearch.class,
									"DocumentLCListenerForSIMSearch.label3",
									"]的删除！"));
			return;
		}
		if (!TRSCKMServer.getInstance().isEnableSimSearch()) {
			return;
		}
		Document doc = (Document) obj;
		if (doc.getType() == 20 || doc.getType() == 10) {
			TRSCKMServer.getInstance().deleteSimIndex(doc);
		}
	}

	public void notifyOnModifyObj(BaseObj obj, int nEventType) {
		if (!(obj instanceof Document)) {
			logger.error("Listener["
					+ getClass()
					+ I18NMessage
							.get(DocumentLCListenerForSIMSearch.class,
									"DocumentLCListenerForSIMSearch.label1",
									"]不能监听对象[")
					+ obj.getClass()
					+ I18NMessage
							.get(DocumentLCListenerForSIMSearch.class,
									"DocumentLCListenerForSIMSearch.label4",
									"]的修改！"));
			return;
		}
		if (!TRSCKMServer.getInstance().isEnableSimSearch()) {
			return;
		}
		Document doc = (Document) obj;
		if (doc.getType() == 20 || doc.getType() == 10) {
			// A modify that leaves DOCCONTENT untouched triggers no index call; otherwise the new
			// value is read with getNewPropertyAsString and indexed under the document id.
			if (!doc.isChangeProperty("DOCCONTENT")) {
				return;
			}
			TRSCKMServer.getInstance().updateSimIndex(doc.getId(),
					doc.getNewPropertyAsString("DOCCONTENT"));
		}
	}

}
