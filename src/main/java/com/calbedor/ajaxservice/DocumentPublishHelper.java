/*
 * Removes the published output of documents from a channel through PublishServer. The shorter
 * static overloads resolve ids and default the mirror flag to false, then call the three-argument
 * form. That form checks its arguments and gathers, per document, the channels quoting it through
 * DocumentMgr into one merged Channels list. It then builds publish elements for the documents,
 * the channel folder and that list, and calls the mirror-aware PublishServer method when
 * bDeleteMirror is set.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 该类是面向API用户的服务类，用于提供WCM6文档已发布内容删除的扩展接口
 */
public class DocumentPublishHelper {

	/**
	 * 删除指定Id对应的文档<br>
	 * 
	 * @param sDocIds
	 *            指定删除文档的Id列表
	 * @param iChannelId
	 *            指定当前文档所对应的频道Id
	 * @throws WCMException
	 */
	public static void delete(String sDocIds, int iChannelId)
			throws WCMException {
		// The ids are resolved with a null user, and the channel may come back null, which the
		// three-argument form rejects.
		delete(Documents.findByIds(null, sDocIds), Channel.findById(iChannelId));
	}

	/**
	 * 删除指定文档（集合）
	 * 
	 * @param oDocuments
	 * @param oChannel
	 * @throws WCMException
	 */
	public static void delete(Documents oDocuments, Channel oChannel)
			throws WCMException {
		delete(oDocuments, oChannel, false);
	}

	/**
	 * 删除指定文档（集合）
	 * 
	 * @param oDocuments
	 * @param oChannel
	 * @param bDeleteMirror
	 * @throws WCMException
	 */
	public static void delete(Documents oDocuments, Channel oChannel,
			boolean bDeleteMirror) throws WCMException {
		PublishServer oPublishServer = PublishServer.getInstance();
		// 1.对参数进行校验，确保参数不为NULL，若不符合则抛出异常
		if (oDocuments == null) {
			throw new WCMException(
					10,
					I18NMessage
							.get(DocumentPublishHelper.class,
									"DocumentPublishHelper.label1",
									"指定文档集合为null"));
		}
		if (oChannel == null) {
			throw new WCMException(
					10,
					I18NMessage
							.get(DocumentPublishHelper.class,
									"DocumentPublishHelper.label2",
									"指定频道对象为空！"));
		}
		// An empty collection returns before any channel lookup or publish call.
		if (oDocuments.isEmpty())
			return;

		// 2.取得文档镜像的引用频道集合（包括主频道）
		Channels oTotalChannels = null, oChannels = null;
		DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		ChnlDoc oChnlDoc;
		for (int i = 0; i < oDocuments.size(); i++) {
			Document oDocument = (Document) oDocuments.getAt(i);
			if (oDocument == null)
				continue;
			// 1.1 取得当前文档的频道文档关联对象
			oChnlDoc = ChnlDoc.findByDocAndChnl(oDocument, oChannel);
			// 1.2 不删除镜像时只处理主关联
			if (oChnlDoc == null)
				continue;
			// Without mirror deletion, documents whose link to this channel has a modal other than
			// 1 contribute no channels.
			if (!bDeleteMirror && 1 != oChnlDoc.getModal()) {
				continue;
			}
			// The channel query mode passed to the manager depends on bDeleteMirror.
			oChannels = oDocumentMgr.getQutoedChannels(
					oDocument,
					bDeleteMirror ? 0
							: 2, null);
			if (oChannels == null || oChannels.isEmpty())
				continue;
			// In mirror mode the given channel is removed from the list, and for a non-main link
			// the document's own channel id is added if missing.
			if (bDeleteMirror) {
				// 去掉当前指定频道
				oChannels.remove(oChnlDoc.getChannel(), false);
				if (1 != oChnlDoc.getModal()// 非主关联
						&& (oChannels.indexOf(oDocument.getChannelId()) == -1))
					oChannels.addElement(oDocument.getChannelId());
				if (oChannels.isEmpty())
					continue;
			}
			// The first non-empty list becomes the accumulator, so later lists are appended into
			// that Channels object; it stays null if no document contributed.
			if (oTotalChannels == null) {
				oTotalChannels = oChannels;
			} else {
				oTotalChannels.addElements(oChannels);
			}
		}
		// 3.调用基础发布对象批量删除前台已发布的文档
		try {
			// All documents in the collection are passed here, including those skipped while
			// gathering channels.
			IPublishElements oPublishElements = PublishElementFactory
					.makeElementsFrom(oDocuments);
			IPublishFolder oPublishFolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(oChannel);
			IPublishElements oDepChnls = PublishElementFactory
					.makeElementsFrom(oTotalChannels);
			if (bDeleteMirror) {
				oPublishServer.deleteContentsWithMirror(oPublishElements,
						oPublishFolder, oDepChnls);
			} else {
				oPublishServer.deleteContents(oPublishElements,
						oPublishFolder, oDepChnls);
			}
		} catch (Exception e) {
			// Any exception from the publish step is rethrown as a WCMException with code 1100,
			// keeping the cause.
			throw new WCMException(
					1100,
					"Failed to delete the published contents!", e);
		}

	}

}
