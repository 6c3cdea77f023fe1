/*
 * Republishes the previous and next documents around a channel-document link whose CHNLID changes,
 * so their neighbour links are regenerated. It works in two passes keyed by the link's key. On
 * event type 5 it records the ids of one neighbour on each side in a static map. On any other
 * modify event it removes that record and republishes each recorded neighbour that has status 10
 * and passes validation.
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

/**
 * 内容在栏目之间移动后重新初始化上一个，下一个页面
 */
public class ChnlDocLCListenerForPreNextPage implements IObjectLCListenerOnModify {

	/**
	 * Maps a link key to int[2] {previous id, next id}, where 0 means no neighbour; it is static
	 * and synchronized so captures and removals from any instance or thread share one table.
	 */
	private static final Map MOVED_DOCS = Collections.synchronizedMap(new HashMap(32));

	public void notifyOnModifyObj(BaseObj obj, int nEventType)
			throws WCMException {
		if(notChnlDocMoved(obj)) {
			return;
		}

		// The flag is compared by identity with Boolean.TRUE, so only that instance stops the
		// listener.
		if(Boolean.TRUE==ContextParameters.get(0, true)) {
			return;
		}
		
		ChnlDoc chnlDoc = (ChnlDoc) obj;

		//跳过映象
		if (chnlDoc.getModal() == 2) {
			return;
		}

		// Event type 5 captures neighbours through chnlDoc.getChannel(); every other event type
		// consumes the capture.
		if(nEventType==5) {
			int iVicinityCount = 1;
			PreNextDocumentsImpl impl = new PreNextDocumentsImpl();
			Documents[] vicinityDocuments = impl.getPreNextDocuments(
					chnlDoc.getChannel(), chnlDoc.getDocument(),
					iVicinityCount);

			if (vicinityDocuments == null || vicinityDocuments.length == 0) {
				return;
			}

			Documents vicinityDocs;

			int[] nDocs = new int[2];

			// Index 0 holds the previous documents and index 1 the next; a previous document 40
			// and no next gives {40, 0}.
			vicinityDocs = vicinityDocuments[0];
			if (!vicinityDocs.isEmpty()) {
				Document pre = (Document) vicinityDocs.getAt(0);
				if(pre!=null) {
					nDocs[0] = pre.getId();
				}
				vicinityDocs.clear();
			}

			vicinityDocs = vicinityDocuments[1];
			if (!vicinityDocs.isEmpty()) {
				Document next = (Document) vicinityDocs.getAt(0);
				if(next!=null) {
					nDocs[1] = next.getId();
				}
				vicinityDocs.clear();
			}
			
			MOVED_DOCS.put(chnlDoc.getKey(), nDocs);

		} else {

			// Removing the entry means each capture is used at most once; without a prior capture
			// there is nothing to republish.
			int [] moved = (int [])MOVED_DOCS.remove(chnlDoc.getKey());
			
			if(moved==null) {
				return;
			}

			IPublishFolder sourceFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(chnlDoc.getChannel());
			PublishServer server = PublishServer.getInstance();

			boolean canPublish;			
			for(int i=0;i<moved.length;i++) {

				// A 0 slot means no neighbour was found on that side.
				if(moved[i]==0) {
					continue;
				}

				Document nextDocument = Document.findById(moved[i],"DocId,DocTitle,DocChannel,DocStatus");
				
				IPublishContent content = PublishElementFactory.makeContentFrom(nextDocument, sourceFolder);
				
				// Only status 10 documents are republished, and a validation exception counts as
				// not publishable.
				canPublish = 10 == nextDocument.getStatusId();
				try {
					canPublish = canPublish && content.validateCanDoPub();
				} catch (Exception _ex) {
					canPublish = false;
				}
				
				if (!canPublish)
					continue;

				server.publishContent(content, 8);
			}
			
		}
	}

	/**
	 * True when the object is not a ChnlDoc or its CHNLID did not change, which is when the
	 * listener has nothing to do.
	 */
	private boolean notChnlDocMoved(BaseObj obj) {
		return obj.getWCMType() != ChnlDoc.OBJ_TYPE
		|| !obj.isChangeProperty("CHNLID");
	}
}
