package com.calbedor.components.wcm.publish;

import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.domain.PreNextDocumentsImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 刷新文档的上一篇、下一篇文档的细览页面。<br>
 * 文档发布或撤销后，相邻文档的细览页面中"上一篇/下一篇"的链接需要更新：找出文档在所在栏目中
 * 的上一篇和下一篇，对其中已发布的文档重新发布细览页面（只发布自身）。
 */
public class PreNextPageRefresher
{
	private static Logger logger = Logger.getLogger(PreNextPageRefresher.class);

	/** 已发布的文档状态 */
	private static final int STATUS_PUBLISHED = 10;

	private Document m_oDocument;

	public PreNextPageRefresher(Document _document)
	{
		this.m_oDocument = _document;
	}

	/**
	 * 重新发布上一篇、下一篇文档的细览页面
	 * 
	 * @throws WCMException
	 */
	public void refresh() throws WCMException
	{
		// With no document or channel there are no neighbours to look up.
		if (m_oDocument == null)
			return;

		Channel channel = m_oDocument.getChannel();
		if (channel == null)
			return;

		// Each entry is a Documents list; only its first document is refreshed.
		Documents[] arPreNext = new PreNextDocumentsImpl().getPreNextDocuments(channel, m_oDocument, 1);
		if (arPreNext == null || arPreNext.length == 0)
			return;

		IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
		PublishServer publishServer = PublishServer.getInstance();
		for (int i = 0; i < arPreNext.length; i++)
		{
			Documents docs = arPreNext[i];
			if (docs == null || docs.isEmpty())
				continue;

			Document doc = (Document) docs.getAt(0);
			// Skips the document itself and any neighbour whose status is not 10 (published), so
			// unpublished neighbours never get a detail page here.
			if (doc == null || doc.getId() == m_oDocument.getId() || doc.getStatusId() != STATUS_PUBLISHED)
				continue;

			IPublishContent content = PublishElementFactory.makeContentFrom(doc, folder);
			try
			{
				// Both a false result and an exception from the check skip the neighbour without
				// logging.
				if (!content.validateCanDoPub())
					continue;
			}
			catch (Exception e)
			{
				// 不允许发布的文档仅不发布
				continue;
			}
			try
			{
				// PUBLISH_MYSELF_ONLY republishes just the neighbour's detail page. Failures are
				// logged per document, so one failure does not stop the other neighbour.
				publishServer.publishContent(content, PublishConstants.PUBLISH_MYSELF_ONLY);
			}
			catch (Exception e)
			{
				logger.error(I18NMessage.get(PreNextPageRefresher.class, "PreNextPageRefresher.label1", "刷新上下篇文档[") + doc.getId()
						+ I18NMessage.get(PreNextPageRefresher.class, "PreNextPageRefresher.label2", "]的细览页面失败"), e);
			}
		}
	}
}
