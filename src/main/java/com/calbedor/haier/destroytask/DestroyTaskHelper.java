/*
 * Withdraws one piece of content from the publish server. It first works out a document id and,
 * when given a channel-document link, the link's channel. It then loads the document and its
 * channel, wraps the channel as a publish folder and the document as content in that folder, and
 * asks the publish server singleton to delete it. If the document or the channel cannot be found,
 * it returns quietly without deleting anything.
 */
package com.calbedor.haier.destroytask;

import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;

public class DestroyTaskHelper{
	
	/**
	 * 功能描述:撤销发布。
	 * @param contentType 605 为文档，614 为栏目文档
	 * @param contentId
	 * @throws Exception 
	 */
	public static void destoryDirect(int contentType, int contentId) throws Exception{
		int docId = 0;
		int channelId = 0;
		// For any other content type, docId stays 0 and channelId stays 0.
		switch (contentType) {
		case Document.OBJ_TYPE:{
			docId = contentId;	
			break;
		}
		case ChnlDoc.OBJ_TYPE:{
			ChnlDoc chnlDoc = ChnlDoc.findById(contentId);
			if(chnlDoc!=null){
				docId = chnlDoc.getDocId();
				channelId = chnlDoc.getChannelId();
			}
			break;
		}
		}
		Document document = Document.findById(docId);
		if(document == null){
			return;
		}
		
		// The link's channel takes precedence, since a linked document may sit in a channel other
		// than its home channel; only when no link channel was found does it fall back to the
		// document's own channel.
		if(channelId<=0){
			channelId = document.getChannelId();
		}
		Channel pChnl = Channel.findById(channelId);
		if(pChnl == null){
			return;
		}
		IPublishFolder pDirectory = (IPublishFolder)PublishElementFactory.makeElementFrom(pChnl);
		// The content element is built relative to the folder, so the folder must be created
		// first.
		IPublishContent pcontent = PublishElementFactory.makeContentFrom(document, pDirectory);
		
		PublishServer.getInstance().deleteContent(pcontent);
	}
}
