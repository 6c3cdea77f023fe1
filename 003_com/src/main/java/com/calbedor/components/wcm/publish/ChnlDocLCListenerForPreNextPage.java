/*
 * Republishes the documents next to a channel-document record of WCM type 614 when its CHNLID
 * changes. A modify call with operation 5 finds the one document before and the one after the
 * record in its channel. It stores their ids in a static map under the record key. A later modify
 * call with any other operation for the same key takes the ids out and republishes each non-zero
 * neighbour that has status 10 and passes validateCanDoPub. The operation-5 call must therefore
 * come first; without a stored entry the second call does nothing.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.domain.PreNextDocumentsImpl;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChnlDocLCListenerForPreNextPage implements IObjectLCListenerOnModify {
	/**
	 * Shared by every instance and thread; it maps a record key to {previous id, next id}, where 0
	 * means there is no neighbour on that side.
	 */
	private final static Map MOVED_DOCS = Collections.synchronizedMap(new HashMap(32));

	@Override
	public void notifyOnModifyObj(BaseObj obj, int modifyOps) throws WCMException {
		if (notChnlDocMoved(obj)) {
			return;
		}
		if (ContextParameters.get(0, true) == Boolean.TRUE) {
			//上下篇数据更新时，对文档进行修改，不更新上下篇页面
			return;
		}
		ChnlDoc chnlDoc = (ChnlDoc) obj;
		//引用的不更新上下篇发布页面
		if (chnlDoc.getModal() == 2) {
			return;
		}
		if (modifyOps == 5) {
			//记录移动前的上下篇文档
			PreNextDocumentsImpl pnds = new PreNextDocumentsImpl();
			// Asks for one neighbour on each side; index 0 is read as the previous list and index
			// 1 as the next list.
			Documents[] preNext = pnds.getPreNextDocuments(chnlDoc.getChannel(), chnlDoc.getDocument(), 1, null);
			if (preNext == null || preNext.length == 0) {
				return;
			}
			Documents pre = preNext[0];
			int[] docIds = new int[2];
			if (!pre.isEmpty()) {
				Document doc = (Document) pre.getAt(0);
				if (doc != null) {
					docIds[0] = doc.getId();
				}
				pre.clear();
			}
			Documents next = preNext[1];
			if (!next.isEmpty()) {
				Document doc = (Document) next.getAt(0);
				if (doc != null) {
					docIds[1] = doc.getId();
				}
				next.clear();
			}
			MOVED_DOCS.put(chnlDoc.getKey(), docIds);
		} else {
			// Removing the entry rather than reading it means each stored pair drives republishing
			// only once.
			int[] docIds = (int[]) MOVED_DOCS.remove(chnlDoc.getKey());
			if (docIds == null) {
				return;
			}
			IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(chnlDoc.getChannel());
			PublishServer ps = PublishServer.getInstance();
			for (int i = 0; i < docIds.length; i++) {
				int docId = docIds[i];
				if (docId == 0) {
					continue;
				}
				Document doc = Document.findById(docId, "DocId,DocTitle,DocChannel,DocStatus");
				IPublishContent cont = PublishElementFactory.makeContentFrom(doc, folder);
				boolean pub = 10 == doc.getStatusId();
				if (pub) {
					try {
						pub = cont.validateCanDoPub();
					} catch (Exception e) {
						//不允许进行发布的文档不返回异常，仅仅不发布
						pub = false;
					}
				}
				if (pub) {
					ps.publishContent(cont, 8);
				}
			}
		}
	}

	private boolean notChnlDocMoved(BaseObj obj) {
		return obj.getWCMType() != 614 //
				|| !obj.isChangeProperty("CHNLID");
	}
}
