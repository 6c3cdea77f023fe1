/*
 * After a successful publish, when the searcher setting selects the Lucene service, rebuilds the
 * index entry of a published Document from the document, its channel and their ChnlDoc link, and
 * updates it through IndexMrg with a temp row saved. Other content types and failed publishes
 * leave the index unchanged.
 */
package com.calbedor.index.domain;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.IEventAfterPublishContent;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.index.util.IndexUtil;
import com.calbedor.index.vo.IndexField;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

import org.apache.log4j.Logger;

public class PublisherForIndex implements IEventAfterPublishContent{
	private static Logger logger = Logger.getLogger(PublisherForIndex.class);
	@SuppressWarnings("deprecation")
	@Override
	public void onSuccess(IPublishContent publishContent, String sFilePath,
			PublishPageContext context) throws WCMException {
		
		String searchService = "" ;
		try {
			// As in the listener, a failed read leaves the value empty and indexing is skipped.
			searchService = ConfigServer.getServer().getSysConfigValue("TRS_SEARCHER", "SearchBySqlService");
		} catch (WCMException e) {
			logger.error("获取系统配置项TRS_SEARCHER出现异常",e);
		}
		if (!"SearchByLuceneService".equalsIgnoreCase(searchService.trim())) {
			return;
		}
		
		ChnlDoc chnldoc = null;
		CMSObj substance = publishContent.getSubstance();
		CMSObj folder = publishContent.getFolder().getSubstance();
		
		// When the publish folder is not a channel, the document's own channel is used. This
		// applies only when the substance is a Document.
		if (!(folder instanceof Channel) && substance instanceof Document) {
			Document doc = (Document) substance;
			folder = doc.getChannel();
		}
		if(substance instanceof Document){
			Document doc = (Document) substance;
			// This cast holds when the folder was already a Channel or was replaced above with the
			// document's own channel.
			Channel chnl = (Channel) folder;
			chnldoc = ChnlDoc.findByDocAndChnl(doc, chnl);
			IndexField tempField = new IndexField();
			// One IndexField is filled in turn from the document, the channel and the ChnlDoc.
			IndexUtil.fillIndexField(tempField, doc);
			IndexUtil.fillIndexField(tempField, chnl);
			IndexUtil.fillIndexField(tempField, chnldoc);
			IndexMrg indexmgr = new IndexMrg();
			// saveTemp true also writes an IndexTemp row, which updateSetIndex can replay later.
			indexmgr.updateIndex(tempField, true, IndexUtil.INDEX_UPD);
		}
	}

	@Override
	public void onFail(IPublishContent publishContent, String sFilePath,
			PublishPageContext context) throws WCMException {
	}
	

}
