/*
 * Republishes the former neighbours of a ChnlDoc whose CHNLID changes. On event type 5,
 * notifyOnModifyObj looks up the previous and next documents and stores their IDs in MOVED_DOCS
 * under the ChnlDoc key. On any later event for that key, it removes the pair and republishes each
 * neighbour that has status 10 and passes validateCanDoPub. The storing call must come first,
 * since without a stored pair the second call returns.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.domain.IPreNextDocuments;
import com.calbedor.components.wcm.publish.domain.PreNextDocumentsImpl;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 文档被移动前, 记录该文档移动前的上一篇和下一篇文档ID; 文档被移动后,重新发布上一篇和下一篇文档.
 */
public class ChnlDocLCListenerForPreNextPage implements IObjectLCListenerOnModify
{
	/**
	 * 文档被移动前, 记录被移动文档的原上一篇和原下一篇文档的ID, CHNLDOCID -> [原上一篇文档ID, 原下一篇文档ID]
	 */
	private static final Map MOVED_DOCS = Collections.synchronizedMap(new HashMap(32));
	
	@SuppressWarnings( "unchecked" )
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) throws WCMException
	{
		// Only WCM type 614 objects with a changed CHNLID go on; all other modifications return
		// here.
		if (notChnlDocMoved(_oObjModified))
			return;
		
		// 上下文参数0为TRUE时, 略过监听器的动作
		if (ContextParameters.get(0,
				true) == Boolean.TRUE)
			return;
		
		ChnlDoc chnlDoc = (ChnlDoc) _oObjModified;
		// ChnlDocs with modal value 2 skip both branches, so nothing is stored or republished for
		// them.
		if(chnlDoc.getModal() == 2)
			return;
		if (_nEventType == 5)
		{	
			// 记录移动前两篇文档的ID
			IPreNextDocuments preNextDocs = new PreNextDocumentsImpl();
			// Asks for one document on each side within the channel; the result is read as
			// [previous, next].
			Documents[] docs = preNextDocs.getPreNextDocuments(chnlDoc.getChannel(),
					chnlDoc.getDocument(), 1, null);
			if (docs == null || docs.length == 0)
				return;
			
			// 上一篇Documents
			Documents preDocs = docs[0];
			// 指定宿主栏目前的上下篇文档ID
			int[] pDocId = new int[2];
			// A side with no document keeps 0, which the republish loop skips; e.g. a stored pair
			// {0, 57} republishes only document 57.
			if (!preDocs.isEmpty())
			{
				Document doc = (Document) preDocs.getAt(0);
				if(doc!= null)
					pDocId[0] = doc.getId();
				preDocs.clear();
			}

			// 下一篇Documents
			Documents nextDocs = docs[1];
			if (!nextDocs.isEmpty())
			{
				Document doc = (Document) nextDocs.getAt(0);
				if(doc != null)
					pDocId[1] = doc.getId();
				nextDocs.clear();
			}

			MOVED_DOCS.put(chnlDoc.getKey(), pDocId);
		}
		else
		{
			// Using remove rather than get means each stored pair drives at most one republish,
			// and entries do not pile up in the static map.
			int[] pDocId = (int[]) MOVED_DOCS.remove(chnlDoc.getKey());
			if (pDocId == null) // 未找到保存的原前后篇文档ID
				return;
			
			IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(chnlDoc.getChannel());
			PublishServer publishServer = PublishServer.getInstance();
			
			int nDocId = 0, len = pDocId.length;
			for (int i = 0; i < len; i++)
			{
				nDocId = pDocId[i];
				if (nDocId == 0)
					continue;
				
				Document document = Document.findById(nDocId, "DocId,DocTitle,DocChannel,DocStatus"); // 指定字段获取
				IPublishContent content = PublishElementFactory.makeContentFrom(document, folder);
				
				// 状态为已发状态
				boolean bCanDoPub = (10 == document.getStatusId());
				
				try
				{
					// A throwing validation counts as not publishable, so the other neighbour is
					// still checked.
					bCanDoPub = bCanDoPub && content.validateCanDoPub();
				}
				catch (Exception _ignored)
				{
					bCanDoPub = false;
				}
				
				if (bCanDoPub)
					publishServer.publishContent(content, 8);
			}
		}
	}
	
	/**
	 * 监听的对象不是文档, 或文档没被移动
	 */
	private boolean notChnlDocMoved(BaseObj _oObjModified)
	{
		return ((_oObjModified.getWCMType() != 614) || !_oObjModified.isChangeProperty("CHNLID"));
	}
	
}
