/*
 * Transfers a document from one channel to another in three ways: copy, quote or mirror. The
 * constructor fetches four managers from DreamFactory by id, and every method then works through
 * those shared instances. Copy asks the document manager for the new document and, when it gets
 * back a document with a different id, copies the appendixes, relations and replies onto it. Quote
 * and mirror hand their whole job, and the returned report, to the document manager.
 */
package com.calbedor.components.wcm.content.domain.transmit;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DocumentServiceProvider;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocReplyMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;

/**
 * 文档传送
 */
public class DefaultTransmitor implements IDocumentTransmitor
{
	private DocumentMgr m_oDocumentMgr = null;
	private RelationMgr m_oRelationMgr = null;
	private AppendixMgr m_oAppendixMgr = null;
	private DocReplyMgr m_oDocReplyMgr = null;

    public DefaultTransmitor()
    {
    	// Each manager is looked up by its string id and cast, so that id must resolve to an
    	// object of the cast type.
    	m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
    	m_oRelationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
    	m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
    	m_oDocReplyMgr = (DocReplyMgr) DreamFactory.createObjectById("DocReplyMgr");
    }

    public Report copy(Channel _fromChannel, Document _fromDocument, Channel _toChannel) throws WCMException
    {
    	Document newDoc = m_oDocumentMgr.copyDocument(_fromDocument, _fromChannel, _toChannel);
    	// A null result becomes a report of type 5 saying a reference to this title already exists
    	// in the target channel. In that case nothing further is copied.
    	if(newDoc==null)
    	{
    		Report report = new Report(CMyString.format("在栏目[{0}]下已存在引用关系[{1}]!",
					new Object[] { _toChannel.getDispDesc(),_fromDocument.getTitle() }));
    		report.setType(5);
			return report;
    	}
    	// a different id means a real copy was made, so bring its attached data along
    	if(newDoc.getId() != _fromDocument.getId())
    	{
    		m_oAppendixMgr.copyAppendixes(_fromDocument, newDoc);
    		m_oRelationMgr.copyRelations(_fromDocument, newDoc);
    		m_oDocReplyMgr.copyDocReplys(_fromDocument, newDoc);
    	}
		// The success text comes from I18NMessage, falling back to the given Chinese text. The
		// document title fills {0} and the target channel's display description fills {1}.
		return new Report(CMyString.format(I18NMessage.get(DocumentServiceProvider.class,
				"DocumentServiceProvider.label99", "成功复制文档[{0}]到栏目[{1}]!"),
				new String[] {  _fromDocument.getTitle(),
						_toChannel.getDispDesc() }));
    }

    /**
     * Unlike copy, this adds no appendix, relation or reply copying here.
     */
    public Report quote(Channel _fromChannel, Document _fromDocument, Channel _toChannel) throws WCMException
    {
        return m_oDocumentMgr.quoteTo(_fromDocument,_fromChannel, _toChannel);
    }

    public Report mirror(Channel _fromChannel, Document _fromDocument, Channel _toChannel) throws WCMException
    {
        return m_oDocumentMgr.mirrorTo(_fromDocument,_fromChannel, _toChannel);
    }
}
