/*
 * Extends the workflow document content only to add the description of the document's site to the
 * end of its description; construction and every other behaviour are inherited.
 */
package com.calbedor.components.wcm.process.element;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;

	public class MyFlowContentDocumentImpl extends FlowContentDocumentImpl
	{
	    public MyFlowContentDocumentImpl(Document oDocument)
	    {
	        super(oDocument);
	    }

	    public MyFlowContentDocumentImpl(int nDocId)
	    {
	        super(nDocId);
	    }

	    public MyFlowContentDocumentImpl()
	    {
	        super();
	    }

		/**
		 * 描述后附加所属站点的描述
		 */
	    @Override
	    public String getDesc() throws WCMException
	    {
	        // Uses the cached document, not a lazy load, so a document must already be set. With
	        // no channel or no site, nothing is added, and the site text follows with no
	        // separator, so "Doc" and "Site" give "DocSite".
	        Document oDoc = (Document) getSubstance();
	        String strSite = "";
	        Channel oChannel = oDoc.getChannel();
	        if (oChannel != null)
	        {
	            WebSite oSite = oChannel.getSite();
	            strSite = (oSite == null) ? "" : oSite.getDesc();
	        }
	        return super.getDesc() + strSite;
	    }
	}
