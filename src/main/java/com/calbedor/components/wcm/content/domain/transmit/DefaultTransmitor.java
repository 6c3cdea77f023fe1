/*
 * Copies, quotes or mirrors a document from a source channel into a target channel and returns a
 * Report describing the outcome. Both copy overloads call DocumentMgr.copyDocument first, then
 * copy appendixes, relations and replies onto the result only when it is a distinct document. The
 * four-argument copy also records the action type on the target channel's ChnlDoc. quote and
 * mirror hand the whole job to DocumentMgr.
 */
package com.calbedor.components.wcm.content.domain.transmit;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DocumentServiceProvider;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocReplyMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;

public class DefaultTransmitor implements IDocumentTransmitor {

	private DocumentMgr m_oDocumentMgr = null;
	private RelationMgr m_oRelationMgr = null;
	private AppendixMgr m_oAppendixMgr = null;
	private DocReplyMgr m_oDocReplyMgr = null;
	
	/**
	 * Each manager is looked up once by its id here, so every call on this instance reuses the
	 * same four managers.
	 */
	public DefaultTransmitor() { 
		m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		m_oRelationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		m_oDocReplyMgr = (DocReplyMgr) DreamFactory.createObjectById("DocReplyMgr");
	}

	/**
	 * Returns a type-5 report instead of throwing when copyDocument yields null.
	 */
	public Report copy(Channel channel, Document doc, Channel toChannel)
		throws WCMException {
		// A null result stops the copy before any appendix, relation or reply work, and the
		// failure report names the target channel and the document title.
		Document oNewDoc = m_oDocumentMgr.copyDocument(doc, channel, toChannel);
		if (oNewDoc == null) {
			Report report = new Report(CMyString.format(
					"在栏目[{0}]下已存在引用关系[{1}]!", new Object[]{toChannel.getDispDesc(), doc.getTitle()}));
			report.setType(5);
			return report;
		}	
		
		// The same id means no separate document was made, so appendixes, relations and replies
		// are only copied for a distinct new document.
		if (oNewDoc.getId() != doc.getId()) {
			//处理附件
			m_oAppendixMgr.copyAppendixes(doc, oNewDoc);
			
			//处理关联文档关系
			m_oRelationMgr.copyRelations(doc, oNewDoc);

			//处理文档回复
			m_oDocReplyMgr.copyDocReplys(doc, oNewDoc);
		}
		// The success message takes the title first and the channel second, the reverse of the
		// failure message's argument order.
		return new Report(CMyString.format(
				I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label99","成功复制文档[{0}]到栏目[{1}]!"), new String[]{doc.getTitle(), toChannel.getDispDesc()}));
	}

	/**
	 * 复制文档，并在目标栏目的ChnlDoc上记下进入方式；Report的RelateObject为复制出的文档
	 * @return Report
	 */
	public Report copy(Channel channel, Document doc, Channel toChannel, ChnlDocActionTypeEnum actionType)
		throws WCMException {
		Document oNewDoc = m_oDocumentMgr.copyDocument(doc, channel, toChannel);
		if (oNewDoc == null) {
			Report report = new Report(CMyString.format(
					"在栏目[{0}]下已存在引用关系[{1}]!", new Object[]{toChannel.getDispDesc(), doc.getTitle()}));
			report.setType(5);
			return report;
		}
		// Appendixes, relations and replies are copied after the document because each call needs
		// the new document as its target.
		if (oNewDoc.getId() != doc.getId()) {
			m_oAppendixMgr.copyAppendixes(doc, oNewDoc);
			m_oRelationMgr.copyRelations(doc, oNewDoc);
			m_oDocReplyMgr.copyDocReplys(doc, oNewDoc);
		}
		// A null actionType skips recording entirely; if no ChnlDoc links the new document to the
		// target channel, nothing is saved and the report still says the copy succeeded.
		if (actionType != null) {
			ChnlDoc oChnlDoc = ChnlDoc.findByDocAndChnl(oNewDoc, toChannel);
			if (oChnlDoc != null) {
				oChnlDoc.setActionType(actionType.value);
				oChnlDoc.save();
			}
		}
		Report report = new Report(CMyString.format(
				I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label99","成功复制文档[{0}]到栏目[{1}]!"), new String[]{doc.getTitle(), toChannel.getDispDesc()}));
		// Only this overload attaches the new document, and only on success; the type-5 failure
		// report carries no related object.
		report.setRelateObject(oNewDoc);
		return report;
	}

	/**
	 * 引用文档
	 * @return Report
	 */
	public Report quote(Channel aChannel, Document aDocument, Channel domsChannels)
		throws WCMException {

		// DocumentMgr takes the document first, then the source and target channels, unlike this
		// method's parameter order.
		return m_oDocumentMgr.quoteTo(aDocument, aChannel, domsChannels);
	}

	/**
	 * 镜像文档
	 * @return Report
	 */
	public Report mirror(Channel aChannel, Document aDocument, Channel domsChannels)
		throws WCMException {

		return m_oDocumentMgr.mirrorTo(aDocument, aChannel, domsChannels);
	}

}
